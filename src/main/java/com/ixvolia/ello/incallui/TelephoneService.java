/*
 * Runs as an Android service that turns call commands from start intents and from app-internal
 * broadcasts into updates on one CallModeler. onCreate builds the CallModeler, wraps it in a
 * CallCommandHandler and a CallStateMonitor, then registers mSipReceiver, which onDestroy
 * unregisters. onStartCommand and mSipReceiver both post their work to the main looper, so every
 * call-model update runs on the main thread, one after another. While a call is being set up, an
 * RssiReceiver watches Wi-Fi signal, jitter and packet loss and warns once when they cross
 * thresholds. It is removed when CallControl reports no active session.
 * RegistrationRulesUtil.regDeregInProgress is the shared flag that keeps that warning to one per
 * episode.
 */
package com.ixvolia.ello.incallui;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.ello.R;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.ui.ConversationDetailFragment;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.events.EventType;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Owns the call model for as long as the service lives and routes both intent commands and SIP
 * events into it.
 */
public class TelephoneService extends Service {

	private static final String TAG = "SmartChat:TelephoneService";

	/**
	 * Has no members, so a bound client gets only a handle and cannot reach the service instance
	 * through it.
	 */
	public class LocalBinder extends Binder {
	}

	/**
	 * Same binder instance is returned to every client that binds.
	 */
	private final IBinder binder = new LocalBinder();

	/**
	 * Non-null exactly while the receiver is registered; the register and unregister methods use
	 * null as their "registered" flag, so unregisterReceiver is never called on it twice.
	 */
	private RssiReceiver rssiReceiver;

	/**
	 * Holds the CallCommandHandler built over callManager in onCreate; UI notifications in this
	 * class go through the static InCallPresenter.getInstance() instead.
	 */
	private CallCommandHandler inCallPresenter;

	/**
	 * Single call model shared by every intent command and broadcast handler; all call creation,
	 * teardown, hold and video changes go through it.
	 */
	private CallModeler callManager;

	@Override
	public void onCreate() {
		AppLog.logDebug(TAG, "onCreate");
		// Model is built first because the handler and the monitor both take it; the monitor is
		// not kept in a field, and the SIP receiver is registered only after the model exists.
		callManager = new CallModeler();
		inCallPresenter = new CallCommandHandler(this, callManager);
		new CallStateMonitor(this, callManager, inCallPresenter);
		registerForSipEvents2();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
							  final int startId) {
		// Dispatches on the intent action string; session ids default to 0 and numbers to null
		// when their extras are missing.
		AppLog.logDebug("TelephoneService", "Received start id " + startId + ": "
				+ intent);

		// Posting to the main looper makes this method return before any command is handled and
		// serialises commands with mSipReceiver's events, which are posted the same way.
		new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A sticky restart delivers a null intent, which is ignored here.
				if (intent != null) {
					if ("com.ixvolia.ello.incallui.TelephoneService.ACTION_MT_CALL".equals(intent.getAction())) {
						String number = intent.getStringExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER");
						long sessionId = intent.getLongExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID",0);
						boolean isCallWaiting = intent.getBooleanExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_IS_CALL_WAITING", false);
						// A missing or empty number drops the command silently, and the same rule
						// applies to the MO, connected and disconnect actions below.
						if (!TextUtils.isEmpty(number)) {
							makeMtCall(number, sessionId, isCallWaiting);
						}
					} else if ("com.ixvolia.ello.incallui.TelephoneService.ACTION_PLACE_MO_CALL".equals(intent.getAction())) {
						String number = intent.getStringExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER");
						long sessionId = intent.getLongExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID",0);
						if (!TextUtils.isEmpty(number)) {
							placeMoCall(number, sessionId);
						}
					} else if ("com.ixvolia.ello.incallui.TelephoneService.ACTION_CONNECTED_CALL".equals(intent.getAction())) {
						String number = intent.getStringExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER");
						long sessionId = intent.getLongExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", 0);
						if (!TextUtils.isEmpty(number)) {
							placeConnectedCall(number, sessionId);
						}
					} else if ("com.ixvolia.ello.incallui.TelephoneService.ACTION_DISCONNECT_CALL".equals(intent.getAction())) {
						String number = intent.getStringExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER");
						long sessionId = intent.getLongExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", 0);
						if (!TextUtils.isEmpty(number)) {
							disconnectCall(number, sessionId);
						}
					} else if ("com.ixvolia.ello.incallui.TelephoneService.ACTION_CONFERENCE_CALL".equals(intent.getAction())) {
						long sessionId = intent.getLongExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", 0);
						AppLog.logDebug(TAG, "ACTION_CONFERENCE_CALL called, sessionId: " + sessionId );
						// Session id 0, the default when the extra is missing, skips conference
						// handling entirely.
						if (sessionId != 0) {
							boolean conferenceUpdated = intent.getBooleanExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_CONF_UPDATED", false);
							// With EXTRA_CONF_UPDATED true, the number extra names the party
							// removed from an existing conference; false or missing creates the
							// conference for this session.
							if (conferenceUpdated) {
								String numberRemovedConf = intent.getStringExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER");
								updateConferenceCall(sessionId, numberRemovedConf);
							}
							else {
								connectConferenceCall(sessionId);
							}
						}
					} else if ("com.ixvolia.ello.incallui.TelephoneService.ACTION_LINE_BUSY".equals(intent.getAction())) {
						handleLineBusyTimer();
					} else if ("com.ixvolia.ello.incallui.TelephoneService.ACTION_DISCONNECT_ALL_CALLS".equals(intent.getAction())) {
						AppLog.logDebug(TAG, "ACTION_DISCONNECT_ALL_CALLS called");
						handleDisconnectAllCalls();
					} else if ("com.ixvolia.ello.incallui.TelephoneService.ACTION_HANDOVER_STAUS".equals(intent.getAction())) {
						// A missing status extra is forwarded as 0.
						int hoStatus = intent.getIntExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_HO_STATUS", 0);
						notifyHandoverStatus(hoStatus);
					}
				}
			}

		});


		// START_STICKY asks the system to recreate the service after it is killed, with a null
		// intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		AppLog.logDebug(TAG, "onDestroy");

		// Clearing the once-flag lets the next call's quality warning show; the SIP receiver
		// registered in onCreate is removed, and the RSSI receiver is removed only if it is still
		// registered.
		Toast.makeText(this, getString(R.string.toast_telephone_service_stopped), Toast.LENGTH_SHORT).show();
		RegistrationRulesUtil.regDeregInProgress = false;
		this.unregisterReceiver(mSipReceiver);
		unregisterForRSSIChange2();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private void makeMtCall(String number, long sessionId, boolean isCallWaiting) {
		AppLog.logDebug(TAG,"makeMtCall : number : " + number + " sessionId : " + sessionId
				+ " isCallWaiting : " + isCallWaiting );

		// The incoming call is created, and RSSI monitoring started, only when updateMtConfDetail
		// returns true; otherwise the command has no effect.
		if(callManager.updateMtConfDetail(sessionId)) {
			callManager.createIncomingCall(number, sessionId, isCallWaiting);
			registerForRSSIChange2();
		}
	}

	private void placeMoCall(String number, long sessionId) {
		AppLog.logDebug(TAG,"placeMoCall : number : " + number + " sessionId : " + sessionId );
		// Every path that creates a call also starts RSSI monitoring, and registerForRSSIChange2
		// ignores repeat calls while the receiver exists.
		callManager.createOutgoingCall(number, sessionId);
		registerForRSSIChange2();
	}

	private void placeConnectedCall(String number, long sessionId) {
		AppLog.logDebug(TAG,"placeConnectedCall : number : " + number + " sessionId : " + sessionId );
		// Also reached from the CONNECTED SIP event, with the normalised remote number.
		callManager.createConnectedCall(number, sessionId);
		registerForRSSIChange2();
	}

	private void connectConferenceCall(long sessionId) {
		AppLog.logDebug(TAG,"connectConferenceCall : sessionId : " + sessionId );
		callManager.createConferenceCall(sessionId);
	}

	private void updateConferenceCall(long sessionId, String numberRemovedConf) {
		AppLog.logDebug(TAG,"updateConferenceCall : sessionId : " + sessionId + " numberRemovedConf: " + numberRemovedConf);
		callManager.updateConferenceCall(sessionId, numberRemovedConf);
	}

	private void disconnectCall(String number, long sessionId) {
		AppLog.logDebug(TAG,"disconnectCall : number : " + number + " sessionId : " + sessionId );
		callManager.disconnectCall(number, sessionId);
		// Monitoring stops only when no session remains active, so with an active and a held call
		// the first disconnect keeps the receiver running.
		if(!CallControl.isActiveSession2()) {
			unregisterForRSSIChange2();
		}
	}

	private void handleLineBusyTimer() {
		AppLog.logDebug(TAG,"handleLineBusyTimerExpire >> ");
		// Same teardown rule as disconnectCall: RSSI monitoring ends only once CallControl reports
		// no active session.
		callManager.handleLineBusyTimerExpire();
		if(!CallControl.isActiveSession2()) {
			unregisterForRSSIChange2();
		}
	}

	private void showIncomingVideoCall(long sessionId) {
		AppLog.logDebug(TAG,"showIncomingVideoCall : sessionId : " + sessionId );
		// Reached from the CONNECTED and MEDIA_UPDATED path the first time a session is seen as
		// audio/video.
		callManager.showIncomingVideoCall(sessionId);
		registerForRSSIChange2();
	}

	private final BroadcastReceiver mSipReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Requests a garbage collection on the broadcast thread, then posts all handling to
			// the main looper so it interleaves with onStartCommand work.
			Runtime.getRuntime().gc();
			new Handler(context.getMainLooper()).post(new Runnable() {

				public void run() {
					AppLog.logDebug(TAG,"mSipReceiver : onReceive Enter");
					// While a remote test runs, every action this receiver handles is dropped,
					// including registration changes and call events.
					if (RemoteTestUtil.isRemoteTestInProgress()) {
						AppLog.logDebug(TAG,"mSipReceiver : onReceive ignoring events in test mode");
					} else {
						final String action = intent.getAction();
						AppLog.logWarning(TAG,"mSipReceiver onReceive : action : " + action);

						if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED".equals(action)) {
							final NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EVENT_ARGS);
							if (args == null) {
								AppLog.logTrace(TAG, "Invalid event args");
							} else {
								AppLog.logWarning(TAG, "Inside onReceive event type = "+args.getEventType());
								// REGISTRATION_OK clears the once-flag so a later quality drop can
								// warn again; UNREGISTRATION_OK tears down every call and stops
								// RSSI monitoring.
								switch (args.getEventType()) {
									case REGISTRATION_OK:

										RegistrationRulesUtil.regDeregInProgress = false;
										break;
									case UNREGISTRATION_OK:
										handleDisconnectAllCalls();
										break;
									default:
										break;
								}
							}

						} else if (action.equals(NgnInviteEventArgs.ACTION_INVITE)) {
							final NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EVENT_ARGS);
							if (args == null) {
								AppLog.logTrace(TAG, "Invalid event args");
							} else {
								MediaType mediaType = args.getMediaType();
								String phrase = args.getPhrase();
								AppLog.logWarning(TAG, "mediaType : " + mediaType + "args.getEventType() : " + args.getEventType());
								AppLog.logWarning(TAG, "phrase : " + phrase);
								switch(args.getEventType()){

									case INCOMING:
									{
										if (MediaType.isAudioVideoType(mediaType)) {
										}
										break;
									}

									case INPROGRESS:
									{
										if (MediaType.isAudioVideoType(mediaType)) {
										}
										break;
									}

									// Picks the active session id, falling back to the held one
									// when it is 0 or less; the video fragment starts only for an
									// AudioVideo session already flagged videoCall, with call
									// media type set to 1.
									case MEDIA_UPDATING:
									{
										if(CallControl.isActiveSession2()) {
											long sessionId = CallControl.getActiveCallSessionId2();
											if(sessionId <= 0) {
												sessionId = CallControl.getHoldCallSessionId2();
											}

											AppLog.logWarning(TAG, "sessionId : " + sessionId);
											if (sessionId > 0) {
												NgnAVSession sess = NgnAVSession.getSession(sessionId);
												AppLog.logWarning(TAG, "sess.getMediaType() : " + sess.getMediaType());

												Call call = callManager.getCallBySessionId(sessionId);
												AppLog.logWarning(TAG, "sess.isVideoInCallUIShown : " + sess.videoCall);
												if (call != null && sess.getMediaType() == MediaType.AudioVideo && sess.videoCall) {
													call.setCallMediaType(1);
													callManager.startVideoFragment(sessionId, call);
												}
											}
										}
										break;
									}

									// Reconciles the UI with the unchanged media: an Audio session
									// that was showing video stops the fragment, while an
									// AudioVideo session sets call media type 2 and starts the
									// fragment.
									case MEDIA_NOCHANGE:
									{
										if(CallControl.isActiveSession2()) {
											long sessionId = CallControl.getActiveCallSessionId2();
											if(sessionId <= 0) {
												sessionId = CallControl.getHoldCallSessionId2();
											}

											AppLog.logWarning(TAG, "sessionId : " + sessionId);
											if (sessionId > 0) {
												NgnAVSession sess = NgnAVSession.getSession(sessionId);
												AppLog.logWarning(TAG, "sess.getMediaType() : " + sess.getMediaType());
												AppLog.logWarning(TAG, "sess.isVideoInCallUIShown : " + sess.videoCall);
												if (sess.getMediaType() == MediaType.Audio) {
													if (sess.videoCall) {
														callManager.stopVideoFragment(sessionId);
													}
												} else if (sess.getMediaType() == MediaType.AudioVideo) {
													Call call = callManager.getCallBySessionId(sessionId);
													if (call != null) {
														AppLog.logWarning(TAG,"call.getCallMediaType() : " + call.getCallMediaType());
														call.setCallMediaType(2);
														callManager.startVideoFragment(sessionId, call);
													}
												}
											}
										}
										break;
									}

									case CONNECTED:
									case MEDIA_UPDATED:
									{
										// Only CONNECTED records the connected call, using the
										// normalised "remoteUri" extra; MEDIA_UPDATED goes
										// straight to the media reconciliation shared below.
										if(args.getEventType() == EventType.CONNECTED) {
											final long sessionId = args.getSessionId();
											final String msisdn = NumberUtils.normalizeNumber(intent.getStringExtra("remoteUri"));
											AppLog.logWarning(TAG, "msisdn : " + msisdn);

											if (!TextUtils.isEmpty(msisdn)) {
												placeConnectedCall(msisdn, sessionId);
											}
										}

										if(CallControl.isActiveSession2()) {
											long sessionId = CallControl.getActiveCallSessionId2();
											if(sessionId <= 0) {
												sessionId = CallControl.getHoldCallSessionId2();
											}

											AppLog.logWarning(TAG, "sessionId : " + sessionId);
											if (sessionId > 0) {
												NgnAVSession sess = NgnAVSession.getSession(sessionId);
												AppLog.logWarning(TAG, "sess.isMTVoiceCall : " + sess.incomingCall);
												AppLog.logWarning(TAG, "sess.getMediaType() : " + sess.getMediaType());

												Call call = callManager.getCallBySessionId(sessionId);

												if(call != null) {
													AppLog.logWarning(TAG,"call.getCallMediaType() : " + call.getCallMediaType());
													AppLog.logWarning(TAG,"sess.isVideoInCallUIShown : " + sess.videoCall);
													// The first audio/video event for a session sets
													// videoCall and shows the incoming-video screen,
													// which also registers RSSI monitoring; later events
													// restart the fragment with media type 2 unless the
													// call's media type is already 1.
													if (sess.getMediaType() == MediaType.AudioVideo) {
														if (!sess.videoCall) {
															sess.videoCall = true;
															showIncomingVideoCall(sessionId);
														} else {
															if (call.getCallMediaType() != 1) {
																call.setCallMediaType(2);
																callManager.startVideoFragment(sessionId, call);
															}
														}
													} else if (sess.getMediaType() == MediaType.Audio && ((sess.incomingCall) || phrase.contains("incoming"))) {
														if (sess.videoCall) {
															// Downgrade the video session off the main thread
															new Thread(new Runnable() {
																@Override
																public void run() {
																	sess.demoteVideoCallReqAccept();
																}
															}).start();
															callManager.stopVideoFragment(sessionId);
														}
													} else if (sess.getMediaType() == MediaType.Audio	&& sess.videoCall) {
														callManager.stopVideoFragment(sessionId);
													}
												}
												else {
													AppLog.logTrace(TAG, "call is getting null when MEDIA_UPDATED invoked");
												}
											}
										}
										break;
									}

									// All of this runs only while CallControl still reports an
									// active session. For audio/video events with a session count
									// of 1 or less, it stops all five tones and clears the
									// once-flag. A pending add-call is then dialled, and any shown
									// video fragment for the chosen session is stopped.
									case TERMWAIT:
									case TERMINATED:
									{
										if(CallControl.isActiveSession2()) {
											long sessionId = CallControl.getActiveCallSessionId2();
											if (sessionId <= 0) {
												sessionId = CallControl.getHoldCallSessionId2();
											}

											AppLog.logWarning(TAG, "sessionId : " + sessionId);
											if (MediaType.isAudioVideoType(mediaType)) {
												if (NgnAVSession.getSessionCount() <= 1) {
													RegistrationRulesUtil.regDeregInProgress = false;
													Engine.initPlugins().getPresenceSettings().stopRingTone();
													Engine.initPlugins().getPresenceSettings().stopRingBackTone();
													Engine.initPlugins().getPresenceSettings().stopConnectingTone();
													Engine.initPlugins().getPresenceSettings().stopCallWaitingTone();
													Engine.initPlugins().getPresenceSettings().stopBusyTone();
												}

												if(AppLibRegistry.getAppInstance().hasPendingAddCall()){
													triggerAddCall();
												}
											}

											if (sessionId > 0) {
												NgnAVSession sess = NgnAVSession.getSession(sessionId);
												if (sess != null && sess.videoCall) {
													callManager.stopVideoFragment(sessionId);
												}
											}
										}

										break;
									}

									// The call is marked held in the model before a pending
									// add-call is dialled, so the new call is placed only after
									// the hold is confirmed; the UI then shows the held state.
									case LOCAL_HOLD_OK:
									{
										InCallPresenter.getInstance().notifyLocalMuteChanged(true);
										AppLog.logWarning(TAG, "mHoldButton enableHold LOCAL_HOLD_OK");
										placeCallOnHold(args.getSessionId());
										if(AppLibRegistry.getAppInstance().hasPendingAddCall()){
											triggerAddCall();
										}
										InCallPresenter.getInstance().notifyVisibilityChanged(true);
										InCallPresenter.getInstance().setLocalHold(true);
										break;
									}

									// The model is restored to its pre-hold state, yet a pending
									// add-call is still dialled.
									case LOCAL_HOLD_NOK:
									{
										InCallPresenter.getInstance().notifyLocalMuteChanged(true);
										AppLog.logWarning(TAG, "mHoldButton enableHold LOCAL_HOLD_NOK");
										resumeCallStateOnHoldFailure(args.getSessionId());
										if(AppLibRegistry.getAppInstance().hasPendingAddCall()){
											triggerAddCall();
										}
										break;
									}

									// The hold indicator is hidden only when neither remote hold
									// nor local mute is in effect. With a USSD call or a running
									// conference test and a pending add-call, the foreground call
									// is put back on hold unless its state is 8 or its session id
									// is 0 or less.
									case LOCAL_RESUME_OK:
									{
										InCallPresenter.getInstance().notifyVisibilityChanged(true);
										InCallPresenter.getInstance().notifyLocalMuteChanged(false);
										AppLog.logWarning(TAG, "mHoldButton Local resume is success for swap call or multiCall Session or single call.");
										callManager.notifyMuteStatusToInCallUI();
										InCallPresenter.getInstance().setLocalHold(false);
										if(!InCallPresenter.getInstance().isRemoteHold() && !InCallPresenter.getInstance().isLocalMute()){
											InCallPresenter.getInstance().notifyVisibilityChanged(false);
										}
										if(CallControl.ussdCall || RemoteTestUtil.isConferenceCallRunning()) {
											if(AppLibRegistry.getAppInstance().hasPendingAddCall()){
												Call call = callManager.getCurrentForegroundCall(1);
												if(call.getState() != 8) {
													if (call.getSessionId() > 0) {
														if (!CallControl.holdCall2(call.getSessionId(), true)) {
															AppLog.logWarning(TAG, "hold fail");
														}
													}
												}
											}
										}
										break;
									}

									// A failed resume is treated as the call staying held: the
									// model and the UI are set to local hold again.
									case LOCAL_RESUME_NOK:
									{
										InCallPresenter.getInstance().notifyVisibilityChanged(false);
										AppLog.logWarning(TAG, "mHoldButton Local resume is failed for swap call or multiCall Session or single call.");
										InCallPresenter.getInstance().notifyLocalMuteChanged(true);
										placeCallOnHold(args.getSessionId());
										InCallPresenter.getInstance().notifyVisibilityChanged(true);
										InCallPresenter.getInstance().setLocalHold(true);
										if (MediaType.isAudioVideoType(mediaType)) {
										}
										break;
									}

									// Remote hold only updates the presenter; local mute and local
									// hold are checked again when the remote side resumes.
									case REMOTE_HOLD:
									{
										InCallPresenter.getInstance().setRemoteHold(true);
										InCallPresenter.getInstance().notifyVisibilityChanged(true);
										if (MediaType.isAudioVideoType(mediaType)) {

										}
										break;
									}

									case REMOTE_RESUME:
									{
										InCallPresenter.getInstance().setRemoteHold(false);
										// The indicator is hidden only if the call is not also
										// locally held or muted.
										if(!InCallPresenter.getInstance().isLocalHold() &&  !InCallPresenter.getInstance().isLocalMute()){
											InCallPresenter.getInstance().notifyVisibilityChanged(false);
										}
										if (MediaType.isAudioVideoType(mediaType)) {
										}
										break;
									}

									default:
										break;

								}
							}


						} else if(action.equals("com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC")){
							// The same once-per-episode tone and toast as RssiReceiver, followed
							// by an automatic handover with argument 0 when the auto-handover
							// preference is on, whether or not a call is active.
							AppLog.logDebug(TAG," INTENT_TRIGGER_HANDOUT_AUTOMATIC");

							if (CallControl.isActiveSession2() && !RegistrationRulesUtil.regDeregInProgress) {
								AppLog.logDebug(TAG,"Call is Active and Toast is displayed for first time");

								AppLog.logWarning(TAG,"isBeepToneDisabled(): " + PrefsConfig.CallDisplay.CallTones.isBeepToneDisabled());
								if (!PrefsConfig.CallDisplay.CallTones.isBeepToneDisabled()) {
									ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
									toneGenerator.startTone(27);
								}
								Toast toast = Toast.makeText(AppContext.getContext(), SmartChatApplication.getInstance().getResources().getString(R.string.str_call_drop), Toast.LENGTH_LONG);
								toast.show();
								RegistrationRulesUtil.regDeregInProgress = true;
								AppLog.logDebug(TAG,"Toast/Tone is not displayed for first time");
							}

							if(PrefsConfig.WifiCalling.WifiCallingPrefs.HandoverAuto.isHandoverAuto())	{
								callManager.handoverCall(0);
							}

						} else if (action.equals("com.ixvolia.incallui.LAUNCH_CDV")) {
							String number = intent.getStringExtra("number");
							AppLog.logDebug(TAG,"number : " + number);

							// The conversation detail screen opens only when no call session is
							// active, so it never covers an ongoing call.
							if (!CallControl.isActiveSession2()) {
								showConversationDetailScreen(context, number);
							}
						}
					}
				}
			});
		}
	};

	/**
	 * Warns when Wi-Fi quality drops during a call. It fires if RSSI is below the handover
	 * threshold, or if average jitter or packet loss is above its threshold, and the handout
	 * status is not CallControl.MODE_ONE. For example, RSSI -80 with a threshold of -75 fires even
	 * when jitter and loss are under their limits.
	 */
	private class RssiReceiver extends BroadcastReceiver {
		public void onReceive(Context c, Intent intent) {
			// With no WifiManager or connection info, RSSI stays at -199, which is below any
			// handover threshold above -199 and so counts as a weak signal.
			int rssi = -199;
			int iRSSI;
			final int pkLossThreshold = PrefsConfig.Handover.HandoverStatus.getHandoutPacketLossThreshold();
			final double jitterThreshold = PrefsConfig.Handover.HandoverStatus.getHandoutJitterThreshold();
			WifiManager wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
			if (null != wifiManager && null != wifiManager.getConnectionInfo()) {
				rssi = wifiManager.getConnectionInfo().getRssi();
			}
			iRSSI = rssi;
			int rssiPref = RegistrationRulesUtil.getRoveOutThreshold();
			int hoRSSIPref = HandoverUtil.getAutoHandoverThreshold();

			final int hoStatus = PrefsConfig.Handover.HandoverStatus.getHandoutStatus();

			AppLog.logWarning(TAG, "iRSSI : " + iRSSI + " rssiPref : " + rssiPref + "hoRSSIPref: " + hoRSSIPref + "hoStatus: "+hoStatus);

			int avgPkLoss = RegistrationRulesUtil.computeAvgPkLoss();
			int avgJitter = RegistrationRulesUtil.computeAvgJitter();

			AppLog.logWarning(TAG, "iRSSI : " + iRSSI + " hoRSSIPref : " + hoRSSIPref + " avgJitterPercentage: " + avgJitter + " jitterThreshold: " + jitterThreshold+
					" avgPkLossPercentage: " + avgPkLoss + " pkLossThreshold: " + pkLossThreshold);

			if (((iRSSI < hoRSSIPref) || (avgJitter > jitterThreshold) || (avgPkLoss > pkLossThreshold))	&& (hoStatus != CallControl.MODE_ONE)) {

				AppLog.logWarning(TAG,"isTone Played : " + RegistrationRulesUtil.regDeregInProgress);
				// Shows the warning only once until regDeregInProgress is cleared by registration
				// success, call end or service destroy; setting the flag here also blocks the
				// TRIGGER_HANDOUT_AUTOMATIC warning.
				if (CallControl.isActiveSession2() && !RegistrationRulesUtil.regDeregInProgress) {
					AppLog.logDebug(TAG, "Call is Active and Toast is displayed for first time");

					AppLog.logWarning(TAG, "isBeepToneDisabled(): " + PrefsConfig.CallDisplay.CallTones.isBeepToneDisabled());
					if (!PrefsConfig.CallDisplay.CallTones.isBeepToneDisabled()) {
						ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
						toneGenerator.startTone(27);
					}
					Toast toast = Toast.makeText(AppContext.getContext(), SmartChatApplication.getInstance().getResources().getString(R.string.str_call_drop), Toast.LENGTH_LONG);
					toast.show();
					RegistrationRulesUtil.regDeregInProgress = true;
				} else {
					AppLog.logDebug(TAG, "Call is InActive or Toast/Tone is not displayed for first time");
				}
			}
		}
	}

	/**
	 * Idempotent: a second registration while the receiver exists only logs, so call-creation
	 * paths can call it freely.
	 */
	private void registerForRSSIChange2() {
		AppLog.logDebug(TAG, "registerForRSSIChange()");
		if(rssiReceiver == null) {
			rssiReceiver = new RssiReceiver();
			registerReceiver(rssiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
		}
		else {
			AppLog.logWarning(TAG, "registerForRSSIChange(): Already registered");
		}
	}

	/**
	 * UNregister for RSSI Change
	 */
	private void unregisterForRSSIChange2() {
		AppLog.logDebug(TAG, "unregisterForRSSIChange()");

		// A no-op when the receiver is not registered, so teardown paths may call it more than
		// once.
		if(rssiReceiver != null) {
			unregisterReceiver(rssiReceiver);
			rssiReceiver = null;
		}
	}

	/**
	 * Listens for four actions. From API 33 the receiver is registered as not exported, so
	 * broadcasts from other apps do not reach it.
	 */
	private void registerForSipEvents2(){
		AppLog.logDebug(TAG, "registerForSipEvents()");
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
		intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE);
		intentFilter.addAction("com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC");
		intentFilter.addAction("com.ixvolia.incallui.LAUNCH_CDV");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(mSipReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(mSipReceiver, intentFilter);
		}
	}

	private void triggerAddCall() {
		AppLog.logDebug(TAG, "TriggerAddCall");
		// In the USSD branch, the flag is cleared before dialling and the conference factory URI
		// is dialled only if the dialing call from getDialingCall(2) is still dialing. Otherwise
		// the call from getDialingCall(5) dials its own number. Each branch stores the new session
		// id from makeCall2 on the Call.
		if(CallControl.ussdCall) {
			Call ussdcall = callManager.getDialingCall(2);
			CallControl.ussdCall = false;
			if(ussdcall != null) {
				if (ussdcall.isDialing()) {
					ussdcall.setSessionId(CallControl.makeCall2(callManager.getConferenceFactUri(), MediaType.Audio, 2, false));
				}
			}
		}
		else {
			Call call = callManager.getDialingCall(5);
			if(call != null) {
				call.setSessionId(CallControl.makeCall2(call.getNumber(), MediaType.Audio, 2, false));
			}
		}
		AppLog.logDebug(TAG, "Exit TriggerAddCall");
	}

	/**
	 * Delegates to the model when a local hold succeeds or a resume fails.
	 */
	private void placeCallOnHold(long id) {
		AppLog.logDebug(TAG, "Enter placeCallOnHold id: " + id);
		callManager.placeCallOnHold(id);
	}

	/**
	 * Delegates to the model to undo the hold state after the engine refuses a hold.
	 */
	private void resumeCallStateOnHoldFailure(long id) {
		AppLog.logDebug(TAG, "Enter resumeCallStateOnHoldFailure id: " + id);
		callManager.resumeCallOnHoldFailure(id);
	}

	/**
	 * Public teardown used for unregistration and ACTION_DISCONNECT_ALL_CALLS; it first stops all
	 * five tones whenever a session is active.
	 */
	public void handleDisconnectAllCalls() {
		AppLog.logDebug(TAG, "Enter handleDisconnectAllCalls");

		if(CallControl.isActiveSession2()) {
			Engine.initPlugins().getPresenceSettings().stopRingTone();
			Engine.initPlugins().getPresenceSettings().stopRingBackTone();
			Engine.initPlugins().getPresenceSettings().stopConnectingTone();
			Engine.initPlugins().getPresenceSettings().stopCallWaitingTone();
			Engine.initPlugins().getPresenceSettings().stopBusyTone();

			// With exactly two sessions, both the active and the held call are disconnected. Any
			// other count disconnects only the active one; calls missing from the model are
			// skipped.
			if(NgnAVSession.getSessionCount() == 2) {
				long activeCallId = CallControl.getActiveCallSessionId2();
				long onHoldCallId = CallControl.getHoldCallSessionId2();

				Call activeCall = callManager.getCallBySessionId(activeCallId);
				Call onHoldCall = callManager.getCallBySessionId(onHoldCallId);

				if (activeCall != null) {
					disconnectCall(activeCall.getNumber(), activeCallId);
				}
				if (onHoldCall != null) {
					disconnectCall(onHoldCall.getNumber(), onHoldCallId);
				}
			} else {
				long activeCallId = CallControl.getActiveCallSessionId2();

				Call activeCall = callManager.getCallBySessionId(activeCallId);

				if (activeCall != null) {
					disconnectCall(activeCall.getNumber(), activeCallId);
				}
			}
		} else {
			// With no active session, only the in-call notification is cleared so that a stale
			// notification does not outlive the call.
			AppLog.logTrace(TAG, "This could be the scenario where user revoked permission " +
					"and app is killed by Android system but may be call is hanging around. So need to clear call notification");
			InCallPresenter.getInstance().clearInCallNotification(AppContext.getContext());
		}

		// Runs in every case, covering a receiver left registered because no disconnect removed
		// it.
		unregisterForRSSIChange2();
	}

	private void showConversationDetailScreen(final Context context, String number) {
		AppLog.logWarning(TAG, "showConversationDetailScreen.number : " + number);

		// A contact id of -1 means none was found; only a positive id is passed, otherwise the raw
		// number goes as "contact_number".
		int contactId = -1;
		NgnContact contact = Engine.initPlugins().getCallSettings().findContact(number);

		if(contact != null) {
			contactId = contact.getId();
		}

		AppLog.logWarning(TAG, "contactId : " + contactId);
		try {
			Intent contactDetailsIntent = new Intent(TelephoneService.this, ConversationDetailFragment.class);
			// FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a broadcast context,
			// not an activity.
			contactDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			if (contactId > 0)
				contactDetailsIntent.putExtra("contact_id", contactId);
			else
				contactDetailsIntent.putExtra("contact_number", number);

			context.startActivity(contactDetailsIntent);
		} catch (ActivityNotFoundException e) {
			// A missing activity is logged and otherwise ignored.
			AppLog.logVerbose(TAG, "showConversationDetailScreen : ActivityNotFoundException : " + e.toString());
		}
	}

	private void notifyHandoverStatus(int hoStatus) {
		AppLog.logWarning(TAG,"notifyHandoverStatus >> hoStatus: " + hoStatus);

		// The status value from ACTION_HANDOVER_STAUS, 0 when absent, is passed to the model
		// unchanged.
		callManager.notifyOnHandoverStatus(hoStatus);
	}
}
