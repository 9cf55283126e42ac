package com.ixvolia.mmslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ixvolia.ello.message.MessageSender;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.ImageAttachmentModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;


/** Job 3: an MMS with an image attachment reaches the MMS library (the incoming push: DataPhoneStoreImportTest). */
@RunWith(RobolectricTestRunner.class)
public class DataMmsTest {

    public static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void groupMmsWithImageIsHandedToTheLibrary() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File photo = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AttachmentInfo attachment = new AttachmentInfo();
        attachment.attachmentModel = new ImageAttachmentModel(context, Uri.fromFile(photo));
        attachment.contentType = attachment.attachmentModel.getContentType();
        assertEquals(1, AttachmentInfo.getAttachmentType(attachment.contentType));

        // The composer sends the attachment's thumbnail as the MMS image.
        MessageSender.getInstance().sendMessage(context, attachment.attachmentModel.getThumbnail(),
                new String[] {"+15551230001", "+15551230002"}, null, "photo for you", 0);

        assertTrue(logged("send MMS to +15551230001,+15551230002 subject: null text: photo for you image: 40x30"));
    }
}
