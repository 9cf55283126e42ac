/*
 * Shows the handover and Wi-Fi calling settings and writes each user change straight into the
 * shared NgnPreferences store, committing at once. onCreate loads prefs and wires the static rows
 * in initView, and onResume refreshes roaming, automatic handover and the Wi-Fi calling switch
 * from stored values each time the screen returns. The Wi-Fi calling switch exists only once
 * onCreateOptionsMenu has inflated the menu outside handover-only mode, so code that touches it
 * either checks for null or runs after that. Sensitivity is picked in a dialog whose rows and
 * radio buttons share one touch listener, which maps high, medium and low to levels 5, 0 and -5.
 */
package com.ixvolia.ello.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

public class HOSettingsScreen extends AppCompatActivity implements View.OnClickListener{

	/**
	 * Radio buttons of the sensitivity dialog. They stay null until showSensitivityDialog inflates
	 * the dialog, so updateSensitivityRadios may only run after that.
	 */
	RadioButton highRadio;
	RadioButton mediumRadio;
	RadioButton lowRadio;
	private CoordinatorLayout coordinatorLayout;
	private SwitchCompat wifiCallingSwitch;
	private final int optionIndexZero = 0;
	private final int optionIndexOne = 1;
	private final int optionIndexTwo = 2;
	private final int optionIndexThree = 3;


	/**
	 * The three rows and three radio buttons of the sensitivity dialog share this listener. On
	 * finger lift it saves the level for the touched view's id, reloads the radios from the saved
	 * pref, closes the dialog and refreshes the screen label, in that order, because the radios
	 * and the label read back the value just saved. Returning true consumes every event, so a
	 * RadioButton never toggles itself and its checked state comes only from the pref.
	 */
	private final View.OnTouchListener sensitivityTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            AppLog.logWarning("SmartChat:HOSettingsScreen", "OnTouchListener touchListner; action : " + action);
            switch (action) {
            	case MotionEvent.ACTION_DOWN:
            		AppLog.logWarning("SmartChat:HOSettingsScreen", "here in rb action down");
            		break;
            	case MotionEvent.ACTION_UP:
            		handleSensitivitySelection(v.getId());
            		updateSensitivityRadios();
            		dismissSensitivityDialog();
            		updateSensitivityLabel();
            		break;
            }
            return true;
    	}
        
    };

    /**
     * Set by showSensitivityDialog and null until the first dialog is shown, which is why
     * dismissSensitivityDialog checks it.
     */
    AlertDialog sensitivityDialog = null;
	/**
	 * Config store for every read and save on this screen. It is assigned in onCreate, so onResume
	 * and the click handlers can rely on it.
	 */
	private NgnPreferences prefs = null;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {

		AppLog.logDebug("SmartChat:HOSettingsScreen", "onCreate");
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setTheme(R.style.MyMaterialTheme);
		setContentView(R.layout.ho_settings_screen);
		prefs = Engine.initPlugins().getConfig();
		// In handover-only mode the screen acts as a sub-page with an Up arrow, handled in
		// onOptionsItemSelected. Otherwise it is the Wi-Fi calling main screen, and
		// onCreateOptionsMenu adds the switch.
		if (CarrierRules.getInstance().isHandoverSettingsOnly()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(getResources().getString(com.ixvolia.ello.R.string.ho_settings_title));
		} else {
			getSupportActionBar().setTitle(getResources().getString(com.ixvolia.ello.R.string.wifi_calling_app_name));
		}
		initView();

		//setStatusBarColor
		IxvoliaAppUtils.setStatusBarColor(this, getResources().getColor(R.color.ColorPrimary));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppLog.logWarning("SmartChat:HOSettingsScreen", "onCreateOptionsMenu");
		// The menu, and with it wifiCallingSwitch, exists only outside handover-only mode. The
		// About menu item is hidden because initView shows an About row instead. On this first
		// sync no listener is attached yet, so the setChecked calls save nothing.
		if(!CarrierRules.getInstance().isHandoverSettingsOnly())
		{
			getMenuInflater().inflate(R.menu.menu_wifi_calling_settings, menu);
			MenuItem item = menu.findItem(R.id.myswitch);
			MenuItem aboutMenuItem = menu.findItem(R.id.action_about);
			View wifiCallingTargetView = item.getActionView();
			wifiCallingSwitch = (SwitchCompat) wifiCallingTargetView.findViewById(R.id.switchAB);
			aboutMenuItem.setVisible(false);
			updateWifiSettings();
			updateWifiCallingToggle();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch(item.getItemId())
		{
		// Only reachable when the Up arrow was enabled in handover-only mode, and it just closes
		// this screen.
		case android.R.id.home:
			AppLog.logDebug("SmartChat:HOSettingsScreen", "home");
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}		
		return ret;
	}

	/**
	 * With true, it marks the default SMS setting and asks the system, through TelephonyUtils, to
	 * make this app the default SMS app. With false, it hands off to RegistrationRulesUtil. The
	 * shown caller is the snackbar action, which passes true.
	 */
	private void handleDefaultAppSelection(boolean isDefaultAppSelected) {
		AppLog.logDebug("SmartChat:HOSettingsScreen","defaultAppSelected : isDefaultAppSelected : " + isDefaultAppSelected);
		if (isDefaultAppSelected) {
			Engine.initPlugins().getConfig().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
			Engine.initPlugins().getConfig().commit();
			TelephonyUtils.requestDefaultSmsApp(this);
			Engine.initPlugins().getConfig().putBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", true);

		} else {
			Engine.initPlugins().getConfig().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
			Engine.initPlugins().getConfig().commit();
			RegistrationRulesUtil.onDefaultMessagingDisabled(this);
		}
	}

	/**
	 * Sets the switch from the stored Wi-Fi calling pref. When the pull-back service is enabled,
	 * it then overrides that value so the switch reads checked only if the pref is on, the device
	 * runs API 19 or later and this app is the default SMS app. For example, with the pref on but
	 * another app holding the SMS role, the switch ends up unchecked. Requires wifiCallingSwitch
	 * to be non-null, which both callers ensure.
	 */
	private void updateWifiSettings()
	{
		boolean isWifiCallingSupported = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_ENGMENU_PREFS", NgnConfigKeys.wifiCallingEngmenuPrefs);
		boolean wifiCallingSettingsPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfigKeys.wifiCallingSettingsPrefs);
		AppLog.logWarning("SmartChat:HOSettingsScreen", "updateWifiSettings : " + " isWifiCallingSupported : " + isWifiCallingSupported);

		if (wifiCallingSettingsPrefs) {
			wifiCallingSwitch.setChecked(true);
		} else {
			wifiCallingSwitch.setChecked(false);
		}

		if(RegistrationRulesUtil.isPullBackServiceEnabled()) {
			if (wifiCallingSettingsPrefs && TelephonyUtils.isSdkAtLeast19() && TelephonyUtils.isDefaultSmsApp()) {
				if(wifiCallingSwitch != null)
					wifiCallingSwitch.setChecked(true);
			} else {
				if(wifiCallingSwitch != null)
					wifiCallingSwitch.setChecked(false);
			}
		}
	}
	
	/**
	 * When IP calling is enabled, hides the switch and attaches no listener. Otherwise it shows
	 * the switch, syncs its checked state as updateWifiSettings does, and installs the listener
	 * that saves changes. While CallControl.isActiveSession2() is true and the pref is on, the
	 * switch is disabled. With the pref off, its enabled state is left as it was.
	 */
	private void updateWifiCallingToggle() {
		boolean wifiCallingSettingsPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfigKeys.wifiCallingSettingsPrefs);
		AppLog.logWarning("SmartChat:HOSettingsScreen", "updateCheckBoxForWiFiCalling : wifiCallingSettingsPrefs : " + wifiCallingSettingsPrefs +
		" isWifiCallingSupported : " + Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_ENGMENU_PREFS", NgnConfigKeys.wifiCallingEngmenuPrefs));
		if (wifiCallingSwitch != null) {
			if (FeaturesUtil.isIPCallingEnabled()) {
        		wifiCallingSwitch.setVisibility(View.GONE);
        		AppLog.logWarning("SmartChat:HOSettingsScreen", "IPCalling is enabled. So, hiding the toggle button");
        		
        	} else {
        		wifiCallingSwitch.setVisibility(View.VISIBLE);
				if (wifiCallingSettingsPrefs) {
					wifiCallingSwitch.setChecked(true);
					if (CallControl.isActiveSession2()) {
						wifiCallingSwitch.setEnabled(false);
					} else {
						wifiCallingSwitch.setEnabled(true);
					}
				}else {
					wifiCallingSwitch.setChecked(false);
				}

				if (RegistrationRulesUtil.isPullBackServiceEnabled()) {
					// Checked only with the pref on, API 19+ and this app as default SMS app.
					if (wifiCallingSettingsPrefs && TelephonyUtils.isSdkAtLeast19() && TelephonyUtils.isDefaultSmsApp()) {
						if (wifiCallingSwitch != null)
							wifiCallingSwitch.setChecked(true);
					} else {
						if (wifiCallingSwitch != null)
							wifiCallingSwitch.setChecked(false);
					}
				}
        		
        		// The listener is attached after the checked state is set, so the sync above never
        		// fires it. On each user toggle it commits the pref first and only then calls
        		// RegistrationRulesUtil's selected or deselected hook.
        		wifiCallingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        			public void onCheckedChanged(CompoundButton buttonView,
        					boolean isChecked) {

						// On API 19+ with the pull-back service on and this app not the default
						// SMS app, a snackbar offers to make it default and the switch is flipped
						// back, so no pref is written.
						if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp() && RegistrationRulesUtil.isPullBackServiceEnabled()) {
							//show snackbar
							showDefaultAppSnackbar();
							wifiCallingSwitch.setChecked(isChecked? false: true);
						} else 	if (isChecked) {
							AppLog.logDebug("SmartChat:HOSettingsScreen", "Wifi calling : checked : start RSSI Polling");
							Engine.initPlugins().getConfig().putBoolean("WIFI_CALLING_SETTINGS_PREFS", true);
							Engine.initPlugins().getConfig().commit();
							RegistrationRulesUtil.onWifiCallingSelected();
							FeaturesUtil.writeWiFiCallingEnabledPrefsDataToAnalytics();
						} else {
							AppLog.logDebug("SmartChat:HOSettingsScreen", "Wifi calling : Unchecked : stop RSSI Polling");
							Engine.initPlugins().getConfig().putBoolean("WIFI_CALLING_SETTINGS_PREFS", false);
							Engine.initPlugins().getConfig().commit();
							AppLog.logDebug("SmartChat:HOSettingsScreen", "Wifi calling : Unchecked : sending deregister");
							RegistrationRulesUtil.onWifiCallingDeselected(HOSettingsScreen.this);
						}			
					}               
        		});
        	}
		}
		else {
			AppLog.logWarning("SmartChat:HOSettingsScreen", "enableWifiCallingToggleBtn == null");
		}
	}

	/**
	 * Anchored to coordinatorLayout, which initView sets, so this needs onCreate to have run. The
	 * app name is inserted into the snackbar_title format, and the action calls
	 * handleDefaultAppSelection(true).
	 */
	protected void showDefaultAppSnackbar() {
		Snackbar snackbar = Snackbar.make(coordinatorLayout,
				String.format(String.format(getResources().getString(com.ixvolia.ello.R.string.snackbar_title),
						getString(com.ixvolia.ello.R.string.app_name))), Snackbar.LENGTH_SHORT)
				.setAction(com.ixvolia.ello.R.string.snackbar_action_button_title, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleDefaultAppSelection(true);
					}
				});

		snackbar.setActionTextColor(Color.YELLOW);
		// Recolors the snackbar's built-in message view, found by its support-library id, to the
		// light primary text color.
		TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
		tv.setTextColor(getResources().getColor(R.color.light_primary_text));
		snackbar.show();
	}

	/**
	 * Wires the static rows once from onCreate. Their checked states and labels are filled in
	 * later by onResume.
	 */
	private void initView() {
		AppLog.logWarning("SmartChat:HOSettingsScreen", "Enter initView");
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.mCoordinatorLayout);
		LinearLayout ll;
		CheckBox handoverCheckBox = (CheckBox) findViewById(R.id.ho_roaming_toggle);
		handoverCheckBox.setOnClickListener(this);
		
		CheckBox autoHoCheckBox = (CheckBox) findViewById(R.id.auto_ho_toggle);
		ll = (LinearLayout) findViewById(R.id.ho_settings_ll);
		// A handout status of MODE_TWO or MODE_ZERO hides the whole handover block, and any other
		// value shows it. Within that block, updateAutoHandoverView shows the automatic rows only
		// for MODE_ONE.
		int handoutStatus = Engine.initPlugins().getConfig().getInt2("configAcs_HANDOUT_STATUS", 0);
		if (handoutStatus == CallControl.MODE_TWO || handoutStatus == CallControl.MODE_ZERO) {
			AppLog.logWarning("SmartChat:HOSettingsScreen", "HO Settings disabled/manual");
			ll.setVisibility(View.GONE);
			
		} else {
			AppLog.logWarning("SmartChat:HOSettingsScreen", "HO Settings automatic");
			ll.setVisibility(View.VISIBLE);
		}

		RelativeLayout rl = (RelativeLayout)findViewById(R.id.about_view_layout);
		if (!CarrierRules.getInstance().isHandoverSettingsOnly()) {
			rl.setVisibility(View.VISIBLE);
			rl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(HOSettingsScreen.this, AboutView.class));
				}
			});
		} else {
			rl.setVisibility(View.GONE);
		}

		autoHoCheckBox.setOnClickListener(this);
		ll = (LinearLayout) findViewById(R.id.ho_sensitivity_ll);
		// The sensitivity row opens its dialog on finger lift. Returning true consumes the touch,
		// so no other click handling runs.
		ll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int action = event.getAction();
				AppLog.logWarning("SmartChat:HOSettingsScreen", "OnTouchListener on sensitivity_ll action = " + action);
				switch (action) {
					case MotionEvent.ACTION_UP:
						showSensitivityDialog();
						break;
				}
				return true;
			}
		});
	}

	/**
	 * Refreshes every row from stored prefs, since values may have changed while the screen was
	 * away. The switch listener is detached first so that the setChecked calls during the refresh
	 * are not taken as user toggles, which would write prefs or deregister.
	 * updateWifiCallingToggle reattaches it unless IP calling is enabled.
	 */
	@Override
	protected void onResume() {
		updateRoamingView();
		updateAutoHandoverView();
		if(wifiCallingSwitch !=null){
			wifiCallingSwitch.setOnCheckedChangeListener(null);
			updateWifiSettings();
			updateWifiCallingToggle();
		}
		// This runs after updateWifiCallingToggle, so the switch finally shows checked only with
		// the pref on, API 19+ and this app as default SMS app. updateWifiCallingToggle applies
		// the same condition.
		if(RegistrationRulesUtil.isPullBackServiceEnabled()) {
			boolean wifiCallingSettingsPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfigKeys.wifiCallingSettingsPrefs);
			if (wifiCallingSettingsPrefs && TelephonyUtils.isSdkAtLeast19() && TelephonyUtils.isDefaultSmsApp()) {
				if(wifiCallingSwitch != null)
					wifiCallingSwitch.setChecked(true);
			} else {
				if(wifiCallingSwitch != null)
					wifiCallingSwitch.setChecked(false);
			}
		}
		super.onResume();
	}

	/**
	 * A CheckBox click arrives after the box has toggled, so each save reads the new checked state
	 * and commits it at once.
	 */
	@Override
	public void onClick(View v) {
		AppLog.logWarning("SmartChat:HOSettingsScreen", "inside onClick");
		switch (v.getId()) {
			case R.id.ho_roaming_toggle:
				saveRoamingSetting();
				break;
			case R.id.auto_ho_toggle:
				saveAutoHandoverSetting();
				break;
			default:
				AppLog.logWarning("SmartChat:HOSettingsScreen", "Why Am I hear in onClick id = " + v.getId());
		}
	}
	
	/**
	 * Maps the roaming authorization value to the roaming row: 0 and 1 hide it, 2 shows it
	 * unchecked and enabled, and 3 shows it with the stored HO_ROAMING_PREF. Any other value
	 * leaves the row as the layout or an earlier call left it.
	 */
	private void updateRoamingView() {
		int roamingAuth = prefs.getInt2("configAcs_HO_ROAMING_AUTH_VAL", NgnConfigKeys.hoRoamingAuthVal);
		AppLog.logWarning("SmartChat:HOSettingsScreen","roamingAuth is: "+roamingAuth);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.ho_roaming_rl);
		CheckBox roamingCb = (CheckBox) findViewById(R.id.ho_roaming_toggle);
		switch (roamingAuth) {
			case 0:
				AppLog.logWarning("SmartChat:HOSettingsScreen", "inside HO_NO_DISPLAY_BUT_ALLOWED ");
				rl.setVisibility(View.GONE);
				break;
			case 1:
				AppLog.logWarning("SmartChat:HOSettingsScreen", "inside HO_NO_DISPLAY_BUT_DISALLOWED ");
				rl.setVisibility(View.GONE);
				break;
			case 2:
				AppLog.logWarning("SmartChat:HOSettingsScreen", "inside HO_DISPLAY_BUT_DISALLOWED ");
				rl.setVisibility(View.VISIBLE);
				roamingCb.setChecked(false);
				
				rl.setEnabled(true);
				roamingCb.setEnabled(true);
				
				break;
			case 3:
				AppLog.logWarning("SmartChat:HOSettingsScreen", "inside HO_DISPLAY_AND_ALLOWED ");
				Boolean rval = (Boolean)
						prefs.getBoolean("HO_ROAMING_PREF", NgnConfigKeys.hoRoamingPref);
				AppLog.logWarning("SmartChat:HOSettingsScreen", "roaming CB checked = " + rval);
				rl.setVisibility(View.VISIBLE);
				rl.setEnabled(true);
				roamingCb.setChecked(rval.booleanValue());
				break;
		}
	}
	
	private void saveRoamingSetting() {
		CheckBox roamingCb = (CheckBox) findViewById(R.id.ho_roaming_toggle);
		prefs.putBoolean("HO_ROAMING_PREF", roamingCb.isChecked());
		prefs.commit();
	}
	
	/**
	 * Shows the automatic handover row, its divider and the sensitivity row only when the handout
	 * status is MODE_ONE, then fills them from prefs. For any other status it hides them and
	 * returns without reading HO_AUTO_PREF.
	 */
	private void updateAutoHandoverView() {
		int handoutStatus = prefs.getInt2("configAcs_HANDOUT_STATUS", 0);
		int visibility = View.GONE;
		if (handoutStatus == CallControl.MODE_ONE) {
			visibility = View.VISIBLE;
		}
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.auto_ho_rl);
		rl.setVisibility(visibility);

		ImageView line2IV = (ImageView) findViewById(R.id.line2);
		line2IV.setVisibility(visibility);

		LinearLayout ll = (LinearLayout) findViewById(R.id.ho_sensitivity_ll);
		ll.setVisibility(visibility);
		
		line2IV = (ImageView) findViewById(R.id.line2);
		line2IV.setVisibility(visibility);
		
		if (visibility == View.GONE) {
			AppLog.logWarning("SmartChat:HOSettingsScreen", "auto ho related fields are hidden. returning.");
			return;
		}
		
		AppLog.logWarning("SmartChat:HOSettingsScreen", "auto ho related fields are visible. setting values.");
		
		
		// Only MODE_ONE reaches this line, so the default used when HO_AUTO_PREF was never saved
		// is true.
		boolean autoHoStatus = prefs.getBoolean("HO_AUTO_PREF", handoutStatus == CallControl.MODE_ONE ? true: false);
		CheckBox autoHoCb = (CheckBox) findViewById(R.id.auto_ho_toggle);
		autoHoCb.setChecked(autoHoStatus);
		updateSensitivityLabel();
	
	}
	
	/**
	 * The label depends on this checkbox, so turning automatic handover off shows the disabled
	 * text right away.
	 */
	private void saveAutoHandoverSetting() {
		CheckBox autoHoCb = (CheckBox) findViewById(R.id.auto_ho_toggle);
		prefs.putBoolean("HO_AUTO_PREF", autoHoCb.isChecked());
		prefs.commit();
		// update sensitivity label also
		updateSensitivityLabel();
	}

	/**
	 * Shows the disabled text whenever automatic handover is unchecked. Otherwise level 5 maps to
	 * high, -5 to low and 0 to medium; for example, a saved level of -5 with the box checked shows
	 * low. Any other level leaves the text unchanged.
	 */
	private void updateSensitivityLabel() {
		TextView subTitleTv = (TextView) findViewById(R.id.ho_sensitivity_sub_tv);
	
		CheckBox autoHoCb = (CheckBox) findViewById(R.id.auto_ho_toggle);
		if (!autoHoCb.isChecked()) {
			AppLog.logWarning("SmartChat:HOSettingsScreen", "HO Automatic is not enabled. So, sensitivity is not enabled. returning");
			subTitleTv.setText(com.ixvolia.ello.R.string.disabled);
			return;
		}
		int level = prefs.getInt2("HO_SENSITIVITY_LEVEL", NgnConfigKeys.hoSensitivityLevel);
		switch (level) {
			case 5:
				subTitleTv.setText(com.ixvolia.ello.R.string.high);
				break;
			case -5:
				subTitleTv.setText(com.ixvolia.ello.R.string.low);
				break;
			case 0:
				subTitleTv.setText(com.ixvolia.ello.R.string.medium);
				break;
		}
	}
	/**
	 * Accepts both the row layout id and the radio button id of each option, because the shared
	 * touch listener sits on both. Any other id saves nothing.
	 */
	private void handleSensitivitySelection(int id) {
		AppLog.logWarning("SmartChat:HOSettingsScreen", "enter handleRbSet ");
		switch (id) {
			case R.id.ho_sensitivity_options_list_high_rl:
			case R.id.ho_sensitivity_options_list_high_rb:
				AppLog.logWarning("SmartChat:HOSettingsScreen", "sensitivity is high");
				saveSensitivityLevel(5);
				break;
			case R.id.ho_sensitivity_options_list_medium_rl:
			case R.id.ho_sensitivity_options_list_medium_rb:
				AppLog.logWarning("SmartChat:HOSettingsScreen", "sensitivity is medium");
				saveSensitivityLevel(0);
				break;
			case R.id.ho_sensitivity_options_list_low_rl:
			case R.id.ho_sensitivity_options_list_low_rb:
				AppLog.logWarning("SmartChat:HOSettingsScreen", "sensitivity is low");
				saveSensitivityLevel(-5);
				break;
			default:
				AppLog.logWarning("SmartChat:HOSettingsScreen", "in default with resId = " + id);


		}
	}
	
	/**
	 * Does nothing while automatic handover is unchecked, matching the disabled label. Each call
	 * inflates a fresh dialog view, rebinds the radio fields to it and replaces sensitivityDialog.
	 * The radios are set from the saved level before the dialog is shown.
	 */
	public void showSensitivityDialog() {
		AppLog.logDebug("SmartChat:HOSettingsScreen", "showHandoverSensitivityDialog()");
		CheckBox autoHoCb = (CheckBox) findViewById(R.id.auto_ho_toggle);
		if (!autoHoCb.isChecked()) {
			AppLog.logWarning("SmartChat:HOSettingsScreen", "HO Automatic is not enabled. So, sensitivity is not enabled. returning");
			return;
		}

		LayoutInflater inflater = (LayoutInflater)
				getSystemService(LAYOUT_INFLATER_SERVICE);
		AppLog.logWarning("SmartChat:HOSettingsScreen", "inflator : " + inflater);
		View view = inflater.inflate(R.layout.ho_sensitivity_options, null);

		highRadio = (RadioButton) view.findViewById(R.id.ho_sensitivity_options_list_high_rb);
		highRadio.setOnTouchListener(sensitivityTouchListener);
		
		RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.ho_sensitivity_options_list_high_rl);
		rl.setOnTouchListener(sensitivityTouchListener);
		
		mediumRadio = (RadioButton) view.findViewById(R.id.ho_sensitivity_options_list_medium_rb);
		mediumRadio.setOnTouchListener(sensitivityTouchListener);
		

		rl = (RelativeLayout) view.findViewById(R.id.ho_sensitivity_options_list_medium_rl);
		rl.setOnTouchListener(sensitivityTouchListener);
		lowRadio = (RadioButton) view.findViewById(R.id.ho_sensitivity_options_list_low_rb);
		lowRadio.setOnTouchListener(sensitivityTouchListener);
		

		rl = (RelativeLayout) view.findViewById(R.id.ho_sensitivity_options_list_low_rl);
		rl.setOnTouchListener(sensitivityTouchListener);
		Button cancel = (Button) view.findViewById(R.id.alert_dialog_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissSensitivityDialog();
			}
		});

		updateSensitivityRadios();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		sensitivityDialog = builder.create();
		sensitivityDialog.show();
	}
	
	void dismissSensitivityDialog() {
		if (sensitivityDialog != null) {
			sensitivityDialog.dismiss();
		}
	}
	
	/**
	 * Only 5, 0 and -5 are stored as given. Any other value is logged and stored as 0, so this
	 * method never writes anything but the three known levels.
	 */
	void saveSensitivityLevel(int level) {
		AppLog.logWarning("SmartChat:HOSettingsScreen", "Enter saveSensitivityLevel is called with level = " + level);
		switch (level) {
			case 5:
			case 0:
			case -5:
				prefs.putInt("HO_SENSITIVITY_LEVEL", level);
				break;
			default:
				AppLog.logWarning("SmartChat:HOSettingsScreen", "Why saveSensitivityLevel is called with wrong level = " + level);
				prefs.putInt("HO_SENSITIVITY_LEVEL", 0);
				break;
		}
		prefs.commit();

	}
	

	/**
	 * Checks exactly one radio for each known level, reading the same pref as the label. It needs
	 * the radio fields bound by showSensitivityDialog, and any other level leaves the radios
	 * untouched.
	 */
	void updateSensitivityRadios() {
		int level = prefs.getInt2("HO_SENSITIVITY_LEVEL", NgnConfigKeys.hoSensitivityLevel);

		switch (level) {
			case 5:
				highRadio.setChecked(true);
				mediumRadio.setChecked(false);
				lowRadio.setChecked(false);
				break;
			case -5:
				highRadio.setChecked(false);
				mediumRadio.setChecked(false);
				lowRadio.setChecked(true);
				break;
			case 0:
				highRadio.setChecked(false);
				mediumRadio.setChecked(true);
				lowRadio.setChecked(false);
		}
	}
	
	

}
