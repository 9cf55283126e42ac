/*
 * Holds the per-call state of an audio/video dialog on top of the stack session that
 * NgnSessionBase wraps: media type, call state, transfer state, local and remote hold flags,
 * request URI and mute flag. Every call-state change goes through onStateChanged, so a subclass
 * that overrides it sees changes from both setters. The media manager is read from the stack
 * session only when that session is an InviteSession, and mute is applied through it. Conference
 * state is followed by a separate ConferenceDialog that is created on demand.
 */
package com.selnevan.ello.ngn.call;

import com.selnevan.ello.ngn.media.MediaType;

import org.fenvavia.tinyWRAP.InviteSession;
import org.fenvavia.tinyWRAP.MediaSessionMgr;
import org.fenvavia.tinyWRAP.twrap_media_type_t;

/**
 * An audio/video call dialog: its media, call state, hold flags and transfer state.
 */
public abstract class AvSessionBase extends NgnSessionBase {
    protected MediaType mediaType = MediaType.None;
    protected CallState currentState = CallState.NONE;
    protected ReferState referState = ReferState.NONE;
    protected boolean holdLocal;
    protected boolean holdRemote;
    protected String requestUri;
    protected boolean muted;

    protected AvSessionBase(NgnSipStack sipStack) {
        super(sipStack);
    }

    public MediaType getMediaTypeCode() {
        return mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public CallState getState() {
        return currentState;
    }

    /**
     * Both setState and setCallState funnel into onStateChanged; keep it that way so an override
     * there catches every transition.
     */
    public void setState(CallState state) {
        onStateChanged(state);
    }

    public void setCallState(CallState state) {
        onStateChanged(state);
    }

    public void onStateChanged(CallState state) {
        currentState = state;
    }

    public ReferState getReferState() {
        return referState;
    }

    public void setReferState(ReferState state) {
        referState = state;
    }

    /**
     * Added as a capability with a value on the stack session, not through addHeader.
     */
    public boolean addContactHeader(String name, String value) {
        return getSipSession().addCaps(name, value);
    }

    public void setRequestUri(String uri) {
        requestUri = uri;
    }

    public String getRequestUri() {
        return requestUri;
    }

    /**
     * Returns null for any other session type, so callers must handle a null manager.
     */
    public MediaSessionMgr getMediaSessionMgr() {
        return getSipSession() instanceof InviteSession ? ((InviteSession) getSipSession()).getMediaMgr() : null;
    }

    /** Connected from the moment the call is established until it ends, held or not. */
    public boolean isCallConnected() {
        // Early states such as RINGING or EARLY_MEDIA and ending states such as TERMINATING return
        // false.
        switch (currentState) {
            case INCALL:
            case HOLD:
            case HOLD_INPROGRESS:
            case REMOTEHOLD:
            case RESUME_INPROGRESS:
                return true;
            default:
                return false;
        }
    }

    /**
     * True when either side has put the call on hold.
     */
    public boolean isInHoldState() {
        return holdLocal || holdRemote;
    }

    public boolean isLocalHeld() {
        return holdLocal;
    }

    public void setHoldLocal(boolean hold) {
        holdLocal = hold;
    }

    public void setHoldRemote(boolean hold) {
        holdRemote = hold;
    }

    public void setLocalHold(boolean hold) {
        setHoldLocal(hold);
    }

    public void setRemoteHold(boolean hold) {
        setHoldRemote(hold);
    }

    public boolean isMuted() {
        return muted;
    }

    /** Mutes the microphone through the audio producer of the media session. */
    public boolean applyMute(boolean mute) {
        // The flag is stored before the manager is checked, so with no manager the method returns
        // false while isMuted still reports the requested value; 1 is sent to mute and 0 to
        // unmute.
        final MediaSessionMgr mgr = getMediaSessionMgr();
        muted = mute;
        return mgr != null && mgr.producerSetInt32(twrap_media_type_t.twrap_media_audio, "mute", mute ? 1 : 0);
    }

    /** Subscribes to the dialog's conference state. */
    public boolean sendSubscription() {
        // The dialog subscribes to the remote party URI with the conference event and stays in
        // ConferenceDialog's map until released; a null stack gives no dialog and false.
        final ConferenceDialog dialog = ConferenceDialog.create(sipStack, getRemotePartyUri());
        return dialog != null && dialog.subscribe();
    }
}
