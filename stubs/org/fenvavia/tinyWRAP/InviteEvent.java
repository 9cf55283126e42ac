/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

public class InviteEvent extends SipEvent {
  private final tsip_invite_event_type_t type;
  private final twrap_media_type_t mediaType;

  InviteEvent(tsip_invite_event_type_t type, twrap_media_type_t mediaType, short code, String phrase, InviteSession session, SipMessage message) {
    super(code, phrase, session, message);
    this.type = type;
    this.mediaType = mediaType;
  }

  public tsip_invite_event_type_t getType() { return type; }
  public twrap_media_type_t getMediaType() { return mediaType; }
  public InviteSession getSession() { return (InviteSession) getBaseSession(); }

  /** The SIP error code of a failed request, 0 otherwise. */
  public int getErrorVal() { return getCode() >= 300 && getCode() < 700 ? getCode() : 0; }

  /** A new incoming call's session, taken by the application. */
  public CallSession takeCallSessionOwnership() {
    final SipSession session = getBaseSession();
    return session instanceof CallSession ? (CallSession) session : null;
  }
}
