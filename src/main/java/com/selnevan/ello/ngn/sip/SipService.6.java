package com.selnevan.ello.ngn.sip;

import android.net.ConnectivityManager;

import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.analytics.AnalyticsRecord;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.RegistrationException;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSessionBase;
import com.selnevan.ello.ngn.call.AvSessionBase.CallState;
import com.selnevan.ello.ngn.call.AvSessionBase.ReferState;
import com.selnevan.ello.ngn.call.ConferenceDialog;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.call.NgnSessionBase;
import com.selnevan.ello.ngn.events.EventType;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.store.NgnAccountManager;
import com.selnevan.ello.ngn.store.NgnCredentials;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NgnStringUtils;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.ngn.util.ObservableMap;
import com.selnevan.ello.ngn.util.ussd.MessageType;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.remotetester.RemoteTesterReporter;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;
import com.selnevan.ello.log.AppLog;

import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.CallSession;
import org.fenvavia.tinyWRAP.InviteEvent;
import org.fenvavia.tinyWRAP.InviteSession;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;
import org.fenvavia.tinyWRAP.tsip_invite_event_type_t;
import org.fenvavia.tinyWRAP.tsip_request_type_t;
import org.fenvavia.tinyWRAP.twrap_media_type_t;

public class SipService implements NgnCredentials, tinyWRAPConstants {
    private static final String TAG = "SmartChat:NgnSipService";
    private static int networkErrors = 0;
    private static int error403Count = 0;
    private static int activeCallCount = 0;
    public static ConferenceDialog sipStack;
    private final AlarmHandler alarmHandler = new AlarmHandler(this);
    private final NgnPreferences configStore = Engine.initPlugins().getConfigurationService();
    private final NgnAccountManager connectionManager = Engine.initPlugins().getAccountManager();
    private static long lastEventTimeMs;
    public static boolean elloCallAvailable = false;
    public static boolean conferenceSubscribed = false;
    public static String activeRoute = null;
    public static String defaultRoute = null;
    public static String cscfAddress = null;
    public static int activeNetworkType = -1;
    public static int maxRetries = 15;
    public static boolean holdPending = false;
    public static boolean earlyMediaEnabled = false;
    public static boolean earlyMediaActive = false;
    public static boolean handoverInProgress = false;
    public static boolean autoAnswerEnabled = true;
    private static String currentActiveNo;
    private static CarrierRules appContext = null;
    public static boolean conferenceActive = false;
    public static boolean resumePending = false;
    public static String conferenceUri = "";
    public static int errorCount = 0;
    public static int expectedParticipants = 5;
    private static int analyticsRetryCount = 0;
    private static int pendingRequests;
    public static ConnectivityManager.NetworkCallback networkCallback;

    public static class AlarmHandler {

        private static final ObservableMap<Integer, String> phraseCache = new ObservableMap<>(true);
        private static boolean dialogFlag = false;
        private final SipService service;

        AlarmHandler(SipService sipService) {
            this.service = sipService;
        }

        public int handleInviteEvent(InviteEvent event) {
            tsip_invite_event_type_t eventType = event.getType();
            short sipCode = event.getCode();
            String sipPhrase = event.getPhrase();
            InviteSession session = event.getSession();
            int errorCode = event.getErrorVal();
            SipMessage sipMessage = event.getSipMessage();

            switch (eventType) {
                case tsip_i_newcall: {
                    AppLog.logWarning(SipService.TAG, "tsip_i_newcall ");

                    boolean precondition = false;
                    NgnAVSession currentSession = null;
                    if (session != null) {
                        currentSession = NgnAVSession.getSession(session.getId());
                        if (currentSession != null) {
                            CallState callState = currentSession.getCallState();
                            precondition = callState == CallState.PRECONDITION;
                            AppLog.logTrace(SipService.TAG,
                                    "OnInviteEvent sessionState:" + callState + " inPrecondition:" + precondition);
                            if (callState != CallState.PRECONDITION) {
                                AppLog.logTrace(SipService.TAG, "OnInviteEvent: Invalid incoming session");
                                session.hangup();
                                return -1;
                            }
                        }
                    }
                    SipMessage sipMsg = event.getSipMessage();
                    if (sipMsg == null) {
                        AppLog.logTrace(SipService.TAG, "OnInviteEvent: Invalid message");
                        return -1;
                    }
                    int sessionType = SipService.getSessionType(event);
                    twrap_media_type_t mediaType = event.getMediaType();
                    boolean qosReserved = true;
                    AppLog.logWarning(SipService.TAG, "OnInviteEvent: sessionType:" + sessionType + " mediaType:" + mediaType);
                    if (sipPhrase.contains("0")) {
                        qosReserved = false;
                        AppLog.logDebug(SipService.TAG, "Mo Side  QOS is not reserved");
                    }
                    switch (mediaType) {
                        case twrap_media_audio:
                        case twrap_media_audio_video:
                        case twrap_media_audiovideo:
                        case twrap_media_video:
                        case twrap_media_audio_t140:
                        case twrap_media_audio_video_t140:
                        case twrap_media_video_t140:
                            if (currentSession == null) {
                                session = event.takeCallSessionOwnership();
                                if (session == null) {
                                    AppLog.logTrace(SipService.TAG, "Failed to take audio/video session ownership");
                                    return -1;
                                }
                            }

                            String caller = SipService.extractRemoteIdentity(sipMsg, false, true);
                            if (caller == null)
                                caller = AppLibRegistry.AttachmentStreamReader.getAnonymousCaller();

                            AppLog.logDebug(SipService.TAG, "caller : " + caller);

                            String featureCaps = sipMsg.getSipHeaderValue("Feature-Caps");
                            String stnNum = null;
                            if (!NgnStringUtils.isEmpty(featureCaps)) {
                                AppLog.logDebug(SipService.TAG, "stnNumUri = " + featureCaps);
                                int openSquareBracket = featureCaps.indexOf('<');
                                int closeSquareBracket = featureCaps.indexOf('>');
                                if (closeSquareBracket > 1) {
                                    String sipUri = featureCaps.substring(openSquareBracket + 1, closeSquareBracket);
                                    stnNum = NumberUtils.getNumberFromUri(sipUri);
                                }
                                AppLog.logDebug(SipService.TAG, "On receiving INVITE stnNumber: " + stnNum);
                            } else {
                                AppLog.logDebug(SipService.TAG, "Feature-Caps header not received");
                            }
                            int callCat;
                            if (sessionType == 2) {
                                if (FeaturesUtil.isElloCallingFeatureEnabled(AppContext.getContext())
                                        && SipService.elloCallAvailable) {
                                    callCat = 1;
                                    AppLog.logDebug(SipService.TAG, "setCallCategory Ello");
                                } else {
                                    AppLog.logDebug(SipService.TAG, "ello call service is not available return from here");
                                    ActionConfig a23 = new ActionConfig();
                                    a23.setResponseLine((short) 503, "Service Unavailable");
                                    session.hangup(a23);
                                    a23.delete();
                                    session.delete();
                                    return -1;
                                }

                            } else if (sessionType == 1 || sessionType == 6) {

                                if (!InCallActivity.sIsVideoCallConnected) {
                                    String addr = Engine.initPlugins().getConfigurationService()
                                            .getString("configAcs_IDENTITY_IMPU", NgnConfigKeys.DEFAULT_IDENTITY_IMPU);
                                    addr = NumberUtils.normalizeNumber(addr);
                                    String reqUri = sipMsg.getRequestUri();
                                    AppLog.logDebug(SipService.TAG, "reqUri = " + reqUri);
                                    String uriNum = null;
                                    if (reqUri != null) {
                                        uriNum = NumberUtils.normalizeNumber(reqUri);
                                        AppLog.logDebug(SipService.TAG, "Num from ReqUri:" + uriNum);
                                    }
                                    if (FeaturesUtil.isWiFiCallingFeatureEnabled(AppContext.getContext())
                                            && SipService.elloCallAvailable
                                            && RegistrationRulesUtil.RegResFeatureTags.wifiCallingRegistered) {
                                        AppLog.logWarning(SipService.TAG, "WifI Call selfNum: " + addr + " num: " + uriNum);
                                        if (uriNum != null && addr != null && uriNum.equals(addr)) {
                                            callCat = 2;
                                            AppLog.logDebug(SipService.TAG, "OnInviteEvent: callCategory" + callCat);
                                        } else {
                                            AppLog.logDebug(SipService.TAG, "wificall is NOT to SELFURI");
                                            ActionConfig a23 = new ActionConfig();
                                            a23.setResponseLine((short) 503, "Service Unavailable");
                                            session.hangup(a23);
                                            a23.delete();
                                            session.delete();
                                            return -1;
                                        }

                                    } else {
                                        AppLog.logDebug(SipService.TAG, "wi-fi calling service is not avilable return from here");
                                        ActionConfig a23 = new ActionConfig();
                                        a23.setResponseLine((short) 503, "Service Unavailable");
                                        session.hangup(a23);
                                        a23.delete();
                                        session.delete();
                                        return -1;
                                    }

                                } else {
                                    AppLog.logVerbose(SipService.TAG, "InCallActivity.sIsVideoCallConnected=>" + InCallActivity.sIsVideoCallConnected);
                                    ActionConfig a23 = new ActionConfig();
                                    a23.setResponseLine((short) 488, "Not Acceptable Here");
                                    session.hangup(a23);
                                    a23.delete();
                                    session.delete();
                                    if (caller.equalsIgnoreCase(AppLibRegistry.AttachmentStreamReader.getAnonymousCaller()))
                                        NativeService.logCallEvent(0L, 1, caller, true, 2);
                                    else
                                        NativeService.logCallEvent(0L, 1, NumberUtils.normalizeNumber(caller), true, 2);
                                    return -1;
                                }
                            } else {
                                ActionConfig a23 = new ActionConfig();
                                a23.setResponseLine((short) 400, "Bad Request");
                                session.hangup(a23);
                                a23.delete();
                                session.delete();
                                return -1;
                            }

                            if (!NetworkUtils.isCellularCallActive(AppContext.getContext())
                                    || RegistrationRulesUtil.isPullBackServiceEnabled()) {
                            } else {

                                AppLog.logDebug(SipService.TAG, "Cellular call is active and pullback is disabled");
                                ActionConfig a23 = new ActionConfig();
                                a23.setResponseLine((short) 480, "Temporarily Unavailable");
                                session.hangup(a23);
                                a23.delete();
                                session.delete();

                                return -1;
                            }

                            if (callCat == -1) {
                                AppLog.logDebug(SipService.TAG, "call Category not set return from here");
                                ActionConfig a23 = new ActionConfig();
                                a23.setResponseLine((short) 400, "Bad request");
                                session.hangup(a23);
                                a23.delete();
                                session.delete();
                                return -1;
                            }

                            AppLog.logDebug(SipService.TAG, "NgnAVSession.getSize() : "
                                    + NgnAVSession.getSessionCount());
                            if (NgnAVSession.getSessionCount() == 2 && !precondition) {
                                AppLog.logDebug(SipService.TAG, "Max session size reached");

                                ActionConfig a23 = new ActionConfig();
                                a23.setResponseLine((short) 486, "User Busy");
                                session.hangup(a23);
                                a23.delete();
                                session.delete();

                                if (caller.equalsIgnoreCase(AppLibRegistry.AttachmentStreamReader.getAnonymousCaller()))
                                    NativeService.logCallEvent(0L, 1, caller, true, callCat);
                                else
                                    NativeService.logCallEvent(0L, 1, NumberUtils.normalizeNumber(caller), true, callCat);

                                return -1;
                            }
                            boolean isMUSICPlaying = false;
                            if (!precondition && NgnAVSession.getSessionCount() == 1) {

                                NgnAVSession cSession = NgnAVSession.getFirstSession();
                                CallState callState = cSession.getCallState();
                                AppLog.logDebug(SipService.TAG,
                                        "Existing session call Category is " + cSession.getCallCategory() + " State: " + callState);
                                isMUSICPlaying = cSession.handoutPending;

                                if (cSession.getCallCategory() != callCat
                                        || callState == CallState.INCOMING
                                        || callState == CallState.INPROGRESS
                                        || callState == CallState.RINGING
                                        || callState == CallState.EARLY_MEDIA
                                        || callCat == 1
                                        || cSession.ussdSessionRunning
                                        || cSession.isBusy()) {
                                    AppLog.logDebug(SipService.TAG, "Call State not matched or USSD session is running send error response");

                                    ActionConfig a23 = new ActionConfig();
                                    a23.setResponseLine((short) 486, "User Busy");
                                    session.hangup(a23);
                                    a23.delete();
                                    session.delete();
                                    if (!cSession.ussdSessionRunning) {
                                        if (caller.equalsIgnoreCase(AppLibRegistry.AttachmentStreamReader.getAnonymousCaller()))
                                            NativeService.logCallEvent(0L, 1, caller, true, callCat);
                                        else
                                            NativeService.logCallEvent(0L, 1, NumberUtils.normalizeNumber(caller), true, callCat);

                                    }
                                    return -1;
                                }

                            }

                            if (currentSession == null && !qosReserved) {

                                AvSessionBase sipService = NgnAVSession.createIncomingSession(Engine.initPlugins().getSipManager().getStack(),
                                        (CallSession) session, mediaType, sipMsg, callCat, caller);
                                boolean isPreconidtion = Engine.initPlugins().getConfigurationService()
                                        .getBoolean("NETWORK_USE_PRECONDITION", NgnConfigKeys.DEFAULT_NETWORK_USE_PRECONDITION);
                                AppLog.logDebug(SipService.TAG, "isPreconidtion: " + isPreconidtion);

                                if (isPreconidtion) {
                                    if (!qosReserved) {

                                        int timeout = Engine.initPlugins().getConfigurationService()
                                                .getInt("NETWORK_QOS_UPDATE_TIMEOUT", NgnConfigKeys.DEFAULT_NETWORK_QOS_UPDATE_TIMEOUT);
                                        if (timeout > 0) {
                                            AppLog.logWarning(SipService.TAG, "QOS is not reserved UPDATE should arrive within "
                                                    + timeout + " seconds");
                                            TimerHandler.getInstance().manageQosUpdateTimeoutTimer(true,
                                                    timeout * 1000);
                                            if (sipService != null) {
                                                sipService.setState(CallState.PRECONDITION);
                                            }
                                        }

                                        AppLog.logWarning(SipService.TAG, "QOS is not reserved not alerting the user");
                                        return 0;
                                    } else {

                                        AppLog.logWarning(SipService.TAG, "QOS is reserved at MO side");
                                    }
                                }
                            }

                            String fromTag = sipMsg.getSipTagValue("from");
                            String toTag = sipMsg.getSipTagValue("to");
                            String callId = sipMsg.getSipHeaderValue("call-id");
                            String contactHdr = sipMsg.getContactHeader();
                            String contentType = sipMsg.getSipHeaderValue("Content-Type");
                            String replacedHdr = sipMsg.getSipHeaderValue("Replaces");
                            String referredByHdr = sipMsg.getSipHeaderValue("Referred-By");
                            AppLog.logWarning(SipService.TAG, "Incoming INIVIE:From tag is " + fromTag + " to-Tag: " + toTag);

                            AppLog.logWarning(SipService.TAG, "Incoming INIVIE:callId header is " + callId);
                            AppLog.logWarning(SipService.TAG, "On receive call Content-Type: " + contentType);
                            AppLog.logWarning(SipService.TAG, "replacedHdr: " + replacedHdr);
                            AppLog.logWarning(SipService.TAG, "referredByHdr: " + referredByHdr);
                            NgnAVSession sipService = null;

                            if (contactHdr != null) {
                                AppLog.logWarning(SipService.TAG, "Incoming Invite:Contact header is " + contactHdr);
                                if (replacedHdr == null || replacedHdr.isEmpty() || !contactHdr.contains("isfocus")) {
                                    if (contactHdr.contains("isfocus")) {
                                        AppLog.logWarning(SipService.TAG, "Incoming Invite:Auto Accept Conference call");
                                        session.accept();
                                        return 0;
                                    } else {
                                        if (session != null) {
                                            sipService = NgnAVSession.getSession(session.getId());

                                        }
                                        if (sipService == null) {
                                            sipService = NgnAVSession.createIncomingSession(Engine.initPlugins().getSipManager().getStack(),
                                                    (CallSession) session, mediaType, sipMsg, callCat, caller);
                                        }
                                    }
                                } else {
                                    AppLog.logWarning(SipService.TAG, "Incoming Invite:IR- 92 Conference call & replacedHdr==> " + replacedHdr);
                                    session.accept();
                                    sipService = NgnAVSession.createIncomingSession(Engine.initPlugins().getSipManager().getStack(),
                                            (CallSession) session, mediaType, sipMsg, callCat, caller);
                                    sipService.pendingFlag = true;
                                    sipService.callInfo = referredByHdr;
                                }
                            }

                            sipService.setCallIndex(callCat);
                            sipService.setRemoteParty(caller);
                            sipService.handoutPending = isMUSICPlaying;
                            sipService.callId = callId;
                            sipService.fromTag = fromTag;
                            sipService.toTag = toTag;
                            sipService.incomingCall = true;
                            sipService.setState(CallState.INCOMING);
                            AppLog.logWarning(SipService.TAG, "  isMTVoiceCall ===>" + sipService.incomingCall);
                            NgnAVSession.sendTagsForSession(sipService);
                            AppLog.logWarning(SipService.TAG, " avSession.wasMusicPlaying " + sipService.handoutPending + " isMusicPlaying ");
                            NgnAVSession.stnSessions.put(sipService.getId(), stnNum);
                            if (NgnAVSession.getSessionCount() == 2 || (contentType != null && contentType.contains("multipart"))) {
                                AppLog.logWarning(SipService.TAG, "receive second call");
                                sipService.setState(CallState.CALLWAITING);
                                this.service.broadcastInviteEventWithCategory(new NgnInviteEventArgs(sipService.getId(),
                                        EventType.CALLWAITING, sipService.getMediaType(), sipPhrase), callCat);
                                long timerValue = (Engine.initPlugins().getConfigurationService()
                                        .getLong("configAcs_CALL_WAITING_TIME", NgnConfigKeys.DEFAULT_CALL_WAITING_TIME)) * 1000;
                                TimerHandler.getInstance().manageCallWaitingTimer(true, timerValue);

                            } else {
                                this.service.broadcastInviteEventWithCategory(new NgnInviteEventArgs(sipService.getId(),
                                        EventType.INCOMING, sipService.getMediaType(), sipPhrase), callCat);
                            }
                            return 0;

                        default:
                            AppLog.logDebug(SipService.TAG, "Invalid media type");
                            return 0;
                    }
                }

                case tsip_ao_request: {
                    long sessionId = -1;
                    if (session != null) {
                        sessionId = session.getId();
                    }
                    AppLog.logWarning(SipService.TAG, "Received tsip_ao_request reqType = " + sipMessage.getRequestType());

                    if (sipCode != 200) {
                        String sipContentType = sipMessage.getSipHeaderValue("Content-Type");
                        SipService.processErrorCodes(sipCode, tsip_request_type_t.tsip_INVITE, sipContentType, sipMessage);
                    }
                    if (sipMessage.getRequestType() == tsip_request_type_t.tsip_SUBSCRIBE) {
                        if (sipCode == 200) {
                            AppLog.logWarning(SipService.TAG, "200 OK for subscribe is received");
                            AppLog.logWarning(SipService.TAG, "NgnAVSession.isConferenceCallRunning(): " + NgnAVSession.isConferenceCallRunning());
                            if (NgnAVSession.isConferenceCallRunning()) {
                                AppLog.logWarning(SipService.TAG, "Updating Conference Legs on receiving 200 OK for Subscribe for case tsip_ao_request");
                                NgnAVSession.updateConferenceLegs();
                            }
                            NgnAVSession.getSession(sessionId).setReferState(ReferState.REFERRED);

                        } else if (sipCode >= 300 && sipCode <= 699) {
                            AppLog.logWarning(SipService.TAG, "3XX-6XX response is received for subscribe");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    NgnAVSession tSession = NgnAVSession.getConferenceSession();
                                    if (tSession != null) {
                                        final short sStatusCode = sipCode;
                                        appContext.registerListener("FAILED" + "_" + sStatusCode, NetworkUtils.getNetworkName(),
                                                AnalyticsRecord.EventType.THREE_WC);
                                        clearCallOnConferenceFail(tSession.getId());

                                        NgnAVSession.hangupConfCallLegsOnConfFail();
                                    }
                                }
                            }).start();

                        }
                    } else if (sessionId >= 0) {

                        NgnSessionBase currentSession = NgnAVSession.getSession(sessionId);
                        if (currentSession != null) {
                            AppLog.logWarning(SipService.TAG, "Code value: " + sipCode);

                            if (sipCode == 180) {

                                String pEarlyMedia = sipMessage.getSipHeaderValue("P-Early-Media");
                                if (pEarlyMedia != null) {
                                    pEarlyMedia = pEarlyMedia.toLowerCase();
                                }

                                if (pEarlyMedia != null && (pEarlyMedia == null || pEarlyMedia.contains("sendonly")
                                        || pEarlyMedia.contains("sendrecv"))) {
                                    AppLog.logWarning(SipService.TAG, "P-Early-Media is present , so stop local ringbacktone if its ringing");
                                    Engine.initPlugins().getSoundService().stopRingBackTone();
                                    NgnAVSession.getSession(sessionId).onEarlyMediaIndicated();
                                } else {
                                    AppLog.logWarning(SipService.TAG, "P-Early-Media is not present , so start local ringbacktone");
                                    this.service.broadcastInviteEventWithSipCode(new NgnInviteEventArgs(currentSession
                                            .getId(), EventType.RINGING, ((AvSessionBase) currentSession).getMediaType(), sipPhrase), sipCode);
                                }
                                AppLog.logWarning(SipService.TAG, "remove header on 180");
                                ((AvSessionBase) currentSession).setState(CallState.RINGING);
                                session.removeHeader("P-Early-Media");
                                session.removeHeader("Accept");
                            } else if (sipCode == 183) {
                                String pEarlyMedia = sipMessage.getSipHeaderValue("P-Early-Media");
                                if (pEarlyMedia != null) {
                                    pEarlyMedia = pEarlyMedia.toLowerCase();
                                }

                                if (pEarlyMedia != null && (pEarlyMedia.contains("sendonly") || pEarlyMedia
                                        .contains("sendrecv"))) {
                                    AppLog.logWarning(SipService.TAG, "P-Early-Media is present , so stop local ringbacktone if its ringing");
                                    if (NgnAVSession.hasRingingOrEarlyMediaSession()) {
                                        Engine.initPlugins().getSoundService().stopRingBackTone();
                                    }
                                    NgnAVSession.getSession(sessionId).onEarlyMediaIndicated();
                                }
                                AppLog.logWarning(SipService.TAG, "remove header on 183");
                                session.removeHeader("P-Early-Media");
                                session.removeHeader("Accept");

                            } else if (sipCode >= 300 && sipCode <= 699) {
                                AppLog.logDebug(SipService.TAG, "Received: " + sipPhrase);
                                String mConferenceUri = TelephonyUtils.getConferenceUri();
                                NgnAVSession tSession = NgnAVSession.getSession(currentSession.getId());
                                if (appContext == null)
                                    appContext = AppLibRegistry.getAppInstance();
                                AppLog.logWarning(SipService.TAG, "Receive error for Invite: " + sipMessage.getSipHeaderValue("To"));
                                if (tSession.getRemotePartyUri().equalsIgnoreCase(conferenceUri)
                                        || tSession.getRemotePartyUri().equalsIgnoreCase(mConferenceUri)) {
                                    AppLog.logWarning(SipService.TAG, "Clearing the conference call on failure");
                                    NgnAVSession.hangupConfCallLegsOnConfFail();
                                }
                            } else if (sipCode == 200) {
                                AppLog.logWarning(SipService.TAG, "Recieved 200 OK for INVITE sessionId = "
                                        + currentSession.getId() + "sessionId = " + sessionId);

                                if (NgnAVSession.hasSession(currentSession.getId())) {
                                    AppLog.logDebug(SipService.TAG,
                                            "Recieved 200 OK for AV INVITE sessionId = "
                                                    + currentSession.getId() + "sessionId = " + sessionId);
                                    NgnAVSession mSession = NgnAVSession.getSession(currentSession.getId());
                                    if (sipMessage != null) {
                                        String contactHdr = sipMessage.getContactHeader();
                                        AppLog.logWarning(SipService.TAG, "Contact header is " + contactHdr);
                                        if (contactHdr.contains("isfocus")
                                                && NgnAVSession.isConferenceCallRunning()) {
                                            mSession.callId = sipMessage.getSipHeaderValue("call-id");
                                            AppLog.logWarning(SipService.TAG, "Conf callId header is " + ((NgnAVSession) currentSession).callId);
                                            String confId = null;
                                            boolean iR923Wc = ScConfig.getInstance().getBooleanPref(
                                                    "config_IR92_3WC",
                                                    ConfigDefaults.ir92ThreeWcSupportRequired.booleanValue());
                                            AppLog.logWarning(SipService.TAG, "iR923Wc= " + iR923Wc);
                                            String conId = sipMessage.getSipHeaderValue("Contact");
                                            AppLog.logWarning(SipService.TAG, "Contact header is " + conId);
                                            int endBrokenIdx = conId.lastIndexOf(">");
                                            AppLog.logWarning(SipService.TAG, "Contact_hdr.lastIndexOf(>)=  " + endBrokenIdx);
                                            if (endBrokenIdx > 0) {
                                                confId = conId.substring(1, conId.lastIndexOf(">"));
                                            }
                                            AppLog.logWarning(SipService.TAG, "conferenceId=  " + confId);
                                            int startBrokenIdx = contactHdr.lastIndexOf("sip:");
                                            endBrokenIdx = contactHdr.indexOf(";");
                                            AppLog.logWarning(SipService.TAG, "Contact.lastIndexOf(;)=  " + endBrokenIdx);

                                            if (startBrokenIdx > 0 && endBrokenIdx > 0) {
                                                conferenceUri = contactHdr.substring(startBrokenIdx, endBrokenIdx);
                                            }
                                            AppLog.logWarning(SipService.TAG, "Conference_URI=  " + conferenceUri);
                                            CallControl.conferenceCallConnected(session.getId());

                                            mSession.addHeader("Accept", "application/conference-info+xml");

                                            if (!iR923Wc) {
                                                AppLog.logDebug(SipService.TAG, "Sending Subscribe over INVITE Dialog");
                                                mSession.addHeader("Event",
                                                        "conference");
                                                boolean smsResp = mSession.sendSubscribe();
                                                if (smsResp) {
                                                    AppLog.logDebug(SipService.TAG, "Sending Subscribe Successfull");
                                                    mSession.removeHeader("Event");
                                                    dialogFlag = true;
                                                } else {
                                                    AppLog.logTrace(SipService.TAG, "Sending Subscribe UnSuccessfull");
                                                }
                                            } else {
                                                ConferenceDialog conferenceDialog = ConferenceDialog
                                                        .create(Engine.initPlugins().getSipManager().getStack(), confId,
                                                                ConferenceDialog.Type.Conference);
                                                AppLog.logDebug(SipService.TAG, "Sending Subscribe over Separate Dialog");
                                                boolean smsResp = conferenceDialog.subscribe();
                                                if (smsResp) {
                                                    AppLog.logDebug(SipService.TAG, "Sending Subscribe Successfull");
                                                    dialogFlag = true;
                                                } else {
                                                    AppLog.logTrace(SipService.TAG, "Sending Subscribe UnSuccessfull");
                                                }
                                            }
                                        } else {
                                            ((NgnAVSession) currentSession).callId = sipMessage.getSipHeaderValue("call-id");
                                            ((NgnAVSession) currentSession).fromTag = sipMessage.getSipTagValue("from");
                                            ((NgnAVSession) currentSession).toTag = sipMessage.getSipTagValue("to");
                                            AppLog.logWarning(SipService.TAG, "From tag is " + ((NgnAVSession) currentSession).fromTag
                                                    + " toTag: " + ((NgnAVSession) currentSession).toTag);
                                            AppLog.logWarning(SipService.TAG, "callId header is " + ((NgnAVSession) currentSession).callId);
                                            currentActiveNo = ((NgnAVSession) currentSession).getRemotePartyUri();
                                            AppLog.logWarning(SipService.TAG, "currentActiveNo: " + currentActiveNo);
                                            NgnAVSession.sendTagsForSession(mSession);
                                            String stnNumUri = sipMessage.getSipHeaderValue("Feature-Caps");
                                            String stnString = null;
                                            if (!NgnStringUtils.isEmpty(stnNumUri)) {
                                                int openSquareBracket = stnNumUri.indexOf('<');
                                                int closeSquareBracket = stnNumUri.indexOf('>');
                                                if (closeSquareBracket > 1) {
                                                    String sipUri = stnNumUri.substring(openSquareBracket + 1,
                                                            closeSquareBracket);
                                                    stnString = NumberUtils.getNumberFromUri(sipUri);
                                                    mSession = NgnAVSession.getSession(sessionId);
                                                    NgnAVSession.stnSessions.put(mSession.getId(), stnString);

                                                }
                                                AppLog.logDebug(SipService.TAG, "Stack ID : " + sessionId
                                                        + " Java object ID: " + mSession.getId());
                                            }

                                            AppLog.logDebug(SipService.TAG, "On receiving INVITE 200 OK stnNumber: " + stnString);

                                        }
                                    }
                                }
                            } else if (sipCode > 299) {
                                AppLog.logWarning(SipService.TAG, "Receive error for Invite: " + sipMessage.getSipHeaderValue("To"));
                                clearCallOnConferenceFail(sessionId);
                            }

                            if (sipCode == 500) {
                                AppLog.logWarning(SipService.TAG, "Received 500 Server Internal Error for Invite.Terminating the call");

                                NgnAVSession myAVSession = NgnAVSession.getSession(currentSession.getId());
                                if (myAVSession != null) {
                                    boolean callPath = myAVSession.incomingCall;
                                    long callTime = myAVSession.getSessionTime();
                                    AppLog.logWarning(SipService.TAG, "500 Server Internal Error. callPath: " + callPath + " callTime: " + callTime
                                            + " getRemotePartyUri(): " + myAVSession.getRemotePartyUri() + " getCallCategory(): " + myAVSession.getCallCategory());
                                    this.service
                                            .broadcastInviteEventWithCallTime(
                                                    new NgnInviteEventArgs(currentSession.getId(),
                                                            EventType.TERMINATED,
                                                            ((AvSessionBase) currentSession).getMediaType(),
                                                            sipPhrase), sipCode,
                                                    myAVSession.getRemotePartyUri(), myAVSession.getCallCategory(), callPath, callTime);
                                }

                            } else {
                                this.service.broadcastInviteEventWithSipCode(new NgnInviteEventArgs(
                                        currentSession.getId(), EventType.SIP_RESPONSE,
                                        ((AvSessionBase) currentSession).getMediaType(), sipPhrase), sipCode);
                            }
                        }
                    }
                    break;
                }

                case tsip_o_ect_accepted: {
                    AppLog.logWarning(TAG, "Receive tsip_o_ect_accepted: ");
                    long sessionId = -1;
                    if (session != null) {
                        sessionId = session.getId();
                    }
                    AppLog.logWarning(SipService.TAG, "Seding REFER to conference participants case tsip_o_ect_accepted");

                    NgnAVSession.referConferenceParticipants(sessionId);

                    break;
                }

                case tsip_o_ect_notify: {
                    AppLog.logWarning(TAG, "Receive tsip_o_ect_notify: ");
                    if (session != null) {
                        session.getId();
                    }
                    AppLog.logWarning(TAG, "Tsip_Notify: xml Schema phrase: " + sipPhrase);
                    if (sipPhrase.contains("Trying")) {
                        AppLog.logWarning(TAG, "Received 100 Trying");

                    } else if (sipPhrase.contains("OK")) {
                        if (SipService.errorCount == SipService.expectedParticipants) {
                            AppLog.logWarning(TAG, "Notify received for both participant");
                            SipService.errorCount = 0;
                        }
                    } else {
                        AppLog.logWarning(TAG, "Received non-2xx response end the call");
                        session.hangup();
                        NgnAVSession.hangupConfCallLegsOnConfFail();
                        if (SipService.errorCount == 1) {
                            AppLog.logWarning(TAG, "success response for one and failure for another");
                            SipService.errorCount = 0;
                        } else {
                            SipService.errorCount++;
                        }
                    }

                    break;
                }

                case tsip_i_request: {
                    long mySessionId;

                    SipMessage mySipMessage = event.getSipMessage();
                    AppLog.logWarning(TAG, "Receivng gError : " + errorCode);
                    AppLog.logWarning(TAG, "onInviteEvent : " + sipPhrase);
                    mySessionId = 0;
                    if (session != null) {
                        mySessionId = session.getId();
                        if (mySessionId != 0 && mySipMessage != null) {

                            NgnAVSession mySession = NgnAVSession.getSession(mySessionId);
                            if (mySession != null) {
                                if (sipPhrase.equalsIgnoreCase("Incoming ACK") && NgnAVSession.getSession(mySessionId)
                                        .getCallState() == CallState.INCALL) {

                                    AppLog.logWarning(TAG, "Broadcast Incoming ACK");
                                    NgnAVSession ackSession = NgnAVSession.getSession(mySessionId);
                                    this.service.broadcastInviteEvent(new NgnInviteEventArgs(mySessionId,
                                                    EventType.CONNECTED_ACK, ackSession.getMediaType(), sipPhrase),
                                            (short) 200, ackSession.getRemotePartyUri(), ackSession.getCallCategory());

                                }
                                AppLog.logWarning(TAG, "sipMessage.getRequestType(): " + mySipMessage.getRequestType());
                                if (sipPhrase.equalsIgnoreCase("Incoming Request.")
                                        && mySipMessage.getRequestType() == tsip_request_type_t.tsip_INVITE) {
                                    NgnAVSession basInstance = NgnAVSession.getSession(mySessionId);
                                    basInstance.incomingCall = true;
                                    AppLog.logWarning(TAG, "onInviteEvent :isMTVoiceCall " + basInstance.incomingCall);
                                }

                                if (mySipMessage.getRequestType() == tsip_request_type_t.tsip_INFO) {
                                    String contentType = mySipMessage.getSipHeaderValue("c");
                                    AppLog.logWarning(SipService.TAG, "Content Type receive: " + contentType);
                                    if (NgnStringUtils.equalsOptionalCase(contentType, "fenvavia/device-info", true)) {
                                        byte[] bytes = mySipMessage.getSipContent();
                                        if (bytes != null) {
                                            String content = new String(bytes);
                                            String[] sipFrags = content.split("\r\n");
                                            for (String sFrag : sipFrags) {
                                                if (sFrag == null || sFrag.split(":").length != 2) {
                                                }
                                            }
                                            this.service.broadcastInviteEventArgs(new NgnInviteEventArgs(session.getId(),
                                                    EventType.REMOTE_DEVICE_INFO_CHANGED,
                                                    ((AvSessionBase) mySession).getMediaType(), sipPhrase));
                                        }
                                    } else if (NgnStringUtils.equalsOptionalCase(contentType,
                                            "application/vnd.radisys.msml-dialog-base+xml", true)) {
                                        byte[] bytes = mySipMessage.getSipContent();
                                        AppLog.logWarning(TAG, "OnInviteEvent SipContent : " + new String(bytes));
                                        Engine.initPlugins().getSoundService().onMsmlDialogReceived();
                                    } else if (NgnStringUtils.equalsOptionalCase(contentType,
                                            "application/vnd.3gpp.ussd+xml", true)) {
                                        byte[] bytes = mySipMessage.getSipContent();
                                        String mContent = new String(bytes);
                                        AppLog.logWarning(SipService.TAG, "OnInviteEvent Info SipContent : " + mContent);
                                        this.service.broadcastUssdResponse(mContent, MessageType.Intermediate, (short) 0);

                                    }
                                }

                                if (mySipMessage.getRequestType() == tsip_request_type_t.tsip_NOTIFY) {
                                    String contentType = mySipMessage.getSipHeaderValue("c");
                                    AppLog.logWarning(SipService.TAG, "Sip Notify Content Type receive on invite dialog: "
                                            + contentType);

                                    if (contentType == null) {
                                        AppLog.logDebug(SipService.TAG, "Sip Notify Content Type receive on invite dialog is NULL");
                                        return 0;
                                    }
                                    byte[] bytes = mySipMessage.getSipContent();
                                    String mContent = new String(bytes);

                                    if (NgnStringUtils.equalsOptionalCase(contentType, "message/sipfrag", true)) {
                                        AppLog.logWarning(TAG, "Tsip_Notify: xml Schema: " + mContent);
                                        if (mContent.contains("100")) {
                                            AppLog.logWarning(TAG, "Received 100 Trying");
                                        } else if (mContent.contains("200") || mContent.contains("503")) {

                                            errorCount = errorCount + 1;
                                            if (CallControl.hoInProgress) {
                                                AppLog.logWarning(TAG, "on Notify 200 ok currentActiveNo: " + currentActiveNo);
                                                String addedNumber = NumberUtils.normalizeNumber(currentActiveNo);
                                                AppLog.logWarning(TAG, "addedNumber: " + addedNumber);
                                                AppLog.logWarning(TAG, "before NgnAVSession.connected_ConfMember.size(): "
                                                        + NgnAVSession.connectedConfMembers.size());
                                                NgnAVSession.connectedConfMembers.add(addedNumber);
                                                AppLog.logWarning(TAG, "after NgnAVSession.connected_ConfMember.size(): "
                                                        + NgnAVSession.connectedConfMembers.size());

                                                if (AppLog.isDebugBuild()) {
                                                    showConferenceToast(addedNumber, true);
                                                }
                                                AppLog.logWarning(TAG, "NgnAVSession.getConferenceSession().isLocalHeld(): "
                                                        + NgnAVSession.getConferenceSession().isInHoldState());
                                                if (NgnAVSession.getConferenceSession().isInHoldState()) {
                                                    if (!CallControl.holdCall(NgnAVSession.getConferenceSession().getId(),
                                                            false)) {
                                                        AppLog.logWarning(TAG, "Unhold Conf fail");
                                                    }
                                                }
                                            } else {
                                                AppLog.logWarning(TAG, "Received 200 Ok notify for first conf");
                                                NgnAVSession.addMemberInConferenceCallList();

                                                AppLog.logWarning(TAG, "After notify recv conferenceMember list size: "
                                                        + NgnAVSession.conferenceMembers.size());
                                            }

                                            if (SipService.errorCount == SipService.expectedParticipants) {
                                                AppLog.logWarning(TAG, "Notify received for both participant");
                                                SipService.errorCount = 0;
                                            }
                                        } else {
                                            AppLog.logWarning(TAG, "Received non-2xx response end the call");
                                            session.hangup();

                                            if (SipService.errorCount == 1) {
                                                AppLog.logWarning(TAG, "success response for one and failure for another");
                                                SipService.errorCount = 0;
                                            } else {
                                                SipService.errorCount++;
                                            }
                                        }
                                    } else if (NgnStringUtils.equalsOptionalCase(contentType, "application/conference-info+xml", true)) {
                                        AppLog.logWarning(TAG, "Receive notify request for Conference");
                                        int pkLoss = 0;
                                        int jitter = 0;
                                        jitter = RegistrationRulesUtil.computeAvgJitter();
                                        pkLoss = RegistrationRulesUtil.computeAvgPkLoss();
                                        parseConferenceXml(mContent, pkLoss, jitter);

                                        if (dialogFlag) {
                                            AppLog.logWarning(SipService.TAG, "Seding REFER to conference participants case tsip_i_request");
                                            NgnAVSession.referConferenceParticipants(mySessionId);
                                            dialogFlag = false;
                                        }

                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                case tsip_m_early_media: {
                    NgnAVSession mSession = null;
                    mSession = NgnAVSession.getSession(session.getId());
                    if (mSession != null) {
                        ((AvSessionBase) mSession).setState(CallState.EARLY_MEDIA);
                        this.service.broadcastInviteEventArgs(new NgnInviteEventArgs(session.getId(),
                                EventType.EARLY_MEDIA, ((AvSessionBase) mSession).getMediaType(), sipPhrase));
                    }

                    break;
                }
                case tsip_m_local_hold_ok: {
                    NgnAVSession mySession = NgnAVSession.getSession(session.getId());
                    if (mySession != null) {
                        CarrierRules appContext = AppLibRegistry.getAppInstance();
                        NgnAVSession avSession = NgnAVSession.getSession(session.getId());
                        if (avSession != null) {
                            try {
                                AnalyticsUtil.updateHoldState(
                                        avSession.callRecord, true);
                            } catch (RegistrationException e) {
                                e.printStackTrace();
                            }
                        }
                        AppLog.logWarning(SipService.TAG, "Receive hold resposne as hold success addcall count: " + CallControl.orientationMode);
                        NgnAVSession art = NgnAVSession.getHoldCallSession();

                        ((AvSessionBase) mySession).setLocalHold(true);
                        ((AvSessionBase) mySession).setState(CallState.HOLD);

                        if (CallControl.ussdCall || RemoteTestUtil.isConferenceCallRunning()) {
                            AppLog.logWarning(SipService.TAG, "Need to trigger merge call");
                            this.service.broadcastInviteEventArgs(new NgnInviteEventArgs(session.getId(),
                                    EventType.LOCAL_HOLD_OK, ((AvSessionBase) mySession).getMediaType(), sipPhrase));
                        } else {
                            NgnAVSession callSession = NgnAVSession.getCallWaitingSession();
                            if (callSession != null) {
                                AppLog.logWarning(SipService.TAG, "Accept call waiting after hold success");
                                callSession.acceptCall();
                            }
                            if (art != null && appContext.isResumeAfterHoldEnabled() && art.needsResume) {
                                art.needsResume = false;
                                art.resumeCall();
                                art.setState(CallState.RESUME_INPROGRESS);

                            }
                            this.service.broadcastInviteEventArgs(new NgnInviteEventArgs(session.getId(),
                                    EventType.LOCAL_HOLD_OK, ((AvSessionBase) mySession).getMediaType(), sipPhrase));
                        }
                    }
                    break;
                }
                case tsip_m_updating: {
                    AppLog.logWarning(SipService.TAG, "media updating " + event.getMediaType());
                    NgnSessionBase mediaSession = NgnAVSession.getSession(session.getId());
                    if (mediaSession != null) {
                        if (mediaSession instanceof NgnAVSession) {
                            twrap_media_type_t prevType = twrap_media_type_t.twrap_media_none;
                            twrap_media_type_t mediaUpdating = event.getMediaType();
                            if (mediaUpdating == twrap_media_type_t.twrap_media_audio) {
                                mediaUpdating = twrap_media_type_t.twrap_media_audiovideo;
                            }
                            NgnAVSession.handleMediaUpdate(mediaSession.getId(), mediaUpdating);
                        }

                        this.service.broadcastInviteEventArgs(new NgnInviteEventArgs(session.getId(),
                                EventType.MEDIA_UPDATING, ((AvSessionBase) mediaSession).getMediaType(), sipPhrase));
                    }

                    break;
                }
                case tsip_m_updated: {

                    AppLog.logWarning(TAG, "media updated " + event.getMediaType());
                    MediaType nType = MediaType.fromNative(event.getMediaType());
                    AppLog.logWarning(TAG, "NgnMediaType" + nType);
                    NgnSessionBase art = NgnAVSession.getSession(session.getId());
                    if (art != null) {
                        AppLog.logWarning(TAG, "mySession.mute status" + ((AvSessionBase) art).isMuted());
                        if (art instanceof NgnAVSession) {

                            if (((NgnAVSession.getSessionCount() > 1) && (nType == MediaType.AudioVideo)) ||
                                    (((AvSessionBase) art).isMuted() && nType == MediaType.AudioVideo)) {
                                AppLog.logWarning(TAG, "Muticall/Local Mute Scenario rejecting Video call INVITE");
                                CallControl.rejectVideoCall(art.getId());

                            } else {
                                NgnAVSession.handleMediaUpdate(art.getId(), event.getMediaType());
                                this.service.broadcastInviteEventArgs(new NgnInviteEventArgs(session.getId(),
                                        EventType.MEDIA_UPDATED, ((AvSessionBase) art).getMediaType(), sipPhrase));
                            }
                        }
                    }

                    break;
                }

                case tsip_m_nochange: {
                    AppLog.logWarning(TAG, "media no change " + event.getMediaType());
                    if (session != null) {
                        NgnSessionBase mediaSession = NgnAVSession.getSession(session.getId());
                        if (mediaSession != null) {
                            boolean inPrecondition = false;
                            if (mediaSession instanceof NgnAVSession) {
                                CallState sessionState = ((NgnAVSession) mediaSession).getCallState();
                                if (sessionState == CallState.PRECONDITION) {
                                    inPrecondition = true;
                                }
                            }
                            AppLog.logWarning(SipService.TAG, "inPrecondition " + inPrecondition);
                            if (mediaSession instanceof NgnAVSession && !inPrecondition) {

                                NgnAVSession.handleMediaUpdate(mediaSession.getId(), event.getMediaType());
                            }
                            if (!inPrecondition)
                                this.service.broadcastInviteEventArgs(new NgnInviteEventArgs(session.getId(),
                                        EventType.MEDIA_NOCHANGE, ((AvSessionBase) mediaSession).getMediaType(), sipPhrase));
                        }
                    }
                    break;
                }

                case tsip_m_local_hold_nok: {
                    long avSessionId = session.getId();
                    CarrierRules appContext = AppLibRegistry.getAppInstance();

                    NgnAVSession ngnSession = NgnAVSession.getSession(avSessionId);
                    if (ngnSession != null) {
                        AppLog.logWarning(SipService.TAG, "Receive hold resposne as hold failure count: " + CallControl.orientationMode);
                        NgnAVSession art = NgnAVSession.getHoldCallSession();
                        MediaType hType = ((AvSessionBase) ngnSession).getMediaType();

                        if (NgnAVSession.getSessionCount() == 2 || CallControl.orientationMode == 2) {
                            session.hangup();
                            session.delete();

                            CallControl.speakerOnPending = false;
                            CallControl.ussdCall = false;
                        }

                        NgnAVSession callSession = NgnAVSession.getCallWaitingSession();
                        if (callSession != null) {
                            AppLog.logWarning(SipService.TAG, "Accept call waiting after hold failure");
                            callSession.acceptCall();
                        }
                        if (art != null && appContext.isResumeAfterHoldEnabled()) {
                            art.resumeCall();
                            art.setState(CallState.RESUME_INPROGRESS);
                        }

                        if (RemoteTestUtil.isRemoteTestInProgress()) {
                            RemoteTesterReporter.report(NumberUtils.normalizeNumber(ngnSession.getRemotePartyUri()), "hold nok");
                        }
                        this.service.broadcastInviteEventArgs(new NgnInviteEventArgs(avSessionId, EventType.LOCAL_HOLD_NOK,
                                hType, sipPhrase));
                    }
                    break;
                }

                case tsip_m_local_resume_ok: {

                    NgnAVSession mSessionH = NgnAVSession.getSession(session.getId());
                    if (mSessionH != null) {
                        AppLog.logWarning(SipService.TAG, "Receive resume resposne as resume success");
                        ((AvSessionBase) mSessionH).setLocalHold(false);

                        ((AvSessionBase) mSessionH).setState(CallState.INCALL);
                        if (CallControl.speakerOnPending) {
                            CallControl.speakerOnPending = false;

                        }
                        this.service.broadcastInviteEventArgs(new NgnInviteEventArgs(session.getId(),
                                EventType.LOCAL_RESUME_OK, ((AvSessionBase) mSessionH).getMediaType(), sipPhrase));

                    }

                    break;
                }

                case tsip_m_local_resume_nok: {
                    long avSessionId = session.getId();

                    NgnAVSession inAvSession = NgnAVSession.getSession(avSessionId);
                    if (inAvSession != null) {
                        AppLog.logWarning(SipService.TAG, "Receive resume resposne as resume failure");
                        MediaType mType = ((AvSessionBase) inAvSession).getMediaType();

                        if (NgnAVSession.getSessionCount() == 2 || CallControl.speakerOnPending) {
                            AppLog.logDebug(SipService.TAG, "Background CALL Resume failed hence clearing the session");
                            session.hangup();
                            session.delete();
                        }
                        this.service.broadcastInviteEventArgs(new NgnInviteEventArgs(avSessionId, EventType.LOCAL_RESUME_NOK,
                                mType, sipPhrase));
                    }
                    break;
                }
                case tsip_m_remote_hold: {

                    AppLog.logWarning(SipService.TAG, "Receive tsip_m_remote_hold");
                    NgnAVSession callSession = NgnAVSession.getSession(session.getId());
                    if (callSession != null) {
                        ((AvSessionBase) callSession).setRemoteHold(true);
                        {
                            NgnAVSession avSession = NgnAVSession.getSession(session.getId());
                            if (avSession != null) {
                                try {
                                    AnalyticsUtil.updateHoldState(
                                            avSession.callRecord, true);
                                } catch (RegistrationException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        ((AvSessionBase) callSession).setState(CallState.REMOTEHOLD);

                        this.service.broadcastInviteEventArgs(new NgnInviteEventArgs(session.getId(),
                                EventType.REMOTE_HOLD, ((AvSessionBase) callSession).getMediaType(), sipPhrase));
                    }
                    break;
                }
                case tsip_m_remote_resume: {
                    AppLog.logWarning(SipService.TAG, "Receive tsip_m_remote_resume");
                    NgnAVSession callSession = NgnAVSession.getSession(session.getId());
                    if (callSession != null) {
                        ((AvSessionBase) callSession).setRemoteHold(false);
                        ((AvSessionBase) callSession).setState(CallState.INCALL);

                        this.service.broadcastInviteEventArgs(new NgnInviteEventArgs(session.getId(),
                                EventType.REMOTE_RESUME, ((AvSessionBase) callSession).getMediaType(), sipPhrase));
                    }
                    break;
                }
                default:
                    break;
            }
            return 0;
        }
    }
}
