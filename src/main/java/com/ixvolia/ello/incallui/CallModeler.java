/*
 * Keeps the in-memory model of the app's calls and turns call events into UI state. The session
 * layer calls the public create, connect, conference and disconnect methods, which find or
 * allocate Call objects in a SparseArray keyed by call id and post numbered messages to this
 * Handler. handleMessage then changes each call's state, capabilities and focus, sends hold,
 * accept, reject and hang-up requests through CallControl, and reports the resulting call list to
 * the registered CallModelerListeners. A disconnect runs in two steps: message 17 marks the call
 * state 9 and schedules message 18 two seconds later, which removes it from the map. The calls
 * map, the lazily created AudioRoutingManager, the merged conference call, the userHangup flag and
 * the pending line-busy fields are shared between the handler cases and the public methods.
 */
package com.ixvolia.ello.incallui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.widget.Toast;

import com.sonus.wificalling.R;
import com.ixvolia.android.incallui.CallButtonFragment;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.ello.audio.AudioRoutingManager;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.PhoneStateMonitor;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSessionBase;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.sip.NgnSipService;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Being a Handler created with the no-argument constructor, it runs every numbered message one at
 * a time on the looper of the thread that constructed it. The public create methods add to the
 * calls map directly before posting, so a call is already findable by session id when its message
 * is handled.
 */
public class CallModeler extends Handler {

    public final int lineBusyTimeoutSeconds = 30;

    /**
     * Source of call ids for createNewCall, which hands out the current value and advances it. Ids
     * start at 1 and wrap from Integer.MAX_VALUE back to 1, so 0 and negative ids are never
     * issued.
     */
    private final AtomicInteger callIdCounter = new AtomicInteger(1);
    /**
     * Every call the UI knows about, keyed by call id. SparseArray keeps its keys sorted, so loops
     * over keyAt visit calls in ascending id order, and getOtherCall and getCurrentForegroundCall
     * return the lowest matching id.
     */
    private SparseArray<Call> calls = null;
    /**
     * Checked together with calls by hasActiveCall.
     */
    private SparseArray<Call> secondaryCalls = null;
    /**
     * Last audio route chosen. Set by message 19, by the video downgrade paths, by
     * notifyAudioModeListeners, and reset to AudioMode.RESET when the last call disconnects.
     */
    private int audioMode;
    private final ArrayList<CallModelerListener> listeners = new ArrayList<>();
    /**
     * Created lazily by initAudioRoutingManager when a call is added or an audio mode is set, and
     * cleared by message 17 when no other call remains. While it is null the mute and unmute
     * messages do nothing and setSpeakerOn only logs.
     */
    private AudioRoutingManager audioRoutingManager;
    /**
     * Synthetic call built by mergeCalls with session id 0 and the merged calls as children. It is
     * reused when more participants are added, and message 16 walks its children when the
     * conference call has no session to hang up.
     */
    private Call mergedConferenceCall;
    /**
     * Set when message 16 hangs up a call that has a session. Message 18 reads it: if the call
     * that remains is in state 7, it is moved to state 2. Messages 18 and 28 then clear it.
     */
    private boolean userHangup = false;
    /**
     * Only used for the DTMF tone in message 22: playback starts as soon as the loaded file is
     * prepared.
     */
    private PlayerCallback mediaCallback;

    /**
     * Action of the line-busy alarm. The same PendingIntent is used to schedule and to cancel, so
     * a cancel matches the alarm set earlier.
     */
    private static Intent alarmIntent = new Intent("com.selnevan.ello.ALARM_LINE_BUSY_TIMER");
    /**
     * Built in the static initializer, so AppContext must already hold a context when this class
     * is first loaded.
     */
    private final static PendingIntent lineBusyAlarmIntent = PendingIntent.getBroadcast(AppContext.getContext(), 0, alarmIntent, 0);

    /**
     * The three pending line-busy fields are filled by disconnectCall on the busy path and
     * consumed and cleared together by handleLineBusyTimerExpire. The session is released only
     * then, not at the disconnect itself.
     */
    private Call pendingLineBusyCall = null;
    private String pendingLineBusyNumber = null;
    private NgnAVSession pendingLineBusySession = null;

    /**
     * Sets up the media callback, the two maps with small initial capacities and the earpiece as
     * the starting audio mode. No AudioRoutingManager is created yet.
     */
    public CallModeler() {
        mediaCallback = new PlayerCallback() {
            @Override
            public void onPrepared() {
                AppLog.info("SmartChat:CallModeler", "onMediaReady called");
                AudioPlayer.getInstance().start();
            }

            @Override
            public void onError() {
                AppLog.info("SmartChat:CallModeler", "onMediaError called");
            }

            @Override
            public void onCompletion() {
                AppLog.info("SmartChat:CallModeler", "onMediaCompleted called");
            }
        };
        AppLog.debug("SmartChat:CallModeler", "CallModeler");
        calls = new SparseArray<Call>(3);
        secondaryCalls = new SparseArray<Call>(5);
        audioMode = AudioMode.EARPIECE;
    }

    /**
     * True when NgnAVSession reports no cellular availability. Together with a missing conference
     * URI, this disables audio on calls given capability 76.
     */
    private boolean isCellularBlocked() {
        return !NgnAVSession.isCellularAvailable();
    }

    /**
     * Each message id names one transition of the model. Most cases read the target call id from
     * arg1, message 19 reads the mode from arg2, and messages 29 and 37 carry an object. The
     * handover capability test repeated in several cases is true when hoStatus is MODE_ONE or
     * MODE_TWO and either hoType is at least 2 or hoType is 1 with an STN number present. For
     * example, MODE_ONE with hoType 2 qualifies without an STN number, while hoType 1 without one
     * does not.
     */
    @Override
    public void handleMessage(Message msg) {

        AppLog.debug("SmartChat:CallModeler", "handleMessage  msg : " + msg.what);

        // Read again for each message, so a configuration change takes effect on the next message
        // without rebuilding this object.
        int hoStatus = Engine.initPlugins().getConfig().getInt2("configAcs_HANDOUT_STATUS", NgnConfigKeys.handoutStatus);
        AppLog.debug("SmartChat:CallModeler", "hoStatus : " + hoStatus);

        CarrierRules carrierRules = AppLibRegistry.getAppInstance();
        int hoType = PrefsConfig.Handover.HandoverStatus.getSupportedHoType();

        Call call = null;
        switch (msg.what) {
            // Posted by createOutgoingCall once the call is in the map. The new call gets state 5
            // and focus 1. Any other call gets focus 2, and with hold-on-swap it is also held over
            // the network.
            case 1:
                int newOutGoingCallId = msg.arg1;
                call = getCallByCallId(newOutGoingCallId);
                call.setState(5);
                Call existingCall = getOtherCall(newOutGoingCallId);
                if (existingCall != null) {
                    AppLog.debug("SmartChat:CallModeler", "MSG_NEW_OUTGOING_CALL  multiple calls");
                    AppLog.debug("SmartChat:CallModeler", "newCall.getCallId() : " +
                            call.getCallId() + " existingCall.getCallId() : " + existingCall.getCallId());
                    AppLog.debug("SmartChat:CallModeler", "newCall.getSessionId() : " +
                            call.getSessionId() + " existingCall.getSessionId() : " + existingCall.getSessionId());
                    //if the call present in the list is not valid, post the remove call request.
                    if (NgnAVSession.getSession(existingCall.getSessionId()) == null) {
                        // With a zero delay the removal still waits until this message has
                        // finished, so the invalid call is updated below first and removed by
                        // message 18 afterwards.
                        sendMessageDelayed(obtainMessage(18, existingCall.getCallId(), 0), 0);
                    }
                    if (carrierRules.isHoldOnSwapEnabled()) {
                        // A hold request is skipped for calls already in state 7 or 8 and for
                        // calls without a session id above zero, such as the merged conference
                        // call, whose session id is 0.
                        if (existingCall.getState() != 7
                                && existingCall.getState() != 8
                                && existingCall.getSessionId() > 0) {
                            CallControl.holdCall2(existingCall.getSessionId(), true);
                            existingCall.setState(7);
                        } else {
                            AppLog.info("SmartChat:CallModeler", "Call is already onHold");
                        }
                    }
                    existingCall.setCapabilities(76);
                    String mConferenceFactUri = getConferenceFactUri();
                    // An empty conference URI or blocked cellular access means the waiting call
                    // cannot be merged, so its audio flag is turned off.
                    if (mConferenceFactUri == null || mConferenceFactUri.isEmpty() || isCellularBlocked()) {
                        existingCall.setAudioEnabled(false);
                    }
                    call.setCapabilities(65);
                    call.setFocusState(1);
                    existingCall.setFocusState(2);
                    updateCallInMap(existingCall);
                    updateCallInMap(call);
                } else {
                    AppLog.debug("SmartChat:CallModeler", "MSG_NEW_OUTGOING_CALL  single call");
                    // A lone outgoing call gets the handout capability when the handover test
                    // holds, otherwise plain HOLD.
                    if ((hoStatus == CallControl.MODE_TWO ||
                            hoStatus == CallControl.MODE_ONE) &&
                            ((HandoverUtil.isStnNumberExists() && (hoType == 1)) ||
                                    (hoType >= 2))) {
                        AppLog.info("SmartChat:CallModeler", "set call capability to call capabilities manual handout.");
                        call.setCapabilities(1048577);
                    } else {
                        call.setCapabilities(Call.Capabilities.HOLD);
                    }

                    call.setFocusState(1);
                    updateCallInMap(call);
                }
                // Safe to call on every new call: an existing manager is kept.
                initAudioRoutingManager();
                notifyUpdateListeners(getCallList());
                break;
            // Posted by createConnectedCall after the session was found. With a second call
            // present, that call is moved to state 7 in the model only, with no hold request here,
            // and both calls get capability 76.
            case 2:
                int callId = msg.arg1;
                call = getCallByCallId(callId);

                Call newMoExistingCall = getOtherCall(callId);
                if (newMoExistingCall != null) {
                    AppLog.debug("SmartChat:CallModeler", "MSG_MO_CALL_CONNECTED  multiple calls");
                    AppLog.debug("SmartChat:CallModeler", "newCall.getCallId() : " +
                            call.getCallId() + " existingCall.getCallId() : " + newMoExistingCall.getCallId());
                    AppLog.debug("SmartChat:CallModeler", "newCall.getSessionId() : " +
                            call.getSessionId() + " existingCall.getSessionId() : " + newMoExistingCall.getSessionId());

                    newMoExistingCall.setState(7);
                    newMoExistingCall.setCapabilities(76);

                    call.setCapabilities(76);

                    String mConferenceFactUri = getConferenceFactUri();

                    if (mConferenceFactUri == null || mConferenceFactUri.isEmpty() || isCellularBlocked()) {
                        newMoExistingCall.setAudioEnabled(false);
                        call.setAudioEnabled(false);
                    }
                    call.setFocusState(1);
                    newMoExistingCall.setFocusState(2);
                    updateCallInMap(newMoExistingCall);
                    updateCallInMap(call);
                } else {
                    // A single connected call gets 1049425 or 849 depending on the handover test,
                    // and may trigger the notification broadcast when the boolean resource enables
                    // it.
                    AppLog.info("SmartChat:CallModeler", "MSG_MO_CALL_CONNECTED  single call");
                    if ((hoStatus == CallControl.MODE_TWO || hoStatus == CallControl.MODE_ONE) &&
                            ((HandoverUtil.isStnNumberExists() && (hoType == 1)) ||
                                    (hoType >= 2))) {
                        call.setCapabilities(1049425);
                    } else {
                        call.setCapabilities(849);
                    }

                    call.setFocusState(1);
                    // Update call notification from broadcast for DMA in the need based devices
                    SmartChatApplication.getInstance();
                    if (SmartChatApplication.getBoolRes(R.bool.UPDATE_CALL_NOTIFICATION_BROADCAST_REQUIRED)) {
                        sendCallNotificationBroadcast(true, calls.size());
                    }
                }

                // Applied after both branches, so the connected call ends in state 2 whether or
                // not another call exists.
                call.setState(2);
                updateCallInMap(call);
                notifyUpdateListeners(getCallList());
                break;
            // Posted by createIncomingCall. Unlike the other cases it reports only through
            // onIncomingCall, not onCallListChanged.
            case 3:
                call = getCallByCallId(msg.arg1);
                // RESPOND_VIA_TEXT is set only when RespondViaSmsHelper allows a reply by SMS, and
                // INCOMING is always set.
                call.setCapabilities((RespondViaSmsHelper.allowRespondViaSms(call) ? Call.Capabilities.RESPOND_VIA_TEXT : 0)
                        | Call.Capabilities.INCOMING);
                // Direction 1 and focus 1 make this call the one getCurrentForegroundCall(1)
                // returns while it is ringing, unless a lower-id call also has focus 1.
                call.setState(3);
                call.setCallDirection(1);
                call.setFocusState(1);
                updateCallInMap(call);
                initAudioRoutingManager();
                notifyIncomingCallListeners(call);
                break;
            //USER has accepted the call
            case 10:
                // Answers the call in arg1. An existing call in state 9 is ignored, so answering
                // while the previous call is still in its two-second disconnect window takes the
                // single-call path.
                int callIdAnswered = msg.arg1;
                call = getCallByCallId(callIdAnswered);
                Call existingCallToBeHeld = getOtherCall(callIdAnswered);
                // the existing call in disconnected state, need not be hold. answer the call directly
                if (existingCallToBeHeld != null && existingCallToBeHeld.getState() == 9) {
                    existingCallToBeHeld = null;
                }
                if (existingCallToBeHeld != null) {
                    AppLog.debug("SmartChat:CallModeler", "MSG_ANSWER_CALL  multiple calls");
                    AppLog.debug("SmartChat:CallModeler", "newCall.getCallId() : " +
                            call.getCallId() + " existingCall.getCallId() : " + existingCallToBeHeld.getCallId());
                    AppLog.debug("SmartChat:CallModeler", "newCall.getSessionId() : " +
                            call.getSessionId() + " existingCall.getSessionId() : " + existingCallToBeHeld.getSessionId());
                    //If the existing call is already held or being swapped,
                    //directly accept the incoming call
                    if (existingCallToBeHeld.getState() != 7
                            && existingCallToBeHeld.getState() != 8
                            && existingCallToBeHeld.getSessionId() > 0) {
                        // In this branch only the hold request for the existing call is sent from
                        // here; the incoming session is not accepted in this step, although the
                        // call is still put in state 2 further down.
                        CallControl.holdCall2(existingCallToBeHeld.getSessionId(), true);
                        existingCallToBeHeld.setState(7);
                    } else {
                        // The existing call was already in state 7 or 8 or had no session, so the
                        // incoming call is accepted directly and given the single-call
                        // capabilities before the shared lines below replace them with 76.
                        CallControl.acceptCall2(call.getSessionId());

                        if ((hoStatus == CallControl.MODE_TWO || hoStatus == CallControl.MODE_ONE) &&
                                ((HandoverUtil.isStnNumberExists() && (hoType == 1)) ||
                                        (hoType >= 2))) {
                            call.setCapabilities(1048657);
                        } else {
                            call.setCapabilities(81);
                        }

                        call.setFocusState(1);
                        // Update call notification from broadcast for DMA in the need based devices
                        SmartChatApplication.getInstance();
                        if (SmartChatApplication.getBoolRes(R.bool.UPDATE_CALL_NOTIFICATION_BROADCAST_REQUIRED)) {
                            sendCallNotificationBroadcast(true, calls.size());
                        }
                        call.setState(2);
                    }

                    // Both calls end with capability 76, the existing call with focus 2 and the
                    // answered one with focus 1, and audio is disabled on both when merging is
                    // impossible.
                    existingCallToBeHeld.setCapabilities(76);

                    String mConferenceFactUri = getConferenceFactUri();
                    if (mConferenceFactUri == null || mConferenceFactUri.isEmpty() || isCellularBlocked()) {
                        existingCallToBeHeld.setAudioEnabled(false);
                    }
                    existingCallToBeHeld.setFocusState(2);
                    updateCallInMap(existingCallToBeHeld);
                    call.setCapabilities(76);
                    if (mConferenceFactUri == null || mConferenceFactUri.isEmpty() || isCellularBlocked()) {
                        call.setAudioEnabled(false);
                    }
                    call.setFocusState(1);
                    notifyUpdateListeners(getCallList());
                } else {
                    AppLog.debug("SmartChat:CallModeler", "MSG_ANSWER_CALL  single call");
                    // Lone call: accept, then 1048657 or 81 depending on the handover test.
                    CallControl.acceptCall2(call.getSessionId());
                    if ((hoStatus == CallControl.MODE_TWO || hoStatus == CallControl.MODE_ONE) &&
                            ((HandoverUtil.isStnNumberExists() && (hoType == 1)) ||
                                    (hoType >= 2))) {
                        call.setCapabilities(1048657);
                    } else {
                        call.setCapabilities(81);
                    }
                    call.setFocusState(1);

                    // Update call notification from broadcast for DMA in the need based devices
                    SmartChatApplication.getInstance();
                    if (SmartChatApplication.getBoolRes(R.bool.UPDATE_CALL_NOTIFICATION_BROADCAST_REQUIRED)) {
                        sendCallNotificationBroadcast(true, calls.size());
                    }
                }

                // The map holds the same object, so setting the state after updateCallInMap still
                // changes what listeners see.
                updateCallInMap(call);
                call.setState(2);
                notifyUpdateListeners(getCallList());
                break;
            case 11:
                // Declines the call in arg1: it goes to state 1 and focus 0 and is rejected with
                // SIP code 603 "Decline", and the remaining call, if any, takes focus 1 with the
                // connected capabilities.
                int callIdForIdle = msg.arg1;

                ArrayList<Call> list = updateCallState(callIdForIdle, 1);
                Call idleCall = getCallByCallId(callIdForIdle);
                if (idleCall != null) {
                    idleCall.setFocusState(0);
                    CallControl.rejectCall3(603, "Decline", idleCall.getSessionId());
                }

                Call idleOtherCall = getOtherCall(callIdForIdle);
                if (idleOtherCall != null) {
                    AppLog.debug("SmartChat:CallModeler", "MSG_IDLE  single call");
                    idleOtherCall.setState(idleOtherCall.getState());

                    if ((hoStatus == CallControl.MODE_TWO || hoStatus == CallControl.MODE_ONE) &&
                            ((HandoverUtil.isStnNumberExists() && (hoType == 1)) ||
                                    (hoType >= 2))) {
                        idleOtherCall.setCapabilities(1048657);
                    } else {
                        idleOtherCall.setCapabilities(81);
                    }

                    idleOtherCall.setFocusState(1);
                }
                // updateCallInMap ignores null, so this is harmless when no other call exists.
                updateCallInMap(idleOtherCall);
                // The list was taken before the focus changes, but it holds the same Call objects,
                // so listeners still see them.
                notifyUpdateListeners(list);
                break;
            case 12:
                // Messages 12 and 13 change the model state before sending the hold or resume
                // request.
                int callIdToHold = msg.arg1;
                ArrayList<Call> listHoldCall = updateCallState(callIdToHold, 7);
                call = getCallByCallId(callIdToHold);
                CallControl.holdCall2(call.getSessionId(), true);
                notifyUpdateListeners(listHoldCall);
                break;
            case 13:
                int callIdToResume = msg.arg1;
                ArrayList<Call> listResumeCall = updateCallState(callIdToResume, 2);
                call = getCallByCallId(callIdToResume);
                CallControl.holdCall2(call.getSessionId(), false);
                notifyUpdateListeners(listResumeCall);
                break;
            case 14:
                // Mute and unmute act on the focus-1 call's session and are dropped while no
                // AudioRoutingManager exists, for example after the last call was disconnected.
                if (getCurrentForegroundCall(1) != null) {
                    long sessionIdToMute = getCurrentForegroundCall(1).getSessionId();

                    if (audioRoutingManager == null) {
                        AppLog.info("SmartChat:CallModeler", "MSG_MUTE call is NULL ");
                        break;
                    }
                    audioRoutingManager.setMute(sessionIdToMute, true);
                }
                break;
            case 15:
                Call callToUnMute = getCurrentForegroundCall(1);
                if (callToUnMute != null) {
                    long sessionIdToUnMute = callToUnMute.getSessionId();

                    if (audioRoutingManager == null) {
                        AppLog.info("SmartChat:CallModeler", "MSG_UNMUTE call is NULL ");
                        break;
                    }

                    audioRoutingManager.setMute(sessionIdToUnMute, false);
                }
                break;
            case 25:
                // Merging needs exactly two calls in the map. After a first merge there are three
                // (two children and the conference call), so another merge is refused until
                // message 28 or 18 has removed children.
                if (calls.size() != 2) {
                    AppLog.info("SmartChat:CallModeler", "Call count is less than 2");
                    break;
                }
                mergeCalls();
                break;
            case 16:
                // Hangs up the call in arg1. The conference call with no session is ended through
                // its children, a busy call still in its busy-tone phase is ended through the
                // line-busy path, and other calls are hung up by session id.
                final Call callToBeHungUp = getCallByCallId(msg.arg1);
                if (callToBeHungUp == null) {
                    AppLog.info("SmartChat:CallModeler", "MSG_HANGUP call is NULL ");
                    break;
                }

                final NgnAVSession mAVSessionHangup = NgnAVSession.getSession(callToBeHungUp.getSessionId());
                if (mAVSessionHangup == null && callToBeHungUp.isConferenceCall()) {
                    AppLog.info("SmartChat:CallModeler", "avSession is NULL and call.isConferenceCall ");
                    // The children are taken from mergedConferenceCall rather than from the call
                    // in arg1, in ascending call id order.
                    SortedSet<Integer> conferenceCallId = getSortedChildIds(mergedConferenceCall.getChildCalls());
                    Iterator<Integer> conCallIterator = conferenceCallId.iterator();
                    while (conCallIterator.hasNext()) {
                        int id = conCallIterator.next();
                        final Call child = getCallByCallId(id);
                        if (child != null) {
                            AppLog.info("SmartChat:CallModeler", "MSG_HANGUP call is not NULL ");
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    // Each child hang-up runs on its own thread so the handler's
                                    // looper is not blocked by the network request.
                                    CallControl.hangUpCall3(child.getSessionId());
                                }
                            };
                            Thread thread = new Thread(task);
                            thread.start();
                            if (callToBeHungUp != null) {
                                callToBeHungUp.setState(8);
                                callToBeHungUp.setDisconnectCause(Call.DisconnectCause.NORMAL);
                            }
                        }
                    }
                    break;
                } else if (mAVSessionHangup != null && mAVSessionHangup.isUserBusy()
                        && !mAVSessionHangup.isBusyTonePlayed()) {
                    AppLog.info("SmartChat:CallModeler", "Handle HangUp before LineBusy timer expires");
                    // Runs the expiry handling at once instead of waiting for the alarm; it
                    // cancels the alarm, stops the busy tone and releases the session stored by
                    // disconnectCall.
                    handleLineBusyTimerExpire();
                    break;
                } else {
                    AppLog.info("SmartChat:CallModeler", "Handle Normal HangUp");
                }

                AppLog.info("SmartChat:CallModeler", "MSG_HANGUP remote party number:  " + callToBeHungUp.isConferenceCall());
                final long sessionIdToBeHungUp = callToBeHungUp.getSessionId();
                // A session id of 0 means no AV session was bound, for example a call created but
                // not yet connected.
                if (sessionIdToBeHungUp != 0) {
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            CallControl.hangUpCall3(sessionIdToBeHungUp);
                        }
                    };
                    Thread thread = new Thread(task);
                    thread.start();
                    // The call is marked state 8 at once, before the background hang-up finishes,
                    // so the UI reacts immediately and createIncomingCall rejects new calls until
                    // the call is removed.
                    userHangup = true;
                    if (callToBeHungUp != null) {
                        callToBeHungUp.setState(8);
                        callToBeHungUp.setDisconnectCause(Call.DisconnectCause.NORMAL);
                    }

                    notifyUpdateListeners(getCallList());

                    RegistrationRulesUtil.regDregOnWiFiCallEnd();
                } else {
                    // No AVSession so just clean up the UI
                    AppLog.info("SmartChat:CallModeler",
                            "Received MSG_HANGUP, but no AV session, cleaning up UI");

                    // Runs 100 ms later on the main looper; handleNormalDisconnect then posts
                    // message 17 for this call.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.debug("SmartChat:CallModeler", "handleNormalDisconnect in 100 ms");
                            handleNormalDisconnect(callToBeHungUp.getNumber() , callToBeHungUp);
                        }
                    }, 100);

                }
                break;
            case 17:
                // Posted by handleNormalDisconnect. When no other call exists, per-call globals
                // are reset: mute flag, video flag, conference members, routing manager and audio
                // mode, which is reported as AudioMode.RESET. Otherwise the other call takes focus
                // 1.
                int callIdForDisconnect = msg.arg1;
                Call disCallFromCallId = getCallByCallId(callIdForDisconnect);
                Call disCallFromOtherCall = getOtherCall(callIdForDisconnect);
                if (disCallFromCallId != null) {
                    if (disCallFromOtherCall == null) {
                        CallButtonFragment.isMuted = false;
                        InCallActivity.sIsVideoCallConnected = false;
                        //Remove all members from the conference members list
                        if (NgnAVSession.connectedConfMembers != null &&
                                NgnAVSession.connectedConfMembers.size() > 0) {
                            // The member list is cleared under its own lock because other code
                            // also synchronizes on it.
                            synchronized (NgnAVSession.connectedConfMembers) {
                                NgnAVSession.connectedConfMembers.clear();
                            }
                        }
                        audioRoutingManager = null;
                        audioMode = AudioMode.RESET;
                        notifyAudioModeListeners(audioMode, false);
                        // Update call notification from broadcast for DMA in the need based devices
                        SmartChatApplication.getInstance();
                        if (SmartChatApplication.getBoolRes(R.bool.UPDATE_CALL_NOTIFICATION_BROADCAST_REQUIRED)) {
                            sendCallNotificationBroadcast(false, calls.size());
                        }
                    } else {
                        disCallFromOtherCall.setFocusState(1);
                        updateCallInMap(disCallFromOtherCall);
                    }
                    disCallFromCallId.setFocusState(0);
                    disCallFromCallId.setState(9);
                    // A call that ends once it is handed out to cellular is ended by the handover.
                    disCallFromCallId.setDisconnectCause(HandoverUtil.handoverDone ? Call.DisconnectCause.HANDOVER : Call.DisconnectCause.NORMAL);
                    updateCallInMap(disCallFromCallId);
                    notifyDisconnectCallListeners(disCallFromCallId);
                } else {
                    audioRoutingManager = null;
                }

                AppLog.info("SmartChat:CallModeler", "MSG_DISCONNECT: HandOverUtil.isHOTrigger(): "
                        + HandoverUtil.isHandoverTriggered() + " HandOverUtil.isCellularHandover: "
                        + HandoverUtil.handoverDone);

                // handoverCallMade is cleared on any disconnect during a triggered handover, but
                // the trigger stays set once the handover has completed.
                if (HandoverUtil.isHandoverTriggered()) {
                    HandoverUtil.handoverCallMade = false;
                    if (!HandoverUtil.handoverDone) {
                        AppLog.info("SmartChat:CallModeler", "MSG_DISCONNECT: setting handout trigger to false");
                        HandoverUtil.setHandoverTriggered(false);
                    }
                }
                RegistrationRulesUtil.regDregOnWiFiCallEnd();
                // The two-second delay keeps the call visible in state 9 before message 18 removes
                // it; during that window isDisconnectingCall makes createIncomingCall reject new
                // calls.
                sendMessageDelayed(obtainMessage(18, callIdForDisconnect, 0), 2000);
                break;
            case 19:
                // The mode comes from arg2, not arg1. The manager is created first if needed so
                // the mode can always be applied.
                audioMode = msg.arg2;
                if (audioRoutingManager == null) {
                    initAudioRoutingManager();
                    audioRoutingManager.setAudioMode(audioMode);
                } else {
                    audioRoutingManager.setAudioMode(audioMode);
                }
                break;
            case 18:
                // Removes the call in arg1 and refreshes the remaining call. orientationMode is
                // kept equal to the number of calls left.
                int callIdForIdleFM = msg.arg1;
                AppLog.info("SmartChat:CallModeler", "MSG_IDLE case  callIdForIdle: " + callIdForIdleFM);
                updateCallState(callIdForIdleFM, 1);
                calls.delete(callIdForIdleFM);
                CallControl.orientationMode = calls.size();
                AppLog.info("SmartChat:CallModeler", "MSG_IDLE count: " + CallControl.orientationMode);
                Call activeCallIdle = getOtherCall(callIdForIdleFM);
                if (activeCallIdle != null) {
                    AppLog.debug("SmartChat:CallModeler", "MSG_IDLE  single call sessionId: " + activeCallIdle.getSessionId() + " user hangup status: " + userHangup);
                    // After a user hang-up the remaining call in state 7 is moved to state 2 in
                    // the model only; no resume request is sent from here.
                    if (userHangup && (activeCallIdle.getState() == 7)) {
                        activeCallIdle.setState(2);
                    } else {
                        activeCallIdle.setState(activeCallIdle.getState());
                    }

                    if ((hoStatus == CallControl.MODE_TWO ||
                            hoStatus == CallControl.MODE_ONE) &&
                            ((HandoverUtil.isStnNumberExists() && (hoType == 1)) ||
                                    (hoType >= 2))) {
                        activeCallIdle.setCapabilities(1048657);
                    } else {
                        activeCallIdle.setCapabilities(81);
                    }

                    activeCallIdle.setFocusState(1);
                }
                userHangup = false;
                updateCallInMap(activeCallIdle);
                // When the last call was removed the list is empty, and notifyUpdateListeners
                // sends nothing for an empty list.
                notifyUpdateListeners(getCallList());
                // With no calls left, deregistration on token expiry and the paused configuration
                // pull are run.
                if (calls.size() == 0) {
                    AppLog.debug("SmartChat:CallModeler", "No Calls active..");
                    RegistrationRulesUtil.deregisterAppOnTokenExpiry();

                    ConfigPullManager.getInstance().resumeConfigPullIfNeeded();

                    // Update call notification from broadcast for DMA in the need based devices
                    SmartChatApplication.getInstance();
                    if (SmartChatApplication.getBoolRes(R.bool.UPDATE_CALL_NOTIFICATION_BROADCAST_REQUIRED)) {
                        sendCallNotificationBroadcast(false, calls.size());
                    }
                }

                //change the call to multiple call screen when both calls are merged and other call disconnects
                Call activeCallMerge = getCurrentForegroundCall(1);
                AppLog.info("SmartChat:CallModeler", "NgnAVSession.isConferenceCallRunning(): " + NgnAVSession.isConferenceCallRunning());
                // A conference call left alone while no conference is running is disconnected once
                // every child still in the map is in state 9. Children already removed are
                // skipped, so with none left message 17 is posted at once.
                if (calls.size() == 1 && activeCallMerge != null && activeCallMerge.isConferenceCall() && !NgnAVSession.isConferenceCallRunning()) {
                    AppLog.info("SmartChat:CallModeler", "activeCall.getState(): " + activeCallMerge.getState());
                    SortedSet<Integer> childs = getSortedChildIds(activeCallMerge.getChildCalls());
                    AppLog.info("SmartChat:CallModeler", "children.size(): " + childs.size());

                    Iterator<Integer> iterator = childs.iterator();
                    while (iterator.hasNext()) {
                        Integer childId = iterator.next();
                        Call c = getCallByCallId(childId);
                        if (c != null) {
                            if (c.getState() != 9) {
                                AppLog.info("SmartChat:CallModeler", "c.getState() not DISCONNECTED then RETURN ");
                                // Returns from handleMessage, so message 17 is not posted while
                                // any child is still connected.
                                return;
                            }
                        }
                    }
                    sendMessageDelayed(obtainMessage(17, activeCallMerge.getCallId(), 0), 0);
                }
                break;
            case 22:
                // The tone file is loaded with mediaCallback, which starts playback when ready;
                // the DTMF digit goes to the focus-1 call's session when one exists.
                int dtmfTone = msg.arg1;
                AppLog.debug("SmartChat:CallModeler", "dtmfTone : " + dtmfTone);
                AudioPlayer.getInstance().load(null, mediaCallback, "hz_tone.wav");
                Call dtmfCall = getCurrentForegroundCall(1);
                if (dtmfCall != null) {
                    NgnAVSession dtmfSession = NgnAVSession.getSession(dtmfCall.getSessionId());
                    if (dtmfSession != null) {
                        AppLog.debug("SmartChat:CallModeler", "sending DTMF");
                        dtmfSession.sendDtmf(dtmfTone);
                    }
                }
                break;
            case 24:
                // Swaps the focus-1 and focus-2 calls. When either is missing nothing changes, but
                // listeners are still told about the current list.
                Call activeCallSwap = getCurrentForegroundCall(1);
                Call holdCallSwap = getCurrentForegroundCall(2);
                // With hold-on-swap a second swap is refused while one is running, and the user is
                // told with a toast.
                if(NgnAVSession.isSwapRunning() && carrierRules.isHoldOnSwapEnabled()) {
                    AppLog.info("SmartChat:CallModeler", "Previous swap request is running");
                    Toast.makeText(SmartChatApplication.getContext(), SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.toast_swap_running), Toast.LENGTH_LONG).show();
                    break;
                }
                if (activeCallSwap != null && holdCallSwap != null) {
                    long activeSessionSwap = activeCallSwap.getSessionId();
                    long holdSessionSwap = holdCallSwap.getSessionId();
                    // The model states are swapped before any network request. With hold-on-swap,
                    // only the active session gets a hold request, and the held session is marked
                    // needsResume before it: SipService resumes it once that hold succeeds, on the
                    // stack's thread, possibly before holdCall2 returns. Without hold-on-swap, both
                    // sessions get explicit hold and resume requests.
                    activeCallSwap.setState(7);
                    holdCallSwap.setState(2);
                    if (carrierRules.isHoldOnSwapEnabled()) {
                        NgnAVSession activeSession = NgnAVSession.getSession(activeSessionSwap);
                        NgnAVSession holdSession = NgnAVSession.getSession(holdSessionSwap);
                        if(holdSession != null) {
                            holdSession.needsResume = true;
                        }
                        if(activeSession != null) {
                            activeSession.onStateChanged(com.selnevan.ello.ngn.call.CallState.HOLD_INPROGRESS);
                            CallControl.holdCall2(activeSessionSwap, true);
                        }
                    } else {
                        CallControl.holdCall2(activeSessionSwap, true);
                        CallControl.holdCall2(holdSessionSwap, false);
                    }
                    // Focus follows the new states: the call now in state 7 gets focus 2, the
                    // resumed call focus 1.
                    activeCallSwap.setFocusState(2);
                    holdCallSwap.setFocusState(1);
                    updateCallInMap(activeCallSwap);
                    updateCallInMap(holdCallSwap);
                }
                notifyUpdateListeners(getCallList());
                break;
            case 26:
                // A manual handout is refused with a toast while a handover timer is running;
                // otherwise the reason is set before handoverCall.
                if (HandoverUtil.isHoTimerRunning()) {
                    Toast.makeText(SmartChatApplication.getContext(), SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.toast_ho_waiting), Toast.LENGTH_LONG).show();
                } else {
                    HandoverUtil.setHandoutReason(HandoverUtil.manualReason);
                    handoverCall(msg.arg1);
                }
                break;
            case 27:
                // Posted by createConferenceCall. The conference call takes state 2 and focus 1,
                // and its children are disconnected in ascending id order, each posting message
                // 28.
                Call mtCall = getCallByCallId(msg.arg1);
                if (mtCall != null) {
                    mtCall.setCapabilities(81);
                    mtCall.setState(2);
                    mtCall.setFocusState(1);
                    updateCallInMap(mtCall);
                    SortedSet<Integer> childCalls = getSortedChildIds(mtCall.getChildCalls());
                    disconnectHeldCalls(childCalls.toArray(new Integer[0]));
                }
                notifyUpdateListeners(getCallList());
                break;
            case 28:
                // Removes a conference child from the map without notifying listeners, since
                // disconnectHeldCalls already reported it. A lone remaining conference call gets
                // capability 81.
                callId = msg.arg1;
                AppLog.info("SmartChat:CallModeler", "Child call ended for a conference: " + callId);

                updateCallState(callId, 1);
                calls.delete(callId);
                userHangup = false;
                Call activeCall = getCurrentForegroundCall(1);
                AppLog.info("SmartChat:CallModeler", "mCallMap.size() " + calls.size());
                if (calls.size() == 1 && activeCall != null
                        && activeCall.isConferenceCall()) {
                    AppLog.info("SmartChat:CallModeler", "Single conf call running");
                    activeCall.setCapabilities(81);
                }
                break;
            case 29:
                // The object is the Call found by disconnectCall and may be null;
                // handleLineBusyDisconnect still schedules the busy alarm in that case.
                Call lineBusyCall = (Call) msg.obj;
                handleLineBusyDisconnect(lineBusyCall);
                break;
            case 30:
                NgnAVSession.resetAudioRoute();
                break;
            case 31:
                call = getCallByCallId(msg.arg1);
                // Messages 31 to 34 act on the session of the call in arg1; video upgrade, accept,
                // reject and downgrade are sent through CallControl.
                long sessnIdToChangeVideoCall = call.getSessionId();
                AppLog.debug("SmartChat:CallModeler", "MSG_SWITCH_TO_VIDEO_CALL : mAudioMode : " + audioMode);
                CallControl.switchToVideoCall(sessnIdToChangeVideoCall);
                break;
            case 32:
                call = getCallByCallId(msg.arg1);
                long sessnIdToAcceptVideoCall = call.getSessionId();
                CallControl.acceptVideoCall(sessnIdToAcceptVideoCall);
                AppLog.debug("SmartChat:CallModeler", "MSG_ACCEPT_VIDEO_CALL : mAudioMode : " + audioMode);
                call.setUpgradeState(2);
                // startVideoFragment opens the video screen only when CallList reports state 1;
                // the upgrade state is set either way.
                startVideoFragment(sessnIdToAcceptVideoCall, call);
                break;
            case 33:
                call = getCallByCallId(msg.arg1);
                long sessnIdToRejectVideoCall = call.getSessionId();
                CallControl.rejectVideoCall(sessnIdToRejectVideoCall);
                AppLog.debug("SmartChat:CallModeler", "MSG_REJECT_VIDEO_CALL : mAudioMode : " + audioMode);
                // Rejecting a video request while on the speaker moves audio back to the earpiece;
                // other routes are left unchanged.
                if (audioMode == AudioMode.SPEAKER) {
                    CallControl.setSpeakerPhoneOn2(false, sessnIdToRejectVideoCall);
                    audioMode = AudioMode.EARPIECE;
                    if (audioRoutingManager == null) {
                        initAudioRoutingManager();
                        audioRoutingManager.setAudioMode(audioMode);
                    } else {
                        audioRoutingManager.setAudioMode(audioMode);
                    }
                }
                break;
            case 34:
                call = getCallByCallId(msg.arg1);
                long sessionIdToSwitchVideoToAudioCall = call.getSessionId();
                AppLog.debug("SmartChat:CallModeler", "MSG_SWITCH_VIDEO_TO_AUDIO_CALL : mAudioMode : " + audioMode);
                // The earpiece mode is applied before the downgrade request is sent.
                audioMode = AudioMode.EARPIECE;
                CallControl.setSpeakerPhoneOn2(false, sessionIdToSwitchVideoToAudioCall);
                if (audioRoutingManager == null) {
                    initAudioRoutingManager();
                    audioRoutingManager.setAudioMode(audioMode);
                } else {
                    audioRoutingManager.setAudioMode(audioMode);
                }
                CallControl.switchVideoToAudioCall(sessionIdToSwitchVideoToAudioCall);
                break;
            case 35:
                // Messages 35 and 36 reset the audio route first and then switch the speakerphone
                // of the focus-1 session off or on.
                NgnAVSession.resetAudioRoute();
                NgnAVSession mSessionToDemoteEarpiece = getNgnAvSession();
                if (mSessionToDemoteEarpiece != null) {
                    mSessionToDemoteEarpiece.setSpeakerphoneOn(false);
                }
                break;
            case 36:
                NgnAVSession.resetAudioRoute();
                NgnAVSession mSessionToPromoteSpeakerPhone = getNgnAvSession();
                if (mSessionToPromoteSpeakerPhone != null) {
                    mSessionToPromoteSpeakerPhone.setSpeakerphoneOn(true);
                }
                break;
            case 37:
                AppLog.debug("SmartChat:CallModeler", "MSG_3WC_CALL_UPDATED  called");

                // update info in call object
                int callIdToUpdate = msg.arg1;
                // Posted by updateConferenceCall with the removed participant's number as the
                // object.
                String numberRemoved = (String) msg.obj;

                AppLog.debug("SmartChat:CallModeler", "numberRemoved: " + numberRemoved + " callId: " + callIdToUpdate);
                Call mCall = getCallByCallId(callIdToUpdate);
                if (mCall != null) {
                    int removeChildId = 0;
                    // The child whose number equals the removed number is found by scanning the
                    // HashMap. If several match, the last one in iteration order wins; if none
                    // match, 0 is passed on.
                    for (Map.Entry<Integer, String> entry : mCall.getChildCalls().entrySet()) {
                        AppLog.debug("SmartChat:CallModeler", "mChildCallId get key: " + entry.getKey() + " value Number:  " + entry.getValue());
                        if (entry.getValue().equals(numberRemoved)) {
                            removeChildId = entry.getKey();
                        }
                    }
                    mCall.setChildCallId(removeChildId);
                    mCall.setCapabilities(81);
                    mCall.setState(2);
                    mCall.setFocusState(1);
                    updateCallInMap(mCall);
                }
                notifyUpdateListeners(getCallList());
                break;
            default:
                break;
        }
    }

    /**
     * Sets the state when the id is present, and returns a fresh list of all calls in both cases.
     */
    private ArrayList<Call> updateCallState(int callIdToUpdateState, int callState) {
        AppLog.debug("SmartChat:CallModeler", "updateCallState");

        Call call = getCallByCallId(callIdToUpdateState);
        if (call != null)
            call.setState(callState);

        return getCallList();
    }

    /**
     * Builds a new list in ascending call id order, so listeners changing the list do not change
     * the map.
     */
    private ArrayList<Call> getCallList() {
        AppLog.debug("SmartChat:CallModeler", "getCallList");

        ArrayList<Call> callList = new ArrayList<Call>(calls.size());
        for (int i = 0; i < calls.size(); i++) {
            Call callAdd = calls.get(calls.keyAt(i));
            callList.add(callAdd);
        }
        AppLog.debug("SmartChat:CallModeler", "callList.size() : " + callList.size());
        return callList;
    }

    public ArrayList<Call> getCalls() {
        return getCallList();
    }


    /**
     * Returns the lowest-id call with no session yet (session id 0) that is in the given state, or
     * null.
     */
    public Call getDialingCall(int callState) {
        AppLog.debug("SmartChat:CallModeler", "getDialingCall size: " + calls.size());
        Call dialingCall = null;
        for (int i = 0; i < calls.size(); i++) {
            Call tempCall = calls.get(calls.keyAt(i));
            AppLog.info("SmartChat:CallModeler", "call state: " + tempCall.getState());
            if (tempCall.getSessionId() == 0 && tempCall.getState() == callState) {
                dialingCall = tempCall;
                break;
            }
        }
        return dialingCall;
    }

    public Call getCallByCallId(int callId) {
        AppLog.debug("SmartChat:CallModeler", "getCallByCallId : callId : " + callId);
        Call call = calls.get(callId);
        return call;
    }

    /**
     * First match in ascending id order. The merged conference call has session id 0, so a lookup
     * for 0 can return it or a call not yet bound to a session.
     */
    public Call getCallBySessionId(long sessionId) {
        AppLog.debug("SmartChat:CallModeler", "getCallBySessionId : sessionId : " + sessionId);
        Call matchingCall = null;
        for (int i = 0; i < calls.size(); i++) {
            Call tempCall = calls.get(calls.keyAt(i));
            if (tempCall.getSessionId() == sessionId) {
                matchingCall = tempCall;
                break;
            }
        }
        return matchingCall;
    }


    /**
     * Returns the lowest-id call whose id differs from the given one, or null. With three calls,
     * as after a merge, only one of the other two is returned.
     */
    public Call getOtherCall(int callId) {
        AppLog.info("SmartChat:CallModeler", "getOtherCall callId: " + callId + " mCallMap.size(): " +
                calls.size());
        Call otherCall = null;
        for (int i = 0; i < calls.size(); i++) {
            Call tempCall = calls.get(calls.keyAt(i));
            if (tempCall.getCallId() != callId) {
                AppLog.info("SmartChat:CallModeler", "getOtherCall tempCall.getCallId(): " +
                        tempCall.getCallId());
                otherCall = tempCall;
                break;
            }
        }
        return otherCall;
    }


    /**
     * A null or empty list sends no callbacks, so listeners are not told when the last call leaves
     * the map.
     */
    private void notifyUpdateListeners(List<Call> list) {
        AppLog.debug("SmartChat:CallModeler", "notifyUpdateListeners");
        if (list != null && list.size() > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onCallListChanged(list);
            }
        }
    }

    /**
     * Also records the mode, so audioMode follows what listeners were told.
     */
    public void notifyAudioModeListeners(int audioModeObtained, boolean muteState) {
        AppLog.debug("SmartChat:CallModeler", "notifyAudioModeListeners : audioMode : " + audioModeObtained);
        audioMode = audioModeObtained;
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onAudioModeChanged(audioModeObtained, muteState);
        }
    }

    public void notifyOnSupportedModesListeners(int audioModesObtained) {
        AppLog.debug("SmartChat:CallModeler", "notifyOnSupportedModesListeners");
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onSupportedModesChanged(audioModesObtained);
        }
    }

    private void notifyIncomingCallListeners(Call call) {
        AppLog.debug("SmartChat:CallModeler", "notifyIncomingCallListeners");
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onIncomingCall(call);
        }
    }

    private void notifyDisconnectCallListeners(Call call) {
        AppLog.debug("SmartChat:CallModeler", "notifyDisconnectCallListeners");
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCallDisconnected(call);
        }
    }


    public void notifyOnBluetoothConnectedStatus(int connectionStatus) {
        AppLog.debug("SmartChat:CallModeler", "notifyOnBluetoothConnnectedStatus");
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onBluetoothStatusChanged(connectionStatus);
        }
    }

    /**
     * A listener is added once; registering it again has no effect. Guava's checkNotNull throws
     * NullPointerException for a null listener.
     */
    public void addListener(CallModelerListener listener) {
        AppLog.debug("SmartChat:CallModeler", "addListener");
        com.google.common.base.Preconditions.checkNotNull(listener);
        com.google.common.base.Preconditions.checkNotNull(listeners);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CallModelerListener listener) {
        AppLog.debug("SmartChat:CallModeler", "removeListener");
        com.google.common.base.Preconditions.checkNotNull(listener);
        com.google.common.base.Preconditions.checkNotNull(listeners);
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Callbacks run on the thread that calls the matching notify method; those made from
     * handleMessage run on this handler's looper.
     */
    public interface CallModelerListener {
        /**
         * Called when the list of calls changes
         *
         * @param call The list of calls.
         */
        void onCallListChanged(List<Call> call);

        /**
         * Called when the call's audio state is changed
         *
         * @param audioMode The updated call's audio state.
         * @param muteState Mic mute status
         */
        void onAudioModeChanged(int audioMode, boolean muteState);

        /**
         * Called when the supported audio modes are changed
         *
         * @param audioModes The new supported audio modes.
         */
        void onSupportedModesChanged(int audioModes);

        /**
         * Called when an incoming call is detected
         *
         * @param call The incoming Call
         */
        void onIncomingCall(Call call);

        /**
         * Called when the call is disconnected
         */
        void onCallDisconnected(Call call);

        /**
         * Called when the Bluetooth status changed
         *
         * @param status The updated bluetooth status.
         */
        void onBluetoothStatusChanged(int status);

        /**
         * Called when the handover status changed
         *
         * @param enabled The updated handover status.
         */
        void onHandoverStatusChanged(int enabled);
    }

    //Creates outgoing UI
    public void createOutgoingCall(String remoteParty, long sessionId) {
        // The call is put in the map here, before message 1 runs, so getCallBySessionId finds it
        // as soon as this returns. Handover eligibility is set only when hoStatus is MODE_ZERO.
        AppLog.debug("SmartChat:CallModeler", "createOutgoingCall : number : " + remoteParty
                + " sessionId : " + sessionId);
        Call call = createNewCall();
        call.setNumber(remoteParty);
        call.setSessionId(sessionId);
        call.setNumberPresentation(Call.PRESENTATION_ALLOWED);
        call.setState(5);

        if (FeaturesUtil.isIPCallingEnabled()) {
            AppLog.info("SmartChat:CallModeler", "FeaturesUtil is " +
                    FeaturesUtil.isIPCallingEnabled());
            // Video state 1 when IP calling is enabled, otherwise 0.
            call.setVideoState(1);
        } else {
            AppLog.info("SmartChat:CallModeler", "FeaturesUtil is " +
                    FeaturesUtil.isIPCallingEnabled());
            call.setVideoState(0);
        }

        int hoStatus = Engine.initPlugins().getConfig().getInt2("configAcs_HANDOUT_STATUS", NgnConfigKeys.handoutStatus);
        AppLog.info("SmartChat:CallModeler", "FeaturesUtil.isWiFiCallingEnabledOverCellular(): "
                + FeaturesUtil.isWiFiCallingEnabledOverCellular());

        AppLibRegistry.getAppInstance();
        if (hoStatus != CallControl.MODE_ZERO) {
            call.setHandoverEligible(false);
        } else {
            call.setHandoverEligible(true);
        }

        // New ids normally exceed all existing keys, so append adds at the end; after the counter
        // wraps, append still inserts in sorted order.
        calls.append(call.getCallId(), call);
        CallControl.orientationMode = calls.size();

        AppLog.debug("SmartChat:CallModeler", "call.getCallId() : " + call.getCallId());
        // A new call clears a pending handover trigger.
        if (HandoverUtil.isHandoverTriggered()) {
            HandoverUtil.setHandoverTriggered(false);
        }

        sendMessage(obtainMessage(1, call.getCallId(), 0));
    }

    //Create incoming UI
    public void createIncomingCall(String remoteParty, long sessionId, boolean createIncomingUI) {
        AppLog.debug("SmartChat:CallModeler", "createIncomingCall number: " + remoteParty);
        // Any call in state 8 or 9, such as one in the two-second window before message 18, makes
        // the new incoming session be rejected without a Call being created.
        if (isDisconnectingCall()) {
            CallControl.rejectIncomingCall(sessionId);
        } else {
            Call call = createNewCall();
            call.setNumber(remoteParty);
            call.setSessionId(sessionId);
            AppLog.info("SmartChat:CallModeler", "privateNumberString: " +
                    AppLibRegistry.appInstance.getPrivateNumber());
            // A remote party that matches the configured private number, ignoring case, is shown
            // as restricted.
            if (remoteParty.equalsIgnoreCase(AppLibRegistry.appInstance.getPrivateNumber())) {
                AppLog.info("SmartChat:CallModeler", "setting NumberPresentation as PRESENTATION_RESTRICTED");
                call.setNumberPresentation(Call.PRESENTATION_RESTRICTED);
            } else {
                AppLog.info("SmartChat:CallModeler", "setting NumberPresentation as PRESENTATION_ALLOWED");
                call.setNumberPresentation(Call.PRESENTATION_ALLOWED);
            }
            call.setState(3);
            if (FeaturesUtil.isIPCallingEnabled()) {
                AppLog.info("SmartChat:CallModeler", "FeaturesUtil is " +
                        FeaturesUtil.isIPCallingEnabled());
                call.setVideoState(1);
            } else {
                AppLog.info("SmartChat:CallModeler", "FeaturesUtil is " +
                        FeaturesUtil.isIPCallingEnabled());
                call.setVideoState(0);
            }

            AppLog.info("SmartChat:CallModeler", "FeaturesUtil.isWiFiCallingEnabledOverCellular(): " +
                    FeaturesUtil.isWiFiCallingEnabledOverCellular());

            int hoStatus = Engine.initPlugins().getConfig().getInt2("configAcs_HANDOUT_STATUS", NgnConfigKeys.handoutStatus);
            AppLibRegistry.getAppInstance();

            if (hoStatus != CallControl.MODE_ZERO) {
                call.setHandoverEligible(false);
            } else {
                call.setHandoverEligible(true);
            }

            calls.append(call.getCallId(), call);
            CallControl.orientationMode = calls.size();

            if (HandoverUtil.isHandoverTriggered()) {
                HandoverUtil.setHandoverTriggered(false);
            }
            // Message 3 then sets the incoming capabilities, focus and direction and notifies
            // onIncomingCall.
            sendMessage(obtainMessage(3, call.getCallId(), 0));
        }
    }

    /**
     * Requires both a live AV session and a Call bound to that session id; otherwise nothing is
     * posted. The connect time is recorded before message 2 is queued.
     */
    public void createConnectedCall(String number, long sessionId) {
        AppLog.debug("SmartChat:CallModeler", "createConnectedCall");

        Call connectedCall = getCallBySessionId(sessionId);

        if (NgnAVSession.getSession(sessionId) == null) {
            AppLog.debug("SmartChat:CallModeler",
                    "createConnectedCall failed as av session is null for sessionId = " + sessionId);
        } else if (connectedCall != null) {
            int callId = connectedCall.getCallId();
                connectedCall.setConnectTime(System.currentTimeMillis());
            sendMessageDelayed(obtainMessage(2, callId, 0), 0);
        }
    }

    /**
     * The conference call found by session id gets its connect time, then message 27 disconnects
     * its children.
     */
    public void createConferenceCall(long sessionId) {
        AppLog.debug("SmartChat:CallModeler", " createConferenceCall");

        Call conferenceCall = getCallBySessionId(sessionId);

        if (conferenceCall != null) {
            int callId = conferenceCall.getCallId();
            conferenceCall.setConnectTime((System.currentTimeMillis()));
            sendMessageDelayed(obtainMessage(27, callId, 0), 0);
        } else
            AppLog.debug("SmartChat:CallModeler", "Didnt find the conference call");
    }

    /**
     * The removed number travels in the message object; message 37 looks up the matching child.
     */
    public void updateConferenceCall(long sessionId, String numberRemoved) {
        AppLog.debug("SmartChat:CallModeler", " updateConferenceCall sessionId: " + sessionId + " numRemoved: " + numberRemoved);

        Call conferenceCall = getCallBySessionId(sessionId);

        if (conferenceCall != null) {
            int callId = conferenceCall.getCallId();
            sendMessageDelayed(obtainMessage(37, callId, 0, numberRemoved), 0);
        } else
            AppLog.debug("SmartChat:CallModeler", "Didnt find the conference call");
    }

    /**
     * Called when the network ends a session. A busy response whose tone has not played starts the
     * line-busy path and keeps the session until the timer expires; other endings go through
     * handleNormalDisconnect at once.
     */
    public void disconnectCall(String remoteNumber, long sessionId) {
        AppLog.debug("SmartChat:CallModeler", "disconnectCall : number : "
                + remoteNumber + " sessionId : " + sessionId);

        Call call = getCallBySessionId(sessionId);
        //If no call matches the sessionId, fall back to the only call when its number matches
        if (call == null && calls.size() == 1) {
            AppLog.debug("SmartChat:CallModeler", "disconnectCall : call obj was null");
            call = calls.get(calls.keyAt(0));
            if (call.getNumber() != null && remoteNumber != null && call.getNumber().equals(remoteNumber)) {
                AppLog.debug("SmartChat:CallModeler", "disconnectCall : call id : " + call.getCallId());
            } else
                call = null;
        }

        NgnAVSession mAVSession = NgnAVSession.getSession(sessionId);

        if (mAVSession!=null && mAVSession.isUserBusy() && !mAVSession.isBusyTonePlayed()) {
            AppLog.info("SmartChat:CallModeler", "Handles LineBusy disconnect State for 486 User Busy");
            // Ringback is stopped before the busy tone starts so both do not play together.
            if(NgnAVSession.isRingbackTonePlaying()) {
                Engine.initPlugins().getPresenceSettings().stopRingBackTone();
            }
            Engine.initPlugins().getPresenceSettings().startBusyTone();
            Message linebusyMessage = obtainMessage(29);
            linebusyMessage.obj = call;
            // Message 29 marks the call busy and schedules the alarm; the fields below let
            // handleLineBusyTimerExpire finish the disconnect later.
            sendMessage(linebusyMessage);
            pendingLineBusyCall = call;
            pendingLineBusyNumber = remoteNumber;
            pendingLineBusySession = mAVSession;
        } else {
            AppLog.info("SmartChat:CallModeler", "Handles Normal Disconnect State ");
            handleNormalDisconnect(remoteNumber, call);
            CarrierRules appInstance = AppLibRegistry
                    .getAppInstance();

            //If 380 alternate service is received, call is dialed over cellular network.
            //380 received but no cellular service available, do not call over cellular
            if (mAVSession!=null && mAVSession.isAlternativeService() && !appInstance.isEmergencyNumber(remoteNumber)) {
                if (PhoneStateMonitor.cellularServiceAvailable) {
                    if (RegistrationRulesUtil.isPullBackServiceEnabled()) {
                        RegistrationRulesUtil.roveOut();
                    }
                    IxvoliaAppUtils.callOverCellular(remoteNumber,true);
                } else
                    AppLog.info("SmartChat:CallModeler",
                            "380 Response received,no cellular Service so not placed call over cellular");
            } else {
                AppLog.info("SmartChat:CallModeler", "Number is present in ECC list or 380 alternate service is not received");
            }

            // The session is released after the disconnect and any cellular redial were started.
            NgnAVSession.releaseSession(mAVSession);
        }
    }

    /**
     * Posts message 17 for a known call, or clears the in-call notification when no call was
     * matched. The in-call screen is then relaunched only when the call state allowed it, no
     * cellular call is in progress and no reject-by-text reply is pending.
     */
    private void handleNormalDisconnect(String remoteNumber, Call call) {

        AppLog.debug("SmartChat:CallModeler", "Inside handleNormalDisconnect >> ");
        // Any non-zero call state from the telephony wrapper counts as a cellular call in
        // progress.
        boolean isCellularcall = TelephonyWrapper.getInstance(AppContext.getContext()).getCallState(0) != 0;
        boolean showIncallUI = false;
        if (call != null ) {
                // The in-call UI is brought back only for calls that were active, held,
                // being merged or incoming.
                AppLog.info("SmartChat:CallModeler", "disconnectCall : call.getState() : " + call.getState());
                if (call.getState() == 2
                        || call.getState() == 7
                        || call.getState() == 10
                        || call.getState() == 3) {
                    showIncallUI = true;
                }
                sendMessageDelayed(obtainMessage(17, call.getCallId(), 0), 0);
        } else {
            InCallPresenter.getInstance().clearInCallNotification(AppContext.getContext());
        }
        AppLog.debug("SmartChat:CallModeler", "isCellularcall : " + isCellularcall
                + "   RejectWithTextMessageManager.rejectWithCustomMessage :"
                + RespondViaSmsHelper.awaitingRejectMessage + " showIncallUI: "+showIncallUI);
        if (showIncallUI && !isCellularcall && !RespondViaSmsHelper.awaitingRejectMessage) {
            // Closing system dialogs before starting InCallActivity keeps them from covering the
            // relaunched screen.
            Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            SmartChatApplication.getContext().sendBroadcast(closeIntent);

            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.putExtra("number", remoteNumber);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.setClass(SmartChatApplication.getContext(), InCallActivity.class);
            SmartChatApplication.getContext().startActivity(intent);
        }

    }
    /**
     * Passes session, connect time, number and media type to the video screen, then sets video
     * call state 4 and refreshes listeners.
     */
    public void startVideoFragment(long sessionId,Call call) {
        CallList mCallList = CallList.getInstance();
        // The video screen opens only when CallList reports state 1. Otherwise nothing changes,
        // including sIsVideoCallConnected.
        if (mCallList.getCallState() == 1) {
            AppLog.info("SmartChat:CallModeler", "startVideoFragment");
            InCallActivity.sIsVideoCallConnected = true;
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.putExtra("sessionId", sessionId);
            intent.putExtra("callConnectTime", call.getConnectTime());
            intent.putExtra("number", call.getNumber());
            intent.putExtra("callMediaType", call.getCallMediaType());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.setClass(SmartChatApplication.getContext(), InCallUiVideoFragment.class);
            SmartChatApplication.getContext().startActivity(intent);
            call.setVideoCallState(4);
            notifyUpdateListeners(getCallList());
        }
    }

    /**
     * Reverses startVideoFragment: resets video state 0, tells the video view to close by
     * broadcast, marks the session non-video, schedules the earpiece switch and relaunches
     * InCallActivity.
     */
    public void stopVideoFragment(long sessionId) {
        AppLog.info("SmartChat:CallModeler", "stopVideoFragment");
        InCallActivity.sIsVideoCallConnected = false;
        Call existingCall = getCallBySessionId(sessionId);
        existingCall.setVideoCallState(0);
        notifyUpdateListeners(getCallList());
        Intent intent = new Intent("com.selnevan.ello.REMOVE_VIDEO_CALL_VIEW");
        SmartChatApplication.getContext().sendBroadcast(intent);
        // getSession is called again here rather than reusing a stored session, so the session
        // must still exist for this id.
        NgnAVSession.getSession(sessionId).videoCall = false;
        demoteVideoCallToEarpiece(sessionId);
        intent = new Intent(Intent.ACTION_MAIN, null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.setClass(SmartChatApplication.getContext(), InCallActivity.class);
        SmartChatApplication.getContext().startActivity(intent);
    }

    /**
     * The no-argument Handler binds to the calling thread's looper, so this must be called from a
     * thread that has one. The earpiece switch runs after 3000 ms.
     */
    public void demoteVideoCallToEarpiece(final long sessionId) {


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppLog.info("SmartChat:CallModeler", "demoteVideoCallReqAcceptEarpice mAudioMode : " + audioMode);
                CallControl.setSpeakerPhoneOn2(false, sessionId);
                audioMode = AudioMode.EARPIECE;
                if (audioRoutingManager == null) {
                    initAudioRoutingManager();
                    audioRoutingManager.setAudioMode(audioMode);
                } else {
                    audioRoutingManager.setAudioMode(audioMode);
                }
                // Listeners are refreshed after the route change so the UI shows the new audio
                // mode.
                notifyUpdateListeners(getCallList());
            }
        }, 3000);
    }

    public void notifyMuteStatusToInCallUI() {
        AppLog.info("SmartChat:CallModeler", "notifyMuteStatusToInCallUI");
        notifyUpdateListeners(getCallList());
    }

    /**
     * Marks the call with video call state 3 and flags the presenter so the UI can offer the video
     * request.
     */
    public void showIncomingVideoCall(long sessionId) {
        AppLog.info("SmartChat:CallModeler", "showIncomingVideoCall mAudioMode : " + audioMode);
        Call existingCall = getCallBySessionId(sessionId);
        existingCall.setVideoCallState(3);
        InCallPresenter inp = InCallPresenter.getInstance();
        inp.setIncomingVideoCall(true);
        notifyUpdateListeners(getCallList());
    }

    /**
     * Marks the call state 9 with cause BUSY and focus 0, then schedules the line-busy alarm 5000
     * ms after now on the elapsed-realtime clock. The call stays in the map until
     * handleLineBusyTimerExpire runs handleNormalDisconnect, which posts message 17.
     */
    private void handleLineBusyDisconnect(Call call) {
        AppLog.info("SmartChat:CallModeler", "Inside handleLineBusyDisconnect >> ");
        if (call != null) {
            call.setState(9);
            call.setFocusState(0);
            call.setDisconnectCause(Call.DisconnectCause.BUSY);
            updateCallInMap(call);
            notifyUpdateListeners(getCallList());
        }
        AlarmManager mAlarmManager = (AlarmManager) AppContext.getContext().getSystemService(
                Context.ALARM_SERVICE);
        // Cancelling first means a second busy call restarts the 5-second period instead of
        // leaving two alarms.
        mAlarmManager.cancel(lineBusyAlarmIntent);
        //Schedule the line busy timer to fire in 5 secs
        if (TelephonyUtils.needsRuntimePermissions()) {
            mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime()
                            + 5000, lineBusyAlarmIntent);
        } else {
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime()
                            + 5000, lineBusyAlarmIntent);
        }
    }

    /**
     * Ends the busy phase, either when the alarm fires or early from a user hang-up in message 16.
     * If nothing is pending, handleNormalDisconnect gets a null call and only clears the in-call
     * notification, and releaseSession gets null.
     */
    public void handleLineBusyTimerExpire() {
        AppLog.info("SmartChat:CallModeler", "handleLineBusyTimerExpire >>");
        AlarmManager mAlarmManager = (AlarmManager) AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
        mAlarmManager.cancel(lineBusyAlarmIntent);
        Engine.initPlugins().getPresenceSettings().stopBusyTone();
        handleNormalDisconnect(pendingLineBusyNumber,pendingLineBusyCall);
        NgnAVSession.releaseSession(pendingLineBusySession);
        pendingLineBusyCall = null;
        pendingLineBusyNumber=null;
        pendingLineBusySession = null;
    }

    /**
     * Each child still in the map is marked state 9 with focus 0 and reported through
     * onCallDisconnected, then message 28 removes it from the map. Ids missing from the map are
     * skipped.
     */
    private void disconnectHeldCalls(Integer[] childCallIds){
        int i;
        for(i=0; i<childCallIds.length; i++){
            AppLog.debug("SmartChat:CallModeler", "disconnectCall : + callId : "+ childCallIds[i]);
            Call call =  getCallByCallId(childCallIds[i]);
            if(call!=null){
                AppLog.info("SmartChat:CallModeler", "disconnectHeldCall : childNumber : " + call.getNumber());
                call.setFocusState(0);
                call.setState(9);
                call.setDisconnectCause(Call.DisconnectCause.NORMAL);
                updateCallInMap(call);
                notifyDisconnectCallListeners(call);
                sendMessage(obtainMessage(28, childCallIds[i], 0));
            }

        }
    }

    /**
     * Lowest-id call in state 2, or null.
     */
    private Call getFirstActiveCall() {
        AppLog.debug("SmartChat:CallModeler", "getFirstActiveCall");
        Call firstActiveCall = null;
        for (int i = 0; i < calls.size(); i++) {
            Call call = calls.get(calls.keyAt(i));
            if (call.getState() == 2) {
                firstActiveCall = call;
                break;
            }
        }
        return firstActiveCall;
    }

    /**
     * True when some call is in state 7.
     */
    public boolean hasActiveBgCall() {
        AppLog.debug("SmartChat:CallModeler", "hasActiveBgCall");
        return getFirstHeldCall() != null;
    }

    /**
     * Returns false, meaning no swap is needed, only when the session exists and has pendingFlag
     * set; the new session id is then bound to a call. With a state-7 call present, the focus-2
     * call takes it when its number equals the session's callInfo ignoring case, otherwise the
     * first state-2 call takes it.
     */
    public boolean updateMtConfDetail(long sessionId) {
        AppLog.debug("SmartChat:CallModeler", "updateMtConfDetail");
        Call currentActiveCall = getFirstActiveCall();
        NgnAVSession avSession = NgnAVSession.getSession(sessionId);
        boolean swapneeded = true;

        if (avSession != null && avSession.pendingFlag) {
            if (hasActiveBgCall() != true) {
                AppLog.debug("SmartChat:CallModeler", "Only one call");
                currentActiveCall.setSessionId(sessionId);
            } else {
                Call bgCall = getCurrentForegroundCall(2);
                AppLog.debug("SmartChat:CallModeler", "bgCall number =>" + bgCall.getNumber());
                AppLog.debug("SmartChat:CallModeler", "referredByUri =>" + avSession.callInfo);
                if (avSession.callInfo.equalsIgnoreCase(bgCall.getNumber())) {
                    bgCall.setSessionId(sessionId);
                } else {
                    currentActiveCall.setSessionId(sessionId);
                }
            }
            swapneeded = false;
        }
        return swapneeded;
    }

    /**
     * Lowest-id call in state 7, or null.
     */
    private Call getFirstHeldCall() {
        AppLog.debug("SmartChat:CallModeler", "getFirstHeldCall");
        Call firstActiveCall = null;
        for (int i = 0; i < calls.size(); i++) {
            Call call = calls.get(calls.keyAt(i));
            if (call.getState() == 7) {
                firstActiveCall = call;
                break;
            }
        }
        return firstActiveCall;
    }

    /**
     * Lowest-id call in state 7 or 2, which is the call handoverCall moves.
     */
    private Call getFirstCall() {
        AppLog.debug("SmartChat:CallModeler", "getFirstCall");
        Call firstActiveCall = null;
        for (int i = 0; i < calls.size(); i++) {
            Call call = calls.get(calls.keyAt(i));
            if (call.getState() == 7 || call.getState() == 2) {
                firstActiveCall = call;
                break;
            }
        }
        return firstActiveCall;
    }

    /**
     * Returns an empty string when unset; callers treat empty and null alike as no conference URI.
     */
    public String getConferenceFactUri() {
        return Engine.initPlugins().getConfig().getString("configAcs_WIFI_CALLING_CONFERENCE_FACT_URI", "");
    }

    /**
     * With no conference running, the focus-1 call is held (a failed hold aborts the merge), a new
     * conference call with session id 0 is created, and each existing call goes to state 10 and
     * becomes its child. With a conference running, the new participant is added to the conference
     * session and the non-conference calls are recorded as children.
     */
    private void mergeCalls() {
        AppLog.debug("SmartChat:CallModeler", "mergeCalls NgnAVSession.isConferenceCallRunning(): " + NgnAVSession.isConferenceCallRunning());
        if (NgnAVSession.isConferenceCallRunning() == false) {
            CallControl.isAddingToConference = false;
            Call callToBeHeld = getCurrentForegroundCall(1);
            // The hold is skipped for a call in state 8 or without a session; a false result from
            // holdCall2 leaves the model unchanged.
            if (callToBeHeld.getState() != 8 && callToBeHeld.getSessionId() > 0) {
                if (CallControl.holdCall2(callToBeHeld.getSessionId(), true) == false) {
                    AppLog.info("SmartChat:CallModeler", "hold fail");
                    return;
                }
            }
            mergedConferenceCall = createNewCall();
            CallControl.ussdCall = true;
            mergedConferenceCall.setState(2);
            mergedConferenceCall.setFocusState(1);
            // The loop runs before the conference call is appended, so it does not become its own
            // child.
            for (int i = 0; i < calls.size(); i++) {
                Call call = calls.get(calls.keyAt(i));
                call.setState(10);
                AppLog.debug("SmartChat:CallModeler", "call.getNumber(): " + call.getNumber());
                mergedConferenceCall.addChildCall(call.getCallId(), call.getNumber());
            }
            mergedConferenceCall.setSessionId(0);
            // Appended after the loop so the conference call, with the newest id, sits last in the
            // map.
            calls.append(mergedConferenceCall.getCallId(), mergedConferenceCall);
            CallControl.orientationMode = calls.size();
            AppLog.debug("SmartChat:CallModeler", "mergeCalls count: "+ CallControl.orientationMode);
            notifyUpdateListeners(getCallList());
        } else {
            CallControl.isAddingToConference = true;
            AppLog.info("SmartChat:CallModeler", "Adding user to existing conference bridge.Send a SIP REFER for new user");
            NgnAVSession mAVSession = NgnAVSession.getConferenceSession();
            if (mAVSession != null) {
                NgnAVSession.addToConference(mAVSession.getId());
            }

            mergedConferenceCall.setCapabilities(81);
            mergedConferenceCall.setState(2);
            mergedConferenceCall.setFocusState(1);
            for (int i = 0; i < calls.size(); i++) {
                Call call = calls.get(calls.keyAt(i));
                AppLog.debug("SmartChat:CallModeler", "call.isConferenceCall(): " + call.isConferenceCall());
                // The conference call itself is skipped, so only the plain calls are added as
                // children.
                if (!call.isConferenceCall())
                    mergedConferenceCall.addChildCall(call.getCallId(), call.getNumber());
            }
            notifyUpdateListeners(getCallList());
        }
        // Handover eligibility of the conference call follows the WiFi-calling-over-cellular
        // feature, unlike single calls, which follow hoStatus.
        if(mergedConferenceCall != null) {
            AppLog.info("SmartChat:CallModeler", "FeaturesUtil.isWiFiCallingEnabledOverCellular(): "
                    + FeaturesUtil.isWiFiCallingEnabledOverCellular());
            if(FeaturesUtil.isWiFiCallingEnabledOverCellular()) {
                mergedConferenceCall.setHandoverEligible(true);
            } else {
                mergedConferenceCall.setHandoverEligible(false);
            }
        }
    }

    /**
     * True when either map holds a call in a counted state.
     */
    public boolean hasActiveCall(){
        return hasCallInActiveState(calls) || hasCallInActiveState(secondaryCalls);
    }

    /**
     * States 2, 3, 4, 5, 6, 7, 8 and 10 count; other states, including 1 and 9, which this class
     * sets on idle and disconnect, do not.
     */
    private boolean hasCallInActiveState(SparseArray<Call> Calls) {
        boolean isActiveCall = false;
        for(int i = 0; i < Calls.size(); i++ ){
            Call call = Calls.get(Calls.keyAt(i));
            int callState = call.getState();
            if(callState == 2 ||
                    callState == 4 ||
                    callState == 10 ||
                    callState == 5 ||
                    callState == 6 ||
                    callState == 3 ||
                    callState == 7 ||
                    callState == 8){
                isActiveCall = true;
                    break;
            }
        }
        return  isActiveCall;
    }


    /**
     * Compare-and-set loop so concurrent callers never get the same id. Example: with the counter
     * at Integer.MAX_VALUE, this call gets MAX_VALUE and the counter becomes 1.
     */
    private Call createNewCall() {
        AppLog.debug("SmartChat:CallModeler", "createNewCall");
        int callId;
        while (true) {
            int existingValue = callIdCounter.get();
            int newValue = existingValue == Integer.MAX_VALUE ? 1 : existingValue + 1;
            if (callIdCounter.compareAndSet(existingValue, newValue)) {
                callId = existingValue;
                break;
            }
        }
        return new Call(callId);
    }

    //Hands the first connected call over to the other network
    public void handoverCall(final int handOverType) {
        AppLog.debug("SmartChat:CallModeler", "handoverCall");
        // The call handed over is the lowest-id call in state 7 or 2; with none, nothing happens.
        Call activeCall = getFirstCall();
        if (activeCall == null) {
            AppLog.debug("SmartChat:CallModeler", "Call is not in connected state");
            return;
        }
        String remoteNumber = activeCall.getNumber();
        AppLog.debug("SmartChat:CallModeler", "handoverCall remoteParty: " + remoteNumber);
        // prepareHandoverCall's result decides the path: a PS-to-PS handover already in progress
        // only logs, a number starts the handout to it, and null reports status 0 to listeners.
        String stNumber = HandoverUtil.prepareHandoverCall();
        if(NgnSipService.isPsToPsHandoverOngoing()) {
            AppLog.debug("SmartChat:CallModeler", "Triggered PS-PS HO");
        } else if (stNumber != null) {
            HandoverUtil.startHandout(remoteNumber, stNumber);
        } else {
            notifyOnHandoverStatus(0);
        }
    }


    /**
     * Reads the mute flag from the focus-1 call's session; false when there is no such session.
     */
    public boolean getMuteStateForSession() {
        NgnAVSession mAVSession = getNgnAvSession();
        boolean mute = false;
        if(mAVSession != null){
            mute = mAVSession.isMuteOn();
            AppLog.info("SmartChat:CallModeler",  "getMuteStateForSession ismute: "+ mute
                    +" avsession : "+ mAVSession + " activeCallId: "
                    +getCurrentForegroundCall(1).getSessionId());
        }

        return mute;
    }

    /**
     * Session of the lowest-id focus-1 call, or null when there is no such call or no session for
     * its id.
     */
    private NgnAVSession getNgnAvSession() {
        NgnAVSession mAVSession = null;
        Call activeCall = getCurrentForegroundCall(1);
        if (activeCall != null){
            long activeCallSessionId = activeCall.getSessionId();
            mAVSession = NgnAVSession.getSession(activeCallSessionId);
            AppLog.info("SmartChat:CallModeler",  "getNgnAvSession sessionId: "+ activeCallSessionId
                    +" avsession : "+ mAVSession);
        }
        return mAVSession;
    }

    /**
     * Returns the lowest-id call whose focus equals the argument, or null. This class uses focus 1
     * for the current call, 2 for the waiting one and 0 for finished ones.
     */
    public Call getCurrentForegroundCall(int callFocusState) {
        AppLog.debug("SmartChat:CallModeler", "getCurrentForeGroundCall");

        Call tempCall;
        for (int i = 0; i < calls.size(); i++) {
            tempCall = calls.get(calls.keyAt(i));
            if (tempCall.getFocusState() == callFocusState) {
                AppLog.info("SmartChat:CallModeler",  "getCurrentCall callId: "+ tempCall.getCallId()
                        +" callFocusstate: "+ callFocusState);
                return tempCall;
            }
        }
        return null;
    }

    /**
     * Only rewrites an entry that is still present, so updating a call that message 18 already
     * removed does not put it back.
     */
    private void updateCallInMap(Call call) {
        if (call != null) {
            if (calls.get(call.getCallId()) != null) {
                calls.remove(call.getCallId());
                calls.append(call.getCallId(), call);
            }
        }
    }

    /**
     * Idempotent; the manager gets this handler so it can report back through the public notify
     * methods.
     */
    private void initAudioRoutingManager() {
        AppLog.info("SmartChat:CallModeler", "initAudioRoutingManager called...");
        if(audioRoutingManager == null) {
            audioRoutingManager = new AudioRoutingManager(AppContext.getContext(), this);
        }
    }

    /**
     * No effect before the first call has created the routing manager or after the last call
     * cleared it.
     */
    public void setSpeakerOn(boolean speakerOn) {
        if (audioRoutingManager != null) {
            audioRoutingManager.setOverridePreviousMode(speakerOn);
        } else {
            AppLog.debug("SmartChat:CallModeler", "mAudioRoutingManager is null");
        }
    }

    /**
     * True when some call is in state 9 or 8; createIncomingCall uses this to reject a new call
     * while another is ending.
     */
    private boolean isDisconnectingCall() {
        ArrayList<Call> callList = getCallList();

        for (int i = 0, count = callList.size(); i < count; i++) {
            Call call = callList.get(i);
            if(call != null){
                AppLog.info("SmartChat:CallModeler",  "callInDisconnectStateExists: call.getState(): "+ call.getState());
                if(call.getState() == 9
                        || call.getState() == 8){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Listeners are told first; for a PS handover already started, the focus-1 call is then
     * rebound to the session created by the handover. A value of -1 means no new session, and the
     * old id is kept.
     */
    public void notifyOnHandoverStatus(int hoServiceType) {
        AppLog.debug("SmartChat:CallModeler", "notifyOnHandoverStatus hoStatus: " + hoServiceType);

        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onHandoverStatusChanged(hoServiceType);
        }

        if(hoServiceType == HandoverUtil.hoTypePs && NgnSipService.psHoStarted) {
            Call activeCall = getCurrentForegroundCall(1);
            long ps2psSession = NgnSipService.getAvSessionIdAfterHO();
            if (ps2psSession != -1) {
                activeCall.setSessionId(ps2psSession);
                AppLog.debug("SmartChat:CallModeler", "notifyOnHandoverStatus modified session id as " +
                        ps2psSession + "of call id = " + activeCall.getCallId());
            }
        }
    }

    /**
     * Marks the call with the given session state 7 when it is in state 2. With more than one
     * call, it also gets capability 76 and loses audio when merging is impossible.
     */
    public void placeCallOnHold(long remoteRespSessID) {

        AppLog.debug("SmartChat:CallModeler", "Enter placeCallOnHold");

        Call existingCall = getCallBySessionId(remoteRespSessID);
        ArrayList<Call> callList = getCallList();
        if(existingCall !=null ){
            AppLog.debug("SmartChat:CallModeler", "existingCall.getState " + existingCall.getState());
        }
        AppLog.debug("SmartChat:CallModeler", "callList.size()" + callList.size());

        if (existingCall != null && existingCall.getState() == 2) {

            AppLog.debug("SmartChat:CallModeler", " existingCall.getCallId() : " + existingCall.getCallId()
                    + " existingCall.getSessionId() : " + existingCall.getSessionId());
            existingCall.setState(7);
            if(callList.size() > 1) {
                existingCall.setCapabilities(76);
                String mConferenceFactUri = getConferenceFactUri();
                if (mConferenceFactUri == null || mConferenceFactUri.isEmpty()
                        || isCellularBlocked()) {
                    existingCall.setAudioEnabled(false);
                }
            }
            updateCallInMap(existingCall);
            notifyUpdateListeners(getCallList());
        }
    }

    /**
     * Puts the call back in state 2 and tells the user with a toast. The call must be in the map
     * for this session id.
     */
    public void resumeCallOnHoldFailure(final long sessionId) {
        AppLog.debug("SmartChat:CallModeler", "Enter resumeCallOnHoldFailure: " + sessionId);
        int callId = getCallBySessionId(sessionId).getCallId();
        AppLog.info("SmartChat:CallModeler", "Enter resumeCallOnHoldFailure: callId: " + callId);

        ArrayList<Call> list = updateCallState(callId, 2);
        notifyUpdateListeners(list);

        Toast.makeText(SmartChatApplication.getContext(), SmartChatApplication.getContext().
                getString(com.ixvolia.ello.R.string.toast_hold_failed), Toast.LENGTH_LONG).show();
    }

    //to sort the Ids by ascending order
    private SortedSet<Integer> getSortedChildIds (HashMap<Integer, String> mChildCalls){
        // A TreeSet gives ascending ids, so children are hung up and disconnected in the order
        // they were created, unless the counter has wrapped.
        SortedSet<Integer> childs = new TreeSet<>();
        for (Map.Entry<Integer, String> entry : mChildCalls.entrySet()) {
            AppLog.debug("SmartChat:CallModeler", "mChildCallId get key: " + entry.getKey() + " value Number: " + entry.getValue());
            childs.add(entry.getKey());
        }
        // Returned as a read-only view so callers cannot change the set.
        return Collections.unmodifiableSortedSet(childs);
    }

    /**
     * Sent with LocalBroadcastManager, so only receivers in this app's process get the connected
     * flag and call count.
     */
    private void sendCallNotificationBroadcast(boolean callConnected, int numberOfCalls) {
        Intent updateCallNotificationbroadcast = new Intent("com.selnevan.ello.ACTION_CALL_NOTIFICATION_INTENT");
        updateCallNotificationbroadcast.putExtra("com.ixvolia.ello.ACTION_CALL_CONNECTED", callConnected);
        updateCallNotificationbroadcast.putExtra("com.ixvolia.ello.NUMBER_OF_CALLS", numberOfCalls);
        LocalBroadcastManager.getInstance(SmartChatApplication.getContext()).sendBroadcast(updateCallNotificationbroadcast);
    }
}
