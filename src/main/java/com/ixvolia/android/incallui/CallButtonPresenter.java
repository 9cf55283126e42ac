/*
 * Keeps the in-call button bar in step with the calls and the audio route, and sends button
 * presses out as commands. On each state change it picks the call the buttons act on and enables,
 * shows or selects each button from that call's capabilities. Audio route and mute updates reach
 * the view through audioListener from AudioRouter. Mute and hold are also recorded in
 * InCallPresenter before the command goes to CallCommandClient.
 */
package com.ixvolia.android.incallui;

import android.app.Activity;
import android.content.Context;

import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;

/**
 * Presenter of the in-call buttons: sets their state from the calls and the audio route, and sends
 * mute, route, hold, dialpad tones, add, merge, swap and end to the call.
 */
public class CallButtonPresenter extends CallPresenterBase implements InCallPresenter.StateListener {

    private static final String TAG = "InCallUI:CallButtonPresenter";

    /**
     * The call the buttons act on, chosen in onStateChanged; null when no call fits the state.
     */
    private Call call;
    private Activity activity;
    /**
     * Passes AudioRouter updates to the view; each callback checks that the view is still
     * attached.
     */
    private final AudioRouter.CallStateListener audioListener = new AudioRouter.CallStateListener() {
        @Override
        public void onAudioModeChanged(int mode) {
            if (getView() != null) {
                getView().onAudioRouteChanged(mode);
            }
        }

        @Override
        public void onSupportedAudioMode(int modeMask) {
            if (getView() != null) {
                getView().onAudioStateRefresh(modeMask);
            }
        }

        @Override
        public void onMuteChanged(boolean muted) {
            if (getView() != null) {
                getView().setMuteSelected(muted);
            }
        }
    };

    @Override
    public void onUiReady(UiCallback ui) {
        super.onUiReady(ui);
        InCallPresenter.getInstance().addStateListener(this);
        // Registering replays the current route, supported routes and mute state to the view at
        // once; a UI that is not a CallButtonView passes a null context.
        AudioRouter.getInstance().addListener(ui instanceof CallButtonView
                ? ((CallButtonView) ui).getContext() : null, audioListener);
        // Runs the state logic once with no old state, so the buttons match the calls present when
        // the UI became ready.
        onStateChanged(null, InCallPresenter.getInstance().getState(), CallList.getInstance());
    }

    @Override
    public void onUiUnready(UiCallback ui) {
        super.onUiUnready(ui);
        InCallPresenter.getInstance().removeStateListener(this);
        AudioRouter.getInstance().removeListener(audioListener);
    }

    public CallButtonView getView() {
        return (CallButtonView) getUi();
    }

    public void setUiReady(boolean ready) {
    }

    public void attachActivity(Activity activity) {
        this.activity = activity;
    }

    public void onResume(Context context) {
    }

    @Override
    public void onStateChanged(InCallPresenter.InCallState oldState,
            InCallPresenter.InCallState newState, CallList callList) {
        CallButtonView ui = getView();
        // Before the view exists, or without a call list, the previous call choice stays
        // unchanged.
        if (ui == null || callList == null) {
            return;
        }
        if (newState == InCallPresenter.InCallState.OUTGOING) {
            call = callList.getOutgoingCall();
        } else if (newState == InCallPresenter.InCallState.INCALL) {
            // During a call the active call wins, then the held one, then the first call in the
            // list, so the buttons have a target whenever any call exists.
            call = callList.getActiveOrBackgroundCall();
            if (call == null) {
                call = callList.getFirstCall();
            }
        } else if (newState == InCallPresenter.InCallState.INCOMING) {
            call = callList.getIncomingCall();
        } else {
            call = null;
        }
        ui.onInCallStateChanged(newState, callList);
        // Controls are enabled only in the in-call and outgoing states; a ringing call is chosen
        // as the target but its controls stay disabled.
        updateButtons(newState == InCallPresenter.InCallState.INCALL
                || newState == InCallPresenter.InCallState.OUTGOING);
    }

    private void updateButtons(boolean inCall) {
        CallButtonView ui = getView();
        // The view is non-null here because onStateChanged, the only caller, returns early without
        // it.
        ui.setControlsEnabled(inCall && call != null);
        if (call == null) {
            return;
        }
        boolean canHold = call.can(Call.Capabilities.HOLD);
        boolean canMerge = call.can(Call.Capabilities.MERGE_CALLS);
        boolean canSwap = call.can(Call.Capabilities.SWAP_CALLS);
        boolean canAdd = call.can(Call.Capabilities.ADD_CALL);
        boolean canMute = call.can(Call.Capabilities.MUTE);
        // Hold and swap share a place: a call that can swap hides hold.
        ui.setHoldVisible(!canSwap);
        ui.setHoldEnabled(canHold);
        ui.setHoldSelected(call.getState() == Call.State.ONHOLD);
        // A hold click waits for the call's new state before the button takes clicks again.
        if (ui instanceof CallButtonFragment && !((CallButtonFragment) ui).holdRefreshEnabled) {
            ui.refreshHoldButton(true);
        }
        // Merge shows when the call can merge; add-call shows only when merge does not.
        ui.setMergeVisible(canMerge);
        ui.setMergeEnabled(canMerge);
        ui.setSwapVisible(canSwap);
        ui.setAddCallVisible(!canMerge);
        ui.setAddCallEnabled(canAdd);
        ui.setMuteEnabled(canMute);
    }

    public int getAudioMode() {
        return AudioRouter.getInstance().getAudioMode();
    }

    public int getSupportedAudio() {
        return AudioRouter.getInstance().getSupportedAudioModes();
    }

    public void setAudioMode(int mode) {
        InCallLogger.getInstance().debug(TAG, "Sending new Audio Mode: " + AudioMode.toString(mode));
        AudioRouteController.getInstance().setAudioMode(mode);
    }

    /** Speaker on or off; with Bluetooth around the audio button opens a menu instead. */
    public void toggleSpeakerphone() {
        // Masking with BLUETOOTH is non-zero only when that bit is present in the supported set,
        // so any set that includes Bluetooth refuses the toggle.
        if (AudioMode.BLUETOOTH == (getSupportedAudio() & AudioMode.BLUETOOTH)) {
            InCallLogger.getInstance().error(TAG, "toggling speakerphone not allowed when bluetooth supported.");
            return;
        }
        // A simple toggle: from SPEAKER the route goes back to WIRED_OR_EARPIECE, and from any
        // other route it goes to SPEAKER.
        int newMode = AudioMode.SPEAKER;
        if (getAudioMode() == AudioMode.SPEAKER) {
            newMode = AudioMode.WIRED_OR_EARPIECE;
        }
        setAudioMode(newMode);
    }

    public void muteClicked(boolean checked) {
        InCallLogger.getInstance().debug(TAG, "turning on mute: " + checked);
        // The local mute state is recorded before the command is sent; the button itself follows
        // AudioRouter's later report through onMuteChanged.
        InCallPresenter.getInstance().setLocalMute(checked);
        AudioRouteController.getInstance().setMuted(checked);
    }

    public void holdClicked(boolean checked) {
        // Without a chosen call there is nothing to hold, so the press is ignored.
        if (call == null) {
            return;
        }
        InCallLogger.getInstance().debug(TAG, "holding: " + call.getCallId() + " " + checked);
        InCallPresenter.getInstance().setLocalHold(checked);
        AudioRouteController.getInstance().setHold(call.getCallId(), checked);
    }

    public void mergeClicked() {
        CallCommandClient.getInstance().merge();
    }

    public void swapClicked() {
        CallCommandClient.getInstance().swap();
    }

    public void addCallClicked(Context context) {
        CallCommandClient.getInstance().addCall();
    }

    public void endCallClicked() {
        // Falls back to the first call in the list when no call was chosen, so end still works
        // between state updates.
        Call toEnd = call != null ? call : CallList.getInstance().getFirstCall();
        if (toEnd != null) {
            CallCommandClient.getInstance().disconnectCall(toEnd.getCallId());
        }
    }

    public void manageConferenceButtonClicked() {
        // Only an InCallActivity can show the conference manager; with any other activity, or none
        // attached, the press does nothing.
        if (activity instanceof InCallActivity) {
            ((InCallActivity) activity).showConferenceCallManager();
        }
    }

    public void showDialpadClicked(boolean checked) {
        if (getView() != null) {
            getView().setDialpadChecked(checked, true);
        }
    }

    public void changeToVideoClicked() {
        if (call != null) {
            // The switch is requested by call id; the button state does not change until the call
            // reports back.
            CallCommandClient.getInstance().switchToVideoCall(call.getCallId());
        }
    }

    public void changeToVoiceClicked() {
        if (call != null) {
            // Clears InCallPresenter's incoming video flag, and only when a call is chosen.
            InCallPresenter.getInstance().setIncomingVideoCall(false);
        }
    }

    public void switchCameraClicked(boolean useFrontFacingCamera) {
        InCallPresenter.getInstance().getInCallOverlay().setUseFrontFacingCamera(useFrontFacingCamera);
    }

    public void pauseVideoClicked(boolean pause) {
    }

    /**
     * The in-call buttons.
     */
    public interface CallButtonView extends UiCallback {
        void setControlsEnabled(boolean enabled);
        void setMuteSelected(boolean selected);
        void enableVideoCallingIcon2(boolean enable);
        void refreshHoldButton(boolean enabled);
        void setMuteEnabled(boolean enabled);
        void setHoldSelected(boolean selected);
        void setHoldVisible(boolean visible);
        void setHoldEnabled(boolean enabled);
        void setMergeVisible(boolean visible);
        void setSwapVisible(boolean visible);
        void setAddCallVisible(boolean visible);
        void setAddCallEnabled(boolean enabled);
        void setMergeEnabled(boolean enabled);
        void onAudioStateRefresh(int audioState);
        void onAudioRouteChanged(int audioState);
        void setDialpadChecked(boolean checked, boolean fromUI);
        void onDialpadToggled(boolean dialpadVisible);
        void onInCallStateChanged(InCallPresenter.InCallState inCallState, CallList callList);
        void setAudioRoute(int audioRoute);
        void setBluetoothEnabled(boolean enabled);
        void setSpeakerEnabled(boolean enabled);
        void setPauseVisible(boolean visible);
        void setChangeToVideoVisible(boolean visible);
        void setRecordVisible(boolean visible);
        void setUpgradeVisible(boolean visible);
        Context getContext();
        void enableButtonsForCall(boolean enabled);
    }
}
