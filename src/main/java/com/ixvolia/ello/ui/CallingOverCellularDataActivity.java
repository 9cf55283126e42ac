/*
 * A settings screen with two checkboxes: calling over cellular data, and the same while roaming.
 * Their state is stored in the shared NgnPreferences store under VOICE_OVER_DC and
 * VOICE_OVER_DC_ROAMING. onCreate replays the stored values, with NgnConfigKeys defaults, through
 * the same setter methods that clicks use. Turning either option on can open a confirmation
 * dialog, and the setting is written only when the user confirms. Cancel and the dismiss listeners
 * undo the checkbox tick. The roaming option depends on the main one: turning the main one off
 * clears roaming and disables its label and checkbox.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ui.util.SettingsUtils;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.log.AppLog;

public class CallingOverCellularDataActivity extends AppCompatActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAGPS = "SmartChat:CallingOverCellularDataActivity";
    private CheckBox voiceOverCheckBox;
    private TextView roamingLabel;
    private CheckBox roamingCheckBox;

    /**
     * Obtained at field initialisation, before onCreate; every read and write on this screen goes
     * through this one preferences object and its commit.
     */
    NgnPreferences settings = Engine.initPlugins().getConfig();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug(TAGPS, "onCreate");
        super.onCreate(savedInstanceState);
        setTheme(R.style.MyMaterialTheme);
        setContentView(R.layout.activity_calling_over_cellular_data);
        getSupportActionBar().setTitle(getResources().getString(com.ixvolia.ello.R.string.calling_over_cellular_data));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(com.sonus.wificalling.R.color.ColorPrimary)));
        IxvoliaAppUtils.setStatusBarColor(this, getResources().getColor(com.sonus.wificalling.R.color.ColorPrimary));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        voiceOverCheckBox = (CheckBox) findViewById(R.id.mChk_calling_over_cellular_data);
        voiceOverCheckBox.setOnClickListener(this);
        roamingLabel = (TextView) findViewById(R.id.mtxt_calling_over_cellular_data_while_roaming);
        roamingCheckBox = (CheckBox) findViewById(
                R.id.mChk_calling_over_cellular_data_while_roaming);
        roamingCheckBox.setOnClickListener(this);

        // Replays the stored state. When VOICE_OVER_DC is actually stored as true, the setter's
        // already-enabled check skips the dialog. When the key is absent but the NgnConfigKeys
        // default is true, getBoolean("VOICE_OVER_DC", false) is false, so the confirm dialog
        // opens at launch unless vodc_ask_enable is set.
        if (settings.getBoolean("VOICE_OVER_DC", NgnConfigKeys.voiceOverDc)) {
            setVoiceOverDcEnabled(true);
            if (settings.getBoolean("VOICE_OVER_DC_ROAMING",
                    NgnConfigKeys.voiceOverDcRoaming)) {
                setVoiceOverDcRoamingEnabled(true);
            } else {
                AppLog.logWarning(TAGPS, "setting voice over DC while roaming as false at config check");
                setVoiceOverDcRoamingEnabled(false);
            }
        } else {
            AppLog.logWarning(TAGPS, "setting voice over DC as false at config check");
            setVoiceOverDcEnabled(false);
        }
    }

    /**
     * With true, either asks for confirmation or applies the enabled state directly. With false,
     * disables the roaming controls, refreshes the calling service and clears both stored flags.
     */
    private void setVoiceOverDcEnabled(boolean isVoiceOverDCEnabled) {
        AppLog.logWarning(TAGPS, "Entered setVoiceOverDCSettings : isVoiceOverDCEnabled : "
                 +isVoiceOverDCEnabled);
        if (isVoiceOverDCEnabled) {
            // Ask for confirmation unless the user opted out or it is already enabled
            if (!settings.getBoolean("vodc_ask_enable", false)
                    && !settings.getBoolean("VOICE_OVER_DC", false)) {
                // Nothing is stored on this path; the dialog's OK button stores the setting later.
                showVoiceOverConfirmDialog();
            } else {
                roamingLabel.setTextColor(getApplicationContext().getResources().getColor(R.color.settings_list_selection_dark_primary_text));
                roamingLabel.setEnabled(true);
                roamingCheckBox.setEnabled(true);
                voiceOverCheckBox.setChecked(true);
                // Once enabled, the main checkbox is locked unless the WiFi engineering menu is
                // on, so it cannot be unticked from this screen.
                if (!PrefsConfig.CallDisplay.WifiEngMenu.isWifiEngMenu()) {
                    voiceOverCheckBox.setEnabled(false);
                }
                settings.putBoolean("VOICE_OVER_DC", isVoiceOverDCEnabled);
            }
        } else {
            roamingLabel.setTextColor(getApplicationContext().getResources().getColor(R.color.dark_secondary_text));

            roamingLabel.setEnabled(false);
            roamingCheckBox.setEnabled(false);
            // The calling service is refreshed on every disable, before the flags are written and
            // committed below.
            SettingsUtils.refreshCallingService();
            voiceOverCheckBox.setChecked(false);
            settings.putBoolean("VOICE_OVER_DC", isVoiceOverDCEnabled);
            // Roaming cannot stay on without the main option, so it is cleared together with it.
            roamingCheckBox.setChecked(false);
            settings.putBoolean("VOICE_OVER_DC_ROAMING", false);
        }
        // Commits whatever the branch put; on the dialog path nothing has been put.
        settings.commit();
    }

    /**
     * Mirrors the main setter for the roaming flag: enabling asks for confirmation unless the flag
     * is already stored as true, and disabling writes false at once.
     */
    private void setVoiceOverDcRoamingEnabled(boolean isVoiceOverDCRoamingEnabled) {
        AppLog.logWarning(TAGPS, "Entered setVoiceOverDCRoamingSettings : isVoiceOverDCRoamingEnabled : "
                 +isVoiceOverDCRoamingEnabled);
        if (isVoiceOverDCRoamingEnabled) {
            if (!settings.getBoolean("VOICE_OVER_DC_ROAMING", false)) {
                showRoamingConfirmDialog();
            } else {
                roamingCheckBox.setChecked(true);
                settings.putBoolean("VOICE_OVER_DC_ROAMING",
                        isVoiceOverDCRoamingEnabled);
                settings.commit();
            }
        } else {
            roamingCheckBox.setChecked(false);
            // The calling service is refreshed only if the device is currently roaming when the
            // option is turned off.
            if (NetworkUtils.isRoaming()) {
                SettingsUtils.refreshCallingService();
            }
            settings.putBoolean("VOICE_OVER_DC_ROAMING", isVoiceOverDCRoamingEnabled);
            settings.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                AppLog.logDebug(TAGPS, "home");
                this.finish();
                break;
        }
        // Returns true for every item; only the home item finishes the activity.
        return true;
    }

    /**
     * The confirmation for enabling calls over data. Its don't-ask checkbox writes vodc_ask_enable
     * as soon as it is toggled, before OK or Cancel is pressed.
     */
    private void showVoiceOverConfirmDialog() {
        final Dialog dialog = new Dialog(CallingOverCellularDataActivity.this);
        AppLog.logDebug(TAGPS, "show_confirm_popup");
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_calling_over_cellular_data_confirm);
        dialog.setCanceledOnTouchOutside(false);
        Button btnCancel = (Button) dialog.findViewById(R.id.dialog_cancel_btn);
        CheckBox chkdontAskAgain = (CheckBox) dialog.findViewById(R.id.mChk_dont_ask_me_again);
        Button btnOK = (Button) dialog.findViewById(R.id.dialog_delete_btn);

        chkdontAskAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean chkStatus) {
                if (chkStatus) {
                    AppLog.logDebug(TAGPS, "VoDC Ask before Enabling : checked");
                    settings.putBoolean("vodc_ask_enable", true);
                } else {
                    AppLog.logDebug(TAGPS, "VoDC Ask before Enabling : Unchecked");
                    settings.putBoolean("vodc_ask_enable", false);
                }
                settings.commit();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLog.logDebug(TAGPS, "User has choosen Canceled option in  the dialog box");
                // Cancel resets vodc_ask_enable to false, so a ticked don't-ask is undone and the
                // dialog will appear next time.
                settings.putBoolean("vodc_ask_enable", false);
                voiceOverCheckBox.setChecked(false);
                roamingLabel.setTextColor(getApplicationContext().getResources().getColor(R.color.dark_secondary_text));
                roamingLabel.setEnabled(false);
                roamingCheckBox.setEnabled(false);
                settings.putBoolean("VOICE_OVER_DC", false);
                roamingCheckBox.setChecked(false);
                settings.putBoolean("VOICE_OVER_DC_ROAMING", false);
                settings.commit();
                dialog.dismiss();
            }
        });

        // OK leaves vodc_ask_enable as it is. If don't-ask was ticked, later enables go straight
        // to the setter's direct path with no dialog.
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLog.logDebug(TAGPS, "User has choosen enable in Dialog box ");
                roamingLabel.setTextColor(getApplicationContext().getResources().getColor(R.color.settings_list_selection_dark_primary_text));
                roamingLabel.setEnabled(true);
                roamingCheckBox.setEnabled(true);
                voiceOverCheckBox.setChecked(true);
                settings.putBoolean("VOICE_OVER_DC", true);
                settings.commit();
                dialog.dismiss();
            }
        });

        // Runs on every dismissal, including back presses and after OK or Cancel. It unticks the
        // main checkbox if the stored flag (NgnConfigKeys default when absent) is still false,
        // undoing the tick the click made.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface paramDialogInterface) {
                if (!settings.getBoolean("VOICE_OVER_DC",
                            NgnConfigKeys.voiceOverDc)) {
                    voiceOverCheckBox.setChecked(false);
                }
            }
        });

        // vodc_ask_enable is checked again here; if it is already set, the dialog is built but
        // never shown.
        if (!Engine.initPlugins().getConfig().getBoolean(
                    "vodc_ask_enable", false)) {
            dialog.show();
        }
    }

    /**
     * Reuses the same confirm layout, swapping in the roaming charges text and hiding the
     * don't-ask checkbox, so this dialog appears each time roaming is enabled.
     */
    private void showRoamingConfirmDialog() {
        final Dialog dialog = new Dialog(CallingOverCellularDataActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_calling_over_cellular_data_confirm);
        TextView txtTwoLines = (TextView) dialog.findViewById(R.id.mTxt2);
        dialog.setCanceledOnTouchOutside(false);
        txtTwoLines.setText(
                getApplicationContext().getResources().getString(com.ixvolia.ello.R.string.calling_over_cellular_data_while_data_roaming_may_incur_additional_charges_and_data_usage));
        Button btnCancel = (Button) dialog.findViewById(R.id.dialog_cancel_btn);
        CheckBox ckbox = (CheckBox) dialog.findViewById(R.id.mChk_dont_ask_me_again);
        ckbox.setVisibility(View.GONE);
        Button btnOK = (Button) dialog.findViewById(R.id.dialog_delete_btn);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                roamingCheckBox.setChecked(false);
                settings.putBoolean("VOICE_OVER_DC_ROAMING", false);
                settings.commit();
                dialog.dismiss();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                roamingCheckBox.setChecked(true);
                settings.putBoolean("VOICE_OVER_DC_ROAMING", true);
                settings.commit();
                dialog.dismiss();
            }
        });

        // Reverts the roaming tick on any dismissal that left the stored roaming flag false.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface paramDialogInterface) {
                if (!settings.getBoolean("VOICE_OVER_DC_ROAMING",
                            NgnConfigKeys.voiceOverDcRoaming))
                    roamingCheckBox.setChecked(false);
            }
        });
        dialog.show();
    }

    /**
     * Each branch decides from the stored flag, not from the checkbox, and requests the opposite.
     * For example, with VOICE_OVER_DC stored true, a click calls setVoiceOverDcEnabled(false).
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mChk_calling_over_cellular_data:
                AppLog.logDebug(TAGPS, "Calling over data SettingsScreen: onClick");
                if (settings.getBoolean("VOICE_OVER_DC",
                            NgnConfigKeys.voiceOverDc)) {
                    setVoiceOverDcEnabled(false);
                } else {
                    setVoiceOverDcEnabled(true);
                }
                break;
            case R.id.mChk_calling_over_cellular_data_while_roaming:
                AppLog.logDebug(TAGPS, "Calling over data while roaming SettingsScreen onClick");
                if (settings.getBoolean("VOICE_OVER_DC_ROAMING",
                            NgnConfigKeys.voiceOverDcRoaming)) {
                    setVoiceOverDcRoamingEnabled(false);
                } else {
                    setVoiceOverDcRoamingEnabled(true);
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Empty; both checkboxes are wired with click listeners in onCreate, not this callback.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }
}
