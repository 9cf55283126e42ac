/*
 * Processes received SMS intents on a background HandlerThread. onStartCommand queues each intent
 * together with its start id, and ServiceHandler.handleMessage handles it, then calls
 * SmsReceiver.stopMessageService so the wake lock taken by the receiver can be released.
 * SMS_RECEIVED broadcasts are only acted on when this app is not the default SMS app. For
 * SMS_DELIVER, the service itself writes the message into the system inbox, or into the messaging
 * service's spam list for blocked senders. Both paths first pass the intent to handleSmsReceived,
 * which deletes control messages from the native provider and forwards activation SMS.
 */
package com.selnevan.ello;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.SmsSender;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.Calendar;

public class SmsReceiverService extends Service {

	private static final String TAG = "SmartChat:SmsReceiverService";
	/**
	 * Bound to the background looper, so all jobs run one at a time on that single thread, in
	 * arrival order.
	 */
	private ServiceHandler handler;
	/**
	 * Kept so onDestroy can quit the background thread.
	 */
	private Looper looper;

	@Override
	public void onCreate() {
		AppLog.logDebug(TAG, "Enter onCreate");

		// Start up the thread running the service. Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block.
		HandlerThread thread = new HandlerThread(TAG,
				Process.THREAD_PRIORITY_BACKGROUND);
		// The thread must be started before getLooper, which waits until the thread has prepared
		// its looper.
		thread.start();

		looper = thread.getLooper();
		handler = new ServiceHandler(looper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		AppLog.logDebug(TAG, "Enter onStartCommand");

		// For each start request, send a message to start a job and deliver the
		// start ID so we know which request we're stopping when we finish
		// the job
		Message msg = handler.obtainMessage();
		// Carrying the start id lets stopMessageService call stopSelfResult for exactly this
		// request.
		msg.arg1 = startId;
		msg.obj = intent;
		handler.sendMessage(msg);

		// If we get killed, after returning from here, do not restart
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Quitting ends the HandlerThread and discards any jobs still queued.
		looper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// We don't provide binding, so return null
		return null;
	}

	/**
	 * Each PDU part is checked on its own. A body equal to selfSmsLabel (ignoring case), or one
	 * accepted by checkConfigPush, is deleted from the native SMS provider by body match, and a
	 * config push also notifies ConfigPullManager. Afterwards, if the intent has extras and
	 * activation is pending, the extras go to the activation callback regardless of what the body
	 * checks found.
	 */
	private void handleSmsReceived(Intent intent) {
		AppLog.logDebug(TAG, "Inside handleSmsReceieved");
		SmsMessage[] msgs = null;
		Bundle bundle = intent.getExtras();

		// A long message arrives as several parts, and each part is tested separately below.
		msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);

		for (SmsMessage sms : msgs) {
			String msgBody = sms.getMessageBody();
			if (msgBody != null
					&& msgBody.equalsIgnoreCase(SmsSender.selfSmsLabel)) {
				try {
					AppLog
							.logDebug(TAG,
									"CS Procedure SMS received. Delete it from Native DB");
					// The delete matches on the label text, so every stored row with that body is
					// removed, not only this message.
					Uri smsUri = Uri.parse("content://sms/");
					String[] selectionArgs = new String[] { SmsSender.selfSmsLabel };
					int delRow = AppContext.getContext().getContentResolver()
							.delete(smsUri, "body = ?", selectionArgs);
					AppLog.logWarning(TAG, "deleted rows : " + delRow);
				} catch (Exception e) {
					AppLog.logWarning(TAG, "No rows deleted. "
							+ e.getMessage());
					e.printStackTrace();
				}
			} else if (msgBody != null
					&& AppLibRegistry.getAppInstance().checkConfigPush(
							msgBody)) {
				AppLog
						.logDebug(TAG,
								"COnfig push SMS received. Delete it from Native DB");
				Uri smsUri = Uri.parse("content://sms/");
				// The received body itself is the match value for the delete.
				String[] selectionArgs = new String[] { msgBody };
				int delRow = AppContext.getContext().getContentResolver()
						.delete(smsUri, "body = ?", selectionArgs);
				AppLog.logWarning(TAG, "No of deleted rows : " + "delRow : "
						+ delRow);
				ConfigPullManager.getInstance().onConfigPushSmsReceived();
			}

		}

		// Activation SMS are forwarded as the raw extras bundle; returning here only skips the
		// final log line.
		if (bundle != null && AppLibRegistry.callbacks.isServiceActivationPending()) {
			AppLog
					.logDebug(
							TAG,
							"Sending SMS for service activation");
			AppLibRegistry.callbacks.onActivationSmsReceived(this, bundle);
			return;
		}
		AppLog.logDebug(TAG, "Freak SMS received");
	}

	/**
	 * Used when messaging is disabled. Only the first PDU part is tested with checkConfigPush, and
	 * activation forwarding works as in handleSmsReceived.
	 */
	private void handleOtpSms(Intent intent) {
		AppLog.logDebug(TAG, "Inside handleSmsFor_ConfigPull_OTP");
		SmsMessage[] msgs = null;
		Bundle bundle = intent.getExtras();
		msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);

		// only the first message part is checked
		SmsMessage sms = msgs[0];

		String msgBody = sms.getMessageBody();
		if (msgBody != null
				&& AppLibRegistry.getAppInstance().checkConfigPush(msgBody)) {
			AppLog
					.logDebug(TAG,
							"COnfig push SMS received. Delete it from Native DB");
			Uri smsUri = Uri.parse("content://sms/");
			String[] selectionArgs = new String[] { msgBody };
			int delRow = AppContext.getContext().getContentResolver()
					.delete(smsUri, "body = ?", selectionArgs);
			AppLog.logWarning(TAG, "No of deleted rows : " + "delRow : "
					+ delRow);

			ConfigPullManager.getInstance().onConfigPushSmsReceived();
		}

		if (bundle != null && AppLibRegistry.callbacks.isServiceActivationPending()) {
			AppLog
					.logDebug(TAG, "Sending SMS for service activation");
			AppLibRegistry.callbacks.onActivationSmsReceived(this, bundle);
			return;
		}
		AppLog.logDebug(TAG, "Freak SMS received");
	}

	private void sendNotificationUpdateBroadcast(String origAddr) {
		AppLog.logDebug(TAG,
				"sendNotificationUpdateBroadcast : number : " + origAddr);

		// Numbers from the visible CDV list get no notification broadcast. Otherwise the first
		// flag follows the play-tone/vibrate setting, which defaults to
		// NgnConfigKeys.notificationPlaytoneVibrateSmsMms, and the other two flags are always
		// true.
		if (!TelephonyUtils.isNumberFromVisibleCdv(origAddr)) {
			boolean val = Engine.initPlugins().getConfig().getBoolean(
					"NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS",
					NgnConfigKeys.notificationPlaytoneVibrateSmsMms);
			if (val == true) {
				MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);

			} else {
				MessagingUtil.sendNotificationUpdateBroadcast(false, true, true);
			}
		}
	}

	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		/**
		 * Binding to the service thread's looper makes handleMessage run off the main thread.
		 */
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Dispatches on the intent action, stores or broadcasts the message, and finally hands the
		 * start id back to SmsReceiver.
		 */
		@TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		public void handleMessage(Message msg) {
			int serviceId = msg.arg1;
			CarrierRules carrierRules = AppLibRegistry.getAppInstance();
			Intent intent = (Intent) msg.obj;
			if (intent != null) {
				String action = (intent != null) ? intent.getAction() : null;
				// Config push text from the configuration, null by default; bodies equal to it
				// (ignoring case) are kept out of the DB update broadcasts and inserts below.
				String smsReceived = Engine.initPlugins().getConfig().getString("CONFIG_PUSH_TEXT", null);
				AppLog.logDebug(TAG, "intent != null; action = " + action);
				Engine engine = Engine.initPlugins();
				if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
					// isDefaultSmsPackage can only become true on API 19+, so the check further
					// down amounts to "not the default SMS app".
					boolean isSdkAtleast19 = TelephonyUtils.isSdkAtLeast19();
					boolean isDefaultSmsPackage = false;
					if (isSdkAtleast19) {
						if (TelephonyUtils.isSdkAtLeast19()
								&& TelephonyUtils.isDefaultSmsApp()) {
							isDefaultSmsPackage = true;
						}
					}
					// as default SMS app the message arrives through SMS_DELIVER instead
					if (!(isSdkAtleast19 && isDefaultSmsPackage)) {
						// With messaging disabled, only config push and activation handling run,
						// through handleOtpSms.
						if (carrierRules.isMessagingEnabled()) {
							handleSmsReceived(intent);
							try {
								// Short pause after handleSmsReceived before broadcasting; an
								// interrupted sleep is only logged and processing goes on.
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// The intent is parsed again and each part is handled separately, so a
							// three-part message from one sender gives three DB update and
							// notification broadcasts.
							SmsMessage[] smsextracted = Telephony.Sms.Intents
									.getMessagesFromIntent(intent);
							for (SmsMessage sms : smsextracted) {
								String msgBody = sms.getMessageBody();
								String origAddr = sms.getOriginatingAddress();
								// Control messages are skipped. equalsIgnoreCase against a null
								// smsReceived is false, so only the self label matches in that
								// case.
								if (msgBody != null
										&& (msgBody
												.equalsIgnoreCase(SmsSender.selfSmsLabel) || msgBody
												.equalsIgnoreCase(smsReceived))) {
									AppLog
											.logDebug(TAG,
													"CS Procedure/Config Push SMS received. Do not update into Native DB in received");
								} else {
									// Only broadcasts here; no row is inserted on this path.
									MessagingUtil.sendDBUpdateBroadcast(origAddr,
											"received",
											"SMS");
									sendNotificationUpdateBroadcast(origAddr);
								}
							}
						} else {
							handleOtpSms(intent);
						}
					}

				} else if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {

					// As the default SMS app, this service must store the message itself. Parts
					// from the first non-control sender are concatenated into bodyText and stored
					// once after the loop, while a part from any other sender is stored on its own
					// right away.
					handleSmsReceived(intent);
					SmsMessage[] smsextracted = Telephony.Sms.Intents
							.getMessagesFromIntent(intent);
					// Stays null until a non-control part from the first sender is seen; null
					// after the loop means there is no combined message to store.
					StringBuilder bodyText = null;

					// Address of the first non-control part; later parts compare their address
					// against it.
					String orgnAdd = null;
					for (SmsMessage sms : smsextracted) {
						String msgBody = sms.getMessageBody();
						AppLog.logWarning(TAG, "messageBody deliver: "
								+ msgBody);

						if (msgBody != null
								&& (msgBody
										.equalsIgnoreCase(SmsSender.selfSmsLabel) || msgBody
										.equalsIgnoreCase(smsReceived))) {
							AppLog
									.logDebug(TAG,
											"CS Procedure/Config Push SMS received. Do not update into Native DB in deliver");
						} else {
							String origAddr = sms.getOriginatingAddress();
							boolean sameId = false;
							// Example: parts A1, A2, B1 from senders A, A, B give bodyText "A1A2",
							// stored for A after the loop, while B1 is stored immediately for B.
							if (orgnAdd != null)
								sameId = origAddr.equals(orgnAdd);
							else {
								orgnAdd = origAddr;
								sameId = true;
							}
							if (sameId) {
								if (bodyText == null) {
									bodyText = new StringBuilder();
								}
								AppLog.logWarning(TAG, "appending : "
										+ msgBody);
								bodyText.append(msgBody);

							}

							// single sms for different id's
							else {
								// Blocked senders go to the messaging service's spam store instead
								// of the system inbox.
								if (engine.getMessagingService().isBlockedNumber(
										origAddr)) {
									AppLog
											.logWarning(TAG,
													"Message from blocked number add to spam message list");
									ContentValues cv = new ContentValues();
									// One timestamp feeds both the timestamp column and the
									// formatted display_time.
									Long ts = System.currentTimeMillis();
									cv.put("number", origAddr);
									cv.put("timestamp", ts);
									cv.put("body", msgBody);
									cv.put("message_type", 1);
									cv.put("message_path", 1);
									Calendar cal = Calendar.getInstance();
									cal.setTimeInMillis(ts);
									cv.put("display_time",
											TelephonyUtils
													.getDisplayDateTime(cal.getTime()));
									String smsSubscriptionColumn = null;
									boolean isDualSim = TelephonyUtils
											.isDualSim();
									// On dual-SIM devices, slot_id is the "slot" extra when the
									// device's subscription column is sim_slot, phone_id, sim_id
									// or sub_id, and the subscription id otherwise. A subscription
									// id of -1 leaves slot_id unset.
									if (isDualSim) {
										int subsriptionId = DeviceManager
												.getInstance(AppContext.getContext())
												.getSubscriptionIdFromSmsIntent(intent);
										smsSubscriptionColumn = DeviceManager
												.getInstance(AppContext.getContext())
												.getSmsSubscriptionColumn();
										// Bundle.getInt returns 0 when the "slot" extra is absent.
										int slotId = intent.getExtras().getInt(
												("slot"));
										AppLog.logWarning(TAG, "subscriptionId : "
												+ subsriptionId
												+ " slotId : "
												+ slotId
												+ " smsSubscriptionColumn : "
												+ smsSubscriptionColumn);
										if (-1 != subsriptionId) {
											if (smsSubscriptionColumn
													.equals("sim_slot")
													|| smsSubscriptionColumn
															.equals("phone_id")
													|| smsSubscriptionColumn
															.equals("sim_id")
													|| smsSubscriptionColumn
															.equals("sub_id")) {

												cv.put("slot_id", slotId);
											} else {
												cv.put("slot_id", subsriptionId);
											}
										}
									}
									// Spam entries are always stored as read.
									cv.put("read", 1);
									engine.getMessagingService()
											.addSpamMessage(cv);

								} else {
									AppLog
											.logWarning(TAG,
													"Message from unblocked number add to native message list");
									// Unblocked senders get a new row in the system SMS inbox.
									ContentValues values = new ContentValues();
									values.put(Telephony.Sms.ADDRESS, origAddr);
									values.put(Telephony.Sms.BODY, msgBody);

									String smsSubscriptionColumn = null;
									boolean isDualSim = TelephonyUtils
											.isDualSim();
									if (isDualSim) {
										int subsriptionId = DeviceManager
												.getInstance(AppContext.getContext())
												.getSubscriptionIdFromSmsIntent(intent);
										int slotId = intent.getExtras().getInt(
												("slot"));
										smsSubscriptionColumn = DeviceManager
												.getInstance(AppContext.getContext())
												.getSmsSubscriptionColumn();
										AppLog
												.logWarning(
														TAG,
														"subscriptionId : "
																+ subsriptionId
																+ " slotId : "
																+ slotId
																+ " smsSubscriptionColumn : "
																+ smsSubscriptionColumn);
										if (-1 != subsriptionId) {
											if (smsSubscriptionColumn
													.equals("sim_slot")
													|| smsSubscriptionColumn
															.equals("phone_id")
													|| smsSubscriptionColumn
															.equals("sim_id")
													|| smsSubscriptionColumn
															.equals("sub_id")) {

												// In inbox rows the value goes into the device's own
												// subscription column, named by
												// getSmsSubscriptionColumn, rather than a fixed
												// slot_id key.
												values.put(smsSubscriptionColumn,
														slotId);
											} else {
												values.put(smsSubscriptionColumn,
														subsriptionId);
											}
											// When the table also has a phone_id column distinct
											// from the subscription column, phone_id is set to 0
											// as well.
											if (DeviceManager.getInstance(
													AppContext.getContext())
													.isPhoneIdInMessageTable()) {
												if (!smsSubscriptionColumn
														.equalsIgnoreCase("phone_id")) {

													AppLog
															.logWarning(
																	TAG,
																	"Phone ID and Subscription columns are different so insert phone_id");
													values.put("phone_id", 0);
												}
											}
										}

									}
									// Numbers from the visible CDV list are stored as already
									// read, which matches sendNotificationUpdateBroadcast skipping
									// them.
									if (TelephonyUtils
											.isNumberFromVisibleCdv(origAddr)) {
										values.put("read", 1);
									} else {
										values.put("read", 0);
									}

									SmsReceiverService.this.getContentResolver()
											.insert(Telephony.Sms.Inbox.CONTENT_URI, values);
									// Listeners are told only after the insert has been issued.
									MessagingUtil.sendDBUpdateBroadcast(origAddr,
											"received",
											"SMS");

									sendNotificationUpdateBroadcast(origAddr);

								}
							}
						}
					}

					// Stores the concatenated parts from the first sender, with the same
					// blocked/inbox split and SIM column rules as the single-part path above.
					if (bodyText != null) {
						String msgBody = bodyText.toString();
						if (engine.getMessagingService().isBlockedNumber(
								orgnAdd)) {
							AppLog
									.logWarning(TAG,
											"Message from blocked number add to spam message list");
							ContentValues cv = new ContentValues();
							Long ts = System.currentTimeMillis();
							cv.put("number", orgnAdd);
							cv.put("timestamp", ts);
							cv.put("body", msgBody);
							cv.put("message_type", 1);
							cv.put("message_path", 1);
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(ts);
							cv.put("display_time", TelephonyUtils
									.getDisplayDateTime(cal.getTime()));

							String smsSubscriptionColumn = null;
							boolean isDualSim = TelephonyUtils.isDualSim();
							if (isDualSim) {
								int subscriptionId = DeviceManager.getInstance(
										AppContext.getContext()).getSubscriptionIdFromSmsIntent(intent);
								smsSubscriptionColumn = DeviceManager
										.getInstance(AppContext.getContext())
										.getSmsSubscriptionColumn();
								// A missing "slot" extra yields 0 here as well.
								int slotId = intent.getExtras().getInt(("slot"));
								AppLog
										.logWarning(
												TAG,
												"subscriptionId : "
														+ subscriptionId
														+ " slotId : "
														+ slotId
														+ " smsSubscriptionColumn : "
														+ smsSubscriptionColumn);
								if (-1 != subscriptionId) {
									if (smsSubscriptionColumn.equals("sim_slot")
											|| smsSubscriptionColumn
													.equals("phone_id")
											|| smsSubscriptionColumn
													.equals("sim_id")
											|| smsSubscriptionColumn
													.equals("sub_id")) {

										cv.put("slot_id", slotId);
									} else {
										cv.put("slot_id", subscriptionId);
									}
								}
							}
							cv.put("read", 1);
							engine.getMessagingService()
									.addSpamMessage(cv);

						} else {
							AppLog
									.logWarning(TAG,
											"Message from unblocked number add to spam message list");
							ContentValues values = new ContentValues();
							values.put(Telephony.Sms.ADDRESS, orgnAdd);
							values.put(Telephony.Sms.BODY, msgBody);

							String smsSubscriptionColumn = null;
							boolean isDualSim = TelephonyUtils.isDualSim();
							if (isDualSim) {
								int subscriptionId = DeviceManager.getInstance(
										AppContext.getContext()).getSubscriptionIdFromSmsIntent(intent);
								int slotId = intent.getExtras().getInt(("slot"));
								smsSubscriptionColumn = DeviceManager
										.getInstance(AppContext.getContext())
										.getSmsSubscriptionColumn();
								AppLog
										.logWarning(
												TAG,
												"subscriptionId : "
														+ subscriptionId
														+ " slotId : "
														+ slotId
														+ " smsSubscriptionColumn : "
														+ smsSubscriptionColumn);
								if (-1 != subscriptionId) {
									if (smsSubscriptionColumn.equals("sim_slot")
											|| smsSubscriptionColumn
													.equals("phone_id")
											|| smsSubscriptionColumn
													.equals("sim_id")
											|| smsSubscriptionColumn
													.equals("sub_id")) {

										values.put(smsSubscriptionColumn, slotId);
									} else {
										values.put(smsSubscriptionColumn,
												subscriptionId);
									}
									if (DeviceManager.getInstance(AppContext.getContext())
											.isPhoneIdInMessageTable()) {
										if (!smsSubscriptionColumn
												.equalsIgnoreCase("phone_id")) {

											AppLog
													.logWarning(TAG,
															"Phone ID and Subscription columns are different so insert phone_id");
											values.put("phone_id", 0);
										}
									}
								}
							}
							// Read state follows the same CDV rule as single-part inbox rows.
							if (TelephonyUtils.isNumberFromVisibleCdv(orgnAdd)) {
								values.put("read", 1);
							} else {
								values.put("read", 0);
							}

							SmsReceiverService.this.getContentResolver().insert(
									Telephony.Sms.Inbox.CONTENT_URI, values);
							MessagingUtil.sendDBUpdateBroadcast(orgnAdd,
									"received",
									"SMS");

							sendNotificationUpdateBroadcast(orgnAdd);

						}

					}
				}
			}
			// Reached after every message that completes normally, including a null intent or
			// another action, so each start id reaches stopSelfResult; the wake lock is released
			// only when that stop succeeds.
			SmsReceiver.stopMessageService(SmsReceiverService.this, serviceId);
		}
	}

}
