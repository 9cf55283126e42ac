/*
 * Drives view.animate() to fade or scale a view in and out, making the view visible before an
 * entrance and GONE after an exit, and resizes through layout params without animation.
 */
package com.ixvolia.android.phone.common.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * View animations of the floating action button: fades, scales and a size change.
 */
public class AnimUtils {

    /** Hears the end of an animation. */
    public interface AnimationCallback {
        void onAnimationEnd();
    }

    public static void fadeIn(View view, int durationMs, int delayMs, final AnimationCallback callback) {
        // Alpha drops to 0 before the view turns visible so it does not flash at full opacity.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        // view.animate() reuses one animator per view, so the listener set here also replaces any
        // left by an earlier fade or scale.
        view.animate().alpha(1f).setDuration(durationMs).setStartDelay(delayMs)
                .setListener(endListener(callback)).start();
    }

    public static void fadeOut(final View view, int durationMs, final AnimationCallback callback) {
        // Start delay is reset to 0 because an earlier fadeIn or scaleIn may have left one on the
        // shared animator.
        view.animate().alpha(0f).setDuration(durationMs).setStartDelay(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                        if (callback != null) {
                            callback.onAnimationEnd();
                        }
                    }
                }).start();
    }

    public static void scaleIn(View view, int durationMs, int delayMs) {
        view.setScaleX(0f);
        view.setScaleY(0f);
        view.setVisibility(View.VISIBLE);
        // The null listener clears a scaleOut or fadeOut listener that would otherwise set the
        // view GONE when this entrance ends.
        view.animate().scaleX(1f).scaleY(1f).setDuration(durationMs).setStartDelay(delayMs)
                .setListener(null).start();
    }

    public static void scaleOut(final View view, int durationMs) {
        view.animate().scaleX(0f).scaleY(0f).setDuration(durationMs).setStartDelay(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                }).start();
    }

    public static void changeDimensions(View view, int width, int height) {
        // Needs layout params already set, as on an inflated or attached view; the new size takes
        // effect at the next layout pass.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.requestLayout();
    }

    private static AnimatorListenerAdapter endListener(final AnimationCallback callback) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.onAnimationEnd();
                }
            }
        };
    }
}
