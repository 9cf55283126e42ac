package com.selnevan.ello.remotetester;

import android.content.Intent;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;

/**
 * Sends the results of remote test commands (see SCTestRequestReceiver) back to the remote tester
 * as a broadcast that only holders of PERMISSION_REPORT receive: action ACTION_REPORT, with the
 * kind of report in "Event", the number it is about in "E164" (when there is one) and the result
 * in "Result".
 */
public class RemoteTesterReporter {

    public static final String ACTION_REPORT = "com.ixvolia.ello.TEST_REPORT";

    public static final String PERMISSION_REPORT = "com.ixvolia.ello.permission.TEST_REPORT";

    private static final String TAG = "SmartChat:RemoteTesterReporter";

    public static void report(String result) {
        send("report", null, result);
    }

    public static void report(String number, String result) {
        send("report", number, result);
    }

    public static void reportState(String number, String state) {
        send("state", number, state);
    }

    public static void reportFailure(String number, String reason) {
        send("failure", number, reason);
    }

    public static void reportTerminated(String number, String state) {
        send("terminated", number, state);
    }

    public static void reportTermination(String number, String reason) {
        send("termination", number, reason);
    }

    public static void reportTerminateFailure(String number, String reason) {
        send("terminateFailure", number, reason);
    }

    public static void reportResult(String result) {
        send("smsResult", RemoteTestUtil.getCallNumber(), result);
    }

    public static void reportSmsFailure(String reason) {
        send("smsFailure", RemoteTestUtil.getCallNumber(), reason);
    }

    public static void reportMmsFailure(String reason) {
        send("mmsFailure", null, reason);
    }

    public static void reportSendResult(String result) {
        send("mmsResult", null, result);
    }

    public static void reportReceived(String number, String what) {
        send("received", number, what);
    }

    public static void reportReceivedMessage(String number, String text) {
        send("receivedMessage", number, text);
    }

    public static void reportRegistrationEvent(String event) {
        send("registration", null, event);
    }

    private static void send(String event, String number, String result) {
        // The number and the result (a received message's text) go to the tester only, not to the log.
        AppLog.logWarning(TAG, event);
        Intent intent = new Intent(ACTION_REPORT);
        intent.putExtra("Event", event);
        if (number != null) {
            intent.putExtra("E164", number);
        }
        intent.putExtra("Result", result);
        AppContext.getContext().sendBroadcast(intent, PERMISSION_REPORT);
    }
}
