/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

public class DDebugCallback {
  public DDebugCallback() {
  }

  public int OnDebugInfo(String message) { return 0; }
  public int OnDebugWarn(String message) { return 0; }
  public int OnDebugError(String message) { return 0; }
  public int OnDebugFatal(String message) { return 0; }

  public void delete() {
  }
}
