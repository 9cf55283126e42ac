package com.klinker.android.send_message;

import android.content.Context;
import android.util.Log;

import com.android.mms.transaction.g;

/**
 * Stand-in for the MMS sender library's transaction, under the name the app calls. It logs the
 * message it is asked to send and the MMSC it would use; it sends nothing over any network.
 */
public class e {
    private static final String TAG = "MMSLib:stub";

    private final c settings;

    public e(Context context, c settings) {
        this.settings = settings;
    }

    public void a(b message, long threadId, boolean cellularAvailable) throws g {
        if (message.addresses.length == 0) {
            throw new g("no recipient");
        }
        Log.i(TAG, "send MMS to " + String.join(",", message.addresses)
                + " subject: " + message.subject + " text: " + message.text
                + " image: " + (message.image != null ? message.image.getWidth() + "x" + message.image.getHeight() : "none")
                + " mmsc: " + settings.a() + " proxy: " + settings.b() + ":" + settings.c()
                + " over wifi: " + settings.d() + " thread: " + threadId + " cellular: " + cellularAvailable);
    }
}
