/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java and carries no media.
 */
package org.fenvavia.tinyWRAP;

public enum tsip_request_type_t {
  tsip_NONE,
  tsip_ACK,
  tsip_BYE,
  tsip_CANCEL,
  tsip_INVITE,
  tsip_OPTIONS,
  tsip_REGISTER,
  tsip_SUBSCRIBE,
  tsip_NOTIFY,
  tsip_REFER,
  tsip_INFO,
  tsip_UPDATE,
  tsip_MESSAGE,
  tsip_PUBLISH,
  tsip_PRACK;

  public final int swigValue() {
    return ordinal();
  }

  /**
   * Here 15 or -1 gives tsip_NONE; SWIG's generated swigToEnum throws IllegalArgumentException.
   */
  public static tsip_request_type_t swigToEnum(int swigValue) {
    tsip_request_type_t[] values = values();
    return swigValue >= 0 && swigValue < values.length ? values[swigValue] : values[0];
  }
}
