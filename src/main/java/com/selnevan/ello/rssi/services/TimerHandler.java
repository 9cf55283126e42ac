/*
 * Schedules and cancels the app's AlarmManager alarms, and runs the handlers for expiry codes that
 * IxvoliaTimerService sends back. Each timer follows the same pattern: a private manageAlarm…
 * method arms or cancels one static PendingIntent, and a public wrapper logs and delegates to it.
 * start() creates a background HandlerThread and passes its Messenger to IxvoliaTimerService. The
 * service's Messenger comes back as message code 2 and is stored in servicePostman, which
 * sendMessage() needs before any IPC request can be delivered. Flags kept in SipService and
 * RegistrationRulesUtil stop some timers from being scheduled twice.
 */
package com.selnevan.ello.rssi.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.ChatResender;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

/**
 * Schedules the app's AlarmManager timers and dispatches their expiries. Each alarm fires a
 * broadcast with its own action. Message codes arriving on the IncomingHandler thread are mapped
 * to SIP, registration and analytics handlers. IPC-style requests are forwarded as messages to
 * IxvoliaTimerService through servicePostman.
 */
public class TimerHandler
{
	/**
	 * Wraps the IncomingHandler and is handed to IxvoliaTimerService in start(), so the service
	 * can post expiry codes back to this process.
	 */
	private Messenger localMessenger;
	
	/**
	 * Set only by handleMessage code 2; until then sendMessage() cannot deliver anything and
	 * restarts the handler instead.
	 */
	private static Messenger servicePostman;// Messenger object to send messages to

	/**
	 * Absolute deadline on the SystemClock.elapsedRealtime() clock for the alarm shared by the
	 * MMI, MMS and SMS timers. The three methods compare against it so that only the latest
	 * deadline stays armed.
	 */
	private static long socEndTime = 0;
	private Looper handlerLooper;
	/**
	 * Every PendingIntent below uses request code 0 and flags 0 and differs only by action.
	 * Android tells PendingIntents apart by Intent.filterEquals, so the actions alone keep the
	 * alarms independent. Because these are created during static initialisation,
	 * AppContext.getContext() must already return a context when TimerHandler is first used.
	 */
	static Intent defaultMsgCheckIntent = new Intent(
			"com.selnevan.ello.ALARM_DEFAULT_MSG_CHK");
	private static final PendingIntent defaultMsgCheckPendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(), 0,
					defaultMsgCheckIntent, 0);

	static Intent keepAliveIntent = new Intent(
			"com.selnevan.ello.ALARM_KEEP_ALIVE");
	private static final PendingIntent keepAlivePendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(), 0,
					keepAliveIntent, 0);
	
	static Intent keepAliveMissedIntent = new Intent(
			"com.selnevan.ello.ALARM_KEEP_ALIVE_MISSED");
	private static final PendingIntent keepAliveMissedPendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(), 0,
					keepAliveMissedIntent, 0);

	static Intent hysteresisIntent = new Intent(
			"com.selnevan.ello.ALARM_HYSTERESIS_TIMER");
	static final PendingIntent hysteresisPendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(), 0,
					hysteresisIntent, 0);

	static Intent regRetryIntent = new Intent(
			"com.selnevan.ello.ALARM_REGISTRATION_RETRY");
	private static final PendingIntent regRetryPendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(),
					0, regRetryIntent, 0);
	/**
	 * Base of the registration retry backoff in milliseconds. Each scheduled retry doubles it and
	 * then applies jitter, and the jittered value is stored back here as the base for the next
	 * doubling. updateRegRetryInterval() overwrites it.
	 */
	public static long regRetryInterval = 5000L;


	static Intent regRefreshIntent = new Intent(
			"com.selnevan.ello.ALARM_RECEIVED_REFRESH");
	private static final PendingIntent regRefreshPendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(),
					0, regRefreshIntent, 0);

	static Intent socTimerIntent = new Intent("com.selnevan.ello.ALARM_SOC_TIMER");
	private static final PendingIntent socTimerPendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(),
					0, socTimerIntent, 0);

	static Intent wifiRpAckTimeoutIntent = new Intent(
			"com.selnevan.ello.WIFI_RP_ACK_TIMEOUT");
	private static final PendingIntent wifiRpAckPendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(), 0,
					wifiRpAckTimeoutIntent, 0);

	static Intent subscribeRefreshIntent = new Intent(
			"com.selnevan.ello.ALARM_SUBSCRIBE_RECEIVED_REFRESH");
	private static final PendingIntent subscribeRefreshPendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(),
					0, subscribeRefreshIntent, 0);

	static Intent stackStopIntent = new Intent(
			"com.selnevan.ello.ALARM_STACK_STOP");
	private static final PendingIntent stackStopPendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(), 0,
					stackStopIntent, 0);

	static Intent ipsecDpdIntent = new Intent(
			"com.selnevan.ello.ALARM_IPSEC_DPD");
	private static final PendingIntent ipsecDpdPendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(), 0,
					ipsecDpdIntent, 0);

	static Intent qosUpdateMissedIntent = new Intent(
			"com.selnevan.ello.ALARM_QOS_UPDATE_MISSED");
	private static final PendingIntent qosUpdatePendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(), 0,
					qosUpdateMissedIntent, 0);

	static Intent callWaitingIntent = new Intent(
			"com.selnevan.ello.CALL_WAITING_TIMER");
	private static final PendingIntent callWaitingPendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(), 0,
					callWaitingIntent, 0);

	static Intent engineNotStartedIntent = new Intent(
			"com.selnevan.ello.ALARM_ENGINE_NOT_YET_STARTED");
	private static final PendingIntent engineNotStartedPendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(), 0,
					engineNotStartedIntent, 0);


	static Intent analyticsSummaryIntent = new Intent(
			"com.selnevan.ello.ACTION_ANALYTICS_SUMMARY_SUBMIT");	
	private static final PendingIntent analyticsSummaryPendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(), 0,
					analyticsSummaryIntent, 0);

	static Intent versionValidityIntent = new Intent(
			"com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER");
	private static final PendingIntent versionValidityPendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(), 0,
					versionValidityIntent, 0);

	private static Intent appRestartIntent = new Intent(
			"com.selnevan.ello.ALARM_APP_RESTART_TIMER");
	private static final PendingIntent appRestartPendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(), 0,
					appRestartIntent, 0);

	static Intent newDayEventIntent = new Intent(
			"com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS");	
	private static final PendingIntent newDayEventPendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(), 0,
					newDayEventIntent, 0);

	/**
	 * Runs on the HandlerThread created in start(); replaced each time start() runs.
	 */
	private IncomingHandler handler;

		
	/**
	 * Forwards a request code to IxvoliaTimerService and returns true only if Messenger.send
	 * succeeded. While servicePostman is still null, the message is not queued. The handler is
	 * started again and false is returned, so the caller's request is lost and must be repeated.
	 */
	private boolean sendMessage(int cType, int arg1, Object obj){
		boolean bReturn = false;
		// Each call on this path runs start() again, which creates another HandlerThread and sends
		// another start intent to the service.
		if (servicePostman == null){
			TimerHandler.getInstance().start();
		}else{
			// Message.obtain reuses a pooled Message. Ownership passes to the receiving side after
			// send.
			Message alarmMsg = Message.obtain();
			alarmMsg.what = cType;
			alarmMsg.arg1 = arg1;
			alarmMsg.obj = obj;
			try{
				servicePostman.send(alarmMsg);
				bReturn =  true;
			}catch(RemoteException mex){
				AppLog.logWarning(TAG, "Couldnt send message to WifiMonitorService"+mex);
			}
		}
		return bReturn;
	}
	
	private static final String TAG = "SmartChat:IxvoliaTimerHandler";
	
	/**
	 * Dispatches the codes the timer service posts when an alarm broadcast arrives or an RSSI
	 * sample is reported. Every branch logs msg.obj by casting it to String, so senders must put a
	 * String or null there.
	 */
	private class IncomingHandler extends Handler{
		public IncomingHandler(Looper lp){
			super(lp);
		}
		
		@Override
		public void handleMessage(Message msg){
			AppLog.logWarning(TAG, "handleMessage() what="+msg.what);
			switch(msg.what){
				// Code 2 carries the service's Messenger. After this, sendMessage() can reach the
				// service.
				case 2:
					servicePostman =(Messenger) msg.obj;
				break;
				// Code 1 carries an RSSI reading as text. It is converted with toString() and
				// Integer.parseInt, so text that is not numeric throws on this handler thread.
				case 1:
					AppLog.logWarning(TAG, "handleMessage() rssi= "+(String)msg.obj);
					String rssi = msg.obj.toString(); 
					AppLog.logWarning(TAG, "handleMessage() rssi= "+rssi);
					if (rssi != null) {
						int iRssi = Integer.parseInt(rssi);
						// The sentinel value -202 goes to the cellular-data average update. Any
						// other reading goes to updateRssi.
						if (-202 == iRssi) {
							RegistrationRulesUtil.updateAvgRssiOnCellularData(iRssi);
						} else {
							RegistrationRulesUtil.updateRssi(iRssi);
						}
					}
					break;
				// Codes 3, 4, 6, 7, 10, 13 and 14 pass straight to the matching
				// SipService.AlarmHandler expiry method.
				case 3:
					AppLog.logWarning(TAG,"handleMessage case is "+(String)msg.obj);
					SipService.AlarmHandler.handleRegRetryAlarmExpiry();
				break;
				case 4:
					AppLog.logWarning(TAG,"handleMessage case is "+(String)msg.obj);
					SipService.AlarmHandler.handleRefreshAlarmExpiry();
				break;
				case 5:
					// Codes 5 and 12 both end in RegistrationRulesUtil.onHysteresisTimerExpiry().
					AppLog.logWarning(TAG, "handleMessage case is "+(String)msg.obj);
					RegistrationRulesUtil.onHysteresisTimerExpiry();
				break;
				case 6:
					AppLog.logWarning(TAG, "handleMessage case is "+(String)msg.obj);
					SipService.AlarmHandler.handleKeepAliveAlarmExpiry();
				break;
				case 7:
					AppLog.logWarning(TAG, "handleMessage case is "+(String)msg.obj);
					SipService.AlarmHandler.handleDpdAlarmExpiry();
				break;
				case 8:
					AppLog.logWarning(TAG, "handleMessage case is "+(String)msg.obj);
					RegistrationRulesUtil.socTimerExpiry();
				break;
				case 9:
					AppLog.logWarning(TAG, "handleMessage case is "+(String)msg.obj);
					ChatResender.getInstance().resendUnacknowledged();
				break;
				case 10:
					AppLog.logWarning(TAG, "handleMessage case is "+(String)msg.obj);
					SipService.AlarmHandler.handleSubscribeAlarmExpiry();
				break;
				// Stack-stop expiry. If the stack is still STOPPING or STARTING, or the tunnel is
				// TUNNEL_CLOSING or TUNNEL_ONGOING when the alarm fires, the stop is treated as
				// hung and the app is terminated. A null config means the stack is already gone,
				// and nothing is done.
				case 11:
					AppLog.logWarning(TAG, "handleMessage case is "+(String)msg.obj);
					NgnSipStack stack = Engine.initPlugins().getStackSettings().getConfig();

					if (stack != null){
						NgnSipStack.StackState state = stack.getState();
						AppLog.logDebug(TAG,"INTENT_ALARM_STACK_STOP " +" Stack State = " + state );	
						AppLog.logDebug(TAG,"INTENT_ALARM_STACK_STOP " +" IPSEC State = " + stack.getTunnelState());
                  
						// Any one of the four states is enough. A stack that reached a settled
						// state with the tunnel idle is left running.
						if((state == NgnSipStack.StackState.STOPPING) || (state == NgnSipStack.StackState.STARTING) || 
								(stack.getTunnelState() ==NgnSipStack.TunnelState.TUNNEL_CLOSING) || 
								(stack.getTunnelState() ==NgnSipStack.TunnelState.TUNNEL_ONGOING)){
							AppLog.logTrace(TAG,"!-- SIP STACK IS HUNG - KILING THE APP --!");
							AppLibRegistry.AttachmentStreamReader.terminateApp(AppContext.getContext(), true);
						}	
					}else{
						AppLog.logDebug(TAG,"INTENT_ALARM_STACK_STOP " +" SipStack is stopped");	
					}

				break;
				case 12:
					AppLog.logWarning(TAG, "handleMessage case is "+(String)msg.obj);
					RegistrationRulesUtil.onHysteresisTimerExpiry();
				break;
				case 13:
					AppLog.logWarning(TAG, "handleMessage case is "+(String)msg.obj);
					AppLog.logDebug(TAG,"INTENT_ALARM_QOS_UPDATE_MISSED");
					SipService.AlarmHandler.handleQosUpdateTimeoutExpiry();
					
				break;
				case 14:
					AppLog.logWarning(TAG, "handleMessage case is "+(String)msg.obj);
					SipService.AlarmHandler.handleCallWaitingExpiry();
				break;
				// Engine-launch expiry re-broadcasts the same action as engineNotStartedIntent,
				// with the extra started=false, for receivers in the app.
				case 15:
					AppLog.logWarning(TAG,"handleMessage case is "+(String)msg.obj);
					Intent intent = new Intent("com.selnevan.ello.ALARM_ENGINE_NOT_YET_STARTED");
					intent.putExtra("started",false);
					AppContext.getContext().sendBroadcast(intent);
				break;
				case 16:
				      AppLog.logWarning(TAG,"handleMessage case is "+(String)msg.obj);
				      com.selnevan.ello.analytics.AnalyticsManager.submitDailySummary();
				break;
				case 17:
					AppLog.logWarning(TAG,"handleMessage case is "+(String)msg.obj);
					ConfigPullManager.getInstance().setVersionValidityFlag(true);
					ConfigPullManager.getInstance().resumeConfigPullIfNeeded();
					
				break;
				// App-restart expiry starts the Engine only if it is not already started, so a
				// late alarm after a normal start does nothing.
				case 18:
					AppLog.logWarning(TAG,"handleMessage case is "+(String)msg.obj);
					
					if (!Engine.initPlugins().isStarted()) {
						AppLog.logWarning(TAG, "Engine not started, start the Engine");
						Engine.initPlugins().start();
					}			
				break;
				// New-day expiry is re-broadcast with the analytics action and no extras.
				case 19:
				      AppLog.logWarning(TAG,"handleMessage case is "+(String)msg.obj);
				      Intent analyticsIntent = new Intent("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS");	
				      AppContext.getContext().sendBroadcast(analyticsIntent);
				break;
				case 20:
					AppLog.logWarning(TAG,"handleMessage case is "+(String)msg.obj);
					RegistrationRulesUtil.checkNativeClientPeriodically();
				break;
					
				// Codes not listed here are ignored.
				default:
				break;
			}
		}
	}
	
	/**
	 * Sends code 32 with arg1 1 to enable or 0 to disable polling in the service. The send result
	 * is discarded.
	 */
	public void setIpcPolling(boolean isActive){
		AppLog.logWarning(TAG,"manageIPCPolling");
		if(isActive){
			sendMessage(32,1,null);
		}else{
			sendMessage(32,0,null);
		}
	}
	
	/**
	 * Code 34 passes the new polling interval to the service in arg1.
	 */
	public void updatePollInterval(int ipcInterval){
		AppLog.logWarning(TAG,"updatePollInterval");
		sendMessage(34,ipcInterval,null);
	}

	/**
	 * Arms the keep-alive alarm interval milliseconds from now on the wall clock, or cancels it
	 * when bActive is false. RTC_WAKEUP wakes the device when the alarm fires. Returns true only
	 * when it was armed.
	 */
	private boolean manageAlarmKeepAliveTimer(final boolean bActive, long interval){
		boolean retVal = false;
		Context ctx = AppContext.getContext();
		
		AppLog.logWarning(TAG,"manageAlarmKeepAliveTimer");
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

		if(bActive){			
			// The existing keep-alive alarm is cancelled first, so only the new deadline stays
			// pending.
			am.cancel(keepAlivePendingIntent);
			// When TelephonyUtils.needsRuntimePermissions() is true, setExactAndAllowWhileIdle is
			// used, which fires at the exact time even in Doze idle. Otherwise set() is used,
			// whose delivery the system may defer. Every timer in this class makes the same
			// choice.
			if (TelephonyUtils.needsRuntimePermissions())
				am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
						keepAlivePendingIntent);
			else
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
					keepAlivePendingIntent);
			retVal = true;
			AppLog.logWarning(TAG,"KeepAlive set Interval=" + interval
						+ " milliseconds");

		}else{
			am.cancel(keepAlivePendingIntent);
			retVal = false;
			AppLog.logWarning(TAG,"KeepAlive Timer stopped");
		}
		
		return retVal;
	}
	
	public void manageKeepAlive(boolean bActive, long interval){
		AppLog.logWarning(TAG,"manageKeepAlive");
		manageAlarmKeepAliveTimer(bActive,interval);
	}
	
	/**
	 * Same alarm as manageAlarmKeepAliveTimer, but a positive interval is what arms it. A zero or
	 * negative interval cancels it. set() replaces any pending alarm for the same PendingIntent,
	 * so no explicit cancel is needed before re-arming.
	 */
	private boolean updateAlarmKeepAliveTimer(int interval){
		boolean retVal = false;
		Context ctx = AppContext.getContext();
		
		AppLog.logWarning(TAG,"updateAlarmKeepAliveTimer");
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

		if(interval > 0){
			if (TelephonyUtils.needsRuntimePermissions())
				am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
					keepAlivePendingIntent);
			else
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
					keepAlivePendingIntent);
			retVal = true;
			AppLog.logWarning(TAG,"KeepAlive set Interval=" + interval
					+ " milliseconds");
		}else{
			am.cancel(keepAlivePendingIntent);
			retVal = false;
			AppLog.logWarning(TAG,"KeepAlive Timer stopped");
		}
		return retVal;
	}
	
	public void updateKeepAliveInterval(int interval){
		AppLog.logWarning(TAG,"updateKeepAliveInterval");
		updateAlarmKeepAliveTimer(interval);
	}

	/**
	 * Arms the keep-alive-missed alarm: if no reply cancels it within interval ms, it fires. A
	 * zero or negative interval cancels it, which is how stopAllTimersExceptConfigPull stops it.
	 */
	private boolean manageAlarmKeepAlivePongTimer(int interval){
		boolean retVal = false;
		Context ctx = AppContext.getContext();
		
		AppLog.logWarning(TAG,"manageAlarmKeepAlivePongTimer");
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

		if(interval > 0){
			if (TelephonyUtils.needsRuntimePermissions())
				am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
					keepAliveMissedPendingIntent);
			else
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
					keepAliveMissedPendingIntent);
			retVal = true;
			AppLog.logWarning(TAG,"KeepAlivePong set Interval=" + interval
					+ " milliseconds");
		}else{
			am.cancel(keepAliveMissedPendingIntent);
			retVal = false;
			AppLog.logWarning(TAG,"KeepAlivePong Timer stopped");
		}
		return retVal;
	}
	
	public void updateKeepAlivePongInterval(int interval){
		AppLog.logWarning(TAG,"updateKeepAlivePongInterval");
		manageAlarmKeepAlivePongTimer(interval);
	}
	
	/**
	 * Hysteresis runs on ELAPSED_REALTIME, which counts time since boot and does not wake the
	 * device. An alarm that falls due during sleep is delivered when the device next wakes.
	 */
	private boolean manageAlarmHysteresisTimer(boolean bActive) {
		boolean retVal = false;
		Context ctx = AppContext.getContext();
		
		AppLog.logWarning(TAG,"manageAlarmHysteresisTimer");

		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

		if(bActive){
			// The config value is in seconds. For example, 30 becomes 30000 ms. The multiply is
			// int arithmetic, so values above about 2,147,483 seconds overflow.
			int interval = Engine.initPlugins().getConfig().getInt2("configAcs_NETWORK_HYSTERESIS_TIMER", NgnConfigKeys.networkHysteresisTimer)*1000;
			if (TelephonyUtils.needsRuntimePermissions())
				am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, 
										SystemClock.elapsedRealtime() + interval,
										hysteresisPendingIntent);
			else
				am.set(AlarmManager.ELAPSED_REALTIME, 
										SystemClock.elapsedRealtime() + interval,
										hysteresisPendingIntent);
			retVal = true;
			AppLog.logWarning(TAG,"Hysteresis set Interval=" + interval
					+ " milliseconds");
			
		}else{
			am.cancel(hysteresisPendingIntent);
			retVal = false;
			AppLog.logWarning(TAG,"Hysteresis Timer stopped");
		}
		return retVal;
	}
	
	/**
	 * Timer handler to acquire/release Hysteresis timer
	 * 
	 * @param bActive
	 *            - acquire/release flag
	 */
	public boolean manageHysteresisTimer(boolean bActive) {
		AppLog.logWarning(TAG,"manageHystersisTimer");

		return manageAlarmHysteresisTimer(bActive);		
	}
	
	/**
	 * Asks the service to run its own hysteresis timer with code 40 (arg1 1 starts it, 0 stops
	 * it). It returns the send result only when starting; stopping always returns false.
	 */
	public boolean manageIpcHysteresisTimer(boolean bActive) {
		boolean bRet = false;
		AppLog.logWarning(TAG, "manageIPCHystersisTimer");
		if(bActive){
			bRet = sendMessage(40,1,null);
		}else{
			sendMessage(40,0,null);
		}
		return bRet;
	}

	/**
	 * Schedules one registration retry with exponential backoff and jitter. The shared
	 * SipService.retryScheduled flag ensures only one retry is pending. A second activation while
	 * one is pending returns true without touching the alarm. Deactivation cancels the alarm and
	 * clears the flag, but regRetryInterval is not reset.
	 */
	private boolean manageAlarmRegRetryTimer(boolean bActive) {
		boolean retVal = false;
		Context ctx = AppContext.getContext();
		
		AppLog.logWarning(TAG, "manageAlarmRegRetryTimer");

		AlarmManager am = (AlarmManager) ctx .getSystemService(Context.ALARM_SERVICE);
		if(bActive){
			if(!SipService.retryScheduled){
				// Backoff trace: the base 5000 doubles to 10000, capped at 300000 (5 minutes). The
				// jitter then keeps 75% of it plus a random share of the other 25%: 7500 +
				// (long)(2500*random), giving 7500 to 9999. If 8000 is stored, the next retry
				// doubles to 16000 and lands in 12000 to 15999. At the cap the delay falls in
				// 225000 to 299999.
				regRetryInterval = 	Math.min((regRetryInterval<<1), 5*60*1000L);
				// Set before the alarm is armed. While it stays true, later activations return
				// true without changing the alarm.
				SipService.retryScheduled = true;
				
				// 75% - 100% 
				regRetryInterval = (long)((double)regRetryInterval * 0.75) + 
					(long)((long)(regRetryInterval*0.25)*Math.random());
				AppLog.logDebug(TAG,"manageAlarmRegRetryTimer random(interval)"+regRetryInterval);
				
				if (TelephonyUtils.needsRuntimePermissions()){
					am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
							SystemClock.elapsedRealtime()+ regRetryInterval, regRetryPendingIntent);
				}else{
					am.set(AlarmManager.ELAPSED_REALTIME,
							SystemClock.elapsedRealtime()+ regRetryInterval, regRetryPendingIntent);
				}
 			
				retVal = true;
				AppLog.logWarning(TAG, "RegRetry set Interval=" + regRetryInterval
						+ " milliseconds");
			}else {
				retVal = true;
			}
		}else{
			// Clearing retryScheduled lets the next activation double the stored interval again,
			// so repeated stop and start cycles still grow the backoff.
			am.cancel(regRetryPendingIntent);
			SipService.retryScheduled = false;
			retVal = false;
			AppLog.logWarning(TAG, "RegRetry Timer stopped");
		}
		return retVal;
	}

	public boolean manageRegRetryTimer(boolean bActive) {
		AppLog.logWarning(TAG, "manageRegRetryTimer");

		return manageAlarmRegRetryTimer(bActive);
	}
	
	public boolean manageDefaultMessagingCheckTimer(boolean bActive) {
		boolean retVal;

		AppLog.logWarning(TAG, "manageDefaultMessagingCheckTimer");
		retVal = manageAlarmDefaultMessagingCheckTimer(bActive);
		
		return retVal;
	}

	/**
	 * Arms the default-messaging check once, guarded by RegistrationRulesUtil.deferRegistration in
	 * the same way retryScheduled guards the retry timer. The delay comes from
	 * IxvoliaTimerService.getDefaultInterval(). Deactivation cancels the alarm and clears the
	 * flag.
	 */
	private boolean manageAlarmDefaultMessagingCheckTimer(boolean bActive) {
		boolean retVal = false;
		Context ctx = AppContext.getContext();
		
		AppLog.logWarning(TAG, "manageAlarmDefaultMessagingCheckTimer");

		AlarmManager am = (AlarmManager) ctx .getSystemService(Context.ALARM_SERVICE);
		if(bActive){
			if(RegistrationRulesUtil.deferRegistration !=true){
				long interval = IxvoliaTimerService.getDefaultInterval();
				// Setting the flag here also marks registration as deferred for code that reads
				// RegistrationRulesUtil.deferRegistration.
				RegistrationRulesUtil.deferRegistration = true;
				
				if (TelephonyUtils.needsRuntimePermissions()){
					am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
							SystemClock.elapsedRealtime()+ interval, defaultMsgCheckPendingIntent);
				}else{
					am.set(AlarmManager.ELAPSED_REALTIME,
							SystemClock.elapsedRealtime()+ interval, defaultMsgCheckPendingIntent);
				}
 			
				retVal = true;
				AppLog.logWarning(TAG, "DefaultMessageCheckTimer set Interval=" + interval
						+ " milliseconds");
			}else {
				retVal = true;
			}
		}else{
			am.cancel(defaultMsgCheckPendingIntent);
			RegistrationRulesUtil.deferRegistration = false;
			retVal = false;
			AppLog.logWarning(TAG, "DefaultMessageCheckTimer stopped");
		}
		return retVal;
	}
	
	/**
	 * Arms the registration refresh alarm interval ms from now on the elapsed clock, or cancels
	 * it. Re-arming replaces any pending refresh because the PendingIntent is the same.
	 */
	private boolean manageAlarmRegisterRefreshTimer(boolean bActive,
			long interval) {
		boolean retVal = false;
		Context ctx = AppContext.getContext();
		
		AppLog.logWarning(TAG, "manageAlarmRegisterRefreshTimer");
		AlarmManager am = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);

		if (bActive) {
			if (TelephonyUtils.needsRuntimePermissions())
				am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
						SystemClock.elapsedRealtime() + interval,
						regRefreshPendingIntent);
			else
				am.set(AlarmManager.ELAPSED_REALTIME,
						SystemClock.elapsedRealtime() + interval,
						regRefreshPendingIntent);

			retVal = true;
			AppLog.logWarning(TAG, "RegRefresh set Interval=" + interval
					+ " milliseconds");

		} else {
			am.cancel(regRefreshPendingIntent);
			retVal = false;
			AppLog.logWarning(TAG, "RegRefresh Timer stopped");
		}

		return retVal;
	}

	public boolean manageRegisterRefreshTimer(boolean bActive, long interval) {

		AppLog.logWarning(TAG, "manageRegisterRefreshTimer");

		return manageAlarmRegisterRefreshTimer(bActive, interval);
	}

	/**
	 * Unconditionally moves the refresh alarm to interval ms from now. Unlike
	 * manageAlarmRegisterRefreshTimer, there is no inactive branch, so any value, even 0, arms it.
	 */
	private void updateAlarmRegisterRefreshTimer(int interval) {
		Context ctx = AppContext.getContext();
		
		AppLog.logWarning(TAG, "UpdateAlarmRegisterRefreshTimer");

		AlarmManager am = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);

		am.cancel(regRefreshPendingIntent);
		if (TelephonyUtils.needsRuntimePermissions())
			am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + interval,
				regRefreshPendingIntent);
		else
			am.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + interval,
				regRefreshPendingIntent);

		AppLog.logWarning(TAG, "RegRefresh set Interval=" + interval
				+ " milliseconds");
	}

	public void updateRegRefreshInterval(int interval) {
		AppLog.logWarning(TAG, "updateRegRefreshInterval");

		updateAlarmRegisterRefreshTimer(interval);
	}

	/**
	 * Only stores the new base. No alarm changes until the next manageRegRetryTimer(true), which
	 * doubles it. For example, a stored 2000 gives 4000, jittered to 3000 to 3999.
	 */
	private void updateAlarmRegRetryInterval(int interval) {
		AppLog.logWarning(TAG, "UpdateAlarmRegRetryInterval");

		regRetryInterval = interval;
	}

	public void updateRegRetryInterval(int interval) {
		AppLog.logWarning(TAG, "updateRegRetryInterval");

		updateAlarmRegRetryInterval(interval);
	}

	/**
	 * MMI, MMS and SMS share socTimerPendingIntent, socEndTime and
	 * RegistrationRulesUtil.socTimerRunning. Whichever caller needs the later deadline wins. Each
	 * method sets only the end time. Deactivation through any of them cancels the shared alarm and
	 * clears the running flag for all three.
	 */
	private boolean manageAlarmMmiRoveoutTimer(boolean bActive,	long interval){
		boolean retVal = false;
		Context ctx = AppContext.getContext();
	
		AppLog.logWarning(TAG, "manageAlarmMmiRoveoutTimer");

		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

		if(bActive){
			// The duration is read from config in seconds and converted to milliseconds.
			int mmiTimerInMilliSec = Engine.initPlugins().getConfig().getInt2("configAcs_MMICOMMAND_ROVEOUT_TIME", NgnConfigKeys.mmiCommandRoveoutTime)*1000;
			AppLog.logWarning(TAG ,"manageAlarmMmiRoveoutTimer mmiTimer : " + mmiTimerInMilliSec);

			if(RegistrationRulesUtil.socTimerRunning){
				AppLog.logWarning(TAG,"SOC Timer Already started.");

				AppLog.logWarning(TAG,"manageAlarmMmiRoveoutTimer socTotalTime: " + socEndTime);
				
				// Remaining time on the running shared alarm. It is negative if socEndTime has
				// already passed.
				long timeDiffInMillis = socEndTime - SystemClock.elapsedRealtime();
				
				AppLog.logWarning(TAG,"manageAlarmMmiRoveoutTimer timeDiffInMillis: " + timeDiffInMillis);
				
				// Example: with 40000 ms left and a new 30000 ms request, the current alarm is
				// kept and true is returned. With 20000 ms left, the alarm is moved to now plus
				// 30000. Equal values also reschedule.
				if (mmiTimerInMilliSec<timeDiffInMillis){
					AppLog.logWarning(TAG,"CONDITION: mmiTimer is smaller than remaining Soc time.Return");
					return true;
				}
			}
			am.cancel(socTimerPendingIntent);
			// socEndTime is stored as an absolute elapsed-realtime value, so it can be passed
			// directly to AlarmManager and compared later against SystemClock.elapsedRealtime().
			socEndTime = mmiTimerInMilliSec + SystemClock.elapsedRealtime() ;
			if (TelephonyUtils.needsRuntimePermissions())
				am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, socEndTime, socTimerPendingIntent);
			else
				am.set(AlarmManager.ELAPSED_REALTIME, socEndTime, socTimerPendingIntent);
			retVal = true;
			
			RegistrationRulesUtil.socTimerRunning = true;
			AppLog.logWarning(TAG,"MmiRoveout set Interval with systemelapsedtime=" + socEndTime + " milliseconds");
		}else{
			am.cancel(socTimerPendingIntent);
			retVal = false;
			AppLog.logWarning(TAG,"mMmiRoveout Timer stopped");
			RegistrationRulesUtil.socTimerRunning = false;
		}
		return retVal;
	}

	/**
	 * Same shared alarm and keep-the-later-deadline rule as the MMI timer, but the duration comes
	 * from NETWORK_SOC_TIMER.
	 */
	private boolean manageAlarmMmsDownloadTimer(boolean bActive,
			long interval) {
		boolean retVal = false;
		Context ctx = AppContext.getContext();

		AppLog.logWarning(TAG, "manageAlarmMmsDownloadTimer");

		AlarmManager am = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);

		if (bActive) {
			int mmsTimerInMilliSec = Engine.initPlugins().getConfig().getInt2(
					"NETWORK_SOC_TIMER",
					NgnConfigKeys.networkSocTimer) * 1000;
			AppLog.logWarning(TAG,"manageAlarmMmsDownloadTimer mmsTimer : "
					+ mmsTimerInMilliSec);

			if (RegistrationRulesUtil.socTimerRunning) {
				AppLog.logWarning(TAG,"SOC Timer Already started.");

				AppLog.logWarning(TAG,"manageAlarmMmsDownloadTimer socTotalTime: "
								+ socEndTime);

				long timeDiffInMillis = socEndTime - SystemClock.elapsedRealtime();

				AppLog.logWarning(TAG,"manageAlarmMmsDownloadTimer timeDiffInMillis: "
								+ timeDiffInMillis);

				if (mmsTimerInMilliSec < timeDiffInMillis) {
					AppLog.logWarning(TAG,"CONDITION: mmsTimer is smaller than remaining Soc time.Return");
					return true;
				}
			}
			am.cancel(socTimerPendingIntent);
			// Assigning the int first and then adding the elapsed time does the addition in long
			// arithmetic. The seconds-to-milliseconds multiply above is still int.
			socEndTime = mmsTimerInMilliSec;
			socEndTime += SystemClock.elapsedRealtime();
			if (TelephonyUtils.needsRuntimePermissions())
				am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
						socEndTime, socTimerPendingIntent);
			else
				am.set(AlarmManager.ELAPSED_REALTIME,
						socEndTime, socTimerPendingIntent);
			retVal = true;
			
			RegistrationRulesUtil.socTimerRunning = true;
			AppLog.logWarning(
					TAG,
					"MmsDownload set Interval with systemelapsedtime="
							+ socEndTime + " milliseconds");
			
		} else {
			am.cancel(socTimerPendingIntent);
			retVal = false;
			AppLog.logWarning(TAG,"MmsDownload Timer stopped");
			RegistrationRulesUtil.socTimerRunning = false;
		}
		return retVal;
	}

	/**
	 * Uses the same NETWORK_SOC_TIMER duration as the MMS timer and the same shared alarm.
	 * Whichever of the three runs last sets socEndTime, unless the remaining time is already
	 * longer.
	 */
	private boolean manageAlarmSmsSocTimer(boolean bActive,
			long interval) {
		boolean retVal = false;
		Context ctx = AppContext.getContext();

		AppLog.logWarning(TAG, "manageAlarmSmsSoctimer");

		AlarmManager am = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);

		if (bActive) {
			int socTimerInMilliSec = Engine.initPlugins().getConfig().getInt2(
					"NETWORK_SOC_TIMER",
					NgnConfigKeys.networkSocTimer)* 1000;

			if (RegistrationRulesUtil.socTimerRunning) {
				AppLog.logWarning(TAG,"SOC Timer Already started.");

				AppLog.logWarning(TAG,"manageAlarmSmsSoctimer socTotalTime: "
								+ socEndTime);

				long timeDiffInMillis = socEndTime - SystemClock.elapsedRealtime();

				AppLog.logWarning(TAG,"manageAlarmSmsSoctimer timeDiffInMillis: "
								+ timeDiffInMillis);

				if (socTimerInMilliSec < timeDiffInMillis) {
					AppLog.logWarning(TAG,"CONDITION: socTimer is smaller than remaining Soc time.Return");
					return true;
				}
			}
			am.cancel(socTimerPendingIntent);
			socEndTime = socTimerInMilliSec;
			socEndTime += SystemClock.elapsedRealtime();
			if (TelephonyUtils.needsRuntimePermissions())
				am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
						socEndTime, socTimerPendingIntent);
			else
				am.set(AlarmManager.ELAPSED_REALTIME,
						socEndTime, socTimerPendingIntent);
			retVal = true;
			
			RegistrationRulesUtil.socTimerRunning = true;
			AppLog.logWarning(
					TAG,
					"SmsSoc set Interval with systemelapsedtime="
							+ socEndTime + " milliseconds");
			
		} else {
			am.cancel(socTimerPendingIntent);
			retVal = false;
			AppLog.logWarning(TAG,"SmsSoc Timer stopped");
			RegistrationRulesUtil.socTimerRunning = false;
		}
		return retVal;
	}
	
	/**
	 * Timer handler to acquire/release MMI roveout timer
	 * 
	 * @param bActive
	 *            - acquire/release flag
	 */
	public boolean manageMmiRoveoutTimer(boolean bActive, long interval){
		AppLog.logWarning(TAG,"manageMmiRoveoutTimer");
		return manageAlarmMmiRoveoutTimer(bActive,interval);
		
	}

	public boolean manageMmsDownloadTimer(boolean bActive, long interval){
		AppLog.logWarning(TAG,"manageMmsDownloadTimer");
		return manageAlarmMmsDownloadTimer(bActive,interval);
	}
	
	public boolean manageSmsSocTimer(boolean bActive, long interval){
		AppLog.logWarning(TAG,"manageSmsSoctimer");
		return manageAlarmSmsSocTimer(bActive,interval);
	}
	
	/**
	 * Arms the Wi-Fi RP ack timeout on the elapsed clock, or cancels it. The wrapper discards the
	 * boolean result.
	 */
	private boolean manageAlarmWifiRpAckTimer(boolean bActive, long interval){
		boolean retVal = false;
		Context ctx = AppContext.getContext();

		AppLog.logWarning(TAG,"manageAlarmWiFiRPACKMessageTimer");
		
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		if(bActive){
			if (TelephonyUtils.needsRuntimePermissions())
				am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, 
										SystemClock.elapsedRealtime() + interval,
										wifiRpAckPendingIntent);
			else
				am.set(AlarmManager.ELAPSED_REALTIME, 
										SystemClock.elapsedRealtime() + interval,
										wifiRpAckPendingIntent);
			retVal = true;
			AppLog.logWarning(TAG,"RPAck set Interval=" + interval+ " milliseconds");
		}else{
			am.cancel(wifiRpAckPendingIntent);
			retVal = false;
			AppLog.logWarning(TAG,"RPAck Timer stopped");			
		}
		return retVal;
	}
	
	public void manageWifiRpAckTimer(boolean bActive, long interval){
		manageAlarmWifiRpAckTimer(bActive,interval);
	}
	
	/**
	 * Arms the subscription refresh interval ms ahead on the elapsed clock, or cancels it. When it
	 * fires, code 10 reaches SipService.AlarmHandler.handleSubscribeAlarmExpiry().
	 */
	private boolean manageAlarmSubscribeTimer(boolean bActive, long interval){
		boolean retVal = false;
		Context ctx = AppContext.getContext();
	
		AppLog.logWarning(TAG,"manageAlarmSubscribeTimer");
		
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		if(bActive){
			if (TelephonyUtils.needsRuntimePermissions())
				am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
										SystemClock.elapsedRealtime() + interval,
										subscribeRefreshPendingIntent);
			else
				am.set(AlarmManager.ELAPSED_REALTIME,
										SystemClock.elapsedRealtime() + interval,
										subscribeRefreshPendingIntent);
			retVal = true;
			AppLog.logWarning(TAG,"SubscribeRefresh set Interval=" + interval+ " milliseconds");
		}else{
			am.cancel(subscribeRefreshPendingIntent);
			retVal = false;
			AppLog.logWarning(TAG,"SubscribeRefresh Timer stopped");
		}
		return retVal;
	}
		
	public void manageSubscribeTimer(boolean bActive, long interval){
		AppLog.logWarning(TAG,"manageSubscribeTimer");
		manageAlarmSubscribeTimer(bActive,interval);
	}
	
	/**
	 * Arms the watchdog that code 11 acts on. When it fires, IncomingHandler checks whether the
	 * SIP stack or tunnel is still in transition.
	 */
	private boolean manageAlarmStackStopTimer(boolean bActive, long interval){
		boolean retVal = false;
		Context ctx = AppContext.getContext();

		AppLog.logWarning(TAG,"manageAlarmStackStopTimer");
		
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		if(bActive){
			if (TelephonyUtils.needsRuntimePermissions())
				am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
										SystemClock.elapsedRealtime() + interval,
										stackStopPendingIntent);
			else
				am.set(AlarmManager.ELAPSED_REALTIME,
										SystemClock.elapsedRealtime() + interval,
										stackStopPendingIntent);
			retVal = true;
			AppLog.logWarning(TAG,"StackStop set Interval=" + interval + " milliseconds");
		}else{
			am.cancel(stackStopPendingIntent);
			retVal = false;
			AppLog.logWarning(TAG,"StackStop Timer stopped");
		}
		return retVal;		
	}
	
	public void manageStackStopTimer(boolean bActive, long interval){
		AppLog.logWarning(TAG,"manageStackStopTimer");
		manageAlarmStackStopTimer(bActive,interval);
	}
	
	/**
	 * Arms the IPsec dead-peer-detection alarm on the elapsed clock. Its expiry arrives as code 7.
	 */
	private boolean manageAlarmIpsecDpdTimer(boolean bActive, long interval){
		boolean retVal = false;
		Context ctx = AppContext.getContext();
		
		AppLog.logWarning(TAG,"manageAlarmIpsecDPDTimer");
		
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		if(bActive){
			if (TelephonyUtils.needsRuntimePermissions())
				am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
										SystemClock.elapsedRealtime() + interval,
										ipsecDpdPendingIntent);
			else
				am.set(AlarmManager.ELAPSED_REALTIME,
										SystemClock.elapsedRealtime() + interval,
										ipsecDpdPendingIntent);
			retVal = true;
			AppLog.logWarning(TAG,"IpsecDpd set Interval=" + interval+ " milliseconds");			
		}else{
			am.cancel(ipsecDpdPendingIntent);
			retVal = false;
			AppLog.logWarning(TAG,"IpsecDpd Timer stopped");
		}
		return retVal;		
	}
	
	public void manageIpsecDpdTimer(boolean bActive, long interval){
		AppLog.logWarning(TAG,"manageIpsecDPDTimer");
		manageAlarmIpsecDpdTimer(bActive,interval);
	}
	
	/**
	 * QoS update timeout uses RTC_WAKEUP with System.currentTimeMillis(), so it wakes the device.
	 * A change to the wall clock moves its firing time, unlike the elapsed-clock timers.
	 */
	private boolean manageAlarmQosUpdateTimeoutTimer(boolean bActive, long interval){
		boolean retVal = false;
		Context ctx = AppContext.getContext();

		AppLog.logWarning(TAG,"manageAlarmQosUpdateTimeoutTimer");
		
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		if(bActive){
			if (TelephonyUtils.needsRuntimePermissions())
				am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
										System.currentTimeMillis() + interval,
										qosUpdatePendingIntent);
			else
				am.set(AlarmManager.RTC_WAKEUP,
										System.currentTimeMillis() + interval,
										qosUpdatePendingIntent);
			retVal = true;
			AppLog.logWarning(TAG,"QosUpdate set Interval=" + interval+ " milliseconds");
		}else{
			am.cancel(qosUpdatePendingIntent);
			retVal = false;
			AppLog.logWarning(TAG,"QosUpdate Timer stopped");
		}
		return retVal;		
	}
	
	public void manageQosUpdateTimeoutTimer(boolean bActive, long interval){
		AppLog.logWarning(TAG,"manageQosUpdateTimeoutTimer");
		manageAlarmQosUpdateTimeoutTimer(bActive,interval);
	}
	
	/**
	 * Call-waiting timer, also on the wake-up wall clock. Its expiry arrives as code 14.
	 */
	private boolean manageAlarmCallWaitingTimer(boolean bActive, long interval){
		boolean retVal = false;
		Context ctx = AppContext.getContext();

		AppLog.logWarning(TAG,"manageAlarmCWTimer");
		
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		if(bActive){
			if (TelephonyUtils.needsRuntimePermissions())
				am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
										System.currentTimeMillis()+ interval,
										callWaitingPendingIntent);
			else
				am.set(AlarmManager.RTC_WAKEUP,
										System.currentTimeMillis()+ interval,
										callWaitingPendingIntent);
			retVal = true;
			AppLog.logWarning(TAG,"CallWaiting set Interval=" + interval+ " milliseconds");
		}else{
			am.cancel(callWaitingPendingIntent);
			retVal = false;
			AppLog.logWarning(TAG,"CallWaiting Timer stopped");
		}
		return retVal;
	}
	
	public void manageCallWaitingTimer(boolean bActive, long interval){
		AppLog.logWarning(TAG,"manageCWTimer");
		manageAlarmCallWaitingTimer(bActive,interval);
	}
	/**
	 * Arms the engine-launch alarm. When it fires, code 15 re-broadcasts
	 * ALARM_ENGINE_NOT_YET_STARTED with started=false.
	 */
	private boolean manageAlarmEngineTimerOnLaunch(boolean bActive, long interval){
		boolean retVal = false;
		Context ctx = AppContext.getContext();

		AppLog.logWarning(TAG,"manageAlarmEngineTimerOnLaunch");
		
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		if(bActive){
			if (TelephonyUtils.needsRuntimePermissions())
				am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
										SystemClock.elapsedRealtime()+ interval,
										engineNotStartedPendingIntent);
			else
				am.set(AlarmManager.ELAPSED_REALTIME,
										SystemClock.elapsedRealtime()+ interval,
										engineNotStartedPendingIntent);
			retVal = true;
			AppLog.logWarning(TAG,"EngineTimerOnLaunch set Interval=" + interval+ " milliseconds");
		}else{
			am.cancel(engineNotStartedPendingIntent);
			retVal = false;
			AppLog.logWarning(TAG,"EngineTimerOnLaunch Timer stopped");
		}
		return retVal;
	}
		
	public void manageEngineTimerOnLaunch(boolean bActive, long interval){
		AppLog.logWarning(TAG,"manageEngineTimerOnLaunch");
		manageAlarmEngineTimerOnLaunch(bActive,interval);
	}
	
	/**
	 * IPC version of the launch timer, code 79. When active, arg1 is 1 and obj carries the
	 * interval as a Long. When inactive, arg1 is 0 and obj is a boxed Integer 0.
	 */
	public void manageIpcEngineTimerOnLaunch(boolean bActive, long interval){
		AppLog.logWarning(TAG,"manageIPCEngineTimerOnLaunch");
		if (bActive){
			sendMessage(79,1,(Long)interval);
		}else{
			sendMessage(79,0,0);
		}
	}

	/**
	 * For this alarm, interval is an absolute wall-clock trigger time in epoch milliseconds, not a
	 * delay. It then repeats every AlarmManager.INTERVAL_DAY (86400000 ms). A trigger time already
	 * in the past makes AlarmManager fire at once.
	 */
	private boolean manageAlarmAnalyticsAlarm(boolean bActive, long interval){
		boolean retVal = false;
		Context ctx = AppContext.getContext();

		AppLog.logWarning(TAG,"manageAlarmAnalyticsAlarm");
		
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		if(bActive){
			// setRepeating takes no exact-or-idle branch, unlike the one-shot timers, so the
			// system may batch its deliveries.
			am.setRepeating(AlarmManager.RTC_WAKEUP, interval, AlarmManager.INTERVAL_DAY, 
									analyticsSummaryPendingIntent);
					
					retVal = true;
					AppLog.logWarning(TAG,"AnalyticsAlarm set Interval=" + interval+ " milliseconds");
		}else{
			am.cancel(analyticsSummaryPendingIntent);
			retVal = false;
			AppLog.logWarning(TAG,"AnalyticsAlarm Timer stopped");
		}
		return retVal;
	}
		
	public void manageAnalyticsAlarm(boolean bActive, long interval){
		AppLog.logWarning(TAG,"manageAnalyticsAlarm");
		manageAlarmAnalyticsAlarm(bActive,interval);
	}
	
	/**
	 * Arms the version-validity alarm on the elapsed clock, or cancels it. When it fires, code 17
	 * sets the validity flag in ConfigPullManager and resumes config pull.
	 * stopAllTimersExceptConfigPull leaves this alarm alone.
	 */
	private boolean manageAlarmActivationVersionValidityTimer(boolean bActive, long interval){
		boolean retVal = false;
		Context ctx = AppContext.getContext();
		AppLog.logWarning(TAG,"manageAlarmActivationVersionValidityTimer");

		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		if(bActive){

			// The explicit cancel drops any earlier deadline before the new one is armed.
			am.cancel(versionValidityPendingIntent);
			if (TelephonyUtils.needsRuntimePermissions())
				am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
										SystemClock.elapsedRealtime() + interval,
										versionValidityPendingIntent);
			else
				am.set(AlarmManager.ELAPSED_REALTIME,
										SystemClock.elapsedRealtime() + interval,
										versionValidityPendingIntent);
			retVal = true;
			AppLog.logWarning(TAG,"VersionValidity set Interval=" + interval+ " milliseconds");

		}else{
			am.cancel(versionValidityPendingIntent);
			retVal = false;
			AppLog.logWarning(TAG,"VersionValidity - Timer stopped");
		}
		return retVal;	
	}
	
	/**
	 * Jitter trace: an interval of 60000 becomes 45000 + (long)(15000*random), giving 45000 to
	 * 59999. The jitter also runs when bActive is false, where the value is not used.
	 */
	public void manageActivationVersionValidityTimer(boolean bActive, long interval){
		AppLog.logWarning(TAG,"manageActivationVersionValidityTimer");
		
		// 75% - 100% 
		interval = (long)(((double)interval)*0.75) + 
			(long)((long)(interval*0.25)*Math.random());
		AppLog.logDebug(TAG,"manageActivationVersionValidityTimer random(interval)"+interval);
		manageAlarmActivationVersionValidityTimer(bActive,interval);
	}

	/**
	 * Arms the app-restart alarm on the elapsed clock. Its expiry, code 18, starts the Engine only
	 * if it is not already running.
	 */
	private boolean manageAlarmAppRestartTimer(boolean bActive, long interval){
	  boolean retVal = false;
		Context ctx = AppContext.getContext();
		AppLog.logWarning(TAG,"manageAlarmAppRestartTimer");

		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		if(bActive){

			if (TelephonyUtils.needsRuntimePermissions())
				am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, 
								SystemClock.elapsedRealtime() + interval, appRestartPendingIntent);
			else
				am.set(AlarmManager.ELAPSED_REALTIME, 
								SystemClock.elapsedRealtime() + interval, appRestartPendingIntent);
			retVal = true;
			AppLog.logWarning(TAG,"AppRestart set Interval=" + interval+ " milliseconds");

		}else{
		am.cancel(appRestartPendingIntent);
			retVal = false;
			AppLog.logWarning(TAG,"AppRestart Timer stopped");
		}		
		return retVal;	
	}
	
	public void manageAppRestartTimer(boolean bActive, long interval){
		AppLog.logWarning(TAG,"manageAppRestartTimer");	
		manageAlarmAppRestartTimer(bActive,interval);
	}

	/**
	 * Like the analytics alarm, interval is the absolute wall-clock time of the first firing, and
	 * it repeats daily. start() arms it, and stopAllTimersExceptConfigPull cancels it.
	 */
	private boolean manageAlarmNewDayEventAlarm(boolean bActive, long interval){
		boolean retVal = false;
		Context ctx = AppContext.getContext();

		AppLog.logWarning(TAG,"manageAlarmNewDayEventAlarm");
		
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		if(bActive){
			am.setRepeating(AlarmManager.RTC_WAKEUP, interval, AlarmManager.INTERVAL_DAY, 
									newDayEventPendingIntent);	
				retVal = true;
				AppLog.logWarning(TAG,"AlarmNewDayEventAlarm set Interval=" + interval+ " miiliseconds");
		}else{
			am.cancel(newDayEventPendingIntent);
			retVal = false;
			AppLog.logWarning(TAG,"AlarmNewDayEventAlarm Timer stopped");
		}
		return retVal;
	}
	
	
	/////////////////////////////// PUBLIC ////////////////////////////////

	/**
	 * call to remove pending messages from the timer service's message queue
	 */
	public void removePendingMessages()
	{
		AppLog.logWarning(TAG,"removePendingMessages");
		
		// Code 51 asks IxvoliaTimerService to clear its queue. Like every IPC request, it is dropped
		// if the service Messenger has not been received yet.
		sendMessage(51,0,null);
	}
					
	/**
	 * Lazily created singleton. sendMessage() also reaches start() through it.
	 */
	private static TimerHandler instance = null;
	
	public static TimerHandler getInstance(){
		if (instance==null){
			instance = new TimerHandler();
		}
		return instance;
	}
			
	/**
	 * Must run before any IPC request can succeed, because it creates the Messenger the service
	 * uses to reply with its own, as code 2. Each call creates a new thread, handler and Messenger
	 * and sends another start intent.
	 */
	public void start(){
		AppLog.logDebug(TAG, "start");

		// THREAD_PRIORITY_BACKGROUND keeps expiry handling off the main thread at low priority.
		// Every IncomingHandler case, including app termination, runs here.
		HandlerThread ht = new HandlerThread("SmartChat:IxvoliaTimerHandler",Process.THREAD_PRIORITY_BACKGROUND);
		ht.start();
		handlerLooper = ht.getLooper();
		handler = new IncomingHandler(handlerLooper);
		localMessenger = new Messenger(handler);

		Context ctx = AppContext.getContext();
		// The explicit component plus ACTION_START_SERVICE deliver the Messenger extra to
		// IxvoliaTimerService's start handling.
		Intent statusIntent = new Intent(IxvoliaTimerService.ACTION_START_SERVICE,null, ctx, IxvoliaTimerService.class);
		statusIntent.putExtra("EXTRA_MESSENGER",localMessenger);
		AppContext.getContext().startService(statusIntent);
		// the new-day analytics alarm, first at the coming midnight, then daily
		manageAlarmNewDayEventAlarm(true, com.selnevan.ello.analytics.AnalyticsManager.startOfToday().getTimeInMillis() + AlarmManager.INTERVAL_DAY);
		
		AppLog.logWarning(TAG, "IxvoliaTimerService starting");
		
	}
	
	/**
	 * Cancels every local alarm except version validity, resets the retry and default-messaging
	 * flags, and asks the service to stop polling. The block runs for both values of bActive.
	 */
	public void stopAllTimersExceptConfigPull(boolean bActive){
		AppLog.logWarning(TAG,"stopAllTimersExceptConfigPull");
		
		if (bActive || !bActive){
			AppLog.logWarning(TAG,"stopping all Timers except config");
			
			// The zero intervals and false flags only take the cancel branches. For the
			// keep-alive-missed timer, the 0 interval is what selects cancellation.
			manageAlarmAppRestartTimer(false,0);
			manageAlarmCallWaitingTimer(false,0);
			manageAlarmEngineTimerOnLaunch(false,0);
			manageAlarmHysteresisTimer(false);
			manageAlarmIpsecDpdTimer(false,0);
			manageAlarmKeepAliveTimer(false,0);
			// These three calls cancel the one shared alarm. Each also clears
			// RegistrationRulesUtil.socTimerRunning.
			manageAlarmMmiRoveoutTimer(false,0);
			manageAlarmMmsDownloadTimer(false, 0);
			manageAlarmNewDayEventAlarm(false, 0);
			manageAlarmQosUpdateTimeoutTimer(false, 0);			
			manageAlarmRegisterRefreshTimer(false, 0);
			// Also clears SipService.retryScheduled, so the next registration failure can schedule
			// a retry again. The backoff base is kept.
			manageAlarmRegRetryTimer(false);
			manageAlarmSmsSocTimer(false, 0);
			manageAlarmStackStopTimer(false, 0);
			manageAlarmSubscribeTimer(false, 0);
			manageAlarmWifiRpAckTimer(false, 0);
			manageAlarmAnalyticsAlarm(false, 0);
			manageAlarmKeepAlivePongTimer(0);
			// Goes through sendMessage, so if the service Messenger is not yet known, this starts
			// the handler instead of stopping polling.
			setIpcPolling(false);
			
			// Runs last and resets RegistrationRulesUtil.deferRegistration to false along with the
			// cancel.
			manageAlarmDefaultMessagingCheckTimer(false);
		}
		return;
	}	
}
