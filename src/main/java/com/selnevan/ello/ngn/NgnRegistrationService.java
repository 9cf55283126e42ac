/*
 * Handles alarm and airplane-mode broadcasts that arrive as start intents, turning each intent's
 * action string into one call on RegistrationRulesUtil, SipService.AlarmHandler, ChatResender or
 * ConfigPullManager. Intents are handled one at a time on the IntentService worker thread, so
 * these handlers run off the main thread and never overlap each other from this service. An action
 * that matches none of the compared strings is ignored. Every start, whether handled or not, ends
 * with a stop request.
 */
package com.selnevan.ello.ngn;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ui.util.ChatResender;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

public class NgnRegistrationService extends IntentService {

	/**
	 * The name passed to super becomes the name of the IntentService worker thread.
	 */
	public NgnRegistrationService() {
		super(NgnRegistrationService.class.getName());
		// With redelivery on, if the process is killed before onHandleIntent returns, the system
		// restarts the service with the same intent, so an alarm expiry is not lost. A handler
		// that was part-way through may therefore run again for the same alarm.
		setIntentRedelivery(true);
	}

	@Override
	public void onDestroy() {
		AppLog.logDebug("SmartChat:NgnRegistrationService", "Enter onDestroy");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// This is a started-only service, and returning null refuses any bind request.
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent skips all dispatch and goes straight to stopSelf.
		if (intent != null) {
			AppLog.logDebug("SmartChat:NgnRegistrationService", "intent != null");
			// Each branch calls equals on getAction(), so every non-null intent that reaches here
			// must carry an action. The chain is tested in order and stops at the first match.
			if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
				AppLog.logDebug("SmartChat:NgnRegistrationService", "intent action = AIRPLANE_MODE");
				RegistrationRulesUtil.onAirplaneModeOff();
			} else if (intent.getAction().equals("com.selnevan.ello.ALARM_HYSTERESIS_TIMER")) {
				AppLog.logDebug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_ALARM_HYSTERESIS_TIMER");
				AppLog.logWarning("SmartChat:NgnRegistrationService", "Hysteresis fired");
				// Hysteresis, SOC and default-message checks go to RegistrationRulesUtil. The SIP
				// timers (retry, keep-alive, pong timeout, refresh, subscribe, QoS, DPD, call
				// waiting) go to SipService.AlarmHandler.
				RegistrationRulesUtil.onHysteresisTimerExpiry();
			} else if (intent.getAction().equals("com.selnevan.ello.ALARM_REGISTRATION_RETRY")) {
				AppLog.logDebug("SmartChat:NgnRegistrationService", "intent action = com.kinetolib.ims.ALARM_REGISTRATION_RETRY");
				AppLog.logWarning("SmartChat:NgnRegistrationService", "RegRetry fired");
				SipService.AlarmHandler.handleRegRetryAlarmExpiry();
			} else if (intent.getAction().equals("com.selnevan.ello.ALARM_KEEP_ALIVE")) {
				AppLog.logDebug("SmartChat:NgnRegistrationService", "intent action = com.kinetolib.ims.ALARM_KEEP_ALIVE");
				AppLog.logWarning("SmartChat:NgnRegistrationService", "KeepAlive fired");
				SipService.AlarmHandler.handleKeepAliveAlarmExpiry();
			} else if (intent.getAction().equals("com.selnevan.ello.ALARM_KEEP_ALIVE_MISSED")) {
				AppLog.logDebug("SmartChat:NgnRegistrationService", "intent action = com.kinetolib.ims.ALARM_KEEP_ALIVE_MISSED");
				AppLog.logWarning("SmartChat:NgnRegistrationService", "KeepAlivePongTimer fired");
				SipService.AlarmHandler.handleKeepAliveTimeoutExpiry();
			} else if (intent.getAction().equals("com.selnevan.ello.ALARM_RECEIVED_REFRESH")) {
				AppLog.logDebug("SmartChat:NgnRegistrationService", "intent action = com.kinetolib.ims.ALARM_RECEIVED_REFRESH");
				AppLog.logWarning("SmartChat:NgnRegistrationService", "RegRefresh fired");
				SipService.AlarmHandler.handleRefreshAlarmExpiry();
			} else if (intent.getAction().equals("com.selnevan.ello.ALARM_SOC_TIMER")) {
				AppLog.logDebug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_ALARM_SOC_TIMER");
				AppLog.logWarning("SmartChat:NgnRegistrationService", "MmsDownload/MmIRoveOut/SmsSoc fired");
				RegistrationRulesUtil.socTimerExpiry();
			} else if (intent.getAction().equals("com.selnevan.ello.ALARM_SUBSCRIBE_RECEIVED_REFRESH")) {
				AppLog.logDebug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_ALARM_SUBSCRIBE_RECEIVED_REFRESH");
				AppLog.logWarning("SmartChat:NgnRegistrationService", "SubscribeRefresh fired");
				SipService.AlarmHandler.handleSubscribeAlarmExpiry();
			} else if (intent.getAction().equals("com.selnevan.ello.ALARM_QOS_UPDATE_MISSED")) {
				AppLog.logDebug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_ALARM_QOS_UPDATE_MISSED");
				AppLog.logWarning("SmartChat:NgnRegistrationService", "QosUpdate fired");
				SipService.AlarmHandler.handleQosUpdateTimeoutExpiry();
			} else if (intent.getAction().equals("com.selnevan.ello.WIFI_RP_ACK_TIMEOUT")) {
				AppLog.logDebug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_ALARM_WIFI_RP_ACK_TIMEOUT");
				AppLog.logWarning("SmartChat:NgnRegistrationService", "RPAck fired");
				// The RP acknowledgement timeout is not a SIP timer. It resends chats that are
				// still unacknowledged through the shared ChatResender instance.
				ChatResender.getInstance().resendUnacknowledged();
			} else if (intent.getAction().equals("com.selnevan.ello.ALARM_IPSEC_DPD")) {
				AppLog.logDebug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_ALARM_IPSEC_DPD");
				AppLog.logWarning("SmartChat:NgnRegistrationService", "IpsecDpd fired");
				SipService.AlarmHandler.handleDpdAlarmExpiry();
			} else if (intent.getAction().equals("com.selnevan.ello.ALARM_TOKEN_VALIDITY_TIMER")) {
				AppLog.logDebug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_ALARM_ACTIVATION_TOKEN_VALIDITY_TIMER");
				AppLog.logWarning("SmartChat:NgnRegistrationService", "TokenValidity fired");
				// Both activation timers go to the ConfigPullManager singleton rather than the SIP
				// layer.
				ConfigPullManager.getInstance().onTokenValidityTimerExpiry();
			} else if (intent.getAction().equals("com.selnevan.ello.CALL_WAITING_TIMER")) {
				AppLog.logDebug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_CALL_WAITING_TIMER");
				AppLog.logWarning("SmartChat:NgnRegistrationService", "CallWaiting fired");
				SipService.AlarmHandler.handleCallWaitingExpiry();
			} else if (intent.getAction().equals("com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER")) {
				AppLog.logDebug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_ALARM_ACTIVATION_VERSION_VALIDITY_TIMER");
				AppLog.logWarning("SmartChat:NgnRegistrationService", "VersionValidity fired");
				// The flag is set before the pull is triggered, so the pull starts with the
				// version-validity flag already true.
				ConfigPullManager.getInstance().setVersionValidityFlag(true);
				ConfigPullManager.getInstance().triggerOtherConfigPull();
			} else if (intent.getAction().equals("com.selnevan.ello.ALARM_DEFAULT_MSG_CHK")) {
				AppLog.logDebug("SmartChat:NgnRegistrationService", "intent action = NgnIntentUtils.INTENT_ALARM_DEFAULT_MSG_CHK");
				RegistrationRulesUtil.checkNativeClientPeriodically();
			}
		}
		// This runs for every intent, including null and unmatched ones. With no start id, it asks
		// for the whole service to stop rather than only this start request.
		stopSelf();
	}
}
