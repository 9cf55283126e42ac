/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * SMS over IP needs the 3GPP encodings: RP messages (TS 24.011) carrying SMS TPDUs (TS 23.040).
 */
package org.fenvavia.tinyWRAP;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Encodes and decodes the RP messages that SMS over IP carries in MESSAGE bodies.
 */
public class SMSEncoder {
  private static final int RP_DATA_MS_N = 0, RP_DATA_N_MS = 1, RP_ACK_MS_N = 2, RP_ACK_N_MS = 3, RP_ERROR_MS_N = 4, RP_ERROR_N_MS = 5;
  /** The GSM 7-bit default alphabet (TS 23.038). */
  private static final String GSM7 = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9 !\"#\u00a4%&'()*+,-./0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

  /** RP-DATA (MS to network) with an SMS-SUBMIT of the text to the destination number. */
  public static RPMessage encodeSubmit(int mr, String smsc, String destination, String text) {
    return encodeSubmit(mr, smsc, destination, text, false, -1, -1, -1);
  }

  /**
   * RP-DATA (MS to network) with an SMS-SUBMIT; a part of a concatenated message when total is
   * above 1 (reference, sequence number and total in a user data header).
   */
  public static RPMessage encodeSubmit(int mr, String smsc, String destination, String text, boolean ucs2, int reference, int sequence, int total) {
    final ByteArrayOutputStream tpdu = new ByteArrayOutputStream();
    final byte[] udh = total > 1 ? new byte[] {5, 0, 3, (byte) reference, (byte) total, (byte) sequence} : null;
    tpdu.write(0x01 | (udh != null ? 0x40 : 0));
    tpdu.write(mr & 0xff);
    writeAddress(tpdu, destination, true);
    tpdu.write(0);
    tpdu.write(ucs2 ? 0x08 : 0x00);
    writeUserData(tpdu, text, ucs2, udh);
    final ByteArrayOutputStream rp = new ByteArrayOutputStream();
    rp.write(RP_DATA_MS_N);
    rp.write(mr & 0xff);
    rp.write(0);
    writeAddress(rp, smsc, false);
    rp.write(tpdu.size());
    rp.write(tpdu.toByteArray(), 0, tpdu.size());
    return new RPMessage(rp.toByteArray());
  }

  /** RP-DATA (network to MS) with an SMS-DELIVER of the text from the originator. */
  public static RPMessage encodeDeliver(int mr, String smsc, String originator, String text) {
    final boolean ucs2 = !isGsm7(text);
    final ByteArrayOutputStream tpdu = new ByteArrayOutputStream();
    tpdu.write(0x04);
    writeAddress(tpdu, originator, true);
    tpdu.write(0);
    tpdu.write(ucs2 ? 0x08 : 0x00);
    final byte[] scts = {0x52, 0x21, 0x41, 0x21, 0x00, 0x00, 0x00};
    tpdu.write(scts, 0, scts.length);
    writeUserData(tpdu, text, ucs2, null);
    final ByteArrayOutputStream rp = new ByteArrayOutputStream();
    rp.write(RP_DATA_N_MS);
    rp.write(mr & 0xff);
    writeAddress(rp, smsc, false);
    rp.write(0);
    rp.write(tpdu.size());
    rp.write(tpdu.toByteArray(), 0, tpdu.size());
    return new RPMessage(rp.toByteArray());
  }

  /** RP-ACK; from the network when networkToMs, else from the MS. */
  public static RPMessage encodeACK(int mr, String smsc, String destination, boolean networkToMs) {
    return new RPMessage(new byte[] {(byte) (networkToMs ? RP_ACK_N_MS : RP_ACK_MS_N), (byte) mr});
  }

  /** RP-ERROR with its cause; from the network when networkToMs, else from the MS. */
  public static RPMessage encodeError(int mr, String smsc, String destination, boolean networkToMs, int cause) {
    return new RPMessage(new byte[] {(byte) (networkToMs ? RP_ERROR_N_MS : RP_ERROR_MS_N), (byte) mr, 1, (byte) cause});
  }

  /** Decodes an RP message; null when it is not one. */
  public static SMSData decode(ByteBuffer data, long size, boolean mobOrig) {
    // The mobOrig flag is not read here: the direction comes only from the RP type in the first
    // octet and from the TP-MTI bits, whereas tinyWRAP passes the flag on to its TPDU decoding.
    final byte[] b = new byte[(int) size];
    final ByteBuffer copy = data.duplicate();
    copy.rewind();
    copy.get(b, 0, (int) Math.min(size, copy.remaining()));
    return decode(b);
  }

  static SMSData decode(byte[] b) {
    if (b.length < 2) return null;
    final SMSData d = new SMSData();
    final int rpType = b[0] & 0x07;
    d.mr = b[1] & 0xff;
    switch (rpType) {
      case RP_ACK_MS_N:
      case RP_ACK_N_MS:
        d.type = twrap_sms_type_t.twrap_sms_type_ack;
        return d;
      case RP_ERROR_MS_N:
      case RP_ERROR_N_MS:
        d.type = twrap_sms_type_t.twrap_sms_type_error;
        d.cause = b.length > 3 ? b[3] & 0xff : 0;
        return d;
      case RP_DATA_MS_N:
      case RP_DATA_N_MS:
        break;
      default:
        return null;
    }
    d.type = twrap_sms_type_t.twrap_sms_type_rpdata;
    int i = 2;
    i += 1 + (b[i] & 0xff);
    i += 1 + (b[i] & 0xff);
    final int tpduLength = b[i++] & 0xff;
    if (i + tpduLength > b.length) return null;
    decodeTpdu(d, b, i);
    return d;
  }

  private static void decodeTpdu(SMSData d, byte[] b, int i) {
    final int first = b[i++] & 0xff;
    final boolean submit = (first & 0x03) == 0x01;
    final boolean udhi = (first & 0x40) != 0;
    if (submit) {
      i++;
    }
    final int digits = b[i] & 0xff;
    final String address = readAddress(b, i);
    i += 2 + (digits + 1) / 2;
    if (submit) d.da = address; else d.oa = address;
    d.pid = b[i++] & 0xff;
    final int dcs = b[i++] & 0xff;
    if (submit) {
      final int vpf = (first >> 3) & 0x03;
      i += vpf == 2 ? 1 : vpf == 0 ? 0 : 7;
    } else {
      i += 7;
    }
    final int udl = b[i++] & 0xff;
    final int alphabet = (dcs & 0xc0) == 0 || (dcs & 0xf0) == 0xf0 ? (dcs >> 2) & 0x03 : (dcs & 0xf0) == 0xe0 ? 2 : 0;
    if ((dcs & 0xc0) == 0 && (dcs & 0x10) != 0 || (dcs & 0xf0) == 0xf0) d.msgClass = dcs & 0x03;
    if ((dcs & 0xf0) >= 0xc0 && (dcs & 0xf0) <= 0xe0) {
      d.mwi = true;
      d.mwiSet = (dcs >> 3) & 0x01;
    }
    d.dcs = alphabet == 2 ? 2 : alphabet == 1 ? 1 : 0;
    int headerOctets = 0;
    if (udhi) {
      final int udhl = b[i] & 0xff;
      headerOctets = udhl + 1;
      for (int j = i + 1; j < i + 1 + udhl; ) {
        final int iei = b[j] & 0xff, len = b[j + 1] & 0xff;
        if (iei == 0 && len == 3) {
          d.refId = b[j + 2] & 0xff;
          d.numParts = b[j + 3] & 0xff;
          d.partId = b[j + 4] & 0xff;
        } else if (iei == 5 && len == 4) {
          d.port = ((b[j + 2] & 0xff) << 8) | (b[j + 3] & 0xff);
        }
        j += 2 + len;
      }
    }
    if (d.dcs == 0) {
      final int skip = (headerOctets * 8 + 6) / 7;
      final StringBuilder text = new StringBuilder();
      for (int s = skip; s < udl; s++) {
        final int bit = s * 7;
        final int o = i + bit / 8, shift = bit % 8;
        int v = (b[o] & 0xff) >> shift;
        if (shift > 1 && o + 1 < b.length) v |= (b[o + 1] & 0xff) << (8 - shift);
        text.append(GSM7.charAt(v & 0x7f));
      }
      d.payload = text.toString().getBytes(StandardCharsets.UTF_8);
    } else {
      final int start = i + headerOctets;
      final int len = Math.max(0, Math.min(udl - headerOctets, b.length - start));
      d.payload = new byte[len];
      System.arraycopy(b, start, d.payload, 0, len);
    }
  }

  private static boolean isGsm7(String text) {
    for (int k = 0; k < text.length(); k++) {
      if (GSM7.indexOf(text.charAt(k)) < 0) return false;
    }
    return true;
  }

  private static void writeUserData(ByteArrayOutputStream out, String text, boolean ucs2, byte[] udh) {
    final int headerOctets = udh != null ? udh.length : 0;
    if (ucs2) {
      final byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
      out.write(headerOctets + body.length);
      if (udh != null) out.write(udh, 0, udh.length);
      out.write(body, 0, body.length);
      return;
    }
    final int skip = (headerOctets * 8 + 6) / 7;
    final int septets = skip + text.length();
    final byte[] packed = new byte[(septets * 7 + 7) / 8];
    if (udh != null) System.arraycopy(udh, 0, packed, 0, udh.length);
    for (int k = 0; k < text.length(); k++) {
      final int c = GSM7.indexOf(text.charAt(k));
      final int v = c < 0 ? GSM7.indexOf('?') : c;
      final int bit = (skip + k) * 7;
      packed[bit / 8] |= (byte) (v << (bit % 8));
      if (bit % 8 > 1) packed[bit / 8 + 1] |= (byte) (v >> (8 - bit % 8));
    }
    out.write(septets);
    out.write(packed, 0, packed.length);
  }

  /** A number from a tel/sip URI or plain digits, as semi-octets (TP address when tp, else RP). */
  private static void writeAddress(ByteArrayOutputStream out, String uriOrNumber, boolean tp) {
    final String number = digitsOf(uriOrNumber);
    if (number.isEmpty()) {
      out.write(0);
      if (tp) out.write(0x81);
      return;
    }
    final boolean international = uriOrNumber.contains("+");
    final byte[] bcd = new byte[(number.length() + 1) / 2];
    for (int k = 0; k < number.length(); k++) {
      final int digit = number.charAt(k) - '0';
      bcd[k / 2] |= (byte) (k % 2 == 0 ? digit : digit << 4);
    }
    if (number.length() % 2 == 1) bcd[bcd.length - 1] |= (byte) 0xf0;
    out.write(tp ? number.length() : bcd.length + 1);
    out.write(international ? 0x91 : 0x81);
    out.write(bcd, 0, bcd.length);
  }

  private static String readAddress(byte[] b, int i) {
    final int digits = b[i] & 0xff;
    final boolean international = (b[i + 1] & 0x70) == 0x10;
    final StringBuilder number = new StringBuilder(international ? "+" : "");
    for (int k = 0; k < digits; k++) {
      final int octet = b[i + 2 + k / 2] & 0xff;
      number.append((char) ('0' + (k % 2 == 0 ? octet & 0x0f : octet >> 4)));
    }
    return number.toString();
  }

  private static String digitsOf(String uriOrNumber) {
    if (uriOrNumber == null) return "";
    String s = uriOrNumber;
    final int colon = s.indexOf(':');
    if (s.startsWith("sip:") || s.startsWith("tel:")) s = s.substring(colon + 1);
    final int at = s.indexOf('@');
    if (at >= 0) s = s.substring(0, at);
    final int semi = s.indexOf(';');
    if (semi >= 0) s = s.substring(0, semi);
    return s.replaceAll("[^0-9]", "");
  }
}
