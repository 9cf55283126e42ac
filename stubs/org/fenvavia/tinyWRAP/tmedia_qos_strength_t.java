/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java and carries no media.
 */
package org.fenvavia.tinyWRAP;

public enum tmedia_qos_strength_t {
  tmedia_qos_strength_none,
  tmedia_qos_strength_failure,
  tmedia_qos_strength_unknown,
  tmedia_qos_strength_optional,
  tmedia_qos_strength_mandatory;

  public final int swigValue() {
    return ordinal();
  }

  /**
   * Unknown values give tmedia_qos_strength_none here; SWIG's swigToEnum throws
   * IllegalArgumentException.
   */
  public static tmedia_qos_strength_t swigToEnum(int swigValue) {
    tmedia_qos_strength_t[] values = values();
    return swigValue >= 0 && swigValue < values.length ? values[swigValue] : values[0];
  }
}
