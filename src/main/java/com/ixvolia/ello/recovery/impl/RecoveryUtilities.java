package com.ixvolia.ello.recovery.impl;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ixvolia.ello.recovery.RecoveryService;
import com.ixvolia.ello.ui.Notifications;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.provider.SmartChatDatabaseHelper;
import com.selnevan.ello.ngn.sip.CallLogService;
import com.selnevan.ello.ngn.sip.ContactService;
import com.selnevan.ello.ngn.sip.MessagingServiceImpl;
import com.selnevan.ello.ngn.sip.NgnCacheService;
import com.selnevan.ello.ngn.sip.NgnDatabaseService;

import java.io.File;

/**
 * Wipes app state: databases, shared preferences except the start log, and cache. It then exits
 * the process.
 */
public class RecoveryUtilities {
    private static final String TAG = "SmartChat:RecoveryFacade";

    private static final String SHARED_PREFS_DIRNAME = "shared_prefs";

    public static final String GOOGLE_ANALYTICS_DATABASE_NAME = "google_analytics_v2.db";

    private static final String FILE_DESC_PREFS = "Preferences";
    private static final String FILE_DESC_CACHE = "Cache";

    /**
     * Only names ending in .db are deleted; deleteDatabase() also removes each database's
     * companion journal files.
     */
    private static final String DB_SUFFIX=".db";

    /**
     * Entry point for recovery operation.
     */
    public static void doAllRecovery() {
        // remove notification
        clearWifiCallingNotification();

        // stop all services that are running.
        stopOurServices();

        // start our recovery service.
        startRecoveryService();

        // delete all databases
        deleteAllDatabases();

        // delete preferences files
        deletePreferencesFiles();

        // delete cache files
        deleteCacheFiles();

        // stop Application
        stopApplication();
    }

    /**
     * Starts Recovery Service
     */
    public static ComponentName startRecoveryService() {
        AppLog.logDebug(TAG,"Enter startRecoveryService()");
        Intent intent = new Intent(getContext(), RecoveryService.class);
        return getContext().startService(intent);
    }

    /**
     * Stops RecoveryService service.
     *
     * @return false if the service was stopped, true otherwise
     */
    public static boolean stopRecoveryService() {
        AppLog.logDebug(TAG,"Enter stopRecoveryService()");
        boolean bRet = true;
        Intent intent = new Intent(getContext(), RecoveryService.class);
        // stopService() returns true when a running service was stopped, so false here means it
        // was stopped.
        if(getContext().stopService(intent)){
            AppLog.logDebug(TAG, "Service not stopped: " + intent);
            bRet = false;
        }
        return bRet;
    }

    /**
     * Stops SmartChat's services.
     *
     * @return true if the stop succeeds, false otherwise
     */
    public static boolean stopOurServices() {
        AppLog.logDebug(TAG,"Enter stopOurServices()");
        boolean bRet = true;

        // This overwrites the initial true. The final result is true only if every listed service
        // was running and got stopped; any one not running makes it false.
        bRet = !stopThisService(NgnCacheService.class);

        if(stopThisService(CallLogService.class))
            bRet = false;

        if(stopThisService(ContactService.class))
            bRet = false;

        if(stopThisService(MessagingServiceImpl.class))
            bRet = false;

        if(stopThisService(NativeService.class))
            bRet = false;

        // RecoveryService is stopped here too; doAllRecovery starts it again right afterwards, so
        // it is running when the process exits.
        if(stopThisService(RecoveryService.class))
            bRet = false;

        if(stopThisService(NgnDatabaseService.class))
            bRet = false;

        if(stopThisService(NgnEngine.class))
            bRet = false;

        return bRet;
    }

    private static boolean stopThisService(Class<?> service){
        AppLog.logDebug(TAG,"Enter stopThisService(): " + service.getSimpleName());
        boolean bRet = true;
        Intent intent = new Intent(getContext(), service);
        if(getContext().stopService(intent)){
            AppLog.logDebug(TAG, "Service not stopped: " + intent);
            bRet = false;
        }
        return bRet;
    }

    /**
     * Used to confirm whether a given service is running.
     */
    public static boolean isServiceRunning(Class<?> cls) {
        boolean bRet = false;
        ActivityManager manager = (ActivityManager) getContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            // Matched by fully qualified class name.
            if (cls.getName()
                    .equals(service.service.getClassName())) {
                bRet = true;
                break;
            }
        }
        return bRet;
    }

    /**
     * Deletes all databases whose names end with ".db".
     *
     * @return true, if all of them were deleted.
     */
    public static boolean deleteAllDatabases() {
        boolean bRet = true;
        String[] databases = getContext().databaseList();
        for (String databaseName : databases) {

            if (databaseName.endsWith(DB_SUFFIX)) {

                if(getContext().deleteDatabase(databaseName)){
                    AppLog.logDebug(TAG, "Database deleted: " + databaseName);
                }
                else {
                    AppLog.logDebug(TAG, "Database failed to be deleted: " + databaseName);
                    bRet = false;
                }
            }
        }
        return bRet;
    }

    /**
     * The contents of the Cache directory is deleted at this point
     *
     * @return true, if all files were deleted.
     */
    public static boolean deleteCacheFiles() {
        boolean bRet = true;
        File[] files = getContext().getCacheDir().listFiles();
        // File.delete() does not recurse, so a non-empty subdirectory counts as a failure and is
        // left in place.
        for (File file : files)
            if(!deleteFile(file, FILE_DESC_CACHE))
                bRet = false;
        return bRet;
    }

    /**
     * The contents of the shared prefs dir is deleted at this point
     *
     * @return true, if all files were deleted.
     */
    public static boolean deletePreferencesFiles() {
        boolean bRet = true;
        String dataDirName = getContext().getApplicationInfo().dataDir;
        // Shared preference files live in <dataDir>/shared_prefs.
        StringBuffer sb = new StringBuffer(dataDirName + java.io.File.separator
                + SHARED_PREFS_DIRNAME);
        File[] files = new File(sb.toString()).listFiles();
        for (File file : files){
            // Exclude ourselves at this point as we donot want to delete our start state.
            if(file.getAbsolutePath().contains(StartLogger.class.getName())){
                continue;
            }

            if(!deleteFile(file, FILE_DESC_PREFS))
                bRet = false;
        }
        return bRet;
    }

    public static boolean deleteFile(File file, String description){
        boolean bRet = true;
        if (file.delete()) {
            AppLog.logDebug(TAG, description + " file deleted: " + file.getAbsolutePath());
        } else {
            AppLog.logDebug(TAG, description + " file failed to be deleted: " + file.getAbsolutePath());
            bRet = false;
        }
        return bRet;
    }


    /**
     * Exit out of the Application.
     */
    public static void stopApplication() {
        AppLog.logDebug(TAG,"Enter stopApplication()");


        // Resets the helper before exit(0), which ends the process and returns to no caller.
        SmartChatDatabaseHelper.resetInstance();

        System.exit(0);

    }

    public static Context getContext() {
        return AppContext.getContext();
    }

    private static void clearWifiCallingNotification() {
        Notifications.clearWiFiCallingNotification();
    }
}
