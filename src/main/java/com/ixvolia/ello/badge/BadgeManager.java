/*
 * Finds this app's launcher component and the current home app, then tries each counter whose
 * supported list holds the home package, stopping at the first one that succeeds.
 */
package com.ixvolia.ello.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.ixvolia.ello.badge.launcher.LauncherBadgeCounter;
import com.ixvolia.ello.ui.Notifications;
import com.selnevan.ello.log.AppLog;

import java.util.Arrays;
import java.util.List;

/**
 * Puts the unread count on the launcher icon, through the counter that supports the home app in use.
 */
public class BadgeManager {
    /**
     * Only one counter is listed, so a home app it does not name never gets a badge.
     */
    private static final List<BadgeCounter> COUNTERS = Arrays.<BadgeCounter>asList(new LauncherBadgeCounter());

    /** Shows the current unread count; false when the launcher shows no badges. */
    public static boolean refreshBadge(Context context) {
        return setBadgeCount(context, Notifications.unreadMessageCount);
    }

    public static boolean setBadgeCount(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo homeApp = context.getPackageManager().resolveActivity(home, 0);
        // Without a launchable component or a resolved home activity there is nothing to badge, so
        // the method returns false.
        if (launch == null || launch.getComponent() == null || homeApp == null || homeApp.activityInfo == null) {
            return false;
        }
        ComponentName component = launch.getComponent();
        for (BadgeCounter counter : COUNTERS) {
            // Matched on the package name of the activity that resolves the HOME intent.
            if (counter.getSupportedLaunchers().contains(homeApp.activityInfo.packageName)) {
                try {
                    counter.setBadgeCount(context, component, count);
                    return true;
                } catch (BadgeException e) {
                    // A failing counter is logged and the loop moves on to the next match; if none
                    // succeeds, the method returns false.
                    AppLog.logWarning("SmartChat:BadgeManager", "badge not set: " + e.getMessage());
                }
            }
        }
        return false;
    }
}
