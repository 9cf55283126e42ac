package com.android.mms.transaction;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduParser;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the MMS library's WAP push task, under the name the app calls. It reads the
 * m-notification-ind of each push for its sender and content location and starts the download
 * service for that location.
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
            GenericPdu pdu = data == null ? null : new PduParser(data, false).parse();
            if (!(pdu instanceof NotificationInd)) {
                Log.w(TAG, "WAP push " + intent.getAction() + " is no MMS notification");
                continue;
            }
            NotificationInd notification = (NotificationInd) pdu;
            String location = new String(notification.getContentLocation(), StandardCharsets.US_ASCII);
            Log.i(TAG, "MMS from " + (notification.getFrom() != null ? notification.getFrom().getString() : null)
                    + " at " + location + ", wifi call active: " + intent.getBooleanExtra("isWiFiCallActive", false));
            context.startService(new Intent(context, TransactionService.class).putExtra("uri", location).putExtra("type", 1));
        }
    }
}
