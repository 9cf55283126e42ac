/*
 * Shared base for the log formatters, holding the process id, a US-locale month-day timestamp
 * format and a level-to-letter mapping.
 */
package com.ixvolia.ello.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Level;

public abstract class LogFormatter extends Formatter {
    protected static final int PID = android.os.Process.myPid();
    protected static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    protected static Date lastDate = new Date();

    protected static String levelToChar(Level pLevel) {
        int levelValue = pLevel.intValue();
        if (levelValue >= Level.SEVERE.intValue()) {
            return "E";
        } else if (levelValue >= Level.WARNING.intValue()) {
            return "W";
        } else if (levelValue >= Level.INFO.intValue()) {
            return "I";
        } else if (levelValue >= Level.CONFIG.intValue()) {
            return "D";
        } else {
            return "V";
        }
    }
}
