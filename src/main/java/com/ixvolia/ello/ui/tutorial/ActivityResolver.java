/*
 * Resolves which installed activity handles dialing, contact picking or SMS sending, so tutorial
 * screens can show that app's icon. Each finder builds an intent and asks the package manager for
 * matching activities. queryActivity keeps the first match. findMessagingActivity prefers the
 * system default SMS app and otherwise skips this app's own package via pickNonSelfActivity. Every
 * finder uses the application instance as its context, so no activity is needed.
 */
package com.ixvolia.ello.ui.tutorial;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.log.AppLog;

import java.util.List;

public class ActivityResolver {

    public static ActivityInfo findDialerActivity() {
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);

        // On devices from this manufacturer (matched case-insensitively) the dialer is addressed
        // by an explicit contacts-app component rather than by ACTION_DIAL; if that component is
        // absent the contact picker is used instead, so the caller can still get an icon.
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            dialIntent = new Intent(Intent.ACTION_MAIN);
            dialIntent.setClassName("com.android.contacts", "com.android.contacts.activities.DialtactsActivity");

            ActivityInfo info = queryActivity(SmartChatApplication.getInstance(), dialIntent);

            if (info == null) {
                info = findContactsActivity();
            }

            return info;
        } else {
            return queryActivity(SmartChatApplication.getInstance(), dialIntent);
        }
    }

    public static ActivityInfo findContactsActivity() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        return queryActivity(SmartChatApplication.getInstance(), pickIntent);
    }

    public static ActivityInfo queryActivity(Context context, Intent intent) {
        ActivityInfo activityInfo = null;
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones
        // startActivity could launch for this intent.
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfos == null || resolveInfos.size() == 0) {
            AppLog.logWarning("SmartChat:PackageUtils", "queryIntentActivities returned null list");
            return null;
        }

        // Both branches take the first entry, so with several matches the package manager's
        // ordering decides the result.
        if (resolveInfos.size() == 1) {
            activityInfo = resolveInfos.get(0).activityInfo;
        } else {
            activityInfo = resolveInfos.get(0).activityInfo;
        }

        return activityInfo;
    }

    public static ActivityInfo findMessagingActivity() {
        Context context = SmartChatApplication.getInstance();
        Intent messagingIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5555551234"));

        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(messagingIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfos == null) {
            throw new IllegalStateException("No messaging apps found. Intent=" + messagingIntent.toString());
        }

        String ourPackageName = SmartChatApplication.getInstance().getPackageName();

        // From KitKat on, the user's chosen default SMS app is preferred. When it is some other
        // package, its matching activity is returned, or null if it does not handle smsto. When
        // this app is itself the default, another handler is sought instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsAppPackageName = Telephony.Sms.getDefaultSmsPackage(SmartChatApplication.getInstance());
            if (!ourPackageName.equals(defaultSmsAppPackageName)) {
                for (ResolveInfo candidate : resolveInfos) {
                    if (candidate.activityInfo.packageName.equals(defaultSmsAppPackageName)) {
                        return candidate.activityInfo;
                    }
                }

                return null;
            }

            return pickNonSelfActivity(resolveInfos, ourPackageName);
        }

        return pickNonSelfActivity(resolveInfos, ourPackageName);
    }

    // Returns an activity that is not the given local package, unless it's the only one (in which case it is returned)
    private static ActivityInfo pickNonSelfActivity(List<ResolveInfo> resolveInfos, String packageName) {
        for (ResolveInfo resolveInfo : resolveInfos) {
            // Example: [this app] returns this app's activity; [this app, other] returns other's;
            // an empty list skips the loop and yields null.
            if (resolveInfos.size() == 1 || !resolveInfo.activityInfo.packageName.equals(packageName)) {
                return resolveInfo.activityInfo;
            }
        }

        return null;
    }
}
