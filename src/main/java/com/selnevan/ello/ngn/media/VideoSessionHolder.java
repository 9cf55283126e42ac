/*
 * Static, unsynchronized holder for the current orientation value and a single listener; assigning
 * rotationListener replaces any earlier one.
 */
package com.selnevan.ello.ngn.media;

/**
 * The video call's screen orientation and who hears when the rotation angle changes.
 */
public class VideoSessionHolder {
    public static int screenOrientation = 0;
    public static RotationListener rotationListener;

    public interface RotationListener {
        void onRotationAngleChanged();
    }
}
