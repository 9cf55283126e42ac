/*
 * Entry activity for messaging that decides where the user goes and starts the engine when needed.
 * onCreate applies a series of gates in order, and the first match wins: deactivation, blacklist,
 * incomplete activation, runtime permissions or whitelist, app restart, and pending recovery.
 * Otherwise it runs checkStartSimState2, which leads to checkEngineState2 and then
 * handleEngineStart, and it also serves SENDTO sms and smsto intents. Engine start is
 * asynchronous: a receiver waits for NativeService.ACTION_STATE_EVENT, stops the 30-second IPC
 * timer and calls handleEngineStart. The receiver is unregistered in onDestroy. progressDialog and
 * receiverRegistered are shared across these steps.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.sonus.wificalling.R;
import com.ixvolia.ello.activation.ui.ActivationStartActivity;
import com.ixvolia.ello.activation.ui.HandleBlackListActivity;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.ixvolia.ello.configuration.keys.PrefsConfig.Activation.ActivationPolicy;
import com.ixvolia.ello.device.DeviceProfile;
import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.LinkedHashSet;

/**
 * Start messaging activity
 */
public class MessagesLauncher extends Activity {

    private static String TAG = "SmartChat:MessagesLauncher";
    /**
     * Public and static, so other classes can change it; here it is only read, in
     * checkEngineState2. When true the engine path runs; when false the conversation list or the
     * default-SMS promo opens directly.
     */
    public static boolean isSerActFlag = true;
    /**
     * Created only when checkEngineState2 has to start the engine, so in most launches it stays
     * null.
     */
    private BroadcastReceiver engineStateReceiver;
    /**
     * Guards onDestroy, because unregisterReceiver throws IllegalArgumentException for a receiver
     * that was never registered.
     */
    private boolean receiverRegistered = false;
    /**
     * Shared by the SIM check, the engine check and handleEngineStart; onStop and
     * handleEngineStart dismiss it and reset it to null.
     */
    private Dialog progressDialog;

    @Override
    public void onStop() {
        super.onStop();
        // Nulling the field after dismissing makes the later null check in handleEngineStart skip
        // a dialog that is already gone.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logDebug(TAG, "onCreate()");
        IxvoliaAppUtils.initialized = false;
        final NgnPreferences prefs = Engine.initPlugins().getConfig();
        // When the preference is absent, the default comes from NgnConfigKeys; the result is
        // stored in a static so other code can read the deactivated state.
        RegistrationRulesUtil.appDeactivated = prefs.getBoolean(
                "DEACTIVATE_SC_VOLTE_COEXISTS", NgnConfigKeys.deactivateScVolteCoexists);
        if(RegistrationRulesUtil.appDeactivated){
            AppLog.logDebug(TAG, "doInBackground , not starting any service as deactivate is set to true due to volte Co-exists. ");
            startActivity(new Intent(MessagesLauncher.this, DeactivatedActivity.class));
            finish();
        }
        else if (ActivationPolicy.getBlacklistedApp() != ConfigDefaults.appBlacklisted) {
            AppLog.logDebug(TAG, "Display blacklisting screen");
            final Intent intentActivationStart = new Intent(SmartChatApplication.getContext(),HandleBlackListActivity.class);
            startActivity(intentActivationStart);
            finish();
        } else {
            final Intent intentLauncher = getIntent();
            // Incomplete activation sends the user to ActivationStartActivity in a new task that
            // is cleared to the top and kept out of recents; start_dialer is set true.
            if (!ServiceActivationUtil.isServiceActivationComplete(SmartChatApplication.getInstance()))
            {
                AppLog.logWarning(TAG, "Action state event Starting ActivationStartActivity, from MessagesLauncher");
                final Intent intent = new Intent(SmartChatApplication.getContext(), ActivationStartActivity.class);
                intent.putExtra("start_dialer",true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                finish();
            }
            else if(TelephonyUtils.needsRuntimePermissions() && (!(TelephonyUtils.areAllPermsGranted())|| !(TelephonyUtils.isAppInWhiteList()) || DeviceProfile.getInstance().needsWorkaround()))
            {
                AppLog.logTrace(TAG, "All permissions are not granted/ App is not in whitelist.");

                IxvoliaAppUtils.showPermissionRequestDozeModeScreen(this,"Messages");
                finish();
            } else if (IxvoliaAppUtils.isAppRestarting()) {
                AppLog.logDebug(TAG, "App is restarting,Please wait");
                Toast.makeText(this, com.ixvolia.ello.R.string.progress_dialog_please_wait, Toast.LENGTH_SHORT).show();
                finish();
            } else if (RecoveryOptionUI.isRecoveryPending) {
                // No finish() on this path, so the launcher stays open while RecoveryOptionUI asks
                // the user; onResume later closes it if recovery ends with a back press.
                RecoveryOptionUI.askUser();
            } else {
                // The SIM check may already launch another screen or finish this activity, but
                // onCreate still goes on to the token check and the SENDTO handling below.
                checkStartSimState2();
                // A token flag that is missing counts as not expired.
                boolean isTokenValueExpired = prefs.getBoolean(NgnConfigKeys.flagTokenExpiredKey, false);
                if(!isTokenValueExpired) {
                    if (android.os.Build.VERSION.SDK_INT > 9) {
                        // permitAll lifts StrictMode's thread checks for the calling thread, which
                        // here is the main thread.
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                    }
                    // While this activity has focus, the hardware volume keys adjust the
                    // voice-call stream.
                    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                    AppLog.logDebug(TAG, "intent : "+intentLauncher + " action : "+intentLauncher.getAction());
                    if(intentLauncher != null)
                    {
                        if(intentLauncher.getAction() != null)
                        {
                            // Only SENDTO intents with an sms or smsto scheme lead to a
                            // conversation screen; any other action falls through without opening
                            // one.
                            if(intentLauncher.getAction().equalsIgnoreCase(Intent.ACTION_SENDTO))
                            {
                                String scheme = intentLauncher.getData().getScheme();
                                AppLog.logDebug(TAG, "scheme : "+scheme);
                                if(scheme.equalsIgnoreCase("sms") || scheme.equalsIgnoreCase("smsto"))
                                {
                                    // stripSeparators drops formatting characters and keeps
                                    // dialable ones, e.g. "+1 555-0100" becomes "+15550100".
                                    String phoneNumber=PhoneNumberUtils.stripSeparators(intentLauncher.getData().getSchemeSpecificPart());
                                    AppLog.logDebug(TAG, "phoneNumber : "+phoneNumber);
                                    Intent intentConvDetail = null;
                                    // contactId stays -1 when findContact returns null, so the
                                    // contact_id extra is left out below.
                                    int contactId = -1;
                                    int threadId;
                                    final NgnContact contact = Engine.initPlugins().getCallSettings().findContact(phoneNumber);
                                    LinkedHashSet<NgnPhoneNumber> phoneNoList = new LinkedHashSet<NgnPhoneNumber>();
                                    NgnPhoneNumber needObject = new NgnPhoneNumber(phoneNumber);
                                    phoneNoList.add(needObject);
                                    // The one-element set makes getOrCreateThreadId resolve the
                                    // thread for this single recipient.
                                    threadId = MessagingUtil.getOrCreateThreadId(AppContext.getContext(), phoneNoList);
                                    if(contact != null)
                                    {
                                        contactId = contact.getContactId();
                                    }
                                    AppLog.logWarning(TAG, "contactId : "+contactId);
                                    AppLog.logWarning(TAG, "threadId : "+threadId);
                                    // A known thread opens ConversationDetailFragment with
                                    // thread_id. Otherwise AdHocMessageFragment opens with just
                                    // the number. contact_id is added only for ids greater than 0.
                                    if (Engine.initPlugins().getMessagingService().hasThread(threadId)) {
                                        intentConvDetail = new Intent( this, ConversationDetailFragment.class);
                                        if (contactId > 0) {
                                            intentConvDetail.putExtra("contact_id", contactId);
                                            intentConvDetail.putExtra("contact_number", phoneNumber);
                                        } else {
                                            intentConvDetail.putExtra("contact_number", phoneNumber);
                                        }
                                        intentConvDetail.putExtra("thread_id", threadId);
                                        intentConvDetail.putExtra("type", "smscallintent");
                                    } else {
                                        intentConvDetail = new Intent(this, AdHocMessageFragment.class);
                                        intentConvDetail.putExtra("number", phoneNumber);
                                        intentConvDetail.putExtra("type", "smscallintent");
                                    }
                                    try {
                                        startActivity(intentConvDetail);
                                    } catch (ActivityNotFoundException e) {
                                        AppLog.logVerbose(TAG, "showConversationDetailScreen : ActivityNotFoundException : " + e.toString());
                                    }
                                }
                            }
                        }
                    }
                }else{
                    AppLog.logDebug(TAG,"Your token value expired. Now, instead of going to CLV/ServiceActivationStart screen, you will need to re-activate again");
                    // An expired token skips the SENDTO handling and shows the re-activation
                    // dialog instead.
                    startActivity(new Intent(this, HandleNotificationClick.class));
                    finish();

                }
                // Runs on every path through this branch, including those where finish() was
                // already called.
                IxvoliaAppUtils.setStatusBarColor(this,getResources().getColor(R.color.ColorPrimary));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ignores id, so every managed dialog request gets a fresh "please wait" progress dialog.
        return DialogFactory.createProgressDialog(this, getString(com.ixvolia.ello.R.string.progress_dialog_please_wait));
    }

    /**
     * Start activation screen
     */
    private void displayActivationScreen2() {
        AppLog.logDebug(TAG, "displayActivationScreen()");
        // Reached from the SIM check, so the blacklist is checked again before choosing between
        // the blacklist screen and activation.
        if (ActivationPolicy.getBlacklistedApp() != ConfigDefaults.appBlacklisted) {
            AppLog.logTrace(TAG, "App BlackListed in MessageLauncher");
            final Intent intentConvDetail = new Intent(this, HandleBlackListActivity.class);
            startActivity(intentConvDetail);
        } else {
            Intent intentActivationStart = new Intent(this, ActivationStartActivity.class);
            startActivity(intentActivationStart);
        }
    }


     /**
     * Check Sim State for Default PLMN and display informative alert
     */
    private void checkStartSimState2() {
        AppLog.logDebug(TAG, "checkStartSimState()");
        // The result code picks the path: -1 opens the activation or blacklist screen and
        // finishes, 0 shows the SIM-not-ready alert, and any other value goes straight to the
        // engine check.
        int simCheckResultCode = TelephonyUtils.performSimCheck(TelephonyUtils.SimCheckType.REGSITRATION_SIM_CHECK, CarrierRules.getInstance().getDefaultPlmnList(this));
        if (simCheckResultCode == -1) {
            displayActivationScreen2();
            finish();
        } else if (simCheckResultCode == 0) {
            AppLog.logWarning(TAG, "SimState Not Ready");
            DialogInterface.OnClickListener listenerOkButton = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    AppLog.logDebug(TAG, "Kineto: displayAlertForSimStateNotReady OK");
                    // The engine check waits until the user presses OK on the SIM alert.
                    checkEngineState2();
                }
            };
            progressDialog = DialogFactory.createProgressDialog(this, getString(com.ixvolia.ello.R.string.progress_dialog_please_wait));
            if (!progressDialog.isShowing())
            {
                AlertDialog alertDialog = (AlertDialog) DialogFactory.createIconButtonDialog(this ,android.R.drawable.ic_dialog_alert,com.ixvolia.ello.R.string.alert_title_simcard_error,com.ixvolia.ello.R.string.toast_message_simcard_error_1, listenerOkButton, android.R.string.ok);
                AppLog.logWarning(TAG, "Show Please Wait Progress Dialog ");
                alertDialog.show();
            }
        } else {
            AppLog.logWarning(TAG, "SimState  Ready..Only do checkEngineState");
            checkEngineState2();
        }
    }

    private void stopEngineStartTimer() {
        AppLog.logDebug(TAG, "Enter stopEngineStartTimer");
        // Passing false and 0 stops the IPC engine timer that checkEngineState2 started with 30000
        // ms.
        TimerHandler.getInstance().manageIpcEngineTimerOnLaunch(false, 0L);
    }

    /**
     * Check Engine State and start Engine if needed
     */
    private void checkEngineState2() {
        AppLog.logDebug(TAG, "checkEngineState()");
        // The engine is not started on this path. Pending recovery opens nothing, but the activity
        // finishes in every case.
        if (!isSerActFlag) {
            AppLog.logDebug(TAG, "MessagesLauncher.isSerActFlag == false");
            if (!RecoveryOptionUI.isRecoveryPending) {
                // Opens the default-SMS promo when the SDK check passes and this app is not the
                // default SMS app, after writing false to LAUNCHED_FROM_WFC_FOR_PROMOSCREEN;
                // otherwise the conversation list opens.
                if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                    final Intent intentDefaultPromoScreen = new Intent(MessagesLauncher.this, DefaultSMSAppPromoScreenActivity.class);
                    Engine.initPlugins().getConfig().putBooleanFlag("LAUNCHED_FROM_WFC_FOR_PROMOSCREEN", false, true);
                    intentDefaultPromoScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentDefaultPromoScreen);
                }
                else
                {
                    Intent intentCLV = new Intent(MessagesLauncher.this, ConversationLists.class);
                    startActivity(intentCLV);
                }
            } else {
                AppLog.logDebug(TAG, "Recovery pending after service activation");
            }
            finish();
        } else {
            AppLog.logDebug(TAG, "MessagesLauncher.isSerActFlag == true");
            if (!Engine.initPlugins().isStarted()) {
                AppLog.logWarning(TAG, "Engine not started, start the Engine");
                progressDialog = DialogFactory.createProgressDialog(this, getString(com.ixvolia.ello.R.string.progress_dialog_please_wait));
                AppLog.logWarning(TAG, "Show Please Wait Progress Dialog ");
                progressDialog.show();
                // The 30000 ms timer is armed before start() and is stopped by
                // stopEngineStartTimer when the state event arrives.
                TimerHandler.getInstance().manageIpcEngineTimerOnLaunch(true, 30000);
                Engine.initPlugins().start();
                // The receiver is registered only after start(), so a state event sent in between
                // would be missed; the re-check below covers an engine that finished starting in
                // that gap.
                engineStateReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context arg0, Intent arg1) {
                        String actionNew = arg1.getAction();
                        AppLog.logDebug(TAG, "onReceive()");
                        if (NativeService.ACTION_STATE_EVENT.equals(actionNew)) {
                            AppLog.logDebug(TAG, "ACTION_STATE_EVENT");
                            stopEngineStartTimer();
                            // The event intent is passed on so handleEngineStart can forward it to
                            // NgnRegistrationService.
                            handleEngineStart(arg1);
                        }
                    }

                };
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(NativeService.ACTION_STATE_EVENT);
                // On Android 13 and later the RECEIVER_NOT_EXPORTED flag is passed, so apps other
                // than this one cannot deliver to the receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(engineStateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(engineStateReceiver, intentFilter);
                }
                receiverRegistered = true;

                // check again
                if (Engine.initPlugins().isStarted()) {
                    // A null intent means the registration service is not started from this path.
                    handleEngineStart(null);
                }
                else
                {
                    TimerHandler.getInstance().manageIpcEngineTimerOnLaunch(true, 30000);
                    Engine.initPlugins().start();
                }
            } else {
                // With the engine already running, no dialog, timer or receiver is set up.
                handleEngineStart(null);
            }
        }
    }
    
    /**
     * Dismisses any progress dialog, then routes the user. With an unchanged SIM and complete
     * activation, a present SIM and no pending recovery, it starts registration if an event intent
     * is given and then opens the promo or the conversation list. A present but absent-flagged SIM
     * or pending recovery opens nothing. Otherwise activation starts. Every path finishes.
     */
    private void handleEngineStart(Intent intentLoginSuccess){
        AppLog.logDebug(TAG, "handleEngineStart");
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (ServiceActivationUtil.isSimNotChanged(SmartChatApplication.getInstance())
                && ServiceActivationUtil.isServiceActivationComplete(SmartChatApplication.getInstance())) {
            if (!ServiceActivationUtil.isSimAbsent(SmartChatApplication.getInstance())) {
                AppLog.logDebug(TAG, "starting conversationlists");
                if (!RecoveryOptionUI.isRecoveryPending) {
                    if(intentLoginSuccess != null){
                        // setClass retargets the received event intent, keeping its action and
                        // extras, at the registration service component.
                        intentLoginSuccess.setClass(this, NgnRegistrationService.class);
                        startRegistrationService(this,intentLoginSuccess);
                    }
                    if(TelephonyUtils.isSdkAtLeast19()&&!TelephonyUtils.isDefaultSmsApp()) {
                        final Intent intentDefaultPromo = new Intent(MessagesLauncher.this, DefaultSMSAppPromoScreenActivity.class);
                        Engine.initPlugins().getConfig().putBooleanFlag("LAUNCHED_FROM_WFC_FOR_PROMOSCREEN", false, true);
                        intentDefaultPromo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentDefaultPromo);
                    }
                    else {
                        Intent intentCLV = new Intent(MessagesLauncher.this, ConversationLists.class);
                        // The conversation list receives value=true only on this engine-start
                        // path, unlike the launch in checkEngineState2.
                        intentCLV.putExtra("value", true);
                        startActivity(intentCLV);
                    }
                } else {
                    AppLog.logDebug(TAG, "Recovery pending do not launch CLV");
                }
            }
        } else {
            AppLog.logDebug(TAG, "Action state event Starting service activation, from MessagesLauncher");
            Intent intentActivationStart = new Intent(MessagesLauncher.this, ActivationStartActivity.class);
            intentActivationStart.putExtra("start_dialer",true);
            startActivity(intentActivationStart);
        }
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.logDebug(TAG, "Enter onNewIntent");
    }

    /**
     * Create options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown.
        return false;
    }

    /**
     * Prepare options menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Handle menu selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true reports every selection as handled.
        return true;
    }

    @Override
    protected void onDestroy() {

        AppLog.logDebug(TAG, "onDestroy()");
        if(receiverRegistered) {
            unregisterReceiver(engineStateReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        AppLog.logDebug(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppLog.logDebug(TAG, "onResume()");
        // The recovery UI's back-press flag is consumed here, so leaving recovery with back also
        // closes this launcher.
        if(RecoveryOptionUI.isRecoveryUIBackPress == true)
        {
            RecoveryOptionUI.isRecoveryUIBackPress = false;
            finish();
        }
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppLog.logDebug(TAG, "onConfigurationChanged()");
    }

    public static void startRegistrationService(Context ctxt, Intent intent_loginsucc) {
        AppLog.logDebug(TAG, "Enter startRegistrationService");
        // The intent must already name a service component; handleEngineStart sets the class
        // before calling this.
        ctxt.startService(intent_loginsucc);
    }
}
//End of class
