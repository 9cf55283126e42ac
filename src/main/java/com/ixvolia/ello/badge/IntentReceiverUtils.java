/*
 * Reports whether any installed broadcast receiver matches an intent, so callers can check before
 * they broadcast.
 */
package com.ixvolia.ello.badge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentReceiverUtils {
    public static boolean hasBroadcastReceiver(Context context, Intent intent) {
        List<ResolveInfo> receivers = context.getPackageManager()
                .queryBroadcastReceivers(intent, 0);
        // A null result and an empty list both mean there is no receiver.
        return receivers != null && receivers.size() > 0;
    }
}
