/*
 * First screen of activation: a continue button that asks the host activity to start activation
 * once the terms and no-CLIR checkboxes required by the carrier are ticked. Before sending that
 * request it checks runtime permissions, the whitelist and a device workaround. If any still need
 * attention, it opens the permission and doze screen, records the pending bundle and flow in
 * static fields and sets a static flag. onResume then re-checks permissions and the whitelist and,
 * once both pass, clears the flag and sends the saved request. Carrier flags also decide which
 * terms, privacy policy and no-CLIR views stay visible.
 */
package com.ixvolia.ello.activation.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.ixvolia.ello.activation.ui.ActivationStartActivity.ActivationFlow;
import com.ixvolia.ello.carrier.CarrierCustomizeUIHelper;
import com.ixvolia.ello.device.DeviceProfile;
import com.ixvolia.ello.ui.ActivationLayoutHelper;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.TermsAndConditionsActivity;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ui.util.TelephonyUtils;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;

public class StartFragment extends BaseActivationFragment {
    /**
     * Ticked state of the terms checkbox; it is reset to false in onCreate and each time the view
     * is built.
     */
    private boolean termsAccepted = false;
    /**
     * Ticked state of the no-CLIR checkbox; the continue button consults it only when the carrier
     * requires that check.
     */
    private boolean noClirAccepted = false;
    private ImageView logoView;
    /**
     * Flow and bundle of the last request are kept in static fields, so onResume can replay the
     * request after the permission screen, even from a new instance.
     */
    private static ActivationFlow activationMode;
    private static Bundle savedBundle;

    private int resumeCounter = 0;

    /**
     * Static, so a pending permission request survives recreation of the fragment; it is set when
     * the permission screen opens and cleared once permissions are found granted.
     */
    private static boolean dozeModeDialogShown = false;

    public static StartFragment newInstance() {
        return new StartFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View signup;
        // Screens 480 pixels wide or less use the compact layout.
        if (TelephonyUtils.getDeviceWidthPixels() <= 480) {
            signup = inflater.inflate(R.layout.service_activation_start_normal, container, false);
        } else {
            signup = inflater.inflate(R.layout.service_activation_start, container, false);
        }

        // XXX: bind all the UI elements here and not in onCreate
        final Button start = (Button) signup.findViewById(R.id.btn_continue);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap disables the button for 2000 ms, so repeated taps in that window cannot
                // request activation twice; the Handler posts the re-enable to this thread's
                // looper.
                start.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        start.setEnabled(true);
                    }
                }, 2000);
                // Terms are checked before no-CLIR, so with both boxes unticked only the terms
                // message is shown; if the carrier requires neither check, the tap goes straight
                // to startActivationStep.
                if (termsAccepted == false && CarrierCustomizeUIHelper.tncPnpCheckRequired) {
                    AppLog.logWarning("SmartChat:ActivationFragmentStartScreen", "T&C and PP not accepted");
                    Snackbar.make(start, com.ixvolia.ello.R.string.terms_and_condition_popup, Snackbar.LENGTH_SHORT).show();
                } else if (noClirAccepted == false && CarrierCustomizeUIHelper.clirNoSupportCheckRequired) {
                    AppLog.logWarning("SmartChat:ActivationFragmentStartScreen", "No CLIR Support not accepted");
                    Snackbar.make(start, com.ixvolia.ello.R.string.no_clir_support_popup, Snackbar.LENGTH_SHORT).show();
                } else {
                    AppLog.logWarning("SmartChat:ActivationFragmentStartScreen", "T&C and PP  accepted");
                    startActivationStep(null, ActivationFlow.ACTIVATION_NONE);
                }
            }
        });

        // A newly built view starts with terms unaccepted until the checkbox listener reports a
        // tick.
        termsAccepted = false;
        ActivationLayoutHelper carrierCustomizeUIHelper = ActivationLayoutHelper.getInstance(NgnApplication.getContext());
        // When the terms check is not required, the checkbox is hidden and termsAccepted is never
        // consulted by the continue button.
        if (CarrierCustomizeUIHelper.tncPnpCheckRequired) {

            CheckBox tcCheckBox = (CheckBox) signup.findViewById(carrierCustomizeUIHelper.getTermsCheckboxId());
            tcCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton CompoundButton, boolean isChecked) {
                    if (isChecked) {
                        AppLog.logWarning("SmartChat:ActivationFragmentStartScreen", "isTermsCondPrivPolAccepted accepted");
                        termsAccepted = true;
                    } else {
                        AppLog.logWarning("SmartChat:ActivationFragmentStartScreen", "isTermsCondPrivPolAccepted not accepted");
                        termsAccepted = false;
                    }
                }
            });
        } else {
            CheckBox checkboxStartMessage = (CheckBox) signup.findViewById(carrierCustomizeUIHelper.getTermsCheckboxId());
            checkboxStartMessage.setVisibility(View.GONE);
        }
        if (CarrierCustomizeUIHelper.tncPnpUiForActivationRequired) {
            TextView startMessage2 = (TextView) signup.findViewById(carrierCustomizeUIHelper.getStartMessage2Id());
            carrierCustomizeUIHelper.bindTncClick(getActivity(),startMessage2);

            // A zero id skips binding the privacy policy link.
            if (carrierCustomizeUIHelper.getPrivacyPolicyMessage4Id() != 0) {
                final TextView privacyPolicyMsg4 = (TextView) signup.findViewById(carrierCustomizeUIHelper.getPrivacyPolicyMessage4Id());
                if (privacyPolicyMsg4 != null) {
                    privacyPolicyMsg4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The privacy policy page opens only when connected; otherwise a
                            // network error snackbar is anchored to the link.
                            if (ServiceActivationUtil.getInternetConnectivity(getActivity()) == ServiceActivationUtil.InternetConnectivityState.ICT_CONNECTED) {
                                Intent pnpIntent = new Intent(SmartChatApplication.getContext(), TermsAndConditionsActivity.class);
                                pnpIntent.putExtra("display_privacy_policy", true);
                                getActivity().startActivity(pnpIntent);
                            } else {
                                Snackbar.make(privacyPolicyMsg4, com.ixvolia.ello.R.string.network_error, Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        } else {
            // Without the terms UI, all four terms and privacy text views are hidden.
            TextView startMessage2 = (TextView) signup.findViewById(carrierCustomizeUIHelper.getStartMessage2Id());
            startMessage2.setVisibility(View.GONE);

            TextView privacyPolicyMsg4 = (TextView) signup.findViewById(carrierCustomizeUIHelper.getPrivacyPolicyMessage4Id());
            privacyPolicyMsg4.setVisibility(View.GONE);

            TextView tcConstantText1 = (TextView) signup.findViewById(carrierCustomizeUIHelper.getStartMessage1Id());
            tcConstantText1.setVisibility(View.GONE);

            TextView tcConstantText2 = (TextView) signup.findViewById(carrierCustomizeUIHelper.getPrivacyPolicyMessage3Id());
            tcConstantText2.setVisibility(View.GONE);
        }
        if (CarrierCustomizeUIHelper.clirNoSupportCheckRequired) {
            CheckBox noclirCheckBox = (CheckBox) signup.findViewById(carrierCustomizeUIHelper.getNoClirCheckboxId());
            noclirCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton CompoundButton, boolean isChecked) {

                    if (isChecked) {
                        AppLog.logWarning("SmartChat:ActivationFragmentStartScreen", "isNoCLIRAccepted accepted");
                        noClirAccepted = true;
                    } else {
                        AppLog.logWarning("SmartChat:ActivationFragmentStartScreen", "isNoCLIRAccepted not accepted");
                        noClirAccepted = false;
                    }
                }
            });
        } else {
            LinearLayout noClirCheckLayout = (LinearLayout) signup.findViewById(carrierCustomizeUIHelper.getNoClirMessageCheckboxId());
            noClirCheckLayout.setVisibility(View.GONE);
        }

        // set default sms setting to true
        Engine.initPlugins().getConfig().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
        // Each time the view is built, the default SMS setting is set to true and committed.
        Engine.initPlugins().getConfig().commit();

        logoView = (ImageView) signup.findViewById(carrierCustomizeUIHelper.getWifiIconId());
        IxvoliaAppUtils.setStatusBarColor(getActivity(), getResources().getColor(R.color.ColorPrimary));
        return signup;
    }


    /**
     * The request is stored in the static fields first, so it can be replayed later even when this
     * call stops at the permission screen.
     */
    private void startActivationStep(Bundle bundle, ActivationFlow flow) {
        savedBundle = bundle;
        activationMode = flow;

        // URL-change requests skip the permission check and go straight to the listener.
        if (flow == ActivationFlow.ACTIVATION_URL_CHANGE) {
            if (listener != null) {
                listener.onActivationRequested(bundle, flow);
            }
            return;
        }

        if (TelephonyUtils.needsRuntimePermissions()) {
            if (!TelephonyUtils.areAllPermsGranted() || !TelephonyUtils.isAppInWhiteList() || DeviceProfile.getInstance().needsWorkaround()) {
                AppLog.logTrace("SmartChat:ActivationFragmentStartScreen",
                        "All permissions are not granted/ App is not in whitelist.");
                IxvoliaAppUtils.showPermissionRequestDozeModeScreen(getActivity(), "");
                // Marks the request as pending; onResume sends it once permissions and the
                // whitelist pass.
                dozeModeDialogShown = true;
                return;
            }
        }

        // A detached fragment has a null listener, so in that case the request is dropped.
        if (listener != null) {
            listener.onActivationRequested(bundle, flow);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug("SmartChat:ActivationFragmentStartScreen", "onCreate Enter");
        super.onCreate(savedInstanceState);
        termsAccepted = false;
    }

    @Override
    public void onResume() {
        AppLog.logDebug("SmartChat:ActivationFragmentStartScreen", "Enter onResume");
        super.onResume();
        AppLog.logWarning("SmartChat:ActivationFragmentStartScreen", "onResume:Engine.getInstance().isStarted(): " + Engine.initPlugins().isStarted() + " mHaveShownPermissionDozeMode: " + dozeModeDialogShown);

        // Runs only while a request is pending from startActivationStep; this re-check covers
        // permissions and the whitelist but not the device workaround.
        if (TelephonyUtils.needsRuntimePermissions()) {
            if (dozeModeDialogShown) {
                if (!TelephonyUtils.areAllPermsGranted() || !TelephonyUtils.isAppInWhiteList()) {
                    AppLog.logTrace("SmartChat:ActivationFragmentStartScreen",
                            "All permissions are not granted/ App is not in whitelist.");
                    // Still missing: the request stays pending and the flag stays set for the next
                    // resume.
                    return;
                }
                dozeModeDialogShown = false;
                AppLog.logWarning("SmartChat:ActivationFragmentStartScreen", "All permissions are granted/ App is in whitelist.");

                if (listener != null) {
                    // Replays the saved request; when it came from the continue button, this is a
                    // null bundle with ACTIVATION_NONE.
                    listener.onActivationRequested(savedBundle, activationMode);
                }
            }
        }

        resumeCounter = 0;
    }
}
