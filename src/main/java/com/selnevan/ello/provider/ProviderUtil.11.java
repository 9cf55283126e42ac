package com.selnevan.ello.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnEventVoiceChat;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.Participant;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.DbUpdateNotifier.DbChangeType;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.TelephonyUtils;
import java.util.LinkedHashSet;
import java.util.TreeMap;

public class ProviderUtil {

	private static String unknownSsid = "unknown ssid";
	private static final String TAG = "SmartChat:ProviderUtil";
	public static int wifiMissedCallCount = 0;



	public static void insertCallEventToDB(Context context, NgnEventCall eventCall,
			String smartChatRowFoundNumber)

	{
		AppLog.logWarning(TAG, "Enter insertCallEvent number : " + smartChatRowFoundNumber);

		// The private number is stored as given. Any other number is normalized so that it matches
		// the stored conversation numbers. A null number throws here.
		if (!smartChatRowFoundNumber.equals(AppLibRegistry.AttachmentStreamReader.getPrivateNumber())) {

			smartChatRowFoundNumber = normalizePhoneNumber(smartChatRowFoundNumber);
		}

		boolean cdvActive = TelephonyUtils
				.isNumberFromActiveCdv(eventCall.number);
		boolean cdvVisible = TelephonyUtils
				.isNumberFromVisibleCdv(eventCall.number);

		// Only an unread call with contactId 3 can stay unread, and only when its number is not
		// from a visible CDV; every other call is stored as read.
		if (eventCall.isRead == 0 && eventCall.contactId == 3) {
			if (cdvVisible) {
				eventCall.isRead = 1;
			} else {
				eventCall.isRead = 0;
			}
		} else {
			eventCall.isRead = 1;
		}
		// The call row is inserted first because its id links the conversation event and the
		// broadcast to it.
		final int callId = insertCallEvent(context, eventCall);

		AppLog.logWarning(TAG, "callId of SmartChat DB : " + callId);

		ConversationEvent event = new ConversationEvent();
		int eventType = 0;
		String label = "";

		label = (eventCall.contactId == 2) ? "Sent a call" : "Received a call";
		// contactId 3, 4 and 5 keep their own value; any other contactId maps to 2. State is 1
		// only for contactId 2.
		eventType = (eventCall.contactId == 3) ? 3
				: (eventCall.contactId == 4) ? 4
						: (eventCall.contactId == 5) ? 5
								: 2;

		// Only accountId 1 or 2 sets a value here; any other account leaves the event's default.
		if (eventCall.accountId == 1) {
			event.duration = 2;
		} else if (eventCall.accountId == 2) {
			event.duration = 8;
		}
		AppLog.logWarning(TAG,
				"event.conversationDetailType : " + event.duration);

		event.direction = eventType;
		event.state = (eventCall.contactId == 2) ? 1
				: 2;
		event.timestamp = eventCall.timestamp;
		event.label = label;

		insertConversationEventToDB(context, callId, smartChatRowFoundNumber,
				event);

		if (eventCall.isRead == 0) {
		}

		// The update is broadcast only for numbers of an active CDV.
		if (cdvActive) {
			AppLog.logWarning(TAG,
					"Sending ACTION_SMART_CHAT_DB_UPDATE from method : insertCallEventToDB");
			broadcastDbUpdate(true, false, false, callId,
					2,
					DbChangeType.INSERT);
		}
	}

	private static int insertCallEvent(Context context, NgnEventCall eventCall) {

		AppLog.logDebug(TAG, "Enter insertCallEvent");

		ContentValues values = new ContentValues();
		values.put("call_duration", eventCall.duration);
		values.put("call_start_timestamp", eventCall.timestamp);
		values.put("call_type", eventCall.contactId);
		values.put("call_id", eventCall.direction);
		values.put("read", eventCall.isRead);
		values.put("number",
				new NgnPhoneNumber(eventCall.number).getNumber());
		// call_path is 2 for accountId 2 and 1 for every other account.
		if (eventCall.accountId == 2) {
			values.put("call_path", eventCall.accountId);

		} else {
			values.put("call_path", 1);
		}
		Uri callUri = context.getContentResolver().insert(
				UriContract.Call2.contentUri, values);

		// The row id is the last segment of the returned Uri. A null Uri or a segment that is not
		// a number throws here, before any conversation event is written.
		int returnId = Integer.parseInt(callUri.getLastPathSegment());

		if (eventCall.accountId == 2
				&& eventCall.contactId == 3) {
			AppLog.logDebug(TAG, "eventCall.callId : " + eventCall.direction);
			// The counter is static, so it keeps counting across calls for as long as nothing
			// resets it. Once it passes 1, every later WiFi missed call sends null instead of the
			// number.
			wifiMissedCallCount++;
			AppLog.logDebug(TAG, "mWiFiMissedCallCount : " + wifiMissedCallCount);
			// Only the first WiFi missed call passes the caller's number.
			if (wifiMissedCallCount == 1) {
				AppLibRegistry.AttachmentStreamReader.updateWifiMissedCallStatus(eventCall.timestamp, new NgnPhoneNumber(
						eventCall.number).getNumber());
			} else {
				AppLibRegistry.AttachmentStreamReader.updateWifiMissedCallStatus(eventCall.timestamp, null);
			}
		}

		return returnId;

	}

	public static void insertVoiceChatEventToDB(Context context, NgnEventVoiceChat eventVoiceChat,
			boolean isNative) {
		AppLog.logWarning(TAG, "Enter insertVoiceChatEventToDB number: "
				+ eventVoiceChat.number);
		// "%23" is turned back into "#" before normalizing, so the CDV checks and the stored row
		// see the same number.
		eventVoiceChat.number = eventVoiceChat.number.replace("%23", "#");
		eventVoiceChat.number = normalizePhoneNumber(eventVoiceChat.number);

		boolean cdvActive = TelephonyUtils
				.isNumberFromActiveCdv(eventVoiceChat.number);
		boolean cdvVisible = TelephonyUtils
				.isNumberFromVisibleCdv(eventVoiceChat.number);
		// Only callType 3 can be stored unread, and only when the number is not from a visible
		// CDV.
		if (eventVoiceChat.callType == 3) {
			if (cdvVisible) {
				eventVoiceChat.read = 1;
			} else {
				eventVoiceChat.read = 0;
			}
		} else {
			eventVoiceChat.read = 1;
		}
		int eventId = insertVoiceChatEvent(context, eventVoiceChat);

		// A conversation event is written only for native voice chats. The broadcast happens in
		// both branches.
		if (isNative) {

			ConversationEvent event = new ConversationEvent();
			int eventType = 0;
			String label = "";

			label = (eventVoiceChat.callType == 2) ? "Sent a call"
					: "Received a call";

			event.state = (eventVoiceChat.callType == 2) ? 1
					: 2;

			eventType = (eventVoiceChat.callType == 3) ? 3
					: (eventVoiceChat.callType == 4) ? 4
							: (eventVoiceChat.callType == 5) ? 5
									: 2;
			// callType 4 forces state 1, overriding the value set above.
			if (eventVoiceChat.callType == 4) {
				event.state = 1;
			}

			event.direction = eventType;
			// callCategory 1 maps to 5 and 2 maps to 8. The broadcasts below pass these same
			// values, and any other category sets nothing and broadcasts nothing.
			if (eventVoiceChat.callCategory == 1) {
				event.duration = 5;
			} else if (eventVoiceChat.callCategory == 2) {
				event.duration = 8;
			}

			event.timestamp = eventVoiceChat.startTimestamp;
			event.label = label;

			AppLog.logWarning(TAG, "event.eventType : " + event.direction
					+ " event.eventDirection : " + event.state);

			insertConversationEventToDB(context, eventId, eventVoiceChat.number,
					event);

			if (cdvActive) {
				if (eventVoiceChat.callCategory == 1) {
					broadcastDbUpdate(true, false, false, eventId,
							5,
							DbChangeType.INSERT);
				} else if (eventVoiceChat.callCategory == 2) {
					broadcastDbUpdate(true, false, false, eventId,
							8,
							DbChangeType.INSERT);
				}
			}
			if (eventVoiceChat.read == 0) {
			}

		} else {
			if (cdvActive) {
				if (eventVoiceChat.callCategory == 1) {
					broadcastDbUpdate(true, false, false, eventId,
							5,
							DbChangeType.INSERT);
				} else if (eventVoiceChat.callCategory == 2) {
					broadcastDbUpdate(true, false, false, eventId,
							8,
							DbChangeType.INSERT);
				}
			}
		}

	}

	private static int insertVoiceChatEvent(Context context,
			NgnEventVoiceChat eventVoiceChat) {
		AppLog.logDebug(TAG, "Enter insertVoiceChatEvent");
		ContentValues values = new ContentValues();
		values.put("number", eventVoiceChat.number);
		values.put("call_start_timestamp",
				eventVoiceChat.startTimestamp);
		values.put("call_duration",
				eventVoiceChat.duration);
		values.put("call_type", eventVoiceChat.callType);
		values.put("read", eventVoiceChat.read);
		values.put("call_category", eventVoiceChat.callCategory);
		Uri vcallUri = context.getContentResolver().insert(
				UriContract.VoiceChat.contentUri, values);

		int returnId = Integer.parseInt(vcallUri.getLastPathSegment());
		return returnId;
	}

	/**
	 * Returns 1 only when a row with this call_id exists and its read value differs; the update
	 * then applies to every matching row. It returns 0 when there is no row, the value is the
	 * same, or the query returns null.
	 */
	public static int updateCallReadStatus(Context context, NgnEventCall eventCall) {

		int updateRequired = 0;
		String whereClause = "call_id = ?";
		// Matches on eventCall.direction, which insertCallEvent stores as call_id.
		String[] whereClauseArgs = new String[] { "" + eventCall.direction };
		ContentValues cv = new ContentValues();

		Cursor cursor = context.getContentResolver().query(
				UriContract.Call2.contentUri,
				new String[] {"read"}, whereClause, whereClauseArgs,
				null);

		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					int read = cursor.getInt(cursor
							.getColumnIndex("read"));
					if (eventCall.isRead != read) {
						cv.put("read", eventCall.isRead);
						context.getContentResolver().update(
								UriContract.Call2.contentUri, cv,
								whereClause, whereClauseArgs);
						updateRequired = 1;

					}
				}
			}

			finally {
				if (cursor != null)
					cursor.close();
			}
		}

		return updateRequired;

	}

	/**
	 * Marks the calls of a conversation as seen in the native call log.
	 */
	private static void markNativeCallAsRead(Context context,
			int conversationId, int row) {
		AppLog.logWarning(TAG, "Enter markNativeCallAsRead conversationId: "
				+ conversationId);
		ContentValues values = new ContentValues();
		values.put("new", 0);

		String WHERE_IDS = "_id in (select event_id from conversation_detail cd where cd.event_type = ? and cd.conversation_id = ?)";
		String[] WHERE_IDS_VALUE = { "" + row, "" + conversationId };

		Cursor cursor = context.getContentResolver().query(
				UriContract.Call2.contentUri,
				null, WHERE_IDS, WHERE_IDS_VALUE, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					StringBuffer sb = new StringBuffer();
					// Builds "_id = a OR _id = b ..." from the call_id of each app row, then
					// clears the "new" flag of those rows in the native call log.
					while (cursor.moveToNext()) {
						int rowId = cursor.getInt(cursor
								.getColumnIndex("call_id"));
						if (sb.length() > 0) {
							sb.append(" OR ");

						}
						sb.append("_id")
								.append(" = ").append(rowId);
					}
					context.getContentResolver().update(
							android.provider.CallLog.Calls.CONTENT_URI, values,
							sb.toString(), null);
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

	}

	static class Flags {

		boolean flagOne;

		boolean flagTwo;

		int value;

		Flags(boolean flagOne, boolean flagTwo, int value) {
			this.flagOne = flagOne;
			this.flagTwo = flagTwo;
			this.value = value;

		}
	}

	public static int createGroupForThreadId(int id, LinkedHashSet<NgnPhoneNumber> addresses) {
		// method to create group using Participants
		AppLog.logDebug(TAG, "createGroupForThreadId : threadId : " + id);

		Participant addGroupRequest = new Participant();
		addGroupRequest.selected = true;
		// The TreeMap orders the numbers and merges numbers that compare equal, each with a count
		// of 1. NgnPhoneNumber must be comparable or put throws ClassCastException.
		TreeMap<NgnPhoneNumber, Integer> orderedNumbers = new TreeMap<NgnPhoneNumber, Integer>();
		for (NgnPhoneNumber number : addresses) {
			orderedNumbers.put(number, 1);
		}
		addGroupRequest.numberCounts = orderedNumbers;
		addGroupRequest.count = id;
		int groupId = Engine.initPlugins().getConversationManager().createGroup(addGroupRequest);
		// The id returned by createGroup is set on the request before the group manager receives
		// it.
		addGroupRequest.id = groupId;
		Engine.initPlugins().getGroupManager().addGroup(
				addGroupRequest);

		AppLog.logDebug(TAG, "createGroupForThreadId groupId : " + groupId);

		return groupId;

	}

	/**
	 * Inserts a draft SMS, or updates the existing draft of its group. A new
	 * draft takes the last eight digits of its timestamp as its id.
	 */

	public static void insertDraftSmsEventToDB(NgnEventSMS eventSms) {
		Context context = AppContext.getContext();
		AppLog.logWarning(TAG, "Enter insertDraftSmsEventToDB number: "
				+ eventSms.number + " eventSms.groupId : "
				+ eventSms.groupId);

		int msgId = isDraftMessageExists(eventSms.number,
				eventSms.groupId, -1);
		eventSms.messageId = msgId;

		AppLog.logWarning(TAG, "insertDraftSmsEventToDB smsId: " + msgId);

		// A negative id means isDraftMessageExists found no draft for the group.
		if (msgId < 0) {
			String newMsgIdText = String.valueOf(eventSms.timestamp);
			// Keeps the last eight digits of the timestamp so the id fits in an int; eight digits
			// are at most 99,999,999. For example, 1700000123456 gives "00123456", which parses to
			// 123456. A timestamp shorter than eight digits throws
			// StringIndexOutOfBoundsException.
			newMsgIdText = newMsgIdText.substring(newMsgIdText.length() - 8);

			AppLog.logWarning(TAG, "insertDraftSmsEventToDB smsId: " + newMsgIdText);

			eventSms.messageId = Integer.parseInt(newMsgIdText);
			insertSmsEvent(context, eventSms);
		} else {
			updateSmsEvent(context, eventSms, true);
		}

	}

	/**
	 * Inserts a draft MMS, or updates the existing draft of its group. A new
	 * draft takes the last eight digits of its timestamp as its id.
	 */
	public static void insertDraftMmsEventToDB(NgnEventMms eventMms) {
		Context context = AppContext.getContext();
		int msgId = 0;

		AppLog.logWarning(TAG, "Enter insertDraftMmsEventToDB number: "
				+ eventMms.number + " eventMms.groupId : "
				+ eventMms.groupId);

		msgId = isDraftMessageExists(eventMms.number,
				eventMms.groupId, -1);
		eventMms.messageId = msgId;
		AppLog.logWarning(TAG, "insertDraftMmsEventToDB mmsId: " + msgId);

		if (msgId < 0) {
			String newMsgIdText = String.valueOf(eventMms.timestamp);
			// Same rule as the SMS draft: the last eight digits of the timestamp become the MMS
			// id, and the timestamp needs at least eight digits.
			newMsgIdText = newMsgIdText.substring(newMsgIdText.length() - 8);
			AppLog.logWarning(TAG, "insertDraftMmsEventToDB mms msgId : " + newMsgIdText);
			eventMms.messageId = Integer.parseInt(newMsgIdText);
			insertMmsEvent(context, eventMms);
		} else {
			updateMmsEvent(context, eventMms);
		}

	}

	/**
	 * Returns the id of the group's draft in the Sms table, else in the Mms
	 * table, or -1 if there is none.
	 */
	public static int isDraftMessageExists(String number, int groupId, int contactId) {
		AppLog.logWarning(TAG, "Enter isDraftMessageExists groupId: " + groupId
				+ " number: " + number + " contactId: " + contactId);

		Cursor cursor = null;
		int msgId = -1;

		String selection = "group_id = ? AND status = ? ";

		// Sms rows are searched with status 7 and Mms rows with status 9. contactId is only
		// logged.
		String[] selectionArgs = new String[] { "" + groupId, "7" };

		try {
			cursor = AppContext.getContext().getContentResolver()
					.query(UriContract.Sms.contentUri, null, selection,
							selectionArgs, null);
			if (cursor != null && cursor.getCount() > 0) {
				AppLog.logWarning(TAG, "isDraftMessageExists for group in sms table");
				// Only the first matching row is used.
				cursor.moveToNext();
				msgId = cursor.getInt(cursor
						.getColumnIndex("message_id"));
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// A hit in the Sms table returns at once, and the Mms table is not queried.
		if (msgId > -1)
			return msgId;

		selection = "group_id = ? AND status = ? ";

		selectionArgs = new String[] { "" + groupId, "9" };

		try {
			cursor = AppContext.getContext().getContentResolver()
					.query(UriContract.Mms.contentUri, null, selection,
							selectionArgs, null);
			if (cursor != null && cursor.getCount() > 0) {
				AppLog.logWarning(TAG, "isDraftMessageExists for group in mms table");
				cursor.moveToNext();
				msgId = cursor.getInt(cursor
						.getColumnIndex("pdu_id"));
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}

		return msgId;

	}

	/**
	 * Returns the draft conversation detail of the given contact and number.
	 */
	public static ContactRecord getDraftConversationDetail(int contactId, NgnPhoneNumber number) {
		AppLog.logWarning(TAG, "Enter getDraftConversationDetail contactId : " + contactId
				+ " number : " + (number != null ? number.getNumber() : "null"));

		return Engine.initPlugins().getConversationManager().getDraftConversationDetail(contactId, number);
	}

	public static ContactRecord getDraftConversationDetailForGroup(int groupId) {
		AppLog.logWarning(TAG, "Enter getDraftConversationDetailForGroup groupId : "
				+ groupId);
		return Engine.initPlugins().getConversationManager().getDraftConversationDetailForGroup(groupId);
	}

	/**
	 * Deletes the draft message from the conversation.
	 */
	public static int deleteDraftEvent(int currentContactId, NgnPhoneNumber contactNumber,
			int currentConversationId) {
		AppLog.logWarning(TAG, "Enter deleteDraftEvent contactId : " + currentContactId
				+ " number : " + (contactNumber != null ? contactNumber.getNumber() : "null"));
		return Engine.initPlugins().getConversationManager().deleteDraftEvent(currentContactId, contactNumber, currentConversationId);
	}

	public static void clearHandoverCallInfo() {
		NgnPreferences prefs = Engine.initPlugins().getPreferences();

		prefs.putLong(
				"CALL_DURATION",
				0L);
		prefs.putBoolean(
				"CALL_DIRECTION",
				NgnConfigKeys.DEFAULT_CALL_DIRECTION);

		prefs.putString(
				"CALL_STN_REMOTENUMBER",
				NgnConfigKeys.DEFAULT_STN_REMOTE_NUMBER);
		// Commit writes the reset duration, direction and remote number together.
		prefs.commit();
	}

	/**
	 * Adds the stored handover call duration to the latest entry of the native
	 * call log, sets its type and, for the private number, its number and
	 * presentation, then clears the stored values.
	 */
	public static void updateRecentCallLogAfterHO() {
		AppLog.logWarning(TAG,
				"updateRecentCallLogAfterHO called");
		NgnPreferences prefs = Engine.initPlugins().getPreferences();

		Context context = AppContext.getContext();
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;
		try {

			long durationWV = prefs.getLong2(
					"CALL_DURATION",
					0L);

			boolean isMTCall = prefs
					.getBoolean(
							"CALL_DIRECTION",
							NgnConfigKeys.DEFAULT_CALL_DIRECTION);
			String stnRemoteNumber = prefs
					.getString(
							"CALL_STN_REMOTENUMBER",
							NgnConfigKeys.DEFAULT_STN_REMOTE_NUMBER);

			long wifiDurationHo = 0;

			if (durationWV != 0) {

				// Turns the stored milliseconds into the seconds used by the call log, with the
				// remainder dropped; 65432 becomes 65.
				wifiDurationHo = durationWV / 1000;

			}

			AppLog.logWarning(TAG,
					"wifiDurationHo : " + wifiDurationHo
							+ " isMTCall: " + isMTCall
							+ " stnRemoteNumber: " + stnRemoteNumber);

			// Appending LIMIT to the default newest-first order fetches only the latest call log
			// row.
			cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null,
					null, null, CallLog.Calls.DEFAULT_SORT_ORDER + " "
							+ "LIMIT 1");

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				String durationFromDB = cursor
						.getString(cursor
								.getColumnIndex(CallLog.Calls.DURATION));
				int idOfRowToUpdate = cursor.getInt(cursor
						.getColumnIndex(CallLog.Calls._ID));

				String callingNumber = cursor.getString(cursor
						.getColumnIndex(CallLog.Calls.NUMBER));
				AppLog.logWarning(TAG,
						"updateRecentCallLogAfterHO durationFromDB: "
								+ durationFromDB + " idOfRowToUpdate: "
								+ idOfRowToUpdate + " number: " + callingNumber);
				// The native DURATION column is read as a string, and a null or non-numeric value
				// throws NumberFormatException. The catch below handles it and the log row is left
				// unchanged.
				long newDuration = Long.parseLong(durationFromDB)
						+ wifiDurationHo;

				AppLog.logWarning(TAG,
						"updateRecentCallLogAfterHO totalDuration: "
								+ newDuration);
				ContentValues values = new ContentValues();
				values.put(CallLog.Calls.DURATION, newDuration);
				values.put(CallLog.Calls.TYPE,
						isMTCall ? CallLog.Calls.INCOMING_TYPE
								: CallLog.Calls.OUTGOING_TYPE);
				String silentCallerName = AppLibRegistry.AttachmentStreamReader.getPrivateNumber();

				if (stnRemoteNumber.equalsIgnoreCase(silentCallerName)) {
					AppLog.logWarning(TAG, "updateRecentCallLogAfterHO"
							+ " adding private number to native call log");
					values.put(CallLog.Calls.NUMBER, silentCallerName);
					// The PRESENTATION column is only written on API level 19 and above.
					if (TelephonyUtils.isSdkAtLeast19()) {
						values.put(CallLog.Calls.PRESENTATION,
								CallLog.Calls.PRESENTATION_RESTRICTED);
					}
				}

				int rowsUpdated = contentResolver.update(Uri.withAppendedPath(
						CallLog.Calls.CONTENT_URI,
						Long.toString(idOfRowToUpdate)), values, null, null);

				AppLog.logWarning(TAG,
						"updateRecentCallLogAfterHO updated rows="
								+ rowsUpdated + "  for _ID=" + idOfRowToUpdate);

			}
			// This runs both after the update and when the call log is empty. A failure above
			// (such as a null duration, or a null stored number at the private-number check) skips
			// it, so the stored values stay for the next call.
			clearHandoverCallInfo();

		} catch (Exception e) {
			AppLog.logVerbose(TAG,
					"updateRecentCallLogAfterHO Exception: " + e.toString());

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static class IdValue {
		public int id;
		public String value;
	}

}
