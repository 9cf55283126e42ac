/*
 * Positions, resizes, shows and hides a floating action button together with a secondary view. The
 * constructor reads the interpolator, button width, right margin and animation duration once from
 * resources. setParentWidth must then supply a nonzero width before setTranslation moves anything.
 * setTranslation turns a slot index into a horizontal offset through getTranslationForPosition,
 * adds the caller's extra offsets, and then either animates or applies them at once.
 */
package com.ixvolia.android.callhelpers;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.ixvolia.android.incallui.R;

/**
 * Class to control floating action button animations.
 */
public class FloatingActionButtonController {

    private final Interpolator interpolator;
    private final View fabView;
    private final View secondaryView;
    private final int fabWidth;
    private final int fabMarginRight;
    private final int animationDuration;

    /**
     * Zero until setParentWidth is called. While it is zero, setTranslation returns early, because
     * the slot offsets are fractions of this width.
     */
    private int parentWidth;

    public FloatingActionButtonController(Activity activity, View fabView, View secondaryView) {
        Resources res = activity.getResources();
        interpolator = AnimationUtils.loadInterpolator(activity,
                android.R.interpolator.fast_out_slow_in);
        fabWidth = res.getDimensionPixelSize(R.dimen.floating_action_button_width);
        fabMarginRight = res.getDimensionPixelOffset(
                R.dimen.floating_action_button_margin_right);
        animationDuration = res
                .getInteger(R.integer.floating_action_button_animation_duration);

        this.fabView = fabView;
        this.secondaryView = secondaryView;
        ViewUtil.setupFloatingActionButton(this.fabView, res);
    }

    /**
     * Setter for the width of the parent container.
     */
    public void setParentWidth(int width) {
        parentWidth = width;
    }

    /**
     * Update the visibility and state of the button.
     * @param visible true when the button should be visible
     */
    public void setVisible(boolean visible) {
        fabView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTranslation(int position, int translationX, int translationY, boolean animate) {
        // Until the parent width is known the position cannot be computed, so nothing is moved.
        if (parentWidth == 0) {
            return;
        }
        int translation = getTranslationForPosition(position);
        // Animates only when the button is actually on screen. A hidden button gets its final
        // translation set at once, so it appears in place when shown.
        if (animate && fabView.isShown()) {
            fabView.animate()
                    .translationX(translation + translationX)
                    .translationY(translationY)
                    .setInterpolator(interpolator)
                    .setDuration(animationDuration)
                    .start();
        } else {
            fabView.setTranslationX(translation + translationX);
            fabView.setTranslationY(translationY);
        }
    }

    /**
     * Updates the floating action button size.
     *
     @param width fab button desired width
     @param animate whether or not the size change should be animated
     */
    public void setFabSize(int width, boolean animate) {
        if (animate) {
            com.ixvolia.android.phone.common.animation.AnimUtils.changeDimensions(fabView, width, width);
        } else {
            // Changing the layout params alone has no visible effect; requestLayout makes the new
            // size apply on the next layout pass.
            fabView.getLayoutParams().width = width;
            fabView.getLayoutParams().height = width;
            fabView.requestLayout();
        }
    }

    public void show(int duration) {
        setVisible(true);
        com.ixvolia.android.phone.common.animation.AnimUtils.scaleIn(fabView, 266, duration);
        com.ixvolia.android.phone.common.animation.AnimUtils.fadeIn(secondaryView, 266, duration + 100,
                null);
    }

    public void hide() {
        com.ixvolia.android.phone.common.animation.AnimUtils.scaleOut(fabView, animationDuration);
        com.ixvolia.android.phone.common.animation.AnimUtils.fadeOut(secondaryView, 66, null);
    }

    public int getTranslationForPosition(int position) {
        int translation = 0;
        // Slot 0 keeps the layout position and slot 1 shifts by a quarter of the parent width.
        // Slot 2 shifts by half the parent width less half the button width and its right margin.
        // Any other value gives 0.
        switch (position) {
            case 0:
                translation = 0;
                break;
            case 1:
                translation = parentWidth / 4;
                break;
            case 2:
                // Example: parentWidth 1080, fabWidth 168 and fabMarginRight 48 give 540 - 84 - 48
                // = 408 pixels.
                translation = parentWidth / 2 - fabWidth / 2 - fabMarginRight;
                break;
        }
        // In right-to-left layouts the offset is negated, so the button moves in the mirrored
        // direction.
        if (isRtl()) {
            translation *= -1;
        }
        return translation;
    }

    private boolean isRtl() {
        return fabView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
