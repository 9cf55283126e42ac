/*
 * Formats java.util.logging records as logcat-style lines, while FINEST records are written as
 * their bare message followed by a newline.
 */
package com.ixvolia.ello.logging;

import android.util.Log;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.LogRecord;

class LogFormatter2 extends LogFormatter {
	@Override
	public String format(LogRecord record) {
		String message;

		if (record.getLevel().intValue() == Level.FINEST.intValue()) {
			message = record.getMessage() + "\n";
		} else if (record.getThrown() == null) {
			// Writes month-day, time with milliseconds, PID padded to five, thread id left-aligned
			// in five, the level letter, a tag taken from the first parameter, then the message;
			// PID 42 prints as "   42". At least one parameter is required.
			message = String.format(Locale.US, "%1$tm-%1$td %1$tT.%1$tL %2$5d-%3$-5d %4$s/%5$s: %6$s%n",
					record.getMillis(),
					PID,
					record.getThreadID(),
					levelToChar(record.getLevel()),
					record.getParameters()[0],
					record.getMessage());
		} else {
			// A thrown exception's stack trace is appended after the line break.
			message = String.format(Locale.US, "%1$tm-%1$td %1$tT.%1$tL %2$5d-%3$-5d %4$s/%5$s: %6$s%n%7$s",
					record.getMillis(),
					PID,
					record.getThreadID(),
					levelToChar(record.getLevel()),
					record.getParameters()[0],
					record.getMessage(),
					Log.getStackTraceString(record.getThrown()));
		}

		return message;
	}
}
