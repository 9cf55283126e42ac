package com.klinker.android.send_message;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.android.mms.transaction.MmsStore;
import com.android.mms.transaction.g;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.SendConf;
import com.google.android.mms.pdu.SendReq;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the MMS sender library's transaction, under the name the app calls. It builds the
 * message as an m-send-req (recipients, subject, text, picture as JPEG), stores it in the phone's
 * MMS store (outbox), posts it to the MMSC of the settings (through their proxy when one is
 * set) and, by the MMSC's m-send-conf, moves it to sent or failed, with the send progress, sent
 * or error broadcasts the app handles, each with the stored message's id.
 */
public class e {
    private static final String TAG = "MMSLib:stub";

    private final Context context;
    private final c settings;

    public e(Context context, c settings) {
        this.context = context;
        this.settings = settings;
    }

    public void a(b message, long threadId, boolean cellularAvailable) throws g {
        if (message.addresses.length == 0) {
            throw new g("no recipient");
        }
        Log.i(TAG, "send MMS to " + String.join(",", message.addresses) + " mmsc: " + settings.a()
                + " proxy: " + settings.b() + ":" + settings.c() + " thread: " + threadId);
        final SendReq request = new SendReq();
        for (String address : message.addresses) {
            request.addTo(new EncodedStringValue(address));
        }
        if (message.subject != null) {
            request.setSubject(new EncodedStringValue(message.subject));
        }
        request.setDate(System.currentTimeMillis() / 1000);
        PduBody body = new PduBody();
        if (message.text != null) {
            body.addPart(part("text/plain", "text", message.text.getBytes(StandardCharsets.UTF_8)));
        }
        if (message.image != null) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            message.image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            body.addPart(part("image/jpeg", "image", jpeg.toByteArray()));
        }
        request.setBody(body);
        final byte[] pdu = new PduComposer(context, request).make();
        new Thread(() -> send(request, pdu), "MMSLib-send").start();
    }

    private static PduPart part(String type, String name, byte[] data) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes(StandardCharsets.US_ASCII));
        part.setContentId(("<" + name + ">").getBytes(StandardCharsets.US_ASCII));
        part.setContentLocation(name.getBytes(StandardCharsets.US_ASCII));
        part.setCharset(CharacterSets.UTF_8);
        part.setData(data);
        return part;
    }

    private void send(SendReq request, byte[] pdu) {
        Uri stored = null;
        int box = 5;
        try {
            stored = MmsStore.store(context, request, null, 4, null, pdu.length);
            broadcast(new Intent("com.ixvolia.mmslib.MMS_SEND_PROGRESS"), stored);
            GenericPdu answer = new PduParser(post(pdu), false).parse();
            if (answer instanceof SendConf && ((SendConf) answer).getResponseStatus() == PduHeaders.RESPONSE_STATUS_OK) {
                box = 2;
            }
        } catch (Exception e) {
            Log.w(TAG, "MMS not sent: " + e);
        }
        if (stored != null) {
            ContentValues values = new ContentValues();
            values.put("msg_box", box);
            context.getContentResolver().update(stored, values, null, null);
        }
        broadcast(new Intent(box == 2 ? "com.ixvolia.mmslib.MMS_SENT" : "com.ixvolia.mmslib.MMS_ERROR"), stored);
    }

    /** Posts a PDU to the MMSC of the settings and returns its answer. */
    private byte[] post(byte[] pdu) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(settings.a()).openConnection(proxy(settings));
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/vnd.wap.mms-message");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(pdu);
        }
        return read(connection);
    }

    /** The proxy the settings name, or none when they name no proxy host. */
    public static Proxy proxy(c settings) {
        return settings.b() == null || settings.b().isEmpty() ? Proxy.NO_PROXY
                : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(settings.b(), Integer.parseInt(settings.c())));
    }

    /** The body of an HTTP answer; an error status throws. */
    public static byte[] read(HttpURLConnection connection) throws Exception {
        if (connection.getResponseCode() != 200) {
            throw new Exception("MMSC answered " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Announces a step of the send, with the id of the message in the phone's MMS store (MSG_ID) that the screens read. */
    private void broadcast(Intent intent, Uri stored) {
        context.sendBroadcast(intent.setPackage(context.getPackageName())
                .putExtra("com.ixvolia.mms.MSG_ID", stored != null ? stored.getLastPathSegment() : null));
    }
}
