/*
 * Runs the long-lived calling service that reacts to SIP engine broadcasts and keeps a status
 * notification up to date. onCreate builds a screen-waking wake lock and registers two receivers:
 * NgnEventReceiver for registration and invite events from the engine, and LocalStateReceiver for
 * in-process registration-state and call-notification intents. onStartCommand checks permissions,
 * uses the static serviceStarted flag so startup runs only once, and hands engine start-up to
 * StartEngineTask on a background thread. Invite events drive tones, the wake lock, analytics, the
 * terminated-call broadcast and call-log entries through logCallEvent. Registration changes are
 * turned into foreground notification id 3 by refreshNotification, and onDestroy undoes everything
 * onCreate and onStartCommand set up.
 */
package com.selnevan.ello;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixvolia.ello.R;
import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.logging.Log;
import com.ixvolia.ello.ui.Notifications;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.ixvolia.ello.ui.WifiAboutViewHelper;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.PhoneStateMonitor;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.analytics.AnalyticsRecord;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.EngineService;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventVoiceChat;
import com.selnevan.ello.ngn.store.NgnEventStore;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil.RegistrationStatus;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class NativeService extends EngineService {

    private static final String TAG = "SmartChat:NativeService";

    /**
     * Becomes true the first time onStartCommand gets past its permission checks. It is cleared in
     * onDestroy, and when a null restart intent finds the engine idle. While it is true, a
     * repeated start command only re-arms the phone state monitor and returns, so the engine is
     * not started twice.
     */
    private static boolean serviceStarted = false;

    /**
     * Native call-log row ids written by logCallEvent. The set is created lazily on the first
     * successful insert, and each add is synchronized on the set itself. A failed insert (-1) is
     * never added.
     */
    public static Set<Integer> callLogIds;


    /**
     * Built once in onCreate with bright-screen, acquire-causes-wakeup and on-after-release flags,
     * so acquiring it turns the screen on. Incoming and ringing calls acquire it with no timeout.
     * Chat, file transfer, connected and terminated events use acquire(10), a 10 ms timeout that
     * only wakes the screen. It stays null if PowerManager is unavailable.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Fetched again on every onStartCommand, before the serviceStarted check, and told to stop
     * listening in onDestroy.
     */
    private PhoneStateMonitor callEngine;
    /**
     * Its value is this class's canonical name with ".ACTION_STATE_EVENT" appended.
     */
    public final static String ACTION_STATE_EVENT = NativeService.class.getCanonicalName() + ".ACTION_STATE_EVENT";
    /**
     * Obtained from Engine.initPlugins() when the service object is built. Tones are started and
     * stopped through its getPresenceSettings(), and its isStarting()/isStarted()/start() drive
     * the startup logic.
     */
    private final NgnEngine ngnEngine = Engine.initPlugins();
    /**
     * Registered with the context in onCreate, and unregistered and nulled in onDestroy.
     */
    private NgnEventReceiver registrationReceiver;
    /**
     * Registered through LocalBroadcastManager in onCreate, so it only hears intents sent through
     * that manager in this process. It is unregistered in onDestroy.
     */
    private LocalStateReceiver localStateReceiver;
    /**
     * Receives the engine's registration-changed and invite broadcasts. The two action checks are
     * separate ifs, but an intent carries one action, so at most one branch runs. Both branches
     * return early, doing nothing, when the parcelable args extra is missing.
     */
    private class NgnEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();

            // This literal must stay identical to the action added to the filter in onCreate, or
            // registration events will never reach this branch.
            if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED".equals(action)) {
                final NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_ARGS);
                if(args == null){
                    if(Log.WARN) Log.logWarning(TAG, "Invalid event args");
                    return;
                }
                if(Log.DEBUG) Log.logDebug(TAG, "Inside onReceive event type = " + args.getEventType());
                switch (args.getEventType()){
                    case  REGISTRATION_OK:
                        try {
                            // A call put on hold is restored only when all of these hold: the
                            // phone is idle, there is no cellular service, a restore is pending,
                            // and airplane mode is off both in system settings and in
                            // RegistrationRulesUtil.airplaneModeOff. The flag is cleared before
                            // the callback so each pending restore is tried at most once. If the
                            // settings lookup throws, the flag stays set for the next
                            // REGISTRATION_OK.
                            if((CallControl.getPhoneState2() == TelephonyManager.CALL_STATE_IDLE) &&
                                    !(PhoneStateMonitor.cellularServiceAvailable)&&
                                    CallControl.holdRestorePending &&
                                    !ServiceActivationUtil.isAirplaneModeOn(context) && !RegistrationRulesUtil.airplaneModeOff){
                                CallControl.holdRestorePending = false;
                                // Even with the pending flag consumed, the call is only redialled
                                // to CallControl.pendingNumber when the app callbacks report call
                                // restore as enabled.
                                if(AppLibRegistry.callbacks.isCallRestoreEnabled()) {
                                    AppLibRegistry.callbacks.restoreCall(CallControl.pendingNumber);
                                }
                            }
                        } catch (Settings.SettingNotFoundException e) {
                            if(Log.ERROR) {
                                Log.logError(TAG, "exception in handling airplane mode settings " + e.getMessage());

                            }
                        }
                        break;
                    case  UNREGISTRATION_OK:
                        // A 403 unregistration counts as native-client blacklisting only if
                        // detection is enabled and the phrase matches the configured one after
                        // trimming, ignoring case. The emptiness check runs before trim() so an
                        // empty or null phrase skips the comparison. Any other unregistration,
                        // including a 403 with another phrase, goes to the rove-out termination
                        // check instead.
                        if (args.getSipCode() == 403 &&
                                PrefsConfig.AppSettings.NativeClientDetection.isSip403NativeClientDetection() &&
                                !TextUtils.isEmpty(args.getPhrase())  &&
                                args.getPhrase().trim().equalsIgnoreCase(PrefsConfig.AppSettings.NativeClientDetection.getSip403Phrase())) {

                            ServiceActivationUtil.setBlackListErrorCode(ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_SIP_403);
                            RegistrationRulesUtil.setRegistrationStatus(RegistrationStatus.STATUS_NOT_REGISTERED_DEVICE_BLACKLISTED);
                        }
                        else {
                            RegistrationRulesUtil.checkTerminateAfterRoveOut(context);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Invite events carry their args under EXTRA_INVITE_ARGS, not the registration extra
            // key, and only audio/video events do most of the work below.
            if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
                if(Log.INFO) Log.logInfo(TAG, "NgnInviteEventArgs.ACTION_INVITE_EVENT");
                final NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_INVITE_ARGS);
                if(args == null){
                     if(Log.WARN) Log.logWarning(TAG, "Invalid event args");
                     return;
                }

                MediaType mediaType = args.getMediaType();
                long sessionId = args.getSessionId();
                // The session is looked up by id and may be null. Each audio/video branch guards
                // against that before touching it.
                final NgnAVSession avSession = NgnAVSession.getSession(sessionId);
                if(Log.DEBUG){
                    Log.logDebug(TAG, "avSession : " + avSession);
                }
                if(Log.DEBUG){
                    Log.logDebug(TAG, "args.getEventType() : " + args.getEventType());
                }
                switch (args.getEventType()) {
                    // INCOMING and CALLWAITING share this code. The session goes to CallControl
                    // first, then the wake lock is taken with no timeout. If the lock is already
                    // held, it is released and re-acquired so the hold restarts with the new call.
                    case INCOMING:
                    case CALLWAITING:
                        if(MediaType.isAudioVideo(mediaType)){
                            if(avSession!=null){
                                CallControl.receiveCall2(context, avSession);
                                if (wakeLock != null) {
                                    if (!wakeLock.isHeld()) {
                                        if(Log.INFO) Log.logInfo(TAG, "acquiring wake lock for max millisec for incoming");
                                        wakeLock.acquire();
                                    } else {
                                        if(Log.INFO) Log.logInfo(TAG, "releaseing and acquiring wake lock");
                                        wakeLock.release();
                                        wakeLock.acquire();
                                    }
                                }
                                // The ringtone plays only when no other session is active.
                                // Otherwise the call-waiting tone plays. An MT analytics event is
                                // logged either way.
                                NgnAVSession otherActiveSession = NgnAVSession.getOtherActiveSession(avSession.getId());
                                AnalyticsEvents.logVoipMt();
                                // Play ring only if there is no active call
                                if (otherActiveSession == null ) {
                                    ngnEngine.getPresenceSettings().startRingTone();
                                    // Whether music was playing is saved on the session as
                                    // musicActive, and if it was, a pause command is broadcast to
                                    // the music service action. The ringtone has already been
                                    // started when this check runs.
                                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                    if(Log.INFO) Log.logInfo(TAG, " Play ring tone isPlay: " + audioManager.isMusicActive());
                                    avSession.musicActive = audioManager.isMusicActive();
                                    if(avSession.musicActive) {
                                        Intent media = new Intent("com.android.music.musicservicecommand");
                                        media.putExtra("command", "pause");
                                        sendBroadcast(media);
                                    }
                                }
                                else
                                {
                                    Engine.initPlugins().getPresenceSettings().startCallWaitingTone();
                                }
                            }
                            else {
                                if (Log.WARN) Log.logWarning(TAG, "avSession == nulll");
                            }
                        }
                        else if(MediaType.isChat(mediaType)){
                            // Chat and file-transfer invites need no tones, so they only get a 10
                            // ms wake lock that turns the screen on, and only if the lock is not
                            // already held.
                            if (wakeLock != null)
                            {
                                if (!wakeLock.isHeld())
                                {
                                    wakeLock.acquire(10);
                                }
                            }
                        }
                        else if(MediaType.isFileTransfer(mediaType)){
                            if (wakeLock != null){
                                if (!wakeLock.isHeld()){
                                    wakeLock.acquire(10);
                                }
                            }
                        }
                         break;
                    // Outgoing call got a ringing response: start the ringback tone, move audio to
                    // the speaker if the session was placed in speaker mode, and hold the screen
                    // awake with no timeout, restarting the hold if it is already held.
                    case RINGING:
                        if(MediaType.isAudioVideo(mediaType)){
                            ngnEngine.getPresenceSettings().startRingBackTone();
                            if(avSession != null && avSession.speakerOn){
                                if(Log.DEBUG){
                                    Log.logDebug(TAG, "set the speaker in ringing mode");
                                }
                                AppContext.getAudioManager().setSpeakerphoneOn(true);
                            }
                            if (wakeLock != null){
                                if (!wakeLock.isHeld()){
                                    if(Log.INFO) Log.logInfo(TAG, "acquiring wake lock for max millisec for 180 ringing");
                                    wakeLock.acquire();
                                } else {
                                    if(Log.INFO) Log.logInfo(TAG, "releaseing and acquiring wake lock");
                                    wakeLock.release();
                                    wakeLock.acquire();
                                }
                            }
                        }
                        else if(MediaType.isChat(mediaType)){
                        }
                        else if(MediaType.isFileTransfer(mediaType)){
                        }
                        break;
                    // Early media only needs the speaker routing, so the speaker choice made for
                    // the session also applies while early media plays.
                    case EARLY_MEDIA :
                        if(MediaType.isAudioVideo(mediaType)){
                            if(avSession != null && avSession.speakerOn){
                                if(Log.DEBUG){
                                    Log.logDebug(TAG, "set the speaker in ringing mode");
                                }
                                AppContext.getAudioManager().setSpeakerphoneOn(true);
                            }
                        }
                        break;
                    case INPROGRESS:
                        // Every INPROGRESS event, whatever its media type, caches the cellular
                        // RSSI in the rssi field. CONNECTED later uses it for outgoing calls,
                        // while incoming calls read a fresh value at connect time.
                        rssi = PhoneStateMonitor.getCellularRssi();
	                    if(MediaType.isAudioVideo(mediaType)){

	                    }
                        else if(MediaType.isChat(mediaType)){
                        }
                        else if(MediaType.isFileTransfer(mediaType)){
                        }
                        break;
                    // Connected audio/video call. A 10 ms wake lock is taken only if none is held,
                    // so an untimed lock from INCOMING or RINGING stays held here. The session
                    // time set below is the start point for the duration computed at TERMINATED.
                    case CONNECTED:
                        if(MediaType.isAudioVideo(mediaType)){
                            if (wakeLock != null){
                                if (!wakeLock.isHeld()){
                                    if(Log.INFO) Log.logInfo(TAG, "acquiring wake lock for 10 millisec for connected");
                                    wakeLock.acquire(10);
                                }
                            }
                            if(avSession != null){
                                avSession.setSessionTime(new Date().getTime());
                                int connNetType = NetworkUtils.getActiveNetworkType();
                                if(Log.INFO) Log.logInfo(TAG, "connNetType " + connNetType);
                                if(Log.DEBUG){
                                    Log.logDebug(TAG, "onWiFiCall Started");
                                }
                                boolean isRoaming = PhoneStateMonitor.getRoamingState();
                                // The analytics event id returned here is stored on the session.
                                // At TERMINATED it is checked with isCallEventIdExist, and if it
                                // exists the call-log entry is skipped.
                                if(avSession.incoming) {
                                    avSession.wifiCallEventId = AnalyticsUtil.onCallStarted(AnalyticsRecord.EventType.MT,
                                            isRoaming, connNetType, PhoneStateMonitor.getCellularRssi());
                                }else
                                {
                                    avSession.wifiCallEventId = AnalyticsUtil.onCallStarted(AnalyticsRecord.EventType.MO,
                                            isRoaming, connNetType, rssi);
                                }
                            }
                            // All three tones stop once a call connects, whichever of them was
                            // playing. This break leaves the switch, so the chat and file-transfer
                            // tests are skipped.
                            ngnEngine.getPresenceSettings().stopRingBackTone();
                            ngnEngine.getPresenceSettings().stopRingTone();
                   	        ngnEngine.getPresenceSettings().stopCallWaitingTone();
                            break;
                        }
                        else if(MediaType.isChat(mediaType)){
                        }
                        else if(MediaType.isFileTransfer(mediaType)){
                        }
                        break;

                    case CONNECTED_ACK:

                        if(Log.INFO)Log.logInfo(TAG,"ACK  is received for MT call ");

                        // Only sets SipService.mtCallPending when the ACK arrives for a call this
                        // side answered.
                        SipService.mtCallPending = true;

                        break;

                    // Terminated audio/video call. The peer URI, the start time (callTime, default
                    // 0), the incoming flag (callPath) and the SIP code come from intent extras,
                    // not from the args.
                    case TERMINATED:
                        if (MediaType.isAudioVideo(mediaType)) {
                            String phrase = args.getPhrase();
                            if(Log.DEBUG){
                                Log.logDebug(TAG, "phrase : "+ phrase);
                            }
                            String remoteUri = intent.getStringExtra("remoteUri");
                            long launchTime = 0;
                            long startTime = intent.getLongExtra("callTime", launchTime);
                            boolean isMTVoiceCall = intent.getBooleanExtra("callPath", false);
                            short sipCode = intent.getShortExtra("sipCode",(short)0);
                            if(Log.DEBUG){
                                Log.logDebug(TAG, "remoteUri : "+ remoteUri);
                            }
                            if(Log.DEBUG){
                                Log.logDebug(TAG, "sipCode : "+ sipCode);
                            }
                            if (avSession != null) {
                                if (Log.DEBUG) {
                                    Log.logDebug(TAG, "state : " + avSession.getState());
                                }
                            }
	                        String msisdn;
	                        // The private-number marker is kept exactly as given so it is not
	                        // mangled by normalisation. Every other URI is reduced to a number by
	                        // NumberUtils.normalizeNumber.
	                        if (remoteUri.equals(AppLibRegistry.callbacks.getPrivateNumber())) {
		                        msisdn = AppLibRegistry.callbacks.getPrivateNumber();
	                        } else {
		                        msisdn = NumberUtils.normalizeNumber(remoteUri);
	                        }
                            if (Log.DEBUG) {
                                Log.logDebug(TAG, "msisdn : " + msisdn);
                            }

                            // mStartTime holds the current time here, and duration is that minus
                            // the start. When a session exists, its session time replaces the
                            // callTime extra. Example: session time 1,000,000 ms and now 1,065,400
                            // ms give a duration of 65,400 ms.
                            Date date = new Date();
                            mStartTime = date.getTime();

                            long duration;
                            if(avSession != null){
                                startTime = avSession.getSessionTime();
                                duration = mStartTime - startTime;
                            }else{
                                duration = mStartTime - startTime;
                            }
                            if(Log.DEBUG){
                                Log.logDebug(TAG, "duration : "+ duration + " mStartTime: " + startTime);
                            }

                            // Marking alternative service (phrase text or SIP 380) is separate
                            // from the classification below and only touches the session.
                            if (phrase.contains("Alternative Service") || phrase.contains("alternative service") || sipCode == 380) {
                                if (avSession != null) {
                                    avSession.setAlternativeService();
                                }
                            }
                            // The chain below maps phrase and SIP code to an event type, and the
                            // first match wins. Anything unmatched keeps 4. A decline (substring
                            // "Decline"/"decline" or 603) is 3 for an incoming call, which also
                            // leaves the call menu, and 2 for an outgoing one. "Call Cancelled" is
                            // 1 only on incoming calls, so an outgoing cancel stays 4. "Call
                            // Terminated" becomes 3 only for an incoming call whose start time is
                            // still 0.
                            int eventType = 4;
                            if (phrase.contains("Decline") || phrase.contains("decline") || sipCode == 603) {
                                if(isMTVoiceCall){
                                    eventType = 3;
                                    // to remove call from call menu
                                    if (avSession != null) {
                                        avSession.removeFromCallMenu();
                                    }
                                }else {
                                    eventType = 2;
                                }
                            }
                            else if (phrase.equalsIgnoreCase("Call Missed")) {
                                eventType = 1;
                            }
                            else if (phrase.equalsIgnoreCase("Call Cancelled") && isMTVoiceCall) {
                                eventType = 1;
                            }
                            else if (phrase.equalsIgnoreCase("Temporarily Unavailable")) {
                                eventType = 7;
                            }
                            else if (phrase.equalsIgnoreCase("Call Terminated")) {
                                if(startTime == 0 && isMTVoiceCall){
                                    eventType = 3;
                                }else {
                                    eventType = 4;
                                }
                            }
                            else if (phrase.equalsIgnoreCase("Busy Here") || phrase.equalsIgnoreCase("User Busy") || sipCode == 486) {
                                //to remove call from call menu on busy here
                                if (avSession != null) {
                                    avSession.removeFromCallMenu();
                                }
                                eventType = 5;
                            }else if(phrase.equalsIgnoreCase("Request Cancelled")){
                                eventType = 4;
                            }
                            else if(phrase.equalsIgnoreCase("Transport error")){
                                 if(Log.INFO) Log.logInfo(TAG, "Call Dropped");
                                 eventType = 6;
                            }
                            String stn;
                            // stn and triggerHO are only read for the debug log. The skip test
                            // below asks HandoverUtil again rather than using triggerHO.
                            stn = PrefsConfig.CallDisplay.RemoteNumber.getRemoteNumber();

              			    boolean triggerHO = HandoverUtil.isHandoverTriggered();


                            if (Log.DEBUG) {
                                Log.logDebug(TAG, " getView Call stn: " + stn + " triggerHO: " + triggerHO);
                            }

                        if (Log.DEBUG) {
                                Log.logDebug(TAG, "myAvSession.getRemotePartyUri() : " + remoteUri + " mStartTime: " + startTime);
                            }
                            // Category 1 is the default when the extra is missing. In logCallEvent
                            // it selects the voice-chat store, and any other value selects the
                            // native call-log path.
                            int callCategory = intent.getIntExtra("callCategory", 1);
                            if (Log.DEBUG) {
                                Log.logDebug(TAG, "eventType : " + eventType + " callCategory " + callCategory);
                            }
                            // 4: call terminated, 6: call dropped
                            if(eventType == 4 || eventType == 6) {
                                // A start time of 0 means no session time and no callTime extra.
                                // Without this reset the duration would equal the whole current
                                // clock value instead of 0.
                                if(startTime == 0){
                                    if(Log.DEBUG){
                                        Log.logDebug(TAG, "mStarttime is 0 so setting duration to 0!");
                                    }
                                    duration = 0;
                                }
                                if(Log.DEBUG){
                                    Log.logDebug(TAG, "CALL_EVENT_TERMINATED OR CALL_EVENT_CALL_DROPED NgnAVSession.isConferenceCallRunning(): " + NgnAVSession.isConferenceCallRunning());
                                }
                                boolean isRowIdExist = false;
                                if(avSession != null){
                                    if(Log.DEBUG){
                                        Log.logDebug(TAG, "avSession.wifiCallEventId: " + avSession.wifiCallEventId);
                                    }
                                    isRowIdExist = NgnAVSession.isCallEventIdExist(avSession.wifiCallEventId);
                                }
                                if(Log.DEBUG){
                                    Log.logDebug(TAG, "isRowIdExist: " + isRowIdExist + " HandOverUtil.isHOTrigger(): " + HandoverUtil.isHandoverTriggered());
                                }
                                // No call-log entry is written for conference URIs (either
                                // source), when the session's analytics event id already exists,
                                // or during a handover. The terminated broadcast below is still
                                // sent in all of these cases.
                                if (!remoteUri.equalsIgnoreCase(SipService.conferenceUri)  && !remoteUri.equalsIgnoreCase(TelephonyUtils.getConferenceUri()) && !isRowIdExist && !HandoverUtil.isHandoverTriggered()) {
                            	    logCallEvent(duration, eventType, msisdn, isMTVoiceCall, callCategory);
                                }
                                else if(Log.INFO){
                                    Log.logInfo(TAG, "Skipped adding conference call in Call Log");
                                }
                                // Listeners get the millisecond duration, event type, number,
                                // incoming flag, category and session id. Types 4 and 6 carry the
                                // real duration.
                                Intent broadcastCallTerminatedIntent = new Intent("com.selnevan.ello.INTENT_VOICE_CHAT_TERMINATED");
                                broadcastCallTerminatedIntent.putExtra("duration", duration);
                                broadcastCallTerminatedIntent.putExtra("event_type", eventType);
                                broadcastCallTerminatedIntent.putExtra("msisdn", msisdn);
                                broadcastCallTerminatedIntent.putExtra("is_mt_voice_call", isMTVoiceCall);
                                broadcastCallTerminatedIntent.putExtra("call_category", callCategory);
                                broadcastCallTerminatedIntent.putExtra("session_id", sessionId);
                                context.sendBroadcast(broadcastCallTerminatedIntent);
                            }
                            else if (eventType == 2 || eventType == 3 || eventType == 1 || eventType == 5 || eventType == 7) {
                                logCallEvent(0L, eventType, msisdn, isMTVoiceCall, callCategory);
                                Intent broadcastCallTerminatedIntent = new Intent("com.selnevan.ello.INTENT_VOICE_CHAT_TERMINATED");
                                broadcastCallTerminatedIntent.putExtra("duration", 0L);
                                broadcastCallTerminatedIntent.putExtra("event_type", eventType);
                                broadcastCallTerminatedIntent.putExtra("msisdn", msisdn);
                                broadcastCallTerminatedIntent.putExtra("is_mt_voice_call", isMTVoiceCall);
                                broadcastCallTerminatedIntent.putExtra("call_category", callCategory);
                                broadcastCallTerminatedIntent.putExtra("session_id", sessionId);
                                context.sendBroadcast(broadcastCallTerminatedIntent);
                            }

                            // A free lock gets a 10 ms wake-up. If the lock is held, typically the
                            // untimed hold from INCOMING or RINGING, it is released only once no
                            // active session remains, then re-taken for 10 ms so the screen is let
                            // go shortly after.
                            if (wakeLock != null && !wakeLock.isHeld()){
                                if(Log.INFO) Log.logInfo(TAG, "acquiring wake lock for 10 millisec for terminated");
                                wakeLock.acquire(10);
                            }
                            else if(!CallControl.isActiveSession2())
                            {
                                wakeLock.release();
                                wakeLock.acquire(10);
                            }

                                // During a remote test, the hang-up is reported as "MT" only when
                                // the event type is 3 and as "MO" otherwise. In all other cases
                                // the app callbacks are told the call ended.
                                if (RemoteTestUtil.isRemoteTestInProgress()) {
				    if (eventType == 3) {
                                        RemoteTestUtil.onRemoteHangup(msisdn, sessionId, "MT");
				    } else {
                                        RemoteTestUtil.onRemoteHangup(msisdn, sessionId, "MO");
				    }
                                } else {
                                    AppLibRegistry.callbacks.onCallTerminated(msisdn, sessionId);
                                }
                            // If another call is still waiting, the call-waiting tone gives way to
                            // the normal ringtone for that call. Ringback and ringtone stop only
                            // when no remote-ringing or incoming session remains.
                            if(CallControl.hasCallWaitingSession()){
	                            if(Log.INFO) Log.logInfo(TAG, "There was a Call Waiting session. Stop call waiting tone and start ringtone");
                                ngnEngine.getPresenceSettings().stopCallWaitingTone();
                                ngnEngine.getPresenceSettings().startRingTone();
                            } else {
                            	ngnEngine.getPresenceSettings().stopCallWaitingTone();
                            }
                            if(!CallControl.hasCallRingingSession()){
                            	if(Log.INFO) Log.logInfo(TAG, "There is no ringing session stop ringback tone");
                                ngnEngine.getPresenceSettings().stopRingBackTone();
                            }
	                        if(!CallControl.isIncomingSession()){
		                        if(Log.INFO) Log.logInfo(TAG, "There is no ringing session stop ringback tone");
		                        ngnEngine.getPresenceSettings().stopRingTone();
	                        }

		    			// When no active session remains, every tone stops, mStartTime goes back
		    			// to 0, and the speaker and mute are turned off. This goes through the
		    			// session when there is one, otherwise straight through the AudioManager,
		    			// so the next call starts from normal audio routing.
		    			if(!CallControl.isActiveSession2()){
                            ngnEngine.getPresenceSettings().stopRingBackTone();
                            ngnEngine.getPresenceSettings().stopRingTone();
                            ngnEngine.getPresenceSettings().stopCallWaitingTone();
                            mStartTime=0;
                            if(avSession != null ){
                                if(Log.INFO) Log.logInfo(TAG, "avsession != null, SpeakerPhone is ON, turn OFF SpeakerPhone");
                                avSession.setSpeakerphoneOn(false);
                                avSession.setMicrophoneMute(false);
                            }else{
                			    if(Log.INFO) Log.logInfo(TAG, "avsession == null, SpeakerPhone is ON, turn OFF SpeakerPhone");
                                final AudioManager audMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                audMgr.setSpeakerphoneOn(false);
                                audMgr.setMicrophoneMute(false);
                            }
		                }
                        }
                        else if(MediaType.isChat(mediaType)){

                        }
                        else if(MediaType.isFileTransfer(mediaType)){
                        }
                     break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only written inside the TERMINATED branch: set to the termination time there, and reset to 0
     * when no active session is left.
     */
    private long mStartTime = 0;
    /**
     * Starts at -113 and holds the last cellular RSSI read at INPROGRESS. It is passed to
     * analytics when an outgoing call connects.
     */
    private int rssi = -113;
    /**
     * Static so it can be called without a service instance. The duration arrives in milliseconds
     * and is stored as whole seconds by integer division: 65,400 gives 65, and 999 gives 0. The
     * event date is now() minus the millisecond duration, which puts it at the call's start.
     */
    public static void logCallEvent(long duration, int eventType, String msisdn, boolean isMTVoiceCall, int callCategory) {

	    if(Log.DEBUG) Log.logDebug(TAG, "insertVoiceChatEvent() : isMTVoiceCall : "+isMTVoiceCall+" msisdn : "+msisdn);

	    NgnEventStore eventsStore = Engine.initPlugins().getServiceSettings();

	    long tempDuration = 0;
	    if (duration != 0) {
		    tempDuration = duration/1000;
	    }
	    if(Log.DEBUG){
		    Log.logDebug(TAG, "tempDuration : "+ tempDuration);
	    }
	    long current = NumberUtils.now();
	    long date = current - duration;
	    // Category 1 builds a voice-chat event for the event store only. Every other category
	    // builds a call event, writes it to the native call log, and then adds it to the event
	    // store.
	    if(callCategory == 1) {
            NgnEventVoiceChat voiceChatEvent = new NgnEventVoiceChat();
            voiceChatEvent.date = date;


            if (Log.DEBUG) {
                Log.logDebug(TAG, "eventType : " + eventType);
            }
            // Voice-chat mapping: 1 gives callType 3, 2 gives 4, 3 gives 5. Types 4, 6 and 7 give
            // 1 for incoming and 2 for outgoing, with 6 and 7 also playing the error tone. Any
            // other type leaves callType at its default.
            switch (eventType) {
                case 1:
                    voiceChatEvent.callType = 3;
                    break;
                case 2:
                    voiceChatEvent.callType = 4;
                    break;
                case 3:
                    voiceChatEvent.callType = 5;
                    break;
                case 4:
                    if(isMTVoiceCall){
                        voiceChatEvent.callType = 1;
                    }else{
                        voiceChatEvent.callType = 2;

                    }
                    break;
                case 5:
                    if (Log.INFO)
                        Log.logInfo(TAG, "CALL_EVENT_BUSY_HERE");
                    // An incoming busy call becomes callType 5 when no in-progress, incoming or
                    // remote-ringing session remains, and 3 otherwise. An outgoing busy call
                    // becomes 4.
                    if (isMTVoiceCall) {
                        if(!CallControl.isInProgressSession() && !CallControl.isIncomingSession() && !CallControl.isRemoteRingingSession()) {
                            voiceChatEvent.callType = 5;
                        }else {
                            voiceChatEvent.callType = 3;
                        }
                    }
                    else {
                        voiceChatEvent.callType = 4;
                    }
                    break;
                case 6:
                    Engine.initPlugins().getPresenceSettings().playErrorTone();
                    if(isMTVoiceCall) {
                        voiceChatEvent.callType = 1;
                    } else {
                        voiceChatEvent.callType = 2;
                    }
                    break;
                case 7:
                    Engine.initPlugins().getPresenceSettings().playErrorTone();
                    if(isMTVoiceCall) {
                        voiceChatEvent.callType = 1;
                    }
                    else {
                        voiceChatEvent.callType = 2;
                    }
                    break;
                default:
                    break;
            }
            if (Log.DEBUG) {
                Log.logDebug(TAG, "eventVoiceChat.callType : " + voiceChatEvent.callType);
            }
            voiceChatEvent.callCategory = callCategory;
            voiceChatEvent.number = msisdn;
            voiceChatEvent.duration = tempDuration;
            voiceChatEvent.source = 1;
            eventsStore.addVoiceEvent(voiceChatEvent);
        }else {
            NgnEventCall wifiCallEvent = new NgnEventCall();
            wifiCallEvent.date = date;

            if(Log.DEBUG){
                Log.logDebug(TAG, "eventType : "+ eventType);
            }
            // Same mapping as the voice-chat branch except for busy (5). Here an incoming busy
            // call gives 1 when no in-progress, incoming or remote-ringing session remains and 3
            // otherwise, and an outgoing one gives 2.
            switch(eventType){
                case 1:
                    wifiCallEvent.callType = 3;
                    break;
                case 2:
                    wifiCallEvent.callType = 4;
                    break;
                case 3:
                    wifiCallEvent.callType = 5;
                    break;
                case 4:
                    if(isMTVoiceCall){
                        wifiCallEvent.callType = 1;
                    }else{
                        wifiCallEvent.callType = 2;
                    }
                    break;
                case 5:
                    if (Log.INFO)
                        Log.logInfo(TAG, "CALL_EVENT_BUSY_HERE");
                    if(isMTVoiceCall) {
                        if(!CallControl.isInProgressSession() && !CallControl.isIncomingSession() && !CallControl.isRemoteRingingSession()) {
                            wifiCallEvent.callType = 1;
                        }else {
                            wifiCallEvent.callType = 3;
                        }
                    }
                    else {
                        wifiCallEvent.callType = 2;
                    }
                    break;
                case 6:
                    Engine.initPlugins().getPresenceSettings().playErrorTone();
                    if(isMTVoiceCall) {
                        wifiCallEvent.callType = 1;
                    } else {
                        wifiCallEvent.callType = 2;
                    }
                    break;
                case 7:
                    Engine.initPlugins().getPresenceSettings().playErrorTone();
                    if(isMTVoiceCall) {
                        wifiCallEvent.callType = 1;
                    }
                    else {
                        wifiCallEvent.callType = 2;
                    }
                    break;
                default:
                    break;
            }
            if(Log.DEBUG){
                Log.logDebug(TAG, "eventWiFiCall.callType : "+ wifiCallEvent.callType);
            }
            // The app's call log (insertCallEventToDB) reads the Wi-Fi path as accountId 2, the
            // call's type as contactId and its time as timestamp.
            if(callCategory == 2) {
                // Only category 2 sets accountId. Other non-1 categories keep the event's default
                // account.
                wifiCallEvent.accountId = 2;
            }
            wifiCallEvent.contactId = wifiCallEvent.callType;
            wifiCallEvent.timestamp = date;
            wifiCallEvent.number = msisdn;
            // The duration in seconds is narrowed to int for this event type. The voice-chat event
            // above keeps it as a long.
            wifiCallEvent.duration = (int) tempDuration;
            wifiCallEvent.status = 0;

            // A return of -1 is treated as no row. In that case the id is neither tracked nor set
            // on the event, but the event is still added to the store.
            int rowId = ProviderUtil.insertWiFiCallEventToNativeDb(wifiCallEvent);
            if(-1!=rowId){
                if(callLogIds == null) {
                    callLogIds = new HashSet<Integer>();
                }
                synchronized (callLogIds) {
                    callLogIds.add(rowId);
                }
                if(Log.DEBUG){
                Log.logDebug(TAG, "mCallLogUri.size() : "+ callLogIds.size());
                }
                wifiCallEvent.rowId = rowId;
            }
            eventsStore.addCallEvent(wifiCallEvent);
        }
    }


    @Override
    public void onCreate() {
        // Runs before any onStartCommand. The wake lock is created here only once, and the
        // receivers are registered here so engine events are heard as soon as the service exists,
        // even before the engine is started.
        super.onCreate();
        if(Log.INFO) Log.logInfo(TAG, "onCreate()");

        // Create the wake lock
        PowerManager powerManagerService = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManagerService != null){
                if(wakeLock == null) {
                    wakeLock = powerManagerService.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE, TAG);
                }
            }

        // The engine's events go through the context's receiver registration, while the local
        // filter listens only to LocalBroadcastManager sends. Both filters' actions must match the
        // strings tested in the two receivers.
        final IntentFilter filter = new IntentFilter();

        // register to NGN events
        filter.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
        filter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);

        this.registrationReceiver = new NgnEventReceiver();
        this.registerReceiver(registrationReceiver, filter);

        final IntentFilter localIntentFilter = new IntentFilter();

        localIntentFilter.addAction("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED");
        localIntentFilter.addAction("com.selnevan.ello.ACTION_CALL_NOTIFICATION_INTENT");
        localStateReceiver = new LocalStateReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(localStateReceiver,localIntentFilter);
   }

    /**
     * Turns in-process broadcasts into notification updates. A registration-state change rebuilds
     * the status notification, and a call-notification intent is passed on with its connected flag
     * (default false) and call count (default 0).
     */
    private class LocalStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

        if ("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED".equals(action)){
            refreshNotification();

        }
        else if ("com.selnevan.ello.ACTION_CALL_NOTIFICATION_INTENT".equals(action)){
            final boolean isCallConnected = intent.getBooleanExtra("com.ixvolia.ello.ACTION_CALL_CONNECTED", false);
            final int numCalls = intent.getIntExtra("com.ixvolia.ello.NUMBER_OF_CALLS", 0);
            updateActiveCallNotification2(isCallConnected, numCalls);
        }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(Log.INFO) Log.logInfo(TAG, "onStartCommand()");

        if (TelephonyUtils.needsRuntimePermissions()) {
            if (!TelephonyUtils.areAllPermsGranted()) {
                if (Log.INFO) Log.logInfo(TAG, "All permissions are not granted. Do not start the service");
                return START_STICKY;
            }
            if (!TelephonyUtils.isAppInWhiteList()) {
                if (Log.INFO) Log.logInfo(TAG, "App is not in Whitelist. Do not start the service");
                return START_STICKY;
            }
        }

        //Create call monitoring instance
        callEngine = PhoneStateMonitor.getInstance();
        // This runs on every start command that passes the permission checks, including repeats
        // that the serviceStarted guard then ends.
        callEngine.startListeningIfWfcOn();
        if(serviceStarted){

            if(Log.INFO) Log.logInfo(TAG, "Service already started : return from here");

            return START_STICKY;
        }
        else {
            serviceStarted = true;
        }
        boolean bootComplete = false;
        // The boot_complete extra is false unless the intent sets it. A null intent, meaning a
        // sticky restart, also leaves it false.
        if (intent != null) {
            bootComplete = intent.getBooleanExtra("boot_complete", false);
        } else if (Log.INFO) {
            Log.logInfo(TAG, "OnStartCommand of NativeService intent is null");
        }

        // A sticky restart that finds the engine neither starting nor started clears the flag and
        // terminates the app instead of starting the engine in the background.
        if (intent == null && !(ngnEngine.isStarting() || ngnEngine.isStarted())) {
                serviceStarted = false;
                IxvoliaAppUtils.terminateApp(this, true, false);
                return START_STICKY;
        }

        new StartEngineTask().execute(new StartParams(this, bootComplete));
        return START_STICKY;
    }

    /**
     * Carries the context and the boot flag into the task. doInBackground only reads bootComplete.
     */
    class StartParams{
        Context context;
        boolean bootComplete;


        StartParams(Context context, boolean bootComplete){
            this.context = context;
            this.bootComplete = bootComplete;
        }
    }
    /**
     * Runs on an AsyncTask worker. It first stores the deactivate setting in
     * RegistrationRulesUtil.appDeactivated and does nothing if it is set. A boot-time start is
     * skipped while the engine is already starting. Otherwise it calls start(), and when that
     * returns true it spawns a separate thread for the RSSI timer.
     */
    private class StartEngineTask extends AsyncTask<StartParams, Void, Void> {

        @Override
        protected Void doInBackground(StartParams... params) {
            if(Log.INFO)Log.logInfo(TAG, "doInBackground()");
         	boolean bootComplete = params[0].bootComplete;

            RegistrationRulesUtil.appDeactivated = PrefsConfig.Activation.ActivationPolicy.isDeactivateScVolte();
		    if(RegistrationRulesUtil.appDeactivated) {
                if(Log.INFO)Log.logInfo(TAG, "doInBackground , not starting " +
	        		    "any service as deactivate is set to true due to volte Co-exists. ");
	        	}
            else {
                 if(bootComplete && ngnEngine.isStarting()){

                    if(Log.INFO)Log.logInfo(TAG, "User has already tapped on the application, so do not start engine again");
                 }
                 else {
                    if(Log.INFO)Log.logInfo(TAG, "Triggering mEngine.start() if not started");

                    if(ngnEngine.start()){
                        // Start the RSSI timer that triggers the register request

                        Thread rssiHandlerThread = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // The RSSI timer, which triggers the register request, and the
                                // start-up analytics only run once service activation has
                                // completed. Otherwise the thread just logs and ends.
                                if (ServiceActivationUtil.isServiceActivationComplete(AppContext.getContext())) {
                                    if (Log.INFO) Log.logInfo(TAG, "Starting RSSI timer to Trigger register request");
                                    int connNetType = NetworkUtils.getActiveNetworkType();
                                    if (Log.INFO) Log.logInfo(TAG, "connNetType " + connNetType);
                                    AnalyticsUtil.onStartUp(connNetType);
                                    RegistrationRulesUtil.runRSSITimer();
                                } else if (Log.INFO)
                                    Log.logInfo(TAG, "No need to start RSSI timer as activation is not completed");
                            }
                        });
                        rssiHandlerThread.start();
                    }
                }
            }
            return null;
        }
    }

    @Override
    public void onDestroy() {
        if(Log.INFO) Log.logInfo(TAG, "onDestroy()");
        if(registrationReceiver != null){
            unregisterReceiver(registrationReceiver);
            registrationReceiver = null;
        }
        if (localStateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localStateReceiver);
            localStateReceiver = null;
        }

        if(wakeLock != null){
            if(wakeLock.isHeld()) {
            	wakeLock.release();
            	wakeLock = null;
            }
        }
        if(callEngine != null){
            callEngine.stopListeningForEvents2();
        }
        serviceStarted = false;
        super.onDestroy();
    }


    /**
     * Shows the current registration state as notification id 3. Every foreground notification
     * here and in updateActiveCallNotification2 uses that id, so each one replaces the last, and
     * cancelNotification removes it. Unless a case returns early, the app callbacks are refreshed
     * at the end.
     */
    private void refreshNotification() {


        // When the stored blacklist value differs from ConfigDefaults.appBlacklisted, the service
        // leaves the foreground and posts an auto-cancel notification with the same id through
        // NotificationManager. It skips the status switch and the callbacks refresh.
        if(PrefsConfig.Activation.ActivationPolicy.getBlacklistedApp() != ConfigDefaults.appBlacklisted){
            if(Log.INFO)Log.logInfo(TAG, "Device is blacklisted");
            stopForeground(true);
            Notification notify = Notifications.buildNotification(SmartChatApplication.getInstance().getString(R.string.wifi_calling_header),
                    com.sonus.wificalling.R.drawable.status_notification_wificall_red, SmartChatApplication.getInstance().getString(R.string.error_403));
            notify.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(3, notify);
        }
        else {

            final RegistrationStatus regStatus = RegistrationRulesUtil.getCurrentRegStatus();
            if (Log.INFO) {
                Log.logInfo(TAG, "Registration Status = " + regStatus);
            }


            final WifiAboutViewHelper wifiAboutViewHelper = WifiAboutViewHelper.getInstance(AppContext.getContext());

            switch (regStatus) {

                case STATUS_DEACTIVATED_UNTIL_REINSTALL:
                    startForeground(3, Notifications.buildNotification(SmartChatApplication.getInstance().getString(R.string.wifi_calling_header), com.sonus.wificalling.R.drawable.status_notification_wificall_red, SmartChatApplication.getInstance().getString(R.string.activation_url_urlscreen)));
                    break;

                // On API 19+ with pull-back enabled, a not-default-app status gets a custom
                // notification. Otherwise the foreground notification is removed.
                case STATUS_APP_NOT_DEFAULT:
                    if (RegistrationRulesUtil.isPullBackServiceEnabled() && TelephonyUtils.isSdkAtLeast19()) {
                        Notification notification = Notifications.getCustomNotificationNative(SmartChatApplication.getContext().getString(R.string.wifi_calling_header),
                                regStatus, com.sonus.wificalling.R.drawable.status_notification_wificall_red,
                                com.sonus.wificalling.R.mipmap.ic_launcher_messages,
                                null);
                        startForeground(3, notification);
                    } else {
                        stopForeground(true);
                    }
                    break;

                case STATUS_REGISTERED:
                    startForeground(3, Notifications.buildNotification(SmartChatApplication.getInstance().getString(R.string.wifi_calling_header),
                            wifiAboutViewHelper.getStatusIcon(), SmartChatApplication.getInstance().getString(R.string.wifi_active_on) + " " + IxvoliaAppUtils.getActiveWifiSsid()));
                    break;

                case STATUS_NOT_REGISTERED_FORBIDDEN:
                    startForeground(3, Notifications.buildNotification(SmartChatApplication.getInstance().getString(R.string.wifi_calling_header), com.sonus.wificalling.R.drawable.status_notification_wificall_red, SmartChatApplication.getInstance().getString(R.string.error_403)));
                    break;

                // On API 19+, when this app is not the default SMS app and pull-back is enabled,
                // this returns. The current notification stays and the callbacks refresh is
                // skipped. Otherwise the notification is removed.
                case STATUS_NOT_REGISTERED:
                    if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp() && RegistrationRulesUtil.isPullBackServiceEnabled()) {
                        if (Log.DEBUG)
                            Log.logDebug(TAG, "Rove-out since we are not default app, so returning from here");
                        return;
                    }
                    stopForeground(true);
                    break;

                // All of these statuses fall through to one stopForeground(true), so none of them
                // shows a status notification.
                case STATUS_NOT_ACTIVATED:

                case STATUS_CELLULAR_FIRST_NEEDED:

                case STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE:
                case STATUS_CONNECTING_WIFI_OR_LTE:

                case STATUS_WIFI_CALLING_NOT_ENABLED:

                case STATUS_DEREGISTERED_WIFI_NOT_ENABLED:

                case STATUS_NOT_REGISTERED_CS_CALL_ACTIVE_WIFI_OR_LTE:

                case STATUS_NOT_REGISTERED_CS_CALL_ACTIVE:

                case STATUS_NOT_REGISTERED_MSG_PROCESSING:

                case STATUS_NOT_REGISTERED_CLIENT_VERSION_EXPIRED:


                case STATUS_NOT_REGISTERED_WFC_DISABLED_ON_WIFI:

                case STATUS_CONNECTING:

                case STATUS_DEREGISTERED_WIFI_NOT_CONNECTED:

                case STATUS_NOT_REGISTERED_WEAK_RSSI:
                    stopForeground(true);
                    break;

                // Leaves whatever notification is already showing.
                case STATUS_READY_TO_REGISTER:
                    break;

                // Same early return as STATUS_NOT_REGISTERED (API 19+, not the default SMS app,
                // pull-back enabled). Otherwise the foreground notification is removed.
                case STATUS_NOT_REGISTERED_WIFI_OR_LTE:
                    if (TelephonyUtils.isSdkAtLeast19()) {
                        if (!TelephonyUtils.isDefaultSmsApp()) {
                            if (RegistrationRulesUtil.isPullBackServiceEnabled()) {
                                if (Log.DEBUG)
                                    Log.logDebug(TAG, "Rove-out for STATUS_NOT_REGISTERED_WIFI_OR_LTE since we are not deafult app, so returning from here");
                                return;
                            }
                        }
                    }
                    stopForeground(true);
                    break;

                // A null SSID becomes "" so it can be validated. An invalid SSID rewrites the
                // shared status to STATUS_NOT_REGISTERED and drops the notification. A valid one
                // shows "ap_not_enabled" plus the SSID, unless on API 19+ the app is not the
                // default SMS app. In that case the status is rewritten to STATUS_APP_NOT_DEFAULT
                // and that notification is shown instead.
                case STATUS_NOT_REGISTERED_AP_NOT_ENABLED:
                    String ssid = IxvoliaAppUtils.getActiveWifiSsid();
                    if (ssid == null) {
                        ssid = "";
                    }
                    if (!ProviderUtil.isValidSsid(ssid)) {
                        RegistrationRulesUtil.currentRegStatus = RegistrationStatus.STATUS_NOT_REGISTERED;
                        stopForeground(true);

                    } else {

                        String message;
                        if (TelephonyUtils.isSdkAtLeast19()) {
                            if (!TelephonyUtils.isDefaultSmsApp()) {
                                RegistrationRulesUtil.currentRegStatus = RegistrationStatus.STATUS_APP_NOT_DEFAULT;
                                Notification notification = Notifications.getCustomNotificationNative(SmartChatApplication.getContext().getString(R.string.wifi_calling_header),
                                        RegistrationRulesUtil.currentRegStatus,
                                        com.sonus.wificalling.R.drawable.status_notification_wificall_red,
                                        com.sonus.wificalling.R.mipmap.ic_launcher_messages,
                                        null);
                                startForeground(3, notification);

                                break;
                            } else {
                                message = SmartChatApplication.getContext().getString(R.string.ap_not_enabled) + " " + ssid;
                            }
                        } else {
                            message = SmartChatApplication.getContext().getString(R.string.ap_not_enabled) + " " + ssid;
                        }

                        // API 16+ gets the custom notification with a large icon and the message.
                        // Older levels get the basic builder with the same text.
                        if (TelephonyUtils.isSdkAtLeast16()) {
                            Notification notification = Notifications.getCustomNotificationNative(SmartChatApplication.getContext().getString(R.string.wifi_calling_header),
                                    regStatus,
                                    com.sonus.wificalling.R.drawable.status_notification_wificall_red,
                                    com.sonus.wificalling.R.drawable.status_notification_wificall_red_large,
                                    message);
                            startForeground(3, notification);
                        } else {
                            String strNotActive = SmartChatApplication.getInstance().getString(R.string.ap_not_enabled) + " " + ssid;
                            startForeground(3, Notifications.buildNotification(SmartChatApplication.getInstance().getString(R.string.wifi_calling_header), com.sonus.wificalling.R.drawable.status_notification_wificall_red, strNotActive));
                        }
                    }
                    break;

                case STATUS_REGISTERED_WIFI_OR_LTE:
                    String extraStrNotActive = null;

                    int connNetType = NetworkUtils.getActiveNetworkType();
                    if (Log.DEBUG) Log.logDebug(TAG, "Registered over wifi or LTE with RatType " + connNetType);

                    // The network type picks the suffix: 1 adds "Wi-Fi" and the SSID ("" if null),
                    // and 2, 3 and 4 add "3G", "LTE" and "HSPA". Any other value leaves the text
                    // null.
                    if (connNetType == 1) {
                        String ssid_ = IxvoliaAppUtils.getActiveWifiSsid();
                        if(ssid_ == null)
                            ssid_ = "";
                        extraStrNotActive = SmartChatApplication.getContext().getString(R.string.ip_calling_connectedOver) + " Wi-Fi " + ssid_;
                    }
                    else if (connNetType == 2) {
                        extraStrNotActive = SmartChatApplication.getContext().getString(R.string.ip_calling_connectedOver) + " 3G";
                    }
                    else if (connNetType == 3) {
                        extraStrNotActive = SmartChatApplication.getContext().getString(R.string.ip_calling_connectedOver) + " LTE";
                    }
                    else if (connNetType == 4) {
                        extraStrNotActive = SmartChatApplication.getContext().getString(R.string.ip_calling_connectedOver) + " HSPA";
                    }

                    startForeground(3, Notifications.buildNotification(SmartChatApplication.getInstance().getString(R.string.ip_calling_active_header),
                            wifiAboutViewHelper.getStatusIcon(), extraStrNotActive));
                    break;

                case STATUS_NOT_REGISTERED_FORBIDDEN_WIFI_OR_LTE:
                    startForeground(3, Notifications.buildNotification(SmartChatApplication.getInstance().getString(R.string.ip_calling_notActive_header), com.sonus.wificalling.R.drawable.status_notification_wificall_red, SmartChatApplication.getInstance().getString(R.string.ip_calling_notAuthorized)));
                    break;

                // No notification change here. Activation is restarted with an error instead.
                case STATUS_NOT_REGISTERED_DEVICE_BLACKLISTED:
                    ConfigPullManager.restartActivationWithError();
                    break;

                case STATUS_APP_PERMISSIONS_DENIED:
                    if (FeaturesUtil.isIPCallingEnabled()) {
                        startForeground(3,
                                Notifications.buildNotification(SmartChatApplication.getContext().getString(R.string.ip_calling_notActive_header),
                                        com.sonus.wificalling.R.drawable.status_notification_wificall_red, SmartChatApplication.getContext().getString(R.string.app_perm_denied_status)));
                    } else {
                        startForeground(3,
                                Notifications.buildNotification(SmartChatApplication.getContext().getString(R.string.wifi_calling_header),
                                        com.sonus.wificalling.R.drawable.status_notification_wificall_red, SmartChatApplication.getContext().getString(R.string.app_perm_denied_status)));
                    }
                    break;
                // The title depends on whether IP calling is enabled, and the body is the
                // doze-mode whitelist message.
                case STATUS_APP_NOT_IN_WHITELIST:
                    startForeground(3,
                            Notifications.buildNotification(SmartChatApplication.getContext().getString(FeaturesUtil.isIPCallingEnabled()? R.string.ip_calling_notActive_header : R.string.wifi_calling_header),
                                    com.sonus.wificalling.R.drawable.status_notification_wificall_red, SmartChatApplication.getContext().getString(R.string.app_not_in_doze_mode_status)));
                    break;
                // Unlisted statuses still get a foreground notification, titled "Default " plus
                // the status name with the SSID as text.
                default:
                    if (Log.WARN) {
                        Log.logWarning(TAG, "Default: regStatus" + regStatus);
                    }
                    startForeground(3,
                            Notifications.buildNotification("Default " + regStatus, com.sonus.wificalling.R.drawable.status_notification_wificall_red, IxvoliaAppUtils.getActiveWifiSsid()));
                    break;
            }
            AppLibRegistry.callbacks.refresh(this);
        }
    }

    /**
     * A connected call always shows the call-status notification. If no call is connected but the
     * count is above 0, the current notification stays. Only when the count is 0, which is also
     * the default when the extra is missing, does the registration notification come back.
     */
    private void updateActiveCallNotification2(boolean isCallConnected, int numberOfCalls)
    {
        if(Log.DEBUG)Log.logDebug(TAG, "updateActiveCallNotification() callConnected: " + isCallConnected + ", number of calls: " + numberOfCalls);

        final WifiAboutViewHelper wifiAboutViewHelper = WifiAboutViewHelper.getInstance(AppContext.getContext());

        if (isCallConnected)
        {
            startForeground(3, Notifications.buildNotification(SmartChatApplication.getContext().getString(wifiAboutViewHelper.getCallStatusTextRes()),
                    wifiAboutViewHelper.getCallStatusIcon(),
                    SmartChatApplication.getContext().getString(wifiAboutViewHelper.getCallStatusTextRes())));
        }
        else if(numberOfCalls > 0) {
            if(Log.DEBUG){
                Log.logDebug(TAG, "Call active so discarding registration status");
            }
        }
        else {
           refreshNotification();
        }
    }

    /**
     * Static so any context can remove notification id 3, the id used by startForeground and by
     * the blacklist notify call above.
     */
    public static void cancelNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(3);
    }
}
