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
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnMessagingEventArgs;
import com.selnevan.ello.ngn.events.NgnPublicationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventArgs;
import com.selnevan.ello.ngn.store.NgnAccountManager;
import com.selnevan.ello.ngn.store.NgnCredentials;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.NgnConfigDefaults;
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

/**
 * SIP credentials and handover control. Most state is static, so it is shared by every instance.
 * Events leave as broadcasts on the application context, and handover moves between wlan and rmnet
 * connections.
 */
public class SipService implements NgnCredentials,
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
        this.connectionManager = Engine.initPlugins().getAccountSettings();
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
        NetworkConnection networkConnection = (NetworkConnection)connectionManager.getProfiles().findConnection(new NetworkConnection.ConnectionFilter(true, NgnStringUtils.equalsOptionalCase(cscf, "ipv6", true), "wlan"));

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
        String cscf = PrefsConfig.getPcscfHost();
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
        int numOfDnsRecords = carrierRules.getMaxDnsRecords();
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
                        cellularConnection = (NetworkConnection) connectionManager.getProfiles().findConnection(new NetworkConnection.ConnectionFilter(true, !isIpv6, "rmnet"));
                        if (cellularConnection != null)
                            cellularConnection.setCscfAddress(dnsServer, (port[0]));
                        return cellularConnection;
                    } else {
                        cellularConnection = (NetworkConnection) connectionManager.getProfiles().findConnection(new NetworkConnection.ConnectionFilter(true, !isIpv6, "wlan"));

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

        NetworkConnection cellularConnection = (NetworkConnection)connectionManager.getProfiles().findConnection(new NetworkConnection.ConnectionFilter(true, NgnStringUtils.equalsOptionalCase(cscf, "ipv6", true), "rmnet"));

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
            defaultIdentity = NumberUtils.formatIdentity(Engine.initPlugins().getConfig().getString(
                    "configAcs_IDENTITY_IMPU", NgnConfigDefaults.DEFAULT_IDENTITY_IMPU));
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
            AnalyticsEvents.logElloActive();

        if (FeaturesUtil.isWiFiCallingFeatureEnabled(AppContext.getContext()) && elloCallAvailable)
            AnalyticsEvents.logWifiActive();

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
               AppLog.logWarning("SmartChat:NgnSipService", "remote URI for the session: " + aSession.getRemoteUri());
                if ((aSession.getRemoteUri().equalsIgnoreCase(conferenceUri) || aSession.getRemoteUri().equalsIgnoreCase(anotherConferenceUri))) {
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

}
