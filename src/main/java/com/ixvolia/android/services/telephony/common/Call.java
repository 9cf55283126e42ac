/*
 * Holds one call's identity, numbers, state codes, capability bits and conference children in
 * mutable fields with plain getters and setters. State and capability values are int constants
 * from the nested State and Capabilities classes, and can() tests capability bits as a mask.
 * disconnect(int) turns a cause index into a DisconnectCause by its position in the enum, and the
 * copy constructor snapshots a call, duplicating its child map. The static fields are process-wide
 * display switches shared by every call.
 */
package com.ixvolia.android.services.telephony.common;

import java.util.HashMap;

/**
 * One call as the in-call UI sees it: id, session, number, state, capabilities and the
 * children of a merged conference. CallModeler creates and updates these; CallList holds them.
 */
public class Call {

    /**
     * Presentation codes for the number and CNAP name; both start at ALLOWED.
     */
    public static final int PRESENTATION_ALLOWED = 1;
    public static final int PRESENTATION_RESTRICTED = 2;
    public static final int PRESENTATION_UNKNOWN = 3;

    /** 1 draws the end button with the decline image. */
    public static int END_BUTTON_STYLE = 0;
    /** 1 while the call screen shows over the lock screen. */
    public static int lockScreenFlag = 0;
    /** 1 for a video call mode, which hides the call type label. */
    public static int callMode = 0;

    /**
     * Call state codes; 0, INVALID, is the value a new call starts with.
     */
    public static class State {
        public static final int INVALID = 0;
        public static final int IDLE = 1;
        public static final int ACTIVE = 2;
        public static final int INCOMING = 3;
        public static final int CALL_WAITING = 4;
        public static final int DIALING = 5;
        public static final int REDIALING = 6;
        public static final int ONHOLD = 7;
        public static final int DISCONNECTING = 8;
        public static final int DISCONNECTED = 9;
        public static final int CONFERENCED = 10;
        public static final int BUSY = 11;

        /**
         * Looks at the state code alone, unlike Call.isDialing below, which looks at the session
         * id.
         */
        public static boolean isDialing(int state) {
            return state == DIALING || state == REDIALING;
        }

        /**
         * Counts ringing, waiting, dialing, held and conferenced calls as connected; IDLE,
         * INVALID, DISCONNECTING, DISCONNECTED and BUSY are not.
         */
        public static boolean isConnected(int state) {
            return state == ACTIVE || state == INCOMING || state == CALL_WAITING
                    || state == DIALING || state == REDIALING || state == ONHOLD
                    || state == CONFERENCED;
        }
    }

    /**
     * Capability bits, OR-ed into one int by setCapabilities.
     */
    public static class Capabilities {
        public static final int HOLD = 0x1;
        public static final int MERGE_CALLS = 0x4;
        public static final int SWAP_CALLS = 0x8;
        public static final int ADD_CALL = 0x10;
        public static final int RESPOND_VIA_TEXT = 0x20;
        public static final int MUTE = 0x40;
        public static final int HANDOUT = 0x100000;
        public static final int INCOMING = 0x200000;
    }

    /**
     * The declared order is relied on: disconnect(int) picks causes by position, so inserting or
     * reordering entries changes every cause index.
     */
    public enum DisconnectCause {
        NOT_DISCONNECTED, NORMAL, LOCAL, BUSY, CONGESTION, INCOMING_MISSED, INCOMING_REJECTED,
        HANDOVER, ERROR_UNSPECIFIED, UNKNOWN
    }

    /** Call details a call card shows next to the state. */
    public static class Details {
    }

    private final int callId;
    private long sessionId;
    /**
     * Never null: it starts empty and the setter maps null to empty.
     */
    private String number = "";
    private String cnapName;
    private int numberPresentation = PRESENTATION_ALLOWED;
    private int cnapNamePresentation = PRESENTATION_ALLOWED;
    private int state = State.INVALID;
    private int subState;
    private int capabilities;
    private int focusState;
    private int videoState;
    private int videoCallState;
    private int upgradeState;
    private int callMediaType;
    private int callDirection;
    private boolean audioEnabled = true;
    private boolean handoverEligible;
    private boolean callLogged;
    private boolean skipDisconnect;
    /**
     * Boxed and null until setConnectTime is called, so getConnectTime can return null.
     */
    private Long connectTime;
    private DisconnectCause disconnectCause = DisconnectCause.NOT_DISCONNECTED;
    /**
     * Child call id to child number; a non-empty map is what makes isConferenceCall true.
     */
    private final HashMap<Integer, String> childCalls = new HashMap<Integer, String>();

    public Call(int callId) {
        this.callId = callId;
    }

    /** A copy of another call's state, children included. */
    public Call(Call other) {
        // videoCallState, upgradeState, callDirection and the audio, handover, logged and skip
        // flags are not copied and keep their defaults.
        this(other.callId);
        sessionId = other.sessionId;
        number = other.number;
        cnapName = other.cnapName;
        numberPresentation = other.numberPresentation;
        cnapNamePresentation = other.cnapNamePresentation;
        state = other.state;
        subState = other.subState;
        capabilities = other.capabilities;
        focusState = other.focusState;
        videoState = other.videoState;
        callMediaType = other.callMediaType;
        connectTime = other.connectTime;
        disconnectCause = other.disconnectCause;
        // putAll copies the entries into this call's own map, so later changes to either call's
        // children leave the other alone.
        childCalls.putAll(other.childCalls);
    }

    public int getCallId() { return callId; }
    public long getSessionId() { return sessionId; }
    public void setSessionId(long sessionId) { this.sessionId = sessionId; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number == null ? "" : number; }
    public String getCnapName() { return cnapName; }
    public int getNumberPresentation() { return numberPresentation; }
    public void setNumberPresentation(int presentation) { numberPresentation = presentation; }
    public int getCnapNamePresentation() { return cnapNamePresentation; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public int getSubState() { return subState; }
    public void setCapabilities(int capabilities) { this.capabilities = capabilities; }
    /**
     * Every bit of the argument must be set, and can(0) is always true; example: with caps 0x41,
     * can(HOLD) is true but can(HOLD | MERGE_CALLS) compares 0x5 with 0x1 and is false.
     */
    public boolean can(int capability) { return capability == (capabilities & capability); }
    public boolean canHandout() { return can(Capabilities.HANDOUT); }
    public int getFocusState() { return focusState; }
    public void setFocusState(int focusState) { this.focusState = focusState; }
    public int getVideoState() { return videoState; }
    public void setVideoState(int videoState) { this.videoState = videoState; }
    public void setVideoCallState(int videoCallState) { this.videoCallState = videoCallState; }
    public void setUpgradeState(int upgradeState) { this.upgradeState = upgradeState; }
    public int getCallMediaType() { return callMediaType; }
    public void setCallMediaType(int callMediaType) { this.callMediaType = callMediaType; }
    public void setCallDirection(int callDirection) { this.callDirection = callDirection; }
    public void setAudioEnabled(boolean audioEnabled) { this.audioEnabled = audioEnabled; }
    public void setHandoverEligible(boolean eligible) { handoverEligible = eligible; }
    public boolean isCallLogged() { return callLogged; }
    public boolean isSkipDisconnect() { return skipDisconnect; }
    public Long getConnectTime() { return connectTime; }
    public void setConnectTime(long connectTime) { this.connectTime = connectTime; }
    public DisconnectCause getDisconnectCause() { return disconnectCause; }
    public void setDisconnectCause(DisconnectCause cause) { disconnectCause = cause; }

    /**
     * Hands out the live map, so a caller's edits change this call.
     */
    public HashMap<Integer, String> getChildCalls() { return childCalls; }
    public void addChildCall(int childCallId, String childNumber) { childCalls.put(childCallId, childNumber); }
    /** Removes one participant from a merged conference. */
    public void setChildCallId(int removedChildCallId) { childCalls.remove(removedChildCallId); }
    /**
     * Becomes false once the last child is removed through setChildCallId.
     */
    public boolean isConferenceCall() { return !childCalls.isEmpty(); }
    /** Still to be dialled: no session is set up for it yet (an added call, the merged conference). */
    public boolean isDialing() { return sessionId == 0; }

    /** Marks the call disconnected with the given cause index (0 is NORMAL). */
    public void disconnect(int cause) {
        DisconnectCause[] causes = DisconnectCause.values();
        // Example: cause 0 gives NORMAL, 2 gives BUSY (position 3) and 8 gives UNKNOWN, the last;
        // 9, anything higher or any negative index falls back to NORMAL.
        disconnectCause = (cause >= 0 && cause + 1 < causes.length) ? causes[cause + 1] : DisconnectCause.NORMAL;
        // The state becomes DISCONNECTED whatever the cause.
        state = State.DISCONNECTED;
    }

    @Override
    public String toString() {
        // Lists only ids, state and capability codes and child ids, not the number.
        return "Call[id=" + callId + ", session=" + sessionId + ", state=" + state
                + ", caps=" + capabilities + ", children=" + childCalls.keySet() + "]";
    }
}
