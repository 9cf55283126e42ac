/*
 * Speaker-side media plugin that adds local and remote hold setters to the shared MediaPlugin
 * state.
 */
package com.selnevan.ello.ngn.media;

/**
 * The speaker side of a call's audio.
 */
public class AudioConsumer extends MediaPlugin {
    public void setLocalHold(boolean hold) {
    }

    public void setRemoteHold(boolean hold) {
    }
}
