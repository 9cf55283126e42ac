/*
 * Call card for the in-call screen that keeps the base fragment's behaviour and adds banner
 * colours, two animations and a hold button on top of it. onViewCreated binds the extra views, so
 * every other method depends on it having run first. updateCallState drives most of the work: it
 * calls the base method, colours the banner by the numeric state, starts the three-dots and waves
 * animations in states 3, 4 and 5, and stops them in every other state. setCallerInfo records
 * activeCallId, which setPrimaryImage later uses to stop the waves once the cached contact has a
 * real picture.
 */
package com.ixvolia.custom.samui;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvolia.android.incallui.Animations;
import com.ixvolia.android.incallui.CallCardFragment;
import com.ixvolia.android.incallui.CallCommandClient;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.ContactInfoCache;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.R;
import com.ixvolia.custom.InCallLayouts;
import com.ixvolia.android.services.telephony.common.Call;

public class SS_CallCardFragment extends CallCardFragment {

    private RelativeLayout primaryCallBanner;
    private ImageView photo;
    private ImageView waves;
    /**
     * Set only while a waves animation is running; stopWavesAnimation clears it, so null means
     * there is nothing to stop.
     */
    AnimationDrawable wavesAnimation;
    private ImageView threeDots;
    private LinearLayout holdButton;
    private TextView holdText;

    /**
     * Id of the incoming or outgoing call seen by setCallerInfo; it stays -1 until such a call is
     * seen, and setPrimaryImage skips its picture check while it is -1.
     */
    private int activeCallId = -1;

    @Override
    protected int getLayoutResId() {
        return R.layout.ss_call_card;
    }

    @Override
    protected int getUnknownPictureResId() {
        return R.drawable.ss_picture_unknown;
    }

    @Override
    protected Drawable getPhotoDrawable(boolean didLoadPhoto) {
        // Ignores didLoadPhoto and returns the picture chosen by InCallLayouts; updateCallState
        // calls it only for conference calls. Resources come from getView(), so the view must
        // already exist.
        return getView().getResources().getDrawable(InCallLayouts.getConferencePictureRes());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Base setup runs first. The lookups below assume the ss_call_card layout holds each of
        // these ids; otherwise later calls fail on null views.
        super.onViewCreated(view, savedInstanceState);
        primaryCallBanner = (RelativeLayout) view.findViewById(R.id.primary_call_banner);
        photo = (ImageView) view.findViewById(R.id.photo);
        waves = (ImageView) view.findViewById(R.id.waves);
        threeDots = (ImageView) view.findViewById(R.id.threeDots);
        holdButton = (LinearLayout) view.findViewById(R.id.holdButton);
        holdText = (TextView) view.findViewById(R.id.holdText);
    }

    @Override
    public void setCallerInfo(String number, String name, boolean nameIsNumber, String label,
            Drawable photo, boolean isSipCall, boolean isVtCall, boolean isWifiCall) {
        // A picture is filled in only when the caller supplied none, and the incoming call is
        // checked before the outgoing one.
        if (photo == null) {
            Call oldPhone = CallList.getInstance().getIncomingCall();
            if (oldPhone == null) oldPhone = CallList.getInstance().getOutgoingCall();
            if (oldPhone != null) {
                // Recorded even when the number check below does not match.
                activeCallId = oldPhone.getCallId();
                if (number != null) {
                    // Separators are stripped before the comparison, so 555-0100 becomes 5550100
                    // and matches only a call number stored in that same form.
                    String callerNumber = PhoneNumberUtils.stripSeparators(number);
                    if (callerNumber != null && callerNumber.equals(oldPhone.getNumber())) {
                        photo = getResources().getDrawable(R.drawable.ss_picture_unknown_incoming);
                    }
                }
            }
        }
        super.setCallerInfo(number, name, nameIsNumber, label, photo, isSipCall, isVtCall, isWifiCall);
    }

    @Override
    public void setCallTypeLabel(boolean show, String callTypeLabel) {
        if (show) {
            // Fades in only when the label is not already visible, so repeated updates do not
            // restart the fade.
            if (callTypeLabelView.getVisibility() != View.VISIBLE) {
                Animations.Fade.fadeIn(callTypeLabelView);
            }
            // Whenever callMode is not 1, the label gets the custom string, then a space, in front
            // of it; a label X becomes that prefix, a space and X.
            if (Call.callMode != 1) {
                callTypeLabel = getCustomString(106, R.string.incall_type_wifi_call) + " " + callTypeLabel;
            }
            callTypeLabelView.setText(callTypeLabel);
        } else {
            callTypeLabelView.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateCallState(final int callState, int cause, final int subState, Call.Details cm, boolean callHeldByHost, String callerInfo, Drawable drawable, String phoneLabel, final int callId) {
        // Base state handling runs first; everything below only adds to it.
        super.updateCallState(callState, cause, subState, cm, callHeldByHost, callerInfo, drawable, phoneLabel, callId);
        // States without their own case get the active-background colour, the same as state 2.
        switch (callState) {
            case 2:
                primaryCallBanner.setBackgroundColor(getResources().getColor(
                        R.color.ss_incall_call_banner_active_background));
                break;
            case 3:
            case 4: {
                primaryCallBanner.setBackgroundColor(getResources().getColor(
                        R.color.ss_incall_call_banner_incoming_background));
                // start "three-dots" animation
                showThreeDotsAnimation();
                // Waves start only for a cached contact without a real picture; if the cache has
                // no entry yet, nothing starts here.
                ContactInfoCache.ContactEntry contactEntry = ContactInfoCache.getInstance(getActivity()).getInfo(String.valueOf(callId));
                if (contactEntry != null && (contactEntry.photo == null || !contactEntry.photoIsPicture)) {
                    // true reuses the drawable already held by the waves view.
                    startWavesAnimation(true);
                }
                break;
            }
            case 5: {
                primaryCallBanner.setBackgroundColor(getResources().getColor(
                        R.color.ss_incall_call_banner_dialing_background));
                // start "three-dots" animation
                showThreeDotsAnimation();
                ContactInfoCache.ContactEntry contactEntry = ContactInfoCache.getInstance(getActivity()).getInfo(String.valueOf(callId));
                if (contactEntry != null && (contactEntry.photo == null || !contactEntry.photoIsPicture)) {
                    // false loads the outgoing waves drawable instead.
                    startWavesAnimation(false);
                }
                break;
            }
            case 8:
            case 9:
                primaryCallBanner.setBackgroundColor(getResources().getColor(
                        R.color.ss_incall_call_banner_disconnect_background));
                break;
            case 7:
                primaryCallBanner.setBackgroundColor(getResources().getColor(R.color.ss_dark_gray));
                break;
            default:
                primaryCallBanner.setBackgroundColor(getResources().getColor(
                        R.color.ss_incall_call_banner_active_background));
                break;
        }

        InCallLogger.getInstance().debug("SS_CallCardFragment", "State : " + callState);
        // In any state other than 3, 4 and 5, the picture is reset and both animations stop.
        if (callState != 3 && callState != 4 && callState != 5) {
            ContactInfoCache.ContactEntry contactEntry = ContactInfoCache.getInstance(getActivity()).getInfo(String.valueOf(callId));
            // Unlike the cases above, a missing cache entry also counts as having no picture here,
            // so the photo falls back to the conference or unknown picture.
            if (contactEntry == null || (contactEntry.photo == null || !contactEntry.photoIsPicture)) {
                InCallLogger.getInstance().debug("SS_CallCardFragment", "contactEntry == null || (contactEntry.photo == null || !contactEntry.photoIsPicture)");
                Call call = CallList.getInstance().getCallById(callId);
                if (call != null && call.isConferenceCall()) {
                    photo.setImageDrawable(getPhotoDrawable(false));
                } else {
                    photo.setImageDrawable(getResources().getDrawable(getUnknownPictureResId()));
                }
            }
            stopWavesAnimation();
            hideThreeDotsAnimation();
        }
        // A call with the handout capability leaves the hold button exactly as it was.
        boolean canHandout = false;
        Call call = CallList.getInstance().getCallById(callId);
        if (call != null) {
            canHandout = call.can(Call.Capabilities.HANDOUT);
        }
        if (!canHandout) {
            // The button is shown only while exactly one call exists. The listener is replaced on
            // each matching update because it captures this update's callState and callId.
            if (callState == 2 && CallList.getInstance().getCallCount() == 1) {
                holdButton.setVisibility(View.VISIBLE);
                holdText.setText(R.string.ss_hold);
                holdText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hold_icon, 0, 0, 0);
                holdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callState != 7 && !((InCallActivity) getActivity()).isHoldDisabled()) {
                            // Label and icon flip right after the command is sent, without waiting
                            // for a new state update.
                            CallCommandClient.getInstance().hold(callId, true);
                            holdText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unhold_icon, 0, 0, 0);
                            holdText.setText(R.string.ss_unhold);
                        }
                    }
                });
            } else if (callState == 7 && CallList.getInstance().getCallCount() == 1) {
                holdButton.setVisibility(View.VISIBLE);
                holdText.setText(R.string.ss_unhold);
                holdText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unhold_icon, 0, 0, 0);
                holdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callState == 7) {
                            CallCommandClient.getInstance().hold(callId, false);
                            holdText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hold_icon, 0, 0, 0);
                            holdText.setText(R.string.ss_hold);
                        }
                    }
                });
            } else if (callState == 5 || callState == 4 || callState == 10 || callState == 8 || callState == 9
                    || CallList.getInstance().getCallCount() > 1) {
                holdButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setPrimaryImage(Drawable image) {
        InCallLogger.getInstance().debug("SS_CallCardFragment", "setPrimaryImage");
        // Waves stop once the cached contact for activeCallId has a real picture; the image
        // argument plays no part in this check.
        if (activeCallId != -1) {
            ContactInfoCache.ContactEntry contactEntry = ContactInfoCache.getInstance(getActivity()).getInfo(String.valueOf(activeCallId));
            if (contactEntry != null && (contactEntry.photo != null && contactEntry.photoIsPicture)) {
                stopWavesAnimation();
            }
        }
        // A null image leaves the current photo untouched.
        if (image != null) {
            InCallLogger.getInstance().debug("SS_CallCardFragment", "image != null");
            setDrawableToImageView(photo, image);
        } else {
            InCallLogger.getInstance().debug("SS_CallCardFragment", "image == null");
        }
    }

    private void showThreeDotsAnimation() {
        threeDots.setVisibility(View.VISIBLE);
        // The cast expects the threeDots view to hold an AnimationDrawable from the layout; any
        // other drawable throws ClassCastException.
        AnimationDrawable anim = ((AnimationDrawable) threeDots.getDrawable());
        anim.start();
    }

    private void hideThreeDotsAnimation() {
        threeDots.setVisibility(View.GONE);
        AnimationDrawable anim = ((AnimationDrawable) threeDots.getDrawable());
        anim.stop();
    }

    private void stopWavesAnimation() {
        // Because of the null check, a second stop does nothing, and visibility changes only when
        // an animation was running.
        if (wavesAnimation != null) {
            wavesAnimation.stop();
            wavesAnimation = null;
            waves.setVisibility(View.GONE);
        }
    }

    private void startWavesAnimation(boolean incoming) {
        waves.setVisibility(View.VISIBLE);
        if (incoming) {
            // Reuses whatever drawable the view holds at that moment, which after an outgoing
            // start is the outgoing one.
            wavesAnimation = (AnimationDrawable) waves.getDrawable();
        } else {
            // A fresh drawable is loaded and set on the view before it starts.
            wavesAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.ss_waves_animation_outgoing);
            waves.setImageDrawable(wavesAnimation);
        }
        wavesAnimation.start();
    }
}
