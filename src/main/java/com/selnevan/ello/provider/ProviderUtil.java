/*
 * Static helpers that keep the app's own message, call and conversation tables, reached through
 * UriContract content URIs, in step with incoming and outgoing events. Insert paths normalize the
 * number, set the read flag from TelephonyUtils visibility checks, write the event row, then
 * update or create the conversation rows and send an ACTION_DB_UPDATE broadcast when
 * TelephonyUtils reports the matching view as active. Update, lock and delete paths map between
 * the app's row ids and native SMS, MMS and call-log ids, so the native providers change together
 * with the app's rows. Further helpers manage groups and their delivery status, drafts, tracker
 * rows, remembered Wi-Fi access points and native call-log entries for Wi-Fi and handover calls.
 * The static fields dbUpdating, wifiMissedCallCount and rawcontactidexists carry state from one
 * call to the next.
 */
package com.selnevan.ello.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import com.ixvolia.ello.configuration.keys.PrefsConfig.WifiCalling.WifiCallingPrefs;
import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.analytics.AnalyticsManager;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.Contact;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventDeferred;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnEventVoiceChat;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.Participant;
import com.selnevan.ello.ngn.model.Record;
import com.selnevan.ello.ngn.model.WifiNetwork;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.store.NgnHistoryStore;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.db.DbChangeType;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.util.AccessPointItem;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class ProviderUtil {
    private static final String TAG = "SmartChat:ProviderUtil";
	public static int counter = 0;
	/**
	 * Set to true while updateRememberedApListInDb is working and back to false at the end of
	 * every call to it; while it is true a further call skips the refresh.
	 */
	public static boolean dbUpdating = false;
	/**
	 * Lower-case marker that isValidSsid looks for inside a lower-cased SSID; the static
	 * initializer assigns it the same text again.
	 */
	private static String unknownSsid = "unknown ssid";

	static int pendingCount = 0;
    public static Set<Integer> conversationIds;


    /**
     * Stores one SMS event and publishes it. The order of steps is: pick the read flag, insert the
     * Sms row, update the group or single-number conversation with that row id, then raise a
     * notification or write the read state back to the native SMS store, broadcast if the view is
     * active, and finally hand the event to the chat settings history. The caller's NgnEventSMS is
     * changed in place, since its read field is overwritten.
     */
    public static void insertSmsEventToDB(Context context, NgnEventSMS eventSms, String number) {
        AppLog.debug("SmartChat:ProviderUtil", "Enter insertSmsEvent number: " + number + " eventSms.groupId : " + eventSms.groupId);
        // Only dashes, spaces and parentheses are removed here. This form is used for the
        // conversation lookup and the history entry, while insertSmsEvent writes the
        // NgnPhoneNumber form of eventSms.number into the row.
        String msisdn = normalizePhoneNumber(number);

        boolean isVisible = false;
        boolean isActive = false;
        boolean foregroundFlag = false;
        // A positive groupId marks a group message and makes the group visibility checks apply.
        // Otherwise the number checks run on eventSms.number itself rather than on the normalized
        // argument.
        if (eventSms.groupId > 0){
            isActive = TelephonyUtils.isGroupIdFromActiveGCdv(eventSms.groupId);
            isVisible = TelephonyUtils.isGroupIdFromVisibleGCdv(eventSms.groupId);
        } else {
            isActive = TelephonyUtils.isNumberFromActiveCdv(eventSms.number);
            isVisible = TelephonyUtils.isNumberFromVisibleCdv(eventSms.number);
        }

        // Only an incoming message (direction 2) that is still unread can stay unread. For
        // example, direction 2 with read 0 while the view is visible ends as read 1 with
        // foregroundFlag true. The same message while the view is hidden keeps read 0, and any
        // outgoing or already-read message is forced to 1.
        if (eventSms.direction == 2 && eventSms.read == 0) {
            // Incoming sms flow
            if (isVisible) { // Smart Chat Screen is Visible
                // Insert into DB with read status as 1
                eventSms.read = 1;
                foregroundFlag = true;

            } else {
                // Insert into DB with read status as zero
                eventSms.read = 0;
            }

        } else {
            // Outgoing sms flow set read as read

        	eventSms.read = 1;
        }
        // eventType 1 is what the label, state and direction swap further down moves into the
        // conversation's event_type column.
        ConversationEvent event = new ConversationEvent();
        String detail = eventSms.text;
        int eventType = 1;
        event.eventType = eventType;

        int conversationEventDetailType;
        // The detail type chosen here is written to the conversation detail row and also becomes
        // the event type of the insert broadcast, so a Wi-Fi SMS is announced as 10 and any other
        // SMS as 1.
        if (eventSms.path == 2) {
            conversationEventDetailType = 10;
            // Wi-Fi SMS detail type
        } else {
            conversationEventDetailType = 1;
            // regular SMS detail type
        }

        event.detailType = conversationEventDetailType;

        // The Sms row must exist before the conversation rows, because its row id becomes the
        // event_id of the conversation detail and the event id carried by the broadcast.
        int eventId = insertSmsEvent(context, eventSms);
        event.timestamp = eventSms.timestamp;
        event.snippet = detail;
        event.locked = eventSms.locked;

        // The event's own direction is normalized here: 1 stays 1 and any other value becomes 2.
        // The swap below then turns it into the conversation row's state.
        if (eventSms.direction == 1) {
            event.direction = 1;
        } else {
            event.direction = 2;
        }
        // The conversation row takes the snippet, direction and event type as label, state and direction.
        event.label = detail;
        event.state = event.direction;
        event.direction = eventType;
        //Update Conversation detail
        if (eventSms.groupId > 0){
            insertGroupConversation(context, eventSms.groupId, event);
        } else  {
            insertConversationEventToDB(context, eventId, msisdn, event);
        }

        // Handle Sound and Vibrate
        if (eventSms.direction == 2 && eventSms.read == 0) {
            // This branch is reached only for an incoming message that is still unread after the
            // visibility step. The config value, which falls back to
            // NgnConfigKeys.notificationPlaytoneVibrateSmsMms, is passed as the first argument of
            // sendNotificationUpdateBroadcast, and the other two arguments are always true.
            if (Engine.initPlugins().getConfig().getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", NgnConfigKeys.notificationPlaytoneVibrateSmsMms)) {
	                    MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
	                } else {
	                    MessagingUtil.sendNotificationUpdateBroadcast(false, true, true);
	                }
	            } else if (foregroundFlag) {
	                // Send read event to native
				AppLog.debug("SmartChat:ProviderUtil", "SMS is inserted to our DB as Read hence send Read update to native");
				// The selection ends up as "_id = " followed by eventSms.messageId and goes to the
				// native SMS provider. This makes the native copy read as well, matching the read
				// flag this method stored because the view was visible.
				StringBuffer sb = new StringBuffer();
				if (sb.length() > 0){
					sb.append(" OR ");
				}
				ContentValues cv = new ContentValues();
				sb.append("_id = ").append(eventSms.messageId);
				cv.put("read", 1);
				context.getContentResolver().update(Uri.parse("content://sms"), cv, sb.toString(), null);
			}
		// isActive was worked out before the insert. The broadcast sets needs_refresh, flags a
		// group when groupId is positive, and carries the new row id and the SMS or Wi-Fi SMS
		// detail type.
		if (isActive) {
			// Broadcast event to conversation.
			AppLog.debug("SmartChat:ProviderUtil", "Sending ACTION_SMART_CHAT_DB_UPDATE from method : insertSmsEventToDB");
			broadcastDbUpdate(true, false, eventSms.groupId > 0, eventId, event.detailType, DbChangeType.INSERT);
		}
		// The history store is updated last and receives the normalized number, after every
		// database write and broadcast above have finished.
		NgnHistoryStore chatSettings = Engine.initPlugins().getChatSettings();
		AppLog.info("SmartChat:ProviderUtil","NgnEventSMS print  eventDirection:" + eventSms.direction +
						" snippet:" + eventSms.text + " timestamp:" + event.timestamp  + " conversationDetailType:"
						+ event.detailType + " unreadCount:" + event.unreadCount +
						" eventSms.read:" + eventSms.read);
		chatSettings.addSmsEvent(eventSms, msisdn);
    }

    /**
     * Copies the event fields onto Sms columns, with the number column holding the NgnPhoneNumber
     * form. It returns the new row id parsed from the last path segment of the URI that the
     * provider returns, so it relies on that segment being numeric.
     */
    private static int insertSmsEvent(Context context, NgnEventSMS eventSms) {
        AppLog.info("SmartChat:ProviderUtil", "Enter insertSmsEvent " + " groupId : "+ eventSms.groupId);
        String msisdn = new NgnPhoneNumber(eventSms.number).getNumber();
        ContentValues cv = new ContentValues();
        cv.put("sms_text", eventSms.text);
        cv.put("message_id", eventSms.messageId);
        cv.put("sms_type", eventSms.direction);
        cv.put("timestamp", eventSms.timestamp);
        cv.put("status", eventSms.status);
        cv.put("locked", eventSms.locked);
        cv.put("sms_path", eventSms.path);
        cv.put("read", eventSms.read);
        cv.put("group_id", eventSms.groupId);
        cv.put("number", msisdn);
        // A row that is inserted on path 2 with status 2 starts with retrycnt 1. updateSmsEvent
        // sets the same count when an existing path-2 row moves from status 6 to status 2.
        if (2 == eventSms.status
                && 2 == eventSms.path) {
            AppLog.debug("SmartChat:ProviderUtil", "insertSmsEvent New Wi-FI SMS is inserted with state SENDING set retry count as 1 ");
            cv.put("retrycnt", 1);
        }

        Uri insertURI = context.getContentResolver().insert(UriContract.Sms.contentUri, cv);
        // The row id of the inserted event
        return Integer.parseInt(insertURI.getLastPathSegment());
    }

    /**
     * Stores a chat message and, depending on flagUpdateRef, also updates the conversation. With
     * false, only the Chat row, the history entry and the broadcast are written. With true, the
     * group or single conversation rows are written too, an unread incoming message triggers a
     * notification, and the history entry comes last. A group message whose group has no chat
     * settings entry is dropped before anything is written.
     */
    public static void insertChatEventToDB(Context context, NgnEventChat eventChat, boolean flagUpdateRef) {
        AppLog.debug("SmartChat:ProviderUtil", "Enter insertChatEventToDB number: " + eventChat.number + ", updateReference: " + flagUpdateRef+ " group ID:"
                + eventChat.groupId);
        boolean isVisible = false;
        boolean isActive = false;
        // The normalized number is written back into the caller's event object, so the Chat row,
        // the conversation lookup and the history entry all use the stripped form.
        eventChat.number = normalizePhoneNumber(eventChat.number);

        if (eventChat.groupId > 0 ){
            // A group that is unknown to the chat settings store makes the method return at once,
            // so no Chat row, conversation or broadcast is produced for that event.
            if (Engine.initPlugins().getChatSettings().getEntry(eventChat.groupId) == null) {
                AppLog.warn("SmartChat:ProviderUtil","groupInfo == null, return from here, and dropping this event");
                return;
            }
            isActive = TelephonyUtils.isGroupIdFromActiveGCdv(eventChat.groupId);
            isVisible = TelephonyUtils.isGroupIdFromVisibleGCdv(eventChat.groupId);
        } else {
            isActive = TelephonyUtils.isNumberFromActiveCdv(eventChat.number);
            isVisible = TelephonyUtils.isNumberFromVisibleCdv(eventChat.number);
        }

        // chatType 1 is treated as outgoing further down (direction 1), so outgoing chats and
        // chats arriving while the view is visible are both stored as read.
        if ((isVisible == true)|| (eventChat.chatType == 1)) {
            eventChat.read = 1;
        } else {
            eventChat.read = 0;
        }

        AppLog.debug("SmartChat:ProviderUtil", "Enter eventChat.read: " + eventChat.read);
        // The sender's time moves to timestampNetwork and timestamp becomes the local arrival
        // time. For example, network time 1000 arriving at local time 5000 stores
        // timestamp_network 1000 and timestamp 5000, and the conversation row is stamped with
        // 5000.
        eventChat.timestampNetwork = eventChat.timestamp;
        eventChat.timestamp = System.currentTimeMillis();
        // The Chat row is inserted before the ConversationEvent is built because its row id is
        // needed for the conversation detail and for the broadcast.
        int eventId = insertChatEvent(context, eventChat);

        ConversationEvent event = new ConversationEvent();
        //Create Conversation detail object
        String detail = eventChat.text;
        int eventType = 1;

        // The value 4 fills both eventType and detailType, and the same literal is the event type
        // of both broadcasts below.
        int conversationEventDetailType = 4; // For Chat message
        event.eventType = conversationEventDetailType;

        if(eventChat.chatType == 1){
            event.direction = 1;    //Outgoing chat
        }else{
            event.direction = 2;    //Incoming chat
        }

        event.detailType = conversationEventDetailType;
        event.timestamp = eventChat.timestamp;
        event.snippet = detail;
        event.messageId = eventChat.messageId;
        //Outgoing message - If it is a group message then add Delivery status to the group_delivery_status table
        if( 1 == event.direction && eventChat.groupId > 0){
            AppLog.info("SmartChat:ProviderUtil", "Event Type is MO update into group delivery status table");

            insertGroupMessageDeliveryStatus(context, eventChat.groupId, event);
        }
        else{
            AppLog.info("SmartChat:ProviderUtil", "Event Type is MT do not update into group delivery status table");
        }
        // The conversation row takes the snippet, direction and event type as label, state and direction.
        event.label = detail;
        event.state = event.direction;
        event.direction = eventType;
        // With flagUpdateRef false no conversation or conversation detail row is touched. Only the
        // history store and, when the view is active, the broadcast see the event.
        if (flagUpdateRef == false){
            NgnHistoryStore chatSettings = Engine.initPlugins().getChatSettings();
            chatSettings.addChatEvent(eventChat,eventChat.number);
			if (isActive) {
				// Broadcast event to conversation.
				broadcastDbUpdate(true, false, eventChat.groupId > 0, eventId, 4, DbChangeType.INSERT);
			}
        } else {
            //Update Conversation detail
            if (eventChat.groupId > 0 ){
                insertGroupConversation(context, eventChat.groupId, event);
            } else {
                insertConversationEventToDB(context, eventId, eventChat.number, event);
            }
			// The broadcast is sent after the conversation rows are written, so a receiver that
			// refreshes on it already finds the updated conversation.
			if (isActive) {
				// Broadcast event to conversation.
				broadcastDbUpdate(true, false, eventChat.groupId > 0, eventId, 4, DbChangeType.INSERT);
			}
            // Send notification only for unread incoming chat
            if ((eventChat.chatType == 2) && (eventChat.read == 0) ){
                MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
            }
            // Both branches add the event to the history store with the normalized number. In this
            // branch that happens only after the notification step.
            NgnHistoryStore chatSettings = Engine.initPlugins().getChatSettings();
            chatSettings.addChatEvent(eventChat,eventChat.number);
        }

    }

    /**
     * Maps every chat field, including the delivery and displayed flags and the retry count, onto
     * Chat columns. It returns the new row id parsed from the inserted URI's last path segment.
     */
    private static int insertChatEvent(Context context, NgnEventChat eventChat) {
        AppLog.info("SmartChat:ProviderUtil", "Enter insertChatEvent");
        ContentValues cv = new ContentValues();
        cv.put("message_id", eventChat.messageId);
        cv.put("chat_text", eventChat.text);
        cv.put("chat_type", eventChat.chatType);
        cv.put("group_id", eventChat.groupId);
        cv.put("status", eventChat.status);
        cv.put("number", eventChat.number);
        cv.put("timestamp", eventChat.timestamp);
        cv.put("timestamp_network", eventChat.timestampNetwork);
        cv.put("delivery_required", eventChat.deliveryRequired);
        cv.put("delivery_sent", eventChat.deliverySent);
        cv.put("displayed_required", eventChat.displayedRequired);
        cv.put("displayed_sent", eventChat.displayedSent);
        cv.put("read", eventChat.read);
        cv.put("retrycnt", eventChat.retryCount);

        Uri insertURI = context.getContentResolver().insert(UriContract.Chat.contentUri, cv);
        AppLog.info("SmartChat:ProviderUtil", "insertChatEvent"+" insertURI: " + insertURI);
        // The row id of the inserted event
        return Integer.parseInt(insertURI.getLastPathSegment());
    }

    /**
     * Applies a status change to an existing SMS, matching rows by their native message_id. With
     * flagUpdateRef true, as insertDraftSmsEventToDB passes, only the status and any
     * failed-message text change. With false, locked and read are copied as well. Afterwards the
     * row's path and number decide the broadcast.
     */
    public static void updateSmsEvent(Context context, NgnEventSMS eventSms, boolean flagUpdateRef) {
        AppLog.info("SmartChat:ProviderUtil", "Enter updateSmsEvent :" + " message ID: "
                + eventSms.messageId + " status :" + eventSms.status);

        int updateCount = 0;
        ContentValues cv = new ContentValues();
        cv.put("status", eventSms.status);
        // The flag only controls whether locked and read are overwritten. The status column is
        // written in both cases.
        if (flagUpdateRef == false){
            cv.put("locked", eventSms.locked);
            cv.put("read", eventSms.read);
        }

        // Only update the text of a failed message when it is not blank.
        if((7 == eventSms.status) && (null != eventSms.text) && (!(eventSms.text.isEmpty())))
        {
            // Update the Status of the message and also the event String.
            cv.put("sms_text", eventSms.text);
            cv.put("timestamp", eventSms.timestamp);
        }
		// Type 1 resolves the native message id to the app's row id. When no row has that
		// message_id the result is -1, the lookup below finds nothing, smsPath stays 0, isActive
		// stays false and no broadcast is sent.
		int eventId = getEventIdByNativeId2(context,eventSms.messageId, 1);
		AppLog.info("SmartChat:ProviderUtil", "EventId: " + eventId);

		int smsPath = 0;
		boolean isActive = false;
		Cursor cursor = context.getContentResolver().query(UriContract.Sms.contentUri, new String[]{"sms_path", "status", "number"},
				"_id = ?", new String[] {""+eventId}, null);
		
		try{
			if (null != cursor && cursor.getCount() > 0){
				cursor.moveToFirst();
				smsPath = cursor.getInt(cursor.getColumnIndex("sms_path"));
				// The stored number replaces the event's number, so the active check uses the
				// number the row was saved with, not whatever the caller put in the event.
				eventSms.number = cursor.getString(cursor.getColumnIndex("number"));
				// Is chat window is active for this number.
				if (eventSms.groupId > 0 ){
					isActive = TelephonyUtils.isGroupIdFromActiveGCdv(eventSms.groupId);
				} else {
					isActive = TelephonyUtils.isNumberFromActiveCdv(eventSms.number);
				}
				// Only a Wi-Fi row (path 2) whose stored status is 6 and whose new status is 2
				// gets retrycnt reset to 1. Every other transition leaves the retry count alone.
				if ((2 == smsPath) &&
						(6 == cursor.getInt(cursor.getColumnIndex("status")) 
						&& 2 == eventSms.status)){
					AppLog.info("SmartChat:ProviderUtil", "" +
									" updateSmsEvent Set the retry count as 1, Wi-Fi message is changed from QUEUED -> SENDING");
					cv.put("retrycnt", 1);
				}
			}
		} finally {
			if (cursor != null){
				cursor.close();
			}
		}

        // The update matches on message_id, so every Sms row that shares the native id receives
        // the new values.
        updateCount = context.getContentResolver().update(UriContract.Sms.contentUri, cv, "message_id = ?",
                new String[]{""+eventSms.messageId});
		AppLog.info("SmartChat:ProviderUtil", " updateSmsEvent updatecnt : " + updateCount);
		// The broadcast type is 10 for a Wi-Fi row and 1 otherwise, the same detail types that
		// insertSmsEventToDB assigns.
		if (isActive && (2 == smsPath)){
			broadcastDbUpdate(false, true, eventSms.groupId > 0, eventId, 10, DbChangeType.UPDATE);
		} else if (isActive) {
			broadcastDbUpdate(false, true, eventSms.groupId > 0, eventId, 1, DbChangeType.UPDATE);
		}
    }

    /**
     * Returns 1 only when the first Sms row with the native message id has a different read value
     * and has just been overwritten. It returns 0 when no row exists or the value already matches,
     * which lets callers skip a refresh.
     */
    public static int updateSmsReadEvent(Context context, NgnEventSMS eventSms) {
        AppLog.info("SmartChat:ProviderUtil", "Enter updateSmsReadEvent");
        int updateCount = 0;
        Cursor cursor = context.getContentResolver().query(UriContract.Sms.contentUri, new String[]{"read"},
                "message_id = ?", new String[]{""+eventSms.messageId}, null);

        try{
            if (null != cursor && cursor.getCount() > 0){
                cursor.moveToFirst();
                int readStatus = cursor.getInt(cursor.getColumnIndex("read"));
                if (eventSms.read != readStatus){
                    ContentValues cv = new ContentValues();
                    cv.put("read", eventSms.read);
                    context.getContentResolver().update(UriContract.Sms.contentUri, cv, "message_id"
                            + " = ?", new String[]{""+eventSms.messageId} );
                    updateCount = 1;
                }
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }

        return updateCount;
    }

    /**
     * Same compare-and-set as updateSmsReadEvent for MMS. eventMms.msgType is matched against
     * pdu_id, the column insertMmsEvent fills from that field, and readStatus is the value
     * compared.
     */
    public static int updateMmsReadEvent(Context context, NgnEventMms eventMms) {
        AppLog.info("SmartChat:ProviderUtil", "Enter updateMmsReadEvent");
        int updateCount = 0;
        Cursor cursor = context.getContentResolver().query(UriContract.Mms.contentUri, new String[]{"read"},
                "pdu_id = ?", new String[]{""+eventMms.msgType}, null);

        try{
            if (null != cursor && cursor.getCount() > 0){
                cursor.moveToFirst();
                int readStatus = cursor.getInt(cursor.getColumnIndex("read"));
                if (eventMms.readStatus != readStatus){
                    ContentValues cv = new ContentValues();
                    cv.put("read", eventMms.readStatus);
                    context.getContentResolver().update(UriContract.Mms.contentUri, cv, "pdu_id"
                            + " = ?", new String[]{""+eventMms.msgType} );
                    updateCount = 1;
                }
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return updateCount;
    }

    /**
     * Maps a long chat event onto LongChat columns, including its content type and the file path
     * in _data that deleteConversationDetail later reads to delete the file. It returns the new
     * row id.
     */
    private static int insertLongChatEvent(Context context, NgnEventLongChat eventLongChat) {
        AppLog.info("SmartChat:ProviderUtil", "Enter insertLongChatEvent");

        ContentValues cv = new ContentValues();
        cv.put("message_id", eventLongChat.messageId);
        cv.put("chat_type", eventLongChat.chatType);
        cv.put("content_type", eventLongChat.contentType);
        cv.put("_data", eventLongChat.dataPath);
        cv.put("group_id", eventLongChat.groupId);
        cv.put("status", eventLongChat.status);
        cv.put("number", eventLongChat.number);
        cv.put("chat_text", eventLongChat.text);
        cv.put("timestamp", eventLongChat.timestamp);
        cv.put("timestamp_network", eventLongChat.timestampNetwork);
        cv.put("delivery_required", eventLongChat.deliveryRequired);
        cv.put("delivery_sent", eventLongChat.deliverySent);
        cv.put("displayed_required", eventLongChat.displayedRequired);
        cv.put("displayed_sent", eventLongChat.displayedSent);
        cv.put("read", eventLongChat.read);
        cv.put("retrycnt", eventLongChat.retryCount);

        Uri insertURI = context.getContentResolver().insert(UriContract.LongChat.contentUri, cv);
        AppLog.info("SmartChat:ProviderUtil", "insertLongChatEvent insertURI: " + insertURI);
        // The row id of the inserted event
        return Integer.parseInt(insertURI.getLastPathSegment());
    }

    /**
     * Links one event to every conversation of its number. User info rows with the matching
     * e164_number are grouped by address. A number shared by several addresses also gets the
     * multi-contact conversation. Then each address's conversation is updated and one detail row
     * is written per user. With no user info row at all, a fresh address, user info row,
     * conversation and detail row are created.
     */
    public static void insertConversationEventToDB(Context context, int eventId, String number, ConversationEvent event) {
        AppLog.debug("SmartChat:ProviderUtil", "Enter insertConversationEventToDB eventId: " + eventId+" number: " +number);

        // The lookup key is the NgnPhoneNumber form of the number, the same form this method
        // writes into e164_number for new users.
        String msisdn = new NgnPhoneNumber(number).getNumber();

        Cursor cursor = context.getContentResolver().query(UriContract.UserInfo.contentUri,
                new String[]{"_id", "address_id"},
                "e164_number = ? ", new String[]{msisdn}, null);

        try {

            // Maps address id to its user ids. For example, rows (user 11, address 3), (user 12,
            // address 3) and (user 20, address 5) give {3: [11, 12], 5: [20]}, and two distinct
            // addresses trigger the multi-contact branch.
            HashMap<Integer, HashSet<Integer>> map = new HashMap<Integer, HashSet<Integer>>();

            if (null != cursor && cursor.getCount() > 0) {
                AppLog.debug("SmartChat:ProviderUtil", "cursor.getCount(): " + cursor.getCount());

                HashSet<Integer> addressIdSet = new HashSet<Integer>();

                while (cursor.moveToNext()) {
                    int addressId = cursor.getInt(cursor.getColumnIndex("address_id"));
                    int userId = cursor.getInt(cursor.getColumnIndex("_id"));
                    addressIdSet.add(addressId);

                    HashSet<Integer> userSet = map.get(addressId);
                    if (null == userSet) {
                        userSet = new HashSet<Integer>();
                    }
                    userSet.add(userId);
                    map.put(addressId, userSet);
                }
                if (addressIdSet.size() > 1) {
                    AppLog.info("SmartChat:ProviderUtil", "Multiple contacts with same number ");
                    //Add a list of multiple members of conversation for the same number.
                    StringBuffer addressIds = new StringBuffer();
                    // The comma-joined order follows HashSet iteration.
                    // updateMultiContactConversation compares the lists as sets, so a stored "5,3"
                    // still matches a requested "3,5".
                    Iterator<Integer> addressIdIterator = addressIdSet.iterator();
                    while (addressIdIterator.hasNext()) {
                        int addressId = addressIdIterator.next();
                        if (addressIds.length() > 0) {
                            addressIds.append(",");
                        }
                        addressIds.append(addressId);
                    }
                    int conversationId= ProviderUtil.updateMultiContactConversation(context, addressIds.toString(), event);
                    AppLog.debug("SmartChat:ProviderUtil", "multiConversationId : " + conversationId);
                }

                AppLog.info("SmartChat:ProviderUtil", "Update conversation and add conversation detail for event");
                Set<Integer> addressIds = map.keySet();
                Iterator<Integer> addrIterator = addressIds.iterator();
                while (addrIterator.hasNext()) {
                    int addressId = addrIterator.next();
                    Set<Integer> userIds = map.get(addressId);
                    Iterator<Integer> userIterator = userIds.iterator();
                    while (userIterator.hasNext()) {
                        int userId = userIterator.next();
                        // This runs once per user, so an address with two users is updated twice
                        // with the same event. After the first pass the stored timestamp equals
                        // the event's, so the strict older-than check skips the second update.
                        int conversationId = updateSingleConversation(context, addressId, event);
                        AppLog.verbose("SmartChat:ProviderUtil", "conversationId : " + conversationId + " addId:" + addressId + " usrId:" + userId);
                        //Insert conversation detail
                        AppLog.verbose("SmartChat:ProviderUtil", "Update conversation detail");
                        Contact detail = new Contact();
                        detail.eventType = event.eventType;
                        detail.detailType = event.detailType;
                        detail.direction = event.direction;
                        detail.conversationId = conversationId;
                        detail.eventId = eventId;
                        detail.timestamp = event.timestamp;
                        detail.snippet = event.snippet;
                        detail.extra = event.extra;
                        // Only conversation id, event id, event type, user id and timestamp reach
                        // the detail row. The other Contact fields set above do not.
                        insertConversationDetail(context, detail, userId, event.locked);
                    }
                }
            } else {
                AppLog.info("SmartChat:ProviderUtil", "No user for this number");

                //Create Address
                ContentValues addvalues = new ContentValues();
                // contact_id -1 marks an address that is not tied to a contact. getAddressId
                // searches by contact only for positive contact ids, so such addresses are found
                // through user info instead.
                addvalues.put("contact_id", -1);
                Uri insertURI = context.getContentResolver().insert(UriContract.AddressContract.contentUri, addvalues);
                int addressId = Integer.parseInt(insertURI.getLastPathSegment());

                //Create User Info
                ContentValues valuesUi = new ContentValues();
                valuesUi.put("address_id", addressId);
                // The number is kept as given and e164_number holds the NgnPhoneNumber form that
                // later lookups by number use.
                valuesUi.put("number", number);
                valuesUi.put("e164_number", msisdn);
                valuesUi.put("type", 2);
                insertURI = context.getContentResolver().insert(UriContract.UserInfo.contentUri, valuesUi);
                int userId = Integer.parseInt(insertURI.getLastPathSegment());
                // For a call event, which never carries direction 1, no conversation row is
                // created and the detail below receives the -1 that
                // createConversationForSingleAddress returns.
                int conversationId = createConversationForSingleAddress(context, addressId, event);
                //Insert conversation detail
                Contact detail = new Contact();
                detail.addressId = addressId;
                detail.eventType = event.eventType;
                detail.detailType = event.detailType;
                detail.direction = event.direction;
                detail.conversationId = conversationId;
                detail.eventId = eventId;
                detail.timestamp = event.timestamp;
                detail.snippet = event.snippet;
                detail.extra = event.extra;
                insertConversationDetail(context, detail, userId, event.locked);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes one GroupDeliveryStatus row per member of the group, keyed by the event's messageId,
     * with delivery_status 0. updateGroupDeliveryMessageStatus later sets the status to 1 for the
     * member who confirmed delivery.
     */
    public static void insertGroupMessageDeliveryStatus(Context context, int groupId, ConversationEvent event) {
        AppLog.info("SmartChat:ProviderUtil", "insertGroupMessageDeliveryStatus");
        Cursor groupMemberCursor = null;
        int memberId;
        ContentValues cVal = new ContentValues();

        groupMemberCursor = context.getContentResolver().query(UriContract.GroupMembers.contentUri, new String[] { "_id" },
                "group_id = ?", new String[] { "" + groupId }, null);

        AppLog.info("SmartChat:ProviderUtil", "groupMemberCursor.getCount() : " + groupMemberCursor.getCount());
        try {
            if ((null != groupMemberCursor) && (groupMemberCursor.getCount() > 0)) {
                while (groupMemberCursor.moveToNext()) {
                    memberId = groupMemberCursor.getInt(groupMemberCursor.getColumnIndex("_id"));
                    AppLog.debug("SmartChat:ProviderUtil", "memberId : " + memberId + " event.messageId : " + event.messageId);
                    // The same ContentValues object is reused for each member. Every put
                    // overwrites the three keys, so each insert carries only the current member
                    // id.
                    cVal.put("message_id", event.messageId);
                    cVal.put("delivery_status", 0);
                    cVal.put("member_id", memberId);
                    context.getContentResolver().insert(UriContract.GroupDeliveryStatus.contentUri, cVal);
                }
            }
        } finally {
            if (groupMemberCursor != null) {
                groupMemberCursor.close();
            }
        }
    }

    /**
     * Result of getChatMessageInfo. flagOne is true for a group message (group id above 0),
     * flagTwo is the TelephonyUtils active-view check, and value is the message's row id.
     */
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

    public static class AddressInfo {
        public int addressId;
        public String address;
    }


	
	 
     /**
      * Updates every Conversations row of the group whose stored timestamp is older than the
      * event, or inserts one with address_id -1 when none exists. The event's reason, state,
      * direction and label land in attachment_type, event_direction, event_type and snippet.
      */
     public static void insertGroupConversation(Context ctx, int grpId, ConversationEvent event)
     {
     	
         AppLog.logWarning("SmartChat:ProviderUtil","Enter insertGroupConversationToDB groupId : "+grpId);
         
         ContentResolver resolver =  ctx.getContentResolver();
         int conversationRowId;
         Cursor convCursor = resolver.query(UriContract.Conversations.contentUri,
     			new String[] { "_id", "timestamp"},
     			 "group_id = ?" , new String[] { ""+grpId}, null);
         try{
     		if (convCursor != null && convCursor.getCount() > 0)
     		{
     			 // Get the conversation row Id
     		     while (convCursor.moveToNext()) {
     		        conversationRowId = convCursor.getInt(convCursor.getColumnIndex("_id")); 
     		         // The check is strictly older, so an event with the same timestamp as the
     		         // stored row leaves it unchanged, and an older event arriving late cannot
     		         // replace a newer snippet.
     		         if (convCursor.getLong(convCursor.getColumnIndex("timestamp")) < event.timestamp)
     		         {
     		             ContentValues values = new ContentValues();
     		             values.put("attachment_type", event.reason);
     		             values.put("event_direction", event.state);
     		             values.put("event_type", event.direction);
     		             values.put("snippet", event.label);
     		             values.put("timestamp", event.timestamp);
     		             resolver.update(UriContract.Conversations.contentUri, values, "_id = ?" , new String[] { ""+conversationRowId});
     		         }
     		     }
     		 }
     		 else //This is new conversation
     		 {
     		     // A group conversation is the only kind that is inserted with address_id -1 and a
     		     // real group_id. Multi-contact conversations use -1 for both columns.
     		     ContentValues values = new ContentValues();
     		     values.put("address_id", -1);
     		     values.put("group_id", grpId);
     		     values.put("attachment_type", event.reason);
     		     values.put("event_direction", event.state);
     		     values.put("event_type", event.direction);
     		     values.put("snippet", event.label);
     		     values.put("timestamp", event.timestamp);
     		     resolver.insert(UriContract.Conversations.contentUri, values);
     		 }
         } 
         finally {
             if (convCursor != null) {
                 convCursor.close();
             }
          }

         
     }
     
     /**
      * Stores a long chat and, depending on fromDb, also writes the conversation. With false, the
      * messaging service gets the event and the active view gets a broadcast. With true, the
      * conversation rows are written, the broadcast follows, an unread incoming message triggers a
      * notification, and the messaging service is called last.
      */
     public static void insertLongChatEventToDB(Context ctx, NgnEventLongChat event, boolean fromDb)
     {
        AppLog.logWarning("SmartChat:ProviderUtil","Enter insertLongChatEventToDB number : "+event.number+", updateReference : "+fromDb + " group ID:" +event.groupId);
         event.number = normalizePhoneNumber(event.number);
         
         boolean isFlashMt;
         boolean isSsidVisible;
         
         // The active and visible checks use the group when groupId is positive, otherwise the
         // number that was just normalized.
         if(event.groupId > 0)
         {
          isFlashMt = TelephonyUtils.isGroupIdFromActiveGCdv(event.groupId);
          isSsidVisible = TelephonyUtils.isGroupIdFromVisibleGCdv(event.groupId);
         }
         else
         {
          isFlashMt = TelephonyUtils.isNumberFromActiveCdv(event.number);
          isSsidVisible = TelephonyUtils.isNumberFromVisibleCdv(event.number);
         }
         // direction 1 is an outgoing message
         if((isSsidVisible == true) || (event.direction == 1))
         {
        	 event.readStatus = 1;
         }
         else
         {
        	 event.readStatus = 0;
         }
         // read mirrors readStatus because insertLongChatEvent writes the read column from read.
         event.read = event.readStatus;
         // The sender's time is kept in originalTimestamp and timestampNetwork, and timestamp becomes
         // the local arrival time. The conversation row below is stamped with that local time.
         event.originalTimestamp = event.timestamp;
         event.timestampNetwork = event.timestamp;
         event.timestamp = System.currentTimeMillis();

         // The row goes in before the conversation rows because its id is both the detail's
         // event_id and the broadcast's event id.
         int eventId = insertLongChatEvent(ctx,event);

         ConversationEvent conversationEvent = new ConversationEvent();
         // Without an attachment the reason field keeps its initial value, and that value goes
         // into attachment_type.
         if(null != event.attachment)
         {
          conversationEvent.reason =  AttachmentInfo.getAttachmentType(event.attachment.contentType);
         }
         // Here duration carries detail type 7, not a length of time. It is copied into eventType
         // only on the single-address path below.
         conversationEvent.duration = 7;
         conversationEvent.timestamp = event.timestamp;
         // Direction 1 gives state 1 and every other direction gives 2. direction is fixed at 1,
         // so the conversation snippet and event type are taken over from this message when it is
         // newer.
         conversationEvent.state = (event.direction == 1) ? 1 : 2;
         conversationEvent.direction = 1;
         conversationEvent.label = event.body;
         conversationEvent.number = event.participantNumber;
         conversationEvent.messageId = event.messageId;

         // As with chat, only outgoing group messages get per-member delivery rows.
         if((1 == conversationEvent.state) &&
         	(event.groupId > 0))
         {
		 	AppLog.logDebug("SmartChat:ProviderUtil", "Event Type is MO update into group delivery status table");
		 	insertGroupMessageDeliveryStatus(ctx,event.groupId, conversationEvent);
         }
         else
         {
        	    AppLog.logDebug("SmartChat:ProviderUtil", "Event Type is MT do not update into group delivery status table");
         }
         // With fromDb false no conversation row changes. The messaging service is called before
         // the broadcast.
         if(fromDb == false)
         {
             Engine.initPlugins().getMessagingService().onLongChatEvent(event,event.number);
             if (isFlashMt)
             {
              broadcastDbUpdate(true, false, (event.groupId > 0), eventId,
                      7, DbChangeType.INSERT);
             }
         }
         else
         {
          
          // Group conversations do not take an eventType. The single-address path needs 7 in
          // eventType because that value becomes the detail row's event_type.
          if(event.groupId > 0)
          {
           insertGroupConversation(ctx, event.groupId,conversationEvent);
          }
          else
          {
           conversationEvent.eventType = conversationEvent.duration;
           insertConversationEventToDB(ctx, eventId, event.number, conversationEvent);
          }
          

             if (isFlashMt)
             {
              broadcastDbUpdate(true, false, (event.groupId > 0), eventId,
                      7, DbChangeType.INSERT);
             }
                  
         		 // Only incoming messages (direction 2) that are still unread after the visibility
         		 // step raise a notification, with all three arguments true.
         		 if((event.direction == 2) &&  (event.readStatus == 0))
         		 {
         		 	MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
         		 }
         
              Engine.initPlugins().getMessagingService().onLongChatEvent(event,event.number);
         }
     }
     
     /**
      * Inserts the file path, number and size of a deferred message. The parsed row id is only
      * logged and not returned.
      */
     public static void insertDeferredMessage(Context ctx, NgnEventDeferred event)
     {  
         AppLog.logDebug("SmartChat:ProviderUtil", "Enter insertDeferredMessage");
         AppLog.logDebug("SmartChat:ProviderUtil", "Enter insertDeferredMessage num: " + event.number);
         ContentValues values = new ContentValues();
         values.put("_data", event.filePath);
         values.put("number", event.number);
         values.put("size", event.size);
         Uri insertURI = ctx.getContentResolver().insert(UriContract.DeferredMessage.contentUri, values);
         AppLog.logDebug("SmartChat:ProviderUtil", " insertDeferredMessage insertURI: " + insertURI);
         int defMsgId = Integer.parseInt(insertURI.getLastPathSegment());
         AppLog.logDebug("SmartChat:ProviderUtil", "Exit insertDeferredMessage defMsgId: " + defMsgId);
     }

     /**
      * Writes one conversation detail row linking an event to a conversation and a user. Of the
      * Contact fields, only conversationId, eventId, eventType and timestamp are stored, and
      * secondaryId is not written.
      */
     public static void insertConversationDetail(Context ctx, Contact detail, int userId, int secondaryId)
     {
         AppLog.logWarning("SmartChat:ProviderUtil", "Enter insertConversationDetail userId: " + userId);
         ContentValues values = new ContentValues();
         values.put("conversation_id", detail.conversationId);
         values.put("event_id", detail.eventId);
         values.put("event_type", detail.eventType);
         values.put("user_id", userId);
         values.put("timestamp", detail.timestamp);
         ctx.getContentResolver().insert(UriContract.ConversationDetail.contentUri, values);
     }

     /**
      * Returns the conversation id of the address, updating the snippet fields when the event
      * qualifies, or creates the conversation when the address has none. With several matching
      * rows each one is checked and the last id seen is returned.
      */
     private static int updateSingleConversation(Context ctx, int addressId, ConversationEvent event)
     {
         AppLog.logDebug("SmartChat:ProviderUtil", "Enter updateSingleConversation");
         Cursor convCursor = ctx.getContentResolver().query(UriContract.Conversations.contentUri,
                 new String[] { "_id", "timestamp" },
                 "address_id = ?", new String[] { "" + addressId }, null);
         int conversationId;
         try {
             if (convCursor != null && convCursor.getCount() > 0)
             {
                 conversationId = -1;
                 while (convCursor.moveToNext()) {
                     conversationId = convCursor.getInt(convCursor.getColumnIndex("_id"));
                     // Only a message event (event type 1, carried in direction) that is newer
                     // than the stored row updates it; calls leave the snippet.
                     if (convCursor.getLong(convCursor.getColumnIndex("timestamp")) < event.timestamp && event.direction == 1)
                     {
                         ContentValues values = new ContentValues();
                         values.put("attachment_type", event.reason);
                         values.put("event_direction", event.state);
                         values.put("event_type", event.direction);
                         values.put("snippet", event.label);
                         values.put("timestamp", event.timestamp);
                         ctx.getContentResolver().update(UriContract.Conversations.contentUri, values, "_id = ?", new String[] { "" + conversationId });
                     }
                 }
             }
             else
             {
                 // When there is no row yet, the result is -1 unless the event is a message,
                 // because only message events create a conversation.
                 conversationId = createConversationForSingleAddress(ctx, addressId, event);
             }
         }
         finally {
             if (convCursor != null) {
                 convCursor.close();
             }
         }
         return conversationId;
     }

     /**
      * Finds the multi-contact conversation, stored with address_id -1 and group_id -1, whose
      * multi_con_addrs holds exactly the requested address ids in any order, then updates it if
      * the event is newer. When none matches, a new one is created.
      */
     private static int updateMultiContactConversation(Context ctx, String addressIds, ConversationEvent event)
     {
         AppLog.logDebug("SmartChat:ProviderUtil", "Enter updateMultiContactConversation");
         Cursor convCursor = ctx.getContentResolver().query(UriContract.Conversations.contentUri, null,
                 "address_id = ? AND group_id = ?", new String[] { "-1", "-1" }, null);
         int conversationId;
         try {
             if (convCursor != null && convCursor.getCount() > 0)
             {
                 AppLog.logWarning("SmartChat:ProviderUtil", "cursor.getCount(): " + convCursor.getCount());
                 boolean found = false;
                 conversationId = -1;
                 // Each candidate is checked as a set. For stored "3,5", the request "5,3"
                 // matches, "3" leaves 5 in remaining and is skipped, and "3,7" fails on 7 and is
                 // skipped.
                 while (convCursor.moveToNext()) {
                     conversationId = convCursor.getInt(convCursor.getColumnIndex("_id"));
                     String[] storedAddrs = convCursor.getString(convCursor.getColumnIndex("multi_con_addrs")).split(",");
                     // Stored addresses not yet matched by the requested ones
                     ArrayList<Integer> remaining = new ArrayList<Integer>();
                     for (String stored : storedAddrs) {
                         remaining.add(Integer.valueOf(Integer.parseInt(stored)));
                     }
                     boolean mismatch = false;
                     for (String addr : addressIds.split(",")) {
                         boolean matched = false;
                         for (String stored : storedAddrs) {
                             if (Integer.parseInt(addr) == Integer.parseInt(stored)) {
                                 matched = true;
                                 // Integer.valueOf makes this remove(Object), which removes the
                                 // matching value and not an element at that index.
                                 remaining.remove(Integer.valueOf(stored));
                                 break;
                             }
                         }
                         if (!matched) {
                             mismatch = true;
                             break;
                         }
                     }
                     if (mismatch || remaining.size() > 0) {
                         continue;
                     }
                     found = true;
                     // The matching conversation is updated only when its timestamp is older.
                     // Either way the search stops at the first match.
                     if (convCursor.getLong(convCursor.getColumnIndex("timestamp")) < event.timestamp)
                     {
                         ContentValues values = new ContentValues();
                         values.put("attachment_type", event.reason);
                         values.put("event_direction", event.state);
                         values.put("event_type", event.direction);
                         values.put("snippet", event.label);
                         values.put("timestamp", event.timestamp);
                         ctx.getContentResolver().update(UriContract.Conversations.contentUri, values, "_id = ?", new String[] { "" + conversationId });
                     }
                     break;
                 }
                 if (!found) {
                     conversationId = createConversationForMultipleContact(ctx, addressIds, event);
                 }
             }
             else
             {
                 AppLog.logDebug("SmartChat:ProviderUtil", "No conversation exists for multiple contact scenario");
                 conversationId = createConversationForMultipleContact(ctx, addressIds, event);
             }
         }
         finally {
             if (convCursor != null) {
                 convCursor.close();
             }
         }
         AppLog.logWarning("SmartChat:ProviderUtil", "conversationId returned = " + conversationId);
         return conversationId;
     }

     /**
      * Inserts a multi-contact conversation with address_id and group_id both -1 and the comma
      * list in multi_con_addrs, so updateMultiContactConversation and deleteConversationDetail can
      * find it. It returns the new row id.
      */
     private static int createConversationForMultipleContact(Context ctx, String addressIds, ConversationEvent event)
     {
         AppLog.logDebug("SmartChat:ProviderUtil", "Enter  createConversationForMultipleContact");
         ContentValues values = new ContentValues();
         values.put("address_id", -1);
         values.put("group_id", -1);
         values.put("multi_con_addrs", addressIds);
         values.put("attachment_type", event.reason);
         values.put("event_direction", event.state);
         values.put("event_type", event.direction);
         values.put("snippet", event.label);
         values.put("timestamp", event.timestamp);
         return Integer.parseInt(ctx.getContentResolver().insert(UriContract.Conversations.contentUri, values)
                 .getLastPathSegment());
     }

     /**
      * Inserts a conversation for one address with group_id -1 and the event's snippet fields. It
      * returns that row id, or -1 when no row is inserted.
      */
     private static int createConversationForSingleAddress(Context ctx, int addressId, ConversationEvent event)
     {
         int conversationId = -1;
         AppLog.logDebug("SmartChat:ProviderUtil", "Enter  createConversationForSingleAddress");
         // Only message events (event type 1, carried in direction) create a single-address
         // conversation; for calls the caller gets -1.
         if (event.direction == 1)
         {
             ContentValues values = new ContentValues();
             values.put("address_id", addressId);
             values.put("group_id", -1);
             values.put("attachment_type", event.reason);
             values.put("event_direction", event.state);
             values.put("event_type", event.direction);
             values.put("snippet", event.label);
             values.put("timestamp", event.timestamp);
             conversationId = Integer.parseInt(ctx.getContentResolver().insert(UriContract.Conversations.contentUri, values)
                     .getLastPathSegment());
         }
         return conversationId;
     }
     
	/**
	 * Resolves only by contact, because getAddressId is called with a null number. A contact id of
	 * 0 or less therefore yields -1.
	 */
	public static int getAddressIdForContact(Context ctx, int contactId)
	{
	    AppLog.logWarning("SmartChat:ProviderUtil", "Enter getAddressIdForContact : "+ contactId );

		return getAddressId(ctx, null, contactId);
	}
     
     /**
      * Collects every distinct address id whose user info row has exactly this e164_number. The
      * value is not normalized here, and an empty set means no match.
      */
     public static HashSet<Integer> getAddressIdsForNumber(Context ctx, String readableId){
         AppLog.logWarning("SmartChat:ProviderUtil", "Enter getAddressIdsForNumber : " + readableId);
         Cursor addressCursor = ctx.getContentResolver().query(
                 UriContract.UserInfo.contentUri, new String[] { "address_id" },
                 "e164_number = ?", new String[] { readableId }, null);

         HashSet<Integer> addIdList = new HashSet<Integer>();
         try {
             if (null != addressCursor && 0 != addressCursor.getCount()) {
                 while (addressCursor.moveToNext()) {
                     addIdList.add(addressCursor.getInt(addressCursor.getColumnIndex("address_id")));
                 }
             }

         } finally {
             if (addressCursor != null) {
                 addressCursor.close();
             }
         }
         AppLog.logWarning("SmartChat:ProviderUtil", "addIdList size is  : " + addIdList.size());

         return addIdList;
     }
  
    /**
     * Removes '-', ' ', '(' and ')' and keeps every other character, such as '+' or '#'. For
     * example, "(012) 345-6789" becomes "0123456789", and null stays null.
     */
    public static String normalizePhoneNumber(String strippedNumber)
    {
        String normalizedNumber;
        if (null == strippedNumber) {
            AppLog.logDebug("SmartChat:ProviderUtil", "phoneNumber == null");
            normalizedNumber = null;
        }
        else {
            String temp     = strippedNumber.replace("-", "");
            String tempOne  = temp.replace(" ", "");
            String tempTwo  = tempOne.replace("(", "");
            String tempThree = tempTwo.replace(")", "");
            normalizedNumber      = tempThree;
        }
        return normalizedNumber;
    }
    /**
     *  updateLockUnlockToEvent
     * Desc: Update event lock or unlock status for the given event
     * @param ctx
     * @param eventId
     * @param eventType
     * @param isLocked
     * @param fromLockEngine
     * 
     */
    public static void updateLockUnlockToEvent(Context ctx, int eventId, int eventType, boolean isLocked, boolean fromLockEngine)
    {
        // With fromLockEngine the incoming id is a native id that getEventIdByNativeId2 maps to
        // the app's row id. That mapping covers types 1, 10, 3, 2 and 8 only, and gives -1 for the
        // rest. The locked column is then set in the table chosen by type, and the active view
        // gets an update broadcast.
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter updateLockUnlockToEvent : eventId : "+eventId+" eventType : "+eventType);
        if(fromLockEngine)
        {
        	eventId = getEventIdByNativeId2(ctx,eventId, eventType);
         
        }
        
		// The record is read only for addressCount, which holds the group id for message types,
		// and nickName, which holds the number. The active check below uses both.
		Record contact = getEventById(ctx,eventType, eventId);
        ContentValues lockCV = new ContentValues();
        int updateCount = 0;
        switch (eventType) 
        {
         case 2:
         case 8:
             {
                 lockCV = new ContentValues();
                 lockCV.put("locked", (isLocked?1:0));
                 updateCount = ctx.getContentResolver().update(UriContract.Call2.contentUri,
                         lockCV, "_id = ? " ,
                         new String[] { "" + eventId });
             }
           break;
            case 1:
            case 10:
             {

                 //Lock an SMS event
                 lockCV = new ContentValues();
                 lockCV.put("locked", (isLocked?1:0));
                 updateCount = ctx.getContentResolver().update(UriContract.Sms.contentUri,
                         lockCV, "_id = ? " ,
                         new String[] { "" + eventId});
                 AppLog.logWarning("SmartChat:ProviderUtil", "updateCnt : "+updateCount);  
						
             }

                 break;
      
         case 3:
             {
                 lockCV = new ContentValues();
                 lockCV.put("locked", (isLocked?1:0));
                 updateCount = ctx.getContentResolver().update(UriContract.Mms.contentUri, lockCV,
                         "_id = ? ", new String[] { "" + eventId });
             }
            break;
          
         case 4:
             {
                 lockCV = new ContentValues();
                 lockCV.put("locked", (isLocked?1:0));
                 updateCount = ctx.getContentResolver().update(UriContract.Chat.contentUri, lockCV,
                         "_id = ? ", new String[] { "" + eventId });

             }
             break;
        // Long Chat == IM
         case 7:
         {
         	    lockCV = new ContentValues();
                 lockCV.put("locked", (isLocked?1:0));
                 updateCount = ctx.getContentResolver().update(UriContract.LongChat.contentUri, lockCV,
                         "_id = ? ", new String[] { "" + eventId });
         	
         }
         break;
        
            case 5:
                {
           	         lockCV = new ContentValues();
                     lockCV.put("locked", (isLocked?1:0));
                     updateCount = ctx.getContentResolver().update(UriContract.VoiceChat.contentUri, lockCV,
                             "_id = ? ", new String[] { "" + eventId });
              	
                         
                }
                break;

            default:
             break;

        }
        boolean isFlashMt = false;
        // Only the message branches of getEventById fill addressCount from group_id. Call and
        // voice chat records do not set it, so those take the number check.
        if(contact.addressCount > 0)
        {
         isFlashMt = TelephonyUtils.isGroupIdFromActiveGCdv(contact.addressCount);
        }
        else
        {
         isFlashMt = TelephonyUtils.isNumberFromActiveCdv(contact.nickName);
        }
        if ( isFlashMt)
        {
            broadcastDbUpdate( false, true, (contact.addressCount > 0), eventId,
                	        eventType, DbChangeType.UPDATE);
        }
        

     
    }
    public static void lockUnlock(Context ctx, int eventId, int eventType, boolean isLocked, boolean fromLockEngine)
    {
    	
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter lockUnlock : isLocked "+ isLocked);
        
      
        int nativeId = 0;
        // Native ids are looked up here only when the caller passed an app row id: message_id for
        // SMS and pdu_id for MMS. Other types keep nativeId 0.
        if (!fromLockEngine) 
        {
         
            switch (eventType) {
            case 1:
            case 10:
            {

                AppLog.logWarning("SmartChat:ProviderUtil", "lock Sms for sms id: " +
                        eventId);
                Cursor smsCursor = ctx.getContentResolver().query(UriContract.Sms.contentUri,
                            new String[] { "message_id" },
                            "_id = ?" , new String[] { ""+eventId },null);
				   AppLog.logWarning("SmartChat:ProviderUtil", "smsCursor : "+smsCursor);
                try {
                     
                        AppLog.logWarning("SmartChat:ProviderUtil", "smsCursor.getCount() : "+smsCursor.getCount());
                        if (null != smsCursor) {
                            if (smsCursor.getCount() > 0) {
                                smsCursor.moveToFirst();
                                nativeId = smsCursor
                                        .getInt(smsCursor
                                                .getColumnIndex("message_id"));
                            }
                        }
                    
                } finally {
                    if (smsCursor != null) {
                        smsCursor.close();
                    }
                }

            }

                break;
            case 3:
            {
                AppLog.logWarning("SmartChat:ProviderUtil", "lock Mms for mms id : " +
                        eventId);
         
                Cursor mmsCursor = ctx.getContentResolver().query(UriContract.Mms.contentUri,
                            new String[] { "pdu_id" },
                            "_id = ?" , new String[] { ""+eventId },null);
               
                try {
                    
                        AppLog.logWarning("SmartChat:ProviderUtil", "mmsCursor.getCount() : "+mmsCursor.getCount());
                        if (null != mmsCursor) {
                            if (mmsCursor.getCount() > 0) {
                                mmsCursor.moveToFirst();
                                nativeId = mmsCursor
                                        .getInt(mmsCursor
                                                .getColumnIndex("pdu_id"));
                            }
                        }
                    
                } finally {
                    if (mmsCursor != null) {
                        mmsCursor.close();
                    }
                }  

            }
                break;
            default:
             break;
            }
        }

        // Only SMS and MMS are locked in the native stores, while the app row is updated for every
        // type below.
        if ((eventType == 3)
            || (eventType == 1)
            || (eventType == 10)) 
        {
            updateNativeLock(ctx, eventType, nativeId, isLocked);
        }
        // The original eventId and flag are passed on, so updateLockUnlockToEvent does its own
        // native-to-app mapping when fromLockEngine is set.
        updateLockUnlockToEvent(ctx, eventId, eventType, isLocked, fromLockEngine);
    }

    /**
     * Sets the native locked flag. For SMS it sets the message itself plus every message that
     * MsgIdMapping links to it. For MMS it sets the single native MMS row. Other types are
     * ignored.
     */
    private static void updateNativeLock(Context ctx, int eventType, int nativeId, boolean isLocked)
    {
        ContentValues lockCV = new ContentValues();
        switch (eventType) {
        	case 1:
        	case 10:
        	{
					AppLog.logWarning("SmartChat:ProviderUtil", "lock Sms for sms id: " +
							nativeId);
                 //Lock an SMS event
                 lockCV = new ContentValues();
                 lockCV.put("locked", (isLocked?1:0));
                 int rowUpdateNativeLock = ctx.getContentResolver().update(Uri.parse("content://sms"),
                         lockCV, "_id = ?",
                         new String[] { "" + nativeId });
						 
		        

				// Each MsgIdMapping row whose msg_id is the native id gives a map_messageid, and
				// that native SMS is locked the same way. A message whose copies are split this
				// way is therefore locked as a whole.
				Cursor mapCursor = AppContext.getContext()
						.getContentResolver()
						.query(UriContract.MsgIdMapping.contentUri,
								null, "msg_id = ?",
								new String[] { "" + nativeId }, null);
				try {
					if (mapCursor != null && mapCursor.getCount() > 0) {
						while (mapCursor.moveToNext()) {
							String mappedMsgId = mapCursor.getString(mapCursor
									.getColumnIndex("map_messageid"));
							AppLog.logWarning(
									"SmartChat:ProviderUtil",
									"updateNativeApplicationsForLockUnlock mappedMsgId : "
											+ mappedMsgId);

							lockCV = new ContentValues();
							lockCV.put("locked", (isLocked ? 1
									: 0));
							rowUpdateNativeLock = ctx
									.getContentResolver()
									.update(Uri.parse("content://sms"),
											lockCV,
											"_id = ?",
											new String[] { "" + mappedMsgId });
							AppLog.logWarning(
									"SmartChat:ProviderUtil",
									"updateNativeApplicationsForLockUnlock rowUpdateNativeLock: "
											+ rowUpdateNativeLock);
						}
					}
				} finally {
					if (mapCursor != null) {
						mapCursor.close();
					}
				}
           
        	}    
        	break;
              
          case 3:
          {
              AppLog.logWarning("SmartChat:ProviderUtil", "lock Mms for mms id : " +
                      nativeId);
              lockCV = new ContentValues();
              lockCV.put("locked", (isLocked?1:0));
              // MMS has no mapping table here, so only the native row with this id is locked.
              ctx.getContentResolver().update(Uri.parse("content://mms"),
                      lockCV, "_id = ?",
                      new String[] { "" + nativeId });

           }
                   
         break;

          default:
         break;
   
        }   
    }




    public static int status = 0;


    /**
     * Method to get address id from the address contract based on the contact
     * id. If the contact id is not positive, the address is searched in the
     * user info contract by the E.164 form of the msisdn. In case these search
     * queries are not successful, this method returns -1.
     *
     * @param context   Application context of class calling this function.
     * @param msisdn    Phone number of the msisdn for which address id is
     *                  fetched.
     * @param contactId Contact id of contact for which address Id is fetched.
     * @return Returns address id in case of successful query, else returns -1.
     */
    public static int getAddressId(Context context, String msisdn, int contactId) {

        AppLog.logWarning(TAG, "Enter getAddressId for contactId: " + contactId + " msisdn : " + msisdn);

        // -1 is returned when contactId is 0 or less and msisdn is null, or when the lookup finds
        // no row.
        int addressId = -1;
        Cursor cursor = null;

        // smart chat contact
        if (contactId > 0) {

            // A positive contact id wins even when a number is also given. Only the first matching
            // address row is used.
            try {

                cursor = context.getContentResolver().query(UriContract.AddressContract.contentUri, null, "contact_id = ?",
                        new String[]{contactId + ""}, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        addressId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // unknown contact
        else if (msisdn != null) {

            AppLog.logWarning(TAG, "isGlobalPhoneNumber: " + PhoneNumberUtils.isGlobalPhoneNumber(msisdn));

            try {

                // The number is converted to its NgnPhoneNumber form because e164_number is stored
                // in that form by insertConversationEventToDB.
                String num = new NgnPhoneNumber(msisdn).getNumber();

                cursor = context.getContentResolver().query(UriContract.UserInfo.contentUri, null, "e164_number = ? ", new String[]{num}, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        addressId = cursor.getInt(cursor.getColumnIndexOrThrow("address_id"));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        AppLog.logWarning(TAG, "addressId : " + addressId);
        return addressId;
    }

    /**
     * Erases the events of the one-to-one conversation of the number (or else the contact), as
     * eraseGroupHistory does for a group: each event goes through deleteEventFromDB with its
     * native entry, locked events stay. The bulk update broadcast goes out when the number, or
     * else the contact, belongs to the active CDV.
     *
     * @param context   Application context of class calling this function.
     * @param contactId Contact Id of the chat event.
     * @param number    Smart Chat number for erase history on particular CDV
     *                  specific
     * @return The number of events deleted.
     */
    public static int eraseHistory(Context context, int contactId, String number) {
        AppLog.logWarning(TAG, "Enter eraseHistory for number: " + number + " contactId:  " + contactId);

        int delCount = 0;
        boolean cdvSpecific = false;

        // The number takes precedence over the contact id for the active check, while getAddressId
        // below prefers the contact id when it is positive.
        if (number != null) {
            cdvSpecific = TelephonyUtils.isNumberFromActiveCdv(number);
        } else if (contactId > 0) {
            cdvSpecific = TelephonyUtils.isContactIdFromActiveCdv(context, contactId);
        }

        // Goes from address to conversation, using the first conversation row with that
        // address_id, then walks the conversation's detail rows.
        int conversationId = getConversationIdForAddress(context, getAddressId(context, number, contactId));
        Cursor cursor = context.getContentResolver().query(UriContract.ConversationDetail.contentUri, null,
                "conversation_id = ?", new String[]{conversationId + ""}, null);
        try {
            // delCount adds up what deleteEventFromDB returns, so locked events, which return 0,
            // are not counted.
            while (cursor != null && cursor.moveToNext()) {
                delCount += deleteEventFromDB(context, contactId, number, cursor.getInt(cursor.getColumnIndex("event_id")),
                        cursor.getInt(cursor.getColumnIndex("event_type")), true, true);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A BULK change goes out with no_refresh, no group flag and -1 for event id and type, so
        // receivers reload the conversation as a whole.
        if (cdvSpecific) {
            broadcastDbUpdate(false, true, false, -1, -1, DbChangeType.BULK);
        }

        AppLog.logWarning(TAG, "Exit eraseHistory for delCount: " + delCount);

        return delCount;
    }

    /**
     * Method request for deleting event list item based on the event type and
     * the event id. Locked events are not deleted. Depending upon whether
     * user have chosen to delete the native entries or not, the native sms,
     * call or mms entry is deleted as well.
     *
     * @param context        Application context of class calling this function.
     * @param contactId      Contact Id of the event.
     * @param tempNumber     Phone number from which it originated.
     * @param eventId        Unique event id of the backend.
     * @param eventType      Type of the chat event that is call for the
     *                       delete/erase is called from.
     * @param eraseHistory   True : If user deletes the landing list completely
     *                       False : If user deletes the particular item only.
     * @param isUpdateNative Flag to check whether user has opt for deleting
     *                       native events as well.
     * @return deleteCount Returns count of number of rows deleted, 0 if the
     * event is locked.
     */
    public static int deleteEventFromDB(Context context, int contactId, String tempNumber, int eventId, int eventType,
                                        boolean eraseHistory, boolean isUpdateNative) {

        AppLog.logWarning(TAG, "Enter deleteEventFromDB for contactId: " + contactId + " tempNumber: " + tempNumber + " eventId: "
                + eventId + " eventType: " + eventType);
        AppLog.logWarning(TAG, "deleteEventFromDB for isEraseHistory: " + eraseHistory + " isUpdateNative: " + isUpdateNative);
        int isdeleted = 0;
        Cursor cursor = null;
        String whereBuffer = "_id = ?";
        boolean isLocked = false;

        // The number is converted to its NgnPhoneNumber form for the address lookup further down.
        String normalizedNumber = new NgnPhoneNumber(tempNumber).getNumber();
        // The first pass only reads the locked flag from the table that belongs to the type. A
        // missing row or an unlisted type leaves isLocked false.
        switch (eventType) {
            case 1:
            case 10: {
                try {
                    cursor = context.getContentResolver().query(UriContract.Sms.contentUri, null, whereBuffer,
                            new String[]{eventId + ""}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        isLocked = cursor.getInt(cursor.getColumnIndex("locked")) == 0 ? false : true;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            }

            case 2:
            case 8: {
                try {
                    cursor = context.getContentResolver().query(UriContract.Call2.contentUri, null, whereBuffer,
                            new String[]{eventId + ""}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        isLocked = cursor.getInt(cursor.getColumnIndex("locked")) == 0 ? false : true;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            }

            case 3: {
                try {
                    cursor = context.getContentResolver().query(UriContract.Mms.contentUri, null, whereBuffer,
                            new String[]{eventId + ""}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        isLocked = cursor.getInt(cursor.getColumnIndex("locked")) == 0 ? false : true;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            }
            case 4: {
                try {
                    cursor = context.getContentResolver().query(UriContract.Chat.contentUri, null, whereBuffer,
                            new String[]{eventId + ""}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        isLocked = cursor.getInt(cursor.getColumnIndex("locked")) == 0 ? false : true;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            }
            case 5: {

                try {
                    cursor = context.getContentResolver().query(UriContract.VoiceChat.contentUri, null, whereBuffer,
                            new String[]{eventId + ""}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        isLocked = cursor.getInt(cursor.getColumnIndex("locked")) == 0 ? false : true;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            }
            case 7: {

                try {
                    cursor = context.getContentResolver().query(UriContract.LongChat.contentUri, null, whereBuffer,
                            new String[]{eventId + ""}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        isLocked = cursor.getInt(cursor.getColumnIndex("locked")) == 0 ? false : true;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            }
        }

        AppLog.logWarning(TAG, "isEraseHistory: " + eraseHistory + " isLocked: " + isLocked);

        // The condition reduces to isLocked, so a locked event returns 0 whatever eraseHistory is,
        // and nothing native or local is removed.
        if (eraseHistory && isLocked || isLocked) {
            AppLog.logDebug(TAG, "Exit deleteEventFromDB isdeleted:" + isdeleted);
            return isdeleted;
        }

        if (isUpdateNative) {
            AppLog.logDebug(TAG, "isUpdateNative");
            /* We want to delete corresponding entries in the native db */

            // Get the native id based on the smartchat id
            int nativeId = getNativeIdFromSmartChatEventId(context, eventId, eventType);
            int pduid = nativeId;
            int smsid = nativeId;
            int eventid = nativeId;
            // Native copies exist here for SMS, calls and MMS only. Chat, voice chat and long chat
            // have no native deletion.
            switch (eventType) {
                case 1:
                case 10: {
                    AppLog.logWarning(TAG, "delete Sms for sms id: " + nativeId);

                    if (isUpdateNative) {
                        Uri uri = Uri.parse("content://sms");
                        uri = ContentUris.withAppendedId(uri, smsid);
                        context.getContentResolver().delete(uri, null, null);
                    }
                    break;
                }

                case 2:
                case 8: {
                    AppLog.logWarning(TAG, "delete call for call id: " + nativeId);
                    if (isUpdateNative) {
                        // Calls are deleted by the call log's _ID. The app stores that id in the
                        // call_id column, which the lookup above returned.
                        String where = CallLog.Calls._ID + " = ?";
                        context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, where, new String[]{eventid + ""});
                    }
                    break;
                }

                case 3: {
                    AppLog.logWarning(TAG, "delete Mms for pdu id: " + nativeId);
                    if (isUpdateNative) {
                        Uri uri = Uri.parse("content://mms");
                        uri = ContentUris.withAppendedId(uri, pduid);
                        context.getContentResolver().delete(uri, null, null);
                    }
                    break;
                }
            }
        }

        // Conversation details are removed before the event row. For a long chat,
        // deleteConversationDetail reads the row's _data path to delete the file, so the row must
        // still exist at that point.
        int addressId = getAddressId(context, normalizedNumber, contactId);
        deleteConversationDetail(context, addressId, eventId, eventType);

        AppLog.logDebug(TAG, "deleteEventFromDB eventType:" + eventType);

        // The return value is the provider's delete count for the app row, and 0 for types not
        // listed.
        switch (eventType) {
            case 1:
            case 10: {
                AppLog.logDebug(TAG, "deleteEventFromDB SMS before delete:" + eventType);
                isdeleted = context.getContentResolver().delete(UriContract.Sms.contentUri, whereBuffer,
                        new String[]{eventId + ""});
                break;
            }
            case 2:
            case 8: {
                isdeleted = context.getContentResolver().delete(UriContract.Call2.contentUri, whereBuffer,
                        new String[]{eventId + ""});
                break;
            }

            case 3: {
                isdeleted = context.getContentResolver().delete(UriContract.Mms.contentUri, whereBuffer,
                        new String[]{eventId + ""});
                break;
            }

            case 4: {
                isdeleted = context.getContentResolver().delete(UriContract.Chat.contentUri, whereBuffer,
                        new String[]{eventId + ""});
                break;
            }

            case 5: {
                isdeleted = context.getContentResolver().delete(UriContract.VoiceChat.contentUri, whereBuffer,
                        new String[]{eventId + ""});
                break;
            }

            case 7: {

                isdeleted = context.getContentResolver().delete(UriContract.LongChat.contentUri, whereBuffer,
                        new String[]{eventId + ""});
                break;
            }
        }

        AppLog.logDebug(TAG, "Exit deleteEventFromDB isdeleted:" + isdeleted);
        return isdeleted;
    }

    // Removes the conversation details of the event, deletes the file of a long chat event
    // and updates the affected conversations.
    public static void deleteConversationDetail(Context context, int addressId, int eventId, int eventType) {

        AppLog.logDebug(TAG, "Enter deleteConversationDetail");
        Cursor cursor = null;

        // Users of the removed details are collected so that any multi-contact conversation can be
        // refreshed from those users' remaining events further down.
        HashSet<Integer> userInfoIds = new HashSet<Integer>();
        try {
            cursor = context.getContentResolver().query(UriContract.ConversationDetail.contentUri, null,
                    "event_id = ? AND event_type = ? ",
                    new String[]{eventId + "", eventType + ""}, null);
            if (cursor != null && cursor.getCount() > 0) {
                Set<Integer> conversationIds = new HashSet<Integer>();
                while (cursor.moveToNext()) {
                    int conv_id = cursor.getInt(cursor.getColumnIndex("conversation_id"));
                    int userId = cursor.getInt(cursor.getColumnIndex("user_id"));
                    userInfoIds.add(userId);
                    conversationIds.add(conv_id);
                    int cDetailId = cursor.getInt(cursor.getColumnIndex("_id"));

                    // For a long chat, the file named in the event row's _data is deleted from
                    // disk before the detail row goes. A null path skips this step.
                    if (cursor.getInt(cursor.getColumnIndex("event_type")) == 7) {
                        Uri uri_modified = UriContract.LongChat.contentUri;
                        final String[] PROJECTION = new String[]{"_data"};
                        StringBuilder whereBuffer = new StringBuilder();
                        String selection = "_id= ?";
                        whereBuffer.append(selection);
                        AppLog.logInfo(TAG, " whereBuffer : " + whereBuffer);

                        Cursor chatCursor = context.getContentResolver().query(uri_modified, PROJECTION, selection, new String[]{eventId + ""}, null);
                        chatCursor.moveToNext();
                        AppLog.logInfo(TAG, " chatCursor : " + chatCursor);
                        String path = chatCursor.getString(chatCursor.getColumnIndex("_data"));
                        chatCursor.close();
                        AppLog.logInfo(TAG, " filePath : " + path);
                        if (path != null) {
                            File file = new File(path);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }

                    // Each detail row is deleted by its own _id while its conversation id is kept
                    // in conversationIds.
                    context.getContentResolver().delete(UriContract.ConversationDetail.contentUri,
                            "_id = ?",
                            new String[]{cDetailId + ""});
                }
                // Each affected conversation is refreshed from its newest remaining detail, or
                // deleted when none is left.
                ProviderUtil.updateConversations2(context, conversationIds);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Update the ambiguous conversation for the address (if any ambigous
        // conv exist)
        AppLog.logDebug(TAG, "Update ambiguous conversation for the address if any exists");
        // Multi-contact conversations are found by address_id -1 and group_id -1. For example, a
        // row with multi_con_addrs "3,5" and addressId 5 is refreshed for the collected users.
        cursor = AppContext.getContext().getContentResolver().query(UriContract.Conversations.contentUri, null,
                "address_id = -1 AND group_id = -1",
                null, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int convId = cursor.getInt(cursor.getColumnIndex("_id"));
                    String multi_con_addrs = cursor.getString(cursor.getColumnIndex("multi_con_addrs"));
                    String[] addresses = multi_con_addrs.split(",");

                    for (String addr : addresses) {
                        if (Integer.valueOf(addr).intValue() == addressId) {
                            updateAmbiguousConversations(context, convId, userInfoIds);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void updateAmbiguousConversations(Context context, int conversationId, HashSet<Integer> userInfoIds) {

        AppLog.logWarning(TAG, "Enter updateAmbiguousConversations for conversationId : " + conversationId);
        // The selection is built as "user_id = 11 OR user_id = 12" from the collected ids, with
        // the values written into the text rather than passed as arguments.
        StringBuffer buffer = new StringBuffer();
        Iterator<Integer> it = userInfoIds.iterator();

        while (it.hasNext()) {
            int userId = it.next();
            if (buffer.length() > 0) {
                buffer.append(" OR ");
            }
            buffer.append("user_id").append(" = ").append(userId);
        }
        Cursor cursor = null;
        try {
            // Any remaining detail of those users keeps the conversation. Otherwise it is deleted,
            // as in the else branch.
            cursor = context.getContentResolver().query(UriContract.ConversationDetail.contentUri, null, buffer.toString(), null, null);
            if (cursor != null && cursor.getCount() > 0) {
                AppLog.logDebug(TAG, "Conversation detail is present for conversation");

                it = userInfoIds.iterator();
                while (it.hasNext()) {

                    int userId = it.next();
                    ConversationEvent updateObject = null;
                    // Only the first user from the HashSet iteration is used, because the loop
                    // breaks after one update. Its newest event becomes the conversation's
                    // snippet.
                    updateObject = ProviderUtil.getLastConversationForUser(context, userId);

                    ContentValues values = new ContentValues();
                    // getLastConversationForUser returns the event type in direction and the
                    // direction in state, so the columns are filled in that crossed order.
                    values.put("event_type", updateObject.direction);
                    values.put("timestamp", updateObject.timestamp);
                    values.put("snippet", updateObject.label);
                    values.put("attachment_type", updateObject.reason);
                    values.put("event_direction", updateObject.state);
                    context.getContentResolver().update(UriContract.Conversations.contentUri, values, "_id = ?", new String[]{conversationId + ""});
                    break;
                }

            } else {
                // remove it from the smartChat Conversations list if no detail
                // exists
                AppLog.logDebug(TAG, "Delete conversation if no reference of conversation in Conversation detail");
                context.getContentResolver().delete(UriContract.Conversations.contentUri, "_id = ?", new String[]{conversationId + ""});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Updates each conversation that still has conversation details and
     * deletes the others.
     *
     * @param context
     * @param conversationIds
     */
    public static void updateConversations2(Context context, Set<Integer> conversationIds) {
        AppLog.logDebug(TAG, "Enter updateConversations(Set<Integer> conversationIds)");

        // Each id gets its own query, and the finally block closes that cursor before the next id
        // is processed.
        Iterator<Integer> i = conversationIds.iterator();
        Cursor cursor = null;
        while (i.hasNext()) {
            int convId = i.next();
            AppLog.logWarning(TAG, "convId: " + convId);
            try {
                cursor = context.getContentResolver().query(UriContract.ConversationDetail.contentUri, null,
                        "conversation_id = ?",
                        new String[]{convId + ""}, null);

                // updateConversation queries the details again and takes the newest one. This
                // count only decides between refreshing and deleting.
                if (cursor != null && cursor.getCount() > 0) {
                    AppLog.logInfo(TAG, "Conversation detail is present for conversation");
                    AppLog.logInfo(TAG, "Calling updateConversation");
                    updateConversation(context, convId);
                } else {
                    // remove it from the smartChat Conversations list if no
                    // detail exists
                    AppLog.logInfo(TAG, "Delete conversation if no reference of conversation in Conversation detail");
                    context.getContentResolver().delete(UriContract.Conversations.contentUri, "_id = ?", new String[]{convId + ""});
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public static int getConversationIdForAddress(Context context, int addressId) {
        AppLog.logWarning(TAG, "Enter getConversationIdForAddress addressId: " + addressId);
        Cursor cursor = null;
        int conversationId = -1;
        try {
            // Only the first conversation row with this address_id is returned, and -1 when there
            // is none.
            cursor = context.getContentResolver().query(UriContract.Conversations.contentUri, new String[]{"_id"}, "address_id = ?", new String[]{addressId + ""}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                conversationId = cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        AppLog.logWarning(TAG, "conversationId: " + conversationId);
        return conversationId;
    }



    public static void updateConversation(Context context, int conversationId) {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter updateConversation on conversationId : " + conversationId);
        // Sorting details by timestamp DESC makes the first row the newest event, and that event
        // sets the summary.
        Cursor detailCursor = context.getContentResolver().query(UriContract.ConversationDetail.contentUri, null, "conversation_id = ?", new String[]{"" + conversationId}, "timestamp DESC");
        try {
            if (detailCursor == null || detailCursor.getCount() <= 0) {
                AppLog.logDebug("SmartChat:ProviderUtil", "No conversation detail, delete entire conversation");
                context.getContentResolver().delete(UriContract.Conversations.contentUri, "_id = ?", new String[]{"" + conversationId});
                return;
            }
            AppLog.logDebug("SmartChat:ProviderUtil", "Update conversation");
            detailCursor.moveToNext();
            // Types 4, 3, 7 and 1/10 read their own table. For any other type, such as calls,
            // event_type becomes -1, timestamp -1 and the snippet empty.
            int eventType = detailCursor.getInt(detailCursor.getColumnIndex("event_type"));
            int direction = 0;
            int attachmentType = 0;
            int resultType = -1;
            long timestamp = -1L;
            String snippet = "";
            // A looked-up row whose timestamp is -1 or less is ignored and the defaults are kept.
            if (eventType != 1 && eventType != 10) {
                if (eventType == 4) {
                    int eventId = detailCursor.getInt(detailCursor.getColumnIndex("event_id"));
                    Cursor chatCursor = context.getContentResolver().query(UriContract.Chat.contentUri, new String[]{"timestamp", "chat_type", "chat_text"}, "_id = ?", new String[]{eventId + ""}, "timestamp DESC");
                    if (chatCursor != null) {
                        try {
                            if (chatCursor.getCount() > 0) {
                                chatCursor.moveToNext();
                                long chatTimestamp = chatCursor.getLong(chatCursor.getColumnIndex("timestamp"));
                                if (-1L < chatTimestamp) {
                                    snippet = chatCursor.getString(chatCursor.getColumnIndex("chat_text"));
                                    direction = chatCursor.getInt(chatCursor.getColumnIndex("chat_type")) == 1 ? 1 : 2;
                                    resultType = eventType;
                                    timestamp = chatTimestamp;
                                }
                            }
                        } finally {
                            chatCursor.close();
                        }
                    }
                } else if (eventType == 3) {
                    int eventId = detailCursor.getInt(detailCursor.getColumnIndex("event_id"));
                    Cursor mmsCursor = context.getContentResolver().query(UriContract.Mms.contentUri, new String[]{"timestamp", "mms_sub", "mms_text", "mms_type", "attachment_ct"}, "_id = ?", new String[]{eventId + ""}, "timestamp DESC");
                    if (mmsCursor != null) {
                        try {
                            if (mmsCursor.getCount() > 0) {
                                mmsCursor.moveToNext();
                                long mmsTimestamp = mmsCursor.getLong(mmsCursor.getColumnIndex("timestamp"));
                                if (-1L < mmsTimestamp) {
                                    String subject = mmsCursor.getString(mmsCursor.getColumnIndex("mms_sub"));
                                    String text = mmsCursor.getString(mmsCursor.getColumnIndex("mms_text"));
                                    // For MMS the subject is preferred. For example, an empty
                                    // subject with text "hi" gives the snippet "hi".
                                    snippet = subject == null || subject.isEmpty() ? text : subject;
                                    attachmentType = AttachmentInfo.getAttachmentType(mmsCursor.getString(mmsCursor.getColumnIndex("attachment_ct")));
                                    direction = mmsCursor.getInt(mmsCursor.getColumnIndex("mms_type")) == 1 ? 1 : 2;
                                    resultType = eventType;
                                    timestamp = mmsTimestamp;
                                }
                            }
                        } finally {
                            mmsCursor.close();
                        }
                    }
                } else if (eventType == 7) {
                    int eventId = detailCursor.getInt(detailCursor.getColumnIndex("event_id"));
                    Cursor longChatCursor = context.getContentResolver().query(UriContract.LongChat.contentUri, new String[]{"timestamp", "chat_type", "content_type", "chat_text"}, "_id = ?", new String[]{eventId + ""}, "timestamp DESC");
                    if (longChatCursor != null) {
                        try {
                            if (longChatCursor.getCount() > 0) {
                                longChatCursor.moveToNext();
                                long longChatTimestamp = longChatCursor.getLong(longChatCursor.getColumnIndex("timestamp"));
                                if (-1L < longChatTimestamp) {
                                    snippet = longChatCursor.getString(longChatCursor.getColumnIndex("chat_text"));
                                    direction = longChatCursor.getInt(longChatCursor.getColumnIndex("chat_type")) == 1 ? 1 : 2;
                                    attachmentType = AttachmentInfo.getAttachmentType(longChatCursor.getString(longChatCursor.getColumnIndex("content_type")));
                                    resultType = eventType;
                                    timestamp = longChatTimestamp;
                                }
                            }
                        } finally {
                            longChatCursor.close();
                        }
                    }
                }
            } else {
                int eventId = detailCursor.getInt(detailCursor.getColumnIndex("event_id"));
                Cursor smsCursor = context.getContentResolver().query(UriContract.Sms.contentUri, new String[]{"timestamp", "sms_text", "sms_type"}, "_id = ?", new String[]{eventId + ""}, "timestamp DESC");
                if (smsCursor != null) {
                    try {
                        if (smsCursor.getCount() > 0) {
                            smsCursor.moveToNext();
                            long smsTimestamp = smsCursor.getLong(smsCursor.getColumnIndex("timestamp"));
                            if (-1L < smsTimestamp) {
                                snippet = smsCursor.getString(smsCursor.getColumnIndex("sms_text"));
                                direction = smsCursor.getInt(smsCursor.getColumnIndex("sms_type")) == 1 ? 1 : 2;
                                resultType = eventType;
                                timestamp = smsTimestamp;
                            }
                        }
                    } finally {
                        smsCursor.close();
                    }
                }
            }
            // The conversation row is overwritten with whatever was found, including the default
            // values when the newest detail's event row is missing.
            ContentValues contentValues = new ContentValues();
            contentValues.put("attachment_type", Integer.valueOf(attachmentType));
            contentValues.put("event_type", Integer.valueOf(resultType));
            contentValues.put("timestamp", Long.valueOf(timestamp));
            contentValues.put("snippet", snippet);
            contentValues.put("event_direction", Integer.valueOf(direction));
            context.getContentResolver().update(UriContract.Conversations.contentUri, contentValues, "_id = ?", new String[]{"" + conversationId});
        } finally {
            if (detailCursor != null) {
                detailCursor.close();
            }
        }
    }

    /**
     * Builds the summary of a user's newest event the same way updateConversation does, but keyed
     * by user_id. It returns reason as attachment type, state as direction, direction as event
     * type, label as snippet and timestamp. With no details every field keeps its initial value.
     */
    public static com.selnevan.ello.ngn.model.ConversationEvent getLastConversationForUser(Context context, int userId) {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter getLastConversationForUser : " + userId);
        com.selnevan.ello.ngn.model.ConversationEvent conversationEvent = new com.selnevan.ello.ngn.model.ConversationEvent();
        Cursor detailCursor = context.getContentResolver().query(UriContract.ConversationDetail.contentUri, null, "user_id = ?", new String[]{"" + userId}, "timestamp DESC");
        if (detailCursor != null) {
            try {
                if (detailCursor.getCount() > 0) {
                    AppLog.logDebug("SmartChat:ProviderUtil", "Update conversation");
                    detailCursor.moveToNext();
                    int eventType = detailCursor.getInt(detailCursor.getColumnIndex("event_type"));
                    int direction = 0;
                    int attachmentType = 0;
                    int resultType = -1;
                    long timestamp = -1L;
                    String snippet = "";
                    if (eventType != 1 && eventType != 10) {
                        if (eventType == 4) {
                            int eventId = detailCursor.getInt(detailCursor.getColumnIndex("event_id"));
                            AppLog.logDebug("SmartChat:ProviderUtil", "getLastConversationForUser CHAT");
                            Cursor chatCursor = context.getContentResolver().query(UriContract.Chat.contentUri, new String[]{"timestamp", "chat_type", "chat_text"}, "_id = ?", new String[]{eventId + ""}, "timestamp DESC");
                            if (chatCursor != null) {
                                try {
                                    if (chatCursor.getCount() > 0) {
                                        chatCursor.moveToNext();
                                        long chatTimestamp = chatCursor.getLong(chatCursor.getColumnIndex("timestamp"));
                                        if (-1L < chatTimestamp) {
                                            snippet = chatCursor.getString(chatCursor.getColumnIndex("chat_text"));
                                            direction = chatCursor.getInt(chatCursor.getColumnIndex("chat_type")) == 1 ? 1 : 2;
                                            resultType = eventType;
                                            timestamp = chatTimestamp;
                                        }
                                    }
                                } finally {
                                    chatCursor.close();
                                }
                            }
                        } else if (eventType == 3) {
                            int eventId = detailCursor.getInt(detailCursor.getColumnIndex("event_id"));
                            AppLog.logDebug("SmartChat:ProviderUtil", "getLastConversationForUser MMS");
                            Cursor mmsCursor = context.getContentResolver().query(UriContract.Mms.contentUri, new String[]{"timestamp", "mms_sub", "mms_text", "mms_type", "attachment_ct"}, "_id = ?", new String[]{eventId + ""}, "timestamp DESC");
                            if (mmsCursor != null) {
                                try {
                                    if (mmsCursor.getCount() > 0) {
                                        mmsCursor.moveToNext();
                                        long mmsTimestamp = mmsCursor.getLong(mmsCursor.getColumnIndex("timestamp"));
                                        if (-1L < mmsTimestamp) {
                                            String subject = mmsCursor.getString(mmsCursor.getColumnIndex("mms_sub"));
                                            String text = mmsCursor.getString(mmsCursor.getColumnIndex("mms_text"));
                                            snippet = subject == null || subject.isEmpty() ? text : subject;
                                            attachmentType = AttachmentInfo.getAttachmentType(mmsCursor.getString(mmsCursor.getColumnIndex("attachment_ct")));
                                            direction = mmsCursor.getInt(mmsCursor.getColumnIndex("mms_type")) == 1 ? 1 : 2;
                                            resultType = eventType;
                                            timestamp = mmsTimestamp;
                                        }
                                    }
                                } finally {
                                    mmsCursor.close();
                                }
                            }
                        } else if (eventType == 7) {
                            int eventId = detailCursor.getInt(detailCursor.getColumnIndex("event_id"));
                            AppLog.logDebug("SmartChat:ProviderUtil", "getLastConversationForUser LONG CHAT");
                            Cursor longChatCursor = context.getContentResolver().query(UriContract.LongChat.contentUri, new String[]{"timestamp", "chat_type", "chat_text", "content_type"}, "_id = ?", new String[]{eventId + ""}, "timestamp DESC");
                            if (longChatCursor != null) {
                                try {
                                    if (longChatCursor.getCount() > 0) {
                                        longChatCursor.moveToNext();
                                        long longChatTimestamp = longChatCursor.getLong(longChatCursor.getColumnIndex("timestamp"));
                                        if (-1L < longChatTimestamp) {
                                            snippet = longChatCursor.getString(longChatCursor.getColumnIndex("chat_text"));
                                            direction = longChatCursor.getInt(longChatCursor.getColumnIndex("chat_type")) == 1 ? 1 : 2;
                                            attachmentType = AttachmentInfo.getAttachmentType(longChatCursor.getString(longChatCursor.getColumnIndex("content_type")));
                                            resultType = eventType;
                                            timestamp = longChatTimestamp;
                                        }
                                    }
                                } finally {
                                    longChatCursor.close();
                                }
                            }
                        }
                    } else {
                        AppLog.logDebug("SmartChat:ProviderUtil", "getLastConversationForUser SMS");
                        int eventId = detailCursor.getInt(detailCursor.getColumnIndex("event_id"));
                        Cursor smsCursor = context.getContentResolver().query(UriContract.Sms.contentUri, new String[]{"timestamp", "sms_text", "sms_type"}, "_id = ?", new String[]{eventId + ""}, "timestamp DESC");
                        if (smsCursor != null) {
                            try {
                                if (smsCursor.getCount() > 0) {
                                    smsCursor.moveToNext();
                                    long smsTimestamp = smsCursor.getLong(smsCursor.getColumnIndex("timestamp"));
                                    if (-1L < smsTimestamp) {
                                        snippet = smsCursor.getString(smsCursor.getColumnIndex("sms_text"));
                                        direction = smsCursor.getInt(smsCursor.getColumnIndex("sms_type")) == 1 ? 1 : 2;
                                        resultType = eventType;
                                        timestamp = smsTimestamp;
                                    }
                                }
                            } finally {
                                smsCursor.close();
                            }
                        }
                    }
                    // The crossed field use, direction holding the type and state holding the
                    // direction, matches how callers copy these fields into the Conversations
                    // columns.
                    conversationEvent.reason = attachmentType;
                    conversationEvent.state = direction;
                    conversationEvent.direction = resultType;
                    conversationEvent.label = snippet;
                    conversationEvent.timestamp = timestamp;
                }
            } finally {
                detailCursor.close();
            }
        }
        return conversationEvent;
    }

    public static com.selnevan.ello.ngn.model.ConversationEvent updateConversationForGroup(Context context, int groupId) {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter updateConversationForGroup : " + groupId);
        com.selnevan.ello.ngn.model.ConversationEvent lastConversationForGroup = getLastConversationForGroup(context, groupId);
        // A timestamp of 0 means getLastConversationForGroup found no event in any of the four
        // tables, and then every conversation row of the group is deleted.
        if (lastConversationForGroup.timestamp > 0L) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("attachment_type", Integer.valueOf(lastConversationForGroup.reason));
            // getLastConversationForGroup always sets direction to 1, so event_type receives 1
            // here. The chosen event type is kept in duration.
            contentValues.put("event_type", Integer.valueOf(lastConversationForGroup.direction));
            contentValues.put("timestamp", Long.valueOf(lastConversationForGroup.timestamp));
            contentValues.put("snippet", lastConversationForGroup.label);
            contentValues.put("event_direction", Integer.valueOf(lastConversationForGroup.state));
            context.getContentResolver().update(UriContract.Conversations.contentUri, contentValues, "group_id = ?", new String[]{"" + groupId});
        } else {
            context.getContentResolver().delete(UriContract.Conversations.contentUri, "group_id = ?", new String[]{"" + groupId});
        }
        return lastConversationForGroup;
    }

    // Picks the newest event of the group across chat, long chat, MMS and SMS.
    public static com.selnevan.ello.ngn.model.ConversationEvent getLastConversationForGroup(Context context, int groupId) {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter getLastConversationForGroup : " + groupId);
        com.selnevan.ello.ngn.model.ConversationEvent conversationEvent = new com.selnevan.ello.ngn.model.ConversationEvent();
        String snippet = "";
        int attachmentType = 0;
        int direction = 0;
        int eventType = 0;
        long latestTimestamp = 0L;
        // Each of the four queries takes the newest row of its table, and a later table wins only
        // when strictly newer. For example, chat at 500, MMS at 500 and SMS at 700 give SMS, and a
        // tie between chat and MMS keeps the chat.
        Cursor chatCursor = context.getContentResolver().query(UriContract.Chat.contentUri, null, "group_id = ?", new String[]{"" + groupId}, "timestamp DESC");
        if (chatCursor != null) {
            try {
                if (chatCursor.getCount() > 0) {
                    chatCursor.moveToNext();
                    long chatTimestamp = chatCursor.getLong(chatCursor.getColumnIndex("timestamp"));
                    if (latestTimestamp < chatTimestamp) {
                        snippet = chatCursor.getString(chatCursor.getColumnIndex("chat_text"));
                        eventType = 4;
                        direction = chatCursor.getInt(chatCursor.getColumnIndex("chat_type")) == 1 ? 1 : 2;
                        latestTimestamp = chatTimestamp;
                    }
                }
            } finally {
                chatCursor.close();
            }
        }
        Cursor longChatCursor = context.getContentResolver().query(UriContract.LongChat.contentUri, null, "group_id = ?", new String[]{"" + groupId}, "timestamp DESC");
        if (longChatCursor != null) {
            try {
                if (longChatCursor.getCount() > 0) {
                    longChatCursor.moveToNext();
                    long longChatTimestamp = longChatCursor.getLong(longChatCursor.getColumnIndex("timestamp"));
                    if (latestTimestamp < longChatTimestamp) {
                        snippet = longChatCursor.getString(longChatCursor.getColumnIndex("chat_text"));
                        direction = longChatCursor.getInt(longChatCursor.getColumnIndex("chat_type")) == 1 ? 1 : 2;
                        attachmentType = AttachmentInfo.getAttachmentType(longChatCursor.getString(longChatCursor.getColumnIndex("content_type")));
                        eventType = 7;
                        latestTimestamp = longChatTimestamp;
                    }
                }
            } finally {
                longChatCursor.close();
            }
        }
        Cursor mmsCursor = context.getContentResolver().query(UriContract.Mms.contentUri, null, "group_id = ?", new String[]{"" + groupId}, "timestamp DESC");
        if (mmsCursor != null) {
            try {
                if (mmsCursor.getCount() > 0) {
                    mmsCursor.moveToNext();
                    long mmsTimestamp = mmsCursor.getLong(mmsCursor.getColumnIndex("timestamp"));
                    if (latestTimestamp < mmsTimestamp) {
                        // Unlike updateConversation, the group summary uses mms_text and not the
                        // subject.
                        snippet = mmsCursor.getString(mmsCursor.getColumnIndex("mms_text"));
                        direction = mmsCursor.getInt(mmsCursor.getColumnIndex("mms_type")) == 1 ? 1 : 2;
                        attachmentType = AttachmentInfo.getAttachmentType(mmsCursor.getString(mmsCursor.getColumnIndex("attachment_ct")));
                        eventType = 3;
                        latestTimestamp = mmsTimestamp;
                    }
                }
            } finally {
                mmsCursor.close();
            }
        }
        Cursor smsCursor = context.getContentResolver().query(UriContract.Sms.contentUri, null, "group_id = ?", new String[]{"" + groupId}, "timestamp DESC");
        if (smsCursor != null) {
            try {
                if (smsCursor.getCount() > 0) {
                    smsCursor.moveToNext();
                    long smsTimestamp = smsCursor.getLong(smsCursor.getColumnIndex("timestamp"));
                    if (latestTimestamp < smsTimestamp) {
                        snippet = smsCursor.getString(smsCursor.getColumnIndex("sms_text"));
                        direction = smsCursor.getInt(smsCursor.getColumnIndex("sms_type")) == 1 ? 1 : 2;
                        // The SMS type is 10 for path 2 and 1 otherwise, the same split
                        // insertSmsEventToDB uses.
                        eventType = smsCursor.getInt(smsCursor.getColumnIndex("sms_path")) == 2 ? 10 : 1;
                        latestTimestamp = smsTimestamp;
                    }
                }
            } finally {
                smsCursor.close();
            }
        }
        conversationEvent.reason = attachmentType;
        conversationEvent.state = direction;
        // direction is fixed at 1 and duration holds the winning type (4, 7, 3, 1 or 10), while
        // latestTimestamp stays 0 when the group has no events.
        conversationEvent.direction = 1;
        conversationEvent.duration = eventType;
        conversationEvent.label = snippet;
        conversationEvent.timestamp = latestTimestamp;
        return conversationEvent;
    }

    /**
     * Delegates to the messaging service with the numbers and thread id. The group id is only
     * logged.
     */
    public static ArrayList<ContactRecord> getGroupConversationDetail(int groupId, ArrayList<NgnPhoneNumber> numbers, int threadId) {
        AppLog.logDebug("SmartChat:ProviderUtil", "Enter getGroupConversationDetail : groupId : " + groupId + " number.size() : " + numbers.size() + " threadId : " + threadId);
        AppLog.logDebug("SmartChat:ProviderUtil", "Kit-Kat and Above read group conversation detail from Native DB");
        return Engine.initPlugins().getMessagingService().getGroupConversationDetail(numbers, threadId);
    }

    /**
     * Delegates the one-to-one conversation read to the messaging service.
     */
    public static ArrayList<ContactRecord> getConversationDetail(int contactId, NgnPhoneNumber number, int threadId) {
        AppLog.logDebug("SmartChat:ProviderUtil", "Enter getConversationDetail : contactId : " + contactId + " number : " + number + " threadId : " + threadId);
        return Engine.initPlugins().getMessagingService().getConversationDetail(contactId, number, threadId);
    }

    /**
     * Delegates the recent-conversations list to the messaging service.
     */
    public static List<Contact> getRecentConversations() {
        AppLog.logDebug("SmartChat:ProviderUtil", "Enter getRecentConversations");
        return Engine.initPlugins().getMessagingService().getRecentConversations();
    }

	private static String UNKNOWN_MSISDN = "unknown ssid";

	/**
	 * Looks up the contact's addresses, then their user info rows, and picks a number. With
	 * isDefaultMessagingNumber it takes the first row flagged is_default_msg_num 1, otherwise the
	 * first row. The break leaves only the inner loop, so a later address that also yields a
	 * number replaces an earlier one. It returns null when nothing qualifies.
	 */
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
										number = userInfoCursor
												.getString(userInfoCursor
														.getColumnIndex("number"));
										break;
									}
								} else {
									number = userInfoCursor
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

	/**
	 * Marks one of the contact's numbers as the default for messaging or for calls. Across all
	 * addresses of the contact, rows whose number equals the given text exactly get the chosen
	 * flag 1 and all others get 0. For example, numbers A and B with B chosen end as A=0, B=1. A
	 * null number changes nothing.
	 */
	public static void updateDefaultNumberForContact(Context context,
			String number, int contactId, boolean isDefaultMessagingNumber) {
		AppLog.logWarning(TAG,
				"Enter updateDefaultNumberForContact number:" + number
						+ " & contactId: " + contactId
						+ " isDefaultMessagingNumber : "
						+ isDefaultMessagingNumber);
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
									String tempnum = userInfoCursor
											.getString(userInfoCursor
													.getColumnIndex("number"));

									AppLog.logWarning(TAG, "tempnum :"
											+ tempnum);
									int userInfoId = userInfoCursor
											.getInt(userInfoCursor
													.getColumnIndex("_id"));

									ContentValues defaultNumUpdateValues = new ContentValues();

									// The comparison is an exact string match on the stored number
									// column, so a differently formatted copy of the same number
									// is cleared.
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

	/**
	 * Clears the chosen default flag on every user info row of the contact's first address. When
	 * the contact has no address, nothing is changed.
	 */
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

				addressCursor.moveToNext();

				addressId = addressCursor.getInt(addressCursor
						.getColumnIndex("_id"));

			}
		} finally {
			if (addressCursor != null) {
				addressCursor.close();
			}
		}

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

	/**
	 * Marks one member's delivery as confirmed for a group message. Four passes use the chat, long
	 * chat, MMS PDU and SMS selections from UriContract.GroupDeliveryStatus, each taking fromUri
	 * and messageId as its two arguments. A pass that finds a member sets delivery_status 1 for
	 * that member and message and broadcasts when a row changed. All four passes always run.
	 */
	public static void updateGroupDeliveryMessageStatus(Context context,
			String messageId, String fromUri) {
		AppLog.logWarning(TAG,
				"Enter updateGroupDeliveryMessageStatus messageId : "
						+ messageId + " and fromUri : " + fromUri);

		Cursor cursor1 = context.getContentResolver().query(
				UriContract.GroupMembers.contentUri,
				new String[] { "_id" },
				UriContract.GroupDeliveryStatus.chatMessageSelection,
				new String[] { "" + fromUri, "" + messageId }, null);

		try {
			if (cursor1 != null && cursor1.getCount() > 0) {
				// Only the first member row that the selection returns is used in each pass.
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

		// A status of 1 is not written over a stored 4 or 5, so a late status-1 report cannot undo
		// a later one. For example, stored 4 with new 1 returns with no change, while stored 2
		// with new 1 saves 1 and the retry count.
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

		// Only rows with chat_type 1, which insertChatEventToDB treats as outgoing, are updated.
		// The refresh is sent only when at least one row changed.
		int retVal = context.getContentResolver().update(
				UriContract.Chat.contentUri,
				chatValues,
				"message_id = ? AND chat_type = ?",
				new String[] {
						messageId,
						"1" });
		
		if (retVal > 0) {
			// false makes getChatMessageInfo read the Chat table. The broadcast goes out only when
			// that message's view is active.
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

	/**
	 * Records that a delivery or displayed notification was handled for an incoming or outgoing
	 * chat. isDelivered picks delivery_sent, otherwise displayed_sent, and all Chat rows with the
	 * message id get the value.
	 */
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

		// This works the same way as updateChatMessageStatus but for LongChat. It has no chat_type
		// filter, and the broadcast check below runs whatever the update count.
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

		context.getContentResolver().update(
				UriContract.LongChat.contentUri,
				longchatValues,
				"message_id = ?",
				new String[] { chatMessageId });

		// true makes getChatMessageInfo read the LongChat table, so the row id and group flag come
		// from the long chat row.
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

		// Stores an MMS once and links it to its conversation. eventMms.msgType fills pdu_id,
		// readReport fills group_id and messageId fills number, as insertMmsEvent shows. A PDU
		// already stored for the number only has its status refreshed. Otherwise the read flag is
		// set, the row inserted, the conversation updated, then a notification or native read
		// update, a broadcast and the history entry follow.
		String msisdn = normalizePhoneNumber(number);
		int eventId = -1;

		// For example, pdu 42 already stored for the number with status 5 and arriving again with
		// status 5 returns without change. If it arrives with status 6, updateMmsEvent applies the
		// change, and no second row is ever inserted.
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
			// readReport is the group id, so a positive value selects the group checks and
			// otherwise the checks run on messageId, which holds the number.
			isGroup = TelephonyUtils.isGroupIdFromActiveGCdv(eventMms.readReport);
			isEvent = TelephonyUtils.isGroupIdFromVisibleGCdv(eventMms.readReport);

		} else {
			isGroup = TelephonyUtils.isNumberFromActiveCdv(eventMms.messageId);
			isEvent = TelephonyUtils.isNumberFromVisibleCdv(eventMms.messageId);
		}

		// Only priority 2 with readStatus 0 can stay unread, and a visible view turns it read with
		// forceRead. Every other combination is stored read.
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

		// The label is the subject field, which insertMmsEvent writes as mms_text.
		String text = eventMms.subject;
		event.direction = 1;
		event.duration = 3;
		// priority 1 gives state 1 and any other value 2. direction 1 lets the MMS replace the
		// snippet of an older conversation row.
		event.state = (eventMms.priority == 1) ? 1
				: 2;
		event.timestamp = eventMms.date;
		event.label = text;
		// Without an attachment, the attachment type stored on the conversation is the literal 6.
		if (eventMms.attachment != null) {
			event.reason = AttachmentInfo
					.getAttachmentType(eventMms.attachment.contentType);
		} else {
			event.reason = 6;
		}
		if (eventMms.readReport > 0) {
			insertGroupConversation(context, eventMms.readReport, event);
		} else {
			// duration holds detail type 3, and single-address conversations need it in eventType
			// for the detail row.
			event.eventType = event.duration;
			insertConversationEventToDB(context, eventId, msisdn, event);
		}

		AppLog.logDebug(TAG, "eventMms.mmsType: " + eventMms.priority
				+ " eventMms.read : " + eventMms.readStatus);

		if (eventMms.priority == 2
				&& eventMms.readStatus == 0) {
			// play playtone if setting
			// NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS is enabled
			if (Engine
					.initPlugins()
					.getConfig()
					.getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS",
							NgnConfigKeys.notificationPlaytoneVibrateSmsMms)) {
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
			// forceRead is set only when the view was visible, and then the native MMS with id
			// msgType is marked read.
			if (forceRead) {
				// Mms was forced Read since it was visible currently we need
				// to send Read Status to the native provider too
				AppLog.logWarning(TAG, "MMS is inserted to our DB as Read "
						+ "hence send Read update to native");
				StringBuffer sb = new StringBuffer();
				if (sb.length() > 0) {
					sb.append(" OR ");
				}

				ContentValues values = new ContentValues();
				sb.append("_id = " + eventMms.msgType);
				values.put("read", 1);
				context.getContentResolver().update(
						Uri.parse("content://mms"), values, sb.toString(),
						null);
			}

		}

		// The broadcast flags a group when readReport is positive and carries the new row id with
		// type 3.
		if (isGroup) {
			broadcastDbUpdate(true, false, (eventMms.readReport > 0),
					eventId, 3,
					DbChangeType.INSERT);
		}

		// The history store receives the normalized number, after the conversation and broadcast
		// steps.
		Engine.initPlugins().getChatSettings().addMmsEvent(eventMms, msisdn);
	}





    static class FlagEntry {
        boolean firstFlag;
        boolean secondFlag;
        int value;

        FlagEntry(boolean firstFlag, boolean secondFlag, int value) {
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.value = value;
        }
    }

    /**
     * Maps the event onto Mms columns as the code pairs them: subject to mms_text, contentType to
     * mms_sub, msgType to pdu_id, priority to mms_type, date to timestamp, attachmentCount to
     * locked, seen to size, expiry to exp_time, transactionId to content_loc and readReport to
     * group_id. It returns the new row id.
     */
    private static int insertMmsEvent(Context context, NgnEventMms eventMms) {

        AppLog.logDebug(TAG, "Enter insertMmsEvent : PDU_ID : " + eventMms.msgType + " STATUS: "
                        + eventMms.status + " read :" + eventMms.readStatus + "  groupId : "
                        + eventMms.readReport);
        int eventId;
        ContentValues contentValues = new ContentValues();
        contentValues.put("mms_text", eventMms.subject);

        contentValues.put("mms_sub", eventMms.contentType);

        contentValues.put("pdu_id", eventMms.msgType);

        contentValues.put("mms_type", eventMms.priority);

        contentValues.put("timestamp", eventMms.date);

        contentValues.put("locked", eventMms.attachmentCount);

        // The number column holds the NgnPhoneNumber form of eventMms.messageId, the same form
        // mmsIdExists compares against.
        NgnPhoneNumber phoneNumber = new NgnPhoneNumber(eventMms.messageId);
        String messageId = phoneNumber.getNumber();

        contentValues.put("number", messageId);

        contentValues.put("size", eventMms.seen);

        contentValues.put("exp_time", eventMms.expiry);

        contentValues.put("content_loc", eventMms.transactionId);

        contentValues.put("group_id", eventMms.readReport);

        // Attachment columns are written only when an attachment is present. The URI string comes
        // from its attachment model.
        if (eventMms.attachment != null) {

            contentValues.put("attachment_ct",
                            eventMms.attachment.contentType);

            contentValues.put("attachment_uri",
                            eventMms.attachment.attachmentModel.getUri().toString());
        }
        contentValues.put("status", eventMms.status);

        contentValues.put("read", eventMms.readStatus);

        Uri resultString = context.getContentResolver()
                        .insert(UriContract.Mms.contentUri, contentValues);
        eventId = Integer.parseInt(resultString.getLastPathSegment());
        return eventId;
    }

    /**
     * Applies a status change to the MMS row with this pdu_id. Status, locked and read are always
     * written. Status 9, the value isDraftMessageExists looks for in the Mms table, also lets a
     * non-empty subject replace text and timestamp, and a non-empty attachment URI replace the
     * attachment and content fields.
     */
    public static void updateMmsEvent(Context context, NgnEventMms eventMms) {

        AppLog.logWarning(TAG, "updateMmsEvent : eventMms.status : " + eventMms.status);
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", eventMms.status);
        contentValues.put("locked", eventMms.attachmentCount);

        contentValues.put("read", eventMms.readStatus);

        if ((eventMms.status == 9)
                        && ((eventMms.subject != null) && !eventMms.subject.isEmpty())) {

            contentValues.put("mms_text", eventMms.subject);

            contentValues.put("timestamp", eventMms.date);
        }

        if ((eventMms.status == 9)
                        && ((eventMms.attachment != null) && !eventMms.attachment.attachmentModel.getUri()
                                        .toString().isEmpty())) {
            contentValues.put("attachment_ct",
                            eventMms.attachment.contentType);

            contentValues.put("attachment_uri",
                            eventMms.attachment.attachmentModel.getUri().toString());

            contentValues.put("mms_sub", eventMms.contentType);

            contentValues.put("content_loc", eventMms.transactionId);

            contentValues.put("mms_text", eventMms.subject);

            contentValues.put("timestamp", eventMms.date);

            contentValues.put("size", eventMms.seen);
        }

        String where = "number" + " = ? " + " AND " + "pdu_id"
                        + " = ?";

        // The update matches on pdu_id only, so every Mms row with that PDU id gets the values.
        int cnt = context.getContentResolver().update(UriContract.Mms.contentUri, contentValues,
                        "pdu_id" + " = ?",
                        new String[]{"" + eventMms.msgType});

        AppLog.logWarning(TAG, "updatecnt : " + cnt);

        boolean isBlocked = false;
        // isBlocked holds the active-view check, which uses the group when readReport is positive
        // and otherwise the number in messageId.
        if (eventMms.readReport > 0) {
            isBlocked = TelephonyUtils.isGroupIdFromActiveGCdv(eventMms.readReport);
        } else {
            isBlocked = TelephonyUtils.isNumberFromActiveCdv(eventMms.messageId);
        }

        // The app row id for the broadcast is looked up after the update. It is -1 when no row has
        // this pdu_id.
        int eventId = getEventIdByNativeId2(context, eventMms.msgType, 3);

        if (isBlocked) {
            boolean couldUpdateDe = eventMms.readReport > 0;
            broadcastDbUpdate(false, true, couldUpdateDe, eventId, 3,
                            DbChangeType.UPDATE);
        }
    }

    public static Record getEventById(Context context, int eventType, int eventId) {

        AppLog.logWarning(TAG, "Enter getEventById eventType: " + eventType + " eventId : " + eventId);

        // eventId and eventType are filled before any query, so a missing row still yields a
        // Record that carries them, with the other fields at their initial values.
        Record detail = new Record();
        detail.eventId = eventId;
        detail.eventType = eventType;

        // Every branch loops over all matching rows, and with several rows the last one's values
        // win.
        switch (eventType) {
            // sms
            case 1:

            case 10: {
                Cursor smsCursor = context.getContentResolver().query(
                                UriContract.Sms.contentUri,
                                null,
                                "_id" + " = ?",
                                new String[] {
                                                "" + eventId
                                }, null);

                try {
                    if ((smsCursor != null) && (smsCursor.getCount() > 0)) {
                        while (smsCursor.moveToNext()) {

                            int smsId = smsCursor.getInt(smsCursor
                                            .getColumnIndex("_id"));

                            AppLog.logInfo(TAG, "smsId id: " + smsId);

                            int nativeId = smsCursor.getInt(smsCursor
                                            .getColumnIndex("message_id"));
                            // For SMS, email holds the native message_id, userId holds sms_type,
                            // and phoneNoteId holds the app row id.
                            detail.email = nativeId;
                            detail.dateCreated = smsCursor.getLong(smsCursor
                                                            .getColumnIndex("timestamp"));
                            detail.userId = smsCursor.getInt(smsCursor
                                                            .getColumnIndex("sms_type"));
                            detail.eventType = 1;

                            detail.status = smsCursor.getInt(smsCursor
                                            .getColumnIndex("status"));
                            detail.displayName = smsCursor.getString(smsCursor
                                                            .getColumnIndex("sms_text"));

                            detail.phoneNoteId = smsId;

                            detail.conversationDetailEventType = eventType;

                            detail.locked = smsCursor.getInt(smsCursor
                                                            .getColumnIndex("locked"));

                            int smsGroupId = smsCursor.getInt(smsCursor
                                            .getColumnIndex("group_id"));
                            detail.addressCount = smsGroupId;
                            // A group SMS with a failed_uri reports that URI as its number in both
                            // organization and nickName. Otherwise nickName is the stored number.
                            String mFailedUri = smsCursor.getString(smsCursor
                                            .getColumnIndex("failed_uri"));

                            // a group message with a failed uri takes that uri as its number
                            if ((detail.addressCount > 0) && (mFailedUri != null)) {
                                AppLog.logWarning(TAG, "getEventById mFailedUri" + mFailedUri);
                                detail.organization = mFailedUri;
                                detail.nickName = mFailedUri;
                            } else {

                                detail.nickName = smsCursor.getString(smsCursor
                                                .getColumnIndex("number"));
                            }

                        }
                    }
                } finally {
                    if (smsCursor != null) {
                        smsCursor.close();
                    }
                }
                AppLog.logWarning(TAG, "sms id: " + eventId);
            }
            break;

            // call, video call
            case 2:

            case 8: {

                Cursor callCursor = context.getContentResolver().query(
                                UriContract.Call2.contentUri,
                                null,
                                "_id" + " = ?",
                                new String[] {
                                                "" + eventId
                                }, null);

                try {
                    if ((callCursor != null) && (callCursor.getCount() > 0)) {
                        while (callCursor.moveToNext()) {
                            AppLog.logInfo(
                                            TAG,
                                            "call id: "
                                                            + callCursor
                                                                            .getInt(callCursor
                                                                                            .getColumnIndex("_id")));

                            detail.email = callCursor.getInt(callCursor
                                            .getColumnIndex("call_id"));
                            detail.callDuration = callCursor.getInt(callCursor
                                                            .getColumnIndex("call_duration"));

                            detail.dateCreated = callCursor.getLong(callCursor
                                                            .getColumnIndex("call_start_timestamp"));

                            // call_type 3, 4 and 5 map to eventType 3, 4 and 5 with userId 2, 1
                            // and 2. Other types become eventType 2 with userId 1 for call_type 2
                            // and 2 otherwise.
                            int callType = callCursor.getInt(callCursor
                                            .getColumnIndex("call_type"));
                            if (callType == 3)
                            {
                                detail.eventType = 3;
                                detail.userId = 2;

                            } else if (callType == 4) {
                                detail.eventType = 4;
                                detail.userId = 1;

                            } else if (callType == 5) {
                                detail.eventType = 5;
                                detail.userId = 2;

                            } else {
                                detail.eventType = 2;
                                detail.userId = callCursor.getInt(callCursor
                                                                .getColumnIndex("call_type")) == 2 ? 1
                                                                : 2;
                            }

                            detail.phoneNoteId = callCursor.getInt(callCursor
                                            .getColumnIndex("_id"));

                            // call_path 1 maps to detail type 2 and path 2 to 8, the same values
                            // insertCallEventToDB uses for the conversation detail. Other paths
                            // leave the field unset.
                            int call_path = callCursor.getInt(callCursor
                                            .getColumnIndex("call_path"));
                            if (call_path == 1) {
                                detail.conversationDetailEventType = 2;
                            } else if (call_path == 2) {
                                detail.conversationDetailEventType = 8;
                            }
                            AppLog.logInfo(TAG, "detail.conversationDetailEventType : "
                                            + detail.conversationDetailEventType);

                            detail.locked = callCursor.getInt(callCursor
                                            .getColumnIndex("locked"));
                            detail.nickName = callCursor.getString(callCursor
                                            .getColumnIndex("number"));
                        }
                    }
                } finally {
                    if (callCursor != null) {
                        callCursor.close();
                    }
                }
                AppLog.logWarning(TAG, "call id: " + eventId);
            }
            break;

            // mms
            case 3: {
                Cursor mmsCursor = context.getContentResolver().query(
                                UriContract.Mms.contentUri,
                                null,
                                "_id" + " = ?",
                                new String[] {
                                                "" + eventId
                                }, null);

                try {
                    if ((mmsCursor != null) && (mmsCursor.getCount() > 0)) {
                        while (mmsCursor.moveToNext()) {

                            int mmsId = mmsCursor.getInt(mmsCursor
                                            .getColumnIndex("_id"));

                            AppLog.logInfo(TAG, "mms id: " + mmsId);

                            // For MMS, email is the native PDU id, firstName is mms_sub and
                            // displayName is mms_text.
                            int nativeId = mmsCursor.getInt(mmsCursor
                                            .getColumnIndex("pdu_id"));

                            detail.email = nativeId;

                            detail.dateCreated = mmsCursor.getLong(mmsCursor
                                            .getColumnIndex("timestamp"));
                            detail.userId = mmsCursor.getInt(mmsCursor
                                            .getColumnIndex("mms_type"));
                            detail.eventType = 1;
                            detail.status = mmsCursor.getInt(mmsCursor
                                            .getColumnIndex("status"));

                            String cType = mmsCursor.getString(mmsCursor
                                            .getColumnIndex("mms_sub"));

                            String textType = mmsCursor.getString(mmsCursor
                                            .getColumnIndex("mms_text"));

                            detail.firstName = cType;
                            detail.displayName = textType;

                            detail.phoneNoteId = mmsId;

                            detail.videoFileInfo = mmsCursor.getString(mmsCursor
                                            .getColumnIndex("attachment_ct"));

                            String attachmentPath = mmsCursor.getString(mmsCursor
                                            .getColumnIndex("attachment_uri"));

                            // mediaUri is set only when an attachment URI was stored.
                            if (attachmentPath != null) {

                             detail.mediaUri = Uri.parse(attachmentPath);
                            }
                            detail.conversationDetailEventType = 3;

                            detail.locked = mmsCursor.getInt(mmsCursor
                                            .getColumnIndex("locked"));
                            detail.nickName = mmsCursor.getString(mmsCursor
                                            .getColumnIndex("number"));
                            detail.addressCount = mmsCursor.getInt(mmsCursor
                                            .getColumnIndex("group_id"));
                        }
                    }
                } finally {
                    if (mmsCursor != null) {
                        mmsCursor.close();
                    }
                }
                AppLog.logWarning(TAG, "mms id: " + eventId);
            }
            break;

            // chat
            case 4: {
                Cursor chatCursor = context.getContentResolver().query(
                                UriContract.Chat.contentUri,
                                null,
                                "_id" + " = ?",
                                new String[] {
                                                "" + eventId
                                }, null);

                try {
                    if ((chatCursor != null) && (chatCursor.getCount() > 0)) {
                        while (chatCursor.moveToNext()) {

                            int chatId = chatCursor.getInt(chatCursor
                                            .getColumnIndex("_id"));

                            AppLog.logInfo(TAG, "chatId id: " + chatId);

                            detail.phoneNoteId = chatId;
                            detail.dateCreated = chatCursor.getLong(chatCursor
                                                            .getColumnIndex("timestamp"));

                            // lastEmailTime2 holds the sender's network time, while dateCreated
                            // holds the local arrival time that insertChatEventToDB stored.
                            detail.lastEmailTime2 = chatCursor.getLong(chatCursor
                                            .getColumnIndex("timestamp_network"));
                            detail.userId = chatCursor.getInt(chatCursor
                                            .getColumnIndex("chat_type"));
                            detail.eventType = 1;
                            detail.status = chatCursor.getInt(chatCursor
                                            .getColumnIndex("status"));
                            detail.displayName = chatCursor.getString(chatCursor
                                            .getColumnIndex("chat_text"));

                            detail.conversationDetailEventType = 4;
                            detail.locked = chatCursor.getInt(chatCursor
                                            .getColumnIndex("locked"));
                            detail.nickName = chatCursor.getString(chatCursor
                                            .getColumnIndex("number"));

                            detail.addressCount = chatCursor.getInt(chatCursor
                                            .getColumnIndex("group_id"));
                        }
                    }
                } finally {
                    if (chatCursor != null) {
                        chatCursor.close();
                    }
                }
                AppLog.logWarning(TAG, "chat id: " + eventId);
            }

            break;

            // voice chat
            case 5: {

                Cursor voiceChatCursor = context.getContentResolver().query(
                                UriContract.VoiceChat.contentUri,
                                null,
                                "_id" + " = ?",
                                new String[] {
                                                "" + eventId
                                }, null);

                try {
                    if ((voiceChatCursor != null) && (voiceChatCursor.getCount() > 0)) {

                        while (voiceChatCursor.moveToNext()) {

                            int voiceChatId = voiceChatCursor.getInt(voiceChatCursor
                                            .getColumnIndex("_id"));

                            AppLog.logInfo(TAG, "voiceChatCursor id: " + voiceChatId);

                            detail.phoneNoteId = voiceChatId;

                            detail.callDuration = voiceChatCursor.getInt(voiceChatCursor
                                            .getColumnIndex("call_duration"));

                            detail.dateCreated = voiceChatCursor.getLong(voiceChatCursor
                                            .getColumnIndex("call_start_timestamp"));

                            // The voice chat mapping follows the call mapping, except that a plain
                            // call keeps the userId set here and conversationDetailEventType is
                            // taken from the requested type.
                            detail.userId = voiceChatCursor.getInt(voiceChatCursor
                                                            .getColumnIndex("call_type")) == 2 ? 1
                                                            : 2;

                            int voicemailEventType;

                            if (voiceChatCursor.getInt(voiceChatCursor
                                            .getColumnIndex("call_type")) == 3) {

                                detail.userId = 2;
                                voicemailEventType = 3;
                            } else if (voiceChatCursor.getInt(voiceChatCursor
                                            .getColumnIndex("call_type")) == 4) {
                                voicemailEventType = 4;
                                detail.userId = 1;
                            } else if (voiceChatCursor.getInt(voiceChatCursor
                                            .getColumnIndex("call_type")) == 5) {

                                voicemailEventType = 5;
                                detail.userId = 2;
                            } else {
                                voicemailEventType = 2;
                            }

                            detail.eventType = voicemailEventType;
                            detail.conversationDetailEventType = eventType;

                            detail.locked = voiceChatCursor.getInt(voiceChatCursor
                                            .getColumnIndex("locked"));
                            detail.nickName = voiceChatCursor.getString(voiceChatCursor
                                            .getColumnIndex("number"));
                        }
                    }
                } finally {
                    if (voiceChatCursor != null) {
                        voiceChatCursor.close();
                    }
                }
                AppLog.logWarning(TAG, "voice chat id: " + eventId);
            }
            break;
            // long chat
            case 7: {
                Cursor longChatCursor = context.getContentResolver().query(
                                UriContract.LongChat.contentUri,
                                null,
                                "_id" + " = ?",
                                new String[] {
                                                "" + eventId
                                }, null);

                try {
                    if ((longChatCursor != null) && (longChatCursor.getCount() > 0)) {
                        while (longChatCursor.moveToNext()) {
                            int longChatId = longChatCursor.getInt(longChatCursor
                                            .getColumnIndex("_id"));
                            AppLog.logInfo(TAG, "long chatId id: " + longChatId);

                            detail.phoneNoteId = longChatId;

                            detail.dateCreated = longChatCursor.getLong(longChatCursor
                                            .getColumnIndex("timestamp"));

                            detail.lastEmailTime2 = longChatCursor.getLong(longChatCursor
                                            .getColumnIndex("timestamp_network"));
                            detail.userId = longChatCursor.getInt(longChatCursor
                                            .getColumnIndex("chat_type"));
                            detail.eventType = 1;
                            detail.status = longChatCursor.getInt(longChatCursor
                                            .getColumnIndex("status"));
                            detail.displayName = longChatCursor.getString(longChatCursor
                                            .getColumnIndex("chat_text"));
                            detail.conversationDetailEventType = 7;
                            detail.videoFileInfo = longChatCursor.getString(longChatCursor
                                            .getColumnIndex("content_type"));

                            // mediaUri is built from the file path in _data when one is stored.
                            String mediaPath = longChatCursor.getString(longChatCursor
                                            .getColumnIndex("_data"));
                            if (mediaPath != null) {
                                detail.mediaUri = Uri.parse(mediaPath);
                            }
                            detail.addressCount = longChatCursor.getInt(longChatCursor
                                            .getColumnIndex("group_id"));
                            detail.locked = longChatCursor.getInt(longChatCursor
                                            .getColumnIndex("locked"));
                            detail.nickName = longChatCursor.getString(longChatCursor
                                            .getColumnIndex("number"));
                        }
                    }
                } finally {
                    if (longChatCursor != null) {
                        longChatCursor.close();
                    }
                }
                AppLog.logWarning(TAG, "long chat id: " + eventId);
            }

            break;
            default:
                break;

        }

        return detail;
    }

    public static int getSmartChatEventIdFromNativeId(Context context, int nativeEventId, int eventType, String number) {

        AppLog.logWarning(TAG, "Enter getSmartChatEventIdFromNativeId nativeEventId: "
                        + nativeEventId + " eventType: " + eventType + " number: " + number);
        // The native id itself is the fallback result when no row matches or the type is not SMS,
        // call or MMS, unlike getEventIdByNativeId2, which returns -1.
        int smartChatEventId = nativeEventId;

        switch (eventType) {
            // sms
            case 1:

            case 10: {
                // SMS match on message_id, calls on call_id and MMS on pdu_id. Only the first
                // row's _id is used.
                Cursor smsCursor = context.getContentResolver().query(
                                UriContract.Sms.contentUri, new String[] {
                                    "_id"
                                },
                                "message_id" + " = ?",
                                new String[] {
                                                "" + nativeEventId
                                }, null);

                try {
                    if ((smsCursor != null) && (smsCursor.getCount() > 0)) {
                        smsCursor.moveToFirst();
                        smartChatEventId = smsCursor.getInt(smsCursor
                                        .getColumnIndex("_id"));
                    }
                } finally {
                    if (smsCursor != null) {
                        smsCursor.close();
                    }
                }

            }
            break;

            // call, video call
            case 2:

            case 8: {
                Cursor callCursor = context.getContentResolver().query(
                                UriContract.Call2.contentUri, new String[] {
                                    "_id"
                                },
                                "call_id" + " = ?",
                                new String[] {
                                                "" + nativeEventId
                                }, null);

                try {
                    if ((callCursor != null) && (callCursor.getCount() > 0)) {
                        callCursor.moveToFirst();
                        smartChatEventId = callCursor.getInt(callCursor
                                        .getColumnIndex("_id"));
                    }
                } finally {
                    if (callCursor != null) {
                        callCursor.close();
                    }
                }

            }
            break;

            // mms
            case 3: {
                Cursor mmCursor = context.getContentResolver().query(UriContract.Mms.contentUri,
                                new String[] {
                                    "_id"
                                },
                                "pdu_id" + " = ?",
                                new String[] {
                                                "" + nativeEventId
                                }, null);

                try {
                    if ((mmCursor != null) && (mmCursor.getCount() > 0)) {
                        mmCursor.moveToFirst();
                        smartChatEventId = mmCursor.getInt(mmCursor
                                        .getColumnIndex("_id"));
                    }
                } finally {
                    if (mmCursor != null) {
                        mmCursor.close();
                    }
                }
            }
            break;

            default:
                break;
        }

        AppLog.logDebug(TAG, "Exit getSmartChatEventIdFromNativeId");
        return smartChatEventId;

    }

    public static int getNativeIdFromSmartChatEventId(Context context, int smartChatEventId, int eventType) {

        AppLog.logWarning(TAG,
                        "Enter getNativeIdFromSmartChatEventId smartChatEventId: "
                                        + smartChatEventId + " eventType: " + eventType);
        // This is the inverse of getSmartChatEventIdFromNativeId and has the same fallback: the
        // input id is returned when nothing matches.
        int nativeEventId = smartChatEventId;

        switch (eventType) {
            // sms
            case 1:

            case 10: {
                Cursor smsCursor = context.getContentResolver().query(
                                UriContract.Sms.contentUri, new String[] {
                                    "message_id"
                                },
                                "_id" + " = ?",

                                new String[] {
                                                "" + smartChatEventId
                                }, null);

                try {
                    if ((smsCursor != null) && (smsCursor.getCount() > 0)) {
                        smsCursor.moveToFirst();
                        nativeEventId = smsCursor.getInt(smsCursor
                                        .getColumnIndex("message_id"));
                    }
                } finally {
                    if (smsCursor != null) {
                        smsCursor.close();
                    }
                }

            }
            break;

            // call, video call
            case 2:

            case 8: {
                Cursor callCursor = context.getContentResolver().query(
                                UriContract.Call2.contentUri, new String[] {
                                    "call_id"
                                },
                                "_id" + " = ?",

                                new String[] {
                                                "" + smartChatEventId
                                }, null);

                try {
                    if ((callCursor != null) && (callCursor.getCount() > 0)) {
                        callCursor.moveToFirst();
                        nativeEventId = callCursor.getInt(callCursor
                                        .getColumnIndex("call_id"));
                    }
                } finally {
                    if (callCursor != null) {
                        callCursor.close();
                    }
                }

            }
            break;

            // mms
            case 3: {
                Cursor mmCursor = context.getContentResolver().query(
                                UriContract.Mms.contentUri, new String[] {
                                    "pdu_id"
                                },
                                "_id" + " = ?", new String[] {
                                    "" + smartChatEventId
                                }, null);

                try {
                    if ((mmCursor != null) && (mmCursor.getCount() > 0)) {
                        mmCursor.moveToFirst();
                        nativeEventId = mmCursor.getInt(mmCursor
                                        .getColumnIndex("pdu_id"));
                    }
                } finally {
                    if (mmCursor != null) {
                        mmCursor.close();
                    }
                }
            }
            break;

            default:
                break;

        }
        return nativeEventId;
    }

    public static String getNumberByEventId(Context context, int smartChatEventId, int conversationDetailType) {

        String number = null;
        AppLog.logWarning(TAG, "Enter getNumberByEventId smartChatEventId: " + smartChatEventId
                        + " conversationDetailType : " + conversationDetailType);

        // Only the first detail row for the event and type is used. Its user_id leads to the user
        // info row, whose e164_number is returned, or null.
        Cursor cdCursor = context.getContentResolver().query(
                        UriContract.ConversationDetail.contentUri,
                        null,
                        "event_id" + " = ? AND "
                                        + "event_type" + " = ?",
                        new String[] {
                                        "" + smartChatEventId, "" + conversationDetailType
                        }, null);

        try {
            if ((cdCursor != null) && (cdCursor.getCount() > 0)) {
                int cdCount = cdCursor.getCount();
                boolean moveNext = cdCursor.moveToNext();

                int userId = cdCursor.getInt(cdCursor
                                .getColumnIndex("user_id"));

                AppLog.logWarning(TAG, "userId=" + userId + " moveNext=" + moveNext + " cdCount="
                                + cdCount);

                Cursor userCursor = context.getContentResolver().query(
                                UriContract.UserInfo.contentUri, null,
                                "_id" + " = ?", new String[] {
                                    "" + userId
                                }, null);

                try {
                    if ((userCursor != null) && (userCursor.getCount() > 0)) {
                        userCursor.moveToNext();
                        number = userCursor.getString(userCursor
                                        .getColumnIndex("e164_number"));
                    }
                } finally {
                    if (userCursor != null) {
                        userCursor.close();
                    }
                }
            }
        } finally {
            if (cdCursor != null) {
                cdCursor.close();
            }
        }

        AppLog.logWarning(TAG, "Exit getNumberByEventId number: " + number);
        return number;
    }




	private static List<Integer> getEventTypesForConversation(Context context, int conversationId) {
		AppLog.logWarning("SmartChat:ProviderUtil", "Enter getEventTypesForConversation conversationId: "
				+ conversationId);
		List<Integer> typelist = new ArrayList<Integer>();

		// Each distinct event_type in the conversation is returned once, so markAllAsRead runs one
		// update per type.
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
		// The number is converted to its NgnPhoneNumber form before the E.164 lookup below.
		String number = new NgnPhoneNumber(désiré).getNumber();
		int addressId = 0;
		if (contactId > 0) {
			addressId = getAddressIdForContact(context, contactId);
		} else if (number != null) {
			// The loop keeps the last address from HashSet iteration, so a number shared by
			// several addresses is resolved to one of them.
			for (int id : getAddressIdsForNumber(context, new NgnPhoneNumber(number).getE164Number())) {
				addressId = id;
			}
		}
		// Address ids of 0 or below stop the method, and then nothing is marked.
		if (addressId > 0) {
			int conversationId = getConversationIdForAddress(context, addressId);
			AppLog.logWarning("SmartChat:ProviderUtil", "conversationId: " + conversationId);
			List<Integer> typelist = getEventTypesForConversation(context, conversationId);
			if (typelist.size() > 0) {
				// selargs[0] is set per type and selargs[1] holds the conversation id. Each
				// selection picks the event rows listed in conversation_detail for that type and
				// conversation.
				String[] selargs = new String[2];
				selargs[1] = "" + conversationId;
				for (Integer type : typelist) {
					ContentValues values = new ContentValues();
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
						// SMS is also marked read in the native store using the native message
						// ids, and calls clear the native "new" flag.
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

	/**
	 * Collects the native message_id of every app SMS of this type in the conversation and builds
	 * a selection such as "_id = 7 OR _id = 9". The native SMS rows it matches are then set to
	 * read 1.
	 */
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

	/**
	 * Same pattern for MMS: native PDU ids from pdu_id are joined with OR and the native MMS rows
	 * are marked read.
	 */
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
		// The group id is written into the selection text as "group_id= 5", and the same selection
		// is used on all four tables. The native stores are not touched.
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

	/**
	 * pdu_id and status are embedded as quoted literals and only the number is a parameter, in its
	 * NgnPhoneNumber form. The result is true when at least one row matches, and the sort order
	 * does not affect it.
	 */
	public static boolean mmsIdExistsWithStatus(Context context, int messageId, String samadhaan,
			int status) {
		String desiredNumber = new NgnPhoneNumber(samadhaan).getNumber();
		StringBuilder wherestring = new StringBuilder();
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

	/**
	 * Same test as mmsIdExistsWithStatus without the status, and insertMmsEventToDB uses it to
	 * avoid storing a PDU twice.
	 */
	public static boolean mmsIdExists(Context context, int messageId, String samadhaan) {

		String desiredNumber = new NgnPhoneNumber(samadhaan).getNumber();

		StringBuilder wherestring = new StringBuilder();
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

	public static int chatMessageStatus(Context context, int messageId, String samadhaan, int status) {
		// 0: Message doesn't exist
		// 1: Message exist but wrong updated
		// 2: Message exist and correct updated
		AppLog.logWarning("SmartChat:ProviderUtil", "Enter messageIdExistsInSmsTable : messageId: "
				+ messageId + " status:" + status);

		// The message id is written into the selection text and the Sms table is queried, not
		// Chat.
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
				// The first row by timestamp counts as up to date when its status equals the
				// requested one or is 1 or 4. For example, stored 4 asked about 2 gives 2.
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
		// Every Chat and LongChat row with status 2 moves to status 3. SMS and MMS rows are left
		// unchanged.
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

		// Participant fields map as label to group_name, type to is_favorite and count to
		// thread_id. getGroupIdByThreadId later searches on that thread_id.
		ContentValues values = new ContentValues();
		values.put("group_name", group.label);
		values.put("is_favorite", group.type);
		values.put("thread_id", group.count);

		if (group.avatar != null) {
			// The avatar is copied into the app's files directory under GroupPhoto, named with the
			// current milliseconds, such as ".../files/GroupPhoto/123456789". That path is stored
			// in _data for getGroupPhotoById.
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
		int id = Integer.parseInt(url.getLastPathSegment());

		ContentValues grpMemNumbers = new ContentValues();
		// One member row is inserted per key of numberCounts, in the NgnPhoneNumber form. The
		// ContentValues object is reused and overwritten on each pass.
		for (NgnPhoneNumber phoneNumber : group.numberCounts.keySet()) {
			grpMemNumbers.put("group_id", id);
			grpMemNumbers.put("number", phoneNumber.getNumber());
			context.getContentResolver().insert(UriContract.GroupMembers.contentUri, grpMemNumbers);
		}
		// The create broadcast carries no extras, so receivers reload the group list.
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
		// Adding inserts one row per number. Removing builds one delete, for example "(number = ?
		// OR number = ?) AND group_id = 5" with the two numbers as arguments.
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

		// Delivery status rows go first, because they are found through message ids that the
		// deletes below remove.
		deleteGroupMessageDeliveryStatus(ctx, groupId, isProfileDelete);
		ConversationEvent event = new ConversationEvent();
		// A full delete removes every chat, long chat, MMS and SMS row of the group, its
		// conversation, group info and members, and returns a fresh ConversationEvent.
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

			// Otherwise only unlocked messages go, group info and members are removed, and the
			// conversation is rebuilt from the locked messages that remain.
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

			// The native MMS deletion reads the app's Mms rows for their PDU ids, so it has to run
			// before those rows are deleted. The same order applies to SMS below.
			eraseGroupMmsFromNative(ctx, groupId);

			ctx.getContentResolver().delete(UriContract.Mms.contentUri,
					"group_id = ? AND locked = ? ",
					new String[] { groupId + "", 0 + "" });
			eraseGroupSmsFromNative(ctx, groupId);
			ctx.getContentResolver().delete(UriContract.Sms.contentUri,
					"group_id = ? AND locked = ? ",
					new String[] { groupId + "", 0 + "" });

			event = updateConversationForGroup(ctx, groupId);
		}
		// A BULK broadcast flagged as group-related goes out only when the group's view is active.
		if (TelephonyUtils.isGroupIdFromActiveGCdv(groupId)) {
			broadcastDbUpdate(false, true, true, -1, -1, DbChangeType.BULK);
		}
		return event;

	}

	private static void eraseGroupMmsFromNative(Context context, int groupId) {
		// For every unlocked MMS of the group, the native MMS with the stored PDU id is deleted.
		// pdu_id is parsed as a long.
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






    /**
     * Removes the unlocked SMS of a group, and the messages mapped to them,
     * from the native SMS store.
     *
     * @param context
     *            - context
     * @param groupId
     *            - GroupCore Id
     */
    private static void eraseGroupSmsFromNative(Context context, int groupId) {
        Cursor smsCursor = context.getContentResolver()
                .query(UriContract.Sms.contentUri, null, "group_id = ? AND locked = ? ",
                        new String[] { groupId + "", 0 + "" }, null);
        Cursor mappedSmsMsgIdCursor = null;
        try {
            if (smsCursor != null) {
                if (smsCursor.getCount() > 0) {
                    AppLog.logWarning("SmartChat:ProviderUtil", "eraseGroupHistorySMSfromNative smsCursor.getCount(): " + smsCursor.getCount());
                    while (smsCursor.moveToNext()) {
                        String msgId = smsCursor.getString(smsCursor.getColumnIndex("message_id"));
                        AppLog.logWarning("SmartChat:ProviderUtil", "eraseGroupHistorySMSfromNative mesageId: " + msgId);
                        Uri uri = Uri.parse("content://sms");
                        uri = ContentUris.withAppendedId(uri,
                                Long.parseLong(msgId));
                        // The native parent message is removed first, then each copy that
                        // MsgIdMapping links to it, together with the mapping rows for this
                        // message id.
                        int rowDeletedNativeParent =
                                context.getContentResolver().delete(uri, null, null);
                        AppLog.logWarning("SmartChat:ProviderUtil", "eraseGroupHistorySMSfromNative rowDeletedNativeParent: " + rowDeletedNativeParent);
                        try {
                            mappedSmsMsgIdCursor = AppContext.getContext().getContentResolver()
                                    .query(UriContract.MsgIdMapping.contentUri, null,
                                            "msg_id = ?",
                                            new String[] { msgId + "" }, null);
                            if (mappedSmsMsgIdCursor != null) {
                                if (mappedSmsMsgIdCursor.getCount() > 0) {
                                    while (mappedSmsMsgIdCursor.moveToNext()) {
                                        String mappedMsgId = mappedSmsMsgIdCursor
                                                .getString(
                                                        mappedSmsMsgIdCursor.getColumnIndex(
                                                                "map_messageid"));
                                        AppLog.logWarning("SmartChat:ProviderUtil","eraseGroupHistorySMSfromNative mappedMsgId : " + mappedMsgId);
                                        uri = Uri.parse("content://sms");
                                        uri = ContentUris.withAppendedId(uri,
                                                Long.parseLong(mappedMsgId));
                                        int rowDeletedNative =
                                                context.getContentResolver().delete(uri, null, null);
                                        AppLog.logWarning("SmartChat:ProviderUtil",
                                                "eraseGroupHistorySMSfromNative rowDeletedNative: " + rowDeletedNative);
                                        int rowDeletedMappedMsg = context.getContentResolver().delete(
                                                UriContract.MsgIdMapping.contentUri,
                                                "msg_id = ?",
                                                new String[] { msgId + "" });
                                        AppLog.logWarning("SmartChat:ProviderUtil",
                                                "eraseGroupHistorySMSfromNative rowDeletedMappedMsg: " + rowDeletedMappedMsg);
                                    }
                                }
                            }
                        } finally {
                            if (mappedSmsMsgIdCursor != null) {
                                mappedSmsMsgIdCursor.close();
                                // The cursor is cleared after closing so that the next message
                                // starts with a new mapping query.
                                mappedSmsMsgIdCursor = null;
                            }
                        }
                    }
                }
            }
        } finally {
            if (smsCursor != null) {
                smsCursor.close();
            }
        }
    }

    /**
     * Deletes the group delivery status rows of the group's messages. Unless the
     * whole group is deleted, only unlocked messages are covered.
     */
    private static void deleteGroupMessageDeliveryStatus(Context context, int groupId,
                                                         boolean isUserTriggeredDeleteOfEntireGroup) {
        AppLog.logWarning("SmartChat:ProviderUtil","Enter deleteGroupMessageDeliveryStatus for groupId : " + groupId + " isDelGroup : "
                + isUserTriggeredDeleteOfEntireGroup);
        Cursor cursor;
        // Ids from all four tables go into one list, using message_id for chat, long chat and SMS
        // and pdu_id for MMS, and every GroupDeliveryStatus row with one of those ids is deleted.
        ArrayList<String> msgIdList = new ArrayList<String>();

        // Query for all Chat
        if (isUserTriggeredDeleteOfEntireGroup) {
            cursor = context.getContentResolver().query(UriContract.Chat.contentUri,
                    new String[]{"message_id"},
                    "group_id = ?", new String[]{groupId + ""}, null);
        } else {
            cursor = context.getContentResolver().query(UriContract.Chat.contentUri,
                    new String[]{"message_id"},
                    "group_id = ? AND locked = ? ",
                    new String[]{groupId + "", 0 + ""}, null);
        }
        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    msgIdList.add(cursor.getString(cursor
                            .getColumnIndex("message_id")));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Query for all LongChat
        if (isUserTriggeredDeleteOfEntireGroup) {
            cursor = context.getContentResolver().query(UriContract.LongChat.contentUri,
                    new String[]{"message_id"},
                    "group_id = ?", new String[]{groupId + ""},
                    null);
        } else {
            cursor = context.getContentResolver().query(UriContract.LongChat.contentUri,
                    new String[]{"message_id"},
                    "group_id = ? AND locked = ? ",
                    new String[]{groupId + "", 0 + ""}, null);
        }
        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    msgIdList.add(cursor.getString(cursor
                            .getColumnIndex("message_id")));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Query for all MMS

        if (isUserTriggeredDeleteOfEntireGroup) {
            cursor = context.getContentResolver().query(UriContract.Mms.contentUri,
                    new String[]{"pdu_id"},
                    "group_id = ?", new String[]{groupId + ""}, null);
        } else {
            cursor = context.getContentResolver().query(UriContract.Mms.contentUri,
                    new String[]{"pdu_id"},
                    "group_id = ? AND locked = ? ",
                    new String[]{groupId + "", 0 + ""}, null);
        }
        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String msgId =
                            cursor.getString(cursor.getColumnIndex("pdu_id"));
                    msgIdList.add(msgId);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Query for all SMS
        if (isUserTriggeredDeleteOfEntireGroup) {
            cursor = context.getContentResolver().query(UriContract.Sms.contentUri,
                    new String[]{"message_id"},
                    "group_id = ?", new String[]{groupId + ""}, null);
        } else {
            cursor = context.getContentResolver().query(UriContract.Sms.contentUri,
                    new String[]{"message_id"},
                    "group_id = ? AND locked = ? ",
                    new String[]{groupId + "", 0 + ""}, null);
        }
        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String rcsId =
                            cursor.getString(cursor.getColumnIndex("message_id"));
                    msgIdList.add(rcsId);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Delete the collected messages from the GroupDeliveryStatus DB
        AppLog.logDebug("SmartChat:ProviderUtil","Events to be deleted with messageId's : ");
        for (String msgId : msgIdList) {
            AppLog.logWarning("SmartChat:ProviderUtil",msgId);
            context.getContentResolver().delete(
                    UriContract.GroupDeliveryStatus.contentUri,
                    "message_id = ?",
                    new String[]{msgId + ""});

        }
    }

    /**
     * Deletes one group message unless it is locked, together with its delivery rows and native
     * copies, then checks whether the group still has SMS or MMS events. It returns the group's
     * refreshed latest event, or null when the message was locked. An unlisted type deletes
     * nothing but still refreshes.
     */
    public static ConversationEvent deleteGroupEventFromDB(Context context, int groupId,
                                                           int eventId, int eventType) {
        AppLog.logWarning(
                "SmartChat:ProviderUtil",
                "Enter deleteGroupEventFromDB for groupId : " + groupId + " eventId : " + eventId
                        + " eventType : " + eventType);

        boolean isLocked = false;
        switch (eventType) {
            case 4:
                Cursor chatCursor = context.getContentResolver().query(
                        UriContract.Chat.contentUri, null, "_id = ?",
                        new String[]{eventId + ""}, null);
                try {
                    if (chatCursor != null) {
                        if (chatCursor.getCount() > 0) {
                            chatCursor.moveToFirst();
                            int columnIndex = chatCursor.getColumnIndex("message_id");
                            String mesageId = chatCursor.getString(columnIndex);
                            AppLog.logWarning("SmartChat:ProviderUtil", "mesageId : " + mesageId);
                            int isLockedValue = chatCursor.getInt(chatCursor
                                    .getColumnIndex("locked"));
                            isLocked = (isLockedValue == 0) ? false : true;
                            AppLog.logWarning("SmartChat:ProviderUtil", "isLocked : " + isLocked);
                            // Delivery rows are keyed by message_id for chat and long chat, and by
                            // pdu_id for MMS.
                            if (!isLocked) {

                                context.getContentResolver().delete(
                                        UriContract.GroupDeliveryStatus.contentUri,
                                        "message_id = ?",
                                        new String[] { mesageId + "" });

                            }
                        }
                    }
                } finally {
                    if (chatCursor != null) {
                        chatCursor.close();
                    }
                }
                // Delete the ChatEvents from Chat DB
                if (!isLocked) {
                    context.getContentResolver().delete(UriContract.Chat.contentUri,
                            "_id = ?", new String[]{eventId + ""});
                }
                break;

            case 7:
                Cursor longChatCursor = context.getContentResolver().query(
                        UriContract.LongChat.contentUri, null, "_id = ?",
                        new String[]{eventId + ""}, null);
                try {
                    if (longChatCursor != null) {
                        if (longChatCursor.getCount() > 0) {
                            longChatCursor.moveToFirst();
                            String mesageId = longChatCursor.getString(longChatCursor
                                    .getColumnIndex("message_id"));
                            AppLog.logWarning("SmartChat:ProviderUtil", "mesageId : " + mesageId);
                            int isLockedValue = longChatCursor.getInt(longChatCursor
                                    .getColumnIndex("locked"));
                            isLocked = (isLockedValue == 0) ? false : true;
                            AppLog.logWarning("SmartChat:ProviderUtil", "isLocked : " + isLocked);
                            if (!isLocked) {
                                context.getContentResolver().delete(
                                        UriContract.GroupDeliveryStatus.contentUri,
                                        "message_id = ?",
                                        new String[] { mesageId + "" });

                            }
                        }
                    }
                } finally {
                    if (longChatCursor != null) {
                        longChatCursor.close();
                    }
                }
                // Delete the LongChatEvents from LongChat DB
                if (!isLocked) {
                    context.getContentResolver().delete(UriContract.LongChat.contentUri,
                            "_id = ?", new String[]{eventId + ""});
                }
                break;

            case 3:

                Cursor mmsCursor = context.getContentResolver().query(
                        UriContract.Mms.contentUri, null, "_id = ?",
                        new String[]{eventId + ""}, null);
                try {
                    if (mmsCursor != null) {
                        if (mmsCursor.getCount() > 0) {
                            mmsCursor.moveToFirst();
                            String mesageId = mmsCursor.getString(mmsCursor
                                    .getColumnIndex("pdu_id"));
                            AppLog.logWarning("SmartChat:ProviderUtil", "mesageId : " + mesageId);
                            int isLockedValue = mmsCursor.getInt(mmsCursor
                                    .getColumnIndex("locked"));
                            isLocked = (isLockedValue == 0) ? false : true;
                            AppLog.logWarning("SmartChat:ProviderUtil", "isLocked : " + isLocked);
                            if (!isLocked) {
                                context.getContentResolver().delete(
                                        UriContract.GroupDeliveryStatus.contentUri,
                                        "message_id = ?",
                                        new String[] { mesageId + "" });

                                // Delete MmsEvents from Mms Store also
                                Uri uri = Uri.parse("content://mms");
                                // The native MMS with the stored PDU id is removed as well, before
                                // the app row.
                                uri = ContentUris.withAppendedId(uri, Long.parseLong(mesageId));
                                context.getContentResolver().delete(uri, null, null);
                            }
                        }
                    }
                } finally {
                    if (mmsCursor != null) {
                        mmsCursor.close();
                    }
                }
                AppLog.logWarning("SmartChat:ProviderUtil", "eventId : " + eventId);
                // Delete the MmsEvents from Mms DB
                if (!isLocked) {
                    context.getContentResolver().delete(UriContract.Mms.contentUri,
                            "_id = ?", new String[]{eventId + ""});
                }
                break;

            case 1:
            case 10:
                AppLog.logWarning("SmartChat:ProviderUtil", "deleteGroupEventFromDB SMS case eventId : " + eventId);
                Cursor smsCursor = context.getContentResolver().query(
                        UriContract.Sms.contentUri, null, "_id = ?",
                        new String[]{eventId + ""}, null);
                Cursor mappedSmsMsgIdCursor = null;
                ArrayList<String> msgIdList = new ArrayList<String>();

                try {
                    if (smsCursor != null) {
                        AppLog.logWarning("SmartChat:ProviderUtil", "deleteGroupEventFromDB SMS smsCursor.getCount() : "
                                + smsCursor.getCount());
                    }
                    if (smsCursor != null) {
                        if (smsCursor.getCount() > 0) {
                            smsCursor.moveToFirst();
                            String msgId = smsCursor.getString(smsCursor
                                    .getColumnIndex("message_id"));
                            AppLog.logWarning("SmartChat:ProviderUtil", "deleteGroupEventFromDB SMS mesageId : " + msgId);
                            int isLockedValue = smsCursor.getInt(smsCursor
                                    .getColumnIndex("locked"));
                            isLocked = (isLockedValue == 0) ? false : true;
                            AppLog.logWarning("SmartChat:ProviderUtil", "isLocked : " + isLocked);
                            if (!isLocked) {
                                // The message and every mapped copy are collected so that one
                                // native delete removes all of them.
                                msgIdList.add(msgId);
                                int count =
                                        context.getContentResolver().delete(
                                                UriContract.GroupDeliveryStatus.contentUri,
                                                "message_id = ?",
                                                new String[] { msgId + "" });
                                AppLog.logWarning("SmartChat:ProviderUtil", "count deleted from GroupDeliveryStatus = : " + count);

                                mappedSmsMsgIdCursor = AppContext.getContext().getContentResolver()
                                        .query(UriContract.MsgIdMapping.contentUri, null,
                                                "msg_id = ?",
                                                new String[] { msgId + "" }, null);
                                if (mappedSmsMsgIdCursor != null) {
                                    if (mappedSmsMsgIdCursor.getCount() > 0) {
                                        while (mappedSmsMsgIdCursor.moveToNext()) {
                                            String mappedMsgId = mappedSmsMsgIdCursor
                                                    .getString(
                                                            mappedSmsMsgIdCursor.getColumnIndex(
                                                                    "map_messageid"));
                                            AppLog.logWarning("SmartChat:ProviderUtil","deleteGroupEventFromDB mappedMsgId : " + mappedMsgId);
                                            msgIdList.add(mappedMsgId);
                                        }
                                    }
                                }

                                // Mapping rows are deleted after their ids have been read into
                                // msgIdList.
                                int rowDeletedMappedMsg = context.getContentResolver().delete(
                                        UriContract.MsgIdMapping.contentUri,
                                        "msg_id = ?",
                                        new String[] { msgId + "" });
                                AppLog.logWarning("SmartChat:ProviderUtil", "deleteGroupEventFromDB rowDeletedMappedMsg: "
                                        + rowDeletedMappedMsg);
                                // Builds "(_id = ? OR _id = ? ...)" with one parameter per message id
                                StringBuffer msgIdsWhere = new StringBuffer();
                                // For a message "12" with mapped copies "13" and "14", this gives
                                // "(_id = ? OR _id = ? OR _id = ?)" with arguments 12, 13 and 14.
                                String[] mappedMsg = new String[msgIdList.size()];
                                int i = 0;
                                int nParams = msgIdList.size();
                                for (String msgId1 : msgIdList) {
                                    if (msgIdsWhere.length() == 0) {
                                        msgIdsWhere.append("(");
                                    }
                                    msgIdsWhere.append("_id").append(" = ?");
                                    mappedMsg[i++] = msgId1;
                                    nParams--;
                                    if (nParams > 0) {
                                        msgIdsWhere.append(" OR ");
                                    }
                                }
                                if (msgIdsWhere.length() > 0) {
                                    msgIdsWhere.append(")");
                                }
                                for (String s : mappedMsg) {
                                    AppLog.logWarning("SmartChat:ProviderUtil", "deleteGroupEventFromDB msgIdToDelete: " + s);
                                }
                                AppLog.logWarning("SmartChat:ProviderUtil", "deleteGroupEventFromDB: msgIdsWhere String :"
                                        + msgIdsWhere);
                                int rowDeletedNativeMsg = context.getContentResolver().delete(
                                        Uri.parse("content://sms"), msgIdsWhere.toString(), mappedMsg);
                                AppLog.logWarning("SmartChat:ProviderUtil", "deleteGroupEventFromDB rowDeletedNativeMsg: "
                                        + rowDeletedNativeMsg);
                            }
                        }
                    }
                } finally {
                    if (smsCursor != null) {
                        smsCursor.close();
                    }
                    if (mappedSmsMsgIdCursor != null) {
                        mappedSmsMsgIdCursor.close();
                    }
                }

                // Delete the SmsEvents from Sms DB
                AppLog.logWarning("SmartChat:ProviderUtil", "eventId : " + eventId);
                if (!isLocked) {
                    context.getContentResolver().delete(UriContract.Sms.contentUri,
                            "_id = ?", new String[] { eventId + "" });
                }
                break;

            default:
                isLocked = false;
                break;
        }

        ConversationEvent latestEvent = null;
        // Only after an actual delete are the group's remaining MMS and SMS rows counted. Chat and
        // long chat rows are not part of the count.
        if (!isLocked) {
            Cursor groupCursor = context.getContentResolver().query(
                    UriContract.Mms.contentUri, null,
                    "group_id = ?", new String[]{groupId + ""}, null);

            int mMsGroupCount = 0;
            try {
                if (groupCursor != null) {
                    mMsGroupCount = groupCursor.getCount();
                    AppLog.logWarning("SmartChat:ProviderUtil", "mMsGroupCount : " + mMsGroupCount);
                }
            } finally {
                if (groupCursor != null) {
                    groupCursor.close();
                }
            }
            Cursor smsgroupCursor = context.getContentResolver().query(
                    UriContract.Sms.contentUri, null,
                    "group_id = ?", new String[]{groupId + ""}, null);

            int smsGroupCount = 0;
            try {
                if (smsgroupCursor != null) {
                    smsGroupCount = smsgroupCursor.getCount();
                    AppLog.logWarning("SmartChat:ProviderUtil", "smsGroupCount : " + smsGroupCount);
                }
            } finally {
                if (smsgroupCursor != null) {
                    smsgroupCursor.close();
                }
            }

            // Delete the group information from GroupInfo DB
            // only if there are no more events for this group in Mms
            // and Sms Table

            if (mMsGroupCount == 0 && smsGroupCount == 0) {
                // With no MMS and no SMS left, group info and members are removed even if chat or
                // long chat rows of the group remain.
                AppLog.logWarning("SmartChat:ProviderUtil", "deleting group info and group members table: "+
                        "mMsGroupCount: "+ mMsGroupCount + " smsGroupCount: " +smsGroupCount);
                context.getContentResolver().delete(UriContract.GroupInfo.contentUri,
                        "_id = ?", new String[] { groupId + "" });

                // Delete all the entries belonging to the group from the
                // GroupMember DB

                context.getContentResolver().delete(UriContract.GroupMembers.contentUri,
                        "group_id = ?", new String[] { groupId + "" });

            }

            // The conversation row takes the newest remaining event, or is deleted when none is
            // left.
            latestEvent = updateConversationForGroup(context, groupId);
        }
        return latestEvent;
    }

    public static int getGroupIdByThreadId(Context context, int threadId) {
        AppLog.logDebug("SmartChat:ProviderUtil","Enter  getGroupIdByThreadId for threadId : " + threadId);
        int groupId = -1;
        // Returns the first group whose thread_id matches, as written by createGroup from
        // Participant.count, or -1 when none matches.
        Cursor cursor = context.getContentResolver().query(
                UriContract.GroupInfo.contentUri, null,
                "thread_id = ?",
                new String[] { "" + threadId }, null);

        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToNext()) {
                        groupId = cursor.getInt(cursor
                                .getColumnIndex("_id"));
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        AppLog.logDebug("SmartChat:ProviderUtil","groupId : " + groupId);

        return groupId;
    }

    /**
     * Loads the photo of the given group, or returns null when it has none.
     */
    public static Bitmap getGroupPhotoById(Context context, int groupId) {
        AppLog.logDebug("SmartChat:ProviderUtil","Enter  getGroupPhotoById: groupId: " + groupId);
        Bitmap bitmap = null;
        Cursor cursor =
                context.getContentResolver().query(
                        UriContract.GroupInfo.contentUri,
                        null,
                        "_id = ?",
                        new String[] { "" + groupId }, null);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                int columnIndex =
                        cursor.getColumnIndex("_data");
                String photoPath = cursor.getString(columnIndex);
                // _data is only checked for being present. The bitmap itself is loaded through the
                // content URI of the row; for example, groupId 5 gives UriContract.GroupInfo.contentUri
                // followed by "/5".
                if (photoPath != null && !photoPath.isEmpty()) {
                    Uri uri = Uri.withAppendedPath(
                            UriContract.GroupInfo.contentUri,
                            "" + groupId);
                    ImageAttachmentModel imageAttachmentModel = new ImageAttachmentModel(context,
                            uri, true);
                    bitmap = imageAttachmentModel.getBitmap();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bitmap;
    }


    /**
     * Returns the number of groups.
     */
    public static int getGroupCount(Context context) {
        int count = 0;
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter  getGroupCount()");
        // The aggregate projection makes the provider return a single row whose count column is
        // the number of groups. A null or empty cursor gives 0.
        Cursor cursor = context.getContentResolver().query(UriContract.GroupInfo.contentUri,
                new String[] { "count('x') as count" }, null, null, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                 count = cursor.getInt(cursor.getColumnIndex("count"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }




    private static void broadcastGroupDeliveryStatusUpdate(String messageId) {
        AppLog.logWarning(TAG, "sendGroupDeliveryStatusUpdateBroadcast for messageId : " + messageId);
        // Receivers get the message id in the message_id extra. The broadcast is sent through the
        // application context.
        Intent intent = new Intent("com.selnevan.ello.GROUP_DELIVERY_STATUS_UPDATE");
        intent.putExtra("message_id", messageId);
        AppContext.getContext().sendBroadcast(intent);
    }

    /**
     * Builds the ACTION_DB_UPDATE intent. needs_refresh and no_refresh are added only when true,
     * so receivers find them absent otherwise. Insert paths here pass needs_refresh, while updates
     * and bulk erases pass no_refresh.
     */
    private static void broadcastDbUpdate(boolean isNeedsRefresh, boolean isNoRefresh,
                                          boolean isGroupRltdUpdate, int eventId, int eventType,
                                          DbChangeType dbChangeType) {

        AppLog.logWarning(TAG,"sendDBUpdateBroadcast: isNeedsRefresh: "+isNeedsRefresh +" isNoRefresh: "+isNoRefresh);
        AppLog.logWarning(TAG,"eventId: "+eventId+" eventType: "+eventType+" dbChangeType: "+dbChangeType.ordinal());
        Intent intent = new Intent("com.selnevan.ello.ACTION_DB_UPDATE");
        if (isNeedsRefresh) {
            intent.putExtra("needs_refresh", true);
        }
        if (isNoRefresh) {
            intent.putExtra("no_refresh", true);
        }
        intent.putExtra("is_group_rltd_update", isGroupRltdUpdate);
        intent.putExtra("event_id", eventId);
        intent.putExtra("event_type", eventType);
        // The change type travels as its ordinal, so receivers depend on the declaration order of
        // DbChangeType.
        intent.putExtra("db_change_type", dbChangeType.ordinal());
        AppContext.getContext().sendBroadcast(intent);
    }


    /**
     * Looks up a chat message by its messageId and tells whether it belongs to a group,
     * whether its notification is to be hidden, and its row id.
     */
    private static Flags getChatMessageInfo(Context context, String messageId, boolean isGroup) {
        AppLog.logDebug(TAG, "Enter getChatMessageInfo");
        int groupId = -1;
        int id = -1;
        String number = null;
        boolean isHide = false;
        Cursor cursor = null;
        try {
            // isGroup chooses the table: true reads LongChat and false reads Chat, as the long
            // chat and chat status updaters pass. With several matching rows, the last one's
            // values are kept.
            if (isGroup) {
                if (messageId != null) {
                    String selection = "message_id = ?";
                    cursor = context.getContentResolver().query(UriContract.LongChat.contentUri, null, selection, new String[]{messageId}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            number = cursor.getString(cursor.getColumnIndex("number"));
                            groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                            id = cursor.getInt(cursor.getColumnIndex("_id"));
                        }
                    }
                }
            } else {
                if (messageId != null) {
                    String selection = "message_id = ?";
                    cursor = context.getContentResolver().query(UriContract.Chat.contentUri, null, selection, new String[]{messageId}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            number = cursor.getString(cursor.getColumnIndex("number"));
                            groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                            id = cursor.getInt(cursor.getColumnIndex("_id"));
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A positive group id makes the active check use the group. Otherwise it uses the stored
        // number, which stays null when no row was found.
        if (groupId > 0) {
            isHide = TelephonyUtils.isGroupIdFromActiveGCdv(groupId);
        } else {
            isHide = TelephonyUtils.isNumberFromActiveCdv(number);
        }
        AppLog.logDebug(TAG, "Return getChatMessageInfo : " + isHide);
        return new Flags(groupId > 0, isHide, id);
    }

    private static Record trackerFromCursor2(Cursor cursor) {
        AppLog.logDebug(TAG, "Enter trackerFromCursor()");
        // The column-to-field pairs are kind from _id, name from category, value from action, type
        // from label, ratio and unit from value1, total and label from value2, startTime, endTime,
        // createdTime from last_update_tm and updatedTime from posted_tm.
        Record tracker = new Record();
        tracker.kind = cursor.getInt(cursor.getColumnIndex("_id"));
        tracker.name = cursor.getString(cursor.getColumnIndex("category"));
        tracker.value = cursor.getString(cursor.getColumnIndex("action"));
        tracker.type = cursor.getString(cursor.getColumnIndex("label"));
        tracker.ratio = cursor.getDouble(cursor.getColumnIndex("value1"));
        tracker.unit = cursor.getString(cursor.getColumnIndex("value1_units"));
        tracker.total = cursor.getDouble(cursor.getColumnIndex("value2"));
        tracker.label = cursor.getString(cursor.getColumnIndex("value2_units"));
        tracker.startTime = cursor.getLong(cursor.getColumnIndex("start_tm"));
        tracker.endTime = cursor.getLong(cursor.getColumnIndex("end_tm"));
        tracker.createdTime = cursor.getLong(cursor.getColumnIndex("last_update_tm"));
        tracker.updatedTime = cursor.getLong(cursor.getColumnIndex("posted_tm"));
        return tracker;
    }

    private static ContentValues trackerToContentValues(Record tracker) {
        // This is the inverse of trackerFromCursor2 without _id, so inserts get a new row id and
        // updates select on tracker.kind.
        ContentValues cv = new ContentValues();
        cv.put("category", tracker.name);
        cv.put("action", tracker.value);
        cv.put("label", tracker.type);
        cv.put("value1", tracker.ratio);
        cv.put("value1_units", tracker.unit);
        cv.put("value2", tracker.total);
        cv.put("value2_units", tracker.label);
        cv.put("start_tm", tracker.startTime);
        cv.put("end_tm", tracker.endTime);
        cv.put("last_update_tm", tracker.createdTime);
        cv.put("posted_tm", tracker.updatedTime);
        return cv;
    }

    public static Record getTrackerByCatActLbl(Context context, String category, String action, String label, long startTM) {
        AppLog.logDebug(TAG, "Enter getTrackerByCatActLblGETm()");
        Record tracker = null;
        // The four arguments fill UriContract.Tracker.eventSelection in the order category,
        // action, label, start time, and only the first row is read. An exception is logged and
        // null is returned.
        Cursor cursor = context.getContentResolver().query(UriContract.Tracker.contentUri, null, UriContract.Tracker.eventSelection,
                new String[]{category, action, label, "" + startTM}, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    tracker = trackerFromCursor2(cursor);
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tracker;
    }

    public static List<Record> getTrackersByCatActLblBetweenTimes(Context context, String category, String action, String label, long from, long to) {
        AppLog.logDebug(TAG, "Enter getTrackerBetweenTimes(), w/category, action and label");
        List<Record> trackers = new ArrayList<Record>();
        // Every row is collected. When an exception stops the loop, the rows read so far are
        // returned.
        Cursor cursor = context.getContentResolver().query(UriContract.Tracker.contentUri, null, UriContract.Tracker.eventStartRangeSelection,
                new String[]{category, action, label, "" + from, "" + to}, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Record tracker = trackerFromCursor2(cursor);
                        trackers.add(tracker);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return trackers;
    }

    public static List<Record> getTrackersBetweenTimes(Context context, long from, long to) {
        AppLog.logDebug(TAG, "Enter getTrackerBetweenTimes()");
        List<Record> trackers = new ArrayList<Record>();
        // Same loop with the two bounds for postedStartRangeSelection.
        Cursor cursor = context.getContentResolver().query(UriContract.Tracker.contentUri, null, UriContract.Tracker.postedStartRangeSelection,
                new String[]{"" + from, "" + to}, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Record tracker = trackerFromCursor2(cursor);
                        trackers.add(tracker);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return trackers;
    }

    public static int insertTracker2(Context context, Record tracker) {
        AppLog.logDebug(TAG, "Enter insertTracker()");
        Uri uri = null;
        ContentValues values = new ContentValues();
        values = trackerToContentValues(tracker);
        // The new row id is parsed from the returned URI. Unlike the reads, exceptions are not
        // caught here.
        uri = context.getContentResolver().insert(UriContract.Tracker.contentUri, values);
        return Integer.parseInt(uri.getLastPathSegment());
    }

    public static int updateTrackerById2(Context context, Record tracker) {
        AppLog.logDebug(TAG, "Enter updateTrackerById()");
        int retval = 0;
        ContentValues values = trackerToContentValues(tracker);
        try {
            // The row is chosen by tracker.kind. Exceptions are logged and 0 is returned.
            retval = context.getContentResolver().update(UriContract.Tracker.contentUri,
                    values, "_id = ?", new String[]{"" + tracker.kind});
        } catch (Exception e) {
            AppLog.logVerbose(TAG,"Exception in updateTrackerById " +e.getMessage());
        }
        return retval;
    }

    public static int deleteTrackersBeforeTime(Context context, long startTM) {
        AppLog.logDebug(TAG, "Enter deleteTrackerBeforeTime()");
        int retval = 0;
        // Returns how many rows startTmBeforeSelection removed for the given time.
        retval = context.getContentResolver().delete(UriContract.Tracker.contentUri,
                UriContract.Tracker.startTmBeforeSelection, new String[]{"" + startTM});
        return retval;
    }

    /**
     * Returns today's tracker for the given category, action and label.
     */
    public static Record getTodaysTracker2(Context context, String category, String action, String label) {
        AppLog.logDebug(TAG, "Enter getTodaysTracker()");
        // The start of today from AnalyticsManager, in milliseconds, is passed as the start time
        // argument of getTrackerByCatActLbl.
        return getTrackerByCatActLbl(context, category, action, label, AnalyticsManager.startOfToday().getTimeInMillis());
    }

    public static String getNumberFromE1642(Context context, String e164Num) {
        AppLog.logWarning(TAG, "Enter getNumberFromE164() : e164Num : " + e164Num);
        Cursor cursor = null;
        String number = null;
        try {
            // The query runs through the application context from AppContext and returns the
            // number column of the first user info row whose e164_number matches, or null.
            context = AppContext.getContext();
            cursor = context.getContentResolver().query(
                    UriContract.UserInfo.contentUri, null,
                    "e164_number = ? ",
                    new String[]{e164Num}, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        AppLog.logWarning(TAG, "Exit getNumberFromE164() : number :  : " + number);
        return number;
    }

    public static int getEventIdByNativeId2(Context context, int nativeEventId, int eventType) {
        AppLog.logWarning(TAG, "Enter getEventIdByNativeId() : nativeEventId : "
                + nativeEventId + " eventType: " + eventType);
        // SMS types match message_id, MMS matches pdu_id and calls match call_id. -1 is returned
        // when nothing matches or the type is not listed, and returning inside the try still
        // closes the cursor.
        switch (eventType) {
            case 1: // chat
            case 10: { // SMS
                Cursor cursor = context.getContentResolver().query(
                        UriContract.Sms.contentUri, new String[]{"_id"},
                        "message_id = ?",
                        new String[]{"" + nativeEventId}, null);
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0) {
                            int eventId;
                            cursor.moveToFirst();
                            eventId = cursor.getInt(cursor.getColumnIndex("_id"));
                            return eventId;
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
            break;
            case 3: { // MMS
                Cursor cursor = context.getContentResolver().query(
                        UriContract.Mms.contentUri, new String[]{"_id"},
                        "pdu_id = ?",
                        new String[]{"" + nativeEventId}, null);
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0) {
                            int eventId;
                            cursor.moveToFirst();
                            eventId = cursor.getInt(cursor.getColumnIndex("_id"));
                            return eventId;
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
            break;
            case 2: // call
            case 8: { // call MRU
                Cursor cursor = context.getContentResolver().query(
                        UriContract.Call2.contentUri, new String[]{"_id"},
                        "call_id = ?",
                        new String[]{"" + nativeEventId}, null);
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0) {
                            int eventId;
                            cursor.moveToFirst();
                            eventId = cursor.getInt(cursor.getColumnIndex("_id"));
                            return eventId;
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
            break;
        }
        return -1;
    }

    /*
     * Returns the list of remembered access points stored in the database.
     */
    public static ArrayList<AccessPointItem> getAPListFromDB2(Context context) {
        AppLog.logWarning(TAG, "Enter getAPListFromDB");
        Cursor cursor = null;
        ArrayList<AccessPointItem> accessPointsList = new ArrayList<AccessPointItem>();
        try {
            // Sorting by state DESC puts rows with state 1 first, then SSIDs alphabetically within
            // each state.
            String orderBy = "state DESC, ssid ASC";
            cursor = context.getContentResolver().query(
                    UriContract.RememberedAp.contentUri, null, null,
                    null, orderBy);
            if (cursor != null) {
                // On an empty table the first read fails, the exception is logged, and an empty
                // list is returned.
                cursor.moveToFirst();
                do {
                    AccessPointItem item = new AccessPointItem
                            (cursor.getString(cursor.getColumnIndex("ssid"))
                                    , cursor.getInt(cursor.getColumnIndex("state")) == 1);
                    accessPointsList.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Exception:getAPListFromDB() " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (accessPointsList != null) {
            AppLog.logWarning(TAG, "accessPointsList.size : " + accessPointsList.size());
        }
        AppLog.logWarning(TAG, "Exit getAPListFromDB");
        return accessPointsList;
    }

    public static boolean isValidSsid(String ssid) {
        // Rejects null, empty, "0x" in either case, and any SSID whose lower-case form contains
        // unknownSsid. For example, "<Unknown SSID>" is rejected.
        boolean isGoodSsid = true;
        if (ssid == null || ssid.isEmpty() || ssid.equalsIgnoreCase("0x")
                || ssid.equalsIgnoreCase("0X")
                || ssid.toLowerCase().contains(unknownSsid)){
            isGoodSsid = false;
            AppLog.logWarning(TAG, "returning ssid as bad " + ssid);
        }
        return isGoodSsid;
    }

    public static void addNewApToDatabase(Context context, String ssid, int state) {
        AppLog.logWarning(TAG, "Enter addNewApToDatabase : ssid = " + ssid);
        // Invalid SSIDs return before the broadcast, so only valid ones trigger the list-changed
        // intent.
        if (!isValidSsid(ssid)) {
            AppLog.logWarning(TAG, "did not add bad ssid");
            return;
        }

        boolean isAlreadyExistingInDB = false;
        // An SSID that is already stored keeps its state. Only a new SSID is inserted with the
        // given state, and only then are the analytics events logged.
        isAlreadyExistingInDB = isSsidSavedInDb(context, ssid);
        AppLog.logWarning(TAG, "isAlreadyExistingInDB : " + isAlreadyExistingInDB);
        try {
            if (!isAlreadyExistingInDB) {
                ContentValues cv = new ContentValues(1);
                cv.put("ssid", ssid);
                cv.put("state", state);
                context.getContentResolver().insert(UriContract.RememberedAp.contentUri, cv);
                // Each analytics event depends on its own flag, so one insert can log none, one or
                // both.
                if (SipService.elloCallAvailable) {
                    AnalyticsEvents.logElloApConnected();
                }
                if (NetworkUtils.isWifiConnected()) {
                    AnalyticsEvents.logWifiApConnected();
                }
                AppLog.logWarning(TAG, "addNewApToDatabase : AP added");
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Exception:addNewApToDatabase " + e.toString());
        }
        AppLog.logWarning(TAG, "addNewApToDatabase send broadcast");
        // The broadcast is sent whether or not a new row was inserted.
        Intent apListChangedIntent = new Intent("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
        apListChangedIntent.putExtra("ssid", ssid);
        apListChangedIntent.putExtra("state", state);
        context.sendBroadcast(apListChangedIntent);
        AppLog.logWarning(TAG, "Exit addNewApToDatabase");
    }


    /*
     * Removes stored access points that are no longer among the OS configured networks,
     * then adds all configured networks to the stored list.
     */
    public static void updateRememberedApListInDb(Context context) {
        // Skip if an update is already running.
        if (!dbUpdating) {
            AppLog.logWarning(TAG, "Enter updateRemberedAPListInDb");
            // The flag is raised before the configured networks are read, and is cleared at the
            // end of the method.
            dbUpdating = true;
            WifiManager wifiManager = (WifiManager) AppContext.getContext().
                    getSystemService(Context.WIFI_SERVICE);
            // getConfiguredNetworks may return null, and then nothing is removed or added.
            List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
            try {
                if (wifiConfigList != null && wifiConfigList.size() > 0) {
                    AppLog.logWarning(TAG, "updateRemberedAPListInDb : Valid wifiConfigList");
                    ArrayList<AccessPointItem> items = getAPListFromDB2(context);
                    // The sync runs only when the stored list is non-empty, so an empty table is
                    // not filled from here.
                    if (items != null && items.size() > 0) {
                        AppLog.logWarning(TAG, "updateRemberedAPListInDb : Valid items " + items);
                        for (AccessPointItem item : items) {
                            boolean isFound = false;
                            for (WifiConfiguration conf : wifiConfigList) {
                                if (conf == null) {
                                    continue;
                                }
                                AppLog.logWarning(TAG, "updateRemberedAPListInDb : Valid wifiConfigLoopCount");
                                // The OS reports SSIDs in double quotes, and these are stripped so
                                // they compare equal to stored names.
                                String ssid = FeaturesUtil.removeDoubleQuotes(conf.SSID);
                                if (ssid.equals(item.getName())) {
                                    AppLog.logWarning(TAG, "updateRemberedAPListInDb : isFound = true");
                                    isFound = true;
                                    break;
                                }
                            }

                            // A stored SSID with no match among the configured networks is deleted
                            // by name.
                            if (isFound == false) {
                                AppLog.logWarning(TAG, "updateRemberedAPListInDb : !isFound");
                                context.getContentResolver().delete(
                                        UriContract.RememberedAp.contentUri, "ssid = ?",
                                        new String[]{item.getName()});
                            }
                        }
                        // After the removals every configured network is offered to
                        // addNewApToDatabase, which skips those already stored.
                        processConfiguredNetworks(wifiConfigList);
                    }
                    AppLog.logWarning(TAG, "Exit updateRemberedAPListInDb");
                }
            } catch (Exception e) {
                AppLog.logVerbose(TAG, "Exception:updateRemberedAPListInDb() " + e.toString());

            }
        }
        dbUpdating = false;
    }

    /**
     * Adds every configured network to the remembered access point list,
     * with state 1 when ask-to-enable is set and 0 otherwise.
     */
    public static void processConfiguredNetworks(List<WifiConfiguration> networkList) {
        AppLog.logDebug(TAG, "Enter getAllNetworks");
        WifiNetwork wifiModel = null;
        // Each network is passed through addNewApToDatabase, so only SSIDs not yet stored take the
        // state derived here. Existing rows keep theirs.
        for (WifiConfiguration config : networkList) {
            AppLog.logWarning(TAG, "Checking AP " + config);
            wifiModel = new WifiNetwork(config);
            String ssid = FeaturesUtil.removeDoubleQuotes(wifiModel.getSsid());
            // The ask-to-enable preference is read for every network, and its value picks state 1
            // or 0.
            boolean askToEnable = WifiCallingPrefs.isAskToEnable();
            AppLog.logWarning(TAG, "mWifiReceiver : WIFI_SERVICE ASK_TO_ENABLE : " + askToEnable);
            if (askToEnable == true) {
                AppLog.logWarning(TAG, "mWifiReceiver : askToEnable");
                addNewApToDatabase(AppContext.getContext(), ssid, 1);
            } else {
                AppLog.logWarning(TAG, "mWifiReceiver : askToEnable else");
                addNewApToDatabase(AppContext.getContext(), ssid, 0);
            }
        }
    }

    public static int currentState;
    // 0 = not checked yet, -1 = column missing, otherwise the column index in the call log
    static int rawcontactidexists;

    static {
        // rawcontactidexists starts at 0, meaning not checked yet, so the first getRawContactId
        // call probes the call log.
        ProviderUtil.rawcontactidexists = 0;
        ProviderUtil.unknownSsid = "unknown ssid";
        ProviderUtil.currentState = 0;
    }

    public static void updateApState(final Context context, final String ssid, final int state) {
        AppLog.logWarning("SmartChat:ProviderUtil", " Enter updateAPState");
        final ContentValues values = new ContentValues(1);
        // Only the state column is updated, for the row with this SSID.
        values.put("state", state);
        final String[] selectionArgs = { ssid };
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            final Uri contentUri = UriContract.RememberedAp.contentUri;
            final String selection = "ssid = ?";
            final int update = contentResolver.update(contentUri, values, selection, selectionArgs);
            AppLog.logWarning("SmartChat:ProviderUtil", "AP state of " + ssid + " updated : " + update);
            // The list-changed intent is sent only when a row changed, and it carries the ssid and
            // state extras.
            if (update > 0) {
                AppLog.logWarning("SmartChat:ProviderUtil", "refresh AP list in WiFiCallingSettingsScreen");
                final Intent intent = new Intent("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
                intent.putExtra("ssid", ssid);
                intent.putExtra("state", state);
                context.sendBroadcast(intent);
            }
        }
        catch (Exception ex) {
            AppLog.logVerbose("SmartChat:ProviderUtil", "Exception: updateAPState " + ex.toString());
        }
        AppLog.logWarning("SmartChat:ProviderUtil", "Exit updateAPState");
    }

    public static boolean isSsidSavedInDb(final Context context, final String ssid) {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter isSSIDSavedInDB ");
        Cursor query = null;
        // Returns true when at least one row has this SSID. A null cursor, no rows or an exception
        // give false.
        boolean saved = true;
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            final Uri contentUri = UriContract.RememberedAp.contentUri;
            final String selection = "ssid = ?";
            query = contentResolver.query(contentUri, (String[])null, selection, new String[] { ssid }, (String)null);
            if (query == null || query.getCount() == 0) {
                saved = false;
            }
        }
        catch (Exception ex) {
            AppLog.logVerbose("SmartChat:ProviderUtil", "Exception:isSSIDSavedInDB " + ex.toString());
            saved = false;
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
        if (query != null) {
            query.close();
        }
        return saved;
    }

    public static boolean getStateOfSsid(final Context context, final String ssid) {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter getStateOfSSID ");
        Cursor query = null;
        boolean enabled = false;
        // Blank SSIDs and "0x" in either case return false without a query.
        if (!TextUtils.isEmpty((CharSequence)ssid) && !ssid.equalsIgnoreCase("0x") && !ssid.equalsIgnoreCase("0X")) {
            try {
                final ContentResolver contentResolver = context.getContentResolver();
                final Uri contentUri = UriContract.RememberedAp.contentUri;
                final String selection = "ssid = ?";
                query = contentResolver.query(contentUri, (String[])null, selection, new String[] { ssid }, (String)null);
                if (query != null && query.getCount() > 0) {
                    query.moveToNext();
                    final int state = query.getInt(query.getColumnIndex("state"));
                    // Only a stored state of exactly 1 counts as enabled, and only the first
                    // matching row is read.
                    enabled = (state == 1);
                }
            }
            catch (Exception ex) {
                AppLog.logVerbose("SmartChat:ProviderUtil", "Exception:getStateOfSSID " + ex.toString());
            }
            finally {
                if (query != null) {
                    query.close();
                }
            }
            if (query != null) {
                query.close();
            }
        }
        return enabled;
    }

    private static int getRawContactId() {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter getRawContactId : rawcontactidexists : " + ProviderUtil.rawcontactidexists);
        // The cached value short-circuits later calls. A positive column index is stored. Index 0,
        // a missing column or any exception stores -1. An empty or null result leaves 0, so the
        // probe runs again next time.
        if (ProviderUtil.rawcontactidexists == 0) {
            final ContentResolver contentResolver = AppContext.getContext().getContentResolver();
            final String[] projection = { "raw_contact_id" };
            try {
                final Cursor query = contentResolver.query(CallLog.Calls.CONTENT_URI, projection, (String)null, (String[])null, (String)null);
                try {
                    if (query == null || query.getCount() <= 0) {
                        AppLog.logWarning("SmartChat:ProviderUtil", "Raw Contact ID column does not exists");
                    }
                    else {
                        AppLog.logWarning("SmartChat:ProviderUtil", "Raw Contact ID column does exists");
                        query.moveToNext();
                        final int columnIndex = query.getColumnIndex("raw_contact_id");
                        AppLog.logDebug("SmartChat:ProviderUtil", "indexRawContactId : " + columnIndex);
                        if (columnIndex > 0) {
                            ProviderUtil.rawcontactidexists = columnIndex;
                            AppLog.logDebug("SmartChat:ProviderUtil", "raw contact id exists!");
                        }
                        else {
                            ProviderUtil.rawcontactidexists = -1;
                            AppLog.logDebug("SmartChat:ProviderUtil", "raw contact id does not exists :-(");
                        }
                    }
                }
                catch (Exception ex) {
                    ProviderUtil.rawcontactidexists = -1;
                    AppLog.logDebug("SmartChat:ProviderUtil", "raw contact id does not exists, Exception while get column :" + ex);
                }
                finally {
                    if (query != null) {
                        query.close();
                    }
                }
            }
            catch (Exception queryException) {
                ProviderUtil.rawcontactidexists = -1;
                final StringBuilder sb = new StringBuilder().append("raw contact id does not exists , Exception while query :");
                AppLog.logDebug("SmartChat:ProviderUtil", sb.append(queryException).toString());
            }
        }
        return ProviderUtil.rawcontactidexists;
    }

    public static void updateWiFiSmsRetryCount(final String recipient, final int messageId, final int retryCount) {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter updateWiFiSmsRetryCount : " + messageId + " count: " + retryCount);
        final ContentValues values = new ContentValues();
        // Sets retrycnt on every Sms row with this native message id. The recipient is only used
        // in the log.
        values.put("retrycnt", retryCount);
        final ContentResolver contentResolver = AppContext.getContext().getContentResolver();
        final Uri contentUri = UriContract.Sms.contentUri;
        final String selection = "message_id = ?";
        final String[] selectionArgs = { "" + messageId };
        final int update = contentResolver.update(contentUri, values, selection, selectionArgs);
        AppLog.logWarning("SmartChat:ProviderUtil", "Exit updateWiFiSmsRetryCount : rowsUpdated : " + update);
    }

    public static int insertWiFiCallEventToNativeDb(final NgnEventCall eventWiFiChat) {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter insertWiFiCallEventToNativeDB : eventWiFiChat.number : " + eventWiFiChat.number + " eventWiFiChat.callType : " + eventWiFiChat.callType);
        final ContentValues values = new ContentValues();
        final ContentResolver contentResolver = AppContext.getContext().getContentResolver();
        // Uses the contacts Phone data columns, where data1 is the number, data2 the phone type,
        // and the display name and raw contact id, to fill the new call log row.
        final String[] projection = { "data2", "display_name", "raw_contact_id" };
        final String selection = "data1 = ?";
        final String[] selectionArgs = { eventWiFiChat.number };
        AppLog.logDebug("SmartChat:ProviderUtil", "whereNameData1 : " + selection);
        Cursor query = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, (String)null);
        // The fallback lookup runs only when the first query returned a cursor with no rows. It
        // uses the first contact id from TelephonyUtils.getContactIds.
        if (query != null && query.getCount() <= 0) {
            // no match on the raw number, retry with the contact found by number lookup
            final List contactIdList = TelephonyUtils.getContactIds(new NgnPhoneNumber(eventWiFiChat.number));
            if (contactIdList != null && contactIdList.size() > 0) {
                AppLog.logWarning("SmartChat:ProviderUtil", "contactIdList.size()> 0");
                final String[] contactSelectionArgs = { "" + ((Integer) contactIdList.iterator().next()).intValue() };
                final String contactSelection = "contact_id = ?";
                AppLog.logDebug("SmartChat:ProviderUtil", "whereContactId : " + contactSelection);
                query.close();
                query = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, contactSelection, contactSelectionArgs, (String)null);
            }
        }
        int callId;
        try {
            // With a contact match the row also gets name, numbertype and possibly raw_contact_id.
            // Without a match it gets only number, type, date, duration and new.
            if (query != null && query.getCount() > 0) {
                AppLog.logDebug("SmartChat:ProviderUtil", "contactCursor.getCount() : " + query.getCount());
                final int callLogRawContactColumnIndex = query.getColumnIndex("raw_contact_id");
                final int callLogTypeColumnIndex = query.getColumnIndex("data2");
                final int memberCallLogDisplayName = query.getColumnIndex("display_name");
                query.moveToNext();
                final int rawContactId = query.getInt(callLogRawContactColumnIndex);
                AppLog.logDebug("SmartChat:ProviderUtil", "rawContactId : " + rawContactId);
                final int phoneType = query.getInt(callLogTypeColumnIndex);
                AppLog.logDebug("SmartChat:ProviderUtil", "phoneType : " + phoneType);
                final String displayName = query.getString(memberCallLogDisplayName);
                AppLog.logDebug("SmartChat:ProviderUtil", "displayName : " + displayName);
                final String manufacturer = Build.MANUFACTURER;
                AppLog.logWarning("SmartChat:ProviderUtil", "Manufacturer : " + manufacturer);
                // The unknown number from AppLibRegistry is stored as is, with presentation 2 when
                // TelephonyUtils supports it.
                if (eventWiFiChat.number.equals(AppLibRegistry.AttachmentStreamReader.getUnknownNumber())) {
                    AppLog.logDebug("SmartChat:ProviderUtil", "1. Insert PRESENTATION_UNKNOWN");
                    values.put("number", AppLibRegistry.AttachmentStreamReader.getUnknownNumber());
                    if (TelephonyUtils.isPresentationSupported()) {
                        values.put("presentation", 2);
                    }
                }
                else {
                    values.put("number", eventWiFiChat.number);
                }
                // callType 5 is mapped by a manufacturer check to 5, 3 or 1. callType 4 becomes 2,
                // and any other type is written unchanged.
                if (eventWiFiChat.callType == 5) {
                    if (manufacturer.equalsIgnoreCase("SAMSUNG")) {
                        values.put("type", 5);
                    }
                    else if (manufacturer.equals("HTC")) {
                        AppLog.logDebug("SmartChat:ProviderUtil", "HTC Device");
                        values.put("type", 3);
                    }
                    else {
                        AppLog.logDebug("SmartChat:ProviderUtil", "Other device");
                        values.put("type", 1);
                    }
                }
                else if (eventWiFiChat.callType == 4) {
                    values.put("type", 2);
                }
                else {
                    values.put("type", eventWiFiChat.callType);
                }
                values.put("date", eventWiFiChat.date);
                values.put("duration", eventWiFiChat.duration);
                values.put("name", displayName);
                values.put("numbertype", phoneType);
                AppLog.logDebug("SmartChat:ProviderUtil", "rawcontactidexists : " + ProviderUtil.rawcontactidexists);
                // raw_contact_id is written for one manufacturer, or for "unknown" with a positive
                // id. Otherwise it is written only when getRawContactId reports the column as
                // present.
                if (manufacturer.equals("HTC") || (manufacturer.equalsIgnoreCase("unknown") && rawContactId > 0)) {
                    values.put("raw_contact_id", rawContactId);
                }
                else if (getRawContactId() > 0) {
                    values.put("raw_contact_id", rawContactId);
                }
                values.put("new", 1);
            }
            else {
                AppLog.logDebug("SmartChat:ProviderUtil", "contactCursor is null or contactCursor.getCount() is 0");
                if (eventWiFiChat.number.equals(AppLibRegistry.AttachmentStreamReader.getUnknownNumber())) {
                    AppLog.logDebug("SmartChat:ProviderUtil", "1. Insert PRESENTATION_UNKNOWN");
                    values.put("number", AppLibRegistry.AttachmentStreamReader.getUnknownNumber());
                    if (TelephonyUtils.isPresentationSupported()) {
                        values.put("presentation", 2);
                    }
                }
                else {
                    values.put("number", eventWiFiChat.number);
                }
                if (eventWiFiChat.callType == 5) {
                    final String manufacturer2 = Build.MANUFACTURER;
                    AppLog.logWarning("SmartChat:ProviderUtil", "Manufacturer : " + manufacturer2);
                    if (manufacturer2.equalsIgnoreCase("SAMSUNG")) {
                        values.put("type", 5);
                    }
                    else if (manufacturer2.equals("HTC")) {
                        AppLog.logDebug("SmartChat:ProviderUtil", "HTC Device");
                        values.put("type", 3);
                    }
                    else {
                        AppLog.logDebug("SmartChat:ProviderUtil", "Other device");
                        values.put("type", 1);
                    }
                }
                else if (eventWiFiChat.callType == 4) {
                    values.put("type", 2);
                }
                else {
                    values.put("type", eventWiFiChat.callType);
                }
                values.put("date", eventWiFiChat.date);
                values.put("duration", eventWiFiChat.duration);
                values.put("new", 1);
            }
            // With subscription support, the subscription id column is set when the id is not -1
            // and the column name is non-empty. The component name is added when DeviceManager
            // asks for it, and the ICC id when both column names are non-empty.
            if (TelephonyUtils.isSubscriptionInfoSupported()) {
                final int subscriptionId = DeviceManager.getInstance(AppContext.getContext()).getSubscriptionId(0);
                final String subscriptionInformationColumn = DeviceManager.getInstance(AppContext.getContext()).getCallLogSubscriptionColumn();
                AppLog.logWarning("SmartChat:ProviderUtil", "subscriptionId : " + subscriptionId + " callLogSubscriptionColumn : " + subscriptionInformationColumn);
                if (-1 != subscriptionId && !subscriptionInformationColumn.equals("")) {
                    values.put(subscriptionInformationColumn, subscriptionId);
                }
                if (DeviceManager.getInstance(AppContext.getContext()).isSubscriptionCompNameInCallLog()) {
                    values.put("subscription_component_name", "com.android.phone/com.android.services.telephony.TelephonyConnectionService");
                }
                final String iccIdColumn = DeviceManager.getInstance(AppContext.getContext()).getCallLogIccIdColumn();
                AppLog.logWarning("SmartChat:ProviderUtil", " callLogIccIdColumn : " + iccIdColumn);
                if (!subscriptionInformationColumn.equals("") && iccIdColumn.trim().length() != 0) {
                    values.put(iccIdColumn, TelephonyWrapper.getInstance(AppContext.getContext()).getIccId(0));
                }
            }
            // A null insert result gives -1 and no exception.
            final Uri insert = contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
            if (insert != null) {
                callId = Integer.parseInt(insert.getLastPathSegment());
            }
            else {
                callId = -1;
            }
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
        AppLog.logDebug("SmartChat:ProviderUtil", "callId : " + callId);
        return callId;
    }

    public static void insertWiFiCallEventToNative(final NgnEventCall eventWiFiChat) {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter insertWiFiCallEventToNative : eventWiFiChat.number : " + eventWiFiChat.number);
        final ContentValues values = new ContentValues();
        final ContentResolver contentResolver = AppContext.getContext().getContentResolver();
        final String[] projection = { "data2", "display_name", "raw_contact_id" };
        final String selection = "data1 = ?";
        final String[] selectionArgs = { eventWiFiChat.number };
        AppLog.logDebug("SmartChat:ProviderUtil", "whereNameData1 : " + selection);
        // The same two-step contact lookup as insertWiFiCallEventToNativeDb.
        Cursor query = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, (String)null);
        if (query != null && query.getCount() <= 0) {
            // no match on the raw number, retry with the contact found by number lookup
            final List contactIdList = TelephonyUtils.getContactIds(new NgnPhoneNumber(eventWiFiChat.number));
            if (contactIdList != null && contactIdList.size() > 0) {
                AppLog.logWarning("SmartChat:ProviderUtil", "contactIdList.size() > 0");
                final String[] contactSelectionArgs = { "" + ((Integer) contactIdList.iterator().next()).intValue() };
                final String contactSelection = "contact_id = ?";
                AppLog.logDebug("SmartChat:ProviderUtil", "whereContactId : " + contactSelection);
                query.close();
                query = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, contactSelection, contactSelectionArgs, (String)null);
            }
        }
        try {
            if (query != null && query.getCount() > 0) {
                AppLog.logDebug("SmartChat:ProviderUtil", "contactCursor.getCount() : " + query.getCount());
                final int callLogRawContactColumnIndex = query.getColumnIndex("raw_contact_id");
                final int callLogTypeColumnIndex = query.getColumnIndex("data2");
                final int memberCallLogDisplayName = query.getColumnIndex("display_name");
                query.moveToNext();
                final int rawContactId = query.getInt(callLogRawContactColumnIndex);
                AppLog.logDebug("SmartChat:ProviderUtil", "rawContactId : " + rawContactId);
                final int phoneType = query.getInt(callLogTypeColumnIndex);
                AppLog.logDebug("SmartChat:ProviderUtil", "phoneType : " + phoneType);
                final String displayName = query.getString(memberCallLogDisplayName);
                AppLog.logDebug("SmartChat:ProviderUtil", "displayName : " + displayName);
                if (eventWiFiChat.number.equals(AppLibRegistry.AttachmentStreamReader.getUnknownNumber())) {
                    AppLog.logDebug("SmartChat:ProviderUtil", "1. Insert PRESENTATION_UNKNOWN");
                    values.put("number", AppLibRegistry.AttachmentStreamReader.getUnknownNumber());
                    if (TelephonyUtils.isPresentationSupported()) {
                        values.put("presentation", 2);
                    }
                }
                else {
                    values.put("number", eventWiFiChat.number);
                }
                // Here the native type is 1 for callType 1 and 2 for everything else, with no
                // manufacturer or subscription handling.
                if (eventWiFiChat.callType == 1) {
                    values.put("type", 1);
                }
                else {
                    values.put("type", 2);
                }
                values.put("date", eventWiFiChat.date);
                values.put("duration", eventWiFiChat.duration);
                values.put("name", displayName);
                values.put("numbertype", phoneType);
                AppLog.logDebug("SmartChat:ProviderUtil", "rawcontactidexists : " + ProviderUtil.rawcontactidexists);
                final String manufacturer = Build.MANUFACTURER;
                AppLog.logWarning("SmartChat:ProviderUtil", "Manufacturer : " + manufacturer);
                if (manufacturer.equals("HTC") || (manufacturer.equalsIgnoreCase("unknown") && rawContactId > 0)) {
                    values.put("raw_contact_id", rawContactId);
                }
                else if (getRawContactId() > 0) {
                    values.put("raw_contact_id", rawContactId);
                }
                values.put("new", 1);
            }
            else {
                if (eventWiFiChat.number.equals(AppLibRegistry.AttachmentStreamReader.getUnknownNumber())) {
                    AppLog.logDebug("SmartChat:ProviderUtil", "1. Insert PRESENTATION_UNKNOWN");
                    values.put("number", AppLibRegistry.AttachmentStreamReader.getUnknownNumber());
                    if (TelephonyUtils.isPresentationSupported()) {
                        values.put("presentation", 2);
                    }
                }
                else {
                    values.put("number", eventWiFiChat.number);
                }
                if (eventWiFiChat.callType == 1) {
                    values.put("type", 1);
                }
                else {
                    values.put("type", 2);
                }
                values.put("date", eventWiFiChat.date);
                values.put("duration", eventWiFiChat.duration);
                values.put("new", 1);
            }
            final int callId = Integer.parseInt(contentResolver.insert(CallLog.Calls.CONTENT_URI, values).getLastPathSegment());
            AppLog.logDebug("SmartChat:ProviderUtil", "callId : " + callId);
            // The event records the native state and call log id before it goes to the messaging
            // service.
            eventWiFiChat.nativeState = 1;
            eventWiFiChat.nativeCallId = callId;
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
        Engine.initPlugins().getMessagingService().addEvent(eventWiFiChat);
    }

    


	public static int wifiMissedCallCount = 0;



	public static void insertCallEventToDB(Context context, NgnEventCall eventCall,
			String smartChatRowFoundNumber)

	{
		AppLog.logWarning(TAG, "Enter insertCallEvent number : " + smartChatRowFoundNumber);

		// The private number from AppLibRegistry is kept unchanged. Any other number has dashes,
		// spaces and parentheses removed.
		if (!smartChatRowFoundNumber.equals(AppLibRegistry.AttachmentStreamReader.getPrivateNumber())) {

			smartChatRowFoundNumber = normalizePhoneNumber(smartChatRowFoundNumber);
		}

		// Both checks use the event's own number, not the normalized argument.
		boolean cdvActive = TelephonyUtils
				.isNumberFromActiveCdv(eventCall.number);
		boolean cdvVisible = TelephonyUtils
				.isNumberFromVisibleCdv(eventCall.number);

		// Only contactId 3 with isRead 0 can stay unread, and only while the view is hidden. Every
		// other call is stored read.
		if (eventCall.isRead == 0 && eventCall.contactId == 3) {
			if (cdvVisible) {
				eventCall.isRead = 1;
			} else {
				eventCall.isRead = 0;
			}
		} else {
			eventCall.isRead = 1;
		}
		// eventCall.contactId fills call_type, and eventCall.direction fills call_id, as
		// insertCallEvent shows.
		final int callId = insertCallEvent(context, eventCall);

		AppLog.logWarning(TAG, "callId of SmartChat DB : " + callId);

		ConversationEvent event = new ConversationEvent();
		int eventType = 0;
		String label = "";

		// contactId 2 gives "Sent a call" and state 1. For example, contactId 3 gives "Received a
		// call", event type 3 and state 2.
		label = (eventCall.contactId == 2) ? "Sent a call" : "Received a call";
		eventType = (eventCall.contactId == 3) ? 3
				: (eventCall.contactId == 4) ? 4
						: (eventCall.contactId == 5) ? 5
								: 2;

		// accountId 1 gives detail type 2 and accountId 2 gives 8. Other values leave duration
		// unchanged, and it is copied into eventType below.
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
		event.eventType = event.duration;

		// The call's row id becomes the detail event_id. Since direction holds 2 to 5, the
		// conversation snippet is not replaced.
		insertConversationEventToDB(context, callId, smartChatRowFoundNumber,
				event);

		if (eventCall.isRead == 0) {
		}

		// The broadcast type is always 2, even for a call with detail type 8.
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
		// call_path is 2 only for accountId 2 and 1 for everything else, matching the path test in
		// getEventById.
		if (eventCall.accountId == 2) {
			values.put("call_path", eventCall.accountId);

		} else {
			values.put("call_path", 1);
		}
		Uri callUri = context.getContentResolver().insert(
				UriContract.Call2.contentUri, values);

		int returnId = Integer.parseInt(callUri.getLastPathSegment());

		// A Wi-Fi missed call, accountId 2 with contactId 3, increments wifiMissedCallCount before
		// the status update.
		if (eventCall.accountId == 2
				&& eventCall.contactId == 3) {
			AppLog.logDebug(TAG, "eventCall.callId : " + eventCall.direction);
			wifiMissedCallCount++;
			AppLog.logDebug(TAG, "mWiFiMissedCallCount : " + wifiMissedCallCount);
			// Only the first WiFi missed call passes the caller's number.
			if (wifiMissedCallCount == 1) {
				AppLibRegistry.AttachmentStreamReader.updateWifiMissedCallStatus(eventCall.timestamp, new NgnPhoneNumber(
						eventCall.number));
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
		// An encoded "%23" is turned back into "#" before the other characters are stripped.
		eventVoiceChat.number = eventVoiceChat.number.replace("%23", "#");
		eventVoiceChat.number = normalizePhoneNumber(eventVoiceChat.number);

		boolean cdvActive = TelephonyUtils
				.isNumberFromActiveCdv(eventVoiceChat.number);
		boolean cdvVisible = TelephonyUtils
				.isNumberFromVisibleCdv(eventVoiceChat.number);
		// Only callType 3 while the view is hidden stays unread. Every other call is stored read.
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

		// With isNative the conversation and detail rows are written before the broadcast.
		// Otherwise only the broadcast follows the insert.
		if (isNative) {

			ConversationEvent event = new ConversationEvent();
			int eventType = 0;
			String label = "";

			label = (eventVoiceChat.callType == 2) ? "Sent a call"
					: "Received a call";

			event.state = (eventVoiceChat.callType == 2) ? 1
					: 2;

			// callType 3, 4 and 5 map to event types 3, 4 and 5, and others to 2. For example,
			// callType 4 gives type 4, label "Received a call" and state 1.
			eventType = (eventVoiceChat.callType == 3) ? 3
					: (eventVoiceChat.callType == 4) ? 4
							: (eventVoiceChat.callType == 5) ? 5
									: 2;
			if (eventVoiceChat.callType == 4) {
				event.state = 1;
			}

			event.direction = eventType;
			// callCategory 1 gives detail type 5 and callCategory 2 gives 8. Both the detail row
			// and the broadcast use it, and other categories send no broadcast.
			if (eventVoiceChat.callCategory == 1) {
				event.duration = 5;
			} else if (eventVoiceChat.callCategory == 2) {
				event.duration = 8;
			}

			event.timestamp = eventVoiceChat.startTimestamp;
			event.label = label;
			event.eventType = event.duration;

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
		// number, start time, duration, call type, read and category map one-to-one onto VoiceChat
		// columns. The new row id is returned.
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

	public static int updateCallReadStatus(Context context, NgnEventCall eventCall) {

		int updateRequired = 0;
		// The row is found by call_id, which insertCallEvent fills from eventCall.direction.
		String whereClause = "call_id = ?";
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
					// Returns 1 when the stored read differs and was updated, and 0 when there is
					// no row or the value already matches.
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
		// "new" 0 is written to the native call log rows whose ids are the call_id values of this
		// conversation's calls.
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
					while (cursor.moveToNext()) {
						// call_id holds the native call log id, so the selection becomes, for
						// example, "_id = 41 OR _id = 42" on the call log.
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


	public static int createGroupForThreadId(int id, LinkedHashSet<NgnPhoneNumber> addresses) {
		// method to create group using Participants
		AppLog.logDebug(TAG, "createGroupForThreadId : threadId : " + id);

		Participant addGroupRequest = new Participant();
		addGroupRequest.selected = true;
		// The TreeMap orders the numbers and drops duplicates, giving each a count of 1.
		TreeMap<NgnPhoneNumber, Integer> orderedNumbers = new TreeMap<NgnPhoneNumber, Integer>();
		for (NgnPhoneNumber number : addresses) {
			orderedNumbers.put(number, 1);
		}
		addGroupRequest.numberCounts = orderedNumbers;
		// The thread id travels in count, which group creation stores as thread_id.
		addGroupRequest.count = id;
		// The group is created through the service settings, and the new id is set on the
		// participant before it is passed to the messaging service.
		int groupId = Engine.initPlugins().getServiceSettings().createGroup(addGroupRequest);
		addGroupRequest.id = groupId;
		Engine.initPlugins().getMessagingService().addGroup(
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

		// The draft lookup is keyed by group id only, and the result overwrites messageId.
		int msgId = isDraftMessageExists(eventSms.number,
				eventSms.groupId, -1);
		eventSms.messageId = msgId;

		AppLog.logWarning(TAG, "insertDraftSmsEventToDB smsId: " + msgId);

		if (msgId < 0) {
			String newMsgIdText = String.valueOf(eventSms.timestamp);
			// For example, timestamp 1234567890123 gives "67890123", parsed as the new draft id.
			newMsgIdText = newMsgIdText.substring(newMsgIdText.length() - 8);

			AppLog.logWarning(TAG, "insertDraftSmsEventToDB smsId: " + newMsgIdText);

			eventSms.messageId = Integer.parseInt(newMsgIdText);
			insertSmsEvent(context, eventSms);
		} else {
			// An existing draft is updated by its message id with flagUpdateRef true, so its
			// locked and read columns stay.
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
				+ eventMms.messageId + " eventMms.groupId : "
				+ eventMms.readReport);

		// eventMms.messageId holds the number and readReport the group id. The found PDU id goes
		// into msgType.
		msgId = isDraftMessageExists(eventMms.messageId,
				eventMms.readReport, -1);
		eventMms.msgType = msgId;
		AppLog.logWarning(TAG, "insertDraftMmsEventToDB mmsId: " + msgId);

		if (msgId < 0) {
			// The new id is the last eight digits of eventMms.date, as in the SMS case.
			String newMsgIdText = String.valueOf(eventMms.date);
			newMsgIdText = newMsgIdText.substring(newMsgIdText.length() - 8);
			AppLog.logWarning(TAG, "insertDraftMmsEventToDB mms msgId : " + newMsgIdText);
			eventMms.msgType = Integer.parseInt(newMsgIdText);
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

		// SMS drafts are rows with status 7 and MMS drafts rows with status 9, the same values
		// updateSmsEvent and updateMmsEvent treat as drafts.
		String selection = "group_id = ? AND status = ? ";

		String[] selectionArgs = new String[] { "" + groupId, "7" };

		try {
			cursor = AppContext.getContext().getContentResolver()
					.query(UriContract.Sms.contentUri, null, selection,
							selectionArgs, null);
			if (cursor != null && cursor.getCount() > 0) {
				AppLog.logWarning(TAG, "isDraftMessageExists for group in sms table");
				cursor.moveToNext();
				msgId = cursor.getInt(cursor
						.getColumnIndex("message_id"));
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// An SMS draft takes priority, and the MMS table is searched only when none was found.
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

		return Engine.initPlugins().getServiceSettings().getDraftConversationDetail(contactId, number);
	}

	public static ContactRecord getDraftConversationDetailForGroup(int groupId) {
		AppLog.logWarning(TAG, "Enter getDraftConversationDetailForGroup groupId : "
				+ groupId);
		return Engine.initPlugins().getServiceSettings().getDraftConversationDetailForGroup(groupId);
	}

	/**
	 * Deletes the draft message from the conversation.
	 */
	public static int deleteDraftEvent(int currentContactId, NgnPhoneNumber contactNumber,
			int currentConversationId) {
		AppLog.logWarning(TAG, "Enter deleteDraftEvent contactId : " + currentContactId
				+ " number : " + (contactNumber != null ? contactNumber.getNumber() : "null"));
		return Engine.initPlugins().getServiceSettings().deleteDraftEvent(currentContactId, contactNumber, currentConversationId);
	}

	public static void clearHandoverCallInfo() {
		NgnPreferences prefs = Engine.initPlugins().getConfig();

		// Resets the three handover values to their defaults and commits them.
		prefs.putLong(
				"CALL_DURATION",
				0L);
		prefs.putBoolean(
				"CALL_DIRECTION",
				NgnConfigKeys.callDirection);

		prefs.putString(
				"CALL_STN_REMOTENUMBER",
				NgnConfigKeys.callStnRemoteNumber);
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
		NgnPreferences prefs = Engine.initPlugins().getConfig();

		Context context = AppContext.getContext();
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;
		try {

			// CALL_DURATION is in milliseconds. For example, 65000 gives 65 seconds, and a call
			// log duration of 30 then becomes 95.
			long durationWV = prefs.getLong2(
					"CALL_DURATION",
					0L);

			boolean isMTCall = prefs
					.getBoolean(
							"CALL_DIRECTION",
							NgnConfigKeys.callDirection);
			String stnRemoteNumber = prefs
					.getString(
							"CALL_STN_REMOTENUMBER",
							NgnConfigKeys.callStnRemoteNumber);

			long wifiDurationHo = 0;

			if (durationWV != 0) {

				wifiDurationHo = durationWV / 1000;

			}

			AppLog.logWarning(TAG,
					"wifiDurationHo : " + wifiDurationHo
							+ " isMTCall: " + isMTCall
							+ " stnRemoteNumber: " + stnRemoteNumber);

			// Appending " LIMIT 1" to the default sort order makes the query return only the
			// newest call log row.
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
				long newDuration = Long.parseLong(durationFromDB)
						+ wifiDurationHo;

				AppLog.logWarning(TAG,
						"updateRecentCallLogAfterHO totalDuration: "
								+ newDuration);
				ContentValues values = new ContentValues();
				values.put(CallLog.Calls.DURATION, newDuration);
				// The call type is incoming when CALL_DIRECTION was set and outgoing otherwise.
				values.put(CallLog.Calls.TYPE,
						isMTCall ? CallLog.Calls.INCOMING_TYPE
								: CallLog.Calls.OUTGOING_TYPE);
				String silentCallerName = AppLibRegistry.AttachmentStreamReader.getPrivateNumber();

				// A remote number equal to the private number replaces the call log number, with
				// restricted presentation when the SDK is at least 19.
				if (stnRemoteNumber.equalsIgnoreCase(silentCallerName)) {
					AppLog.logWarning(TAG, "updateRecentCallLogAfterHO"
							+ " adding private number to native call log");
					values.put(CallLog.Calls.NUMBER, silentCallerName);
					if (TelephonyUtils.isSdkAtLeast19()) {
						values.put(CallLog.Calls.NUMBER_PRESENTATION,
								CallLog.Calls.PRESENTATION_RESTRICTED);
					}
				}

				// The row is addressed by appending its _ID to the call log URI, so only that
				// entry changes.
				int rowsUpdated = contentResolver.update(Uri.withAppendedPath(
						CallLog.Calls.CONTENT_URI,
						Long.toString(idOfRowToUpdate)), values, null, null);

				AppLog.logWarning(TAG,
						"updateRecentCallLogAfterHO updated rows="
								+ rowsUpdated + "  for _ID=" + idOfRowToUpdate);

			}
			// The stored handover values are cleared only when no exception occurred before this
			// point.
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
