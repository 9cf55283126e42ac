package com.selnevan.ello.ngn.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.store.PresenceSettings;

/**
 * The call sounds: the incoming ring, and the ringback, call-waiting, busy, connecting and error
 * tones played on the voice-call stream.
 */
public class PresenceSettingsImpl implements PresenceSettings {
    private static final String TAG = "SmartChat:PresenceSettingsImpl";
    private Ringtone ringtone;
    private ToneGenerator toneGenerator;
    private String playingTone;

    @Override
    public boolean start() {
        AppLog.logDebug(TAG, "starting...");
        return true;
    }

    @Override
    public boolean stop() {
        AppLog.logDebug(TAG, "stopping...");
        stopRingTone();
        stopTone(null);
        return true;
    }

    private synchronized void startTone(String name, int tone) {
        stopTone(null);
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        }
        toneGenerator.startTone(tone);
        playingTone = name;
    }

    /** Stops the tone playing, when it is the named one (any tone for null). */
    private synchronized void stopTone(String name) {
        if (toneGenerator != null && playingTone != null && (name == null || name.equals(playingTone))) {
            toneGenerator.stopTone();
            playingTone = null;
        }
    }

    public synchronized boolean isTonePlaying(String name) {
        return name.equals(playingTone);
    }

    @Override
    public synchronized void startRingTone() {
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(AppContext.getContext(),
                    RingtoneManager.getActualDefaultRingtoneUri(AppContext.getContext(), RingtoneManager.TYPE_RINGTONE));
        }
        if (ringtone != null && !ringtone.isPlaying()) {
            ringtone.play();
        }
    }

    @Override
    public synchronized void stopRingTone() {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
    }

    @Override
    public void startRingBackTone() {
        startTone("ringback", ToneGenerator.TONE_SUP_RINGTONE);
    }

    @Override
    public void stopRingBackTone() {
        stopTone("ringback");
    }

    @Override
    public void startCallWaitingTone() {
        startTone("callwaiting", ToneGenerator.TONE_SUP_CALL_WAITING);
    }

    @Override
    public void stopCallWaitingTone() {
        stopTone("callwaiting");
    }

    public void startBusyTone() {
        startTone("busy", ToneGenerator.TONE_SUP_BUSY);
    }

    public void stopBusyTone() {
        stopTone("busy");
    }

    public void stopConnectingTone() {
        stopTone("connecting");
    }

    @Override
    public void playErrorTone() {
        startTone("error", ToneGenerator.TONE_SUP_ERROR);
    }

    /** A media server dialog (MSML) plays its own announcement: the local ringback stops. */
    public void onMsmlDialogReceived() {
        stopRingBackTone();
    }

    /** Every call sound stops when a call ends. */
    public void onCallEnded() {
        stopRingTone();
        stopTone(null);
    }

    public void abandonAudioFocus() {
        final AudioManager am = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.abandonAudioFocus(null);
        }
    }

}
