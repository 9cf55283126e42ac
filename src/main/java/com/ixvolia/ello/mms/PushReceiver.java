/*
 * Handles incoming WAP push broadcasts for MMS. A WAP_PUSH_DELIVER with the MMS mime type is
 * handed to an i instance under a short wake lock, and the broadcast is aborted, except when the
 * stock-receive preferences send it down the other branch on older platforms. A WAP_PUSH_RECEIVED,
 * on platforms below 19 or when the app is not the default SMS app, only yields a sender number
 * parsed from the raw payload, a notification update and a database update broadcast.
 */
package com.ixvolia.ello.mms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.android.mms.transaction.i;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

public class PushReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.logInfo("SmartChat:PushReceiver", "Received " + intent + " intent");

        if (intent.getAction().equals("android.provider.Telephony.WAP_PUSH_DELIVER") &&
                "application/vnd.wap.mms-message".equals(intent.getType())) {
            // Receiving the deliver action while not the default SMS app is reported through
            // RegistrationRulesUtil.onRPError, and processing then continues.
            if (!TelephonyUtils.isDefaultSmsApp())
                RegistrationRulesUtil.onRPError();
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            boolean receiveWithStock = sharedPrefs.getBoolean("receive_with_stock", false);

            boolean override = sharedPrefs.getBoolean("override", true);

            // Because && binds tighter than ||, this reads (!receiveWithStock && SDK<19 &&
            // override) || SDK>=19. On API 19 and above the first branch always runs, whatever
            // receive_with_stock says. Below 19 it runs only with receive_with_stock false and
            // override true, which is the default.
            if (!receiveWithStock && (Build.VERSION.SDK_INT < 19 && override) || (Build.VERSION.SDK_INT >= 19)) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS PushReceiver");
                // The lock lapses on its own after 5000 ms, which covers the hand-off to the task.
                wl.acquire(5000);
                AppLog.logWarning("SmartChat:PushReceiver", "BENCHMARKING Wakelock wl acquired with 5 seconds timeout");

                boolean isWiFiCallActive = CallControl.isActiveSession2();
                AppLog.logDebug("SmartChat:PushReceiver", "isWiFiCallActive : " + isWiFiCallActive);
                i downloadTask = new i(context);
                // The active-call flag travels on the same intent that is given to execute, so it
                // has to be added before that call.
                intent.putExtra("isWiFiCallActive", isWiFiCallActive);
                downloadTask.execute(intent);
                AppLog.logInfo("SmartChat:PushReceiver", "android.provider.Telephony.WAP_PUSH_DELIVER received and aborted");
                // abortBroadcast keeps lower-priority receivers from getting this ordered
                // broadcast.
                abortBroadcast();
            } else {
                // In this branch the broadcast continues to other receivers, and
                // NEW_MMS_DOWNLOADED is sent with receive_through_stock set.
                clearAbortBroadcast();

                Intent newIntent = new Intent("com.klinker.android.messaging.NEW_MMS_DOWNLOADED");
                newIntent.putExtra("receive_through_stock", true);
                context.sendBroadcast(newIntent);
                AppLog.logInfo("SmartChat:PushReceiver", "android.provider.Telephony.WAP_PUSH_DELIVER received and not aborted");
            }
        } else if (intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED")) {

            // This is equivalent to: SDK below 19, or not the default SMS app.
            if (!TelephonyUtils.isSdkAtLeast19() || (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp())) {
                Bundle bundle = intent.getExtras();

                AppLog.logWarning("SmartChat:PushReceiver", "bundle " + bundle);

                String streamData = null;
                if (bundle != null) {
                    byte[] buffer = bundle.getByteArray("data");

                    AppLog.logWarning("SmartChat:PushReceiver", "buffer " + buffer);
                    streamData = new String(buffer);

                    // The number is taken from the 15 characters before "/TYPE". With "/TYPE" at
                    // index 40 the window is 25..39; if '+' sits at window index 3, the result is
                    // the 12 characters from the '+' onward. If '+' is at index 0 or absent, the
                    // whole window is kept. If "/TYPE" is missing or at index 15 or below, the
                    // entire decoded payload is passed on unchanged.
                    int mobNumEndIndex = streamData.indexOf("/TYPE");
                    if (mobNumEndIndex > 0 && mobNumEndIndex - 15 > 0) {
                        streamData = streamData.substring(mobNumEndIndex - 15, mobNumEndIndex);
                        int mobNumStartIndex = streamData.indexOf("+");
                        if (mobNumStartIndex > 0) {
                            streamData = streamData.substring(mobNumStartIndex);
                            AppLog.logWarning("SmartChat:PushReceiver", "Mobile Number: " + streamData);
                        }
                    }
                }
                sendNotificationUpdate(streamData);
                MessagingUtil.sendDBUpdateBroadcast(null, "received", "MMS");
            }

        }
    }

    private void sendNotificationUpdate(String phNumber) {
        AppLog.logDebug("SmartChat:PushReceiver", "sendNotificationUpdateBroadcast : number : " + phNumber);
        // The notification is skipped only for a non-null number that isNumberFromVisibleCdv
        // accepts.
        if (phNumber == null || !TelephonyUtils.isNumberFromVisibleCdv(phNumber)) {
            // The vibrate config flag sets only the first argument; the other two are always true.
            boolean vibrateTone = Engine.initPlugins().getConfig().getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", NgnConfigKeys.notificationPlaytoneVibrateSmsMms);
            if (vibrateTone) {
                MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
            } else {
                MessagingUtil.sendNotificationUpdateBroadcast(false, true, true);
            }
        }
    }
}
