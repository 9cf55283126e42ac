/*
 * Singleton presenter that turns call list updates into an InCallState, starts or finishes the
 * in-call activity as that state moves, and fans events out to several listener collections. setUp
 * binds the context, call list and audio router. It creates the proximity sensor, notifier and
 * audio controller, registers the notifier and audio controller as state listeners, and then
 * registers itself with the call list. Each onCallListChange runs determineState, then
 * updateUiForState, which may launch, promote, hide or refuse the UI change. It then stores the
 * result and notifies state listeners. Resources are released by attemptCleanup only once the
 * activity is gone, tearDown has cleared the setup flag and the state is NO_CALLS. The answer,
 * decline, terminate and end actions notify context listeners instead of acting when no call list
 * is bound.
 */
package com.ixvolia.android.incallui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Surface;

import com.ixvolia.android.broadcast.InCallIntentFactory;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.telecom.PhoneAccountHandle;
import com.ixvolia.common.platform.os.version.FeatureChecker;
import com.ixvolia.custom.InCallLayouts;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes updates from the CallList and notifies the InCallActivity (UI) of the changes. Presenter
 * for the UI Components
 */
public class InCallPresenter implements CallList.CallListListener {

    /**
     * Created lazily by getInstance under the class lock, and kept for the life of the process.
     */
    private static InCallPresenter instance;
    /**
     * Each set is backed by a concurrent map, so adding the same listener twice keeps one entry,
     * and listeners may be added or removed while a notification loop is iterating.
     */
    private final Set<StateListener> stateListeners = Collections.newSetFromMap(
            new ConcurrentHashMap<StateListener, Boolean>(8, 0.9f, 1));
    /**
     * Copy-on-write list: a listener added twice is called twice, and each loop iterates over a
     * snapshot taken when it starts.
     */
    private final List<CallStateListener> callStateListeners =
            new CopyOnWriteArrayList<CallStateListener>();
    private final Set<InCallEventListener> eventListeners = Collections.newSetFromMap(
            new ConcurrentHashMap<InCallEventListener, Boolean>(8, 0.9f, 1));
    private final Set<RotationListener> rotationListeners = Collections.newSetFromMap(
            new ConcurrentHashMap<RotationListener, Boolean>(8, 0.9f, 1));
    private final Set<UiListener> uiListeners = Collections.newSetFromMap(
            new ConcurrentHashMap<UiListener, Boolean>(8, 0.9f, 1));
    private final Set<HandoverListener> handoverListeners = Collections.newSetFromMap(
            new ConcurrentHashMap<HandoverListener, Boolean>(8, 0.9f, 1));
    private final Set<VisibilityListener> visibilityListeners = Collections.newSetFromMap(
            new ConcurrentHashMap<VisibilityListener, Boolean>(8, 0.9f, 1));
    private final Set<MuteListener> muteListeners = Collections.newSetFromMap(
            new ConcurrentHashMap<MuteListener, Boolean>(8, 0.9f, 1));
    /**
     * Called with the caller's context when an action method is invoked while no call list is
     * bound.
     */
    private final List<ContextListener> contextListeners =
            new CopyOnWriteArrayList<ContextListener>();
    private Context context;
    private CallList callList;
    private InCallActivity activity;
    /**
     * Last state handed to listeners; it starts at NO_CALLS and is written only by
     * onCallListChange and onIncomingCall, after updateUiForState has run, so code called from
     * updateUiForState still sees the previous value.
     */
    private InCallState state = InCallState.NO_CALLS;
    /**
     * True from setUp until tearDown; while true, a second setUp returns early and attemptCleanup
     * does nothing.
     */
    private boolean isSetUp = false;
    /**
     * Set only in upgradeToVideo; once true, hideInCallUi finishes the activity with zero enter
     * and exit transitions.
     */
    private boolean useAnimation = false;
    /**
     * Built on first use by getInCallOverlay, with whatever context is bound at that moment.
     */
    private CameraState inCallOverlay = null;
    /**
     * These four flags are only stored and returned by their accessors; nothing else in this class
     * reads them.
     */
    private boolean localHold = false;
    private boolean remoteHold = false;
    private boolean localMute = false;
    private boolean incomingVideoCall = false;
    /**
     * Stays false until the UI is first reported shown; attemptCleanup sets it back to false so
     * the next session reports a first show again.
     */
    private boolean firstTimeShown = false;

    /**
     * These four components are created or bound in setUp and set to null in attemptCleanup, so
     * callers that dereference them need setUp to have run.
     */
    private ProximitySensor proximitySensor;
    private AudioController audioController;
    private AudioRouter audioRouter;
    private InCallNotifier notifier;

    /**
     * Private so that instances come only from getInstance.
     */
    private InCallPresenter() {
    }

    public static synchronized InCallPresenter getInstance() {
        if (instance == null) {
            instance = new InCallPresenter();
        }
        return instance;
    }

    public InCallState getState() {
        return state;
    }

    public CallList getCallList() {
        return callList;
    }

    /**
     * The first call needs a non-null context; otherwise checkNotNull throws NullPointerException.
     * Later calls, while still set up, must pass the very same three references or checkState
     * throws IllegalStateException; if they match, nothing changes.
     */
    public void setUp(Context context, CallList callList, AudioRouter audioRouter) {
        if (isSetUp) {
            InCallLogger.getInstance().info("InCallUI:InCallPresenter",
                    "New service connection replacing existing one.");
            // Reference comparison, not equals: a different but equal object still fails the
            // check.
            com.google.common.base.Preconditions.checkState(context == this.context);
            com.google.common.base.Preconditions.checkState(callList == this.callList);
            com.google.common.base.Preconditions.checkState(audioRouter == this.audioRouter);
            return;
        }
        com.google.common.base.Preconditions.checkNotNull(context);
        this.context = context;

        // The sensor is built first because the notifier factory takes it as an argument.
        proximitySensor = ProximitySensor.create(this.context);
        notifier = InCallNotifierFactory.create(this.context, proximitySensor);
        // Registering the notifier here, before the call list listener below, lets it see the
        // first state change.
        addStateListener(notifier);

        this.audioRouter = audioRouter;
        audioController = new AudioController(this.context, this.audioRouter);
        addStateListener(audioController);

        this.callList = callList;

        // The flag is set before registering with the call list, so a callback that arrives during
        // registration cannot trigger cleanup.
        isSetUp = true;

        // From here on, call list changes reach onCallListChange, onIncomingCall and
        // onCallDisconnected.
        this.callList.addListener(this);

        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "Finished InCallPresenter.setUp");

    }

    /**
     * Clearing the flag only permits cleanup; attemptCleanup still waits while an activity is
     * attached or a call state other than NO_CALLS remains.
     */
    public void tearDown() {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "tearDown");
        isSetUp = false;
        attemptCleanup();
    }

    /**
     * Does nothing when there is no activity or it is already finishing, so repeated calls finish
     * the activity at most once.
     */
    private void hideInCallUi() {
        // end activity if it's showing;
        boolean shouldFinishActivity = activity != null && isActivityActive();
        InCallLogger.getInstance().info("InCallUI:InCallPresenter",
                "Hide in call UI: " + shouldFinishActivity);

        if (shouldFinishActivity) {
            activity.finish();
            if (useAnimation) {
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * There are three cases. A first activity triggers a full listener refresh. Replacing one
     * activity with a different one logs a warning and skips the refresh. A null activity detaches
     * the UI, refreshes listeners and attempts cleanup.
     */
    public void setActivity(InCallActivity newActivity) {
        boolean updateListeners = false;
        boolean doCleanup = false;

        if (newActivity != null) {
            if (activity == null) {
                InCallLogger.getInstance().info("InCallUI:InCallPresenter", "UI Initialized");
                updateListeners = true;
            } else if (activity != newActivity) {
                InCallLogger.getInstance().warn("InCallUI:InCallPresenter",
                        "Setting a second activity before destroying the first.");
            }

            // The new activity is stored before the checks below, so hideInCallUi and
            // handleIncomingCall act on it.
            activity = newActivity;

            // A conference call in the disconnected state gets its disconnect cause shown on the
            // new activity.
            if (null != callList && null != callList.getConferenceCall()) {
                handleIncomingCall(callList.getConferenceCall());
            }
            // No calls are left for the new activity: shut it down.
            if (state == InCallState.NO_CALLS) {
                // The early return skips the listener refresh, so listeners are not told about an
                // activity that is closing straight away.
                InCallLogger.getInstance().info("InCallUI:InCallPresenter",
                        "UI Intialized, but no calls left.  shut down.");
                hideInCallUi();
                return;
            }
        } else {
            InCallLogger.getInstance().info("InCallUI:InCallPresenter", "UI Destroyed)");
            updateListeners = true;
            doCleanup = true;
            activity = null;
        }

        if (updateListeners) {
            // Replays the current state to the UI and listeners; if callList is null,
            // onCallListChange does nothing.
            onCallListChange(callList);
        }

        if (doCleanup) {
            attemptCleanup();
        }
    }

    /**
     * For example, if state is INCALL and the list becomes empty, determineState yields NO_CALLS.
     * updateUiForState hides the UI, state becomes NO_CALLS, listeners get INCALL -> NO_CALLS, and
     * notifications are cancelled. Listeners are called on every change, even when the state is
     * unchanged.
     */
    @Override
    public void onCallListChange(CallList callList) {
        if (callList != null) {
            InCallState newState = determineState(callList);

            InCallState oldState = state;
            // Set the new state of the machine and notify the other listeners.
            InCallState newUiState = updateUiForState(newState);

            InCallLogger.getInstance().info("InCallUI:InCallPresenter",
                    "Phone switching state: " + oldState + " -> " + newUiState);

            state = newUiState;

            for (StateListener listener : stateListeners) {
                InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "Notify " + listener
                        + " of state " + state.toString());

                listener.onStateChanged(oldState, state, callList);
            }

            // Notifications are cancelled only on the transition into NO_CALLS, not again while
            // the state stays there.
            if (oldState != InCallState.NO_CALLS && newUiState == InCallState.NO_CALLS) {
                clearInCallNotification(context);
            }
            if (isActivityActive()) {
                // Caller info is shown when an active, held or outgoing call exists.
                boolean shouldAppear =
                        callList.getActiveOrBackgroundCall() != null || callList.getOutgoingCall() != null;
                activity.setShowCallerInfo(shouldAppear);
            }
        }
    }

    @Override
    public void onIncomingCall(com.ixvolia.android.services.telephony.common.Call call) {
        InCallState newState = updateUiForState(InCallState.INCOMING);

        // Read after updateUiForState, which does not write state, so this is still the previous
        // state.
        InCallState oldState = state;

        InCallLogger.getInstance().info("InCallUI:InCallPresenter",
                "Phone switching state: " + oldState + " -> " + newState);
        state = newState;

        for (CallStateListener listener : callStateListeners) {
            listener.onCallStateChanged(oldState, state, call);
        }
    }

    @Override
    public void onCallDisconnected(com.ixvolia.android.services.telephony.common.Call call) {
        dismissActivity();
        handleIncomingCall(call);
        onCallListChange(CallList.getInstance());
        if (isActivityActive()) {
            activity.setShowCallerInfo(false);
        }
    }

    /**
     * Priority order: incoming, then waiting for account, pending outgoing and outgoing. An
     * active, held, conference or disconnecting call then gives INCALL. A null or empty list gives
     * NO_CALLS. For example, a list holding an active call and a ringing call yields INCOMING. A
     * non-empty list matching none of these also stays NO_CALLS.
     */
    public static InCallState determineState(CallList callList) {
        InCallState newState = InCallState.NO_CALLS;

        if (callList != null) {
            InCallLogger.getInstance().debug("InCallPresenter", "callList.getCallCount() : " +
                    callList.getCallCount());
        }

        if (null == callList || (null != callList && callList.getCallCount() == 0)) {
            InCallLogger.getInstance().debug("InCallPresenter",
                    "null == callList || " +
                            "null != callList && callList.getCallCount() == 0");
        } else if (callList.getIncomingCall() != null) {
            newState = InCallState.INCOMING;
        } else if (callList.getWaitingForAccountCall() != null) {
            newState = InCallState.WAITING_FOR_ACCOUNT;
        } else if (callList.getPendingOutgoingCall() != null) {
            newState = InCallState.PENDING_OUTGOING;
        } else if (callList.getOutgoingCall() != null) {
            newState = InCallState.OUTGOING;
        } else if (callList.getActiveCall() != null
                || callList.getBackgroundCall() != null
                || callList.getConferenceCall() != null
                || callList.getDisconnectingCall() != null) {
            newState = InCallState.INCALL;
        }
        return newState;
    }

    /**
     * Every add method here except the context variant rejects null with NullPointerException,
     * while the matching remove silently ignores null.
     */
    public void addCallStateListener(CallStateListener listener) {
        com.google.common.base.Preconditions.checkNotNull(listener);
        callStateListeners.add(listener);
    }

    public void removeCallStateListener(CallStateListener listener) {
        if (listener != null) {
            callStateListeners.remove(listener);
        }
    }

    public void addStateListener(StateListener listener) {
        com.google.common.base.Preconditions.checkNotNull(listener);
        stateListeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        if (listener != null) {
            stateListeners.remove(listener);
        }
    }

    public void addEventListener(InCallEventListener listener) {
        com.google.common.base.Preconditions.checkNotNull(listener);
        eventListeners.add(listener);
    }

    public void removeEventListener(InCallEventListener listener) {
        if (listener != null) {
            eventListeners.remove(listener);
        }
    }

    public void addUiListener(UiListener listener) {
        com.google.common.base.Preconditions.checkNotNull(listener);
        uiListeners.add(listener);
    }

    public void removeUiListener(UiListener listener) {
        if (listener != null) {
            uiListeners.remove(listener);
        }
    }

    public AudioController getAudioController() {
        return audioController;
    }

    /**
     * Does nothing when no call is waiting for an account; the numeric call id is sent as its
     * decimal string.
     */
    public void answerCallWithAccount(PhoneAccountHandle handle) {
        final Call call = callList.getWaitingForAccountCall();
        if (call != null) {
            String callId = String.valueOf(call.getCallId());
            CallCommandSender.getInstance().answerCall(callId, handle);
        }
    }

    /**
     * Sets useAnimation, which only affects how later hideInCallUi calls finish the activity.
     */
    public void upgradeToVideo() {
        useAnimation = true;

        final Call call = callList.getWaitingForAccountCall();
        if (call != null) {
            String callId = String.valueOf(call.getCallId());
            CallCommandSender.getInstance().disconnectCall(callId);
        }
    }


    /**
     * Targets the outgoing call first, else the active or held call. After sending the disconnect
     * command, it sets the local call to state code 8 and removes it from the list at once,
     * without waiting for a callback. With no call list, context listeners are notified only if
     * the notifier is also null.
     */
    public synchronized void hangUpOngoingCall(Context context) {
        Iterator<ContextListener> itr;
        if (callList == null) {
            if (notifier == null) {
                itr = contextListeners.iterator();
                InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "hangUpOngoingCall");
                while (itr.hasNext()) {
                    itr.next().onContextReady(context);
                }
            }
        } else {
            Call hangup = callList.getOutgoingCall();
            if (hangup == null) {
                hangup = callList.getActiveOrBackgroundCall();
            }
            if (hangup != null) {
                String hangupId = String.valueOf(hangup.getCallId());
                CallCommandSender.getInstance().disconnectCall(hangupId);
                hangup.setState(8);
                callList.removeCall(hangup);
            }
        }
    }

    /**
     * Only the posting is synchronized. The runnable checks callList on the main looper of the
     * given context when it runs, so a list bound or cleared in between decides which branch is
     * taken.
     */
    public synchronized void answerIncomingCall(final Context context, final int videoState) {
        Handler handler;
        handler = new Handler(context.getMainLooper());
        handler.post(
                new Runnable() {

                    @Override
                    public void run() {
                        Iterator<ContextListener> itr;
                        if (callList == null) {

                            itr = contextListeners.iterator();
                            InCallLogger.getInstance().debug("InCallUI:InCallPresenter",
                                    "answerIncomingCall");

                            while (itr.hasNext()) {
                                itr.next().onContextReady(context);
                            }
                        } else {
                            Call call = callList.getIncomingCall();
                            if (call != null) {
                                // videoState is passed through unchanged; after answering, the
                                // activity is started with no dialpad and without the new-outgoing
                                // flag.
                                CallCommandSender.getInstance().answerCall(
                                        String.valueOf(call.getCallId()),
                                        videoState);
                                startInCallActivity(false, false);
                            }
                        }
                    }
                });
    }

    /**
     * Rejects only a ringing call; with a bound list and no incoming call, nothing happens.
     */
    public synchronized void declineIncomingCall(Context context) {
        Iterator<ContextListener> itr;

        if (callList == null) {
            itr = contextListeners.iterator();
            InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "declineIncomingCall");
            while (itr.hasNext()) {
                itr.next().onContextReady(context);
            }
        } else {
            Call call = callList.getIncomingCall();
            if (call != null) {
                CallCommandSender.getInstance().rejectCall(String.valueOf(call.getCallId()), false, null);
            }
        }
    }

    /**
     * Acts on the primary call of the global CallList, and only when its state code is 2. The
     * current mute flag is read from AudioRouter with the bound context, and its inverse is
     * written through AudioRouteController.
     */
    public void handleMuteClick() {

        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "handleMuteClick");
        Call call = getPrimaryCall(CallList.getInstance());
        if (call != null) {
            InCallLogger.getInstance().debug("InCallUI:InCallPresenter",
                    "handleMuteForNotification call state: " + call.getState() + " callid: "
                            + call.getCallId() + "call number: "
                            + call.getNumber());
            if (call.getState() == 2) {

                boolean isMuteEnabled = AudioRouter.getInstance().isMuted(context);
                InCallLogger.getInstance().debug("InCallUI:InCallPresenter",
                        "handleMuteForNotification isMuteEnabled: " + isMuteEnabled);

                AudioRouteController.getInstance().setMuted(!isMuteEnabled);
            }
        }
    }

    /**
     * For state codes 2 and 5, it toggles the route on a new thread: EARPIECE becomes SPEAKER, and
     * any other mode becomes EARPIECE. For state code 5 it also clears the notification straight
     * away, without waiting for that thread.
     */
    public void handleSpeakerClick() {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "handleSpeakerClick");
        Call call = getPrimaryCall(CallList.getInstance());
        if (call != null) {
            InCallLogger.getInstance().debug("InCallUI:InCallPresenter",
                    "handleSpeakerForNotification call state: " + call.getState() + " callid: "
                            + call.getCallId()
                            + "call number: "
                            + call.getNumber());

            if (call.getState() == 2 || call.getState() == 5) {

                final Runnable speakerModeRunnable = new Runnable() {

                    @Override
                    public void run() {
                        int mode = AudioMode.EARPIECE;

                        if (AudioRouter.getInstance().getAudioMode() == AudioMode.EARPIECE) {
                            mode = AudioMode.SPEAKER;
                            InCallLogger.getInstance().debug("InCallUI:InCallPresenter",
                                    "inside run speakerModeRunnable. mode: " + mode);
                        }
                        AudioRouteController.getInstance().setAudioMode(mode);
                    }
                };
                Thread speakerModeThread = new Thread(speakerModeRunnable);
                speakerModeThread.start();
            }
            if (call.getState() == 5) {
                notifier.clearNotification();

            }
        }
    }

    /**
     * The hold release is sent only when a call exists and isXmlEnabled is true, but the
     * notification is refreshed in every case, so the notifier must be bound.
     */
    public void handleUnholdClick(boolean isXmlEnabled) {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "handleUnholdClick called");
        Call call = CallList.getInstance().getActiveOrBackgroundCall();

        if (call != null && isXmlEnabled) {
            AudioRouteController.getInstance().setHold(call.getCallId(), false);
        }
        notifier.refreshNotification();
    }

    /*
     * Returns the incoming call, else the outgoing call, else the active or background call.
     *
     * @param list CallList to return call from
     * @return the call if any, null otherwise
     */
    private Call getPrimaryCall(CallList list) {
        // A null list gives null instead of throwing, so callers can pass the global instance
        // unchecked.
        if (null == list) {
            return null;
        }
        Call retval = list.getIncomingCall();
        if (null == retval) {
            retval = list.getOutgoingCall();
        }
        if (null == retval) {
            retval = list.getActiveOrBackgroundCall();
        }
        return retval;
    }

    /**
     * Disconnects the first call in the list with argument 0. endCall below does exactly the same,
     * including the context listener fallback.
     */
    public synchronized void terminateCall(Context context) {
        if (callList == null) {
            for (ContextListener listener : contextListeners) {
                listener.onContextReady(context);
            }
        } else {
            final Call call = callList.getFirstCall();

            if (call != null) {
                call.disconnect(0);
            }
        }
    }

    public synchronized void endCall(Context context) {
        if (callList == null) {
            for (ContextListener listener : contextListeners) {
                listener.onContextReady(context);
            }
        } else {
            final Call call = callList.getFirstCall();

            if (call != null) {
                call.disconnect(0);
            }
        }
    }

    /**
     * True only for an attached, non-finishing activity that reports itself visible.
     */
    public boolean isShowingInCallUi() {
        return (isActivityActive() && activity.isVisibleToUser());
    }

    /**
     * A finishing activity counts as inactive, so callers treat it as already gone.
     */
    public boolean isActivityActive() {
        return (activity != null && !activity.isFinishing());
    }

    public boolean isFirstTimeShown() {
        return firstTimeShown;
    }

    /**
     * The extra carries the negation of firstTimeShown, and the flag is set only after the
     * broadcast. On the first show the extra is true; on later shows it is false. Hiding removes
     * the sticky broadcast. The bound context must be non-null.
     */
    public void broadcastInCallUiShown(boolean show) {

        if (notifier != null) {
            notifier.updateNotification(state, callList);
        }

        if (audioController != null) {
            audioController.setUiVisible(show);
        }

        Intent intent = InCallIntentFactory.create(context);
        if (intent != null) {
            intent.putExtra("com.android.incallui.intent.extra.FIRST_TIME_SHOWN", !firstTimeShown);
            if (show) {
                InCallLogger.getInstance().debug("InCallUI:InCallPresenter",
                        "Sending sticky broadcast : " + intent);
                context.sendStickyBroadcast(intent);
            } else {
                InCallLogger.getInstance().debug("InCallUI:InCallPresenter",
                        "Removing sticky broadcast : " + intent);
                context.removeStickyBroadcast(intent);
            }
        }

        if (show) {
            firstTimeShown = true;
        }
    }

    /**
     * Does nothing when the UI is already showing or there are no calls.
     */
    public void showInCallUi(boolean showSelectDialog) {
        if (!isShowingInCallUi() && state != InCallState.NO_CALLS) {
            startInCallActivity(showSelectDialog, false /* newOutgoingCall */);
        }
    }

    /**
     * Always returns true. A ringing call is answered with video state 0. Otherwise an active call
     * is merged when it can merge, else swapped when it can swap. If neither applies or there is
     * no active call, a held call with state code 7 and its own HOLD capability is resumed.
     */
    public boolean handleCallKey() {
        InCallLogger.getInstance().verbose("InCallUI:InCallPresenter", "handleCallKey");

        final CallList calls = CallList.getInstance();

        // If the user presses the CALL button, take action according to the current state
        // of the phone.
        final Call ringingCall = calls.getIncomingCall();
        InCallLogger.getInstance().verbose("InCallUI:InCallPresenter", "incomingCall: "
                + ringingCall);

        if (ringingCall != null) {
            CallCommandSender.getInstance().answerCall(String.valueOf(ringingCall.getCallId()), 0);
        } else {
            final Call activeCall = calls.getActiveCall();
            if (activeCall != null) {
                boolean canMerge = activeCall.can(Call.Capabilities.MERGE_CALLS);
                boolean canSwap = activeCall.can(Call.Capabilities.SWAP_CALLS);


                InCallLogger.getInstance().verbose("InCallUI:InCallPresenter", "activeCall: "
                        + activeCall + ", canMerge: " + canMerge + ", canSwap: " + canSwap);

                if (canMerge) {
                    CallCommandSender.getInstance().mergeCalls(String.valueOf(activeCall.getCallId()));
                    return true;
                } else if (canSwap) {
                    CallCommandSender.getInstance().swapCalls(String.valueOf(activeCall.getCallId()));
                    return true;
                }
            }

            final Call heldCall = calls.getBackgroundCall();
            if (heldCall != null) {
                boolean canHold = heldCall.can(Call.Capabilities.HOLD);

                InCallLogger.getInstance().verbose("InCallUI:InCallPresenter", "heldCall: " + heldCall
                        +
                        ", canHold: " + canHold);

                if (heldCall.getState() == 7 && canHold) {
                    CallCommandSender.getInstance().resumeCall(String.valueOf(heldCall.getCallId()));
                }
            }
        }
        return true;
    }

    /**
     * Cleanup after a dismissed dialog happens only if no calls remain.
     */
    public void onDialogDismissed() {
        InCallLogger.getInstance().info("InCallUI:InCallPresenter", "Dialog dismissed");
        if (state == InCallState.NO_CALLS) {
            hideInCallUi();
            attemptCleanup();
        }
    }

    private void handleIncomingCall(Call call) {
        // Acts only while the activity is active, on a call with state code 9 whose disconnect
        // cause is not BUSY; in that case the cause is always shown on the activity.
        if (isActivityActive() && call.getState() == 9
                && call.getDisconnectCause() != Call.DisconnectCause.BUSY) {
            if (call.getConnectTime() == null && !call.isCallLogged()) {
                cleanupCall(call);
            }

            activity.showDisconnectCause(call.getDisconnectCause());
        }
    }

    /**
     * Pending dialogs are dismissed only on an active activity.
     */
    private void dismissActivity() {
        if (isActivityActive()) {
            activity.dismissPendingDialogs();
        }
    }

    /**
     * Returns the state to store, which may be oldState when the UI cannot follow. Staying in the
     * same state, or moving from PENDING_OUTGOING to OUTGOING, takes no UI action. For example,
     * NO_CALLS -> PENDING_OUTGOING with no activity starts the activity with newOutgoingCall true.
     * A move into INCALL starts nothing and returns INCALL.
     */
    private InCallState updateUiForState(InCallState newState) {
        boolean startStateChange = true;


        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "startOrFinishUi: "
                + state + " -> " + newState);

        // This now becomes the new state.
        InCallState oldState = state;

        boolean startOutgoingAnimation = (oldState == InCallState.PENDING_OUTGOING
                && newState == InCallState.OUTGOING);

        if (newState == oldState || startOutgoingAnimation) {
            startStateChange = false;
        }

        if (startStateChange) {
            boolean startIncomingAnimation = InCallState.INCOMING == newState;

            boolean startWaitingForAccountAnimation = InCallState.WAITING_FOR_ACCOUNT == newState;

            // False only when the activity is showing and its call fragment is also visible.
            boolean showCallUi = !(isShowingInCallUi() && isCallUiVisible());

            boolean showCallUiOutgoing = (newState == InCallState.PENDING_OUTGOING
                    || newState == InCallState.OUTGOING) && showCallUi;

            // An attached but finishing activity cancels any change, including a move to NO_CALLS,
            // before the other branches are tried.
            if (activity != null && !isActivityActive()) {
                // Undo the state change because the activity is finishing.
                InCallLogger.getInstance().info("InCallUI:InCallPresenter",
                        "Undo the state change: " + newState + " -> "
                                + oldState);
                newState = oldState;
            } else if (showCallUiOutgoing || startWaitingForAccountAnimation) {

                InCallLogger.getInstance().info("InCallUI:InCallPresenter",
                        "Start in call UI");
                // Waiting for an account starts the activity with newOutgoingCall false; the
                // pending and outgoing states pass true.
                startInCallActivity(false /* showDialpad */,
                        startWaitingForAccountAnimation ? false /* newOutgoingCall */ : true);

            } else if (startIncomingAnimation) {

                InCallLogger.getInstance().info("InCallUI:InCallPresenter",
                        "Start Full Screen in call UI");

                if (isActivityActive()) {
                    activity.showFullScreenUi();
                }

                //showUiForState returns true if launching FullScreen UI have been successful
                //If it returns false ... we should undo the state change.
                if (!showUiForState(newState)) {
                    newState = oldState;
                }
            } else if (InCallState.NO_CALLS == newState) {
                hideInCallUi();
                attemptCleanup();
            }
        }

        return newState;
    }

    private void cleanupCall(Call incomingCall) {
    }

    /**
     * Needs a bound context; the broadcast asks the system to close its open dialogs.
     */
    public void sendCloseSystemDialogs() {

        Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(intent);
    }

    /**
     * When an active call and a ringing call coexist, it finishes the activity and returns false
     * if the audio controller reports the UI dismissable. Otherwise it keeps the activity open.
     * With a single ringing call, a non-compact layout with the feature enabled only updates the
     * notification; otherwise the activity is started, system dialogs are closed and the
     * notification is updated.
     */
    private boolean showUiForState(InCallState newState) {
        if (((callList.getActiveCall() != null && callList.getIncomingCall() != null) ? true : false) == true) {
            //If a call is already in progress...
            if (audioController.isDismissable() && isActivityActive()) {
                //Finish in-call activity
                activity.finish();
                return false;
            }
            //keep incall ui open
            startInCallActivity(false, false);
        } else {
            if (!InCallLayouts.isCompactLayout() && FeatureChecker.isEnabled()) {
                notifier.updateNotification(newState, callList);
            } else {
                startInCallActivity(false, false);
                sendCloseSystemDialogs();
                notifier.updateNotification(newState, callList);
            }
        }
        return true;
    }

    /**
     * Runs only when no activity is attached, tearDown has cleared isSetUp, and state is NO_CALLS.
     * Listeners are removed before the audio controller is released. Only the state and call state
     * listener collections are cleared; the other listener sets, state and inCallOverlay keep
     * their values.
     */
    private void attemptCleanup() {
        boolean shouldCleanup = (activity == null)
                && !isSetUp && state == InCallState.NO_CALLS;

        InCallLogger.getInstance().info("InCallUI:InCallPresenter", "attemptCleanup? " +
                shouldCleanup);

        if (shouldCleanup) {
            firstTimeShown = false;

            if (proximitySensor != null) {
                proximitySensor.release();
            }
            proximitySensor = null;

            if (audioController != null) {
                removeStateListener(audioController);
                audioController.release();
            }
            audioController = null;

            audioRouter = null;

            if (notifier != null) {
                removeStateListener(notifier);
            }
            notifier = null;

            if (callList != null) {
                // Unregistering from the call list stops further callbacks into a presenter whose
                // context is about to become null.
                callList.removeListener(this);
            }
            callList = null;
            context = null;
            activity = null;

            stateListeners.clear();
            callStateListeners.clear();
            InCallLogger.getInstance().debug("InCallUI:InCallPresenter",
                    "Finished InCallPresenter.CleanUp");

        }
    }

    /**
     * Needs a bound context, since the intent is started from it.
     */
    private void startInCallActivity(boolean showDialpad, boolean newOutgoingCall) {
        Intent intent = createInCallIntent(showDialpad, newOutgoingCall);
        context.startActivity(intent);
    }

    /**
     * The activity runs in a new task, stays out of recents and is flagged as not user-initiated.
     * If the primary call of the global CallList has video state code 4, the target is a class
     * named inside the package reported by InCallLogger; otherwise it is InCallActivity. The
     * new-outgoing extra is always present, while the dialpad extra is added only when true.
     */
    public Intent createInCallIntent(boolean showDialpad, boolean newOutgoingCall) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        boolean isUpgradedToVideo = false;

        Call call = getPrimaryCall(CallList.getInstance());
        if (call != null && (call.getVideoState() == 4)) {
            isUpgradedToVideo = true;
        }

        InCallLogger.getInstance().info("InCallUI:InCallPresenter",
                "isUpgradedToVideo : " + isUpgradedToVideo);
        if (!isUpgradedToVideo) {
            intent.setClass(context, InCallActivity.class);
        } else {
            String appPackageName = InCallLogger.getInstance().getPackageName();
            InCallLogger.getInstance().info("InCallUI:InCallPresenter",
                    "appPackageName : " + appPackageName);
            intent.setClassName(appPackageName,"com.ixvolia.ello.incallui.InCallUiVideoFragment");
        }

        if (showDialpad) {
            intent.putExtra("InCallActivity.show_dialpad", true);
        }
        intent.putExtra("InCallActivity.new_outgoing_call", newOutgoingCall);

        return intent;
    }

    /**
     * Locks on this instance, so concurrent first calls build only one CameraState.
     */
    public CameraState getInCallOverlay() {
        synchronized (this) {
            if (inCallOverlay == null) {
                inCallOverlay = new CameraState(context);
            }
            return inCallOverlay;
        }
    }

    /**
     * Maps the Surface rotation constant to degrees, for example ROTATION_270 to 270; any unknown
     * value maps to 0. Needs a bound call list.
     */
    public void setDeviceRotation(int rotation) {
        int degree = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
            default:
                degree = 0;
        }
        callList.setRotationAngle(degree);
    }

    /**
     * Passes the raw rotation value unchanged, unlike setDeviceRotation, which converts it to
     * degrees.
     */
    public void notifyRotationChanged(int rotation) {
        for (RotationListener listener : rotationListeners) {
            listener.onRotationChanged(rotation);
        }
    }

    public void notifyVisibilityChanged(boolean isCallUiVisible) {
        for (VisibilityListener listener : visibilityListeners) {
            listener.onVisibilityChanged(isCallUiVisible);
        }
    }

    public void notifyLocalMuteChanged(boolean muted) {
        for (MuteListener listener : muteListeners) {
            listener.onLocalMuteChanged(muted);
        }
    }

    /**
     * Unlike isActivityActive, this does not exclude a finishing activity; with no activity it
     * returns false.
     */
    public boolean isCallUiVisible() {
        return (activity != null) ? activity.getCallFragment().isVisible() : false;
    }

    public void addContextListener(ContextListener listener) {
        com.google.common.base.Preconditions.checkNotNull(listener);
        this.contextListeners.add(listener);
    }

    /**
     * Unlike the other remove methods, this one throws on null instead of ignoring it.
     */
    public void removeContextListener(ContextListener listener) {
        com.google.common.base.Preconditions.checkNotNull(listener);
        this.contextListeners.remove(listener);
    }

    public void addHandoverListener(HandoverListener listener) {
        com.google.common.base.Preconditions.checkNotNull(listener);
        handoverListeners.add(listener);
    }

    public void removeHandoverListener(HandoverListener listener) {
        if (listener != null) {
            handoverListeners.remove(listener);
        }
    }

    public void addVisibilityListener(VisibilityListener listener) {
        com.google.common.base.Preconditions.checkNotNull(listener);
        visibilityListeners.add(listener);
    }

    public void removeVisibilityListener(VisibilityListener listener) {
        if (listener != null) {
            visibilityListeners.remove(listener);
        }
    }

    public void addMuteListener(MuteListener listener) {
        com.google.common.base.Preconditions.checkNotNull(listener);
        muteListeners.add(listener);
    }

    public void removeMuteListener(MuteListener listener) {
        if (listener != null) {
            muteListeners.remove(listener);
        }
    }

    public void notifyUpgradeStateChanged(boolean status) {
        for (HandoverListener listener : handoverListeners) {
            listener.onUpgradeStateChanged(status);
        }
    }

    /**
     * Each handover listener receives the status value unchanged.
     */
    public void notifyHandoverStatus(final int handoverStatus) {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "notifyHandoverStatus handoverStatus " + handoverStatus);
        for (HandoverListener listener : handoverListeners) {
            listener.onHandoverStatus(handoverStatus);
        }
    }

    /**
     * Cancels three fixed notification ids through the given context, not the bound one, so it
     * works only if that context is non-null.
     */
    public void clearInCallNotification(Context context) {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "clearInCallNotification");
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1001);
        notificationManager.cancel(1002);
        notificationManager.cancel(1003);
    }

    /**
     * The hold, mute and video flags below are plain stored values that are logged on each access;
     * setting them sends no command and changes no audio route.
     */
    public boolean isLocalHold() {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "getLocalHold , isLocalhold : " +
                localHold);
        return localHold;
    }

    public void setLocalHold(boolean localHold) {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "setLocalHold is  : " +
                localHold);
        this.localHold = localHold;
    }

    public boolean isRemoteHold() {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "getLocalHold , isRemotehold : " +
                remoteHold);
        return remoteHold;
    }

    public void setRemoteHold(boolean remoteHold) {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "setRemoteHold is  : " +
                remoteHold);
        this.remoteHold = remoteHold;
    }

    public boolean isLocalMute() {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "getLocalMute , isLocalMute : " +
                localMute);
        return localMute;
    }

    public void setLocalMute(boolean localMute) {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "setLocalMute is  : " +
                localMute);
        this.localMute = localMute;
    }

    public boolean isIncomingVideoCall() {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "getIncomingVideoCall is  : " +
                incomingVideoCall );
        return incomingVideoCall;
    }

    public void setIncomingVideoCall(boolean incomingVideoCall) {
        InCallLogger.getInstance().debug("InCallUI:InCallPresenter", "setIncomingVideoCall is  : " +
                incomingVideoCall );
        this.incomingVideoCall = incomingVideoCall;
    }

    /**
     * Computed by determineState and adjusted by updateUiForState.
     */
    public enum InCallState {
        // InCall Screen is not shown.
        NO_CALLS,

        // Incoming call screen should be shown.
        INCOMING,

        // In call screen should be shown.
        INCALL,

        // A call is waiting for the user to select an account.
        WAITING_FOR_ACCOUNT,

        // Call is being dialed by the user.
        PENDING_OUTGOING,

        // Call is being dialed by the user, now in connecting state.
        OUTGOING;

        public boolean isIncoming() {
            return (this == INCOMING);
        }

        /**
         * WAITING_FOR_ACCOUNT and PENDING_OUTGOING count as inactive, as does NO_CALLS.
         */
        public boolean isActive() {
            return (this == INCOMING || this == OUTGOING || this == INCALL);
        }
    }

    /**
     * Interface implemented by classes that need to react to state changes.
     */
    public interface StateListener {
        /**
         * Called from onCallListChange on every recompute, even when the old and new states are
         * the same.
         */
        void onStateChanged(InCallState oldState, InCallState newState, CallList callList);
    }

    /**
     * Interface implemented by classes that need to know when extended call state has changed.
     */
    public interface CallStateListener {
        /**
         * Called only from onIncomingCall, with the state already forced to INCOMING.
         */
        void onCallStateChanged(InCallState oldState, InCallState newState, Call call);
    }

    /**
     * Interface implemented by classes that need to be notified to initialize and tear-down.
     */
    public interface ContextListener {
        /**
         * Receives the context passed to the action method that found no bound call list.
         */
        void onContextReady(Context context);
    }

    /**
     * UiListener and InCallEventListener declare no methods, and their sets are only added to and
     * removed from here.
     */
    public interface UiListener {
    }

    public interface InCallEventListener {
    }

    public interface RotationListener {
        /**
         * Called once per registered listener each time notifyRotationChanged runs.
         */
        void onRotationChanged(int rotation);
    }

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    public interface MuteListener {
        void onLocalMuteChanged(boolean status);
    }

    public interface HandoverListener {
        /**
         * Both callbacks are driven directly by notifyUpgradeStateChanged and
         * notifyHandoverStatus, which pass their values through unchanged.
         */
        void onUpgradeStateChanged(boolean status);

        void onHandoverStatus(int handoverStatus);
    }
}
