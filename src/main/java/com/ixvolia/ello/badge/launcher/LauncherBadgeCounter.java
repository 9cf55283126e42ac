/*
 * Sends an unread count to a third-party launcher through its counter-changed broadcast. The
 * broadcast carries the package name, class name and count for the given component. If no receiver
 * matches the intent, it throws BadgeException instead of broadcasting.
 */
package com.ixvolia.ello.badge.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ixvolia.ello.badge.BadgeCounter;
import com.ixvolia.ello.badge.BadgeException;
import com.ixvolia.ello.badge.IntentReceiverUtils;

import java.util.Arrays;
import java.util.List;

public class LauncherBadgeCounter implements BadgeCounter {
    @Override
    public void setBadgeCount(Context context, ComponentName componentName, int badgeCount) throws BadgeException {
        Intent intent = new Intent("com.anddoes.launcher.COUNTER_CHANGED");
        intent.putExtra("package", componentName.getPackageName());
        intent.putExtra("count", badgeCount);
        intent.putExtra("class", componentName.getClassName());
        // Checking first turns a broadcast that would go unanswered into an error the caller can
        // handle.
        if (IntentReceiverUtils.hasBroadcastReceiver(context, intent)) {
            context.sendBroadcast(intent);
        } else {
            throw new BadgeException("unable to resolve intent: " + intent.toString());
        }
    }

    @Override
    public List<String> getSupportedLaunchers() {
        // Only one launcher package is listed, the same one whose action the broadcast uses.
        return Arrays.asList(new String[]{"com.anddoes.launcher"});
    }
}
