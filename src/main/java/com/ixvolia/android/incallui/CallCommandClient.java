/*
 * Relays UI call commands to one ICallCommandService held in a lazily created singleton, which the
 * app can install or replace at any time with setService. Each public method first asks ready,
 * which checks the service and logs a warning naming the command. Only then does it forward the
 * arguments, often to a differently named service method such as hold2 or selectCall. Commands are
 * not queued, so nothing issued before setService reaches the service later.
 */
package com.ixvolia.android.incallui;

import android.os.RemoteException;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.services.telephony.common.ICallCommandService;

/**
 * Sends the UI's call commands to the call command service the app hands it
 * (com.ixvolia.ello.incallui.CallCommandHandler). Without a service the commands are logged and
 * dropped.
 */
public class CallCommandClient {

    private static final String TAG = "InCallUI:CallCommandClient";
    private static CallCommandClient instance;

    private ICallCommandService service;

    /**
     * Synchronized, so two threads asking at the same first moment still share one instance.
     */
    public static synchronized CallCommandClient getInstance() {
        if (instance == null) {
            instance = new CallCommandClient();
        }
        return instance;
    }

    /**
     * Passing null detaches the client: every later command fails ready until a service is set
     * again.
     */
    public void setService(ICallCommandService service) {
        this.service = service;
    }

    /**
     * Returns false and logs the command name when the service is null; callers then skip the
     * service call.
     */
    private boolean ready(String command) {
        if (service == null) {
            InCallLogger.getInstance().warn(TAG, "no call command service for " + command);
            return false;
        }
        return true;
    }

    public void answerCall(int callId) {
        if (ready("answerCall")) service.answerCall(callId);
    }

    public void rejectCall(Call call, boolean rejectWithMessage, String message) {
        // ready runs first, so a missing service is logged even for a null call. A null call with
        // a service present is dropped without any log.
        if (ready("rejectCall") && call != null) service.rejectCall2(call, rejectWithMessage, message);
    }

    public void disconnectCall(int callId) {
        if (ready("disconnectCall")) service.disconnectCall(callId);
    }

    public void hold(int callId, boolean onHold) {
        if (ready("hold")) service.hold2(callId, onHold);
    }

    public void mute(boolean onOff) {
        if (ready("mute")) service.mute2(onOff);
    }

    public void merge() {
        if (ready("merge")) service.merge2();
    }

    public void swap() {
        if (ready("swap")) service.swap2();
    }

    public void addCall() {
        if (ready("addCall")) service.addCall2();
    }

    /** Routes the call's audio: the handler's selectCall carries the audio mode. */
    public void selectAudioMode(int mode) {
        if (ready("selectAudioMode")) service.selectCall(mode);
    }

    public void playDtmfTone(char digit, boolean timedShortTone) {
        if (ready("playDtmfTone")) service.playDtmfTone2(digit, timedShortTone);
    }

    public void stopDtmfTone() {
        if (ready("stopDtmfTone")) service.stopDtmfTone2();
    }

    public void switchToVideoCall(int callId) {
        if (ready("switchToVideoCall")) service.switchToVideoCall(callId);
    }

    public void acceptVideoCall(int callId) {
        if (ready("acceptVideoCall")) service.acceptVideoCall(callId);
    }

    public void rejectVideoCall(int callId) {
        if (ready("rejectVideoCall")) service.rejectVideoCall(callId);
    }

    public void handoutCall(int callId) {
        if (ready("handoutCall")) {
            // handoutCall2 is wrapped for RemoteException here; a failure is logged as an error
            // and the command is not retried.
            try {
                service.handoutCall2(callId);
            } catch (RemoteException e) {
                InCallLogger.getInstance().error(TAG, "handoutCall failed: " + e);
            }
        }
    }
}
