/*
 * Answers platform questions with static checks. isLollipopOrLater compares the running SDK level,
 * while isEnabled returns a fixed answer that does not depend on the device.
 */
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
        // True on API 21 and above; it reads the SDK level on every call and caches nothing.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The in-call screens' feature of presenting a ringing call as a heads-up notification instead
     * of opening the in-call screen. The app's in-call notifier (samui StatusBarNotifier) shows only
     * active, dialing and held calls and adds no full-screen intent, so the feature is off and a
     * ringing call opens the in-call screen with the skin's answer screen.
     */
    public static boolean isEnabled() {
        return false;
    }
}
