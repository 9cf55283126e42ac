/*
 * Implements the AppLibCallbacks interface as one shared instance, so the call and messaging
 * library can reach this app's screens, notifications, toasts and telephony service through a
 * single object. Most methods read or write static fields held by other UI classes, forward to a
 * static helper, or build an explicit Intent and start an activity or TelephoneService with it.
 * Call events (incoming, terminated, conference, handover) become TelephoneService intents that
 * carry a number and a session id under the TelephoneService extra keys. Notification requests are
 * grouped by a Handler and a 500 ms delay, so a burst of calls produces one notification.
 */
package com.ixvolia.ello.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ui.ActivationStartActivity;
import com.ixvolia.ello.badge.BadgeManager;
import com.ixvolia.ello.activation.ui.ServiceActivationFragment;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.incallui.PhoneUtils;
import com.ixvolia.ello.incallui.TelephoneService;
import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.ui.AboutViewHelper;
import com.ixvolia.mmslib.MmsLibWrapper;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.PhoneStateMonitor;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSessionBase;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.model.MmsMessage;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.store.NgnCredentials;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.ui.util.AppLibRegistry.AppLibCallbacks;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class SmartChatAppInterface implements AppLibCallbacks {

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that first builds
     * the instance. That thread must have a Looper, and the delayed notification runnables run on
     * it.
     */
    private Handler handler = new Handler();
    /**
     * Holds the most recently scheduled notification runnable so that the next createNotification
     * call can cancel it before it runs. It stays set after the runnable has run, and removing an
     * already-run callback has no effect.
     */
    private CreateNotificationRunnable pendingNotificationTask;

    private SmartChatAppInterface() {
        // The constructor also records itself as the instance. Because the constructor is private,
        // getInstance is the only place that builds one.
        instance = this;
    }

    private static SmartChatAppInterface instance;

    /**
     * Builds the instance on first use and returns the same object afterwards, so every caller
     * shares the handler and the pending notification task.
     */
    public static SmartChatAppInterface getInstance() {
        if (instance == null) {
            instance = new SmartChatAppInterface();
        }
        return instance;
    }

    /**
     * Starts the activation start screen. NEW_TASK is needed because the context may be a service
     * or the application rather than an activity, and EXCLUDE_FROM_RECENTS keeps the screen out of
     * the recent-apps list.
     */
    @Override
    public void launchApp(Context context, boolean rescan) {
        AppLog.logDebug("SmartChat:AppInterface", "startServActStartActivity");
        Intent intent = new Intent(context, ActivationStartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The "sim_changed" extra is added only on a rescan. Otherwise it is absent rather than
        // false, so the receiver must read it with a false default.
        if (rescan)
            intent.putExtra("sim_changed", true);
        context.startActivity(intent);
    }

    /**
     * Passes the whole incoming extras bundle under "sms_message" to the same start screen. Only
     * NEW_TASK is set here, so unlike launchApp this launch can appear in recents.
     */
    @Override
    public void onActivationSmsReceived(Context context, Bundle extras) {
        AppLog.logDebug("SmartChat:AppInterface", "startServActActivateActivity");
        Intent intent = new Intent(context, ActivationStartActivity.class);
        intent.putExtra("sms_message", extras);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean isUnreadNotificationShowing() {
        AppLog.logDebug("SmartChat:AppInterface", "isUnreadNotificationShowing");
        return Notifications.isNotificationShown();
    }

    @Override
    public boolean isAppRestartRequired() {
        AppLog.logDebug("SmartChat:AppInterface", "isSystemExitTimerRunning");
        return IxvoliaAppUtils.isSystemExitTimerRunning();
    }

    /**
     * A burst of requests ends up as one notification. For example, calls at 0, 200 and 400 ms
     * cancel the first two runnables, and one notification is built at about 900 ms with the flags
     * of the 400 ms call.
     */
    @Override
    public void createNotification(Context context, boolean playSound, boolean update) {
        AppLog.logDebug("SmartChat:AppInterface", "createNotification");
        // Only the last request within the delay creates the notification
        if (pendingNotificationTask != null)
            handler.removeCallbacks(pendingNotificationTask);

        // The flags and context are captured now, so the notification that finally runs uses the
        // values from the last call only.
        pendingNotificationTask = new CreateNotificationRunnable(context, playSound, update);

        handler.postDelayed(pendingNotificationTask, 500);
    }

    /**
     * Clears this app's notifications; closeAll does the same thing with the application context
     * instead of a caller-supplied one.
     */
    @Override
    public void initialize(Context context) {
        AppLog.logDebug("SmartChat:AppInterface", "clearNotifications");
        Notifications.clearSmartchatNotifications(context);
    }

    @Override
    public void refresh(Context context) {
        AppLog.logDebug("SmartChat:AppInterface", "clearActiveCallNotifications");
        Notifications.clearActiveCallNotifications(context);
    }

    @Override
    public void release() {
        Notifications.clearWiFiCallingNotification();
    }

    /**
     * Reports the static visibility flag kept by ConversationDetailFragment. The value is only as
     * current as that fragment keeps it.
     */
    @Override
    public boolean isEnabled() {
        AppLog.logDebug("SmartChat:AppInterface", "isCdvVisible");
        return ConversationDetailFragment.isVisible;
    }

    /**
     * Reports the static visibility flag kept by GroupConversationDetailFragment.
     */
    @Override
    public boolean isReady() {
        AppLog.logDebug("SmartChat:AppInterface", "isGcdvVisible");
        return GroupConversationDetailFragment.isVisible;
    }

    /**
     * Returns the contact number stored statically by ConversationDetailFragment, which may be
     * null when no such screen has set it.
     */
    @Override
    public String getVersion() {
        AppLog.logDebug("SmartChat:AppInterface", "getCDVNumber");
        return ConversationDetailFragment.contactNumber;
    }

    /**
     * Returns the group id held statically by GroupConversationDetailFragment; getIndex returns
     * that fragment's thread id in the same way.
     */
    @Override
    public int getCount() {
        AppLog.logDebug("SmartChat:AppInterface", "getGCDVGroupID : " + GroupConversationDetailFragment.activeGroupId);
        return GroupConversationDetailFragment.activeGroupId;
    }

    @Override
    public int getIndex() {
        AppLog.logDebug("SmartChat:AppInterface", "getGCDVThreadID : " + GroupConversationDetailFragment.threadId);
        return GroupConversationDetailFragment.threadId;
    }

    @Override
    public void reload() {
        AppLog.logDebug("SmartChat:AppInterface", "startRecoveryOptionUI");
        RecoveryOptionUI.askUser();
    }

    /**
     * The flag is written straight into RecoveryOptionUI.isRecoveryPending, so any later check of
     * that field sees this value.
     */
    @Override
    public void setDebugMode(boolean debugMode) {
        AppLog.logDebug("SmartChat:AppInterface", "startRecoveryOptionUI : " + debugMode);
        RecoveryOptionUI.isRecoveryPending = debugMode;
    }

    @Override
    public void flush() {
        AppLog.logDebug("SmartChat:AppInterface", "dismissCDVHomeDialog");
        // Both the null check and the isShowing check are needed: the dialog is a static field
        // that may never have been created or may already be closed.
        if (ConversationDetailActivity.disambiguationDialog != null && ConversationDetailActivity.disambiguationDialog.isShowing()) {
            ConversationDetailActivity.disambiguationDialog.dismiss();
        }
    }

    @Override
    public void pause() {
        AppLog.logDebug("SmartChat:AppInterface", "dismissCDVMenu");
        // Dismisses the static group dialog fragment only while it exists and its menu is visible;
        // otherwise the call does nothing.
        if (ConversationDetailActivity.groupDialogFragment != null && ConversationDetailActivity.groupDialogFragment.isMenuVisible()) {
            ConversationDetailActivity.groupDialogFragment.dismiss();
        }
    }

    /**
     * Opens a one-to-one conversation from a notification click. Missing int extras become 0; for
     * example, an intent with only "contact_number" set forwards contact_id 0 and thread_id 0.
     */
    public void startCdvActivity(Context context, Intent intent) {
        AppLog.logDebug("SmartChat:AppInterface", "startCDVActivity");
        Intent inta = null;
        String contactName = intent.getStringExtra("contact_name");
        String contactNumber = intent.getStringExtra("contact_number");
        int contactId = intent.getIntExtra("contact_id", 0);
        int threadId = intent.getIntExtra("thread_id", 0);
        AppLog.logDebug("SmartChat:AppInterface", "number : " + contactNumber + "" +
                " contactId : " + contactId + " threadId : " + threadId);
        // While an activation timer is pending, the conversation is not opened.
        // HandleNotificationClick is started instead, and it receives none of the contact extras.
        if (!IxvoliaAppUtils.hasPendingActivationTimer()) {
            inta = new Intent(context, ConversationDetailFragment.class);
            inta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            inta.putExtra("contact_name", contactName);
            inta.putExtra("contact_number", contactNumber);
            inta.putExtra("contact_id", contactId);
            inta.putExtra("thread_id", threadId);
            inta.putExtra("call_category", intent.getStringExtra("call_category"));
            // The "type" value "notify" marks the launch as coming from a notification, alongside
            // the copied contact and call_category extras.
            inta.putExtra("type", "notify");
        } else {
            inta = new Intent(context, HandleNotificationClick.class);
            inta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(inta);
    }

    /**
     * Same routing as startCdvActivity, but for a group conversation. The member list is read as a
     * parcelable ArrayList and is null when the intent lacks "member_list".
     */
    public void startGcdvActivity(Context context, Intent intent) {
        AppLog.logDebug("SmartChat:AppInterface", "startGCDVActivity");
        Intent inta = null;
        int groupId = intent.getIntExtra("group_id", 0);
        int threadId = intent.getIntExtra("thread_id", 0);
        ArrayList<NgnPhoneNumber> memList =
                intent.getParcelableArrayListExtra("member_list");
        // The group screen is reached only when no activation timer is pending; otherwise
        // HandleNotificationClick is started without the group extras.
        if (!IxvoliaAppUtils.hasPendingActivationTimer()) {
            inta = new Intent(context, GroupConversationDetailFragment.class);
            inta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            inta.putExtra("group_id", groupId);
            inta.putExtra("thread_id", threadId);
            inta.putExtra("member_list", memList);
            inta.putExtra("type", "notify");
        } else {
            inta = new Intent(context, HandleNotificationClick.class);

            inta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(inta);
    }

    /**
     * Exposes ServiceActivationFragment's static mtSmsTimerRunning flag as the activation-pending
     * state.
     */
    @Override
    public boolean isServiceActivationPending() {
        AppLog.logWarning("SmartChat:AppInterface", "getServActActivateMTSMSFlag : " +
                "FragmentServiceActivationActivate.isWaitingForMTSMS : "
                + ServiceActivationFragment.mtSmsTimerRunning);
        return ServiceActivationFragment.mtSmsTimerRunning;
    }

    /**
     * This getter and setNotificationCount share Notifications.unreadMessageCount, so a value set
     * through one is returned by the other.
     */
    @Override
    public int getClearCount() {
        AppLog.logWarning("SmartChat:AppInterface", "getClearCount : " +
                "Notifications.valueWhenCleared : " + Notifications.unreadMessageCount);
        return Notifications.unreadMessageCount;
    }

    @Override
    public void setNotificationCount(int count) {
        AppLog.logWarning("SmartChat:AppInterface", "setClearCount : count : " + count);
        Notifications.unreadMessageCount = count;
    }

    /**
     * CLEAR_TOP with NEW_TASK brings an existing ConversationLists to the front and finishes any
     * activities above it in its task. The "tab" extra selects tab index 1.
     */
    public void startClvActivity(Context context) {
        AppLog.logDebug("SmartChat:AppInterface", "startCLVActivity");
        Intent intentClv = new Intent(context, ConversationLists.class);
        intentClv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentClv.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentClv.putExtra("tab", 1);
        context.startActivity(intentClv);
    }

    /**
     * Delegates to AboutViewHelper, which returns the positions of four-byte characters in the
     * message, for example emoji outside the Basic Multilingual Plane.
     */
    @Override
    public ArrayList<Integer> getEmojiLocations(String message) {
        AppLog.logDebug("SmartChat:AppInterface", "count4byteCharWithLocation : message : " + message);
        return AboutViewHelper.getInstance().count4byteCharWithLocation(message);
    }

    /**
     * Loads the emoticon parser once the library reports its services are loaded, before any emoji
     * positions are requested.
     */
    @Override
    public void onServicesLoaded(Context context) {
        AppLog.logDebug("SmartChat:AppInterface", "initEmoticonsParser");
        AboutViewHelper.initEmoticons(context);
    }

    /**
     * Uses ConversationLists.isActive as the whole-app foreground test, so being in the foreground
     * here means that list screen is active.
     */
    @Override
    public boolean isAppInForeground() {
        AppLog.logWarning("SmartChat:AppInterface", "isCLVFG : ConversationLists.bAppOnForeGround : "
                + ConversationLists.isActive);
        return ConversationLists.isActive;
    }

    @Override
    public boolean makeHandoverCall(String className, String activity) {
        return PhoneUtils.handoutCall(className, activity);
    }

    /**
     * Despite its name, this shows the emergency redirect prompt. SCTransparentActivity is started
     * with the emergencyCallRedirect flag and the given number, using the application context,
     * which is why NEW_TASK is set.
     */
    @Override
    public void removeKey(String emergencyNumber) {
        AppLog.logDebug("SmartChat:AppInterface", "showPopUPForEmergencyRedirect");
        Intent alertIntent = new Intent(AppContext.getContext(), SCTransparentActivity.class);
        alertIntent.putExtra("emergencyCallRedirect", true);
        alertIntent.putExtra("contact_number", emergencyNumber);
        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getContext().startActivity(alertIntent);
    }

    /**
     * Shows the toast that belongs to the given toast id; unknown ids are ignored.
     */
    @Override
    public void showToast(int which, Context context) {
        AppLog.logWarning("SmartChat:AppInterface", "displayToast : toastID : " + which);
        // Mapped ids run from 101 to 129 with no case for 124, so 124 and any id outside that
        // range fall to default and show nothing. Ids 121, 122, 123, 125 and 129 use the short
        // duration; all other ids use the long one.
        switch (which) {
            case 101: {
                Toast.makeText(context, context.getString(R.string.str_rove_in), Toast.LENGTH_LONG).show();
                break;
            }
            case 102: {
                Toast.makeText(context, context.getString(R.string.str_rove_out), Toast.LENGTH_LONG).show();
                break;
            }
            case 103: {
                Toast.makeText(context, context.getString(R.string.str_hsteresis_expiry), Toast.LENGTH_LONG).show();
                break;
            }

            case 104:
                Toast.makeText(context, context.getString(R.string.str_cellular_call_Disconnect), Toast.LENGTH_LONG).show();
                break;
            case 105:
                Toast.makeText(context, context.getString(R.string.str_wifi_call_Disconnect), Toast.LENGTH_LONG).show();
                break;
            case 106:
                Toast.makeText(context, context.getString(R.string.str_wifi_call_Disconnect_withSmsro), Toast.LENGTH_LONG).show();
                break;
            case 107:
                Toast.makeText(context, context.getString(R.string.str_default_app_enabled), Toast.LENGTH_LONG).show();
                break;
            case 108:
                Toast.makeText(context, context.getString(R.string.str_default_app_disabled), Toast.LENGTH_LONG).show();
                break;
            case 109:
                Toast.makeText(context, context.getString(R.string.str_notify_shortend), Toast.LENGTH_LONG).show();
                break;
            case 110:
                Toast.makeText(context, context.getString(R.string.str_notify_deactivate), Toast.LENGTH_LONG).show();
                break;
            case 111: {
                Toast.makeText(context, context.getString(R.string.str_rp_error), Toast.LENGTH_LONG).show();
                break;
            }
            case 112: {
                Toast.makeText(context, context.getString(R.string.str_wifi_establish), Toast.LENGTH_LONG).show();
                break;
            }
            case 113: {
                Toast.makeText(context, context.getString(R.string.str_wifi_lost), Toast.LENGTH_LONG).show();
                break;
            }
            case 114: {
                Toast.makeText(context, context.getString(R.string.str_skip_wifi_reg), Toast.LENGTH_LONG).show();
                break;
            }
            case 115:
                Toast.makeText(context, context.getString(R.string.toast_no_cellular_service), Toast.LENGTH_LONG).show();
                break;
            case 116:
                Toast.makeText(context, context.getString(R.string.toast_cannot_add_call), Toast.LENGTH_LONG).show();
                break;

            case 117:
                Toast.makeText(context, context.getString(R.string.toast_conference_failed), Toast.LENGTH_LONG).show();
                break;
            case 118: {
                // Only this toast is built separately, so that its gravity can be set to the
                // screen centre before it is shown.
                Toast toast = Toast.makeText(context, context.getString(R.string.toast_ho_failed), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
            }
            case 119:
                Toast.makeText(context, context.getString(R.string.str_ho_call_mute), Toast.LENGTH_LONG).show();
                break;
            case 120:
                Toast.makeText(context, context.getString(R.string.str_ho_call_hold), Toast.LENGTH_LONG).show();
                break;
            case 121:
                Toast.makeText(context, context.getString(R.string.str_toast_unable_to_send_mms), Toast.LENGTH_SHORT).show();
                break;
            case 122:
                Toast.makeText(context, context.getString(R.string.toast_message_simcard_error_1), Toast.LENGTH_SHORT).show();
                break;
            case 123:
                Toast.makeText(context, context.getString(R.string.toast_message_version_empty), Toast.LENGTH_SHORT).show();
                break;
            case 125:
                Toast.makeText(context, context.getString(R.string.toast_max_reconfiguration_error), Toast.LENGTH_SHORT).show();
                break;
            case 126:
                Toast.makeText(context, context.getString(R.string.feature_not_supported), Toast.LENGTH_LONG).show();
                break;

            case 127:
                Toast.makeText(context, context.getString(R.string.ixvoliaTimer_stopped), Toast.LENGTH_LONG).show();
                break;
            case 128:
                Toast.makeText(context, context.getString(R.string.no_gmail_clients_installed), Toast.LENGTH_LONG).show();
                break;
            case 129:
                Toast.makeText(context, context.getString(R.string.toast_handin_conditions_are_not_met), Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
    }

    /**
     * Opens the raw trust store resource from the app's resources. The caller receives an open
     * stream and is responsible for closing it.
     */
    @Override
    public InputStream openTrustStoreStream(Context context) {

        return context.getResources().openRawResource(com.sonus.wificalling.R.raw.clienttruststore);
    }

    /**
     * The state parameter carries the caller's number. TelephoneService receives the disconnect
     * action through an explicit-class intent with that number and the WiFi session id.
     */
    @Override
    public void onCallTerminated(String state, long wifiSessionId) {
        AppLog.logWarning("SmartChat:AppInterface", "disconnectCall : number : " + state);
        // NativeService hands on the normalised number; an anonymous caller (no number) ends as the private number it rang as.
        if (TextUtils.isEmpty(state)) {
            // Null and empty both count as empty for TextUtils.isEmpty. For example, a null state
            // is sent on as the private-number string from resources.
            state = getPrivateNumber();
        }
        Intent intent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_DISCONNECT_CALL");
        intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", state);
        intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", wifiSessionId);
        intent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
        SmartChatApplication.getContext().startService(intent);
    }

    /**
     * Turns a new incoming session into a TelephoneService ACTION_MT_CALL intent. The number and
     * session id go into the same extra keys used by the disconnect and conference intents.
     */
    @Override
    public void onIncomingCall(Context context, NgnAVSession avSession, long sessionId) {
        NgnAVSession av = avSession;
        AppLog.logWarning("SmartChat:AppInterface", "startIncomingAVChatActivityWithSession : sessionID : " + sessionId);
        // The caller id is normalised before the empty check, so an id that normalises to empty is
        // also replaced by the private number.
        String number = NumberUtils.normalizeNumber(av.getCallerId());
        // A caller with no number (anonymous) is handed on as the private number, as SipService names it.
        if (TextUtils.isEmpty(number)) {
            number = getPrivateNumber();
        }
        Intent intentIncomingCall = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_MT_CALL");
        intentIncomingCall.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", number);
        intentIncomingCall.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
        // Call waiting is reported as false only when the session state is exactly INCOMING; any
        // other state sends true.
        if (av.getCallState() == com.selnevan.ello.ngn.call.CallState.INCOMING) {
            intentIncomingCall.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_IS_CALL_WAITING", false);
        } else {
            intentIncomingCall.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_IS_CALL_WAITING", true);
        }
        intentIncomingCall.setClass(SmartChatApplication.getContext(), TelephoneService.class);
        SmartChatApplication.getContext().startService(intentIncomingCall);
        return;
    }

    /**
     * Sends ACTION_CONFERENCE_CALL with only the session id. removeConferenceParticipant reuses
     * this action and adds EXTRA_CONF_UPDATED and a number, and that extra is what separates the
     * two cases.
     */
    @Override
    public void onConferenceCallConnected(long sessionId) {
        AppLog.logDebug("SmartChat:AppInterface", "sendConferenceCallConnectedSignal");
        Intent intent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_CONFERENCE_CALL");
        intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
        intent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
        SmartChatApplication.getContext().startService(intent);
    }

    @Override
    public void terminateApp(Context context, boolean destroyMessagingEngine) {
        AppLog.logWarning("SmartChat:AppInterface", "terminateApp appRestart: " + destroyMessagingEngine);
        // The third argument is fixed at false; only the messaging-engine choice comes from the
        // caller.
        IxvoliaAppUtils.terminateApp(context, destroyMessagingEngine, false);
    }

    @Override
    public void handleIntent(Intent intent) {
        AppLog.logWarning("SmartChat:AppInterface", "startAdHocActivity : intent : " + intent);
        ProcessSharedMMS.startAdHocActivity(intent);
    }

    @Override
    public void stopService(Service service, int state) {
        AppLog.logDebug("SmartChat:AppInterface", "finishNgnEngineService");
        ProcessSharedMMS.releaseWakeLockIfStopped(service, state);
    }

    /**
     * Decides first whether to stay on WiFi for the MMS or to fall back to cellular. In every case
     * it then hands the raw WAP push data to MmsLibWrapper along with whether a WiFi call session
     * is active.
     */
    @Override
    public void handleMmsPush(Context context, byte[] pushData) {
        AppLog.logWarning("SmartChat:AppInterface", "processSMSForWifiMMSReceived : pushData : "
                + pushData);

        NgnCredentials credentials = Engine.initPlugins().getAccountSettings();
        // WiFi is kept only when WiFi MMS authentication is configured and the account credentials
        // report secure; if either is false, the cellular branch runs.
        if (PrefsConfig.Mms.MmsConnection.isWifiMmsAuth() && credentials.isSecure()) {
            AppLog.logWarning("SmartChat:AppInterface", "Going on Wifi, staying registered...");
        } else {
            AppLog.logWarning("SmartChat:AppInterface", "going on cellular");
            boolean IS_ROAMING = PhoneStateMonitor.getRoamingState();
            // Both auto-retrieve settings are read from the engine config, with defaults taken
            // from NgnConfigKeys when a key is unset.
            boolean IS_AUTO_RETRIEVE_ENABLED = Engine.initPlugins().getConfig().
                    getBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE", NgnConfigKeys.mmsAutoRetrieveSettingState);
            boolean IS_AUTO_RETRIEVE_ENABLED_ROAMING = Engine.initPlugins().getConfig().
                    getBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE", NgnConfigKeys.mmsRoamingAutoRetrieveSettingState);
            // The roaming state selects which setting applies. For example, if the device is
            // roaming with roaming auto-retrieve on, and the wifiSms tag and pull-back service are
            // both enabled, the download timer starts; the home setting is then ignored.
            if (RegistrationRulesUtil.RegResFeatureTags.wifiSms && RegistrationRulesUtil.isPullBackServiceEnabled() &&
                    ((IS_ROAMING && IS_AUTO_RETRIEVE_ENABLED_ROAMING) || (!IS_ROAMING && IS_AUTO_RETRIEVE_ENABLED))) {
                AppLog.logDebug("SmartChat:AppInterface", "Start MMS Download Timer and De-Register");
                RegistrationRulesUtil.startMMSDownloadTimer();
            }
        }
        boolean isWiFiCallActive = CallControl.isActiveSession2();
        AppLog.logWarning("SmartChat:AppInterface", "isWiFiCallActive : " + isWiFiCallActive);
        MmsLibWrapper.getInstance().processSmsForWifiMms(context, pushData, isWiFiCallActive);
    }

    @Override
    public void routeCallOverCellular(String key, boolean value) {
        IxvoliaAppUtils.callOverCellular(key, value);
    }

    /**
     * Sends through the group MMS path with the second and fourth arguments null, and passes the
     * current cellular-availability flag from PhoneStateMonitor.
     */
    @Override
    public int sendMms(Context context, String[] urls, String mimeType) {
        return MmsLibWrapper.getInstance().sendGroupMMSMessage(context, null, urls,
                null, mimeType, PhoneStateMonitor.cellularServiceAvailable);
    }

    @Override
    public String joinPhoneNumbers(LinkedHashSet<NgnPhoneNumber> numbers) {
        AppLog.logDebug("SmartChat:AppInterface", "Enter createGroupNameFromMemberList");
        return IxvoliaAppUtils.createGroupNameFromMemberList(numbers);
    }

    @Override
    public void onEngineStarting() {
        AppLog.logDebug("SmartChat:AppInterface", "Enter stopSystemExitTimer");
        IxvoliaAppUtils.stopSystemExitTimer();
    }

    @Override
    public void startTokenValidityTimer() {
        // The activation token timer is always started with a time value of 0.
        long time = 0;
        IxvoliaAppUtils.startActivationTokenValidityTimer(time);
    }

    @Override
    public boolean usesImpiIdentity() {
        return CarrierRules.getInstance().isDualImsiMode();
    }

    /**
     * Returns CarrierRules' isSimRestricted result directly.
     */
    @Override
    public boolean isValidSim() {
        return CarrierRules.getInstance().isSimRestricted();
    }

    /**
     * Reads the pending flag from RegistrationRulesUtil; runPendingMmsAction only clears that same
     * flag and starts nothing itself.
     */
    public boolean isPendingMmsAction() {
        return RegistrationRulesUtil.isMMICallPending();
    }

    public void runPendingMmsAction() {
        RegistrationRulesUtil.clearMMICallPending();
    }

    /**
     * Sends the handover status to TelephoneService and then returns false whatever the status is.
     */
    @Override
    public boolean notifyHandoverType(int hoStatus) {
        AppLog.logDebug("SmartChat:AppInterface", "Enter notifyHandoverStatus hoStatus: " + hoStatus);
        Intent intent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_HANDOVER_STAUS");
        intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_HO_STATUS", hoStatus);
        intent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
        SmartChatApplication.getContext().startService(intent);
        return false;
    }

    /**
     * Returns the integer array resource material_design_colors from the application resources.
     */
    @Override
    public int[] getSizes() {
        return AppContext.getContext().getResources().getIntArray(com.sonus.wificalling.R.array.material_design_colors);
    }

    @Override
    public String getToken() {
        return IxvoliaAppUtils.getActiveWifiSsid();
    }

    /**
     * One resource string serves anonymous callers: onCallTerminated, onIncomingCall and
     * getAnonymousCaller all resolve to it.
     */
    @Override
    public String getPrivateNumber() {
        return AppContext.getContext().getResources().getString(R.string.private_num);
    }

    /**
     * These version methods forward to ClientVersionExpiryUtils. The warning-period check, the
     * expiry check and the three notification actions each map to a single helper call.
     */
    @Override
    public boolean isVersionValidationInProgress() {
        return ClientVersionExpiryUtils.isInClientVersionExpiryWarningPeriod();
    }

    @Override
    public boolean isClientVersionExpired() {
        return ClientVersionExpiryUtils.isClientVersionExpired2();
    }

    @Override
    public void continueVersionValidation() {
        ClientVersionExpiryUtils.showVersionExpiryNotification();
    }

    @Override
    public void onClientVersionExpired() {
        ClientVersionExpiryUtils.showExpiredNotification();
    }

    @Override
    public void onClientVersionValid() {
        ClientVersionExpiryUtils.cancelVersionExpiryNotification();
    }

    /**
     * Forwards CarrierRules' isConfigFlagV2 result unchanged.
     */
    @Override
    public boolean isEnabledS() {
        return CarrierRules.getInstance().isConfigFlagV2();

    }

    @Override
    public void clearVoicemailNotification() {
        Notifications.clearVoiceMailNotification();
    }

    @Override
    public void showVoicemailNotification() {
        Notifications.createVoiceMailNotification();
    }

    /**
     * The same conference action as onConferenceCallConnected, with EXTRA_CONF_UPDATED set to true
     * and the removed number added.
     */
    @Override
    public void removeConferenceParticipant(long sessionId, String numberRemoved) {
        AppLog.logWarning("SmartChat:AppInterface", "updateConferenceCallConnected sessionId: "
                + sessionId + " numberRemoved: " + numberRemoved);
        Intent intent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_CONFERENCE_CALL");
        intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
        intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_CONF_UPDATED", true);
        intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", numberRemoved);
        intent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
        SmartChatApplication.getContext().startService(intent);
    }

    /**
     * Both arguments are ignored; the badge is refreshed for the whole app.
     */
    @Override
    public void updateLabel(long threadId, String number) {
        BadgeManager.refreshBadge(AppContext.getContext());
    }

    @Override
    public void onAccountChanged(MmsMessage mmsMessage) {
        AppLog.logDebug("SmartChat:AppInterface", "restoreMMSMessageToDB");
        IxvoliaAppUtils.restoreMmsMessageToDb(mmsMessage);
    }

    @Override
    public String getUnknownNumber() {
        return AppContext.getContext().getResources().getString(R.string.unknown);
    }

    @Override
    public String getAnonymousCaller() {
        return getPrivateNumber();
    }

    /**
     * Returns the voicemail resource string, the same value that getVoicemailNumber returns.
     */
    @Override
    public String myself() {
        return getVoicemailNumber();
    }

    @Override
    public String getVoicemailNumber() {
        return AppContext.getContext().getResources().getString(R.string.voicemail);
    }

    @Override
    public String getSelfNumber() {
        return AppContext.selfNumber;
    }

    /**
     * A call counts as restorable whenever CallControl.pendingNumber is non-null, including an
     * empty string.
     */
    @Override
    public boolean isCallRestoreEnabled() {
        return CallControl.pendingNumber != null;
    }

    @Override
    public boolean isRegistrationAllowed() {
        // Registration needs both all permissions granted and the app being on the whitelist; the
        // whitelist check runs only when the permissions pass.
        return TelephonyUtils.areAllPermsGranted() && TelephonyUtils.isAppInWhiteList();
    }

    @Override
    public void restoreCall(String number) {
        AppLog.logDebug("SmartChat:AppInterface", "restoreCall : " + number);
        IxvoliaAppUtils.placeWifiCall(number);
    }

    /**
     * Pending resumes take the same path as restoreCall, which places a WiFi call to the number.
     */
    @Override
    public void resumePending(String number) {
        restoreCall(number);
    }

    @Override
    public void showDefaultAppPrompt(Context context) {
        Intent intent = new Intent(context, DefaultSMSAppPromoScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The label is shown as a long toast on the application context; no button is created here.
     */
    @Override
    public void showManualHandoutButton(String label) {
        Toast.makeText(AppContext.getContext(), label, Toast.LENGTH_LONG).show();
    }

    /**
     * Reuses refresh, which clears the active-call notifications when a cellular call begins.
     */
    @Override
    public void onCellularCallStarted() {
        refresh(AppContext.getContext());
    }

    @Override
    public void refreshState() {
        IxvoliaAppUtils.refreshNotifications(AppContext.getContext());
    }

    /**
     * Returns nothing and only triggers refreshState, which refreshes the notifications.
     */
    @Override
    public void getStringValue() {
        refreshState();
    }

    /**
     * Only writes a debug log line; no customization is applied.
     */
    @Override
    public void updateCallCsFallbackCustomization(Context context) {
        AppLog.logDebug("SmartChat:AppInterface", "updateCallCsFallbackCustomization");
    }

    @Override
    public void updateWifiMissedCallStatus(long timestamp, NgnPhoneNumber number) {
        // A null phone number object is passed on as a null number string rather than being
        // dereferenced.
        Notifications.updateWiFiMissedCallNotification(timestamp, number == null ? null : number.getNumber());
    }

    @Override
    public void closeAll() {
        Notifications.clearSmartchatNotifications(AppContext.getContext());
    }

    @Override
    public void setDowngraded(boolean downgraded) {
        // Stores the flag under the "DB_DOWNGRADED" key in ScConfig and calls apply on the result
        // of putBooleanPref.
        com.ixvolia.ello.configuration.ScConfig.getInstance().putBooleanPref("DB_DOWNGRADED", downgraded).apply();
    }

    /**
     * An inner class, so each instance also refers to the enclosing singleton. It holds the
     * context and flags of one createNotification call until the handler runs it or cancels it.
     */
    class CreateNotificationRunnable implements Runnable {

        private Context context;
        private boolean showFlag;
        private boolean updateFlag;

        public CreateNotificationRunnable(Context context, boolean showFlag, boolean updateFlag) {
            this.context = context;
            this.showFlag = showFlag;
            this.updateFlag = updateFlag;
        }

        /**
         * Builds the notification first and then checks the doze-mode permissions, both with the
         * context captured when the runnable was created.
         */
        @Override
        public void run() {
            AppLog.logDebug("SmartChat:AppInterface", "Notifications createNotification");
            Notifications.createNotification(context, showFlag, updateFlag);
            IxvoliaAppUtils.checkDozeModePermissions(context);
        }
    }
}
