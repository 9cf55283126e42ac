package com.ixvolia.ello.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvolia.ello.activation.ui.ActivationStartActivity;
import com.ixvolia.ello.activation.ui.ActivationWelcomeFragment;
import com.ixvolia.ello.activation.ui.HandleBlackListActivity;
import com.ixvolia.ello.activation.ui.OperatorTrialCodeFragment;
import com.ixvolia.ello.activation.ui.ServiceActivationFragment;
import com.ixvolia.ello.activation.ui.ServiceActivationNumberVerificationFragment;
import com.ixvolia.ello.activation.ui.StartFragment;
import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.configuration.ui.EngMenuActivity;
import com.ixvolia.ello.configuration.xml.XmlPrefsIo;
import com.ixvolia.ello.ui.MessagesLauncher;
import com.selnevan.ello.activation.CountryCodeFinder;
import com.selnevan.ello.activation.CountryCodeTable;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.analytics.AnalyticsManager;
import com.selnevan.ello.ngn.model.Record;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.sonus.wificalling.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import provisioningserver.ProvisioningServer;

/** The activation part's jobs (issue 5), each run from the app's start as Robolectric creates it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ActivationJobsTest {
    private static final String IMSI = "310260000000001";
    private static final String NUMBER = "+12025550123";
    private Application app;
    private ProvisioningServer server;

    /** Robolectric gives each test a new application; singletons that hold its preferences start again too. */
    private static void resetSingleton(Class<?> type, String field) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetSingleton(com.selnevan.ello.Engine.class, "instance");
        resetSingleton(ConfigPullManager.class, "instance");
        app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("310260");
        shadowOf(tm).setSimCountryIso("us");
        shadowOf(tm).setSubscriberId(IMSI);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        server = new ProvisioningServer(0, "opr1");
        // The setting the app reads for the provisioning server points it at the local stand-in.
        ScConfig.getInstance().putStringPref("STAGE1_COMPLETE_URL", server.url()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
        // remoteTesterActsOnItsRequests turns the remote test on: its cached state outlives this
        // test's app and preferences, and would route later tests' incoming calls to the remote tester.
        ReflectionHelpers.setStaticField(RemoteTestUtil.class, "remoteTestState", -1);
    }

    /** Runs the main looper until the condition holds, while background tasks and the server answer. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }

    private static Fragment top(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_activation_container);
    }

    private ActivationStartActivity startActivation() {
        return Robolectric.buildActivity(ActivationStartActivity.class).setup().get();
    }

    /** A first start asks for the operator trial code: enters the one the test's server serves. */
    private ActivationStartActivity startActivationWithTrialCode() throws Exception {
        final ActivationStartActivity activity = startActivation();
        assertTrue(top(activity) instanceof OperatorTrialCodeFragment);
        ((EditText) activity.findViewById(R.id.editCode)).setText("opr1");
        activity.findViewById(R.id.btn_operator_trial_continue).performClick();
        waitFor(() -> top(activity) instanceof StartFragment);
        return activity;
    }

    /** Job 1: number entry, code from the server, configuration parsed and stored, welcome screen. */
    @Test
    public void firstStartActivatesThroughTheProvisioningServer() throws Exception {
        activate();
        assertTrue(PrefsConfig.Identity.getImpu().startsWith("sip:+12025550123@"));
        assertEquals("1", PrefsConfig.Activation.ActivationVersion.getActivationVersion());
        waitFor(() -> com.selnevan.ello.Engine.initPlugins().isStarted());
    }

    /** Job 1: a SIM carrying its own number fills the number screen for the SIM's country; a number the screen formats passes. */
    @Test
    public void simNumberAndFormattedNumbersPassTheNumberScreen() throws Exception {
        final ActivationStartActivity activity = openNumberScreenWithSimNumber("+12025550188");
        EditText number = (EditText) activity.findViewById(R.id.phone_number_edit);
        assertEquals("+1 202-555-0188", number.getText().toString());
        assertEquals(CountryCodeTable.countryIndexMap.get("us") + 1,
                ((android.widget.Spinner) activity.findViewById(R.id.ser_act_countryCodes)).getSelectedItemPosition());

        number.setText("2025550147");
        assertEquals("(202) 555-0147", number.getText().toString());
        activity.findViewById(R.id.btn_number_verify_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Job 1: a SIM number whose country the country list lacks still opens the number screen. */
    @Test
    public void simNumberOfAnUnlistedCountryOpensTheNumberScreen() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("xk");
        final ActivationStartActivity activity = openNumberScreenWithSimNumber("+38344123456");
        assertFalse(((EditText) activity.findViewById(R.id.phone_number_edit)).getText().toString().isEmpty());
    }

    /** A SIM in slot 0 carries its own number; activation, past its trial code, opens the number screen. */
    private ActivationStartActivity openNumberScreenWithSimNumber(String simNumber) throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number(simNumber);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        shadowOf(app.getSystemService(android.telephony.SubscriptionManager.class)).setActiveSubscriptionInfos(
                org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        final ActivationStartActivity activity = startActivationWithTrialCode();
        activity.findViewById(R.id.btn_continue).performClick();
        waitFor(() -> top(activity) instanceof ServiceActivationNumberVerificationFragment);
        return activity;
    }

    /** Job 7: the country of a number, longest code first; too short or without '+' finds none. */
    @Test
    public void countryCodeFinderFindsTheCountryOfANumber() {
        int bahamas = CountryCodeFinder.getCountryIndex("+1 (242) 555-1234");
        assertEquals("bs", CountryCodeTable.getRegionCodeAt(bahamas));
        assertEquals("us", CountryCodeTable.getRegionCodeAt(CountryCodeFinder.getCountryIndex("+1 202 555 0123")));
        assertEquals("be", CountryCodeTable.getRegionCodeAt(CountryCodeFinder.getCountryIndex("+32470123456")));
        assertEquals(-1, CountryCodeFinder.getCountryIndex("+12"));
        assertEquals(-1, CountryCodeFinder.getCountryIndex("32470123456"));
        assertEquals("+32", CountryCodeTable.getCountryCodeAt(CountryCodeTable.findIndexOfCountry("be")));
    }

    /** Job 1, cellular path: stage 1 gets the session cookie, stage 2 the configuration, which is validated and stored. */
    @Test
    public void cellularActivationFetchesAndStoresTheConfiguration() throws Exception {
        startActivationWithTrialCode();
        com.ixvolia.ello.activation.ui.CellularActivationHelper helper =
                new com.ixvolia.ello.activation.ui.CellularActivationHelper(app);
        assertEquals(Integer.valueOf(200), helper.createRequestTask().doInBackground());
        assertEquals(Integer.valueOf(1001), helper.createResponseTask().doInBackground());
        assertEquals("310260000000001@ims.mnc260.mcc310.3gppnetwork.org", PrefsConfig.Identity.getImpi());
        // Stage 1 carried no number: the identity is built from the IMSI.
        assertEquals("sip:310260000000001@ims.mnc260.mcc310.3gppnetwork.org", PrefsConfig.Identity.getImpu());
    }

    /** Runs job 1's activation up to the welcome screen. */
    private ActivationStartActivity activate() throws Exception {
        final ActivationStartActivity activity = startActivationWithTrialCode();
        activity.findViewById(R.id.btn_continue).performClick();
        waitFor(() -> top(activity) instanceof ServiceActivationNumberVerificationFragment);
        // An empty number is refused on the screen, and nothing is sent.
        activity.findViewById(R.id.btn_number_verify_continue).performClick();
        assertEquals(0, server.getRequestCount());
        ((EditText) activity.findViewById(R.id.phone_number_edit)).setText(NUMBER);
        activity.findViewById(R.id.btn_number_verify_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> top(activity) instanceof ServiceActivationFragment);
        ((EditText) activity.findViewById(R.id.ser_act_edit_access_code)).setText(server.sentCode(NUMBER));
        activity.findViewById(R.id.btn_activate).performClick();
        waitFor(() -> top(activity) instanceof ActivationWelcomeFragment);
        return activity;
    }

    /** Job 2: an empty trial code is refused on the screen; a code is kept lower-cased and sent with the requests. */
    @Test
    public void operatorTrialCodeIsAskedWhenNoOperatorIsSet() throws Exception {
        final ActivationStartActivity activity = startActivation();
        assertTrue(top(activity) instanceof OperatorTrialCodeFragment);
        activity.findViewById(R.id.btn_operator_trial_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(activity) instanceof OperatorTrialCodeFragment);

        ((EditText) activity.findViewById(R.id.editCode)).setText("OPR1");
        activity.findViewById(R.id.btn_operator_trial_continue).performClick();
        waitFor(() -> top(activity) instanceof StartFragment);
        assertEquals("opr1", PrefsConfig.Activation.getOperatorId());
        assertEquals("opr1", Uri.parse(PrefsConfig.Activation.getStage1CompleteUrl()).getQueryParameter("otc"));
    }

    /** Job 2: the blacklist screen shows the stored code and that code's text; OK closes it and leaves the code. The protected apps screen goes on when no such setting exists. */
    @Test
    public void blacklistAndProtectedAppsScreensAct() {
        ScConfig.getInstance().putIntPref("IS_APP_BLACKLISTED", 202).commit();
        HandleBlackListActivity activity = Robolectric.buildActivity(HandleBlackListActivity.class).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.errcode_blacklist)).getText().toString().endsWith(" 202"));
        assertEquals(app.getString(com.ixvolia.ello.R.string.black_list_native_client),
                ((TextView) activity.findViewById(R.id.errortext_blacklist)).getText().toString());
        activity.findViewById(R.id.btn_blacklist_ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(202, PrefsConfig.Activation.ActivationPolicy.getBlacklistedApp());
        // A code below 200 keeps the layout's own text.
        ScConfig.getInstance().putIntPref("IS_APP_BLACKLISTED", 101).commit();
        activity = Robolectric.buildActivity(HandleBlackListActivity.class).setup().get();
        assertEquals(app.getString(com.ixvolia.ello.R.string.black_list_incompatible_device),
                ((TextView) activity.findViewById(R.id.errortext_blacklist)).getText().toString());

        com.ixvolia.ello.activation.ui.ServiceActivationProtectedScreen screen = Robolectric
                .buildActivity(com.ixvolia.ello.activation.ui.ServiceActivationProtectedScreen.class).setup().get();
        screen.findViewById(R.id.btn_settings).performClick();
        assertTrue(screen.isFinishing());
    }

    /** Job 3: a configuration the server publishes later is fetched by the pull, parsed and stored. */
    @Test
    public void configurationPullAppliesANewConfiguration() throws Exception {
        activate();
        Map<String, String> changed = new HashMap<String, String>();
        changed.put("Address", "10.1.2.3");
        server.updateConfiguration(changed);
        ConfigPullManager.getInstance().triggerOtherConfigPull();
        waitFor(() -> "10.1.2.3".equals(PrefsConfig.Network2.getPcscfHost()));
        assertEquals("2", PrefsConfig.Activation.ActivationVersion.getActivationVersion());
        // the pull ends once its result is handled on the main thread; until then registration waits
        waitFor(() -> !RegistrationRulesUtil.configPullRunning);
    }

    /** An https server is accepted only when its certificate names its host, whatever the DISABLE_HOSTNAME_CHECK setting. */
    @Test
    public void activationServerHostIsVerifiedWithTheHostCheckSettingOn() {
        ScConfig.getInstance().putBooleanPref("DISABLE_HOSTNAME_CHECK", true).commit();
        javax.net.ssl.HostnameVerifier verifier = ReflectionHelpers.getStaticField(
                com.selnevan.ello.activation.HttpUtil.class, "hostnameVerifier");
        // a session whose peer presented no certificate for the host
        javax.net.ssl.SSLSession session = (javax.net.ssl.SSLSession) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {javax.net.ssl.SSLSession.class}, (proxy, method, args) -> {
                    throw new javax.net.ssl.SSLPeerUnverifiedException("no certificate");
                });
        assertFalse(verifier.verify("acs.example.com", session));
    }

    /** Job 4: the engineering menu lists the keys with editors, refuses a bad value and saves a good one; once left, it leaves activation alone. */
    @Test
    public void engineeringMenuValidatesAndSavesAnEdit() throws Exception {
        org.robolectric.android.controller.ActivityController<EngMenuActivity> menu =
                Robolectric.buildActivity(EngMenuActivity.class).setup();
        EngMenuActivity activity = menu.get();
        android.support.v7.preference.PreferenceFragmentCompat fragment = (android.support.v7.preference.PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        android.support.v7.preference.EditTextPreference url =
                (android.support.v7.preference.EditTextPreference) fragment.findPreference("configAcs_DISCOVERY_URL");
        assertNotNull(url);
        url.setText("not a url");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid value"));

        android.support.v7.preference.ListPreference roaming =
                (android.support.v7.preference.ListPreference) fragment.findPreference("configAcs_HO_ROAMING_AUTH_VAL");
        roaming.setValue("2");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ScConfig.getInstance().getBooleanPref("HO_ROAMING_PREF", true));

        menu.pause().stop().destroy();
        activate();
    }

    /** Job 4: what the engineering menu exports, as XML or as properties, it imports again, validating and saving its values. */
    @Test
    public void engineeringMenuExportsAndImportsSettings() throws Exception {
        startActivationWithTrialCode();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        File downloads = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        ScConfig.getInstance().putStringPref("configAcs_DISCOVERY_URL", "http://127.0.0.1/discovery").commit();
        EngMenuActivity activity = Robolectric.buildActivity(EngMenuActivity.class).setup().get();
        int[][] exportThenImport = {{R.id.action_dump_shared_preferences, R.id.action_load_shared_preferences},
                {R.id.action_dump_settings, R.id.action_load_settings}};
        for (int i = 0; i < exportThenImport.length; i++) {
            final File exported = new File(downloads, ScConfig.getPreferencesName() + (i == 0 ? ".xml" : ".properties"));
            shadowOf(activity).clickMenuItem(exportThenImport[i][0]);
            // the export's toast names the file once it is written, before the import's toasts
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(exported.getPath()));
            ScConfig.getInstance().putStringPref("configAcs_DISCOVERY_URL", "http://10.0.0.1/discovery").commit();
            shadowOf(activity).clickMenuItem(exportThenImport[i][1]);
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
            waitFor(() -> !ShadowToast.getTextOfLatestToast().startsWith("onActivityResult"));
            assertEquals("Configuration saved", ShadowToast.getTextOfLatestToast());
            assertEquals("http://127.0.0.1/discovery", ScConfig.getInstance().getStringPref("configAcs_DISCOVERY_URL", null));
        }
        assertEquals(2, PrefsConfig.CallDisplay.getEmergencyNumbers().size());
        assertEquals(2, PrefsConfig.CallDisplay.Camera2.getCameraResolutions().size());

        // A value its validator refuses is not saved.
        Map<String, Object> bad = new HashMap<String, Object>();
        bad.put("configAcs_DISCOVERY_URL", "ftp:/nowhere");
        assertFalse(com.ixvolia.ello.configuration.ConfigLoadTask.RESULT_OK
                == com.ixvolia.ello.configuration.ConfigLoadTask.validateValues(bad));
        assertEquals("http://127.0.0.1/discovery", ScConfig.getInstance().getStringPref("configAcs_DISCOVERY_URL", null));
    }

    /** Job 4: a loaded settings file is saved through ConfigMigrator only when every value passes its validator. */
    @Test
    public void engineeringMenuLoadsAPropertiesFileOnlyWhenEveryValuePasses() throws Exception {
        ScConfig.getInstance().putBooleanPref("HO_ROAMING_PREF", true).commit();
        EngMenuActivity activity = Robolectric.buildActivity(EngMenuActivity.class).setup().get();
        File file = new File(app.getFilesDir(), "settings.properties");
        for (String text : new String[] {"configAcs_HO_ROAMING_AUTH_VAL=2\nconfigAcs_DISCOVERY_URL=ftp:/nowhere\n",
                "configAcs_HO_ROAMING_AUTH_VAL=2\n"}) {
            java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
            shadowOf(activity).clickMenuItem(R.id.action_load_settings);
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            waitFor(() -> !ShadowToast.getTextOfLatestToast().startsWith("onActivityResult"));
            // The bad URL's validator refuses the file whole (its error id is reported, the roaming value is
            // not saved either); the file without it is saved and migrated (2 turns hand-out while roaming off).
            assertEquals(text.contains("ftp") ? "Error saving configuration: 9999" : "Configuration saved",
                    ShadowToast.getTextOfLatestToast());
            assertEquals(text.contains("ftp"), ScConfig.getInstance().getBooleanPref("HO_ROAMING_PREF", false));
        }
        assertEquals(2, ScConfig.getInstance().getIntPref("configAcs_HO_ROAMING_AUTH_VAL", 0));
    }

    /** Job 5: events add up in today's tracker, and yesterday's trackers are dispatched to the analytics agent. */
    @Test
    public void analyticsAreRecordedAndDispatched() throws Exception {
        Record today = ProviderUtil.getTodaysTracker2(app, "totals", "session", "sms");
        double before = today == null ? 0 : today.ratio;
        AnalyticsEvents.logSmsMo();
        AnalyticsEvents.logSmsMo();
        assertEquals(before + 2, ProviderUtil.getTodaysTracker2(app, "totals", "session", "sms").ratio, 0.0);

        Record visits = new Record("totals", "session", "visits");
        visits.ratio = 3;
        visits.startTime = AnalyticsManager.startOfYesterday().getTimeInMillis();
        ProviderUtil.insertTracker2(app, visits);
        ShadowLog.clear();
        new com.selnevan.ello.analytics2.AnalyticsDispatchTask().execute();
        waitFor(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
                if (item.msg.startsWith("logEvent totals") && item.msg.contains("type=visits")) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Job 6: a remote test request is acted on and its result reported back by broadcast. */
    @Test
    public void remoteTesterActsOnItsRequests() {
        if (!RemoteTestUtil.isRemoteTestInProgress()) {
            RemoteTestUtil.toggleRemoteTest();
        }
        app.sendBroadcast(new Intent("com.ixvolia.ello.CMD_MAKE_CALL").setPackage(app.getPackageName())
                .putExtra("E164", NUMBER));
        shadowOf(Looper.getMainLooper()).idle();
        Intent report = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.ixvolia.ello.TEST_REPORT".equals(sent.getAction())) {
                report = sent;
            }
        }
        assertNotNull(report);
        assertEquals("failure", report.getStringExtra("Event"));
        assertEquals("not registered", report.getStringExtra("Result"));
    }

    /** A remote test report reaches no receiver without the report permission, and its number stays out of the log. */
    @Test
    public void remoteTesterReportsOnlyToHoldersOfItsPermission() {
        if (!RemoteTestUtil.isRemoteTestInProgress()) {
            RemoteTestUtil.toggleRemoteTest();
        }
        ScConfig.getInstance().putIntPref("LOG_LEVEL_SETTINGS", 5).commit();
        final java.util.List<Intent> heard = new java.util.ArrayList<Intent>();
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new android.content.IntentFilter("com.ixvolia.ello.TEST_REPORT"));
        app.sendBroadcast(new Intent("com.ixvolia.ello.CMD_MAKE_CALL").setPackage(app.getPackageName())
                .putExtra("E164", NUMBER));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SmartChat:RemoteTesterReporter")) {
            assertFalse(item.msg, item.msg.contains(NUMBER));
        }
    }

    /** The validators attached to configuration keys accept their forms and refuse others. */
    @Test
    public void registryValidatorsCheckTheirForms() {
        com.ixvolia.ello.configuration.keys.ConfigRegistry registry =
                com.ixvolia.ello.configuration.keys.ConfigRegistry.getInstance(app);
        assertTrue(registry.getEntry("configAcs_MMSC_URL_CONFIG_SETTINGS").validate("k", "https://mmsc.example.com:8080/mms", app));
        assertFalse(registry.getEntry("configAcs_MMSC_URL_CONFIG_SETTINGS").validate("k", "mmsc.example.com", app));
        assertTrue(registry.getEntry("configAcs_IDENTITY_IMPI").validate("k", "310260000000001@ims.example.com", app));
        assertFalse(registry.getEntry("configAcs_IDENTITY_IMPI").validate("k", "310260000000001", app));
        assertTrue(registry.getEntry("configAcs_NETWORK_PCSCF_HOST").validate("k", "pcscf.example.com", app));
        assertTrue(registry.getEntry("configAcs_NETWORK_PCSCF_HOST").validate("k", "10.0.0.1", app));
        assertTrue(registry.getEntry("configAcs_NETWORK_PCSCF_HOST").validate("k", "pcscf.example.com:5060", app));
        assertFalse(registry.getEntry("configAcs_NETWORK_PCSCF_HOST").validate("k", "pcscf example", app));
        assertTrue(registry.getEntry("configAcs_STI").validate("k", "tel:+15551234567", app));
        assertTrue(registry.getEntry("configAcs_STI").validate("k", "+15551234567", app));
        assertFalse(registry.getEntry("configAcs_STI").validate("k", "call me", app));
        assertTrue(registry.getEntry("configAcs_ACTIVATION_EXPIRY").validate("k", "2031-12-31T23:59:59Z", app));
        assertFalse(registry.getEntry("configAcs_ACTIVATION_EXPIRY").validate("k", "31/12/2031", app));
        assertTrue(registry.getEntry("config_emergencyNumber_list").validate("k", "112,911", app));
    }

    /** The configuration document's parms land in the details under their names, and bad values are refused. */
    @Test
    public void configurationDocumentIsParsedAndValidated() throws Exception {
        String doc = "<wap-provisioningdoc><characteristic type=\"VERS\"><parm name=\"version\" value=\"3\"/>"
                + "<parm name=\"validity\" value=\"600\"/></characteristic><characteristic type=\"APPLICATION\">"
                + "<parm name=\"wifiSignalling\" value=\"SIP_TLS\"/><parm name=\"Timer_TR1M\" value=\"40\"/>"
                + "<parm name=\"SMS_Over_IP_Networks_Indication\" value=\"1\"/></characteristic></wap-provisioningdoc>";
        com.selnevan.ello.activation.ConfigurationDetails details = com.selnevan.ello.activation.XmlParser
                .parseConfigurationXml(new java.io.ByteArrayInputStream(doc.getBytes("UTF-8")));
        assertEquals("3", details.activationVersion);
        assertEquals("600", details.activationValidity);
        assertEquals("TLS", details.transport);
        assertTrue(details.wifiSmsEnabled);
        assertEquals(0, details.validateActivationParams(details, true));
        details.rpAckTimer = 50;
        assertEquals(29, details.validateActivationParams(details, true));
    }

    /**
     * The way in from the start, by touch, on a phone of 360 by 740 dp: the operator trial code, the number, its
     * confirmation, the access code, the welcome screen and the screens it leads to. On each screen every shown
     * control must have a size and lie on the screen, and each touch must reach the control it is meant for.
     */
    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void firstStartIsWalkedByTouch() throws Exception {
        Robolectric.buildActivity(MessagesLauncher.class).create();
        Activity activation = next();
        type(activation, R.id.editCode, "opr1");
        tap(activation.findViewById(R.id.btn_operator_trial_continue));
        tap(await(activation, R.id.btn_continue));
        await(activation, R.id.phone_number_edit);
        type(activation, R.id.phone_number_edit, NUMBER);
        tap(activation.findViewById(R.id.btn_number_verify_continue));
        AlertDialog confirm = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        checkScreen(confirm.getWindow().getDecorView());
        tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        await(activation, R.id.ser_act_edit_access_code);
        type(activation, R.id.ser_act_edit_access_code, server.sentCode(NUMBER));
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
        waitFor(() -> a.findViewById(id) != null && a.findViewById(id).isShown());
        checkScreen(a.getWindow().getDecorView());
        return a.findViewById(id);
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
        return v.getId() == View.NO_ID ? v.getClass().getSimpleName() : v.getResources().getResourceEntryName(v.getId());
    }
}
