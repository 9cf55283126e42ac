package com.selnevan.ello.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.LastEventUpdateHolder;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Static helpers that read and delete rows in the app's own content providers and, when asked, the
 * matching native SMS, MMS and call log entries.
 */
public class ProviderUtil {

    private static final String TAG = "SmartChat:ProviderUtil";

    public static int status = 0;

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

        // -1 is also returned when contactId is not positive and msisdn is null, because neither
        // lookup runs.
        int addressId = -1;
        Cursor cursor = null;

        // smart chat contact
        if (contactId > 0) {

            try {

                // A positive contact id always wins; msisdn is ignored in this branch.
                cursor = context.getContentResolver().query(UriContract.AddressContract.contentUri, null, "contact_id = ?",
                        new String[]{contactId + ""}, null);

                if (cursor != null) {
                    // Only the first matching row is used if several rows share the contact id.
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

                // The lookup key is the number as normalized by NgnPhoneNumber, so the stored
                // e164_number must be in the same form for a match.
                String num = new NgnPhoneNumber(msisdn).getNumber();

                cursor = context.getContentResolver().query(UriContract.UserInfo.contentUri, null, "e164_number = ? ", new String[]{num}, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // In this branch the id comes from the address_id column, not from _id as
                        // in the contact branch.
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
     * Checks whether the number, or else the contact, belongs to the active
     * CDV. Nothing is erased; the returned count is always 0.
     *
     * @param context   Application context of class calling this function.
     * @param contactId Contact Id of the chat event.
     * @param number    Smart Chat number for erase history on particular CDV
     *                  specific
     * @return Always 0.
     */
    public static int eraseHistory(Context context, int contactId, String number) {
        AppLog.logWarning(TAG, "Enter eraseHistory for number: " + number + " contactId:  " + contactId);

        int delCount = 0;
        boolean cdvSpecific = false;

        // The number takes precedence. The contact id is consulted only when the number is null,
        // and only if it is positive; otherwise cdvSpecific stays false.
        if (number != null) {
            cdvSpecific = TelephonyUtils.isNumberFromActiveCdv(number);
        } else if (contactId > 0) {
            cdvSpecific = TelephonyUtils.isContactIdFromActiveCdv(context, contactId);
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

        // This normalized number is what getAddressId receives, and getAddressId normalizes it
        // again through NgnPhoneNumber.
        String normalizedNumber = new NgnPhoneNumber(tempNumber).getNumber();
        // Event types map to tables as 1 and 10 to Sms, 2 and 8 to Call2, 3 to Mms, 4 to Chat, 5
        // to VoiceChat and 7 to LongChat. Any other type leaves isLocked false.
        switch (eventType) {
            case 1:
            case 10: {
                try {
                    cursor = context.getContentResolver().query(UriContract.Sms.contentUri, null, whereBuffer,
                            new String[]{eventId + ""}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // Any nonzero value counts as locked. A missing row leaves the event
                        // unlocked.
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

        // A locked event returns 0 before any native or local row is touched, whatever
        // eraseHistory is.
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
            switch (eventType) {
                case 1:
                case 10: {
                    AppLog.logWarning(TAG, "delete Sms for sms id: " + nativeId);

                    if (isUpdateNative) {
                        Uri uri = Uri.parse("content://sms");
                        // The SMS row is addressed by appending the native id to the content URI
                        // rather than by a selection.
                        uri = ContentUris.withAppendedId(uri, smsid);
                        context.getContentResolver().delete(uri, null, null);
                    }
                    break;
                }

                case 2:
                case 8: {
                    AppLog.logWarning(TAG, "delete call for call id: " + nativeId);
                    if (isUpdateNative) {
                        String where = CallLog.Calls._ID + " = ?";
                        // Call log entries are removed by an _ID selection on the platform call
                        // log URI.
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

        // This must run before the event row is deleted below, because deleteConversationDetail
        // reads the long chat file path from the LongChat row with the same event id.
        int addressId = getAddressId(context, normalizedNumber, contactId);
        deleteConversationDetail(context, addressId, eventId, eventType);

        AppLog.logDebug(TAG, "deleteEventFromDB eventType:" + eventType);

        // For event types outside the mapping nothing is deleted here and 0 is returned, although
        // the conversation details above have already been removed.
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

        // User ids and conversation ids are kept in sets, so each user and each conversation is
        // handled once even when several detail rows share them.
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

                    // The file path comes from the LongChat row with the same event id, so that
                    // row must still exist at this point.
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
                                // The delete result is not checked; a path with no file behind it
                                // is passed over.
                                file.delete();
                            }
                        }
                    }

                    // Each detail row is removed by its own _id while the cursor is still
                    // iterating over the query result.
                    context.getContentResolver().delete(UriContract.ConversationDetail.contentUri,
                            "_id = ?",
                            new String[]{cDetailId + ""});
                }
                // Conversations are refreshed only after every detail row of the event is gone, so
                // the existence check in updateConversations2 sees the state after the delete.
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
        // Ambiguous conversations are those with neither an address nor a group; their members are
        // listed in multi_con_addrs.
        cursor = AppContext.getContext().getContentResolver().query(UriContract.Conversations.contentUri, null,
                "address_id = -1 AND group_id = -1",
                null, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int convId = cursor.getInt(cursor.getColumnIndex("_id"));
                    String multi_con_addrs = cursor.getString(cursor.getColumnIndex("multi_con_addrs"));
                    // Entries must be plain integers with no spaces: "12,15" matches address id
                    // 15, while "12, 15" makes Integer.valueOf throw NumberFormatException on "
                    // 15".
                    String[] addresses = multi_con_addrs.split(",");

                    for (String addr : addresses) {
                        // If an address is listed twice in one conversation, the update runs twice
                        // for it.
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

    /**
     * Refreshes an ambiguous conversation from the last event of one of the given users, or
     * deletes it when none of those users has any conversation detail left.
     */
    public static void updateAmbiguousConversations(Context context, int conversationId, HashSet<Integer> userInfoIds) {

        AppLog.logWarning(TAG, "Enter updateAmbiguousConversations for conversationId : " + conversationId);
        // The ids are ints, so no quoting is needed. For ids {3, 8} the selection is "user_id = 3
        // OR user_id = 8", in set iteration order.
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
            cursor = context.getContentResolver().query(UriContract.ConversationDetail.contentUri, null, buffer.toString(), null, null);
            // This existence check covers all conversation details of these users, not only those
            // of conversationId.
            if (cursor != null && cursor.getCount() > 0) {
                AppLog.logDebug(TAG, "Conversation detail is present for conversation");

                it = userInfoIds.iterator();
                while (it.hasNext()) {

                    int userId = it.next();
                    LastEventUpdateHolder updateObject = null;
                    updateObject = ProviderUtil.getLastConversationForUser(context, userId);

                    ContentValues values = new ContentValues();
                    values.put("event_type", updateObject.type);
                    values.put("timestamp", updateObject.timestamp);
                    values.put("snippet", updateObject.snippet);
                    values.put("attachment_type", updateObject.attachment_type);
                    values.put("event_direction", updateObject.event_direction);
                    context.getContentResolver().update(UriContract.Conversations.contentUri, values, "_id = ?", new String[]{conversationId + ""});
                    // Only the first user id from the set is used. HashSet order is unspecified,
                    // so with several users it is not fixed whose last event becomes the snippet.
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

        Iterator<Integer> i = conversationIds.iterator();
        Cursor cursor = null;
        // Each conversation is queried separately, and its cursor is closed in the finally before
        // the next id is taken.
        while (i.hasNext()) {
            int convId = i.next();
            AppLog.logWarning(TAG, "convId: " + convId);
            try {
                cursor = context.getContentResolver().query(UriContract.ConversationDetail.contentUri, null,
                        "conversation_id = ?",
                        new String[]{convId + ""}, null);

                // A conversation with any remaining detail row is kept and refreshed; one with
                // none is deleted.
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

    /**
     * Returns the _id of the first conversation with this address id, or -1 when there is none.
     */
    public static int getConversationIdForAddress(Context context, int addressId) {
        AppLog.logWarning(TAG, "Enter getConversationIdForAddress addressId: " + addressId);
        Cursor cursor = null;
        int conversationId = -1;
        try {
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
}
