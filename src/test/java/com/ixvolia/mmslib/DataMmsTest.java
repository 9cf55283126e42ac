/*
 * Sends a group MMS carrying an image thumbnail and checks each place it should land: the POST the
 * MMS server receives, the phone's MMS store, the send-progress broadcast and the group
 * conversation the screens build. The mmsc helper starts the server and points the library at it
 * before anything is sent. The test then polls with DataPhoneStoreImportTest.await until the
 * asynchronous send and import finish. A one-to-one send follows, to show that a new group's
 * thread holding one of the same numbers lists nothing.
 */
package com.ixvolia.mmslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.SendReq;
import com.ixvolia.ello.message.MessageSender;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.db.DbChangeType;
import com.selnevan.ello.provider.DataPhoneStoreImportTest;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.util.ConversationDetailUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import mmsc.MmscServer;

/** Job 3: an MMS with an image attachment is sent through the MMS library to the MMSC and shows in its group thread (the incoming push: DataPhoneStoreImportTest). */
@RunWith(RobolectricTestRunner.class)
public class DataMmsTest {

    /** The MMSC's stand-in, where the app's MMSC setting points, with the library set up from the settings. */
    public static MmscServer mmsc() throws Exception {
        MmscServer mmsc = new MmscServer(0);
        // The URL is stored and committed before initMms, so the library is set up from settings
        // that already hold this server's address.
        NgnPreferences config = Engine.initPlugins().getConfig();
        config.putString("configAcs_MMSC_URL_CONFIG_SETTINGS", mmsc.url());
        config.commit();
        Engine.initPlugins().initMms();
        return mmsc;
    }

    /**
     * Scans every broadcast Robolectric has recorded for the application, in order, and returns
     * the earliest with the given action, or null if none has been sent yet.
     */
    private static Intent broadcast(Context context, String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void groupMmsWithImageIsSentToTheMmsc() throws Exception {
        Context context = DataPhoneStoreImportTest.startedApp();
        MmscServer mmsc = mmsc();
        File photo = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a 40 by 30 PNG for ImageAttachmentModel to load from a file Uri.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AttachmentInfo attachment = new AttachmentInfo();
        attachment.attachmentModel = new ImageAttachmentModel(context, Uri.fromFile(photo));
        attachment.contentType = attachment.attachmentModel.getContentType();
        // Pins the type code that getAttachmentType gives for the image model's content type.
        assertEquals(1, AttachmentInfo.getAttachmentType(attachment.contentType));

        // The composer sends the attachment's thumbnail as the MMS image.
        MessageSender.getInstance().sendMessage(context, attachment.attachmentModel.getThumbnail(),
                new String[] {"+15551230001", "+15551230002"}, null, "photo for you", 0);

        // The posted list is read only after MMS_SENT has been broadcast, so get(0) is the first
        // POST the server received.
        DataPhoneStoreImportTest.await(() -> broadcast(context, "com.ixvolia.mmslib.MMS_SENT") != null);
        // The cast throws if the body is not a send request.
        SendReq posted = (SendReq) new PduParser(mmsc.posted().get(0), false).parse();
        // Index 1 is the second number passed to sendMessage, so recipient order is kept.
        assertEquals("+15551230002", posted.getTo()[1].getString());
        assertEquals("photo for you", new String(posted.getBody().getPart(0).getData()));
        // The thumbnail of the PNG file arrives as image/jpeg, after the text in part 0.
        assertEquals("image/jpeg", new String(posted.getBody().getPart(1).getContentType()));
        // the phone's MMS store holds it as sent, to both numbers
        Cursor sent = context.getContentResolver().query(Uri.parse("content://mms"), null, "msg_box = 2", null, null);
        // Only one MMS has been sent at this point, so the first sent row is it.
        assertTrue(sent.moveToFirst());
        // the screens find it by the id its send progress carries
        assertEquals(sent.getString(sent.getColumnIndex("_id")),
                broadcast(context, "com.ixvolia.mmslib.MMS_SEND_PROGRESS").getStringExtra("com.ixvolia.mms.MSG_ID"));
        // The address rows of that message, filtered by type, must hold exactly one row per
        // recipient.
        Cursor to = context.getContentResolver().query(Uri.parse("content://mms/" + sent.getLong(sent.getColumnIndex("_id")) + "/addr"),
                null, "type = 151", null, null);
        assertEquals(2, to.getCount());
        // Both cursors are closed once their values have been read.
        to.close();
        sent.close();
        // the app's watcher imports it into the group thread the group screen lists: the phone's thread of both numbers
        ArrayList<NgnPhoneNumber> members = new ArrayList<NgnPhoneNumber>(Arrays.asList(new NgnPhoneNumber("+15551230001"),
                new NgnPhoneNumber("+15551230002")));
        // The LinkedHashSet keeps member order and drops duplicates before the thread id is looked
        // up or created.
        int thread = MessagingUtil.getOrCreateThreadId(context, new LinkedHashSet<NgnPhoneNumber>(members));
        // Polls until the import has filled the group thread, then reads it again below to take
        // the first record.
        DataPhoneStoreImportTest.await(() -> !ConversationDetailUtil.formGroupConversationDetail(null, -1, -1, DbChangeType.BULK.ordinal(), 0, members, thread).isEmpty());
        ContactRecord record = ConversationDetailUtil.formGroupConversationDetail(null, -1, -1, DbChangeType.BULK.ordinal(), 0, members, thread).get(0);
        // The record's fields carry the message: displayName holds the text, website the content
        // type and photoUri a part in the MMS store.
        assertEquals("photo for you", record.displayName);
        assertEquals("image/jpeg", record.website);
        assertTrue(String.valueOf(record.photoUri).startsWith("content://mms/part/"));
        // a one-to-one photo, then a new group's thread whose group is not yet created: it lists none of it
        MmsLibWrapper.getInstance().sendMMSMessage(context, attachment.attachmentModel.getThumbnail(), "+15551230003", null, "just me", true);
        // Waits until the one-to-one message is in that number's conversation, so the next check
        // runs after its import.
        DataPhoneStoreImportTest.await(() -> !Engine.initPlugins().getMessagingService().getConversationDetail(-1, new NgnPhoneNumber("+15551230003"), 0).isEmpty());
        ArrayList<NgnPhoneNumber> newGroup = new ArrayList<NgnPhoneNumber>(Arrays.asList(new NgnPhoneNumber("+15551230003"), new NgnPhoneNumber("+15551230004")));
        // The new group shares +15551230003 with the one-to-one message, yet its freshly created
        // thread lists nothing.
        assertTrue(ConversationDetailUtil.formGroupConversationDetail(null, -1, -1, DbChangeType.BULK.ordinal(), 0, newGroup,
                MessagingUtil.getOrCreateThreadId(context, new LinkedHashSet<NgnPhoneNumber>(newGroup))).isEmpty());
        // The server and the engine are stopped only after every check has passed.
        mmsc.stop();
        Engine.initPlugins().stop();
    }
}
