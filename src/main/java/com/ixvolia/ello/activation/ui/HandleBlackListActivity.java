/*
 * Shows the blacklist error screen after activation was refused for this device, and fills in the
 * stored blacklist code. The layout depends on IxvoliaAppUtils.initialized. A resource flag
 * decides whether an activate button appears; tapping it resets the stored blacklist and
 * activation preferences to their defaults, clears the notification and restarts activation. The
 * OK button only closes the screen.
 */
package com.ixvolia.ello.activation.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.log.AppLog;

public class HandleBlackListActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug("SmartChat:HandleBlackListActivity", "Enter onCreate()");
        super.onCreate(savedInstanceState);
        IxvoliaAppUtils.setStatusBarColor(this, getResources().getColor(R.color.ColorPrimary));
        AppLog.logWarning("SmartChat:HandleBlackListActivity",
                "App BLackListed due to incompatibility of device. Cannot activate");
        // The two layouts need not contain the same views, so every lookup below is null-checked
        // before use.
        if (IxvoliaAppUtils.initialized) {
            setContentView(R.layout.blacklist_screen_wificalling);
        } else {
            setContentView(R.layout.blacklist_screen_wifimessaging);
        }
        int blackList = PrefsConfig.Activation.ActivationPolicy.getBlacklistedApp();
        TextView nativetext = (TextView) findViewById(R.id.errortext_blacklist);
        // Codes of 200 or more replace the layout's error text with the native-client message; for
        // example 150 keeps the layout text and 250 swaps it.
        if (nativetext != null && (blackList >= 200)) {
            nativetext.setText(getString(com.ixvolia.ello.R.string.black_list_native_client));
        }
        TextView codetext = (TextView) findViewById(R.id.errcode_blacklist);
        if (codetext != null) {
            // Appends the code after a space, so a stored 205 adds " 205" to whatever text the
            // layout already shows.
            codetext.append(" " + PrefsConfig.Activation.ActivationPolicy.getBlacklistedApp());
        }
        Button activationButton = (Button) findViewById(R.id.btn_activate);
        if(activationButton != null) {
            // Without this resource flag the button is set to GONE and gets no click handling.
            if (SmartChatApplication.getBoolRes(R.bool.config_showActivateButtonOnBlacklistedScreen_default)) {
                activationButton.setVisibility(View.VISIBLE);
                activationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // reset blacklisted state
                        ScConfig.getInstance().putIntPref("IS_APP_BLACKLISTED", ConfigDefaults.appBlacklisted);
                        ScConfig.getInstance().putBooleanPref("CONFIG_PULL_ACCESS_ERROR", false);
                        // reset activation state
                        ScConfig.getInstance().putBooleanPref("ACTIVATION_STATUS", ConfigDefaults.activationStatus.booleanValue());
                        ScConfig.getInstance().putIntPref("VERSION_CODE", ConfigDefaults.versionCode);
                        ScConfig.getInstance().putStringPref("ACTIVATION_IMSI", ConfigDefaults.activationImsi);
                        ScConfig.getInstance().putStringPref("configAcs_ACTIVATION_SECONDARY_IMSI", ConfigDefaults.activationSecondaryImsi);
                        // All the resets above go out in one commit, and that happens before the
                        // activation activity is launched.
                        ScConfig.commitChanges();
                        NativeService.cancelNotification(HandleBlackListActivity.this);
                        // begin activation process
                        startActivity(new Intent(SmartChatApplication.getContext(), ActivationStartActivity.class));
                        // Finishing takes this screen off the back stack, so Back from the
                        // activation flow does not return to the blacklist message.
                        finish();
                    }
                });
            }
            else {
                activationButton.setVisibility(View.GONE);
            }
        }
        Button blackListCancelButton = (Button) findViewById(R.id.btn_blacklist_ok);
        if(blackListCancelButton != null)
        {
            blackListCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only closes the screen; the stored blacklist state is left as it is.
                    finish();
                }
            });
        }
    }
}
