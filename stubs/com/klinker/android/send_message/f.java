package com.klinker.android.send_message;

import android.content.Context;
import android.provider.Telephony;

/**
 * Stand-in for the MMS sender library's utilities, under the name the app calls.
 */
public class f {

    /** Whether this app is the default SMS app. */
    public static boolean b(Context context) {
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }
}
