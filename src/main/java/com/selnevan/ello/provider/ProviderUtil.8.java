package com.selnevan.ello.provider;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import java.util.ArrayList;

/**
 * Static helpers over the TeleMessageContract tables and the native SMS and MMS stores. Every
 * cursor opened here is closed in a finally block.
 */
public class ProviderUtil {

    private static String unknownSsid = "unknown ssid";

    /**
     * Groups the two delete switches with a message type.
     */
    static class Flags {
        Flags(boolean deleteInSmartChat, boolean deleteInPhoneContentProviders, int msgType) {
            mDeleteInSmartChat = deleteInSmartChat;
            mDeleteInPhoneContentProviders = deleteInPhoneContentProviders;
            mMsgType = msgType;
        }

        boolean mDeleteInSmartChat;
        boolean mDeleteInPhoneContentProviders;
        int mMsgType;
    }

    public static int counter = 0;

    /**
     * Removes the unlocked SMS of a group, and the messages mapped to them,
     * from the native SMS store.
     *
     * @param context
     *            - context
     * @param groupId
     *            - GroupCore Id
     */
    private static void eraseGroupHistory(Context context, int groupId) {
        // Only unlocked rows (locked = 0) are touched. The SmartChat Sms rows themselves are left
        // in place; only their native SMS, the mapped native SMS and the mapping rows go.
        Cursor smsCursor = context.getContentResolver()
                .query(TeleMessageContract.Sms.CONTENT_URI, null, "group_id = ? AND locked = ? ",
                        new String[] { groupId + "", 0 + "" }, null);
        Cursor mappedSmsMsgIdCursor = null;
        try {
            if (smsCursor != null) {
                if (smsCursor.getCount() > 0) {
                    AppLog.logWarning("SmartChat:ProviderUtil", "eraseGroupHistorySMSfromNative smsCursor.getCount(): " + smsCursor.getCount());
                    while (smsCursor.moveToNext()) {
                        // The stored message_id is used as the native SMS _id. Long.parseLong
                        // throws on a null or non-numeric value, which ends the whole erase; the
                        // finally blocks still close the cursors.
                        String msgId = smsCursor.getString(smsCursor.getColumnIndex("message_id"));
                        AppLog.logWarning("SmartChat:ProviderUtil", "eraseGroupHistorySMSfromNative mesageId: " + msgId);
                        Uri uri = Uri.parse("content://sms");
                        uri = ContentUris.withAppendedId(uri,
                                Long.parseLong(msgId));
                        int rowDeletedNativeParent =
                                context.getContentResolver().delete(uri, null, null);
                        AppLog.logWarning("SmartChat:ProviderUtil", "eraseGroupHistorySMSfromNative rowDeletedNativeParent: " + rowDeletedNativeParent);
                        try {
                            mappedSmsMsgIdCursor = AppContext.getContext().getContentResolver()
                                    .query(TeleMessageContract.MsgIdMapping.CONTENT_URI, null,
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
                                        // This delete is keyed on msgId, not on the mapped id. The
                                        // first pass removes every mapping row for msgId, and
                                        // later passes for the same msgId delete 0 rows.
                                        int rowDeletedMappedMsg = context.getContentResolver().delete(
                                                TeleMessageContract.MsgIdMapping.CONTENT_URI,
                                                "msg_id = ?",
                                                new String[] { msgId + "" });
                                        AppLog.logWarning("SmartChat:ProviderUtil",
                                                "eraseGroupHistorySMSfromNative rowDeletedMappedMsg: " + rowDeletedMappedMsg);
                                    }
                                }
                            }
                        } finally {
                            // The cursor is reset to null after closing so that each msgId gets a
                            // fresh query and no cursor is closed twice.
                            if (mappedSmsMsgIdCursor != null) {
                                mappedSmsMsgIdCursor.close();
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
        // One variable is reused for all four queries. Each cursor is closed in its own finally
        // block before the next query replaces it.
        Cursor cursor;
        ArrayList<String> msgIdList = new ArrayList<String>();

        // Query for all Chat
        if (isUserTriggeredDeleteOfEntireGroup) {
            cursor = context.getContentResolver().query(TeleMessageContract.Chat.CONTENT_URI,
                    new String[]{"message_id"},
                    "group_id = ?", new String[]{groupId + ""}, null);
        } else {
            cursor = context.getContentResolver().query(TeleMessageContract.Chat.CONTENT_URI,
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
            cursor = context.getContentResolver().query(TeleMessageContract.LongChat.CONTENT_URI,
                    new String[]{"message_id"},
                    "group_id = ?", new String[]{groupId + ""},
                    null);
        } else {
            cursor = context.getContentResolver().query(TeleMessageContract.LongChat.CONTENT_URI,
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
            // MMS rows contribute pdu_id, because their delivery status is keyed on that value
            // rather than on message_id.
            cursor = context.getContentResolver().query(TeleMessageContract.Mms.CONTENT_URI,
                    new String[]{"pdu_id"},
                    "group_id = ?", new String[]{groupId + ""}, null);
        } else {
            cursor = context.getContentResolver().query(TeleMessageContract.Mms.CONTENT_URI,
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
            cursor = context.getContentResolver().query(TeleMessageContract.Sms.CONTENT_URI,
                    new String[]{"message_id"},
                    "group_id = ?", new String[]{groupId + ""}, null);
        } else {
            cursor = context.getContentResolver().query(TeleMessageContract.Sms.CONTENT_URI,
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
        // One delete is issued per id. A duplicate id deletes 0 rows the second time, and an empty
        // list issues no delete. A null id becomes the text "null" through string concatenation.
        for (String msgId : msgIdList) {
            AppLog.logWarning("SmartChat:ProviderUtil",msgId);
            context.getContentResolver().delete(
                    TeleMessageContract.GroupDeliveryStatus.CONTENT_URI,
                    "message_id = ?",
                    new String[]{msgId + ""});

        }
    }

    /**
     * Deletes one event of a group according to eventType: 4 is Chat, 7 is LongChat, 3 is Mms, and
     * 1 or 10 is Sms. A locked event is kept, and null is returned without touching the group.
     * Otherwise, when the group has no Mms and no Sms rows left, its GroupInfo and GroupMembers
     * rows are removed, and the result of updateConversationForGroup is returned.
     */
    public static ConversationEvent deleteGroupEventFromDB(Context context, int groupId,
                                                           int eventId, int eventType) {
        AppLog.logWarning(
                "SmartChat:ProviderUtil",
                "Enter deleteGroupEventFromDB for groupId : " + groupId + " eventId : " + eventId
                        + " eventType : " + eventType);

        // This stays false when no row matches eventId, so the row delete and the group cleanup
        // still run.
        boolean isLocked = false;
        switch (eventType) {
            case 4:
                Cursor chatCursor = context.getContentResolver().query(
                        TeleMessageContract.Chat.CONTENT_URI, null, "_id = ?",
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
                            // Any nonzero locked value counts as locked.
                            isLocked = (isLockedValue == 0) ? false : true;
                            AppLog.logWarning("SmartChat:ProviderUtil", "isLocked : " + isLocked);
                            if (!isLocked) {

                                // The delivery status rows go before the event row; once the event
                                // row is deleted its message_id can no longer be read.
                                context.getContentResolver().delete(
                                        TeleMessageContract.GroupDeliveryStatus.CONTENT_URI,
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
                    // This runs even when the query found no row, in which case it deletes 0 rows.
                    context.getContentResolver().delete(TeleMessageContract.Chat.CONTENT_URI,
                            "_id = ?", new String[]{eventId + ""});
                }
                break;

            case 7:
                Cursor longChatCursor = context.getContentResolver().query(
                        TeleMessageContract.LongChat.CONTENT_URI, null, "_id = ?",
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
                                        TeleMessageContract.GroupDeliveryStatus.CONTENT_URI,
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
                    context.getContentResolver().delete(TeleMessageContract.LongChat.CONTENT_URI,
                            "_id = ?", new String[]{eventId + ""});
                }
                break;

            case 3:

                // For MMS, pdu_id is both the GroupDeliveryStatus key and the native MMS _id. If
                // Long.parseLong throws, the delivery status rows are already gone but the native
                // MMS and the Mms row stay.
                Cursor mmsCursor = context.getContentResolver().query(
                        TeleMessageContract.Mms.CONTENT_URI, null, "_id = ?",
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
                                        TeleMessageContract.GroupDeliveryStatus.CONTENT_URI,
                                        "message_id = ?",
                                        new String[] { mesageId + "" });

                                // Delete MmsEvents from Mms Store also
                                Uri uri = Uri.parse("content://mms");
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
                    context.getContentResolver().delete(TeleMessageContract.Mms.CONTENT_URI,
                            "_id = ?", new String[]{eventId + ""});
                }
                break;

            case 1:
            case 10:
                AppLog.logWarning("SmartChat:ProviderUtil", "deleteGroupEventFromDB SMS case eventId : " + eventId);
                // msgIdList collects this SMS's message_id plus every map_messageid mapped to it.
                Cursor smsCursor = context.getContentResolver().query(
                        TeleMessageContract.Sms.CONTENT_URI, null, "_id = ?",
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
                                msgIdList.add(msgId);
                                // Only the SMS's own message_id is removed from
                                // GroupDeliveryStatus. The mapped ids are not.
                                int count =
                                        context.getContentResolver().delete(
                                                TeleMessageContract.GroupDeliveryStatus.CONTENT_URI,
                                                "message_id = ?",
                                                new String[] { msgId + "" });
                                AppLog.logWarning("SmartChat:ProviderUtil", "count deleted from GroupDeliveryStatus = : " + count);

                                mappedSmsMsgIdCursor = AppContext.getContext().getContentResolver()
                                        .query(TeleMessageContract.MsgIdMapping.CONTENT_URI, null,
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

                                // The mapping rows are deleted only after all of their
                                // map_messageid values were copied into msgIdList, so the native
                                // delete below still knows them.
                                int rowDeletedMappedMsg = context.getContentResolver().delete(
                                        TeleMessageContract.MsgIdMapping.CONTENT_URI,
                                        "msg_id = ?",
                                        new String[] { msgId + "" });
                                AppLog.logWarning("SmartChat:ProviderUtil", "deleteGroupEventFromDB rowDeletedMappedMsg: "
                                        + rowDeletedMappedMsg);
                                // Builds "(_id = ? OR _id = ? ...)" with one parameter per message id
                                StringBuffer msgIdsWhere = new StringBuffer();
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
                                // One delete removes the SMS and all of its mapped copies from the
                                // native SMS store, matched on the native _id.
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
                    // The mapping cursor is opened only for unlocked SMS, so it may still be null
                    // here.
                    if (mappedSmsMsgIdCursor != null) {
                        mappedSmsMsgIdCursor.close();
                    }
                }

                // Delete the SmsEvents from Sms DB
                AppLog.logWarning("SmartChat:ProviderUtil", "eventId : " + eventId);
                if (!isLocked) {
                    context.getContentResolver().delete(TeleMessageContract.Sms.CONTENT_URI,
                            "_id = ?", new String[] { eventId + "" });
                }
                break;

            default:
                // Unknown types delete nothing, but because isLocked is false the group cleanup
                // below still runs.
                isLocked = false;
                break;
        }

        ConversationEvent latestEvent = null;
        if (!isLocked) {
            // Only Mms and Sms rows are counted. Chat and LongChat rows of the group do not keep
            // GroupInfo alive.
            Cursor groupCursor = context.getContentResolver().query(
                    TeleMessageContract.Mms.CONTENT_URI, null,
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
                    TeleMessageContract.Sms.CONTENT_URI, null,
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
                AppLog.logWarning("SmartChat:ProviderUtil", "deleting group info and group members table: "+
                        "mMsGroupCount: "+ mMsGroupCount + " smsGroupCount: " +smsGroupCount);
                // GroupInfo rows are keyed by _id, which equals groupId.
                context.getContentResolver().delete(TeleMessageContract.GroupInfo.CONTENT_URI,
                        "_id = ?", new String[] { groupId + "" });

                // Delete all the entries belonging to the group from the
                // GroupMember DB

                context.getContentResolver().delete(TeleMessageContract.GroupMembers.CONTENT_URI,
                        "group_id = ?", new String[] { groupId + "" });

            }

            latestEvent = updateConversationForGroup(context, groupId);
        }
        return latestEvent;
    }

    /**
     * Returns -1 when no group has this thread_id. If several do, the first row returned wins.
     */
    public static int getGroupIdByThreadId(Context context, int threadId) {
        AppLog.logDebug("SmartChat:ProviderUtil","Enter  getGroupIdByThreadId for threadId : " + threadId);
        int groupId = -1;
        Cursor cursor = context.getContentResolver().query(
                TeleMessageContract.GroupInfo.CONTENT_URI, null,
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
                        TeleMessageContract.GroupInfo.CONTENT_URI,
                        null,
                        "_id = ?",
                        new String[] { "" + groupId }, null);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first matching row is read.
                cursor.moveToNext();
                int columnIndex =
                        cursor.getColumnIndex("_data");
                String photoPath = cursor.getString(columnIndex);
                // _data is only checked for being present. The bitmap itself is loaded through the
                // content URI of the row; for example, groupId 5 gives GroupInfo.CONTENT_URI
                // followed by "/5".
                if (photoPath != null && !photoPath.isEmpty()) {
                    Uri uri = Uri.withAppendedPath(
                            TeleMessageContract.GroupInfo.CONTENT_URI,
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
        // The projection asks for one aggregate row named count instead of fetching every group
        // row.
        Cursor cursor = context.getContentResolver().query(TeleMessageContract.GroupInfo.CONTENT_URI,
                new String[] { "count('x') as count" }, null, null, null);
        try {
            // Returns 0 when the query yields no cursor or no row.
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
}
