/*
 * Defines intent action strings for messaging events, conversation cache updates, notification
 * updates, database errors, blocked-number and spam-list changes, each formed by appending a
 * suffix to one shared prefix.
 */
package com.selnevan.ello.services.messaging.intents;

public class MessagingIntents {

	/**
	 * Not final, so the constants below are computed during class initialization; it must stay
	 * declared above them, or they would start with null.
	 */
	static String packagePrefix = "com.selnevan.ello";

	public static final String MESSAGING_EVENT_UPDATE_INTENT =
			packagePrefix + ".INTENT_MESSAGING_EVENT_UPDATE";

	public static final String CONVERSATION_CACHE_UPDATE_INTENT =
			packagePrefix + ".INTENT_CONVERSATION_CACHE_UPDATE";

	//notification update
	public static final String NOTIFICATION_UPDATE_ACTION =
			packagePrefix + ".ACTION_UPDATE_NOTIFICATION";

	public static final String CONVERSATION_INITIAL_CACHE_UPDATE_INTENT =
			packagePrefix + ".INTENT_CONVERSATION_INITIAL_CACHE_UPDATE";

	public static final String DB_ERROR_INTENT=
			packagePrefix + ".INTENT_SHOW_DB_ERROR";	
	
	public static final String BLOCKED_NUMBER_LIST_UPDATE_INTENT=
			packagePrefix + ".INTENT_BLOCKED_NUMBER_LIST_UPDATE";
	
	public static final String SPAM_MESSAGES_LIST_UPDATE_INTENT=
			packagePrefix + ".INTENT_SPAM_MESSAGES_LIST_UPDATE";
}
