package com.selnevan.ello.ngn.sip;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventArgs;
import com.selnevan.ello.ngn.events.RegistrationInfo;
import com.selnevan.ello.ngn.events.SubscriptionEventType;
import com.selnevan.ello.ngn.store.NgnCredentials;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.call.ConferenceDialog;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.call.ReferState;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.ngn.util.ObservableMap;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.provider.UriContract;
import com.selnevan.ello.remotetester.RemoteTester;
import com.selnevan.ello.remotetester.RemoteTesterReporter;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.analytics.EventType;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.HandoverManager;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.SubscriptionEvent;
import org.fenvavia.tinyWRAP.SubscriptionSession;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;
import org.fenvavia.tinyWRAP.tsip_request_type_t;
import org.fenvavia.tinyWRAP.tsip_subscribe_event_type_t;

public class SipService implements NgnCredentials, tinyWRAPConstants {

    public static ConnectivityManager.NetworkCallback networkCallback;
    private static int callCounter = 0;
    private static int sipErrorCounter = 0;
    private static int error404Count = 0;
    public static boolean conferenceSubscribed = false;
    public static String activeRoute = null;

    private static int retryCounter = 0;
    private static PowerManager.WakeLock registrationWakeLock;

    public static boolean transportErrorOccurred = false;
    public static boolean earlyMediaActive = false;
    public static boolean handoverInProgress = false;
    public static boolean conferenceActive = false;
    private static String currentActiveNo;
    public static boolean resumePending = false;
    public static int errorCount = 0;

    public static boolean isDeviceIdle = false;
    private static CarrierRules appContext = null;
    public static ConferenceDialog sipStack;

    private final NgnPreferences configStore = Engine.initPlugins().getConfigurationService();

    // Handles SIP subscription events and stops the SIP alarm timers.
    public static class AlarmHandler {

        private static final ObservableMap<Integer, String> phraseCache = new ObservableMap<>(true);
        private static boolean dialogFlag = false;
        private final SipService service;

        /**
         * The owning service is kept so that incoming NOTIFYs can be broadcast through it.
         */
        AlarmHandler(SipService service) {
            this.service = service;
        }

        public int onSubscriptionEvent(SubscriptionEvent event){
            // Events that arrive while the stack is not started are dropped. The method still
            // returns 0.
            if (NgnSipService.isStackStarted()) {
                final tsip_subscribe_event_type_t type =event.getType();
                final SubscriptionSession session =event.getSession();
                short code = event.getCode();
                final String reason =event.getPhrase();
                AppLog.logDebug("SmartChat:NgnSipService","OnSubscriptionEvent type: " + type);
                switch (type) {
                    case tsip_ao_subscribe:
                    {
                        long responseExpires;
                        AppLog.logWarning("SmartChat:NgnSipService",
                                "Subscribe response received");
                        final SipMessage message = event.getSipMessage();
                        // Every non-200 response goes to processErrorCodes first. Only 200 and the
                        // 300 to 699 range get extra handling below, so 1xx and other 2xx codes
                        // stop after the error processing. The message is read here without a null
                        // check.
                        if (code != 200) {
                            final String contentType = message
                                    .getSipHeaderValue("Content-Type");
                            processErrorCodes(code, tsip_request_type_t.tsip_SUBSCRIBE, contentType, message);
                        }
                        if (code == 200)
                        {
                            AppLog.logWarning("SmartChat:NgnSipService",
                                    "200 OK for subscribe is received");
                            String expires = message.getSipHeaderValue("Expires");
                            AppLog.logWarning("SmartChat:NgnSipService",
                                    "Subscribe response expire header: " + expires);
                            String eventType = message.getSipHeaderValue("Event");
                            AppLog.logWarning("SmartChat:NgnSipService",
                                    "Subscribe response eventType header: " + eventType);

                            if (expires == null) {
                                String contactHeader = message.getSipHeaderValue("Contact");
                                AppLog.logWarning("SmartChat:NgnSipService",
                                        "Subscribe response contact: " + contactHeader);
                                // fall back to the expires parameter of the Contact header

                                if (contactHeader != null && contactHeader.contains("expires")) {
                                    String str = "expires=";
                                    // The value runs from just after the last "expires=" to the
                                    // end of the header. For example, "<sip:u@h>;expires=600"
                                    // yields "600". Any text after the number is kept in the
                                    // string that is parsed below.
                                    int start = contactHeader.lastIndexOf(str) + str.length();
                                    int end = contactHeader.length();
                                    expires = contactHeader.substring(start, end);
                                }
                            }

                            AppLog.logDebug("SmartChat:NgnSipService",
                                    "Final expire value: " + expires);
                            if (expires != null) {
                                responseExpires = Long.parseLong(expires);
                                AppLog.logWarning("SmartChat:NgnSipService",
                                        "Subscribe response received expire value: " + responseExpires + " string: " +expires);
                                // The refresh alarm fires at half the granted expiry, in
                                // milliseconds, with the division done first. For example, Expires
                                // 3600 gives 1800 * 1000 = 1,800,000 ms, and Expires 3601 gives
                                // the same value because 3601 / 2 truncates to 1800.
                                long subscribeRefreshDuration = responseExpires / 2L * 1000L;
                                TimerHandler.getInstance().setSubscribeRefreshAlarm(true, subscribeRefreshDuration);
                            }
                            if (eventType != null) {
                                // The conference branch runs only for a 200 whose Event header is
                                // "conference" while dialogFlag is set. The legs are updated
                                // before the conference session is marked REFERRED.
                                if (eventType.equalsIgnoreCase("conference") && dialogFlag) {
                                    AppLog.logDebug("SmartChat:NgnSipService",
                                            "Received 200 OK for Conference Subscribe");

                                    AppLog.logWarning("SmartChat:NgnSipService", "NgnAVSession.isConferenceCallRunning(): " + NgnAVSession.isConferenceCallRunning());
                                    if(NgnAVSession.isConferenceCallRunning()) {
                                        AppLog.logWarning("SmartChat:NgnSipService", "Updating Conference Legs on receiving 200 OK for Subscribe for case tsip_ao_subscribe");
                                        NgnAVSession.updateConferenceLegs();
                                    }

                                    NgnAVSession conferenceSession = NgnAVSession.getConferenceSession();
                                    if (conferenceSession != null) {
                                        conferenceSession.setReferState(ReferState.REFERRED);
                                    }
                                }
                            }

                        } else if (code >= 300 && code <= 699) {
                            AppLog.logWarning("SmartChat:NgnSipService", "3XX-6XX response is received for subscribe");
                            if(dialogFlag) {
                                // Conference teardown after a failed subscribe runs on its own
                                // thread, so this callback returns without waiting for it. The
                                // anonymous class captures code, so code must not be reassigned
                                // after it is read from the event.
                                Thread helloThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NgnAVSession conferenceSession = NgnAVSession.getConferenceSession();
                                        if (conferenceSession != null) {
                                            // The failure label carries the SIP status. For
                                            // example, a 486 is recorded as "FAILED_486".
                                            appContext.registerListener("FAILED_" + code, NetworkUtils.getCurrentNetwork(), EventType.THREE_WC);

                                            // Participants are read from the conference session
                                            // before clearConference runs, so they can still be
                                            // released.
                                            clearCallOnConferenceFail(conferenceSession.getParticipants());
                                            NgnAVSession.clearConference();
                                        }
                                    }
                                });
                                helloThread.start();
                            }
                        }
                        break;
                    }

                    case tsip_i_notify: {
                        final SipMessage sipMessage = event.getSipMessage();
                        if (sipMessage != null && session != null) {
                            // "c" is the SIP compact name of the Content-Type header. The result
                            // may be null, and the equalsOptionalCase checks below then take none
                            // of the branches.
                            String contentType = sipMessage.getSipHeaderValue("c");
                            String contUri = sipMessage.getSipHeaderValue("From");
                            String msContact = sipMessage.getRequestUri();
                            byte[] content = sipMessage.getSipContent();
                            // A NOTIFY without a body leaves the switch here. No cache purge,
                            // parsing or broadcast happens for it.
                            if(content == null)
                                break;

                            // The body is decoded with the platform default charset.
                            String sipContent = new String(content);
                            AppLog.logWarning("SmartChat:NgnSipService", "SipContent : " + sipContent);
                            AppLog.logWarning("SmartChat:NgnSipService", "Conference Uri received in Notify: " + contUri);
                            AppLog.logWarning("SmartChat:NgnSipService", "Contact Uri received in Notify: " + msContact);

                            // Remove cached registrations whose expiry time has passed
                            Cursor cursor = null;

                            // The purge runs on every NOTIFY that has a body, whatever its content
                            // type, and before dispatch. Any exception, such as a non-numeric
                            // expiry_time, stops the scan and the remaining rows are kept. The
                            // cursor is always closed in finally.
                            try {
                                cursor = AppContext.getContext().getContentResolver().query(UriContract.RegCache.contentUri, null, null, null, null);
                                // Stored expiry_time values are compared against milliseconds
                                // since boot. Rows must therefore be written on the same
                                // elapsedRealtime clock, or they will never match, or will all
                                // match at once.
                                Long timerCurrent = SystemClock.elapsedRealtime();
                                if (cursor != null && cursor.getCount() > 0) {
                                    while (cursor.moveToNext()) {
                                        String mStoredTimerStr = cursor.getString(cursor.getColumnIndex("expiry_time"));
                                        String mSipUri = cursor.getString(cursor.getColumnIndex("sip_uri"));
                                        AppLog.logWarning("SmartChat:NgnSipService","Current "+timerCurrent + "and stored Timer is "+mStoredTimerStr);

                                        if (Long.parseLong(mStoredTimerStr) <= timerCurrent) {
                                            deleteRegisteredUri(mSipUri);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                AppLog.logVerbose("SmartChat:NgnSipService", "Caught exception" + ex);
                            } finally {
                                if (cursor != null && !cursor.isClosed()) {
                                    cursor.close();
                                }
                            }

                            if (StringUtils.equalsOptionalCase(contentType, "application/reginfo+xml", true)) {
                                AppLog.logDebug("SmartChat:NgnSipService", "Notify for registration");

                                RegistrationInfo notifyRegInfo = parseNotifyXml(sipContent, msContact);
                                // All three fields must be present. Otherwise the notification is
                                // logged and otherwise ignored, although it is still broadcast
                                // below.
                                if (notifyRegInfo != null && notifyRegInfo.event != null && notifyRegInfo.contactState != null && notifyRegInfo.registrationState != null) {
                                    AppLog.logWarning("SmartChat:NgnSipService", "Notification message detail : ContactState : " + notifyRegInfo.contactState + " Event : " + notifyRegInfo.event + " ExpiryTime : " + notifyRegInfo.expiryTime);
                                    // This branch only logs. No timer is started here.
                                    if(NetworkUtils.isCellularCallActive(AppContext.getContext()) && notifyRegInfo.expiryTime != 0){
                                        AppLog.logWarning("SmartChat:NgnSipService", "Cellular Call exist. Start notifiy expiry timer");
                                    }
                                    if (notifyRegInfo.event.equalsIgnoreCase("shortened")) {
                                        AppLog.logDebug("SmartChat:NgnSipService", "Notify received for shortened");
                                        if (RemoteTester.isEnabled())
                                            RemoteTesterReporter.reportRegistrationEvent("Shortened");

                                        if (HandoverManager.isHandoverSupported() && RegistrationRulesUtil.isHandoverAllowed()) {
                                            HandoverManager.handoverPending = true;
                                            // The pending flag is always set, but a handover
                                            // starts only if none is running. Repeated shortened
                                            // NOTIFYs therefore do not start a second handover.
                                            if (!HandoverManager.isHandoverRunning()) {
                                                HandoverManager.startHandover();
                                            }
                                        }

                                    }
                                    // These checks run in order. Volte coexistence with an active
                                    // call suppresses all handling below it. Otherwise the state
                                    // is acted on only when handover is unsupported. In that case
                                    // the handover block above is skipped, so a shortened event
                                    // takes exactly one of the two paths.
                                    if (RegistrationRulesUtil.volteCoexistence && NgnAVSession.getActiveCallCount() != 0) {
                                        AppLog.logDebug("SmartChat:NgnSipService", "volte registration detected, but not deregistering as wifi call is in progress");
                                    } else if (!HandoverManager.isHandoverSupported()) {
                                        // A terminated contact or registration state takes
                                        // precedence over the event value. A terminated
                                        // registration that also reports shortened is treated as
                                        // terminated.
                                        if (notifyRegInfo.contactState.equalsIgnoreCase("terminated") || notifyRegInfo.registrationState.equalsIgnoreCase("terminated")) {
                                            AppLog.logDebug("SmartChat:NgnSipService", "Notify received for terminated");
                                            RegistrationRulesUtil.handleRegistrationTerminated();
                                        } else if (notifyRegInfo.event.equalsIgnoreCase("shortened")) {
                                            AppLog.logDebug("SmartChat:NgnSipService", "Notify received for shortened");
                                            RegistrationRulesUtil.handleShortenedRegistration();
                                        } else if (notifyRegInfo.event.equalsIgnoreCase("deactivated")) {
                                            AppLog.logDebug("SmartChat:NgnSipService", "Notify received for deactivated");
                                            RegistrationRulesUtil.handleRegistrationTerminated();
                                        }
                                    }
                                } else {
                                    AppLog.logDebug("SmartChat:NgnSipService", "After pasrsingNotifyXML message info or some of the parameters are null");
                                }

                            } else if (StringUtils.equalsOptionalCase(contentType, "application/watcherinfo+xml", true)) {
                                // watcher info notifications are ignored
                            } else if (StringUtils.equalsOptionalCase(contentType, "application/conference-info+xml", true)) {
                                AppLog.logWarning("SmartChat:NgnSipService", "Receive notify request for Conference");

                                // The jitter is computed before the packet loss.
                                // parseConferenceXml takes the packet loss first and the jitter
                                // second.
                                int avgJitter = RegistrationRulesUtil.computeAvgJitter();

                                parseConferenceXml(sipContent, RegistrationRulesUtil.computeAvgPkLoss(), avgJitter);
                                // When dialogFlag is set, a conference NOTIFY is what triggers the
                                // REFER to the participants.
                                if(dialogFlag) {
                                    AppLog.logWarning("SmartChat:NgnSipService", "Seding REFER to conference participants OnSubscriptionEvent case tsip_i_notify");
                                    NgnAVSession conferenceSession = NgnAVSession.getConferenceSession();
                                    if(conferenceSession != null){
                                        NgnAVSession.referConferenceParticipants(conferenceSession.getParticipants());
                                    }
                                    // The flag is cleared after the first conference NOTIFY, so
                                    // participants are referred only once. Later conference
                                    // NOTIFYs only update the parsed conference state.
                                    dialogFlag = false;
                                }

                            } else if (StringUtils.equalsOptionalCase(contentType, "application/vnd.radisys.msml-dialog-base+xml", true)) {
                                AppLog.logDebug("SmartChat:NgnSipService", "Sip Info received for Camel setup");

                                parseToneInfo(sipContent);
                            }
                            final ConferenceDialog dialog;

                            // The dialog is looked up by subscription session id. If none is
                            // found, the event is reported with DialogState.None.
                            dialog = ConferenceDialog.find(session.getId());
                            NgnSubscriptionEventArgs eventArgs = new NgnSubscriptionEventArgs(session.getId(), SubscriptionEventType.INCOMING_NOTIFY, code, reason, content, contentType, dialog == null ? ConferenceDialog.DialogState.None : dialog.getDialogState());

                            (service).broadcastSubscriptionEvent(eventArgs);

                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // The return value is always 0, whichever branch ran.
            return 0;
        }

        public static void sendSubscribe()
        {
            // If the identity service has no IMPU, the number extracted from the configured IMPU
            // is used, with NgnConfigKeys.DEFAULT_IDENTITY_IMPU as the default.
            String imsiNumber = Engine.initPlugins().getIdentityService().getImpu() == null ? NumberUtils
                    .extractNumber(Engine.initPlugins().getConfigurationService().getString(
                            "configAcs_IDENTITY_IMPU", NgnConfigKeys.DEFAULT_IDENTITY_IMPU))
                    : Engine.initPlugins().getIdentityService().getImpu();

            // Each call replaces the static sipStack with a new Reg dialog, whether or not the
            // subscribe succeeds.
            sipStack = ConferenceDialog.create(Engine.initPlugins().getSipService().getSipStack(), imsiNumber, ConferenceDialog.DialogState.Reg);
            boolean success =sipStack.subscribe();
            if (success) {
                AppLog.logDebug("SmartChat:NgnSipService",
                        "Sending Subscribe Successfull");
            } else {
                AppLog.logTrace("SmartChat:NgnSipService",
                        "Sending Subscribe UnSuccessfull");
            }
        }


        public static void stopKeepAliveTimeout(){
            AppLog.logDebug("SmartChat:NgnSipService",
                    "stopKeepAlvietimeoutTimer AlarmEvent");
            // A value of 0 cancels the keep-alive timeout. The other stop methods pass false and
            // 0.
            TimerHandler.getInstance().setKeepAliveTimeoutTimer(0);
        }

        public static void stopQosUpdateTimeout(){
            AppLog.logDebug("SmartChat:NgnSipService",
                    "stopQosUpdateTimeOutTimer AlarmEvent");
            TimerHandler.getInstance().setQosUpdateTimeoutTimer(false, 0);
        }

        public static void stopKeepAliveAlarm() {
            AppLog.logWarning("SmartChat:NgnSipService", "stopKeepAliveAlarmTimer ");
            TimerHandler.getInstance().setKeepAliveAlarm(false, 0);
        }

        public static void stopIpsecDpdTimer() {
            AppLog.logWarning("SmartChat:NgnSipService", "stopIpsecDPDTimer");
            TimerHandler.getInstance().setIpsecDpdTimer(false, 0);
        }

        public static void stopWifiRpAckTimer(){
            TimerHandler.getInstance().setWifiRpAckTimer(false, 0);
        }
        public static void stopCallWaitingTimer(){
            AppLog.logDebug("SmartChat:NgnSipService",
                    "stopCWAlarmTimer AlarmEvent");
            TimerHandler.getInstance().setCallWaitingTimer(false, 0);
        }

        public static void stopRegRefreshTimer() {
            AppLog.logDebug("SmartChat:NgnSipService",
                    "stopRegRefreshAlarmTimer AlarmEvent");
            TimerHandler.getInstance().setRegRefreshAlarm(false, 0);
        }

        public static void stopSubscribeRefreshTimer() {
            AppLog.logDebug("SmartChat:NgnSipService",
                    "stopSubscribeRefAlarmTimer AlarmEvent");
            TimerHandler.getInstance().setSubscribeRefreshAlarm(false, 0);
        }

        public static void stopRegRetryTimer() {
            AppLog.logDebug("SmartChat:NgnSipService",
                    "stopAlarmTimerRegRetry AlarmEvent");
            conferenceActive = TimerHandler.getInstance().setRegRetryAlarm(false);
        }
        public static void handleCallWaitingExpiry() {
            AppLog.logDebug("SmartChat:NgnSipService",
                    "handleCWTimerExpiry Enter");

            // Alarms that fire before the engine has started are ignored.
            if (!Engine.initPlugins().isStarted()) {
                AppLog.logDebug("SmartChat:NgnSipService",
                        "Dont handle alarm, since engine is not started");
                return;
            }
            NgnAVSession waitingCall = NgnAVSession
                    .getCallWaitingSession();
            if (waitingCall != null) {
                // A waiting call that is still unanswered when the timer expires is rejected with
                // SIP 480 Temporarily Unavailable.
                waitingCall.reject(480,
                        "Temporarily Unavailable");

            }
        }
        public static void handleRegRefreshPullback() {
            AppLog.logDebug("SmartChat:NgnSipService",
                    "regRefreshPullback Enter");

            if (!Engine.initPlugins().isStarted()) {
                AppLog.logDebug("SmartChat:NgnSipService",
                        "Dont handle pullback register, since engine is not started");
                return;
            }
            if (!NgnSipService.isStackStarted()) {
                return;
            }

            TelephonyWrapper telManager = TelephonyWrapper.getInstance(AppContext.getContext());
            int phoneType = telManager.getPhoneType();
            // CDMA phones are always eligible. GSM phones are eligible only when SIM slot 0 is
            // ready. resumePending is only ever set here, never cleared, so an earlier true still
            // allows the register below.
            if(phoneType == TelephonyManager.PHONE_TYPE_CDMA
                    || (phoneType == TelephonyManager.PHONE_TYPE_GSM
                    && (telManager.getSimState(0) == TelephonyManager.SIM_STATE_READY))){
                if(AppLibRegistry.AttachmentStreamReader.isRegistrationAllowed()){
                    resumePending = true;
                }
            }
            // The wake lock is acquired before the register request, and only when it exists and
            // is not already held. This avoids a second acquire.
            if (registrationWakeLock != null && !registrationWakeLock.isHeld()) {
                AppLog.logDebug("SmartChat:NgnSipService","BENCHMARKING Wakelock mRegistrationLock  Acquired wake lock for registration");
                registrationWakeLock.acquire();
            }

            // A register is sent only when a register session exists and a resume is pending.
            if (NgnSipService.registerSession != null && resumePending) {
                NgnSipService.registerSession.register();
            }
        }
    }
}
