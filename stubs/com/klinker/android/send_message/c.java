package com.klinker.android.send_message;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the MMS sender library's APN settings (MMSC address, proxy, port, over Wi-Fi or
 * not), under the name the app calls. It keeps what it is given and logs the auto-retrieve
 * settings it is asked to apply; it reaches no network.
 */
public class c {
    private static final String TAG = "MMSLib:stub";

    private String mmsc;
    private String proxy;
    private String port;
    private boolean wifi;

    public String a() { return mmsc; }

    public String b() { return proxy; }

    public String c() { return port; }

    public void a(String mmsc) { this.mmsc = mmsc; }

    public void b(String proxy) { this.proxy = proxy; }

    public void c(String port) { this.port = port; }

    public void a(boolean wifi) { this.wifi = wifi; }

    public boolean d() { return wifi; }

    public static void a(Context context, boolean autoRetrieve, boolean autoRetrieveOnRoaming) {
        Log.i(TAG, "auto retrieve: " + autoRetrieve + " on roaming: " + autoRetrieveOnRoaming);
    }
}
