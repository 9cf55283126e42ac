/*
 * Boots the app's engine when the process starts and keeps a registry of live activities. onCreate
 * sets up config, logging, app context and analytics. It then stops the app if runtime permissions
 * are missing or the app is not whitelisted. Otherwise, unless RecoveryService handles startup, it
 * calls startInitPhase. startInitPhase compares the installed version code with the stored one to
 * detect an upgrade, then starts the engine either on a background thread pool or inline. The
 * activity lifecycle callbacks fill a map of weak references that finishAllActivities2 walks to
 * close every activity still alive.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ArrayRes;
import android.support.annotation.BoolRes;
import android.support.annotation.IntegerRes;

import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.ello.R;
import com.ixvolia.ello.badge.BadgeManager;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.logging.AppLogger;
import com.ixvolia.ello.recovery.RecoveryService;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.analytics.AnalyticsManager;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SmartChatApplication extends Application
                                   implements Application.ActivityLifecycleCallbacks {

    /**
     * Assigned in the constructor, before onCreate runs, so getInstance, getContext and the static
     * resource helpers work from the moment the platform builds the Application object; before
     * that they would see null.
     */
    private static SmartChatApplication sInstance;
    public static String packageName;
    /**
     * Lowercased once, when the class loads; in this class it is only written to the debug log.
     */
    static final String deviceModel = Build.MODEL.toLowerCase();

    /**
     * Starts true and changes only through activate and deactivate.
     */
    private static boolean sIsActive = true;
    /**
     * Set to true by markReady; this class never sets it back to false.
     */
    private static boolean sIsReady = false;

    public SmartChatApplication() {
        sInstance = this;
    }

    public static SmartChatApplication getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return getInstance();
    }

    /**
     * Detects an upgrade, starts the engine if it is neither starting nor started, runs upgrade
     * handling, and records the current version code. It can be called more than once, because the
     * isStarting/isStarted check keeps the engine from starting twice.
     */
    public void startInitPhase(){
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","startInitPhase");
        }
        // Stays 0 if the package lookup fails, so the upgrade test below can then only pass if the
        // stored code is below zero.
        int currentVersion = 0;
        try {
            final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int previousVersionCode = PrefsConfig.AppSettings.getElloAppVersion();
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.MODEL : "+deviceModel);
        }
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.VERSION.SDK : "+Build.VERSION.SDK_INT+
                    " Current version : "+currentVersion+" Previous version : "+previousVersionCode);
        }
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.VERSION code : "+AppContext.getVersionCode()+
                    "Build.VERSION name : "+AppContext.getVersionName());
        }
        boolean isUpgrade = false;
        // An upgrade needs two things: a stored code that differs from
        // ConfigDefaults.elloAppVersion, and an installed code strictly higher than the stored
        // one. Example: stored 41, installed 42 gives an upgrade; 42 and 42 does not; stored 43,
        // installed 42 (a downgrade) does not.
        if (previousVersionCode != ConfigDefaults.elloAppVersion && currentVersion > previousVersionCode) {
            isUpgrade = true;
        }
        // May return null; in that case nothing is started, but upgrade handling and saving the
        // version still run.
        NgnEngine engine = Engine.initPlugins();
        if(engine != null ) {
            engine.resetVariables();
            if(!engine.isStarting() && !engine.isStarted()) {
                if(AppContext.isNetworkAvailable(this)) {
                    // With network available, start and the upgrade config pull run on the shared
                    // thread pool, so they may still be running when this method returns. Without
                    // network, phase 1 and phase 2 run inline on the calling thread and no config
                    // pull is triggered.
                    new BackgroundInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, isUpgrade);
                } else {
                    engine.startPhase1();
                    engine.startPhase2();
                }
            }
        }
        if (isUpgrade) {
            if (AppLogger.infoLogging) AppLogger.logInfo("SmartChat:SmartChatApplication", "App Upgraded Successfully");
            // Runs on the calling thread even when no engine was obtained, and it can overlap with
            // BackgroundInitTask.
            handleAppUpgrade();
        }
        // Stores the code found above, which is 0 if the package lookup failed.
        AppContext.saveVersionCode(currentVersion);
        BadgeManager.refreshBadge(getContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ScConfig is initialized first, ahead of the logger and the PrefsConfig reads and
        // putStringPref writes below.
        ScConfig.getInstance().initialize2(getApplicationContext());
        AppLogger.initDefault(this);
        if(AppLogger.infoLogging){
        AppLogger.logInfo("SmartChat:SmartChatApplication","onCreate()");
        }

        // Cleared at every process start.
        InCallActivity.sIsRunning=false;
        // Cached as a static so other code can read the package name without a Context.
        packageName = getPackageName();
        if(AppLogger.infoLogging){
        AppLogger.logInfo("SmartChat:SmartChatApplication","sPackageName : "+packageName);

        }
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.VERSION.RELEASE : "+Build.VERSION.RELEASE);
        }
        if(AppLogger.debugLogging){
        AppLogger.logDebug("SmartChat:SmartChatApplication","Build.VERSION.CODENAME : "+Build.VERSION.CODENAME);
        }
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.VERSION.INCREMENTAL : "+Build.VERSION.INCREMENTAL);
        }
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.VERSION_CODES.BASE : "+Build.VERSION_CODES.BASE);
        }
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.DISPLAY : "+Build.DISPLAY);
        }
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.FINGERPRINT : "+Build.FINGERPRINT);
        }
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.BOOTLOADER : "+Build.BOOTLOADER);
        }
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.HARDWARE : "+Build.HARDWARE);
        }
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.HOST: "+Build.HOST);
        }
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.ID : "+Build.ID);
        }
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.SERIAL : "+Build.SERIAL);
        }
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.TAGS : "+Build.TAGS);
        }
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.BOARD : "+Build.BOARD);
        }
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.PRODUCT : "+Build.PRODUCT);
        }
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.TIME : "+Build.TIME);
        }
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.DEVICE : "+Build.DEVICE);
        }
        if(AppLogger.debugLogging){
            AppLogger.logDebug("SmartChat:SmartChatApplication","Build.BRAND : "+Build.BRAND);
        }
        AppContext.initialize(getContext());
        CarrierRules.getInstance().reset();
        AppLibRegistry.registerAppInstance(SmartChatAppInterface.getInstance());
        AppLog.setLogLevel(PrefsConfig.Logging.getLogLevel());
        // The stored LOG_DESTINATION is overwritten on every start with the release default taken
        // from resources.
        String dest = getString(R.string.config_LOG_DESTINATION_RELEASE_default);
        ScConfig.getInstance().putStringPref("LOG_DESTINATION", dest);
        Notifications.initialize(this);
        AnalyticsManager.initAnalytics(this);
        // Registered before the permission gate, so activity tracking is active even on the
        // early-terminate paths below.
        registerActivityLifecycleCallbacks(this);
        {
            // On the failed branches the engine only loads its JNI library, terminateApp is called
            // and onCreate returns, so startInitPhase never runs.
            if ( TelephonyUtils.needsRuntimePermissions() ) {
                if (!TelephonyUtils.areAllPermsGranted()) {
                    if (AppLogger.warningLogging)
                        AppLogger.logWarning("SmartChat:SmartChatApplication", "All permissions are not granted. Don't initialize app");
                    NgnEngine engine = Engine.initPlugins();
                    if (engine != null) {
                        engine.loadJniLibrary();
                    }
                    IxvoliaAppUtils.terminateApp(this,false,true);
                    return;
                } else if (!TelephonyUtils.isAppInWhiteList()) {
                    if (AppLogger.warningLogging)
                        AppLogger.logWarning("SmartChat:SmartChatApplication", "App is not in Whitelist. Don't initialize app");
                    NgnEngine engine = Engine.initPlugins();
                    if (engine != null) {
                        engine.loadJniLibrary();
                    }
                    IxvoliaAppUtils.terminateApp(this, false, true);
                    return;
                }
            }

            // If restartOrRecover returns true it has taken over startup, and startInitPhase is
            // skipped.
            if (!RecoveryService.restartOrRecover()) {
                startInitPhase();
            }
        }
    }

    /**
     * On upgrade: clears conversation notifications and nulls the stored activation expiry. It
     * then runs the activation SIM check against the default PLMN list from resources; a result of
     * 0 deactivates the service.
     */
    private void handleAppUpgrade() {
        if(AppLogger.infoLogging)AppLogger.logInfo("SmartChat:SmartChatApplication","handleAppUpgrade");
        ConversationLists.clearNotification();
        ScConfig.getInstance().putStringPref("configAcs_ACTIVATION_EXPIRY", null);
        // Goes through the static helper, which needs sInstance; that field is already set by the
        // time onCreate runs.
        String[] plmnList = getStringArrayRes(com.sonus.wificalling.R.array.config_plmn_list_default);
        int simCheck = TelephonyUtils.performSimCheck(TelephonyUtils.SimCheckType.ACTIVATION_SIM_CHECK, plmnList);
        if(AppLogger.debugLogging)AppLogger.logDebug("SmartChat:SmartChatApplication","simCheck : "+simCheck);
        if (simCheck == 0) {
            ServiceActivationUtil.deactivateService();
        }
    }

    public static boolean isActive() {
        return sIsActive;
    }

    public static void activate() {
        sIsActive = true;
    }

    public static void deactivate() {
        sIsActive = false;
    }

    public static void markReady() {
        sIsReady = true;
    }

    /**
     * The three resource helpers read through sInstance, so they fail with a NullPointerException
     * if called before the Application object exists.
     */
    public static boolean getBoolRes(@BoolRes int resId) {
        return sInstance.getResources().getBoolean(resId);
    }

    public static int getIntRes(@IntegerRes int resId) {
        return sInstance.getResources().getInteger(resId);
    }

    public static String[] getStringArrayRes(@ArrayRes int resId) {
        return sInstance.getResources().getStringArray(resId);
    }

    /**
     * Only logs. Each level is written at error level when logEnabled is on, followed by a fresh
     * memory snapshot; nothing is released.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (AppLogger.logEnabled) AppLogger.logError("SmartChat:SmartChatApplication", "onTrimMemory() level="+level);
        switch(level) {
            case TRIM_MEMORY_COMPLETE:
                if (AppLogger.logEnabled) AppLogger.logError("SmartChat:SmartChatApplication",
                        "onTrimMemory() TRIM_MEMORY_COMPLETE: the process is nearing the end of the background LRU list, and if more memory isn't found soon it will be killed");
                break;
            case TRIM_MEMORY_MODERATE:
                if (AppLogger.logEnabled) AppLogger.logError("SmartChat:SmartChatApplication",
                        "onTrimMemory() TRIM_MEMORY_MODERATE: the process is around the middle of the background LRU list");
                break;
            case TRIM_MEMORY_BACKGROUND:
                if (AppLogger.logEnabled) AppLogger.logError("SmartChat:SmartChatApplication",
                        "onTrimMemory() TRIM_MEMORY_BACKGROUND: the process has gone on to the LRU list");
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                if (AppLogger.logEnabled) AppLogger.logError("SmartChat:SmartChatApplication",
                        "onTrimMemory() TRIM_MEMORY_UI_HIDDEN: the process had been showing a user interface, and is no longer doing so");
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                if (AppLogger.logEnabled) AppLogger.logError("SmartChat:SmartChatApplication",
                        "onTrimMemory() TRIM_MEMORY_RUNNING_CRITICAL: the process is not an expendable background process, but the device is running extremely low on memory and is about to not be able to keep any background processes running.");
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                if (AppLogger.logEnabled) AppLogger.logError("SmartChat:SmartChatApplication",
                        "onTrimMemory() TRIM_MEMORY_RUNNING_LOW: the process is not an expendable background process, but the device is running low on memory");
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
                if (AppLogger.logEnabled) AppLogger.logError("SmartChat:SmartChatApplication",
                        "onTrimMemory() TRIM_MEMORY_RUNNING_MODERATE: the process is not an expendable background process, but the device is running moderately low on memory");
                break;
            default:
                if (AppLogger.logEnabled) AppLogger.logError("SmartChat:SmartChatApplication",
                        "onTrimMemory() Unknown memory management level: " + level);
        }
        ActivityManager.MemoryInfo memInfo = getMemoryInfo();
        if (AppLogger.logEnabled) AppLogger.logError("SmartChat:SmartChatApplication",
                "onTrimMemory() availMem="+memInfo.availMem+", lowMemory="+memInfo.lowMemory+", threshold="+memInfo.threshold+", totalMem="+memInfo.totalMem);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (AppLogger.logEnabled) AppLogger.logError("SmartChat:SmartChatApplication", "onLowMemory()");
    }

    /**
     * Fills a new MemoryInfo on each call from the ActivityManager system service.
     */
    public static ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);
        return memInfo;
    }


    /**
     * Keyed by the activity's hashCode. Values are weak references, so the map does not keep a
     * destroyed activity in memory; entries whose referent has been collected are pruned in
     * finishAllActivities2.
     */
    private static HashMap<Integer, WeakReference<? extends Activity>> sRunningActivities = new HashMap<>(4);
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Guarded by the map's own monitor, like the removal and the walk in finishAllActivities2,
        // because the map is a plain HashMap shared through a static.
        synchronized (sRunningActivities) {
            sRunningActivities.put(activity.hashCode(), new WeakReference<>(activity));
            if (AppLogger.debugLogging) AppLogger.logDebug("SmartChat:SmartChatApplication", "onActivityCreated() " + activity.getClass().getSimpleName() + " running activities = "+sRunningActivities.size());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (AppLogger.debugLogging) AppLogger.logDebug("SmartChat:SmartChatApplication", "onActivityStarted() " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (AppLogger.debugLogging) AppLogger.logDebug("SmartChat:SmartChatApplication", "onActivityResumed() " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (AppLogger.debugLogging) AppLogger.logDebug("SmartChat:SmartChatApplication", "onActivityPaused() " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (AppLogger.debugLogging) AppLogger.logDebug("SmartChat:SmartChatApplication", "onActivityStopped() " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (AppLogger.debugLogging) AppLogger.logDebug("SmartChat:SmartChatApplication", "onActivitySaveInstanceState() " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (sRunningActivities) {
            // Removes the entry under the same hashCode key used when it was added.
            sRunningActivities.remove(activity.hashCode());
            if (AppLogger.debugLogging) AppLogger.logDebug("SmartChat:SmartChatApplication", "onActivityDestroyed() " + activity.getClass().getSimpleName() + " running activities = "+sRunningActivities.size());
        }
    }

    /**
     * Walks the registry under its lock. It removes entries whose reference or referent is gone
     * and posts finish() for each live activity to that activity's UI thread. Entries for live
     * activities stay in the map until onActivityDestroyed removes them.
     */
    public static void finishAllActivities2() {
        synchronized (sRunningActivities) {
            if (AppLogger.debugLogging) AppLogger.logDebug("SmartChat:SmartChatApplication", "finishAllActivities() running activities = "+sRunningActivities.size());
            // An explicit iterator is used so stale entries can be removed during the walk without
            // a ConcurrentModificationException.
            Iterator<Map.Entry<Integer, WeakReference<? extends Activity>>> it = sRunningActivities.entrySet().iterator();
            while(it.hasNext()) {
                WeakReference rf = it.next().getValue();
                if (rf == null) {
                    it.remove();
                    continue;
                }
                final Activity activity = (Activity)rf.get();
                if (activity == null) {
                    it.remove();
                    continue;
                }

                if (AppLogger.debugLogging) AppLogger.logDebug("SmartChat:SmartChatApplication", "finishAllActivities() finishing activity: " + activity.getClass().getSimpleName());
                // runOnUiThread makes finish() run on the activity's UI thread even when this
                // method is called from another thread; on the UI thread itself it runs at once.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });

            }
        }
    }

    /**
     * Inner AsyncTask that starts the engine off the main thread. It fetches the engine again with
     * Engine.initPlugins and is launched only after startInitPhase has seen a non-null engine.
     */
    class BackgroundInitTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... params) {
            // params[0] is the upgrade flag; startInitPhase always passes exactly one value.
            boolean isUpgrade = params[0];
            NgnEngine engine = Engine.initPlugins();
            engine.start();
            if(isUpgrade) {
                // The config pull on upgrade happens only on this network path, after start
                // returns.
                ConfigPullManager.checkConfigPullOnUpgrade();
            }
            return null;
        }
    }

}
