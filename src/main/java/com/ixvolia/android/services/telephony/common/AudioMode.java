/*
 * Defines the four audio routes as single bits plus masks and two extra flags, and renders a value
 * as a comma-separated list of the routes it contains.
 */
package com.ixvolia.android.services.telephony.common;

/**
 * Audio routes as bit flags; a set of supported routes is their OR.
 */
public class AudioMode {
    public static final int EARPIECE = 0x00000001;
    public static final int BLUETOOTH = 0x00000002;
    public static final int WIRED_HEADSET = 0x00000004;
    public static final int SPEAKER = 0x00000008;
    /**
     * Example: EARPIECE | WIRED_HEADSET is 0x5.
     */
    public static final int WIRED_OR_EARPIECE = EARPIECE | WIRED_HEADSET;
    public static final int ALL_MODES = EARPIECE | BLUETOOTH | WIRED_HEADSET | SPEAKER;
    public static final int DEFAULT_MODE = EARPIECE;
    /**
     * Outside ALL_MODES, so toString ignores it; 0x10 on its own prints UNKNOWN.
     */
    public static final int HEADSET_PLUGGED = 0x00000010;
    public static final int RESET = 0x00000020;

    public static String toString(int mode) {
        if ((mode & ALL_MODES) == 0) {
            return "UNKNOWN";
        }
        StringBuilder buffer = new StringBuilder();
        if ((mode & EARPIECE) == EARPIECE) buffer.append("EARPIECE, ");
        if ((mode & BLUETOOTH) == BLUETOOTH) buffer.append("BLUETOOTH, ");
        if ((mode & WIRED_HEADSET) == WIRED_HEADSET) buffer.append("WIRED_HEADSET, ");
        if ((mode & SPEAKER) == SPEAKER) buffer.append("SPEAKER, ");
        // Each appended name ends with a comma and space and at least one was appended, so cutting
        // the last two characters drops only the trailing separator; example: 0x9 gives EARPIECE,
        // SPEAKER.
        return buffer.substring(0, buffer.length() - 2);
    }

    public static String audioModeToString(int mode) {
        return toString(mode);
    }
}
