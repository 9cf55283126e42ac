package com.ixvolia.ello.incallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.android.incallui.AudioRouteController;
import com.ixvolia.android.incallui.AudioRouter;
import com.ixvolia.android.incallui.CallCommandClient;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.ello.device.DeviceProfile;
import com.selnevan.ello.Engine;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.ngn.EngineStackTest;
import com.selnevan.ello.ngn.call.CallState;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.telephony.base.DefaultSubscriptionManager;

import org.fenvavia.tinyWRAP.SipMessage;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The in-call jobs as the app joins them: a call enters through TelephoneService's intents (from
 * the dialer's broadcast or the SIP stack once the engine is registered over Wi-Fi), CallModeler models it, CallStateMonitor feeds the in-call UI, and the UI's commands come back
 * through CallCommandHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class IncallJobsTest {

    private static final String PREFIX = "com.ixvolia.ello.incallui.TelephoneService.";

    private Application app;
    private TelephoneService service;
    private ActivityController<InCallActivity> screenController;
    private boolean engineStarted;

    @Before
    @After
    public void reset() throws Exception {
        // the handout's deregistration leaves calls to hang up: releasing them below would deregister
        // again and start the hysteresis timer that holds off the next tests' registration
        ReflectionHelpers.setStaticField(RegistrationRulesUtil.class, "hangUpCall", false);
        if (engineStarted) {
            Engine.initPlugins().stop();
            SipStack.awaitEvents();
            engineStarted = false;
        }
        app = RuntimeEnvironment.getApplication();
        // a normal permission of the manifest, which a device grants at install
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH);
        closeScreen();
        InCallPresenter.getInstance().tearDown();
        CallList.getInstance().clearOnDisconnect();
        ShadowLooper.idleMainLooper();
    }

    private void send(String action, String number, long sessionId) {
        Intent intent = new Intent(PREFIX + action);
        intent.putExtra(PREFIX + "EXTRA_NUMBER", number);
        intent.putExtra(PREFIX + "EXTRA_SESSIONID", sessionId);
        start(intent);
    }

    private void start(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(TelephoneService.class, intent).create().get();
        }
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private Intent nextStarted(Class<?> cls) {
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null
                || !cls.getName().equals(next.getComponent().getClassName())));
        return next;
    }

    /** Android destroys a finished screen; the next screen is made anew. */
    private void closeScreen() {
        if (screenController != null) {
            screenController.destroy();
            screenController = null;
        }
    }

    private InCallActivity open(Intent intent) {
        assertNotNull("the in-call screen was asked for", intent);
        closeScreen();
        screenController = Robolectric.buildActivity(InCallActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return screenController.get();
    }

    private void click(View view) {
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    private String text(InCallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Rings: the in-call screen opens with the skin's answer screen. */
    private InCallActivity ringing(String number) {
        closeScreen();
        send("ACTION_MT_CALL", number, 0);
        assertEquals(InCallPresenter.InCallState.INCOMING, InCallPresenter.getInstance().getState());
        return open(nextStarted(InCallActivity.class));
    }

    /** Rings and answers on the lollipop skin's answer pad. */
    private InCallActivity answeredCall(String number) {
        InCallActivity screen = ringing(number);
        click(screen.findViewById(R.drawable.ic_lockscreen_answer));
        assertEquals(Call.State.ACTIVE, CallList.getInstance().getActiveCall().getState());
        return screen;
    }

    /** The device registered over Wi-Fi with calling on, as EngineStackTest registers it. */
    private void registeredOverWifi() throws Exception {
        HandoverUtil.handoverTriggered = false;
        EngineStackTest engineTest = new EngineStackTest();
        engineTest.setUp();
        engineStarted = true;
        engineTest.registered();
    }

    /** Lets the stack's events, the app's threads and its timers run until the condition holds. */
    private static void await(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        boolean holds;
        while (!(holds = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            SipStack.awaitEvents();
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out", holds);
    }

    /** The dialer's NEW_OUTGOING_CALL broadcast; returns the number the cellular dial goes on with (null: cancelled). */
    private String dial(String number) {
        final String[] result = {number};
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        ShadowLooper.idleMainLooper();
        return result[0];
    }

    private static SipMessage inviteTo(String number) {
        for (SipMessage message : SipStack.sentRequests()) {
            if (message.getRequestType() == tsip_request_type_t.tsip_INVITE && message.getRequestUri().contains(number)) {
                return message;
            }
        }
        return null;
    }

    /** Android starts the in-call part's TelephoneService that the engine or the call router asked for. */
    private void startInCallService(String action) {
        await(() -> {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if ((PREFIX + action).equals(started.getAction())) {
                    start(started);
                    return true;
                }
            }
            return false;
        });
    }

    /** Job 1: a number dialled while registered over Wi-Fi goes to the stack as an INVITE instead of cellular; the call card and buttons show. */
    @Test
    public void dialledNumberGoesOverWifiAndShowsCallCardAndButtons() throws Exception {
        registeredOverWifi();
        assertNull("the cellular dial is cancelled", dial("5551234"));
        await(() -> inviteTo("5551234") != null);
        startInCallService("ACTION_PLACE_MO_CALL");
        InCallActivity screen = open(nextStarted(InCallActivity.class));
        assertEquals("5551234", text(screen, R.id.name));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.muteButton).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.floating_end_call_action_button).getVisibility());
    }

    /** Registered over Wi-Fi, a dialled call connects over Wi-Fi; the in-call screen shows it. */
    private InCallActivity wifiCall(String number) throws Exception {
        registeredOverWifi();
        dial(number);
        startInCallService("ACTION_PLACE_MO_CALL");
        InCallActivity screen = open(nextStarted(InCallActivity.class));
        await(() -> CallList.getInstance().getActiveCall() != null);
        return screen;
    }

    /** A number dialled during a Wi-Fi call goes over Wi-Fi too (an INVITE) and the first call is held. */
    private void secondWifiCall(String number) {
        assertNull("the cellular dial is cancelled", dial(number));
        startInCallService("ACTION_PLACE_MO_CALL");
        await(() -> inviteTo(number) != null && CallList.getInstance().getActiveCall() != null);
        assertEquals(number, CallList.getInstance().getActiveCall().getNumber());
    }

    /** Add on a Wi-Fi call opens the dialer; the number dialled there goes over Wi-Fi and the first call is held. */
    @Test
    public void addedCallGoesOverWifiAndHoldsTheFirst() throws Exception {
        click(wifiCall("5551234").findViewById(R.id.addButton));
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        secondWifiCall("5552222");
        assertEquals("5551234", CallList.getInstance().getBackgroundCall().getNumber());
    }

    /** Swap resumes the held Wi-Fi call in the network and holds the other. */
    @Test
    public void swapResumesTheHeldCallAndHoldsTheOther() throws Exception {
        InCallActivity screen = wifiCall("5551234");
        secondWifiCall("5552222");
        NgnAVSession first = NgnAVSession.getSession(CallList.getInstance().getBackgroundCall().getSessionId());
        NgnAVSession second = NgnAVSession.getSession(CallList.getInstance().getActiveCall().getSessionId());
        click(screen.findViewById(R.id.swapButton));
        await(() -> first.getState() == CallState.INCALL);
        assertEquals(CallState.HOLD, second.getState());
    }

    /** Merge sets up the conference in the network: an INVITE to the configured conference factory. */
    @Test
    public void mergeInvitesTheConferenceFactory() throws Exception {
        InCallActivity screen = wifiCall("5551234");
        NgnPreferences config = Engine.initPlugins().getConfig();
        config.putString("configAcs_WIFI_CALLING_CONFERENCE_FACT_URI", "sip:conference-factory@ims.example");
        config.commit();
        secondWifiCall("5552222");
        click(screen.findViewById(R.id.mergeButton));
        await(() -> inviteTo("conference-factory") != null);
    }

    /** Changing a Wi-Fi call to video re-INVITEs with video; once the network takes it the video screen opens. */
    @Test
    public void changeToVideoReinvitesAndOpensTheVideoScreen() throws Exception {
        InCallActivity screen = wifiCall("5551234");
        int sent = SipStack.sentRequests().size();
        click(screen.findViewById(R.id.changeToVideoButton));
        await(() -> nextStarted(InCallUiVideoFragment.class) != null);
        assertEquals(tsip_request_type_t.tsip_INVITE, SipStack.sentRequests().get(sent).getRequestType());
    }

    /** Registered over Wi-Fi, a local service number, and any number dialled while a cellular call is up, stay on cellular. */
    @Test
    public void serviceNumberAndDialDuringCellularCallStayOnCellular() throws Exception {
        registeredOverWifi();
        assertEquals("611", dial("611"));
        Intent cellular = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, cellular.getAction());
        assertEquals("tel:611", cellular.getDataString());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("5550077", dial("5550077"));
        SipStack.awaitEvents();
        assertNull(inviteTo("611"));
        assertNull(inviteTo("5550077"));
    }

    /** Job 2: a call from the stack rings the lollipop answer pad; answering makes the call active. */
    @Test
    public void incomingCallIsAnsweredFromTheAnswerScreen() throws Exception {
        registeredOverWifi();
        SipStack.receiveCall("sip:+14155550199@ims.example.net", twrap_media_type_t.twrap_media_audio);
        startInCallService("ACTION_MT_CALL");
        InCallActivity screen = open(nextStarted(InCallActivity.class));
        assertEquals("the ringing call's card shows the caller", View.VISIBLE, screen.findViewById(R.id.callCardFragment).getVisibility());
        assertEquals("+14155550199", text(screen, R.id.name));
        click(screen.findViewById(R.drawable.ic_lockscreen_answer));
        assertEquals(Call.State.ACTIVE, CallList.getInstance().getActiveCall().getState());
        assertEquals("+14155550199", CallList.getInstance().getActiveCall().getNumber());
        assertEquals(View.GONE, screen.findViewById(R.id.answerFragment).getVisibility());
    }

    /** Answering an audio+video call offers its video on the answer pad; taking it up opens the video screen. */
    @Test
    public void answeredVideoCallOffersTheVideo() throws Exception {
        registeredOverWifi();
        SipStack.receiveCall("sip:+14155550199@ims.example.net", twrap_media_type_t.twrap_media_audiovideo);
        startInCallService("ACTION_MT_CALL");
        InCallActivity screen = open(nextStarted(InCallActivity.class));
        click(screen.findViewById(R.drawable.ic_lockscreen_answer));
        await(() -> screen.findViewById(R.id.answerFragment).getVisibility() == View.VISIBLE);
        click(screen.findViewById(R.drawable.ic_lockscreen_answer));
        assertNotNull("the video screen opens", nextStarted(InCallUiVideoFragment.class));
    }

    /** An anonymous caller rings the screen as the private number; the call ends on the screen when the caller hangs up. */
    @Test
    public void anonymousCallerRingsAsPrivateNumber() throws Exception {
        registeredOverWifi();
        long call = SipStack.receiveCall("sip:anonymous@anonymous.invalid", twrap_media_type_t.twrap_media_audio);
        startInCallService("ACTION_MT_CALL");
        InCallActivity screen = open(nextStarted(InCallActivity.class));
        assertEquals(app.getString(com.sonus.wificalling.R.string.private_num), CallList.getInstance().getIncomingCall().getNumber());
        click(screen.findViewById(R.drawable.ic_lockscreen_answer));
        SipStack.remoteHangup(call);
        startInCallService("ACTION_DISCONNECT_CALL");
        await(() -> CallList.getInstance().getCallCount() == 0);
    }

    /** The registration (with its reg-event subscription) outlasts a Wi-Fi call the other side ends. */
    @Test
    public void registrationStaysAfterAWifiCall() throws Exception {
        registeredOverWifi();
        long call = SipStack.receiveCall("sip:+14155550199@ims.example.net", twrap_media_type_t.twrap_media_audio);
        startInCallService("ACTION_MT_CALL");
        click(open(nextStarted(InCallActivity.class)).findViewById(R.drawable.ic_lockscreen_answer));
        SipStack.remoteHangup(call);
        startInCallService("ACTION_DISCONNECT_CALL");
        await(() -> CallList.getInstance().getCallCount() == 0);
        assertTrue(SipService.isConnected());
        assertTrue(SipService.elloCallAvailable);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Decline ends the ringing call; a text reply goes to the caller and ends it too; a private caller gets no text target. */
    @Test
    public void incomingCallDeclineAndTextReply() {
        click(ringing("5550011").findViewById(R.drawable.ic_lockscreen_decline));
        assertNull(CallList.getInstance().getIncomingCall());

        click(ringing("5550012").findViewById(R.drawable.ic_lockscreen_text));
        ListView replies = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        shadowOf(replies).performItemClick(0);
        ShadowLooper.idleMainLooper();
        Intent sms = shadowOf(app).getNextStartedActivity();
        while (sms != null && !Intent.ACTION_SENDTO.equals(sms.getAction())) {
            sms = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the reply is handed to the SMS app", sms);
        assertEquals("smsto:5550012", sms.getDataString());
        assertEquals(replies.getItemAtPosition(0), sms.getStringExtra("sms_body"));
        assertNull(CallList.getInstance().getIncomingCall());

        InCallActivity privateCall = ringing(com.selnevan.ello.ui.util.AppLibRegistry.appInstance.getPrivateNumber());
        assertNotNull(privateCall.findViewById(R.drawable.ic_lockscreen_answer));
        assertNull(privateCall.findViewById(R.drawable.ic_lockscreen_text));
    }

    /** Job 3: hold, speaker and end reach the call through CallCommandHandler and CallModeler. */
    @Test
    public void inCallButtonsReachTheCall() {
        InCallActivity screen = answeredCall("5550001");
        click(screen.findViewById(R.id.holdButton));
        assertEquals(Call.State.ONHOLD, CallList.getInstance().getBackgroundCall().getState());
        click(screen.findViewById(R.id.holdButton));
        assertNotNull(CallList.getInstance().getActiveCall());
        click(screen.findViewById(R.id.audioButton));
        assertEquals(AudioMode.SPEAKER, AudioRouter.getInstance().getAudioMode());
        click(screen.findViewById(R.id.floating_end_call_action_button));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(0, CallList.getInstance().getCallCount());
        assertTrue(screen.isFinishing());
    }

    /** A plugged headset takes the call's audio; Bluetooth with no headset leaves the route as it was. */
    @Test
    public void headsetTakesTheRouteAndBluetoothNeedsAHeadset() {
        answeredCall("5550006");
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        assertEquals(AudioMode.WIRED_HEADSET, AudioRouter.getInstance().getAudioMode());
        AudioRouteController.getInstance().setAudioMode(AudioMode.BLUETOOTH);
        ShadowLooper.idleMainLooper();
        assertEquals(AudioMode.WIRED_HEADSET, AudioRouter.getInstance().getAudioMode());
    }

    /** Job 4: a second answered call merged with the first lists both in the conference manager. */
    @Test
    public void mergedCallListsParticipants() {
        InCallActivity screen = answeredCall("5550001");
        send("ACTION_MT_CALL", "5550002", 0);
        click(screen.findViewById(R.drawable.ic_lockscreen_answer));
        click(screen.findViewById(R.id.mergeButton));
        Call conference = CallList.getInstance().getConferenceCall();
        assertNotNull(conference);
        assertEquals(2, conference.getChildCalls().size());
        click(screen.findViewById(R.id.callCardFragment));
        assertEquals("5550001", ((TextView) screen.findViewById(R.id.caller0)
                .findViewById(R.id.conferenceCallerNumber)).getText().toString());
        assertEquals("5550002", ((TextView) screen.findViewById(R.id.caller1)
                .findViewById(R.id.conferenceCallerNumber)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.caller2).getVisibility());
    }

    /** Job 5: an accepted video upgrade opens the video screen; camera and video switch there. */
    @Test
    public void videoCallScreenSwitchesCameraAndVideo() {
        answeredCall("5550004");
        CallCommandClient.getInstance().acceptVideoCall(CallList.getInstance().getActiveCall().getCallId());
        ShadowLooper.idleMainLooper();
        Intent video = nextStarted(InCallUiVideoFragment.class);
        assertNotNull("the video screen opens", video);
        InCallUiVideoFragment screen = Robolectric.buildActivity(InCallUiVideoFragment.class, video).setup().get();
        boolean front = InCallPresenter.getInstance().getInCallOverlay().isUsingFrontFacingCamera();
        screen.findViewById(R.id.ib_change_camera).performClick();
        assertEquals(!front, InCallPresenter.getInstance().getInCallOverlay().isUsingFrontFacingCamera());
        View videoMute = screen.findViewById(R.id.ib_video_mute);
        videoMute.performClick();
        assertTrue("video off", videoMute.isSelected());
        assertFalse(screen.findViewById(R.id.ib_change_camera).isEnabled());
    }

    /** Job 6: the in-call notification shows the call and its mute button mutes it. */
    @Test
    public void notificationShowsCallAndItsButtonsAct() {
        answeredCall("5550003");
        screenController.pause();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ongoing = shadowOf(nm).getNotification(1001);
        assertNotNull("the call shows in the notification while the screen is away", ongoing);
        app.sendBroadcast(new Intent("com.incallui.ACTION_HANG_UP_ONGOING_CALL"));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(0, CallList.getInstance().getCallCount());
        assertNull(shadowOf(nm).getNotification(1001));
    }

    /** A held call's notification offers Unhold. */
    @Test
    public void heldCallNotificationOffersUnhold() {
        InCallActivity screen = answeredCall("5550007");
        click(screen.findViewById(R.id.holdButton));
        screenController.pause();
        ShadowLooper.idleMainLooper();
        Notification ongoing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        View content = ongoing.contentView.apply(app, null);
        assertEquals(View.VISIBLE, content.findViewById(R.id.unHold_button).getVisibility());
    }

    /** Job 7: a manual handout with no STN number configured reports handover status 0. */
    @Test
    public void handoutWithoutStnNumberReportsNoHandover() {
        answeredCall("5550005");
        final int[] status = {-1};
        InCallPresenter.getInstance().addHandoverListener(new InCallPresenter.HandoverListener() {
            @Override
            public void onUpgradeStateChanged(boolean upgraded) {
            }

            @Override
            public void onHandoverStatus(int handoverStatus) {
                status[0] = handoverStatus;
            }
        });
        CallCommandClient.getInstance().handoutCall(CallList.getInstance().getActiveCall().getCallId());
        ShadowLooper.idleMainLooper();
        assertEquals(0, status[0]);
    }

    /** Job 7: handing out a Wi-Fi call asks the phone to call the other party through the STN over cellular. */
    @Test
    public void handoutCallsThePartyThroughTheStnOverCellular() throws Exception {
        registeredOverWifi();
        NgnPreferences config = Engine.initPlugins().getConfig();
        config.putInt("configAcs_HANDOUT_STATUS", CallControl.MODE_ONE);
        config.putInt("SUPPORTED_HO_TYPE", 1);
        config.putString("ENGMENU_CALL_STN_NUMBER", "+14155559999");
        config.commit();
        dial("5551234");
        startInCallService("ACTION_PLACE_MO_CALL");
        await(() -> CallList.getInstance().getActiveCall() != null);
        Call wifiCall = CallList.getInstance().getActiveCall();
        long wifiLeg = wifiCall.getSessionId();
        CallCommandClient.getInstance().handoutCall(CallList.getInstance().getActiveCall().getCallId());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent cellular = shadowOf(app).getNextStartedActivity();
        while (cellular != null && !Intent.ACTION_CALL.equals(cellular.getAction())) {
            cellular = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the cellular call is placed", cellular);
        assertEquals("tel:5551234", cellular.getDataString());
        assertEquals("tel:+14155559999", cellular.getStringExtra("com.android.phone.extra.GATEWAY_URI"));
        // the network ends the Wi-Fi leg: the call is ended by the handover
        SipStack.remoteHangup(wifiLeg);
        startInCallService("ACTION_DISCONNECT_CALL");
        await(() -> CallList.getInstance().getCallCount() == 0);
        assertEquals(Call.DisconnectCause.HANDOVER, wifiCall.getDisconnectCause());
    }

    /** Job 8: DeviceManager picks the subscription manager once two SIMs are active, and it answers. */
    @Test
    public void deviceManagerPicksTheManagerForThisDevice() {
        // The pick is cached for the process: start from no pick, whatever ran before.
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        assertTrue(DeviceProfile.getInstance() instanceof DeviceProfile.DefaultDeviceProfile);
        assertNull("a single-SIM device gets no dual-SIM manager", DeviceManager.getInstance(app));
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo());
        DeviceManager manager = DeviceManager.getInstance(app);
        try {
            assertTrue(manager instanceof DefaultSubscriptionManager);
            assertEquals(12, manager.getSubscriptionId(1));
            assertEquals(-1, manager.getSubscriptionId(2));
        } finally {
            // The pick is cached for the process; later tests start from a single-SIM device again.
            ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        }
    }
}
