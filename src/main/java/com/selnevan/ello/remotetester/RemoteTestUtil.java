/*
 * Static state and helpers for a remote test mode, in which broadcast commands drive calls and
 * each call state is reported through RemoteTesterReporter. Whether the mode is on is stored as a
 * boolean in the sc_configuration shared preferences and cached in remoteTestState on first read.
 * The entry points receiveCall and callStarted do nothing unless the mode is on. These methods and
 * ringCall update callActive, callNumber and callCount, which the request receiver reads to cap
 * calls at two and to decide on merges. All of this state is static, shared by every caller in the
 * process.
 */
package com.selnevan.ello.remotetester;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.ui.util.CallControl;

import java.util.ArrayList;

public class RemoteTestUtil {
    private static final String TAG = "SCRemoteTestUtil";
    /**
     * -1 means not yet read from preferences; after the first read or write it is 0 for off and 1
     * for on.
     */
    private static int remoteTestState = -1;

    /**
     * Raised by receiveCall and by ringCall on a positive session id, lowered by onRemoteHangup
     * and the receiver's terminate command; those paths never take it below zero.
     */
    public static int callCount = 0;
    public static String currentCallNumber = "";
    public static String lastCallNumber = "";
    private static boolean callActive = false;
    static boolean conferenceRunning = false;
    static boolean conferenceCallActive = false;

    private static String callNumber = null;
    static String firstCallNumber = null;
    static String secondCallNumber = null;

    private static ArrayList<String> numberList = null;
    /**
     * Session id of the last incoming call from receiveCall; the receiver answers or rejects this
     * id, then resets it to 0 on success.
     */
    public static long heldCallId = 0;

    public static boolean isCallActive() {
        return callActive;
    }

    public static int getCallCount() {
        return callCount;
    }

    public static boolean isConferenceCallRunning() {
        AppLog.logWarning(TAG, "isConferenceCallRunning " + conferenceRunning);
        return conferenceCallActive;
    }

    public static String getCallNumber() {
        return callNumber;
    }

    public static String getCurrentNumber() {
        return callNumber;
    }

    public static void setCallNumber(final String number) {
        callNumber = number;
    }

    /**
     * Only the passed reference is kept, so later changes to the caller's list show through
     * getNumberList.
     */
    public static void setNumberList(ArrayList<String> nList) {
        numberList = null;
        numberList = new ArrayList<String>();
        numberList = nList;
    }
    public static ArrayList<String> getNumberList() {
        return numberList;
    }

    public static boolean toggleRemoteTest() {
        AppLog.logWarning(TAG, "toggleIsremoteTestInProgress");
        setRemoteTestInProgress(!isRemoteTestInProgress());
        return isRemoteTestInProgress();
    }

    public static boolean isRemoteTestInProgress() {
        // The first call loads the preference, defaulting to NgnConfigKeys.remoteTestInProgress;
        // later calls use the cached value without touching preferences.
        if (remoteTestState < 0) {
            AppLog.logWarning(TAG, "isremoteTestInProgress is not initialized.");
            Context cntx = AppContext.getContext();
            SharedPreferences sharedPref = cntx.getSharedPreferences("sc_configuration",
                    Context.MODE_PRIVATE);
            boolean isRemoteTestEnabled = sharedPref.getBoolean(NgnConfigKeys.remoteTestInProgressKey,
                    NgnConfigKeys.remoteTestInProgress);

            if (isRemoteTestEnabled) {
                remoteTestState = 1;
            } else {
                remoteTestState = 0;
            }
        }

        return (remoteTestState > 0);
    }

    private static void setRemoteTestInProgress(final boolean isremoteTestInProgress) {
        AppLog.logWarning(TAG, "setRemoteTestInProgress: Setting it to " + isremoteTestInProgress);
        Context cntx = AppContext.getContext();
        SharedPreferences sharedPref = cntx.getSharedPreferences("sc_configuration",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(NgnConfigKeys.remoteTestInProgressKey, isremoteTestInProgress);
        // apply commits in the background; the cache set below is what later reads use.
        editor.apply();
        if (isremoteTestInProgress) {
            remoteTestState = 1;
        } else {
            remoteTestState = 0;
        }
    }

    static void setCallState(String number, boolean state) {
        callActive = state;
        callNumber = number;
    }

    /**
     * Unlike receiveCall, not gated on test mode; marks the number idle and drops one call from
     * the count.
     */
    public static void onRemoteHangup(String number, long sessionId, String reason) {
        AppLog.logDebug(TAG, "Inside remote Hangup # = " + number);
        setCallState(number, false);
        RemoteTesterReporter.reportState(number, "idle");
        if (callCount > 0) {
            callCount--;
        }
    }

    public static void receiveCall(Context context, NgnAVSession mSession, long sessionId) {
        if (!RemoteTestUtil.isRemoteTestInProgress()) {
            AppLog.logWarning(TAG, "recieveCall is called when remote test is not set. not processing");
            return;
        }
        String number = NumberUtils.normalizeNumber(mSession.getCallerId());
        heldCallId = sessionId;

        AppLog.logDebug(TAG, "Inside receiveCall # = " + number);
        RemoteTestUtil.setCallState(number, true);
        callCount++;
        RemoteTesterReporter.reportState(number, "alerting");
    }


    public static void callStarted(String number) {
        if (!RemoteTestUtil.isRemoteTestInProgress()) {
            AppLog.logWarning(TAG, "callStarted is called when remote test is not set. not processing");
            return;
        }
        currentCallNumber = number;
        RemoteTesterReporter.reportState(number, "active");
    }

    public static void ringCall(final String msisdn) {
        String newNumber = msisdn;
        long sessionId = CallControl.makeCall2(newNumber, MediaType.Audio, 2, false);
        // Set before the result is checked, so callActive is true even when makeCall2 fails; only
        // a positive session id counts toward callCount.
        setCallState(msisdn, true);
        if (sessionId > 0) {
            RemoteTesterReporter.reportState(msisdn, "ringing");
            callCount++;
        } else {
            String failureReason = "generic failure";
            RemoteTesterReporter.reportFailure(msisdn, failureReason);
        }
    }
}
