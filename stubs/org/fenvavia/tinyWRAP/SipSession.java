/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** One SIP dialog of the stack: its id, the headers and capabilities its requests carry. */
public class SipSession {
  private static final AtomicLong nextId = new AtomicLong(1);
  private static final Map<Long, SipSession> sessions = new ConcurrentHashMap<>();

  final SipStack stack;
  private final long id;
  final Map<String, String> headers = new LinkedHashMap<>();
  final List<String> caps = new ArrayList<>();
  String toUri;
  String fromUri;
  long expires;
  boolean connected;

  public SipSession(SipStack stack) {
    this.stack = stack;
    this.id = nextId.getAndIncrement();
    sessions.put(id, this);
  }

  static SipSession find(long id) { return sessions.get(id); }

  static List<SipSession> all() { return new ArrayList<>(sessions.values()); }

  public long getId() { return id; }
  public SipStack getStack() { return stack; }

  public boolean addHeader(String name, String value) {
    headers.put(name, value);
    return true;
  }

  public boolean removeHeader(String name) {
    headers.remove(name);
    return true;
  }

  public boolean addCaps(String name, String value) {
    caps.add(value == null ? name : name + "=" + value);
    return true;
  }

  public boolean addCaps(String name) { return addCaps(name, null); }

  public boolean removeCaps(String name) {
    caps.removeIf(c -> c.equals(name) || c.startsWith(name + "="));
    return true;
  }

  public boolean setExpires(long expires) {
    this.expires = expires;
    return true;
  }

  public boolean setFromUri(String uri) {
    fromUri = uri;
    return true;
  }

  public boolean setToUri(String uri) {
    toUri = uri;
    return true;
  }

  public boolean setSilentHangup(boolean silent) { return true; }
  public boolean setGeoLocationSupport(boolean supported) { return true; }
  public boolean setUseOfAVPFInSDP(boolean enabled) { return true; }
  public boolean setCodecSettings(boolean allCodecs) { return true; }

  /** A PIDF-LO body for the next request (the stand-in sends none). */
  public boolean setGeolocationData(String pidf) {
    return true;
  }

  public boolean setPaniPlani(String pani, String plani) {
    if (pani != null) headers.put("P-Access-Network-Info", pani);
    if (plani != null) headers.put("P-Last-Access-Network-Info", plani);
    return true;
  }
  public boolean addSigCompCompartment(String compId) { return true; }
  public boolean removeSigCompCompartment(String compId) { return true; }
  public String getToUri() { return toUri; }

  /** The request as it leaves: the stack headers, then the session and the action headers. */
  SipMessage request(tsip_request_type_t type, String uri, ActionConfig config, byte[] content) {
    final Map<String, String> all = new LinkedHashMap<>(stack.headers);
    all.putAll(headers);
    if (config != null) all.putAll(config.headers);
    all.put("From", "<" + (fromUri != null ? fromUri : stack.getIMPU()) + ">");
    all.put("To", "<" + uri + ">");
    all.put("Call-ID", "call-" + id);
    all.put("Via", "SIP/2.0/UDP " + stack.getIMPU() + ";branch=z9hG4bK" + id + "x" + System.nanoTime());
    if (!caps.isEmpty()) all.put("Contact", "<" + stack.getIMPU() + ">;" + String.join(";", caps));
    final SipMessage message = new SipMessage(type, uri, all, content);
    SipStack.recordSent(message);
    return message;
  }

  /** A response from the network to this session's request. */
  SipMessage response(tsip_request_type_t type, short code, Map<String, String> extra) {
    final Map<String, String> all = new LinkedHashMap<>();
    all.put("From", "<" + (fromUri != null ? fromUri : stack.getIMPU()) + ">");
    all.put("To", "<" + (toUri != null ? toUri : stack.getIMPU()) + ">");
    all.put("Call-ID", "call-" + id);
    final SipMessage request = SipStack.lastSentBy(this);
    if (request != null && request.getSipHeaderValue("via") != null) all.put("Via", request.getSipHeaderValue("via"));
    if (extra != null) all.putAll(extra);
    return new SipMessage(type, code, all);
  }

  void dialogEvent(int code, String phrase, SipMessage message) {
    SipStack.raise(() -> stack.callback.OnDialogEvent(new DialogEvent((short) code, phrase, this, message)));
  }

  /** The dialog has ended on the network's side: the stack drops it without further events. */
  void forget() {
    sessions.remove(id);
    connected = false;
  }

  /** Ends the dialog: terminating, then terminated. */
  void close() {
    close(null);
  }

  /** Ends the dialog as the message (the network's BYE) ends it. */
  void close(SipMessage message) {
    if (sessions.remove(id) != null) {
      connected = false;
      dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminating, "Terminating", message);
      dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, "Terminated", message);
    }
  }

  public void delete() {
  }
}
