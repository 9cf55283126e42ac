/*
 * Each method turns the string call id into an int and forwards the command to the
 * CallCommandClient singleton. Commands therefore still log and drop when that client has no
 * service. rejectCall first resolves the id to its Call through CallList.
 */
package com.ixvolia.android.incallui;

import com.ixvolia.android.telecom.PhoneAccountHandle;

/**
 * InCallPresenter's front to CallCommandClient: calls are named by their id as a string.
 */
public class CallCommandSender {

    private static CallCommandSender instance;

    public static synchronized CallCommandSender getInstance() {
        if (instance == null) {
            instance = new CallCommandSender();
        }
        return instance;
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric or out-of-int-range id, and
     * these methods let it propagate, unlike CallList.getCallById(String).
     */
    private static int id(String callId) {
        return Integer.parseInt(callId);
    }

    public void answerCall(String callId, int videoState) {
        CallCommandClient.getInstance().answerCall(id(callId));
    }

    public void answerCall(String callId, PhoneAccountHandle handle) {
        CallCommandClient.getInstance().answerCall(id(callId));
    }

    public void rejectCall(String callId, boolean rejectWithMessage, String message) {
        // If CallList has no call with that id the lookup gives null and
        // CallCommandClient.rejectCall sends nothing.
        CallCommandClient.getInstance().rejectCall(CallList.getInstance().getCallById(id(callId)),
                rejectWithMessage, message);
    }

    public void disconnectCall(String callId) {
        CallCommandClient.getInstance().disconnectCall(id(callId));
    }

    public void mergeCalls(String callId) {
        CallCommandClient.getInstance().merge();
    }

    public void swapCalls(String callId) {
        CallCommandClient.getInstance().swap();
    }

    public void resumeCall(String callId) {
        // Resuming is sent as hold with onHold false.
        CallCommandClient.getInstance().hold(id(callId), false);
    }
}
