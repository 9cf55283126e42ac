package com.ixvolia.ello.carrier;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.Toast;

import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.ello.R;
import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.ui.SCTransparentActivity;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

/**
 * Carrier implementation of the in-call library's app interface. It supplies call strings,
 * telephony state, logging and handout decisions. One instance exists, and registerAppInterface
 * installs it.
 */
public class InCallUI extends InCallLogger {

    // Class for incall ui interface implementation

    /**
     * This will be used to store the instance of class InCallUI
     */
    private static InCallUI instance;
    /**
     * Return values of getNetworkCallType. Together with -1 they are its only three results.
     */
    private static int defaultHandoutType = 0;//Handout to default mechanism
    private static int mobileHandoutType = 1;//Handout to Mobile Call mechanism

    private InCallUI() {
        instance = this;
    }

    /**
     * This function will return the instance of the Class InCallUI.
     */
    public static InCallUI getInstance() {
        if (instance == null) {
            instance = new InCallUI();
        }
        return instance;
    }

    /**
     * This function will register the carrier app specific UI interface with carrier app.
     */
    public static void registerAppInterface() {
        AppLog.logDebug("SmartChat:InCallUI","regAppInterface");
        // Every call passes the same singleton to the library, so registering again installs the
        // same object.
        setAppInterface(getInstance());
    }

    /**
     * This function already defined in app-lib.
     * This will take in the input carrier specific number and return corresponding localized UI string.
     * @param tag
     * @return
     */
    @Override
    public String getCallTitle(int tag, Context context) {

        // Strings come from the application context. The context argument is used only for unknown
        // tags, where it is passed on.
        final Resources res = SmartChatApplication.getContext().getResources();

        // Tags 101 to 107, 109 and 110 map to fixed strings. 108 and every other value go to the
        // library default.
        switch (tag) {

            case 101:
                return res.getString(R.string.card_title_dialing);

            case 102:
                return res.getString(R.string.card_title_incoming_call);

            case 104:
                return res.getString(R.string.card_title_hanging_up);

            case 103:
                return res.getString(R.string.card_title_call_ended);

            case 106:
                return res.getString(R.string.incall_type_wifi_call);

            case 107:
                return res.getString(R.string.incall_call_type_label_sip);

            case 109:
                return res.getString(R.string.notification_ongoing_call_lp);

            case 110:
                return res.getString(R.string.notification_on_hold_lp);

            case 105:
                return res.getString(R.string.notification_incoming_call_lp);

            default:
                AppLog.logTrace("SmartChat:InCallUI", "unimplemented tag received");
                return getDefaultCallTitle(tag, context);
        }
    }

    /**
     * This function already defined in app-lib.
     * This will be used to get the application package name.
     * @return
     */
    @Override
    public String getPackageName() {
        AppLog.logDebug("SmartChat:InCallUI","getPackageName");
        return SmartChatApplication.getContext().getPackageName();
    }

    // This will check whether active device is dual sim or not.
    @Override
    public boolean isDualSim() {
        return TelephonyUtils.isDualSim();
    }

    /**
     * This will provide the sim operator name based on active sim slot id.
     * @return
     */
    @Override
    public String getSimOperatorName() {
        TelephonyWrapper telephonyWrapper = TelephonyWrapper.getInstance(SmartChatApplication.getContext());
        // Uses the stored slot id rather than querying again, so the name follows the last stored
        // slot selection.
        int activeSlotId = TelephonyUtils.getStoredValue();
        AppLog.logWarning("SmartChat:InCallUI", "getSimOperatorName activeSlotId: " + activeSlotId);
        String simOperator = telephonyWrapper.getSimOperatorName(activeSlotId);
        AppLog.logWarning("SmartChat:InCallUI", "simoperator: " + simOperator);

        return simOperator;
    }

    // Get the active slot id stored value.
    @Override
    public int getActiveSlotId() {
        return TelephonyUtils.getStoredValue();
    }

    @Override
    public int getMaxConferenceUsers() {
        AppLog.logWarning("SmartChat:InCallUI", "getMaxConfUsers");
        return TelephonyUtils.getMaxConferenceUsers();
    }

    /**
     * Used by app-lib for loggings
     * @param tag
     * @param msg
     */
    @Override
    public void logError(String tag, String msg) {
        AppLog.logVerbose(tag, msg);
    }

    /**
     * Used by app-lib for loggings
     * @param tag
     * @param msg
     */
    @Override
    public void logWarning(String tag, String msg) {
        AppLog.logTrace(tag, msg);
    }

    /**
     * Used by app-lib for loggings
     * @param tag
     * @param msg
     */
    @Override
    public void logInfo(String tag, String msg) {
        AppLog.logDebug(tag, msg);
    }

    /**
     * Used by app-lib for loggings
     * @param tag
     * @param msg
     */
    @Override
    public void logDebug(String tag, String msg) {
        AppLog.logWarning(tag, msg);
    }

    /**
     * Used by app-lib for loggings
     * @param tag
     * @param msg
     */
    @Override
    public void logVerbose(String tag, String msg) {
        AppLog.logInfo(tag, msg);
    }

    /**
     * Denies the handout with a toast when handover during roaming is not allowed.
     * @return
     */
    @Override
    public boolean isHandoutAllowed(Context context) {
        // When roaming handover is allowed, returns true with no side effect. Otherwise it shows a
        // long, centred toast on every denied attempt.
        if (HandoverUtil.isRoamingHandoverAllowed()) {
            return true;
        }

        Toast toast = Toast.makeText(context, context.getString(R.string.str_ho_call_roam),
                Toast.LENGTH_LONG);

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        AppLog.logWarning("SmartChat:InCallUI", "handout during roaming denied. Returning");
        return false;
    }

    /**
     * This will return true is video ecall is enabled in application.
     * @return
     */
    @Override
    public boolean isVideoEcallEnabled() {
        // If the key is missing from the config, the library default is used.
        return Engine.initPlugins().getConfig().getBoolean("ISVIDEOECALLNABLED", NgnConfigKeys.videoEcallEnabled);
    }

    /**
     *This method shows the reminder to move messaging app icons once, if enabled
     */
    @Override
    public void showMoveIconsReminder(Context context) {
        boolean ShowReminderToMoveMessagingAppIcons= PrefsConfig.Mms.isReminderToMoveMessagingIcons();
        AppLog.logWarning("SmartChat:InCallUI","ShowReminderToMoveMessagingAppIcons =>"+ShowReminderToMoveMessagingAppIcons);

        CarrierRules carrierRules= AppLibRegistry.getAppInstance();
        // The reminder needs both the preference and isEnabledV of the registered rules to be
        // true.
        if(ShowReminderToMoveMessagingAppIcons && carrierRules.isEnabledV()) {
            Engine.initPlugins().getConfig();
            // The preference is cleared before the launch, so this method will not launch the
            // reminder again even if the start below fails.
            ScConfig.getInstance().putBooleanPref("config_showReminderToMoveMessagingAppIcons", false).apply();
            Intent sCTransparentActivity = new Intent(AppContext.getContext(), SCTransparentActivity.class);
            sCTransparentActivity.putExtra("showReminderToMoveMessagingAppIcons", true);
            // NEW_TASK is required because the launch uses the application context rather than an
            // activity. Combined with CLEAR_TASK, any existing task for the activity is cleared
            // first.
            sCTransparentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            AppContext.getContext().startActivity(sCTransparentActivity);
        }
    }

    @Override
    public int getNetworkCallType(){
        // Results: 0 for default handout and 1 for mobile handout. -1 means the mobile interface
        // has PS data but data is not registered and the supported handover type is neither 1 nor
        // 3. Example: mobile, data not registered, type 2 gives -1.
        int callType = 0;

        //If PS Data is not available, handout to default mechanism
        if (!NetworkUtils.isMobileDataConnected()) {
            callType = defaultHandoutType;//If no PS data available, then go for HO to Default
        } else {
            //In case of mobile, here we selectively check
            //whether mobile data is enabled or disabled using flag enableMobileHO
            if (RegistrationRulesUtil.getIntfType() == RegistrationRulesUtil.InterfaceType.TYPE_MOBILE) {
                int enableMobileHO = PrefsConfig.Handover.HandoverStatus.getSupportedHoType();
                if (NetworkUtils.isDataRegistered() ||
                        enableMobileHO == 3 || enableMobileHO == 1) {
                    callType = mobileHandoutType;
                } else {
                    callType = -1;
                }
            } else {
                callType = defaultHandoutType;
            }
        }

        return callType;
    }
}
