package com.selnevan.ello.analytics;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.ixvolia.ello.configuration.keys.PrefsConfig.Activation;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.analytics2.FlurryEventLogger;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.ReflectUtils;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.call.NgnRegistrationSession;
import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.provider.UriContract.CallsAnalyticsTracker;
import com.selnevan.ello.provider.UriContract.ConfCallTracker;
import com.selnevan.ello.provider.UriContract.MobileDataUsageTracker;
import com.selnevan.ello.provider.UriContract.RegistrationTracker;
import com.selnevan.ello.provider.UriContract.TerminateAppTracker;
import com.selnevan.ello.provider.UriContract.WifiUsageTracker;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.NativeClientUtils;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AnalyticsUtil {
    private static final String TAG = "SmartChat:AnalyticsUtil";

    /**
     * Starting values for the columns of a newly inserted day row. insertWiFiUsage and
     * insertMobileUsage copy these totals and counts into the row, and no method of this class
     * assigns any of them, so a new day row starts with each such column at 0.
     */
    private static long wifiConnectedTimeTotal = 0;
    private static long mobileConnectedTimeTotal = 0;
    private static long registrationTimeTotal = 0;
    private static long registration3GTimeTotal = 0;
    private static long registrationLTETimeTotal = 0;
    private static long registrationHSPATimeTotal = 0;
    private static long wifiCallMinsTotalMO = 0;
    private static long wifiCallMinsTotalMT = 0;
    private static int wifiCallsNumMO = 0;
    private static int wifiCallsNumMT = 0;
    private static long mobileCallMinsTotalMO = 0;
    private static long mobileCallMinsTotalMT = 0;
    private static int mobileCallsNumMO = 0;
    private static int mobileCallsNumMT = 0;
    private static long cellCallMinsTotalMO = 0;
    private static int cellCallsNumMO = 0;
    private static long cellCallMinsTotalMT = 0;
    private static int cellCallsNumMT = 0;
    private static int wifiSmsNumMO = 0;
    private static int wifiSmsNumMT = 0;
    private static int mobileSmsNumMO = 0;
    private static int mobileSmsNumMT = 0;
    private static int wifiMmsNumMO = 0;
    private static int wifiMmsNumMT = 0;
    private static int mobileMmsNumMO = 0;
    private static int mobileMmsNumMT = 0;
    private static int cellMmsNumMO = 0;
    private static int cellMmsNumMT = 0;
    /**
     * Initial AP lists for a new Wi-Fi day row. Because they are empty, the first append by
     * onConnectedAP or onRegisteredAP leaves the stored value as the SSID followed by a single
     * colon.
     */
    private static String connectedAPs = "";
    private static String registeredAPs = "";
    /**
     * Scratch holders for the read-add-write of the time totals. Each one is loaded from today's
     * row, increased by the elapsed interval, written through onUpdateWiFiUsage or
     * onUpdateMobileDataUsage, then set back to 0, so none of them carries a value from one call
     * to the next.
     */
    private static long wifiConnectedTimeAcc = 0;
    private static long mobileConnectedTimeAcc = 0;
    private static long registrationTimeAcc = 0;
    private static long registration3GTimeAcc = 0;
    private static long registrationHSPATimeAcc = 0;
    private static long registrationLTETimeAcc = 0;
    /**
     * Last AP list string written by onConnectedAP and onRegisteredAP. The connectedAPS and
     * registeredAPS columns, not these fields, hold the value that persists across calls.
     */
    private static String connectedAPsList = "";
    private static String registeredAPsList = "";
    /**
     * Scratch counters for the SMS and MMS increments. Within a single call each one is loaded
     * from today's row, raised by one, written back and reset to 0.
     */
    private static int wifiSmsMOCount = 0;
    private static int wifiSmsMTCount = 0;
    private static int mobileSmsMOCount = 0;
    private static int mobileSmsMTCount = 0;
    private static int wifiMmsMOCount = 0;
    private static int wifiMmsMTCount = 0;
    private static int mobileMmsMOCount = 0;
    private static int mobileMmsMTCount = 0;
    private static int cellMmsMOCount = 0;
    private static int cellMmsMTCount = 0;
    /**
     * Start times of the open Wi-Fi and mobile connection intervals. A value of -1 means no
     * interval is open, and onNetworkDisconnected adds elapsed time only when the matching value
     * is not -1.
     */
    private static long wifiStartTime = -1;
    private static long mobileStartTime = -1;
    /**
     * Unlike its siblings this start time defaults to 0. onDeregistration tests it with a check
     * for a value above 0, so both 0 and -1 mean that no Wi-Fi registration interval is open.
     */
    private static long registrationStartTime;
    /**
     * Registration start times for connection types 2, 3 and 4, which getConnectionTypeName names
     * 3G, LTE and HSPA. onDeregistration adds time for a type only when its value is above 0.
     */
    private static long registration3GStartTime = -1;
    private static long registrationLTEStartTime = -1;
    private static long registrationHSPAStartTime = -1;
    /**
     * Written only inside the synchronized startFlurrySession and stopFlurrySession, but read
     * without that lock by the upload threads and by logHandoverEvent. It is volatile so that
     * those unlocked reads see the latest write.
     */
    private static volatile boolean flurrySessionActive = false;


    /**
     * Broadcast intent carrying the new-day analytics action, wrapped in the PendingIntent below.
     */
    static Intent newDayIntent = new Intent("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS");
    /**
     * Built during class initialization, so AppContext.getContext() must already return a context
     * the first time any member of AnalyticsUtil is touched. The request code and the flags are
     * both 0.
     */
    private static final PendingIntent newDayPendingIntent = PendingIntent.getBroadcast(AppContext
            .getContext(), 0, newDayIntent, 0);


    /**
     * Runs up to three one-time device reports, each gated by its own config boolean. A flag
     * becomes true only inside the upload thread of startDeviceInfoUpload, or directly when
     * DeviceManager is absent. If the network check in uploadDeviceInfoEvent fails, the flag stays
     * false and a later call tries that report again.
     */
    public static void uploadDeviceInfoOnce() {
        // The message-database report also needs AppLibRegistry to enable the format check. With
        // the check off, this report is skipped on every call and its flag is never set.
        if (!Engine.initPlugins().getConfig().getBoolean("UPLOADED_DEVICEINFO_MSDB",
                ConfigDefaults.uploadedDeviceInfoMsdb) && AppLibRegistry.getAppInstance().isMessageDbFormatCheckEnabled()) {
            //Upload MessageDb
            final SmsColumnDumper mDeviceInfo = new SmsColumnDumper();
            // The column dump from SmsColumnDumper becomes the message text of the
            // MESSAGE_DB_FORMAT report.
            String mString = mDeviceInfo.dumpColumns();
            AppLog.logWarning(TAG, "Analytics FormatString " + mString);
            uploadDeviceInfoEvent(FailureReport.FailureType.MESSAGE_DB_FORMAT, mString);
        }

        if (!Engine.initPlugins().getConfig().getBoolean("UPLOADED_DEVICEINFO_RM",
                ConfigDefaults.uploadedDeviceInfoRm)) {
            // A null DeviceManager skips the reflection report and marks it done at once in the
            // else branch, so that report is not attempted again on such a device.
            DeviceManager deviceManager = DeviceManager.getInstance(AppContext.getContext());
            if (deviceManager != null) {

                //Upload ReflectionMethods
                String mstring = getReflectionMethods();
                // getReflectionMethods returns either a short note about the isms2 sendText method
                // or a full TelephonyManager method dump, so this string can be long.
                AppLog.logWarning(TAG, "Analytics Reflections " + mstring);
                uploadDeviceInfoEvent(FailureReport.FailureType.REFLECTION_METHOD, mstring);

            } else
            //not dual sim, update configstore
            {
                AppLog.logWarning(TAG, "Analytics Reflections. Device is not a dual sim phone. ");
                // Writing the flag here means the next uploadDeviceInfoOnce call skips this whole
                // block without asking DeviceManager again.
                Engine.initPlugins().getConfig().putBoolean("UPLOADED_DEVICEINFO_RM", true);
            }
        }

        if (!Engine.initPlugins().getConfig().getBoolean("UPLOADED_DEVICEINFO_NS",
                ConfigDefaults.uploadedDeviceInfoNs)) {
            // getNativeSupport gives two booleans joined by a comma, for example "true,false".
            String mString = getNativeSupport();
            AppLog.logWarning(TAG, "Analytics NativeSupport " + mString);
            uploadDeviceInfoEvent(FailureReport.FailureType.NATIVE_SUPPORT, mString);
        }
    }

    /**
     * Uses the same network gate as uploadRegEvent, uploadCallEvent, uploadConfCallEvent and
     * uploadTerminateAppEvent. When the gate fails, nothing is queued and the caller gets no
     * signal.
     */
    public static void uploadDeviceInfoEvent(FailureReport.FailureType type, String msg) {

        AppLog.logDebug(TAG, "DeviceInfo: Enter uploadDeviceInfoEvent");

        WifiManager wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
        // Java binds && tighter than ||, so this reads (Wi-Fi available and Wi-Fi calling over
        // cellular enabled) or Wi-Fi radio enabled. With the radio on, the upload starts whatever
        // the first two checks return.
        if (NetworkUtils.isWifiAvailable() && FeaturesUtil.isWiFiCallingEnabledOverCellular() || wifiManager.isWifiEnabled()){
            startDeviceInfoUpload(type, msg);
        }
    }

    /**
     * Starts a new thread for each call, with no pool or queue. Every such thread shares the
     * single flurrySessionActive flag with the other upload threads.
     */
    public static void startDeviceInfoUpload(final FailureReport.FailureType type, final String msg) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                AppLog.logDebug(TAG, "DeviceInfo: Enter UploadDeviceInfoEvent");

                // A session is requested before anything else. The send further down happens only
                // if flurrySessionActive is true once this returns.
                startFlurrySession();

                // Types are matched by their enum name. A type other than these five sets no
                // config flag but still goes on to the report step below.
                if (type.toString().equals("BROADCAST_INTENT_FAILURE")) {
                    AppLog.logDebug(TAG, "DeviceInfo: Upload Event Type Broadcast Intenet Failure");
                    // Each flag is written before flurrySessionActive is checked, so a report type
                    // counts as done even when no session could be started and nothing was sent.
                    Engine.initPlugins().getConfig().putBoolean("UPLOADED_DEVICEINFO_BIF", true);
                } else if (type.toString().equals("MESSAGE_DB_FORMAT")) {
                    AppLog.logDebug(TAG, "DeviceInfo: Upload Event Type Message-Db Format");
                    Engine.initPlugins().getConfig().putBoolean("UPLOADED_DEVICEINFO_MSDB", true);
                } else if (type.toString().equals("REFLECTION_METHOD")) {
                    AppLog.logDebug(TAG, "DeviceInfo: Upload Event Type Reflectin Method");
                    Engine.initPlugins().getConfig().putBoolean("UPLOADED_DEVICEINFO_RM", true);
                } else if (type.toString().equals("DUAL_SIM_OUTGOING_CALL_INTENT")) {
                    AppLog.logDebug(TAG, "DeviceInfo: Upload Event Type Dual Sim Outgoing Call Intent");
                    Engine.initPlugins().getConfig().putBoolean("UPLOADED_DEVICEINFO_DSOC", true);
                } else if (type.toString().equals("NATIVE_SUPPORT")) {
                    AppLog.logDebug(TAG, "DeviceInfo: Upload Event Type Native Support");
                    Engine.initPlugins().getConfig().putBoolean("UPLOADED_DEVICEINFO_NS", true);
                }

                String eventType = type.toString();

                if (flurrySessionActive) {
                    String sdkVersion = String.valueOf(TelephonyUtils.getSdkInt());
                    String appVersion = TelephonyUtils.getAppVersionName();
                    String msisdn = getMsisdn();
                    // Joins six comma-separated parts: SDK level, manufacturer and model, the
                    // getMsisdn value, the app version name, the AppContext version name, and the
                    // echo-canceller flag.
                    String info = sdkVersion + "," + TelephonyUtils.getDeviceManufacturerModel() + "," + msisdn + "," +
                            appVersion + "," + AppContext.getVersionName() + "," +
                            String.valueOf(TelephonyUtils.isEchoCancelerAvailable());

                    FailureReport report = new FailureReport(info, eventType, msg);
                    // The session is stopped only on this branch, right after the report is
                    // logged.
                    logDeviceInfoEvent(report);
                    stopFlurrySession();
                }
            }

        }).start();
    }

    /**
     * Maps the report's reason, details and source fields to the keys "in", "ty" and "pl", and
     * passes them to FlurryAgent.a under "DeviceInfo-10-" plus the operator id. Its only caller
     * runs it while flurrySessionActive is true.
     */
    private static void logDeviceInfoEvent(FailureReport failureReport) {
        AppLog.logDebug(TAG, "DeviceInfo: Enter logDeviceInfoEvent");

        final Map<String, String> eventDeviceInfo = new HashMap<>();

        String operatorId = Activation.getOperatorId();
        // The API key feeds only the exit log line.
        String apiKey = AppContext.getFlurryApiKey();

        eventDeviceInfo.put("in", failureReport.reason);
        eventDeviceInfo.put("ty", failureReport.details);
        eventDeviceInfo.put("pl", failureReport.source);
        FlurryAgent.a(true);
        FlurryAgent.a(AppLog.levelAll);
        FlurryAgent.a("DeviceInfo-10-" + operatorId, eventDeviceInfo);
        // Echoes every key and value to the debug log so the sent parameters can be checked.
        printEventParams(eventDeviceInfo, "DeviceInfo");
        AppLog.logDebug(TAG, "DeviceInfo: Exit logDeviceInfoEvent 10-" + operatorId + "---" + apiKey);
    }

    //Registration
    public static long onRegistrationEvent(RegistrationModel.RegistrationStatus status, Boolean roamingStatus, int i2gStatus, int connectionType)
            throws EngineException {
        // Opens a registration row whose _id and start_tm are both the NumberUtils.now() value
        // returned, which the caller later passes to onDeRegistrationEvent. If any RUNNING row
        // exists, the EngineException thrown below is caught in this same method. beginTime is
        // still 0 at that point, so the method returns 0 and inserts nothing; a null cursor also
        // returns 0.
        AppLog.logDebug(TAG, "Registration: Enter onRegistrationEvent status = " + status);
        Cursor cursor = null;
        long beginTime = 0;
        try {
            String selection = "status = ?";
            String[] selectionArgs = new String[]{""
                    + RegistrationModel.RegistrationStatus.RUNNING.toString()};
            // Reads the AppContext.context field directly, where the other methods call
            // getContext().
            cursor = AppContext.context.getContentResolver()
                    .query(RegistrationTracker.contentUri, null, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    AppLog.logDebug(TAG, "Registration: On Create Exception ");
                    throw new EngineException("Registration: Can't have multiple RegEvents with Status = RUNNING");
                }
                // The timestamp doubles as the primary key, so two events created with the same
                // NumberUtils.now() value would share an _id.
                beginTime = NumberUtils.now();
                ContentValues values = new ContentValues();
                values.put("info", getDeviceInfo());
                values.put("start_tm", beginTime);
                values.put("roaming_status", String.valueOf(roamingStatus));
                values.put("status", status.toString());
                // Stored as the readable name from getConnectionTypeName, for example 3 becomes
                // "LTE". Values outside 0 to 5 are stored as an empty string.
                values.put("connection_type", getConnectionTypeName(connectionType));
                values.put("wifi_id", TelephonyUtils.getCachedInfoOrEmpty());
                values.put("mac_id", TelephonyUtils.getWifiBssid(AppContext.context));
                String pani = NgnRegistrationSession.lastPaniHeader;
                // Semicolons in the header value become '|', so "a;b" is stored as "a|b". A null
                // header stays null and is stored as such.
                if (pani != null) pani = pani.replace(";", "|");
                values.put("device_location", pani);
                values.put("_id", beginTime);

                Uri item = AppContext.getContext().getContentResolver()
                        .insert(RegistrationTracker.contentUri, values);
                // If insert returns null or a segment that does not parse as an int, the catch
                // below takes the exception. beginTime has already been set, so the caller still
                // gets the id of a row that may exist.
                int eventId = Integer.parseInt(item.getLastPathSegment());
                AppLog.logDebug(TAG, "Registration: Event Created Successfully. id --->" + eventId + "--->" + beginTime);
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Registration: CursorClose Catch " + e.toString());
        } finally {
            if (cursor != null) {
                AppLog.logDebug(TAG, "Registration: CursorClose");
                cursor.close();
            }
        }

        return beginTime;
    }

    /**
     * Records a finished failed attempt in one step: start_tm and end_tm both hold the same now
     * value, the cause is stored, and the row is uploaded at once. When a RUNNING row exists, the
     * thrown EngineException is caught below and nothing is recorded. Holds the class lock, which
     * startFlurrySession, stopFlurrySession, onDeRegistrationEvent, onStartUp and
     * onWiFiEstablished also take.
     */
    public synchronized static void onRegistrationFailed(RegistrationModel.RegistrationStatus status, Boolean roamingStatus, int i2gStatus, int connectionType, String cause)
            throws EngineException {
        AppLog.logDebug(TAG, "Registration: Enter onRegistrationFailed status = " + status + " cause = " + cause);
        Cursor cursor = null;
        try {
            String selection = "status = ?";
            String[] selectionArgs = new String[]{""
                    + RegistrationModel.RegistrationStatus.RUNNING.toString()};
            cursor = AppContext.getContext().getContentResolver()
                    .query(RegistrationTracker.contentUri, null, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    AppLog.logDebug(TAG, "Registration: Exception ");
                    throw new EngineException("Registration Failed");
                }
                long regEventId = NumberUtils.now();
                ContentValues values = new ContentValues();
                values.put("start_tm", regEventId);
                values.put("end_tm", regEventId);
                values.put("status", status.toString());
                values.put("event_cause", cause);
                values.put("info", getDeviceInfo());
                values.put("roaming_status", String.valueOf(roamingStatus));
                values.put("wifi_id", TelephonyUtils.getCachedInfoOrEmpty());
                values.put("mac_id", TelephonyUtils.getWifiBssid(AppContext.context));
                String pani = NgnRegistrationSession.lastPaniHeader;
                if (pani != null) pani = pani.replace(";", "|");
                values.put("device_location", pani);
                values.put("connection_type", getConnectionTypeName(connectionType));
                values.put("_id", regEventId);

                AppContext
                        .getContext()
                        .getContentResolver()
                        .insert(RegistrationTracker.contentUri, values);
                AppLog.logDebug(TAG, "Registration: Created onRegistrationFailed");
                // Passes the same now value used as _id, so the upload thread can find this row
                // again.
                uploadRegEvent(regEventId);
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Registration: onRegistrationFailed CursorClose Catch " + e.toString());
        } finally {
            if (cursor != null) {
                AppLog.logDebug(TAG, "Registration: onRegistrationFailed CursorClose");
                cursor.close();
            }
        }
    }

    /**
     * Closes the row opened by onRegistrationEvent. It looks the row up by _id, requires its
     * status to still be RUNNING, writes end_tm, the new status and the cause, and uploads only
     * when exactly one row changed. An id of 0, as returned by a refused onRegistrationEvent,
     * matches no row and only logs.
     */
    public synchronized static void onDeRegistrationEvent(long id, RegistrationModel.RegistrationStatus status, int i2gStatus, String cause) {
        AppLog.logDebug(TAG, "Registration: Enter onDeRegistrationEvent() id = " + id + " cause = " + cause);
        Cursor cursor = null;
        try {
            String selection = "_id = ?";
            String[] selectionArgs = new String[]{"" + id};
            cursor = AppContext.getContext().getContentResolver()
                    .query(RegistrationTracker.contentUri, null, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Moves to the first row; _id is unique in practice, so only that row is read.
                    cursor.moveToNext();
                    String oldRegStatus = cursor.getString(cursor
                            .getColumnIndex("status"));
                    String oldRegId = cursor.getString(cursor
                            .getColumnIndex("_id"));
                    String oldRegStartTime = cursor.getString(cursor
                            .getColumnIndex("start_tm"));

                    AppLog.logDebug(TAG, "Registration: Before Update onDeRegistrationEvent, update Status to --->"
                            + oldRegStatus + "---->" + oldRegId + "---StartTime----" + oldRegStartTime);

                    // Guards against closing a row twice. A row already marked SUCCESS, FAILURE or
                    // CRASH is left as it is and only logged.
                    if (oldRegStatus.equals(RegistrationModel.RegistrationStatus.RUNNING.toString())) {
                        long endTime = NumberUtils.now();

                        ContentValues values = new ContentValues();
                        values.put("end_tm", endTime);
                        values.put("status", status.toString());
                        values.put("event_cause", cause);

                        // Reuses the _id selection from the query, so the update targets the same
                        // row that was checked.
                        int numberOfRowsUpdated = AppContext
                                .getContext()
                                .getContentResolver()
                                .update(RegistrationTracker.contentUri, values, selection,
                                        selectionArgs);
                        AppLog.logDebug(TAG, "Registration: Updated onDeRegistrationEvent");

                        if (numberOfRowsUpdated == 1) {
                            uploadRegEvent(id);
                        }
                    } else {
                        AppLog.logDebug(TAG, "Registration: Not Updated onDeRegistrationEvent Status not Running" + oldRegStatus + "---->" + oldRegId + "----" + oldRegStartTime);
                    }

                } else {
                    AppLog.logDebug(TAG, "Registration: Updated onDeRegistrationEvent cursor is 0");
                }
            }

        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Registration: onDeRegistration CursorClose Catch " + e.toString());
        } finally {
            if (cursor != null) {
                AppLog.logDebug(TAG, "Registration: onDeRegistrationEvent CursorClose");
                cursor.close();
            }
        }
    }

    /**
     * Applies the shared network gate, then starts the upload thread. When the gate fails, the row
     * stays in the table, and handleRegistrationOnWiFiEstablished can pick it up later by its
     * status.
     */
    private static void uploadRegEvent(long regEventId) {
        AppLog.logDebug(TAG, "Registration: Enter uploadRegEvent");

        WifiManager wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
        AppLog.logDebug(TAG, "Registration: Enter uploadRegEvent, is WiFiEnabled status : " + wifiManager.isWifiEnabled());

        boolean vowifiAvailable = (NetworkUtils.isWifiAvailable() && FeaturesUtil
                .isWiFiCallingEnabledOverCellular() || wifiManager
                .isWifiEnabled());
        if (vowifiAvailable) {
            startRegistrationEventUpload(regEventId);
        }
    }

    /**
     * Uploads and deletes one registration row on a new thread. If no Flurry session can be
     * started, a positive id is deleted unsent, so that event is dropped rather than kept for
     * another try.
     */
    private static void startRegistrationEventUpload(final long regEventId) {

        AppLog.logDebug(TAG, "Registration: Enter UploadRegistrationEvent");
        new Thread(new Runnable() {
            @Override
            public void run() {
                startFlurrySession();
                AppLog.logDebug(TAG, "Registration: uploadRegistrationEvent id = " + regEventId);

                Cursor cursor = null;
                try {

                    if (!flurrySessionActive) {
                        if (regEventId > 0) {
                            deleteRegistrationEvent(regEventId);
                        }
                    } else {

                        String selection = "_id = ?";
                        String[] selectionArgs = new String[]{"" + regEventId};
                        cursor = AppContext.getContext().getContentResolver()
                                .query(RegistrationTracker.contentUri, null, selection, selectionArgs, null);

                        // A row deleted between queueing and this query, for example by an earlier
                        // thread for the same id, leaves the cursor empty and nothing is sent.
                        if (cursor != null && cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {

                                AppLog.logDebug(TAG, "Registration: uploadRegistrationEvent Enter While ");
                                final long beginTime = cursor.getLong(cursor
                                        .getColumnIndex("start_tm"));
                                final long endTime = cursor.getLong(cursor
                                        .getColumnIndex("end_tm"));
                                final String roamingStatus = cursor.getString(cursor
                                        .getColumnIndex("roaming_status"));
                                final String wifiId = cursor.getString(cursor
                                        .getColumnIndex("wifi_id"));
                                final String macId = cursor.getString(cursor
                                        .getColumnIndex("mac_id"));
                                final String status = cursor.getString(cursor
                                        .getColumnIndex("status"));
                                final String connectionType = cursor.getString(cursor
                                        .getColumnIndex("connection_type"));
                                final String deviceLocation = cursor.getString(cursor
                                        .getColumnIndex("device_location"));
                                // macro_strength is not written by the inserts in this class.
                                // Whatever the provider stores for it is passed on as read.
                                final int macroStrength = cursor.getInt(cursor
                                        .getColumnIndex("macro_strength"));
                                final String info = cursor.getString(cursor
                                        .getColumnIndex("info"));
                                final long eventId = cursor.getLong(cursor
                                        .getColumnIndex("_id"));
                                final String eventCause = cursor.getString(cursor.getColumnIndex("event_cause"));


                                // The constructor takes the twelve row values in this exact order.
                                // logRegEvent then reads them back through the model's own fields.
                                RegistrationModel model = new RegistrationModel(beginTime, endTime,
                                        macroStrength, roamingStatus, status, connectionType, eventId, wifiId, macId, info, deviceLocation, eventCause);
                                logRegEvent(model);
                                // The session is stopped inside the loop right after the send, so
                                // one id is expected to match one row.
                                stopFlurrySession();


                                // Deletion follows the send, so a row that reached FlurryAgent is
                                // not sent a second time by a later retry.
                                if (regEventId > 0) {
                                    deleteRegistrationEvent(regEventId);
                                }

                            }

                        }
                    }
                } catch (Exception e) {
                    AppLog.logDebug(TAG, "Registration: onDeRegistration Upload CursorClose Catch " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                AppLog.logDebug(TAG, "Registration: Return Upload  ");
            }

        }).start();
    }

    /**
     * Deletes by _id only; the count of deleted rows is logged and not returned.
     */
    private static void deleteRegistrationEvent(long regEventId) {
        AppLog.logDebug(TAG, "Registration: Enter deleteRegistrationEvent for regEventId--->" + regEventId);
        String selection = "_id = ?";
        String[] selectionArgs = new String[]{"" + regEventId};
        int numberOfRowsDeleted = AppContext.getContext().getContentResolver()
                .delete(RegistrationTracker.contentUri, selection, selectionArgs);
        AppLog.logDebug(TAG, "Registration: Exit deleteRegistrationEvent " + "number of rows Deleted " + numberOfRowsDeleted);
    }

    /**
     * Packs the model into the short keys "in", "rt", "tm", "dl", "bt", "wd" and "ec". "tm" joins
     * createdAt and updatedAt with a comma, and "wd" joins imei and token the same way. The map is
     * sent under "Registration-10-" plus the operator id.
     */
    private static void logRegEvent(RegistrationModel model) {
        final Map<String, String> eventRegistration = new HashMap<String, String>();
        String timeStart = String.valueOf(model.createdAt);
        String timeEnd = String.valueOf(model.updatedAt);
        String operatorId = Activation.getOperatorId();
        String time = timeStart + "," + timeEnd;
        String wifiDetails = model.imei + "," + model.token;

        eventRegistration.put("in", model.phoneNumber);
        eventRegistration.put("rt", String.valueOf(model.simSerial));
        eventRegistration.put("tm", time);
        eventRegistration.put("dl", model.country);
        eventRegistration.put("bt", String.valueOf(model.retryCount));
        eventRegistration.put("wd", wifiDetails);
        eventRegistration.put("ec", model.carrier);
        String apiKey = AppContext.getFlurryApiKey();
        FlurryAgent.a(true);
        FlurryAgent.a(AppLog.levelAll);
        FlurryAgent.a("Registration-10-" + operatorId, eventRegistration);
        printEventParams(eventRegistration, "Registration");
        AppLog.logDebug(TAG, "Registration: Exit logRegEvent-10-" + operatorId + "-" + apiKey);
    }

    //Handover
    public static void logHandoverEvent(HandoverModel model) {
        // Unlike the other senders, this one runs on the caller's thread. It starts a session,
        // sends only when the model is not null and the session is active, then stops the session.
        final Map<String, String> eventHandoverFlurry = new HashMap<String, String>();
        startFlurrySession();

        String operatorId = Activation.getOperatorId();
        if (model != null && flurrySessionActive) {

            // "hr" combines the model's simState and status, comma-separated.
            String type = model.simState + "," + model.status;

            eventHandoverFlurry.put("obt", model.networkType);
            eventHandoverFlurry.put("tbt", model.operator);
            eventHandoverFlurry.put("tm", model.deviceId);
            eventHandoverFlurry.put("qs", model.location);
            eventHandoverFlurry.put("in", model.identifiers);
            eventHandoverFlurry.put("wd", model.wifiDetails);
            eventHandoverFlurry.put("rt", model.roaming);
            eventHandoverFlurry.put("fs", model.failureReason);
            eventHandoverFlurry.put("hr", type);
            eventHandoverFlurry.put("ci", model.sessionId);

            String apiKey = AppContext.getFlurryApiKey();
            FlurryAgent.a(true);
            FlurryAgent.a(AppLog.levelAll);
            FlurryAgent.a("Handover-10-" + operatorId, eventHandoverFlurry);
            printEventParams(eventHandoverFlurry, "Handover");
            AppLog.logDebug(TAG, "Handover: Exit logHOEvent-10-" + operatorId + "-" + apiKey);
            stopFlurrySession();
        }

    }

    /**
     * Prefixes the string "9" to the subscriber value for slot 0. A null value from
     * getSubscriberId2 yields the text "9null", because Java string concatenation renders null
     * that way.
     */
    public static String getMsisdn() {
        TelephonyWrapper telephonyWrapper = TelephonyWrapper.getInstance(AppContext.getContext());
        String msisdn = "9" + telephonyWrapper.getSubscriberId2(0);
        return msisdn;
    }

    //Call
    public static long onCallStarted(AnalyticsRecord.EventType callDirectionType, Boolean roamingStatus, int connectionType, int cellular_rssi) {
        // Inserts an open call row with no endCause and returns its _id, the NumberUtils.now()
        // value used for start_tm. The caller must keep this id for onCallEnd, onCallHoldStatus
        // and onCallHandOverFailed. Unlike registration, there is no check for other open rows, so
        // calls can overlap.
        AppLog.logDebug(TAG, "Call: Enter onCallStarted");
        long beginTime = NumberUtils.now();
        ContentValues values = new ContentValues();

        String sdkv = String.valueOf(TelephonyUtils.getSdkInt());
        String msisdn = getMsisdn();
        // Builds the same four-field string that getDeviceInfo returns, inline here.
        values.put("info", sdkv + "," + TelephonyUtils.getDeviceManufacturerModel() + "," + msisdn + "," +
                TelephonyUtils.getAppVersionName());
        values.put("start_tm", beginTime);
        values.put("roaming_status", String.valueOf(roamingStatus));
        values.put("connection_type", getConnectionTypeName(connectionType));
        values.put("wifi_id", TelephonyUtils.getCachedInfoOrEmpty());
        values.put("mac_id", TelephonyUtils.getWifiBssid(AppContext.context));
        // Every call starts un-held. onCallHoldStatus changes this later to "true" or "false"
        // text.
        values.put("hold_status", "false");
        // Call rows take their location from NgnAVSession, whereas registration rows use
        // NgnRegistrationSession.lastPaniHeader.
        String pani = NgnAVSession.paniHeaderValue;
        if (pani != null) pani = pani.replace(";", "|");
        values.put("device_location", pani);
        values.put("callType", String.valueOf(callDirectionType));
        // The RSSI is stored as an integer column, while the other analytics values in this row
        // are strings.
        values.put("cellular_rssi", cellular_rssi);
        values.put("_id", beginTime);

        AppContext.getContext().getContentResolver().insert(CallsAnalyticsTracker.contentUri, values);
        AppLog.logDebug(TAG, "Call: Call Event Created Successfully returned Id--->" + beginTime);

        return beginTime;
    }

    //Conf-Call
    public static void onConfCallLegAdded(AnalyticsRecord.EventType callDirectionType, long wifiCallEventId, long beginTime, String confId,
                                          String calledNumber, Boolean roamingStatus, int connectionType, int cellular_rssi) {

        // Inserts one conference leg row. The caller chooses its _id and start time, unlike
        // onCallStarted, which uses now. Legs are closed later either by number in
        // onConfCallRemoved or by conf_id in onConfCallEnd, so two legs with the same
        // wifiCallEventId would clash on _id.
        AppLog.logDebug(TAG, "ConfCall: Enter onConfCallLegAdded wifiCallEventId: " + wifiCallEventId + " startTime: " + beginTime + " confId: " + confId +
                " number: " + calledNumber + " callType: " + callDirectionType);

        ContentValues values = new ContentValues();

        values.put("_id", wifiCallEventId);
        values.put("start_tm", beginTime);
        values.put("conf_id", confId);
        values.put("number", calledNumber);
        values.put("callType", String.valueOf(callDirectionType));


        String sdkv = String.valueOf(TelephonyUtils.getSdkInt());
        String msisdn = getMsisdn();
        values.put("info", sdkv + "," + TelephonyUtils.getDeviceManufacturerModel() + "," + msisdn + "," +
                TelephonyUtils.getAppVersionName());
        values.put("roaming_status", String.valueOf(roamingStatus));
        values.put("connection_type", getConnectionTypeName(connectionType));
        values.put("wifi_id", TelephonyUtils.getCachedInfoOrEmpty());
        values.put("mac_id", TelephonyUtils.getWifiBssid(AppContext.context));
        values.put("hold_status", "false");
        String pani = NgnAVSession.paniHeaderValue;
        if (pani != null) pani = pani.replace(";", "|");
        values.put("device_location", pani);
        values.put("cellular_rssi", cellular_rssi);


        AppContext.getContext().getContentResolver()
                .insert(ConfCallTracker.contentUri, values);

        AppLog.logDebug(TAG, "ConfCall: onConfCallLegAdded exit");

    }

    /**
     * Records a call that never connected: start_tm and end_tm hold the same now value, loss and
     * jitter are -1, and endCause is set at once, so onCallEnd would refuse this row. The row is
     * uploaded immediately.
     */
    public static void onCallFailed(String endReason, int regType, AnalyticsRecord.EventType callType) {
        AppLog.logDebug(TAG, "Call: Enter onCallFailed endCause = " + endReason + " CallType = " + callType.toString());
        long beginTime = NumberUtils.now();
        ContentValues values = new ContentValues();


        String sdkv = String.valueOf(TelephonyUtils.getSdkInt());
        String msisdn = getMsisdn();
        values.put("info", sdkv + "," + TelephonyUtils.getDeviceManufacturerModel() + "," + msisdn + "," +
                TelephonyUtils.getAppVersionName());
        values.put("start_tm", beginTime);
        values.put("end_tm", beginTime);
        // Roaming is fixed to "false" here because this method takes no roaming argument.
        values.put("roaming_status", "false");
        values.put("connection_type", getConnectionTypeName(regType));
        values.put("wifi_id", TelephonyUtils.getCachedInfoOrEmpty());
        values.put("mac_id", TelephonyUtils.getWifiBssid(AppContext.context));
        values.put("hold_status", "false");
        String pani = NgnAVSession.paniHeaderValue;
        if (pani != null) pani = pani.replace(";", "|");
        values.put("device_location", pani);

        // Only the THREE_WC type is kept as it is, compared case-insensitively by name. Any other
        // type, MT included, is stored as "MO".
        if (callType.toString().equalsIgnoreCase("THREE_WC")) {
            values.put("callType", "THREE_WC");
        } else {
            values.put("callType", "MO");
        }

        // Both values parse to the integer -1, which marks that no media statistics exist for a
        // failed call.
        values.put("packetLossPercentage", Integer.parseInt("-1"));
        values.put("avgJitter", Integer.parseInt("-1"));
        values.put("endCause", endReason);
        values.put("_id", beginTime);

        AppContext.getContext().getContentResolver().insert(CallsAnalyticsTracker.contentUri, values);
        AppLog.logDebug(TAG, "Call: Created onCallFailed id = " + beginTime);

        uploadCallEvent(beginTime);
    }

    /**
     * Stores the restart text and the cause's enum name under a now-based _id, then sends it
     * through the usual gate and thread. The cause must not be null, since toString is called on
     * it in the log line.
     */
    public static void onTerminateApp(String restart, EngineError.EngineErrorType terminateCause) {
        AppLog.logDebug(TAG, "Enter onTerminateApp restart = " + restart + " terminateCause = " + terminateCause.toString());
        long beginTime = NumberUtils.now();
        ContentValues values = new ContentValues();

        values.put("restart_status", restart);
        values.put("cause", terminateCause.toString());

        values.put("_id", beginTime);

        AppContext.getContext().getContentResolver()
                .insert(TerminateAppTracker.contentUri, values);
        AppLog.logDebug(TAG, "Created onTerminateApp id = " + beginTime);

        uploadTerminateAppEvent(beginTime);
    }

    public static void onCallEnd(long id, String endReason, int percentageLoss, int avgJitter,
                                 CallDirection callDirection, int i2gStatus) throws RegistrationException {

        // A missing row or an endCause that is already set raises RegistrationException, but the catch
        // below takes it. The method then only logs and returns, and callers never see the
        // declared exception.
        AppLog.logDebug(TAG, "Call: Enter onCallEnd() for CallEventId --->" + id);
        // The end time is taken before the lookup, so query time does not count toward the call's
        // length.
        long endTime = NumberUtils.now();

        Cursor cursor = null;
        try {
            String selection = "_id = ?";
            String[] selectionArgs = new String[]{id + ""};
            cursor = AppContext.getContext().getContentResolver().query(
                    CallsAnalyticsTracker.contentUri, null, selection, selectionArgs, null);
            if (cursor != null) {
                // With an empty cursor the RegistrationException goes to the local catch. A null
                // cursor skips the whole block silently.
                if (cursor.getCount() <= 0) {
                    AppLog.logDebug(TAG, "Call: CallEnd cursor is 0");
                    throw new RegistrationException("Can't find row with given id");
                }

                cursor.moveToNext();
                String callEndCause = cursor.getString(cursor
                        .getColumnIndex("endCause"));
                String callId = cursor.getString(cursor
                        .getColumnIndex("_id"));
                String handOverAttempts = cursor.getString(cursor
                        .getColumnIndex("handlOverAttempts"));
                String startTime = cursor.getString(cursor
                        .getColumnIndex("start_tm"));

                // A non-null endCause means the row was already closed by onCallEnd, by
                // onCallFailed or by the ABNORMAL marking at startup, so a second close is
                // refused.
                if (callEndCause != null) {

                    AppLog.logDebug(TAG, "Call: Exception ");
                    throw new RegistrationException("Can't have endCause , that implies call is already ended");

                } else {

                    AppLog.logDebug(TAG, "Call: Call End endCause = " + endReason + "----Received-WiFiCallid = " + callId + "----ReceivedStartTime = " + startTime
                            + "---ReceivedHandOverAttempts " + handOverAttempts + "----endTime = " + endTime + "---ReceivedAvgJitter = " + avgJitter
                            + "---ReceivedAvgLatency = " + "---ReceivedPercentageLoss = " + percentageLoss);

                    ContentValues values = new ContentValues();
                    values.put("end_tm", endTime);
                    // Loss and jitter are stored as text here, while onCallFailed stores them as
                    // integers. The upload reads both back with getInt.
                    values.put("packetLossPercentage", String.valueOf(percentageLoss));
                    values.put("avgJitter", String.valueOf(avgJitter));
                    values.put("endCause", endReason);

                    int callHOCount = 0;
                    // A null endReason throws a NullPointerException here, and the catch below
                    // swallows it without updating the row.
                    if (endReason.equals("HANDOVER")) {
                        AppLog.logDebug(TAG, "Call: End Cause is HandOver");
                        if (handOverAttempts != null) {
                            int retrivedHocount = Integer.parseInt(handOverAttempts);
                            AppLog.logDebug(TAG, "Call: Retrieved HandOver Count Value " + retrivedHocount);
                            // Adds one to the count that onCallHandOverFailed built up. For
                            // example, a stored "2" with endReason "HANDOVER" is saved as "3", and
                            // with no stored value it is saved as "1".
                            callHOCount = retrivedHocount + 1;
                        } else {
                            callHOCount = 1;
                        }
                        AppLog.logDebug(TAG, "Call: Saved HandOver Count Value " + callHOCount);
                    } else {
                        AppLog.logDebug(TAG, "Call: EndCause " + endReason);
                    }

                    // For any endReason other than "HANDOVER" this writes "0". For example, a
                    // stored "2" followed by a "NORMAL" end is saved as "0".
                    values.put("handlOverAttempts", String.valueOf(callHOCount));
                    AppLog.logDebug(TAG, "Call: Before Updated onCallEnd");

                    String where = "_id = ?";
                    String whereArgs[] = new String[]{"" + id};
                    int numberOfRowsUpdated = AppContext.getContext().getContentResolver()
                            .update(CallsAnalyticsTracker.contentUri, values, where, whereArgs);

                    AppLog.logDebug(TAG, "Call: Updated onCallEnd");

                    // Uploads only when exactly one row changed, so a failed or repeated update
                    // sends nothing.
                    if (numberOfRowsUpdated == 1) {
                        uploadCallEvent(id);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Call: onCallEnd CursorClose Catch " + e.toString());
        } finally {
            if (cursor != null) {
                AppLog.logDebug(TAG, "Call: onCallEnd CursorClose");
                cursor.close();
            }
        }
    }

    public static void onConfCallRemoved(String endReason, String number, int percentageLoss, int avgJitter, int i2gStatus) throws RegistrationException {

        // Closes every conference leg with the given number, whichever conference it belongs to.
        // Each leg is updated, uploaded, and then reported to NativeService.logCallEvent with its
        // own duration.
        AppLog.logDebug(TAG, "ConfCall: Enter onConfCallRemoved for number --->" + number);
        long endTime = NumberUtils.now();

        Cursor cursor = null;
        try {
            String selection = "number = ?";
            String[] selectionArgs = new String[]{number};
            cursor = AppContext.getContext().getContentResolver().query(
                    ConfCallTracker.contentUri, null, selection, selectionArgs, null);
            if (cursor != null) {
                // Zero matching rows throw to the local catch, so an unknown number is only
                // logged.
                if (cursor.getCount() <= 0) {
                    AppLog.logDebug(TAG, "Call: CallEnd cursor is 0");
                    throw new RegistrationException("Can't find row with given id");
                }

                AppLog.logWarning(TAG, "ConfCall: Enter onConfCallRemoved cursor.getCount() --->" + cursor.getCount());

                while (cursor.moveToNext()) {
                    String callEndCause = cursor.getString(cursor
                            .getColumnIndex("endCause"));
                    long callEventId = cursor.getLong(cursor
                            .getColumnIndex("_id"));
                    long startTime = cursor.getLong(cursor
                            .getColumnIndex("start_tm"));
                    String callType = cursor.getString(cursor
                            .getColumnIndex("callType"));

                    // A leg that already has an endCause throws from inside the loop. The catch
                    // then ends the loop, and legs not yet visited stay open.
                    if (callEndCause != null) {

                        AppLog.logDebug(TAG, "Call: Exception ");
                        throw new RegistrationException("Can't have endCause , that implies call is already ended");

                    } else {

                        AppLog.logDebug(TAG, "Call: Call End endCause = " + endReason.toString() + "----endTime = " + endTime + " callType: " + callType);

                        ContentValues values = new ContentValues();
                        values.put("end_tm", endTime);
                        values.put("packetLossPercentage", String.valueOf(percentageLoss));
                        values.put("avgJitter", String.valueOf(avgJitter));
                        // endReason is dereferenced here and in the log line above, so a null
                        // reason throws to the catch before any update.
                        values.put("endCause", endReason.toString());

                        int callHOCount = 0;
                        // Conference legs always record zero handover attempts.
                        values.put("handlOverAttempts", String.valueOf(callHOCount));
                        AppLog.logDebug(TAG, "Call: Before Updated onCallEnd");

                        String where = "_id = ?";
                        String whereArgs[] = new String[]{callEventId + ""};
                        int numberOfRowsUpdated = AppContext.getContext().getContentResolver()
                                .update(ConfCallTracker.contentUri, values, where, whereArgs);

                        AppLog.logDebug(TAG, "Call: Updated onConfCallRemoved numberOfRowsUpdated" + numberOfRowsUpdated);
                        if (numberOfRowsUpdated == 1) {
                            uploadConfCallEvent(callEventId);
                        }

                        // Duration is the end time minus the leg's stored start. For example, a
                        // start of 1000 and an end of 61000 give 60000.
                        long duration = endTime - startTime;
                        boolean isWifiCall = false;
                        // The flag passed to logCallEvent is true only when the leg's callType is
                        // exactly "MT". MO and THREE_WC legs pass false.
                        if (callType.equals("MT")) {
                            isWifiCall = true;
                        }
                        NativeService.logCallEvent(duration, 4, number, isWifiCall, 2);

                    }
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Call: onCallEnd CursorClose Catch " + e.toString());
        } finally {
            if (cursor != null) {
                AppLog.logDebug(TAG, "Call: onCallEnd CursorClose");
                cursor.close();
            }
        }
    }

    public static void onConfCallEnd(String endReason, String confId, int percentageLoss, int avgJitter, int i2gStatus) throws RegistrationException {

        // Closes all legs sharing one conference id, using the same per-leg steps as
        // onConfCallRemoved. An unknown conf id only logs here instead of throwing.
        AppLog.logDebug(TAG, "ConfCall: Enter onConfCallEnd for confId --->" + confId);
        long endTime = NumberUtils.now();

        Cursor cursor = null;
        try {
            String selection = "conf_id = ?";
            String[] selectionArgs = new String[]{"" + confId};
            cursor = AppContext.getContext().getContentResolver().query(
                    ConfCallTracker.contentUri, null, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {

                    AppLog.logDebug(TAG, "ConfCall: Enter onConfCallEnd cursor.getCount() --->" + cursor.getCount());

                    while (cursor.moveToNext()) {
                        String no = cursor.getString(cursor
                                .getColumnIndex("number"));
                        String callEndCause = cursor.getString(cursor
                                .getColumnIndex("endCause"));
                        long callEventId = cursor.getLong(cursor
                                .getColumnIndex("_id"));
                        long startTime = cursor.getLong(cursor
                                .getColumnIndex("start_tm"));
                        String callType = cursor.getString(cursor
                                .getColumnIndex("callType"));
                        // A leg already closed by onConfCallRemoved throws from inside the loop.
                        // The catch ends the loop, so legs after it in cursor order stay open.
                        if (callEndCause != null) {

                            AppLog.logDebug(TAG, "Call: Exception ");
                            throw new RegistrationException("Can't have endCause , that implies call is already ended");

                        } else {

                            AppLog.logDebug(TAG, "Call: Call End endCause = " + endReason.toString() + "----endTime = " + endTime + " callType: " + callType +
                                    " startTime: " + startTime + " callEventId: " + callEventId + " number: " + no);

                            ContentValues values = new ContentValues();
                            values.put("end_tm", endTime);
                            values.put("packetLossPercentage", String.valueOf(percentageLoss));
                            values.put("avgJitter", String.valueOf(avgJitter));
                            values.put("endCause", endReason.toString());

                            int callHOCount = 0;
                            values.put("handlOverAttempts", String.valueOf(callHOCount));
                            AppLog.logDebug(TAG, "Call: Before Updated onConfCallEnd");

                            String where = "_id = ?";
                            String whereArgs[] = new String[]{callEventId + ""};
                            int numberOfRowsUpdated = AppContext.getContext().getContentResolver()
                                    .update(ConfCallTracker.contentUri, values, where, whereArgs);

                            AppLog.logDebug(TAG, "Call: Updated onConfCallEnd numberOfRowsUpdated" + numberOfRowsUpdated);
                            if (numberOfRowsUpdated == 1) {
                                uploadConfCallEvent(callEventId);
                            }

                            // Same start-to-end duration as in onConfCallRemoved, but the number
                            // passed on comes from the row rather than from an argument.
                            long duration = endTime - startTime;
                            boolean isWifiCall = false;
                            if (callType.equals("MT")) {
                                isWifiCall = true;
                            }
                            NativeService.logCallEvent(duration, 4, no, isWifiCall, 2);
                        }
                    }
                } else {
                    AppLog.logDebug(TAG, "Call: onConfCallEnd cursor is 0");
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Call: onConfCallEnd CursorClose Catch " + e.toString());
        } finally {
            if (cursor != null) {
                AppLog.logDebug(TAG, "Call: onConfCallEnd CursorClose");
                cursor.close();
            }
        }
    }

    /**
     * Overwrites hold_status with "true" or "false" for the call row with this id. A missing row
     * is skipped silently, so the declared exception is not raised by this body.
     */
    public static void onCallHoldStatus(long id, boolean callHoldStatus) throws RegistrationException {
        Cursor cursor = null;
        try {
            String selection = "_id = ?";
            String[] selectionArgs = new String[]{id + ""};
            cursor = AppContext.getContext().getContentResolver().query(
                    CallsAnalyticsTracker.contentUri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {

                // Moving the cursor is not needed for the update below, which filters on _id by
                // itself.
                cursor.moveToNext();
                ContentValues values = new ContentValues();
                values.put("hold_status", String.valueOf(callHoldStatus));
                AppLog.logDebug(TAG, "Call: Updated onCallHoldStatus " + id);

                String where = "_id = ?";
                String whereArgs[] = new String[]{id + ""};
                AppContext.getContext().getContentResolver().update(
                        CallsAnalyticsTracker.contentUri, values, where, whereArgs);

            }
        } catch (Exception e) {
            AppLog.logDebug(TAG, "Call: onCallHold CursorClose Catch " + e.getMessage());
        } finally {
            if (cursor != null) {

                cursor.close();
            }
        }
    }

    /**
     * Counts a failed handover attempt on an open call row. A stored count is raised by one, for
     * example "3" becomes "4", and a null count becomes "1". A missing row or a non-numeric count
     * ends in the local catch without an update.
     */
    public static void onCallHandOverFailed(long id) throws RegistrationException {
        Cursor cursor = null;
        try {
            String selection = "_id = ?";
            String[] selectionArgs = new String[]{id + ""};
            cursor = AppContext.getContext().getContentResolver().query(
                    CallsAnalyticsTracker.contentUri, null, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.getCount() <= 0) {
                    AppLog.logDebug(TAG, "Call: onCallHandOverFailed cursor is 0");
                    throw new RegistrationException("Can't have endCause, that implies call is already ended");
                }
                cursor.moveToNext();
                String handOverAttempts = cursor.getString(cursor
                        .getColumnIndex("handlOverAttempts"));
                AppLog.logDebug(TAG, "Call: onCallHandOverFailed  existing handover attempts = "
                        + handOverAttempts);
                // The two branches differ only in the value written; both update by _id.
                if (handOverAttempts != null) {
                    int handOverCount = Integer.parseInt(handOverAttempts);
                    ContentValues values = new ContentValues();
                    values.put("handlOverAttempts",
                            String.valueOf(handOverCount + 1));
                    AppLog.logDebug(TAG, "Call: Updated onCallHandOverFailed");

                    String where = "_id = ?";
                    String whereArgs[] = new String[]{id + ""};
                    AppContext.getContext().getContentResolver()
                            .update(CallsAnalyticsTracker.contentUri, values, where, whereArgs);
                } else {
                    ContentValues values = new ContentValues();
                    values.put("handlOverAttempts",
                            String.valueOf(1));
                    AppLog.logDebug(TAG, "Call: Updated onCallHandOverFailed");

                    String where = "_id = ?";
                    String whereArgs[] = new String[]{id + ""};
                    AppContext.getContext().getContentResolver()
                            .update(CallsAnalyticsTracker.contentUri, values, where, whereArgs);
                }

            }

        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Call: onCallHandOverFailed CursorClose Catch " + e.toString());
        } finally {
            if (cursor != null) {
                AppLog.logDebug(TAG, "Call: onCallHandOverFailed CursorClose");
                cursor.close();
            }
        }
    }

    /**
     * Applies the shared network gate before starting the upload thread. When the gate fails, the
     * row stays, and handleWiFiCallingOnWiFiEstablished can retry it once its endCause matches one
     * of the prefixes it looks for.
     */
    private static void uploadCallEvent(long callEventId) {
        AppLog.logDebug(TAG, "Call: Enter uploadCallEvent");

        WifiManager wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);

        boolean vowifiAvailable = (NetworkUtils.isWifiAvailable() && FeaturesUtil
                .isWiFiCallingEnabledOverCellular() || wifiManager
                .isWifiEnabled());
        if (vowifiAvailable) {
            startCallEventUpload(callEventId);
        }
    }

    /**
     * Same gate as uploadCallEvent, but for rows in the conference table.
     */
    private static void uploadConfCallEvent(long id) {
        AppLog.logDebug(TAG, "ConfCall: Enter uploadConfCallEvent : " + id);

        WifiManager wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);

        boolean vowifiAvailable = (NetworkUtils.isWifiAvailable() && FeaturesUtil
                .isWiFiCallingEnabledOverCellular() || wifiManager
                .isWifiEnabled());
        if (vowifiAvailable) {
            startConfCallEventUpload(id);
        }
    }

    /**
     * Reads one call row by id, sends it through logCallEvent, deletes it and stops the session.
     * When no session can be started, the row is deleted unsent.
     */
    private static void startCallEventUpload(final long callEventId) {

        AppLog.logDebug(TAG, "Call: Enter UploadCallEvent ");
        new Thread(new Runnable() {
            @Override
            public void run() {
                startFlurrySession();
                AppLog.logDebug(TAG, "Call: UploadCallEvent id = " + callEventId);

                Cursor cursor = null;
                try {

                    if (!flurrySessionActive) {
                        deleteCallEvent(callEventId);
                    } else {


                        String selection = "_id = ?";
                        String[] selectionArgs = new String[]{"" + callEventId};

                        cursor = AppContext.getContext().getContentResolver()
                                .query(CallsAnalyticsTracker.contentUri, null, selection, selectionArgs, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {

                                AppLog.logDebug(TAG, "Call: UploadCallEvent doInBackground Enter While ");
                                final String info = cursor.getString(cursor
                                        .getColumnIndex("info"));
                                final long beginTime = cursor.getLong(cursor
                                        .getColumnIndex("start_tm"));
                                final long endTime = cursor.getLong(cursor
                                        .getColumnIndex("end_tm"));
                                final int avgJitter = cursor.getInt(cursor
                                        .getColumnIndex("avgJitter"));
                                final int packetLossPercentage = cursor.getInt(cursor
                                        .getColumnIndex("packetLossPercentage"));
                                final int handoverAttempts = cursor.getInt(cursor
                                        .getColumnIndex("handlOverAttempts"));
                                final int cellular_rssi = cursor.getInt(cursor
                                        .getColumnIndex("cellular_rssi"));
                                final String endCause = cursor.getString(cursor
                                        .getColumnIndex("endCause"));
                                final String connectionType = cursor.getString(cursor
                                        .getColumnIndex("connection_type"));
                                final String wifiId = cursor.getString(cursor
                                        .getColumnIndex("wifi_id"));
                                final String macId = cursor.getString(cursor
                                        .getColumnIndex("mac_id"));

                                final String holdStatus = cursor.getString(cursor
                                        .getColumnIndex("hold_status"));
                                final String roamingStatus = cursor.getString(cursor
                                        .getColumnIndex("roaming_status"));
                                final String callType = cursor.getString(cursor
                                        .getColumnIndex("callType"));
                                final String deviceLocation = cursor.getString(cursor
                                        .getColumnIndex("device_location"));
                                final long eventId = cursor.getLong(cursor
                                        .getColumnIndex("_id"));

                                // Plain calls pass "" for the last two constructor arguments,
                                // where conference uploads pass the conf id and the called number.
                                AnalyticsRecord model = new AnalyticsRecord(info, beginTime, endTime,
                                        packetLossPercentage, avgJitter, handoverAttempts, endCause, eventId,
                                        callType, connectionType, wifiId, macId, deviceLocation, holdStatus, roamingStatus, cellular_rssi, "", "");
                                logCallEvent(model);

                                // The row is deleted before the session stops, so a failure in
                                // stopFlurrySession cannot lead to a second send of this row.
                                deleteCallEvent(callEventId);
                                stopFlurrySession();
                            }
                        }

                    }
                } catch (Exception e) {
                    AppLog.logDebug(TAG, "Call: onCallUpload CursorClose Catch " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }


                AppLog.logDebug(TAG, "Call: Return Upload Asynch ");

            }

        }).start();


    }

    /**
     * The conference twin of startCallEventUpload. It reads from ConfCallTracker and passes the
     * leg's conf id and called number into the record.
     */
    private static void startConfCallEventUpload(final long callEventId) {

        AppLog.logDebug(TAG, "ConfCall: Enter UploadConfCallEvent ");
        new Thread(new Runnable() {
            @Override
            public void run() {
                startFlurrySession();
                AppLog.logDebug(TAG, "ConfCall: UploadConfCallEvent  id = " + callEventId);

                Cursor cursor = null;
                try {

                    if (!flurrySessionActive) {
                        deleteConfCallEvent(callEventId);
                    } else {


                        String selection = "_id = ?";
                        String[] selectionArgs = new String[]{"" + callEventId};

                        cursor = AppContext.getContext().getContentResolver()
                                .query(ConfCallTracker.contentUri, null, selection, selectionArgs, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {

                                AppLog.logDebug(TAG, "ConfCall: UploadConfCallEvent  Enter While ");

                                final long beginTime = cursor.getLong(cursor
                                        .getColumnIndex("start_tm"));
                                final long endTime = cursor.getLong(cursor
                                        .getColumnIndex("end_tm"));
                                final String confId = cursor.getString(cursor
                                        .getColumnIndex("conf_id"));
                                final String callType = cursor.getString(cursor
                                        .getColumnIndex("callType"));
                                final String calledNumber = cursor.getString(cursor
                                        .getColumnIndex("number"));
                                final String endCause = cursor.getString(cursor
                                        .getColumnIndex("endCause"));
                                final long eventId = cursor.getLong(cursor
                                        .getColumnIndex("_id"));

                                final String info = cursor.getString(cursor
                                        .getColumnIndex("info"));
                                final int avgJitter = cursor.getInt(cursor
                                        .getColumnIndex("avgJitter"));
                                final int packetLossPercentage = cursor.getInt(cursor
                                        .getColumnIndex("packetLossPercentage"));
                                final int handoverAttempts = cursor.getInt(cursor
                                        .getColumnIndex("handlOverAttempts"));
                                final int cellular_rssi = cursor.getInt(cursor
                                        .getColumnIndex("cellular_rssi"));
                                final String connectionType = cursor.getString(cursor
                                        .getColumnIndex("connection_type"));
                                final String wifiId = cursor.getString(cursor
                                        .getColumnIndex("wifi_id"));
                                final String macId = cursor.getString(cursor
                                        .getColumnIndex("mac_id"));

                                final String holdStatus = cursor.getString(cursor
                                        .getColumnIndex("hold_status"));
                                final String roamingStatus = cursor.getString(cursor
                                        .getColumnIndex("roaming_status"));
                                final String deviceLocation = cursor.getString(cursor
                                        .getColumnIndex("device_location"));

                                AnalyticsRecord model = new AnalyticsRecord(info, beginTime, endTime,
                                        packetLossPercentage, avgJitter, handoverAttempts, endCause, eventId,
                                        callType, connectionType, wifiId, macId, deviceLocation, holdStatus, roamingStatus, cellular_rssi, confId, calledNumber);
                                logCallEvent(model);
                                deleteConfCallEvent(callEventId);
                                stopFlurrySession();
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.logDebug(TAG, "Call: UploadConfCallEvent CursorClose Catch " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                AppLog.logDebug(TAG, "Call: Return Upload ");

            }

        }).start();


    }

    /**
     * Deletes one call row by _id and logs how many rows were removed.
     */
    private static void deleteCallEvent(long callEventId) {
        AppLog.logDebug(TAG, "Call: Enter deleteCallEventWithID--->" + callEventId);
        String selectionDelete = "_id = ?";
        String[] selectionArgsDelete = new String[]{"" + callEventId};
        int deletd = AppContext.getContext().getContentResolver()
                .delete(CallsAnalyticsTracker.contentUri, selectionDelete, selectionArgsDelete);
        AppLog.logDebug(TAG, "Exit deleteCallEvent number of rows Deleted " + deletd);
    }

    /**
     * Same as deleteCallEvent, but for the conference table.
     */
    private static void deleteConfCallEvent(long callEventId) {
        AppLog.logDebug(TAG, "Call: Enter deleteConfCallEvent--->" + callEventId);
        String selectionDelete = "_id = ?";
        String[] selectionArgsDelete = new String[]{"" + callEventId};
        int deletd = AppContext.getContext().getContentResolver()
                .delete(ConfCallTracker.contentUri, selectionDelete, selectionArgsDelete);
        AppLog.logDebug(TAG, "Exit deleteConfCallEvent number of rows Deleted " + deletd);
    }

    /**
     * Builds the call event map. "tm" joins timestamp and duration with a comma. "qs" joins
     * messageCount, sentCount and failedCount with '|'. "ct" is the type, followed by '|' and the
     * phone value when the phone value is non-empty. The map is sent under "Call-10-" plus the
     * operator id.
     */
    private static void logCallEvent(AnalyticsRecord model) {
        AppLog.logDebug(TAG, "Call: Enter logCallEvent call id = " + model.timeMillis + " endCause = "
                + AnalyticsRecord.appVersion + " model.mConfId: " + model.phone);

        final Map<String, String>  eventCall = new HashMap<String, String>();
        String timeStart = String.valueOf(model.timestamp);
        String timeEnd = String.valueOf(model.duration);

        String operatorId = Activation.getOperatorId();
        String time = timeStart + "," + timeEnd;
        eventCall.put("tm", time);
        eventCall.put("hs", String.valueOf(model.flagB));
        String qoeScore;

        String part1 = String.valueOf(model.messageCount);
        String part2 = String.valueOf(model.sentCount);
        String part3 = String.valueOf(model.failedCount);
        qoeScore = part1 + "|" + part2 + "|" + part3;

        // When flagB is set, the first two score parts become -1. For example, "2|5|0" turns into
        // "-1|-1|0", keeping only failedCount.
        if (model.flagB) {
            qoeScore = "-1|-1|" + String.valueOf(model.failedCount);
        }
        eventCall.put("qs", qoeScore);

        // "wd" joins channel and action with a comma.
        String wifiDetails = model.channel + "," + model.action;

        eventCall.put("in", model.name);
        eventCall.put("rt", String.valueOf(model.category));

        // "ec" comes from the static AnalyticsRecord.appVersion and becomes "UNDEFINED" when that is
        // null.
        if (AnalyticsRecord.appVersion != null) {
            eventCall.put("ec", AnalyticsRecord.appVersion);
        } else {
            eventCall.put("ec", "UNDEFINED");
        }

        eventCall.put("dl", model.extra);
        eventCall.put("bt", String.valueOf(model.totalCount));
        eventCall.put("wd", wifiDetails);
        // Conference records carry a called number here, so their "ct" value reads like
        // "MT|<number>", while plain calls send just the type.
        if (!TextUtils.isEmpty(model.phone)) {
            eventCall.put("ct", model.type + "|" + model.phone);
        } else {
            eventCall.put("ct", String.valueOf(model.type));
        }

        String apiKey = AppContext.getFlurryApiKey();
        FlurryAgent.a(true);
        FlurryAgent.a(AppLog.levelAll);
        FlurryAgent.a("Call-10-" + operatorId, eventCall);
        printEventParams(eventCall, "Calls");
        AppLog.logDebug(TAG, "Call: Exit logCallEvent 10-" + operatorId + "---" + apiKey);
    }

    /**
     * Same network gate as the other upload entry points. The terminate row stays in the table
     * when the gate fails.
     */
    private static void uploadTerminateAppEvent(long terminateAppId) {
        AppLog.logDebug(TAG, "Enter uploadTerminateAppEvent terminateId: " + terminateAppId);

        WifiManager wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);

        boolean vowifiAvailable = (NetworkUtils.isWifiAvailable() && FeaturesUtil
                .isWiFiCallingEnabledOverCellular() || wifiManager
                .isWifiEnabled());
        if (vowifiAvailable) {
            startTerminateAppEventUpload(terminateAppId);
        }
    }

    /**
     * Sends one terminate row and deletes it, or deletes it unsent when no session can be started.
     */
    private static void startTerminateAppEventUpload(final long terminateAppId) {

        AppLog.logDebug(TAG, "Enter UploadTerminateAppEvent");
        new Thread(new Runnable() {
            @Override
            public void run() {
                startFlurrySession();
                AppLog.logDebug(TAG, "UploadTerminateAppEvent  id = " + terminateAppId);

                Cursor cursor = null;
                try {

                    if (!flurrySessionActive) {
                        deleteTerminateAppEventWithId(terminateAppId);
                    } else {

                        String selection = "_id = ?";
                        String[] selectionArgs = new String[]{"" + terminateAppId};

                        cursor = AppContext.getContext().getContentResolver()
                                .query(TerminateAppTracker.contentUri, null, selection, selectionArgs, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {

                                AppLog.logDebug(TAG, "UploadTerminateAppEvent Enter While ");

                                final String restart = cursor.getString(cursor
                                        .getColumnIndex("restart_status"));
                                final String cause = cursor.getString(cursor
                                        .getColumnIndex("cause"));
                                final long eventId = cursor.getLong(cursor
                                        .getColumnIndex("_id"));

                                // The row's restart text, cause and _id are wrapped in EngineError
                                // for logTerminateAppEvent.
                                EngineError errorModel = new EngineError(restart, cause, eventId);
                                logTerminateAppEvent(errorModel);

                                deleteTerminateAppEventWithId(terminateAppId);
                                stopFlurrySession();

                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.logVerbose(TAG, "UploadTerminateAppEvent CursorClose Catch " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }


                AppLog.logDebug(TAG, "Return UploadTerminateAppEvent ");

            }

        }).start();

    }

    private static void deleteTerminateAppEventWithId(long callEventId) {
        AppLog.logDebug(TAG, "Enter deleteTerminateAppEventWithID--->" + callEventId);
        String selectionDelete = "_id = ?";
        String[] selectionArgsDelete = new String[]{"" + callEventId};
        int deletd = AppContext.getContext().getContentResolver()
                .delete(TerminateAppTracker.contentUri, selectionDelete, selectionArgsDelete);
        AppLog.logDebug(TAG, "Exit deleteTerminateAppEvent number of rows Deleted " + deletd);
    }

    /**
     * Sends "rs" from errorModel.detail and "ca" from the error's string form under
     * "TerminateApp-10-" plus the operator id. errorModel.error is dereferenced in the first log
     * line, so it must not be null.
     */
    private static void logTerminateAppEvent(EngineError errorModel) {
        AppLog.logDebug(TAG, "Enter logTerminateAppEvent id = " + errorModel.timestamp + " terminateCause = "
                + errorModel.error.toString() + " mRestart: " + errorModel.detail);

        Map<String, String> eventTerminateApp = new HashMap<String, String>();

        String operatorId = Activation.getOperatorId();
        eventTerminateApp.put("rs", errorModel.detail);
        if (String.valueOf(errorModel.error) != null) {
            eventTerminateApp.put("ca", errorModel.error.toString());
        } else {
            eventTerminateApp.put("ca", "UNDEFINED");
        }

        String apiKey = AppContext.getFlurryApiKey();
        FlurryAgent.a(true);
        FlurryAgent.a(AppLog.levelAll);

        FlurryAgent.a("TerminateApp-10-" + operatorId, eventTerminateApp);
        printEventParams(eventTerminateApp, "TerminateApp");
        AppLog.logDebug(TAG, "Exit logTerminateAppEvent 10-" + operatorId + "---" + apiKey);
    }

    //DataUsage
    public static void onNewDayEvent() {

        // Runs at a day change. It first folds the open registration and connection intervals into
        // the rows for the date getTodayDate() now returns, if such rows exist. It then creates
        // today's rows when missing and restarts every interval at now. Reordering the steps would
        // let resetStartTimes erase the intervals before they are counted.
        AppLog.logDebug(TAG, "WiFiUsage onNewDayEvent Called Upload");

        // The active network type picks which registration and connection interval is closed. For
        // example, 3 closes the LTE registration and the mobile connection interval.
        int connType = NetworkUtils.getActiveNetworkType();
        onDeregistration(connType);
        onNetworkDisconnected(connType);
        insertWiFiUsage();
        insertMobileUsage();
        resetStartTimes(connType);
    }

    /**
     * Sets all six start times to now whatever the argument, so afterwards wifiStartTime is no
     * longer -1 even when the device is on mobile data.
     */
    private static void resetStartTimes(int connType) {
        wifiStartTime = NumberUtils.now();
        mobileStartTime = NumberUtils.now();
        registrationStartTime = NumberUtils.now();
        registration3GStartTime = NumberUtils.now();
        registrationLTEStartTime = NumberUtils.now();
        registrationHSPAStartTime = NumberUtils.now();
    }

    /**
     * Parses the "dd MMM yyyy" strings made by getTodayDate in the default locale and time zone. A
     * failed parse returns 0, which is the epoch.
     */
    private static long parseDate(String dateStr) {
        long beginTime = 0;
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");
        try {
            Date mDate = df.parse(dateStr);
            beginTime = mDate.getTime();
        } catch (Exception e) {

        }
        return beginTime;
    }

    /**
     * Clears the time fields of today's calendar. Its callers only format the date part, so the
     * time fields cannot change the resulting day string.
     */
    private static Calendar getStartOfDay() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.AM_PM, Calendar.AM);
        return c;
    }

    /**
     * Looks for a column named "logtype", ignoring case, and returns its index or -1. Every column
     * name is written to the warning log along the way.
     */
    private static int getLogTypeColumnIndex(Cursor cursor) {
        String[] colNames = cursor.getColumnNames();
        int callLogIndex = -1;
        for (int k = 0; k < colNames.length; k++) {
            String title = colNames[k];
            AppLog.logWarning(TAG, title);
            if (title.equalsIgnoreCase("logtype"))
            //if column exists
            {
                callLogIndex = cursor.getColumnIndex(title);
                break;
            }
        }
        return callLogIndex;
    }

    /**
     * The result is the key that ties usage rows to a local calendar day. Month names follow the
     * default locale, so a locale change between writes yields a different key for the same day.
     */
    public static String getTodayDate() {
        SimpleDateFormat mfDate = new SimpleDateFormat("dd MMM yyyy");
        Calendar cal = getStartOfDay();
        String today = mfDate.format(cal.getTime());
        return today;
    }

    /**
     * Creates today's Wi-Fi usage row if none exists, seeded from the static totals. It returns
     * the new row id parsed from the inserted Uri, or 0 when the row already exists or the insert
     * fails.
     */
    private static long insertWiFiUsage() {

        String today = getTodayDate();

        long wifiUsageId = 0;
        Cursor cursor = null;

        try {
            String selection = "wifiUsageDate = ?";
            String[] selectionArgs = new String[]{"" + today};
            cursor = AppContext.context.getContentResolver().
                    query(WifiUsageTracker.contentUri, null, selection, selectionArgs, null);
            // An existing row is left untouched. The cursor is closed and set to null here so the
            // finally block does not close it again.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("wifiUsageDate", today);
                values.put("wifiConnectedTimeTotal", wifiConnectedTimeTotal);
                values.put("registrationTimeTotal", registrationTimeTotal);
                values.put("wiFiCallMinsTotalMO", wifiCallMinsTotalMO);
                values.put("wiFiCallMinsTotalMT", wifiCallMinsTotalMT);
                values.put("wifi_calls_num_MO", wifiCallsNumMO);
                values.put("wifi_calls_num_MT", wifiCallsNumMT);
                values.put("cellularCallMinutesTotalMO", cellCallMinsTotalMO);
                values.put("cellular_calls_num_MO", cellCallsNumMO);
                values.put("cellularCallMinutesTotalMT", cellCallMinsTotalMT);
                values.put("cellular_calls_num_MT", cellCallsNumMT);
                values.put("wifi_sms_num_MO", wifiSmsNumMO);
                values.put("wifi_sms_num_MT", wifiSmsNumMT);
                values.put("wifi_mms_num_MO", wifiMmsNumMO);
                values.put("wifi_mms_num_MT", wifiMmsNumMT);
                values.put("cellular_mms_num_MO", cellMmsNumMO);
                values.put("cellular_mms_num_MT", cellMmsNumMT);
                values.put("connectedAPS", connectedAPs);
                values.put("registeredAPS", registeredAPs);

                Uri insert = AppContext.getContext().getContentResolver().insert(WifiUsageTracker.contentUri, values);
                // A null Uri or a non-numeric last segment throws to the catch, so 0 is returned
                // even though the insert may have succeeded.
                wifiUsageId = Long.parseLong(insert.getLastPathSegment());

                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        } catch (Exception e) {
            AppLog.logDebug(TAG, "WiFiUsage insertWiFiUsage CursorClose Catch " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return wifiUsageId;
    }

    /**
     * Writes one column of today's Wi-Fi row, chosen by switchCase, which must equal the column
     * name. The case decides which of the three value arguments is used and the other two are
     * ignored. When no row exists for today, nothing is written, which is why the rows must be
     * inserted first.
     */
    private static void onUpdateWiFiUsage(String switchCase, int intField, String strField, long longField) {
        String today = getTodayDate();
        Cursor cursor = null;
        try {
            String selection = "wifiUsageDate = ?";
            String[] selectionArgs = new String[]{"" + today};
            cursor = AppContext.context.getContentResolver().
                    query(WifiUsageTracker.contentUri, null, selection, selectionArgs, null);
            // The query only confirms that today's row exists; the update below uses the same date
            // filter.
            if (cursor != null && cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                switch (switchCase) {
                    case "wifiConnectedTimeTotal":
                        values.put("wifiConnectedTimeTotal", longField);
                        break;
                    case "registrationTimeTotal":
                        values.put("registrationTimeTotal", longField);
                        break;
                    case "wiFiCallMinsTotalMO":
                        values.put("wiFiCallMinsTotalMO", longField);
                        break;
                    case "wiFiCallMinsTotalMT":
                        values.put("wiFiCallMinsTotalMT", longField);
                        break;
                    case "wifi_calls_num_MO":
                        values.put("wifi_calls_num_MO", intField);
                        break;
                    case "wifi_calls_num_MT":
                        values.put("wifi_calls_num_MT", intField);
                        break;
                    case "wifi_sms_num_MO":
                        values.put("wifi_sms_num_MO", intField);
                        break;
                    case "wifi_sms_num_MT":
                        values.put("wifi_sms_num_MT", intField);
                        break;
                    case "wifi_mms_num_MO":
                        values.put("wifi_mms_num_MO", intField);
                        break;
                    case "wifi_mms_num_MT":
                        values.put("wifi_mms_num_MT", intField);
                        break;
                    // Cellular MMS counts are stored in the Wi-Fi day row, not in the mobile
                    // table.
                    case "cellular_mms_num_MO":
                        values.put("cellular_mms_num_MO", intField);
                        break;
                    case "cellular_mms_num_MT":
                        values.put("cellular_mms_num_MT", intField);
                        break;
                    case "connectedAPS":
                        values.put("connectedAPS", strField);
                        break;
                    case "registeredAPS":
                        values.put("registeredAPS", strField);
                        break;
                    // An unknown column name leaves the ContentValues empty, and that is what gets
                    // passed to update.
                    default:
                        break;
                }
                AppContext.getContext().getContentResolver().update(
                        WifiUsageTracker.contentUri, values, selection, selectionArgs);
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "WiFiUsage onUpdateWiFiUsage CursorClose Catch " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Walks every stored Wi-Fi day row and skips today's, since today's counts are still growing.
     * For each earlier day it reads the stored totals, pulls that day's cellular call figures from
     * the system call log, and formats the results.
     */
    public static void uploadWiFiUsage() {
        String today = getTodayDate();

        Cursor cursor = null;

        try {
            cursor = AppContext.context.getContentResolver().
                    query(WifiUsageTracker.contentUri, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int WifiUsageDate = cursor.getColumnIndex("wifiUsageDate");
                    final String wifiUsageDate = cursor.getString(WifiUsageDate);

                    // Rows are matched on the exact date string, so a row written under another
                    // locale's month name is treated as a past day.
                    if (!wifiUsageDate.equals(today)) {
                        long date = parseDate(wifiUsageDate);
                        // The call-log window runs from the parsed midnight to 24 hours later. A
                        // failed parse makes this span the first day after the epoch.
                        long nextDate = TimeUnit.HOURS.toMillis(24) + date;
                        // When READ_CALL_LOG is not granted, this returns null and the next get
                        // throws. The outer catch takes that exception, which ends the loop over
                        // the remaining rows as well.
                        Map<String, String> cellularData = getCellularCallUsage(AppContext.context, date, nextDate);

                        String totalcellCallsNumMo = cellularData.get("TOTAL_CELL_CALLS_MO");
                        String callDurCellMO = cellularData.get("TOTAL_CELL_CALLS_MINUTES_MO");
                        String totalCellCallsMT = cellularData.get("TOTAL_CELL_CALLS_MT");
                        String callDurCellMT = cellularData.get("TOTAL_CELL_CALLS_MINUTES_MT");

                        int wifiConnectedTimeTotalIndex = cursor.getColumnIndex("wifiConnectedTimeTotal");
                        final long connectedTimeTotal = cursor.getLong(wifiConnectedTimeTotalIndex);

                        int registrationTimeTotalIndex = cursor.getColumnIndex("registrationTimeTotal");
                        final long registrationTimeTotal = cursor.getLong(registrationTimeTotalIndex);

                        int wifiCallMinTotalMoIndex = cursor.getColumnIndex("wiFiCallMinsTotalMO");
                        final long wifiCallMinutesTotalMO = cursor.getLong(wifiCallMinTotalMoIndex);

                        int wifiCallMinTotalMTIndex = cursor.getColumnIndex("wiFiCallMinsTotalMT");
                        final long wifiCallMinutesTotalMT = cursor.getLong(wifiCallMinTotalMTIndex);

                        int wifiCallsNumMoIndex = cursor.getColumnIndex("wifi_calls_num_MO");
                        final int numWifiCallsMo = cursor.getInt(wifiCallsNumMoIndex);

                        int wifiCallsNumMTIndex = cursor.getColumnIndex("wifi_calls_num_MT");
                        final int numWifiCallsMT = cursor.getInt(wifiCallsNumMTIndex);

                        int wifiSmsNumMoIndex = cursor.getColumnIndex("wifi_sms_num_MO");
                        final int numWifiSMSMo = cursor.getInt(wifiSmsNumMoIndex);

                        int wifiSmsNumMTIndex = cursor.getColumnIndex("wifi_sms_num_MT");
                        final int numWifiSMSMT = cursor.getInt(wifiSmsNumMTIndex);

                        int wifiMmsNumMoIndex = cursor.getColumnIndex("wifi_mms_num_MO");
                        final int numWifiMMSMo = cursor.getInt(wifiMmsNumMoIndex);

                        int wifiMmsNumMTIndex = cursor.getColumnIndex("wifi_mms_num_MT");
                        final int numWifiMMSMT = cursor.getInt(wifiMmsNumMTIndex);

                        int cellMmsNumMoIndex = cursor.getColumnIndex("cellular_mms_num_MO");
                        final int numCellMMSMo = cursor.getInt(cellMmsNumMoIndex);

                        int cellMmsNumMTIndex = cursor.getColumnIndex("cellular_mms_num_MT");
                        final int numCellMMSMT = cursor.getInt(cellMmsNumMTIndex);

                        int connectedAPsIndex = cursor.getColumnIndex("connectedAPS");
                        final String strConnectedAPs = cursor.getString(connectedAPsIndex);

                        int registeredAPsIndex = cursor.getColumnIndex("registeredAPS");
                        final String strRegisteredAPs = cursor.getString(registeredAPsIndex);

                        // String.split drops trailing empty entries, so "Home:Office:Home:" gives
                        // three entries, and the set built below holds two distinct APs.
                        List<String> conectedAPSList = Arrays.asList(strConnectedAPs.split(":"));
                        List<String> regAPSList = Arrays.asList(strRegisteredAPs.split(":"));

                        Set<String> regAPS = new HashSet<String>(regAPSList);
                        Set<String> conectedAPS = new HashSet<String>(conectedAPSList);

                        // Cellular outgoing calls are the call-log outgoing count minus the Wi-Fi
                        // MO count. For example, 5 and 2 give 3.
                        int numCellCallMo = Integer.parseInt(totalcellCallsNumMo) - numWifiCallsMo;
                        // The call-log total is multiplied by 1000, then the stored Wi-Fi MO total
                        // is subtracted. For example, 120 and 30000 give 90000; a larger Wi-Fi
                        // total makes the result negative.
                        long cellCallDurMo = (Long.parseLong(callDurCellMO) * 1000 - wifiCallMinutesTotalMO);

                        int numCellCallMT = Integer.parseInt(totalCellCallsMT) - numWifiCallsMT;
                        long cellCallDurMT = (Long.parseLong(callDurCellMT) * 1000 - wifiCallMinutesTotalMT);

                        final Map<String, String> eventDataUsageWiFi = new HashMap<String, String>();
                        final Map<String, String> eventDataUsageCall = new HashMap<String, String>();
                        final Map<String, String> eventDataUsageMessage = new HashMap<String, String>();

                        String wifiConnectedTimeTot, regTimeTot,
                                wifiCallMinTot_MO, wifiCallMinTot_MT, celCallMinTotOutgoing, callDurCellIncoming;

                        wifiConnectedTimeTot = formatDuration(connectedTimeTotal);
                        regTimeTot = formatDuration(registrationTimeTotal);
                        wifiCallMinTot_MO = formatDuration(wifiCallMinutesTotalMO);
                        wifiCallMinTot_MT = formatDuration(wifiCallMinutesTotalMT);
                        celCallMinTotOutgoing = formatDuration(cellCallDurMo);
                        callDurCellIncoming = formatDuration(cellCallDurMT);

                        eventDataUsageWiFi.put("WiFiUsage wifiConnectedTimeTot", wifiConnectedTimeTot);
                        eventDataUsageWiFi.put("WiFiUsage registrationTimeTot", regTimeTot);
                        eventDataUsageWiFi.put("WiFiUsage connectedAPsNum", String.valueOf(conectedAPS.size()));
                        eventDataUsageWiFi.put("WiFiUsage registeredAPsNum", String.valueOf(regAPS.size()));
                        eventDataUsageWiFi.put("wifiUsageDate", wifiUsageDate);

                        eventDataUsageCall.put("CallsUsage wifiCallMinutesTot_MO", wifiCallMinTot_MO);
                        eventDataUsageCall.put("CallsUsage wifiCallMinutesTot_MT", wifiCallMinTot_MT);
                        eventDataUsageCall.put("CallsUsage numWifiCalls_MO", String.valueOf(numWifiCallsMo));
                        eventDataUsageCall.put("CallsUsage numWifiCalls_MT", String.valueOf(numWifiCallsMT));
                        eventDataUsageCall.put("CallsUsage cellCallMinutesTotOutgoing", String.valueOf(celCallMinTotOutgoing));
                        eventDataUsageCall.put("CallsUsage numCellCallsOutgoing", String.valueOf(numCellCallMo));
                        eventDataUsageCall.put("CallsUsage cellCallMinutesTotIncoming", String.valueOf(callDurCellIncoming));
                        eventDataUsageCall.put("CallsUsage numCellCallsIncoming", String.valueOf(numCellCallMT));
                        eventDataUsageCall.put("CallsUsageDate", wifiUsageDate);

                        eventDataUsageMessage.put("MessageUsage wifiSmsNum_MO", String.valueOf(numWifiSMSMo));
                        eventDataUsageMessage.put("MessageUsage wifiSmsNum_MT", String.valueOf(numWifiSMSMT));
                        eventDataUsageMessage.put("MessageUsage wifiMmsNum_MO", String.valueOf(numWifiMMSMo));
                        eventDataUsageMessage.put("MessageUsage wifiMmsNum_MT", String.valueOf(numWifiMMSMT));
                        eventDataUsageMessage.put("MessageUsage cellularMmsNum_MO", String.valueOf(numCellMMSMo));
                        eventDataUsageMessage.put("MessageUsage cellularMmsNum_MT", String.valueOf(numCellMMSMT));
                        eventDataUsageMessage.put("MessageUsageDate", wifiUsageDate);

                        onWiFiUsageProcessed();
                    }
                }

            }

        } catch (Exception e) {
            AppLog.logVerbose(TAG, "WiFiUsage Uploaded cursor close Catch " + e.toString());
        } finally {
            cursor.close();
        }
    }

    private static void onWiFiUsageProcessed() {
    }

    /**
     * Mobile counterpart of insertWiFiUsage. It creates today's mobile row seeded from the static
     * totals and returns its id, or 0 when the row exists or the insert fails.
     */
    private static long insertMobileUsage() {

        String today = getTodayDate();

        long mobileUsageId = 0;
        Cursor cursor = null;

        try {
            String selection = "mobileUsageDate = ?";
            String[] selectionArgs = new String[]{"" + today};
            cursor = AppContext.context.getContentResolver().
                    query(MobileDataUsageTracker.contentUri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("mobileUsageDate", today);
                values.put("mobileConnectedTimeTotal", mobileConnectedTimeTotal);
                values.put("registration3GTimeTotal", registration3GTimeTotal);
                values.put("registrationHSPATimeTotal", registrationHSPATimeTotal);
                values.put("registrationLTETimeTotal", registrationLTETimeTotal);
                values.put("mobileCallMinsTotalMO", mobileCallMinsTotalMO);
                values.put("mobileCallMinsTotalMT", mobileCallMinsTotalMT);
                values.put("mobile_calls_num_MO", mobileCallsNumMO);
                values.put("mobile_calls_num_MT", mobileCallsNumMT);
                values.put("mobile_sms_num_MO", mobileSmsNumMO);
                values.put("mobile_sms_num_MT", mobileSmsNumMT);
                values.put("mobile_mms_num_MO", mobileMmsNumMO);
                values.put("mobile_mms_num_MT", mobileMmsNumMT);

                Uri insert = AppContext.getContext().getContentResolver().insert(MobileDataUsageTracker.contentUri, values);
                mobileUsageId = Long.parseLong(insert.getLastPathSegment());

                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        } catch (Exception e) {
            AppLog.logDebug(TAG, "MobileDataUsage insertMobileUsage CursorClose Catch " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mobileUsageId;
    }

    /**
     * Writes one column of today's mobile row, named by switchCase. It writes nothing when that
     * row is missing, and an unknown name leaves the values empty after the default log.
     */
    private static void onUpdateMobileDataUsage(String switchCase, int intField, String strField, long longField) {
        String today = getTodayDate();
        Cursor cursor = null;
        try {
            String selection = "mobileUsageDate = ?";
            String[] selectionArgs = new String[]{"" + today};
            cursor = AppContext.context.getContentResolver().
                    query(MobileDataUsageTracker.contentUri, null, selection, selectionArgs, null);

            if (cursor != null && cursor.getCount() > 0) {
                ContentValues values = new ContentValues();

                switch (switchCase) {
                    case "mobileConnectedTimeTotal":
                        values.put("mobileConnectedTimeTotal", longField);
                        break;
                    case "registration3GTimeTotal":
                        values.put("registration3GTimeTotal", longField);
                        break;
                    case "registrationLTETimeTotal":
                        values.put("registrationLTETimeTotal", longField);
                        break;
                    case "registrationHSPATimeTotal":
                        values.put("registrationHSPATimeTotal", longField);
                        break;
                    case "mobileCallMinsTotalMO":
                        values.put("mobileCallMinsTotalMO", longField);
                        break;
                    case "mobileCallMinsTotalMT":
                        values.put("mobileCallMinsTotalMT", longField);
                        break;
                    case "mobile_calls_num_MO":
                        values.put("mobile_calls_num_MO", intField);
                        break;
                    case "mobile_calls_num_MT":
                        values.put("mobile_calls_num_MT", intField);
                        break;
                    case "mobile_sms_num_MO":
                        values.put("mobile_sms_num_MO", intField);
                        break;
                    case "mobile_sms_num_MT":
                        values.put("mobile_sms_num_MT", intField);
                        break;
                    case "mobile_mms_num_MO":
                        values.put("mobile_mms_num_MO", intField);
                        break;
                    case "mobile_mms_num_MT":
                        values.put("mobile_mms_num_MT", intField);
                        break;
                    default:
                        AppLog.logDebug(TAG, "MobileDataUsage Updated MobileDataUsageTracker Default Case");
                        break;
                }

                AppContext.getContext().getContentResolver().update(
                        MobileDataUsageTracker.contentUri, values, selection, selectionArgs);

            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "MobileDataUsage onUpdateMobileDataUsage CursorClose Catch " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Walks every stored mobile day row except today's, reading and formatting its totals and
     * counts. Unlike the Wi-Fi pass, it does not read the call log.
     */
    public static void uploadMobileDataUsage() {
        String today = getTodayDate();

        Cursor cursor = null;

        try {

            cursor = AppContext.context.getContentResolver().
                    query(MobileDataUsageTracker.contentUri, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int mobileUsageDate = cursor.getColumnIndex("mobileUsageDate");
                    final String mobileUsageDateStr = cursor.getString(mobileUsageDate);

                    // Equality with today's key is the only filter, so each earlier row is visited
                    // every time this runs.
                    if (!mobileUsageDateStr.equals(today)) {

                        int mobileConnectedTimeTotalIndex = cursor.getColumnIndex("mobileConnectedTimeTotal");
                        final long mobileConnectedTimeTotal = cursor.getLong(mobileConnectedTimeTotalIndex);

                        int reg3GTimeTotalIndex = cursor.getColumnIndex("registration3GTimeTotal");
                        final long reg3GTimeTotal = cursor.getLong(reg3GTimeTotalIndex);

                        int regLTETimeTotalIndex = cursor.getColumnIndex("registrationLTETimeTotal");
                        final long regLTETimeTotal = cursor.getLong(regLTETimeTotalIndex);

                        int regHSPATimeTotalIndex = cursor.getColumnIndex("registrationHSPATimeTotal");
                        final long regHSPATimeTotal = cursor.getLong(regHSPATimeTotalIndex);

                        int mobileCallMinTotalMoIndex = cursor.getColumnIndex("mobileCallMinsTotalMO");
                        final long mobileCallMinutesTotalMO = cursor.getLong(mobileCallMinTotalMoIndex);

                        int mobileCallMinTotalMTIndex = cursor.getColumnIndex("mobileCallMinsTotalMT");
                        final long mobileCallMinutesTotalMT = cursor.getLong(mobileCallMinTotalMTIndex);

                        int mobileCallsNumMoIndex = cursor.getColumnIndex("mobile_calls_num_MO");
                        final int numMobileCallsMo = cursor.getInt(mobileCallsNumMoIndex);

                        int mobileCallsNumMTIndex = cursor.getColumnIndex("mobile_calls_num_MT");
                        final int numMobileCallsMT = cursor.getInt(mobileCallsNumMTIndex);

                        int mobileSmsNumMoIndex = cursor.getColumnIndex("mobile_sms_num_MO");
                        final int numMobileSMSMo = cursor.getInt(mobileSmsNumMoIndex);

                        int mobileSmsNumMTIndex = cursor.getColumnIndex("mobile_sms_num_MT");
                        final int numMobileSMSMT = cursor.getInt(mobileSmsNumMTIndex);

                        int mobileMmsNumMoIndex = cursor.getColumnIndex("mobile_mms_num_MO");
                        final int numMobileMMSMo = cursor.getInt(mobileMmsNumMoIndex);

                        int mobileMmsNumMTIndex = cursor.getColumnIndex("mobile_mms_num_MT");
                        final int numMobileMMSMT = cursor.getInt(mobileMmsNumMTIndex);

                        final Map<String, String> eventDataUsageNetwork = new HashMap<String, String>();
                        final Map<String, String> eventDataUsageCall = new HashMap<String, String>();
                        final Map<String, String> eventDataUsageMessage = new HashMap<String, String>();

                        String mobileConnectedTimeTot, reg3GTimeTot, regLTETimeTot, regHSPATimeTot,
                                mobileCallMinTot_MO, mobileCallMinTot_MT;

                        mobileConnectedTimeTot = formatDuration(mobileConnectedTimeTotal);
                        reg3GTimeTot = formatDuration(reg3GTimeTotal);
                        regLTETimeTot = formatDuration(regLTETimeTotal);
                        regHSPATimeTot = formatDuration(regHSPATimeTotal);
                        mobileCallMinTot_MO = formatDuration(mobileCallMinutesTotalMO);
                        mobileCallMinTot_MT = formatDuration(mobileCallMinutesTotalMT);

                        eventDataUsageNetwork.put("MobileDataNetwork mobileConnectedTimeTot", mobileConnectedTimeTot);
                        eventDataUsageNetwork.put("MobileDataNetwork 3GregistrationTimeTot", reg3GTimeTot);
                        eventDataUsageNetwork.put("MobileDataNetwork LTEregistrationTimeTot", regLTETimeTot);
                        eventDataUsageNetwork.put("MobileDataNetwork HSPAregistrationTimeTot", regHSPATimeTot);
                        eventDataUsageNetwork.put("MobileDataUsageDate", mobileUsageDateStr);

                        eventDataUsageCall.put("MobileDataCalls mobileCallMinutesTot_MO", mobileCallMinTot_MO);
                        eventDataUsageCall.put("MobileDataCalls mobileCallMinutesTot_MT", mobileCallMinTot_MT);
                        eventDataUsageCall.put("MobileDataCalls numMobileCalls_MO", String.valueOf(numMobileCallsMo));
                        eventDataUsageCall.put("MobileDataCalls numMobileCalls_MT", String.valueOf(numMobileCallsMT));
                        eventDataUsageCall.put("MobileDataCallsDate", mobileUsageDateStr);

                        eventDataUsageMessage.put("MobileDataMessage mobileSmsNum_MO", String.valueOf(numMobileSMSMo));
                        eventDataUsageMessage.put("MobileDataMessage mobileSmsNum_MT", String.valueOf(numMobileSMSMT));
                        eventDataUsageMessage.put("MobileDataMessage mobileMmsNum_MO", String.valueOf(numMobileMMSMo));
                        eventDataUsageMessage.put("MobileDataMessage mobileMmsNum_MT", String.valueOf(numMobileMMSMT));
                        eventDataUsageMessage.put("MobileDataMessageDate", mobileUsageDateStr);

                        onMobileDataUsageProcessed();
                    }
                }

            }

        } catch (Exception e) {
            AppLog.logVerbose(TAG, "MobileDataUsage Uploaded cursor close Catch " + e.toString());
        } finally {
            cursor.close();
        }
    }

    private static void onMobileDataUsageProcessed() {
    }

    //WiFi Usage
    private static void onNetworkConnected(int connType) {
        // Opens a connection interval. Type 1 sets the Wi-Fi start and appends the current SSID to
        // today's connected-AP list, types 2, 3 and 4 set the mobile start, and other values such
        // as 0 or 5 change nothing.
        if (connType == 1) {
            wifiStartTime = NumberUtils.now();
            onConnectedAP();
        } else if (connType == 2 || connType == 4 || connType == 3) {
            mobileStartTime = NumberUtils.now();
        }
    }

    /**
     * Closes a connection interval: it adds now minus the start time to today's stored total and
     * sets the start back to -1. For example, a stored 600000 with a start of 1000 and now 61000
     * becomes 660000. A start of -1 means nothing is open, so nothing is added.
     */
    public static void onNetworkDisconnected(int conntype) {
        Cursor cursor = null;

        if (conntype == 1) {
            if (wifiStartTime != -1) {
                long now = NumberUtils.now();
                long duration = now - wifiStartTime;
                String today = getTodayDate();

                try {
                    String selection = "wifiUsageDate = ?";
                    String[] selectionArgs = new String[]{"" + today};
                    cursor = AppContext.context.getContentResolver().
                            query(WifiUsageTracker.contentUri, null, selection, selectionArgs, null);
                    cursor.moveToFirst();
                    // When today's row is missing, the interval is not stored anywhere. The start
                    // time is still cleared below.
                    if (cursor != null && cursor.getCount() > 0) {
                        wifiConnectedTimeAcc = cursor.getLong(cursor.getColumnIndex("wifiConnectedTimeTotal"));
                        wifiConnectedTimeAcc = wifiConnectedTimeAcc + duration;
                        onUpdateWiFiUsage("wifiConnectedTimeTotal", 0, null, wifiConnectedTimeAcc);
                        // The accumulator is zeroed right after the write, so it never carries a
                        // stale total into the next call.
                        wifiConnectedTimeAcc = 0;
                    }
                } catch (Exception e) {
                    AppLog.logVerbose(TAG, "WiFiUsage onWiFiDisconnected cursor close Catch " + e.toString());
                } finally {
                    cursor.close();
                }

                // Clearing the start even without a row keeps this interval from being counted
                // again by a later disconnect.
                wifiStartTime = -1;
            }
        } else if (conntype == 2 || conntype == 3 || conntype == 4) {
            if (mobileStartTime != -1) {
                long now = NumberUtils.now();
                long duration = now - mobileStartTime;
                String today = getTodayDate();
                try {
                    String selection = "mobileUsageDate = ?";
                    String[] selectionArgs = new String[]{"" + today};
                    cursor = AppContext.context.getContentResolver().
                            query(MobileDataUsageTracker.contentUri, null, selection, selectionArgs, null);
                    cursor.moveToFirst();
                    if (cursor != null && cursor.getCount() > 0) {
                        mobileConnectedTimeAcc = cursor.getLong(cursor.getColumnIndex("mobileConnectedTimeTotal"));
                        mobileConnectedTimeAcc = mobileConnectedTimeAcc + duration;
                        onUpdateMobileDataUsage("mobileConnectedTimeTotal", 0, null, mobileConnectedTimeAcc);
                        mobileConnectedTimeAcc = 0;
                    }
                } catch (Exception e) {
                    AppLog.logDebug(TAG, "MobileDataUsage onMobileDataDisconnected cursor close Catch " + e.toString());
                } finally {
                    cursor.close();
                }

                mobileStartTime = -1;
            }
        }
    }

    /**
     * Marks when registration began for the given connection type. On Wi-Fi it also appends the
     * SSID to today's registered-AP list.
     */
    private static void onRegistrationCalculateTime(int connType) {
        if (connType == 1) {
            registrationStartTime = NumberUtils.now();
            AppLog.logWarning(TAG, "WiFiUsage: onRegistrationCalculateTime " + registrationStartTime);
            onRegisteredAP();
        } else if (connType == 2) {
            registration3GStartTime = NumberUtils.now();
            AppLog.logWarning(TAG, "MobileDataUsage: on3GRegistrationCalculateTime " + registration3GStartTime);
        } else if (connType == 3) {
            registrationLTEStartTime = NumberUtils.now();
        } else if (connType == 4) {
            registrationHSPAStartTime = NumberUtils.now();
        }

    }

    /**
     * Adds the time since the matching registration start to today's total for that type: Wi-Fi
     * time goes to the Wi-Fi row, and 3G, LTE and HSPA time goes to the mobile row. The start time
     * is left as it is; onNewDayEvent resets it afterwards through resetStartTimes.
     */
    private static void onDeregistration(int regType) {
        Cursor cursor = null;
        long now = NumberUtils.now();
        String today = getTodayDate();

        if (regType == 1 && registrationStartTime > 0) {
            long duration = now - registrationStartTime;

            try {
                String selection = "wifiUsageDate = ?";
                String[] selectionArgs = new String[]{"" + today};
                cursor = AppContext.context.getContentResolver().
                        query(WifiUsageTracker.contentUri, null, selection, selectionArgs, null);
                cursor.moveToFirst();
                if (cursor != null && cursor.getCount() > 0) {
                    registrationTimeAcc = cursor.getLong(cursor.getColumnIndex("registrationTimeTotal"));
                    // For example, a stored 3600000 plus a duration of 60000 is written back as
                    // 3660000.
                    registrationTimeAcc = registrationTimeAcc + duration;
                    onUpdateWiFiUsage("registrationTimeTotal", 0, null, registrationTimeAcc);
                    registrationTimeAcc = 0;
                }
            } catch (Exception e) {
                AppLog.logVerbose(TAG, "WiFiUsage: onDeregistration cursor close Catch " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else if (regType == 2 && registration3GStartTime > 0) {
            long duration = now - registration3GStartTime;

            try {
                String selection = "mobileUsageDate = ?";
                String[] selectionArgs = new String[]{"" + today};
                cursor = AppContext.context.getContentResolver().
                        query(MobileDataUsageTracker.contentUri, null, selection, selectionArgs, null);
                cursor.moveToFirst();
                if (cursor != null && cursor.getCount() > 0) {
                    registration3GTimeAcc = cursor.getLong(cursor.getColumnIndex("registration3GTimeTotal"));
                    registration3GTimeAcc = registration3GTimeAcc + duration;
                    onUpdateMobileDataUsage("registration3GTimeTotal", 0, null, registration3GTimeAcc);
                    registration3GTimeAcc = 0;
                }
            } catch (Exception e) {
                AppLog.logVerbose(TAG, "MobileDataUsage: on3GDeregistration cursor close Catch " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else if (regType == 3 && registrationLTEStartTime > 0) {
            long duration = now - registrationLTEStartTime;

            try {
                String selection = "mobileUsageDate = ?";
                String[] selectionArgs = new String[]{"" + today};
                cursor = AppContext.context.getContentResolver().
                        query(MobileDataUsageTracker.contentUri, null, selection, selectionArgs, null);
                cursor.moveToFirst();
                if (cursor != null && cursor.getCount() > 0) {
                    registrationLTETimeAcc = cursor.getLong(cursor.getColumnIndex("registrationLTETimeTotal"));
                    registrationLTETimeAcc = registrationLTETimeAcc + duration;
                    onUpdateMobileDataUsage("registrationLTETimeTotal", 0, null, registrationLTETimeAcc);
                    registrationLTETimeAcc = 0;
                }
            } catch (Exception e) {
                AppLog.logVerbose(TAG, "MobileDataUsage: onLTEDeregistration cursor close Catch " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else if (regType == 4 && registrationHSPAStartTime > 0) {
            long duration = now - registrationHSPAStartTime;

            try {
                String selection = "mobileUsageDate = ?";
                String[] selectionArgs = new String[]{"" + today};
                cursor = AppContext.context.getContentResolver().
                        query(MobileDataUsageTracker.contentUri, null, selection, selectionArgs, null);
                cursor.moveToFirst();
                if (cursor != null && cursor.getCount() > 0) {
                    registrationHSPATimeAcc = cursor.getLong(cursor.getColumnIndex("registrationHSPATimeTotal"));
                    registrationHSPATimeAcc = registrationHSPATimeAcc + duration;
                    onUpdateMobileDataUsage("registrationHSPATimeTotal", 0, null, registrationHSPATimeAcc);
                    registrationHSPATimeAcc = 0;
                }
            } catch (Exception e) {
                AppLog.logVerbose(TAG, "MobileDataUsage: onHSPADeregistration cursor close Catch " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
    }

    /**
     * Adds one to today's SMS count for the direction and network. Type 1 goes to the Wi-Fi row,
     * 2, 3 or 4 go to the mobile row, and other types are ignored. Any direction other than MO
     * counts as MT. For example, a stored 4 is written back as 5.
     */
    public static void onSmsSent(CallDirection type, int regType) {
        Cursor cursor = null;
        String today = getTodayDate();
        if (regType == 1) {
            try {
                String selection = "wifiUsageDate = ?";
                String[] selectionArgs = new String[]{"" + today};
                cursor = AppContext.context.getContentResolver().
                        query(WifiUsageTracker.contentUri, null, selection, selectionArgs, null);
                cursor.moveToFirst();
                if (cursor != null && cursor.getCount() > 0) {
                    // Directions are compared by enum name, so this is true exactly when type is
                    // MO.
                    if (type.toString().equals(CallDirection.MO.toString())) {
                        wifiSmsMOCount = cursor.getInt(cursor.getColumnIndex("wifi_sms_num_MO"));
                        wifiSmsMOCount++;
                        AppLog.logWarning(TAG, "WiFiUsage before Update totalWiFiSMSMO " + wifiSmsMOCount);
                        onUpdateWiFiUsage("wifi_sms_num_MO", wifiSmsMOCount, null, 0);
                        wifiSmsMOCount = 0;
                    } else {
                        wifiSmsMTCount = cursor.getInt(cursor.getColumnIndex("wifi_sms_num_MT"));
                        wifiSmsMTCount++;
                        AppLog.logWarning(TAG, "WiFiUsage before Update totalWiFiSMSMT " + wifiSmsMTCount);
                        onUpdateWiFiUsage("wifi_sms_num_MT", wifiSmsMTCount, null, 0);
                        wifiSmsMTCount = 0;
                    }
                }
            } catch (Exception e) {
                AppLog.logVerbose(TAG, "WiFiUsage onWiFiSMSSent cursor close Catch" + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (regType == 2 || regType == 3 || regType == 4) {
            try {
                String selection = "mobileUsageDate = ?";
                String[] selectionArgs = new String[]{"" + today};
                cursor = AppContext.context.getContentResolver().
                        query(MobileDataUsageTracker.contentUri, null, selection, selectionArgs, null);
                cursor.moveToFirst();
                if (cursor != null && cursor.getCount() > 0) {
                    if (type.toString().equals(CallDirection.MO.toString())) {
                        mobileSmsMOCount = cursor.getInt(cursor.getColumnIndex("mobile_sms_num_MO"));
                        mobileSmsMOCount++;
                        onUpdateMobileDataUsage("mobile_sms_num_MO", mobileSmsMOCount, null, 0);
                        mobileSmsMOCount = 0;
                    } else {
                        mobileSmsMTCount = cursor.getInt(cursor.getColumnIndex("mobile_sms_num_MT"));
                        mobileSmsMTCount++;
                        onUpdateMobileDataUsage("mobile_sms_num_MT", mobileSmsMTCount, null, 0);
                        mobileSmsMTCount = 0;
                    }
                }
            } catch (Exception e) {
                AppLog.logVerbose(TAG, "MobileDataUsage onMobileSMSSent cursor close Catch" + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

    }

    /**
     * Adds one to today's MMS count. Type 0 updates the cellular MMS columns of the Wi-Fi row,
     * type 1 the Wi-Fi MMS columns, and types 2, 3 and 4 the mobile row. Other types change
     * nothing.
     */
    public static void onMmsEvent(CallDirection type, int regType) {
        Cursor cursor = null;
        String today = getTodayDate();
        if (regType == 0) {
            try {
                String selection = "wifiUsageDate = ?";
                String[] selectionArgs = new String[]{"" + today};
                cursor = AppContext.context.getContentResolver().
                        query(WifiUsageTracker.contentUri, null, selection, selectionArgs, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        if (type.toString().equals(CallDirection.MO.toString())) {
                            cellMmsMOCount = cursor.getInt(cursor.getColumnIndex("cellular_mms_num_MO"));
                            cellMmsMOCount++;
                            onUpdateWiFiUsage("cellular_mms_num_MO", cellMmsMOCount, null, 0);
                            cellMmsMOCount = 0;
                        } else {
                            cellMmsMTCount = cursor.getInt(cursor.getColumnIndex("cellular_mms_num_MT"));
                            cellMmsMTCount++;
                            onUpdateWiFiUsage("cellular_mms_num_MT", cellMmsMTCount, null, 0);
                            cellMmsMTCount = 0;
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logVerbose(TAG, "WiFiUsage onSMSForMMSReceived cursor close Catch " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (regType == 1) {
            try {
                String selection = "wifiUsageDate = ?";
                String[] selectionArgs = new String[]{"" + today};
                cursor = AppContext.context.getContentResolver().
                        query(WifiUsageTracker.contentUri, null, selection, selectionArgs, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    if (type.toString().equals(CallDirection.MO.toString())) {
                        wifiMmsMOCount = cursor.getInt(cursor.getColumnIndex("wifi_mms_num_MO"));
                        wifiMmsMOCount++;
                        onUpdateWiFiUsage("wifi_mms_num_MO", wifiMmsMOCount, null, 0);
                        wifiMmsMOCount = 0;
                    } else {
                        wifiMmsMTCount = cursor.getInt(cursor.getColumnIndex("wifi_mms_num_MT"));
                        wifiMmsMTCount++;
                        onUpdateWiFiUsage("wifi_mms_num_MT", wifiMmsMTCount, null, 0);
                        wifiMmsMTCount = 0;
                    }
                }
            } catch (Exception e) {
                AppLog.logVerbose(TAG, "WiFiUsage onSMSForMMSReceived cursor close Catch " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (regType == 2 || regType == 4 || regType == 3) {
            // This query runs outside the try, so an exception from the query itself reaches the
            // caller instead of the catch below.
            Cursor mobileCursor = AppContext.context.getContentResolver().
                    query(MobileDataUsageTracker.contentUri, null, "mobileUsageDate = ?", new String[]{"" + today}, null);
            try {
                mobileCursor.moveToFirst();
                if (mobileCursor != null && mobileCursor.getCount() > 0) {
                    if (type.toString().equals(CallDirection.MO.toString())) {
                        mobileMmsMOCount = mobileCursor.getInt(mobileCursor.getColumnIndex("mobile_mms_num_MO"));
                        mobileMmsMOCount++;
                        onUpdateMobileDataUsage("mobile_mms_num_MO", mobileMmsMOCount, null, 0);
                        mobileMmsMOCount = 0;
                    } else {
                        mobileMmsMTCount = mobileCursor.getInt(mobileCursor.getColumnIndex("mobile_mms_num_MT"));
                        mobileMmsMTCount++;
                        onUpdateMobileDataUsage("mobile_mms_num_MT", mobileMmsMTCount, null, 0);
                        mobileMmsMTCount = 0;
                    }
                }
            } catch (Exception e) {
                // On failure this branch returns quietly without logging; the finally block still
                // closes the cursor.
                return;
            } finally {
                AppLog.logDebug(TAG, "MobileDataUsage onSMSForMMSReceived cursor close Finally");
                mobileCursor.close();
            }
        }
    }

    /**
     * Does the same as the type 0 branch of onMmsEvent: it adds one to the cellular MMS MO or MT
     * count kept in today's Wi-Fi row.
     */
    public static void onCellularMmsEvent(CallDirection type) {
        Cursor cursor = null;
        String today = getTodayDate();
        try {
            String selection = "wifiUsageDate = ?";
            String[] selectionArgs = new String[]{"" + today};
            cursor = AppContext.context.getContentResolver().
                    query(WifiUsageTracker.contentUri, null, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    if (type.toString().equals(CallDirection.MO.toString())) {
                        cellMmsMOCount = cursor.getInt(cursor.getColumnIndex("cellular_mms_num_MO"));
                        cellMmsMOCount++;
                        onUpdateWiFiUsage("cellular_mms_num_MO", cellMmsMOCount, null, 0);
                        cellMmsMOCount = 0;
                    } else {
                        cellMmsMTCount = cursor.getInt(cursor.getColumnIndex("cellular_mms_num_MT"));
                        cellMmsMTCount++;
                        onUpdateWiFiUsage("cellular_mms_num_MT", cellMmsMTCount, null, 0);
                        cellMmsMTCount = 0;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "WiFiUsage onSMSForMMSReceived cursor close Catch " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts calls in the system call log within a date window and sums their durations. The
     * result uses four keys: MO and MT counts and MO and MT duration totals, each as a decimal
     * string. A negative end time means "after beginTimeMillis" with no upper bound, while SQL
     * BETWEEN includes both ends. Without READ_CALL_LOG the method returns null instead of a map.
     */
    public static Map<String, String> getCellularCallUsage(Context mContext, long beginTimeMillis, long endTimeMillis) {
        Map<String, String> cellularDataUsage = new HashMap<String, String>();

        Cursor cursor = null;
        try {
            String selection;
            String[] selectionArgs;
            if (endTimeMillis < 0) {
                selection = CallLog.Calls.DATE + " > ?";
                selectionArgs = new String[]{"" + beginTimeMillis};
            } else {
                selection = CallLog.Calls.DATE + " between ? and ?";
                selectionArgs = new String[]{"" + beginTimeMillis, "" + endTimeMillis};
            }
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALL_LOG)
                    != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor.getCount() > 0) {
                int type_index = cursor.getColumnIndex(CallLog.Calls.TYPE);
                int dur_index = cursor.getColumnIndex(CallLog.Calls.DURATION);
                int android_dm_col = getLogTypeColumnIndex(cursor);
                long callDurIncoming = 0;
                long callDurOutgoing = 0;
                int callsNumMT = 0;
                int callsNumMO = 0;
                while (cursor.moveToNext()) {
                    String callType = cursor.getString(type_index);
                    String duration = cursor.getString(dur_index);

                    int callTypeValue = Integer.parseInt(callType);

                    // Rows are tallied only when no "logtype" column exists, and rows of type 3
                    // are skipped. When that column exists, the loop still runs, but every count
                    // and total stays 0.
                    if (android_dm_col < 0 && callTypeValue != 3) {
                        if ((callTypeValue) == CallLog.Calls.INCOMING_TYPE) //incoming
                        {
                            callsNumMT++;
                            long durationLong = 0;
                            try {
                                // A missing or non-numeric duration counts as 0, while the call
                                // itself is still counted.
                                durationLong = Long.valueOf(duration);
                            } catch (Exception e) {
                            }
                            callDurIncoming += durationLong;
                        } else if ((callTypeValue) == CallLog.Calls.OUTGOING_TYPE) //outgoing
                        {
                            callsNumMO++;
                            long durationLong = 0;
                            try {
                                durationLong = Long.valueOf(duration);
                            } catch (Exception e) {
                            }
                            callDurOutgoing += durationLong;
                        } else {
                            AppLog.logWarning(TAG, "WiFiUsage: CallLogType < 0");
                        }
                    }

                    // The map is rewritten after every row, so it holds the running totals once
                    // the loop ends. For example, two incoming calls of 30 and 45 and one outgoing
                    // call of 60 give MT "2" and "75", and MO "1" and "60".
                    cellularDataUsage.put("TOTAL_CELL_CALLS_MO", Integer.toString(callsNumMO));
                    cellularDataUsage.put("TOTAL_CELL_CALLS_MINUTES_MO", Long.toString(callDurOutgoing));
                    cellularDataUsage.put("TOTAL_CELL_CALLS_MT", Integer.toString(callsNumMT));
                    cellularDataUsage.put("TOTAL_CELL_CALLS_MINUTES_MT", Long.toString(callDurIncoming));

                }

            } else {
                // An empty window still returns all four keys, each set to "0", so callers can
                // parse them.
                cellularDataUsage.put("TOTAL_CELL_CALLS_MO", Integer.toString(0));
                cellularDataUsage.put("TOTAL_CELL_CALLS_MINUTES_MO", Long.toString(0));
                cellularDataUsage.put("TOTAL_CELL_CALLS_MT", Integer.toString(0));
                cellularDataUsage.put("TOTAL_CELL_CALLS_MINUTES_MT", Long.toString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return cellularDataUsage;
    }

    /**
     * Appends the current SSID with its quotes removed, plus a ':' separator, to today's
     * connected-AP list. For example, "A:" becomes "A:B:". Repeats are kept here, and
     * uploadWiFiUsage later reduces them to distinct names.
     */
    public static void onConnectedAP() {
        WifiManager wifiManager = (WifiManager) AppContext.
                getContext().getSystemService(Context.WIFI_SERVICE);
        String connectedSSID = wifiManager.getConnectionInfo().getSSID();
        connectedSSID = FeaturesUtil.removeDoubleQuotes(connectedSSID);

        String today = getTodayDate();

        Cursor cursor = null;

        try {
            String selection = "wifiUsageDate = ?";
            String[] selectionArgs = new String[]{"" + today};
            cursor = AppContext.context.getContentResolver().
                    query(WifiUsageTracker.contentUri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // A null stored value would be concatenated as the text "null", because Java
                // string concatenation renders null that way.
                connectedAPsList = cursor.getString(cursor.getColumnIndex("connectedAPS")) + connectedSSID + ":";
                onUpdateWiFiUsage("connectedAPS", 0, connectedAPsList, 0);
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "WiFiUsage onConnectedAP cursor close Catch " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same append as onConnectedAP, but into the registeredAPS column. It is called when a Wi-Fi
     * registration interval opens.
     */
    public static void onRegisteredAP() {
        WifiManager wifiManager = (WifiManager) AppContext.
                getContext().getSystemService(Context.WIFI_SERVICE);
        String connectedSSID = wifiManager.getConnectionInfo().getSSID();
        connectedSSID = FeaturesUtil.removeDoubleQuotes(connectedSSID);

        String today = getTodayDate();

        Cursor cursor = null;

        try {
            String selection = "wifiUsageDate = ?";
            String[] selectionArgs = new String[]{"" + today};
            cursor = AppContext.context.getContentResolver().
                    query(WifiUsageTracker.contentUri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                registeredAPsList = cursor.getString(cursor.getColumnIndex("registeredAPS")) + connectedSSID + ":";
                onUpdateWiFiUsage("registeredAPS", 0, registeredAPsList, 0);
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "WiFiUsage onRegisteredAP cursor close Catch " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    //onStartUp
    public synchronized static void onStartUp(int connType) {
        // Startup sequence, holding the class lock. First, RUNNING registrations from the previous
        // run are marked CRASH and finished ones are queued for upload. Next, open calls are
        // marked ABNORMAL. Last, today's usage rows are created and the intervals for connType are
        // opened.
        AppLog.logDebug(TAG, "Enter onStartUp");

        handleRegistrationOnStartUp();
        handleWiFiCallingOnStartUp();
        initUsageTracking(connType);
    }

    /**
     * Any registration row still RUNNING at startup cannot be closed normally any more, so it is
     * marked CRASH with end_tm "-1".
     */
    private static void handleRegistrationOnStartUp() {
        Cursor cursor = null;
        try {
            String selection = "status = ?";
            String[] selectionArgs = new String[]{
                    "" + RegistrationModel.RegistrationStatus.RUNNING.toString()};
            cursor = AppContext.getContext().getContentResolver().
                    query(RegistrationTracker.contentUri, null, selection, selectionArgs, null);

            AppLog.logDebug(TAG, "Enter onStartUp For Registration cursor count " + cursor.getCount());
            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.put("end_tm", "-1");
                    values.put("status", "CRASH");
                    // The update uses the same status filter as the query, so its first pass marks
                    // every RUNNING row at once and later passes match nothing.
                    AppContext.getContext().getContentResolver().update(
                            RegistrationTracker.contentUri, values, selection, selectionArgs);
                    AppLog.logDebug(TAG, "onStartUp For Registration cursor count Updated ");
                    // Called once for each RUNNING row found. Each call queues an upload for every
                    // SUCCESS, FAILURE or CRASH row, so with two crashed rows each pending id is
                    // queued twice.
                    handleRegistrationOnWiFiEstablished();
                }
            } else {
                AppLog.logInfo(TAG, "onStartUp Registration Cursor is null");
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "onhandleRegistrationEvent StartUp CursorClose Catch " + e.toString());
        } finally {
            if (cursor != null) {
                AppLog.logDebug(TAG, "Enter onStartUp Registration CursorClose");
                cursor.close();
            }
        }
    }

    /**
     * Marks every call row without an endCause, null or empty, as ABNORMAL with end_tm "-1". That
     * value matches the "ABNORMAL%" prefix that handleWiFiCallingOnWiFiEstablished later uploads.
     * The conference table is not touched.
     */
    private static void handleWiFiCallingOnStartUp() {
        Cursor cursor = null;
        try {
            String selection = "endCause IS NULL OR endCause = ?";
            // The single "" argument fills the second placeholder, so empty-string endCause values
            // count as open as well.
            String[] selectionArgs = new String[]{""};

            cursor = AppContext.getContext().getContentResolver().query(CallsAnalyticsTracker.contentUri, null,
                    selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    ContentValues values = new ContentValues();
                    values.put("end_tm", "-1");
                    values.put("endCause", "ABNORMAL");

                    AppLog.logDebug(TAG, "Enter onStartUp WiFiCall Update");
                    AppContext.getContext().getContentResolver().update(CallsAnalyticsTracker.contentUri, values,
                            selection, selectionArgs);
                }
            } else {
                AppLog.logDebug(TAG, "onStartUp WiFiCalling Cursor is null");
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "onHandleWiFiCallingOnStartUp CursorClose Catch" + e.toString());
        } finally {
            if (cursor != null) {
                AppLog.logDebug(TAG, "Enter onStartUp WiFiCalling CursorClose");
                cursor.close();
            }
        }
    }

    /**
     * Today's rows must exist before the intervals open, because onRegisteredAP and onConnectedAP
     * only update an existing row.
     */
    private static void initUsageTracking(int regType) {

        insertWiFiUsage();
        insertMobileUsage();
        onRegistrationCalculateTime(regType);
        onNetworkConnected(regType);
    }

    //onWiFiEstablished
    public synchronized static void onWiFiEstablished(int connType) {
        // Acts only when a Wi-Fi interval is open, meaning wifiStartTime is not -1, as set by
        // onNetworkConnected(1) or resetStartTimes. It then retries pending registration and call
        // uploads and processes past usage rows.
        AppLog.logDebug(TAG, "Enter onWiFiEstablished WifiConnected time is " + wifiStartTime);
        //WifiConnected
        if (wifiStartTime != -1) {
            handleRegistrationOnWiFiEstablished();
            handleWiFiCallingOnWiFiEstablished();
            updateUsageOnWiFiEstablished(connType);
        }
    }

    private static void handleRegistrationOnWiFiEstablished() {
        Cursor cursor = null;
        try {
            // Selects every finished registration row, whichever way it ended. RUNNING rows are
            // left for onDeRegistrationEvent.
            String selection = "status = ? OR status = ? OR status = ?";
            String[] selectionArgs = new String[]{""
                    + RegistrationModel.RegistrationStatus.SUCCESS.toString(), ""
                    + RegistrationModel.RegistrationStatus.FAILURE.toString(), ""
                    + RegistrationModel.RegistrationStatus.CRASH.toString()};

            cursor = AppContext.getContext().getContentResolver().
                    query(RegistrationTracker.contentUri, null, selection, selectionArgs, null);

            AppLog.logDebug(TAG, "Enter onWifiEstablished registration--->" + cursor.getCount());
            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    long pendingRegEventId = cursor.getLong(cursor
                            .getColumnIndex("_id"));
                    AppLog.logInfo(TAG, "onWifiEstablished registration Before Upload id =--->" + pendingRegEventId + "----" + cursor.getString(cursor
                            .getColumnIndex("status")));
                    // Each id gets its own gate check and upload thread.
                    uploadRegEvent(pendingRegEventId);
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "handleRegistrationOnWiFiEstablished CursorClose Catch " + e.toString());
        } finally {
            if (cursor != null) {
                AppLog.logDebug(TAG, "Enter onWiFiEstablished registration CursorClose");
                cursor.close();
            }
        }
    }

    private static void handleWiFiCallingOnWiFiEstablished() {

        Cursor cursor = null;
        try {
            // LIKE prefixes match endCause values starting with NORMAL, ABNORMAL, HANDOVER or
            // FAILED. A call ended with any other reason is not retried by this pass.
            String selection = "endCause like ? OR endCause like ? OR endCause like ? OR endCause like ?";
            String[] selectionArgs = new String[]{"NORMAL%", "ABNORMAL%", "HANDOVER%", "FAILED%"};

            cursor = AppContext.getContext().getContentResolver().query(CallsAnalyticsTracker.contentUri, null,
                    selection, selectionArgs, null);
            AppLog.logDebug(TAG, "Enter onWifiEstablished WiFiCall--->" + cursor.getCount());
            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    long callEventId = cursor.getLong(cursor
                            .getColumnIndex("_id"));
                    AppLog.logInfo(TAG, "onWifiEstablished WiFiCall Before Upload id =--->" + callEventId + "----" + cursor.getString(cursor
                            .getColumnIndex("endCause")));
                    uploadCallEvent(callEventId);
                }

            }
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "handleWiFiCallingOnWiFiEstablished CursorClose Catch " + e.toString());
        } finally {
            if (cursor != null) {
                AppLog.logDebug(TAG, "Enter onWiFiEstablished WiFiCall CursorClose");
                cursor.close();
            }
        }
    }

    /**
     * From onWiFiEstablished, wifiStartTime has just been checked not to be -1, so the "already
     * connected" branch is the one taken there. Either way, both usage passes run afterwards.
     */
    private static void updateUsageOnWiFiEstablished(int connType) {
        if (wifiStartTime == -1) {
            onNetworkConnected(connType);
        } else //already connected
        {
            AppLog.logDebug(TAG, "Enter onWiFiEstablished Already Connected");
        }

        uploadWiFiUsage();
        uploadMobileDataUsage();
    }

    //Flurry analytics
    public synchronized static boolean startFlurrySession() {
        // Returns the new value of the shared flag. If a session is already active, it returns
        // true without starting another. If the API key is null or empty, it returns false.
        // Otherwise it prepares the logger, resolves an identifier for FlurryAgent.a, calls
        // FlurryAgent.b with the context and key, and sets the flag.
        if (flurrySessionActive) {
            AppLog.logWarning(TAG, "Flurry Session is already running. Not starting.");
            return flurrySessionActive;
        }

        String apiKey = AppContext.getFlurryApiKey();

        AppLog.logDebug(TAG, "startFlurrySession. API_KEY_FLURRY: " + apiKey);

        if (TextUtils.isEmpty(apiKey)) {
            AppLog.logDebug(TAG, "API_KEY_FLURRY is Null or Empty." +
                    "Do not start Flurry Session.");
            // A missing key keeps the flag false, which makes the upload threads take their
            // delete-unsent path.
            flurrySessionActive = false;
            return flurrySessionActive;
        }


        AnalyticsManager analyticsMgr = new AnalyticsManager();
        FlurryEventLogger flurryStartLogger = new FlurryEventLogger(apiKey);
        analyticsMgr.addListener(flurryStartLogger);


        Context mContext = AppContext.getContext();
        // The configured DISCOVER_MSISDN value is preferred. Only a null value falls back to
        // TelephonyWrapper.getLine1Number2 for slot 0, and an empty string is passed on as it is.
        String msisdn = Engine.initPlugins().getConfig()
                .getString("DISCOVER_MSISDN", ConfigDefaults.discoverMsisdn);

        if (msisdn == null) {
            TelephonyWrapper telephonyWrapper = TelephonyWrapper.getInstance(mContext);
            msisdn = telephonyWrapper.getLine1Number2(0);
        }


        FlurryAgent.a(msisdn);
        FlurryAgent.b(mContext, apiKey);

        AppLog.logDebug(TAG, "Started Flurry Session with id " + msisdn);

        flurrySessionActive = true;
        return flurrySessionActive;
    }


    /**
     * Does nothing when no session is active; otherwise it calls FlurryAgent.b with the context
     * and clears the shared flag.
     */
    private synchronized static void stopFlurrySession() {
        if (!flurrySessionActive) {
            AppLog.logWarning(TAG, "Flurry Session is not running. Not stopping.");
            return;
        }

        FlurryAgent.b(AppContext.getContext());

        AppLog.logDebug(TAG, "Stoped Flurry Session");
        flurrySessionActive = false;
    }

    // Days are dropped from the output; only hours, minutes and seconds are shown.
    public static String formatDuration(long ms) {
        // Breaks the value down step by step: each larger unit is subtracted before the next
        // smaller one is taken. For example, 3723000 ms gives "1 Hours 2 Minutes 3 Seconds", and
        // 90000000 ms (25 hours) gives "1 Hours 0 Minutes 0 Seconds". TimeUnit truncates toward
        // zero, so -1500 ms gives "0 Hours 0 Minutes -1 Seconds".
        long dd = TimeUnit.MILLISECONDS.toDays(ms);
        ms -= java.util.concurrent.TimeUnit.DAYS.toMillis(dd);
        long hh = TimeUnit.MILLISECONDS.toHours(ms);
        ms -= java.util.concurrent.TimeUnit.HOURS.toMillis(hh);
        long mm = TimeUnit.MILLISECONDS.toMinutes(ms);
        ms -= java.util.concurrent.TimeUnit.MINUTES.toMillis(mm);
        long ss = TimeUnit.MILLISECONDS.toSeconds(ms);

        StringBuilder sb = new StringBuilder(64);
        sb.append(hh);
        sb.append(" Hours ");
        sb.append(mm);
        sb.append(" Minutes ");
        sb.append(ss);
        sb.append(" Seconds");
        return (sb.toString());
    }

    /**
     * Debug helper that writes the event name and every key and value between two banner lines. A
     * null map logs a single line instead.
     */
    private static void printEventParams(Map<String, String> eventParamMaps, String EVENT_NAME) {

        if (eventParamMaps == null) {
            AppLog.logDebug(TAG, "Hasmaap is null");
        } else {
            Set<String> keys = eventParamMaps.keySet();
            AppLog.logDebug(TAG, "Final uploads for : " + EVENT_NAME + " = ");
            AppLog.logDebug(TAG, "***************************************************************************** ");
            for (String key : keys) {
                String value = eventParamMaps.get(key);
                AppLog.logDebug(TAG, key + " = " + value);
            }
            AppLog.logDebug(TAG, "*****************************************************************************");
        }


    }

    public static String getConnectionTypeName(int i2gStatus) {
        //0:None,1:WiFi, 2:3G, 3:LTE, 4:HSPA, 5:EtherNet

        String result = "";
        // 0 returns the four-letter text "null", not a null reference, and values outside 0 to 5
        // return "".
        if (i2gStatus == 0)
            result = "null";
        else if (i2gStatus == 1)
            result = "Wi-Fi";
        else if (i2gStatus == 2)
            result = "3G";
        else if (i2gStatus == 3)
            result = "LTE";
        else if (i2gStatus == 4)
            result = "HSPA";
        else if (i2gStatus == 5)
            result = "ETHERNET";

        return result;
    }


    /**
     * Call direction used by the SMS and MMS counters. Those methods compare directions by name
     * and treat anything other than MO as MT.
     */
    public static enum CallDirection {
        MO,
        MT;
    }

    //DualSim check
    private static Object getServiceInterface(String serviceName, String ifaceClassName) throws
            NoSuchMethodException, ClassNotFoundException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {

        // Looks up a system binder through the hidden android.os.ServiceManager.getService by
        // reflection. It then converts that binder to an interface with the named AIDL class's
        // nested Stub.asInterface. getReflectionMethods treats a null result as a missing service.
        Class<?> serviceManager = Class.forName("android.os.ServiceManager");
        Method getService = serviceManager.getDeclaredMethod("getService", new Class<?>[] {
                String.class
        });
        getService.setAccessible(true);
        Object service = getService.invoke(null, serviceName);
        Class<?> stub = Class.forName(ifaceClassName + "$Stub");
        Method asInterface = stub.getDeclaredMethod("asInterface", new Class<?>[] {
                IBinder.class
        });
        asInterface.setAccessible(true);

        return asInterface.invoke(null, service);
    }

    /**
     * Reports whether the isms2 service has a sendText method with the parameter list expected for
     * this API level. Below JELLY_BEAN_MR2 that means five parameters, otherwise six. When no such
     * method is found, whether because isms2 is missing or because the method is, the whole result
     * is replaced by a TelephonyManager method dump.
     */
    private static String getReflectionMethods() {
        Object isms2 = null;
        String res = "";
        boolean ifaceAlternative3exist = false;
        try {
            isms2 = getServiceInterface("isms2", "com.android.internal.telephony.ISms");
        } catch (NoSuchMethodException e) {
            AppLog.logWarning(TAG, "exception in reading isms2. "+e.getMessage());
        } catch (ClassNotFoundException e) {
            AppLog.logWarning(TAG, "exception in reading isms2. "+e.getMessage());
        } catch (IllegalAccessException e) {
            AppLog.logWarning(TAG, "exception in reading isms2. "+e.getMessage());
        } catch (IllegalArgumentException e) {
            AppLog.logWarning(TAG, "exception in reading isms2. "+e.getMessage());
        } catch (InvocationTargetException e) {
            AppLog.logWarning(TAG, "exception in reading isms2. "+e.getMessage());
        }
        if (isms2 == null) {
            res += "service isms2 does not exist\n";
        } else {
            res += "";
            // The two lookups differ by one extra String parameter in front of the two
            // PendingIntent arguments on newer API levels.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                final Method ifaceAlternative3 = ReflectUtils.findDeclaredMethod(
                        isms2.getClass(), "sendText", String.class,
                        String.class, String.class, PendingIntent.class, PendingIntent.class);
                ifaceAlternative3exist = ifaceAlternative3 != null;
                res += ifaceAlternative3exist ? " isms2.sendText (String, String, String, PendingIntent, PendingIntent) method exists" :
                        " isms2 service does not support sendText\n";
            } else {
                final Method ifaceAlternative3 = ReflectUtils.findDeclaredMethod(
                        isms2.getClass(), "sendText", String.class,
                        String.class, String.class, String.class, PendingIntent.class, PendingIntent.class);
                ifaceAlternative3exist = ifaceAlternative3 != null;
                res += ifaceAlternative3exist ? " isms2.sendText (String, String, String, String,"
                        + " PendingIntent, PendingIntent) method exists" :
                        " isms2 service does not support sendText\n";
            }
        }
        // Runs whenever the sendText method was not found, which also discards the "service isms2
        // does not exist" note set above.
        if (!ifaceAlternative3exist) {
            res = dumpMethods(TelephonyManager.class);
        }
        return res;

    }

    /**
     * Joins the VoLTE and Wi-Fi calling availability flags with a comma, VoLTE first.
     */
    private static String getNativeSupport() {
        return NativeClientUtils.isVolteAvailable()+","+NativeClientUtils.isWifiCallingAvailable();
    }

    /**
     * Same four-field info string that onCallStarted, onConfCallLegAdded and onCallFailed build
     * inline: SDK level, manufacturer and model, the getMsisdn value, and the app version name.
     */
    private static String getDeviceInfo() {
        String sdkv = String.valueOf(TelephonyUtils.getSdkInt());
        String msisdn = getMsisdn();
        return sdkv + "," + TelephonyUtils.getDeviceManufacturerModel() + "," + msisdn + "," +
                TelephonyUtils.getAppVersionName();
    }

    /**
     * Lower-case substrings that mark a method name as telephony-related in isTelephonyMethod.
     * Short entries match many names; for example, "sim" matches getSimState.
     */
    private static final String[] telephonyKeywords = {
            "send", "sim", "sms", "gemini", "subscri", "default", "slot", "smsc", "mmsc", "ds"
    };

    /**
     * Lists the names of all declared methods first. It then adds a full signature for each method
     * whose name matches telephonyKeywords, with one parameter per line. For example, "void
     * sendX(int,java.lang.String)" becomes "sendX(", then a tabbed "int," line, then a tabbed
     * "java.lang.String)" line.
     */
    private static String dumpMethods(Class<?> show) {
        Method[] methods = show.getDeclaredMethods();
        StringBuilder sb = new StringBuilder(2048);

        sb.append("TelephonyManager methods\n");
        sb.append("------------------------\n");
        for (Method method1 : methods) {
            sb.append(method1.getName() + "\n");
        }

        for (Method method : methods) {

            if (isTelephonyMethod(method.getName())) {
                sb.append("\n" + method.getName() + "()\n");
                sb.append("-------------------------------------\n");
                // replaceAll splits on every comma, including commas inside generic types or
                // throws clauses, while only the first parenthesis of each kind gets a break.
                sb.append(new String(method.toGenericString())
                        .replaceFirst("\\(", "(\n\t")
                        .replaceAll(",", ",\n\t")
                        .replaceFirst("\\)", ")\n")
                        + "\n");
            }
        }

        sb.append("\nTelephony Properties\n");
        sb.append("---------------------------------\n");
        return sb.toString();
    }

    /**
     * True when the lower-cased name contains any keyword. For example, "getSimState" matches
     * "sim", while "getLine1Number" matches none.
     */
    private static boolean isTelephonyMethod(String meth) {
        boolean ret = false;
        for (String txt : telephonyKeywords) {
            if (meth.toLowerCase().contains(txt)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

}
