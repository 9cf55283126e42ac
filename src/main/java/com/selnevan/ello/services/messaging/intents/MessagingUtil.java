/*
 * Static helpers that read the Android SMS, MMS and MMS-SMS conversation providers, plus the app's
 * own message-id mapping table, and turn their rows into the app's model objects (phone number
 * sets, SMS and MMS events, thread ids, delivery states). The query methods each open their own
 * cursor and close it in a finally block. Most of them log and swallow exceptions, returning a
 * default instead: an empty or partial set, -1, null, false or an empty string.
 * getOrCreateThreadId instead throws when no id comes back. getAddressesFromThreadId chains two
 * private lookups: it reads a thread's space-separated recipient ids, then resolves each id in the
 * canonical address table. Other helpers copy an event into a conversation summary, broadcast UI
 * update intents, and order records by creation time.
 */
package com.selnevan.ello.services.messaging.intents;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.Contact;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.provider.UriContract;
import com.selnevan.ello.ui.model.AttachmentInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;

public class MessagingUtil {

    /**
     * Log tag passed to every AppLog and Log call in this class.
     */
    private static final String EVENT_TAG = "SmartChat:IxvoliaMessagingUtil";
    /**
     * Projection for the MMS report-status query. getMmsDeliveryStatus reads columns by position
     * (1 is delivery_status, 2 is read_status), so the order of these names must not change.
     */
    private static final String[] REPORT_STATUS_COLUMNS = new String[]{
            "address", "delivery_status", "read_status"};

    /**
     * Projection that selects every column of a provider table.
     */
    public static final String[] ALL_COLUMNS = new String[]{"*"};

    /**
     * Overwrites the conversation's ten "last" fields with the event's values, one for one. It
     * does not compare timestamps, so the caller must pass the event that should become the
     * conversation's latest.
     */
    public static void setEventToConversation2(Contact conversation,
                                               ConversationEvent event) {
        Log.d(EVENT_TAG, "setEventToConversation()");
        conversation.lastEventId = event.eventId;
        conversation.lastRemoteNumber = event.remoteNumber;
        conversation.lastText = event.text;
        conversation.lastTimestamp = event.timestamp;
        conversation.lastDirection = event.direction;
        conversation.lastSimSlot = event.simSlot;
        conversation.lastLocked = event.locked;
        conversation.lastRead = event.read;
        conversation.lastStatus = event.status;
        conversation.lastSubType = event.subType;
    }

    /**
     * Collects the distinct sender and recipient numbers of the SMS rows in one thread and returns
     * them in a LinkedHashSet, which keeps first-seen order. The method is static synchronized, so
     * concurrent calls lock on the class and run one at a time. On any failure it returns whatever
     * was gathered before the failure, so the result can be empty but never null.
     */
    public static synchronized LinkedHashSet<NgnPhoneNumber> getAddressesForThreadId(int threadId, long timeStamp, Context context) {
        String contentQuery;
        String[] projection;

        AppLog.logDebug(EVENT_TAG, "getAddressForThreadId : thread Id : " + threadId + " timeStamp : " + timeStamp);

        Uri uri = Uri.parse("content://sms/");
        LinkedHashSet<NgnPhoneNumber> addressList = new LinkedHashSet<NgnPhoneNumber>();

        // A positive timeStamp narrows the match to rows whose date equals it exactly. For
        // threadId 12 and timeStamp 0, the query is "thread_id = ?" with the single argument "12".
        if (timeStamp > 0) {
            contentQuery = "(thread_id = ? AND date = ?)";
            projection = new String[]{String.valueOf(threadId), String.valueOf(timeStamp)};
        } else {
            contentQuery = "thread_id = ?";
            projection = new String[]{threadId + ""};
        }
        // A null projection returns all columns, which includes the address column read below.
        Cursor cursor = context.getContentResolver().query(uri,
                null, contentQuery, projection, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    AppLog.logWarning(EVENT_TAG, "SMS addresses count : " + cursor.getCount());
                    do {
                        String number = cursor.getString(cursor.getColumnIndex("address"));
                        AppLog.logDebug(EVENT_TAG, "number : " + number);
                        if (number != null) {
                            boolean success = false;
                            try {
                                // When normalization throws NumberFormatException, number still
                                // holds the raw provider value, because the assignment never ran.
                                // The raw address is then added to the set.
                                number = com.selnevan.ello.provider.ProviderUtil.normalizePhoneNumber(number);
                                success = true;
                            } catch (final NumberFormatException ignored) {
                                ignored.printStackTrace();
                                if (!success) {
                                    AppLog.logDebug(EVENT_TAG, "Name inside catch");
                                } else {
                                    number = null;
                                }
                            }
                            if (number != null) {
                                addressList.add(new NgnPhoneNumber(number));
                            }
                        }
                    } while ((cursor.moveToNext()));
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(EVENT_TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        AppLog.logDebug(EVENT_TAG, "addressList size : " + addressList.size());
        return addressList;
    }

    /**
     * Maps the row at the cursor's current position into an NgnEventSMS, so the caller must
     * position the cursor first. Rows with a null address, and rows whose type is 3 (the SMS
     * provider's draft type), return null. Normalization here is not wrapped in a try, so a
     * NumberFormatException reaches the caller.
     */
    public static NgnEventSMS parseSmsEvent(final Cursor smsCursor, boolean usingSubscription) {
        NgnEventSMS smsMsg = new NgnEventSMS();

        smsMsg.number = smsCursor.getString(smsCursor.getColumnIndex("address"));
        int messageType = smsCursor.getInt(smsCursor.getColumnIndex("type"));

        if (smsMsg.number == null || messageType == 3) {
            return null;
        }

        smsMsg.number = ProviderUtil.normalizePhoneNumber(smsMsg.number);

        smsMsg.text = smsCursor.getString(smsCursor.getColumnIndex("body"));
        smsMsg.messageId = smsCursor.getInt(smsCursor.getColumnIndex("_id"));
        // Only provider type 1 (inbox) gives direction 2. Every other kept type gives direction 1,
        // which the status block below treats as outgoing.
        smsMsg.direction = messageType == 1 ? 2 : 1;
        smsMsg.timestamp = smsCursor.getLong(smsCursor.getColumnIndex("date"));
        smsMsg.locked = smsCursor.getInt(smsCursor.getColumnIndex("locked"));

        // The SIM column name depends on the device and comes from DeviceManager. If that column
        // holds a slot-like value (sim_slot, phone_id, sim_id, sub_id), the value is used as the
        // slot directly. Any other column is treated as a subscription id and mapped to a slot. A
        // missing column or an empty name gives -1. When usingSubscription is false, simSlot keeps
        // NgnEventSMS's default.
        if (usingSubscription) {
            String subIdCol = DeviceManager.getInstance(AppContext.getContext()).getSmsSubscriptionColumn();
            int subIdColIdx =
                    smsCursor.getColumnIndex(subIdCol);
            if (subIdColIdx > -1 && !subIdCol.equals("")) {
                int subId = smsCursor.getInt(subIdColIdx);
                AppLog.logDebug(EVENT_TAG, "subscriptionId : " + subId);
                if (subIdCol.equals("sim_slot") ||
                        subIdCol.equals("phone_id") ||
                        subIdCol.equals("sim_id") ||
                        subIdCol.equals("sub_id")) {
                    smsMsg.simSlot = subId;
                } else {
                    smsMsg.simSlot = DeviceManager.getInstance(AppContext.getContext()).getSlotForSubId(subId);
                }
            } else {
                smsMsg.simSlot = -1;
            }
        }
        AppLog.logDebug(EVENT_TAG, "mNgnEventSMS.simSlot : " + smsMsg.simSlot);
        smsMsg.threadId = smsCursor.getInt(smsCursor.getColumnIndex("thread_id"));
        // For outgoing rows, the status is first derived from the provider type: 4→2, 5→3, 2→1,
        // 6→6. Other types leave the default. A delivery status other than -1 then overrides it. A
        // value above 64 gives 3, and a value below 32 gives 4. For example, a sent row (type 2,
        // status 1) with delivery status 0 ends with 4. With 32 or 64 it keeps 1, and with 65 or
        // more it becomes 3.
        if (smsMsg.direction == 1) {
            int smsDeliveryStatus = smsCursor.getInt(smsCursor.getColumnIndex("status"));
            if (messageType == 4) {
                smsMsg.status = 2;
            } else if (messageType == 5) {
                smsMsg.status = 3;
            } else if (messageType == 2) {
                smsMsg.status = 1;
            } else if (messageType == 6) {
                smsMsg.status = 6;
            }

            if (smsDeliveryStatus != -1) {
                if (smsDeliveryStatus > 64) {
                    smsMsg.status = 3;
                } else if (smsDeliveryStatus < 32) {
                    smsMsg.status = 4;
                }
            }
            // Outgoing messages are always marked read, whatever the provider row says.
            smsMsg.read = 1;
        } else {
            // Incoming rows get status 5 and copy the read flag from the provider.
            smsMsg.status = 5;
            smsMsg.read = smsCursor.getInt(smsCursor.getColumnIndex("read"));
        }
        AppLog.logDebug(EVENT_TAG, "mNgnEventSMS status : " + smsMsg.status + " mNgnEventSMS.smsText " + smsMsg.text);

        return smsMsg;
    }

    /**
     * Starts from the caller's delivery value and lets each report-status row for msgId overwrite
     * it, so the last row wins. A delivery status of 0 or 130 leaves the value unchanged, 129 or
     * 134 sets 4, and any other value sets 2. A read status of 128 then sets 5, whatever the
     * delivery status was. Example: rows (134, 0) then (130, 128) yield 4 and then 5. With no
     * rows, or on an error, the input value comes back unchanged.
     */
    public static int getMmsDeliveryStatus(int delivery, int msgId) {
        int delivery_status = delivery;
        Cursor cursor = AppContext.getContext().getContentResolver().query(
                Uri.withAppendedPath(Uri.parse("content://mms/report-status"), String.valueOf(msgId)),
                REPORT_STATUS_COLUMNS, null, null, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                // A freshly returned cursor sits before the first row, so moveToNext alone visits
                // every row.
                while (cursor.moveToNext()) {
                    int deliveryStatus = cursor.getInt(1);
                    AppLog.logWarning(EVENT_TAG, "deliveryStatus : " + deliveryStatus);
                    final int readStatus = cursor.getInt(2);
                    switch (deliveryStatus) {
                        case 0:
                        case 130:
                            break;
                        case 129:
                        case 134:
                            delivery_status = 4;
                            break;
                        default:
                            delivery_status = 2;
                            break;
                    }
                    AppLog.logInfo(EVENT_TAG, "readStatus : " + readStatus);
                    switch (readStatus) {
                        case 128:
                            delivery_status = 5;
                            break;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(EVENT_TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return delivery_status;
    }

    public static LinkedHashSet<NgnPhoneNumber> getMmsAddresses(int id, Context context, int currentMmsType, String selfNumber) {

        AppLog.logDebug(EVENT_TAG, "getAddressNumber : id : " + id + " mmsType : " + currentMmsType);

        String name = null;
        LinkedHashSet<NgnPhoneNumber> addressList = new LinkedHashSet<NgnPhoneNumber>();

        final ContentResolver cr = context.getContentResolver();
        String selection = new String("msg_id =" + id);
        Uri uriRecepient = Uri.parse(new String("content://mms/" + id + "/addr"));
        Cursor addressCursor = cr.query(uriRecepient, null, selection, null, null);
        try {
            if (addressCursor != null && addressCursor.getCount() > 0) {
                if (addressCursor.moveToFirst()) {
                    AppLog.logWarning(EVENT_TAG, "MMS addresses count : "
                            + addressCursor.getCount());
                    do {
                        final String number = addressCursor.getString(addressCursor.getColumnIndex("address"));
                        AppLog.logWarning(EVENT_TAG, "number : " + number + " selfNumber: " + selfNumber);
                        final Integer type = addressCursor.getInt(addressCursor.getColumnIndex("type"));
                        AppLog.logWarning(EVENT_TAG, "type : " + type + " mmsType : " + currentMmsType);
                        // getCount is the total row count, not a position, so this branch is
                        // chosen once per message rather than per row.
                        if (addressCursor.getCount() == 1) {
                            if (number != null && !number.equals("insert-address-token") && !number.isEmpty()) {
                                name = number;
                                boolean success = false;
                                try {
                                    String phoneNumber = com.selnevan.ello.provider.ProviderUtil.normalizePhoneNumber(number);
                                    name = phoneNumber;
                                    success = true;
                                } catch (final NumberFormatException ignored) {
                                    ignored.printStackTrace();
                                    if (!success) {
                                        AppLog.logDebug(EVENT_TAG, "Name inside catch");
                                    } else {
                                        name = null;
                                    }
                                }
                                if (name != null) {
                                    addressList.add(new NgnPhoneNumber(name));
                                }
                            }
                        } else {

                            if (selfNumber != null && number != null) {
                                // The filter keeps a row when any of these holds: type 130 with
                                // any mmsType; mmsType 1 with type 151; mmsType 2 with type 137 or
                                // 151 where neither number contains the other; or mmsType 2 with
                                // type 137 where the number contains selfNumber. Example: with
                                // mmsType 2 and selfNumber "5551234", a type-151 row "+15551234"
                                // is dropped, while a type-137 row with the same number is kept.
                                if ((currentMmsType == 2 && (type == 137 || type == 151 || type == 130) && !number.contains(selfNumber) && !selfNumber.contains(number))
                                        || (currentMmsType == 1 && type == 151) || type == 130
                                        || (currentMmsType == 2 && type == 137 && number.contains(selfNumber))) {

                                    if (number != null && !number.equals("insert-address-token") && !number.isEmpty()) {
                                        name = number;
                                        boolean success = false;
                                        try {
                                            String phoneNumber = com.selnevan.ello.provider.ProviderUtil.normalizePhoneNumber(number);
                                            name = phoneNumber;
                                            success = true;
                                        } catch (final NumberFormatException ignored) {
                                            ignored.printStackTrace();
                                            if (!success) {
                                                AppLog.logDebug(EVENT_TAG, "Name inside catch");
                                            } else {
                                                name = null;
                                            }
                                        }
                                        if (name != null) {
                                            addressList.add(new NgnPhoneNumber(name));
                                        }
                                    }

                                }
                            }
                        }
                    } while ((addressCursor.moveToNext()));

                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(EVENT_TAG, e.toString());
        } finally {
            if (addressCursor != null) {
                addressCursor.close();
            }
        }
        AppLog.logDebug(EVENT_TAG, "addressList size : " + addressList.size());
        return addressList;
    }

    /**
     * Reads the whole content at uri as UTF-8, one character at a time, and returns it as a
     * String. A null stream gives "". An IOException is ignored and the text read so far is
     * returned. The underlying stream is closed in finally, even after a failure.
     */
    public static String readUriAsString(Uri uri) {
        final ContentResolver cr = AppContext.getContext().getContentResolver();
        InputStream stream = null;
        final StringBuilder result = new StringBuilder();
        try {
            stream = cr.openInputStream(uri);
            if (stream != null) {
                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                final BufferedReader rd = new BufferedReader(reader);
                int ch = rd.read();
                while (ch != -1) {
                    result.append((char) ch);
                    ch = rd.read();
                }
            }
        } catch (IOException ignored) {
        } catch (Exception e) {
            AppLog.logVerbose(EVENT_TAG, e.toString());
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }
        }
        return result.toString();
    }

    /**
     * Walks the MMS part rows whose mid equals msgID and fills an NgnEventMms. Media parts
     * (attachment types 1–5) and unclassified parts other than SMIL set the attachment fields.
     * Later attachments overwrite earlier ones, so the last one wins. Text parts (type 7) are
     * either appended to the body or queued by URI in textPartUris when no text comes back. An
     * exception ends the loop before content is assigned, leaving mms.content unset.
     */
    public static NgnEventMms parseMmsParts(Uri mmsUri, int msgID) {

        AppLog.logDebug(EVENT_TAG, "getMMSParts : " + mmsUri.toString() + " pduId : " + msgID);

        final ContentResolver cr = AppContext.getContext().getContentResolver();
        String selection = "mid = " + msgID;
        Cursor cursor = cr.query(mmsUri, null, selection, null, null);
        // Collects the text of every readable text part, in the order the parts come back.
        final StringBuffer body = new StringBuffer();
        NgnEventMms mms = new NgnEventMms();
        try {
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        final String partId = cursor.getString(cursor.getColumnIndex("_id"));
                        final String contentType = cursor.getString(cursor.getColumnIndex("ct"));
                        AppLog.logWarning(EVENT_TAG, "contentType : " + contentType);

                        final Uri dataUri = Uri.parse("content://mms/part/" + partId);
                        final int attachmentType = AttachmentInfo.getAttachmentType(contentType);
                        switch (attachmentType) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                mms.attachmentUri = dataUri;
                                mms.attachmentType = contentType;
                                break;
                            case 7: {
                                // Queries the part row itself for its text. This cursor is closed
                                // in its own finally block, separately from the outer part cursor.
                                Cursor partCursor = cr.query(dataUri, null, null, null, null);
                                String partText = null;
                                try {
                                    if (partCursor != null && partCursor.getCount() > 0) {
                                        partCursor.moveToNext();
                                        partText = cursor.getString(partCursor.getColumnIndex("text"));
                                    }

                                } catch (Exception e) {
                                    AppLog.logVerbose(EVENT_TAG, e.toString());
                                } finally {
                                    if (partCursor != null) {
                                        partCursor.close();
                                    }
                                }

                                if (partText != null) {
                                    AppLog.logWarning(EVENT_TAG, "body : " + partText);
                                    // A newline is added only between parts, so the texts "a" and
                                    // "b" become "a\nb".
                                    if (body != null && body.length() > 0) {
                                        body.append("\n");
                                    }
                                    body.append(partText);
                                } else {
                                    // The list is created lazily, so textPartUris stays null when
                                    // every text part yielded its text.
                                    if (mms.textPartUris == null) {
                                        mms.textPartUris = new ArrayList<Uri>();
                                    }
                                    mms.textPartUris.add(dataUri);
                                }
                                break;
                            }
                            default:
                                AppLog.logDebug(EVENT_TAG, "Entering Default");
                                // SMIL layout parts are skipped. Any other unclassified type is
                                // stored as an attachment with type string "6".
                                if (!contentType.equals("application/smil")) {
                                    mms.attachmentUri = dataUri;
                                    mms.attachmentType = Integer.toString(6);
                                }
                                break;
                        }
                    } while ((cursor.moveToNext()));
                }
            }
            // Runs after a complete walk, so an MMS with no text parts gets an empty content
            // string rather than null.
            if (body != null) {
                mms.content = body.toString();
            }
        } catch (Exception e) {
            AppLog.logVerbose(EVENT_TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mms;
    }

    /**
     * Broadcasts MESSAGING_EVENT_UPDATE_INTENT with the extras message_status and MMS. The number
     * argument appears only in the log line and is never added to the intent. Receivers must read
     * the extras under these exact keys.
     */
    public static void sendDBUpdateBroadcast(String number, String message, String mmsSms) {
        AppLog.logDebug(EVENT_TAG, "Enter sendDBUpdateBroadcast : number : " + number + " messageStatus : " + message+ "messageType:"+mmsSms);
        if (number != null) {
            Intent intent = new Intent(MessagingIntents.MESSAGING_EVENT_UPDATE_INTENT);
            intent.putExtra("message_status", message);
            intent.putExtra("MMS", mmsSms);
            AppContext.getContext().sendBroadcast(intent);
        } else {
            Intent intent = new Intent(MessagingIntents.MESSAGING_EVENT_UPDATE_INTENT);
            intent.putExtra("message_status", message);
            intent.putExtra("MMS", mmsSms);
            AppContext.getContext().sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts NOTIFICATION_UPDATE_ACTION carrying three booleans under the keys displayTicker,
     * playTone and messageReceived. Note that the parameter order differs from the order the
     * extras are put, so callers must pass tone first, then ticker.
     */
    public static void sendNotificationUpdateBroadcast(boolean isPLayTone, boolean isTicker, boolean isIncomingMessage) {
        AppLog.logWarning(EVENT_TAG, "Enter sendNotificationUpdateBroacast");
        Intent intent = new Intent(MessagingIntents.NOTIFICATION_UPDATE_ACTION);
        intent.putExtra("displayTicker", isTicker);
        intent.putExtra("playTone", isPLayTone);
        intent.putExtra("messageReceived", isIncomingMessage);
        AppContext.getContext().sendBroadcast(intent);
    }

    /**
     * Reports whether the app's message-id mapping table has at least one row whose map_messageid
     * matches. A failed or null query gives false.
     */
    public static boolean isMessageIdExists(int messageId){
        AppLog.logInfo(EVENT_TAG, "isMessageIdExistsInMappingTable : msgId : "+messageId);
        boolean isMessageIdExists = false;
        Cursor msgIDCursor = AppContext.getContext().getContentResolver().query(UriContract.MsgIdMapping.contentUri, null, "map_messageid = ?", new String[]{messageId + ""}, null);
        try {
            if(msgIDCursor != null && msgIDCursor.getCount() > 0){
                isMessageIdExists = true;
            }
        } catch (Exception e) {
            AppLog.logVerbose(EVENT_TAG, e.toString());
        } finally {
            if (msgIDCursor != null) {
                msgIDCursor.close();
            }
        }
        AppLog.logInfo(EVENT_TAG, "isMessageIdExists : "+isMessageIdExists);
        return isMessageIdExists;
    }

    /**
     * Looks up the MMS with this _id in the system MMS provider and returns the thread_id of the
     * first matching row. If there is no row or the lookup throws, it returns -1. msgId is passed
     * as a selection argument, so it is bound as a value rather than spliced into the SQL.
     */
    public static int getThreadIdForMmsId(String msgId){

        AppLog.logWarning(EVENT_TAG, "Enter getThreadIdFromPduTabelforMsgId mmsId : "+msgId);

        int threadId = -1;
        String[] selectionArgs = { msgId };
        Uri myEmm = Uri.parse("content://mms/");
        Cursor threadIdCursor = null;
        try {
            threadIdCursor = AppContext.getContext().getContentResolver().query(myEmm, null, "_id =?", selectionArgs, null);
            if(threadIdCursor != null && threadIdCursor.getCount() > 0){
                threadIdCursor.moveToFirst();
                threadId = threadIdCursor.getInt(threadIdCursor.getColumnIndex("thread_id"));
            }
        } catch (Exception e) {
            AppLog.logInfo(EVENT_TAG, "getThreadIdFromPduTabelforMsgId : e : "+e.getMessage());
            e.printStackTrace();
        } finally {
            AppLog.logInfo(EVENT_TAG, "getThreadIdFromPduTabelforMsgId : finally ");
            if (threadIdCursor != null) {
                threadIdCursor.close();
            }
        }
        AppLog.logInfo(EVENT_TAG, "getThreadIdFromPduTabelforMsgId - threadId : "+threadId);
        return threadId;
    }

    /**
     * Same lookup as isMessageIdExists, but returns the thread_id of the first mapping row, or -1
     * when there is no row or an error occurs.
     */
    public static int getThreadIdFromMsgId(int msgId){
        AppLog.logInfo(EVENT_TAG, "getThreadIdFromMsgId : msgId : "+msgId);
        int threadId = -1;
        Cursor msgIDCursor = AppContext.getContext().getContentResolver().query(UriContract.MsgIdMapping.contentUri, null, "map_messageid = ?", new String[]{msgId + ""}, null);
        try {
            if(msgIDCursor != null && msgIDCursor.getCount() > 0){
                msgIDCursor.moveToFirst();
                threadId = msgIDCursor.getInt(msgIDCursor.getColumnIndex("thread_id"));
            }
        } catch (Exception e) {
            AppLog.logInfo(EVENT_TAG, "getThreadIdFromMsgId : e : "+e.getMessage());
            e.printStackTrace();
        } finally {
            AppLog.logInfo(EVENT_TAG, "getThreadIdFromMsgId : finally ");
            if (msgIDCursor != null) {
                msgIDCursor.close();
            }
        }
        AppLog.logInfo(EVENT_TAG, "threadId : "+threadId);
        return threadId;
    }

    /**
     * Returns the first usable address of type 137 for this MMS, and only when currentMmsType is
     * 2. Any other type returns null. A type-137 row with a null address is skipped, and the scan
     * continues. The break stops at the first non-null match. A number that fails normalization is
     * used raw. With no match, or on an error, the result is null.
     */
    public static NgnPhoneNumber getSenderAddress(int id, Context context, int currentMmsType) {

        NgnPhoneNumber newPhoneNumber = null;
        AppLog.logDebug(EVENT_TAG, "getSenderAddressForMessageId : id : " + id + " mmsType : " + currentMmsType);

        final ContentResolver cr = context.getContentResolver();
        String selection = new String("msg_id =" + id);
        Uri uriRecepient = Uri.parse(new String("content://mms/" + id + "/addr"));
        Cursor addressCursor = cr.query(uriRecepient, null, selection, null, null);
        try {
            if (addressCursor != null && addressCursor.getCount() > 0) {
                if (addressCursor.moveToFirst()) {
                    AppLog.logWarning(EVENT_TAG, "MMS addresses count : "
                            + addressCursor.getCount());
                    do {
                        final Integer type = addressCursor.getInt(addressCursor.getColumnIndex("type"));
                        AppLog.logWarning(EVENT_TAG, "type : " + type + " mmsType : " + currentMmsType);
                            if (currentMmsType == 2 && type == 137) {
                                final String number = addressCursor.getString(addressCursor.getColumnIndex("address"));
                                if (number != null) {
                                    AppLog.logWarning(EVENT_TAG, "number : " + number);
                                    String phoneNumber = number;
                                    try {
                                        phoneNumber = com.selnevan.ello.provider.ProviderUtil.normalizePhoneNumber(number);
                                    } catch (final NumberFormatException ignored) {
                                        ignored.printStackTrace();

                                    }
                                    if (phoneNumber != null) {
                                        newPhoneNumber = new NgnPhoneNumber(phoneNumber);
                                    }
                                    break;
                                }
                            }
                    } while ((addressCursor.moveToNext()));

                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(EVENT_TAG, e.toString());
        } finally {
            if (addressCursor != null) {
                addressCursor.close();
            }
        }
        return newPhoneNumber;
    }

    /*
    * Get the address for a recipient ID from the canonical address table
    */
    private static String getAddressFromRecipientId(final String recPosition) {
        String address = null;
        AppLog.logDebug(EVENT_TAG, "getAddressFromRecipientId : recipientId : " + recPosition);
        final ContentResolver cr = AppContext.getContext().getContentResolver();
        // recPosition is parsed to an int before the try, so a non-numeric id throws
        // NumberFormatException out to the caller. The address is column 0 of the first row, or
        // null when the row is missing.
        Cursor cAddress = cr.query(
                ContentUris.withAppendedId(Uri.parse("content://mms-sms/canonical-address"), Integer.parseInt(recPosition)),
                null, null, null, null);
        try {
            if (cAddress != null) {
                if (cAddress.moveToFirst()) {
                    address = cAddress.getString(0);
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(EVENT_TAG, e.toString());
        } finally {
            if (cAddress != null) {
                cAddress.close();
            }
        }
        return address;
    }

    /**
     * Get the recipient position in the canonical table from the thread
     */
    private static String getRecipientIdForThread(int thread) {
        String recipientId = null;
        AppLog.logWarning(EVENT_TAG, "getRecipientIdForThread");
        final ContentResolver cr = AppContext.getContext().getContentResolver();
        final String[] CONVERSATION_PROJECTION = {"recipient_ids"};
        // The thread id is concatenated into the where clause. Because it is an int, the clause is
        // always a plain number comparison. The ?simple=true conversations view is the one that
        // exposes recipient_ids. A missing thread returns null.
        final String CONVERSATION_WHERE = "_id = " + Integer.toString(thread);
        final Uri uriConversation = Uri.parse("content://mms-sms/conversations?simple=true");
        Cursor cConversation = cr.query(
                uriConversation,
                CONVERSATION_PROJECTION,
                CONVERSATION_WHERE, // Where clause
                null,
                null);
        try {
            if (cConversation != null) {
                if (cConversation.getCount() > 0) {
                    if (cConversation.moveToFirst()) {
                        recipientId = cConversation.getString(0);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(EVENT_TAG, e.toString());
        } finally {
            if (cConversation != null) {
                cConversation.close();
            }
        }
        AppLog.logWarning(EVENT_TAG, "getRecipientIdForThread recipientId : " + recipientId);
        return recipientId;
    }

    /**
     * Get the addresses for a thread;
     * a recipient id could be composed of many ids
     */
    public static ArrayList<NgnPhoneNumber> getAddressesFromThreadId(int threadId) {

        AppLog.logDebug(EVENT_TAG, "getAddressFromThreadId : threadId : " + threadId);
        String address = null;
        String recipientId;
        ArrayList<NgnPhoneNumber> addressList = new ArrayList<NgnPhoneNumber>();

        // recipient_ids is a space-separated list, such as "3 7", which produces two
        // canonical-address lookups and a two-element list, in that order. An id that resolves to
        // no address still adds an NgnPhoneNumber built from null. When the thread is unknown, the
        // method returns null rather than an empty list, so callers must null-check.
        recipientId = getRecipientIdForThread(threadId);
        AppLog.logDebug(EVENT_TAG, "recipientIds : " + recipientId);
        if (recipientId != null) {
            final String[] addressArray = recipientId.split(" ");
            for (final String addressPosition : addressArray) {
                address = getAddressFromRecipientId(addressPosition);
                AppLog.logDebug(EVENT_TAG, "address : " + address);
                addressList.add(new NgnPhoneNumber(address));
            }
            AppLog.logDebug(EVENT_TAG, "addressList.size() : " + addressList.size());
        } else {
            AppLog.logDebug(EVENT_TAG, "Invalid Thread Id");
            addressList = null;
        }
        return addressList;
    }

    /**
     * A thread counts as a group when its SMS rows yield more than one distinct address. Because
     * only the SMS table is consulted, a thread with no SMS rows gives false.
     */
    public static boolean isThreadIdForGroup(int threadId, Context context) {
        boolean isGroup;
        AppLog.logDebug(EVENT_TAG, "isThreadIdForGroup : thread Id : " + threadId);
        LinkedHashSet<NgnPhoneNumber> addressList = getAddressesForThreadId(threadId, 0, AppContext.getContext());
        if (addressList != null && addressList.size() > 1) {
            isGroup = true;
        } else {
            isGroup = false;
        }
        return isGroup;
    }

    /**
     * Asks the MMS-SMS provider for the thread id of this recipient set. The provider returns the
     * existing thread or allocates a new one. Each number is sent as its own "recipient" query
     * parameter, in the set's iteration order. The first row's _id is narrowed to int. A null
     * cursor, an empty cursor or a read error all fall through to the IllegalArgumentException.
     * The cursor is closed in finally, even on the early return.
     */
    public static int getOrCreateThreadId(Context context, LinkedHashSet<NgnPhoneNumber> recipients) {
        AppLog.logWarning(EVENT_TAG, "getOrCreateThreadId Method called");
        Uri.Builder uriBuilder = Uri.parse("content://mms-sms/threadID").buildUpon();

        AppLog.logWarning(EVENT_TAG, "getOrCreateThreadId Method recipients.size() : " + recipients.size());
        for (NgnPhoneNumber recipient : recipients) {
            AppLog.logWarning(EVENT_TAG, "getOrCreateThreadId Second recipient: " + recipient);
            uriBuilder.appendQueryParameter("recipient", recipient.getNumber());
        }

        Uri uri = uriBuilder.build();
        Cursor cursor = context.getContentResolver().query(
                uri, new String[]{"_id"}, null, null, null);
        if (cursor != null) {
            AppLog.logWarning(EVENT_TAG, "getOrCreateThreadId Method cursor is Not Null threadCursor.getCount() : " + cursor.getCount());
            try {
                if (cursor.moveToFirst()) {
                    AppLog.logWarning(EVENT_TAG, "getOrCreateThreadId Method return threadCursor value : " + cursor.getLong(0));
                    return (int) cursor.getLong(0);
                }
            } catch (Exception e) {
                AppLog.logVerbose(EVENT_TAG, e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
    }

    /**
     * Orders records by createdAt, ascending. Long.compare avoids the overflow that subtracting
     * two longs could cause. For createdAt values 100 and 200 it returns a negative number, so the
     * older record sorts first.
     */
    public static final Comparator<ContactRecord> MESSAGE_TIME_COMPARATOR = new Comparator<ContactRecord>() {
        @Override
        public int compare(ContactRecord b1, ContactRecord b2) {
            return Long.compare(b1.createdAt, b2.createdAt);
        }
    };

}
