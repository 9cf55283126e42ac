/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java and carries no media.
 */
package org.fenvavia.tinyWRAP;

public enum tmedia_bandwidth_level_t {
  tmedia_bl_low,
  tmedia_bl_medium,
  tmedia_bl_hight,
  tmedia_bl_unrestricted;

  public final int swigValue() {
    return ordinal();
  }

  /**
   * Out-of-range values give tmedia_bl_low here; SWIG's generated swigToEnum throws
   * IllegalArgumentException.
   */
  public static tmedia_bandwidth_level_t swigToEnum(int swigValue) {
    tmedia_bandwidth_level_t[] values = values();
    return swigValue >= 0 && swigValue < values.length ? values[swigValue] : values[0];
  }
}
