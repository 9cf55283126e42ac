package com.ixvolia.core.config.feature.flags;

/**
 * The in-call library's feature flag for presenting a ringing call as a heads-up notification
 * instead of opening the in-call screen. The app's in-call notifier (samui StatusBarNotifier)
 * shows only active, dialing and held calls and never adds a full-screen intent, so the flag is
 * off and a ringing call opens the in-call screen with the skin's answer screen.
 */
public final class FeatureChecker {

    private FeatureChecker() {
    }

    public static boolean isEnabled() {
        return false;
    }
}
