package com.ixvolia.ello.recovery.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvolia.ello.recovery.impl.StartState.State;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides ability to log and retrieve start state information.
 * Responsible for indicating when the recovery process need to
 * be initiated.
 *
 */
public final class StartLogger {

    /// Tag for Logging
    private static String TAG = "SmartChat:StartLogger";

    /**
     * 3 × 60 × 1000 = 180000 ms.
     */
    public static final int MAX_START_INTERVAL_MS = 180000; // 3 Minutes in milliseconds

    /**
     * More than 9 earlier starts inside the window, counted since the last RECOVERY entry, trigger
     * recovery; that is the 11th start within 3 minutes.
     */
    public static final int MAX_STARTS = 9;

    static Type startStateListType = new TypeToken<ArrayList<StartState>>(){}.getType();

    static Gson gson = new Gson();


    /**
     * Make a State Log entry
     * @return true Recovery should be started. false otherwise.
     */
    public synchronized static boolean logStart() {
        AppLog.logDebug(TAG,"Enter logStart()");
        boolean shouldRecover = false;

        long currentTimeMs = System.currentTimeMillis();

        StartState currentStartState = new StartState(currentTimeMs, State.START);

        List<StartState> startLog = getStartLog();

        // Check for a null startList (This is the first ever run).
        if (null == startLog) {
            startLog = new ArrayList<StartState>();
        } else {
            // Scan the startStates logged so far and decide whether a recovery should be started.
            shouldRecover = isStartExceeded(startLog, currentTimeMs);
            // Marking this entry RECOVERY makes later counts restart from it.
            if (true == shouldRecover) {
                currentStartState.setState(State.RECOVERY);
            }
            // Before saving the startList, purge it of old start states.
            purgeStartLog(startLog, currentTimeMs);

        }
        startLog.add(currentStartState);
        saveStartLog(startLog);
        return shouldRecover;
    }

    /**
     * Check if the number of start states exceeds the Max.
     * @param startTime The start Time of the session that this object represents
     */
    public static boolean isStartExceeded(List<StartState> startLog, long startTime) {
        boolean isExceeded = false;

        int startCount = 0;

        long startTimeLimitMs =  startTime - MAX_START_INTERVAL_MS;

        for (StartState startState : startLog) {
            // Entries older than the window are not counted, but a RECOVERY entry resets the count
            // whatever its age.
            if (startState.getTimeInMs() >= startTimeLimitMs) {
                ++startCount;
            }
            // The moment, a recovery is found in the list, reset the count.
            if (State.RECOVERY == startState.getState()) {
                startCount = 0;
            }
        }

        if (startCount > MAX_STARTS) {
            isExceeded = true;
        }

        return isExceeded;
    }

    /**
     * Reduces the list by removing older processStates
     * @param startLog The start history list.
     * @param startTimeInMs The start Time of the session that this object represents
     * @return The input list less any obsolete start states.
     */
    public static List<StartState> purgeStartLog(List<StartState> startLog, long startTimeInMs) {
        long startTimeLimitMs =  startTimeInMs - MAX_START_INTERVAL_MS;
        Iterator<StartState> startStatusIterator = startLog.iterator();
        while (startStatusIterator.hasNext()) {
            StartState startState = startStatusIterator.next();
            // RECOVERY entries are kept regardless of age, so each recovery adds one permanent
            // entry.
            if (startState.getTimeInMs() < startTimeLimitMs && State.RECOVERY != startState.getState()) {
                startStatusIterator.remove();
            }
        }
        return startLog;
    }

    public static List<StartState> getStartLog() {
        SharedPreferences lsp = getStartLogPreferences();
        // With no stored key, the default "null" parses to a null list, which logStart treats as
        // the first ever run.
        String startListJson = lsp.getString("StartLog", "null");
        List<StartState> startList = (List<StartState>)gson.fromJson(startListJson, startStateListType);
        return startList;
    }

    public static boolean saveStartLog(List<StartState> startLog) {
        SharedPreferences lsp = getStartLogPreferences();
        SharedPreferences.Editor editor = lsp.edit();
        editor.putString("StartLog", gson.toJson(startLog, startStateListType));
        editor.apply();
        return true;
    }

    private static SharedPreferences getStartLogPreferences() {
        Context context = AppContext.getContext();
        // The file name equals StartLogger's class name, which deletePreferencesFiles() matches in
        // order to skip it.
        return context.getSharedPreferences(StartLogger.class.getName(), Context.MODE_PRIVATE);
    }
}
