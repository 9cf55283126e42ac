package com.ixvolia.common.platform.os.version;

import android.os.Build;

/**
 * Platform feature checks by SDK level: tint lists, heads-up notifications and the other
 * Lollipop features the screens use.
 */
public final class FeatureChecker {

    private FeatureChecker() {
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
