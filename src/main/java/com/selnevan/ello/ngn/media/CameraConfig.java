/*
 * Answers camera questions through the deprecated android.hardware.Camera API and holds a shared,
 * unsynchronized front-camera preference.
 */
package com.selnevan.ello.ngn.media;

import android.hardware.Camera;

/**
 * The device's cameras and which one a video call uses.
 */
public class CameraConfig {
    public static boolean useFrontCamera = false;

    @SuppressWarnings("deprecation")
    public static int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    @SuppressWarnings("deprecation")
    public static boolean isFrontCameraAvailable() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        // Reuses one CameraInfo for every index and returns true at the first front-facing camera,
        // so with zero cameras or only back cameras the result is false.
        for (int i = 0; i < getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }
}
