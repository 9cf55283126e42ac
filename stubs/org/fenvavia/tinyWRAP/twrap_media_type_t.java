/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java and carries no media.
 */
package org.fenvavia.tinyWRAP;

public enum twrap_media_type_t {
  twrap_media_none,
  twrap_media_audio,
  twrap_media_video,
  twrap_media_audiovideo,
  twrap_media_audio_video,
  twrap_media_t140,
  twrap_media_audio_t140,
  twrap_media_video_t140,
  twrap_media_audio_video_t140,
  twrap_media_msrp;

  public final int swigValue() {
    return ordinal();
  }

  /**
   * Here 10 or -1 gives twrap_media_none; SWIG's generated swigToEnum throws
   * IllegalArgumentException.
   */
  public static twrap_media_type_t swigToEnum(int swigValue) {
    twrap_media_type_t[] values = values();
    return swigValue >= 0 && swigValue < values.length ? values[swigValue] : values[0];
  }
}
