/*
 * Shows short-lived dialogs over a transparent or dimmed window, chosen by boolean extras on the
 * launching intent: an MMI error alert, a USSD exchange, a SIM choice for an outgoing call, an
 * emergency-call-over-Wi-Fi prompt, or a reminder about app icons. For USSD, onCreate posts to
 * progressHandler to show a spinner and arm an expiry alarm. eventReceiver then takes broadcast
 * USSD responses, and handleUssdResponse parses their XML and shows either a final dialog or an
 * edit box whose reply sendClickListener sends back over the same session. ussdSessionId is shared
 * by every reply and hang-up path, and a value of 0 turns both off. Dialog buttons other than Send
 * finish the activity.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.XmlParser;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.ussd.MessageType;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;
import com.selnevan.ello.ussd.GsmMmiCodeParser;
import com.selnevan.ello.ussd.UssdResponse;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

public class SCTransparentActivity extends Activity {

	private static final String LOG_TAG = "SmartChat:SCTransparentActivity";
	/**
	 * Broadcast action that only closes the spinner; eventReceiver maps it to
	 * MESSAGE_DISMISS_USSD_PROGRESS.
	 */
	private static final String USSD_PROGRESS_DISMISS = "com.selnevan.ello.DISMISS_USSD_PROGRESS";
	static final String USSD_EXPIRY_TIMER = "com.selnevan.ello.ALARM_USSD_EXPIRY_TIMER";
	/**
	 * Broadcast action carrying a USSD reply in the extras "responseXML", "responseType" and
	 * "com.selnevan.ello.ussd_code"; eventReceiver hands them to handleUssdResponse.
	 */
	static final String USSD_RESPONSE_RECVD = "com.selnevan.ello.USSD_RESPONSE";

	/**
	 * The dialog currently on screen: the MMI alert, SIM chooser, reminder, USSD info box or USSD
	 * final dialog, whichever was built last; onPause and onDestroy dismiss it.
	 */
	private AlertDialog alertDialog;

	/**
	 * Set once the receiver is registered so that onDestroy unregisters it only once.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Session of the USSD call, taken from the launch extras; 0 means none, which blocks sending a
	 * reply and skips hanging up.
	 */
	private long ussdSessionId;
	/**
	 * Text the user typed in the USSD info box, read when Send is tapped.
	 */
	private String ussdChoice = null;
	private final int mmiAlertType = 1, simSelectionType = 2,
			emergencyRedirectType = 3;

	static Intent ussdExpiryIntent = new Intent(USSD_EXPIRY_TIMER);
	/**
	 * Built once when the class loads, using AppContext's context, so showUssdProgress can cancel
	 * and re-arm the same expiry alarm each time.
	 */
	private static final PendingIntent ussdExpiryPendingIntent = PendingIntent
			.getBroadcast(AppContext.getContext(), 0, ussdExpiryIntent, 0);
	private EditText ussdEditText;
	private Button ussdSendButton;

	/**
	 * Error codes compared against the parsed USSD response: "1" and "2" show the invalid-MMI
	 * text, "3" shows the unknown-application text.
	 */
	private String ussdErrorCodeOne = "1", ussdErrorCodeTwo = "2",
			unknownApplicationCode = "3";

	/**
	 * Failure code that makes handleUssdResponse hand the dial string back to
	 * RegistrationRulesUtil instead of showing an error.
	 */
	private final short notFoundCode = 404;
	/**
	 * Dial string from the "mmi_msg" extra; only the 404 path in handleUssdResponse reads it.
	 */
	private String phoneNumber = null;

	private ProgressDialog progressDialog;
	private Intent launchIntent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerUssdReceiver();
		AppLog.logWarning(LOG_TAG, "onCreate ");
		launchIntent = getIntent();
		if (launchIntent != null) {
			Bundle extras = launchIntent.getExtras();
			if (extras != null) {
				boolean isMMIAlertMsg = extras
						.getBoolean("is_mmi_alert_msg");
				boolean isSIMSelectionMsg = extras
						.getBoolean("simSelection");
				boolean emergencyCallRedirect = extras
						.getBoolean("emergencyCallRedirect");
				boolean showReminderToMoveAppIcons = extras
						.getBoolean("showReminderToMoveMessagingAppIcons");
				AppLog.logWarning(LOG_TAG,
						"isShowReminderToMoveMessagingAppIcons : "
								+ showReminderToMoveAppIcons);
				AppLog.logWarning(LOG_TAG, "isSIMSelectionMsg : "
						+ isSIMSelectionMsg);
				AppLog.logWarning(LOG_TAG, "isMMIAlertMsg : " + isMMIAlertMsg);
				/*
				 * Add check for ussd
				 */
				boolean isUSSDProgressDialog = extras
						.getBoolean("is_ussd_progress_dialog");
				AppLog.logWarning(LOG_TAG, "isUSSDProgressDialog : "
						+ isUSSDProgressDialog);
				/*
				 * Set the alert dialog for MMI
				 */
				if (isMMIAlertMsg) {
					setTheme(com.sonus.wificalling.R.style.Theme_Transparent);
					alertDialog = (AlertDialog) DialogFactory
							.createPositiveButtonDialog(this,
									extras.getInt("mmi_msg"),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											alertDialog.dismiss();
											SCTransparentActivity.this.finish();
										}
									}, R.string.alert_title_mmi_error, 0,
									R.string.ok_button);
					alertDialog.show();
				} else if (isUSSDProgressDialog) {
					setTheme(com.sonus.wificalling.R.style.Theme_Transparent);
					if (null != extras.getString("mmi_msg")) {
						phoneNumber = extras.getString("mmi_msg");
						AppLog.logWarning(LOG_TAG, "mPhoneNumber : "
								+ phoneNumber);
					}
					// Default 0 leaves the activity with no session to reply on or hang up.
					ussdSessionId = extras.getLong("com.selnevan.ello.ussd_sessionid", 0);
					// Message 1 is MESSAGE_DISPLAY_USSD_PROGRESS; the spinner and expiry alarm are
					// started through the handler like every other USSD step.
					progressHandler.sendMessage(progressHandler.obtainMessage(1));
				} else if (isSIMSelectionMsg) {
					setTheme(com.sonus.wificalling.R.style.Opaque_80percent);
					final String contactNumber = extras
							.getString("contact_number");
					AppLog.logWarning(LOG_TAG, "phoneNumber : " + contactNumber);
					/*
					 * Creating SIM selection dialog, wherein user can select
					 * the SIM.
					 */
					alertDialog = DialogFactory.createSimSelectionDialog(this, contactNumber,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									AppLog.logWarning(LOG_TAG, "sim1Listener");
									/* For MMI commands */
									final String number = contactNumber;
									GsmMmiCodeParser avMmi = GsmMmiCodeParser
											.newFromDialString(number,
													AppContext.getContext(),
													false);
									// A null parser result means the number is an ordinary number,
									// not an MMI code.
									if (avMmi != null) {
										AppLog.logWarning(LOG_TAG,
												"GsmMmiParser is NOT Null, SIM-0 is selected ");
										IxvoliaAppUtils.routeMmiCode(SCTransparentActivity.this, number, avMmi);
										TelephonyUtils.setStoredValue(0);
										alertDialog.dismiss();
										finish();
									} else {
										if (RegistrationRulesUtil.RegResFeatureTags.mmtel
												&& SipService.elloCallAvailable) {
											IxvoliaAppUtils.placeWifiCall(contactNumber);
										} else {
											DeviceManager.getInstance(SCTransparentActivity.this).initiateCall(SCTransparentActivity.this,
													contactNumber, 0);
											TelephonyUtils.rescheduleAlarm(SCTransparentActivity.this);
										}
										TelephonyUtils.setStoredValue(0);
										alertDialog.dismiss();
										finish();
	
									}
								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									AppLog.logWarning(LOG_TAG, "sim2Listener");
	
									/*
									 * A call on SIM0 blocks placing a call
									 * on SIM1
									 */
	
									if (NgnAVSession.getSessionCount() == 1) {
										AppLog.logWarning(LOG_TAG,
												"Cannot place a call on SIM1 while there is a call on SIM0");
	
										Toast.makeText(
												SCTransparentActivity.this,
												getString(R.string.toast_sim2_reject),
												Toast.LENGTH_LONG).show();
										if (alertDialog != null)
											alertDialog.dismiss();
	
										finish();
									} else {
										DeviceManager.getInstance(SCTransparentActivity.this).initiateCall(SCTransparentActivity.this,
												contactNumber, 1);
										TelephonyUtils.rescheduleAlarm(SCTransparentActivity.this);
										TelephonyUtils.setStoredValue(1);
										alertDialog.dismiss();
										finish();
									}
								}
							});
					alertDialog.show();
					alertDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									AppLog.logWarning(LOG_TAG, "onCancel");
									finish();
								}
							});
				} else if (emergencyCallRedirect) {
					// No theme is set in this branch, so the window keeps the activity's declared
					// theme; the layout reused here supplies the title, message and two buttons.
					final String emergencyNumber = extras.getString("contact_number");
					final Dialog mDeleteDialog = new Dialog(SCTransparentActivity.this);
					
					AppLog.logDebug(LOG_TAG,
							"showPopUPForEmergencyRedirect  and Number is " + emergencyNumber);
					
					mDeleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mDeleteDialog.setContentView(com.sonus.wificalling.R.layout.custom_dialog_delete_conversation);

					TextView mText1 = ((TextView) mDeleteDialog.findViewById(com.sonus.wificalling.R.id.mTxt1));
					mText1.setText(getResources().getString(R.string.emergency_call));

					TextView mText2 = ((TextView) mDeleteDialog.findViewById(com.sonus.wificalling.R.id.mTxt2));
					mText2.setText(getResources().getString(R.string.emergency_call_over_wi_fi));

					Button deleteButton = ((Button) mDeleteDialog.findViewById(com.sonus.wificalling.R.id.dialog_delete_btn));
					deleteButton.setText(getResources().getString(R.string.ok));

					Button cancelButton = ((Button) mDeleteDialog.findViewById(com.sonus.wificalling.R.id.dialog_cancel_btn));
					cancelButton.setText(getResources().getString(R.string.cancel_cap));
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
					// Adds a 100-pixel right margin so Cancel sits apart from OK.
					lp.setMargins(0, 0, 100, 0);
					cancelButton.setLayoutParams(lp);

					deleteButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mDeleteDialog.dismiss();
							
							/* route on wifi */
							IxvoliaAppUtils.placeWifiCall(emergencyNumber);
							SCTransparentActivity.this.finish();
						}
					});
					cancelButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mDeleteDialog.dismiss();
							
							SCTransparentActivity.this.finish();
						}
					});
					
					mDeleteDialog.show();
					
				} else if (showReminderToMoveAppIcons) {
					setTheme(com.sonus.wificalling.R.style.Opaque_30percent);
					alertDialog = DialogFactory.createMoveAppIconsReminderDialog(
							SCTransparentActivity.this,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									alertDialog.dismiss();
									SCTransparentActivity.this.finish();
								}
							});
					alertDialog.show();
					alertDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									AppLog.logWarning(LOG_TAG, "onCancel");
									finish();
								}
							});
				}
			}
		}
		IxvoliaAppUtils.setStatusBarColor(SCTransparentActivity.this,
				getResources().getColor(com.sonus.wificalling.R.color.ColorPrimary));
	}
	
	/**
	 * Shows an intermediate USSD prompt with an edit box: the spinner is closed first, Send
	 * replies through sendClickListener, and Cancel or Back hang up the USSD session and finish.
	 */
	private void displayUssdInfoDialog(String ussdString){
		AppLog.logWarning(LOG_TAG, "Enter displayUssdInfoPopUpDialog");
		progressHandler.sendMessage(progressHandler.obtainMessage(MESSAGE_DISMISS_USSD_PROGRESS));
		alertDialog = DialogFactory.createTextAndEditBoxDialog(
				SCTransparentActivity.this,
				ussdString,
				R.string.send,
				R.string.cancel_button, sendClickListener,
				dismissClickListener);

		alertDialog.getWindow().requestFeature(
				Window.FEATURE_NO_TITLE);
		alertDialog.show();
		alertDialog
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface arg0,
							int keyCode, KeyEvent arg2) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_BACK:
								alertDialog.dismiss();
								progressHandler.sendMessage(progressHandler.obtainMessage(MESSAGE_HANGUP_USSD_CALL));
								finish();
								return true;
							default:
								return false;
						}
					}
				});
		ussdEditText = (EditText) alertDialog
				.findViewById(com.sonus.wificalling.R.id.body_text_ussd);

		ussdEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			// Send is enabled only while the box holds text, so an empty reply cannot be tapped
			// through.
			@Override
			public void afterTextChanged(Editable s) {
				if (s == null || s.toString().isEmpty())
					ussdSendButton.setEnabled(false);
				else
					ussdSendButton.setEnabled(true);

			}
		});

		// Looked up after the watcher is attached; the watcher only runs on later edits, by which
		// time this field is set.
		ussdSendButton = (Button) alertDialog
				.findViewById(com.sonus.wificalling.R.id.default_send);
	}
	
	/**
	 * The spinner cannot be cancelled by touch; Back alone closes it, hangs up the session and
	 * finishes.
	 */
	private void showUssdProgress(){
		AppLog.logWarning(LOG_TAG, "Enter displayUSSDProgressBar");
		progressDialog = new ProgressDialog(SCTransparentActivity.this);
		progressDialog
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface arg0,
							int keyCode, KeyEvent arg2) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_BACK:
								progressHandler.sendMessage(progressHandler.obtainMessage(MESSAGE_DISMISS_USSD_PROGRESS));
								progressHandler.sendMessage(progressHandler.obtainMessage(MESSAGE_HANGUP_USSD_CALL));
								finish();
								return true;
	
							default:
								return false;
						}
					}
				});
		progressDialog.setMessage(getString(R.string.str_ussd_progress));// can
																			// localise
																			// this
																			// message
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		progressDialog.show();
		
		// start timer here
		int timeout = (Engine.initPlugins().getConfig().getInt2(
				"NETWORK_SOC_TIMER", NgnConfigKeys.networkSocTimer)) * 2*1000;
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		
		// Any earlier expiry alarm is cancelled first, so each new spinner, such as after a reply
		// is sent, restarts the full countdown.
		am.cancel(ussdExpiryPendingIntent);
		long triggertime = SystemClock.elapsedRealtime() + timeout;
		am.set(AlarmManager.ELAPSED_REALTIME, triggertime, ussdExpiryPendingIntent);
	}

	/**
	 * The field is cleared after dismissal, so repeated dismiss messages do nothing.
	 */
	private void dismissUssdProgress() {
		AppLog.logWarning(LOG_TAG, "Enter dismissUSSDProgressbar");
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	/**
	 * Sends the typed reply on the existing USSD session. Nothing happens when the text is empty
	 * or no session id was passed. When the session lookup fails, only a trace is logged and the
	 * info box stays open.
	 */
	View.OnClickListener sendClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (ussdEditText != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(ussdEditText.getWindowToken(), 0);
				}
						     	   			
						     	   			ussdChoice = ussdEditText.getText()
													.toString();
											AppLog.logWarning(LOG_TAG,
													"onclick Ussd furtherInfo mUssdChoice:: "
															+ ussdChoice + " ussdSessionId: "+ussdSessionId);

											if (ussdChoice == null
													|| ussdChoice.isEmpty()
													|| ussdSessionId == 0) {
												return;
											}

											NgnAVSession avSession = NgnAVSession
													.getSession(ussdSessionId);

											if (avSession != null) {

												if (alertDialog != null) {
													alertDialog.dismiss();
												}

												// The reply is wrapped in USSD XML and copied into a
												// direct buffer for the session's sendInfo call,
												// together with the USSD Info-Package header and
												// content type.
												String body = TelephonyUtils
														.formUSSDXml(ussdChoice);

												byte[] bodyBuf = body.getBytes();
												ByteBuffer xmlBodyBuffer = ByteBuffer
														.allocateDirect(bodyBuf.length);
												xmlBodyBuffer.put(bodyBuf);

												avSession
														.addHeader("Recv-Info", "Recv-Info");
												avSession
														.addHeader(
																"Info-Package",
																"g.3gpp.ussd");
												boolean sendInfoResult = avSession
														.sendInfo(
																xmlBodyBuffer,
																"application/vnd.3gpp.ussd+xml");

												AppLog.logWarning(LOG_TAG,
														"sendListener onclick sendInfoResult: "
																+ sendInfoResult);

												// The spinner is shown again, with a fresh expiry
												// alarm, while the next response from the network is
												// awaited.
												progressHandler
														.sendMessage(progressHandler
																.obtainMessage(MESSAGE_DISPLAY_USSD_PROGRESS));
											} else {
												AppLog.logTrace(LOG_TAG,
														"sendListener onclick avSession is Null ");
											}
				
			}
		}
	};

	/**
	 * Cancel in the info box ends the exchange: the USSD session is hung up before the activity
	 * finishes.
	 */
	View.OnClickListener dismissClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (alertDialog != null) {
				alertDialog.dismiss();
			}
			progressHandler.sendMessage(progressHandler.obtainMessage(MESSAGE_HANGUP_USSD_CALL));
			finish();
		}
	};
	
	@Override
	    protected void onResume() {
		super.onResume();
	}

	private static final int MESSAGE_DISPLAY_USSD_PROGRESS = 1;
	private static final int MESSAGE_DISMISS_USSD_PROGRESS = 2;
	private static final int MESSAGE_HANGUP_USSD_CALL = 3;
	
	/**
	 * Runs USSD steps on the thread that created the activity, in the order they were posted; for
	 * example Back on the spinner queues dismiss, then hang-up, so the dialog closes before the
	 * call ends.
	 */
	private final Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AppLog.logWarning(LOG_TAG,
					"progressDialogHandler called : msg.what : " + msg.what);
		switch(msg.what) {
			case MESSAGE_DISPLAY_USSD_PROGRESS:
				showUssdProgress();
				break;
			case MESSAGE_DISMISS_USSD_PROGRESS:
				dismissUssdProgress();
				break;
			case MESSAGE_HANGUP_USSD_CALL:
				// Reads ussdSessionId at the time the message is handled, not when it was posted.
				hangUpUssdCall(ussdSessionId);
				break;
			default:
				super.handleMessage(msg);
		}

		}
	};

	/**
	 * Shows a final USSD text with one OK button; OK or Back hangs up the USSD session and
	 * finishes. Every terminal result in handleUssdResponse ends here.
	 */
	private void displayUssdByeDialog(String ussdByeResponse){
		AppLog.logWarning(LOG_TAG,
				"enter displayUssdByeResponseDialog ussdByeResponse: "
						+ ussdByeResponse);
		progressHandler.sendMessage(progressHandler.obtainMessage(MESSAGE_DISMISS_USSD_PROGRESS));
		alertDialog = (AlertDialog) DialogFactory
				.createPositiveButtonTextDialog(
						SCTransparentActivity.this, ussdByeResponse,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (alertDialog != null) {
									alertDialog.dismiss();
								}
								progressHandler.sendMessage(progressHandler.obtainMessage(MESSAGE_HANGUP_USSD_CALL));
								finish();
							}
						}, 0, 0, R.string.ok_button);
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0,
					int keyCode, KeyEvent arg2) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if (alertDialog != null) {
							alertDialog.dismiss();
						}
						progressHandler.sendMessage(progressHandler.obtainMessage(MESSAGE_HANGUP_USSD_CALL));
						finish();
						return true;

					default:
						return false;
				}
			}
		});
		alertDialog.show();
	}
	private void registerUssdReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(USSD_PROGRESS_DISMISS);// Action to dismiss USSD
														// progress
		intentFilter.addAction(USSD_RESPONSE_RECVD); // Action to process Ussd
														// response
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(eventReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Below API 33 only senders holding this app's signature-level permission (the app
			// itself) reach this receiver; other apps cannot deliver these actions.
			registerReceiver(eventReceiver, intentFilter,
					getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
		receiverRegistered = true;

	}

	private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions are handled on the main thread but routed through progressHandler, so
			// the dialog work runs after this callback returns.
			final String action = intent.getAction();
			AppLog.logWarning(LOG_TAG,
					"mEventReceiver onReceive : action : " + action);
			if (action.equals(USSD_PROGRESS_DISMISS)) {
				AppLog.logWarning(LOG_TAG,
						"mEventReceiver onReceive : action USSD Dismiss ");
				progressHandler.sendMessage(progressHandler.obtainMessage(MESSAGE_DISMISS_USSD_PROGRESS));

			} else if (action.equals(USSD_RESPONSE_RECVD)) {
				try {
					final String ussdStrResponse = intent
							.getStringExtra("responseXML");
					final short ussdCode = intent.getShortExtra(
							"com.selnevan.ello.ussd_code", (short) 0);
					MessageType ussdResponseType = (MessageType) intent
							.getSerializableExtra("responseType");

					AppLog.logWarning(LOG_TAG,
							"mEventReceiver onReceive : mUssdStrResponse: "
									+ ussdStrResponse + " ussdResponseType: "
									+ ussdResponseType + " mUssdCode: "
									+ ussdCode);
					handleUssdResponse(ussdStrResponse, ussdResponseType,
							ussdCode);
				} catch (Exception ex) {
					AppLog.logVerbose(LOG_TAG,
							"exception in handling USSD response "
									+ ex.getMessage());
					displayUssdByeDialog(getString(R.string.str_invalid_mmi));
				}
			}
		}
	};

	/**
	 * handle all ussd response cases ,identify whether its a error case
	 * and if not ,parse it according to the differrent responses
	 * @param ussdStrResponse: xml for ussd response
	 * @param responseType
	 * @throws Exception
	 */
	private void handleUssdResponse(String ussdStrResponse,MessageType responseType,short ussdCode) throws Exception{
		// Parses the trimmed XML when there is any, then picks a dialog from the response type:
		// Success shows the text or an error message, Intermediate asks the user for a reply, and
		// Failure maps the numeric code. A null type shows nothing. In Success, an error code
		// other than "1", "2" or "3" also shows nothing.
		UssdResponse ussdResponse = null;
		int invalidMMIVal = R.string.str_invalid_mmi;

		if ( ussdStrResponse != null&& !ussdStrResponse.isEmpty()) {
			ussdResponse = XmlParser
							.parseUssdResponseXml(new ByteArrayInputStream(
									ussdStrResponse.trim().getBytes()));

			AppLog.logWarning(LOG_TAG,"ussdresponse.getUssdInfo() : "+ ussdResponse.getUssdString());
			AppLog.logWarning(LOG_TAG,"ussdresponse.getUssdError() : "+ ussdResponse.getErrorCode());
		}
		if (responseType != null) {
			switch (responseType) {
				case Success:

					AppLog.logWarning(LOG_TAG,"handleUSSDResponse Case Success");
					// Text wins over an error code when the parsed response has both.
					if (ussdResponse != null	&& ussdResponse.getUssdString() != null) {
						displayUssdByeDialog(ussdResponse.getUssdString());
					} else if (ussdResponse != null
							&& ussdResponse.getErrorCode() != null) {
						if (ussdResponse.getErrorCode().equals(
								ussdErrorCodeOne)
								|| ussdResponse.getErrorCode().equals(
										ussdErrorCodeTwo)) {
							displayUssdByeDialog(getString(invalidMMIVal));
						} else if (ussdResponse.getErrorCode().equals(
								unknownApplicationCode)) {
							displayUssdByeDialog(getString(R.string.str_unknown_application));
						}
					} else {
						displayUssdByeDialog(getString(invalidMMIVal));
					}
					break;
				case Intermediate:
					AppLog.logWarning(LOG_TAG,"handleUSSDResponse Case Intermediate");
					if(ussdResponse != null && ussdResponse.getUssdString() != null){
						displayUssdInfoDialog(ussdResponse.getUssdString());
					}else{
						displayUssdByeDialog(getString(invalidMMIVal));
					}
					break;

				case Failure:
					AppLog.logWarning(LOG_TAG,"handleUSSDResponse Case Failure mUssdCode: " + ussdCode);
					// Codes 300 to 699 and 903 count as network failures; for example 486 shows
					// the invalid-MMI dialog, and so does 200, which lies outside the range.
					if((ussdCode > 299 && ussdCode <= 699) || ussdCode == 903){
						if(ussdCode == notFoundCode){
							AppLog.logWarning(LOG_TAG,
									"Handle 404 not found response to Invite.Retry USSD command over cellular");
							progressHandler.sendMessage(progressHandler.obtainMessage(MESSAGE_DISMISS_USSD_PROGRESS));
							
							// Without a dial string the 404 path only closes the spinner and
							// leaves the activity open.
							if(phoneNumber != null && !phoneNumber.isEmpty()){
								progressHandler.sendMessage(progressHandler.obtainMessage(MESSAGE_HANGUP_USSD_CALL));
								if (alertDialog != null){
									alertDialog.dismiss();
								}
								
								// The dial string is handed back with true, which the log above
								// describes as retrying the command over cellular; the USSD
								// session has already been queued for hang-up.
								RegistrationRulesUtil
									.onMMICommandProcessingStarted(phoneNumber,
											true);
								finish();
							}
						}else{
							displayUssdByeDialog(getString(invalidMMIVal));
						}
					}else{
						displayUssdByeDialog(getString(invalidMMIVal));
					}
					break;
				}
		}
	}

	@Override
	protected void onDestroy() {

		AppLog.logWarning(LOG_TAG, "onDestroy()");
		super.onDestroy();

		if (receiverRegistered) {
			unregisterReceiver(eventReceiver);
			receiverRegistered = false;
		}

		if (alertDialog != null) {
			alertDialog.dismiss();
		}
	}
	/**
	 * CallControl is called only for a non-zero session id.
	 */
	private void hangUpUssdCall(long mSessionId) {
		AppLog.logWarning(LOG_TAG, "Enter hangUpUSSDCall");

		if (mSessionId != 0) {
			CallControl.hangUpCall3(mSessionId);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		AppLog.logWarning(LOG_TAG, "onPause()");
		if(!TelephonyUtils.isDualSim()){
			progressHandler.sendMessage(progressHandler.obtainMessage(MESSAGE_DISMISS_USSD_PROGRESS));
			progressHandler.sendMessage(progressHandler.obtainMessage(MESSAGE_HANGUP_USSD_CALL));
			if(alertDialog!=null)
				alertDialog.dismiss();
			finish();
		}
	}
}
