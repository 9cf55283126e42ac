/*
 * Inflates a twelve-key DTMF dialpad, labels each key from string resources and wires every key to
 * this fragment. A click, or an Enter or D-pad center release on a focused key, maps the key's
 * view id to its digit and asks CallCommandClient to play that tone. Touch and hover listeners
 * decline every event, so the keys' own click handling still runs.
 */
package com.ixvolia.android.incallui;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The in-call dialpad the skins extend: each key sends its DTMF tone to the call.
 */
public class DialpadFragment extends Fragment implements View.OnTouchListener, View.OnKeyListener,
        View.OnHoverListener, View.OnClickListener {

    /**
     * BUTTON_IDS, DIGITS and numberIds in setupDialpadKeys are parallel arrays: index 10 is the
     * star key and '*', index 11 the pound key and '#'.
     */
    private static final int[] BUTTON_IDS = new int[] {
            R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
            R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound
    };
    private static final char[] DIGITS = "0123456789*#".toCharArray();

    /**
     * Subclasses may return another layout, which must still hold every id in BUTTON_IDS.
     */
    protected int getLayoutResId() {
        return R.layout.ixvolia_dtmf_twelve_key_dialer_view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(getLayoutResId(), container, false);
        setupDialpadKeys(parent);
        return parent;
    }

    protected void setupDialpadKeys(View dialpad) {
        int[] numberIds = new int[] {
                R.string.dialpad_0_number, R.string.dialpad_1_number, R.string.dialpad_2_number,
                R.string.dialpad_3_number, R.string.dialpad_4_number, R.string.dialpad_5_number,
                R.string.dialpad_6_number, R.string.dialpad_7_number, R.string.dialpad_8_number,
                R.string.dialpad_9_number, R.string.dialpad_heavy_asterisk_number,
                R.string.dialpad_pound_number
        };
        Resources res = getResources();
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            // A missing key id leaves key null and the next line throws, so the layout must
            // contain all twelve keys.
            View key = dialpad.findViewById(BUTTON_IDS[i]);
            key.setOnTouchListener(this);
            key.setClickable(true);
            key.setOnKeyListener(this);
            key.setOnHoverListener(this);
            key.setOnClickListener(this);
            TextView numberView = (TextView) key.findViewById(R.id.dialpad_key_number);
            String numberString = res.getString(numberIds[i]);
            if (numberView != null) {
                numberView.setText(numberString);
            }
            // The label text also becomes the content description that accessibility services
            // read.
            key.setContentDescription(numberString);
        }
    }

    /** The DTMF digit of a key, or 0 for a view that is no key. */
    protected char getDigit(View key) {
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            if (BUTTON_IDS[i] == key.getId()) {
                return DIGITS[i];
            }
        }
        // char 0 marks a view that is not a key; no key digit has that value, since '0' is a
        // different char.
        return 0;
    }

    @Override
    public void onClick(View key) {
        char digit = getDigit(key);
        if (digit != 0) {
            CallCommandClient.getInstance().playDtmfTone(digit, true);
        }
    }

    @Override
    public boolean onKey(View key, int keyCode, KeyEvent event) {
        // Only the key-up counts, so one press plays one tone; returning true consumes it, while
        // down events fall through to the view.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && event.getAction() == KeyEvent.ACTION_UP) {
            onClick(key);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View key, MotionEvent event) {
        // Returning false lets the view handle the touch itself, which is what fires onClick.
        return false;
    }

    @Override
    public boolean onHover(View key, MotionEvent event) {
        return false;
    }

    /**
     * The layout that holds the dialpad keys.
     */
    public static class DialpadSlidingLinearLayout extends LinearLayout {

        public DialpadSlidingLinearLayout(Context context) {
            super(context);
        }

        /**
         * LayoutInflater uses this two-argument constructor when the class is named in XML.
         */
        public DialpadSlidingLinearLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public DialpadSlidingLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }
    }
}
