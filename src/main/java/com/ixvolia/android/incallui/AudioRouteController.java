/*
 * Singleton that turns UI audio and hold requests into CallCommandClient commands; it keeps no
 * state of its own, so the applied route comes back later through AudioRouter.
 */
package com.ixvolia.android.incallui;

/**
 * Sends the UI's audio requests to the call: a route, mute and hold go through
 * CallCommandClient to the call command handler, which applies the route with
 * com.ixvolia.ello.audio.AudioRoutingManager.
 */
public class AudioRouteController {

    private static final String TAG = "InCallUI:AudioRouteController";
    private static AudioRouteController instance;

    /**
     * Created lazily on first use; synchronization keeps two threads from creating separate
     * instances.
     */
    public static synchronized AudioRouteController getInstance() {
        if (instance == null) {
            instance = new AudioRouteController();
        }
        return instance;
    }

    public void setAudioMode(int mode) {
        InCallLogger.getInstance().debug(TAG, "setAudioMode " + mode);
        CallCommandClient.getInstance().selectAudioMode(mode);
    }

    public void setMuted(boolean muted) {
        // The request is sent as is; the UI learns the applied mute state only when AudioRouter
        // reports it.
        CallCommandClient.getInstance().mute(muted);
    }

    public void setHold(int callId, boolean onHold) {
        CallCommandClient.getInstance().hold(callId, onHold);
    }
}
