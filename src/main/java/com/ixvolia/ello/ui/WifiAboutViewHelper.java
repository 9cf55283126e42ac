/*
 * Supplies the notification icon and text resource ids for Wi-Fi calling, where every icon falls
 * back to one abstract icon id that a concrete helper provides. Callers get that helper through
 * getInstance, which hands the request to AboutViewHelper.
 */
package com.ixvolia.ello.ui;

import android.content.Context;

/**
 * The carrier's icons and texts for the Wi-Fi calling status and call notifications. The carrier
 * helper in use (AboutViewHelper.getInstance) answers for it.
 */
public abstract class WifiAboutViewHelper {

    public static WifiAboutViewHelper getInstance(Context context) {
        return AboutViewHelper.getInstance(context);
    }

    /**
     * The single icon that getStatusIcon and getCallStatusIcon both return unless a subclass
     * overrides them.
     */
    public abstract int getNotificationIconId();

    /** The small icon of the Wi-Fi calling status notification. */
    public int getStatusIcon() {
        return getNotificationIconId();
    }

    /** The small icon of the ongoing call notification. */
    public int getCallStatusIcon() {
        return getNotificationIconId();
    }

    /** The text of the ongoing call notification. */
    public int getCallStatusTextRes() {
        return com.sonus.wificalling.R.string.notification_ongoing_call;
    }
}
