/*
 * Registered as activity lifecycle callbacks, it counts started activities and treats the stretch
 * from first start to last stop as one visit. A visit is logged when it begins, and its length in
 * milliseconds is logged when it ends. Because a new activity starts before the previous one
 * stops, moving between screens keeps the count above zero and does not split the visit.
 */
package com.selnevan.ello.analytics2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.log.AppLog;

/**
 * Counts the app's visits and their duration for analytics. A visit starts when the first
 * activity starts and ends when the last started activity stops; its length is then added to
 * today's duration tracker.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "SmartChat:ActivityLifecycleTracker";

    private int startedActivities = 0;
    private long visitStart = 0;

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old count, so only the start from zero opens a visit.
        // For example, A starts at 1, B starts at 2, A stops at 1, and B stops at 0, which ends
        // the visit.
        if (startedActivities++ == 0) {
            visitStart = System.currentTimeMillis();
            AppLog.logDebug(TAG, "visit started by " + activity.getClass().getSimpleName());
            AnalyticsEvents.logAppVisit2();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop with no counted start is ignored, so the count never goes below zero and no visit
        // is logged with a stale start time.
        if (startedActivities > 0 && --startedActivities == 0) {
            AnalyticsEvents.logAppDuration2(System.currentTimeMillis() - visitStart);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
