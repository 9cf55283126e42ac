package com.selnevan.ello;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.sonus.wificalling.NativeStandIns;

import org.fenvavia.tinyWRAP.SipStack;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

/** Test helper: the activated app on Wi-Fi, whose start brings the engine up. */
final class EngineStoreRunning {
    private static final String IMSI = "310260000000001";

    private EngineStoreRunning() {
    }

    static void start(Application app) throws Exception {
        NativeStandIns.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("310260");
        shadowOf(tm).setSubscriberId(IMSI);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        network(app, ConnectivityManager.TYPE_WIFI, true);
        NgnPreferences config = Engine.getInstance().getConfig();
        config.putString("configAcs_ACTIVATION_VERSION", "3");
        config.putString("ACTIVATION_IMSI", IMSI);
        config.putBoolean("CONFIG_PULL_ACCESS_ERROR", false);
        config.putString("configAcs_IDENTITY_IMPU", "sip:+14155550100@ims.example.net");
        config.putString("configAcs_IDENTITY_IMPI", IMSI + "@ims.example.net");
        config.putString("configAcs_NETWORK_REALM", "ims.example.net");
        config.putString("configAcs_NETWORK_PCSCF_HOST", "127.0.0.1");
        config.putString("configAcs_NETWORK_TRANSPORT", "UDP");
        config.putString("configAcs_SECURITY_SRTP_MODE", "tmedia_srtp_mode_none");
        config.commit();
        SipStack.setRegistrarAnswer(200, "OK");
        ((SmartChatApplication) app).startInitPhase();
        await(() -> Engine.getInstance().isStarted());
        // Android then creates the native service the engine asked for
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (NativeService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(NativeService.class, service).create().startCommand(0, 1);
            }
        }
    }

    /**
     * The phone's SMS service binder, which Robolectric lacks on this SDK: SmsManager asks it for
     * the preferred SMS subscription before dividing a message.
     */
    static void smsService(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        final Binder binder = new Binder();
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null);
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
    }

    /** The active network, connected or not. */
    static void network(Application app, int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        shadowOf(cm).setNetworkInfo(type, info);
    }

    static void stop() {
        Engine.getInstance().stop();
        SipStack.awaitEvents();
    }

    static void await(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            SipStack.awaitEvents();
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
