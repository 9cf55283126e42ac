/*
 * Shows the primary call and follows InCallPresenter's state itself, registering once the activity
 * exists and unregistering when the view is destroyed. On each change it picks the call to show,
 * fills in the name, number, photo, type label and state label, and runs a one-second timer for
 * elapsed time while that call is active. The end-call button and a tap on a conference's card act
 * on the shown call by id. Skins change the layout, pictures and drawing by overriding the
 * protected methods.
 */
package com.ixvolia.android.incallui;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvolia.android.callhelpers.FloatingActionButtonController;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.InCallLayouts;

/**
 * The call card the skins extend: who is on the line, the call state and how long the call has
 * lasted. It follows InCallPresenter's state itself.
 */
public class CallCardFragment extends Fragment implements InCallPresenter.StateListener {

    protected TextView nameView;
    protected TextView numberView;
    protected TextView callStateLabelView;
    protected TextView callTypeLabelView;
    protected TextView elapsedTimeView;
    protected ImageView photoView;

    private FloatingActionButtonController endCallButtonController;
    /**
     * The id of the call on the card; the end button, the card tap and the timer all look the call
     * up by it, so none of them hold a Call object.
     */
    private int primaryCallId = -1;
    /**
     * Each tick redraws the elapsed time; onStateChanged starts and cancels it, and onDestroyView
     * cancels it.
     */
    private final RepeatingTimer callTimer = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            updateCallTime();
        }
    });

    protected int getLayoutResId() {
        return R.layout.ixvolia_call_card;
    }

    protected int getUnknownPictureResId() {
        return InCallLayouts.getUnknownPictureRes();
    }

    /** The picture of a conference: the skin's conference picture. */
    protected Drawable getPhotoDrawable(boolean didLoadPhoto) {
        return getResources().getDrawable(InCallLayouts.getConferencePictureRes());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any of these views may be missing from a skin's layout; every later use checks for null.
        nameView = (TextView) view.findViewById(R.id.name);
        numberView = (TextView) view.findViewById(R.id.phoneNumber);
        callStateLabelView = (TextView) view.findViewById(R.id.callStateLabel);
        callTypeLabelView = (TextView) view.findViewById(R.id.callTypeLabel);
        elapsedTimeView = (TextView) view.findViewById(R.id.elapsedTime);
        photoView = (ImageView) view.findViewById(R.id.photo);
        View endCallButton = view.findViewById(R.id.floating_end_call_action_button);
        // The floating end-call button is optional, and without it endCallButtonController stays
        // null.
        if (endCallButton != null) {
            endCallButtonController = new FloatingActionButtonController(getActivity(),
                    view.findViewById(R.id.floating_end_call_action_button_container), endCallButton);
            endCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ends the call on the card at the moment of the tap.
                    CallCommandClient.getInstance().disconnectCall(primaryCallId);
                }
            });
        }
        // A conference's card opens the conference manager.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Call call = CallList.getInstance().getCallById(primaryCallId);
                if (call != null && call.isConferenceCall() && getActivity() instanceof InCallActivity) {
                    ((InCallActivity) getActivity()).showConferenceCallManager();
                }
            }
        });
    }

    /** Starts following the calls once the skin has bound its own views too. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InCallPresenter.getInstance().addStateListener(this);
        onStateChanged(null, InCallPresenter.getInstance().getState(), CallList.getInstance());
    }

    @Override
    public void onDestroyView() {
        // Unregistering and cancelling the timer before the views go away keeps later callbacks
        // and ticks from touching destroyed views.
        InCallPresenter.getInstance().removeStateListener(this);
        callTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onStateChanged(InCallPresenter.InCallState oldState,
            InCallPresenter.InCallState newState, CallList callList) {
        if (getView() == null || callList == null) {
            return;
        }
        // A ringing call comes first, then an outgoing one, then whatever CallPresenterBase picks
        // from the remaining calls.
        Call call = callList.getIncomingCall();
        if (call == null) {
            call = callList.getOutgoingCall();
        }
        if (call == null) {
            call = CallPresenterBase.getCallToDisplay(callList, null, false);
        }
        if (endCallButtonController != null) {
            // The end button is hidden while a call rings and when there is no call.
            endCallButtonController.setVisible(call != null && newState != InCallPresenter.InCallState.INCOMING);
        }
        // With no call left the timer is stopped and the card keeps its last content.
        if (call == null) {
            callTimer.cancel();
            return;
        }
        primaryCallId = call.getCallId();
        ContactInfoCache.ContactEntry entry = ContactInfoCache.getInstance(getActivity()).findInfo(call);
        // A conference shows the conference title instead of a contact name.
        String name = call.isConferenceCall()
                ? getString(R.string.card_title_conf_call) : entry.name;
        // Without a name the number takes the name's place and the separate number line is hidden.
        boolean nameIsNumber = TextUtils.isEmpty(name);
        // Any presentation other than allowed shows the private-number text instead of the real
        // number.
        String number = call.getNumberPresentation() == Call.PRESENTATION_ALLOWED
                ? call.getNumber() : getString(R.string.private_num);
        // A conference uses the skin's conference picture; any other call uses the contact's
        // photo, which may be null.
        setCallerInfo(number, nameIsNumber ? number : name, nameIsNumber, entry.label,
                call.isConferenceCall() ? getPhotoDrawable(false) : entry.photo, false, false, true);
        setCallTypeLabel(true, "");
        updateCallState(call.getState(), call.getDisconnectCause().ordinal(), call.getSubState(),
                null, call.getState() == Call.State.ONHOLD, name, entry.photo, entry.label,
                call.getCallId());
        // The timer runs only while the call is active and has a connect time, ticking every
        // second; held, dialing and ended calls stop it.
        if (call.getState() == Call.State.ACTIVE && call.getConnectTime() != null) {
            callTimer.start(DateUtils.SECOND_IN_MILLIS);
        } else {
            callTimer.cancel();
        }
    }

    private void updateCallTime() {
        // The call is looked up again on each tick, so a call that has disappeared just skips the
        // update.
        Call call = CallList.getInstance().getCallById(primaryCallId);
        if (elapsedTimeView == null || call == null || call.getConnectTime() == null) {
            return;
        }
        // The connect time is in milliseconds, so a call connected 65,000 ms ago gives 65 seconds,
        // shown as one minute and five seconds.
        long duration = System.currentTimeMillis() - call.getConnectTime();
        elapsedTimeView.setVisibility(View.VISIBLE);
        elapsedTimeView.setText(DateUtils.formatElapsedTime(duration / 1000));
    }

    public void setCallerInfo(String number, String name, boolean nameIsNumber, String label,
            Drawable photo, boolean isSipCall, boolean isVtCall, boolean isWifiCall) {
        if (nameView != null) {
            nameView.setText(name);
        }
        if (numberView != null) {
            // The number line is cleared and hidden when the number is already shown as the name.
            numberView.setText(nameIsNumber ? null : number);
            numberView.setVisibility(nameIsNumber ? View.GONE : View.VISIBLE);
        }
        setPrimaryImage(photo);
        // setPrimaryImage ignores null, so a missing photo is replaced here by the skin's
        // unknown-caller picture.
        if (photo == null && photoView != null) {
            photoView.setImageResource(getUnknownPictureResId());
        }
    }

    public void setCallTypeLabel(boolean show, String callTypeLabel) {
        if (callTypeLabelView == null) {
            return;
        }
        if (show) {
            // The label is the app's title for tag 106, else the resource string, followed by the
            // given text; trim drops the trailing space when that text is empty.
            callTypeLabelView.setText((getCustomString(106, R.string.incall_type_wifi_call) + " "
                    + callTypeLabel).trim());
            callTypeLabelView.setVisibility(View.VISIBLE);
        } else {
            callTypeLabelView.setVisibility(View.GONE);
        }
    }

    public void updateCallState(int callState, int cause, int subState, Call.Details cm,
            boolean callHeldByHost, String callerInfo, Drawable drawable, String phoneLabel,
            int callId) {
        if (callStateLabelView != null) {
            // Only callState is read here.
            callStateLabelView.setText(getCallStateLabel(callState));
        }
    }

    /** The title of a call state, as the app names it (tags 101 to 110). */
    protected String getCallStateLabel(int callState) {
        switch (callState) {
            case Call.State.DIALING:
            case Call.State.REDIALING:
                // The tag is passed with resource 0, so when the app has no title for it there is
                // no fallback and the label gets whatever getCallTitle returned.
                return getCustomString(101, 0);
            case Call.State.INCOMING:
            case Call.State.CALL_WAITING:
                return getCustomString(102, 0);
            case Call.State.DISCONNECTED:
                return getCustomString(103, 0);
            case Call.State.DISCONNECTING:
                return getCustomString(104, 0);
            case Call.State.ONHOLD:
                return getCustomString(110, 0);
            case Call.State.ACTIVE:
                return getCustomString(109, 0);
            default:
                return "";
        }
    }

    /** The app's string for a tag; the given resource when the app has none. */
    protected String getCustomString(int tag, int resId) {
        // The app's title comes first; the resource string is used only when that title is empty
        // and a resource was given.
        String title = InCallLogger.getInstance().getCallTitle(tag, getActivity());
        if (TextUtils.isEmpty(title) && resId != 0) {
            title = getString(resId);
        }
        return title;
    }

    public void setPrimaryImage(Drawable image) {
        // A null image or a missing photo view leaves the current picture in place.
        if (image != null && photoView != null) {
            setDrawableToImageView(photoView, image);
        }
    }

    protected void setDrawableToImageView(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }
}
