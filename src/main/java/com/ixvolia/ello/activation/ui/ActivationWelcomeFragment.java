/*
 * Runs the first screen of activation. onCreateView inflates the welcome layout and stores the SIM
 * country code in AOC mode. It sends the user to a permission and battery-whitelist screen when
 * runtime permissions are missing, and wires the continue button to proceedActivation.
 * proceedActivation records the requested flow in static fields and then either passes it straight
 * to the listener or opens the permission screen. onResume replays that recorded request once
 * permissions and whitelist status are in place. attachListener is a separate static helper that
 * picks and starts the screen shown after activation.
 */
package com.ixvolia.ello.activation.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sonus.wificalling.R;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.device.DeviceProfile;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.ui.AboutView;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.ixvolia.ello.ui.ConversationLists;
import com.ixvolia.ello.ui.DefaultSMSAppPromoScreenActivity;
import com.ixvolia.ello.ui.HOSettingsScreen;
import com.ixvolia.ello.ui.WiFiCallingSettingsScreen;
import com.ixvolia.ello.widget.StringResourceEvaluatingTextView;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.Locale;

public class ActivationWelcomeFragment extends BaseActivationFragment {
    private static final String TAG = "SmartChat:FragmentServiceActivationWelcomeScreen";
    /**
     * Static, so every instance of the fragment sees the same value. proceedActivation sets it
     * when it opens the permission screen, and onResume reads and clears it after the user returns
     * with everything granted.
     */
    private static boolean haveShownDozePermission = false;
    /**
     * These hold the flow and extras of the last proceedActivation call, which onResume replays.
     * Because they are static, they outlive the fragment instance that recorded them.
     */
    private static ActivationStartActivity.ActivationFlow pendingActivationAction;
    private static Bundle pendingExtras;
    private NgnPreferences preferences;

    public static ActivationWelcomeFragment newInstance() {
        return new ActivationWelcomeFragment();
    }

    public ActivationWelcomeFragment() {
        // The shared config store is looked up once per instance and is reused for the AOC
        // country-code write.
        preferences = Engine.initPlugins()
                .getConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AppLog.logDebug(TAG, "Enter onCreateView");

        View layout = inflater.inflate(R.layout.service_activation_welcome,
                container, false);

        // A missing permission, a missing whitelist entry or a device that needs the workaround
        // sends the user to the permission screen before anything else is set up. The layout is
        // still returned so the fragment has a view, and the activity is told that permissions are
        // pending.
        if (TelephonyUtils.needsRuntimePermissions()
                && (!TelephonyUtils.areAllPermsGranted()
                || !TelephonyUtils.isAppInWhiteList()
                || DeviceProfile.getInstance().needsWorkaround())) {
            AppLog.logTrace(TAG, "All permissions are not granted/ App is not in whitelist.");
            IxvoliaAppUtils.showPermissionRequestDozeModeScreen(getActivity(), "");
            ActivationStartActivity.onPermissionsPending(getActivity());
            return layout;
        }

        // In AOC mode the country code comes from the SIM in slot 0 and is committed to
        // preferences. When the SIM gives no value, the value already stored from carrier rules
        // stays in place.
        if (PrefsConfig.Activation.getPreferredActivationMode().equals("AOC")) {
            TelephonyWrapper tw = TelephonyWrapper.getInstance(getActivity());
            String commitCountryCode = tw.getSimCountryIso(0);
            if (commitCountryCode != null) {
                preferences.putString("config_COUNTRYCODE", commitCountryCode);
                preferences.commit();
                AppLog.logWarning(TAG, "Commited country code  during AOC is " + commitCountryCode);
            } else {
                AppLog.logWarning(TAG, "Carrier Rules commited value is used");
            }
        }

        IxvoliaAppUtils.setStatusBarColor(
                getActivity(),
                getResources().getColor(R.color.ColorPrimary)
        );
        // Without messaging support the screen switches to a calling-only message. The spacer and
        // the messaging icon row are hidden, and the activated and almost-done texts are filled
        // in.
        if (shouldShowActivatedText()) {
            layout.findViewById(R.id.spacer_view).setVisibility(View.GONE);
            layout.findViewById(R.id.messaging_icon_label_container).setVisibility(View.GONE);
            ((StringResourceEvaluatingTextView) layout
                    .findViewById(R.id.activated_textView))
                    .setTextAndEvaluate(com.ixvolia.ello.R.string.wificalling_is_activated);

            StringResourceEvaluatingTextView youreAlmostDoneTextView = (StringResourceEvaluatingTextView) layout.findViewById(R.id.youre_almost_done_textView);

            // For one carrier name combined with a Spanish default locale, the almost-done line is
            // hidden instead of filled. Both checks ignore case, so a language of "es" or "ES"
            // matches.
            if (PrefsConfig.Activation.getCarrierName().equalsIgnoreCase("Claro") &&
                    Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
                AppLog.logWarning(TAG, "This is Claro and Spanish. We will not show this string");
                youreAlmostDoneTextView.setVisibility(View.GONE);
            } else {
                youreAlmostDoneTextView
                        .setTextAndEvaluate(com.ixvolia.ello.R.string.youre_almost_done_wificalling_only);
            }
        }
        final Button continueBtn = (Button) layout
                .findViewById(R.id.continue_btn);
        continueBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLog.logWarning(TAG, "onClick()");
                // Once phase 2 has started, the version validity timer is re-armed before
                // activation proceeds. Its interval comes from the config pull manager, with 0
                // used when none is known.
                if (Engine.initPlugins().isPhase2Started()) {
                    long interval = ConfigPullManager.getInstance().getVersionValidityInterval(0L);
                    TimerHandler.getInstance().manageActivationVersionValidityTimer(true, interval);
                }
                // The button always asks for the plain flow, with no extras.
                proceedActivation(null, ActivationStartActivity.ActivationFlow.ACTIVATION_NONE);
            }
        });
        return layout;
    }

    /**
     * Chooses the next screen in three branches. When initialized and IP calling is on, it opens
     * the default-SMS promo (API 19+, not the default SMS app, pull-back service enabled),
     * otherwise AboutView. When initialized without IP calling, it makes the same promo check,
     * otherwise opens the Wi-Fi calling or HO settings screen according to carrier rules. When not
     * initialized, it opens the promo on API 19+ without default-SMS status, otherwise the
     * conversation list.
     */
    public static void attachListener(Context context) {
        AppLog.logWarning("SmartChat:FragmentServiceActivationWelcomeScreen", "launchMainActivity() IxvoliaAppUtils.isWiFiCallingLaunch : " + IxvoliaAppUtils.initialized);
        Intent launchIntent = null;
        if (IxvoliaAppUtils.initialized) {
            if (FeaturesUtil.isIPCallingEnabled()) {
                if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp() && RegistrationRulesUtil.isPullBackServiceEnabled()) {
                    launchIntent = new Intent(context, DefaultSMSAppPromoScreenActivity.class);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    launchIntent = new Intent(context, AboutView.class);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("isDefaultSMSApp", true);
                }
            } else {
                if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp() && RegistrationRulesUtil.isPullBackServiceEnabled()) {
                    launchIntent = new Intent(context, DefaultSMSAppPromoScreenActivity.class);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    if (CarrierRules.getInstance().isWiFiCallingSettingsEnabled()) {
                        launchIntent = new Intent(context, WiFiCallingSettingsScreen.class);
                    } else {
                        launchIntent = new Intent(context, HOSettingsScreen.class);
                    }
                }
            }
        } else {
            if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
                launchIntent = new Intent(context, DefaultSMSAppPromoScreenActivity.class);
            } else {
                launchIntent = new Intent(context, ConversationLists.class);
            }
        }

        if (launchIntent != null) {
            // NEW_TASK is added for every branch because the context need not be an Activity, and
            // starting an activity from a non-Activity context requires this flag. A missing
            // activity is only logged.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppLog.logWarning(TAG, "launchMainActivity() With NewTask");
            try {
                context.startActivity(launchIntent);
            } catch (ActivityNotFoundException e) {
                AppLog.logVerbose(TAG, "startDialerActivity: " + e);
            }
        }
    }

    /**
     * The calling-only text is shown exactly when messaging is not supported.
     */
    static private boolean shouldShowActivatedText() {
        return !PrefsConfig.AppSettings.isMessagingSupported();
    }

    @Override
    public void onResume() {
        AppLog.logDebug(TAG, "onResume Enter");
        super.onResume();
        AppLog.logWarning(TAG, "onResume:Engine.getInstance().isStarted(): " + Engine.initPlugins().isStarted() + " mHaveShownPermissionDozeMode: " + haveShownDozePermission);
        // This only acts after proceedActivation has shown the permission screen. The flag is
        // cleared before the replay so a later resume does not request activation twice. If
        // something is still missing, the request stays recorded and is checked again on the next
        // resume.
        if (TelephonyUtils.needsRuntimePermissions()
                && haveShownDozePermission) {
            if (TelephonyUtils.areAllPermsGranted()
                    && TelephonyUtils.isAppInWhiteList()) {
                haveShownDozePermission = false;
                AppLog.logWarning(TAG, "All permissions are granted/ App is in whitelist.");
                if (listener != null) {
                    listener.onActivationRequested(pendingExtras, pendingActivationAction);
                }
            } else {
                AppLog.logTrace(TAG, "All permissions are not granted/ App is not in whitelist.");
            }
        }
    }

    // The request is kept so onResume can continue it once permissions are granted.
    private void proceedActivation(Bundle extras, ActivationStartActivity.ActivationFlow action) {
        ActivationWelcomeFragment.pendingExtras = extras;
        ActivationWelcomeFragment.pendingActivationAction = action;
        // On devices without runtime permissions the request goes straight to the listener.
        // Otherwise it needs all permissions, whitelist status and no device workaround first.
        // With no listener attached, the request is dropped without any message.
        if (TelephonyUtils.needsRuntimePermissions()) {
            if (TelephonyUtils.areAllPermsGranted() && TelephonyUtils.isAppInWhiteList() && !DeviceProfile.getInstance().needsWorkaround()) {
                if (listener != null) {
                    listener.onActivationRequested(extras, action);
                }
            } else {
                AppLog.logTrace(TAG, "All permissions are not granted/ App is not in whitelist.");
                IxvoliaAppUtils.showPermissionRequestDozeModeScreen(getActivity(), "");
                haveShownDozePermission = true;
            }
        } else {
            if (listener != null) {
                listener.onActivationRequested(extras, action);
            }
        }
    }
}
