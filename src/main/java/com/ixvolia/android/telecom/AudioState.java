/*
 * Gives telecom-named constants for the route bits, each a distinct power of two, so routes can be
 * ORed into one mask.
 */
package com.ixvolia.android.telecom;

/**
 * Audio route flags as the telecom layer names them; they match AudioMode's bits.
 */
public class AudioState {
    public static final int ROUTE_EARPIECE = 0x00000001;
    public static final int ROUTE_BLUETOOTH = 0x00000002;
    public static final int ROUTE_WIRED_HEADSET = 0x00000004;

    public static String audioRouteToString(int route) {
        // Delegates to AudioMode.toString, so the text for any mask is whatever that method gives.
        return com.ixvolia.android.services.telephony.common.AudioMode.toString(route);
    }
}
