/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

/** An INVITE dialog: accepted, rejected or hung up; its media manager holds no media. */
public class InviteSession extends SipSession {
  String remoteUri;
  twrap_media_type_t mediaType = twrap_media_type_t.twrap_media_audio;
  private final MediaSessionMgr mediaMgr = new MediaSessionMgr();

  public InviteSession(SipStack stack) {
    super(stack);
  }

  void inviteEvent(tsip_invite_event_type_t type, int code, String phrase, SipMessage message) {
    SipStack.raise(() -> stack.callback.OnInviteEvent(new InviteEvent(type, mediaType, (short) code, phrase, this, message)));
  }

  void terminate(short code, String phrase) {
    terminate(code, phrase, null);
  }

  /** The network's BYE ends the dialog; in a USSD dialog it carries the last answer. */
  void terminate(short code, String phrase, byte[] ussdXml) {
    if (find(getId()) != null) {
      close(fromNetwork(tsip_request_type_t.tsip_BYE, ussdXml));
    }
  }

  /** A USSD answer that asks for more arrives in an INFO within the dialog. */
  void ussdInfo(byte[] ussdXml) {
    inviteEvent(tsip_invite_event_type_t.tsip_i_request, tinyWRAPConstants.tsip_event_code_dialog_request_incoming,
        "Incoming Request", fromNetwork(tsip_request_type_t.tsip_INFO, ussdXml));
  }

  private SipMessage fromNetwork(tsip_request_type_t type, byte[] ussdXml) {
    final java.util.Map<String, String> headers = new java.util.LinkedHashMap<>();
    headers.put("From", "<" + (remoteUri != null ? remoteUri : toUri) + ">");
    headers.put("To", "<" + stack.getIMPU() + ">");
    headers.put("Call-ID", "call-" + getId());
    if (ussdXml != null) headers.put("Content-Type", "application/vnd.3gpp.ussd+xml");
    return new SipMessage(type, stack.getIMPU(), headers, ussdXml);
  }

  public boolean accept() { return accept(null); }

  public boolean accept(ActionConfig config) {
    if (find(getId()) == null || connected) return false;
    connected = true;
    dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected, "Dialog connected", null);
    return true;
  }

  public boolean hangup() { return hangup(null); }

  public boolean hangup(ActionConfig config) {
    if (find(getId()) == null) return false;
    close();
    return true;
  }

  public boolean reject() { return reject(null); }

  public boolean reject(ActionConfig config) { return hangup(config); }

  /**
   * Only reports whether the dialog is still open. No INFO is sent and the payload is ignored,
   * while the native session sends it within the dialog.
   */
  public boolean sendInfo(java.nio.ByteBuffer payload, long len, ActionConfig config) {
    return find(getId()) != null;
  }

  public boolean sendInfo(java.nio.ByteBuffer payload, long len) { return sendInfo(payload, len, null); }

  public MediaSessionMgr getMediaMgr() { return mediaMgr; }
}
