package com.selnevan.ello.ngn.media;

/**
 * The microphone side of a call's audio.
 */
public class AudioProducer extends MediaPlugin {
}
