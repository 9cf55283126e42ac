package com.android.mms.transaction;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.RetrieveConf;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Stand-in for the MMS library's download service. It retrieves the message at the content
 * location it is given ("uri"), through the proxy of the extras when one is named, reads the
 * MMSC's m-retrieve-conf, stores the message in the phone's MMS store (inbox) and announces it
 * with MMS_RECEIVED and the message's URI.
 */
public class TransactionService extends Service {
    private static final String TAG = "MMSLib:stub";

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || intent.getStringExtra("uri") == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(() -> {
            download(intent);
            stopSelf(startId);
        }, "MMSLib-download").start();
        return START_NOT_STICKY;
    }

    private void download(Intent intent) {
        String location = intent.getStringExtra("uri");
        String proxyHost = intent.getStringExtra("proxy-address");
        Log.i(TAG, "download MMS " + location + " proxy: " + proxyHost + ":" + intent.getStringExtra("proxy-port"));
        try {
            Proxy proxy = proxyHost == null || proxyHost.isEmpty() ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(proxyHost, Integer.parseInt(intent.getStringExtra("proxy-port"))));
            byte[] pdu = com.klinker.android.send_message.e.read((HttpURLConnection) new URL(location).openConnection(proxy));
            GenericPdu message = new PduParser(pdu, false).parse();
            if (!(message instanceof RetrieveConf)) {
                throw new Exception("not an m-retrieve-conf");
            }
            String from = ((RetrieveConf) message).getFrom() != null ? ((RetrieveConf) message).getFrom().getString() : null;
            Uri stored = MmsStore.store(this, (RetrieveConf) message, from, 1, location, pdu.length);
            sendBroadcast(new Intent("com.ixvolia.mmslib.MMS_RECEIVED").setPackage(getPackageName())
                    .putExtra("com.ixvolia.mms.MSG_URI", stored.toString()));
        } catch (Exception e) {
            Log.w(TAG, "MMS not downloaded: " + e);
            sendBroadcast(new Intent("com.ixvolia.mmslib.MMS_ERROR").setPackage(getPackageName()));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
