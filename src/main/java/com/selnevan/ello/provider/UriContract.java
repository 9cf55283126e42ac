package com.selnevan.ello.provider;

import android.net.Uri;

public class UriContract {

	/**
	 * Each URI below reads this field when it is built. The top-level URIs take its value when
	 * UriContract is initialized, and each nested class's contentUri takes it when that nested
	 * class is first used. A later assignment therefore changes only nested classes not yet
	 * loaded.
	 */
	public static String authority = "com.sonus.wificalling.smart-chat";

	/**
	 * The address URIs share the /address prefix and differ in their last segment, which is
	 * contact or msisdn. The address-info form uses a separate /address-info prefix.
	 */
	public static final Uri addressContactUri = Uri
			.parse("content://" + authority + "/address/contact");

	public static final Uri addressMsisdnUri = Uri.parse("content://"
			+ authority + "/address/msisdn");

	public static final Uri addressInfoContactUri = Uri
			.parse("content://" + authority + "/address-info/contact");

	public static final Uri recentConversationsUri = Uri
			.parse("content://" + authority + "/recent-conversations");

	public static final Uri allContactsUri = Uri.parse("content://" + authority
			+ "/all-contacts");

	public static final Uri allNonRcsTablesUri = Uri.parse("content://"
			+ authority + "/all-non-rcs-tables");

	public static final Uri groupInfoCompleteUri = Uri.parse("content://"
			+ authority + "/group-info-complete");

	public static final Uri groupEventInfoUri = Uri.parse("content://"
			+ authority + "/group-event-info");

	/**
	 * Unread counts come in a group form and a per-type form for chat, long chat, MMS, SMS, call
	 * and voice chat. Each is its own path, so a new type needs its own constant here.
	 */
	public static final Uri groupChatUnreadCountUri = Uri.parse("content://"
			+ authority + "/group-chat-unread-count");

	public static final Uri groupLongchatUnreadCountUri = Uri
			.parse("content://" + authority + "/group-longchat-unread-count");

	public static final Uri groupMmsUnreadCountUri = Uri.parse("content://"
			+ authority + "/group-mms-unread-count");

	public static final Uri groupSmsUnreadCountUri = Uri.parse("content://"
			+ authority + "/group-sms-unread-count");

	public static final Uri smsUnreadCountUri = Uri.parse(

	"content://" + authority + "/sms-unread-count");

	public static final Uri mmsUnreadCountUri = Uri.parse(

	"content://" + authority + "/mms-unread-count");

	public static final Uri callUnreadCountUri = Uri.parse(

	"content://" + authority + "/call-unread-count");

	public static final Uri chatUnreadCountUri = Uri.parse(

	"content://" + authority + "/chat-unread-count");

	public static final Uri longchatUnreadCountUri = Uri.parse(

	"content://" + authority + "/longchat-unread-count");

	public static final Uri voicechatUnreadCountUri = Uri.parse(

	"content://" + authority + "/voicechat-unread-count");

	public static final Uri eventByUserUri = Uri.parse("content://" + authority
			+ "/event-by-user");

	public static final Uri allTablesUri = Uri.parse("content://" + authority
			+ "/all-tables");

	public static final Uri groupConversationDetailsUri = Uri
			.parse("content://" + authority + "/group-conversation-details");

	public static final Uri messageGroupDeliveryStatusUri = Uri
			.parse("content://" + authority + "/message-group-delivery-status");

	/**
	 * Each nested class wraps exactly one contentUri, so a table path is reached through a type
	 * name.
	 */
	public static class AddressContract {

		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/address");
	}

	public static class UserInfo {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/user-info");
	}

	public static class CapabilityStatus {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/capability-status");
	}

	public static class GroupInfo {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/group-info");
	}

	public static class MsgIdMapping {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/msgid-mapping");
	}

	public static class WifiEvents {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/wifi-events");
	}

	public static class GroupMembers {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/group-members");
	}

	public static class DeferredMessage {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/deferred-message");
	}

	public static class Conversations {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/conversations");
	}

	public static class RegCache {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/regcache");
	}

	public static class ConversationDetail {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/conversation-detail");
	}

	/**
	 * Despite its name, this class maps to the /call path.
	 */
	public static class Call2 {
		public static final Uri contentUri = Uri.parse("content://" + authority
				+ "/call");
	}

	public static class Sms {
		public static final Uri contentUri = Uri.parse("content://" + authority
				+ "/sms");
	}

	public static class MultipartSms {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/multipartsms");
	}

	public static class Mms {
		public static final Uri contentUri = Uri.parse("content://" + authority
				+ "/mms");
	}

	public static class VoiceChat {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/voice-chat");
	}

	public static class Chat {
		public static final Uri contentUri = Uri.parse("content://" + authority
				+ "/chat");
	}

	public static class LongChat {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/long-chat");
	}

	public static class Tracker {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/tracker");
		/**
		 * Four placeholders, bound as category, action, label and an exact start time. Only rows
		 * whose POSTED_TM is null or 0 match. Example: args {"c","a","l","1000"} match a row with
		 * START_TM 1000 and POSTED_TM 0, but not one with POSTED_TM 1500.
		 */
		public static String eventSelection = " "
				+ "CATEGORY" + " = ? "
				+ " AND "
				+ "ACTION" + " = ? "
				+ " AND "
				+ "LABEL" + " = ? "
				+ " AND "
				+ "START_TM" + " = ? "
				+ " AND ("
				+ "POSTED_TM" + " IS NULL OR "
				+ "POSTED_TM" + " = 0)";

		/**
		 * Same bindings and POSTED_TM condition as eventSelection, but the start time is a lower
		 * bound. Args ending in "1000" also match START_TM 1200.
		 */
		public static String eventSelectionFromStart = " "
				+ "CATEGORY" + " = ? "
				+ " AND "
				+ "ACTION" + " = ? "
				+ " AND "
				+ "LABEL" + " = ? "
				+ " AND "
				+ "START_TM" + " >= ? "
				+ " AND ("
				+ "POSTED_TM" + " IS NULL OR "
				+ "POSTED_TM" + " = 0)";

		/**
		 * Two placeholders, the lower and upper start time, both inclusive, with no category,
		 * action or label filter. Example: {"100","200"} matches start times 100 and 200 but not
		 * 201, and only for rows whose POSTED_TM is null or 0.
		 */
		public static String postedStartRangeSelection = " start_tm"
				+ " >= ? " + " AND " + "start_tm" + " <= ? "
				+ " AND (" + "POSTED_TM" + " IS NULL OR " + "POSTED_TM" + " = 0)";

		/**
		 * Five placeholders: category, action, label, then an inclusive start-time range. There is
		 * no POSTED_TM condition, so rows that were already posted also match.
		 */
		public static String eventStartRangeSelection = " "
				+ "CATEGORY" + " = ? "
				+ " AND "
				+ "ACTION" + " = ? "
				+ " AND "
				+ "LABEL" + " = ? "
				+ " AND "
				+ "START_TM" + " >= ? "
				+ " AND "
				+ "START_TM" + " <= ? ";

		/**
		 * One placeholder. The comparison is strict, so a row whose start time equals the argument
		 * is excluded.
		 */
		public static String startTmBeforeSelection = " "
				+ "start_tm"
				+ " < ? ";
	}

	public static class SocialUser {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/social-user");
	}

	public static class RegistrationTracker {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/registrationAnalyticsTracker");
	}

	public static class CallsAnalyticsTracker {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/callsAnalyticsTracker");
	}

	public static class TerminateAppTracker {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/terminateAppTracker");
	}

	public static class ConfCallTracker {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/confCallAnalyticsTracker");
	}

	public static class WifiUsageTracker {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/wifiUsageAnalyticsTracker");
	}

	public static class MobileDataUsageTracker {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/mobileDataUsageAnalyticsTracker");
	}

	public static class CacheEntry {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/cache-entry");
	}

	public static class RememberedAp {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/remembered-ap");
	}

	public static class BlockedNumberList {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/blocked-number-list");
	}

	public static class SpamMessageList {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/spam-message-list");
	}

	public static class GroupDeliveryStatus {
		public static final Uri contentUri = Uri.parse(
				"content://" + authority + "/group-delivery-status");
		/**
		 * Two placeholders: the number, then a message id looked up in the chat table. A delivery
		 * row matches when its group_id is the group of that chat message. Example: {"N","42"}
		 * selects rows for number N in the group of chat message 42.
		 */
		public static String chatMessageSelection = " number = ? "
				+ " AND group_id IN (select group_id" +
				" from chat where message_id = ?)";
		/**
		 * Same shape as the chat form, but the group_id comes from the long_chat table.
		 */
		public static String longChatMessageSelection = " number = ? "
				+ " AND group_id IN (select group_id" +
				" from long_chat where message_id = ?)";
		/**
		 * Same shape as the chat form, but the group_id comes from the sms table.
		 */
		public static String smsMessageSelection = " number = ? "
				+ " AND group_id IN (select group_id" +
				" from sms where message_id = ?)";
		/**
		 * The MMS form looks the group up by pdu_id instead of message_id, so its second argument
		 * is a PDU id.
		 */
		public static String mmsPduSelection = " number = ? "
				+ " AND group_id IN (select group_id" +
				" from mms where pdu_id = ?)";
	}
}
