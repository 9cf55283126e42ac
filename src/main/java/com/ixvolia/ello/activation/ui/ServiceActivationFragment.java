/*
 * Runs the access-code step of service activation. The user types a one-time code or it is read
 * from an incoming SMS, and the code is sent to the activation server; the XML reply is parsed,
 * completed with device data, validated and saved. When the OTP pop-up setting is on, onCreateView
 * starts a 30-second wait for an SMS and a progress bar that advances once per second, both driven
 * by messages on serviceHandler. A code read by handleNewIntent, or a press of Activate, starts
 * ServiceActivationTask. The task turns every outcome into one code, which onPostExecute posts to
 * serviceHandler; serviceHandler then shows an error dialog or, on success, hands off to the
 * listener. Static fields keep a pending hand-off across the permission screen so that onResume
 * can replay it.
 */
package com.ixvolia.ello.activation.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.telephony.SmsMessage;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.device.DeviceProfile;
import com.ixvolia.ello.ui.AboutViewHelper;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.ixvolia.ello.ui.EditTextBackEvent;
import com.ixvolia.ello.ui.EditTextImeBackListener;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.ConfigurationDetails;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.XmlParser;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ServiceActivationFragment extends BaseActivationFragment {
    private static final String TAG = "SmartChat:FragmentServiceActivationActivate";
    /**
     * Message codes read only by progressHandler; serviceHandler uses its own, separate set of
     * codes.
     */
    private  final int MSG_SHOW_PROGRESS = 1;
    private  final int MSG_DISMISS_PROGRESS = 2;
    private View rootView;
    /**
     * Taken from the "cookie" fragment argument in onCreateView and sent with the activation
     * request; it stays null when that argument is absent.
     */
    private String cookie;
    /**
     * Built once in createProgressDialog and shown or dismissed only through progressHandler
     * messages; onDestroy may set it back to null.
     */
    private AlertDialog progressDialog;
    /**
     * Holds the error dialog that serviceHandler showed last; each new error replaces the
     * reference, and the button listeners dismiss through it.
     */
    private AlertDialog alertDialog;
    private EditTextBackEvent accessCodeField;
    private ProgressBar progressBar;
    private Button activateButton;
    /**
     * 1 for screens at most 480 pixels wide and 2 for wider ones; set in onCreateView.
     */
    private int layoutMode = 1;
    /**
     * Filled by the background task from the server's XML reply, then completed with the IMSI,
     * device id and time before it is validated.
     */
    private ConfigurationDetails activationConfig;
    /**
     * Set in the background task from ServiceActivationUtil.getImeiKey and copied into
     * activationConfig.deviceId.
     */
    private String deviceIdentifier;
    /**
     * Comes from the IMPI or from the telephony subscriber id; activation is accepted only when
     * this is non-null.
     */
    private String imsi;
    /**
     * Set in onSaveInstanceState and cleared in onCreateView, onStart and one branch of onResume;
     * the error cases in serviceHandler show no dialog while it is true.
     */
    private boolean stateSaved = false;
    /**
     * Set by proceedWithActivation when it had to show the permission screen. onResume then
     * completes the hand-off once everything is granted. It is static, so it outlives this
     * fragment instance.
     */
    private static boolean permissionDozeShown = false;
    /**
     * Bundle and stage of the last proceedWithActivation call. They are kept in static fields so
     * that onResume can replay them to the listener.
     */
    private static Bundle savedBundle;
    private static ActivationStartActivity.ActivationFlow pendingStage;
    /**
     * Looked up lazily in handleNewIntent. Its string value is passed, together with each SMS
     * body, to extractOneTimePassword.
     */
    private static CarrierRules smsOtpSource = null;
    /**
     * True from startMtSmsTimer until the timer expires, a code is extracted, or Activate is
     * pressed. handleNewIntent ignores SMS while it is false, and the expiry case acts only while
     * it is true.
     */
    public static boolean mtSmsTimerRunning = false;
    /**
     * Set by the 1010, 1011 and 1012 cases so that onStop dismisses alertDialog; onStop resets it.
     */
    private boolean activationFailed = false;
    /**
     * Result of validateActivationParams, where 0 means the reply passed; the 1010 dialog formats
     * this value into its message.
     */
    private int activationErrorCode;


    /**
     * Configuration store fetched from Engine in the constructor; onPostExecute clears the
     * token-expired flag through it.
     */
    private final NgnPreferences persistence ;

    /**
     * Shows and dismisses the progress dialog
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            AppLog.logWarning(TAG, "progressDialogHandler called : msg.what : " + msg.what);
            switch (msg.what) {
                case MSG_SHOW_PROGRESS:
                    AppLog.logDebug(TAG, "handleMessage : SHOW_PROGRESS_DIALOG");
                    showProgressDialog();
                    break;
                case MSG_DISMISS_PROGRESS:
                    AppLog.logDebug(TAG, "handleMessage : DISMISS_PROGRESS_DIALOG");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }

        }
    };

    /**
     * Reads the configuration store while the fragment is constructed, so Engine.initPlugins()
     * must already be usable at that point.
     */
    public ServiceActivationFragment(){
        persistence = Engine.initPlugins().getConfig();
    }

    /**
     * Creates the fragment without arguments, so cookie stays null unless arguments are supplied
     * separately.
     */
    public static ServiceActivationFragment newInstance() {
        return new ServiceActivationFragment();
    }

    /**
     * Inflates a layout chosen by screen width and leaves the flow when permissions or
     * whitelisting are missing. Otherwise it wires up the access-code field and both buttons. When
     * the OTP pop-up setting is on, it also starts the SMS timer and its progress bar.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logDebug(TAG, "Enter onCreateView");
        /**
         * Pick the layout from the screen size.
         */
        if (TelephonyUtils.getDeviceWidthPixels() <= 480) {
            layoutMode = 1;
            rootView = inflater.inflate(com.sonus.wificalling.R.layout.service_activation_activate_normal,
                    container, false);
        } else {
            layoutMode = 2;
            rootView = inflater.inflate(com.sonus.wificalling.R.layout.service_activation_activate, container, false);
        }
        AppLog.logWarning(TAG, "onCreate() Engine.getInstance().isStarted(): " + Engine.initPlugins().isStarted());
        /**
         *  Leave activation when permissions or battery whitelisting are missing
         */
        if (TelephonyUtils.needsRuntimePermissions()
                && (!TelephonyUtils.areAllPermsGranted()
                || !TelephonyUtils.isAppInWhiteList()
                || DeviceProfile.getInstance().needsWorkaround())) {
            AppLog.logTrace(TAG, "All permissions are not granted/ App is not in whitelist.");
            // The device workaround check forces this path even when every permission is granted.
            // The activation activities are told to finish, and the inflated view is returned
            // without any field, button or dialog being set up.
            IxvoliaAppUtils.showPermissionRequestDozeModeScreen(getActivity(), "");
            ActivationStartActivity.sendFinishBroadcast(getActivity());
            getActivity().finishAffinity();
            return rootView;
        }

        // A new view starts with error dialogs allowed again.
        stateSaved = false;
        // The wait dialog is built here while the activity is attached; it is shown only when the
        // task starts.
        createProgressDialog();
        accessCodeField = (EditTextBackEvent) rootView.findViewById(com.sonus.wificalling.R.id.ser_act_edit_access_code);
        activateButton = (Button) rootView.findViewById(com.sonus.wificalling.R.id.btn_activate);
        // The field and button become INVISIBLE rather than GONE, so they keep their space in the
        // layout.
        if(PrefsConfig.Activation.isHideOtp()) {
            accessCodeField.setVisibility(View.INVISIBLE);
            activateButton.setVisibility(View.INVISIBLE);
        }
        TextView verificationMessage = (TextView) rootView.findViewById(com.sonus.wificalling.R.id.ser_act_number_verification_message);
        // Text precedence: the alternate-number text comes first. Otherwise, when the OTP pop-up
        // is off, the text depends on whether messaging is supported. In any other case the
        // layout's own text stays.
        if(PrefsConfig.Activation.isAlternateNumberEnabled()) {
            verificationMessage.setText(R.string.progress_dialog_wait_alt_num);
        }
        else if(!PrefsConfig.Activation.isShowOtpPopUp()){
            verificationMessage.setText(
                    (AppLibRegistry.getAppInstance().isMessagingSupported()) ? getResources()
                            .getString(R.string.progress_dialog_wait_with_pre_provisioned_otp_along_with_message_support)
                            : getResources()
                            .getString(R.string.progress_dialog_wait_with_pre_provisioned_otp_without_message_support));
        }
        final AboutViewHelper mAboutView = AboutViewHelper.getInstance(AppContext.getContext());
        // On finger lift the activation view is hidden through AboutViewHelper; ENTER and IME back
        // show it again, so it stays hidden only while the user types. Returning false keeps the
        // field's normal touch handling.
        accessCodeField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppLog.logWarning(TAG,"typeMessage onTouch");
                if(event.getAction()==MotionEvent.ACTION_UP) {
                    mAboutView.setActivationActivateVisibility(getActivity(),false);
                }
                return false;
            }
        });
        // The key action is not checked, so this runs for both the press and the release of ENTER.
        // Returning false lets the key still reach the field.
        accessCodeField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    mAboutView.setActivationActivateVisibility(getActivity(),true);
                }
                return false;
            }
        });

        // IME back is the third way the activation view is shown again after typing.
        accessCodeField.setOnEditTextImeBackListener(new EditTextImeBackListener() {
            @Override
            public void onEditTextImeBack(EditText ctrl, String text) {
                AppLog.logWarning(TAG,"onImeBack");
                mAboutView.setActivationActivateVisibility(getActivity(),true);
            }
        });
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // A cookie argument replaces the field only when it is non-null. The log line prints a
        // placeholder, never the cookie's value.
        if (getArguments()!=null && getArguments().getString("cookie")!=null) {
            cookie = getArguments().getString("cookie");
        }
        AppLog.logWarning(TAG," cookie : " + (cookie != null ? "<hidden>" : null));
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled for 2000 ms so repeated taps cannot start several tasks
                // at once. This Handler is created in a click callback on the UI thread, so the
                // re-enable also runs there.
                activateButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activateButton.setEnabled(true);

                    }
                }, 2000L);

                // Only an empty field is stopped here with a snackbar. Any other text, even
                // spaces, goes on to the task, which checks the format with isAccessCodeValid.
                if (accessCodeField.getText().toString().equals("")) {
                    Snackbar.make(activateButton, R.string.toast_please_enter_an_access_code, Snackbar.LENGTH_SHORT).show();

                }else{
                    onActivationButtonClick();
                }

            }
        });

        // Leaving without a code finishes every activity of this affinity and starts
        // ActivationStartActivity again in a new task.
        Button noActivationCodeButton = (Button) rootView.findViewById(com.sonus.wificalling.R.id.btn_nocode);
        noActivationCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivationStartActivity.sendFinishBroadcast(getActivity());
                getActivity().finishAffinity();
                Intent i = new Intent(AppContext.getContext(), ActivationStartActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getContext().startActivity(i);
            }
        });

        progressBar = (ProgressBar) rootView.findViewById(com.sonus.wificalling.R.id.progress);
        // The bar counts 30 ticks of 1000 ms each (message 5), alongside the 30000 ms expiry
        // message 1109, so it is full when the wait runs out.
        if(PrefsConfig.Activation.isShowOtpPopUp()) {
            progressBar.setMax(30);
            IxvoliaAppUtils.setStatusBarColor(getActivity(), getResources().getColor(com.sonus.wificalling.R.color.ColorPrimary));
            startMtSmsTimer();
            serviceHandler.sendMessage(serviceHandler.obtainMessage(5));
        } else {
            // Without the pop-up, no SMS timer is started and the bar takes no space.
            progressBar.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * Marks the state as saved, so serviceHandler's error cases stop creating dialogs until
     * onStart or onCreateView clear the flag again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLog.logWarning(TAG, "Enter onSaveInstanceState");
        stateSaved = true;
        super.onSaveInstanceState(outState);
        AppLog.logWarning(TAG, "Exit onSaveInstanceState");
    }

    /**
     * Builds the wait dialog but does not show it. It needs the fragment attached, because it
     * calls getActivity and getString.
     */
    private void createProgressDialog() {
        AppLog.logDebug(TAG,"createProgressDialog()");
        progressDialog = (AlertDialog) DialogFactory.createProgressDialog(getActivity(),
            getString(R.string.progress_dialog_please_wait));
    }

    /**
     * Reached through MSG_SHOW_PROGRESS. It makes the dialog non-cancelable and dims the screen
     * behind it. When no dialog was built, as after onCreateView returned early, it only logs.
     */
    public void showProgressDialog(){
        AppLog.logDebug(TAG,"showProgressDialog()");
        if (progressDialog != null) {
            progressDialog.setCancelable(false);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progressDialog.show();
        }else{
            AppLog.logWarning(TAG,"progressDialog == null : cannot show progress dialog");
        }
    }

    /**
     * Handles activation results and MT SMS timer events
     */
    public Handler serviceHandler = new Handler() {

        // The handler was created with the looper of the thread that constructed the fragment. It
        // receives the task's result codes from onPostExecute and its own timer messages 5 and
        // 1109. Every error case returns without a dialog when there is no activity, the activity
        // is finishing, or its state has been saved.
        @Override
        public void handleMessage(Message msg) {
            AppLog.logWarning(TAG, "serviceActivationEventHandler called : msg.what : " + msg.what);
            switch (msg.what) {
                case 1107: {
                    AppLog.logWarning(TAG, "handleMessage : MT_SMS_RECEIVED ");
                    // Fills the bar to show completion, then runs the same task as the Activate
                    // button, using the code handleNewIntent placed in the field.
                    progressBar.setProgress(progressBar.getMax());
                    new ServiceActivationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                }
                case 1001: {
                    AppLog.logWarning(TAG, "handleMessage : ACTIVATION_COMPLETED");
                    // On success it records analytics with the network type and tells
                    // RegistrationRulesUtil. It then marks activation done and stores the app
                    // version, and finally hands off to the listener through attachListener.
                    int connNetType = NetworkUtils.getActiveNetworkType();
                    AppLog.logWarning(TAG, "connNetType " + connNetType);
                    AnalyticsUtil.onStartUp(connNetType);
                    RegistrationRulesUtil.onActivationCompleted();
                    updatePersistence();
                    IxvoliaAppUtils.addAppVersionInPersistence(getActivity());
                    attachListener(getActivity());
                }
                break;
                case 1109: {
                    AppLog.logWarning(TAG, "handleMessage : MT_SMS_TIMER_EXPIRED");
                    // Acts only while the timer is still flagged, so an expiry that arrives after
                    // a code was found or Activate was pressed does nothing. It stops the ticks
                    // and shows the retry state.
                    if(ServiceActivationFragment.mtSmsTimerRunning){
                        ServiceActivationFragment.mtSmsTimerRunning = false;
                        serviceHandler.removeMessages(5);
                        displayRetry();
                    }
                    break;
                }
                case 5: {
                    AppLog.logWarning(TAG, "handleMessage : UPDATE_PROGRESS_DIALOG_MT_SMS_IN_PROGRESS");
                    if (progressBar != null) {
                        AppLog.logWarning(TAG, "current progress = " + progressBar.getProgress() + " mProgressBar.getMax(): " + progressBar.getMax());
                        // Reposts itself every 1000 ms; removeMessages(5), in the expiry case or
                        // in cancelMtSmsTimer, ends the chain.
                        if(progressBar.getProgress() <= progressBar.getMax() ) {
                            progressBar.incrementProgressBy(1);
                            progressBar.invalidate();
                            serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(5),
                                    1000L);
                        }
                    }
                    break;
                }
                case 1008: {
                    AppLog.logDebug(TAG, "handleMessage : ERROR_INVALID_ACCESS_CODE");
                    // Shows no dialog when there is no activity, the activity is finishing, or its
                    // state has been saved.
                    if (getActivity() == null || getActivity().isFinishing() || stateSaved) {
                        AppLog.logDebug(TAG,"showAccessCodeErrorDialog, finish is in progress do not create dialog");
                        return;
                    }
                    OnClickListener positiveButtonListener = new OnClickListener() {
                        public void onClick(View v)
                        {
                            // Retry only closes the dialog and shows the retry state; the user can
                            // correct the code and press Activate again.
                            alertDialog.dismiss();
                            displayRetry();
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(getActivity(), R.string.alert_message_activation_error_invalid_access_code, positiveButtonListener, R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert, R.string.retry);
                    alertDialog.show();
                    break;
                }
                case 1002: {
                    AppLog.logDebug(TAG, "handleMessage : ERROR_ICT_FAILED");
                    if (getActivity() == null || getActivity().isFinishing() || stateSaved) {
                        AppLog.logDebug(TAG,"showAccessCodeErrorDialog, finish is in progress do not create dialog");
                        return;
                    }
                    OnClickListener positiveButtonListener = new OnClickListener() {
                        public void onClick(View v)
                        {
                            // Opens the wireless settings screen and shows the retry state behind
                            // it. Cancel only closes the dialog.
                            Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            startActivityForResult(i, 100);
                            alertDialog.dismiss();
                            displayRetry();
                        }
                    };
                    OnClickListener negativeButtonListener = new OnClickListener() {
                        public void onClick(View v)
                        {
                            alertDialog.dismiss();
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.createTwoButtonDialog(getActivity(), getString(R.string.alert_title_internet_connection), getString(R.string.alert_message_internet_connection), positiveButtonListener, negativeButtonListener, 0, R.string.settings_hint, android.R.string.cancel);
                    alertDialog.show();
                    AppLog.logWarning(TAG, "ERROR_ICT_FAILED::alertDialog");
                    break;

                }
                case 1005: {
                    AppLog.logWarning(TAG, "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT");
                    // Timeout, authorization, HTTP and not-found errors ask for the wait dialog to
                    // be dismissed again; onPostExecute has already asked, and a repeated dismiss
                    // does no harm.
                    progressHandler.sendMessage(progressHandler
                            .obtainMessage(MSG_DISMISS_PROGRESS));
                    if (getActivity() == null || getActivity().isFinishing() || stateSaved) {
                        AppLog.logWarning(TAG,"showHttpRequestTimeout, finish is in progress do not create dialog");
                        return;
                    }
                    OnClickListener positiveButtonListener = new OnClickListener() {
                        public void onClick(View v)
                        {
                            // Retry here only closes the dialog; the code stays in the field, so
                            // Activate can send it again.
                            alertDialog.dismiss();
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(getActivity(), R.string.alert_message_activation_error_no_response, positiveButtonListener, R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert, R.string.retry);
                    alertDialog.show();
                    break;
                }
                case 1004: {
                    AppLog.logWarning(TAG, "handleMessage : ERROR_HTTP_AUTHORIZATION_FAILED");
                    progressHandler.sendMessage(progressHandler
                            .obtainMessage(MSG_DISMISS_PROGRESS));
                    if (getActivity() == null || getActivity().isFinishing() || stateSaved) {
                        AppLog.logWarning(TAG,"showAuthorizationFailed, finish is in progress do not create dialog");
                        return;
                    }
                    OnClickListener positiveButtonListener = new OnClickListener() {
                        public void onClick(View v)
                        {
                            alertDialog.dismiss();
                            // Retry restarts the whole flow: it finishes every activity of this
                            // affinity and then starts ActivationStartActivity from the
                            // application context. Starting from a non-activity context requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            ActivationStartActivity.sendFinishBroadcast(getActivity());
                            getActivity().finishAffinity();
                            Intent i = new Intent(AppContext.getContext(), ActivationStartActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppContext.getContext().startActivity(i);
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(getActivity(), R.string.alert_message_activation_error, positiveButtonListener, R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert, R.string.retry);
                    alertDialog.show();
                    break;
                }
                // 1006 covers a reply that could not be parsed or had an unexpected status, and
                // 1007 covers not found; both show the same HTTP error dialog.
                case 1006:
                case 1007: {
                    AppLog.logWarning(TAG, "handleMessage : ERROR_HTTP_GET_ERROR | ERROR_HTTP_NOT_FOUND");
                    progressHandler.sendMessage(progressHandler
                            .obtainMessage(MSG_DISMISS_PROGRESS));
                    if (getActivity() == null || getActivity().isFinishing() || stateSaved) {
                        AppLog.logWarning(TAG,"showHttpRequestTimeout, finish is in progress do not create dialog");
                        return;
                    }
                    OnClickListener positiveButtonListener = new OnClickListener() {
                        public void onClick(View v)
                        {
                            alertDialog.dismiss();
                            ActivationStartActivity.sendFinishBroadcast(getActivity());
                            getActivity().finishAffinity();
                            Intent i = new Intent(AppContext.getContext(), ActivationStartActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppContext.getContext().startActivity(i);
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(getActivity(), R.string.alert_message_activation_error_http, positiveButtonListener, R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert, R.string.retry);
                    alertDialog.show();
                    break;
                }

                case 1010: {
                    AppLog.logWarning(TAG, "handleMessage : ERROR_HTTP_VALIDATE_ERROR");
                    // The flag is set before the early return, so onStop dismisses whatever
                    // alertDialog holds at that time.
                    activationFailed = true;
                    if (getActivity() == null || getActivity().isFinishing() || stateSaved) {
                        AppLog.logWarning(TAG,"showAccessCodeErrorDialog, finish is in progress do not create dialog");
                        return;
                    }
                    OnClickListener positiveButtonListener = new OnClickListener() {
                        public void onClick(View v)
                        {
                            AppLog.logWarning(TAG, "handleMessage : ERROR_HTTP_VALIDATE_ERROR : clicked retry");
                            alertDialog.dismiss();

                            ActivationStartActivity.sendFinishBroadcast(getActivity());

                            getActivity().finishAffinity();

                            /** Restart activation */
                            Intent i = new Intent(AppContext.getContext(), ActivationStartActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppContext.getContext().startActivity(i);
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.createCancelButtonDialog(getActivity(), positiveButtonListener,
                            R.string.validation_error_title, getString(R.string.validation_error_config_error, activationErrorCode), R.string.retry);
                    alertDialog.show();
                    break;
                }

                case 1011: {
                    AppLog.logWarning(TAG, "handleMessage : ERROR_SC_SERVICE_UNAVAILABLE");
                    // Like 1010, this is a terminal error: onStop dismisses the dialog, and retry
                    // restarts activation from the start.
                    activationFailed = true;
                    if (getActivity() == null || getActivity().isFinishing() || stateSaved) {
                        AppLog.logWarning(TAG,"showAccessCodeErrorDialog, finish is in progress do not create dialog");
                        return;
                    }
                    OnClickListener positiveButtonListener = new OnClickListener() {
                        public void onClick(View v)
                        {
                            AppLog.logWarning(TAG, "handleMessage : ERROR_SC_SERVICE_UNAVAILABLE ");
                            alertDialog.dismiss();
                            ActivationStartActivity.sendFinishBroadcast(getActivity());

                            getActivity().finishAffinity();
                            Intent i = new Intent(AppContext.getContext(), ActivationStartActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppContext.getContext().startActivity(i);
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(getActivity(), R.string.alert_message_service_unavailable,
                            positiveButtonListener, R.string.alert_title_activation_error_service_unavailable,
                            android.R.drawable.ic_dialog_alert, R.string.retry);
                    alertDialog.show();
                    break;
                }
                case 1012: {
                    AppLog.logWarning(TAG, "handleMessage : ERROR_NETWORK_AUTHENTICATION");
                    // Reached when the server answered with status 511; it is handled like 1011,
                    // with its own message.
                    activationFailed = true;
                    if (getActivity() == null || getActivity().isFinishing() || stateSaved) {
                        AppLog.logWarning(TAG,"showAccessCodeErrorDialog, finish is in progress do not create dialog");
                        return;
                    }
                    OnClickListener positiveButtonListener = new OnClickListener() {
                        public void onClick(View v)
                        {
                            AppLog.logWarning(TAG, "onClick");
                            alertDialog.dismiss();
                            ActivationStartActivity.sendFinishBroadcast(getActivity());

                            getActivity().finishAffinity();
                            Intent i = new Intent(AppContext.getContext(), ActivationStartActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppContext.getContext().startActivity(i);
                        }
                    };
                    alertDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(getActivity(), R.string.alert_message_network_authentication_required,
                            positiveButtonListener, R.string.alert_title_activation_error,
                            android.R.drawable.ic_dialog_alert, R.string.retry);
                    alertDialog.show();
                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Writes ACTIVATION_STATUS as true through a fresh Engine.initPlugins().getConfig() lookup
     * rather than the persistence field.
     */
    private void updatePersistence() {
        AppLog.logWarning(TAG, "updatePersistence");
        Engine.initPlugins().getConfig().putBoolean("ACTIVATION_STATUS", true);
    }

    /**
     * Reads the body of a 200 reply as configuration XML. Header names are logged and their values
     * hidden. A null result from XmlParser is returned as is, and the caller turns it into 1006.
     */
    private ConfigurationDetails parseResponse(HttpResponse httpResonse)
            throws IllegalStateException, IOException, ParserConfigurationException,
            SAXException {


        InputStream is = httpResonse.getEntity().getContent();
        Header[] headers = httpResonse.getAllHeaders();
        for (Header header : headers) {
            AppLog.logWarning(TAG, "header name : " + header.getName());
            AppLog.logWarning(TAG, "header value : <hidden>");
        }
        ConfigurationDetails configDetails = XmlParser.parseConfigurationXml(is);
        return configDetails;

    }

    /**
     * Does not use its context; it starts the welcome stage with no data bundle.
     */
    private void attachListener(final Context context) {
        proceedWithActivation(null, ActivationStartActivity.ActivationFlow.ACTIVATION_WELCOME);
    }

    /**
     * Completes a hand-off left pending by proceedWithActivation. Once the user returns with all
     * permissions and whitelisting granted, it clears the flag and finishes requests 100 and 101.
     * It then marks the app active and replays the saved bundle and stage to the listener. Unlike
     * proceedWithActivation, this check does not consult needsWorkaround.
     */
    @Override
    public void onResume() {
        AppLog.logDebug(TAG, "onResume Enter");
        super.onResume();
        AppLog.logWarning(TAG, "onResume:Engine.getInstance().isStarted(): "
                + Engine.initPlugins().isStarted()
                + " mHaveShownPermissionDozeMode: " + permissionDozeShown);
        if(TelephonyUtils.needsRuntimePermissions()){
            if(permissionDozeShown){
                if(TelephonyUtils.areAllPermsGranted()
                        && TelephonyUtils.isAppInWhiteList()) {
                    permissionDozeShown = false;
                    AppLog.logWarning(TAG, "All permissions are granted/ App is in whitelist.");
                    stateSaved = false;
                    getActivity().finishActivity(100);
                    getActivity().finishActivity(101);
                    SmartChatApplication.activate();
                    if (null != listener) {
                        listener.onActivationRequested(savedBundle, pendingStage);
                    }
                }else{
                    AppLog.logTrace(TAG,
                            "All permissions are not granted/ App is not in whitelist.");
                }
            }
        }
    }

    /**
     * When the activation view was hidden for typing, it is shown again and the keyboard is hidden
     * before the fragment pauses.
     */
    @Override
    public void onPause() {
        final AboutViewHelper mAboutView = AboutViewHelper.getInstance(AppContext.getContext());
        if (!mAboutView.isActivationActivateIconVisible(getActivity())) {
            mAboutView.setActivationActivateVisibility(getActivity(), true);
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (mgr != null && accessCodeField != null) {
                mgr.hideSoftInputFromWindow(accessCodeField.getApplicationWindowToken(), 0);
            }
        }
        super.onPause();
    } 

    /**
     * Clears stateSaved and finishes any activities that this activity started with request codes
     * 100 and 101, then lets the fragment start.
     */
    @Override
    public void onStart() {

        AppLog.logDebug(TAG, "onStart Enter");
        stateSaved = false;
        getActivity().finishActivity(100);
        getActivity().finishActivity(101);
        super.onStart();
    }

    /**
     * Dismisses and drops the wait dialog only when runtime permissions are not needed, or when
     * the engine is started with all permissions and whitelisting granted. Otherwise the reference
     * is left as it is.
     */
    @Override
    public void onDestroy() {
        AppLog.logDebug(TAG,"OnDestroy");
        super.onDestroy();
        if (!TelephonyUtils.needsRuntimePermissions() 
                || (Engine.initPlugins().isStarted()
                && TelephonyUtils.areAllPermsGranted()
                && TelephonyUtils.isAppInWhiteList())) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Sets the running flag and schedules expiry message 1109 after 30000 ms; onCreateView starts
     * the tick messages 5 separately.
     */
    private void startMtSmsTimer() {
        AppLog.logDebug(TAG, "Enter startMTSmsTimer");
        mtSmsTimerRunning = true;
        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(1109), 30000L);

    }

    /**
     * Clears the flag and removes both the pending ticks and the expiry, so neither more progress
     * nor the retry state appears afterwards.
     */
    private void cancelMtSmsTimer() {
        AppLog.logDebug(TAG, "Enter cancelMTSmsTimer");
        mtSmsTimerRunning = false;
        serviceHandler.removeMessages(5);
        serviceHandler.removeMessages(1109);
    }

    /**
     * Displays retry option
     */
    private void displayRetry() {
        AppLog.logDebug(TAG, "Enter displayRetry");
        // Looks the views up in rootView again, so it needs onCreateView to have inflated the
        // layout. It reveals the no-code button, hides the bar and shows a centred retry text.
        Button btnNoCode = (Button) rootView.findViewById(com.sonus.wificalling.R.id.btn_nocode);
        btnNoCode.setVisibility(View.VISIBLE);
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(com.sonus.wificalling.R.id.progress);
        progressBar.setVisibility(View.GONE);
        TextView verificationMessage = (TextView) rootView.findViewById(com.sonus.wificalling.R.id.ser_act_number_verification_message);
        verificationMessage.setGravity(Gravity.CENTER);
        verificationMessage.setText(R.string.progress_dialog_retry);
    }

    /*
     * Reads the one time password from an incoming MT SMS while the MT SMS timer runs
     */
    public void handleNewIntent(Intent intent){
        AppLog.logDebug(TAG, "Enter handleonNewIntent");
        // Uses the same permission and whitelist check as onCreateView, but here it only shows the
        // permission screen and finishes nothing.
        if (TelephonyUtils.needsRuntimePermissions()
                && (!TelephonyUtils.areAllPermsGranted()
                || !TelephonyUtils.isAppInWhiteList()
                || DeviceProfile.getInstance().needsWorkaround())) {
            AppLog.logTrace(TAG, "All permissions are not granted/ App is not in whitelist.");
            IxvoliaAppUtils.showPermissionRequestDozeModeScreen(getActivity(), "");
        }else{
            // The OTP source is looked up once and then kept in a static field for later
            // instances.
            if(smsOtpSource == null){
                smsOtpSource  = AppLibRegistry.getAppInstance();
            }
            if(mtSmsTimerRunning){
                if(!SmartChatApplication.isActive()){
                    AppLog.logWarning(TAG,"Enter isActivityVisible() : "+
                            SmartChatApplication.isActive());
                    /** Move the task to the background while the app is not visible */
                    getActivity().moveTaskToBack(true);
                }

                /* Process the intent */
                String oneTimePassword = null;
                if (null != intent) {
                    // Expects a bundle extra "sms_message" holding raw "pdus" as byte arrays; each
                    // PDU is decoded and checked on its own.
                    Bundle mBundle = intent.getBundleExtra("sms_message");
                    if (null != mBundle) {
                        SmsMessage[] message = null;
                        Object[] pdus = (Object[]) mBundle.get("pdus");
                        message = new SmsMessage[pdus.length];
                        String str = "";
                        for (int i = 0; i < message.length; i++) {
                            message[i] = SmsMessage
                                    .createFromPdu((byte[]) pdus[i]);
                            str += " SMS from "
                                    + message[i].getOriginatingAddress();
                            str += " :";
                            str += "\n";
                            AppLog.logWarning(TAG, "Sms message details : "
                                    + str + " message.length(): "
                                    + message[i].getMessageBody().length());
                            // Each PDU is tried in turn and the last one decides. A later PDU that
                            // yields null replaces an earlier match, while one that throws leaves
                            // the previous value unchanged.
                            String otpCode = smsOtpSource.getStringValue();
                            AppLog.logWarning(TAG, "OTP SMS: "
                                    + otpCode + " OTP SMS.length(): "
                                    + otpCode.length() + "OTP length: 4");
                            AppLog.logWarning(TAG, "Checking Sms for MT_SMS_FORMAT_ELLO");
                            try {
                                oneTimePassword = ServiceActivationUtil
                                    .extractOneTimePassword(
                                            message[i].getMessageBody(),
                                            otpCode);
                            } catch (Exception e) {
                                AppLog.logException(TAG, "Exception in parsing MT SMS", e);
                            }
                        }
                    }
                }
                // Needs both a code and a field. The timer is stopped first so its expiry cannot
                // show the retry state; then the field is filled with the cursor at the end, and
                // 1107 is posted to send the request.
                if (null != oneTimePassword && null != accessCodeField) {
                    cancelMtSmsTimer();
                    accessCodeField.setText(oneTimePassword);
                    accessCodeField.setSelection(oneTimePassword.length());
                    serviceHandler.sendMessage(serviceHandler.obtainMessage(1107));
                }
            }
        }
    }
    /*
     * Click Event for Activate button
     */
    private void onActivationButtonClick(){
        AppLog.logDebug(TAG,"Enter onActivationButtonClick");
        // Stops waiting for an SMS so that a late SMS or expiry cannot interfere. It then restores
        // the activation view, hides the keyboard and starts the background request.
        mtSmsTimerRunning = false;
        cancelMtSmsTimer();

        AboutViewHelper mAboutView = AboutViewHelper.getInstance(AppContext.getContext());
        mAboutView.setActivationActivateVisibility(getActivity(), true);
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(accessCodeField.getApplicationWindowToken(), 0);

        new ServiceActivationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs one activation request on the thread pool and reduces every outcome to one
     * serviceHandler code. 1008 means a bad code, 1002 no internet, 1005 a timeout, and 1004 an
     * authorization, key or certificate failure. 1007 means not found, 1012 status 511, 1011
     * service unavailable, 1001 success, 1010 failed validation, and 1006 anything else.
     */
    private class ServiceActivationTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Parse outcome of a 200 reply: 0 when parsing succeeds, 1006 when it throws or yields
         * null.
         */
        Integer resultCode;
        @Override
        protected void onPreExecute() {
            // Sent before the request starts, so the wait dialog covers the whole request.
            progressHandler.sendMessage(progressHandler
                    .obtainMessage(MSG_SHOW_PROGRESS));
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            AppLog.logWarning(TAG,"Enter ServiceActivationResponseTask doInBackground");
            int statusCode;
            // An empty or invalid code never reaches the network and gives 1008 at once.
            if (null == accessCodeField
                    || accessCodeField.getText().toString().equals("")
                    || !ServiceActivationUtil.isAccessCodeValid(accessCodeField.getText()
                    .toString())) {
                statusCode = 1008;
                return statusCode;
            } else {
                // With no internet connection the task returns 1002 before sending anything.
                if (ServiceActivationUtil.getInternetConnectivity(getActivity()) == ServiceActivationUtil.InternetConnectivityState.ICT_FAILED) {
                    statusCode = 1002;
                    return statusCode;
                } else {
                    HttpResponse httpResponse = null;
                    deviceIdentifier = ServiceActivationUtil.getImeiKey(getActivity());

                    String activationURL = IxvoliaAppUtils.getServiceActivationUrlStage1();
                    AppLog.logWarning(TAG, "ActivationUrl is : " + activationURL);
                    AppLog.logWarning(TAG,"Stage2 Cookie is  : "+ (cookie != null ? "<hidden>" : null));
                    // The stage-1 URL, the typed code and the cookie go out in one request. When
                    // no response comes back, the failure is read from HttpUtil.lastException;
                    // when neither is present, the result is 1006.
                    httpResponse = HttpUtil.httpConfigurationRequest(getActivity(), activationURL,
                            accessCodeField.getText().toString(), cookie);
                    if (httpResponse != null) {
                        statusCode = httpResponse.getStatusLine().getStatusCode();
                    } else if (HttpUtil.lastException != null) {
                        // Key, keystore and certificate errors become 403 and so 1004; a connect
                        // timeout becomes 408 and so 1005.
                        if (HttpUtil.lastException instanceof KeyManagementException
                                || HttpUtil.lastException instanceof UnrecoverableKeyException
                                || HttpUtil.lastException instanceof KeyStoreException
                                || HttpUtil.lastException instanceof NoSuchAlgorithmException
                                || HttpUtil.lastException instanceof CertificateException) {
                            statusCode = HttpStatus.SC_FORBIDDEN;
                        } else if (HttpUtil.lastException instanceof ConnectTimeoutException) {
                            statusCode = HttpStatus.SC_REQUEST_TIMEOUT;
                        } else if (HttpUtil.lastException instanceof IOException) {
                            if (String.valueOf(HttpUtil.lastException.getMessage()).contains("KeyStore integrity check failed")) {
                                statusCode = HttpStatus.SC_FORBIDDEN;
                            } else if (String.valueOf(HttpUtil.lastException.getMessage()).contains("zzz to resolve host")) {
                                AppLog.logVerbose(TAG,"Unable to resolve host ");
                                statusCode = HttpStatus.SC_NOT_FOUND;
                            } else {
                                statusCode = HttpStatus.SC_REQUEST_TIMEOUT;
                            }
                        } else
                            statusCode = HttpStatus.SC_NOT_FOUND;
                        // Cleared after it is read, so the next request does not see this failure.
                        HttpUtil.lastException = null;
                    } else {
                        statusCode = 1006;
                    }
                    AppLog.logWarning(TAG, "statusCode is : " + statusCode);
                    // Raw statuses become handler codes. For example, both 401 and 403 give 1004,
                    // while a 302 falls to default and gives 1006.
                    switch (statusCode) {
                        case HttpStatus.SC_REQUEST_TIMEOUT:
                            statusCode = 1005;
                            break;
                        case HttpStatus.SC_UNAUTHORIZED:
                        case HttpStatus.SC_FORBIDDEN:
                            statusCode = 1004;
                            break;
                        case HttpStatus.SC_NOT_FOUND:
                            statusCode = 1007;
                            break;
                        case 511:
                            statusCode = 1012;
                            break;
                        case HttpStatus.SC_SERVICE_UNAVAILABLE:
                            statusCode = 1011;
                            break;
                        case HttpURLConnection.HTTP_OK:
                            AppLog.logWarning(TAG, "200 OK received for activation");
                            resultCode = 0;
                            try {
                                activationConfig = parseResponse(httpResponse);
                                if(null == activationConfig){
                                    AppLog.logTrace(TAG,"Invalid response");
                                    resultCode = 1006;
                                }
                            } catch (IllegalStateException e) {
                                AppLog.logVerbose(TAG, "ServiceActivationResponseTask IllegalStateException " + e);
                                resultCode = 1006;
                            } catch (ParserConfigurationException e) {
                                AppLog.logVerbose(TAG, "ServiceActivationResponseTask ParserConfigurationException " + e);
                                resultCode = 1006;
                            } catch (SAXException e) {
                                AppLog.logVerbose(TAG, "ServiceActivationResponseTask SAXException " + e);
                                resultCode = 1006;
                            } catch (IOException e) {
                                AppLog.logVerbose(TAG, "ServiceActivationResponseTask IOException " + e);
                                resultCode = 1006;
                            }
                            // Post-processing runs only when the reply parsed to a non-null
                            // configuration; any parse failure passes 1006 through unchanged.
                            if(resultCode == 0) {

                            // Download the SBC certificate
                            if (null != activationConfig.sbcCertificate) {
                                // Each certificate named in the reply is downloaded under a fixed
                                // default file name, and the returned local path is stored on the
                                // configuration.
                                activationConfig.sbcCertPath = ServiceActivationUtil
                                        .downloadFile(AppContext.context,
                                                activationConfig.sbcCertificate,
                                                NgnConfigKeys.defaultSbcCertFileName);
                            }
                            AppLog.logWarning(TAG,"configDetails.mSBCCert_Path is : "+activationConfig.sbcCertPath);

                            // Download the second certificate
                            if (null != activationConfig.segwCertificate) {
                                activationConfig.segwCertPath = ServiceActivationUtil
                                        .downloadFile(AppContext.context,
                                                activationConfig.segwCertificate,
                                                NgnConfigKeys.defaultSegwCertFileName);
                            }

                            // The IMSI comes from the IMPI in the reply when the app uses IMPI
                            // identity; otherwise it comes from TelephonyWrapper's subscriber id
                            // for index 0.
                            if(AppLibRegistry.callbacks.usesImpiIdentity()) {
                                imsi = TelephonyUtils.getImsiFromImpi(activationConfig.impi);
                            }else{
                                imsi =  TelephonyWrapper
                                        .getInstance(AppContext.getContext())
                                        .getSubscriberId2(0);
                            }
                            AppLog.logWarning(TAG, "ServiceActivationResponseTask : imsi : " + imsi);
                            activationConfig.activationImsi = imsi;
                            activationConfig.deviceId = deviceIdentifier;
                            activationConfig.activationDate =  System.currentTimeMillis();
                            // Validation runs after the IMSI, device id and time are set, so it
                            // sees the completed record.
                            activationErrorCode = activationConfig.validateActivationParams(activationConfig,true);
                            AppLog.logWarning(TAG,"activation_errcode : "+activationErrorCode);
                                // The configuration is saved only when validation returns 0 and an
                                // IMSI exists. For example, a validation code of 0 with a null
                                // IMSI still gives 1010, and nothing is saved.
                                if (activationErrorCode == 0 && imsi != null) {
                                    AppLog.logWarning(TAG, "Valid parameters from activation");
                                    activationConfig.saveConfigurationInEngMenu(Engine.initPlugins().getConfig(),
                                            activationConfig, ConfigurationDetails.ActivationMode.INITIAL_ACTIVATION);
                                    AppContext.deviceState = TelephonyUtils.getDeviceState();
                                    /**
                                     * Start the version validity timer
                                     */
                                    ConfigPullManager.getInstance().setVersionValidityFlag(false);
                                    // The validity flag is cleared, and the interval is fetched
                                    // with 0 as its argument; the activation version timer is then
                                    // started with that interval.
                                    long tokenValidityPeriod =  ConfigPullManager.getInstance().getVersionValidityInterval(0L);
                                    TimerHandler.getInstance().manageActivationVersionValidityTimer(true, tokenValidityPeriod);

                                    statusCode = 1001;
                                } else {
                                    AppLog.logWarning(TAG, "Invalid parameters from activation");
                                    statusCode = 1010;
                                }
                            } else {
                                statusCode = resultCode;
                            }
                            break;
                        default:
                            statusCode = 1006;
                            break;
                    }
                    // The connection is shut down on every path that sent a request, error replies
                    // included; the early 1008 and 1002 returns never sent one.
                    HttpUtil.shutdownConnection();
                }
            }
            return statusCode;
        }

        /**
         * Runs on the UI thread. On success it starts the token validity timer and clears the
         * token-expired flag before 1001 is handled. It then dismisses the wait dialog and
         * forwards the code to serviceHandler.
         */
        @Override
        protected void onPostExecute(Integer result) {
            AppLog.logWarning(TAG, "Enter ServiceActivationResponseTask onPostExecute");
            int actid =  result.intValue();
            if(actid == 1001){
                AppLog.logWarning(TAG, "Starting token validity timer afer fresh activation");
                IxvoliaAppUtils.startActivationTokenValidityTimer(0L);
                persistence.putBooleanFlag(NgnConfigKeys.flagTokenExpiredKey, false, true);
            }
            progressHandler.sendMessage(progressHandler
                    .obtainMessage(MSG_DISMISS_PROGRESS));
            serviceHandler.sendMessage(serviceHandler.obtainMessage((int)result));
        }
    }

    /**
     * When a terminal error (1010, 1011 or 1012) occurred, its dialog is dismissed when the screen
     * is left. The app is marked inactive, which handleNewIntent reads to decide whether to move
     * the task to the back.
     */
    @Override
    public void onStop() {
        if (activationFailed && null != alertDialog) {
            alertDialog.dismiss();
            activationFailed = false;
        }
        AppLog.logDebug(TAG, "Enter onStop");
        SmartChatApplication.deactivate();
        super.onStop();
    }

    /**
     * Stores the data and stage in static fields first, so onResume can replay them. It hands them
     * to the listener at once when runtime permissions are not needed, or when all are granted
     * with whitelisting and no device workaround. Otherwise it shows the permission screen and
     * sets permissionDozeShown. With a null listener nothing is delivered.
     */
    private void proceedWithActivation(Bundle data, ActivationStartActivity.ActivationFlow flow) {
        savedBundle = data;
        pendingStage = flow;
        if(TelephonyUtils.needsRuntimePermissions()) {
            if(TelephonyUtils.areAllPermsGranted() && TelephonyUtils.isAppInWhiteList()
                && !DeviceProfile.getInstance().needsWorkaround()) {
                if (null != listener) {
                    listener.onActivationRequested(data, flow);
                }
            }else{
                AppLog.logTrace(TAG,
                    "All permissions are not granted/ App is not in whitelist.");
                IxvoliaAppUtils.showPermissionRequestDozeModeScreen(getActivity(),"");
                permissionDozeShown = true;

            }
        } else  {
            if (null != listener) {
                listener.onActivationRequested(data, flow);
            }
        }
    }

}
