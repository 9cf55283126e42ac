package com.selnevan.ello.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Jobs: an SMS or an MMS that lands in the phone's store is imported into the app's store by the running engine. */
@RunWith(RobolectricTestRunner.class)
public class DataPhoneStoreImportTest {
    private static final Uri PHONE_SMS = Uri.parse("content://sms/");
    private static final Uri PHONE_MMS_SMS = Uri.parse("content://mms-sms/");

    private static void await(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // the clock runs on with the wait: the watcher reloads MMS a while after the change
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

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
        Engine.initPlugins().stop();
    }

    /** The app started and activated, its engine running with the phone's SMS and MMS store doubles. */
    private static SmartChatApplication startedApp() throws Exception {
        SmartChatApplication app = (SmartChatApplication) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PhoneSmsStore.class, "sms");
        Robolectric.setupContentProvider(PhoneMmsStore.class, "mms");
        // the app store's helper is a singleton a previous test's app keeps: give this app its own
        ReflectionHelpers.setStaticField(SmartChatDatabaseHelper.class, "instance", null);
        Robolectric.setupContentProvider(MessageProvider.class, "com.sonus.wificalling.smart-chat");
        // ids of SMS a previous test sent over Wi-Fi, which the import skips
        SmsSession.sql.clear();
        // a previous test's engine keeps that test's preferences: start from a new one
        ReflectionHelpers.setStaticField(Engine.class, "instance", null);
        new EngineStackTest().setUp();
        AppContext.selfNumber = null;
        app.startInitPhase();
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
        long nativeId = Long.parseLong(app.getContentResolver().insert(PHONE_SMS, sms).getLastPathSegment());

        await(() -> imported(nativeId, "sms_text") != null);
        assertEquals("dinner at eight", imported(nativeId, "sms_text"));
        assertEquals("1", imported(nativeId, "sms_path"));
    }

    @Test
    public void incomingMmsPushedToTheAppAndDownloadedIntoThePhoneStoreReachesTheAppStore() throws Exception {
        SmartChatApplication app = startedApp();
        // the phone hands the MMS notification's WAP push to the default SMS app's receiver
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER")
                .setType("application/vnd.wap.mms-message").putExtra("data", new byte[] {(byte) 0x8c, (byte) 0x82})
                .setClassName(app, "com.ixvolia.ello.mms.PushReceiver");
        app.sendOrderedBroadcast(push, null);
        ShadowLooper.idleMainLooper();
        assertTrue(DataMmsTest.logged("WAP push android.provider.Telephony.WAP_PUSH_DELIVER of 2 bytes"));

        // the MMS library's part: the downloaded message goes into the phone's MMS store
        ContentResolver phone = app.getContentResolver();
        ContentValues mms = new ContentValues();
        mms.put("thread_id", 8);
        mms.put("date", System.currentTimeMillis() / 1000);
        mms.put("msg_box", 1);
        mms.put("m_type", 132);
        mms.put("m_size", 2048);
        long pduId = ContentUris.parseId(phone.insert(Uri.parse("content://mms"), mms));
        ContentValues from = new ContentValues();
        from.put("address", "+15551230008");
        from.put("type", 137);
        phone.insert(Uri.parse("content://mms/" + pduId + "/addr"), from);
        ContentValues to = new ContentValues();
        to.put("address", "+14155550100");
        to.put("type", 151);
        phone.insert(Uri.parse("content://mms/" + pduId + "/addr"), to);
        ContentValues text = new ContentValues();
        text.put("ct", "text/plain");
        text.put("text", "the view from here");
        phone.insert(Uri.parse("content://mms/" + pduId + "/part"), text);
        ContentValues image = new ContentValues();
        image.put("ct", "image/png");
        image.put("_data", "/data/parts/PART_1.png");
        long imagePart = ContentUris.parseId(phone.insert(Uri.parse("content://mms/" + pduId + "/part"), image));

        // the app's store as the thread and the conversation list read it
        MessagingService messaging = Engine.initPlugins().getMessagingService();
        NgnPhoneNumber sender = new NgnPhoneNumber("+15551230008");
        await(() -> !messaging.getConversationDetail(-1, sender, 0).isEmpty());
        ContactRecord record = messaging.getConversationDetail(-1, sender, 0).get(0);
        assertEquals(3, record.groupId);
        assertEquals(2, record.accountType);
        assertEquals("the view from here", record.displayName);
        assertEquals("image/png", record.website);
        assertEquals("content://mms/part/" + imagePart, String.valueOf(record.photoUri));
        Contact conversation = messaging.getRecentConversations().get(0);
        assertEquals("+15551230008", conversation.displayName);
        assertEquals("the view from here", conversation.snippet);
    }
}
