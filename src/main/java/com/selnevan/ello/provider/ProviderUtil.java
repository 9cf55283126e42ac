package com.selnevan.ello.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.Contact;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.store.NgnHistoryStore;
import com.selnevan.ello.ngn.util.DbChangeType;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.provider.ProviderContract.AddressContract;
import com.selnevan.ello.provider.ProviderContract.Chat;
import com.selnevan.ello.provider.ProviderContract.GroupDeliveryStatus;
import com.selnevan.ello.provider.ProviderContract.GroupMembers;
import com.selnevan.ello.provider.ProviderContract.LongChat;
import com.selnevan.ello.provider.ProviderContract.Mms;
import com.selnevan.ello.provider.ProviderContract.Sms;
import com.selnevan.ello.provider.ProviderContract.UserInfo;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ProviderUtil {
	public static int counter = 0;
	public static boolean dbUpdating = false;
	private static String unknownSsid = "unknown ssid";

	static int pendingCount = 0;
    public static Set<Integer> conversationIds;


    /**
     * Stores an SMS and links it to its conversation or group conversation. It notifies for unread
     * incoming messages, broadcasts when the chat screen is active, and always records the event
     * in the history store.
     */
    public static void insertSmsEventToDB(Context context, NgnEventSMS eventSms, String number) {
        AppLog.debug("SmartChat:ProviderUtil", "Enter insertSmsEvent number: " + number + " eventSms.groupId : " + eventSms.groupId);
        String msisdn = normalizeNumber(number);

        boolean isVisible = false;
        boolean isActive = false;
        boolean foregroundFlag = false;
        if (eventSms.groupId > 0){
            isActive = TelephonyUtils.isGroupChatActive(eventSms.groupId);
            isVisible = TelephonyUtils.isGroupChatVisible(eventSms.groupId);
        } else {
            isActive = TelephonyUtils.isChatActive(eventSms.number);
            isVisible = TelephonyUtils.isChatVisible(eventSms.number);
        }

        // Only an incoming unread message can stay unread, and only when its screen is not
        // visible; every other message is stored as read. foregroundFlag records that this method
        // forced the read, so the native store is updated to match further down.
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
        ConversationEvent event = new ConversationEvent();
        String detail = eventSms.text;
        int eventType = 1;
        event.eventType = eventType;

        int conversationEventDetailType;
        // Wi-Fi path 2 maps to detail type 10 and every other path to 1. updateSmsEvent broadcasts
        // with the same mapping, so both must change together.
        if (eventSms.path == 2) {
            conversationEventDetailType = 10;
            // Wi-Fi SMS detail type
        } else {
            conversationEventDetailType = 1;
            // regular SMS detail type
        }

        event.detailType = conversationEventDetailType;

        // The row is inserted before the conversation update because its row id is what the
        // conversation detail and the broadcast refer to.
        int eventId = insertSmsEvent(context, eventSms);
        event.timestamp = eventSms.timestamp;
        event.snippet = detail;
        event.locked = eventSms.locked;

        if (eventSms.direction == 1) {
            event.direction = 1;
        } else {
            event.direction = 2;
        }
        //Update Conversation detail
        if (eventSms.groupId > 0){
            insertGroupConversation(context, eventSms.groupId, event);
        } else  {
            insertConversationEventToDB(context, eventId, msisdn, event);
        }

        // Handle Sound and Vibrate
        if (eventSms.direction == 2 && eventSms.read == 0) {
            // Only incoming messages that are still unread after the visibility check reach here,
            // so a message arriving on a visible screen never plays a tone. The setting changes
            // only the first argument; the other two are always true.
            if (Engine.initPlugins().getConfigurationService().getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", NgnConfigKeys.DEFAULT_PLAYTONE_VIBRATE_SMSMMS)) {
	                    MessagingUtil.notifyIncomingMessage(true, true, true);
	                } else {
	                    MessagingUtil.notifyIncomingMessage(false, true, true);
	                }
	            } else if (foregroundFlag) {
	                // Send read event to native
				AppLog.debug("SmartChat:ProviderUtil", "SMS is inserted to our DB as Read hence send Read update to native");
				StringBuffer sb = new StringBuffer();
				if (sb.length() > 0){
					sb.append(" OR ");
				}
				ContentValues cv = new ContentValues();
				// The native row is matched by eventSms.messageId as its _id in the platform SMS
				// provider. This keeps the native read flag in step with the one stored here.
				sb.append("_id = ").append(eventSms.messageId);
				cv.put("read", 1);
				context.getContentResolver().update(Uri.parse("content://sms"), cv, sb.toString(), null);
			}
		if (isActive) {
			// Broadcast event to conversation.
			AppLog.debug("SmartChat:ProviderUtil", "Sending ACTION_SMART_CHAT_DB_UPDATE from method : insertSmsEventToDB");
			broadcastDbUpdate(true, false, eventSms.groupId > 0, eventId, event.detailType, DbChangeType.INSERT);
		}
		NgnHistoryStore chatSettings = Engine.initPlugins().getChatSettings();
		AppLog.info("SmartChat:ProviderUtil","NgnEventSMS print  eventDirection:" + eventSms.direction +
						" snippet:" + eventSms.text + " timestamp:" + event.timestamp  + " conversationDetailType:"
						+ event.detailType + " unreadCount:" + event.unreadCount +
						" eventSms.read:" + eventSms.read);
		chatSettings.addSmsEvent(eventSms, msisdn);
    }

    /**
     * Writes one Sms row with the number normalized through NgnPhoneNumber and returns its row id.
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
        // A Wi-Fi SMS stored with status 2 starts with one retry counted. Other rows do not set
        // retrycnt here.
        if (2 == eventSms.status
                && 2 == eventSms.path) {
            AppLog.debug("SmartChat:ProviderUtil", "insertSmsEvent New Wi-FI SMS is inserted with state SENDING set retry count as 1 ");
            cv.put("retrycnt", 1);
        }

        // The returned URI ends in the new row id. A null URI throws NullPointerException, and a
        // non-numeric last segment throws NumberFormatException.
        Uri insertURI = context.getContentResolver().insert(Sms.CONTENT_URI, cv);
        // The row id of the inserted event
        return Integer.parseInt(insertURI.getLastPathSegment());
    }

    /**
     * Chat counterpart of insertSmsEventToDB. The stored timestamp is the local clock, and the one
     * carried by the event is kept as timestamp_network.
     */
    public static void insertChatEventToDB(Context context, NgnEventChat eventChat, boolean flagUpdateRef) {
        AppLog.debug("SmartChat:ProviderUtil", "Enter insertChatEventToDB number: " + eventChat.number + ", updateReference: " + flagUpdateRef+ " group ID:"
                + eventChat.groupId);
        boolean isVisible = false;
        boolean isActive = false;
        eventChat.number = normalizeNumber(eventChat.number);

        // Group events with unknown group info are dropped before any row is written.
        if (eventChat.groupId > 0 ){
            if (Engine.initPlugins().getChatSettings().getGroupInfo(eventChat.groupId) == null) {
                AppLog.warn("SmartChat:ProviderUtil","groupInfo == null, return from here, and dropping this event");
                return;
            }
            isActive = TelephonyUtils.isGroupChatActive(eventChat.groupId);
            isVisible = TelephonyUtils.isGroupChatVisible(eventChat.groupId);
        } else {
            isActive = TelephonyUtils.isChatActive(eventChat.number);
            isVisible = TelephonyUtils.isChatVisible(eventChat.number);
        }

        // Outgoing chats (chatType 1) are always read. Incoming ones are read only when their
        // screen is visible.
        if ((isVisible == true)|| (eventChat.chatType == 1)) {
            eventChat.read = 1;
        } else {
            eventChat.read = 0;
        }

        AppLog.debug("SmartChat:ProviderUtil", "Enter eventChat.read: " + eventChat.read);
        // The network timestamp must be copied before the local clock overwrites timestamp.
        // Swapping these two lines would store the local time in both columns.
        eventChat.timestampNetwork = eventChat.timestamp;
        eventChat.timestamp = System.currentTimeMillis();
        int eventId = insertChatEvent(context, eventChat);

        ConversationEvent event = new ConversationEvent();
        //Create Conversation detail object
        String detail = eventChat.text;
        int eventType = 1;

        int conversationEventDetailType = 4; // For Chat message
        event.eventType = eventType;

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
        // With flagUpdateRef false, only the chat row and the history store are written. The
        // conversation tables are left untouched and no notification is raised.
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
			if (isActive) {
				// Broadcast event to conversation.
				broadcastDbUpdate(true, false, eventChat.groupId > 0, eventId, 4, DbChangeType.INSERT);
			}
            // Send notification only for unread incoming chat
            if ((eventChat.chatType == 2) && (eventChat.read == 0) ){
                MessagingUtil.notifyIncomingMessage(true, true, true);
            }
            NgnHistoryStore chatSettings = Engine.initPlugins().getChatSettings();
            chatSettings.addChatEvent(eventChat,eventChat.number);
        }

    }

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

        Uri insertURI = context.getContentResolver().insert(Chat.CONTENT_URI, cv);
        AppLog.info("SmartChat:ProviderUtil", "insertChatEvent"+" insertURI: " + insertURI);
        // The row id of the inserted event
        return Integer.parseInt(insertURI.getLastPathSegment());
    }

    public static void updateSmsEvent(Context context, NgnEventSMS eventSms, boolean flagUpdateRef) {
        AppLog.info("SmartChat:ProviderUtil", "Enter updateSmsEvent :" + " message ID: "
                + eventSms.messageId + " status :" + eventSms.status);

        int updateCount = 0;
        ContentValues cv = new ContentValues();
        cv.put("status", eventSms.status);
        // Status is always written, but locked and read only when flagUpdateRef is false.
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
		// eventId is the local row id used for the lookup and the broadcast. The update below
		// matches on message_id instead.
		int eventId = getEventIdByNativeId2(context,eventSms.messageId, 1);
		AppLog.info("SmartChat:ProviderUtil", "EventId: " + eventId);

		int smsPath = 0;
		boolean isActive = false;
		Cursor cursor = context.getContentResolver().query(Sms.CONTENT_URI, new String[]{"sms_path", "status", "number"},
				"_id = ?", new String[] {""+eventId}, null);
		
		try{
			if (null != cursor && cursor.getCount() > 0){
				cursor.moveToFirst();
				smsPath = cursor.getInt(cursor.getColumnIndex("sms_path"));
				// The stored number replaces eventSms.number, so the active-screen check uses the
				// number saved with the row.
				eventSms.number = cursor.getString(cursor.getColumnIndex("number"));
				// Is chat window is active for this number.
				if (eventSms.groupId > 0 ){
					isActive = TelephonyUtils.isGroupChatActive(eventSms.groupId);
				} else {
					isActive = TelephonyUtils.isChatActive(eventSms.number);
				}
				// retrycnt is reset to 1 only for a Wi-Fi row whose stored status is 6 and whose
				// new status is 2, the transition the log names.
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

        // This update runs even when no row was found above. In that case isActive stays false and
        // no broadcast is sent.
        updateCount = context.getContentResolver().update(Sms.CONTENT_URI, cv, "message_id = ?",
                new String[]{""+eventSms.messageId});
		AppLog.info("SmartChat:ProviderUtil", " updateSmsEvent updatecnt : " + updateCount);
		// Same detail-type mapping as insertSmsEventToDB: 10 for path 2, 1 otherwise.
		if (isActive && (2 == smsPath)){
			broadcastDbUpdate(false, true, eventSms.groupId > 0, eventId, 10, DbChangeType.UPDATE);
		} else if (isActive) {
			broadcastDbUpdate(false, true, eventSms.groupId > 0, eventId, 1, DbChangeType.UPDATE);
		}
    }

    /**
     * Returns 1 when the first row with this message_id has a different read flag and an update is
     * issued. Returns 0 when no row exists or the flag already matches. The update applies to
     * every row with that message_id.
     */
    public static int updateSmsReadEvent(Context context, NgnEventSMS eventSms) {
        AppLog.info("SmartChat:ProviderUtil", "Enter updateSmsReadEvent");
        int updateCount = 0;
        Cursor cursor = context.getContentResolver().query(Sms.CONTENT_URI, new String[]{"read"},
                "message_id = ?", new String[]{""+eventSms.messageId}, null);

        try{
            if (null != cursor && cursor.getCount() > 0){
                cursor.moveToFirst();
                int readStatus = cursor.getInt(cursor.getColumnIndex("read"));
                if (eventSms.read != readStatus){
                    ContentValues cv = new ContentValues();
                    cv.put("read", eventSms.read);
                    context.getContentResolver().update(Sms.CONTENT_URI, cv, "message_id"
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
     * Same contract as updateSmsReadEvent, with rows matched by pdu_id equal to eventMms.msgType.
     */
    public static int updateMmsReadEvent(Context context, NgnEventMms eventMms) {
        AppLog.info("SmartChat:ProviderUtil", "Enter updateMmsReadEvent");
        int updateCount = 0;
        Cursor cursor = context.getContentResolver().query(Mms.CONTENT_URI, new String[]{"read"},
                "pdu_id = ?", new String[]{""+eventMms.msgType}, null);

        try{
            if (null != cursor && cursor.getCount() > 0){
                cursor.moveToFirst();
                int readStatus = cursor.getInt(cursor.getColumnIndex("read"));
                if (eventMms.readStatus != readStatus){
                    ContentValues cv = new ContentValues();
                    cv.put("read", eventMms.readStatus);
                    context.getContentResolver().update(Mms.CONTENT_URI, cv, "pdu_id"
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

        Uri insertURI = context.getContentResolver().insert(LongChat.CONTENT_URI, cv);
        AppLog.info("SmartChat:ProviderUtil", "insertLongChatEvent insertURI: " + insertURI);
        // The row id of the inserted event
        return Integer.parseInt(insertURI.getLastPathSegment());
    }

    /**
     * Adds a conversation detail for every user row whose e164_number matches the number. Users
     * are grouped by address_id. When one number belongs to several addresses, a combined
     * conversation is also created. When no user exists, an address and a user are created first.
     */
    public static void insertConversationEventToDB(Context context, int eventId, String number, ConversationEvent event) {
        AppLog.debug("SmartChat:ProviderUtil", "Enter insertConversationEventToDB eventId: " + eventId+" number: " +number);

        // The number is normalized so that it compares against e164_number. The raw number is
        // still stored in a newly created user row.
        String msisdn = new NgnPhoneNumber(number).getNumber();

        Cursor cursor = context.getContentResolver().query(UserInfo.CONTENT_URI,
                new String[]{"_id", "address_id"},
                "e164_number = ? ", new String[]{msisdn}, null);

        try {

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
                // The ids are joined with commas, so addresses 3 and 7 give "3,7" or "7,3",
                // because HashSet iteration order is not fixed.
                if (addressIdSet.size() > 1) {
                    AppLog.info("SmartChat:ProviderUtil", "Multiple contacts with same number ");
                    //Add a list of multiple members of conversation for the same number.
                    StringBuffer addressIds = new StringBuffer();
                    Iterator<Integer> addressIdIterator = addressIdSet.iterator();
                    while (addressIdIterator.hasNext()) {
                        int addressId = addressIdIterator.next();
                        if (addressIds.length() > 0) {
                            addressIds.append(",");
                        }
                        addressIds.append(addressId);
                    }
                    int conversationId= ProviderUtil.createConversationForMultipleContact(context, addressIds.toString(), event);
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
                        // updateSingleConversation runs once per user rather than once per
                        // address, so an address with two users is updated twice with the same
                        // event.
                        int conversationId = updateSingleConversation(context, addressId, event);
                        AppLog.verbose("SmartChat:ProviderUtil", "conversationId : " + conversationId + " addId:" + addressId + " usrId:" + userId);
                        //Insert conversation detail
                        AppLog.verbose("SmartChat:ProviderUtil", "Update conversation detail");
                        Contact detail = new Contact();
                        detail.detailType = event.detailType;
                        detail.direction = event.direction;
                        detail.conversationId = conversationId;
                        detail.eventId = eventId;
                        detail.timestamp = event.timestamp;
                        detail.snippet = event.snippet;
                        detail.extra = event.extra;
                        insertConversationDetail(context, detail, userId, event.locked);
                    }
                }
            } else {
                AppLog.info("SmartChat:ProviderUtil", "No user for this number");

                //Create Address
                ContentValues addvalues = new ContentValues();
                // -1 marks the new address as not linked to any contact.
                addvalues.put("contact_id", -1);
                Uri insertURI = context.getContentResolver().insert(AddressContract.CONTENT_URI, addvalues);
                int addressId = Integer.parseInt(insertURI.getLastPathSegment());

                //Create User Info
                ContentValues valuesUi = new ContentValues();
                valuesUi.put("address_id", addressId);
                valuesUi.put("number", number);
                valuesUi.put("e164_number", msisdn);
                valuesUi.put("type", 2);
                insertURI = context.getContentResolver().insert(UserInfo.CONTENT_URI, valuesUi);
                int userId = Integer.parseInt(insertURI.getLastPathSegment());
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
     * Inserts one row with delivery_status 0 for each member of the group under the event's
     * message id. A group with no members gets no rows.
     */
    public static void insertGroupMessageDeliveryStatus(Context context, int groupId, ConversationEvent event) {
        AppLog.info("SmartChat:ProviderUtil", "insertGroupMessageDeliveryStatus");
        Cursor groupMemberCursor = null;
        int memberId;
        ContentValues cVal = new ContentValues();

        groupMemberCursor = context.getContentResolver().query(GroupMembers.CONTENT_URI, new String[] { "_id" },
                "group_id = ?", new String[] { "" + groupId }, null);

        AppLog.info("SmartChat:ProviderUtil", "groupMemberCursor.getCount() : " + groupMemberCursor.getCount());
        try {
            if ((null != groupMemberCursor) && (groupMemberCursor.getCount() > 0)) {
                while (groupMemberCursor.moveToNext()) {
                    memberId = groupMemberCursor.getInt(groupMemberCursor.getColumnIndex("_id"));
                    AppLog.debug("SmartChat:ProviderUtil", "memberId : " + memberId + " event.messageId : " + event.messageId);
                    // cVal is reused across members. All three keys are overwritten on each pass,
                    // so no value carries over from the previous member.
                    cVal.put("message_id", event.messageId);
                    cVal.put("delivery_status", 0);
                    cVal.put("member_id", memberId);
                    context.getContentResolver().insert(GroupDeliveryStatus.CONTENT_URI, cVal);
                }
            }
        } finally {
            if (groupMemberCursor != null) {
                groupMemberCursor.close();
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

    public static class AddressInfo {
        public int addressId;
        public String address;
    }
 }
