/*
 * Lists the states a call passes through; AvSessionBase counts INCALL and the hold and resume
 * states as connected.
 */
package com.selnevan.ello.ngn.call;

/**
 * The state of a call session.
 */
public enum CallState {
    NONE, INCOMING, INPROGRESS, RINGING, EARLY_MEDIA, PRECONDITION, CALLWAITING, INCALL,
    HOLD_INPROGRESS, HOLD, REMOTEHOLD, RESUME_INPROGRESS, TERMINATING, TERMINATED
}
