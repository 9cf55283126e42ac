/*
 * Static logging facade that sends each message to the Android system log, to a private file
 * through a java.util.logging FileHandler, or to both. A preference listener sets the per-level
 * gates and the two destination flags: first when initLogger seeds it with both keys, and again
 * whenever those preferences change. File output works only after initLogger succeeds, which also
 * installs a crash handler that writes uncaught exceptions to the file before re-raising them.
 * sendLogEmail zips the private log with any native log files and offers the archive through an
 * email chooser.
 */
package com.ixvolia.ello.logging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.util.NgnStringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AppLogger {
    public static boolean logEnabled, warningLogging, infoLogging, debugLogging, verboseLogging;
    /**
     * The two destination flags stay false until the destination preference is read, so no message
     * is output anywhere before initLogger runs.
     */
    private static boolean errorEnabled, warningEnabled, infoEnabled, debugEnabled,
            verboseEnabled, systemLogEnabled, privateLogEnabled;
    /**
     * Null until initLogger builds the handler; logRecord dereferences it, so every caller checks
     * fileHandlerReady or logger first.
     */
    private static Logger logger;
    /**
     * Held in a static field because SharedPreferences keeps registered listeners only weakly;
     * without this reference the listener could be collected and stop receiving changes.
     */
    private static PrefsListener prefsListener;
    private static File logFile;
    private static String destinationKey;
    private static String packageName;
    /**
     * The handler that was default before CrashHandler was installed; it is put back when a crash
     * is handled.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;
    private static final int processId = android.os.Process.myPid();
    private static final String pidTag = "(" + processId + ")";
    private static final String pidPrefix = pidTag + ": ";
    /**
     * True only after the FileHandler is attached; both failure paths in initLogger set it false.
     */
    private static boolean fileHandlerReady = false;

    static {
        // Only errors are logged until the log level preference is read
        logEnabled = true;
        errorEnabled = true;
        warningLogging = false;
        warningEnabled = false;
        infoLogging = false;
        infoEnabled = false;
        debugLogging = false;
        debugEnabled = false;
        verboseLogging = false;
        verboseEnabled = false;
        systemLogEnabled = false;
        privateLogEnabled = false;
    }


    /**
     * Maps two preference keys onto the static flags. initLogger calls it directly for both keys
     * before registering it, so the flags are set even if neither key ever changes.
     */
    private static class PrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        public void onSharedPreferenceChanged(SharedPreferences pPrefs, String pKey) {
            if (pKey.equals(destinationKey)) {
                // A missing destination defaults to both, and any other value than system, private
                // or both turns both outputs off; e.g. private gives system false and private
                // true.
                String dest = pPrefs.getString(pKey, "both");
                systemLogEnabled = "system".equals(dest) || "both".equals(dest);
                privateLogEnabled = "private".equals(dest) || "both".equals(dest);
                // Goes straight to Log.e so the change always shows in the system log whatever the
                // flags are; the file copy needs logger to exist.
                Log.e("Log", "onSharedPreferenceChanged() Log destination changed to: " + dest);
                if (logger != null)
                    logRecord(Level.SEVERE, "Log", "onSharedPreferenceChanged() Log destination changed to: " + dest);
            } else if ("LOG_LEVEL_SETTINGS".equals(pKey)) {
                // The level is read from PrefsConfig, not from the prefs passed in. Thresholds are
                // cumulative: 2 enables errors, and each step up adds warnings, info, debug and
                // verbose. So level 4 enables error, warning and info only, and anything below 2
                // disables all.
                final int level = PrefsConfig.Logging.getLogLevel();
                errorEnabled = level >= 2;
                logEnabled = errorEnabled;
                warningEnabled = level >= 3;
                warningLogging = warningEnabled;
                infoEnabled = level >= 4;
                infoLogging = infoEnabled;
                debugEnabled = level >= 5;
                debugLogging = debugEnabled;
                verboseEnabled = level >= 6;
                verboseLogging = verboseEnabled;

                Log.e("Log", "onSharedPreferenceChanged() Log level changed: " +
                        "sERR=" + errorEnabled + " sWRN=" + warningEnabled + " sINF=" + infoEnabled + " sDBG=" + debugEnabled + " sVRBS=" + verboseEnabled);
                if (logger != null)
                    logRecord(Level.SEVERE, "Log", "onSharedPreferenceChanged() Log level changed: " +
                            "sERR=" + errorEnabled + " sWRN=" + warningEnabled + " sINF=" + infoEnabled + " sDBG=" + debugEnabled + " sVRBS=" + verboseEnabled);
            }
        }
    }

    public static void clearLog(Context pContext) {
        /*
         *  Instead of deleting log file, we just truncate to 0 bytes.
         */
        if (logFile != null && logFile.exists()) {
            try {
                RandomAccessFile raf = new RandomAccessFile(logFile, "rw");
                raf.setLength(0);
                Toast.makeText(pContext, "Private log cleared", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Log.e("Log", "Error clearing log file", e);
            }
        }
    }

    public static void initDefault(Context pContext) {
        // Uses log.txt in the app files directory, appends to existing content, and caps it at
        // 10240 * 2000 = 20,480,000 bytes.
        initLogger(pContext, pContext.getFilesDir(), "log.txt", 10240 * 2000, true);
    }

    /**
     * Listener state is seeded first so the flags are valid, then the file handler is built. On a
     * first call the listener's own file writes are skipped because logger is still null.
     */
    public static void initLogger(Context pContext, File pFileDirectory, String pLogFileName, int pMaxLogSize, boolean pFileHandlerAppend) {
        destinationKey = getDestinationKey();

        SharedPreferences lPrefs = pContext.getSharedPreferences("sc_configuration", Context.MODE_PRIVATE);

        prefsListener = new PrefsListener();
        prefsListener.onSharedPreferenceChanged(lPrefs, destinationKey);
        prefsListener.onSharedPreferenceChanged(lPrefs, "LOG_LEVEL_SETTINGS");
        lPrefs.registerOnSharedPreferenceChangeListener(prefsListener);

        // Spaces become underscores, e.g. "my log.txt" becomes "my_log.txt".
        final String fileName = pLogFileName.replace(' ', '_');
        try {
            // Assigned before the handler is created, so clearLog and sendLogEmail have a path
            // even if handler creation then fails.
            logFile = new File(pFileDirectory, fileName);
            logFile.setWritable(true, false);
            logFile.setReadable(true, false);
            // Count 1 means a single file generation; the path serves as the FileHandler pattern,
            // and the size limit is in bytes.
            FileHandler handler = new FileHandler(logFile.getPath(), pMaxLogSize, 1, pFileHandlerAppend);
            handler.setErrorManager(new LogErrorManager());
            handler.setFormatter(new LogFormatter2());
            handler.setLevel(Level.ALL);
            // Logger.getLogger returns the same logger for the same name. Each further initLogger
            // call therefore adds another handler, and records are then written once per handler.
            logger = Logger.getLogger(pContext.getPackageName());
            logger.setLevel(Level.ALL);
            // Records go only to this file handler, not to the root logger's handlers.
            logger.setUseParentHandlers(false);
            logger.addHandler(handler);
            fileHandlerReady = (logger != null);
            packageName = pContext.getPackageName();
            // Crash handling is installed only when the file handler was created; the previous
            // handler is saved so it can be restored.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
            logInfo("Log", "Logger FileHandler created");

        } catch (SecurityException e) {
            fileHandlerReady = false;
            Log.e("Log", "Error creating Logger FileHandler", e);
        } catch (IOException e) {
            fileHandlerReady = false;
            Log.e("Log", "Error creating Logger FileHandler", e);
        }
    }

    private static String getDestinationKey() {
        return "LOG_DESTINATION";
    }

    /**
     * Each log method checks its level gate first, then writes to the system log and the file
     * independently. Verbose maps to Level.FINE and debug to CONFIG, which LogFormatter shows as V
     * and D.
     */
    public static void logVerbose(String pTag, String pMessage) {
        if (verboseEnabled) {
            if (systemLogEnabled) {
                Log.v(pTag, pMessage);
            }
            // fileHandlerReady keeps logRecord from reaching a null logger when initLogger has not
            // run or has failed.
            if (privateLogEnabled && fileHandlerReady) {
                logRecord(Level.FINE, pTag, pMessage);
            }
        }
    }

    public static void logDebug(String pTag, String pMessage) {
        if (debugEnabled) {
            if (systemLogEnabled) {
                Log.d(pTag, pMessage);
            }
            if (privateLogEnabled && fileHandlerReady) {
                logRecord(Level.CONFIG, pTag, pMessage);
            }
        }
    }

    public static void logInfo(String pTag, String pMessage) {
        if (infoEnabled) {
            if (systemLogEnabled) {
                Log.i(pTag, pMessage);
            }
            if (privateLogEnabled && fileHandlerReady) {
                logRecord(Level.INFO, pTag, pMessage);
            }
        }
    }

    public static void logWarning(String pTag, String pMessage) {
        if (warningEnabled) {
            if (systemLogEnabled) {
                Log.w(pTag, pMessage);
            }
            if (privateLogEnabled && fileHandlerReady) {
                logRecord(Level.WARNING, pTag, pMessage);
            }
        }
    }

    public static void logError(String pTag, String pMessage) {
        if (errorEnabled) {
            if (systemLogEnabled) {
                Log.e(pTag, pMessage);
            }
            if (privateLogEnabled && fileHandlerReady) {
                logRecord(Level.SEVERE, pTag, pMessage);
            }
        }
    }


    public static void logErrorWithThrowable(String pTag, String pMessage, Throwable pThrowable) {
        if (errorEnabled) {
            if (systemLogEnabled) {
                Log.e(pTag, pMessage, pThrowable);
            }
            if (privateLogEnabled && fileHandlerReady) {
                logRecordWithThrowable(Level.SEVERE, pTag, pMessage, pThrowable);
            }
        }
    }


    /**
     * Builds the record directly, so the tag travels as its only parameter and the thread id is
     * the OS thread id from Process.myTid. Requires a non-null logger.
     */
    private static void logRecord(Level pLogLevel, String pTag, String pMessage) {
        LogRecord record = new LogRecord(pLogLevel, pMessage);
        record.setLoggerName(logger.getName());
        record.setParameters(new Object[]{pTag});
        record.setThreadID(android.os.Process.myTid());
        logger.log(record);
    }

    private static void logRecordWithThrowable(Level pLogLevel, String pTag, String pMessage, Throwable pThrowable) {
        LogRecord record = new LogRecord(pLogLevel, pMessage);
        record.setLoggerName(logger.getName());
        record.setParameters(new Object[]{pTag});
        record.setThrown(pThrowable);
        record.setThreadID(android.os.Process.myTid());
        logger.log(record);
    }

    private static String getFeedbackEmail() {
        return PrefsConfig.Logging.getEmailLogAddress();
    }


    /**
     * Ends with a prompt so the user types a description after the version and device details; the
     * operator id is read again on each call.
     */
    private static String buildReportBody() {
        final String operatorId = PrefsConfig.Activation.getOperatorId();
        StringBuilder builder = new StringBuilder();
        // Append info about the application version and platform
        builder
                .append(("Version Name/Code: " + AppContext.getVersionName() + "/" + AppContext.getVersionCode() + "\n"))
                .append("Brand: " + Build.BRAND + "\n")
                .append("Manufacturer: " + Build.MANUFACTURER + "\n")
                .append("Model: " + Build.MODEL + "\n")
                .append("Version SDK: " + Build.VERSION.SDK_INT + "\n")
                .append("Trial code: " + operatorId + "\n\n")
                .append("Brief description of the issue and steps to reproduce: ");
        return builder.toString();
    }


    /**
     * Builds a send intent with recipients, a subject, a report body and a ZIP of the log files,
     * then starts a chooser. If zipping fails it shows a toast and starts nothing.
     */
    public static void sendLogEmail(final Context pContext, String[] pRecipients, String pSubject) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");

        // Explicit recipients take precedence. Otherwise the configured string is split on commas
        // with optional following spaces, e.g. "a, b" gives ["a", "b"]; an empty setting leaves
        // recipients unset.
        if (pRecipients != null) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, pRecipients);
        } else {
            final String recipients = getFeedbackEmail();
            if (!TextUtils.isEmpty(recipients)) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients.split(",\\s*"));
            }
        }

        // Without a subject, one is built from getLine1Number2(0) labelled MSISDN, or, when that
        // is empty, from getDeviceId(0) labelled IMEI.
        if (!TextUtils.isEmpty(pSubject)) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, pSubject);
        } else {
            final TelephonyWrapper lTelephony = TelephonyWrapper.getInstance(pContext);
            String lIdentifier = lTelephony.getLine1Number2(0);
            if (NgnStringUtils.isEmpty(lIdentifier)) {
                lIdentifier = "IMEI : " + lTelephony.getDeviceId(0);
            } else {
                lIdentifier = "MSISDN:" + lIdentifier;
            }
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, lIdentifier);
        }

        emailIntent.putExtra(Intent.EXTRA_TEXT, buildReportBody());
        ArrayList<File> fileList = new ArrayList<>(3);
        fileList.add(logFile);

        String filesDir = pContext.getFilesDir().getAbsolutePath();
        File log0 = new File(filesDir + "/ndklog0.txt");
        // Native logs are attached only if present, regular and readable; a missing one only logs
        // a warning.
        if (log0.exists() && log0.isFile() && log0.canRead()) {
            fileList.add(log0);
        } else {
            logWarning("Log", "Log file does not exit: " + filesDir + "/ndklog0.txt");
        }

        File log1 = new File(filesDir + "/ndklog1.txt");
        if (log1.exists() && log1.isFile() && log1.canRead()) {
            fileList.add(log1);
        } else {
            logWarning("Log", "Log file does not exit: " + filesDir + "/ndklog1.txt");
        }

        // The ZIP sits beside the log with .txt replaced, e.g. files/log.txt becomes
        // files/log.zip, overwriting any earlier archive.
        String zipFile = logFile.getPath().replace(".txt", ".zip");

        File zip = null;
        try {
            zip = zipFiles(zipFile, fileList.toArray(new File[]{}));

        } catch (Exception e) {
            logErrorWithThrowable("Log", "Exception creating ZIP file for logs.", e);
            Toast.makeText(pContext, "Error ZIPing log files", Toast.LENGTH_SHORT).show();
            return;
        }

        // The authority is looked up from the manifest; the read-permission flag below lets the
        // receiving app open this content URI.
        Uri uri = FileProvider.getUriForFile(pContext, getFileProviderAuthority(pContext), zip);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // To make sure the email client app (gmail) opens we set the package
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.setPackage("com.google.android.gm");

        // Open the Chooser as one should never open it directly, but rather, always give a fallback option
        Intent intentToOpen = Intent.createChooser(emailIntent, "Email log file...");
        // Needed because pContext may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intentToOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pContext.startActivity(intentToOpen);
    }


    /**
     * Writes each input as an entry named by its last path segment, e.g. /data/x/files/ndklog0.txt
     * becomes ndklog0.txt, copying in 2048-byte chunks. Two inputs with the same name make
     * putNextEntry throw a duplicate-entry ZipException. Every exception is rethrown as a
     * RuntimeException.
     */
    public static File zipFiles(String zipFileName, File... inputFiles) {
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[2048];
            for (int i = 0; i < inputFiles.length; i++) {
                logVerbose("Compress", "Adding: " + inputFiles[i].getAbsolutePath());
                FileInputStream fi = new FileInputStream(inputFiles[i]);
                origin = new BufferedInputStream(fi, 2048);
                ZipEntry entry = new ZipEntry(
                        inputFiles[i].getAbsolutePath().substring(
                                inputFiles[i].getAbsolutePath().lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            out.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return new File(zipFileName);
    }



    /**
     * Returns the authority of the first declared provider whose class is exactly
     * android.support.v4.content.FileProvider, or null if none matches. When the app declares no
     * providers the array is null; the resulting exception is logged and also yields null.
     */
    private static String getFileProviderAuthority(Context pContext) {
        try {
            PackageInfo packageInfo;
            packageInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_PROVIDERS);
            for (int i = 0; i < packageInfo.providers.length; i++) {
                if ("android.support.v4.content.FileProvider".equals(packageInfo.providers[i].name)) {
                    return packageInfo.providers[i].authority;
                }
            }
            return null;
        } catch (Exception e) {
            logErrorWithThrowable("Log", "getFileProviderAuthority() caught exception: ", e);
            return null;
        }
    }


    /**
     * Writes the crash with process, PID and thread details straight to the file, bypassing the
     * level and destination gates. It then re-raises the throwable on a new thread.
     */
    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        public void uncaughtException(Thread pThread, Throwable pThrowable) {
            if (logger != null) {
                logRecordWithThrowable(Level.SEVERE, "Log", "Process: " + packageName + ", PID: " + processId + ", Thread id: " + pThread.getId() + ", Thread: " + pThread.getName(), pThrowable);
            }
            // Restoring before starting RethrowThread sends the re-raised exception to the
            // previous handler instead of back into this one.
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
            (new RethrowThread(pThread, pThrowable)).start();
        }

    }

    private static class RethrowThread extends Thread {
        private Thread originalThread;
        private Throwable originalThrowable;

        public RethrowThread(Thread pOriginalThread, Throwable pOriginalThrowable) {
            super();
            originalThread = pOriginalThread;
            originalThrowable = pOriginalThrowable;
        }

        public void run() {
            // The original throwable becomes the cause, so its stack trace is kept.
            throw new RuntimeException("Original Thread: " + originalThread.getId(), originalThrowable);
        }
    }

}
