/*
 * Keeps a cached wired-headset flag in step with the headset-plug broadcast and passes each real
 * change to the registered listeners. The constructor reads the current state from AudioManager
 * and registers the receiver at once, so the object listens from the moment it is created. release
 * must be called to unregister the receiver; after that no callbacks arrive and the flag stops
 * updating.
 */
package com.ixvolia.ello.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.selnevan.ello.log.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the wired headset jack (ACTION_HEADSET_PLUG) and tells its listeners when a headset is
 * plugged in or pulled out.
 */
public class WiredHeadsetController {

    private static final String TAG = "SmartChat:WiredHeadsetController";

    private final Context context;
    private final List<WiredHeadsetListener> listeners = new ArrayList<WiredHeadsetListener>();
    /**
     * Last known state; broadcasts update it on the main thread, because registerReceiver is
     * called without a handler, and isWiredHeadsetConnected reads it.
     */
    private boolean connected;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's state extra is 1 when a headset is plugged in; a missing extra
            // counts as unplugged.
            boolean pluggedIn = intent.getIntExtra("state", 0) == 1;
            AppLog.logWarning(TAG, "headset plug: " + pluggedIn);
            // Only a real change notifies, so a repeated broadcast with the same state, such as
            // the sticky one delivered on registration, is ignored.
            if (pluggedIn != connected) {
                connected = pluggedIn;
                // Iterates over a copy, so a listener may add or remove listeners inside the
                // callback without a ConcurrentModificationException.
                for (WiredHeadsetListener listener : new ArrayList<WiredHeadsetListener>(listeners)) {
                    listener.onWiredHeadsetConnection(pluggedIn);
                }
            }
        }
    };

    public WiredHeadsetController(Context context) {
        this.context = context;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With no AudioManager the headset counts as not connected.
        connected = audioManager != null && audioManager.isWiredHeadsetOn();
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public boolean isWiredHeadsetConnected() {
        return connected;
    }

    public void addListener(WiredHeadsetListener listener) {
        // Duplicates are ignored, so a listener is called once per change however often it is
        // added.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(WiredHeadsetListener listener) {
        listeners.remove(listener);
    }

    public void release() {
        context.unregisterReceiver(receiver);
        listeners.clear();
    }

    /**
     * Hears of a headset being plugged in or pulled out.
     */
    public interface WiredHeadsetListener {
        void onWiredHeadsetConnection(boolean pluggedIn);
    }
}
