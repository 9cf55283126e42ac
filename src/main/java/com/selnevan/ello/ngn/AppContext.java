/*
 * Static holder of the process context plus cached identity values, with helpers for system
 * services, package version data, build facts and resource configuration. initialize stores the
 * application context. getContext falls back to SmartChatApplication.getContext when nothing was
 * stored, so the helpers work even before initialize runs. init also caches the own number once
 * per process.
 */
package com.selnevan.ello.ngn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.ui.SmartChatApplication;

/**
 * Process-wide access to the application context and to device and build facts that the engine,
 * the activation requests and the SIP headers use.
 */
public class AppContext {
    private static AppContext instance;

    public static Context context;
    public static String selfNumber;
    public static String deviceState;

    public static AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    /**
     * Called from the application's onCreate; until then the application instance is used.
     */
    public static void initialize(Context ctx) {
        // The application context is preferred, so a passed Activity is not kept in this static
        // field. A null ctx clears the field, and getContext then falls back to the application.
        context = ctx != null ? ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx : null;
    }

    /**
     * Called again by the engine once its services are up.
     */
    public static void init(Context ctx) {
        initialize(ctx);
        // The number is looked up only when nothing is cached, so later init calls keep the value
        // already set.
        if (selfNumber == null) {
            // After a restart the own number is cached again, as activation caches it.
            selfNumber = com.selnevan.ello.ui.util.TelephonyUtils.getSelfNumberWithoutCC();
        }
    }

    public static Context getContext() {
        if (context == null) {
            // Fills the field on first use when initialize has not run or was given null.
            context = SmartChatApplication.getContext();
        }
        return context;
    }

    public static String getPackageName() {
        final Context ctx = getContext();
        // Uses the application's stored package name when no context is available.
        return ctx != null ? ctx.getPackageName() : SmartChatApplication.packageName;
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isNetworkAvailable(Context ctx) {
        // Uses the context passed in, not the stored one. A missing manager or no active network
        // both give false.
        final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    private static PackageInfo getPackageInfo() {
        try {
            return getContext().getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    public static int getVersionCode() {
        final PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName() {
        final PackageInfo info = getPackageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /** Stored where PrefsConfig.AppSettings.getElloAppVersion reads it. */
    public static void saveVersionCode(int versionCode) {
        // apply writes asynchronously, so the value is in memory at once but may not be on disk
        // yet.
        ScConfig.getInstance().putIntPref("ELLO_APP_VERSION", versionCode).apply();
    }

    public static String getBuildNumber() {
        return Build.ID;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getTerminalModel() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** Value of the P-com.User-Equipment-Info header. */
    public static String getUserEquipmentInfo() {
        // Joins manufacturer, model, "Android" plus the release, and the app version name with
        // semicolons, as in "maker;model;Android 13;1.0". An unreadable version leaves the last
        // field empty.
        return Build.MANUFACTURER + ";" + Build.MODEL + ";Android " + Build.VERSION.RELEASE + ";" + getVersionName();
    }

    /** The analytics key; analytics skips an empty one. */
    public static String getFlurryApiKey() {
        return getContext().getString(com.sonus.wificalling.R.string.flurry_api_key);
    }

    /** Devices whose messaging app takes android.intent.action.SEND_MSG instead of ACTION_SEND. */
    public static boolean requiresSendMsgAction() {
        return false;
    }

    /** The audio proxies are used; the OpenSL ES plugin is not shipped. */
    public static boolean useOpenSles() {
        return false;
    }

    /** ARMv7 and later ABIs have NEON. */
    public static boolean isCpuNeon() {
        // Build.SUPPORTED_ABIS lists every ABI the device runs, so a 64-bit device reporting
        // arm64-v8a also counts.
        for (String abi : Build.SUPPORTED_ABIS) {
            if ("armeabi-v7a".equals(abi) || "arm64-v8a".equals(abi)) {
                return true;
            }
        }
        return false;
    }

    public static Configuration getConfiguration() {
        return getContext().getResources().getConfiguration();
    }

    /** Re-applies the configuration (locale, font scale) to the context's resources. */
    public static void applyConfiguration(Context ctx, Configuration configuration) {
        // A null context or configuration is ignored instead of raising.
        if (ctx != null && configuration != null) {
            ctx.getResources().updateConfiguration(configuration, ctx.getResources().getDisplayMetrics());
        }
    }
}
