/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java and carries no media.
 */
package org.fenvavia.tinyWRAP;

public enum twrap_sms_type_t {
  twrap_sms_type_none,
  twrap_sms_type_submit,
  twrap_sms_type_deliver,
  twrap_sms_type_ack,
  twrap_sms_type_error,
  twrap_sms_type_rpdata;

  public final int swigValue() {
    return ordinal();
  }

  /**
   * Here 6 or -1 gives twrap_sms_type_none; SWIG's swigToEnum throws IllegalArgumentException.
   */
  public static twrap_sms_type_t swigToEnum(int swigValue) {
    twrap_sms_type_t[] values = values();
    return swigValue >= 0 && swigValue < values.length ? values[swigValue] : values[0];
  }
}
