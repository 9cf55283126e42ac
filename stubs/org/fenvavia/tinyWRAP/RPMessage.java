/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 */
package org.fenvavia.tinyWRAP;

/** An encoded RP message (3GPP TS 24.011) ready to be sent as a MESSAGE body. */
public class RPMessage {
  private final byte[] payload;

  RPMessage(byte[] payload) {
    this.payload = payload;
  }

  public long getPayloadLength() {
    return payload.length;
  }

  public long getPayload(java.nio.ByteBuffer output, long maxsize) {
    final int len = (int) Math.min(payload.length, Math.min(maxsize, output.capacity()));
    // Written from index 0 as the native side writes: the buffer's position does not move.
    final java.nio.ByteBuffer target = output.duplicate();
    target.clear();
    target.put(payload, 0, len);
    return len;
  }

  public byte[] getBytes() {
    return payload.clone();
  }

  public void delete() {
  }
}
