/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

public class OptionsEvent extends SipEvent {
  private final tsip_options_event_type_t type;

  OptionsEvent(tsip_options_event_type_t type, short code, String phrase, OptionsSession session, SipMessage message) {
    super(code, phrase, session, message);
    this.type = type;
  }

  public tsip_options_event_type_t getType() { return type; }
  public OptionsSession getSession() { return (OptionsSession) getBaseSession(); }

  public OptionsSession takeSessionOwnership() {
    return getSession();
  }
}
