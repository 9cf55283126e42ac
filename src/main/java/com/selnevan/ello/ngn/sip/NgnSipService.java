/*
 * Registers the device with a SIP/IMS network through the native NgnSipStack wrapper and tears
 * that registration down again. The stack is built from the stored identity, optionally behind an
 * IPsec tunnel, then wired to a network connection, proxy, TLS, DSCP and STUN settings and started
 * on a worker thread; REGISTER goes out through handleAccount once the stack is STARTED.
 * SipListener receives every stack callback and forwards it to the account listener, except during
 * a PS-to-PS handover, when it intercepts dialog, stack and invite events to re-register on the
 * new interface, call the STI and silently drop the old call. Nearly all state is static and
 * shared with SipService flags (dialogConnected, stackStarted, retryScheduled) that block
 * re-entry, plus a registration wake lock that each exit path must release.
 */
package com.selnevan.ello.ngn.sip;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.PowerManager;
import android.text.TextUtils;

import com.ixvolia.ello.R;
import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSessionBase;
import com.selnevan.ello.ngn.call.CallState;
import com.selnevan.ello.ngn.call.NetworkConnection;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.call.NgnRegistrationSession;
import com.selnevan.ello.ngn.call.NgnSessionBase;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.call.NgnSipStack.StackState;
import com.selnevan.ello.ngn.call.NgnSipStack.TunnelState;
import com.selnevan.ello.ngn.call.RegistrationConfig;
import com.selnevan.ello.ngn.events.EventType;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.store.NgnAccountManager;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.store.NgnSessionManager;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NgnDateTimeUtils;
import com.selnevan.ello.ngn.util.NgnStringUtils;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil.RegistrationStatus;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.DDebugCallback;
import org.fenvavia.tinyWRAP.DialogEvent;
import org.fenvavia.tinyWRAP.InviteEvent;
import org.fenvavia.tinyWRAP.InviteSession;
import org.fenvavia.tinyWRAP.MediaSessionMgr;
import org.fenvavia.tinyWRAP.MessagingEvent;
import org.fenvavia.tinyWRAP.OptionsEvent;
import org.fenvavia.tinyWRAP.RegistrationEvent;
import org.fenvavia.tinyWRAP.SipCallback;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.SipStack;
import org.fenvavia.tinyWRAP.StackEvent;
import org.fenvavia.tinyWRAP.SubscriptionEvent;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;
import org.fenvavia.tinyWRAP.tmedia_srtp_mode_t;
import org.fenvavia.tinyWRAP.tsip_invite_event_type_t;
import org.fenvavia.tinyWRAP.tsip_options_event_type_t;
import org.fenvavia.tinyWRAP.tsip_register_event_type_t;

public class NgnSipService implements NgnSessionManager, tinyWRAPConstants
{
    /**
     * The one stack instance, shared by this class, SipListener and every static helper; it is
     * created lazily by showDialog or parseRanges, so helpers that dereference it depend on one of
     * those having run first.
     */
    public static NgnSipStack sipStack;
    /**
     * Source of network connection profiles (default, WLAN, mobile) and of the proxy setup; it is
     * stopped together with clearConnections before a fresh stack start or after the stack stops.
     */
    public static NgnAccountManager connectionManager;
    /**
     * Compared case-insensitively with the trimmed Build.BRAND and Build.MODEL when a stack is
     * first created on a plain transport; a match together with the Wi-Fi calling flag switches on
     * the stack's device-specific flag.
     */
    public String deviceBrand = "asus";
    public String deviceModel = "ASUS_T00J";
    public static boolean ready = false;
    private final SipListener sipListener;
    /**
     * The REGISTER dialog, or null when none exists. Callback handlers compare its id with event
     * session ids to recognise registration dialog events, and it is released and nulled before a
     * fresh registration, a stack stop, or a re-register on a new interface.
     */
    public static NgnRegistrationSession registerSession;
    /**
     * Held from the start of a registration or de-registration attempt until the attempt fails, is
     * handed to the stack, or the register dialog connects during a handover; every use checks
     * both null and isHeld so a release is never attempted on a lock not held.
     */
    private static PowerManager.WakeLock registrationWakeLock = null;
    private static NgnPreferences configStore = null;
    private final DDebugCallback debugCallback;
    public static String pcscfAddress = null;
    public static String pcscfPort = null;
    /**
     * Seconds before retrying when the stack is still stopping; 15 becomes a 15000 ms stack-stop
     * timer in registerHandle and deRegisterHandle.
     */
    public static int retryDelaySeconds = 15;
    /**
     * Direction of the running handover: -1 for none, otherwise
     * RegistrationRulesUtil.handoverToWlan or handoverToMobile, which tells abortHandover and
     * removeConnection which connection to drop.
     */
    public static int handoverProcess = -1;
    public static String pcscfUri = null;
    public static boolean tunnelUp = false;
    private static CarrierRules appSettings = null;
    /**
     * Monitor used only for the NATT_HACK_AOR delay; created on demand, waited on with a timeout,
     * then set back to null.
     */
    private ConditionVariable hackWait;
    /**
     * Local port bound on the default connection, used only for the UDPoIPSec and TCPoIPSec
     * transports.
     */
    private static int sipPort = 5060;
    /**
     * True while a PS-to-PS handover runs; isPsToPsHandoverOngoing returns it and most listener
     * callbacks switch their behaviour on it. Set by preparePStoPSHandout and cleared through
     * resetPStoPSOngoing.
     */
    public static boolean psHoStarted = false;
    /**
     * True once mobile data reported connected in onPSDataConnected; it filters duplicate connect
     * events and decides whether stopNetworkRequest has to be called on teardown.
     */
    public static boolean dataConnected = false;
    /**
     * Set when the call placed during the handover connects; on dialog termination it decides
     * which session id is reported and whether the network request and stack are torn down.
     */
    public static boolean handoverCallConnected = false;
    public static String replacesHeader = null;
    public static String handoverReplaces = null;
    public static RegistrationConfig sipConfig;
    /**
     * Remote party of the call being handed over, captured in preparePStoPSHandout; when
     * non-empty, failure paths broadcast a TERMINATED invite event carrying it.
     */
    public static String remotePartyUri = null;
    /**
     * Id of the call being handed over, -1 when none; fixed by the first preparePStoPSHandout and
     * kept across repeated calls until resetPStoPSSessionParams.
     */
    public static long handoverSessionId = -1L;
    /**
     * Session to silently hang up once re-registration succeeds; chosen when the new transport
     * connects and matched again when its dialog terminates.
     */
    public static long pendingSessionId = -1L;
    public static String handoverRemoteUri = null;
    public static boolean handoverRetry = false;
    /**
     * Id of the call placed to the STI after re-registration, -1 when there is none; dialog
     * handlers compare event session ids with it.
     */
    public static long avSessionIdAfterHo = -1L;
    /**
     * Set when the new transport connects during a handover; handleRegisteredEvent and
     * handleDialogTerminatedEvent do nothing unless it is true, and removeConnection and
     * abortHandover clear it.
     */
    private static boolean handoverHandled = false;
    /**
     * Passed, as text, as the handout reason when the handover call connects.
     */
    private static int psInCallStatus = 0;
    private static int handoverMode = 1;
    /**
     * True from the silent hangup of the old call until its dialog-terminated event is processed.
     */
    public static boolean silentHangup = false;
    public static long sessionTime;
    public static boolean remoteIsVideo;
    private static boolean noCalls = true;


    /**
     * The listener is bound to this instance, but sipConfig and configStore are static, so
     * constructing a second service replaces the configuration every static helper reads.
     */
    public NgnSipService() {
        this.sipListener = new SipListener(this);
        this.debugCallback = new DDebugCallback();
        sipConfig = new RegistrationConfig();
        configStore = Engine.initPlugins().getConfig();
        connectionManager = Engine.initPlugins().getSipSettings();
        appSettings = AppLibRegistry.getAppInstance();
    }


    /**
     * Only logs and reports success; the stack itself is created by the first registration attempt
     * in showDialog.
     */
    @Override
    public boolean start(){
        AppLog.logDebug("NgnShimLayerService","starting...");
        return true;
    }

    /**
     * Stops the stack only when it is STARTED and returns the stack's result; with no stack or any
     * other state it reports success without doing anything.
     */
    @Override
    public boolean stop()
    {
        AppLog.logDebug("NgnShimLayerService","stopping...");
        if (sipStack != null) {
            if (sipStack.getState() == StackState.STARTED) {
                return sipStack.stop();
            }
        }
        return true;
    }

    /**
     * Returns the shared stack, which is null until a registration attempt or parseRanges has
     * created it.
     */
    @Override
    public NgnSipStack getConfig()
    {
        return sipStack;
    }

    /**
     * Releases the registration wake lock and stops any stack, then always returns false; listener
     * and hangup paths call it from worker threads to tear the stack down.
     */
    @Override
    public boolean isActive()
    {
        if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
            AppLog.logDebug("NgnShimLayerService","BENCHMARKING Wakelock - RegistrationLock Released wake lock");
            registrationWakeLock.release();
        }
        if (sipStack != null) {
            sipStack.stop();
        }
        return false;
    }

    /**
     * Ends a registration attempt, failed or handed to the stack: both in-progress flags are
     * cleared and the registration wake lock is released.
     */
    private static void endRegistrationAttempt() {
        // Order is irrelevant here, but both flags must drop before the lock is released so a
        // caller woken by the release sees no attempt in progress.
        SipService.dialogConnected = false;
        SipService.stackStarted = false;
        if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
            AppLog.logDebug("NgnShimLayerService","BENCHMARKING Wakelock mRegistrationLock Released wake lock");
            registrationWakeLock.release();
        }
    }


    /*
     * The same state and steps under the names other parts use.
     */
    public static boolean isRegistered() {
        return SipService.elloCallAvailable;
    }

    /** tel: URIs are resolved by ENUM when an ENUM domain is configured. */
    public static boolean isEnumEnabled() {
        return !NgnStringUtils.isEmpty(Engine.initPlugins().getConfig().getString("GENERAL_ENUM_DOMAIN", NgnConfigKeys.generalEnumDomain));
    }

    /** Starts the created stack unless it is already starting or stopping. */
    @Override
    public boolean startStack() {
        if (sipStack == null || sipStack.getState() == StackState.STARTING || sipStack.getState() == StackState.STOPPING) {
            return false;
        }
        return sipStack.start();
    }

    /** Told when the last call session is released. */
    public void setEmpty(boolean empty) {
        noCalls = empty;
    }

    /** The network asked for an initial registration: register again from scratch. */
    public boolean restoreService() {
        // The old session has to go first: with a STARTED stack and a non-null session,
        // registerHandle stops the stack instead of sending REGISTER.
        if (registerSession != null) {
            registerSession.releaseSession();
            registerSession = null;
        }
        // Null capabilities mean no Wi-Fi or cellular data features are available, so no
        // registration is attempted and false is returned.
        final RegistrationRulesUtil.FeatureCaps featureCaps = RegistrationRulesUtil.getWifiOrCellularDataCaps(new RegistrationRulesUtil.FeatureCaps());
        return featureCaps != null && showDialog(false, AppContext.getContext(), featureCaps);
    }

    /** The cell changed: the next request carries the new P-Access-Network-Info. */
    public void updateCellLocation() {
        NgnRegistrationSession.lastPaniHeader = TelephonyUtils.getPANI();
    }

    public static StackState getStackState()
    {
        // With no stack the state is reported as NONE, which showDialog's IPsec branch would also
        // see for a created but never started stack.
        if (sipStack != null) {
            return sipStack.getState();
        }
        return StackState.NONE;
    }

    public static TunnelState getTunnelState()
    {
        // With no stack the tunnel is reported as INIT rather than any of the tunnel states
        // checked in showDialog.
        if (sipStack != null) {
            return sipStack.getTunnelState();
        }
        return TunnelState.INIT;
    }

    public static void setTunnelState(TunnelState state)
    {
        // Silently ignored when no stack exists, so tunnel state cannot be recorded before the
        // stack is built.
        if (sipStack != null) {
            sipStack.setTunnelState(state);
        }
    }

    /**
     * Set on transport connected during a handover and cleared by removeConnection, abortHandover
     * and resetPStoPSHoParams.
     */
    public static void setHandoverHandled(boolean handled)
    {
        handoverHandled = handled;
    }

    public static boolean isHandoverHandled()
    {
        return handoverHandled;
    }

    /**
     * True only for a stack in STARTED state; STARTING, STOPPING or a missing stack give false.
     */
    public static boolean isStackStarted() {
        if (sipStack != null) {
            return sipStack.getState() == StackState.STARTED;
        }
        return false;
    }

    /**
     * Returns the av session id used after the PS to PS handover.
     */
    public static long getLastAvSessionId() {
        return avSessionIdAfterHo;
    }

    /**
     * The close runs on a new thread through the stack held by the engine plugins, and timers stop
     * only after it; true comes back immediately and says nothing about whether the tunnel closed.
     */
    public static boolean closeIpsecTunnel()
    {
        AppLog.logDebug("NgnShimLayerService","ipsecCloseTunnel");

        new Thread(new Runnable() {
            @Override
            public void run() {
                Engine.initPlugins().getStackSettings().getConfig().ipsecCloseTunnel();
                SipService.AlarmHandler.stopTimers();
            }
        }).start();

        return true;
    }


    /**
     * Translates the configured IKE and ESP algorithm names to the short names the stack takes,
     * passes phase 1 and phase 2 parameters, then installs the gateway CA and, for EAP-TLS only,
     * the client certificate and key. False comes back when no stack exists or a certificate step
     * fails.
     */
    public static boolean configureIpsec(Context context) {
        boolean isConfigured = false;
        if (sipStack == null) {
            AppLog.logTrace("NgnShimLayerService","mSipStack is null");
            return false;
        } else {
            String algo = null;
            // Configure IKE
            algo = PrefsConfig.Security.Ipsec.IpsecIke.getIkeEncryptionAlgorithm();
            // Encryption names are matched case-sensitively and anything unlisted passes through
            // unchanged; AES-CBC-128 becomes aes for IKE but aes-128 for ESP below.
            if (algo.equals("3DES-CBC")) {
                algo = "3des";
            } else if (algo.equals("AES-CBC-128")) {
                algo = "aes";
            } else if (algo.equals("AES-CTR")) {
                algo = "aes-ctr";
            }

            String integrity = PrefsConfig.Security.Ipsec.IpsecIke.getIkeIntegrityAlgorithm();
            // Only HMAC-SHA1-96 is compared ignoring case; the other integrity names must match
            // exactly or are passed through as read.
            if (integrity.equalsIgnoreCase("HMAC-SHA1-96")) {
                integrity = "sha1";
            } else if (integrity.equals("AES-XCBC-MAC-96")) {
                integrity = "aes-xcbc";
            } else if (integrity.equals("HMAC-MD5-96")) {
                integrity = "md5";
            }

            String prf = PrefsConfig.Security.Ipsec.IpsecIke.getIkePseudorandomFunction();
            if (prf.equalsIgnoreCase("HMAC-SHA1")) {
                prf = "sha1";
            }

            int dhType = PrefsConfig.Security.Ipsec.IpsecIke.getIkeDiffieHellmanGroup();
            int ph1LifeTime = PrefsConfig.Security.Ipsec.IpsecIke.getIkeLifeTime();
            // The dead-peer-detection interval is read here but only handed to the stack with the
            // phase 2 parameters.
            int deadTimeInterval = PrefsConfig.Security.Ipsec.getIdleDpd();

            sipStack.setXpressIPSecParametersForPh1(algo, integrity, prf, dhType, ph1LifeTime);

            // Configure ESP
            algo = PrefsConfig.Security.Ipsec.IpsecEsp.getEspEncryptionAlgorithm();
            if (algo.equals("3DES-CBC")) {
                algo = "3des";
            } else if (algo.equals("AES-CBC-128")) {
                algo = "aes-128";
            } else if (algo.equals("AES-CTR")) {
                algo = "aes-ctr";
            }

            integrity = PrefsConfig.Security.Ipsec.IpsecEsp.getEspIntegrityAlgorithm();
            if (integrity.equalsIgnoreCase("HMAC-SHA1-96")) {
                integrity = "sha1";
            } else if (integrity.equals("AES-XCBC-MAC-96")) {
                integrity = "aes-xcbc";
            } else if (integrity.equals("HMAC-MD5-96")) {
                integrity = "md5";
            }

            int ph2LifeTime = PrefsConfig.Security.Ipsec.IpsecEsp.getEspLifeTime();
            boolean logIPSecEncrKeys = PrefsConfig.Logging.isLogIpsecEncrKeys();
            AppLog.logTrace("NgnShimLayerService","logIPSecEncrKeys = "+logIPSecEncrKeys);
            // A static setting on SipStack, so it applies to the stack globally rather than to
            // this tunnel only.
            SipStack.logIPSecEncrKeys(logIPSecEncrKeys);

            sipStack.setXpressIPSecParametersForPh2(algo, integrity, ph2LifeTime, deadTimeInterval);

            // Load SGW TLS certificates
            String sgwCaFileName = PrefsConfig.Security.TlsFiles.getIpsecCaFileName();
            // The CA file ships as an app asset; it is copied into the files directory so the
            // stack can open it by path, giving filesDir + "/" + name.
            NgnStringUtils.copyAssetToFiles(context, sgwCaFileName);
            String sgwCaFilePath = context.getFilesDir().getPath() + "/" + sgwCaFileName;

            if (!sipStack.ipsecAddCertificate(sgwCaFilePath)) {
                AppLog.logTrace("NgnShimLayerService","Failed to add SGW certificates");
                return false;
            }
            // Client certificates are only needed for EAP-TLS
            if (!NgnStringUtils.isEmpty(sipConfig.getEapMethod())) {
                // contentEquals is an exact comparison, so only the text EAP-TLS, in that case,
                // loads client credentials.
                if (sipConfig.getEapMethod().contentEquals("EAP-TLS")) {
                    String clCertFile = PrefsConfig.Security.TlsFiles.getIpsecTlsClientCaFileName();
                    String pvKeyFile = PrefsConfig.Security.TlsFiles.getIpsecTlsPvKeyFileName();
                    // When either file name is empty the client certificate step is skipped and
                    // configuration still counts as successful.
                    if (!NgnStringUtils.isEmpty(clCertFile) && !NgnStringUtils.isEmpty(pvKeyFile)
                            && !NgnStringUtils.isEmpty(sgwCaFilePath)) {
                        // The last two arguments are fixed output paths in the files directory,
                        // clientcert.cer and pvkey.der.
                        if (!sipStack.ipsecSetTLSCertificates(clCertFile, pvKeyFile, sgwCaFilePath,
                                context.getFilesDir().getPath() + "/clientcert.cer", context.getFilesDir().getPath() + "/pvkey.der")) {
                            AppLog.logTrace("NgnShimLayerService","Failed to add TLS certificates");
                            return false;
                        }
                    }
                }
            }
            isConfigured = true;
        }
        return isConfigured;
    }


    public static String getIpsecIdentity(Context context){

        String mnc = null;
        String ipsecIdi = PrefsConfig.Security.Ipsec.IpsecEap.getIpsecIdi();
        if (ipsecIdi == null || ipsecIdi.isEmpty()) {
            String simOperator, mcc = null;
            TelephonyWrapper telephonyWrapper = TelephonyWrapper.getInstance(context);
            String imsi = PrefsConfig.Activation.getActivationImsi();
            simOperator = telephonyWrapper.getSimOperator(0);

            if (simOperator != null && simOperator.isEmpty()) {
                AppLog.logDebug("NgnShimLayerService","getIPSECIDi() simOperator =  "+simOperator);
            }
            // Six digits split three and three, so operator 123456 gives mcc 123 and mnc 456.
            if (simOperator != null && simOperator.length() == 6) {
                AppLog.logDebug("NgnShimLayerService","2 digit mnc and 3 digit mcc available");
                mcc = simOperator.substring(0, 3);
                mnc = simOperator.substring(3);
                AppLog.logDebug("NgnShimLayerService","mcc = "+mcc +"mnc = "+mnc);

            } else if (simOperator != null && simOperator.length() == 5) {
                AppLog.logDebug("NgnShimLayerService","2 digit mnc and 3 digit mcc available");
                mcc = simOperator.substring(0, 3);
                int mncTemp = Integer.parseInt(simOperator.substring(3));
                AppLog.logDebug("NgnShimLayerService","mccInt = "+mncTemp);
                mnc = String.format("%03d", mncTemp);
                AppLog.logDebug("NgnShimLayerService","mcc = "+mcc +"mnc = "+mnc);

            } else {
                AppLog.logDebug("NgnShimLayerService"," mnc and mcc not available");
                mcc = null;
            }

            ipsecIdi = imsi +"@"+"nai.epc.mnc"+mnc+".mcc"+mcc+".3gppnetwork.org";
            AppLog.logDebug("NgnShimLayerService","getIPSECIDi()  =  "+ipsecIdi);
        }
        return ipsecIdi;
    }

    /**
     * Configures IPsec, derives the identity, sets the DNS IP type and the realm, IMPI and IMPU,
     * then asks the stack to open the tunnel. True means the credentials were set, whether or not
     * the open request went out; false means a setup step failed or no stack exists.
     */
    public static boolean openIpsecTunnel()
    {
        AppLog.logDebug("NgnShimLayerService","ipsecOpenTunnel()");
        Context context = AppContext.getContext();
        if (sipStack != null) {
            if (!configureIpsec(context)) {
                AppLog.logDebug("NgnShimLayerService","Error setting up ipsec parameters");
            } else {
                String ipsecIdentity = getIpsecIdentity(context);
                if (ipsecIdentity != null) {
                    // A null DNS IP version aborts before any identity is pushed to the stack.
                    String localIPType = NgnSipStack.getDnsIpVersion();

                    if (localIPType == null) {
                        AppLog.logVerbose("NgnShimLayerService","ipsecOpenTunnel :getLocalIPType is NULL");
                        return false;
                    }

                    AppLog.logVerbose("NgnShimLayerService","ipsecOpenTunnel :getLocalIPType is "+localIPType);
                    sipStack.setLocalIPType(localIPType);

                    String ipsec_preSharedKey = PrefsConfig.Security.getIpsecPskey();

                    if (ipsec_preSharedKey == null || ipsec_preSharedKey.isEmpty()) {
                        // An absent pre-shared key becomes the four-character text null, so the
                        // non-empty check further down always passes for this value.
                        ipsec_preSharedKey = "null";
                    }

                    boolean isRemoveEapIdentityPrefix = PrefsConfig.Security.Ipsec.IpsecEap.isRemoveEapIdPrefix();

                    String updated_aor = null;

                    if (isRemoveEapIdentityPrefix) {
                        // Drops exactly the first character of the identity, so abc@x becomes
                        // bc@x; it is passed as the last argument while the unmodified identity
                        // stays the first.
                        updated_aor = ipsecIdentity.substring(1);
                    } else {
                        updated_aor = ipsecIdentity;
                    }

                    if (!sipStack.setRealm(sipConfig.getRealm())) {
                        AppLog.logTrace("NgnShimLayerService","Failed to set realm");
                        // A setter failure ends the registration attempt, clearing the SipService
                        // flags and releasing the wake lock.
                        endRegistrationAttempt();
                        return false;
                    }
                    if (!sipStack.setIMPI(sipConfig.getImpi())) {
                        AppLog.logTrace("NgnShimLayerService","Failed to set IMPI");
                        endRegistrationAttempt();
                        return false;
                    }
                    if (!sipStack.setIMPU(sipConfig.getImpu())) {
                        AppLog.logTrace("NgnShimLayerService","Failed to set IMPU");
                        endRegistrationAttempt();
                        return false;
                    }
                    // The open request is only sent when all six credential values are non-empty;
                    // TUNNEL_ONGOING is set first so a concurrent showDialog returns early instead
                    // of opening a second tunnel.
                    if (!NgnStringUtils.isEmpty(ipsecIdentity) && !NgnStringUtils.isEmpty(sipConfig.getIpsecFqdn()) &&
                            !NgnStringUtils.isEmpty(ipsec_preSharedKey) && !NgnStringUtils.isEmpty(sipConfig.getIpsecPsk()) &&
                            !NgnStringUtils.isEmpty(sipConfig.getEapPassword()) && !NgnStringUtils.isEmpty(sipConfig.getEapMethod())) {
                        sipStack.setTunnelState(TunnelState.TUNNEL_ONGOING);
                        sipStack.ipsecOpenTunnel(ipsecIdentity, sipConfig.getIpsecFqdn(), ipsec_preSharedKey,
                                sipConfig.getIpsecPsk(), sipConfig.getEapPassword(), sipConfig.getEapMethod(),
                                appSettings.getSipSignallingDscpValue() != 0, updated_aor);
                    }
                    return true;
                }
            }
        } else {
            AppLog.logDebug("NgnShimLayerService","ipsecOpenTunnel(): mSipStack is null");
        }
        return false;
    }


    /**
     * The registration entry point: after the activation check it refuses while a previous attempt
     * is still running, refreshes sipConfig from preferences, builds or updates the stack, makes
     * sure the IPsec tunnel is up when the transport needs one, then applies the cellular rules
     * before calling registerHandle. Every refusal returns false.
     */
    @Override
    public boolean showDialog(boolean reReset, Context context, RegistrationRulesUtil.FeatureCaps featureCaps) {
        boolean wifiCallingEnabled = AppLibRegistry.getAppInstance().isEnabledL();
        boolean isEricSecHdr = PrefsConfig.Security.isEricSecurityHdrs();
        AppLog.logDebug("NgnShimLayerService","isEricSecHdr "+isEricSecHdr);

        AppLog.logDebug("NgnShimLayerService","register()");

        // A null context is replaced by the application context, so later file and telephony calls
        // always have one.
        if (context == null) {
            context = AppContext.getContext();
        }

        if (!ServiceActivationUtil.isServiceActivationComplete(context)) {
            AppLog.logDebug("NgnShimLayerService","Service activation not done so returning from here");
            return false;
        }
        // reReset outside a handover means the caller considers itself registered, so nothing
        // happens; during a handover it is let through, which is how the stack-started event
        // re-registers on the new interface.
        if (reReset && (!isPsToPsHandoverOngoing())) {
            AppLog.logDebug("NgnShimLayerService","Already Registered.returning from here");
        } else if (sipStack != null && (sipStack.getState() == StackState.STARTING
                || sipStack.getState() == StackState.STOPPING)) {
            // The checks run in this order, and each one that matches only logs and falls to the
            // final return false.
            AppLog.logDebug("NgnShimLayerService","Stack Start/Stop inProgress, return from here");
        } else if (SipService.stackStarted) {
            AppLog.logDebug("NgnShimLayerService","De-Registration inProgress, return from here");
        } else if (SipService.dialogConnected) {
            AppLog.logDebug("NgnShimLayerService","Registration inProgress, return from here");
        } else if (SipService.retryScheduled) {
            AppLog.logDebug("NgnShimLayerService","reg retry timer is running , return from here , try register after expiry of reg retry timer");
        } else {
            TelephonyWrapper telephonyWrapper = TelephonyWrapper.getInstance(context);

            int phoneType = telephonyWrapper.getPhoneType();
            // The phone-type and SIM-state tests only decide whether refreshNeeded is set; they
            // never stop the registration.
            if (phoneType == 2 || (phoneType == 1 && telephonyWrapper.getSimState(0) == 5)) {
                if (AppLibRegistry.callbacks.isEnabledS())
                    SipService.refreshNeeded = true;
            }

            // Any active call session blocks registration; wifiCallInProgress records that a call
            // held it off.
            if (CallControl.isActiveSession2()) {
                AppLog.logDebug("NgnShimLayerService","AvgRSSI reaches Roveout threshold Either of Wi-Fi Call is in progress,register device when call got disconnected with ipcall and rcschat.");
                NetworkUtils.wifiCallInProgress = true;
                return false;
            }

            // During a handover the status shown to the user is left alone so it does not flip to
            // connecting mid-call.
            if (!isPsToPsHandoverOngoing()) {
                if (FeaturesUtil.isIPCallingEnabled()) {
                    RegistrationRulesUtil.setRegistrationStatus(RegistrationStatus.STATUS_CONNECTING_WIFI_OR_LTE);
                } else {
                    RegistrationRulesUtil.setRegistrationStatus(RegistrationStatus.STATUS_CONNECTING);
                }
            }

            // sipConfig is refreshed from preferences on every attempt, so changed settings apply
            // to the next attempt; an existing stack only receives the realm and identities
            // through the setters below.
            sipConfig.setTransport(PrefsConfig.Network2.getTransport());
            sipConfig.setSigDscp(PrefsConfig.Dscp.DscpValues.getSipSignallingDscp());
            sipConfig.setRtpDscp(PrefsConfig.Dscp.DscpValues.getRtpMediaDscp());
            sipConfig.setIpsecFqdn(PrefsConfig.Security.Ipsec.getIpsecFqdn());
            sipConfig.setIpsecPsk(PrefsConfig.Security.getIpsecPskey());
            sipConfig.setEapPassword(PrefsConfig.Security.Ipsec.IpsecEap.getEapPassword());
            sipConfig.setEapMethod(PrefsConfig.Security.Ipsec.IpsecEap.getEapMethod());
            sipConfig.setRealm(PrefsConfig.Identity.getNetworkRealm());
            sipConfig.setImpi(PrefsConfig.Identity.getImpi());
            sipConfig.setImpu(PrefsConfig.Identity.getImpu());

            // The three plain transports skip IPsec; any other transport value, such as the IPsec
            // variants handled in registerHandle, takes the tunnel branch.
            if (sipConfig.getTransport().equalsIgnoreCase("TCP") || sipConfig.getTransport().equalsIgnoreCase("UDP") || sipConfig.getTransport().equalsIgnoreCase("TLS")) {
                AppLog.logDebug("NgnShimLayerService","Secure Transport Over IPSec Not Enabled");
                AppLog.logWarning("NgnShimLayerService",String.format("realm : '%s', impu : '%s', impi : '%s'",
                        sipConfig.getRealm(), sipConfig.getImpu(), sipConfig.getImpi()));
                // First-time creation: besides identity, only this path sets the debug callback,
                // log level, log file, device flag, security header flag, MMFR level and codecs,
                // so these are fixed for the stack's lifetime.
                if (sipStack == null) {
                    sipStack = new NgnSipStack(sipListener,
                            sipConfig.getRealm(),
                            sipConfig.getImpi(),
                            sipConfig.getImpu());
                    sipStack.setDebugCallback(debugCallback);
                    Engine.initPlugins().getConfig();
                    int level = PrefsConfig.Logging.getLogLevel();
                    AppLog.logWarning("NgnShimLayerService","Starting log level: " + level);
                    int mmfrLoglevel = PrefsConfig.Logging.getMmfrLogLevel();
                    AppLog.logWarning("NgnShimLayerService","Starting MMFR_LOG_LEVEL_SETTINGS: " + mmfrLoglevel);
                    // Application log levels up to AppLog.DEBUG_LEVEL give the stack level 2; any
                    // higher value gives 4.
                    if (level <= AppLog.DEBUG_LEVEL)
                        sipStack.setDebuglevel(2);
                    else
                        sipStack.setDebuglevel(4);
                    int logFileSize = PrefsConfig.Logging.getLogSize();
                    AppLog.logWarning("NgnShimLayerService","NDK log path : "+context.getFilesDir().getAbsolutePath()+" NDK log file size : "+logFileSize);
                    sipStack.setDebugPathAndFileSize(context.getFilesDir().getAbsolutePath(), logFileSize);

                    // Both build values are lower-cased and trimmed before the case-insensitive
                    // comparison, and the Wi-Fi calling flag must also be on.
                    if (deviceBrand.equalsIgnoreCase(Build.BRAND.toLowerCase().trim()) && deviceModel.equalsIgnoreCase(Build.MODEL.toLowerCase().trim())
                            && wifiCallingEnabled) {
                        AppLog.logWarning("NgnShimLayerService","model and brand "+deviceModel+deviceBrand);
                        sipStack.setDeviceIsAsus(true);
                    }
                    boolean USE_SECURITY_HEADERS = PrefsConfig.Security.isUseSecurityHeaders();
                    // The stack is only told when both preferences are true; otherwise it keeps
                    // its own default.
                    if (isEricSecHdr && USE_SECURITY_HEADERS) {
                        AppLog.logWarning("NgnShimLayerService","Sending isEricSecurityHdrs as "+isEricSecHdr);
                        sipStack.setEricSecurityHdrs(isEricSecHdr);
                    }
                    SipStack.setMMFRDebuglevel(mmfrLoglevel);

                    SipStack.setCodecs_2(ScConfig.getMediaCodecsBitmap2());

                } else {
                    // For an existing stack only the realm and identities are refreshed; a failure
                    // ends the attempt through endRegistrationAttempt.
                    if (!sipStack.setRealm(sipConfig.getRealm())) {
                        AppLog.logTrace("NgnShimLayerService","Failed to set realm");
                        endRegistrationAttempt();
                        return false;
                    }
                    if (!sipStack.setIMPI(sipConfig.getImpi())) {
                        AppLog.logTrace("NgnShimLayerService","Failed to set IMPI");
                        endRegistrationAttempt();
                        return false;
                    }
                    if (!sipStack.setIMPU(sipConfig.getImpu())) {
                        AppLog.logTrace("NgnShimLayerService","Failed to set IMPU");
                        endRegistrationAttempt();
                        return false;
                    }
                }
            } else {
                // Transport runs over IPSec: the tunnel has to be up before registering
                if (sipStack == null || sipStack.getTunnelState() != TunnelState.TUNNEL_UP) {
                    // ONGOING returns true because a tunnel request is already out; CLOSING
                    // returns false.
                    if (sipStack != null && sipStack.getTunnelState() == TunnelState.TUNNEL_ONGOING) {
                        AppLog.logDebug("NgnShimLayerService","IPSec Tunnel is being setup");
                        return true;
                    }
                    if (sipStack != null && sipStack.getTunnelState() == TunnelState.TUNNEL_CLOSING) {
                        AppLog.logDebug("NgnShimLayerService","IPSec Tunnel is being closed");
                        return false;
                    }
                    // A stack that was never started gets a tunnel request straight away, before
                    // any state test below.
                    if (sipStack != null && sipStack.getState() == StackState.NONE) {
                        AppLog.logDebug("NgnShimLayerService","Calling IPSec Tunnel");
                        if (!openIpsecTunnel()) {
                            AppLog.logDebug("NgnShimLayerService","ipsecOpenTunnel returned false");
                            return false;
                        }
                        return true;
                    }
                    // Any state other than STOPPED means the stack is busy, so the attempt is
                    // declined.
                    if (sipStack != null && sipStack.getState() != StackState.STOPPED) {
                        AppLog.logDebug("NgnShimLayerService","Stack state is not stopped , will retry once the stack is stopped");
                        return false;
                    }
                    // A stopped stack lands here, since the enclosing test already knows the
                    // tunnel is not up, so every non-null stack has returned by the end of this
                    // block.
                    if (sipStack != null && sipStack.getTunnelState() != TunnelState.TUNNEL_UP) {
                        AppLog.logDebug("NgnShimLayerService","IPSec Tunnel OpenTunnel Called");
                        if (!openIpsecTunnel()) {
                            AppLog.logDebug("NgnShimLayerService","ipsecOpenTunnel returned false");
                            return false;
                        }
                        return true;
                    }
                    // Reached only without a stack: it is created with a smaller setup than the
                    // plain branch, and the tunnel request follows.
                    if (sipStack == null) {
                        AppLog.logWarning("NgnShimLayerService",String.format("realm : '%s', impu : '%s', impi : '%s'",
                                sipConfig.getRealm(), sipConfig.getImpu(), sipConfig.getImpi()));
                        sipStack = new NgnSipStack(sipListener,
                                sipConfig.getRealm(),
                                sipConfig.getImpi(),
                                sipConfig.getImpu());
                        sipStack.setDebugCallback(debugCallback);
                        Engine.initPlugins().getConfig();
                        int level = PrefsConfig.Logging.getLogLevel();
                        AppLog.logWarning("NgnShimLayerService","Starting log level: " + level);
                        // Here only level 3 maps to stack level 2; every other level, including
                        // lower ones, gives 4.
                        if (level == 3)
                            sipStack.setDebuglevel(2);
                        else
                            sipStack.setDebuglevel(4);
                        int logFileSize = PrefsConfig.Logging.getLogSize();
                        AppLog.logWarning("NgnShimLayerService","NDK log path : "+context.getFilesDir().getAbsolutePath()+" NDK log file size : "+logFileSize);
                        sipStack.setDebugPathAndFileSize(context.getFilesDir().getAbsolutePath(), logFileSize);
                        SipStack.setCodecs_2(ScConfig.getMediaCodecsBitmap2());
                    } else if (sipStack.getState() == StackState.STOPPING) {
                        AppLog.logTrace("NgnShimLayerService","Stack is being stopped, will retry once the stack is stopped");
                        return false;
                    }
                    AppLog.logWarning("NgnShimLayerService","Calling ipsec open tunnel");
                    // Marked before the request so that a showDialog call arriving while the
                    // tunnel opens returns at the ONGOING test.
                    sipStack.setTunnelState(TunnelState.TUNNEL_ONGOING);
                    if (!openIpsecTunnel()) {
                        AppLog.logDebug("NgnShimLayerService","ipsecOpenTunnel returned false");
                        return false;
                    }
                    return true;
                }
                // Only with the tunnel up does control reach the cellular rules and
                // registerHandle.
                AppLog.logDebug("NgnShimLayerService","IPSEC Tunnel is Up, going to register");
            }
            CarrierRules carrierRules = AppLibRegistry.getAppInstance();

            // A cellular call in progress, while on WLAN or with feature M enabled, marks cellular
            // as in use and the cellular state as not registered. Registration then happens only
            // for chat, and only when neither mmtel nor chat was registered before; otherwise the
            // method returns false.
            if (NetworkUtils.isCellularCallActive(AppContext.getContext()) && (RegistrationRulesUtil.isWlanInterface() ||
                    (!RegistrationRulesUtil.isWlanInterface() && carrierRules.isEnabledM()))) {
                NetworkUtils.cellularInUse = true;
                RegistrationRulesUtil.cellularState = RegistrationStatus.STATUS_NOT_REGISTERED;
                if (!RegistrationRulesUtil.RegResFeatureTags.mmtel && !RegistrationRulesUtil.RegResFeatureTags.chat
                        && featureCaps.isChatFeatureEnabled) {
                    // Wi-Fi calling and calling features are switched off in the passed caps, so
                    // the REGISTER advertises chat alone.
                    featureCaps.isWiFiCallingFeatureEnabled = false;
                    featureCaps.isElloCallingFeatureEnabled = false;
                    return registerHandle(false, reReset, context, featureCaps);
                }
            } else {
                // Outside a handover, when only MMTEL is enabled and Wi-Fi calling over cellular
                // is not allowed, a cellular active network means no registration.
                if (!isPsToPsHandoverOngoing() && !FeaturesUtil.isWiFiCallingEnabledOverCellular()
                        && checkCellularConnectivity() && FeaturesUtil.isMMTelOnlyFeatureEnabled()) {
                    AppLog.logDebug("NgnShimLayerService","For MMTEL do not register over cellular");
                } else {
                    return registerHandle(false, reReset, context, featureCaps);
                }
            }
        }

        return false;
    }


    /**
     * Sends the actual registration. On a stack that is not STARTED it configures the stack and
     * starts it on a worker thread, returning true without sending REGISTER. On a STARTED stack
     * that still has a session it stops the stack and arms the retry timer. On a STARTED stack
     * without a session it builds one and sends REGISTER through handleAccount.
     */
    private boolean registerHandle(boolean forStopping, boolean reRegister, Context context, RegistrationRulesUtil.FeatureCaps featureCaps){
        AppLog.logDebug("NgnShimLayerService","registerHandle : isRedirect : "+forStopping+" isReRegister : "+reRegister);

        // Cleared at entry so a pending re-register is considered taken up by this call, even if
        // it then declines.
        SipService.reRegisterPending = false;
        if (context == null) {
            context = AppContext.getContext();
        }

        // A changed SIM stops registration before any flag or lock is touched.
        if (!ServiceActivationUtil.isSimNotChanged(context)) {
            AppLog.logDebug("NgnShimLayerService","SIM is changed do not trigger registration");
            return false;
        } else if ((context != null) && (!ServiceActivationUtil.isServiceActivationComplete(context))) {
            return false;
        }
        // The already-registered, in-progress and retry-timer guards apply only to initial
        // registration; with forStopping set the retry timer does not block.
        if (!reRegister) {
            if (SipService.elloCallAvailable) {
                AppLog.logDebug("NgnShimLayerService","Already registered");
                return false;
            } else if (SipService.dialogConnected) {
                AppLog.logDebug("NgnShimLayerService","register request already sent");
                return false;
            } else if (!forStopping && SipService.retryScheduled) {
                AppLog.logDebug("NgnShimLayerService","RetryAlarmRunning is true");
                return false;
            }
        }

        // Checked before dialogConnected is set, so declining here leaves nothing to undo; the
        // retry comes from a 15000 ms stack-stop timer.
        if (sipStack != null
                && (sipStack.getState() == StackState.STOPPING)) {
            AppLog.logTrace("NgnShimLayerService","Stack is being stopped, will retry once the stack is stopped");
            int intervalWhenNetworkAvailable = retryDelaySeconds * 1000;
            TimerHandler.getInstance().manageStackStopTimer(true, intervalWhenNetworkAvailable);
            return false;
        }

        // A crossed activation expiry date stops registration before any state changes.
        if (!SipListener.isExpiryDateValid()) {
            AppLog.logDebug("NgnShimLayerService","Date crossed can't do periodic register");
            return false;
        }

        // From here on each failure must clear dialogConnected and release the wake lock, done
        // through endRegistrationAttempt or inline.
        SipService.dialogConnected = true;

        if (registrationWakeLock != null  && !registrationWakeLock.isHeld()) {
            AppLog.logDebug("NgnShimLayerService","BENCHMARKING Wakelock mRegistrationLock Acquired wake lock for registration");
            registrationWakeLock.acquire();
        }

        // Relies on showDialog having created the stack. This branch only configures and starts
        // it; REGISTER is sent later on a STARTED stack.
        if (sipStack.getState() != StackState.STARTED) {

            sipStack.setPassword(PrefsConfig.Identity.getIdentityPassword());

            sipStack.setAMF(PrefsConfig.Security.getImsAkaAmf());
            sipStack.setOperatorId(PrefsConfig.Security.getImsAkaOpid());

            // Read from the config store here, whereas showDialog reads PrefsConfig; the TLS
            // sec-agree setting is only honoured when security headers are in use and is forced
            // off otherwise.
            boolean USE_SECURITY_HEADERS = Engine.initPlugins().getConfig().getBoolean("UseSecurityHeaders", NgnConfigKeys.useSecurityHeaders);
            if (USE_SECURITY_HEADERS) {
                sipStack.setUseOfSecurityHeaders(1);
            } else {
                sipStack.setUseOfSecurityHeaders(0);
            }
            AppLog.logDebug("NgnShimLayerService","setting TLS");
            if (USE_SECURITY_HEADERS) {
                AppLog.logDebug("NgnShimLayerService","Setting TLSSecAgree as it is");
                sipStack.setTLSSecAgree(PrefsConfig.Network2.isUseSecagreeTls());
            } else {
                AppLog.logDebug("NgnShimLayerService","Setting TLSSecAgree to false as USE_SECURITY_HEADERS set to false");
                sipStack.setTLSSecAgree(false);
            }
            AppLog.logDebug("NgnShimLayerService","TLS PORT"+sipConfig.getTlsPort());

            // Cleanup is written inline here, with the release wrapped in a try so an exception
            // cannot escape the registration path.
            if (!sipStack.isValid()) {
                AppLog.logDebug("NgnShimLayerService","invalid stack");
                SipService.dialogConnected = false;
                SipService.stackStarted = false;
                if (registrationWakeLock != null  && registrationWakeLock.isHeld()) {
                    AppLog.logDebug("NgnShimLayerService","BENCHMARKING Wakelock mRegistrationLock Released wake lock");
                    try{registrationWakeLock.release();}catch(Exception e){
                        AppLog.logWarning("NgnShimLayerService","Exception while releasing the wakelock. Ignoring...");
                    }
                }
                return false;
            }

            if (configStore.getBoolean("NATT_USE_STUN", NgnConfigKeys.nattUseStun)) {
                AppLog.logDebug("NgnShimLayerService","STUN=yes");

                // Discovery queries SRV for _stun._udp.<domain>, where the domain is the realm
                // after its first colon: sip:ims.example.org gives _stun._udp.ims.example.org, and
                // a realm without a colon is used whole because indexOf returns -1.
                if (configStore.getBoolean("NATT_STUN_DISCO", NgnConfigKeys.nattStunDisco)) {
                    String realm = sipConfig.getRealm();
                    String domain = realm.substring(realm.indexOf(':')+1);
                    int[] stunPort = new int[1];
                    String stunServer = sipStack.dnsSrv(String.format("_stun._udp.%s", domain), stunPort);

                    // A failed lookup is only logged; the null server and a port still at 0 are
                    // passed to the stack.
                    if (stunServer == null) {
                        AppLog.logTrace("NgnShimLayerService","STUN discovery has failed");
                    }

                    AppLog.logWarning("NgnShimLayerService",String.format("STUN1 - server : %s and port : %d", stunServer, stunPort[0]));

                    sipStack.setSTUNServer(stunServer, stunPort[0]);

                } else {
                    // Without discovery, the server and port come straight from the config store.
                    String stunServer = configStore.getString("NATT_STUN_SERVER", NgnConfigKeys.nattStunServer);
                    int stunPort = configStore.getInt2("NATT_STUN_PORT", NgnConfigKeys.nattStunPort);
                    AppLog.logWarning("NgnShimLayerService",String.format("STUN2 - server : %s and port : %d", stunServer, stunPort));
                    sipStack.setSTUNServer(stunServer, stunPort);
                }
            } else {
                AppLog.logDebug("NgnShimLayerService","STUN=no");
                // STUN off is signalled with a null server and port 0.
                sipStack.setSTUNServer(null, 0);
            }

            // Network values are read fresh at this point, so the proxy, transport and routing
            // reflect current preferences.
            sipConfig.setPcscfHost(PrefsConfig.Network2.getPcscfHost());
            sipConfig.setPcscfPort(PrefsConfig.Network2.getPcscfPort());
            sipConfig.setTransport(PrefsConfig.Network2.getTransport());
            sipConfig.setTlsPort(PrefsConfig.Network2.getTlsPort());
            sipConfig.setResponseRouting(PrefsConfig.Network2.getResponseRouting());

            sipConfig.getTransport();
            // No usable IP version means no registration now: the retry timer is armed, its result
            // recorded in retryScheduled, dialogConnected cleared and the lock released, while
            // stackStarted is left as it is.
            String localIPType = NgnSipStack.selectIpVersion();
            AppLog.logWarning("NgnShimLayerService","getDNSIPType returned = "+ localIPType);

            if (localIPType == null) {
                SipService.retryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
                SipService.dialogConnected = false;
                if (registrationWakeLock != null  && registrationWakeLock.isHeld()) {
                    AppLog.logDebug("NgnShimLayerService","BENCHMARKING Wakelock mRegistrationLock Released wake lock");
                    registrationWakeLock.release();
                }
                return false;
            }

            sipConfig.setIpVersion(localIPType);
            sipConfig.setSigDscp(PrefsConfig.Dscp.DscpValues.getSipSignallingDscp());
            sipConfig.setRtpDscp(PrefsConfig.Dscp.DscpValues.getRtpMediaDscp());
            sipConfig.setIpsecFqdn(PrefsConfig.Security.Ipsec.getIpsecFqdn());
            sipConfig.setIpsecPsk(PrefsConfig.Security.getIpsecPskey());
            sipConfig.setEapPassword(PrefsConfig.Security.Ipsec.IpsecEap.getEapPassword());

            AppLog.logWarning("NgnShimLayerService",String.format("pcscf-host : '%s', pcscf-port : '%d', transport : '%s', response routing : %s, ipversion : '%s' , tlsport : %d",
                    sipConfig.getPcscfHost(), sipConfig.getPcscfPort(),
                    sipConfig.getTransport(), sipConfig.getResponseRouting(),
                    sipConfig.getIpVersion(), sipConfig.getTlsPort()));
            AppLog.logWarning("NgnShimLayerService",String.format("SIGNALLING DSCP: '%s', RT DSCP : '%s' ",
                    sipConfig.getSigDscp(), sipConfig.getRtpDscp()));

            // The local port is the P-CSCF port for TCP, UDP and their IPsec variants, the TLS
            // port for TLS, and 0 for any other transport; it is passed to startProxy.
            int localPort = 0;
            String protocol = sipConfig.getTransport();
            if (protocol.equalsIgnoreCase("TCP")
                    || protocol.equalsIgnoreCase("TCPoIPSec")
                    || protocol.equalsIgnoreCase("UDP")
                    || protocol.equalsIgnoreCase("UDPoIPSec")) {
                localPort = sipConfig.getPcscfPort();
            } else if (protocol.equalsIgnoreCase("TLS")) {
                localPort = sipConfig.getTlsPort();
            }

            SipStack.setCodecs_2(ScConfig.getMediaCodecsBitmap2());

            /* Clear any existing connection. */
            if (!sipStack.isStarted()) {
                // Leftover connections from an earlier run are dropped before a new default
                // connection is attached.
                connectionManager.stop();
                sipStack.clearConnections();
            }

            // The requested IP version picks which default profile is fetched; a missing profile
            // ends the attempt.
            boolean ipv6 = NgnStringUtils.equalsOptionalCase(
                    sipConfig.getIpVersion(), "ipv6", true);
            NetworkConnection defaultNetwork = connectionManager
                    .getProfile(ipv6);

            if (defaultNetwork == null) {
                AppLog.logVerbose("NgnShimLayerService","Failed to find default connection");
                endRegistrationAttempt();
                return false;
            }

            // For IPsec variants the connection is told the plain protocol name, with the IP
            // version as requested.
            if (protocol.equalsIgnoreCase("TCPoIPSec")) {
                defaultNetwork.setProtocol("TCP", sipConfig.getIpVersion());
            } else if (protocol.equalsIgnoreCase("UDPoIPSec")) {
                defaultNetwork.setProtocol("UDP", sipConfig.getIpVersion());
            }

            if (!protocol.equalsIgnoreCase("TCPoIPSec")
                    && !protocol.equalsIgnoreCase("UDPoIPSec")) {
                // For non-IPsec transports the real connection family wins over the request:
                // asking for ipv6 on an IPv4 profile stores ipv4 in sipConfig, and the local IP
                // comes from the connection.
                ipv6 = defaultNetwork.isIpv6();
                AppLog.logDebug("NgnShimLayerService","defaultConnIPTypeIsV6 = "+ipv6 +
                        "requestedConnType = "+NgnStringUtils.equalsOptionalCase(sipConfig.getIpVersion(), "ipv6", true));
                sipConfig.setIpVersion(ipv6 ? "ipv6" : "ipv4");
                sipConfig.setLocalIp(defaultNetwork.getAddress());
            }

            if (protocol.equalsIgnoreCase("UDPoIPSec")
                    || protocol.equalsIgnoreCase("TCPoIPSec")) {

                // The IPsec variant is reduced to TCP or UDP, the plain protocol name that
                // bindPort, setProtocol and startProxy receive.
                if (protocol.equalsIgnoreCase("TCPoIPSec")) {
                    protocol = "TCP";
                } else if (protocol.equalsIgnoreCase("UDPoIPSec")) {
                    protocol = "UDP";
                }

                // Binding the fixed sipPort happens only for IPsec variants; the requested ipv6
                // flag is then forced onto the connection.
                if (!defaultNetwork.bindPort(sipPort)) {
                    AppLog.logTrace("NgnShimLayerService","Failed to set the local Port");
                    endRegistrationAttempt();
                    return false;
                }

                if (!defaultNetwork.setProtocol(protocol, sipConfig.getIpVersion())) {
                    AppLog.logTrace("NgnShimLayerService","Failed to set ipsec transport or Ip version");
                    endRegistrationAttempt();
                    return false;
                }

                defaultNetwork.setIpv6(ipv6);
            }

            // For IPsec variants the local IP is whatever sipConfig held from an earlier attempt,
            // since only the non-IPsec branch refreshed it.
            if (!defaultNetwork.setLocalIp(sipConfig.getLocalIp())) {
                AppLog.logTrace("NgnShimLayerService","Failed to set the local IP");
                endRegistrationAttempt();
                return false;
            }

            /* Attach the default connection to the stack */
            if (!sipStack.attachSession(defaultNetwork)) {
                // After a successful attach the stack's local IP type follows the final family: V6
                // or V4.
                AppLog.logVerbose("NgnShimLayerService","Failed to forward the connections");
                endRegistrationAttempt();
                return false;
            } else {
                AppLog.logWarning("NgnShimLayerService","SIP service using default connection ->"+ defaultNetwork);
                if (ipv6) {
                    sipStack.setLocalIPType("V6");
                } else {
                    sipStack.setLocalIPType("V4");
                }
            }

            // The attached connection becomes the active one; callback handlers later compare
            // event connection ids with it.
            if (!sipStack.setActiveConnectionId(defaultNetwork.getId())) {
                AppLog.logVerbose("NgnShimLayerService","Failed to set active connection");
                endRegistrationAttempt();
                return false;
            }

            connectionManager.attachConnection(defaultNetwork);
            // queryDomain supplies an SRV name or the plain host; a proxy setup failure ends the
            // attempt.
            if (!connectionManager.startProxy(protocol,
                    sipConfig.getIpVersion(), queryDomain(),
                    localPort)) {
                AppLog.logTrace("NgnShimLayerService","Failed to set Proxy-CSCF parameters");
                endRegistrationAttempt();
                return false;
            }

            // Response routing is 1 only for proxy; any other value, including null, selects Via
            // routing, 0.
            if (NgnStringUtils.equalsOptionalCase(sipConfig.getResponseRouting(),
                    "proxy", true)) {
                AppLog.logDebug("NgnShimLayerService","It is Proxy Response-Routing");
                sipStack.setResRouting(1);
            } else {
                AppLog.logDebug("NgnShimLayerService","It is Via Response-Routing");
                sipStack.setResRouting(0);
            }

            boolean isDscpEnabled = PrefsConfig.Dscp.DscpValues.isDscpEnabled();

            AppLog.logDebug("NgnShimLayerService","DSCP Marking Value read from DB "+isDscpEnabled);

            if (isDscpEnabled) {
                // A DSCP failure is only logged and registration carries on.
                if (!sipStack.setDscp(
                        sipConfig.getSigDscp(),
                        sipConfig.getRtpDscp())) {
                    AppLog.logDebug("NgnShimLayerService","DSCP Marking is set but, failure in DSCP Setting");
                }
            } else {
                AppLog.logDebug("NgnShimLayerService","DSCP Marking is not set. So, no tinkering with DSCP Signalling");
            }

            boolean USE_KEEP_ALIVE_fromUSE_KEPPALIVE = PrefsConfig.Network2.isUseKeepalive();

            AppLog.logDebug("NgnShimLayerService","Send Keep feature : "+USE_KEEP_ALIVE_fromUSE_KEPPALIVE);

            if (USE_KEEP_ALIVE_fromUSE_KEPPALIVE) {
                sipStack.setKeepfeature(true);
            } else {
                sipStack.setKeepfeature(false);
            }

            boolean USE_Precondition = PrefsConfig.Network2.isUsePrecondition();

            AppLog.logDebug("NgnShimLayerService","Send Precondition : "+USE_Precondition);

            if (USE_Precondition) {
                sipStack.setQoS(true);
            } else {
                sipStack.setQoS(false);
            }

            AppLog.logWarning("NgnShimLayerService",String.format("Local IP : '%s'", sipConfig.getLocalIp()));

            String Discovery = PrefsConfig.Security.Ipsec.getPcscfDiscovery();
            // DNS discovery is switched on only when the discovery preference is DNS NAPTR+SRV.
            sipStack.setDnsDiscovery(NgnStringUtils.equalsOptionalCase(Discovery,
                    "DNS NAPTR+SRV", true));

            sipStack.setEarlyIMS(PrefsConfig.Network2.isUseEarlyIms());

            // With UUID instances allowed, each attempt gets a fresh random urn:uuid value; a
            // reused session copies it from the stack through getSigCompCompartment.
            if (PrefsConfig.Network2.isSipInstanceAllowUuid()) {
                final String lKey = String.format("urn:uuid:%s", UUID.randomUUID().toString());
                sipStack.setSigCompCompartment(lKey);
            } else {
                sipStack.setSigCompCompartment((String) null);
            }

            String uPrvK = PrefsConfig.Security.getTlsPrivKeyPath();
            String uPubK = PrefsConfig.Security.getTlsPubKeyPath();
            String uCAcert = PrefsConfig.Security.TlsFiles.getTlsCaFileName();

            // The TLS CA is copied from assets into the files directory like the IPsec CA; a
            // certificate failure ends the attempt.
            NgnStringUtils.copyAssetToFiles(context, uCAcert);

            String filePath = context.getFilesDir().getPath() + "/" + uCAcert;

            boolean isVerifyCerts = PrefsConfig.Security.isVerifyTlsCerts();

            AppLog.logWarning("NgnShimLayerService",
                    String.format(
                            "TLS - pvk='%s' pbk='%s' ca='%s' verify=%s",
                            uPrvK, uPubK, filePath, isVerifyCerts));

            if (!sipStack.setSSLCertificates(uPrvK, uPubK, filePath,
                    isVerifyCerts)) {
                AppLog.logTrace("NgnShimLayerService","Failed to set TLS certificates");
                endRegistrationAttempt();
                return false;
            }
            // The TLS version is the default from app resources, not a user preference.
            String tlsVersion = SmartChatApplication.getContext()
                    .getString(
                            R.string.config_NETWORK_TLS_VERSION_default);
            AppLog.logDebug("NgnShimLayerService","registerHandle : tlsVersion : "+tlsVersion);
            sipStack.setTLSVersion(tlsVersion);

            AppLog.logDebug("NgnShimLayerService","registerHandle : Checking State : "+ sipStack.getState());
            // The start runs on its own thread and rechecks the state there, so a start or stop
            // that began in the meantime is not interrupted.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (sipStack.getState() != StackState.STARTING && sipStack.getState() != StackState.STOPPING) {
                        AppLog.logDebug("NgnShimLayerService","Calling Stack Start");
                        sipStack.start();
                    }
                }
            }).start();

            // The attempt ends right after the start request: flags are cleared and the lock
            // released while the start is still pending, so a later call can send REGISTER once
            // the stack is STARTED.
            SipService.AlarmHandler.stopTimers();

            endRegistrationAttempt();
            return true;
        } else if (sipStack.getState() == StackState.STARTED && registerSession != null) {
            // A STARTED stack that still has a session is stopped instead of re-registered; the
            // retry timer is armed and false returned, so the next attempt starts from a stopped
            // stack.
            if (registerSession != null) {
                registerSession.releaseSession();
                registerSession = null;
            }
            AppLog.logTrace("NgnShimLayerService","Stack is started, stop the stack");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (sipStack.getState() == StackState.STARTED) {
                        AppLog.logDebug("NgnShimLayerService","Calling Stack Stop");
                        sipStack.stop();
                    }
                }
            }).start();

            SipService.AlarmHandler.stopTimers();
            SipService.retryScheduled = TimerHandler.getInstance().manageRegRetryTimer(true);
            endRegistrationAttempt();
            return false;
        }

        // Only a STARTED stack without a session reaches this point; XCAP, presence and MWI flags
        // are copied into sipConfig for it.
        sipConfig.setXcapEnabled(configStore.getBoolean("XCAP_ENABLED", NgnConfigKeys.xcapEnabled));
        sipConfig.setPresenceEnabled(configStore.getBoolean("RCS_USE_PRESENCE", NgnConfigKeys.rcsUsePresence));
        sipConfig.setMwiEnabled(configStore.getBoolean("RCS_USE_MWI", NgnConfigKeys.rcsUseMwi));

        // A new session takes the caps passed in; an existing one only refreshes its compartment,
        // keeping its original caps.
        if (registerSession == null) {
            registerSession = new NgnRegistrationSession(sipStack, featureCaps);
        } else {
            registerSession.setSigCompCompartment(sipStack.getSigCompCompartment());
        }

        if (registerSession != null) {
            registerSession.setImpu(sipConfig.getImpu());
        }

        // Invite session timers are set only when forStopping is false, using the configured
        // timeout and the fixed refresher.
        if (!forStopping) {
            int sessionTimeout = configStore.getInt2("QOS_SIP_CALLS_TIMEOUT", NgnConfigKeys.qosSipCallsTimeout);

            AppLog.logWarning("NgnShimLayerService","SmartChat :: Session Timer value : "+sessionTimeout);
            if (MediaSessionMgr.defaultsSetInviteSessionTimers(sessionTimeout, NgnConfigKeys.qosRefresher)) {
                AppLog.logWarning("NgnShimLayerService","Session Timer is SET");
            } else {
                AppLog.logWarning("NgnShimLayerService","Session Timer is not set");
            }
        }

        sipConfig.setHackAor(configStore.getBoolean("NATT_HACK_AOR", NgnConfigKeys.nattHackAor));

        if (sipConfig.isHackAor()) {
            if (hackWait == null) {
                hackWait = new ConditionVariable();
            }
            // The calling thread blocks for up to the configured timeout in milliseconds before
            // REGISTER is sent.
            try {
                synchronized (hackWait) {
                    // Wait for the NAT hack timeout before sending the request
                    hackWait.wait(configStore.getInt2("NATT_HACK_AOR_TIMEOUT", NgnConfigKeys.nattHackAorTimeout));
                }
            } catch (InterruptedException e) {
                AppLog.logVerbose("NgnShimLayerService","InterruptedException : "+e.getMessage());
            }
            hackWait = null;
        }

        AppLog.logDebug("NgnShimLayerService","registerHandle :MediaSesionMgr-DefaultSetRTPMode");
        Engine.initPlugins().getConfig();
        // The SRTP mode name from preferences is turned into the stack's mode value before every
        // REGISTER.
        MediaSessionMgr.defaultsSetSRtpMode(tmedia_srtp_mode_t.valueOf(PrefsConfig.Security.getSrtpMode()));

        AppLog.logWarning("NgnShimLayerService","simReady : "+SipService.refreshNeeded);

        // On success dialogConnected stays true and the wake lock stays held; only handleAccount's
        // failure path clears them here.
        boolean registrationStatus = handleAccount(registerSession);

        AppLog.logDebug("NgnShimLayerService","Exit registerHandle");

        return registrationStatus;
    }

    /**
     * Sends REGISTER only on a STARTED stack. When SipService.contactUri is set, REGISTER carries
     * it as payload. True means a REGISTER was attempted with a session present. A REGISTER that
     * fails to send, with or without payload, is handled here through unRegister and by clearing
     * the flags.
     */
    @Override
    public boolean handleAccount(final NgnRegistrationSession registerSession) {
        AppLog.logWarning("NgnShimLayerService","send REGISTER request");

        boolean regStatus = false;
        // A stack that is not STARTED gets no REGISTER and false comes back.
        if (sipStack.getState() != StackState.STARTED) {
            AppLog.logDebug("NgnShimLayerService","Stack Not Started: Not sending REGISTER");
        } else {
            if (registerSession != null) {
                if (appSettings == null) {
                    appSettings = AppLibRegistry.getAppInstance();
                }
                boolean sent;
                if (SipService.contactUri != null) {
                    ActionConfig config = new ActionConfig();
                    // The contact text is encoded in the platform default charset into a direct
                    // buffer of exactly its byte length, which is the size passed with the
                    // payload.
                    byte[] buffer = SipService.contactUri.getBytes();
                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(buffer.length);
                    byteBuffer.put(buffer);
                    config.addPayload(byteBuffer, byteBuffer.capacity());
                    sent = registerSession.register(config);
                } else {
                    sent = registerSession.register();
                }
                if (!sent) {
                    AppLog.logTrace("NgnShimLayerService","Failed to send REGISTER request");
                    // A failed send stops the stack through unRegister on a worker thread, then
                    // clears both flags and releases the lock.
                    unRegister();
                    endRegistrationAttempt();
                }
                regStatus = true;
            }
        }

        return regStatus;
    }

    /**
     * Declines while a registration or de-registration is in progress, and while a call is active,
     * except when the active network is cellular and Wi-Fi calling over cellular is off. Otherwise
     * it runs deRegisterHandle and reports deregistration; true comes back even when no UNREGISTER
     * was sent.
     */
    @Override
    public boolean deRegister()
    {
        boolean stackStatus = false;

        AppLog.logDebug("NgnShimLayerService","deRegister()");
        if (SipService.dialogConnected) {
            AppLog.logDebug("NgnShimLayerService","Registration inProgress, return from here");
            return stackStatus;
        } else if (SipService.stackStarted) {
            AppLog.logDebug("NgnShimLayerService","De-Registration inProgress, return from here");
            return stackStatus;
        }

        boolean isCellularCallInProgress = NetworkUtils.isCellularCallActive(AppContext.getContext());
        // A cellular call never blocks de-registration; it only records that cellular is in use.
        if (isCellularCallInProgress) {
            AppLog.logDebug("NgnShimLayerService","Cellular call inProgress, send deregister. ");
            NetworkUtils.cellularInUse = true;
        } else if (CallControl.isActiveSession2()) {
            if (checkCellularConnectivity() && !FeaturesUtil.isWiFiCallingEnabledOverCellular()) {
                AppLog.logDebug("NgnShimLayerService","Deregistering as we have camped on disabled RAT ");
            } else {
                AppLog.logDebug("NgnShimLayerService","Wi-Fi call is Active. Do not trigger for De-Register");
                NetworkUtils.wifiCallInProgress = true;
                return stackStatus;
            }
        }

        deRegisterHandle(AppContext.getContext());
        RegistrationRulesUtil.reportDeregistration();
        RegistrationRulesUtil.setRegisterOnWfcStatus(false);

        return true;
    }

    /**
     * Builds the name passed to startProxy: the P-CSCF host gets an SRV prefix only when it
     * matches the domain pattern and discovery is in DNS SRV mode. pcscf.example.net over TLS
     * gives _sips._tcp.pcscf.example.net; an IP address is returned unchanged.
     */
    private String queryDomain() {
        if (appSettings == null) {
            appSettings = AppLibRegistry.getAppInstance();
        }
        String domain = sipConfig.getPcscfHost();
        if (sipConfig.getPcscfHost().matches(NgnStringUtils.DOMAIN_REGEX)
                && appSettings.getPcscfDiscoveryMode() == appSettings.getDnsSrvDiscoveryMode()) {
            if (sipConfig.getTransport().equalsIgnoreCase("TCP")) {
                domain = "_sip._tcp.".concat(domain);
            } else if (sipConfig.getTransport().equalsIgnoreCase("TLS")) {
                domain = "_sips._tcp.".concat(domain);
            } else if (sipConfig.getTransport().equalsIgnoreCase("UDP")) {
                domain = "_sip._udp.".concat(domain);
            }
        }
        return domain;
    }

    @Override
    public boolean unRegister()
    {
        // The stack is stopped on a worker thread when any of the three flags is set;
        // deregistration is reported and true returned either way.
        if (!SipService.elloCallAvailable && !SipService.dialogConnected
                && !SipService.stackStarted) {
            AppLog.logDebug("NgnShimLayerService","unRegister() :  Already deregistered");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sipStack.stop();
                }
            }).start();
        }
        RegistrationRulesUtil.reportNetworkDeregistration();
        RegistrationRulesUtil.setRegisterOnWfcStatus(false);
        return true;
    }


    /**
     * DNS lookup helper for callers that run before registration: identity is refreshed, a bare
     * stack is created if needed without the extra setup showDialog does, DNS servers are updated
     * and the query runs. Null comes back when no DNS IP version is known or the query throws.
     */
    @Override
    public String[] parseRanges(String FQDN, String SRV, int MAX_IP_ADDRESS, int ACS_QueryType, int[] matched_port){

        String[] ipArrays = null;
        AppLog.logWarning("NgnShimLayerService","NgnSipService dnsQueryForIPAddress FQDN: "+FQDN+" SRV: "+SRV+" MAX_IPADDRESS: "+MAX_IP_ADDRESS+" ACS_QueryType: "+ACS_QueryType);

        sipConfig.setRealm(PrefsConfig.Identity.getNetworkRealm());
        sipConfig.setImpi(PrefsConfig.Identity.getImpi());
        sipConfig.setImpu(PrefsConfig.Identity.getImpu());

        AppLog.logWarning("NgnShimLayerService",
                String.format("realm : '%s', impu : '%s', impi : '%s'",
                        sipConfig.getRealm(), sipConfig.getImpu(), sipConfig.getImpi()));

        if (sipStack == null) {
            sipStack = new NgnSipStack(sipListener,
                    sipConfig.getRealm(),
                    sipConfig.getImpi(),
                    sipConfig.getImpu());
        }

        if (sipStack != null) {

            AppLog.logWarning("NgnShimLayerService","mSipStack is NOT NULL");

            sipStack.setDebugCallback(debugCallback);

            sipStack.setDebuglevel(4);

            sipStack.updateDnsServers();

            String localIPType = NgnSipStack.getDnsIpVersion();

            if (localIPType == null) {
                AppLog.logVerbose("NgnShimLayerService","getLocalIPType is NULL");
            } else {
                AppLog.logDebug("NgnShimLayerService","dnsQueryForIPAddress getLocalIPType is "+localIPType);
                // The local type is set to V4 whatever version getDnsIpVersion reported; only a
                // null version prevents the query.
                sipStack.setLocalIPType("V4");
                ipArrays = queryDnsIpAddress(FQDN, SRV, MAX_IP_ADDRESS, ACS_QueryType, matched_port);
            }
        }

        return ipArrays;
    }

    /**
     * All callbacks run on the stack's thread, so slow work such as stack stops, registrations and
     * calls is pushed onto new threads. The constructor argument is not kept; the listener works
     * entirely on NgnSipService's static state.
     */
    public static class SipListener extends SipCallback
    {
        private SipListener(NgnSipService sipService)
        {
        }

        @Override
        public int OnDialogEvent(DialogEvent evt)
        {
            // The logged code is the SIP response code when the event carries a response,
            // otherwise the event code.
            String phrase = evt.getPhrase();
            short code = evt.getCode();
            SipSession session = evt.getBaseSession();

            if (session != null) {
                final long sessionId = session.getId();
                SipMessage sipMessage = evt.getSipMessage();
                AppLog.logWarning("NgnShimLayerService",
                        String.format("OnDialogEvent (%d,%s,%d)",
                                (sipMessage != null && sipMessage.isResponse()) ? sipMessage.getResponseCode() : code,
                                phrase, sessionId));

                switch (code) {
                    // Transport errors on a call dialog are swallowed during a handover so the
                    // call survives the interface change; any other dialog's error is forwarded.
                    case 702: {
                        AppLog.logDebug("NgnShimLayerService","tsip_event_code_dialog_transport_error");
                        if (isPsToPsHandoverOngoing() && NgnAVSession.getSession(sessionId) != null) {
                            AppLog.logDebug("NgnShimLayerService","ignoring the invite dialog transport error while PStoPS HO is ongoing");
                            break;
                        }
                        Engine.initPlugins().getAccountSettings().getListener().onDialogEvent(evt);
                        break;
                    }
                    // Forwarded only outside a handover.
                    case 900: {
                        if (!isPsToPsHandoverOngoing()) {
                            Engine.initPlugins().getAccountSettings().getListener().onDialogEvent(evt);
                        }
                        break;
                    }
                    // dialog connected
                    case 901: {
                        // Outside a handover the event is only forwarded. During a handover it
                        // marks the end of the register dialog on the new interface, or the
                        // handover call connecting.
                        if (!isPsToPsHandoverOngoing()) {
                            Engine.initPlugins().getAccountSettings().getListener().onDialogEvent(evt);
                            break;
                        }
                        if (registerSession != null && registerSession.getId() == sessionId) {
                            // The registration attempt ends here, so the wake lock is released
                            // before the follow-up work.
                            if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
                                AppLog.logDebug("NgnShimLayerService","BENCHMARKING Wakelock mRegistrationLock Released wake lock");
                                registrationWakeLock.release();
                            }
                            registerSession.setState(NgnSessionBase.SessionState.CONNECTED);
                            Engine.initPlugins().getAccountSettings().getListener().onDialogEvent(evt);
                            // A negotiated codec id of -1 means none; otherwise that single codec
                            // replaces the codec set for the call placed next.
                            long negotiatedCodecId = SipStack.getNegotiatedCodecId();
                            if (negotiatedCodecId != -1L) {
                                SipStack.setCodecs_2(negotiatedCodecId);
                            }
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Engine.initPlugins().getConfig();
                                    // Without an STI the handover cannot continue and the ongoing
                                    // call is hung up. With one, handleRegisteredEvent first
                                    // silently hangs up the old call, and only if that is handled
                                    // is the new audio call placed to the STI.
                                    String sti = PrefsConfig.Handover.HandoverStatus.getSti();
                                    if (NgnStringUtils.isEmpty(sti)) {
                                        AppLog.logTrace("NgnShimLayerService","STI is null");
                                        hangupPStoPSHOOngoingCall();
                                    } else {
                                        AppLog.logDebug("PS-PS-HO ","AVChat makecall to handover");
                                        if (SipListener.this.handleRegisteredEvent()) {
                                            handoverRetry = false;
                                            updateRegistrationAndNetworkInfo();
                                            avSessionIdAfterHo = CallControl.makeCall2(sti, MediaType.Audio, 2, false);
                                            // The STN URI of the old call is mapped to the new
                                            // session id so later lookups for the new call find
                                            // it.
                                            if (handoverRemoteUri != null) {
                                                NgnAVSession.stnSessionUris.put(Long.valueOf(avSessionIdAfterHo), handoverRemoteUri);
                                            }
                                        }
                                    }
                                }
                            }).start();
                            break;
                        }
                        // The handover call connecting ends the handover: the flag drops, the
                        // session moves to CONNECTED and INCALL, and timers are refreshed off the
                        // callback thread.
                        NgnAVSession avSession = NgnAVSession.getSession(sessionId);
                        if (avSession != null && isPsToPsHandoverOngoing()) {
                            resetPStoPSOngoing();
                            handoverCallConnected = true;
                            avSession.setState(NgnSessionBase.SessionState.CONNECTED);
                            avSession.setCallState(CallState.INCALL);
                            HandoverUtil.setHandoutReason(String.valueOf(psInCallStatus));
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SipService.AlarmHandler.refreshTimers();
                                }
                            }).start();
                        }
                        break;
                    }
                    // dialog terminating
                    case 902: {
                        // Terminating events are ignored during a handover because the old dialogs
                        // end as part of the move.
                        if (isPsToPsHandoverOngoing()) {
                            AppLog.logDebug("NgnShimLayerService","Ignoring the dialog_terminating event while PSPSHO is ongoing");
                        } else {
                            Engine.initPlugins().getAccountSettings().getListener().onDialogEvent(evt);
                        }
                        break;
                    }
                    // dialog terminated
                    case 903: {
                        // The AV session is looked up before handleDialogTerminatedEvent, which
                        // may notify and release session state. Events it does not handle are
                        // forwarded, unless a handover runs or the dialog belongs to the handover
                        // call.
                        NgnAVSession avSession = NgnAVSession.getSession(sessionId);
                        if (!handleDialogTerminatedEvent(sessionId)) {
                            if (!isPsToPsHandoverOngoing() && avSessionIdAfterHo != sessionId) {
                                Engine.initPlugins().getAccountSettings().getListener().onDialogEvent(evt);
                                break;
                            }
                            if (avSession != null) {
                                AppLog.logDebug("NgnShimLayerService", "tsip_event_code_dialog_terminated HO_PROC= " + handoverProcess);
                                long terminatedSessionId;
                                // The reported id is chosen by case: the handover call ending
                                // before it connected records CALL SETUP and reports the old
                                // handoverSessionId; ending after it connected reports
                                // avSessionIdAfterHo; any other call reports handoverSessionId.
                                if (avSessionIdAfterHo == avSession.getId()) {
                                    if (!handoverCallConnected) {
                                        HandoverUtil.setHandoverType("CALL SETUP");
                                        if (handoverProcess == RegistrationRulesUtil.handoverToMobile) {
                                            HandoverUtil.setHandoutReason(String.valueOf(HandoverUtil.hoTypeCs));
                                        } else if (handoverProcess == RegistrationRulesUtil.handoverToWlan) {
                                            HandoverUtil.setHandoutReason(String.valueOf(HandoverUtil.hoTypeIms));
                                        }
                                        NgnAVSession.onStateChanged(avSession);
                                        avSessionIdAfterHo = -1L;
                                        terminatedSessionId = handoverSessionId;
                                    } else {
                                        terminatedSessionId = avSessionIdAfterHo;
                                    }
                                } else {
                                    terminatedSessionId = handoverSessionId;
                                }
                                // The TERMINATED broadcast is only sent when a remote party was
                                // captured.
                                if (!NgnStringUtils.isEmpty(remotePartyUri)) {
                                    broadcastInviteEvent(new NgnInviteEventArgs(terminatedSessionId, EventType.TERMINATED,
                                            MediaType.Audio, "Normal"), (short) 200, remotePartyUri,
                                            2, remoteIsVideo, sessionTime);
                                }
                                if (!handoverCallConnected) {
                                    // Release the network request outside the callback thread
                                    new Thread(new Runnable() {
                                        // Only when the handover call never connected are the data
                                        // request and stack torn down, off the callback thread.
                                        @Override
                                        public void run() {
                                            if (dataConnected) {
                                                Engine.initPlugins().getSipSettings().stopNetworkRequest();
                                                dataConnected = false;
                                            }
                                            if (isStackStarted()) {
                                                Engine.initPlugins().getStackSettings().isActive();
                                            }
                                        }
                                    }).start();
                                }
                                // All handover state is reset here; a further stopNetworkRequest
                                // then runs on a worker thread whatever happened above.
                                handoverCallConnected = false;
                                resetPStoPSHoParams();
                                resetPStoPSSessionParams();
                                NetworkUtils.resetNetworkState();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Engine.initPlugins().getSipSettings().stopNetworkRequest();
                                    }
                                }).start();
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            return 0;
        }

        @Override
        public int OnRegistrationEvent(RegistrationEvent evt)
        {
            // Events without a session are dropped. During a handover only the tsip_ao_register
            // type is held back; every other type is forwarded.
            tsip_register_event_type_t type = evt.getType();
            String phrase = evt.getPhrase();
            SipSession session = evt.getBaseSession();
            short event = evt.getCode();

            if (session != null) {
                AppLog.logWarning("NgnShimLayerService","OnRegistrationEvent: "+ phrase);
                AppLog.logWarning("NgnShimLayerService","my code : "+event);

                switch (type) {
                    case tsip_ao_register:
                        if (!isPsToPsHandoverOngoing()) {
                            Engine.initPlugins().getAccountSettings().getListener().onRegistrationEvent(evt);
                        }
                        break;
                    default:
                        Engine.initPlugins().getAccountSettings().getListener().onRegistrationEvent(evt);
                        break;
                }
            }
            return 0;
        }

        @Override
        public int OnOptionsEvent(OptionsEvent evt)
        {
            // Only incoming OPTIONS are forwarded; all other options event types are dropped.
            tsip_options_event_type_t type = evt.getType();

            switch (type) {
                case tsip_i_options: {
                    AppLog.logWarning("NgnShimLayerService","tsip_i_options ");
                    Engine.initPlugins().getAccountSettings().getListener().onOptionsEvent(evt);
                    break;
                }
                default:
                    break;
            }
            return 0;
        }

        @Override
        public int OnInviteEvent(InviteEvent evt)
        {
            tsip_invite_event_type_t type = evt.getType();
            InviteSession session = evt.getSession();
            short code = evt.getCode();

            // During a handover a new incoming call is rejected with 486 User Busy and its
            // wrappers are freed, invite events with code 200 are forwarded, and everything else
            // is dropped.
            if (isPsToPsHandoverOngoing()) {
                if (type == tsip_invite_event_type_t.tsip_i_newcall) {
                    if (session != null) {
                        AppLog.logWarning("NgnShimLayerService","Rejecting incming call while PStoPS HO is ongoing");
                        ActionConfig config = new ActionConfig();
                        config.setResponseLine((short)486,"User Busy");
                        session.hangup(config);
                        config.delete();
                        session.delete();
                    }
                } else if (code == 200) {
                    Engine.initPlugins().getAccountSettings().getListener().handleInviteEvent(evt);
                } else {
                    AppLog.logWarning("NgnShimLayerService","Ignoring invite events while PStoPS HO is ongoing");
                }
            } else {
                Engine.initPlugins().getAccountSettings().getListener().handleInviteEvent(evt);
            }

            return 0;
        }

        @Override
        public int OnMessagingEvent(MessagingEvent evt)
        {
            // Dropped only when a stack exists and is not STARTED; with no stack at all the event
            // is forwarded.
            if (sipStack != null && sipStack.getState() != StackState.STARTED) {
                AppLog.logDebug("NgnShimLayerService","Ignoring inbound messaging events when stack is not started");
            } else {
                Engine.initPlugins().getAccountSettings().getListener().onMessagingEvent(evt);
            }

            return 0;
        }

        @Override
        public int OnStackEvent(StackEvent evt)
        {
            // Each case either updates stack state, drives the handover, or forwards the event;
            // unlisted codes are ignored.
            short code = evt.getCode();
            AppLog.logDebug("NgnShimLayerService","OnStackEvent: code = "+code);

            switch (code) {
                // stack started
                case 951: {
                    // During a handover the started stack triggers showDialog with reReset true on
                    // a new thread, which is let past its already-registered check; the event is
                    // not forwarded in that case.
                    sipStack.setState(StackState.STARTED);
                    if (isPsToPsHandoverOngoing()) {
                        // Registration on the new RAT
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RegistrationRulesUtil.FeatureCaps featureCaps = RegistrationRulesUtil.getWifiOrCellularDataCaps(new RegistrationRulesUtil.FeatureCaps());
                                if (featureCaps != null) {
                                    Engine.initPlugins().getStackSettings().showDialog(true, AppContext.getContext(), featureCaps);
                                } else {
                                    AppLog.logDebug("NgnShimLayerService", "Skipped Registration, feature tag is null");
                                }
                            }
                        }).start();
                        break;
                    }
                    Engine.initPlugins().getAccountSettings().getListener().onStackEvent(evt);
                    break;
                }
                // stack stopping
                case 952: {
                    // Only the recorded state changes; the event is not forwarded, so
                    // registerHandle and deRegisterHandle see STOPPING and arm the stack-stop
                    // timer.
                    AppLog.logDebug("NgnShimLayerService","Stack stopping");
                    sipStack.setState(StackState.STOPPING);
                    break;
                }
                // Any handover is reset and the after-handover call id cleared before forwarding;
                // then connections are cleared unless the stack reports started.
                case 953: {
                    if (isPsToPsHandoverOngoing()) {
                        resetPStoPSHoParams();
                        resetPStoPSSessionParams();
                    }
                    avSessionIdAfterHo = -1L;
                    Engine.initPlugins().getAccountSettings().getListener().onStackEvent(evt);
                    if (!sipStack.isStarted()) {
                        connectionManager.stop();
                        sipStack.clearConnections();
                    }
                    break;
                }
                // During a handover with data connected, these codes release the data request,
                // report the old call terminated and reset; the event is forwarded in every case.
                case 954:
                case 955:
                case 959:
                case 960:
                case 963:
                case 964: {
                    if (isPsToPsHandoverOngoing() && dataConnected) {
                        Engine.initPlugins().getSipSettings().stopNetworkRequest();
                        if (!NgnStringUtils.isEmpty(remotePartyUri)) {
                            broadcastInviteEvent(new NgnInviteEventArgs(handoverSessionId,
                                            EventType.TERMINATED, MediaType.Audio, "Normal"), (short) 200,
                                    remotePartyUri, 2, remoteIsVideo, sessionTime);
                        }
                        resetPStoPSHoParams();
                        resetPStoPSSessionParams();
                    }
                    Engine.initPlugins().getAccountSettings().getListener().onStackEvent(evt);
                    break;
                }
                // During a handover the data request is released only when moving to mobile, and
                // the TERMINATED broadcast goes out even if no remote party was captured.
                case 956: {
                    if (isPsToPsHandoverOngoing()) {
                        if (handoverProcess == RegistrationRulesUtil.handoverToMobile) {
                            Engine.initPlugins().getSipSettings().stopNetworkRequest();
                        }
                        broadcastInviteEvent(new NgnInviteEventArgs(
                                        handoverSessionId, EventType.TERMINATED,
                                        MediaType.Audio, "Normal"), (short) 200,
                                remotePartyUri, 2, remoteIsVideo,
                                sessionTime);
                        resetPStoPSHoParams();
                        resetPStoPSSessionParams();
                    }
                    Engine.initPlugins().getAccountSettings().getListener().onStackEvent(evt);
                    break;
                }
                case 957: {
                    Engine.initPlugins().getAccountSettings().getListener().onStackEvent(evt);
                    break;
                }
                case 958:
                case 961:
                case 962: {
                    Engine.initPlugins().getAccountSettings().getListener().onStackEvent(evt);
                    break;
                }
                // stack transport disconnected
                case 965: {
                    // A disconnected connection whose interface name contains rmnet releases the
                    // data request and switches the interface type back to WLAN.
                    AppLog.logDebug("NgnShimLayerService","tsip_event_code_stack_transport_disconnected "+evt.getConnectionId());
                    NetworkConnection disconnectedConnection = Engine
                            .initPlugins()
                            .getSipSettings()
                            .getProfiles()
                            .find(
                                    new NetworkConnection.ConnectionId(
                                            evt.getConnectionId()));
                    AppLog.logWarning("NgnShimLayerService","Stack transport disconnected -> "+ disconnectedConnection);
                    if (disconnectedConnection != null) {
                        String disconnectedRat = disconnectedConnection
                                .getInterfaceName();
                        if (!NgnStringUtils.isEmpty(disconnectedRat) && disconnectedRat.contains("rmnet")) {
                            if (dataConnected) {
                                Engine.initPlugins().getSipSettings().stopNetworkRequest();
                                dataConnected = false;
                            }
                            RegistrationRulesUtil
                                    .setIntfType(RegistrationRulesUtil.InterfaceType.TYPE_WLAN);
                        }
                    } else {
                        AppLog.logWarning("NgnShimLayerService","disconnectedConnection is null ");
                    }

                    int connId = sipStack.getActiveConnectionId();
                    AppLog.logDebug("NgnShimLayerService","tsip_event_code_stack_transport_disconnected active conn id" + connId);
                    // When another connection is still active the disconnect is ignored; only -1
                    // or the disconnected id itself continue.
                    if (connId != -1 && connId != evt.getConnectionId()) {
                        AppLog.logDebug("NgnShimLayerService","tsip_event_code_stack_transport_disconnected active connection exists");
                        break;
                    }
                    // During a handover a lost transport aborts it with type TRANSPORT instead of
                    // tearing down the stack.
                    if (psHoStarted) {
                        HandoverUtil.setHandoverType("TRANSPORT");
                        abortHandover();
                        break;
                    }
                    // Stop the stack outside the callback thread
                    new Thread(new Runnable() {
                        // Outside a handover the stack is stopped off the callback thread, the old
                        // call is reported terminated if known, and handover state is reset.
                        @Override
                        public void run() {
                            if (isStackStarted()) {
                                Engine.initPlugins().getStackSettings().isActive();
                            }
                        }
                    }).start();
                    if (!NgnStringUtils.isEmpty(remotePartyUri)) {
                        broadcastInviteEvent(new NgnInviteEventArgs(
                                        handoverSessionId, EventType.TERMINATED,
                                        MediaType.Audio, "Normal"), (short) 200,
                                remotePartyUri, 2, remoteIsVideo,
                                sessionTime);
                    }
                    resetPStoPSHoParams();
                    resetPStoPSSessionParams();
                    break;
                }
                // stack transport connected
                case 967: {
                    // During a handover the new transport marks the handover handled, picks the
                    // call to drop later (the after-handover call if one exists, else the
                    // original), switches the active connection for a non-negative id and hangs up
                    // the register and conference dialogs, whose terminated events drive the
                    // re-registration.
                    AppLog.logDebug("NgnShimLayerService","tsip_event_code_stack_transport_connected");
                    if (psHoStarted) {
                        setHandoverHandled(true);
                        if (avSessionIdAfterHo == -1L) {
                            pendingSessionId = handoverSessionId;
                        } else {
                            pendingSessionId = avSessionIdAfterHo;
                        }
                        AppLog.logDebug("NgnShimLayerService","tsip_event_code_stack_transport_connected avSessionTobeHandedout= "
                                + pendingSessionId);
                        if (evt.getConnectionId() >= 0) {
                            AppLog.logDebug("NgnShimLayerService","tsip_event_code_stack_transport_connected "+evt.getConnectionId());
                            sipStack.setActiveConnectionId(evt.getConnectionId());
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                hangupDialogs();
                            }
                        }).start();
                        break;
                    }
                    // Outside a handover and with no register session, REGISTER is sent on the
                    // active connection with the supported caps, off the callback thread; the
                    // interface type follows whether the interface name contains wlan.
                    if (registerSession == null) {
                        int connId = sipStack.getActiveConnectionId();
                        if (connId != -1 || connId != evt.getConnectionId()) {
                            AppLog.logDebug("NgnShimLayerService","tsip_event_code_stack_transport_connected active connection exists");
                        }
                        NetworkConnection newConnection = Engine
                                .initPlugins()
                                .getSipSettings()
                                .getProfiles()
                                .find(
                                        new NetworkConnection.ConnectionId(
                                                connId));
                        AppLog.logWarning("NgnShimLayerService","Stack transport connected -> "+ newConnection);
                        String currentRat = newConnection.getInterfaceName();
                        AppLog.logDebug("NgnShimLayerService","transport_connected : Sending register on the connected RAT");
                        RegistrationRulesUtil.FeatureCaps featureCaps = RegistrationRulesUtil.getFeatureCapsSupportedStatus();
                        registerSession = new NgnRegistrationSession(
                                sipStack, featureCaps);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Engine.initPlugins().getStackSettings().handleAccount(registerSession);
                            }
                        }).start();

                        // These updates run only when the connection has an interface name; a WLAN
                        // name also releases any data request.
                        if (!NgnStringUtils.isEmpty(currentRat)) {
                            if (currentRat.contains("wlan")) {
                                if (dataConnected) {
                                    Engine.initPlugins().getSipSettings().stopNetworkRequest();
                                    dataConnected = false;
                                }
                                RegistrationRulesUtil
                                        .setIntfType(RegistrationRulesUtil.InterfaceType.TYPE_WLAN);
                                HandoverUtil.setHandoutReason(String.valueOf(HandoverUtil.hoTypeCs));
                            } else {
                                RegistrationRulesUtil
                                        .setIntfType(RegistrationRulesUtil.InterfaceType.TYPE_MOBILE);
                                HandoverUtil.setHandoutReason(String.valueOf(HandoverUtil.hoTypeIms));
                            }
                            resetPStoPSHoParams();
                        }
                    }
                    break;
                }
                default:
                    break;
            }

            return 0;
        }

        @Override
        public int OnSubscriptionEvent(SubscriptionEvent evt) {
            if (sipStack != null && sipStack.getState() != StackState.STARTED) {
                AppLog.logDebug("NgnShimLayerService","Ignoring inbound subscribe events when stack is not started");
            } else {
                Engine.initPlugins().getAccountSettings().getListener().onSubscriptionEvent(evt);
            }
            return 0;
        }

        /**
         * An empty expiry never blocks registration. Otherwise the current time is formatted and
         * reparsed with the same pattern as the stored expiry, and only a now strictly later than
         * the expiry returns false.
         */
        public static boolean isExpiryDateValid() {
            String expiryDate = PrefsConfig.AppSettings.getActivationExpiry();
            AppLog.logWarning("NgnShimLayerService","expiry Date: " + expiryDate);
            if (!TextUtils.isEmpty(expiryDate)) {
                Calendar instance = Calendar.getInstance();
                AppLog.logWarning("NgnShimLayerService","Current time => " + instance.getTime());
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                String formattedNow = format.format(instance.getTime());
                AppLog.logWarning("NgnShimLayerService","Formatted Date Time => " + formattedNow);
                if (NgnDateTimeUtils.parseDate(formattedNow, format).compareTo(NgnDateTimeUtils.parseDate(expiryDate, format)) > 0) {
                    AppLog.logDebug("NgnShimLayerService","AlarmExpiry: expiry date crossed, Can't register");
                    return false;
                }
            }
            return true;
        }

        /**
         * Runs only once the handover was marked handled. A missing or -1 pending session falls
         * back to the successful session id, and false comes back if there is none. The silent
         * flag is raised before the hangup so the dialog-terminated handler recognises it; true is
         * returned even if the session vanished.
         */
        public boolean handleRegisteredEvent() {
            boolean handled = false;
            AppLog.logDebug("NgnShimLayerService","handleregisteredevent enter");
            if (isHandoverHandled()) {
                AppLog.logDebug("NgnShimLayerService","handleregisteredevent avSessionTobeHandedout = " + pendingSessionId);
                if (NgnAVSession.getSession(pendingSessionId) == null || pendingSessionId == -1L) {
                    AppLog.logDebug("NgnShimLayerService","handleregisteredevent avSession is null , getting the active session from getActiveSessionId ");
                    pendingSessionId = NgnAVSession.getSuccessSessionId();
                    if (pendingSessionId == -1L) {
                        return handled;
                    }
                }
                NgnAVSession avSession = NgnAVSession.getSession(pendingSessionId);
                if (avSession != null) {
                    silentHangup = true;
                    avSession.silentHangup();
                }
                handled = true;
            }
            return handled;
        }

        /**
         * Undoes a handover: for a move to WLAN the WLAN connection is removed and the reason set
         * to IMS; for a move to mobile the mobile connection is removed and the reason set to CS.
         * Direction, retry flag, ongoing flag and replaces headers are then cleared.
         */
        public static void abortHandover() {
            setHandoverHandled(false);
            // The IP family of the connection to remove follows the version stored in sipConfig.
            boolean ipv6 = NgnStringUtils.equalsOptionalCase(sipConfig.getIpVersion(), "ipv6", true);
            if (handoverProcess == RegistrationRulesUtil.handoverToWlan) {
                HandoverUtil.setHandoutReason(String.valueOf(HandoverUtil.hoTypeIms));
                if (Engine.initPlugins().getAccountSettings().hasWlanConnection()) {
                    NetworkConnection connection = connectionManager.getWlanConnection(ipv6);
                    if (connection != null && !sipStack.removeConnection(connection)) {
                        AppLog.logVerbose("NgnShimLayerService","Failed to remove connection");
                    }
                }
            } else if (handoverProcess == RegistrationRulesUtil.handoverToMobile) {
                HandoverUtil.setHandoutReason(String.valueOf(HandoverUtil.hoTypeCs));
                if (Engine.initPlugins().getAccountSettings().hasMobileConnection()) {
                    NetworkConnection connection = connectionManager.getMobileConnection(ipv6);
                    if (connection != null && !sipStack.removeConnection(connection)) {
                        AppLog.logVerbose("NgnShimLayerService","Failed to remove connection");
                    }
                }
            }
            handoverProcess = -1;
            handoverRetry = false;
            resetPStoPSOngoing();
            replacesHeader = null;
            handoverReplaces = null;
        }

        /**
         * Does nothing unless the handover was marked handled. The first register dialog to end
         * starts a re-register on the new interface; a second end while retrying aborts the
         * handover; the conference dialog ending releases it; the pending old call ending
         * completes a silent hangup. True means the event was consumed.
         */
        public static boolean handleDialogTerminatedEvent(long sessionId) {
            boolean handled = false;
            AppLog.logDebug("PS-PS-HO ","handleDialogTerminatedEvent");
            if (isHandoverHandled()) {
                if (!handoverRetry && registerSession != null && sessionId == registerSession.getId()) {
                    AppLog.logDebug("NgnShimLayerService","handleDialogTerminatedEvent: Register dialog terminated");
                    registerSession.releaseSession();
                    registerSession = null;
                    if (psHoStarted) {
                        // The direction is recorded only while the handover is running, from the
                        // interface type already switched in preparePStoPSHandout or
                        // onPSDataConnected.
                        if (RegistrationRulesUtil.InterfaceType.TYPE_WLAN == RegistrationRulesUtil.getIntfType()) {
                            handoverProcess = RegistrationRulesUtil.handoverToWlan;
                        } else {
                            handoverProcess = RegistrationRulesUtil.handoverToMobile;
                        }
                    }
                    RegistrationRulesUtil.FeatureCaps featureCaps = RegistrationRulesUtil.getFeatureCapsSupportedStatus();
                    registerSession = new NgnRegistrationSession(sipStack, featureCaps);
                    handoverRetry = true;
                    AppLog.logDebug("NgnShimLayerService","handleDialogTerminatedEvent: Sending register on new RAT");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Engine.initPlugins().getStackSettings().handleAccount(registerSession);
                        }
                    }).start();
                    handled = true;
                } else if (handoverRetry && registerSession != null && sessionId == registerSession.getId()) {
                    // The retry registration failing aborts the handover only if the handover call
                    // never connected or the handover is still running.
                    if (!handoverCallConnected || psHoStarted) {
                        registerSession.releaseSession();
                        registerSession = null;
                        HandoverUtil.setHandoverType("REGISTRATION");
                        abortHandover();
                        handled = true;
                    }
                } else if (SipService.conferenceDialog != null && sessionId == SipService.conferenceDialog.getId()) {
                    AppLog.logDebug("NgnShimLayerService","handleDialogTerminatedEvent: Subscribe dialog terminated");
                    SipService.conferenceDialog.release();
                    SipService.conferenceDialog = null;
                    // Once the handover has ended, the old connection is removed when the
                    // conference dialog ends.
                    if (!psHoStarted) {
                        removeConnection();
                    }
                    handled = true;
                } else if (pendingSessionId == sessionId) {
                    AppLog.logDebug("NgnShimLayerService","Terminated the original call during PS-PS HO silentHangupInitiated = " + silentHangup);
                    // Without a silent hangup the old call ended on its own, so the handover call
                    // is treated as not connected.
                    if (silentHangup) {
                        NgnAVSession avSession = NgnAVSession.getSession(sessionId);
                        if (avSession != null) {
                            NgnAVSession.onStateChanged(avSession);
                        }
                        pendingSessionId = -1L;
                        handled = removeConnection();
                        silentHangup = false;
                    } else {
                        handoverCallConnected = false;
                    }
                }
            }
            return handled;
        }

        /**
         * Drops the connection being left: moving to mobile removes the IPv4 WLAN connection,
         * moving to WLAN removes the IPv4 mobile connection and also releases the data request.
         * The handled flag is always cleared; false means no direction, no connection or a failed
         * removal.
         */
        public static boolean removeConnection() {
            boolean removed = true;
            AppLog.logDebug("NgnShimLayerService","Calling removeConnection HO_PROC= " + handoverProcess);
            if (handoverProcess == RegistrationRulesUtil.handoverToMobile) {
                NetworkConnection connection = connectionManager.getWlanConnection(false);
                if (connection != null) {
                    if (!sipStack.removeConnection(connection)) {
                        AppLog.logVerbose("NgnShimLayerService","Failed to remove connection");
                        removed = false;
                    }
                } else {
                    removed = false;
                }
            } else if (handoverProcess == RegistrationRulesUtil.handoverToWlan) {
                NetworkConnection connection = connectionManager.getMobileConnection(false);
                if (connection != null) {
                    if (!sipStack.removeConnection(connection)) {
                        AppLog.logVerbose("NgnShimLayerService","Failed to remove active connection");
                        removed = false;
                    }
                } else {
                    removed = false;
                }
                AppLog.logDebug("NgnShimLayerService","Calling stopRequestNetwork");
                Engine.initPlugins().getSipSettings().stopNetworkRequest();
                dataConnected = false;
                RegistrationRulesUtil.setIntfType(RegistrationRulesUtil.InterfaceType.TYPE_WLAN);
            } else {
                removed = false;
            }
            setHandoverHandled(false);
            return removed;
        }

        /**
         * Ends the register dialog and unsubscribes the conference dialog; their terminated events
         * then reach handleDialogTerminatedEvent.
         */
        public static void hangupDialogs() {
            AppLog.logDebug("PS-PS-HO ","hangupDialogs");
            if (registerSession != null) {
                AppLog.logDebug("PS-PS-HO ","hangupDialogs: regSession");
                registerSession.hangup();
            }
            if (SipService.conferenceDialog != null) {
                AppLog.logDebug("PS-PS-HO ","hangupDialogs: unscubscribe dialog");
                SipService.conferenceDialog.unSubscribe();
            }
        }
    }

    /**
     * True only when an active network exists and its type is 0 or 6; the subtype is read only for
     * logging.
     */
    public static boolean checkCellularConnectivity() {
        boolean isVoIPConnected = false;
        AppLog.logDebug("NgnShimLayerService","checkCellularConnectivity");

        NetworkInfo activeNetworkInfo = AppContext.getConnectivityManager()
                .getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            AppLog.logTrace("NgnShimLayerService","Failed to get Network information");
            return isVoIPConnected;
        }

        int netType = activeNetworkInfo.getType();
        int netSubType = activeNetworkInfo.getSubtype();

        AppLog.logWarning("NgnShimLayerService",String.format("netType : %d and netSubType : %d",netType,
                netSubType));

        boolean isConnected = false;

        if (netType == 0 || netType == 6) {
            AppLog.logDebug("NgnShimLayerService","connected == true");
            isConnected = true;
        }
        if (isConnected) {
            AppLog.logDebug("NgnShimLayerService","call service available");
            isVoIPConnected = true;
        } else {
            AppLog.logDebug("NgnShimLayerService","call service not available");
        }

        return isVoIPConnected;
    }

    /**
     * Any exception, including one from a missing stack, is caught and logged, and null is
     * returned; the stack fills matched_port, whose entries are logged.
     */
    public static String[] queryDnsIpAddress(String FQDN, String SRV, int MAX_IP_ADDRESS, int ACS_QueryType, int[] matched_port){

        String ipArrays[] = null;

        try {
            ipArrays = sipStack.dnsQueryForIPAddress(FQDN, SRV, MAX_IP_ADDRESS, ACS_QueryType, matched_port);
            for (int i = 0; i < matched_port.length; i++) {
                AppLog.logWarning("NgnShimLayerService","PORT ="+matched_port[i]);
            }
        } catch (Exception e) {
            AppLog.logVerbose("NgnShimLayerService","Exception in dnsQueryForIPAddress"+e.getMessage());
        }

        return ipArrays;
    }

    /**
     * Reads the connected P-CSCF host and port from the stack into SipService. The default route
     * brackets IPv6 hosts, so host h with port 5060 gives [h]:5060 for ipv6 and h:5060 otherwise;
     * an empty IP version or a port of 0 or less clears it.
     */
    public static void updatePcscfAddress() {
        String ipVersion = sipConfig.getIpVersion();
        int[] outpcscfPort = new int[1];
        String pcscfiPnPort = sipStack.getPCSCFIPnPort(outpcscfPort);
        SipService.cscfAddress = pcscfiPnPort;
        SipService.cscfPort = outpcscfPort[0];
        AppLog.logDebug("NgnShimLayerService","setgCSCF pcscf = " +pcscfiPnPort+" port ="+outpcscfPort[0]);

        if (!(NgnStringUtils.isEmpty(ipVersion)) && outpcscfPort[0] > 0) {

            if (!NgnStringUtils.isEmpty(ipVersion) && ipVersion.equals("ipv6")) {
                SipService.defaultRoute = "["+pcscfiPnPort+"]"+":"+outpcscfPort[0];
            } else {
                SipService.defaultRoute = pcscfiPnPort+":"+outpcscfPort[0];
            }

        } else {
            AppLog.logVerbose("NgnShimLayerService","Could not get connected PCSCF or Port from stack ");
            SipService.defaultRoute = null;
        }
    }

    /**
     * Sends UNREGISTER on a STARTED stack. stackStarted marks the de-registration as running and
     * stays true after a successful send, as does the wake lock; a failed send releases the lock,
     * stops the stack and clears the flag.
     */
    private boolean deRegisterHandle(final Context context){
        boolean stackStatus = false;
        AppLog.logDebug("NgnShimLayerService","deRegisterHandle");

        SipService.reRegisterPending = false;

        Context lContext = context;
        if (lContext == null) {
            lContext = AppContext.getContext();
        }

        TelephonyWrapper telephonyWrapper = TelephonyWrapper.getInstance(lContext);

        int phoneType = telephonyWrapper.getPhoneType();
        if (phoneType == 2 || (phoneType == 1 && telephonyWrapper.getSimState(0) == 5)) {
            if (AppLibRegistry.callbacks.isEnabledS())
                SipService.refreshNeeded = true;
        }

        if (sipStack != null
                && (sipStack.getState() == StackState.STOPPING)) {
            AppLog.logTrace("NgnShimLayerService","Stack is being stopped, will retry once the stack is stopped");
            // As in registerHandle, a stopping stack is retried after retryDelaySeconds via the
            // stack-stop timer, before any flag is set.
            int intervalWhenNetworkAvailable = retryDelaySeconds * 1000;
            TimerHandler.getInstance().manageStackStopTimer(true, intervalWhenNetworkAvailable);
            return stackStatus;
        }

        SipService.stackStarted = true;

        if (registrationWakeLock != null  && !registrationWakeLock.isHeld()) {
            AppLog.logDebug("NgnShimLayerService","BENCHMARKING Wakelock mRegistration Acquired wake lock for de-registration");
            registrationWakeLock.acquire();
        }

        if (sipStack == null) {
            AppLog.logTrace("NgnShimLayerService","mSipStack == null not sending deregister");
        } else {
            if (!sipStack.isValid()) {
                AppLog.logDebug("NgnShimLayerService","invalid stack");
                SipService.stackStarted = false;
                if (registrationWakeLock != null  && registrationWakeLock.isHeld()) {
                    AppLog.logDebug("NgnShimLayerService","BENCHMARKING Wakelock mRegistrationLock Released wake lock");
                    registrationWakeLock.release();
                }
                return stackStatus;
            }

            AppLog.logDebug("NgnShimLayerService","DeregisterHandle : Checking State : "+sipStack.getState());
            // A stack that is not STARTED gets no UNREGISTER and false comes back.
            if (sipStack.getState() != StackState.STARTED) {
                AppLog.logDebug("NgnShimLayerService","DeregisterHandle : Stack is not started");
            } else {
                AppLog.logDebug("NgnShimLayerService","DeregisterHandle : Stack is already started");
                if (registerSession == null) {
                    // A new session for de-registration is built with null feature caps; an
                    // existing one only refreshes its compartment.
                    registerSession = new NgnRegistrationSession(sipStack, null);
                } else {
                    registerSession.setSigCompCompartment(sipStack.getSigCompCompartment());
                }
                if (registerSession != null) {
                    registerSession.setImpu(sipConfig.getImpu());
                }
                sipConfig.setHackAor(configStore.getBoolean("NATT_HACK_AOR", NgnConfigKeys.nattHackAor));

                // The same NAT wait as in registerHandle blocks the caller before UNREGISTER.
                if (sipConfig.isHackAor()) {
                    if (hackWait == null) {
                        hackWait = new ConditionVariable();
                    }
                    try {
                        synchronized (hackWait) {
                            // Wait for the NAT hack timeout before sending the request
                            hackWait.wait(configStore.getInt2("NATT_HACK_AOR_TIMEOUT", NgnConfigKeys.nattHackAorTimeout));
                        }
                    } catch (InterruptedException e) {
                        AppLog.logVerbose("NgnShimLayerService","InterruptedException : "+e.getMessage());
                    }
                    hackWait = null;
                }

                AppLog.logWarning("NgnShimLayerService","simReady : "+SipService.refreshNeeded);

                if (registerSession != null && !registerSession.unRegister()) {
                    AppLog.logTrace("NgnShimLayerService","Failed to send UNREGISTER request");
                    if (registrationWakeLock != null  && registrationWakeLock.isHeld()) {
                        AppLog.logDebug("NgnShimLayerService","BENCHMARKING Wakelock mRegistrationLock Released wake lock");
                        registrationWakeLock.release();
                    }
                    unRegister();
                    SipService.stackStarted = false;
                } else {
                    AppLog.logDebug("NgnShimLayerService","Exit deRegisterHandle");
                    stackStatus = true;
                }
            }
        }
        return stackStatus;
    }

    /**
     * Only the first call captures the old call's id, video flag, duration and STN URI; repeated
     * calls keep them. The remote party from the session is then replaced by the stored remote
     * number preference. The direction is decided on a worker thread: off WLAN it tries a move to
     * WLAN, on WLAN it selects the move to mobile.
     */
    public static void preparePStoPSHandout() {
        AppLog.logDebug("NgnShimLayerService","PS-PS-HO preparePStoPSHandout");
        psHoStarted = true;
        if (handoverSessionId == -1L) {
            handoverSessionId = NgnAVSession.getSuccessSessionId();
            NgnAVSession avSession = NgnAVSession.getSession(handoverSessionId);
            remoteIsVideo = avSession.remoteVideo;
            sessionTime = avSession.getSessionTime();
            remotePartyUri = avSession.getRemotePartyUri();
            Engine.initPlugins().getConfig();
            remotePartyUri = PrefsConfig.CallDisplay.RemoteNumber.getRemoteNumber();
            handoverRemoteUri = NgnAVSession.getSessionStnUri(handoverSessionId);
            AppLog.logDebug("NgnShimLayerService","PS-PS-HO preparePStoPSHandout remotePartyUri = "+remotePartyUri);
        }
        AppLog.logDebug("NgnShimLayerService","PS-PS-HO getPStoPSHOSessionId");
        HandoverUtil.resetHandoverState();
        HandoverUtil.refreshNetworkInfo();
        if (RegistrationRulesUtil.InterfaceType.TYPE_WLAN != RegistrationRulesUtil
                .getIntfType()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A refused move to WLAN leaves the interface type as MOBILE with reason IMS
                    // and no direction set.
                    if (RegistrationRulesUtil
                            .startHandover(RegistrationRulesUtil.handoverToWlan)) {
                        handoverProcess = RegistrationRulesUtil.handoverToWlan;
                        RegistrationRulesUtil
                                .setIntfType(RegistrationRulesUtil.InterfaceType.TYPE_WLAN);
                        AppLog.logDebug("NgnShimLayerService","PS-PS-HO startHandover returned true HO_PROC = "+ handoverProcess);
                    } else {
                        RegistrationRulesUtil
                                .setIntfType(RegistrationRulesUtil.InterfaceType.TYPE_MOBILE);
                        HandoverUtil.setHandoutReason(String.valueOf(HandoverUtil.hoTypeIms));
                    }
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The direction to mobile is set without starting anything here; the mobile
                    // handover starts in onPSDataConnected once data is up.
                    NetworkUtils.updateNetworkState();
                    handoverProcess = RegistrationRulesUtil.handoverToMobile;
                }
            }).start();
        }
    }

    public static long getPStoPSHOSessionId() {
        AppLog.logDebug("NgnShimLayerService","PS-PS-HO getPStoPSHOSessionId");
        return handoverSessionId;
    }

    public static long getAvSessionIdAfterHO() {
        AppLog.logDebug("NgnShimLayerService","PS-PS-HO getAvSessionIdAfterHO");
        return avSessionIdAfterHo;
    }

    public static boolean isPsToPsHandoverOngoing() {
        AppLog.logInfo("NgnShimLayerService","PS-PS-HO isPStoPSHOOngoing");
        return psHoStarted;
    }

    public static void resetPStoPSOngoing() {
        AppLog.logDebug("NgnShimLayerService","PS-PS-HO resetPStoPSOngoing to false");
        psHoStarted = false;
    }

    /**
     * Duplicate connect events are ignored. The interface type is switched to MOBILE before the
     * handover starts, and reverted to WLAN with the timeout path run if it fails to start.
     */
    public static void onPSDataConnected() {
        AppLog.logDebug("NgnShimLayerService","PS-PS-HO onPSDataConnected");
        if (dataConnected) {
            AppLog.logDebug("NgnShimLayerService","PS-PS-HO onPSDataConnected ignore duplicate events");
            return;
        } else {
            dataConnected = true;
            connectionManager.start();
            RegistrationRulesUtil.setIntfType(RegistrationRulesUtil.InterfaceType.TYPE_MOBILE);
            if (!RegistrationRulesUtil.startHandover(RegistrationRulesUtil.handoverToMobile)) {
                AppLog.logDebug("NgnShimLayerService","PS-PS-HO startHandout failed");
                RegistrationRulesUtil.setIntfType(RegistrationRulesUtil.InterfaceType.TYPE_WLAN);
                onPSDataConnectionTimeout();
            }
        }
    }

    /**
     * Resets only the handover flags, not the session ids, and records a TRANSPORT failure with
     * reason CS.
     */
    public static void onPSDataConnectionTimeout() {
        AppLog.logDebug("NgnShimLayerService","PS-PS-HO onPSDataConnectionTimeout");
        dataConnected = false;
        Engine.initPlugins().getSipSettings().stopNetworkRequest();
        resetPStoPSHoParams();
        HandoverUtil.setHandoverType("TRANSPORT");
        HandoverUtil.setHandoutReason(String.valueOf(HandoverUtil.hoTypeCs));
    }

    /**
     * A call already terminating or terminated is left alone. A ringing call gets the user
     * equipment header when feature K is enabled, then it is hung up, marked TERMINATING and ring
     * tones and audio focus are released.
     */
    public static void hangUpCall(NgnAVSession avSession) {
        AppLog.logWarning("NgnShimLayerService","hangUpCall() : sessionID : "+avSessionIdAfterHo);

        if (avSession != null) {
            AppLog.logWarning("NgnShimLayerService","hangUpCall() : toUri : "+NumberUtils.formatUri(avSession.getRemotePartyUri()));

            CarrierRules carrierRules = AppLibRegistry.getAppInstance();
            if (avSession.getCallState() == CallState.CALLWAITING) {
                SipService.AlarmHandler.stopCallWaitingTimer();
            }
            if (avSession.getCallState() == CallState.TERMINATED
                    || avSession.getCallState() == CallState.TERMINATING) {
                AppLog.logWarning("NgnShimLayerService","hangUpCall() : INVITE already in Terminating or TERMINATED State");
            } else {
                if (avSession.getCallState() == CallState.RINGING && carrierRules.isEnabledK()) {
                    avSession.addHeader("P-com.User-Equipment-Info", AppContext.getUserEquipmentInfo());
                }
                avSession.hangup();
                avSession.setCallState(CallState.TERMINATING);

                Engine.initPlugins().getPresenceSettings().stopRingTone();
                Engine.initPlugins().getPresenceSettings().stopRingBackTone();
                Engine.initPlugins().getPresenceSettings().abandonAudioFocus();
            }
        } else {
            AppLog.logTrace("NgnShimLayerService","avSession == null");
        }
    }

    /**
     * On a worker thread: if a call was placed after re-registration it is hung up; otherwise the
     * old call is reported terminated, the data request released, the stack stopped and all
     * handover state reset.
     */
    public static void hangupPStoPSHOOngoingCall() {
        AppLog.logDebug("NgnShimLayerService","PS-PS-HO hangupPStoPSHOOngoingCall");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (avSessionIdAfterHo != -1L) {
                    hangUpCall(NgnAVSession.getSession(avSessionIdAfterHo));
                } else {
                    if (!NgnStringUtils.isEmpty(remotePartyUri)) {
                        broadcastInviteEvent(new NgnInviteEventArgs(
                                        handoverSessionId, EventType.TERMINATED,
                                        MediaType.Audio, "Normal"), (short) 200,
                                remotePartyUri, 2,
                                remoteIsVideo, sessionTime);
                    }
                    if (dataConnected) {
                        Engine.initPlugins().getSipSettings().stopNetworkRequest();
                    }
                    if (NgnSipService.isStackStarted()) {
                        Engine.initPlugins().getStackSettings().isActive();
                    }
                    resetPStoPSHoParams();
                    resetPStoPSSessionParams();
                }
            }
        }).start();
    }

    /**
     * Clears both registration flags and sets the one for the current interface. For mobile it
     * uses the first network info of mobile type and returns early if there is none; for WLAN it
     * uses the active network.
     */
    public static void updateRegistrationAndNetworkInfo() {
        AppLog.logDebug("NgnShimLayerService","PS-PS-HO updateRegistrationAndNetworkInfo");
        SipService.registeredOverWlan = false;
        SipService.registeredOverMobile = false;

        NetworkInfo info;
        if (RegistrationRulesUtil.getIntfType() == RegistrationRulesUtil.InterfaceType.TYPE_MOBILE) {
            SipService.registeredOverMobile = true;

            NetworkInfo[] infoMobile = NetworkUtils.getNetworkInfos();
            boolean hasMobileNetwork = false;
            if (infoMobile == null || infoMobile.length == 0) {
                return;
            }

            int count = 0;
            for (count = 0; count < infoMobile.length; count++) {
                if (infoMobile[count] != null && infoMobile[count].getType() == ConnectivityManager.TYPE_MOBILE) {
                    hasMobileNetwork = true;
                    break;
                }
            }
            if (!hasMobileNetwork) {
                return;
            }

            info = infoMobile[count];
        } else {
            SipService.registeredOverWlan = true;

            info = AppContext.getConnectivityManager().getActiveNetworkInfo();
        }
        if (info != null) {
            AppLog.logDebug("NgnShimLayerService","PS-PS-HO updateRegistrationAndNetworkInfo networkInfo = "+info.getTypeName()+info.getSubtypeName());
            NetworkUtils.updateNetworkInfo(info);

            if (AppLibRegistry.callbacks != null) {
                AppLog.logDebug("NgnShimLayerService","Clearing the notification before updating the status ");
                AppLibRegistry.callbacks.initialize(AppContext.getContext());
                AppLibRegistry.callbacks.getStringValue();
                // The status set is STATUS_REGISTERED for WLAN and STATUS_REGISTERED_WIFI_OR_LTE
                // otherwise, and only when callbacks are present.
                if (RegistrationRulesUtil.getIntfType() == RegistrationRulesUtil.InterfaceType.TYPE_WLAN) {
                    RegistrationRulesUtil.setRegistrationStatus(RegistrationStatus.STATUS_REGISTERED);
                } else {
                    RegistrationRulesUtil.setRegistrationStatus(RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE);
                }
            }
        }
    }

    /**
     * Clears what identifies the handed-over call; resetPStoPSHoParams clears the flags, and most
     * teardown paths call both.
     */
    public static void resetPStoPSSessionParams() {
        AppLog.logDebug("NgnShimLayerService","PS-PS-HO resetPStoPSSessionParams");
        handoverSessionId = -1L;
        pendingSessionId = -1L;
        remotePartyUri = null;
        remoteIsVideo = false;
        sessionTime = -1L;
        replacesHeader = null;
        handoverRemoteUri = null;
    }

    /**
     * Clears the handover flags and restores the configured codec set that a negotiated codec may
     * have replaced.
     */
    public static void resetPStoPSHoParams() {
        AppLog.logDebug("NgnShimLayerService","PS-PS-HO resetPStoPSHoParams");
        resetPStoPSOngoing();
        handoverReplaces = null;
        dataConnected = false;
        setHandoverHandled(false);
        handoverRetry = false;
        SipStack.setCodecs_2(ScConfig.getMediaCodecsBitmap2());
    }


    public static void saveReplacesHeader(String replaces, String remoteUri) {
        AppLog.logDebug("NgnShimLayerService","PS-PS-HO saveReplacesHeader");
        replacesHeader = replaces;
        AppLog.logDebug("NgnShimLayerService","PS-PS-HO replacesHdr = "+ replacesHeader);
    }

    public static String getReplacesHeader() {
        AppLog.logDebug("NgnShimLayerService","PS-PS-HO getReplacesHeader");
        return replacesHeader;
    }

    /**
     * The video flag is sent under the extra callPath and the duration under callTime; the
     * broadcast goes to any receiver registered for ACTION_INVITE_EVENT.
     */
    private static void broadcastInviteEvent(NgnInviteEventArgs inviteEventArgs, short sip,
                                             String remoteUri, int callTypes, boolean remoteIsVideo,
                                             long sessionTime) {

        AppLog.logWarning("NgnShimLayerService",
                "PS-PS-HO broadcastInviteEvent NgnInviteEventArgs msg : " + inviteEventArgs
                        + " sipCode: " + sip + " remoteUri: " + remoteUri
                        + " callCategory" + callTypes);

        Intent broadcast = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        broadcast.putExtra(NgnInviteEventArgs.EXTRA_EVENT_ARGS, inviteEventArgs);
        broadcast.putExtra("sipCode", sip);
        broadcast.putExtra("remoteUri", remoteUri);
        broadcast.putExtra("callCategory", callTypes);
        broadcast.putExtra("callPath", remoteIsVideo);
        broadcast.putExtra("callTime", sessionTime);

        AppContext.getContext().sendBroadcast(broadcast);
    }
}
