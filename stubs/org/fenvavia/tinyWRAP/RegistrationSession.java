/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

import java.util.LinkedHashMap;
import java.util.Map;

/** The REGISTER dialog. The registrar's answer is SipStack.setRegistrarAnswer's. */
public class RegistrationSession extends SipSession {
  private boolean registered;

  public RegistrationSession(SipStack stack) {
    super(stack);
  }

  public boolean register_() { return register_(null); }

  public boolean register_(ActionConfig config) {
    if (!stack.isStarted()) return false;
    final String to = toUri != null ? toUri : stack.getIMPU();
    final SipMessage register = request(tsip_request_type_t.tsip_REGISTER, to, config, null);
    final short code = SipStack.registrarCode();
    final String phrase = SipStack.registrarPhrase();
    final Map<String, String> headers = new LinkedHashMap<>();
    if (code >= 200 && code < 300) {
      final String contact = register.getContactHeader();
      headers.put("Contact", (contact != null ? contact : "<" + stack.getIMPU() + ">") + ";expires=" + (expires > 0 ? expires : 3600));
      headers.put("Expires", String.valueOf(expires > 0 ? expires : 3600));
    }
    final SipMessage answer = response(tsip_request_type_t.tsip_REGISTER, code, headers);
    if (!registered) dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connecting, "Dialog connecting", null);
    SipStack.raise(() -> stack.callback.OnRegistrationEvent(new RegistrationEvent(
        tsip_register_event_type_t.tsip_ao_register, code, phrase, this, answer)));
    if (code >= 200 && code < 300) {
      if (!registered) dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected, phrase, answer);
      registered = true;
      connected = true;
    } else {
      registered = false;
      forget();
      dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, phrase, answer);
    }
    return true;
  }

  public boolean unRegister() { return unRegister(null); }

  public boolean unRegister(ActionConfig config) {
    if (!stack.isStarted()) return false;
    request(tsip_request_type_t.tsip_REGISTER, toUri != null ? toUri : stack.getIMPU(), config, null);
    // Unregistering always succeeds here with 200 and no exchange, while the native stack reports
    // the registrar's real answer.
    final SipMessage answer = response(tsip_request_type_t.tsip_REGISTER, (short) 200, null);
    registered = false;
    connected = false;
    dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminating, "Dialog terminating", null);
    SipStack.raise(() -> stack.callback.OnRegistrationEvent(new RegistrationEvent(
        tsip_register_event_type_t.tsip_ao_unregister, (short) 200, "OK", this, answer)));
    dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, "Dialog terminated", answer);
    return true;
  }

  public boolean accept() { return accept(null); }
  public boolean accept(ActionConfig config) { return true; }
  public boolean reject() { return reject(null); }
  public boolean reject(ActionConfig config) { return true; }
  public boolean isRegistered() { return registered; }
}
