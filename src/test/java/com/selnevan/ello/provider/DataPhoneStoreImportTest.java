/*
 * Checks that the running engine copies messages written into the phone's SMS and MMS content
 * providers into the app's own message provider. startedApp registers provider doubles under the
 * phone authorities and the app's provider, and clears static singletons an earlier test left
 * behind. It then starts the app and waits until the engine runs and observers sit on both phone
 * URIs. The SMS test writes straight into the phone store; the MMS test posts a message to an
 * MMSC, delivers the WAP push and runs the download service. Each test then polls the app side
 * with await, and tearDown stops the engine.
 */
package com.selnevan.ello.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.android.mms.transaction.TransactionService;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.SendReq;
import com.ixvolia.ello.ui.ConversationsJobsTest;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.mmslib.DataMmsTest;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.EngineStackTest;
import com.selnevan.ello.ngn.call.SmsSession;
import com.selnevan.ello.ngn.model.Contact;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.services.messaging.MessagingService;
import com.selnevan.ello.services.messaging.PhoneMmsStore;
import com.selnevan.ello.services.messaging.PhoneSmsStore;

import mmsc.MmscServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Jobs: an SMS or an MMS that lands in the phone's store is imported into the app's store by the running engine. */
@RunWith(RobolectricTestRunner.class)
public class DataPhoneStoreImportTest {
    /**
     * getContentObservers matches by URI, so these must equal the URIs the engine registers its
     * observers on, or startedApp never stops waiting.
     */
    private static final Uri PHONE_SMS = Uri.parse("content://sms/");
    private static final Uri PHONE_MMS_SMS = Uri.parse("content://mms-sms/");

    /**
     * Polls for up to 20 seconds of wall time, advancing the main looper 20 ms and sleeping 20 ms
     * each round, so both looper-posted work and background threads can progress; the final assert
     * checks once more, so a condition met on the last round still passes.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // the clock runs on with the wait: the watcher reloads MMS a while after the change
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Finds the app-store SMS row whose message_id is the phone's native id and returns the column
     * as text, or null while no such row exists, which is what await polls on.
     */
    private static String imported(long nativeId, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(UriContract.Sms.contentUri, null,
                "message_id = ?", new String[] {"" + nativeId}, null);
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        } finally {
            c.close();
        }
    }

    @After
    public void tearDown() {
        // Stops the engine that startedApp brought up, so it is not still running when the next
        // test sets up its own.
        Engine.initPlugins().stop();
    }

    /** The app started and activated, its engine running with the phone's SMS and MMS store doubles. */
    public static SmartChatApplication startedApp() throws Exception {
        SmartChatApplication app = (SmartChatApplication) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PhoneSmsStore.class, "sms");
        Robolectric.setupContentProvider(PhoneMmsStore.class, "mms");
        Robolectric.setupContentProvider(ConversationsJobsTest.PhoneThreads.class, "mms-sms");
        // the app store's helper is a singleton a previous test's app keeps: give this app its own
        ReflectionHelpers.setStaticField(SmartChatDatabaseHelper.class, "instance", null);
        // Registered only after the helper instance is cleared, so this provider opens its
        // database through a new helper.
        Robolectric.setupContentProvider(MessageProvider.class, "com.sonus.wificalling.smart-chat");
        // ids of SMS a previous test sent over Wi-Fi, which the import skips
        SmsSession.sql.clear();
        // a previous test's engine keeps that test's preferences: start from a new one
        ReflectionHelpers.setStaticField(Engine.class, "instance", null);
        new EngineStackTest().setUp();
        AppContext.selfNumber = null;
        app.startInitPhase();
        // An insert made before the observers exist would notify no one, so the tests start only
        // once the engine is started and both phone URIs have at least one observer.
        await(() -> Engine.initPlugins().isStarted()
                && !shadowOf(app.getContentResolver()).getContentObservers(PHONE_SMS).isEmpty()
                && !shadowOf(app.getContentResolver()).getContentObservers(PHONE_MMS_SMS).isEmpty());
        return app;
    }

    @Test
    public void smsLandingInThePhoneStoreReachesTheAppStore() throws Exception {
        SmartChatApplication app = startedApp();

        ContentValues sms = new ContentValues();
        sms.put("address", "+15551230007");
        sms.put("body", "dinner at eight");
        sms.put("type", 1);
        sms.put("read", 0);
        sms.put("date", System.currentTimeMillis());
        sms.put("thread_id", 7);
        // insert returns the new row's URI; its last segment is the native id that the import is
        // expected to store as message_id.
        long nativeId = Long.parseLong(app.getContentResolver().insert(PHONE_SMS, sms).getLastPathSegment());

        await(() -> imported(nativeId, "sms_text") != null);
        assertEquals("dinner at eight", imported(nativeId, "sms_text"));
        assertEquals("1", imported(nativeId, "sms_path"));
    }

    /**
     * Builds one MMS part whose content location is its type with '/' turned into '.', e.g.
     * "text/plain" becomes "text.plain".
     */
    private static PduPart part(String type, byte[] data) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes());
        part.setContentLocation(type.replace('/', '.').getBytes());
        part.setData(data);
        return part;
    }

    @Test
    public void incomingMmsPushedToTheAppAndDownloadedIntoThePhoneStoreReachesTheAppStore() throws Exception {
        SmartChatApplication app = startedApp();
        // another phone's MMS from a third number, which the MMSC keeps for its recipient
        MmscServer mmsc = DataMmsTest.mmsc();
        SendReq mms = new SendReq();
        mms.setFrom(new EncodedStringValue("+15551230008"));
        mms.addTo(new EncodedStringValue("+14155550100"));
        mms.setDate(System.currentTimeMillis() / 1000);
        mms.setBody(new PduBody());
        mms.getBody().addPart(part("text/plain", "the view from here".getBytes()));
        mms.getBody().addPart(part("image/png", new byte[] {(byte) 0x89, 'P', 'N', 'G'}));
        HttpURLConnection post = (HttpURLConnection) new URL(mmsc.url()).openConnection();
        post.setDoOutput(true);
        // The composed PDU bytes are the request body; the 200 checked next shows the MMSC
        // accepted the message.
        post.getOutputStream().write(new PduComposer(app, mms).make());
        assertEquals(200, post.getResponseCode());

        // the phone hands the MMS notification's WAP push to the default SMS app's receiver
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER")
                .setType("application/vnd.wap.mms-message").putExtra("data", mmsc.notification(0))
                .setClassName(app, "com.ixvolia.ello.mms.PushReceiver");
        // The ordered broadcast only queues delivery; idling the main looper runs the receiver,
        // which records the service start read below.
        app.sendOrderedBroadcast(push, null);
        ShadowLooper.idleMainLooper();
        // Android then runs the download service the library asked for
        Intent download = shadowOf(app).getNextStartedService();
        // Skips any other services started meanwhile until the TransactionService start is found.
        while (!TransactionService.class.getName().equals(download.getComponent().getClassName())) {
            download = shadowOf(app).getNextStartedService();
        }
        // Robolectric records started services but never runs them, so the service is built from
        // the recorded intent and its command run directly.
        Robolectric.buildService(TransactionService.class, download).create().startCommand(0, 1);

        // the app's store as the thread and the conversation list read it
        MessagingService messaging = Engine.initPlugins().getMessagingService();
        NgnPhoneNumber sender = new NgnPhoneNumber("+15551230008");
        // The import may lag behind the download, so the thread is polled until the sender's first
        // record appears.
        await(() -> !messaging.getConversationDetail(-1, sender, 0).isEmpty());
        ContactRecord record = messaging.getConversationDetail(-1, sender, 0).get(0);
        assertEquals(3, record.groupId);
        assertEquals(2, record.accountType);
        assertEquals("the view from here", record.displayName);
        assertEquals("image/png", record.website);
        assertTrue(String.valueOf(record.photoUri).startsWith("content://mms/part/"));
        mmsc.stop();
        // get(0) expects the imported MMS's conversation to be first in the recent list.
        Contact conversation = messaging.getRecentConversations().get(0);
        assertEquals("+15551230008", conversation.displayName);
        assertEquals("the view from here", conversation.snippet);
    }
}
