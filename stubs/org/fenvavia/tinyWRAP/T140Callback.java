/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

/** Receives real-time text of a call. */
public class T140Callback {
  public T140Callback() {
  }

  public int ondata(T140CallbackData data) { return 0; }

  public void delete() {
  }
}
