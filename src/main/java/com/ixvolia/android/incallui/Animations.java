/*
 * Holds the call card's view animations; Fade fades a view in from fully transparent over 300
 * milliseconds.
 */
package com.ixvolia.android.incallui;

import android.view.View;

/**
 * Small view animations of the call card.
 */
public class Animations {

    public static class Fade {
        private static final long DURATION = 300;

        public static void fadeIn(View view) {
            // Alpha is set to zero before the view is shown, so it never flashes at full opacity
            // and the fade always starts from nothing, even if the view was visible before.
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(DURATION).start();
        }
    }
}
