/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

/** Media proxy plugin; no media flows through the stand-in. */
public class ProxyAudioProducer extends ProxyPlugin {
  private static boolean registered;

  /**
   * Only sets a flag, while the native call registers the plugin.
   */
  public static boolean registerPlugin() {
    registered = true;
    return true;
  }

  public static boolean isRegistered() { return registered; }
}
