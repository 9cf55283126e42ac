/*
 * Maps the four action strings the notification buttons send onto InCallPresenter calls: hang up,
 * mute, speaker and unhold; any other action is only logged.
 */
package com.ixvolia.android.incallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the in-call notification's buttons (StatusBarNotifier's action intents) and hands
 * each to InCallPresenter.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        InCallLogger.getInstance().debug("InCallUI:NotificationBroadcastReceiver", "Broadcast from Notification: " + action);
        InCallPresenter presenter = InCallPresenter.getInstance();
        // Comparisons start from the constant, so an intent with no action falls through every
        // branch instead of failing.
        if ("com.incallui.ACTION_HANG_UP_ONGOING_CALL".equals(action)) {
            presenter.hangUpOngoingCall(context);
        } else if ("com.incallui.ACTION_MUTE_ONGOING_CALL".equals(action)) {
            presenter.handleMuteClick();
        } else if ("com.incallui.ACTION_SPEAKER_ONGOING_CALL".equals(action)) {
            presenter.handleSpeakerClick();
        } else if ("com.incallui.ACTION_UNHOLD_ONGOING_CALL".equals(action)) {
            // Unhold passes true to the presenter.
            presenter.handleUnholdClick(true);
        }
    }
}
