package com.selnevan.ello.provider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import com.ixvolia.ello.configuration.keys.WifiCallingPrefs;
import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.analytics.AnalyticsManager;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.data.db.DbChangeType;
import com.selnevan.ello.ngn.model.Record;
import com.selnevan.ello.ngn.model.WifiNetwork;
import com.selnevan.ello.ui.util.AccessPointItem;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;
import com.selnevan.ello.log.AppLog;
import java.util.ArrayList;
import java.util.List;

/*
 * Helpers for reading and writing the app's content providers.
 */
public class ProviderUtil {

    private static final String TAG = "SmartChat:ProviderUtil";

    public static int counter = 0;
    public static boolean dbUpdating = false;
    /**
     * Kept lower case because it is matched against the lower-cased ssid.
     */
    private static String unknownSsid = "unknown ssid";

    private static void broadcastGroupDeliveryStatusUpdate(String messageId) {
        AppLog.logWarning(TAG, "sendGroupDeliveryStatusUpdateBroadcast for messageId : " + messageId);
        Intent intent = new Intent("com.selnevan.ello.GROUP_DELIVERY_STATUS_UPDATE");
        intent.putExtra("message_id", messageId);
        AppContext.getContext().sendBroadcast(intent);
    }

    /**
     * Sends the database-change broadcast. The needs_refresh and no_refresh extras are only added
     * when true, so receivers see them as absent otherwise, never as false. The db_change_type
     * extra carries the enum ordinal, so reordering DbChangeType changes the numbers receivers
     * get.
     */
    private static void broadcastDbUpdate(boolean isNeedsRefresh, boolean isNoRefresh,
                                          boolean isGroupRltdUpdate, int eventId, int eventType,
                                          DbChangeType dbChangeType) {

        AppLog.logWarning(TAG,"sendDBUpdateBroadcast: isNeedsRefresh: "+isNeedsRefresh +" isNoRefresh: "+isNoRefresh);
        AppLog.logWarning(TAG,"eventId: "+eventId+" eventType: "+eventType+" dbChangeType: "+dbChangeType.ordinal());
        Intent intent = new Intent("com.selnevan.ello.ACTION_DB_UPDATE");
        if (isNeedsRefresh) {
            intent.putExtra("needs_refresh", true);
        }
        if (isNoRefresh) {
            intent.putExtra("no_refresh", true);
        }
        intent.putExtra("is_group_rltd_update", isGroupRltdUpdate);
        intent.putExtra("event_id", eventId);
        intent.putExtra("event_type", eventType);
        intent.putExtra("db_change_type", dbChangeType.ordinal());
        AppContext.getContext().sendBroadcast(intent);
    }

    /**
     * Result of getChatMessageInfo. id is -1 when no message row was found.
     */
    static class Flags {

        boolean isGroup;
        boolean isHide;
        int id;

        Flags(boolean isGroup, boolean isHide, int id) {
            this.isGroup = isGroup;
            this.isHide = isHide;
            this.id = id;
        }
    }

    /**
     * Looks up a chat message by its messageId and tells whether it belongs to a group,
     * whether its notification is to be hidden, and its row id.
     */
    private static Flags getChatMessageInfo(Context context, String messageId, boolean isGroup) {
        AppLog.logDebug(TAG, "Enter getChatMessageInfo");
        int groupId = -1;
        int id = -1;
        String number = null;
        boolean isHide = false;
        Cursor cursor = null;
        try {
            if (isGroup) {
                if (messageId != null) {
                    String selection = "message_id = ?";
                    cursor = context.getContentResolver().query(UriContract.LongChat.contentUri, null, selection, new String[]{messageId}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        // If several rows share the messageId, the values of the last row read are
                        // the ones kept.
                        while (cursor.moveToNext()) {
                            number = cursor.getString(cursor.getColumnIndex("number"));
                            groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                            id = cursor.getInt(cursor.getColumnIndex("_id"));
                        }
                    }
                }
            } else {
                if (messageId != null) {
                    String selection = "message_id = ?";
                    cursor = context.getContentResolver().query(UriContract.Chat.contentUri, null, selection, new String[]{messageId}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            number = cursor.getString(cursor.getColumnIndex("number"));
                            groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                            id = cursor.getInt(cursor.getColumnIndex("_id"));
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // When no row matched, groupId stays -1 and number stays null, so the number check runs
        // with a null number.
        if (groupId > 0) {
            isHide = TelephonyUtils.isGroupIdFromActiveGCdv(groupId);
        } else {
            isHide = TelephonyUtils.isNumberFromActiveCdv(number);
        }
        AppLog.logDebug(TAG, "Return getChatMessageInfo : " + isHide);
        // The group flag comes from the row's group_id, not from the isGroup argument, which only
        // picks the LongChat or Chat table. The id is -1 when no row matched.
        return new Flags(groupId > 0, isHide, id);
    }

    /**
     * Field mapping is not by name. kind holds _id, name holds category, value holds action, type
     * holds label, ratio and unit hold value1 and its units, total and label hold value2 and its
     * units, createdTime holds last_update_tm and updatedTime holds posted_tm. Keep this in step
     * with trackerToContentValues.
     */
    private static Record trackerFromCursor2(Cursor cursor) {
        AppLog.logDebug(TAG, "Enter trackerFromCursor()");
        Record tracker = new Record();
        tracker.kind = cursor.getInt(cursor.getColumnIndex("_id"));
        tracker.name = cursor.getString(cursor.getColumnIndex("category"));
        tracker.value = cursor.getString(cursor.getColumnIndex("action"));
        tracker.type = cursor.getString(cursor.getColumnIndex("label"));
        tracker.ratio = cursor.getDouble(cursor.getColumnIndex("value1"));
        tracker.unit = cursor.getString(cursor.getColumnIndex("value1_units"));
        tracker.total = cursor.getDouble(cursor.getColumnIndex("value2"));
        tracker.label = cursor.getString(cursor.getColumnIndex("value2_units"));
        tracker.startTime = cursor.getLong(cursor.getColumnIndex("start_tm"));
        tracker.endTime = cursor.getLong(cursor.getColumnIndex("end_tm"));
        tracker.createdTime = cursor.getLong(cursor.getColumnIndex("last_update_tm"));
        tracker.updatedTime = cursor.getLong(cursor.getColumnIndex("posted_tm"));
        return tracker;
    }

    /**
     * Mirror of trackerFromCursor2 without _id. The provider assigns the id on insert, and updates
     * select the row by tracker.kind instead.
     */
    private static ContentValues trackerToContentValues(Record tracker) {
        ContentValues cv = new ContentValues();
        cv.put("category", tracker.name);
        cv.put("action", tracker.value);
        cv.put("label", tracker.type);
        cv.put("value1", tracker.ratio);
        cv.put("value1_units", tracker.unit);
        cv.put("value2", tracker.total);
        cv.put("value2_units", tracker.label);
        cv.put("start_tm", tracker.startTime);
        cv.put("end_tm", tracker.endTime);
        cv.put("last_update_tm", tracker.createdTime);
        cv.put("posted_tm", tracker.updatedTime);
        return cv;
    }

    public static Record getTrackerByCatActLbl(Context context, String category, String action, String label, long startTM) {
        AppLog.logDebug(TAG, "Enter getTrackerByCatActLblGETm()");
        Record tracker = null;
        // Arguments must follow the placeholder order of eventSelection: category, action, label,
        // then the start time as a decimal string. Only the first matching row is returned, and
        // null when none matches.
        Cursor cursor = context.getContentResolver().query(UriContract.Tracker.contentUri, null, UriContract.Tracker.eventSelection,
                new String[]{category, action, label, "" + startTM}, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    tracker = trackerFromCursor2(cursor);
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tracker;
    }

    public static List<Record> getTrackersByCatActLblBetweenTimes(Context context, String category, String action, String label, long from, long to) {
        AppLog.logDebug(TAG, "Enter getTrackerBetweenTimes(), w/category, action and label");
        List<Record> trackers = new ArrayList<Record>();
        // Arguments must follow the placeholder order of eventStartRangeSelection: category,
        // action, label, from, to.
        Cursor cursor = context.getContentResolver().query(UriContract.Tracker.contentUri, null, UriContract.Tracker.eventStartRangeSelection,
                new String[]{category, action, label, "" + from, "" + to}, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Record tracker = trackerFromCursor2(cursor);
                        trackers.add(tracker);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return trackers;
    }

    public static List<Record> getTrackersBetweenTimes(Context context, long from, long to) {
        AppLog.logDebug(TAG, "Enter getTrackerBetweenTimes()");
        List<Record> trackers = new ArrayList<Record>();
        // Arguments must follow the placeholder order of postedStartRangeSelection: from, then to.
        Cursor cursor = context.getContentResolver().query(UriContract.Tracker.contentUri, null, UriContract.Tracker.postedStartRangeSelection,
                new String[]{"" + from, "" + to}, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Record tracker = trackerFromCursor2(cursor);
                        trackers.add(tracker);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return trackers;
    }

    public static int insertTracker2(Context context, Record tracker) {
        AppLog.logDebug(TAG, "Enter insertTracker()");
        Uri uri = null;
        ContentValues values = new ContentValues();
        values = trackerToContentValues(tracker);
        uri = context.getContentResolver().insert(UriContract.Tracker.contentUri, values);
        // The row id is read from the last path segment of the returned uri. Integer.parseInt
        // throws NumberFormatException if that segment is not a whole number.
        return Integer.parseInt(uri.getLastPathSegment());
    }

    public static int updateTrackerById2(Context context, Record tracker) {
        AppLog.logDebug(TAG, "Enter updateTrackerById()");
        int retval = 0;
        ContentValues values = trackerToContentValues(tracker);
        try {
            // The row is matched by tracker.kind, the _id read from the cursor. A failure is
            // logged and reported as 0 rows updated, the same as no match.
            retval = context.getContentResolver().update(UriContract.Tracker.contentUri,
                    values, "_id = ?", new String[]{"" + tracker.kind});
        } catch (Exception e) {
            AppLog.logVerbose(TAG,"Exception in updateTrackerById " +e.getMessage());
        }
        return retval;
    }

    public static int deleteTrackersBeforeTime(Context context, long startTM) {
        AppLog.logDebug(TAG, "Enter deleteTrackerBeforeTime()");
        int retval = 0;
        retval = context.getContentResolver().delete(UriContract.Tracker.contentUri,
                UriContract.Tracker.startTmBeforeSelection, new String[]{"" + startTM});
        return retval;
    }

    /**
     * Returns today's tracker for the given category, action and label.
     */
    public static Record getTodaysTracker2(Context context, String category, String action, String label) {
        AppLog.logDebug(TAG, "Enter getTodaysTracker()");
        // Today's row is found only if its start_tm equals the start of today in milliseconds
        // exactly. For example, a row stored one millisecond later is not found.
        return getTrackerByCatActLbl(context, category, action, label, AnalyticsManager.startOfToday().getTimeInMillis());
    }

    public static String getNumberFromE1642(Context context, String e164Num) {
        AppLog.logWarning(TAG, "Enter getNumberFromE164() : e164Num : " + e164Num);
        Cursor cursor = null;
        String number = null;
        try {
            // The context passed in is replaced by the application context, so the caller's
            // context is never used.
            context = AppContext.getContext();
            cursor = context.getContentResolver().query(
                    UriContract.UserInfo.contentUri, null,
                    "e164_number = ? ",
                    new String[]{e164Num}, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Only the first matching row is read. getColumnIndexOrThrow throws
                    // IllegalArgumentException when the result has no number column.
                    number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        AppLog.logWarning(TAG, "Exit getNumberFromE164() : number :  : " + number);
        return number;
    }

    public static int getEventIdByNativeId2(Context context, int nativeEventId, int eventType) {
        AppLog.logWarning(TAG, "Enter getEventIdByNativeId() : nativeEventId : "
                + nativeEventId + " eventType: " + eventType);
        // Type 1 and 10 are looked up in Sms by message_id, 3 in Mms by pdu_id, and 2 and 8 in
        // Call2 by call_id. Any other type, or no matching row, returns -1.
        switch (eventType) {
            case 1: // chat
            case 10: { // SMS
                Cursor cursor = context.getContentResolver().query(
                        UriContract.Sms.contentUri, new String[]{"_id"},
                        "message_id = ?",
                        new String[]{"" + nativeEventId}, null);
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0) {
                            int eventId;
                            cursor.moveToFirst();
                            eventId = cursor.getInt(cursor.getColumnIndex("_id"));
                            // Returning inside try still runs the finally block, so the cursor is
                            // closed before the id reaches the caller.
                            return eventId;
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
            break;
            case 3: { // MMS
                Cursor cursor = context.getContentResolver().query(
                        UriContract.Mms.contentUri, new String[]{"_id"},
                        "pdu_id = ?",
                        new String[]{"" + nativeEventId}, null);
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0) {
                            int eventId;
                            cursor.moveToFirst();
                            eventId = cursor.getInt(cursor.getColumnIndex("_id"));
                            return eventId;
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
            break;
            case 2: // call
            case 8: { // call MRU
                Cursor cursor = context.getContentResolver().query(
                        UriContract.Call2.contentUri, new String[]{"_id"},
                        "call_id = ?",
                        new String[]{"" + nativeEventId}, null);
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0) {
                            int eventId;
                            cursor.moveToFirst();
                            eventId = cursor.getInt(cursor.getColumnIndex("_id"));
                            return eventId;
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
            break;
        }
        return -1;
    }

    /*
     * Returns the list of remembered access points stored in the database.
     */
    public static ArrayList<AccessPointItem> getAPListFromDB2(Context context) {
        AppLog.logWarning(TAG, "Enter getAPListFromDB");
        Cursor cursor = null;
        ArrayList<AccessPointItem> accessPointsList = new ArrayList<AccessPointItem>();
        try {
            // Rows with state 1 come first because of state DESC. Within each state, rows are
            // ordered by ssid.
            String orderBy = "state DESC, ssid ASC";
            cursor = context.getContentResolver().query(
                    UriContract.RememberedAp.contentUri, null, null,
                    null, orderBy);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    AccessPointItem item = new AccessPointItem
                            (cursor.getString(cursor.getColumnIndex("ssid"))
                                    , cursor.getInt(cursor.getColumnIndex("state")) == 1);
                    accessPointsList.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any exception while reading is logged, and the entries collected up to that point
            // are returned.
            AppLog.logVerbose(TAG, "Exception:getAPListFromDB() " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (accessPointsList != null) {
            AppLog.logWarning(TAG, "accessPointsList.size : " + accessPointsList.size());
        }
        AppLog.logWarning(TAG, "Exit getAPListFromDB");
        return accessPointsList;
    }

    public static boolean isValidSsid(String ssid) {
        boolean isGoodSsid = true;
        // Rejects null, empty, "0x" in either case, and any ssid containing "unknown ssid"
        // regardless of case. For example, "My Unknown SSID 2" is rejected.
        if (ssid == null || ssid.isEmpty() || ssid.equalsIgnoreCase("0x")
                || ssid.equalsIgnoreCase("0X")
                || ssid.toLowerCase().contains(unknownSsid)){
            isGoodSsid = false;
            AppLog.logWarning(TAG, "returning ssid as bad " + ssid);
        }
        return isGoodSsid;
    }

    public static void addNewApToDatabase(Context context, String ssid, int state) {
        AppLog.logWarning(TAG, "Enter addNewApToDatabase : ssid = " + ssid);
        if (!isValidSsid(ssid)) {
            AppLog.logWarning(TAG, "did not add bad ssid");
            return;
        }

        boolean isAlreadyExistingInDB = false;
        // An ssid already stored is left untouched, including its state, so calling this again
        // with a different state does not change the row.
        isAlreadyExistingInDB = isSsidSavedInDb(context, ssid);
        AppLog.logWarning(TAG, "isAlreadyExistingInDB : " + isAlreadyExistingInDB);
        try {
            if (!isAlreadyExistingInDB) {
                ContentValues cv = new ContentValues(1);
                cv.put("ssid", ssid);
                cv.put("state", state);
                context.getContentResolver().insert(UriContract.RememberedAp.contentUri, cv);
                // These analytics events fire only when a new row was inserted, and both may fire
                // for the same insert.
                if (FeaturesUtil.isElloConnected(context)) {
                    AnalyticsEvents.logElloApConnected();
                }
                if (FeaturesUtil.isWifiConnected(context)) {
                    AnalyticsEvents.logWifiApConnected();
                }
                AppLog.logWarning(TAG, "addNewApToDatabase : AP added");
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Exception:addNewApToDatabase " + e.toString());
        }
        AppLog.logWarning(TAG, "addNewApToDatabase send broadcast");
        // The broadcast is sent whether or not a new row was inserted.
        Intent apListChangedIntent = new Intent("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
        apListChangedIntent.putExtra("ssid", ssid);
        apListChangedIntent.putExtra("state", state);
        context.sendBroadcast(apListChangedIntent);
        AppLog.logWarning(TAG, "Exit addNewApToDatabase");
    }


    /*
     * Removes stored access points that are no longer among the OS configured networks,
     * then adds all configured networks to the stored list.
     */
    public static void updateRememberedApListInDb(Context context) {
        // Skip if an update is already running.
        if (!dbUpdating) {
            AppLog.logWarning(TAG, "Enter updateRemberedAPListInDb");
            // Static guard against overlapping runs of this method.
            dbUpdating = true;
            WifiManager wifiManager = (WifiManager) AppContext.getAppContext().
                    getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
            try {
                // With no configured networks, nothing is removed and nothing is added.
                if (wifiConfigList != null && wifiConfigList.size() > 0) {
                    AppLog.logWarning(TAG, "updateRemberedAPListInDb : Valid wifiConfigList");
                    ArrayList<AccessPointItem> items = getAPListFromDB2(context);
                    // When the stored list is empty, this block is skipped, so configured networks
                    // are not added either.
                    if (items != null && items.size() > 0) {
                        AppLog.logWarning(TAG, "updateRemberedAPListInDb : Valid items " + items);
                        for (AccessPointItem item : items) {
                            boolean isFound = false;
                            for (WifiConfiguration conf : wifiConfigList) {
                                if (conf == null) {
                                    continue;
                                }
                                AppLog.logWarning(TAG, "updateRemberedAPListInDb : Valid wifiConfigLoopCount");
                                // Quotes are stripped so the configured SSID compares equal to the
                                // stored name, which is saved without quotes.
                                String ssid = FeaturesUtil.removeDoubleQuotes(conf.SSID);
                                if (ssid.equals(item.getName())) {
                                    AppLog.logWarning(TAG, "updateRemberedAPListInDb : isFound = true");
                                    isFound = true;
                                    break;
                                }
                            }

                            if (isFound == false) {
                                AppLog.logWarning(TAG, "updateRemberedAPListInDb : !isFound");
                                // Deleting by ssid removes every stored row with that name.
                                context.getContentResolver().delete(
                                        UriContract.RememberedAp.contentUri, "ssid = ?",
                                        new String[]{item.getName()});
                            }
                        }
                        // Adding runs after the removals. Networks already stored are skipped by
                        // addNewApToDatabase, so repeated runs do not create duplicates. Each
                        // network still triggers one list-changed broadcast.
                        processConfiguredNetworks(wifiConfigList);
                    }
                    AppLog.logWarning(TAG, "Exit updateRemberedAPListInDb");
                }
            } catch (Exception e) {
                AppLog.logVerbose(TAG, "Exception:updateRemberedAPListInDb() " + e.toString());

            }
        }
        dbUpdating = false;
    }

    /**
     * Adds every configured network to the remembered access point list,
     * with state 1 when ask-to-enable is set and 0 otherwise.
     */
    public static void processConfiguredNetworks(List<WifiConfiguration> networkList) {
        AppLog.logDebug(TAG, "Enter getAllNetworks");
        WifiNetwork wifiModel = null;
        for (WifiConfiguration config : networkList) {
            AppLog.logWarning(TAG, "Checking AP " + config);
            wifiModel = new WifiNetwork(config);
            String ssid = FeaturesUtil.removeDoubleQuotes(wifiModel.getSsid());
            boolean askToEnable = WifiCallingPrefs.isAskToEnable();
            AppLog.logWarning(TAG, "mWifiReceiver : WIFI_SERVICE ASK_TO_ENABLE : " + askToEnable);
            if (askToEnable == true) {
                AppLog.logWarning(TAG, "mWifiReceiver : askToEnable");
                addNewApToDatabase(AppContext.getContext(), ssid, 1);
            } else {
                AppLog.logWarning(TAG, "mWifiReceiver : askToEnable else");
                addNewApToDatabase(AppContext.getContext(), ssid, 0);
            }
        }
    }
}
