/*
 * Robolectric tests that fire the app's boot, airplane-mode and alarm intents, start its SMS and
 * timer services, and check what gets started, scheduled, sent or written. The tests share static
 * state: the Engine config, the TimerHandler and RegistrationRulesUtil fields,
 * SendPendingSms.sending, and the singleton instances. Each test sets or clears the parts it
 * relies on before acting. drainStarted empties the application's started-service queue first, so
 * a later getNextStartedService sees only what the test itself caused. Tests that call
 * EngineStoreRunning.start stop it in a finally block, and work done off the test thread is polled
 * for with short sleeps.
 */
package com.selnevan.ello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.IPhoneSubInfo;

import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.provider.UriContract;
import com.selnevan.ello.rssi.services.IxvoliaTimerService;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.service.RespondService;
import com.selnevan.ello.services.messaging.PhoneSmsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Job 6: the boot and connectivity (airplane mode) receivers, the day, registration and RSSI timers, the pending-SMS
 * resend and respond-by-SMS do what their code says when their intent arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStoreReceiversTest {

    /**
     * The same Robolectric application is returned on every call within a test, so its
     * started-service queue and content resolver are shared by all steps of that test.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Writes the flag into the Engine config and commits it at once, so the value is in place
     * before the receiver or service under test reads it.
     */
    private static void setting(String key, boolean value) {
        Engine.initPlugins().getConfig().putBoolean(key, value);
        Engine.initPlugins().getConfig().commit();
    }

    /** Forgets the services started so far (the application's own start may start some). */
    private static void drainStarted() {
        // Each call pops one recorded service start and the loop stops at the first null, so
        // afterwards the queue is empty.
        while (shadowOf(app()).getNextStartedService() != null) {
            // dropped
        }
    }

    @Test
    public void bootStartsNativeServiceOnceInitIsDone() {
        // With the coexistence deactivation off and activation done, a boot broadcast must start
        // NativeService with the boot_complete extra set.
        setting("DEACTIVATE_SC_VOLTE_COEXISTS", false);
        setting("ACTIVATION_STATUS", true);
        drainStarted();
        // setPackage makes the broadcast explicit to this package so the manifest receiver gets
        // it. Idling the main looper delivers it before the checks run.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(NativeService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("boot_complete", false));
    }

    @Test
    public void bootStartsNothingBeforeInitOrWhenDeactivated() {
        setting("DEACTIVATE_SC_VOLTE_COEXISTS", false);
        setting("ACTIVATION_STATUS", false);
        drainStarted();
        // The receiver is called directly here, once per blocking condition. First activation is
        // false, then the deactivation flag is true with the quick-boot action. Neither call may
        // start a service.
        new ApplicationInitiateReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app()).getNextStartedService());

        setting("ACTIVATION_STATUS", true);
        setting("DEACTIVATE_SC_VOLTE_COEXISTS", true);
        new ApplicationInitiateReceiver().onReceive(app(), new Intent("android.intent.action.QUICKBOOT_POWERON"));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void dayTimerWritesTodaysUsageRows() throws Exception {
        Intent day = new Intent("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS");
        // The service is started with the day action. Its row is written away from the test
        // thread, so the test polls for it below.
        ServiceController<NewDayEventService> service = Robolectric.buildService(NewDayEventService.class, day);
        service.create().startCommand(0, 1);

        Cursor row = null;
        // Up to 50 tries 100 ms apart, about 5 s. Each try closes the previous cursor before
        // querying again, and the loop ends as soon as a row for today's date shows up.
        for (int i = 0; i < 50 && (row == null || row.getCount() == 0); i++) {
            if (row != null) {
                row.close();
            }
            Thread.sleep(100);
            row = app().getContentResolver().query(UriContract.WifiUsageTracker.contentUri, null,
                    "wifiUsageDate = ?", new String[]{AnalyticsUtil.getTodayDate()}, null);
        }
        try {
            // Exactly one usage row must exist for today. The finally block closes the cursor and
            // destroys the service even when the check fails.
            assertEquals(1, row.getCount());
        } finally {
            row.close();
            service.destroy();
        }
    }

    @Test
    public void engineStartSetsTheDailyNewDayAlarmWhoseBroadcastStartsTheDayService() throws Exception {
        // The shadow keeps every alarm set through the system AlarmManager, so the test can find
        // the one the engine start scheduled.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        EngineStoreRunning.start(app());
        ShadowAlarmManager.ScheduledAlarm day = null;
        // Any scheduled alarm whose saved intent carries the day action is taken. If several
        // match, the last one wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && "com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS"
                    .equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                day = alarm;
            }
        }
        assertEquals(AlarmManager.RTC_WAKEUP, day.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, day.getIntervalMs());
        // Time from now to the first trigger. For example, at 18:00 it is about 21,600,000 ms,
        // which must lie in (0, 86,400,000].
        long untilMidnight = day.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("first at the coming midnight: " + untilMidnight, untilMidnight > 0 && untilMidnight <= AlarmManager.INTERVAL_DAY);

        try {
            drainStarted();
            // Sending the alarm's saved intent stands for the alarm firing. The resulting
            // broadcast must start NewDayEventService.
            app().sendBroadcast(shadowOf(day.operation).getSavedIntent().setPackage(app().getPackageName()));
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app()).getNextStartedService();
            assertEquals(NewDayEventService.class.getName(), started.getComponent().getClassName());
        } finally {
            EngineStoreRunning.stop();
        }
    }

    @Test
    public void queuedSmsIsResentAndMovedToOutbox() {
        Robolectric.setupContentProvider(PhoneSmsStore.class, "sms");
        EngineStoreRunning.smsService(app());
        ContentValues queued = new ContentValues();
        queued.put("address", "+15551230002");
        queued.put("body", "left in the queue");
        queued.put("type", Telephony.Sms.MESSAGE_TYPE_QUEUED);
        queued.put("status", Telephony.Sms.STATUS_NONE);
        // a queued row with an empty body ahead of it is passed over, not the end of the run
        ContentValues empty = new ContentValues(queued);
        empty.put("body", "");
        app().getContentResolver().insert(Uri.parse("content://sms"), empty);
        Uri row = app().getContentResolver().insert(Uri.parse("content://sms"), queued);

        SendPendingSms.sendPendingSms();

        // The shadow SmsManager records the parameters of the last multipart send, which must be
        // the queued row's address and body.
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15551230002", sent.getDestinationAddress());
        assertEquals("left in the queue", sent.getParts().get(0));
        Cursor c = app().getContentResolver().query(Uri.parse("content://sms"), null,
                "_id = " + row.getLastPathSegment(), null, null);
        try {
            c.moveToFirst();
            assertEquals(Telephony.Sms.MESSAGE_TYPE_OUTBOX, c.getInt(c.getColumnIndex("type")));
            assertEquals(64, c.getInt(c.getColumnIndex("status")));
        } finally {
            c.close();
        }
        // The static sending flag must be false again once the resend run has finished.
        assertTrue(!SendPendingSms.sending);
    }

    @Test
    public void respondViaMessageSendsTheTextToTheNumber() throws Exception {
        Robolectric.setupContentProvider(PhoneSmsStore.class, "sms");
        EngineStoreRunning.smsService(app());
        // The number comes from the smsto: URI and the reply text from EXTRA_TEXT.
        Intent respond = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:+14155550166"))
                .putExtra(Intent.EXTRA_TEXT, "Can't talk now");
        ServiceController<RespondService> service = Robolectric.buildService(RespondService.class, respond);
        service.create().startCommand(0, 1);
        ShadowSmsManager.TextMultipartParams sent = null;
        // Polls up to about 5 s, because until the service sends, the last recorded send may be
        // null or left over from an earlier test.
        for (int i = 0; i < 50 && (sent == null || !sent.getParts().contains("Can't talk now")); i++) {
            Thread.sleep(100);
            sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        }
        assertEquals("Can't talk now", sent.getParts().get(0));
        assertEquals("+14155550166", sent.getDestinationAddress());
        service.destroy();
    }

    /**
     * Returns the single alarm carrying the registration retry action, or null when none is set.
     * It fails the test if two such alarms exist.
     */
    private static ShadowAlarmManager.ScheduledAlarm retryAlarm(ShadowAlarmManager alarms) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && "com.selnevan.ello.ALARM_REGISTRATION_RETRY"
                    .equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                assertNull("one retry alarm at most", found);
                found = alarm;
            }
        }
        return found;
    }

    @Test
    public void registrationRetryTimerBacksOffOnceAndCancels() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Worked case: an interval of 5000 ms is doubled to 10000, and up to a quarter is taken
        // off, so the first delay must fall in 7500 to 10000 ms. The value of now is read before
        // the call, so the measured delay is not shorter than the real one.
        TimerHandler.regRetryInterval = 5000L;
        SipService.retryScheduled = false;
        long now = SystemClock.elapsedRealtime();

        assertTrue(TimerHandler.getInstance().manageRegRetryTimer(true));
        ShadowAlarmManager.ScheduledAlarm retry = retryAlarm(alarms);
        long delay = retry.getTriggerAtMs() - now;
        assertTrue("doubled to 10 s less up to a quarter: " + delay, delay >= 7500 && delay <= 10000);

        // while one retry is pending, asking again neither reschedules nor doubles
        assertTrue(TimerHandler.getInstance().manageRegRetryTimer(true));
        assertEquals(retry, retryAlarm(alarms));
        // The stored interval equals the first alarm's delay, which shows the second call neither
        // doubled it again nor scheduled a new alarm.
        assertEquals(delay, TimerHandler.regRetryInterval);

        // Passing false cancels the retry: the call returns false, no retry alarm remains and
        // SipService.retryScheduled is cleared.
        assertFalse(TimerHandler.getInstance().manageRegRetryTimer(false));
        assertNull(retryAlarm(alarms));
        assertFalse(SipService.retryScheduled);
    }

    @Test
    public void leavingAirplaneModeRestartsRegistrationOnceTheEngineRuns() throws Exception {
        Intent airplane = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).setPackage(app().getPackageName());
        // before the engine runs, the receiver does nothing (a previous test's engine may still run)
        ReflectionHelpers.setStaticField(Engine.class, "instance", null);
        drainStarted();
        app().sendBroadcast(airplane);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app()).getNextStartedService());

        EngineStoreRunning.start(app());
        try {
            // With airplane mode on, the broadcast starts nothing. Once it is set to 0 and
            // broadcast again, NgnRegistrationService is started with the airplane-mode action.
            Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
            app().sendBroadcast(airplane);
            ShadowLooper.idleMainLooper();
            assertNull(shadowOf(app()).getNextStartedService());

            Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
            app().sendBroadcast(airplane);
            ShadowLooper.idleMainLooper();
            Intent registration = shadowOf(app()).getNextStartedService();
            assertEquals(NgnRegistrationService.class.getName(), registration.getComponent().getClassName());
            assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, registration.getAction());
        } finally {
            EngineStoreRunning.stop();
        }
    }

    @Test
    public void rssiReadingsFromTheTimerServiceReachTheRegistrationRules() throws Exception {
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app().getPackageName(), true);
        RegistrationRulesUtil.appDeactivated = false;
        // Every slot is preset to -199 and the index reset to 0. The first reading -60 then lands
        // in slot 0 and the index becomes 1; the second reading lands in slot 1 and the index
        // becomes 2.
        Arrays.fill(RegistrationRulesUtil.rssiReading, -199);
        RegistrationRulesUtil.rssiIndex = 0;
        drainStarted();

        TimerHandler.getInstance().start();
        Intent timerService = shadowOf(app()).getNextStartedService();
        assertEquals(IxvoliaTimerService.ACTION_START_SERVICE, timerService.getAction());
        // The started intent carries a Messenger into the timer side. Each message has what 1 and
        // the reading as a string object.
        Messenger toTimers = timerService.getParcelableExtra("EXTRA_MESSENGER");
        toTimers.send(Message.obtain(null, 1, "-60"));
        // readings below the floor are kept at the floor
        toTimers.send(Message.obtain(null, 1, "-250"));
        // Waits until both readings are recorded before checking the slots.
        EngineStoreRunning.await(() -> RegistrationRulesUtil.rssiIndex == 2);
        assertEquals(-60, RegistrationRulesUtil.rssiReading[0]);
        assertEquals(-199, RegistrationRulesUtil.rssiReading[1]);
    }

    @Test
    public void dualSimVoiceMailNumberIsTheSimsVoiceMailNumber() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // Sets up a two-slot phone with subscription ids 1 and 2 in slots 0 and 1.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneCount(2);
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        // the phone's SIM records: the first SIM's IMSI and mailbox number
        final Binder binder = new Binder();
        // The proxy returns a fixed Binder for asBinder, the IMSI and mailbox number for the two
        // per-subscriber calls, and null for every other method.
        IPhoneSubInfo sim = (IPhoneSubInfo) Proxy.newProxyInstance(IPhoneSubInfo.class.getClassLoader(),
                new Class<?>[]{IPhoneSubInfo.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getName().equals("getSubscriberIdForSubscriber") ? "310260000000001"
                                : method.getName().equals("getVoiceMailNumberForSubscriber") ? "+14155550199" : null);
        // Registering the proxy under iphonesubinfo makes service-manager lookups of that name
        // return it.
        ShadowServiceManager.addBinderService("iphonesubinfo", IPhoneSubInfo.class, sim);
        // The DeviceManager singleton is cleared before and after the check, so it is built from
        // this test's telephony setup and does not carry into other tests.
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        try {
            // Slot 0 must give the mailbox number that the proxy returns.
            assertEquals("+14155550199", TelephonyWrapper.getInstance(app()).getVoiceMailNumber(0));
        } finally {
            ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        }
    }
}
