/*
 * Always builds a StatusBarNotifier, passing the ProximitySensor on as the caller lookup the
 * notifier uses for names and photos.
 */
package com.ixvolia.android.incallui;

import android.content.Context;

import com.ixvolia.custom.samui.StatusBarNotifier;

/**
 * Makes the in-call notifier: the samui StatusBarNotifier, whose layout every skin shares.
 */
public class InCallNotifierFactory {

    public static InCallNotifier create(Context context, ProximitySensor contactInfoLookup) {
        return new StatusBarNotifier(context, contactInfoLookup);
    }
}
