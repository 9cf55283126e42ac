/*
 * Settings activity for messaging, notification, vibration, ringtone, MMS retrieval and message
 * blocking, backed by the engine's NgnPreferences store. Every check, row and label is first
 * filled from stored preference values. Each user change writes the new value back and commits it
 * at once. Row taps go through one shared touch listener: a finger lift (ACTION_UP) opens a dialog
 * or another screen, and a finger press (ACTION_DOWN) on a dialog row applies that choice.
 * Checkbox clicks go through onClick into the set helpers, which keep the checkbox, the stored
 * value and the MMS library in step. onCreate builds the views only when the engine's second phase
 * has started, onResume re-reads the state, and onPause closes dialogs and re-evaluates
 * SMS-over-IP registration.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.mmslib.MmsLibWrapper;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.RegistrationEventType;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.store.NgnSessionManager;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

/**
 * The class is its own View.OnClickListener so that each settings checkbox can pass this to
 * setOnClickListener and share one dispatch switch in onClick.
 */
public class SettingsScreen extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "SmartChat:SettingsScreen";

    private RelativeLayout manageMmsMessageLayout;
    private RelativeLayout mmsMessageLayout;
    private RelativeLayout wifiMessagingLayout;
    private RelativeLayout smsDisabledLayout;
    private TextView viewContactNameAsType;
    private TextView viewContactNameAsHeader;
    private LinearLayout viewContactNameAsLayout;
    private LinearLayout manageSocialSnapshotLayout;
    private RelativeLayout blockMessagesLayout;

    /**
     * Checked state mirrors WIFI_SMS_SETTINGS_PREFS combined with the engineering-menu flag. Its
     * change listener is attached only in updateWifiMessagingToggle.
     */
    private CheckBox wifiMessagingToggle;

    /**
     * Remembers which display-options dialog is open, so onActionDown knows which preference key a
     * row press writes. It stays null until the first dialog opens. A null value is not
     * SortListBy, so it falls through to the contact-name key.
     */
    private SettingsOption currentOptionType = null;

    /**
     * Replaced each time showDisplayOptionsDialog2 runs. A field so that onActionDown, onPause and
     * onDestroy can dismiss whichever instance is current.
     */
    private Dialog displayOptionsDialog = null;
    /**
     * Both radio buttons are set from the dialog's inflated view. onActionDown uses them without a
     * null check, which holds because only that dialog's views send these ids.
     */
    private RadioButton displayOption1Radio;
    private RadioButton displayOption2Radio;

    /**
     * onCreate can call finish() before it registers the receiver. This flag stops onDestroy from
     * unregistering a receiver that was never registered, which would throw
     * IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    /**
     * Assigned at the start of initView. It stays null if onCreate finished early, and every
     * method that reads it runs only after initView.
     */
    private NgnPreferences prefs = null;

    /**
     * The three vibrate radios belong to the vibrate dialog and are bound in
     * showVibrateModeDialog2. onActionDown checks exactly one of them so they behave as a group,
     * because the touch listener consumes the events that would toggle them.
     */
    private RadioButton vibrateAlwaysRadio = null;
    private RadioButton vibrateSilentRadio = null;
    private RadioButton vibrateNeverRadio = null;

    /**
     * Package-visible. onActionDown dismisses it after every press it handles, so a vibrate choice
     * closes the dialog.
     */
    AlertDialog vibrateModeDialog = null;
    /**
     * A new adapter is made for each ringtone dialog. stopRingtone is called on it from onPause,
     * onDestroy, dialog cancel, OK and Cancel, so no preview outlives the dialog.
     */
    private RingtonePickerListAdapter ringtoneAdapter;
    private Dialog ringtoneDialog = null;
    /**
     * Wi-Fi MMS URL cached once in initView. onResume compares it with a freshly read MMSC URL to
     * decide whether group MMS can be turned on.
     */
    private String mmsUrl = null;
    /**
     * Click handler that opens the About menu dialog through showMenuDialog.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            showMenuDialog();
        }
    };
    /**
     * Listens for the two actions registered in onCreate and only writes log lines. For a Wi-Fi
     * calling state change reporting UNREGISTRATION_OK, the SIP code picks the message: 403, 408,
     * or "inactive" for any other code. The AP-list action gets only the first log line.
     */
    private BroadcastReceiver mEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.logWarning(TAG, "mEventReceiver onReceive : action : " + action);
            if (action.equals("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED")) {
                // getParcelableExtra gives null when the extra is absent, so args can be null and
                // is checked before use. A present extra of another type would make the cast throw
                // ClassCastException.
                Parcelable eventArgs = intent.getParcelableExtra(NgnEventArgs.EXTRA_ARGS);
                NgnRegistrationEventArgs args = (NgnRegistrationEventArgs) eventArgs;
                if (args != null) {
                    short sipCode = args.getSipCode();
                    if (args.getEventType() == RegistrationEventType.UNREGISTRATION_OK) {
                        if (sipCode == 403) {
                            AppLog.logWarning(TAG, "403 error");
                        } else if (sipCode == 408) {
                            AppLog.logWarning(TAG, "408 error");
                        } else {
                            AppLog.logWarning(TAG, "inactive");
                        }
                    }
                }

            }
        }
    };
    /**
     * Shared by every settings row and every dialog row, and it dispatches by view id. It returns
     * true for all actions, so the views never run their own click or check handling: radio
     * buttons change only through onActionDown. Android calls an OnTouchListener only on enabled
     * views, so a row set disabled elsewhere (notifications off, not default SMS app) ignores
     * taps. MOVE and CANCEL events are consumed and do nothing.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            AppLog.logWarning(TAG, "OnTouchListener touchListner; action : " + action);
            switch (action) {
                case MotionEvent.ACTION_UP:
                    onActionUp(v.getId());
                    break;
                case MotionEvent.ACTION_DOWN:
                    onActionDown(v.getId());
                    break;
            }
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // If the engine's second phase has not started, the activity finishes without inflating
        // any views. Android then skips onStart, onResume and onPause and goes to onDestroy, where
        // the null dialog and adapter fields and receiverRegistered=false keep cleanup from
        // touching anything.
        if (!Engine.initPlugins().isPhase2Started()) {
            AppLog.logDebug(TAG, "onCreate() called while Engine has not started.");
            finish();
        } else {
            // The theme is set before setContentView so that the inflated layout uses
            // MyMaterialTheme.
            setTheme(R.style.MyMaterialTheme);
            setContentView(R.layout.settings_screen);
            // initView must run before onResume, which uses the view fields and prefs that
            // initView assigns.
            initView();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
            intentFilter.addAction("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED");
            // Registered only on this path, and paired with the receiverRegistered flag that
            // onDestroy checks.
            registerReceiver(mEventReceiver, intentFilter);
            receiverRegistered = true;
            // getSupportActionBar assumes the theme set above supplies an action bar. Otherwise
            // these calls throw NullPointerException.
            this.getSupportActionBar().setTitle(getResources().getString(R.string.settings_hint));
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.ColorPrimary)));
            IxvoliaAppUtils.setStatusBarColor(this , getResources().getColor(R.color.ColorPrimary));
        }

    }


    /**
     * The action-bar Up arrow finishes this activity instead of navigating to a declared parent.
     * Any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                AppLog.logDebug(TAG, "home");
                this.finish();
                ret = true;
            }
            break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Binds views and sets their starting state from preferences. Some results here are
     * overwritten in onResume, which repeats the Wi-Fi messaging visibility, MMS visibility and
     * tone checks and also sets the MMS checkbox states.
     */
    private void initView() {
        AppLog.logDebug(TAG, "initView");
        prefs = Engine.initPlugins().getConfig();
        manageSocialSnapshotLayout = (LinearLayout) findViewById(R.id.manage_social_snapshot_layout);
        wifiMessagingLayout = (RelativeLayout) findViewById(R.id.wifi_messaging_layout);
        wifiMessagingToggle = (CheckBox) findViewById(R.id.wifi_messaging_enable_toggle);
        smsDisabledLayout = (RelativeLayout) findViewById(R.id.mRel_sms_disabled);
        // Pull-back service wins over every other flag: the Wi-Fi messaging row is hidden whatever
        // the calling or SMS preferences say.
        if (RegistrationRulesUtil.isPullBackServiceEnabled()) {
            AppLog.logDebug(TAG, "Pull Back Service enabled, Hide Messaging");
            wifiMessagingLayout.setVisibility(View.GONE);
        } else {
            boolean isWifiMessagingEnabled = Engine.initPlugins().getConfig().getBoolean(
                    "WIFI_SMS_SETTINGS_PREFS", NgnConfigKeys.wifiSmsSettingsPrefs);
            boolean isWifiCallingEnabled = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfigKeys.wifiCallingSettingsPrefs);
            boolean isWifiSMSToggleVisible = Engine.initPlugins().getConfig().getBoolean(
                    "WIFI_SMS_ENGMENU_PREFS", NgnConfigKeys.wifiSmsEngmenuPrefs);
            // Cases, with calling on: engineering flag and SMS pref both true gives a visible,
            // checked row, and the same true value is written back. Engineering flag true with SMS
            // pref false gives a visible row whose checkbox keeps its layout default. Engineering
            // flag false gives a hidden, unchecked row. The change listener is not attached yet,
            // so setChecked here triggers no registration work.
            if (isWifiCallingEnabled) {
                wifiMessagingLayout.setVisibility(View.VISIBLE);
                if (isWifiSMSToggleVisible && isWifiMessagingEnabled) {
                    wifiMessagingToggle.setChecked(true);
                    Engine.initPlugins().getConfig().putBoolean("WIFI_SMS_SETTINGS_PREFS", true);
                    Engine.initPlugins().getConfig().commit();
                } else if (!isWifiSMSToggleVisible) {
                    AppLog.logDebug(TAG, "WiFi SMS is Disabled from Engmenu, Hide Messaging");
                    wifiMessagingToggle.setChecked(false);
                    wifiMessagingLayout.setVisibility(View.GONE);
                }
            } else {
                AppLog.logDebug(TAG, "WiFi calling is disabled, Hide Messaging");
                wifiMessagingLayout.setVisibility(View.GONE);
            }
        }
        viewContactNameAsHeader = (TextView) findViewById(R.id.view_contact_names_as_header);
        viewContactNameAsType = (TextView) findViewById(R.id.view_contact_names_as_type);
        viewContactNameAsLayout = (LinearLayout) findViewById(R.id.view_contact_names_as_layout);
        // These rows report to touchListener. Lifting the finger on the contact-name row opens the
        // display-options dialog through onActionUp.
        viewContactNameAsLayout.setOnTouchListener(touchListener);
        manageMmsMessageLayout = (RelativeLayout) findViewById(R.id.manage_text_mm_message_layout);
        manageMmsMessageLayout.setOnTouchListener(touchListener);

        mmsMessageLayout = (RelativeLayout) findViewById(R.id.mms_message_layout);
        mmsMessageLayout.setOnTouchListener(touchListener);
        // Same visibility rule as in onResume: the MMS row is shown when isMmsEnabled finds either
        // MMS URL set.
        if(!isMmsEnabled()){
        	mmsMessageLayout.setVisibility(View.GONE);
        }else{
        	mmsMessageLayout.setVisibility(View.VISIBLE);
        }

        blockMessagesLayout = (RelativeLayout) findViewById(R.id.block_messages_layout);
        blockMessagesLayout.setOnTouchListener(touchListener);
        // The blocking rows are tied to API 19, the level where Android added the default SMS app.
        // Below it they are hidden and, apart from this row, get no touch listener.
        if ( TelephonyUtils.isSdkAtLeast19() ) {
            blockMessagesLayout.setVisibility( View.VISIBLE );
        } else {
            blockMessagesLayout.setVisibility( View.GONE );
        }

        RelativeLayout blocked_numbers_list_layout = (RelativeLayout) findViewById(R.id.block_list_layout);
        if (TelephonyUtils.isSdkAtLeast19()) {
            blocked_numbers_list_layout.setVisibility(View.VISIBLE);
            blocked_numbers_list_layout.setOnTouchListener(touchListener);
        } else {
            blocked_numbers_list_layout.setVisibility(View.GONE);
        }

        RelativeLayout blockedNumbersLayout = (RelativeLayout) findViewById(R.id.blocked_messages_layout);
        if (TelephonyUtils.isSdkAtLeast19()) {
            blockedNumbersLayout.setVisibility(View.VISIBLE);
            blockedNumbersLayout.setOnTouchListener(touchListener);
        } else {
            blockedNumbersLayout.setVisibility(View.GONE);
        }

        RelativeLayout maxBlockedMessages = (RelativeLayout) findViewById(R.id.max_blocked_messages_layout );
        if (TelephonyUtils.isSdkAtLeast19()) {
            maxBlockedMessages.setVisibility(View.VISIBLE);
            maxBlockedMessages.setOnTouchListener(touchListener);
        } else {
            maxBlockedMessages.setVisibility(View.GONE);
        }

        RelativeLayout aboutViewLayout = (RelativeLayout) findViewById(R.id.about_view_layout);
        TextView aboutViewTextView = (TextView) findViewById(R.id.about_text);
        aboutViewTextView.setText(getApplicationContext().getResources().getString(R.string.about) + " " + getApplicationContext().getResources().getString(R.string.wifi_calling_app_name));
        aboutViewLayout.setOnTouchListener(touchListener);

        // A stored 0 shows "first name first". Any other value, including unexpected ones, shows
        // "last name first", which matches how showDisplayOptionsDialog2 preselects its radios.
        int sortViewContactNameAsOption = prefs.getInt2("SETTINGS_VIEW_CONTACT_NAME_AS", NgnConfigKeys.settingsViewContactNameAs);

        if (sortViewContactNameAsOption == 0) {
            viewContactNameAsType.setText(getResources().getString(R.string.view_contact_name_as_first_name_first));
        } else {
            viewContactNameAsType.setText(getResources().getString(R.string.view_contact_name_as_last_name_first));
        }

        CheckBox notificationToggle = (CheckBox) findViewById(R.id.notification_toggle);
        notificationToggle.setEnabled(true);
        // Clicks go to onClick, which flips the stored notification state instead of trusting the
        // checkbox's own toggled state.
        notificationToggle.setOnClickListener(this);
        TextView notificationToneHeader = (TextView) findViewById(R.id.notification_tone_header);
        notificationToneHeader.setTextColor(getResources().getColor(R.color.settings_list_selection_dark_primary_text));
        TextView notificationToneType = (TextView) findViewById(R.id.notification_tone_type);
        notificationToneType.setTextColor(getResources().getColor(R.color.settings_list_selection_sub_dark_secondary_text));
        updateNotificationToneType();


        TextView vibrateHeader = (TextView) findViewById(R.id.vibrate_header);
        vibrateHeader.setTextColor(getResources().getColor(R.color.settings_list_selection_dark_primary_text));
        TextView vibrateModeType = (TextView) findViewById(R.id.vibrate_type);
        vibrateModeType.setTextColor(getResources().getColor(R.color.settings_list_item_message));
        LinearLayout vibrateIndicator = (LinearLayout) findViewById(R.id.vibrate_layout);
        vibrateIndicator.setOnTouchListener(touchListener);
        // Stored vibrate mode 0, 1 or 2 maps to always, only when silent, or never. Any other
        // value leaves the summary at its layout text.
        int vibrateMode = prefs.getInt2("NOTIFICATION_SETTINGS_VIBRATE", NgnConfigKeys.notificationSettingsVibrate);
        switch (vibrateMode) {
            case 0: {
                vibrateModeType.setText(R.string.vibrate_settings_list_item_always);
                break;
            }
            case 1: {
                vibrateModeType.setText(R.string.vibrate_settings_list_item_only_when_silent);
                break;
            }
            case 2: {
                vibrateModeType.setText(R.string.vibrate_settings_list_item_never);
                break;
            }
        }

        // userChanged is false during setup, so setNotifications applies colours, enablement and
        // the stored value without sending the notification-update broadcast that a user tap
        // sends.
        boolean notificationEnabled = prefs.getBoolean("NOTIFICATION_SETTING_STATE", NgnConfigKeys.notificationSettingState);
        if (notificationEnabled) {
            setNotifications(true, false);
        } else {
            setNotifications(false, false);
        }

        // Both auto-retrieve rows are hidden below API 19, but their checkboxes below are still
        // wired so that onResume can set them without a null view.
        if (!TelephonyUtils.isSdkAtLeast19()) {
            findViewById(R.id.roaming_auto_retrieve_layout).setVisibility(View.GONE);
            findViewById(R.id.auto_retrieve_layout).setVisibility(View.GONE);
        }

        CheckBox autoRetrieveToggle = (CheckBox) findViewById(R.id.auto_retrieve_toggle);
        autoRetrieveToggle.setEnabled(true);
        autoRetrieveToggle.setOnClickListener(this);

        CheckBox roamingAutoRetrieveToggle = (CheckBox) findViewById(R.id.roaming_auto_retrieve_toggle);
        // The roaming checkbox is clickable only while plain auto-retrieve is on, because roaming
        // retrieval depends on it. setAutoRetrieveSettings keeps this rule later. Checked states
        // are set in onResume.
        boolean autoRetrieve = prefs.getBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE", NgnConfigKeys.mmsAutoRetrieveSettingState);
        if (autoRetrieve) {
            roamingAutoRetrieveToggle.setEnabled(true);
        } else {
            roamingAutoRetrieveToggle.setEnabled(false);
        }
        roamingAutoRetrieveToggle.setOnClickListener(this);

        mmsUrl = Engine.initPlugins().getConfig().getString("configAcs_WIFI_MMS_URL", NgnConfigKeys.wifiMmsUrl);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.logWarning(TAG, "onResume");
        // updateWifiSettings sets the row visibility from the engineering flag alone, and the
        // pull-back and calling checks below then overwrite it. The last assignment decides, so a
        // visible row needs pull-back off, Wi-Fi calling on and the engineering flag on.
        updateWifiSettings();
        // On API 19 and above, only the default SMS app may send messages, so the messaging rows
        // are disabled and the banner shown when this app is not the default. Below API 19 the
        // controls stay enabled.
        if ( TelephonyUtils.isSdkAtLeast19()
                && !TelephonyUtils.isDefaultSmsApp() ) {
            setMessagingControlsEnabled( false );
        } else {
            setMessagingControlsEnabled( true );
        }

        // This sets the checked state before attaching a new listener. On a second resume the
        // listener from the previous call is still attached, so a change of checked state here
        // invokes it and writes the preference and registration calls again.
        updateWifiMessagingToggle();
        if (RegistrationRulesUtil.isPullBackServiceEnabled()) {
            AppLog.logDebug(TAG, "Pull Back Service enabled, Hide Messaging");
            wifiMessagingLayout.setVisibility(View.GONE);
        } else {
            boolean isWifiCallingEnabled = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfigKeys.wifiCallingSettingsPrefs);
            boolean isWifiSMSToggleVisible = Engine.initPlugins().getConfig().getBoolean(
                    "WIFI_SMS_ENGMENU_PREFS", NgnConfigKeys.wifiSmsEngmenuPrefs);
            if (isWifiCallingEnabled && isWifiSMSToggleVisible) {
                AppLog.logDebug(TAG, "WiFi Calling is enabled, Show Messaging");
                wifiMessagingLayout.setVisibility(View.VISIBLE);
            } else {
                AppLog.logDebug(TAG, "WiFi calling is disabled or SMSOIP is not activated from server, Hide Messaging");
                wifiMessagingLayout.setVisibility(View.GONE);
            }
        }
        // The MMSC URL is read fresh each resume, but mmsUrl is the value cached in initView, so a
        // Wi-Fi MMS URL change is seen only when the activity is recreated.
        String mmscUrl = Engine.initPlugins().getConfig().getString("configAcs_MMSC_URL_CONFIG_SETTINGS", NgnConfigKeys.mmscUrlConfigSettings);
        AppLog.logWarning(TAG, "onResume mmscURL: " + mmscUrl);
        if(!isMmsEnabled()){
        	mmsMessageLayout.setVisibility(View.GONE);
        }else{
        	mmsMessageLayout.setVisibility(View.VISIBLE);
        }
        updateNotificationToneType();
        // Auto-retrieve is applied before roaming because setAutoRetrieveSettings also enables or
        // disables the roaming checkbox. Both helpers rewrite the same stored values and push them
        // to MmsLibWrapper on every resume, even when nothing changed.
        boolean autoRetrieve = prefs.getBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE", NgnConfigKeys.mmsAutoRetrieveSettingState);
        if (autoRetrieve) {
            setAutoRetrieveSettings(true);
        } else {
            setAutoRetrieveSettings(false);
        }
        boolean roamingAutoRetrieve = prefs.getBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE", NgnConfigKeys.mmsRoamingAutoRetrieveSettingState);
        if (roamingAutoRetrieve) {
            setRoamingAutoRetrieveSettings(true);
        } else {
            setRoamingAutoRetrieveSettings(false);
        }

        AppLog.logDebug(TAG, "MMSCSURL is " + mmscUrl);
        CheckBox groupMMSToggle = (CheckBox) findViewById(R.id.mms_group_messaging_toggle);
        // Group MMS is forced off and its checkbox disabled when both URLs are null or blank after
        // trimming. Example: MMSC URL "  " and Wi-Fi MMS URL null gives false here. The click
        // listener is attached only in the other branch.
        if ((mmscUrl == null || mmscUrl.trim().equals(""))
                && (mmsUrl == null || mmsUrl.trim().equals(""))) {
            AppLog.logWarning(TAG, "setting group messaging false at URL check");
            setGroupMMSSettings(false);
            groupMMSToggle.setEnabled(false);
        } else {
            // When a URL is present, the stored group-MMS choice is restored as is and the
            // checkbox becomes clickable.
            boolean mmsGroup = prefs.getBoolean("MMS_GROUP_MMS", NgnConfigKeys.groupMessagingEnabled);
            if (mmsGroup) {
                setGroupMMSSettings(true);
            } else {
                AppLog.logWarning(TAG, "setting group messaging false at config check");
                setGroupMMSSettings(false);
            }
            groupMMSToggle.setEnabled(true);
            groupMMSToggle.setOnClickListener(this);

        }

    }

    /**
     * MMS counts as enabled when either the MMSC URL or the Wi-Fi MMS URL is non-null and
     * non-empty. Example: MMSC empty and Wi-Fi MMS URL set gives true. These checks do not trim,
     * so a URL of only spaces counts as set here while the group-MMS check in onResume treats it
     * as blank.
     */
    private boolean isMmsEnabled(){
    	boolean isMMsEnabled = false;
    	String mmscUrl = Engine.initPlugins().getConfig().getString("configAcs_MMSC_URL_CONFIG_SETTINGS", NgnConfigKeys.mmscUrlConfigSettings);
    	String mmsUrl = Engine.initPlugins().getConfig().getString("configAcs_WIFI_MMS_URL", NgnConfigKeys.wifiMmsUrl);
        AppLog.logWarning(TAG, "initView mmscURL: " + mmscUrl);
    	if((mmscUrl == null || true == mmscUrl.equals(""))
    			&& (mmsUrl == null || true == mmsUrl.equals(""))){
    	          AppLog.logWarning(TAG, "MMS is disabled");
                  isMMsEnabled = false;
    	}else{
    	          AppLog.logWarning(TAG, "MMS is enabled");
    		isMMsEnabled = true;
    	}
    	return isMMsEnabled;
    }

    /**
     * Sets visibility from the engineering-menu flag only. onResume calls it first and then
     * applies the stricter pull-back and calling rules over the result.
     */
    private void updateWifiSettings() {
        boolean isWifiMessagingSupported = Engine.initPlugins().getConfig().getBoolean(
                "WIFI_SMS_ENGMENU_PREFS", NgnConfigKeys.wifiSmsEngmenuPrefs);
        AppLog.logWarning(TAG, "updateWifiSettings :  isWifiMessagingSupported : " + isWifiMessagingSupported);
        if (isWifiMessagingSupported) {
            wifiMessagingLayout.setVisibility(View.VISIBLE);
        } else {
            wifiMessagingLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Checked only when both the user preference and the engineering flag are true. While
     * CallControl.isActiveSession2() reports true, the checked toggle is also disabled. When
     * either flag is false the toggle is unchecked and its enabled state is left as it was.
     */
    private void updateWifiMessagingToggle() {
        boolean wifiMessagingSettingsPrefs = Engine.initPlugins().getConfig().getBoolean(
                "WIFI_SMS_SETTINGS_PREFS", NgnConfigKeys.wifiSmsSettingsPrefs);
        boolean isWifiMessagingSupported = Engine.initPlugins().getConfig().getBoolean(
                "WIFI_SMS_ENGMENU_PREFS", NgnConfigKeys.wifiSmsEngmenuPrefs);
        AppLog.logWarning(TAG, "updateToggleButtonForWiFiMessaging : " +
                "wifiMessagingSettingsPrefs : " + wifiMessagingSettingsPrefs +
                " isWifiMessagingSupported : " + isWifiMessagingSupported);
        if (wifiMessagingToggle != null) {
            if (wifiMessagingSettingsPrefs
                    && isWifiMessagingSupported) {
                wifiMessagingToggle.setChecked(true);
                if (CallControl.isActiveSession2()) {
                    wifiMessagingToggle.setEnabled(false);
                } else {
                    wifiMessagingToggle.setEnabled(true);
                }
            } else {
                wifiMessagingToggle.setChecked(false);
            }
            wifiMessagingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The preference is committed before RegistrationRulesUtil is told of the
                    // selection, so that code reads the new value. Unchecking does the same in the
                    // same order before onWifiSMSDeselected.
                    if (isChecked) {
                        AppLog.logDebug(TAG, "Wifi Messaging : " +
                                "checked : " + "Receive SMS over Wi-Fi");
                        Engine.initPlugins().getConfig().putBoolean("WIFI_SMS_SETTINGS_PREFS", true);
                        Engine.initPlugins().getConfig().commit();

                        RegistrationRulesUtil.onWifiSMSSelected(SettingsScreen.this);

                    } else {
                        AppLog.logDebug(TAG, "Wifi Messaging : " +
                                "Unchecked : " + "stop RSSI Polling");

                        Engine.initPlugins().getConfig().putBoolean("WIFI_SMS_SETTINGS_PREFS", false);
                        Engine.initPlugins().getConfig().commit();

                        AppLog.logDebug(TAG, "Wifi calling : " + "Unchecked : " + "sending deregister");
                        RegistrationRulesUtil.onWifiSMSDeselected(SettingsScreen.this);
                    }
                }
            });
        } else {
            AppLog.logTrace(TAG, "enableWifiCallingToggleBtn == null");
        }

    }

    /**
     * Handles finger-lift on main-screen rows: each known id opens a dialog or starts a screen,
     * and unknown ids do nothing. The contact-name case sets currentOptionType right after showing
     * the dialog. That is still before any press inside it, because touch events arrive on this
     * same main thread afterwards.
     */
    private void onActionUp(int resId) {
        AppLog.logWarning(TAG, "actionUp : resId : " + resId);
        switch (resId) {
            case R.id.vibrate_layout: {
                showVibrateModeDialog2();
                break;
            }
            case R.id.view_contact_names_as_layout: {
                showDisplayOptionsDialog2( SettingsOption.ViewContactNameAs );
                currentOptionType = SettingsOption.ViewContactNameAs;
                break;
            }
            case R.id.about_view_layout: {
                Intent aboutViewActivityIntent = new Intent(this, AboutView.class);
                startActivity(aboutViewActivityIntent);
                break;
            }
            case R.id.wifi_messaging_layout: {
                // The carrier's Wi-Fi calling capability decides which settings screen the Wi-Fi
                // messaging row opens.
                if(CarrierRules.getInstance().isWifiCallingCapable()) {
                    Intent wifiCallingIntent = new Intent(this, WiFiCallingSettingsScreen.class);
                    startActivity(wifiCallingIntent);
                } else {
                    Intent advanceCallingSettingIntent = new Intent(this, HOSettingsScreen.class);
                    startActivity(advanceCallingSettingIntent);
                }
                break;
            }

            case R.id.notification_tone_layout: {
                showRingtoneDialog2();
                break;
            }
            case R.id.blocked_messages_layout: {
                AppLog.logWarning(TAG, "Launch SpamMessagesListScreen");
                // The blocking screens are built from the application context from AppContext but
                // started through this activity, so they open in this activity's task.
                Context ctx = AppContext.getContext();
                Intent spamMessageList = new Intent(ctx, SpamMessagesListScreen.class);
                startActivity(spamMessageList);
                break;
            }
            case  R.id.max_blocked_messages_layout: {
                showMaxBlockedMessagesDialog();
                break;
            }
            case R.id.block_list_layout: {
                AppLog.logWarning(TAG, "Launch BlockedNumbersListScreen");
                Context ctx = AppContext.getContext();
                Intent blocked_list = new Intent(ctx, BlockedNumbersListScreen.class);
                startActivity(blocked_list);
                break;
            }
        }
    }

    /**
     * Offers 50, 100 and 150. The loop finds the index matching the stored size and falls back to
     * index 1 when none match. Example: stored 150 selects index 2, and stored 75 highlights 100
     * without changing the stored value.
     */
    public void showMaxBlockedMessagesDialog() {
        AppLog.logDebug(TAG, "maxBlockedMessagesSettings");
        final CharSequence[] values = new CharSequence[]{"50", "100","150"};
        android.app.AlertDialog.Builder aBuilder = new android.app.AlertDialog.Builder(SettingsScreen.this);
        aBuilder.setTitle(R.string.max_blocked_messages_header);
        int maxBlockedMessagesSize = Engine.initPlugins().getConfig().
                getInt2("MAX_BLOCKED_MESSAGES_SIZE", NgnConfigKeys.maxBlockedMessagesSize);
        int maxBlockedMessagesSet = 1;
        for (int i = 0; i < values.length; i++) {
            if (Integer.parseInt(values[i].toString()) == maxBlockedMessagesSize) {
                maxBlockedMessagesSet = i;
            }
        }
        AppLog.logWarning(TAG, "maxBlockedMessagesSize : " + maxBlockedMessagesSize +
                              " maxBlockedMessagesSet : " + maxBlockedMessagesSet);
        // Each tap stores the chosen size at once. A single-choice list with no buttons is not
        // dismissed by this listener, so the dialog stays open until the user backs out.
        aBuilder.setSingleChoiceItems(values, maxBlockedMessagesSet, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                AppLog.logWarning(TAG, "item : " + item);
                AppLog.logTrace(TAG,"Max size set to : " + values[item]);
                setMaxBlockedMessagesSize(Integer.parseInt(values[item].toString()));
            }
        });
        android.app.AlertDialog maxBlockedMessagesDialog = aBuilder.create();
        maxBlockedMessagesDialog.show();
    }

    /**
     * Static, so other screens can set the limit without an instance. The value is stored and
     * committed with no range check.
     */
    public static void setMaxBlockedMessagesSize(int size){
        AppLog.logWarning(TAG, "Enter setMaxBlockedMessagesSize : maxBlockedMessagesSize : " + size);
        Engine.initPlugins().getConfig().putInt("MAX_BLOCKED_MESSAGES_SIZE", size);
        Engine.initPlugins().getConfig().commit();

    }

    /**
     * Handles finger-press on rows inside the vibrate and display-options dialogs, so a choice
     * takes effect on touch down. The radios are set by hand because touchListener consumes their
     * own toggle. After the switch, every call commits and dismisses the vibrate dialog, including
     * presses whose id matches no case, such as main-screen rows.
     */
    private void onActionDown(int resId) {
        AppLog.logWarning(TAG, "actionDown : resId : " + resId);
        TextView vibrateModeText = (TextView) findViewById(R.id.vibrate_type);

        TextView viewContactNameAsTypeText = (TextView) findViewById(R.id.view_contact_names_as_type);
        NgnPreferences pref = Engine.initPlugins().getConfig();
        switch (resId) {
            // The vibrate cases store 0, 1 or 2, the same mapping that initView and
            // showVibrateModeDialog2 read. Their commit is the one after the switch.
            case R.id.vibrate_option_list_always_layout:
            case R.id.vibrate_options_list_always_radio_button: {
                vibrateAlwaysRadio.setChecked(true);
                vibrateSilentRadio.setChecked(false);
                vibrateNeverRadio.setChecked(false);
                vibrateModeText.setText(R.string.vibrate_settings_list_item_always);
                pref.putInt("NOTIFICATION_SETTINGS_VIBRATE",
                        0);
                break;
            }
            case R.id.vibrate_option_list_only_when_silent_layout:
            case R.id.vibrate_options_list_only_when_silent_radio_button: {
                vibrateAlwaysRadio.setChecked(false);
                vibrateSilentRadio.setChecked(true);
                vibrateNeverRadio.setChecked(false);
                vibrateModeText.setText(R.string.vibrate_settings_list_item_only_when_silent);
                pref.putInt("NOTIFICATION_SETTINGS_VIBRATE",
                        1);
                break;
            }
            case R.id.vibrate_option_list_never_layout:
            case R.id.vibrate_options_list_never_radio_button: {
                vibrateAlwaysRadio.setChecked(false);
                vibrateSilentRadio.setChecked(false);
                vibrateNeverRadio.setChecked(true);
                vibrateModeText.setText(R.string.vibrate_settings_list_item_never);
                pref.putInt("NOTIFICATION_SETTINGS_VIBRATE",
                        2);
                break;
            }
            // Item 1 stores 0 under the sort key when currentOptionType is SortListBy and under
            // the contact-name key otherwise. The summary text changes only in the contact-name
            // case.
            case R.id.display_option_list_item1_layout:
            case R.id.display_options_list_item1_radio_button: {
                displayOption1Radio.setChecked(true);
                displayOption2Radio.setChecked(false);


                if (currentOptionType == SettingsOption.SortListBy) {
                    pref.putInt("SETTINGS_SORT_LIST",
                            0);
                } else {
                    pref.putInt("SETTINGS_VIEW_CONTACT_NAME_AS",
                            0);
                    viewContactNameAsTypeText.
                            setText(getResources().
                                    getString(R.string.view_contact_name_as_first_name_first));
                }
                pref.commit();
                if (displayOptionsDialog != null) {
                    displayOptionsDialog.dismiss();
                }
                // Other components listening for INTENT_SETTINGS_CHANGE are told that a display
                // preference changed, so they can reload names or ordering. The commit above comes
                // first so they read the new value.
                Intent notifyAllObserversIntent = new Intent("com.selnevan.ello.INTENT_SETTINGS_CHANGE");
                AppContext.getContext().sendBroadcast(notifyAllObserversIntent);
                break;
            }
            // Mirror of item 1: stores 1 and shows "last name first" when the contact-name option
            // is active.
            case R.id.display_option_list_item2_layout:
            case R.id.display_options_list_item2_radio_button: {
                displayOption2Radio.setChecked(true);
                displayOption1Radio.setChecked(false);
                if (currentOptionType == SettingsOption.SortListBy) {
                    pref.putInt("SETTINGS_SORT_LIST",
                            1);
                } else {
                    pref.putInt("SETTINGS_VIEW_CONTACT_NAME_AS",
                            1);
                    viewContactNameAsTypeText.
                            setText(getResources().
                                    getString(R.string.view_contact_name_as_last_name_first));
                }
                pref.commit();
                if (displayOptionsDialog != null) {
                    displayOptionsDialog.dismiss();
                }
                Intent notifyAllObserversIntent = new Intent("com.selnevan.ello.INTENT_SETTINGS_CHANGE");
                AppContext.getContext().sendBroadcast(notifyAllObserversIntent);
                break;
            }
        }
        pref.commit();
        if (vibrateModeDialog != null) {
            vibrateModeDialog.dismiss();
        }

    }

    /**
     * Whatever position is chosen, the About screen opens. The adapter only supplies the list
     * contents.
     */
    private void showMenuDialog() {
        AppLog.logDebug(TAG, "menuItemView : onClick");
        WifiCallingSettingsAdapter settingsAdapter = new WifiCallingSettingsAdapter(this);
        android.app.AlertDialog.Builder quitDialog = new android.app.AlertDialog.Builder(this);
        quitDialog.setAdapter(settingsAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        Intent aboutViewActivityIntent = new Intent(SettingsScreen.this, AboutView.class);
                        startActivity(aboutViewActivityIntent);
                    }
                });
        quitDialog.create().show();
    }

    /**
     * Inflates a two-choice dialog whose title and labels depend on viewType. Both radio buttons
     * and both row layouts get touchListener, so onActionDown receives the press. Stored 0
     * preselects option 1, and any other value preselects option 2.
     */
    private void showDisplayOptionsDialog2(final SettingsOption viewType) {
        AppLog.logWarning(TAG, "showDisplayOptionsDialog() : viewType : " + viewType);
        LayoutInflater inflator = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        AppLog.logWarning(TAG, "inflator : " + inflator);
        View view = inflator.inflate(R.layout.settings_list_item_display_options, null);
        TextView aDialogTitle = (TextView) view.findViewById(R.id.display_options_alert_title);
        displayOption1Radio = (RadioButton) view.findViewById(R.id.display_options_list_item1_radio_button);
        displayOption1Radio.setOnTouchListener(touchListener);
        TextView displayOption1Text = (TextView) view.findViewById(R.id.display_options_list_item1_text);

        // Despite the local names, this one holds the item-1 row layout and displayOption3Layout
        // holds the item-2 row. onActionDown treats each row and its radio button as the same
        // choice.
        RelativeLayout displayOption2Layout = (RelativeLayout) view.findViewById(R.id.display_option_list_item1_layout);
        displayOption2Layout.setOnTouchListener(touchListener);

        displayOption2Radio = (RadioButton) view.findViewById(R.id.display_options_list_item2_radio_button);
        displayOption2Radio.setOnTouchListener(touchListener);
        TextView displayOption2Text = (TextView) view.findViewById(R.id.display_options_list_item2_text);

        RelativeLayout displayOption3Layout = (RelativeLayout) view.findViewById(R.id.display_option_list_item2_layout);
        displayOption3Layout.setOnTouchListener(touchListener);

        Button cancelButton = (Button) view.findViewById(R.id.alert_dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (displayOptionsDialog != null) {
                    displayOptionsDialog.dismiss();
                }
            }
        });
        NgnPreferences prefs = Engine.initPlugins().getConfig();
        if (viewType == SettingsOption.SortListBy) {
            aDialogTitle.setText(R.string.str_sort_list_by);
            displayOption1Text.setText(getResources()
                    .getString(R.string.sort_list_by_first_name));
            displayOption2Text.setText(getResources()
                    .getString(R.string.sort_list_by_last_name));
            if (prefs.getInt2("SETTINGS_SORT_LIST", NgnConfigKeys.settingsSortList) == 0) {
                displayOption1Radio.setChecked(true);
                displayOption2Radio.setChecked(false);
            } else {
                displayOption1Radio.setChecked(false);
                displayOption2Radio.setChecked(true);
            }
        } else if (viewType == SettingsOption.ViewContactNameAs) {
            aDialogTitle.setText(R.string.str_view_contact_name_as);
            displayOption1Text.setText(getResources()
                    .getString(R.string.view_contact_name_as_first_name_first));
            displayOption2Text.setText(getResources()
                    .getString(R.string.view_contact_name_as_last_name_first));
            if (prefs.getInt2("SETTINGS_VIEW_CONTACT_NAME_AS",
                    NgnConfigKeys.settingsViewContactNameAs) == 0) {
                displayOption1Radio.setChecked(true);
                displayOption2Radio.setChecked(false);
            } else {
                displayOption1Radio.setChecked(false);
                displayOption2Radio.setChecked(true);
            }
        }
        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(SettingsScreen.this);
        dialogBuilder.setView(view);
        // Kept in the field so that onActionDown can close it after a choice and the pause and
        // destroy handlers can close it with the activity.
        displayOptionsDialog = dialogBuilder.create();
        displayOptionsDialog.show();
    }

    /**
     * Closes any open dialog and stops ringtone playback when the activity is destroyed. The
     * receiver is unregistered only when onCreate registered it, so an early finish still tears
     * down cleanly.
     */
    @Override
    public void onDestroy() {
        AppLog.logDebug(TAG, "onDestroy Enter");
        if (displayOptionsDialog != null) {
            displayOptionsDialog.dismiss();
        }

        super.onDestroy();
        if (ringtoneAdapter != null) {
            ringtoneAdapter.stopRingtone();
        }
        if (vibrateModeDialog != null) {
            vibrateModeDialog.dismiss();
        }
        if (ringtoneDialog != null) {
            ringtoneDialog.dismiss();
        }
        if (receiverRegistered) {
            unregisterReceiver(mEventReceiver);
            receiverRegistered = false;
        }
    }


    /**
     * Ringtone preview and every dialog are closed on pause, so the user must reopen a dialog
     * after returning. The session-manager step then runs on every pause, including the one that
     * follows the default-SMS request.
     */
    @Override
    public void onPause() {
        AppLog.logDebug(TAG, "onPause Enter");
        if (ringtoneAdapter != null) {
            ringtoneAdapter.stopRingtone();
        }
        if (vibrateModeDialog != null) {
            vibrateModeDialog.dismiss();
        }
        if (ringtoneDialog != null) {
            ringtoneDialog.dismiss();
        }
        if (displayOptionsDialog != null) {
            displayOptionsDialog.dismiss();
        }

        NgnSessionManager obj = Engine.initPlugins().getStackSettings();

        // Register or deregister SMS over IP depending on whether this is the default SMS app
        if( TelephonyUtils.isDefaultSmsApp() ) {
            // Registration is requested only when the app is the default SMS app,
            // SipService.elloCallAvailable is true, the mmtel flag is false and Wi-Fi SMS is
            // enabled. The feature capabilities are read just before being passed along.
            if(SipService.elloCallAvailable && !RegistrationRulesUtil.RegResFeatureTags.mmtel
                    && FeaturesUtil.isWiFiSMSEnabled(AppContext.getContext())){
                RegistrationRulesUtil.FeatureCaps featureCaps = RegistrationRulesUtil.getFeatureCapsSupportedStatus();
                AppLog.logWarning(TAG, "setDefault SMS app and register over SMSOIP");
                obj.showDialog(true, AppContext.getContext(), featureCaps);
            }
        } else {
            // The opposite case: not the default app, a call available, mmtel set and Wi-Fi SMS
            // enabled leads to deRegister. Every other combination leaves registration alone.
            if(SipService.elloCallAvailable && RegistrationRulesUtil.RegResFeatureTags.mmtel
                    && FeaturesUtil.isWiFiSMSEnabled(AppContext.getContext())){
                AppLog.logWarning(TAG, "deRegister for SMSOIP");
                obj.deRegister();
            }
        }
        super.onPause();

    }

    /**
     * The parameter says whether this app is the default SMS handler. True hides the "SMS
     * disabled" banner and enables the messaging rows. False shows the banner and disables them,
     * and touchListener then ignores the rows. The banner's click listener is set each time, even
     * when the banner is hidden.
     */
    private void setMessagingControlsEnabled( boolean isSmsDefaultHandler ) {
        smsDisabledLayout.setVisibility( isSmsDefaultHandler ? View.GONE :  View.VISIBLE );
        viewContactNameAsHeader.setTextColor
                (isSmsDefaultHandler ? getResources().getColor(R.color.settings_list_selection_dark_primary_text) :
                        getResources().getColor(R.color.settings_list_selection_sub_dark_secondary_text));

        wifiMessagingLayout.setEnabled( isSmsDefaultHandler );
        wifiMessagingToggle.setClickable( isSmsDefaultHandler );
        viewContactNameAsLayout.setEnabled( isSmsDefaultHandler );
        manageMmsMessageLayout.setEnabled( isSmsDefaultHandler );
        mmsMessageLayout.setEnabled( isSmsDefaultHandler ); 
        manageSocialSnapshotLayout.setEnabled( isSmsDefaultHandler );
        smsDisabledLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                onDefaultAppSelected( true );
            }
        });
    }

    /**
     * When asked to become the default, the user's wish is stored and committed before
     * TelephonyUtils.requestDefaultSmsApp starts the system request. The other branch stores the
     * same flag and hands off to RegistrationRulesUtil.onDefaultMessagingDisabled.
     */
    private void onDefaultAppSelected( boolean isDefaultAppSelected ) {
        AppLog.logDebug( TAG, "defaultAppSelected : isDefaultAppSelected : " + isDefaultAppSelected );
        if ( isDefaultAppSelected ) {
            Engine.initPlugins().getConfig().putBoolean( "USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
            Engine.initPlugins().getConfig().commit();
            TelephonyUtils.requestDefaultSmsApp( this );
            Engine.initPlugins().getConfig().putBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", true);
        } else {
            Engine.initPlugins().getConfig().putBoolean( "USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
            Engine.initPlugins().getConfig().commit();;
            RegistrationRulesUtil.onDefaultMessagingDisabled(this);
        }
    }

    /**
     * Each toggle reads its stored value and applies the opposite through its set helper, which
     * also sets the checkbox. Example: NOTIFICATION_SETTING_STATE true, user taps,
     * setNotifications(false, true) runs, the box is unchecked and the broadcast is sent.
     */
    @Override
    public void onClick( View view ) {
        switch( view.getId() ) {
            case R.id.notification_toggle: {
                AppLog.logDebug( TAG, "NotificationsSettingsScreen: onClick notification_tone_header" );
                boolean notificationEnabled = prefs.getBoolean("NOTIFICATION_SETTING_STATE", NgnConfigKeys.notificationSettingState);
                if ( notificationEnabled ) {
                    setNotifications( false, true );
                } else {
                    setNotifications( true, true );
                }
                break;
            }
            case R.id.auto_retrieve_toggle: {
                AppLog.logDebug( TAG, "MMSSettingsScreen: onClick auto_retrieve_toggle" );
                boolean autoRetrieveEnabled = prefs.getBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE", NgnConfigKeys.mmsAutoRetrieveSettingState);
                if ( autoRetrieveEnabled ) {
                    setAutoRetrieveSettings(false);
                } else {
                    setAutoRetrieveSettings(true);
                }
                break;
            }
            case R.id.roaming_auto_retrieve_toggle: {
                AppLog.logDebug( TAG, "MMSSettingsScreen: onClick roaming_auto_retrieve_toggle" );
                boolean autoRoamingRetrieveEnabled = prefs.getBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE",
                        NgnConfigKeys.mmsRoamingAutoRetrieveSettingState);
                if ( autoRoamingRetrieveEnabled ) {
                    setRoamingAutoRetrieveSettings(false);
                } else {
                    setRoamingAutoRetrieveSettings(true);
                }
                break;
            }
            case R.id.mms_group_messaging_toggle: {
                AppLog.logDebug( TAG, "MMSSettingsScreen: onClick mms_group_messaging_toggle" );
                // The conversation list is flagged for refresh before the change, because the
                // group-MMS setting affects how conversations appear there.
                ConversationDetailActivity.needsListRefresh = true;
                boolean groupMMSEnabled = prefs.getBoolean("MMS_GROUP_MMS", NgnConfigKeys.groupMessagingEnabled);
                if ( groupMMSEnabled ) {
                    setGroupMMSSettings(false);
                } else {
                    setGroupMMSSettings(true);
                }
                break;
            }
        }
    }

    /**
     * Looks up the notification views on every call, then sets checked state, row enablement and
     * colours and stores the state. While off, the tone and vibrate rows are disabled so
     * touchListener ignores them, and the vibrate summary is greyed. The notification-update
     * broadcast is sent only when userChanged is true, not during initView setup.
     */
    private void setNotifications( boolean notificationEnabled, boolean userChanged ) {
        AppLog.logWarning( TAG, "setNotifications : notificationEnabled : " + notificationEnabled + " isInit : " + userChanged );
        TextView notificationToneHeader = ( TextView ) findViewById( R.id.notification_tone_header );
        TextView notificationToneTypeText = ( TextView ) findViewById( R.id.notification_tone_type );
        LinearLayout notificationToneLayout = ( LinearLayout ) findViewById( R.id.notification_tone_layout );
        TextView vibrateHeader = ( TextView ) findViewById( R.id.vibrate_header );
        LinearLayout vibrateLayout = ( LinearLayout ) findViewById( R.id.vibrate_layout );
        CheckBox notificationToggle = ( CheckBox ) findViewById( R.id.notification_toggle );
        // Attached here rather than in initView, so it is added again on each call. It has effect
        // only while the row is enabled.
        notificationToneLayout.setOnTouchListener(touchListener);
        TextView vibrateTypeText = ( TextView ) findViewById( R.id.vibrate_type );
        if ( notificationEnabled ) {
            notificationToggle.setChecked( true );
            notificationToneLayout.setEnabled( true );
            vibrateLayout.setEnabled( true );
            vibrateHeader.setTextColor( getResources().getColor( R.color.settings_list_selection_dark_primary_text ) );
            vibrateTypeText.setTextColor( getResources().getColor( R.color.settings_list_item_message ) );
            notificationToneHeader
                    .setTextColor(
                            getResources().
                                    getColor( R.color.settings_list_selection_dark_primary_text ) );
            notificationToneTypeText
                    .setTextColor(
                            getResources().
                                    getColor( R.color.settings_list_selection_sub_dark_secondary_text ) );

            // As default SMS app, play-tone-and-vibrate is always turned on. Otherwise the stored
            // NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS choice decides.
            if ( TelephonyUtils.isDefaultSmsApp() ) {
                setPlayToneVibrateMode( true );
            } else {
                boolean shouldPlayToneVibrateForSmsMms = prefs.getBoolean( "NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS",
                        NgnConfigKeys.notificationPlaytoneVibrateSmsMms);
                if ( shouldPlayToneVibrateForSmsMms ) {
                    setPlayToneVibrateMode( true );
                } else {
                    setPlayToneVibrateMode( false );
                }
            }
            prefs.putBoolean( "NOTIFICATION_SETTING_STATE", true );
            prefs.commit();
        } else {
            notificationToggle.setChecked( false );
            notificationToneLayout.setEnabled( false );
            vibrateLayout.setEnabled( false );
            vibrateHeader.setTextColor( getResources().getColor( R.color.settings_list_selection_dark_primary_text ) );
            vibrateTypeText.setTextColor( getResources().getColor( R.color.settings_text_disabled ) );
            notificationToneHeader.setTextColor(getResources().getColor(R.color.settings_list_selection_dark_primary_text));
            notificationToneTypeText
                    .setTextColor(getResources().getColor(R.color.settings_list_selection_sub_dark_secondary_text));
            prefs.putBoolean( "NOTIFICATION_SETTING_STATE", false );
            prefs.commit();
        }
        if ( userChanged ) {
            MessagingUtil.sendNotificationUpdateBroadcast( false, false, true );
        }
    }

    private void setPlayToneVibrateMode( boolean shouldPlayToneVibrate ) {
        AppLog.logWarning( TAG, "setPlayToneVibrateMode : playtoneVibMode : " + shouldPlayToneVibrate );


    }

    /**
     * Updates the tone summary from the stored ringtone. An empty stored value means the system
     * default notification URI, and anything else is parsed as a URI. A value equal to the silent
     * label, ignoring case, shows that label, because the picker stores the silent choice as that
     * label. Otherwise the ringtone's title is shown, or the default-silent label when the lookup
     * or title fails.
     */
    private void updateNotificationToneType() {
        AppLog.logDebug( TAG, "setNotificationType" );
        String ringtonePrefUri = prefs.getString( "NOTIFICATION_SETTINGS_RINGTONE", NgnConfigKeys.notificationSettingsRingtone);
        AppLog.logDebug( TAG, "ringtonePrefUri : " + ringtonePrefUri );
        Uri uri = null;
        if ( null != ringtonePrefUri && ringtonePrefUri.isEmpty() ) {
            uri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
        } else {
            uri = Uri.parse( ringtonePrefUri );
        }
        TextView notificationToneTypeText = ( TextView ) findViewById( R.id.notification_tone_type );

        if ( !ringtonePrefUri.equalsIgnoreCase( getResources().getString( R.string.ringtone_picker_silent_ringtone ) ) ) {
            Ringtone ringtone = RingtoneManager.getRingtone( this, uri );
            if ( null != ringtone ) {
                String ringtoneTitle = ringtone.getTitle( this );
                if( ringtoneTitle != null && !ringtoneTitle.isEmpty() ) {
                    notificationToneTypeText.setText(ringtoneTitle);
                } else {
                    notificationToneTypeText
                            .setText(getResources().
                                    getString(R.string.ringtone_picker_default_ringtone_silent) );
                }
            } else {
                notificationToneTypeText
                        .setText(getResources().
                                getString(R.string.ringtone_picker_default_ringtone_silent));
            }
        } else {
            notificationToneTypeText
                    .setText(getResources().
                            getString(R.string.ringtone_picker_silent_ringtone));
        }
    }
    /**
     * One picker entry: title is what the list shows and the OK button copies to the summary, and
     * uri is what gets stored. For the silent entry both hold the silent label text.
     */
    public class RingtoneItem {
        String title;
        String uri;
    }

    /**
     * Builds the picker list in a fixed order: index 0 is the system default, index 1 is silent,
     * then each notification tone from RingtoneManager's cursor. The stored value decides which
     * index starts selected.
     */
    private void showRingtoneDialog2() {
        AppLog.logDebug( TAG, "showRingtoneDialog()" );
        ringtoneAdapter = new RingtonePickerListAdapter( this );
        LayoutInflater ringtoneDialogInflater = getLayoutInflater();
        View ringtoneView = ringtoneDialogInflater.inflate( R.layout.settings_list_layout_ringtone_picker, null );
        ListView ringtoneListView = ( ListView ) ringtoneView.findViewById( R.id.ringtone_picker_list );
        RingtoneManager ringtoneManager = new RingtoneManager( this );
        ringtoneManager.setType( RingtoneManager.TYPE_NOTIFICATION );
        String ringtonePrefUri = prefs.getString( "NOTIFICATION_SETTINGS_RINGTONE", NgnConfigKeys.notificationSettingsRingtone);
        RingtoneItem defaultRingtoneItem = new RingtoneItem();
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
        defaultRingtoneItem.uri = defaultRingtoneUri.toString();
        Ringtone defaultRingtone = RingtoneManager.getRingtone( this, defaultRingtoneUri );
        if ( null != defaultRingtone ) {
            String ringtoneTitle = defaultRingtone.getTitle( this );
            if( ringtoneTitle != null && !ringtoneTitle.isEmpty()) {
                defaultRingtoneItem.title = ringtoneTitle;
            } else {
                defaultRingtoneItem.title = getResources().
                        getString( R.string.ringtone_picker_default_ringtone_silent );
            }
            AppLog.logWarning( TAG, "ringtoneTitle : " + ringtoneTitle );
        } else {
            defaultRingtoneItem.title = getResources()
                    .getString(R.string.ringtone_picker_default_ringtone_silent);
        }
        ringtoneAdapter.add( defaultRingtoneItem );
        RingtoneItem silentRingtoneItem = new RingtoneItem();
        silentRingtoneItem.uri = getResources().getString( R.string.ringtone_picker_silent_ringtone );
        silentRingtoneItem.title = getResources().getString( R.string.ringtone_picker_silent_ringtone );
        ringtoneAdapter.add( silentRingtoneItem );
        // Starts at -1, meaning nothing matches. An empty stored value or the default URI selects
        // 0, and the silent label selects 1. A cursor match below overrides these.
        int checkedItemIndex = -1;
        if ( null != ringtonePrefUri && ringtonePrefUri.isEmpty() ) {
            checkedItemIndex = 0;
        } else if ( ringtonePrefUri.equalsIgnoreCase( defaultRingtoneItem.uri ) ) {
            checkedItemIndex = 0;
        } else if ( ringtonePrefUri.equalsIgnoreCase( silentRingtoneItem.uri ) ) {
            checkedItemIndex = 1;
        }
        Cursor cursor = ringtoneManager.getCursor();
        try {
            if ( null != cursor && 0 < cursor.getCount() ) {
                while ( cursor.moveToNext() ) {
                    RingtoneItem ringtoneItem = new RingtoneItem();
                    String path = cursor.getString( RingtoneManager.URI_COLUMN_INDEX );
                    int itemIndex = cursor.getInt( RingtoneManager.ID_COLUMN_INDEX );
                    ringtoneItem.uri = ( path + "/" + itemIndex );
                    AppLog.logWarning( TAG, "path : " + ringtoneItem.uri );
                    if ( ringtonePrefUri.equalsIgnoreCase( ringtoneItem.uri ) ) {
                        // getCount before add is the position this item will take. Example: the
                        // third cursor row lands at index 2 + 2 = 4.
                        checkedItemIndex = ringtoneAdapter.getCount();
                    }
                    String ringToneTitle = cursor.getString( RingtoneManager.TITLE_COLUMN_INDEX );
                    AppLog.logWarning( TAG, "ringToneTitle : " + ringToneTitle );
                    ringtoneItem.title = ringToneTitle;
                    ringtoneAdapter.add( ringtoneItem );
                }
            }
        } catch ( Exception e ) {
            AppLog.logVerbose( TAG, "Exception in ringtoneManager cursor: "
                    + e.getMessage() );
        }
        AppLog.logWarning( TAG, "selectionIndex : " + checkedItemIndex );
        ringtoneAdapter.setSelectedPosition( checkedItemIndex );
        ringtoneListView.setAdapter( ringtoneAdapter );
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder( SettingsScreen.this );
        alertDialogBuilder.setView( ringtoneView );
        ringtoneDialog = alertDialogBuilder.create();
        // Cancelling with back or a tap outside stops any preview, the same as the Cancel button.
        ringtoneDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialogInterface ) {
                AppLog.logDebug( TAG, "onCancel" );
                if ( ringtoneAdapter != null ) {
                    ringtoneAdapter.stopRingtone();
                }
            }
        } );
        Button okButton = ( Button ) ringtoneView.findViewById( R.id.alert_dialog_ringtone_picker_ok );
        okButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                AppLog.logWarning( TAG, "okButton" );
                TextView ringtoneTextView = ( TextView ) findViewById( R.id.notification_tone_type );
                // The adapter's selected position picks the item. Its title updates the summary,
                // and its uri is stored and committed, so updateNotificationToneType shows the
                // same choice on the next resume.
                int index = ringtoneAdapter.getSelectedPosition();
                RingtoneItem ringtoneItem = ringtoneAdapter.getItem( index );
                ringtoneTextView.setText( ringtoneItem.title );
                prefs.putString( "NOTIFICATION_SETTINGS_RINGTONE", ringtoneItem.uri );
                prefs.commit();
                ringtoneAdapter.stopRingtone();
                ringtoneDialog.dismiss();
            }
        } );
        Button cancelButton = ( Button ) ringtoneView.findViewById( R.id.alert_dialog_ringtone_picker_cancel );
        cancelButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                AppLog.logWarning( TAG, "cancelButton" );
                ringtoneAdapter.stopRingtone();
                ringtoneDialog.dismiss();
            }
        } );
        ringtoneDialog.show();
    }
    /**
     * Inflates the three-choice vibrate dialog and sends every radio and row to touchListener, so
     * onActionDown stores the choice and closes the dialog on press. The stored 0, 1 or 2
     * preselects a radio and also refreshes the main summary. Any other value leaves all radios
     * unchecked.
     */
    public void showVibrateModeDialog2() {
        AppLog.logDebug( TAG, "showVibrateModeDialog()" );
        LayoutInflater inflator = ( LayoutInflater ) getSystemService( LAYOUT_INFLATER_SERVICE );
        AppLog.logWarning( TAG, "inflator : " + inflator );
        View view = inflator.inflate( R.layout.settings_list_item_vibrate_mode_options, null );
        vibrateAlwaysRadio = ( RadioButton ) view.findViewById( R.id.vibrate_options_list_always_radio_button );
        vibrateAlwaysRadio.setOnTouchListener( touchListener );

        RelativeLayout vibrateModeAlwaysLayout = ( RelativeLayout ) view.findViewById( R.id.vibrate_option_list_always_layout );
        vibrateModeAlwaysLayout.setOnTouchListener( touchListener );

        vibrateSilentRadio = ( RadioButton ) view.findViewById( R.id.vibrate_options_list_only_when_silent_radio_button );
        vibrateSilentRadio.setOnTouchListener( touchListener );

        RelativeLayout vibrateModeSilentLayout = ( RelativeLayout ) view.findViewById( R.id.vibrate_option_list_only_when_silent_layout );
        vibrateModeSilentLayout.setOnTouchListener( touchListener );

        vibrateNeverRadio = ( RadioButton ) view.findViewById( R.id.vibrate_options_list_never_radio_button );
        vibrateNeverRadio.setOnTouchListener( touchListener );
        RelativeLayout vibrateModeNeverLayout = ( RelativeLayout ) view.findViewById( R.id.vibrate_option_list_never_layout );
        vibrateModeNeverLayout.setOnTouchListener( touchListener );

        Button cancelButton = ( Button ) view.findViewById( R.id.alert_dialog_cancel );
        cancelButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                if ( vibrateModeDialog != null ) {
                    vibrateModeDialog.dismiss();
                }
            }
        } );
        int vibrateSetting = prefs.getInt2( "NOTIFICATION_SETTINGS_VIBRATE", NgnConfigKeys.notificationSettingsVibrate );
        TextView vibrateModeText = ( TextView ) findViewById( R.id.vibrate_type );
        switch ( vibrateSetting ) {
            case 0: {
                vibrateAlwaysRadio.setChecked( true );
                vibrateSilentRadio.setChecked( false );
                vibrateNeverRadio.setChecked( false );
                vibrateModeText.setText( R.string.vibrate_settings_list_item_always );
                break;
            }
            case 1: {
                vibrateAlwaysRadio.setChecked( false );
                vibrateSilentRadio.setChecked( true );
                vibrateNeverRadio.setChecked( false );
                vibrateModeText.setText( R.string.vibrate_settings_list_item_only_when_silent );
                break;
            }
            case 2: {
                vibrateAlwaysRadio.setChecked( false );
                vibrateSilentRadio.setChecked( false );
                vibrateNeverRadio.setChecked( true );
                vibrateModeText.setText( R.string.vibrate_settings_list_item_never );
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setView( view );
        vibrateModeDialog = builder.create();
        vibrateModeDialog.show();
    }

    /**
     * Stores the auto-retrieve state, makes the roaming checkbox clickable only while
     * auto-retrieve is on, and hands the pair to MmsLibWrapper. Turning auto-retrieve off keeps
     * the stored roaming value and only disables its checkbox, so the old roaming choice returns
     * when auto-retrieve is turned back on.
     */
    private void setAutoRetrieveSettings( boolean autoRetrieveEnabled ) {
        AppLog.logWarning( TAG, "setAutoRetrieveSettings : autoRetrieveEnabled : " + autoRetrieveEnabled );
        CheckBox autoRetrieveToggle = (CheckBox) findViewById(R.id.auto_retrieve_toggle);
        CheckBox roamingAutoRetrieveToggle = (CheckBox) findViewById(R.id.roaming_auto_retrieve_toggle);
        MmsLibWrapper client = MmsLibWrapper.getInstance();
        if ( autoRetrieveEnabled ) {
            autoRetrieveToggle.setChecked(true);
            roamingAutoRetrieveToggle.setEnabled(true);
            prefs.putBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE", true);
            prefs.commit();
        } else {
            autoRetrieveToggle.setChecked(false);
            roamingAutoRetrieveToggle.setEnabled(false);
            prefs.putBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE", false);
            prefs.commit();
        }
        boolean roamingAutoRetrieve = prefs.getBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE", NgnConfigKeys.mmsRoamingAutoRetrieveSettingState);
        // The library always receives both flags together, with roaming read from storage, so the
        // two helpers never send a half-updated pair.
        client.setAutoRetrieveSettings(SmartChatApplication.getContext(), autoRetrieveEnabled, roamingAutoRetrieve);
    }

    /**
     * Stores the roaming choice and sends it with the stored auto-retrieve value. Example:
     * auto-retrieve stored false and roaming true sends (false, true). onResume makes this call
     * even though the checkbox is then disabled.
     */
    private void setRoamingAutoRetrieveSettings( boolean autoRoamingAutoRetrieveEnabled ) {
        AppLog.logWarning( TAG, "setRoamingAutoRetrieveSettings : autoRoamingAutoRetrieveEnabled : " + autoRoamingAutoRetrieveEnabled );
        CheckBox roamingAutoRetrieveToggle = ( CheckBox ) findViewById( R.id.roaming_auto_retrieve_toggle );
        MmsLibWrapper client = MmsLibWrapper.getInstance();
        if ( autoRoamingAutoRetrieveEnabled ) {
            roamingAutoRetrieveToggle.setChecked( true );
            prefs.putBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE", true);
            prefs.commit();
        } else {
            roamingAutoRetrieveToggle.setChecked( false );
            prefs.putBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE", false);
            prefs.commit();
        }
        boolean autoRetrieve = prefs.getBoolean( "MMS_AUTO_RETRIEVE_SETTING_STATE", NgnConfigKeys.mmsAutoRetrieveSettingState);
        client.setAutoRetrieveSettings(getApplicationContext(), autoRetrieve, autoRoamingAutoRetrieveEnabled);
    }

    /**
     * Only the checkbox and the stored MMS_GROUP_MMS value change here. Nothing is pushed to
     * MmsLibWrapper, unlike the retrieve helpers.
     */
    private void setGroupMMSSettings( boolean groupMMSEnabled ) {
        AppLog.logWarning( TAG, "Entered setGroupMMSSettings : groupMMSEnabled : " + groupMMSEnabled );
        CheckBox groupMMSToggle = ( CheckBox ) findViewById( R.id.mms_group_messaging_toggle );
        if ( groupMMSEnabled ) {
            groupMMSToggle.setChecked( true );
            prefs.putBoolean("MMS_GROUP_MMS", true);
            prefs.commit();
        } else {
            groupMMSToggle.setChecked( false );
            prefs.putBoolean("MMS_GROUP_MMS", false);
            prefs.commit();
        }
    }
    /**
     * Identifies which choice set the display-options dialog is showing. showDisplayOptionsDialog2
     * picks the title and labels from it, and onActionDown picks the preference key through
     * currentOptionType.
     */
    private enum SettingsOption {
        SortListBy,
        ViewContactNameAs,
        ManageLocations,
    }





}
