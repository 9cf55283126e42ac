/*
 * Supplies the in-call button panel: it inflates a row of image buttons, sends every click to a
 * CallButtonPresenter, and applies the presenter's callbacks that show, hide, enable or select
 * those buttons. Audio controls read the presenter's supported-route bit mask and current mode to
 * choose between a speaker toggle and a route popup menu, and to set the layers of the audio
 * button's background. Several fields carry state between callbacks: enabledState gates the audio
 * button, holdRefreshEnabled blocks repeated hold clicks until refreshHoldButton re-arms it, and
 * isMuted is pushed back to the presenter as call states change. Every callback dereferences the
 * button fields, so onCreateView must have run first.
 */
package com.ixvolia.custom.lollipopui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import java.util.List;

import com.ixvolia.android.incallui.CallButtonFragment;
import com.ixvolia.android.incallui.CallButtonPresenter;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.telecom.AudioState;
import com.ixvolia.custom.InCallLayouts;

public class LP_CallButtonFragment extends CallButtonFragment {
    /**
     * Last audio route seen by onAudioStateRefresh; 0 means no route has been recorded yet, so the
     * first refresh stores a route without announcing it.
     */
    private int audioRoute = 0;

    private ImageButton changeToVoiceButton;
    private ImageButton changeToVideoButton2;
    private ImageButton muteButton2;
    private ImageButton dialpadButton;
    private ImageButton audioButton2;
    private ImageButton holdButton2;
    private ImageButton swapButton2;
    private ImageButton switchCameraButton;
    private ImageButton addCallButton;
    private ImageButton mergeButton2;
    private ImageButton overflowButton;
    private ImageButton pauseVideoButton;

    /**
     * Rebuilt by each showAudioPopup2 call; null until the audio popup is first shown.
     */
    private PopupMenu audioPopupMenu2;
    private PopupMenu overflowPopupMenu;

    /**
     * Set true when the audio popup is shown and false in onDismiss, so dismissAudioPopup only
     * rebuilds a popup that is actually open.
     */
    private boolean audioPopupShowing2;

    /**
     * Last value passed to setControlsEnabled; updateAudioButtons enables the audio button only
     * when this is also true.
     */
    private boolean enabledState;

    /**
     * Create a new CallButtonPresenter.
     */
    @Override
    public CallButtonPresenter createPresenter() {
        return new CallButtonPresenter();
    }

    /**
     * Return this fragment as the presenter's UI callback.
     */
    @Override
    public CallButtonPresenter.CallButtonView asUiCallback() {
        return this;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "onCreate() start");
        // Publishes this instance through a static field on InCallActivity, so the activity can
        // reach the panel directly.
        InCallActivity.callButtonFragment = this;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "onCreateView() start");

        // Every id looked up below must exist in both layouts that getLayoutResId can return; a
        // missing id gives null and the setOnClickListener call after it throws.
        View parentView = inflater.inflate(getLayoutResId(), parent, false);
        audioButton2 = (ImageButton) parentView.findViewById(R.id.audioButton);
        // All buttons share this fragment as their click listener, and onClick dispatches on the
        // view id.
        audioButton2.setOnClickListener(this);

        changeToVoiceButton = (ImageButton) parentView.findViewById(R.id.changeToVoiceButton);
        changeToVoiceButton.setOnClickListener(this);

        muteButton2 = (ImageButton) parentView.findViewById(R.id.muteButton);
        muteButton2.setOnClickListener(this);

        dialpadButton = (ImageButton) parentView.findViewById(R.id.dialpadButton);
        dialpadButton.setOnClickListener(this);

        holdButton2 = (ImageButton) parentView.findViewById(R.id.holdButton);
        holdButton2.setOnClickListener(this);

        swapButton2 = (ImageButton) parentView.findViewById(R.id.swapButton);
        swapButton2.setOnClickListener(this);

        changeToVideoButton2 = (ImageButton) parentView.findViewById(R.id.changeToVideoButton);
        changeToVideoButton2.setOnClickListener(this);

        switchCameraButton = (ImageButton) parentView.findViewById(R.id.switchCameraButton);
        switchCameraButton.setOnClickListener(this);

        addCallButton = (ImageButton) parentView.findViewById(R.id.addButton);
        addCallButton.setOnClickListener(this);

        mergeButton2 = (ImageButton) parentView.findViewById(R.id.mergeButton);
        mergeButton2.setOnClickListener(this);

        pauseVideoButton = (ImageButton) parentView.findViewById(R.id.pauseVideoButton);
        pauseVideoButton.setOnClickListener(this);

        overflowButton = (ImageButton) parentView.findViewById(R.id.overflowButton);
        overflowButton.setOnClickListener(this);

        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "onCreateView() done");

        return parentView;
    }

    @Override
    protected int getLayoutResId() {
        // The wide layout is chosen when InCallLayouts reports one; both layouts are inflated the
        // same way in onCreateView.
        return InCallLayouts.isWideLayout() ? R.layout.lp_call_button_micromax_fragment
                : R.layout.lp_call_button_fragment;
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "onInflate()");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "onViewCreated()");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "onActivityCreated()");
    }

    @Override
    public void onResume() {
        // The presenter is guarded here because it can be absent; when present it resumes with the
        // activity as context before the fragment's own onResume runs.
        if (getPresenter() != null) {
            getPresenter().onResume(getContext());
        }
        super.onResume();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {}

    @Override
    public void onClick(View view) {
        int id = view.getId();
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment",
                "onClick(View " + view + ", id " + id + ")...");

        if (id == R.id.audioButton) {
            onAudioButtonClicked();
        } else if (id == R.id.addButton) {
            getPresenter().addCallClicked(getContext());
        } else if (id == R.id.changeToVoiceButton) {
            getPresenter().changeToVoiceClicked();
        } else if (id == R.id.muteButton) {
            // The new mute state is the inverse of the button's current selection, and it is
            // remembered in isMuted so onInCallStateChanged can reapply it later.
            boolean newState = !view.isSelected();
            getPresenter().muteClicked(newState);
            isMuted = newState;
            InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "After mute click. Mute state : " + isMuted);
        } else if (id == R.id.mergeButton) {
            getPresenter().mergeClicked();
        } else if (id == R.id.swapButton) {
            getPresenter().swapClicked();
        } else if (id == R.id.holdButton) {
            // A hold click is accepted only while holdRefreshEnabled is true; the click clears the
            // flag and dims the icon, and refreshHoldButton restores both, so double taps before
            // the presenter answers are ignored.
            if (holdRefreshEnabled == true) {
                InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "mHoldButton clicked");
                holdRefreshEnabled = false;
                holdButton2.setImageAlpha(100);
                ImageButton button = (ImageButton)view;
                // Requests the opposite of the hold button's current selection, e.g. an unselected
                // button asks to hold.
                getPresenter().holdClicked(!button.isSelected());
            }
        } else if (id == R.id.dialpadButton) {
            getPresenter().showDialpadClicked(!dialpadButton.isSelected());
        } else if (id == R.id.changeToVideoButton) {
            getPresenter().changeToVideoClicked();
        } else if (id == R.id.switchCameraButton) {
            // Unlike the other toggles, the current selection is passed unchanged.
            getPresenter().switchCameraClicked(switchCameraButton.isSelected());
        } else if (id == R.id.pauseVideoButton) {
            getPresenter().pauseVideoClicked(!pauseVideoButton.isSelected());
        } else if (id == R.id.overflowButton) {
            // No popup is ever assigned to overflowPopupMenu here, so the click shows nothing
            // while it stays null.
            if (overflowPopupMenu != null) {
                overflowPopupMenu.show();
            }
        } else {
            InCallLogger.getInstance().error("InCallUI:LP_CallButtonFragment", "onClick: unexpected");
        }
    }

    /**
     * Enables or disables the UI controls of the button panel and makes
     * sure the panel itself is visible.
     *
     * @param enabled Whether to enable or disable UI controls.
     */
    @Override
    public void setControlsEnabled(boolean enabled) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "setEnabled() =>"+enabled);

        // Stored before touching the views so that later updateAudioButtons calls combine it with
        // route availability.
        enabledState = enabled;

        // getView() is non-null only after onCreateView, so this method must not be called before
        // the view exists.
        View v = getView();
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
        }
        audioButton2.setEnabled(enabled);
        changeToVoiceButton.setEnabled(enabled);
        muteButton2.setEnabled(enabled);
        dialpadButton.setEnabled(enabled);
        swapButton2.setEnabled(enabled);
        switchCameraButton.setEnabled(enabled);
        addCallButton.setEnabled(enabled);
        // When the conference-size limit reported by InCallLogger is below mergeUserThreshold,
        // merge stays disabled and dimmed whatever enabled is; otherwise it follows enabled at
        // full opacity.
        if(InCallLogger.getInstance().getMaxConferenceUsers() < mergeUserThreshold)
        {
            InCallLogger.getInstance().error("InCallUI:LP_CallButtonFragment", "confUsers: " + InCallLogger.getInstance().getMaxConferenceUsers());
            mergeButton2.setEnabled(false);
            mergeButton2.setImageAlpha(100);
        }
        else {
            mergeButton2.setEnabled(enabled);
            mergeButton2.setImageAlpha(255);
        }
        pauseVideoButton.setEnabled(enabled);
        overflowButton.setEnabled(enabled);
    }

    @Override
    public void setMuteSelected(boolean selected) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment",
                "setMute : value : " + selected + " mMuteButton.isSelected() : " + muteButton2.isSelected());
        // The selection and the accessibility announcement change only on a real transition, so
        // repeated calls with the same value stay silent.
        if (muteButton2.isSelected() != selected) {
            muteButton2.setSelected(selected);
            announceAccessibility(muteButton2, selected ? R.string.accessibility_call_muted
                    : R.string.accessibility_call_unmuted);
        }
    }

    @Override
    public void enableVideoCallingIcon2(boolean enable)
    {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "enableVideoCallingIcon() =>" + enable);
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "isIncomingVideoCall is " + InCallPresenter.getInstance()
                .isIncomingVideoCall());
        // A visible swap button or a selected hold button forces the disabled branch, whatever the
        // caller passed.
        if (swapButton2.getVisibility() == View.VISIBLE || holdButton2.isSelected())
        {
            enable = true;
        }
        // When enable is true, the change-to-video button is disabled and dimmed to alpha 100;
        // despite the name, true here means the video action is blocked.
        if(enable)
        {
            changeToVideoButton2.setEnabled(!enable);
            changeToVideoButton2.setImageAlpha(100);
        }
        else
        {
            // The false branch clears the incoming-video flag and re-enables audio, mute, add
            // call, hold and change-to-video at full alpha, undoing the lock set in
            // onInCallStateChanged.
            InCallPresenter.getInstance().setIncomingVideoCall(false);
            audioButton2.setEnabled(!enable);
            audioButton2.setImageAlpha(255);
            muteButton2.setEnabled(!enable);
            muteButton2.setImageAlpha(255);
            addCallButton.setEnabled(!enable);
            addCallButton.setImageAlpha(255);
            holdButton2.setEnabled(!enable);
            holdButton2.setImageAlpha(255);
            changeToVideoButton2.setEnabled(!enable);
            changeToVideoButton2.setImageAlpha(255);
        }
    }

    @Override
    public void refreshHoldButton(boolean refresh)
    {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "mHoldButton localHoldButtonRefresh()");
        // Re-arms hold clicks that onClick disarmed; a false argument also disables the hold
        // button, while true leaves its enabled state as it is.
        holdRefreshEnabled = true;
        if (!refresh)
        {
            setHoldEnabled(refresh);
        }
        // Restores the full-opacity icon that onClick dimmed to alpha 100.
        holdButton2.setImageAlpha(255);
    }

    @Override
    public void setBluetoothEnabled(boolean enabled) {
        audioButton2.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSpeakerEnabled(boolean enabled){
        changeToVoiceButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setMuteEnabled(boolean enabled) {
        muteButton2.setEnabled(enabled);
    }

    @Override
    public void setPauseVisible(boolean visible) {
        dialpadButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setHoldSelected(boolean selected) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment","mHoldButton setHold"+selected);
        // Same guard as setMuteSelected: only a real change updates the selection and triggers the
        // announcement.
        if (holdButton2.isSelected() != selected) {
            holdButton2.setSelected(selected);
            announceAccessibility(holdButton2, selected ? R.string.accessibility_call_put_on_hold
                    : R.string.accessibility_call_removed_from_hold);
        }
    }

    @Override
    public void setHoldVisible(boolean visible) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment","showHold "+visible);
        holdButton2.setVisibility(visible? View.VISIBLE:View.GONE);
    }

    @Override
    public void setHoldEnabled(boolean enabled) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment","mHoldButton enableHold ==> "+enabled +" mHoldRefresh =>"+holdRefreshEnabled);
        holdButton2.setEnabled(enabled);
    }

    @Override
    public void setSwapVisible(boolean visible) {
        // When the swap button was showing, refresh the video calling icon as well.
        if (swapButton2.getVisibility() == View.VISIBLE) {
            // The visibility is set before enableVideoCallingIcon2 runs, so that method reads the
            // new state; e.g. if swap stays visible, it forces enable to true and the video button
            // is disabled, and if swap becomes hidden, the other buttons are re-enabled unless
            // hold is selected.
            swapButton2.setVisibility(visible ? View.VISIBLE : View.GONE);
            enableVideoCallingIcon2(false);
        } else {
            swapButton2.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setChangeToVideoVisible(boolean visible){
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment","showChangeToVideoButton isVideoEnabled() ==>"
                +InCallLogger.getInstance().isVideoEcallEnabled()+"showChangeToVideoButton(+"+visible+")");
        if(InCallLogger.getInstance().isVideoEcallEnabled()){
            changeToVideoButton2.setVisibility(View.VISIBLE);
        }else{
            changeToVideoButton2.setVisibility(View.GONE);
        }
    }

    @Override
    public void setRecordVisible(boolean visible){
        switchCameraButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setAddCallVisible(boolean visible){
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment","show Add call button: "+visible);
        addCallButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setMergeVisible(boolean visible){
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment",
                "showMerge(+" + (visible ? View.VISIBLE : View.GONE) + ")");
        mergeButton2.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setMergeEnabled(boolean enable){
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment","enableMergeCall(+"+enable+")");
        mergeButton2.setEnabled(enable);
    }

    @Override
    public void setUpgradeVisible(boolean visible){
        pauseVideoButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Refreshes the "Audio mode" button state and announces a changed
     * audio route for accessibility.
     *
     * @param audioState Latest audio route.
     */
    @Override
    public void onAudioStateRefresh(int audioState) {

        // Redraws the audio button from the presenter's supported routes before the popup is
        // refreshed, so both reflect the same route set.
        updateAudioButtons(getPresenter().getSupportedAudio());

        // Rebuilds an open popup so its items reflect the new routes.
        dismissAudioPopup();

        // Announce the new audio route, unless no route was known before.
        if (audioRoute != audioState) {
            if (audioRoute != 0) {
                int stringId = 0;
                // Route values are mapped to announcements: 2 Bluetooth, 4 wired headset, 8
                // speakerphone, 1 earpiece; e.g. moving from 1 to 8 announces speakerphone, while
                // any other value is stored without an announcement.
                switch (audioState) {
                    case 2:
                        stringId = R.string.accessibility_bluetooth_headset_selected;
                        break;
                    case 4:
                        stringId = R.string.accessibility_wired_headset_selected;
                        break;
                    case 8:
                        stringId = R.string.accessibility_speakerphone_selected;
                        break;
                    case 1:
                        stringId = R.string.accessibility_earpiece_selected;
                        break;
                    // default: no need to make any announcement.
                    default:
                        break;
                }
                if (stringId != 0) {
                    announceAccessibility(audioButton2, stringId);
                }
            }
            // The route is recorded even when no announcement was made, so only the next real
            // change is announced.
            audioRoute = audioState;
        }
    }

    @Override
    public void onAudioRouteChanged(int audioState) {
        updateAudioButtons(audioState);
        dismissAudioPopup();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int newMode;

        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "- onMenuItemClick: " + item);
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "  id: " + item.getItemId());
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "  title: '" + item.getTitle() + "'");

        // Convert the menu item id into an audio route.

        int itemId = item.getItemId();
        if (itemId == R.id.audio_mode_speaker) {
            // The menu ids map onto the same route values that onAudioStateRefresh announces, e.g.
            // speaker to 8 and Bluetooth to 2.
            newMode = 8;
        } else if (itemId == R.id.audio_mode_earpiece || itemId == R.id.audio_mode_wired_headset) {
            // Earpiece and wired headset share one route value.
            newMode = 5;
        } else if (itemId == R.id.audio_mode_bluetooth) {
            newMode = 2;
        } else {
            InCallLogger.getInstance().warn("InCallUI:LP_CallButtonFragment",
                    "onMenuItemClick:  unexpected View ID "
                            + item.getItemId() + " (MenuItem = '" + item + "')");
            // An unknown menu id falls back to the same value as earpiece or wired headset, 5,
            // which sets bits 1 and 4 together.
            newMode = 5;
        }
        getPresenter().setAudioMode(newMode);
        // Returning true marks the click as handled.
        return true;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "- onDismiss: " + menu);
        // Cleared here so a later dismissAudioPopup does not reopen a popup the user has closed.
        audioPopupShowing2 = false;
    }

    private void onAudioButtonClicked() {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "onAudioButtonClicked: " +
                AudioState.audioRouteToString(getPresenter().getSupportedAudio()));

        // When the Bluetooth bit is supported, a plain toggle cannot cover every route, so the
        // popup is shown; otherwise the button just toggles the speakerphone.
        if (hasAudioRoute(2)) {
            showAudioPopup2();
        } else {
            getPresenter().toggleSpeakerphone();
        }
    }

    @Override
    public void dismissAudioPopup() {
        // Dismiss the previous one if we were already showing a popup.
        if (audioPopupMenu2 != null && audioPopupShowing2) {
            // The old menu is dismissed before showAudioPopup2 builds a new one.
            audioPopupMenu2.dismiss();
            // Show it again so it reflects the current audio routes.
            showAudioPopup2();
        }
    }

    @Override
    protected void updateAudioButtons(int audioState) {
        // Both flags test bits of the supported-route mask, not the route currently in use.
        final boolean bluetoothActive = hasAudioRoute(2);
        final boolean speakerSupported = hasAudioRoute(8);

        boolean showBluetoothIcon = false;
        boolean showSpeakerphoneIcon = false;
        boolean showHandsetIcon = false;
        boolean showMoreIndicator = false;
        boolean audioButtonEnabled = false;
        boolean audioButtonChecked = false;
        boolean showToggleIndicator = false;

        // Three modes are chosen in order: Bluetooth supported gives a popup with a "more"
        // indicator, else speaker supported gives a speaker toggle checked when the current mode
        // is 8, else the button is disabled with the speaker icon.
        if (bluetoothActive) {
            // Bluetooth is available, so the audio button brings up a popup menu.

            InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "updateAudioButtons - popup menu mode");

            audioButtonEnabled = true;

            // Update desired layers:
            if (isAudioRoute(2)) {
                showBluetoothIcon = true;
                showMoreIndicator = true;
            } else if (isAudioRoute(8)) {
                showSpeakerphoneIcon = true;
                showMoreIndicator = true;
            } else {
                // Wired headset or earpiece.
                showHandsetIcon = true;
                // Add the "more" indicator on top of the handset icon, since you
                // can still bring up the audio mode popup.
                showMoreIndicator = true;
            }
        } else if (speakerSupported) {
            InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "updateAudioButtons - speaker toggle mode");

            audioButtonEnabled = true;
            audioButtonChecked = isAudioRoute(8);

            showSpeakerphoneIcon = true;
            showToggleIndicator = true;
            showMoreIndicator = false;
        } else {
            InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "updateAudioButtons - disabled...");

            audioButtonEnabled = false;
            audioButtonChecked = false;

            showSpeakerphoneIcon = true;
            showToggleIndicator = true;
            showMoreIndicator = false;
        }

        InCallLogger.getInstance().error("InCallUI:LP_CallButtonFragment", "audioButtonEnabled : " + audioButtonEnabled);
        InCallLogger.getInstance().error("InCallUI:LP_CallButtonFragment", "audioButtonChecked : " + audioButtonChecked);
        InCallLogger.getInstance().error("InCallUI:LP_CallButtonFragment", "showMoreIndicator : " + showMoreIndicator);
        InCallLogger.getInstance().error("InCallUI:LP_CallButtonFragment", "showBluetoothIcon : " + showBluetoothIcon);
        InCallLogger.getInstance().error("InCallUI:LP_CallButtonFragment", "showSpeakerphoneIcon : " + showSpeakerphoneIcon);
        InCallLogger.getInstance().error("InCallUI:LP_CallButtonFragment", "showHandsetIcon : " + showHandsetIcon);

        // Enabled only when the route mode allows it and setControlsEnabled last passed true; e.g.
        // speaker toggle mode with enabledState false leaves the button disabled.
        audioButton2.setEnabled(!audioButtonEnabled || !enabledState ? false : true);
        audioButton2.setSelected(audioButtonChecked);

        // The button's background must be a LayerDrawable holding all five layer ids below; each
        // layer is shown at alpha 255 or hidden at alpha 0 rather than being swapped out.
        final LayerDrawable layers = (LayerDrawable) audioButton2.getBackground();
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "'layers' drawable: " + layers);

        layers.findDrawableByLayerId(R.id.compoundBackgroundItem)
                .setAlpha(showToggleIndicator ? 255 : 0);

        layers.findDrawableByLayerId(R.id.moreIndicatorItem)
                .setAlpha(showMoreIndicator ? 255 : 0);

        layers.findDrawableByLayerId(R.id.bluetoothItem)
                .setAlpha(showBluetoothIcon ? 255 : 0);

        layers.findDrawableByLayerId(R.id.handsetItem)
                .setAlpha(showHandsetIcon ? 255 : 0);

        layers.findDrawableByLayerId(R.id.speakerphoneItem)
                .setAlpha(showSpeakerphoneIcon ? 255 : 0);
    }

    private void showAudioPopup2() {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "showAudioPopup()...");

        // A new themed PopupMenu is built on every call and anchored to the audio button; this
        // fragment receives both the item clicks and the dismissal.
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getActivity(),
                R.style.InCallPopupMenuStyle);
        audioPopupMenu2 = new PopupMenu(contextWrapper, audioButton2 /* anchorView */);
        audioPopupMenu2.getMenuInflater().inflate(R.menu.lpincallui_incall_audio_mode_menu,
                audioPopupMenu2.getMenu());
        audioPopupMenu2.setOnMenuItemClickListener(this);
        audioPopupMenu2.setOnDismissListener(this);

        final Menu menu = audioPopupMenu2.getMenu();

        // Menu items are enabled from the supported-route bits, so routes the device cannot use
        // appear disabled.
        menu.findItem(R.id.audio_mode_speaker).setEnabled(hasAudioRoute(8));

        final MenuItem earpieceItem = menu.findItem(R.id.audio_mode_earpiece);
        final MenuItem wiredHeadsetItem = menu.findItem(R.id.audio_mode_wired_headset);

        // Earpiece and wired headset items are mutually exclusive: with bit 4 supported the wired
        // headset item is shown and enabled and the earpiece item is hidden, otherwise the
        // reverse.
        boolean showEarpiece = hasAudioRoute(4);
        earpieceItem.setVisible(!showEarpiece);
        earpieceItem.setEnabled(!showEarpiece);
        wiredHeadsetItem.setVisible(showEarpiece);
        wiredHeadsetItem.setEnabled(showEarpiece);

        menu.findItem(R.id.audio_mode_bluetooth).setEnabled(hasAudioRoute(2));

        audioPopupMenu2.show();
        // Set after show() so dismissAudioPopup can tell a popup is open.
        audioPopupShowing2 = true;
    }

    private boolean hasAudioRoute(int route) {
        // True only when every bit of route is in the supported mask; e.g. supported 10 (2|8):
        // route 2 gives 10&2=2, true, route 4 gives 0, false, and route 5 needs both bits 1 and 4.
        return route == (getPresenter().getSupportedAudio() & route);
    }

    @Override
    protected boolean isAudioRoute(int route) {
        // An exact equality test against the current mode, not a bit test, so a combined value
        // such as 5 matches neither 1 nor 4.
        return route == getPresenter().getAudioMode();
    }

    @Override
    public void setDialpadChecked(boolean checked, boolean animate) {
        // The button selection is updated even when the fragment is not attached to an
        // InCallActivity; only the dialpad display depends on the activity.
        dialpadButton.setSelected(checked);
        if (getActivity() != null && getActivity() instanceof InCallActivity) {
            InCallActivity activity =(InCallActivity) getActivity();
            activity.showDialpad(checked,animate);
        }
    }

    @Override
    public boolean isDialpadShowing(){
        if (getActivity() != null && getActivity() instanceof InCallActivity) {
            // Reports false whenever the fragment is detached or hosted by another activity.
            return ((InCallActivity) getActivity()).isDialpadVisible();
        }else{
            return false;
        }
    }

    @Override
    public Context getContext(){
        // Returns the hosting activity, which is null while the fragment is detached.
        return getActivity();
    }

    /**
     * Sends a {@link AccessibilityEvent#TYPE_ANNOUNCEMENT} after a button is
     * pressed to indicate its state change.
     *
     * @param view the button.
     * @param resourceId the resource id of the description to be announced.
     */
    private void announceAccessibility(View view, int resourceId) {
        // Requires an attached activity; a null context here would throw on getSystemService.
        final Context c = getActivity();
        final AccessibilityManager am =
                (AccessibilityManager) c.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Nothing is sent when accessibility is off, so announcements cost nothing in that case.
        if (am != null && am.isEnabled()) {
            AccessibilityEvent e = AccessibilityEvent.obtain();
            e.setSource(view);
            e.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            e.setClassName(getClass().getName());
            e.setPackageName(c.getPackageName());
            List<CharSequence> text = e.getText();
            // The announced text is the string resource resolved in the activity's current locale.
            text.add(c.getResources().getString(resourceId));
            am.sendAccessibilityEvent(e);
        }
    }

    @Override
    public void setAddCallEnabled(boolean enable) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "enableAddCall(+" + enable + ")");
        addCallButton.setEnabled(enable);
    }

    @Override
    public void onInCallStateChanged(InCallPresenter.InCallState state, CallList callList){
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "setCallState(): inCallState : " + state);

        // Three cases are handled: no calls resets the stored mute state, exactly one call is
        // handled by its state, and several calls are handled by whether one is incoming, outgoing
        // or active, checked in that order.
        int numberOfCalls = callList.getCallCount();
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "numberOfCalls : "+ numberOfCalls
                + " muteState : " + isMuted);
        if (numberOfCalls == 0) {
            InCallLogger.getInstance().error("InCallUI:LP_CallButtonFragment",
                    "setCallState(): Illegal state, number of calls in CallList = 0");
            // With no calls the stored mute state is cleared, so the next call starts unmuted.
            isMuted = false;
        } else if (numberOfCalls == 1) {
            Call call;

            call = callList.getFirstCall();
            if(call == null) {
                InCallLogger.getInstance().error("InCallUI:LP_CallButtonFragment","setCallState(): can't find call to display");
            } else {
                int callState = call.getState();
                InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "state : " + callState);
                // Call state values are compared as raw numbers; the log messages treat 2 as
                // active, 7 as on hold and 8 as disconnecting.
                switch (callState) {
                    case 2:

                        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "Active state isIncomingVideoCall is"
                                + InCallPresenter.getInstance().isIncomingVideoCall());

                        // While the presenter flags an incoming video call, audio, hold, mute and
                        // add call are disabled; enableVideoCallingIcon2(false) re-enables them.
                        if(InCallPresenter.getInstance().isIncomingVideoCall()) {
                            audioButton2.setEnabled(false);
                            holdButton2.setEnabled(false);
                            muteButton2.setEnabled(false);
                            addCallButton.setEnabled(false);
                            InCallPresenter.getInstance().notifyVisibilityChanged(true);
                        }
                        holdButton2.setVisibility(View.VISIBLE);
                        addCallButton.setVisibility(View.VISIBLE);
                        if(call != null) {
                            InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment",
                                    "state : " + call.getState());
                            InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment", "muteState : " + isMuted);
                            // The stored mute state is re-sent to the presenter so a mute chosen
                            // earlier stays in effect once the call becomes active.
                            getPresenter().muteClicked(isMuted);
                        }
                        // Keep the mute button in step with the stored mute state.
                        setMuteSelected(isMuted);
                        break;
                    case 3:
                        // This state clears the presenter's hold and incoming-video flags and
                        // hides hold, but keeps add call visible.
                        InCallPresenter.getInstance().setLocalHold(false);
                        InCallPresenter.getInstance().setRemoteHold(false);
                        InCallPresenter.getInstance().setIncomingVideoCall(false);
                        InCallPresenter.getInstance().setLocalHold(false);
                        holdButton2.setVisibility(View.GONE);
                        addCallButton.setVisibility(View.VISIBLE);
                        setMuteSelected(isMuted);
                        break;
                    case 5:
                        holdButton2.setVisibility(View.GONE);
                        addCallButton.setVisibility(View.GONE);
                        // Hold and add call are hidden and mute is disabled in this state.
                        setMuteEnabled(false);
                        break;
                    case 7:
                        InCallLogger.getInstance()
                                .debug("InCallUI:LP_CallButtonFragment", "Call state is Call.State.ONHOLD");
                        break;
                    case 8:
                        InCallLogger.getInstance()
                                .debug("InCallUI:LP_CallButtonFragment", "Call state is Disconnecting and number of call is 1 so reseting mute state");
                        // The mute state is reset and shown unselected, and the hold and video
                        // flags are cleared, so a later call does not inherit them.
                        isMuted = false;
                        setMuteSelected(isMuted);
                        InCallPresenter.getInstance().setLocalHold(false);
                        InCallPresenter.getInstance().setRemoteHold(false);
                        InCallPresenter.getInstance().setIncomingVideoCall(false);
                        InCallPresenter.getInstance().setLocalHold(false);
                        break;
                    case 9:
                        // Only a BUSY disconnect cause hides hold and add call, disables audio,
                        // dialpad and mute and clears the flags; other causes leave the buttons as
                        // they are.
                        if( Call.DisconnectCause.BUSY
                                == call.getDisconnectCause()) {
                            holdButton2.setVisibility(View.GONE);
                            addCallButton.setVisibility(View.GONE);
                            audioButton2.setEnabled(false);
                            dialpadButton.setEnabled(false);
                            setMuteEnabled(false);
                            InCallPresenter.getInstance().setLocalHold(false);
                            InCallPresenter.getInstance().setRemoteHold(false);
                            InCallPresenter.getInstance().setIncomingVideoCall(false);
                            InCallPresenter.getInstance().setLocalHold(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (callList.getIncomingCall() != null) {

            // When several calls exist and one is incoming, hold and add call are hidden and mute
            // is disabled, while the mute button still shows the stored state.
            holdButton2.setVisibility(View.GONE);
            addCallButton.setVisibility(View.GONE);

            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

            setMuteEnabled(false);

            setMuteSelected(isMuted);
        } else if (callList.getOutgoingCall() != null) {

            // When several calls exist and one is outgoing, hold and add call are hidden but mute
            // stays as it was.
            holdButton2.setVisibility(View.GONE);
            addCallButton.setVisibility(View.GONE);
            setMuteSelected(isMuted);
        } else {
            Call call = callList.getActiveCall();
            if(call != null) {
                InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment",
                        "state : " + call.getState() +" and muteState : "+isMuted);
                // Otherwise the stored mute state is re-sent only when the active call is in state
                // 2.
                if(2 == call.getState()){
                    getPresenter().muteClicked(isMuted);
                }
            }
        }
    }

    @Override
    public void enableButtonsForCall(boolean isEnabled) {
        InCallLogger.getInstance().debug("InCallUI:LP_CallButtonFragment",
                "setCallButtonsforHandover isEnabled: " + isEnabled);
        // Enables or disables the call controls together; unlike setControlsEnabled, it leaves the
        // panel visibility and enabledState unchanged.
        muteButton2.setEnabled(isEnabled);
        audioButton2.setEnabled(isEnabled);
        holdButton2.setEnabled(isEnabled);
        dialpadButton.setEnabled(isEnabled);
        // Applies the same conference-size rule as setControlsEnabled, so merge stays disabled and
        // dimmed below mergeUserThreshold even when isEnabled is true.
        if(InCallLogger.getInstance().getMaxConferenceUsers() < mergeUserThreshold){
            InCallLogger.getInstance().error("InCallUI:LP_CallButtonFragment", "confUsers: " + InCallLogger.getInstance().getMaxConferenceUsers());
            mergeButton2.setEnabled(false);
            mergeButton2.setImageAlpha(100);
        }else {
            mergeButton2.setEnabled(isEnabled);
            mergeButton2.setImageAlpha(255);
        }
        addCallButton.setEnabled(isEnabled);
        swapButton2.setEnabled(isEnabled);
    }
}
