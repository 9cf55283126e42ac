/*
 * Explains to the user which prerequisite is still missing: runtime permissions, a write-settings
 * grant that the device profile requires, or exemption from battery optimization. The single
 * continue button sends the user off to grant it. onCreate picks the first unmet prerequisite in
 * that order and fills the title, message and button text. onClick either requests permissions or
 * opens a system settings screen, first setting an awaiting flag that onResume reads on return to
 * recheck and refresh the text or move on. Once everything is met, checkStartSimState runs a SIM
 * check and then checkEngineState, which may start the engine and wait for a state broadcast
 * before handleEngineStart picks the next screen.
 */
package com.ixvolia.ello.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.ixvolia.ello.activation.ui.ActivationStartActivity;
import com.ixvolia.ello.activation.ui.HandleBlackListActivity;
import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.device.DeviceProfile;
import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.CarrierConfig;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.List;

/**
 * The activity is its own click listener, so the continue button's taps arrive in onClick below.
 */
public class AppPermissionsDozeModeRequestScreen extends Activity implements View.OnClickListener {

    private static final String TAG = "SmartChat:AppPermissionsDozeModeRequestScreen";
    
    /**
     * Static, so it is shared by every instance: it is set true at the end of onCreate and cleared
     * in onDestroy. A second instance being destroyed clears it even while another instance is
     * still alive.
     */
    public static boolean isActive = false;

    /**
     * Never null, because getString is called with an empty default. An empty value or "Messages"
     * (any case) leads to the conversation-list path; any other value leads to the promo or
     * settings screens.
     */
    private String launchType = "";
    /**
     * Guards onDestroy so unregisterReceiver runs only after registerReceiver; unregistering a
     * receiver that was never registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    /**
     * Created only in checkEngineState, when the engine has to be started and this screen must
     * wait for its state broadcast.
     */
    private BroadcastReceiver stateReceiver;
    /**
     * Assigned in checkEngineState and checkStartSimState; handleEngineStart dismisses it and
     * nulls it once the engine reports.
     */
    private Dialog progressDialog;
    
    private TextView titleView = null;
    private TextView messageView = null;
    private Button continueButton = null;
    
    /**
     * Set in onClick just before a settings screen is launched, and not cleared anywhere shown, so
     * every later onResume of this instance repeats the check.
     */
    private boolean awaitingBatterySettings = false;
    private boolean awaitingWriteSettings = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.info(TAG,"onCreate Enter");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_permissions_doze_mode_request_screen);
        // Extras are null when the launching intent carried none; launchType then stays empty and
        // is treated like "Messages".
        final Bundle extras = getIntent().getExtras();
        if(extras != null) {
            launchType = extras.getString("LaunchType", "");
        }

        AppLog.debug(TAG, "LaunchType : " + launchType);
        titleView = (TextView) findViewById(R.id.permissions_doze_mode_request_title);
        messageView = (TextView) findViewById(R.id.permissions_doze_mode_request_message);
        // Reset to zero here; the write-settings and whitelist branches below re-apply a 20-pixel
        // left padding.
        messageView.setPadding(0, 0, 0, 0);
        continueButton = (Button) findViewById(R.id.permissions_doze_mode_request_btn_continue);

        List<String> missingPermissions = TelephonyUtils.getDeniedPermissions();

        CarrierConfig cr = AppLibRegistry.getCarrierConfig();

        // The checks run in a fixed order (permissions, then write settings, then whitelist), so
        // only the first unmet prerequisite is shown. For example, with permissions granted but no
        // whitelist entry, the doze-mode text appears.
        if(missingPermissions.size() > 0) {
            AppLog.warn(TAG, "All permissions are not granted");
            titleView.setText(com.ixvolia.ello.R.string.permissions_request_title);
            if (cr.isMessagingSupported()) {
                messageView.setText(com.ixvolia.ello.R.string.permissions_request_message);
            } else {
                messageView.setText(com.ixvolia.ello.R.string.permissions_request_message_voice_only);
            }

            // The registration status is recorded only while the service is active, so an
            // unactivated install leaves it untouched.
            if(ServiceActivationUtil.isServiceActive(AppContext.getContext())) {
                RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegistrationStatus.STATUS_APP_PERMISSIONS_DENIED);
            }
        } else {
            // Devices that need the workaround get the write-settings text, and the button label
            // changes so a tap opens ACTION_MANAGE_WRITE_SETTINGS in onClick.
            if (DeviceProfile.getInstance().needsWorkaround()) {
                AppLog.info(TAG, "Need WRITE_SETTINGS permission");
                titleView.setText(com.ixvolia.ello.R.string.permissions_request_title_write_settings);
                messageView.setPadding(20, 0, 0, 0);
                messageView.setText(com.ixvolia.ello.R.string.permissions_request_message_write_settings);
                continueButton.setText(com.ixvolia.ello.R.string.activation_protected_button_settings);

                if(ServiceActivationUtil.isServiceActive(AppContext.getContext())) {
                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegistrationStatus.STATUS_APP_PERMISSIONS_DENIED);
                }
            } else if (!TelephonyUtils.isAppInWhiteList()) { //App is not in Whitelist
                AppLog.warn(TAG, "App is not in Whitelist");
                titleView.setText(com.ixvolia.ello.R.string.doze_mode_request_title);
                messageView.setPadding(20, 0, 0, 0);

                // Build.MANUFACTURER is trimmed before the case-insensitive compare, so padded
                // values still match. On this manufacturer from API 23, the button opens the
                // high-power app list instead of the standard ignore-optimization request.
                if ("Huawei".equalsIgnoreCase(Build.MANUFACTURER.trim())
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (cr.isMessagingSupported()) {
                        messageView.setText(com.ixvolia.ello.R.string.huawei_battery_optimization);
                    } else {
                        messageView.setText(com.ixvolia.ello.R.string.huawei_battery_optimization_voice_only);
                    }
                    continueButton.setText(com.ixvolia.ello.R.string.activation_protected_button_settings);
                } else {
                    if (cr.isMessagingSupported()) {
                        messageView.setText(com.ixvolia.ello.R.string.doze_mode_request_message);
                    } else {
                        messageView.setText(com.ixvolia.ello.R.string.doze_mode_request_message_voice_only);
                    }
                }

                if(ServiceActivationUtil.isServiceActive(AppContext.getContext())) {
                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegistrationStatus.STATUS_APP_NOT_IN_WHITELIST);
                }
            } else {
                // Everything is already satisfied, so the screen closes. finish() does not return
                // early, so the listener and isActive below are still set.
                AppLibRegistry.callbacks.release();
                finish();
            }
        }

        continueButton.setOnClickListener(this);
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.info(TAG, "onPause");
    }

    /**
     * Also runs right after onCreate. With both awaiting flags false it only logs, so the text
     * chosen in onCreate stays.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppLog.info(TAG, "onResume");
        CarrierConfig cr = AppLibRegistry.getCarrierConfig();
        // After the write-settings screen, the whole remaining chain is rechecked, because the
        // user may have left without granting. The button, disabled in onClick, is re-enabled
        // whenever text is shown again.
        if (awaitingWriteSettings) {
            if (DeviceProfile.getInstance().needsWorkaround()) {
                titleView.setText(com.ixvolia.ello.R.string.permissions_request_title_write_settings);
                messageView.setText(com.ixvolia.ello.R.string.permissions_request_message_write_settings);
                continueButton.setText(com.ixvolia.ello.R.string.activation_protected_button_settings);

                continueButton.setEnabled(true);
            } else if (!TelephonyUtils.isAppInWhiteList()) { //App is not in Whitelist
                AppLog.info(TAG, "App is not in Whitelist. Add to whitelist");
                titleView.setText(com.ixvolia.ello.R.string.doze_mode_request_title);
                messageView.setPadding(20, 0, 0, 0);
                continueButton.setEnabled(true);

                if ("Huawei".equalsIgnoreCase(Build.MANUFACTURER.trim())
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (cr.isMessagingSupported()) {
                        messageView.setText(com.ixvolia.ello.R.string.huawei_battery_optimization);
                    } else {
                        messageView.setText(com.ixvolia.ello.R.string.huawei_battery_optimization_voice_only);
                    }
                    continueButton.setText(com.ixvolia.ello.R.string.activation_protected_button_settings);
                } else {
                    if (cr.isMessagingSupported()) {
                        messageView.setText(com.ixvolia.ello.R.string.doze_mode_request_message);
                    } else {
                        messageView.setText(com.ixvolia.ello.R.string.doze_mode_request_message_voice_only);
                    }
                }

                if(ServiceActivationUtil.isServiceActive(AppContext.getContext())) {
                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegistrationStatus.STATUS_APP_NOT_IN_WHITELIST);
                }
            } else {
                // Both write settings and the whitelist are now satisfied, so the flow continues
                // to the SIM check and this screen closes.
                checkStartSimState();
                finish();
            }
        } else if (awaitingBatterySettings) {
            if (TelephonyUtils.isAppInWhiteList()) { // App added to Whitelist
                checkStartSimState();
                finish();
            } else if ("Huawei".equalsIgnoreCase(Build.MANUFACTURER.trim())
                       && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (cr.isMessagingSupported()) {
                    messageView.setText(com.ixvolia.ello.R.string.huawei_battery_optimization);
                } else {
                    messageView.setText(com.ixvolia.ello.R.string.huawei_battery_optimization_voice_only);
                }
                continueButton.setText(com.ixvolia.ello.R.string.activation_protected_button_settings);
                continueButton.setEnabled(true);
            } else {
                if (cr.isMessagingSupported()) {
                    messageView.setText(com.ixvolia.ello.R.string.doze_mode_request_message);
                } else {
                    messageView.setText(com.ixvolia.ello.R.string.doze_mode_request_message_voice_only);
                }
                // Outside the manufacturer case, the label goes back to the plain continue text,
                // since no settings list is opened directly.
                continueButton.setText(com.ixvolia.ello.R.string.str_btn_continue);
                continueButton.setEnabled(true);
            }
        }
    }

    private void displayActivationScreen() {
        AppLog.info(TAG, "displayActivationScreen()");
        // Any blacklist value that differs from the configured default counts as blacklisted and
        // leads to HandleBlackListActivity; otherwise activation starts.
        if (PrefsConfig.Activation.ActivationPolicy.getBlacklistedApp() != ConfigDefaults.appBlacklisted) { // App is blacklisted
            AppLog.warn(TAG, "App BlackListed in MessageLauncher");
            Intent intent = new Intent(this, HandleBlackListActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ActivationStartActivity.class);
            startActivity(intent);
        }
    }
    
    /**
     * A thin static wrapper over Context.startService, so it can be called with any context,
     * including the receiver path below.
     */
    public static void startRegistrationService(Context c, Intent i) {
        AppLog.info(TAG, "Enter startRegistrationService");
        c.startService(i);
    }

    /**
     * Called from the state receiver with the broadcast intent, or with null when the engine is
     * already running. Every path ends in finish().
     */
    private void handleEngineStart(Intent i) {

        AppLog.info(TAG, "handleEngineStart");

        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Treated as not activated when activation is incomplete or the service is inactive;
        // either case restarts activation with start_dialer set.
        boolean wfcNotActivated = !ServiceActivationUtil.isServiceActivationComplete(SmartChatApplication.getInstance())
                                  || !ServiceActivationUtil.isServiceActive(SmartChatApplication.getInstance());

        if (wfcNotActivated) {
            AppLog.info(TAG, "Action state event Starting service activation, from MessagesLauncher");
            Intent messageIntent = new Intent(this, ActivationStartActivity.class);
            messageIntent.putExtra("start_dialer", true);
            startActivity(messageIntent);
        } else if (!ServiceActivationUtil.isActivationInProgress(SmartChatApplication.getInstance())) {
            AppLog.info(TAG, "starting conversationlists");
            if(!RecoveryOptionUI.isRecoveryPending) {

                // Only a real broadcast is forwarded. Its class is re-targeted to
                // NgnRegistrationService, so the service receives the same action and extras.
                if(i != null) {
                    i.setClass(this, NgnRegistrationService.class);
                    startRegistrationService(this, i);
                }

                CarrierConfig cr = AppLibRegistry.getCarrierConfig();
                // A null carrier config is handled like a carrier without messaging and falls
                // through to the settings screens.
                if(cr != null && cr.isMessagingSupported()) { // Messaging is supported
                    // For example, launchType "Settings" takes this branch, while "messages" or ""
                    // take the else branch.
                    if (!launchType.equalsIgnoreCase("Messages") && !launchType.equals("")) {
                        // Unlike the else branch, this path shows the promo only if the promo
                        // screen is also enabled. The flag written next is true here and false
                        // below, recording which entry path reached the promo.
                        if(RegistrationRulesUtil.isPullBackServiceEnabled() && !TelephonyUtils.isDefaultSmsApp()
                                && RegistrationRulesUtil.isPromoScreenEnabled()) {
                            Intent intent = new Intent(this, DefaultSMSAppPromoScreenActivity.class);
                            Engine.initPlugins().getConfig().putBooleanFlag("LAUNCHED_FROM_WFC_FOR_PROMOSCREEN", true, true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            AppLog.info(TAG, "Pullback not Enabled or not default sms app or version is below kitkat");
                            if (com.ixvolia.ello.carrier.CarrierRules.getInstance().isWiFiCallingSettingsEnabled()) {
                                Intent wificallingSettings = new Intent(this, WiFiCallingSettingsScreen.class);
                                startActivity(wificallingSettings);
                            } else {
                                Intent hOsettings = new Intent(this, HOSettingsScreen.class);
                                startActivity(hOsettings);
                            }
                        }
                    } else {
                        if(RegistrationRulesUtil.isPullBackServiceEnabled() && !TelephonyUtils.isDefaultSmsApp()) { // PullBack is Enabled and not the default SMS app
                            Intent intent = new Intent(this, DefaultSMSAppPromoScreenActivity.class);
                            Engine.initPlugins().getConfig().putBooleanFlag("LAUNCHED_FROM_WFC_FOR_PROMOSCREEN", false, true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            Intent conversationListIntent = new Intent(this, ConversationLists.class);
                            conversationListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            conversationListIntent.putExtra("value", true);
                            startActivity(conversationListIntent);
                        }
                    }
                } else { // Messaging is not enabled for this carrier, launch WFC Settings
                    AppLog.debug(TAG, "Messaging is not supported since opening WFC settings");
                    if (com.ixvolia.ello.carrier.CarrierRules.getInstance().isWiFiCallingSettingsEnabled()) {
                        Intent wificallingSettings = new Intent(this, WiFiCallingSettingsScreen.class);
                        startActivity(wificallingSettings);
                    } else {
                        Intent hOsettings = new Intent(this, HOSettingsScreen.class);
                        startActivity(hOsettings);
                    }
                }
            } else {
                AppLog.info(TAG, "Recovery pending do not launch CLV");
            }
        }
        // Reached after every branch above, including the recovery-pending and
        // activation-in-progress cases.
        finish();
    }


    /**
     * Passing false with 0 cancels the launch timer that checkEngineState started with true and
     * 30000.
     */
    private void stopEngineStartTimer() { //Engine came up, stop the timer
        AppLog.info(TAG, "Enter stopEngineStartTimer");
        TimerHandler.getInstance().manageIpcEngineTimerOnLaunch(false, 0L);
    }

    /**
     * When MessagesLauncher.isSerActFlag is false, the engine is not touched and the next screen
     * is chosen directly. Otherwise the engine must be running before handleEngineStart routes
     * onward.
     */
    private void checkEngineState() {
        AppLog.info(TAG, "checkEngineState()");
        if(!MessagesLauncher.isSerActFlag){
            if(!RecoveryOptionUI.isRecoveryPending) {
                if(RegistrationRulesUtil.isPullBackServiceEnabled() && !TelephonyUtils.isDefaultSmsApp()) { // PullBack is Enabled and not the default SMS app
                    Intent intent = new Intent(this, DefaultSMSAppPromoScreenActivity.class);
                    Engine.initPlugins().getConfig().putBooleanFlag("LAUNCHED_FROM_WFC_FOR_PROMOSCREEN", false, true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Intent intent;
                    // Empty or "Messages" goes to the conversation list; any other launch type
                    // goes straight to WiFiCallingSettingsScreen, without the carrier check that
                    // handleEngineStart makes.
                    if(launchType.equalsIgnoreCase("Messages") || launchType.equals("")){
                        intent = new Intent(this, ConversationLists.class);
                    } else {
                        intent = new Intent(this, WiFiCallingSettingsScreen.class);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else {
                AppLog.info(TAG, "Recovery pending after service activation");
            }
            finish();
        } else {
            // The engine is down, so a progress dialog is shown, the launch timer is armed and the
            // engine is started. The screen then waits for ACTION_STATE_EVENT.
            if (!Engine.initPlugins().isStarted()) {
                AppLog.debug(TAG, "Engine not started, start the Engine");
                progressDialog = DialogFactory.createProgressDialog(this,
                        getString(com.ixvolia.ello.R.string.progress_dialog_please_wait));
                AppLog.debug(TAG, "Show Please Wait Progress Dialog ");
                progressDialog.show();

                TimerHandler.getInstance().manageIpcEngineTimerOnLaunch(true, 30000);
                Engine.initPlugins().start();
                // Matches only ACTION_STATE_EVENT and ignores any other action, then hands the
                // broadcast intent on so handleEngineStart can forward it to the registration
                // service.
                stateReceiver = new BroadcastReceiver() {
                    public void onReceive(Context ctxt, Intent i) {
                        final String action = i.getAction();
                        AppLog.info(TAG, "onReceive()");
                        if (NativeService.ACTION_STATE_EVENT.equals(action)) {
                            AppLog.info(TAG, "ACTION_STATE_EVENT");
                            //  Stop the Engine start timer before proceeding with further processing.
                            stopEngineStartTimer();
                            handleEngineStart(i);
                        }
                    }
                };

                // Listen for engine state events
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(NativeService.ACTION_STATE_EVENT);
                // The flagged overload is used from API 33. RECEIVER_NOT_EXPORTED means only
                // broadcasts from this app reach the receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(stateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(stateReceiver, intentFilter);
                }
                // Set right after registering, so onDestroy unregisters exactly once.
                receiverRegistered = true;

                // Checked again after registration. If the engine came up before the receiver
                // existed, its broadcast would be missed, so the screen proceeds with a null
                // intent instead of waiting.
                if (Engine.initPlugins().isStarted()) {
                    handleEngineStart(null);
                } else {
                    TimerHandler.getInstance().manageIpcEngineTimerOnLaunch(true, 30000);
                    Engine.initPlugins().start();
                }
            } else {
                // The engine is already running, so there is no dialog, timer or receiver, and
                // routing happens at once.
                handleEngineStart(null);
            }
        }
    }

    /**
     * Runs the registration SIM check against the carrier's default PLMN list. A result of -1
     * opens the activation or blacklist screen, 0 shows an alert, and any other value goes
     * straight to checkEngineState.
     */
    private void checkStartSimState() {
        AppLog.info(TAG, "checkStartSimState()");
        int rc = TelephonyUtils.performSimCheck(TelephonyUtils.SimCheckType.REGSITRATION_SIM_CHECK,
                com.ixvolia.ello.carrier.CarrierRules.getInstance().getDefaultPlmnList(this));

        if (rc == -1) {
            displayActivationScreen();
            finish();
        } else if (rc == 0) {
            AppLog.error(TAG, "SimState Not Ready");
            // Runs when the user taps OK on the SIM alert, so the engine check is delayed until
            // the alert is acknowledged.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppLog.info(TAG, "Kineto: displayAlertForSimStateNotReady OK");
                    checkEngineState(); // Check engine state and proceed accordingly
                }
            };
            
            progressDialog = DialogFactory.createProgressDialog(this,
                    getString(com.ixvolia.ello.R.string.progress_dialog_please_wait));
            if(!progressDialog.isShowing()){
                // An alert icon dialog with a single OK button wired to the listener above. This
                // screen does not finish on this path, so the alert keeps its host.
                final AlertDialog dialog = (AlertDialog) DialogFactory.createIconButtonDialog(this,
                        android.R.drawable.ic_dialog_alert,
                        com.ixvolia.ello.R.string.alert_title_simcard_error,
                        com.ixvolia.ello.R.string.toast_message_simcard_error_1, listener,
                        android.R.string.ok);
    
                AppLog.debug(TAG, "Show Please Wait Progress Dialog ");
                dialog.show();
            }
        } else {
            AppLog.debug(TAG, "SimState  Ready..Only do checkEngineState");
            checkEngineState();
        }
    }

    /**
     * Handles only request code 124, the code onClick passes to requestPermissions; any other code
     * goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
                                           final int[] grantResults) {
        switch (requestCode) {
            case 124: {
                AppLog.info(TAG, "onRequestPermissionsResult");
                // Re-enables the button that onClick disabled before the request, whatever the
                // outcome.
                continueButton.setEnabled(true);

                // Permission state is re-queried through TelephonyUtils instead of reading
                // grantResults, so a denial anywhere sends the user to AppPermissionsDeniedScreen
                // below.
                if (TelephonyUtils.areAllPermsGranted()) {
                    if (DeviceProfile.getInstance().needsWorkaround()) {
                        AppLog.info(TAG, "Need WRITE_SETTINGS permission");
                        titleView.setText(com.ixvolia.ello.R.string.permissions_request_title_write_settings);
                        messageView.setPadding(20, 0, 0, 0);
                        messageView.setText(com.ixvolia.ello.R.string.permissions_request_message_write_settings);
                        continueButton.setText(com.ixvolia.ello.R.string.activation_protected_button_settings);
                    } else if (!TelephonyUtils.isAppInWhiteList()) { //App is not in Whitelist
                        AppLog.info(TAG, "App is not in Whitelist. Add to whitelist");
                        titleView.setText(com.ixvolia.ello.R.string.doze_mode_request_title);
                        messageView.setPadding(20, 0, 0, 0);

                        CarrierConfig cr = AppLibRegistry.getCarrierConfig();

                        if ("Huawei".equalsIgnoreCase(Build.MANUFACTURER.trim())
                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (cr.isMessagingSupported()) {
                                messageView.setText(com.ixvolia.ello.R.string.huawei_battery_optimization);
                            } else {
                                messageView.setText(com.ixvolia.ello.R.string.huawei_battery_optimization_voice_only);
                            }
                            continueButton.setText(com.ixvolia.ello.R.string.activation_protected_button_settings);
                        } else {
                            if (cr.isMessagingSupported()) {
                                messageView.setText(com.ixvolia.ello.R.string.doze_mode_request_message);
                            } else {
                                messageView.setText(com.ixvolia.ello.R.string.doze_mode_request_message_voice_only);
                            }
                        }

                        if(ServiceActivationUtil.isServiceActive(AppContext.getContext())) {
                            RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegistrationStatus.STATUS_APP_NOT_IN_WHITELIST);
                        }
                    } else {
                        checkStartSimState(); //Do not call super. Handled here
                        finish();
                    }
                } else {
                    // At least one permission is still denied. The denied screen opens in a new
                    // task and this screen closes.
                    Intent i = new Intent(this, AppPermissionsDeniedScreen.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Without the flag, unregisterReceiver would throw when checkEngineState never registered
        // stateReceiver.
        if (receiverRegistered) {
            unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }
        isActive = false;
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.permissions_doze_mode_request_btn_continue : {
                // Disabled to block repeated taps while a request or settings screen is pending;
                // onResume or onRequestPermissionsResult enables it again.
                continueButton.setEnabled(false);

                List<String> permissionsDeniedList = TelephonyUtils.getDeniedPermissions();

                AppLog.info(TAG, "permissionsDeniedList.size() : "
                        + permissionsDeniedList.size());
                // The same priority order as onCreate: denied permissions first, then write
                // settings, then the whitelist.
                if (permissionsDeniedList.size() > 0) {
                    String[] permission = permissionsDeniedList
                            .toArray(new String[permissionsDeniedList.size()]);
                    requestPermissions(permission, 124);
                } else if (DeviceProfile.getInstance().needsWorkaround()) {
                    try {
                        // The flag is set before startActivity, so onResume rechecks on return; if
                        // the launch throws, the screen finishes instead.
                        awaitingWriteSettings = true;
                        startActivity(createWriteSettingsIntent());
                    } catch (Exception e) {
                        AppLog.exception(TAG, "Can't start manage write settings activity", e);
                        finish();
                    }
                } else if (!TelephonyUtils.isAppInWhiteList()) {
                    if ("Huawei".equalsIgnoreCase(Build.MANUFACTURER.trim())
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            awaitingBatterySettings = true;
                            // Opens the high-power app list directly through an explicit
                            // component; a failure to start it finishes the screen.
                            startActivity(createHighPowerSettingsIntent());
                        } catch (Exception e) {
                            AppLog.exception(TAG,
                                    "Can't start battery optimize list settings activity", e);
                            finish();
                        }
                    } else {
                        awaitingBatterySettings = true;
                        // Asks the system to exempt this package from battery optimization, naming
                        // the package through a package: URI.
                        Intent dozeIntent = new Intent();
                        dozeIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        dozeIntent.setData(Uri.parse("package:" + this.getPackageName()));
                        // resolveActivity is checked first, so when nothing handles the request
                        // the general optimization list opens instead.
                        if (dozeIntent.resolveActivity(this.getPackageManager()) != null) {
                            try {
                                this.startActivity(dozeIntent);
                            } catch (ActivityNotFoundException ex) {
                                AppLog.exception(TAG, "ActivityNotFoundException :", ex);
                                startActivity(new Intent(
                                        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                            }
                        } else {
                            AppLog.error(TAG,
                                    "No Activity found to handle Intent ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                            try {
                                startActivity(new Intent(
                                        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                            } catch (Exception e) {
                                AppLog.exception(TAG,
                                        "Can't start battery optimize list settings activity", e);
                                finish();
                            }
                        }
                    }
                } else {
                    // Nothing is missing, so the flow continues to the SIM check and this screen
                    // closes.
                    checkStartSimState();
                    finish();
                }
            } break;

            default :
        }
    }

    /**
     * Targets one settings activity by explicit component name, adds the package URI for this app,
     * and uses FLAG_ACTIVITY_NEW_TASK. startActivity throws if the component is missing, which
     * onClick catches.
     */
    private Intent createHighPowerSettingsIntent() {
        Intent highPwrIntent = new Intent(android.content.Intent.ACTION_MAIN);
        highPwrIntent.setComponent(new ComponentName("com.android.settings",
                "com.android.settings.Settings$HighPowerApplicationsActivity"));
        highPwrIntent.setData(Uri.parse("package:" + getPackageName()));
        highPwrIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return highPwrIntent;
    }

    /**
     * The package: URI scopes the system write-settings screen to this app, so the user sees only
     * this app's toggle.
     */
    private Intent createWriteSettingsIntent() {
        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        writeSettingsIntent.setData(Uri.parse("package:" + getPackageName()));
        return writeSettingsIntent;
    }
}
