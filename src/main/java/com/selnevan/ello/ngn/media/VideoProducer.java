/*
 * Camera-side plugin that creates one plain preview View on the first getPreview call and reuses
 * it, so only that first call's context is used.
 */
package com.selnevan.ello.ngn.media;

import android.content.Context;
import android.view.View;

/**
 * The camera side of a call's video, with its preview view.
 */
public class VideoProducer extends MediaPlugin {
    private View preview;

    public View getPreview(Context ctx) {
        if (preview == null) {
            preview = new View(ctx);
        }
        return preview;
    }

    public void startPreview() {
    }

    public void stopPreview() {
    }
}
