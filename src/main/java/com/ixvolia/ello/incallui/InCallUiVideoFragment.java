package com.ixvolia.ello.incallui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.ixvolia.android.incallui.AudioRouteController;
import com.ixvolia.android.incallui.AudioRouter;
import com.ixvolia.android.incallui.CameraState;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.incallui.RepeatingTimer;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.media.CameraConfig;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.media.VideoSessionHolder;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.CallControl;

import java.util.ArrayList;

/**
 * Implements the click, popup-menu, audio-router and rotation callbacks itself, so each of those
 * sources calls back into this one instance.
 */
public class InCallUiVideoFragment extends Activity implements View.OnClickListener,
        PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener,
        AudioRouter.CallStateListener, VideoSessionHolder.RotationListener {

    private PowerManager.WakeLock wakeLock;
    private OrientationEventListener orientationListener;
    private boolean isVideoMuted;
    private boolean isMicMuted;
    /**
     * Read from the "sessionId" extra; stays 0 when the extra is missing or not positive. Every
     * CallControl call and NgnAVSession lookup in this class uses it.
     */
    private long sessionId;
    /**
     * Wall-clock milliseconds at which the call connected, read from the Intent; updateElapsedTime
     * subtracts it from System.currentTimeMillis.
     */
    private long callConnectTime;
    private String contactNumber;

    /**
     * Starts as the Intent's "callMediaType" (default 0). refreshVideoViews only tests for 1, and
     * the receiver sets it to 2 on CONNECTED or MEDIA_UPDATED.
     */
    private int callMediaType;
    private View localView;
    private View remoteView;
    private FrameLayout localPreviewContainer;
    private ImageView localPreviewImage;
    private FrameLayout remotePreviewContainer;
    private ImageView changeCameraButton;
    private ImageView changeAudioButton;
    private ImageView videoDemoteButton;
    private TextView contactNameView;
    private TextView elapsedTimeView;
    private LinearLayout videoControls;
    private RelativeLayout topBar;

    private ImageButton audioMuteButton;
    private ImageButton videoEndButton;
    private ImageButton videoMuteButton;
    /**
     * Session id taken from the first invite event the receiver sees; 0 means none yet, and after
     * that, events for other sessions are ignored.
     */
    private long activeSessionId;
    /**
     * Counts down to hiding the controls; onUserInteraction restarts it.
     */
    private UserInactivityTimer inactivityTimer;
    //for getting elapsed time for the given call
    private RepeatingTimer elapsedTimer;

    /**
     * Last Configuration.orientation handled. It starts at 0, which is ORIENTATION_UNDEFINED, so
     * the first portrait or landscape change always rebuilds the views.
     */
    private int lastLayoutOrientation;
    private PopupMenu audioPopupMenu;
    /**
     * True from showAudioPopup until onDismiss; dismissAudioPopup rebuilds the popup only while
     * this is set.
     */
    private boolean isAudioPopupShowing;
    private PowerManager powerManager;
    /**
     * Null until the first video mute click, then "true" while local video is muted and "false"
     * once it is unmuted. refreshVideoViews replaces the camera preview with the placeholder image
     * only when it is "true".
     */
    private String videoMuteOverride = null;


    /**
     * Looks up contacts matching contactNumber and shows the display name of the first one. An
     * empty or null list, or a null first entry, shows the raw number instead. Runs from bindViews
     * and again on every contact-update broadcast.
     */
    private void updateContactDisplay() {
        AppLog.debug("SmartChat:InCallUiVideoFragment", "updateContactDisplay");
        ArrayList<NgnContact> contactList = Engine.initPlugins().getCallSettings().getContactsByNumber(new NgnPhoneNumber(contactNumber));
        if (contactList != null && contactList.size() > 0) {
            AppLog.debug("SmartChat:InCallUiVideoFragment", "contactList size for contactNumber : " + contactNumber + " is : " + contactList.size());
            NgnContact mContact = contactList.iterator().next();
            String contactDisplayName = null;
            if (mContact != null) {
                contactDisplayName = mContact.getDisplayName();
                AppLog.debug("SmartChat:InCallUiVideoFragment", "contactDiaplyName : " + contactDisplayName);
                contactNameView.setText(contactDisplayName);
            } else
            {
                AppLog.debug("SmartChat:InCallUiVideoFragment", "contactNumber : " + contactNumber);
                contactNameView.setText(contactNumber);
            }
        } else {
            AppLog.debug("SmartChat:InCallUiVideoFragment", "contactNumber : " + contactNumber);
            contactNameView.setText(contactNumber);
        }
    }

    /*
     * onCreate is called when the activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the Intent extras are read before bindViews, because bindViews fills
        // in the contact name and starts the elapsed-time timer from them.
        AppLog.info("SmartChat:InCallUiVideoFragment", "onCreate Enter");

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_call_incall_video);

        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay();

        // Only a positive extra replaces the field, so a missing or zero id leaves sessionId at 0.
        if (getIntent() != null && getIntent().getLongExtra("sessionId", 0L) > 0) {
            sessionId = getIntent().getLongExtra("sessionId", 0L);
        }

        callConnectTime = getIntent().getLongExtra("callConnectTime", 0L);
        contactNumber = getIntent().getStringExtra("number");
        callMediaType = getIntent().getIntExtra("callMediaType", 0);
        AppLog.debug("SmartChat:InCallUiVideoFragment", "sessionId : " + sessionId + " connectTime : " + callConnectTime + " contactNumber : " + contactNumber + " callMediaType : " + callMediaType);

        bindViews();
        // Registers this activity for rotation callbacks; releaseResources clears the static again
        // only if it still points here.
        VideoSessionHolder.rotationListener = this;

        // Chooses the first route: 4 when the router already reports AudioMode.WIRED_HEADSET or
        // that mode's bit is in the supported mask, and 8 in every other branch.
        if(AudioRouter.getInstance().getAudioMode() == AudioMode.WIRED_HEADSET || isAudioModeSupported(AudioMode.WIRED_HEADSET)){
            AudioRouteController.getInstance().setAudioMode(4);
        } else if (AudioRouter.getInstance().getAudioMode() == AudioMode.SPEAKER) {
            AudioRouteController.getInstance().setAudioMode(8);
        } else if (AudioRouter.getInstance().getAudioMode() == AudioMode.EARPIECE) {
            AudioRouteController.getInstance().setAudioMode(8);
        } else {
            AudioRouteController.getInstance().setAudioMode(8);
        }
        //@formatter:off
        IntentFilter intent = new IntentFilter();
        // One receiver handles three actions: closing this view, invite events for the call, and
        // contact updates. It stays registered until releaseResources.
        intent.addAction("com.selnevan.ello.REMOVE_VIDEO_CALL_VIEW");
        intent.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
        registerReceiver(receiver, intent);
        //@formatter:on

        inactivityTimer = new UserInactivityTimer(5000, 1000);
        // Hides the controls and top bar after 5000 ms without interaction. The 1000 ms tick
        // interval changes nothing because onTick is empty.
        inactivityTimer.start();


        // From here on the router calls onAudioModeChanged and onSupportedAudioMode on this
        // instance; releaseResources removes the listener.
        AudioRouter.getInstance().addListener(getApplicationContext(), this);


        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A proximity wake lock turns the screen off while something covers the proximity sensor.
        // It is created here, acquired in onResume and released in onPause and releaseResources.
        wakeLock = powerManager.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "SmartChat:InCallUiVideoFragment");

        orientationListener = new OrientationEventListener(InCallUiVideoFragment.this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                int normalizedOrientation = 0;
                int screenOrientation = 0;
                int rotation = 0;

                AppLog.debug("SmartChat:InCallUiVideoFragment", "Orientation: "+orientation);
                // Readings run from 0 to 359 degrees, or ORIENTATION_UNKNOWN (-1) when the device
                // lies flat. -1 % 360 stays -1 and falls into the <= 30 branch below, so it is
                // treated as upright.
                normalizedOrientation = orientation % 360;

                // Reads the mounting angle of whichever camera CameraConfig.useFrontCamera
                // selects; the formulas below combine info.orientation with the device rotation.
                Camera.CameraInfo info = new Camera.CameraInfo();
                if(CameraConfig.useFrontCamera) {
                    Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
                    AppLog.debug("SmartChat:InCallUiVideoFragment", "CameraOrientation::frontcamera");
                }
                else {
                    Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
                    AppLog.debug("SmartChat:InCallUiVideoFragment", "CameraOrientation::rearcamera");
                }

                AppLog.debug("SmartChat:InCallUiVideoFragment", "Orientation changed to "+normalizedOrientation);

                int deviceOrientation = 0;

                // Snaps the reading to four quadrants, with 30-degree dead zones around the
                // diagonals. A reading of 45 or 135, for example, returns early with no change, so
                // the previous orientation holds until the device has clearly turned.
                if (normalizedOrientation >= 60 && normalizedOrientation <= 120) {
                    deviceOrientation = 1;
                } else if (normalizedOrientation >= 150 && normalizedOrientation <= 210) {
                    deviceOrientation = 2;
                } else if (normalizedOrientation >= 240 && normalizedOrientation <= 300) {
                    deviceOrientation = 3;
                } else if ((normalizedOrientation >= 330) || (normalizedOrientation <= 30)) {
                    deviceOrientation = 0;
                } else {
                    return;
                }

                // Maps each quadrant to a compensating rotation; for example, a reading of 90
                // (case 1) gives rotation 270.
                switch (deviceOrientation) {
                    case 1:
                        rotation = 270;
                        break;
                    case 2:
                        rotation = 180;
                        break;
                    case 3:
                        rotation = 90;
                        break;
                    case 0:
                    default:
                        rotation = 0;

                }
                // Adds the device rotation to the camera's mounting angle for the front camera and
                // subtracts it for the back camera. For example, rotation 270 with a front camera
                // at 270 gives (270+270)%360 = 180; with a back camera at 90 it gives
                // (90-270+360)%360 = 180.
                if (CameraConfig.useFrontCamera) {
                    screenOrientation = (rotation + info.orientation) % 360;
                    AppLog.debug("SmartChat:InCallUiVideoFragment", "[CAMERA]Front Facing with orientation : " + info.orientation);
                } else {
                    screenOrientation = (info.orientation - rotation + 360) % 360;
                    AppLog.debug("SmartChat:InCallUiVideoFragment", "[CAMERA]Back Facing with orientation :  " + info.orientation);
                }

                // Only a changed value is stored in the shared VideoSessionHolder field and sent
                // to CallControl, so a device held still does not resend on every sensor event.
                if (VideoSessionHolder.screenOrientation != screenOrientation) {
                    VideoSessionHolder.screenOrientation = screenOrientation;
                    AppLog.debug("SmartChat:InCallUiVideoFragment",
                            "screenOrientation: " + VideoSessionHolder.screenOrientation );
                    CallControl.setVideoCallOrientation(VideoSessionHolder.screenOrientation);
                }

            }
        };
        // Without a usable orientation sensor the listener stays off, and
        // VideoSessionHolder.screenOrientation keeps whatever value it already had.
        if (orientationListener.canDetectOrientation()) {
            AppLog.debug("SmartChat:InCallUiVideoFragment", "Orientation changed to  Can detect orientation");
            orientationListener.enable();
        }
        else {
            AppLog.debug("SmartChat:InCallUiVideoFragment", "Orientation changed to  Cannot detect orientation");
            orientationListener.disable();
        }
        // Each video screen starts assuming the front camera; videoEndClicked sets this back to
        // false.
        CameraConfig.useFrontCamera = true;
        // The REMOVE_VIDEO_CALL_VIEW broadcast handler sets this shared flag back to false.
        InCallActivity.isVideoCallActive = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.debug("SmartChat:InCallUiVideoFragment", "onConfigurationChanged : mLastLayoutOrientation : " + lastLayoutOrientation + " newConfig.orientation : " + newConfig.orientation);
        // Other configuration changes that keep the same orientation do not touch the video views.
        if (lastLayoutOrientation != newConfig.orientation) {
            lastLayoutOrientation = newConfig.orientation;
            refreshVideoViews();
        }
    }

    /**
     * Clears both containers, then attaches the session's remote view and either the camera
     * preview or the localPreviewImage placeholder; if the session is missing or inactive, the
     * activity finishes instead. It runs many times, so each view is first removed from any
     * earlier parent, because addView throws IllegalStateException for a view that already has
     * one.
     */
    private void refreshVideoViews() {
        if (null != localPreviewContainer) {
            localPreviewContainer.removeAllViews();
        }
        if (null != remotePreviewContainer) {
            remotePreviewContainer.removeAllViews();
        }
        NgnAVSession session = NgnAVSession.getSession(sessionId);
        if (session != null && session.isActive()) {
            AppLog.debug("SmartChat:InCallUiVideoFragment", "callMediaType : " + callMediaType);
            // Both branches do the same work; media type 1 fetches the local preview before the
            // remote view, and any other type fetches the remote view first.
            if (callMediaType == 1) {
                if (TextUtils.isEmpty(videoMuteOverride) || videoMuteOverride.equalsIgnoreCase("false")) {
                    localView = session.getVideoProducerPreview(this);
                } else {
                    localView = null;
                }
                remoteView = session.getVideoConsumerView(this);
                if (remoteView != null && remotePreviewContainer != null) {
                    AppLog.debug("SmartChat:InCallUiVideoFragment", "mRemoteView not null");
                    ViewParent vParent = remoteView.getParent();
                    if (vParent != null && vParent instanceof ViewGroup) {
                        ((ViewGroup) vParent).removeView(remoteView);
                    }
                    remotePreviewContainer.addView(remoteView);
                }
                // Runs on every refresh, including when localView is null because video is muted.
                session.startVideoProducerCameraPreview2();

                if (localView != null && localPreviewContainer != null) {
                    AppLog.debug("SmartChat:InCallUiVideoFragment", "mLocalView not null 1");
                    ViewParent lVParent = localView.getParent();
                    if (lVParent != null && lVParent instanceof ViewGroup) {
                        ((ViewGroup) lVParent).removeView(localView);
                    }
                    // Puts the local SurfaceView's surface above the window, so the small preview
                    // is drawn over the remote video rather than hidden behind it.
                    if(localView instanceof SurfaceView) {
                        ((SurfaceView)localView).setZOrderOnTop(true);
                    }
                    localPreviewContainer.setVisibility(View.VISIBLE);
                    localPreviewContainer.addView(localView);
                } else {
                    // With no preview view, the placeholder image fills the local container
                    // instead.
                    if (localPreviewContainer != null) {
                        localPreviewContainer.setVisibility(View.VISIBLE);
                        localPreviewContainer.addView(localPreviewImage);
                    }
                }
            } else {
                remoteView = session.getVideoConsumerView(this);
                if (remoteView != null && remotePreviewContainer != null) {
                    AppLog.debug("SmartChat:InCallUiVideoFragment", "mRemoteView not null");
                    ViewParent vParent = remoteView.getParent();
                    if (vParent != null && vParent instanceof ViewGroup) {
                        ((ViewGroup) vParent).removeView(remoteView);
                    }
                    remotePreviewContainer.addView(remoteView);
                }
                if (TextUtils.isEmpty(videoMuteOverride) || videoMuteOverride.equalsIgnoreCase("false")) {
                    localView = session.getVideoProducerPreview(this);
                } else {
                    localView = null;
                }
                session.startVideoProducerCameraPreview2();
                if (localView != null && localPreviewContainer != null) {
                    AppLog.debug("SmartChat:InCallUiVideoFragment", "mLocalView not null 2");
                    ViewParent lVParent = localView.getParent();
                    if (lVParent != null && lVParent instanceof ViewGroup) {
                        ((ViewGroup) lVParent).removeView(localView);
                    }
                    if(localView instanceof SurfaceView) {
                        ((SurfaceView)localView).setZOrderOnTop(true);
                    }
                    localPreviewContainer.setVisibility(View.VISIBLE);
                    localPreviewContainer.addView(localView);
                } else {
                    if (localPreviewContainer != null) {
                        localPreviewContainer.setVisibility(View.VISIBLE);
                        localPreviewContainer.addView(localPreviewImage);
                    }
                }

            }
        } else {
            // Without an active session there is nothing to show, so the screen closes.
            finish();
        }
    }

    /**
     * Finds every view, wires the six buttons to onClick, fills in the contact name and starts a
     * one-second repeating timer for the elapsed-time label. It must run after setContentView and
     * after the Intent extras are read.
     */
    private void bindViews() {
        //For Preview
        localPreviewContainer = (FrameLayout) findViewById(R.id.fl_local_preview);
        localPreviewImage = (ImageView) findViewById(R.id.iv_local_preview);
        remotePreviewContainer = (FrameLayout) findViewById(R.id.fl_remote_preview);

        //For Changing Camera Button
        changeCameraButton = (ImageView) findViewById(R.id.ib_change_camera);
        changeCameraButton.setOnClickListener(this);

        //For Demoting Call
        videoDemoteButton = (ImageView) findViewById(R.id.ib_video_demote);
        videoDemoteButton.setOnClickListener(this);

        //for changing audio button
        changeAudioButton = (ImageView) findViewById(R.id.ib_change_audio);
        changeAudioButton.setOnClickListener(this);

        //for contact name
        contactNameView = (TextView) findViewById(R.id.tv_contact_name);

        //for elapsed time
        elapsedTimeView = (TextView) findViewById(R.id.tv_elapsed_timestamp);

        //for video controls
        videoControls = (LinearLayout) findViewById(R.id.rl_video_control);

        //for displaying top bar layout
        topBar = (RelativeLayout) findViewById(R.id.rl_topbar);

        audioMuteButton = (ImageButton) findViewById(R.id.ib_audio_mute);
        audioMuteButton.setOnClickListener(this);

        videoEndButton = (ImageButton) findViewById(R.id.ib_video_end);
        videoEndButton.setOnClickListener(this);

        videoMuteButton = (ImageButton) findViewById(R.id.ib_video_mute);
        videoMuteButton.setOnClickListener(this);
        contactNameView=(TextView)findViewById(R.id.tv_contact_name);
        updateContactDisplay();
        elapsedTimeView=(TextView)findViewById(R.id.tv_elapsed_timestamp);
        elapsedTimer = new RepeatingTimer(new Runnable() {
            @Override
            public void run() {
                updateElapsedTime();
            }
        });
        // Fires every 1000 ms; only finish cancels it.
        elapsedTimer.start(1000L);
    }

    private void updateElapsedTime() {
        // Example: a call connected 65,000 ms ago gives 65 seconds, which
        // DateUtils.formatElapsedTime shows as 01:05.
        long elapsedTime = System.currentTimeMillis()-callConnectTime;
        elapsedTimeView.setText(DateUtils.formatElapsedTime(elapsedTime/1000));
    }

    @Override
    public void onPause() {
        AppLog.debug("SmartChat:InCallUiVideoFragment", "onPause()");
        super.onPause();
        // The wake lock is held only while this screen is in the foreground; onResume takes it
        // again.
        releaseProximitySensor();
    }

    @Override
    public void onResume() {
        AppLog.debug("SmartChat:InCallUiVideoFragment", "onResume()");
        super.onResume();
        // Views are reattached each time the screen returns to the foreground; if the session has
        // ended in the meantime, refreshVideoViews finishes the activity.
        refreshVideoViews();
        acquireProximitySensor();
    }

    /**
     * Toggled by the inactivity timer and onUserInteraction; GONE also removes the row from the
     * layout.
     */
    private void displayVideoControls(boolean display) {
        AppLog.debug("SmartChat:InCallUiVideoFragment", "displayVideoControls() => " + display);
        if (videoControls != null) {
            if (display) {
                videoControls.setVisibility(View.VISIBLE);
            } else {
                videoControls.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Works like displayVideoControls, for the top bar with the name and timer.
     */
    private void displayTopBarLayout(boolean display) {
        AppLog.debug("SmartChat:InCallUiVideoFragment", "displayTopBarLayout() => " + display);
        if (topBar != null) {
            if (display) {
                topBar.setVisibility(View.VISIBLE);
            } else {
                topBar.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onBackPressed() {
        // Does not call super, so the back key never closes this screen; it closes only through
        // the end button or the paths that call finish.
        AppLog.debug("SmartChat:InCallUiVideoFragment", "onBackPressed()...");
    }

    /*
     * finish is a cleanup method that is called when the Activity ends
     */
    @Override
    public void finish() {
        AppLog.info("SmartChat:InCallUiVideoFragment", "finish()");
        // Releases the receiver, wake lock and listeners before super.finish. onDestroy repeats
        // releaseResources later, and its null checks skip what is already gone.
        releaseResources();
        // The elapsed-time timer is stopped only here, not in onDestroy.
        elapsedTimer.cancel();
        super.finish();
    }

    @Override
    protected void onStop() {
        AppLog.debug("SmartChat:InCallUiVideoFragment", "onStop()...");
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        AppLog.debug("SmartChat:InCallUiVideoFragment", "onDestroy()...  this = " + this);
        // Covers the case where the activity is destroyed without finish; after finish, the nulled
        // fields make this second pass skip the containers and receiver.
        releaseResources();
        super.onDestroy();
    }

    /**
     * Nulls each field after releasing it. The second call from finish followed by onDestroy then
     * does not unregister the receiver twice, which would throw IllegalArgumentException, and
     * later refreshVideoViews calls skip the containers.
     */
    private void releaseResources() {
        if (null != localPreviewContainer) {
            localPreviewContainer.removeAllViews();
            localPreviewContainer = null;
        }
        if (null != remotePreviewContainer) {
            remotePreviewContainer.removeAllViews();
            remotePreviewContainer = null;
        }
        if (null != receiver) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        releaseProximitySensor();
        // Stops router callbacks that would otherwise keep updating the audio button of this
        // closing screen.
        AudioRouter.getInstance().removeListener((AudioRouter.CallStateListener)this);
        // Stops sensor callbacks that would keep writing VideoSessionHolder.screenOrientation.
        orientationListener.disable();
        // Clears the shared static only if it still refers to this instance, so a newer screen
        // that registered itself keeps its listener.
        if (VideoSessionHolder.rotationListener == this) {
            VideoSessionHolder.rotationListener = null;
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.info("SmartChat:InCallUiVideoFragment", "InCallUiVideoActivityReceiver onReceive : action : " + action);
            // The closing broadcast also clears the shared video-call flag before finishing.
            if (action.equals("com.selnevan.ello.REMOVE_VIDEO_CALL_VIEW")) {
                InCallActivity.isVideoCallActive = false;
                finish();
            } else if (action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
                updateContactDisplay();
            } else if(action.equals(NgnInviteEventArgs.ACTION_INVITE_EVENT)){
                // Invite events carry NgnInviteEventArgs in the EXTRA_EMBEDDED extra; an event
                // without it is logged and dropped.
                NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if(args==null){
                    AppLog.warn("SmartChat:InCallUiVideoFragment","Invalid event args");
                    return;
                }
                AppLog.debug("SmartChat:InCallUiVideoFragment","Intent ACTION_INVITE_EVENT received for other session Id "+args.getSessionId()+" My SessionId"+ activeSessionId);
                // The first event sets the session id; later events for any other session return
                // early. Example: if the first event is for session 7, a later one for session 9
                // is ignored.
                if(activeSessionId!=0){
                    if(activeSessionId!=args.getSessionId()){
                        return;
                    }
                }else{
                    activeSessionId=args.getSessionId();
                }
                MediaType mediaType=args.getMediaType();
                AppLog.debug("SmartChat:InCallUiVideoFragment","mediaType : "+mediaType+"args.getEventType() : "+args.getEventType());
                switch (args.getEventType()){
                    // CONNECTED and MEDIA_UPDATED both set the media type to 2 and rebuild the
                    // views only for AudioVideo media; other event types match no case and change
                    // nothing.
                    case CONNECTED:
                        callMediaType = 2;
                        if(mediaType==MediaType.AudioVideo){
                            refreshVideoViews();
                        }
                        break;
                    case MEDIA_UPDATED:
                            callMediaType = 2;
                            if(mediaType==MediaType.AudioVideo){
                                refreshVideoViews();
                            }
                            break;
                    case TERMINATED:
                        // Termination of the tracked session closes the screen.
                        finish();
                        break;
                     }
                }
            }

    };
    /**
     * Flips the front-camera flag in the presenter's CameraState, then asks the session to toggle
     * the camera and restart the video producer; without a session, only the flag changes.
     */
    private void onChangeCameraClicked() {
        AppLog.debug("SmartChat:InCallUiVideoFragment", "changeCameraClicked");
        CameraState cameraState=InCallPresenter.getInstance().getInCallOverlay();
        boolean isFrontFacingCamera = cameraState.isUsingFrontFacingCamera();
        AppLog.debug("SmartChat:InCallUiVideoFragment", "isFrontFacingCamera : " + isFrontFacingCamera);
        cameraState.setUseFrontFacingCamera(!isFrontFacingCamera);
        NgnAVSession session =  NgnAVSession.getSession(sessionId);
        if (session != null) {
            session.toggleCamera();
            session.restartVideoProducer();
        }
    }

    /**
     * Two-way toggle used when no popup is offered: AudioMode.EARPIECE leads to mode 8, and
     * anything else to mode 5.
     */
    public void updateAudioRoute() {
        if(AudioRouter.getInstance().getAudioMode() == AudioMode.EARPIECE){
            AudioRouteController.getInstance().setAudioMode(8);
        } else {
            AudioRouteController.getInstance().setAudioMode(5);
        }
    }

    private void onChangeAudioClicked() {
        AppLog.debug("SmartChat:InCallUiVideoFragment", "changeAudioClicked");
        // The popup is offered only when isAudioModeSupported(2) holds; otherwise each click
        // toggles the route directly through updateAudioRoute.
        if(isAudioModeSupported(2)){
            showAudioPopup();
        }else {
            updateAudioRoute();
        }
    }

    private void audioMuteClicked() {
        AppLog.debug("SmartChat:InCallUiVideoFragment", "audioMuteClicked");
        // Reads the session's current mic state and sets the opposite. The icon is chosen from the
        // old state and setSelected gets the new one, so a mic that was unmuted becomes muted,
        // shows the black icon and is selected.
        isMicMuted = CallControl.isMicrophoneOnMute2(sessionId);
        AppLog.debug("SmartChat:InCallUiVideoFragment", "isMicrophoneMuteOn : " + isMicMuted);
        CallControl.setMicrophoneMute2(sessionId, !isMicMuted);
        audioMuteButton.setImageResource(isMicMuted ? R.drawable.ic_mic_off_white_36dp : R.drawable.ic_mic_off_black_36dp);
        audioMuteButton.setSelected(!isMicMuted);
    }

    private void videoEndClicked() {
        AppLog.debug("SmartChat:InCallUiVideoFragment", "videoEndClicked");
        // Hangs up first, then resets the front-camera flag and closes the screen.
        CallControl.hangUpCall3(sessionId);
        CameraConfig.useFrontCamera = false;
        finish();
    }

    private void videoMuteClicked() {
        AppLog.debug("SmartChat:InCallUiVideoFragment", "videoMuteClicked");
        // Toggles video mute the same way as audioMuteClicked. The camera switch is then enabled
        // at alpha 255 only when video was muted before this click, and disabled at alpha 100
        // otherwise. videoMuteOverride records the new state, so refreshVideoViews swaps the
        // preview for the placeholder or back.
        isVideoMuted = CallControl.isVideoOnMute2(sessionId);
        AppLog.debug("SmartChat:InCallUiVideoFragment", "isVideoMuteOn : " + isVideoMuted);
        CallControl.setVideoMute2(sessionId, !isVideoMuted);
        videoMuteButton.setImageResource(isVideoMuted ? R.drawable.ic_videocam_off_white_36dp : R.drawable.ic_videocam_off_black_36dp);
        videoMuteButton.setSelected(!isVideoMuted);
        changeCameraButton.setEnabled(isVideoMuted);
        changeCameraButton.setImageAlpha(isVideoMuted ? 255 : 100);
        videoMuteOverride = isVideoMuted ? "false" : "true";
        refreshVideoViews();
    }

    private void switchVideoToAudioCall() {
        AppLog.debug("SmartChat:InCallUiVideoFragment", "switchVideoToAudioCall");
        // Only asks CallControl to drop video; this method does not close the screen.
        CallControl.switchVideoToAudioCall(sessionId);
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key shows the controls and top bar again; cancel then start makes the hide
        // happen 5000 ms after the latest interaction.
        AppLog.debug("SmartChat:InCallUiVideoFragment", "onUserInteraction");
        super.onUserInteraction();
        displayVideoControls(true);
        displayTopBarLayout(true);
        inactivityTimer.cancel();
        inactivityTimer.start();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id to one handler per button; any other id is only logged.
        int id = v.getId();
        AppLog.debug("SmartChat:InCallUiVideoFragment", "onClick(View " + v + ", id " + id + ")...");

        if (id == R.id.ib_change_camera) {
            onChangeCameraClicked();
        } else if (id == R.id.ib_change_audio) {
            onChangeAudioClicked();
        } else if (id == R.id.ib_audio_mute) {
            audioMuteClicked();
        } else if (id == R.id.ib_video_end) {
            videoEndClicked();
        } else if (id == R.id.ib_video_mute) {
            videoMuteClicked();
        } else if (id == R.id.ib_video_demote) {
            switchVideoToAudioCall();
        } else {
            AppLog.warn("SmartChat:InCallUiVideoFragment", "onClick: unexpected");
        }
    }

    /**
    * CountDownTimer that hides the video controls and the top bar once the
    * user has not interacted with the screen for its whole duration.
    */
    public class UserInactivityTimer extends CountDownTimer {

        public UserInactivityTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Runs once the full countdown passes without a restart from onUserInteraction.
            AppLog.debug("SmartChat:InCallUiVideoFragment", "UserInactivityTimer : onFinish");
            displayVideoControls(false);
            displayTopBarLayout(false);

        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Bitmask subset test: true only if every bit of bWant is set in the router's supported mask.
     * For example, bWant 4 with mask 6 gives 4 & 6 = 4, so true; bWant 6 with mask 4 gives 4, so
     * false.
     */
    private boolean isAudioModeSupported(int bWant) {
        return (bWant ==  (bWant & AudioRouter.getInstance().getSupportedAudioModes()));
    }

    /**
     * Updates the audio button so it reflects the current audio mode.
     */
    protected void updateAudioButtons(int audioState) {
        // Chooses one icon for changeAudioButton from the current mode and the modes the router
        // supports.
        AppLog.debug("SmartChat:InCallUiVideoFragment","updateAudioButtons : audioMode : " + audioState);

        final boolean bluetoothSupported = isAudioModeSupported(AudioMode.BLUETOOTH);
        final boolean headsetSupported = isAudioModeSupported(AudioMode.WIRED_HEADSET);
        final boolean speakerSupported = isAudioModeSupported(AudioMode.SPEAKER);
        AppLog.debug("SmartChat:InCallUiVideoFragment", "updateAudioButtons : bluetoothSupported : " + bluetoothSupported + " headsetSupported : " + headsetSupported + " speakerSupported : " + speakerSupported);

        boolean showBluetoothIcon = false;
        boolean showSpeakerphoneIcon = false;
        boolean showHandsetIcon = false;
        boolean showMoreIndicator = false; // Whether to show the "more" indicator.

        // With Bluetooth supported, Bluetooth mode shows the Bluetooth icon, SPEAKER shows the
        // speaker icon and any other mode shows the headset icon.
        if (bluetoothSupported) {
            // Bluetooth is available as an audio mode choice, so it's OK for
            // the UI to display a bluetooth icon!
            if (audioState == AudioMode.BLUETOOTH) {
                // The current audio mode is bluetooth, so show the
                // bluetooth icon.

                showBluetoothIcon = true;
                showHandsetIcon = false;
                showSpeakerphoneIcon = false;

                // Also, show the down arrow in case the user wants to
                // switch to some other audio mode:
                showMoreIndicator = true;
            } else {
                // The current audio mode is not bluetooth, so show an icon
                // for the device that is currently in use instead:

                showBluetoothIcon = false;

                if (audioState == AudioMode.SPEAKER) {
                    // Speaker is in use.
                    showHandsetIcon = false;
                    showSpeakerphoneIcon = true;
                } else {
                    // Any other mode is shown as the headset.
                    showHandsetIcon = true;
                    showSpeakerphoneIcon = false;
                }

                // Bluetooth can still be selected, so keep the "more"
                // indicator.
                showMoreIndicator = true;
            }
        } else {
            // Bluetooth *not* supported, so there's no need to show a
            // dedicated bluetooth icon (or any "more" indicator to let the
            // user select bluetooth).

            showBluetoothIcon = false;
            showSpeakerphoneIcon = false;
            showHandsetIcon = false;
            showMoreIndicator = false;

            // Without Bluetooth but with a wired headset, SPEAKER shows the speaker icon and
            // anything else the headset icon.
            if (headsetSupported) {
                if (audioState == AudioMode.SPEAKER) {
                    // Speaker is in use.
                    showSpeakerphoneIcon = true;
                } else {
                    // Any other mode is treated as the headset being in use.
                    showHandsetIcon = true;
                }
            } else {
                // With neither Bluetooth nor a headset, EARPIECE sets no icon flag and any other
                // mode falls back to the speaker icon.
                if (audioState == AudioMode.EARPIECE) {
                    // Earpiece is in use, so no icon is shown.
                } else {
                    // Fall back to assuming the speaker is on.
                    showSpeakerphoneIcon = true;
                }

                showMoreIndicator = false;
            }
        }

        AppLog.debug("SmartChat:InCallUiVideoFragment", "showMoreIndicator: " + showMoreIndicator);
        AppLog.debug("SmartChat:InCallUiVideoFragment", "showBluetoothIcon: " + showBluetoothIcon);
        AppLog.debug("SmartChat:InCallUiVideoFragment", "showSpeakerphoneOnIcon: " + showSpeakerphoneIcon);
        AppLog.debug("SmartChat:InCallUiVideoFragment", "showHandsetIcon: " + showHandsetIcon);

        
       //Show buttons and active states accordingly
        if (showBluetoothIcon) {
            // Precedence is Bluetooth, then headset, then speaker. With no flag set, for example
            // no Bluetooth, no headset and EARPIECE mode, the volume-down image is set without
            // touching visibility.
            changeAudioButton.setVisibility(View.VISIBLE);
            changeAudioButton.setImageResource(R.drawable.ic_bluetooth_white_36dp);
        } else if (showHandsetIcon) {
            changeAudioButton.setVisibility(View.VISIBLE);
            changeAudioButton.setImageResource(R.drawable.ic_headset_white_36dp);
        } else if (showSpeakerphoneIcon) {
            changeAudioButton.setVisibility(View.VISIBLE);
            changeAudioButton.setImageResource(R.drawable.ic_volume_up_white_36dp);
        } else {
            changeAudioButton.setImageResource(R.drawable.ic_volume_down_white_36dp);
        }
    }

    public void dismissAudioPopup() {
        // Called on each audio mode change: an open popup is closed and rebuilt, so its enabled
        // and visible items follow the newly supported modes.
        if (audioPopupMenu != null && isAudioPopupShowing) {
            audioPopupMenu.dismiss();
            showAudioPopup();
        }
    }

    private void showAudioPopup() {
        // Builds a fresh PopupMenu each time, anchored to the audio button and styled through a
        // ContextThemeWrapper. The speaker item is enabled by bit 8, the wired headset item by bit
        // 4 (and hidden when that bit is absent), and the Bluetooth item by bit 2; the earpiece
        // item keeps its state from the menu resource.
        AppLog.debug("SmartChat:InCallUiVideoFragment", "showAudioPopup()...");
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getApplicationContext(),
                R.style.InCallPopupMenuStyle);
        audioPopupMenu = new PopupMenu(contextWrapper, changeAudioButton);

        audioPopupMenu.getMenuInflater().inflate(R.menu.video_incall_audio_mode_menu,
                audioPopupMenu.getMenu());
        audioPopupMenu.setOnMenuItemClickListener(this);
        audioPopupMenu.setOnDismissListener(this);

        final Menu menu = audioPopupMenu.getMenu();

        menu.findItem(R.id.audio_mode_speaker).setEnabled(isAudioModeSupported(8));

        // The wired headset item is only shown when a headset is available.
        final MenuItem wiredHeadsetItem = menu.findItem(R.id.audio_mode_wired_headset);
        boolean usingHeadset =  isAudioModeSupported(4);
        AppLog.debug("SmartChat:InCallUiVideoFragment", "usingHeadset : " + usingHeadset);
        wiredHeadsetItem.setVisible(usingHeadset);
        wiredHeadsetItem.setEnabled(usingHeadset);

        menu.findItem(R.id.audio_mode_bluetooth).setEnabled(isAudioModeSupported(2));

        audioPopupMenu.show();
        // Track the popup's visibility so it can be refreshed when the
        // audio mode changes.
        isAudioPopupShowing = true;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        // Fires both when the user closes the menu and when dismissAudioPopup calls dismiss.
        AppLog.debug("SmartChat:InCallUiVideoFragment", "- onDismiss: " + menu);
        // Remember that the menu is no longer visible.
        isAudioPopupShowing = false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Starts at 5, so an unexpected item id still routes to 5. Earpiece and wired headset both
        // map to 5, speaker to 8 and Bluetooth to 2; returning true marks the click as handled.
        int mode = 5;
        AppLog.debug("SmartChat:InCallUiVideoFragment", "onMenuItemClick()");
        int itemId = item.getItemId();
        if (itemId == R.id.audio_mode_speaker) {
            mode = 8;
        } else if (itemId == R.id.audio_mode_earpiece
                || itemId == R.id.audio_mode_wired_headset) {
            mode = 5;
        } else if (itemId == R.id.audio_mode_bluetooth) {
            mode = 2;
        } else {
            AppLog.debug("SmartChat:InCallUiVideoFragment", "onMenuItemClick:  unexpected View ID " + item.getItemId()
                    + " (MenuItem = '" + item + "')");
        }
        AppLog.debug("SmartChat:InCallUiVideoFragment", "mode : " + mode);
        AudioRouteController.getInstance().setAudioMode(mode);
        return true;
    }

    @Override
    public void onAudioModeChanged(int newAudioMode) {
        // Router callback: refreshes the icon first, then rebuilds the popup if it is open.
        AppLog.debug("SmartChat:InCallUiVideoFragment", "onAudioMode : newMode : " + newAudioMode);
        updateAudioButtons(newAudioMode);
        dismissAudioPopup();
    }

    @Override
    public void onVideoStateChanged(boolean isAvailable) {
    }

    @Override
    public void onSupportedAudioMode(int modeMask) {
        // Ignores modeMask and asks the router again through isAudioModeSupported. Only when
        // neither Bluetooth nor a wired headset is supported does it force the speaker icon;
        // otherwise the icon is left to updateAudioButtons.
        AppLog.debug("SmartChat:InCallUiVideoFragment", "onSupportedAudioMode : modeMask : " + modeMask);
        final boolean bluetoothSupported = isAudioModeSupported(AudioMode.BLUETOOTH);
        final boolean headsetSupported = isAudioModeSupported(AudioMode.WIRED_HEADSET);
        AppLog.debug("SmartChat:InCallUiVideoFragment", "onSupportedAudioMode : headsetSupported : " + headsetSupported + " headsetSupported : " + headsetSupported);

     // If neither bluetooth not headset is supported show speaker button
        if (!bluetoothSupported && !headsetSupported) {
            changeAudioButton.setImageResource(R.drawable.ic_volume_up_white_36dp);
        }
    }

    @Override
    public void onCallAudioStateChanged(int audioState) {
    }

    public void acquireProximitySensor() {
        AppLog.debug("SmartChat:InCallUiVideoFragment", "acquireProxmitySensor");

        // The isHeld check keeps at most one acquire outstanding, because wake locks are
        // reference-counted by default and each acquire would need its own release.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }
    public void releaseProximitySensor() {
        AppLog.debug("SmartChat:InCallUiVideoFragment", "releaseProxmitySensor");

        // Releasing a lock that is not held throws, so the check lets both onPause and
        // releaseResources call this.
        if (wakeLock != null && wakeLock.isHeld()) {

            wakeLock.release();
        }
    }

    @Override
    public void onRotationAngleChanged() {
        // runOnUiThread runs the refresh at once when already on the UI thread and posts it
        // otherwise, because views may only be changed on that thread.
        AppLog.debug("SmartChat:InCallUiVideoFragment", "onRoationAngleChange called");
        ((Activity) this).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshVideoViews();
            }
        });
    }

}
