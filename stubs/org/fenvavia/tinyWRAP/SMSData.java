/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 */
package org.fenvavia.tinyWRAP;

/**
 * A decoded RP message and, for RP-DATA, its SMS TPDU. The payload is the user data as text bytes
 * (UTF-8 for the 7-bit alphabet, UTF-16BE for UCS-2, raw for 8-bit data). getDcs() is 0 for the
 * 7-bit alphabet, 1 for 8-bit data and 2 for UCS-2.
 */
public class SMSData {
  twrap_sms_type_t type = twrap_sms_type_t.twrap_sms_type_none;
  int mr;
  String oa;
  String da;
  byte[] payload = new byte[0];
  int dcs;
  int pid;
  int msgClass = -1;
  boolean mwi;
  int mwiSet = -1;
  int port = -1;
  int partId = -1;
  int numParts = -1;
  int refId = -1;
  int cause;
  String contentType;

  public twrap_sms_type_t getType() { return type; }
  public int getMR() { return mr; }
  public String getOA() { return oa; }
  public String getDA() { return da; }
  public long getPayloadLength() { return payload.length; }

  public long getPayload(java.nio.ByteBuffer output, long maxsize) {
    final int len = (int) Math.min(payload.length, Math.min(maxsize, output.capacity()));
    // Written from index 0 as the native side writes: the buffer's position does not move.
    final java.nio.ByteBuffer target = output.duplicate();
    target.clear();
    target.put(payload, 0, len);
    return len;
  }

  public int getDcs() { return dcs; }
  public int getPid() { return pid; }
  public int getMsgClass() { return msgClass; }
  public boolean getMwiMsg() { return mwi; }
  public int getMWISetIndicator() { return mwiSet; }
  public int getPortNumber() { return port; }
  public int getPartId() { return partId; }
  public int getNumParts() { return numParts; }
  public int getRefId() { return refId; }
  public int getCause() { return cause; }
  public String getContentType() { return contentType; }

  public void delete() {
  }
}
