/*
 * Gives the engine's services one-letter debug, info, warning, verbose and trace calls that pass
 * tag and message unchanged to AppLog.
 */
package com.selnevan.ello.core.log;

import com.selnevan.ello.log.AppLog;

/**
 * Short-named log calls of the engine's services, written to the app log.
 */
public class Logger {

    public static void d(String tag, String s) {
        AppLog.logDebug(tag, s);
    }

    public static void i(String tag, String s) {
        AppLog.logInfo(tag, s);
    }

    public static void w(String tag, String s) {
        AppLog.logWarning(tag, s);
    }

    public static void v(String tag, String s) {
        AppLog.logVerbose(tag, s);
    }

    public static void t(String tag, String s) {
        AppLog.logTrace(tag, s);
    }
}
