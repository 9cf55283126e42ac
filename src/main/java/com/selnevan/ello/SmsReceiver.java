/*
 * Receives SMS broadcasts and hands them to a background service while holding a partial wake
 * lock, so the device stays awake until that service finishes. When the engine is running or
 * activation is pending, the intent goes to SmsReceiverService. Otherwise, on API 19+ with
 * activation complete and this app as the default SMS app, it starts NgnEngineStartService
 * instead. A service started through startEngineService or startMessageService is expected to end
 * through the matching stop method, which releases the shared lock only once stopSelfResult
 * succeeds.
 */
package com.selnevan.ello;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.TelephonyUtils;

public class SmsReceiver extends BroadcastReceiver {
	private static String tag = "SmartChat:SmsReceiver";
	private static PowerManager.WakeLock wakeLock;

	private static final Object lock = new Object();
	private static final Object startingLock = new Object();

	@Override
	public void onReceive(Context context, Intent intent) {
		AppLog.logDebug(tag, "Inside onReceive");
		Engine engine = Engine.initPlugins();
		// A pending activation also counts, so activation SMS are processed before the engine is
		// up.
		if (engine.isStarted() || AppLibRegistry.callbacks.isServiceActivationPending()) {
			AppLog.logDebug(tag,
					"Engine started so handling SMS Received");
			intent.setClass(context, SmsReceiverService.class);
			startMessageService(context, intent);
		} else {
			// When neither condition holds and the app is not the default SMS app on API 19+, the
			// broadcast is dropped without further action.
			if (ServiceActivationUtil.isServiceActivationComplete(context)
					&& TelephonyUtils.isSdkAtLeast19()) {
				if (TelephonyUtils.isDefaultSmsApp()) {
					AppLog.logDebug(tag,
							"Kit-Kat and Default app so start the engine");
					intent.setClass(context,
							NgnEngineStartService.class);
					startEngineService(context, intent);
				}
			}
		}
	}

	public static void startEngineService(Context context, Intent intent) {
		synchronized (startingLock) {
			if (wakeLock == null) {
				PowerManager mgr = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"StartingAlertService");
				// Not reference counted, so a single release() undoes any number of acquire()
				// calls made by either start method.
				wakeLock.setReferenceCounted(false);
				AppLog
						.logWarning(tag,
								"wakelock mStartingService created with no reference count");
			}
			AppLog
					.logWarning(tag,
							"BENCHMARKING Wakelock sStartingService acquired");
			wakeLock.acquire();
			context.startService(intent);
		}
	}

	public static void stopEngineService(Service mService, int startId) {
		synchronized (startingLock) {

			if (wakeLock != null) {
				// stopSelfResult returns false when a newer start request has already arrived, so
				// the lock is kept held for that pending work.
				if (mService.stopSelfResult(startId)) {
					wakeLock.release();
				}
			}
		}
	}

	public static void startMessageService(Context context, Intent intent) {
		synchronized (lock) {
			if (wakeLock == null) {
				PowerManager mgr = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"StartingAlertService");
				wakeLock.setReferenceCounted(false);
			}
			wakeLock.acquire();
			context.startService(intent);
		}
	}

	public static void stopMessageService(Service mService, int startId) {
		synchronized (lock) {

			if (wakeLock != null) {
				if (mService.stopSelfResult(startId)) {
					AppLog
							.logWarning(tag,
									"BENCHMARKING Wakelock mStartingService with no reference count is released");
					wakeLock.release();
				}
			}
		}
	}

}
