/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

import java.util.LinkedHashMap;
import java.util.Map;

/** A SIP request or response as the stack hands it over: start line, headers and body. */
public class SipMessage {
  private final tsip_request_type_t requestType;
  private final short responseCode;
  private final String requestUri;
  private final Map<String, String> headers = new LinkedHashMap<>();
  private byte[] content;

  /** A request. */
  public SipMessage(tsip_request_type_t requestType, String requestUri, Map<String, String> headers, byte[] content) {
    this.requestType = requestType;
    this.responseCode = 0;
    this.requestUri = requestUri;
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        this.headers.put(header.getKey().toLowerCase(), header.getValue());
      }
    }
    this.content = content;
  }

  /** A response to a request of the given type. */
  public SipMessage(tsip_request_type_t requestType, short code, Map<String, String> headers) {
    this.requestType = requestType;
    this.responseCode = code;
    this.requestUri = null;
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        this.headers.put(header.getKey().toLowerCase(), header.getValue());
      }
    }
  }

  public boolean isResponse() { return responseCode != 0; }
  public tsip_request_type_t getRequestType() { return requestType; }
  public short getResponseCode() { return responseCode; }
  public String getRequestUri() { return requestUri; }

  /** Compact forms ("f", "t", "m", "i") name the same headers as their long forms. */
  public String getSipHeaderValue(String name) {
    if (name == null) return null;
    String key = name.toLowerCase();
    switch (key) {
      case "f": key = "from"; break;
      case "t": key = "to"; break;
      case "m": key = "contact"; break;
      case "i": key = "call-id"; break;
      case "c": key = "content-type"; break;
      default: break;
    }
    return headers.get(key);
  }

  /**
   * The index is ignored in this stub: headers are kept as one value per lowercased name, so a
   * repeated header gives only its last value, unlike the wrapper, which returns the header at
   * that index.
   */
  public String getSipHeaderValue(String name, long index) {
    return getSipHeaderValue(name);
  }

  public String getSipHeaderParamValue(String name, String param) {
    final String value = getSipHeaderValue(name);
    if (value == null || param == null) return null;
    for (String part : value.split(";")) {
      final int eq = part.indexOf("=");
      if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(param)) {
        return part.substring(eq + 1).trim();
      }
    }
    return null;
  }

  public String getSipTagValue(String name) {
    return getSipHeaderParamValue(name, "tag");
  }

  public String getBranchValue() { return getSipHeaderParamValue("via", "branch"); }

  public String getContactHeader() { return getSipHeaderValue("contact"); }
  public String getRegNextNonce() { return getSipHeaderParamValue("authentication-info", "nextnonce"); }

  /** Refresh interval in seconds, from the Expires header. */
  public int getRefreshValue() {
    final String expires = getSipHeaderValue("expires");
    try {
      return expires != null ? Integer.parseInt(expires.trim()) : 0;
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public int getKeepAlive() {
    final String value = getSipHeaderParamValue("via", "keep");
    try {
      return value != null ? Integer.parseInt(value) : 0;
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public byte[] getSipContent() { return content; }

  public long getSipContent(java.nio.ByteBuffer output, long maxsize) {
    if (content == null || output == null) return 0L;
    final int len = (int) Math.min(content.length, Math.min(maxsize, output.capacity()));
    // Written from index 0 as the native side writes: the buffer's position does not move.
    final java.nio.ByteBuffer target = output.duplicate();
    target.clear();
    target.put(content, 0, len);
    return len;
  }

  public String getContentType() { return getSipHeaderValue("content-type"); }

  public void delete() {
  }
}
