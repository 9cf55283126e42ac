package com.android.mms.transaction;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * Part of the MMS library's stand-in: writes one message into the phone's MMS store
 * (content://mms) as the platform's store keeps it: the message row in the phone's thread of its
 * other party (the sender of a received message, the recipients of a sent one), its addresses
 * (137 from, 151 to) and its parts (text in the text column, other parts in a file named by _data).
 */
public final class MmsStore {
    private MmsStore() {
    }

    public static Uri store(Context context, MultimediaMessagePdu pdu, String from, int box,
                            String contentLocation, int size) throws IOException {
        ContentValues message = new ContentValues();
        message.put("thread_id", Telephony.Threads.getOrCreateThreadId(context, from != null ? Collections.singleton(from)
                : new LinkedHashSet<String>(Arrays.asList(EncodedStringValue.concat(pdu.getTo()).split(";")))));
        message.put("date", pdu.getDate() > 0 ? pdu.getDate() : System.currentTimeMillis() / 1000);
        message.put("msg_box", box);
        message.put("m_type", pdu.getMessageType());
        message.put("read", box == 1 ? 0 : 1);
        message.put("m_size", size);
        message.put("ct_l", contentLocation);
        if (pdu.getSubject() != null) {
            message.put("sub", pdu.getSubject().getString());
        }
        Uri uri = context.getContentResolver().insert(Uri.parse("content://mms"), message);
        long id = ContentUris.parseId(uri);
        // a sent message's own number is the token the phone's store puts in its place
        address(context, id, from != null ? from : "insert-address-token", PduHeaders.FROM);
        for (EncodedStringValue to : pdu.getTo() != null ? pdu.getTo() : new EncodedStringValue[0]) {
            address(context, id, to.getString(), PduHeaders.TO);
        }
        for (int i = 0; pdu.getBody() != null && i < pdu.getBody().getPartsNum(); i++) {
            PduPart part = pdu.getBody().getPart(i);
            String type = new String(part.getContentType(), StandardCharsets.US_ASCII);
            ContentValues values = new ContentValues();
            values.put("ct", type);
            if (type.startsWith("text/")) {
                values.put("text", new String(part.getData(), StandardCharsets.UTF_8));
            } else {
                File file = new File(context.getDir("parts", Context.MODE_PRIVATE), "PART_" + id + "_" + i);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(part.getData());
                }
                values.put("_data", file.getPath());
            }
            context.getContentResolver().insert(Uri.parse("content://mms/" + id + "/part"), values);
        }
        return uri;
    }

    private static void address(Context context, long id, String address, int type) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("type", type);
        context.getContentResolver().insert(Uri.parse("content://mms/" + id + "/addr"), values);
    }
}
