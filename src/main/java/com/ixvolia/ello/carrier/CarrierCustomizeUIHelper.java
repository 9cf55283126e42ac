package com.ixvolia.ello.carrier;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.ixvolia.ello.ui.AboutViewHelper;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.TermsAndConditionsActivity;
import com.ixvolia.ello.ui.tutorial.TutorialActivity;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

/**
 * Carrier-specific UI lookups for the about and activation screens. Most methods return this
 * build's resource ids; a few change view state or bind click handlers. All callers share one
 * instance.
 */
public class CarrierCustomizeUIHelper extends AboutViewHelper {

    /**
     * These flags are read once, when the class is first initialised. The application context must
     * already exist at that point, and the values stay fixed for the life of the process.
     */
    public static final boolean sendMessageConsentRequired = SmartChatApplication.getContext().getResources().
            getBoolean(R.bool.SEND_MESSAGE_USER_CONSET_REQUIRED);

    public static final boolean tncPnpCheckRequired = SmartChatApplication.getContext().getResources().
            getBoolean(R.bool.TNC_PNP_CHECK_REQUIRED);

    public static final boolean tncPnpUiForActivationRequired = SmartChatApplication.getContext().getResources().
            getBoolean(R.bool.TNC_PNP_UI_FOR_ACTIVATION_REQUIRED);

    public static final boolean clirNoSupportCheckRequired = SmartChatApplication.getContext().getResources().
            getBoolean(R.bool.CLIR_NO_SUPPORT_CHECK_REQUIRED);

    public static final boolean otpVerificationRequired = SmartChatApplication.getContext().getResources().
            getBoolean(R.bool.OTP_VERIFICATION_REQUIRED);

    //instance
    private static CarrierCustomizeUIHelper instance = null;

    private CarrierCustomizeUIHelper() {}

    /**
     * The context argument is not used, so every caller gets the same instance. synchronized stops
     * two first callers from each creating one.
     */
    public static synchronized CarrierCustomizeUIHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CarrierCustomizeUIHelper();
        }
        return instance;
    }

    /**
     * This method will provide sim error message
     * @return
     */
    @Override
    public int getSimErrorMessage() {
        // The message is chosen from the current SIM state on each call and is not cached.
        if(TelephonyUtils.isDualSim()) {
            return R.string.alert_message_dual_sim_error;
        } else {
            return R.string.alert_message_single_sim_error;
        }
    }

    /**
     * This method will provide resource id of second sentence of instructions message
     * @return
     */
    @Override
    public int getStartMessage2Id() {
        return R.id.ser_act_start_message2;
    }

    /**
     * This method will provide the privacy policy message id
     * @return
     */
    @Override
    public int getPrivacyPolicyMessage4Id() {
        // Returns 0 when the privacy policy is turned off. 0 is never a valid resource id, so
        // callers must read it as "no view to show".
        if (SmartChatApplication.getContext().getResources().getBoolean(R.bool.ShowPrivacyPolicy)) {
            return R.id.ser_act_start_message4;
        } else {
            return 0;
        }
    }

    /**
     * This method will provide the id of WiFi icon in about view header
     * @return
     */
    @Override
    public int getWifiIconId() {
        return R.id.service_activation_start_wifi_icon;
    }

    /**
     * This method will provide resource id of first sentence of instructions message
     * @return
     */
    @Override
    public int getStartMessage1Id() {
        return R.id.ser_act_start_message1;
    }

    /**
     * This method will provide the privacy policy first message id
     * @return
     */
    @Override
    public int getPrivacyPolicyMessage3Id() {
        // Follows the same ShowPrivacyPolicy flag as getPrivacyPolicyMessage4Id, so the two
        // sentences are either both available or both 0.
        if (SmartChatApplication.getContext().getResources().getBoolean(R.bool.ShowPrivacyPolicy)) {
            return R.id.ser_act_start_message3;
        } else {
            return 0;
        }
    }

    /**
     * This method will provide the id of terms of conditions checkbox in about view
     * @return
     */
    @Override
    public int getTermsCheckboxId() {
        return R.id.mChk_terms;
    }

    /**
     * This method will provide the id of No-CLIR check box text view
     * @return
     */
    @Override
    public int getNoClirMessageCheckboxId() {
        return R.id.no_clir_support_message_checkbox;
    }

    /**
     * This method will provide the id of No-CLIR check box in about view
     * @return
     */
    @Override
    public int getNoClirCheckboxId() {
        return R.id.mChk_no_clir;
    }


    /**
     * This method will update and set required visibility to layouts
     * which contains activation number verification step icon and text image files
     * @param visibility
     */
    @Override
    public void setActivationNumVerVisibility(Activity activity, boolean visibility) {
        AppLog.logDebug("SmartChat:CarrierCustomizeUIHelper", "updateActivationNumVerLayout : visiblility : " + visibility);

        LinearLayout iconLayout = (LinearLayout) activity.findViewById(R.id.service_activation_number_verification_icons_layout);
        LinearLayout textLayout = (LinearLayout) activity.findViewById(R.id.service_activation_number_verification_text_layout);

        // If either layout is missing from the current activity, neither is changed. This keeps
        // the icon row and the text row from ending up with different visibility.
        if (iconLayout == null || textLayout == null) {
            return;
        }

        if (visibility) {
            iconLayout.setVisibility(View.VISIBLE);
            textLayout.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden step also gives up its space in the
            // layout.
            iconLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
        }
    }

    /**
     * This method will return the visibility status of  layouts
     * which contains activation number verification step icon and text image files
     * @return
     */
    @Override
    public boolean isActivationNumVerIconVisible(Activity activity) {
        // Only the icon layout is checked. A missing layout counts as not visible, so screens
        // without this step get false rather than a failure.
        LinearLayout iconLayout = (LinearLayout) activity.findViewById(R.id.service_activation_number_verification_icons_layout);
        boolean isIconVisible = (iconLayout != null && iconLayout.getVisibility() == View.VISIBLE);
        AppLog.logDebug("SmartChat:CarrierCustomizeUIHelper", "getActivationNumVerIconVisibility : isIconVisible : " + isIconVisible);
        return isIconVisible;

    }

    /**
     * This method will return spinner item layout id
     * @return
     */
    @Override
    public int getSpinnerItemLayoutId() {
        return android.R.layout.simple_spinner_dropdown_item;
    }

    /**
     * This method will update and set required visibility to layouts
     * which contains activation activate step icon and text image files
     * @param visibility
     */
    @Override
    public void setActivationActivateVisibility(Activity activity, boolean visibility) {
        AppLog.logDebug("SmartChat:CarrierCustomizeUIHelper", "updateActivationActivateLayout : visiblility : " + visibility);

        LinearLayout iconLayout = (LinearLayout) activity.findViewById(R.id.service_activation_activate_icons_layout);
        LinearLayout textLayout = (LinearLayout) activity.findViewById(R.id.service_activation_activate_text_layout);

        // Same rule as the number verification step: both layouts must be present or nothing
        // changes.
        if (iconLayout == null || textLayout == null) {
            return;
        }

        if (visibility) {
            iconLayout.setVisibility(View.VISIBLE);
            textLayout.setVisibility(View.VISIBLE);
        } else {
            iconLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
        }
    }

    /**
     * This method will return the visibility status of  layouts
     * which contains activation activate step icon and text image files
     * @return
     */
    @Override
    public boolean isActivationActivateIconVisible(Activity activity) {
        // Same rule as isActivationNumVerIconVisible: only the icon layout is checked, and a
        // missing layout gives false.
        LinearLayout iconLayout = (LinearLayout) activity.findViewById(R.id.service_activation_activate_icons_layout);
        boolean isIconVisible = false;
        if (iconLayout != null && iconLayout.getVisibility() == View.VISIBLE) {
            isIconVisible = true;
        }
        AppLog.logDebug("SmartChat:CarrierCustomizeUIHelper", "getActivationActivateIconVisibility : isIconVisible : " + isIconVisible);
        return isIconVisible;
    }

    /**
     * This method will provide unset primary DISCRETE slot ID
     * @return primary SIM slot ID
     */
    @Override
    public int getUnsetIdPrimary() {
        // -1 means no slot is set. Primary and secondary return the same value, so this value
        // alone cannot tell them apart.
        return -1;
    }


    /**
     * This method will provide unset secondary DISCRETE slot ID
     * @return secondary SIM slot ID
     */
    @Override
    public int getUnsetIdSecondary() {
        return -1;
    }

    /**
     * This method will be used for notification of small-icon
     * @return
     */
    @Override
    public int getNotificationIconId() {
        return R.drawable.status_notification_wificall_green;
    }



    /**
     * This method will be used for handle chat read/unread layout
     * @param subTextView
     * @param mainTextView
     * @param unreadStatus
     */
    @Override
    public void applyUnreadStyle(Context context, TextView subTextView, TextView mainTextView, int unreadStatus) {
        // Status 0 gets the bold unread colour. Any other value, negatives included, gets the
        // normal style. Both branches set size, colour and typeface, so no attribute from an
        // earlier style survives on a reused view.
        if (unreadStatus == 0) {
            // setTextSize(float) uses scaled pixels, so 16 and 14 follow the user's font-size
            // setting.
            mainTextView.setTextSize(16);
            mainTextView.setTextColor(context.getResources().getColor(R.color.clv_unread_text_color));
            mainTextView.setTypeface(null, Typeface.BOLD);

            subTextView.setTextSize(14);
            subTextView.setTextColor(context.getResources().getColor(R.color.clv_unread_text_color));
            subTextView.setTypeface(null, Typeface.BOLD);

        } else {
            mainTextView.setTextSize(16);
            mainTextView.setTextColor(context.getResources().getColor(R.color.clv_name_text_color));
            mainTextView.setTypeface(null, Typeface.NORMAL);

            subTextView.setTextSize(14);
            subTextView.setTextColor(context.getResources().getColor(R.color.clv_name_text_color));
            subTextView.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * This method will provide the message to user on how to trigger SMS
     */
    @Override
    public int getWifiSmsHintTextId() {
        AppLog.logWarning("SmartChat:CarrierCustomizeUIHelper","isRegResWithWiFiSms = "+RegistrationRulesUtil.RegResFeatureTags.wifiSms);
        // The flag is read on every call, so the hint follows the current registration result
        // rather than the one in place when the screen was built.
        if(!RegistrationRulesUtil.RegResFeatureTags.wifiSms){
            return R.string.text_sms_hint_not_registered;
        }else
            return R.string.text_sms_hint;
    }

    /**
     * This method will provide Resource Id for Version View
     *
     * @return
     */
    @Override
    public int getVersionViewId() {
        return R.id.str_version;
    }

    /**
     * This method will provide Resource Id for ic_launcher icon
     *
     * @return
     */
    @Override
    public int getLauncherIconId() {
        return R.mipmap.ic_launcher_wifi_calling;
    }

    /**
     * This method will provide Term and Conditions Resource Id
     *
     * @return
     */
    @Override
    public int getTncViewId() {
        return R.id.tnc_view;
    }

    /*
     * This method will provide Tutorial Button Resource Id
     *
     * @return
     */
    @Override
    public int getTutorialButtonId() {
        return R.id.launch_tutorial_button;
    }

    /**
     * This method handles the TnC click action.
     */
    @Override
    public void bindTncClick(final Context context, final View tnCTextView) {
        AppLog.logDebug("SmartChat:CarrierCustomizeUIHelper", "handleTnCClick");
        // tnCTextView must be a TextView. Any other view type throws ClassCastException here, at
        // bind time rather than at click time.
        final TextView termsAndConditionsTextView = (TextView) tnCTextView;

        termsAndConditionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked when the user clicks. Any state other than ICT_CONNECTED
                // shows the network error instead of opening the terms.
                ServiceActivationUtil.InternetConnectivityState internetState = ServiceActivationUtil.getInternetConnectivity(context);
                if (internetState == ServiceActivationUtil.InternetConnectivityState.ICT_CONNECTED) { //Checking for internet connectivity
                    Intent tandCIntent;
                    //Launching terms and condition activity
                    tandCIntent = new Intent(context, TermsAndConditionsActivity.class);
                    tandCIntent.putExtra("display_t_and_c", true);
                    // No FLAG_ACTIVITY_NEW_TASK is set, so context should be an Activity. With an
                    // application context startActivity may throw, and nothing here catches it.
                    context.startActivity(tandCIntent);
                }
                else
                    Snackbar.make(termsAndConditionsTextView, R.string.network_error, Snackbar.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * This method handles the Tutorial click action.
     */
    @Override
    public void bindTutorialClick(final Context context, final View tutorialButton) {
        AppLog.logDebug("SmartChat:CarrierCustomizeUIHelper", "handleTutorialClick");
        // tutorialButton must be a Button, or the cast throws at bind time.
        final Button launchTutorialButton = (Button) tutorialButton;

        launchTutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Open tutorial
                    Intent myIntent = new Intent(context, TutorialActivity.class);
                    // The action string tells the receiving activity which entry point launched
                    // it.
                    myIntent.setAction("action_start_from_about_screen");
                    context.startActivity(myIntent);
                } catch (ActivityNotFoundException ae) {
                    AppLog.logVerbose("SmartChat:CarrierCustomizeUIHelper", "startServiceActivationMessagingActivity: " + ae);
                }
            }
        });
    }
}
