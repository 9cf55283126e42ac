/*
 * Routes log calls to AppLogger, each call guarded by one of AppLogger's enabled flags, and keeps
 * the app log level. The methods map to different AppLogger levels: logDebug writes at info,
 * logWarning at debug, logInfo at verbose, logTrace at warning, and logVerbose, error and logError
 * at error. setLogLevel and toggleDebugLogs change logLevel and then call applyLogLevel.
 * applyLogLevel saves the level through ScConfig under LOG_LEVEL_SETTINGS and, once the engine is
 * initialized, sets the SIP stack's debug level.
 */
package com.selnevan.ello.log;

import android.content.pm.ApplicationInfo;

import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.logging.AppLogger;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.NgnSipStack;

public class AppLog {
	/**
	 * Mutable current level, starting at 3; setLogLevel and toggleDebugLogs change it.
	 */
	public static int logLevel = 3;
	public static int levelAll = 6;
	public static int debugLevel = 5;
	public static int levelInfo = 4;
	public static int defaultLevel = 3;
	public static int releaseLevel = 2;
	public static final int LEVEL_DEBUG = 5;
	public static final int LEVEL_RELEASE = 2;
	/**
	 * The highest app level at which the stack logs at its low level (see setLogLevel).
	 */
	public static final int DEBUG_LEVEL = 3;

	public static void setLogLevel(int newLevel) {
		logDebug("SmartChat:KinLog", "set_loglevel to :" + newLevel);

		logLevel = newLevel;

		// Levels up to defaultLevel (3) give the stack level 2, and higher ones give 4; for
		// example, 5 gives 4 and 2 gives 2.
		int engineLevel = (logLevel <= defaultLevel) ? 2 : 4;
		applyLogLevel(logLevel, engineLevel);

		logDebug("SmartChat:KinLog", "After Setting LogLevels are :" + logLevel);
	}

	public static int getLogLevel() {
		return logLevel;
	}

	public static void logInfo(String tag, String s) {
		if (AppLogger.verboseLogging) {
			AppLogger.logVerbose(tag, s);
		}
	}

	public static void logWarning(String tag, String s) {
		if (AppLogger.debugLogging) {
			AppLogger.logDebug(tag, s);
		}
	}

	public static void logDebug(String tag, String s) {
		if (AppLogger.infoLogging) {
			AppLogger.logInfo(tag, s);
		}
	}

	public static void logTrace(String tag, String s) {
		if (AppLogger.warningLogging) {
			AppLogger.logWarning(tag, s);
		}
	}

	public static void logVerbose(String tag, String s) {

		if (AppLogger.logEnabled) {
			AppLogger.logError(tag, s);
		}
	}

	public static void logException(String tag, String message,
			final Exception e) {
		if (AppLogger.logEnabled) {
			AppLogger.logErrorWithThrowable(tag, message, e);
		}
	}

	public static boolean isDebugBuild() {
		boolean isDebug = false;
		ApplicationInfo appInfo = AppContext.getContext().getApplicationInfo();
		int manifestFlags = appInfo.flags;
		// True when the manifest marks the app debuggable, shown by the FLAG_DEBUGGABLE bit in
		// ApplicationInfo.flags.
		if ((manifestFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			isDebug = true;
		}
		return isDebug;
	}

	public static boolean toggleDebugLogs() {
		logVerbose("SmartChat:KinLog", "toggleDebugNReleaseLogs current logs: "
				+ getLogLevel());
		// Only the exact levels 5 and 2 are swapped; any other current level, such as the initial
		// 3, is left as it is.
		if (getLogLevel() == debugLevel) {
			setLogLevel(releaseLevel);
			applyLogLevel(releaseLevel, 2);
		} else if (getLogLevel() == releaseLevel) {
			setLogLevel(debugLevel);
			applyLogLevel(debugLevel, 4);
		}

		logVerbose("SmartChat:KinLog", "toggleDebugNReleaseLogs After Setting: "
				+ getLogLevel());

		return true;
	}

	public static void applyLogLevel(final int logLevel, int engineLogLevel) {
		// The preference is written before and regardless of the engine check below.
		ScConfig.getInstance()
				.putIntPref("LOG_LEVEL_SETTINGS", logLevel).apply();

		// pass the engine debug level on to the SIP stack when the engine is up
		if (Engine.initPlugins().isInitialized()) {
			NgnSipStack stack = Engine.initPlugins().getStackSettings().getConfig();
			if (stack != null) {
				stack.setDebuglevel(engineLogLevel);
			}
		}
	}

	/*
	 * The short names the other classes log under, each the same as the long one beside it.
	 */
	public static int getLevel() {
		return getLogLevel();
	}

	public static boolean toggleLevel() {
		return toggleDebugLogs();
	}

	public static void debug(String tag, String s) {
		logDebug(tag, s);
	}

	public static void info(String tag, String s) {
		logInfo(tag, s);
	}

	public static void warn(String tag, String s) {
		logWarning(tag, s);
	}

	public static void verbose(String tag, String s) {
		logVerbose(tag, s);
	}

	public static void error(String tag, String s) {
		logVerbose(tag, s);
	}

	public static void logError(String tag, String s) {
		logVerbose(tag, s);
	}

	public static void exception(String tag, String message, final Exception e) {
		logException(tag, message, e);
	}
}
