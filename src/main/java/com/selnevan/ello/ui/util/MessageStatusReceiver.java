/*
 * Handles send-result broadcasts for SMS. For a sent or last-segment result it reads the row id
 * from the intent data and turns the result code into a sent or failed row update. A row that is
 * already failed or queued is left as it is; otherwise it updates the SMS provider and reports the
 * outcome to the messaging service and through MessagingUtil broadcasts. For the RO send result it
 * logs the code, deletes rows whose body equals SmsSender.selfSmsLabel, then continues a pending
 * handover or cellular routing if a timer is running.
 */
package com.selnevan.ello.ui.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.log.AppLog;

public class MessageStatusReceiver
        extends BroadcastReceiver
{
	private static String logTag = "SmartChat:MessageStatusReceiver";

	@Override
	public void onReceive(Context paramContext, Intent paramIntent)
	{
		AppLog.logDebug(logTag, "onReceive: MessageStatusReceiver onReceive for intent" + paramIntent.getAction());
		if (("com.selnevan.ello.SMS_SENT".equals(paramIntent.getAction())) || ("com.selnevan.ello.SMS_SENT_LAST_SEG".equals(paramIntent.getAction()))) {
			boolean isSentAction = false;
			if (("com.selnevan.ello.SMS_SENT_LAST_SEG".equals(paramIntent.getAction())) || ("com.selnevan.ello.SMS_SENT".equals(paramIntent.getAction()))) {
				isSentAction = true;
			}
			Uri messageUri = paramIntent.getData();
			int messageId = Integer.parseInt(messageUri.getLastPathSegment());
			ContentValues values = new ContentValues();
			AppLog.logWarning(logTag, " Received GetResultCode():" + getResultCode());
			// Any result code other than RESULT_OK leaves this at failed.
			int messageType = Telephony.Sms.MESSAGE_TYPE_FAILED;
			// A result code not listed below is treated as a failure.
			switch (getResultCode())
			{
			case Activity.RESULT_OK:
				values.put("status", "-1");
				values.put("type", Integer.valueOf(Telephony.Sms.MESSAGE_TYPE_SENT));
				messageType = Telephony.Sms.MESSAGE_TYPE_SENT;
				break;
			// These four radio errors also store the raw result code in error_code and mark the
			// row read.
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			case SmsManager.RESULT_ERROR_RADIO_OFF:
			case SmsManager.RESULT_ERROR_NULL_PDU:
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				AppLog.logInfo(logTag, "RESULT_ERROR_GENERIC_FAILURE | RESULT_ERROR_NO_SERVICE | RESULT_ERROR_NULL_PDU | RESULT_ERROR_RADIO_OFF");

				values.put("status", "-1");
				values.put("read", Integer.valueOf(1));
				values.put("error_code", Integer.valueOf(getResultCode()));
				values.put("type", Integer.valueOf(Telephony.Sms.MESSAGE_TYPE_FAILED));
				break;
			default:
				values.put("status", "-1");
				values.put("type", Integer.valueOf(Telephony.Sms.MESSAGE_TYPE_FAILED));
				AppLog.logWarning(logTag, " Received  staus as Failed");
				break;
			}
			Uri smsUri = Uri.parse("content://sms/");
			if ((isSentAction) || (messageType == Telephony.Sms.MESSAGE_TYPE_FAILED)) {
				Cursor cursor = null;
				String address = null;
				try
				{
					// A failed query is only logged, leaving address null for the notification and
					// broadcast calls below.
					cursor = AppContext.getContext().getContentResolver().query(messageUri, null, "_id = ? ", new String[] { messageId + "" }, null);
					if ((cursor != null) && (cursor.getCount() > 0))
					{
						cursor.moveToNext();
						int storedType = cursor.getInt(cursor.getColumnIndex("type"));
						address = cursor.getString(cursor.getColumnIndex("address"));
						AppLog.logWarning(logTag, "msgtype from DB : " + storedType + " number : " + address);
						// A row already typed failed or queued means an earlier segment failed.
						// Returning here keeps a later segment's result from overwriting that failure.
						if ((storedType == Telephony.Sms.MESSAGE_TYPE_FAILED) || (storedType == Telephony.Sms.MESSAGE_TYPE_QUEUED))
						{
							AppLog.logWarning(logTag, " Send for previous segment has failed, hence do not update the SMS DB");
							return;
						}
					}
				}
				catch (Exception e)
				{
					AppLog.logVerbose(logTag, e.toString());
				}
				finally
				{
					if (cursor != null) {
						cursor.close();
					}
				}
				AppLog.logWarning(logTag, " updated messageUri : " + messageUri + " msgId : " + messageId + " type : " + messageType);
				// Both type constants used here are positive, so in practice this guards against a
				// non-positive message id.
				if ((messageId > 0) && (values != null) && (messageType > 0)) {
					AppContext.getContext().getContentResolver().update(smsUri, values, "_id = ? ", new String[] { messageId + "" });
				}
				int status;
				if (messageType == Telephony.Sms.MESSAGE_TYPE_FAILED)
				{
					// Failure notifications are sent only for ids MessagingUtil knows; the first
					// flag follows the play-tone/vibrate setting. The DB-update broadcast below is
					// sent either way.
					if (MessagingUtil.isMessageIdExists(messageId))
					{
						Engine.initPlugins().getMessagingService().notifySendFailed(address, messageId);
						if (!TelephonyUtils.isNumberFromVisibleCdv(address)) {
							if (Engine.initPlugins().getConfig().getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", NgnConfigKeys.notificationPlaytoneVibrateSmsMms)) {
								MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
							} else {
								MessagingUtil.sendNotificationUpdateBroadcast(false, true, true);
							}
						}
					}
					MessagingUtil.sendDBUpdateBroadcast(address, "error", "SMS");
					// The failure branch passes 3 and the sent branch passes 1 to
					// updateMessageStatus.
					status = 3;
				}
				else
				{
					AppLog.logWarning(logTag, " Broadcast Sent");
					MessagingUtil.sendDBUpdateBroadcast(address, "sent", "SMS");
					status = 1;
				}
				Engine.initPlugins().getMessagingService().updateMessageStatus(messageId, status);
			}
		}
		else if ("com.selnevan.ello.RO_SMS_SENT".equals(paramIntent.getAction())) {
			// The result code is only logged; the cleanup and follow-up below run for every code.
			switch (getResultCode())
			{
			case Activity.RESULT_OK:
				AppLog.logWarning(logTag, "RO SMS Sent successfully");
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				AppLog.logWarning(logTag, "RO SMS Generic Failure");
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				AppLog.logWarning(logTag, "RO SMS Radio Power Off");
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				AppLog.logWarning(logTag, "RO SMS Null PDU");
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				AppLog.logWarning(logTag, "RO SMS No Service");
				break;
			default:
				AppLog.logWarning(logTag, "RO SMS Default");
				break;
			}
			try
			{
				Uri smsUri = Uri.parse("content://sms/");
				// Deletes by exact body match, so any stored row with that body is removed, not
				// just the last one sent.
				int deletedRows = AppContext.getContext().getContentResolver().delete(smsUri, "body = ?", new String[] { SmsSender.selfSmsLabel });
				AppLog.logWarning(logTag, "deleted rows : " + deletedRows);
			}
			catch (Exception e)
			{
				AppLog.logWarning(logTag, "No rows deleted. " + e.getMessage());
				e.printStackTrace();
			}
			// At most one follow-up runs, and handover takes precedence over the cellular route.
			if (HandoverUtil.isHoTimerRunning())
			{
				AppLog.logDebug(logTag, "HO timer runnning place handoverCall");
				HandoverUtil.handoverConfirmed = true;
				HandoverUtil.performHandoverCall();
			}
			else if ((RegistrationRulesUtil.isSocTimerRunning()) && (RegistrationRulesUtil.mMMINumber != null))
			{
				AppLog.logDebug(logTag, "Soc timer is runnning for Mmi command, place call over cellular");
				RegistrationRulesUtil.routeCallOverCellular();
			}
		}
	}
}
