package com.selnevan.ello.services.messaging.conversation;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.Contact;
import com.selnevan.ello.ngn.model.Contact2;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.ContactSummary;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.Participant;
import com.selnevan.ello.ngn.model.Record;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.provider.UriContract;
import com.selnevan.ello.services.messaging.MessagingService;
import com.selnevan.ello.services.messaging.intents.MessagingIntents;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.util.SmsSender;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The conversation store the engine hands out as its messaging service. Conversations, their
 * events, unread state and the blocked and spam lists are read from and written to the
 * app's own provider (UriContract); SMS being sent over Wi-Fi are tracked in the phone's SMS
 * store, where SmsSender writes them (status 32 sending, 64 queued). Started and loaded with the
 * engine, it also runs the watcher it extends, which imports the phone's SMS/MMS into the app's store.
 */
public class MessagingServiceImpl extends com.selnevan.ello.ngn.sip.MessagingServiceImpl implements MessagingService {

	private static final String TAG = "SmartChat:MessagingServiceImpl";
	private static final Uri NATIVE_SMS = Uri.parse("content://sms/");

	private boolean started;
	private boolean loaded;
	private boolean syncing;
	private boolean notificationsEnabled = true;
	private final HashSet<Integer> archivedThreads = new HashSet<Integer>();
	private final HashMap<Integer, Integer> threadStatus = new HashMap<Integer, Integer>();
	private final HashMap<Integer, Participant> groups = new HashMap<Integer, Participant>();
	private boolean incomingInProgress;
	private boolean storeError;

	private static ContentResolver resolver() {
		return AppContext.getContext().getContentResolver();
	}

	private static int count(Uri uri, String selection, String[] args) {
		Cursor c = resolver().query(uri, null, selection, args, null);
		if (c == null) {
			return 0;
		}
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	private static String firstNumber(Contact contact) {
		if (contact.phoneNumbers == null || contact.phoneNumbers.isEmpty()) {
			return null;
		}
		return contact.phoneNumbers.iterator().next().getNumber();
	}

	// --- Wi-Fi SMS sending state, as SmsSender keeps it in the phone's SMS store

	public static boolean isWifiSmsSending() {
		return getSendingMessageId(AppContext.getContext()) != -1;
	}

	public static int getSendingMessageId(Context context) {
		Cursor c = context.getContentResolver().query(NATIVE_SMS, null, "status = ?", new String[] { "32" }, "date ASC");
		if (c == null) {
			return -1;
		}
		try {
			return c.moveToFirst() ? c.getInt(c.getColumnIndex("_id")) : -1;
		} finally {
			c.close();
		}
	}

	public static NgnEventSMS getNextPendingWifiSms() {
		Cursor c = resolver().query(NATIVE_SMS, null, "status = ?", new String[] { "64" }, "date ASC");
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? MessagingUtil.parseSmsEvent(c, false) : null;
		} finally {
			c.close();
		}
	}

	public static void markAllOutboxSmsAsFailed() {
		ContentValues cv = new ContentValues();
		cv.put("type", 5);
		cv.put("status", -1);
		int n = resolver().update(NATIVE_SMS, cv, "status = ? OR status = ?", new String[] { "32", "64" });
		AppLog.logWarning(TAG, "markAllOutboxSmsAsFailed: " + n);
	}

	// --- engine life cycle

	public boolean start() {
		started = true;
		return super.start();
	}

	public boolean stop() {
		started = false;
		loaded = false;
		return super.stop();
	}

	public void load() {
		loaded = true;
		smsReady = true;
		mmsReady = true;
		loadSmsChange();
		loadMmsChange();
		AppContext.getContext().sendBroadcast(new Intent(MessagingIntents.CONVERSATION_INITIAL_CACHE_UPDATE_INTENT));
	}

	public boolean isInitialized() {
		return started;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void startSync() {
		syncing = true;
	}

	public boolean isSyncing() {
		return syncing;
	}

	public void stopSync() {
		syncing = false;
	}

	public void clearCache() {
		loaded = false;
	}

	public boolean hasPendingUpdates() {
		return syncing;
	}

	public boolean hasError() {
		return storeError;
	}

	// --- sending state

	public void updateMessageStatus(int messageId, int status) {
		updateMessageState(messageId, 1, status);
	}

	public void updateMessageState(int messageId, int type, int status) {
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		int n = resolver().update(UriContract.Sms.contentUri, cv, "message_id = ?", new String[] { "" + messageId });
		AppLog.logWarning(TAG, "updateMessageState messageId: " + messageId + " status: " + status + " rows: " + n);
		MessagingUtil.sendDBUpdateBroadcast(null, status == 3 ? "error" : "sent", "SMS");
	}

	public void notifySendFailed(String number, int messageId) {
		AppLog.logWarning(TAG, "notifySendFailed number: " + number + " messageId: " + messageId);
		if (notificationsEnabled) {
			MessagingUtil.sendNotificationUpdateBroadcast(false, true, false);
		}
	}

	public String getStatusLabel(boolean sent) {
		return sent ? "sent" : "failed";
	}

	// --- conversations

	public List<Contact> getRecentConversations() {
		ArrayList<Contact> list = new ArrayList<Contact>();
		Cursor c = resolver().query(UriContract.Conversations.contentUri, null, null, null, "timestamp DESC");
		if (c == null) {
			return list;
		}
		try {
			while (c.moveToNext()) {
				Contact conversation = new Contact();
				conversation.conversationId = c.getInt(c.getColumnIndex("_id"));
				conversation.threadId = conversation.conversationId;
				conversation.addressId = c.getInt(c.getColumnIndex("address_id"));
				conversation.groupId = c.getInt(c.getColumnIndex("group_id"));
				conversation.id = conversation.groupId;
				conversation.timestamp = c.getLong(c.getColumnIndex("timestamp"));
				conversation.lastUpdated = conversation.timestamp;
				conversation.snippet = c.getString(c.getColumnIndex("snippet"));
				conversation.eventType = c.getInt(c.getColumnIndex("event_type"));
				conversation.direction = c.getInt(c.getColumnIndex("event_direction"));
				fillParticipants(conversation);
				list.add(conversation);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** The number and contact of a one-to-one conversation, or the members of a group one. */
	private void fillParticipants(Contact conversation) {
		conversation.priority = -1;
		conversation.phoneNumbers = new LinkedHashSet<NgnPhoneNumber>();
		if (conversation.groupId > 0) {
			// a group thread opens by its members' phone thread (group_info.thread_id)
			Cursor g = resolver().query(UriContract.GroupInfo.contentUri, null, "_id = ?",
					new String[] { "" + conversation.groupId }, null);
			if (g != null) {
				try {
					if (g.moveToFirst()) {
						conversation.threadId = g.getInt(g.getColumnIndex("thread_id"));
					}
				} finally {
					g.close();
				}
			}
			Cursor m = resolver().query(UriContract.GroupMembers.contentUri, null, "group_id = ?",
					new String[] { "" + conversation.groupId }, null);
			if (m != null) {
				try {
					while (m.moveToNext()) {
						conversation.phoneNumbers.add(new NgnPhoneNumber(m.getString(m.getColumnIndex("number"))));
					}
				} finally {
					m.close();
				}
			}
			return;
		}
		Cursor u = resolver().query(UriContract.UserInfo.contentUri, null, "address_id = ?",
				new String[] { "" + conversation.addressId }, null);
		if (u != null) {
			try {
				if (u.moveToFirst()) {
					conversation.displayName = u.getString(u.getColumnIndex("number"));
					conversation.sortKey = conversation.displayName;
					conversation.phoneNumbers.add(new NgnPhoneNumber(conversation.displayName));
				}
			} finally {
				u.close();
			}
		}
		Cursor a = resolver().query(UriContract.AddressContract.contentUri, null, "_id = ?",
				new String[] { "" + conversation.addressId }, null);
		if (a != null) {
			try {
				if (a.moveToFirst()) {
					conversation.priority = a.getInt(a.getColumnIndex("contact_id"));
				}
			} finally {
				a.close();
			}
		}
	}

	public List<Contact> getDrafts() {
		ArrayList<Contact> drafts = new ArrayList<Contact>();
		for (Contact conversation : getRecentConversations()) {
			if (conversation.eventType == 7) {
				drafts.add(conversation);
			}
		}
		return drafts;
	}

	public ArrayList<ContactSummary> getConversations() {
		ArrayList<ContactSummary> list = new ArrayList<ContactSummary>();
		for (Contact conversation : getRecentConversations()) {
			ContactSummary summary = new ContactSummary();
			summary.id = conversation.conversationId;
			summary.note = conversation.snippet;
			list.add(summary);
		}
		return list;
	}

	public ArrayList<ContactSummary> getSpamMessages() {
		ArrayList<ContactSummary> list = new ArrayList<ContactSummary>();
		Cursor c = resolver().query(UriContract.SpamMessageList.contentUri, null, null, null, "timestamp DESC");
		if (c == null) {
			return list;
		}
		try {
			while (c.moveToNext()) {
				ContactSummary summary = new ContactSummary();
				summary.id = c.getInt(c.getColumnIndex("_id"));
				summary.displayName = c.getString(c.getColumnIndex("number"));
				String name = TelephonyUtils.getContactName(summary.displayName);
				summary.normalizedName = name != null ? name : summary.displayName;
				summary.order = TelephonyUtils.getContactId(summary.displayName);
				summary.lookupKey = c.getString(c.getColumnIndex("body"));
				summary.note = c.getString(c.getColumnIndex("display_time"));
				summary.starred = c.getInt(c.getColumnIndex("message_type"));
				summary.phone = c.getString(c.getColumnIndex("exp_time"));
				summary.rating = c.getInt(c.getColumnIndex("message_size"));
				list.add(summary);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public ContactSummary getThread(int threadId) {
		ContactSummary summary = new ContactSummary();
		summary.id = threadId;
		summary.phone = getNumberForThread(threadId);
		return summary;
	}

	public ArrayList<ContactRecord> getConversationDetail(int contactId, NgnPhoneNumber number, int threadId) {
		Context context = AppContext.getContext();
		int addressId = ProviderUtil.getAddressId(context, number != null ? number.getNumber() : null, contactId);
		return getDetails(ProviderUtil.getConversationIdForAddress(context, addressId));
	}

	/** The group's SMS and MMS, oldest first: they carry its group_id (a group conversation has no detail rows); none while the thread has no group yet. */
	public ArrayList<ContactRecord> getGroupConversationDetail(ArrayList<NgnPhoneNumber> numbers, int threadId) {
		String[] groupId = { "" + ProviderUtil.getGroupIdByThreadId(AppContext.getContext(), threadId) };
		ArrayList<ContactRecord> records = new ArrayList<ContactRecord>();
		if (Integer.parseInt(groupId[0]) <= 0) {
			return records;
		}
		for (Uri table : new Uri[] { UriContract.Sms.contentUri, UriContract.Mms.contentUri }) {
			Cursor c = resolver().query(table, null, "group_id = ?", groupId, null);
			while (c != null && c.moveToNext()) {
				int eventType = table == UriContract.Mms.contentUri ? 3 : c.getInt(c.getColumnIndex("sms_path")) == 2 ? 10 : 1;
				records.add(toRecord(eventType, c.getInt(c.getColumnIndex("_id")), c.getLong(c.getColumnIndex("timestamp"))));
			}
			if (c != null) {
				c.close();
			}
		}
		Collections.sort(records, MessagingUtil.MESSAGE_TIME_COMPARATOR);
		return records;
	}

	/** One record for each event of the conversation, oldest first. */
	private ArrayList<ContactRecord> getDetails(int conversationId) {
		ArrayList<ContactRecord> records = new ArrayList<ContactRecord>();
		Cursor c = resolver().query(UriContract.ConversationDetail.contentUri, null, "conversation_id = ?",
				new String[] { "" + conversationId }, "timestamp ASC");
		if (c == null) {
			return records;
		}
		try {
			while (c.moveToNext()) {
				records.add(toRecord(c.getInt(c.getColumnIndex("event_type")), c.getInt(c.getColumnIndex("event_id")),
						c.getLong(c.getColumnIndex("timestamp"))));
			}
		} finally {
			c.close();
		}
		return records;
	}

	/** One message as the thread adapters read it. */
	private ContactRecord toRecord(int eventType, int eventId, long timestamp) {
		Record event = ProviderUtil.getEventById(AppContext.getContext(), eventType, eventId);
		ContactRecord record = new ContactRecord();
		record.version = eventId;
		record.starredCount = eventType;
		record.emailCount = event.email;
		record.displayName = event.displayName;
		record.groupId = event.conversationDetailEventType;
		record.accountType = event.userId;
		record.photoId = event.locked;
		record.contactType = event.status;
		record.nickname = event.nickName;
		record.organization = event.organization;
		record.firstName = event.firstName;
		record.website = event.videoFileInfo;
		record.photoUri = event.mediaUri;
		record.createdAt = timestamp;
		record.updatedAt = record.createdAt;
		return record;
	}

	// --- unread state

	public int getUnreadCount() {
		return count(UriContract.Sms.contentUri, "read = 0", null) + count(UriContract.Mms.contentUri, "read = 0", null);
	}

	public int getTotalCount() {
		return count(UriContract.Sms.contentUri, null, null) + count(UriContract.Mms.contentUri, null, null);
	}

	public boolean hasUnreadMessages() {
		return getUnreadCount() > 0;
	}

	public ArrayList<Contact2> getUnreadMessageInfo() {
		ArrayList<Contact2> events = new ArrayList<Contact2>();
		addUnread(events, UriContract.Sms.contentUri, 1, "sms_text");
		addUnread(events, UriContract.Mms.contentUri, 3, "mms_text");
		// each event carries the thread its conversation opens from the list
		for (Contact conversation : getRecentConversations()) {
			for (Contact2 event : events) {
				if (event.groupId > 0 ? event.groupId == conversation.groupId : conversation.groupId <= 0
						&& new NgnPhoneNumber(event.number).equals(new NgnPhoneNumber(conversation.displayName))) {
					event.threadId = conversation.threadId;
				}
			}
		}
		return events;
	}

	private void addUnread(ArrayList<Contact2> events, Uri uri, int eventType, String textColumn) {
		Cursor c = resolver().query(uri, null, "read = 0", null, "timestamp DESC");
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				Contact2 event = new Contact2();
				event.eventType = eventType;
				event.number = c.getString(c.getColumnIndex("number"));
				event.groupId = c.getInt(c.getColumnIndex("group_id"));
				event.isGroupMessage = event.groupId > 0 ? 1 : 0;
				event.snippet = c.getString(c.getColumnIndex(textColumn));
				event.timestamp = c.getLong(c.getColumnIndex("timestamp"));
				event.unreadCount = 1;
				events.add(event);
			}
		} finally {
			c.close();
		}
	}

	public void markAllAsRead() {
		ContentValues cv = new ContentValues();
		cv.put("read", 1);
		resolver().update(UriContract.Sms.contentUri, cv, "read = 0", null);
		resolver().update(UriContract.Mms.contentUri, cv, "read = 0", null);
		resolver().update(UriContract.Chat.contentUri, cv, "read = 0", null);
		resolver().update(UriContract.LongChat.contentUri, cv, "read = 0", null);
	}

	public int markAsRead(int contactId, String number, int threadId) {
		ContentValues cv = new ContentValues();
		cv.put("read", 1);
		String num = number != null ? new NgnPhoneNumber(number).getNumber() : "";
		String[] args = new String[] { num, "" + ProviderUtil.getGroupIdByThreadId(AppContext.getContext(), threadId) };
		return resolver().update(UriContract.Sms.contentUri, cv, "read = 0 AND (number = ? OR (group_id = ? AND group_id > 0))", args)
				+ resolver().update(UriContract.Mms.contentUri, cv, "read = 0 AND (number = ? OR (group_id = ? AND group_id > 0))", args);
	}

	public void setMessageRead(int messageId, int threadId, boolean drafts) {
		ContentValues cv = new ContentValues();
		cv.put("read", 1);
		resolver().update(UriContract.Sms.contentUri, cv, "message_id = ?", new String[] { "" + messageId });
	}

	// --- threads

	public String getNumberForThread(int threadId) {
		ArrayList<NgnPhoneNumber> numbers = MessagingUtil.getAddressesFromThreadId(threadId);
		return numbers == null || numbers.isEmpty() ? null : numbers.get(0).getNumber();
	}

	public boolean hasThread(int threadId) {
		ArrayList<NgnPhoneNumber> numbers = MessagingUtil.getAddressesFromThreadId(threadId);
		return numbers != null && !numbers.isEmpty();
	}

	public boolean threadExists() {
		return count(UriContract.Conversations.contentUri, null, null) > 0;
	}

	public boolean isSameThread(int threadId, int lastThreadId) {
		return threadId == lastThreadId;
	}

	public boolean isThreadLocked(int threadId) {
		return count(UriContract.Sms.contentUri, "group_id = ? AND locked = 1", new String[] { "" + threadId }) > 0;
	}

	public void setThreadStatus(int threadId, int status) {
		threadStatus.put(threadId, status);
	}

	public void archiveThreads(HashSet<ContactSummary> conversations) {
		for (ContactSummary conversation : conversations) {
			archivedThreads.add(conversation.id);
		}
	}

	public boolean isThreadArchived(int threadId) {
		return archivedThreads.contains(threadId);
	}

	public NgnEventMms getMms(Context context, int messageId) {
		return MessagingUtil.parseMmsParts(Uri.parse("content://mms/" + messageId), messageId);
	}

	public int findMessageId(int messageId, String dateAddress, int what) {
		return count(UriContract.Sms.contentUri, "message_id = ?", new String[] { "" + messageId }) > 0 ? messageId : -1;
	}

	// --- deleting and locking

	/** A group conversation's messages carry its group id; a one-to-one's carry the number and no group. */
	private static String conversationMessages(Contact conversation) {
		return conversation.groupId > 0 ? "group_id = ?" : "number = ? AND (group_id IS NULL OR group_id <= 0)";
	}

	private static String[] conversationMessagesArgs(Contact conversation, String number) {
		return new String[] { conversation.groupId > 0 ? "" + conversation.groupId : number };
	}

	public boolean hasLockedMessages(HashSet<Contact> conversations) {
		for (Contact conversation : conversations) {
			String number = firstNumber(conversation);
			String match = conversationMessages(conversation) + " AND locked = 1";
			String[] args = conversationMessagesArgs(conversation, number);
			if (number != null && (count(UriContract.Sms.contentUri, match, args)
					+ count(UriContract.Mms.contentUri, match, args)) > 0) {
				return true;
			}
		}
		return false;
	}

	public boolean deleteSelected(HashSet<Contact> conversations, boolean deleteLocked) {
		for (Contact conversation : conversations) {
			String number = firstNumber(conversation);
			if (number == null) {
				continue;
			}
			String match = conversationMessages(conversation);
			String[] args = conversationMessagesArgs(conversation, number);
			String where = deleteLocked ? match : match + " AND (locked IS NULL OR locked = 0)";
			resolver().delete(UriContract.Sms.contentUri, where, args);
			resolver().delete(UriContract.Mms.contentUri, where, args);
			if (count(UriContract.Sms.contentUri, match, args)
					+ count(UriContract.Mms.contentUri, match, args) == 0) {
				resolver().delete(UriContract.ConversationDetail.contentUri, "conversation_id = ?", new String[] { "" + conversation.conversationId });
				resolver().delete(UriContract.Conversations.contentUri, "_id = ?", new String[] { "" + conversation.conversationId });
			}
		}
		sendRefresh(true, false);
		return true;
	}

	public boolean deleteMessagesKeepThreads(HashSet<Contact> messages, boolean toRecycleBin) {
		return deleteSelected(messages, false);
	}

	public void deleteThreads(HashSet<ContactSummary> conversations) {
		for (ContactSummary conversation : conversations) {
			resolver().delete(UriContract.ConversationDetail.contentUri, "conversation_id = ?", new String[] { "" + conversation.id });
			resolver().delete(UriContract.Conversations.contentUri, "_id = ?", new String[] { "" + conversation.id });
		}
	}

	public boolean deleteAllConversations(boolean deleteLocked) {
		String where = deleteLocked ? null : "locked IS NULL OR locked = 0";
		resolver().delete(UriContract.Sms.contentUri, where, null);
		resolver().delete(UriContract.Mms.contentUri, where, null);
		resolver().delete(UriContract.Chat.contentUri, where, null);
		resolver().delete(UriContract.LongChat.contentUri, where, null);
		if (deleteLocked) {
			resolver().delete(UriContract.ConversationDetail.contentUri, null, null);
			resolver().delete(UriContract.Conversations.contentUri, null, null);
		}
		sendRefresh(true, false);
		return true;
	}

	/** messageId is the record's phone-store id (emailCount) and groupId its event type (toRecord sets it). */
	public boolean deleteEvent(int messageId, int groupId) {
		int eventId = ProviderUtil.getEventIdByNativeId2(AppContext.getContext(), messageId, groupId);
		return ProviderUtil.deleteEventFromDB(AppContext.getContext(), -1, null, eventId, groupId, false, true) > 0;
	}

	public void setEventLocked(int messageId, int groupId, boolean locked) {
		ContentValues cv = new ContentValues();
		cv.put("locked", locked ? 1 : 0);
		resolver().update(UriContract.Sms.contentUri, cv, "message_id = ?", new String[] { "" + messageId });
		resolver().update(UriContract.Mms.contentUri, cv, "pdu_id = ?", new String[] { "" + messageId });
	}

	// --- blocked numbers and spam

	public boolean isBlockedNumber(String number) {
		if (number == null) {
			return false;
		}
		return count(UriContract.BlockedNumberList.contentUri, "number = ? OR e164Number = ?",
				new String[] { number, TelephonyUtils.getE164Number2(number) }) > 0;
	}

	public boolean isNumberAllowed(String number) {
		return !isBlockedNumber(number);
	}

	public void blockNumber(String address) {
		ContentValues cv = new ContentValues();
		cv.put("number", address);
		cv.put("e164Number", TelephonyUtils.getE164Number2(address));
		resolver().insert(UriContract.BlockedNumberList.contentUri, cv);
		AppContext.getContext().sendBroadcast(new Intent(MessagingIntents.BLOCKED_NUMBER_LIST_UPDATE_INTENT));
	}

	public void unblockNumber(String address) {
		resolver().delete(UriContract.BlockedNumberList.contentUri, "number = ? OR e164Number = ?",
				new String[] { address, TelephonyUtils.getE164Number2(address) });
		AppContext.getContext().sendBroadcast(new Intent(MessagingIntents.BLOCKED_NUMBER_LIST_UPDATE_INTENT));
	}

	public List<String> getBlockedNumbers() {
		ArrayList<String> numbers = new ArrayList<String>();
		Cursor c = resolver().query(UriContract.BlockedNumberList.contentUri, null, null, null, null);
		if (c == null) {
			return numbers;
		}
		try {
			while (c.moveToNext()) {
				numbers.add(c.getString(c.getColumnIndex("number")));
			}
		} finally {
			c.close();
		}
		return numbers;
	}

	public void setAddressState(String address, int state) {
		if (state > 0) {
			blockNumber(address);
		} else {
			unblockNumber(address);
		}
	}

	public boolean isSpamEnabled() {
		return !getBlockedNumbers().isEmpty();
	}

	public void addSpamMessage(ContentValues cv) {
		resolver().insert(UriContract.SpamMessageList.contentUri, cv);
		AppContext.getContext().sendBroadcast(new Intent(MessagingIntents.SPAM_MESSAGES_LIST_UPDATE_INTENT));
	}

	// --- storing messages

	public void addMessage(String address, String body, long timestamp, int type, int threadId, int flags, int showNotification) {
		ContentValues cv = new ContentValues();
		cv.put("number", new NgnPhoneNumber(address).getNumber());
		cv.put("sms_text", body);
		cv.put("timestamp", timestamp);
		cv.put("sms_type", type);
		cv.put("group_id", threadId);
		cv.put("status", flags);
		cv.put("read", showNotification > 0 ? 0 : 1);
		saveMessage(cv);
	}

	public void saveMessage(ContentValues cv) {
		storeError = resolver().insert(UriContract.Sms.contentUri, cv) == null;
	}

	/** Sends the messages again, to the numbers they carry, and drops the originals if asked. */
	public boolean forwardMessages(HashSet<ContactRecord> messages, boolean deleteOnForward, boolean multiple, String text) {
		boolean sent = sendMessages(messages, 0, multiple, false);
		if (sent && deleteOnForward) {
			deleteSelectedMessages(messages, true, true, null);
		}
		return sent;
	}

	/** Sends each record's text to its first number; records without both are skipped. */
	public boolean sendMessages(HashSet<ContactRecord> messages, int what, boolean sendInBatches, boolean showThanks) {
		boolean sent = false;
		for (ContactRecord message : messages) {
			if (message.displayName != null && message.phoneNumbers != null && !message.phoneNumbers.isEmpty()) {
				SmsSender.sendSms(AppContext.getContext(), message.phoneNumbers.iterator().next().getNumber(),
						message.displayName, true, 0);
				sent = true;
			}
		}
		return sent;
	}

	public void onLongChatEvent(NgnEventLongChat event, String number) {
		MessagingUtil.sendDBUpdateBroadcast(number, "received", "LONGCHAT");
	}

	// --- notifications and refreshes

	public void updateNotifications(HashMap<Integer, ArrayList<SmsSender.SmsRecord>> flag, int showNotification) {
		if (notificationsEnabled && showNotification > 0) {
			MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
		}
	}

	public void setNotificationsEnabled(boolean enabled, boolean forThreadId) {
		notificationsEnabled = enabled;
	}

	public boolean shouldNotify(boolean notify) {
		return notify && notificationsEnabled;
	}

	public void refreshThreadNotification(int notificationId, String number, int threadId) {
		if (notificationsEnabled) {
			MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
		}
	}

	public void onSettingsChange() {
		MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
	}

	public void updateContactCache() {
		AppContext.getContext().sendBroadcast(new Intent(MessagingIntents.CONVERSATION_CACHE_UPDATE_INTENT));
	}

	public void reloadChats() {
		updateContactCache();
	}

	public void sendRefresh(boolean needsRefresh, boolean noRefresh) {
		Intent intent = new Intent("com.selnevan.ello.ACTION_DB_UPDATE");
		if (needsRefresh) {
			intent.putExtra("needs_refresh", true);
		}
		if (noRefresh) {
			intent.putExtra("no_refresh", true);
		}
		AppContext.getContext().sendBroadcast(intent);
	}

	// --- the SMS service's part: states in the phone's SMS store, multipart assembly, id maps

	/**
	 * Writes the status of a Wi-Fi SMS to its row in the phone's SMS store and stores the row's
	 * state in the app's store through the engine's event store (added when new, else updated),
	 * since the phone-store watcher leaves Wi-Fi SMS to this service.
	 */
	public void setMessageStatus(int messageId, int type, int status) {
		updateMessageStatus(messageId, type, status);
		Cursor c = resolver().query(NATIVE_SMS, null, "_id = ?", new String[] { "" + messageId }, null);
		if (c == null) {
			return;
		}
		try {
			NgnEventSMS sms = c.moveToFirst() ? MessagingUtil.parseSmsEvent(c, false) : null;
			if (sms != null) {
				sms.path = 2;
				HashMap<Integer, NgnEventSMS> events = new HashMap<Integer, NgnEventSMS>();
				events.put(messageId, sms);
				Engine.initPlugins().getServiceSettings().saveSmsEvents(events);
			}
		} finally {
			c.close();
		}
	}

	public void updateMessageStatus(int messageId, int type, int status) {
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		resolver().update(NATIVE_SMS, cv, "_id = ?", new String[] { "" + messageId });
	}

	public void updateErrorCode(int messageId, int errorCode) {
		ContentValues cv = new ContentValues();
		cv.put("error_code", errorCode);
		resolver().update(NATIVE_SMS, cv, "_id = ?", new String[] { "" + messageId });
	}

	public void putMessageIdMap(HashMap<Integer, ArrayList<SmsSender.SmsRecord>> messageIdMap, int memberCount) {
		for (Integer parentId : messageIdMap.keySet()) {
			for (SmsSender.SmsRecord record : messageIdMap.get(parentId)) {
				ContentValues cv = new ContentValues();
				cv.put("msg_id", parentId);
				cv.put("map_messageid", record.messageId);
				cv.put("_contactnumber", record.number);
				cv.put("_state", "" + record.status);
				cv.put("thread_id", record.threadId);
				resolver().insert(UriContract.MsgIdMapping.contentUri, cv);
			}
		}
	}

	/** Puts a copy of a message that could not be sent into the inbox, so the user sees it. */
	public void insertInboxMessage(String number, int messageId) {
		Cursor c = resolver().query(NATIVE_SMS, null, "_id = ?", new String[] { "" + messageId }, null);
		if (c == null) {
			return;
		}
		try {
			if (c.moveToFirst()) {
				ContentValues cv = new ContentValues();
				cv.put("address", number);
				cv.put("body", c.getString(c.getColumnIndex("body")));
				cv.put("date", System.currentTimeMillis());
				cv.put("type", 1);
				cv.put("read", 0);
				resolver().insert(NATIVE_SMS, cv);
			}
		} finally {
			c.close();
		}
	}

	public boolean isIncomingInProgress() {
		return incomingInProgress;
	}

	public void setIncomingInProgress(boolean inProgress) {
		incomingInProgress = inProgress;
	}

	public void storeMessagePart(String number, String body, long timestamp, int partId, int numParts, int refId, int portNo) {
		ContentValues cv = new ContentValues();
		cv.put("number", number);
		cv.put("sms_text", body);
		cv.put("timestamp", timestamp);
		cv.put("part_id", partId);
		cv.put("num_parts", numParts);
		cv.put("refid", refId);
		cv.put("mmsportno", portNo);
		resolver().insert(UriContract.MultipartSms.contentUri, cv);
	}

	public boolean containsConcatenatedMessage(String number, int refId) {
		return count(UriContract.MultipartSms.contentUri, "number = ? AND refid = ?", new String[] { number, "" + refId }) > 0;
	}

	public boolean allPartsReceived(String number, int numParts) {
		// Counts only the parts of the message whose part was stored last, so parts of another
		// message from the same number are not counted with them.
		return count(UriContract.MultipartSms.contentUri, "number = ? AND refid = (SELECT refid FROM multipartsms WHERE number = ? ORDER BY _id DESC LIMIT 1)",
				new String[] { number, number }) >= numParts;
	}

	// --- groups and call history

	public void addGroup(Participant group) {
		groups.put(group.id, group);
	}

	public void addEvent(NgnEventCall event) {
		sendRefresh(true, false);
	}

	// --- the message list's part

	public boolean deleteSelectedMessages(HashSet<ContactRecord> messages, boolean deleteLocked, boolean refresh, String lastMessageId) {
		boolean deleted = false;
		for (ContactRecord message : messages) {
			deleted |= deleteEvent(message.emailCount, message.groupId);
		}
		if (refresh) {
			sendRefresh(true, false);
		}
		return deleted;
	}

	public boolean deleteThreadMessages(HashSet<ContactRecord> messages, int threadId, boolean deleteLocked, boolean refresh) {
		String where = deleteLocked ? "group_id = ? AND group_id > 0" : "group_id = ? AND group_id > 0 AND (locked IS NULL OR locked = 0)";
		String[] args = new String[] { "" + ProviderUtil.getGroupIdByThreadId(AppContext.getContext(), threadId) };
		int n = resolver().delete(UriContract.Sms.contentUri, where, args) + resolver().delete(UriContract.Mms.contentUri, where, args);
		n += deleteSelectedMessages(messages, deleteLocked, false, null) ? 1 : 0;
		if (refresh) {
			sendRefresh(true, false);
		}
		return n > 0;
	}

	// --- spam list

	public boolean isSpamListEmpty() {
		return count(UriContract.SpamMessageList.contentUri, null, null) == 0;
	}

	public ContactSummary getMessageById(int spamId) {
		for (ContactSummary message : getSpamMessages()) {
			if (message.id == spamId) {
				return message;
			}
		}
		return null;
	}

	public void deleteSpamMessages(HashSet<ContactSummary> messages) {
		for (ContactSummary message : messages) {
			resolver().delete(UriContract.SpamMessageList.contentUri, "_id = ?", new String[] { "" + message.id });
		}
		AppContext.getContext().sendBroadcast(new Intent(MessagingIntents.SPAM_MESSAGES_LIST_UPDATE_INTENT));
	}

	/** Moves the messages from the spam list back into the phone's inbox. */
	public void restoreSpamMessages(HashSet<ContactSummary> messages) {
		for (ContactSummary message : messages) {
			ContentValues cv = new ContentValues();
			cv.put("address", message.displayName);
			cv.put("body", message.lookupKey);
			cv.put("date", System.currentTimeMillis());
			cv.put("type", 1);
			cv.put("read", 1);
			resolver().insert(NATIVE_SMS, cv);
		}
		deleteSpamMessages(messages);
	}

	public void releaseResources() {
		groups.clear();
	}

	public void resetResources() {
		groups.clear();
		loaded = false;
	}
}
