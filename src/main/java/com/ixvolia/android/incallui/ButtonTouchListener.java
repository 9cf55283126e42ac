/*
 * Shows a view as pressed from the moment a finger goes down until it lifts or the gesture is
 * cancelled.
 */
package com.ixvolia.android.incallui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a button pressed while a finger is on it; the click itself is left to the click listener.
 */
public class ButtonTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            view.setPressed(true);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            view.setPressed(false);
        }
        // Returning false leaves the event unconsumed, so the view's own handling, and with it the
        // click, still runs.
        return false;
    }
}
