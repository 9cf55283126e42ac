/*
 * Translates broadcasts from the MMS library into app-side effects, choosing the work from the
 * intent's action string alone. Most branches send a database-update broadcast tagged "MMS" with a
 * status word. Sent, received and failed events also feed analytics and, while a remote test runs,
 * the remote tester. The received and downloaded branches look up the message's addresses to
 * decide between a general notification broadcast and, for downloads only, a thread notification
 * refresh. The connection-ended and connection-failed branches rebroadcast an MMS error and tell
 * the registration rules that MMS processing has ended.
 */
package com.selnevan.ello.mms;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.AnalyticsUtil.CallDirection;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.remotetester.RemoteTesterReporter;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;
import com.selnevan.ello.activation.ConfigPullManager;

import java.util.LinkedHashSet;

public class MmsIntentUtils {
	/**
	 * The intent must carry an action, since equals is called on the action itself; an action not
	 * listed here falls through every branch and nothing happens.
	 */
	public static void receiveMmsIntent(Context context, Intent intent) {		
		AppLog.logInfo("SmartChat:MMSLibIntentUtils", "Enter receiveMMSLibIntent  intent : "+ intent);
		String action = intent.getAction();
		if (action.equals("com.ixvolia.mmslib.MMS_SEND_PROGRESS")) {
			MessagingUtil.sendDBUpdateBroadcast(null, "sending", "MMS");
		} else if (action.equals("com.ixvolia.mmslib.MMS_SAVED")) {
			// nothing to do for a saved message
		} else if (action.equals("com.ixvolia.mmslib.MMS_SENT")) {
			MessagingUtil.sendDBUpdateBroadcast(null, "sent", "MMS");
			// Sent and received MMS are both counted as cellular MMS (type 0), with MO and MT as
			// the direction.
			AnalyticsUtil.onMmsEvent(CallDirection.MO, 0);
			AppLog.logInfo("SmartChat:MMSLibIntentUtils", "Analytical Sent MMS over cellular is Updated");
			if(RemoteTestUtil.isRemoteTestInProgress()) {
				RemoteTesterReporter.reportSendResult("success");
			}
		} else if (action.equals("com.ixvolia.mmslib.MMS_ERROR")) {
			MessagingUtil.sendDBUpdateBroadcast(null, "error", "MMS");
			// For these two error codes only the message id is logged. Any other code, or a
			// missing extra (read as 0), goes straight on to the remote-test report.
			if (intent.getIntExtra("com.ixvolia.mmslib.MMS_ERROR", 0) == 1520
					|| intent.getIntExtra("com.ixvolia.mmslib.MMS_ERROR", 0) == 5510) {
				String msgId = intent.getStringExtra("com.ixvolia.mms.MSG_ID");
				if(msgId!=null){
					AppLog.logInfo("SmartChat:MMSLibIntentUtils", "received MMS_ERROR msgId : "+msgId);
				}
			}
			if(RemoteTestUtil.isRemoteTestInProgress()) {
				RemoteTesterReporter.reportSendResult("upload failure");
			}
		} else if (action.equals("com.ixvolia.mmslib.MMS_RECEIVED")) {
			MessagingUtil.sendDBUpdateBroadcast(null, "received", "MMS");
			AppLog.logInfo("SmartChat:MMSLibIntentUtils", "Analytical Recieved MMS over cellular is Updated");

			String msgUri = intent.getStringExtra("com.ixvolia.mms.MSG_URI");
			AppLog.logInfo("SmartChat:MMSLibIntentUtils", "msgUri : "+msgUri);
			if(msgUri!=null){
				// The row id is the last path segment of the message URI, so a URI ending in /42
				// gives 42; it is then narrowed to int for the address lookup.
				long mmId = ContentUris.parseId(Uri.parse(msgUri));
				// The cached own number is preferred, and the telephony lookup without country
				// code is used only when it is null; the result is passed to getMmsAddresses.
				String selfNumber = AppContext.selfNumber;
				if(selfNumber==null){
					selfNumber = TelephonyUtils.getSelfNumberWithoutCC();
				}
				AppLog.logInfo("SmartChat:MMSLibIntentUtils", "selfNumber : "+selfNumber);

				LinkedHashSet<NgnPhoneNumber> mmsAddresses = MessagingUtil.getMmsAddresses((int) mmId, context, 2, selfNumber);
				boolean isNumberFromActiveCDV;
				// With exactly one address, that sender's number decides whether its conversation
				// is visible; with any other count, the message's thread id is checked instead.
				if(mmsAddresses.size()==1){
					isNumberFromActiveCDV = TelephonyUtils.isNumberFromVisibleCdv(mmsAddresses.iterator().next().getNumber());
				}else{
					int  threadIdForMmsId = MessagingUtil.getThreadIdForMmsId(mmId+"");
					isNumberFromActiveCDV = TelephonyUtils.isThreadIdFromVisibleGCdv(threadIdForMmsId);
				}
				AppLog.logInfo("SmartChat:MMSLibIntentUtils", "isNumberFromActiveCdv : "+isNumberFromActiveCDV);
				if(RemoteTestUtil.isRemoteTestInProgress()) {
					  RemoteTesterReporter.reportReceived(mmsAddresses.iterator().next().getNumber(), "MT MMS");
				}

				// A notification broadcast is sent only when the conversation is not visible. The
				// config flag, defaulting to NgnConfigKeys.notificationPlaytoneVibrateSmsMms,
				// changes only the first argument.
				if(!isNumberFromActiveCDV){
					if(Engine.initPlugins().getConfig().getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", NgnConfigKeys.notificationPlaytoneVibrateSmsMms)){
						MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
					}else{
						MessagingUtil.sendNotificationUpdateBroadcast(false, true, true);
					}
				}
			}
			// This analytics event runs even when the URI extra is missing, unlike the address and
			// notification steps above.
			AnalyticsUtil.onMmsEvent(CallDirection.MT, 0);
		} else if (action.equals("com.ixvolia.mmslib.MMS_DOWNLOADED")) {
			MessagingUtil.sendDBUpdateBroadcast(null, "downloaded", "MMS");
			AppLog.logInfo("SmartChat:MMSLibIntentUtils", "com.ixvolia.mmslib.MMS_DOWNLOADED");
			String msgUri = intent.getStringExtra("com.ixvolia.mms.MSG_URI");
			AppLog.logInfo("SmartChat:MMSLibIntentUtils", "msgUri : "+msgUri);
			if(msgUri!=null){
				long mmId = ContentUris.parseId(Uri.parse(msgUri));
				String selfNumber = AppContext.selfNumber;
				if(selfNumber==null){
					selfNumber = TelephonyUtils.getSelfNumberWithoutCC();
				}
				AppLog.logInfo("SmartChat:MMSLibIntentUtils", "selfNumber : "+selfNumber);

				LinkedHashSet<NgnPhoneNumber> mmsAddresses = MessagingUtil.getMmsAddresses((int) mmId, context, 2, selfNumber);
				boolean isNumberFromActiveCDV;
				// The thread id is looked up only when there is not exactly one address; in the
				// single-address case it stays -1, and that value reaches
				// refreshThreadNotification below.
				int threadId = -1;
				if(mmsAddresses.size()==1){
					isNumberFromActiveCDV = TelephonyUtils.isNumberFromVisibleCdv(mmsAddresses.iterator().next().getNumber());
				}else{
					threadId  = MessagingUtil.getThreadIdForMmsId(mmId+"");
					isNumberFromActiveCDV = TelephonyUtils.isThreadIdFromVisibleGCdv(threadId);
				}
				AppLog.logInfo("SmartChat:MMSLibIntentUtils", "isNumberFromActiveCdv : "+isNumberFromActiveCDV);
				if(RemoteTestUtil.isRemoteTestInProgress()) {
					RemoteTesterReporter.reportReceived(mmsAddresses.iterator().next().getNumber(), "MT MMS");
				}

				if(!isNumberFromActiveCDV){
					if(Engine.initPlugins().getConfig().getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", NgnConfigKeys.notificationPlaytoneVibrateSmsMms)){
						MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
					}else{
						MessagingUtil.sendNotificationUpdateBroadcast(false, true, true);
					}
				}else{
					// Unlike the received branch, a download for a visible conversation refreshes
					// that thread's notification instead of doing nothing.
					Engine.initPlugins().getMessagingService().refreshThreadNotification(0, null, threadId);
				}
			}
		} else if (action.equals("com.ixvolia.mmslib.MMS_DOWNLOAD_PROGRESS")) {
			String msgId = intent.getStringExtra("com.ixvolia.mms.MSG_ID");
			if(msgId!=null){
				AppLog.logInfo("SmartChat:MMSLibIntentUtils", "received MMS_DOWNLOAD_PROGRESS msgId : "+msgId);
			}
		}else if (action.equals("com.ixvolia.mmslib.MMS_CONNECTION_STARTED")) {
			AppLog.logInfo("SmartChat:MMSLibIntentUtils", "com.ixvolia.mmslib.MMS_CONNECTION_STARTED... Stop MMS Download timer");
		} else if (action.equals("com.ixvolia.mmslib.MMS_CONNECTION_ENDED")) {
			AppLog.logInfo("SmartChat:MMSLibIntentUtils", action+"... Restart Registration");
			// An MMS_ERROR intent with no extras is broadcast through the app context, so
			// receivers for that action see the end of the connection as an error.
			Intent localIntent = new Intent("com.ixvolia.mmslib.MMS_ERROR");
			AppContext.getContext().sendBroadcast(localIntent);
			MessagingUtil.sendDBUpdateBroadcast(null, "ended", "MMS");
			// Both connection-ending branches finish with this call, after their status broadcast.
			RegistrationRulesUtil.onMMSProcessingEnded();
		} else if (action.equals("com.ixvolia.mmslib.MMS_CONNECTION_FAILED")) {
			AppLog.logInfo("SmartChat:MMSLibIntentUtils", action+"... Restart Registration");
			Intent localIntent = new Intent("com.ixvolia.mmslib.MMS_ERROR");
			AppContext.getContext().sendBroadcast(localIntent);

			MessagingUtil.sendDBUpdateBroadcast(null, "error", "MMS");
			if(RemoteTestUtil.isRemoteTestInProgress()) {
				RemoteTesterReporter.reportSendResult("APN setup failure");
			}

			RegistrationRulesUtil.onMMSProcessingEnded();
		}
		else if(action.equals("com.ixvolia.mmslib.MMS_CONNECTION_CONTINUED")){
			AppLog.logInfo("SmartChat:MMSLibIntentUtils", action+"... continue");
			// Registration rules are told that MMS processing is still running; no status
			// broadcast is sent for this action.
			RegistrationRulesUtil.onMMSProcessContinuing();
		} else if(action.equals("com.ixvolia.mmslib.MMS_AUTH_ERROR")){
			AppLog.logInfo("SmartChat:MMSLibIntentUtils", action+"... trigger config pull");

			// An authentication failure only triggers a config pull; there is no status broadcast
			// or remote-test report.
			ConfigPullManager.getInstance().onMmsAuthenticationError();

		}


	}
}
