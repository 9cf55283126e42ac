/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

/** A piece of real-time text. */
public class T140CallbackData {
  private final tmedia_t140_data_type_t type;
  private final byte[] data;

  public T140CallbackData(tmedia_t140_data_type_t type, byte[] data) {
    this.type = type;
    this.data = data;
  }

  public tmedia_t140_data_type_t getType() { return type; }
  public long getSize() { return data == null ? 0 : data.length; }

  public byte[] getData() {
    return data == null ? null : data.clone();
  }

  public long getData(java.nio.ByteBuffer output, long maxsize) {
    if (data == null) return 0;
    final int len = (int) Math.min(maxsize, data.length);
    // Written from index 0 as the native side writes: the buffer's position does not move.
    final java.nio.ByteBuffer target = output.duplicate();
    target.clear();
    target.put(data, 0, len);
    return len;
  }
}
