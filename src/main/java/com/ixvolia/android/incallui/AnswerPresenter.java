/*
 * Drives the answer screen from the call state. On each state change it shows the screen for the
 * ringing call, or for the active call while a video upgrade request is pending, and hides it
 * otherwise; it remembers the shown call's id. Answer and decline either accept or reject that
 * video request by id, or act on the ringing call through InCallPresenter. It loads the canned
 * text replies from the skin's string array, and a text reply rejects the call with the chosen
 * message.
 */
package com.ixvolia.android.incallui;

import android.content.Context;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.InCallLayouts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Presenter of the answer screen: shows it while a call rings and answers, declines or rejects
 * the ringing call with a text message.
 */
public class AnswerPresenter extends CallPresenterBase implements InCallPresenter.StateListener {

    private static final String TAG = "InCallUI:AnswerPresenter";

    /**
     * The id of the call the screen shows; -1 means nothing is shown, and getCall then falls back
     * to the ringing call.
     */
    private int callId = -1;
    /** The pad offers to take up the video of the active call (CallModeler.showIncomingVideoCall). */
    private boolean videoRequest;

    @Override
    public void onUiReady(UiCallback ui) {
        super.onUiReady(ui);
        // Registers for state changes first, then shows the current ringing call at once, so a
        // call that rang before the UI was ready still gets its screen.
        InCallPresenter.getInstance().addStateListener(this);
        showForCall(CallList.getInstance().getIncomingCall());
    }

    @Override
    public void onUiUnready(UiCallback ui) {
        super.onUiUnready(ui);
        InCallPresenter.getInstance().removeStateListener(this);
    }

    public AnswerUi getAnswerUi() {
        return (AnswerUi) getUi();
    }

    @Override
    public void onStateChanged(InCallPresenter.InCallState oldState,
            InCallPresenter.InCallState newState, CallList callList) {
        // A video request counts only outside the ringing state, so a ringing call always gets the
        // normal answer screen even while the video flag is set.
        videoRequest = newState != InCallPresenter.InCallState.INCOMING && InCallPresenter.getInstance().isIncomingVideoCall();
        // INCOMING shows the ringing call; a pending video request shows the active call; any
        // other state passes null and hides the screen.
        showForCall(newState == InCallPresenter.InCallState.INCOMING ? callList.getIncomingCall()
                : videoRequest ? callList.getActiveCall() : null);
    }

    private void showForCall(Call call) {
        AnswerUi ui = getAnswerUi();
        if (ui == null) {
            return;
        }
        if (call == null) {
            callId = -1;
            ui.setAnswerUiVisible(false);
            return;
        }
        callId = call.getCallId();
        // Whether the call allows a text reply decides both the target mode and whether the
        // replies are loaded.
        boolean withSms = call.can(Call.Capabilities.RESPOND_VIA_TEXT);
        InCallLogger.getInstance().debug(TAG, "incoming call " + callId + " sms: " + withSms);
        ui.setAnswerUiVisible(true);
        // Mode 4 for a video request, else 1 when a text reply is allowed, else 0; for example, a
        // ringing call that allows text gets mode 1 and the message icon.
        ui.updateTargetResources(videoRequest ? 4 : withSms ? 1 : 0);
        // Replies are loaded only for a real ringing call with a context; a video request never
        // offers text replies.
        if (withSms && !videoRequest && ui.getContext() != null) {
            // The resource array is copied into an ArrayList so the UI gets a list it can change.
            List<String> messages = new ArrayList<String>(Arrays.asList(ui.getContext().getResources()
                    .getStringArray(InCallLayouts.getCannedResponsesRes())));
            ui.setRespondViaSmsMessages(messages);
            ui.showDeclineMessages(messages);
        }
    }

    private Call getCall() {
        Call call = CallList.getInstance().getCallById(callId);
        // When the id is -1 or that call is gone, the current ringing call is used instead, so
        // actions still reach a call that rang before this presenter recorded it.
        return call != null ? call : CallList.getInstance().getIncomingCall();
    }

    private Context getContext() {
        AnswerUi ui = getAnswerUi();
        return ui != null ? ui.getContext() : null;
    }

    public void onAnswer() {
        onAnswer(0, getContext());
    }

    public void onAnswer(int videoState, Context context) {
        InCallLogger.getInstance().debug(TAG, "onAnswer " + callId);
        // For a video request, accept goes to the active call by the stored id, then the request
        // is cleared so the screen does not come back on the next state change.
        if (videoRequest) {
            CallCommandClient.getInstance().acceptVideoCall(callId);
            endVideoRequest();
        } else {
            // An ordinary ringing call is answered through InCallPresenter with the given video
            // state; the no-argument onAnswer passes 0.
            InCallPresenter.getInstance().answerIncomingCall(context, videoState);
        }
    }

    public void onDecline() {
        InCallLogger.getInstance().debug(TAG, "onDecline " + callId);
        // Same split as onAnswer: a video request is rejected by call id, otherwise
        // InCallPresenter declines the ringing call.
        if (videoRequest) {
            CallCommandClient.getInstance().rejectVideoCall(callId);
            endVideoRequest();
        } else {
            InCallPresenter.getInstance().declineIncomingCall(getContext());
        }
    }

    /** The video request is answered: the pad goes away. */
    private void endVideoRequest() {
        // The shared flag is cleared before hiding, so InCallPresenter no longer reports an
        // incoming video call and the next state change will not raise the pad again.
        InCallPresenter.getInstance().setIncomingVideoCall(false);
        videoRequest = false;
        showForCall(null);
    }

    /** Rejects the ringing call and texts the message to the caller; null rejects with no text. */
    public void rejectCallWithMessage(String message) {
        Call call = getCall();
        InCallLogger.getInstance().debug(TAG, "rejectCallWithMessage " + call);
        if (call != null) {
            // The second argument says whether a text goes with the rejection; it is false exactly
            // when the message is null.
            CallCommandClient.getInstance().rejectCall(call, message != null, message);
        }
        AnswerUi ui = getAnswerUi();
        if (ui != null) {
            // Any reply dialog is dismissed even when no call was found, so the UI does not keep a
            // dialog for a call that is gone.
            ui.dismissDialogs();
        }
    }

    public void onDeclineWithMessage(String message) {
        rejectCallWithMessage(message);
    }

    public void respondViaSms(int fragmentType, Context context) {
        AnswerUi ui = getAnswerUi();
        // The dialog opens only while some call is shown or ringing.
        if (ui != null && getCall() != null) {
            ui.showRespondViaSmsDialog();
        }
    }

    /** The text dialog went away without a choice: the answer targets show again. */
    public void onDismissDialog() {
        Call call = getCall();
        AnswerUi ui = getAnswerUi();
        if (ui != null && call != null) {
            // Restores mode 1 or 0 from the call's text capability; mode 4 is not restored here.
            ui.updateTargetResources(call.can(Call.Capabilities.RESPOND_VIA_TEXT) ? 1 : 0);
        }
    }

    /**
     * The answer screen.
     */
    public interface AnswerUi extends UiCallback {
        void setAnswerUiVisible(boolean visible);

        void updateTargetResources(int targetMode);

        void showRespondViaSmsDialog();

        void dismissDialogs();

        void setRespondViaSmsMessages(List<String> messages);

        void showDeclineMessages(List<String> messages);

        Context getContext();
    }
}
