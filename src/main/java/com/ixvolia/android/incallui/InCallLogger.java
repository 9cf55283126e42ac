/*
 * Keeps one process-wide instance that the library consults for logging and for host facts such as
 * call titles, SIM data, conference size and handout rules; each answer comes from an overridable
 * method, so a host subclass installed with setAppInterface changes the behaviour everywhere at
 * once.
 */
package com.ixvolia.android.incallui;

import android.content.Context;
import android.util.Log;

/**
 * The in-call library's app interface: the host app installs one subclass with setAppInterface
 * (com.ixvolia.ello.carrier.InCallUI) and the library asks it for call titles, telephony state,
 * handout decisions and logging. Until one is installed, the library defaults answer.
 */
public class InCallLogger {

    /**
     * Created lazily by getInstance when nothing has been installed.
     */
    private static InCallLogger sAppInterface;

    protected InCallLogger() {
    }

    public static void setAppInterface(InCallLogger appInterface) {
        // Replaces whatever getInstance has been handing out; code that kept the earlier object
        // goes on using it, and passing null lets the next getInstance build a fresh default.
        sAppInterface = appInterface;
    }

    public static InCallLogger getInstance() {
        if (sAppInterface == null) {
            sAppInterface = new InCallLogger();
        }
        return sAppInterface;
    }

    // ---- logging front ends used by the library ----

    public void debug(String tag, String msg) { logDebug(tag, msg); }
    /**
     * The front ends route into the overridable log methods, so a subclass overriding those
     * receives all library logging.
     */
    public void error(String tag, String msg) { logError(tag, msg); }
    public void info(String tag, String msg) { logInfo(tag, msg); }
    public void verbose(String tag, String msg) { logVerbose(tag, msg); }
    public void warn(String tag, String msg) { logWarning(tag, msg); }

    // ---- the app interface; library defaults ----

    public void logError(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }
    /**
     * String.valueOf turns a null message into the text null instead of passing null to Log.
     */
    public void logWarning(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }
    public void logInfo(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }
    public void logDebug(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }
    public void logVerbose(String tag, String msg) { Log.v(tag, String.valueOf(msg)); }

    /** Title of a call state tag (101 dialing ... 110 on hold) shown on the call card and notification. */
    public String getCallTitle(int tag, Context context) {
        return getDefaultCallTitle(tag, context);
    }

    public String getDefaultCallTitle(int tag, Context context) {
        // Tags without a case, 108 among them, fall to the default and give an empty title.
        switch (tag) {
            case 101: return "Dialing";
            case 102: case 105: return "Incoming call";
            case 103: return "Call ended";
            case 104: return "Hanging up";
            case 106: case 107: return "Call";
            case 109: return "Ongoing call";
            case 110: return "On hold";
            default: return "";
        }
    }

    public String getPackageName() { return ""; }
    public boolean isDualSim() { return false; }
    public String getSimOperatorName() { return ""; }
    public int getActiveSlotId() { return 0; }
    /**
     * Default conference limit of five participants unless the host overrides it.
     */
    public int getMaxConferenceUsers() { return 5; }
    public boolean isHandoutAllowed(Context context) { return true; }
    public boolean isVideoEcallEnabled() { return false; }
    public void showMoveIconsReminder(Context context) { }
    public int getNetworkCallType() { return 0; }
}
