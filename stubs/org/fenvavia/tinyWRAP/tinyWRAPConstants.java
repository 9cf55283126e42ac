/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

/** Event codes that the stack reports. */
public interface tinyWRAPConstants {
  int tsip_event_code_dialog_transport_error = 702;
  int tsip_event_code_dialog_request_incoming = 800;
  int tsip_event_code_dialog_connecting = 900;
  int tsip_event_code_dialog_connected = 901;
  int tsip_event_code_dialog_terminating = 902;
  int tsip_event_code_dialog_terminated = 903;
  int tsip_event_code_stack_started = 951;
  int tsip_event_code_stack_stopping = 952;
  int tsip_event_code_stack_stopped = 953;
  int tsip_event_code_stack_transport_disconnected = 965;
  int tsip_event_code_ipsec_intf_down = 966;
  int tsip_event_code_stack_transport_connected = 967;
}
