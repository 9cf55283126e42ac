package com.ixvolia.ello.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.ello.incallui.CallModeler;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ui.util.CallControl;

import java.util.ArrayList;
import java.util.List;

/**
 * AudioRoutingManager manages all the audio routing.
 */
public class AudioRoutingManager implements BluetoothHeadsetProfileManager.IndicatorListener,
		WiredHeadsetController.WiredHeadsetListener, CallModeler.CallModelerListener {

	/**
	 * Log tag *
	 */
	private static String TAG = "SmartChat:AudioRoutingManager";

	/**
	 * Audio mode. 0 until a mode has been set.
	 */
	private int audioMode = 0;

	/**
	 * Previous audio mode. 0 until a mode has been replaced.
	 */
	private int previousMode = 0;

	/**
	 * Supported Audio modes
	 */
	private int supportedModes = AudioMode.EARPIECE;

	/**
	 * Boolean to override previous mode while resetting
	 */
	private boolean overridePreviousMode = false;

	/**
	 * Application Context
	 */
	private Context context;

	/**
	 * Receiver for monitoring the sco audio state.
	 */
	private final BroadcastReceiver scoReceiver = new ScoAudioStateReceiver();

	/**
	 * Bluetooth updates.
	 */
	private BluetoothHeadsetProfileManager bluetooth;

	/**
	 * For wired headset
	 */
	private WiredHeadsetController wiredHeadset;

	/**
	 * AudioManager to route the audio
	 */
	private AudioManager audioManager;

	/**
	 * Mute updates.
	 */
	private CallModeler callManager;

	/**
	 * Constructor for AudioRoutingManager
	 * 
	 * @param context
	 *            Application Context.
	 */
	public AudioRoutingManager(Context context, CallModeler callManager) {
		this.context = context;
		this.bluetooth = new BluetoothHeadsetProfileManager(context, callManager);

		// This is registered here and removed only in cleanup.
		context.registerReceiver(scoReceiver, new IntentFilter(
				AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
		this.wiredHeadset = new WiredHeadsetController(context);
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.callManager = callManager;

		// Listeners are added only after every field is assigned, so callbacks find the
		// collaborators set.
		this.initialize();

	}

	/**
	 * This method is for setting the variable of mOverridePreviousMode.
	 * 
	 * @param value
	 */
	public void setOverridePreviousMode(boolean value) {
		this.overridePreviousMode = value;
	}

	// -------------------------------------------------------------------------------------------------------------------------
	// AudioRoutingManager api implementation detail methods.
	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * This method sets the audiomode from a call.
	 * 
	 * @param audioMode
	 */
	public void setAudioMode(int audioMode) {

		AppLog.logWarning(TAG, "setAudioMode, AudioMode: " + AudioMode.toString(audioMode)
				+ " mAudioMode: " + AudioMode.toString(this.audioMode));

		long sessionId = getSessionId();

		AppLog.logWarning(TAG, "sessionId: " + sessionId);

		// For an unchanged mode, only the supported modes are rechecked. Listeners hear of it only
		// when those differ, and that update also overwrites previousMode.
		if (audioMode == this.audioMode) {
			AppLog.logWarning(TAG, "setAudioMode, no change in audiomode");
			int oldSupportedModes = this.supportedModes;
			int newSupportedModes = calculateSupportedModes();
			if (newSupportedModes != oldSupportedModes) {
				AppLog.logWarning(TAG, "setAudioMode, change in supported modes");
				// update the listeners.
				updateAudioModeTo(this.audioMode, false);
			}
		} else {

			// The combined mode is resolved first, against the supportedModes field as it stood
			// after the last update, not a fresh calculation, so the branches below see only a
			// concrete mode.
			audioMode = selectWiredOrEarpiece(audioMode);

			if ((calculateSupportedModes() & audioMode) == 0) {

				AppLog.logWarning(TAG,
						"setAudioMode, Asking to set to a mode that is unsupported: "
								+ audioMode);
				return;
			}

			if (audioMode == AudioMode.SPEAKER) {

				// Bluetooth is released before the speaker is turned on, mirroring the order in
				// the Bluetooth branch.
				turnOnOffBluetooth(false);
				turnOnOffSpeaker(true, sessionId);
				audioMode = AudioMode.SPEAKER;

			} else if (audioMode == AudioMode.BLUETOOTH) {

				AppLog.logWarning(TAG, "setAudioMode, isBluetoothTurnedOn: "
						+ bluetooth.isBluetoothTurnedOn());

				// Both early returns skip updateAudioModeTo. audioMode and listeners keep the old
				// state, and the failure is reported only through
				// notifyOnBluetoothConnectedStatus.
				if (!bluetooth.isBluetoothTurnedOn()) {
					AppLog.logWarning(TAG, "setAudioMode, bluetooth is not turned on. "
							+ "supportedModes: "
							+ AudioMode.toString(calculateSupportedModes()));
					// bluetooth is not turned on
					callManager.notifyOnBluetoothConnectedStatus(1001);
					return;
				}

				AppLog.logWarning(TAG, "setAudioMode, isBluetoothHeadSetConnected: "
						+ bluetooth.isBluetoothHeadSetConnected2());

				if (!bluetooth.isBluetoothHeadSetConnected2()) {
					AppLog.logWarning(TAG,
							"setAudioMode, bluetooth headset is not connected."
									+ "supportedModes: "
									+ AudioMode.toString(calculateSupportedModes()));
					// bluetooth headset is not connected
					callManager.notifyOnBluetoothConnectedStatus(1002);
					return;
				}

				// The speaker is released before SCO is started, so the two routes are not
				// requested together.
				turnOnOffSpeaker(false, sessionId);

				// A failed switch is only logged. The mode is still recorded as BLUETOOTH below.
				if (!turnOnOffBluetooth(true)) {
					AppLog.logWarning(TAG, "setAudioMode, could not turnon Bluetooth.");
				}

			} else if (audioMode != AudioMode.EARPIECE && audioMode != AudioMode.WIRED_HEADSET) {

				// This mode is still passed to updateAudioModeTo below and stored as given.
				AppLog.logWarning(TAG, "setAudioMode, Error mode is unsupported: "
						+ audioMode);

			} else {

				/**
				 * As we might be coming from bluetooth or speaker, we need
				 * to stop the routing to those.
				 */
				turnOnOffSpeaker(false, sessionId);

				AppLog.logWarning(TAG, "setAudioMode, mOverridePreviousMode: "
						+ overridePreviousMode + " mPreviousMode: " + previousMode
						+ " mAudioMode: " + this.audioMode);

				// Leaving speaker for earpiece or wired goes back to Bluetooth when speaker had
				// been entered from Bluetooth and a headset is still connected, unless
				// setOverridePreviousMode(true) was called. previousMode is overwritten on every
				// update, even with an unchanged mode, so this holds only right after the speaker
				// switch.
				if ((previousMode == AudioMode.BLUETOOTH && this.audioMode == AudioMode.SPEAKER)
						&& !overridePreviousMode) {
					AppLog.logWarning(TAG, "setAudioMode, isBluetoothHeadSetConnected: "
							+ bluetooth.isBluetoothHeadSetConnected2());

					if (bluetooth.isBluetoothHeadSetConnected2()) {
						turnOnOffBluetooth(true);
						audioMode = AudioMode.BLUETOOTH;
					}
				} else {
					AppLog.logWarning(TAG, "setAudioMode, turnoff bluetooth");
					turnOnOffBluetooth(false);
				}
			}

			updateAudioModeTo(audioMode, false);

		}

	}

	/**
	 * Call to mute/unmute.
	 * 
	 * @param sessionId
	 * @param mute
	 */
	public void setMute(long sessionId, boolean mute) {

		AppLog.logWarning(TAG, "mute: " + mute + " sessionId: " + sessionId);
		boolean isSuccess = CallControl.setMicrophoneMute2(sessionId, mute);

		AppLog.logWarning(TAG, "mute/unmute isSuccess: " + isSuccess);

		if (isSuccess) {
			// muteStateChanged forces a notification even though mode and supported modes may be
			// unchanged.
			updateAudioModeTo(this.audioMode, true);
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------
	// BluetoothListener Interface implementation.
	// -------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onBluetoothIndicationChanged(boolean forceUpdateBluetoothStatus) {

		AppLog.logWarning(TAG, "onBluetoothIndicationChange " + " hasActiveCall: "
				+ hasActiveCall() + " forceUpdateBluetoothStatus: " + forceUpdateBluetoothStatus
				+ " mAudioMode: " + audioMode);

		int newAudioMode = this.audioMode;

		// With a mode unchanged here, setAudioMode only refreshes the supported modes.
		if (!hasActiveCall() && this.audioMode == 0
				|| forceUpdateBluetoothStatus == true) {
			/**
			 * Without an active call and no mode set yet, or when forced, the
			 * mode is taken from the current state.
			 */
			newAudioMode = calculateModeFromCurrentState();
		}

		setAudioMode(newAudioMode);
	}

	// -------------------------------------------------------------------------------------------------------------------------
	// WiredHeadsetListener Interface implementation.
	// -------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onWiredHeadsetConnection(boolean pluggedIn) {

		AppLog.logWarning(TAG, "onWireHeadsetConnection " + pluggedIn);

		boolean isOffHook = false;
		Call call = callManager.getCurrentForegroundCall(1);

		// state 2: the call is off hook
		if (call != null && call.getState() == 2) {
			isOffHook = true;
		}

		int newAudioMode = this.audioMode;

		AppLog.logWarning(TAG, "onWiredHeadsetConnection newMode: " + newAudioMode);

		long sessionId = getSessionId();

		// The wired-headset logic is skipped only when Bluetooth is both indicated and carrying
		// audio. Then newAudioMode stays the current mode, and the update below only refreshes the
		// supported modes.
		if (!bluetooth.getBluetoothIndication() || !bluetooth.isBluetoothHeadsetAudioOn()) {

			AppLog.logWarning(TAG, "onWiredHeadsetConnection sessionId: " + sessionId);
			AppLog.logWarning(TAG, "onWiredHeadsetConnection isOffhook: " + isOffHook);
			if (isOffHook) {

				AppLog.logWarning(TAG, "onWiredHeadsetConnection pluggedIn: " + pluggedIn);

				if (pluggedIn) {
					// -1 comes from getSessionId when there is no foreground call. The mode is
					// then left unchanged.
					if (sessionId != -1) {
						/*
						 * There are scenarios where we are on speaker, and then
						 * plug in the headset. In that cases, we need to switch
						 * to wired headset.
						 */
						turnOnOffSpeaker(false, sessionId);
						newAudioMode = AudioMode.WIRED_HEADSET;
					} else {
						AppLog.logWarning(
								TAG,
								"onWiredHeadsetConnection invalid sessionId "
										+ "while setting mode to wiredheadset. "
										+ "Something is wrong here. " + sessionId);
					}
				} else {
					if (sessionId != -1) {
						// On unplug, the speaker's current state is read and written back, and the
						// mode follows it: SPEAKER if on, otherwise EARPIECE.
						boolean isSpeakerOn = CallControl.isSpeakerOn2(sessionId);
						AppLog.logWarning(TAG, "onWiredHeadsetConnection isSpeakerOn: "
								+ isSpeakerOn);
						turnOnOffSpeaker(isSpeakerOn, sessionId);
						if (isSpeakerOn) {
							newAudioMode = AudioMode.SPEAKER;
						} else {
							newAudioMode = AudioMode.EARPIECE;
						}
					} else {
						AppLog.logWarning(TAG,
								"onWiredHeadsetConnection invalid sessionId "
										+ "while setting mode to earpiece/speaker. "
										+ "Something is wrong here. " + sessionId);

					}
				}
			} else {
				/**
				 * Either the call is not active in case of incoming, or the
				 * call has ended in case of a no active call. For all of the
				 * cases, we set the mode based on the current state.
				 */
				newAudioMode = calculateModeFromCurrentState();

				AppLog.logWarning(TAG, "onWiredHeadsetConnection not of the "
						+ "hook newMode: " + newAudioMode);
			}
		}

		// This sets the mode directly, without the Bluetooth checks and routing done in
		// setAudioMode.
		updateAudioModeTo(newAudioMode, false);
	}

	// -------------------------------------------------------------------------------------------------------------------------
	// AudioRoutingManager implementation detail methods.
	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * This selects the wired headset or Earpiece when the requested mode is
	 * the combined wired-or-earpiece mode.
	 * 
	 * @param mode
	 * @return
	 */
	private int selectWiredOrEarpiece(int mode) {

		AppLog.logWarning(TAG, "selectWiredOrEarpiece: " + mode);

		if (mode == AudioMode.WIRED_OR_EARPIECE) {

			int earPiece = AudioMode.WIRED_OR_EARPIECE & supportedModes;

			mode = earPiece;

			// calculateSupportedModes always sets exactly one of WIRED_HEADSET or EARPIECE, but
			// this checks the cached field, which starts as EARPIECE alone.
			if (mode == 0) {

				/**
				 * We should never be in this case. One of the wired headset or
				 * earpiece should always be valid.
				 */
				AppLog.logWarning(TAG, "One of wired headset or earpiece should always be valid.");

				mode = AudioMode.EARPIECE;
			}
		}

		AppLog.logWarning(TAG, "WiredOrEarpiece: " + mode);

		return mode;
	}

	/**
	 * This method turns on or off Bluetooth.
	 * 
	 * @param on
	 * @return
	 */
	private boolean turnOnOffBluetooth(boolean on) {

		AppLog.logWarning(TAG, "turnOnOffBluetooth: " + on);

		/*
		 * We turn on bluetooth ONLY if there is a connected device.
		 */
		if (!bluetooth.isBluetoothHeadSetConnected2()) {

			if (on) {
				AppLog.logWarning(TAG, "Asking to turn on bluetooth, but there is no "
						+ "bluetooth available.");

				return false;
			}

			/**
			 * If you are asking to turn off bluetooth, proceed only if there is
			 * a device connected.
			 */
			return true;
		}

		boolean isBluetoothAudioConnected = bluetooth.isBluetoothAudioConnected();

		AppLog.logWarning(TAG, "isBluetoothAudioConnected: " + isBluetoothAudioConnected);

		if (on) {
			AppLog.logWarning(TAG, "turningBluetooth " + on);

			// If SCO audio is already connected, it is stopped first so that the start below
			// begins a fresh connection.
			if (!isBluetoothAudioConnected) {
				audioManager.setBluetoothScoOn(true);
				audioManager.startBluetoothSco();
			} else {
				audioManager.stopBluetoothSco();
				audioManager.setBluetoothScoOn(true);
				audioManager.startBluetoothSco();
			}

		} else {
			AppLog.logWarning(TAG, "turningBluetooth " + on);

			// Off reverses the on order: the SCO flag is cleared, then the connection is stopped.
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}

		return true;
	}

	/**
	 * This method turns on/off the speaker.
	 * 
	 * @param on
	 * @param sessionId
	 */
	private void turnOnOffSpeaker(boolean on, long sessionId) {

		AppLog.logWarning(TAG, "turnOnOffSpeaker " + on + " sessionId: " + sessionId);
		CallControl.setSpeakerPhoneOn2(on, sessionId);

	}

	/**
	 * This initializes the necessary listeners.
	 */
	private void initialize() {

		AppLog.logWarning(TAG, "AudioroutingManager initcalled.");

		this.bluetooth.addBluetoothIndicatorListener(this);
		this.wiredHeadset.addListener(this);
		this.callManager.addListener(this);

	}

	/**
	 * This method determines the current audio mode.
	 */
	private int calculateModeFromCurrentState() {

		AppLog.logWarning(TAG, "calculateModeFromCurrentState called..");

		int mode = AudioMode.EARPIECE;

		Call call = callManager.getCurrentForegroundCall(1);

		// Precedence is Bluetooth, then speaker, then wired headset, with earpiece as the
		// fallback.
		if (bluetooth.getBluetoothIndication()) {

			mode = AudioMode.BLUETOOTH;

		} else if (call != null && CallControl.isSpeakerOn2(call.getSessionId())) {

			mode = AudioMode.SPEAKER;

		} else if (wiredHeadset.isWiredHeadsetConnected()) {

			mode = AudioMode.WIRED_HEADSET;
		}

		AppLog.logWarning(TAG, "mode from current state: " + AudioMode.toString(mode));

		return mode;
	}

	/**
	 * This method updates the current audio mode and notifies the listeners
	 * when the mode, the supported modes or the mute state changed.
	 * 
	 * @param mode
	 */
	private void updateAudioModeTo(int mode, boolean muteStateChanged) {

		AppLog.logWarning(TAG, "updateAudioModeTo called.. ");

		boolean doNotify = false;

		int oldSupportedModes = this.supportedModes;

		this.supportedModes = calculateSupportedModes();

		AppLog.logWarning(TAG, "oldSupportedModes: " + oldSupportedModes + " mSupportedModes: "
				+ this.supportedModes);

		// An unsupported mode is only logged here. It is still stored below.
		if ((this.supportedModes & mode) == 0) {
			AppLog.logWarning(TAG, "Setting audio mode to an unsupported mode: "
					+ AudioMode.toString(mode) + ", supported ("
					+ AudioMode.toString(this.supportedModes) + ")");
		}

		if (oldSupportedModes != this.supportedModes) {

			doNotify = true;

		}

		AppLog.logWarning(TAG, "SupportedModes, doNotify: " + doNotify);

		AppLog.logWarning(TAG, "mAudioMode: " + this.audioMode + " mode: " + mode
				+ " muteStateChanged: " + muteStateChanged);

		/**
		 * The mode has changed since the last time mAudioMode was set. Update
		 * to listeners.
		 */
		if (this.audioMode != mode || muteStateChanged) {

			AppLog.logWarning(TAG, "change in audio mode or mute state.");

			doNotify = true;
		}

		// Remember the previous mode and store the new one.

		this.previousMode = this.audioMode;

		this.audioMode = mode;

		if (doNotify) {
			AppLog.logWarning(TAG, "Audio mode changing to " + AudioMode.toString(mode));

			// Update listeners of the new state.

			AppLog.logWarning(TAG, "notifying Listeners for mode change");

			notifyListeners();
		}

	}

	/**
	 * This calculates the supported modes. The modes vary depending on the
	 * availability of earpiece, wiredheadset, bluetoothheadset.
	 * 
	 * @return
	 */
	private int calculateSupportedModes() {

		AppLog.logWarning(TAG, "calculateSupportedModes called.. ");

		// Speaker is always supported. Wired headset replaces earpiece when plugged in. For
		// example, a plugged-in headset plus a connected Bluetooth headset gives SPEAKER |
		// WIRED_HEADSET | BLUETOOTH.
		int supportedModes = AudioMode.SPEAKER;

		if (wiredHeadset.isWiredHeadsetConnected()) {
			supportedModes |= AudioMode.WIRED_HEADSET;
		} else {
			supportedModes |= AudioMode.EARPIECE;
		}

		if (bluetooth.isBluetoothHeadSetConnected2()) {
			supportedModes |= AudioMode.BLUETOOTH;
		}

		AppLog.logWarning(TAG, "Supported Modes: " + supportedModes);

		return supportedModes;
	}

	/**
	 * This notifies the listeners about the current audio mode, the mute
	 * state and the supported audio modes.
	 */
	private void notifyListeners() {

		AppLog.logWarning(TAG, "notifyListeners AudioMode: " + AudioMode.toString(this.audioMode));

		AppLog.logWarning(TAG,
				"notifyListeners Supported AudioMode: " + AudioMode.toString(this.supportedModes));

		// Mute is read from callManager when notifying, not kept in this class.
		boolean muteState = callManager.getMuteStateForSession();

		AppLog.logWarning(TAG, "notifyListeners mute state: " + muteState);

		// Supported modes are sent before the audio mode.
		callManager.notifyOnSupportedModesListeners(this.supportedModes);

		callManager.notifyAudioModeListeners(this.audioMode, muteState);

	}

	// -------------------------------------------------------------------------------------------------------------------------
	// CallModelerListener Interface implementation.
	// -------------------------------------------------------------------------------------------------------------------------

	/**
	 * This method handles the activity if any call gets disconnected.
	 */
	@Override
	public void onCallDisconnected(Call call) {

		AppLog.logWarning(TAG, "onDisconnect called.");

		/**
		 * Nothing is cleaned up while in a multi-call session.
		 */
		if (bluetooth != null) {

			if (!isInMultiCallSession()) {

				cleanup();
			}
		}
	}

	@Override
	public void onCallListChanged(List<Call> callList) {

		AppLog.logWarning(TAG, "onUpdate called. mAudioMode: " + audioMode);
	}

	@Override
	public void onAudioModeChanged(int audioMode, boolean muteState) {
		// We don't care
	}

	@Override
	public void onSupportedModesChanged(int supportedAudioModes) {
		// We don't care
	}

	/**
	 * This method would cleanup after the call. We will reset all the states
	 * while going out.
	 */
	private void cleanup() {

		AppLog.logWarning(TAG, "AudioRoutingManager cleanup called.");

		// The call listener is removed first so no call events arrive during teardown.
		// turnOnOffBluetooth needs bluetooth, so it must run before tearDown and before the fields
		// are nulled.
		callManager.removeListener(this);

		turnOnOffBluetooth(false);

		bluetooth.tearDown();

		bluetooth.removeBluetoothIndicatorListener(this);

		bluetooth.unregisterReceiver();

		this.wiredHeadset.removeListener(this);

		this.wiredHeadset.release();

		// This pairs with the registerReceiver in the constructor. Unregistering an already
		// removed receiver throws IllegalArgumentException, which the guard in onCallDisconnected
		// prevents.
		this.context.unregisterReceiver(scoReceiver);

		// Setting the instances to null.

		this.wiredHeadset = null;
		this.bluetooth = null;
		this.callManager = null;
	}

	@Override
	public void onIncomingCall(Call call) {

		AppLog.logWarning(TAG, "onIncoming called.");

		this.bluetooth.updateBluetoothIndication(false);
	}

	@Override
	public void onBluetoothStatusChanged(int btStatus) {
		// We don't care
	}

	/**
	 * This Broadcast receiver is to monitor the SCO audio updates. In some
	 * cases, we need to change the state of ScoAudio.
	 * 
	 */
	private class ScoAudioStateReceiver extends BroadcastReceiver {
		/**
		 * Both states start as disconnected, so the first update cannot match the
		 * connecting-to-failed case.
		 */
		private int previousScoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
		private int scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
		private boolean scoRetried = false;

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			AppLog.logWarning("SmartChat:ScoAudioStateReceiver", "mReceiver, action: " + action);

			if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {

				AppLog.logWarning("SmartChat:ScoAudioStateReceiver",
						"ACTION_SCO_AUDIO_STATE_UPDATED");

				scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
						AudioManager.SCO_AUDIO_STATE_DISCONNECTED);

				AppLog.logWarning("SmartChat:ScoAudioStateReceiver", "new sco audio state: "
						+ scoState + " previous sco audio state: " + previousScoState);

				/**
				 * When SCO goes from connecting to disconnected or error while
				 * bluetooth is the chosen mode, SCO is reset and bluetooth is
				 * turned on again, once until SCO connects.
				 */
				if (previousScoState == AudioManager.SCO_AUDIO_STATE_CONNECTING
						&& (scoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED || scoState == AudioManager.SCO_AUDIO_STATE_ERROR)
						&& audioMode == AudioMode.BLUETOOTH && !scoRetried) {

					scoRetried = true;
					audioManager.setBluetoothScoOn(false);
					audioManager.stopBluetoothSco();
					turnOnOffBluetooth(true);
				}

				if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					scoRetried = false;
				}

				// This is updated on every state broadcast, so the retry triggers only on a direct
				// connecting-to-failed step.
				previousScoState = scoState;

				AppLog.logWarning("SmartChat:ScoAudioStateReceiver",
						"previous sco audio state after update: " + previousScoState);

			}
		}
	}

	/**
	 * This method retuns the current sessionId.
	 * 
	 * @return
	 */
	private long getSessionId() {

		// -1 stands for no foreground call, and also applies once cleanup has nulled callManager.
		long sessionId = -1;

		if (callManager != null) {

			Call call = callManager.getCurrentForegroundCall(1);

			if (call != null) {
				sessionId = call.getSessionId();
			}
		}

		return sessionId;

	}

	/**
	 * This method returns whether there is an active call or not.
	 * 
	 * @return
	 */
	private boolean hasActiveCall() {

		boolean hasActiveCall = false;

		AppLog.logWarning(TAG, "hasActiveCall called");

		if (callManager != null) {

			Call call = callManager.getCurrentForegroundCall(1);

			if (call != null && call.getState() == 2) {
				AppLog.logWarning(TAG, "has active call.");
				hasActiveCall = true;
			}
		}

		return hasActiveCall;
	}

	/**
	 * This method returns if there are multiple calls. We do nothing if in
	 * multi-call session.
	 * 
	 * @return
	 */
	private boolean isInMultiCallSession() {

		boolean isInMultiCallSession = false;

		if (callManager != null) {

			ArrayList<Call> calls = callManager.getCalls();

			// A null or single-entry list counts as a single-call session.
			if (calls != null && calls.size() > 1) {
				AppLog.logWarning(TAG, "is in multiCall Session.");
				isInMultiCallSession = true;
			}
		}

		return isInMultiCallSession;
	}

	/**
	 * This handles the case after mute / speaker / bluetooth dialog gets
	 * closed.
	 */
	@Override
	public void onSettingsScreenDismiss() {

		/*
		 * Report the bluetooth state unless the previous mode is overridden.
		 */

		if (!overridePreviousMode) {
			// This is skipped while the previous mode is overridden.
			callManager.notifyOnBluetoothConnectedStatus(1003);
		}
	}

	@Override
	public void onHandoverStatusChanged(int btHandoverCallStatus) {
		// We don't care
	}
}
