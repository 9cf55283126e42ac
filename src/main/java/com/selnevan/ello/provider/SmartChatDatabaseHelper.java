/*
 * Creates and migrates the app's SQLite database of contacts, groups, conversations, chat, SMS,
 * MMS, call, cache and analytics tables through the Android SQLiteOpenHelper callbacks. onCreate
 * builds the complete current schema in one pass by calling the private create helpers, while
 * onUpgrade walks a chain of numbered steps from the stored version up to 36, each step calling
 * rename-and-copy, drop-and-recreate or create helpers and then raising a local version counter.
 * Steps 2 to 21 and step 23 each run in their own nested transaction and stop the chain on
 * failure; step 22 and steps 24 to 36 run bare, and a final check throws if the counter fell
 * short. One shared helper is handed out by getInstance and cleared by resetInstance.
 */
package com.selnevan.ello.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvolia.ello.ui.UpgradeTasks;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.TelephonyUtils;

/**
 * SQLiteOpenHelper calls onCreate when the database file has no schema version yet, onUpgrade when
 * the stored version is below DATABASE_VERSION and onDowngrade when it is above, on the first
 * getWritableDatabase or getReadableDatabase call; every schema change in this class happens
 * inside one of those callbacks.
 */
public class SmartChatDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Set once to Context.MODE_PRIVATE in the constructor; the shown methods never read it.
     */
    private final int mode;

    private static final String TAG = "SmartChat:SmartChatDatabaseHelper";

    /**
     * The helper returned by getInstance; null until the first call and again after resetInstance.
     */
    private static SmartChatDatabaseHelper instance = null;

    /**
     * File name handed to SQLiteOpenHelper, which places the file in the app's own databases
     * directory.
     */
    private static final String DATABASE_NAME = "smartchat.db";

    /**
     * Target version passed to SQLiteOpenHelper and checked at the end of onUpgrade, so it must
     * equal the last step in the chain: raising it to 37 without adding a step that sets the
     * counter to 37 leaves the counter at 36, and the final check then throws on every upgrade.
     */
    private static final int DATABASE_VERSION = 36;
    /**
     * Each constant names the version that one step of onUpgrade lifts the database to; a step
     * runs only while the counter is below its constant.
     */
    private static final int DB_VERSION_2 = 2;
    private static final int DB_VERSION_3 = 3;
    private static final int DB_VERSION_4 = 4;
    private static final int DB_VERSION_5 = 5;
    private static final int DB_VERSION_6 = 6;
    private static final int DB_VERSION_7 = 7;
    private static final int DB_VERSION_8 = 8;
    private static final int DB_VERSION_9 = 9;
    private static final int DB_VERSION_10 = 10;
    private static final int DB_VERSION_11 = 11;
    private static final int DB_VERSION_12 = 12;
    private static final int DB_VERSION_13 = 13;
    private static final int DB_VERSION_14 = 14;
    private static final int DB_VERSION_15 = 15;
    private static final int DB_VERSION_16 = 16;
    private static final int DB_VERSION_17 = 17;
    private static final int DB_VERSION_18 = 18;
    private static final int DB_VERSION_19 = 19;
    private static final int DB_VERSION_20 = 20;
    private static final int DB_VERSION_21 = 21;
    private static final int DB_VERSION_22 = 22;
    private static final int DB_VERSION_23 = 23;
    private static final int DB_VERSION_24 = 24;
    private static final int DB_VERSION_25 = 25;
    private static final int DB_VERSION_26 = 26;
    private static final int DB_VERSION_27 = 27;
    private static final int DB_VERSION_28 = 28;
    private static final int DB_VERSION_29 = 29;
    private static final int DB_VERSION_30 = 30;
    private static final int DB_VERSION_31 = 31;
    private static final int DB_VERSION_32 = 32;
    private static final int DB_VERSION_33 = 33;
    private static final int DB_VERSION_34 = 34;
    private static final int DB_VERSION_35 = 35;
    private static final int DB_VERSION_36 = 36;

    /**
     * Names of the holding tables that the version 2 rebuild helpers rename chat, voice_chat and
     * long_chat to before copying rows back.
     */
    private final String chatTempTable;
    private final String voiceChatTempTable;
    private final String longChatTempTable;
    /**
     * Holds the name temp; the later rename-and-copy helpers write that same name directly in
     * their SQL and drop it at their end, since a table already named temp would make the next
     * RENAME fail.
     */
    private final String tempTable;
    /**
     * Package-visible and null after construction; nothing in the shown code assigns it later.
     */
    String cachedValue;

    /**
     * Passing null as the cursor factory gives default cursors; the constructor does not open the
     * file, so the onCreate or onUpgrade work is deferred to the first database request.
     */
    public SmartChatDatabaseHelper(Context context) {

        // The version given here is what the helper compares with the version stored in the file
        // to choose between onCreate, onUpgrade and onDowngrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        chatTempTable = "chat_temp";
        voiceChatTempTable = "voice_chat_temp";
        longChatTempTable = "long_chat_temp";
        tempTable = "temp";
        mode = Context.MODE_PRIVATE;
        cachedValue = null;
    }


    /**
     * Synchronized so two threads cannot both see null and build two helpers over the same file;
     * the context of the first call is the one kept, and later calls ignore their argument until
     * resetInstance clears the field.
     */
    static synchronized SmartChatDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SmartChatDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Runs only for a file with no stored version and builds the same schema that the full upgrade
     * chain ends with, so both paths must be changed together when a table changes.
     * SQLiteOpenHelper runs this inside its own transaction and records version 36 only after it
     * returns, so an exception here leaves no partial schema behind.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        AppLog.logDebug(TAG, "Enter onCreate");

        // All tables are created before any index, view or trigger, because each of those
        // statements fails when its table does not exist.
        createAddressTable(db);
        createUserInfoTable(db);
        createCapabilityStatusTable(db);
        createStatusMessageTable(db);
        createGroupInfoTable(db);
        createGroupMembersTable(db);
        createConversationsTable(db);
        createConversationDetailTable(db);
        createCallTable(db);
        createSmsTable(db);
        createChatTable(db);
        createVoiceChatTable(db);
        createMmsTable(db);
        createLongChatTable(db);
        createDeferredMessageTable(db);

        // The indexes without a DROP in their helper use a plain CREATE INDEX, which is harmless
        // here because a fresh file holds none of these names.
        createAddressIndex(db);
        createConversationDetailIndex(db);
        createUserInfoIndex(db);
        createChatMsgIdIndex(db);
        createLongChatMsgIdIndex(db);
        createE164NumberIndex(db);
        createChatNumberIndex(db);
        createLongChatNumberIndex(db);
        createVoiceChatNumberIndex(db);

        // The tracker table must exist before its index, view and trigger, which all name it.
        createTrackerTable(db);
        createTrackerIndex(db);
        createTrackerView(db);
        createTrackerUpdateTrigger(db);
        createSocialUserTable(db);
        createSocialUserIndex(db);
        createCacheEntryTable(db);
        createGroupDeliveryStatusTable(db);
        createGroupDeliveryStatusIndex(db);
        createRememberedApTable(db);
        createRegistrationAnalyticsTable(db);
        createWifiUsageAnalyticsTable(db);
        createMsgIdMappingTable(db);
        createWifiEventsTable(db);
        createMobileDataUsageAnalyticsTable(db);
        createCallsAnalyticsTable(db);
        // Its helper drops before creating, which on a fresh file only drops nothing and then
        // creates the table.
        recreateMultipartSmsTable(db);
        createRegcacheTable(db);
        createTerminateAppTable(db);
        createConfCallAnalyticsTable(db);
        createBlockedNumberListTable(db);
        createSpamMessageListTable(db);

        AppLog.logDebug(TAG, "Tables created successfully");
    }

    /**
     * Each step tests the local oldVersion counter and raises it when done, so the chain starts at
     * the first step above the stored version: stored version 20 skips every block up to 20 and
     * runs 21, 22, 23 and on to 36. The framework runs this method inside its own transaction, so
     * the nested step transactions only commit when this method returns normally, and a thrown
     * exception rolls back every step, including ones that logged success.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.logDebug(TAG, "Enter onUpgrade. oldVersion=" + oldVersion + "; newVersion=" + newVersion);

        // Shared by all transactional steps: set in any of their catch blocks and read both after
        // each block and in the final check.
        boolean failed = false;

        String msg;

        // A failed transactional step skips all later steps
        upgradeSteps:
        {
            // A database at version 1 rebuilds group_info, group_members, chat, voice_chat and
            // long_chat in one nested transaction.
            if (oldVersion < DB_VERSION_2) {
                // Nested inside the helper's transaction; each beginTransaction here is paired
                // with the endTransaction in finally so the nesting stays balanced even when a
                // call throws.
                db.beginTransaction();
                try {
                    alterGroupInfoTable(db);
                    alterGroupMembersTable(db);
                    alterChatTable(db);
                    alterVoiceChatTable(db);
                    alterLongChatTable(db);

                    // Marks only this nested level as successful; the data reaches the file only
                    // when the outer transaction opened by the helper ends successfully.
                    db.setTransactionSuccessful();
                    // Raised only after every call in the try finished, so a throw in any rebuild
                    // leaves the counter at its old value for the final check.
                    oldVersion = DB_VERSION_2;

                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);

                } catch (Throwable t) {
                    // Catching Throwable turns any exception or error inside the step into the
                    // failed flag instead of letting it leave the method at this point.
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    // Ending a nested transaction that was never marked successful flags the whole
                    // outer transaction for rollback, so one failed step undoes the earlier ones
                    // as well.
                    db.endTransaction();
                }

                if (failed) {
                    // Jumps past every later step straight to the final check, which throws
                    // because failed is set.
                    break upgradeSteps;
                }
            }

            // The three index helpers drop any index of the same name before creating it, so this
            // step can rerun on a file that already has them.
            if (oldVersion < DB_VERSION_3) {
                db.beginTransaction();
                try {
                    createAddressIndex(db);
                    createConversationDetailIndex(db);
                    createUserInfoIndex(db);

                    oldVersion = DB_VERSION_3;
                    db.setTransactionSuccessful();

                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }

                if (failed) {
                    break upgradeSteps;
                }
            }

            // These two helpers issue a plain CREATE INDEX with no prior drop, so an index of the
            // same name already present makes the step throw and stops the chain.
            if (oldVersion < DB_VERSION_4) {
                db.beginTransaction();
                try {
                    createChatMsgIdIndex(db);
                    createLongChatMsgIdIndex(db);

                    oldVersion = DB_VERSION_4;
                    db.setTransactionSuccessful();

                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }

                if (failed) {
                    break upgradeSteps;
                }
            }

            // user_info is rebuilt first because the e164_number index that follows needs the
            // column the rebuild adds; the rebuild leaves that column NULL for every copied row.
            if (oldVersion < DB_VERSION_5) {
                db.beginTransaction();
                try {
                    alterUserInfoTable(db);
                    createE164NumberIndex(db);

                    createChatNumberIndex(db);
                    createLongChatNumberIndex(db);
                    createVoiceChatNumberIndex(db);

                    oldVersion = DB_VERSION_5;
                    db.setTransactionSuccessful();

                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }

                if (failed) {
                    break upgradeSteps;
                }
            }

            // Adds the deferred_message table; IF NOT EXISTS keeps an existing one unchanged.
            if (oldVersion < DB_VERSION_6) {
                db.beginTransaction();
                try {
                    createDeferredMessageTable(db);

                    oldVersion = DB_VERSION_6;
                    db.setTransactionSuccessful();

                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }

                if (failed) {
                    break upgradeSteps;
                }
            }

            // Fills the e164_number column that step 5 left NULL. populateE164Numbers catches and
            // logs its own exceptions, so a failed conversion there neither sets failed nor stops
            // this step.
            if (oldVersion < DB_VERSION_7) {
                db.beginTransaction();
                try {
                    populateE164Numbers(db);
                    upgradeGroupInfoToV7(db);

                    oldVersion = DB_VERSION_7;
                    db.setTransactionSuccessful();

                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }
                if (failed) {
                    break upgradeSteps;
                }
            }

            // Table, index, view and trigger are created in that order because the last three
            // refer to the tracker table.
            if (oldVersion < DB_VERSION_8) {
                db.beginTransaction();
                try {
                    createTrackerTable(db);
                    createTrackerIndex(db);
                    createTrackerView(db);
                    createTrackerUpdateTrigger(db);

                    oldVersion = DB_VERSION_8;
                    db.setTransactionSuccessful();

                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }

                if (failed) {
                    break upgradeSteps;
                }
            }

            // Adds timestamp_local to conversation_detail, chat and long_chat, each seeded from
            // the row's existing timestamp.
            if (oldVersion < DB_VERSION_9) {
                db.beginTransaction();
                try {
                    upgradeConversationDetailToV9(db);
                    upgradeChatTableToV9(db);
                    upgradeLongChatTableToV9(db);

                    oldVersion = DB_VERSION_9;
                    db.setTransactionSuccessful();

                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }

                if (failed) {
                    break upgradeSteps;
                }
            }
            // Reruns the version 7 rebuild of group_info; the copy carries only _id, group_name,
            // is_favorite and _data, so _conversationid and _conferenceid start NULL in the
            // rebuilt table.
            if (oldVersion < DB_VERSION_10) {
                db.beginTransaction();
                try {
                    upgradeGroupInfoToV7(db);

                    oldVersion = DB_VERSION_10;
                    db.setTransactionSuccessful();

                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }

                if (failed) {
                    break upgradeSteps;
                }
            }

            // Sets both timestamp columns of the three tables to the old timestamp_local value.
            if (oldVersion < DB_VERSION_11) {
                db.beginTransaction();
                try {
                    upgradeConversationDetailToV11(db);
                    upgradeChatTableToV11(db);
                    upgradeLongChatTableToV11(db);

                    oldVersion = DB_VERSION_11;
                    db.setTransactionSuccessful();

                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }

                if (failed) {
                    break upgradeSteps;
                }

            }
            // Removes timestamp_local from the three tables. In chat and long_chat the old
            // timestamp moves to timestamp_network and timestamp takes the old timestamp_local,
            // which leaves both tables in the shape createChatTable and createLongChatTable build.
            if (oldVersion < DB_VERSION_12) {
                db.beginTransaction();
                try {
                    upgradeConversationDetailV11Variant(db);
                    upgradeChatTableV11Network(db);
                    upgradeLongChatTableV12(db);

                    oldVersion = DB_VERSION_12;
                    db.setTransactionSuccessful();

                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }

                if (failed) {
                    break upgradeSteps;
                }


            }

            // Adds social_user with its unique index on contact and provider.
            if (oldVersion < DB_VERSION_13) {
                db.beginTransaction();
                try {
                    createSocialUserTable(db);
                    createSocialUserIndex(db);

                    oldVersion = DB_VERSION_13;
                    db.setTransactionSuccessful();

                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }

                if (failed) {
                    break upgradeSteps;
                }
            }

            // Rebuilds group_info with the extra _contributionid column, NULL for copied rows.
            if (oldVersion < DB_VERSION_14) {
                db.beginTransaction();
                try {
                    upgradeGroupInfoToV14(db);

                    oldVersion = DB_VERSION_14;
                    db.setTransactionSuccessful();

                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }

                if (failed) {
                    break upgradeSteps;
                }
            }
            // Clears the text of every long_chat row and deletes conversations whose timestamp is
            // zero or negative.
            if (oldVersion < DB_VERSION_15) {
                db.beginTransaction();
                try {
                    setLongChatMessageAsBlank(db);
                    deleteInvalidConversations(db);

                    oldVersion = DB_VERSION_15;
                    db.setTransactionSuccessful();

                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }

                if (failed) {
                    break upgradeSteps;
                }
            }

            // Adds group_delivery_status and its message_id index.
            if (oldVersion < DB_VERSION_16) {
                db.beginTransaction();
                try {
                    createGroupDeliveryStatusTable(db);
                    createGroupDeliveryStatusIndex(db);

                    oldVersion = DB_VERSION_16;
                    db.setTransactionSuccessful();

                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }

                if (failed) {
                    break upgradeSteps;
                }
            }
            // Rebuilds user_info to add is_rcs_user, which takes its DEFAULT 0 for copied rows.
            if (oldVersion < DB_VERSION_17) {
                db.beginTransaction();
                try {
                    upgradeUserInfoTableToV17(db);
                    oldVersion = DB_VERSION_17;
                    db.setTransactionSuccessful();
                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }
                if (failed) {
                    break upgradeSteps;
                }
            }

            // Adds display_name to social_user and creates cache_entry.
            if (oldVersion < DB_VERSION_18) {
                db.beginTransaction();
                try {
                    upgradeSocialUserTableToV18(db);
                    createCacheEntryTable(db);
                    oldVersion = DB_VERSION_18;
                    db.setTransactionSuccessful();
                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }
                if (failed) {
                    break upgradeSteps;
                }
            }

            // createRememberedApTable uses CREATE TABLE without IF NOT EXISTS, so a remembered_ap
            // table already present makes this step throw and stops the chain.
            if (oldVersion < DB_VERSION_19) {
                db.beginTransaction();
                try {
                    createRememberedApTable(db);
                    upgradeVoiceChatTableToV19(db);
                    oldVersion = DB_VERSION_19;
                    db.setTransactionSuccessful();
                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }
                if (failed) {
                    break upgradeSteps;
                }
            }
            // Copied sms rows take sms_path 1 and retrycnt 0, and copied call rows take call_path
            // 1, from the column defaults.
            if (oldVersion < DB_VERSION_20) {
                db.beginTransaction();
                try {
                    alterSmsTableForVersion20(db);
                    alterCallTableForVersion20(db);
                    oldVersion = DB_VERSION_20;
                    db.setTransactionSuccessful();
                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }
                if (failed) {
                    break upgradeSteps;
                }
            }
            // Rebuilds mms with the size, exp_time and content_loc columns; size and exp_time take
            // their DEFAULT 0 for copied rows.
            if (oldVersion < DB_VERSION_21) {
                db.beginTransaction();
                try {
                    alterMmsTableForVersion21(db);
                    oldVersion = DB_VERSION_21;
                    db.setTransactionSuccessful();
                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }
                if (failed) {
                    break upgradeSteps;
                }
            }
            // Touches no table and opens no transaction: it only writes two integer settings from
            // NgnConfigKeys into the NgnPreferences object returned by
            // Engine.initPlugins().getConfig(). An exception here is not caught, so it leaves
            // onUpgrade directly and the helper's transaction rolls back.
            if (oldVersion < DB_VERSION_22) {
                AppLog.logDebug(TAG, "Enter On Upgrade DbVersion_22");
                NgnPreferences config = Engine.initPlugins().getConfig();
                config.putInt("configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS", NgnConfigKeys.thresholdRoveinConfigSettings);
                config.putInt("configAcs_THRESHOLD_ROVEOUT_CONFIG_SETTINGS", NgnConfigKeys.thresholdRoveoutConfigSettings);
                oldVersion = DB_VERSION_22;
                msg = "Upgrade to DB version: " + oldVersion + " successful!";
                AppLog.logDebug(TAG, msg);
            }

            // Adds group_id to mms and sms, failed_uri to sms and thread_id to group_info,
            // recreates msgid_mapping empty, and adds two analytics tables, all in one nested
            // transaction.
            if (oldVersion < DB_VERSION_23) {
                db.beginTransaction();
                try {
                    alterMmsTableForVersion23(db);
                    alterSmsTableForVersion23(db);
                    upgradeGroupInfoToV23(db);
                    alterMsgIdMappingTable(db);
                    createRegistrationAnalyticsTable(db);
                    createWifiUsageAnalyticsTable(db);
                    oldVersion = DB_VERSION_23;
                    db.setTransactionSuccessful();
                    msg = "Upgrade to DB version: " + oldVersion + " successful!";
                    AppLog.logDebug(TAG, msg);
                } catch (Throwable t) {
                    AppLog.logVerbose(TAG, t.getMessage() + t);
                    failed = true;
                } finally {
                    db.endTransaction();
                }
                if (failed) {
                    break upgradeSteps;
                }
            }

            // From here on, steps open no transaction and catch nothing, so an exception skips the
            // final check and leaves onUpgrade at once, and the helper's own transaction rolls
            // back everything done so far. recreateSmsMmsTables drops sms and mms, so their rows
            // do not survive this step.
            if (oldVersion < DB_VERSION_24) {
                AppLog.logDebug(TAG, "upgrading to DB_VERSION_24");
                recreateSmsMmsTables(db);
                alterMsgIdMappingTable(db);
                createWifiEventsTable(db);
                oldVersion = DB_VERSION_24;
            }

            // Repeats the sms, mms and msgid_mapping rebuilds of step 24; each drop finds the
            // empty table the previous step created, so repeating them costs time but keeps no
            // data.
            if (oldVersion < DB_VERSION_25) {
                AppLog.logDebug(TAG, "upgrading to DB_VERSION_25");
                recreateSmsMmsTables(db);
                alterMsgIdMappingTable(db);
                createCallsAnalyticsTable(db);
                createMobileDataUsageAnalyticsTable(db);
                recreateMultipartSmsTable(db);
                oldVersion = DB_VERSION_25;
            }

            // The mobile data table uses IF NOT EXISTS, so calling its create again after step 25
            // leaves it unchanged.
            if (oldVersion < DB_VERSION_26) {
                AppLog.logDebug(TAG, "upgrading to DB_VERSION_26");
                recreateSmsMmsTables(db);
                alterMsgIdMappingTable(db);
                alterCallAnalyticsTable(db);
                createMobileDataUsageAnalyticsTable(db);
                recreateMultipartSmsTable(db);
                oldVersion = DB_VERSION_26;
            }


            // Same set of calls as step 26. Starting from version 23, recreateSmsMmsTables runs
            // ten times, in steps 24 to 29 and 32 to 35.
            if (oldVersion < DB_VERSION_27) {
                AppLog.logDebug(TAG, "upgrading to DB_VERSION_27");
                recreateSmsMmsTables(db);
                alterMsgIdMappingTable(db);
                alterCallAnalyticsTable(db);
                createMobileDataUsageAnalyticsTable(db);
                recreateMultipartSmsTable(db);
                oldVersion = DB_VERSION_27;
            }

            // Recreates registrationAnalyticsTracker and callsAnalyticsTracker empty, along with
            // sms, mms and msgid_mapping.
            if (oldVersion < DB_VERSION_28) {
                AppLog.logDebug(TAG, "upgrading to DB_VERSION_28");
                recreateSmsMmsTables(db);
                alterMsgIdMappingTable(db);
                alterRegistrationAnalyticsTable(db);
                alterCallAnalyticsTable(db);
                oldVersion = DB_VERSION_28;
            }

            // Adds regcache after the same set of rebuilds as step 28.
            if (oldVersion < DB_VERSION_29) {
                AppLog.logDebug(TAG, "upgrading to DB_VERSION_29");
                recreateSmsMmsTables(db);
                alterMsgIdMappingTable(db);
                alterRegistrationAnalyticsTable(db);
                alterCallAnalyticsTable(db);
                createRegcacheTable(db);
                oldVersion = DB_VERSION_29;
            }

            // Only adds terminateAppTracker.
            if (oldVersion < DB_VERSION_30) {
                AppLog.logDebug(TAG, "upgrading to DB_VERSION_30");
                createTerminateAppTable(db);
                oldVersion = DB_VERSION_30;
            }

            // Drops callsAnalyticsTracker and creates it again empty.
            if (oldVersion < DB_VERSION_31) {
                AppLog.logDebug(TAG, "upgrading to DB_VERSION_31");
                alterCallAnalyticsTable(db);
                oldVersion = DB_VERSION_31;
            }
            // Drops and recreates sms, mms and multipartsms.
            if (oldVersion < DB_VERSION_32) {
                AppLog.logDebug(TAG, "upgrading to DB_VERSION_32");
                recreateSmsMmsTables(db);
                recreateMultipartSmsTable(db);
                oldVersion = DB_VERSION_32;
            }

            // Adds confCallAnalyticsTable after emptying sms and mms again.
            if (oldVersion < DB_VERSION_33) {
                AppLog.logDebug(TAG, "upgrading to DB_VERSION_33");
                recreateSmsMmsTables(db);
                createConfCallAnalyticsTable(db);
                oldVersion = DB_VERSION_33;
            }

            // Drops the conference call table created in step 33 and creates it again empty.
            if (oldVersion < DB_VERSION_34) {
                AppLog.logDebug(TAG, "upgrading to DB_VERSION_34");
                recreateSmsMmsTables(db);
                alterConfCallAnalyticsTable(db);
                oldVersion = DB_VERSION_34;
            }

            // Adds the blocked number and spam message tables, both with IF NOT EXISTS.
            if (oldVersion < DB_VERSION_35) {
                AppLog.logDebug(TAG, "upgrading to DB_VERSION_35");
                recreateSmsMmsTables(db);
                createBlockedNumberListTable(db);
                createSpamMessageListTable(db);
                oldVersion = DB_VERSION_35;
            }

            // No schema change happens in this step; it only calls
            // UpgradeTasks.runVersion36Upgrade before raising the counter.
            if (oldVersion < DB_VERSION_36) {
                AppLog.logDebug(TAG, "upgrading to DB_VERSION_36");
                UpgradeTasks.runVersion36Upgrade();
                oldVersion = DB_VERSION_36;
            }
        }

        // Reached after the last step or after a break from a failed transactional step. Example:
        // step 9 fails, the counter stays at 8 and failed is true, so closeAll runs and the throw
        // propagates out of the database request; the helper's transaction rolls back and the
        // stored version stays unchanged, so the next open starts the chain again from the
        // original version.
        if (oldVersion < DATABASE_VERSION || failed) {
            AppLibRegistry.AttachmentStreamReader.closeAll();
            throw new RuntimeException("DB upgrade failed.");
        }
        AppLog.logDebug(TAG, "Exit onUpgrade. DB version: " + oldVersion);
    }

    /**
     * Used by steps 24 to 35 of onUpgrade.
     */
    private void recreateSmsMmsTables(SQLiteDatabase db) {
        resetMessageTables(db);
    }

    /**
     * Both create helpers use IF NOT EXISTS, so each drop must come first; without it the existing
     * table and its old column set would be kept.
     */
    private void resetMessageTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS sms");
        createSmsTable(db);

        db.execSQL("DROP TABLE IF EXISTS mms");
        createMmsTable(db);
    }

    /**
     * Overriding replaces the default SQLiteOpenHelper behavior, which throws on a downgrade.
     * Returning normally leaves every table as the newer build shaped it, and the helper then
     * records version 36 in the file.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.logDebug(TAG, "Enter onDowngrade oldVersion: " + oldVersion + " newVersion: " + newVersion);
        AppLibRegistry.AttachmentStreamReader.setDowngraded(true);
        AppLibRegistry.AttachmentStreamReader.closeAll();
    }

    /**
     * Drop-and-recreate rather than rename-and-copy, so every group_info row is discarded.
     * createGroupInfoTable already builds the version 23 column set; from version 1 the table then
     * narrows to six columns in step 7, grows to seven in step 14 and to eight again in step 23.
     */
    private void alterGroupInfoTable(SQLiteDatabase db) {
        AppLog.logDebug(TAG, "Enter alterGroupInfoTable");

        db.execSQL("DROP TABLE IF EXISTS group_info");
        createGroupInfoTable(db);
    }

    /*
     * Recreates the SMS message id mapping table
     */
    private void alterMsgIdMappingTable(SQLiteDatabase db) {
        // Dropping discards all mapping rows; the recreated table is empty.
        AppLog.logDebug(TAG, "Enter alterSmsMessageIdMappingTable");

        db.execSQL("DROP TABLE IF EXISTS msgid_mapping");
        createMsgIdMappingTable(db);
    }

    /*
     * Recreates the registration analytics table
     */
    private void alterRegistrationAnalyticsTable(SQLiteDatabase db) {
        // Analytics rows are discarded with the drop.
        AppLog.logDebug(TAG, "Enter alterRegistrationAnalyticsTable");

        db.execSQL("DROP TABLE IF EXISTS registrationAnalyticsTracker");
        createRegistrationAnalyticsTable(db);
    }

    /*
     * Recreates the call analytics table
     */
    private void alterCallAnalyticsTable(SQLiteDatabase db) {
        // Called from steps 26 to 29 and 31, each time leaving the table empty.
        AppLog.logDebug(TAG, "Enter alterCallAnalyticsTable");

        db.execSQL("DROP TABLE IF EXISTS callsAnalyticsTracker");
        createCallsAnalyticsTable(db);
    }

    /*
     * Adds _conversationid and _conferenceid columns to group_info
     */
    private void upgradeGroupInfoToV7(SQLiteDatabase db) {
        // Follows the rename-copy-drop pattern used by the versioned helpers: rename the old table
        // to temp, create the new shape under the original name, copy the named columns, drop
        // temp. Columns left out of the INSERT list take their DEFAULT or NULL, and a failure
        // midway is undone by the caller's transaction.
        AppLog.logDebug(TAG, "Enter alterGroupInfoTableForVersion7");
        db.execSQL("ALTER TABLE group_info RENAME TO temp; ");
        db.execSQL("CREATE TABLE group_info (_id INTEGER PRIMARY KEY,group_name TEXT,is_favorite  INTEGER DEFAULT 0,_data TEXT,_conversationid TEXT,_conferenceid TEXT);");
        db.execSQL("INSERT INTO group_info(_id,group_name,is_favorite,_data) SELECT _id,group_name,is_favorite,_data FROM temp");
        AppLog.logDebug(TAG, "alterGroupInfoTableForVersion7 : data inserted");

        db.execSQL("DROP TABLE temp");
        AppLog.logDebug(TAG, "alterGroupInfoTableForVersion7 : temp table dropped");
    }

    /*
     * Adds _contributionid column to group_info
     */
    private void upgradeGroupInfoToV14(SQLiteDatabase db) {
        // _contributionid is not in the copy list, so it is NULL for every copied row.
        AppLog.logDebug(TAG, "Enter alterGroupInfoTableForVersion14");
        db.execSQL("ALTER TABLE group_info RENAME TO temp; ");
        db.execSQL("CREATE TABLE group_info (_id INTEGER PRIMARY KEY,group_name TEXT,is_favorite  INTEGER DEFAULT 0,_data TEXT,_conversationid TEXT,_conferenceid TEXT,_contributionid TEXT);");
        db.execSQL("INSERT INTO group_info(_id,group_name,is_favorite,_data,_conversationid,_conferenceid) SELECT _id,group_name,is_favorite,_data,_conversationid,_conferenceid FROM temp");
        AppLog.logDebug(TAG, "alterGroupInfoTableForVersion14 : data inserted");

        db.execSQL("DROP TABLE temp");
        AppLog.logDebug(TAG, "alterGroupInfoTableForVersion14 : temp table dropped");
    }

    /*
     * Adds thread_id column to group_info
     */
    private void upgradeGroupInfoToV23(SQLiteDatabase db) {
        // thread_id is left out of the copy list and takes its DEFAULT 0 for every copied row.
        AppLog.logDebug(TAG, "Enter alterGroupInfoTableForVersion23");
        db.execSQL("ALTER TABLE group_info RENAME TO temp; ");
        db.execSQL("CREATE TABLE group_info (_id INTEGER PRIMARY KEY,group_name TEXT,is_favorite  INTEGER DEFAULT 0,_data TEXT,_conversationid TEXT,_conferenceid TEXT,_contributionid TEXT,thread_id INTEGER DEFAULT 0);");
        db.execSQL("INSERT INTO group_info(_id,group_name,is_favorite,_data,_conversationid,_conferenceid,_contributionid) SELECT _id,group_name,is_favorite,_data,_conversationid,_conferenceid,_contributionid FROM temp");
        AppLog.logDebug(TAG, "alterGroupInfoTableForVersion23 : data inserted");

        db.execSQL("DROP TABLE temp");
        AppLog.logDebug(TAG, "alterGroupInfoTableForVersion23 : temp table dropped");
    }

    /*
     * Adds timestamp_local column, filled from timestamp
     */
    private void upgradeConversationDetailToV9(SQLiteDatabase db) {

        // The SELECT names timestamp twice, so both new columns get the same value: a row with
        // timestamp 1000 comes out with timestamp 1000 and timestamp_local 1000.
        AppLog.logDebug(TAG, "Enter alterConversationDetailForVersion9");

        db.execSQL("ALTER TABLE conversation_detail RENAME TO temp; ");
        db.execSQL("CREATE TABLE conversation_detail (_id INTEGER PRIMARY KEY,user_id INTEGER,conversation_id INTEGER,event_id INTEGER,event_type INTEGER,timestamp INTEGER,timestamp_local INTEGER);");
        db.execSQL("INSERT INTO conversation_detail(_id,user_id,conversation_id,event_id,event_type,timestamp,timestamp_local) SELECT _id,user_id,conversation_id,event_id,event_type,timestamp,timestamp FROM temp");
        AppLog.logDebug(TAG, "alterConversationDetailForVersion9 : data inserted");

        db.execSQL("DROP TABLE temp");
        AppLog.logDebug(TAG, "alterConversationDetailForVersion9 : temp table dropped");
    }

    /*
     * Adds timestamp_local column, filled from timestamp
     */
    private void upgradeChatTableToV9(SQLiteDatabase db) {
        // As in the conversation_detail rebuild, the SELECT reads timestamp for both timestamp and
        // timestamp_local, and every other column copies by name.
        AppLog.logDebug(TAG, "Enter alterChatTableForVersion9");

        db.execSQL("ALTER TABLE chat RENAME TO temp; ");
        db.execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY,message_id TEXT,group_id INTEGER,number TEXT,timestamp INTEGER,timestamp_local INTEGER,status INTEGER,chat_text TEXT,chat_type INTEGER,locked INTEGER DEFAULT 0,delivery_required INTEGER,displayed_required INTEGER,delivery_sent INTEGER,displayed_sent INTEGER,retrycnt INTEGER,read INTEGER);");
        db.execSQL("INSERT INTO chat(_id,message_id,group_id,number,timestamp,timestamp_local,status,chat_text,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,retrycnt,read) SELECT _id,message_id,group_id,number,timestamp,timestamp,status,chat_text,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,retrycnt,read FROM temp");
        AppLog.logDebug(TAG, "alterChatTableForVersion9 : data inserted");

        db.execSQL("DROP TABLE temp");
        AppLog.logDebug(TAG, "alterChatTableForVersion9 : temp table dropped");

    }

    /*
     * Adds timestamp_local column, filled from timestamp
     */
    private void upgradeLongChatTableToV9(SQLiteDatabase db) {

        // Same column mapping as the chat rebuild; long_chat also carries _data, content_type and
        // _size across unchanged.
        AppLog.logDebug(TAG, "Enter alterLongChatTableForVersion9");

        db.execSQL("ALTER TABLE long_chat RENAME TO temp; ");
        db.execSQL("CREATE TABLE long_chat (_id INTEGER PRIMARY KEY,message_id TEXT,group_id INTEGER,number TEXT,timestamp INTEGER,timestamp_local INTEGER,_data TEXT,content_type TEXT,chat_text TEXT,status INTEGER,chat_type INTEGER,locked INTEGER DEFAULT 0,delivery_required INTEGER,displayed_required INTEGER,delivery_sent INTEGER,displayed_sent INTEGER,read INTEGER, retrycnt INTEGER,_size INTEGER DEFAULT 0);");
        db.execSQL("INSERT INTO long_chat(_id,message_id,group_id,number,timestamp,timestamp_local,_data,content_type,chat_text,status,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,read,retrycnt,_size) SELECT _id,message_id,group_id,number,timestamp,timestamp,_data,content_type,chat_text,status,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,read,retrycnt,_size FROM temp");
        AppLog.logDebug(TAG, "alterLongChatTableForVersion9 : data inserted");
        db.execSQL("DROP TABLE temp");
        AppLog.logDebug(TAG, "alterChatTableForVersion9 : temp table dropped");
    }

    /*
     * Copies timestamp_local into both timestamp columns
     */
    private void upgradeConversationDetailToV11(SQLiteDatabase db) {

        // The SELECT reads timestamp_local for both columns, so a row with timestamp 500 and
        // timestamp_local 700 comes out with 700 in both.
        AppLog.logDebug(TAG, "Enter alterConversationDetailForVersion11");

        db.execSQL("ALTER TABLE conversation_detail RENAME TO temp; ");
        db.execSQL("CREATE TABLE conversation_detail (_id INTEGER PRIMARY KEY,user_id INTEGER,conversation_id INTEGER,event_id INTEGER,event_type INTEGER,timestamp INTEGER,timestamp_local INTEGER);");
        db.execSQL("INSERT INTO conversation_detail(_id,user_id,conversation_id,event_id,event_type,timestamp,timestamp_local) SELECT _id,user_id,conversation_id,event_id,event_type,timestamp_local,timestamp_local FROM temp");
        AppLog.logDebug(TAG, "alterConversationDetailForVersion11 : data inserted");

        db.execSQL("DROP TABLE temp");
        AppLog.logDebug(TAG, "alterConversationDetailForVersion11 : temp table dropped");
    }

    /*
     * Copies timestamp_local into both timestamp columns
     */
    private void upgradeChatTableToV11(SQLiteDatabase db) {
        // Same mapping as the conversation_detail rebuild: timestamp_local feeds both timestamp
        // columns.
        AppLog.logDebug(TAG, "Enter alterChatTableForVersion11");

        db.execSQL("ALTER TABLE chat RENAME TO temp; ");
        db.execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY,message_id TEXT,group_id INTEGER,number TEXT,timestamp INTEGER,timestamp_local INTEGER,status INTEGER,chat_text TEXT,chat_type INTEGER,locked INTEGER DEFAULT 0,delivery_required INTEGER,displayed_required INTEGER,delivery_sent INTEGER,displayed_sent INTEGER,retrycnt INTEGER,read INTEGER);");
        db.execSQL("INSERT INTO chat(_id,message_id,group_id,number,timestamp,timestamp_local,status,chat_text,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,retrycnt,read) SELECT _id,message_id,group_id,number,timestamp_local,timestamp_local,status,chat_text,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,retrycnt,read FROM temp");
        AppLog.logDebug(TAG, "alterChatTableForVersion11 : data inserted");

        db.execSQL("DROP TABLE temp");
        AppLog.logDebug(TAG, "alterChatTableForVersion11 : temp table dropped");
    }

    /*
     * Copies timestamp_local into both timestamp columns
     */
    private void upgradeLongChatTableToV11(SQLiteDatabase db) {

        // Same mapping for long_chat: timestamp_local feeds both timestamp columns, other columns
        // copy by name.
        AppLog.logDebug(TAG, "Enter alterLongChatTableForVersion11");

        db.execSQL("ALTER TABLE long_chat RENAME TO temp; ");
        db.execSQL("CREATE TABLE long_chat (_id INTEGER PRIMARY KEY,message_id TEXT,group_id INTEGER,number TEXT,timestamp INTEGER,timestamp_local INTEGER,_data TEXT,content_type TEXT,chat_text TEXT,status INTEGER,chat_type INTEGER,locked INTEGER DEFAULT 0,delivery_required INTEGER,displayed_required INTEGER,delivery_sent INTEGER,displayed_sent INTEGER,read INTEGER, retrycnt INTEGER,_size INTEGER DEFAULT 0);");
        db.execSQL("INSERT INTO long_chat(_id,message_id,group_id,number,timestamp,timestamp_local,_data,content_type,chat_text,status,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,read,retrycnt,_size) SELECT _id,message_id,group_id,number,timestamp_local,timestamp_local,_data,content_type,chat_text,status,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,read,retrycnt,_size FROM temp");
        AppLog.logDebug(TAG, "alterLongChatTableForVersion11 : data inserted");

        db.execSQL("DROP TABLE temp");
        AppLog.logDebug(TAG, "alterChatTableForVersion11 : temp table dropped");
    }

    /*
     * Drops timestamp_local; timestamp takes its value
     */
    private void upgradeConversationDetailV11Variant(SQLiteDatabase db) {

        // Run by step 12 of onUpgrade. The rebuilt table keeps a single timestamp column holding
        // the old timestamp_local value, which matches the shape createConversationDetailTable
        // builds.
        AppLog.logDebug(TAG, "Enter alterConversationDetailForVersion11");

        db.execSQL("ALTER TABLE conversation_detail RENAME TO temp; ");
        db.execSQL("CREATE TABLE conversation_detail (_id INTEGER PRIMARY KEY,user_id INTEGER,conversation_id INTEGER,event_id INTEGER,event_type INTEGER,timestamp INTEGER);");
        db.execSQL("INSERT INTO conversation_detail(_id,user_id,conversation_id,event_id,event_type,timestamp) SELECT _id,user_id,conversation_id,event_id,event_type,timestamp_local FROM temp");
        AppLog.logDebug(TAG, "alterConversationDetailForVersion11 : data inserted");

        db.execSQL("DROP TABLE temp");
        AppLog.logDebug(TAG, "alterConversationDetailForVersion11 : temp table dropped");
    }

    /*
     * Replaces timestamp_local with timestamp_network
     */
    private void upgradeChatTableV11Network(SQLiteDatabase db) {
        // Run by step 12 of onUpgrade. The new timestamp reads the old timestamp_local and
        // timestamp_network reads the old timestamp: a row with 500 and 700 comes out as timestamp
        // 700 and timestamp_network 500. In a chain from below version 11, step 11 has already
        // made both equal, so both new columns get the same value.
        AppLog.logDebug(TAG, "Enter alterChatTableForVersion11");

        db.execSQL("ALTER TABLE chat RENAME TO temp; ");
        db.execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY,message_id TEXT,group_id INTEGER,number TEXT,timestamp INTEGER,timestamp_network INTEGER,status INTEGER,chat_text TEXT,chat_type INTEGER,locked INTEGER DEFAULT 0,delivery_required INTEGER,displayed_required INTEGER,delivery_sent INTEGER,displayed_sent INTEGER,retrycnt INTEGER,read INTEGER);");
        db.execSQL("INSERT INTO chat(_id,message_id,group_id,number,timestamp,timestamp_network,status,chat_text,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,retrycnt,read) SELECT _id,message_id,group_id,number,timestamp_local,timestamp,status,chat_text,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,retrycnt,read FROM temp");
        AppLog.logDebug(TAG, "alterChatTableForVersion11 : data inserted");

        db.execSQL("DROP TABLE temp");
        AppLog.logDebug(TAG, "alterChatTableForVersion11 : temp table dropped");
    }

    /*
     * Replaces timestamp_local with timestamp_network
     */
    private void upgradeLongChatTableV12(SQLiteDatabase db) {

        // Same column swap as upgradeChatTableV11Network, applied to long_chat.
        AppLog.logDebug(TAG, "Enter alterLongChatTableForVersion12");

        db.execSQL("ALTER TABLE long_chat RENAME TO temp; ");
        db.execSQL("CREATE TABLE long_chat (_id INTEGER PRIMARY KEY,message_id TEXT,group_id INTEGER,number TEXT,timestamp INTEGER,timestamp_network INTEGER,_data TEXT,content_type TEXT,chat_text TEXT,status INTEGER,chat_type INTEGER,locked INTEGER DEFAULT 0,delivery_required INTEGER,displayed_required INTEGER,delivery_sent INTEGER,displayed_sent INTEGER,read INTEGER, retrycnt INTEGER,_size INTEGER DEFAULT 0);");
        db.execSQL("INSERT INTO long_chat(_id,message_id,group_id,number,timestamp,timestamp_network,_data,content_type,chat_text,status,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,read,retrycnt,_size) SELECT _id,message_id,group_id,number,timestamp_local,timestamp,_data,content_type,chat_text,status,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,read,retrycnt,_size FROM temp");
        AppLog.logDebug(TAG, "alterLongChatTableForVersion11 : data inserted");

        db.execSQL("DROP TABLE temp");
        AppLog.logDebug(TAG, "alterChatTableForVersion12 : temp table dropped");
    }

    /**
     * Adds is_rcs_user; it is left out of the copy list, so copied rows take its DEFAULT 0. The
     * resulting shape matches createUserInfoTable.
     */
    private void upgradeUserInfoTableToV17(SQLiteDatabase db) {
        AppLog.logDebug(TAG, "Enter alterUserInfoTableForVersion17");
        db.execSQL("ALTER TABLE user_info RENAME TO temp; ");
        db.execSQL("CREATE TABLE user_info (_id INTEGER PRIMARY KEY,address_id INTEGER,number TEXT,e164_number TEXT,type INTEGER,presence_status INTEGER DEFAULT 1,status_message TEXT,current_location TEXT,current_timestamp INTEGER,is_default_msg_num INTEGER DEFAULT 0,is_default_call_num INTEGER DEFAULT 0,is_smart_chat_user INTEGER DEFAULT 0,is_rcs_user INTEGER DEFAULT 0);");
        db.execSQL("INSERT INTO user_info(_id,address_id,number,e164_number,type,presence_status,status_message,current_location,current_timestamp,is_default_msg_num,is_default_call_num,is_smart_chat_user) SELECT _id,address_id,number,e164_number,type,presence_status,status_message,current_location,current_timestamp,is_default_msg_num,is_default_call_num,is_smart_chat_user FROM temp");
        AppLog.logDebug(TAG, "alterUserInfoTableForVersion17 : data inserted");
        db.execSQL("DROP TABLE temp");
        AppLog.logDebug(TAG, "alterUserInfoTableForVersion17 : temp table dropped");
    }

    /**
     * display_name is not copied and starts NULL; the NOT NULL columns must be non-null in every
     * old row or the INSERT fails and the step stops.
     */
    private void upgradeSocialUserTableToV18(SQLiteDatabase db) {
        AppLog.logDebug(TAG, "Enter alterSocialUserTableForVersion18");

        db.execSQL("ALTER TABLE social_user RENAME TO temp; ");
        db.execSQL("CREATE TABLE social_user (_id INTEGER PRIMARY KEY NOT NULL,contact_id INTEGER NOT NULL REFERENCES address ( contact_id ),provider TEXT NOT NULL,provider_user_id INTEGER NOT NULL,display_name TEXT);");
        db.execSQL("INSERT INTO social_user(_id,contact_id,provider,provider_user_id) SELECT _id,contact_id,provider,provider_user_id FROM temp");
        db.execSQL("DROP TABLE temp");
        AppLog.logDebug(TAG, "alterSocialUserTableForVersion18 : temp table dropped");
    }

    /**
     * call_category is not copied, so every copied row takes its DEFAULT 1; the new shape matches
     * createVoiceChatTable.
     */
    private void upgradeVoiceChatTableToV19(SQLiteDatabase db) {

        AppLog.logDebug(TAG, "Enter alterVoiceChatTableForVersion19");
        db.execSQL("ALTER TABLE voice_chat RENAME TO temp; ");
        db.execSQL("CREATE TABLE voice_chat (_id INTEGER PRIMARY KEY,number TEXT,call_start_timestamp INTEGER,call_duration INTEGER,locked INTEGER DEFAULT 0,call_type INTEGER,read INTEGER DEFAULT 0,call_category INTEGER DEFAULT 1);");
        db.execSQL("INSERT INTO voice_chat (_id,number,call_start_timestamp,call_duration,locked,call_type,read) SELECT _id,number,call_start_timestamp,call_duration,locked,call_type,read FROM temp");
        db.execSQL("DROP TABLE temp");
        AppLog.logDebug(TAG, "alterVoiceChatTableForVersion19 : temp table dropped");
    }

    /**
     * Drop-and-recreate, so all group membership rows are discarded.
     */
    private void alterGroupMembersTable(SQLiteDatabase db) {
        AppLog.logDebug(TAG, "Enter alterGroupMembersTable");

        db.execSQL("DROP TABLE IF EXISTS group_members");
        createGroupMembersTable(db);
    }

    /**
     * Rebuilds chat by renaming it to the chat_temp holding name, creating the current chat shape,
     * copying the version 1 columns and dropping the holding table.
     */
    private void alterChatTable(SQLiteDatabase db) {
        AppLog.logDebug(TAG, "Enter alterChatTable");

        // An INSERT that names a column stores NULL as given instead of applying its DEFAULT, so
        // NULL locked values are set to 0 before the copy so the rebuilt rows carry 0.
        db.execSQL("UPDATE chat SET locked = 0 WHERE locked IS NULL");

        AppLog.logDebug(TAG, "alterChatTable : data updated");

        db.execSQL("ALTER TABLE chat RENAME TO " + chatTempTable);

        AppLog.logDebug(TAG, "alterChatTable : table renamed");

        // IF NOT EXISTS in createChatTable would keep the old table, so the rename beforehand is
        // what lets it build the new shape.
        createChatTable(db);
        AppLog.logDebug(TAG, "alterChatTable : new table created");

        // Copies the version 1 columns by name. The columns createChatTable adds since then take
        // their DEFAULT or NULL.
        db.execSQL("INSERT INTO chat(_id,message_id,group_id,number,timestamp,status,chat_text,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,retrycnt,read) SELECT _id,message_id,group_id,number,timestamp,status,chat_text,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,retrycnt,read FROM " + chatTempTable);
        AppLog.logDebug(TAG, "alterChatTable : data inserted");
        // Dropping the holding table frees the chat_temp name for any later rebuild.
        db.execSQL("DROP TABLE " + chatTempTable);

        AppLog.logDebug(TAG, "alterChatTable : temp table dropped");
    }

    /**
     * Same rename-create-copy-drop sequence as alterChatTable, using the voice_chat_temp holding
     * name.
     */
    private void alterVoiceChatTable(SQLiteDatabase db) {
        AppLog.logDebug(TAG, "Enter alterVoiceChatTable");
        // Set to 0 before the copy for the same reason as in alterChatTable: an explicit NULL in
        // the INSERT would not take the DEFAULT.
        db.execSQL("UPDATE voice_chat SET locked = 0 WHERE locked IS NULL");

        AppLog.logDebug(TAG, "alterVoiceChatTable : data updated");

        db.execSQL("ALTER TABLE voice_chat RENAME TO " + voiceChatTempTable);

        AppLog.logDebug(TAG, "alterVoiceChatTable : table renamed");

        createVoiceChatTable(db);
        AppLog.logDebug(TAG, "alterVoiceChatTable : new table created");

        // Same copy by name as in alterChatTable, of the version 1 voice_chat columns.
        db.execSQL("INSERT INTO voice_chat(_id,number,call_start_timestamp,call_duration,locked,call_type,read) SELECT _id,number,call_start_timestamp,call_duration,locked,call_type,read FROM " + voiceChatTempTable);
        AppLog.logDebug(TAG, "alterVoiceChatTable : data inserted");
        db.execSQL("DROP TABLE " + voiceChatTempTable);

        AppLog.logDebug(TAG, "alterVoiceChatTable : temp table dropped");
    }

    /**
     * Same sequence as alterChatTable, using the long_chat_temp holding name.
     */
    private void alterLongChatTable(SQLiteDatabase db) {
        AppLog.logDebug(TAG, "Enter alterLongChatTable");
        db.execSQL("UPDATE long_chat SET locked = 0 WHERE locked IS NULL");

        AppLog.logDebug(TAG, "alterLongChatTable : data updated");

        db.execSQL("ALTER TABLE long_chat RENAME TO " + longChatTempTable);

        AppLog.logDebug(TAG, "alterLongChatTable : table renamed");

        createLongChatTable(db);
        AppLog.logDebug(TAG, "alterLongChatTable : new table created");

        // Same copy by name as in alterChatTable, of the version 1 long_chat columns.
        db.execSQL("INSERT INTO long_chat(_id,message_id,group_id,number,timestamp,_data,content_type,chat_text,status,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,read,retrycnt,_size) SELECT _id,message_id,group_id,number,timestamp,_data,content_type,chat_text,status,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,read,retrycnt,_size FROM " + longChatTempTable);
        AppLog.logDebug(TAG, "alterLongChatTable : data inserted");
        db.execSQL("DROP TABLE " + longChatTempTable);

        AppLog.logDebug(TAG, "alterLongChatTable : temp table dropped");
    }

    /**
     * Dropping first lets this run both from onCreate and from step 3 of onUpgrade, whatever
     * indexes already exist.
     */
    private void createAddressIndex(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS idx_address;");
        db.execSQL("CREATE INDEX idx_address ON address (contact_id);");
    }

    /**
     * The index covers user_id then timestamp in ascending order, which serves lookups by user
     * ordered by time.
     */
    private void createConversationDetailIndex(SQLiteDatabase db) {
        // conversation_detail
        db.execSQL("DROP INDEX IF EXISTS idx_conversation_detail;");
        db.execSQL("CREATE INDEX idx_conversation_detail ON conversation_detail (user_id ASC, timestamp ASC);");
    }

    /**
     * Run by step 5 of onUpgrade. e164_number is added but not copied, so it is NULL for every row
     * until populateE164Numbers fills it in step 7.
     */
    private void alterUserInfoTable(SQLiteDatabase db) {

        AppLog.logDebug(TAG, "Enter alterUserInfoTable");
        db.execSQL("ALTER TABLE user_info RENAME TO temp");
        db.execSQL("CREATE TABLE user_info (_id INTEGER PRIMARY KEY,address_id INTEGER,number TEXT,e164_number TEXT,type INTEGER,presence_status INTEGER DEFAULT 1,status_message TEXT,current_location TEXT,current_timestamp INTEGER,is_default_msg_num INTEGER DEFAULT 0,is_default_call_num INTEGER DEFAULT 0,is_smart_chat_user INTEGER DEFAULT 0);");
        // Renaming to temp here, without a trailing semicolon, follows the same pattern as the
        // other helpers and needs the temp name to be free.
        db.execSQL("INSERT INTO user_info(_id,address_id,number,type,presence_status,status_message,current_location,current_timestamp,is_default_msg_num,is_default_call_num,is_smart_chat_user) SELECT _id,address_id,number,type,presence_status,status_message,current_location,current_timestamp,is_default_msg_num,is_default_call_num,is_smart_chat_user FROM temp");

        AppLog.logDebug(TAG, "alterUserInfoTable : data inserted");

        db.execSQL("DROP TABLE temp");
        AppLog.logDebug(TAG, "alterUserInfoTable : temp table dropped");
    }

    // SMS table: sms_path and retrycnt columns added
    private void alterSmsTableForVersion20(SQLiteDatabase db) {

        // sms_path and retrycnt are not copied, so every old row takes 1 and 0 from their
        // defaults.
        AppLog.logDebug(TAG, "Enter alterSmsTableForVersion20");

        db.execSQL("ALTER TABLE sms RENAME TO temp; ");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY,message_id INTEGER,timestamp INTEGER,status INTEGER,sms_type INTEGER,sms_text TEXT,sms_path INTEGER DEFAULT 1,locked INTEGER DEFAULT 0,number TEXT,retrycnt INTEGER DEFAULT 0,read INTEGER);");
        db.execSQL("INSERT INTO sms (_id,message_id,timestamp,status,sms_type,sms_text,locked,number,read) SELECT _id,message_id,timestamp,status,sms_type,sms_text,locked,number,read FROM temp");
        db.execSQL("DROP TABLE temp");

        AppLog.logDebug(TAG, "alterSmsTableForVersion20 : temp table dropped");
    }

    /**
     * Run by step 23 of onUpgrade; group_id and failed_uri are not in the copy list and start
     * NULL.
     */
    private void alterSmsTableForVersion23(SQLiteDatabase db) {
        AppLog.logDebug(TAG, "Enter alterSmsTableForVersion23");

        db.execSQL("ALTER TABLE sms RENAME TO temp; ");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY,message_id INTEGER,timestamp INTEGER,status INTEGER,sms_type INTEGER,sms_text TEXT,sms_path INTEGER DEFAULT 1,locked INTEGER,number TEXT,retrycnt INTEGER DEFAULT 0,read INTEGER,group_id INTEGER, failed_uri TEXT);");
        db.execSQL("INSERT INTO sms (_id,message_id,timestamp,status,sms_type,sms_text,locked,number,read) SELECT _id,message_id,timestamp,status,sms_type,sms_text,locked,number,read FROM temp");
        db.execSQL("DROP TABLE temp");

        AppLog.logDebug(TAG, "alterSmsTableForVersion23 : temp table dropped");
    }

    // Call table: call_path column added
    private void alterCallTableForVersion20(SQLiteDatabase db) {

        // call_path is left out of the copy list and takes its DEFAULT 1 for every copied call
        // row.
        AppLog.logDebug(TAG, "Enter alterCallTableForVersion20");

        db.execSQL("ALTER TABLE call RENAME TO temp; ");
        db.execSQL("CREATE TABLE call (_id INTEGER PRIMARY KEY,call_id INTEGER KEY,call_start_timestamp INTEGER,call_duration INTEGER,call_type INTEGER,call_path INTEGER DEFAULT 1,locked INTEGER,number TEXT,read INTEGER);");
        db.execSQL("INSERT INTO call (_id,call_id,call_start_timestamp,call_duration,call_type,locked,number,read) SELECT _id,call_id,call_start_timestamp,call_duration,call_type,locked,number,read FROM temp");
        db.execSQL("DROP TABLE temp");

        AppLog.logDebug(TAG, "alterCallTableForVersion20 : temp table dropped");
    }

    // MMS table: size, exp_time and content_loc columns added
    private void alterMmsTableForVersion21(SQLiteDatabase db) {

        // Run by step 21 of onUpgrade; size and exp_time start at their DEFAULT 0 and content_loc
        // starts NULL.
        AppLog.logDebug(TAG, "Enter alterMmsTableForVersion21");

        db.execSQL("ALTER TABLE mms RENAME TO temp; ");
        db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY,pdu_id TEXT,mms_sub TEXT,mms_text TEXT,timestamp INTEGER,mms_type INTEGER,attachment_ct TEXT,attachment_uri TEXT,status INTEGER,d_status INTEGER,rr_status INTEGER,locked INTEGER,number TEXT,size INTEGER DEFAULT 0,exp_time INTEGER DEFAULT 0,content_loc TEXT,read INTEGER);");
        db.execSQL("INSERT INTO mms (_id,pdu_id,mms_sub,mms_text,mms_type,attachment_ct,attachment_uri,status,d_status,rr_status,locked,number,read) SELECT _id,pdu_id,mms_sub,mms_text,mms_type,attachment_ct,attachment_uri,status,d_status,rr_status,locked,number,read FROM temp");
        db.execSQL("DROP TABLE temp");

        AppLog.logDebug(TAG, "alterMmsTableForVersion21 : temp table dropped");
    }

    /**
     * Run by step 23 of onUpgrade; adds group_id, NULL for every copied row, and leaves a shape
     * that matches createMmsTable.
     */
    private void alterMmsTableForVersion23(SQLiteDatabase db) {

        AppLog.logDebug(TAG, "Enter alterMmsTableForVersion23");

        db.execSQL("ALTER TABLE mms RENAME TO temp; ");
        db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY,pdu_id TEXT,mms_sub TEXT,mms_text TEXT,timestamp INTEGER,mms_type INTEGER,attachment_ct TEXT,attachment_uri TEXT,status INTEGER,d_status INTEGER,rr_status INTEGER,locked INTEGER,number TEXT,size INTEGER DEFAULT 0,exp_time INTEGER DEFAULT 0,content_loc TEXT,read INTEGER,group_id INTEGER);");
        db.execSQL("INSERT INTO mms (_id,pdu_id,mms_sub,mms_text,mms_type,attachment_ct,attachment_uri,status,d_status,rr_status,locked,number,read) SELECT _id,pdu_id,mms_sub,mms_text,mms_type,attachment_ct,attachment_uri,status,d_status,rr_status,locked,number,read FROM temp");
        db.execSQL("DROP TABLE temp");

        AppLog.logDebug(TAG, "alterMmsTableForVersion23 : temp table dropped");
    }

    /**
     * Drop-then-create, so it can run from onCreate and from step 3 of onUpgrade alike.
     */
    private void createUserInfoIndex(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS idx_user_info;");
        db.execSQL("CREATE INDEX idx_user_info ON user_info (address_id ASC);");
    }

    /**
     * Plain CREATE INDEX with no IF NOT EXISTS: it throws when idx_chat_msg_id already exists, so
     * it only succeeds once per file, from onCreate or from step 4.
     */
    private void createChatMsgIdIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX idx_chat_msg_id ON chat (message_id);");

    }

    /**
     * Same rule as createChatMsgIdIndex: it throws if idx_long_chat_msg_id already exists.
     */
    private void createLongChatMsgIdIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX idx_long_chat_msg_id ON long_chat (message_id);");
    }

    /**
     * Indexes the e164_number column, which must already exist; in the upgrade chain step 5
     * rebuilds user_info just before calling this.
     */
    private void createE164NumberIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX idx_e164_number ON user_info (e164_number);");
    }

    /**
     * Plain CREATE INDEX, called once from onCreate or from step 5.
     */
    private void createChatNumberIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX idx_chat_number ON chat (number);");
    }

    /**
     * Plain CREATE INDEX on long_chat.number, called once from onCreate or from step 5.
     */
    private void createLongChatNumberIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX idx_long_chat_number ON long_chat (number);");
    }

    /**
     * Plain CREATE INDEX on voice_chat.number, called once from onCreate or from step 5.
     */
    private void createVoiceChatNumberIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX idx_voice_chat_number ON voice_chat (number);");
    }

    /**
     * contact_id defaults to -1, so an address row inserted without a contact id stores -1 rather
     * than NULL.
     */
    private void createAddressTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS address (_id INTEGER PRIMARY KEY,contact_id INTEGER DEFAULT -1,favorite INTEGER DEFAULT 0);");
    }

    /**
     * Same column set as the version 17 rebuild, so fresh and upgraded databases agree.
     */
    private void createUserInfoTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS user_info (_id INTEGER PRIMARY KEY,address_id INTEGER,number TEXT,e164_number TEXT,type INTEGER,presence_status INTEGER DEFAULT 1,status_message TEXT,current_location TEXT,current_timestamp INTEGER,is_default_msg_num INTEGER DEFAULT 0,is_default_call_num INTEGER DEFAULT 0,is_smart_chat_user INTEGER DEFAULT 0,is_rcs_user INTEGER DEFAULT 0);");
    }

    private void createCapabilityStatusTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS capability_status (_id INTEGER PRIMARY KEY,user_id INTEGER,status INTEGER);");
    }

    private void createStatusMessageTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS status_message (_id INTEGER PRIMARY KEY,address_id INTEGER,status_type INTEGER,status_message TEXT);");
    }

    /**
     * Same column set as the version 23 rebuild of group_info.
     */
    private void createGroupInfoTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS group_info (_id INTEGER PRIMARY KEY,group_name TEXT,is_favorite  INTEGER DEFAULT 0,_data TEXT,_conversationid TEXT,_conferenceid TEXT,_contributionid TEXT,thread_id INTEGER DEFAULT 0);");
    }

    /**
     * Called by onCreate and by alterMsgIdMappingTable, which drops the table first so this always
     * builds the current shape.
     */
    private void createMsgIdMappingTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS msgid_mapping (_id INTEGER PRIMARY KEY,msg_id INTEGER,map_messageid INTEGER,_contactnumber TEXT,_state TEXT,locked INTEGER,thread_id INTEGER DEFAULT 0);");
    }

    private void createWifiEventsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS wifi_events (_id INTEGER PRIMARY KEY,is_group INTEGER,event_id INTEGER,status INTEGER);");
    }

    /**
     * SQLite gives the declared type LONG numeric affinity, since the name contains none of INT,
     * CHAR, TEXT, BLOB, REAL, FLOA or DOUB.
     */
    private void createRegcacheTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS regcache (_id INTEGER PRIMARY KEY,sip_uri TEXT,expiry_time LONG);");
    }

    private void createGroupMembersTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS group_members (_id INTEGER PRIMARY KEY,group_id INTEGER,number TEXT);");
    }

    private void createConversationsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS conversations (_id INTEGER PRIMARY KEY,address_id INTEGER,group_id INTEGER,multi_con_addrs TEXT,timestamp INTEGER,snippet TEXT,event_type INTEGER,attachment_type INTEGER,event_direction INTEGER);");
    }

    private void createConversationDetailTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS conversation_detail (_id INTEGER PRIMARY KEY,user_id INTEGER,conversation_id INTEGER,event_id INTEGER,event_type INTEGER,timestamp INTEGER);");
    }

    /**
     * Same column set as the version 20 rebuild of the call table.
     */
    private void createCallTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS call (_id INTEGER PRIMARY KEY,call_id INTEGER KEY,call_start_timestamp INTEGER,call_duration INTEGER,call_type INTEGER,call_path INTEGER DEFAULT 1,locked INTEGER,number TEXT,read INTEGER);");
    }

    /**
     * Same column set as the version 23 rebuild, so recreateSmsMmsTables and onCreate produce
     * identical sms tables.
     */
    private void createSmsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS sms (_id INTEGER PRIMARY KEY,message_id INTEGER,timestamp INTEGER,status INTEGER,sms_type INTEGER,sms_text TEXT,sms_path INTEGER DEFAULT 1,locked INTEGER,number TEXT,retrycnt INTEGER DEFAULT 0,read INTEGER,group_id INTEGER,failed_uri TEXT);");
    }

    /**
     * Always drops first, so every call leaves an empty multipartsms table and IF NOT EXISTS never
     * keeps an old one.
     */
    private void recreateMultipartSmsTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS multipartsms");
        db.execSQL("CREATE TABLE IF NOT EXISTS multipartsms (_id INTEGER PRIMARY KEY,message_id INTEGER,timestamp INTEGER,part_id INTEGER,refid INTEGER,num_parts INTEGER,mmsportno INTEGER,number TEXT,sms_text TEXT);");
    }

    /**
     * Matches the shape step 12 leaves chat in, with timestamp_network and no timestamp_local.
     */
    private void createChatTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS chat (_id INTEGER PRIMARY KEY,message_id TEXT,group_id INTEGER,number TEXT,timestamp INTEGER,timestamp_network INTEGER,status INTEGER,chat_text TEXT,chat_type INTEGER,locked INTEGER DEFAULT 0,delivery_required INTEGER,displayed_required INTEGER,delivery_sent INTEGER,displayed_sent INTEGER,retrycnt INTEGER,read INTEGER);");
    }

    /**
     * Same column set as the version 19 rebuild, including call_category DEFAULT 1.
     */
    private void createVoiceChatTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS voice_chat (_id INTEGER PRIMARY KEY,number TEXT,call_start_timestamp INTEGER,call_duration INTEGER,locked INTEGER DEFAULT 0,call_type INTEGER,read INTEGER DEFAULT 0,call_category INTEGER DEFAULT 1);");
    }

    /**
     * Same column set as the version 23 rebuild of mms.
     */
    private void createMmsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS mms (_id INTEGER PRIMARY KEY,pdu_id TEXT,mms_sub TEXT,mms_text TEXT,timestamp INTEGER,mms_type INTEGER,attachment_ct TEXT,attachment_uri TEXT,status INTEGER,d_status INTEGER,rr_status INTEGER,locked INTEGER,number TEXT,size INTEGER DEFAULT 0,exp_time INTEGER DEFAULT 0,content_loc TEXT,read INTEGER,group_id INTEGER);");
    }

    private void createDeferredMessageTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS deferred_message (_id INTEGER PRIMARY KEY,_data TEXT,number TEXT,size INTEGER DEFAULT 0);");
    }

    /**
     * Matches the shape step 12 leaves long_chat in.
     */
    private void createLongChatTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS long_chat (_id INTEGER PRIMARY KEY,message_id TEXT,group_id INTEGER,number TEXT,timestamp INTEGER,timestamp_network INTEGER,_data TEXT,content_type TEXT,chat_text TEXT,status INTEGER,chat_type INTEGER,locked INTEGER DEFAULT 0,delivery_required INTEGER,displayed_required INTEGER,delivery_sent INTEGER,displayed_sent INTEGER,read INTEGER, retrycnt INTEGER,_size INTEGER DEFAULT 0);");
    }

    /**
     * category, action, label and start_tm are NOT NULL and, through idx_tracker, jointly unique;
     * an insert missing any of them fails.
     */
    private void createTrackerTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS tracker (_id INTEGER PRIMARY KEY,category TEXT NOT NULL,action TEXT NOT NULL,label TEXT NOT NULL,value1 REAL,value1_units TEXT,value2 REAL,value2_units TEXT,start_tm INTEGER NOT NULL,end_tm INTEGER,last_update_tm INTEGER, posted_tm INTEGER);");
    }

    private void createWifiUsageAnalyticsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS wifiUsageAnalyticsTracker (_id INTEGER PRIMARY KEY,wifiUsageDate TEXT NOT NULL,wifiConnectedTimeTotal INTEGER,registrationTimeTotal INTEGER,wiFiCallMinsTotalMO INTEGER,wiFiCallMinsTotalMT INTEGER,cellularCallMinutesTotalMO INTEGER,cellularCallMinutesTotalMT INTEGER,cellular_calls_num_MO INTEGER,cellular_calls_num_MT INTEGER,wifi_sms_num_MO INTEGER,wifi_sms_num_MT INTEGER,wifi_mms_num_MO INTEGER,wifi_mms_num_MT INTEGER,cellular_mms_num_MO INTEGER,cellular_mms_num_MT INTEGER,wifi_calls_num_MO INTEGER ,wifi_calls_num_MT INTEGER ,connectedAPS TEXT, registeredAPS TEXT);");
    }

    private void createMobileDataUsageAnalyticsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS mobileDataUsageAnalyticsTracker (_id INTEGER PRIMARY KEY,mobileUsageDate TEXT NOT NULL,mobileConnectedTimeTotal INTEGER,registration3GTimeTotal INTEGER,registrationLTETimeTotal INTEGER,registrationHSPATimeTotal INTEGER,mobileCallMinsTotalMO INTEGER,mobileCallMinsTotalMT INTEGER,mobile_sms_num_MO INTEGER,mobile_sms_num_MT INTEGER,mobile_mms_num_MO INTEGER,mobile_mms_num_MT INTEGER,mobile_calls_num_MO INTEGER ,mobile_calls_num_MT INTEGER );");
    }

    /**
     * _id LONG PRIMARY KEY is not an alias of the rowid, because only the exact type INTEGER makes
     * one, so _id is not assigned automatically and must be supplied by the inserter.
     */
    private void createRegistrationAnalyticsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS registrationAnalyticsTracker (_id LONG PRIMARY KEY,info TEXT,macro_strength INTEGER,start_tm INTEGER,end_tm INTEGER,status TEXT,event_cause TEXT,roaming_status INTEGER,wifi_id TEXT,mac_id TEXT,device_location TEXT,connection_type INTEGER);");
    }

    /**
     * Like the registration table, _id here is a separate primary key column, not the rowid.
     */
    private void createCallsAnalyticsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS callsAnalyticsTracker (_id LONG PRIMARY KEY,info TEXT,roaming_status INTEGER,start_tm INTEGER,end_tm INTEGER,endCause TEXT,avgJitter INTEGER,cellular_rssi INTEGER,handlOverAttempts INTEGER,packetLossPercentage INTEGER,wifi_id TEXT,mac_id TEXT,device_location TEXT,hold_status TEXT,callType TEXT,connection_type INTEGER);");

    }

    /**
     * Same LONG primary key rule as the analytics tables: _id is not filled in by SQLite.
     */
    private void createTerminateAppTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS terminateAppTracker (_id LONG PRIMARY KEY,restart_status TEXT,cause TEXT);");
    }

    private void createConfCallAnalyticsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS confCallAnalyticsTracker (_id LONG PRIMARY KEY,start_tm INTEGER,end_tm INTEGER,conf_id TEXT,callType TEXT,endCause TEXT,roaming_status INTEGER,avgJitter INTEGER,cellular_rssi INTEGER,handlOverAttempts INTEGER,packetLossPercentage INTEGER,wifi_id TEXT,mac_id TEXT,device_location TEXT,hold_status TEXT,connection_type INTEGER,info TEXT,number TEXT);");
    }

    /**
     * Dropping discards all conference call rows; used by step 34 of onUpgrade.
     */
    private void alterConfCallAnalyticsTable(SQLiteDatabase db) {
        AppLog.logDebug(TAG, "Enter alterConfCallAnalyticsTable");
        db.execSQL("DROP TABLE IF EXISTS confCallAnalyticsTracker");
        createConfCallAnalyticsTable(db);
    }

    /**
     * UNIQUE over category, action, label and start_tm, so a second event with the same four
     * values fails its insert. action is bracketed because ACTION is an SQLite keyword.
     */
    private static void createTrackerIndex(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS idx_tracker;");
        db.execSQL("CREATE UNIQUE INDEX idx_tracker ON tracker (category,[action],label,start_tm );");
    }

    /**
     * Adds readable copies of the four millisecond columns: integer division gives whole seconds
     * for datetime and the remainder is appended after a dot. start_tm 1500 becomes the local time
     * of second 1 plus .500, which in UTC reads 1970-01-01 00:00:01.500; 1005 gives .5 because the
     * remainder is not zero-padded, and NULL columns give NULL.
     */
    private static void createTrackerView(SQLiteDatabase db) {
        db.execSQL("DROP VIEW IF EXISTS [v_tracker];");

        db.execSQL("CREATE VIEW [v_tracker] AS SELECT *, datetime(start_tm/1000,'unixepoch','localtime')||'.'||(start_tm%1000) start_t, datetime(end_tm/1000,'unixepoch','localtime')||'.'||(end_tm%1000) end_t, datetime(last_update_tm/1000,'unixepoch','localtime')||'.'||(last_update_tm%1000) last_update_t, datetime(posted_tm/1000,'unixepoch','localtime')||'.'||(posted_tm%1000) posted_t FROM tracker;");
    }

    /**
     * After any update the trigger stamps last_update_tm with the current time in whole seconds
     * times 1000. Its own UPDATE does not fire it again, because SQLite leaves recursive triggers
     * off by default.
     */
    private static void createTrackerUpdateTrigger(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS tracker_update;");

        db.execSQL("CREATE TRIGGER IF NOT EXISTS tracker_update AFTER UPDATE ON tracker BEGIN UPDATE tracker SET last_update_tm = strftime('%s','now')*1000 WHERE rowid = new.rowid; END;");
    }

    private void createSocialUserTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS social_user (_id INTEGER PRIMARY KEY NOT NULL,contact_id INTEGER NOT NULL REFERENCES address ( contact_id ),provider TEXT NOT NULL,provider_user_id INTEGER NOT NULL,display_name TEXT);");
    }

    /**
     * UNIQUE on contact_id and provider, so a contact holds at most one row per provider; a second
     * insert for the same pair fails.
     */
    private static void createSocialUserIndex(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS idx_social_user;");
        db.execSQL("CREATE UNIQUE INDEX idx_social_user ON social_user (contact_id ASC,provider ASC);");
    }

    /**
     * Indexed on message_id by createGroupDeliveryStatusIndex, so status rows for one message are
     * found without a full scan.
     */
    private void createGroupDeliveryStatusTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS group_delivery_status (_id INTEGER PRIMARY KEY,message_id TEXT,member_id INTEGER,delivery_status  INTEGER DEFAULT 0);");
    }

    private static void createGroupDeliveryStatusIndex(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS idx_group_delivery_status;");
        db.execSQL("CREATE INDEX idx_group_delivery_status ON group_delivery_status (message_id);");
    }

    /**
     * The DROP names an index called cache_entry, not the table, so an existing cache_entry table
     * stays and IF NOT EXISTS keeps it with its rows. CHAR gives _id text affinity, and as a
     * non-INTEGER primary key it is not the rowid.
     */
    private void createCacheEntryTable(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS cache_entry");

        db.execSQL("CREATE TABLE IF NOT EXISTS cache_entry (_id CHAR PRIMARY KEY NOT NULL,file_name CHAR NOT NULL,created INTEGER NOT NULL,expire_after INTEGER NOT NULL,lru INTEGER NOT NULL,tags CHAR)");
    }

    /**
     * The DROP targets an index named remembered_ap, not the table, and the CREATE has no IF NOT
     * EXISTS, so this succeeds only while no remembered_ap table exists.
     */
    private void createRememberedApTable(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS remembered_ap");

        db.execSQL("CREATE TABLE remembered_ap (_id INTEGER PRIMARY KEY,ssid TEXT NOT NULL,state INTEGER DEFAULT 0)");
    }

    private void createBlockedNumberListTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS blocked_number_list (_id INTEGER PRIMARY KEY,number TEXT,e164Number TEXT)");
    }

    private void createSpamMessageListTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS spam_message_list (_id INTEGER PRIMARY KEY,number TEXT,timestamp INTEGER,body TEXT,message_type INTEGER,message_path INTEGER,slot_id INTEGER,read INTEGER,exp_time TEXT,subject TEXT,content_loc TEXT,message_size INTEGER,push_data TEXT,display_time TEXT)");
    }

    /**
     * Delegates the number conversion to TelephonyUtils.getE164Number2.
     */
    private String toE164Number(String number) {
        return TelephonyUtils.getE164Number2(number);
    }

    /**
     * Public, and run by step 7 of onUpgrade. It reads number and _id for every user_info row
     * whose e164_number is NULL, converts each number and writes the result back by _id. Any
     * exception is logged and swallowed, so the calling step still succeeds with some rows
     * unconverted, and the finally block closes the cursor on every path.
     */
    public void populateE164Numbers(SQLiteDatabase db) {
        AppLog.logDebug(TAG, "Enter saveE164NumbersToUserInfo");

        Cursor cursor = null;
        try {
            cursor = db.query(false, "user_info",
                    new String[]{"number", "_id"},
                    "e164_number IS NULL",
                    null, null, null, null, null);
            if (cursor != null) {
                // Indexes are looked up once from the projection rather than per row.
                int numberIndex = cursor.getColumnIndex("number");
                int idIndex = cursor.getColumnIndex("_id");
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String number = cursor.getString(numberIndex);
                        int rowId = cursor.getInt(idIndex);
                        String e164Number = toE164Number(number);
                        ContentValues values = new ContentValues();
                        values.put("e164_number", e164Number);
                        // The row is matched by its _id, passed as a string bind argument.
                        db.update("user_info", values, "_id = ?", new String[]{"" + rowId});
                    }
                }
            }
        } catch (Exception ex) {
            AppLog.logVerbose(TAG, ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void setLongChatMessageAsBlank(SQLiteDatabase db) {

        AppLog.logDebug(TAG, "Enter setLongChatMessageAsBlank");
        // No WHERE clause, so every long_chat row has its chat_text replaced.
        db.execSQL("UPDATE long_chat SET chat_text =\"\"");
    }

    private void deleteInvalidConversations(SQLiteDatabase db) {

        AppLog.logDebug(TAG, "Enter deleteConversationForInvalidTimestamp");
        // Rows with a NULL timestamp are kept, because NULL <= 0 is not true in SQL.
        db.execSQL("DELETE from conversations WHERE timestamp <= 0");
    }

    /**
     * Not synchronized and does not close the old helper; the next getInstance call builds a new
     * helper with its own context.
     */
    public static void resetInstance() {
        AppLog.logDebug(TAG, "Enter resetInstance");
        instance = null;
    }

}
