/*
 * Drives activation of the service on the device: it hosts the activation screens as fragments in
 * one container, picks how to activate from the preferred mode, and reacts to the outcome.
 * checkSimAndStart builds the CellularActivationHelper, then performActivation chooses the
 * internet, cellular, combo or trusted-AP path. Status codes of the request and response phases
 * arrive as messages on activationEventHandler, cellularRequestHandler and responseHandler, which
 * share activeDialog, activationFailed and the static HttpUtil.ipAddressList retry list, and post
 * to uiHandler to show or hide the progress dialog. Most failure dialogs end by broadcasting the
 * finish intent, closing the task's activities and restarting activation, while
 * onActivationRequested moves between screens according to the fragment on top.
 */
package com.ixvolia.ello.activation.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import com.ixvolia.ello.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.configuration.ui.ActivationConfigActivity;
import com.ixvolia.ello.ui.AboutView;
import com.ixvolia.ello.ui.CarrierStringResources;
import com.ixvolia.ello.ui.ConversationLists;
import com.ixvolia.ello.ui.DefaultSMSAppPromoScreenActivity;
import com.ixvolia.ello.ui.HOSettingsScreen;
import com.ixvolia.ello.ui.WiFiCallingSettingsScreen;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.ixvolia.ello.ui.tutorial.TutorialActivity;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.store.NgnSessionManager;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.stats.ActivationStats;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.SimCheckUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.List;

/**
 * Acts as the ActivationScreenListener, so onActivationRequested is the single place that decides
 * which screen or activity follows the current one.
 */
public class ActivationStartActivity extends AppCompatActivity implements
		ActivationScreenListener {
	/**
	 * Created only in checkSimAndStart, and rebuilt each time it runs; the handlers,
	 * handleTrustedAPModeActivation and triggerCellularActivation dereference it, so they depend
	 * on that call having happened first.
	 */
	private CellularActivationHelper activationHelper;
	private AlertDialog progressDialog;
	/**
	 * Taken from the engine in checkSimAndStart; handleSimChange tests it for null because a
	 * sim_changed intent can reach onNewIntent before activation was started.
	 */
	private NgnSessionManager simHandler;
	/**
	 * Held so that both its own OK button and onDestroy can dismiss it and drop the reference.
	 */
	private AlertDialog simChangeDialog = null;
	/**
	 * Guards unregisterReceiver in onDestroy so finishReceiver is unregistered at most once.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Set to true whenever a failure dialog is shown; while it is true a success code in the
	 * request handlers creates the response task but does not execute it, and the success branch
	 * then clears the flag. triggerCellularActivation also clears it before a new attempt.
	 */
	private boolean activationFailed = false;
	/**
	 * Holds the latest request task, whether for a first trusted-AP attempt or a retry against the
	 * next address in HttpUtil.ipAddressList.
	 */
	private CellularActivationHelper.CellularActivationRequestTask retryTask;
	/**
	 * Holds the latest phase-two task created after a request-phase success.
	 */
	private CellularActivationHelper.CellularActivationResponseTask responseTask;
	/**
	 * True once internet activation in pre-provisioning mode showed the number-verification screen
	 * directly; onBackPressed then restarts the whole activity instead of popping the back stack.
	 * Cleared in onCreate, onDestroy, startSerActNumVerActivity and right before that restart.
	 */
	private boolean preProvisionTriggered = false;
	/**
	 * Request code passed with the system wireless-settings intent started from the airplane-mode
	 * dialog.
	 */
	private static int wirelessSettingsRequestCode = 101;
	/**
	 * Non-null when the activity is being recreated, in which case the fragment manager restores
	 * the fragments itself and onCreate adds no first screen.
	 */
	private Bundle savedState = null;
	/**
	 * Engine configuration store fetched once when the activity is constructed; the mode handlers
	 * write CURRENT_ACTIVATION_MODE into it as INET, CELL or TRUSTEDAP.
	 */
	private NgnPreferences activationPrefs = Engine.initPlugins().getConfig();
	/**
	 * Single error dialog shared by the request handlers, the SIM-check alert and
	 * triggerCellularActivation; each new error replaces the reference, and the OK listeners
	 * dismiss whatever it points to at click time.
	 */
	AlertDialog activeDialog;

	/**
	 * The next step a fragment asks for through onActivationRequested; the same value can lead to
	 * different screens depending on which fragment is on top of the container.
	 */
	public enum ActivationFlow {
		ACTIVATION_NUMBER_VERIFICATION, ACTIVATION_ALT_NO, ACTIVATION_ACTIVATE, ACTIVATION_WELCOME, ACTIVATION_URL_CHANGE, ACTIVATION_NONE
	}

	/**
	 * BroadcastReceiver to finish activity.
	 */
	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.logDebug("SmartChat:ActivationStartActivity", "Enter finishActivityReceiver");
			// Hides the progress dialog before finishing, so no progress window is left showing
			// when the activity goes away. Because the action matches sendFinishBroadcast, this
			// activity's own calls to sendFinishBroadcast also end here.
			uiHandler.sendMessage(uiHandler.obtainMessage(2));
			finish();
		}
	};

	/*------------------------------------------------------------------------------
 * Message Handler for Trusted AP Activation Events
 *------------------------------------------------------------------------------*/
    /**
     * Handler to handle smartchat Activation request event messages.
     */
	public final Handler activationEventHandler = new Handler() {
        /**
         * Method to handle the HTTP status codes to the Trusted AP activation request.
         */
		@Override
		public void handleMessage(Message msg) {
            AppLog.logWarning("SmartChat:ActivationStartActivity", "TrustedAPActivationEventHandler stage1 called : msg.what : " + msg.what);

			// Codes 200 and 1012 both end the current attempt, so the progress dialog is hidden
			// and the address retry list dropped before the switch; the timeout codes below need
			// the list to decide whether to retry.
			if ((msg.what == 200) || (msg.what == 1012)) {
				uiHandler.sendMessage(uiHandler.obtainMessage(2));
				HttpUtil.ipAddressList = null;
			}
			switch (msg.what) {
				case 200:

					AppLog.logWarning("SmartChat:ActivationStartActivity", "handleMessage Cellular : 200 OK");
					// Success starts the second phase: the helper builds a response task, which
					// runs only when no failure dialog has set activationFailed.
					responseTask = activationHelper.createResponseTask();
					if (responseTask == null) {
						AppLog.logWarning("SmartChat:ActivationStartActivity", "No Response Task");
					} else {
						if (!activationFailed)
							responseTask.execute();
						AppLog.logWarning("SmartChat:ActivationStartActivity", "YES Response Task");
					}
                    // Cleared on every 200, so a success that was skipped because of an earlier
                    // failure lets the following success run normally.
                    activationFailed = false;
                    break;
			// Codes 1007, 1202 and 1203 retry against the next address while
			// HttpUtil.ipAddressList still has entries; once it is null or empty the attempt fails
			// with an error dialog.
			case 1007:
			case 1202:
			case 1203:
			{
				AppLog.logWarning("SmartChat:ActivationStartActivity",
						"ERROR_TRUSTEDAP_TIMEOUT_NOTFOUND. Received 404/408 error Starting AOC activation");

				AppLog.logWarning("SmartChat:ActivationStartActivity", "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT_PHASE1");
				if (HttpUtil.ipAddressList == null
						|| HttpUtil.ipAddressList.size() <= 0) {
					AppLog.logWarning("SmartChat:ActivationStartActivity",
							"DnsIpAddressList list is exhausted.Treating it as a timeout error");
					HttpUtil.ipAddressList = null;
					uiHandler.sendMessage(uiHandler.obtainMessage(2));
					// OK closes the whole flow: the dialog is dismissed, the finish broadcast
					// reaches finishReceiver, finishAffinity closes this task's activities
					// beneath, and ConfigPullManager starts activation over.
					OnClickListener okListener = new OnClickListener() {
						public void onClick(View v) {
							AppLog.logDebug("SmartChat:ActivationStartActivity", "ERROR_HTTP_ERRORS:dismiss");
							activeDialog.dismiss();
							sendFinishBroadcast(getApplicationContext());
							finishAffinity();
                            ConfigPullManager.getInstance().restartActivation();
						}
					};

					activeDialog = (AlertDialog) DialogFactory
							.createPositiveButtonDialog(
									ActivationStartActivity.this,
									R.string.alert_message_activation_error_http,
									okListener,
									R.string.alert_title_activation_error,
									android.R.drawable.ic_dialog_alert,
									R.string.ok_button);
					activeDialog.show();
				} else {
					AppLog.logWarning(
							"SmartChat:ActivationStartActivity",
							"Request TimeOut.Retry with another mDnsIpAddressList. mDnsIpAddressList.size(): "
									+ HttpUtil.ipAddressList.size());
					// Addresses remain, so a fresh request task is created and executed; when
					// createRequestTask returns null nothing is retried and the progress dialog is
					// left as it is.
					retryTask = activationHelper.createRequestTask();
					if (retryTask != null) {
						retryTask.execute();
					}
				}
				break;
			}
			case 1012:
				AppLog.logWarning("SmartChat:ActivationStartActivity", "ERROR_NETWORK_AUTHENTICATION.Received 511 error Starting AOI activation");
				// 1012 switches to activation over the internet, which replaces the current screen
				// with a number-verification or alternate-number fragment.
				handleAOIModeActivation();
				break;
			default:
				// Codes not listed go to the base Handler, whose handleMessage does nothing.
				super.handleMessage(msg);
			}
		}
	};

	/*------------------------------------------------------------------------------
	 * Message Handler for Cellular Activation. It handles the cellular activation
	 * PHASE1(Request Post on Cellular) events
	 *------------------------------------------------------------------------------*/
	public final Handler cellularRequestHandler = new Handler() {
        /**
         * Method to handle the HTTP status codes to the request post from internet or Cellular.
         */
        @Override
        public void handleMessage(Message msg) {
            AppLog.logWarning("SmartChat:ActivationStartActivity", "cellularActivationRequestEventHandler stage1 called : msg.what : " + msg.what);

            // Every code except 1101 ends the attempt, so the retry list is cleared up front; 1101
            // still needs it to decide whether another address is left.
            if (msg.what != 1101) {
                HttpUtil.ipAddressList = null;
            }
            switch (msg.what) {
                // Codes 0, 200 and 1105 all count as request-phase success and start the response
                // task under the same activationFailed rule as the trusted-AP handler.
                case 0:
                case 200:
                case 1105:
                    AppLog.logWarning("SmartChat:ActivationStartActivity", "handleMessage Cellular : 200 OK");
                    responseTask = activationHelper.createResponseTask();
                    if (responseTask == null) {
                        AppLog.logWarning("SmartChat:ActivationStartActivity", "No Response Task");
                    } else {
                        if (!activationFailed)
                            responseTask.execute();
                        AppLog.logWarning("SmartChat:ActivationStartActivity", "YES Response Task");
                    }
                    activationFailed = false;
                    break;
                // This error will occur if activation fails.
                case 1007:
                case 1011:
                case 1102:
                case 1103:
                    AppLog.logWarning("SmartChat:ActivationStartActivity", "handleMessage : ERROR_HTTP_NOT_FOUND_PHASE1 | ERROR_HTTP_GET_ERROR_PHASE1");
                    // The progress dialog is hidden first so the error dialog is the only one left
                    // on screen.
                    uiHandler.sendMessage(uiHandler.obtainMessage(2));
                    OnClickListener errorNotFoundListener = new OnClickListener() {
                        public void onClick(View v) {
                            AppLog.logWarning("SmartChat:ActivationStartActivity", "ERROR_HTTP_NOT_FOUND_PHASE1:dismiss");
                            activeDialog.dismiss();
                            sendFinishBroadcast(getApplicationContext());
                            finishAffinity();
                            ConfigPullManager.getInstance().restartActivation();
                        }
                    };

                    activeDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(ActivationStartActivity.this, R.string.alert_message_activation_error_http, errorNotFoundListener, R.string.alert_title_activation_error, android.R.drawable.ic_dialog_alert, R.string.ok_button);
                    activeDialog.show();
                    // Touches outside no longer dismiss the dialog, which keeps the user on the OK
                    // path that restarts activation.
                    activeDialog.setCanceledOnTouchOutside(false);
                    // Marks the failure so a late success code for this attempt creates, but does
                    // not execute, the response task.
                    activationFailed = true;
                    break;
                // 1201, logged as WiFi being connected, shows its own message and then ends
                // activation the same way as the other failures.
                case 1201:
                    AppLog.logWarning("SmartChat:ActivationStartActivity", "handleMessage : CELLULAR_ERROR_WIFI_CONNECTED");
                    uiHandler.sendMessage(uiHandler.obtainMessage(2));
                    OnClickListener cellularWiFiConnectedErrorListener = new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            activeDialog.dismiss();
                            sendFinishBroadcast(getApplicationContext());
                            finishAffinity();
                            ConfigPullManager.getInstance().restartActivation();
                        }
                    };
                    // dialog for WiFi On Error
                    activeDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(ActivationStartActivity.this,
                            R.string.alert_message_WiFiOn_error, cellularWiFiConnectedErrorListener,
                            R.string.alert_title_activation_error_http,
                            android.R.drawable.ic_dialog_alert,
                            R.string.ok_button);
                    activeDialog.show();
                    activeDialog.setCanceledOnTouchOutside(false);
                    activationFailed = true;
                    break;

                case 1012:
                case 1104:
                    AppLog.logWarning("SmartChat:ActivationStartActivity", "handleMessage : ERROR_HTTP_AUTHORIZATION_FAILED_PHASE1");
                    uiHandler.sendMessage(uiHandler
                            .obtainMessage(2));
                    // For 1012 and 1104 the COMBO2 mode falls back to activation over the internet
                    // instead of failing; every other mode shows the authorization error dialog.
                    if (PrefsConfig.Activation.getPreferredActivationMode().equals("COMBO2")) {
                        AppLog.logWarning("SmartChat:ActivationStartActivity", "COMBO2: Attempt AoI Activation");
                        //trigger AoI activation
                        handleAOIModeActivation();
                    } else {
                        OnClickListener listener = new OnClickListener() {
                            public void onClick(View v) {
                                AppLog.logDebug("SmartChat:ActivationStartActivity", "ERROR_HTTP_AUTHORIZATION_FAILED_PHASE1 :AlertDialog.dismiss");
                                if (activeDialog != null) {
                                    activeDialog.dismiss();
                                    // Clearing the reference here means onDestroy finds nothing
                                    // left to dismiss.
                                    activeDialog = null;
                                }
                                sendFinishBroadcast(getApplicationContext());
                                finishAffinity();
                                ConfigPullManager.getInstance().restartActivation();
                            }
                        };
                        activeDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(
                                ActivationStartActivity.this, R.string.alert_message_activation_error, listener,
                                R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert,
                                R.string.ok_button);
                        activeDialog.show();
                        activeDialog.setCanceledOnTouchOutside(false);
                        activationFailed = true;
                    }
                    break;
                case 1101:
                    // Retry with another address if any is left, otherwise fail the Cellular Activation
                    if (HttpUtil.ipAddressList == null
                            || HttpUtil.ipAddressList.size() <= 0) {
                        HttpUtil.ipAddressList = null;
                        AppLog.logWarning("SmartChat:ActivationStartActivity", "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT_PHASE1");
                        uiHandler.sendMessage(uiHandler.obtainMessage(2));
                        // With no address left, COMBO2 again falls back to internet activation;
                        // other modes report that no response came back.
                        if (PrefsConfig.Activation.getPreferredActivationMode()
                                .equals("COMBO2")) {
                            // trigger Activation over Internet
                            AppLog.logWarning("SmartChat:ActivationStartActivity", "COMBO2: Attempt AoI Activation");
                            handleAOIModeActivation();
                        } else {
                            OnClickListener okListener = new OnClickListener() {
                                public void onClick(View v) {
                                    activeDialog.dismiss();
                                    sendFinishBroadcast(getApplicationContext());
                                    finishAffinity();
                                    ConfigPullManager.getInstance().restartActivation();
                                }
                            };
                            activeDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(
                                    ActivationStartActivity.this, R.string.alert_message_activation_error_no_connection_response,
                                    okListener, R.string.alert_title_activation_error_no_response,
                                    android.R.drawable.ic_dialog_alert, R.string.ok_button);
                            activeDialog.show();
                            activeDialog.setCanceledOnTouchOutside(false);
                            activationFailed = true;
                        }
                    } else {
                        // Addresses remain, so the request is sent again; the progress dialog
                        // stays up and activationFailed keeps its current value.
                        AppLog.logWarning("SmartChat:ActivationStartActivity",
                                "Request TimeOut. Retry with Another list.");
                        retryTask = activationHelper.createRequestTask();
                        if (retryTask != null) {
                            retryTask.execute();
                        }
                    }
                    break;

                // 1111, logged as a connection failure, uses the same COMBO2 fallback as 1012 and
                // 1104.
                case 1111:
                    AppLog.logWarning("SmartChat:ActivationStartActivity", "handleMessage : CD_CONNECTION_FAILURE");
                    uiHandler.sendMessage(uiHandler.obtainMessage(2));
                    if (PrefsConfig.Activation.getPreferredActivationMode().equals("COMBO2")) {
                        AppLog.logWarning("SmartChat:ActivationStartActivity", "COMBO2: Attempt AoI Activation");
                        //trigger AoI activation
                        handleAOIModeActivation();
                    } else {
                        OnClickListener cdErrorListener = new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                AppLog.logWarning("SmartChat:ActivationStartActivity", "CD_CONNECTION_FAILURE");
                                activeDialog.dismiss();
                                sendFinishBroadcast(getApplicationContext());
                                finishAffinity();
                                ConfigPullManager.getInstance().restartActivation();
                            }
                        };
                        activeDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(ActivationStartActivity.this,
                                R.string.alert_message_activation_error_CD, cdErrorListener,
                                R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert,
                                R.string.ok_button);
                        // The dialog is only shown while the activity is not finishing;
                        // activationFailed is set either way, so a later success still skips the
                        // response task once.
                        if (!isFinishing()) {
                            activeDialog.show();
                            activeDialog.setCanceledOnTouchOutside(false);
                        }
                        activationFailed = true;
                    }
                    break;
                // Airplane mode on: OK opens the system wireless settings so the user can change
                // it, then ends the flow like the other errors; activationFailed is not set for
                // this code.
                case 1001:
                    AppLog.logDebug("SmartChat:ActivationStartActivity", "handleMessage : ERROR_AIRPLANE_MODE_ON");
                    uiHandler.sendMessage(uiHandler.obtainMessage(2));
                    OnClickListener airplaneModelistener = new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent airPlaneWirelessOFFsettings = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            airPlaneWirelessOFFsettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(airPlaneWirelessOFFsettings, wirelessSettingsRequestCode);
                            activeDialog.dismiss();
                            sendFinishBroadcast(getApplicationContext());
                            finishAffinity();
                            ConfigPullManager.getInstance().restartActivation();
                        }
                    };

                    activeDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(
                            ActivationStartActivity.this,
                            R.string.alert_message_airplane_mode,
                            airplaneModelistener,
                            R.string.alert_title_airplane_mode,
                            android.R.drawable.ic_dialog_alert,
                            R.string.ok_button);
                    activeDialog.show();
                    activeDialog.setCanceledOnTouchOutside(false);
                    break;
                // 5005, logged as roaming, ends activation with a roaming-specific message.
                case 5005: {
                    AppLog.logWarning("SmartChat:ActivationStartActivity", "handleMessage : ERROR_IS_ROAMING");
                    OnClickListener roamingListener = new OnClickListener() {
                        public void onClick(View v) {
                            activeDialog.dismiss();
                            sendFinishBroadcast(getApplicationContext());
                            finishAffinity();
                            ConfigPullManager.getInstance().restartActivation();
                        }
                    };

                    activeDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(
                            ActivationStartActivity.this,
                            R.string.alert_message_cellularActivation_error_isRoaming,
                            roamingListener,
                            R.string.alert_title_activation_error,
                            android.R.drawable.ic_dialog_alert,
                            R.string.ok_button);
                    activeDialog.show();
                    activeDialog.setCanceledOnTouchOutside(false);
                    activationFailed = true;
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    };

	/*------------------------------------------------------------------------------
	 * Message Handler for Cellular Activation PHASE2(Response on server) events
	 *------------------------------------------------------------------------------*/
	public Handler responseHandler = new Handler() {
		// Phase-two error dialog, kept apart from activeDialog and reachable only from this
		// handler and the listeners it creates.
		AlertDialog responseDialog;

		public void handleMessage(Message msg) {
			AppLog.logWarning("SmartChat:ActivationStartActivity", "cellularActivationResponseEventHandler called stage 2: msg.what : " + msg.what);
			switch (msg.what) {
			// Both 200 and 1001 count as completed activation in this phase, whereas in
			// cellularRequestHandler 1001 is the airplane-mode error.
			case 200:
			case 1001: {
				AppLog.logWarning("SmartChat:ActivationStartActivity", "handleMessage : ACTIVATION_COMPLETED");
				uiHandler.sendMessage(uiHandler.obtainMessage(2));

				// The active network type is recorded for statistics and the registration rules
				// are told activation finished before local state is written.
				int netType = NetworkUtils.getActiveNetworkType();
				AppLog.logWarning("SmartChat:ActivationStartActivity", "connNetType " + netType);
				ActivationStats.recordNetworkType(netType);
				RegistrationRulesUtil.onActivationCompleted();

				// Caches the device's own number, without country code, in the shared AppContext.
				AppContext.selfNumber = TelephonyUtils.getSelfNumberWithoutCC();
				// Clears the version-validity flag and re-arms the activation version validity
				// timer with the interval ConfigPullManager returns for the argument 0L.
				ConfigPullManager.getInstance().setVersionValidityFlag(false);
				long validity = ConfigPullManager.getInstance().getVersionValidityInterval(0L);
				TimerHandler.getInstance().manageActivationVersionValidityTimer(true, validity);
				// ACTIVATION_STATUS is stored as true and the app version persisted before the
				// welcome screen is pushed onto the back stack.
				setActivationStatus();
				IxvoliaAppUtils.addAppVersionInPersistence(ActivationStartActivity.this);
				showWelcomeFragment(ActivationStartActivity.this);
				break;
			}
			// 1004 and 1008 show the generic activation error text and then end the flow through
			// the OK button.
			case 1004:
			case 1008: {
				AppLog.logWarning("SmartChat:ActivationStartActivity",
						"handleMessage : ERROR_HTTP_AUTHORIZATION_FAILED");
				uiHandler.sendMessage(uiHandler
						.obtainMessage(2));

				OnClickListener listener = new OnClickListener() {
					public void onClick(View v) {
						responseDialog.dismiss();
						sendFinishBroadcast(getApplicationContext());
						finishAffinity();
						ConfigPullManager.getInstance().restartActivation();
					}
				};

				responseDialog = (AlertDialog) DialogFactory
						.createPositiveButtonDialog(
								ActivationStartActivity.this,
								R.string.alert_message_activation_error,
								listener,
								R.string.alert_title_activation_error,
								android.R.drawable.ic_dialog_alert,
								R.string.ok_button);
				responseDialog.show();
				break;
			}
			case 1012: {
				AppLog.logWarning("SmartChat:ActivationStartActivity",
						"handleMessage : ERROR_HTTP_AUTHORIZATION_FAILED_PHASE2");
				uiHandler.sendMessage(uiHandler
						.obtainMessage(2));
				// The same COMBO2 fallback to internet activation applies to an authorization
				// failure in the second phase.
				if (PrefsConfig.Activation.getPreferredActivationMode()
						.equals("COMBO2")) {
					AppLog.logWarning("SmartChat:ActivationStartActivity",
							"COMBO2: Attempt AoI Activation");
					// trigger AoI activation
					handleAOIModeActivation();
				} else {
					OnClickListener listener = new OnClickListener() {
						public void onClick(View v) {
							responseDialog.dismiss();
							sendFinishBroadcast(getApplicationContext());
							finishAffinity();
							ConfigPullManager.getInstance().restartActivation();
						}
					};

					responseDialog = (AlertDialog) DialogFactory
							.createPositiveButtonDialog(
									ActivationStartActivity.this,
									R.string.alert_message_activation_error_http,
									listener,
									R.string.alert_title_activation_error,
									android.R.drawable.ic_dialog_alert,
									R.string.ok_button);
					responseDialog.show();
					responseDialog.setCanceledOnTouchOutside(false);
				}
				break;
			}
			// 1006 and 1007 show the HTTP error text; this phase has no address retry.
			case 1006:
			case 1007: {
				AppLog.logWarning("SmartChat:ActivationStartActivity",
						"handleMessage : ERROR_HTTP_GET_ERROR | ERROR_HTTP_NOT_FOUND");
				uiHandler.sendMessage(uiHandler
						.obtainMessage(2));
				OnClickListener listener = new OnClickListener() {
					public void onClick(View v) {
						responseDialog.dismiss();
						sendFinishBroadcast(getApplicationContext());
						finishAffinity();
						ConfigPullManager.getInstance().restartActivation();
					}
				};

				responseDialog = (AlertDialog) DialogFactory
						.createPositiveButtonDialog(
								ActivationStartActivity.this,
								R.string.alert_message_activation_error_http,
								listener,
								R.string.alert_title_activation_error,
								android.R.drawable.ic_dialog_alert,
								R.string.ok_button);
				responseDialog.show();
				break;
			}
			// 1005, logged as a request timeout, shows the no-response message and ends the flow;
			// unlike the request phase it is not retried.
			case 1005: {
				AppLog.logWarning("SmartChat:ActivationStartActivity",
						"handleMessage : ERROR_HTTP_REQUEST_TIMEOUT");
				uiHandler.sendMessage(uiHandler
						.obtainMessage(2));
				OnClickListener listener = new OnClickListener() {
					public void onClick(View v) {
						responseDialog.dismiss();
						sendFinishBroadcast(getApplicationContext());
						finishAffinity();
						ConfigPullManager.getInstance().restartActivation();
					}
				};

				responseDialog = (AlertDialog) DialogFactory
						.createPositiveButtonDialog(
								ActivationStartActivity.this,
								R.string.alert_message_activation_error_no_response,
								listener,
								R.string.alert_title_activation_error,
								android.R.drawable.ic_dialog_alert,
								R.string.ok_button);
				responseDialog.show();
				break;
			}
			case 1009:
				AppLog.logWarning("SmartChat:ActivationStartActivity", "handleMessage : ERROR_BLACKLISTED");
				uiHandler.sendMessage(uiHandler
						.obtainMessage(2));
				// Blacklisting records the server blacklist code, terminates the app, broadcasts
				// finish, which finishes this activity once delivered, and opens
				// HandleBlackListActivity.
				ServiceActivationUtil.setBlackListErrorCode(ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_ACTIVATION_SERVER);
				IxvoliaAppUtils.terminateApp(ActivationStartActivity.this, false, false);
				sendFinishBroadcast(ActivationStartActivity.this);
                Intent whiteToBlackActivityIntent = new Intent(ActivationStartActivity.this, HandleBlackListActivity.class);
                startActivity(whiteToBlackActivityIntent);
                break;
			default:
				super.handleMessage(msg);
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, otherwise the request throws.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(com.sonus.wificalling.R.layout.activation_activity);
		// Registered before any fragment is shown so a finish broadcast at any point in activation
		// closes this screen; onDestroy unregisters it through receiverRegistered.
		registerReceiver(finishReceiver, new IntentFilter("com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_START"));
		receiverRegistered = true;

		savedState = savedInstanceState;
		preProvisionTriggered = false;
		if (savedState == null) {
			AppLog.logWarning("SmartChat:ActivationStartActivity", "onCreate savedInstanceState is NULL");

			// On a fresh start the first screen depends on whether an operator id is set: none
			// gives the operator trial code screen, otherwise the start screen. Neither is added
			// to the back stack, so back on it leaves the activity.
			if (PrefsConfig.Activation.getOperatorId().isEmpty()) {
				showFragment(OperatorTrialCodeFragment.newInstance(), false);
			} else {
				showFragment(StartFragment.newInstance(), false);
			}
		}
	}

	/**
	 * Overriding the onBackPressed to close the Activity if you press back when it is the last fragment in the backstack.
	 */
	@Override
	public void onBackPressed() {
		AppLog.logWarning("SmartChat:ActivationStartActivity", "onBackPressed(): getBackStackEntryCount: " + getFragmentManager().getBackStackEntryCount());
		// An empty back stack means the root screen is showing, so back leaves: the default
		// handling runs, the finish broadcast is sent and finish is called.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			super.onBackPressed();
			sendFinishBroadcast(this);
			finish();
		} else {
			Fragment topFragment = getFragmentManager().findFragmentById(com.sonus.wificalling.R.id.fragment_activation_container);
			AppLog.logWarning("SmartChat:ActivationStartActivity", "onBackPressed topFragmentTag : "
					+ topFragment.getClass().getSimpleName() +
					" isPreProvTriggered: " + preProvisionTriggered);
			// Back from the welcome screen closes activation instead of returning to steps already
			// done.
			if (topFragment instanceof ActivationWelcomeFragment) {
				AppLog.logWarning("SmartChat:ActivationStartActivity", "BackPressed from WelcomeScreen. ");
				sendFinishBroadcast(this);
				finish();
			} else if ((topFragment instanceof ServiceActivationFragment && preProvisionTriggered) ||
					(topFragment instanceof ServiceActivationNumberVerificationFragment && preProvisionTriggered)) {
				// In the pre-provisioning path back on the activation or number-verification
				// screen finishes this instance and starts a new one. The start goes through the
				// application context, which is why FLAG_ACTIVITY_NEW_TASK is set; starting an
				// activity from a non-activity context requires it.
				preProvisionTriggered = false;
				sendFinishBroadcast(this);
				finish();
				// Restart the activation for the pre-provisioning case
				Intent intent = new Intent(AppContext.getContext(), ActivationStartActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppContext.getContext().startActivity(intent);
			} else {
				// On every other screen back simply returns to the previous fragment.
				getFragmentManager().popBackStack();
			}
		}
	}

	/**
	 * When called, Controller decides which Screen and operation to be performed.
	 * which fragment to be displayed on the screen
	 */
	@Override
	public void onActivationRequested(Bundle bundle, ActivationFlow aFlow) {
		// Every screen shown from here goes on the back stack so back returns to the step before.
		boolean addMyFragmentToBackStack = true;
		Fragment topFragment = getFragmentManager().findFragmentById(com.sonus.wificalling.R.id.fragment_activation_container);
		// The top fragment's simple class name is matched against each screen below. The blocks
		// are separate ifs, but the name is read once and commits are applied later, so only the
		// block for the screen that was on top runs.
		String topFragmentTag = topFragment.getClass().getSimpleName();
		AppLog.logWarning("SmartChat:ActivationStartActivity", "onNext, current FragmentTag : " + topFragmentTag);
		//For all fragments that are replacing the OperatorTrialCode Fragment
		if (OperatorTrialCodeFragment.class.getSimpleName().equals(topFragmentTag)) {
			// From the operator trial code screen any flow continues to the start screen.
			showFragment(StartFragment.newInstance(), addMyFragmentToBackStack);
		}

		//For all fragments that are replacing the StartScreen Fragment
		if (StartFragment.class.getSimpleName().equals(topFragmentTag)) {
			AppLog.logWarning("SmartChat:ActivationStartActivity",
					"topFragmentTag is ActivationFragmentStartScreen : "
							+ bundle + " aFlow: " + aFlow);
			// URL change opens the configuration activity on top; any other flow runs the SIM
			// check and starts activation.
			if (aFlow == ActivationFlow.ACTIVATION_URL_CHANGE) {
				startActivity(new Intent(this, ActivationConfigActivity.class));
			} else {
				checkSimAndStart();
			}
		}

		//For all fragments that are replacing the ServiceActivationNumberVerification Fragment
		if (ServiceActivationNumberVerificationFragment.class.getSimpleName().equals(topFragmentTag)) {
			AppLog.logWarning("SmartChat:ActivationStartActivity",
					"topFragmentTag is FragmentServiceActivationNumberVerification : "
							+ bundle + " aFlow: " + aFlow);
			if (aFlow == ActivationFlow.ACTIVATION_ACTIVATE) {
				ServiceActivationFragment fragmentServiceActivationActivate = ServiceActivationFragment.newInstance();
				// The cookie and number from the verification screen are copied into a fresh
				// Bundle for the activation fragment; a null bundle leaves that fragment with no
				// arguments.
				if (bundle != null) {
					// Get cookie and number
					String cookie = bundle.getString("cookie");
					String number = bundle.getString("number");
					// The cookie is logged only as present or null so its value stays out of the
					// log.
					AppLog.logWarning("SmartChat:ActivationStartActivity", "Getting mCookie: "
							+ (cookie != null ? "<hidden>" : "null")
							+ " mNumber: " + number);
					Bundle args = new Bundle();
					args.putString("number", number);
					args.putString("cookie", cookie);
					fragmentServiceActivationActivate.setArguments(args);
				}
				showFragment(fragmentServiceActivationActivate, addMyFragmentToBackStack);
			} else if (aFlow == ActivationFlow.ACTIVATION_ALT_NO) {
				ServiceActivationAltNumberFragment serviceActivationAltNumberFragment = ServiceActivationAltNumberFragment.newInstance();
				if (bundle != null) {
					//Get start dialer
					boolean startDialer = bundle.getBoolean("start_dialer", false);
					String number = bundle.getString("number");
					AppLog.logWarning("SmartChat:ActivationStartActivity", "Getting startDialler: " + startDialer + " mNumber: " + number);
					// Only the number is forwarded to the alternate-number screen.
					Bundle args = new Bundle();
					args.putString("number", number);
					serviceActivationAltNumberFragment.setArguments(args);
				}
				showFragment(serviceActivationAltNumberFragment, addMyFragmentToBackStack);
			} else if (aFlow == ActivationFlow.ACTIVATION_WELCOME) {
				showFragment(ActivationWelcomeFragment.newInstance(), addMyFragmentToBackStack);
			}
		}

		//For all fragments that are replacing the ServiceActivationFragment Fragment
		if (ServiceActivationFragment.class.getSimpleName().equals(topFragmentTag)) {
			AppLog.logWarning("SmartChat:ActivationStartActivity", "Top fragment is FragmentServiceActivationActivate." + "aFlow: "
					+ aFlow);
			// From the activation screen the flow goes on to welcome, or to the alternate-number
			// or number-verification screen as a new back-stack entry.
			if (aFlow == ActivationFlow.ACTIVATION_WELCOME) {
				showFragment(ActivationWelcomeFragment.newInstance(), addMyFragmentToBackStack);
			} else if (aFlow == ActivationFlow.ACTIVATION_ALT_NO) {
				showFragment(ServiceActivationAltNumberFragment.newInstance(), addMyFragmentToBackStack);
			} else if (aFlow == ActivationFlow.ACTIVATION_NUMBER_VERIFICATION) {
				showFragment(ServiceActivationNumberVerificationFragment.newInstance(), addMyFragmentToBackStack);
			}
		}

		//For all fragments that are replacing the ActivationWelcomeFragment
		if (ActivationWelcomeFragment.class.getSimpleName().equals(topFragmentTag)) {
			AppLog.logWarning("SmartChat:ActivationStartActivity", "handling post FragmentServiceActivationWelcomeScreen "
					+ "going to ServiceActivationActivate: " + bundle
					+ " aFlow: " + aFlow);
			// After the welcome screen the activity hands over and closes itself. On a matching
			// manufacturer below API 24 whose protected-apps screen exists, that screen comes
			// first; otherwise the tutorial when configured, else the main screen followed by the
			// rove-in trigger.
			if (("Huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER)) &&
					isHuaweiProtectAppsSupported() && (android.os.Build.VERSION.SDK_INT < 24)) {
				startProtectedScreen(this);
			} else if (PrefsConfig.Activation.isShowTutorial()) {
				startTutorial();
			} else {
				launchMainActivity(this);
				AppLog.logWarning("SmartChat:ActivationStartActivity", "roveInSerActEnabled()");
				RegistrationRulesUtil.triggerRoveIn();
			}
			// Every one of the three branches ends here, so this activity never stays behind the
			// screen it launched.
			sendFinishBroadcast(this);
			finish();
		}

		//For all fragments that are replacing the ServiceActivationAltNumberFragment
		if (ServiceActivationAltNumberFragment.class.getSimpleName().equals(topFragmentTag)) {
			AppLog.logWarning("SmartChat:ActivationStartActivity", "Top fragment is FragmentServiceActivationAltNo." + "aFlow: " + aFlow);
			// From the alternate-number screen only ACTIVATE continues, carrying msisdn as well as
			// number and cookie to the activation fragment.
			if (aFlow == ActivationFlow.ACTIVATION_ACTIVATE) {
				ServiceActivationFragment fragmentServiceActivation = ServiceActivationFragment.newInstance();
				if (bundle != null) {
					// Get cookie and number
					String mCookie = bundle.getString("cookie");
					String mNumber = bundle.getString("number");
					String mSdpMsisdn = bundle.getString("msisdn");
					AppLog.logWarning("SmartChat:ActivationStartActivity", "Getting mCookie: "
							+ (mCookie != null ? "<hidden>" : "null")
							+ " mNumber: " + mNumber +
							" msisdn: " + mSdpMsisdn);
					Bundle args = new Bundle();
					args.putString("number", mNumber);
					args.putString("cookie", mCookie);
					args.putString("msisdn", mSdpMsisdn);
					fragmentServiceActivation.setArguments(args);
				}
				showFragment(fragmentServiceActivation, addMyFragmentToBackStack);
			}
		}
	}

	/**
	 * Static and given only a Context, so it sets FLAG_ACTIVITY_NEW_TASK; a missing target
	 * activity is logged instead of stopping the flow.
	 */
	private static void startProtectedScreen(Context context) {
		try {
			Intent intent = new Intent(context, ServiceActivationProtectedScreen.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException anf) {
			AppLog.logVerbose("SmartChat:ActivationStartActivity", "startServiceActivationProtectedScreen: " + anf);
		}
	}

	private void startTutorial() {
		Intent intent = new Intent(this, TutorialActivity.class);
		// The action marks the intent as coming from activation.
		intent.setAction("action_start_from_activation");
		startActivity(intent);
	}


	/**
	 * An activation screen has handed over to the permission screen and goes on when it comes
	 * back (ActivationWelcomeFragment.onResume).
	 */
	public static void onPermissionsPending(Activity activity) {
		AppLog.logWarning("SmartChat:ActivationStartActivity", "onPermissionsPending " + activity);
		// Keeps the shared in-progress flag set while the permission screen is up;
		// launchMainActivity clears it again.
		ServiceActivationUtil.activationInProgress = true;
	}

	/**
	 * Picks the first screen after activation. When IxvoliaAppUtils.initialized is true: with IP
	 * calling, the default-SMS promo if API 19 or later, not the default SMS app and pull-back
	 * enabled, else AboutView; without IP calling, the same promo check, then WiFi calling
	 * settings if the carrier allows, else HOSettingsScreen. When false: the promo if API 19 or
	 * later and not the default SMS app, else ConversationLists.
	 */
	public static void launchMainActivity(Context context) {
		// Clears the flag set by onPermissionsPending before leaving activation.
		ServiceActivationUtil.activationInProgress = false;
		AppLog.logWarning("SmartChat:ActivationStartActivity", "launchMainActivity() IxvoliaAppUtils.isWiFiCallingLaunch : "
				+ IxvoliaAppUtils.initialized);
		Intent intentMainScreen = null;
		if (IxvoliaAppUtils.initialized) {
			if (FeaturesUtil.isIPCallingEnabled()) {
				if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp() && RegistrationRulesUtil.isPullBackServiceEnabled()) {
					intentMainScreen = new Intent(context, DefaultSMSAppPromoScreenActivity.class);
					intentMainScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					intentMainScreen = new Intent(context, AboutView.class);
					intentMainScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentMainScreen.putExtra("isDefaultSMSApp", true);
				}
			} else {
				if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp() && RegistrationRulesUtil.isPullBackServiceEnabled()) {
					intentMainScreen = new Intent(context, DefaultSMSAppPromoScreenActivity.class);
					intentMainScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else if (CarrierRules.getInstance().isWifiCallingCapable()) {
					intentMainScreen = new Intent(context, WiFiCallingSettingsScreen.class);
				} else {
					intentMainScreen = new Intent(context, HOSettingsScreen.class);
				}
			}
		} else {
			if (TelephonyUtils.isSdkAtLeast19() && (!TelephonyUtils.isDefaultSmsApp())) {
				intentMainScreen = new Intent(context, DefaultSMSAppPromoScreenActivity.class);
			} else {
				intentMainScreen = new Intent(context, ConversationLists.class);
			}
		}

		if (intentMainScreen != null) {
			// Each choice gets FLAG_ACTIVITY_NEW_TASK because context need not be an activity;
			// setting the flag again on intents that already have it changes nothing.
			intentMainScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppLog.logWarning("SmartChat:ActivationStartActivity", "launchMainActivity() With NewTask");
			try {
				context.startActivity(intentMainScreen);
			} catch (ActivityNotFoundException anf) {
				AppLog.logVerbose("SmartChat:ActivationStartActivity", "startDialerActivity: " + anf);
			}
		}
	}


	/**
	 * Checks the SIM and starts the activation if the check passes.
	 */
	private void checkSimAndStart() {
		// The helper is rebuilt on every start, replacing any earlier one together with its state.
		activationHelper = new CellularActivationHelper(this);
		simHandler = Engine.initPlugins().getStackSettings();
		Intent it = getIntent();
		// Check incomming intent
		if (it != null) {
			AppLog.logWarning("SmartChat:ActivationStartActivity", "intent != null");
			// A sim_changed extra on the launching intent shows the SIM-change alert; the SIM
			// check and activation below still run afterwards.
			boolean simChanged = it.getBooleanExtra("sim_changed",
					false);
			if (simChanged) {
				AppLog.logWarning("SmartChat:ActivationStartActivity", "INTENT_EXTRA_SIM_CHANGED");
				handleSimChange();
			}
		}
		// Show an error if the SIM check fails
		String[] plmnArray = CarrierRules.getInstance().getDefaultPlmnList(this);
		// The SIM is checked against the carrier's default PLMN list; a result of 0 shows the
		// failure alert, any other value goes on to activation.
		if (TelephonyUtils.performSimCheck(TelephonyUtils.SimCheckType.ACTIVATION_SIM_CHECK, plmnArray) == 0)
		{
			displayAlertForSimCheckFailure();
		} else {
			performActivation();
		}
	}

	private void showFragment(BaseActivationFragment fragmentToDisplay, boolean addMyFragmentToBackStack) {
		// Skipped entirely when the activity is finishing, so a late callback cannot commit a
		// screen change onto a closing activity.
		if (!isFinishing()) {
			AppLog.logWarning("SmartChat:ActivationStartActivity", "Activity is not finishing so commit the fragment, simplename: " + fragmentToDisplay.getClass().getSimpleName());
			FragmentTransaction sct = getFragmentManager().beginTransaction();
			// replace removes the current fragment from the container; the simple class name
			// serves as tag and back-stack name, the same name onActivationRequested reads from
			// the top fragment.
			sct.replace(com.sonus.wificalling.R.id.fragment_activation_container, fragmentToDisplay, fragmentToDisplay.getClass().getSimpleName());
			if (addMyFragmentToBackStack) {
				//Add the transaction to backstack so that user can roll back the transaction.
				sct.addToBackStack(fragmentToDisplay.getClass().getSimpleName());
			} else {
				//Don't add the transaction to backstack.
				AppLog.logWarning("SmartChat:ActivationStartActivity", "Fragment not added to backstack");
			}
			// commit returns the back-stack entry id, or a negative value when the transaction was
			// not added to the back stack.
			int id = sct.commit();
			AppLog.logWarning("SmartChat:ActivationStartActivity", "Id of commit (negative number means transaction is not added to backstack) " + id);
		}
	}

	/*------------------------------------------------------------------------------
	* Method: performActivation
	* Description: checks the preference and starts activation
	* Returns: void
	*-----------------------------------------------------------------------------*/
	public void performActivation() {
		AppLog.logWarning("SmartChat:ActivationStartActivity", "performActivation isEngineStarted: " + Engine.initPlugins().isStarted());

		// The engine is started on the thread pool without waiting, so the mode handlers below can
		// run while it is still starting.
		if (!Engine.initPlugins().isStarted()) {
			//If the Engine was not running then Start it
			new EngineStartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// Mode dispatch: AOI goes straight to internet activation, AOC and any unrecognised mode
		// show progress and start cellular activation, and COMBO inspects the network first.
		String prefAcMode = PrefsConfig.Activation.getPreferredActivationMode();

		if (prefAcMode.equals("AOI")) {
			AppLog.logWarning("SmartChat:ActivationStartActivity", "PREFERRED_ACTIVATION_MODE is AOI_ONLY");
			handleAOIModeActivation();
		} else if (prefAcMode.equals("AOC")) {
			AppLog.logWarning("SmartChat:ActivationStartActivity", "PREFERRED_ACTIVATION_MODE is AOC_ONLY");
			uiHandler.sendMessage(uiHandler
					.obtainMessage(1));
			handleAOCModeActivation();
		} else if (prefAcMode.equals("COMBO")) {
			AppLog.logWarning("SmartChat:ActivationStartActivity", "PREFERRED_ACTIVATION_MODE is COMBO");
			handleComboModeActivation();
		} else {
			AppLog.logWarning("SmartChat:ActivationStartActivity", "PREFERRED_ACTIVATION_MODE is COMBO2");
			uiHandler.sendMessage(uiHandler
					.obtainMessage(1));
			handleAOCModeActivation();
		}
	}

	/*------------------------------------------------------------------------------
	 * Method:  handleComboModeActivation
	 * Description: If WiFi is connected, resolves the cellular host name and
	 * then based on the result starts activation over Trusted AP or Cellular. Else starts cellular activation.
	 * Returns: void
	 *-----------------------------------------------------------------------------*/
	public void handleComboModeActivation() {
		AppLog.logWarning("SmartChat:ActivationStartActivity", "Enter handleComboModeActivation");
		// Without WiFi, cellular is the only choice. With WiFi the cellular host name is resolved
		// off the UI thread by HostnameCheckTask, whose result chooses trusted AP or cellular.
		if (!NetworkUtils.isWifiConnected()) {
			AppLog.logWarning("SmartChat:ActivationStartActivity", "Combo. Wifi is not connected");
			uiHandler.sendMessage(uiHandler
					.obtainMessage(1));
			handleAOCModeActivation();
		} else {
			AppLog.logWarning("SmartChat:ActivationStartActivity", "Combo. Wifi connected");
			String strHostname = TelephonyUtils.getCellularHostName();
			HostnameCheckTask hTask = new HostnameCheckTask();
			hTask.execute(strHostname);
		}
	}

	/*------------------------------------------------------------------------------
	 * Method: handleTrustedAPModeActivation
	 * Description: Triggers Trusted AP Activation
	 * Returns:void
	 *-----------------------------------------------------------------------------*/
	public void handleTrustedAPModeActivation() {
		AppLog.logWarning("SmartChat:ActivationStartActivity", "Enter handleTrustedAPModeActivation");
		// Set Activation as TrustedAp
		activationPrefs.putStringFlag("CURRENT_ACTIVATION_MODE",
				"TRUSTEDAP", true);
		// TRUSTEDAP is recorded before the request task is built; a null task means nothing is
		// sent.
		retryTask = activationHelper.createRequestTask();
		if (retryTask != null) {
			retryTask.execute();
		}
	}

	/*------------------------------------------------------------------------------
	 * Method: handleAOIModeActivation
	 * Description: Start AOI flow
	 * Returns: void
	 *-----------------------------------------------------------------------------*/
	public void handleAOIModeActivation() {
		AppLog.logWarning("SmartChat:ActivationStartActivity", "Enter handleAOIModeActivation");
		// Set Activation Mode As Inet
		activationPrefs.putStringFlag("CURRENT_ACTIVATION_MODE",
				"INET", true);
		// Start Inet Activation
		// Check the Provisioning Mode
        if (PrefsConfig.Activation.getProvisioningMode().equalsIgnoreCase("PRE-PROVISIONING")) {
			if (PrefsConfig.Activation.isAlternateNumberEnabled()) {
				startSerActAlternateNumActivity();
			} else {
				AppLog.logWarning("SmartChat:ActivationStartActivity", " provisioning is pre. ByPass NumberVerification");
				ServiceActivationNumberVerificationFragment verificationFragment = ServiceActivationNumberVerificationFragment.newInstance();
				Bundle args = new Bundle();
				preProvisionTriggered = true;
				args.putBoolean("is_preprovision", true);
				verificationFragment.setArguments(args);
				showFragment(verificationFragment, true);
			}
		} else {
			// Start Ser Act Num Activity Activity
			startSerActNumVerActivity();
		}
	}

	/*------------------------------------------------------------------------------
	 * Method:handleAOCModeActivation
	 * Description: Sets Current Activation to AOC and triggers the activation.
	 * Returns: void
	 *-----------------------------------------------------------------------------*/
	public void handleAOCModeActivation() {
		AppLog.logWarning("SmartChat:ActivationStartActivity", "Enter handleAOCModeActivation");
		// Set Activation Mode As CELL
		activationPrefs.putStringFlag("CURRENT_ACTIVATION_MODE",
				"CELL", true);
		// Start Cell Activation
		triggerCellularActivation();
	}
	/**
	 * Handles intents delivered to the running instance: a SIM change shows the alert, and an
	 * sms_message bundle is handed to the activation fragment when it is on top; any other top
	 * screen ignores it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppLog.logWarning("SmartChat:ActivationStartActivity", "Enter onNewIntent");
		// Check for change of SIM
		if (intent != null
				&& intent.getBooleanExtra("sim_changed", false)
				) {
			handleSimChange();
		}
		// Check for incoming SMS
		if (intent != null) {
			Bundle bdl = intent.getBundleExtra("sms_message");
			if (bdl != null) {
				Fragment topFragment = getFragmentManager().findFragmentById(com.sonus.wificalling.R.id.fragment_activation_container);
				AppLog.logWarning("SmartChat:ActivationStartActivity", "onNewIntent topFragmentTag : " + topFragment.getClass().getSimpleName());
				if (topFragment instanceof ServiceActivationFragment) {
					((ServiceActivationFragment) topFragment).handleNewIntent(intent);
				}
			}
		}
	}

	/**
	 * Closes the conversation list screens and shows the SIM-not-activated alert.
	 */
	private void handleSimChange() {
		AppLog.logWarning("SmartChat:ActivationStartActivity", "Enter handleSimChange");
		if (simHandler != null) {
			simHandler.isActive();
		}
		ConversationLists.finishConversationLists(this);
		displayAlertForSimChange();
	}

	private void displayAlertForSimChange() {
		AppLog.logWarning("SmartChat:ActivationStartActivity", "Enter displayAlertForSimChange");
		// Skipped when finishing; OK only dismisses and clears simChangeDialog and does not
		// restart activation.
		if (!isFinishing()) {
			simChangeDialog = (AlertDialog) DialogFactory
					.createPositiveButtonDialog(this,
							R.string.alert_message_sim_not_activated,
							new OnClickListener() {
								public void onClick(View v) {
									AppLog.logWarning(
											"SmartChat:ActivationStartActivity",
											"Acmetel: displayAlertForSimChange on OK");
									if (simChangeDialog != null) {
										simChangeDialog.dismiss();
										simChangeDialog = null;
									}
								}
							}, R.string.alert_title_sim_not_activated,
							android.R.drawable.ic_dialog_alert,
							R.string.ok_button);
			simChangeDialog.show();
		}
	}

	private void displayAlertForSimCheckFailure() {
		AppLog.logWarning("SmartChat:ActivationStartActivity",
				"Enter displayAlertForSimCheck Failure");
		// The failure is reported to SimCheckUtil even when the activity is finishing and no alert
		// is shown.
		SimCheckUtil.onSimCheckFailed();
		if (!isFinishing()) {
			// Dismiss Progress Dialog before showing Error
			uiHandler.sendMessage(uiHandler
					.obtainMessage(2));

			OnClickListener listener = new OnClickListener() {
				public void onClick(View v) {
					activeDialog.dismiss();
				}
			};
			// The text is a carrier-specific string resource formatted with the carrier name; OK
			// only dismisses, leaving the current screen in place.
			activeDialog = (AlertDialog) DialogFactory.createPositiveButtonTextDialog(ActivationStartActivity.this, getString(
					CarrierStringResources.getInstance(AppContext.getContext()).getSimCheckFailureMessageId(),
					PrefsConfig.Activation.getCarrierName()),
					listener, R.string.alert_title_activation_error_http, android.R.drawable.ic_dialog_alert, R.string.ok_button);
			activeDialog.show();
			// Set so that a success code arriving after this alert does not start the response
			// task.
			activationFailed = true;
		}
	}

	@Override
	protected void onDestroy() {
		AppLog.logWarning("SmartChat:ActivationStartActivity", "onDestroy");
		super.onDestroy();
		// Both dialogs the activity owns are dismissed so no window stays tied to the destroyed
		// activity, then the receiver is unregistered; an exception while unregistering is logged
		// and the flag still cleared.
		preProvisionTriggered = false;
		if (simChangeDialog != null) {
			simChangeDialog.dismiss();
			simChangeDialog = null;
		}
		if (activeDialog != null) {
			activeDialog.dismiss();
			activeDialog = null;
		}
		if (receiverRegistered) {
			try {
				unregisterReceiver(finishReceiver);
				receiverRegistered = false;
			} catch (Exception ex) {
				AppLog.logException("SmartChat:ActivationStartActivity", "Exception: ", ex);
				receiverRegistered = false;
			}
		}
		AppLog.logWarning("SmartChat:ActivationStartActivity", "onDestroy done");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any non-null menu item opens AboutView, and the default handling still runs afterwards.
		if (item != null) {
			startActivity(new Intent(this, AboutView.class));
		}
		return super.onOptionsItemSelected(item);
	}

	private void startSerActNumVerActivity() {
		AppLog.logWarning("SmartChat:ActivationStartActivity", "startSerActNumVerActivity()");
		// Cleared because this is the ordinary verification path; start_dialer from the launching
		// intent is forwarded as a fragment argument only when it is true.
		preProvisionTriggered = false;
		ServiceActivationNumberVerificationFragment verificationFragment = ServiceActivationNumberVerificationFragment.newInstance();
		if (getIntent() != null && getIntent().getBooleanExtra("start_dialer", false)) {
			//pass the extra to the fragment
			AppLog.logWarning("SmartChat:ActivationStartActivity", "Setting INTENT_EXTRA_START_DIALER true");
			Bundle args = new Bundle();
			args.putBoolean("start_dialer", true);
			verificationFragment.setArguments(args);
		}
		showFragment(verificationFragment, true);
	}

	/**
	 * Same as startSerActNumVerActivity but for the alternate-number screen, and
	 * preProvisionTriggered is left unchanged.
	 */
	private void startSerActAlternateNumActivity() {
		AppLog.logWarning("SmartChat:ActivationStartActivity", "startSerActAlternateNumActivity()");
		ServiceActivationAltNumberFragment serActAltNoFragment = ServiceActivationAltNumberFragment.newInstance();
		if (getIntent() != null && getIntent().getBooleanExtra("start_dialer", false)) {
			//pass the extra to the fragment
			AppLog.logWarning("SmartChat:ActivationStartActivity", "Setting INTENT_EXTRA_START_DIALER true");
			Bundle args = new Bundle();
			args.putBoolean("start_dialer", true);
			serActAltNoFragment.setArguments(args);
		}
		showFragment(serActAltNoFragment, true);
	}

	/*------------------------------------------------------------------------------
	 * Method: triggerCellularActivation
	 * Description: Starts Activation over Cellular for first time Activation or
	 * Re-Activation.
	 * Returns: void
	 *-----------------------------------------------------------------------------*/
	public void triggerCellularActivation() {
		AppLog.logWarning("SmartChat:ActivationStartActivity", "triggerCellularActivation()");
		// Dismissing the previous alert to show Progress Dialog
		if (activeDialog != null && activeDialog.isShowing()) {
			activeDialog.dismiss();
		}
		// Nothing happens unless the carrier rules allow it. Engine phase 2 is started only when
		// it is neither starting nor started, so repeated triggers do not launch it twice; then
		// the helper requests connectivity with the pre-API-21 or the API 21 and later method.
		if (CarrierRules.getInstance().isAlwaysEnabled()) {
			if (!(Engine.initPlugins().isPhase2Starting() || Engine.initPlugins().isPhase2Started())) {
				startEnginePhase2Service();
			}
			// Reset so the success of this new attempt can start the response task.
			activationFailed = false;
			// Check for Android API Version
			if (!TelephonyUtils.isSdkAtLeast21()) {
				activationHelper.triggerCdConnectivity();
			} else {
				activationHelper.triggerCdConnectivityLollipop();
			}
		}
	}

	/**
	 * The intent names NgnWorkerService explicitly and is started through
	 * GlobalBroadcastReceiver.startWorkerService rather than directly.
	 */
	private void startEnginePhase2Service() {
		Intent serviceIntent = new Intent("com.selnevan.ello.ACTION_START_ENGINE_PHASE2_INTENT");
		serviceIntent.setClass(this, NgnWorkerService.class);
		/* Start with Global Broadcast Receiver for WorkerService launch*/
		GlobalBroadcastReceiver.startWorkerService(this, serviceIntent);
	}

	/**
	 * Every progress-dialog change goes through message 1 (show) or 2 (dismiss). Dismissing keeps
	 * the reference, so a later 2 dismisses the same dialog again, which has no further effect.
	 */
	public final Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					AppLog.logWarning("SmartChat:ActivationStartActivity", "handleMessage : SHOW_PROGRESS_DIALOG");
					showProgressDialog();
					break;
				case 2:
					AppLog.logWarning("SmartChat:ActivationStartActivity", "handleMessage : DISMISS_PROGRESS_DIALOG");
					if (progressDialog != null) {
						AppLog.logWarning("SmartChat:ActivationStartActivity", "Dismissing progDialog");
						progressDialog.dismiss();
					} else {
						AppLog.logWarning("SmartChat:ActivationStartActivity", "Not dismissing progDialog as it is null");
					}
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};

	/**
	 * Builds a new dialog on each call and replaces the reference, so message 2 acts on the newest
	 * one; display is posted with runOnUiThread, non-cancelable and with the background dimmed.
	 */
	public void showProgressDialog() {
		AppLog.logWarning("SmartChat:ActivationStartActivity", "showProgressDialog()");
		progressDialog = (AlertDialog) DialogFactory.createProgressDialog(
				this, getString(R.string.progress_dialog_please_wait));
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.setCancelable(false);
					progressDialog.getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					progressDialog.show();
				} else {
					AppLog.logWarning("SmartChat:ActivationStartActivity",
							"progressDialog == null : cannot show progress dialog");
				}
			}
		});
	}

	/**
	 * Marks activation as complete in the engine configuration; it is called only from the
	 * phase-two success branch.
	 */
	private void setActivationStatus() {
		Engine.initPlugins().getConfig().putBoolean("ACTIVATION_STATUS", true);
	}

	/**
	 * Pushes the welcome screen onto the back stack, so the next onActivationRequested sees
	 * ActivationWelcomeFragment on top.
	 */
	private void showWelcomeFragment(Context context) {
		ActivationWelcomeFragment fragmentWelcomeActivate = ActivationWelcomeFragment.newInstance();
		Bundle args = new Bundle();
		String num = "";
		args.putString("number", num);
		fragmentWelcomeActivate.setArguments(args);
		showFragment(fragmentWelcomeActivate, true);
	}

	/**
	 * Broadcasts the action finishReceiver listens for, so every receiver registered for it, this
	 * activity included, finishes. Always returns true.
	 */
	public static boolean sendFinishBroadcast(Context context) {
		AppLog.logWarning("SmartChat:ActivationStartActivity", "Enter done");
		Intent finishfragment = new Intent(
				"com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_START");
		context.sendBroadcast(finishfragment);
		return true;
	}

	@Override
	protected void onResume() {
		AppLog.logWarning("SmartChat:ActivationStartActivity", "Enter onResume context: " + getBaseContext());
		super.onResume();
	}

	@Override
	protected void onPause() {
		AppLog.logWarning("SmartChat:ActivationStartActivity", "Enter onPause context: " + getBaseContext());
		super.onPause();
	}

	/**
	 * Resolves the cellular host name off the UI thread. onPreExecute shows progress, and
	 * onPostExecute, back on the UI thread, chooses trusted-AP activation for any non-null result
	 * and cellular activation when resolution returned null.
	 */
	private class HostnameCheckTask extends AsyncTask<String, Object, String> {

		@Override
		protected void onPreExecute() {
			uiHandler.sendMessage(
					uiHandler.obtainMessage(1));
		}

		/**
		 * Resolve the host in the background without blocking the UI thread
		 */
		@Override
		protected String doInBackground(String... params) {
			String ip = "";
			String hostname = params[0];
			AppLog.logWarning("SmartChat:ActivationStartActivity", "hostname : " + hostname);
			ip = TelephonyUtils.resolveHostAddress(hostname);
			return ip;
		}

		@Override
		protected void onPostExecute(String result) {
			AppLog.logWarning("SmartChat:ActivationStartActivity", "result : " + result);
			if (result != null) {
				handleTrustedAPModeActivation();
			} else {
				handleAOCModeActivation();
			}
		}
	}

	/**
	 * Runs the blocking engine start on a worker thread; performActivation does not wait for it to
	 * finish.
	 */
	class EngineStartTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... args) {
			// start Engine Service
			Engine.initPlugins().start();
			return null;
		}
	}

	/**
	 * Checks whether the Huawei protected apps screen is available on the device.
	 *
	 * @return true if an activity handles the protected apps screen
	 */
	private boolean isHuaweiProtectAppsSupported() {
		AppLog.logDebug("SmartChat:ActivationStartActivity", "Enter isHuaweiProtectAppsSupported()");
		Intent intent = new Intent();
		intent.setClassName("com.huawei.systemmanager",
				"com.huawei.systemmanager.optimize.process.ProtectActivity");
		// MATCH_DEFAULT_ONLY limits the query to activities accepting the default category; a
		// non-empty list means the screen can be launched on this device.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return (list != null && list.size() > 0);
	}
}
