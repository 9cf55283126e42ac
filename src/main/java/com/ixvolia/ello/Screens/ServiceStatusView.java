/*
 * Shows the current Wi-Fi calling registration state as a status line, a detail line and an
 * optional action button. onCreate inflates the layout, caches the three views and registers a
 * local broadcast receiver. onResume and every registration-state-changed broadcast call
 * refreshStatus, which reads the active SSID and the current status and dispatches to one show
 * method. Each show method overwrites the status text and colour and usually the detail text; some
 * also set the button's visibility, label and click listener. The receiver is unregistered in
 * onDestroy.
 */
package com.ixvolia.ello.Screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.ui.HOSettingsScreen;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.ixvolia.ello.ui.WiFiCallingSettingsScreen;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil.RegistrationStatus;
import com.selnevan.ello.ui.util.TelephonyUtils;

public class ServiceStatusView extends Activity {

    /** Content text views */

    private TextView mNetworkStatusText;
    /**
     * Detail line under the status line; most show methods replace its text, but
     * showNotConnectedNoAction alone leaves it unchanged.
     */
    private TextView mWiFiCallStatusText;

    /** Alerting button */
    private Button enableButton;

    /** Constants */
    private static final String TAG = "SmartChat:StatusView";

    /**
     * Created and registered in onCreate, then unregistered and nulled in onDestroy; the null
     * check there keeps a second onDestroy pass from unregistering twice.
     */
    private RegistrationStateReceiver mRegStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppLog.logDebug(TAG, "Enter onCreate");

        // Window features must be requested before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.status_settings_screen);

        // These lookups run after setContentView, and every show method dereferences the fields
        // without a null check, so the layout must contain all three ids.
        mNetworkStatusText = findViewById(R.id.network_status);
        mWiFiCallStatusText = findViewById(R.id.wifi_calling_status);
        enableButton = findViewById(R.id.button_enable);

        // Register the broadcast receiver to listen for registration state updates
        IntentFilter filter = new IntentFilter();
        // This action string must match the literal checked in
        // RegistrationStateReceiver.onReceive, or broadcasts are delivered but ignored.
        filter.addAction("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED");
        mRegStateReceiver = new RegistrationStateReceiver();
        // Registering here rather than in onResume keeps the views updating while the activity is
        // paused or stopped, until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegStateReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate never calls refreshStatus, so this call fills the screen the first time it is
        // shown and whenever it returns to the foreground.
        refreshStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRegStateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegStateReceiver);
            mRegStateReceiver = null;
        }
    }

    private void showConnected(String ssid) {

        mNetworkStatusText.setText(R.string.app_connected);
        mNetworkStatusText.setTextColor(getResources().getColor(R.color.settings_header_text_background));

        enableButton.setVisibility(View.GONE);
        // The SSID is appended with no separator, so an empty SSID leaves just the label.
        mWiFiCallStatusText.setText(SmartChatApplication.getContext().getString(R.string.wifi_active_on) + ssid);
    }

    private void showRegistrationError(String ssid){

        mNetworkStatusText.setText(getString(R.string.app_not_connected));
        mNetworkStatusText.setTextColor(getResources().getColor(R.color.error_status_red));
        mWiFiCallStatusText.setText(SmartChatApplication.getContext().getString(R.string.error_unable_to_register_for_service));

        enableButton.setVisibility(View.VISIBLE);
        enableButton.setText(R.string.status_connect);
        // setOnClickListener replaces any listener set by an earlier state, so only the handler
        // for the latest state runs.
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden right after restarting registration; the screen is not
                // refreshed here, so the new state appears only with the next broadcast or
                // onResume.
                RegistrationRulesUtil.restartRegistration();
                enableButton.setVisibility(View.GONE);
            }
        });
    }

    private void showApNotEnabled(String ssid) {

        // Unlike showConnected, a space separates the label and the SSID, so an empty SSID yields
        // a trailing space.
        String msgText = SmartChatApplication.getContext().getString(R.string.ap_not_enabled) + " "+ ssid;

        mNetworkStatusText.setText(getString(R.string.app_not_connected));
        mNetworkStatusText.setTextColor(getResources().getColor(R.color.error_status_red));
        mWiFiCallStatusText.setText(msgText);

        enableButton.setVisibility(View.VISIBLE);
        enableButton.setText(SmartChatApplication.getContext().getString(R.string.status_enable_ap) + " " + ssid);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent wifiIntent = new Intent(SmartChatApplication.getContext(), WiFiCallingSettingsScreen.class);
                // The start goes through the application context, which is not an activity, so
                // FLAG_ACTIVITY_NEW_TASK is required; CLEAR_TOP with SINGLE_TOP reuses an existing
                // settings instance instead of stacking a new one.
                wifiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                SmartChatApplication.getContext().startActivity(wifiIntent);

                enableButton.setVisibility(View.GONE);
            }
        });
    }

    private void showWeakSignal(String ssid) {

        mNetworkStatusText.setText(getString(R.string.app_not_connected));
        mNetworkStatusText.setTextColor(getResources().getColor(R.color.error_status_red));
        mWiFiCallStatusText.setText(SmartChatApplication.getContext().getString(R.string.weak_wifi_signal));

        enableButton.setVisibility(View.VISIBLE);
        enableButton.setText(R.string.status_connect);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegistrationRulesUtil.restartRegistration();
                enableButton.setVisibility(View.GONE);
            }
        });

    }

    private void showWifiCallingDisabled() {

        mNetworkStatusText.setText(getString(R.string.app_not_connected));
        mNetworkStatusText.setTextColor(getResources().getColor(R.color.error_status_red));
        mWiFiCallStatusText.setText(SmartChatApplication.getContext().getString(R.string.wiFi_calling_disabled));

        enableButton.setVisibility(View.VISIBLE);
        enableButton.setText(R.string.status_enable_wifi);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent wifiIntent;
                // The carrier configuration picks the screen that is opened: the Wi-Fi calling
                // settings when enabled, otherwise the HO settings screen.
                if (CarrierRules.getInstance().isWiFiCallingSettingsEnabled()) {
                    wifiIntent = new Intent(SmartChatApplication.getContext(), WiFiCallingSettingsScreen.class);
                } else {
                    wifiIntent = new Intent(SmartChatApplication.getContext(), HOSettingsScreen.class);
                }
                wifiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                SmartChatApplication.getContext().startActivity(wifiIntent);

                enableButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * refreshStatus passes the activity itself, kept final so the click listener can use it later
     * to request the default SMS role.
     */
    private void showDefaultAppPrompt(final Context context) {

        mNetworkStatusText.setText(getString(R.string.app_not_connected));
        mNetworkStatusText.setTextColor(getResources().getColor(R.color.error_status_red));
        mWiFiCallStatusText.setText(SmartChatApplication.getContext().getString(R.string.default_messaging_app));

        enableButton.setVisibility(View.VISIBLE);
        enableButton.setText(R.string.status_make_app_default);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check is repeated at click time because the user may have changed the
                // default SMS app after this state was drawn.
                if (!TelephonyUtils.isDefaultSmsApp()) {
                    TelephonyUtils.requestDefaultSmsApp(context);
                }

                enableButton.setVisibility(View.GONE);
            }
        });

    }

    /**
     * This method, like the message-processing, cellular, permissions and doze methods, does not
     * touch the button, so its visibility and listener stay as the previous state left them.
     */
    private void showCsCallActive() {

        mNetworkStatusText.setText(getString(R.string.app_not_connected));
        mNetworkStatusText.setTextColor(getResources().getColor(R.color.error_status_red));
        mWiFiCallStatusText.setText(SmartChatApplication.getContext().getString(R.string.cellularcallactive_notrovedin));
    }

    /**
     * The detail line is cleared, the status line shows "not connected" and the button is hidden.
     */
    private void showWifiNotConnected() {
        showNotConnectedNoAction();
        mWiFiCallStatusText.setText("");
    }

    /**
     * Same rendering as showWifiNotConnected: a cleared detail line and no action button.
     */
    private void showWifiNotEnabled() {
        showNotConnectedNoAction();
        mWiFiCallStatusText.setText("");
    }

    private void showMessageProcessing() {

        mNetworkStatusText.setText(getString(R.string.app_not_connected));
        mNetworkStatusText.setTextColor(getResources().getColor(R.color.error_status_red));
        mWiFiCallStatusText.setText(SmartChatApplication.getContext().getString(R.string.unsupposrtedsms_mms_processing));
    }

    private void showCellularSignalNeeded() {

        mNetworkStatusText.setText(getString(R.string.app_not_connected));
        mNetworkStatusText.setTextColor(getResources().getColor(R.color.error_status_red));
        mWiFiCallStatusText.setText(SmartChatApplication.getContext().getString(R.string.strong_cellular_signal));
    }

    /**
     * The SSID is appended straight after the polling label with no separator.
     */
    private void showConnecting(String ssid) {

        mNetworkStatusText.setText(getString(R.string.app_not_connected));
        mNetworkStatusText.setTextColor(getResources().getColor(R.color.error_status_red));

        enableButton.setVisibility(View.GONE);
        mWiFiCallStatusText.setText(SmartChatApplication.getContext().getString(R.string.str_started_rssi_polling) + ssid);
    }

    /**
     * Shared base for states that offer no action; it does not touch the detail line, so when
     * called alone, as in the default case, the previous detail text stays visible.
     */
    private void showNotConnectedNoAction() {
        mNetworkStatusText.setText(getString(R.string.app_not_connected));
        mNetworkStatusText.setTextColor(getResources().getColor(R.color.error_status_red));
        enableButton.setVisibility(View.GONE);
    }

    private void showPermissionsDenied() {

        mNetworkStatusText.setText(getString(R.string.app_not_connected));
        mNetworkStatusText.setTextColor(getResources().getColor(R.color.error_status_red));
        mWiFiCallStatusText.setText(SmartChatApplication.getContext().getString(R.string.app_perm_denied_status));
    }

    private void showNotInDozeMode() {

        mNetworkStatusText.setText(getString(R.string.app_not_connected));
        mNetworkStatusText.setTextColor(getResources().getColor(R.color.error_status_red));
        mWiFiCallStatusText.setText(SmartChatApplication.getContext().getString(R.string.app_not_in_doze_mode_status));
    }


    private void refreshStatus() {

        // A null SSID becomes "" so the string concatenations in the show methods never print
        // "null"; for example, with no SSID showConnected shows only the active-on label.
        String ssid = IxvoliaAppUtils.getActiveWifiSsid();
        if (ssid == null || ssid.isEmpty()) {
            ssid = "";
        }
        // The status is re-read on every refresh rather than cached, so each call reflects the
        // current registration state.
        RegistrationStatus regStatus = RegistrationRulesUtil.getCurrentRegStatus();
        AppLog.logDebug(TAG, "Registration Status = " + regStatus);

        switch(regStatus) {
            case STATUS_REGISTERED:
                showConnected(ssid);
                break;
            case STATUS_NOT_REGISTERED:
                showRegistrationError(ssid);
                break;
            case STATUS_NOT_REGISTERED_AP_NOT_ENABLED:
                showApNotEnabled(ssid);
                break;
            case STATUS_NOT_REGISTERED_WEAK_RSSI:
                showWeakSignal(ssid);
                break;
            case STATUS_DEREGISTERED_WIFI_NOT_ENABLED:
                showWifiNotEnabled();
                break;
            case STATUS_WIFI_CALLING_NOT_ENABLED:
                // When the pull-back service is off, the screen shows "not connected" with no action.
                if (RegistrationRulesUtil.isPullBackServiceEnabled()) {
                    showWifiCallingDisabled();
                } else {
                    showNotConnectedNoAction();
                }
                break;
            case STATUS_APP_NOT_DEFAULT:
                showDefaultAppPrompt(this);
                break;
            case STATUS_DEREGISTERED_WIFI_NOT_CONNECTED:
                showWifiNotConnected();
                break;
            case STATUS_NOT_REGISTERED_CS_CALL_ACTIVE:
                showCsCallActive();
                break;
            case STATUS_NOT_REGISTERED_MSG_PROCESSING:
                showMessageProcessing();
                break;
            case STATUS_CONNECTING:
                showConnecting(ssid);
                break;
            case STATUS_CELLULAR_FIRST_NEEDED:
                showCellularSignalNeeded();
                break;
            case STATUS_APP_PERMISSIONS_DENIED:
                showPermissionsDenied();
                break;
            case STATUS_APP_NOT_IN_WHITELIST:
                showNotInDozeMode();
                break;
            // Any status without its own case falls back to a "not connected" line with no button,
            // keeping the detail text from the previous state.
            default:
                showNotConnectedNoAction();
                break;
        }
    }

    /**
     * A non-static inner class, so onReceive can call the enclosing activity's refreshStatus
     * directly; LocalBroadcastManager delivers through the main looper, so view updates run on the
     * UI thread.
     */
    private class RegistrationStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Comparing from the literal side makes a null action simply not match.
            if ("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED".equals(intent.getAction())) {
                refreshStatus();
            }
        }
    }
}
