/*
 * Holds the last audio state reported by the call model and fans each change out to registered
 * listeners. Each listener hears the current state as soon as it registers, then only the changes.
 * reset returns the state to earpiece and unmuted without telling anyone.
 */
package com.ixvolia.android.incallui;

import android.content.Context;

import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-call UI's view of the audio route: the current mode, the supported modes and the mute
 * state, as the call model reports them (CallStateMonitor feeds it). Listeners hear of each
 * change. Route requests go out through AudioRouteController.
 */
public class AudioRouter {

    private static AudioRouter instance;

    /**
     * A copy-on-write list lets a listener add or remove itself during a callback without breaking
     * the loop that is notifying it.
     */
    private final List<CallStateListener> listeners = new CopyOnWriteArrayList<CallStateListener>();
    /**
     * Both the current mode and the supported set start as earpiece alone; reset returns them to
     * that value.
     */
    private int audioMode = AudioMode.EARPIECE;
    private int supportedModes = AudioMode.EARPIECE;
    private boolean muted;

    public static synchronized AudioRouter getInstance() {
        if (instance == null) {
            instance = new AudioRouter();
        }
        return instance;
    }

    public void addListener(Context context, CallStateListener listener) {
        // A listener already registered is neither added twice nor sent the state again; a new one
        // gets the supported routes, then the route, then the mute state.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            listener.onSupportedAudioMode(supportedModes);
            listener.onAudioModeChanged(audioMode);
            listener.onMuteChanged(muted);
        }
    }

    public void removeListener(CallStateListener listener) {
        listeners.remove(listener);
    }

    public int getAudioMode() {
        return audioMode;
    }

    public int getSupportedAudioModes() {
        return supportedModes;
    }

    public boolean isMuted(Context context) {
        return muted;
    }

    /** The call the route serves: the active call, else the held one. */
    public Call getCurrentCall(Context context) {
        return CallList.getInstance().getActiveOrBackgroundCall();
    }

    /** From the call model: the route and the mute state now in force. */
    public void onAudioModeChanged(int newMode, boolean newMuted) {
        // Changes are worked out before the fields are overwritten; for example, when the mode
        // stays the same and mute goes from false to true, each listener gets onMuteChanged and
        // onAudioStateUpdated but no onAudioModeChanged.
        boolean modeChanged = newMode != audioMode;
        boolean muteChanged = newMuted != muted;
        audioMode = newMode;
        muted = newMuted;
        for (CallStateListener listener : listeners) {
            if (modeChanged) {
                listener.onAudioModeChanged(newMode);
            }
            if (muteChanged) {
                listener.onMuteChanged(newMuted);
            }
            // onAudioStateUpdated is sent on every report, even when nothing changed.
            listener.onAudioStateUpdated(newMode);
        }
    }

    /** From the call model: the routes now available. */
    public void onSupportedAudioModesChanged(int modes) {
        supportedModes = modes;
        for (CallStateListener listener : listeners) {
            // Both callbacks receive the same mask, unconditionally, even when it equals the
            // previous one.
            listener.onSupportedAudioMode(modes);
            listener.onAudioModeListChanged(modes);
        }
    }

    /** Forgets the last call's route and mute state once no call is left. */
    public void reset() {
        // The supported set also falls back to earpiece only, so a route left from the last call
        // is not offered until the call model reports again.
        audioMode = AudioMode.EARPIECE;
        supportedModes = AudioMode.EARPIECE;
        muted = false;
    }

    /**
     * Hears of the audio route, the supported routes and the mute state.
     */
    public interface CallStateListener {
        void onAudioModeChanged(int newMode);

        /**
         * Only onAudioModeChanged must be implemented; every other callback defaults to doing
         * nothing.
         */
        default void onSupportedAudioMode(int modeMask) {
        }

        default void onAudioModeListChanged(int modes) {
        }

        default void onMuteChanged(boolean muted) {
        }

        default void onAudioStateUpdated(int audioState) {
        }

        default void onCallAudioStateChanged(int audioState) {
        }

        default void onVideoStateChanged(boolean isAvailable) {
        }
    }
}
