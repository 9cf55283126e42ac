/*
 * An editable recipient field that keeps a list of recipient objects in step with image spans in
 * its text. Each recipient is written as its toString label plus ", ", and the label and comma are
 * covered by a span that shows a bitmap rendered from the subclass's view. A text watcher
 * reconciles the list with the spans after every edit and starts a completion when a separator is
 * typed. performCompletion, reached from the watcher, the done action, the enter key and focus
 * loss, turns the tail text after the last bubble into one more span. A listener hears about
 * additions, removals, duplicates, validation results and taps on bubbles.
 */
package com.ixvolia.ello.ui.adhoc.custom.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Text field that turns recipients into bubbles. Typed text becomes a bubble on completion: a
 * separator (comma or semicolon), the enter or done key, or leaving the field. Subclasses draw
 * the bubble for an object and turn typed text into an object, or refuse it with null.
 */
public abstract class BubbleEditText extends EditText {

    public interface TokenListener {
        void onTokenAdded(Object token);

        void onTokenRemoved(Object token);

        void onTokenClicked(Object token);

        void onMaximumRecipientLimitReached(int count);

        void handleDuplicateRecipient(Object token);

        void onDuplicateRecipient();

        void onRecipientValidated(boolean valid);

        void onRecipientCountChanged();
    }

    /** Marks the text that stands for one bubble. */
    private static class TokenSpan extends ImageSpan {
        /**
         * The recipient this span draws; equality against it (equals) drives removal and duplicate
         * checks.
         */
        final Object token;

        TokenSpan(BitmapDrawable drawable, Object token) {
            super(drawable);
            this.token = token;
        }
    }

    /**
     * One entry per bubble span in the text, in insertion order; dropRemovedTokens removes entries
     * whose span has disappeared.
     */
    private final List<Object> objects = new ArrayList<Object>();
    private TokenListener listener;
    private Object searchedContact;

    public BubbleEditText(Context context) {
        super(context);
        init();
    }

    public BubbleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BubbleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The returned view is measured, laid out and drawn once into a bitmap by drawToken, so it
     * must draw fully without being attached to a window.
     */
    protected abstract View getViewForObject(Object object);

    /**
     * Receives the trimmed typed text; returning null leaves the text in place and reports
     * onRecipientValidated(false).
     */
    protected abstract Object defaultObject(String completionText);

    private void init() {
        // Asks the keyboard for a done action so that onEditorAction receives IME_ACTION_DONE and
        // completes the pending text.
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reconciles first, so the separator check below reads typedText against the spans
                // as they are after this edit.
                dropRemovedTokens(s);
                String typed = typedText();
                // Typing "bob," deletes the comma and completes "bob". Both edits re-enter this
                // watcher. After insertion the text ends in the bubble's ", ", and typedText skips
                // that space and returns "", so the check does not fire again.
                if (typed.endsWith(",") || typed.endsWith(";")) {
                    s.delete(s.length() - 1, s.length());
                    performCompletion();
                }
            }
        });
    }

    public void setTokenListener(TokenListener listener) {
        this.listener = listener;
    }

    /** The object that the next completion adds instead of the typed text. */
    public void setSearchedContact(Object contact) {
        searchedContact = contact;
    }

    public List<Object> getObjects() {
        return objects;
    }

    public int getRecipientsCount() {
        return objects.size();
    }

    /** Adds a bubble for the object unless it is already there. */
    public void addObject(Object object) {
        if (object == null) {
            return;
        }
        // Uses equals, so for ContactToken another token with the same number counts as present.
        // This path reports onDuplicateRecipient, while performCompletion reports
        // handleDuplicateRecipient.
        if (objects.contains(object)) {
            if (listener != null) {
                listener.onDuplicateRecipient();
            }
            return;
        }
        // Start and end both equal the length, so the bubble is appended after the existing text
        // and nothing is replaced.
        insertToken(object, getText().length(), getText().length());
    }

    public void removeObject(Object object) {
        Editable text = getText();
        // Every span whose token equals the object is deleted, not just the first. The trailing
        // space stays in the text. The listener is notified by the watcher's dropRemovedTokens
        // once the span is gone, not by this method.
        for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
            if (span.token.equals(object)) {
                text.delete(text.getSpanStart(span), text.getSpanEnd(span));
            }
        }
    }

    /**
     * Turns the searched contact, or else the typed text, into a bubble. Text that gives no
     * object stays in the field and is reported as an invalid recipient.
     */
    public void performCompletion() {
        // A contact chosen from search wins over the typed text, even when nothing was typed. Only
        // without one does empty or blank text end here without any callback.
        String typed = typedText();
        Object object = searchedContact;
        if (object == null) {
            if (typed.trim().isEmpty()) {
                return;
            }
            object = defaultObject(typed.trim());
        }
        if (object == null) {
            if (listener != null) {
                listener.onRecipientValidated(false);
            }
            return;
        }
        Editable text = getText();
        // A duplicate discards the typed tail, which is the last typed.length() characters because
        // typedText is always the text after the last bubble.
        if (objects.contains(object)) {
            text.delete(text.length() - typed.length(), text.length());
            if (listener != null) {
                listener.handleDuplicateRecipient(object);
            }
            return;
        }
        insertToken(object, text.length() - typed.length(), text.length());
    }

    private void insertToken(Object object, int start, int end) {
        String label = object.toString();
        Editable text = getText();
        // Replacing "ann" at offsets 0 to 3 with the label "Ann" gives "Ann, ". The span then
        // covers 0 to 4, the label and its comma. The space stays outside the span, so typedText
        // and the length check in dropRemovedTokens can rely on it.
        text.replace(start, end, label + ", ");
        text.setSpan(new TokenSpan(drawToken(object), object), start, start + label.length() + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The object joins the list only after its span exists. The replace above has already
        // re-entered the watcher, and adding earlier would let dropRemovedTokens find the object
        // with no span and remove it at once.
        objects.add(object);
        if (listener != null) {
            listener.onRecipientValidated(true);
            listener.onTokenAdded(object);
            listener.onRecipientCountChanged();
        }
    }

    private BitmapDrawable drawToken(Object object) {
        View view = getViewForObject(object);
        // The width is capped at the screen width and the height is left free, so a long label
        // wraps within the screen instead of widening the bitmap.
        int widthSpec = MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels,
                MeasureSpec.AT_MOST);
        view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Both sides are at least 1 pixel because Bitmap.createBitmap rejects a zero width or
        // height.
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        // Bounds must be set for ImageSpan to give the drawable a size in the line.
        drawable.setBounds(new Rect(0, 0, width, height));
        return drawable;
    }

    /** Text after the last bubble. */
    private String typedText() {
        Editable text = getText();
        // With no spans, end stays 0, the space skip is bypassed, and the whole text counts as
        // typed.
        int end = 0;
        for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
            end = Math.max(end, text.getSpanEnd(span));
        }
        // The separator after the last bubble belongs to it.
        if (end > 0 && end < text.length() && text.charAt(end) == ' ') {
            // For "Ann, bo", the span ends at 4 and the character there is a space, so end becomes
            // 5 and "bo" is returned.
            end++;
        }
        return text.subSequence(end, text.length()).toString();
    }

    /** Drops the objects whose bubble text was deleted. */
    private void dropRemovedTokens(Editable text) {
        List<Object> present = new ArrayList<Object>();
        for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // A span shorter than its label plus comma means part of the bubble was erased. For
            // example, backspace over the comma of "Ann, " leaves the span at 0 to 3, which is
            // less than 4. The delete re-enters the watcher, and that nested pass updates the
            // list, so this pass stops here.
            if (end - start < span.token.toString().length() + 1) {
                // Part of the bubble was deleted: the rest of it goes too.
                text.removeSpan(span);
                text.delete(start, end);
                return;
            }
            present.add(span.token);
        }
        // Iterates over a copy because entries are removed from objects inside the loop.
        for (Object object : new ArrayList<Object>(objects)) {
            if (!present.contains(object)) {
                objects.remove(object);
                if (listener != null) {
                    listener.onTokenRemoved(object);
                    listener.onRecipientCountChanged();
                }
            }
        }
    }

    @Override
    public void onEditorAction(int actionCode) {
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            // Completion runs before the default handling of the action.
            performCompletion();
        }
        super.onEditorAction(actionCode);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            performCompletion();
            // Returning true consumes the enter key, so no newline or default action follows the
            // completion.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            // Leaving the field turns any pending text into a bubble or reports it as invalid.
            performCompletion();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            Editable text = getText();
            // getSpans at a single offset also returns a span ending exactly there. The offset <
            // end test excludes a tap just after a bubble's comma, and a bubble tap is consumed so
            // the cursor does not move.
            for (TokenSpan span : text.getSpans(offset, offset, TokenSpan.class)) {
                if (offset < text.getSpanEnd(span)) {
                    listener.onTokenClicked(span.token);
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
