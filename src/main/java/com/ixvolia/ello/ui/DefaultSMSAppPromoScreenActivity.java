/*
 * Asks the user to make this app the default SMS app, with the message chosen by whether the WFC
 * launch flag is set and by whether the pull-back service is on. The Next button and every resume
 * post messages to a background HandlerThread, and PromoHandler acts on them there. Code 1 stores
 * the preference and requests the default SMS role. Code 2 checks whether the app has become the
 * default and, if so, moves on. Skip and a successful check both navigate to the conversation list
 * or, when launched from WFC, to About, the WiFi calling settings or the HO settings screen. The
 * static promoHandler and the looper field tie the thread to this activity's lifetime.
 */
package com.ixvolia.ello.ui;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.List;

public class DefaultSMSAppPromoScreenActivity extends AppCompatActivity
        implements View.OnClickListener {

    private static final String TAG = "SmartChat:DefaultSMSAppPromoScreenActivity";

    private TextView promoMessageView;

    private TextView nextView;

    private TextView skipView;

    /**
     * Looper of the thread created in startHandlerThread; onDestroy quits it to end that thread.
     */
    private Looper looper;

    /**
     * Read in onCreate to pick the message, then read again on each check because the config value
     * may change in between.
     */
    private boolean launchedFromWfc = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.logWarning(TAG, "onCreate");
        IxvoliaAppUtils.checkDozeModePermissions(SmartChatApplication.getContext());
        // Requested before setContentView, as Android requires window features to be set before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.default_sms_app_promo_screen);
        getSupportActionBar().hide();
        // Must run before any click or resume, because both handle* methods post only when
        // promoHandler is non-null.
        startHandlerThread();
        promoMessageView = (TextView) findViewById(R.id.mTxt_promo_screen_msg);
        skipView = (TextView) findViewById(R.id.mTxt_skip);
        nextView = (TextView) findViewById(R.id.mTxt_next);
        skipView.setOnClickListener(this);
        nextView.setOnClickListener(this);

        IxvoliaAppUtils.setStatusBarColor(DefaultSMSAppPromoScreenActivity.this, getResources().getColor(
                R.color.ColorPrimary));

        launchedFromWfc = Engine.initPlugins().getConfig().getBoolean(
                "LAUNCHED_FROM_WFC_FOR_PROMOSCREEN", NgnConfigKeys.launchedFromWfcForPromoScreen);

        if (!launchedFromWfc) {
            if (RegistrationRulesUtil.isPullBackServiceEnabled()) {
                promoMessageView.setText(getResources().getString(
                        com.ixvolia.ello.R.string.vlr_mode_to_make_phone_calls_and_send_and_receive_txt_over_wifi_make_massaging_your_default_sms_app));
            } else {
                promoMessageView.setText(getResources().getString(
                        com.ixvolia.ello.R.string.scf_mopde_to_send_and_receive_txt_over_wifi_and_cellular_make_massaging_your_default_sms_app));
            }
        } else {
            promoMessageView.setText(getResources().getString(
                    com.ixvolia.ello.R.string.wificaller_launching_vlr_mode_to_make_phone_calls_over_wifi_you_need_to_make_massaging_your_default_sms_app));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Already on the UI thread, so this runs at once; it only posts code 2, and the actual
        // check runs on the background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleDefaultAppCheck();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.mTxt_skip:
            // From WFC, IP calling leads to About flagged as default-SMS, else to the WiFi calling
            // or HO settings screen as the carrier rule decides; either way this screen then
            // finishes.
            if (!launchedFromWfc) {
                Intent intent = new Intent(DefaultSMSAppPromoScreenActivity.this, ConversationLists.class);
                if (intent != null) {
                    AppLog.logDebug(TAG, "launchMainActivity() With NewTask");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AppLog.logVerbose(TAG, "startDialerActivity: " + e);
                    }
                }
            } else {
                if (FeaturesUtil.isIPCallingEnabled()) {
                    AppLog.logDebug(TAG, "IP Calling Enabled");
                    Intent aboutIntent = new Intent(DefaultSMSAppPromoScreenActivity.this,
                            AboutView.class);
                    aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    aboutIntent.putExtra("isDefaultSMSApp", true);
                    startActivity(aboutIntent);
                } else {
                    AppLog.logDebug(TAG, "IP Calling not Enabled");
                    Intent mainIntent = null;
                    if (CarrierRules.getInstance().isWiFiCallingSettingsEnabled()) {
                        mainIntent = new Intent(DefaultSMSAppPromoScreenActivity.this,
                                WiFiCallingSettingsScreen.class);
                    } else {
                        mainIntent = new Intent(DefaultSMSAppPromoScreenActivity.this,
                                HOSettingsScreen.class);
                    }
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);
                }   
            }
            finish();
            break;

        case R.id.mTxt_next:
            handleDefaultAppSelection();
            break;

        default:
            break;
        }
    }

    /**
     * Both branches mark the default-SMS preference as set and commit it, so the user's choice is
     * stored whichever way it went. Only the true branch asks the system for the SMS role.
     */
    private void defaultAppSelected(boolean isDefaultAppSelected) {
        AppLog.logDebug(TAG,
                "defaultAppSelected : isDefaultAppSelected : " + isDefaultAppSelected);
        if (isDefaultAppSelected) {
            Engine.initPlugins().getConfig().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS",
                    true);
            Engine.initPlugins().getConfig().commit();
            TelephonyUtils.requestDefaultSmsApp(DefaultSMSAppPromoScreenActivity.this);
            Engine.initPlugins().getConfig().putBoolean(
                    "NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", true);
        } else {
            Engine.initPlugins().getConfig().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS",
                    true);
            Engine.initPlugins().getConfig().commit();
            RegistrationRulesUtil.onDefaultMessagingDisabled(DefaultSMSAppPromoScreenActivity.this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.logDebug(TAG, "onStop");

        // If another package's activity is on top when this screen stops, every activity in this
        // task affinity is finished.
        boolean isInBackground = isAppInBackground(this);
        if (isInBackground) {
            AppLog.logDebug(TAG, "App entered to background");
            finishAffinity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logDebug(TAG, "onDestroy");
        // Clearing the handler first makes later handle* calls no-ops, then quitting the looper
        // ends the background thread.
        promoHandler = null;
        looper.quit();
    }

    /**
     * Looks at just the top task: an empty list gives false, and so does a top activity from this
     * package.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return !tasks.isEmpty()
                && !tasks.get(0).topActivity.getPackageName().equals(context.getPackageName());
    }

    @Override
    public void onBackPressed() {
        // The superclass finishes this screen, and finishAffinity then also closes the activities
        // below it in the same task.
        super.onBackPressed();
        AppLog.logDebug(TAG, "onBackPressed()");
        finishAffinity();
    }

    private final class PromoHandler extends Handler {
        public PromoHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            AppLog.logDebug(TAG, "handleMessage  msg : " + msg.what);
            switch (msg.what) {
            case 1: // default app selection requested
                defaultAppSelected(true);
                break;
            case 2: // check on resume
                startDefaultSMSAppCheck();
                break;
            default:
                break;
            }
        }
    }

    private static PromoHandler promoHandler = null;

    private void startHandlerThread() {
        AppLog.logWarning(TAG, "Enter startHandlerThread");
        // getLooper blocks until the started thread has prepared its looper, so the handler can be
        // built right away.
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        promoHandler = new PromoHandler(looper);
    }

    private void handleDefaultAppSelection() {
        AppLog.logWarning(TAG, "Enter handleDefaultAppSelection");
        if (promoHandler != null) {
            try {
                Message msg = promoHandler
                        .obtainMessage(1);
                promoHandler.sendMessage(msg);
            } catch (Exception ex) {
                AppLog.logVerbose(TAG,
                        "error in handleDefaultAppSelection: " + ex.getMessage());
            }
        }
    }

    private void handleDefaultAppCheck() {
        AppLog.logWarning(TAG, "Enter handleDefaultAppCheck");
        if (promoHandler != null) {
            try {
                Message msg = promoHandler.obtainMessage(2);
                promoHandler.sendMessage(msg);
            } catch (Exception ex) {
                AppLog.logVerbose(TAG,
                        "error in handleDefaultAppSelection: " + ex.getMessage());
            }
        }
    }

    /**
     * Does nothing unless the SDK is at least 19 and the app is already the default, so the promo
     * stays on screen until then.
     */
    private void startDefaultSMSAppCheck() {
        AppLog.logWarning(TAG, "Enter startDefaultSMSAppCheck");
        launchedFromWfc = Engine.initPlugins().getConfig().getBoolean(
                "LAUNCHED_FROM_WFC_FOR_PROMOSCREEN", NgnConfigKeys.launchedFromWfcForPromoScreen);

        boolean isDefaultApp = TelephonyUtils.isDefaultSmsApp();
        AppLog.logWarning(TAG, "SelneVanUtils.isDefaultMsgApp: " + isDefaultApp);
        if (TelephonyUtils.isSdkAtLeast19()
                && isDefaultApp) {
            AppLog.logWarning(TAG, "onResume Action is required");

            if (!launchedFromWfc) {
                Intent intent = new Intent(DefaultSMSAppPromoScreenActivity.this, ConversationLists.class);
                if (intent != null) {
                    // NEW_TASK with CLEAR_TASK empties the back stack, so back cannot return to
                    // the promo.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    AppLog.logDebug(TAG, "launchMainActivity() With NewTask");
                    try {
                        startActivity(intent);
                        finish();
                    } catch (ActivityNotFoundException e) {
                        AppLog.logVerbose(TAG, "startDialerActivity: " + e);
                    }
                }
            } else {
                if (FeaturesUtil.isIPCallingEnabled()) {
                    AppLog.logDebug(TAG, "IP Calling Enabled");
                    Intent aboutIntent = new Intent(DefaultSMSAppPromoScreenActivity.this,
                            AboutView.class);
                    aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    aboutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    aboutIntent.putExtra("isDefaultSMSApp", true);
                    startActivity(aboutIntent);
                    finish();
                } else {
                    AppLog.logDebug(TAG, "IP Calling not Enabled");
                    Intent mainIntent = null;
                    if (CarrierRules.getInstance().isWiFiCallingSettingsEnabled()) {
                        mainIntent = new Intent(DefaultSMSAppPromoScreenActivity.this,
                                WiFiCallingSettingsScreen.class);
                    } else {
                        mainIntent = new Intent(DefaultSMSAppPromoScreenActivity.this,
                                HOSettingsScreen.class);
                    }
                    startActivity(mainIntent);
                    finish();
                }
            }
        }
    }
}
