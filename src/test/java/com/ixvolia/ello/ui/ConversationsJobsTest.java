package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.ello.ui.adhoc.model.ContactToken;
import com.selnevan.ello.Engine;
import com.selnevan.ello.EngineStoreRunning;
import com.selnevan.ello.ngn.EngineStackTest;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.provider.SmartChatDatabaseHelper;
import com.selnevan.ello.services.messaging.PhoneSmsStore;
import com.sonus.wificalling.R;

import org.fenvavia.tinyWRAP.SipStack;
import org.fenvavia.tinyWRAP.twrap_media_type_t;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The conversations part's jobs (issue 7), each from the activated app's start with its engine up. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsJobsTest {
    private static final String ANN = "+14155550111";
    private static final String BOB = "+14155550122";
    private Application app;

    /**
     * The phone's threads (content://mms-sms/threadID, one per recipient set; conversations?simple=true with
     * recipient_ids; canonical-address/<id>), as the phone's telephony provider keeps them.
     */
    public static class PhoneThreads extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT UNIQUE)");
            db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT UNIQUE)");
            return true;
        }

        private long id(String table, String column, String value) {
            ContentValues cv = new ContentValues();
            cv.put(column, value);
            db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            return DatabaseUtils.longForQuery(db, "SELECT _id FROM " + table + " WHERE " + column + " = ?", new String[] {value});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPath().startsWith("/canonical-address/")) {
                return db.query("canonical_addresses", new String[] {"address"}, "_id = ?", new String[] {uri.getLastPathSegment()}, null, null, null);
            }
            if (uri.getPath().equals("/conversations")) {
                return db.query("threads", projection, selection, args, null, null, order);
            }
            StringBuilder ids = new StringBuilder();
            for (String recipient : uri.getQueryParameters("recipient")) {
                ids.append(ids.length() > 0 ? " " : "").append(id("canonical_addresses", "address", recipient));
            }
            MatrixCursor c = new MatrixCursor(new String[] {"_id"});
            c.addRow(new Object[] {id("threads", "recipient_ids", ids.toString())});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The activated default SMS app on Wi-Fi with its engine up, as the app's start brings it up. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the activated device on Wi-Fi that the engine's own tests set up, as the default SMS app
        new EngineStackTest().setUp();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        EngineStoreRunning.smsService(app);
        Robolectric.setupContentProvider(PhoneSmsStore.class, "sms");
        Robolectric.setupContentProvider(PhoneThreads.class, "mms-sms");
        NgnPreferences config = Engine.initPlugins().getConfig();
        config.putBoolean("config_isMessagingSupported", true);
        config.commit();
        ((SmartChatApplication) app).startInitPhase();
        for (int i = 0; i < 100 && !(Engine.initPlugins().isStarted() && Engine.initPlugins().isPhase2Started()); i++) {
            idle();
        }
        assertTrue(Engine.initPlugins().isPhase2Started());
    }

    /**
     * The provider's database helper is one per process, and so are the engine and its phone store watcher's
     * memory of messages and group threads; each test's app gets a new database and a new phone.
     */
    @After
    public void tearDown() {
        Engine.initPlugins().stop();
        SmartChatDatabaseHelper.resetInstance();
        // a tapped row stays untappable until the screen it opened closes
        ConversationListUtil.resetItemClickable();
        ReflectionHelpers.setStaticField(com.selnevan.ello.ngn.sip.MessagingServiceImpl.class, "groupThreadIds", null);
        ReflectionHelpers.setStaticField(com.selnevan.ello.ngn.sip.MessagingServiceImpl.class, "multiRecipientThreadIds", null);
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** A message as the messaging engine stores it: direction 1 sent, 2 received. */
    private void store(String number, String text, int direction, long time) {
        store(number, text, direction, time, 0);
    }

    private void store(String number, String text, int direction, long time, int status) {
        NgnEventSMS sms = new NgnEventSMS();
        sms.status = status;
        sms.messageId = (int) time;
        sms.number = number;
        sms.text = text;
        sms.direction = direction;
        sms.timestamp = time;
        ProviderUtil.insertSmsEventToDB(app, sms, number);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the option list of the thread's message with the given text and picks the option at index. */
    private static void messageOption(ConversationDetailFragment thread, String text, int index) throws InterruptedException {
        ListView messages = (ListView) thread.findViewById(R.id.conversation_list);
        int row = 0;
        while (!(messages.getAdapter().getItem(row) instanceof com.selnevan.ello.ngn.model.ContactRecord)
                || !text.equals(((com.selnevan.ello.ngn.model.ContactRecord) messages.getAdapter().getItem(row)).displayName)) {
            row++;
        }
        messages.getAdapter().getView(row, null, messages).findViewById(R.id.message_block)
                .createContextMenu(new com.android.internal.view.menu.ContextMenuBuilder(thread));
        idle();
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.number_list);
        options.performItemClick(options.getAdapter().getView(index, null, options), index, index);
        idle();
    }

    private static ShadowSmsManager.TextMultipartParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
        idle();
        return activity;
    }

    @Test
    public void conversationListShowsStoredConversationsAndSearchFindsText() throws Exception {
        store(ANN, "lunch at noon?", 1, 1000L);
        store(BOB, "see you there", 1, 2000L);
        ConversationLists list = open(ConversationLists.class, new Intent());
        ListView rows = (ListView) list.findViewById(R.id.conversation_list);
        assertEquals(2, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        View second = rows.getAdapter().getView(1, null, rows);
        assertEquals(List.of(ANN, BOB), List.of(text(first, R.id.name), text(second, R.id.name)).stream().sorted().toList());
        // the shown row gives its name and message room beside the time
        assertTrue(rows.getChildAt(0).findViewById(R.id.contact_info).getWidth() > 0);
        // the list's search goes to the search screen
        assertEquals(SmsSearchResultsActivity.class.getName(), app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()), 0).activityInfo.name);
        assertEquals(SmsSearchResultsActivity.class.getName(), app.getPackageManager().getActivityInfo(list.getComponentName(),
                PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable"));
        first.performClick();
        Intent thread = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationDetailFragment.class.getName(), thread.getComponent().getClassName());
        assertEquals(text(first, R.id.name), thread.getStringExtra("contact_number"));

        ContentValues inbox = new ContentValues();
        inbox.put("address", ANN);
        inbox.put("body", "lunch at noon?");
        inbox.put("thread_id", 1);
        inbox.put("date", 1000L);
        app.getContentResolver().insert(Uri.parse("content://sms"), inbox);
        SmsSearchResultsActivity search = open(SmsSearchResultsActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lunch"));
        for (int i = 0; i < 20 && (search.getListView().getAdapter() == null || search.getListView().getAdapter().getCount() < 2); i++) {
            idle();
        }
        ListView found = search.getListView();
        assertEquals("1 message", text(found.getAdapter().getView(0, null, found), R.id.header_text_view));
        assertEquals("lunch at noon?", text(found.getAdapter().getView(1, null, found), R.id.snipet));

        // a new search on the same screen lists only its own matches
        inbox.put("body", "see you there");
        inbox.put("date", 2000L);
        app.getContentResolver().insert(Uri.parse("content://sms"), inbox);
        search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "see"));
        for (int i = 0; i < 20 && text(found.getAdapter().getView(1, null, found), R.id.snipet).startsWith("lunch"); i++) {
            idle();
        }
        assertEquals("1 message", text(found.getAdapter().getView(0, null, found), R.id.header_text_view));
        assertEquals("see you there", text(found.getAdapter().getView(1, null, found), R.id.snipet));
    }

    /** The phone's SMS store whose text search for "lunch" waits until the test lets it go on. */
    public static class SlowSmsStore extends PhoneSmsStore {
        static final java.util.concurrent.CountDownLatch GO = new java.util.concurrent.CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            while (args != null && "%lunch%".equals(args[0]) && GO.getCount() > 0) {
                try {
                    GO.await();
                } catch (InterruptedException cancelled) {
                    // a cancelled search's thread goes on with its query, as the phone's store does
                }
            }
            return super.query(uri, projection, selection, args, order);
        }
    }

    /** A search typed while the one before it is still running lists only its own matches. */
    @Test
    public void searchStartedWhileTheLastRunsListsOnlyItsOwnMatches() throws Exception {
        Robolectric.setupContentProvider(SlowSmsStore.class, "sms");
        ContentValues inbox = new ContentValues();
        inbox.put("address", ANN);
        inbox.put("thread_id", 1);
        inbox.put("body", "lunch at noon?");
        app.getContentResolver().insert(Uri.parse("content://sms"), inbox);
        inbox.put("body", "see you there");
        app.getContentResolver().insert(Uri.parse("content://sms"), inbox);
        SmsSearchResultsActivity search = open(SmsSearchResultsActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lunch"));
        search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "see"));
        SlowSmsStore.GO.countDown();
        ListView found = search.getListView();
        for (int i = 0; i < 20 && found.getAdapter() == null; i++) {
            idle();
        }
        assertEquals(2, found.getAdapter().getCount());
        assertEquals("see you there", text(found.getAdapter().getView(1, null, found), R.id.snipet));
    }

    /** A long press enters delete mode with that row ticked; deleting removes only the ticked conversation. */
    @Test
    public void deleteModeDeletesOnlyTheTickedConversation() throws Exception {
        store(ANN, "lunch at noon?", 1, 1000L);
        store(BOB, "see you there", 1, 2000L);
        ConversationLists list = open(ConversationLists.class, new Intent());
        ListView rows = (ListView) list.findViewById(R.id.conversation_list);
        View first = rows.getAdapter().getView(0, null, rows);
        String ticked = text(first, R.id.name);
        rows.getOnItemLongClickListener().onItemLongClick(rows, first, 0, 0);
        idle();
        first = rows.getAdapter().getView(0, null, rows);
        assertTrue(((android.widget.CheckBox) first.findViewById(R.id.mChk_delete_item)).isChecked());
        assertFalse(((android.widget.CheckBox) rows.getAdapter().getView(1, null, rows).findViewById(R.id.mChk_delete_item)).isChecked());
        assertEquals(1, ConversationListUtil.getSelectedConversations().size());
        list.getSupportActionBar().getCustomView().findViewById(R.id.mImg_delete).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_btn).performClick();
        for (int i = 0; i < 20 && Engine.initPlugins().getMessagingService().getRecentConversations().size() > 1; i++) {
            idle();
        }
        List<com.selnevan.ello.ngn.model.Contact> left = Engine.initPlugins().getMessagingService().getRecentConversations();
        assertEquals(1, left.size());
        assertFalse(ticked.equals(left.get(0).displayName));
    }

    @Test
    public void threadShowsMessagesSendsTypedTextAndActsOnAMessage() throws Exception {
        store(ANN, "lunch at noon?", 1, 1000L);
        store(ANN, "did it fail", 1, 2000L, 3);
        ConversationDetailFragment thread = open(ConversationDetailFragment.class,
                new Intent().putExtra("contact_number", ANN).putExtra("thread_id", 1));
        ListView messages = (ListView) thread.findViewById(R.id.conversation_list);
        assertTrue(messages.getAdapter().getCount() >= 2);

        // Nothing typed: the send button hands nothing to messaging.
        ShadowSmsManager.TextMultipartParams before = lastSms();
        thread.findViewById(R.id.send_message).performClick();
        idle();
        assertSame(before, lastSms());

        EditText field = (EditText) thread.findViewById(R.id.editText);
        assertTrue(field.getHeight() >= field.getLineHeight());
        field.setText("on my way");
        idle();
        thread.findViewById(R.id.send_message).performClick();
        idle();
        assertEquals(ANN, lastSms().getDestinationAddress());
        assertEquals("on my way", lastSms().getParts().get(0));
        assertEquals("", field.getText().toString());
        Cursor stored = app.getContentResolver().query(Uri.parse("content://sms"), null, "body = 'on my way'", null, null);
        assertEquals(1, stored.getCount());
        stored.close();

        // A message's options: copy, forward, resend a failed one (its text back in the composer), lock, delete.
        messageOption(thread, "lunch at noon?", 0);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("lunch at noon?", clip.getPrimaryClip().getItemAt(0).getText().toString());
        messageOption(thread, "lunch at noon?", 1);
        Intent forward = shadowOf(app).getNextStartedActivity();
        while (!AdHocMessageFragment.class.getName().equals(forward.getComponent().getClassName())) {
            forward = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("lunch at noon?", forward.getStringExtra("forward_sms_snippet"));
        messageOption(thread, "did it fail", 3);
        Cursor locked = app.getContentResolver().query(com.selnevan.ello.provider.UriContract.Sms.contentUri, null,
                "sms_text = 'did it fail' AND locked = 1", null, null);
        assertEquals(1, locked.getCount());
        locked.close();
        messageOption(thread, "did it fail", 2);
        assertEquals("did it fail", field.getText().toString());
        messageOption(thread, "lunch at noon?", 3);
        Cursor kept = app.getContentResolver().query(com.selnevan.ello.provider.UriContract.Sms.contentUri, null,
                "sms_text = 'lunch at noon?'", null, null);
        assertEquals(0, kept.getCount());
        kept.close();
        // no detail row is left without its message
        Cursor sms = app.getContentResolver().query(com.selnevan.ello.provider.UriContract.Sms.contentUri, null, null, null, null);
        Cursor details = app.getContentResolver().query(com.selnevan.ello.provider.UriContract.ConversationDetail.contentUri, null, null, null, null);
        assertEquals(sms.getCount(), details.getCount());
        sms.close();
        details.close();
    }

    /**
     * A new message to two recipients becomes a group conversation once the phone's store watcher takes in
     * its copies; the list opens its thread, which shows the members and the message's status and sends to all.
     */
    @Test
    public void groupThreadShowsMembersAndDeliveryStatusAndSendsToAll() throws Exception {
        AdHocMessageFragment compose = open(AdHocMessageFragment.class, new Intent());
        ContactsBubbleEditText to = (ContactsBubbleEditText) compose.findViewById(R.id.search_contact);
        to.requestFocus();
        to.append("4155550111,");
        to.append("4155550122,");
        ((EditText) compose.findViewById(R.id.editText)).setText("team lunch");
        idle();
        compose.findViewById(R.id.send_message).performClick();
        idle();
        assertTrue(compose.isFinishing());
        for (int i = 0; i < 200 && Engine.initPlugins().getMessagingService().getRecentConversations().isEmpty(); i++) {
            idle();
        }
        shadowOf(app).clearNextStartedActivities();
        ConversationLists list = open(ConversationLists.class, new Intent());
        ListView rows = (ListView) list.findViewById(R.id.conversation_list);
        assertEquals(1, rows.getAdapter().getCount());
        View conversation = rows.getAdapter().getView(0, null, rows);
        String members = text(conversation, R.id.name).replaceAll("\\D", "");
        assertTrue(members, members.contains("4155550111") && members.contains("4155550122"));
        assertEquals("team lunch", text(conversation, R.id.snipet));
        conversation.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(GroupConversationDetailFragment.class.getName(), opened.getComponent().getClassName());
        GroupConversationDetailFragment group = open(GroupConversationDetailFragment.class, opened);
        assertEquals(opened.getIntExtra("group_id", -1), GroupConversationDetailFragment.activeGroupId);
        assertTrue(GroupConversationDetailFragment.activeGroupId > 0);
        ListView messages = (ListView) group.findViewById(R.id.group_conversation_list);
        for (int i = 0; i < 50 && (messages.getAdapter() == null || messages.getAdapter().getCount() == 0); i++) {
            idle();
        }
        String title = group.getSupportActionBar().getTitle().toString();
        assertTrue(title, title.replaceAll("\\D", "").contains("4155550111") && title.replaceAll("\\D", "").contains("4155550122"));
        assertTrue(group.getSupportActionBar().getSubtitle().toString().startsWith("2 "));
        // the two copies the phone holds are one message of the group
        assertEquals(1, messages.getCount() - messages.getFooterViewsCount());
        View row = messages.getAdapter().getView(0, null, messages);
        assertEquals("team lunch", text(row, R.id.snippet));
        assertEquals(app.getString(R.string.sending), text(row, R.id.date_view));
        // a message of event type 5 is drawn too, as a message the thread does not know
        GroupConversationDetailAdapter adapter = (GroupConversationDetailAdapter)
                ((android.widget.HeaderViewListAdapter) messages.getAdapter()).getWrappedAdapter();
        com.selnevan.ello.ngn.model.ContactRecord other = new com.selnevan.ello.ngn.model.ContactRecord();
        other.starredCount = 5;
        adapter.add(other);
        assertEquals(app.getString(R.string.str_unknown_msg),
                text(adapter.getView(adapter.getCount() - 1, null, messages), R.id.snippet));

        ((EditText) group.findViewById(R.id.group_editText)).setText("see you all");
        idle();
        group.findViewById(R.id.group_send_message1).performClick();
        idle();
        List<String> sentTo = new ArrayList<>();
        Cursor sent = app.getContentResolver().query(Uri.parse("content://sms"), null, "body = 'see you all'", null, null);
        while (sent.moveToNext()) {
            sentTo.add(sent.getString(sent.getColumnIndex("address")).replaceAll("\\D", ""));
        }
        sent.close();
        assertTrue(sentTo.toString(), sentTo.size() == 2 && String.join(",", sentTo).contains("4155550111") && String.join(",", sentTo).contains("4155550122"));
        assertEquals("see you all", lastSms().getParts().get(0));
    }

    @Test
    public void newMessageTakesBubblesRefusesBadNumberAndSends() throws Exception {
        AdHocMessageFragment compose = open(AdHocMessageFragment.class, new Intent());
        ContactsBubbleEditText to = (ContactsBubbleEditText) compose.findViewById(R.id.search_contact);
        to.requestFocus();
        to.append("abc!,");
        idle();
        assertEquals(0, to.getObjects().size());
        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.str_error_msg), shadowOf(refused).getMessage().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        to.setText("");
        to.append("4155550133,");
        idle();
        assertEquals(1, to.getObjects().size());
        assertEquals("4155550133", ((ContactToken) to.getObjects().get(0)).getNumber());
        ((EditText) compose.findViewById(R.id.editText)).setText("hello there");
        idle();
        compose.findViewById(R.id.send_message).performClick();
        idle();
        assertEquals("4155550133", lastSms().getDestinationAddress());
        assertEquals("hello there", lastSms().getParts().get(0));
        assertTrue(compose.isFinishing());
    }

    /** A number typed twice stays one bubble; deleting into a bubble drops that recipient, and a message goes to the one left. */
    @Test
    public void bubblesRefuseDuplicatesAndGoWithTheirText() throws Exception {
        AdHocMessageFragment compose = open(AdHocMessageFragment.class, new Intent());
        ContactsBubbleEditText to = (ContactsBubbleEditText) compose.findViewById(R.id.search_contact);
        to.requestFocus();
        to.append("4155550133,");
        to.append("4155550144,");
        to.append("4155550133,");
        idle();
        assertEquals(2, to.getObjects().size());
        assertEquals(app.getString(R.string.str_duplicate_recipient), ShadowToast.getTextOfLatestToast());
        int end = to.getText().toString().indexOf("4155550144") + 3;
        to.getText().delete(end - 1, end);
        idle();
        assertEquals(1, to.getObjects().size());
        assertEquals("4155550133", ((ContactToken) to.getObjects().get(0)).getNumber());
        assertFalse(to.getText().toString().contains("0144"));
        ((EditText) compose.findViewById(R.id.editText)).setText("hello there");
        idle();
        compose.findViewById(R.id.send_message).performClick();
        idle();
        assertEquals("4155550133", lastSms().getDestinationAddress());
    }

    @Test
    public void spamListDetailRestoreDeleteAndBlockedNumbersAddListUnblock() throws Exception {
        BlockedNumbersListScreen blocked = open(BlockedNumbersListScreen.class, new Intent());
        blocked.findViewById(R.id.add_a_number).performClick();
        idle();
        android.app.Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.editCode)).setText("4155550144");
        add.findViewById(R.id.dialog_block_btn).performClick();
        idle();
        assertTrue(Engine.initPlugins().getMessagingService().isBlockedNumber("4155550144"));
        assertTrue(Engine.initPlugins().getMessagingService().isBlockedNumber("+14155550144"));
        blocked = open(BlockedNumbersListScreen.class, new Intent());
        ListView numbers = (ListView) blocked.findViewById(R.id.list);
        assertEquals(1, numbers.getAdapter().getCount());
        View row = numbers.getAdapter().getView(0, null, numbers);
        assertEquals("4155550144", text(row, R.id.bloked_num).replaceAll("\\D", ""));
        row.findViewById(R.id.delete_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_unblock_btn).performClick();
        idle();
        assertFalse(Engine.initPlugins().getMessagingService().isBlockedNumber("4155550144"));
        Engine.initPlugins().getMessagingService().blockNumber("+1 415-555-0188");
        Engine.initPlugins().getMessagingService().unblockNumber("+14155550188");
        assertFalse(Engine.initPlugins().getMessagingService().isBlockedNumber("+1 415-555-0188"));

        for (String body : new String[] {"win a prize", "claim now"}) {
            ContentValues cv = new ContentValues();
            cv.put("number", "4155550144");
            cv.put("body", body);
            cv.put("timestamp", 1000L);
            Engine.initPlugins().getMessagingService().addSpamMessage(cv);
        }
        SpamMessagesListScreen spam = open(SpamMessagesListScreen.class, new Intent());
        ListView spamList = (ListView) spam.findViewById(R.id.list);
        assertEquals(2, spamList.getAdapter().getCount());
        assertTrue(spamList.getChildAt(0).findViewById(R.id.spam_contact_info).getHeight() > 0);
        int first = Engine.initPlugins().getMessagingService().getSpamMessages().get(0).id;
        int second = Engine.initPlugins().getMessagingService().getSpamMessages().get(1).id;

        ViewSpamMessageDetailScreen detail = open(ViewSpamMessageDetailScreen.class, new Intent()
                .putExtra("event_id", first).putExtra("contact_name", "4155550144").putExtra("contact_number", "4155550144").putExtra("message_body", "win a prize"));
        assertEquals("win a prize", text(detail.getWindow().getDecorView(), R.id.message_body));
        shadowOf(detail).clickMenuItem(R.id.action_view_spam_message_restore);
        idle();
        Cursor inbox = app.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null);
        assertTrue(inbox.moveToFirst());
        inbox.close();
        detail = open(ViewSpamMessageDetailScreen.class, new Intent().putExtra("event_id", second).putExtra("contact_name", "4155550144"));
        shadowOf(detail).clickMenuItem(R.id.action_view_spam_message_delete);
        idle();
        assertTrue(Engine.initPlugins().getMessagingService().isSpamListEmpty());
    }

    @Test
    public void newMessageAndMissedCallRaiseTheirNotificationsAndSharedMmsOpensNewMessage() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        store("+14155550155", "are you there?", 2, 5000L);
        store("+14155550166", "call me", 2, 5500L);
        idle();
        // The store's notification update reaches the worker service, which raises the notification
        // through the app interface half a second later.
        Intent update = shadowOf(app).getNextStartedService();
        while (!com.selnevan.ello.ngn.NgnWorkerService.class.getName().equals(update.getComponent().getClassName())) {
            update = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(com.selnevan.ello.ngn.NgnWorkerService.class, update).create().startCommand(0, 1);
        for (int i = 0; i < 20 && shadowOf(nm).getNotification(1) == null; i++) {
            idle();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue(shadowOf(nm).getNotification(1).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString().contains("2"));

        // A Wi-Fi call that was missed: the caller hangs up before it is answered.
        ProviderUtil.wifiMissedCallCount = 0;
        Engine.initPlugins().stop();
        EngineStackTest device = new EngineStackTest();
        device.setUp();
        device.registered();
        long call = SipStack.receiveCall("sip:" + BOB + "@ims.example.net", twrap_media_type_t.twrap_media_audio);
        SipStack.awaitEvents();
        idle();
        SipStack.remoteCancel(call);
        for (int i = 0; i < 20 && shadowOf(nm).getNotification(4) == null; i++) {
            SipStack.awaitEvents();
            idle();
        }
        assertNotNull(shadowOf(nm).getNotification(4));
        app.sendBroadcast(new Intent("com.selnevan.ello.ACTION_WIFI_MISSED_CALL_NOTIFICATION_INTENT").setPackage(app.getPackageName()));
        idle();
        assertEquals(0, ProviderUtil.wifiMissedCallCount);

        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(app).clearNextStartedActivities();
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_STREAM, picture).putExtra("address", ANN);
        android.content.pm.ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(share, 0).get(0);
        assertEquals(ProcessSharedMMS.class.getName(), receiver.activityInfo.name);
        new ProcessSharedMMS().onReceive(app, share);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AdHocMessageFragment.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, next.getAction());
        assertEquals(picture, next.getParcelableExtra(Intent.EXTRA_STREAM));

        // a share that carries no extras at all opens a new message too
        new ProcessSharedMMS().onReceive(app, new Intent(Intent.ACTION_SEND).setType("text/plain"));
        assertEquals(AdHocMessageFragment.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

