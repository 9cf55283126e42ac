/*
 * Keeps the calls the in-call UI knows in a SparseArray keyed by int call id and tells registered
 * listeners of every change. Updates store a call under its id unless its state is DISCONNECTED or
 * IDLE, in which case that id is removed. The getters scan the map in ascending id order and
 * choose calls by state, with fixed priorities among incoming, outgoing, active and held calls.
 * Listener callbacks run on the thread that delivered the update, after the map has already
 * changed.
 */
package com.ixvolia.android.incallui;

import android.util.SparseArray;

import com.ixvolia.android.services.telephony.common.Call;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The calls the in-call UI shows, keyed by call id. The call model (CallModeler, through
 * CallStateMonitor) feeds it with onUpdate, onIncoming and onDisconnect; the presenters read
 * it and its listeners hear of each change.
 */
public class CallList {

    private static CallList instance;

    private final SparseArray<Call> calls = new SparseArray<Call>();
    /**
     * CopyOnWriteArrayList lets a listener add or remove listeners from inside a callback; each
     * loop keeps iterating the snapshot taken when it began.
     */
    private final List<CallListListener> listeners = new CopyOnWriteArrayList<CallListListener>();

    public static synchronized CallList getInstance() {
        if (instance == null) {
            instance = new CallList();
        }
        return instance;
    }

    /**
     * Null and duplicate listeners are ignored, so each listener hears each event once.
     */
    public void addListener(CallListListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CallListListener listener) {
        listeners.remove(listener);
    }

    /** The model's full list: every call in it is stored again; disconnected ones leave. */
    public void onUpdate(List<Call> updated) {
        // Calls absent from the list are left in the map untouched. All listeners get one
        // onCallListChange after the whole list is applied, not one per call.
        for (Call call : updated) {
            updateCallInMap(call);
        }
        notifyListenersOfChange();
    }

    public void onIncoming(Call call) {
        // The call is stored before onIncomingCall, so listeners can already find it through
        // getIncomingCall; onCallListChange follows.
        updateCallInMap(call);
        for (CallListListener listener : listeners) {
            listener.onIncomingCall(call);
        }
        notifyListenersOfChange();
    }

    public void onDisconnect(Call call) {
        // The state is forced onto the passed call object, so listeners see DISCONNECTED; the id
        // leaves the map before they are told. Listeners get onDisconnect then onCallDisconnected,
        // but no onCallListChange.
        if (call.getState() != Call.State.DISCONNECTED) {
            call.setState(Call.State.DISCONNECTED);
        }
        calls.remove(call.getCallId());
        for (CallListListener listener : listeners) {
            listener.onDisconnect(call);
            listener.onCallDisconnected(call);
        }
    }

    private void updateCallInMap(Call call) {
        if (call == null) {
            return;
        }
        // IDLE counts as gone just like DISCONNECTED, so neither state is ever stored by an
        // update.
        if (call.getState() == Call.State.DISCONNECTED || call.getState() == Call.State.IDLE) {
            calls.remove(call.getCallId());
        } else {
            calls.put(call.getCallId(), call);
        }
    }

    public void removeCall(Call call) {
        if (call != null) {
            calls.remove(call.getCallId());
            notifyListenersOfChange();
        }
    }

    public void clearOnDisconnect() {
        calls.clear();
        notifyListenersOfChange();
    }

    private void notifyListenersOfChange() {
        for (CallListListener listener : listeners) {
            listener.onCallListChange(this);
        }
    }

    public Call getCallById(int callId) {
        return calls.get(callId);
    }

    /**
     * A non-numeric or out-of-range id gives null instead of throwing.
     */
    public Call getCallById(String callId) {
        try {
            return getCallById(Integer.parseInt(callId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The first call (lowest id) in the given state, or null. */
    public Call getCallWithState(int state) {
        return getCallWithState(state, 0);
    }

    /** The (positionToFind+1)-th call in the given state, or null. */
    public Call getCallWithState(int state, int positionToFind) {
        // Counts matches in id order. With ids 3 ACTIVE, 5 ONHOLD, 7 ACTIVE and positionToFind 1:
        // id 3 matches at position 0, which is too early, so position becomes 1. Id 5 is skipped,
        // and id 7 matches at position 1 and is returned.
        int position = 0;
        for (int i = 0; i < calls.size(); i++) {
            Call call = calls.valueAt(i);
            if (call.getState() == state) {
                if (position >= positionToFind) {
                    return call;
                }
                position++;
            }
        }
        return null;
    }

    public Call getIncomingCall() {
        // An incoming call wins over a waiting one; within each state the lowest id wins.
        Call call = getCallWithState(Call.State.INCOMING);
        if (call == null) {
            call = getCallWithState(Call.State.CALL_WAITING);
        }
        return call;
    }

    public Call getOutgoingCall() {
        Call call = getCallWithState(Call.State.DIALING);
        if (call == null) {
            call = getCallWithState(Call.State.REDIALING);
        }
        return call;
    }

    /** No account choice or pending dial exists on this line: both stay null. */
    public Call getWaitingForAccountCall() {
        return null;
    }

    public Call getPendingOutgoingCall() {
        return null;
    }

    public Call getActiveCall() {
        return getCallWithState(Call.State.ACTIVE);
    }

    public Call getBackgroundCall() {
        return getCallWithState(Call.State.ONHOLD);
    }

    public Call getDisconnectingCall() {
        return getCallWithState(Call.State.DISCONNECTING);
    }

    public Call getDisconnectedCall() {
        return getCallWithState(Call.State.DISCONNECTED);
    }

    public Call getActiveOrBackgroundCall() {
        Call call = getActiveCall();
        if (call == null) {
            call = getBackgroundCall();
        }
        return call;
    }

    /** The merged call, the one that holds conference participants. */
    public Call getConferenceCall() {
        // When several calls report isConferenceCall, the one with the lowest id is returned.
        for (int i = 0; i < calls.size(); i++) {
            if (calls.valueAt(i).isConferenceCall()) {
                return calls.valueAt(i);
            }
        }
        return null;
    }

    public Call getFirstCall() {
        // Priority: incoming, call waiting, dialing, redialing, active, held, disconnecting. If
        // none match, the call with the lowest id in any other state is returned, or null on an
        // empty list.
        Call result = getIncomingCall();
        if (result == null) {
            result = getOutgoingCall();
        }
        if (result == null) {
            result = getActiveCall();
        }
        if (result == null) {
            result = getBackgroundCall();
        }
        if (result == null) {
            result = getDisconnectingCall();
        }
        if (result == null && calls.size() > 0) {
            result = calls.valueAt(0);
        }
        return result;
    }

    /** The call when exactly one exists. */
    public Call getSingleCall() {
        return calls.size() == 1 ? calls.valueAt(0) : null;
    }

    public int getCallCount() {
        return calls.size();
    }

    /** The number of calls still up (not disconnecting); 1 means a single call. */
    public int getCallState() {
        // DISCONNECTING calls stay in the map but are not counted; one active plus one
        // disconnecting call gives 1.
        int live = 0;
        for (int i = 0; i < calls.size(); i++) {
            int state = calls.valueAt(i).getState();
            if (state != Call.State.DISCONNECTING && state != Call.State.DISCONNECTED) {
                live++;
            }
        }
        return live;
    }

    public List<Call> getCalls() {
        // Returns a new list in ascending id order; changing it does not change the map.
        ArrayList<Call> list = new ArrayList<Call>(calls.size());
        for (int i = 0; i < calls.size(); i++) {
            list.add(calls.valueAt(i));
        }
        return list;
    }

    public void setRotationAngle(int rotationAngle) {
    }

    /**
     * Listens to changes in the call list.
     */
    public interface CallListListener {
        void onCallListChange(CallList callList);

        void onIncomingCall(Call call);

        default void onDisconnect(Call call) {
        }

        default void onCallDisconnected(Call call) {
        }
    }
}
