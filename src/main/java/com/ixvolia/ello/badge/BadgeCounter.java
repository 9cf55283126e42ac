/*
 * Implementations set a launcher badge for one component and name the home-app packages they
 * handle; BadgeManager chooses among them by that list.
 */
package com.ixvolia.ello.badge;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Shows a count on the app's launcher icon for the launchers it supports.
 */
public interface BadgeCounter {
    void setBadgeCount(Context context, ComponentName componentName, int badgeCount) throws BadgeException;

    List<String> getSupportedLaunchers();
}
