package com.selnevan.ello.ngn.sip;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.PowerManager;
import android.text.TextUtils;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.ConferenceDialog;
import com.selnevan.ello.ngn.call.NetworkConnection;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.call.NgnSessionBase;
import com.selnevan.ello.ngn.call.NgnSessionBase.SessionState;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnMessagingEventArgs;
import com.selnevan.ello.ngn.events.NgnPublicationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventArgs;
import com.selnevan.ello.ngn.store.NgnAccountManager;
import com.selnevan.ello.ngn.store.NgnCredentials;
import com.selnevan.ello.ngn.services.ISipService;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.NgnStringUtils;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.ngn.util.ussd.MessageType;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;
import java.util.ArrayList;
import java.util.Arrays;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;
import android.database.Cursor;
import com.selnevan.ello.ngn.events.RegistrationInfo;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import java.util.Iterator;
import org.fenvavia.tinyWRAP.InviteEvent;
import org.fenvavia.tinyWRAP.tsip_request_type_t;
import org.fenvavia.tinyWRAP.twrap_media_type_t;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.PhoneStateMonitor;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.EngineError;
import com.selnevan.ello.analytics.EngineException;
import com.selnevan.ello.analytics.RegistrationException;
import com.selnevan.ello.analytics.RegistrationModel;
import com.selnevan.ello.ngn.events.ToneInfo;
import com.selnevan.ello.ngn.util.ObservableMap;
import com.selnevan.ello.provider.UriContract;
import com.selnevan.ello.ui.util.SmsSender;
import java.util.Scanner;
import com.selnevan.ello.analytics.AnalyticsRecord;
import com.selnevan.ello.ngn.call.AvSessionBase;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.call.PublicationManager;
import com.selnevan.ello.ngn.call.SmsSession;
import com.selnevan.ello.ngn.events.EventType;
import com.selnevan.ello.ngn.events.PublicationEventType;
import com.selnevan.ello.ngn.events.RegistrationEventType;
import com.selnevan.ello.ngn.events.SubscriptionEventType;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.remotetester.RemoteTesterReporter;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.HandoverUtil;
import java.io.ByteArrayOutputStream;
import org.fenvavia.tinyWRAP.DialogEvent;
import org.fenvavia.tinyWRAP.SipSession;
import android.content.ContentResolver;
import android.os.SystemClock;
import org.fenvavia.tinyWRAP.OptionsEvent;
import org.fenvavia.tinyWRAP.OptionsSession;
import org.fenvavia.tinyWRAP.RegistrationEvent;
import org.fenvavia.tinyWRAP.tsip_options_event_type_t;
import org.fenvavia.tinyWRAP.tsip_register_event_type_t;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.ngn.media.MediaType;
import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.CallSession;
import org.fenvavia.tinyWRAP.InviteSession;
import org.fenvavia.tinyWRAP.tsip_invite_event_type_t;
import android.net.Uri;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.ngn.events.MessageEventType;
import com.selnevan.ello.ngn.util.NgnDateTimeUtils;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import java.nio.ByteBuffer;
import java.util.Calendar;
import org.fenvavia.tinyWRAP.MessagingEvent;
import org.fenvavia.tinyWRAP.MessagingSession;
import org.fenvavia.tinyWRAP.RPMessage;
import org.fenvavia.tinyWRAP.SMSData;
import org.fenvavia.tinyWRAP.SMSEncoder;
import org.fenvavia.tinyWRAP.tsip_message_event_type_t;
import org.fenvavia.tinyWRAP.twrap_sms_type_t;
import com.selnevan.ello.ngn.call.NgnSipStack.StackState;
import com.selnevan.ello.ngn.call.NgnSipStack.TunnelState;
import com.selnevan.ello.services.messaging.conversation.MessagingServiceImpl;
import com.selnevan.ello.ui.util.RegistrationRulesUtil.InterfaceType;
import com.selnevan.ello.ui.util.RegistrationRulesUtil.RegistrationStatus;
import org.fenvavia.tinyWRAP.StackEvent;
import android.telephony.TelephonyManager;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.call.ReferState;
import org.fenvavia.tinyWRAP.SubscriptionEvent;
import org.fenvavia.tinyWRAP.SubscriptionSession;
import org.fenvavia.tinyWRAP.tsip_subscribe_event_type_t;
import android.net.NetworkInfo;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import com.selnevan.ello.ngn.call.CallState;
import java.text.SimpleDateFormat;

/**
 * SIP credentials and handover control. Most state is static, so it is shared by every instance.
 * Events leave as broadcasts on the application context, and handover moves between wlan and rmnet
 * connections.
 */
public class SipService implements NgnCredentials, ISipService,
        tinyWRAPConstants {
    public static ConferenceDialog conferenceDialog;
    private static int callCounter = 0;
    private static PowerManager.WakeLock registrationWakeLock;
    private final NgnPreferences configStore;
    private final NgnAccountManager connectionManager;
    private final AlarmHandler dialogHandler = new AlarmHandler(this);
    private static int networkErrors = 0;
    private static int error404Count = 0;
    private static int error403Count = 0;
    private static int error401Count = 0;
    private static int activeCallCount = 0;
    public static boolean elloCallAvailable = false;
    public static boolean conferenceSubscribed = false;
    public static boolean mtCallPending = false;
    public static String contactUri = null;
    public static String activeRoute = null;
    public static String defaultRoute = null;
    public static String cscfAddress = null;
    public static int cscfPort = -1;
    private static long lastEventTime = 0;
    public static int maxRetries=15;
    public static boolean holdPending = false;
    public static boolean keepAliveEnabled=false;
    private static long configPull403StartTimeMillis =0;
    public static String nextNonce=null;
    private static int configPull403Count = 0;
    public static boolean earlyMediaEnabled=false;
    public static boolean transportErrorOccurred=false;
    public static boolean earlyMediaActive=false;
    public static boolean handoverInProgress =false;
    public static boolean autoAnswerEnabled=true;
    public static boolean reRegisterOnFailure =false;
    /** A registration, or a deregistration, is under way. */
    public static boolean dialogConnected = false;
    public static boolean stackStarted = false;
    public static boolean refreshNeeded = false;
    public static boolean reRegisterPending = false;
    public static NetworkRequest networkRequest;
    public static ConnectivityManager.NetworkCallback networkCallback;
    private static int lastSipErrorCode;
    private static int lastConnectionId = -1;
    private static int registrationState = 0;
    public static boolean conferenceActive = false;
    public static boolean resumePending = false;
    public static String conferenceUri="";
    public static int errorCount = 0;
    public static int expectedParticipants = 5;
    private static CarrierRules carrierRules = null;
    private static String defaultIdentity = null;
    private static String defaultSipUriIdentity = null;
    private static String currentActiveNo;
    private static int registrationRetryCount = 0;
    private static int analyticsRetryCount = 0;


    @Override
    public boolean start() {
        // Nothing is started here; this always reports success.
        AppLog.logDebug("SmartChat:NgnSipService","starting...");
        return true;
    }

    /**
     * Adds the connection to the SIP stack and switches to it. Returns true only when the stack is
     * valid and started, a different connection is active, and the switch succeeds.
     */
    public boolean handover(NetworkConnection networkConnection){
        if(networkConnection != null && networkConnection.isUsable() && NgnSipService.sipStack != null
                && NgnSipService.sipStack.isValid() && NgnSipService.sipStack.isStarted()) {

            AppLog.logWarning("SmartChat:NgnSipService","NgnSipService.handover(" + networkConnection + ")");

            // The stored CSCF replaces the connection's own only when both values are set. The
            // port field starts at -1, which fails the > 0 test.
            if (cscfAddress != null && cscfPort > 0)
                networkConnection.setCscfAddress(cscfAddress, cscfPort);
            AppLog.logDebug("SmartChat:NgnSipService","NgnSipService.handover after updating cscf addr (" + networkConnection + ")");

            NgnSipService.sipStack.addConnection(networkConnection);

            // The connection is already on the stack at this point. Both handin and handout remove
            // it again on any false result from this method.
            int activeIf = NgnSipService.sipStack.getActiveConnectionId();
            if (activeIf == networkConnection.getConnectionId()) {
                AppLog.logWarning("SmartChat:NgnSipService","Handover ignored, already using the connection(" + networkConnection + ")");
                return false;
            } else if(activeIf != -1) {

                // The profile is applied before switchToConnection, and it stays applied even if
                // the switch fails.
                connectionManager.applyProfile(networkConnection);
                if(NgnSipService.sipStack.switchToConnection(networkConnection)) {
                    AppLog.logWarning("SmartChat:NgnSipService","Handover succeeded");
                    return true;
                }
                else {
                    AppLog.logVerbose("SmartChat:NgnSipService","Handover failed");
                    return false;
                }
            }
        }
        AppLog.logVerbose("SmartChat:NgnSipService","Handover action ignored: Invalid parameter or SIP stack not started");
        return false;
    }

    public SipService() {
        this.configStore = Engine.initPlugins().getConfig();
        this.connectionManager = Engine.initPlugins().getSipSettings();
        // The wake lock is static and created only once for all instances. Later constructions
        // reuse it, while carrierRules is overwritten each time. A partial wake lock keeps the CPU
        // running with the screen off.
        if(registrationWakeLock == null){
            PowerManager pm = (PowerManager)AppContext.getContext().getSystemService(
                    Context.POWER_SERVICE);
            registrationWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "StartingRegistration");
            AppLog.logWarning("SmartChat:NgnSipService"," Wakelock mRegistrationLock created with reference count");
        }
        carrierRules = AppLibRegistry.getAppInstance();
    }

    @Override
    public boolean handin() {
        // A handover already marked handled makes handin a no-op. This method sets the flag on
        // success and clears it on failure.
        if(NgnSipService.isHandoverHandled()) {
            AppLog.logDebug("SmartChat:NgnSipService","NgnShimLayerService transport switch ongoing");
            return false;
        }


        String cscf = NgnSipService.sipConfig.getIpVersion();
        boolean isIpv6 = NgnStringUtils.equalsOptionalCase(cscf, "ipv6", true);

        // The first choice is a wlan connection of the configured IP family. The DNS fallback
        // looks for the other family.
        NetworkConnection networkConnection = connectionManager.getProfiles().find(new NetworkConnection.ConnectionFilter(true, NgnStringUtils.equalsOptionalCase(cscf, "ipv6", true), "wlan"));

        if(networkConnection == null) {
            AppLog.logVerbose("SmartChat:NgnSipService","NgnSipService:handin: no wifi connection");
            networkConnection = findHandoverConnection(isIpv6, RegistrationRulesUtil.TARGET_WIFI);
            if(networkConnection == null) {
                AppLog.logDebug("SmartChat:NgnSipService","NgnSipService:findConnectionForHandoverAfterDNSQuery wifiConnection is null");
                return false;
            }
        }

        if(handover(networkConnection)) {
            NgnSipService.setHandoverHandled(true);
            return true;
        }

        NgnSipService.sipStack.removeConnection(networkConnection);

        // Clear the handoverHandled flag
        NgnSipService.setHandoverHandled(false);

        return false;
    }

    /**
     * Resolves the P-CSCF host by DNS and returns a wlan or rmnet connection, chosen by
     * mTargetType, with its CSCF set to the first resolved address and port. Returns null when the
     * host is an IP literal, the query returns nothing, the first entry is empty, or no matching
     * connection exists.
     */
    public NetworkConnection findHandoverConnection(boolean isIpv6,int mTargetType){
        String cscf = PrefsConfig.Network2.getPcscfHost();
        NetworkConnection cellularConnection;

        // An IP literal cannot be resolved, so there is no DNS fallback and the caller's handover
        // fails.
        if(TelephonyUtils.isIpAddress(cscf)){
            AppLog.logWarning("SmartChat:NgnSipService","findConnectionForHandoverAfterDNSQuery returned null as CSCF is an IP address ");
            return null;
        }

        // DNS record type: 1 for A, 28 for AAAA
        int type = 28;
        // An IPv6 setup looks up the other family: A records with local type V4. Any other setup
        // keeps the default AAAA lookup with V6. The connection filters below use !isIpv6, so the
        // interface chosen matches the family that was queried.
        if(isIpv6){
            NgnSipService.sipStack.setLocalIPType("V4");
            type = 1;
        }
        else{
            NgnSipService.sipStack.setLocalIPType("V6");
        }

        ArrayList<String> list;
        int numOfDnsRecords = carrierRules.getMaxDnsEntries();
        // Sized to the carrier's maximum record count and handed to the query. Only slot 0 is read
        // below, as the port for the first address.
        int[] port = new int[numOfDnsRecords];
        String ipAddresses[] = NgnSipService.queryDnsIpAddress(cscf, null, carrierRules.getDnsQueryMode(), type, port);
        if((ipAddresses != null) && (ipAddresses.length > 0)) {
            list = new ArrayList<String>(Arrays.asList(ipAddresses));

            // Only the first returned address is used
            for (String dnsServer : list) {

                AppLog.logWarning("SmartChat:NgnSipService", "dnsQuery returned addr = " + dnsServer);
                // Every branch returns, so the loop body runs once. An empty first entry gives
                // null without trying later entries.
                if (!TextUtils.isEmpty(dnsServer)) {
                    if (mTargetType == RegistrationRulesUtil.TARGET_CELLULAR) {
                        cellularConnection = connectionManager.getProfiles().find(new NetworkConnection.ConnectionFilter(true, !isIpv6, "rmnet"));
                        if (cellularConnection != null)
                            cellularConnection.setCscfAddress(dnsServer, (port[0]));
                        return cellularConnection;
                    } else {
                        cellularConnection = connectionManager.getProfiles().find(new NetworkConnection.ConnectionFilter(true, !isIpv6, "wlan"));

                        if (cellularConnection == null) {
                            AppLog.logVerbose("SmartChat:NgnSipService", "NgnSipService:handin: no wifi connection");
                            return null;
                        }
                        cellularConnection.setCscfAddress(dnsServer, (port[0]));
                        return cellularConnection;
                    }
                }
                return null;
            }
        } else {
            AppLog.logWarning("SmartChat:NgnSipService", "mIpAddressArray is returned NULL from dnsQueryForIPAddress");
        }
        return null;
    }

    @Override
    public boolean handout() {
        // Unlike handin, this does not check the handover flag first.
        String cscf = NgnSipService.sipConfig.getIpVersion();
        boolean isIpv6 = NgnStringUtils.equalsOptionalCase(cscf, "ipv6", true);

        NetworkConnection cellularConnection = connectionManager.getProfiles().find(new NetworkConnection.ConnectionFilter(true, NgnStringUtils.equalsOptionalCase(cscf, "ipv6", true), "rmnet"));

        // This runs before the connection lookup, so it happens even when no cellular connection
        // is found and handout returns false.
        NgnSipService.sipStack.prepareHandover();

        if(cellularConnection==null) {
            AppLog.logVerbose("SmartChat:NgnSipService","NgnSipService:handout: no cellular connection");

            cellularConnection = findHandoverConnection(isIpv6,RegistrationRulesUtil.TARGET_CELLULAR);
            if(cellularConnection==null) {
                AppLog.logDebug("SmartChat:NgnSipService", "NgnSipService:findConnectionForHandoverAfterDNSQuery cellularConnection is null");
                return false;
            }
        }

        if(handover(cellularConnection)) {
            NgnSipService.setHandoverHandled(true);
            return true;
        }

        NgnSipService.sipStack.removeConnection(cellularConnection);

        // Clear the handoverHandled flag
        NgnSipService.setHandoverHandled(false);

        return false;
    }

    /*****************************************************************************
     *  NgnCredentials interface implementation
     ******************************************************************************/
    @Override
    public String getDefaultIdentity(){
        // Cached in a static after the first read. Later config changes are not seen until
        // setDefaultIdentity replaces the value.
        if (defaultIdentity == null) {
            defaultIdentity = NumberUtils.toSipUri(Engine.initPlugins().getConfig().getString(
                    "configAcs_IDENTITY_IMPU", NgnConfigKeys.identityImpu));
        }
        AppLog.logDebug("SmartChat:NgnSipService", "getDefaultIdentity..."+defaultIdentity);
        return defaultIdentity;
    }

    @Override
    public String getDefaultSipUriIdentity() {
        // There is no config fallback here: the value is null until setDefaultSipUriIdentity is
        // called.
        AppLog.logDebug("SmartChat:NgnSipService", "getDefaultSIPUriIdentity..."+defaultSipUriIdentity);
        return defaultSipUriIdentity;
    }

    public void setDefaultIdentity(String identity) {
        defaultIdentity = identity;
        AppLog.logDebug("SmartChat:NgnSipService", "setDefaultIdentity..."+defaultIdentity);
    }

    public void setDefaultSipUriIdentity(String identity) {
        defaultSipUriIdentity = identity;
        AppLog.logDebug("SmartChat:NgnSipService", "setDefaultSIPUriIdentity..."+defaultSipUriIdentity);
    }

    @Override
    public boolean isSecure() {
        // False while no register session exists.
        return NgnSipService.registerSession!=null ? NgnSipService.registerSession.isActive() : false;
    }

    @Override
    public AlarmHandler getListener(){
        return dialogHandler;
    }

    @Override
    public String getPassword() {
        return PrefsConfig.Identity.getIdentityPassword();
    }

    @Override
    public boolean isAuthenticated() {
        return elloCallAvailable;
    }

    @Override
    public boolean isRoaming() {
        return NetworkUtils.isRoaming();
    }

    @Override
    public boolean hasWlanConnection() {
        return connectionManager.getWlanConnection(NgnStringUtils.equalsOptionalCase(NgnSipService.sipConfig.getIpVersion(), "ipv6", true)) != null;
    }

    @Override
    public boolean hasMobileConnection() {
        return connectionManager.getMobileConnection(NgnStringUtils.equalsOptionalCase(NgnSipService.sipConfig.getIpVersion(), "ipv6", true)) != null;
    }

    @Override
    public boolean isRegistered() {
        return elloCallAvailable;
    }

    /** The P-Associated-URI of the registration: the first SIP URI it carries. */
    public String getPAssociatedUri() {
        return defaultSipUriIdentity;
    }

    public static int getRetryCount() {
        return registrationCounter;
    }


    public static boolean isConnected(){
        // True only when both the conference dialog and the register session are CONNECTED. A null
        // on either side gives false.
        return conferenceDialog!=null && conferenceDialog.getSessionState().equals(NgnSessionBase.SessionState.CONNECTED) &&
                (NgnSipService.registerSession!=null && NgnSipService.registerSession.getSessionState().equals(NgnSessionBase.SessionState.CONNECTED));
    }


/**
 * Broadcast registration events
 */
    private void broadcastRegistrationEvent(NgnRegistrationEventArgs eventArgs) {
        Intent intent = new Intent("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
        intent.putExtra(NgnRegistrationEventArgs.EXTRA_ARGS, eventArgs);
        AppContext.getContext().sendBroadcast(intent);

        // This second broadcast always carries wifi_calling_status true, whatever the registration
        // event says.
        Intent wifi_calling_state_changed = new Intent("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED");
        wifi_calling_state_changed.putExtra("wifi_calling_status", true);
        wifi_calling_state_changed.putExtra(NgnRegistrationEventArgs.EXTRA_ARGS, eventArgs);
        // Analytics are logged only when the matching feature is enabled and elloCallAvailable is
        // set. Both events can fire for the same registration event.
        if (FeaturesUtil.isElloCallingFeatureEnabled(AppContext.getContext()) && elloCallAvailable)
            AnalyticsEvents.logElloActive2();

        if (FeaturesUtil.isWiFiCallingFeatureEnabled(AppContext.getContext()) && elloCallAvailable)
            AnalyticsEvents.logWifiActive2();

        AppContext.getContext().sendBroadcast(wifi_calling_state_changed);
        AppLog.logWarning("SmartChat:NgnSipService", "INTENT_WIFI_CALLING_STATE_CHANGED sent");
    }


/**
 * Broadcast invite events
 */
    private void broadcastInviteEvent(NgnInviteEventArgs eventArgs,short sipstatus, String remoteURI, int callcategory) {
        AppLog.logWarning("SmartChat:NgnSipService", "broadcastInviteEvent" + " NgnInviteEventArgs msg : " + eventArgs + " sipCode: " + sipstatus + " remoteUri: " + remoteURI + " callCategory" + callcategory);
        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnInviteEventArgs.EXTRA_ARGS, eventArgs);
        intent.putExtra("sipCode", sipstatus);
        intent.putExtra("remoteUri",remoteURI);
        intent.putExtra("callCategory",callcategory);
        AppContext.getContext().sendBroadcast(intent);
    }

    private void broadcastUssdResponse(String responseXML,MessageType responseType, short ussdcode) {
        AppLog.logWarning("SmartChat:NgnSipService", "broadcastUssdResponse");
        Intent intent = new Intent("com.selnevan.ello.USSD_RESPONSE");
        intent.putExtra("responseXML", responseXML);
        intent.putExtra("responseType", responseType);
        intent.putExtra("com.selnevan.ello.ussd_code", ussdcode);
        AppContext.getContext().sendBroadcast(intent);
    }

    private void broadcastInviteEventWithCallTime(NgnInviteEventArgs eventArgs,short sipstatus, String remoteURI, int callcategory,boolean callPath, long callTime) {
        AppLog.logWarning("SmartChat:NgnSipService", "broadcastInviteEvent" + " NgnInviteEventArgs msg : " + eventArgs + " sipCode: " + sipstatus + " remoteUri: " + remoteURI + " callCategory" + callcategory);
        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnInviteEventArgs.EXTRA_ARGS, eventArgs);
        intent.putExtra("sipCode", sipstatus);
        intent.putExtra("remoteUri", remoteURI);
        intent.putExtra("callCategory", callcategory);
        intent.putExtra("callPath",callPath);
        intent.putExtra("callTime", callTime);
        AppContext.getContext().sendBroadcast(intent);
    }

    private void broadcastInviteEventWithSipCode(NgnInviteEventArgs eventArgs,short sipstatus) {
        AppLog.logWarning("SmartChat:NgnSipService", "broadcastInviteEvent sipCode ");

        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnInviteEventArgs.EXTRA_ARGS, eventArgs);
        intent.putExtra("sipCode", sipstatus);
        AppContext.getContext().sendBroadcast(intent);
    }

    private void broadcastInviteEventArgs(NgnInviteEventArgs eventArgs) {
        AppLog.logWarning("SmartChat:NgnSipService", "broadcastInviteEvent" + "  ");

        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnInviteEventArgs.EXTRA_ARGS, eventArgs);
        intent.putExtra("sipCode", 0);
        AppContext.getContext().sendBroadcast(intent);
    }

    private void broadcastInviteEventWithCategory(NgnInviteEventArgs eventArgs,int callCategory) {
        AppLog.logWarning("SmartChat:NgnSipService", "broadcastInviteEvent" + "  : callCategory"+callCategory);

        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnInviteEventArgs.EXTRA_ARGS, eventArgs);
        intent.putExtra("call_category",callCategory);
        intent.putExtra("sipCode", 0);
        AppContext.getContext().sendBroadcast(intent);
    }

    private static void clearCallOnConferenceFail(long id) {
        AppLog.logDebug("SmartChat:NgnSipService","clearCallOnConferenceFail: "+id);
        String anotherConferenceUri = TelephonyUtils.getConferenceUri();
        boolean isSessionConference = false;
        // The id only gates the sweep. Every session whose remote URI matches either conference
        // URI is hung up, not just the session with this id.
        if(NgnAVSession.getSession(id)!=null){
            for(NgnAVSession aSession : NgnAVSession.getSessions().values()) {
               AppLog.logWarning("SmartChat:NgnSipService", "remote URI for the session: " + aSession.getRemotePartyUri());
                if ((aSession.getRemotePartyUri().equalsIgnoreCase(conferenceUri) || aSession.getRemotePartyUri().equalsIgnoreCase(anotherConferenceUri))) {
                    AppLog.logWarning("SmartChat:NgnSipService", "Conference call");
                    aSession.hangup();//TODO need to check if this causes any excpetion as we sending call hang up here
                    isSessionConference = true;
                }
            }
        }else{
            AppLog.logWarning("SmartChat:NgnSipService", "Call is not for conference call");
        }
        // The toast is shown only if at least one conference session was hung up.
        if(isSessionConference) {
            AppLog.logWarning("SmartChat:NgnSipService", "display toast");
            RegistrationRulesUtil.showToastForRegFeat(117,
                    AppContext.getContext());
         }
    }

    private void broadcastMessagingEvent(NgnMessagingEventArgs eventArgs,String remoteURI,String msgDate) {
        Intent intent = new Intent("SmartChat:NgnMessagingEventArgs.ACTION_MESSAGING_EVENT");
        intent.putExtra("SmartChat:NgnMessagingEventArgs"+"from",remoteURI);
        intent.putExtra("SmartChat:NgnMessagingEventArgs"+"date",msgDate);
        intent.putExtra(NgnMessagingEventArgs.EXTRA_ARGS, eventArgs);
        AppContext.getContext().sendBroadcast(intent);
    }

    private void broadcastPublicationEvent(NgnPublicationEventArgs eventArgs) {
        Intent intent = new Intent("SmartChat:NgnPublicationEventArgs.ACTION_PUBLICATION_EVENT");
        intent.putExtra(NgnPublicationEventArgs.EXTRA_ARGS, eventArgs);
        AppContext.getContext().sendBroadcast(intent);
    }

    private void broadcastSubscriptionEvent(NgnSubscriptionEventArgs eventArgs) {
        Intent intent = new Intent("SmartChat:NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT");
        intent.putExtra(NgnSubscriptionEventArgs.EXTRA_ARGS, eventArgs);
        AppContext.getContext().sendBroadcast(intent);
    }

    public static String extractRemoteIdentity(final SipMessage sipMessage,boolean isInviteEvent,boolean isSubject) {
        String remoteIdentity = null;
            // Lookup order is Referred-By, then P-Asserted-Identity, then From ("f" is its compact
            // SIP form). A null message gives null.
            if( sipMessage!=null){
                remoteIdentity = sipMessage.getSipHeaderValue("referred-by");
                AppLog.logDebug("SmartChat:NgnSipService"," referred-by "+remoteIdentity);
                if(remoteIdentity!=null){
                    //remote Addr is referred by string need to remove < & >
                    remoteIdentity = remoteIdentity.substring(1,remoteIdentity.length()-1);
                    AppLog.logDebug("SmartChat:NgnSipService"," referred-by after <> "+remoteIdentity);
                    // Parameters after the first ';' are cut. Example: "<sip:user@host;tag=1>"
                    // becomes "sip:user@host;tag=1" after the bracket strip, then "sip:user@host".
                    if(remoteIdentity!=null && remoteIdentity.contains((";")))
                        remoteIdentity = remoteIdentity.substring(0, remoteIdentity.indexOf(";"));
                    AppLog.logDebug("SmartChat:NgnSipService"," referred-by after ; "+remoteIdentity);
                }else{
                    remoteIdentity = sipMessage.getSipHeaderValue("P-Asserted-Identity");
                    AppLog.logDebug("SmartChat:NgnSipService", " P-Asserted-Identity " + remoteIdentity);
                    // With isSubject, the P-Asserted-Identity value is returned as it is. For an
                    // invite, an rcse-standfw identity becomes null. For other events, a missing
                    // or rcse-standfw identity falls back to From.
                    if (!isSubject) {
                        if (isInviteEvent) {
                            if (remoteIdentity != null && remoteIdentity.contains("rcse-standfw"))
                                remoteIdentity = null;
                        } else if (remoteIdentity == null || (remoteIdentity != null && remoteIdentity.contains("rcse-standfw"))) {
                            remoteIdentity = sipMessage.getSipHeaderValue("f");
                            AppLog.logDebug("SmartChat:NgnSipService", " From " + remoteIdentity);
                        }
                    }
                }
                }
        return remoteIdentity;
    }

    @Override
    public boolean stop() {
        AppLog.logDebug("SmartChat:NgnSipService","stopping...");
        // Releases only when held, and only one hold per call.
        if(registrationWakeLock!=null && registrationWakeLock.isHeld()) {
            AppLog.logDebug("SmartChat:NgnSipService","BENCHMARKING Wakelock - RegistrationLock Released wake lock");
            registrationWakeLock.release();
        }

        return true;
    }

    private static int restartCount = 0;

    public static String notifyReqUri = "";

    // Maps an incoming request to a numeric session type using its
    // Accept-Contact header, content type and media type.
    private static int getSessionType(InviteEvent e) {

        SipMessage message = e.getSipMessage();
        String acceptContact = message.getSipHeaderValue("Accept-Contact");
        AppLog.logWarning("SmartChat:NgnSipService", "getSessionType : "
                + "Accept-Contact" + " : " + acceptContact);

        // "c" is the SIP compact form of Content-Type.
        String contentType = message.getSipHeaderValue("c");

        tsip_request_type_t requestType = message.getRequestType();

        twrap_media_type_t mediaType = e.getMediaType();
        // The result is 1, 2, 3, 5 or 6, and 6 is returned for anything not matched, including
        // other request types. With Accept-Contact present, the checks run in order and the first
        // match wins, so a header with both mmtel and ipcall gives 1.
        if (requestType == tsip_request_type_t.tsip_INVITE) {
            // Without Accept-Contact, the media type decides: audio gives 1, msrp gives 3, and
            // anything else falls through to 6.
            if (acceptContact == null) {

                if (mediaType == twrap_media_type_t.twrap_media_audio) {
                    return 1;
                } else if (mediaType == twrap_media_type_t.twrap_media_msrp)
                    return 3;
            } else if (acceptContact
                    .contains("urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel")) {
                return 1;
            } else if (acceptContact.contains("+g.gsma.rcs.ipcall")) {
                return 2;
            } else if (acceptContact.contains("+g.oma.sip-im")) {
                return 3;
            }
        } else if (requestType == tsip_request_type_t.tsip_MESSAGE) {
            if (acceptContact == null) {
                // Without Accept-Contact on a MESSAGE, the content type decides, compared
                // case-insensitively. Any other content type falls through to 6.
                if ("application/vnd.3gpp.sms"
                        .equalsIgnoreCase(contentType)) {
                    return 5;

                } else if ("message/cpim".equalsIgnoreCase(contentType)) {
                    return 3;
                }

            } else if (acceptContact.contains("+g.3gpp.smsip")) {
                return 5;
            } else if (acceptContact.contains("+g.oma.sip-im")) {
                return 3;

            }
        }
        return 6;
    }

    public static boolean isAlternativeServiceRestoration(String messageInfo) {
        // All three tokens must appear somewhere in the text, in any order, compared
        // case-sensitively.
        if (messageInfo.contains("alternative-service")
                && messageInfo.contains("restoration")
                && messageInfo.contains("initial-registration")) {
            return true;
        }
        return false;

    }

    public static void parseConferenceXml(String xml, int sessionType,
            int eventType) {
        // Only these two exceptions are swallowed; any other reaches the caller. Members added to
        // NgnAVSession.connectedConfMembers before a failure stay added.
        try {
            updateFromConferenceXml(xml, sessionType, eventType);
        } catch (StringIndexOutOfBoundsException e) {
            AppLog.logWarning("SmartChat:NgnSipService",
                    "malformed conference info: " + e);
        } catch (NumberFormatException e) {
            AppLog.logWarning("SmartChat:NgnSipService",
                    "malformed conference info: " + e);
        }
    }

    private static void updateFromConferenceXml(String xml, int sessionType,
            int eventType) {

        ArrayList<String> uri_List = new ArrayList<String>();
        ArrayList<String> status_List = new ArrayList<String>();

        AppLog.logDebug("SmartChat:NgnSipService", "parseConferenceXml " );
        final String startTag = "<user-count>";
        final String endTag = "</user-count>";

        int startIndex = xml.indexOf(startTag);
        int endIndex = xml.indexOf(endTag);

        // Without a user-count element nothing is updated. A non-numeric count throws
        // NumberFormatException, which parseConferenceXml catches, so nothing after it runs.
        if (startIndex >= 0 && endIndex > 1) {
            String value = xml.substring(startIndex + startTag.length(),
                    endIndex);

            if (!NgnStringUtils.isEmpty(value)) {
                int numConfUsers = Integer.parseInt(value);

                AppLog.logDebug("SmartChat:NgnSipService", "conf numConfUsers = "
                        + numConfUsers + "connected_ConfMember.size() = "
                        + NgnAVSession.conferenceMembers.size());
                if (numConfUsers == NgnAVSession.conferenceMembers.size()) {

                    AppLog.logDebug("SmartChat:NgnSipService", "conf userCount is not changed  " );

                }

                String startEntity = "user entity";

                startIndex = 0;
                int beginIndex;
                int quoteIndex;
                String subUri;
                String URI;
                String status = null;
                // Scans every "user entity" tag in document order. startIndex moves to the tag's
                // closing '>', so the next search starts past this tag. A tag with no closing '>'
                // makes the substring throw, and parseConferenceXml catches and logs that.
                while ((beginIndex = xml.indexOf(startEntity, startIndex)) != -1) {
                    endIndex = xml.indexOf(">", beginIndex);
                    startIndex = endIndex;

                    subUri = xml.substring(beginIndex, endIndex);
                    quoteIndex = subUri.lastIndexOf("\"");

                    // When the tag has no quote, the URI is taken to end just before " state". If
                    // that is missing too, scanning stops and only the entries already collected
                    // are used.
                    if (quoteIndex < 1) {
                        AppLog.logDebug("SmartChat:NgnSipService", "quote not found in user entity tag " );
                        quoteIndex = subUri.lastIndexOf(" state") - 1;

                        if (quoteIndex < 1) {
                            AppLog.logDebug("SmartChat:NgnSipService", "state not found in xml " );
                            break;
                        }
                    }
                    // The URI starts two characters after '=', which skips the `="`. For example,
                    // in `user entity="sip:100@host"` the '=' is at 11, so the URI starts at 13
                    // and runs to the last quote, giving sip:100@host.
                    int uriStart = subUri.indexOf("=");
                    uriStart = uriStart + 2;
                    URI = subUri.substring(uriStart, quoteIndex);// start after
                                                                 // the opening
                                                                 // quote of
                                                                 // user entity=
                    // status
                    subUri = xml.substring(xml.indexOf(">",
                            xml.indexOf("<status>", beginIndex)));
                    AppLog.logDebug("SmartChat:NgnSipService", "sub string: " + subUri );
                    if (NgnStringUtils.isEmpty(subUri)) {
                        AppLog.logDebug("SmartChat:NgnSipService",
                                "status not found in xml " );
                        break;
                    }

                    quoteIndex = subUri.lastIndexOf("\"");

                    if (quoteIndex < 1) {
                        quoteIndex = subUri.indexOf("<");

                    }

                    AppLog.logDebug("SmartChat:NgnSipService", "index value for status: "
                            + quoteIndex );
                    // The status is the text between the '>' that ends the next <status> tag and
                    // the following '<'. For example, `<status>connected</status>` gives
                    // "connected". The substring above runs to the end of the whole document, not
                    // just this user's element.
                    status = subUri.substring(1, subUri.indexOf("<"));
                    // start after >
                    uri_List.add(URI);
                    status_List.add(status);

                    AppLog.logWarning("SmartChat:NgnSipService", "URI ==>" + URI );

                    AppLog.logWarning("SmartChat:NgnSipService", "status ==>" + status );
                }

                Engine engineObj = Engine.initPlugins();
                NgnPreferences prefs = engineObj.getConfig();
                String identity = prefs.getString("configAcs_IDENTITY_IMPU",
                        NgnConfigKeys.identityImpu);
                String temp_status;
                String temp_Uri;

                String selfNum = NumberUtils.normalizeNumber(identity);
                AppLog.logWarning("SmartChat:NgnSipService", "selfNum: " + selfNum );
                ArrayList<String> connectedNumberFromXml = new ArrayList<String>();
                for (int index = 0; index < status_List.size(); index++) {
                    temp_status = status_List.get(index);
                    AppLog.logWarning("SmartChat:NgnSipService", "temp_status: "
                            + temp_status );
                    // Only "connected" and "on-hold", in any case, count as present. Users with
                    // any other status are left out and are treated as gone in the reconciliation
                    // below.
                    if (temp_status.equalsIgnoreCase("connected")
                            || temp_status.equalsIgnoreCase("on-hold")) {

                        temp_Uri = uri_List.get(index);
                        AppLog.logWarning("SmartChat:NgnSipService",
                                "temp_status URI: "
                                        + uri_List.get(index)
                                        + " temp_Uri: " + temp_Uri );
                        String numberFromXml = NumberUtils
                                .normalizeNumber(temp_Uri);

                        AppLog.logWarning("SmartChat:NgnSipService", "numberFromXml: "
                                + numberFromXml );

                        connectedNumberFromXml.add(numberFromXml);
                        // Numbers are stored normalized, because isNumberExists compares them with
                        // plain equals against the numbers taken from the document.
                        NgnAVSession.connectedConfMembers.add(numberFromXml);

                        // This comparison only feeds the log. The own number is kept in both lists
                        // like any other.
                        boolean isNumber = numberFromXml.equals(selfNum);
                        AppLog.logWarning("SmartChat:NgnSipService",
                                "isSelfNumberInConfXml: " + isNumber );

                    }
                }

                // check if xml contains connected users as that saved locally
                // in connected conference members
                AppLog.logWarning("SmartChat:NgnSipService",
                        "NgnAVSession.connected_ConfMember.size(): "
                                + NgnAVSession.connectedConfMembers.size()
                                + " connectedNumberFromXml.size(): "
                                + connectedNumberFromXml.size() );

                // Reconciliation runs only when the reported user-count differs from the size of
                // conferenceMembers. With equal counts, saved members are kept even if the
                // document omits them.
                if (numConfUsers != NgnAVSession.conferenceMembers.size()) {
                    AppLog.logWarning("SmartChat:NgnSipService","Some party left the conference.Validate from saved NgnAVSession.connected_ConfMember");

                    // The shared list is locked while it is walked. Removal goes through the
                    // iterator so the loop avoids ConcurrentModificationException.
                    // updateConferenceCall receives the size after the removal.
                    synchronized (NgnAVSession.connectedConfMembers) {
                        for (Iterator<String> iterator = NgnAVSession.connectedConfMembers
                                .iterator(); iterator.hasNext();) {
                            String savedConfNumber = iterator.next();
                            AppLog.logWarning("SmartChat:NgnSipService", "savedConfNumber: "
                                    + savedConfNumber );
                            boolean isNumberExist = isNumberExists(savedConfNumber,
                                    connectedNumberFromXml);
                            AppLog.logWarning("SmartChat:NgnSipService", "isNumberExist: "
                                    + isNumberExist );
                            if (!isNumberExist) {
                                AppLog.logWarning("SmartChat:NgnSipService",
                                        "Number does not exist." + savedConfNumber
                                                + " left the conference" );
                                // remove from local list
                                iterator.remove();

                                // update change
                                updateConferenceCall(
                                        savedConfNumber,
                                        NgnAVSession.connectedConfMembers
                                                .size(), sessionType,
                                        eventType);
                            }
                        }
                    }

                } else {
                    AppLog.logWarning("SmartChat:NgnSipService",
                            "No party left the conference.No Action required " );

                }
            }

        } else {

            AppLog.logTrace("SmartChat:NgnSipService", "no user count " );

        }

    }

    private static boolean isNumberExists(String savedConfNumber,
            ArrayList<String> connectedNumberFromXml) {
        boolean isNumberExist = false;
        AppLog.logWarning("SmartChat:NgnSipService", "isNumberExists>> savedNumber: "
                + savedConfNumber );
        String xml_conf_number;

        // A null or empty list gives false. Matching is exact string equality, so both sides must
        // be normalized the same way.
        if (connectedNumberFromXml != null && connectedNumberFromXml.size() > 0) {
            for (int index = 0; index < connectedNumberFromXml.size(); index++) {
                xml_conf_number = connectedNumberFromXml.get(index);
                AppLog.logWarning("SmartChat:NgnSipService", "xmlNumber: "
                        + xml_conf_number );
                if (xml_conf_number.equals(savedConfNumber)) {
                    isNumberExist = true;
                    break;
                }

            }
        }
        return isNumberExist;

    }

    /**
     * Returns null when the body is malformed or holds no usable registration entry for the own
     * URI.
     */
    public static RegistrationInfo parseNotifyXml(String xml, String reqUri) {
        try {
            return readNotifyXml(xml, reqUri);
        } catch (StringIndexOutOfBoundsException e) {
            AppLog.logWarning("SmartChat:NgnSipService",
                    "malformed registration info: " + e);
        } catch (NumberFormatException e) {
            AppLog.logWarning("SmartChat:NgnSipService",
                    "malformed registration info: " + e);
        }
        return null;
    }

    private static RegistrationInfo readNotifyXml(String xml, String reqUri) {
        RegistrationInfo messageInfo = null;

        AppLog.logDebug("SmartChat:NgnSipService", "parseNotifyXML" );

        Engine engineObj = Engine.initPlugins();
        NgnPreferences prefs = engineObj.getConfig();
        String identity = prefs.getString("configAcs_IDENTITY_IMPU",
                NgnConfigKeys.identityImpu);

        String selfNum = NumberUtils.normalizeNumber(identity);

        // Only the registration element whose aor starts with the own SIP URI from
        // SipTransaction.syncRegInfo is read. Its end is taken as the first "/registration"
        // anywhere in the document.
        int beginIndex = xml
                .indexOf("registration aor=\""
                        + PrefsConfig.Identity.getImpu());

        int endIndex = xml.indexOf("/registration");

        // This branch also covers both markers missing (-1 and -1). Index 0 counts as not found
        // for either marker.
        if (beginIndex >= endIndex) {
            AppLog.logDebug("SmartChat:NgnSipService", "parsing complete " );

        } else if (beginIndex > 0 && endIndex > 0) {

            String subXml = xml.substring(beginIndex,
                    endIndex);
            if (subXml.contains(selfNum)) {

                int state_idx = 0;
                String stateValue = null;
                // The state is the text between `state="` and the next quote, so `state="active"`
                // gives active. The first "state=" after the aor is the one used.
                if ((state_idx = subXml.indexOf("state=")) > 0) {
                    String subStr1 = subXml.substring(state_idx
                            + "state=".length() + 1);
                    stateValue = subStr1.substring(0, subStr1.indexOf("\""));
                    if (stateValue.trim().equalsIgnoreCase("terminated")) {

                        AppLog.logWarning("SmartChat:NgnSipService",
                                "Registration state received as terminated" );

                    }

                    int contactStart = subXml.indexOf("contact");
                    int contactEnd = subXml.indexOf("contact>");

                    String conString;
                    // Each pass takes one contact element, from just after the first "contact" to
                    // just past the next "contact>", and then cuts subXml past it. Both indices
                    // must be positive, so a match at index 0 ends the loop.
                    while ((contactStart > 0) && (contactEnd > 0)) {
                        int conStartVar = contactStart + "contact".length();
                        int conEndVar = contactEnd + "contact>".length();
                        conString = subXml.substring(conStartVar, conEndVar);

                        AppLog.logDebug("SmartChat:NgnSipService", "contact string is : "
                                + conString );
                        if (null == conString) {
                            break;
                        }

                        messageInfo = parseContactXml(conString, reqUri);

                        // A contact that fails to parse makes the whole notification return null.
                        // A "deactivated" event returns at once. Otherwise later contacts
                        // overwrite messageInfo, so the last one wins.
                        if (null == messageInfo) {
                            return messageInfo;
                        }
                        messageInfo.registrationState = stateValue;
                        String event = messageInfo.event;
                        if ("deactivated".equalsIgnoreCase(event)) {
                            return messageInfo;
                        }
                        String state = messageInfo.state;
                        // expires is kept only for an active contact with event "shortened". For
                        // example, `expires="600"` gives 600. Every other case stores 0. A
                        // non-numeric value throws NumberFormatException, which makes
                        // parseNotifyXml return null even if earlier contacts parsed.
                        if ("active".equalsIgnoreCase(state)
                                && "shortened".equalsIgnoreCase(event)) {
                            int expire_idx = 0;
                            String expireStartTag = "expires=";
                            if ((expire_idx = conString.indexOf(expireStartTag)) > 0) {

                                String subStr = conString
                                        .substring(expire_idx
                                                + expireStartTag.length() + 1);

                                AppLog.logWarning("SmartChat:NgnSipService",
                                        "String after expire: " + subStr );

                                int startVal = 0;
                                int endVal = subStr.indexOf("\"");
                                String expireVal = subStr.substring(startVal,
                                        endVal);
                                AppLog.logWarning("SmartChat:NgnSipService",
                                        "expire Value: " + expireVal );
                                int expires = Integer.parseInt(expireVal);
                                messageInfo.expires = expires;
                            } else {
                                int expires = 0;
                                messageInfo.expires = expires;
                            }
                        } else {
                            int expires = 0;
                            messageInfo.expires = expires;
                        }

                        subXml = subXml
                                .substring(conEndVar);

                        if (subXml == null) {
                            break;
                        }

                        contactStart = subXml.indexOf("contact");
                        contactEnd = subXml.indexOf("contact>");

                    }
                    AppLog.logWarning("SmartChat:NgnSipService", "parsing complete, returning messageInfo " );
                } else {
                    AppLog.logDebug("SmartChat:NgnSipService", "registration state is not present " );
                }
            } else {
                AppLog.logDebug("SmartChat:NgnSipService", "registration does not contain self num" );
            }
        } else {
            AppLog.logDebug("SmartChat:NgnSipService",
                    "notify does not contain /registration" );
        }

        return messageInfo;
    }

    public static RegistrationInfo parseContactXml(String contactText,
            String reqUri) {
        // Only StringIndexOutOfBoundsException is caught here, and it yields null.
        try {
            return readContactXml(contactText, reqUri);
        } catch (StringIndexOutOfBoundsException e) {
            AppLog.logWarning("SmartChat:NgnSipService",
                    "malformed contact info: " + e);
        }
        return null;
    }

    private static RegistrationInfo readContactXml(String contactText,
            String reqUri) {
        RegistrationInfo registrationInfo = new RegistrationInfo();
        String temp = null;
        Integer quoteIndex = 0;
        Boolean coexistence = false;
        String temp2 = null;
        quoteIndex = contactText.indexOf("state=");
        // The attribute must sit after index 0. When it is missing, state stays null.
        if (quoteIndex > 0) {
            temp = contactText.substring(quoteIndex + "state=".length() + 1);
            AppLog.logWarning("SmartChat:NgnSipService", "String after state: " + temp );
            String state = temp.substring(0, temp.indexOf("\""));
            registrationInfo.state = state;
            AppLog.logWarning("SmartChat:NgnSipService", "State Value: " + state );
        } else {
            registrationInfo.state = null;
        }
        quoteIndex = contactText.indexOf("event=");
        // Without an event attribute the method returns at once with event null and expires 0. The
        // cache check, the unknown-param scan and the coexistence handling are all skipped.
        if (quoteIndex > 0) {

            temp = contactText.substring(quoteIndex + "event=".length() + 1);
            AppLog.logWarning("SmartChat:NgnSipService", "String after event: " + temp );
            String event = temp.substring(0, temp.indexOf("\""));
            registrationInfo.event = event;
            AppLog.logWarning("SmartChat:NgnSipService", "Event Value: " + event );

            // Only active contacts are compared with the registrations stored in RegCache.
            if ("active".equalsIgnoreCase(registrationInfo.state)) {
                quoteIndex = contactText.indexOf("uri>");
                if (quoteIndex > 0) {

                    temp = contactText.substring(quoteIndex
                            + "uri>".length());
                    AppLog.logWarning("SmartChat:NgnSipService", "String after uri: " + temp );
                    if (temp != null) {
                        temp2 = temp.substring(0, temp.indexOf("</uri>"));
                        coexistence = false;
                        String storedUri;
                        Cursor cursor = null;
                        try {
                            cursor = AppContext
                                    .getContext()
                                    .getContentResolver()
                                    .query(UriContract.RegCache.contentUri, null, null, null,
                                            null);

                            if ((cursor != null) && cursor.getCount() > 0) {

                                while (cursor.moveToNext()) {

                                    storedUri = cursor
                                            .getString(cursor
                                                    .getColumnIndex("sip_uri"));

                                    int begin;
                                    int end;
                                    if (!NgnStringUtils.isEmpty(temp2)) {
                                        // The contact URI runs from "sip:" up to the first ';'
                                        // after it, or to the end. For example, `sip:100@host;ob`
                                        // gives `sip:100@host`. Both sides are trimmed before the
                                        // exact comparison.
                                        begin = temp2.indexOf("sip:");
                                        if (begin != -1) {

                                            end = temp2.indexOf(";", begin + 4);
                                            AppLog.logWarning("SmartChat:NgnSipService",
                                                    "contactReqUri is" + temp2 );
                                            if (end == -1) {
                                                AppLog.logWarning("SmartChat:NgnSipService",
                                                        "end is -1, resetting it to length" );
                                                end = temp2.length();
                                            }

                                            String uri = temp2.substring(begin, end);
                                            uri = uri.trim();
                                            storedUri = storedUri.trim();
                                            AppLog.logWarning("SmartChat:NgnSipService",
                                                    "Contact Uri : " + uri );
                                            AppLog.logWarning("SmartChat:NgnSipService",
                                                    "Strored uri in cache is "
                                                            + storedUri );
                                            // A match ends the scan and clears coexistence.
                                            if (uri.equals(storedUri)) {
                                                AppLog.logWarning("SmartChat:NgnSipService",
                                                        "Uri is found in cache" );
                                                coexistence = false;
                                                if (reqUri.equals(storedUri)) {
                                                    if (registrationInfo.state
                                                            .trim()
                                                            .equalsIgnoreCase(
                                                                    "terminated")) {
                                                        deleteRegisteredUri(reqUri);

                                                    }
                                                }
                                                break;

                                            } else {
                                                AppLog.logWarning("SmartChat:NgnSipService",
                                                        "Uri is not found in cache" );
                                                // With native client detection on, a mismatch flags
                                                // coexistence and the scan moves to the next cached
                                                // row, so a later matching row clears the flag
                                                // again. With detection off, the scan stops after
                                                // the first mismatching row.
                                                if (PrefsConfig.AppSettings.NativeClientDetection.isNativeClientDetection()) {
                                                    AppLog.logWarning(
                                                            "SmartChat:NgnSipService",
                                                            "VoLTE co-existence enabled" );
                                                    coexistence = true;
                                                    // Checking coexistence status
                                                    // from contact state

                                                    if (reqUri.equals(storedUri)) {
                                                        if (registrationInfo
                                                                .state
                                                                .trim()
                                                                .equalsIgnoreCase(
                                                                        "terminated")) {
                                                            deleteRegisteredUri(reqUri);

                                                        }
                                                    }

                                                } else {
                                                    AppLog.logWarning("SmartChat:NgnSipService",
                                                            "VoLTE co-existence disabled" );
                                                    coexistence = false;
                                                    if (reqUri.equals(storedUri)) {
                                                        if (registrationInfo
                                                                .state
                                                                .trim()
                                                                .equalsIgnoreCase(
                                                                        "terminated")) {
                                                            deleteRegisteredUri(reqUri);

                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        } else {
                                            AppLog.logWarning("SmartChat:NgnSipService",
                                                    "begin is -1, getting out" );
                                            break;
                                        }
                                    } else {
                                        AppLog.logWarning("SmartChat:NgnSipService",
                                                "contactReqUri is null" );
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure during the cache scan is only logged, and coexistence
                            // keeps whatever value it had reached. The cursor is closed in the
                            // finally block either way.
                            AppLog.logVerbose("SmartChat:NgnSipService", e.toString());
                        } finally {

                            if (cursor != null) {
                                cursor.close();
                                cursor = null;
                            }

                        }
                        AppLog.logWarning("SmartChat:NgnSipService", "contactReqUri: " + temp2 );
                        AppLog.logWarning("SmartChat:NgnSipService", "reqUri: " + reqUri );
                    }

                }

            }

            quoteIndex = contactText.indexOf("unknown-param name=");
            String val1;
            String provisionReference = null;
            int endIndex = 0;
            int endParamIndex = 0;
            int begin = 0;
            // Each pass consumes one unknown-param element. The end marker matches the closing
            // tag, and contactText is cut past it so the next search starts at the following
            // element.
            while ((quoteIndex > 0)
                    && ((endIndex = contactText
                            .indexOf("unknown-param>")) > 0)) {
                val1 = "unknown-param name=";
                int key_idx = val1.length();
                int nameStart = quoteIndex + key_idx;
                int tempIndex = endIndex + ("unknown-param>").length();
                String str2 = contactText.substring(nameStart, tempIndex);
                AppLog.logDebug("SmartChat:NgnSipService", "unknown param string is : "
                        + str2 );
                if (null == str2) {
                    break;
                }
                begin = str2.indexOf("\">");
                begin = begin + 0;
                String strTemp = str2.substring(begin);
                endIndex = 0;
                endParamIndex = strTemp.indexOf("</unknown-param>");
                provisionReference = strTemp.substring(endIndex,
                        endParamIndex);

                contactText = contactText
                        .substring(tempIndex);

                if (contactText == null) {
                    break;
                }

                quoteIndex = contactText.indexOf("unknown-param name=");
            }

            // Coexistence overrides the parsed state with terminated and deactivated, clears
            // REGISTER_OVER_CELLUALR and commits it, and sets
            // RegistrationRulesUtil.volteCoexistence. readNotifyXml returns as soon as it sees the
            // deactivated event.
            if (coexistence) {
                // set registration state as terminated
                registrationInfo.state = "terminated";
                registrationInfo.event = "deactivated";
                Engine engineObj = Engine.initPlugins();
                NgnPreferences prefs = engineObj.getConfig();
                if (prefs != null) {
                    prefs.putBoolean(
                            "REGISTER_OVER_CELLUALR", false);
                    prefs.commit();

                }
                RegistrationRulesUtil.volteCoexistence = true;
            }
        } else {
            registrationInfo.event = null;
            int expires = 0;
            registrationInfo.expires = expires;
            return registrationInfo;
        }
        return registrationInfo;
    }

    public static NgnSessionBase sipSession;
    private static int error4xx_6xxCount = 0;
    private static int configPull401Count = 0;

    /**
     * Expects text like "tone duration=500ms ... tone1 freq=440 ... atten=.../>". Frequency and
     * attenuation are searched only after the duration cut, and attenuation only after the
     * frequency cut when a frequency was found. Content without a duration returns the tone info
     * with no duration set.
     */
    public static ToneInfo parseToneInfo(String sipInfToneContentString) {
        AppLog.logWarning("SmartChat:NgnSipService", "parseCamelSetUpXML");

        int toneIndex = sipInfToneContentString.indexOf("tone duration=");

        String durationStr = null;
        ToneInfo toneInfo = new ToneInfo();

        if (toneIndex > 0) {
            sipInfToneContentString = sipInfToneContentString.substring(toneIndex + ("tone duration=").length());
            AppLog.logWarning("SmartChat:NgnSipService", "Sip info first substring: " + sipInfToneContentString);

            // Keeps text up to and including the first 's', so "500ms ..." gives "500ms" and "2s
            // ..." gives "2s".
            int durationIndex = sipInfToneContentString.indexOf("s");
            if (durationIndex > 0) {
                durationStr = sipInfToneContentString.substring(0, durationIndex + 1);
                AppLog.logWarning("SmartChat:NgnSipService", "Sip info duration: " + durationStr);
            }

            int freqIndex = sipInfToneContentString.indexOf("tone1 freq=");
            if (freqIndex > 0) {
                sipInfToneContentString = sipInfToneContentString.substring(freqIndex + ("tone1 freq=").length());
                toneInfo.frequency = (sipInfToneContentString.substring(0, sipInfToneContentString.indexOf(" ")));
                AppLog.logWarning("SmartChat:NgnSipService", "Sip info frequency: " + toneInfo.frequency);
            }

            int attenIndex = sipInfToneContentString.indexOf("atten=");
            int fwdslash = sipInfToneContentString.indexOf("/>");
            if (attenIndex > 0 && fwdslash > 0) {
                toneInfo.attenuation = (sipInfToneContentString.substring(attenIndex + ("atten").length(), fwdslash));
                AppLog.logWarning("SmartChat:NgnSipService", "Sip info atten: " + toneInfo.attenuation);
            }
        }

        if (durationStr == null) {
            return toneInfo;
        }

        if (durationStr.contains("m"))
            toneInfo.inMilliseconds = true;
        else
            toneInfo.inMilliseconds = false;

        // Reads the first run of digits: "500ms" gives 500 with inMilliseconds true, and "2s"
        // gives 2 with inMilliseconds false.
        Scanner s = new Scanner(durationStr).useDelimiter("\\D+");
        toneInfo.duration = s.nextInt();

        AppLog.logWarning("SmartChat:NgnSipService", "Sip Info duration in integer format: " + toneInfo.duration);
        return toneInfo;
    }

    /**
     * Returns true for null, the self SMS label, or a config push text. Only the config push case
     * has a side effect: it notifies ConfigPullManager.
     */
    private static boolean isReservedText(String number) {

        boolean isReserved = true;
        AppLog.logWarning("SmartChat:NgnSipService", "isReservedText = " + number);
        if (number == null) {
            AppLog.logDebug("SmartChat:NgnSipService", "Received null text. Do not process further.");
        } else if (number.equalsIgnoreCase(SmsSender.selfSmsLabel)) {
            AppLog.logDebug("SmartChat:NgnSipService", "CS Procedure SMS received over WI-FI");
        } else if (AppLibRegistry.getAppInstance().isConfigPushText(number)) {
            AppLog.logDebug("SmartChat:NgnSipService", "Received carrier specific configPush text " + number);
            ConfigPullManager.getInstance().onConfigPushSmsReceived();
        } else {
            isReserved = false;
        }
        return isReserved;
    }

    private static void processErrorCodes(int code, tsip_request_type_t methodName, String contentType, SipMessage message) {
        AppLog.logWarning("SmartChat:NgnSipService", "ProcessErrcodes Code = ; MethodName = " + code + methodName);
        AppLog.logWarning("SmartChat:NgnSipService", "ProcessErrcodes: g404_Count = " + error404Count);
        AppLog.logWarning("SmartChat:NgnSipService", "ProcessErrcodes: g401_Count = " + error401Count);
        AppLog.logWarning("SmartChat:NgnSipService", "ProcessErrcodes: g403_Count = " + error403Count);
        AppLog.logWarning("SmartChat:NgnSipService", "ProcessErrcodes: g4xx_6xxCount = " + error4xx_6xxCount);

        boolean isCallAvailable =  SipService.elloCallAvailable;
        // While a call is available, any non-200 answer to REGISTER or SUBSCRIBE returns here. The
        // counters stay as they are and no analytics event is sent.
        if (isCallAvailable && ((code != 200)) && ((methodName == tsip_request_type_t.tsip_REGISTER) || (methodName == tsip_request_type_t.tsip_SUBSCRIBE))) {
            AppLog.logDebug("SmartChat:NgnSipService", "ProcessErrcodes: Non 2xx for periodic  REGISTER or SUBSCRIBE");
            return;
        }

        // Both limits are read from app config on every call, so a config change applies to the
        // next error.
        int time_min_window_for_logic = AppLibRegistry.getAppInstance().getConfigPullWindowMinutes();
        int max_config_pull_count = AppLibRegistry.getAppInstance().getMaxConfigPullCount();

        if (code >= 400 && code < 700 && methodName == tsip_request_type_t.tsip_REGISTER) {
            // Each error code only acts after repeated failures in a row
            if (code == 404) {
                // Acts on every third 404: the counter goes 0→1→2, and the third hit resets it and
                // pulls. Each code has its own counter, so a 401 does not touch the 404 count.
                if (error404Count >= 2) {
                    error404Count = 0;
                    triggerConfigPull(code);
                } else {
                    ++error404Count;
                }
            } else if (code == 401) {
                if (error401Count >= 2) {
                    error401Count = 0;
                    // The window opens only at the first pull of a run. It is measured from that
                    // pull, not from the latest error, and this 401 window start is kept in
                    // lastEventTime.
                    if (configPull401Count == 0) {
                        AppLog.logWarning("SmartChat:NgnSipService", "Initialising startTime ConfigPull for 401");
                        lastEventTime = System.currentTimeMillis();
                    }

                    float elapsedTimeMin = elapsedMinutes(lastEventTime);
                    AppLog.logWarning("SmartChat:NgnSipService", "configPull_401_Cnt: " + configPull401Count + " elapsedTimeMin: " + elapsedTimeMin);

                    // With a max count of 3 inside the window, four pulls go out. The fifth
                    // qualifying burst then finds the count at 4 (> 3) and terminates the app.
                    if (configPull401Count > max_config_pull_count && elapsedTimeMin <= time_min_window_for_logic) {
                        AppLog.logWarning("SmartChat:NgnSipService", "ConfigPull triggered 4 times in an hour for 401 error.Terminate App and restart");
                        terminateApp();
                    } else if (elapsedTimeMin > time_min_window_for_logic) {
                        AppLog.logWarning("SmartChat:NgnSipService", "Resetting the configPull_401_Cnt since elapsed time is more than 90 minutes");
                        configPull401Count = 0;
                    } else {
                        AppLog.logWarning("SmartChat:NgnSipService", "Trigger Config pull due to register 401 error");
                        ++configPull401Count;
                        triggerConfigPull(code);
                    }
                } else {
                    ++error401Count;
                }
            } else if (code == 403) {
                if (error403Count >= 2) {
                    error403Count = 0;
                    // Same window logic as 401, with its own start time and count, so 401 and 403
                    // runs never share a window.
                    if (configPull403Count == 0) {
                        AppLog.logWarning("SmartChat:NgnSipService", "Initialising startTime ConfigPull for 403");
                        configPull403StartTimeMillis = System.currentTimeMillis();
                    }

                    float elapsedTimeMin = elapsedMinutes(configPull403StartTimeMillis);
                    AppLog.logWarning("SmartChat:NgnSipService", "configPull_403_Cnt: " + configPull403Count + " elapsedTimeMin: " + elapsedTimeMin);

                    if (configPull403Count > max_config_pull_count && elapsedTimeMin <= time_min_window_for_logic) {
                        AppLog.logWarning("SmartChat:NgnSipService", "ConfigPull triggered 4 times in an hour for 403 error.Terminate App and restart");
                        terminateApp();
                    } else if (elapsedTimeMin > time_min_window_for_logic) {
                        AppLog.logWarning("SmartChat:NgnSipService", "Resetting the configPull_403_Cnt since elapsed time is more than 90 minutes");
                        configPull403Count = 0;
                    } else {
                        AppLog.logWarning("SmartChat:NgnSipService", "Trigger Config pull due to register 403 error");
                        ++configPull403Count;
                        triggerConfigPull(code);
                    }
                } else {
                    ++error403Count;
                }
            } else if (code == 423) {
                //Do Nothing
            } else {
                // Other REGISTER errors act on every fourth hit (counter 0..3). They use
                // triggerOtherConfigPull rather than the activation version path.
                if (error4xx_6xxCount >= 3) {
                    error4xx_6xxCount = 0;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ConfigPullManager.getInstance().triggerOtherConfigPull();
                        }
                    }).start();

                } else {
                    ++error4xx_6xxCount;
                }
            }
            // Reported for every REGISTER error from 400 to 699, including 423 and the hits that
            // only bump a counter.
            try {
                AnalyticsUtil.onRegistrationFailed(RegistrationModel.RegistrationStatus.FAILURE, PhoneStateMonitor.getRoamingState(), PhoneStateMonitor.getCellularRssi(), NetworkUtils.getActiveNetworkType(), "REG_FAIL_" + Integer.toString(code));
            } catch (EngineException e) {
                AppLog.logVerbose("SmartChat:NgnSipService", "onRegistrationFailed exception" + e);
            }
        } else if (code == 504 && (methodName != tsip_request_type_t.tsip_REGISTER) && (methodName != tsip_request_type_t.tsip_SUBSCRIBE) && !NgnStringUtils.isEmpty(contentType)) {
            if (NgnStringUtils.equalsOptionalCase(contentType, "application/3gpp-ims+xml", true)) {
                if (message != null) {
                    final byte[] sipContent = message.getSipContent();
                    if (sipContent != null) {
                        // Decodes with the platform default charset.
                        final String content = new String(sipContent);
                        if (!NgnStringUtils.isEmpty(content)) {
                            if (isAlternativeServiceRestoration(content)) {
                                // Restoration runs on its own thread so the SIP callback returns
                                // at once.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Engine.initPlugins().getStackSettings().restoreService();
                                    }
                                }).start();
                            }
                        }
                    }
                }
            }
        }
    }

    public static void handleSpecialErrorCode(int code)
    {
        // Codes 963 and 964 share one counter, and every third hit of either triggers a pull.
        if((code == 963) || (code == 964))
        {
            registrationRetryCount++;

            if(registrationRetryCount >= 3)
            {
                triggerConfigPull(code);
                registrationRetryCount = 0;
            }
        }
    }

    public static void insertRegisteredUri(String registeredSipUri,long refresh_Interval)
    {
        AppLog.logWarning("SmartChat:NgnSipService","insertRegistredCurrentUriToSCDB : uri : "+registeredSipUri);
        ContentValues values = new ContentValues();
        values.put("sip_uri",registeredSipUri);
        values.put("expiry_time",refresh_Interval);
        AppContext.getContext().getContentResolver().insert(UriContract.RegCache.contentUri, values);
    }


    public static void updateRegisteredUri(String registeredSipUri,long refresh_Interval)
    {
        AppLog.logWarning("SmartChat:NgnSipService","updateRegistredCurrentUriToSCDB : uri : "+registeredSipUri);
        ContentValues values = new ContentValues();
        values.put("expiry_time",refresh_Interval);
        // Changes only the expiry of rows that match the URI. An unknown URI updates 0 rows, and
        // no row is inserted.
        int count = AppContext.getContext().getContentResolver().update(UriContract.RegCache.contentUri, values, "sip_uri = ?",new String[]{registeredSipUri});
        AppLog.logWarning("SmartChat:NgnSipService","Updated into  DB is:" + count);
    }

    private static void deleteRegisteredUri(String registeredSipUri)
    {
        AppLog.logWarning("SmartChat:NgnSipService","deleteRegistredCurrentUrifromSC_DB : uri : "+registeredSipUri);
        int count =AppContext.getContext().getContentResolver().delete(UriContract.RegCache.contentUri, "sip_uri = ?", new String[]{registeredSipUri});
        AppLog.logWarning("SmartChat:NgnSipService","Sip Uri removed from the cache "+registeredSipUri+count);
    }

    /**
     * Each call starts its own thread so the SIP callback is not blocked. Repeated calls are not
     * merged.
     */
    private static void triggerConfigPull(final int errorCase) {
        AppLog.logWarning("SmartChat:NgnSipService", "Enter triggerConfigPullForErrorCase");

        new Thread(new Runnable() {
            @Override
            public void run() {
                ConfigPullManager.getInstance().handleActivationVersionError(errorCase);
            }
        }).start();
    }

    private static float elapsedMinutes(long startTime) {
        long endTime = System.currentTimeMillis();
        long elapsedTime = endTime - startTime;
        // Float division keeps fractions: 90,000 ms gives 1.5 minutes.
        float elapsedTimeMin = (float) elapsedTime / (60 * 1000);
        AppLog.logWarning("SmartChat:NgnSipService", "elapsedTimeMin: " + elapsedTimeMin);

        return elapsedTimeMin;
    }

    /**
     * The analytics event goes out before exit. Any exception from it is swallowed so the exit
     * still happens.
     */
    private static void terminateApp() {
        String terminateAppStatusFlag = "Y";
        try
        {
            AppLog.logWarning("SmartChat:NgnSipService", "Sending Analytics event for App terminated due to multiple Config Pull");
            AnalyticsUtil.onTerminateApp(terminateAppStatusFlag, EngineError.EngineErrorType.TOO_MANY_REG_FAILURES);
        }
        catch(Exception e)
        {
            AppLog.logVerbose("SmartChat:NgnSipService", "Exception in sending Analytics event for TerminateApp: " + e);
        }

        AppLibRegistry.AttachmentStreamReader.terminateApp(AppContext.getContext(), true);

        // Clears both 401 and 403 windows so the next run starts from zero.
        lastEventTime = 0;
        configPull401Count = 0;
        configPull403StartTimeMillis = 0;
        configPull403Count = 0;
    }

    public static int getPendingCount() {
        return analyticsRetryCount;
    }

    private static void updateConferenceCall(String leftParticipant, int currentparticipantCount,int conferenceType,int convCallId)
    {
        AppLog.logWarning("SmartChat:NgnSipService", "updateConferenceCall>> numberRemovedFromConference: " + leftParticipant + " currentparticipant: "+currentparticipantCount);

        // The analytics event is sent before the participant is removed. Both steps are skipped
        // when no conference session exists.
        if(NgnAVSession.getConferenceSession()!= null)
        {
            AppLog.logWarning("SmartChat:NgnSipService", "NgnAVSession.getConferenceSession().getId(): "+NgnAVSession.getConferenceSession().getId());
            try
            {
                AnalyticsUtil.onConfCallRemoved("NORMAL",leftParticipant,conferenceType,convCallId,1);
            }
            catch(RegistrationException e)
            {
                AppLog.logDebug("SmartChat:NgnSipService","onConfCallRemoved Analytics Exception");
                e.printStackTrace();
            }

            AppLibRegistry.AttachmentStreamReader.removeConferenceParticipant(NgnAVSession.getConferenceSession().getId(), leftParticipant);
            if (AppLog.isDebugBuild()) {
                showConferenceToast(leftParticipant, false /*isJoinConf*/);
            }
        }
        else
        {
            AppLog.logTrace("SmartChat:NgnSipService", "can't update conference since NgnAVSession.getConferenceSession() is NULL");
        }
    }

    private static void showConferenceToast(final String number, final boolean joined) {
        AppLog.logWarning("SmartChat:NgnSipService", "showToastForConferenceParticipant: number: " + number + " isJoinConf: " + joined);
        // Toasts are shown only when the log level is at least debug, on top of the debug-build
        // check at the caller.
        if (AppLog.getLogLevel() < AppLog.debugLevel) {
            AppLog.logDebug("SmartChat:NgnSipService", "showToastForConferenceParticipant return");
            return;
        }

        // Toast must be shown from a Looper thread, so it is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (joined) {
                    Toast.makeText(AppContext.getContext(), number + " has joined the conference", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AppContext.getContext(), number + " has exited the conference", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
	private static int pingTimer = 0;
	private static int refreshValue = 0;
	public static int activeNetworkType = -1;
	public static boolean registeredOverWlan = false;
	public static boolean registeredOverMobile = false;
	private static int lastEventCount;
    private static final String TAG = "SmartChat:NgnSipService";
    private static int pendingRequests;

		boolean isPidSupported(int pid) {
			boolean isValidPid = true;

			// Only pid values 64 and 0 are accepted; every other value returns false.
			if (pid != 64 && pid != 0) {
				AppLog.logDebug("SmartChat:NgnSipService",
						"isPidSupported : pid received not supported : " + pid);
				isValidPid = false;
			} else {
				AppLog.logWarning("SmartChat:NgnSipService",
						"isPidSupported : pid valid : " + pid);
				isValidPid = true;
			}

			return isValidPid;
		}

		public static void processPushData(byte[] pushData) {

			int pushDataLen = 0;

			AppLog.logDebug("SmartChat:NgnSipService",
					"processSMSDeliverPayloadContent : pushData : " + pushData);

			// A null pushData throws NullPointerException here. An empty array yields an empty
			// pdu.
			pushDataLen = pushData.length;
			AppLog.logDebug("SmartChat:NgnSipService", "pushDataLen : "
					+ pushDataLen);

			byte[] pduInfo = new byte[pushDataLen];
			int pduLen = 0;

			// Copy bytes up to the Content-Location marker (0x83) and then up to its null terminator.
			for (int i = 0; i < pushDataLen; i++) {

				AppLog.logDebug("SmartChat:NgnSipService",
						"pushData : "
								+ String.format("%02x", pushData[i] & 0xff));
				pduInfo[i] = pushData[i];
				pduLen++;

				// If no 0x83 byte occurs, the whole input is copied and pdu equals pushData.
				if (pduInfo[i] == (byte) 0x83) {

					AppLog.logDebug("SmartChat:NgnSipService",
							"Content Location Start Data Point");
					// The 0x00 terminator is copied and counted. If none follows, copying runs to
					// the end of the input.
					for (int j = i + 1; j < pushDataLen; j++) {

						AppLog.logDebug(
								"SmartChat:NgnSipService",
								"pushData : "
										+ String.format("%02x",
												pushData[j] & 0xff));
						pduInfo[j] = pushData[j];
						pduLen++;

						if (pduInfo[j] == (byte) 0x00) {
							AppLog.logDebug("SmartChat:NgnSipService",
									"Content Location End Data Point");
							break;
						}
					}
					// Bytes after the terminator are dropped. For {0x01, 0x83, 0x41, 0x00, 0x02},
					// pduLen is 4 and the trailing 0x02 is excluded.
					break;
				}
			}

			AppLog.logDebug("SmartChat:NgnSipService", "pduLen : " + pduLen);

			byte[] pdu = new byte[pduLen];
			System.arraycopy(pduInfo, 0, pdu, 0, pduLen);

			int connNetType = NetworkUtils.getActiveNetworkType();
			AppLog.logDebug("SmartChat:NgnSipService", "connNetType "
					+ connNetType);
			AnalyticsUtil.onMmsEvent(AnalyticsUtil.CallDirection.MT, connNetType);
			AppLog.logDebug("SmartChat:NgnSipService",
					"Analytical Recieved MMS over wifi  is Updated");

			AppLibRegistry.callbacks.handleMmsPush(AppContext.getContext(), pdu);

		}
   private static int retryCounter = 0;
   private static int failureCounter = 0;
    public static boolean registrationAttempted = false;
    public static String publicIdentity = null;
    public static String privateIdentity = null;
    public static boolean pushAttempted = false;
    public static boolean volteConfigured = false;
    public static String lastRegistrationPhrase = "";
    public static int registrationFailCount = 0;

        /**
         * Each byte becomes two lowercase hex digits, so the result is twice the input length. For
         * example, {0x0A, (byte)0xFF} gives "0aff", and an empty array gives "". The result is
         * also logged.
         */
        public static String toHexString(byte[] buffer) {
            StringBuilder stringBuffer = new StringBuilder();
            for (int i = 0; i < buffer.length; i++) {
                stringBuffer.append(String.format("%02x", buffer[i]));
            }
            String hexstring = stringBuffer.toString();
            AppLog.logInfo("SmartChat:NgnSipService", "hexstring = "+hexstring);
            return hexstring;

        }
    private static int sipErrorCounter = 0;

    public static boolean isDeviceIdle = false;
    // Keep-alive interval in seconds
    private static int keepAliveSeconds = 0;
    // Register refresh interval in seconds
    private static int refreshInterval = 0;
    private static int registrationCounter;
    public static boolean retryScheduled=false;

    /**
     * Handles the SIP events that the stack reports for this service.
     */
    public static class AlarmHandler {

        private static final ObservableMap<Integer, String> phraseCache = new ObservableMap<Integer, String>(true);

        private static boolean dialogFlag = false;

        private final SipService service;

        private AlarmHandler(SipService sipService) {
            service = sipService;
        }
		private static boolean activeDialogEventOccurred = false;

		/**
		 * Events without a base session are ignored, and the method returns 0 for every event.
		 */
		public int onDialogEvent(final DialogEvent e) {
			String phrase = e.getPhrase();
			final short code = e.getCode();
			NgnAVSession session;
			NgnSessionBase publicationSession;
			NgnSessionBase subscriptionSession;

			final SipSession baseSession = e.getBaseSession();
			if (baseSession != null) {
				final long id = baseSession.getId();
				final SipMessage message = e.getSipMessage();
				// The code reported by the event is used unless the stack attached a SIP response,
				// in which case the real SIP status code is logged and broadcast.
				short responseCode = code;
				if (message != null && message.isResponse()) {
					responseCode = message.getResponseCode();
				}

				AppLog.logWarning( "SmartChat:NgnSipService", String.format("OnDialogEvent (%d,%s,%d)", responseCode, phrase, id) );
				// Dispatch uses the event code, not the response code. In each case the register
				// session is checked first, then AV, publication and subscription sessions.
				switch( code )
				{
					case tsip_event_code_dialog_transport_error:
						AppLog.logDebug("SmartChat:NgnSipService", "tsip_event_code_dialog_transport_error");
						if( NgnAVSession.hasConnectedSession() )
						{
							final int connNetType = NetworkUtils.getActiveNetworkType();
							// The carrier-rules instance is fetched lazily and then kept in the
							// static field.
							if (SipService.carrierRules == null)
								SipService.carrierRules = AppLibRegistry.getAppInstance();
							// INVITE_TIMEOUT is recorded only while a call is connected. The flag
							// set next is consumed when the register dialog terminates, or when a
							// call ends during a handover.
							SipService.carrierRules.registerListener("INVITE_TIMEOUT", connNetType, AnalyticsRecord.EventType.MO);
							transportErrorOccurred = true;
							AppLog.logWarning("SmartChat:NgnSipService", "Transport error jitterBuffer: " + RegistrationRulesUtil.computeAvgJitter());
							AppLog.logWarning("SmartChat:NgnSipService", "Transport error packetloss: " + RegistrationRulesUtil.computeAvgPkLoss());
						}
						if( NgnSipService.registerSession != null &&
								NgnSipService.registerSession.getId() == id )
						{
							AppLog.logDebug( "SmartChat:NgnSipService", "Registration" );
							// The release is guarded by isHeld because releasing a wake lock that
							// is not held throws.
							if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
								AppLog.logWarning("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock released");
								registrationWakeLock.release();
							}
							earlyMediaEnabled = true;
							conferenceSubscribed = false;
						}
						break;
					case tsip_event_code_dialog_terminating:
						if (NgnSipService.registerSession != null && NgnSipService.registerSession.getId() == id) {
							AppLog.logDebug("SmartChat:NgnSipService", "tsip_event_code_dialog_terminating for register dialog received");
							NgnSipService.registerSession.setSessionState(SessionState.TERMINATING);
							elloCallAvailable = false;
							conferenceSubscribed = false;

							stopSubscribeRefreshTimer();
							stopWifiRpAckTimer();
							service.broadcastRegistrationEvent(new NgnRegistrationEventArgs(id, RegistrationEventType.UNREGISTRATION_INPROGRESS,
									code, phrase));
						} else if ((session = NgnAVSession.getSession(id)) != null) {

							final int connNetType = NetworkUtils.getActiveNetworkType();
							AppLog.logDebug("SmartChat:NgnSipService", "connNetType is " + connNetType);
							try {
								AppLog.logDebug("SmartChat:NgnSipService", "WiFiCallEnd Analytics");
								if (SipService.carrierRules == null)
									SipService.carrierRules = AppLibRegistry.getAppInstance();

								CallState state = session.getCallState();
								AppLog.logDebug("SmartChat:NgnSipService", "Session state" + state);
								if (state == CallState.INPROGRESS) {
									AppLog.logDebug("SmartChat:NgnSipService", "WiFiCallEnd due to call disconnected from Mo side when wifi call is in progress state ");
									SipService.carrierRules.registerListener("FAILED_" + responseCode, connNetType, AnalyticsRecord.EventType.MO);
								} else if (state == CallState.INCALL ||
										state == CallState.REMOTEHOLD ||
										state == CallState.HOLD ||
										state == CallState.HOLD_INPROGRESS ||
										state == CallState.TERMINATING) {
									final int avgJitter = RegistrationRulesUtil.computeAvgJitter();
									final int packetLoss = RegistrationRulesUtil.computeAvgPkLoss();
									AppLog.logDebug("SmartChat:NgnSipService", "WiFiCallEnd Due to Handover triggered avgJitter: " + avgJitter);
									AppLog.logDebug("SmartChat:NgnSipService", "WifiCallAnalytics UI term packetLoss: " + packetLoss);
									AppLog.logDebug("SmartChat:NgnSipService", "WiFiCallEnd due to 200 OK response for BYE sent avgJitter: " + avgJitter);
									// The call is classed HANDOVER when a handover was triggered
									// and NORMAL otherwise.
									final String callCClass = HandoverUtil.isHandoverTriggered() ? "HANDOVER" : "NORMAL";
									if (session.incomingCall)
										SipService.carrierRules.scheduleEvent(session.wifiCallEventId, callCClass, packetLoss, avgJitter, AnalyticsUtil.CallDirection.MT, connNetType);
									else
										SipService.carrierRules.scheduleEvent(session.wifiCallEventId, callCClass, packetLoss, avgJitter, AnalyticsUtil.CallDirection.MO, connNetType);
								}
							} catch (RegistrationException exception) {
								AppLog.logDebug("SmartChat:NgnSipService", "onWiFiCallEnd Analytics Exception");
								exception.printStackTrace();
							}
							session.setSessionState(SessionState.TERMINATING);
							session.onStateChanged(CallState.TERMINATING);
							service.broadcastInviteEventWithSipCode(new NgnInviteEventArgs(id, EventType.TERMWAIT, session.getMediaType(), phrase), responseCode);
						} else if ((publicationSession = PublicationManager.getPublication(id)) != null) {
							publicationSession.setSessionState(SessionState.TERMINATING);
							service.broadcastPublicationEvent(new NgnPublicationEventArgs(id,
									PublicationEventType.UNPUBLICATION_INPROGRESS, code, phrase));
						} else if ((subscriptionSession = ConferenceDialog.getSubscription(id)) != null) {
							subscriptionSession.setSessionState(SessionState.TERMINATING);
							service.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(id,
									SubscriptionEventType.UNSUBSCRIPTION_INPROGRESS, code, phrase,
									null, null, ((ConferenceDialog) subscriptionSession).getEventType()));
						}
						break;

					case tsip_event_code_dialog_connecting:
						if (NgnSipService.registerSession != null && NgnSipService.registerSession.getId() == id) {
							NgnSipService.registerSession.setSessionState(SessionState.CONNECTING);
							service.broadcastRegistrationEvent(new NgnRegistrationEventArgs(id,
									RegistrationEventType.REGISTRATION_INPROGRESS, code, phrase));
						} else if ((session = NgnAVSession.getSession(id)) != null) {
							session.setSessionState(SessionState.CONNECTING);
							session.onStateChanged(CallState.INPROGRESS);

							AppLog.logWarning( "SmartChat:NgnSipService", "InviteState.INPROGRESS callCategory" + session.getCallIndex() );
							service.broadcastInviteEvent(new NgnInviteEventArgs(id, EventType.INPROGRESS,
									session.getMediaType(), phrase),
									responseCode, session.getRemotePartyUri(), session.getCallIndex());
						} else if ((publicationSession = PublicationManager.getPublication(id)) != null) {
							publicationSession.setSessionState(SessionState.CONNECTING);
							service.broadcastPublicationEvent(new NgnPublicationEventArgs(id,
									PublicationEventType.PUBLICATION_INPROGRESS, code, phrase));
						} else if ((subscriptionSession = ConferenceDialog.getSubscription(id)) != null) {
							subscriptionSession.setSessionState(SessionState.CONNECTING);
							service.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(id,
									SubscriptionEventType.SUBSCRIPTION_INPROGRESS, code, phrase,
									null, null, ((ConferenceDialog) subscriptionSession).getEventType()));
						}
						break;

					case tsip_event_code_dialog_connected:
						Engine.initPlugins();
						final boolean useKeepAlive = Engine.initPlugins().getConfig().getBoolean("NETWORK_USE_KEEPALIVE", NgnConfigKeys.networkUseKeepalive);

						// The periodic refresh is matched by phrase before the register session
						// id, so a refresh only updates the timers and the wake lock and never
						// reruns the first-registration setup below.
						if (phrase.equalsIgnoreCase("Periodic SIP Register")) /*For periodic registration*/ {
							AppLog.logDebug("SmartChat:NgnSipService", "Read the refresh value");
							// The refresh value is in seconds and the timers take milliseconds;
							// for example, 600 becomes 600000.
							refreshValue = message.getRefreshValue();
							TimerHandler.getInstance().updateRegRefreshInterval(refreshValue * 1000);

							if (useKeepAlive && !NgnSipService.sipConfig.getTransport().contains("UDP")) /* keep alive below 21 sec is raised to 20 sec, none falls back to the ping timer */ {
								int keepAlive1 = message.getKeepAlive();
								AppLog.logDebug("SmartChat:NgnSipService", "message.keepalive in case of periodicReg : " + keepAlive1);
								// Keep-alive values from 1 to 20 are raised to 20, while 0,
								// negatives and exactly 21 fall back to the configured ping timer;
								// values above 21 are kept. Examples: 15 becomes 20, 21 becomes
								// the ping timer, 30 stays 30.
								if (keepAlive1 <= 21) {
									if (keepAlive1 > 0 && keepAlive1 < 21) {
										keepAlive1 = 20;
									} else {
										keepAlive1 = service.configStore.getInt2("NETWORK_PING_TIMER", NgnConfigKeys.networkPingTimer);
									}
								}

								pingTimer = keepAlive1;
								AppLog.logDebug("SmartChat:NgnSipService", "Sending keep alive after periodic reg pingTimer = " + pingTimer);

								TimerHandler.getInstance().updateKeepAliveInterval(pingTimer * 1000);
							}
							if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
								AppLog.logDebug("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
								registrationWakeLock.release();
							}
						} else if (NgnSipService.registerSession != null && NgnSipService.registerSession.getId() == id) {
							if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
								AppLog.logDebug("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
								registrationWakeLock.release();
							}
							NgnSipService.registerSession.setSessionState(SessionState.CONNECTED);
							// The registration under way (NgnSipService.registerHandle) has ended.
							dialogConnected = false;
							if (RemoteTestUtil.isRemoteTestInProgress()) {
								RemoteTesterReporter.report("Registered");
							}
							elloCallAvailable = true;
							if (RegistrationRulesUtil.getIntfType() == RegistrationRulesUtil.InterfaceType.TYPE_WLAN) {
								registeredOverWlan = true;
								AppLog.logDebug("SmartChat:NgnSipService", "App is Registered On Wifi ");
								registeredOverMobile = false;
								NetworkUtils.onWifiRegistered();
							} else {
								registeredOverMobile = true;
								AppLog.logDebug("SmartChat:NgnSipService", "App is Registered On Cellular ");
								registeredOverWlan = false;
							}
							// A successful registration clears all error counters and the 403
							// config-pull window, so later failures are counted from zero.
							autoAnswerEnabled = false;
							conferenceSubscribed = false;
							error404Count = 0;
							error401Count = 0;
							error403Count = 0;
							activeCallCount = 0;
							lastEventTime = 0;
							lastEventCount = 0;
							configPull403StartTimeMillis = 0;
							configPull403Count = 0;
							// After a successful registration the retry interval goes back to 5000
							// ms.
							TimerHandler.getInstance().updateRegRetryInterval(5000);
							NgnSipService.updatePcscfAddress();
							RegistrationRulesUtil.updateRegistrationStatus();

							service.broadcastRegistrationEvent(new NgnRegistrationEventArgs(id,
									RegistrationEventType.REGISTRATION_OK, responseCode, phrase));
							getPendingCount();
							refreshValue = message.getRefreshValue();
							TimerHandler.getInstance().manageRegisterRefreshTimer(true, refreshValue * 1000);

							// The contact is built as host:port followed by the active route, or
							// by ";lr" when there is none; for example "host:5060;lr".
							if (activeRoute != null) {
								contactUri = NgnSipService.sipConfig.getPcscfHost() + ":" + NgnSipService.sipConfig.getPcscfPort() + ";" + activeRoute;
							} else {
								contactUri = NgnSipService.sipConfig.getPcscfHost() + ":" + NgnSipService.sipConfig.getPcscfPort() + ";lr";
							}

							if (useKeepAlive && !NgnSipService.sipConfig.getTransport().contains("UDP")) {
								// Same clamp as for a periodic refresh: 1 to 20 becomes 20, 0,
								// negatives or 21 use NETWORK_PING_TIMER, and anything above 21 is
								// used unchanged.
								int keepAlive1 = message.getKeepAlive();
								AppLog.logDebug("SmartChat:NgnSipService", "message.keepalive " + keepAlive1);
								if (keepAlive1 <= 21) {
									if (keepAlive1 > 0 && keepAlive1 < 21) {
										keepAlive1 = 20;
									} else {
										keepAlive1 = service.configStore.getInt2("NETWORK_PING_TIMER", NgnConfigKeys.networkPingTimer);
									}
								}
								pingTimer = keepAlive1;
								AppLog.logDebug("SmartChat:NgnSipService", "Sending keep alive = " + pingTimer);
								// The first registration starts the keep-alive timer, while
								// periodic refreshes only change its interval.
								TimerHandler.getInstance().manageKeepAlive(true, pingTimer * 1000);
							}
							onRegisterDialogConnected(message);
						} else if ((session = NgnAVSession.getSession(id)) != null) {
							// A connected event with this phrase leaves the call state as it is.
							// The break also skips AnalyticsEvents.logAppRegister below.
							if (phrase.equalsIgnoreCase("Trigger Handover")) {
								break;
							} else
							{
								session.setSessionState(SessionState.CONNECTED);
								session.onStateChanged(CallState.INCALL);
								String remoteParty = null;
								if (TextUtils.isEmpty(session.getCallerId()) && session.incomingCall && session.getCallIndex() == 2) {
									AppLog.logWarning("SmartChat:NgnSipService", " SET  PRIAVTE_NUMBER_STRING : " + session.getCallerId());
									remoteParty = AppLibRegistry.AttachmentStreamReader.getPrivateNumber();
								} else {
									remoteParty = session.getRemotePartyUri();
								}

								RegistrationRulesUtil.updateRSSIPollInterval(RegistrationRulesUtil.sampleIntervalMs);
								AppLog.logWarning("SmartChat:NgnSipService", "mySession.getRemotePartyUri() : " + remoteParty + " myAVSession.sessionID " + session.getId() + " callCategory " + session.getCallIndex());
								service.broadcastInviteEvent(new NgnInviteEventArgs(id, EventType.CONNECTED,
										session.getMediaType(), phrase),
										responseCode, remoteParty, session.getCallIndex());
							}
						} else if ((publicationSession = PublicationManager.getPublication(id)) != null) {
							publicationSession.setSessionState(SessionState.CONNECTED);
							service.broadcastPublicationEvent(new NgnPublicationEventArgs(id,
									PublicationEventType.PUBLICATION_OK, responseCode, phrase));
						} else if ((subscriptionSession = ConferenceDialog.getSubscription(id)) != null) {
							subscriptionSession.setSessionState(SessionState.CONNECTED);
							service.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(id,
									SubscriptionEventType.SUBSCRIPTION_OK, responseCode, phrase,
									null, null, ((ConferenceDialog) subscriptionSession).getEventType()));
						}
						// This runs for every connected dialog, including calls, publications and
						// subscriptions, not only registration. Only the handover break above
						// skips it.
						AnalyticsEvents.logAppRegister2();
						break;

					case tsip_event_code_dialog_terminated:
						if (NgnSipService.registerSession != null && NgnSipService.registerSession.getId() == id) // Registration/De-Registration
						{
							AppLog.logDebug("SmartChat:NgnSipService", "Registration/De-Registration");
							if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
								AppLog.logWarning("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock " + " released");
								registrationWakeLock.release();
							}
							// The state must be read before it is overwritten with TERMINATED,
							// because the decision about stopping the stack further down depends
							// on it.
							final SessionState previousState = NgnSipService.registerSession.getSessionState();
							NgnSipService.registerSession.setSessionState(SessionState.TERMINATED);
							// The registration or deregistration under way has ended.
							dialogConnected = false;
							stackStarted = false;
							if (RemoteTestUtil.isRemoteTestInProgress()) {
								RemoteTesterReporter.report("Deregistered");
							}
							stopSubscribeRefreshTimer();
							stopKeepAliveAlarm();
							stopKeepAliveTimeout();
							stopRegRefreshTimer();
							stopIpsecDpdTimer();

							RegistrationRulesUtil.resetStatsIndices();

							CallControl.ussdCall = false;
							conferenceSubscribed = false;
							elloCallAvailable = false;
							final int connNetType = NetworkUtils.getActiveNetworkType();
							// The transport-error flag is used only once: it is cleared here and
							// every remaining AV session gets an ABNORMAL end event with fixed
							// loss and jitter of 1. A handover in progress suppresses this.
							if (transportErrorOccurred && !HandoverUtil.isHandoverTriggered())/*Sending death analytics event on Transport Error on Register*/ {
								transportErrorOccurred = false;
								for (int i = 0; i < NgnAVSession.getSessionCount(); i++) {
									session = NgnAVSession.getSessionAt(i);
									if (session != null) {
										AppLog.logDebug("SmartChat:NgnSipService", "connNetType" + connNetType);

										try {
											AppLog.logDebug("SmartChat:NgnSipService", "WiFiCallEnd due to transport error , when wifi call is in Connected state");
											if (SipService.carrierRules == null)
												SipService.carrierRules = AppLibRegistry.getAppInstance();
											if (session.incomingCall)
												SipService.carrierRules.scheduleEvent(session.wifiCallEventId, "ABNORMAL", 1, 1, AnalyticsUtil.CallDirection.MT, connNetType);
											else
												SipService.carrierRules.scheduleEvent(session.wifiCallEventId, "ABNORMAL", 1, 1, AnalyticsUtil.CallDirection.MO, connNetType);
										} catch (RegistrationException exception) {
											AppLog.logDebug("SmartChat:NgnSipService", "onWiFiCallEnd Analytics Exception");
											exception.printStackTrace();
										}
									}
								}
							}
							RegistrationRulesUtil.updateRegistrationStatus();

							service.broadcastRegistrationEvent(new NgnRegistrationEventArgs(id, RegistrationEventType.UNREGISTRATION_OK,
									responseCode, phrase));
							AppLog.logDebug("SmartChat:NgnSipService", "Deregistered: call markAllOutboxSmsAsFailed ");
							if (conferenceDialog != null) {
								conferenceDialog.markAllOutboxSmsAsFailed();
								conferenceDialog = null;
							}

							if (earlyMediaActive) {
								autoAnswerEnabled = true;
								earlyMediaActive = false;
							}
							RegistrationRulesUtil.resetRegResFeatureTags();
							elloCallAvailable = false;
							// previousState was read before TERMINATED was set. If the
							// registration had been connected and calls remain, the stack is left
							// running until the calls end; otherwise it is stopped now.
							if (previousState.equals(SessionState.CONNECTED) && NgnAVSession.getSessionCount() != 0) {
								AppLog.logDebug("SmartChat:NgnSipService", "periodic registration failed, wait for idle to stop the stack");
							} else {
								// The stop runs on its own thread so this dialog callback returns
								// without waiting for it, and it only fires while the stack is
								// STARTING or STARTED.
								new Thread(new Runnable() {
									@Override
									public void run() {
										if (NgnSipService.sipStack.getState() == NgnSipStack.StackState.STARTING || NgnSipService.sipStack.getState() == NgnSipStack.StackState.STARTED) {
											NgnSipService.sipStack.stop();
										}
									}
								}).start();
							}
						} else if (SmsSession.isPagerModeSession(id)) // PagerMode IM
						{
							AppLog.logDebug("SmartChat:NgnSipService", "PagerMode IM");
							SmsSession.endPagerSession(id);
						} else if ((session = NgnAVSession.getSession(id)) != null) {// Audio/Video/MSRP(Chat, FileTransfer)
							AppLog.logDebug("SmartChat:NgnSipService", "Audio/Video/MSRP(Chat, FileTransfer)");
							CarrierRules appContext1 = AppLibRegistry.getAppInstance();

							boolean isRowIdExist1 = NgnAVSession.isCallEventIdExist(session.wifiCallEventId);

							AppLog.logDebug("SmartChat:NgnSipService", "case Audio/Video/MSRP isRowIdExist: " + isRowIdExist1);
							// Two sessions at this point means one call of a call-waiting pair has
							// ended.
							if (NgnAVSession.getSessionCount() == 2){
								AppLog.logDebug("SmartChat:NgnSipService", "Call waiting call disconnected");
								stopCallWaitingTimer();
							}
							// If the call ends while a hold is still in progress, the call waiting
							// behind it would never be answered, so it is accepted here instead.
							if (session.getCallState() == CallState.HOLD_INPROGRESS) /* entered in race condition - handle here*/
							{
								AppLog.logDebug("SmartChat:NgnSipService", "Entered in race condition");
								NgnAVSession callWaitingSession = NgnAVSession.getCallWaitingSession();
								if (callWaitingSession != null) {
									AppLog.logWarning("SmartChat:NgnSipService", "Accept call waiting after hold success");
									callWaitingSession.acceptCall();
								}
							}

							try {
								AppLog.logDebug("SmartChat:NgnSipService", "WiFiCallEnd Analytics");
								final int connNetType = NetworkUtils.getActiveNetworkType();

								AppLog.logDebug("SmartChat:NgnSipService", "connNetType" + connNetType);
								CallState state = session.getCallState();
								AppLog.logDebug("SmartChat:NgnSipService", "Session state" + state);
								if (carrierRules == null)
									carrierRules = AppLibRegistry.getAppInstance();
								// During a handover the end event is always recorded as MO with
								// network type 1, whatever the session's direction was.
								if (HandoverUtil.isHandoverTriggered()) {
									transportErrorOccurred = false;

									final int avgJitter = RegistrationRulesUtil.computeAvgJitter();
									final int packetLoss = RegistrationRulesUtil.computeAvgPkLoss();
									AppLog.logDebug("SmartChat:NgnSipService", "WiFiCallEnd Due to Handover triggered avgJitter: " + avgJitter);
									AppLog.logDebug("SmartChat:NgnSipService", "WifiCallAnalytics UI term packetLoss: " + packetLoss);
									carrierRules.scheduleEvent(session.wifiCallEventId, "HANDOVER", packetLoss, avgJitter, AnalyticsUtil.CallDirection.MO, 1);

									RegistrationRulesUtil.onNotifyDeactivated();
								} else if (state == CallState.RINGING ||
										state == CallState.INPROGRESS
										|| state == CallState.EARLY_MEDIA) {
									AppLog.logDebug("SmartChat:NgnSipService", "WiFiCall Failed recieved 4xx/5xx/6xx ,when wifi call is in Ringing/Progess state/EarlyMedia: Call Counts ---" + CallControl.callCount);
									// More than two calls means the failure belongs to a three-way
									// conference rather than a plain MO call.
									if (CallControl.callCount > 2) {
										AppLog.logDebug("SmartChat:NgnSipService", "Conference Call Failed");
										carrierRules.registerListener("FAILED_" + responseCode, connNetType, AnalyticsRecord.EventType.THREE_WC);
									} else
										carrierRules.registerListener("FAILED_" + responseCode, connNetType, AnalyticsRecord.EventType.MO);
								} else if (state == CallState.INCALL ||
										state == CallState.HOLD ||
										state == CallState.HOLD_INPROGRESS ||
										state == CallState.REMOTEHOLD) {
									final int avgJitter = RegistrationRulesUtil.computeAvgJitter();
									final int packetLoss = RegistrationRulesUtil.computeAvgPkLoss();
									AppLog.logDebug("SmartChat:NgnSipService", "WiFiCallEnd Due to Handover triggered avgJitter: " + avgJitter);
									AppLog.logDebug("SmartChat:NgnSipService", "WifiCallAnalytics UI term packetLoss: " + packetLoss);
									AppLog.logDebug("SmartChat:NgnSipService", "WiFiCallEnd due to 200 OK response for BYE recieved avgJitter: " + avgJitter + " isRowIdExist: " + isRowIdExist1);
									// An end event is written only when no analytics row exists
									// yet for this call event id. An incoming call that was never
									// pending is logged as FAILED.
									if (!isRowIdExist1) {
										if (session.incomingCall) {
											if (!mtCallPending)
												carrierRules.registerListener("FAILED", connNetType, AnalyticsRecord.EventType.MT);
											else
												carrierRules.scheduleEvent(session.wifiCallEventId, "NORMAL", packetLoss, avgJitter, AnalyticsUtil.CallDirection.MT, connNetType);
										} else
											carrierRules.scheduleEvent(session.wifiCallEventId, "NORMAL", packetLoss, avgJitter, AnalyticsUtil.CallDirection.MO, connNetType);
									}
									mtCallPending = false;
								}
							} catch (RegistrationException exception) {
								AppLog.logDebug("SmartChat:NgnSipService", "onWiFiCallEnd Analytics Exception");
								exception.printStackTrace();
							}
							// The session is marked TERMINATED before its direction and call time
							// are copied, and those copies feed the final broadcast.
							session.setSessionState(SessionState.TERMINATED);
							session.onStateChanged(CallState.TERMINATED);
							final boolean isMTVoiceCall = session.incomingCall;
							final long mCallTime = session.getSessionTime();
							AppLog.logWarning("SmartChat:NgnSipService", " myAVSession.getCallerId(): " + session.getCallerId());
							AppLog.logWarning("SmartChat:NgnSipService", " myAVSession.isMTVoiceCall: " + session.incomingCall);
							AppLog.logWarning("SmartChat:NgnSipService", " myAVSession.isMTVoiceCall: " + isMTVoiceCall);
							String remoteParty = null;
							// An incoming call with an empty caller id and call index 2 is shown
							// with the private-number string instead of its URI.
							if (TextUtils.isEmpty(session.getCallerId()) && isMTVoiceCall && session.getCallIndex() == 2) {
								AppLog.logWarning("SmartChat:NgnSipService", " SET  PRIAVTE_NUMBER_STRING : " + session.getCallerId());
								remoteParty = AppLibRegistry.AttachmentStreamReader.getPrivateNumber();
							} else {
								remoteParty = session.getRemotePartyUri();
							}
							AppLog.logWarning("SmartChat:NgnSipService", "myAvSession.getRemotePartyUri() : " + remoteParty + " myAvSession.getSessionId" + session.getId());
							String ownNumber = TelephonyUtils.getConferenceUri();
							// A remote party that is neither the conference URI nor the own number
							// is handled as a 1-1 call; otherwise the conference legs are torn
							// down.
							if (!remoteParty.equalsIgnoreCase(conferenceUri) && !remoteParty.equalsIgnoreCase(ownNumber)) {
								AppLog.logWarning("SmartChat:NgnSipService", "Recived Bye for 1-1 normal call " + session.wifiCallEventId);
								CallState state = session.getCallState();
								int nSize = NgnAVSession.getSessionCount();
								AppLog.logDebug("SmartChat:NgnSipService", "Session state and size" + state + nSize);
								NgnAVSession holdCall = NgnAVSession.getHoldCallSession();
								// A held call is resumed automatically only when auto-resume is
								// enabled, the code is 903, and the end was not caused by an
								// incoming BYE.
								if (holdCall != null && appContext1.isAutoResumeEnabled() && responseCode == 903
										&& !phrase.equalsIgnoreCase("Incoming BYE")) {
									AppLog.logDebug("SmartChat:NgnSipService", "resuming the call");
									holdCall.resumeCall();
									holdCall.onStateChanged(CallState.RESUME_INPROGRESS);
								}
								// With other sessions still present, the end event is written with
								// MT direction.
								if (nSize > 1) {
									/* Start SessionEnd analytics event */
									final int connNetType = NetworkUtils.getActiveNetworkType();
									final int avgJitter = RegistrationRulesUtil.computeAvgJitter();
									final int packetLoss = RegistrationRulesUtil.computeAvgPkLoss();
									AppLog.logDebug("SmartChat:NgnSipService", "  avgJitter: " + avgJitter);
									final String callClass = HandoverUtil.isHandoverTriggered() ? "HANDOVER" : "NORMAL";
									try {
										carrierRules.scheduleEvent(session.wifiCallEventId, callClass, packetLoss, avgJitter, AnalyticsUtil.CallDirection.MT, connNetType);
									} catch (RegistrationException exception) {
										exception.printStackTrace();
									}

								}
								if (nSize == 1) {
									NgnAVSession secondaryAVSession = NgnAVSession.getConferenceSession();
									if (secondaryAVSession != null && secondaryAVSession.getCallState() != CallState.TERMINATING) {
										AppLog.logWarning("SmartChat:NgnSipService", "Received BYE for both first and second calls");

									}
								}
							} else {
								AppLog.logDebug("SmartChat:NgnSipService", "terminate for merge call");
								final int avgJitter = RegistrationRulesUtil.computeAvgJitter();
								final int packetLoss = RegistrationRulesUtil.computeAvgPkLoss();
								AppLog.logDebug("SmartChat:NgnSipService", "avgJitter" + avgJitter);
								AppLog.logDebug("SmartChat:NgnSipService", "pkLoss" + packetLoss);
								final int connNetType = NetworkUtils.getActiveNetworkType();
								AppLog.logDebug("SmartChat:NgnSipService", "connNetType" + connNetType);
								NgnAVSession secondaryAVSession = NgnAVSession.getConferenceSession();
								if (secondaryAVSession != null) {
									final String callId = secondaryAVSession.callId;
									try {
										AnalyticsUtil.onConfCallEnd("NORMAL", callId, packetLoss, avgJitter, connNetType);
									} catch (RegistrationException exception) {
										AppLog.logVerbose("SmartChat:NgnSipService", "onConfCallEnd Analytics Exception");
										exception.printStackTrace();
									}
								}

								AppLog.logWarning("SmartChat:NgnSipService", "NgnAVSession.connected_ConfMember.size()" + NgnAVSession.connectedConfMembers.size());
								// With more than two connected members the whole conference is
								// hung up; with fewer, the path used when a conference failed is
								// taken instead.
								if (NgnAVSession.connectedConfMembers.size() > 2)
									NgnAVSession.hangupConferenceLegs();
								else
									NgnAVSession.hangupConfCallLegsOnConfFail();
								if (null != NgnAVSession.conferenceMembers) {
									// Both collections are locked on themselves while being
									// cleared. Observers are removed before the entries, so nobody
									// is notified about the clearing.
									synchronized (NgnAVSession.conferenceMembers) {
										NgnAVSession.conferenceMembers.deleteObservers(); // removes all observers
										NgnAVSession.conferenceMembers.entries().clear(); // removes all entries
									}
								}
								if (null != NgnAVSession.connectedConfMembers)
								{
									synchronized (NgnAVSession.connectedConfMembers) {
										NgnAVSession.connectedConfMembers.clear();
									}
								}
								NgnAVSession.releaseSession(session);

							}
							int nSize = NgnAVSession.getSessionCount();
							AppLog.logWarning("SmartChat:NgnSipService", " AVSession.getSize() " + nSize);
							// Music playback is resumed only after the last session is gone and
							// only if this session had a handout pending.
							if (nSize == 0) {
								if( session.handoutPending) {
									AppLog.logWarning("SmartChat:NgnSipService", "  music resume ");
									Intent mIntentPlay = new Intent("com.android.music.musicservicecommand");
									mIntentPlay.putExtra("command", "play");
									AppContext.getContext().sendBroadcast(mIntentPlay);
								} else {
									AppLog.logWarning("SmartChat:NgnSipService", "  music no need to resume ");
								}
							}
							if (RemoteTestUtil.isRemoteTestInProgress()) {
								NgnAVSession.releaseSession(session);

							}
							// USSD sessions end here. The session is released, a USSD response is
							// broadcast, and the case breaks out, so no TERMINATED invite event is
							// sent for them.
							if (session.ussdMode) {
								AppLog.logWarning("SmartChat:NgnSipService", "Terminated came for USSD code: " + responseCode);
								NgnAVSession.releaseSession(session);

								// Any code of 299 or above counts as a failure except 903. For
								// example, 200 and 903 go on to parse the body, while 486 is
								// reported as Failure with no content.
								if (responseCode >= 299 && responseCode != 903) {
									service.broadcastUssdResponse(null, MessageType.Failure, responseCode);
									break;
								}

								final byte[] content = message.getSipContent();
								if (content == null || content.length == 0) {
									AppLog.logDebug("SmartChat:NgnSipService", "Invalid MESSAGE");
									service.broadcastUssdResponse(null, MessageType.Failure, responseCode);
									break;
								}

								// NUL bytes in the USSD body are turned into line feeds
								final byte[] contentArray = new byte[content.length];
								int j = 0;
								for (int i = 0; i < content.length; i++) {
									if (content[i] == 0x00) {
										contentArray[j] = 0x0A;
										j++;
									} else {
										contentArray[j] = content[i];
										j++;
									}
								}
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								baos.write(contentArray, 0, contentArray.length);
								// Converting the stream to a string this way decodes the bytes
								// with the platform default charset.
								String USSDResponse = new String("" + baos);
								AppLog.logWarning("SmartChat:NgnSipService", "Response XML: " + USSDResponse);
								service.broadcastUssdResponse(USSDResponse, MessageType.Success, responseCode);
								break;
							}
							service
									.broadcastInviteEventWithCallTime(new NgnInviteEventArgs(id, EventType.TERMINATED
											, session.getMediaType(), phrase),
											responseCode, remoteParty, session.getCallIndex(), isMTVoiceCall, mCallTime);

						}
						else if ((publicationSession = PublicationManager.getPublication(id)) != null)// Publication
						{
							AppLog.logDebug("SmartChat:NgnSipService", "Publication");
							NgnSessionBase.SessionState previousState = publicationSession.getSessionState();
							publicationSession.setSessionState(NgnSessionBase.SessionState.TERMINATED);

							// A publication that was TERMINATING ended as requested; any other end
							// means publishing failed.
							service.broadcastPublicationEvent(new NgnPublicationEventArgs(id,
									(previousState == NgnSessionBase.SessionState.TERMINATING) ? PublicationEventType.UNPUBLICATION_OK
											:
											PublicationEventType.PUBLICATION_NOK, responseCode, phrase));
						}
						else if ((subscriptionSession =
								ConferenceDialog.getSubscription(id)) !=
								null)// Subscription
						{
							AppLog.logDebug("SmartChat:NgnSipService", "Subscription");
							NgnSessionBase.SessionState previousState = subscriptionSession.getSessionState();
							subscriptionSession.setSessionState(NgnSessionBase.SessionState.TERMINATED);
							service.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(id,
									(previousState ==
											NgnSessionBase.SessionState.TERMINATING) ?
											SubscriptionEventType.UNSUBSCRIPTION_OK
											: SubscriptionEventType.SUBSCRIPTION_NOK, responseCode, phrase,
									null, null, ((ConferenceDialog) subscriptionSession).getEventType()));

							// A lost reg subscription restarts the stack
							ConferenceDialog subscription =
									ConferenceDialog.getSubscription(id);
							AppLog.logDebug("SmartChat:NgnSipService", "Subscription eventType = " + subscription.getEventType());
							// A lost Reg subscription restarts the stack only if it was connected
							// with no calls left, or if it was still connecting. The restart is
							// skipped when early media is active at the moment the thread runs.
							if (subscription.getEventType() == ConferenceDialog.DialogState.Reg && (previousState.equals(SessionState.CONNECTED) && NgnAVSession.getSessionCount() == 0 || previousState.equals(SessionState.CONNECTING))) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										if (!earlyMediaActive) {
											Engine.initPlugins().getStackSettings().startStack();
										}
									}
								}).start();

							}
						} else if (SmsSession.findSession(id) != null) {
							AppLog.logDebug("SmartChat:NgnSipService", "NgnMessagingSession 3GPP");
							SmsSession.endPagerSession(id);
						}
						break;

					default:
						break;
				}
			}

			return 0;
		}

		public int onRegistrationEvent(final RegistrationEvent event) {
			final tsip_register_event_type_t type = event.getType();
			final String phrase = event.getPhrase();
			final SipSession inSession = event.getBaseSession();
			final short code = event.getCode();
			String delUri = null;

			// Events without a base session are ignored and still return 0.
			if (inSession != null) {
				final long id = inSession.getId();
				final SipMessage msg = event.getSipMessage();

				AppLog.logWarning("SmartChat:NgnSipService", "OnRegistrationEvent: "
						+ phrase);

				AppLog.logWarning("SmartChat:NgnSipService", "my code : " + code);

				switch (type) {
				case tsip_ao_register: {

					final String contactHeader = msg.getContactHeader();

					AppLog.logDebug("SmartChat:NgnSipService", "contactHeader : "
							+ contactHeader);
					/*
					 * Use twice the refresh value, in milliseconds, as the new
					 * expiry
					 */
					long expires = (long) (msg.getRefreshValue() * 1000);
					// The refresh value is scaled to milliseconds and then doubled. For example, a
					// refresh value of 1800 gives 1,800,000 ms, which doubles to 3,600,000 ms.
					expires = expires * 2;

					nextNonce = msg.getRegNextNonce();
					AppLog.logDebug("SmartChat:NgnSipService",
							"onRegistration nextNonce : " + nextNonce);
					RegistrationRulesUtil
							.updateRegResFeatureTags(contactHeader);
					if (code == 200) {
						AppLog.logWarning("SmartChat:NgnSipService",
								"Register response expire header: " + expires);

						// Any 200 sets REGISTRATION_STATUS to true, including a de-registration,
						// because this runs before the expiry check.
						Engine.initPlugins().getConfig()
								.putBoolean("REGISTRATION_STATUS", true);
						Engine.initPlugins().getConfig().commit();

						/*
						 * Reset the reconfiguration attempt counters
						 */
						ConfigPullManager.getInstance();
						ConfigPullManager.resetReconfigCounters();


						// An expiry of zero marks a de-registration. This break leaves the whole
						// switch case, so the P-Associated-URI, Service-Route and error-code
						// handling below are skipped as well.
						if (expires == 0) { // de-register case
							AppLog.logDebug("SmartChat:NgnSipService",
									"Wrongly entered here . its a DEREGISTER case Expires" + expires);
							break;
						} else if (contactHeader != null) {
							// Takes the URI from "sip:" up to the first ";" or ">", or to the end
							// of the header. For example, "<sip:user@host;transport=udp>" yields
							// "sip:user@host".
							int sipuri_startPos = contactHeader.indexOf("sip:");
							if (sipuri_startPos < 0) {
								AppLog.logDebug("SmartChat:NgnSipService",
										"No sip uri in contact header, so returning contactHeader : "
												+ contactHeader);
								break;
							}
							int sipUri_endPos = contactHeader.indexOf(";", sipuri_startPos);
							int sipUri_orPos = contactHeader.indexOf(">", sipuri_startPos);
							int sipUri_stopPos = contactHeader.length();
							if (sipUri_endPos >= 0) {
								sipUri_stopPos = Math.min(sipUri_stopPos, sipUri_endPos);
							}
							if (sipUri_orPos >= 0) {
								sipUri_stopPos = Math.min(sipUri_stopPos, sipUri_orPos);
							}
							String currentUri_In_contHeader = contactHeader
									.substring(sipuri_startPos, sipUri_stopPos);
							AppLog.logWarning("SmartChat:NgnSipService",
									"Sip uri present in contact: "
											+ currentUri_In_contHeader);
							// The expiry is stored as an absolute elapsedRealtime value, so
							// changes to the wall clock do not move it.
							if (!elloCallAvailable) {
								insertRegisteredUri(currentUri_In_contHeader,
										SystemClock.elapsedRealtime() + expires);

								Engine.initPlugins()
										.getConfig()
										.putString("REGISTERED_CURRENT_URI",
												currentUri_In_contHeader);
								Engine.initPlugins().getConfig().commit();
								AppLog.logWarning(
										"SmartChat:NgnSipService",
										"Sip uri present in perference is "
												+ Engine.initPlugins()
														.getConfig()
														.getString("REGISTERED_CURRENT_URI",
																currentUri_In_contHeader));

							} else if (elloCallAvailable && !earlyMediaActive) {
								updateRegisteredUri(currentUri_In_contHeader,
										SystemClock.elapsedRealtime() + expires);

							} else if (earlyMediaActive && elloCallAvailable) {

								delUri = Engine
										.initPlugins()
										.getConfig()
										.getString("REGISTERED_CURRENT_URI",
												currentUri_In_contHeader);
								if (delUri != null) {
									Cursor cursor = null;

									try {
										final ContentResolver resolver = AppContext.getContext()
												.getContentResolver();
										cursor = resolver.query(
												UriContract.RegCache.contentUri, null,
												null, null, null);

										if (cursor != null
												&& cursor.getCount() > 0) {
											// Every cached row whose sip_uri matches triggers its
											// own delete, so duplicate rows cause repeated calls.
											// Query errors are only logged, and the cursor is
											// always closed.
											while (cursor.moveToNext()) {
												if (delUri.equals(cursor.getString(cursor.getColumnIndex("sip_uri")))) {
													deleteRegisteredUri(delUri);
												}
											}
										}
									} catch (final Exception e) {
										AppLog.logVerbose("SmartChat:NgnSipService",
												e.toString());
									} finally {
										if (cursor != null)
											cursor.close();
									}
								} else {
									AppLog.logWarning("SmartChat:NgnSipService",
											"delUri is null");
								}
							}

						} else {
							AppLog.logDebug("SmartChat:NgnSipService",
									"Contact header is NULL , So returning contactHeader : "
											+ contactHeader);
							break;
						}

					}

					String associateUri = msg.getSipHeaderValue(
							"P-Associated-URI", 0);

					AppLog.logWarning("SmartChat:NgnSipService",
							"associateUri index 0 : " + associateUri);

					// The old header is removed before the new one is added, so only one
					// P-Preferred-Identity is sent. The angle brackets are stripped from the URI
					// first.
					if (associateUri != null) {
						Engine.initPlugins().getStackSettings().getConfig()
								.removeHeader("P-Preferred-Identity");
						associateUri = associateUri.replaceAll("<", "")
								.replaceAll(">", "");
						Engine.initPlugins().getStackSettings().getConfig()
								.addHeader("P-Preferred-Identity",
										associateUri);
					}

					if (associateUri != null) {
						String identity = associateUri.replaceAll("<", "")
								.replaceAll(">", "");
						if (!com.selnevan.ello.ngn.util.NgnStringUtils
								.isEmpty(identity)) {

							service.setDefaultIdentity(identity);

						}
					}

					String sipUri;
					int i=0;
					// Scans the P-Associated-URI values in order until one is missing. Only the
					// first value containing "sip:" is used, and values without it are passed
					// over.
					while (true) {
						final String temp = msg.getSipHeaderValue(
								"P-Associated-URI", i);
						if (temp == null) {
							break;
						} else {
							if (temp.contains("sip:")) {
								sipUri = temp.replaceAll("<", "").replaceAll(
										">", "");
								service.setDefaultSipUriIdentity(sipUri);

								// Broadcast the associated URI update
								final Intent pAUriUpdate = new Intent(
										"com.selnevan.ello.ACTION_P_ASSOCIATED_URI_UPDATE");
								AppContext.getContext().sendBroadcast(pAUriUpdate);

								// Store the user part of the P-Associated-URI
								int firstColon = sipUri.indexOf("+");
								int atTheRate = sipUri.indexOf("@");
								if (atTheRate != -1 && firstColon != -1
										&& firstColon < atTheRate) {
									Engine.initPlugins()
											.getConfig()
											.putStringFlag("USER_PART_PAI",
													sipUri.substring(firstColon,
															atTheRate), true);
								}
								break;
							}
						}
						i++;
					}
					
					// The stored route is replaced on every REGISTER response, including error
					// responses, and may become null.
					activeRoute = msg.getSipHeaderValue("Service-Route");

					AppLog.logWarning("SmartChat:NgnSipService", "service route value: "
							+ activeRoute);

					// Error codes are handled only after the identity and route fields have been
					// updated from the same response.
					if (code != 200) {
						AppLog.logWarning("SmartChat:NgnSipService",
								"Calling ProcessErrcodes");

						processErrorCodes(code, tsip_request_type_t.tsip_REGISTER, msg.getSipHeaderValue("Content-Type"), msg);
					}
					// A 403 also flags a re-registration. Both 403 and 408 are reported to
					// listeners as UNREGISTRATION_OK.
					if (code == 403) {
						reRegisterOnFailure = true;
						service.broadcastRegistrationEvent(new NgnRegistrationEventArgs(
								id, RegistrationEventType.UNREGISTRATION_OK,  code, phrase));
					}

					if (code == 408) {
						service.broadcastRegistrationEvent(new NgnRegistrationEventArgs(
								id, RegistrationEventType.UNREGISTRATION_OK, code, phrase));
					}

					break;
				}

				default:
					break;
				}
			}

			return 0;
		}

		public int onOptionsEvent(final OptionsEvent event) {
			final tsip_options_event_type_t type = event.getType();
			int result = 0;
			// Ownership of the session is taken here, so this handler is responsible for it from
			// this point.
			final OptionsSession session = event.takeSessionOwnership();
			switch (type) {
				case tsip_i_options:
					AppLog.logWarning("SmartChat:NgnSipService", "tsip_i_options ");
					if (session != null) {
						AppLog.logWarning("SmartChat:NgnSipService", "queuing options accept");

						// The accept is sent on a separate thread, so this callback returns before
						// the answer goes out.
						new Thread(new Runnable() {
							@Override public void run() {
								AppLog.logWarning("SmartChat:NgnSipService", "send options accept");
								session.accept();
							}
						}).start();
						// Returns -1 only when an accept has been queued. In every other case the
						// result stays 0.
						result = -1;
					} else {
						AppLog.logWarning("SmartChat:NgnSipService", "incoming options session is null");
					}
					break;
				default:
					break;
			}

			return result;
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
                                    stnNum = NumberUtils.extractNumber(sipUri);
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
                                    String addr = Engine.initPlugins().getConfig()
                                            .getString("configAcs_IDENTITY_IMPU", NgnConfigKeys.identityImpu);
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
                                            && RegistrationRulesUtil.RegResFeatureTags.mmtel) {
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
                                        || cSession.isUserBusy()) {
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

                                AvSessionBase sipService = NgnAVSession.createIncomingSession(Engine.initPlugins().getStackSettings().getConfig(),
                                        (CallSession) session, mediaType, sipMsg, callCat, caller);
                                boolean isPreconidtion = Engine.initPlugins().getConfig()
                                        .getBoolean("NETWORK_USE_PRECONDITION", NgnConfigKeys.networkUsePrecondition);
                                AppLog.logDebug(SipService.TAG, "isPreconidtion: " + isPreconidtion);

                                if (isPreconidtion) {
                                    if (!qosReserved) {

                                        int timeout = Engine.initPlugins().getConfig()
                                                .getInt2("NETWORK_QOS_UPDATE_TIMEOUT", NgnConfigKeys.networkQosUpdateTimeout);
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
                                            sipService = NgnAVSession.createIncomingSession(Engine.initPlugins().getStackSettings().getConfig(),
                                                    (CallSession) session, mediaType, sipMsg, callCat, caller);
                                        }
                                    }
                                } else {
                                    AppLog.logWarning(SipService.TAG, "Incoming Invite:IR- 92 Conference call & replacedHdr==> " + replacedHdr);
                                    session.accept();
                                    sipService = NgnAVSession.createIncomingSession(Engine.initPlugins().getStackSettings().getConfig(),
                                            (CallSession) session, mediaType, sipMsg, callCat, caller);
                                    sipService.pendingFlag = true;
                                    sipService.callInfo = referredByHdr;
                                }
                            }

                            sipService.setCallIndex(callCat);
                            sipService.setRemotePartyUri(caller);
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
                                long timerValue = (Engine.initPlugins().getConfig()
                                        .getInt2("configAcs_CALL_WAITING_TIME", NgnConfigKeys.callWaitingTime)) * 1000;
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
                                        carrierRules.registerListener("FAILED" + "_" + sStatusCode, NetworkUtils.getActiveNetworkType(),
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
                                    Engine.initPlugins().getPresenceSettings().stopRingBackTone();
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
                                        Engine.initPlugins().getPresenceSettings().stopRingBackTone();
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
                                if (carrierRules == null)
                                    carrierRules = AppLibRegistry.getAppInstance();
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
                                                        .create(Engine.initPlugins().getStackSettings().getConfig(), confId,
                                                                ConferenceDialog.DialogState.Conference);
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
                                                    stnString = NumberUtils.extractNumber(sipUri);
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
                                        Engine.initPlugins().getPresenceSettings().onMsmlDialogReceived();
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
                                        } else if (mContent.contains("200")) {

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
                                                    if (!CallControl.holdCall2(NgnAVSession.getConferenceSession().getId(),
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
                        CarrierRules carrierRules = AppLibRegistry.getAppInstance();
                        NgnAVSession avSession = NgnAVSession.getSession(session.getId());
                        if (avSession != null) {
                            try {
                                AnalyticsUtil.onCallHoldStatus(
                                        avSession.wifiCallEventId, true);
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
                            if (art != null && carrierRules.isResumeAfterHoldEnabled() && art.needsResume) {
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
                    CarrierRules carrierRules = AppLibRegistry.getAppInstance();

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
                        if (art != null && carrierRules.isResumeAfterHoldEnabled()) {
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
                                    AnalyticsUtil.onCallHoldStatus(
                                            avSession.wifiCallEventId, true);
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

      /**
       * Handles MESSAGE events from the stack: responses to our own MESSAGEs (tsip_ao_message) and
       * incoming MESSAGEs (tsip_i_message). It returns 0 except when session ownership cannot be
       * taken.
       */
      public int onMessagingEvent(MessagingEvent e) {
         tsip_message_event_type_t type = e.getType();
         ByteArrayOutputStream textContent = new ByteArrayOutputStream();
         AppLog.logWarning("SmartChat:NgnSipService", "OnMessagingEvent : type : " + type);
         switch(type) {
         case tsip_ao_message: {
            MessagingSession smsSession = e.getSession();
            SipMessage text3gpp = e.getSipMessage();
            short code = e.getCode();
            String toUriPhrase = e.getPhrase();
            // Used when the branch has no "." or "SUB", or is null.
            int intMr = SmsSession.lastMessageReference;
            AppLog.logWarning("SmartChat:NgnSipService", "OnMessagingEvent phrase: " + toUriPhrase);
            String branch;
            // A transport error carries no usable SIP message, so the branch is not read and stays
            // null.
            if(!toUriPhrase.equalsIgnoreCase("Transport_error")) {
               branch = text3gpp.getBranchValue();
               if(branch != null) {
                  // The message reference follows "." or "SUB" in the branch value
                  if(branch.contains(".") && !branch.contains("SUB")) {
                     // The message reference is the text after the first dot and must be all
                     // digits, or parseInt throws. Example: a branch ending ".17" gives 17.
                     intMr = Integer.parseInt(branch.substring(branch.indexOf(".") + 1, branch.length()));
                  }

                  AppLog.logDebug("SmartChat:NgnSipService", "OnMessageEvent: mrNum: " + intMr + "  retryAck: " + SipService.lastConnectionId);
                  if(branch.contains("SUB")) {
                     // Parsed after the dot case, so a "SUB" reference wins when both are present.
                     // Example: a branch ending "SUB42" gives 42, and its Call-ID is kept under
                     // 42.
                     intMr = Integer.parseInt(branch.substring(branch.indexOf("SUB") + 3, branch.length()));
                     String callID = text3gpp.getSipHeaderValue("call-ID");
                     phraseCache.put(Integer.valueOf(intMr), callID);
                  }
               }
            } else {
               branch = null;
            }

            // A transport error skips error-code handling, the status broadcast and the RP-ACK
            // timer. Instead, every pending Wi-Fi SMS is resent.
            if(toUriPhrase.equalsIgnoreCase("Transport_error")) {
               if(RemoteTestUtil.isRemoteTestInProgress()) {
                  RemoteTesterReporter.reportResult("timeout");
               }

               AppLog.logWarning("SmartChat:NgnSipService", "Resend pending messages - Transport_error");
               SmsSender.resendAllPendingWiFiSms();
               return 0;
            }

            // Any code other than 200 goes here, including other 2xx codes, which still count as
            // SUCCESS in the broadcast below.
            if(code != 200) {
               SipService.processErrorCodes(code, tsip_request_type_t.tsip_MESSAGE, text3gpp.getSipHeaderValue("Content-Type"), text3gpp);
            }

            // Only final responses are broadcast: 2xx as SUCCESS, 300 and above as FAILURE.
            // Provisional 1xx responses are not broadcast.
            if(smsSession != null && code >= 200 && text3gpp != null) {
               AppLog.logDebug("SmartChat:NgnSipService", "OnMessageEvent Broadcast event");
               this.service.broadcastMessagingEvent(new NgnMessagingEventArgs(smsSession.getId(), code >= 200 && code <= 299 ? MessageEventType.SUCCESS : MessageEventType.FAILURE, e.getPhrase(), new byte[0], null), text3gpp.getSipHeaderValue("f"), NgnDateTimeUtils.getCurrentDateTime());
            }

            // With a negative reference nothing is marked failed, but the branch still breaks, so
            // no RP-ACK timer is started.
            if(smsSession != null && code > 299 && text3gpp != null) {
               if(intMr >= 0) {
                  AppLog.logWarning("SmartChat:NgnSipService", "tsip_ao_message :  branch:" + branch + "  intMr:" + intMr);
                  int msgId = 0;
                  // Lookup and removal happen under one lock so a message id is consumed once.
                  // msgId stays 0 when the reference is unknown.
                  synchronized(SmsSession.mrToMessageId) {
                     if(!SmsSession.mrToMessageId.isEmpty() && SmsSession.mrToMessageId.containsKey(Integer.valueOf(intMr))) {
                        msgId = SmsSession.mrToMessageId.get(Integer.valueOf(intMr)).intValue();
                        SmsSession.mrToMessageId.remove(Integer.valueOf(intMr));
                     }
                  }

                  AppLog.logWarning("SmartChat:NgnSipService", "Error response for msg-Id: " + msgId);
                  if(SmsSender.groupSendState != null) {
                     SmsSender.updateWiFiSmsAsFailed(msgId, SmsSender.groupSendState.groupId, SmsSender.groupSendState.sentNumber, SmsSender.groupSendState.message);
                     SmsSender.updateBroadcastSmsStatus(msgId, 2, -1);
                     // A size of 1 or less means the failed member was the last one, so the whole
                     // group is marked done and the cache cleared.
                     if(SmsSender.groupSendState.members.size() <= 1) {
                        SmsSender.updateBroadcastWiFiSmsStateSent(SmsSender.groupSendState.groupId, msgId);
                        SmsSender.groupSendState = null;
                        AppLog.logWarning("SmartChat:NgnSipService", "Clear the Wifi group cache");
                     } else {
                        // Drops the member at the head of the set's iteration order, taken to be
                        // the one just attempted.
                        SmsSender.groupSendState.members.remove(SmsSender.groupSendState.members.iterator().next());
                     }

                     AppLog.logWarning("SmartChat:NgnSipService", "Received error response for Broadcast message");
                  } else {
                     SmsSender.markWiFiSmsAsFailed(msgId);
                     if(RemoteTestUtil.isRemoteTestInProgress()) {
                        RemoteTesterReporter.reportResult("non-2xx");
                     }
                  }

                  // 128 is the same code the RP-ERROR path stores. Success paths store -1.
                  Engine.initPlugins().getMessagingService().updateErrorCode(msgId, 128);
                  AppLog.logWarning("SmartChat:NgnSipService", "Resend pending messages - error code > 299");
                  SmsSender.resendAllPendingWiFiSms();
               }

               AppLog.logWarning("SmartChat:NgnSipService", "MsgEvent: tsip_i_message");
               break;
            }

            // Reached for every response that is not a transport error and did not take the
            // failure branch above. A 2xx to MESSAGE only means the network took the SMS; the
            // outcome comes later as an incoming RP-ACK or RP-ERROR, so a timer now guards that
            // wait.
            AppLog.logWarning("SmartChat:NgnSipService", "received success response for message");
            // The configured value is in seconds, e.g. 30 becomes 30000 ms. The multiplication is
            // done in int before widening, so the setting must stay below 2147484 seconds.
            long expires = Engine.initPlugins().getConfig().getInt2("configAcs_RP_ACK_TIMER_CONFIG_PREFS", NgnConfigKeys.rpAckTimerConfigPrefs) * 1000;
            AppLog.logWarning("SmartChat:NgnSipService", "rpack_timeout" + expires);
            TimerHandler.getInstance().manageWifiRpAckTimer(true, expires);
            break;
         }
         // Checks run in this order: target identity, session ownership, SMS-over-IP registration,
         // body and Content-Type, then dispatch on the RP message type.
         case tsip_i_message: {
            AppLog.logWarning("SmartChat:NgnSipService", "MsgEvent: tsip_i_message");
            SipMessage text3gpp1 = e.getSipMessage();
            if(text3gpp1 == null) {
               return 0;
            }

            // "t", "f" and "c" are the SIP compact forms of To, From and Content-Type.
            String toUri = text3gpp1.getSipHeaderValue("t");
            String toNumber = NumberUtils.normalizeNumber(toUri);
            String selfNumUri = Engine.initPlugins().getConfig().getString("configAcs_IDENTITY_IMPU", NgnConfigKeys.identityImpu);
            String selfNum = NumberUtils.normalizeNumber(selfNumUri);
            String passocNumberUri;
            // Without a P-Associated-URI the IMPU is used again, so both checks below then compare
            // against the same number.
            if(Engine.initPlugins().getAccountSettings().getPAssociatedUri() == null) {
               passocNumberUri = NumberUtils.toSipUri(Engine.initPlugins().getConfig().getString("configAcs_IDENTITY_IMPU", NgnConfigKeys.identityImpu));
            } else {
               passocNumberUri = Engine.initPlugins().getAccountSettings().getPAssociatedUri();
            }

            String passocNumber = NumberUtils.normalizeNumber(passocNumberUri);
            AppLog.logWarning("SmartChat:NgnSipService", "To Uri:" + toUri);
            AppLog.logWarning("SmartChat:NgnSipService", "To Number:" + toNumber);
            AppLog.logWarning("SmartChat:NgnSipService", "selfNumUri:" + selfNumUri);
            AppLog.logWarning("SmartChat:NgnSipService", "selfNum:" + selfNum);
            AppLog.logWarning("SmartChat:NgnSipService", "passocNumberUri:" + passocNumberUri);
            AppLog.logWarning("SmartChat:NgnSipService", "passocNumber:" + passocNumber);
            MessagingSession text3gppSession = e.getSession();
            // If the event carries no session, the stack's session is taken over. Failing that is
            // the only case that returns -1.
            if(text3gppSession == null) {
               text3gppSession = e.takeSessionOwnership();
            }

            if(text3gppSession == null) {
               AppLog.logTrace("SmartChat:NgnSipService", "Failed to take session ownership");
               return -1;
            }

            // Every accept and reject below is sent through this session.
            SmsSession smsSession1 = SmsSession.createIncoming(Engine.initPlugins().getStackSettings().getConfig(), text3gppSession, text3gpp1);
            String fromUri = text3gpp1.getSipHeaderValue("f");
            String contentType = text3gpp1.getSipHeaderValue("c");
            byte[] content = text3gpp1.getSipContent();
            byte[] text3gpp2 = null;
            String callID1 = text3gpp1.getSipHeaderValue("call-id");
            AppLog.logDebug("SmartChat:NgnSipService", "Call-ID for received message: " + callID1);
            // An unregistered client rejects with 488 before the body is looked at.
            if(!RegistrationRulesUtil.isWifiSmsRegistered()) {
               AppLog.logDebug("SmartChat:NgnSipService", "Sending 4xx response as we are not registered for SMSoIP");
               smsSession1.reject(488, "Not Acceptable");
               return 0;
            }

            // An empty body ends at the 486 reject and close at the bottom. A non-3GPP
            // Content-Type ends at 415.
            if(content != null && content.length != 0) {
               if(contentType != null && NgnStringUtils.equalsOptionalCase(contentType, "application/vnd.3gpp.sms", true)) {
                  // A message addressed to neither the IMPU nor the P-Associated number is dropped
                  // with no SIP response at all.
                  if(selfNum.compareTo(toNumber) != 0 && passocNumber.compareTo(toNumber) != 0) {
                     AppLog.logDebug("SmartChat:NgnSipService", "OnMessagingEvent: The TO-URI address is not equivalent to IMPU or P-Associated, dropping message");
                     return 0;
                  }

                  if(NgnStringUtils.equalsOptionalCase(contentType, "application/vnd.3gpp.sms", true)) {
                     AppLog.logDebug("SmartChat:NgnSipService", " received SMS_3GPP message ");
                     ActionConfig status2 = new ActionConfig();
                     // decode reads exactly capacity() bytes, which equals the body length.
                     ByteBuffer errorMsg = ByteBuffer.allocateDirect(content.length);
                     errorMsg.put(content);
                     // The SMSC address comes from P-Asserted-Identity. Only the RP-DATA branch
                     // falls back to the RCS_SMSC setting; the RP-ACK and RP-ERROR branches reject
                     // with 400 when it is absent.
                     String smscUri = text3gpp1.getSipHeaderValue("P-Asserted-Identity");
                     AppLog.logDebug("SmartChat:NgnSipService", "SMSC from PAI: " + smscUri);
                     // A null result or an unhandled RP type ends the event without any SIP
                     // response from here.
                     SMSData decodedData = SMSEncoder.decode(errorMsg, errorMsg.capacity(), false);
                     if(decodedData != null) {
                        twrap_sms_type_t smsType = decodedData.getType();
                        if(smsType == twrap_sms_type_t.twrap_sms_type_rpdata) {
                           long payLength = decodedData.getPayloadLength();
                           AppLog.logWarning("SmartChat:NgnSipService", "payLength" + payLength);
                           String origPhoneNumber = decodedData.getOA();
                           AppLog.logWarning("SmartChat:NgnSipService", "OrigPhoneNumber = " + origPhoneNumber);
                           boolean isMWI = decodedData.getMwiMsg();
                           int wMsgClass = decodedData.getMsgClass();
                           int wDCS = decodedData.getDcs();
                           int wPID = decodedData.getPid();
                           int pushPortNo = decodedData.getPortNumber();
                           String MWICommandString = null;
                           // An indicator of 0 means clear and 1 means set. Any other value leaves
                           // the command null.
                           if(isMWI) {
                              AppLog.logDebug("SmartChat:NgnSipService", " MWI Received ");
                              int mwiSetIndicator = decodedData.getMWISetIndicator();
                              if(mwiSetIndicator == 0) {
                                 MWICommandString = "clear";
                              } else if(mwiSetIndicator == 1) {
                                 MWICommandString = "set";
                              }

                              AppLog.logDebug("SmartChat:NgnSipService", " mwiIndicator =  " + mwiSetIndicator);
                           }

                           AppLog.logDebug("SmartChat:NgnSipService", "SMS-DELIVER Pid: " + wPID + "DCS = " + wDCS + " portNo: " + pushPortNo + " isMWI " + isMWI);
                           // The originator from the decoded SMS is preferred and rewritten as the
                           // From URI. Otherwise it is taken from From. If neither gives a number,
                           // the event ends with no SIP response.
                           if(origPhoneNumber != null) {
                              fromUri = NumberUtils.toSipUri(origPhoneNumber);
                           } else {
                              origPhoneNumber = NumberUtils.toPhoneNumber(fromUri);
                              if(origPhoneNumber == null) {
                                 AppLog.logDebug("SmartChat:NgnSipService", "Invalid destination address");
                                 return 0;
                              }
                           }

                           AppLog.logDebug("SmartChat:NgnSipService", "3GPP SMSIP MsgClass: " + wMsgClass);
                           String serviceCenetrTimeStampInHeader = new String(textContent + "");
                           if(serviceCenetrTimeStampInHeader.length() > 40) {
                              String sCTime = serviceCenetrTimeStampInHeader.substring(32, 38);
                              AppLog.logDebug("SmartChat:NgnSipService", "Service center timestamp from header: " + sCTime);
                           }

                           if(smscUri == null) {
                              smscUri = Engine.initPlugins().getConfig().getString("RCS_SMSC", NgnConfigKeys.rcsSmsc);
                           }

                           AppLog.logWarning("SmartChat:NgnSipService", " SMSCPhoneNumber: " + smscUri);
                           AppLog.logDebug("SmartChat:NgnSipService", "SMS-DELIVER Pid: " + wPID + "DCS = " + wDCS + " portNo: " + pushPortNo);
                           // RP cause 143 when the PID is not supported, 255 otherwise
                           int errorCause;
                           if(!this.service.isPidSupported(wPID)) {
                              errorCause = 143;
                           } else {
                              errorCause = 255;
                           }

                           // Checked after the config fallback, since the setting can still be
                           // null or a non-SIP value. Either way the result is 400.
                           if(smscUri == null) {
                              smsSession1.reject(400, "Bad Request");
                              return 0;
                           }

                           if(!smscUri.contains("sip:")) {
                              smsSession1.reject(400, "Bad Request");
                              return 0;
                           }

                           // An MWI message is handled entirely in this block and always returns.
                           // It is supported only when RATs are enabled over cellular and CS
                           // fallback is off.
                           if(isMWI) {
                              boolean supportMwi;
                              if(FeaturesUtil.isWiFiCallingEnabledOverCellular() && !Engine.initPlugins().getConfig().getBoolean("configAcs_CS_FALLBACK", NgnConfigKeys.csFallback)) {
                                 supportMwi = true;
                              } else {
                                 supportMwi = false;
                              }

                              AppLog.logDebug("SmartChat:NgnSipService", "support_mwi : " + supportMwi);
                              if(supportMwi) {
                                 // Accepted at SIP level first. The RP-ACK then goes to the SMSC
                                 // as a new MESSAGE, with In-Reply-To carrying the incoming
                                 // Call-ID.
                                 smsSession1.accept();
                                 if(this.service.isPidSupported(wPID)) {
                                    AppLog.logWarning("SmartChat:NgnSipService", "isPidSupported is true");
                                    SipService.carrierRules = AppLibRegistry.getAppInstance();
                                    // The ACK must echo the message reference of the RP-DATA it
                                    // answers.
                                    RPMessage pduMessage = SMSEncoder.encodeACK(decodedData.getMR(), smscUri, origPhoneNumber, false);
                                    if(pduMessage != null) {
                                       long pduMsgLength = pduMessage.getPayloadLength();
                                       if(pduMsgLength > 0L) {
                                          ByteBuffer pdu = ByteBuffer.allocateDirect((int)pduMsgLength);
                                          long payloadLength = pduMessage.getPayload(pdu, pdu.capacity());
                                          MessagingSession textMessagingSession = new MessagingSession(Engine.initPlugins().getStackSettings().getConfig());
                                          textMessagingSession.setToUri(smscUri);
                                          textMessagingSession.addHeader("In-Reply-To", callID1);
                                          textMessagingSession.addCaps("+g.3gpp.smsip");
                                          // Either geolocation data is attached or an explicit
                                          // Content-Type header is added, never both.
                                          if(SipService.carrierRules.isGeolocationSupported() && SmsSession.geolocationData != null) {
                                             AppLog.logDebug("SmartChat:NgnSipService", "sendTextMessage:Geolocation Enabled");
                                             textMessagingSession.setGeolocationData(SmsSession.geolocationData);
                                          } else {
                                             textMessagingSession.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                          }

                                          // Only without an active route is an explicit
                                          // loose-routing Route to the default route added.
                                          if(SipService.activeRoute == null) {
                                             textMessagingSession.addHeader("Route", SipService.defaultRoute + ";lr");
                                          }

                                          textMessagingSession.send(pdu, payloadLength, status2);
                                          // Each reply session is created for one send and
                                          // released right after it.
                                          textMessagingSession.delete();
                                       }

                                       pduMessage.delete();
                                       // Class 0 with PID 64 is acknowledged only. It is never
                                       // notified or written to the database.
                                       if(wMsgClass == 0 && wPID == 64) {
                                          AppLog.logWarning("SmartChat:NgnSipService", "isPIDSupported is true  and message class is 0 , returning , without processing MT SMS further/updating DB");
                                          return 0;
                                       }
                                    }
                                 }
                              } else if(RegistrationRulesUtil.isPullBackServiceEnabled()) {
                                 smsSession1.reject(480, "Temporarily Unavailable");
                                 RegistrationRulesUtil.onRPError();
                              } else {
                                 smsSession1.reject(488, "Not Acceptable");
                              }

                              // A null command is stored as is and leads to the clear path. Only
                              // "set" shows the notification.
                              if(supportMwi) {
                                 Engine.initPlugins().getConfig().putString("IMS_NETWORK_MWI_COMMAND", MWICommandString);
                                 Engine.initPlugins().getConfig().commit();
                                 if(MWICommandString != null && MWICommandString.equalsIgnoreCase("set") && AppLibRegistry.callbacks != null) {
                                    AppLibRegistry.callbacks.showVoicemailNotification();
                                 } else if(AppLibRegistry.callbacks != null) {
                                    AppLibRegistry.callbacks.clearVoicemailNotification();
                                 } else {
                                    AppLog.logDebug("SmartChat:NgnSipService", "something went wrong while invoking voice mail notification");
                                 }
                              }

                              // This broadcast goes out even when MWI was rejected, and its extra
                              // may be null.
                              Intent voicemailIntent = new Intent("com.ixvolia.wificalling.intent.action.VOICEMAIL");
                              voicemailIntent.putExtra("com.ixvolia.wificalling.intent.extra.MESSAGE_WAITING_INDICATOR", MWICommandString);
                              AppContext.getContext().sendBroadcast(voicemailIntent);
                              return 0;
                           }

                           // Any cause other than 255 means the PID is not supported, so the
                           // message is rejected without any RP reply.
                           if(errorCause != 255) {
                              AppLog.logDebug("SmartChat:NgnSipService", "Message Received with Error");
                              if(RegistrationRulesUtil.isPullBackServiceEnabled()) {
                                 smsSession1.reject(480, "Temporarily Unavailable");
                                 RegistrationRulesUtil.onRPError();
                              } else {
                                 smsSession1.reject(488, "Not Acceptable");
                              }

                              return 0;
                           }

                           // Class 2 messages are accepted only on port 2948.
                           if(wMsgClass == 2 && pushPortNo != 2948) {
                              AppLog.logDebug("SmartChat:NgnSipService", "Unsupported msg class received");
                              if(RegistrationRulesUtil.isPullBackServiceEnabled()) {
                                 smsSession1.reject(480, "Temporarily Unavailable");
                                 RegistrationRulesUtil.onRPError();
                                 return 0;
                              }

                              smsSession1.reject(488, "Not Acceptable");
                              return 0;
                           }

                           // The 200 OK only answers the SIP MESSAGE. The RP-level answer (RP-ACK
                           // or RP-ERROR) goes to the SMSC in a separate MESSAGE built below.
                           smsSession1.accept();
                           // When this app is not the default SMS app, the message is accepted at
                           // SIP level and answered with RP-ERROR, but it is not stored.
                           // errorCause is always 255 here, because any other value returned
                           // above.
                           if(!TelephonyUtils.isDefaultSmsApp()) {
                              AppLog.logWarning("SmartChat:NgnSipService", "Not default SMS app and we got a message");
                              RPMessage errorPdu = SMSEncoder.encodeError(decodedData.getMR(), smscUri, origPhoneNumber, false, errorCause);
                              if(errorPdu != null) {
                                 long errorPduLength = errorPdu.getPayloadLength();
                                 if(errorPduLength > 0L) {
                                    ByteBuffer pdu = ByteBuffer.allocateDirect((int)errorPduLength);
                                    long payloadLength = errorPdu.getPayload(pdu, pdu.capacity());
                                    MessagingSession errorSession = new MessagingSession(Engine.initPlugins().getStackSettings().getConfig());
                                    errorSession.setToUri(smscUri);
                                    errorSession.addHeader("Transfer-Encoding", "binary");
                                    errorSession.addCaps("+g.3gpp.smsip");
                                    if(SipService.activeRoute == null) {
                                       errorSession.addHeader("Route", SipService.defaultRoute + ";lr");
                                    }

                                    AppLog.logDebug("SmartChat:NgnSipService", "NgnSipService.RouteHeader in RPACK response is " + SipService.contactUri);
                                    errorSession.addHeader("In-Reply-To", callID1);
                                    if(SipService.carrierRules.isGeolocationSupported() && SmsSession.geolocationData != null) {
                                       AppLog.logDebug("SmartChat:NgnSipService", "sendTextMessage:Geolocation Enabled");
                                       errorSession.setGeolocationData(SmsSession.geolocationData);
                                    } else {
                                       errorSession.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                    }

                                    errorSession.send(pdu, payloadLength, status2);
                                    errorSession.delete();
                                 }

                                 errorPdu.delete();
                              }
                           } else if(this.service.isPidSupported(wPID)) {
                              AppLog.logWarning("SmartChat:NgnSipService", "isPidSupported is true");
                              SipService.carrierRules = AppLibRegistry.getAppInstance();
                              RPMessage ackPdu = SMSEncoder.encodeACK(decodedData.getMR(), smscUri, origPhoneNumber, false);
                              if(ackPdu != null) {
                                 long ackPduLength = ackPdu.getPayloadLength();
                                 if(ackPduLength > 0L) {
                                    ByteBuffer pdu = ByteBuffer.allocateDirect((int)ackPduLength);
                                    long payloadLength = ackPdu.getPayload(pdu, pdu.capacity());
                                    MessagingSession ackSession = new MessagingSession(Engine.initPlugins().getStackSettings().getConfig());
                                    ackSession.setToUri(smscUri);
                                    ackSession.addHeader("In-Reply-To", callID1);
                                    ackSession.addCaps("+g.3gpp.smsip");
                                    if(SipService.carrierRules.isGeolocationSupported() && SmsSession.geolocationData != null) {
                                       AppLog.logDebug("SmartChat:NgnSipService", "sendTextMessage:Geolocation Enabled");
                                       ackSession.setGeolocationData(SmsSession.geolocationData);
                                    } else {
                                       ackSession.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                    }

                                    if(SipService.activeRoute == null) {
                                       ackSession.addHeader("Route", SipService.defaultRoute + ";lr");
                                    }

                                    ackSession.send(pdu, payloadLength, status2);
                                    ackSession.delete();
                                 }

                                 ackPdu.delete();
                                 if(wMsgClass == 0 && wPID == 64) {
                                    AppLog.logWarning("SmartChat:NgnSipService", "isPIDSupported is true  and message class is 0 , returning , without processing MT SMS further/updating DB");
                                    return 0;
                                 }
                              }

                              // The ACK is already sent, so an empty payload is acknowledged but
                              // not stored.
                              if(payLength <= 0L) {
                                 AppLog.logDebug("SmartChat:NgnSipService", "payLength is zero ");
                                 return 0;
                              }

                              // All three are -1 when the message is not part of a concatenated
                              // set.
                              int partId = decodedData.getPartId();
                              int numParts = decodedData.getNumParts();
                              int refId = decodedData.getRefId();
                              // The buffers are sized by the declared length. The copies below use
                              // the count getPayload actually returned, which must not exceed it.
                              ByteBuffer payloadBuffer = ByteBuffer.allocateDirect((int)payLength);
                              byte[] ucs2Bytes = new byte[(int)payLength];
                              long payload = decodedData.getPayload(payloadBuffer, payloadBuffer.capacity());
                              String payloadContentType = decodedData.getContentType();
                              AppLog.logDebug("SmartChat:NgnSipService", "SMS-DELIVER payload contentType : " + payloadContentType);
                              String messageBody;
                              // DCS 2 is decoded as UCS-2. DCS 1 with an MMS content type, or a
                              // concatenated part on port 2948, is kept as binary. Everything else
                              // is read as text in the platform default charset.
                              if(wDCS == 2) {
                                 payloadBuffer.get(ucs2Bytes, 0, (int)payload);
                                 messageBody = SmsSession.decodeUcs2((int)payload, ucs2Bytes);
                                 AppLog.logDebug("SmartChat:NgnSipService", "SMS-DELIVER payload buffer after ucs2: " + messageBody);
                                 text3gpp2 = null;
                              } else if(wDCS == 1 && (payloadContentType != null && payloadContentType.contains("vnd.wap.mms-message") || pushPortNo == 2948 && partId != -1 && numParts != -1 && refId != -1)) {
                                 AppLog.logDebug("SmartChat:NgnSipService", "receive MT MMS");
                                 if(payload > 0L) {
                                    text3gpp2 = new byte[(int)payload];
                                    payloadBuffer.get(text3gpp2, 0, (int)payload);
                                 } else {
                                    text3gpp2 = null;
                                 }

                                 for(int index = 0; index < payload; index++) {
                                    AppLog.logInfo("SmartChat:NgnSipService", "content : " + String.format("%02x", Integer.valueOf(text3gpp2[index] & 0xff)));
                                 }

                                 // A push without concatenation data goes straight to push
                                 // handling and is not stored as an SMS.
                                 if(partId == -1 && numParts == -1 && refId == -1) {
                                    SipService.processPushData(text3gpp2);
                                    return 0;
                                 }

                                 // Concatenated push parts are stored as hex text so they can be
                                 // kept with the other parts.
                                 messageBody = SipService.toHexString(text3gpp2);
                              } else {
                                 ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
                                 if(payload <= 0L) {
                                    AppLog.logDebug("SmartChat:NgnSipService", "received Wi-Fi Msg : pay load Length is ZERO");
                                    return 0;
                                 }

                                 text3gpp2 = new byte[(int)payload];
                                 payloadBuffer.get(text3gpp2, 0, (int)payload);
                                 bodyStream.write(text3gpp2, 0, (int)payload);
                                 messageBody = bodyStream.toString();
                              }

                              // Reserved texts are dropped after the RP-ACK, so the network sees
                              // them as delivered.
                              if(SipService.isReservedText(messageBody)) {
                                 AppLog.logWarning("SmartChat:NgnSipService", "received a reserverd text: " + messageBody);
                                 return 0;
                              }

                              // MMS payloads are not counted as received SMS in analytics.
                              if(payloadContentType == null || !payloadContentType.contains("vnd.wap.mms-message")) {
                                 int connNetType = NetworkUtils.getActiveNetworkType();
                                 AppLog.logDebug("SmartChat:NgnSipService", "connNetType " + connNetType);
                                 AnalyticsUtil.onSmsSent(AnalyticsUtil.CallDirection.MT, connNetType);
                                 AppLog.logDebug("SmartChat:NgnSipService", "WifiUsage Analytical,Wifi SMS recieved on wifi is updated");
                              }

                              long currentTimeMillis = System.currentTimeMillis();
                              boolean isVisibleCdv = TelephonyUtils.isNumberFromVisibleCdv(origPhoneNumber);
                              if(partId != -1 && numParts != -1 && refId != -1) {
                                 if(!Engine.initPlugins().getMessagingService().containsConcatenatedMessage(origPhoneNumber, refId) && !Engine.initPlugins().getMessagingService().isIncomingInProgress()) {
                                    Engine.initPlugins().getMessagingService().setIncomingInProgress(true);
                                 }

                                 Engine.initPlugins().getMessagingService().storeMessagePart(origPhoneNumber, messageBody, currentTimeMillis, partId, numParts, refId, pushPortNo);
                                 if(!Engine.initPlugins().getMessagingService().allPartsReceived(origPhoneNumber, numParts)) {
                                    AppLog.logDebug("SmartChat:NgnSipService", "Not all parts have received");
                                 } else {
                                    Engine.initPlugins().getMessagingService().setIncomingInProgress(false);
                                 }

                                 return 0;
                              }

                              if(!Engine.initPlugins().getMessagingService().isIncomingInProgress()) {
                                 Engine.initPlugins().getMessagingService().setIncomingInProgress(true);
                              }

                              ContentValues values = new ContentValues();
                              // Messages from blocked numbers go to the spam list already marked
                              // read, with no notification.
                              if(Engine.initPlugins().getMessagingService().isBlockedNumber(origPhoneNumber)) {
                                 AppLog.logWarning("SmartChat:NgnSipService", "Message from blocked number add to spam message list");
                                 ContentValues SPAM_SMS_URI = new ContentValues();
                                 SPAM_SMS_URI.put("number", origPhoneNumber);
                                 SPAM_SMS_URI.put("timestamp", Long.valueOf(currentTimeMillis));
                                 SPAM_SMS_URI.put("body", messageBody);
                                 SPAM_SMS_URI.put("message_type", Integer.valueOf(1));
                                 SPAM_SMS_URI.put("message_path", Integer.valueOf(2));
                                 Calendar calendar = Calendar.getInstance();
                                 calendar.setTimeInMillis(currentTimeMillis);
                                 SPAM_SMS_URI.put("display_time", TelephonyUtils.getDisplayDateTime(calendar.getTime()));
                                 // If the reported column name is one of the four listed, 0 is
                                 // stored instead of the subscription id. A subscription id of -1 adds no
                                 // slot column.
                                 if(TelephonyUtils.isDualSim()) {
                                    int subscriptionId = DeviceManager.getInstance(AppContext.getContext()).getSubscriptionId(0);
                                    String smsSubscriptionColumn = DeviceManager.getInstance(AppContext.getContext()).getSmsSubscriptionColumn();
                                    AppLog.logWarning("SmartChat:NgnSipService", "subscriptionId : " + subscriptionId + " smsSubscriptionColumn : " + smsSubscriptionColumn);
                                    if(-1 != subscriptionId) {
                                       if(!smsSubscriptionColumn.equals("sim_slot") && !smsSubscriptionColumn.equals("phone_id") && !smsSubscriptionColumn.equals("sim_id") && !smsSubscriptionColumn.equals("sub_id")) {
                                          SPAM_SMS_URI.put("slot_id", Integer.valueOf(subscriptionId));
                                       } else {
                                          SPAM_SMS_URI.put("slot_id", Integer.valueOf(0));
                                       }
                                    }
                                 }

                                 SPAM_SMS_URI.put("read", Integer.valueOf(1));
                                 Engine.initPlugins().getMessagingService().addSpamMessage(SPAM_SMS_URI);
                              } else {
                                 AppLog.logDebug("SmartChat:NgnSipService", "isNumberFromVisibleCdv : " + isVisibleCdv);
                                 values.put("address", origPhoneNumber);
                                 values.put("date", Long.valueOf(currentTimeMillis));
                                 // Messages from a visible CDV number are stored read and raise no
                                 // notification.
                                 if(isVisibleCdv) {
                                    values.put("read", "1");
                                 } else {
                                    values.put("read", "0");
                                 }

                                 values.put("type", Integer.valueOf(1));
                                 values.put("body", messageBody);
                                 values.put("service_center", smscUri);
                                 values.put("protocol", "0");
                                 values.put("status", "-1");
                                 if(TelephonyUtils.isDualSim()) {
                                    int subscriptionId = DeviceManager.getInstance(AppContext.getContext()).getSubscriptionId(0);
                                    String smsSubscriptionColumn = DeviceManager.getInstance(AppContext.getContext()).getSmsSubscriptionColumn();
                                    AppLog.logWarning("SmartChat:NgnSipService", "subscriptionId : " + subscriptionId + " smsSubscriptionColumn : " + smsSubscriptionColumn);
                                    if(-1 != subscriptionId) {
                                       if(!smsSubscriptionColumn.equals("sim_slot") && !smsSubscriptionColumn.equals("phone_id") && !smsSubscriptionColumn.equals("sim_id") && !smsSubscriptionColumn.equals("sub_id")) {
                                          values.put(smsSubscriptionColumn, Integer.valueOf(subscriptionId));
                                       } else {
                                          values.put(smsSubscriptionColumn, Integer.valueOf(0));
                                       }

                                       // phone_id is written as 0 only when the table has that
                                       // column and it is not the subscription column already set.
                                       if(DeviceManager.getInstance(AppContext.getContext()).isPhoneIdInMessageTable() && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")) {
                                          AppLog.logWarning("SmartChat:NgnSipService", "Phone ID and Subscription columns are different so insert phone_id");
                                          values.put("phone_id", Integer.valueOf(0));
                                       }
                                    }
                                 }

                                 Uri uri = Uri.parse("content://sms/");
                                 int msgId = Integer.parseInt(AppContext.getContext().getContentResolver().insert(uri, values).getLastPathSegment());
                                 Engine.initPlugins().getMessagingService().updateMessageStatus(msgId, 0, -1);
                                 MessagingUtil.sendDBUpdateBroadcast(origPhoneNumber, "received", "SMS");
                                 if(!isVisibleCdv) {
                                    if(Engine.initPlugins().getConfig().getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", NgnConfigKeys.notificationPlaytoneVibrateSmsMms)) {
                                       MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
                                    } else {
                                       MessagingUtil.sendNotificationUpdateBroadcast(false, true, true);
                                    }
                                 }

                                 if(RemoteTestUtil.isRemoteTestInProgress()) {
                                    RemoteTesterReporter.reportReceivedMessage(origPhoneNumber, messageBody);
                                 }
                              }
                           } else {
                              RPMessage errorPdu = SMSEncoder.encodeError(decodedData.getMR(), smscUri, origPhoneNumber, false, errorCause);
                              if(errorPdu != null) {
                                 long errorPduLength = errorPdu.getPayloadLength();
                                 if(errorPduLength > 0L) {
                                    ByteBuffer pdu = ByteBuffer.allocateDirect((int)errorPduLength);
                                    long payloadLength = errorPdu.getPayload(pdu, pdu.capacity());
                                    MessagingSession errorSession = new MessagingSession(Engine.initPlugins().getStackSettings().getConfig());
                                    errorSession.setToUri(smscUri);
                                    if(SipService.activeRoute == null) {
                                       errorSession.addHeader("Route", SipService.defaultRoute + ";lr");
                                    }

                                    errorSession.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                    errorSession.addHeader("Transfer-Encoding", "binary");
                                    errorSession.addHeader("In-Reply-To", callID1);
                                    errorSession.addCaps("+g.3gpp.smsip");
                                    errorSession.send(pdu, payloadLength, status2);
                                    errorSession.delete();
                                 }

                                 errorPdu.delete();
                              }
                           }

                           status2.delete();
                        } else if(smsType == twrap_sms_type_t.twrap_sms_type_ack) {
                           // This is an RP-ACK for a message we sent. Its reference is matched
                           // against SmsSession state.
                           int mr = decodedData.getMR();
                           AppLog.logDebug("SmartChat:NgnSipService", "RP-ACK/SUBMIT REPORT  mrNum : " + mr + "replyTo: " + text3gpp1.getSipHeaderValue("In-Reply-To"));
                           // The Call-ID recorded for this reference from a "SUB" branch is no
                           // longer needed.
                           if(!phraseCache.isEmpty()) {
                              phraseCache.remove(Integer.valueOf(mr));
                           }

                           if(smscUri == null) {
                              smsSession1.reject(400, "Bad Request");
                              return 0;
                           }

                           if(!smscUri.contains("sip:")) {
                              smsSession1.reject(400, "Bad Request");
                              return 0;
                           }

                           // RP-ACK is matched only against the last message reference sent. Any
                           // other reference gets 488 and leaves the reference maps untouched, so
                           // only one mobile-originated SMS can be confirmed at a time.
                           if(SmsSession.lastMessageReference != mr) {
                              AppLog.logDebug("SmartChat:NgnSipService", "RP-ACK/SUBMIT REPORT  TP-MR = " + mr + " expected MR = " + SmsSession.lastMessageReference);
                              smsSession1.reject(488, "Not Acceptable");
                              return 0;
                           }

                           String destination;
                           // Destination and message id are both consumed here. msgId is 0 and
                           // destination null when unknown.
                           synchronized(SmsSession.mrToDestination) {
                              if(!SmsSession.mrToDestination.isEmpty() && SmsSession.mrToDestination.containsKey(Integer.valueOf(mr))) {
                                 destination = SmsSession.mrToDestination.get(Integer.valueOf(mr));
                                 SmsSession.mrToDestination.remove(Integer.valueOf(mr));
                              } else {
                                 destination = null;
                              }
                           }

                           int msgId;
                           synchronized(SmsSession.mrToMessageId) {
                              if(!SmsSession.mrToMessageId.isEmpty() && SmsSession.mrToMessageId.containsKey(Integer.valueOf(mr))) {
                                 msgId = SmsSession.mrToMessageId.get(Integer.valueOf(mr)).intValue();
                                 SmsSession.mrToMessageId.remove(Integer.valueOf(mr));
                              } else {
                                 msgId = 0;
                              }
                           }

                           AppLog.logWarning("SmartChat:NgnSipService", "DStnumber for RP-ACK: " + destination);
                           boolean ackComplete = true;
                           stopWifiRpAckTimer();
                           // During a chunked send, each ACK only triggers the next chunk. No
                           // per-message status is written here.
                           if(SmsSender.chunkMessages != null) {
                              smsSession1.accept();
                              SmsSender.sendNextChunkSms();
                              return 0;
                           }

                           int groupId = 0;
                           // For a group send the acknowledged member is removed. If members
                           // remain, the next one is sent and final handling is skipped. After the
                           // last member, the group id is kept so the block below marks the group
                           // as sent.
                           if(SmsSender.groupSendState != null) {
                              SmsSender.groupSendState.members.remove(SmsSender.groupSendState.members.iterator().next());
                              AppLog.logWarning("SmartChat:NgnSipService", "Broadcast message memberList: " + SmsSender.groupSendState.members);
                              SmsSender.updateBroadcastSmsStatus(msgId, 2, -1);
                              Engine.initPlugins().getMessagingService().updateErrorCode(msgId, -1);
                              if(SmsSender.groupSendState.members.size() > 0) {
                                 smsSession1.accept();
                                 SmsSender.sendSmsToNextGroupMember(false);
                                 ackComplete = false;
                              } else {
                                 groupId = SmsSender.groupSendState.groupId;
                                 SmsSender.groupSendState = null;
                                 SmsSender.updateBroadcastWiFiSmsStateSent(groupId, msgId);
                              }
                           } else {
                              AppLog.logWarning("SmartChat:NgnSipService", "Wifi Group cache is null");
                           }

                           AppLog.logWarning("SmartChat:NgnSipService", "Wifi messaage GroupID " + groupId);
                           if(ackComplete && SmsSession.lastMessageReference == mr) {
                              smsSession1.accept();
                              // groupId is above 0 only when the last group member was just
                              // acknowledged.
                              if(groupId > 0) {
                                 SmsSender.updateBroadcastSmsStatus(msgId, 2, -1);
                                 SmsSender.updateBroadcastWiFiSmsStateSent(groupId, msgId);
                              } else {
                                 SmsSender.updateWiFiSmsStateSent(msgId);
                              }

                              if(RemoteTestUtil.isRemoteTestInProgress()) {
                                 RemoteTesterReporter.reportResult("success");
                              }

                              // An error code of -1 marks success.
                              Engine.initPlugins().getMessagingService().updateErrorCode(msgId, -1);
                              int connNetType = NetworkUtils.getActiveNetworkType();
                              AppLog.logDebug("SmartChat:NgnSipService", "connNetType " + connNetType);
                              AnalyticsUtil.onSmsSent(AnalyticsUtil.CallDirection.MO, connNetType);
                              AppLog.logDebug("SmartChat:NgnSipService", "Analytical for wifiUsage, Wifi SMS sent Sucessfully is updated");
                              AppLog.logWarning("SmartChat:NgnSipService", "Resend pending messages - SUCCESS");
                              SmsSender.resendAllPendingWiFiSms();
                           }

                           text3gpp2 = null;
                        } else if(smsType == twrap_sms_type_t.twrap_sms_type_error) {
                           // Unlike RP-ACK, RP-ERROR is not checked against the last message
                           // reference.
                           int mr = decodedData.getMR();
                           int cause = decodedData.getCause();
                           AppLog.logDebug("SmartChat:NgnSipService", "RP-ERROR/SUBMIT ERROR : mrNum : " + mr + " Error Cause: " + cause);
                           if(smscUri == null) {
                              smsSession1.reject(400, "Bad Request");
                              return 0;
                           }

                           if(!smscUri.contains("sip:")) {
                              smsSession1.reject(400, "Bad Request");
                              return 0;
                           }

                           smsSession1.accept();
                           String destination = null;
                           synchronized(SmsSession.mrToDestination) {
                              if(!SmsSession.mrToDestination.isEmpty() && SmsSession.mrToDestination.containsKey(Integer.valueOf(mr))) {
                                 destination = SmsSession.mrToDestination.get(Integer.valueOf(mr));
                                 SmsSession.mrToDestination.remove(Integer.valueOf(mr));
                              }

                              AppLog.logDebug("SmartChat:NgnSipService", "Dst number for RP-Error: " + destination);
                              // With no mapped destination, %s renders as "null" in the toast
                              // text.
                              if(cause == 10) {
                                 String msg = String.format("Message are barred to %s", destination);
                                 Intent barredIntent = new Intent("com.selnevan.ello.TOAST_DISPLAY_MSG_BARRED");
                                 barredIntent.putExtra("display-text", msg);
                                 AppContext.getContext().sendBroadcast(barredIntent);
                              }
                           }

                           if(RemoteTestUtil.isRemoteTestInProgress()) {
                              RemoteTesterReporter.reportResult("non-2xx");
                           }

                           int msgId;
                           synchronized(SmsSession.mrToMessageId) {
                              if(!SmsSession.mrToMessageId.isEmpty() && SmsSession.mrToMessageId.containsKey(Integer.valueOf(mr))) {
                                 msgId = SmsSession.mrToMessageId.get(Integer.valueOf(mr)).intValue();
                                 SmsSession.mrToMessageId.remove(Integer.valueOf(mr));
                              } else {
                                 msgId = 0;
                              }
                           }

                           // An RP-ERROR stops any chunked send in progress.
                           if(SmsSender.chunkMessages != null) {
                              AppLog.logDebug("SmartChat:NgnSipService", "Resetting mChunkmessages if it is not null ,when RP error is received");
                              SmsSender.chunkMessages = null;
                           }

                           stopWifiRpAckTimer();
                           Engine.initPlugins().getMessagingService().updateErrorCode(msgId, 128);
                           // The failed member is recorded, its retry count reset, and the next
                           // member tried. After the last member, the group is closed and pending
                           // messages are resent.
                           if(SmsSender.groupSendState != null) {
                              AppLog.logDebug("SmartChat:NgnSipService", "Failed for group member");
                              String failedNumber = SmsSender.groupSendState.sentNumber;
                              int groupId = SmsSender.groupSendState.groupId;
                              AppLog.logWarning("SmartChat:NgnSipService", "Failed Number: " + failedNumber + " groupId " + groupId);
                              AppLog.logDebug("SmartChat:NgnSipService", "Received error for group messages");
                              SmsSender.updateWiFiSmsAsFailed(msgId, groupId, failedNumber, SmsSender.groupSendState.message);
                              SmsSender.updateBroadcastSmsStatus(msgId, 5, 128);
                              SmsSender.groupSendState.retryCount = 0;
                              SmsSender.groupSendState.members.remove(SmsSender.groupSendState.members.iterator().next());
                              AppLog.logWarning("SmartChat:NgnSipService", "memberList size: " + SmsSender.groupSendState.members.size());
                              if(SmsSender.groupSendState.members.size() >= 1) {
                                 SmsSender.sendSmsToNextGroupMember(false);
                              } else {
                                 SmsSender.updateBroadcastWiFiSmsStateSent(SmsSender.groupSendState.groupId, msgId);
                                 SmsSender.groupSendState = null;
                                 AppLog.logWarning("SmartChat:NgnSipService", "Resend pending messages - FAILED, Group Message");
                                 SmsSender.resendAllPendingWiFiSms();
                              }

                              text3gpp2 = null;
                           } else {
                              AppLog.logWarning("SmartChat:NgnSipService", "Resend pending messages - FAILED, Single Message");
                              SmsSender.markWiFiSmsAsFailed(msgId);
                              SmsSender.resendAllPendingWiFiSms();
                              text3gpp2 = null;
                           }
                        } else {
                           text3gpp2 = null;
                        }
                     } else {
                        text3gpp2 = null;
                     }

                     // Set only by the MMS and plain-text decode paths. UCS-2, RP-ACK and RP-ERROR
                     // leave it null, so nothing is broadcast for them.
                     if(text3gpp2 != null) {
                        this.service.broadcastMessagingEvent(new NgnMessagingEventArgs(text3gppSession.getId(), MessageEventType.INCOMING, e.getPhrase(), text3gpp2, contentType), fromUri, NgnDateTimeUtils.getCurrentDateTime());
                     }

                     break;
                  }

                  AppLog.logDebug("SmartChat:NgnSipService", "Enter else case");
                  return 0;
               }

               AppLog.logDebug("SmartChat:NgnSipService", "Unsupported Media Type");
               // The body exists but is not application/vnd.3gpp.sms.
               smsSession1.reject(415, "Unsupported Media Type");
               return 0;
            }

            // A MESSAGE with an empty body is rejected with 486 and its session closed.
            AppLog.logDebug("SmartChat:NgnSipService", "Invalid MESSAGE");
            smsSession1.reject(486, "Rejected");
            SmsSession.endPagerSession(smsSession1.getId());
            return 0;
         }
         default:
            break;
         }

         return 0;
      }
        /**
         * Always returns 0, whatever the code. Codes not listed fall through to the default case
         * and do nothing beyond the logging and special error handling above.
         */
        public int onStackEvent(StackEvent e)
        {
            
            final short type = e.getCode();
			AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent: code = "+type);
            // Runs for every event code before the switch, including codes the switch ignores.
            SipService.handleSpecialErrorCode(type);
            switch (type)
            {
                case 951: // stack started
                {
                    // The state is set to STARTED before the registration thread starts, so that
                    // thread already sees the stack as started.
                    Engine.initPlugins().getStackSettings().getConfig().setState(NgnSipStack.StackState.STARTED);
                    AppLog.logDebug("SmartChat:NgnSipService", "Stack started");
                    
                    resetParameters();
                    getPendingCount();
                    
                    // Registration runs on its own thread so this stack callback returns without
                    // waiting for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RegistrationRulesUtil.onSipStackStarted();
                        }
                    }).start();
                    break;
                }
                case 953: // stack stopped
                {
                    Engine.initPlugins().getStackSettings().getConfig().setState(NgnSipStack.StackState.STOPPED);
                    SipService.earlyMediaEnabled = false;
                    AppLog.logDebug("SmartChat:NgnSipService", "Stack stopped");
                    // Outbox messages are marked failed only while the app is in the foreground.
                    // The status label is refreshed only when no sync is running.
                    if(AppLibRegistry.getAppInstance().isForeground()) {
                        MessagingServiceImpl.markAllOutboxSmsAsFailed();
                        if (!Engine.initPlugins().getMessagingService().isSyncing()) {
                            Engine.initPlugins().getMessagingService().getStatusLabel(true);
                            AppLog.logDebug("SmartChat:NgnSipService", "Emptied multipart sms table");
                        }
                    }
                    if(RegistrationRulesUtil.getIntfType() == InterfaceType.TYPE_WLAN) {
                        NetworkUtils.prepareWifiRegistration();
                    }
                    // With the tunnel up, closing it is the only recovery step here. The
                    // registration retry timer is considered only when the tunnel is not up.
                    if (NgnSipService.getTunnelState() == TunnelState.TUNNEL_UP) {
                        NgnSipService.closeIpsecTunnel();
                    }else {
                        AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent SIM Status==> "+handoverInProgress);
                        AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.isRSSIHysterisisTimerRunning ==> "+RegistrationRulesUtil.hysteresisTimerRunning);
                        AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent Engine.getInstance().isStarted() ==> "+Engine.initPlugins().isStarted());
                        AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.isSocTimerRunning() ==> "+RegistrationRulesUtil.isSocTimerRunning());
                        // The retry timer is armed only when all of these hold: a handover is in
                        // progress, no hysteresis timer is running, the engine is started, and no
                        // SoC timer is running. The timer call's result becomes resumePending.
                        if(handoverInProgress && 
                        		!RegistrationRulesUtil.hysteresisTimerRunning && Engine.initPlugins().isStarted() &&
                        		!RegistrationRulesUtil.isSocTimerRunning()) {
                        	AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady true ");
                        	resumePending = TimerHandler.getInstance().manageRegRetryTimer(true);	
                        }else {
                        	AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady false ");
                        }
                    }
                    // Listeners are notified only after the state is STOPPED and the cleanup above
                    // has run.
                    AppLibRegistry.callbacks.refresh(AppContext.getContext());
                    break;
                }
                case 954: // stack failed to start
                {
                    AppLog.logDebug("SmartChat:NgnSipService",
                            String.format("Failed to start the stack. \nAdditional info:\n%s",
                                    e.getPhrase()));
                    Engine.initPlugins().getStackSettings().getConfig().setState(NgnSipStack.StackState.STOPPED);
                    resetParameters();
                    // A failed start is treated like a stop. Unlike the stopped case, the retry
                    // timer is armed here without any condition.
                    SipService.resumePending = TimerHandler.getInstance().manageRegRetryTimer(true);
                    AppLibRegistry.callbacks.refresh(AppContext.getContext());
                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
                    break;
                }

                case 955: // stack failed to stop
                {
                    AppLog.logDebug("SmartChat:NgnSipService", "Failed to stop the stack");
                    // A failed stop leaves the stack marked STARTED, and a registration retry is
                    // still scheduled.
                    Engine.initPlugins().getStackSettings().getConfig().setState(NgnSipStack.StackState.STARTED);
                    SipService.resumePending = TimerHandler.getInstance().manageRegRetryTimer(true);
                    

                    break;
                }

                case 956: // stack disconnected
                {
                    AppLog.logDebug("SmartChat:NgnSipService", "Stack disconnected");
                    conferenceSubscribed = false;
                    stopKeepAliveAlarm();
                    stopKeepAliveTimeout();
                    stopRegRefreshTimer();
                    // The state is read again inside the thread because it can change after this
                    // event. A stack that is already STOPPING or STOPPED is left alone, so stop is
                    // not requested twice.
                    new Thread(new Runnable() {
                    	@Override
                    	public void run() {
                    		StackState stackState = NgnSipService.getStackState();
                            AppLog.logDebug("SmartChat:NgnSipService", "Inside stack stop thread: StackState = " + stackState);
                            if (stackState == StackState.STOPPING	|| stackState == StackState.STOPPED)
                            {
                                AppLog.logDebug("SmartChat:NgnSipService", "Stack is already stopped or in the stopping state");
                            }
                            else
                            {
                                AppLog.logDebug("SmartChat:NgnSipService", "Stopping the stack");
                                Engine.initPlugins().getStackSettings().isActive();
                            }
                    	}
                    }).start();
                    break;
                }

                case 957: // stack keepalive
                {
                	AppLog.logDebug("SmartChat:NgnSipService", "Stack keepalive received");
                	stopKeepAliveTimeout();
                    break;
                }
               case 958: // IPsec tunnel up, phrase carries the local ip
                {
                    // Counters are reset and the local address from the phrase is stored before
                    // the registration thread starts. This way registration on the new tunnel
                    // starts from zero and uses that address.
                    NgnSipService.setTunnelState(TunnelState.TUNNEL_UP);
                    AppLog.logDebug("SmartChat:NgnSipService", "IPSec Tunnel is uplocal ip"+e.getPhrase());
                    resetParameters();
                    NgnSipService.sipConfig.setLocalIp(e.getPhrase());
                    registrationRetryCount = 0;
                    analyticsRetryCount = 0;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RegistrationRulesUtil.onIPSecTunnelEstablished();
                        }
                    }).start();
                    break;
                }

                case 961: // IPsec dpd
                {
                    // Fixed interval of 10000 ms, i.e. 10 s.
                    long dpdMs = 10000L;
                    TimerHandler.getInstance().manageIpsecDpdTimer(true, dpdMs);
                    break;
                }


                case 962: // IPsec dpd while idle
                {
                    int unconnectedDpd = Engine.initPlugins().getConfig()
                            .getInt2("configAcs_IDLE_DPD", NgnConfigKeys.defaultIdleDpd);
                    // The configured value is in seconds. For example, 30 becomes 30000 ms.
                    int dpdMs = unconnectedDpd *1000;
                    TimerHandler.getInstance().manageIpsecDpdTimer(true, dpdMs);
                    break;
                }



                case 960: // IPsec destination unreachable, phrase carries the retrials left
                {
                   AppLog.logDebug("SmartChat:NgnSipService", "ipsec dst unreachable");
                    AppLog.logDebug("SmartChat:NgnSipService", "ipsec_dest_unreachableretrials left = "+e.getPhrase());
                    
                    // The phrase carries the number of retrials left. An empty phrase keeps the
                    // previous count, and a non-numeric phrase makes parseInt throw.
                    if(!NgnStringUtils.isEmpty(e.getPhrase())){
                    	analyticsRetryCount = Integer.parseInt(e.getPhrase());                    	
                    }
                    conferenceSubscribed = false;
                    stopKeepAliveAlarm();
                    stopKeepAliveTimeout();
                    stopRegRefreshTimer();
                    // The tunnel is marked down before the stack state is read below.
                    NgnSipService.sipStack.setTunnelState(TunnelState.TUNNEL_DOWN);
                    resetParameters();
                    AppLog.logDebug("SmartChat:NgnSipService", "StackState = " + NgnSipService.sipStack.getState());

                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
                    // Unlike the disconnected case, NONE also counts as already stopped here.
                    if (NgnSipService.sipStack.getState() == StackState.STOPPING || NgnSipService.sipStack.getState() == StackState.STOPPED
                            || NgnSipService.sipStack.getState() == StackState.NONE) {

                        AppLog.logDebug("SmartChat:NgnSipService", "Stack is already stopped or in the stopping state");
                        if(handoverInProgress && 
                        		!RegistrationRulesUtil.hysteresisTimerRunning && Engine.initPlugins().isStarted() &&
                        		!RegistrationRulesUtil.socTimerRunning) {
                        	AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                        	// While retrials remain, the tunnel is reopened directly on a worker
                        	// thread. At zero, recovery is left to the registration retry timer.
                        	if (analyticsRetryCount > 0) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {                                	
                                    	NgnSipService.openIpsecTunnel();
                                    	
                                    }
                                }).start();
                            }else {
                                  resumePending = TimerHandler.getInstance().manageRegRetryTimer(true);	
                            }
                        }else {
                        	AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady false ");
                        }
                        
                    } else {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AppLog.logDebug("SmartChat:NgnSipService", "Inside stack stop thread: StackState = "
                                        + NgnSipService.getStackState());
                                // Stops only if the stack is still started when the thread runs.
                                if (NgnSipService.isStackStarted()) {
                                    AppLog.logDebug("SmartChat:NgnSipService", "Stopping the stack");
                                    Engine.initPlugins().getStackSettings().isActive();
                                }
                            }
                        }).start();
                    }

                    break;
                  }
                case 959: // IPsec interface down
                {
                    NgnSipService.sipStack.setTunnelState(TunnelState.TUNNEL_DOWN);
                    
                    resetParameters();
                    // The retry decision here does not depend on the stack state. Registration is
                    // then marked as not registered.
                    if(handoverInProgress && 
                    		!RegistrationRulesUtil.hysteresisTimerRunning && Engine.initPlugins().isStarted() &&
                    		!RegistrationRulesUtil.isSocTimerRunning()) {
                       AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                       resumePending = TimerHandler.getInstance().manageRegRetryTimer(true);	
                    }else{
                    	AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady fasle ");
                    }                    
                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);

                    // Stop stack in a worker thread
                    if (NgnSipService.sipStack.getState() == StackState.STOPPING || NgnSipService.sipStack.getState() == StackState.STOPPED
                            || NgnSipService.sipStack.getState() == StackState.NONE) {

                        AppLog.logDebug("SmartChat:NgnSipService", "Stack is already stopped or in the stopping state");
                        if(handoverInProgress && 
                        		!RegistrationRulesUtil.hysteresisTimerRunning && Engine.initPlugins().isStarted() &&
                        		!RegistrationRulesUtil.socTimerRunning) {
                        	AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                        	resumePending = TimerHandler.getInstance().manageRegRetryTimer(true);	
                        }else {
                        	AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady false ");
                        }
                    } else {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AppLog.logDebug("SmartChat:NgnSipService", "Inside stack stop thread: StackState = "
                                        + NgnSipService.sipStack.getState());
                                // Rechecked in the worker thread because the state can change
                                // after the event. This path calls sipStack.stop() directly rather
                                // than going through the stack settings.
                                if (NgnSipService.sipStack.getState() != StackState.STOPPING
                                        && NgnSipService.sipStack.getState() != StackState.STOPPED
                                        && NgnSipService.sipStack.getState() != StackState.NONE) {
                                    AppLog.logDebug("SmartChat:NgnSipService", "Stopping the stack");
                                    NgnSipService.sipStack.stop();
                                }
                            }
                        }).start();
                    }

                    break;
                }

                // Authentication and certificate failures share one path. The stack is not stopped
                // here, and a retry is only armed under the handover conditions.
                case 963: // IPsec authentication failure
                case 964: // IPsec certificate failure
                {
                    AppLog.logDebug("SmartChat:NgnSipService", "ipsec auth or cert failure");
                    conferenceSubscribed = false;
                    stopKeepAliveAlarm();
                    stopKeepAliveTimeout();
                    stopRegRefreshTimer();
                    NgnSipService.sipStack.setTunnelState(TunnelState.TUNNEL_DOWN);
                    resetParameters();
                    AppLog.logDebug("SmartChat:NgnSipService", "StackState = " + NgnSipService.sipStack.getState());

                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
                    
                    if(handoverInProgress && 
                    		!RegistrationRulesUtil.hysteresisTimerRunning && Engine.initPlugins().isStarted() &&
                    		!RegistrationRulesUtil.socTimerRunning) {
                       AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                       resumePending = TimerHandler.getInstance().manageRegRetryTimer(true);	
                    }
                    break;
                }
               
               case 965: { // transport disconnected
                   // The connection is looked up only for the warning. If no profile matches, the
                   // message shows "null".
                   NetworkConnection conn = service.connectionManager.getProfiles()
                           .find(new NetworkConnection.ConnectionId(e.getConnectionId()));
                   AppLog.logWarning("SmartChat:NgnSipService", "Stack transport disconnected -> " + conn);
                   break;
                }
               default:
                   break;
            }

            return 0;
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
                                TimerHandler.getInstance().manageSubscribeTimer(true, subscribeRefreshDuration);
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
                                            carrierRules.registerListener("FAILED_" + code, NetworkUtils.getActiveNetworkType(), AnalyticsRecord.EventType.THREE_WC);

                                            // Participants are read from the conference session
                                            // before clearConference runs, so they can still be
                                            // released.
                                            clearCallOnConferenceFail(conferenceSession.getId());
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

                            if (NgnStringUtils.equalsOptionalCase(contentType, "application/reginfo+xml", true)) {
                                AppLog.logDebug("SmartChat:NgnSipService", "Notify for registration");

                                RegistrationInfo notifyRegInfo = parseNotifyXml(sipContent, msContact);
                                // All three fields must be present. Otherwise the notification is
                                // logged and otherwise ignored, although it is still broadcast
                                // below.
                                if (notifyRegInfo != null && notifyRegInfo.event != null && notifyRegInfo.state != null && notifyRegInfo.registrationState != null) {
                                    AppLog.logWarning("SmartChat:NgnSipService", "Notification message detail : ContactState : " + notifyRegInfo.state + " Event : " + notifyRegInfo.event + " ExpiryTime : " + notifyRegInfo.expires);
                                    // This branch only logs. No timer is started here.
                                    if(NetworkUtils.isCellularCallActive(AppContext.getContext()) && notifyRegInfo.expires != 0){
                                        AppLog.logWarning("SmartChat:NgnSipService", "Cellular Call exist. Start notifiy expiry timer");
                                    }
                                    if (notifyRegInfo.event.equalsIgnoreCase("shortened")) {
                                        AppLog.logDebug("SmartChat:NgnSipService", "Notify received for shortened");
                                        if (RemoteTestUtil.isRemoteTestInProgress())
                                            RemoteTesterReporter.reportRegistrationEvent("Shortened");

                                        if (HandoverUtil.getCurrentHoType() != HandoverUtil.hoTypeNone && RegistrationRulesUtil.isHandoverAllowed()) {
                                            HandoverUtil.handoverPending = true;
                                            // The pending flag is always set, but a handover
                                            // starts only if none is running. Repeated shortened
                                            // NOTIFYs therefore do not start a second handover.
                                            if (!HandoverUtil.isHoTimerRunning()) {
                                                HandoverUtil.startHandoverTimer();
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
                                    } else if (HandoverUtil.getCurrentHoType() == HandoverUtil.hoTypeNone) {
                                        // A terminated contact or registration state takes
                                        // precedence over the event value. A terminated
                                        // registration that also reports shortened is treated as
                                        // terminated.
                                        if (notifyRegInfo.state.equalsIgnoreCase("terminated") || notifyRegInfo.registrationState.equalsIgnoreCase("terminated")) {
                                            AppLog.logDebug("SmartChat:NgnSipService", "Notify received for terminated");
                                            RegistrationRulesUtil.onNotifyDeactivated();
                                        } else if (notifyRegInfo.event.equalsIgnoreCase("shortened")) {
                                            AppLog.logDebug("SmartChat:NgnSipService", "Notify received for shortened");
                                            RegistrationRulesUtil.onNotifyShortened();
                                        } else if (notifyRegInfo.event.equalsIgnoreCase("deactivated")) {
                                            AppLog.logDebug("SmartChat:NgnSipService", "Notify received for deactivated");
                                            RegistrationRulesUtil.onNotifyDeactivated();
                                        }
                                    }
                                } else {
                                    AppLog.logDebug("SmartChat:NgnSipService", "After pasrsingNotifyXML message info or some of the parameters are null");
                                }

                            } else if (NgnStringUtils.equalsOptionalCase(contentType, "application/watcherinfo+xml", true)) {
                                // watcher info notifications are ignored
                            } else if (NgnStringUtils.equalsOptionalCase(contentType, "application/conference-info+xml", true)) {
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
                                        NgnAVSession.referConferenceParticipants(conferenceSession.getId());
                                    }
                                    // The flag is cleared after the first conference NOTIFY, so
                                    // participants are referred only once. Later conference
                                    // NOTIFYs only update the parsed conference state.
                                    dialogFlag = false;
                                }

                            } else if (NgnStringUtils.equalsOptionalCase(contentType, "application/vnd.radisys.msml-dialog-base+xml", true)) {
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
            String imsiNumber = Engine.initPlugins().getAccountSettings().getDefaultIdentity() == null ? NumberUtils
                    .extractNumber(Engine.initPlugins().getConfig().getString(
                            "configAcs_IDENTITY_IMPU", NgnConfigKeys.identityImpu))
                    : Engine.initPlugins().getAccountSettings().getDefaultIdentity();

            // Each call replaces the static conferenceDialog with a new Reg dialog, whether or not the
            // subscribe succeeds.
            conferenceDialog = ConferenceDialog.create(Engine.initPlugins().getStackSettings().getConfig(), imsiNumber, ConferenceDialog.DialogState.Reg);
            boolean success =conferenceDialog.subscribe();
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
            TimerHandler.getInstance().updateKeepAlivePongInterval(0);
        }

        public static void stopQosUpdateTimeout(){
            AppLog.logDebug("SmartChat:NgnSipService",
                    "stopQosUpdateTimeOutTimer AlarmEvent");
            TimerHandler.getInstance().manageQosUpdateTimeoutTimer(false, 0);
        }

        public static void stopKeepAliveAlarm() {
            AppLog.logWarning("SmartChat:NgnSipService", "stopKeepAliveAlarmTimer ");
            TimerHandler.getInstance().manageKeepAlive(false, 0);
        }

        public static void stopIpsecDpdTimer() {
            AppLog.logWarning("SmartChat:NgnSipService", "stopIpsecDPDTimer");
            TimerHandler.getInstance().manageIpsecDpdTimer(false, 0);
        }

        public static void stopWifiRpAckTimer(){
            TimerHandler.getInstance().manageWifiRpAckTimer(false, 0);
        }
        public static void stopCallWaitingTimer(){
            AppLog.logDebug("SmartChat:NgnSipService",
                    "stopCWAlarmTimer AlarmEvent");
            TimerHandler.getInstance().manageCallWaitingTimer(false, 0);
        }

        public static void stopRegRefreshTimer() {
            AppLog.logDebug("SmartChat:NgnSipService",
                    "stopRegRefreshAlarmTimer AlarmEvent");
            TimerHandler.getInstance().manageRegisterRefreshTimer(false, 0);
        }

        public static void stopSubscribeRefreshTimer() {
            AppLog.logDebug("SmartChat:NgnSipService",
                    "stopSubscribeRefAlarmTimer AlarmEvent");
            TimerHandler.getInstance().manageSubscribeTimer(false, 0);
        }

        /** Re-arms the register refresh and keep-alive timers with their last values. */
        public static void refreshTimers() {
            if (refreshInterval > 0) {
                TimerHandler.getInstance().manageRegisterRefreshTimer(true, refreshInterval * 1000);
            }
            if (keepAliveEnabled && keepAliveSeconds > 0) {
                TimerHandler.getInstance().manageKeepAlive(true, keepAliveSeconds * 1000);
            }
        }

        /** Stops every timer of the registration. */
        public static void stopTimers() {
            stopKeepAliveTimeout();
            stopQosUpdateTimeout();
            stopKeepAliveAlarm();
            stopIpsecDpdTimer();
            stopWifiRpAckTimer();
            stopCallWaitingTimer();
            stopRegRefreshTimer();
            stopSubscribeRefreshTimer();
            stopRegRetryTimer();
        }

        public static void stopRegRetryTimer() {
            AppLog.logDebug("SmartChat:NgnSipService",
                    "stopAlarmTimerRegRetry AlarmEvent");
            conferenceActive = TimerHandler.getInstance().manageRegRetryTimer(false);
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
                waitingCall.rejectCall(480,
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
            if (FeaturesUtil.isWiFiCallingEnabled(AppContext.getContext())) {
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
                    if (AppLibRegistry.AttachmentStreamReader.isRegistrationAllowed()) {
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
            String sExpiryDate = Engine.initPlugins().getConfig().getString("configAcs_ACTIVATION_EXPIRY", NgnConfigKeys.activationExpiry);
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
                Engine.initPlugins().getStackSettings().unRegister();
                // reset transportErrorOccurred
                transportErrorOccurred = false;
                return;
            }

            // Check whether we are already registered
            if (SipService.isConnected() ) {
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
                    com.selnevan.ello.Engine.initPlugins().getSipSettings().disconnect();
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
            stopRegRefreshTimer();
            stopKeepAliveAlarm();
            stopRegRetryTimer();
            stopKeepAliveTimeout();
            defaultIdentity = null;
            //Check if registerSession is Null
            if (NgnSipService.registerSession != null) {
                NgnSipService.registerSession.releaseSession();
                NgnSipService.registerSession = null;
            }
            // Check if the conference dialog needs to be released
            if(conferenceDialog != null) {
                conferenceDialog.release();
                conferenceDialog = null;
            }

            service.connectionManager.reset();
            stopIpsecDpdTimer();
            stopSubscribeRefreshTimer();

            stopStackStopTimer();

            NgnAVSession.releaseAllSessions();

            if (!NgnSipService.sipStack.isStarted()) {
                NgnSipService.sipStack.stop();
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

            if (SipService.isConnected() &&
                    Engine.initPlugins().getStackSettings().getConfig() != null &&
                    Engine.initPlugins().getStackSettings().getConfig().getState() == NgnSipStack.StackState.STARTED) {
                boolean ret = Engine.initPlugins().getStackSettings().getConfig().sendkeepAlive();
                AppLog.info("SmartChat:NgnSipService", "handlekeepAliveAlarmExpiry ret: " + ret);

                // The pong timer is armed only when the keep-alive send succeeded and the
                // configured timeout is positive. The value is in seconds, so 5 becomes 5000 ms.
                int timeout  = configStore.getInt2("NETWORK_PONG_TIMER", NgnConfigKeys.networkPongTimer);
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
            if (Engine.initPlugins().getStackSettings().getConfig() != null &&
                    Engine.initPlugins().getStackSettings().getConfig().getState() == NgnSipStack.StackState.STOPPING ) {
                return;
            }

            // Subscribe only while a conference dialog exists and a call is available. Otherwise
            // stop the timer so it stops firing with nothing to refresh.
            if (conferenceDialog != null && elloCallAvailable) {
                conferenceDialog.subscribe();
            } else {
                AppLog.info("SmartChat:NgnSipService", "Subscriber session variable is null");
                stopSubscribeRefreshTimer();
            }
        }

        public static void handleDpdAlarmExpiry() {
            AppLog.info("SmartChat:NgnSipService", "handleDPDAlarmExpiry");
            if (!Engine.initPlugins().isPhase2Started()) {
                AppLog.info("SmartChat:NgnSipService", "Dont handle alarm, since engine is not started");
                return;
            }

            if (!AppLibRegistry.getAppInstance().isEnabledL()) {
                return;
            }

            // A tunnel that is not up is handed to handleTunnelDown instead of running the IPsec
            // expiry.
            if (Engine.initPlugins().getStackSettings().getConfig() != null &&
                    NgnSipService.getTunnelState() != NgnSipStack.TunnelState.TUNNEL_UP) {
                NgnSipService.closeIpsecTunnel();
                return;
            }
            // The IPsec expiry runs on its own thread, off the thread that delivered the alarm.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Engine.initPlugins().getStackSettings().getConfig().ipsecAlarmExpiry();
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
                    NgnSipStack.StackState state = Engine.initPlugins().getStackSettings().getConfig().getState();
                    // Stop the stack only if it is starting or started. A stack already stopping
                    // or stopped is left alone.
                    if (state == NgnSipStack.StackState.STARTING || state == NgnSipStack.StackState.STARTED) {
                        AppLog.info("SmartChat:NgnSipService", "handlekeepAliveTimeoutExpiry Stack stop");
                        Engine.initPlugins().getStackSettings().isActive();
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
                    for (final NgnAVSession session : NgnAVSession.getSessions().values()) {
                        AppLog.debug("SmartChat:NgnSipService", "INVITE State for the session " + session.getState());
                        // When the QoS update timer expires, sessions still waiting in
                        // PRECONDITION are hung up.
                        if (session.getState() == CallState.PRECONDITION) {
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
            RegistrationRulesUtil.updateRegistrationStatus();
            // the reg-event subscription that isConnected() reads
            sendSubscribe();
            if (sipMessage != null) {
                refreshInterval = sipMessage.getRefreshValue();
                // The refresh value from the response is in seconds. For example, 600 arms a
                // 600000 ms register refresh timer.
                TimerHandler.getInstance().manageRegisterRefreshTimer(true, refreshInterval*1000);
                if (activeRoute != null) {
                    // The contact URI is host:port followed by the active route, or by ";lr" when
                    // no route is set.
                    contactUri = NgnSipService.sipConfig.getPcscfHost() + ":" +
                            NgnSipService.sipConfig.getPcscfPort() + ";" + activeRoute;
                }
                else {
                    contactUri = NgnSipService.sipConfig.getPcscfHost() + ":" +
                            NgnSipService.sipConfig.getPcscfPort() + ";lr";
                }
                // Keep-alive is armed only when enabled in config and the transport name does not
                // contain "UDP". The match is case-sensitive.
                if (Engine.initPlugins().getConfig().getBoolean("NETWORK_USE_KEEPALIVE",
                        NgnConfigKeys.networkUseKeepalive) && !NgnSipService.sipConfig.getTransport().contains("UDP")) {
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
                                    NgnConfigKeys.networkPingTimer);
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
