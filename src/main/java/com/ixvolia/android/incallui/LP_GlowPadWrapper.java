/*
 * Turns a typed array of drawable resources into a row of equally wide image buttons, rebuilt by
 * reset after setTargetResources and the descriptions setter have been called. Each button's view
 * id is its drawable id, which onClick maps back to answer, decline or text reply on the
 * AnswerListener.
 */
package com.ixvolia.android.incallui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * The lollipop skin's answer control: one button per target of the current target array
 * (answer, text reply, decline), each handing its choice to the AnswerListener.
 */
public class LP_GlowPadWrapper extends LinearLayout implements View.OnClickListener {

    private AnswerListener answerListener;
    private int targetResourceId;
    private int targetDescriptionsResourceId;
    private int directionDescriptionsResourceId;
    private int handleDrawableId;

    public LP_GlowPadWrapper(Context context) {
        super(context);
        // Horizontal so the weighted buttons added in reset share the width.
        setOrientation(HORIZONTAL);
    }

    public LP_GlowPadWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setAnswerListener(AnswerListener listener) {
        answerListener = listener;
    }

    public int getTargetResourceId() {
        return targetResourceId;
    }

    public void setTargetResources(int resId) {
        targetResourceId = resId;
    }

    public void setTargetDescriptionsResourceId(int resId) {
        targetDescriptionsResourceId = resId;
    }

    public void setDirectionDescriptionsResourceId(int resId) {
        directionDescriptionsResourceId = resId;
    }

    public void setHandleDrawable(int resId) {
        handleDrawableId = resId;
    }

    public void startTargetAnimation() {
    }

    public void stopTargetAnimation() {
    }

    /** Builds the target buttons again from the target and description arrays. */
    public void reset(boolean animate) {
        // Old buttons go first, so a zero target id leaves the row empty.
        removeAllViews();
        if (targetResourceId == 0) {
            return;
        }
        // Obtained once per rebuild and recycled after the loop.
        TypedArray targets = getResources().obtainTypedArray(targetResourceId);
        String[] descriptions = targetDescriptionsResourceId != 0
                ? getResources().getStringArray(targetDescriptionsResourceId) : new String[0];
        for (int i = 0; i < targets.length(); i++) {
            int drawableId = targets.getResourceId(i, 0);
            // Empty array slots make no button, yet descriptions stay indexed by slot number, so a
            // skipped slot does not shift the later descriptions.
            if (drawableId == 0) {
                continue;
            }
            ImageButton target = new ImageButton(getContext());
            target.setImageResource(drawableId);
            // The drawable id doubles as the view id because onClick tells targets apart by it
            // alone.
            target.setId(drawableId);
            if (i < descriptions.length) {
                target.setContentDescription(descriptions[i]);
            }
            target.setOnClickListener(this);
            // Width 0 with weight 1 splits the row evenly: three targets get a third each.
            addView(target, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        targets.recycle();
    }

    @Override
    public void onClick(View target) {
        // Taps before setAnswerListener are ignored.
        if (answerListener == null) {
            return;
        }
        int id = target.getId();
        if (id == R.drawable.ic_lockscreen_answer) {
            answerListener.onAnswer();
        } else if (id == R.drawable.ic_lockscreen_decline) {
            answerListener.onDecline();
        } else if (id == R.drawable.ic_lockscreen_text) {
            // A text reply passes fragment type 0 and this view's context.
            answerListener.respondViaSms(0, getContext());
        }
    }

    /**
     * Hears which target was chosen.
     */
    public interface AnswerListener {
        void onAnswer();

        void onDecline();

        void respondViaSms(int fragmentType, Context context);
    }
}
