/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

import java.nio.ByteBuffer;

/** A MESSAGE: sends one and answers an incoming one. */
public class MessagingSession extends SipSession {
  SipMessage incoming;

  public MessagingSession(SipStack stack) {
    super(stack);
  }

  public boolean send(ByteBuffer payload, long len) { return send(payload, len, null); }

  public boolean send(ByteBuffer payload, long len, ActionConfig config) {
    final byte[] content = new byte[(int) len];
    if (payload != null && len > 0) {
      final ByteBuffer copy = payload.duplicate();
      copy.rewind();
      copy.get(content, 0, (int) Math.min(len, copy.remaining()));
    }
    return send(content, config);
  }

  public boolean send(byte[] content, ActionConfig config) {
    if (!stack.isStarted() || toUri == null) return false;
    final SipMessage request = request(tsip_request_type_t.tsip_MESSAGE, toUri, config, content);
    // A request with no target (empty Request-URI) is refused.
    final short code = toUri.trim().isEmpty() ? (short) 400 : (short) 202;
    final String phrase = code == 202 ? "Accepted" : "Bad Request";
    final SipMessage answer = response(tsip_request_type_t.tsip_MESSAGE, code, null);
    SipStack.raise(() -> stack.callback.OnMessagingEvent(new MessagingEvent(
        tsip_message_event_type_t.tsip_ao_message, code, phrase, this, answer)));
    return request != null;
  }

  public boolean accept() { return accept(null); }
  /**
   * Only reports whether an incoming MESSAGE is held. No response goes out, while the native
   * session sends one.
   */
  public boolean accept(ActionConfig config) { return incoming != null; }
  public boolean reject() { return reject(null); }
  public boolean reject(ActionConfig config) { return incoming != null; }
}
