/*
 * Exposes one SQLite database through the ContentProvider interface: a static UriMatcher turns
 * each path under UriContract.authority into an integer code, and insert, query, update and delete
 * each switch on that code to pick a table, a join, a raw aggregate or a union query and run it
 * against the database from the shared helper. dbHelper is set once in onCreate, so onCreate must
 * run before any other call. Every operation first gets a database from the helper and calls its
 * onOpen. Most writes then call notifyChange on the matching contract URI so observers registered
 * there see the change. A path the matcher does not know, or a code a given method has no case
 * for, ends in UnsupportedOperationException.
 */
package com.selnevan.ello.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.selnevan.ello.provider.UriContract.AddressContract;
import com.selnevan.ello.provider.UriContract.BlockedNumberList;
import com.selnevan.ello.provider.UriContract.CacheEntry;
import com.selnevan.ello.provider.UriContract.Call2;
import com.selnevan.ello.provider.UriContract.CallsAnalyticsTracker;
import com.selnevan.ello.provider.UriContract.CapabilityStatus;
import com.selnevan.ello.provider.UriContract.Chat;
import com.selnevan.ello.provider.UriContract.ConfCallTracker;
import com.selnevan.ello.provider.UriContract.ConversationDetail;
import com.selnevan.ello.provider.UriContract.Conversations;
import com.selnevan.ello.provider.UriContract.DeferredMessage;
import com.selnevan.ello.provider.UriContract.GroupDeliveryStatus;
import com.selnevan.ello.provider.UriContract.GroupInfo;
import com.selnevan.ello.provider.UriContract.GroupMembers;
import com.selnevan.ello.provider.UriContract.LongChat;
import com.selnevan.ello.provider.UriContract.Mms;
import com.selnevan.ello.provider.UriContract.MobileDataUsageTracker;
import com.selnevan.ello.provider.UriContract.MsgIdMapping;
import com.selnevan.ello.provider.UriContract.MultipartSms;
import com.selnevan.ello.provider.UriContract.RegCache;
import com.selnevan.ello.provider.UriContract.RegistrationTracker;
import com.selnevan.ello.provider.UriContract.RememberedAp;
import com.selnevan.ello.provider.UriContract.Sms;
import com.selnevan.ello.provider.UriContract.SocialUser;
import com.selnevan.ello.provider.UriContract.SpamMessageList;
import com.selnevan.ello.provider.UriContract.TerminateAppTracker;
import com.selnevan.ello.provider.UriContract.Tracker;
import com.selnevan.ello.provider.UriContract.UserInfo;
import com.selnevan.ello.provider.UriContract.VoiceChat;
import com.selnevan.ello.provider.UriContract.WifiEvents;
import com.selnevan.ello.provider.UriContract.WifiUsageTracker;
import com.selnevan.ello.log.AppLog;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MessageProvider extends ContentProvider {
	private static final String TAG = "SmartChat:SmartChatProvider";
	/**
	 * These codes are only labels that uriMatcher returns and the four switch statements test, so
	 * each must be unique; they need not be contiguous or in order, since 9 is never declared and
	 * 28 and 29 appear swapped.
	 */
	private static final int URI_CONTACT = 0;
	private static final int URI_PROFILE_DETAILS = 1;
	private static final int URI_CONTACT_EXCLUDE_PROFILE = 2;
	private static final int URI_USERS = 3;
	private static final int URI_CAPABILITY = 4;
	private static final int URI_CALL = 5;
	private static final int URI_SMS = 6;
	private static final int URI_CONVERSATIONS = 7;
	private static final int URI_CONVERSATION_DETAIL = 8;
	private static final int URI_ADDRESS = 10;
	private static final int URI_RECENT_CONVERSATIONS = 11;
	private static final int URI_ALL_CONTACTS = 12;
	private static final int URI_ALL_NON_RCS_TABLES = 13;
	private static final int URI_CHAT = 14;
	private static final int URI_VOICE_CHAT = 15;
	private static final int URI_MMS = 16;
	private static final int URI_LONG_CHAT = 17;
	private static final int URI_LONG_CHAT_DETAILS = 18;
	private static final int URI_GROUP_INFO_COMPLETE = 19;
	private static final int URI_GROUP_INFO = 20;
	private static final int URI_GROUP_MEMBERS = 21;
	private static final int URI_GROUP_ALL_INFO = 22;
	private static final int URI_GROUP_EVENT_INFO = 23;
	private static final int URI_GROUP_CHAT_UNREAD_COUNT = 24;
	private static final int URI_GROUP_LONGCHAT_UNREAD_COUNT = 25;
	private static final int URI_EVENT_BY_USER = 26;
	private static final int URI_DEFERRED_MESSAGE = 27;
	private static final int URI_ALL_TABLES = 29;
	private static final int URI_TRACKER = 28;
	private static final int URI_SMS_UNREAD_COUNT = 30;
	private static final int URI_MMS_UNREAD_COUNT = 31;
	private static final int URI_CALL_UNREAD_COUNT = 32;
	private static final int URI_CHAT_UNREAD_COUNT = 33;
	private static final int URI_LONGCHAT_UNREAD_COUNT = 34;
	private static final int URI_VOICECHAT_UNREAD_COUNT = 35;
	private static final int URI_GROUP_CONVERSATION_DETAILS = 36;
	private static final int URI_SOCIAL_USER = 37;
    private static final int URI_GROUP_DELIVERY_STATUS = 38;
    private static final int URI_MESSAGE_GROUP_DELIVERY_STATUS = 39;
    private static final int URI_CACHE_ENTRY = 40;
    private static final int URI_REMEMBERED_AP = 41;
	private static final int URI_GROUP_MMS_UNREAD_COUNT = 42;
	private static final int URI_REGISTRATION_TRACKER = 43;
	private static final int URI_CALLS_ANALYTICS_TRACKER = 44;
	private static final int URI_WIFI_USAGE_TRACKER = 45;
	private static final int URI_GROUP_SMS_UNREAD_COUNT = 46;
	private static final int URI_MSG_ID_MAPPING = 47;
	private static final int URI_WIFI_EVENTS = 48;
	private static final int URI_MOBILE_DATA_TRACKER = 49;
	private static final int URI_MULTIPART_SMS = 50;
	private static final int URI_REG_CACHE = 51;
	private static final int URI_TERMINATE_ANALYTICS_TRACKER = 52;
	private static final int URI_CONFCALL_ANALYTICS_TRACKER = 53;
	private static final int URI_BLOCKED_NUMBER = 54;
	private static final int URI_SPAM_MESSAGES = 55;
	
	/**
	 * Shared by every instance and filled once in the static block below, before any instance
	 * exists, so dispatch never depends on instance state.
	 */
	private static final UriMatcher uriMatcher;
	/**
	 * Stays null until onCreate assigns it; insert, query, update, delete and queryGroupHistory
	 * all read it, so none of them can run before onCreate.
	 */
	private SQLiteOpenHelper dbHelper;
	
	static {
		// With NO_MATCH as the root code, match returns -1 for any path that has no registered
		// pattern. No switch has a case for -1, so such a URI reaches the default branch and
		// throws.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The # wildcard matches exactly one all-digit segment: address/contact/42 maps to
		// URI_CONTACT, while address/contact/abc matches nothing. The number is not parsed here;
		// insert and query read it back with getLastPathSegment.
		uriMatcher.addURI(UriContract.authority, "address/contact/#", URI_CONTACT);
		uriMatcher.addURI(UriContract.authority, "address-info/contact/#", URI_PROFILE_DETAILS);
		uriMatcher.addURI(UriContract.authority, "address/non-contact", URI_CONTACT_EXCLUDE_PROFILE);
		uriMatcher.addURI(UriContract.authority, "user-info", URI_USERS);
		// Only insert has a case for this code: it writes the given values into capability_status
		// and does not read the numeric segment. query, update and delete throw for it.
		uriMatcher.addURI(UriContract.authority, "user/capability/#", URI_CAPABILITY);
		uriMatcher.addURI(UriContract.authority, "call", URI_CALL);
		uriMatcher.addURI(UriContract.authority, "sms", URI_SMS);
		uriMatcher.addURI(UriContract.authority, "conversations", URI_CONVERSATIONS);
		uriMatcher.addURI(UriContract.authority, "conversation-detail", URI_CONVERSATION_DETAIL);
		// The matcher compares the whole path, so a bare address path maps here and never to the
		// address/contact/# pattern registered above.
		uriMatcher.addURI(UriContract.authority, "address", URI_ADDRESS);
		uriMatcher.addURI(UriContract.authority, "recent-conversations", URI_RECENT_CONVERSATIONS);
		uriMatcher.addURI(UriContract.authority, "all-contacts", URI_ALL_CONTACTS);
		uriMatcher.addURI(UriContract.authority, "all-tables", URI_ALL_TABLES);
		uriMatcher.addURI(UriContract.authority, "all-non-rcs-tables", URI_ALL_NON_RCS_TABLES);
		uriMatcher.addURI(UriContract.authority, "chat", URI_CHAT);
		uriMatcher.addURI(UriContract.authority, "voice-chat", URI_VOICE_CHAT);
		uriMatcher.addURI(UriContract.authority, "mms", URI_MMS);
		uriMatcher.addURI(UriContract.authority, "long-chat", URI_LONG_CHAT);
		// Distinct from the bare long-chat path. Only query handles this code, and it selects the
		// single long_chat row whose _id is the trailing number.
		uriMatcher.addURI(UriContract.authority, "long-chat/#", URI_LONG_CHAT_DETAILS);
		uriMatcher.addURI(UriContract.authority, "deferred-message", URI_DEFERRED_MESSAGE);
		uriMatcher.addURI(UriContract.authority, "group-info", URI_GROUP_INFO);
		// Only query handles this code: it returns the group_info row whose _id is the trailing
		// number, keeping the caller's projection and sort order.
		uriMatcher.addURI(UriContract.authority, "group-info/#", URI_GROUP_ALL_INFO);
		uriMatcher.addURI(UriContract.authority, "group-members", URI_GROUP_MEMBERS);
		uriMatcher.addURI(UriContract.authority, "group-info-complete", URI_GROUP_INFO_COMPLETE);
		uriMatcher.addURI(UriContract.authority, "group-event-info", URI_GROUP_EVENT_INFO);
		// For the group unread-count paths, the trailing number becomes the group_id that query
		// splices into its raw aggregate SQL.
		uriMatcher.addURI(UriContract.authority, "group-chat-unread-count/#", URI_GROUP_CHAT_UNREAD_COUNT);
		uriMatcher.addURI(UriContract.authority, "group-longchat-unread-count/#", URI_GROUP_LONGCHAT_UNREAD_COUNT);
		uriMatcher.addURI(UriContract.authority, "group-mms-unread-count/#", URI_GROUP_MMS_UNREAD_COUNT);
		uriMatcher.addURI(UriContract.authority, "event-by-user", URI_EVENT_BY_USER);
		uriMatcher.addURI(UriContract.authority, "tracker", URI_TRACKER);
		// These unread-count paths carry no id segment. Instead, query takes the phone number to
		// look up from selectionArgs[0], so callers must supply it there.
		uriMatcher.addURI(UriContract.authority, "sms-unread-count", URI_SMS_UNREAD_COUNT);
		uriMatcher.addURI(UriContract.authority, "mms-unread-count", URI_MMS_UNREAD_COUNT);
		uriMatcher.addURI(UriContract.authority, "call-unread-count", URI_CALL_UNREAD_COUNT);
		uriMatcher.addURI(UriContract.authority, "chat-unread-count", URI_CHAT_UNREAD_COUNT);
		uriMatcher.addURI(UriContract.authority, "longchat-unread-count", URI_LONGCHAT_UNREAD_COUNT);
		uriMatcher.addURI(UriContract.authority, "voicechat-unread-count", URI_VOICECHAT_UNREAD_COUNT);
		uriMatcher.addURI(UriContract.authority, "group-conversation-details", URI_GROUP_CONVERSATION_DETAILS);
		uriMatcher.addURI(UriContract.authority, "social-user", URI_SOCIAL_USER);
		uriMatcher.addURI(UriContract.authority, "group-delivery-status", URI_GROUP_DELIVERY_STATUS);
		uriMatcher.addURI(UriContract.authority, "message-group-delivery-status", URI_MESSAGE_GROUP_DELIVERY_STATUS);
		uriMatcher.addURI(UriContract.authority, "cache-entry", URI_CACHE_ENTRY);
		uriMatcher.addURI(UriContract.authority, "remembered-ap", URI_REMEMBERED_AP);
		// Path strings here must match exactly what callers build from UriContract. The table
		// names used in the operations are separate literals, so renaming one side does not rename
		// the other.
		uriMatcher.addURI(UriContract.authority, "registrationAnalyticsTracker", URI_REGISTRATION_TRACKER);
		uriMatcher.addURI(UriContract.authority, "callsAnalyticsTracker", URI_CALLS_ANALYTICS_TRACKER);
		uriMatcher.addURI(UriContract.authority, "wifiUsageAnalyticsTracker", URI_WIFI_USAGE_TRACKER);
		uriMatcher.addURI(UriContract.authority, "group-sms-unread-count/#", URI_GROUP_SMS_UNREAD_COUNT);
		uriMatcher.addURI(UriContract.authority, "msgid-mapping", URI_MSG_ID_MAPPING);
		uriMatcher.addURI(UriContract.authority, "wifi-events", URI_WIFI_EVENTS);
		uriMatcher.addURI(UriContract.authority, "mobileDataUsageAnalyticsTracker", URI_MOBILE_DATA_TRACKER);
		uriMatcher.addURI(UriContract.authority, "multipartsms", URI_MULTIPART_SMS);
		uriMatcher.addURI(UriContract.authority, "regcache", URI_REG_CACHE);
		uriMatcher.addURI(UriContract.authority, "terminateAppTracker", URI_TERMINATE_ANALYTICS_TRACKER);
		uriMatcher.addURI(UriContract.authority, "confCallAnalyticsTracker", URI_CONFCALL_ANALYTICS_TRACKER);
		uriMatcher.addURI(UriContract.authority, "blocked-number-list", URI_BLOCKED_NUMBER);
		uriMatcher.addURI(UriContract.authority, "spam-message-list", URI_SPAM_MESSAGES);		
	}

	/**
	 * Deletes with the caller's selection and arguments from the table picked by the URI code,
	 * then notifies that table's contract URI. Per SQLiteDatabase.delete, a null selection removes
	 * every row, and the count returned is what the method returns. i starts at -1 and is only
	 * reassigned in the single-table cases.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Called explicitly after every getWritableDatabase, so whatever the helper's onOpen does
		// is rerun on every delete, not only when the database is first opened.
		dbHelper.onOpen(db);
		int i = -1;

		// Each case pairs a table-name literal with the contract URI it notifies. Changing one
		// without the other leaves observers watching a URI that no longer reflects the table.
		switch (uriType) {
		case URI_CHAT:
			i = db.delete("chat", selection, selectionArgs);
			// A null observer means every observer registered on Chat.contentUri is told,
			// including those that registered for descendants. The notification fires even when
			// zero rows were deleted.
			getContext().getContentResolver().notifyChange(Chat.contentUri, null);
			break;
		case URI_MSG_ID_MAPPING:
			i = db.delete("msgid_mapping", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(MsgIdMapping.contentUri, null);
			break;
		case URI_MULTIPART_SMS:
			i = db.delete("multipartsms", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(MultipartSms.contentUri, null);
			break;
		case URI_LONG_CHAT:
			i = db.delete("long_chat", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(LongChat.contentUri, null);
			break;
		case URI_GROUP_INFO:
			i = db.delete("group_info", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(GroupInfo.contentUri, null);
			break;
		case URI_GROUP_MEMBERS:
			i = db.delete("group_members", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(GroupMembers.contentUri, null);
			break;
		case URI_CALL:
			i = db.delete("call", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(Call2.contentUri, null);
			break;
		case URI_SMS:
			i = db.delete("sms", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(Sms.contentUri, null);
			break;
		case URI_USERS:
			i = db.delete("user_info", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(UserInfo.contentUri, null);
			break;
		case URI_VOICE_CHAT:
			i = db.delete("voice_chat", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(VoiceChat.contentUri, null);
			break;
		case URI_CONVERSATION_DETAIL:
			i = db.delete("conversation_detail", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(ConversationDetail.contentUri, null);
			break;
		case URI_CONVERSATIONS:
			i = db.delete("conversations", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(Conversations.contentUri, null);
			break;
		case URI_ADDRESS:
			i = db.delete("address", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(AddressContract.contentUri, null);
			break;
		case URI_MMS:
			i = db.delete("mms", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(Mms.contentUri, null);
			break;
		case URI_TRACKER:
			i = db.delete("tracker", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(Tracker.contentUri, null);
			break;
		case URI_REGISTRATION_TRACKER:
			i = db.delete("registrationAnalyticsTracker", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(RegistrationTracker.contentUri, null);
			break;
		case URI_CALLS_ANALYTICS_TRACKER:
			i = db.delete("callsAnalyticsTracker", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(CallsAnalyticsTracker.contentUri, null);
			break;
		case URI_REG_CACHE:
		    i = db.delete("regcache", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(RegCache.contentUri, null);
			break;
		case URI_WIFI_USAGE_TRACKER:
			i = db.delete("wifiUsageAnalyticsTracker", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(WifiUsageTracker.contentUri, null);
			break;
		case URI_WIFI_EVENTS:
			i = db.delete("wifi_events", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(WifiEvents.contentUri, null);
			break;
		case URI_MOBILE_DATA_TRACKER:
			i = db.delete("mobileDataUsageAnalyticsTracker", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(MobileDataUsageTracker.contentUri, null);
			break;
		case URI_TERMINATE_ANALYTICS_TRACKER:
			i = db.delete("terminateAppTracker", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(TerminateAppTracker.contentUri, null);
			break;
		case URI_CONFCALL_ANALYTICS_TRACKER:
			i = db.delete("confCallAnalyticsTracker", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(ConfCallTracker.contentUri, null);
			break;
		// Wipes a fixed list of tables inside one transaction and ignores selection and
		// selectionArgs. Tables not on the list, such as tracker, the analytics trackers,
		// social_user, cache_entry and blocked_number_list, keep their rows. No notifyChange is
		// sent, and the method returns the initial -1 whether or not the transaction commits.
		case URI_ALL_TABLES:
			db.beginTransaction();
			try {
				db.delete("address", null, null);
				db.delete("user_info", null, null);
				db.delete("conversations", null, null);
				db.delete("conversation_detail", null, null);
				db.delete("call", null, null);
				db.delete("sms", null, null);
				db.delete("mms", null, null);
				db.delete("capability_status", null, null);
				db.delete("status_message", null, null);
				db.delete("group_info", null, null);
				db.delete("group_members", null, null);
				// Repeating a delete on a table already emptied earlier in the same transaction
				// removes nothing further.
				db.delete("conversations", null, null);
				db.delete("conversation_detail", null, null);
				db.delete("conversation_detail", null, null);
				db.delete("chat", null, null);
				db.delete("voice_chat", null, null);
				db.delete("long_chat", null, null);
				db.delete("deferred_message", null, null);
				db.delete("wifi_events", null, null);
				db.delete("multipartsms", null, null);
				// Reached only if every delete above returned normally. It is what allows
				// endTransaction to commit instead of rolling back.
				db.setTransactionSuccessful();
			} catch (Throwable e3) {
				// Catching Throwable means even errors are logged at verbose level and delete
				// returns -1 normally. The caller gets the same value for a rolled-back wipe as
				// for a committed one.
				AppLog.logVerbose(TAG, "URI_ALL_TABLES : delete table exception : " + e3.toString());
			} finally {
				// endTransaction commits only when setTransactionSuccessful ran. Otherwise it
				// rolls back, so the listed tables are either all cleared or all left as they
				// were.
				db.endTransaction();
			}
			break;
		// Unlike the other single-table deletes, this case sends no notifyChange, so observers of
		// DeferredMessage.contentUri are not told about removed rows.
		case URI_DEFERRED_MESSAGE:
			i = db.delete("deferred_message", selection,selectionArgs);
			break;
		case URI_SOCIAL_USER:
			i = db.delete("social_user", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(SocialUser.contentUri, null);
			break;
        case URI_GROUP_DELIVERY_STATUS:
            i = db.delete("group_delivery_status", selection, selectionArgs);
            getContext().getContentResolver().notifyChange(GroupDeliveryStatus.contentUri, null);
            break;
        case URI_CACHE_ENTRY:
            i = db.delete("cache_entry", selection, selectionArgs);
            getContext().getContentResolver().notifyChange(CacheEntry.contentUri, null);
            break;
        case URI_REMEMBERED_AP:
            i = db.delete("remembered_ap", selection, selectionArgs);
            getContext().getContentResolver().notifyChange(RememberedAp.contentUri, null);
            break;        
		// Clears a smaller set of tables with the same all-or-nothing transaction pattern and the
		// same -1 result. Its log text names URI_ALL_TABLES, so failures from either wipe produce
		// identical log lines.
		case URI_ALL_NON_RCS_TABLES:
			db.beginTransaction();
			try {
				db.delete("address", null, null);
				db.delete("user_info", null, null);
				db.delete("conversations", null, null);
				db.delete("conversation_detail", null, null);
				db.delete("call", null, null);
				db.delete("sms", null, null);
				db.delete("mms", null, null);
				db.setTransactionSuccessful();
			} catch (Throwable e23) {
				AppLog.logVerbose(TAG, "URI_ALL_TABLES : delete table exception : " + e23.toString());
			} finally {
				db.endTransaction();
			}
			break;
		case URI_SPAM_MESSAGES:
			i = db.delete("spam_message_list", selection,selectionArgs);
			getContext().getContentResolver().notifyChange(SpamMessageList.contentUri, null);
			break;
        case URI_BLOCKED_NUMBER:
            i =db.delete("blocked_number_list", selection,selectionArgs);
			getContext().getContentResolver().notifyChange(BlockedNumberList.contentUri, null);
            break;
		// Reached for unmatched URIs (-1) and for matched codes with no delete case here, such as
		// URI_CONTACT, URI_CAPABILITY and the unread-count and join codes.
		default:
			throw new UnsupportedOperationException("Unsupported uri");
		}
		return i;
	}

	/**
	 * Logs and returns null for every URI, so the provider reports no MIME type for anything it
	 * serves.
	 */
	@Override
	public String getType(Uri uri) {
		AppLog.logDebug(TAG, "Enter getType");
		return null;
	}

	/**
	 * Inserts values into the table picked by the URI code and returns that table's contract URI
	 * with the new row id appended. For example, a new sms row with id 57 yields Sms.contentUri
	 * plus "/57". SQLiteDatabase.insert returns -1 on failure, so a failed insert still returns a
	 * URI, ending in "/-1", and the notification is still sent.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		dbHelper.onOpen(db);
		// Every case assigns this and default throws, so insert never returns null for a handled
		// code.
		Uri conversationUri = null;
		long conversationId  = -1;
		switch (uriType) {
		case URI_CHAT:
			// With a null nullColumnHack, an empty or null values set makes SQLite reject the
			// statement, which insert reports as -1 rather than throwing.
			conversationId = db.insert("chat", null,values);
			conversationUri = Uri.withAppendedPath(Chat.contentUri, "" + conversationId);
			getContext().getContentResolver().notifyChange(Chat.contentUri, null);
			break;		
		case URI_MSG_ID_MAPPING:
			conversationId = db.insert("msgid_mapping", null,values);
			conversationUri = Uri.withAppendedPath(MsgIdMapping.contentUri, "" + conversationId);
			getContext().getContentResolver().notifyChange(MsgIdMapping.contentUri, null);
			break;
		// Unlike chat, sms or mms, this case sends no notifyChange. The same holds for tracker,
		// the analytics trackers, regcache, wifi_events, deferred_message, social_user,
		// group_delivery_status, cache_entry and remembered_ap, whose observers only see changes
		// made through update or delete.
		case URI_MULTIPART_SMS:
			conversationId = db.insert("multipartsms", null,values);
			conversationUri = Uri.withAppendedPath(MultipartSms.contentUri, "" + conversationId);
			break;	
		case URI_LONG_CHAT:
			conversationId = db.insert("long_chat", null,values);
			conversationUri = Uri.withAppendedPath(LongChat.contentUri, "" + conversationId);
			getContext().getContentResolver().notifyChange(LongChat.contentUri, null);
			break;
		case URI_MMS:
			conversationId = db.insert("mms", null, values);
			conversationUri = Uri.withAppendedPath(Mms.contentUri, "" + conversationId);
			getContext().getContentResolver().notifyChange(Mms.contentUri, null);
			break;
		case URI_CALL:
			conversationId = db.insert("call", null, values);
			conversationUri = Uri.withAppendedPath(Call2.contentUri, "" + conversationId);
			getContext().getContentResolver().notifyChange(Call2.contentUri, null);
			break;
		case URI_SMS:
			conversationId = db.insert("sms", null, values);
			conversationUri = Uri.withAppendedPath(Sms.contentUri, "" + conversationId);
			getContext().getContentResolver().notifyChange(Sms.contentUri, null);
			break;
		case URI_USERS:
			conversationId = db.insert("user_info", null, values);
			conversationUri = Uri.withAppendedPath(UserInfo.contentUri, "" + conversationId);
			getContext().getContentResolver().notifyChange(UserInfo.contentUri, null);
			break;
		case URI_ADDRESS:
			conversationId = db.insert("address", null, values);
			conversationUri = Uri.withAppendedPath(AddressContract.contentUri, "" + conversationId);
			getContext().getContentResolver().notifyChange(AddressContract.contentUri, null);
			break;
		case URI_CAPABILITY:
			conversationId = db.insert("capability_status", null,values);
			conversationUri = Uri.withAppendedPath(CapabilityStatus.contentUri, "" + conversationId);
			getContext().getContentResolver().notifyChange(CapabilityStatus.contentUri, null);
			break;
		case URI_VOICE_CHAT:
			conversationId = db.insert("voice_chat", null,values);
			conversationUri = Uri.withAppendedPath(VoiceChat.contentUri, "" + conversationId);
			getContext().getContentResolver().notifyChange(VoiceChat.contentUri, null);
			break;
		case URI_CONVERSATIONS:
			conversationId = db.insert("conversations", null,values);
			conversationUri = Uri.withAppendedPath(Conversations.contentUri, "" + conversationId);
			getContext().getContentResolver().notifyChange(Conversations.contentUri, null);
			break;
		case URI_CONVERSATION_DETAIL:
			conversationId = db.insert("conversation_detail", null,values);
			conversationUri = Uri.withAppendedPath(ConversationDetail.contentUri, "" + conversationId);
			getContext().getContentResolver().notifyChange(ConversationDetail.contentUri, null);
			break;
		case URI_GROUP_MEMBERS:
			conversationId = db.insert("group_members", null,values);
			conversationUri = Uri.withAppendedPath(GroupMembers.contentUri, "" + conversationId);
			getContext().getContentResolver().notifyChange(GroupMembers.contentUri, null);
			break;
		case URI_GROUP_INFO:
			conversationId = db.insert("group_info", null,values);
			conversationUri = Uri.withAppendedPath(GroupInfo.contentUri, "" + conversationId);
			getContext().getContentResolver().notifyChange(GroupInfo.contentUri, null);
			break;
		case URI_TRACKER:
			conversationId = db.insert("tracker", null,values);
			conversationUri = Uri.withAppendedPath(Tracker.contentUri, "" + conversationId);
			break;
		case URI_REGISTRATION_TRACKER:
		    conversationId = db.insert("registrationAnalyticsTracker", null,values);
			conversationUri = Uri.withAppendedPath(RegistrationTracker.contentUri, "" + conversationId);
			break;
		case URI_CALLS_ANALYTICS_TRACKER:
			conversationId = db.insert("callsAnalyticsTracker", null,values);
			conversationUri = Uri.withAppendedPath(CallsAnalyticsTracker.contentUri, "" + conversationId);
			break; 
		case URI_REG_CACHE:
		    conversationId = db.insert("regcache", null,values);
			conversationUri = Uri.withAppendedPath(RegCache.contentUri, "" + conversationId);
			break;   
		case URI_MOBILE_DATA_TRACKER:
			conversationId = db.insert("mobileDataUsageAnalyticsTracker", null,values);
			conversationUri = Uri.withAppendedPath(MobileDataUsageTracker.contentUri, "" + conversationId);
			break;
		case URI_WIFI_EVENTS:
			conversationId = db.insert("wifi_events", null,values);
			conversationUri = Uri.withAppendedPath(WifiEvents.contentUri, "" + conversationId);
			break;
		case URI_TERMINATE_ANALYTICS_TRACKER:
			conversationId = db.insert("terminateAppTracker", null,values);
			conversationUri = Uri.withAppendedPath(TerminateAppTracker.contentUri, "" + conversationId);
			break;
		case URI_CONFCALL_ANALYTICS_TRACKER:
			conversationId = db.insert("confCallAnalyticsTracker", null,values);
			conversationUri = Uri.withAppendedPath(ConfCallTracker.contentUri, "" + conversationId);
			break;
		case URI_WIFI_USAGE_TRACKER:
			conversationId = db.insert("wifiUsageAnalyticsTracker", null,values);
			conversationUri = Uri.withAppendedPath(WifiUsageTracker.contentUri, "" + conversationId);
			break;
		case URI_DEFERRED_MESSAGE:
		    conversationId = db.insert("deferred_message", null,values);
			conversationUri = Uri.withAppendedPath(DeferredMessage.contentUri, "" + conversationId);
			break;
		case URI_SOCIAL_USER:
			conversationId = db.insert("social_user", null,values);
			conversationUri = Uri.withAppendedPath(SocialUser.contentUri, "" + conversationId);
			break;
        case URI_GROUP_DELIVERY_STATUS:
            conversationId = db.insert("group_delivery_status", null, values);
            conversationUri = Uri.withAppendedPath(GroupDeliveryStatus.contentUri, "" + conversationId);
            break;
        case URI_CACHE_ENTRY:
            conversationId = db.insert("cache_entry", null, values);
            conversationUri = Uri.withAppendedPath(CacheEntry.contentUri, "" + conversationId);
            break;
        case URI_REMEMBERED_AP:
            conversationId = db.insert("remembered_ap", null,values);
            conversationUri = Uri.withAppendedPath(RememberedAp.contentUri, "" + conversationId);
            break;
		// Ignores the caller's values. It builds a fresh row holding only contact_id, taken from
		// the numeric last segment: address/contact/42 inserts contact_id "42" into address and
		// returns AddressContract.contentUri with the new _id. It notifies the same URI as a plain
		// address insert.
		case URI_CONTACT:
            String address = uri.getLastPathSegment();
			
            ContentValues addressValues = new ContentValues();
            addressValues.put("contact_id", address);    
            conversationId = db.insert("address", null, addressValues);
            conversationUri = Uri.withAppendedPath(
                    AddressContract.contentUri, "" + conversationId);
            getContext().getContentResolver().notifyChange(
                    AddressContract.contentUri, null);
			break;
        case URI_BLOCKED_NUMBER:
            conversationId = db.insert("blocked_number_list", null,values);
            conversationUri = Uri.withAppendedPath(BlockedNumberList.contentUri, "" + conversationId);
            getContext().getContentResolver().notifyChange(BlockedNumberList.contentUri, null);
            break;
		case URI_SPAM_MESSAGES:
				conversationId = db.insert("spam_message_list", null,values);
				conversationUri = Uri.withAppendedPath(SpamMessageList.contentUri, "" + conversationId);
				getContext().getContentResolver().notifyChange(SpamMessageList.contentUri, null);
				break;
		default:
			throw new UnsupportedOperationException("Unsupported uri");
		}
		return conversationUri;
	}

	/**
	 * Only fetches the helper; no database is opened here. The first operation that calls
	 * getWritableDatabase or getReadableDatabase does that.
	 */
	@Override
	public boolean onCreate() {		
		AppLog.logWarning(TAG, "Enter onCreate");
		dbHelper = SmartChatDatabaseHelper.getInstance(getContext());
		return false;
	}

	/**
	 * Returns a cursor that the caller must close. Plain table cases pass projection, selection,
	 * selectionArgs and sortOrder straight to SQLiteDatabase.query without grouping. The special
	 * cases build their own selection or raw SQL and ignore some or all of the caller's arguments,
	 * as noted on each.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase sqldb = dbHelper.getReadableDatabase();
		Cursor queryCursor = null;
		dbHelper.onOpen(sqldb);
		// One builder per call. Only the join, limit and delivery-status cases configure and use
		// it; the others leave it untouched.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
		case URI_MULTIPART_SMS:
			queryCursor = sqldb.query("multipartsms",
					projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_MSG_ID_MAPPING:
			queryCursor = sqldb.query("msgid_mapping",
					projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_REG_CACHE:
		    queryCursor = sqldb.query("regcache",
                    projection, selection, selectionArgs, null, null, sortOrder);
            break;
		case URI_CHAT:
			queryCursor = sqldb.query("chat",
					projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_LONG_CHAT:
			queryCursor = sqldb.query("long_chat", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		// The caller's selection and selectionArgs are replaced. For example, long-chat/12 runs
		// "_id = ?" with ["12"], returning at most one row with the caller's projection and sort
		// order.
		case URI_LONG_CHAT_DETAILS:
			selection = "_id = ?";
			String msgId = uri.getLastPathSegment();
			String[] selArg = new String[] { msgId };
			selectionArgs = selArg;
			queryCursor = sqldb.query("long_chat", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_MMS:
			queryCursor = sqldb.query("mms", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_VOICE_CHAT:
			queryCursor = sqldb.query("voice_chat", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_CALL:
			queryCursor = sqldb.query("call", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_SMS:
			queryCursor = sqldb.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_USERS:
			queryCursor = sqldb.query("user_info", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_ADDRESS:
			queryCursor = sqldb.query("address", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		// Aggregates one group's chat rows into a single row. COUNT(read) counts non-null read
		// values, and SUM(read) counts the read ones when read holds 0 or 1. For example, 5
		// messages with 3 read give read_count 3 and total_count 5, and the caller derives unread
		// as 2. A group with no chat rows yields an empty cursor. Projection, selection and sort
		// order are ignored.
		case URI_GROUP_CHAT_UNREAD_COUNT:
			queryCursor = sqldb.rawQuery("select distinct group_id as group_id,SUM(read) as read_count,COUNT(read) as total_count from chat"+
					" where group_id = "+uri.getLastPathSegment()+" group by group_id",null);
			break;
		// Reads the group id from selectionArgs[0] and binds it to both placeholders, so
		// selectionArgs must be non-null with at least one element. The literal type values 4 and
		// 7 are the same event_type values the unread-count cases pair with chat and long_chat.
		// UNION drops identical rows, and the merged list is ordered by timestamp, oldest first.
		case URI_GROUP_CONVERSATION_DETAILS:
			String groupId = selectionArgs[0];
			queryCursor = sqldb.rawQuery("select c._id as event_id, c.timestamp as timestamp, c.number as number ,4 as type" 
					+" from chat c where group_id = ?"+
					" union select l._id as event_id, l.timestamp as timestamp, l.number as number, 7 as type"
					+" from long_chat l where group_id = ? order by timestamp asc",
					new String[] { groupId, groupId });
			break;
		// Same single-row aggregate as the chat version, computed over the mms rows of the group
		// in the path.
		case URI_GROUP_MMS_UNREAD_COUNT:
			queryCursor = sqldb.rawQuery("select distinct group_id as group_id,SUM(read) as read_count,COUNT(read) as total_count from mms"+
					" where group_id = "+uri.getLastPathSegment()+" group by group_id",null);
			break;
		// Same aggregate over the sms rows of the group.
		case URI_GROUP_SMS_UNREAD_COUNT:
			queryCursor = sqldb.rawQuery("select distinct group_id as group_id,SUM(read) as read_count,COUNT(read) as total_count from sms"+
					" where group_id = "+uri.getLastPathSegment()+" group by group_id",null);
			break;
		// Same aggregate over the long_chat rows of the group.
		case URI_GROUP_LONGCHAT_UNREAD_COUNT:
			queryCursor = sqldb.rawQuery("select distinct group_id as group_id,SUM(read) as read_count,COUNT(read) as total_count from long_chat"+
					" where group_id = "+uri.getLastPathSegment()+" group by group_id",null);
			break;
		// Counts unread call rows for one phone number in three steps. It takes the first
		// user_info row whose e164_number equals selectionArgs[0], collects the event_ids of that
		// user's conversation_detail rows with event_type 2, then counts call rows with those _ids
		// and read = 0. If the events point at calls 10, 11 and 12 and 11 is read, unread_count is
		// 2. The result is always one row, 0 when nothing matches.
		case URI_CALL_UNREAD_COUNT:
			queryCursor = sqldb.rawQuery("select count (*) as unread_count from call where _id in ("+
					"select event_id from conversation_detail where event_type = 2 AND "+
					"user_id in (select _id from user_info where e164_number = ? limit 1 )) AND read = 0",
					new String[] { String.valueOf(selectionArgs[0]) });
			break;
		// Uses the same three-step lookup as the call count, with event_type 1 for sms. The cases
		// below use 3 for mms, 4 for chat, 7 for long_chat and 5 for voice_chat. String.valueOf
		// turns a null element into the text "null", which matches no number, so the count comes
		// out 0.
		case URI_SMS_UNREAD_COUNT:
			queryCursor = sqldb.rawQuery("select count (*) as unread_count from sms where _id in ("+
					"select event_id from conversation_detail where event_type = 1 AND "+
					"user_id in (select _id from user_info where e164_number = ? limit 1 )) AND read = 0",
					new String[] { String.valueOf(selectionArgs[0]) });
			break;
		case URI_MMS_UNREAD_COUNT:
			queryCursor = sqldb.rawQuery("select count (*) as unread_count  from mms where _id in ("+
					"select event_id from conversation_detail where event_type = 3 AND "+
					"user_id in (select _id from user_info where e164_number = ? limit 1 )) AND read = 0",
					new String[] { String.valueOf(selectionArgs[0]) });
			break;
		case URI_CHAT_UNREAD_COUNT:
			queryCursor = sqldb.rawQuery("select count (*) as unread_count  from chat where _id in ("+
					"select event_id from conversation_detail where event_type = 4 AND "+
					"user_id in (select _id from user_info where e164_number = ? limit 1 )) AND read = 0",
					new String[] { String.valueOf(selectionArgs[0]) });
			break;
		case URI_LONGCHAT_UNREAD_COUNT:
			queryCursor = sqldb.rawQuery("select count (*) as unread_count  from long_chat where _id in ("+
					"select event_id from conversation_detail where event_type = 7 AND "+
					"user_id in (select _id from user_info where e164_number = ? limit 1 )) AND read = 0",
					new String[] { String.valueOf(selectionArgs[0]) });
			break;
		case URI_VOICECHAT_UNREAD_COUNT:
			queryCursor = sqldb.rawQuery("select count (*) as unread_count  from voice_chat where _id in ("+
					"select event_id from conversation_detail where event_type = 5 AND "+
					"user_id in (select _id from user_info where e164_number = ? limit 1 )) AND read = 0",
					new String[] { String.valueOf(selectionArgs[0]) });
			break;
		case URI_DEFERRED_MESSAGE:
		    queryCursor = sqldb.query("deferred_message", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_GROUP_INFO:
			queryCursor = sqldb.query("group_info", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		// The caller's selection and arguments are replaced by the path id. For example,
		// group-info/7 returns at most the row with _id 7, with the caller's projection and sort
		// order.
		case URI_GROUP_ALL_INFO:
			queryCursor = sqldb.query("group_info", projection, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
			break;
		case URI_GROUP_MEMBERS:
			queryCursor = sqldb.query("group_members", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		// Finds address rows whose contact_id equals the number in the path, the same rows the
		// insert case for this code creates. It always returns only the _id column, whatever
		// projection the caller passes.
		case URI_CONTACT:
			String address = uri.getLastPathSegment();
			queryCursor = sqldb.query("address", new String[] {"_id"}, "contact_id = ?",
							new String[] { address }, null, null, sortOrder);
			break;
		// The inner join drops addresses that have no user_info row and repeats an address once
		// per user_info row pointing at it. With a projection map set, the caller names the map
		// keys, and a null projection selects every mapped column. Asking for _id gives a column
		// named address_id.
		case URI_ALL_CONTACTS:
			queryBuilder.setTables("address addr JOIN user_info usr ON addr._id = usr.address_id");
			HashMap<String, String> projectionMap3 = new HashMap<String, String>();
			projectionMap3.put("_id", "addr._id as address_id");
			projectionMap3.put("contact_id", "addr.contact_id as contact_id");
			projectionMap3.put("favorite", "addr.favorite as favorite");
			projectionMap3.put("number", "usr.number as number");
			projectionMap3.put("e164_number", "usr.e164_number as e164_number");
			projectionMap3.put("type", "usr.type as type");
			queryBuilder.setProjectionMap(projectionMap3);
			queryCursor = queryBuilder.query(sqldb, projection, selection,selectionArgs, null, null, sortOrder);
			break;
		case URI_CONVERSATION_DETAIL:
			queryCursor = sqldb.query("conversation_detail", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_CONVERSATIONS:
			queryCursor = sqldb.query("conversations",projection, selection, selectionArgs, null, null, sortOrder);
			break;
		// Grouping by event_id and event_type returns each event once even when several users'
		// detail rows reference it. The number shown for such an event comes from whichever joined
		// row SQLite picks, because number is not aggregated.
		case URI_EVENT_BY_USER:
			queryBuilder.setTables("user_info u1 INNER JOIN conversation_detail cd ON u1._id = cd.user_id");
			HashMap<String, String> projectionMap13 = new HashMap<String, String>();
			projectionMap13.put("number", "u1.number as number");
			projectionMap13.put("event_id", "cd.event_id as event_id");
			projectionMap13.put("event_type", "cd.event_type as event_type");
			projectionMap13.put("timestamp", "cd.timestamp as timestamp");
			projectionMap13.put("conversation_id", "cd.conversation_id as conversation_id");
			queryBuilder.setProjectionMap(projectionMap13);
			queryCursor = queryBuilder.query(sqldb, projection, selection, selectionArgs, "event_id, event_type", null, sortOrder);
			break;
		case URI_TRACKER:
			queryCursor = sqldb.query("tracker", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_REGISTRATION_TRACKER:
		    queryCursor = sqldb.query("registrationAnalyticsTracker", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_CALLS_ANALYTICS_TRACKER:
			queryCursor = sqldb.query("callsAnalyticsTracker", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_TERMINATE_ANALYTICS_TRACKER:
			queryCursor = sqldb.query("terminateAppTracker", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_WIFI_USAGE_TRACKER:
			queryCursor = sqldb.query("wifiUsageAnalyticsTracker", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_CONFCALL_ANALYTICS_TRACKER:
			queryCursor = sqldb.query("confCallAnalyticsTracker", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_MOBILE_DATA_TRACKER:
			queryCursor = sqldb.query("mobileDataUsageAnalyticsTracker", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_WIFI_EVENTS:
			queryCursor = sqldb.query("wifi_events", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		// The limit caps the result at 20 conversations in the caller's sortOrder. Without a
		// sortOrder, which 20 rows come back is up to SQLite.
		case URI_RECENT_CONVERSATIONS:
			queryBuilder.setTables("conversations");
			queryCursor = queryBuilder.query(sqldb, projection, selection, selectionArgs, null, null, sortOrder, "20");
			break;
		// The left outer join keeps groups that have no members, with member_number null. A group
		// with members gives one row per member, repeating the group columns. The _id key yields a
		// column named group_id, and _data is the column openFile can use.
		case URI_GROUP_INFO_COMPLETE:
			queryBuilder.setTables("group_info gr LEFT OUTER JOIN group_members member ON gr._id = member.group_id");
			HashMap<String, String> projectionMap4 = new HashMap<String, String>();
			projectionMap4.put("_id", "gr._id as group_id");
			projectionMap4.put("group_name", "gr.group_name as group_name");
			projectionMap4.put("is_favorite", "gr.is_favorite as is_favorite");
			projectionMap4.put("_data", "gr._data as _data");
			projectionMap4.put("number", "member.number as member_number");			
			queryBuilder.setProjectionMap(projectionMap4);
			queryCursor = queryBuilder.query(sqldb, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case URI_SOCIAL_USER:
			queryCursor = sqldb.query("social_user", projection, selection, selectionArgs, null, null, sortOrder);
			break;
        case URI_GROUP_DELIVERY_STATUS:
            queryCursor = sqldb.query("group_delivery_status", projection, selection, selectionArgs, null, null, sortOrder);
            break;
        // The selection is fixed to the message id, so the caller's selection is ignored, but
        // selectionArgs must hold exactly that one id. The inner join on member_id returns each
        // member's number alongside its delivery_status for that message.
        case URI_MESSAGE_GROUP_DELIVERY_STATUS:
            queryBuilder.setTables("group_delivery_status gds JOIN group_members gm ON gds.member_id = gm._id");
            HashMap<String, String> projectionMap1 = new HashMap<String, String>();
            projectionMap1.put("number", "gm.number as number");          
            projectionMap1.put("delivery_status", "gds.delivery_status as delivery_status");          
            queryBuilder.setProjectionMap(projectionMap1);
            queryCursor = queryBuilder.query(sqldb, projection, "gds.message_id = ?", selectionArgs, null, null, sortOrder);
            break;
        case URI_CACHE_ENTRY:
            queryCursor = sqldb.query("cache_entry", projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case URI_REMEMBERED_AP:
            queryCursor = sqldb.query("remembered_ap", projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case URI_BLOCKED_NUMBER:
            queryCursor = sqldb.query("blocked_number_list", projection, selection, selectionArgs, null, null, sortOrder);
            break;
		case URI_SPAM_MESSAGES:
        	queryCursor = sqldb.query("spam_message_list", projection, selection, selectionArgs, null, null, sortOrder);
        	break;
		// The URI's last path segment is handed to queryGroupHistory as the group id without any
		// check.
		case URI_GROUP_EVENT_INFO:
            queryCursor = queryGroupHistory(uri.getLastPathSegment());
			break;
		// Also reached by codes registered in the matcher that query does not serve, such as
		// URI_CAPABILITY and URI_ALL_TABLES.
		default:
			throw new UnsupportedOperationException("Unsupported uri");
		}
		return queryCursor;
	}
	
	/**
	 * Returns the latest entries from the chat, long chat and mms tables for the given group id,
	 * newest first.
	 *
	 * @param groupId
	 * @return cursor over the union of the latest entries
	 */
	private Cursor queryGroupHistory(String groupId) {

	    // Each set lists the column names one table contributes. buildUnionSubQuery selects a name
	    // from smsProjectionList from the table only when the set contains it, and writes NULL
	    // under that name otherwise, so every subquery has the same four columns in the same
	    // order, as a UNION requires. For mms, timestamp is read from the table while event_type,
	    // text and content_type come out as NULL.
	    Set<String> unionColChatProjectionList = new HashSet<String>();
	    unionColChatProjectionList.add("chat_type");
	    unionColChatProjectionList.add("chat_text");
	    unionColChatProjectionList.add("chat_text");
        
	    Set<String> unionColLongChatProjectionList = new HashSet<String>();
	    // these columns go into the long chat set
	    unionColLongChatProjectionList.add("chat_type");
	    unionColLongChatProjectionList.add("chat_text");
	    unionColLongChatProjectionList.add("timestamp");
	    unionColLongChatProjectionList.add("content_type");
	    
	    Set<String> unionColMmsProjectionList = new HashSet<String>();
	    unionColMmsProjectionList.add("mms_type");
	    unionColMmsProjectionList.add("mms_text");
	    unionColMmsProjectionList.add("timestamp");
	    unionColMmsProjectionList.add("attachment_ct");
        
		// The four output columns shared by every branch of the union, in the order each branch
		// emits them.
		String[] smsProjectionList = new String[] { "event_type", "text", "timestamp", "content_type" };

		SQLiteQueryBuilder chatQueryBuilder = new SQLiteQueryBuilder();
		SQLiteQueryBuilder longChatQueryBuilder = new SQLiteQueryBuilder();

		SQLiteQueryBuilder mmsQueryBuilder = new SQLiteQueryBuilder();

		chatQueryBuilder.setTables("chat");
		longChatQueryBuilder.setTables("long_chat");
		mmsQueryBuilder.setTables("mms");
		
		// groupId is pasted into each WHERE text as-is rather than bound, so it has to form a
		// valid SQL literal on its own, such as 12.
		String chatSelectSql = chatQueryBuilder.buildUnionSubQuery("group_id",
				smsProjectionList, unionColChatProjectionList,
				1, "chat", "group_id = " + groupId, null,
				"timestamp = MAX(timestamp)");
		
		// built with the long chat query builder
		String longChatSelectSql = longChatQueryBuilder.buildUnionSubQuery("group_id",
				smsProjectionList, unionColLongChatProjectionList,
				1, "longchat",
				"group_id = " + groupId, null,
				"timestamp = MAX(timestamp)");
		
		String mmsSelectSql = mmsQueryBuilder.buildUnionSubQuery("group_id", smsProjectionList,
				unionColMmsProjectionList, 1, "mms",
				"group_id = " + groupId, null,
				"timestamp = MAX(timestamp)");

		// With distinct set, buildUnionQuery joins the branches with UNION instead of UNION ALL,
		// so rows identical across branches appear once. No sort or limit is applied at this
		// level.
		SQLiteQueryBuilder unionQueryBuilder = new SQLiteQueryBuilder();
		unionQueryBuilder.setDistinct(true);		
		String selectGroupHistorySql = unionQueryBuilder.buildUnionQuery(new String[] { chatSelectSql, longChatSelectSql,  mmsSelectSql}, null,
                null);
		
		// Wrapping the union as a derived table lets one ORDER BY timestamp DESC sort the combined
		// rows. Null columns make buildQuery select every column of the union.
		SQLiteQueryBuilder finalQueryBuilder = new SQLiteQueryBuilder();
		finalQueryBuilder.setTables("(" + selectGroupHistorySql + ")");
		String query = finalQueryBuilder.buildQuery(null, null, null, null,
				"timestamp DESC", null);

		// Fetches the database through dbHelper again instead of taking query's handle; onOpen has
		// already run in query before dispatch. Nothing is bound, hence the empty argument array,
		// and the caller owns and must close the cursor.
		Cursor groupHistoryCursor = dbHelper.getReadableDatabase().rawQuery(query, new String[] {});
		return groupHistoryCursor;
	}
	
	/**
	 * Updates rows matching the caller's selection in the table picked by the URI code and returns
	 * the affected count. Every handled case notifies its contract URI, even when zero rows
	 * changed. rows has no initial value, so Java's definite-assignment rule requires each case to
	 * set it before break. Codes without a case here, such as URI_GROUP_MEMBERS and
	 * URI_CAPABILITY, throw.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
		dbHelper.onOpen(sqldb);
		int rows;
		switch (uriMatcher.match(uri)) {		
		case URI_CHAT:
			rows = sqldb.update("chat", values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(Chat.contentUri, null);
			break;
		case URI_MSG_ID_MAPPING:
			rows = sqldb.update("msgid_mapping", values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(MsgIdMapping.contentUri, null);
			break;
		case URI_MULTIPART_SMS:
			rows = sqldb.update("multipartsms", values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(MultipartSms.contentUri, null);
			break;
		case URI_LONG_CHAT:
			rows = sqldb.update("long_chat", values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(LongChat.contentUri, null);
			break;
		case URI_VOICE_CHAT:
			rows = sqldb.update("voice_chat", values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(VoiceChat.contentUri, null);
			break;
		case URI_MMS:
			rows = sqldb.update("mms", values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(Mms.contentUri, null);
			break;
		case URI_CALL:
			rows = sqldb.update("call", values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(Call2.contentUri, null);
			break;
		case URI_SMS:
			rows = sqldb.update("sms", values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(Sms.contentUri, null);
			break;
		case URI_USERS:
			rows = sqldb.update("user_info", values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(UserInfo.contentUri, null);
			break;
		case URI_CONVERSATIONS:
			rows = sqldb.update("conversations", values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(Conversations.contentUri, null);
			break;
		case URI_ADDRESS:
			rows = sqldb.update("address", values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(AddressContract.contentUri, null);
			break;
		case URI_GROUP_INFO:
			rows = sqldb.update("group_info", values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(GroupInfo.contentUri, null);
			break;
		case URI_DEFERRED_MESSAGE:
		    rows = sqldb.update("deferred_message", values, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(
                    DeferredMessage.contentUri, null);
			break;
		case URI_CONVERSATION_DETAIL:
			rows = sqldb.update("conversation_detail", values, selection, selectionArgs);					
			getContext().getContentResolver().notifyChange(ConversationDetail.contentUri, null);
			break;
		case URI_TRACKER:
			rows = sqldb.update("tracker", values, selection, selectionArgs);					
			getContext().getContentResolver().notifyChange(Tracker.contentUri, null);
			break;
		case URI_REGISTRATION_TRACKER:
		    rows = sqldb.update("registrationAnalyticsTracker", values, selection, selectionArgs);					
			getContext().getContentResolver().notifyChange(RegistrationTracker.contentUri, null);
			break;
		case URI_CALLS_ANALYTICS_TRACKER:
		    rows = sqldb.update("callsAnalyticsTracker", values, selection, selectionArgs);					
			getContext().getContentResolver().notifyChange(CallsAnalyticsTracker.contentUri, null);
			break;
		case URI_TERMINATE_ANALYTICS_TRACKER:
		    rows = sqldb.update("terminateAppTracker", values, selection, selectionArgs);					
			getContext().getContentResolver().notifyChange(TerminateAppTracker.contentUri, null);
			break;
		case URI_WIFI_USAGE_TRACKER:
			rows = sqldb.update("wifiUsageAnalyticsTracker", values, selection, selectionArgs);					
			getContext().getContentResolver().notifyChange(WifiUsageTracker.contentUri, null);
			break;
		case URI_CONFCALL_ANALYTICS_TRACKER:
		   rows = sqldb.update("confCallAnalyticsTracker", values, selection, selectionArgs);					
		   getContext().getContentResolver().notifyChange(ConfCallTracker.contentUri, null);
		   break;
		case URI_MOBILE_DATA_TRACKER:
			rows = sqldb.update("mobileDataUsageAnalyticsTracker", values, selection, selectionArgs);					
			getContext().getContentResolver().notifyChange(MobileDataUsageTracker.contentUri, null);
			break;
		case URI_WIFI_EVENTS:
			rows = sqldb.update("wifi_events", values, selection, selectionArgs);					
			getContext().getContentResolver().notifyChange(WifiEvents.contentUri, null);
			break;
		case URI_SOCIAL_USER:
			rows = sqldb.update("social_user", values, selection, selectionArgs);					
			getContext().getContentResolver().notifyChange(SocialUser.contentUri, null);
			break;
        case URI_GROUP_DELIVERY_STATUS:
            rows = sqldb.update("group_delivery_status", values, selection, selectionArgs);                
            getContext().getContentResolver().notifyChange(GroupDeliveryStatus.contentUri, null);
            break;
        case URI_CACHE_ENTRY:
            rows = sqldb.update("cache_entry", values, selection, selectionArgs);                
            getContext().getContentResolver().notifyChange(CacheEntry.contentUri, null);
            break;
        case URI_REG_CACHE:
            rows = sqldb.update("regcache", values, selection, selectionArgs);                
            getContext().getContentResolver().notifyChange(RegCache.contentUri, null);
            break;    
        case URI_REMEMBERED_AP:
            rows = sqldb.update("remembered_ap", values, selection, selectionArgs);                
            getContext().getContentResolver().notifyChange(RememberedAp.contentUri, null);
            break;
        case URI_BLOCKED_NUMBER:
            rows = sqldb.update("blocked_number_list",values,selection,selectionArgs);
            getContext().getContentResolver().notifyChange(BlockedNumberList.contentUri,null);
            break;
		case URI_SPAM_MESSAGES:
			rows = sqldb.update("spam_message_list",values,selection,selectionArgs);
            getContext().getContentResolver().notifyChange(SpamMessageList.contentUri,null);
        break;
		default:
			throw new UnsupportedOperationException("Unsupported uri");
		}
		return rows;
	}
	
    /**
     * openFileHelper queries the URI for its _data column and opens the file path found there,
     * throwing FileNotFoundException unless exactly one row comes back with a non-null value.
     * group-info/7 qualifies because its query returns at most one group_info row, while
     * group-info-complete can return one row per member.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
                    
        // Open the file requested
        return openFileHelper(uri, mode);
    }
}
