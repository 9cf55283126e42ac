/*
 * Adapts the abstract logger contract to the Flurry agent library. The constructor builds the
 * agent from the API key and the application context, and any exception there is logged and
 * swallowed, so construction still finishes. logEvent turns its positional strings into an event
 * id and a parameter map. startSession reuses the user id kept by setUserId, so the order of those
 * two calls decides which id a session gets.
 */
package com.selnevan.ello.analytics2;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.log.AppLog;

import java.util.HashMap;

public class FlurryEventLogger extends EventLogger {

    public FlurryEventLogger(String apiKey) {
        super(apiKey);
        try {
            new FlurryAgent.Builder().a(false).build(SmartChatApplication.getContext(), apiKey);
            AppLog.logDebug("SmartChat:EventLoggerFlurry", "Flurry agent version: " + FlurryAgent.a());
        }
        catch (Exception e) {
            AppLog.logVerbose("SmartChat:EventLoggerFlurry", "Exception in FlurryAgent.init : " + e.getMessage());
        }
    }

    @Override
    @SuppressWarnings("unused")
    public void logEvent(Long count, String... args) {
        String eventId = null;
        HashMap<String, String> parameters = new HashMap<String, String>();
        // The first argument (the record's name) is the event id; its value and type go in the
        // parameter map. If no id is given, nothing is sent.
        if (args.length > 0) {
            eventId = args[0];
        }
        if (args.length > 1) {
            parameters.put("value", args[1]);
        }
        if (args.length > 2) {
            parameters.put("type", args[2]);
        }
        // Strings past the third are dropped; for example, four arguments send only the id, value
        // and type.
        if (args.length > 3) {
            AppLog.logTrace("SmartChat:EventLoggerFlurry", "Through away strings");
        }
        if (eventId == null) {
            AppLog.logTrace("SmartChat:EventLoggerFlurry", "eventId is null");
        }
        else {
            FlurryAgent.a(eventId, parameters);
        }
    }

    @Override
    public void startSession(Context context, boolean force) {
        // userId stays null until setUserId has been called.
        FlurryAgent.a(userId);
        FlurryAgent.b(context, apiKey);
    }

    @Override
    public void endSession(Context context) {
        FlurryAgent.b(context);
    }

    @Override
    public void setUserId(String id) {
        FlurryAgent.a(id);
        userId = id;
    }

}
