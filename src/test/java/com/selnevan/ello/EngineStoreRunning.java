/*
 * Brings the app's engine up and down for other test classes and supplies the phone's SMS binder.
 * start clears the static Engine instance, reuses EngineStackTest's device and configuration
 * setup, starts the app's init phase and waits until both phases run; every start must be followed
 * by stop. await pumps the SIP stack and the main looper with short real-time sleeps until a
 * condition holds or 20 s pass.
 */
package com.selnevan.ello;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.android.internal.telephony.ISms;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.ngn.EngineStackTest;

import org.fenvavia.tinyWRAP.SipStack;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

/** Test helper: the activated app on Wi-Fi (EngineStackTest's device), whose start brings the engine up. */
public final class EngineStoreRunning {
    private EngineStoreRunning() {
    }

    static void start(Application app) throws Exception {
        // a previous test's engine keeps that test's preferences: start from a new one
        ReflectionHelpers.setStaticField(Engine.class, "instance", null);
        // the same activated, Wi-Fi connected device the engine's own tests set up
        new EngineStackTest().setUp();
        ((SmartChatApplication) app).startInitPhase();
        // isStarted() is true between the two phases too; phase 2 runs on and starts services
        await(() -> Engine.initPlugins().isStarted() && Engine.initPlugins().isPhase2Started());
        // Android then creates the native service the engine asked for
        Intent service;
        // Robolectric only records startService calls without creating the service, so
        // NativeService is built and started here; every other recorded start is consumed and
        // dropped.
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
    public static void smsService(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        final Binder binder = new Binder();
        // The proxy answers asBinder with one fixed Binder, any int method with 1, any boolean
        // method with false and everything else with null, so the preferred-subscription query
        // gets subscription 1.
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null);
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
    }

    static void stop() {
        Engine.initPlugins().stop();
        // Waits for the stack's pending events, so none from this engine reach the next test.
        SipStack.awaitEvents();
    }

    static void await(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        // Each round runs pending stack events and due main-looper tasks, then sleeps 20 ms of
        // real time; the looper clock is not advanced, so delayed looper messages do not fire
        // here.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            SipStack.awaitEvents();
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt returns at once and skips the timeout assertion.
                return;
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
