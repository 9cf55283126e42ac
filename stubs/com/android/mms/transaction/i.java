package com.android.mms.transaction;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the MMS library's WAP push task, under the name the app calls. It logs the push
 * it is handed (its size and whether a Wi-Fi call is up); it downloads nothing.
 */
public class i {
    private static final String TAG = "MMSLib:stub";

    private final Context context;

    public i(Context context) {
        this.context = context;
    }

    public void execute(Intent... intents) {
        for (Intent intent : intents) {
            byte[] data = intent.getByteArrayExtra("data");
            Log.i(TAG, "WAP push " + intent.getAction() + " of " + (data != null ? data.length : 0)
                    + " bytes, wifi call active: " + intent.getBooleanExtra("isWiFiCallActive", false)
                    + " in " + context.getPackageName());
        }
    }
}
