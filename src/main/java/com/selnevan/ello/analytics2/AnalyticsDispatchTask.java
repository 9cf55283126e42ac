package com.selnevan.ello.analytics2;

import android.content.Context;
import android.os.AsyncTask;

import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsManager;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.Record;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.provider.ProviderUtil;

import java.util.Calendar;
import java.util.List;

/**
 * Background task that posts yesterday's tracker rows as analytics events and then deletes tracker
 * rows older than the retention cutoff. Its result is always null.
 */
public class AnalyticsDispatchTask extends AsyncTask<String, Integer, Integer> {

    /**
     * Static state is shared by every task instance. The logger is built once, when the class
     * loads, and is registered as a listener on the manager, so notifyEvent calls reach it.
     */
    private static final String flurryApiKey = AppContext.getFlurryApiKey();
    static AnalyticsManager analyticsManager = new AnalyticsManager();
    static EventLogger eventLogger;
    static {
        eventLogger = new FlurryEventLogger(flurryApiKey);
        analyticsManager.addListener(eventLogger);
    }

    /**
     * Null means the check has not run yet. The first isLoggingEnabled call fixes the value for
     * the rest of this instance, so later checks neither query again nor insert the "active" row
     * again.
     */
    private Boolean loggingEnabled = null;

    @Override
    protected Integer doInBackground(String... args) {
        AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "enter doInBackground()");
        Context context = AppContext.getContext();
        // Only a null setting falls back to the subscriber id of slot 0. An empty string is kept
        // as it is.
        String userId = Engine.initPlugins().getConfig().getString("DISCOVER_MSISDN", NgnConfigKeys.discoverMsisdn);
        userId = userId != null ? userId : TelephonyWrapper.getInstance(context).getSubscriberId2(0);
        // The id is stored on the logger before notifyForeground. FlurryEventLogger.startSession
        // passes the stored userId.
        eventLogger.setUserId(userId);
        analyticsManager.notifyForeground(context, true);
        // Yesterday's rows are posted only if yesterday has a positive "visits" or "regrcs" total.
        // Whether or not that holds, the foreground and background notifications and the pruning
        // below still run.
        if (isLoggingEnabled(context)) {
            // Get tracker data from previous day
            long start = AnalyticsManager.startOfYesterday().getTimeInMillis();
            long end = AnalyticsManager.endOfYesterday().getTimeInMillis();
            // Every helper below works on this same window, from the start to the end of
            // yesterday.
            List<Record> trackerEvents = ProviderUtil.getTrackersBetweenTimes(context, start, end);
            AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "Tracker list size: " + trackerEvents.size());

            // Process events individually
            logAutoEvents(context, trackerEvents);
            logGroupAnalytics(context);
            logVoipActiveUsers(context, trackerEvents);
            logPctMsgsRcs(context, trackerEvents);
            logAvgDuration(context);
            logSocialUserCount(context, trackerEvents);
            logWifiEvents(context, trackerEvents);

            AnalyticsUtil.uploadWiFiUsage();
            AnalyticsUtil.uploadMobileDataUsage();
        }
        // This runs on both paths, so it always pairs with the notifyForeground above.
        analyticsManager.notifyBackground(context);

        // Prune extra tracker data
        Calendar pruneDate = AnalyticsManager.startOfYesterday();
        pruneDate.add(Calendar.DATE, -14); // This sets the date to the date N days before yesterday
        // The cutoff is 14 days before the start of yesterday. For example, if yesterday is the
        // 20th, rows older than the 6th are deleted. Pruning runs even when logging is disabled.
        long pruneTimestamp = pruneDate.getTimeInMillis();
        int rowsDeleted = ProviderUtil.deleteTrackersBeforeTime(context, pruneTimestamp);
        AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "Number of tracker rows deleted: " + rowsDeleted);

        AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "Exit doInBackground()");
        return null;
    }

    /**
     * Log events with category and action that appear in Tracker table.
     * 
     * @param context Interface to global information about an application environment
     * @param trackerList List of data rows
     */
    private void logAutoEvents(Context context, List<Record> trackerList) {
        AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "enter doAutoLog()");
        AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "Number of analytics to post: " + trackerList.size());
        for (Record tracker : trackerList) {
            if (isAutoLogEvent(tracker)) {
                // A labelled row posts three events: ratio under type, total under type+"all", and
                // ratio/total*100 under type+"pct". For example, ratio 30 and total 120 post 30,
                // 120 and 25. A labelled row whose total is 0 or less posts nothing, but it is
                // still stamped below.
                if (tracker.label != null && tracker.label.length() > 0) {
                    if (tracker.total > 0) {
                        // Post the first value
                        long durationTime = (long) tracker.ratio;
                        analyticsManager.notifyEvent(Long.valueOf(durationTime), tracker.name, tracker.value, tracker.type);

                        // Post the second value
                        long totalVisits = (long) tracker.total;
                        analyticsManager.notifyEvent(Long.valueOf(totalVisits), tracker.name, tracker.value, tracker.type + "all");

                        // Post the first value as a percentage of the second
                        double percentDuration = 0.0d;
                        if (tracker.total > 0) {
                            percentDuration = tracker.ratio / tracker.total * 100d;
                        } else {
                            AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "Val2 !> zero!");
                        }
                        // The percentage is truncated toward zero, so 33.3 is posted as 33.
                        analyticsManager.notifyEvent(Long.valueOf((long) percentDuration), tracker.name, tracker.value,
                                tracker.type + "pct");
                        logEventDetails(tracker);
                    }
                }
                else {
                    // A row with a null or empty label posts only its ratio, under its own type.
                    long v = (long) tracker.ratio;
                    analyticsManager.notifyEvent(Long.valueOf(v), tracker.name, tracker.value, tracker.type);
                    logEventDetails(tracker);
                }
                // Every auto-log row is stamped with the current time and written back, whether or
                // not an event was sent for it.
                tracker.updatedTime = System.currentTimeMillis();
                int postStatus = ProviderUtil.updateTrackerById2(context, tracker);
                AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "Tracker row marked as posted. id: " + tracker.kind
                        + ", affected rows: " + postStatus);
            }
        }
    }

    /**
     * Tells if event is special according to its type.
     * 
     * @param tracker Row of data
     * @return Flag whether the event is logged automatically or not.
     */
    private static boolean isAutoLogEvent(Record tracker) {
        // The null test has to come before startsWith. "socialall" must match exactly, while any
        // type starting with "social-" matches by prefix.
        boolean isLog = false;
        boolean isType = true;

        if (tracker.type == null) { isType = false; }
        isLog = (isType && ("cs".equals(tracker.type) || "duration".equals(tracker.type) || "mms".equals(tracker.type)
                || "rcs".equals(tracker.type) || "sms".equals(tracker.type) || "visits".equals(tracker.type)
                || "voip".equals(tracker.type) || "socialall".equals(tracker.type) || tracker.type.startsWith("social-")));
        return isLog;
    }

    /**
     * Log events with category: "totals", action: "session"
     * and label: "groupcount", "grouppct" and "grouprcspct".
     * 
     * @param context Interface to global information about an application environment
     */
    private void logGroupAnalytics(Context context) {
        AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "enter doGroupAnalytics()");
        // Because the result is cached, this check does not query again once doInBackground has
        // run it.
        if (isLoggingEnabled(context)) {
            int groupCount = ProviderUtil.getGroupCount(context);
            // groupcount
            if (groupCount > 0) {
                // The "groupcount" and "grouprcspct" rows are written only when at least one group
                // exists. "grouppct" is always written, as 0 when there are none.
                logGroupCount(context, "totals", "session", groupCount);
                logGroupRcsPct(context, "totals", "session");
            }
            // grouppct
            logGroupPct(context, "totals", "session", groupCount);
        }
    }

    /**
     * Helper method to create or update groupcount data rows.
     * 
     * @param context Interface to global information about an application environment
     * @param cat Category of the event
     * @param act Action of the event
     * @param groupCount Number of rows returned by the query
     */
    private void logGroupCount(Context context, String cat, String act, int groupCount) {
        AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "enter doGroupCount()");

        long start = AnalyticsManager.startOfYesterday().getTimeInMillis();
        long end = AnalyticsManager.endOfYesterday().getTimeInMillis();
        List<Record> trackerList = ProviderUtil.getTrackersByCatActLblBetweenTimes(context, cat, act,
                "groupcount", start, end);
        // Upsert pattern used by all the helpers. Yesterday's row is looked up by category, action
        // and label. If there is none, a new row stamped at the start of yesterday is inserted and
        // its returned id is kept in kind. If a row exists, only the in-memory ratio is changed.
        // That ratio is stored and posted only through logUnposted, and only while the row is
        // still unposted.
        Record tracker;
        if (trackerList.size() < 1) {
            tracker = new Record(cat, act, "groupcount");
            tracker.ratio = groupCount;
            tracker.unit = "count";
            tracker.total = 0;
            tracker.label = "";
            tracker.startTime = AnalyticsManager.startOfYesterday().getTimeInMillis();
            tracker.kind = ProviderUtil.insertTracker2(context, tracker);
        }
        else {
            tracker = trackerList.get(0);
            tracker.ratio = groupCount;
        }
        if (tracker.updatedTime < 1) {
            logUnposted(context, tracker);
        }
    }

    /**
     * Helper method to create or update grouprcspct data rows.
     * This is grouprcsmo as a percentage of grouprcsmo plus rcs.
     * 
     * @param context Interface to global information about an application environment
     * @param cat Category of the event
     * @param act Action of the event
     */
    private void logGroupRcsPct(Context context, String cat, String act) {
        AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "enter doGroupRCSPCT()");

        // grouprcs
        long start = AnalyticsManager.startOfYesterday().getTimeInMillis();
        long end = AnalyticsManager.endOfYesterday().getTimeInMillis();
        List<Record> trackerList = ProviderUtil.getTrackersByCatActLblBetweenTimes(context, cat, act,
                "grouprcs", start, end);
        Record tracker;
        // If the "grouprcs" row is missing, it is created with ratio 0 and posted as 0. An
        // existing row is posted with its stored ratio.
        if (trackerList.size() > 0) {
            tracker = trackerList.get(0);
        }
        else {
            // Create a new data row
            tracker = new Record(cat, act, "grouprcs");
            tracker.ratio = 0;
            tracker.unit = "appmessages";
            tracker.startTime = AnalyticsManager.startOfYesterday().getTimeInMillis();
            tracker.kind = ProviderUtil.insertTracker2(context, tracker);
        }
        if (tracker.updatedTime < 1) {
            logUnposted(context, tracker);
        }

        // grouprcsmo
        end = AnalyticsManager.endOfYesterday().getTimeInMillis();
        trackerList = ProviderUtil.getTrackersByCatActLblBetweenTimes(context, cat, act, "grouprcsmo", start, end);
        double groupRcsMO = 0;
        if (trackerList.size() > 0) {
            groupRcsMO = trackerList.get(0).ratio;
        }

        // rcs
        trackerList = ProviderUtil.getTrackersByCatActLblBetweenTimes(context, cat, act, "rcs", start, end);
        double totalRCS = 0;
        if (trackerList.size() > 0) {
            totalRCS = trackerList.get(0).ratio;
        }

        // grouprcspct
        if (totalRCS != 0.0f) {
            // The denominator includes grouprcsmo. For example, grouprcsmo 5 and rcs 15 give 5 /
            // (15 + 5) * 100 = 25.
            double groupRcsPct = groupRcsMO / (totalRCS + groupRcsMO) * 100.0f;
            trackerList = ProviderUtil.getTrackersByCatActLblBetweenTimes(context, cat, act, "grouprcspct", start, end);
            if (trackerList.size() < 1) {
                tracker = new Record(cat, act, "grouprcspct");
                tracker.ratio = groupRcsPct;
                tracker.unit = "percent";
                tracker.total = 0;
                tracker.label = "";
                tracker.startTime = AnalyticsManager.startOfYesterday().getTimeInMillis();
                tracker.kind = ProviderUtil.insertTracker2(context, tracker);
            }
            else {
                tracker = trackerList.get(0);
                tracker.ratio = groupRcsPct;
            }
            if (tracker.updatedTime < 1) {
                logUnposted(context, tracker);
            }
        }
    }

    /**
     * Helper method to create or update grouppct data rows.
     * This is the presence of app group message.
     * 
     * @param context Interface to global information about an application environment
     * @param cat Category of the event
     * @param act Action of the event
     * @param groupCount Number of rows returned by the query
     */
    private void logGroupPct(Context context, String cat, String act, int groupCount) {
        AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "enter doGroupPCT()");

        long start = AnalyticsManager.startOfYesterday().getTimeInMillis();
        long end = AnalyticsManager.endOfYesterday().getTimeInMillis();
        List<Record> trackerList = ProviderUtil.getTrackersByCatActLblBetweenTimes(context, cat, act,
                "grouppct", start, end);
        Record tracker;
        if (trackerList.size() < 1) {
            tracker = new Record(cat, act, "grouppct");
            // This is a yes/no flag rather than a ratio: 100 if any group exists, otherwise 0.
            tracker.ratio = (groupCount > 0 ? 100 : 0);
            tracker.unit = "percent";
            tracker.total = 0;
            tracker.label = "";
            tracker.startTime = AnalyticsManager.startOfYesterday().getTimeInMillis();
            tracker.kind = ProviderUtil.insertTracker2(context, tracker);
        }
        else {
            tracker = trackerList.get(0);
            tracker.ratio = (groupCount > 0 ? 100 : 0);
        }
        if (tracker.updatedTime < 1) {
            logUnposted(context, tracker);
        }
    }

    /**
     * Log VoIP call data - event with category: "totals", action: "session" and
     * label: "voippct". This is the percent of Active VoIP users vs. total active users.
     * 
     * @param context Interface to global information about an application environment
     * @param trackerList List of data rows
     */
    private void logVoipActiveUsers(Context context, List<Record> trackerList) {
        AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "enter doVoIPActiveUsersAnalytics()");
        if (isLoggingEnabled(context)) {
            Record tracker;
            boolean isCseen = false;
            // The flag becomes true if any "voip" row has a positive ratio, and once true it never
            // resets.
            for (Record track : trackerList) {
                isCseen = ("voip".equals(track.type) && ((double) 0 < track.ratio) ? true : isCseen);
            }
            long start = AnalyticsManager.startOfYesterday().getTimeInMillis();
            long end = AnalyticsManager.endOfYesterday().getTimeInMillis();
            List<Record> queryTracker = ProviderUtil.getTrackersByCatActLblBetweenTimes(context, "totals", "session",
                    "voippct", start, end);
            if (queryTracker.size() < 1) {
                tracker = new Record("totals", "session", "voippct");
                // This is a yes/no flag: 100 when VoIP was seen, otherwise 0.
                tracker.ratio = isCseen ? 100 : 0;
                tracker.unit = "percent";
                tracker.total = 0;
                tracker.label = "";
                tracker.startTime = AnalyticsManager.startOfYesterday().getTimeInMillis();
                tracker.kind = ProviderUtil.insertTracker2(context, tracker);
            }
            else {
                tracker = queryTracker.get(0);
                tracker.ratio = isCseen ? 100 : 0;
            }
            if (tracker.updatedTime < 1) {
                logUnposted(context, tracker);
            }
        }
    }

    /**
     * Log percentage RCS vo. MMS/SMS/CS - event with category: "totals", action: "session" and
     * label: "rcsoftotalpct". This is the percent of RCS chat messages vs. all message types.
     * 
     * @param context Interface to global information about an application environment
     * @param trackerList List of data rows
     */
    private void logPctMsgsRcs(Context context, List<Record> trackerList) {
        AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "enter doPctMsgsRCSAnalytics()");
        if (isLoggingEnabled(context)) {
            double msgCount = 0;
            double rcsCount = 0;
            double rcsOfTotalPct = 0;
            // "rcs" rows count toward both the total and the RCS sum. For example, sms 6, mms 2,
            // cs 0 and rcs 2 give 2 / 10 * 100 = 20.
            for (Record count : trackerList) {
                if ("mms".equals(count.type) || "sms".equals(count.type) || "rcs".equals(count.type)
                        || "cs".equals(count.type)) {
                    msgCount += count.ratio;
                }
                if ("rcs".equals(count.type)) {
                    rcsCount += count.ratio;
                }
            }
            // A zero message total gives 0% instead of dividing by zero.
            rcsOfTotalPct = (msgCount != 0 ? rcsCount / msgCount * 100 : 0.0);
            Record tracker;
            long start = AnalyticsManager.startOfYesterday().getTimeInMillis();
            long end = AnalyticsManager.endOfYesterday().getTimeInMillis();
            List<Record> queryTracker = ProviderUtil.getTrackersByCatActLblBetweenTimes(context, "totals", "session",
                    "rcsoftotalpct", start, end);
            if (queryTracker.size() < 1) {
                tracker = new Record("totals", "session", "rcsoftotalpct");
                tracker.ratio = rcsOfTotalPct;
                tracker.unit = "percent";
                tracker.total = 0;
                tracker.label = "";
                tracker.startTime = AnalyticsManager.startOfYesterday().getTimeInMillis();
                tracker.kind = ProviderUtil.insertTracker2(context, tracker);
            }
            else {
                tracker = queryTracker.get(0);
                tracker.ratio = rcsOfTotalPct;
            }
            if (tracker.updatedTime < 1) {
                logUnposted(context, tracker);
            }
        }
    }

    /**
     * Log "Average Duration Time" - "session::avgduration". This is the total duration divided by
     * the count of visits.
     * 
     * @param context Interface to global information about an application environment
     */
    private void logAvgDuration(Context context) {
        AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "enter doAvgDuration()");
        List<Record> durationList;
        Record tracker;
        long start = AnalyticsManager.startOfYesterday().getTimeInMillis();
        long end = AnalyticsManager.endOfYesterday().getTimeInMillis();
        durationList = ProviderUtil.getTrackersByCatActLblBetweenTimes(context, "totals", "session", "duration",
                start, end);
        // Only the first matching row is read. A missing row counts as 0.
        double sumDuration = (durationList.size() > 0 ? durationList.get(0).ratio : 0);

        List<Record> visitsList = ProviderUtil.getTrackersByCatActLblBetweenTimes(context, "totals", "session", "visits",
                start, end);
        double sumVisits = (visitsList.size() > 0 ? visitsList.get(0).ratio : 0);
        // Nothing is written when there were no visits. For example, a duration of 600000 over 4
        // visits gives an avgduration of 150000.
        if (sumVisits != 0.0f) {
            double avgduration = sumDuration / sumVisits;
            List<Record> avgdurationList = ProviderUtil.getTrackersByCatActLblBetweenTimes(context,
                    "totals", "session", "avgduration", start,
                    end);
            if (avgdurationList.size() < 1) {
                tracker = new Record("totals", "session", "avgduration");
                tracker.ratio = avgduration;
                tracker.unit = "milliseconds";
                tracker.total = 0;
                tracker.label = "";
                tracker.startTime = AnalyticsManager.startOfYesterday().getTimeInMillis();
                tracker.kind = ProviderUtil.insertTracker2(context, tracker);
            }
            else {
                tracker = avgdurationList.get(0);
                tracker.ratio = avgduration;
            }
            if (tracker.updatedTime < 1) {
                logUnposted(context, tracker);
            }
        }
    }

    /**
     * Log "Number of social users" - event with category: "totals", action: "session" and
     * label: "socialcntuser". This is the total number of Social network users.
     * 
     * @param context Interface to global information about an application environment
     * @param trackerList List of data rows
     */
    private void logSocialUserCount(Context context, List<Record> trackerList) {
        AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "enter doSocialUserCount()");
        Record tracker;
        boolean isSocialLog = false;

        // The flag is true if any row type starts with "social-". The user is then counted as 1,
        // never more.
        for (Record s : trackerList) {
            isSocialLog = (s.type != null && s.type.startsWith("social-") ? true : isSocialLog);
        }
        // This helper has no logging check of its own; it relies on doInBackground calling it only
        // inside the enabled branch.
        if (isSocialLog) {
            long start = AnalyticsManager.startOfYesterday().getTimeInMillis();
            long end = AnalyticsManager.endOfYesterday().getTimeInMillis();
            List<Record> queryTracker = ProviderUtil.getTrackersByCatActLblBetweenTimes(context, "totals", "session",
                    "socialcntuser", start, end);
            if (queryTracker.size() > 0) {
                tracker = queryTracker.get(0);
                tracker.ratio = 1;
            }
            else {
                tracker = new Record("totals", "session", "socialcntuser");
                tracker.ratio = 1;
                tracker.unit = "count";
                tracker.total = 0;
                tracker.label = "";
                tracker.startTime = AnalyticsManager.startOfYesterday().getTimeInMillis();
                tracker.kind = ProviderUtil.insertTracker2(context, tracker);
            }
            if (tracker.updatedTime < 1) {
                logUnposted(context, tracker);
            }
        }
    }

    /**
     * Log Wifi usage.
     * 
     * @param context Interface to global information about an application environment
     * @param trackerList List of data rows
     */
    private void logWifiEvents(Context context, List<Record> trackerList) {
        AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "enter doWifiLog()");
        AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "Number of analytics to post: " + trackerList.size());
        // Each wifi row posts its truncated ratio once under its own type, with no label or total
        // handling, and is then stamped as posted.
        for (Record event : trackerList) {
            if (isWifiEvent(event)) {
                long r1 = (long) event.ratio;
                analyticsManager.notifyEvent(Long.valueOf(r1), event.name, event.value, event.type);
                logEventDetails(event);

                // After Posting data, mark the activitytracker row as "posted"
                event.updatedTime = System.currentTimeMillis();
                int postStatus = ProviderUtil.updateTrackerById2(context, event);
                AppLog.logDebug("SmartChat:AnalyticsDispatchTask", "isWifiLog Tracker row marked as posted. id: "
                        + event.kind + ", affected rows: " + postStatus);
            }
        }
    }

    /**
     * Helper method to tell if event relates to Wifi.
     * 
     * @param tracker Row of data
     * @return Flag whether it is Wifi event or not.
     */
    private static boolean isWifiEvent(Record tracker) {
        boolean isLog = false;
        // A null type is never a wifi event.
        if (tracker.type != null) {
            isLog = "wifienabled".equals(tracker.type) || "wifiactive".equals(tracker.type) || "wifiap".equals(tracker.type)
                    || "wifimo".equals(tracker.type);
        }
        return isLog;
    }

    /**
     * Helper method to log data if it was not logged before.
     * 
     * @param cxt Interface to global information about an application environment
     * @param tracker Row of data
     */
    private void logUnposted(Context cxt, Record tracker) {
        // Stamping updatedTime and writing the row is what stops the same metric from being posted
        // again. This is also the only place where the helpers' in-memory ratio changes are
        // stored.
        if (tracker.updatedTime <= 0) {
            long postVal = (long) tracker.ratio;
            analyticsManager.notifyEvent(Long.valueOf(postVal), tracker.name, tracker.value, tracker.type);
            tracker.updatedTime = System.currentTimeMillis();
            ProviderUtil.updateTrackerById2(cxt, tracker);
            logEventDetails(tracker);
        }
    }

    /**
     * Helper method to logs event details.
     * 
     * @param tracker Row of data
     */
    private static void logEventDetails(Record tracker) {
        AppLog.logDebug("SmartChat:AnalyticsDispatchTask",
                "Logged event. " + ", Id: " + tracker.kind + ", Cat: " + tracker.name + ", Act: "
                        + tracker.value + ", Lbl: " + tracker.type + ", Val1: " + tracker.ratio + ", Val1Units: "
                        + tracker.unit + ", Val2: " + tracker.total + ", Val2Units: "
                        + tracker.label);
    }

    /**
     * Helper method to check whether is it necessary to log data.
     * 
     * @param context Interface to global information about an application environment
     */
    private boolean isLoggingEnabled(Context context) {
        // This is computed once per instance. The first call has a side effect: when logging is
        // enabled, it writes the "active" row and posts it if it has not been posted yet.
        if (loggingEnabled == null) {
            loggingEnabled = false;
            List<Record> visitList = ProviderUtil.getTrackersByCatActLblBetweenTimes(context, "totals",
                    "session", "visits", AnalyticsManager.startOfYesterday().getTimeInMillis(), AnalyticsManager
                            .endOfYesterday().getTimeInMillis());
            // Only the first row returned is checked. A null or empty list leaves this condition
            // unmet.
            if (visitList != null && visitList.size() > 0 && visitList.get(0).ratio > 0.0) {
                loggingEnabled = true;
            }
            List<Record> rcsList = ProviderUtil.getTrackersByCatActLblBetweenTimes(context, "totals",
                    "session", "regrcs", AnalyticsManager.startOfYesterday().getTimeInMillis(), AnalyticsManager
                            .endOfYesterday().getTimeInMillis());
            if (rcsList != null && rcsList.size() > 0 && rcsList.get(0).ratio > 0.0) {
                loggingEnabled = true;
            }
            if (loggingEnabled) {
                Record tracker;
                long start = AnalyticsManager.startOfYesterday().getTimeInMillis();
                long end = AnalyticsManager.endOfYesterday().getTimeInMillis();
                List<Record> trackerList = ProviderUtil.getTrackersByCatActLblBetweenTimes(context,
                        "totals", "session", "active", start, end);
                if (trackerList.size() < 1) {
                    tracker = new Record("totals", "session", "active");
                    // The "active" count is always 1, whether the row is new or already existed.
                    tracker.ratio = 1;
                    tracker.unit = "count";
                    tracker.startTime = AnalyticsManager.startOfYesterday().getTimeInMillis();
                    tracker.kind = ProviderUtil.insertTracker2(context, tracker);
                }
                else {
                    tracker = trackerList.get(0);
                    tracker.ratio = 1;
                }
                if (tracker.updatedTime < 1) {
                    logUnposted(context, tracker);
                }
            }
        }
        return loggingEnabled;
    }

}
