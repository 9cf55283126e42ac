/*
 * Stand-in for the native stack's CPU feature probe (org.fenvavia.utils), which is not served.
 */
package org.fenvavia.utils;

/**
 * Reports the CPU's features as the stack's utility library does: the ABIs the device runs.
 */
public class a_2 {
  public static String b() {
    return String.join(",", android.os.Build.SUPPORTED_ABIS);
  }
}
