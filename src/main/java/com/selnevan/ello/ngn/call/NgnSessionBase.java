/*
 * Wraps a stack SipSession that each subclass supplies through getSipSession, and forwards
 * headers, capabilities, expiry, From and To URIs and SigComp compartments to it. It caches the
 * session id, the To URI, the remote party URI and the current compartment. It also tracks a
 * coarse session state and pushes every change of it to observers. Subclasses must have their
 * stack session in place before calling any forwarding method.
 */
package com.selnevan.ello.ngn.call;

import com.selnevan.ello.ngn.util.NotifyingObservable;

import org.fenvavia.tinyWRAP.SipSession;

/**
 * A SIP dialog of the engine over a session of the stack: its identity, headers, capabilities and
 * state. Subclasses hand in the stack session they wrap.
 */
public abstract class NgnSessionBase extends NotifyingObservable {

    public enum SessionState {
        NONE, CONNECTING, CONNECTED, TERMINATING, TERMINATED
    }

    protected NgnSipStack sipStack;
    protected String toUri;
    protected String remotePartyUri;
    protected String sigCompCompartment;
    protected SessionState sessionState = SessionState.NONE;
    /**
     * -1 means the id has not yet been read from the stack session.
     */
    protected long id = -1;

    protected NgnSessionBase(NgnSipStack sipStack) {
        this.sipStack = sipStack;
    }

    protected abstract SipSession getSipSession();

    public long getId() {
        // Read lazily and cached; while the stack session is still null the method returns -1 and
        // tries again on the next call.
        if (id == -1 && getSipSession() != null) {
            id = getSipSession().getId();
        }
        return id;
    }

    public NgnSipStack getStack() {
        return sipStack;
    }

    public void setConfig(NgnSipStack sipStack) {
        this.sipStack = sipStack;
    }

    public boolean addHeader(String name, String value) {
        return getSipSession().addHeader(name, value);
    }

    public boolean removeHeader(String name) {
        return getSipSession().removeHeader(name);
    }

    public boolean addCaps(String name) {
        return getSipSession().addCaps(name);
    }

    public boolean addCapsWithValue(String name, String value) {
        return getSipSession().addCaps(name, value);
    }

    public boolean addFeatureTag(String tag) {
        return getSipSession().addCaps(tag);
    }

    public boolean removeCaps(String name) {
        return getSipSession().removeCaps(name);
    }

    public boolean setExpires(int expires) {
        return getSipSession().setExpires(expires);
    }

    public boolean setFromUri(String uri) {
        return getSipSession().setFromUri(uri);
    }

    public String getToUri() {
        return toUri;
    }

    public boolean setToUri(String uri) {
        // The cached To URI changes only when the stack accepts the new one.
        if (getSipSession().setToUri(uri)) {
            toUri = uri;
            return true;
        }
        return false;
    }

    public String getRemotePartyUri() {
        // Falls back to the To URI when no remote party was set.
        return remotePartyUri != null ? remotePartyUri : toUri;
    }

    public void setRemotePartyUri(String uri) {
        remotePartyUri = uri;
    }

    public void setSigCompCompartment(String compartment) {
        // Runs only when the new value differs from the current one, null included: going from "a"
        // to "b" removes "a" and adds "b", from "a" to null only removes, and from null to "b"
        // only adds.
        if (compartment == null ? sigCompCompartment != null : !compartment.equals(sigCompCompartment)) {
            if (sigCompCompartment != null) {
                getSipSession().removeSigCompCompartment(sigCompCompartment);
            }
            if (compartment != null) {
                getSipSession().addSigCompCompartment(compartment);
            }
            sigCompCompartment = compartment;
        }
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public void setSessionState(SessionState state) {
        sessionState = state;
        // Observers are told on every call, even when the state is unchanged.
        notifyChanged(this);
    }

    public void setState(SessionState state) {
        setSessionState(state);
    }

    public boolean isConnected() {
        return sessionState == SessionState.CONNECTED;
    }

    public boolean isActive() {
        // Only CONNECTING and CONNECTED count as active.
        return sessionState != SessionState.NONE && sessionState != SessionState.TERMINATING
                && sessionState != SessionState.TERMINATED;
    }
}
