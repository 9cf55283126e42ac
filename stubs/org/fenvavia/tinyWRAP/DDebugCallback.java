/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

public class DDebugCallback {
  public DDebugCallback() {
  }

  /**
   * Frees nothing here, unlike the native wrapper, where it frees the native object.
   */
  public void delete() {
  }
}
