package com.selnevan.ello.ui.util;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.log.AppLog;

/**
 * Handles SMS send results. It marks the SMS row sent or failed, notifies on failure, and for RO
 * SMS deletes the self-labelled message before continuing a pending handover or cellular call.
 */
public class MessageStatusReceiver
        extends BroadcastReceiver
{
	private static String logTag = "SmartChat:MessageStatusReceiver";

	@Override
	public void onReceive(Context paramContext, Intent paramIntent)
	{
		AppLog.logDebug(logTag, "onReceive: MessageStatusReceiver onReceive for intent" + paramIntent.getAction());
		if (("com.selnevan.ello.SMS_SENT".equals(paramIntent.getAction())) || ("com.selnevan.ello.SMS_SENT_LAST_SEG".equals(paramIntent.getAction()))) {
			boolean bool = false;
			if (("com.selnevan.ello.SMS_SENT_LAST_SEG".equals(paramIntent.getAction())) || ("com.selnevan.ello.SMS_SENT".equals(paramIntent.getAction()))) {
				bool = true;
			}
			Uri localUri1 = paramIntent.getData();
			// The last path segment of the data Uri is the message id; a non-numeric segment
			// throws NumberFormatException.
			int i = Integer.parseInt(localUri1.getLastPathSegment());
			ContentValues localContentValues = new ContentValues();
			AppLog.logWarning(logTag, " Received GetResultCode():" + getResultCode());
			// 2 marks the message as sent, 5 as failed
			int j = 5;
			// -1 is Activity.RESULT_OK, and 1 to 4 are the SmsManager errors named in the log. Any
			// other code is treated as a failure.
			switch (getResultCode())
			{
			case -1:
				localContentValues.put("status", "-1");
				localContentValues.put("type", Integer.valueOf(2));
				j = 2;
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				AppLog.logInfo(logTag, "RESULT_ERROR_GENERIC_FAILURE | RESULT_ERROR_NO_SERVICE | RESULT_ERROR_NULL_PDU | RESULT_ERROR_RADIO_OFF");

				localContentValues.put("status", "-1");
				localContentValues.put("read", Integer.valueOf(1));
				localContentValues.put("error_code", Integer.valueOf(getResultCode()));
				localContentValues.put("type", Integer.valueOf(5));
				break;
			default:
				localContentValues.put("status", "-1");
				localContentValues.put("type", Integer.valueOf(5));
				AppLog.logWarning(logTag, " Received  staus as Failed");
				break;
			}
			Uri localUri2 = Uri.parse("content://sms/");
			if ((bool) || (j == 5)) {
				Cursor localCursor1 = null;
				String str1 = null;
				try
				{
					localCursor1 = AppContext.getContext().getContentResolver().query(localUri1, null, "_id = ? ", new String[] { i + "" }, null);
					if ((localCursor1 != null) && (localCursor1.getCount() > 0))
					{
						localCursor1.moveToNext();
						int k = localCursor1.getInt(localCursor1.getColumnIndex("type"));
						str1 = localCursor1.getString(localCursor1.getColumnIndex("address"));
						AppLog.logWarning(logTag, "msgtype from DB : " + k + " number : " + str1);
						// A row already typed 5 or 6 means an earlier segment failed. Returning
						// here keeps a later segment's result from overwriting that failure.
						if ((k == 5) || (k == 6))
						{
							AppLog.logWarning(logTag, " Send for previous segment has failed, hence do not update the SMS DB");
							return;
						}
					}
				}
				catch (Exception localException)
				{
					AppLog.logVerbose(logTag, localException.toString());
				}
				finally
				{
					if (localCursor1 != null) {
						localCursor1.close();
					}
				}
				AppLog.logWarning(logTag, " updated messageUri : " + localUri1 + " msgId : " + i + " type : " + j);
				// The row is only updated for a positive id.
				if ((i > 0) && (localContentValues != null) && (j > 0)) {
					AppContext.getContext().getContentResolver().update(localUri2, localContentValues, "_id = ? ", new String[] { i + "" });
				}
				int i1;
				if (j == 5)
				{
					if (MessagingUtil.isMessageIdExists(i))
					{
						Engine.initPlugins().getMessagingService().notifySendFailed(str1, i);
						if (!TelephonyUtils.isNumberFromVisibleCdv(str1)) {
							if (Engine.initPlugins().getConfig().getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", NgnConfigKeys.notificationPlaytoneVibrateSmsMms)) {
								MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
							} else {
								MessagingUtil.sendNotificationUpdateBroadcast(false, true, true);
							}
						}
					}
					MessagingUtil.sendDBUpdateBroadcast(str1, "error", "SMS");
					// The status passed to the messaging service is 3 on failure and 1 on success.
					i1 = 3;
				}
				else
				{
					AppLog.logWarning(logTag, " Broadcast Sent");
					MessagingUtil.sendDBUpdateBroadcast(str1, "sent", "SMS");
					i1 = 1;
				}
				Engine.initPlugins().getMessagingService().updateMessageStatus(i, i1);
			}
		}
		else if ("com.selnevan.ello.RO_SMS_SENT".equals(paramIntent.getAction())) {
			switch (getResultCode())
			{
			case -1:
				AppLog.logWarning(logTag, "RO SMS Sent successfully");
				break;
			case 1:
				AppLog.logWarning(logTag, "RO SMS Generic Failure");
				break;
			case 2:
				AppLog.logWarning(logTag, "RO SMS Radio Power Off");
				break;
			case 3:
				AppLog.logWarning(logTag, "RO SMS Null PDU");
				break;
			case 4:
				AppLog.logWarning(logTag, "RO SMS No Service");
				break;
			default:
				AppLog.logWarning(logTag, "RO SMS Default");
				break;
			}
			try
			{
				Uri localUri3 = Uri.parse("content://sms/");
				String str2 = SmsSender.selfSmsLabel;
				// This deletes every SMS whose body equals selfSmsLabel, whatever the result code
				// was.
				int n = AppContext.getContext().getContentResolver().delete(localUri3, "body = ?", new String[] { str2 });
				AppLog.logWarning(logTag, "deleted rows : " + n);
			}
			catch (Exception localException1)
			{
				AppLog.logWarning(logTag, "No rows deleted. " + localException1.getMessage());
				localException1.printStackTrace();
			}
			// A running handover timer takes precedence. The cellular route is used only when no
			// handover is pending and an MMI number is set.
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
