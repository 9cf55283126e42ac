package com.selnevan.ello.provider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.events.SmartChatDbSyncMessage;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.Record;
import com.selnevan.ello.ui.util.TelephonyUtils;

public class ProviderUtil {
    private static final String TAG = "SmartChat:ProviderUtil";

    public static int counter = 0;

    /**
     * Plain holder of two flags and an int, with mutable package-visible fields.
     */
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
     * Inserts one MMS row and returns its new _id. readReport is stored as group_id and number
     * holds the NgnPhoneNumber form of messageId. A null Uri from insert, or a last segment that
     * is not a decimal int, throws instead of returning.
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

        // The stored number is what NgnPhoneNumber.getNumber() yields for messageId, so lookups by
        // number must use the same conversion.
        NgnPhoneNumber phoneNumber = new NgnPhoneNumber(eventMms.messageId);
        String messageId = phoneNumber.getNumber();

        contentValues.put("number", messageId);

        contentValues.put("size", eventMms.seen);

        contentValues.put("exp_time", eventMms.expiry);

        contentValues.put("content_loc", eventMms.transactionId);

        contentValues.put("group_id", eventMms.readReport);

        // Attachment columns stay unset for messages without an attachment.
        if (eventMms.attachment != null) {

            contentValues.put("attachment_ct",
                            eventMms.attachment.contentType);

            contentValues.put("attachment_uri",
                            eventMms.attachment.uri.getUri().toString());
        }
        contentValues.put("status", eventMms.status);

        contentValues.put("read", eventMms.readStatus);

        Uri resultString = context.getContentResolver()
                        .insert(UriContract.Mms.contentUri, contentValues);
        // The new row id is the last path segment, so a returned ".../42" gives 42.
        eventId = Integer.parseInt(resultString.getLastPathSegment());
        return eventId;
    }

    /**
     * Applies a status change to an existing MMS row. Status, locked and read are always written,
     * but content columns only when status is 9. A DB change is broadcast only when the sender or
     * group passes the TelephonyUtils check.
     */
    public static void updateMmsEvent(Context context, NgnEventMms eventMms) {

        AppLog.logWarning(TAG, "updateMmsEvent : eventMms.status : " + eventMms.status);
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", eventMms.status);
        contentValues.put("locked", eventMms.attachmentCount);

        contentValues.put("read", eventMms.readStatus);

        // Text and timestamp are replaced only for status 9 with a non-empty subject. Otherwise
        // the stored mms_text and timestamp keep their earlier values.
        if ((eventMms.status == 9)
                        && ((eventMms.subject != null) && !eventMms.subject.isEmpty())) {

            contentValues.put("mms_text", eventMms.subject);

            contentValues.put("timestamp", eventMms.date);
        }

        // Unlike the block above, this one writes mms_text and timestamp without checking subject.
        // With an attachment present, a null or empty subject overwrites the stored text. An
        // attachment whose uri string is empty skips the whole block.
        if ((eventMms.status == 9)
                        && ((eventMms.attachment != null) && !eventMms.attachment.uri.getUri()
                                        .toString().isEmpty())) {
            contentValues.put("attachment_ct",
                            eventMms.attachment.contentType);

            contentValues.put("attachment_uri",
                            eventMms.attachment.uri.getUri().toString());

            contentValues.put("mms_sub", eventMms.contentType);

            contentValues.put("content_loc", eventMms.transactionId);

            contentValues.put("mms_text", eventMms.subject);

            contentValues.put("timestamp", eventMms.date);

            contentValues.put("size", eventMms.seen);
        }

        String where = "number" + " = ? " + " AND " + "pdu_id"
                        + " = ?";

        // The row is matched on pdu_id alone, so every row sharing msgType is updated. If none
        // matches, cnt is 0 and nothing else in this method changes.
        int cnt = context.getContentResolver().update(UriContract.Mms.contentUri, contentValues,
                        "pdu_id" + " = ?",
                        new String[]{"" + eventMms.msgType});

        AppLog.logWarning(TAG, "updatecnt : " + cnt);

        boolean isBlocked = false;
        // readReport is the value stored as group_id, so a positive value means a group message
        // and is checked by group. Zero or negative falls back to the raw messageId, not the
        // NgnPhoneNumber form stored in the number column.
        if (eventMms.readReport > 0) {
            isBlocked = TelephonyUtils.isGroupIdFromActiveGCdv(eventMms.readReport);
        } else {
            isBlocked = TelephonyUtils.isNumberFromActiveCdv(eventMms.messageId);
        }

        // 3 is the mms type handled by getEventById. This lookup runs after the update and whether
        // or not a broadcast follows.
        int eventId = getEventIdByNativeId2(context, eventMms.msgType, 3);

        if (isBlocked) {
            // This is true only for group messages, the same readReport > 0 test as above.
            boolean couldUpdateDe = eventMms.readReport > 0;
            broadcastDbUpdate(false, true, couldUpdateDe, eventId, 3,
                            SmartChatDbSyncMessage.DbChangeType.UPDATE);
        }
    }

    /**
     * Builds a Record from the table chosen by eventType, always returning a non-null Record. If
     * no row matches, or eventType has no case, only eventId and eventType are set. The eventType
     * set here may later be replaced by the value derived from the row.
     */
    public static Record getEventById(Context context, int eventType, int eventId) {

        AppLog.logWarning(TAG, "Enter getEventById eventType: " + eventType + " eventId : " + eventId);

        Record detail = new Record();
        detail.eventId = eventId;
        detail.eventType = eventType;

        switch (eventType) {
            // sms
            case 1:

            // Types 1 and 10 both read the Sms table. eventType is forced to 1, but
            // conversationDetailEventType keeps the caller's 1 or 10.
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
                        // _id should match at most one row. If several did, the last one read
                        // would win for every field.
                        while (smsCursor.moveToNext()) {

                            int smsId = smsCursor.getInt(smsCursor
                                            .getColumnIndex("_id"));

                            AppLog.logInfo(TAG, "smsId id: " + smsId);

                            int nativeId = smsCursor.getInt(smsCursor
                                            .getColumnIndex("message_id"));
                            // message_id is stored in email. The call and mms branches likewise
                            // put their native ids (call_id, pdu_id) there, while the chat
                            // branches leave it unset.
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
                            String mFailedUri = smsCursor.getString(smsCursor
                                            .getColumnIndex("failed_uri"));

                            // a group message with a failed uri takes that uri as its number
                            if ((detail.addressCount > 0) && (mFailedUri != null)) {
                                AppLog.logWarning(TAG, "getEventById mFailedUri" + mFailedUri);
                                detail.organization = mFailedUri;
                                detail.nickName = mFailedUri;
                            } else {

                                // This covers non-group rows, and group rows without a failed_uri.
                                // organization is only set on the failed_uri path.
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

                            // call_type maps to eventType and userId as 3 -> (3, 2), 4 -> (4, 1),
                            // 5 -> (5, 2). Any other value maps to (2, 1) when call_type is 2,
                            // else (2, 2). For example, call_type 1 gives eventType 2 and userId
                            // 2.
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

                            int call_path = callCursor.getInt(callCursor
                                            .getColumnIndex("call_path"));
                            // Only call_path 1 or 2 sets the type, to 2 or 8. Any other path
                            // leaves conversationDetailEventType as Record starts it, regardless
                            // of whether the caller asked with 2 or 8.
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

                            int nativeId = mmsCursor.getInt(mmsCursor
                                            .getColumnIndex("pdu_id"));

                            detail.email = nativeId;

                            detail.dateCreated = mmsCursor.getLong(mmsCursor
                                            .getColumnIndex("timestamp"));
                            detail.userId = mmsCursor.getInt(mmsCursor
                                            .getColumnIndex("mms_type"));
                            // MMS rows report eventType 1 like sms and chat. The type is told
                            // apart through conversationDetailEventType 3.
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

                            // mediaUri stays unset when the column is null. A non-null path is
                            // parsed as a Uri string as stored by insertMmsEvent.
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

                            // Chat and long chat carry both timestamp and timestamp_network; the
                            // other tables only fill dateCreated.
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

                            // This is a first guess from call_type 2. The branches below override
                            // userId for call_type 3, 4 and 5, giving the same mapping as the call
                            // table.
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
                            // Voice chat keeps the caller's type, 5, here, while eventType follows
                            // call_type.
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
                            // Long chat is the only chat branch that fills mediaUri and
                            // videoFileInfo, from _data and content_type.
                            detail.conversationDetailEventType = 7;
                            detail.videoFileInfo = longChatCursor.getString(longChatCursor
                                            .getColumnIndex("content_type"));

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

    /**
     * Maps a native id to the provider's _id for sms, call and mms. Returns nativeEventId
     * unchanged when no row matches, the cursor is null, or the type has no case. A caller
     * therefore cannot tell "not found" from an id that happens to be equal. number is only
     * logged.
     */
    public static int getSmartChatEventIdFromNativeId(Context context, int nativeEventId, int eventType, String number) {

        AppLog.logWarning(TAG, "Enter getSmartChatEventIdFromNativeId nativeEventId: "
                        + nativeEventId + " eventType: " + eventType + " number: " + number);
        // Starts as the input, so every path that finds no row returns the native id itself.
        int smartChatEventId = nativeEventId;

        switch (eventType) {
            // sms
            case 1:

            case 10: {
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
                        // With duplicate native ids, only the first row in the provider's default
                        // order is used.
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

    /**
     * Inverse of getSmartChatEventIdFromNativeId, with the same fallback. The input id is returned
     * unchanged when nothing is found or the type has no case.
     */
    public static int getNativeIdFromSmartChatEventId(Context context, int smartChatEventId, int eventType) {

        AppLog.logWarning(TAG,
                        "Enter getNativeIdFromSmartChatEventId smartChatEventId: "
                                        + smartChatEventId + " eventType: " + eventType);
        // Starts as the input, so every path that finds no row returns the event id itself.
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

    /**
     * Two-step lookup: the conversation detail row gives user_id, and the UserInfo row with that
     * _id gives e164_number. Returns null if either row is missing.
     */
    public static String getNumberByEventId(Context context, int smartChatEventId, int conversationDetailType) {

        String number = null;
        AppLog.logWarning(TAG, "Enter getNumberByEventId smartChatEventId: " + smartChatEventId
                        + " conversationDetailType : " + conversationDetailType);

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
                // getCount() > 0 guarantees this move succeeds. Only the first matching detail row
                // is used, even when cdCount is larger.
                boolean moveNext = cdCursor.moveToNext();

                int userId = cdCursor.getInt(cdCursor
                                .getColumnIndex("user_id"));

                AppLog.logWarning(TAG, "userId=" + userId + " moveNext=" + moveNext + " cdCount="
                                + cdCount);

                // The inner cursor is closed in its own finally, before the outer one, so both
                // close even if reading user_id or the number fails.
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

}
