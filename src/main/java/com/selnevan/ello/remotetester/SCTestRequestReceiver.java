/*
 * Broadcast receiver that turns remote test commands into call, SMS, MMS and handover actions,
 * each answered through RemoteTesterReporter. Nothing runs unless RemoteTestUtil reports test mode
 * on; the action string then selects one branch. The call branches read and update
 * RemoteTestUtil's shared static state: callCount caps calls at two and gates merging, heldCallId
 * names the incoming call to answer, and the first and second call numbers record dial order. Most
 * branches check SipService.elloCallAvailable and report "not registered" before acting.
 */
package com.selnevan.ello.remotetester;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ui.util.AttachmentStreamReader;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.SmsSender;

import java.util.ArrayList;
import java.util.Iterator;

public class SCTestRequestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each broadcast starts with "terminated"; only a successful reject switches it to "idle",
        // so a terminate command always reports "terminated".
        String remoteCallHangup = "terminated";

        if (!RemoteTestUtil.isRemoteTestInProgress()) {
            AppLog.logWarning(TAG, "onReceive is called when remote test is not set. not processing");
            return;
        }
        final String action = intent.getAction();

        AppLog.logWarning(TAG, "Enter onReceive : Action : " + action);

        if (action.equals("com.ixvolia.ello.CMD_MAKE_CALL")) {
            final int callCnt = RemoteTestUtil.getCallCount();
            // With two calls up a third is refused, and the failure is reported against the stored
            // call number rather than the requested one.
            if (callCnt == 2) {
                String e164 = RemoteTestUtil.getCallNumber();
                String failureReason = "reached max calls";
                RemoteTesterReporter.reportFailure(e164, failureReason);
                return;
            }
            String e164 = intent.getStringExtra("E164");
            //Check for Registration
            if (!SipService.elloCallAvailable) {
                String failureReason = "not registered";
                RemoteTesterReporter.reportFailure(e164, failureReason);
                return;
            }

            /* if a call is already in progress, put it on hold,
               else make the call now */
            if (callCnt == 0) {
                // A count of 0 records this as the first call; otherwise it is recorded as the
                // second.
                RemoteTestUtil.firstCallNumber = e164;
            } else {
                RemoteTestUtil.secondCallNumber = e164;
            }

            // A non-zero session id means a call is in progress, so that call is put on hold; the
            // new number is dialled here only when none is found.
            long sessionId = NgnAVSession.getSuccessSessionId();
            if (sessionId != 0) {
               CallControl.holdCall2(sessionId, true);
            } else {
                AppLog.logWarning(TAG, "Call is already onHold");
                RemoteTestUtil.ringCall(e164);
            }
        } else if (action.equals("com.ixvolia.ello.CMD_ANSWER_CALL")) {
            String e164 = intent.getStringExtra("E164");
            String command = intent.getStringExtra("Command");
            // Answers the incoming call stored by receiveCall rather than anything named in the
            // intent; E164 is used only for reporting.
            long callId = RemoteTestUtil.heldCallId;
            // The Command extra must be present; any value other than accept declines with SIP
            // 603.
            if (command.equals("accept")) {
                if (CallControl.acceptCall2(callId)) {
                    RemoteTestUtil.heldCallId = 0;
                } else {
                    String failureReason = "generic failure";
                    RemoteTesterReporter.reportFailure(e164, failureReason);
                }
            } else {
                if (CallControl.rejectCall3(603, "Decline", callId)) {
                    remoteCallHangup = "idle";
                    RemoteTesterReporter.reportState(e164, remoteCallHangup);
                    RemoteTestUtil.heldCallId = 0;
                } else {
                    String failureReason = "generic failure";
                    RemoteTesterReporter.reportFailure(e164, failureReason);
                }
            }
        } else if (action.equals("com.ixvolia.ello.CMD_TERMINATE_CALL")) {
            String e164 = intent.getStringExtra("E164");
            // Hangs up whatever call is active regardless of E164, and lowers callCount even when
            // the hangup fails.
            long callId = CallControl.getActiveCallSessionId2();
            if (CallControl.hangUpCall3( callId)) {
                RemoteTesterReporter.reportTerminated(e164, remoteCallHangup);
            } else {
                String failureReason = "not in call";
                RemoteTesterReporter.reportTerminateFailure(e164, failureReason);
            }
            if (RemoteTestUtil.callCount > 0) {
                RemoteTestUtil.callCount--;
            }
        } else if (action.equals("com.ixvolia.ello.CMD_MERGE_CALL")) {
            String e164 = intent.getStringExtra("E164");
            //Check that two calls exist for merging
            int callCnt = RemoteTestUtil.getCallCount();
            // Merging needs at least two tracked calls; for example, a count of 1 reports a
            // generic failure.
            if (callCnt < 2) {
                String failureReason = "generic failure";
                RemoteTesterReporter.reportFailure(e164, failureReason);
                return;
            }
            if (!SipService.elloCallAvailable) {
                String failureReason = "not registered";
                RemoteTesterReporter.reportFailure(e164, failureReason);
                return;
            }

            // Holds the active call or, with none active, dials the conference factory URI;
            // conferenceCallActive is set on both paths.
            long sessionId = NgnAVSession.getSuccessSessionId();
            if (sessionId != 0) {
                CallControl.holdCall2(sessionId, true);
                RemoteTestUtil.conferenceRunning = true;
            } else {
                AppLog.logWarning(TAG, "Call is already onHold");
                RemoteTestUtil.ringCall(CallControl.getConferenceFactUri());
            }

            RemoteTestUtil.conferenceCallActive = true;
        } else if (action.equals("com.ixvolia.ello.CMD_SEND_SMS")) {
            String e164 = intent.getStringExtra("E164");

            //Check for registration before sms is sent
            if(!SipService.elloCallAvailable) {
                // The number is stored on both the failure and the send path; reportSmsFailure is
                // given only the reason.
                RemoteTestUtil.setCallNumber(e164);
                RemoteTesterReporter.reportSmsFailure("not registered");
                return;
            }

            final String messageBody = intent.getStringExtra("Text");
            AppLog.logDebug(TAG, "Enter sendSMS message: " + messageBody);
            final Context context2 = AppContext.getContext();
            boolean wifiSmsEnabled = false;
            // WiFi SMS is used only when the feature is enabled and
            // RegistrationRulesUtil.RegResFeatureTags.wifiSms is set.
            if(FeaturesUtil.isWiFiSMSEnabled(context2) && RegistrationRulesUtil.RegResFeatureTags.wifiSms) {
                wifiSmsEnabled = true;
            }
            SmsSender.sendSms(context2, e164, messageBody, wifiSmsEnabled, 0);
            RemoteTestUtil.setCallNumber(e164);
        } else if (action.equals("com.ixvolia.ello.CMD_SEND_MMS")) {
            ArrayList<String> e164Array = intent.getStringArrayListExtra("E164Array");
            // Unlike the other branches, an unregistered state or a missing list returns without
            // any report.
            if (!SipService.elloCallAvailable) {
                return;
            }
            if(e164Array == null) {
                AppLog.logDebug(TAG, "Enter sendMMS message: E164Array is null ");
                return;
            }
            // The list is stored before the text check, so it stays set even when the send is
            // refused.
            RemoteTestUtil.setNumberList(e164Array);

            final String messageBody = intent.getStringExtra("Text");
            if(messageBody == null) {
                AppLog.logDebug(TAG, "Enter sendMMS message: message is null ");
                RemoteTesterReporter.reportMmsFailure("generic failure");
                return;
            }

            AppLog.logWarning(TAG, "SendMMS to numbers  ");
            Iterator<String> itr = e164Array.iterator();
            while (itr.hasNext()) {
                String str = itr.next();
                AppLog.logWarning(TAG, "str : " + str);
            }
            // sendMms takes an array, so the list is copied into one of matching size.
            String[] phones = e164Array.toArray(new String[e164Array.size()]);
            AttachmentStreamReader.instance.sendMms(AppContext.getContext(), phones, messageBody);
        } else if (action.equals("com.ixvolia.ello.CMD_TRIGGER_RO_HO")) {
            AppLog.logWarning(TAG, "Trigger Handout ");
              // With no tracked call the device just roves out; with one, registration is required
              // and a handout starts only if prepareHandoverCall returns a number.
              boolean handoverCallActive = RemoteTestUtil.isCallActive();
              if (!handoverCallActive) {
                RegistrationRulesUtil.roveOut();
            } else {
                  String numberforHandover = intent.getStringExtra("E164");
                  if(!SipService.elloCallAvailable) {
                    String failureReason = "not registered";
                    RemoteTesterReporter.reportFailure(numberforHandover, failureReason);
                    return;
                }
                String handoverCallNumber = HandoverUtil.prepareHandoverCall();
                if (handoverCallNumber != null) {
                    HandoverUtil.startHandout(numberforHandover, handoverCallNumber);
                }
            }
        } else if(action.equals("com.ixvolia.ello.CMD_TRIGGER_RI")) {
            // Retries rove-in with no call-state or registration check first.
            RegistrationRulesUtil.retryRoveIn();
        }
    }

    private static final String TAG = "SmartChat:TestInterface";
}
