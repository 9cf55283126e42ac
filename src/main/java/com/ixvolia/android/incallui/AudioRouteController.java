package com.ixvolia.android.incallui;

/**
 * Sends the UI's audio requests: a route goes to the route handler the app registers
 * (com.ixvolia.ello.audio.AudioRoutingManager while a call exists); mute and hold go to the call
 * through CallCommandClient.
 */
public class AudioRouteController {

    private static final String TAG = "InCallUI:AudioRouteController";
    private static AudioRouteController instance;

    private AudioModeHandler audioModeHandler;

    public static synchronized AudioRouteController getInstance() {
        if (instance == null) {
            instance = new AudioRouteController();
        }
        return instance;
    }

    public void setAudioModeHandler(AudioModeHandler handler) {
        audioModeHandler = handler;
    }

    public void removeAudioModeHandler(AudioModeHandler handler) {
        if (audioModeHandler == handler) {
            audioModeHandler = null;
        }
    }

    public void setAudioMode(int mode) {
        InCallLogger.getInstance().debug(TAG, "setAudioMode " + mode);
        AudioModeHandler handler = audioModeHandler;
        if (handler != null) {
            handler.setAudioMode(mode);
        } else {
            InCallLogger.getInstance().warn(TAG, "no audio route handler; mode " + mode + " dropped");
        }
    }

    public void setMuted(boolean muted) {
        CallCommandClient.getInstance().mute(muted);
    }

    public void setHold(int callId, boolean onHold) {
        CallCommandClient.getInstance().hold(callId, onHold);
    }

    /**
     * Applies an audio route.
     */
    public interface AudioModeHandler {
        void setAudioMode(int mode);
    }
}
