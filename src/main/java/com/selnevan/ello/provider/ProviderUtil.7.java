package com.selnevan.ello.provider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.Participant;
import com.selnevan.ello.ngn.util.db.DbChangeType;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ProviderUtil {
	private static String unknownSsid = "unknown ssid";
	public static int counter = 0;

	static class Flags {
		boolean flagOne;
		boolean flagTwo;
		int value;

		Flags(boolean first, boolean second, int v) {
			flagOne = first;
			flagTwo = second;
			value = v;
		}
	}

	/**
	 * This returns each event_type once for the conversation. The list is empty when the query
	 * returns no cursor or no rows.
	 */
	private static List<Integer> getEventTypesForConversation(Context context, int conversationId) {
		AppLog.logWarning("SmartChat:ProviderUtil", "Enter getEventTypesForConversation conversationId: "
				+ conversationId);
		List<Integer> typelist = new ArrayList<Integer>();

		Cursor cursor = context.getContentResolver().query(
				UriContract.ConversationDetail.contentUri,
				new String[] { "distinct event_type" },
				"conversation_id = ?",
				new String[] { conversationId + " " }, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						typelist.add(cursor.getInt(cursor
								.getColumnIndex("event_type")));
					}
				}
			} finally {
				cursor.close();
			}
		}
		return typelist;
	}

	public static void markAllAsRead(Context context, String désiré, int contactId) {
		AppLog.logWarning("SmartChat:ProviderUtil", "Enter markAllAsRead number: " + désiré
				+ " contactId: " + contactId);
		String number = new NgnPhoneNumber(désiré).getNumber();
		int addressId = 0;
		// A positive contactId takes precedence over the number.
		if (contactId > 0) {
			addressId = getAddressIdForContact(context, contactId);
		} else if (number != null) {
			// Only the last id returned is kept. With no match, addressId stays 0 and nothing is
			// marked.
			for (int id : getAddressIdsForNumber(context, new NgnPhoneNumber(number).getE164Number())) {
				addressId = id;
			}
		}
		if (addressId > 0) {
			int conversationId = getConversationIdForAddress(context, addressId);
			AppLog.logWarning("SmartChat:ProviderUtil", "conversationId: " + conversationId);
			List<Integer> typelist = getEventTypesForConversation(context, conversationId);
			if (typelist.size() > 0) {
				// One args array is reused for every type. Slot 1 always holds the conversation
				// id, and slot 0 is overwritten with the current type before each update.
				String[] selargs = new String[2];
				selargs[1] = "" + conversationId;
				for (Integer type : typelist) {
					ContentValues values = new ContentValues();
					// Event types not listed here are skipped without any update. Only the SMS,
					// Call2 and Mms branches also update a second store.
					switch (type) {
					case 1:
					case 10:
						values.put("read", 1);
						selargs[0] = "" + type;
						context.getContentResolver()
								.update(
										UriContract.Sms.contentUri,
										values,
										"_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)",
										selargs);
						markSmsEventsAsRead(context, conversationId, type);
						break;
					case 2:
					case 8:
						values.put("read", 1);
						selargs[0] = "" + type;
						context.getContentResolver()
								.update(
										UriContract.Call2.contentUri,
										values,
										"_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)",
										selargs);
						markNativeCallAsRead(context, conversationId, type);
						break;
					case 3:
						values.put("read", 1);
						selargs[0] = "3";
						context.getContentResolver()
								.update(
										UriContract.Mms.contentUri,
										values,
										"_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)",
										selargs);
						markMmsEventsAsRead(context, conversationId);
						break;
					case 4:
						values.put("read", 1);
						selargs[0] = "4";
						context.getContentResolver()
								.update(
										UriContract.Chat.contentUri,
										values,
										"_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)",
										selargs);
						break;
					case 5:
						values.put("read", 1);
						selargs[0] = "" + type;
						context.getContentResolver()
								.update(
										UriContract.VoiceChat.contentUri,
										values,
										"_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)",
										selargs);
						break;
					case 7:
						values.put("read", 1);
						selargs[0] = "7";
						context.getContentResolver()
								.update(
										UriContract.LongChat.contentUri,
										values,
										"_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)",
										selargs);
						break;
					}
				}
			} else {
				AppLog.logWarning("SmartChat:ProviderUtil", "No events found for address");
			}
		} else
			AppLog.logDebug("SmartChat:ProviderUtil", "address id is <=0");
	}

	private static void markSmsEventsAsRead(Context context, int conversationId, int type) {
		Cursor cursor2 = null;
		ContentValues values = new ContentValues();
		values.put("read", 1);
		String[] selargs1 = { "" + type, "" + conversationId };
		cursor2 = context
				.getContentResolver()
				.query(
						UriContract.Sms.contentUri,
						null,
						"_id in (select event_id from conversation_detail cd where cd.event_type = ? and cd.conversation_id = ?)",
						selargs1, null);

		try {
			if (cursor2 != null && cursor2.getCount() > 0) {
				// The update only runs when the cursor has at least one row, so the where clause
				// is never empty. It is built from message_id values, for example ids 12 and 15
				// give "_id = 12 OR _id = 15".
				StringBuffer whereat = new StringBuffer();
				while (cursor2.moveToNext()) {
					int messageId = cursor2.getInt(cursor2
							.getColumnIndex("message_id"));
					if (whereat.length() > 0) {
						whereat.append(" OR ");
					}
					whereat.append("_id = ").append(messageId);
				}
				context.getContentResolver().update(Uri.parse("content://sms"), values,
						whereat.toString(), null);
			}
		} finally {
			if (cursor2 != null)
				cursor2.close();
		}
	}

	private static void markMmsEventsAsRead(Context context, int conversationId) {
		Cursor cursor = null;
		ContentValues values = new ContentValues();
		values.put("read", 1);
		cursor = context.getContentResolver().query(
				UriContract.Mms.contentUri,
				null,
				"_id in (select event_id from conversation_detail cd where cd.event_type = 3 and cd.conversation_id = ?)",
				new String[] { "" + conversationId }, null);

		try {
			if (cursor != null && cursor.getCount() > 0) {
				StringBuffer whereat = new StringBuffer();
				while (cursor.moveToNext()) {
					int messageId = cursor.getInt(cursor.getColumnIndex("pdu_id"));
					if (whereat.length() > 0) {
						whereat.append(" OR ");
					}
					whereat.append("_id = ").append(messageId);
				}
				context.getContentResolver().update(Uri.parse("content://mms"), values,
						whereat.toString(), null);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public static void markAllEventForGrpAsRead(Context context, int grpId) {
		AppLog.logWarning("SmartChat:ProviderUtil", "Enter markAllEventForGrpAsRead grpId: " + grpId);
		StringBuffer sb = new StringBuffer();
		// This produces "group_id= 7" for grpId 7. The same filter is applied to Chat, LongChat,
		// Mms and Sms.
		sb.append("group_id").append("= ").append(grpId);
		ContentValues values = new ContentValues();
		values.put("read", 1);
		context.getContentResolver().update(UriContract.Chat.contentUri, values, sb.toString(), null);
		ContentValues values1 = new ContentValues();
		values1.put("read", 1);
		context.getContentResolver().update(UriContract.LongChat.contentUri, values1, sb.toString(),
				null);
		ContentValues values2 = new ContentValues();
		values2.put("read", 1);
		context.getContentResolver().update(UriContract.Mms.contentUri, values2, sb.toString(), null);
		ContentValues values3 = new ContentValues();
		values3.put("read", 1);
		context.getContentResolver().update(UriContract.Sms.contentUri, values3, sb.toString(), null);
		AppLog.logWarning("SmartChat:ProviderUtil", "Exit markAllEventForGrpAsRead grpId");
	}

	public static boolean mmsIdExistsWithStatus(Context context, int messageId, String samadhaan,
			int status) {
		String desiredNumber = new NgnPhoneNumber(samadhaan).getNumber();
		StringBuilder wherestring = new StringBuilder();
		// pdu_id and status are inlined as quoted literals and only the number is bound. For
		// example, messageId 42 and status 1 give "pdu_id='42' AND number=? AND status='1'".
		wherestring.append("pdu_id='").append(messageId + "'");
		wherestring.append(" AND ");
		wherestring.append("number=?");
		wherestring.append(" AND ");
		wherestring.append("status='").append(status + "'");
		AppLog.logWarning("SmartChat:ProviderUtil",
				"messageIdExistsInMmsTableWithSameStatus : wherestring: " + wherestring.toString());
		Cursor legacyMmsCursor = context.getContentResolver().query(UriContract.Mms.contentUri,
				new String[] { "pdu_id" }, wherestring.toString(),
				new String[] { "" + desiredNumber }, "timestamp ASC");
		boolean messageIdExists = false;

		try {
			if (legacyMmsCursor != null && legacyMmsCursor.getCount() > 0) {
				messageIdExists = true;
				AppLog.logWarning("SmartChat:ProviderUtil",
						"messageIdExistsInMmsTableWithSameStatus already exists in DB");
			}
		} finally {
			if (legacyMmsCursor != null)
				legacyMmsCursor.close();
		}
		return messageIdExists;

	}

	public static boolean mmsIdExists(Context context, int messageId, String samadhaan) {

		String desiredNumber = new NgnPhoneNumber(samadhaan).getNumber();

		StringBuilder wherestring = new StringBuilder();
		// This is the same filter as mmsIdExistsWithStatus without the status term, so any status
		// matches.
		wherestring.append("pdu_id='").append(messageId + "'");
		wherestring.append(" AND ");
		wherestring.append("number=?");
		AppLog.logWarning("SmartChat:ProviderUtil", "MessageIdExistsInMmsTable: wherestring: "
				+ wherestring.toString());
		Cursor legacyMmsCursor = context.getContentResolver().query(UriContract.Mms.contentUri,
				new String[] { "pdu_id" }, wherestring.toString(),
				new String[] { "" + desiredNumber }, "timestamp ASC");
		boolean messageIdExists = false;

		try {
			if (legacyMmsCursor != null && legacyMmsCursor.getCount() > 0) {
				messageIdExists = true;
				AppLog.logWarning("SmartChat:ProviderUtil", "messageId already exists in DB");
			}
		} finally {
			if (legacyMmsCursor != null)
				legacyMmsCursor.close();
		}
		return messageIdExists;

	}

	/**
	 * The message is looked up in the Sms table by message_id. Both the id and the status are
	 * compared as ints.
	 */
	public static int chatMessageStatus(Context context, int messageId, String samadhaan, int status) {
		// 0: Message doesn't exist
		// 1: Message exist but wrong updated
		// 2: Message exist and correct updated
		AppLog.logWarning("SmartChat:ProviderUtil", "Enter messageIdExistsInSmsTable : messageId: "
				+ messageId + " status:" + status);

		StringBuilder wherestring = new StringBuilder();
		wherestring.append("message_id = " + messageId);
		AppLog.logWarning("SmartChat:ProviderUtil", "MessageIdExistsInChatTable: wherestring: "
				+ wherestring.toString());
		Cursor legacyMmsCursor = context.getContentResolver().query(UriContract.Sms.contentUri,
				new String[] { "status", "sms_type" },
				wherestring.toString(), null, "timestamp ASC");
		int messageIdExists = 0;

		try {
			if (legacyMmsCursor != null && legacyMmsCursor.getCount() > 0) {
				legacyMmsCursor.moveToNext();
				messageIdExists = 1;
				int getStatus = legacyMmsCursor.getInt(legacyMmsCursor
						.getColumnIndex("status"));
				AppLog.logDebug("SmartChat:ProviderUtil", "messageId already exists in DB"
						+ " getStatus: " + getStatus + " type: "
						+ legacyMmsCursor.getInt(legacyMmsCursor
								.getColumnIndex("sms_type")));
				// A stored status of 1 or 4 counts as correctly updated whatever status was passed
				// in. Only the first row, the oldest by timestamp, is examined.
				if (getStatus == status || getStatus == 1 || getStatus == 4) {
					messageIdExists = 2;
				}
			}
		} finally {
			if (legacyMmsCursor != null)
				legacyMmsCursor.close();
		}

		return messageIdExists;
	}

	public static void markAllSendingMessagesAsFailed(Context context) {
		AppLog.logDebug("SmartChat:ProviderUtil", "Enter markAllSendingMessagesAsFailed");

		ContentValues values = new ContentValues();
		// Every row with status 2 becomes status 3, in the Chat and LongChat tables only.
		values.put("status", 3);
		context.getContentResolver().update(
				UriContract.Chat.contentUri,
				values,
				"status = ?",
				new String[] { "2" });

		ContentValues values2 = new ContentValues();
		values2.put("status", 3);
		context.getContentResolver().update(
				UriContract.LongChat.contentUri,
				values2,
				"status = ?",
				new String[] { "2" });
		AppLog.logDebug("SmartChat:ProviderUtil", "Exit markAllSendingMessagesAsFailed");
	}

	public static int createGroup(Context context, Participant group) {
		AppLog.logDebug("SmartChat:ProviderUtil", "Enter  createGroup");

		ContentValues values = new ContentValues();
		// Participant fields are mapped as label to group_name, type to is_favorite and count to
		// thread_id.
		values.put("group_name", group.label);
		values.put("is_favorite", group.type);
		values.put("thread_id", group.count);

		if (group.avatar != null) {
			// The avatar is copied to GroupPhoto/<current millis> under the app files dir, and
			// that path is stored in _data.
			String path = context.getFilesDir().getAbsolutePath() + File.separator + "GroupPhoto";
			File directory = new File(path);
			if (!directory.exists()) {
				directory.mkdirs();
			}
			String timestamp = "" + System.currentTimeMillis();
			String destPath = directory + "/" + timestamp;
			AppLog.logWarning("SmartChat:ProviderUtil", "Destination file  : " + destPath);
			File destFile = new File(destPath);
			ImageAttachmentModel.copyBitmapToFile(group.avatar, destFile);
			values.put("_data", destPath);
		}
		Uri url = context.getContentResolver().insert(UriContract.GroupInfo.contentUri, values);
		// The new group's id is the last path segment of the inserted row's Uri. It becomes
		// group_id for every member row.
		int id = Integer.parseInt(url.getLastPathSegment());

		ContentValues grpMemNumbers = new ContentValues();
		// One ContentValues is reused for every member. Both keys are overwritten on each pass, so
		// each insert carries only the current number.
		for (NgnPhoneNumber phoneNumber : group.numberCounts.keySet()) {
			grpMemNumbers.put("group_id", id);
			grpMemNumbers.put("number", phoneNumber.getNumber());
			context.getContentResolver().insert(UriContract.GroupMembers.contentUri, grpMemNumbers);
		}
		// The broadcast is sent only after all member rows are inserted.
		sendDBUpdateBroadcastForGroupCreate();
		return id;
	}

	private static void sendDBUpdateBroadcastForGroupCreate() {
		AppLog.logWarning("SmartChat:ProviderUtil",
				"Enter sendDBUpdateBroadcastForGroupCreate");
		Intent dbUpdate = new Intent("com.selnevan.ello.ACTION_DB_UPDATE_CREATE_GROUP");
		AppContext.getContext().sendBroadcast(dbUpdate);
	}

	public static void updateGroupMembers(Context context, HashSet<NgnPhoneNumber> memberNames,
			int grpId, boolean isAdd) {
		AppLog.logDebug("SmartChat:ProviderUtil", "Enter  updateGroupMembers:");

		ContentValues grpMemNumbers = new ContentValues();
		if (isAdd) {
			for (NgnPhoneNumber phoneNumber : memberNames) {
				grpMemNumbers.put("group_id", grpId);
				grpMemNumbers.put("number", phoneNumber.getNumber());
				context.getContentResolver().insert(UriContract.GroupMembers.contentUri,
						grpMemNumbers);
			}
		} else {
			StringBuffer numberWhere = new StringBuffer();
			String[] seArgs = new String[memberNames.size()];

			int i = 0;
			// The countdown stops " OR " from being added after the last number. Two members give
			// "(number = ? OR number = ?) AND group_id = 7", with seArgs in the same order.
			int size = memberNames.size();

			for (NgnPhoneNumber phoneNumber : memberNames) {
				if (numberWhere.length() == 0) {
					numberWhere.append("(");
				}
				numberWhere.append("number").append(" = ?");

				seArgs[i++] = phoneNumber.getNumber();

				size--;
				if (size > 0) {
					numberWhere.append(" OR ");
				}
			}
			if (numberWhere.length() > 0) {
				numberWhere.append(")");
			}
			numberWhere.append(" AND group_id = " + grpId);
			AppLog.logDebug("SmartChat:ProviderUtil", "updateGroupMembers: numberWhere String :"
					+ numberWhere);
			context.getContentResolver().delete(UriContract.GroupMembers.contentUri,
					numberWhere.toString(), seArgs);

		}
	}

	public static ConversationEvent eraseGroupHistory(Context ctx, int groupId,
			boolean isProfileDelete) {
		AppLog.logWarning("SmartChat:ProviderUtil", "Enter eraseGroupHistory for groupId : "
				+ groupId + ", isDelGroup :" + isProfileDelete);

		// Delivery status is cleared before any message rows are removed, in both branches.
		deleteGroupMessageDeliveryStatus(ctx, groupId, isProfileDelete);
		ConversationEvent event = new ConversationEvent();
		// A profile delete removes every row for the group, including locked ones and the
		// conversation row. Otherwise only rows with locked = 0 are removed and the conversation
		// is recalculated.
		if (isProfileDelete) {
			ctx.getContentResolver().delete(UriContract.Chat.contentUri,
					"group_id = ?", new String[] { "" + groupId });
			ctx.getContentResolver().delete(UriContract.LongChat.contentUri,
					"group_id= ?", new String[] { "" + groupId });

			ctx.getContentResolver().delete(UriContract.Mms.contentUri,
					"group_id = ?", new String[] { "" + groupId });
			ctx.getContentResolver().delete(UriContract.Sms.contentUri,
					"group_id = ?", new String[] { "" + groupId });
			ctx.getContentResolver().delete(
					UriContract.Conversations.contentUri,
					"group_id= ?", new String[] { "" + groupId });
			ctx.getContentResolver().delete(UriContract.GroupInfo.contentUri,
					"_id = ?", new String[] { "" + groupId });
			ctx.getContentResolver().delete(UriContract.GroupMembers.contentUri,
					"group_id = ?", new String[] { "" + groupId });

		} else {

			ctx.getContentResolver().delete(UriContract.Chat.contentUri,
					"group_id = ? AND locked = ? ",
					new String[] { groupId + "", 0 + "" });
			ctx.getContentResolver().delete(UriContract.LongChat.contentUri,
					"group_id = ? AND locked = ? ",
					new String[] { groupId + "", 0 + "" });

			ctx.getContentResolver().delete(UriContract.GroupInfo.contentUri,
					"_id = ?", new String[] { groupId + "" });

			ctx.getContentResolver().delete(UriContract.GroupMembers.contentUri,
					"group_id = ?", new String[] { groupId + "" });

			eraseGroupMmsFromNative(ctx, groupId);

			ctx.getContentResolver().delete(UriContract.Mms.contentUri,
					"group_id = ? AND locked = ? ",
					new String[] { groupId + "", 0 + "" });
			// This follows the same order as the MMS step: platform SMS rows are found through the
			// app's Sms rows, so it has to run before they are deleted.
			eraseGroupSmsFromNative(ctx, groupId);
			ctx.getContentResolver().delete(UriContract.Sms.contentUri,
					"group_id = ? AND locked = ? ",
					new String[] { groupId + "", 0 + "" });

			event = updateConversationForGroup(ctx, groupId);
		}
		// The bulk update broadcast is sent only when TelephonyUtils.isGroupIdFromActiveGCdv
		// accepts this group id.
		if (TelephonyUtils.isGroupIdFromActiveGCdv(groupId)) {
			broadcastDbUpdate(false, true, true, -1, -1, DbChangeType.BULK);
		}
		// On a profile delete this is the empty ConversationEvent created above.
		return event;

	}

	private static void eraseGroupMmsFromNative(Context context, int groupId) {
		Cursor mmsCursor = context.getContentResolver().query(UriContract.Mms.contentUri, null,
				"group_id = ? AND locked = ? ",
				new String[] { groupId + "", 0 + "" }, null);
		try {
			if (null != mmsCursor && mmsCursor.getCount() > 0) {
				AppLog.logWarning("SmartChat:ProviderUtil",
						"eraseGroupHistoryMMSfromNative mmsCursor.getCount(): "
								+ mmsCursor.getCount());
				while (mmsCursor.moveToNext()) {
					String pduId = mmsCursor.getString(mmsCursor
							.getColumnIndex("pdu_id"));

					Uri deleteUri = ContentUris.withAppendedId(Uri.parse("content://mms"),
							Long.parseLong(pduId));
					int pduRowDeleted = context.getContentResolver().delete(deleteUri, null, null);

					AppLog.logWarning("SmartChat:ProviderUtil",
							"eraseGroupHistoryMMSfromNative pduRowDeleted: " + pduRowDeleted);
				}
			}
		} finally {
			if (null != mmsCursor) {
				mmsCursor.close();
			}
		}
	}

}
