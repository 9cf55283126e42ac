package com.ixvolia.ello.logging;

import com.selnevan.ello.log.AppLog;

/**
 * The logging facade under the name NativeService imports: the level calls are AppLog's,
 * and an error goes straight to AppLogger's error level.
 */
public class Log extends AppLog {

    public static void logError(String tag, String s) {
        if (AppLogger.logEnabled) {
            AppLogger.logError(tag, s);
        }
    }
}
