package com.selnevan.ello.provider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.db.event.DbChangeType;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.provider.ConversationDetail;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventDeferred;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.util.TelephonyUtils;
import com.selnevan.ello.log.AppLog;
import java.util.ArrayList;
import java.util.HashSet;

public class ProviderUtil {
    private static String unknownSsid = "unknown ssid";
    public static int counter =0;
	public static class AddressInfo
	{
		public int addressId;
		public String address;
	}

    static class Flags {
        boolean flagOne;
        boolean flagTwo;
        int value;
    
        Flags(boolean flagOne, boolean flagTwo, int value)
        {
            this.flagOne = flagOne;
            this.flagTwo = flagTwo;
            this.value = value;
        }
    
     }
	
	 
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
     		         // Every row for this group is updated, but only when the stored timestamp is
     		         // older. An equal or older event leaves the snippet as it is.
     		         if (convCursor.getLong(convCursor.getColumnIndex("timestamp")) < event.timestamp)
     		         {
     		             ContentValues values = new ContentValues();
     		             // The event's reason, state and direction fill attachment_type,
     		             // event_direction and event_type, the same mapping every conversation
     		             // writer in this class uses.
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
     		     ContentValues values = new ContentValues();
     		     // Group conversations keep address_id at -1, so they never match a single-address
     		     // lookup.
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
             // The cursor is closed in finally so it is released even if an update or insert
             // throws.
             if (convCursor != null) {
                 convCursor.close();
             }
          }

         
     }
     
     public static void insertLongChatEventToDB(Context ctx, NgnEventLongChat event, boolean fromDb)
     {
        AppLog.logWarning("SmartChat:ProviderUtil","Enter insertLongChatEventToDB number : "+event.number+", updateReference : "+fromDb + " group ID:" +event.groupId);
         // Normalize first, because the tracking and open-conversation lookups below and the
         // stored event all use the stripped number.
         event.number = normalizePhoneNumber(event.number);
         
         boolean isFlashMt;
         boolean isSsidVisible;
         
         if(event.groupId > 0)
         {
          isFlashMt = TelephonyUtils.isGroupTracked(event.groupId);
          isSsidVisible = TelephonyUtils.isGroupConversationOpen(event.groupId);
         }
         else
         {
          isFlashMt = TelephonyUtils.isNumberTracked(event.number);
          isSsidVisible = TelephonyUtils.isNumberConversationOpen(event.number);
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
         // The sender's time is kept in originalTimestamp, and timestamp becomes the local arrival
         // time. The conversation row below is stamped with that local time.
         event.originalTimestamp = event.timestamp;
         event.timestamp = System.currentTimeMillis();

         int eventId = insertLongChatEvent(ctx,event);

         ConversationEvent conversationEvent = new ConversationEvent();
         if(null != event.attachment)
         {
          conversationEvent.reason =  AttachmentInfo.getAttachmentType(event.attachment);
         }
         // 7 is the same value passed as the event type to broadcastDbUpdate below, and it is the
         // long chat type in the lock switch.
         conversationEvent.duration = 7;
         conversationEvent.timestamp = event.timestamp;
         // Outgoing long chats become state 1 and incoming ones state 2; state 1 is what selects
         // the group delivery status insert below.
         conversationEvent.state = (event.direction == 1) ? 1 : 2;
         conversationEvent.direction = 1;
         conversationEvent.label = event.body;
         conversationEvent.number = event.participantNumber;

         if((1 == conversationEvent.state) &&
         	(event.groupId > 0))
         {
		 	AppLog.logDebug("SmartChat:ProviderUtil", "Event Type is MO update into group delivery status table");
		 	// Delivery status rows are kept only for outgoing group messages; incoming group
		 	// messages skip this table.
		 	insertGroupMessageDeliveryStatus(ctx,event.groupId, conversationEvent);
         }
         else
         {
        	    AppLog.logDebug("SmartChat:ProviderUtil", "Event Type is MT do not update into group delivery status table");
         }
         // When fromDb is false, the conversation tables are not written here; the event only goes
         // to the messaging manager and, if tracked, to the change broadcast.
         if(fromDb == false)
         {
             Engine.initPlugins().getMessagingManager().onLongChatEvent(event,event.number);
             if (isFlashMt)
             {
              broadcastDbUpdate(true, false, (event.groupId > 0), eventId,
                      7, DbChangeType.INSERT);
             }
         }
         else
         {
          
          if(event.groupId > 0)
          {
           // Group events update the group's conversation row; one-to-one events go through the
           // address-based conversation path.
           insertGroupConversation(ctx, event.groupId,conversationEvent);
          }
          else
          {
           insertConversationEventToDB(ctx, eventId, event.number, conversationEvent);
          }
          

             if (isFlashMt)
             {
              broadcastDbUpdate(true, false, (event.groupId > 0), eventId,
                      7, DbChangeType.INSERT);
             }
                  
         		 // The notification refresh is only sent for incoming messages stored as unread.
         		 if((event.direction == 2) &&  (event.readStatus == 0))
         		 {
         		 	MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
         		 }
         
              Engine.initPlugins().getMessagingManager().onLongChatEvent(event,event.number);
         }
     }
     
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
         // The deferred message id is the last path segment of the uri the insert returns.
         int defMsgId = Integer.parseInt(insertURI.getLastPathSegment());
         AppLog.logDebug("SmartChat:ProviderUtil", "Exit insertDeferredMessage defMsgId: " + defMsgId);
     }

     public static void insertConversationDetail(Context ctx, ConversationDetail detail, int userId, int secondaryId)
     {
         AppLog.logWarning("SmartChat:ProviderUtil", "Enter insertConversationDetail userId: " + userId);
         ContentValues values = new ContentValues();
         values.put("conversation_id", detail.conversationId);
         values.put("event_id", detail.eventId);
         values.put("event_type", detail.eventType);
         values.put("user_id", userId);
         values.put("timestamp", detail.timestamp);
         ctx.getContentResolver().insert(UriContract.ConversationDetails.contentUri, values);
     }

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
                     // When several rows share the address, the id of the last row read is
                     // returned.
                     conversationId = convCursor.getInt(convCursor.getColumnIndex("_id"));
                     // Only an outgoing event (direction 1) that is newer than the stored row
                     // updates it.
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
                 // When there is no row yet, the result is -1 unless the event is outgoing,
                 // because only outgoing events create a conversation.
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

     private static int updateMultiContactConversation(Context ctx, String addressIds, ConversationEvent event)
     {
         AppLog.logDebug("SmartChat:ProviderUtil", "Enter updateMultiContactConversation");
         // Multi-contact conversations are the rows whose address_id and group_id are both -1;
         // their participants live only in multi_con_addrs.
         Cursor convCursor = ctx.getContentResolver().query(UriContract.Conversations.contentUri, null,
                 "address_id = ? AND group_id = ?", new String[] { "-1", "-1" }, null);
         int conversationId;
         try {
             if (convCursor != null && convCursor.getCount() > 0)
             {
                 AppLog.logWarning("SmartChat:ProviderUtil", "cursor.getCount(): " + convCursor.getCount());
                 boolean found = false;
                 conversationId = -1;
                 while (convCursor.moveToNext()) {
                     conversationId = convCursor.getInt(convCursor.getColumnIndex("_id"));
                     // A row matches only when both id lists hold the same values in any order.
                     // Stored "3,5" matches a request of "5,3"; a request of "3" leaves 5 in
                     // remaining and is skipped; "3,7" fails on 7. Both lists must be
                     // comma-separated integers without spaces, or parseInt throws.
                     String[] storedAddrs = convCursor.getString(convCursor.getColumnIndex("multi_con_addrs")).split(",");
                     // Stored addresses not yet matched by the requested ones
                     ArrayList<Integer> remaining = new ArrayList<Integer>();
                     for (String stored : storedAddrs) {
                         remaining.add(Integer.valueOf(Integer.parseInt(stored)));
                     }
                     boolean mismatch = false;
                     for (String addr : addressIds.split(",")) {
                         boolean matched = false;
                         // Each requested id is checked against the stored array, not against
                         // remaining, so a requested id that repeats still counts as matched.
                         for (String stored : storedAddrs) {
                             if (Integer.parseInt(addr) == Integer.parseInt(stored)) {
                                 matched = true;
                                 // Integer.valueOf makes this remove(Object), so it drops one
                                 // occurrence of the value rather than an element by index.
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
                     // Only the first conversation whose id set matches is considered; later rows
                     // are not looked at.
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

     private static int createConversationForMultipleContact(Context ctx, String addressIds, ConversationEvent event)
     {
         AppLog.logDebug("SmartChat:ProviderUtil", "Enter  createConversationForMultipleContact");
         ContentValues values = new ContentValues();
         values.put("address_id", -1);
         values.put("group_id", -1);
         // The id list is stored exactly as passed, and updateMultiContactConversation later
         // splits it on commas to match participants.
         values.put("multi_con_addrs", addressIds);
         values.put("attachment_type", event.reason);
         values.put("event_direction", event.state);
         values.put("event_type", event.direction);
         values.put("snippet", event.label);
         values.put("timestamp", event.timestamp);
         // The new row id is read from the last path segment of the uri the provider returns.
         return Integer.parseInt(ctx.getContentResolver().insert(UriContract.Conversations.contentUri, values)
                 .getLastPathSegment());
     }

     private static int createConversationForSingleAddress(Context ctx, int addressId, ConversationEvent event)
     {
         int conversationId = -1;
         AppLog.logDebug("SmartChat:ProviderUtil", "Enter  createConversationForSingleAddress");
         // Incoming events never create a single-address conversation; the caller gets -1.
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
     
	public static int getAddressIdForContact(Context ctx, int contactId)
	{
	    AppLog.logWarning("SmartChat:ProviderUtil", "Enter getAddressIdForContact : "+ contactId );

		return findAddressId(ctx, null, contactId);
	}
     
     public static HashSet<Integer> getAddressIdsForNumber(Context ctx, String readableId){
         AppLog.logWarning("SmartChat:ProviderUtil", "Enter getAddressIdsForNumber : " + readableId);
         // readableId is compared exactly against e164_number, so it must already be in that
         // stored form to match.
         Cursor addressCursor = ctx.getContentResolver().query(
                 UriContract.UserInfo.contentUri, new String[] { "address_id" },
                 "e164_number = ?", new String[] { readableId }, null);

         // A set is used, so an address id that appears on several rows is returned once. No
         // matching row gives an empty set, not null.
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
  
    public static String normalizePhoneNumber(String strippedNumber)
    {
        String normalizedNumber;
        // A null number is returned as null instead of throwing, so callers must handle null
        // themselves.
        if (null == strippedNumber) {
            AppLog.logDebug("SmartChat:ProviderUtil", "phoneNumber == null");
            normalizedNumber = null;
        }
        else {
            // Only '-', ' ', '(' and ')' are removed; a leading '+' and any other characters are
            // kept. For example "(555) 123-4567" becomes "5551234567".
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
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter updateLockUnlockToEvent : eventId : "+eventId+" eventType : "+eventType);
        if(fromLockEngine)
        {
        	// The lock engine passes a native id, so it is mapped to this app's event id before
        	// any table is touched.
        	eventId = getEventIdByNativeId2(ctx,eventId, eventType);
         
        }
        
		// The event is read before the lock update, and its addressCount and nickname choose which
		// tracking check runs afterwards.
		ContactRecord contact = getEventById(ctx,eventType, eventId);
        ContentValues lockCV = new ContentValues();
        int updateCount = 0;
        // Types 2 and 8 go to the call table, 1 and 10 to SMS, 3 to MMS, 4 to chat, 7 to long chat
        // and 5 to voice chat. Any other type changes no row but still reaches the broadcast
        // check.
        switch (eventType) 
        {
         case 2:
         case 8:
             {
                 lockCV = new ContentValues();
                 lockCV.put("locked", (isLocked?1:0));
                 updateCount = ctx.getContentResolver().update(UriContract.Call.contentUri,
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
        // A positive addressCount is passed to the group tracking check; otherwise the nickname
        // goes to the number check.
        if(contact.addressCount > 0)
        {
         isFlashMt = TelephonyUtils.isGroupTracked(contact.addressCount);
        }
        else
        {
         isFlashMt = TelephonyUtils.isNumberTracked(contact.nickname);
        }
        // The UPDATE broadcast is sent only when the conversation is tracked.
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
        // From the UI path, the native id is read from message_id for SMS or pdu_id for MMS. If no
        // row is found it stays 0.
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

        // Only SMS (1, 10) and MMS (3) events have a copy in the system message store to lock; the
        // app's own table is updated for every type.
        if ((eventType == 3)
            || (eventType == 1)
            || (eventType == 10)) 
        {
            updateNativeLock(ctx, eventType, nativeId, isLocked);
        }
        updateLockUnlockToEvent(ctx, eventId, eventType, isLocked, fromLockEngine);
    }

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
                 // The system SMS row for the native id is locked first, and after it every
                 // message id mapped to that native id in MsgIdMapping.
                 int rowUpdateNativeLock = ctx.getContentResolver().update(Uri.parse("content://sms"),
                         lockCV, "_id = ?",
                         new String[] { "" + nativeId });
						 
		        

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
							// Each mapped message gets the same locked value as the primary one,
							// so the copies stay in step.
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
              // MMS has no mapping table here; only the single pdu row is updated.
              ctx.getContentResolver().update(Uri.parse("content://mms"),
                      lockCV, "_id = ?",
                      new String[] { "" + nativeId });

           }
                   
         break;

          default:
         break;
   
        }   
    }

}
