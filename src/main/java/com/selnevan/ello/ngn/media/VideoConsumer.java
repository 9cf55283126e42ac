/*
 * Remote-video plugin that creates one plain View on the first getView call and returns that same
 * view afterwards, so ctx matters only on the first call.
 */
package com.selnevan.ello.ngn.media;

import android.content.Context;
import android.view.View;

/**
 * The remote side of a call's video, with the view that shows it.
 */
public class VideoConsumer extends MediaPlugin {
    private View view;

    public View getView(Context ctx) {
        if (view == null) {
            view = new View(ctx);
        }
        return view;
    }
}
