/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

public class RegistrationEvent extends SipEvent {
  private final tsip_register_event_type_t type;

  RegistrationEvent(tsip_register_event_type_t type, short code, String phrase, RegistrationSession session, SipMessage message) {
    super(code, phrase, session, message);
    this.type = type;
  }

  public tsip_register_event_type_t getType() { return type; }
  public RegistrationSession getSession() { return (RegistrationSession) getBaseSession(); }
}
