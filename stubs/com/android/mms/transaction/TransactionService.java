package com.android.mms.transaction;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for the MMS library's download service. It logs the download it is asked for (the
 * message location and the MMSC) and stops; it fetches nothing.
 */
public class TransactionService extends Service {
    private static final String TAG = "MMSLib:stub";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Log.i(TAG, "download MMS " + intent.getStringExtra("uri") + " type " + intent.getIntExtra("type", 0)
                    + " mmsc: " + intent.getStringExtra("mmsc-url") + " proxy: "
                    + intent.getStringExtra("proxy-address") + ":" + intent.getStringExtra("proxy-port"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
