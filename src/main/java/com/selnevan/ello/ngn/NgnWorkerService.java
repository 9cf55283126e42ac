/*
 * Runs notification refreshes, engine phase-two restarts and settings-change callbacks on a
 * private background HandlerThread instead of the main thread. onStartCommand only packs the start
 * id and intent into a Message. WorkerHandler then takes the messages one by one in send order,
 * acts on the intent's action, and reports the start id back through
 * GlobalBroadcastReceiver.finishWorkerService. The looper is created in onCreate and quit in
 * onDestroy, so the handler can only deliver work between those two calls.
 */
package com.selnevan.ello.ngn;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.selnevan.ello.Engine;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.services.messaging.intents.MessagingIntents;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.TelephonyUtils;

public class NgnWorkerService extends Service {

	/**
	 * Looper of the background thread made in onCreate, kept so that onDestroy can quit it.
	 */
	private Looper looper;

	/**
	 * Every start request is queued through this handler onto the background looper.
	 */
	private WorkerHandler handler;

	@Override
	public void onCreate() {
		AppLog.logDebug("SmartChat:NgnWorkerService", "Enter onCreate");

		// Background priority keeps this work behind the UI thread when the scheduler picks
		// threads.
		HandlerThread thread = new HandlerThread("SmartChat:NgnWorkerService", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		looper = thread.getLooper();
		handler = new WorkerHandler(looper);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		AppLog.logDebug("SmartChat:NgnWorkerService", "Enter onStartCommand");
		// arg1 carries the startId so the handler can pass it to finishWorkerService once the work
		// is done.
		Message message = handler.obtainMessage();
		message.arg1 = startId;
		message.obj = intent;
		handler.sendMessage(message);
		// Not sticky: if the process is killed, the system does not recreate the service to
		// redeliver intents already passed in, so messages still queued here are lost.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		AppLog.logDebug("SmartChat:NgnWorkerService", "Enter onDestroy");
		// Quitting the looper discards any messages still queued and ends the background thread.
		looper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private final class WorkerHandler extends Handler {

		public WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			int serviceId = msg.arg1;
			final Intent intent = (Intent) msg.obj;

			if (intent != null) {
				AppLog.logDebug("SmartChat:NgnWorkerService", "intent != null ACTION: " + intent.getAction());

				// As in the other branches, getAction() is dereferenced directly, so every
				// non-null intent sent here must carry an action.
				if (intent.getAction().equals(MessagingIntents.NOTIFICATION_UPDATE_ACTION)) {
					AppLog.logDebug("SmartChat:NgnWorkerService", "intent action = com.selnevan.ello.ACTION_UPDATE_NOTIFICATION");

					boolean playSound = intent.getBooleanExtra("playTone", false);
					boolean showTicker = intent.getBooleanExtra("displayTicker", false);
					boolean isNotificationForMessageReceived = intent.getBooleanExtra("messageReceived", false);

					// The count stays 0 when the app is not running, so the comparison with
					// clearCount then works on 0.
					int totalCount = 0;
					if (AppLibRegistry.getAppInstance().isAppRunning()) {
						totalCount = Engine.initPlugins().getMessagingService().getTotalCount();
					}
					int clearCount = AppLibRegistry.callbacks.getClearCount();
					AppLog.logDebug("SmartChat:NgnWorkerService", "total count : " + totalCount + " clear count : " + clearCount);

					boolean notificationSettingsState = Engine.initPlugins().getConfig().getBoolean("NOTIFICATION_SETTING_STATE",
							NgnConfigKeys.notificationSettingState);

					// Three of the four outcomes suppress the notification: settings turned off,
					// API 19 or above without being the default SMS app, or totalCount below
					// clearCount. Each of those stores totalCount as the notification count and
					// calls initialize.
					if (!notificationSettingsState) {
						AppLog.logWarning("SmartChat:NgnWorkerService", "Do Not Show Notification : Notification is disabled from Settings menu");
						// Notification is disabled from settings, do not show
						// Notification and clear if already shown
						AppLibRegistry.callbacks.setNotificationCount(totalCount);
						AppLibRegistry.callbacks.initialize(AppContext.getContext());
					}

					else if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
						AppLog.logWarning("SmartChat:NgnWorkerService", "Do Not Show Notification : It is Kit-Kat and above device and it is not a default app");
						// If device is kit-kat and above and it is not a
						// default app then do not show notification and clear
						// if already shown
						AppLibRegistry.callbacks.setNotificationCount(totalCount);
						AppLibRegistry.callbacks.initialize(AppContext.getContext());
					} else if (totalCount >= clearCount) {
						// Example: totalCount 5 against clearCount 3 reaches this branch, while 2
						// against 3 falls to the last branch. If the app is not running and
						// clearCount is 0, then 0 >= 0 still lands here.
						AppLog.logWarning("SmartChat:NgnWorkerService", "Showing Notification");
						// Only this path resets the stored count to 0. The suppressing paths store
						// totalCount instead.
						AppLibRegistry.callbacks.setNotificationCount(0);

						boolean isNotificationShowing = AppLibRegistry.callbacks.isUnreadNotificationShowing();
						AppLog.logWarning("SmartChat:NgnWorkerService", "isNotificationForMessageReceived : " + isNotificationForMessageReceived + " isUnreadNotificationShowing : " + isNotificationShowing);
						// A notification is built for a newly received message, or to refresh one
						// that is already showing. If neither holds, nothing is posted.
						if (isNotificationForMessageReceived) {
							AppLibRegistry.callbacks.createNotification(AppContext.getContext(), playSound, showTicker);
						}
						else if (isNotificationShowing) {
							AppLibRegistry.callbacks.createNotification(AppContext.getContext(), playSound, showTicker);
						}
					} else {
						AppLog.logWarning("SmartChat:NgnWorkerService", "Not Showing Notification");

						AppLibRegistry.callbacks.setNotificationCount(totalCount);
						AppLibRegistry.callbacks.initialize(AppContext.getContext());
					}
				} else if (intent.getAction().equals("com.selnevan.ello.ACTION_START_ENGINE_PHASE2_INTENT")) {
					AppLog.logWarning("SmartChat:NgnWorkerService", "Calling Stop and start of phase 2");
					// Phase two is stopped before it is started, so this action works as a
					// restart.
					Engine.initPlugins().stopPhase2();
					Engine.initPlugins().startPhase2();
				} else if (intent.getAction().equals("com.selnevan.ello.INTENT_SETTINGS_CHANGE")) {
					AppLog.logDebug("SmartChat:NgnWorkerService", "intent action = com.selnevan.ello.INTENT_SETTINGS_CHANGE");
					// Settings changes are forwarded only while the app is running. Otherwise the
					// intent is consumed with no effect.
					if (AppLibRegistry.getAppInstance().isAppRunning()) {
						Engine.initPlugins().getMessagingService().onSettingsChange();
					}
				}
			}

			// This is reached for every message, including null intents and unknown actions, so
			// each start id is reported back exactly once.
			GlobalBroadcastReceiver.finishWorkerService(NgnWorkerService.this, serviceId);
		}
	}
}
