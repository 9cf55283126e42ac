/*
 * Follow-up actions for the settings screens: registration is restarted after a calling option
 * changes, and the system default-apps screen can be opened.
 */
package com.selnevan.ello.ui.util;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Actions the settings screens take after a setting changed.
 */
public class SettingsUtils {

    /** A calling setting changed: the registration is made again under the new rules. */
    public static void refreshCallingService() {
        RegistrationRulesUtil.restartRegistration();
    }

    /** Opens the system screen where the default apps (SMS among them) are chosen. */
    public static void openDefaultAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
        // Added in every case so the call works from any Context, not only an Activity; without it
        // a non-Activity context throws on startActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
