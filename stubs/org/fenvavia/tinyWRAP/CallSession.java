/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

/** An audio/video call: placed, held, resumed and hung up. */
public class CallSession extends InviteSession {
  private boolean held;

  public CallSession(SipStack stack) {
    super(stack);
  }

  /**
   * Ringing, 200 OK and the connected dialog event are raised before this returns, where the
   * native stack raises them later, or a failure, as the network answers.
   */
  public boolean call(String remoteUri, twrap_media_type_t media, ActionConfig config) {
    if (!stack.isStarted()) return false;
    if (connected) {
      // A call on an established dialog is a re-INVITE with the new media: the network takes it.
      this.mediaType = media;
      final SipMessage reinvite = request(tsip_request_type_t.tsip_INVITE, this.remoteUri, config, null);
      inviteEvent(tsip_invite_event_type_t.tsip_m_updated, 200, "OK", response(tsip_request_type_t.tsip_INVITE, (short) 200, null));
      return reinvite != null;
    }
    this.remoteUri = remoteUri;
    this.toUri = remoteUri;
    this.mediaType = media;
    final SipMessage invite = request(tsip_request_type_t.tsip_INVITE, remoteUri, config, null);
    dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connecting, "Dialog connecting", null);
    final java.util.Map<String, String> contact = java.util.Collections.singletonMap("Contact", "<" + remoteUri + ">");
    inviteEvent(tsip_invite_event_type_t.tsip_ao_request, 180, "Ringing", response(tsip_request_type_t.tsip_INVITE, (short) 180, contact));
    final SipMessage ok = response(tsip_request_type_t.tsip_INVITE, (short) 200, contact);
    inviteEvent(tsip_invite_event_type_t.tsip_ao_request, 200, "OK", ok);
    connected = true;
    dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected, "Dialog connected", ok);
    return invite != null;
  }

  public boolean call(String remoteUri, twrap_media_type_t media) { return call(remoteUri, media, null); }

  public boolean callAudio(String remoteUri, ActionConfig config) { return call(remoteUri, twrap_media_type_t.twrap_media_audio, config); }

  public boolean callAudioVideo(String remoteUri, ActionConfig config) { return call(remoteUri, twrap_media_type_t.twrap_media_audiovideo, config); }

  public boolean hold() { return hold(null); }

  public boolean hold(ActionConfig config) {
    if (!connected) return false;
    held = true;
    // Hold always succeeds here, where the native stack reports its result only once the network
    // answers.
    inviteEvent(tsip_invite_event_type_t.tsip_m_local_hold_ok, 200, "OK", null);
    return true;
  }

  public boolean resume() { return resume(null); }

  public boolean resume(ActionConfig config) {
    if (!connected || !held) return false;
    held = false;
    inviteEvent(tsip_invite_event_type_t.tsip_m_local_resume_ok, 200, "OK", null);
    return true;
  }

  public boolean isHeld() { return held; }

  /**
   * Nothing is sent here, where the native stack sends the digit in the call's media.
   */
  public boolean sendDTMF(int number) { return connected; }

  public boolean transfer(String referToUri, ActionConfig config) { return connected; }

  public boolean setSessionTimer(long timeout, String refresher) { return true; }
  public boolean set100rel(boolean enabled) { return true; }
  public boolean setSTUNServer(String hostname, int port) { return true; }
  public boolean setQoS(tmedia_qos_stype_t type, tmedia_qos_strength_t strength) { return true; }

  /** Places the call from the given identity (the self number is its display). */
  public boolean call(String remoteUri, String fromUri, twrap_media_type_t media, ActionConfig config, String selfNumber) {
    if (fromUri != null) setFromUri(fromUri);
    return call(remoteUri, media, config);
  }

  public boolean transfer(String referToUri) { return transfer(referToUri, null); }
  public boolean setGeolocation(String value) { headers.put("Geolocation", value); return true; }
  public boolean setContentId(String value) { headers.put("Content-ID", value); return true; }
  public boolean sendRTPThreshold(int packetLoss, double jitter) { return true; }
  public boolean sendRSSIChanged(int rssi) { return true; }
  public boolean sendCameraResolution(int resolution) { return true; }
  /** No media flows: no packets are lost and there is no jitter. */
  public int getAvgPacketLoss() { return 0; }
  public double getAvgJitter() { return 0.0; }
  public int getCallStats() { return 0; }
}
