/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

import java.util.LinkedHashMap;
import java.util.Map;

/** Extra headers, a response line and media settings for one request or response. */
public class ActionConfig {
  final Map<String, String> headers = new LinkedHashMap<>();
  short responseCode;
  byte[] payload;
  String responsePhrase;
  final Map<String, Object> media = new LinkedHashMap<>();

  public ActionConfig() {
  }

  public boolean addHeader(String name, String value) {
    headers.put(name, value);
    return true;
  }

  public boolean addPayload(java.nio.ByteBuffer payload, long len) {
    this.payload = new byte[(int) len];
    final java.nio.ByteBuffer copy = payload.duplicate();
    copy.rewind();
    copy.get(this.payload, 0, (int) Math.min(len, copy.remaining()));
    return true;
  }

  public boolean setActiveMedia(twrap_media_type_t type) {
    media.put("active", type);
    return true;
  }

  public ActionConfig setResponseLine(short code, String phrase) {
    responseCode = code;
    responsePhrase = phrase;
    return this;
  }

  public ActionConfig setMediaString(twrap_media_type_t type, String key, String value) {
    media.put(type + ":" + key, value);
    return this;
  }

  public ActionConfig setMediaInt(twrap_media_type_t type, String key, int value) {
    media.put(type + ":" + key, value);
    return this;
  }

  public void delete() {
  }
}
