/*
 * In-call dialpad that swaps in its own twelve-key layout and wires every key to this fragment's
 * touch, key, hover and click handling, labelling each key from number and letter strings. The
 * nested layout class only forwards constructors so the layout can refer to it by this name.
 */
package com.ixvolia.custom.samui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixvolia.android.incallui.DialpadFragment;
import com.ixvolia.android.incallui.R;

public class SS_DialpadFragment extends DialpadFragment {
    @Override
    protected int getLayoutResId() {
        return R.layout.ss_dtmf_twelve_key_dialer_view;
    }

    @Override
    protected void setupDialpadKeys(final View dialpad) {
        // The three arrays are parallel: index i in each belongs to the same key, zero to nine and
        // then star and pound, so any change must keep their order and lengths in step.
        int[] buttonIds = new int[] {
                R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
                R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound
        };

        int[] numberIds = new int[] {
                R.string.dialpad_0_number, R.string.dialpad_1_number,
                R.string.dialpad_2_number, R.string.dialpad_3_number, R.string.dialpad_4_number,
                R.string.dialpad_5_number, R.string.dialpad_6_number, R.string.dialpad_7_number,
                R.string.dialpad_8_number, R.string.dialpad_9_number,
                R.string.dialpad_heavy_asterisk_number, R.string.dialpad_pound_number
        };

        // Only the zero key takes an ss_ letter string; the other keys share the base strings.
        int[] letterIds = new int[] {
                R.string.ss_dialpad_0_letters, R.string.dialpad_1_letters, R.string.dialpad_2_letters,
                R.string.dialpad_3_letters, R.string.dialpad_4_letters, R.string.dialpad_5_letters,
                R.string.dialpad_6_letters, R.string.dialpad_7_letters, R.string.dialpad_8_letters,
                R.string.dialpad_9_letters, R.string.dialpad_star_letters, R.string.dialpad_pound_letters
        };

        final Resources res = getResources();

        for (int i = 0; i < buttonIds.length; i++) {
            View dialpadKey = dialpad.findViewById(buttonIds[i]);
            // This fragment is every listener, so all input from the key is handled by it.
            dialpadKey.setOnTouchListener(this);
            dialpadKey.setClickable(true);
            dialpadKey.setOnKeyListener(this);
            dialpadKey.setOnHoverListener(this);
            dialpadKey.setOnClickListener(this);

            // Each key must contain a number view; if one is missing, setting its text throws
            // NullPointerException.
            final TextView numberView = (TextView) dialpadKey.findViewById(R.id.dialpad_key_number);
            final TextView lettersView =
                    (TextView) dialpadKey.findViewById(R.id.dialpad_key_letters);

            final String numberString = res.getString(numberIds[i]);

            numberView.setText(numberString);
            // The number also serves as the key's accessibility description.
            dialpadKey.setContentDescription(numberString);
            // Keys without a letters view simply skip the letters.
            if (lettersView != null) {
                lettersView.setText(res.getString(letterIds[i]));
            }
        }
    }

    /**
     * The constructors only forward to the base class; Android layout inflation calls the
     * two-argument one.
     */
    public static class SS_DialpadSlidingLinearLayout extends DialpadSlidingLinearLayout {

        public SS_DialpadSlidingLinearLayout(Context context) {
            super(context);
        }

        public SS_DialpadSlidingLinearLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public SS_DialpadSlidingLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }
    }
}
