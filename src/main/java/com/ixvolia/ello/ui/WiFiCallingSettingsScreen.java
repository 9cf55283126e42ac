/*
 * Shows the Wi-Fi calling settings screen: an on/off switch in the action bar, a list of
 * remembered access points read from a provider database, and optional rows (calling over cellular
 * data, native dialer banner, handover settings, register on WFC, MSISDN display), each shown or
 * hidden by carrier rules and stored preferences. onCreate sends the user to the launcher if the
 * engine hasn't started; otherwise it builds the views and starts a background refresh of the
 * remembered AP table. onStart reloads the list and checks client version expiry. onResume
 * registers a receiver whose broadcasts re-run the list, switch, MSISDN and register-on-WFC
 * updates until onPause unregisters it. The switch mirrors the engine config key
 * WIFI_CALLING_SETTINGS_PREFS and writes it back when flipped. Parts of the screen are disabled
 * while, on API 19 and up, the app isn't the default SMS app and the pull-back service is enabled.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.ui.tutorial.ActivityResolver;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.AccessPointItem;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.ArrayList;

public class WiFiCallingSettingsScreen extends AppCompatActivity {

	/**
	 * Remembered access points loaded from the database. The adapter holds this same list object,
	 * so moveConnectedApToTop can reorder it in place and then only needs notifyDataSetChanged.
	 */
	private ArrayList<AccessPointItem> apList;
	/**
	 * Dismissed in onPause and onDestroy when it is set.
	 */
	private Dialog dialog = null;

	/**
	 * Comes from the action view of the menu item, so it stays null until onCreateOptionsMenu
	 * runs; onResume and the receiver check it for null before using it.
	 */
	private SwitchCompat wifiCallingSwitch;
	private CheckBox manageWifiCheckBox;
	private ListView rememberedNetworksList;
	/**
	 * Replaced on every showApListFromDb call and null until the first load, which is why onResume
	 * checks it before notifying.
	 */
	private RememberedNetworksAdapter adapter;
	private LinearLayout callingOverCellularLayout;
	private LinearLayout nativeDialerLayout;
	private LinearLayout msisdnVodcLayout;
	private TextView emptyText;

	/**
	 * Cancelled in onBackPressed, onStop and onDestroy whenever it is non-null.
	 */
	private AsyncTask<String, Void, String> lookupTask;
	private CoordinatorLayout coordinatorLayout;

	/**
	 * First visible list row, saved before a reload or a checkbox change. showApListFromDb
	 * restores it once and then resets it to 0, so a later reload starts at the top unless a new
	 * position is saved first.
	 */
	private int rememberedListPosition;
	private AlertDialog infoDialog;

	/**
	 * An AsyncTask instance can be executed only once. This one starts in onCreate and is
	 * cancelled in onStop.
	 */
	public BackgroundWorkTask apRefreshTask = new BackgroundWorkTask();
	/**
	 * elapsedRealtime of the last list reload, used by updateApList to throttle reloads. Starting
	 * at 0 lets the first call through.
	 */
	private long lastApRefreshTime = 0;

	/**
	 * Holds the current expiry dialogs so showClientVersionPopUp can skip creating a second copy
	 * while one is showing, and can dismiss the other kind when the state changes.
	 */
	private AlertDialog versionWarningDialog = null;
	private AlertDialog versionExpiredDialog = null;

	/**
	 * Looked up in setupRegisterOnWfc during onCreate and enabled or disabled by
	 * updateRegisterOnWfcEnabled on resume and on broadcast.
	 */
	private Button registerWfcButton = null;
	private TextView registerWfcStatusText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "onCreate");
		super.onCreate(savedInstanceState);

		// If the engine isn't started, no view is built. The launcher activity is started and this
		// one finishes, so the fields used by later lifecycle methods are never set on that path.
		if (!Engine.initPlugins().isStarted()) {
			AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen",
					"Engine is not started, so exiting");

			Intent mainIntent = new Intent(AppContext.getContext(),
					WiFiCallingLauncher.class);
			startActivity(mainIntent);

			finish();
		} else {
			setContentView(R.layout.wifi_calling_settings_screen);

			rememberedNetworksList = (ListView) findViewById(R.id.rememberedNetworksList);

			// The header is inflated with the list as parent but not attached (false), so it gets
			// list layout params. It is then added as a non-selectable header, so the settings
			// rows scroll together with the network list.
			ViewGroup header = (ViewGroup) getLayoutInflater().inflate(
					R.layout.wificalling_setting_header, rememberedNetworksList,
					false);

			rememberedNetworksList.addHeaderView(header, null, false);

			initView();

			emptyText = (TextView) findViewById(R.id.mTxt_empty);

			getSupportActionBar().setTitle(com.ixvolia.ello.R.string.wifi_calling_settings_header);

            IxvoliaAppUtils.setStatusBarColor(this, getResources().getColor(R.color.ColorPrimary));

			// Rebuilding the menu is what creates wifiCallingSwitch. If the switch doesn't exist
			// yet, the next call only logs, and onCreateOptionsMenu repeats the update once the
			// switch is created.
			invalidateOptionsMenu();
			updateWifiCallingToggle();

			// refresh the remembered AP list in the database in the background
			apRefreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

    /**
     * Rebuilds the list from the database each time it is called: reads apList, installs a new
     * adapter over it, then restores the saved scroll position and moves the connected access
     * point to the front.
     */
    private void showApListFromDb() {
        AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "Enter ShowAPListFromDB");


        if (rememberedNetworksList != null) {
            apList = ProviderUtil.getAPListFromDB2(this);
            AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "APList is " + apList);

        }

        rememberedNetworksList.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        adapter = new RememberedNetworksAdapter(this, apList);
        rememberedNetworksList.setAdapter(adapter);

        // Reordering needs at least two entries, and the scroll restore is tied to the same
        // branch. For example, with 5 items and a saved position of 3, setSelection(3) runs and
        // the saved value returns to 0.
        if (apList.size() > 1) {
            AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "rememberedNetworkListPosition : "+ rememberedListPosition);
            if (rememberedListPosition > 0) {
                rememberedNetworksList.setSelection(rememberedListPosition);
                rememberedListPosition = 0;
            }
            moveConnectedApToTop();
        }

        AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "Exit ShowAPListFromDB");
    }

	/**
	 * Compares each item's name with the active SSID. The first match is removed and reinserted at
	 * index 0, and the loop breaks at once so the for-each iterator isn't advanced over the
	 * changed list. For example, [A, B, C] while connected to C becomes [C, A, B]. With no active
	 * SSID the order is unchanged, but the adapter is still notified.
	 */
	private void moveConnectedApToTop() {
		AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "move Connected AP to Top of the List");
		String connectedAP = IxvoliaAppUtils.getActiveWifiSsid();

		if (connectedAP != null) {
			AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "connectedAP = " + connectedAP);
			for (AccessPointItem insertableItem : apList) {
				if (insertableItem.getName().equals(connectedAP)) {
					apList.remove(insertableItem);
					apList.add(0, insertableItem);
					break;

				}
			}
		} else {
			AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "connectedAP = " + connectedAP);
		}


		adapter.notifyDataSetChanged();
	}

	private void initView() {
		AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "initView");
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.mCoordinatorLayout);
		callingOverCellularLayout = (LinearLayout) findViewById(R.id.mLy_calling_over_cellular_data);
		CarrierRules icrInstance = AppLibRegistry.getAppInstance();
		// The calling-over-cellular row needs both the feature flag and the carrier rule. If
		// either is off, the row and its top divider are hidden; the divider is null-checked
		// because findViewById may not find it.
		if(FeaturesUtil.isWiFiCallingEnabledOverCellular() && icrInstance.isCallingOverCellularDataEnabled()) {
			callingOverCellularLayout.setVisibility(View.VISIBLE);
		} else {
			callingOverCellularLayout.setVisibility(View.GONE);
			View divider = findViewById(R.id.linetop1);
			if (divider != null){
				divider.setVisibility(View.GONE);
			}
		}

		// Listeners are attached even to rows hidden above; a hidden view receives no clicks, so
		// this only matters when the row is shown.
		callingOverCellularLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent cocIntent = new Intent(WiFiCallingSettingsScreen.this, CallingOverCellularDataActivity.class);
				startActivity(cocIntent);
			}
		});

		nativeDialerLayout = (LinearLayout) findViewById(R.id.info_native_dialer_layout);
		if (AppLibRegistry.getAppInstance().isNativeDialerBannerEnabled()){
			nativeDialerLayout.setVisibility(View.VISIBLE);

			final PackageManager pm = getPackageManager();
			// When a dialer activity is found, the banner shows that app's icon and label;
			// otherwise the banner keeps what its layout defines.
			final ActivityInfo dialerActivityInfo = ActivityResolver.findDialerActivity();

			if (dialerActivityInfo != null) {
				ImageView bannerDialerIconView = (ImageView) findViewById(R.id.banner_native_dialer_icon);
				bannerDialerIconView.setImageDrawable(dialerActivityInfo.loadIcon(pm));
				TextView bannerDialerTextView = (TextView) findViewById(R.id.info_nativeDialerAppLabel);
				bannerDialerTextView.setText(dialerActivityInfo.loadLabel(pm));
			}
		} else {
			nativeDialerLayout.setVisibility(View.GONE);
			View divider = findViewById(R.id.lineEndInfoBanner);
			if (divider != null){
				divider.setVisibility(View.GONE);
			}
		}

		nativeDialerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a dial screen in a new task with the extra "add_call_mode". If no activity
				// handles the intent, the exception is logged and swallowed, so tapping the banner
				// doesn't crash the screen.
				final Intent addCallIntent = new Intent(Intent.ACTION_DIAL);
				addCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				addCallIntent.putExtra("add_call_mode", true);
				try {
					startActivity(addCallIntent);
				} catch (ActivityNotFoundException e) {
					AppLog.logVerbose("SmartChat:WiFiCallingSettingsScreen", "Activity for adding calls isn't found.");
				}
			}
		});

		manageWifiCheckBox = (CheckBox) findViewById(R.id.manage_wifi_checkbox);
		// The checkbox starts from the stored ask-to-enable value. Each change is saved under
		// "ask_to_enable" with apply(), which writes asynchronously.
		final boolean enabled = PrefsConfig.WifiCalling.WifiCallingPrefs.isAskToEnable();
		AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "WIFI_SERVICE ASK_TO_ENABLE : " + enabled);
		manageWifiCheckBox.setChecked(enabled);
		manageWifiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen","Ask before Enabling : " + isChecked);
				 ScConfig.getInstance().putBooleanPref("ask_to_enable",isChecked).apply();
			}
		});
		displayHoSettingsOption();
		// Starts the saved scroll position at 0, so the first list load shows the top of the list.
		rememberedListPosition = 0;

		setupRegisterOnWfc();

	}

	/**
	 * The row appears only when cellular-preferred control is on. The button and status text are
	 * looked up either way, because updateRegisterOnWfcEnabled uses them on every resume even when
	 * the row is hidden.
	 */
	private void setupRegisterOnWfc() {
		registerWfcButton = (Button) findViewById(R.id.mbtn_register_on_wfc);
		registerWfcStatusText = (TextView) findViewById(R.id.mtxt_register_on_wfc);

		LinearLayout registerOnWfcLL = (LinearLayout) findViewById(R.id.mLy_register_on_wfc);
		View registerOnWfcLiner = findViewById(R.id.line_end_register_on_wfc);

		if(PrefsConfig.Handover.CellularPreference.isCellularPreferredControl()) {
			registerOnWfcLL.setVisibility(View.VISIBLE);
			registerOnWfcLiner.setVisibility(View.VISIBLE);

			registerWfcButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen", "RegisterOnWFC onClick: ");
					// Only records the request. Whether the button stays enabled is decided by
					// RegistrationRulesUtil and applied when ACTION_REGISTER_ON_WFC_UPDATE arrives
					// or the screen resumes.
					RegistrationRulesUtil.setRegisterOnWfcStatus(true);
				}
			});
			updateRegisterOnWfcEnabled();
		} else {
			registerOnWfcLL.setVisibility(View.GONE);
			registerOnWfcLiner.setVisibility(View.GONE);
		}
	}

	private void displayHoSettingsOption() {
		NgnPreferences prefs = Engine.initPlugins().getConfig();
		// Missing config reads as 0. The handover row is hidden for MODE_ZERO or MODE_TWO, and for
		// MODE_ONE when roaming auth is 0 or 1. Every other case shows it, including MODE_ONE with
		// another roaming auth value and any status value other than the three modes.
		int hoStatus = prefs.getInt2("configAcs_HANDOUT_STATUS", 0);
		AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen", "displayHoSettingsOption hoStatus: " + hoStatus);
		LinearLayout ho_settings_ll = (LinearLayout) findViewById (R.id.ho_settings_option_ll);
		if (hoStatus == CallControl.MODE_ZERO || hoStatus == CallControl.MODE_TWO) {
			ho_settings_ll.setVisibility(View.GONE);
			AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen","Not showing Ho settings option as HOStatus is manual or disabled and roaming auth is not allowed.");
		} else {
			if(hoStatus == CallControl.MODE_ONE){
				int roamingAuth = prefs.getInt2("configAcs_HO_ROAMING_AUTH_VAL", NgnConfigKeys.hoRoamingAuthVal);
				AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen", "displayHoSettingsOption roamingAuth is: " + roamingAuth);
				// In this case the divider under the row is hidden too, and the early return skips
				// the show-and-attach-listener code below. For example, MODE_ONE with roamingAuth
				// 2 falls through and the row is shown.
				if(roamingAuth == 0 || roamingAuth == 1){
					ho_settings_ll.setVisibility(View.GONE);
					View divider_line_end_home = findViewById(R.id.linehome);
					if (divider_line_end_home != null){
						divider_line_end_home.setVisibility(View.GONE);
					}
					AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen", "Not showing Ho settings option as HOStatus is Auto and roaming auth is set to 0 or 1");
					return;
				}
			}
			AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen", "showing Ho settings option");
			ho_settings_ll.setVisibility(View.VISIBLE);
			ho_settings_ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen", "ho_settings_ll clicked");
					Intent hoSettings = new Intent(WiFiCallingSettingsScreen.this, HOSettingsScreen.class);
					startActivity(hoSettings);
				}
			});
		}
	}

	private void updateApList() {
		AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "Enter updateAPList");

		// With the Wi-Fi engineering menu pref off, all Wi-Fi parts are hidden instead of
		// reloading the list.
		if(!PrefsConfig.CallDisplay.WifiEngMenu.isWifiEngMenu()) {
			// WiFi RAT not enabled, hide WiFi UI components
			hideWifiUi();
		} else {
			// Saves the scroll position before the reload so showApListFromDb can restore it.
			rememberedListPosition = rememberedNetworksList.getFirstVisiblePosition();

			// refresh the list at most once per second
			if (SystemClock.elapsedRealtime() - lastApRefreshTime >= 1000) {
				// For example, if the last reload was at 4500 ms, a call at 5000 ms is skipped and
				// the list stays as it is, while a call at 5600 ms reloads it. The timestamp is
				// taken after the reload finishes.
				showApListFromDb();
				lastApRefreshTime = SystemClock.elapsedRealtime();
			}
		}
	}

	private void hideWifiUi() {
		AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen", "WiFi RAT not enabled, hide WiFi UI components");
		emptyText.setVisibility(View.GONE);
		if (rememberedNetworksList != null) {
			// Removing the adapter clears the network rows. The list itself stays visible because
			// it still carries the header with the other settings rows.
			rememberedNetworksList.setAdapter(null);
			rememberedNetworksList.setVisibility(View.VISIBLE);
		}
		// Each of these views is null-checked because findViewById returns null when the layout
		// doesn't contain the id.
		View captionlineLayout = findViewById(R.id.manage_wifi_enable_layout);
		if(captionlineLayout != null) {
			captionlineLayout.setVisibility(View.GONE);
		}
		View captionlineview = findViewById(R.id.linewifi);
		if (captionlineview != null) {
			captionlineview.setVisibility(View.GONE);
		}
		View wifiHeaderRl = findViewById(R.id.manage_wifi_remembered_header);
		if (wifiHeaderRl != null) {
			wifiHeaderRl.setVisibility(View.GONE);
		}
		View wifiHeaderView = findViewById(R.id.manage_wifi_remembered_header_seperator);
		if (wifiHeaderView != null) {
			wifiHeaderView.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the switch from stored config and attaches its listener. If IP calling is on and the
	 * show-toggle pref is off, the switch is hidden and no listener is attached.
	 * isWifiCallingSupported is only logged.
	 */
	private void updateWifiCallingToggle() {
		final boolean wifiCallingSettingsPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfigKeys.wifiCallingSettingsPrefs);
		final boolean isWifiCallingSupported = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_ENGMENU_PREFS", NgnConfigKeys.wifiCallingEngmenuPrefs);
		final boolean ifWFCToggle = PrefsConfig.WifiCalling.WifiCallingPrefs.isWifiCallingShowToggle();

		AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen", "updateCheckBoxForWiFiCalling : " + "wifiCallingSettingsPrefs : " + wifiCallingSettingsPrefs + " isWifiCallingSupported : " + isWifiCallingSupported + "ifWFCToggle : " + ifWFCToggle);


		if (wifiCallingSwitch != null) {
			if (FeaturesUtil.isIPCallingEnabled() && !ifWFCToggle) {
				wifiCallingSwitch.setVisibility(View.GONE);
				AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen", "IPCalling is enabled. So, hiding the toggle button");
			} else {
				if (wifiCallingSettingsPrefs) {
					wifiCallingSwitch.setChecked(true);
					// While a call session is active, a checked switch is disabled so Wi-Fi
					// calling can't be turned off mid-call. An unchecked switch keeps whatever
					// enabled state it already had.
					if (CallControl.isActiveSession2()) {
						wifiCallingSwitch.setEnabled(false);
					} else {
						wifiCallingSwitch.setEnabled(true);
					}
				} else {
					wifiCallingSwitch.setChecked(false);
				}
				// Default Messaging ?
				if (RegistrationRulesUtil.isPullBackServiceEnabled()) {
					// With the pull-back service enabled, this overrides the state set above. The
					// switch is checked only if the pref is on and either the API 19 default-SMS
					// check passes or the API 16 check passes. Because the second clause stands
					// alone, a true pref with isSdkAtLeast16 true stays checked even when the app
					// isn't the default SMS app.
					if ((wifiCallingSettingsPrefs && ((TelephonyUtils.isSdkAtLeast19() && TelephonyUtils.isDefaultSmsApp()) || TelephonyUtils.isSdkAtLeast16()))) {
						if (wifiCallingSwitch != null) {
							wifiCallingSwitch.setChecked(true);
						}
					} else {
						if (wifiCallingSwitch != null) {
							wifiCallingSwitch.setChecked(false);
						}
					}
				}

				// The listener is attached after the state is set, so the setChecked calls above
				// don't reach this new listener.
				wifiCallingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// When default-SMS status blocks the change, the user's flip is reverted,
						// a snackbar offers to make the app the default, and the ask-to-enable
						// checkbox is disabled. Nothing is saved.
						if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp() && RegistrationRulesUtil.isPullBackServiceEnabled()) {
							showSnackbar();
							setManageWifiEnabled(false);
							wifiCallingSwitch.setChecked(!isChecked);
						} else if (isChecked) {
							setManageWifiEnabled(true);
							AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "Wifi calling : checked : start RSSI Polling");

							// commit() writes synchronously, so the new value is stored before the
							// registration rules react to the selection.
							Engine.initPlugins().getConfig().putBoolean("WIFI_CALLING_SETTINGS_PREFS", true);
							Engine.initPlugins().getConfig().commit();
							RegistrationRulesUtil.onWifiCallingSelected();
							FeaturesUtil.writeWiFiCallingEnabledPrefsDataToAnalytics();
						} else {
							AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "Wifi calling : Unchecked : stop RSSI Polling");
							Engine.initPlugins().getConfig().putBoolean("WIFI_CALLING_SETTINGS_PREFS", false);
							Engine.initPlugins().getConfig().commit();

							AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "Wifi calling : Unchecked : sending deregister");
							// Saves false before RegistrationRulesUtil runs the deselect path,
							// which the log above describes as sending a deregister.
							RegistrationRulesUtil.onWifiCallingDeselected(WiFiCallingSettingsScreen.this);
						}
					}
				});
			}
		} else {
			AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen", "enableWifiCallingToggleBtn == null");
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (lookupTask != null) {
			// Runs after super.onBackPressed, which normally finishes the activity; the cancel
			// still takes effect because the instance is still alive.
			lookupTask.cancel(true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (null != lookupTask) {
			lookupTask.cancel(true);
		}
		if (null != apRefreshTask) {

			// Cancelling the refresh task stops it if it is still running when the screen leaves
			// view.
			apRefreshTask.cancel(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen", "onStart");
		// Runs on every start, so the list and the version-expiry popup are checked each time the
		// screen becomes visible. The one-second throttle in updateApList still applies.
		updateApList();
		showClientVersionPopUp(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen", "onResume");
		// Paired with the unregister in onPause, so broadcasts are handled only while the screen
		// is in front.
		registerReceivers();
		invalidateOptionsMenu();

		if (wifiCallingSwitch != null) {
			updateWifiSettings();
			updateWifiCallingToggle();
		}

		// Runs on every resume, whatever the state of the switch.
		RegistrationRulesUtil.roveInWhenSMSoIPNotEnabled();

		// Default Messaging ?
		if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp() && RegistrationRulesUtil.isPullBackServiceEnabled()) {
			showSnackbar();
			setManageWifiEnabled(false);
		} else {
			setManageWifiEnabled(true);
		}

		// Default Messaging?
		if(RegistrationRulesUtil.isPullBackServiceEnabled()) {
			// Re-applies the pull-back override on the current switch. This check uses the same
			// clause order as updateWifiSettings.
			if ((Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfigKeys.wifiCallingSettingsPrefs) && ((TelephonyUtils.isSdkAtLeast19() && TelephonyUtils .isDefaultSmsApp()) || TelephonyUtils.isSdkAtLeast16()))) {
				if (wifiCallingSwitch != null) {
					wifiCallingSwitch.setChecked(true);
				}
			} else {
				if (wifiCallingSwitch != null) {
					wifiCallingSwitch.setChecked(false);
				}
			}
		}

		if (adapter != null) {
			// Re-running getView lets each row pick up the current active-session and default-SMS
			// state, since both are read only when a row is built.
			adapter.notifyDataSetChanged();
		}

		updateMsisdnDisplayForVodc();

		updateRegisterOnWfcEnabled();

	}

	/**
	 * Decides which number, if any, to show in the MSISDN row. A P-Associated-URI number that is a
	 * valid global number always wins. The IMPU number is used only as a fallback when
	 * isVodcDisplayImpu is set. For example, with the IMPU flag set, no P-Associated-URI number
	 * and a valid IMPU number, the IMPU number is shown. If isVodcDisplay is off, the row is
	 * hidden.
	 */
	private void updateMsisdnDisplayForVodc() {
		AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen","Enter updateMsisdnDisplayForVodc");
		msisdnVodcLayout = (LinearLayout) findViewById(R.id.mLy_display_msisdn_vodc);

		boolean displayMsisdnVodc = false;
		String msisdn_PassociatedUri = null;
		CarrierRules icrInstance = AppLibRegistry.getAppInstance();
		AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen","icrInstance.isVodc_Display(): " + icrInstance.isVodcDisplay() + " icrInstance.isVodc_Display_Impu(): " + icrInstance.isVodcDisplayImpu());
		if (icrInstance.isVodcDisplay()) {
			msisdn_PassociatedUri = IxvoliaAppUtils.getMsisdnFromPAssociatedUri2();
			String msisdn_Impu = IxvoliaAppUtils.getSelfNumber2();
			AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen","msisdn_PassociatedUri: " + msisdn_PassociatedUri + " msisdn_Impu: " + msisdn_Impu);
			AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen","msisdn_PassociatedUri isGlobalPhoneNumber: " + PhoneNumberUtils.isGlobalPhoneNumber(msisdn_PassociatedUri));
			AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen","msisdn_Impu isGlobalPhoneNumber: " + PhoneNumberUtils.isGlobalPhoneNumber(msisdn_Impu));
			if(!(icrInstance.isVodcDisplayImpu()) && (msisdn_PassociatedUri != null) && (PhoneNumberUtils.isGlobalPhoneNumber(msisdn_PassociatedUri))){
				displayMsisdnVodc = true;
			} else if((icrInstance.isVodcDisplayImpu()) && (msisdn_PassociatedUri != null) && (PhoneNumberUtils.isGlobalPhoneNumber(msisdn_PassociatedUri))){
				displayMsisdnVodc = true;
			} else if((icrInstance.isVodcDisplayImpu()) && (msisdn_Impu != null) && (PhoneNumberUtils.isGlobalPhoneNumber(msisdn_Impu))){
				msisdn_PassociatedUri = msisdn_Impu;
				displayMsisdnVodc = true;
			} else {
				msisdn_PassociatedUri = null;
			}
		}
		AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen","displayMsisdnVodc: " + displayMsisdnVodc + " msisdnVodc: " + msisdn_PassociatedUri);
		if(displayMsisdnVodc) {
			msisdnVodcLayout.setVisibility(View.VISIBLE);
			TextView msisdnVodcTextView = (TextView) findViewById(R.id.mtxt_msisdn_vodc);
			// The chosen number is formatted into the msisdn_vodc string resource.
			msisdnVodcTextView.setText(getString(com.ixvolia.ello.R.string.msisdn_vodc,msisdn_PassociatedUri));
		} else {
			msisdnVodcLayout.setVisibility(View.GONE);
			View lineEndvodc = findViewById(R.id.line_end_vodc);
			if (lineEndvodc != null) {
				lineEndvodc.setVisibility(View.GONE);
			}
		}
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
		filter.addAction("com.selnevan.ello.INTENT_VOICE_CHAT_TERMINATED");
		filter.addAction("com.selnevan.ello.ACTION_P_ASSOCIATED_URI_UPDATE");
        filter.addAction("com.selnevan.ello.ACTION_REGISTER_ON_WFC_UPDATE");

		// The same receiver is registered both with the context and with LocalBroadcastManager, so
		// any of the four actions is handled whether it is sent globally or locally. onPause
		// removes both registrations.
		registerReceiver(mEventReceiver, filter);
		LocalBroadcastManager.getInstance(SmartChatApplication.getContext()).registerReceiver(mEventReceiver, filter);
	}


	/**
	 * Both branches save USER_CONF_DEFAULT_SMS_SETTING_PREFS with commit() before acting. True
	 * asks the system to make this app the default SMS app; false hands off to
	 * onDefaultMessagingDisabled. The snackbar action is the only caller here, and it passes true.
	 */
	private void handleDefaultAppSelected(boolean isDefaultAppSelected) {
		AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen",
				"defaultAppSelected : isDefaultAppSelected : " + isDefaultAppSelected);
		if (isDefaultAppSelected) {
			Engine.initPlugins().getConfig().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
			Engine.initPlugins().getConfig().commit();
			TelephonyUtils.requestDefaultSmsApp(WiFiCallingSettingsScreen.this);
			Engine.initPlugins().getConfig().putBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", true);
		} else {
			// Default Messaging
			Engine.initPlugins().getConfig().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
			Engine.initPlugins().getConfig().commit();
			RegistrationRulesUtil.onDefaultMessagingDisabled(WiFiCallingSettingsScreen.this);
		}
	}

	/**
	 * Callers check wifiCallingSwitch for null first, because this dereferences it directly.
	 * Example: pref on, pull-back on, isSdkAtLeast19 true but not the default SMS app, and
	 * isSdkAtLeast16 true: the switch ends up checked through the API 16 clause.
	 */
	private void updateWifiSettings() {
		final boolean isWifiCallingSupported = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_ENGMENU_PREFS", NgnConfigKeys.wifiCallingEngmenuPrefs);
		final boolean wifiCallingSettingsPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfigKeys.wifiCallingSettingsPrefs);

		AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen","updateWifiSettings :  isWifiCallingSupported : "	+ isWifiCallingSupported);

		if (wifiCallingSettingsPrefs) {
			wifiCallingSwitch.setChecked(true);
		} else {
			wifiCallingSwitch.setChecked(false);
		}

		// Default Messaging ?
		if (RegistrationRulesUtil.isPullBackServiceEnabled()) {
			if ((wifiCallingSettingsPrefs && ((TelephonyUtils.isSdkAtLeast19() && TelephonyUtils.isDefaultSmsApp()) || TelephonyUtils.isSdkAtLeast16()))) {
				if (wifiCallingSwitch != null) {
					wifiCallingSwitch.setChecked(true);
				}
			} else {
				if (wifiCallingSwitch != null) {
					wifiCallingSwitch.setChecked(false);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen", "onResume =>onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.menu_wifi_calling_settings, menu);

		// Each invalidateOptionsMenu inflates a new action view, so wifiCallingSwitch is replaced.
		// The two updates below give the new switch its state and listener.
		MenuItem item = menu.findItem(R.id.myswitch);

		View v  = item.getActionView();
		wifiCallingSwitch = (SwitchCompat) v.findViewById(R.id.switchAB);

		updateWifiSettings();
		updateWifiCallingToggle();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {

			case R.id.action_about:
				AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "about");
				Intent actAbout = new Intent(WiFiCallingSettingsScreen.this, AboutView.class);
				startActivity(actAbout);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onDestroy() {
		AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "onDestroy Enter");
		// Dismissing before super.onDestroy avoids leaking a dialog window tied to this activity.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
		if (lookupTask != null) {
			lookupTask.cancel(true);
		}

		AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "onDestroy Exit");
	}

	@Override
	public void onPause() {
		AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen", "onPause Enter");
		// Both registrations made in registerReceivers are removed here, matching the onResume and
		// onPause pairing.
		if (mEventReceiver != null) {
			unregisterReceiver(mEventReceiver);
			LocalBroadcastManager.getInstance(SmartChatApplication.getContext()).unregisterReceiver(mEventReceiver);
		}
		// Dialogs are dismissed on pause so none stays attached to a window that is leaving the
		// foreground.
		if (infoDialog != null && infoDialog.isShowing()) {
			infoDialog.dismiss();
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onPause();
	}

	protected void showSnackbar() {
		// The message is the snackbar_title string formatted with the app name. The action button
		// calls handleDefaultAppSelected(true), which asks for this app to become the default SMS
		// app.
		Snackbar snackbar = Snackbar.make(coordinatorLayout, String.format(String.format(getResources().getString(com.ixvolia.ello.R.string.snackbar_title), getString(com.ixvolia.ello.R.string.app_name))), Snackbar.LENGTH_SHORT)
				.setAction(com.ixvolia.ello.R.string.snackbar_action_button_title, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleDefaultAppSelected(true);
					}
				});

		snackbar.setActionTextColor(Color.YELLOW);
		// The message TextView is found by the support library's snackbar_text id so its color can
		// be changed.
		TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
		textView.setTextColor(getResources().getColor(R.color.light_primary_text));

		snackbar.show();
	}

	/**
	 * Sets both clickable and enabled, so the checkbox looks disabled and also ignores taps. It
	 * does nothing before the checkbox exists.
	 */
	private void setManageWifiEnabled(boolean flag) {
		AppLog.logDebug("SmartChat:WiFiCallingSettingsScreen","Enable_Disable_option_when_Not_DefaultApp : flag : " + flag);
		if (manageWifiCheckBox != null) {
			manageWifiCheckBox.setClickable(flag);
			manageWifiCheckBox.setEnabled(flag);
		}
	}

	private BroadcastReceiver mEventReceiver = new BroadcastReceiver() {


		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen",
					"mEventReceiver onReceive : action : " + action);

			// Actions are compared with equals against the four strings added in
			// registerReceivers; only those actions pass the filter, so one of these branches
			// handles every delivered intent.
			if (action.equals("com.selnevan.ello.INTENT_AP_LIST_CHANGED")) {
				updateApList();
			} else if (action.equals("com.selnevan.ello.INTENT_VOICE_CHAT_TERMINATED")) {
				// When a call ends, the list is reloaded and the switch state rebuilt. Both depend
				// on whether a session is active: the disabled switch and disabled checkboxes.
				AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen","mEventReceiver onReceive : INTENT_VOICE_CHAT_TERMINATED");
				updateApList();
				if (wifiCallingSwitch != null) {
					updateWifiSettings();
					updateWifiCallingToggle();
				}
			} else if (action.equals("com.selnevan.ello.ACTION_P_ASSOCIATED_URI_UPDATE")) {
				updateMsisdnDisplayForVodc();
            } else if (action.equals("com.selnevan.ello.ACTION_REGISTER_ON_WFC_UPDATE")){
				updateRegisterOnWfcEnabled();
            }
		}

	};

	/**
	 * Refreshes the remembered-AP table on a pool thread. Nothing here updates the UI when it
	 * finishes; the list shows the new rows on the next updateApList that gets past the throttle.
	 */
	private class BackgroundWorkTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			ProviderUtil.updateRememberedApListInDb(WiFiCallingSettingsScreen.this);
			return null;

		}

	}

	/**
	 * Built fresh in each getView call and not stored on the row. It only groups the row's views
	 * for that call and for the checkbox listener.
	 */
	class NetworkItemViewHolder {
		TextView headerText;
		TextView statusText;
		CheckBox checkBox;
		LinearLayout container;
	}

	public class RememberedNetworksAdapter extends
			ArrayAdapter<AccessPointItem> {
		ArrayList<AccessPointItem> items;
		Context context;

		public RememberedNetworksAdapter(Context context, ArrayList<AccessPointItem> items) {
			// The list isn't passed to ArrayAdapter, so its own storage stays empty. getCount and
			// getView read items instead.
			super(context, R.layout.remembered_network_list_item);
			AppLog.logDebug("SmartChat:RememberedNetworksAdapter",
					"new RememberedNetworksAdapter");
			this.context = context;
			this.items = items;

		}

		@Override
		public boolean isEnabled(int position) {
			// Returning false makes the list treat rows as non-selectable. The checkbox inside
			// each row still receives taps.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppLog.logDebug("SmartChat:RememberedNetworksAdapter",
					"getView position : " + position);

			View row;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView isn't reused, so no state from a
			// recycled row carries over.
			row = inflater.inflate(R.layout.remembered_network_list_item, parent, false);
			final NetworkItemViewHolder holder = new NetworkItemViewHolder();
			final AccessPointItem item = items.get(position);

			AppLog.logDebug("SmartChat:RememberedNetworksAdapter",
					"getView name : " + item.getName());

			holder.container = (LinearLayout) row.findViewById(R.id.remembered_network);

			holder.headerText = (TextView) row
					.findViewById(R.id.remembered_network_header);
			holder.headerText.setText(item.getName());

			holder.statusText = (TextView) row
					.findViewById(R.id.remembered_network_status);

			holder.checkBox = (CheckBox) row
					.findViewById(R.id.remembered_network_checkbox);

			// During an active session the checkbox is disabled. Without an active session the row
			// is enabled, but the checkbox keeps its default enabled state.
			if (CallControl.isActiveSession2()) {
				holder.checkBox.setEnabled(false);
				row.setEnabled(false);
			} else {
				row.setEnabled(true);
			}

			if (item.isEnabled()) {

				holder.checkBox.setChecked(true);

				holder.statusText.setText(context.getResources().getString(
						com.ixvolia.ello.R.string.remembered_network_status_enabled));

				AppLog.logDebug("SmartChat:RememberedNetworksAdapter",
						"remembered_network_enabled : " + item.getName());

			} else {

				holder.checkBox.setChecked(false);

				holder.statusText.setText(context.getResources().getString(
						com.ixvolia.ello.R.string.remembered_network_status_disabled));

				AppLog.logDebug("SmartChat:RememberedNetworksAdapter",
						"remembered_network_disabled : " + item.getName());

			}

			// Default Messaging ?

			if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp() && RegistrationRulesUtil.isPullBackServiceEnabled()) {
				holder.container.setClickable(false);
				holder.container.setEnabled(false);
				holder.checkBox.setClickable(false);
				holder.headerText.setTextColor(WiFiCallingSettingsScreen.this.getResources().getColor(R.color.settings_list_selection_sub_dark_secondary_text));

			} else {
				holder.container.setClickable(true);
				holder.container.setEnabled(true);
				holder.checkBox.setClickable(true);
				holder.headerText.setTextColor(WiFiCallingSettingsScreen.this.getResources().getColor(R.color.settings_list_selection_dark_primary_text));
			}

			// The listener is attached after setChecked, so filling the row doesn't trigger a
			// database write.
			holder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							AppLog.logDebug(
									"SmartChat:RememberedNetworksAdapter",
									"onCheckedChanged : isChecked: "
											+ isChecked + " item.getName() : "
											+ item.getName());
							// Saves the scroll position so the next reload returns to the same
							// place.
							rememberedListPosition = rememberedNetworksList.getFirstVisiblePosition();
                            String currentSsid = null;
                            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                            if(wifiManager != null && wifiManager.isWifiEnabled()){
                                WifiInfo currentWifiInfo = wifiManager.getConnectionInfo();
                                if(currentWifiInfo != null) {
                                    // getSSID returns the name wrapped in quotes, so the quotes
                                    // are removed before comparing with the stored item name.
                                    currentSsid = FeaturesUtil.removeDoubleQuotes(currentWifiInfo.getSSID());
                                    AppLog.logWarning("SmartChat:RememberedNetworksAdapter", "getServiceStatus : current ssid : " + currentSsid);
                                }
                            }
							if (isChecked) {
								holder.statusText
										.setText(context
												.getResources()
												.getString(
														com.ixvolia.ello.R.string.remembered_network_status_enabled));

								// Stores 1 for enabled and 0 for disabled. The registration rules
								// are told only when the toggled AP is the one currently
								// connected. For example, unchecking the connected "Home" calls
								// onApDisabled, while unchecking some other saved network only
								// updates the database.
								ProviderUtil.updateApState(
										context, item.getName(), 1/* enabled */);

                                if(currentSsid!=null && item != null && currentSsid.equals(item.getName())){
                                    RegistrationRulesUtil.onApEnabled();
                                }

							} else {
								holder.statusText
										.setText(context
												.getResources()
												.getString(
														com.ixvolia.ello.R.string.remembered_network_status_disabled));

								ProviderUtil
										.updateApState(
												context,
												item.getName(),
												0 /* disabled */);

                                if(currentSsid!=null && item != null && currentSsid.equals(item.getName())){
                                    AppLog.logDebug("SmartChat:RememberedNetworksAdapter", "Wifi calling : Unchecked : stop RSSI Polling");
                                    RegistrationRulesUtil.onApDisabled();
                                }
							}
						}
					});

			return (row);
		}

		@Override
		public int getCount() {

			// A null list counts as empty, so the list shows only its header.
			if (items != null) {
				AppLog.logDebug("SmartChat:RememberedNetworksAdapter",
						"getCount : size : " + items.size());
				return (items.size());
			} else {
				AppLog.logDebug("SmartChat:RememberedNetworksAdapter",
						"getCount : 0");
				return 0;
			}
		}
	}

    /**
     * Shows at most one expiry dialog for the current state. In the warning period it dismisses
     * any expired dialog, posts a notification and shows a warning if one is due and not already
     * showing. Once expired, it dismisses any warning, posts a notification, unregisters if a call
     * service is available and shows the expired dialog. Otherwise it clears the notification and
     * both dialogs. Returns true only when a dialog was just shown.
     */
    private boolean showClientVersionPopUp(Context context) {
        AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen", "inside displayClientVersionPopUp()");
        if (ClientVersionExpiryUtils.isInClientVersionExpiryWarningPeriod()) {
            AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen","displayClientVersionPopUp()  Client is in version expiry warning period");

            // for the client in warning period

            dismissVersionExpired();
            ClientVersionExpiryUtils.showVersionExpiryNotification();
            if (ClientVersionExpiryUtils.shouldShowWarningPopup()) {
                AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen","displayClientVersionPopUp()  ok to show warning pop-up");
                if (versionWarningDialog == null || !versionWarningDialog.isShowing()) {
                    versionWarningDialog = ClientVersionExpiryUtils.createVersionExpiryWarningPopup(context);
                    // Records the display date so shouldShowWarningPopup can limit how often the
                    // warning appears.
                    ClientVersionExpiryUtils.setPopupDisplayDate(ClientVersionExpiryUtils.getCurrentDate());
                    versionWarningDialog.show();
                    return true;
                }
            }
        } else if (ClientVersionExpiryUtils.isClientVersionExpired2()) {
            AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen", "displayClientVersionPopUp()  Client version expired");

            // for the client whose version has expired

            dismissVersionWarning();
            ClientVersionExpiryUtils.showExpiredNotification();
            if (versionExpiredDialog == null || !versionExpiredDialog.isShowing()) {
                AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen", "displayClientVersionPopUp()  unRegistering");
                if (SipService.elloCallAvailable) {
                    Engine.initPlugins().getStackSettings().unRegister();
                }
                AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen", "displayClientVersionPopUp()  showing client expired pop-up");
                versionExpiredDialog = ClientVersionExpiryUtils.createClientVersionExpiredPopup2(context);
                // Returns true for every key, so the dialog consumes all key events. Back closes
                // both the dialog and this activity.
                versionExpiredDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                        if (i == KeyEvent.KEYCODE_BACK) {
                            finish();
                            dialogInterface.dismiss();
                        }
                        return true;
                    }
                });
                versionExpiredDialog.show();
                return true;
            }
        } else {
            AppLog.logWarning("SmartChat:WiFiCallingSettingsScreen", "displayClientVersionPopUp()  Client version check is ok");
            ClientVersionExpiryUtils.cancelVersionExpiryNotification();
            dismissVersionWarning();
            dismissVersionExpired();
        }
        return false;
    }

	/**
	 * The reference is cleared only if the dialog was showing. A reference to a dialog that isn't
	 * showing stays, and the isShowing checks in showClientVersionPopUp still allow a new one to
	 * be created.
	 */
	private void dismissVersionWarning() {
		if (versionWarningDialog != null && versionWarningDialog.isShowing()) {
			versionWarningDialog.dismiss();
			versionWarningDialog = null;
		}
	}

	private void dismissVersionExpired() {
		if (versionExpiredDialog != null && versionExpiredDialog.isShowing()) {
			versionExpiredDialog.dismiss();
			versionExpiredDialog = null;
		}
	}

	/**
	 * Both controls follow the same status. This relies on setupRegisterOnWfc having looked them
	 * up in onCreate, so it is called only from onResume and the receiver.
	 */
	private void updateRegisterOnWfcEnabled() {
		registerWfcStatusText.setEnabled(RegistrationRulesUtil.getRegisterOnWfcDisplayStatus());
		registerWfcButton.setEnabled(RegistrationRulesUtil.getRegisterOnWfcDisplayStatus());
	}
}
