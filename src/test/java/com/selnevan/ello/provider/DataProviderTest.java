/*
 * Robolectric tests that check the app's message store through the same paths the app uses: the
 * content provider behind the UriContract URIs, the ProviderUtil insert helpers,
 * NgnDatabaseService handlers fed with Message bundles, MessagingServiceImpl queries and deletes,
 * and the SmartChatDatabaseHelper schema upgrade. Most tests write rows through one of these entry
 * points and then read them back through a ContentResolver query or raw SQL. The upgrade tests
 * first build an outdated database file with storeAtVersion. They then open it through the helper,
 * which upgrades it to the current version. One test sets the static
 * ConversationDetailFragment.contactNumber and clears it again before it asserts.
 */
package com.selnevan.ello.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.ixvolia.ello.ui.ConversationDetailFragment;
import com.selnevan.ello.ngn.model.Contact;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.sip.NgnDatabaseService;
import com.selnevan.ello.services.messaging.conversation.MessagingServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;

/** Job 1: the message store the manifest declares, and its schema upgrade. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    /**
     * Returns the named column of the row with this _id, or null when no row matches, so a caller
     * can confirm that a delete removed the row.
     */
    private static String read(ContentResolver cr, Uri uri, long id, String column) {
        // The id travels as a selection argument and is bound as text, so "_id = ?" is compared
        // with the string form of the id.
        Cursor c = cr.query(uri, null, "_id = ?", new String[] {"" + id}, null);
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        } finally {
            // The cursor is closed in finally, so it is released even when getColumnIndex or
            // getString throws.
            c.close();
        }
    }

    @Test
    public void providerInsertsQueriesUpdatesAndDeletesEachMessageTable() {
        // Each row holds a URI, a text column that takes a plain string, and whether to test
        // update; the flag is false only for group members.
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Group members are only ever inserted and deleted, so the provider does not update them.
        Object[][] tables = {
                {UriContract.Sms.contentUri, "sms_text", true},
                {UriContract.Mms.contentUri, "mms_text", true},
                {UriContract.Chat.contentUri, "chat_text", true},
                {UriContract.Conversations.contentUri, "snippet", true},
                {UriContract.GroupMembers.contentUri, "number", false},
                {UriContract.GroupDeliveryStatus.contentUri, "message_id", true},
        };
        // Every table goes through the same insert, read, optional update, delete and read cycle.
        for (Object[] table : tables) {
            Uri uri = (Uri) table[0];
            String column = (String) table[1];
            ContentValues cv = new ContentValues();
            cv.put(column, "first");
            // The provider's insert returns a URI whose last path segment is the new row's id;
            // parseLong throws if that segment is not numeric.
            long id = Long.parseLong(cr.insert(uri, cv).getLastPathSegment());
            assertEquals(uri.toString(), "first", read(cr, uri, id, column));

            // The update is skipped for tables flagged false, so the row keeps "first" until it is
            // deleted.
            if ((Boolean) table[2]) {
                cv.put(column, "second");
                // Exactly one row must change, which shows that the _id selection reached the
                // provider unaltered.
                assertEquals(1, cr.update(uri, cv, "_id = ?", new String[] {"" + id}));
                assertEquals("second", read(cr, uri, id, column));
            }

            assertEquals(1, cr.delete(uri, "_id = ?", new String[] {"" + id}));
            // After the delete, read finds no row and returns null.
            assertEquals(null, read(cr, uri, id, column));
        }
    }

    /** An incoming SMS from a new number opens its conversation; each later message becomes its snippet. */
    @Test
    public void incomingSmsOpensAConversationAndTheReplyUpdatesIt() {
        Context context = RuntimeEnvironment.getApplication();
        // Direction 2 goes first and direction 1 second; the timestamp 1000 * (3 - direction)
        // gives 1000 and then 2000, so the "yes" message is the later one.
        for (int direction = 2; direction >= 1; direction--) {
            NgnEventSMS sms = new NgnEventSMS();
            sms.number = "+15551239900";
            sms.text = direction == 2 ? "are you there?" : "yes";
            sms.direction = direction;
            sms.timestamp = 1000L * (3 - direction);
            ProviderUtil.insertSmsEventToDB(context, sms, sms.number);
        }
        ContentResolver cr = context.getContentResolver();
        // The conversation is found by the address id that ProviderUtil resolved for the number,
        // so both messages must have resolved to the same address.
        Cursor c = cr.query(UriContract.Conversations.contentUri, null, "address_id = ?",
                new String[] {"" + ProviderUtil.getAddressId(context, "+15551239900", -1)}, null);
        // One row shows that the second message reused the conversation the first one opened.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The snippet and event_direction come from the later message, the direction-1 "yes".
        assertEquals("yes", c.getString(c.getColumnIndex("snippet")));
        assertEquals(1, c.getInt(c.getColumnIndex("event_direction")));
        // Both inserted messages must appear as detail rows with event_type 1 under this one
        // conversation id.
        Cursor details = cr.query(UriContract.ConversationDetail.contentUri, null, "conversation_id = ? AND event_type = 1",
                new String[] {"" + c.getInt(c.getColumnIndex("_id"))}, null);
        assertEquals(2, details.getCount());
        details.close();
        c.close();
    }

    /** Erasing a one-to-one conversation's history deletes its events; a locked one stays. */
    @Test
    public void erasingAConversationDeletesItsUnlockedEvents() {
        Context context = RuntimeEnvironment.getApplication();
        // Two messages go to the same number: locked 0 with "erase this" at 1000, and locked 1
        // with "keep this" at 1001.
        for (int locked = 0; locked <= 1; locked++) {
            NgnEventSMS sms = new NgnEventSMS();
            sms.number = "+15551239902";
            sms.text = locked == 1 ? "keep this" : "erase this";
            sms.direction = 1;
            sms.locked = locked;
            sms.timestamp = 1000L + locked;
            ProviderUtil.insertSmsEventToDB(context, sms, sms.number);
        }
        Bundle erase = new Bundle();
        erase.putString("number", "+15551239902");
        Message message = Message.obtain();
        message.setData(erase);
        // The erase handler reads only the "number" key from the message's bundle.
        new NgnDatabaseService().handleEraseHistory(message);

        // Only the locked message may remain for this number.
        assertOnlySmsOf("+15551239902", "keep this");
    }

    /** Deleting an SMS by its native id tells the open conversation with that number. */
    @Test
    public void deletingByNativeIdUpdatesTheOpenConversation() {
        Context context = RuntimeEnvironment.getApplication();
        NgnEventSMS sms = new NgnEventSMS();
        sms.number = "+15551239906";
        sms.text = "delete me";
        sms.direction = 2;
        // messageId is the native id; the delete below names the message by this value, 9123, not
        // by its row _id.
        sms.messageId = 9123;
        sms.timestamp = 1000L;
        ProviderUtil.insertSmsEventToDB(context, sms, sms.number);
        // The static field makes the handler see this number as the open conversation. It is reset
        // straight after the call so that later tests do not inherit it.
        ConversationDetailFragment.contactNumber = sms.number;
        Bundle delete = new Bundle();
        delete.putInt("deleteEventId", 9123);
        delete.putInt("deleteEventType", 1);
        delete.putInt("groupId", -1);
        delete.putString("number", sms.number);
        // isSendingNativeEventId makes deleteEventId a native id rather than a row id.
        delete.putBoolean("isSendingNativeEventId", true);
        Message message = Message.obtain();
        message.setData(delete);
        new NgnDatabaseService().handleDeleteEvent(message);
        ConversationDetailFragment.contactNumber = null;

        boolean told = false;
        // Every broadcast since the start of the test is scanned, and any ACTION_DB_UPDATE among
        // them counts.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            told |= "com.selnevan.ello.ACTION_DB_UPDATE".equals(i.getAction());
        }
        assertTrue(told);
    }

    /** Deleting a one-to-one conversation deletes its messages; that person's group messages stay. */
    @Test
    public void deletingAConversationKeepsThePersonsGroupMessages() {
        Context context = RuntimeEnvironment.getApplication();
        // The loop runs twice, groupId 0 then 7, giving the same number one one-to-one message and
        // one group message.
        for (int groupId = 0; groupId <= 7; groupId += 7) {
            NgnEventSMS sms = new NgnEventSMS();
            sms.number = "+15551239903";
            sms.text = groupId > 0 ? "to the group" : "just us";
            sms.direction = 2;
            sms.groupId = groupId;
            sms.timestamp = 1000L + groupId;
            ProviderUtil.insertSmsEventToDB(context, sms, sms.number);
        }
        MessagingServiceImpl messaging = new MessagingServiceImpl();
        HashSet<Contact> oneToOne = new HashSet<Contact>();
        for (Contact conversation : messaging.getRecentConversations()) {
            // Only conversations with groupId 0 or below that contain the number are kept, which
            // picks out the one-to-one conversation.
            if (conversation.groupId <= 0 && conversation.phoneNumbers.contains(new NgnPhoneNumber("+15551239903"))) {
                oneToOne.add(conversation);
            }
        }
        // Exactly one such conversation must exist before it is deleted.
        assertEquals(1, oneToOne.size());
        messaging.deleteSelected(oneToOne, false);

        assertOnlySmsOf("+15551239903", "to the group");
    }

    /** The one SMS stored for the number is the one with this text. */
    private static void assertOnlySmsOf(String number, String text) {
        // The sms table is matched against the number in the form NgnPhoneNumber.getNumber
        // returns, not the raw string passed in.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(UriContract.Sms.contentUri, null,
                "number = ?", new String[] {new NgnPhoneNumber(number).getNumber()}, null);
        // Exactly one row must remain for the number, and its text must be the given one.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(text, c.getString(c.getColumnIndex("sms_text")));
        c.close();
    }

    /** Messages from a number that two contacts share go to one combined conversation, not a new one each time. */
    @Test
    public void numberOfTwoContactsKeepsOneCombinedConversation() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver cr = context.getContentResolver();
        String number = "+15551239905";
        // Two address rows, with contact_id 1 and 2, each get a user_info row for the same number,
        // so two contacts share it.
        for (int contact = 1; contact <= 2; contact++) {
            ContentValues address = new ContentValues();
            address.put("contact_id", contact);
            // The address id for the user_info row comes from the last path segment of the
            // insert's returned URI.
            long addressId = Long.parseLong(cr.insert(UriContract.AddressContract.contentUri, address).getLastPathSegment());
            ContentValues user = new ContentValues();
            user.put("address_id", addressId);
            user.put("number", number);
            user.put("e164_number", new NgnPhoneNumber(number).getNumber());
            cr.insert(UriContract.UserInfo.contentUri, user);
        }
        // Two incoming messages from the shared number are stored at 1000 and 2000.
        for (int i = 1; i <= 2; i++) {
            NgnEventSMS sms = new NgnEventSMS();
            sms.number = number;
            sms.text = "message " + i;
            sms.direction = 2;
            sms.timestamp = 1000L * i;
            ProviderUtil.insertSmsEventToDB(context, sms, sms.number);
        }
        // Both messages must land in one conversation with address_id -1 and group_id -1; a count
        // of two would mean each message opened its own.
        Cursor c = cr.query(UriContract.Conversations.contentUri, null, "address_id = -1 AND group_id = -1", null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    /** An outgoing group long chat is stored read, and each member's delivery status row carries its message id. */
    @Test
    public void outgoingGroupLongChatIsStoredReadWithItsDeliveryStatus() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver cr = context.getContentResolver();
        ContentValues member = new ContentValues();
        member.put("group_id", 4);
        member.put("number", "+15551239904");
        // The member's row id becomes the key for looking up its delivery-status row below.
        String memberId = cr.insert(UriContract.GroupMembers.contentUri, member).getLastPathSegment();
        NgnEventLongChat chat = new NgnEventLongChat();
        chat.groupId = 4;
        chat.direction = 1;
        // The message id 77 is expected back as the text "77" in the delivery-status row.
        chat.messageId = 77;
        chat.text = "see you all";
        chat.body = chat.text;
        chat.number = "+15551239904";
        chat.timestamp = 5000L;
        // The message has direction 1, group 4 and the extra flag true; the test expects it stored
        // with read = 1.
        ProviderUtil.insertLongChatEventToDB(context, chat, true);

        Cursor c = cr.query(UriContract.LongChat.contentUri, null, "chat_text = ?", new String[] {"see you all"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(c.getColumnIndex("read")));
        c.close();
        // The delivery-status row is found by the member row id captured at insert.
        c = cr.query(UriContract.GroupDeliveryStatus.contentUri, null, "member_id = ?", new String[] {memberId}, null);
        assertTrue(c.moveToFirst());
        assertEquals("77", c.getString(c.getColumnIndex("message_id")));
        c.close();
    }

    /** A stored MMS shows in its conversation's thread as an MMS. */
    @Test
    public void storedMmsShowsInItsConversationThread() {
        Context context = RuntimeEnvironment.getApplication();
        NgnEventMms mms = new NgnEventMms();
        // Here messageId holds the phone number, and the same value is passed as the number for
        // the insert.
        mms.messageId = "+15551239901";
        mms.subject = "photo for you";
        mms.msgType = 41;
        mms.priority = 1;
        mms.date = 5000L;
        ProviderUtil.insertMmsEventToDB(context, mms, mms.messageId);
        // The thread is read for group -1 and this number.
        ArrayList<ContactRecord> thread = new MessagingServiceImpl().getConversationDetail(-1, new NgnPhoneNumber("+15551239901"), 0);
        assertEquals(1, thread.size());
        // The record's groupId field must be 3 and its displayName must carry the MMS subject.
        assertEquals(3, thread.get(0).groupId);
        assertEquals("photo for you", thread.get(0).displayName);
    }

    /** From version 34 the SMS and MMS tables are rebuilt empty; conversations are kept. */
    @Test
    public void upgradeKeepsConversationsAndRebuildsMessageTables() {
        // The store starts at version 34 with one conversation row and one sms row.
        SmartChatDatabaseHelper helper = storeAtVersion(34,
                "INSERT INTO conversations (_id, snippet) VALUES (5, 'kept')",
                "INSERT INTO sms (_id, sms_text) VALUES (6, 'dropped')");
        // Opening the database for writing runs the helper's upgrade from 34, and the version
        // check confirms it reached 36.
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(36, db.getVersion());
        Cursor c = db.rawQuery("SELECT snippet FROM conversations WHERE _id = 5", null);
        assertTrue(c.moveToFirst());
        assertEquals("kept", c.getString(0));
        c.close();
        // The sms table is empty after the upgrade, so the inserted row is gone.
        c = db.rawQuery("SELECT * FROM sms", null);
        assertEquals(0, c.getCount());
        c.close();
        helper.close();
    }

    /** A version 1 store, whose chat tables lack the later columns, upgrades and keeps its chats. */
    @Test
    public void upgradeFromVersionOneKeepsChats() {
        // The four tables are dropped and rebuilt with older column sets. The chat row is inserted
        // without a locked value.
        SmartChatDatabaseHelper helper = storeAtVersion(1,
                "DROP TABLE chat", "DROP TABLE voice_chat", "DROP TABLE long_chat", "DROP TABLE remembered_ap",
                "CREATE TABLE chat (_id INTEGER PRIMARY KEY,message_id TEXT,group_id INTEGER,number TEXT,timestamp INTEGER,status INTEGER,chat_text TEXT,chat_type INTEGER,locked INTEGER,delivery_required INTEGER,displayed_required INTEGER,delivery_sent INTEGER,displayed_sent INTEGER,retrycnt INTEGER,read INTEGER)",
                "CREATE TABLE voice_chat (_id INTEGER PRIMARY KEY,number TEXT,call_start_timestamp INTEGER,call_duration INTEGER,locked INTEGER,call_type INTEGER,read INTEGER)",
                "CREATE TABLE long_chat (_id INTEGER PRIMARY KEY,message_id TEXT,group_id INTEGER,number TEXT,timestamp INTEGER,_data TEXT,content_type TEXT,chat_text TEXT,status INTEGER,chat_type INTEGER,locked INTEGER,delivery_required INTEGER,displayed_required INTEGER,delivery_sent INTEGER,displayed_sent INTEGER,read INTEGER,retrycnt INTEGER,_size INTEGER)",
                "INSERT INTO chat (_id, chat_text, timestamp) VALUES (3, 'hello', 1700)");
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(36, db.getVersion());
        Cursor c = db.rawQuery("SELECT chat_text, locked FROM chat WHERE _id = 3", null);
        assertTrue(c.moveToFirst());
        assertEquals("hello", c.getString(0));
        // After the upgrade the chat row keeps its text, and its locked column reads as 0.
        assertEquals(0, c.getInt(1));
        c.close();
        helper.close();
    }

    /** A store that onCreate made and the statements changed, marked as the given older version. */
    private static SmartChatDatabaseHelper storeAtVersion(int version, String... statements) {
        // Builds the old file by hand and returns the helper unopened, so its first
        // getWritableDatabase call sees the old version and upgrades the file.
        Context context = RuntimeEnvironment.getApplication();
        SmartChatDatabaseHelper helper = new SmartChatDatabaseHelper(context);
        // The file left by any earlier use is deleted, so onCreate below runs on an empty file.
        context.deleteDatabase(helper.getDatabaseName());
        // The file is opened directly at the helper's path, so the helper's own create and upgrade
        // steps do not run here.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(helper.getDatabaseName()), null);
        helper.onCreate(old);
        for (String statement : statements) {
            old.execSQL(statement);
        }
        // Setting the stored version below the helper's current version is what makes the next
        // open through the helper upgrade the file.
        old.setVersion(version);
        // The file is closed so that the helper opens it afresh, and only then does its version
        // check run.
        old.close();
        return helper;
    }
}
