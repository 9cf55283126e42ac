/*
 * Shows the in-call control buttons, passes each tap on to a CallButtonPresenter, and lets that
 * presenter update the buttons through the CallButtonView callbacks implemented here. onCreateView
 * finds and wires every button, onViewCreated marks the presenter's UI ready, onActivityCreated
 * draws the audio button, and onResume attaches the presenter to the host activity. The audio
 * button opens a route popup when a Bluetooth route is supported and toggles the speakerphone
 * otherwise. Its look comes from layer alphas on a LayerDrawable background. Mute is kept in a
 * static flag that is reapplied when the call state changes, and a latch blocks repeated hold
 * requests until refreshHoldButton releases it.
 */
package com.ixvolia.android.incallui;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ToggleButton;

import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;

import java.util.HashMap;

/**
 * Fragment that shows the In-Call buttons.
 */
public class CallButtonFragment
        extends InCallFragmentBase
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        PopupMenu.OnDismissListener,
        PopupMenu.OnMenuItemClickListener,
        CallButtonPresenter.CallButtonView {
    private static final String TAG = "InCallUI:CallButtonFragment";

    /**
     * Static, so the value is shared by all instances and outlives any one fragment. The mute
     * click handler writes it, and onInCallStateChanged resets it when the call list is empty or a
     * sole call reaches state 8.
     */
    public static boolean isMuted = false;

    private ImageButton muteButton;
    private ImageButton audioButton;
    private ImageButton holdButton;
    private ToggleButton dialpadButton;
    private ImageButton mergeButton;
    private ImageButton addButton;
    private ImageButton swapButton;
    private ImageButton endButton;
    private ImageButton changeToVideoButton;
    private View cdmaMergeButton;
    private View manageConferenceButton;
    private View extraButtonRow;

    /**
     * Replaced by a new menu on every showAudioPopup2 call. dismissAudioPopup acts only when this
     * is non-null and audioPopupShowing is true.
     */
    private PopupMenu audioPopupMenu;
    /**
     * Set just after the popup is shown and cleared in onDismiss, so it tracks whether the current
     * popup is on screen.
     */
    private boolean audioPopupShowing;

    /**
     * Maps a call id to the last mute flag recorded for it. It is created in onCreate and stays
     * null before then, which is why updateMuteStateForCall checks it for null.
     */
    protected HashMap<Integer, Boolean> callMuteStates;
    /**
     * Hold-click latch. The hold handler clears it when it sends a request and refreshHoldButton
     * sets it again. While it is false, taps on hold are ignored.
     */
    public boolean holdRefreshEnabled = true;
    /**
     * Merge is allowed only when getMaxConferenceUsers() is at least this value. For example, a
     * limit of 2 gives 2 < 3, so merge is disabled and dimmed.
     */
    public int mergeUserThreshold = 3;

    @Override
    public UiCallback getUiCallback() {
        // Returns this fragment, through asUiCallback, as the view the presenter calls back into.
        return asUiCallback();
    }

    @Override
    public CallPresenterBase newPresenter() {
        return createPresenter();
    }

    /**
     * Factory used by newPresenter; a subclass can override it to supply a different presenter.
     */
    public CallButtonPresenter createPresenter() {
        return new CallButtonPresenter();
    }

    @Override
    public CallButtonPresenter getPresenter() {
        // The cast relies on newPresenter having built a CallButtonPresenter, which
        // createPresenter does.
        return (CallButtonPresenter) super.getPresenter();
    }

    public CallButtonPresenter getCallButtonPresenter() {
        return getPresenter();
    }

    public CallButtonPresenter.CallButtonView asUiCallback() {
        return this;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Each onCreate starts with an empty map, so recorded mute states do not carry over to a
        // new instance.
        callMuteStates = new HashMap<Integer, Boolean>();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from getLayoutResId so a subclass can swap it. Each findViewById below
        // expects its id in that layout; a missing id gives null, and the next setOnClickListener
        // call then throws.
        View parent = inflater.inflate(getLayoutResId(), container, false);
        extraButtonRow = parent.findViewById(R.id.extraButtonRow);
        manageConferenceButton = parent.findViewById(R.id.manageConferenceButton);
        manageConferenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPresenter().manageConferenceButtonClicked();
            }
        });

        cdmaMergeButton = parent.findViewById(R.id.cdmaMergeButton);
        cdmaMergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPresenter().mergeClicked();
            }
        });

        // Only END_BUTTON_STYLE 1 replaces the end button's image. With any other value the button
        // keeps the image from the layout.
        if (com.ixvolia.android.services.telephony.common.Call.END_BUTTON_STYLE == 1) {
            endButton = (ImageButton) parent.findViewById(R.id.endButton);
            endButton.setImageResource(R.drawable.ic_lockscreen_decline_activated);
        } else {
            endButton = (ImageButton) parent.findViewById(R.id.endButton);
        }

        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPresenter().endCallClicked();
            }
        });
        // The end button gets a touch listener as well as the click listener; the click still
        // reaches endCallClicked.
        endButton.setOnTouchListener(new ButtonTouchListener());

        muteButton = (ImageButton) parent.findViewById(R.id.muteButton);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The requested state is the inverse of the button's current selection, so an
                // unselected button requests mute true. The static flag is updated at once, before
                // the presenter reports back through setMuteSelected.
                boolean enabled = !((ImageButton) view).isSelected();
                getPresenter().muteClicked(enabled);
                isMuted = enabled;
                InCallLogger.getInstance().debug(TAG, "After mute click. Mute state : " + isMuted);
            }
        });
        audioButton = (ImageButton) parent.findViewById(R.id.audioButton);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAudioButtonClicked();
            }
        });
        holdButton = (ImageButton) parent.findViewById(R.id.holdButton);
        holdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The latch is cleared and the button dimmed to alpha 100 before the request goes
                // out. Further taps are dropped until refreshHoldButton runs. The requested hold
                // state is the inverse of the current selection.
                if (holdRefreshEnabled) {
                    InCallLogger.getInstance().debug(TAG, "mHoldButton clicked");
                    holdRefreshEnabled = false;
                    holdButton.setImageAlpha(100);
                    boolean enabled = !((ImageButton) view).isSelected();
                    getPresenter().holdClicked(enabled);
                }
            }
        });
        // These five buttons share this fragment's onClick, which branches on the view id.
        dialpadButton = (ToggleButton) parent.findViewById(R.id.dialpadButton);
        dialpadButton.setOnClickListener(this);
        addButton = (ImageButton) parent.findViewById(R.id.addButton);
        addButton.setOnClickListener(this);
        mergeButton = (ImageButton) parent.findViewById(R.id.mergeButton);
        mergeButton.setOnClickListener(this);
        swapButton = (ImageButton) parent.findViewById(R.id.swapButton);
        swapButton.setOnClickListener(this);
        changeToVideoButton = (ImageButton) parent.findViewById(R.id.changeToVideoButton);
        changeToVideoButton.setOnClickListener(this);

        return parent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tells the presenter the UI is ready only after the view hierarchy exists.
        getPresenter().setUiReady(true);
    }

    protected int getLayoutResId() {
        return R.layout.call_button_fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // updateAudioButtons reads routes through hasAudioRoute and isAudioRoute rather than from
        // its argument, so the value passed here does not change what is drawn.
        updateAudioButtons(getPresenter().getSupportedAudio());
    }

    @Override
    public void onResume() {
        // The presenter is attached to the activity before super.onResume runs.
        attachPresenterToActivity();
        super.onResume();
    }

    protected void attachPresenterToActivity() {
        if (getPresenter() != null) {
            getPresenter().attachActivity(getActivity());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void onClick(View view) {
        // Branches on the view id. A ToggleButton has already flipped its checked state when its
        // click is delivered, so isChecked gives the new dialpad state.
        int id = view.getId();
        InCallLogger.getInstance().debug(TAG, "onClick(View " + view + ", id " + id + ")...");

        if (id == R.id.addButton) {
            getPresenter().addCallClicked(getActivity());
        } else if (id == R.id.mergeButton) {
            getPresenter().mergeClicked();
        } else if (id == R.id.swapButton) {
            getPresenter().swapClicked();
        } else if (id == R.id.dialpadButton) {
            getPresenter().showDialpadClicked(dialpadButton.isChecked());
        } else if (id == R.id.changeToVideoButton) {
            getPresenter().changeToVideoClicked();
        } else {
            InCallLogger.getInstance().warn(TAG, "onClick: unexpected");
        }
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        // The fragment's view must exist here, because getView() returns null before onCreateView
        // and after the view is destroyed. The whole fragment is made visible if it was hidden.
        View parentObj = getView();
        if (View.VISIBLE != parentObj.getVisibility()){
            parentObj.setVisibility(View.VISIBLE);
        }
        endButton.setEnabled(enabled);
        muteButton.setEnabled(enabled);
        audioButton.setEnabled(enabled);
        dialpadButton.setEnabled(enabled);
        // Merge ignores enabled and depends only on the conference limit. For example, a limit of
        // 5 is at least 3, so merge is enabled even when enabled is false.
        if (InCallLogger.getInstance().getMaxConferenceUsers() < mergeUserThreshold) {
            InCallLogger.getInstance().warn(TAG,
                    "confUsers: " + InCallLogger.getInstance().getMaxConferenceUsers());
            mergeButton.setEnabled(false);
            mergeButton.setImageAlpha(100);
        } else {
            mergeButton.setEnabled(true);
            mergeButton.setImageAlpha(255);
        }
        addButton.setEnabled(enabled);
        swapButton.setEnabled(enabled);
    }

    @Override
    public void setMuteSelected(boolean selected) {
        // Also records the state for a call through updateMuteStateForCall.
        muteButton.setSelected(selected);
        updateMuteStateForCall(selected);
    }

    @Override
    public void enableVideoCallingIcon2(boolean enable) {
        InCallLogger.getInstance().warn(TAG, "enableVideoCallingIcon() =>" + enable);
        // enable is forced to true while swap is visible or hold is selected. For example, with
        // hold selected, a call with false still takes the first branch.
        if (swapButton.getVisibility() == View.VISIBLE ||
                holdButton.isSelected()) {
            enable = true;
        }
        if (enable) {
            // The enable ? false : true pattern in this method always passes the negation of
            // enable, which is true here. So in this branch only the video button is disabled and
            // dimmed to alpha 100.
            changeToVideoButton.setEnabled(enable ? false : true);
            changeToVideoButton.setImageAlpha(100);
        } else {
            // The false branch clears the presenter's incoming-video flag, then enables and fully
            // shows the audio, mute, add, hold and video buttons.
            InCallPresenter.getInstance().setIncomingVideoCall(false);
            audioButton.setEnabled(enable ? false : true);
            audioButton.setImageAlpha(255);
            muteButton.setEnabled(enable ? false : true);
            muteButton.setImageAlpha(255);
            addButton.setEnabled(enable ? false : true);
            addButton.setImageAlpha(255);
            holdButton.setEnabled(enable ? false : true);
            holdButton.setImageAlpha(255);
            changeToVideoButton.setEnabled(enable ? false : true);
            changeToVideoButton.setImageAlpha(255);
        }
    }

    @Override
    public void refreshHoldButton(boolean enabled) {
        InCallLogger.getInstance().debug(TAG, "mHoldButton localHoldButtonRefresh()");
        // Releases the hold latch and restores full alpha. The button is disabled only when
        // enabled is false; otherwise its enabled state is left unchanged.
        holdRefreshEnabled = true;
        if (!enabled) {
            setHoldEnabled(enabled);
        }
        holdButton.setImageAlpha(255);
    }

    @Override
    public void setMuteEnabled(boolean enabled) {
        muteButton.setEnabled(enabled);
    }

    @Override
    public void setHoldSelected(boolean enabled) {
        InCallLogger.getInstance().debug(TAG, "mHoldButton setHold" + enabled);
        holdButton.setSelected(enabled);
    }

    @Override
    public void setHoldVisible(boolean enabled) {
        holdButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setHoldEnabled(boolean enabled) {
        InCallLogger.getInstance().debug(TAG, "mHoldButton enableHold ==> " + enabled
                + " mHoldRefresh =>" + holdRefreshEnabled);
        holdButton.setEnabled(enabled);
    }

    @Override
    public void setMergeVisible(boolean enabled) {
        InCallLogger.getInstance().debug(TAG, "showMerge(+" + (enabled ? View.VISIBLE : View.GONE)
                + ")");
        mergeButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSwapVisible(boolean enabled) {
        // When swap was already visible, the visibility change is followed by
        // enableVideoCallingIcon2(false). If swap stays visible, that call is forced to true and
        // disables the video button. If swap becomes GONE and hold is not selected, it re-enables
        // the call buttons instead.
        if (swapButton.getVisibility() == View.VISIBLE) {
            swapButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
            enableVideoCallingIcon2(false);
        } else {
            swapButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setAddCallVisible(boolean enabled) {
        InCallLogger.getInstance().debug(TAG, "showAddCall(+" + enabled + ")");
        addButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setAddCallEnabled(boolean enabled) {
        InCallLogger.getInstance().debug(TAG, "enableAddCall(+" + enabled + ")");
        addButton.setEnabled(enabled);
    }

    @Override
    public void setMergeEnabled(boolean enabled) {
        InCallLogger.getInstance().debug(TAG, "enableMergeCall(+" + enabled + ")");
        mergeButton.setEnabled(enabled);
    }

    /**
     * Updates the audio button so it reflects the current audio state.
     */
    @Override
    public void onAudioStateRefresh(int audioState) {
        // Both refresh paths redraw from the presenter's state and close any open popup, so a
        // route change while the popup is open also closes the popup.
        updateAudioButtons(getPresenter().getSupportedAudio());
        dismissAudioPopup();
    }

    @Override
    public void onAudioRouteChanged(int audioState) {
        updateAudioButtons(audioState);
        dismissAudioPopup();
    }

    /**
     * Refreshes the "Audio" button state based on the current AudioState.
     *
     * This method will update both the icon *and* the enabledness
     * of the "Audio" button.
     */
    protected void updateAudioButtons(int audioState) {
        // One of three modes is chosen in this order: Bluetooth route popup, then speaker toggle,
        // then disabled.
        final boolean bluetoothSupported = hasAudioRoute(AudioMode.BLUETOOTH);
        final boolean speakerSupported = hasAudioRoute(AudioMode.SPEAKER);

        boolean showMoreIndicator = false;
        boolean showBluetoothIcon = false;
        boolean showSpeakerphoneOnIcon = false;
        boolean showSpeakerphoneOffIcon = false;
        boolean showHandsetIcon = false;

        final boolean audioButtonEnabled;
        final boolean audioButtonChecked;
        // The background is a layer list; each layer is shown or hidden through its alpha.
        final int compoundBackgroundItemAlpha;

        if (bluetoothSupported) {
            // ---- Bluetooth is available on this device. ----
            InCallLogger.getInstance().debug(TAG, "updateAudioButtons - popup menu mode");

            audioButtonEnabled = true;
            audioButtonChecked = false;
            // The audio button is NOT a toggle in this state, so its background is hidden.
            compoundBackgroundItemAlpha = 0;

            // Update desired layers:
            showMoreIndicator = true;

            // Only one icon shows the current audio route.
            if (isAudioRoute(AudioMode.BLUETOOTH)) {
                showBluetoothIcon = true;
            } else if (isAudioRoute(AudioMode.SPEAKER)) {
                showSpeakerphoneOnIcon = true;
            } else {
                showHandsetIcon = true;
            }
        } else if (speakerSupported) {
            // ---- Speaker is available as an audio route but Bluetooth is not supported. ----
            InCallLogger.getInstance().debug(TAG, "updateAudioButtons - speaker toggle mode");

            audioButtonEnabled = true;
            // Both this and the icon below follow whether the current mode equals SPEAKER, so the
            // checked state and the on icon agree.
            audioButtonChecked = isAudioRoute(AudioMode.SPEAKER);
            // The audio button *is* a toggle in this state, and indicates the
            // current state of the speakerphone.
            compoundBackgroundItemAlpha = 255;

            // Update desired layers:
            showSpeakerphoneOnIcon = isAudioRoute(AudioMode.SPEAKER);
            // Exactly one of the two speakerphone icons is shown in this mode.
            showSpeakerphoneOffIcon = !showSpeakerphoneOnIcon;
        } else {
            // ---- Speakerphone not supported ----
            InCallLogger.getInstance().debug(TAG, "updateAudioButtons - disabled...");

            // The audio button is a toggle in this state, but that's not
            // relevant since it's always disabled.
            audioButtonEnabled = false;
            audioButtonChecked = false;
            compoundBackgroundItemAlpha = 255;

            // Update desired layers:
            showSpeakerphoneOffIcon = true;
        }
        InCallLogger.getInstance().verbose(TAG, "audioButtonEnabled: " + audioButtonEnabled);
        InCallLogger.getInstance().verbose(TAG, "audioButtonChecked: " + audioButtonChecked);
        InCallLogger.getInstance().verbose(TAG, "showMoreIndicator: " + showMoreIndicator);
        InCallLogger.getInstance().verbose(TAG, "showBluetoothIcon: " + showBluetoothIcon);
        InCallLogger.getInstance().verbose(TAG,
                "showSpeakerphoneOnIcon: " + showSpeakerphoneOnIcon);
        InCallLogger.getInstance().verbose(TAG,
                "showSpeakerphoneOffIcon: " + showSpeakerphoneOffIcon);
        InCallLogger.getInstance().verbose(TAG, "showHandsetIcon: " + showHandsetIcon);

        audioButton.setEnabled(audioButtonEnabled);
        audioButton.setSelected(audioButtonChecked);

        // The cast and lookups expect the audio button's background to be a layer list containing
        // all six layer ids. Any other drawable throws ClassCastException, and a missing id leaves
        // a null layer.
        LayerDrawable layers = (LayerDrawable) audioButton.getBackground();
        InCallLogger.getInstance().debug(TAG, "'layers' drawable: " + layers);
        // Alpha 255 makes a layer fully visible and 0 hides it, so each layer below is either
        // fully on or fully off.
        layers.findDrawableByLayerId(R.id.compoundBackgroundItem).setAlpha(
                compoundBackgroundItemAlpha);
        layers.findDrawableByLayerId(R.id.moreIndicatorItem).setAlpha(
                showMoreIndicator ? 255 : 0);
        layers.findDrawableByLayerId(R.id.bluetoothItem).setAlpha(
                showBluetoothIcon ? 255 : 0);
        layers.findDrawableByLayerId(R.id.handsetItem).setAlpha(
                showHandsetIcon ? 255 : 0);
        layers.findDrawableByLayerId(R.id.speakerphoneOnItem).setAlpha(
                showSpeakerphoneOnIcon ? 255 : 0);
        layers.findDrawableByLayerId(R.id.speakerphoneOffItem).setAlpha(
                showSpeakerphoneOffIcon ? 255 : 0);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        InCallLogger.getInstance().debug(TAG, "- onMenuItemClick: " + item);
        InCallLogger.getInstance().debug(TAG, "  id: " + item.getItemId());
        InCallLogger.getInstance().debug(TAG, "  title: '" + item.getTitle() + "'");

        // Earpiece is the fallback. An unknown item id is logged as an error and still selects
        // earpiece.
        int mode = AudioMode.EARPIECE;

        final int itemId = item.getItemId();
        if (itemId == R.id.audio_mode_speaker) {
            mode = AudioMode.SPEAKER;
        } else if ((itemId == R.id.audio_mode_earpiece)
                || (itemId == R.id.audio_mode_wired_headset)) {
            // Both "earpiece" and "wired headset" select the earpiece route.
            mode = AudioMode.EARPIECE;
        } else if (itemId == R.id.audio_mode_bluetooth) {
            mode = AudioMode.BLUETOOTH;
        } else {
            InCallLogger.getInstance().error(TAG,
                    "onMenuItemClick:  unexpected View ID " + item.getItemId()
                    + " (MenuItem = '" + item + "')");
            mode = AudioMode.EARPIECE;
        }

        getPresenter().setAudioMode(mode);
        // Returning true marks the menu click as handled.
        return true;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        InCallLogger.getInstance().debug(TAG, "- onDismiss: " + menu);
        // Once this is cleared, dismissAudioPopup leaves the menu alone.
        audioPopupShowing = false;
    }

    private void onAudioButtonClicked() {
        InCallLogger.getInstance().debug(TAG, "onAudioButtonClicked: " + AudioMode
                .audioModeToString(getPresenter().getSupportedAudio()));
        // Uses the same Bluetooth test as updateAudioButtons, so a click matches what is drawn: a
        // popup in Bluetooth mode, a speaker toggle otherwise.
        if (hasAudioRoute(AudioMode.BLUETOOTH)) {
            showAudioPopup2();
        } else {
            getPresenter().toggleSpeakerphone();
        }
    }

    /**
     * Dismisses the audio popup.
     */
    public void dismissAudioPopup() {
        // Safe to call even if the popup is already dismissed, and we don't
        // have to point it to null if we dismiss.
        if ((audioPopupMenu != null) && audioPopupShowing) {
            // Reached only while a popup is marked as showing; the menu reference is kept
            // afterwards.
            audioPopupMenu.dismiss();
        }
    }

    private boolean hasAudioRoute(int audioRoute) {
        // True only when every bit of audioRoute is set in the supported mask. For example, a mask
        // with bits 2 and 4 set and a route of 4 gives (6 & 4) == 4, which is true.
        return (audioRoute == (getPresenter().getSupportedAudio() & audioRoute));
    }

    protected boolean isAudioRoute(int audioRoute) {
        // Compares the route with the presenter's current mode by exact equality.
        return (audioRoute == getPresenter().getAudioMode());
    }

    @Override
    public void setDialpadChecked(boolean checked, boolean fromUI) {
        // Sets the toggle, and when the host is an InCallActivity also shows or hides its dialpad.
        // fromUI is not used.
        dialpadButton.setChecked(checked);
        if (getActivity() != null && getActivity() instanceof InCallActivity) {
            ((InCallActivity) getActivity()).showDialpad(checked, false);
        }
    }

    public boolean isDialpadShowing() {
        // Returns false while detached or when hosted by any activity other than InCallActivity.
        if (getActivity() == null) {
            return false;
        }
        if (!(getActivity() instanceof InCallActivity)) {
            return false;
        }
        return ((InCallActivity) getActivity()).isDialpadVisible();
    }

    @Override
    public void onDialpadToggled(boolean dialpadVisible) {
        if (getActivity() != null && getActivity() instanceof InCallActivity) {
            ((InCallActivity) getActivity()).updateDialpadVisibility(dialpadVisible);
        }
    }

    private void showAudioPopup2() {
        InCallLogger.getInstance().debug(TAG, "showAudioPopup()...");

        // A new PopupMenu anchored to the audio button is built on each call. The two listener
        // registrations send selections to onMenuItemClick and dismissal to onDismiss.
        audioPopupMenu = new PopupMenu(getView().getContext(), audioButton);
        audioPopupMenu.getMenuInflater().inflate(R.menu.incall_audio_mode_menu,
                audioPopupMenu.getMenu());
        audioPopupMenu.setOnMenuItemClickListener(this);
        audioPopupMenu.setOnDismissListener(this);

        final Menu menu = audioPopupMenu.getMenu();

        final MenuItem speakerItem = menu.findItem(R.id.audio_mode_speaker);

        // An unsupported speaker route leaves the item visible but disabled.
        speakerItem.setEnabled(hasAudioRoute(AudioMode.SPEAKER));

        // Update the "wired headset" menu item.
        final MenuItem earpieceItem = menu.findItem(R.id.audio_mode_earpiece);
        final MenuItem wiredHeadsetItem = menu.findItem(R.id.audio_mode_wired_headset);

        final boolean wiredHeadsetAvailable = hasAudioRoute(AudioMode.WIRED_HEADSET);
        // Exactly one of earpiece and wired headset is visible and enabled, depending on whether
        // the wired headset route is supported.
        earpieceItem.setVisible(!wiredHeadsetAvailable);
        earpieceItem.setEnabled(!wiredHeadsetAvailable);
        wiredHeadsetItem.setVisible(wiredHeadsetAvailable);
        wiredHeadsetItem.setEnabled(wiredHeadsetAvailable);

        final MenuItem bluetoothItem = menu.findItem(R.id.audio_mode_bluetooth);
        //Determine the desired enabledness of the "Bluetooth" menu item
        //based on our current AudioState.
        bluetoothItem.setEnabled(hasAudioRoute(AudioMode.BLUETOOTH));

        audioPopupMenu.show();

        // Keep track of the popup menu so it can be dismissed later.
        audioPopupShowing = true;
    }

    @Override
    public void onInCallStateChanged(InCallPresenter.InCallState inCallState, CallList callList) {
        // The call to act on is the only call when there is one. With several, it is the incoming
        // or outgoing call for those states, and getCallToDisplay otherwise.
        int numberOfCalls = callList.getCallCount();

        InCallLogger.getInstance().warn(TAG, "numberOfCalls : " + numberOfCalls + " muteState : "
                + isMuted);
        if (numberOfCalls == 0) {
            InCallLogger.getInstance().warn(TAG,
                    "setCallState(): Illegal state, number of calls in CallList = 0");
            // An empty list resets the static mute flag and stops.
            isMuted = false;
            return;
        }

        Call call;
        if (numberOfCalls == 1) {
            call = callList.getFirstCall();
        } else {
            InCallLogger.getInstance().warn(TAG, "inCallState : " + inCallState);
            if (inCallState == InCallPresenter.InCallState.INCOMING) {
                call = callList.getIncomingCall();
                // For an incoming call alongside others, the stored mute flag is shown again, and
                // the local hold, remote hold and incoming-video flags in InCallPresenter are
                // cleared.
                setMuteSelected(isMuted);
                InCallPresenter.getInstance().setLocalHold(false);
                InCallPresenter.getInstance().setRemoteHold(false);
                InCallPresenter.getInstance().setIncomingVideoCall(false);
                InCallPresenter.getInstance().setLocalHold(false);
            } else if (inCallState == InCallPresenter.InCallState.OUTGOING) {
                call = callList.getOutgoingCall();
                setMuteSelected(isMuted);
                // While dialing out alongside other calls, mute shows the stored flag but cannot
                // be pressed.
                setMuteEnabled(false);
            } else {
                call = CallPresenterBase.getCallToDisplay(callList, null, false);
            }
        }

        // A null call stops the method before any button changes.
        if (call == null) {
            InCallLogger.getInstance().warn(TAG,
                    "setCallState(): can't find call to display");
            return;
        }
        int callState = call.getState();
        InCallLogger.getInstance().warn(TAG, "state : " + callState);

        // In state 2, an incoming-video flag disables audio, hold, mute and add and notifies
        // InCallPresenter. The stored mute flag is then sent back to the presenter and shown
        // again, and mute becomes clickable.
        if (callState == 2) {

            if (InCallPresenter.getInstance().isIncomingVideoCall()) {
                audioButton.setEnabled(false);
                holdButton.setEnabled(false);
                muteButton.setEnabled(false);
                addButton.setEnabled(false);
                InCallPresenter.getInstance().notifyVisibilityChanged(true);
            }

            if (call != null) {
                InCallLogger.getInstance().debug(TAG, "state : " + call.getState()
                        + " and muteState : " + isMuted);
                getPresenter().muteClicked(isMuted);
            }
            setMuteSelected(isMuted);
            if (muteButton != null) {
                muteButton.setClickable(true);
            }
        } else if (callState == 5) {
            // State 5 clears the mute selection and disables mute, but leaves the static flag
            // unchanged.
            setMuteSelected(false);
            setMuteEnabled(false);
        } else if (callState == 9 &&
                call.getSubState() == Call.State.BUSY) {
            //When remote end rejects the call, BUSY scenario is covered here.
            dialpadButton.setEnabled(false);
            // Only the end button stays enabled, and the hold and video flags in InCallPresenter
            // are cleared.
            audioButton.setEnabled(false);
            muteButton.setEnabled(false);
            holdButton.setEnabled(false);
            addButton.setEnabled(false);
            endButton.setEnabled(true);
            InCallPresenter.getInstance().setLocalHold(false);
            InCallPresenter.getInstance().setRemoteHold(false);
            InCallPresenter.getInstance().setIncomingVideoCall(false);
            InCallPresenter.getInstance().setLocalHold(false);
        } else if (numberOfCalls == 1 && callState == 8) {
            //To handle the reset mute state case:
            //When state is Disconnecting and numberOfCalls is 1 (Call is hangup)
            InCallLogger.getInstance().debug(TAG,
                    "Call state is Disconnecting and number of call is 1 so reseting mute state");
            // The reset happens only when the state-8 call is the sole call.
            isMuted = false;
            setMuteSelected(isMuted);
        }
    }

    protected void updateMuteStateForCall(boolean muteState) {
        InCallLogger.getInstance().debug(TAG,
                "CallButtonFragment updateMuteStateForCall called");
        // Looks up the call with id 1 in the CallList singleton, not the call chosen in
        // onInCallStateChanged. Nothing is recorded when there is no such call or before onCreate
        // has built the map.
        Call call = CallList.getInstance().getCallById(1);
        if (call != null && callMuteStates != null) {
            InCallLogger.getInstance().debug(TAG, "CallButtonFragment isMuted: "
                    + muteState + " callId from list: "
                    + callMuteStates.get(call.getCallId()) + " callid: " + call.getCallId() +
                    " mute state list has callId: " + callMuteStates.containsKey(call.getCallId()));
            // containsKey is checked first, so the Boolean from get is unboxed only for an
            // existing entry. A new id or a changed state is written, and an unchanged state is
            // skipped.
            if (!callMuteStates.containsKey(call.getCallId())
                    || muteState != callMuteStates.get(call.getCallId())) {
                InCallLogger.getInstance().debug(TAG, "CallButtonFragment isMuted: " + muteState);
                callMuteStates.put(call.getCallId(), muteState);
            }
        }
    }

    @Override
    public void setAudioRoute(int audioRoute) {
        ((InCallActivity) getActivity()).setAudioRoute(audioRoute);
    }

    /**
     * Empty; this call has no effect on the buttons.
     */
    @Override
    public void setBluetoothEnabled(boolean enabled) {

    }

    /**
     * Empty; this call has no effect on the buttons.
     */
    @Override
    public void setSpeakerEnabled(boolean enabled) {

    }

    /**
     * Empty; this call has no effect on the buttons.
     */
    @Override
    public void setPauseVisible(boolean visible) {

    }

    @Override
    public void setChangeToVideoVisible(boolean visible) {
        InCallLogger.getInstance().debug(TAG, "showChangeToVideoButton isVideoEnabled() ==>" +
                InCallLogger.getInstance().isVideoEcallEnabled() + "showChangeToVideoButton(+"
                + visible + ")");
        // The visible argument is not used; the video button is shown only when
        // InCallLogger.isVideoEcallEnabled() is true.
        if (InCallLogger.getInstance().isVideoEcallEnabled()) {
            changeToVideoButton.setVisibility(View.VISIBLE);
        } else {
            changeToVideoButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setRecordVisible(boolean visible) {

    }

    @Override
    public void setUpgradeVisible(boolean visible) {

    }

    @Override
    public Context getContext() {
        // Returns the host activity, which is null while the fragment is detached.
        return getActivity();
    }

    @Override
    public void enableButtonsForCall(boolean enabled) {

        // Unlike setControlsEnabled, this covers hold but not the end button and does not force
        // the fragment visible. When the conference limit allows it, merge follows enabled here,
        // whereas setControlsEnabled always enables it.
        muteButton.setEnabled(enabled);
        audioButton.setEnabled(enabled);
        holdButton.setEnabled(enabled);
        dialpadButton.setEnabled(enabled);
        if (InCallLogger.getInstance().getMaxConferenceUsers() < mergeUserThreshold) {
            InCallLogger.getInstance().warn(TAG,
                    "confUsers: " + InCallLogger.getInstance().getMaxConferenceUsers());
            mergeButton.setEnabled(false);
            mergeButton.setImageAlpha(100);
        } else {
            mergeButton.setEnabled(enabled);
            mergeButton.setImageAlpha(255);
        }
        addButton.setEnabled(enabled);
        swapButton.setEnabled(enabled);
    }
}
