/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java and carries no media.
 */
package org.fenvavia.tinyWRAP;

public enum tmedia_srtp_mode_t {
  tmedia_srtp_mode_none,
  tmedia_srtp_mode_optional,
  tmedia_srtp_mode_mandatory;

  public final int swigValue() {
    return ordinal();
  }

  /**
   * Unknown values give tmedia_srtp_mode_none; SWIG's swigToEnum throws IllegalArgumentException.
   */
  public static tmedia_srtp_mode_t swigToEnum(int swigValue) {
    tmedia_srtp_mode_t[] values = values();
    return swigValue >= 0 && swigValue < values.length ? values[swigValue] : values[0];
  }
}
