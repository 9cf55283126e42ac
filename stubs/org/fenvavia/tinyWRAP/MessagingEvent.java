/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

public class MessagingEvent extends SipEvent {
  private final tsip_message_event_type_t type;

  MessagingEvent(tsip_message_event_type_t type, short code, String phrase, MessagingSession session, SipMessage message) {
    super(code, phrase, session, message);
    this.type = type;
  }

  public tsip_message_event_type_t getType() { return type; }
  public MessagingSession getSession() { return (MessagingSession) getBaseSession(); }

  /** An incoming MESSAGE's session, taken by the application. */
  public MessagingSession takeSessionOwnership() {
    return getSession();
  }
}
