/*
 * An initials avatar that fills a circle or the full rectangle with the shape paint and centres
 * upper-case letters over it in white. The letters are cut from the text when setLetter is called,
 * so setLettersNumber must be called before setLetter to take effect. draw is overridden to call
 * only onDraw, which replaces the view's normal background drawing. toBitmap renders a given view
 * on a fixed 300-pixel square.
 */
package com.ixvolia.ello.ui.adhoc.custom.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Avatar of the first letters of a name on a coloured shape.
 */
public class IxvoliaMaterialLetterIcon extends View {

    public enum Shape {
        CIRCLE, RECT
    }

    private static final int DEFAULT_SIZE = 300;

    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Shape shapeType = Shape.CIRCLE;
    private String letter = "";
    /**
     * Number of leading characters kept by setLetter; one by default.
     */
    private int lettersNumber = 1;
    /**
     * Letter size in sp, turned into pixels on every draw; 26 by default.
     */
    private int letterSize = 26;

    public IxvoliaMaterialLetterIcon(Context context) {
        this(context, null);
    }

    public IxvoliaMaterialLetterIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(Color.DKGRAY);
        letterPaint.setColor(Color.WHITE);
        letterPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setShapeType(Shape shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setShapeColor(int color) {
        shapePaint.setColor(color);
        invalidate();
    }

    /** Size of the letters in sp. */
    public void setLetterSize(int size) {
        letterSize = size;
        invalidate();
    }

    /** How many leading letters of the text are shown. */
    public void setLettersNumber(int number) {
        // Affects only later setLetter calls; the letter already shown is not recut.
        lettersNumber = number;
        invalidate();
    }

    /** Shows the first letters of the given text, in upper case. */
    public void setLetter(String text) {
        if (text == null) {
            letter = "";
        } else {
            String trimmed = text.trim();
            // With lettersNumber 2, "  ann lee" is trimmed to "ann lee" and shown as "AN". Text
            // shorter than the count is used whole, and blank text shows nothing.
            letter = trimmed.substring(0, Math.min(lettersNumber, trimmed.length())).toUpperCase();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (shapeType == Shape.CIRCLE) {
            // The circle's radius is half the shorter side; RECT fills the whole view.
            canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, shapePaint);
        } else {
            canvas.drawRect(0, 0, width, height, shapePaint);
        }
        letterPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, letterSize,
                getResources().getDisplayMetrics()));
        Rect bounds = new Rect();
        letterPaint.getTextBounds(letter, 0, letter.length(), bounds);
        // The text is centred horizontally by its CENTER alignment. The baseline sits half the
        // glyph height below the centre, so a 100-pixel-high view with 20-pixel-high glyphs gets a
        // baseline at 60.
        canvas.drawText(letter, width / 2f, height / 2f + bounds.height() / 2f, letterPaint);
    }

    @Override
    public void draw(Canvas canvas) {
        // The shape replaces any background that was set.
        onDraw(canvas);
    }

    /**
     * Draws the view on a square bitmap.
     */
    public Bitmap toBitmap(View view) {
        // The size is always 300 pixels, whatever the view's current size.
        Bitmap bitmap = Bitmap.createBitmap(DEFAULT_SIZE, DEFAULT_SIZE, Bitmap.Config.ARGB_8888);
        view.measure(View.MeasureSpec.makeMeasureSpec(DEFAULT_SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(DEFAULT_SIZE, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, DEFAULT_SIZE, DEFAULT_SIZE);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
