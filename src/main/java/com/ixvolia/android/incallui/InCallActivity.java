/*
 * Hosts the in-call screen: on creation it lets the window show over the lock screen and wake the
 * display, inflates the skin's layout, hides the dialpad and conference manager, registers itself
 * with InCallPresenter and then honours a show-dialpad request in the starting intent. The
 * lifecycle callbacks keep the static running and front flags and the presenter's shown broadcast
 * in step, and clear the presenter's reference on destroy. The presenter then drives the screen
 * through the visibility, dialpad, conference and audio methods, which look the skin's fragments
 * up by id each time and do nothing where a skin lacks one.
 */
package com.ixvolia.android.incallui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.InCallLayouts;

/**
 * The in-call screen: the chosen skin's layout (InCallLayouts) with its call card, buttons,
 * answer control, dialpad and conference manager. InCallPresenter drives it.
 */
public class InCallActivity extends Activity {

    /**
     * Tag for this screen's log lines, such as the disconnect cause logged below.
     */
    private static final String TAG = "InCallUI:InCallActivity";

    /** True while the screen exists. */
    public static boolean sIsRunning = false;
    /** True while the screen is in front. */
    public static boolean isActive = false;
    /** True while a video call is connected. */
    public static boolean sIsVideoCallConnected = false;
    /** True while the video screen shows a video call. */
    public static boolean isVideoCallActive = false;
    /** The skins' fragments register here when they are made. */
    public static CallButtonFragment callButtonFragment;
    public static AnswerFragment answerFragment;

    /**
     * Mirrors the resumed state of this one instance, unlike the static isActive shared by every
     * instance.
     */
    private boolean visibleToUser;
    /**
     * Last state set by showDialpad; it stays false when the skin has no dialpad fragment.
     */
    private boolean dialpadVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets an incoming call be seen without unlocking: the window shows above the keyguard and
        // switches the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(InCallLayouts.getLayoutKey());
        sIsRunning = true;
        FragmentManager fm = getFragmentManager();
        // Either lookup gives null when the skin's layout has no such fragment, so each is checked
        // before use.
        Fragment dialpad = fm.findFragmentById(R.id.dialpadFragment);
        Fragment conference = fm.findFragmentById(R.id.conferenceManagerFragment);
        if (dialpad != null || conference != null) {
            android.app.FragmentTransaction transaction = fm.beginTransaction();
            if (dialpad != null) {
                transaction.hide(dialpad);
            }
            // The conference manager is hidden through its view rather than the transaction, and
            // only once that view exists.
            if (conference != null && conference.getView() != null) {
                conference.getView().setVisibility(View.GONE);
            }
            // commitNow applies the hide at once, so the dialpad is already hidden when the
            // presenter gets the activity and when the intent below may show it again.
            transaction.commitNow();
        }
        InCallPresenter.getInstance().setActivity(this);
        internalResolveIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the latest request.
        setIntent(intent);
        internalResolveIntent(intent);
    }

    private void internalResolveIntent(Intent intent) {
        // The extra defaults to false and can only open the dialpad, never close it.
        if (intent != null && intent.getBooleanExtra("InCallActivity.show_dialpad", false)) {
            showDialpad(true, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        visibleToUser = true;
        InCallPresenter.getInstance().broadcastInCallUiShown(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        visibleToUser = false;
        InCallPresenter.getInstance().broadcastInCallUiShown(false);
    }

    @Override
    protected void onDestroy() {
        // The running flag and the presenter's reference are cleared before the framework's own
        // teardown runs.
        sIsRunning = false;
        InCallPresenter.getInstance().setActivity(null);
        super.onDestroy();
    }

    public boolean isVisibleToUser() {
        return visibleToUser;
    }

    public Fragment getCallFragment() {
        return getFragmentManager().findFragmentById(R.id.callCardFragment);
    }

    public AnswerFragment getAnswerFragment() {
        return (AnswerFragment) getFragmentManager().findFragmentById(R.id.answerFragment);
    }

    /** Shows or hides the call card; a ringing call's card always shows the caller. */
    public void setShowCallerInfo(boolean show) {
        Fragment callCard = getCallFragment();
        if (callCard != null && callCard.getView() != null) {
            // Example: show false while CallList has an incoming call still gives VISIBLE; GONE
            // needs show false and no incoming call.
            callCard.getView().setVisibility(show || CallList.getInstance().getIncomingCall() != null ? View.VISIBLE : View.GONE);
        }
    }

    public void showFullScreenUi() {
        setShowCallerInfo(true);
    }

    public void showDisconnectCause(Call.DisconnectCause cause) {
        InCallLogger.getInstance().info(TAG, "call ended: " + cause);
    }

    public void dismissPendingDialogs() {
        AnswerFragment answer = getAnswerFragment();
        if (answer != null) {
            answer.dismissDialogs();
        }
    }

    public void showDialpad(boolean show, boolean animate) {
        Fragment dialpad = getFragmentManager().findFragmentById(R.id.dialpadFragment);
        // Without a dialpad fragment nothing changes, dialpadVisible included.
        if (dialpad == null) {
            return;
        }
        android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (show) {
            transaction.show(dialpad);
        } else {
            transaction.hide(dialpad);
        }
        transaction.commitNow();
        dialpadVisible = show;
    }

    public boolean isDialpadVisible() {
        return dialpadVisible;
    }

    public void updateDialpadVisibility(boolean visible) {
        showDialpad(visible, false);
    }

    public void updateDialpad(boolean visible) {
        showDialpad(visible, false);
    }

    public void showConferenceCallManager() {
        Fragment conference = getFragmentManager().findFragmentById(R.id.conferenceManagerFragment);
        // The instanceof test also rejects a null lookup.
        if (conference instanceof ConferenceManagerFragment) {
            ((ConferenceManagerFragment) conference).setConferenceVisible(true);
        }
    }

    public void setAudioRoute(int audioRoute) {
        AudioRouteController.getInstance().setAudioMode(audioRoute);
    }

    public void setAudioMode(int audioMode) {
        setAudioRoute(audioMode);
    }

    /** Hold is offered only on a call that can be held. */
    public boolean isHoldDisabled() {
        Call call = CallList.getInstance().getActiveOrBackgroundCall();
        // With no active or background call the hold button counts as disabled.
        return call == null || !call.can(Call.Capabilities.HOLD);
    }
}
