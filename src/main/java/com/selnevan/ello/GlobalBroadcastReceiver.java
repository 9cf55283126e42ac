/*
 * Receives connectivity, phone-state, SIM, airplane-mode and app-defined alarm broadcasts and
 * routes each one by its action string. Most timer alarms go unchanged to NgnRegistrationService:
 * the received intent is retargeted to that class and started as a service. A few actions are
 * handled inline: the stack-hang check, SIM rules, notification taps, toasts, and the USSD,
 * line-busy and doze-wake timers. Services started from here report completion through
 * finishNewDayEventService and finishWorkerService. Those two stop a service only for the given
 * startId. While the engine is not started, only the notification-tap action is processed.
 */
package com.selnevan.ello;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.sonus.wificalling.R;
import com.ixvolia.ello.incallui.TelephoneService;
import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.ixvolia.ello.ui.HackView;
import com.ixvolia.ello.ui.Notifications;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.SmartChatAppInterface;
import com.selnevan.ello.analytics.AnalyticsManager;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.mms.MmsIntentUtils;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.services.messaging.intents.MessagingIntents;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

/**
 * Broadcast receiver for rove in/out, timer alarms and system events
 */
public class GlobalBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = "SmartChat:GlobalBroadcastReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        
        //garbage collect
        Runtime.getRuntime().gc();
        
        
        // Every other broadcast returns here while the engine is not started, so it is dropped and
        // not kept for later. The notification action passes through so that a tap can still be
        // answered by Notifications.handleEngineNotStarted below.
        if(!Engine.initPlugins().isStarted()
        		&& !"com.selnevan.ello.ACTION_NOTIFICATION_INTENT".equals(intent.getAction()))
        	return;
        
    	AppLog.logWarning(TAG,"onReceive GlobalBroadcastReceiver Action :"+intent.getAction());
        handleBroadcastIntent(intent, context);
    
    }

    /**
     * Dispatches on the exact action string through a single if/else chain, so only the first
     * matching branch runs and an unmatched action does nothing. The action is dereferenced
     * without a null check, so the intent must carry an action.
     */
    private void handleBroadcastIntent(Intent intent, Context context){
        String action    = intent.getAction();
        // Ensures the JNI library is loaded before any branch below dispatches into the engine.
        if(!Engine.initPlugins().isJniLibLoaded())
		{
        	AppLog.logWarning(TAG, "JNI library not loaded, load the library");
			Engine.initPlugins().loadJniLibrary();
		}
        // All three network actions funnel into the same call, so one network change that fires
        // several of these broadcasts calls onConnectivityChanged once per broadcast.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
        {
            AppLog.logDebug(TAG, "processBroadcastIntent : android.net.conn.CONNECTIVITY_CHANGE");
            Engine.initPlugins().getSipSettings().onConnectivityChanged();
        }
        else if(action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        {
        	// The state is passed as null when the EXTRA_STATE extra is absent, so
        	// handlePhoneStateChanged receives null in that case.
        	CallControl.handlePhoneStateChanged(intent.hasExtra(TelephonyManager.EXTRA_STATE) ? intent.getStringExtra(TelephonyManager.EXTRA_STATE) : null);
        }
        else if(action.equals("com.selnevan.ello.ALARM_REGISTRATION_RETRY"))
        {
            // Reusing the received intent keeps its action and extras, so NgnRegistrationService
            // sees the original alarm action and decides what to do with it. The same pattern
            // repeats for the other registration alarms below.
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        }
        else if(action.equals("com.selnevan.ello.ALARM_HYSTERESIS_TIMER"))
        {
            AppLog.logWarning(TAG, "hystersis timer triggered");
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        }
        else if(action.equals("com.selnevan.ello.ALARM_RECEIVED_REFRESH"))
        {
        	intent.setClass(context, NgnRegistrationService.class);
        	startRegistrationService(context, intent);
		}
        else if(action.equals("com.selnevan.ello.ALARM_SUBSCRIBE_RECEIVED_REFRESH"))
		{
        	AppLog.logDebug(TAG, "INTENT_ALARM_SUBSCRIBE_RECEIVED_REFRESH");
			intent.setClass(context,NgnRegistrationService.class);
			startRegistrationService(context, intent);
		}
        else if(action.equals("com.selnevan.ello.ALARM_STACK_STOP"))
        {
        	NgnSipStack pSipStack = Engine.initPlugins().getStackSettings().getConfig();
        	// A null config means there is no stack to check, which is logged as stopped.
        	if(pSipStack != null)
        	{
	            NgnSipStack.StackState currentSipState = pSipStack.getState();
	            AppLog.logDebug(TAG, "INTENT_ALARM_STACK_STOP  Stack State = " + currentSipState);
	            AppLog.logDebug(TAG, "INTENT_ALARM_STACK_STOP  IPSEC State = " + pSipStack.getTunnelState());
	            // Acts as a watchdog: when this alarm fires and the stack is still starting or
	            // stopping, or the tunnel is still closing or ongoing, the stack is treated as
	            // hung. In that case the whole app is terminated.
	            if((currentSipState == NgnSipStack.StackState.STOPPING|| currentSipState == NgnSipStack.StackState.STARTING) || 
	            		(pSipStack.getTunnelState() == NgnSipStack.TunnelState.TUNNEL_CLOSING || pSipStack.getTunnelState() == NgnSipStack.TunnelState.TUNNEL_ONGOING))
	            {
	            	AppLog.logTrace(TAG, "!-- SIP STACK IS HUNG - KILING THE APP --!");
	            	AppLog.logWarning(TAG, "Stack Stop fired"); 
	            	IxvoliaAppUtils.terminateApp(context, true, false);
	            }
        	}
        	else
        	{
        		AppLog.logDebug(TAG, "INTENT_ALARM_STACK_STOP  SipStack is stopped");
        	}
        }
        else if(action.equals("com.selnevan.ello.ALARM_QOS_UPDATE_MISSED"))
        {
        	
        	AppLog.logDebug(TAG, "INTENT_ALARM_QOS_UPDATE_MISSED");
        	intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        	
        }
        else if (action.equals("com.selnevan.ello.ALARM_SOC_TIMER")) {
        	 AppLog.logWarning(TAG, "Alex - GBR, INTENT_ALARM_SOC_TIMER");
             // First tells the MMS library its connection has ended by handing it a freshly built
             // MMS_CONNECTION_ENDED intent. Then the SOC alarm itself is forwarded to the
             // registration service.
             MmsIntentUtils.receiveMmsIntent(context, new Intent("com.ixvolia.mmslib.MMS_CONNECTION_ENDED"));
            AppLog.logWarning(TAG, "SOC timer triggered");
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        }
        else if (action.equals("com.selnevan.ello.ACTION_ANALYTICS_SUMMARY_SUBMIT")) {
        	AppLog.logWarning(TAG, "AnalyticsAlarm fired");
        	AnalyticsManager.dispatchAnalyticsTask();
        }
        else if (action.equals("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS")) {
            
        	AppLog.logDebug(TAG, "OnNewDayEvent intent");
			// Retargets the intent to NewDayEventService, which handles it on a background thread
			// and stops itself through finishNewDayEventService. Unlike the registration alarms,
			// this start is not skipped while the app is restarting.
			intent.setClass(context, NewDayEventService.class);
			AppLog.logWarning(TAG, "AlarmNewDayEventAlarm fired");
			startNewDayEventService(context, intent);
			
        }
        else if (action.equals("com.selnevan.ello.WIFI_RP_ACK_TIMEOUT")) {
        	AppLog.logDebug(TAG, "onReceive: com.kinetolib.ims.INTENT_ALARM_WIFI_RP_ACK_TIMEOUT");
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        }
        else if (action.equals("com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER")) {
            AppLog.logDebug(TAG, "Activtion Version Validity triggered");
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        }
        else if( action.equals("com.selnevan.ello.ALARM_IPSEC_DPD")){
            AppLog.logDebug(TAG, "IPSEC DPD trigerred");
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        }
        else if (action.equals("com.selnevan.ello.ALARM_TOKEN_VALIDITY_TIMER")) {
            AppLog.logDebug(TAG, "Activtion Token Validity triggered");
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        }
        else if (action.equals("com.selnevan.ello.ALARM_CD_EXPIRY_TIMER")) {
        	// Acts only while ConfigPullManager reports the CD timer as running, so a late or
        	// repeated expiry alarm is ignored.
        	if(ConfigPullManager.getInstance().cdTimerRunning){
        		AppLog.logDebug(TAG, "CD Timer Expiry Alarm triggered");
        		ConfigPullManager.getInstance().onCdTimerExpiry();
        	}else{
        		AppLog.logDebug(TAG, "CD Timer expiry already triggered. Ignoring the intent");
        	}
        }
        else if (action.equals("com.selnevan.ello.CALL_WAITING_TIMER")){
            AppLog.logDebug(TAG, "onReceive: com.kinetolib.ims.INTENT_CALL_WAITING_TIMER");
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        }
        else if( action.equals("com.selnevan.ello.ALARM_KEEP_ALIVE")){
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        }
        else if( action.equals("com.selnevan.ello.ALARM_KEEP_ALIVE_MISSED")){
            intent.setClass(context, NgnRegistrationService.class);
            startRegistrationService(context, intent);
        }
        else if(action.equals("com.selnevan.ello.TOAST_DISPLAY_MSG_BARRED"))
        {
        	AppLog.logDebug(TAG, "processBroadcastIntent: com.selnevan.ello.TOAST_DISPLAY_MSG_BARRED");
        	// The toast text comes entirely from the broadcast's "display-text" extra.
        	Toast.makeText(context, intent.getStringExtra("display-text"),
                    Toast.LENGTH_LONG).show();
	    }
        else if(action.equals(Intent.ACTION_SIM_STATE_CHANGED))
        {
            AppLog.logDebug(TAG, "intent.getStringExtra('ss')= "+intent.getStringExtra("ss"));
            // The result is an int matched against the values named in the case comments below;
            // any other value falls into the default branch and changes nothing.
            int simCheck = TelephonyUtils.performSimCheck(TelephonyUtils.SimCheckType.REGSITRATION_SIM_CHECK, null);

			RegistrationRulesUtil.RegistrationStatus regStatus = RegistrationRulesUtil.getCurrentRegStatus();
			AppLog.logDebug(TAG, "regStatus : " + regStatus + " simCheck : " + simCheck);
			// The outcome depends on both the SIM check and whether registration is in either
			// registered state. Example: SIM OK while unregistered flushes pending SMS and
			// reattempts registration. SIM not OK while registered hangs up any active call and
			// roves out on a worker thread.
			if (regStatus != RegistrationRulesUtil.RegistrationStatus.STATUS_REGISTERED
					&& regStatus != RegistrationRulesUtil.RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE) {
				AppLog.logDebug(TAG, "Device not in Registered state");
				switch (simCheck)
				{
					case 1: // SIM_CHECK_OK
						AppLog.logDebug(TAG, "SIM_CHECK_OK : Display WFC Settings screen and reattempt registration");
						// resumePending is set to true only on a SIM OK result and to false on
						// every other recognized result; the default branch leaves it as it was.
						SipService.resumePending = true;
						// Pending SMS are sent only when a network operator is set, no send is
						// already running, and the messaging config is enabled.
						if (SendPendingSms.isNetworkOperatorSet(context)) {
							if (!SendPendingSms.sending &&
									SmartChatApplication.getBoolRes(R.bool.config_isMessagingSupported_default)) {
								SendPendingSms.sendPendingSms();
							}
						} else {
							AppLog.logDebug(TAG, " doesnot have cellular connectivity hence do not send pending SMS ");
						}
						// Only the unregistered branch reattempts registration on SIM OK; when
						// already registered, nothing more is done.
						RegistrationRulesUtil.reattemptRegistration();
						break;

					case 0: // SIM_CHECK_NOT_OK
						AppLog.logDebug(TAG, "SIM_CHECK_NOT_OK : rove out");
						SipService.resumePending = false;
						Notifications.clearWiFiCallingNotification();
						// With no registration there is no Wi-Fi call to hang up, so this path
						// clears the notification and roves out directly on the receiver thread.
						RegistrationRulesUtil.roveOut();
						break;

					case -1: // SIM_CHECK_UNKNOWN_SIM
						AppLog.logTrace(TAG, "SIM_CHECK_UNKNOWN_SIM : terminate app");
						SipService.resumePending = false;
						// An unknown SIM terminates the app whether or not the device is
						// registered.
						IxvoliaAppUtils.terminateApp(context, false, false);
						break;

					default:
						AppLog.logDebug(TAG, "SIM in weird State");
						break;
				}
			} else {
				AppLog.logDebug(TAG, "Device in Registered state");
				switch (simCheck) {
					case 1: // SIM_CHECK_OK
						AppLog.logTrace(TAG, "SIM_CHECK_OK : return");
						SipService.resumePending = true;
						if (SendPendingSms.isNetworkOperatorSet(context)) {
							if (!SendPendingSms.sending &&
									SmartChatApplication.getBoolRes(R.bool.config_isMessagingSupported_default)) {
								SendPendingSms.sendPendingSms();
							}
						} else {
							AppLog.logDebug(TAG, " doesnot have cellular connectivity hence do not send pending SMS ");
						}
						break;

					case 0: // SIM_CHECK_NOT_OK
						AppLog.logDebug(TAG, "SIM_CHECK_NOT_OK : hangup and roveout");
						SipService.resumePending = false;
						// Hang-up and rove-out run on a separate thread; regStatus is captured
						// here and passed along.
						hangUpAndReregister(regStatus);
						break;

					case -1: // SIM_CHECK_UNKNOWN_SIM
						AppLog.logTrace(TAG, "SIM_CHECK_UNKNOWN_SIM : terminate app");
						SipService.resumePending = false;
						IxvoliaAppUtils.terminateApp(context, false, false);
						break;

					default:
						AppLog.logDebug(TAG, "SIM in weird State");
						break;
				}
			}
        }

		else if ((action.equals(MessagingIntents.NOTIFICATION_UPDATE_ACTION))
				 && SmartChatApplication.getBoolRes(R.bool.config_isMessagingSupported_default) ||
                action.equals("com.selnevan.ello.INTENT_SETTINGS_CHANGE")) {
			// Operator precedence matters: && binds tighter than ||. So INTENT_SETTINGS_CHANGE is
			// always forwarded to NgnWorkerService, while NOTIFICATION_UPDATE_ACTION is forwarded
			// only when messaging is supported.
			intent.setClass(context, NgnWorkerService.class);
			startWorkerService(context, intent);
		}
		
        else if (action.equals("com.selnevan.ello.ACTION_NOTIFICATION_INTENT")) {
        	// No activity is launched while recovery confirmation from the user is pending
            if(RecoveryOptionUI.isRecoveryPending){
            	AppLog.logWarning(TAG, "Recovery confirmation from user is pending so return from here");
            }else{
	            // The engine state is checked again here because this action is the one that
	            // bypasses the startup check in onReceive.
	            if(Engine.initPlugins().isStarted()){
	            	boolean isOpenCDV = intent.getBooleanExtra("open_cdv", false);
	            	boolean isOpenGCDV = intent.getBooleanExtra("open_gcdv", false);
	            	AppLog.logWarning(TAG, "isOpenGCDV : " + isOpenGCDV);
	            	AppLog.logWarning(TAG, "isOpenCDV : " + isOpenCDV);
	                // If both open_cdv and open_gcdv are true, open_cdv wins; with neither,
	                // startClvActivity is used.
	                if(isOpenCDV){                
	                    SmartChatAppInterface.getInstance().startCdvActivity(context, intent);
	                }else if(isOpenGCDV){                
		            	SmartChatAppInterface.getInstance().startGcdvActivity(context, intent);
		            }else {
	                    SmartChatAppInterface.getInstance().startClvActivity(context);
	                }   
	            }else{
	                AppLog.logDebug(TAG, "Engine is not started");
	                Notifications.handleEngineNotStarted(context);
	            }
            }
		}else if (action.contains("com.ixvolia.mmslib")) {
		    AppLog.logDebug(TAG, "processBroadcastIntent: com.kineto.mmslib intent");
			// Matched by substring, so any action containing the MMS library prefix is handed to
			// MmsIntentUtils.
			MmsIntentUtils.receiveMmsIntent(context, intent);
		}
		else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
			// Package replacement is only logged, and it reaches here only when the engine is
			// already started.
			AppLog.logDebug(TAG, "INTENT_MY_PACKAGE_REPLACED");
		}
		else if (action.equals("com.selnevan.ello.ALARM_USSD_EXPIRY_TIMER")) {
			AppLog.logWarning(TAG, "processBroadcastIntent : Dismiss USSD progress bar ");
			Intent dismissUSSDProgress = new Intent("com.selnevan.ello.DISMISS_USSD_PROGRESS");
			// Converts the USSD expiry alarm into a separate DISMISS_USSD_PROGRESS broadcast for
			// any receiver listening for it.
			context.sendBroadcast(dismissUSSDProgress);
		}else if (action.equals("com.selnevan.ello.ALARM_CALL_ROUTE_EXPIRY_TIMER")) {

			AppLog.logWarning(TAG, "INTENT_CALL_ROUTE_EXPIRY_TIMER");
			// The call-route expiry alarm only clears the pending-alarm flag in TelephonyUtils.
			TelephonyUtils.setAlarmPending(false);
		}else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
			int airplaneState = 0; 
			 // Airplane mode moved from Settings.System to Settings.Global in API 17, so the value
			 // is read from the table the running SDK uses; a missing setting reads as 0.
			 if(!TelephonyUtils.isSdkAtLeast17()){
			 airplaneState = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
			 }else {
				 airplaneState = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
			}
			AppLog.logWarning(TAG, "Airplane mode changed : " + airplaneState );
			// Only leaving airplane mode (value 0) restarts registration; entering it is just
			// logged.
			if(airplaneState == 0){
				intent.setClass(context, NgnRegistrationService.class);
	            startRegistrationService(context, intent);
			}
		}else if (action.equals("com.selnevan.ello.ALARM_LINE_BUSY_TIMER")) {
			AppLog.logWarning(TAG, "INTENT_LINE_BUSY_TIMER TRIGGERED");
			Intent intentLineBusyTimerTriggered = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_LINE_BUSY");
			// Starts TelephoneService with the line-busy action through the application context,
			// not the receiver's context.
			intentLineBusyTimerTriggered.setClass(SmartChatApplication.getContext(), TelephoneService.class);
	        SmartChatApplication.getContext().startService(intentLineBusyTimerTriggered);
		}
		else if(action.equals("com.selnevan.ello.ALARM_HACK_TIMER"))
		{
			// HackView is started only when Wi-Fi calling is enabled and the current access point
			// status check passes; both other cases are only logged.
			if(!FeaturesUtil.isWiFiCallingEnabled(context))
				AppLog.logWarning(TAG, "WFC OFF");
			else if(FeaturesUtil.isWiFiCallingEnabled(context) && !FeaturesUtil.isCurrentWifiAPStatus(context))
				AppLog.logWarning(TAG, "WFC ON, Connected AP is disabled");
			else
			{
				AppLog.logWarning(TAG, "INTENT_ALARM_HACK_TIMER_EXPIRY - Attempt to wake system to reset doze timer");
				AppLog.logDebug(TAG, "start HackViewActivity");
				Intent i = new Intent(context, HackView.class);
				// A receiver context has no activity task, so NEW_TASK is required to start an
				// activity from here.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			
		}

        	else if (action.equals("com.selnevan.ello.ALARM_DEFAULT_MSG_CHK")) {
        		AppLog.logWarning(TAG, "INTENT_ALARM_DEFAULT_MSG_CHK triggered");
        		intent.setClass(context, NgnRegistrationService.class);
        		startRegistrationService(context, intent);
        	}
    }

    /**
     * Every registration-bound intent passes through here. While IxvoliaAppUtils reports that the
     * app is restarting, the intent is dropped, not deferred.
     */
    private static void startRegistrationService(Context context, Intent intent) {
        AppLog.logDebug(TAG, "Enter startRegistrationService");
        if((!IxvoliaAppUtils.isAppRestarting())){   
        	context.startService(intent);
        }else{
            AppLog.logDebug(TAG,"App is restarting,Please wait");
        }
    }
    
    private static void startNewDayEventService(Context context, Intent intent) {
	AppLog.logDebug(TAG, "Enter startNewDayEventService");			
      context.startService(intent);
  }
    
    /**
     * stopSelfResult stops the service only when startId is its most recent start request. So
     * while newer intents are queued, the service keeps running.
     */
    public static void finishNewDayEventService(Service intentService, int startId) {
	AppLog.logDebug(TAG, "Enter finishNewDayEventService");			
      if (intentService.stopSelfResult(startId)) {
    	  AppLog.logDebug(TAG, "finishNewDayEventService is successful");	
      }
  }
    
    public static void startWorkerService(Context context, Intent intent) {
        AppLog.logDebug(TAG, "Enter startWorkerService");
        context.startService(intent);
    }
	
	/**
	 * Same startId rule as finishNewDayEventService, for services started through
	 * startWorkerService.
	 */
	public static void finishWorkerService(Service intentService, int startId) {
		AppLog.logDebug(TAG, "Enter finishWorkerService");
		if (intentService.stopSelfResult(startId))
			AppLog.logDebug(TAG, "finishWorkerService is successful");
	}

	/**
	 * Runs on a new thread so that hanging up calls does not block onReceive. The regStatus test
	 * repeats the caller's registered condition, so when reached from the registered branch
	 * roveOut always runs after any hang-up.
	 */
	private void hangUpAndReregister(final RegistrationRulesUtil.RegistrationStatus regStatus) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (CallControl.isActiveSession2()) {
					AppLog.logWarning(TAG, "Wi-Fi Call is in progress. Hanging up the call");
					NgnAVSession.hangupCalls();
				}
				if (regStatus == RegistrationRulesUtil.RegistrationStatus.STATUS_REGISTERED ||
						regStatus == RegistrationRulesUtil.RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE) {
					RegistrationRulesUtil.roveOut();
				}
			}
		}).start();
	}
}
