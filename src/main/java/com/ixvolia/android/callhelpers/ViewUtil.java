/*
 * Gives a view an oval outline and clips it, so a floating action button draws and shadows as a
 * circle.
 */
package com.ixvolia.android.callhelpers;

import android.content.res.Resources;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * View helpers of the call helpers.
 */
public class ViewUtil {

    /** Gives the floating action button a round outline so it casts a round shadow. */
    public static void setupFloatingActionButton(View view, Resources res) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // The outline is rebuilt from the view's current width and height whenever the
                // system asks for it, so a button that is resized still gets a matching oval, such
                // as a 56 by 40 pixel view getting an ellipse of that size.
                outline.setOval(0, 0, v.getWidth(), v.getHeight());
            }
        });
        // Without clipping, only the shadow would be oval; this also cuts the drawn content to the
        // oval.
        view.setClipToOutline(true);
    }
}
