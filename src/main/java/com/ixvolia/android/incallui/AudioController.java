/*
 * Listens to the in-call state and resets AudioRouter's remembered route, supported routes and
 * mute state when the last call ends. It also tracks whether the in-call UI is visible, which
 * isDismissable reports inverted and release clears.
 */
package com.ixvolia.android.incallui;

import android.content.Context;

/**
 * Keeps the audio side of the in-call UI in step with the call state: on the last call it resets
 * the route the router remembers.
 */
public class AudioController implements InCallPresenter.StateListener {

    private final Context context;
    private final AudioRouter audioRouter;
    private boolean uiVisible;

    public AudioController(Context context, AudioRouter audioRouter) {
        this.context = context;
        this.audioRouter = audioRouter;
    }

    @Override
    public void onStateChanged(InCallPresenter.InCallState oldState,
            InCallPresenter.InCallState newState, CallList callList) {
        // Only the NO_CALLS state triggers the reset, so a route chosen during one call does not
        // carry over to the next; the reset notifies no listeners.
        if (newState == InCallPresenter.InCallState.NO_CALLS && audioRouter != null) {
            audioRouter.reset();
        }
    }

    public void setUiVisible(boolean visible) {
        uiVisible = visible;
    }

    /** A second ringing call may leave the screen when the in-call UI is not in front. */
    public boolean isDismissable() {
        return !uiVisible;
    }

    public void release() {
        uiVisible = false;
    }
}
