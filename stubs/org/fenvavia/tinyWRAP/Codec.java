/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

/** A media codec of a session. */
public class Codec {
  /**
   * Fixed in this stub, where tinyWRAP's Codec reports the negotiated codec.
   */
  public twrap_media_type_t getMediaType() { return twrap_media_type_t.twrap_media_audio; }
  public String getName() { return "PCMU"; }
  public int getAudioSamplingRate() { return 8000; }
  public int getAudioChannels() { return 1; }

  public void delete() {
  }
}
