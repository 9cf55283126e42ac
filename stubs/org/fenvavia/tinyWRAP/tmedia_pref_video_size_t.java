/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java and carries no media.
 */
package org.fenvavia.tinyWRAP;

public enum tmedia_pref_video_size_t {
  tmedia_pref_video_size_sqcif,
  tmedia_pref_video_size_qcif,
  tmedia_pref_video_size_qvga,
  tmedia_pref_video_size_cif,
  tmedia_pref_video_size_hvga,
  tmedia_pref_video_size_vga,
  tmedia_pref_video_size_4cif,
  tmedia_pref_video_size_svga,
  tmedia_pref_video_size_480p,
  tmedia_pref_video_size_720p,
  tmedia_pref_video_size_16cif,
  tmedia_pref_video_size_1080p;

  public final int swigValue() {
    return ordinal();
  }

  /**
   * Here 12 or -1 gives sqcif; SWIG's generated swigToEnum throws IllegalArgumentException
   * instead.
   */
  public static tmedia_pref_video_size_t swigToEnum(int swigValue) {
    tmedia_pref_video_size_t[] values = values();
    return swigValue >= 0 && swigValue < values.length ? values[swigValue] : values[0];
  }
}
