/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java and carries no media.
 */
package org.fenvavia.tinyWRAP;

public enum tmedia_t140_data_type_t {
  tmedia_t140_data_type_utf8,
  tmedia_t140_data_type_zero_width_no_break_space,
  tmedia_t140_data_type_backspace,
  tmedia_t140_data_type_esc,
  tmedia_t140_data_type_cr,
  tmedia_t140_data_type_lf,
  tmedia_t140_data_type_cr_lf,
  tmedia_t140_data_type_bell,
  tmedia_t140_data_type_sos,
  tmedia_t140_data_type_string_term,
  tmedia_t140_data_type_graphic_start,
  tmedia_t140_data_type_interrupt2,
  tmedia_t140_data_type_loss_char_char,
  tmedia_t140_data_type_loss_utf8;

  public final int swigValue() {
    return ordinal();
  }

  /**
   * Here an out-of-range value such as 14 gives tmedia_t140_data_type_utf8; SWIG's generated
   * swigToEnum throws IllegalArgumentException.
   */
  public static tmedia_t140_data_type_t swigToEnum(int swigValue) {
    tmedia_t140_data_type_t[] values = values();
    return swigValue >= 0 && swigValue < values.length ? values[swigValue] : values[0];
  }
}
