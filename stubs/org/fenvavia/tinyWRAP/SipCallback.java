/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

public class SipCallback {
  public SipCallback() {
  }

  public int OnDialogEvent(DialogEvent e) { return 0; }
  public int OnStackEvent(StackEvent e) { return 0; }
  public int OnInviteEvent(InviteEvent e) { return 0; }
  public int OnMessagingEvent(MessagingEvent e) { return 0; }
  public int OnOptionsEvent(OptionsEvent e) { return 0; }
  public int OnRegistrationEvent(RegistrationEvent e) { return 0; }
  public int OnSubscriptionEvent(SubscriptionEvent e) { return 0; }

  /**
   * Frees nothing here, unlike a SWIG proxy's delete, which frees its native object.
   */
  public void delete() {
  }
}
