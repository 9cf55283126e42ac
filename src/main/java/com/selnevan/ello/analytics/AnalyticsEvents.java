package com.selnevan.ello.analytics;

import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.Record;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.log.AppLog;

/**
 * Contains static methods that record app analytics events one at a time.
 */
public class AnalyticsEvents {
	/**
	 * Every counter here is one record per day, keyed by category "totals", channel "session" and
	 * a label. The first event of the day inserts it, and later events update it by id.
	 */
	private static final String TAG = "SmartChat:AnalyticsLogger";

	/**
	 * <p>
	 * Increments the app message count of today's 'sms' record by 1.
	 * </p>
	 */
	public static void logSmsMo() {
		AppLog.logDebug(TAG, "Enter logAppMoSms()");

		logMoCounter("sms");
	}

	/**
	 * Gets the latest time an MO message was sent
	 * 
	 * @return timestamp or beginning of today
	 */
	public static long getLatestSmsTime() {
		AppLog.logDebug(TAG, "Enter getLatestSmsDatetime()");

		return getLatestMoTime("sms");
	}

	/**
	 * <p>
	 * Adds the given number to the total sms count and stores the last sent
	 * time.
	 * 
	 * @param smscount
	 *            : Integer
	 * @param lastDateTime
	 *            : Long
	 */
	public static void logAllSmsMo(int smscount, long lastDateTime) {
		AppLog.logDebug(TAG, "Enter logAllMoSms(). Add to total sms: "
				+ smscount);

		// A negative count is added as it is and lowers the all-messages total.
		logAllMoCounter("sms", smscount,
				lastDateTime);
	}

	/**
	 * <p>
	 * Increments the app message count of today's 'mms' record by 1.
	 * </p>
	 */
	public static void logMmsMo() {
		AppLog.logDebug(TAG, "Enter logAppMoMms()");

		logMoCounter("mms");
	}

	/**
	 * Gets the latest time an MO message was sent
	 * 
	 * @return timestamp or beginning of today
	 */
	public static long getLatestMmsTime() {
		AppLog.logDebug(TAG, "Enter getLatestMmsDatetime()");

		return getLatestMoTime("mms");
	}

	/**
	 * <p>
	 * Adds the given number to the total mms count and stores the last sent
	 * time.
	 * 
	 * @param mmscount
	 *            : Integer
	 * @param lastDateTime
	 *            : Long
	 */
	public static void logAllMmsMo(int mmscount, long lastDateTime) {
		AppLog.logDebug(TAG, "Enter logAllMoMms(). Add to total mms: "
				+ mmscount);

		logAllMoCounter("mms", mmscount,
				lastDateTime);
	}

	/**
	 * <p>
	 * Increments the app message count of today's 'cs' record by 1.
	 * </p>
	 */
	public static void logCsMo() {
		AppLog.logDebug(TAG, "Enter logAppMoCs()");

		logMoCounter("cs");
	}

	/**
	 * Gets the latest time an MO message was sent
	 * 
	 * @return timestamp or beginning of today
	 */
	public static long getLatestCsTime() {
		AppLog.logDebug(TAG, "Enter getLatestCsDatetime()");

		return getLatestMoTime("cs");
	}

	/**
	 * <p>
	 * Adds the given number to the total cellular sms count and stores the
	 * last sent time.
	 * 
	 * @param cscount
	 *            : Integer
	 * @param lastDateTime
	 *            : Long
	 */
	public static void logAllCsMo(int cscount, long lastDateTime) {
		AppLog.logDebug(TAG, "Enter logAllMoCs(). Add to total cs: "
				+ cscount);

		logAllMoCounter("cs", cscount,
				lastDateTime);
	}

	/**
	 * <p>
	 * Records a call received via Voip.
	 * </p>
	 */
	public static void logVoipMt() {
		AppLog.logDebug(TAG, "Enter logAppMtVoip()");

		// Each received call adds 1 to both the "voip" and the "voipmt" records.
		logOnlyMoCounter("voip");
		logOnlyMoCounter("voipmt");
	}

	/**
	 * <p>
	 * Records an app visit.
	 * </p>
	 */
	public static void logAppVisit2() {
		AppLog.logDebug(TAG, "Enter logAppVisit()");

		logSessionCounter("visits");
	}

	/**
	 * <p>
	 * Adds the given session duration (in milliseconds) to today's duration
	 * record.
	 * </p>
	 */
	public static void logAppDuration2(long duration) {
		// "%.3f" follows the default locale, so 1500 ms logs as 1.500 seconds, or with a comma as
		// the separator in some locales.
		AppLog.logDebug(TAG, "Enter logAppDuration(); duration in ms: "
				+ duration + "; seconds: "
				+ String.format("%.3f", duration / 1000.0));

		// check if today's metric exists
		Record record = ProviderUtil.getTodaysTracker2(AppContext.getContext(),
				"totals",
				"session",
				"duration");
		// The first duration of the day starts the record and later ones are added to it. For
		// example, 1500 ms and then 2500 ms leave 4000.
		if (record == null) {
			record = new Record();
			record.name = "totals";
			record.value = "session";
			record.type = "duration";
			record.ratio = duration;
			record.unit = "milliseconds";
			record.startTime = AnalyticsManager.startOfToday().getTimeInMillis();

			ProviderUtil.insertTracker2(AppContext.getContext(), record);
		} else {
			record.ratio += duration;
			ProviderUtil.updateTrackerById2(AppContext.getContext(), record);
		}
	}

	/**
	 * <p>
	 * Records a successful registration.
	 * </p>
	 */
	public static void logAppRegister2() {
		AppLog.logDebug(TAG, "Enter logAppRegister()");

		logSessionCounter("regrcs");
	}

	/**
	 * Currently used to log visit and register events
	 * 
	 * @param labelString
	 *            : label of the record to add 1 to
	 */
	private static void logSessionCounter(String labelString) {
		AppLog.logDebug(TAG, "Enter logAppPlus1()");

		// check if today's metric exists
		Record record = ProviderUtil.getTodaysTracker2(AppContext.getContext(),
				"totals",
				"session", labelString);
		if (record == null) {
			record = new Record("totals",
					"session", labelString);
			record.ratio = 1;
			// Visits and registrations both use the unit "visits", so only the label tells them
			// apart.
			record.unit = "visits";
			record.startTime = AnalyticsManager.startOfToday().getTimeInMillis();

			ProviderUtil.insertTracker2(AppContext.getContext(), record);
		} else {
			record.ratio++;
			ProviderUtil.updateTrackerById2(AppContext.getContext(), record);
		}
	}

	/**
	 * Called each time a message is sent from the apps
	 * 
	 * @param labelString
	 *            : label of the record to add 1 to
	 */
	private static void logMoCounter(String labelString) {
		AppLog.logDebug(TAG, "Enter logAppMo()");

		// check if today's metric exists
		Record record = ProviderUtil.getTodaysTracker2(AppContext.getContext(),
				"totals",
				"session", labelString);
		// A new record counts this message as 1 app message with an all-messages total of 0. The
		// total and lastDateTime are only filled in by logAllMoCounter.
		if (record == null) {
			record = new Record();
			record.name = "totals";
			record.value = "session";
			record.type = labelString;
			record.ratio = 1;
			record.unit = "appmessages";
			record.total = 0;
			record.label = "allmessages";
			record.startTime = AnalyticsManager.startOfToday().getTimeInMillis();

			ProviderUtil.insertTracker2(AppContext.getContext(), record);
		} else {
			record.ratio++;
			ProviderUtil.updateTrackerById2(AppContext.getContext(), record);
		}
	}

	/**
	 * Adds 1 to the app count only, without an all-messages count
	 * 
	 * @param labelString
	 *            : label of the record to add 1 to
	 */
	private static void logOnlyMoCounter(String labelString) {
		AppLog.logDebug(TAG, "Enter logAppOnlyMo()");

		// check if today's metric exists
		Record record = ProviderUtil.getTodaysTracker2(AppContext.getContext(),
				"totals",
				"session", labelString);
		// Unlike logMoCounter, a new record here gets no totalValue or totalUnit.
		if (record == null) {
			record = new Record();
			record.name = "totals";
			record.value = "session";
			record.type = labelString;
			record.ratio = 1;
			record.unit = "appmessages";
			record.startTime = AnalyticsManager.startOfToday().getTimeInMillis();

			ProviderUtil.insertTracker2(AppContext.getContext(), record);
		} else {
			record.ratio++;
			ProviderUtil.updateTrackerById2(AppContext.getContext(), record);
		}
	}

	/**
	 * Similar to logAppPlus1(), but adds the given count to the all-messages
	 * total and stores the last sent time
	 * 
	 * @param labelString
	 *            : label of the record to update
	 */
	private static void logAllMoCounter(String labelString, int count,
			long lastDateTime) {
		AppLog.logDebug(TAG, "Enter logAllMo()");

		// check if today's metric exists
		Record record = ProviderUtil.getTodaysTracker2(AppContext.getContext(),
				"totals",
				"session", labelString);
		if (record == null) {
			record = new Record();
			record.name = "totals";
			record.value = "session";
			record.type = labelString;
			// The first report of the day counts no app message, only the given total. For
			// example, totals of 3 and then 2 on one day leave totalValue at 5 and value at 0.
			record.ratio = 0;
			record.unit = "appmessages";
			record.total = count;
			record.label = "allmessages";
			record.startTime = AnalyticsManager.startOfToday().getTimeInMillis();
			record.endTime = lastDateTime;

			ProviderUtil.insertTracker2(AppContext.getContext(), record);
		} else {
			record.total += count;
			// lastDateTime is replaced, not compared, so a later call with an older time moves it
			// back.
			record.endTime = lastDateTime;
			ProviderUtil.updateTrackerById2(AppContext.getContext(), record);
		}
	}

	/**
	 * Gets the most recent datetime a sent message was logged
	 * 
	 * @param labelString
	 *            label of the record to read
	 */
	private static long getLatestMoTime(String labelString) {
		AppLog.logDebug(TAG, "Enter getLatestMoDatetime()");

		long beginDay = AnalyticsManager.startOfToday().getTimeInMillis();

		// get today's tracker
		Record record = ProviderUtil.getTodaysTracker2(AppContext.getContext(),
				"totals",
				"session", labelString);
		if (record != null) {
			// return most recent
			long mostRecent = Math.max(beginDay, record.endTime);
			return mostRecent;
		} else {
			return beginDay;
		}
	}

	/**
	 * Records an ello active event.
	 */
	public static void logElloActive2() {
		AppLog.logWarning(TAG, "Enter logElloActive()");

		String labelString;

		labelString = "elloactive";
		logElloActiveEvent(labelString);

	}

	private static void logElloActiveEvent(String labelString) {
		AppLog.logWarning(TAG, "Enter logElloActive()");
		AppLog.logWarning(TAG, "logElloActive() > labelString : " + labelString);
		Record record = ProviderUtil.getTodaysTracker2(AppContext.getContext(),
				"totals",
				"session", labelString);
		if (record == null) {
			record = new Record("totals",
					"session", labelString);
			record.ratio = 1;
			// The stored unit is "elloactive", the same text as the label.
			record.unit = "elloactive";
			record.startTime = AnalyticsManager.startOfToday().getTimeInMillis();
			ProviderUtil.insertTracker2(AppContext.getContext(), record);
		} else {
			record.ratio++;
			ProviderUtil.updateTrackerById2(AppContext.getContext(), record);
		}
		AppLog.logWarning(TAG, "Exit logElloActive()");
	}

	/**
	 * Records an ello access point connection.
	 */
	public static void logElloApConnected() {
		AppLog.logWarning(TAG, "Enter logElloAPConnected()");

		String labelString;

		labelString = "elloap";
		logElloApConnectedEvent(labelString);

	}

	private static void logElloApConnectedEvent(String labelString) {
		AppLog.logWarning(TAG, "Enter logElloAPConnected()");
		AppLog.logWarning(TAG, "logElloAPConnected() > labelString : "
				+ labelString);
		Record record = ProviderUtil.getTodaysTracker2(AppContext.getContext(),
				"totals",
				"session", labelString);
		if (record == null) {
			record = new Record("totals",
					"session", labelString);
			record.ratio = 1;
			// The label is "elloap" while the unit is "elloapconnected", so lookups by label use
			// the shorter name.
			record.unit = "elloapconnected";
			record.startTime = AnalyticsManager.startOfToday().getTimeInMillis();
			ProviderUtil.insertTracker2(AppContext.getContext(), record);
		} else {
			record.ratio++;
			ProviderUtil.updateTrackerById2(AppContext.getContext(), record);
		}
		AppLog.logWarning(TAG, "Exit logElloAPConnected()");
	}

	/**
	 * Records an MO call via ello
	 */
	public static void logElloMoCall2() {
		AppLog.logWarning(TAG, "Enter logElloMoCall()");

		String labelString;

		labelString = "ellomo";
		logElloMoCallEvent(labelString);

	}

	private static void logElloMoCallEvent(String labelString) {
		AppLog.logWarning(TAG, "Enter logElloMoCall()");
		AppLog.logWarning(TAG, "logElloMoCall() > labelString : " + labelString);
		Record record = ProviderUtil.getTodaysTracker2(AppContext.getContext(),
				"totals",
				"session", labelString);
		if (record == null) {
			record = new Record("totals",
					"session", labelString);
			record.ratio = 1;
			record.unit = "ellomocall";
			record.startTime = AnalyticsManager.startOfToday().getTimeInMillis();
			ProviderUtil.insertTracker2(AppContext.getContext(), record);
		} else {
			record.ratio++;
			ProviderUtil.updateTrackerById2(AppContext.getContext(), record);
		}
		AppLog.logWarning(TAG, "Exit logElloMoCall()");
	}

	/**
	 * Records when the user's wifi is enabled
	 */
	public static void logWifiEnabled2() {
		AppLog.logWarning(TAG, "Enter logWifiEnabled()");

		String labelString;

		labelString = "wifienabled";
		logWifiEnabledEvent(labelString);

	}

	private static void logWifiEnabledEvent(String labelString) {
		AppLog.logWarning(TAG, "Enter logWifiEnabled()");
		AppLog.logWarning(TAG, "logWifiEnabled() > labelString : " + labelString);
		Record record = ProviderUtil.getTodaysTracker2(AppContext.getContext(),
				"totals",
				"session", labelString);
		if (record == null) {
			record = new Record("totals",
					"session", labelString);
			record.ratio = 1;
			record.unit = "wifienabled";
			record.startTime = AnalyticsManager.startOfToday().getTimeInMillis();
			ProviderUtil.insertTracker2(AppContext.getContext(), record);
		} else {
			record.ratio++;
			ProviderUtil.updateTrackerById2(AppContext.getContext(), record);
		}
		AppLog.logWarning(TAG, "Exit logWifiEnabled()");
	}

	/**
	 * Records a wifi active event
	 */
	public static void logWifiActive2() {
		AppLog.logWarning(TAG, "Enter logWifiActive()");

		String labelString;

		labelString = "wifiactive";
		logWifiActiveEvent(labelString);

	}

	private static void logWifiActiveEvent(String labelString) {
		AppLog.logWarning(TAG, "Enter logWifiActive()");
		AppLog.logWarning(TAG, "logWifiActive() > labelString : " + labelString);
		Record record = ProviderUtil.getTodaysTracker2(AppContext.getContext(),
				"totals",
				"session", labelString);
		if (record == null) {
			record = new Record("totals",
					"session", labelString);
			record.ratio = 1;
			record.unit = "wifiactive";
			record.startTime = AnalyticsManager.startOfToday().getTimeInMillis();
			ProviderUtil.insertTracker2(AppContext.getContext(), record);
		} else {
			record.ratio++;
			ProviderUtil.updateTrackerById2(AppContext.getContext(), record);
		}
		AppLog.logWarning(TAG, "Exit logWifiActive()");
	}

	/**
	 * Records a wifi access point connection
	 */
	public static void logWifiApConnected() {
		AppLog.logWarning(TAG, "Enter logWifiAPConnected()");

		String labelString;

		labelString = "wifiap";
		logWifiApConnectedEvent(labelString);

	}

	private static void logWifiApConnectedEvent(String labelString) {
		AppLog.logWarning(TAG, "Enter logWifiAPConnected()");
		AppLog.logWarning(TAG, "logWifiAPConnected() > labelString : "
				+ labelString);
		Record record = ProviderUtil.getTodaysTracker2(AppContext.getContext(),
				"totals",
				"session", labelString);
		if (record == null) {
			record = new Record("totals",
					"session", labelString);
			record.ratio = 1;
			// The label is "wifiap" while the unit is "wifiapconnected", so lookups by label use
			// the shorter name.
			record.unit = "wifiapconnected";
			record.startTime = AnalyticsManager.startOfToday().getTimeInMillis();
			ProviderUtil.insertTracker2(AppContext.getContext(), record);
		} else {
			record.ratio++;
			ProviderUtil.updateTrackerById2(AppContext.getContext(), record);
		}
		AppLog.logWarning(TAG, "Exit logWifiAPConnected()");
	}

	/**
	 * Records an MO call via wifi
	 */
	public static void logWifiMoCall2() {
		AppLog.logWarning(TAG, "Enter logWifiMoCall()");

		String labelString;

		labelString = "wifimo";
		logWifiMoCallEvent(labelString);

	}

	private static void logWifiMoCallEvent(String labelString) {
		AppLog.logWarning(TAG, "Enter logWifiMoCall()");
		AppLog.logWarning(TAG, "logWifiMoCall() > labelString : " + labelString);
		Record record = ProviderUtil.getTodaysTracker2(AppContext.getContext(),
				"totals",
				"session", labelString);
		if (record == null) {
			record = new Record("totals",
					"session", labelString);
			record.ratio = 1;
			record.unit = "wifimocall";
			record.startTime = AnalyticsManager.startOfToday().getTimeInMillis();
			ProviderUtil.insertTracker2(AppContext.getContext(), record);
		} else {
			record.ratio++;
			ProviderUtil.updateTrackerById2(AppContext.getContext(), record);
		}
		AppLog.logWarning(TAG, "Exit logWifiMoCall()");
	}

}
