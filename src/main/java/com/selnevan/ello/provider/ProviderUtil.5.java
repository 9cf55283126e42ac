package com.selnevan.ello.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.db.DbChangeType;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.util.TelephonyUtils;

/**
 * Static helpers over the address, user info, chat, long chat, group delivery and MMS tables. Each
 * method opens and closes its own cursors.
 */
public class ProviderUtil extends Object {
	private static String TAG = "SmartChat:ProviderUtil";
	public static int counter = 0;
	private static String UNKNOWN_MSISDN = "unknown ssid";

	public static String getDefaultNumberForContact(Context context,
			int contactId, boolean isDefaultMessagingNumber) {
		AppLog.logWarning(TAG, "Enter getDefaultgNumberForContact contactId: "
				+ contactId);
		String number = null;
		Cursor addressCursor = null;
		Cursor userInfoCursor = null;
		try {
			addressCursor = context.getContentResolver().query(
					UriContract.AddressContract.contentUri, null,
					"contact_id = ?",
					new String[] { "" + contactId }, null);
			if (addressCursor != null && addressCursor.getCount() > 0) {
				AppLog.logWarning(TAG, "addressCursor.getCount() : "
						+ addressCursor.getCount());
				// Every address of the contact is scanned. number is replaced whenever a later
				// address has a match, so the last matching address in cursor order wins. Returns
				// null when the contact has no address or no row matches.
				while (addressCursor.moveToNext()) {
					int addressId = addressCursor.getInt(addressCursor
							.getColumnIndex("_id"));
					AppLog.logWarning(TAG, "addressId : " + addressId);

					// retrieve number from useinfo
					try {
						userInfoCursor = context.getContentResolver().query(
								UriContract.UserInfo.contentUri, null,
								"address_id = ? ",
								new String[] { "" + addressId }, null);

						if (userInfoCursor != null && userInfoCursor.getCount() > 0) {
							while (userInfoCursor.moveToNext()) {
								if (isDefaultMessagingNumber) {
									if (userInfoCursor
											.getInt(userInfoCursor
													.getColumnIndex("is_default_msg_num")) == 1) {
										number = (String) userInfoCursor
												.getString(userInfoCursor
														.getColumnIndex("number"));
										break;
									}
								} else {
									number = (String) userInfoCursor
											.getString(userInfoCursor
													.getColumnIndex("number"));
									break;
								}
							}
						}
					} finally {
						if (userInfoCursor != null) {
							userInfoCursor.close();
						}
					}
				}
			}
		} finally {
			if (addressCursor != null) {
				addressCursor.close();
			}
		}
		return number;
	}

	public static void updateDefaultNumberForContact(Context context,
			String number, int contactId, boolean isDefaultMessagingNumber) {
		AppLog.logWarning(TAG,
				"Enter updateDefaultNumberForContact number:" + number
						+ " & contactId: " + contactId
						+ " isDefaultMessagingNumber : "
						+ isDefaultMessagingNumber);
		// A null number leaves every flag untouched.
		if (null != number) {
			Cursor addressCursor = null;
			Cursor userInfoCursor = null;

			try {
				// retrieve address_id from address table
				addressCursor = context.getContentResolver().query(
						UriContract.AddressContract.contentUri, null,
						"contact_id = ?",
						new String[] { "" + contactId }, null);

				if (addressCursor != null && addressCursor.getCount() > 0) {
					AppLog.logWarning(TAG, "addressCursor.getCount() : "
							+ addressCursor.getCount());

					while (addressCursor.moveToNext()) {
						int addressId = addressCursor.getInt(addressCursor
								.getColumnIndex("_id"));
						AppLog.logWarning(TAG, "addressId : " + addressId);

						// update user info DB for default number
						userInfoCursor = null;
						try {
							userInfoCursor = context.getContentResolver().query(
									UriContract.UserInfo.contentUri, null,
									"address_id = ? ",
									new String[] { "" + addressId }, null);
							if (userInfoCursor != null
									&& userInfoCursor.getCount() > 0) {
								AppLog.logWarning(TAG,
										"userInfoCursor.getCount() : "
												+ userInfoCursor.getCount());
								while (userInfoCursor.moveToNext()) {
									String tempnum = (String) userInfoCursor
											.getString(userInfoCursor
													.getColumnIndex("number"));

									AppLog.logWarning(TAG, "tempnum :"
											+ tempnum);
									int userInfoId = userInfoCursor
											.getInt(userInfoCursor
													.getColumnIndex("_id"));

									ContentValues defaultNumUpdateValues = new ContentValues();

									// Each row is written on its own. Every row whose number
									// equals the given one gets 1 and every other row gets 0. Only
									// the column picked by isDefaultMessagingNumber changes, and
									// the other default flag is left as it was.
									if (tempnum.equals(number)) {
										if (isDefaultMessagingNumber) {
											defaultNumUpdateValues.put(
													"is_default_msg_num",
													1);
										} else {
											AppLog.logWarning(TAG,
													"UserInfo.IS_DEFAULT_CALL_NUMBER, 1");
											defaultNumUpdateValues.put(
													"is_default_call_num",
													1);
										}
										context.getContentResolver()
												.update(UriContract.UserInfo.contentUri,
														defaultNumUpdateValues,
														"_id = ?",
														new String[] { ""
																+ userInfoId });
									} else {
										if (isDefaultMessagingNumber) {
											defaultNumUpdateValues.put(
													"is_default_msg_num",
													0);
										} else {
											AppLog.logWarning(TAG,
													"UserInfo.IS_DEFAULT_CALL_NUMBER, 0");
											defaultNumUpdateValues.put(
													"is_default_call_num",
													0);
										}
										context.getContentResolver()
												.update(UriContract.UserInfo.contentUri,
														defaultNumUpdateValues,
														"_id = ?",
														new String[] { ""
																+ userInfoId });
									}
								}
							}
						} finally {
							if (userInfoCursor != null) {
								userInfoCursor.close();
							}
						}
					}
				}
			} finally {
				if (addressCursor != null) {
					addressCursor.close();
				}
			}
		}
	}

	public static void removeDefaultNumberForContact(Context context,
			String number, int contactId, boolean isDefaultMessagingNumber) {
		AppLog.logWarning(TAG,
				"Enter removeDefaultNumberForContact number:" + number
						+ " & contactId: " + contactId
						+ " isDefaultMessagingNumber : "
						+ isDefaultMessagingNumber);
		Cursor addressCursor = null;
		int addressId = -1;

		try {
			// retrieve address_id from address table
			addressCursor = context.getContentResolver().query(
					UriContract.AddressContract.contentUri, null,
					"contact_id = ?",
					new String[] { "" + contactId }, null);

			if (addressCursor != null && addressCursor.getCount() > 0) {

				// Only the first address row is used, even when the contact has several.
				addressCursor.moveToNext();

				addressId = addressCursor.getInt(addressCursor
						.getColumnIndex("_id"));

			}
		} finally {
			if (addressCursor != null) {
				addressCursor.close();
			}
		}

		// -1 means no address was found. The number parameter is only logged, so the flag is
		// cleared on every user info row of that address.
		if (addressId != -1) {
			// update user info DB for default number
			ContentValues defaultNumUpdateValues = new ContentValues();
			if (isDefaultMessagingNumber) {
				defaultNumUpdateValues.put(
						"is_default_msg_num", 0);
			} else {
				defaultNumUpdateValues.put("is_default_call_num", 0);
			}
			context.getContentResolver().update(
					UriContract.UserInfo.contentUri, defaultNumUpdateValues,
					"address_id = ?",
					new String[] { "" + addressId });
		}
	}

	public static void updateGroupDeliveryMessageStatus(Context context,
			String messageId, String fromUri) {
		AppLog.logWarning(TAG,
				"Enter updateGroupDeliveryMessageStatus messageId : "
						+ messageId + " and fromUri : " + fromUri);

		// Each of the four passes binds fromUri then messageId, in the order the selection's
		// placeholders expect.
		Cursor cursor1 = context.getContentResolver().query(
				UriContract.GroupMembers.contentUri,
				new String[] { "_id" },
				UriContract.GroupDeliveryStatus.chatMessageSelection,
				new String[] { "" + fromUri, "" + messageId }, null);

		// The four passes for chat, long chat, MMS PDU and SMS run independently. Each marks at
		// most one member as delivered and broadcasts on its own success, so one call can
		// broadcast up to four times.
		try {
			if (cursor1 != null && cursor1.getCount() > 0) {
				cursor1.moveToNext();
				int memberId = cursor1.getInt(cursor1
						.getColumnIndex("_id"));
				AppLog.logWarning(TAG, "memberId : " + memberId);

				ContentValues groupMemberValues = new ContentValues();

				groupMemberValues.put("delivery_status", 1);
				int retVal = context.getContentResolver().update(
						UriContract.GroupDeliveryStatus.contentUri,
						groupMemberValues,
						"member_id = ? AND message_id = ?",
						new String[] { "" + memberId, "" + messageId });
				if (retVal > 0) {
					broadcastGroupDeliveryStatusUpdate(messageId);
				} else {
					AppLog.logTrace(TAG,
							"no member id ROW in DB matches for chat messageId : "
									+ messageId);
				}
			}
		} finally {
			if (cursor1 != null) {
				cursor1.close();
			}
		}

		Cursor cursor2 = context.getContentResolver().query(
				UriContract.GroupMembers.contentUri,
				new String[] { "_id" },
				UriContract.GroupDeliveryStatus.longChatMessageSelection,
				new String[] { "" + fromUri, "" + messageId }, null);

		try {
			if (cursor2 != null && cursor2.getCount() > 0) {
				cursor2.moveToNext();
				int memberId = cursor2.getInt(cursor2
						.getColumnIndex("_id"));
				AppLog.logWarning(TAG, "memberId : " + memberId);

				ContentValues groupMemberValues = new ContentValues();

				groupMemberValues.put("delivery_status", 1);

				int retVal = context.getContentResolver().update(
						UriContract.GroupDeliveryStatus.contentUri,
						groupMemberValues,
						"member_id = ? AND message_id = ?",
						new String[] { "" + memberId, "" + messageId });
				if (retVal > 0) {
					broadcastGroupDeliveryStatusUpdate(messageId);
				} else {
					AppLog.logTrace(
							TAG,
							"no member id ROW in DB matches for long chat messageId : "
									+ messageId);
				}
			}
		} finally {
			if (cursor2 != null) {
				cursor2.close();
			}
		}

		Cursor cursor3 = context.getContentResolver().query(
				UriContract.GroupMembers.contentUri,
				new String[] { "_id" },
				UriContract.GroupDeliveryStatus.mmsPduSelection,
				new String[] { "" + fromUri, "" + messageId }, null);

		try {
			if (cursor3 != null && cursor3.getCount() > 0) {
				cursor3.moveToNext();
				int memberId = cursor3.getInt(cursor3
						.getColumnIndex("_id"));
				AppLog.logWarning(TAG, "memberId : " + memberId);

				ContentValues groupMemberValues = new ContentValues();

				groupMemberValues.put("delivery_status", 1);

				int retVal = context.getContentResolver().update(
						UriContract.GroupDeliveryStatus.contentUri,
						groupMemberValues,
						"member_id = ? AND message_id = ?",
						new String[] { "" + memberId, "" + messageId });
				if (retVal > 0) {
					broadcastGroupDeliveryStatusUpdate(messageId);
				} else {
					AppLog.logTrace(
							TAG,
							"no member id ROW in DB matches for long chat messageId : "
									+ messageId);
				}
			}
		} finally {
			if (cursor3 != null) {
				cursor3.close();
			}
		}

		Cursor cursor4 = context.getContentResolver().query(
				UriContract.GroupMembers.contentUri,
				new String[] { "_id" },
				UriContract.GroupDeliveryStatus.smsMessageSelection,
				new String[] { "" + fromUri, "" + messageId }, null);

		try {
			if (cursor4 != null && cursor4.getCount() > 0) {
				cursor4.moveToNext();
				int memberId = cursor4.getInt(cursor4
						.getColumnIndex("_id"));
				AppLog.logWarning(TAG, "memberId : " + memberId);

				ContentValues groupMemberValues = new ContentValues();

				groupMemberValues.put("delivery_status", 1);

				int retVal = context.getContentResolver().update(
						UriContract.GroupDeliveryStatus.contentUri,
						groupMemberValues,
						"member_id = ? AND message_id = ?",
						new String[] { "" + memberId, "" + messageId });
				if (retVal > 0) {
					broadcastGroupDeliveryStatusUpdate(messageId);
				} else {
					AppLog.logTrace(
							TAG,
							"no member id ROW in DB matches for long chat messageId : "
									+ messageId);
				}
			}
		} finally {
			if (cursor4 != null) {
				cursor4.close();
			}
		}

		AppLog.logDebug(TAG, "Exit updateGroupDeliveryMessageStatus");
	}

	public static void updateChatMessageStatus(Context context,
			String messageId, int chatStatus, int retryCnt) {
		AppLog.logWarning(TAG,
				"Enter updateChatMessageStatus messageId: " + messageId
						+ " and chatStatus : " + chatStatus
						+ " and retryCnt : " + retryCnt);

		ContentValues chatValues = new ContentValues();

		// A status of 1 must not overwrite a message already at 4 or 5, so the current status is
		// read first and the method returns without writing.
		if (1 == chatStatus) {
			Cursor cursor = context.getContentResolver().query(
					UriContract.Chat.contentUri,
					new String[] { "status" },
					"message_id = ?",
					new String[] { "" + messageId }, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						int status = cursor.getInt(cursor.getColumnIndex("status"));
						if (status == 4
								|| status == 5) {
							AppLog.logDebug(TAG,
									"Chat status is Delivered or Displayed");
							return;
						} else {
							chatValues.put("status", chatStatus);
							chatValues.put("retrycnt", retryCnt);
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		} else {
			chatValues.put("status", chatStatus);
			chatValues.put("retrycnt", retryCnt);
		}

		// Only rows with chat_type "1" are updated. The broadcast follows only when a row changed
		// and flagTwo is set.
		int retVal = context.getContentResolver().update(
				UriContract.Chat.contentUri,
				chatValues,
				"message_id = ? AND chat_type = ?",
				new String[] {
						messageId,
						"1" });
		
		if (retVal > 0) {
			Flags flagsObject = getChatMessageInfo(context, messageId, false);
			if (flagsObject.flagTwo) {
				broadcastDbUpdate(false, true, flagsObject.flagOne,
					flagsObject.value,
					4, DbChangeType.UPDATE);
			}
		} else {
			AppLog.logWarning(TAG,
					"no Chat Message ROW in DB matches for messageId : "
							+ messageId);
		}

		AppLog.logDebug(TAG, "Exit updateChatMessageStatus");
	}

	public static void updateChatNotificationStatus(Context context,
			String messageId, boolean isDelivered, int notification) {
		AppLog.logWarning(TAG,
				"Enter updateChatNotificationStatus messageId : " + messageId
						+ " and chatStatus: " + notification
						+ " isDeliveredStatus : " + isDelivered);

		ContentValues chatValues = new ContentValues();

		if (isDelivered) {
			chatValues.put("delivery_sent", notification);
		} else {
			chatValues.put("displayed_sent", notification);
		}

		// Every row with this message_id is updated, whatever its chat_type. Only the column
		// picked by isDelivered is written.
		int retVal = context.getContentResolver().update(
				UriContract.Chat.contentUri, chatValues,
				"message_id = ?",
				new String[] { messageId });

		if (retVal <= 0) {
			AppLog.logWarning(TAG,
					"no Chat Message ROW in DB matches for messageId"
							+ messageId);
		}

		AppLog.logDebug(TAG, "Exit updateChatNotificationStatus");
	}

	public static void updateLongChatMessageStatus(Context context,
			String chatMessageId, int chatMessageStatus, int retryCnt) {
		AppLog.logWarning(TAG,
				"Enter updateLongChatMessageStatus messageId : " + chatMessageId
						+ " and chatStatus : " + chatMessageStatus
						+ "retrycnt : " + retryCnt);

		ContentValues longchatValues = new ContentValues();

		// Same guard as updateChatMessageStatus. A late status 1 never replaces 4 or 5.
		if (1 == chatMessageStatus) {
			Cursor cursor = context.getContentResolver().query(
					UriContract.LongChat.contentUri,
					new String[] { "status" },
					"message_id = ?",
					new String[] { "" + chatMessageId }, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						int longChatStatus = cursor.getInt(cursor.getColumnIndex("status"));
						if (longChatStatus == 4
								|| longChatStatus == 5) {
							AppLog.logDebug(TAG,
									" Long Chat status is Delivered or Displayed");
							return;
						} else {
							longchatValues.put("status", chatMessageStatus);
							longchatValues.put("retrycnt", retryCnt);
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		} else {
			longchatValues.put("status", chatMessageStatus);
			longchatValues.put("retrycnt", retryCnt);
		}

		// There is no chat_type filter here, and the broadcast below does not depend on how many
		// rows changed.
		context.getContentResolver().update(
				UriContract.LongChat.contentUri,
				longchatValues,
				"message_id = ?",
				new String[] { chatMessageId });

		Flags flag = getChatMessageInfo(context, chatMessageId, true);
		if (flag.flagTwo) {
			broadcastDbUpdate(false, true, flag.flagOne, flag.value,
					7,
					DbChangeType.UPDATE);
		}

		AppLog.logDebug(TAG, "Exit updateLongChatMessageStatus");
	}

	public static void insertMmsEventToDB(Context context,
			NgnEventMms eventMms, String number) {
		AppLog.logWarning(TAG, "Enter insertMmsEventToDB" + " number: "
				+ number + " eventMms.pduId : " + eventMms.msgType
				+ " eventMms.read : " + eventMms.readStatus
				+ " eventMms.groupId : " + eventMms.readReport);

		String msisdn = normalizePhoneNumber(number);
		int eventId = -1;

		// Dedupe is keyed on msgType and the normalized number together. An existing row only gets
		// its status refreshed, and the method returns before any conversation insert,
		// notification or broadcast, so a repeated event never notifies twice.
		if (mmsIdExists(context, eventMms.msgType, msisdn)) {
			if (!mmsIdExistsWithStatus(context, eventMms.msgType, msisdn,
					eventMms.status)) {
				updateMmsEvent(context, eventMms);
			}
			// we already added this vMessage
			AppLog.logWarning(TAG,
					"insertMmsEventToDB event already inserted for pduId = "
							+ eventMms.msgType);
			return;
		}
		boolean isGroup = false;
		boolean isEvent = false;
		boolean forceRead = false;
		// check if the message or the group is active or visible
		if (eventMms.readReport > 0) {
			isGroup = TelephonyUtils.isGroupIdFromActiveGCdv(eventMms.readReport);
			isEvent = TelephonyUtils.isGroupIdFromVisibleGCdv(eventMms.readReport);

		} else {
			isGroup = TelephonyUtils.isNumberFromActiveCdv(eventMms.messageId);
			isEvent = TelephonyUtils.isNumberFromVisibleCdv(eventMms.messageId);
		}

		// Only priority 2 with readStatus 0 can stay unread. It is forced to read when its
		// conversation or group is visible right now. Every other case is stored as read, so
		// readStatus must be settled before insertMmsEvent persists it.
		if (eventMms.priority == 2
				&& eventMms.readStatus == 0) {
			// it is Unread and it is currently visible we set it as Read
			if (isEvent) {
				forceRead = true;
				eventMms.readStatus = 1;
			} else {
				eventMms.readStatus = 0;
			}
		} else {
			// in outbox treat as read by default
			eventMms.readStatus = 1;
		}

		eventId = insertMmsEvent(context, eventMms);

		// populate conversation object
		ConversationEvent event = new ConversationEvent();

		String text = eventMms.subject;
		event.direction = 1;
		event.duration = 3;
		// Priority 1 maps to state 1 and every other priority maps to 2.
		event.state = (eventMms.priority == 1) ? 1
				: 2;
		event.timestamp = eventMms.date;
		event.label = text;
		if (eventMms.attachment != null) {
			event.reason = AttachmentInfo
					.getAttachmentType(eventMms.attachment.contentType);
		} else {
			// With no attachment, reason falls back to 6.
			event.reason = 6;
		}
		if (eventMms.readReport > 0) {
			insertGroupConversation(context, eventMms.readReport, event);
		} else {
			insertConversationEventToDB(context, eventId, msisdn, event);
		}

		AppLog.logDebug(TAG, "eventMms.mmsType: " + eventMms.priority
				+ " eventMms.read : " + eventMms.readStatus);

		// This test sees the adjusted readStatus, so a forced-read message takes the else branch
		// and raises no notification.
		if (eventMms.priority == 2
				&& eventMms.readStatus == 0) {
			// play playtone if setting
			// NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS is enabled
			if (Engine
					.initPlugins()
					.getConfig()
					.getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS",
							NgnConfigKeys.autostartVideoKey)) {
				AppLog.logWarning(
						TAG,
						"sendBroadcastUpdateNotification with playtone");
				MessagingUtil.sendNotificationUpdateBroadcast(true,
						true, true);
			} else {
				AppLog.logWarning(TAG,
						"sendBroadcastUpdateNotification without playtone");
				MessagingUtil.sendNotificationUpdateBroadcast(false, true,
						true);
			}
		} else {
			if (forceRead) {
				// Mms was forced Read since it was visible currently we need
				// to send Read Status to the native provider too
				AppLog.logWarning(TAG, "MMS is inserted to our DB as Read "
						+ "hence send Read update to native");
				// The buffer is always empty at this point, so " OR " is never added and the
				// selection matches the single _id equal to msgType.
				StringBuffer sb = new StringBuffer();
				if (sb.length() > 0) {
					sb.append(" OR ");
				}

				ContentValues values = new ContentValues();
				sb.append("_id = " + eventMms.msgType);
				values.put("read", 1);
				// This mirrors the forced read into the platform MMS provider, so both stores
				// agree on the read flag.
				context.getContentResolver().update(
						Uri.parse("content://mms"), values, sb.toString(),
						null);
			}

		}

		// The insert is broadcast only when the number or group is active. The third argument
		// tells receivers whether eventId belongs to a group conversation.
		if (isGroup) {
			broadcastDbUpdate(true, false, (eventMms.readReport > 0),
					eventId, 3,
					DbChangeType.INSERT);
		}

		Engine.initPlugins().getChatSettings().onMmsEventInserted(eventMms, msisdn);
	}

	public static class AddressInfo {
		public int addressId;
		public String address;
	}

	/**
	 * Return holder from getChatMessageInfo. flagTwo gates the broadcast, while flagOne and value
	 * are passed through to broadcastDbUpdate.
	 */
	static class Flags {
		boolean flagOne, flagTwo;
		int value;

		Flags(boolean one, boolean two, int value) {
			this.flagOne = one;
			this.flagTwo = two;
			this.value = value;
		}
	}
}
