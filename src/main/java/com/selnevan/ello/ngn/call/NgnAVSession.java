/*
 * Represents one audio/video SIP call on top of the native CallSession wrapper and keeps every
 * live call in a static observable map keyed by session id. The factory methods construct a
 * session and register it under that map's lock, the many static query helpers scan the same map,
 * and releaseSession removes entries and marks the stack settings empty once none remain. Per-call
 * state changes arrive through onStateChanged, which takes or drops audio focus, sets the audio
 * mode and binds the media plugins before notifying observers. Outgoing calls go through makeCall,
 * and conference handling builds REFER requests from each call's stored Call-ID and tags.
 */
package com.selnevan.ello.ngn.call;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.analytics.AnalyticsRecord;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.activation.PhoneStateMonitor;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.events.MessageEventType;
import com.selnevan.ello.ngn.events.NgnMessagingEventArgs;
import com.selnevan.ello.ngn.media.AudioConsumer;
import com.selnevan.ello.ngn.media.AudioProducer;
import com.selnevan.ello.ngn.media.CameraConfig;
import com.selnevan.ello.ngn.media.EngineInit;
import com.selnevan.ello.ngn.media.MediaPlugin;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.media.VideoConsumer;
import com.selnevan.ello.ngn.media.VideoProducer;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.ngn.sip.NgnSipService;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NgnDateTimeUtils;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.ngn.util.ObservableMap;
import com.selnevan.ello.provider.UriContract;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.remotetester.RemoteTesterReporter;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.CallSession;
import org.fenvavia.tinyWRAP.Codec;
import org.fenvavia.tinyWRAP.MediaSessionMgr;
import org.fenvavia.tinyWRAP.ProxyPlugin;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.T140Callback;
import org.fenvavia.tinyWRAP.T140CallbackData;
import org.fenvavia.tinyWRAP.tmedia_bandwidth_level_t;
import org.fenvavia.tinyWRAP.tmedia_qos_strength_t;
import org.fenvavia.tinyWRAP.tmedia_qos_stype_t;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;
import org.fenvavia.tinyWRAP.twrap_media_type_t;

public class NgnAVSession extends AvSessionBase {

  /**
   * Shared by all sessions: set by each constructor when geolocation is supported and read by
   * makeCall and acceptCall, so the most recently constructed session decides the value every
   * session sees.
   */
  public static String geolocationData;
  /**
   * Shared by all sessions, so once one ringing call has requested focus a second ringing call
   * does not request it again. Set in requestAudioFocus, cleared in abandonAudioFocus2, and tested
   * by onStateChanged to choose between the two.
   */
  public static boolean audioFocusHeld = false;
  /**
   * Every live call keyed by getId(). Insertions, removals and most scans synchronize on this
   * object, so code that changes it should take the same lock.
   */
  private static final ObservableMap<Long, NgnAVSession> sessions = new ObservableMap<Long, NgnAVSession>(true);
  /**
   * Per-session string keyed by the same ids as the sessions map. releaseSession removes both the
   * session's own entry and the entry for its stnSessionId.
   */
  public static final ObservableMap<Long, String> stnSessions = new ObservableMap<Long, String>(true);
  /**
   * Remote URI mapped to 0 for every live non-conference call, filled by
   * addMemberInConferenceCallList and emptied by clearConference.
   */
  public static final ObservableMap<String, Long> conferenceMembers = new ObservableMap<>(true);
  /**
   * Its size is what isMergeAllowed compares against the maximum number of conference users.
   */
  public static final HashSet<String> connectedConfMembers = new HashSet<>();
  /**
   * The PANI value read by the most recent constructor, kept statically for all sessions.
   */
  public static String paniHeaderValue;
  /**
   * Together with toTag and fromTag this forms the Replaces value built in
   * referConferenceParticipants and the header saved by sendTagsForSession.
   */
  public String callId;
  /**
   * Engine preferences, read for QoS, handout, audio mode and gain settings, and written by
   * onVolumeChanged when it stores the downlink gain.
   */
  private final NgnPreferences config;
  private int callIndex = 1;
  public String toTag;
  public String fromTag;
  /**
   * Used as the _id looked up in the conference call tracker table and passed with each leg
   * reported by updateConferenceLegs.
   */
  public long wifiCallEventId;
  /**
   * When true, makeCall adds the USSD Recv-Info and Accept headers, puts a USSD XML body in the
   * payload, and uses the dialstring URI form.
   */
  public boolean ussdMode;
  public String callInfo;
  public boolean flagged;
  private boolean videoMuteOn;
  public boolean videoCall;
  private boolean muteOn;
  public boolean speakerOn;
  public boolean needsResume;
  /**
   * True only when the session was constructed in CallState.INCOMING; updateConferenceLegs uses it
   * to report the leg as MT instead of MO.
   */
  public boolean incomingCall;
  private boolean reservedFlag = false;
  public boolean conferenceLeg;
  public boolean forceRingtone;
  private boolean userBusy = false;
  private boolean busyTonePlayed = false;
  private boolean alternativeService = false;
  private AudioProducer audioProducer;
  private AudioConsumer audioConsumer;
  /**
   * Guard that makes initializeConsumersAndProducers2 bind the media plugins only once;
   * handleMediaUpdate and acceptVideoUpgrade reset it so the plugins are looked up again after a
   * media change.
   */
  private boolean mediaInitialized;
  /**
   * Created only when the session's media type code passes MediaType.isValid.
   */
  private T140Callback2 t140Callback;
  /**
   * Handed to the video consumer and producer when they are bound.
   */
  private Context context;
  private VideoConsumer videoConsumer;
  private VideoProducer videoProducer;
  /**
   * Taken from NgnSipService at construction; releaseSession also releases the session registered
   * under this id unless it is -1.
   */
  public long stnSessionId;
  public boolean handoutPending;
  /**
   * Rebuilt on every requestAudioFocus; abandonAudioFocus2 must pass this same instance back to
   * the AudioManager for the release to match the request.
   */
  AudioManager.OnAudioFocusChangeListener audioFocusListener;
  /**
   * Starts at 0 and is reported as the leg duration by updateConferenceLegs.
   */
  private long sessionTime;
  /**
   * Carrier rules consulted for geolocation support in the constructor and in acceptCall.
   */
  CarrierRules settings = AppLibRegistry.getAppInstance();
  private CallSession callSession;
  private boolean qosEnabled;
  /*
   * The same state under the names other parts use.
   */
  public static final ObservableMap<Long, String> stnSessionUris = stnSessions;
  public boolean callStarted;
  public boolean pendingFlag;
  public boolean ussdSessionRunning;
  public boolean remoteVideo;
  public boolean musicActive;
  public boolean incoming;
  public boolean autoHandoutTriggered;
  public boolean autoHandoutPending;
  /**
   * The call type given to the constructor: 1 and 2 select the two feature-tag and header sets
   * added there, and setWifiCallType can change it later.
   */
  private int callCategory;
  /**
   * Filled from the configured IMPU in createInProgressSession and used as P-Preferred-Identity
   * and Referred-By when this session sends a REFER.
   */
  private String identity;

  /**
   * Builds the call and preloads the SIP headers and feature tags that its INVITE or answer will
   * carry. A null session means a new native CallSession is created on the stack, while incoming
   * calls pass the one the stack already made. The initial state is applied near the end, after
   * all headers and settings are in place.
   */
  protected NgnAVSession(NgnSipStack sipStack, CallSession session,
      MediaType mediaType, CallState state, int callType) {
    super(sipStack);

    // Incoming calls reuse the stack's CallSession; outgoing ones get a fresh one bound to this
    // stack.
    callSession = (session == null) ? new CallSession(sipStack) : session;
    this.mediaType = mediaType;
    config = Engine.initPlugins().getConfig();
    qosEnabled= config.getBoolean(NgnConfigKeys.autostartVideoKey,true);
    sessionTime = 0;
    callId = null;
    toTag = null;
    fromTag = null;
    wifiCallEventId = 0;
    ussdMode = false;
    callInfo = null;
    flagged = false;
    // incoming mirrors incomingCall, so both flags are true only for sessions constructed in the
    // INCOMING state.
    if (state == CallState.INCOMING) {
      incomingCall = true;
    } else {
      incomingCall = false;
    }
    incoming = incomingCall;
    callCategory = callType;
    needsResume = false;
    videoCall = false;
    conferenceLeg = false;
    forceRingtone = false;
    super.setSigCompCompartment(sipStack.getSigCompCompartment());
    // Set 100rel (PRACK) support
    callSession.set100rel(true);
    
    // Session timers
    if(config.getBoolean("QOS_USE_SESSION_TIMERS" ,NgnConfigKeys.qosUseSessionTimers)){
      // The timeout and refresher come from config, with NgnConfigKeys defaults when the keys are
      // unset.
      callSession.setSessionTimer(config.getInt2("QOS_SIP_CALLS_TIMEOUT" ,NgnConfigKeys.qosSipCallsTimeout), 
          config.getString("QOS_REFRESHER" ,NgnConfigKeys.qosRefresher));
    }

    // The precondition switch is read from PrefsConfig, not from the engine preferences used for
    // every other setting here.
    final boolean precondEnabled = PrefsConfig.Network2.isUsePrecondition();
    AppLog.logDebug("SmartChat:NgnAVSession", "Send Precondition : "+precondEnabled);

    // Precondition
    if(precondEnabled){
      // The stored strings must hold the enum constant names; the defaults are the segmented type
      // and the optional strength.
      callSession.setQoS(
          tmedia_qos_stype_t.valueOf(config.getString("QOS_PRECOND_TYPE" ,tmedia_qos_stype_t.tmedia_qos_stype_segmented.toString())),
          tmedia_qos_strength_t.valueOf(config.getString("QOS_PRECOND_STRENGTH" ,tmedia_qos_strength_t.tmedia_qos_strength_optional.toString())));
    }

    // Sessions whose media type code fails MediaType.isValid get no T.140 callback.
    if(MediaType.isValid(getMediaTypeCode())){
      t140Callback = new T140Callback2(this);
    }
    // Type 1 and type 2 each add one feature tag plus matching Accept-Contact and
    // P-Preferred-Service headers; any other call type adds none of them.
    if(callType==1){
      super.addFeatureTag("+g.gsma.rcs.ipcall");
      super.addHeader("Accept-Contact", "+g.gsma.rcs.ipcall;require;explicit");
      super.addHeader("P-Preferred-Service", "+g.gsma.rcs.ipcall");
      AppLog.logDebug("SmartChat:NgnAVSession", "Create session for Ello Call");
    }
    else if(callType==2){
      super.addFeatureTag("+g.3gpp.icsi-ref=\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"");
      super.addHeader("Accept-Contact", "*;+g.3gpp.icsi-ref=\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"");
      super.addHeader("P-Preferred-Service", "urn:urn-7:3gpp-service.ims.icsi.mmtel");
      AppLog.logDebug("SmartChat:NgnAVSession", "Create session for Wi-Fi Call");
    }

    // Any handout status other than CallControl.MODE_ZERO advertises the dynamic-stn capability.
    final int handoutStatus = config.getInt2("configAcs_HANDOUT_STATUS", NgnConfigKeys.handoutStatus);
    if(handoutStatus != CallControl.MODE_ZERO){
      AppLog.logDebug("SmartChat:NgnAVSession", "Handout enabled; so including stn cap");
      super.addFeatureTag("+g.3gpp.dynamic-stn");
    }
    else{
      AppLog.logDebug("SmartChat:NgnAVSession", "Handout disabled --not including stn cap");
    }
    final boolean videocallingSupportStatus = config.getBoolean("ISVIDEOECALLNABLED", NgnConfigKeys.videoEcallEnabled);
    if(videocallingSupportStatus) { // video calling is enabled
      super.addFeatureTag("video");
    }

    final int pktLossThreshold = config.getInt2("configAcs_HANDOUT_PACKET_LOSS_THRESHOLD",NgnConfigKeys.handoutPacketLossThreshold);
    final double jitterThreshold = config.getFloat("configAcs_HANDOUT_JITTER_THRESHOLD", NgnConfigKeys.handoutJitterThreshold);

        // Only MODE_ONE passes the configured packet-loss and jitter thresholds; every other
        // status, including disabled, sends the fixed pair 100 and 1000.0.
        if(handoutStatus==CallControl.MODE_ONE) {
            callSession.sendRTPThreshold(pktLossThreshold,jitterThreshold);
          }
        else callSession.sendRTPThreshold(100,1000.0);

    String strValue= null;
    // The PANI value is added as P-Access-Network-Info; when it contains i-wlan-node-id, the PLANI
    // value is added as well under the header name the carrier rules supply.
    strValue= TelephonyUtils.getPANI();
    paniHeaderValue=strValue;

    if(strValue!=null) {
      AppLog.logWarning("SmartChat:NgnAVSession", "PANI headerValue : " + strValue);
      super.addHeader("P-Access-Network-Info", strValue);
      if(strValue.contains("i-wlan-node-id")) {
        strValue= TelephonyUtils.getPLANI();
        if(strValue!=null){
          final String planiHeaderName=AppLibRegistry.getAppInstance().getPlaniHeaderName();
          super.addHeader(planiHeaderName, strValue);
          AppLog.logWarning("SmartChat:NgnAVSession", "Added PLANI value is " + strValue);
        }else AppLog.logWarning("SmartChat:NgnAVSession", "Not able to read the PLANI value");

      }
    }
    // With geolocation on, the header and Content-ID use the same number and realm: number N and
    // realm R give "<cid:N@R>" for Geolocation and "<N@R>" for Content-ID, matching the PIDF body
    // built from the same values.
    if (settings.isGeolocationSupported()) {

      AppLog.logDebug("SmartChat:NgnAVSession", "Geolocation supported");
      final String msisdn = NumberUtils.getSelfNumber();
      final String aor_domain = config.getString("configAcs_NETWORK_REALM", NgnConfigKeys.networkRealm);
      final String phoneNum = TelephonyUtils.getE164Number2(msisdn);

      String contentIdHeaderValue = "<" + phoneNum + "@" + aor_domain + ">";
      geolocationData = TelephonyUtils.buildPidfLocationXml(msisdn, aor_domain, phoneNum);

      // When no location XML can be built, geolocation is switched off for this call even though
      // the carrier supports it.
      if (geolocationData != null) {

        String geolocationHeaderValue = "<cid:" + phoneNum + "@"
            + aor_domain + ">";
        callSession.setGeoLocationSupport(true);
        callSession.setGeolocation(geolocationHeaderValue);
        callSession.setContentId(contentIdHeaderValue);
      } else {
        AppLog.logDebug("SmartChat:NgnAVSession", "Geolocation  not supported");
        callSession.setGeoLocationSupport(false);
      }

    } else {
      AppLog.logDebug("SmartChat:NgnAVSession", "Geolocation  not supported");
      callSession.setGeoLocationSupport(false);
    }

    stnSessionId = NgnSipService.getPStoPSHOSessionId();

    super.addContactHeader("+sip.instance", TelephonyUtils.getSipInstance());
    super.addHeader("P-Early-Media", "supported");
    super.addHeader("Accept", "application/sdp");
    // Calling the base method directly skips this class's override, so construction neither
    // touches audio focus nor binds media plugins.
    super.onStateChanged(state);
    super.setReferState(ReferState.NONE);
    handoutPending = false;
  }

  /**
   * Returns null without registering anything when the native media type maps to MediaType.None.
   * Otherwise the session is built, given its To and Request-URI, and added to the sessions map
   * while holding the lock the scanning helpers also take.
   */
  public static NgnAVSession createIncomingSession(NgnSipStack sipStack,
      CallSession session, twrap_media_type_t twrapMediaType,
      SipMessage sipMessage, int callType, String toUri) {
    NgnAVSession avSession = null;
    final MediaType mediaType = MediaType.fromNative(twrapMediaType);
    if (mediaType == MediaType.None) {
      AppLog.logTrace("SmartChat:NgnAVSession", "Invalid media type");
      return avSession;
    }

    synchronized (sessions) {
      avSession = new NgnAVSession(sipStack, session, mediaType, CallState.INCOMING, callType);
      avSession.setToUri(toUri);
      avSession.setRequestUri(sipMessage.getSipHeaderValue("t"));
      sessions.put(avSession.getId(), avSession);
    }
    return avSession;
  }

  /**
   * Returns false with no change for an unknown session id. For a known session, an unmappable
   * media type leaves the old type in place and returns false, but the plugins are still rebound;
   * a valid type is stored and the result is true.
   */
  public static boolean handleMediaUpdate(long sessionId, twrap_media_type_t twrapMediaType) {
    final NgnAVSession avSession = NgnAVSession.getSession(sessionId);
    if (avSession == null) {
      return false;
    }
    boolean bRet = true;

    final MediaType mediaType = MediaType.fromNative(twrapMediaType);
    if (mediaType != MediaType.None) {
      avSession.mediaType = mediaType;
    } else {
      bRet = false;
    }

    AppLog.logWarning("SmartChat:NgnAVSession", "handleMediaUpdate");
    // Clearing the guard first forces the plugin lookup to run again for the new media type.
    avSession.mediaInitialized = false;
    avSession.initializeConsumersAndProducers2();

    return bRet;
  }

  /**
   * Builds an outgoing session in INPROGRESS, registers it, and sets its identity from the
   * configured IMPU, which referConferenceParticipants later sends as P-Preferred-Identity.
   */
  public static NgnAVSession createInProgressSession(NgnSipStack sipStack, MediaType mediaType, int callType) {
    NgnAVSession avSession = null;
    synchronized (sessions) {
      avSession = new NgnAVSession(sipStack, null, mediaType, CallState.INPROGRESS, callType);
      sessions.put(avSession.getId(), avSession);
      String identity = Engine.initPlugins().getConfig().getString("configAcs_IDENTITY_IMPU", NgnConfigKeys.identityImpu);
      avSession.setIdentity(identity);
    }
    return avSession;
  }


  /* Method to update Conference call legs for analytics */
  public static void updateConferenceLegs() {

    // Roaming state and network readings are taken once and shared by every leg reported in this
    // pass.
    boolean isOnRoaming = PhoneStateMonitor.getRoamingState();
    int wifiRssi = NetworkUtils.getActiveNetworkType();
    NgnAVSession confCallSession = getConferenceSession();
    String confCallId = confCallSession.callId;
    AppLog.logWarning("SmartChat:NgnAVSession", "updateConferenceLegs confId: " + confCallId);
    // Nothing is reported unless the conference session has a non-empty Call-ID.
    if (!TextUtils.isEmpty(confCallId)) {
      synchronized (sessions) {
        // This local shadows the static field but holds the same map's values through
        // getSessions().
        Collection<NgnAVSession> sessions = getSessions().values();
        for (NgnAVSession avSession : sessions) {
          AppLog.logWarning("SmartChat:NgnAVSession", "remote URI for the session: " + avSession.getRemotePartyUri()
              + " avSession.wifiCallEventId: " + avSession.wifiCallEventId);
          boolean isEventIdExist = false;
          boolean isConfFact = avSession.getRemotePartyUri().toLowerCase().contains("conf");
          isEventIdExist = isCallEventIdExist(avSession.wifiCallEventId);
          AppLog.logWarning("SmartChat:NgnAVSession", "isCallEventIdExist: " + isEventIdExist + " avSession.callId: " + avSession.callId + " isConfFact:" + isConfFact);
          // A leg is reported only when its remote URI does not contain "conf" in any case, its
          // event id is not already in the tracker table, and its Call-ID is known.
          if (!isConfFact && !isEventIdExist && avSession.callId != null) {
            String mobileNumber = NumberUtils.extractNumber(avSession.getRemotePartyUri());
            AppLog.logWarning("SmartChat:NgnAVSession", "wifiCallEventId: " + avSession.wifiCallEventId + " avSession.callId: " + avSession.callId + " avSession.isMTVoiceCall: " + avSession.incomingCall);
            // The MT or MO event type comes from incomingCall, which was fixed when the session
            // was constructed.
            if (avSession.incomingCall) {
              AnalyticsUtil.onConfCallLegAdded(AnalyticsRecord.EventType.MT, avSession.wifiCallEventId,
                  avSession.getSessionTime(), confCallId, mobileNumber, isOnRoaming, wifiRssi, PhoneStateMonitor.getCellularRssi());
            } else {
              AnalyticsUtil.onConfCallLegAdded(AnalyticsRecord.EventType.MO, avSession.wifiCallEventId,
                  avSession.getSessionTime(), confCallId, mobileNumber, isOnRoaming, wifiRssi, PhoneStateMonitor.getCellularRssi());
            }
          }
        }
      }
    }
  }



  /* Checks whether the call event id is already stored in the conference call table */
  public static boolean isCallEventIdExist(final long avSessionId) {
    boolean isEventIdExist = false;
    AppLog.logWarning("SmartChat:NgnAVSession", "isCallIdExistsinConfCallTable: wifiEventId: " + avSessionId);
    final UriContract confCallUri = null;
    Cursor cursor = null;
    // Looks up the tracker provider by _id; any returned row counts as present. A thrown exception
    // is logged and the result stays false, so a failing query reads as not recorded.
    try {
      final ContentResolver contentResolver = AppContext.getContext().getContentResolver();
      cursor = contentResolver.query(UriContract.ConfCallTracker.contentUri, null,
          "_id = ?", new String[]{"" + avSessionId}, null);
      if (cursor != null && cursor.getCount() > 0) {
        AppLog.logWarning("SmartChat:NgnAVSession", "count: " + cursor.getCount());
        isEventIdExist = true;
      }
    } catch (Exception e) {
      AppLog.logVerbose("SmartChat:NgnAVSession", e.toString());
    } finally {
      // The cursor is closed in finally, on success and on exception alike.
      if (cursor != null) {
        cursor.close();
      }
    }
    AppLog.logWarning("SmartChat:NgnAVSession", "isEventIdExist: " + isEventIdExist);
    return isEventIdExist;
  }

  /**
   * Deletes the native session and removes the entry for this session, then does the same for the
   * session named by its stnSessionId. Example: a session with id 7 and stnSessionId 9 removes
   * entries 7 and 9 from both sessions and stnSessions. When the map ends empty the stack settings
   * are marked empty.
   */
  public static void releaseSession(NgnAVSession session) {
    AppLog.logDebug("SmartChat:NgnAVSession", "Enter releaseSession size: "
        + sessions.size());
    // sessions
    synchronized (sessions) {
      // A null session or one no longer registered skips this block, but its stnSessionId partner
      // is still looked up below.
      if (session != null && sessions.containsKey(session.getId())) {
        long id = session.getId();
        AppLog.logDebug("SmartChat:NgnAVSession", "While remove session ID" + id);
        // The native session is deleted before the map entry goes away.
        session.releaseSipSession();
        sessions.remove(id);
        synchronized (stnSessions) {
          AppLog.logDebug("SmartChat:NgnAVSession", "synchronized STN session");
          if (stnSessions != null) {
            AppLog.logDebug("SmartChat:NgnAVSession", "clear entry from sSessionSTN");
            stnSessions.remove(id);
            AppLog.logDebug("SmartChat:NgnAVSession", "entry cleared from sSessionSTN");
          }
        }
      }
    }
    // -1 marks a session without a partner session to release.
    if ((session != null) && (session.stnSessionId != -1)) {
      synchronized (sessions) {
      if (sessions.containsKey(session.stnSessionId)) {
        sessions.get(session.stnSessionId).releaseSipSession();
        sessions.remove(session.stnSessionId);
        synchronized (stnSessions) {
          AppLog.logDebug("SmartChat:NgnAVSession", "synchronized STN session");
          if (stnSessions != null) {
            AppLog.logDebug("SmartChat:NgnAVSession", "clear entry from sSessionSTN");
            stnSessions.remove(session.stnSessionId);
            AppLog.logDebug("SmartChat:NgnAVSession",
                "entry cleared from sSessionSTN");
          }
        }
      }
      }
    }
    AppLog.logDebug("SmartChat:NgnAVSession", "Exit releaseSession size: "
        + sessions.size());
    // The size is read after both removals; a map emptied here may also trigger the deactivation
    // notice.
    if (sessions.size() == 0) {
      Engine.initPlugins().getStackSettings().setEmpty(true);
      if(RegistrationRulesUtil.isHangingUpCalls()) {
        AppLog.logDebug("SmartChat:NgnAVSession", "Wifi Call is released after deactivate is received");
        // The notify runs on a new thread, and whether it reports rejection or deactivation is
        // decided by appDeactivated at the time it runs.
        Thread deactivateThread = new Thread(new Runnable() {
          @Override
          public void run() {
            if (RegistrationRulesUtil.appDeactivated) {
              RegistrationRulesUtil.onNotifyRejected();
            }
            else {
              RegistrationRulesUtil.onNotifyDeactivated();
            }
          }
        });
        deactivateThread.start();
      }
    }
  }

  public static ObservableMap<Long, NgnAVSession> getSessions() {
    return sessions;
  }

  /**
   * Returns null for an id that is not registered.
   */
  public static NgnAVSession getSession(long id) {
    synchronized (sessions) {
      return sessions.containsKey(id) ? sessions.get(id) : null;
    }
  }

  /**
   * Reads without taking the stnSessions lock.
   */
  public static String getSessionStnUri(long id) {
    return stnSessions.get(id);
  }

  public static int getSessionCount() {
    synchronized (sessions) {
      return sessions.size();
    }
  }

  public static boolean hasSession(long id) {
    synchronized (sessions) {
      return sessions.containsKey(id);
    }
  }

  public static boolean hasConnectedSession() {
    synchronized (sessions) {
      for (final NgnAVSession session : sessions.values()) {
        if (session.isCallConnected()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the id of the first connected session in the map's iteration order, or 0 when none is
   * connected.
   */
  public static long getSuccessSessionId() {
    long retVal = 0;
    synchronized (sessions) {
      for (final NgnAVSession session : sessions.values()) {
        AppLog.logWarning("SmartChat:NgnAVSession", "session Id: " + session.getId() + "  state:"
            + session.getCallState());
        boolean isConnected = session.isCallConnected();
        if (isConnected) {
          // Return the  first succesful session
          AppLog.logWarning("SmartChat:NgnAVSession", "Return success Id: "
              + session.getId());
          retVal = session.getId();
          break;
        }
      }
    }
    return retVal;
  }

  /*
   * Make pending sessions to refer
   */
  public static void referConferenceParticipants(long sessionId) {

    AppLog.logWarning("SmartChat:NgnAVSession", "Find AV Session and send REFER to confernce participants");
    String conferenceTargetUri="";
    String to_tag;
    String callId;
    String from_tag;
    String confUri= TelephonyUtils.getConferenceUri();
    String remoteUri = null;
    // sessionId names the session toward the conference, which carries the REFER. Each call refers
    // at most one participant: the first session still in ReferState.NONE whose remote URI is
    // neither conference URI.
    final NgnAVSession Session = getSession(sessionId);
    synchronized (sessions) {

      if(Session!=null) {
        for (final NgnAVSession session : sessions.values()) {
          AppLog.logWarning("SmartChat:NgnAVSession", "session Id: " + session.getId()
              + "  state:" + session.getReferState());

          if ((session.getReferState() == ReferState.NONE) && (!session.remotePartyUri.equals(SipService.conferenceUri))
              && (!session.remotePartyUri.equals(confUri))) {
            AppLog.logWarning("SmartChat:NgnAVSession", "Sending REFER TO Conference Participant");

            callId = session.callId;
            // After encoding, Call-ID C, tags T and F, and remote URI U give
            // "<U;method=INVITE?Replaces=C%3Bto-tag%3DT%3Bfrom-tag%3DF>", where %3B and %3D are
            // the percent-escapes for ';' and '='.
            callId = NumberUtils.encodeCallId(callId);

            to_tag = session.toTag;
            from_tag = session.fromTag;

            conferenceTargetUri = "<" + session.remotePartyUri
                + ";method=INVITE?Replaces=" + callId + "%3Bto-tag%3D"
                + to_tag + "%3Bfrom-tag%3D" + from_tag + ">";

            Session.addHeader("Refer-To", conferenceTargetUri);


            AppLog.logWarning("SmartChat:NgnAVSession", "Refer To uri: "+ conferenceTargetUri);
            Session.setToUri(SipService.conferenceUri);
            // The INVITE headers added by the constructor are removed, and To is reset to the
            // conference URI, before the REFER headers are added.
            Session.removeHeader("to");
            Session.removeHeader("Accept-Contact");
            Session.removeHeader("P-Preferred-Service");
            Session.removeHeader("P-Access-Network-Info");
            Session.removeHeader("P-Early-Media");
            Session.removeHeader("Accept");
            Session.addHeader("To", SipService.conferenceUri);
            Session.addHeader("P-Preferred-Identity", Session.getIdentity());
            Session.addHeader("Referred-By", Session.getIdentity());
            // Marking the participant REFERRED makes the next call of this method pick another
            // participant, and makes hangupConferenceLegs end this one.
            session.setReferState(ReferState.REFERRED);
            remoteUri = conferenceTargetUri;
            break;
          }
        }
        // The transfer is sent only when a participant was found.
        if(remoteUri != null)
          Session.transferCall(remoteUri);
      }
    }
  }

  /**
   * Puts the remote URI of every live session other than the conference session into
   * conferenceMembers with the value 0. Sessions that are TERMINATING or TERMINATED are left out.
   */
  public static void addMemberInConferenceCallList()
  {
    AppLog.logDebug("SmartChat:NgnAVSession", "addMemberInConferenceCallList ");

    String confUri= TelephonyUtils.getConferenceUri();
    synchronized (sessions) {

      for (final NgnAVSession session : sessions.values()) {
        CallState sessionState = session.getCallState();
        AppLog.logWarning("SmartChat:NgnAVSession", "addConfMember  session Id: " + session.getId()
            + "  state:" + sessionState + " session.getRemotePartyUri(): " + session.getRemotePartyUri());

        if(!session.getRemotePartyUri().contentEquals(confUri) && (sessionState != CallState.TERMINATING && sessionState != CallState.TERMINATED)) {
          AppLog.logWarning("SmartChat:NgnAVSession", "add member: " + session.getRemotePartyUri());
          conferenceMembers.put(session.getRemotePartyUri(), (long)0);
        }
      }

    }
    AppLog.logDebug("SmartChat:NgnAVSession", "Exit addMemberInConferenceCallList size: "
        + conferenceMembers.size());
  }

  /**
   * Every session not already TERMINATING or TERMINATED gets hangup(), which sends BYE when the
   * call is connected and rejects it otherwise.
   */
  public static void hangupCalls() {

    AppLog.logDebug("SmartChat:NgnAVSession", "hangupCalls");
    synchronized (sessions) {
      for (final NgnAVSession session : sessions.values()) {

        if(session != null) {
          CallState sessionState = session.getCallState();
          AppLog.logWarning("SmartChat:NgnAVSession", "session Id: " + session.getId()
              + "  state:" + sessionState);
          if( (sessionState != CallState.TERMINATED) && (sessionState != CallState.TERMINATING) ) {
            AppLog.logWarning("SmartChat:NgnAVSession", "Send BYE to single call session");
            session.hangup();
          }
        }
      }
    }
  }

  /**
   * Only sessions that were referred into the conference, and are not the session to the
   * conference URI, are hung up; sessions already ending are skipped.
   */
  public static void hangupConferenceLegs() {

    AppLog.logDebug("SmartChat:NgnAVSession", "hangupConferenceLegs");
    synchronized (sessions) {
      for (final NgnAVSession session : sessions.values()) {

        if(session != null) {
          CallState sessionState = session.getCallState();
          AppLog.logWarning("SmartChat:NgnAVSession", "session Id: " + session.getId()
              + "  state:" + sessionState + "referred state = " + session.getReferState());

          if( (session.getReferState() == ReferState.REFERRED) && (!session.remotePartyUri.equals(SipService.conferenceUri)) &&
              (sessionState != CallState.TERMINATED) && (sessionState != CallState.TERMINATING) ) {
            AppLog.logWarning("SmartChat:NgnAVSession", "Send BYE to conference leg  session");
            session.hangup();
          }
        }
      }
    }
  }


  /**
   * Same choice as getSuccessSessionId: the first connected session in iteration order, or 0 when
   * there is none.
   */
  public static long getFirstAnsweredSessionId() {
    synchronized (sessions) {
      for (final NgnAVSession session : sessions.values()) {
        AppLog.logWarning("SmartChat:NgnAVSession", "session Id: " + session.getId()
            + "  state:" + session.getCallState());
        if (session.isCallConnected()) {
          // Return the  first answered session
          AppLog.logWarning("SmartChat:NgnAVSession", "Return success Id: "
              + session.getId());
          return session.getId();
        }
      }
    }
    return 0;
  }

  /**
   * A session counts as the conference when its remote URI equals, ignoring case, either
   * SipService.conferenceUri or the URI from TelephonyUtils.
   */
  public static boolean isConferenceCallRunning() {

    AppLog.logDebug("SmartChat:NgnAVSession", "isConferenceCallRunning");
    String confUri= TelephonyUtils.getConferenceUri();
    synchronized (sessions) {
      for (final NgnAVSession session : sessions.values()) {
        AppLog.logWarning("SmartChat:NgnAVSession", "remoteparty URI: "+ session.getRemotePartyUri());

        if ((session.getRemotePartyUri().equalsIgnoreCase(SipService.conferenceUri))  ||
            (session.getRemotePartyUri().equalsIgnoreCase(confUri))	){

          return true;
        }
      }
    }
    return false;
  }

  /**
   * Applies the same URI test as isConferenceCallRunning and returns the first match, or null.
   */
  public static NgnAVSession getConferenceSession() {

    AppLog.logDebug("SmartChat:NgnAVSession", "getConferenceSession");
    String confUri= TelephonyUtils.getConferenceUri();
    synchronized (sessions) {
      for (final NgnAVSession session : sessions.values()) {
        AppLog.logWarning("SmartChat:NgnAVSession", "remoteparty URI: "+ session.getRemotePartyUri());

        if ((session.getRemotePartyUri().equalsIgnoreCase(SipService.conferenceUri))  ||
            (session.getRemotePartyUri().equalsIgnoreCase(confUri)) ) {

          return session;
        }
      }
    }
    return null;
  }

  /**
   * Pending means INPROGRESS, RINGING or EARLY_MEDIA; an INCOMING call does not count.
   */
  public static boolean hasPendingSession() {
    synchronized (sessions) {
      for (final NgnAVSession session : sessions.values()) {
        if (session.isPending()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Only local HOLD counts; REMOTEHOLD does not.
   */
  public static boolean hasHoldingSession() {
    synchronized (sessions) {
      for (final NgnAVSession session : sessions.values()) {
        if (session.isHoldingState()) {
          return true;
        }
      }
    }
    return false;
  }

  public static void onPowerKeyPressed() {
    AppLog.logWarning("SmartChat:NgnAVSession", "OnPowerKeyPressedEvent");
    stopRingingOnKeyPressed();
  }

  /**
   * Only stops the tone player in the presence settings; no session state changes.
   */
  public static void stopRingingOnKeyPressed() {
    AppLog.logWarning("SmartChat:NgnAVSession", "stopRingingOnKeyPressed");

    AppLog.logWarning("SmartChat:NgnAVSession", "setting Ringer off");
    Engine.initPlugins().getPresenceSettings().stop();
  }

  public static boolean hasRingingOrEarlyMediaSession() {
    synchronized (sessions) {
      Collection<NgnAVSession> sessionsCollection = sessions.values();
      AppLog.logWarning("SmartChat:NgnAVSession", "hasCallRingingOrEarlyMediaSession");
      for (final NgnAVSession session : sessionsCollection) {
        if (session.isRingingOrEarly()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the first connected session whose id differs from callId, or null when there is none.
   */
  public static NgnAVSession getOtherActiveSession(long callId) {
    synchronized (sessions) {
      NgnAVSession session;
      for(Map.Entry<Long, NgnAVSession> entry : sessions.entries()){
        session = entry.getValue();
        if((session.getId() != callId) && session.isCallConnected()) {
          return session;
        }
      }
    }
    return null;
  }

  /**
   * Returns the first session in CALLWAITING, found by walking the map by index up to the size
   * read before the lock; null when none matches.
   */
  public static NgnAVSession getCallWaitingSession() {
    int sessionSize = sessions.size();
    AppLog.logDebug("SmartChat:NgnAVSession", "getCallWaitingSession SessionSize: "+sessionSize);

    synchronized (sessions) {
      for(int i=0;i<sessionSize;i++) {
        NgnAVSession avSession = sessions.getValueAt(i);
        if(avSession != null) {
          if(avSession.getCallState() == CallState.CALLWAITING){
            AppLog.logDebug("SmartChat:NgnAVSession", "Found call waiting session");
            return avSession;
          }
        }
      }
    }

    return null;
  }

  /**
   * Both local HOLD and REMOTEHOLD count as a held call here.
   */
  public static NgnAVSession getHoldCallSession() {

    int sessionSize = sessions.size();
    AppLog.logDebug("SmartChat:NgnAVSession", "getHoldCallSession SessionSize: "+sessionSize);

    synchronized (sessions) {
      for(int i=0;i<sessionSize;i++) {
        NgnAVSession avSession = sessions.getValueAt(i);
        if(avSession != null) {
          if((avSession.getCallState() == CallState.HOLD) || (avSession.getCallState() == CallState.REMOTEHOLD)){
            AppLog.logDebug("SmartChat:NgnAVSession", "Found hold call session");
            return avSession;
          }
        }
      }
    }

    return null;
  }

  /**
   * True while any session is in HOLD_INPROGRESS or RESUME_INPROGRESS, the states between a hold
   * or resume request and its answer.
   */
  public static boolean isSwapRunning() {

    int sessionSize = sessions.size();
    AppLog.logDebug("SmartChat:NgnAVSession", "isSwapRunning size: "+sessionSize);
    synchronized (sessions) {
      for(int i=0;i<sessionSize;i++) {
        NgnAVSession avSession = sessions.getValueAt(i);
        if(avSession != null) {
          if((avSession.getCallState() == CallState.HOLD_INPROGRESS) || (avSession.getCallState() == CallState.RESUME_INPROGRESS)){
            AppLog.logDebug("SmartChat:NgnAVSession", "swap is running");
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns the id of the first session in CALLWAITING, INCOMING, INPROGRESS or EARLY_MEDIA, or 0
   * when none is found.
   */
  public static long getCallInProgressSessionId() {
    int sessionSize = sessions.size();
    AppLog.logDebug("SmartChat:NgnAVSession", "getCallInProgressSessionId SessionSize: "+sessionSize);
    synchronized (sessions) {
      for (int i = 0; i < sessionSize; i++) {
        NgnAVSession avSession = sessions.getValueAt(i);
        if (avSession != null) {
          if ((avSession.getCallState() == CallState.CALLWAITING) ||
              (avSession.getCallState() == CallState.INCOMING) ||
              (avSession.getCallState() == CallState.INPROGRESS) ||
              (avSession.getCallState() == CallState.EARLY_MEDIA)
          ) {
            AppLog.logDebug("SmartChat:NgnAVSession", "Found getCallInProgressSessionId session :" + avSession.getId());
            return avSession.getId();
          }
        }
      }
    }
    return 0;
  }

  /**
   * Established means INCALL.
   */
  public static boolean hasEstablishedSession() {
    synchronized (sessions) {
      for (final NgnAVSession session : sessions.values()) {
        if (session.isMediaTransferring()) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * True while any session is in INCOMING.
   */
  public static boolean hasIncomingSession() {
    synchronized (sessions) {
      for (final NgnAVSession session : sessions.values()) {
        if (session.isMediaUpdated()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True while any session is in TERMINATING.
   */
  public static boolean hasTerminatingSession() {
    synchronized (sessions) {
      for (final NgnAVSession session : sessions.values()) {
        if (session.isRouted()) {
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Starts an outgoing call. The dialed string becomes the To and Request-URI, the From is either
   * the default identity or the anonymous URI, and an optional geolocation or USSD body goes into
   * the action config. Returns the stack's result, and logs the MO analytics event for call type 1
   * or 2 only on success.
   */
  public boolean makeCall(String dialedString, final int callType) {
    callStarted = true;
    String mSelfNumStr = null ;
    final CarrierRules CONFIG2 = AppLibRegistry.getAppInstance();

    // A default Route with ;lr is added only when no active route is known; it is removed again
    // before returning.
    if(SipService.activeRoute == null) {
      super.addHeader("Route", SipService.defaultRoute + ";lr");
    }
    String headerFrom = null;

    boolean bRet = false;

    String ConferenceUri=Engine.initPlugins().getConfig().getString("configAcs_WIFI_CALLING_CONFERENCE_FACT_URI", NgnConfigKeys.wifiCallingConferenceFactUri);

    String toUri;
    // Dialing the configured conference factory URI is redirected to the conference URI from
    // TelephonyUtils; any other string is converted by processDialedString, with ussdMode as its
    // isMO argument.
    if((ConferenceUri!=null) && (dialedString.equalsIgnoreCase(ConferenceUri))){
      toUri = TelephonyUtils.getConferenceUri();
    }
    else {
      toUri = processDialedString(dialedString, ussdMode);
    }

    AppLog.logWarning("SmartChat:NgnAVSession", "MakeCall toUri: " + toUri);

    super.setToUri(toUri);
    //Enables precondition if uri is conference factory.
    if(dialedString.contentEquals("sip:conference-factory@ims.example")) {
      super.addHeader("Supported", "precondtion,100rel");
      super.addFeatureTag("+g.3gpp.icsi-ref=\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"");
    }

    // CLIR sends From as the anonymous URI with Privacy set to Id, and passes the real number,
    // taken from the IMPU, as the last argument of call. The flag is cleared right away, so CLIR
    // covers only this one call.
    if(CallControl.clirEnabled){
      headerFrom = "sip:anonymous@anonymous.invalid";
      AppLog.logDebug("SmartChat:NgnAVSession", "CLIR is enabled need to supress the identity");
      super.addHeader("Privacy", "Id");
      String number  = Engine.initPlugins().getConfig().getString("configAcs_IDENTITY_IMPU", NgnConfigKeys.identityImpu);
      AppLog.logDebug("SmartChat:NgnAVSession", "selfNumUri is"+number);
      mSelfNumStr = NumberUtils.extractNumber(number);
      AppLog.logDebug("SmartChat:NgnAVSession", "selfNumUri is"+number);
      CallControl.clirEnabled = false;
    }
    else {
      headerFrom = Engine.initPlugins().getAccountSettings().getDefaultIdentity();
    }
    super.setFromUri(headerFrom);

    final ActionConfig actionConfig = new ActionConfig();
    // The configured bandwidth level number is turned into the native enum with swigToEnum and
    // applied to audio and video.
    actionConfig.setMediaInt(twrap_media_type_t.twrap_media_audiovideo,
        "bandwidth-level",
        tmedia_bandwidth_level_t.swigToEnum(config.getInt2("QOS_PRECOND_BANDWIDTH_LEVEL", NgnConfigKeys.qosPrecondBandwidthLevel)).swigValue());

    // Body rules: geolocation with USSD gives the PIDF XML, ";" and the USSD XML; geolocation
    // alone gives the PIDF XML; USSD alone gives the USSD XML; with neither no payload is added.
    // The direct buffer's capacity equals the byte length, which is the size passed along with it.
    if(CONFIG2.isGeolocationSupported() && geolocationData != null){
      byte[] bptr;
      if(ussdMode)
      {
        super.addHeader("Recv-Info", "g.3gpp.ussd");
        super.removeHeader("Accept");
        super.addHeader("Accept", "application/sdp,application/vnd.3gpp.ussd+xml");
        String ussdHeader = TelephonyUtils.formUSSDXml(dialedString);
        bptr = (geolocationData + ";" + ussdHeader).getBytes();
      }
      else {
        bptr = geolocationData.getBytes();
      }
      final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bptr.length);
      byteBuffer.put(bptr);
      actionConfig.addPayload(byteBuffer, byteBuffer.capacity());
    }
    else if(ussdMode)
    {
      super.addHeader("Recv-Info", "g.3gpp.ussd");
      super.removeHeader("Accept");
      super.addHeader("Accept", "application/sdp,application/vnd.3gpp.ussd+xml");
      String ussdHeader = TelephonyUtils.formUSSDXml(dialedString);
      byte bptr[] = ussdHeader.getBytes();
      final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bptr.length);
      byteBuffer.put(bptr);
      actionConfig.addPayload(byteBuffer, byteBuffer.capacity());
    }
    AppLog.logWarning("SmartChat:NgnAVSession", "toURI: " + toUri);
    super.setRequestUri(toUri);
    // During an ongoing PS-to-PS handover, and only when the carrier enables it, the INVITE
    // carries the stored Replaces header.
    if(NgnSipService.isPsToPsHandoverOngoing() && CONFIG2.isPsToPsHandoverEnabled()){
      super.addHeader("Replaces", NgnSipService.getReplacesHeader());
    }
    if(CONFIG2.isSilenceSuppressionEnabled())
    {
      // A response line with code 0 and the text silencesupp is how silence suppression is
      // requested from the stack.
      actionConfig.setResponseLine((short)0, "silencesupp");
    }

    bRet = callSession.call(toUri, headerFrom,
        MediaType.toNative(super.getMediaTypeCode()), actionConfig,mSelfNumStr);

    if (bRet) {
      if (callType == 1) {
        AnalyticsEvents.logElloMoCall2();
      }
      else if (callType == 2) {
        AnalyticsEvents.logWifiMoCall2();
      }
    }

    // The native ActionConfig is deleted once the call has been started, and the temporary Route
    // header is dropped.
    actionConfig.delete();
    super.removeHeader("Route");
    return bRet;

  }

  /**
   * Returns null for a null string. Spaces, parentheses and hyphens are stripped and '#' becomes
   * %23. With realm R, "+1 (234) 567-890" gives "sip:+1234567890@R;user=phone"; "*100#" with isMO
   * true gives "sip:*100%23;phone-context=R@R;user=dialstring", and with isMO false the same form
   * ends in user=phone.
   */
  public String processDialedString (String dialedString, boolean isMO){
    String modifiedDialedString =null;
    AppLog.logDebug("SmartChat:NgnAVSession", "In processDialedString");
    String domain= Engine.initPlugins().getConfig().getString("configAcs_NETWORK_REALM", NgnConfigKeys.networkRealm);
    if(dialedString!=null)
    {
      if(dialedString.startsWith("+")){
        modifiedDialedString=String.format("sip:%s@%s;user=phone", dialedString.replace(" ", "").replace("(", "").replace(")", "").replace("-", "").replace("#","%23"),
            domain);
        AppLog.logDebug("SmartChat:NgnAVSession", "In processDialedString ,Modified dialedstring to International format is "+modifiedDialedString);
      }
      else {
        if(isMO)
        {
          modifiedDialedString = String.format("sip:%s;phone-context=%s@%s;user=dialstring", dialedString.replace(" ", "").replace("(", "").replace(")", "").replace("-", "").replace("#","%23"),domain, domain );
        }
        else
        {
          modifiedDialedString = String.format("sip:%s;phone-context=%s@%s;user=phone", dialedString.replace(" ", "").replace("(", "").replace(")", "").replace("-", "").replace("#","%23"),domain, domain );
        }
        AppLog.logDebug("SmartChat:NgnAVSession", "In processDialedString , Modified dialedstring to National format is "+modifiedDialedString);
      }
    }
    else
      AppLog.logDebug("SmartChat:NgnAVSession", "In processDialedString , dialedstring is null");

    return modifiedDialedString;
  }

  public boolean sendRssiChanged(int rssi)
  {
    AppLog.logWarning("SmartChat:NgnAVSession", "sendRSSIChanged rssi value is"+rssi);
    // Passes the value through to the native session and returns its result.
    return callSession.sendRSSIChanged(rssi);
  }

  /**
   * Marks the call as video, hands the camera resolution to the stack, then starts an audio and
   * video call on the native session.
   */
  public boolean makeAudioVideoCall(String dialedString) {
    callStarted = true;
    videoCall = true;

    final ActionConfig config = new ActionConfig();
    config.setActiveMedia(twrap_media_type_t.twrap_media_audio_video);
    sendCameraResolution();
    final boolean ret = callSession.callAudioVideo(dialedString, config);

    config.delete();

    return ret;
  }

  /**
   * Starts an audio-only call; videoCall is left as it is.
   */
  public boolean makeAudioCall(String dialedString) {
    callStarted = true;

    final ActionConfig config = new ActionConfig();
    config.setActiveMedia(twrap_media_type_t.twrap_media_audio);
    final boolean ret = callSession.callAudio(dialedString, config);
    config.delete();
    return ret;
  }

  public void sendCameraResolution() {
    final int camResolution = ScConfig.getCameraResolution();
    AppLog.logWarning("SmartChat:NgnAVSession", "Send camResolution : "+camResolution);
    callSession.sendCameraResolution(camResolution);
  }

  @Override
  protected SipSession getSipSession() {
    return callSession;
  }

  /**
   * Returns the value at index 0 of the sessions map without taking its lock.
   */
  public static NgnAVSession getFirstSession() {

    return sessions.getValueAt(0);

  }

  public static NgnAVSession getSessionAt(int index) {

    return sessions.getValueAt(index);

  }

  /**
   * Saves "callId;to-tag=T;from-tag=F" with the remote URI; unlike the REFER target, the
   * separators here are not percent-escaped.
   */
  public static void sendTagsForSession(NgnAVSession session) {
    String header = session.callId+";to-tag="+session.toTag+";from-tag="+session.fromTag;
    NgnSipService.saveReplacesHeader(header, session.remotePartyUri);
  }

  /**
   * Binds the stack's media plugins to this session. For each media kind in mediaType, the proxy
   * plugin found in the media session manager is mapped through EngineInit to its MediaPlugin,
   * cast to the consumer or producer type, and given this session's id. Returns false only when
   * there is no media session manager; the guard then stays false, so the next state change tries
   * again.
   */
  private boolean initializeConsumersAndProducers2() {

    AppLog.logDebug("SmartChat:NgnAVSession", "initializeConsumersAndProducers()");
    AppLog.logWarning("SmartChat:NgnAVSession", "Manufacturer : " + Build.MANUFACTURER);
    AppLog.logWarning("SmartChat:NgnAVSession", "modelName : " + Build.MODEL);
    // UL Gain
    int ul_value = config.getInt2("configAcs_UL_AUDIO_GAIN", NgnConfigKeys.ulAudioGain);
    // The uplink gain is applied on every call, before the guard, so it is refreshed even when the
    // plugins are already bound.
    setAudioGain(ul_value);
    AppLog.logWarning("SmartChat:NgnAVSession", "Audio UL Gain Values set to : "+ul_value);

    if(mediaInitialized) {
      AppLog.logDebug("SmartChat:NgnAVSession", "ConsumersAndProducers already initialized");
      return true;
    }

    // EngineInit is initialised before any plugin lookup by id.
    EngineInit.init();

    MediaSessionMgr msm = super.getMediaSessionMgr();
    if(msm != null) {

      // Video plugins also get the context; audio plugins get only the session id.
      if(MediaType.hasVideo(mediaType)) {
        ProxyPlugin vproxyPlugin = msm.findProxyPluginConsumer(twrap_media_type_t.twrap_media_video);
        if(vproxyPlugin != null){
          MediaPlugin vPlugin;
          vPlugin = EngineInit.getPlugin(vproxyPlugin.getId());
          if(vPlugin != null){
            videoConsumer = (VideoConsumer)vPlugin;
            videoConsumer.setContext(context);
            videoConsumer.setSessionId(super.getId());
          }
        }

        vproxyPlugin = msm.findProxyPluginProducer(twrap_media_type_t.twrap_media_video);
        if(vproxyPlugin != null){
          MediaPlugin vPlugin;
          vPlugin = EngineInit.getPlugin(vproxyPlugin.getId());
          if(vPlugin != null){
            videoProducer = (VideoProducer)vPlugin;
            videoProducer.setContext(context);
            videoProducer.setSessionId(super.getId());
          }
        }
      }
      if(MediaType.hasAudio(mediaType)) {
        ProxyPlugin aproxyPlugin = msm.findProxyPluginConsumer(twrap_media_type_t.twrap_media_audio);
        if(aproxyPlugin != null){
          MediaPlugin aPlugin;
          aPlugin = EngineInit.getPlugin(aproxyPlugin.getId());
          if(aPlugin != null){
            audioConsumer = (AudioConsumer)aPlugin;
            audioConsumer.setSessionId(super.getId());
          }
        }

        aproxyPlugin = msm.findProxyPluginProducer(twrap_media_type_t.twrap_media_audio);
        if(aproxyPlugin != null){
          MediaPlugin aPlugin;
          aPlugin = EngineInit.getPlugin(aproxyPlugin.getId());
          if(aPlugin != null){
            audioProducer = (AudioProducer)aPlugin;
            audioProducer.setSessionId(super.getId());
          }
        }
      }

      // Set only after a manager was found; plugins that could not be found are not retried once
      // this is true.
      mediaInitialized = true;
      return true;
    }
    return false;
  }

  /**
   * Deletes the native session and clears the field, so a second call does nothing.
   */
  private void releaseSipSession() {
    if (callSession != null) {
      callSession.delete();
      callSession = null;
    }
  }

  /**
   * Does nothing unless adaptive echo tail is enabled. The tail is twice the minimum record buffer
   * size times 1000 divided by the sampling rate, with a floor of 200: 1280 bytes at 16000 Hz
   * gives 80, doubled to 160, raised to 200; 4096 bytes at 8000 Hz gives 512, doubled to 1024.
   */
  private void setEchoTail(){
    if(!config.getBoolean("GENERAL_USE_ECHO_TAIL_ADAPTIVE", NgnConfigKeys.generalUseEchoTailAdaptive)){
      return;
    }

    AppLog.logDebug("SmartChat:NgnAVSession", "Setting new echo tail");
    final MediaSessionMgr mgr = super.getMediaSessionMgr();
    if(mgr != null) {
      final Codec acodac = mgr.producerGetCodec(twrap_media_type_t.twrap_media_audio);
      if(acodac == null){
        AppLog.logTrace("SmartChat:NgnAVSession", "Failed to get producer codec");
      }
      else{
        final int freq = acodac.getAudioSamplingRate();
        final int channels = acodac.getAudioChannels();
        // Rates of zero or below, and channel counts other than 1 or 2, leave the echo tail
        // unchanged.
        if(freq <= 0){
          AppLog.logTrace("SmartChat:NgnAVSession", freq + " not valid as audio sampling rate");
        }
        else if(channels != 1 && channels != 2) {
          AppLog.logTrace("SmartChat:NgnAVSession", channels + " not valid as audio channels value");
        }
        else{
          final int channelConfig = (channels == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
          final int bestInputBufferSize = AudioRecord.getMinBufferSize(freq, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
          AppLog.logWarning("SmartChat:NgnAVSession", "getMinBufferSize : "+ freq + "," + channels +"," + bestInputBufferSize);
          // Twice the buffer duration in milliseconds, at least 200 ms
          final int echo_tail = ((bestInputBufferSize * 1000 / freq) << 1);
          // An error code from getMinBufferSize is negative, which also makes the result fall to
          // the 200 floor.
          final int echo_tail_new = (echo_tail < 200) ? 200 : echo_tail;
          AppLog.logWarning("SmartChat:NgnAVSession", "Echo tail : " + echo_tail +"->" + echo_tail_new);
          mgr.sessionSetInt32(twrap_media_type_t.twrap_media_audio, "echo-tail", echo_tail_new);
        }
      }
    }
  }

  /**
   * Returns null until the video consumer has been bound.
   */
  public final View getVideoConsumerView(Context ctx) {
    return (videoConsumer != null) ? videoConsumer.getView(ctx) : null;
  }

  /**
   * Returns null until the video producer has been bound.
   */
  public final View getVideoProducerPreview(Context ctx) {
    AppLog.logDebug("SmartChat:NgnAVSession", "startVideoProducerPreview() : mVideoProducer : "+videoProducer);
    return (videoProducer != null) ? videoProducer.getPreview(ctx) : null;
  }

  public final void startVideoProducerCameraPreview2() {
    AppLog.logDebug("SmartChat:NgnAVSession", "startVideoProducerCameraPreview() : mVideoProducer : "+videoProducer);
    if(videoProducer != null) {
      videoProducer.startPreview();
    }
  }

  public void stopVideoProducer() {
    if(videoProducer != null) {
      videoProducer.stopPreview();
    }
  }

  public boolean sendSubscribe() {
    AppLog.logWarning("SmartChat:NgnAVSession", "sendSubscribe()");
    return super.sendSubscription();
  }

  /**
   * Returns false when there is no media session manager; otherwise returns the manager's result
   * for the producer gain.
   */
  public boolean setAudioGain(int gain) {

    boolean rst = false;

    final MediaSessionMgr mgr = super.getMediaSessionMgr();
    if(mgr != null) {
      rst = mgr.producerSetInt32(twrap_media_type_t.twrap_media_audio, "gain", gain);
    }

    return rst;
  }

  /**
   * Sends 1 or 0 for echo-supp; false when there is no media session manager.
   */
  public boolean setEchoSuppression(boolean enabled){
    final MediaSessionMgr mgr = super.getMediaSessionMgr();
    return (mgr != null) ? mgr.sessionSetInt32(twrap_media_type_t.twrap_media_audio, "echo-supp", enabled ? 1 : 0) : false;
  }

  /**
   * Switches the speaker on the system AudioManager, which is device-wide, and records the choice
   * in speakerOn, which isSpeakerphoneOn returns.
   */
  public void setSpeakerphoneOn(boolean bOn) {
    AppLog.logWarning("SmartChat:NgnAVSession", "setSpeakerphoneOn : speakerOn : " + bOn);
    final AudioManager audMan = AppContext.getAudioManager();
    audMan.setSpeakerphoneOn(bOn);
    speakerOn = bOn;
  }

  public boolean isSpeakerphoneOn() {
    return speakerOn;
  }

  public boolean isMuteOn() {
    return muteOn;
  }

  public void setMicrophoneMute(boolean bOn) {
    AppLog.logWarning("SmartChat:NgnAVSession", "setMicrophoneMute : mute : "+ bOn);
    int ret = 0;
    final MediaSessionMgr mgr = super.getMediaSessionMgr();
    if(mgr != null) {
      ret = mgr.setMicrophoneMute(bOn);
      // The base mute is applied only when a media session manager exists.
      setMute(bOn);
    }

    if(ret == 0 && muteOn == true) {
      AppLog.logWarning("SmartChat:NgnAVSession", "setMicrophoneMute : Unmuting the call ");
      muteOn = false;
    }
    else if(ret == 0) {
      AppLog.logWarning("SmartChat:NgnAVSession", "setMicrophoneMute : Unmuting the call ");
      muteOn = true;
    }
    AppLog.logWarning("SmartChat:NgnAVSession", "mMuteOn : "+ muteOn);
  }

  public boolean isVideoMuteOn() {
    return videoMuteOn;
  }

  public void setVideoMute(boolean bOn) {

    AppLog.logWarning("SmartChat:NgnAVSession", "setVideoMute : mute : "+ bOn);
    int ret = 0;
    final MediaSessionMgr mgr = super.getMediaSessionMgr();
    if(mgr != null) {
      ret = mgr.setVideoMute(bOn);
    }

    if(ret == 0 && videoMuteOn == true) {
      AppLog.logWarning("SmartChat:NgnAVSession", "setVideoMute : Unmuting the video call ");
      videoMuteOn = false;
    }
    else if(ret == 0) {
      AppLog.logWarning("SmartChat:NgnAVSession", "setVideoMute : Unmuting the video call ");
      videoMuteOn = true;
    }
    AppLog.logWarning("SmartChat:NgnAVSession", "mVideoMuteOn : "+ videoMuteOn);
  }

  /**
   * Steps the volume by one unit: audioMode 2 adjusts the Bluetooth SCO stream, any other mode the
   * voice call stream. Afterwards the voice call volume is stored as DL_AUDIO_GAIN and committed,
   * even in the Bluetooth case; for example voice volume 4 with bDown becomes 3 and 3 is saved.
   * Always returns true.
   */
  public boolean onVolumeChanged(boolean bDown, int audioMode) {
    AppLog.logWarning("SmartChat:NgnAVSession", "VolumeChanged bDown : "+bDown + "Audio Mode ==>" +audioMode);
    final AudioManager am = AppContext.getAudioManager();
    if(am != null) {
      AppLog.logWarning("SmartChat:NgnAVSession", "beforeSetVolume : " + am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
      if(audioMode == 2)
      {
        AppLog.logWarning("SmartChat:NgnAVSession", "VolumeChanged bDown : AudioState.ROUTE_BLUETOOTH" +bDown + "Audio Mode ==>" +audioMode);

        int iCurVol = am.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO);
        if(bDown){
          iCurVol--;
        }
        else{
          iCurVol++;
        }
        am.setStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, iCurVol, AudioManager.FLAG_SHOW_UI);
      }
      else
      {
        int iCurVol = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        AppLog.logWarning("SmartChat:NgnAVSession", "VolumeChanged bDown : Not AudioState.ROUTE_BLUETOOTH" +bDown + "Audio Mode ==>" +audioMode);
        if(bDown){
          iCurVol--;
        }
        else{
          iCurVol++;
        }
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, iCurVol, AudioManager.FLAG_SHOW_UI);
      }
      int iCurVol = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
      AppLog.logWarning("SmartChat:NgnAVSession", "afterSetVolume : " + iCurVol);
      // A commit failure is only logged; the change on the AudioManager stays.
      if(iCurVol >= 0) {
        config.putInt("DL_AUDIO_GAIN", iCurVol);
        final boolean bRet = config.commit();
        if(bRet == false) {
          AppLog.logTrace("SmartChat:NgnAVSession", "Failed to Commit() dl audio gain");
        }
      }
    }
    return true;
  }

  /**
   * false sets MODE_NORMAL. true reads the configured audio mode: "IN-CALL" selects MODE_IN_CALL
   * and any other value selects MODE_IN_COMMUNICATION.
   */
  public void setAudioMode(boolean isInCall) {

    final AudioManager audman = AppContext.getAudioManager();

    if (isInCall == false) {
      audman.setMode(AudioManager.MODE_NORMAL);
      AppLog.logDebug("SmartChat:NgnAVSession", "Audio Call Mode set to MODE_NORMAL");
    }
    else {
      String strCallMode = config.getString("configAcs_AUDIO_MODE", NgnConfigKeys.audioMode);
      if (strCallMode.equals("IN-CALL")) {
        audman.setMode(AudioManager.MODE_IN_CALL);

        if(TelephonyUtils.isGtI9300Device()) {
          audman.setRouting(AudioManager.MODE_IN_CALL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
        }
      }
      else
        audman.setMode(AudioManager.MODE_IN_COMMUNICATION);
      AppLog.logDebug("SmartChat:NgnAVSession", "Audio Call Mode set to "+strCallMode);
    }
  }

  public void setSessionTime(long sessionTime) {
    AppLog.logWarning("SmartChat:NgnAVSession", "Set session time: "+sessionTime);
    this.sessionTime = sessionTime;
  }
  public long getSessionTime() {
    AppLog.logWarning("SmartChat:NgnAVSession", "GetSessionTime: ");
    return this.sessionTime;
  }

  /**
   * Audio focus is handled on every call, even when the state repeats: with focus held, TERMINATED
   * or TERMINATING releases it; without focus, INCOMING or RINGING requests it. The rest runs only
   * when the state really changes, and observers are notified last.
   */
  @Override
  public void onStateChanged(CallState state) {
    if(audioFocusHeld) {
      if (state == CallState.TERMINATED || state == CallState.TERMINATING)
        abandonAudioFocus2();
    }
    else
    {
      if (state == CallState.INCOMING || state == CallState.RINGING)
        requestAudioFocus();
    }

    // Reporting the same state again skips plugin binding, audio mode changes and the observer
    // notification.
    if (currentState != state) {
      super.onStateChanged(state);
      AppLog.logWarning("SmartChat:NgnAVSession", "InviteState: "+state.toString());

      switch (state) {
        case RINGING:
        case INCOMING:
        {
          AppLog.logWarning("SmartChat:NgnAVSession", "InviteState: "+state.toString());
          // Ringing and incoming calls bind their plugins early so the media is ready when the
          // call is answered.
          initializeConsumersAndProducers2();

          break;
        }

        case INPROGRESS: {
          setAudioMode(true);
          initializeConsumersAndProducers2();
          break;
        }
        case INCALL: {
          // call established
          setAudioMode(true);
          initializeConsumersAndProducers2();

          if(RemoteTestUtil.isRemoteTestInProgress()) {
            RemoteTestUtil.callStarted(NumberUtils.extractNumber(getRemotePartyUri()));
          }

          break;
        }
        case EARLY_MEDIA: {
          setAudioMode(true);
          initializeConsumersAndProducers2();
          // The echo tail is computed only on early media, once the producer codec's rate and
          // channel count are known.
          setEchoTail();

          break;
        }

        case HOLD:
        case REMOTEHOLD: {
          if(RemoteTestUtil.isRemoteTestInProgress()) {
            RemoteTesterReporter.reportState(NumberUtils.extractNumber(getRemotePartyUri()), "holding");
          }
          break;
        }

        case TERMINATED: {
          // On TERMINATED the audio mode goes back to normal and the native session is deleted;
          // the map entry is removed only by releaseSession.
          setAudioMode(false);

          if(RemoteTestUtil.isRemoteTestInProgress()){
            RemoteTesterReporter.reportTermination(NumberUtils.extractNumber(getRemotePartyUri()), "remote termination");
          }

          releaseSipSession();
          break;
        }

        default:
          break;
      }

      super.notifyChanged(this);      // Notify avsession changed
    }
  }

  /**
   * Binds the media plugins, sets the geolocation fields and body on the native session when
   * geolocation is supported and location data exists, and then answers the call with the stack's
   * default media.
   */
  public boolean acceptCall() {
    AppLog.logWarning("SmartChat:NgnAVSession", "acceptCall  ");
    initializeConsumersAndProducers2();

    new ActionConfig();
    AppLog.logWarning("SmartChat:NgnAVSession", "acceptCall 1 ");

    String strValue=null;

    strValue= TelephonyUtils.getPANI();

    if(strValue!=null) {
      AppLog.logWarning("SmartChat:NgnAVSession", "PANI headerValue : " + strValue);
      if(strValue.contains("i-wlan-node-id")) {
        strValue= TelephonyUtils.getPLANI();
        if(strValue!=null){
          AppLibRegistry.getAppInstance();
          AppLog.logWarning("SmartChat:NgnAVSession", "Added PLANI value is " + strValue);
        }else AppLog.logWarning("SmartChat:NgnAVSession", "Not able to read the PLANI value");

      }
    }

    // Unlike the constructor, the answer also carries the PIDF XML body through
    // setGeolocationData.
    if (settings.isGeolocationSupported() && geolocationData != null) {
      AppLog.logDebug("SmartChat:NgnAVSession", "Geolocation supported");
      String msisdn = NumberUtils.getSelfNumber();
      final String aor_domain = config.getString("configAcs_NETWORK_REALM", NgnConfigKeys.networkRealm);
      final String phoneNum = TelephonyUtils.getE164Number2(msisdn);

      String geolocationHeaderValue = "<cid:" + phoneNum + "@"
          + aor_domain + ">";
      String contentIdHeaderValue = "<" + phoneNum + "@" + aor_domain + ">";
      callSession.setGeoLocationSupport(true);
      callSession.setGeolocation(geolocationHeaderValue);
      callSession.setContentId(contentIdHeaderValue);
      callSession.setGeolocationData(geolocationData);


    } else {
      callSession.setGeoLocationSupport(false);
    }

    final boolean ret = callSession.accept();
    return ret;
  }

  /**
   * Answers with audio only and clears videoCall, so an offered video call is taken as voice.
   */
  public boolean rejectVideoCall() {
    AppLog.logWarning("SmartChat:NgnAVSession", "rejectVideoCall  ");

    initializeConsumersAndProducers2();

    final ActionConfig config = new ActionConfig();
    config.setActiveMedia(twrap_media_type_t.twrap_media_audio);
    videoCall = false;
    final boolean ret = callSession.accept(config);

    return ret;
  }

  /**
   * Accepts the peer's request with audio as the only active media and clears videoCall.
   */
  public boolean demoteVideoCallReqAccept() {
    AppLog.logWarning("SmartChat:NgnAVSession", "demoteVideoCallReqAccept  ");

    initializeConsumersAndProducers2();

    final ActionConfig config = new ActionConfig();
    config.setActiveMedia(twrap_media_type_t.twrap_media_audio);
    videoCall = false;
    final boolean ret = callSession.accept(config);
    return ret;
  }

  /**
   * The guard is cleared before accepting with audio and video, and the plugins are rebound after
   * the accept, so the video plugins of the upgraded media are looked up.
   */
  public boolean acceptVideoUpgrade() {

    sendCameraResolution();
    mediaInitialized = false;
    final ActionConfig actionConfig = new ActionConfig();
    actionConfig.setActiveMedia(twrap_media_type_t.twrap_media_audio_video);
    final boolean bRet = callSession.accept(actionConfig);
    initializeConsumersAndProducers2();
    return bRet;
  }

  public boolean setVideoCallOrientation(int videoCallOrientation) {
    int cameraId = 0;
    int numOfCameras = CameraConfig.getNumberOfCameras();
    AppLog.logWarning("SmartChat:NgnAVSession", "setVideoCallOrientation:numOfCameras: "+numOfCameras);
    // With two cameras and a front camera available, cameraId is 1; with one camera it is 0. The
    // next step swaps the two, so those cases send 0 and 1 respectively.
    cameraId = ((numOfCameras > 1) && (CameraConfig.isFrontCameraAvailable()) ? numOfCameras - 1 : 0);
    AppLog.logWarning("SmartChat:NgnAVSession", "setVideoCallOrientation:cameraId: "+cameraId);
    AppLog.logWarning("SmartChat:NgnAVSession", "setVideoCallOrientation:videoCallOrientation "+videoCallOrientation);

    cameraId = ( cameraId == 1 )?0 : 1;
    AppLog.logWarning("SmartChat:NgnAVSession", "setVideoCallOrientation:cameraId-updated: "+cameraId);
    final MediaSessionMgr mgr = super.getMediaSessionMgr();
    if(mgr != null) {
      mgr.setVideoCallOrientation(cameraId, videoCallOrientation);
    }

    return true;
  }

  /**
   * Returns 0 without asking the stack while the call is not connected; the jitter and stats
   * getters below do the same.
   */
  public int getAvgPacketLoss() {
    if(super.isCallConnected()){
      return callSession.getAvgPacketLoss();
    }
    return 0;
  }

  public double getAvgJitter() {
    if(super.isCallConnected()){
      return callSession.getAvgJitter();
    }
    return 0.0;
  }

  public int getCallStats() {
    if(super.isCallConnected()){
      return callSession.getCallStats();
    }
    return 0;
  }

  public boolean rejectCall(int sipCode,  String sipPhrase) {

    boolean bRet = false;

    sipCode = 486;
    sipPhrase = "User Busy";
    AppLog.logWarning("SmartChat:NgnAVSession", "rejectCall : sipCode : "+ sipCode + " sipPhrase : "+ sipPhrase);
    // A connected call is ended with hangup carrying the response line; an unconnected one is
    // rejected with it.
    if(super.isCallConnected()) {
      AppLog.logDebug("SmartChat:NgnAVSession", "rejectCall from connected state");
      final ActionConfig config = new ActionConfig();
      config.setResponseLine((short) sipCode, sipPhrase);
      bRet = callSession.hangup(config);
      config.delete();
    }
    else {
      AppLog.logDebug("SmartChat:NgnAVSession", "rejectCall from unconnected state");
      final ActionConfig config = new ActionConfig();
      config.setResponseLine((short) sipCode, sipPhrase);
      bRet = callSession.reject(config);
      config.delete();
    }
    return bRet;
  }

  /**
   * Sends BYE for a connected call and rejects one that is not yet connected.
   */
  public boolean hangup() {
    return super.isCallConnected() ? callSession.hangup() : callSession.reject();
  }

  public boolean silentHangup() {
    // The silent flag is set on the native session before the hangup or reject is sent.
    callSession.setSilentHangup(true);
    return super.isCallConnected() ? callSession.hangup() : callSession.reject();
  }

  /**
   * Marks local hold first, which mutes the producers, then sends the hold with audio as the
   * active media.
   */
  public boolean holdCall() {
    // Create Action Config
    setHoldLocal(true);
    final ActionConfig actionConfig = new ActionConfig();
    actionConfig.setActiveMedia(twrap_media_type_t.twrap_media_audio);
    return callSession.hold(actionConfig);
  }

  public boolean transferCall(String referTo){
    return callSession.transfer(referTo);
  }

  public boolean resumeCall() {
    return callSession.resume();
  }

  @Override
  public boolean isInHoldState() {
    return super.isInHoldState();
  }

  /**
   * Producers are muted while either side holds, and the audio consumer gets the local flag.
   * Observers are notified only when the local flag really changed.
   */
  @Override
  public void setHoldLocal(boolean hold) {
    final boolean bChanged = (holdLocal != hold);
    super.setHoldLocal(hold);

    if (videoProducer != null) {
      videoProducer.setMuted(holdLocal || holdRemote);
    }
    if (audioProducer != null) {
      audioProducer.setMuted(holdLocal || holdRemote);
    }
    if (audioConsumer != null) {
      audioConsumer.setLocalHold(holdLocal);
    }
    if (bChanged) {
      super.notifyChanged(this);
    }
  }

  @Override
  public void setHoldRemote(boolean hold) {
    final boolean bChanged = (holdRemote != hold);
    super.setHoldRemote(hold);

    if (videoProducer != null) {
      videoProducer.setMuted(holdLocal || holdRemote);
    }
    if (audioProducer != null) {
      audioProducer.setMuted(holdLocal || holdRemote);
    }
    if (audioConsumer != null) {
      audioConsumer.setRemoteHold(holdLocal || holdRemote);
    }
    if (bChanged) {
      super.notifyChanged(this);
    }
  }

  /**
   * False when no audio producer has been bound.
   */
  public boolean isAudioProducerActive() {

    return audioProducer != null ? audioProducer.isActive() : false;
  }

  public boolean sendDtmf(int key) {
    return callSession.sendDTMF(key);
  }

  /**
   * Removes observers from both maps and clears their entry collections; unlike releaseSession it
   * deletes no native sessions and leaves the conference maps untouched.
   */
  public static void releaseAllSessions() {
    AppLog.logDebug("SmartChat:NgnAVSession", "releaseAllSessions");
    synchronized (sessions) {
      sessions.deleteObservers();
      sessions.entries().clear();
    }

    synchronized (stnSessions) {
      stnSessions.deleteObservers();
      stnSessions.entries().clear();
    }
  }

  /**
   * Starts at 1 for every new session.
   */
  public void setCallIndex(int index) {
    this.callIndex = index;
  }
  public int getCallIndex() {
    return this.callIndex;
  }

  public boolean isUserBusy(){
    AppLog.logDebug("SmartChat:NgnAVSession", "mIsUserBusy: " + userBusy);
    return userBusy;
  }

  public void setUserBusy(){
    AppLog.logDebug("SmartChat:NgnAVSession", "setUserBusy called");
    userBusy = true;
  }

  public boolean isBusyTonePlayed(){
    AppLog.logDebug("SmartChat:NgnAVSession", "mIsBusyTonePlayed: " + busyTonePlayed);
    return busyTonePlayed;
  }

  public void setBusyTonePlayed(){
    AppLog.logDebug("SmartChat:NgnAVSession", "setBusyTonePlayed called");
    busyTonePlayed = true;
  }

  public void setMute(boolean isMute) {
    AppLog.logDebug("SmartChat:NgnAVSession", "setMute mutestatus"+ isMute);
    super.applyMute(isMute);
  }

  public void setAlternativeService(){
    AppLog.logDebug("SmartChat:NgnAVSession", "setAlternativeService called");
    alternativeService = true;
  }

  public boolean isAlternativeService(){
    AppLog.logDebug("SmartChat:NgnAVSession", "isAlternativeService: " + alternativeService);
    return alternativeService;
  }

  /**
   * Needs a maximum of at least 3 conference users and a known conference URI; then merging is
   * allowed while connected members minus 1 is below the maximum minus 1. Example: maximum 5 and 3
   * connected gives 2 < 4, allowed; maximum 5 and 5 connected gives 4 < 4, refused; maximum 2 is
   * always refused.
   */
  public static boolean isMergeAllowed() {
    boolean retVal = false;
    AppLog.logDebug("SmartChat:NgnAVSession", "isMergeAllowed ");

    final int MIN_CONF_USERS = 3;

    int confUsers = TelephonyUtils.getMaxConferenceUsers();
    if (confUsers < MIN_CONF_USERS) {
      AppLog.logWarning("SmartChat:NgnAVSession", "isMergeAllowed confUsers: " + confUsers
          + " MIN_CONF_USERS: " + MIN_CONF_USERS);
    } else {
      AppLog.logWarning("SmartChat:NgnAVSession", "isMergeAllowed confUsers: " + confUsers
          + " NgnAVSession.connected_ConfMember.size(): " + connectedConfMembers.size());
      String confUri = TelephonyUtils.getConferenceUri();
      if( (confUri != null) && (connectedConfMembers != null)) {
        if ((connectedConfMembers.size() - 1) < (confUsers - 1)) {
          retVal = true;
        }
      }

      AppLog.logDebug("SmartChat:NgnAVSession", "Call isMergeAllowed returning " + retVal);
    }

    return retVal;
  }


  // A new call is refused while a single (non-conference, non-referred) session exists next to a
  // running conference, or when two sessions already exist.
  public static boolean canStartNewCall() {
    boolean retVal = true;
    boolean isSingleSession =false;

    if (isConferenceCallRunning()) {

      for (final Map.Entry<Long, NgnAVSession> entry : sessions.entries()) {
        NgnAVSession session = entry.getValue();
        if (session != null) {
          AppLog.logWarning("SmartChat:NgnAVSession", "session Id: " + session.getId()
              + "referred state = " + session.getReferState());

          AppLog.logWarning("SmartChat:NgnAVSession", "session.mRemotePartyUri: "+session.remotePartyUri +"  NgnSipService.Conference_URI:"+SipService.conferenceUri);
          String confUri= TelephonyUtils.getConferenceUri();
          AppLog.logWarning("SmartChat:NgnAVSession", "ConferenceUri = "+confUri);

          // Example: with the conference session and one referred leg the answer stays true;
          // adding a plain call that is neither conference nor REFERRED makes it false.
          if((!session.remotePartyUri.equals(SipService.conferenceUri)) && !(session.remotePartyUri.equals(confUri)) &&
              (session.getReferState() != ReferState.REFERRED))
          {
            AppLog.logWarning("SmartChat:NgnAVSession", "single session exists");
            isSingleSession =true;
            break;
          }
        }
      }

      if(isSingleSession){
        retVal = false;
      }
    } else {

      if (NgnAVSession.getSessionCount() == 2) {
        retVal = false;
      }
    }
    return retVal;
  }

  /**
   * Hangs up every session whose remote URI is neither conference URI, whatever its call state or
   * refer state.
   */
  public static void hangupConfCallLegsOnConfFail() {

    AppLog.logDebug("SmartChat:NgnAVSession", "hangupConfCallLegsOnConfFail");
    synchronized (sessions) {
      for (final Map.Entry<Long, NgnAVSession> entry : sessions.entries()) {

        NgnAVSession session = entry.getValue();

        if (session != null) {
          CallState sessionState = session.getCallState();
          AppLog.logWarning("SmartChat:NgnAVSession", "session Id: " + session.getId()
              + "  state:" + sessionState + "referred state = " + session.getReferState());

          AppLog.logWarning("SmartChat:NgnAVSession", "session.mRemotePartyUri: "+session.remotePartyUri +"  NgnSipService.Conference_URI:"+ SipService.conferenceUri);
          String confUri= TelephonyUtils.getConferenceUri();
          AppLog.logWarning("SmartChat:NgnAVSession", "ConferenceUri = "+confUri);

          if((!session.remotePartyUri.equals(SipService.conferenceUri)) && !(session.remotePartyUri.equals(confUri)))
          {
            AppLog.logWarning("SmartChat:NgnAVSession", "hanging up all conf call legs");
            session.hangup();
          }
        }
      }
    }
  }

  /**
   * The listener only logs focus changes; it does not pause or resume the call.
   */
  public void createAudioFocusListener()
  {
    audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
    {
      @Override
      public void onAudioFocusChange(int focuschange)
      {
        AppLog.logDebug("SmartChat:NgnAVSession", "onAudioFocusChange focuschange = "+ focuschange);
      }
    };

  }

  /**
   * Releases focus for the listener made by the last requestAudioFocus and clears the shared flag.
   */
  public void abandonAudioFocus2()
  {
    AppLog.logDebug("SmartChat:NgnAVSession", "abandonAudioFocus ");
    AudioManager am = (AudioManager)AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
    am.abandonAudioFocus(audioFocusListener);
    audioFocusHeld = false;
  }

  /**
   * Builds a new listener, sets the shared flag before the request whatever its result, and asks
   * for full focus on the voice call stream.
   */
  public void requestAudioFocus()
  {
    AppLog.logDebug("SmartChat:NgnAVSession", "requestAudioFocus ");
    AudioManager am = (AudioManager)AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
    createAudioFocusListener();
    audioFocusHeld = true;
    int result = am.requestAudioFocus(audioFocusListener,AudioManager.STREAM_VOICE_CALL,  AudioManager.AUDIOFOCUS_GAIN);
    AppLog.logDebug("SmartChat:NgnAVSession", "requestAudioFocus result = "+ result);

  }


  /*
   * Call-state questions and operations under the names other parts use.
   */
  public CallState getCallState() { return getState(); }
  /**
   * INPROGRESS, RINGING and EARLY_MEDIA count as pending; INCOMING does not.
   */
  private boolean isPending() {
    return currentState == CallState.INPROGRESS || currentState == CallState.RINGING || currentState == CallState.EARLY_MEDIA;
  }
  private boolean isHoldingState() { return currentState == CallState.HOLD; }
  private boolean isRingingOrEarly() { return currentState == CallState.RINGING || currentState == CallState.EARLY_MEDIA; }
  private boolean isMediaTransferring() { return currentState == CallState.INCALL; }
  private boolean isMediaUpdated() { return currentState == CallState.INCOMING; }
  private boolean isRouted() { return currentState == CallState.TERMINATING; }
  public int getCallCategory() { return callCategory; }
  public void setWifiCallType(int callType) { callCategory = callType; }
  public String getCallerId() { return NumberUtils.extractNumber(getRemotePartyUri()); }
  public String getIdentity() { return identity; }
  public void setIdentity(String identity) { this.identity = identity; }
  public void setMediaType(MediaType type) { mediaType = type; }
  /** The other camera films from now on. */
  public void toggleCamera() { CameraConfig.useFrontCamera = !CameraConfig.useFrontCamera; }
  /**
   * Stops and then starts the camera preview, each step doing nothing when no producer is bound.
   */
  public void restartVideoProducer() {
    stopVideoProducer();
    startVideoProducerCameraPreview2();
  }
  public boolean isLocalHold() { return holdLocal; }
  /** The statistics are read from the stack on each call of the getters. */
  public void refreshStatistics() { }

  /** The remote side announced early media (183 with P-Early-Media). */
  public void onEarlyMediaIndicated() {
    // Goes through this class's onStateChanged, so early media sets the audio mode, binds plugins
    // and computes the echo tail.
    onStateChanged(CallState.EARLY_MEDIA);
  }

  /** The call leaves the in-call screen's list of calls. */
  public void removeFromCallMenu() {
    conferenceLeg = false;
  }

  /** Drops the call's video. */
  public boolean downgradeToAudio(String remoteUri) {
    // Returns false for a call that is not connected. Otherwise only the local mediaType changes
    // to audio; nothing is sent to the stack.
    if (!isCallConnected()) {
      return false;
    }
    mediaType = MediaType.Audio;
    return true;
  }

  /**
   * The payload buffer's capacity is sent as its length. Returns false once the native session has
   * been released; the ActionConfig is deleted either way.
   */
  public boolean sendInfo(ByteBuffer payload, String contentType) {
    final ActionConfig config = new ActionConfig();
    config.addHeader("Content-Type", contentType);
    final boolean ret = callSession != null && callSession.sendInfo(payload, payload.capacity(), config);
    config.delete();
    return ret;
  }

  /** A session ended on the stack's side: it leaves the list of sessions. */
  public static void onStateChanged(NgnAVSession session) { releaseSession(session); }
  public static boolean isCellularAvailable() { return PhoneStateMonitor.cellularServiceAvailable; }
  public static boolean isRingbackTonePlaying() { return Engine.initPlugins().getPresenceSettings().isTonePlaying("ringback"); }

  /**
   * True when any registered session is in any of the given states.
   */
  private static boolean hasSessionIn(CallState... states) {
    synchronized (sessions) {
      for (final NgnAVSession session : sessions.values()) {
        for (CallState state : states) {
          if (session.getState() == state) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public static boolean hasRemoteRingingSession() { return hasSessionIn(CallState.RINGING); }
  public static boolean hasInProgressSession() { return hasSessionIn(CallState.INPROGRESS); }
  public static boolean hasCallWaitingSession() { return hasSessionIn(CallState.CALLWAITING); }
  public static boolean hasCallRingingSession() { return hasSessionIn(CallState.INCOMING, CallState.RINGING); }
  public static boolean hasActiveSession() { return hasConnectedSession(); }

  /**
   * Counts the sessions that report isCallConnected.
   */
  public static int getActiveCallCount() {
    int count = 0;
    synchronized (sessions) {
      for (final NgnAVSession session : sessions.values()) {
        if (session.isCallConnected()) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * An unknown id is ignored.
   */
  public static void addToConference(long sessionId) {
    final NgnAVSession session = getSession(sessionId);
    if (session != null) {
      session.conferenceLeg = true;
    }
  }

  public static void clearConference() {
    // Entries are copied into a new list before removal, so the loop does not walk the map it
    // changes.
    for (java.util.Map.Entry<String, Long> member : new java.util.ArrayList<>(conferenceMembers.entries())) {
      conferenceMembers.remove(member.getKey());
    }
    connectedConfMembers.clear();
  }

  /** Back to the normal audio mode with the speaker off. */
  public static void resetAudioRoute() {
    final AudioManager am = AppContext.getAudioManager();
    am.setSpeakerphoneOn(false);
    am.setMode(AudioManager.MODE_NORMAL);
  }

  /**
   * Turns each T.140 callback from the stack into a messaging broadcast for the owning session,
   * with the remote URI, the current time, the event args and the data type as extras.
   */
  static class T140Callback2 extends T140Callback {
    final NgnAVSession session;
    T140Callback2(NgnAVSession session){
      super();
      this.session = session;
    }
    @Override
    public int ondata(T140CallbackData data) {
      final tmedia_t140_data_type_t type = data.getType();

      // Broadcast message
      final Intent intentBrodcast = new Intent("SmartChat:NgnMessagingEventArgs.ACTION_MESSAGING_EVENT");
      String contentType;
      byte[] blob;

      // UTF-8 text is sent as text/plain with its bytes; every other data type is sent as a
      // command with no body.
      switch(type){
        default:
          contentType = "fenvavia/t140-command";
          blob = null;
          break;

        case tmedia_t140_data_type_utf8:
          contentType = "text/plain";
          blob = data.getData();
          break;
      }

      final NgnMessagingEventArgs eargs = new NgnMessagingEventArgs(
          session.getId(),
          MessageEventType.INCOMING,
          "T.140",
          blob,
          contentType
      );

      intentBrodcast.putExtra("SmartChat:NgnMessagingEventArgsfrom", session.getRemotePartyUri());
      intentBrodcast.putExtra("SmartChat:NgnMessagingEventArgsdate", NgnDateTimeUtils.getCurrentDateTime());
      intentBrodcast.putExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED, eargs);
      intentBrodcast.putExtra("SmartChat:NgnMessagingEventArgst140_data_type", type);

      AppContext.getContext().sendBroadcast(intentBrodcast);

      // The return value is 0 for every data type.
      return 0;
    }
  }

}
