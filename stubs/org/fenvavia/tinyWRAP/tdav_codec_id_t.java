/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java and carries no media.
 */
package org.fenvavia.tinyWRAP;

public enum tdav_codec_id_t {
  tdav_codec_id_none,
  tdav_codec_id_amr_nb_oa,
  tdav_codec_id_amr_nb_be,
  tdav_codec_id_amr_wb_oa,
  tdav_codec_id_amr_wb_be,
  tdav_codec_id_gsm,
  tdav_codec_id_pcma,
  tdav_codec_id_pcmu,
  tdav_codec_id_ilbc,
  tdav_codec_id_speex_nb,
  tdav_codec_id_speex_wb,
  tdav_codec_id_speex_uwb,
  tdav_codec_id_bv16,
  tdav_codec_id_bv32,
  tdav_codec_id_opus,
  tdav_codec_id_evrc,
  tdav_codec_id_g729ab,
  tdav_codec_id_g722,
  tdav_codec_id_h261,
  tdav_codec_id_h263,
  tdav_codec_id_h263p,
  tdav_codec_id_h263pp,
  tdav_codec_id_h264_bp,
  tdav_codec_id_h264_mp,
  tdav_codec_id_h264_hp,
   tdav_codec_id_h264_svc,
  tdav_codec_id_theora,
  tdav_codec_id_mp4ves_es,
  tdav_codec_id_vp8,
  tdav_codec_id_t140,
  tdav_codec_id_red;

  /** Codec ids are bits of a codec mask. */
  public final int swigValue() {
    return ordinal() == 0 ? 0 : 1 << (ordinal() - 1);
  }

  /**
   * Any value that is not 0 or a single codec's bit, such as 3 (two bits), gives
   * tdav_codec_id_none here; SWIG's generated swigToEnum throws IllegalArgumentException.
   */
  public static tdav_codec_id_t swigToEnum(int swigValue) {
    tdav_codec_id_t[] values = values();
    for (tdav_codec_id_t value : values) {
      if (value.swigValue() == swigValue) return value;
    }
    return values[0];
  }
}
