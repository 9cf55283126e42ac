package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent (not served by any registry). It keeps no state beyond
 * its log switches and sends nothing: every call is written to the Android log under the tag
 * "FlurryAgent". The members carry the short names under which the app calls them.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static final int AGENT_VERSION = 0;

    private static boolean logEnabled = true;
    private static int logLevel = Log.WARN;

    private FlurryAgent() {
    }

    /** Turns the agent's own logging on or off. */
    public static void a(boolean enabled) {
        logEnabled = enabled;
    }

    /** Sets the level of the agent's own logging. */
    public static void a(int level) {
        logLevel = level;
    }

    /** Sets the user id sent with later sessions. */
    public static void a(String userId) {
        log("setUserId " + userId);
    }

    /** Logs one event with its parameters. */
    public static void a(String eventId, Map<String, String> parameters) {
        log("logEvent " + eventId + " " + parameters);
    }

    /** The agent's version. */
    public static int a() {
        // Fixed at 0 in this stub, where the Flurry agent reports its own release number.
        return AGENT_VERSION;
    }

    /** Starts a session. */
    public static void b(Context context, String apiKey) {
        log("onStartSession");
    }

    /** Ends the session. */
    public static void b(Context context) {
        log("onEndSession");
    }

    private static void log(String message) {
        // Events are always written: they are what a run of the app reports here.
        Log.i(TAG, message + (logEnabled ? "" : " (agent logging off, level " + logLevel + ")"));
    }

    /** Builds the agent. */
    public static class Builder {

        private boolean crashReporting = true;

        /** Turns crash reporting on or off. */
        public Builder a(boolean enabled) {
            crashReporting = enabled;
            return this;
        }

        public void build(Context context, String apiKey) {
            // The context and API key are ignored and nothing starts here, where the Flurry
            // builder starts the agent with that key.
            log("build crashReporting=" + crashReporting);
        }
    }
}
