/*
 * Static helpers that the UI calls to place, answer, reject, hang up, hold, mute and switch calls
 * between audio and video, each resolving a session id through NgnAVSession.getSession. makeCall2
 * builds an in-progress session at once, optionally rewriting a tel: URI through ENUM, and the
 * session's makeCall runs about 100 ms later on the main looper via makeCallHandler.
 * handlePhoneStateChanged reacts to cellular phone-state strings: IDLE clears handover and
 * rove-out state and may resume a held call, while OFFHOOK or RINGING holds the connected app
 * call. For RINGING it also re-checks after 2 s and hangs up the active, held and in-progress app
 * sessions if the cellular call is still there. The public static flags carry state that other
 * classes read and write.
 */
package com.selnevan.ello.ui.util;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.PhoneStateMonitor;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.FailureReport.FailureType;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.call.CallState;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.sip.NgnSipService;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.remotetester.RemoteTestUtil;

public class CallControl {

    /**
     * Last session id set by makeCall2 or receiveCall2; -1 until either runs, and no method in
     * this class resets it.
     */
    private static long sessionId = -1;
    /**
     * Cellular state as recorded by handlePhoneStateChanged: 0 for IDLE, 2 for OFFHOOK or RINGING;
     * Java's default 0 applies before the first change.
     */
    private static int phoneState;

    /**
     * Of these mode values only MODE_ONE is used in this class, compared against the handout
     * status config.
     */
    public static int MODE_TWO = 2;
    public static int MODE_ONE = 1;
    public static int MODE_ZERO = 0;
    public static boolean wifiRovingEnabled = false;
    private static CallState currentCallState = CallState.NONE;

    public static boolean speakerOnPending = false;
    public static int orientationMode = Configuration.ORIENTATION_UNDEFINED;
    public static boolean ussdCall = false;
    /**
     * Set true by the delayed ringing check once the app sessions were hung up for a still-busy
     * cellular call; set false on IDLE or when that check finds the phone idle.
     */
    public static boolean roveOutPending = false;
    public static boolean hoInProgress = false;
    /**
     * When true at an IDLE with pull-back disabled and no cellular service,
     * handlePhoneStateChanged clears it and asks the callbacks to resume pendingNumber.
     */
    public static boolean holdRestorePending = false;
    /**
     * Number handed to resumePending; empty by default.
     */
    public static String pendingNumber = "";
    /** Call state that the call screens, the outgoing-call receiver and the SIP layer share. */
    public static boolean emergencyCallDialed = false;
    public static String emergencyNumber = null;
    public static int callCount = 0;
    public static boolean clirEnabled = false;
    public static boolean isAddingToConference = false;

    /**
     * Returns the new session id right away, or 0 without creating anything when remoteUri is
     * null. A non-zero id does not mean the call started: avSession.makeCall runs later on the
     * main looper and its outcome is not reported back here.
     */
    public static long makeCall2(String remoteUri, MediaType mediaType, int isWiFiCallType, boolean isUSSDUri) {

        AppLog.logWarning("SmartChat:AVChat", "makeCall() : remoteNumber : "
                + remoteUri + " mediaType : " + mediaType + " isUssd: " + isUSSDUri);

        NgnSipService mSipService = (NgnSipService) Engine.initPlugins().getStackSettings();

        NgnPreferences mConfi = Engine.initPlugins().getConfig();

        long mSessionId;

        if (remoteUri == null) {
            mSessionId = 0;
            AppLog.logTrace("SmartChat:AVChat",
                    "Failed to normalised sip uri as its coming null");
        } else {
            String number;
            String destUri;

            // The ENUM rewrite applies only to tel: URIs while ENUM is enabled; if the number
            // cannot be extracted or the E2U+SIP lookup returns null, the original tel: URI is
            // kept unchanged.
            if (remoteUri.startsWith("tel:") && NgnSipService.isEnumEnabled()) {
                number = NumberUtils.extractNumber(remoteUri);
                if (number != null) {
                    // The domain is read from config key GENERAL_ENUM_DOMAIN, with
                    // NgnConfigKeys.generalEnumDomain as the fallback.
                    String ENUM_DOMAIN = mConfi.getString(
                            "GENERAL_ENUM_DOMAIN",
                            NgnConfigKeys.generalEnumDomain);

                    destUri = mSipService.getConfig().dnsENUM("E2U+SIP", number, ENUM_DOMAIN);

                    if (destUri != null) {
                        remoteUri = destUri;
                    }
                }
            }

            NgnAVSession avSession;
            avSession = NgnAVSession.createInProgressSession(mSipService.getConfig(), mediaType,
                    isWiFiCallType);
            // Updates the shared static sessionId as well as the local copy, so each new outgoing
            // call overwrites the id of the previous one.
            sessionId = avSession.getId();
            mSessionId = sessionId;

            AppLog.logWarning("SmartChat:AVChat", "makeCall : sessionID : " + mSessionId);

            // URI, Wi-Fi call type and USSD flag are stored on the session before it is queued,
            // because the handler reads the URI back from the session rather than from this
            // method.
            avSession.setRemotePartyUri(remoteUri);
            avSession.setWifiCallType(isWiFiCallType);
            avSession.ussdMode = isUSSDUri;

            // The lookup result only feeds a trace log; the call is queued whether or not a
            // session is found.
            NgnAVSession mNgnAVSession = NgnAVSession.getSession(mSessionId);

            AppLog.logWarning("SmartChat:AVChat", "get active session");

            if (mNgnAVSession != null) {
                AppLog.logTrace("SmartChat:AVChat", "Already inCall");
            }

            // Message code 1 is the only one the handler acts on; because of the 100 ms delay,
            // makeCall2 returns before avSession.makeCall runs, even when called on the main
            // thread.
            Message makeCallMessage = makeCallHandler
                    .obtainMessage(1);
            makeCallMessage.obj = avSession;
            makeCallHandler.sendMessageDelayed(makeCallMessage, 100);

        }

        return mSessionId;

    }

    /**
     * Main-looper handler that starts queued outgoing calls; any other message code falls through
     * to the default Handler handling.
     */
    private static Handler makeCallHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            AppLog.logWarning("SmartChat:AVChat",
                    "mMakeCallHandler called : msg.what : " + msg.what);

            switch (msg.what) {

                case 1: {

                    AppLog.logDebug("SmartChat:AVChat", "handleMessage : MAKE_CALL");

                    NgnAVSession avSession = (NgnAVSession) msg.obj;

                    if (avSession != null) {
                        // Uses the URI stored on the session, which may be the ENUM result,
                        // together with the session's own call index.
                        avSession.makeCall(avSession.getRemotePartyUri(), avSession.getCallIndex());
                    } else {
                        AppLog.logTrace("SmartChat:AVChat", "avSession == null");
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Reads the conference factory URI from config, defaulting to
     * NgnConfigKeys.wifiCallingConferenceFactUri.
     */
    public static String getConferenceFactUri() {

        NgnPreferences mConfi = Engine.initPlugins().getConfig();

        return mConfi.getString("configAcs_WIFI_CALLING_CONFERENCE_FACT_URI",
                NgnConfigKeys.wifiCallingConferenceFactUri);
    }

    /**
     * Returns false when no session has this id, so a missing session looks the same as speaker
     * off.
     */
    public static boolean isSpeakerOn2(long mSessionId) {

        AppLog.logDebug("SmartChat:AVChat", "isSpeakerOn() :" + mSessionId);

        boolean mSpeakerStatus = false;

        NgnAVSession ngnavsession = NgnAVSession.getSession(mSessionId);

        if (ngnavsession == null) {

            AppLog.logTrace("SmartChat:AVChat", "avSession == null");

        } else {

            mSpeakerStatus = ngnavsession.isSpeakerphoneOn();

        }
        return mSpeakerStatus;
    }

    /**
     * The return value reports only whether the session was found; true means the request reached
     * the session, not that the speaker state changed.
     */
    public static boolean setSpeakerPhoneOn2(boolean isSpeakerOn, long mSessionId) {

        boolean mSpeakerStatus;

        AppLog.logWarning("SmartChat:AVChat", "setSpeakerPhoneOn() : tempSession : "
                + mSessionId + " isSpeakerOn : " + isSpeakerOn);

        NgnAVSession ngnavsession = NgnAVSession.getSession(mSessionId);

        if (ngnavsession != null) {
            if (isSpeakerOn) {
                ngnavsession.setSpeakerphoneOn(true);
            } else {
                ngnavsession.setSpeakerphoneOn(false);
            }
            mSpeakerStatus = true;
        } else {

            mSpeakerStatus = false;
            AppLog.logTrace("SmartChat:AVChat", "avSession == null");

        }
        return mSpeakerStatus;
    }

    /**
     * Same lookup pattern as isSpeakerOn2: false for a missing session as well as for an unmuted
     * one.
     */
    public static boolean isMicrophoneOnMute2(long mSessionId) {

        AppLog.logDebug("SmartChat:AVChat",
                "isMicrophoneOnMute() mSessionId:" + mSessionId);

        boolean mMicrophoneOnMute = false;

        NgnAVSession ngnavsession = NgnAVSession.getSession(mSessionId);

        if (ngnavsession != null) {
            mMicrophoneOnMute = ngnavsession.isMuteOn();
        } else {
            AppLog.logTrace("SmartChat:AVChat", "avSession == null");
        }
        return mMicrophoneOnMute;
    }

    /**
     * As with setSpeakerPhoneOn2, true only means the session existed and received the mute
     * request.
     */
    public static boolean setMicrophoneMute2(long mSessionId, boolean isMute) {

        boolean mMicrophoneMute;
        AppLog.logWarning("SmartChat:AVChat",
                "setMicrophoneMute() : mSessionId : " + mSessionId + " isMute : " + isMute);

        NgnAVSession ngnavsession = NgnAVSession.getSession(mSessionId);
        if (ngnavsession != null) {
            if (isMute) {
                ngnavsession.setMicrophoneMute(true);
            } else {
                ngnavsession.setMicrophoneMute(false);
            }
            mMicrophoneMute = true;
        } else {
            mMicrophoneMute = false;
            AppLog.logTrace("SmartChat:AVChat", "avSession == null");

        }
        return mMicrophoneMute;
    }

    /**
     * Returns false both when video is unmuted and when the id matches no session.
     */
    public static boolean isVideoOnMute2(long mSessionId) {

        AppLog.logDebug("SmartChat:AVChat",
                "isVideoOnMute() mSessionId:" + mSessionId);

        boolean mVideoOnMute = false;

        NgnAVSession ngnavsession = NgnAVSession.getSession(mSessionId);

        if (ngnavsession != null) {
            mVideoOnMute = ngnavsession.isVideoMuteOn();
        } else {
            AppLog.logTrace("SmartChat:AVChat", "avSession == null");
        }

        return mVideoOnMute;
    }

    /**
     * True only confirms the session was found; the video mute itself is not verified.
     */
    public static boolean setVideoMute2(long mSessionId, boolean isMute) {

        boolean mVideoMute;

        AppLog.logWarning("SmartChat:AVChat",
                "setVideoMute() : mSessionId : " + mSessionId + " isMute : " + isMute);

        NgnAVSession ngnavsession = NgnAVSession.getSession(mSessionId);

        if (ngnavsession != null) {

            if (isMute) {
                ngnavsession.setVideoMute(true);
            } else {
                ngnavsession.setVideoMute(false);
            }

            mVideoMute = true;

        } else {

            mVideoMute = false;

            AppLog.logTrace("SmartChat:AVChat", "avSession == null");

        }

        return mVideoMute;
    }

    /**
     * False when the session is missing; handlePhoneStateChanged relies on this to decide whether
     * to hold the connected call.
     */
    public static boolean isLocalCallOnHold2(long avSessionId) {

        AppLog.logWarning("SmartChat:AVChat",
                "isLocalCallOnHold() : avSessionId : " + avSessionId);

        boolean isLocalCallOnHold = false;

        NgnAVSession ngnavsession = NgnAVSession.getSession(avSessionId);

        if (ngnavsession != null) {

            isLocalCallOnHold = ngnavsession.isLocalHold();

        } else {
            AppLog.logTrace("SmartChat:AVChat", "avSession == null");
        }

        return isLocalCallOnHold;
    }

    /**
     * Only a connected session is upgraded; otherwise it returns false and changes nothing.
     */
    public static boolean switchToVideoCall(long mSessionId) {

        boolean isVideoCallEnabled;

        AppLog.logWarning("SmartChat:AVChat",
                "switchToVideoCall : mSessionId : " + mSessionId);

        NgnAVSession ngnavsession = NgnAVSession.getSession(mSessionId);

        if (ngnavsession != null && ngnavsession.isConnected()) {

            // The session is marked AudioVideo before the request and stays so even if
            // makeAudioVideoCall returns false.
            ngnavsession.setMediaType(MediaType.AudioVideo);
            ngnavsession.incomingCall = false;

            isVideoCallEnabled = ngnavsession.makeAudioVideoCall(ngnavsession.getRemotePartyUri());

            // Orientation 0 is applied to the session from getSuccessSessionId, which need not be
            // mSessionId.
            setVideoCallOrientation(0);
        } else {

            isVideoCallEnabled = false;
            AppLog.logTrace("SmartChat:AVChat", "avSession == null");
        }

        return isVideoCallEnabled;
    }

    /**
     * Mirror of switchToVideoCall using downgradeToAudio; the media type is set to Audio first and
     * is not restored if the downgrade returns false.
     */
    public static boolean switchVideoToAudioCall(long mSessionId) {

        boolean isAudioCallEnabled = false;

        AppLog.logWarning("SmartChat:AVChat",
                "switchVideoToAudioCall : mSessionId : " + mSessionId);

        NgnAVSession ngnavsession = NgnAVSession.getSession(mSessionId);

        if (ngnavsession != null && ngnavsession.isConnected()) {

            ngnavsession.setMediaType(MediaType.Audio);
            ngnavsession.incomingCall = false;

            isAudioCallEnabled = ngnavsession.downgradeToAudio(ngnavsession.getRemotePartyUri());
        } else {

            AppLog.logTrace("SmartChat:AVChat", "avSession == null");
        }

        return isAudioCallEnabled;
    }

    /**
     * Answers a remote video upgrade on a connected call; unlike switchToVideoCall it marks
     * incomingCall true before calling acceptVideoUpgrade.
     */
    public static boolean acceptVideoCall(long mSessionId) {

        AppLog.logWarning("SmartChat:AVChat",
                "acceptVideoCall : mSessionId : " + mSessionId);

        boolean isVideoCallEnabled = false;

        NgnAVSession ngnavsession = NgnAVSession.getSession(mSessionId);

        if (ngnavsession != null && ngnavsession.isConnected()) {

            ngnavsession.setMediaType(MediaType.AudioVideo);
            ngnavsession.incomingCall = true;
            isVideoCallEnabled = ngnavsession.acceptVideoUpgrade();

        } else {

            AppLog.logTrace("SmartChat:AVChat", "avSession == null");
        }

        return isVideoCallEnabled;
    }

    /**
     * Sets the media type back to Audio before rejecting and leaves incomingCall untouched;
     * returns false for a missing or unconnected session.
     */
    public static boolean rejectVideoCall(long mSessionId) {

        boolean isVideoCallRejected = false;

        AppLog.logWarning("SmartChat:AVChat",
                "rejectVideoCall : mSessionId : " + mSessionId);

        NgnAVSession ngnavsession = NgnAVSession.getSession(mSessionId);

        if (ngnavsession != null && ngnavsession.isConnected()) {

            ngnavsession.setMediaType(MediaType.Audio);
            isVideoCallRejected = ngnavsession.rejectVideoCall();

        } else {

            AppLog.logTrace("SmartChat:AVChat", "avSession == null");
        }

        return isVideoCallRejected;
    }

    /**
     * Acts on the session from getSuccessSessionId rather than on a caller-given id, and returns
     * false when that lookup finds none.
     */
    public static boolean setVideoCallOrientation(int videoCallOrientation) {

        boolean isOrientationSet = false;

        AppLog.logWarning("SmartChat:AVChat",
                "setVideoCallOrientation : videoCallOrientation : " + videoCallOrientation);

        NgnAVSession mssession = NgnAVSession.getSession(NgnAVSession.getSuccessSessionId());

        if (mssession != null) {

            isOrientationSet = mssession.setVideoCallOrientation(videoCallOrientation);

        }

        return isOrientationSet;
    }

    /**
     * isHold true holds and false resumes; only a connected session is touched, and the result is
     * the session's own holdCall or resumeCall value.
     */
    public static boolean holdCall2(long avSessionId, boolean isHold) {

        AppLog.logWarning("SmartChat:AVChat", "holdCall() : mSessionId : "
                + avSessionId + " isHold : " + isHold);

        boolean holdCallFlag = false;

        NgnAVSession ngnavsession = NgnAVSession.getSession(avSessionId);

        // After a successful handover the call may be held under the handover session id
        if (NgnSipService.handoverCallConnected && ngnavsession == null) {
            ngnavsession = NgnAVSession.getSession(NgnSipService.getPStoPSHOSessionId());
        }

        if (ngnavsession != null && ngnavsession.isConnected()) {

            if (isHold) {
                holdCallFlag = ngnavsession.holdCall();
            } else {
                holdCallFlag = ngnavsession.resumeCall();
            }

        } else {

            holdCallFlag = false;
            AppLog.logTrace("SmartChat:AVChat", "avSession == null");

        }

        return holdCallFlag;
    }

    /**
     * Rejects with the given SIP code and phrase, then tells presence settings the call ended;
     * true only means the session existed.
     */
    public static boolean rejectCall3(int sipRejectCode, String sipPhrase, long mSessionId) {

        boolean rejectCallFlag;

        AppLog.logWarning("SmartChat:AVChat", "rejectCall() : mSessionId : "
                + mSessionId);

        NgnAVSession mNgnAVSession = NgnAVSession.getSession(mSessionId);

        if (mNgnAVSession != null) {
            mNgnAVSession.rejectCall(sipRejectCode, sipPhrase);
            Engine.initPlugins().getPresenceSettings().onCallEnded();
            rejectCallFlag = true;
        } else {
            rejectCallFlag = false;
            AppLog.logTrace("SmartChat:AVChat", "avSession == null");
        }

        return rejectCallFlag;
    }

    /**
     * Returns true only when this call issued the hangup. When NgnSipService.psHoStarted is set,
     * hangupPStoPSHOOngoingCall runs first, whether or not mSessionId resolves to a session.
     */
    public static boolean hangUpCall3(long mSessionId) {

        boolean isCallTerminated = false;

        AppLog.logWarning("SmartChat:AVChat", "hangUpCall() : sessionID : "
                + mSessionId);

        NgnAVSession ngnavsession = NgnAVSession.getSession(mSessionId);
        AppLog.logWarning("SmartChat:AVChat",
                "hangUpCall() : PStoPSHOOngoing=: " + NgnSipService.psHoStarted);

        AppLog.logWarning("SmartChat:AVChat", "hangUpCall() : PStoPSHOSuccess=: "
                + NgnSipService.handoverCallConnected);

        if (NgnSipService.psHoStarted) {
            NgnSipService.hangupPStoPSHOOngoingCall();
        }

        if (ngnavsession != null) {

            AppLog.logWarning("SmartChat:AVChat",
                    "hangUpCall() : toUri : " + NumberUtils.formatUri(ngnavsession.getRemotePartyUri()));

            // The carrier rules are consulted below to decide whether a ringing call gets the
            // equipment-info header.
            CarrierRules appInstance = AppLibRegistry.getAppInstance();

            // A call-waiting session has its timer stopped even if it is already terminating.
            if (ngnavsession.getState() == CallState.CALLWAITING) {

                SipService.AlarmHandler.stopCallWaitingTimer();
            }

            // Guards against a second hangup: repeating the call for the same id finds
            // TERMINATING, only logs and returns false.
            if (ngnavsession.getState() != CallState.TERMINATED
                    && ngnavsession.getState() != CallState.TERMINATING) {

                // The header is added only while the call is RINGING and the carrier rules enable
                // it, and before hangup() so it is already on the session when hangup runs.
                if (ngnavsession.getState() == CallState.RINGING && appInstance.isEquipmentInfoHeaderEnabled()) {

                    ngnavsession.addHeader("P-com.User-Equipment-Info",
                            AppContext.getUserEquipmentInfo());
                }

                ngnavsession.hangup();

                // TERMINATING is set after hangup() and is the state the guard above checks on
                // later calls.
                ngnavsession.setState(CallState.TERMINATING);

                // Both the local ring tone and the ring-back tone are stopped, since the hangup
                // may come from either side of the call.
                Engine.initPlugins().getPresenceSettings().stopRingTone();
                Engine.initPlugins().getPresenceSettings().stopRingBackTone();
                Engine.initPlugins().getPresenceSettings().onCallEnded();
                isCallTerminated = true;
            } else

            {

                AppLog.logWarning("SmartChat:AVChat",
                        "hangUpCall() : INVITE already in Terminating or TERMINATED State");

            }
        } else {
            AppLog.logTrace("SmartChat:AVChat", "avSession == null");
        }

        return isCallTerminated;

    }

    /**
     * Returns true whenever the session exists, because acceptCall's outcome is not checked.
     * incomingCall is set and any call-waiting timer stopped before answering.
     */
    public static boolean acceptCall2(long mSessionId) {

        boolean acceptCallFlag = true;

        AppLog.logWarning("SmartChat:AVChat", "acceptCall() : sessionID : "
                + mSessionId);

        NgnAVSession mNgnAVSession = NgnAVSession.getSession(mSessionId);

        if (mNgnAVSession != null) {

            mNgnAVSession.incomingCall = true;

            if (mNgnAVSession.getState() == CallState.CALLWAITING) {
                SipService.AlarmHandler.stopCallWaitingTimer();

            }
            mNgnAVSession.acceptCall();

            // Ring tones stop only after acceptCall has been issued.
            Engine.initPlugins().getPresenceSettings().stopRingTone();
            Engine.initPlugins().getPresenceSettings().stopRingBackTone();

        } else {

            acceptCallFlag = false;
            AppLog.logTrace("SmartChat:AVChat", "avSession == null");
        }

        return acceptCallFlag;

    }

    /**
     * Expects a TelephonyManager EXTRA_STATE_* string; null or any other value leaves all state
     * untouched apart from the log line.
     */
    public static void handlePhoneStateChanged(String mStates) {

        AppLog.logWarning("SmartChat:AVChat", "handlePhoneStateChanged : " + mStates);

        if (mStates != null && TelephonyManager.EXTRA_STATE_IDLE.equals(mStates)) {

            phoneState = 0;

            // Every IDLE clears the pending alarm flag in TelephonyUtils, whether or not a
            // handover happened.
            TelephonyUtils.setAlarmPending(false);

            AppLog.logWarning("SmartChat:AVChat",
                    "HandOverUtil.isHOTrigger: " + HandoverUtil.isHandoverTriggered()
                    + " HandOverUtil.isCellularHandover: " + HandoverUtil.handoverDone
                    + " HandOverUtil.isWifiHandover: " + HandoverUtil.handoverCallMade);

            // After a completed handover the recent call log is updated 1 s later on the main
            // thread. handoverDone is cleared at once, so a second IDLE within that second does
            // not schedule another update; the triggered flag is cleared only inside the delayed
            // task.
            if (HandoverUtil.isHandoverTriggered() && HandoverUtil.handoverDone) {
                AppLog.logWarning("SmartChat:AVChat",
                        "handler started for updating call logs after HO");
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        AppLog.logWarning("SmartChat:AVChat",
                                "updating updateRecentCallLogAfterHO after a delay of 1 sec");
                        ProviderUtil.updateRecentCallLogAfterHO();
                        if (HandoverUtil.isHandoverTriggered()) {
                            HandoverUtil.setHandoverTriggered(false);
                        }

                    }
                }, 1000);
                HandoverUtil.handoverDone = false;
            }

            // Registration rules hear of every cellular call end, before the rove-out and
            // hold-restore state is updated.
            RegistrationRulesUtil.onCellularCallEnd(mStates);

            roveOutPending = false;
            // Resume needs pull-back disabled, phoneState 0 (just set above) and no cellular
            // service. holdRestorePending is cleared even when the callbacks are not ready, and in
            // that case the resume is not retried.
            if (!RegistrationRulesUtil.isPullBackServiceEnabled()) {
                if (getPhoneState2() == 0 && !PhoneStateMonitor.cellularServiceAvailable) {
                    if (holdRestorePending) {
                        holdRestorePending = false;
                        if (AppLibRegistry.callbacks.isReady()) {
                            AppLibRegistry.callbacks.resumePending(pendingNumber);
                        }
                    }
                }
            }
        } else if (mStates != null
                && (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(mStates) || TelephonyManager.EXTRA_STATE_RINGING
                        .equals(mStates))) {

            // OFFHOOK and RINGING are treated alike here, both as a busy cellular line.
            phoneState = 2;

            // With a handover triggered, the cellular call is the handout itself: no app call is
            // held, and a tone plays only when the handout status config equals MODE_ONE.
            if (HandoverUtil.isHandoverTriggered()) {

                AppLog.logDebug("SmartChat:AVChat",
                        "Place Cellular call because of Handout");

                if (Engine.initPlugins().getConfig().getInt2(
                        "configAcs_HANDOUT_STATUS",
                        NgnConfigKeys.handoutStatus) == MODE_ONE) {

                    // Volume 100 is the top of ToneGenerator's 0 to 100 range.
                    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC,
                            100);
                    toneGenerator.startTone(27);
                }

            }
            else {

                // Without a handover, the app reacts only when the registration carries the mmtel
                // feature tag.
                if (RegistrationRulesUtil.RegResFeatureTags.mmtel) {

                    // For RINGING the rove-out decision waits 2 s; OFFHOOK goes straight to
                    // holding the connected call below.
                    if (mStates != null && TelephonyManager.EXTRA_STATE_RINGING.equals(mStates)) {

                        AppLog.logDebug("SmartChat:AVChat",
                                "handlePhoneStateChanged Incoming Cellularcall during WiFi " +
                                "Registration so roving out with "
                                + 2000 + " ms delay");
                        // Rove out only if the cellular call is still there after the delay
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Slot 0 is read again after the delay; OFFHOOK or RINGING both
                                // count as still busy.
                                if (TelephonyWrapper.getInstance(AppContext.getContext()).getCallState(0) != TelephonyManager.CALL_STATE_IDLE) {
                                    AppLog.logDebug("SmartChat:AVChat",
                                            "Call state is not in IDLE state after a delay so "
                                            + "roving out");
                                    long callActiveId = getActiveCallSessionId2();
                                    long callHoldId = getHoldCallSessionId2();
                                    long callinProgressId = NgnAVSession.getCallInProgressSessionId();
                                    AppLog.logWarning("SmartChat:AVChat", "Call callInprogressId : " + callinProgressId);

                                    // An id of 0 means no such session, so up to three sessions
                                    // are hung up, and hangUpCall3 itself skips any already
                                    // terminating.
                                    if (callActiveId != 0) {
                                        CallControl.hangUpCall3(callActiveId);
                                    }
                                    if (callHoldId != 0) {

                                        CallControl.hangUpCall3(callHoldId);
                                    }
                                    if (callinProgressId != 0) {

                                        CallControl.hangUpCall3(callinProgressId);
                                    }

                                    // Registration rules are told about the cellular call only
                                    // after the app sessions were hung up.
                                    RegistrationRulesUtil.onCellularCallReceived();

                                    NgnPreferences mConfig = Engine.initPlugins().getConfig();

                                    // When the config flag UPLOADED_DEVICEINFO_BIF is false, a
                                    // BROADCAST_INTENT_FAILURE event is uploaded through
                                    // AnalyticsUtil.
                                    boolean isUploadedBroadcastReceiver = mConfig.getBoolean(
                                            "UPLOADED_DEVICEINFO_BIF",
                                            NgnConfigKeys.uploadedDeviceInfoBif);

                                    if (!isUploadedBroadcastReceiver) {
                                        AnalyticsUtil
                                                .uploadDeviceInfoEvent(
                                                        FailureType.BROADCAST_INTENT_FAILURE,
                                                        "BroadcastIntentFailure");
                                    }

                                    roveOutPending = true;
                                } else {
                                    roveOutPending = false;
                                    AppLog.logDebug("SmartChat:AVChat",
                                            "Call in idle state do not trigger rove out");
                                }
                            }
                        }, 2000);
                    }
                    // Runs immediately for both OFFHOOK and RINGING, before the delayed check
                    // fires: the connected call is held unless it is already on local hold.
                    long connectedCallId = NgnAVSession.getSuccessSessionId();

                    AppLog.logWarning("SmartChat:AVChat", "connectedCallId : " + connectedCallId);

                    if (connectedCallId != 0) {
                        if (!isLocalCallOnHold2(connectedCallId)) {
                            holdCall2(connectedCallId, true);
                        } else {
                            AppLog.logWarning("SmartChat:AVChat",
                                    "Call is already onHold");
                        }
                    } else {

                        AppLog.logWarning("SmartChat:AVChat", "No Connected Call");
                    }

                    // The callbacks are notified even when there was no connected call to hold.
                    AppLibRegistry.callbacks.onCellularCallStarted();
                    AppLibRegistry.callbacks.refreshState();

                }
            }

        }
    }

    /**
     * Returns 0 or 2 as recorded by handlePhoneStateChanged, and 0 before any state change.
     */
    public static int getPhoneState2() {

        AppLog.logWarning("SmartChat:AVChat", "getPhoneState() : " + phoneState);

        return phoneState;

    }

    /**
     * avSession must be non-null, as it is dereferenced for the first log. If cellular slot 0 is
     * OFFHOOK or RINGING the call is rejected with SIP 486 and the UI is never told; otherwise it
     * becomes the tracked sessionId.
     */
    public static void receiveCall2(Context mContext, NgnAVSession avSession) {

        boolean isCellularcall = false;

        AppLog.logWarning("SmartChat:AVChat",
                "receiveCall() : remote party URI : " + avSession.getRemotePartyUri()
                        + " avSession.getId() : " + avSession.getId());

        TelephonyWrapper mTelephonyWrapper = TelephonyWrapper.getInstance(mContext);

        if (mTelephonyWrapper.getCallState(0) == TelephonyManager.CALL_STATE_OFFHOOK
                || mTelephonyWrapper.getCallState(0) == TelephonyManager.CALL_STATE_RINGING) {
            isCellularcall = true;
        }

        AppLog.logWarning("SmartChat:AVChat", "isCellularcall : " + isCellularcall);

        if (isCellularcall) {

            AppLog.logDebug("SmartChat:AVChat", "Call is Active hangup the call");

            // The session is looked up again by id and rejected only if it is still registered.
            NgnAVSession mNgnavsession = NgnAVSession.getSession(avSession.getId());

            if (mNgnavsession != null) {
                mNgnavsession.rejectCall(486,
                        "User Busy");
            }

        } else {

            AppLog.logDebug("SmartChat:AVChat", "No Active Call exists");

            sessionId = avSession.getId();

            avSession.setRemotePartyUri(avSession.getRemotePartyUri());

            // During a remote test run the call goes to RemoteTestUtil instead of the app
            // callbacks, never to both.
            if (RemoteTestUtil.isRemoteTestInProgress()) {
                RemoteTestUtil.receiveCall(mContext, avSession, sessionId);
            } else {

                AppLibRegistry.callbacks.onIncomingCall(mContext, avSession, sessionId);
            }
        }

    }

    /**
     * Busy-rejects with SIP 486 like receiveCall2, without a presence notification or a return
     * value; an unknown id is ignored.
     */
    public static void rejectIncomingCall(long mSessionId) {

        AppLog.logDebug("SmartChat:AVChat", "rejectIncomingCall");

        NgnAVSession ngnavsession = NgnAVSession.getSession(mSessionId);

        if (ngnavsession != null) {

            ngnavsession.rejectCall(486, "User Busy");
        }

    }

    /**
     * The active call is whatever getSuccessSessionId returns; handlePhoneStateChanged treats 0 as
     * no connected call.
     */
    public static long getActiveCallSessionId2() {

        long callSessionId = NgnAVSession.getSuccessSessionId();

        AppLog.logWarning("SmartChat:AVChat",
                "getActiveCallSessionId() : " + callSessionId);

        return callSessionId;
    }

    /**
     * Returns 0 when no held session exists, the same 0-means-none convention the rove-out check
     * relies on.
     */
    public static long getHoldCallSessionId2() {

        long callSessionId = 0;

        NgnAVSession ngnavsession = NgnAVSession.getHoldCallSession();

        if (ngnavsession != null) {
            callSessionId = ngnavsession.getId();
            AppLog.logWarning("SmartChat:AVChat",
                    "getHoldCallSessionId() : " + callSessionId);

        }

        return callSessionId;
    }

    /**
     * This and the following has-session methods only log and return the matching NgnAVSession
     * query result.
     */
    public static boolean isActiveSession2() {

        AppLog.logDebug("SmartChat:AVChat", "isActiveSession()");

        boolean hasActiveSession = NgnAVSession.hasActiveSession();

        AppLog.logWarning("SmartChat:AVChat", "hasActiveSession : " + hasActiveSession);

        return hasActiveSession;

    }

    public static boolean isIncomingSession() {

        boolean hasIncomingSession = NgnAVSession.hasIncomingSession();
        AppLog.logWarning("SmartChat:AVChat",
                "isIncomingSession : " + hasIncomingSession);

        return hasIncomingSession;
    }

    public static boolean isInProgressSession() {

        boolean hasInprogressSession = NgnAVSession.hasInProgressSession();
        AppLog.logWarning("SmartChat:AVChat",
                "isInProgressSession : " + hasInprogressSession);

        return hasInprogressSession;
    }

    public static boolean isRemoteRingingSession() {

        boolean hasRemoteRinging = NgnAVSession.hasRemoteRingingSession();
        AppLog.logWarning("SmartChat:AVChat",
                "isRemoteRingingingSession : " + hasRemoteRinging);

        return hasRemoteRinging;
    }

    public static boolean hasCallWaitingSession() {

        boolean hasCallWaitingSession = NgnAVSession.hasCallWaitingSession();
        AppLog.logWarning("SmartChat:AVChat",
                "hasCallWaitingSession : " + hasCallWaitingSession);

        return hasCallWaitingSession;
    }

    public static boolean hasCallRingingSession() {

        boolean hasCallHoldingSession = NgnAVSession.hasCallRingingSession();
        AppLog.logWarning("SmartChat:AVChat",
                "hasCallRingingSession : " + hasCallHoldingSession);

        return hasCallHoldingSession;
    }

    /**
     * Forwards the connected conference session id to the callbacks; this class keeps no
     * conference state.
     */
    public static void conferenceCallConnected(long mSessionID) {

        AppLog.logDebug("SmartChat:AVChat", "conferenceCallConnected mSessionID: "
                + mSessionID);

        AppLibRegistry.callbacks.onConferenceCallConnected(mSessionID);

    }
}
