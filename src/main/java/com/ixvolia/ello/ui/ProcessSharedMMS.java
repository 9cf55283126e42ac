package com.ixvolia.ello.ui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.NgnEngineStartService;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ui.util.TelephonyUtils;

/**
 * 
 * ProcessSharedMMS listens to MMS Intent whenever user wants to share
 * messageText and media to the App.
 * 
 */
public class ProcessSharedMMS extends BroadcastReceiver {

    /**
     * One wake lock is shared by every start. All access goes through the lock object.
     */
    private static PowerManager.WakeLock wakeLock;
    private static final Object lock = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {

        AppLog.debug("SmartChat:ProcessSharedMMS", "Enter onReceive : Action : " + intent.getAction());

        // If the engine is already running, the shared content is handled directly. Otherwise the
        // engine is started only for an activated service on KitKat or later when this is the
        // default SMS app.
        if (Engine.initPlugins().isStarted()) {

            AppLog.info("SmartChat:ProcessSharedMMS", "Engine is started. Handle message");
            startAdHocActivity(intent);

        } else {

            // Kit-Kat and default SMS application: start the Engine
            if (TelephonyUtils.isSdkAtLeast19() && TelephonyUtils.isDefaultSmsApp()) {

                AppLog.info("SmartChat:ProcessSharedMMS",
                        "Kit-Kat and Default app so start the Engine");

                boolean isTrialActivated = ServiceActivationUtil.isServiceActive(context);

                if (isTrialActivated &&
                        (TelephonyUtils.isSdkAtLeast19() &&
                                TelephonyUtils.isDefaultSmsApp())) {

                    AppLog.info("SmartChat:ProcessSharedMMS",
                            "Kit-Kat and Default app so start the engine");

                    // The incoming intent is redirected to the engine service, so its action and
                    // extras go along with it.
                    intent.setClass(context, NgnEngineStartService.class);
                    startServiceWithWakeLock(context, intent);

                }

            }

        }

    }

    /**
     * Start the specified service with a partial wake lock held.
     * The lock is held until releaseWakeLockIfStopped releases it.
     * @param context context to call startService with
     * @param intent the intent to pass to startService
     */
    public static void startServiceWithWakeLock(Context context, Intent intent) {
        synchronized (lock) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartingAlertService");
                // Without reference counting, a single release frees the lock no matter how many
                // times acquire was called.
                wakeLock.setReferenceCounted(false);
                AppLog.debug("SmartChat:ProcessSharedMMS", "WakeLock created with reference count false");
            }
            AppLog.debug("SmartChat:ProcessSharedMMS",
                    "BENCHMARKING Wakelock mStartingService aquired");
            // Acquired without a timeout, so it stays held until releaseWakeLockIfStopped releases
            // it.
            wakeLock.acquire();
            context.startService(intent);
        }
    }

    /**
     * Stops the service for startId and releases the partial wake lock if
     * stopSelfResult returns true.
     * @param service the service to stop
     * @param startId the startId for stopSelfResult
     */
    public static void releaseWakeLockIfStopped(Service service, int startId) {
        synchronized (lock) {
            // stopSelfResult returns true only when startId is the latest start request. Earlier
            // start ids leave the lock held while newer work is pending.
            if (wakeLock != null && service.stopSelfResult(startId)) {
                AppLog.debug("SmartChat:ProcessSharedMMS",
                        "BENCHMARKING Wakelock mStartingService released");
                wakeLock.release();
            }
        }
    }

    /**
     * This method called, when user wants to share messageText which shared by
     * some other applications.
     * 
     * @param intent
     */
    public static void startAdHocActivity(Intent intent) {
        AppLog.info("SmartChat:ProcessSharedMMS", "startAdHocActivity");

        String type = intent.getType();
        String messageText = intent.getStringExtra("sms_body");
        String number = intent.getStringExtra("address");
        String subject = intent.getStringExtra("subject");
        // Null when the intent carries no extras or no stream.
        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        
        AppLog.debug("SmartChat:ProcessSharedMMS", "type : " + type + " messageText : "
                + messageText + " number : " + number + " subject : " + subject + " imageUri : "
                + imageUri);
 
		final Intent i = new Intent(SmartChatApplication.getContext(),
                AdHocMessageFragment.class);

        // Handed on as the share that AdHocMessageFragment.handleSendIntent reads.
        i.setAction(Intent.ACTION_SEND);
        i.setType(type);
        i.putExtra("sms_body", messageText);
        i.putExtra("address", number);
        i.putExtra("subject", subject);
        i.putExtra(Intent.EXTRA_STREAM, imageUri);
        // Started from the application context, outside any task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        SmartChatApplication.getContext().startActivity(i);

    }
}
