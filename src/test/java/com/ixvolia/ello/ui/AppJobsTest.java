/*
 * Runs the app's user-facing jobs against the application Robolectric builds, with state shared
 * through the engine's preferences (config()) and ScConfig. Helpers build up the preconditions.
 * device sets the SIM, the permissions and the battery exemption through shadows, and activated
 * writes or clears the activation entries. engineUp combines both, adds a connected Wi-Fi network
 * and an IMS identity, makes the SIP stack answer registration with 200 OK, and polls until the
 * engine starts. Tests then build activities, drive views by click or touch, and check the next
 * started activity, stored preferences or shown text.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.ello.Screens.ServiceStatusView;
import com.ixvolia.ello.activation.ui.ActivationStartActivity;
import com.ixvolia.ello.activation.ui.HandleBlackListActivity;
import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.logging.AppLogger;
import com.ixvolia.ello.recovery.RecoveryService;
import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.ui.tutorial.HowToMakeCallsFragment;
import com.ixvolia.ello.ui.tutorial.TutorialActivity;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;
import com.sonus.wificalling.R;

import org.fenvavia.tinyWRAP.SipStack;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The app part's jobs (issue 8), each run from the app's start as Robolectric creates it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Used both as the SIM's subscriber id and as the stored activation IMSI, so activated(true)
     * matches the SIM that device() installs.
     */
    private static final String IMSI = "310260000000001";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both flags change how launchers and shortcuts route, and some tests switch them on, so
        // every test starts with them off.
        config().putBoolean("FLAG_TOKENEXPIRED", false);
        config().putBoolean("DEACTIVATE_SC_VOLTE_COEXISTS", false);
        config().commit();
    }

    private static NgnPreferences config() {
        // Fetched anew on each call instead of being held in a field.
        return Engine.initPlugins().getConfig();
    }

    /** A ready SIM of the carrier's network (config_plmn_list_default), with or without permissions and the battery exemption. */
    private void device(boolean permissions, boolean whitelisted) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        // The same operator code that simCheckTellsMissingForeignAndChangedSimsApart passes as its
        // only listed network, where the activation check returns 1.
        shadowOf(tm).setSimOperator("310260");
        shadowOf(tm).setSubscriberId(IMSI);
        if (permissions) {
            // Each of these permissions belongs to one of the seven groups the denied-permissions
            // test registers. With permissions=false none of them is granted.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS,
                    Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // whitelisted sets the battery-optimization exemption. The doze request test passes false
        // so that its request screen has something to ask for.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), whitelisted);
    }

    private static void activated(boolean activated) {
        // Version "3" with the SIM's IMSI marks the app activated, and "0" with an empty IMSI
        // marks it not activated. The secondary IMSI and the pull-access error flag are reset
        // either way.
        config().putString("configAcs_ACTIVATION_VERSION", activated ? "3" : "0");
        config().putString("ACTIVATION_IMSI", activated ? IMSI : "");
        config().putString("configAcs_ACTIVATION_SECONDARY_IMSI", "");
        config().putBoolean("CONFIG_PULL_ACCESS_ERROR", false);
        config().commit();
    }

    /** The activated app on Wi-Fi with its engine up, as the app's start brings it up. */
    private void engineUp() throws Exception {
        device(true, true);
        activated(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The same connected Wi-Fi NetworkInfo is set both as the active network and as the
        // TYPE_WIFI entry, so either way of asking the connectivity manager sees Wi-Fi up.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        config().putString("configAcs_IDENTITY_IMPU", "sip:+14155550100@ims.example.net");
        config().putString("configAcs_IDENTITY_IMPI", IMSI + "@ims.example.net");
        config().putString("configAcs_NETWORK_REALM", "ims.example.net");
        // The P-CSCF is a loopback host over UDP; the registrar answer below comes from the SIP
        // stack itself.
        config().putString("configAcs_NETWORK_PCSCF_HOST", "127.0.0.1");
        config().putString("configAcs_NETWORK_TRANSPORT", "UDP");
        config().commit();
        // Set before startInitPhase so that the registration sent during start-up gets a 200 OK.
        SipStack.setRegistrarAnswer(200, "OK");
        ((SmartChatApplication) app).startInitPhase();
        // Polls up to 100 rounds of idle plus a 50 ms sleep, about 5 s in total, because start-up
        // also runs off the main thread. Only isStarted is asserted afterwards, so phase 2 may
        // still be running when a test goes on.
        for (int i = 0; i < 100 && !(Engine.initPlugins().isStarted() && Engine.initPlugins().isPhase2Started()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(Engine.initPlugins().isStarted());
    }

    private String nextActivity() {
        // Idles first so that activity starts posted to the main looper get recorded. Each call
        // consumes one started intent, and it returns null when none was started.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // Builds one MotionEvent of the given action at (0,0), timed now, and dispatches it, so
        // the view's touch handling runs rather than its click listener.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Job 1: the app starts, registers itself with the library, and the launchers route it.

    @Test
    public void appStartsAndLaunchersRouteByActivationState() {
        // The application has already registered its callback interface with the library during
        // its own start, before any test code runs.
        assertSame(SmartChatAppInterface.getInstance(), AppLibRegistry.callbacks);
        device(true, true);
        // Not activated: both launchers send the user to activation.
        activated(false);
        Robolectric.buildActivity(MessagesLauncher.class).create();
        assertEquals(ActivationStartActivity.class.getName(), nextActivity());
        Robolectric.buildActivity(WiFiCallingLauncher.class).create();
        assertEquals(ActivationStartActivity.class.getName(), nextActivity());

        activated(true);
        // Activated, but another package holds the default SMS role, so the messages launcher
        // shows the promo instead of the list.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        Robolectric.buildActivity(MessagesLauncher.class).create();
        assertEquals(DefaultSMSAppPromoScreenActivity.class.getName(), nextActivity());

        // With the app as default SMS app, the messages launcher opens the conversation list and
        // the Wi-Fi calling launcher opens its settings.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Robolectric.buildActivity(MessagesLauncher.class).create();
        assertEquals(ConversationLists.class.getName(), nextActivity());

        Robolectric.buildActivity(WiFiCallingLauncher.class).create();
        assertEquals(WiFiCallingSettingsScreen.class.getName(), nextActivity());
    }

    @Test
    public void deactivatedOrBlacklistedAppGoesToItsScreen() {
        // The deactivation flag routes to its own screen even though no device or activation has
        // been set up in this test.
        config().putBoolean("DEACTIVATE_SC_VOLTE_COEXISTS", true);
        config().commit();
        Robolectric.buildActivity(MessagesLauncher.class).create();
        assertEquals(DeactivatedActivity.class.getName(), nextActivity());
        Activity deactivated = Robolectric.buildActivity(DeactivatedActivity.class).setup().get();
        // The first child of the screen's content view is a group, and its first child holds the
        // deactivation notice.
        View shown = ((android.view.ViewGroup) deactivated.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.str_notify_deactivate), ((TextView) ((android.view.ViewGroup) shown).getChildAt(0)).getText().toString());

        config().putBoolean("DEACTIVATE_SC_VOLTE_COEXISTS", false);
        config().commit();
        // Blacklisting is read from ScConfig as an int, not from the engine's preferences, and it
        // routes the Wi-Fi calling launcher to its own screen.
        ScConfig.getInstance().putIntPref("IS_APP_BLACKLISTED", 1).commit();
        Robolectric.buildActivity(WiFiCallingLauncher.class).create();
        assertEquals(HandleBlackListActivity.class.getName(), nextActivity());
    }

    @Test
    public void startInitPhaseStartsTheEngineAndRecordsTheVersion() throws Exception {
        ScConfig.getInstance().putStringPref("configAcs_ACTIVATION_EXPIRY", "2030-01-01T00:00:00Z").commit();
        engineUp();
        // Start-up records the app's version code, 1 here. The -1 default would mean nothing was
        // written.
        assertEquals(1, ScConfig.getInstance().getIntPref("ELLO_APP_VERSION", -1));
        // A first run (nothing stored before) is no upgrade: the stored expiry stays.
        assertEquals("2030-01-01T00:00:00Z", ScConfig.getInstance().getStringPref("configAcs_ACTIVATION_EXPIRY", null));
    }

    // Job 2: settings show, change and persist; the ringtone picker stores its choice.

    @Test
    public void settingsChangePersistAndRingtonePickerStoresTheChoice() throws Exception {
        engineUp();
        // The first assertion checks the name order that is shown before any change is made.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Activity settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        assertEquals(settings.getString(R.string.view_contact_name_as_first_name_first),
                text(settings, R.id.view_contact_names_as_type));

        // ACTION_UP on the row opens the name-order dialog. ACTION_DOWN on its second radio button
        // picks last name first, which is stored as 1.
        touch(settings.findViewById(R.id.view_contact_names_as_layout), MotionEvent.ACTION_UP);
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.display_options_list_item2_radio_button), MotionEvent.ACTION_DOWN);
        assertEquals(1, config().getInt2("SETTINGS_VIEW_CONTACT_NAME_AS", 0));
        assertFalse(TelephonyUtils.isViewContactNameAsFirstNameFirst());

        // A fresh instance of the screen shows the stored choice, which proves the choice was
        // persisted and not just kept in the first screen.
        Activity again = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        assertEquals(again.getString(R.string.view_contact_name_as_last_name_first),
                text(again, R.id.view_contact_names_as_type));

        touch(again.findViewById(R.id.notification_tone_layout), MotionEvent.ACTION_UP);
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.ringtone_picker_list);
        // populateItems lays out the adapter's rows so that getChildAt returns them. Row 1 is the
        // entry whose choice is then expected to be the silent label.
        shadowOf(list).populateItems();
        String silent = again.getString(R.string.ringtone_picker_silent_ringtone);
        list.getChildAt(1).findViewById(R.id.ringtone_picker_layout).performClick();
        // The choice is stored only on OK. Afterwards both the stored preference and the row text
        // equal the silent label.
        picker.findViewById(R.id.alert_dialog_ringtone_picker_ok).performClick();
        assertEquals(silent, config().getString("NOTIFICATION_SETTINGS_RINGTONE", ""));
        assertEquals(silent, text(again, R.id.notification_tone_type));
    }

    // Job 3: Wi-Fi calling on/off and remembered networks; handover and cellular data settings.

    @Test
    public void wifiCallingTurnsOffAndOnAndRememberedNetworksAreListedAndForgotten() throws Exception {
        engineUp();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration expects a plain SSID wrapped in double quotes; the app's database
        // entry below uses the bare name, which is what the list row shows.
        home.SSID = "\"HomeNet\"";
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        wifi.addNetwork(home);
        com.selnevan.ello.provider.ProviderUtil.addNewApToDatabase(app, "HomeNet", 1);

        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2)); // a device has been up longer than the list's 1 s refresh guard
        Activity wfc = Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup().get();
        ShadowLooper.idleMainLooper();
        SwitchCompat toggle = wfc.findViewById(R.id.switchAB);
        // The starting state is whatever the stored preference gives. The test only checks that
        // each click flips it and writes the new value.
        boolean on = toggle.isChecked();
        toggle.performClick();
        // The default passed to getBoolean is the opposite of the expected value, so a missing key
        // fails the assertion rather than passing by accident.
        assertEquals(!on, config().getBoolean("WIFI_CALLING_SETTINGS_PREFS", on));
        toggle.performClick();
        assertEquals(on, config().getBoolean("WIFI_CALLING_SETTINGS_PREFS", !on));

        ListView list = wfc.findViewById(R.id.rememberedNetworksList);
        // The remembered list fills in asynchronously. The loop waits up to 50 × 100 ms for at
        // least two rows, because HomeNet is expected at row 1.
        for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        shadowOf(list).populateItems();
        View row = list.getChildAt(1);
        assertEquals("HomeNet", ((TextView) row.findViewById(R.id.remembered_network_header)).getText().toString());
        CheckBox enabled = row.findViewById(R.id.remembered_network_checkbox);
        // Flipping the checkbox updates the row's status text at once, and the expected string
        // follows the new checked state.
        enabled.setChecked(!enabled.isChecked());
        assertEquals(wfc.getString(enabled.isChecked() ? R.string.remembered_network_status_enabled
                : R.string.remembered_network_status_disabled), ((TextView) row.findViewById(R.id.remembered_network_status)).getText().toString());
    }

    @Test
    public void handoverAndCellularDataSettingsChange() throws Exception {
        engineUp();
        config().putInt("configAcs_HANDOUT_STATUS", com.selnevan.ello.ui.util.CallControl.MODE_ONE);
        config().commit();
        Activity ho = Robolectric.buildActivity(HOSettingsScreen.class).setup().get();
        // the default sensitivity is one the screen names, and shifts no threshold
        assertEquals(ho.getString(R.string.medium), text(ho, R.id.ho_sensitivity_sub_tv));
        CheckBox auto = ho.findViewById(R.id.auto_ho_toggle);
        auto.performClick();
        // The default is the opposite of the new checked state, so only a written preference can
        // satisfy the assertion.
        assertEquals(auto.isChecked(), config().getBoolean("HO_AUTO_PREF", !auto.isChecked()));

        Activity data = Robolectric.buildActivity(CallingOverCellularDataActivity.class).setup().get();
        CheckBox vodc = data.findViewById(R.id.mChk_calling_over_cellular_data);
        boolean was = vodc.isChecked();
        vodc.performClick();
        // Turning calling over cellular data on asks for confirmation in a dialog, and turning it
        // off does not. Either way the stored value must end up as the flipped state.
        if (!was) {
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_btn).performClick();
        }
        assertEquals(!was, config().getBoolean("VOICE_OVER_DC", was));
    }

    // Job 4: permissions.

    @Test
    public void deniedPermissionsAreListedAndBatteryExemptionIsAsked() {
        device(false, false);
        // The seven groups are registered with the package manager, each with its bare name as its
        // label, so the denied screen has groups to list.
        for (String group : new String[]{"PHONE", "CONTACTS", "MICROPHONE", "SMS", "CAMERA", "LOCATION", "STORAGE"}) {
            android.content.pm.PermissionGroupInfo info = new android.content.pm.PermissionGroupInfo();
            info.name = "android.permission-group." + group;
            info.nonLocalizedLabel = group;
            shadowOf(app.getPackageManager()).addPermissionGroupInfo(info);
        }
        Activity denied = Robolectric.buildActivity(AppPermissionsDeniedScreen.class).setup().get();
        ListView list = denied.findViewById(R.id.app_permission_denied_list);
        // The list has one row per denied group, the same count that TelephonyUtils reports.
        assertEquals(TelephonyUtils.getDeniedPermissionGroups().size(), list.getAdapter().getCount());
        assertTrue(TelephonyUtils.getDeniedPermissionGroups().contains("android.permission-group.MICROPHONE"));
        assertEquals(app.getString(R.string.settings), text(denied, R.id.settings));
        assertEquals(app.getString(R.string.p_and_p_title), text(denied, R.id.privacy_policy));

        // Permissions are now granted but the exemption is still off, which is the state the doze
        // request screen is for.
        device(true, false);
        Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                android.net.Uri.parse("package:" + app.getPackageName()));
        android.content.pm.ResolveInfo settingsApp = new android.content.pm.ResolveInfo();
        settingsApp.activityInfo = new android.content.pm.ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "RequestIgnoreBatteryOptimizations";
        // Gives the request intent an activity to resolve to. Continue then starts it, and the
        // test reads back its action.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(request, settingsApp);
        Activity doze = Robolectric.buildActivity(AppPermissionsDozeModeRequestScreen.class).setup().get();
        assertEquals(doze.getString(R.string.doze_mode_request_title), text(doze, R.id.permissions_doze_mode_request_title));
        assertEquals(doze.getString(R.string.str_btn_continue), text(doze, R.id.permissions_doze_mode_request_btn_continue));
        doze.findViewById(R.id.permissions_doze_mode_request_btn_continue).performClick();
        Intent asked = shadowOf(doze).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
    }

    // Job 5: promo, terms and the tutorial.

    @Test
    public void promoTermsAndTutorialShowAndStep() throws Exception {
        engineUp();
        // Another package holds the SMS role. Next leads to the change-default request, which
        // arrives after a delay, so the test polls for up to 5 s.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        Activity promo = Robolectric.buildActivity(DefaultSMSAppPromoScreenActivity.class).setup().get();
        assertEquals(app.getString(R.string.skip), text(promo, R.id.mTxt_skip));
        assertEquals(app.getString(R.string.next), text(promo, R.id.mTxt_next));
        promo.findViewById(R.id.mTxt_next).performClick();
        Intent change = null;
        for (int i = 0; i < 50 && change == null; i++) {
            Thread.sleep(100);
            change = shadowOf(promo).getNextStartedActivity();
        }
        assertEquals(android.provider.Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());

        // display_t_and_c makes the screen load the bundled terms page into its WebView, and Done
        // finishes the screen.
        Intent terms = new Intent(app, TermsAndConditionsActivity.class).putExtra("display_t_and_c", true);
        Activity tc = Robolectric.buildActivity(TermsAndConditionsActivity.class, terms).setup().get();
        assertEquals("file:///android_asset/terms_and_conditions.html",
                shadowOf((android.webkit.WebView) tc.findViewById(R.id.t_and_c_text_view)).getLastLoadedUrl());
        tc.findViewById(R.id.btn_done).performClick();
        assertTrue(tc.isFinishing());

        // Opening either asset throws if that file is missing from the app's assets.
        app.getAssets().open("terms_and_conditions.html").close();
        app.getAssets().open("privacy_policy.html").close();

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // This is the first fragment. After Next, the container must hold a fragment of a
        // different class.
        Object first = tutorial.getFragmentManager().findFragmentById(R.id.fragment_container);
        tutorial.findViewById(R.id.navButton_next).performClick();
        ShadowLooper.idleMainLooper();
        Object second = tutorial.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(second);
        assertFalse(first.getClass().equals(second.getClass()));
        // no activity here resolves the dial intent, as on a device without a dialer: how to make calls still shows
        tutorial.findViewById(R.id.navButton_next).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(tutorial.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof HowToMakeCallsFragment);
    }

    // Job 6: about and service status.

    @Test
    public void aboutShowsTheVersionAndStatusFollowsRegistration() throws Exception {
        engineUp();
        Activity about = Robolectric.buildActivity(AboutView.class).setup().get();
        // The version line ends with the version name, 1.0 here.
        assertTrue(text(about, R.id.str_version).endsWith(" 1.0"));

        Activity status = Robolectric.buildActivity(ServiceStatusView.class).setup().get();
        // Once the status is set and the looper idled, the status screen shows the weak Wi-Fi text
        // for it.
        RegistrationRulesUtil.setRegistrationStatus(RegistrationRulesUtil.RegistrationStatus.STATUS_NOT_REGISTERED_WEAK_RSSI);
        ShadowLooper.idleMainLooper();
        assertEquals(status.getString(R.string.weak_wifi_signal), text(status, R.id.wifi_calling_status));
    }

    // Job 7: shortcuts, the re-activation prompt and the transparent dialogs route their intents.

    @Test
    public void shortcutNotificationAndTransparentActivityRouteTheirIntents() {
        // A group shortcut opens the group thread, and the thread id is passed through unchanged.
        Intent group = new Intent(app, HandleShortcut.class).putExtra("is_group", true).putExtra("thread_id", 7);
        Robolectric.buildActivity(HandleShortcut.class, group).create();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(GroupConversationDetailFragment.class.getName(), opened.getComponent().getClassName());
        assertEquals(7, opened.getIntExtra("thread_id", 0));

        // With the token expired, a shortcut goes to the re-activation prompt instead of the
        // thread, and the prompt's OK button leads to activation.
        config().putBoolean("FLAG_TOKENEXPIRED", true);
        config().commit();
        Robolectric.buildActivity(HandleShortcut.class, new Intent(app, HandleShortcut.class).putExtra("thread_id", 3)).create();
        assertEquals(HandleNotificationClick.class.getName(), nextActivity());

        HandleNotificationClick prompt = Robolectric.buildActivity(HandleNotificationClick.class).create().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        assertEquals(ActivationStartActivity.class.getName(), shadowOf(prompt).getNextStartedActivity().getComponent().getClassName());

        // mmi_msg carries a string resource id, and the dialog shows that string. OK finishes the
        // transparent activity.
        Intent mmi = new Intent(app, SCTransparentActivity.class).putExtra("is_mmi_alert_msg", true)
                .putExtra("mmi_msg", R.string.alert_message_activation_error);
        Activity alert = Robolectric.buildActivity(SCTransparentActivity.class, mmi).create().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alert_message_activation_error),
                ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString());
        dialog.findViewById(R.id.ok_button).performClick();
        assertTrue(alert.isFinishing());
    }

    @Test
    public void incomingMessageSetsTheBadgeAndItsNotificationOpensTheThreadAfterAStartFromTheMessagesIcon() throws Exception {
        engineUp();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // Marking everything read first makes the unread count exactly the one message inserted
        // below.
        Engine.initPlugins().getMessagingService().markAllAsRead(); // what earlier tests left unread in the store
        Robolectric.buildActivity(MessagesLauncher.class).create();
        com.selnevan.ello.ngn.model.NgnEventSMS sms = new com.selnevan.ello.ngn.model.NgnEventSMS();
        sms.number = "+14155550177";
        sms.text = "tap me";
        // Direction 2 is a received message, so it counts as unread.
        sms.direction = 2;
        com.selnevan.ello.provider.ProviderUtil.insertSmsEventToDB(app, sms, sms.number);
        // Set up before the notification so that the badge broadcast has a home app to target.
        homeAppShowsBadges();
        Notifications.createNotification(app, false, false);
        // the launcher badge follows the unread count as the message arrives
        assertEquals(1, lastBroadcast().getIntExtra("count", -1));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 carries the message. Its content intent's saved intent, sent as a
        // broadcast, must open that message's thread.
        Intent tap = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        assertTrue(tap.getIntExtra("thread_id", 0) > 0);
        // Clears the starts left over from the launcher, so nextActivity sees only what the tap
        // starts.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(tap);
        assertEquals(ConversationDetailFragment.class.getName(), nextActivity());
    }

    /** A home app that shows badges (one the badge counter knows). */
    private void homeAppShowsBadges() {
        // Registers a home activity and a receiver for that launcher's counter-changed action
        // under the same package, so the badge counter finds both.
        android.content.pm.ResolveInfo home = new android.content.pm.ResolveInfo();
        home.activityInfo = new android.content.pm.ActivityInfo();
        home.activityInfo.packageName = "com.anddoes.launcher";
        home.activityInfo.name = "Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        android.content.pm.ResolveInfo receiver = new android.content.pm.ResolveInfo();
        receiver.activityInfo = home.activityInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.anddoes.launcher.COUNTER_CHANGED"), receiver);
    }

    private Intent lastBroadcast() {
        // Returns the last broadcast the app sent. It fails with an index error if none was sent.
        return shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
    }

    // Job 8: recovery after repeated failed starts, the launcher badge, the log.

    @Test
    public void repeatedStartsOfferRecoveryBadgeShowsUnreadAndLogIsWrittenExportedCleared() throws Exception {
        // The first ten calls return false. The eleventh returns true and opens the recovery
        // option screen.
        for (int i = 0; i < 10; i++) {
            assertFalse(RecoveryService.restartOrRecover());
        }
        assertTrue(RecoveryService.restartOrRecover());
        assertEquals(RecoveryOptionUI.class.getName(), nextActivity());

        // The badge count comes from the static unread count: setting it to 4 and updating the
        // label broadcasts 4.
        Notifications.unreadMessageCount = 4;
        homeAppShowsBadges();
        SmartChatAppInterface.getInstance().updateLabel(0L, null);
        assertEquals(4, lastBroadcast().getIntExtra("count", -1));

        AppLogger.logError("AppJobsTest", "written to the private log");
        // Logging writes to log.txt in the app's files directory. Sending the log zips it into
        // log.zip and starts a chooser whose wrapped intent carries the zip as its stream.
        File log = new File(app.getFilesDir(), "log.txt");
        assertTrue(log.length() > 0);
        AppLogger.sendLogEmail(app, new String[]{"support@example.com"}, "log");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(new File(app.getFilesDir(), "log.zip").length() > 0);
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
        AppLogger.clearLog(app);
        // other threads may log on at once: what was written before the clear is gone
        assertFalse(new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("written to the private log"));
    }

    // Job 9: the version expiry check stays in force.

    @Test
    public void expiredVersionIsToldToUpgradeAndWarningStartsThreeWeeksBefore() throws Exception {
        engineUp();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // The same pattern as the expiry stored in the start-up test. A single Calendar is moved
        // to shift the stored date.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        Calendar when = Calendar.getInstance();
        // Yesterday's date makes the version expired, and onClientVersionExpired raises the
        // upgrade notification under notificationId.
        when.add(Calendar.DATE, -1);
        config().putString("configAcs_ACTIVATION_EXPIRY", format.format(when.getTime()));
        config().commit();
        assertTrue(AppLibRegistry.callbacks.isClientVersionExpired());
        AppLibRegistry.callbacks.onClientVersionExpired();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.notification_expire_message_38),
                shadowOf(nm).getNotification(ClientVersionExpiryUtils.notificationId).extras.getString("android.text"));

        // Starting from yesterday, adding 21 days puts the expiry 20 days ahead. That is inside
        // the three-week warning window but not yet expired.
        when.add(Calendar.DATE, 1 + 20);
        config().putString("configAcs_ACTIVATION_EXPIRY", format.format(when.getTime()));
        config().commit();
        assertFalse(ClientVersionExpiryUtils.isClientVersionExpired2());
        assertTrue(ClientVersionExpiryUtils.isInClientVersionExpiryWarningPeriod());
        // the settings screen shows the warning once a day (its notification opens the store) and records that it did
        android.content.pm.ResolveInfo store = new android.content.pm.ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        // Gives the store link an activity to resolve to, so the warning's notification can open
        // it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("market://details?id=" + app.getPackageName())), store);
        Robolectric.buildActivity(WiFiCallingSettingsScreen.class).setup();
        // Once the settings screen has shown the warning, the warning is not due again that day.
        assertFalse(ClientVersionExpiryUtils.shouldShowWarningPopup());
        // Adding 2 more days puts the expiry 22 days ahead, which is outside the 21-day window.
        when.add(Calendar.DATE, 2);
        config().putString("configAcs_ACTIVATION_EXPIRY", format.format(when.getTime()));
        config().commit();
        assertFalse(ClientVersionExpiryUtils.isInClientVersionExpiryWarningPeriod());
    }

    // Rules the jobs rest on.

    @Test
    public void simCheckTellsMissingForeignAndChangedSimsApart() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        String[] plmns = {"310260"};
        // An absent SIM makes the registration check return 0.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(0, TelephonyUtils.performSimCheck(TelephonyUtils.SimCheckType.REGSITRATION_SIM_CHECK, plmns));
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        // A foreign operator gives 0 for the activation check and -1 for the registration check;
        // the listed operator then gives 1.
        shadowOf(tm).setSimOperator("23415");
        assertEquals(0, TelephonyUtils.performSimCheck(TelephonyUtils.SimCheckType.ACTIVATION_SIM_CHECK, plmns));
        assertEquals(-1, TelephonyUtils.performSimCheck(TelephonyUtils.SimCheckType.REGSITRATION_SIM_CHECK, plmns));
        shadowOf(tm).setSimOperator("310260");
        assertEquals(1, TelephonyUtils.performSimCheck(TelephonyUtils.SimCheckType.ACTIVATION_SIM_CHECK, plmns));
    }
}
