/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

/** What every stack event carries: a code, its phrase, the session and the message. */
public class SipEvent {
  private final short code;
  private final String phrase;
  private final SipSession session;
  private final SipMessage message;

  SipEvent(short code, String phrase, SipSession session, SipMessage message) {
    this.code = code;
    this.phrase = phrase;
    this.session = session;
    this.message = message;
  }

  public short getCode() { return code; }
  public String getPhrase() { return phrase; }
  public SipSession getBaseSession() { return session; }
  public SipMessage getSipMessage() { return message; }
  public SipStack getStack() { return session != null ? session.getStack() : SipStack.current; }

  public void delete() {
  }
}
