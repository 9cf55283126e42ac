/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java and carries no media.
 */
package org.fenvavia.tinyWRAP;

public enum tmedia_profile_t {
  tmedia_profile_default,
  tmedia_profile_rtcweb;

  public final int swigValue() {
    return ordinal();
  }

  /**
   * Unknown values give the default profile; SWIG's swigToEnum throws IllegalArgumentException.
   */
  public static tmedia_profile_t swigToEnum(int swigValue) {
    tmedia_profile_t[] values = values();
    return swigValue >= 0 && swigValue < values.length ? values[swigValue] : values[0];
  }
}
