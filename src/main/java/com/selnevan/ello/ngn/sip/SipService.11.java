package com.selnevan.ello.ngn.sip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.ConferenceDialog;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.call.CallState;
import com.selnevan.ello.ngn.services.ISipService;
import com.selnevan.ello.ngn.store.NgnAccountManager;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NgnDateTimeUtils;
import com.selnevan.ello.ngn.util.ObservableMap;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;
import com.selnevan.ello.ui.util.policy.RegistrationPolicy;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;

public class SipService implements ISipService, tinyWRAPConstants {
    // Keep-alive interval in seconds
    private static int keepAliveSeconds = 0;
    // Register refresh interval in seconds
    private static int refreshInterval = 0;
    private static int error404Count=0;
    private static int error403Count=0;
    private static int error401Count=0;
    private static int activeCallCount=0;
    private static int registrationCounter;
    private static long configPull403StartTimeMillis;
    private static int configPull403Count;
    public static ConferenceDialog conferenceDialog;
    private final NgnPreferences configStore = Engine.initPlugins().getConfig();
    private final NgnAccountManager connectionManager = Engine.initPlugins().getConnectionManager();
    private static long lastEventTime;
    public static boolean elloCallAvailable=false;
    public static boolean conferenceSubscribed = false;
    public static String contactUri = null;
    public static String activeRoute = null;
    public static String defaultRoute = null;
    public static String cscfAddress = null;
    public static int activeNetworkType = -1;
    public static boolean holdPending=false;
    public static boolean keepAliveEnabled = false;
    public static String nextNonce = null;
    private static PowerManager.WakeLock registrationWakeLock;
    public static boolean transportErrorOccurred = false;
    public static boolean earlyMediaActive = false;
    public static boolean handoverInProgress = false;
    public static boolean autoAnswerEnabled=true;
    public static boolean retryScheduled=false;
    public static boolean resumePending=false;
    public static String conferenceUri = "";
    public static int errorCount = 0;
    public static int expectedParticipants = 5;
    public static NetworkRequest networkRequest;
    public static ConnectivityManager.NetworkCallback networkCallback;
    private static String defaultIdentity = null;
    private static int analyticsRetryCount = 0;

    /**
     * Handlers for the registration, keep-alive, subscribe, DPD and QoS alarms. Each static
     * handler first returns if engine phase 2 has not started.
     */
    public static class AlarmHandler
    {
        private final SipService service;
        private static final ObservableMap<Integer, String> phraseCache = new ObservableMap<Integer, String>(true);
        private static boolean dialogFlag = false;

        public AlarmHandler(SipService service) {
            this.service = service;
        }

        /**
         * Runs when the periodic register refresh alarm fires. It does nothing before engine phase
         * 2, when registration is disabled, or after activation expiry.
         */
        public static void handleRefreshAlarmExpiry() {
            AppLog.info("SmartChat:NgnSipService", "handleRefreshAlarmExpiry Enter");
            if (!Engine.initPlugins().isPhase2Started()) {
                AppLog.info("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }
            if (NgnSipService.isRegistrationEnabled()) {
                if (!isActivationValid()) {
                    AppLog.info("SmartChat:NgnSipService", "Date crossed can't do periodic register");
                    return;
                }
                TimerHandler.getInstance().updateKeepAliveInterval(0);
                TelephonyWrapper telephonyWrapper = TelephonyWrapper.getInstance(AppContext.getContext());
                int phoneType = telephonyWrapper.getPhoneType();
                if ((NetworkUtils.getActiveNetworkType() == ConnectivityManager.TYPE_MOBILE_HIPRI)
                        || phoneType == TelephonyManager.PHONE_TYPE_CDMA
                        || (phoneType == TelephonyManager.PHONE_TYPE_GSM && telephonyWrapper.getSimState(0) == TelephonyManager.SIM_STATE_READY)) {
                    if (RegistrationPolicy.isRegisterRefreshAllowed()) {
                        resumePending = true;
                    }
                }

                //acquire mRegistrationLock
                if (registrationWakeLock != null && !registrationWakeLock.isHeld()) {
                    AppLog.info("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock  Acquired wake lock for registration");
                    registrationWakeLock.acquire();
                }

                //Call the periodic register
                if (NgnSipService.registerSession != null) {
                    // A refresh register is sent only when resumePending is set. This needs a
                    // HIPRI mobile network, a CDMA phone or a GSM phone with a ready SIM, and the
                    // policy must allow the refresh.
                    if (resumePending) {
                        if(nextNonce != null) {
                            // Send the pending nonce as payload of the register
                            ActionConfig _config = new ActionConfig();
                            byte[] bytes = nextNonce.getBytes();
                            // The direct buffer is sized to the exact byte count, and its capacity
                            // is passed as the payload length, so nothing trails the nonce.
                            // getBytes() uses the platform default charset.
                            ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
                            buffer.put(bytes);
                            _config.addPayload(buffer, buffer.capacity());
                            NgnSipService.registerSession.register(_config);
                        }
                        else {
                            NgnSipService.registerSession.register();
                        }
                    }
                }
            }
        }

        /**
         * Returns false only when the current time is past configAcs_ACTIVATION_EXPIRY.
         */
        public static boolean isActivationValid() {
            String sExpiryDate = Engine.initPlugins().getConfig().getString("configAcs_ACTIVATION_EXPIRY", NgnConfigKeys.DEFAULT_ACTIVATION_EXPIRY);
            AppLog.debug("SmartChat:NgnSipService", "expiry Date: " + sExpiryDate);
            // An empty or missing expiry means no limit, and the method returns true.
            if (!TextUtils.isEmpty(sExpiryDate)) {
                java.util.Calendar calendar = Calendar.getInstance();
                AppLog.debug("SmartChat:NgnSipService", "Current time => " + calendar.getTime());

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                String currDateTime = sdf.format(calendar.getTime());
                AppLog.debug("SmartChat:NgnSipService", "Formatted Date Time => " + currDateTime);
                // Both sides are parsed with the same pattern, so they compare on the same basis.
                // The current time is formatted first, which drops milliseconds. Only a time
                // strictly after expiry fails, so the exact expiry second still counts as valid.
                if (NgnDateTimeUtils.parseDate(currDateTime, sdf).compareTo(NgnDateTimeUtils.parseDate(sExpiryDate, sdf)) > 0) {
                    AppLog.info("SmartChat:NgnSipService", "AlarmExpiry: expiry date crossed, Can't register");
                    return false;
                }
            }
            return true;
        }

        /**
         * Runs when the registration retry alarm fires. It ends in one of four ways: a deregister,
         * nothing if already registered, rearming the retry timer, or handing readiness to
         * RegistrationRulesUtil.
         */
        public static void handleRegRetryAlarmExpiry() {
            AppLog.info("SmartChat:NgnSipService", "handleRegRetryAlarmExpiry Enter");
            // Clear the flag first, so that afterwards it only reflects whether this run rearmed
            // the retry timer.
            retryScheduled = false;
            if (!com.selnevan.ello.Engine.initPlugins().isPhase2Started()) {
                AppLog.info("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }

            AppLog.info("SmartChat:NgnSipService", "handleRegRetryAlarmExpiry isTransportErrorForDeRegister " + transportErrorOccurred);

            // We Should be here, if deregister is failed due to transport error.
            if (transportErrorOccurred) {
                AppLog.info("SmartChat:NgnSipService", "On alarm expire sending deregister");
                Engine.initPlugins().getStackSettings().unregister();
                // reset transportErrorOccurred
                transportErrorOccurred = false;
                return;
            }

            // Check whether we are already registered
            if (Engine.initPlugins().getAccountSettings().isConnected() ) {
                AppLog.info("SmartChat:NgnSipService", "We are already registered");
                return;
            }

            ConnectivityManager cmgr = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo nwInfo = NetworkUtils.getActiveNetworkInfo();

            boolean retry = (nwInfo == null) ? false : true;
            boolean ready = false;
            if (retry) {
                // We should check for Network Information and Network state.
                int activeNwType = nwInfo.getType();

                // Wi-Fi counts as ready only when it is connected, available and in detailed state
                // CONNECTED. Otherwise ready stays false and the code falls through to
                // retryRegistration(false).
                if ((activeNwType == ConnectivityManager.TYPE_WIFI) && nwInfo.isConnected() && nwInfo.isAvailable()) {
                    if (nwInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        AppLog.info("SmartChat:NgnSipService", "WiFi is connected sending Register");
                        ready = true;
                    }
                }
                //If Cellular network is active then check for data connection
                else if ((activeNwType == ConnectivityManager.TYPE_MOBILE || activeNwType == ConnectivityManager.TYPE_WIMAX)
                        && nwInfo.isAvailable()) {
                    AppLog.info("SmartChat:NgnSipService", "Cellular Network is available");

                    // Mobile or WiMAX that is available but not yet connected does not register
                    // here. The branches below try to bring data up and rearm the retry timer,
                    // then return.
                    ready = nwInfo.isConnected() && (nwInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED);
                    if (ready) {
                        AppLog.info("SmartChat:NgnSipService", "Cellular Network is available and Connected");
                    } else if (cmgr != null) {
                        if(!TelephonyUtils.needsRuntimePermissions()){
                            // The HIPRI feature request is used only where runtime permissions are
                            // not needed. A result of -1 is only logged, and the retry timer is
                            // rearmed either way.
                            int result = cmgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
                            if (-1 == result){
                                AppLog.error("SmartChat:NgnSipService", "Wrong result of startUsingNetworkFeature, maybe problems");
                            }
                            else {
                                AppLog.info("SmartChat:NgnSipService", "startUsingNetworkFeature returned success");
                            }
                            retryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
                            return;
                        }
                        else {
                            // On platforms with runtime permissions, the stored networkRequest and
                            // networkCallback are used to ask for mobile data instead.
                            cmgr.requestNetwork(networkRequest,networkCallback);
                            retryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
                            return;
                        }
                    } else {
                        AppLog.warn("SmartChat:NgnSipService", "ConnectivityManager is null, cannot try to force a data connection");
                        retryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
                        return;
                    }
                }
            }
            else {
                // nwInfo is NULL
                AppLog.debug("SmartChat:NgnSipService", "Failed to get Active Network information, Checking whether we have cellular coverage");
                boolean registered  = false;
                TelephonyWrapper telephonyWrapper = TelephonyWrapper.getInstance(AppContext.getContext());
                int phoneType = telephonyWrapper.getPhoneType();
                AppLog.debug("SmartChat:NgnSipService", "phonetype : " +phoneType);

                // With no active network information, a cell location shows radio coverage. With
                // coverage, the code disconnects instead of retrying; without it, it rearms the
                // retry timer.
                if (phoneType == TelephonyManager.PHONE_TYPE_CDMA){
                    // The cast matches the phone type checked just above.
                    CdmaCellLocation location = (CdmaCellLocation) telephonyWrapper.getCellLocation();

                    if (location != null) {
                        registered  = true;
                        AppLog.info("SmartChat:NgnSipService", "CDMA Regsitered");
                    }
                }
                else if (phoneType == TelephonyManager.PHONE_TYPE_GSM){
                    GsmCellLocation location = (GsmCellLocation) telephonyWrapper.getCellLocation();

                    if (location != null) {
                        registered  = true;
                        AppLog.info("SmartChat:NgnSipService", "GSM Regsitered");
                    }
                }
                else{
                    AppLog.info("SmartChat:NgnSipService", "Network Not Available or Unknown");
                }
                // If we have coverage then trigger disconnect
                if (registered){
                    com.selnevan.ello.Engine.initPlugins().getConnectionManager().disconnect();
                    return;
                }
                else {
                    AppLog.warn("SmartChat:NgnSipService", "Failed to get Cell Info, Retry after next retry timer expiry");
                    retryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
                    return;
                }
            }

            RegistrationRulesUtil.retryRegistration(ready);
        }

        /**
         * Returns the service to its unregistered state. It stops every timer and releases the
         * register session, conference dialog and AV sessions. The register session is nulled so
         * that the refresh alarm's null check skips registering.
         */
        public void resetParameters() {
            AppLog.info("SmartChat:NgnSipService", "resetParameters Enter");
            elloCallAvailable = false;
            conferenceSubscribed = false;
            earlyMediaActive = false;
            autoAnswerEnabled=true;
            analyticsRetryCount = 0;
            stopRegisterRefreshTimer();
            stopKeepAliveTimer();
            stopRegRetryTimer();
            stopKeepAlivePongTimer();
            defaultIdentity = null;
            //Check if registerSession is Null
            if (NgnSipService.registerSession != null) {
                NgnSipService.registerSession.release();
                NgnSipService.registerSession = null;
            }
            // Check if the conference dialog needs to be released
            if(conferenceDialog != null) {
                conferenceDialog.release();
                conferenceDialog = null;
            }

            service.connectionManager.reset();
            stopDpdTimer();
            stopSubscribeTimer();

            stopStackStopTimer();

            NgnAVSession.releaseAll();

            if (!NgnSipService.sipStack.isStarted()) {
                NgnSipService.stackManager.stop();
                NgnSipService.sipStack.clearConnections();
            }
            // This releases the wake lock taken in handleRefreshAlarmExpiry, so it is not held
            // after reset.
            if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
                AppLog.info("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock  Released wake lock");
                registrationWakeLock.release();
            }

            // Terminate if handover pending without confirmation
            if (HandoverUtil.isHandoverTriggered()) {
                HandoverUtil.cancelHoTimer();
                HandoverUtil.handoverConfirmed = false;
                HandoverUtil.handoverPending = false;
            }

            // With VoLTE co-existence, IPC polling is turned off and registration does not resume.
            // Otherwise the RSSI poll interval is restored.
            if(RegistrationRulesUtil.volteCoexistence) {
                AppLog.warn("SmartChat:NgnSipService", "VoLTE Co-Existence detected, we are not registering back");
                TimerHandler.getInstance().setIpcPolling(false);
            }
            else {
                RegistrationRulesUtil.updateRSSIPollInterval(RegistrationRulesUtil.rssiPollIntervalMs);
            }

            // Keep the nonce while a PS to PS handover is ongoing
            if (!NgnSipService.isPsToPsHandoverOngoing()) {
                nextNonce = null;
            }

            // These are cleared after the nonce step, so route, network type and CSCF address are
            // always empty after a reset.
            keepAliveEnabled=false;
            holdPending=false;
            defaultRoute = null;
            activeNetworkType = -1;
            cscfAddress = null;
            AppLog.info("SmartChat:NgnSipService", "resetParameters Leave");
        }

        public static void stopStackStopTimer()
        {
            AppLog.info("SmartChat:NgnSipService", "stopStackStopTimer AlarmEvent" );
            com.selnevan.ello.rssi.services.TimerHandler.getInstance().manageStackStopTimer(false, 0L);
        }

        public static void handleKeepAliveAlarmExpiry() {
            AppLog.info("SmartChat:NgnSipService", "handlekeepAliveAlarmExpiry Enter");
            if (!Engine.initPlugins().isPhase2Started()) {
                AppLog.info("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }
            NgnPreferences configStore = Engine.initPlugins().getConfig();
            // The keep-alive timer is rearmed on every expiry, even when not connected, so ticking
            // continues until it is stopped explicitly.
            com.selnevan.ello.rssi.services.TimerHandler.getInstance().manageKeepAlive(true, keepAliveSeconds*1000);

            if (Engine.initPlugins().getAccountSettings().isConnected() &&
                    Engine.initPlugins().getStackSettings().getStack() != null &&
                    Engine.initPlugins().getStackSettings().getStack().getState() == NgnSipStack.StackState.STARTED) {
                boolean ret = Engine.initPlugins().getStackSettings().getStack().sendkeepAlive();
                AppLog.info("SmartChat:NgnSipService", "handlekeepAliveAlarmExpiry ret: " + ret);

                // The pong timer is armed only when the keep-alive send succeeded and the
                // configured timeout is positive. The value is in seconds, so 5 becomes 5000 ms.
                int timeout  = configStore.getInt2("NETWORK_PONG_TIMER", NgnConfigKeys.DEFAULT_NETWORK_PONG_TIMER);
                if (ret && timeout > 0) {
                    timeout *= 1000;
                    com.selnevan.ello.rssi.services.TimerHandler.getInstance().updateKeepAlivePongInterval(timeout);
                }
            }
        }

        public static void handleSubscribeAlarmExpiry() {
            AppLog.info("SmartChat:NgnSipService", "handleSubscribeAlarmExpiry");
            if (!Engine.initPlugins().isPhase2Started()) {
                AppLog.info("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }

            // While the stack is stopping we won't start the Subscribe
            if (Engine.initPlugins().getStackSettings().getStack() != null &&
                    Engine.initPlugins().getStackSettings().getStack().getState() == NgnSipStack.StackState.STOPPING ) {
                return;
            }

            // Subscribe only while a conference dialog exists and a call is available. Otherwise
            // stop the timer so it stops firing with nothing to refresh.
            if (conferenceDialog != null && elloCallAvailable) {
                conferenceDialog.subscribe();
            } else {
                AppLog.info("SmartChat:NgnSipService", "Subscriber session variable is null");
                stopSubscribeTimer();
            }
        }

        public static void handleDpdAlarmExpiry() {
            AppLog.info("SmartChat:NgnSipService", "handleDPDAlarmExpiry");
            if (!Engine.initPlugins().isPhase2Started()) {
                AppLog.info("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }

            if (!NgnSipService.isRegistrationEnabled()) {
                return;
            }

            // A tunnel that is not up is handed to handleTunnelDown instead of running the IPsec
            // expiry.
            if (Engine.initPlugins().getStackSettings().getStack() != null &&
                    NgnSipService.getTunnelState() != NgnSipStack.TunnelState.TUNNEL_UP) {
                handleTunnelDown();
                return;
            }
            // The IPsec expiry runs on its own thread, off the thread that delivered the alarm.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Engine.initPlugins().getStackSettings().getStack().ipsecAlarmExpiry();
                }
            }).start();
        }

        public static void handleKeepAliveTimeoutExpiry() {
            AppLog.info("SmartChat:NgnSipService", "handlekeepAliveTimeoutExpiry Enter");
            if (!Engine.initPlugins().isPhase2Started()) {
                AppLog.info("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }

            new Thread(new Runnable() {
                public void run() {
                    NgnSipStack.StackState state = Engine.initPlugins().getStackSettings().getStack().getState();
                    // Stop the stack only if it is starting or started. A stack already stopping
                    // or stopped is left alone.
                    if (state == NgnSipStack.StackState.STARTING || state == NgnSipStack.StackState.STARTED) {
                        AppLog.info("SmartChat:NgnSipService", "handlekeepAliveTimeoutExpiry Stack stop");
                        Engine.initPlugins().getStackSettings().stopStack();
                    }
                }
            }).start();
        }

        public static void handleQosUpdateTimeoutExpiry() {
            AppLog.info("SmartChat:NgnSipService", "handleQosUpdateTimeoutExpiry Enter");
            if (!Engine.initPlugins().isPhase2Started()) {
                AppLog.info("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (final NgnAVSession session : NgnAVSession.getSessions().getAll()) {
                        AppLog.debug("SmartChat:NgnSipService", "INVITE State for the session " + session.getInviteState());
                        // When the QoS update timer expires, sessions still waiting in
                        // PRECONDITION are hung up.
                        if (session.getInviteState() == CallState.PRECONDITION) {
                            session.hangup();
                        }
                    }
                }
            }).start();
        }

        public void onRegisterDialogConnected(SipMessage sipMessage){
            AppLog.debug("SmartChat:NgnSipService", "onRegisterDialogConnected");
            elloCallAvailable = true;
            autoAnswerEnabled=false;
            conferenceSubscribed = false;
            // Every failure and throttle counter is cleared on success, so earlier error streaks
            // do not carry into the next registration cycle.
            error404Count =0;
            error401Count=0;
            error403Count=0;
            activeCallCount=0;
            lastEventTime=0;
            registrationCounter=0;
            configPull403StartTimeMillis=0;
            configPull403Count=0;

            // A successful registration resets the retry interval to 5000 ms, so later failures
            // start retrying from the short interval again.
            TimerHandler.getInstance().updateRegRetryInterval(5000);
            NgnSipService.updatePcscfAddress();
            onRegistrationEstablished();
            if (sipMessage != null) {
                refreshInterval = sipMessage.getRefreshValue();
                // The refresh value from the response is in seconds. For example, 600 arms a
                // 600000 ms register refresh timer.
                TimerHandler.getInstance().manageRegisterRefreshTimer(true, refreshInterval*1000);
                if (activeRoute != null) {
                    // The contact URI is host:port followed by the active route, or by ";lr" when
                    // no route is set.
                    contactUri = NgnSipService.sipConfig.getProxyHost() + ":" +
                            NgnSipService.sipConfig.getProxyPort() + ";" + activeRoute;
                }
                else {
                    contactUri = NgnSipService.sipConfig.getProxyHost() + ":" +
                            NgnSipService.sipConfig.getProxyPort() + ";lr";
                }
                // Keep-alive is armed only when enabled in config and the transport name does not
                // contain "UDP". The match is case-sensitive.
                if (Engine.initPlugins().getConfig().getBoolean("NETWORK_USE_KEEPALIVE",
                        NgnConfigKeys.DEFAULT_NETWORK_USE_KEEPALIVE) && !NgnSipService.sipConfig.getTransport().contains("UDP")) {
                    int keepAlive = sipMessage.getKeepAlive();
                    AppLog.info("SmartChat:NgnSipService", "message.keepalive "+keepAlive);
                    // Hello values of 1 to 20 seconds are raised to 20, while 0, negatives and
                    // exactly 21 fall back to NETWORK_PING_TIMER; anything above 21 is kept.
                    // Examples: 15 gives 20, 21 gives the configured value, 30 stays 30.
                    if (keepAlive <= 21) {
                        if (keepAlive > 0 && keepAlive < 21) {
                            keepAlive = 20;
                        }
                        else {
                            keepAlive = service.configStore.getInt2("NETWORK_PING_TIMER",
                                    NgnConfigKeys.DEFAULT_NETWORK_PING_TIMER);
                        }
                    }
                    keepAliveSeconds = keepAlive;
                    AppLog.info("SmartChat:NgnSipService", "Sending keep alive = " + keepAliveSeconds);
                    // The timer takes milliseconds, so 20 seconds arms a 20000 ms keep-alive.
                    TimerHandler.getInstance().manageKeepAlive(true, keepAliveSeconds*1000);
                }
            }
        }
    }
}
