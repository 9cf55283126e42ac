/*
 * Sends analytics events and session start and end to registered EventLogger listeners, and sets
 * up the daily analytics cycle. An instance calls its listeners in the order they were added.
 * initAnalytics registers an ActivityLifecycleTracker and gives TimerHandler a randomised
 * early-morning alarm time. dispatchAnalyticsTask starts an AnalyticsDispatchTask only when a
 * Flurry key is set. The calendar helpers give day boundaries in the device's default time zone.
 */
package com.selnevan.ello.analytics;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.selnevan.ello.analytics2.ActivityLifecycleTracker;
import com.selnevan.ello.analytics2.AnalyticsDispatchTask;
import com.selnevan.ello.analytics2.EventLogger;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.log.AppLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Centralized handler for App analytics.
 */
public class AnalyticsManager {
	private static String TAG = "SmartChat:AnalyticsService";

	List<EventLogger> listeners=new ArrayList<EventLogger>();
	
	
	/**
	 * Always returns true; a logger added twice gets every notification twice.
	 */
	public boolean addListener(EventLogger logger){
		listeners.add(logger);
		return true;
	}
	
	
	public void notifyEvent(Long value, String... params) {
		for(EventLogger logger : listeners){
			logger.logEvent(value, params);
		}
	}
	
	
	public void notifyForeground(Context context,boolean isFirst) {
		for(EventLogger logger : listeners){
			logger.startSession(context,isFirst);
		}
	}
	
	public void notifyBackground(Context context) {
		for(EventLogger logger : listeners){
			logger.endSession(context);
		}
	}
	
	
	
	public static void initAnalytics(Application app) {
		app.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());

		long start=scheduleAnalyticsAlarm();

		TimerHandler.getInstance().manageAnalyticsAlarm(true, start);

	}

	private static long scheduleAnalyticsAlarm() {
		
		AppLog.logWarning(TAG, "setAnalyticsAlarm AlarmEvent");
		
		Calendar calendar = startOfToday();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 30);
		calendar.set(Calendar.SECOND, 0);
		// add a random offset of up to 59 minutes
		Random random = new Random();
		// nextInt(60) yields 0 to 59, so the alarm falls between 00:30 and 01:29 today; for
		// example, delay 17 gives 00:47:00.000.
		int delay = random.nextInt(60);
		if (delay < 0) {
			delay = delay * -1;
		}
		calendar.add(Calendar.MINUTE, delay);

		return calendar.getTimeInMillis();

	}

	
	
	/** The daily analytics alarm: posts yesterday's trackers. */
	public static void submitDailySummary() {
		dispatchAnalyticsTask();
	}

	public static void dispatchAnalyticsTask() {
		AppLog.logDebug(TAG, "Enter dispatchAnalyticsTask");
		String API_KEY_FLURRY = AppContext.getFlurryApiKey();

		AppLog.logDebug(TAG, "dispatchAnalyticsTask. API_KEY_FLURRY set: "
				+ !TextUtils.isEmpty(API_KEY_FLURRY));

		// dispatch the analytics task only when a key is configured
		if (!TextUtils.isEmpty(API_KEY_FLURRY)) {
			new AnalyticsDispatchTask().execute();
		}

	}

	/**
	 * @return <code>Calendar</code> which represents the very beginning of
	 *         today (12:00am).
	 */
	public static Calendar startOfToday() {
		Calendar cal = Calendar.getInstance();
		// Setting HOUR to 0 together with AM_PM 0 yields hour-of-day 0; for example, a call at
		// 15:42:10 returns 00:00:00.000 of the same date.
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.AM_PM, 0);
		return cal;
	}

	/**
	 * @return <code>Calendar</code> which represents the very beginning of
	 *         yesterday (12:00am).
	 */
	public static Calendar startOfYesterday() {
		Calendar cal = startOfToday();
		// Adding to DAY_OF_MONTH rolls across month and year ends, so March 1 gives the last day
		// of February.
		cal.add(Calendar.DAY_OF_MONTH, -1);
		return cal;
	}

	/**
	 * @return <code>Calendar</code> which represents the very end of yesterday
	 *         (11:59:59pm).
	 */
	public static Calendar endOfYesterday() {
		Calendar cal = startOfYesterday();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal;
	}
}
