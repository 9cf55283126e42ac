/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java and carries no media.
 */
package org.fenvavia.tinyWRAP;

public enum tsip_message_event_type_t {
  tsip_i_message,
  tsip_ao_message;

  public final int swigValue() {
    return ordinal();
  }

  /**
   * Unknown values give tsip_i_message here; SWIG's swigToEnum throws IllegalArgumentException.
   */
  public static tsip_message_event_type_t swigToEnum(int swigValue) {
    tsip_message_event_type_t[] values = values();
    return swigValue >= 0 && swigValue < values.length ? values[swigValue] : values[0];
  }
}
