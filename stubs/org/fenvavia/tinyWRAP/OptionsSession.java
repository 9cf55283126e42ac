/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

/** An OPTIONS request. */
public class OptionsSession extends SipSession {
  public OptionsSession(SipStack stack) {
    super(stack);
  }

  public boolean send() { return send(null); }

  public boolean send(ActionConfig config) {
    if (!stack.isStarted()) return false;
    request(tsip_request_type_t.tsip_OPTIONS, toUri, config, null);
    return true;
  }

  public boolean accept() { return accept(null); }
  /**
   * Always true and sends nothing, while the native session sends a response.
   */
  public boolean accept(ActionConfig config) { return true; }
  public boolean reject() { return reject(null); }
  public boolean reject(ActionConfig config) { return true; }
}
