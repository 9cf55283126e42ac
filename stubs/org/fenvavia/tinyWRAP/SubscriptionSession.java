/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

/** A SUBSCRIBE dialog. */
public class SubscriptionSession extends SipSession {
  public SubscriptionSession(SipStack stack) {
    super(stack);
  }

  public boolean subscribe() {
    if (!stack.isStarted()) return false;
    request(tsip_request_type_t.tsip_SUBSCRIBE, toUri, null, null);
    final SipMessage answer = response(tsip_request_type_t.tsip_SUBSCRIBE, (short) 200, null);
    if (!connected) dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connecting, "Dialog connecting", null);
    SipStack.raise(() -> stack.callback.OnSubscriptionEvent(new SubscriptionEvent(
        tsip_subscribe_event_type_t.tsip_ao_subscribe, (short) 200, "OK", this, answer)));
    if (!connected) dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected, "OK", answer);
    connected = true;
    return true;
  }

  public boolean unSubscribe() {
    if (!stack.isStarted()) return false;
    request(tsip_request_type_t.tsip_SUBSCRIBE, toUri, null, null);
    close();
    return true;
  }
}
