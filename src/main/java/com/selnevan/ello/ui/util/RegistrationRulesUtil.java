/*
 * Decides when the client registers with or deregisters from the IMS/SIP service, and which
 * feature tags it offers. It reacts to Wi-Fi, cellular, call, default-SMS-app, NOTIFY and timer
 * events. Most event entry points lead either to startRoveIn or to roveOut. startRoveIn gates on
 * areAllRoveInPreconditionsMet and applyRegistrationRules. roveOut deregisters, or re-registers
 * with only the chat/IP-call tags. Over Wi-Fi, startRoveIn only starts RSSI polling: samples
 * passed to updateRssi are averaged over a five-slot ring buffer, and crossing the rove-in or
 * rove-out threshold there is what calls onAvgRSSIRoveIn or roveOut. All state is static and
 * shared across every method: timer flags, sample buffers, the request/response feature-tag
 * holders and currentRegStatus. Status changes pass through setCurrentRegStatus, which drops
 * repeats and holds changes back during a call, and then setRegistrationStatus, which broadcasts
 * INTENT_REGISTRATION_STATE_CHANGED locally.
 */
package com.selnevan.ello.ui.util;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.device.DeviceProfile;
import com.ixvolia.ello.logging.AppLogger;
import com.ixvolia.ello.ui.Notifications;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.PhoneStateMonitor;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.RegistrationModel;
import com.selnevan.ello.device.DualSimCallRouter;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.model.Contact2;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.store.NgnSessionManager;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.ngn.sip.NgnSipService;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.rssi.services.TimerHandler;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;

/**
 * This class has utility methods to support rules used for Registration and Deregistration
 */
@SuppressLint("NewApi")
public class RegistrationRulesUtil {

	/**
	 * Static fields initialise in textual order, so this is set before STATISTICS_SAMPLE_COUNT
	 * reads it further down. The token-expiry checks in roveOut, applyRegistrationRules,
	 * areAllRoveInPreconditionsMet and deregisterAppOnTokenExpiry use this same cached instance;
	 * most other methods fetch Engine.initPlugins().getConfig() on each call.
	 */
	private static final NgnPreferences configPrefs = Engine.initPlugins().getConfig();

	/**
	 * Values are the UI-facing state held in currentRegStatus. STATUS_READY_TO_REGISTER is the
	 * result of applyRegistrationRules that lets a rove-in go ahead, and most callers store a
	 * rules result only when it is anything else; onWiFiLost and
	 * setCurrentRegStatus(applyRegistrationRules()) store it unconditionally. The _WIFI_OR_LTE
	 * values come from the IP-calling branches and from the remapping in setRegistrationStatus.
	 */
	public enum RegistrationStatus {
		STATUS_WIFI_CALLING_NOT_ENABLED,
		STATUS_APP_NOT_DEFAULT,
		STATUS_NOT_REGISTERED_CS_CALL_ACTIVE,
		STATUS_NOT_REGISTERED,
		STATUS_REGISTERED,
		STATUS_NOT_REGISTERED_FORBIDDEN,
		STATUS_NOT_REGISTERED_MSG_PROCESSING,
		STATUS_CONNECTING,
		STATUS_NOT_REGISTERED_WEAK_RSSI,
		STATUS_NOT_REGISTERED_AP_NOT_ENABLED,
		STATUS_DEREGISTERED_WIFI_NOT_CONNECTED,
		STATUS_DEREGISTERED_WIFI_NOT_ENABLED,
		STATUS_CELLULAR_FIRST_NEEDED,
		STATUS_NOT_ACTIVATED,
		STATUS_READY_TO_REGISTER,
		STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE,
		STATUS_CONNECTING_WIFI_OR_LTE,
		STATUS_REGISTERED_WIFI_OR_LTE,
		STATUS_NOT_REGISTERED_FORBIDDEN_WIFI_OR_LTE,
		STATUS_NOT_REGISTERED_CS_CALL_ACTIVE_WIFI_OR_LTE,
		STATUS_NOT_REGISTERED_WIFI_OR_LTE,
		STATUS_DISABLED_RI_UNTIL_WIFI_RECONNECT,
		STATUS_NOT_REGISTERED_CLIENT_VERSION_EXPIRED,
		STATUS_APP_PERMISSIONS_DENIED,
		STATUS_APP_NOT_IN_WHITELIST,
		STATUS_DEACTIVATED_UNTIL_REINSTALL,
		STATUS_NOT_REGISTERED_DEVICE_BLACKLISTED,
		STATUS_NOT_REGISTERED_WFC_DISABLED_ON_WIFI
	}

	/**
	 * Records which bearer the registration uses. startCellularData, startRoveIn and
	 * onMobileDataConnectionEstablished switch it to TYPE_MOBILE, and updateRssi switches back to
	 * TYPE_WLAN before a Wi-Fi rove-in. Automatic hand-out broadcasts and the manual hand-out
	 * button depend on its value.
	 */
	public enum InterfaceType {
		TYPE_WLAN,
		TYPE_MOBILE // cellular data
	}

	/**
	 * Counts down qualifying RSSI samples before updateRssi attempts a Wi-Fi registration. It is
	 * reloaded from the same integer resource when the count reaches zero and whenever
	 * setRegisterOnWfcStatus(false) runs.
	 */
	public static int delayRegCounter = SmartChatApplication.getIntRes(com.sonus.wificalling.R.integer.config_NativeClientDelayRegCounter);
	/**
	 * Holds the return of TimerHandler.manageHysteresisTimer. While it is true and the client is
	 * unregistered, applyRegistrationRules reports CONNECTING (or APP_NOT_DEFAULT), which blocks
	 * rove-in. onHysteresisTimerExpiry clears it before retrying.
	 */
	public static boolean hysteresisTimerRunning = false;
	/**
	 * Written by both the SMS SOC timer calls and the MMS download timer calls, so it is true
	 * while either timer runs. While it is set, rove-in is refused and the status becomes
	 * STATUS_NOT_REGISTERED_MSG_PROCESSING.
	 */
	public static boolean socTimerRunning = false;
	public static boolean mRegDelayReceiverRunning = false;
	public static int mRetryTime = 2000;
	public static int mDeregAfterInviteTime = 30000;
	/**
	 * Last signal level (0 to 4, from calculateSignalLevel with 5 levels) that the stack accepted
	 * through sendRssiChanged. It changes only when sendRssiChanged succeeds, so a refused update
	 * is sent again on the next sample whose level still differs.
	 */
	public static int previousRSSILevel = 4;
	/**
	 * Poll period restored through TimerHandler.updatePollInterval by roveOut,
	 * regDregOnWiFiCallEnd and stopRSSIPollingTimer.
	 */
	public static int rssiPollIntervalMs = 3000;
	/**
	 * Base of the packet-loss divisor in both RSSI handlers. With 1000 ms the divisor is 1000 / 20
	 * * 3 = 150, so a loss count of 15 gives 15 * 100 / 150 = 10 percent.
	 */
	public static int STATISTICS_POLL_INTERVAL_MS = 1000;
	/**
	 * Read once at class load. It sizes AverageJitter and AveragePkLoss and is the divisor of
	 * their averages. It must therefore be positive and must stay equal to the arrays' length,
	 * because the loops index up to it.
	 */
	public static int STATISTICS_SAMPLE_COUNT = RegistrationRulesUtil.configPrefs.getInt2("HANDOUT_NUM_OF_SAMPLES", NgnConfigKeys.handoutNumOfSamples);
	/**
	 * Start time of the registration or deregistration being timed. Each trigger sets it only
	 * while it is 0, so the first trigger of a cycle wins; updateRegistrationStatus logs the
	 * elapsed milliseconds and resets it to 0.
	 */
	private static long bechMarkinitTime = 0L;
	/**
	 * Five-slot ring buffer of Wi-Fi RSSI samples, written at rssiIndex by updateRssi. Every slot
	 * starts at -199, and resetRssiSamples restores that, so the average stays far below any
	 * threshold until real samples replace the placeholders. The loops hard-code 5, so the length
	 * must stay 5.
	 */
	public static int[] rssiReading = {-199, -199, -199, -199, -199};
	/**
	 * Floor applied to each sample before it enters the buffer: a reading of -250 is stored as
	 * -199.
	 */
	public static int minRssi = -199;
	public static int rssiIndex = 0;
	public static int hoCountDown = 0;
	/**
	 * Ring buffers of per-interval jitter and packet-loss percentages, both indexed by
	 * statisticsIndex. They are averaged by computeAvgJitter and computeAvgPkLoss and zeroed by
	 * resetStatsIndices.
	 */
	public static int[] AverageJitter = new int[RegistrationRulesUtil.STATISTICS_SAMPLE_COUNT];
	public static int[] AveragePkLoss = new int[RegistrationRulesUtil.STATISTICS_SAMPLE_COUNT];
	public static int avPktLossPercentage = 0;
	public static int statisticsIndex = 0;
	/**
	 * Counts samples taken while a session is active. Statistics are refreshed and recorded only
	 * when it reaches 3, then it returns to 0, so one statistics slot is filled per three samples.
	 */
	public static int avSessionCount = 0;
	public static int jitterSum = 0;
	public static int packetLossSum = 0;
	private static NotificationManager mNotificationManager = null;
	private static NotificationCompat.Builder mBuilder = null;
	/**
	 * Latch so the automatic hand-out for weak Wi-Fi is sent only once per dip below the
	 * auto-handover threshold. It is cleared when the average recovers or when no call is active.
	 */
	private static boolean HOSTATUS_AUTO = false;
	/**
	 * Latch that lets updateRssi start a rove-out only once per weak-signal episode. It is cleared
	 * when the average reaches the rove-in threshold. resetRssiSamples sets it, so a freshly reset
	 * buffer of -199 placeholders cannot trigger a rove-out by itself.
	 */
	private static boolean roveOutPending = false;
	public static boolean roveoutStarted = false;
	public static int invalidRssi = -199;
	/**
	 * Passed unchanged as the status argument of the analytics disconnect and deregistration
	 * events.
	 */
	public static int registrationStatus = 1;
	/**
	 * While true, reattemptRegistration, onMobileDataConnectionEstablished and onAvgRSSIRoveIn
	 * skip registration.
	 */
	public static boolean configPullRunning = false;
	public static long registrationEventId = 0L;
	/**
	 * Marks that the app should terminate once the pending rove-out completes.
	 * checkTerminateAfterRoveOut consumes it, terminating only when appDeactivated is also true;
	 * onDefaultMessagingEnabled clears it.
	 */
	private static boolean terminateETS = false;
	/**
	 * Number waiting to be dialled over cellular. routeCallOverCellular places the call once and
	 * then sets this back to null.
	 */
	public static String mMMINumber = null;
	private static boolean mMMICallPending = false;
	/**
	 * True after onNotifyRejected or onNotifyDeactivated found live sessions and started hanging
	 * them up instead of stopping the stack. It is exposed through isHangingUpCalls.
	 */
	private static boolean hangUpCall = false;
	/**
	 * When true, applyRegistrationRules returns STATUS_DISABLED_RI_UNTIL_WIFI_RECONNECT, the RSSI
	 * handlers turn polling off, and every status change clears the notifications. onWiFiLost
	 * resets it.
	 */
	public static boolean volteCoexistence = false;
	public static boolean appDeactivated = false;
	/**
	 * startHandover hands in when its argument equals this value (1, the same as TARGET_WIFI) and
	 * hands out for any other value.
	 */
	public static int handoverTargetWlan = 1;
	public static int cellMobileState = 0;
	/**
	 * Set by onRPError during a call, so that regDregOnWiFiCallEnd runs the CS procedure,
	 * deregisters and starts the SOC timer once the call ends. onWiFiLost clears it.
	 */
	public static boolean wifiCallEndPending = false;
	public static boolean regDeregInProgress = false;
	/**
	 * Keeps startCSProcedure from forcing the location update twice. updateRegResFeatureTags
	 * resets it whenever the request carried MMTEL.
	 */
	public static boolean csProcedureDone = false;
	/**
	 * Holds 0 or 1. checkManualHandoutButton shows the button only on the change from 0 to 1 and
	 * returns to 0 once its conditions stop holding, so the button is offered once per episode.
	 */
	public static int manualHOButtonShown = 0;
	private static InterfaceType intfType = InterfaceType.TYPE_WLAN;
	public static boolean airplaneModeOff = false;
	public static RegistrationStatus currentRegStatus = RegistrationStatus.STATUS_NOT_REGISTERED;
	/**
	 * registerOnWfcDisplayStatus changes are broadcast by updateRegisterOnWfcDisplayStatus.
	 * registerOnWfcStatus, when true, makes isCellularPreferred return false.
	 */
	private static boolean registerOnWfcDisplayStatus = false;
	private static boolean registerOnWfcStatus = false;
	/**
	 * Counts checkNativeClientPeriodically calls while detection is enabled. A check runs whenever
	 * tick % period is 0; for example, period 10 checks at ticks 0, 10 and 20.
	 */
	private static int detectionTick = 0;

	public static InterfaceType getIntfType() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "getIntfType = " + intfType);
		return intfType;
	}

	public static void setIntfType(InterfaceType interfaceType) {
		intfType = interfaceType;
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "setIntfType as " + intfType);
	}

	public static void onWiFiEstablished(Context context) {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onWiFiEstablish");
		// The toast is shown only at full log level and when neither SipService flag is set. The
		// rove-in itself is attempted regardless.
		if (AppLog.getLogLevel() == AppLog.levelAll && !SipService.conferenceSubscribed && !SipService.earlyMediaActive) {
			showToastForRegFeat(112, context);
		}
		// Goes through reattemptRegistration, so nothing happens until activation is complete and
		// no config pull is running.
		reattemptRegistration();
	}

	public static void onRoveInOnCellularData() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "roveinOnCellularData ");
		// Registration proceeds only when the VoDC and per-network-type preferences allow it and
		// getFeatureCapsSupportedStatus yields at least one tag. Otherwise the event is dropped
		// and the status is left unchanged.
		if (isAllowedRegisterOverCellularData()) {
			if (getFeatureCapsSupportedStatus() != null) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "roveinOnCellularData : Registering as HSPA/LTE/3G");
				onMobileDataConnectionEstablished(AppContext.getContext());
			} else {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "roveinOnCellularData : featureCapsSupp is null");
			}
		}
	}

	private static void startCellularData() {
		// Switches to TYPE_MOBILE, then checks that the phone reports a CDMA or GSM cell location.
		// With one, NetworkUtils.updateNetworkState acts on the network. Without one (a null
		// location or another phone type), the registration retry timer is started so the attempt
		// repeats at its expiry. The timer's return goes into SipService.conferenceActive, which
		// the rove-in gate reads.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "startCellularData");
		Boolean cellularTypeChanged = false;
		setIntfType(InterfaceType.TYPE_MOBILE);
		TelephonyWrapper telephonyWrapper = TelephonyWrapper.getInstance(AppContext.getContext());
		int phoneType = telephonyWrapper.getPhoneType();
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "phonetype : " + phoneType);
		if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
			CdmaCellLocation location = (CdmaCellLocation) telephonyWrapper.getCellLocation();
			if (location != null) {
				cellularTypeChanged = true;
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "CDMA Regsitered");
			}
		} else if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
			GsmCellLocation location = (GsmCellLocation) telephonyWrapper.getCellLocation();
			if (location != null) {
				cellularTypeChanged = true;
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "GSM Regsitered");
			}
		} else {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Network Not Available or Unknown");
		}
		if (cellularTypeChanged) {
			NetworkUtils.updateNetworkState();
		} else {
			AppLog.logTrace("SmartChat:RegistrationRulesUtil", "Failed to get Cell Info, Retry after next retry timer expiry");
			SipService.conferenceActive = TimerHandler.getInstance().manageRegRetryTimer(true);
		}
	}

	/*
	 * Wi-Fi disconnected or lost
	 */
	public static void onWiFiLost() {
		// Reacts to the loss of Wi-Fi. Roaming takes the cellular-data path; otherwise, if MMTEL
		// was accepted, the hysteresis timer delays the next rove-in, and with pull-back the CS
		// procedure runs first.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onWiFiLost");
		volteCoexistence = false;
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Wi-Fi Disconnected so Stopping RSSI Polling");
		// Polling stops and the sample buffer resets before anything else, so no late sample can
		// start a rove-in or rove-out on a network that is gone.
		stopRSSIPollingTimer();
		// Unlike most callers, this stores the rules result even when it is READY_TO_REGISTER.
		setCurrentRegStatus(applyRegistrationRules());
		AnalyticsUtil.onNetworkDisconnected(registrationStatus);
		Context context = AppContext.getContext();
		boolean wifiCallingSettingsMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfigKeys.wifiCallingSettingsPrefs);
		boolean wifiCallingEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_ENGMENU_PREFS", NgnConfigKeys.wifiCallingEngmenuPrefs);
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "onWiFiLost Is Registered over MMTEL : " + RegResFeatureTags.mmtel + "wifiCallingSettingsMenuPrefs" + wifiCallingSettingsMenuPrefs + "wifiCallingEngMenuPrefs" + wifiCallingEngMenuPrefs);
		// Clearing these flags, which roveOut and the rove-in gate read, keeps a lost Wi-Fi from
		// leaving those paths blocked.
		wifiCallEndPending = false;
		regDeregInProgress = false;
		SipService.earlyMediaActive = false;
		if (NetworkUtils.isRoaming()) {
			startCellularData();
		} else if (RegResFeatureTags.mmtel) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onWiFiLost Wi-Fi Calling is Registered and Enabled");
			if (Engine.initPlugins().getConfig().getBoolean("configAcs_PULL_BACK_SERVICE", NgnConfigKeys.pullBackService)) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onWiFiLost Pull Back Service enabled, trigger for CS Procedure");
				startCSProcedure();
				// Clearing the request-side MMTEL tag means the next updateRegResFeatureTags will
				// not reset csProcedureDone, so the CS procedure is not forced again.
				RegReqFeatureTags.mmtel = false;
			}
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onWiFiLost Starting the hysteresis timer");
			hysteresisTimerRunning = TimerHandler.getInstance().manageHysteresisTimer(true);
		}
		if (AppLog.getLogLevel() == AppLog.levelAll) {
			showToastForRegFeat(113, context);
			cancelNotification();
		}
		// Resetting registerOnWfcStatus also reloads delayRegCounter, so the next Wi-Fi rove-in
		// waits the full count again.
		setRegisterOnWfcStatus(false);
		updateRegisterOnWfcDisplayStatus(false);
	}

	/*
	 * Data Connectivity Disabled
	 */
	public static void onCallingOverCellularDataDeselected() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onCallingOverCellularDataDeselected()");
		// network type 1 is Wi-Fi
		if (NetworkUtils.getNetworkType() != 1) {
			if (RegResFeatureTags.mmtel) {
				roveOut();
			} else {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "App is not Registered for calling over Celluar data, so did not rovedout ");
			}
		}
	}

	/*
	 * Wi-Fi Calling disabled
	 */
	public static void onWifiCallingDeselected(Context context) {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onWifiCallingDeselected()");
		// Stops the hysteresis timer first, so it cannot start a rove-in after calling was
		// switched off. With MMTEL accepted and pull-back on, a full roveOut follows. Without
		// pull-back, the status becomes WIFI_CALLING_NOT_ENABLED and onAvgRSSIRoveIn re-evaluates.
		// When not registered, the status is set and a registration still in progress is stopped.
		TimerHandler.getInstance().manageHysteresisTimer(false);
		if (RegResFeatureTags.mmtel) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Roving out for Wi-Fi Wificalling");
			if (isPullBackServiceEnabled()) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Pull back is enabled , so roving out with both wificalling and wifisms");
				boolean smsSupported = isWifiSmsConfigEnabled();
				// terminateETS is true only on API 19+ when the app is not the default SMS app and
				// Wi-Fi SMS is configured. checkTerminateAfterRoveOut consumes it after the
				// rove-out.
				if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp() && smsSupported) {
					terminateETS = true;
				} else {
					terminateETS = false;
				}
				roveOut();
			} else {
				boolean smsSupported = isWifiSmsConfigEnabled();
				// On API 19+ this branch only ever raises terminateETS and never clears it, so an
				// earlier true value survives. Below 19 it is cleared.
				if (TelephonyUtils.isSdkAtLeast19()) {
					if (!TelephonyUtils.isDefaultSmsApp() && smsSupported) {
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Kit-Kat device and Non default APP");
						terminateETS = true;
					}
				} else {
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Wi-Fi Calling is disabled in  Non-kitkat device. Trigger for Terminate");
					terminateETS = false;
				}
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Pull back is disabled so roving out only for wificalling");
				setCurrentRegStatus(RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
				onAvgRSSIRoveIn();
			}
		} else {
			applyRegistrationRules();
			setCurrentRegStatus(RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Not Registered with WiFi Calling, No need to  take any action");
			boolean smsSupported = isWifiSmsConfigEnabled();
			// In the non-default-SMS case nothing more is done. Otherwise a registration still in
			// progress, flagged by SipService.conferenceSubscribed, is cut off with unRegister.
			if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp() && smsSupported) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Non Default messaging app. Terminate App");
			} else {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Not Registered with WiFi Calling, For Non-kitkat device No need to Terminate APP");
				if (SipService.conferenceSubscribed) {
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "wificalling is disabled, when app is registering, so stack stop is called");
					Engine.initPlugins().getStackSettings().unRegister();
				}
			}
		}
		setRegisterOnWfcStatus(false);
		updateRegisterOnWfcDisplayStatus(false);
	}

	/*
	 * Wi-Fi Calling enabled
	 */
	public static void onWifiCallingSelected() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onWifiCallingSelected()");
		TimerHandler.getInstance().manageHysteresisTimer(true);
		restartRegistration();
	}

	/*
	 * Wi-Fi SMS disabled
	 */
	public static void onWifiSMSDeselected(Context context) {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onWifiSMSDeselected");
		// If Wi-Fi SMS had been accepted, registration is re-evaluated through onAvgRSSIRoveIn,
		// after terminateETS is first set on pre-19 devices without MMTEL. Otherwise the method
		// only logs.
		if (RegResFeatureTags.wifiSms) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Roving out for Wi-Fi Sms");
			if (!TelephonyUtils.isSdkAtLeast19() && !RegResFeatureTags.mmtel) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Not Registered with mmtel wait for De-Register and Terminate");
				terminateETS = true;
			}
			onAvgRSSIRoveIn();
		} else {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Not Registered with WiFi Sms, No need to roveout for wifi sms");
			if (!TelephonyUtils.isSdkAtLeast19() && !FeaturesUtil.isWiFiCallingFeatureEnabled(context)) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Not Kit Kat and not registered for MMTEL. Terminate APP");
			}
		}
	}

	/*
	 * Wi-Fi SMS enabled
	 */
	public static void onWifiSMSSelected(Context context) {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onWifiSMSSelected()");
		// The default SMS app exists only from API 19 (Android 4.4), so only those releases branch
		// on it; older ones go straight to onAvgRSSIRoveIn.
		if (TelephonyUtils.isSdkAtLeast19()) {
			if (TelephonyUtils.isDefaultSmsApp()) {
				onDefaultMessagingEnabled();
			} else {
				onDefaultMessagingDisabled(context);
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", " Not default app");
			}
		} else {
			onAvgRSSIRoveIn();
		}
	}

	/*
	 * Re-try Registration, called after Hysteresis timer is expired
	 */
	public static void reattemptRegistration() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter reattemptRegistration()");
		// Also called by onWiFiEstablished and onConfigPullEnded. It requires both completed
		// activation and no running config pull; otherwise it does nothing and waits for the next
		// trigger.
		Boolean activationcomplete = ServiceActivationUtil.isServiceActive(AppContext.getContext());
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Service activations Status " + activationcomplete);
		if (!configPullRunning && activationcomplete) {
			startRoveIn();
		} else {
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Do Not Reattempt Registration, ConfigPull / Activation is in process");
		}
	}

	public static void runRSSITimer() {
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Enter runRSSITimer");
		// Turns on TimerHandler's IPC polling; stopRSSIPollingTimer and the VoLTE-coexistence
		// paths turn it off.
		TimerHandler.getInstance().setIpcPolling(true);
	}

	public static void runDefaultMessagingCheckTimer() {
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Enter runDefaultMessagingCheckTimer");
		TimerHandler.getInstance().manageDefaultMessagingCheckTimer(true);
	}

	public static void updateRSSIPollInterval(int interval) {
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Enter updateRSSIPollInterval");
		TimerHandler.getInstance().updatePollInterval(interval);
	}

	public static void restartRegistration() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter restartRegistration(), stopping timers and starting again");
		// Stops RSSI polling, the hysteresis timer and the SIP alarms before deciding, so a stale
		// timer cannot fire into the new attempt. While an SMS/MMS timer runs, the attempt is
		// deferred with MSG_PROCESSING; socTimerExpiry or stopSOCTimer start rove-in later.
		stopAllTimers();
		if (socTimerRunning) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "restartRegistration(), MWI timer is running, not starting rssi polling");
			showToastForRegFeat(114, AppContext.getContext());
			setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
		} else {
			startRoveIn();
		}
	}

	private static void stopAllTimers() {
		// The SOC/MMS timer is left running, so restartRegistration can test socTimerRunning
		// afterwards.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter stopAllTimers()");
		stopRSSIPollingTimer();
		stopAlarmForHysteresisTimer();
		SipService.AlarmHandler.stopTimers();
	}

	private static int onPreRegistration(Context context) {
		// Asks the carrier rules hook for permission; with no hook the result is 0 and
		// registration proceeds. A negative value shows a toast and sets STATUS_NOT_REGISTERED.
		// Callers proceed only on exactly 0, so a positive value also stops them, but without the
		// status change.
		CarrierRules carrierRules = AppLibRegistry.getAppInstance();
		int ret = 0;
		if (carrierRules != null) {
			ret = carrierRules.onPreRegistration();
		}
		if (ret < 0) {
			showToastForRegFeat(114, context);
			setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onPreRegistration Skipping registration because Carrier rules returned " + ret);
		} else {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Yippppeeee! onPreRegistration returned OK_TO_REGISTER");
		}
		return ret;
	}

	private static int applyCarrierRules(Context context) {
		// Logging wrapper. applyRegistrationRules maps -1 to STATUS_DEREGISTERED_WIFI_NOT_ENABLED
		// and any other non-zero value to STATUS_NOT_REGISTERED.
		int ret = applyCarrierRegistrationRules();
		if (ret < 0) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "applyCarrierRules Skipping registration because Carrier rules returned " + ret);
		} else {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Yippppeeee! applyCarrierRegistrationRules returned OK_TO_REGISTER");
		}
		return ret;
	}

	private static int applyCarrierRegistrationRules() {
		// Returns -1 only when airplane mode is on and the ignore-airplane preference is off. A
		// missing setting counts as airplane mode off, giving 0.
		int ret = 0;
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter applyCarrierRegistrationRules()");
		boolean isAirplaneOn;
		try {
			isAirplaneOn = ServiceActivationUtil.isAirplaneModeOn(AppContext.getContext());
		} catch (Settings.SettingNotFoundException e) {
			AppLog.logVerbose("SmartChat:RegistrationRulesUtil", "applyCarrierRegistrationRules SettingNotFoundException " + e);
			isAirplaneOn = false;
		}
		if (isAirplaneOn) {
			if (!PrefsConfig.Network2.isIgnoreAirplaneMode()) {
				AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Returning error as airplane mode is on.");
				ret = -1;
			}
		} else {
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Returning OK as airplane mode is off.");
		}
		return ret;
	}

	private static void onAvgRSSIRoveIn() {
		// Core registration decision, applied after the SIM check. It adjusts or drops the current
		// registration and otherwise calls sessionManager.showDialog with the wanted FeatureCaps.
		// This class uses that call to register; onSipStackStarted starts the retry timer when it
		// returns false.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onAvgRSSIRoveIn");
		Context context = AppContext.getContext();
		int ret = TelephonyUtils.performSimCheck(TelephonyUtils.SimCheckType.REGSITRATION_SIM_CHECK, null);
		// On result 0 a live registration is dropped through onSIMRemoved and the status becomes
		// NOT_REGISTERED. On -1 the app terminates. Any other value continues past the whitelist
		// and handover checks.
		if (ret == 0) {
			RegistrationStatus status = getCurrentRegStatus();
			if (status == RegistrationStatus.STATUS_REGISTERED || status == RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE) {
				onSIMRemoved();
			}
			setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
		} else if (ret == -1) {
			AppLog.logTrace("SmartChat:RegistrationRulesUtil", "Terminating app as it is an unknown SIM. This is a bad user experience.");
			AppLibRegistry.callbacks.terminateApp(context, false);
		} else if (TelephonyUtils.needsRuntimePermissions() && !TelephonyUtils.isAppInWhiteList()) {
			AppLog.logTrace("SmartChat:RegistrationRulesUtil", "App is not in whitelist.");
			AppLibRegistry.callbacks.terminateApp(AppContext.getContext(), false);
		} else if (NgnSipService.isHandoverHandled()) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "transport switch is ongoing so ignoring the onavgrssirovein event");
		} else {
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "SIM Check is OK. Contnuing with registration...");
			if (socTimerRunning) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onAvgRSSIRoveIn Skipping registration becasue SOC timer is running.");
				showToastForRegFeat(114, context);
				setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
			} else {
				NgnSessionManager sessionManager = Engine.initPlugins().getStackSettings();
				// A running config pull skips the attempt without changing the status.
				if (!configPullRunning) {
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onAvgRSSIRoveIn Attempt as ConfigPull Not Running.");
					if (sessionManager != null) {
						FeatureCaps featCapsSupp = getFeatureCapsSupportedStatus();
						// All three SipService flags must be false, the same test
						// isRoveInRoveOutGateOpen makes, or no rove-in or rove-out starts here.
						if (!SipService.conferenceSubscribed && !SipService.earlyMediaActive && !SipService.conferenceActive) {
							showToastForRegFeat(101, context);
						}
						if (!SipService.conferenceSubscribed && !SipService.earlyMediaActive && !SipService.conferenceActive) {
							// When already registered it roves out first; the checks below then
							// decide whether to register again with the current caps.
							if (SipService.elloCallAvailable) {
								roveOut();
							} else if ((RegResFeatureTags.mmtel || RegResFeatureTags.wifiSms) != SipService.elloCallAvailable) {
								AppLog.logDebug("SmartChat:RegistrationRulesUtil", "This should not happen, need to see");
								if (RegResFeatureTags.mmtel != SipService.elloCallAvailable) {
									RegResFeatureTags.mmtel = false;
								}
								if (RegResFeatureTags.wifiSms != SipService.elloCallAvailable) {
									RegResFeatureTags.wifiSms = false;
								}
							}
							// With pull-back on and MMTEL not accepted, registration happens only
							// when caps exist, the carrier hook returns 0 and the caps include
							// Wi-Fi SMS.
							if (!RegResFeatureTags.mmtel && isPullBackServiceEnabled()) {
								if (featCapsSupp != null && onPreRegistration(context) == 0) {
									if (bechMarkinitTime == 0L) {
										bechMarkinitTime = System.currentTimeMillis();
									}
									if (featCapsSupp.isWiFiSMSEnabled) {
										sessionManager.showDialog(SipService.elloCallAvailable, context, featCapsSupp);
									}
								}
							} else if (!isPullBackServiceEnabled()
									&& (RegResFeatureTags.mmtel != (featCapsSupp != null && featCapsSupp.isWiFiCallingFeatureEnabled)
									|| RegResFeatureTags.wifiSms != (featCapsSupp != null && featCapsSupp.isWiFiSMSEnabled))) {
								// Reached without pull-back when the accepted MMTEL or Wi-Fi SMS
								// tag differs from the wanted caps. For example, MMTEL accepted
								// while Wi-Fi calling is now off gives true versus false. A
								// registered client then roves out; an unregistered one registers.
								// With null caps, only a registered client roves out.
								if (featCapsSupp != null) {
									if (onPreRegistration(context) == 0) {
										AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onAvgRSSIRoveIn registering with either wificalling or wifisms or both");
										if (bechMarkinitTime == 0L) {
											bechMarkinitTime = System.currentTimeMillis();
										}
										if (SipService.elloCallAvailable) {
											roveOut();
										} else {
											sessionManager.showDialog(SipService.elloCallAvailable, context, featCapsSupp);
										}
									}
								} else if (SipService.elloCallAvailable) {
									AppLog.logDebug("SmartChat:RegistrationRulesUtil", "App is registered, and all feature tags are disabled so roving out");
									roveOut();
								}
							}
						} else {
							AppLog.logDebug("SmartChat:RegistrationRulesUtil", "In the process of RI/RO or RegRretry Alarm runnning so skipping new RI attempt");
						}
					} else {
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onAvgRSSIRoveIn Skipping registration becasue there is no SipService.");
						showToastForRegFeat(114, context);
						setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
					}
				} else {
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onAvgRSSIRoveIn Skipping registration becasue configPull is On");
				}
			}
		}
	}

	public static void onSIMRemoved() {
		// The rove-out happens first; the toast is then posted to the main thread, and is skipped
		// when no callbacks are registered.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onSIMRemoved");
		roveOut();
		if (AppLibRegistry.callbacks != null) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					AppLibRegistry.callbacks.showToast(122, AppContext.getContext());
				}
			};
			mainHandler.post(myRunnable);
		} else {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "AppLibIntf.mAppInstance == null, cannot display toast");
		}
	}

	public static void onApEnabled() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onApEnabled");
		restartRegistration();
	}

	public static void onApDisabled() {
		// Stops polling, then, if registered, either roves out (pull-back) or sends a plain
		// deregister. The status is recomputed only when Wi-Fi is on and Wi-Fi calling is enabled;
		// in that case a registration still in progress is stopped with unRegister.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onApDisabled. stopping RSSI polling");
		stopRSSIPollingTimer();
		if (SipService.elloCallAvailable) {
			if (isPullBackServiceEnabled()) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Pull back is enabled , so roving out with both wificalling and wifisms");
				roveOut();
			} else {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Ap is disabled, so setting registration status as WSTATUS_NOT_REGISTERED_AP_NOT_ENABLED");
				if (bechMarkinitTime == 0L) {
					bechMarkinitTime = System.currentTimeMillis();
				}
				Engine.initPlugins().getStackSettings().deRegister();
			}
		}
		if (NetworkUtils.isWifiEnabled() && FeaturesUtil.isWiFiCallingFeatureEnabled(AppContext.getContext())) {
			RegistrationStatus status = applyRegistrationRules();
			if (status != RegistrationStatus.STATUS_READY_TO_REGISTER) {
				setCurrentRegStatus(status);
			}
			if (SipService.conferenceSubscribed) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Ap is disabled,when app is registering,so stack stop is called ");
				Engine.initPlugins().getStackSettings().unRegister();
			}
		}
	}

	public static void onCellularCallReceived() {
		CarrierRules carrierRules = AppLibRegistry.getAppInstance();
		// The condition reduces to "pull-back off and isDeRegOnCsCallInScfMode false". The client
		// therefore roves out when pull-back is on, or when the carrier asks to deregister in that
		// mode.
		if (!isPullBackServiceEnabled() && (isPullBackServiceEnabled() || !carrierRules.isDeRegOnCsCallInScfMode())) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Device not deregistering as mode is SCF and IsDeRegOnCsCallInScfMode is false");
		} else {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Received cellular call, Deregistering, so setting as registration status as STATUS_NOT_REGISTERED_CS_CALL_ACTIVE");
			roveOut();
		}
	}

	public static void onMMSProcessContinuing() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onMMSProcessContinuing");
	}

	public static void startMMSDownloadTimer() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Start MMS Download Timer and De-Register");
		// Without cellular service the registration is left alone and a toast is shown; during a
		// call nothing happens. Otherwise the MMS timer runs for NETWORK_SOC_TIMER seconds (30
		// gives 30000 ms), blocking rove-in through socTimerRunning, and the stack is stopped when
		// cellular is connected.
		if (!PhoneStateMonitor.cellularServiceAvailable) {
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Unable to deregister due to cellular network unavailability..");
			showToastForRegFeat(121, AppContext.getContext());
		} else if (!CallControl.isActiveSession2()) {
			int interval = Engine.initPlugins().getConfig().getInt2("NETWORK_SOC_TIMER", NgnConfigKeys.networkSocTimer);
			long timeout = interval * 1000;
			socTimerRunning = TimerHandler.getInstance().manageMmsDownloadTimer(true, timeout);
			if (PhoneStateMonitor.cellularServiceAvailable && TelephonyUtils.isCellularConnected()) {
				AppLog.logWarning("SmartChat:RegistrationRulesUtil", "De-register from mmtel as we have cellular connectivity");
				Engine.initPlugins().getStackSettings().unRegister();
			}
		}
	}

	public static void onMMSProcessingEnded() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onMMSProcessingEnded");
		// The timer is stopped before startRoveIn, because a true socTimerRunning would make the
		// preconditions refuse.
		stopTimerForMMSDownload();
		startRoveIn();
	}

	public static void deregisterMmtell() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter deregisterMmtell");
		// During a call nothing is done here. With pull-back, the CS procedure runs, a deregister
		// is sent unless SipService.autoAnswerEnabled is already set, and all timers stop so none
		// re-registers. Otherwise a pending MMI call is dialled over cellular at once.
		if (CallControl.isActiveSession2()) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "wificall is active so deregisterMmtell on call end");
		} else if (isPullBackServiceEnabled()) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "deregisterMmtell Pull Back Service enabled. Trigger for CS Procedure and Send deregister");
			startCSProcedure();
			if (!SipService.autoAnswerEnabled) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "App is not De-Registered, trigger for De-Registration");
				if (bechMarkinitTime == 0L) {
					bechMarkinitTime = System.currentTimeMillis();
				}
				Engine.initPlugins().getStackSettings().deRegister();
			} else {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "App is already De-Registered");
			}
			stopAllTimers();
		} else if (mMMICallPending) {
			routeCallOverCellular();
		}
	}

	public static boolean isMMICallPending() {
		return mMMICallPending;
	}

	public static void clearMMICallPending() {
		mMMICallPending = false;
	}

	public static void roveOut() {
		// Does nothing while SipService.autoAnswerEnabled or earlyMediaActive is set. When MMTEL
		// was accepted, it re-registers with only chat/IP-call caps if either feature is on, or
		// else deregisters. The hysteresis timer then delays rove-in, and pull-back adds the CS
		// procedure. Finally the status is recomputed.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter roveOut");
		Context context = AppContext.getContext();
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "roveOut Is Registered over MMTEL : " + RegResFeatureTags.mmtel);
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "roveOut Is Registered over wifiSMS : " + RegResFeatureTags.wifiSms);
		if (!SipService.autoAnswerEnabled && !SipService.earlyMediaActive) {
			int rssiPollInt = rssiPollIntervalMs;
			updateRSSIPollInterval(rssiPollInt);
			if (RegResFeatureTags.mmtel) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "roveOut we were Registered with mmtel");
				FeatureCaps regStatusCells = getRegReqCellularRCSFeatureTags();
				if (regStatusCells != null && (regStatusCells.isChatFeatureEnabled || regStatusCells.isElloCallingFeatureEnabled)) {
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "roveOut RCS Services are enabled. Trigger Registration for RCS/IPCall Services");
					NgnSessionManager sessionManager = Engine.initPlugins().getStackSettings();
					if (sessionManager != null) {
						if (AppLog.getLogLevel() == AppLog.levelAll && !SipService.conferenceSubscribed && !SipService.earlyMediaActive && !SipService.conferenceActive) {
							showToastForRegFeat(102, context);
						}
						AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Registration for RCS/IPCall Services only");
						// A carrier refusal returns early, skipping the hysteresis timer and the
						// status update; the refusal has already set NOT_REGISTERED.
						if (onPreRegistration(context) != 0) {
							return;
						}
						if (bechMarkinitTime == 0L) {
							bechMarkinitTime = System.currentTimeMillis();
						}
						sessionManager.showDialog(SipService.elloCallAvailable, context, regStatusCells);
					}
				} else {
					AppLog.logWarning("SmartChat:RegistrationRulesUtil", "roveOut  RCS/IPCall Services are not enabled.");
					if (!SipService.autoAnswerEnabled) {
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", "roveOut Trigger for De-Registration");
						if (AppLog.getLogLevel() == AppLog.levelAll && !SipService.conferenceSubscribed && !SipService.earlyMediaActive && !SipService.conferenceActive) {
							showToastForRegFeat(102, context);
						}
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", "roveOut  RCS/IPCall Services are not enabled. deregistering");
						if (bechMarkinitTime == 0L) {
							bechMarkinitTime = System.currentTimeMillis();
						}
						boolean success = Engine.initPlugins().getStackSettings().deRegister();
						// A failed deregister also returns before the hysteresis timer and status
						// update, leaving the current status unchanged.
						if (!success) {
							AppLog.logDebug("SmartChat:RegistrationRulesUtil", "roveOut  deregister returned false");
							return;
						}

						/*
						 * If token expires for current IMSI, then send only de-reg
						 * request. Don't re-register until a new SIM is inserted.
						 */
						boolean isImsiExpired = configPrefs.getBoolean(NgnConfigKeys.flagTokenExpiredKey, false);
						if (isImsiExpired) {
							AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Returning after deregister since token validity flag expired");
							return;
						}
					} else {
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", "roveOut  RCS/IPCall Services are not enabled. App is already deregistered");
					}
				}
				AppLog.logWarning("SmartChat:RegistrationRulesUtil", "roveOut : Starting the hysteresis timer");
				hysteresisTimerRunning = TimerHandler.getInstance().manageHysteresisTimer(true);
				if (isPullBackServiceEnabled()) {
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "roveOut Pull Back Service enabled, trigger for CS Procedure");
					startCSProcedure();
					RegReqFeatureTags.mmtel = false;
				}
			} else {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "roveOut : Not registered for MMTEL or Not registered for wifisms Ignoring roveout");
			}
			// Runs whether or not MMTEL was accepted, so the shown status follows the latest rules
			// even when nothing was deregistered.
			RegistrationStatus status = applyRegistrationRules();
			if (status != RegistrationStatus.STATUS_READY_TO_REGISTER) {
				setCurrentRegStatus(status);
			}
		} else {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Ignore roveout as we are deregistered");
		}
	}

	public static void onHysteresisTimerExpiry() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onHysteresisTimerExpiry");
		// Must be cleared before startRoveIn. Otherwise applyRegistrationRules would still see the
		// timer, return CONNECTING instead of READY, and the rove-in would be refused.
		hysteresisTimerRunning = false;
		Context context = AppContext.getContext();
		if (AppLog.getLogLevel() == AppLog.levelAll) {
			showToastForRegFeat(103, context);
		}
		startRoveIn();
	}

	public static void socTimerExpiry() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter socTimerExpiry");
		// Cleared before startRoveIn for the same reason: a true flag makes the rules return
		// MSG_PROCESSING.
		socTimerRunning = false;
		startRoveIn();
	}

	public static void stopSOCTimer() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter stopSOCTimer");
		// Stores the stop call's return, which normally clears the flag. Rove-in starts only once
		// service activation is complete.
		socTimerRunning = TimerHandler.getInstance().manageSmsSocTimer(false, 0L);
		if (!ServiceActivationUtil.isServiceActivationComplete(AppContext.getContext())) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Service Activation not done. Do not continue with registration. Return from here");
		} else {
			startRoveIn();
		}
	}

	public static void onCellularCallEnd(String newState) {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onCellularCallEnd enter with newSate = " + newState);
		// If the call that ended was a handover call and the phone is now idle, the stack is
		// stopped and the hysteresis timer delays re-registration. Any other call end goes
		// straight to rove-in.
		NetworkUtils.cellularCallInProgress = false;
		if (newState != null && TelephonyManager.EXTRA_STATE_IDLE.equals(newState) && HandoverUtil.handoverCallMade) {
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "onCellularCallEnd enter with newSate.HandOverUtil.isWifiHandover: " + HandoverUtil.handoverCallMade);
			Engine.initPlugins().getStackSettings().unRegister();
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onCellularCallEnd: Starting the hysteresis timer");
			hysteresisTimerRunning = TimerHandler.getInstance().manageHysteresisTimer(true);
		} else {
			startRoveIn();
		}
	}

	public static void regDregOnWiFiCallEnd() {
		// The branches are tried in order and the first match wins. A pending call end from
		// onRPError deregisters and, with pull-back, starts the SOC timer. A handled handover
		// recomputes the rules and deregisters when they fail, except for APP_NOT_DEFAULT without
		// pull-back. VoLTE coexistence deregisters, and a disconnected SIP service is stopped.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter regDregOnWiFiCallEnd");
		Context context = AppContext.getContext();
		if (CallControl.isActiveSession2()) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Second call is active so Did not try for deregister");
		} else {
			int rssiPollInt = rssiPollIntervalMs;
			updateRSSIPollInterval(rssiPollInt);
			regDeregInProgress = false;
			if (wifiCallEndPending) {
				wifiCallEndPending = false;
				if (Engine.initPlugins().getConfig().getBoolean("configAcs_PULL_BACK_SERVICE", NgnConfigKeys.pullBackService)) {
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onWiFiCallEnd Pull Back Service enabled, trigger for CS Procedure");
					startCSProcedure();
					if (!SipService.autoAnswerEnabled) {
						if (bechMarkinitTime == 0L) {
							bechMarkinitTime = System.currentTimeMillis();
						}
						Engine.initPlugins().getStackSettings().deRegister();
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", "on wifi call end ,SMSRO is true, so starting soctimer. ");
						int interval = Engine.initPlugins().getConfig().getInt2("NETWORK_SOC_TIMER", NgnConfigKeys.networkSocTimer);
						long timeout = interval * 1000;
						// The SOC timer keeps rove-in blocked for NETWORK_SOC_TIMER seconds after
						// the deregistration.
						socTimerRunning = TimerHandler.getInstance().manageSmsSocTimer(true, timeout);
					} else {
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", "App is already De-Registered");
					}
				}
				if (AppLog.getLogLevel() == AppLog.levelAll && !SipService.conferenceSubscribed && !SipService.earlyMediaActive && !SipService.conferenceActive) {
					showToastForRegFeat(106, context);
				}
			} else if (NetworkUtils.handoverHandled) {
				NetworkUtils.handoverHandled = false;
				RegistrationStatus status = applyRegistrationRules();
				if (status != RegistrationStatus.STATUS_READY_TO_REGISTER && SipService.elloCallAvailable) {
					if (!isPullBackServiceEnabled() && status == RegistrationStatus.STATUS_APP_NOT_DEFAULT) {
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Pull back is disabled, it may registered on wificalling , so did not roveout");
					} else {
						setCurrentRegStatus(status);
						Engine.initPlugins().getStackSettings().deRegister();
					}
				}
			} else if (volteCoexistence) {
				if (AppLog.getLogLevel() == AppLog.levelAll && !SipService.conferenceSubscribed && !SipService.earlyMediaActive && !SipService.conferenceActive) {
					showToastForRegFeat(105, context);
				}
				Engine.initPlugins().getStackSettings().deRegister();
			} else if (!SipService.isConnected()) {
				Engine.initPlugins().getStackSettings().unRegister();
			}
		}
	}

	public static boolean isCellularFirstNeeded() {
		// Applies only when the cellular-preferred control is off and the phone is not roaming. It
		// is then true when cellular RSSI is at or above the rove-in-cellular threshold; for
		// example, -95 against -100 gives true.
		boolean cellularFirstNeeded = false;
		if (!PrefsConfig.Handover.CellularPreference.isCellularPreferredControl()) {
			if (PhoneStateMonitor.getRoamingState()) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "isCellularFirstNeeded: Advising not to go on cellular because phone is roaming");
			} else {
				int rssivalue = PhoneStateMonitor.getCellularRssi();
				int configPrefsRssiThreshold = Engine.initPlugins().getConfig().getInt2("configAcs_THRESHOLD_ROVEIN_CELLULAR_ENGMENU", NgnConfigKeys.thresholdRoveinCellularEngmenu);
				if (rssivalue >= configPrefsRssiThreshold) {
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Advising to go cellular first because current Cellular RSSI = " + rssivalue + " threshhold is = " + configPrefsRssiThreshold);
					cellularFirstNeeded = true;
				}
			}
		}
		return cellularFirstNeeded;
	}

	public static void onDefaultMessagingEnabled() {
		// Marks the app as default SMS app and clears any pending termination. A client registered
		// without Wi-Fi SMS re-evaluates to add it; otherwise rove-in starts.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onDefaultMessagingEnabled smsREs: " + RegResFeatureTags.wifiSms);
		TelephonyUtils.defaultSmsApp = true;
		Context context = AppContext.getContext();
		if (AppLog.getLogLevel() == AppLog.levelAll) {
			showToastForRegFeat(107, context);
		}
		if (terminateETS) {
			terminateETS = false;
		}
		if (SipService.elloCallAvailable && !RegResFeatureTags.wifiSms) {
			onAvgRSSIRoveIn();
		} else {
			startRoveIn();
		}
		boolean isNotificationReqd = false;
		// In the background, a notification is raised for more than one unread message. For
		// exactly one, it is raised only when that message's thread or number is not from the
		// active Cdv, as reported by TelephonyUtils.
		if (!AppLibRegistry.callbacks.isAppInForeground()) {
			ArrayList mUnReadInfo = null;
			if (AppLibRegistry.getAppInstance().isMessagingEnabled()) {
				mUnReadInfo = Engine.initPlugins().getMessagingService().getUnreadMessageInfo();
			}
			if (mUnReadInfo != null) {
				AppLog.logWarning("SmartChat:RegistrationRulesUtil", "onDefaultMessagingEnabled unreadInfo.size(): " + mUnReadInfo.size());
				if (mUnReadInfo.size() > 1) {
					isNotificationReqd = true;
				} else if (mUnReadInfo.size() == 1) {
					Contact2 info = (Contact2) mUnReadInfo.get(0);
					if (info != null) {
						AppLog.logWarning("SmartChat:RegistrationRulesUtil", "group Id : " + info.groupId + " threadId : " + info.threadId + " contactId: " + info.contactId + " number: " + info.number + " snippet: " + info.snippet + " isGroupMessage: " + info.isGroupMessage);
						boolean isNumberFromActiveCdv_Gcdv = false;
						if (info.groupId > 0 || info.isGroupMessage == 1) {
							isNumberFromActiveCdv_Gcdv = TelephonyUtils.isThreadFromActiveCdv(info.threadId);
						} else if (info.number != null || info.contactId == -1) {
							isNumberFromActiveCdv_Gcdv = TelephonyUtils.isNumberFromActiveCdv(info.number);
						}
						AppLog.logWarning("SmartChat:RegistrationRulesUtil", "isNumberFromActiveCdv_Gcdv : " + isNumberFromActiveCdv_Gcdv);
						isNotificationReqd = !isNumberFromActiveCdv_Gcdv;
					}
				}
			}
		}
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "isNotificationReqd : " + isNotificationReqd);
		if (isNotificationReqd) {
			AppLibRegistry.callbacks.createNotification(AppContext.getContext(), false, false);
		}
	}

	public static void onDefaultMessagingDisabled(Context context) {
		// With pull-back on, the prompt is not shown; a registered MMTEL client with Wi-Fi SMS
		// configured instead roves out with terminateETS set. Without pull-back, a client holding
		// Wi-Fi SMS re-evaluates through onAvgRSSIRoveIn, marked for termination if MMTEL was not
		// accepted.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onDefaultMessagingDisabled");
		if (!isPullBackServiceEnabled()) {
			AppLibRegistry.callbacks.showDefaultAppPrompt(context);
		}
		TelephonyUtils.defaultSmsApp = false;
		Context c = AppContext.getContext();
		if (AppLog.getLogLevel() == AppLog.levelAll) {
			showToastForRegFeat(108, c);
		}
		boolean smsSupported = isWifiSmsConfigEnabled();
		if (isPullBackServiceEnabled()) {
			if (!RegResFeatureTags.mmtel) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "App not registered for mmtel. Terminate App");
			} else if (smsSupported) {
				setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
				terminateETS = true;
				roveOut();
			}
		} else if (RegResFeatureTags.wifiSms) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onDefaultMessagingDisabled ,reregister on other featurecaps supported");
			if (!RegResFeatureTags.mmtel) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Not Registered for MMTEL but registered for wifi messaging. Waiting for Rove Out before Terminate");
				terminateETS = true;
			}
			onAvgRSSIRoveIn();
		} else if (!FeaturesUtil.isWiFiCallingFeatureEnabled(c)) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Not Registered for MMTEL. Terminate");
		}
	}

	public static void onActivationCompleted() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onActivationCompleted");
		// Rove-in starts only when the active network type is 1 (Wi-Fi). The device-info upload
		// happens whenever any network is active.
		NetworkInfo networkInfo = AppContext.getConnectivityManager().getActiveNetworkInfo();
		if (networkInfo == null) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onActivationCompleted : No Active Network");
		} else {
			if (1 == NetworkUtils.getActiveNetworkType()) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "start polling");
				startRoveIn();
			}
			AnalyticsUtil.uploadDeviceInfoOnce();
		}
	}

	public static void onAirplaneModeOff() {
		NetworkInfo networkInfo = AppContext.getConnectivityManager().getActiveNetworkInfo();
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onAirplaneModeOff");
		if (networkInfo == null) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onAirplaneModeOff : No Active Network");
		} else {
			// The flag is set only when a network is active. Rove-in then needs network type 1 and
			// either IP network support, or this app being the default SMS app, or messaging being
			// disabled.
			airplaneModeOff = true;
			if (1 == NetworkUtils.getActiveNetworkType()) {
				if (TelephonyUtils.isIPNetworkSupported()) {
					startRoveIn();
				} else {
					CarrierRules carrierRules = AppLibRegistry.getAppInstance();
					if (TelephonyUtils.isDefaultSmsApp() || !carrierRules.isMessagingEnabled()) {
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", "device is kitkat and above, our app is default messaging or Messaging is disabled");
						startRoveIn();
					}
				}
			}
		}
	}

	public static void onAppRestart() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onAppReStart calling  startRoveIn()");
		// Stops the hysteresis timer and resets, then restores, app state. Rove-in starts only on
		// a connected Wi-Fi that NetworkUtils also reports as type 1.
		TimerHandler.getInstance().manageHysteresisTimer(false);
		IxvoliaAppUtils.resetOnRestart();
		IxvoliaAppUtils.restoreOnRestart();
		NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo();
		if (networkInfo == null) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onAppRestart : No Active Network");
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected() && 1 == NetworkUtils.getActiveNetworkType()) {
			startRoveIn();
		}
	}

	public static void onNotifyShortened() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onNotifyShortened");
		Context c = AppContext.getContext();
		// Ignored after a handover call. Otherwise, when Wi-Fi calling is wanted, MMTEL was
		// accepted and a stack exists, the refresh-alarm expiry handler runs immediately instead
		// of at its scheduled time.
		if (HandoverUtil.handoverCallMade) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Calling handover drop shortened handling");
		} else {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onNotifyShortened Is Registered over MMTEL : " + RegResFeatureTags.mmtel);
			FeatureCaps featCapsSupp = getFeatureCapsSupportedStatus();
			if (featCapsSupp != null && featCapsSupp.isWiFiCallingFeatureEnabled && RegResFeatureTags.mmtel && Engine.initPlugins().getStackSettings() != null) {
				if (AppLog.getLogLevel() == AppLog.levelAll && !SipService.conferenceSubscribed && !SipService.earlyMediaActive && !SipService.conferenceActive) {
					showToastForRegFeat(109, c);
				}
				SipService.AlarmHandler.handleRefreshAlarmExpiry();
			}
		}
	}

	public static Boolean isHangingUpCalls() {
		return hangUpCall;
	}

	public static void onNotifyRejected() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onNotifyRejected unregistering");
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Do stack stop");
		// With no sessions, terminateETS is set and DEACTIVATE_SC_VOLTE_COEXISTS is committed
		// before the stack stops. With sessions, the calls are hung up on a new thread so the
		// caller does not wait, and the stack is not stopped here.
		if (NgnAVSession.getSessionCount() == 0) {
			hangUpCall = false;
			terminateETS = true;
			NgnPreferences mAcsPreferences = Engine.initPlugins().getConfig();
			mAcsPreferences.putBoolean("DEACTIVATE_SC_VOLTE_COEXISTS", true);
			mAcsPreferences.commit();
			Engine.initPlugins().getStackSettings().unRegister();
		} else {
			hangUpCall = true;
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated not calling unRegister,hanging up calls");
			new Thread(new Runnable() {
				@Override
				public void run() {
					NgnAVSession.hangupCalls();
				}
			}).start();
		}
	}

	public static void onNotifyDeactivated() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onNotifyDeactivated");
		Context c = AppContext.getContext();
		// The status is set first. With no sessions, the stack deregisters (VoLTE coexistence) or
		// stops, and the hysteresis timer starts unless the SOC timer runs. Pull-back without
		// coexistence adds the CS procedure, then the rules are re-applied. With sessions, calls
		// are only hung up on a separate thread.
		setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
		if (NgnAVSession.getSessionCount() == 0) {
			hangUpCall = false;
			if (!SipService.earlyMediaActive) {
				if (volteCoexistence) {
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated Volte-Coexistence detected , so sending deregister out");
					Engine.initPlugins().getStackSettings().deRegister();
				} else {
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated unregistering");
					AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Do stack stop");
					Engine.initPlugins().getStackSettings().unRegister();
				}
			}
			if (!socTimerRunning) {
				hysteresisTimerRunning = TimerHandler.getInstance().manageHysteresisTimer(true);
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated : Starting the hysteresis timer");
			}
			if (AppLog.getLogLevel() == AppLog.levelAll) {
				showToastForRegFeat(110, c);
			}
			if (isPullBackServiceEnabled() && !volteCoexistence) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated Pull Back Service enabled, trigger for CS Procedure");
				startCSProcedure();
				RegReqFeatureTags.mmtel = false;
			}
			RegistrationStatus status = applyRegistrationRules();
			if (status != RegistrationStatus.STATUS_READY_TO_REGISTER) {
				setCurrentRegStatus(status);
			}
		} else {
			hangUpCall = true;
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onNotifyDeactivated not calling unRegister,hanging up calls");
			new Thread(new Runnable() {
				@Override
				public void run() {
					NgnAVSession.hangupCalls();
				}
			}).start();
		}
	}

	public static void onRPError() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onRPError");
		Context context = AppContext.getContext();
		// During a call it only deregisters and sets wifiCallEndPending, leaving the rest to
		// regDregOnWiFiCallEnd. Otherwise pull-back with cellular service runs the CS procedure,
		// deregisters unless already deregistered, and holds rove-in off with the SOC timer. With
		// neither condition, nothing happens.
		if (CallControl.isActiveSession2()) {
			wifiCallEndPending = true;
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onRPError wificall is active");
			Engine.initPlugins().getStackSettings().deRegister();
		} else if (isPullBackServiceEnabled() && PhoneStateMonitor.cellularServiceAvailable) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onRPError Pull Back Service enabled. Trigger for CS Procedure and Clean up Stack");
			startCSProcedure();
			if (!SipService.autoAnswerEnabled) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onRPError : App is not De-Registered, trigger for De-Registration");
				if (bechMarkinitTime == 0L) {
					bechMarkinitTime = System.currentTimeMillis();
				}
				Engine.initPlugins().getStackSettings().deRegister();
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onRPError onReceive : Starting the SOC timer");
				int interval = Engine.initPlugins().getConfig().getInt2("NETWORK_SOC_TIMER", NgnConfigKeys.networkSocTimer);
				long timeout = interval * 1000;
				socTimerRunning = TimerHandler.getInstance().manageSmsSocTimer(true, timeout);
			} else {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onRPError : App is already De-Registered");
			}
			if (AppLog.getLogLevel() == AppLog.levelAll) {
				showToastForRegFeat(111, context);
			}
		}
	}

	public static boolean isPullBackServiceEnabled() {
		// Read from configuration on every call, so a changed preference takes effect on the next
		// decision.
		return Engine.initPlugins().getConfig().getBoolean("configAcs_PULL_BACK_SERVICE", NgnConfigKeys.pullBackService);
	}

	private static void stopAlarmForHysteresisTimer() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter stopAlarmForHysteresisTimer");
		hysteresisTimerRunning = TimerHandler.getInstance().manageHysteresisTimer(false);
	}

	private static boolean isCellularRegistrationReady() {
		// True only when the active network is CONNECTED, chat or IP-call is enabled, and neither
		// was accepted yet. startRoveIn uses it to register those services while Wi-Fi RSSI is
		// still being sampled.
		NetworkInfo netInfo = AppContext.getConnectivityManager().getActiveNetworkInfo();
		NetworkInfo.DetailedState state = null;
		if (netInfo != null) {
			state = netInfo.getDetailedState();
		}
		FeatureCaps featCapsSupp = getRegReqCellularRCSFeatureTags();
		return featCapsSupp != null && state == NetworkInfo.DetailedState.CONNECTED
				&& (featCapsSupp.isChatFeatureEnabled || featCapsSupp.isElloCallingFeatureEnabled) && !hasChatOrCallFeature();
	}

	public static void stopTimerForMMSDownload() {
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "stopTimerForMMSDownload");
		socTimerRunning = TimerHandler.getInstance().manageMmsDownloadTimer(false, 0L);
	}

	private static RegistrationStatus applyRegistrationRules() {
		// Checks run first-match in a fixed order: device-level blocks, activation, VoLTE
		// coexistence, carrier airplane rule, SIM identity, timers, then network and feature
		// state. It sets no status itself; callers decide what to store. Only
		// STATUS_READY_TO_REGISTER allows a rove-in.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter applyRegistrationRules");
		RegistrationStatus status;
		// Any stored value other than the default counts as blacklisted.
		if (PrefsConfig.Activation.ActivationPolicy.getBlacklistedApp() != ConfigDefaults.appBlacklisted) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "applyRegistrationRules() device is blacklisted");
			status = RegistrationStatus.STATUS_NOT_REGISTERED_DEVICE_BLACKLISTED;
		} else if (!TelephonyUtils.areAllPermsGranted()) {
			status = RegistrationStatus.STATUS_APP_PERMISSIONS_DENIED;
		} else if (DeviceProfile.getInstance().needsWorkaround()) {
			status = RegistrationStatus.STATUS_APP_PERMISSIONS_DENIED;
		} else if (!TelephonyUtils.isAppInWhiteList()) {
			status = RegistrationStatus.STATUS_APP_NOT_IN_WHITELIST;
		} else if (!Engine.initPlugins().isPhase2Started()) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Phase2 not done");
			status = RegistrationStatus.STATUS_NOT_ACTIVATED;
		} else if (!ServiceActivationUtil.isSimNotChanged(AppContext.getContext())) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Service is not activated.Do not trigger registration");
			status = RegistrationStatus.STATUS_NOT_ACTIVATED;
		} else if (volteCoexistence) {
			status = RegistrationStatus.STATUS_DISABLED_RI_UNTIL_WIFI_RECONNECT;
		} else {
			Context context = AppContext.getContext();
			int stat = applyCarrierRules(context);
			if (stat != 0) {
				status = stat == -1 ? RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED : RegistrationStatus.STATUS_NOT_REGISTERED;
			} else {
				String mIMSI;
				// The IMSI comes from the configured IMPI when the app uses IMPI identity,
				// otherwise from subscriber slot 0. A null IMSI means not registered.
				if (AppLibRegistry.callbacks.usesImpiIdentity()) {
					mIMSI = TelephonyUtils.getImsiFromImpi(Engine.initPlugins().getConfig().getString("configAcs_IDENTITY_IMPI", NgnConfigKeys.identityImpi));
				} else {
					mIMSI = TelephonyWrapper.getInstance(context).getSubscriberId(0);
				}
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "applyRegistrationRules : IMSI : " + mIMSI);
				if (mIMSI == null) {
					status = RegistrationStatus.STATUS_NOT_REGISTERED;
				} else if (!AppLibRegistry.callbacks.isValidSim()) {
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Invalid SIM");
					status = RegistrationStatus.STATUS_NOT_REGISTERED;
				} else {
					// network type 0: none, 1: Wi-Fi
					int networkType = NetworkUtils.getNetworkType();
					if (!ServiceActivationUtil.isServiceActivationComplete(context)) {
						status = RegistrationStatus.STATUS_NOT_ACTIVATED;
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", " App not activated, setting registration status as STATUS_NOT_ACTIVATED");
					} else if (socTimerRunning) {
						status = RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING;
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", "MessageTimer/MmsDownlaodingTimerRunning is running, setting registration status as STATUS_NOT_REGISTERED");
					} else if (hysteresisTimerRunning && !SipService.elloCallAvailable) {
						if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp() && isPullBackServiceEnabled()) {
							status = RegistrationStatus.STATUS_APP_NOT_DEFAULT;
							AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
						} else {
							status = RegistrationStatus.STATUS_CONNECTING;
							AppLog.logDebug("SmartChat:RegistrationRulesUtil", "HystersisTimer  is running, setting registration status as STATUS_CONNECTING");
						}
					} else if (FeaturesUtil.isWiFiCallingEnabledOverCellular()) {
						AppLog.logWarning("SmartChat:RegistrationRulesUtil", "isWiFiCallingEnabledOverCellular ret true");
						status = RegistrationStatus.STATUS_READY_TO_REGISTER;
					} else if (FeaturesUtil.isIPCallingEnabled()) {
						// With IP calling, only network type 1 can be ready, and only when the
						// current AP status check passes. Type 0 gives
						// DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE, and any other type gives
						// DEREGISTERED_WIFI_NOT_ENABLED.
						if (networkType == 0) {
							status = RegistrationStatus.STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE;
							AppLog.logDebug("SmartChat:RegistrationRulesUtil", "WiFi or LTE not enabled, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
						} else if (networkType == 1) {
							if (!FeaturesUtil.isCurrentWifiAPStatus(context)) {
								if (!PrefsConfig.CallDisplay.WifiEngMenu.isWifiEngMenu()) {
									AppLog.logDebug("SmartChat:RegistrationRulesUtil", "WFC not enabled on WiFi RAT, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
									status = RegistrationStatus.STATUS_NOT_REGISTERED_WFC_DISABLED_ON_WIFI;
								} else if (!NetworkUtils.isWifiEnabled()) {
									status = RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED;
									AppLog.logDebug("SmartChat:RegistrationRulesUtil", "WiFi not enabled, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
								} else if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
									status = RegistrationStatus.STATUS_APP_NOT_DEFAULT;
									AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
								} else {
									status = RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED;
									AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Ap is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
								}
							} else {
								status = RegistrationStatus.STATUS_READY_TO_REGISTER;
								AppLog.logDebug("SmartChat:RegistrationRulesUtil", " WiFi is enabled, setting registration status as STATUS_READY_TO_REGISTER");
							}
						} else {
							status = RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED;
							AppLog.logDebug("SmartChat:RegistrationRulesUtil", " WiFi not connected, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
						}
					} else if (!NetworkUtils.isWifiEnabled() && networkType != 5) {
						status = RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED;
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", " WiFi not enabled, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
					} else if (!NetworkUtils.isWifiConnected() && networkType != 5) {
						status = RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED;
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", " Not connected to WiFi, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_CONNECTED");
					} else if (configPrefs.getBoolean(NgnConfigKeys.flagTokenExpiredKey, false)) {
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Will not rove-in because token validity timer expired (applyRegRules).");
						status = RegistrationStatus.STATUS_NOT_REGISTERED;
					} else if (!FeaturesUtil.isWiFiCallingFeatureEnabled(context)) {
						status = RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED;
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", " isWiFiCallingFeatureEnabled  is not enabled, setting registration status as STATUS_WIFI_CALLING_NOT_ENABLED");
					} else if (!FeaturesUtil.isCurrentWifiAPStatus(context) && networkType != 5) {
						if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
							status = RegistrationStatus.STATUS_APP_NOT_DEFAULT;
							AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
						} else {
							status = RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED;
							AppLog.logDebug("SmartChat:RegistrationRulesUtil", " Ap is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
						}
					} else if (isCellularFirstNeeded()) {
						status = RegistrationStatus.STATUS_CELLULAR_FIRST_NEEDED;
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Cellular first rule applied, setting registration status as STATUS_CELLULAR_FIRST_NEEDED ");
					} else if (NetworkUtils.isCellularCallActive(AppContext.getContext()) && isPullBackServiceEnabled()) {
						status = RegistrationStatus.STATUS_NOT_REGISTERED_CS_CALL_ACTIVE;
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Cellular Call Active, setting registration status as STATUS_NOT_REGISTERED_CS_CALL_ACTIVE ");
					} else {
						status = RegistrationStatus.STATUS_READY_TO_REGISTER;
					}
				}
			}
		}
		return status;
	}

	public static void triggerRoveIn() {
		// Public entry points that each reduce to startRoveIn.
		startRoveIn();
	}

	public static void roveInWhenSMSoIPNotEnabled() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "roveInWhenSMSoIPNotEnabled");
		startRoveIn();
	}

	public static void retryRoveIn() {
		startRoveIn();
	}

	public static void defaultAppChanged() {
		Context context = AppContext.getContext();
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "defaultAppChanged");
		// A NOT_ACTIVATED result terminates on an unknown SIM, otherwise it starts the retry
		// timer. Other failures are stored. A READY result with pull-back starts the
		// default-messaging check timer instead of rove-in.
		RegistrationStatus status = applyRegistrationRules();
		if (status == RegistrationStatus.STATUS_NOT_ACTIVATED) {
			if (TelephonyUtils.performSimCheck(TelephonyUtils.SimCheckType.REGSITRATION_SIM_CHECK, null) == -1) {
				AppLog.logTrace("SmartChat:RegistrationRulesUtil", "Terminating app in defaultAppChanged as it is an unknown SIM. This is a bad user experience.");
				AppLibRegistry.callbacks.terminateApp(context, false);
			} else {
				SipService.conferenceActive = TimerHandler.getInstance().manageRegRetryTimer(true);
			}
		} else if (status != RegistrationStatus.STATUS_READY_TO_REGISTER) {
			setCurrentRegStatus(status);
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "defaultAppChanged. regstatus is " + status);
		} else if (isPullBackServiceEnabled() && status == RegistrationStatus.STATUS_READY_TO_REGISTER) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "This api will be called when user has made SC has default or not");
			runDefaultMessagingCheckTimer();
		}
	}

	private static synchronized void startRoveIn() {
		// synchronized on the class, so overlapping triggers run one at a time. On Wi-Fi (type 1)
		// it only starts polling and sets CONNECTING. An eligible client may meanwhile register
		// chat/IP-call over cellular, and the Wi-Fi registration waits for updateRssi. On cellular
		// data with calling over cellular enabled, it registers through onAvgRSSIRoveIn unless
		// SipService.keepAliveEnabled is set.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter startRoveIn isRegistered = " + SipService.elloCallAvailable);
		// A refused precondition also stops polling, so no sample can trigger registration until
		// the next successful startRoveIn.
		if (!areAllRoveInPreconditionsMet()) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "startRoveIn: Rove-in preconditions NOT met. Not roveing-in. Stopping RSSI polling");
			stopRSSIPollingTimer();
		} else {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "startRoveIn: All rove-in preconditions met.");
			Context context = AppContext.getContext();
			if (NetworkUtils.getNetworkType() == 1) {
				runRSSITimer();
				if (!SipService.elloCallAvailable) {
					setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Setting registration status as STATUS_CONNECTING");
					if (isCellularRegistrationReady()) {
						NgnSessionManager sessionManager = Engine.initPlugins().getStackSettings();
						if (sessionManager != null) {
							FeatureCaps mFeatCapsSupp = getRegReqCellularRCSFeatureTags();
							AppLog.logWarning("SmartChat:RegistrationRulesUtil", "onHysteresisTimerExpiry cellular first registering from Cellular ");
							if (mFeatCapsSupp != null) {
								if (bechMarkinitTime == 0L) {
									bechMarkinitTime = System.currentTimeMillis();
								}
								sessionManager.showDialog(SipService.elloCallAvailable, context, mFeatCapsSupp);
							} else {
								AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Unable to register for RCS , no feature tags");
							}
						}
					}
				} else {
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "startRoveIn. Connected to Wifi and registered");
					if (SipService.keepAliveEnabled) {
						runRSSITimer();
					}
				}
			} else if (FeaturesUtil.isWiFiCallingEnabledOverCellular() && (!SipService.elloCallAvailable || NetworkUtils.isWifiRegistered())) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Trying to Register on cellular Data");
				setIntfType(InterfaceType.TYPE_MOBILE);
				if (!SipService.elloCallAvailable) {
					setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
					runRSSITimer();
				}
				if (!SipService.keepAliveEnabled) {
					onAvgRSSIRoveIn();
				}
			}
		}
	}

	private static boolean areAllRoveInPreconditionsMet() {
		// Besides answering, it has side effects: it stores the blocking status, may terminate the
		// app, starts the retry timer when not activated, and drives client-version validation. It
		// returns true only after every check passes.
		boolean preCondnsOk = false;
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "in areAllRoveInPreconditionsMet()");
		if (PrefsConfig.Activation.ActivationPolicy.getBlacklistedApp() != ConfigDefaults.appBlacklisted) {
			AppLog.logTrace("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Device is blacklisted");
			setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_DEVICE_BLACKLISTED);
		} else if (TelephonyUtils.needsRuntimePermissions() && !TelephonyUtils.isAppInWhiteList()) {
			AppLog.logTrace("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): App is not in whitelist.");
			AppLibRegistry.callbacks.terminateApp(AppContext.getContext(), false);
		} else {
			Context c = AppContext.getContext();
			if (appDeactivated) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  app is deactivated, not registering");
			} else {
				RegistrationStatus status = applyRegistrationRules();
				if (status == RegistrationStatus.STATUS_NOT_ACTIVATED) {
					if (TelephonyUtils.performSimCheck(TelephonyUtils.SimCheckType.REGSITRATION_SIM_CHECK, null) == -1) {
						AppLog.logTrace("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Terminating app as it is an unknown SIM. This is a bad user experience.");
						AppLibRegistry.callbacks.terminateApp(c, false);
					} else {
						SipService.conferenceActive = TimerHandler.getInstance().manageRegRetryTimer(true);
					}
				} else {
					// While a version validation is under way it is continued and the check
					// proceeds. Otherwise an expired client version stops here with its own
					// status.
					if (AppLibRegistry.callbacks.isVersionValidationInProgress()) {
						AppLibRegistry.callbacks.continueVersionValidation();
					} else {
						if (AppLibRegistry.callbacks.isClientVersionExpired()) {
							AppLog.logDebug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Client version expired. Not roving-in");
							AppLibRegistry.callbacks.onClientVersionExpired();
							setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_CLIENT_VERSION_EXPIRED);
							return preCondnsOk;
						}
						AppLibRegistry.callbacks.onClientVersionValid();
					}
					// A READY result is overridden when pull-back is on and the app is not the
					// default SMS app, with no API-level check here.
					if (!TelephonyUtils.isDefaultSmsApp() && isPullBackServiceEnabled() && status == RegistrationStatus.STATUS_READY_TO_REGISTER) {
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): APP is not default hence return");
						setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
					} else if (status != RegistrationStatus.STATUS_READY_TO_REGISTER) {
						setCurrentRegStatus(status);
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Not roving-in. regstatus is " + status);
					} else {
						int networkType = NetworkUtils.getNetworkType();
						if (!ServiceActivationUtil.isServiceActivationComplete(c)) {
							AppLog.logDebug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  Service Activation not done. Not roving-in");
						} else if (socTimerRunning) {
							AppLog.logDebug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): isSocTimerRunning true. Do not rove-in");
							showToastForRegFeat(114, c);
							setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
						} else if (configPrefs.getBoolean(NgnConfigKeys.flagTokenExpiredKey, false)) {
							AppLog.logDebug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  Token validity timer expired. Do not rove-in");
						} else {
							// When unregistered and Wi-Fi calling is off, the most specific reason
							// is stored and false is returned. A registered client skips this
							// block and passes.
							if (!SipService.elloCallAvailable) {
								if (!FeaturesUtil.isWiFiCallingEnabled(c)) {
									if (networkType == 1) {
										if (!FeaturesUtil.isWiFiCallingFeatureEnabled(c)) {
											setCurrentRegStatus(RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
											AppLog.logDebug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): isWiFiCallingFeatureEnabled is not enabled, setting registration status as STATUS_WIFI_CALLING_NOT_ENABLED");
										} else if (!FeaturesUtil.isCurrentWifiAPStatus(c) && networkType != 5) {
											if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
												setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
												AppLog.logDebug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
											} else if (!PrefsConfig.CallDisplay.WifiEngMenu.isWifiEngMenu()) {
												AppLog.logDebug("SmartChat:RegistrationRulesUtil", "WFC not enabled on WiFi RAT, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
												setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_WFC_DISABLED_ON_WIFI);
											} else {
												setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED);
												AppLog.logDebug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): AP is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
											}
										}
									} else if (!NetworkUtils.isWifiEnabled()) {
										setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED);
										AppLog.logDebug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): wifi is disabled, so setting Registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
									} else {
										setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED);
										AppLog.logDebug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  wifi is disconnected, so setting Registration status as STATUS_DEREGISTERED_WIFI_NOT_CONNECTED");
									}
									AppLog.logDebug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet():  OK to rove-in");
									return preCondnsOk;
								}
								AppLog.logDebug("SmartChat:RegistrationRulesUtil", "areAllRoveInPreconditionsMet(): Wificalling is enabled. Ok to rove-in.");
							}
							preCondnsOk = true;
						}
					}
				}
			}
		}
		return preCondnsOk;
	}

	public static boolean isAllowedRegisterOverCellularData() {
		// The first clause reduces to !isVoDC, so roaming preferences do not change the result. It
		// is allowed only when VOICE_OVER_DC is on and the current type has its flag: 2 with 3G, 3
		// with LTE, or 4 with HSPA. For example, VoDC on, type 3 and LTE on gives true.
		boolean allowed = true;
		int networkType = NetworkUtils.getNetworkType();
		NgnPreferences prefs = Engine.initPlugins().getConfig();
		boolean wifiCalling3g = prefs.getBoolean("WIFI_CALLING_3G_ENGMENU_PREFS", NgnConfigKeys.wifiCalling3gEngmenuPrefs);
		boolean wifiCallingLte = prefs.getBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS", NgnConfigKeys.wifiCallingLteEngmenuPrefs);
		boolean wifiCallingHspa = prefs.getBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS", NgnConfigKeys.wifiCallingHspaEngmenuPref);
		boolean isVoDC = prefs.getBoolean("VOICE_OVER_DC", NgnConfigKeys.voiceOverDc);
		boolean isVoDCRoaming = prefs.getBoolean("VOICE_OVER_DC_ROAMING", NgnConfigKeys.voiceOverDcRoaming);
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "isAllowedRegisterOverCellularData isVoDC and isVoDCRoaming " + isVoDC + isVoDCRoaming);
		if (!isVoDC && (!isVoDC || !isVoDCRoaming || !PhoneStateMonitor.getRoamingState())
				|| (networkType != 2 || !wifiCalling3g) && (networkType != 3 || !wifiCallingLte) && (networkType != 4 || !wifiCallingHspa)) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "isAllowedRegisterOverCellularData is false");
			allowed = false;
		} else {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "isAllowedRegisterOverCellularData is true");
		}
		return allowed;
	}

	public static boolean startHandover(int handoverTo) {
		// Acts only while roaming, and needs at least two SIP connections; with fewer,
		// updateNetworkState is asked to add one and the count is checked again. When registered
		// it returns the result of handin (argument equal to handoverTargetWlan) or handout. When
		// unregistered it returns true without handing over.
		boolean ret = false;
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "startHandover enter");
		if (NetworkUtils.isRoaming()) {
			if (Engine.initPlugins().getSipSettings().getConnections() != null) {
				if (Engine.initPlugins().getSipSettings().getConnections().getAll().size() >= 2) {
					ret = true;
				} else {
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "startHandover: calling handleNetworkConnectedEvent");
					NetworkUtils.updateNetworkState();
					if (Engine.initPlugins().getSipSettings().getConnections() != null
							&& Engine.initPlugins().getSipSettings().getConnections().getAll().size() >= 2) {
						ret = true;
					}
				}
			} else {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "startHandover getConnections is null. ignored");
			}
			if (ret && SipService.elloCallAvailable) {
				if (handoverTo == handoverTargetWlan) {
					ret = Engine.initPlugins().getAccountSettings().handin();
				} else {
					ret = Engine.initPlugins().getAccountSettings().handout();
				}
			}
		}
		return ret;
	}

	public static void onMobileDataConnectionEstablished(Context context) {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onMobileDataConnectionEstablished.");
		// Ignored during a config pull, when a later onConfigPullEnded re-evaluates instead.
		if (!configPullRunning) {
			setIntfType(InterfaceType.TYPE_MOBILE);
			startRoveIn();
		}
	}

	public static void stopRSSIPollingTimer() {
		// Also resets the cached default-SMS flag to null and restores the default poll period.
		// resetRssiSamples sets roveOutPending, so the next rove-out needs a rove-in-level sample
		// first.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter stopRSSIPollingTimer");
		TelephonyUtils.defaultSmsApp = null;
		TimerHandler.getInstance().updatePollInterval(rssiPollIntervalMs);
		TimerHandler.getInstance().setIpcPolling(false);
		resetRssiSamples();
		if (AppLog.getLogLevel() == AppLog.levelAll) {
			cancelNotification();
		}
	}

	public static int computeAvgRssi() {
		// Integer division truncates toward zero. Readings -60, -62, -64, -199 and -199 sum to
		// -584, averaging -116, so two placeholder slots keep the average far below a typical
		// threshold.
		int sum = 0;
		for (int i = 0; i < 5; i++) {
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "rssiIndexLoop : " + i + " rssiReading[rssiIndexLoop] : " + rssiReading[i]);
			sum = sum + rssiReading[i];
		}
		int avgRssi = sum / 5;
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "avgRSSI : " + avgRssi);
		return avgRssi;
	}

	public static boolean getRegisterOnWfcDisplayStatus() {
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "getRegisterOnWfcDisplayStatus: " + registerOnWfcDisplayStatus);
		return registerOnWfcDisplayStatus;
	}

	public static void updateRegisterOnWfcDisplayStatus(boolean status) {
		// Broadcasts only on a real change, so repeated calls with the same value stay silent.
		if (registerOnWfcDisplayStatus != status) {
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "updateRegisterOnWfcDisplayStatus: " + status + " registerOnWfcStatus: " + registerOnWfcStatus);
			registerOnWfcDisplayStatus = status;
			Intent it = new Intent("com.selnevan.ello.ACTION_REGISTER_ON_WFC_UPDATE");
			LocalBroadcastManager.getInstance(SmartChatApplication.getInstance()).sendBroadcast(it);
		}
	}

	public static void setRegisterOnWfcStatus(boolean status) {
		// Clearing the request reloads delayRegCounter, so a later Wi-Fi registration waits the
		// full count again.
		if (!status) {
			delayRegCounter = SmartChatApplication.getIntRes(com.sonus.wificalling.R.integer.config_NativeClientDelayRegCounter);
		}
		registerOnWfcStatus = status;
	}

	public static boolean isCellularPreferred() {
		// Returns false at the first of these: control disabled, threshold 0, airplane mode on,
		// roaming without roaming preference, or a pending Wi-Fi request. Then RSSI is compared
		// with the adjusted threshold. For example, threshold -100 with saved type 1 becomes -92,
		// so -95 gives false.
		boolean isCellularPreffered = false;
		if (!PrefsConfig.Handover.CellularPreference.isCellularPreferredControl()) {
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Not enabled in CCQ");
			return isCellularPreffered;
		}
		int rssiThreshold = Engine.initPlugins().getConfig().getInt2("configAcs_THRESHOLD_ROVEIN_CELLULAR_ENGMENU", NgnConfigKeys.thresholdRoveinCellularEngmenu);
		if (rssiThreshold == 0) {
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Not enabled rssiThreshold zero");
			return isCellularPreffered;
		}
		boolean isAirplaneOn;
		try {
			isAirplaneOn = ServiceActivationUtil.isAirplaneModeOn(AppContext.getContext());
		} catch (Settings.SettingNotFoundException e) {
			AppLog.logTrace("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Exception " + e);
			isAirplaneOn = false;
		}
		if (isAirplaneOn) {
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Airplane mode On");
			return isCellularPreffered;
		}
		if (PhoneStateMonitor.getRoamingState() && !PrefsConfig.Handover.CellularPreference.isCellularPreferredRoaming()) {
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Roaming state On");
			return isCellularPreffered;
		}
		if (registerOnWfcStatus) {
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Request to register over Wi-Fi");
			return isCellularPreffered;
		}
		int rssiValue = PhoneStateMonitor.getCellularRssi();
		if (rssiValue == -200) {
			AppLog.logTrace("SmartChat:RegistrationRulesUtil", "isCellularPreferred: Unknown RSSI");
			// An unknown RSSI continues with registration over cellular
			isCellularPreffered = true;
		} else {
			rssiThreshold = AdjustRssiThreshold(rssiThreshold);
			if (rssiValue < rssiThreshold) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "isCellularPreferred: rssi " + rssiValue + " below threshold: " + rssiThreshold);
			} else {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "isCellularPreferred: rssi " + rssiValue + " above threshold: " + rssiThreshold);
				isCellularPreffered = true;
			}
		}
		return isCellularPreffered;
	}

	private static int AdjustRssiThreshold(int rssiThreshold) {
		// Shifts the threshold by the saved cellular type: type 1 adds 8 and type 3 subtracts 6,
		// so -100 becomes -92 or -106. Other types leave it unchanged.
		int savedNetType = NetworkUtils.getCellMobileState(PhoneStateMonitor.getSavedNetworkType());
		if (savedNetType == 1) {
			rssiThreshold += 8;
		} else if (savedNetType == 3) {
			rssiThreshold -= 6;
		}
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "adjustRssiThreshold " + rssiThreshold);
		return rssiThreshold;
	}

	public static void onWiFiDisconnected() {
		// Drops any Wi-Fi registration request and its display flag, which also reloads
		// delayRegCounter.
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "onWiFiDisconnected");
		setRegisterOnWfcStatus(false);
		updateRegisterOnWfcDisplayStatus(false);
	}

	public static int computeAvgJitter() {
		// Averages every slot, including zeros not yet overwritten. For example, a count of 3 with
		// 10, 20 and 31 gives 61 / 3 = 20.
		int sum = 0;
		for (int i = 0; i < STATISTICS_SAMPLE_COUNT; i++) {
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "jitterIndexLoop : " + i + " AverageJitter[jitterIndexLoop] :" + AverageJitter[i]);
			sum = sum + AverageJitter[i];
		}
		int averageJitter = sum / STATISTICS_SAMPLE_COUNT;
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "avgJitter : " + averageJitter);
		return averageJitter;
	}

	public static int computeAvgPkLoss() {
		// Same averaging as jitter, over packet-loss percentages; zeros count until overwritten.
		int sum = 0;
		for (int i = 0; i < STATISTICS_SAMPLE_COUNT; i++) {
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "PkLossIndexLoop : " + i + " AveragePkLoss[PkLossIndexLoop] : " + AveragePkLoss[i]);
			sum = sum + AveragePkLoss[i];
		}
		int avgPkLoss = sum / STATISTICS_SAMPLE_COUNT;
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "avgpkLoss : " + avgPkLoss);
		return avgPkLoss;
	}

	private static boolean isWifiSmsConfigEnabled() {
		// The preference is read on each call, so a changed value applies at the next decision.
		return Engine.initPlugins().getConfig().getBoolean("configAcs_WIFI_SMS_CONFIG_PREFS", NgnConfigKeys.DEFAULT_WIFI_SMS_CONFIG);
	}

	public static boolean isWifiSmsRegistered() {
		return RegResFeatureTags.wifiSms;
	}

	public static int getRoveOutThreshold() {
		// The sum of the configured rove-out threshold and the sensitivity offset; for example,
		// -85 and 5 give -80.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "get roveOutThreshold ");
		int defaultrsi = Engine.initPlugins().getConfig().getInt2("configAcs_THRESHOLD_ROVEOUT_CONFIG_SETTINGS", NgnConfigKeys.thresholdRoveoutConfigSettings);
		int engMenursi = Engine.initPlugins().getConfig().getInt2("HO_SENSITIVITY_LEVEL", NgnConfigKeys.hoSensitivityLevel);
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "roveOutThreshold = " + (defaultrsi + engMenursi));
		return defaultrsi + engMenursi;
	}

	private static boolean isRoveInRoveOutGateOpen() {
		// Open only while all three SipService flags are false; updateRssi requires it before any
		// rove-in or rove-out.
		boolean flag;
		if (!SipService.conferenceSubscribed && !SipService.earlyMediaActive && !SipService.conferenceActive) {
			flag = true;
		} else {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "roveInRoveOutGate is not opened isRegistering= " + SipService.conferenceSubscribed + "isDeRegistering= " + SipService.earlyMediaActive + "bRegRetryAlarmRunning= " + SipService.conferenceActive);
			flag = false;
		}
		return flag;
	}

	public static void checkManualHandoutButton(int rssi) {
		// The button is shown only when supported HO type is at least 2, on TYPE_MOBILE, handout
		// status is not MODE_ZERO, and RSSI reaches the rove-in threshold. It also needs the state
		// flag at 0 and Wi-Fi connected. With no callbacks the flag is not set, so a later sample
		// can still show it.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "checkManualHOButtonNeedsUpdate" + HOSTATUS_AUTO);
		int hoStatus = Engine.initPlugins().getConfig().getInt2("configAcs_HANDOUT_STATUS", NgnConfigKeys.handoutStatus);
		if (PrefsConfig.Handover.HandoverStatus.getSupportedHoType() >= 2 && getIntfType() == InterfaceType.TYPE_MOBILE
				&& hoStatus != CallControl.MODE_ZERO
				&& rssi >= Engine.initPlugins().getConfig().getInt2("configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS", NgnConfigKeys.thresholdRoveinConfigSettings)) {
			if (AppLibRegistry.callbacks != null) {
				if (manualHOButtonShown == 0 && NetworkUtils.isWifiConnected()) {
					AppLibRegistry.callbacks.showManualHandoutButton(HandoverUtil.manualReason);
				}
				manualHOButtonShown = 1;
			}
		} else {
			manualHOButtonShown = 0;
		}
	}

	public static void checkNativeClientPeriodically() {
		// When the user moves the default SMS role away, USER_CONF_DEFAULT_SMS_SETTING_PREFS is
		// committed as true; isPromoScreenEnabled reads that flag to stop the promo. Native-client
		// detection runs on a background thread once per period of ticks.
		if (TelephonyUtils.isDefaultSmsAppChanged()) {
			if (TelephonyUtils.isDefaultSmsApp()) {
				onDefaultMessagingEnabled();
			} else {
				Engine.initPlugins().getConfig().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
				Engine.initPlugins().getConfig().commit();
				onDefaultMessagingDisabled(AppContext.getContext());
			}
		}
		if (ConfigDefaults.nativeImsClientDetection) {
			int period = SmartChatApplication.getIntRes(com.sonus.wificalling.R.integer.config_NativeImsClientDetectionPeriod);
			if (detectionTick % period == 0) {
				if (AppLogger.verboseLogging) {
					AppLogger.logVerbose("SmartChat:RegistrationRulesUtil", "isNativeWifiCallingAvailable: " + NativeClientUtils.isNativeWifiCallingAvailable());
				}
				if (AppLogger.verboseLogging) {
					AppLogger.logVerbose("SmartChat:RegistrationRulesUtil", "isVolteAvailable: " + NativeClientUtils.isVolteAvailable());
				}
				if (AppLogger.verboseLogging) {
					AppLogger.logVerbose("SmartChat:RegistrationRulesUtil", "isImsRegistered: " + NativeClientUtils.isImsRegistered());
				}
				new NativeClientCheckThread().start();
			}
			detectionTick++;
		}
	}

	public static void blacklistAndDeactivate() {
		// Calls setRegistrationStatus directly, so the status is published even during a call or
		// when unchanged, bypassing setCurrentRegStatus's filters.
		setRegistrationStatus(RegistrationStatus.STATUS_NOT_REGISTERED_DEVICE_BLACKLISTED);
		ServiceActivationUtil.setBlackListErrorCode(ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_NETSTAT);
		ConfigPullManager.restartActivationWithError();
	}

	public static void updateRssi(int rssi) {
		// Consumes one Wi-Fi RSSI sample and drives every Wi-Fi decision from the five-sample
		// average. During a call it gathers statistics, pushes signal levels and may trigger a
		// hand-out. Outside a call it roves in at the rove-in threshold, roves out below the
		// rove-out threshold, and deregisters when Wi-Fi is off. Thresholds and handout mode are
		// re-read on every sample.
		int packetLossThreshold = configPrefs.getInt2("configAcs_HANDOUT_PACKET_LOSS_THRESHOLD", NgnConfigKeys.handoutPacketLossThreshold);
		double jitterThreshold = configPrefs.getFloat("configAcs_HANDOUT_JITTER_THRESHOLD", NgnConfigKeys.handoutJitterThreshold);
		int hoStatus = Engine.initPlugins().getConfig().getInt2("configAcs_HANDOUT_STATUS", NgnConfigKeys.handoutStatus);
		if (TelephonyUtils.needsRuntimePermissions() && !TelephonyUtils.isAppInWhiteList()) {
			AppLog.logTrace("SmartChat:RegistrationRulesUtil", "App is not in whitelist.");
			AppLibRegistry.callbacks.terminateApp(AppContext.getContext(), false);
		} else if (!volteCoexistence && !appDeactivated) {
			WifiManager Wm = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "iRSSI : " + rssi + " rssiIndex : " + rssiIndex);
			if (rssi < minRssi) {
				rssi = minRssi;
			}
			// For example, with rssiIndex 4 a sample of -70 goes into slot 4 and the index wraps
			// to 0, so the next sample overwrites the oldest reading.
			rssiReading[rssiIndex] = rssi;
			rssiIndex++;
			if (rssiIndex >= 5) {
				rssiIndex = 0;
			}
			int avgRssi = computeAvgRssi();
			// During a PS-to-PS handover the sample still enters the buffer, but no decision is
			// taken, so the average is current once the handover ends.
			if (NgnSipService.isPsToPsHandoverOngoing()) {
				AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Ignoring rssi updates when ps handout is ongoing");
			} else {
				if (CallControl.isActiveSession2()) {
					// When the resource flag allows it, calls are hung up on a new thread once the
					// average drops below the rove-out threshold. This is checked on every sample,
					// with no latch.
					if (SmartChatApplication.getInstance().getResources().getBoolean(com.sonus.wificalling.R.bool.config_callDropAtROThresholdEnabled)
							&& avgRssi < getRoveOutThreshold()) {
						AppLog.logTrace("SmartChat:RegistrationRulesUtil", "Hanging up calls as rssi reached " + avgRssi);
						new Thread(new Runnable() {
							@Override
							public void run() {
								NgnAVSession.hangupCalls();
							}
						}).start();
					}
					AppLog.logWarning("SmartChat:RegistrationRulesUtil", "AV Session is ACTIVE");
					long sessionId = NgnAVSession.getSuccessSessionId();
					// With no successful session id, the held call's session is used.
					if (sessionId == 0L) {
						sessionId = CallControl.getHoldCallSessionId2();
					}
					NgnAVSession session = NgnAVSession.getSession(sessionId);
					if (session != null && session.isActive()) {
						AppLog.logWarning("SmartChat:RegistrationRulesUtil", "AV Session is ACTIVE sessionID =" + sessionId + "INVITE State" + session.getState());
						avSessionCount++;
						// Statistics are taken on every third sample and only while the SIP stack
						// is STARTED; the counter resets either way once it reaches 3.
						if (avSessionCount == 3 && NgnSipService.sipStack.getState() == NgnSipStack.StackState.STARTED) {
							session.refreshStatistics();
							int avJitterIn_ms = (int) session.getAvgJitter();
							AverageJitter[statisticsIndex] = avJitterIn_ms;
							AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Average Jitter" + avJitterIn_ms);
							// Loss count times 100 divided by 150 (with the default 1000 ms); for
							// example, 30 lost packets give 20 percent.
							int pktLossPercentage = session.getAvgPacketLoss() * 100 / (STATISTICS_POLL_INTERVAL_MS / 20 * 3);
							AveragePkLoss[statisticsIndex] = pktLossPercentage;
							AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Average packet loss: " + session.getAvgPacketLoss() + " percentage: " + pktLossPercentage);
							statisticsIndex++;
							if (statisticsIndex >= STATISTICS_SAMPLE_COUNT) {
								statisticsIndex = 0;
							}
							int avgPkLossPercentage = computeAvgPkLoss();
							int avgJitterPercentage = computeAvgJitter();
							AppLog.logWarning("SmartChat:RegistrationRulesUtil", "HOSTATS:iRSSI : " + rssi + " avgPkLossPercentage : " + avgPkLossPercentage + "avgJitterPercentage :" + avgJitterPercentage + "STATISTICS_SAMPLE_COUNT :" + STATISTICS_SAMPLE_COUNT);
							// The jitter average is an int compared with the configured float
							// threshold; for example, 31 against 30.5 triggers.
							if (avgPkLossPercentage > packetLossThreshold || avgJitterPercentage > jitterThreshold) {
								AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Trigger Handover hoStatus: " + hoStatus);
								// An automatic hand-out is broadcast only in MODE_ONE and while
								// not on TYPE_MOBILE. When both metrics exceed their thresholds,
								// the reason records packet loss.
								if (hoStatus == CallControl.MODE_ONE && getIntfType() != InterfaceType.TYPE_MOBILE) {
									Intent mIntent = new Intent("com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC");
									AppContext.getContext().sendBroadcast(mIntent);
									if (avgPkLossPercentage > packetLossThreshold) {
										HandoverUtil.setHandoutReason(HandoverUtil.packetLossLabel);
									} else if (avgJitterPercentage > jitterThreshold) {
										HandoverUtil.setHandoutReason(HandoverUtil.jitterLabel);
									}
								}
							}
							avSessionCount = 0;
						}
					}
					// The level is pushed only when it differs from the last accepted one and the
					// stack is STARTED.
					int currentRSSILevel = WifiManager.calculateSignalLevel(rssi, 5);
					AppLog.logWarning("SmartChat:RegistrationRulesUtil", "updateAvgRSSI: previousRSSILevel" + previousRSSILevel + " currentRSSILevel=" + currentRSSILevel);
					if (session != null && previousRSSILevel != currentRSSILevel
							&& NgnSipService.sipStack.getState() == NgnSipStack.StackState.STARTED) {
						AppLog.logWarning("SmartChat:RegistrationRulesUtil", "updateAvgRSSI: rssi=" + rssi + " signalStrenghLevel=" + currentRSSILevel);
						if (session.sendRssiChanged(currentRSSILevel)) {
							previousRSSILevel = currentRSSILevel;
							AppLog.logWarning("SmartChat:RegistrationRulesUtil", "RSSI value is update to stack " + previousRSSILevel);
						} else {
							AppLog.logWarning("SmartChat:RegistrationRulesUtil", "RSSI value is not updated to stack,");
						}
					}
				}
				// The debug notification updates only at full log level on a connected Wi-Fi. At
				// lower levels it is cancelled.
				if (mBuilder != null && mNotificationManager != null) {
					if (AppLog.getLogLevel() == AppLog.levelAll) {
						NetworkInfo netInfo = ((ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
						if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
							NetworkInfo.DetailedState detailedState = netInfo.getDetailedState();
							AppLog.logWarning("SmartChat:RegistrationRulesUtil", "updateRssi : detailedState : " + detailedState);
							if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
								if (PhoneStateMonitor.getRoamingState()) {
									mBuilder.setContentTitle("RSSI VAL W: " + Integer.toString(avgRssi) + " C: " + PhoneStateMonitor.getCellularRssi() + " (R)");
								} else {
									mBuilder.setContentTitle("RSSI VAL W: " + Integer.toString(avgRssi) + " C: " + PhoneStateMonitor.getCellularRssi() + " (H)");
								}
								mNotificationManager.notify(1111, mBuilder.getNotification());
							}
						}
					} else {
						cancelNotification();
					}
				}
				if (CallControl.isActiveSession2()) {
					// Below the auto-handover threshold with automatic handout enabled, the latch
					// allows a single hand-out broadcast per dip.
					if (avgRssi < HandoverUtil.getAutoHandoverThreshold() && HandoverUtil.isHandoutAutoEnabled()) {
						if (!HOSTATUS_AUTO) {
							AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Handout status set as automatic hostatus: " + hoStatus);
							HOSTATUS_AUTO = true;
							if (hoStatus == CallControl.MODE_ONE && getIntfType() != InterfaceType.TYPE_MOBILE) {
								AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Handout status set as automatic");
								Intent mIntent = new Intent("com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC");
								AppContext.getContext().sendBroadcast(mIntent);
								HandoverUtil.setHandoutReason(HandoverUtil.wifiRssiLabel);
							}
						}
					} else {
						AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Wifi is above threshold level " + HOSTATUS_AUTO);
						// At or above the threshold, the manual button is re-checked. The latch
						// and the session's automatic-handout flags are cleared, so a later dip
						// can trigger again.
						checkManualHandoutButton(avgRssi);
						long sessionId = NgnAVSession.getSuccessSessionId();
						NgnAVSession session = NgnAVSession.getSession(sessionId);
						if (HOSTATUS_AUTO) {
							AppLog.logWarning("SmartChat:RegistrationRulesUtil", "SessionID for session: " + (sessionId == 0L ? CallControl.getHoldCallSessionId2() : sessionId));
							if (session != null) {
								session.autoHandoutTriggered = false;
								session.autoHandoutPending = false;
							}
							HOSTATUS_AUTO = false;
						}
					}
				} else {
					// With no call, the hand-out latch is reset and default-SMS changes and
					// native-client detection are checked on each sample.
					HOSTATUS_AUTO = false;
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "update RSSI checking default app status");
					checkNativeClientPeriodically();
					// Rove-in
					if (avgRssi >= Engine.initPlugins().getConfig().getInt2("configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS", NgnConfigKeys.thresholdRoveinConfigSettings)
							&& isRoveInRoveOutGateOpen()) {
						// A sample at the rove-in level clears the rove-out latch. For an
						// unregistered client, delayRegCounter must reach 0 first: with 3, samples
						// leave 2, 1, then 0, and the third attempts registration. A sample where
						// cellular is preferred counts down without attempting.
						roveOutPending = false;
						if (!SipService.elloCallAvailable) {
							AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Delaying Registration " + delayRegCounter);
							if (delayRegCounter > 0) {
								delayRegCounter--;
							}
							if (isCellularPreferred()) {
								updateRegisterOnWfcDisplayStatus(true);
							} else if (delayRegCounter <= 0) {
								delayRegCounter = SmartChatApplication.getIntRes(com.sonus.wificalling.R.integer.config_NativeClientDelayRegCounter);
								AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Attempting delayed registration");
								// A registered native IMS client blacklists and deactivates
								// instead of registering.
								if (NativeClientUtils.isImsRegistered()) {
									AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Native Client registered: blacklisting and deactivating");
									blacklistAndDeactivate();
								} else {
									AppLog.logDebug("SmartChat:RegistrationRulesUtil", "No Native Client detected");
									updateRegisterOnWfcDisplayStatus(false);
									// The interface is switched to TYPE_WLAN and Wi-Fi
									// registration is prepared before onAvgRSSIRoveIn computes
									// caps and registers.
									setIntfType(InterfaceType.TYPE_WLAN);
									NetworkUtils.prepareWifiRegistration();
									onAvgRSSIRoveIn();
								}
							}
						} else if (SipService.keepAliveEnabled) {
							AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Already Registered on Cellular");
							setIntfType(InterfaceType.TYPE_WLAN);
							onAvgRSSIRoveIn();
						} else if (SipService.holdPending) {
							AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Registered on wifi");
						}
					} else if (Wm != null && Wm.isWifiEnabled() && Wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
						// Rove-out
						if (avgRssi < getRoveOutThreshold() && isRoveInRoveOutGateOpen()) {
							// Below the rove-out threshold, the Wi-Fi display request is dropped,
							// and the latch allows one rove-out, or startCellularData when
							// roaming. WEAK_RSSI is shown when Wi-Fi calling and AP status hold.
							updateRegisterOnWfcDisplayStatus(false);
							if (!roveOutPending && !SipService.keepAliveEnabled) {
								roveOutPending = true;
								if (NetworkUtils.isRoaming()) {
									AppLog.logDebug("SmartChat:RegistrationRulesUtil", "startCellularData called");
									startCellularData();
								} else {
									roveOut();
								}
							}
							if (!SipService.keepAliveEnabled && FeaturesUtil.isWiFiCallingFeatureEnabled(AppContext.getContext())
									&& FeaturesUtil.isCurrentWifiAPStatus(AppContext.getContext())) {
								setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_WEAK_RSSI);
								AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Week RSSI signal, setting registration status as STATUS_NOT_REGISTERED_WEAK_RSSI");
							}
						}
					} else {
						// With Wi-Fi off or not yet enabled, a registered client roves out and the
						// rules result is stored.
						if (SipService.elloCallAvailable) {
							roveOut();
						}
						RegistrationStatus status = applyRegistrationRules();
						if (status != RegistrationStatus.STATUS_READY_TO_REGISTER) {
							setCurrentRegStatus(status);
						}
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Not connected to WiFi, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_CONNECTED");
					}
				}
			}
		} else {
			AppLog.logTrace("SmartChat:RegistrationRulesUtil", "VoLTE Co-Existence detected, we are not registering back");
			TimerHandler.getInstance().setIpcPolling(false);
		}
	}

	public static void updateAvgRssiOnCellularData(int rssi) {
		// Collects the same call statistics and signal levels as updateRssi for a session on
		// cellular data, but keeps no RSSI buffer and has no rove thresholds. Its hand-out
		// broadcast records no reason.
		int packetLossThreshold = configPrefs.getInt2("configAcs_HANDOUT_PACKET_LOSS_THRESHOLD", NgnConfigKeys.handoutPacketLossThreshold);
		double jitterThreshold = configPrefs.getFloat("configAcs_HANDOUT_JITTER_THRESHOLD", NgnConfigKeys.handoutJitterThreshold);
		int hoStatus = Engine.initPlugins().getConfig().getInt2("configAcs_HANDOUT_STATUS", NgnConfigKeys.handoutStatus);
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "updateAvgRSSIOnCellularData");
		if (!volteCoexistence && !appDeactivated) {
			if (CallControl.isActiveSession2()) {
				long sessionId = NgnAVSession.getSuccessSessionId();
				// Falls back to the held call's session when there is no successful session id.
				NgnAVSession session = NgnAVSession.getSession(sessionId == 0L ? CallControl.getHoldCallSessionId2() : sessionId);
				if (session != null && session.isActive()) {
					avSessionCount++;
					if (avSessionCount == 3 && NgnSipService.sipStack.getState() == NgnSipStack.StackState.STARTED) {
						session.refreshStatistics();
						int avJitterIn_ms = (int) session.getAvgJitter();
						AverageJitter[statisticsIndex] = avJitterIn_ms;
						AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Average Jitter" + avJitterIn_ms);
						int pktLossPercentage = session.getAvgPacketLoss() * 100 / (STATISTICS_POLL_INTERVAL_MS / 20 * 3);
						AveragePkLoss[statisticsIndex] = pktLossPercentage;
						AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Average packet loss: " + session.getAvgPacketLoss() + " percentage: " + pktLossPercentage);
						statisticsIndex++;
						if (statisticsIndex >= STATISTICS_SAMPLE_COUNT) {
							statisticsIndex = 0;
						}
						int avgPkLossPercentage = computeAvgPkLoss();
						int avgJitterPercentage = computeAvgJitter();
						AppLog.logWarning("SmartChat:RegistrationRulesUtil", "HOSTATS:iRSSI : " + rssi + " avgPkLossPercentage : " + avgPkLossPercentage + "avgJitterPercentage :" + avgJitterPercentage + "STATISTICS_SAMPLE_COUNT :" + STATISTICS_SAMPLE_COUNT);
						if (avgPkLossPercentage > packetLossThreshold || avgJitterPercentage > jitterThreshold) {
							AppLog.logVerbose("SmartChat:RegistrationRulesUtil", "Trigger Handover hoStatus: " + hoStatus);
							if (hoStatus == CallControl.MODE_ONE && getIntfType() != InterfaceType.TYPE_MOBILE) {
								Intent mIntent = new Intent("com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC");
								AppContext.getContext().sendBroadcast(mIntent);
							}
						}
						avSessionCount = 0;
					}
				}
				int currentRSSILevel = WifiManager.calculateSignalLevel(rssi, 5);
				AppLog.logWarning("SmartChat:RegistrationRulesUtil", "updateAvgRSSI: previousRSSILevel" + previousRSSILevel + " currentRSSILevel=" + currentRSSILevel);
				if (session != null && previousRSSILevel != currentRSSILevel
						&& NgnSipService.sipStack.getState() == NgnSipStack.StackState.STARTED) {
					AppLog.logWarning("SmartChat:RegistrationRulesUtil", "updateAvgRSSI: rssi=" + rssi + " signalStrenghLevel=" + currentRSSILevel);
					if (session.sendRssiChanged(currentRSSILevel)) {
						previousRSSILevel = currentRSSILevel;
						AppLog.logWarning("SmartChat:RegistrationRulesUtil", "RSSI value is update to stack " + previousRSSILevel);
					} else {
						AppLog.logWarning("SmartChat:RegistrationRulesUtil", "RSSI value is not updated to stack,");
					}
				}
			}
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "update RSSI checking default app status");
			// Checks default-SMS changes on every call with the same persisted preference as
			// checkNativeClientPeriodically, but without native-client detection.
			if (TelephonyUtils.isDefaultSmsAppChanged()) {
				if (TelephonyUtils.isDefaultSmsApp()) {
					onDefaultMessagingEnabled();
				} else {
					Engine.initPlugins().getConfig().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
					Engine.initPlugins().getConfig().commit();
					onDefaultMessagingDisabled(AppContext.getContext());
				}
			}
		} else {
			AppLog.logTrace("SmartChat:RegistrationRulesUtil", "VoLTE Co-Existence detected, we are not registering back");
			TimerHandler.getInstance().setIpcPolling(false);
		}
	}

	private static void resetRssiSamples() {
		// Refills every slot with the -199 placeholder and rewinds the index. It sets
		// roveOutPending, so placeholders alone cannot trigger a rove-out.
		for (int i = 0; i < 5; i++) {
			rssiReading[i] = -199;
		}
		rssiIndex = 0;
		roveOutPending = true;
		hoCountDown = 0;
	}

	public static void resetStatsIndices() {
		// Zeroes both statistics buffers and counters, so the next averages start from zero
		// samples.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "resetStatsIndices");
		for (int i = 0; i < STATISTICS_SAMPLE_COUNT; i++) {
			AverageJitter[i] = 0;
			AveragePkLoss[i] = 0;
		}
		statisticsIndex = 0;
		jitterSum = 0;
		packetLossSum = 0;
		avSessionCount = 0;
	}

	public static void startCSProcedure() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "startCSProcedure()");
		// The flag takes the return of forceLocationUpdate, so a failed attempt can be retried by
		// the next call.
		if (!csProcedureDone) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Trigger CS Procedure");
			csProcedureDone = SmsSender.forceLocationUpdate();
		} else {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "CS Procedure already done");
		}
	}

	public static void updateRegResWithRegReq() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "updateRegResWithRegReq");
		// Copies each request tag into the response tags; otherFeature is not copied.
		RegResFeatureTags.mmtel = RegReqFeatureTags.mmtel;
		RegResFeatureTags.ipcall = RegReqFeatureTags.ipcall;
		RegResFeatureTags.chat = RegReqFeatureTags.chat;
		RegResFeatureTags.wifiSms = RegReqFeatureTags.wifiSms;
	}

	public static void updateRegResFeatureTags(String contactHeader) {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "updateRegResFeatureTags");
		// Without a Contact header the response tags are left unchanged.
		if (contactHeader == null) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Contact Header is null. Returning from here");
			return;
		}
		// A request that carried MMTEL allows the next CS procedure again.
		if (RegReqFeatureTags.mmtel) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Resetting CS procedure done flag");
			csProcedureDone = false;
		}
		// If none of the four tags appear, the header is treated as carrying no tag information
		// and the request tags are copied. Otherwise each tag is set by presence; for example, a
		// header with only +g.3gpp.smsip sets wifiSms true and the other three false.
		if (!contactHeader.contains("urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel") && !contactHeader.contains("+g.gsma.rcs.ipcall")
				&& !contactHeader.contains("\"urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.session,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.msg,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.deferred")
				&& !contactHeader.contains("+g.3gpp.smsip")) {
			updateRegResWithRegReq();
		} else {
			if (contactHeader.contains("urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel")) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Registered with MMTEL Feature Tag");
				RegResFeatureTags.mmtel = true;
			} else {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Registered without MMTEL Feature Tag");
				RegResFeatureTags.mmtel = false;
			}
			if (contactHeader.contains("+g.gsma.rcs.ipcall")) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Registered with IPCALL Feature Tag");
				RegResFeatureTags.ipcall = true;
			} else {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Registered without IPCALL Feature Tag");
				RegResFeatureTags.ipcall = false;
			}
			if (contactHeader.contains("\"urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.session,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.msg,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.deferred")) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Registered with Chat Feature Tag");
				RegResFeatureTags.chat = true;
			} else {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Registered without Chat Feature Tag");
				RegResFeatureTags.chat = false;
			}
			if (contactHeader.contains("+g.3gpp.smsip")) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Registered with WIFI SMS Feature Tag");
				RegResFeatureTags.wifiSms = true;
			} else {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Registered without WIFI SMS Feature Tag");
				RegResFeatureTags.wifiSms = false;
			}
		}
	}

	public static boolean hasChatOrCallFeature() {
		// True when either IP-call or chat was accepted; isCellularRegistrationReady needs this
		// false.
		return RegResFeatureTags.ipcall || RegResFeatureTags.chat;
	}

	public static void resetRegResFeatureTags() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "resetRegResFeatureTags");
		// With pull-back, an accepted MMTEL first triggers the CS procedure before the tags are
		// cleared.
		if (RegResFeatureTags.mmtel) {
			if (isPullBackServiceEnabled()) {
				startCSProcedure();
			}
			RegResFeatureTags.mmtel = false;
		}
		RegResFeatureTags.ipcall = false;
		RegResFeatureTags.chat = false;
		RegResFeatureTags.wifiSms = false;
	}

	public static boolean isSmsOverCellularDataEnabled() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "isSMSOverCelluarDataConnectionEnabled");
		boolean mSmsOverDC = Engine.initPlugins().getConfig().getBoolean("configAcs_SMS_OVER_DC", NgnConfigKeys.smsOverDc);
		// Both the voice-over-data feature and the SMS_OVER_DC preference must be on.
		return FeaturesUtil.isVoiceOverDataConnectionEnabled(AppContext.getContext()) && mSmsOverDC;
	}

	public static boolean isSmsOverCellularDataEnabledWhileRoaming() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "isSMSOverCelluarDataConnectionEnabledWhileRoaming");
		boolean mSmsOverDC = Engine.initPlugins().getConfig().getBoolean("configAcs_SMS_OVER_DC", NgnConfigKeys.smsOverDc);
		// Roaming variant; it also requires SMS_OVER_DC.
		return FeaturesUtil.isVoiceOverDataConnectionEnabledWhileRoaming(AppContext.getContext()) && mSmsOverDC;
	}

	public static FeatureCaps getRegReqCellularRCSFeatureTags() {
		// Builds caps with the Wi-Fi calling and Wi-Fi SMS flags always false. It returns null
		// when neither chat nor IP-call is enabled, which callers treat as nothing to register.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "getRegReqCellularRCSFeatureTags");
		Context c = AppContext.getContext();
		FeatureCaps recentfeatCapsSupp = new FeatureCaps();
		recentfeatCapsSupp.isWiFiCallingFeatureEnabled = false;
		recentfeatCapsSupp.isWiFiCallingFeatureEnabled = false;
		recentfeatCapsSupp.isWiFiSMSEnabled = false;
		if (FeaturesUtil.isElloCallingFeatureEnabled(c)) {
			recentfeatCapsSupp.isElloCallingFeatureEnabled = true;
		} else {
			recentfeatCapsSupp.isElloCallingFeatureEnabled = false;
		}
		if (FeaturesUtil.isChatFeatureEnabled(c)) {
			recentfeatCapsSupp.isChatFeatureEnabled = true;
		} else {
			recentfeatCapsSupp.isChatFeatureEnabled = false;
		}
		if (!recentfeatCapsSupp.isChatFeatureEnabled && !recentfeatCapsSupp.isElloCallingFeatureEnabled) {
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "getRegReqCellularRCSFeatureTags(),No feature tags, Skipped Registration");
			recentfeatCapsSupp = null;
		} else {
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "getRegReqCellularRCSFeatureTags()"
					+ "featCapsSupp.isWiFiCallingFeatureEnabled : " + recentfeatCapsSupp.isWiFiCallingFeatureEnabled
					+ " featCapsSupp.isElloCallingFeatureEnabled : " + recentfeatCapsSupp.isElloCallingFeatureEnabled
					+ " featCapsSupp.isWiFiSMSEnabled : " + recentfeatCapsSupp.isWiFiSMSEnabled
					+ " featCapsSupp.isChatFeatureEnabled : " + recentfeatCapsSupp.isChatFeatureEnabled);
		}
		return recentfeatCapsSupp;
	}

	public static FeatureCaps getFeatureCapsSupportedStatus() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "getFeatureCapsSupportedStatus");
		// Wi-Fi caps are used when calling over cellular is on, on networkType 5, or on Wi-Fi with
		// average RSSI at the rove-in threshold and no cellular-first need. For example, Wi-Fi
		// averaging -90 against -75 gets cellular RCS caps only. Caps with no flag set become
		// null.
		int newAVGRssi = computeAvgRssi();
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "newAvgRssi : " + newAVGRssi);
		int networkType = NetworkUtils.getNetworkType();
		FeatureCaps featCapsSupp;
		if (networkType != 5 && !FeaturesUtil.isWiFiCallingEnabledOverCellular()
				&& (networkType != 1
				|| newAVGRssi < Engine.initPlugins().getConfig().getInt2("configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS", NgnConfigKeys.thresholdRoveinConfigSettings)
				|| isCellularFirstNeeded())) {
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Not registering for wifi related caps either because isCellularFirstNeeded = "
					+ isCellularFirstNeeded() + " or connection is = " + NetworkUtils.getNetworkType() + "avgRSSI= " + newAVGRssi);
			featCapsSupp = getRegReqCellularRCSFeatureTags();
		} else {
			featCapsSupp = getWifiOrCellularDataCaps(new FeatureCaps());
			if (featCapsSupp != null && (featCapsSupp.isWiFiCallingFeatureEnabled || featCapsSupp.isWiFiSMSEnabled
					|| featCapsSupp.isElloCallingFeatureEnabled || featCapsSupp.isChatFeatureEnabled)) {
				AppLog.logWarning("SmartChat:RegistrationRulesUtil", " After calling getWifiOrCelluarDataCaps()"
						+ "featCapsSupp.isWiFiCallingFeatureEnabled : " + featCapsSupp.isWiFiCallingFeatureEnabled
						+ " featCapsSupp.isElloCallingFeatureEnabled : " + featCapsSupp.isElloCallingFeatureEnabled
						+ " featCapsSupp.isWiFiSMSEnabled : " + featCapsSupp.isWiFiSMSEnabled
						+ " featCapsSupp.isChatFeatureEnabled : " + featCapsSupp.isChatFeatureEnabled);
			} else {
				AppLog.logWarning("SmartChat:RegistrationRulesUtil", "After calling getWifiOrCelluarDataCaps(),No feature tags, Skipped Registration");
				featCapsSupp = null;
			}
		}
		return featCapsSupp;
	}

	public static void onConfigPullEnded() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter onConfigPullEnded Rove-In");
		reattemptRegistration();
	}

	public static FeatureCaps getWifiOrCellularDataCaps(FeatureCaps mfeatCapsSupp) {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "getWifiOrCelluarDataCaps");
		// A null argument is returned unchanged.
		if (mfeatCapsSupp == null) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "null == mfeatCapsSupp. So returning from here");
			return mfeatCapsSupp;
		}
		Context c = AppContext.getContext();
		boolean defaultMessagingEnabled = isWifiSmsConfigEnabled();
		boolean smsOverCellularEn = isSmsOverCellularDataEnabled();
		boolean dcROaming = isSmsOverCellularDataEnabledWhileRoaming();
		// network types 2, 3 and 4 are cellular data connections, 1 is Wi-Fi
		int networkType = NetworkUtils.getNetworkType();
		// Cellular data types 2 to 4 use the roaming or home caps. Type 1 computes the Wi-Fi caps.
		// Any other type leaves the Wi-Fi flags as passed, false for a new object.
		if (networkType == 4 || networkType == 3 || networkType == 2) {
			if (PhoneStateMonitor.getRoamingState()) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Getting Feature caps supported over Cellular Data in Roaming");
				mfeatCapsSupp = getFeatureCapsOverCellularDataRoaming(mfeatCapsSupp, dcROaming);
			} else {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Getting Feature caps supported over Cellular Data");
				mfeatCapsSupp = getFeatureCapsOverCellularData(mfeatCapsSupp, smsOverCellularEn);
			}
		} else if (networkType == 1) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Getting Feature caps supported over Wi-Fi");
			if (FeaturesUtil.isWiFiCallingEnabled(c)) {
				mfeatCapsSupp.isWiFiCallingFeatureEnabled = true;
				// With pull-back on API 19+, not being the default SMS app with SMS config on
				// withholds Wi-Fi calling.
				if (isPullBackServiceEnabled() && TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp() && defaultMessagingEnabled) {
					mfeatCapsSupp.isWiFiCallingFeatureEnabled = false;
				}
			} else {
				mfeatCapsSupp.isWiFiCallingFeatureEnabled = false;
			}
			if (FeaturesUtil.isWiFiSMSEnabled(c)) {
				mfeatCapsSupp.isWiFiSMSEnabled = true;
				if (FeaturesUtil.isWiFiCallingEnabled(c)) {
					// On API 19+, this keeps Wi-Fi SMS only when the app is the default SMS app
					// and Wi-Fi SMS config is on; without Wi-Fi calling, Wi-Fi SMS is always
					// dropped.
					if (TelephonyUtils.isSdkAtLeast19() && (!TelephonyUtils.isDefaultSmsApp() || TelephonyUtils.isDefaultSmsApp() && !defaultMessagingEnabled)) {
						mfeatCapsSupp.isWiFiSMSEnabled = false;
					}
				} else {
					mfeatCapsSupp.isWiFiSMSEnabled = false;
				}
			} else {
				mfeatCapsSupp.isWiFiSMSEnabled = false;
			}
		}
		if (FeaturesUtil.isElloCallingFeatureEnabled(c)) {
			mfeatCapsSupp.isElloCallingFeatureEnabled = true;
		} else {
			mfeatCapsSupp.isElloCallingFeatureEnabled = false;
		}
		if (FeaturesUtil.isChatFeatureEnabled(c)) {
			mfeatCapsSupp.isChatFeatureEnabled = true;
		} else {
			mfeatCapsSupp.isChatFeatureEnabled = false;
		}
		return mfeatCapsSupp;
	}

	private static FeatureCaps getFeatureCapsOverCellularData(FeatureCaps mfeatCapsSupp, boolean smsOverCellularEn) {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "getFeatureCapsOverCellularData");
		if (mfeatCapsSupp == null) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "null == mfeatCapsSupp. So returning from here");
			return mfeatCapsSupp;
		}
		Context c = AppContext.getContext();
		// Voice over data sets the calling flag, except with pull-back on API 19+ when the app is
		// not default and SMS over data is on. SMS needs SMS over data, voice over data and, on
		// API 19+, the default SMS role.
		if (FeaturesUtil.isVoiceOverDataConnectionEnabled(c)) {
			mfeatCapsSupp.isWiFiCallingFeatureEnabled = true;
			if (isPullBackServiceEnabled() && TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp() && smsOverCellularEn) {
				mfeatCapsSupp.isWiFiCallingFeatureEnabled = false;
			}
		} else {
			mfeatCapsSupp.isWiFiCallingFeatureEnabled = false;
		}
		if (smsOverCellularEn) {
			mfeatCapsSupp.isWiFiSMSEnabled = true;
			if (FeaturesUtil.isVoiceOverDataConnectionEnabled(c)) {
				if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
					mfeatCapsSupp.isWiFiSMSEnabled = false;
				}
			} else {
				mfeatCapsSupp.isWiFiSMSEnabled = false;
			}
		} else {
			mfeatCapsSupp.isWiFiSMSEnabled = false;
		}
		return mfeatCapsSupp;
	}

	private static FeatureCaps getFeatureCapsOverCellularDataRoaming(FeatureCaps mfeatCapsSupp, boolean smsOverCellularEnInRoaming) {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "getFeatureCapsOverCelluarDataRoaming");
		if (mfeatCapsSupp == null) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "null == mfeatCapsSupp. So returning from here");
			return mfeatCapsSupp;
		}
		Context c = AppContext.getContext();
		// Same rules as the home case, using the roaming voice-over-data setting and the roaming
		// SMS flag.
		if (FeaturesUtil.isVoiceOverDataConnectionEnabledWhileRoaming(c)) {
			mfeatCapsSupp.isWiFiCallingFeatureEnabled = true;
			if (isPullBackServiceEnabled() && TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp() && smsOverCellularEnInRoaming) {
				mfeatCapsSupp.isWiFiCallingFeatureEnabled = false;
			}
		} else {
			mfeatCapsSupp.isWiFiCallingFeatureEnabled = false;
		}
		if (smsOverCellularEnInRoaming) {
			mfeatCapsSupp.isWiFiSMSEnabled = true;
			if (FeaturesUtil.isVoiceOverDataConnectionEnabledWhileRoaming(c)) {
				if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
					mfeatCapsSupp.isWiFiSMSEnabled = false;
				}
			} else {
				mfeatCapsSupp.isWiFiSMSEnabled = false;
			}
		} else {
			mfeatCapsSupp.isWiFiSMSEnabled = false;
		}
		return mfeatCapsSupp;
	}

	public static void cancelNotification() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "cancelNotification");
		// Cancels the debug notification id that updateRssi posts, but only when IP calling is
		// disabled.
		if (!FeaturesUtil.isIPCallingEnabled()) {
			mNotificationManager = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			if (mNotificationManager != null) {
				mNotificationManager.cancel(1111);
			}
		}
	}

	public static void showToastForRegFeat(final int feature, final Context c) {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "showToastForRegFeat regFeat Enter");
		// Only at full log level. The callback is posted to the main Looper so it runs on the UI
		// thread whatever thread the caller is on.
		if (AppLog.getLogLevel() == AppLog.levelAll) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					if (AppLibRegistry.callbacks != null) {
						AppLibRegistry.callbacks.showToast(feature, c);
					} else {
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", "AppLibIntf.mAppInstance == null, cannot display toast");
					}
				}
			};
			mainHandler.post(myRunnable);
		}
	}

	public static void updateRegistrationStatus() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "updateRegistrationStatus() enter");
		// Derives the UI status from live registration state, unlike applyRegistrationRules, which
		// judges whether to register. It also records analytics and the benchmark time.
		if (PrefsConfig.Activation.ActivationPolicy.getBlacklistedApp() != ConfigDefaults.appBlacklisted) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "updateRegistrationStatus() device is blacklisted");
			setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_DEVICE_BLACKLISTED);
		} else {
			Context context = AppContext.getContext();
			int networkType = NetworkUtils.getNetworkType();
			// These three checks set a status without returning, and most branches of the chain
			// below then set their own status.
			if (appDeactivated) {
				setCurrentRegStatus(RegistrationStatus.STATUS_DEACTIVATED_UNTIL_REINSTALL);
			}
			String mIMSI;
			if (AppLibRegistry.callbacks.usesImpiIdentity()) {
				mIMSI = TelephonyUtils.getImsiFromImpi(Engine.initPlugins().getConfig().getString("configAcs_IDENTITY_IMPI", NgnConfigKeys.identityImpi));
			} else {
				mIMSI = TelephonyWrapper.getInstance(context).getSubscriberId(0);
			}
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "applyRegistrationRules : IMSI : " + mIMSI);
			if (mIMSI == null) {
				setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
			}
			if (!AppLibRegistry.callbacks.isValidSim()) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Invalid SIM");
				setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
			}
			// Reports a failure to analytics when unregistered, once the retry interval has
			// reached 5 * 60 * 1000 = 300000 ms and the retry timer flag is set.
			if (!SipService.elloCallAvailable && TimerHandler.regRetryInterval >= 5 * 60 * 1000L && SipService.conferenceActive) {
				try {
					AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Calling onRegistrationFailed as Registration is  failed, Tried upto maxtime)");
					AnalyticsUtil.onRegistrationFailed(RegistrationModel.RegistrationStatus.FAILURE,
							Boolean.valueOf(PhoneStateMonitor.getRoamingState()), PhoneStateMonitor.getCellularRssi(), networkType, "REG_FAIL");
				} catch (Exception e) {
					AppLog.logVerbose("SmartChat:RegistrationRulesUtil", "Can't have multiple RegEvents with Status = RUNNING" + e);
				}
			}
			boolean aD = isWifiSmsConfigEnabled();
			if (SipService.elloCallAvailable && RegResFeatureTags.mmtel) {
				try {
					long id = AnalyticsUtil.onRegistrationEvent(RegistrationModel.RegistrationStatus.RUNNING,
							Boolean.valueOf(PhoneStateMonitor.getRoamingState()), PhoneStateMonitor.getCellularRssi(), networkType);
					AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Registration is successfull, calling onRegistrationEvent " + RegistrationRulesUtil.registrationEventId);
					// The event id is kept only when non-zero; later deregistration reports refer
					// to it.
					if (id != 0L) {
						RegistrationRulesUtil.registrationEventId = id;
					}
					AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Registration is successfull, calling onRegistrationEvent " + RegistrationRulesUtil.registrationEventId);
				} catch (Exception e) {
					AppLog.logVerbose("SmartChat:RegistrationRulesUtil", "Can't have multiple RegEvents with Status = RUNNING" + e);
				}
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "App is Registered, so settings registrationstatus as STATUS_REGISTERED");
				setCurrentRegStatus(RegistrationStatus.STATUS_REGISTERED);
			} else if (NetworkUtils.isCellularCallActive(AppContext.getContext()) && isPullBackServiceEnabled()) {
				setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_CS_CALL_ACTIVE);
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Cellular Call Active, setting registration status as STATUS_NOT_REGISTERED_CS_CALL_ACTIVE ");
			} else if (FeaturesUtil.isIPCallingEnabled()) {
				if (!FeaturesUtil.isWiFiCallingEnabledOverCellular() && networkType != 1) {
					setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE);
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "wifi is disconnected, so setting Registration status as STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE");
				} else if (networkType == 1 && !FeaturesUtil.isCurrentWifiAPStatus(context)) {
					if (!NetworkUtils.isWifiEnabled()) {
						setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED);
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", " WiFi not enabled, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
					} else if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
						setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
					} else {
						setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED);
						AppLog.logDebug("SmartChat:RegistrationRulesUtil", " Ap is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
					}
				} else if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp() && isPullBackServiceEnabled()) {
					setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
				} else {
					setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_WIFI_OR_LTE);
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "wifi is disabled, so setting Registration status as STATUS_NOT_REGISTERED_WIFI_OR_LTE");
				}
			} else if (networkType != 1) {
				if (!NetworkUtils.isWifiEnabled()) {
					setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED);
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "wifi is disabled, so setting Registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
				} else {
					setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED);
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "wifi is disconnected, so setting Registration status as STATUS_DEREGISTERED_WIFI_NOT_CONNECTED");
				}
			} else if (!FeaturesUtil.isWiFiCallingFeatureEnabled(AppContext.getContext())) {
				setCurrentRegStatus(RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", " isWiFiCallingFeatureEnabled  is not enabled, setting registration status as STATUS_WIFI_CALLING_NOT_ENABLED");
			} else if (!FeaturesUtil.isCurrentWifiAPStatus(context)) {
				if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
					setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
				} else {
					setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED);
					AppLog.logDebug("SmartChat:RegistrationRulesUtil", " Ap is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
				}
			} else if (socTimerRunning) {
				setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "socTimerRunning is running, setting registration status as STATUS_NOT_REGISTERED_MSG_PROCESSING");
			} else if (!SipService.elloCallAvailable) {
				setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "App deregistered, setting registration status as STATUS_NOT_REGISTERED ");
			} else if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp() && isPullBackServiceEnabled() && aD) {
				setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT " + aD);
			} else if (hysteresisTimerRunning) {
				setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "HystersisTimer  is running, updating the registration status");
			} else if (SipService.reRegisterOnFailure) {
				setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_FORBIDDEN);
			} else {
				// The last branch leaves the status untouched.
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Don't know why we are called, but it is not registered. so use the current");
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "if Registered, it is registered on WifiSms");
			}
			// Logs and clears the benchmark, so the next trigger starts a new measurement.
			if (bechMarkinitTime != 0L) {
				AppLog.logWarning("SmartChat:RegistrationRulesUtil", "BENCHMARKING: time taken for Registration/Deregistration in milliseconds : " + (System.currentTimeMillis() - bechMarkinitTime));
				bechMarkinitTime = 0L;
			}
		}
	}

	// ---- Entries the SIP layer, the timers and the screens call by these names.

	/** Handover targets for startHandover: Wi-Fi is handoverTargetWlan, anything else cellular. */
	public static final int TARGET_WIFI = 1;
	/**
	 * handoverToMobile is 2, which differs from handoverTargetWlan, so startHandover treats it as
	 * a hand-out.
	 */
	public static final int TARGET_CELLULAR = 2;
	public static final int handoverToWlan = TARGET_WIFI;
	public static final int handoverToMobile = TARGET_CELLULAR;

	/** The registration state over cellular data, kept by the SIP layer. */
	public static RegistrationStatus cellularState = RegistrationStatus.STATUS_NOT_REGISTERED;
	/** Set by the timers while a registration is to wait for the next tick. */
	public static boolean deferRegistration = false;
	/** The RSSI sampling period handed to updateRSSIPollInterval. */
	public static int sampleIntervalMs = 3000;
	/** Set while a dialed number waits for the intercept decision. */
	public static boolean interceptPending = false;

	public static boolean isWlanInterface() {
		return getIntfType() == InterfaceType.TYPE_WLAN;
	}

	public static boolean isRegisteredOverWifi() {
		// True only when MMTEL was accepted and the interface is TYPE_WLAN; MMTEL over cellular
		// data gives false.
		return RegResFeatureTags.mmtel && isWlanInterface();
	}

	/** A handover may start only while registered with calling and no handover is under way. */
	public static boolean isHandoverAllowed() {
		return RegResFeatureTags.mmtel && !NgnSipService.isHandoverHandled();
	}

	/** MMS cannot go over Wi-Fi while a Wi-Fi call holds the registration. */
	public static boolean isMmsRestricted() {
		// Returns true whenever the response tags lack Wi-Fi SMS, whatever the call state.
		return !RegResFeatureTags.wifiSms;
	}

	/** The default-SMS promo shows until the user has answered it once. */
	public static boolean isPromoScreenEnabled() {
		// Becomes false once checkNativeClientPeriodically or updateAvgRssiOnCellularData commits
		// the preference after the user gives up the default SMS role.
		return !configPrefs.getBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", false);
	}

	public static boolean isCallInterceptEnabled() {
		return interceptPending;
	}

	public static void setInterceptedNumber(String number) {
		// routeCallOverCellular dials this number and then clears it.
		mMMINumber = number;
	}

	public static RegistrationStatus getCurrentRegStatus() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "getCurrentRegStatus enter");
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Current registration status retured " + currentRegStatus);
		return currentRegStatus;
	}

	public static void setRegistrationStatus(RegistrationStatus regStatus) {
		// With IP calling enabled, five statuses map to their _WIFI_OR_LTE forms; for example,
		// STATUS_DEREGISTERED_WIFI_NOT_CONNECTED becomes STATUS_NOT_REGISTERED_WIFI_OR_LTE. The
		// broadcast is sent even when the value did not change.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "IP Calling Status " + FeaturesUtil.isIPCallingEnabled());
		if (FeaturesUtil.isIPCallingEnabled()) {
			switch (regStatus) {
				case STATUS_CONNECTING:
					currentRegStatus = RegistrationStatus.STATUS_CONNECTING_WIFI_OR_LTE;
					break;
				case STATUS_REGISTERED:
					currentRegStatus = RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE;
					break;
				case STATUS_NOT_REGISTERED_FORBIDDEN:
					currentRegStatus = RegistrationStatus.STATUS_NOT_REGISTERED_FORBIDDEN_WIFI_OR_LTE;
					break;
				case STATUS_NOT_REGISTERED_CS_CALL_ACTIVE:
					currentRegStatus = RegistrationStatus.STATUS_NOT_REGISTERED_CS_CALL_ACTIVE_WIFI_OR_LTE;
					break;
				case STATUS_DEREGISTERED_WIFI_NOT_CONNECTED:
					currentRegStatus = RegistrationStatus.STATUS_NOT_REGISTERED_WIFI_OR_LTE;
					break;
				default:
					currentRegStatus = regStatus;
					break;
			}
		} else {
			currentRegStatus = regStatus;
		}
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Set registration status " + currentRegStatus);
		if (volteCoexistence) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Clearing the notification as volte registration is detected ");
			Notifications.clearSmartchatNotifications(AppContext.getContext());
			Notifications.clearWiFiCallingNotification();
		}
		LocalBroadcastManager.getInstance(SmartChatApplication.getInstance())
				.sendBroadcast(new Intent("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED"));
	}

	public static void setCurrentRegStatus(RegistrationStatus regStatus) {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "setCurrentRegStatus enter: " + regStatus);
		// Repeats are dropped except STATUS_NOT_REGISTERED_AP_NOT_ENABLED, which is always
		// republished. During a call or PS-to-PS handover the change is discarded, not queued, so
		// a later status update must restore it.
		if (currentRegStatus == regStatus && regStatus != RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "current and previous RegStatus are same, and it is not STATUS_NOT_REGISTERED_AP_NOT_ENABLED state, so no need to set currentRegistrationStatus again");
		} else if (!CallControl.isActiveSession2() && !NgnSipService.isPsToPsHandoverOngoing()) {
			setRegistrationStatus(regStatus);
		} else {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Don't change the status as call is active will take care on wifi call end.");
		}
	}

	public static String convertToComplement(String binaryString) {
		// The input must be at most 34 characters. Each bit is flipped by XOR with '1', and 1 is
		// added with a carry loop. For example, "0101" inverts to "1010" and becomes "1011"; an
		// all-zero input such as "00" becomes "11" then "100".
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "convertToComplement");
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < binaryString.length(); i++) {
			result.append(binaryString.charAt(i) ^ "1111111111111111111111111111111111".charAt(i));
		}
		String inverted = result.toString();
		System.out.println("result    :" + inverted);
		int maxLength = inverted.length() - 1;
		int numLength = "1".length() - 1;
		StringBuilder output = new StringBuilder();
		int carry = 0;
		while (maxLength >= 0 || numLength >= 0) {
			if (maxLength >= 0) {
				carry += inverted.charAt(maxLength) - 48;
				maxLength--;
			}
			if (numLength >= 0) {
				carry += "1".charAt(numLength) - 48;
				numLength--;
			}
			int nextCarry = carry >> 1;
			output.append((carry & 1) == 0 ? '0' : '1');
			carry = nextCarry;
		}
		if (carry > 0) {
			output.append('1');
		}
		output.reverse();
		return String.valueOf(output);
	}

	public static String formatDoubleBinary(double value) {
		long intPart = (long) value;
		// The integer part's magnitude is written as at least nine binary digits, followed by the
		// fractional part scaled by 2^25. For example, 2.5 gives "000000010" then "1" followed by
		// 24 zeros.
		return longToBinary(Math.abs(intPart)) + doubleToBinaryString(Double.valueOf(Math.abs(value - intPart))).toString();
	}

	/**
	 * Convert a long to binary representation
	 */
	public static String longToBinary(long in) {
		// Builds the binary digits as a decimal number and pads to nine digits; for example, 5
		// gives "000000101". Zero or negative input gives "000000000", and inputs below 2^19 keep
		// the digits within a long.
		long i = 1L;
		long binary = 0L;
		long num = in;
		while (num > 0L) {
			long rem = num % 2L;
			num /= 2L;
			binary += rem * i;
			i *= 10L;
		}
		return String.format(String.format("%%0%dd", Integer.valueOf(9)), Long.valueOf(binary));
	}

	public static String doubleToBinaryString(Double d) {
		// Scales by 2^25 and truncates, then prints in base 2 without leading zeros. For example,
		// 0.5 gives 2^24, a 1 followed by 24 zeros, while 0.25 gives one digit fewer.
		BigInteger bi = new BigDecimal(d.doubleValue()).multiply(new BigDecimal(2).pow(25)).toBigInteger();
		StringBuilder s = new StringBuilder(bi.toString(2));
		return s.toString();
	}

	public static String padLeft(String string, int length) {
		// Prefixes zeros up to the length; for example, "101" with 5 formats "%02d%s" and gives
		// "00101". Longer strings are returned unchanged.
		return string.length() < length ? String.format("%0" + (length - string.length()) + "d%s", Integer.valueOf(0), string) : string;
	}

	public static String intToBinary(int number) {
		// Digits are accumulated in an int, so inputs below 1024 fit; for example, 6 gives "110".
		// Zero or negative input gives "0".
		int binary = 0;
		int place = 1;
		while (number > 0) {
			int remainder = number % 2;
			number /= 2;
			binary += remainder * place;
			place *= 10;
		}
		return Integer.toString(binary);
	}

	public static void retryRegistration(boolean sim) {
		// A READY result starts rove-in, which applies the rules again; any other result is
		// stored. The sim argument is not read.
		RegistrationStatus regStatus = applyRegistrationRules();
		if (regStatus == RegistrationStatus.STATUS_READY_TO_REGISTER) {
			startRoveIn();
		} else {
			setCurrentRegStatus(regStatus);
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "unable to register.  reg_status: " + regStatus);
		}
	}

	public static void checkTerminateAfterRoveOut(Context context) {
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "isOKToTerminateApp : waitOnRoveOutForTerminate : " + terminateETS);
		// Consumes the flag, but terminates only when the app is also deactivated.
		if (terminateETS) {
			AppLog.logTrace("SmartChat:RegistrationRulesUtil", "UnRegistration OK received for waitOnRoveOutForTerminate . Terminate the app");
			terminateETS = false;
			if (appDeactivated) {
				AppLibRegistry.callbacks.terminateApp(context, false);
			}
		}
	}

	public static void onIPSecTunnelEstablished() {
		// The DPD timer starts in every case, using configAcs_IDLE_DPD seconds (30 gives 30000
		// ms). Registration needs READY rules and non-null caps. A refused request starts the
		// retry timer, and an accepted one shows CONNECTING.
		RegistrationStatus regStatus = applyRegistrationRules();
		FeatureCaps featCapsSupp = getFeatureCapsSupportedStatus();
		int idleDpd = Engine.initPlugins().getConfig().getInt2("configAcs_IDLE_DPD", NgnConfigKeys.defaultIdleDpd);
		TimerHandler.getInstance().manageIpsecDpdTimer(true, idleDpd * 1000);
		if (regStatus == RegistrationStatus.STATUS_READY_TO_REGISTER && featCapsSupp != null) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "reg_status: " + regStatus);
			boolean registered = Engine.initPlugins().getStackSettings().showDialog(false, AppContext.getContext(), featCapsSupp);
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "register: " + registered);
			if (!registered) {
				SipService.conferenceActive = TimerHandler.getInstance().manageRegRetryTimer(true);
			}
			if (registered) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "register so update the status in RegistrationRulesUtil");
				setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
			}
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onIPSecTunnelEstablished Leave");
		} else {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "unable to register.  reg_status: " + regStatus);
		}
	}

	public static void onSipStackStarted() {
		// Same registration step as after the IPsec tunnel, without the DPD timer.
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onSipStackStarted Enter");
		RegistrationStatus regStatus = applyRegistrationRules();
		FeatureCaps featCapsSupp = getFeatureCapsSupportedStatus();
		if (regStatus == RegistrationStatus.STATUS_READY_TO_REGISTER && featCapsSupp != null) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "reg_status: " + regStatus);
			boolean registered = Engine.initPlugins().getStackSettings().showDialog(false, AppContext.getContext(), featCapsSupp);
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "register: " + registered);
			if (!registered) {
				SipService.conferenceActive = TimerHandler.getInstance().manageRegRetryTimer(true);
			} else {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "register so update the status in RegistrationRulesUtil");
				setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
			}
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "onSipStackStarted Leave");
		} else {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "unable to register.  reg_status: " + regStatus);
		}
	}

	public static void onMMICommandProcessingStarted(String number, boolean callPending) {
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Enter onMMICommandProcessingStarted mNumber: " + number);
		// With pull-back, a timer of configAcs_MMICOMMAND_ROVEOUT_TIME seconds is started before
		// deregistering. A pending call is dialled by deregisterMmtell only when pull-back is off
		// and no call is active.
		mMMINumber = number;
		mMMICallPending = callPending;
		if (isPullBackServiceEnabled()) {
			long timeout = Engine.initPlugins().getConfig().getInt2("configAcs_MMICOMMAND_ROVEOUT_TIME", NgnConfigKeys.mmiCommandRoveoutTime) * 1000;
			TimerHandler.getInstance().manageMmiRoveoutTimer(true, timeout);
		}
		deregisterMmtell();
	}

	public static void onMMICallProcessingStarted(String number) {
		AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Enter onMMICallProcessingStarted mNumber: " + number);
		// Records the number but leaves mMMICallPending as it was.
		mMMINumber = number;
		deregisterMmtell();
	}

	public static boolean isSocTimerRunning() {
		return socTimerRunning;
	}

	public static void routeCallOverCellular() {
		AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Enter routeCallOverCellular");
		// Dual-SIM devices dial on slot 0 and select that slot; otherwise the callbacks place the
		// call. The number is cleared afterwards, so a second call does nothing.
		if (mMMINumber != null) {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "routeCallOverCellular call AppLibIntf.mAppInstance.routeCallOverCellular mmiNumber :" + mMMINumber);
			if (TelephonyUtils.isMultiSimSupported()) {
				AppLog.logDebug("SmartChat:RegistrationRulesUtil", "routeCallOverCellular is called for dual SIM");
				DualSimCallRouter.getInstance(AppContext.getContext()).placeCall(AppContext.getContext(), mMMINumber, 0);
				TelephonyUtils.rescheduleAlarm(AppContext.getContext());
				TelephonyUtils.setSelectedSimSlot(0);
			} else {
				AppLibRegistry.callbacks.routeCallOverCellular(mMMINumber, true);
			}
			mMMINumber = null;
		} else {
			AppLog.logDebug("SmartChat:RegistrationRulesUtil", "Not able to route the call over cellular because mmiNumber is " + mMMINumber);
		}
	}

	public static void deregisterAppOnTokenExpiry() {
		// Roves out only while the token-expired flag is set; roveOut then deregisters and returns
		// before any re-registration.
		if (configPrefs.getBoolean(NgnConfigKeys.flagTokenExpiredKey, false)) {
			AppLog.logWarning("SmartChat:RegistrationRulesUtil", "Enter deregisterAppOnTokenExpiry. App will dereg");
			roveOut();
		}
	}

	public static void reportNetworkDeregistration() {
		// The reason reflects the cause: coexistence, or loss of the network.
		if (volteCoexistence) {
			AnalyticsUtil.onDeRegistrationEvent(registrationEventId, RegistrationModel.RegistrationStatus.SUCCESS, registrationStatus, "DEREG_COEX");
		} else {
			AnalyticsUtil.onDeRegistrationEvent(registrationEventId, RegistrationModel.RegistrationStatus.SUCCESS, registrationStatus, "DEREG_LOSS");
		}
	}

	public static void reportDeregistration() {
		// The reason is chosen in order: Wi-Fi calling turned off by the user, then Wi-Fi
		// disconnected, otherwise a rove.
		if (!Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfigKeys.wifiCallingSettingsPrefs)) {
			AnalyticsUtil.onDeRegistrationEvent(registrationEventId, RegistrationModel.RegistrationStatus.SUCCESS, registrationStatus, "DEREG_USER");
		} else if (!NetworkUtils.isWifiConnected()) {
			AnalyticsUtil.onDeRegistrationEvent(registrationEventId, RegistrationModel.RegistrationStatus.SUCCESS, registrationStatus, "DEREG_LOSS");
		} else {
			AnalyticsUtil.onDeRegistrationEvent(registrationEventId, RegistrationModel.RegistrationStatus.SUCCESS, registrationStatus, "DEREG_ROVE");
		}
	}

	private static class NativeClientCheckThread extends Thread {
		@Override
		public void run() {
			// Runs the detection off the caller's thread; a detected native client blacklists and
			// deactivates.
			boolean result = NativeClientUtils.isNativeClientDetected();
			if (AppLogger.infoLogging) {
				AppLogger.logInfo("SmartChat:RegistrationRulesUtil", "Native client detected: " + result);
			}
			if (result) {
				RegistrationRulesUtil.blacklistAndDeactivate();
			}
		}
	}

	public static class FeatureCaps {
		/**
		 * Wanted feature set passed to registration. A null FeatureCaps, rather than all-false
		 * flags, means nothing to register.
		 */
		public boolean isChatFeatureEnabled = false;
		public boolean isWiFiCallingFeatureEnabled = false;
		public boolean isElloCallingFeatureEnabled = false;
		public boolean isWiFiSMSEnabled = false;
	}

	/*
	 * Feature tags accepted by the registration response
	 */
	public static class RegResFeatureTags {
		/**
		 * Written by updateRegResFeatureTags from the Contact header, or copied from the request
		 * tags. resetRegResFeatureTags and onAvgRSSIRoveIn clear stale values.
		 */
		public static boolean mmtel = false;
		public static boolean chat = false;
		public static boolean ipcall = false;
		public static boolean wifiSms = false;
		public static boolean otherFeature = false;
	}

	/*
	 * Feature tags sent in the registration request
	 */
	public static class RegReqFeatureTags {
		/**
		 * Read by updateRegResWithRegReq and updateRegResFeatureTags; the only writes in this
		 * class clear mmtel after a pull-back CS procedure.
		 */
		public static boolean mmtel = false;
		public static boolean chat = false;
		public static boolean ipcall = false;
		public static boolean wifiSms = false;
		public static boolean otherFeature = false;
	}
}
