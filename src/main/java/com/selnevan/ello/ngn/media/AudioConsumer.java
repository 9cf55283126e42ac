package com.selnevan.ello.ngn.media;

/**
 * The speaker side of a call's audio.
 */
public class AudioConsumer extends MediaPlugin {
    private boolean localHold;
    private boolean remoteHold;

    public void setLocalHold(boolean hold) {
        localHold = hold;
    }

    public void setRemoteHold(boolean hold) {
        remoteHold = hold;
    }

    public boolean isOnHold() {
        return localHold || remoteHold;
    }
}
