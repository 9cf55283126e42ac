package com.selnevan.ello.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.model.Contact;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.provider.Chat;
import com.selnevan.ello.provider.ConversationDetail;
import com.selnevan.ello.provider.Conversations;
import com.selnevan.ello.provider.LongChat;
import com.selnevan.ello.provider.Mms;
import com.selnevan.ello.provider.Sms;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.log.AppLog;
import java.util.ArrayList;
import java.util.List;

public class ProviderUtil {

    private static String unknownSsid = "unknown ssid";
    public static int counter = 0;

    /**
     * Rewrites the conversation row from the newest ConversationDetail row of that conversation,
     * or deletes the conversation row when it has no detail rows. Event types 1 and 10 are read
     * from Sms, 4 from Chat, 3 from Mms and 7 from LongChat.
     */
    public static void updateConversation(Context context, int conversationId) {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter updateConversation on conversationId : " + conversationId);
        Cursor detailCursor = context.getContentResolver().query(ConversationDetail.CONTENT_URI, null, "conversation_id = ?", new String[]{"" + conversationId}, "timestamp DESC");
        try {
            // A null cursor is handled like an empty one, so a failed query also deletes the
            // conversation row. The finally block still closes the cursor after the early return.
            if (detailCursor == null || detailCursor.getCount() <= 0) {
                AppLog.logDebug("SmartChat:ProviderUtil", "No conversation detail, delete entire conversation");
                context.getContentResolver().delete(Conversations.CONTENT_URI, "_id = ?", new String[]{"" + conversationId});
                return;
            }
            AppLog.logDebug("SmartChat:ProviderUtil", "Update conversation");
            // Rows are sorted by timestamp DESC, so only the newest detail row decides the
            // summary.
            detailCursor.moveToNext();
            int eventType = detailCursor.getInt(detailCursor.getColumnIndex("event_type"));
            // These defaults stay in place when the event type is not 1, 3, 4, 7 or 10, when the
            // referenced row is missing, or when its timestamp is below 0. In those cases the
            // conversation row is updated rather than deleted, with event_type -1, timestamp -1,
            // an empty snippet, direction 0 and attachment type 0.
            int direction = 0;
            int attachmentType = 0;
            int resultType = -1;
            long timestamp = -1L;
            String snippet = "";
            if (eventType != 1 && eventType != 10) {
                if (eventType == 4) {
                    // event_id of the detail row is the _id of the row in the table for its event
                    // type.
                    int eventId = detailCursor.getInt(detailCursor.getColumnIndex("event_id"));
                    Cursor chatCursor = context.getContentResolver().query(Chat.CONTENT_URI, new String[]{"timestamp", "chat_type", "chat_text"}, "_id = ?", new String[]{eventId + ""}, "timestamp DESC");
                    if (chatCursor != null) {
                        try {
                            if (chatCursor.getCount() > 0) {
                                chatCursor.moveToNext();
                                long chatTimestamp = chatCursor.getLong(chatCursor.getColumnIndex("timestamp"));
                                // Timestamps of 0 and above are accepted; anything lower leaves
                                // the defaults.
                                if (-1L < chatTimestamp) {
                                    snippet = chatCursor.getString(chatCursor.getColumnIndex("chat_text"));
                                    // A stored type of 1 maps to direction 1, and every other
                                    // value maps to 2.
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
                    Cursor mmsCursor = context.getContentResolver().query(Mms.CONTENT_URI, new String[]{"timestamp", "mms_sub", "mms_text", "mms_type", "attachment_ct"}, "_id = ?", new String[]{eventId + ""}, "timestamp DESC");
                    if (mmsCursor != null) {
                        try {
                            if (mmsCursor.getCount() > 0) {
                                mmsCursor.moveToNext();
                                long mmsTimestamp = mmsCursor.getLong(mmsCursor.getColumnIndex("timestamp"));
                                if (-1L < mmsTimestamp) {
                                    String subject = mmsCursor.getString(mmsCursor.getColumnIndex("mms_sub"));
                                    String text = mmsCursor.getString(mmsCursor.getColumnIndex("mms_text"));
                                    // An empty or null subject falls back to the body text, which
                                    // is used as it is even when null.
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
                    Cursor longChatCursor = context.getContentResolver().query(LongChat.CONTENT_URI, new String[]{"timestamp", "chat_type", "content_type", "chat_text"}, "_id = ?", new String[]{eventId + ""}, "timestamp DESC");
                    if (longChatCursor != null) {
                        try {
                            if (longChatCursor.getCount() > 0) {
                                longChatCursor.moveToNext();
                                long longChatTimestamp = longChatCursor.getLong(longChatCursor.getColumnIndex("timestamp"));
                                if (-1L < longChatTimestamp) {
                                    snippet = longChatCursor.getString(longChatCursor.getColumnIndex("chat_text"));
                                    direction = longChatCursor.getInt(longChatCursor.getColumnIndex("chat_type")) == 1 ? 1 : 2;
                                    // Only MMS and long chat derive an attachment type from the
                                    // content type; chat and SMS leave it at 0.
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
                Cursor smsCursor = context.getContentResolver().query(Sms.CONTENT_URI, new String[]{"timestamp", "sms_text", "sms_type"}, "_id = ?", new String[]{eventId + ""}, "timestamp DESC");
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
            ContentValues contentValues = new ContentValues();
            contentValues.put("attachment_type", Integer.valueOf(attachmentType));
            contentValues.put("event_type", Integer.valueOf(resultType));
            contentValues.put("timestamp", Long.valueOf(timestamp));
            contentValues.put("snippet", snippet);
            contentValues.put("event_direction", Integer.valueOf(direction));
            context.getContentResolver().update(Conversations.CONTENT_URI, contentValues, "_id = ?", new String[]{"" + conversationId});
        } finally {
            if (detailCursor != null) {
                detailCursor.close();
            }
        }
    }

    /**
     * Resolves the newest ConversationDetail row of the user in the same way as
     * updateConversation, but returns the result instead of writing it. Never returns null. With
     * no detail rows or a null cursor, the event is returned as newly constructed.
     */
    public static com.selnevan.ello.ngn.model.ConversationEvent getLastConversationForUser(Context context, int userId) {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter getLastConversationForUser : " + userId);
        com.selnevan.ello.ngn.model.ConversationEvent conversationEvent = new com.selnevan.ello.ngn.model.ConversationEvent();
        Cursor detailCursor = context.getContentResolver().query(ConversationDetail.CONTENT_URI, null, "user_id = ?", new String[]{"" + userId}, "timestamp DESC");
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
                            Cursor chatCursor = context.getContentResolver().query(Chat.CONTENT_URI, new String[]{"timestamp", "chat_type", "chat_text"}, "_id = ?", new String[]{eventId + ""}, "timestamp DESC");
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
                            Cursor mmsCursor = context.getContentResolver().query(Mms.CONTENT_URI, new String[]{"timestamp", "mms_sub", "mms_text", "mms_type", "attachment_ct"}, "_id = ?", new String[]{eventId + ""}, "timestamp DESC");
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
                            Cursor longChatCursor = context.getContentResolver().query(LongChat.CONTENT_URI, new String[]{"timestamp", "chat_type", "chat_text", "content_type"}, "_id = ?", new String[]{eventId + ""}, "timestamp DESC");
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
                        Cursor smsCursor = context.getContentResolver().query(Sms.CONTENT_URI, new String[]{"timestamp", "sms_text", "sms_type"}, "_id = ?", new String[]{eventId + ""}, "timestamp DESC");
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
                    // The field mapping here is shared with updateConversationForGroup. reason
                    // holds the attachment type, state holds the direction (1 or 2), direction
                    // holds the event type, and label holds the snippet.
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

    /**
     * Writes the newest group event into every conversation row with this group_id, or deletes
     * those rows when no event has a timestamp above 0. Returns the event in both cases.
     */
    public static com.selnevan.ello.ngn.model.ConversationEvent updateConversationForGroup(Context context, int groupId) {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter updateConversationForGroup : " + groupId);
        com.selnevan.ello.ngn.model.ConversationEvent lastConversationForGroup = getLastConversationForGroup(context, groupId);
        // getLastConversationForGroup starts from 0 and keeps only larger timestamps. A result of
        // 0 therefore means none of the four tables had a row above 0 for this group.
        if (lastConversationForGroup.timestamp > 0L) {
            ContentValues contentValues = new ContentValues();
            // The fields are read back with the mapping noted in getLastConversationForUser:
            // reason goes to attachment_type and state goes to event_direction.
            contentValues.put("attachment_type", Integer.valueOf(lastConversationForGroup.reason));
            contentValues.put("event_type", Integer.valueOf(lastConversationForGroup.direction));
            contentValues.put("timestamp", Long.valueOf(lastConversationForGroup.timestamp));
            contentValues.put("snippet", lastConversationForGroup.label);
            contentValues.put("event_direction", Integer.valueOf(lastConversationForGroup.state));
            context.getContentResolver().update(Conversations.CONTENT_URI, contentValues, "group_id = ?", new String[]{"" + groupId});
        } else {
            context.getContentResolver().delete(Conversations.CONTENT_URI, "group_id = ?", new String[]{"" + groupId});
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
        // A timestamp replaces the current best only when it is strictly greater. Events at 0 or
        // below are therefore never picked, and on a tie the table queried first wins, in the
        // order chat, long chat, MMS, SMS. For example, a chat at 1000 and an SMS at 1000 keep the
        // chat text.
        long latestTimestamp = 0L;
        Cursor chatCursor = context.getContentResolver().query(Chat.CONTENT_URI, null, "group_id = ?", new String[]{"" + groupId}, "timestamp DESC");
        if (chatCursor != null) {
            try {
                if (chatCursor.getCount() > 0) {
                    // Each cursor is sorted by timestamp DESC, so its first row is the newest
                    // event of that table for the group.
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
        Cursor longChatCursor = context.getContentResolver().query(LongChat.CONTENT_URI, null, "group_id = ?", new String[]{"" + groupId}, "timestamp DESC");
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
        Cursor mmsCursor = context.getContentResolver().query(Mms.CONTENT_URI, null, "group_id = ?", new String[]{"" + groupId}, "timestamp DESC");
        if (mmsCursor != null) {
            try {
                if (mmsCursor.getCount() > 0) {
                    mmsCursor.moveToNext();
                    long mmsTimestamp = mmsCursor.getLong(mmsCursor.getColumnIndex("timestamp"));
                    if (latestTimestamp < mmsTimestamp) {
                        // Unlike the per-conversation paths, the group snippet takes only mms_text
                        // and ignores the subject.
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
        Cursor smsCursor = context.getContentResolver().query(Sms.CONTENT_URI, null, "group_id = ?", new String[]{"" + groupId}, "timestamp DESC");
        if (smsCursor != null) {
            try {
                if (smsCursor.getCount() > 0) {
                    smsCursor.moveToNext();
                    long smsTimestamp = smsCursor.getLong(smsCursor.getColumnIndex("timestamp"));
                    if (latestTimestamp < smsTimestamp) {
                        snippet = smsCursor.getString(smsCursor.getColumnIndex("sms_text"));
                        direction = smsCursor.getInt(smsCursor.getColumnIndex("sms_type")) == 1 ? 1 : 2;
                        // An sms_path of 2 is reported as event type 10, and any other value as 1.
                        // These are the two event types that updateConversation resolves through
                        // the Sms table.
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
        // In this method the event type is stored in duration, and direction is always set to 1.
        conversationEvent.direction = 1;
        conversationEvent.duration = eventType;
        conversationEvent.label = snippet;
        conversationEvent.timestamp = latestTimestamp;
        return conversationEvent;
    }

    /**
     * numbers must not be null, since its size is logged before the call. groupId is only logged;
     * the lookup uses numbers and threadId.
     */
    public static ArrayList<ContactRecord> getGroupConversationDetail(int groupId, ArrayList<NgnPhoneNumber> numbers, int threadId) {
        AppLog.logDebug("SmartChat:ProviderUtil", "Enter getGroupConversationDetail : groupId : " + groupId + " number.size() : " + numbers.size() + " threadId : " + threadId);
        AppLog.logDebug("SmartChat:ProviderUtil", "Kit-Kat and Above read group conversation detail from Native DB");
        return Engine.initPlugins().getMessagingService().getGroupConversationDetail(numbers, threadId);
    }

    /**
     * contactId, number and threadId are passed on unchanged to the messaging service.
     */
    public static ArrayList<ContactRecord> getConversationDetail(int contactId, NgnPhoneNumber number, int threadId) {
        AppLog.logDebug("SmartChat:ProviderUtil", "Enter getConversationDetail : contactId : " + contactId + " number : " + number + " threadId : " + threadId);
        return Engine.initPlugins().getMessagingService().getConversationDetail(contactId, number, threadId);
    }

    public static List<Contact> getRecentConversations() {
        AppLog.logDebug("SmartChat:ProviderUtil", "Enter getRecentConversations");
        return Engine.initPlugins().getMessagingService().getRecentConversations();
    }
}
