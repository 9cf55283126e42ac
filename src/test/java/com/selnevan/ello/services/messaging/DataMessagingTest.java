/*
 * Robolectric tests send SMS over the cellular path and over Wi-Fi (SIP), then check the states
 * written to the phone's SMS store, the app's message store and the status broadcasts. The two
 * cellular tests share sendAndReport, which sends, seeds the app's row and replays the captured
 * sent report with a chosen result code. The Wi-Fi test starts an engine stack, turns on the Wi-Fi
 * SMS settings and feeds RP-ACKs in through SipStack, polling with await. The last test checks
 * that parts of interleaved long messages are counted per reference.
 */
package com.selnevan.ello.services.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.EngineStoreRunning;
import com.selnevan.ello.ngn.EngineStackTest;
import com.selnevan.ello.ngn.call.SmsSession;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.provider.MessageProvider;
import com.selnevan.ello.provider.SmartChatDatabaseHelper;
import com.selnevan.ello.provider.UriContract;
import com.selnevan.ello.services.messaging.conversation.MessagingServiceImpl;
import com.selnevan.ello.services.messaging.intents.MessagingIntents;
import com.selnevan.ello.ui.util.SmsSender;

import org.fenvavia.tinyWRAP.SMSEncoder;
import org.fenvavia.tinyWRAP.SipStack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Job 2: an SMS is started over the cellular path, and its sending and sent states are recorded. */
@RunWith(RobolectricTestRunner.class)
public class DataMessagingTest {

    /**
     * Collects the message_status extra of every messaging update broadcast, in the order sent, so
     * a test can check the first status or the latest one.
     */
    private static List<String> statuses(Application app) {
        List<String> list = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (MessagingIntents.MESSAGING_EVENT_UPDATE_INTENT.equals(i.getAction())) {
                list.add(i.getStringExtra("message_status"));
            }
        }
        return list;
    }

    private static int intColumn(Uri uri, String where, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null, null);
        try {
            // Reads only the first row and assumes at least one row matches the filter.
            c.moveToFirst();
            return c.getInt(c.getColumnIndex(column));
        } finally {
            c.close();
        }
    }

    /** Sends an SMS over the cellular path and delivers its sent report with the given result. */
    private int sendAndReport(Application app, int resultCode) {
        Robolectric.setupContentProvider(PhoneSmsStore.class, "sms");
        EngineStoreRunning.smsService(app);

        SmsSender.sendCellularSms(app, "+15551230001", "on my way", 0);
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15551230001", sent.getDestinationAddress());
        assertEquals("on my way", sent.getParts().get(0));
        // Before any report is delivered, exactly one status, "sending", has been broadcast.
        assertEquals(List.of("sending"), statuses(app));

        // The phone store's row id links the two stores: the app row below is keyed by it and the
        // report handler is expected to update both.
        int nativeId = intColumn(Uri.parse("content://sms"), "body = 'on my way'", "_id");
        ContentValues stored = new ContentValues();
        stored.put("message_id", nativeId);
        // The row starts at status 2; the tests expect 1 after a successful report and 3 after a
        // failure.
        stored.put("status", 2);
        app.getContentResolver().insert(UriContract.Sms.contentUri, stored);

        // Takes the intent inside the first sent PendingIntent and broadcasts it as ordered,
        // because only an ordered broadcast carries the result code the receiver reads.
        Intent sentReport = shadowOf(sent.getSentIntents().get(0)).getSavedIntent();
        app.sendOrderedBroadcast(sentReport, null, null, null, resultCode, null, null);
        // Runs the receiver on the main looper now, so the asserts that follow see its updates.
        ShadowLooper.idleMainLooper();
        return nativeId;
    }

    @Test
    public void cellularSmsIsSentAndItsStatesRecorded() {
        Application app = RuntimeEnvironment.getApplication();
        int nativeId = sendAndReport(app, Activity.RESULT_OK);

        // Type 2 is the phone store's sent type; the failure test expects 5, its failed type.
        assertEquals(2, intColumn(Uri.parse("content://sms"), "_id = " + nativeId, "type"));
        assertEquals(1, intColumn(UriContract.Sms.contentUri, "message_id = " + nativeId, "status"));
        // Only the latest status is checked, since "sending" came earlier.
        assertEquals("sent", statuses(app).get(statuses(app).size() - 1));
    }

    /** A radio failure marks the message failed in the phone's store and in the app's. */
    @Test
    public void failedSendIsRecordedAsError() {
        Application app = RuntimeEnvironment.getApplication();
        int nativeId = sendAndReport(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE);

        assertEquals(5, intColumn(Uri.parse("content://sms"), "_id = " + nativeId, "type"));
        assertEquals(3, intColumn(UriContract.Sms.contentUri, "message_id = " + nativeId, "status"));
        assertEquals("error", statuses(app).get(statuses(app).size() - 1));
    }

    /**
     * Polls for up to 20 seconds, pumping SIP events and then the main looper each round; the last
     * assert turns a timeout into a test failure.
     */
    private static void await(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            SipStack.awaitEvents();
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String appStatus(String body) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(UriContract.Sms.contentUri, null,
                "sms_text = ?", new String[] {body}, null);
        try {
            // Gives "status/sms_path" for the first row with that text, or null when there is
            // none; for example "2/2" is status 2 on path 2.
            return c.moveToFirst() ? c.getString(c.getColumnIndex("status")) + "/" + c.getString(c.getColumnIndex("sms_path")) : null;
        } finally {
            c.close();
        }
    }

    /** An SMS sent over Wi-Fi is in the app's store as sending, then as sent when the SMSC's RP-ACK comes. */
    @Test
    public void wifiSmsIsStoredWithItsStates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PhoneSmsStore.class, "sms");
        // Clears the cached database helper and engine so this test builds them afresh against the
        // providers registered here.
        ReflectionHelpers.setStaticField(SmartChatDatabaseHelper.class, "instance", null);
        Robolectric.setupContentProvider(MessageProvider.class, "com.sonus.wificalling.smart-chat");
        ReflectionHelpers.setStaticField(Engine.class, "instance", null);
        EngineStackTest device = new EngineStackTest();
        device.setUp();
        NgnPreferences config = Engine.initPlugins().getConfig();
        // Each Wi-Fi SMS switch is turned on and an SMSC URI is set, and the commit stores them
        // before registering.
        config.putBoolean("WIFI_SMS_ENGMENU_PREFS", true);
        config.putBoolean("WIFI_SMS_SETTINGS_PREFS", true);
        config.putBoolean("configAcs_WIFI_SMS_CONFIG_PREFS", true);
        config.putString("configAcs_SMS_SC_URI_CONFIG_PREFS", "sip:smsc@ims.example.net");
        config.commit();
        // Makes the app the default SMS package for the sends below.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        try {
            device.registered();
            SmsSender.sendSms(app, "+15551230003", "over wifi", true, 0);
            // Status 2 on path 2 means the first message is stored as sending over Wi-Fi.
            await(() -> "2/2".equals(appStatus("over wifi")));
            // Queued behind it, then sent on its RP-ACK after the phone-store watcher has taken the
            // row's id out of SmsSession.sql: the id must not be left there.
            SmsSender.sendSms(app, "+15551230003", "then this", true, 0);
            int queued = intColumn(Uri.parse("content://sms"), "body = 'then this'", "_id");
            // Waits until the queued row's id has left SmsSession.sql before any acknowledgement
            // arrives.
            await(() -> !SmsSession.sql.contains(queued));

            for (String body : List.of("over wifi", "then this")) {
                // Each ACK reuses the most recent message reference, and the messages are
                // acknowledged in the order they were sent.
                SipStack.receiveMessage("sip:smsc@ims.example.net", "application/vnd.3gpp.sms",
                        SMSEncoder.encodeACK(SmsSession.lastMessageReference, null, null, true).getBytes());
                SipStack.awaitEvents();
                await(() -> "1/2".equals(appStatus(body)));
            }
            // The id must still be absent once both messages are marked sent.
            assertFalse(SmsSession.sql.contains(queued));
        } finally {
            device.tearDown();
        }
    }
    /** Two long messages from one sender whose parts arrive interleaved are each complete only with all their own parts. */
    @Test
    public void interleavedPartsOfTwoMessagesAreCountedApart() {
        MessagingServiceImpl messaging = new MessagingServiceImpl();
        String number = "+15551230004";
        // The arguments after the text are time, part index, part count and reference: 11 for a1
        // to a3 and 12 for b1.
        messaging.storeMessagePart(number, "a1", 1000L, 1, 3, 11, 0);
        messaging.storeMessagePart(number, "b1", 1001L, 1, 3, 12, 0);
        messaging.storeMessagePart(number, "a2", 1002L, 2, 3, 11, 0);
        // Reference 11 holds two of three parts here; counting b1 with them would give three and
        // wrongly report completion.
        assertFalse(messaging.allPartsReceived(number, 3));
        messaging.storeMessagePart(number, "a3", 1003L, 3, 3, 11, 0);
        assertTrue(messaging.allPartsReceived(number, 3));
    }
}
