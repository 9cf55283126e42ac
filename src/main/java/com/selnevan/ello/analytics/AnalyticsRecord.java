/*
 * Holds the fields of one analytics record as public mutable values, all filled by a single
 * constructor call from strings and numbers, with the event type and both flags parsed from text.
 */
package com.selnevan.ello.analytics;

/**
 * A data object used to hold relevant data for a single analytics record.
 */
public class AnalyticsRecord {
	public enum EventType {
		MO, MT, USSD, THREE_WC
	}

	public long timestamp;
	public long duration;
	public int messageCount;
	public int sentCount;
	public int failedCount;
	public String name;
	/**
	 * Static, so it is shared by all instances, and each construction overwrites it for every
	 * record.
	 */
	public static String appVersion;
	public EventType type;

	public long timeMillis;
	public String action;
	public String channel;
	public String category;
	public Boolean flagA;
	public Boolean flagB;

	public int totalCount;
	public String extra;
	public String phone;
	public String content;

	/**
	 * Constructs an <code>AnalyticsRecord</code> and assigns the given values.
	 * The event type is taken from its name: "MO", "MT", "USSD" or "THREE_WC".
	 */
	public AnalyticsRecord(String name_in, long timestamp_in, long duration_in,
			int messageCount_in, int sentCount_in, int failedCount_in,
			String appVersion_in, long timeMillis_in, String eventType_in,
			String category_in, String channel_in, String action_in,
			String extra_in, String flagB_in, String flagA_in,
			int totalCount_in, String phone_in, String content_in) {
		this.timestamp = timestamp_in;
		this.duration = duration_in;
		this.messageCount = messageCount_in;
		this.sentCount = sentCount_in;
		this.failedCount = failedCount_in;
		this.totalCount = totalCount_in;
		this.category = category_in;
		this.channel = channel_in;
		this.action = action_in;
		// Boolean.valueOf gives true only for the text true in any letter case; any other string,
		// or null, gives false.
		this.flagA = Boolean.valueOf(flagA_in);
		this.flagB = Boolean.valueOf(flagB_in);

		this.timeMillis = timeMillis_in;

		this.name = name_in;
		this.extra = extra_in;
		this.phone = phone_in;
		this.content = content_in;
		this.appVersion = appVersion_in;

		// eventType_in must not be null, or equals throws NullPointerException; a string other
		// than the four names leaves type null.
		if (eventType_in.equals("MO"))
			this.type = EventType.MO;
		else if (eventType_in.equals("MT"))
			this.type = EventType.MT;
		else if (eventType_in.equals("USSD"))
			this.type = EventType.USSD;
		else if (eventType_in.equals("THREE_WC"))
			this.type = EventType.THREE_WC;
	}
}
