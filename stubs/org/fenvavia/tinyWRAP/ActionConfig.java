/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

import java.util.LinkedHashMap;
import java.util.Map;

/** Extra headers for one request or response; the stand-in sends no body, response line or media settings. */
public class ActionConfig {
  final Map<String, String> headers = new LinkedHashMap<>();

  public ActionConfig() {
  }

  public boolean addHeader(String name, String value) {
    headers.put(name, value);
    return true;
  }

  public boolean addPayload(java.nio.ByteBuffer payload, long len) {
    return true;
  }

  public boolean setActiveMedia(twrap_media_type_t type) {
    return true;
  }

  public ActionConfig setResponseLine(short code, String phrase) {
    return this;
  }

  public ActionConfig setMediaInt(twrap_media_type_t type, String key, int value) {
    return this;
  }

  public void delete() {
  }
}
