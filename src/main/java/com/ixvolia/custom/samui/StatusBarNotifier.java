/*
 * Keeps one ongoing status-bar notification, always posted or cancelled under id 1001, for the
 * call chosen as primary, drawn from a custom RemoteViews layout with phone, speaker, end, mute
 * and unhold buttons. Presenter state changes enter through onStateChanged, which calls
 * updateNotification and then updateInCallNotification; that either cancels the notification or
 * starts a contact lookup whose callbacks reach buildNotification. buildNotification picks a
 * builder by SDK level and posts only when shouldUpdateNotification finds changed data. The
 * RemoteViews object is kept between posts and changed in place by the mute, speaker, hold and
 * timer methods, each of which reposts it through refreshNotification. Per-call start times and
 * mute states live in maps keyed by call id, so the chronometer and mute button can be restored
 * when the primary call changes.
 */
package com.ixvolia.custom.samui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.google.common.base.Preconditions;
import com.ixvolia.android.incallui.AudioRouteController;
import com.ixvolia.android.incallui.AudioRouter;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.InCallNotifier;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.incallui.InCallPresenter.InCallState;
import com.ixvolia.android.incallui.ProximitySensor;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.InCallLayouts;

import java.util.HashMap;

/**
 * Listens to the audio router for mute and speaker changes and to the presenter for call state and
 * context events. It turns both into edits of the one shared notification layout.
 */
public class StatusBarNotifier extends InCallNotifier implements
        AudioRouter.CallStateListener, InCallPresenter.StateListener, InCallPresenter.ContextListener {

    private Context context = null;
    /**
     * Last avatar bitmap handed to shouldUpdateNotification. It is compared by reference, not by
     * pixels, and is recycled when the notification is cancelled.
     */
    private Bitmap contactPhoto;
    /**
     * False until the first post and again after each cancel. While false,
     * shouldUpdateNotification always answers true.
     */
    private boolean notificationShown = false;
    /**
     * The values from here down to displayName hold what the last build saw.
     * shouldUpdateNotification compares each new build against them to decide whether anything
     * changed.
     */
    private int callState = 0;
    private int smallIcon = 0;
    private int statusTextRes = 0;
    private String displayName;
    /**
     * Builders are recreated for every post; these fields only keep the latest one.
     */
    private Notification.Builder platformBuilder;
    private NotificationManager notificationManager;
    /**
     * Runs the asynchronous contact lookup whose listener callbacks drive buildNotification.
     */
    private ProximitySensor contactInfoLookup;
    private android.support.v4.app.NotificationCompat.Builder compatBuilder;
    /**
     * Single layout shared by every post, created on the first build. Until then, the mute,
     * speaker, hold and timer methods do nothing.
     */
    private RemoteViews remoteView;
    /**
     * Maps a call id to the elapsedRealtime value captured when that call was first seen in state
     * 2. The value is used as the chronometer base.
     */
    private HashMap<Integer, Long> callStartTimes;
    /**
     * Maps a call id to the mute state last shown for that call. It is read back when the call
     * becomes primary again.
     */
    private HashMap<Integer, Boolean> callMuteStates;

    /**
     * A null context fails the Preconditions check with NullPointerException before any
     * registration happens. The context listener added here is removed in onContextReady, and the
     * audio router listener is removed in cleanUp.
     */
    public StatusBarNotifier(final Context context, final ProximitySensor contactInfoLookup) {
        super();
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "new instance of StatusBarNotifier");
        Preconditions.checkNotNull(context);
        this.context = context;
        notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.contactInfoLookup = contactInfoLookup;
        callStartTimes = new HashMap<Integer, Long>();
        callMuteStates = new HashMap<Integer, Boolean>();
        InCallPresenter.getInstance().addContextListener(this);
        AudioRouter.getInstance().addListener(context, this);
    }

    /** {@inheritDoc} */
    @Override
    public void onStateChanged(final InCallState oldState, final InCallState newState,
            final CallList callList) {
        // Set the notification for the call
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "onStateChange");
        // The notification is refreshed or cancelled first, and the timer and button state below
        // are then applied to the shared layout.
        updateNotification(newState, callList);
        // The disconnected call and the primary call, one from each, together decide which branch
        // below runs.
        Call call = callList.getDisconnectedCall();
        Call call2 = getPrimaryCall(callList);

        InCallLogger.getInstance().debug("StatusBarNotification", "onstate changed number of calls: " + callList.getCallCount() + " disconnected call: "
                + call + " call: " + call2);
        // A call ended while another remains. The timer is moved to the remaining call, the
        // speaker button is resynced, the notification is reposted and system dialogs are closed.
        if (call != null && call2 != null) {
            InCallLogger.getInstance().debug("StatusBarNotification", "one call got removed calllist size: " + callList.getCallCount());
            // The timer is set from the router's current call and then from the background call.
            // When both have start times, the later setChronometer on the same view wins.
            updateNotificationTimer(AudioRouter.getInstance().getCurrentCall(context));
            // Any mode other than SPEAKER is treated as default. As a result, the speaker button
            // shows checked only when the router reports SPEAKER.
            int audioMode = AudioMode.DEFAULT_MODE;
            int currentMode = AudioRouter.getInstance().getAudioMode();
            if (currentMode == AudioMode.SPEAKER) {
                audioMode = AudioMode.SPEAKER;
            }
            onAudioModeChanged(audioMode);
            updateNotificationTimer(callList.getBackgroundCall());
            refreshNotification();
            // Broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, which collapses open system dialogs and the
            // notification shade.
            sendCloseSystemDialogs();
        } else if (call != null) {
            InCallLogger.getInstance().debug("StatusBarNotification", "nocalls calllist is empty");
            cleanUp();
        }

        if (call2 != null) {
            InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "call state: " + call2.getState() + " callid: " + call2.getCallId()
                    + " remoteView: " + remoteView);
            if (call2.getState() == 2) {
                // The start time is recorded only the first time a call id reaches state 2. A call
                // that leaves and returns to state 2 keeps its original base.
                if (!callStartTimes.containsKey(call2.getCallId())) {
                    long elaspedDuration = SystemClock.elapsedRealtime();
                    InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "mapping elaspedDuration: " + elaspedDuration
                            + " with callId: " + call2.getCallId());
                    callStartTimes.put(call2.getCallId(), elaspedDuration);
                }

                // Restores the mute button for this call. An id with no entry shows unmuted.
                // updateMuteUI also writes the shown value back into the map.
                if (callMuteStates != null) {
                    if (callMuteStates.containsKey(call2.getCallId())) {
                        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier",
                                "StatusBarNotifier mCallMuteStateList has callid: " + call2.getCallId());
                        boolean isMuted = callMuteStates.get(call2.getCallId());
                        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "SS_FCallButtonFragment isMuted: "
                                + isMuted);
                        updateMuteUI(isMuted);
                    } else {
                        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "StatusBarNotifier mCallMuteStateList doesnot have callid: "
                                + call2.getCallId());
                        updateMuteUI(false);
                    }
                }
                // Passing false only switches the layout to the active controls; no hold request
                // is sent.
                handleUnhold(false);
            } else if (call2.getState() == 7) {
                InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "call onhold state");
                showHoldControls();
            }
            // Restarts the visible timer from the recorded base and reposts. This does nothing
            // before the layout exists.
            if(remoteView != null && call2.getState()==2){
                InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "inside call state active.");
                updateNotificationTimer(call2);
                refreshNotification();
            }
        }
    }

    /**
     * Updates the phone app's status bar notification based on the current telephony state, or
     * cancels the notification if the phone is totally idle.
     */
    @Override
    public void updateNotification(final InCallState state, final CallList callList) {
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "updateNotification");
        // Updates driven by state changes never request the full-screen intent.
        updateInCallNotification(false/*allowFullScreenIntent*/, state, callList);
    }
    /**
     * Take down the in-call notification.
     * @see updateInCallNotification()
     */
    private void cancelInCallNotification() {
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "cancelInCall()...");
        // Clearing notificationShown makes the next shouldUpdateNotification post even if no data
        // changed.
        notificationManager.cancel(1001);
        notificationShown = false;
        if (contactPhoto != null) {
            contactPhoto.recycle();
        }
    }

    /**
     * Clean up any notifications active during an in-call experience. This includes the in-call,
     * ongoing, and incoming call notifications.
     */
    @Override
    public void onContextReady(Context context) {
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "Something terrible happened. Clear all InCall notifications");
        // Uses the context passed to this callback, not the stored field, to reach the
        // notification service.
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1001);
        cleanUp();
        // Unregisters itself, so this cleanup runs once per registration made in the constructor.
        InCallPresenter.getInstance().removeContextListener(this);
    }
    /**
     * Helper method for updateNotification(): Update the phone app's status bar notification
     * based on the current telephony state, or cancels the notification if the phone is
     * totally idle.
     *
     * @param allowFullScreenIntent If true, the notification uses its fullScreenIntent to
     *            launch the in-call UI immediately.
     * @param state latest state of InCallPresenter when this was last invoked
     * @param callList latest list of calls when this was last invoked
     */
    private void updateInCallNotification(final boolean allowFullScreenIntent,
            final InCallState state, final CallList callList) {
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "updateInCallNotification(allowFullScreenIntent = "
                + allowFullScreenIntent + ")...");

        Call call = getPrimaryCall(callList);
        boolean isOutgoingWithoutIncallUi =
                state == InCallState.OUTGOING && !InCallPresenter.getInstance()
                        .isFirstTimeShown();
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "isOutgoingWithoutIncallUi : " + isOutgoingWithoutIncallUi);
        // Whether to show a notification immediately.
        boolean showNotificationNow = call != null && // We have to have a call
                state.isActive()
                // Don't show while the in-call UI is showing, unless the call is incoming
                && (!InCallPresenter.getInstance().isShowingInCallUi() || state.isIncoming());
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "showNotificationNow : " + showNotificationNow);

        if (showNotificationNow) {
            fetchCallInfoAndNotify(call, allowFullScreenIntent);
        } else {
            cancelInCallNotification();
        }
    }

    /**
     * Lookup results arrive through the listener below, which fetches the call again by id;
     * results for a call that has left the list are dropped.
     */
    private void fetchCallInfoAndNotify(final Call call, final boolean allowFullScreenIntent) {
        // A requested full screen intent is only applied to the first contact info update.
        boolean showSpinner = call.getState() == 3
                || call.getState() == 4;
        contactInfoLookup.lookupContactInfo(call, showSpinner, new ProximitySensor.ContactInfoListener() {
            // Starts as the caller's request and is cleared after the first contact-info callback.
            // Only that first build can carry the full-screen intent; image callbacks use the
            // current value.
            private boolean fullScreenAllowed = allowFullScreenIntent;

            @Override
            public void onContactInfoComplete(final String callId,
                    final ProximitySensor.ContactInfo contactInfo) {
                Call call = CallList.getInstance().getCallById(callId);
                if (call != null) {
                    buildNotification(call, contactInfo, fullScreenAllowed);
                }
                // Cleared even when the call was not found, so a later callback never gets the
                // full-screen intent.
                fullScreenAllowed = false;
            }

            @Override
            public void onImageFetchComplete(final String callId,
                    final ProximitySensor.ContactInfo contactInfo) {
                Call call = CallList.getInstance().getCallById(callId);
                if (call != null) {
                    buildNotification(call, contactInfo, fullScreenAllowed);
                }
            }
        });
    }

    /**
     * Builds our notification based on VERSION.
     *
     * @param call the call we are generating a notification for.
     * @param contactInfo the ContactInfo object containing details about the call
     * @param allowFullScreenIntent true if we should directly launch the full screen in call UI.
     */
    private void buildNotification(final Call call,
            final ProximitySensor.ContactInfo contactInfo, boolean allowFullScreenIntent) {
        // SDK 16 and above use the platform builder, whose setPriority needs that level. Older
        // levels use the support-library builder.
        if (Build.VERSION.SDK_INT >= 16) {
            buildPostIcsNotification(call, contactInfo, allowFullScreenIntent);
        } else {
            buildLegacyNotification(call, contactInfo, allowFullScreenIntent);
        }
    }

    /**
     * Same flow as buildPostIcsNotification but on the support builder. It relies on setContent
     * alone for the layout.
     */
    private void buildLegacyNotification(final Call call,
            final ProximitySensor.ContactInfo contactInfo, boolean allowFullScreenIntent) {
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "buildNotificationForICS");
        // The primary call which contains information we care about.
        Call primaryCall = getPrimaryCall(CallList.getInstance());
        // Only the primary call drives the notification. Lookup results for any other call are
        // ignored here.
        if (primaryCall == null || primaryCall.getCallId() != call.getCallId()) {
            // No primary call, or this is an update for another call: do not update.
            return;
        }

        int callState;
        boolean isConference;
        int resId;
        Bitmap photoIcon;
        int contactType;
        String callerName;

        callState = primaryCall.getState();
        isConference = primaryCall.isConferenceCall();
        resId = getSmallIconRes(primaryCall);
        photoIcon = getAvatarBitmap(contactInfo, isConference);
        contactType = getStatusTextRes(primaryCall);
        callerName = getDisplayName(contactInfo, isConference);

        // shouldUpdateNotification also stores these values as the new baseline, so it must run
        // exactly once per build attempt.
        boolean doNotify = shouldUpdateNotification(resId, contactType, photoIcon, callerName,
                callState, allowFullScreenIntent);
        if (doNotify) {
            compatBuilder = createCompatBuilder();
            PendingIntent inCallPendingIntent = createContentIntent();

            // The first build creates and wires the layout. Later builds only retitle it, and they
            // reset the chronometer to zero if this call has no recorded start time yet.
            if (remoteView == null) {
                remoteView = createContentView(inCallPendingIntent, callerName);
            } else {
                InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier",
                        "buildNotificationForICS username/number: " + callerName);
                remoteView.setTextViewText(R.id.notification_title, callerName);
                if (!callStartTimes.containsKey(primaryCall.getCallId())) {
                    InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier",
                            "buildNotificationForICS clearing notification timer.");
                    resetChronometer();
                }
            }
            compatBuilder.setContent(remoteView);
            if (allowFullScreenIntent) {
                // Applied after the content is set and before notify, so a cancel made inside it
                // is followed by a fresh post.
                configureFullScreenIntent(compatBuilder, inCallPendingIntent, primaryCall);
            }
            compatBuilder.setSmallIcon(resId);
            Notification notification = compatBuilder.build();
            InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier",
                    "Notifying IN_CALL_NOTIFICATION: " + notification);
            // Posting under the same id replaces any earlier in-call notification instead of
            // adding a second one.
            notificationManager.notify(1001, notification);
            notificationShown = true;
        }
    }

    /**
     * Builds and posts the notification with the platform builder. The flow is primary-call check,
     * change detection, layout reuse or creation, optional full-screen intent, then notify.
     */
    private void buildPostIcsNotification(final Call call,
            final ProximitySensor.ContactInfo contactInfo, boolean allowFullScreenIntent) {
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "buildNotificationForPostICS");
        // The primary call which contains information we care about.
        Call primaryCall = getPrimaryCall(CallList.getInstance());
        // Results for anything but the current primary call are discarded.
        if (primaryCall == null || primaryCall.getCallId() != call.getCallId()) {
            // No primary call, or this is an update for another call: do not update.
            return;
        }

        int callState;
        boolean isConference;
        int resId;
        Bitmap photoIcon;
        int contactType;
        String callerName;

        callState = primaryCall.getState();
        isConference = primaryCall.isConferenceCall();
        resId = getSmallIconRes(primaryCall);
        photoIcon = getAvatarBitmap(contactInfo, isConference);
        contactType = getStatusTextRes(primaryCall);
        callerName = getDisplayName(contactInfo, isConference);

        // Also records these values as the baseline for the next comparison.
        boolean doNotify = shouldUpdateNotification(resId, contactType, photoIcon, callerName,
                callState, allowFullScreenIntent);
        if (doNotify) {
            platformBuilder = createPlatformBuilder();
            PendingIntent inCallPendingIntent = createContentIntent();

            // A new layout is built only once. After that the same RemoteViews object is retitled
            // and reused.
            if (remoteView == null) {
                InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier",
                        "buildNotificationForPostICS useraname/number: " + callerName);
                remoteView = createContentView(inCallPendingIntent, callerName);
            } else {
                InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier",
                        "buildNotificationForPostICS useraname/number: " + callerName);
                remoteView.setTextViewText(R.id.notification_title, callerName);
                if (!callStartTimes.containsKey(primaryCall.getCallId())) {
                    InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier",
                            "buildNotificationForPostICS clearing notification timer.");
                    resetChronometer();
                }
            }
            platformBuilder.setContent(remoteView);
            if (allowFullScreenIntent) {
                configureFullScreenIntent(platformBuilder, inCallPendingIntent, primaryCall);
            }
            platformBuilder.setSmallIcon(resId);
            Notification notification = platformBuilder.build();
            // Set after build so the posted notification carries the shared layout as its content
            // view.
            notification.contentView = remoteView;
            InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier",
                    "Notifying IN_CALL_NOTIFICATION: " + notification);
            notificationManager.notify(1001, notification);
            notificationShown = true;
        }
    }

    /**
     * This will refresh the notification with the correct call state. This's being used
     * with call state changes like mute, unmute, hold, unhold, speaker to call in/out from the
     * notification UI.
     */
    public void refreshNotification() {
        // Reposts the shared layout with an icon for the current primary call. It leaves the
        // change-detection fields and notificationShown untouched. It does nothing when there is
        // no primary call, and it skips notify while the in-call UI is showing.
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Call primaryCall = getPrimaryCall(CallList.getInstance());
        if (primaryCall != null) {
            int resId = getSmallIconRes(primaryCall);
            Notification notification;
            if (Build.VERSION.SDK_INT >= 16) {
                Notification.Builder builder = createPlatformBuilder();
                builder.setSmallIcon(resId).setContent(remoteView);
                notification = builder.build();
            } else {
                android.support.v4.app.NotificationCompat.Builder builder = createCompatBuilder();
                builder.setSmallIcon(resId).setContent(remoteView);
                notification = builder.build();
            }

            // Set after build so the posted notification shows the shared layout with its latest
            // button and timer edits.
            notification.contentView = remoteView;
            InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier",
                    "incallapp in foreground: " + InCallPresenter.getInstance().isShowingInCallUi());
            // While the in-call UI is visible, layout edits are kept on remoteView but not posted.
            if (!InCallPresenter.getInstance().isShowingInCallUi()) {
                notificationManager.notify(1001, notification);
            }
        }
    }

    /**
     * Assigns the remoteView field as well as returning it. It wires each button to its intent,
     * sets the title, and switches to hold controls when the primary call is in state 7.
     */
    private RemoteViews createContentView(final PendingIntent phoneIntent, String callerName) {
        // create a remote view
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int densityDpi_width = metrics.widthPixels;
        int densityDpi_height = metrics.heightPixels;
        if (densityDpi_width > 480) {
            remoteView = new RemoteViews(context.getPackageName(), R.layout.ss_incall_notification);
        } else {
            remoteView = new RemoteViews(context.getPackageName(),
                    R.layout.ss_incall_notification_s2);
        }
        remoteView = new RemoteViews(context.getPackageName(), R.layout.ss_incall_notification);
        // The phone button opens the in-call screen through the content PendingIntent; the other
        // buttons send broadcasts.
        remoteView.setOnClickPendingIntent(R.id.phone_button, phoneIntent);
        remoteView.setOnClickPendingIntent(R.id.speaker_button,
                createActionIntent(context, "com.incallui.ACTION_SPEAKER_ONGOING_CALL"));
        remoteView.setOnClickPendingIntent(R.id.end_button,
                createActionIntent(context, "com.incallui.ACTION_HANG_UP_ONGOING_CALL"));
        remoteView.setOnClickPendingIntent(R.id.mute_button,
                createActionIntent(context, "com.incallui.ACTION_MUTE_ONGOING_CALL"));
        remoteView.setOnClickPendingIntent(R.id.unHold_button,
                createActionIntent(context, "com.incallui.ACTION_UNHOLD_ONGOING_CALL"));
        remoteView.setTextViewText(R.id.notification_title, callerName);
        Call primaryCall = getPrimaryCall(CallList.getInstance());
        // Hold controls are shown only when the primary call is already in state 7 at creation
        // time.
        if (primaryCall != null && primaryCall.getState() == 7) {
            showHoldControls();
        }
        return remoteView;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT. The buttons still get separate PendingIntents
     * because intent matching compares the action, and each button uses a different action.
     */
    private PendingIntent createActionIntent(Context context, String action) {
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "createPendingIntent called action" + action);
        Intent intent = new Intent(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns true when the icon, status text, call state, photo reference or name differs from
     * the last build. It also returns true when a full-screen intent is forced or nothing has been
     * shown yet. Example: same icon, text and state, but the name goes from "Ann" to null, gives
     * true.
     */
    private boolean shouldUpdateNotification(final int resId, final int statusTextRes,
            final Bitmap photoIcon, final String callerName,
            final int callState, final boolean forceFullScreenIntent) {
        // The two lines handle nulls: new non-null unequal to old, or new null with old non-null,
        // counts as a change. Null to null counts as unchanged.
        boolean nameChanged = callerName != null && !callerName.equals(displayName);
        nameChanged |= callerName == null && displayName != null;
        boolean notify = smallIcon != resId
                || this.statusTextRes != statusTextRes
                || this.callState != callState
                || contactPhoto != photoIcon
                || nameChanged;

        if (forceFullScreenIntent) {
            InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier","Forcing full screen intent");
            notify = true;
        }

        // We want to show the notification for the first time.
        if (!notificationShown) {
            InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier","Showing notification for first time.");
            notify = true;
        }

        // The baseline is updated even when notify is false, so the next call compares against
        // these values.
        smallIcon = resId;
        this.statusTextRes = statusTextRes;
        this.callState = callState;
        contactPhoto = photoIcon;
        displayName = callerName;

        if (notify) {
            InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier","Data changed.  Showing notification");
        }

        return notify;
    }

    /**
     * Gets the title of the notification for the call. Conferences use the conference title;
     * otherwise the contact name is used, falling back to the number when the name is empty.
     *
     * @param contactInfo the ContactInfo object containing details about the call
     * @param isConference Whether the call being notified is a conference.
     * @return The title to use in the expanded call notification.
     */
    private String getDisplayName(ProximitySensor.ContactInfo contactInfo, boolean isConference) {
        // Conferences always use the conference title and ignore contactInfo. Otherwise an empty
        // or null name falls back to the number; for example, name "" with a number gives the
        // number.
        String callerName;
        if (isConference) {
            callerName = context.getResources().getString(R.string.card_title_conf_call);
        } else {
            if (TextUtils.isEmpty(contactInfo.name)) {
                callerName = contactInfo.number;
            } else {
                callerName = contactInfo.name;
            }
        }
        return callerName;
    }

    /**
     * Returns null when there is no usable photo and the call is not a conference. Any photo found
     * is scaled to the platform's notification large-icon size.
     */
    private Bitmap getAvatarBitmap(ProximitySensor.ContactInfo contactInfo,
            boolean isConference) {
        Bitmap photo = null;
        if (isConference) {
            photo = BitmapFactory.decodeResource(context.getResources(),
                    InCallLayouts.getConferencePictureRes());
        }
        // A contact BitmapDrawable replaces the conference picture. Drawables of any other type
        // are ignored.
        final Drawable photoDrawable = contactInfo.photo;
        if (photoDrawable != null && photoDrawable instanceof BitmapDrawable) {
            photo = ((BitmapDrawable) photoDrawable).getBitmap();
        }
        if (photo != null) {
            // Resize bitmap
            int height = (int)context.getResources().getDimension(
                    android.R.dimen.notification_large_icon_height);
            int width = (int)context.getResources().getDimension(
                    android.R.dimen.notification_large_icon_width);
            // Scales with filtering off, to exactly the large-icon width and height, whatever the
            // source aspect ratio.
            photo = Bitmap.createScaledBitmap(photo, width, height, false);
        }
        return photo;
    }

    private int getSmallIconRes(Call call) {
        // State 7 selects the on-hold icon; every other state selects the regular call icon.
        return call.getState() == 7
                ? R.drawable.stat_sys_phone_call_on_hold : R.drawable.stat_sys_phone_call;
    }

    private int getStatusTextRes(Call call) {
        // Checks run in order: states 3 and 4 give the incoming text, then state 7 the hold text,
        // then dialing states the dialing text. Anything else keeps the ongoing-call text.
        int contactType = R.string.notification_ongoing_call;
        if (call.getState() == 3
                || call.getState() == 4) {
            contactType = R.string.notification_incoming_call;
        } else if (call.getState() == 7) {
            contactType = R.string.notification_on_hold;
        } else if (Call.State.isDialing(call.getState())) {
            contactType = R.string.notification_dialing;
        }
        return contactType;
    }

    /**
     * Prefers the active call, then the outgoing call, then the background call. An incoming call
     * is never chosen here, and a null list gives null.
     */
    private Call getPrimaryCall(CallList callList) {
        if (callList == null) {
            return null;
        }
        Call primary = callList.getActiveCall();
        if (primary == null) {
            primary = callList.getOutgoingCall();
        }
        if (primary == null) {
            primary = callList.getBackgroundCall();
        }
        return primary;
    }

    /**
     * Sets the full-screen intent with high priority. When the call is in state 4, or in state 3
     * while an incoming call exists, it cancels the current notification so the next post is new.
     */
    private void configureFullScreenIntent(Notification.Builder builder, PendingIntent intent, Call call) {
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "Setting fullScreenIntent: " + intent);
        builder.setFullScreenIntent(intent, true);

        final boolean isInCallSetForIncomingCall = call.getState() == 4
                || (call.getState() == 3
                && CallList.getInstance().getIncomingCall() != null);
        if (isInCallSetForIncomingCall) {
            InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "updateInCallNotification: call-waiting! force relaunch...");
            // Cancel the in-call notification before it is posted again to force a relaunch.
            notificationManager.cancel(1001);
        }
    }

    /**
     * Mirrors the platform-builder overload for the support builder used below SDK 16.
     */
    private void configureFullScreenIntent(
            android.support.v4.app.NotificationCompat.Builder builder,
            PendingIntent intent, Call call) {
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "Setting configureFullScreenIntentForICS: " + intent);
        builder.setFullScreenIntent(intent, true);

        final boolean isInCallSetForIncomingCall = call.getState() == 4
                || (call.getState() == 3
                && CallList.getInstance().getIncomingCall() != null);
        if (isInCallSetForIncomingCall) {
            InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "updateInCallNotification: call-waiting! force relaunch...");
            // Cancel the in-call notification before it is posted again to force a relaunch.
            notificationManager.cancel(1001);
        }
    }

    /**
     * Every post is marked ongoing, so the user cannot swipe it away, and is given high priority.
     */
    private Notification.Builder createPlatformBuilder() {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_HIGH);
        return builder;
    }

    /**
     * Uses the same ongoing and high-priority settings as createPlatformBuilder, for the support
     * library.
     */
    private android.support.v4.app.NotificationCompat.Builder createCompatBuilder() {
        android.support.v4.app.NotificationCompat.Builder builder =
                new android.support.v4.app.NotificationCompat.Builder(context);
        builder.setOngoing(true);
        builder.setPriority(android.support.v4.app.NotificationCompat.PRIORITY_HIGH);
        return builder;
    }

    /**
     * Request code 0 and no flags, so the same in-call intent is reused across posts.
     */
    private PendingIntent createContentIntent() {
        final Intent intent =
                InCallPresenter.getInstance().createInCallIntent(false /* showDialpad */,
                        false /* newOutgoingCall */);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    /**
     * Does not cancel the notification or remove the context listener. It only stops the timer and
     * detaches from the audio router, after which mute and speaker callbacks stop arriving.
     */
    public void cleanUp() {
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "cleanUpListeners");
        if (remoteView != null) {
            InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "cleanUpListeners resetting chronometer.");
            resetChronometer();
        }
        AudioRouter.getInstance().removeListener(this);
    }

    /**
     * Required by the listener interface; mode-list changes do not affect the notification.
     */
    @Override
    public void onAudioModeListChanged(int modes) {

    }

    /**
     * Every mode other than SPEAKER leaves the speaker button unchecked.
     */
    @Override
    public void onAudioModeChanged(int newMode) {
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "onAudioMode called. newMode: " + newMode);
        updateSpeakerUI(newMode == AudioMode.SPEAKER);
    }

    @Override
    public void onMuteChanged(boolean newState) {
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "onMute callback called");
        updateMuteUI(newState);
    }

    /**
     * Required by the listener interface; this callback leaves the notification unchanged.
     */
    @Override
    public void onAudioStateUpdated(int audioState) {

    }

    /**
     * Does nothing before the layout exists, and in that case nothing is stored in the mute map
     * either. Otherwise it swaps the button image, records the state for the call in state 2, and
     * reposts.
     */
    public void updateMuteUI(boolean isMuted) {
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "updateMuteUIFromCallCard called isMuted: " + isMuted);
        if (remoteView != null) {
            if (isMuted) {
                remoteView.setImageViewResource(R.id.mute_button, R.drawable.ss_notif_mute_btn_background_checked);
            } else {
                remoteView.setImageViewResource(R.id.mute_button, R.drawable.ss_notif_mute_btn_background_default);
            }
            updateMuteStateForCall(isMuted);
            refreshNotification();
        }
    }

    /**
     * Swaps the speaker button image and reposts. It does nothing before the layout exists, and
     * speaker state is not stored per call.
     */
    public void updateSpeakerUI(boolean isSpeakerEnabled) {
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "updateSpeakerUIFromNotification called isSpeakerEnabled: "
                + isSpeakerEnabled);
        if (remoteView != null) {
            if (isSpeakerEnabled) {
                remoteView.setImageViewResource(
                        R.id.speaker_button,
                        R.drawable.ss_notif_speaker_btn_background_checked);
            } else {
                remoteView.setImageViewResource(
                        R.id.speaker_button,
                        R.drawable.ss_notif_speaker_btn_background_default);
            }
            refreshNotification();
        }
    }

    /**
     * Starts the chronometer counting from the recorded elapsedRealtime base. Example: base 10,000
     * ms and current uptime 70,000 ms shows 01:00. Calls with no recorded start are left alone.
     */
    public void updateNotificationTimer(Call call) {
        if (remoteView != null && call != null && callStartTimes.get(call.getCallId()) != null) {
            long elapsedTime = callStartTimes.get(call.getCallId());
            InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "updateNotificationTimer elapsedTime: " + elapsedTime);
            remoteView.setChronometer(R.id.notification_duration, elapsedTime, null, true);
        }
    }

    @Override
    public void resetChronometer() {
        if (remoteView != null) {
            remoteView.setChronometer(R.id.notification_duration, SystemClock.elapsedRealtime(), null, false);
        }
    }

    /**
     * Hides the speaker and mute buttons with their labels, keeping their space, and shows the
     * unhold button.
     */
    private void showHoldControls() {
        if (remoteView != null) {
            remoteView.setViewVisibility(R.id.unHold_button, View.VISIBLE);
            remoteView.setViewVisibility(R.id.speaker_button, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.mute_button, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.speaker_notification_text, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.mute_notification_text, View.INVISIBLE);
        }
    }

    @Override
    public void showActiveControls() {
        if (remoteView != null) {
            remoteView.setViewVisibility(R.id.unHold_button, View.GONE);
            remoteView.setViewVisibility(R.id.speaker_button, View.VISIBLE);
            remoteView.setViewVisibility(R.id.mute_button, View.VISIBLE);
            remoteView.setViewVisibility(R.id.speaker_notification_text, View.VISIBLE);
            remoteView.setViewVisibility(R.id.mute_notification_text, View.VISIBLE);
        }
    }

    /**
     * Only a true argument with a background call present sends the unhold request. The layout
     * switches to active controls in every case.
     */
    public void handleUnhold(boolean unHold) {
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "handleUnholdFromNotification called");
        Call call = CallList.getInstance().getBackgroundCall();

        if (call != null && unHold) {
            AudioRouteController.getInstance().setHold(call.getCallId(), false);
        }
        showActiveControls();
    }

    /**
     * The broadcast goes out through the stored context.
     */
    public void sendCloseSystemDialogs() {
        Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(intent);
    }

    /**
     * Writes the mute state for the call currently in state 2. Example: no entry for that call
     * plus isMuted true gives the entry true; an existing true with isMuted true leaves the map as
     * it is.
     */
    private void updateMuteStateForCall(boolean isMuted) {
        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "updateMuteStateForCall called");
        // Mute is recorded against the call in state 2. If there is no such call, nothing is
        // stored.
        Call activeCall = CallList.getInstance().getCallWithState(2);
        if (activeCall != null) {
            if (callMuteStates != null) {
                    InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier", "StatusBarNotifier isMuted: " + isMuted
                            + " callId from list: " + callMuteStates.get(activeCall.getCallId())
                            + " callid: " + activeCall.getCallId() + " mute state list has callId: "
                            + callMuteStates.containsKey(activeCall.getCallId()));
                    // Writes only when the id is missing or the stored value differs. Either way
                    // the map ends up holding isMuted.
                    if (!callMuteStates.containsKey(activeCall.getCallId())
                            || (callMuteStates.containsKey(activeCall.getCallId()) && (isMuted != callMuteStates
                            .get(activeCall.getCallId())))) {
                        InCallLogger.getInstance().debug("InCallUI:SS_StatusBarNotifier",
                                "StatusBarNotifier isMuted: " + isMuted);
                        callMuteStates.put(activeCall.getCallId(), isMuted);
                    }
            }
        }
    }
}
