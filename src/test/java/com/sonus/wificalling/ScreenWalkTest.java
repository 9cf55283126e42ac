package com.sonus.wificalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.ui.MessagesLauncher;
import com.selnevan.ello.activation.ConfigPullManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import provisioningserver.ProvisioningServer;

/**
 * The way in from the start, by touch, on a phone of 360 by 740 dp: the operator trial code, the number, its
 * confirmation, the access code, the welcome screen and the screen it opens. On each screen every shown control
 * must have a size and lie on the screen, and each touch must reach the control it is meant for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {
    private Application app;
    private ProvisioningServer server;

    @Before
    public void setUp() throws Exception {
        for (Class<?> type : new Class<?>[] {com.selnevan.ello.Engine.class, ConfigPullManager.class}) {
            java.lang.reflect.Field f = type.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("310260");
        shadowOf(tm).setSimCountryIso("us");
        shadowOf(tm).setSubscriberId("310260000000001");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        server = new ProvisioningServer(0, "opr1");
        ScConfig.getInstance().putStringPref("STAGE1_COMPLETE_URL", server.url()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstStartIsWalkedByTouch() throws Exception {
        Robolectric.buildActivity(MessagesLauncher.class).create();
        Activity activation = next();
        type(activation, R.id.editCode, "opr1");
        tap(activation.findViewById(R.id.btn_operator_trial_continue));
        tap(await(activation, R.id.btn_continue));
        await(activation, R.id.phone_number_edit);
        type(activation, R.id.phone_number_edit, "+12025550123");
        tap(activation.findViewById(R.id.btn_number_verify_continue));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        checkScreen(confirm.getWindow().getDecorView());
        tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        await(activation, R.id.ser_act_edit_access_code);
        type(activation, R.id.ser_act_edit_access_code, server.sentCode("+12025550123"));
        tap(activation.findViewById(R.id.btn_activate));
        tap(await(activation, R.id.continue_btn));
        Activity promo = next();
        tap(promo.findViewById(R.id.mTxt_skip));
        Activity conversations = next();
        // Not the default SMS app yet: compose offers to make it so; once it is, compose opens a new message.
        tap(conversations.findViewById(R.id.mFab_compose));
        checkScreen(conversations.getWindow().getDecorView());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        tap(conversations.findViewById(R.id.mFab_compose));
        next();
    }

    /** The next screen the app starts, built and shown as Android would; its controls are checked. */
    private Activity next() {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue("no screen started", intent != null);
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(screen, intent).setup().visible().get();
            ShadowLooper.idleMainLooper();
            checkScreen(a.getWindow().getDecorView());
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits while the server answers until the view shows, then checks the screen it is on. */
    private static View await(Activity a, int id) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            View v = a.findViewById(id);
            if (v != null && v.isShown()) {
                checkScreen(a.getWindow().getDecorView());
                return v;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(name(a.getWindow().getDecorView(), id) + " never shown");
    }

    private static void type(Activity a, int id, String text) {
        EditText field = (EditText) a.findViewById(id);
        tap(field);
        assertTrue(name(field) + " took no focus from the touch", field.isFocused());
        field.setText(text);
    }

    /** A finger's touch at the control's centre, sent to its window as Android sends it. */
    private static void tap(View v) {
        checkControl(v);
        View root = v.getRootView();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        boolean[] reached = {false};
        View.AccessibilityDelegate seen = new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                reached[0] = true;
                super.sendAccessibilityEvent(host, eventType);
            }
        };
        v.setAccessibilityDelegate(seen);
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        v.setAccessibilityDelegate(null);
        assertTrue(name(v) + " not reached by a touch at its centre", reached[0] || v.isFocused());
    }

    /** Every shown control of the window has a size and lies on the screen (or in a list or scroll view). */
    private static void checkScreen(View root) {
        ShadowLooper.idleMainLooper();
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View child = g.getChildAt(i);
                if (child.isShown() && child.isClickable()) {
                    checkControl(child);
                }
                if (!(child instanceof AbsListView || child instanceof ScrollView || child instanceof HorizontalScrollView)) {
                    checkScreen(child);
                }
            }
        }
    }

    private static void checkControl(View v) {
        assertTrue(name(v) + " not shown", v.isShown());
        assertTrue(name(v) + " is 0 px", v.getWidth() > 0 && v.getHeight() > 0);
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        android.util.DisplayMetrics screen = v.getResources().getDisplayMetrics();
        assertTrue(name(v) + " off the screen at " + at[0] + "," + at[1], at[0] >= 0 && at[1] >= 0
                && at[0] + v.getWidth() <= screen.widthPixels && at[1] + v.getHeight() <= screen.heightPixels);
    }

    private static String name(View v) {
        return name(v, v.getId());
    }

    private static String name(View v, int id) {
        return id == View.NO_ID ? v.getClass().getSimpleName() : v.getResources().getResourceEntryName(id);
    }
}
