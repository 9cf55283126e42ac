/*
 * Checks that an incoming SMS becomes a row in PhoneSmsStore and raises the notification-update
 * broadcast, along three paths. The paths are a SIP MESSAGE over IMS, a cellular SMS_DELIVER
 * broadcast, and a cellular SMS that arrives while the engine is stopped. setUp registers the SMS
 * provider under the sms authority and starts the engine; tearDown stops it. Cellular messages are
 * built as real 3GPP PDUs by deliverPdu. Services that Robolectric only records as started are
 * created by hand, in the order a device would run them.
 */
package com.selnevan.ello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;

import com.selnevan.ello.ngn.EngineStackTest;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.services.messaging.PhoneSmsStore;
import com.selnevan.ello.services.messaging.intents.MessagingIntents;

import org.fenvavia.tinyWRAP.SipStack;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job 4: an SMS that arrives over IMS or over the cellular network is stored and announced. */
@RunWith(RobolectricTestRunner.class)
public class EngineStoreSmsTest {
    private Application app;

    /** A 3GPP SMS-DELIVER PDU from an international number, in the GSM 7-bit alphabet. */
    static byte[] deliverPdu(String from, String text) {
        // Writes the PDU field by field: SMSC length, first octet, originator address, protocol
        // id, coding scheme, a fixed seven bytes, then the length and packed text.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                 // no SMSC address
        pdu.write(0x04);                 // SMS-DELIVER, no more messages
        String digits = from.replace("+", "");
        // The address length is the digit count, not the byte count: +15551230004 gives 11.
        pdu.write(digits.length());
        pdu.write(0x91);                 // international number
        for (int i = 0; i < digits.length(); i += 2) {
            int lo = digits.charAt(i) - '0';
            // Digits are packed two per byte, low nibble first, and 0xF pads an odd last digit:
            // digits 1 then 5 give 0x51, and a lone final 4 gives 0xF4.
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            pdu.write((hi << 4) | lo);
        }
        pdu.write(0x00);                 // protocol id
        pdu.write(0x00);                 // GSM 7-bit
        pdu.write(new byte[]{0x62, 0x21, 0x41, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        // The user-data length counts characters (septets), not packed bytes: "hi" writes 2.
        pdu.write(text.length());
        int bits = 0;
        int acc = 0;
        for (int i = 0; i < text.length(); i++) {
            // Only the low seven bits of each char are kept and appended to a bit accumulator,
            // which is flushed whole bytes at a time. For "hi", h (0x68) fills bits 0 to 6, then i
            // (0x69) shifted by 7 makes 0x34E8. The byte 0xE8 is written and 0x34 is left over.
            acc |= (text.charAt(i) & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        // A partial last byte is written too (0x34 for "hi"); empty text adds nothing here.
        if (bits > 0) {
            pdu.write(acc & 0xFF);
        }
        return pdu.toByteArray();
    }

    static Intent smsIntent(String action, String from, String text) {
        // Packed like a platform SMS broadcast: an array of one PDU under pdus, with format 3gpp.
        return new Intent(action).putExtra("pdus", new Object[]{deliverPdu(from, text)}).putExtra("format", "3gpp");
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PhoneSmsStore.class, "sms");
        EngineStoreRunning.start(app);
    }

    @After
    public void tearDown() {
        EngineStoreRunning.stop();
    }

    private int stored(String body) {
        // Counts rows whose body matches exactly, so awaiting a count of 1 also rules out a
        // duplicate store.
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, "body = ?", new String[]{body}, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Reads the named column of the first row with that body as a string, which is why read is
     * compared with "0".
     */
    private String column(String body, String column) {
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, "body = ?", new String[]{body}, null);
        try {
            c.moveToFirst();
            return c.getString(c.getColumnIndex(column));
        } finally {
            c.close();
        }
    }

    private boolean announced() {
        // Looks through every broadcast recorded so far, so a notification update sent before this
        // call still counts.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (MessagingIntents.NOTIFICATION_UPDATE_ACTION.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void smsOverImsIsStoredAndRaisesTheNotificationPath() {
        // SMS over Wi-Fi switched on, with this app as the default SMS app
        NgnPreferences config = Engine.initPlugins().getConfig();
        config.putBoolean("WIFI_SMS_ENGMENU_PREFS", true);
        config.putBoolean("WIFI_SMS_SETTINGS_PREFS", true);
        config.putBoolean("configAcs_WIFI_SMS_CONFIG_PREFS", true);
        config.commit();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        EngineStackTest.strongWifi();
        EngineStoreRunning.await(() -> SipService.elloCallAvailable);
        // receiveSms returns whether the stack accepted the injected message; the first argument
        // is the SC URI that EngineStackTest configures, and the second is the sender the address
        // column must hold.
        assertTrue(SipStack.receiveSms("sip:+14155550000@ims.example.net", "+15551230005", "hello over ims"));
        EngineStoreRunning.await(() -> stored("hello over ims") == 1);
        assertEquals("+15551230005", column("hello over ims", "address"));
        assertEquals("0", column("hello over ims", "read"));
        EngineStoreRunning.await(this::announced);
    }

    @Test
    public void cellularSmsIsStoredInTheInboxAndAnnounced() {
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
        app.sendBroadcast(smsIntent(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "+15551230004", "see you at six")
                .setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        Intent toService = shadowOf(app).getNextStartedService();
        // Skips every other recorded start until the one for SmsReceiverService; the skipped
        // starts are gone from the queue.
        while (toService != null && !SmsReceiverService.class.getName().equals(toService.getComponent().getClassName())) {
            toService = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(SmsReceiverService.class, toService).create().startCommand(0, 1);
        EngineStoreRunning.await(() -> stored("see you at six") == 1);
        assertEquals("+15551230004", column("see you at six", "address"));
        assertEquals("0", column("see you at six", "read"));
        EngineStoreRunning.await(this::announced);
    }

    /** The next service started with the given class, or null. */
    private Intent startedService(Class<?> service) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void cellularSmsWhileTheEngineIsStoppedStartsItAndIsStored() throws Exception {
        // this app is the default SMS app, and the engine is stopped (once the start task that
        // setUp's native service queued has run) when the SMS arrives
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        final CountDownLatch queued = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown only runs after the
        // already queued start task has finished; waiting for it means the engine is stopped after
        // that task, not before.
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        assertTrue(queued.await(20, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        EngineStoreRunning.stop();
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
        app.sendBroadcast(smsIntent(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "+15551230006", "on my way")
                .setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        // as on a device, the start command runs before the engine's started event arrives
        final Intent toEngine = startedService(NgnEngineStartService.class);
        // get() builds the instance without running its lifecycle, so onCreate and onStartCommand
        // are called here directly on the test thread.
        final NgnEngineStartService engineStart = Robolectric.buildService(NgnEngineStartService.class, toEngine).get();
        engineStart.onCreate();
        engineStart.onStartCommand(toEngine, 0, 1);
        // once the engine is up, the SMS goes on to the service that stores it
        final Intent[] toService = new Intent[1];
        // The intent is kept in the array because startedService consumes the queue, so a later
        // poll would no longer see it; once the intent is set, the condition stays true.
        EngineStoreRunning.await(() -> toService[0] != null || (toService[0] = startedService(SmsReceiverService.class)) != null);
        Robolectric.buildService(SmsReceiverService.class, toService[0]).create().startCommand(0, 1);
        EngineStoreRunning.await(() -> stored("on my way") == 1);
    }
}
