/*
 * Collects an alternative phone number with a country picker, runs a background first-stage
 * activation HTTP request for it, and then hands the result to the activation listener. The number
 * field is reformatted for the selected region while the user types, and the spinner follows any
 * country prefix the number itself carries. Continue leads to a confirm dialog; Yes starts
 * ServiceActivationRequestTask, whose integer result goes to serviceActivationHandler, which
 * either shows an error dialog or records the HTTP success and calls handleActivation.
 * handleActivation combines that HTTP state with cellular availability pushed by PhoneStateMonitor
 * and, when allowed, builds the argument bundle and dispatches it. The dispatch may be parked in
 * static fields behind a permission screen and replayed in onResume, while instanceStateSaved
 * stops dialogs once state has been saved.
 */
package com.ixvolia.ello.activation.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ui.ActivationStartActivity.ActivationFlow;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.device.DeviceProfile;
import com.ixvolia.ello.logging.AppLogger;
import com.ixvolia.ello.ui.AboutViewHelper;
import com.ixvolia.ello.ui.EditTextBackEvent;
import com.ixvolia.ello.ui.EditTextImeBackListener;
import com.ixvolia.ello.ui.PhoneNumberTextWatcher;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.TelephonyUtils;
import com.selnevan.ello.util.AppExitHandler;
import com.selnevan.ello.activation.CountryCodeFinder;
import com.selnevan.ello.activation.CountryCodeTable;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.activation.PhoneStateMonitor;
import com.selnevan.ello.activation.PhoneStateMonitor.CellularServiceListener;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * Activation screen that also receives cellular availability callbacks, because it registers
 * itself with PhoneStateMonitor when its view is created and unregisters in onDestroy. That
 * callback and the HTTP result both feed handleActivation, and either may arrive first.
 */
@SuppressLint("ValidFragment")
public class ServiceActivationAltNumberFragment extends BaseActivationFragment
        implements CellularServiceListener {

    private static final String TAG = "SmartChat:FragmentServiceActivationAltNo";

    /**
     * Passed to finishActivity in onStart and onResume, so any activity started with this code is
     * closed when the fragment becomes visible again.
     */
    private static int permissionRequestCode = 100;
    /**
     * Used with startActivityForResult when the airplane-mode and connectivity error dialogs open
     * the wireless settings screen. onStart and onResume close that screen again with
     * finishActivity.
     */
    private static int wirelessSettingsRequestCode =101;
    /**
     * Static, like pendingArguments, so the last dispatched request outlives this fragment
     * instance while the permission screen is in front. onResume replays both fields once
     * permissions are granted.
     */
    private static ActivationFlow pendingAction;

    private static Bundle pendingArguments;
    /**
     * Built from the SIM line number in onCreateView: normalised with the Belgium flag, converted
     * to the alert form using the spinner position, then stripped of formatting.
     */
    private String formattedMsisdn = null;

    /**
     * NOT_INITIALIZED holds until the first PhoneStateMonitor callback. handleActivation only
     * treats UNAVAILABLE as blocking, so a successful HTTP result that arrives before any callback
     * still starts activation.
     */
    private enum CellularServiceState {
        NOT_INITIALIZED,
        AVAILABLE,
        UNAVAILABLE;
    }

    /**
     * INITIALIZED only between a 1105 result in serviceActivationHandler and the end of the next
     * handleActivation call, which sets it back.
     */
    private enum HttpActivationState {
        NOT_INITIALIZED,
        INITIALIZED;
    }

    /**
     * Shared by every error path. Each OK listener dismisses whatever dialog this field holds when
     * the button is pressed, so a newer dialog assigned here replaces the one those listeners
     * close.
     */
    AlertDialog errorDialog;

    private Spinner countryCodeSpinner;
    private AlertDialog progressDialog;
    private AlertDialog confirmDialog;
    /**
     * Set by the ServiceActivationRequestTask constructor. doInBackground uses it for system
     * checks, and showProgressDialog prefers it over getActivity once any task has been created.
     */
    private Context requestContext;
    private EditTextBackEvent phoneNumberEdit;
    private ServiceActivationRequestTask activationRequestTask;
    /**
     * Preference store of the engine. startPhase2Engine writes the selected country region code
     * into it under config_COUNTRYCODE.
     */
    NgnPreferences engineConfig = Engine.initPlugins().getConfig();
    /**
     * Region-specific formatter for the number field. The spinner listener removes it before
     * rewriting the text, so the old region's watcher never reformats the new text, and replaces
     * it with one for the new region.
     */
    private PhoneNumberTextWatcher phoneNumberWatcher = null;
    /**
     * Static flag set by dispatchActivation when the permission screen is shown. onResume replays
     * the pending request only while it is true.
     */
    private static boolean haveShownPermissionDialog = false;
    /**
     * True from onSaveInstanceState until onStart, onResume or onCreateView resets it. While it is
     * true, serviceActivationHandler creates no dialogs and does not start the blacklist screen.
     */
    private boolean instanceStateSaved = false;
    private Dialog countryRequiredDialog = null;
    /**
     * Value of the last Set-Cookie header in a 200 response. startActivation passes it on under
     * "cookie", and it stays null if no such header arrived.
     */
    private String sessionCookie = null;
    private CellularServiceState cellularState = CellularServiceState.NOT_INITIALIZED;
    private HttpActivationState httpState = HttpActivationState.NOT_INITIALIZED;
    /**
     * Last state seen by onServiceAvailabilityChanged, so handleActivation runs only on a change
     * and not on repeated identical callbacks.
     */
    private CellularServiceState previousCellularState = CellularServiceState.NOT_INITIALIZED;

    public static ServiceActivationAltNumberFragment newInstance() {
        return new ServiceActivationAltNumberFragment();
    }

    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logDebug(TAG,"Enter onCreateView");

        // Registered before the permission gate, so the listener is added even when the method
        // returns early.
        PhoneStateMonitor.getInstance().addCellularServiceListener(this);

        // A width of 480 pixels or less uses the compact number-verification layout; 481 and above
        // uses the alternative-number layout.
        boolean isScreenSmall = TelephonyUtils.getDeviceWidthPixels()<= 480;
        if(isScreenSmall){
            rootView = inflater.inflate(com.sonus.wificalling.R.layout.service_activation_number_verification_normal, container, false);

        }else{
            rootView = inflater.inflate(com.sonus.wificalling.R.layout.service_activation_alt_number, container, false);

        }

        if(TelephonyUtils.needsRuntimePermissions()){
           // Any missing runtime permission, a missing whitelist entry, or a device needing the
           // workaround sends the user to the permission screen and closes the activation task.
           boolean noAllPermission = !TelephonyUtils.areAllPermsGranted() || !TelephonyUtils.isAppInWhiteList() || DeviceProfile.getInstance().needsWorkaround();
            if (noAllPermission) {
                AppLog.logTrace(TAG, "All permissions are not granted/ App is not in whitelist.");
                IxvoliaAppUtils.showPermissionRequestDozeModeScreen(getActivity(), "");
                ActivationStartActivity.sendFinishBroadcast(getActivity());
                getActivity().finishAffinity();
                // Returns the inflated view without wiring it up, because the activity is already
                // finishing.
                return rootView;
            }
        }

        TextView tvMsg = (TextView) rootView.findViewById(com.sonus.wificalling.R.id.ser_act_number_verification_message);
        // Voice-capable apps get the messaging variant of the explanatory text; others get the
        // text without messaging.
        if(AppLibRegistry.getAppInstance().isVoiceCapable()) {
            tvMsg.setText(R.string.service_activation_alt_screen2_message1);
        }else{
            tvMsg.setText(R.string.service_activation_alt_screen2_withoutMessaging);
        }

        instanceStateSaved = false;
        countryCodeSpinner = (Spinner) rootView.findViewById(com.sonus.wificalling.R.id.ser_act_countryCodes);
        TelephonyWrapper telWrap = TelephonyWrapper.getInstance(getActivity());
        // Line number of SIM slot 0. It may be null or empty, in which case the field is left
        // empty below.
        String msisdn = telWrap.getLine1Number2(0);
        boolean isBelgiumSim = false;
        AppLog.logWarning(TAG, "Msisdn is : " + msisdn +" Country code is "+telWrap.getSimCountryIso(0));
        // The country table must be loaded before the spinner listener and the preselection code
        // below query region codes and the index map.
        CountryCodeTable.loadCountryTable();
        String[] countries = getResources().getStringArray(com.sonus.wificalling.R.array.country_arrays);
        final AboutViewHelper aboutHelper = AboutViewHelper.getInstance(getActivity());
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(
                getActivity(), aboutHelper.getSpinnerItemLayoutId(), countries);
        countryCodeSpinner.setAdapter(countryAdapter);
        // Spinner position 0 is a header entry, not a country, so table index = position − 1. For
        // example, position 5 reads region code 4, and position 0 asks for index −1.
        countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String countryRegionCode = CountryCodeTable.getRegionCode(position-1);
                AppLog.logWarning(TAG, "Index is : " + position +
                        " selected countryRegionCode is : " + countryRegionCode);
                // The field may still be null when the first selection event arrives, because it
                // is looked up only after preselection. In that case the selection changes no
                // text.
                if (phoneNumberEdit != null && phoneNumberEdit.getText() != null
                        && !phoneNumberEdit.getText().equals("")){

                    // Detached first so the setText calls below are not reformatted by the
                    // previous region's watcher. At position 0 no watcher is added back, so typing
                    // stays unformatted.
                    phoneNumberEdit.removeTextChangedListener(phoneNumberWatcher);

                    // Header selected: the number is shown without formatting and the cursor is
                    // clamped to the shorter text. For example, a cursor at 14 in a 14-character
                    // formatted number that shrinks to 11 digits lands at 11.
                    if (position == 0) {
                        //removeFormatted
                        int cursorPosition = phoneNumberEdit.getSelectionEnd();
                        AppLog.logWarning(TAG, "start :: "+cursorPosition);
                        String msisdnText = phoneNumberEdit.getText().toString();
                        phoneNumberEdit.setText(ServiceActivationUtil.removeFormatting(msisdnText));
                        Spannable spanText = phoneNumberEdit.getText();
                        int position1 = cursorPosition;
                        if (spanText.length() < cursorPosition) {
                            position1 = spanText.length();
                        }
                        phoneNumberEdit.setSelection(position1);
                    } else {
                        // A country prefix recognised in the typed number wins over the spinner's
                        // own region when choosing the formatter.
                        int countryIndex = CountryCodeFinder.getCountryIndex(phoneNumberEdit.getText().toString());
                        if (countryIndex > -1){
                            countryRegionCode = CountryCodeTable.getRegionCode(countryIndex);
                        }
                        // With no region code, the field is left as it is and no formatter is
                        // attached.
                        if (countryRegionCode != null) {
                            phoneNumberWatcher = new PhoneNumberTextWatcher(countryRegionCode.toUpperCase());
                            phoneNumberEdit.addTextChangedListener(phoneNumberWatcher);
                            // The cursor position is read before the text is replaced, then
                            // clamped to the new length in the same way as the header branch.
                            int cursorPosition = phoneNumberEdit.getSelectionEnd();
                            AppLog.logWarning(TAG, "countryRegionCode is : " + countryRegionCode + " cursorPosition :: " + cursorPosition);
                            //Format it
                            String msisdn = ServiceActivationUtil.formatNumber(phoneNumberEdit.getText().toString(), countryRegionCode.toUpperCase());
                            phoneNumberEdit.setText(msisdn);
                            Spannable spanText = phoneNumberEdit.getText();
                            int position1 = cursorPosition;
                            if (spanText.length() < cursorPosition) {
                                position1 = spanText.length();
                            }
                            phoneNumberEdit.setSelection(position1);
                        }
                    }
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
                AppLog.logWarning(TAG,"Nothing has been selected");
            }
        });

        // The SIM country ISO code of slot 0 preselects the spinner and picks the initial
        // formatter.
        String countryIso = TelephonyUtils.getCountryIsoForSim(0);
        if (countryIso != null) {
            if (CountryCodeTable.countryIndexMap == null) {
                CountryCodeTable.loadCountryTable();
            }
            // Preselection happens only for an ISO code present in the table, at table index + 1
            // because of the header. For example, an ISO code stored at index 7 selects position
            // 8.
            if(CountryCodeTable.countryIndexMap.size()>0
                    &&CountryCodeTable.countryIndexMap.containsKey(countryIso)) {
                // A SIM whose ISO code is "be" sets the flag passed to getMsisdn when the
                // prefilled number is normalised.
                if (countryIso.equals("be")) {
                    AppLog.logWarning(TAG,"be");
                    isBelgiumSim = true;
                } else {
                    AppLog.logWarning(TAG,"!be");
                }
                AppLog.logWarning(TAG, "set selection ");
                countryCodeSpinner.setSelection(CountryCodeTable.countryIndexMap.get(countryIso) + 1);
            }
            // The formatter is built from the ISO code even when the table does not contain it.
            phoneNumberWatcher = new PhoneNumberTextWatcher(countryIso.toUpperCase());
        } else {
            // Without an ISO code, the header stays selected and the formatter has no region.
            AppLog.logWarning(TAG, "set selection 0");
            countryCodeSpinner.setSelection(0);
            phoneNumberWatcher = new PhoneNumberTextWatcher();
        }

        phoneNumberEdit = (EditTextBackEvent) rootView.findViewById(com.sonus.wificalling.R.id.phone_number_edit);
        // Prefills the field with the SIM number. The text is set before any watcher is attached,
        // so it is not reformatted on insertion.
        if (msisdn != null && !msisdn.equals("")){
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            formattedMsisdn = ServiceActivationUtil.getMsisdn(msisdn,isBelgiumSim);
            if(countryIso!=null) {
                // The field shows the number formatted for the ISO code, while formattedMsisdn
                // separately gets the alert form for the matching spinner position and is then
                // stripped of formatting.
                ssb.append(ServiceActivationUtil.formatNumber(formattedMsisdn, countryIso));
                if (CountryCodeTable.countryIndexMap.containsKey(countryIso)) {
                    formattedMsisdn = ServiceActivationUtil.getMsisdnForAlert(formattedMsisdn,CountryCodeTable.countryIndexMap.get(countryIso) + 1);
                }
                formattedMsisdn = ServiceActivationUtil.removeFormatting(formattedMsisdn);
            }else{
                ssb.append(formattedMsisdn);
            }

            phoneNumberEdit.setText(ssb);
        }
        // Touching the field hides the verification icon while the user edits. Returning false
        // lets the normal touch handling, such as focus and cursor placement, still run.
        phoneNumberEdit.setOnTouchListener(new View.OnTouchListener(){

            public boolean onTouch(View v, final MotionEvent event) {
                AppLog.logWarning(TAG, "mEditTextPhoneNumber OnTouch");
                if(event.getAction() == KeyEvent.ACTION_UP){
                    AppLog.logWarning(TAG, "KeyEvent.ACTION_UP");
                    aboutHelper.setActivationNumVerVisibility(getActivity(),false);
                }
                return false;
            }

        });
        // Enter restores the icon hidden on touch. Returning false still delivers the key to the
        // field.
        phoneNumberEdit.setOnKeyListener(new View.OnKeyListener(){

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                AppLog.logWarning(TAG, "typeMessage OnKey");

                if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    AppLog.logWarning(TAG, "KeyEvent.KEYCODE_ENTER");
                    if(!aboutHelper.isActivationNumVerIconVisible(getActivity())) {
                        aboutHelper.setActivationNumVerVisibility(getActivity(), true);
                    }

                }
                return false;
            }

        });
        // Dismissing the keyboard with Back restores the icon in the same way as Enter.
        phoneNumberEdit.setOnEditTextImeBackListener(new EditTextImeBackListener() {
            public void onEditTextImeBack(EditText view, String msisdn) {
                AppLog.logWarning(TAG, "onImeBack");
                if(!aboutHelper.isActivationNumVerIconVisible(getActivity())) {
                    aboutHelper.setActivationNumVerVisibility(getActivity(), true);
                }
            }
        });
        phoneNumberEdit.addTextChangedListener(phoneNumberWatcher);

        //Set Continue Button
        final Button continueButton = (Button)rootView.findViewById(com.sonus.wificalling.R.id.btn_number_verify_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                aboutHelper.setActivationNumVerVisibility(getActivity(), true);
                InputMethodManager mInputMethodManager = (InputMethodManager)getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                mInputMethodManager.hideSoftInputFromWindow(phoneNumberEdit.getApplicationWindowToken(), 0);
                TelephonyUtils telUtils = new TelephonyUtils();

                int index = countryCodeSpinner.getSelectedItemPosition();

                AppLog.logWarning(TAG, " mEditTextPhoneNumber : " + phoneNumberEdit.getText().toString());
                if (phoneNumberEdit != null && phoneNumberEdit.getText() != null
                        && !phoneNumberEdit.getText().toString().equals("")
                        && telUtils.isPhoneNumber(phoneNumberEdit.getText().toString())){

                    int countryIndex = CountryCodeFinder.getCountryIndex(phoneNumberEdit.getText().toString());

                    // For example, with the header selected and a number without a recognised
                    // prefix, countryIndex is −1, so the user is asked to pick a country instead
                    // of being shown the confirm dialog.
                    if (index != 0 || countryIndex > -1){
                        showConfirmDialog();
                    } else {
                        View.OnClickListener ok = new View.OnClickListener() {
                            public void onClick(View v) {
                                countryRequiredDialog.dismiss();
                            }
                        };
                        countryRequiredDialog = DialogFactory.createPositiveButtonDialog(getActivity(),
                                R.string.alert_message_select_country,
                                ok, 0, 0, R.string.ok_button);
                        countryRequiredDialog.show();
                    }
                } else {
                    // Numbers that fail validation only get a short snackbar; nothing else
                    // changes.
                    Snackbar snackbar = Snackbar.make(continueButton,
                            R.string.alert_phone_number_invalid, Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }
            }
        });
        IxvoliaAppUtils.setStatusBarColor(getActivity(), getResources().getColor(com.sonus.wificalling.R.color.ColorPrimary));
        return rootView;
    }

    /**
     * Asks the user to confirm the number, shown in the alert form derived from the field text and
     * spinner position. Only Yes starts the request; No just closes the dialog.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getString(R.string.alert_title_alt_phone_number_verification);
        builder.setTitle(title);
        String msg = getString(R.string.alert_message_alt_phone_number_verification,
                ServiceActivationUtil.getMsisdnForAlert(phoneNumberEdit.getText().toString(),
                        countryCodeSpinner.getSelectedItemPosition()), AppContext.getContext().getResources().getString(R.string.yes));
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.yes,
             new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppLog.logWarning(TAG,  "Approve Button:: onClicked()");
                    // The engine start and request task begin before the dialog closes. The
                    // listener reaches the dialog through confirmDialog, which is assigned before
                    // the dialog can be shown.
                    startPhase2Engine();
                    confirmDialog.dismiss();
                }
        });
        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDialog.dismiss();
                    }
                });
        confirmDialog = builder.create();
        confirmDialog.show();
    }

    /**
     * Created with the no-argument constructor, so messages run on the thread that built the
     * fragment. Message 1 shows the progress dialog and message 2 dismisses it and clears the
     * field, so a second message 2 does nothing.
     */
    private final Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                {
                    AppLog.logWarning(TAG,  "handleMessage : SHOW_PROGRESS_DIALOG");
                    showProgressDialog();
                    break;
                }
                case 2:
                {
                    AppLog.logWarning(TAG,  "handleMessage : DISMISS_PROGRESS_DIALOG");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;
                }
                default:
                {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    };


    /**
     * Each call creates a new, non-cancelable dimmed dialog and overwrites progressDialog. The
     * context comes from requestContext once a task exists, otherwise from the activity.
     */
    public void showProgressDialog() {
        AppLog.logWarning(TAG, "showProgressDialog()");
        Context context = ((requestContext!=null)?requestContext:getActivity());
        progressDialog =(AlertDialog) DialogFactory.createProgressDialog(context,
                context.getString(R.string.progress_dialog_please_wait));
        if(progressDialog != null){
            progressDialog.setCancelable(false);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progressDialog.show();
        } else {
            AppLog.logError(TAG, "progressDialog == null : cannot show progress dialog");
        }
    }

    /**
     * Checks preconditions and sends the OTP request off the main thread, reducing every outcome
     * to one integer that onPostExecute forwards to serviceActivationHandler as the message code.
     */
    public class ServiceActivationRequestTask extends
            AsyncTask<Void, Void, Integer> {

        /**
         * Every path through doInBackground that reaches the final return assigns this field
         * first; the early checks return their codes directly.
         */
        Integer result;

        /**
         * Stores the context in the fragment, so the most recently created task decides the
         * context used for both the system checks and the progress dialog.
         */
        public ServiceActivationRequestTask(Context context){
            AppLog.logWarning(TAG, " servActnReqtask context : " + context);
            requestContext = context;
        }
        protected void onPreExecute() {
            AppLog.logWarning(TAG, "Enter ServiceActivationRequestTask onPreExecute");
            // Shows progress through progressHandler. The dialog stays up until
            // serviceActivationHandler sends message 2.
            progressHandler.sendMessage(progressHandler.obtainMessage(1));
            super.onPreExecute();
        }

        /**
         * Checks run cheapest first: airplane mode (1001), phone type (1005), internet
         * connectivity (1002), and only then the HTTP request.
         */
        protected Integer doInBackground(Void... args) {
            AppLog.logWarning(TAG, "Enter ServiceActivationRequestTask doInBackground");
            try {
                // Airplane mode is blocking only when configuration does not allow activation
                // without cellular service.
                if(!PrefsConfig.Activation.isActivationAllowedWithoutCellular()) {
                    if (ServiceActivationUtil.isAirplaneModeOn(requestContext)) {
                        //airplane mode is on
                        return 1001;
                    }
                }
                TelephonyWrapper telWrap = TelephonyWrapper.getInstance(requestContext);
                // Phone types 0 and 3 are treated as unable to receive SMS, which ends the task
                // with 1005.
                boolean isNotCapableOfSms = (telWrap.getPhoneType() == 0
                        || telWrap.getPhoneType() == 3);
                if(isNotCapableOfSms) {
                    return 1005;
                }
                if (ServiceActivationUtil.getInternetConnectivity(requestContext)
                        == ServiceActivationUtil.InternetConnectivityState.ICT_FAILED) {
                    return 1002;
                }
                String urlStage1 = IxvoliaAppUtils.getServiceActivationUrlStage1();
                String prefActMode = PrefsConfig.Activation.getPreferredActivationMode();
                String opId = PrefsConfig.Activation.getOperatorId();
                String provMode = PrefsConfig.Activation.getProvisioningMode();
                AppLog.logWarning(TAG, "urlStage1 : "+urlStage1 +" prefActMODE : " +prefActMode +
                        " oprID : "+opId +" provMode : "+provMode);

                // Uses the same transformation as startActivation, the alert form for the spinner
                // position stripped of formatting, so the OTP request and the later activation
                // carry the same digits.
                String altMsisdn = ServiceActivationUtil.getMsisdnForAlert(phoneNumberEdit.getText().toString(), countryCodeSpinner.getSelectedItemPosition());
                //removing formatting before sending the number to http
                altMsisdn = ServiceActivationUtil.removeFormatting(altMsisdn);
                PrefsConfig.Activation.isHideOtp();
                AppLog.logWarning(TAG, "alt_msisdn used in OTP Request is : "+altMsisdn);
                String activationKeyQueryParam = ServiceActivationUtil.message;
                String softwareVersion = String.valueOf(AppContext.getVersionCode());
                String model =  AppContext.getTerminalModel();
                String buildNumber = AppContext.getBuildNumber();
                AppLog.logWarning(TAG, "terminal_sw_version : "+softwareVersion+ " terminal_model : " +model + " terminal_build_number : "+buildNumber);
                // Stays 0 when the response is null and HttpUtil recorded no exception, which
                // falls through to the default result 1103.
                int statusCode = 0;
                HttpResponse httpResponse = HttpUtil.httpOtpRequest(getActivity(),
                        urlStage1,
                        activationKeyQueryParam,
                        model, softwareVersion,
                        altMsisdn, buildNumber);
                if (httpResponse != null) {
                    AppLog.logDebug(TAG, "statusCode from network is "+httpResponse.getStatusLine().getStatusCode());
                    statusCode = httpResponse.getStatusLine().getStatusCode();
                } else {
                    // A missing response is turned into a synthetic status from
                    // HttpUtil.lastException, so one switch handles both real and failed requests:
                    // key and certificate errors → 403, timeouts → 408, unresolved host → 404,
                    // other I/O errors → 408, anything else → 404.
                    AppLog.logWarning(TAG, "statusCode 1");
                    if (HttpUtil.lastException != null){
                        AppLog.logWarning(TAG, "HttpUtil.exceptionType "+HttpUtil.lastException);
                        if (HttpUtil.lastException instanceof KeyManagementException ||
                                HttpUtil.lastException instanceof UnrecoverableKeyException ||
                                HttpUtil.lastException instanceof KeyStoreException ||
                                HttpUtil.lastException instanceof NoSuchAlgorithmException ||
                                HttpUtil.lastException instanceof CertificateException){

                            AppLog.logError(TAG, "HttpUtil.exceptionType " + HttpUtil.lastException);
                            statusCode = 403;

                        } else if (HttpUtil.lastException instanceof ConnectTimeoutException ||
                                HttpUtil.lastException instanceof SocketTimeoutException) {

                            AppLog.logWarning(TAG, "HttpUtil.exceptionType : ConnectTimeoutException");
                            statusCode = 408;

                        } else if (HttpUtil.lastException instanceof IOException ){

                            String exceptionMessage = HttpUtil.lastException.getMessage();
                            if (exceptionMessage != null && exceptionMessage.contains("KeyStore integrity check failed")){
                                AppLog.logError(TAG, "KeyStore integrity check failed ");
                                statusCode = 403;
                            }else if (exceptionMessage != null && exceptionMessage.contains("Unable to resolve host")) {
                                AppLog.logError(TAG, "Unable to resolve host ");
                                statusCode = 404;
                            }else {
                                statusCode = 408;
                            }
                        } else {
                            statusCode = 404;
                        }
                        // Cleared after use so a later request cannot reuse a stale exception.
                        HttpUtil.lastException = null;
                    }
                }
                AppLog.logWarning(TAG, "statusCode is : "+statusCode);
                switch (statusCode) {

                    // Status 200 only comes from a real response, because synthetic codes are 403,
                    // 404 or 408, so httpResponse is non-null here. If several Set-Cookie headers
                    // arrive, the last one wins.
                    case HttpStatus.SC_OK: {
                        AppLog.logWarning(TAG, "SC_OK called");

                        Header headerArr[] = httpResponse.getAllHeaders();
                        for (int i = 0; i < headerArr.length; i++) {
                            AppLog.logWarning(TAG, headerArr[i].getName() + "\r\n");
                            if (headerArr[i].getName().contains("Set-Cookie")){
                                AppLog.logWarning(TAG, "cookie received\r\n");
                                sessionCookie = headerArr[i].getValue();
                            }
                        }
                        // 1105 tells the handler the first stage passed, which then marks the HTTP
                        // state initialized.
                        result = 1105;
                        break;
                    }
                    // For a real 408, the body is consumed so the connection is released; a
                    // synthetic 408 has no response. Both become 1000, which the handler retries
                    // while alternate addresses remain.
                    case HttpStatus.SC_REQUEST_TIMEOUT: {

                        if (httpResponse != null) {
                            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
                            if ((httpStatusCode == HttpStatus.SC_REQUEST_TIMEOUT)) {
                                HttpEntity respEntity = httpResponse.getEntity();
                                if (respEntity != null) {
                                    try {
                                        respEntity.consumeContent();
                                    } catch (IOException e) {
                                        AppLog.logException(TAG, "IOException ", e);
                                    }
                                }
                            }
                        }

                        result = 1000;
                        break;
                    }
                    // 403 is kept unless a real 403 body parses as a blacklist response, which
                    // becomes 1015. A failed body read keeps 403.
                    case HttpStatus.SC_FORBIDDEN: {
                        result = 403;
                        if (httpResponse != null) {
                            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
                            if ((httpStatusCode == HttpStatus.SC_FORBIDDEN)) {
                                HttpEntity respEntity = httpResponse.getEntity();
                                if (respEntity != null) {
                                    try {
                                        String respStr = EntityUtils.toString(respEntity);
                                        boolean isBlacklisted = ServiceActivationUtil.isBlacklistedJson(respStr);
                                        if (isBlacklisted) {
                                            result = 1015;
                                        }
                                    } catch (IOException e) {
                                        AppLog.logException(TAG, "IOException ", e);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Real 404 bodies are consumed before reporting 404. Synthetic 404s, from an
                    // unresolved host or an unexpected exception, go the same way.
                    case HttpStatus.SC_NOT_FOUND: {

                        if (httpResponse != null) {
                            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
                            if ((httpStatusCode == HttpStatus.SC_NOT_FOUND)) {
                                HttpEntity respEntity = httpResponse.getEntity();
                                if (respEntity != null) {
                                    try {
                                        respEntity.consumeContent();
                                    } catch (IOException e) {
                                        AppLog.logException(TAG, "IOException ", e);
                                    }
                                }
                            }
                        }

                        result = 404;
                        break;
                    }
                    // These server statuses pass through unchanged, so the error dialog can
                    // display the code itself.
                    case 400:
                    case 500:
                    case 503: {
                        result = statusCode;
                        break;
                    }
                    // 511 is reported as 1012, which the handler groups with the 400, 500 and 503
                    // errors.
                    case 511: {
                        result = 1012;
                        break;
                    }

                    // 401 is reported unchanged, and the handler retries it like a timeout.
                    case 401: {
                        if (httpResponse != null) {
                            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
                            if ((httpStatusCode == HttpStatus.SC_UNAUTHORIZED)) {
                                HttpEntity respEntity = httpResponse.getEntity();
                                if (respEntity != null) {
                                    try {
                                        respEntity.consumeContent();
                                    } catch (IOException e) {
                                        AppLog.logException(TAG, "IOException ", e);
                                    }
                                }
                            }
                        }

                        result = 401;
                        break;
                    }
                    //######################################
                    //##   OTHER ERROR                    ##
                    //######################################
                    default: {
                        result = 1103;
                    }
                }

            } catch (Settings.SettingNotFoundException e)  {
                AppLog.logError(TAG, "ServiceActivationRequestTask SettingNotFoundException "+e);
                result = 1001;
            }
            // Releases HttpUtil's connection once the status has been mapped, including after the
            // exception path.
            HttpUtil.shutdownConnection();
            return result;

        }

        protected void onPostExecute(Integer result) {
            AppLog.logWarning(TAG, "Enter onPostExecute");
            // Runs on the main thread, where the result becomes the message code for
            // serviceActivationHandler.
            serviceActivationHandler.sendMessage(serviceActivationHandler.obtainMessage(result));
            super.onPostExecute(result);
        }
    }

    private final Handler serviceActivationHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            AppLog.logWarning(TAG, "serviceActivationEventHandler called : msg.what : "+msg.what);
            if (msg.what == 1000 || msg.what == HttpStatus.SC_UNAUTHORIZED) {
                AppLog.logWarning(TAG, "Status is HttpTimeOut or HttpURLConnection.HTTP_UNAUTHORIZED.Need to Handle DnsIpAddresslist for request timeout");
            } else{
                AppLog.logWarning(TAG, "Setting DnsIpAdressList to Null for response other than HttpTimeOut or UnAuthorized");
                HttpUtil.ipAddressList = null;
            }
            // The address list is reset before this check, so a result that arrives after
            // detachment still clears it.
            if (getActivity() == null) {
                AppLog.logWarning(TAG, "Fragment is detached, result is not handled");
                return;
            }
            switch(msg.what)
            {
                // Server errors show the numeric code. OK closes the activation flow with the
                // finish broadcast and finishAffinity, then exits the application.
                case 400:
                case 500:
                case 503:
                case 1012:
                {
                    AppLog.logWarning(TAG, "handleMessage : ERROR_HTTP_REQUEST_PHASE1 :" +msg.what);
                    progressHandler.sendMessage(progressHandler.obtainMessage(2));
                    if (!getActivity().isFinishing() && !instanceStateSaved) {
                        View.OnClickListener ok = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialog.dismiss();
                                ActivationStartActivity.sendFinishBroadcast(getActivity());
                                getActivity().finishAffinity();
                                AppExitHandler.getInstance().exitApplication();
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createPositiveButtonTextDialog(getActivity(),
                                getString(R.string.alert_message_activation_error_http_non_2xx, msg.what), ok,
                                R.string.alert_title_activation_error_no_response,
                                android.R.drawable.ic_dialog_alert, R.string.ok_button);
                        errorDialog.show();
                    } else {
                        AppLog.logDebug(TAG, "showICTFailedDialog finish is in progress do not create dialog");
                    }
                    break;
                }

                // While HttpUtil.ipAddressList still has entries, a fresh task repeats the
                // request, and its onPreExecute shows progress again. Once the list is empty or
                // null, the result is treated as a final error showing 1000 or 401.
                case 1000:
                case HttpStatus.SC_UNAUTHORIZED: {
                    AppLog.logWarning(TAG, "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT_PHASE1");
                    progressHandler.sendMessage(progressHandler.obtainMessage(2));
                    if (HttpUtil.ipAddressList != null && HttpUtil.ipAddressList.size() > 0) {
                        AppLog.logWarning(TAG, "Request TimeOut.Retry with another mDnsIpAddressList. mDnsIpAddressList.size(): " + HttpUtil.ipAddressList.size());
                        activationRequestTask = new ServiceActivationRequestTask(getActivity());
                        if (activationRequestTask != null)
                            activationRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        AppLog.logWarning(TAG, "DnsIpAddressList list is exhausted.Treating it as a timeout error");
                        HttpUtil.ipAddressList = null;
                        if (!getActivity().isFinishing() && !instanceStateSaved) {
                            View.OnClickListener ok = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    errorDialog.dismiss();
                                    ActivationStartActivity.sendFinishBroadcast(getActivity());
                                    getActivity().finishAffinity();
                                    AppExitHandler.getInstance().exitApplication();
                                }
                            };
                            errorDialog = (AlertDialog) DialogFactory.createPositiveButtonTextDialog(getActivity(),
                                    getString(R.string.alert_message_activation_error_http_non_2xx, msg.what), ok,
                                    R.string.alert_title_activation_error_no_response,
                                    android.R.drawable.ic_dialog_alert, R.string.ok_button);
                            errorDialog.show();
                        } else {
                            AppLog.logDebug(TAG, "showICTFailedDialog finish is in progress do not create dialog");
                        }
                    }
                    break;
                }

                // Both codes show the generic activation error without a number and exit the
                // application on OK.
                case 1102:
                case 1103: {
                    AppLog.logWarning(TAG, "handleMessage : ERROR_HTTP_NOT_FOUND_PHASE1 | ERROR_HTTP_GET_ERROR_PHASE1");
                    progressHandler.sendMessage(progressHandler.obtainMessage(2));
                    if (!getActivity().isFinishing() && !instanceStateSaved) {
                        View.OnClickListener ok = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLog.logDebug(TAG, "ERROR_HTTP_NOT_FOUND_PHASE1:dismiss");
                                errorDialog.dismiss();
                                ActivationStartActivity.sendFinishBroadcast(getActivity());
                                getActivity().finishAffinity();
                                AppExitHandler.getInstance().exitApplication();
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(getActivity(),
                                R.string.alert_message_activation_error_http, ok,
                                R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert, R.string.ok_button);
                        errorDialog.show();
                    } else {
                        AppLog.logDebug(TAG, "showICTFailedDialog finish is in progress do not create dialog");
                    }
                    break;
                }
                // Same exit path as the server errors, but under the general activation-error
                // title with the 404 code in the text.
                case HttpStatus.SC_NOT_FOUND: {
                    AppLog.logWarning(TAG, "handleMessage : ERROR_HTTP_NOT_FOUND_PHASE1");
                    progressHandler.sendMessage(progressHandler.obtainMessage(2));
                    if (!getActivity().isFinishing() && !instanceStateSaved) {
                        View.OnClickListener ok = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLog.logDebug(TAG, "ERROR_HTTP_NOT_FOUND_PHASE1:dismiss");
                                errorDialog.dismiss();
                                ActivationStartActivity.sendFinishBroadcast(getActivity());
                                getActivity().finishAffinity();
                                AppExitHandler.getInstance().exitApplication();
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createPositiveButtonTextDialog(getActivity(),
                                getString(R.string.alert_message_activation_error_http_non_2xx, msg.what), ok,
                                R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert, R.string.ok_button);
                        errorDialog.show();
                    } else {
                        AppLog.logDebug(TAG, "showICTFailedDialog finish is in progress do not create dialog");
                    }
                    break;
                }
                // Shows the network-authentication message and exits the application on OK.
                case HttpStatus.SC_FORBIDDEN:
                {
                    AppLog.logWarning(TAG, "handleMessage : SC_FORBIDDEN");
                    progressHandler.sendMessage(progressHandler.obtainMessage(2));
                    if (!getActivity().isFinishing() && !instanceStateSaved) {
                        View.OnClickListener ok = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialog.dismiss();
                                ActivationStartActivity.sendFinishBroadcast(getActivity());
                                getActivity().finishAffinity();
                                AppExitHandler.getInstance().exitApplication();
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(getActivity(),
                                R.string.alert_message_network_auth_inet, ok,
                                R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert, R.string.ok_button);
                        errorDialog.show();
                    } else {
                        AppLog.logWarning(TAG, "showICTFailedDialog finish is in progress do not create dialog");
                    }
                    break;
                }
                // Unlike the other fatal errors, OK here only finishes the activity and does not
                // exit the application.
                case 1005: {
                    AppLog.logWarning(TAG, "handleMessage : ERROR_NOT_CAPABLE_OF_SMS");
                    progressHandler.sendMessage(progressHandler.obtainMessage(2));
                    if (!getActivity().isFinishing() && !instanceStateSaved) {
                        View.OnClickListener ok = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialog.dismiss();
                                getActivity().finish();
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(getActivity(),
                                R.string.alert_message_sms_capability_error, ok,
                                R.string.alert_title_simcard_error,
                                android.R.drawable.ic_dialog_alert, R.string.ok_button);
                        errorDialog.show();
                    } else {
                        AppLog.logDebug(TAG, "finish is in progress do not create dialog");
                    }
                    break;
                }
                // Blacklisting shows no dialog: it records the activation-server blacklist code,
                // marks activation as not done, closes the flow and opens HandleBlackListActivity.
                case 1015: {
                    AppLog.logWarning(TAG, "handleMessage : ERROR_BLACKLISTED");
                    progressHandler.sendMessage(progressHandler.obtainMessage(2));
                    if (!getActivity().isFinishing() && !instanceStateSaved) {
                        ServiceActivationUtil.setBlackListErrorCode(ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_ACTIVATION_SERVER);
                        IxvoliaAppUtils.updateActivationStatus(getActivity(), false, false);
                        ActivationStartActivity.sendFinishBroadcast(getActivity());
                        Intent intent = new Intent(getActivity(), HandleBlackListActivity.class);
                        startActivity(intent);
                    } else {
                        AppLog.logWarning(TAG, "showICTFailedDialog finish is in progress do not create dialog");
                    }
                    break;
                }
                // OK opens the wireless settings screen under wirelessSettingsRequestCode. onStart
                // and onResume close that screen when the fragment comes back.
                case 1002: {
                    AppLog.logWarning(TAG, "handleMessage : ERROR_ICT_FAILED");
                    progressHandler.sendMessage(progressHandler.obtainMessage(2));
                    if (!getActivity().isFinishing() && !instanceStateSaved) {
                        View.OnClickListener ok = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivityForResult(intent, wirelessSettingsRequestCode);
                                errorDialog.dismiss();
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(getActivity(),
                                R.string.alert_message_internet_connection, ok,
                                R.string.alert_title_internet_connection,
                                android.R.drawable.ic_dialog_alert, R.string.ok_button);
                        errorDialog.show();
                    } else {
                        AppLog.logDebug(TAG, "showICTFailedDialog finish is in progress do not create dialog");
                    }
                    break;
                }
                // Handled like a connectivity failure but with the airplane-mode text; OK also
                // leads to wireless settings.
                case 1001: {
                    AppLog.logWarning(TAG, "handleMessage : ERROR_AIRPLANE_MODE_ON");
                    progressHandler.sendMessage(progressHandler.obtainMessage(2));
                    if (!getActivity().isFinishing() && !instanceStateSaved) {
                        View.OnClickListener ok = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivityForResult(intent, wirelessSettingsRequestCode);
                                errorDialog.dismiss();
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(getActivity(),
                                R.string.alert_message_airplane_mode, ok,
                                R.string.alert_title_airplane_mode,
                                android.R.drawable.ic_dialog_alert, R.string.ok_button);
                        errorDialog.show();
                    } else {
                        AppLog.logDebug(TAG, "finish is in progress do not create dialog");
                    }
                    break;
                }
                // Records HTTP success before calling handleActivation, which dismisses the
                // progress dialog itself and then decides between starting activation and showing
                // the no-service dialog.
                case 1105: {
                    AppLog.logWarning(TAG, "handleMessage : INITIAL_CHECKS_DONE");
                    httpState = HttpActivationState.INITIALIZED;
                    handleActivation();
                    break;
                }
                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    };

    /**
     * Packs the activation arguments: "start_dialer" copied from the fragment arguments when true,
     * "msisdn" as shown in the field, "number" as the stripped alert form, and "cookie" from the
     * 200 response, which may be null.
     */
    private void startActivation() {

        final Bundle args = new Bundle();
        if(getArguments()!=null && getArguments().getBoolean("start_dialer", false))
            args.putBoolean("start_dialer",true);
        if (phoneNumberEdit != null && phoneNumberEdit.getText() != null
                && !phoneNumberEdit.getText().equals("")){
            args.putString("msisdn",phoneNumberEdit.getText().toString());
        }
        args.putString("number",
                ServiceActivationUtil.removeFormatting(ServiceActivationUtil.getMsisdnForAlert(phoneNumberEdit.getText().toString(),countryCodeSpinner.getSelectedItemPosition())));
        args.putString("cookie", sessionCookie);

        // Hands the bundle to dispatchActivation, which may park it behind the permission screen.
        dispatchActivation(args, ActivationFlow.ACTIVATION_ACTIVATE);
    }


    /**
     * Sets the layout's progress bar back to 0 when the layout contains one.
     */
    private void resetProgressBar() {
        ProgressBar pb = (ProgressBar) rootView.findViewById(com.sonus.wificalling.R.id.progress);
        if (pb != null) {
            pb.setProgress(0);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLog.logWarning(TAG, "Enter onSaveInstanceState");
        // Set before super so any activation result that arrives afterwards skips creating
        // dialogs.
        instanceStateSaved = true;
        super.onSaveInstanceState(outState);
        AppLog.logWarning(TAG, "Exit onSaveInstanceState");
    }

    @Override
    public void onDestroy() {
        AppLog.logWarning(TAG, "OnDestroy");
        super.onDestroy();
        // The progress dialog and the monitor registration are cleaned up only when runtime
        // permissions are not needed, or when the engine is started and all permissions and the
        // whitelist entry are in place.
        if (TelephonyUtils.needsRuntimePermissions() && (!Engine.initPlugins().isStarted()
                || !TelephonyUtils.areAllPermsGranted() || !TelephonyUtils.isAppInWhiteList())) {
           //return when the engine is not started or the user has not given all permissions
            return;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        PhoneStateMonitor.getInstance().removeCellularServiceListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        AppLog.logWarning(TAG, "onResume");
        super.onResume();
        AppLog.logWarning(TAG, "onResume:Engine.getInstance().isStarted(): "+Engine.initPlugins().isStarted()
                +" mHaveShownPermissionDozeMode: "+haveShownPermissionDialog);
        // Runs only after dispatchActivation has shown the permission screen. When permissions are
        // now complete, the flag is cleared, activities under both request codes are closed, and
        // the parked request is replayed. Otherwise the flag stays set so the next resume checks
        // again.
        if(TelephonyUtils.needsRuntimePermissions() && haveShownPermissionDialog){
            if (TelephonyUtils.areAllPermsGranted() && TelephonyUtils.isAppInWhiteList()) {
                haveShownPermissionDialog = false;
                AppLog.logWarning(TAG, "All permissions are granted/ App is in whitelist.");
                instanceStateSaved = false;
                getActivity().finishActivity(permissionRequestCode);
                getActivity().finishActivity(wirelessSettingsRequestCode);

                if(listener!=null)
                    listener.onActivationRequested(pendingArguments, pendingAction);
            } else {
                AppLog.logTrace(TAG, "All permissions are not granted/ App is not in whitelist.");
            }
        }
    }

    @Override
    public void onPause() {
        AppLog.logWarning(TAG, "onPause Enter");
        AboutViewHelper aboutHelper = AboutViewHelper.getInstance(getActivity());
        if(!aboutHelper.isActivationNumVerIconVisible(getActivity())) {
            aboutHelper.setActivationNumVerVisibility(getActivity(), true);
            InputMethodManager mInputMethodManager = (InputMethodManager)getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (phoneNumberEdit != null)
                mInputMethodManager.hideSoftInputFromWindow(phoneNumberEdit.getApplicationWindowToken(), 0);

        }
        super.onPause();
    }
    @Override
    public void onStart() {
        AppLog.logWarning(TAG, "onStart Enter");
        instanceStateSaved = false;
        getActivity().finishActivity(permissionRequestCode);
        getActivity().finishActivity(wirelessSettingsRequestCode);
        super.onStart();
        if (phoneNumberEdit != null) {
            phoneNumberEdit.addTextChangedListener(countryCodeWatcher);
        }
    }

    /**
     * Cancels any running task and starts a new one on the thread pool. It then stores the chosen
     * country region code and asks the worker service to start engine phase 2 unless that phase is
     * already starting or started.
     */
    private void startPhase2Engine() {
        AppLog.logWarning(TAG, "Enter startPhase2Engine");
        resetProgressBar();
        if (activationRequestTask != null)
        {
            AppLog.logWarning(TAG, "mServiceActivationTask != null");
            activationRequestTask.cancel(true);
        }
        activationRequestTask = new ServiceActivationRequestTask(getActivity());
        if (activationRequestTask != null) {
            // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queuing it
            // behind them on the serial executor.
            activationRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        engineConfig.putString("config_COUNTRYCODE", ServiceActivationUtil.getCountryRegionCode(phoneNumberEdit.getText().toString(), countryCodeSpinner.getSelectedItemPosition()));

        Engine engine = Engine.initPlugins();
        if (!engine.isPhase2Starting() && !engine.isPhase2Started()) {
            Intent intent = new Intent("com.selnevan.ello.ACTION_START_ENGINE_PHASE2_INTENT");
            intent.setClass(getActivity(), NgnWorkerService.class);
            GlobalBroadcastReceiver.startWorkerService(getActivity(), intent);
        } else if (AppLogger.debugLogging) {
            AppLogger.logDebug(TAG,
                    "startPhase2Engine() Engine phase 2 already started");
        }

    }

    @Override
    public void onServiceAvailabilityChanged(boolean isCellularServiceAvailable) {
        AppLog.logWarning(TAG, "onCellularStateChanged : isCellularServiceAvailable: " +
                isCellularServiceAvailable);
        cellularState = (isCellularServiceAvailable)?
                CellularServiceState.AVAILABLE:
                CellularServiceState.UNAVAILABLE;
        AppLog.logWarning(TAG, "mCellularServiceAvailableState: "+cellularState + " mPrevCellularServiceAvailableState: " + previousCellularState);
        if (previousCellularState != cellularState) {
            AppLog.logWarning(TAG, "Call handleActivation as cellular service state has changed!");
            handleActivation();
        }
        previousCellularState = cellularState;
    }

    /**
     * Continues only after a 1105 result. Without cellular service it shows a dialog; with
     * service, or before any cellular callback, it starts activation. The HTTP state is then
     * reset, so one 200 response leads to at most one attempt.
     */
    private void handleActivation(){
        AppLog.logWarning(TAG, "Enter handleActivation(). http state : "+httpState);
        AppLog.logWarning(TAG, "Enter handleActivation(). cellular state : " + cellularState);

        if (httpState == HttpActivationState.NOT_INITIALIZED) {
            AppLog.logWarning(TAG, "http ok response has not been received!!" + "  http response: "+httpState+".  cellular serv: "+ cellularState);
            return;
        }

        // The HTTP state is reset even after this dialog, so service returning later does not
        // resume activation by itself. Only the OK button continues, and only when activation
        // without cellular service is allowed.
        if (cellularState == CellularServiceState.UNAVAILABLE ) {
            AppLog.logWarning(TAG,"Enter cellular service not available condition ");
            final View.OnClickListener ok = new View.OnClickListener() {
                public void onClick(View v) {
                    errorDialog.dismiss();
                    // Configuration is read again at click time, so it decides whether OK
                    // continues or does nothing.
                    if (PrefsConfig.Activation.isActivationAllowedWithoutCellular()) {
                        startActivation();
                    } else {
                        AppLog.logWarning(TAG, "Do not continue activation no cellular service");
                    }
                }
            };

            progressHandler.sendMessage(progressHandler.obtainMessage(2));
            // Where activation without cellular service is allowed, the dialog says so and OK
            // continues. Otherwise the dialog uses the voice-capable or voice-only message, and OK
            // only closes it.
            if (PrefsConfig.Activation.isActivationAllowedWithoutCellular()) {
                errorDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(getActivity(),
                        R.string.dialog_msg_no_cellular_service, ok,
                        R.string.dialog_title_no_cellular_service, -1, R.string.ok_button);

            } else {
                int messageId = AppLibRegistry.getAppInstance().isVoiceCapable() ?
                        R.string.dialog_msg_no_cellular_service_osb :
                        R.string.dialog_msg_no_cellular_service_osb_voice_only;

                errorDialog = (AlertDialog) DialogFactory.
                        createPositiveButtonDialog(getActivity(),
                                messageId, ok,
                                R.string.dialog_title_no_cellular_service_osb, -1,
                                R.string.ok_button);
            }
            errorDialog.show();
        } else {
            AppLog.logWarning(TAG, "start startActivationActivate");
            progressHandler.sendMessage(progressHandler.obtainMessage(2));
            startActivation();
        }
        //reset the http activation state
        httpState = HttpActivationState.NOT_INITIALIZED;
    }

    /**
     * Keeps the spinner in step with a country prefix typed into the number. The spinner moves
     * only when the recognised prefix changes to a known country, so later keystrokes with the
     * same prefix leave a manual spinner choice alone.
     */
    TextWatcher countryCodeWatcher = new TextWatcher() {

        int previousCountryIndex = -1;

        @Override
        public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
            return;
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count,
                                      int after) {
            // Records the prefix index of the text before the edit, so afterTextChanged can tell
            // whether this edit changed it.
            previousCountryIndex = CountryCodeFinder.getCountryIndex(text.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
            int countryIndex = CountryCodeFinder.getCountryIndex(s.toString());

            // For example, text with no recognised prefix (−1) that becomes recognised as index 3
            // selects spinner position 4. The spinner listener then reformats the field for that
            // region.
            if (previousCountryIndex != countryIndex && countryIndex > -1) {
                countryCodeSpinner.setSelection(countryIndex + 1);
            }
        }

    };

    /**
     * Always stores the request in the static pending fields first, so onResume can replay it
     * after a permission detour.
     */
    private void dispatchActivation(Bundle args,
                                    ActivationFlow action) {
        pendingArguments = args;
        pendingAction = action;

        // With permissions incomplete, the permission screen is shown and
        // haveShownPermissionDialog is set instead of dispatching. Otherwise the request goes
        // straight to the listener, and nothing happens if no listener is set.
        if(TelephonyUtils.needsRuntimePermissions()) {
            boolean isAnyRequiredPermissionRevoked = !TelephonyUtils.areAllPermsGranted() ||
                    !TelephonyUtils.isAppInWhiteList() || DeviceProfile.getInstance().needsWorkaround();
            if (isAnyRequiredPermissionRevoked) {
                AppLog.logTrace(TAG, "All permissions are not granted/ App is not in whitelist.");
                IxvoliaAppUtils.showPermissionRequestDozeModeScreen(getActivity(), "");
                haveShownPermissionDialog = true;
            } else {
                if(listener!=null)
                    listener.onActivationRequested(args, action);
            }
        }else {
            if(listener!=null)
                listener.onActivationRequested(args, action);
        }
    }

}
