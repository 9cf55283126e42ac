package com.selnevan.ello.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.EngineStackTest;
import com.selnevan.ello.ngn.call.SmsSession;
import com.selnevan.ello.services.messaging.PhoneSmsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Job: an SMS that lands in the phone's store is imported into the app's store by the running engine. */
@RunWith(RobolectricTestRunner.class)
public class DataPhoneStoreImportTest {
    private static final Uri PHONE_SMS = Uri.parse("content://sms/");

    private static void await(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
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
        Engine.getInstance().stop();
    }

    @Test
    public void smsLandingInThePhoneStoreReachesTheAppStore() throws Exception {
        SmartChatApplication app = (SmartChatApplication) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PhoneSmsStore.class, "sms");
        // the app store's helper is a singleton a previous test's app keeps: give this app its own
        ReflectionHelpers.setStaticField(SmartChatDatabaseHelper.class, "instance", null);
        Robolectric.setupContentProvider(MessageProvider.class, "com.sonus.wificalling.smart-chat");
        // ids of SMS a previous test sent over Wi-Fi, which the import skips
        SmsSession.sql.clear();
        // a previous test's engine keeps that test's preferences: start from a new one
        ReflectionHelpers.setStaticField(Engine.class, "instance", null);
        new EngineStackTest().setUp();
        app.startInitPhase();
        await(() -> Engine.getInstance().isStarted()
                && !shadowOf(app.getContentResolver()).getContentObservers(PHONE_SMS).isEmpty());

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
}
