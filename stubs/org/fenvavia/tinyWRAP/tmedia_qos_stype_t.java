/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java and carries no media.
 */
package org.fenvavia.tinyWRAP;

public enum tmedia_qos_stype_t {
  tmedia_qos_stype_none,
  tmedia_qos_stype_segmented,
  tmedia_qos_stype_e2e;

  public final int swigValue() {
    return ordinal();
  }

  /**
   * Unknown values give tmedia_qos_stype_none; SWIG's swigToEnum throws IllegalArgumentException.
   */
  public static tmedia_qos_stype_t swigToEnum(int swigValue) {
    tmedia_qos_stype_t[] values = values();
    return swigValue >= 0 && swigValue < values.length ? values[swigValue] : values[0];
  }
}
