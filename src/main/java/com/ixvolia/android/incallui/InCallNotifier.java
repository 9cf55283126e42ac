/*
 * Funnels every notification change through the one abstract updateNotification: clearing posts
 * the NO_CALLS state and refreshing reposts the presenter's current state, both against the shared
 * CallList.
 */
package com.ixvolia.android.incallui;

/**
 * The in-call notification the presenter keeps in step with the calls (the samui skin's
 * StatusBarNotifier).
 */
public abstract class InCallNotifier implements InCallPresenter.StateListener {

    public abstract void updateNotification(InCallPresenter.InCallState state, CallList callList);

    /** Takes the notification down. */
    public void clearNotification() {
        updateNotification(InCallPresenter.InCallState.NO_CALLS, CallList.getInstance());
    }

    /** Shows the notification again as it now stands. */
    public void refreshNotification() {
        updateNotification(InCallPresenter.getInstance().getState(), CallList.getInstance());
    }

    /**
     * Empty default; subclasses override it.
     */
    public void resetChronometer() {
    }

    public void showActiveControls() {
    }
}
