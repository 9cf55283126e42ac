/*
 * Keeps the chosen camera as one flag, starting on the front-facing camera; nothing here opens or
 * switches a camera.
 */
package com.ixvolia.android.incallui;

import android.content.Context;

/**
 * Which camera a video call uses.
 */
public class CameraState {

    private final Context context;
    private boolean useFrontFacingCamera = true;

    public CameraState(Context context) {
        this.context = context;
    }

    public boolean isUsingFrontFacingCamera() {
        return useFrontFacingCamera;
    }

    public void setUseFrontFacingCamera(boolean useFrontFacingCamera) {
        this.useFrontFacingCamera = useFrontFacingCamera;
    }
}
