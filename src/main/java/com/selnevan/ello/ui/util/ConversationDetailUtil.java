/*
 * Builds conversation detail lists and acts on single message events. The two form methods replace
 * the caller's list only when the change type equals the BULK ordinal, reloading it from
 * ProviderUtil for a contact or a group thread. For any other change type they return the given
 * list, or a new empty one if it was null. The lock and delete helpers identify the event by the
 * record's emailCount and groupId, call the engine's messaging service, then send a database
 * update broadcast.
 */
package com.selnevan.ello.ui.util;

import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.util.db.DbChangeType;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;

import java.util.ArrayList;

public class ConversationDetailUtil {

    public static int pageSize = 10;
    public static int maxTextLength = 255;
    private static String emojiPattern =
            "([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])";

    public static ArrayList<ContactRecord> formConversationDetailList(ArrayList<ContactRecord> mNgnConversationDetail, NgnPhoneNumber ngnNumber, int eventId, int eventType, int dbChangeType, int contactId, String receivedNumber, int threadId) {
        AppLog.logDebug("SmartChat:ConversationDetailUtil",
                        "Enter formConversationDetailList "
                        + "contactId: " + contactId
                        + " receivedNumber: " + receivedNumber
                        + " eventId: " + eventId
                        + " eventType: " + eventType
                        + " dbChangeType: " + dbChangeType
                        + " threadId : " + threadId);

        // A null list becomes an empty one, so non-bulk changes still return a non-null list to
        // the caller.
        if (mNgnConversationDetail == null) {
            mNgnConversationDetail = new ArrayList<ContactRecord>();
        }

        // Only bulk changes reload. The int is compared with the enum's ordinal, so callers must
        // pass DbChangeType ordinals; for example, any value other than BULK.ordinal() returns the
        // list untouched.
        if (dbChangeType == DbChangeType.BULK.ordinal()) {
            mNgnConversationDetail = handleBulkChange(mNgnConversationDetail, ngnNumber, contactId, receivedNumber, threadId);
        }
        AppLog.logDebug("SmartChat:ConversationDetailUtil",
                        "Exit formConversationDetailList");

        return mNgnConversationDetail;
    }

    private static ArrayList<ContactRecord> handleBulkChange(ArrayList<ContactRecord> mNgnConversationDetail, NgnPhoneNumber ngnNumber, int contactId, String receivedNumber, int threadId) {
        AppLog.logDebug("SmartChat:ConversationDetailUtil",
                        "Enter handleBulkChange : ");
        ArrayList<ContactRecord> tempConversationDetail;
        // The passed list is ignored and the result comes fresh from the provider. When
        // receivedNumber is null, the lookup gets a null phone number even if ngnNumber is set;
        // the cast fixes the parameter type for that call.
        if (receivedNumber == null) {
            tempConversationDetail = ProviderUtil.getConversationDetail(contactId, (NgnPhoneNumber) null, threadId);
        } else {
            tempConversationDetail = ProviderUtil.getConversationDetail(contactId, ngnNumber, threadId);
        }

        // If the provider returns null, size() here throws a NullPointerException before anything
        // is returned.
        AppLog.logWarning("SmartChat:ConversationDetailUtil",
                        "Exit handleBulkChange mNgnConversationDetail size: " + tempConversationDetail.size());

        return tempConversationDetail;
    }

    public static ArrayList<ContactRecord> formGroupConversationDetail(ArrayList<ContactRecord> mNgnConversationDetail, int eventId, int eventType, int dbChangeType, int groupId, ArrayList<NgnPhoneNumber> receivedNumber, int threadId) {
        AppLog.logWarning("SmartChat:ConversationDetailUtil",
                        "Enter formGroupConversationDetail "
                        + "groupId: " + groupId
                        + " eventId: " + eventId
                        + " eventType: " + eventType
                        + " dbChangeType: " + dbChangeType
                        + " threadId : " + threadId);
        if (mNgnConversationDetail == null) {
            mNgnConversationDetail = new ArrayList<ContactRecord>();
        }
        // Same rule as the contact version: only a bulk change replaces the list.
        if (dbChangeType == DbChangeType.BULK.ordinal()) {
            mNgnConversationDetail = handleBulkChangeInGroup(mNgnConversationDetail, groupId, receivedNumber, threadId);
        }
        AppLog.logDebug("SmartChat:ConversationDetailUtil",
                        "Exit formGroupConversationDetail");

        return mNgnConversationDetail;
    }

    private static ArrayList<ContactRecord> handleBulkChangeInGroup(ArrayList<ContactRecord> mNgnConversationDetail, int groupId, ArrayList<NgnPhoneNumber> receivedNumber, int threadId) {
        AppLog.logDebug("SmartChat:ConversationDetailUtil",
                        "Enter handleBulkChangeInGroup : "
                        + "groupId : " + groupId
                        + " threadId : " + threadId);
        // The provider's result replaces the caller's list outright, and receivedNumber is passed
        // on as given, including null.
        mNgnConversationDetail = ProviderUtil.getGroupConversationDetail(groupId, receivedNumber, threadId);
        AppLog.logDebug("SmartChat:ConversationDetailUtil",
                        "Exit handleBulkChangeInGroup");
        return mNgnConversationDetail;
    }


    /*
     * Locks or unlocks a single event
     */
    public static void lockUnlockEvent(ContactRecord conversationDetailItem, boolean isLock) {

        // The log labels differ from the fields read: version, emailCount and starredCount are
        // printed as eventId, nativeEventId and eventType. The record must not be null, since its
        // fields are read here first.
        AppLog.logDebug("SmartChat:ConversationDetailUtil",
                        "Enter lockUnlockEvent "
                        + "lockUnlockEvent.eventId: " + conversationDetailItem.version
                        + " conversationDetailItem.nativeEventId: " + conversationDetailItem.emailCount
                        + " conversationDetailItem.eventType: " + conversationDetailItem.starredCount);

        // The event is addressed by emailCount together with groupId, and the broadcast below is
        // sent only after this call returns.
        Engine.initPlugins().getMessagingService()
                .setEventLocked(conversationDetailItem.emailCount, conversationDetailItem.groupId, isLock);
        // The broadcast carries the record's accountType as text, with the action lock_unlock and
        // the type SMS.
        MessagingUtil.sendDBUpdateBroadcast(String.valueOf(conversationDetailItem.accountType), "lock_unlock", "SMS");
    }

    public static boolean deleteEvent(int threadId, String number, ContactRecord conversationDetailItem) {

        AppLog.logDebug("SmartChat:ConversationDetailUtil",
                        "Enter deleteEvent "
                        + "conversationDetailItem.eventId: " + conversationDetailItem.version
                        + " conversationDetailItem.nativeEventId: " + conversationDetailItem.emailCount
                        + " conversationDetailItem.eventType: " + conversationDetailItem.starredCount);

        // The same emailCount and groupId pair used for locking identifies the event to delete.
        boolean ret = Engine.initPlugins().getMessagingService()
                .deleteEvent(conversationDetailItem.emailCount, conversationDetailItem.groupId);
        // Unlike locking, the broadcast is keyed by the given number, and it is sent whether or
        // not the delete reported success.
        MessagingUtil.sendDBUpdateBroadcast(number, "delete", "SMS");

        return ret;
    }
}
