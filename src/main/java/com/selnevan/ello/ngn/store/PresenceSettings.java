package com.selnevan.ello.ngn.store;

/**
 * The tone player of calls (NgnEngine.getPresenceSettings()).
 */
public interface PresenceSettings extends MessagingBase {

    void startRingTone();

    void stopRingTone();

    void startRingBackTone();

    void stopRingBackTone();

    void startCallWaitingTone();

    void stopCallWaitingTone();

    void playErrorTone();

    void startBusyTone();

    void stopBusyTone();

    void stopConnectingTone();

    boolean isTonePlaying(String name);

    void onMsmlDialogReceived();

    void onCallEnded();

    void abandonAudioFocus();
}
