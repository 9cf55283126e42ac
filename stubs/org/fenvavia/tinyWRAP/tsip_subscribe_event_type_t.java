/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java and carries no media.
 */
package org.fenvavia.tinyWRAP;

public enum tsip_subscribe_event_type_t {
  tsip_i_subscribe,
  tsip_ao_subscribe,
  tsip_i_unsubscribe,
  tsip_ao_unsubscribe,
  tsip_i_notify,
  tsip_ao_notify;

  public final int swigValue() {
    return ordinal();
  }

  /**
   * Unknown values give tsip_i_subscribe here; SWIG's swigToEnum throws IllegalArgumentException.
   */
  public static tsip_subscribe_event_type_t swigToEnum(int swigValue) {
    tsip_subscribe_event_type_t[] values = values();
    return swigValue >= 0 && swigValue < values.length ? values[swigValue] : values[0];
  }
}
