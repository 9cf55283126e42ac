package com.selnevan.ello.ngn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.call.CallState;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.events.EventType;
import com.selnevan.ello.ngn.events.MessageEventType;
import com.selnevan.ello.ngn.events.NgnMessagingEventArgs;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.RegistrationEventType;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.sip.NgnSipService;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.rssi.services.IxvoliaTimerService;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.SmsSender;

import org.fenvavia.tinyWRAP.SMSData;
import org.fenvavia.tinyWRAP.SMSEncoder;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.SipStack;
import org.fenvavia.tinyWRAP.tsip_request_type_t;
import org.fenvavia.tinyWRAP.twrap_media_type_t;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The IMS engine as the app joins it: it starts with the activated app, registers through the SIP
 * stack, sends an SMS as a SIP MESSAGE and places and receives calls.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStackTest {
    private static final String IMSI = "310260000000001";
    private static final String IMPU = "sip:+14155550100@ims.example.net";
    private Application app;
    private boolean nativeServiceStarted;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("310260");
        shadowOf(tm).setSubscriberId(IMSI);
        // A dual-SIM phone: the Wi-Fi call log names the subscription (DeviceManager).
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("home");
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        Network network = ShadowNetwork.newInstance(1);
        shadowOf(cm).addNetwork(network, wifi);
        LinkProperties link = new LinkProperties();
        ReflectionHelpers.callInstanceMethod(link, "setInterfaceName", ReflectionHelpers.ClassParameter.from(String.class, "wlan0"));
        ReflectionHelpers.callInstanceMethod(link, "addDnsServer",
                ReflectionHelpers.ClassParameter.from(InetAddress.class, InetAddress.getLoopbackAddress()));
        shadowOf(cm).setLinkProperties(network, link);
        NgnPreferences config = Engine.initPlugins().getConfig();
        config.putString("configAcs_ACTIVATION_VERSION", "3");
        config.putString("ACTIVATION_IMSI", IMSI);
        config.putBoolean("CONFIG_PULL_ACCESS_ERROR", false);
        config.putString("configAcs_IDENTITY_IMPU", IMPU);
        config.putString("configAcs_IDENTITY_IMPI", "310260000000001@ims.example.net");
        config.putString("configAcs_NETWORK_REALM", "ims.example.net");
        config.putString("configAcs_NETWORK_PCSCF_HOST", "127.0.0.1");
        config.putString("configAcs_NETWORK_TRANSPORT", "UDP");
        config.putString("configAcs_SECURITY_SRTP_MODE", "tmedia_srtp_mode_none");
        config.putString("configAcs_SMS_SC_URI_CONFIG_PREFS", "sip:+14155550000@ims.example.net");
        config.putBoolean("WIFI_CALLING_SETTINGS_PREFS", true);
        config.putBoolean("WIFI_CALLING_ENGMENU_PREFS", true);
        config.putBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS", true);
        config.putBoolean("ask_to_enable", true);
        config.commit();
        SipStack.setRegistrarAnswer(200, "OK");
        // Robolectric keeps static state between tests; a new process starts with none of it.
        SipService.elloCallAvailable = false;
        SipService.conferenceActive = false;
        SipService.conferenceSubscribed = false;
        SipService.earlyMediaActive = false;
        SipService.retryScheduled = false;
        SipService.dialogConnected = false;
        SipService.stackStarted = false;
        RegistrationRulesUtil.hysteresisTimerRunning = false;
        RegistrationRulesUtil.configPullRunning = false;
        InCallActivity.sIsVideoCallConnected = false;
        CallControl.ussdCall = false;
        CallControl.orientationMode = 0;
        // device singletons a previous test's app made: this device's SIMs and call state
        ReflectionHelpers.setStaticField(TelephonyWrapper.class, "instance", null);
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
    }

    @After
    public void tearDown() {
        Engine.initPlugins().stop();
        SipStack.awaitEvents();
    }

    /** Lets the stack's events, the app's threads and its timers run until the condition holds. */
    private static void await(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        boolean holds = condition.getAsBoolean();
        while (!holds && System.currentTimeMillis() < end) {
            SipStack.awaitEvents();
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            holds = condition.getAsBoolean();
        }
        assertTrue("timed out", holds);
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** The app starts the engine; Android then creates the native service it asked for. */
    private Engine startEngine() {
        ((SmartChatApplication) app).startInitPhase();
        final Engine engine = Engine.initPlugins();
        // isStarted() is true between the two phases too; phase 2 runs on and starts services
        await(() -> engine.isStarted() && engine.isPhase2Started());
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (NativeService.class.getName().equals(service.getComponent().getClassName())) {
                nativeServiceStarted = true;
                Robolectric.buildService(NativeService.class, service).create().startCommand(0, 1);
            }
        }
        return engine;
    }

    /**
     * The RSSI poller reports a strong Wi-Fi signal until the app's rules decide to register, on the
     * sample that ends their delay and reloads its counter. The poller's next sample comes seconds
     * later: one sent at once would find the stack still starting and register again or stop it.
     */
    public static void strongWifi() {
        for (int sample = 0; sample < 8 && !SipService.elloCallAvailable; sample++) {
            final int delay = RegistrationRulesUtil.delayRegCounter;
            RegistrationRulesUtil.updateRssi(-45);
            final long end = System.currentTimeMillis() + 2000;
            // a sample the rules skip (a deregistration still under way) is paced like the others
            do {
                SipStack.awaitEvents();
                ShadowLooper.idleMainLooper();
            } while (RegistrationRulesUtil.delayRegCounter > delay && !SipService.elloCallAvailable
                    && System.currentTimeMillis() < end);
        }
    }

    /** The app started and registered over Wi-Fi (other tests start here too, after setUp). */
    public Engine registered() {
        final Engine engine = startEngine();
        strongWifi();
        await(() -> SipService.elloCallAvailable);
        // the stack's thread raises the flag before it ends that event: let it broadcast the rest
        SipStack.awaitEvents();
        return engine;
    }

    private static SipMessage lastSent(tsip_request_type_t type) {
        SipMessage found = null;
        for (SipMessage message : SipStack.sentRequests()) {
            if (message.getRequestType() == type) {
                found = message;
            }
        }
        return found;
    }

    // Job 1: the engine starts with the activated app, and stops.
    @Test
    public void engineStartsWithTheActivatedAppAndStops() {
        final Engine engine = startEngine();
        assertTrue(engine.isJniLibLoaded());
        assertTrue(nativeServiceStarted);
        assertTrue(engine.isPhase2Started());
        // the engine's start thread announces the start just after it flags it
        await(() -> lastBroadcast(NativeService.ACTION_STATE_EVENT) != null);
        assertTrue(lastBroadcast(NativeService.ACTION_STATE_EVENT).getBooleanExtra("started", false));

        assertTrue(engine.stop());
        assertFalse(engine.isStarted());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(NativeService.class.getName(), stopped.getComponent().getClassName());
    }

    // Job 2: the engine registers through the stack; the registered state and broadcast follow.
    @Test
    public void registrationThroughTheStackSetsTheRegisteredStateAndBroadcastsIt() {
        registered();
        SipMessage register = lastSent(tsip_request_type_t.tsip_REGISTER);
        assertNotNull(register);
        assertTrue(register.getSipHeaderValue("To").contains(IMPU));
        assertEquals(200, registrationEvent(RegistrationEventType.REGISTRATION_OK).getSipCode());
    }

    // Job 2: a registration the registrar refuses leaves the app unregistered and says why.
    @Test
    public void refusedRegistrationIsReportedWithItsCode() {
        SipStack.setRegistrarAnswer(403, "Forbidden");
        startEngine();
        strongWifi();
        await(() -> registrationEvent(RegistrationEventType.UNREGISTRATION_OK) != null);
        assertEquals(403, registrationEvent(RegistrationEventType.UNREGISTRATION_OK).getSipCode());
        assertFalse(SipService.elloCallAvailable);
        assertNull(registrationEvent(RegistrationEventType.REGISTRATION_OK));
    }

    // Job 2: Wi-Fi has no DNS server yet when the app would register: the retry timer runs, and
    // once the DNS server is there the app registers after the retry.
    @Test
    public void registrationWithoutADnsServerRetriesAndRegistersOnceOneIsThere() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(1);
        LinkProperties withDns = cm.getLinkProperties(network);
        LinkProperties noDns = new LinkProperties();
        ReflectionHelpers.callInstanceMethod(noDns, "setInterfaceName", ReflectionHelpers.ClassParameter.from(String.class, "wlan0"));
        shadowOf(cm).setLinkProperties(network, noDns);
        startEngine();
        strongWifi();
        await(() -> SipService.retryScheduled);
        shadowOf(cm).setLinkProperties(network, withDns);
        SipService.AlarmHandler.handleRegRetryAlarmExpiry();
        strongWifi();
        await(() -> SipService.elloCallAvailable);
    }

    // Job 2: a REGISTER that carries the route as payload and fails to send ends the attempt as a plain one does.
    @Test
    public void payloadRegisterThatFailsToSendEndsTheAttempt() {
        registered();
        SipService.contactUri = "127.0.0.1:5060;lr";
        SipService.dialogConnected = true;
        SipService.stackStarted = true;
        // the stack fails to send this REGISTER
        SipSession session = ReflectionHelpers.getField(NgnSipService.registerSession, "sipSession");
        SipStack stack = ReflectionHelpers.getField(session, "stack");
        ReflectionHelpers.setField(SipSession.class, session, "stack", new SipStack(null, "", "", ""));
        try {
            ((NgnSipService) Engine.initPlugins().getStackSettings()).handleAccount(NgnSipService.registerSession);
        } finally {
            SipService.contactUri = null;
            ReflectionHelpers.setField(SipSession.class, session, "stack", stack);
        }
        assertFalse(SipService.dialogConnected);
        assertFalse(SipService.stackStarted);
    }

    private NgnRegistrationEventArgs registrationEvent(RegistrationEventType type) {
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if (NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED.equals(intent.getAction())) {
                NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_ARGS);
                if (args.getEventType() == type) {
                    return args;
                }
            }
        }
        return null;
    }

    // Job 3: an SMS sent over IMS leaves as a SIP MESSAGE to the SMSC carrying recipient and text.
    @Test
    public void smsOverImsLeavesAsSipMessageWithRecipientAndText() {
        registered();
        SmsSender.sendSms(app, "+14155550123", "Hello over IMS", true, 0);
        await(() -> lastSent(tsip_request_type_t.tsip_MESSAGE) != null);
        SipMessage message = lastSent(tsip_request_type_t.tsip_MESSAGE);
        assertEquals("application/vnd.3gpp.sms", message.getSipHeaderValue("Content-Type"));
        byte[] body = message.getSipContent();
        ByteBuffer buffer = ByteBuffer.allocateDirect(body.length);
        buffer.put(body);
        SMSData submit = SMSEncoder.decode(buffer, body.length, true);
        assertEquals("+14155550123", submit.getDA());
        byte[] text = new byte[(int) submit.getPayloadLength()];
        ByteBuffer payload = ByteBuffer.allocateDirect(text.length);
        submit.getPayload(payload, text.length);
        payload.get(text);
        assertEquals("Hello over IMS", new String(text, StandardCharsets.UTF_8));
        // The SMSC accepted it: the app hears of the success.
        await(() -> lastBroadcast(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT) != null);
        NgnMessagingEventArgs status = lastBroadcast(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT).getParcelableExtra(NgnEventArgs.EXTRA_ARGS);
        assertEquals(MessageEventType.SUCCESS, status.getEventType());
    }

    // Job 5: a call placed and one received go through NgnAVSession to the in-call part; hold, hang up.
    @Test
    public void callsPlacedAndReceivedGoThroughTheAvSession() {
        registered();
        long placed = CallControl.makeCall2("+14155550123", MediaType.Audio, 2, false);
        await(() -> inviteEvent(placed, EventType.CONNECTED));
        NgnAVSession call = NgnAVSession.getSession(placed);
        assertEquals(CallState.INCALL, call.getState());
        assertTrue(CallControl.holdCall2(placed, true));
        await(() -> inviteEvent(placed, EventType.LOCAL_HOLD_OK));
        assertTrue(call.isLocalHeld());
        assertTrue(call.hangup());
        await(() -> inviteEvent(placed, EventType.TERMINATED));
        assertEquals(CallState.TERMINATED, call.getState());
        NgnAVSession.releaseSession(call); // as the in-call screen does when it closes

        long received = SipStack.receiveCall("sip:+14155550199@ims.example.net", twrap_media_type_t.twrap_media_audio);
        await(() -> inviteEvent(received, EventType.INCOMING));
        await(() -> inCallEntry(received) != null);
        assertTrue(NgnAVSession.getSession(received).acceptCall());
        await(() -> inviteEvent(received, EventType.CONNECTED));
        SipStack.remoteHangup(received);
        await(() -> inviteEvent(received, EventType.TERMINATED));
    }

    private boolean inviteEvent(long sessionId, EventType type) {
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(intent.getAction())) {
                NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_ARGS);
                if (args.getSessionId() == sessionId && args.getEventType() == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The in-call part's entry for a call that comes in: its TelephoneService, told the session. */
    private Intent inCallEntry(long sessionId) {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if ("com.ixvolia.ello.incallui.TelephoneService.ACTION_MT_CALL".equals(service.getAction())
                    && service.getLongExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", -1) == sessionId) {
                return service;
            }
        }
        return null;
    }

    // Job 2: Wi-Fi lost while registered: the registration rules' Wi-Fi loss runs (status, hysteresis timer), the
    // registration ends, and it comes back with Wi-Fi.
    @Test
    public void losingWifiWhileRegisteredRunsTheWifiLossRules() {
        registered();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, lost);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertTrue(RegistrationRulesUtil.hysteresisTimerRunning);
        // the stack ended the registration over the lost Wi-Fi; the hysteresis alarm fires
        RegistrationRulesUtil.onHysteresisTimerExpiry();
        await(() -> !SipService.elloCallAvailable);
        // the stack's thread lowers the flag before it ends that event: let the deregistration end
        SipStack.awaitEvents();
        // Wi-Fi comes back with a strong signal: the app registers again
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, cm.getActiveNetworkInfo());
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).setPackage(app.getPackageName()));
        strongWifi();
        await(() -> SipService.elloCallAvailable);
    }

    // Job 2: the register refresh alarm sends a new REGISTER while registered over Wi-Fi.
    @Test
    public void refreshAlarmRegistersAgain() {
        registered();
        SipService.resumePending = false;
        final int before = sentCount(tsip_request_type_t.tsip_REGISTER);
        app.sendBroadcast(new Intent("com.selnevan.ello.ALARM_RECEIVED_REFRESH").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (NgnRegistrationService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(NgnRegistrationService.class, service).create().startCommand(0, 1);
            }
        }
        await(() -> sentCount(tsip_request_type_t.tsip_REGISTER) > before);
    }

    private static int sentCount(tsip_request_type_t type) {
        int count = 0;
        for (SipMessage message : SipStack.sentRequests()) {
            count += message.getRequestType() == type ? 1 : 0;
        }
        return count;
    }

    // Job 5: a second call that comes in waits, with the call-waiting timer that activation's setting gives.
    @Test
    public void secondIncomingCallWaitsWithTheConfiguredTimer() {
        Engine.initPlugins().getConfig().putInt("configAcs_CALL_WAITING_TIME", 30);
        Engine.initPlugins().getConfig().commit();
        registered();
        long first = SipStack.receiveCall("sip:+14155550199@ims.example.net", twrap_media_type_t.twrap_media_audio);
        await(() -> inCallEntry(first) != null);
        assertTrue(NgnAVSession.getSession(first).acceptCall());
        await(() -> inviteEvent(first, EventType.CONNECTED));
        long second = SipStack.receiveCall("sip:+14155550177@ims.example.net", twrap_media_type_t.twrap_media_audio);
        await(() -> inviteEvent(second, EventType.CALLWAITING));
        await(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
                if (alarm.operation != null && "com.selnevan.ello.CALL_WAITING_TIMER".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                    return alarm.triggerAtTime > System.currentTimeMillis() + 25000;
                }
            }
            return false;
        });
    }

    // A number the settings screens stored as text that is no number reads as the default.
    @Test
    public void floatStoredAsTextThatIsNoNumberReadsAsTheDefault() {
        NgnPreferences config = Engine.initPlugins().getConfig();
        config.putString("configAcs_HANDOUT_JITTER_THRESHOLD", "");
        config.commit();
        assertEquals(2.5f, config.getFloat("configAcs_HANDOUT_JITTER_THRESHOLD", 2.5f), 0f);
    }

    // The timer service starts on this platform, and its IPsec DPD timer turned off before it expires stays quiet.
    @Test
    public void timerServiceStartsAndItsDpdTimerTurnedOffDoesNotExpire() {
        final List<Integer> events = new CopyOnWriteArrayList<>();
        final Messenger toEngine = new Messenger(new Handler(Looper.getMainLooper(), message -> events.add(message.what)));
        IxvoliaTimerService service = Robolectric.buildService(IxvoliaTimerService.class,
                new Intent(IxvoliaTimerService.ACTION_START_SERVICE).putExtra("EXTRA_MESSENGER", toEngine)).create().startCommand(0, 1).get();
        Handler timers = ReflectionHelpers.getField(service, "timerHandler");
        timers.sendMessage(Message.obtain(timers, 70, 1, 0, 100L));
        timers.sendMessage(Message.obtain(timers, 70, 0, 0, 100L));
        final long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertFalse(events.contains(12)); // MSG_IPSEC_DPD_TIMER_EXPIRED
    }

    // SipService picks the caller's identity: Referred-By, then P-Asserted-Identity, then From.
    @Test
    public void remoteIdentityPrefersReferredByThenAssertedIdentityThenFrom() {
        assertNull(SipService.extractRemoteIdentity(null, false, false));
        assertEquals("sip:a@x", SipService.extractRemoteIdentity(message("<sip:a@x;tag=1>", "<sip:b@x>", "<sip:c@x>"), true, false));
        assertEquals("<sip:b@x>", SipService.extractRemoteIdentity(message(null, "<sip:b@x>", "<sip:c@x>"), false, false));
        assertEquals("<sip:c@x>", SipService.extractRemoteIdentity(message(null, "<sip:rcse-standfw@x>", "<sip:c@x>"), false, false));
        assertNull(SipService.extractRemoteIdentity(message(null, "<sip:rcse-standfw@x>", "<sip:c@x>"), true, false));
        assertEquals("<sip:rcse-standfw@x>", SipService.extractRemoteIdentity(message(null, "<sip:rcse-standfw@x>", "<sip:c@x>"), true, true));
    }

    private static SipMessage message(String referredBy, String assertedIdentity, String from) {
        java.util.Map<String, String> headers = new java.util.LinkedHashMap<>();
        if (referredBy != null) headers.put("Referred-By", referredBy);
        headers.put("P-Asserted-Identity", assertedIdentity);
        headers.put("From", from);
        return new SipMessage(tsip_request_type_t.tsip_INVITE, "sip:me@x", headers, null);
    }
}
