/*
 * Decides where a launch of the calling feature should go and then closes itself. onCreate checks
 * in turn for a deactivated app, a blacklisted app, incomplete service activation, missing
 * permissions or whitelisting, an app restart and a pending activation timer, and sends each case
 * to its own screen. Only when none of these applies does it run checkSimState and then
 * checkEngineState3. That step either opens the launch screen at once, or starts the Engine and
 * waits for a state broadcast or a timer alarm. handleEngineStart makes the final choice between
 * the settings screens and activation. The receiver registered while waiting is tracked by
 * receiverRegistered and removed in onDestroy.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ui.ActivationStartActivity;
import com.ixvolia.ello.activation.ui.HandleBlackListActivity;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.device.DeviceProfile;
import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

/**
 * The Interface to receive the notifications from the service. Handle the
 * recieved intent and launches the WifiCallingSettings Screen based on the
 * state the service launched
 */
public class WiFiCallingLauncher extends Activity {

    private static String logTag = "SmartChat:WiFiCallingLauncher";

    /**
     * Set only once engineReceiver is registered, so onDestroy unregisters it only then.
     * Unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    /**
     * Created only on the path where checkEngineState3 has to start the Engine; null otherwise.
     */
    private BroadcastReceiver engineReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        AppLog.logDebug(logTag, "onCreate()");

        super.onCreate(savedInstanceState);
        // Set before any routing, so it holds even on the branches that leave early.
        IxvoliaAppUtils.initialized = true;

        // Stored in a static field of RegistrationRulesUtil so that other code can read it. The
        // NgnConfigKeys value is the default when the key is unset.
        RegistrationRulesUtil.appDeactivated = Engine.initPlugins().getConfig().getBoolean(
                "DEACTIVATE_SC_VOLTE_COEXISTS", NgnConfigKeys.deactivateScVolteCoexists);

        if (RegistrationRulesUtil.appDeactivated == true) {
            AppLog.logDebug(logTag,
                    "Not starting any service as deactivate is set to true due to volte Co-exists");
            Intent returnIntent = new Intent(this, DeactivatedActivity.class);
            startActivity(returnIntent);
            finish();
        } else if (PrefsConfig.Activation.ActivationPolicy.getBlacklistedApp() != ConfigDefaults.appBlacklisted) {
            AppLog.logDebug(logTag, "Display blacklisting screen");
            Intent blacklistingIntent = new Intent(SmartChatApplication.getContext(), HandleBlackListActivity.class);
            startActivity(blacklistingIntent);
            finish();
        } else if (!ServiceActivationUtil.isServiceActivationComplete(SmartChatApplication
                .getInstance())) {
            AppLog.logDebug(logTag,
                    "Starting ActivationStartActivity, Engine is started before");

            Intent launchIntent = new Intent(SmartChatApplication.getContext(),
                    ActivationStartActivity.class);
            Engine.initPlugins().getConfig().putBooleanFlag("LAUNCHED_FROM_WFC_FOR_PROMOSCREEN", true, true);
            launchIntent.putExtra("start_dialer", true);
            // NEW_TASK starts the screen in a task of its own. CLEAR_TOP removes any activities
            // above an existing instance. EXCLUDE_FROM_RECENTS keeps that task out of the recents
            // list.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(launchIntent);
            finish();
        } else if (TelephonyUtils.needsRuntimePermissions() &&
                ((!TelephonyUtils.areAllPermsGranted())
                        || !TelephonyUtils.isAppInWhiteList()
                        || DeviceProfile.getInstance().needsWorkaround())) {
            AppLog.logTrace(logTag,
                    "All permissions are not granted/ App is not in whitelist.");
            IxvoliaAppUtils.showPermissionRequestDozeModeScreen(this, "WiFiCalling");
            finish();
        } else {
            // The restarting case and the pending-timer case both return early. The pending-timer
            // case starts HandleNotificationClick first.
            if (!IxvoliaAppUtils.isAppRestarting() && !IxvoliaAppUtils.hasPendingActivationTimer()) {
                // Restarting takes the toast path. A pending activation timer takes the
                // HandleNotificationClick path, whether or not a restart is also under way.
                IxvoliaAppUtils.initialized = true;
            } else {
                if (!IxvoliaAppUtils.hasPendingActivationTimer()) {
                    AppLog.logDebug(logTag, "App is restarting,Please wait");
                    Toast.makeText(this,R.string.progress_dialog_please_wait, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                } else {
                    AppLog.logDebug(logTag,
                            "Your token value expired. Now, instead of going to WificallingSettings screen, you will need to re-activate again");
                    Intent changeActivity = new Intent(this, HandleNotificationClick.class);
                    startActivity(changeActivity);
                    finish();
                    return;
                }
            }
            // checkSimState may have finished this activity or left a dialog open by the time the
            // status bar colour is set.
            checkSimState();
            IxvoliaAppUtils.setStatusBarColor(this, getResources().getColor(com.sonus.wificalling.R.color.ColorPrimary));
        }
    }

    /**
     * Turns the SIM check result into a route. -1 opens the activation or blacklist screen and
     * finishes. 0 shows a SIM error dialog whose OK button still continues to checkEngineState3.
     * Any other value goes straight to checkEngineState3.
     */
    private void checkSimState() {
        AppLog.logDebug(logTag, "checkStartSimState()");

        int result = TelephonyUtils.performSimCheck(TelephonyUtils.SimCheckType.REGSITRATION_SIM_CHECK,
                CarrierRules.getInstance().getDefaultPlmnList(this));

        if (result == -1) {
            showActivationScreen();
            finish();
        } else if (result == 0) {
            AppLog.logWarning(logTag, "SimState Not Ready");
            // The cast needs DialogFactory to return an AlertDialog; any other type throws
            // ClassCastException.
            AlertDialog alertDialog = (AlertDialog) DialogFactory
                    .createIconButtonDialog(
                            this,
                            android.R.drawable.ic_dialog_alert,
                            R.string.alert_title_simcard_error,
                            R.string.toast_message_simcard_error_1,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppLog.logDebug(logTag, "Nimbus: displayAlertForSimStateNotReady OK");
                                    checkEngineState3();
                                }
                            },
                            android.R.string.ok);

            alertDialog.show();

        } else {
            AppLog.logWarning(logTag, "SimState  Ready..Only do checkEngineState");
            checkEngineState3();
        }

    }

    /**
     * Checks the blacklist again at this point, so a blacklisted app reaches
     * HandleBlackListActivity rather than activation. It does not finish; its caller does that.
     */
    private void showActivationScreen() {
        AppLog.logDebug(logTag, "displayActivationScreen()");
        if (PrefsConfig.Activation.ActivationPolicy.getBlacklistedApp() != ConfigDefaults.appBlacklisted) {
            AppLog.logTrace(logTag, "App BlackListed in WifiCallingLauncher");
            Intent blacklistingIntent = new Intent(this, HandleBlackListActivity.class);
            startActivity(blacklistingIntent);
        } else {
            Intent changeActivity = new Intent(this, ActivationStartActivity.class);
            startActivity(changeActivity);
        }

    }


    /**
     * When MessagesLauncher.isSerActFlag is false, it shows the launch screen directly unless
     * recovery is pending, and finishes. Otherwise it checks the Engine: if already started, it
     * goes straight to handleEngineStart with no intent. If not, it arms the start timer, starts
     * the Engine and waits in engineReceiver for the state event or the timer alarm.
     */
    private void checkEngineState3() {
        AppLog.logDebug(logTag, "checkEngineState()");
        if (!MessagesLauncher.isSerActFlag) {
            AppLog.logDebug(logTag, "MessagesLauncher.isSerActFlag == false");
            if (!RecoveryOptionUI.isRecoveryPending) {
                showLaunchScreen();
            } else {
                AppLog.logDebug(logTag, "Recovery pending after service activation");
            }
            finish();
        } else {
            AppLog.logDebug(logTag, "MessagesLauncher.isSerActFlag == true");

            if (!Engine.initPlugins().isStarted()) {
                AppLog.logTrace(logTag, "Engine not started, start the Engine");
                TimerHandler.getInstance().manageEngineTimerOnLaunch(true, 30000);
                Engine.initPlugins().start();

                engineReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        AppLog.logDebug(logTag, "onReceive()");

                        if (NativeService.ACTION_STATE_EVENT.equals(action)) {
                            AppLog.logDebug(logTag, "ACTION_STATE_EVENT");
                            /* Stop engine launch Timer */
                            stopEngineStartTimer();
                            handleEngineStart(intent);

                        } else if ("com.selnevan.ello.ALARM_ENGINE_NOT_YET_STARTED".equals(action)) {
                            /* Engine call back timer expired. Engine start not received yet. */
                            onEngineStartTimerExpiry();
                        }
                    }
                };

                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(NativeService.ACTION_STATE_EVENT);
                intentFilter.addAction("com.selnevan.ello.ALARM_ENGINE_NOT_YET_STARTED");

                // From Android 13 on, a receiver registered at runtime must say whether it is
                // exported. RECEIVER_NOT_EXPORTED still receives this app's own broadcasts,
                // including the one from sendEngineStartedBroadcast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(engineReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(engineReceiver, intentFilter);
                }
                receiverRegistered = true;

                // Checks again after registering, since a state event sent before the receiver
                // existed would not have reached it. If the Engine is already up, it goes on
                // directly; if not, it arms the timer and calls start again.
                if (Engine.initPlugins().isStarted()) {
                    handleEngineStart(null);
                } else {
                    TimerHandler.getInstance().manageEngineTimerOnLaunch(true, 30000);
                    Engine.initPlugins().start();
                }
            } else {
                handleEngineStart(null);
            }

        }

    }

    /**
     * Receives the state intent when called from the receiver, and null when the Engine was
     * already running. When the SIM is absent or unchanged and activation is complete, it opens
     * the launch screen; otherwise it opens activation with start_dialer set. While recovery is
     * pending, neither screen opens. Every path finishes this activity.
     */
    private void handleEngineStart(Intent intent) {
        AppLog.logDebug(logTag, "handleEngineStart");

        if ((ServiceActivationUtil.isSimAbsent(SmartChatApplication.getInstance()) ||
                ServiceActivationUtil.isSimNotChanged(SmartChatApplication.getInstance())) &&
                        ServiceActivationUtil.isServiceActivationComplete(SmartChatApplication.getInstance())) {
            AppLog.logDebug(logTag, "starting WiFiCalling Settings Screen/About Screen");
            if (!RecoveryOptionUI.isRecoveryPending) {
                if (intent != null) {
                    // Reuses the received broadcast as an explicit service intent. Its action and
                    // extras, such as "started", pass on to NgnRegistrationService.
                    intent.setClass(this, NgnRegistrationService.class);
                    startRegistrationService(this, intent);
                }
                showLaunchScreen();
            } else {
                AppLog.logDebug(logTag, "Recovery pending service activation set false");
            }
            finish();
        } else {
            if (!RecoveryOptionUI.isRecoveryPending) {
                AppLog.logDebug(logTag,
                        "Starting service activation, Engine is started before");
                // Clears the calling notification before activation starts.
                Notifications.clearWiFiCallingNotification();
                Intent launchIntent = new Intent(this, ActivationStartActivity.class);
                Engine.initPlugins().getConfig().putBooleanFlag("LAUNCHED_FROM_WFC_FOR_PROMOSCREEN", true, true);
                launchIntent.putExtra("start_dialer", true);
                startActivity(launchIntent);
            } else {
                AppLog.logDebug(logTag,
                        "Engine is started before: Recovery pending service activation set false ");
            }
            finish();
        }
    }

    private void stopEngineStartTimer() {
        AppLog.logDebug(logTag, "Enter stopEngineStartTimer");
        // The same timer call that armed the start timer, here with false and zero.
        TimerHandler.getInstance().manageEngineTimerOnLaunch(false, 0L);
    }

    /**
     * Static, so it can be called with any Context; it starts the service named in the intent.
     */
    public static void startRegistrationService(final Context context, final Intent intent) {
        AppLog.logDebug(logTag, "Enter startRegistrationService");
        context.startService(intent);
    }

    /**
     * On API 19 and above, when the app is not the default SMS app and pull-back is enabled, the
     * default-SMS promo screen opens. Otherwise CarrierRules chooses between
     * WiFiCallingSettingsScreen and HOSettingsScreen.
     */
    private void showLaunchScreen() {
        AppLog.logDebug(logTag, "showLaunchScreen");

        boolean isPullBackApp = (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils
                .isDefaultSmsApp()) && RegistrationRulesUtil.isPullBackServiceEnabled();
        if (isPullBackApp) {

            Intent defaultAppPromoIntent = new Intent(this, DefaultSMSAppPromoScreenActivity.class);

            Engine.initPlugins().getConfig().putBooleanFlag(
                    "LAUNCHED_FROM_WFC_FOR_PROMOSCREEN", true, true);
            // NEW_TASK lets the promo start in a task of its own, apart from this launcher, which
            // finishes right after.
            defaultAppPromoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(defaultAppPromoIntent);

        } else {

            AppLog.logDebug(logTag,
                    "Pullback not Enabled or not default sms app or version is below kitkat");

            Intent intent = CarrierRules.getInstance()
                    .isWiFiCallingSettingsEnabled() ? new Intent(this,
                    WiFiCallingSettingsScreen.class) : new Intent(this,
                    HOSettingsScreen.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        AppLog.logDebug(logTag, "onResume()");
        // The static flag is cleared before finishing, so one back press from the recovery UI
        // closes only one launcher.
        if (RecoveryOptionUI.isRecoveryUIBackPress) {
            RecoveryOptionUI.isRecoveryUIBackPress = false;
            finish();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logDebug(logTag, "onDestroy()");

        // Only the instance that registered engineReceiver unregisters it, and the flag is reset
        // so this runs once.
        if (receiverRegistered) {
            unregisterReceiver(engineReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Called when the Engine start call back timer expires.
     */
    public void onEngineStartTimerExpiry() {
        AppLog.logWarning(logTag, "Enter onEngineStartTimerExpiry");
        // Reached from the timer alarm that engineReceiver listens for, since the state event did
        // not arrive in time.
        if (Engine.initPlugins().isStarted()) {
            // Engine has started meanwhile. Send a broadcast as if it was received.
            AppLog.logWarning(logTag, "Engine started hence sending broadcast");
            // The receiver handles this broadcast like a real state event: it stops the timer and
            // calls handleEngineStart.
            sendEngineStartedBroadcast();
        } else {
            // Display Engine Start error and exit.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // The dialog cannot be cancelled, so OK is the only way out. It finishes this activity
            // and terminates the app.
            alertDialogBuilder.setTitle(R.string.engine_error_title)
                    .setMessage(R.string.engine_error_msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            dialog.dismiss();
                            IxvoliaAppUtils.terminateApp(WiFiCallingLauncher.this, false, false);
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Send a custom intent to ourselves notifying that the Engine was started.
     */
    private void sendEngineStartedBroadcast() {
        AppLog.logDebug(logTag, " sendEngineStartedBroadcast : ");
        final Intent intent = new Intent(NativeService.ACTION_STATE_EVENT);
        intent.putExtra("started", true);
        AppContext.getContext().sendBroadcast(intent);
    }

}
