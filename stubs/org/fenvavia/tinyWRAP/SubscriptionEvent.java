/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

public class SubscriptionEvent extends SipEvent {
  private final tsip_subscribe_event_type_t type;

  SubscriptionEvent(tsip_subscribe_event_type_t type, short code, String phrase, SubscriptionSession session, SipMessage message) {
    super(code, phrase, session, message);
    this.type = type;
  }

  public tsip_subscribe_event_type_t getType() { return type; }
  public SubscriptionSession getSession() { return (SubscriptionSession) getBaseSession(); }
}
