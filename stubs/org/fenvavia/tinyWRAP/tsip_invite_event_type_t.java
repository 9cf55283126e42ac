/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java and carries no media.
 */
package org.fenvavia.tinyWRAP;

public enum tsip_invite_event_type_t {
  tsip_i_newcall,
  tsip_i_request,
  tsip_ao_request,
  tsip_o_ect_trying,
  tsip_o_ect_accepted,
  tsip_o_ect_completed,
  tsip_o_ect_failed,
  tsip_o_ect_notify,
  tsip_i_ect_requested,
  tsip_i_ect_newcall,
  tsip_i_ect_completed,
  tsip_i_ect_failed,
  tsip_i_ect_notify,
  tsip_m_early_media,
  tsip_m_updating,
  tsip_m_updated,
  tsip_m_local_hold_ok,
  tsip_m_local_hold_nok,
  tsip_m_local_resume_ok,
  tsip_m_local_resume_nok,
  tsip_m_remote_hold,
  tsip_m_remote_resume,
  tsip_m_nochange;

  public final int swigValue() {
    return ordinal();
  }

  /**
   * Here an out-of-range value such as 23 gives tsip_i_newcall; SWIG's generated swigToEnum throws
   * IllegalArgumentException.
   */
  public static tsip_invite_event_type_t swigToEnum(int swigValue) {
    tsip_invite_event_type_t[] values = values();
    return swigValue >= 0 && swigValue < values.length ? values[swigValue] : values[0];
  }
}
