/*
 * Extends AppLog, so callers reach its static level methods under this name. It adds constant
 * guard flags and an error method that only AppLogger.logEnabled gates.
 */
package com.ixvolia.ello.logging;

import com.selnevan.ello.log.AppLog;

/**
 * The logging facade under the name NativeService imports: the level calls are AppLog's,
 * and an error goes straight to AppLogger's error level.
 */
public class Log extends AppLog {

    /**
     * Build-time switches for the callers' guards; whether a line is written is still decided by
     * the level that AppLog and AppLogger check.
     */
    public static final boolean DEBUG = true;
    public static final boolean INFO = true;
    public static final boolean WARN = true;
    public static final boolean ERROR = true;

    public static void logError(String tag, String s) {
        // When logging is off, the error is dropped without reaching AppLogger.
        if (AppLogger.logEnabled) {
            AppLogger.logError(tag, s);
        }
    }
}
