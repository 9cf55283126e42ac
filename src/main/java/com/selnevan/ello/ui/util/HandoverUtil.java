/*
 * Tracks the handover of an ongoing call out of its current network, keeping all progress in
 * static fields that every method reads and writes: timestamps, pending, confirmed and triggered
 * flags, the STN and remote numbers, and network labels. prepareHandoverCall runs
 * isHandoverAllowed, which checks the session, saves call details to preferences and either sets
 * the triggered flag or starts PS-to-PS preparation. onPsToPsHandoverStatus reacts to the result
 * and may call startHandout, which leads to performHandoverCall placing the call 100 ms later on
 * the main looper. startHandoverTimer arms handleHoTimeout, and cancelHoTimer disarms it. UI
 * callbacks are posted to the main looper, and analytics run on new threads.
 */
package com.selnevan.ello.ui.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.selnevan.ello.Engine;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.HandoverModel;
import com.selnevan.ello.analytics.RegistrationException;
import com.selnevan.ello.activation.PhoneStateMonitor;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.ngn.sip.NgnSipService;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.remotetester.RemoteTesterReporter;

import java.util.Date;

/**
 * HandoverUtil - Utility class for handover call tracking and status.
 */
public class HandoverUtil {

    // Handover state
    private static long handoverStartTime;
    /**
     * Set to -1 by resetHandoverState and by the abort paths in isHandoverAllowed, and set to the
     * current time when a PS-to-PS status arrives or the handover call is placed; getHandoverTimes
     * reports it after the start time.
     */
    private static long handoverStatusTime;
    /**
     * Written only through setHandoutReason: performHandoverCall sets it to manualReason for
     * supported type 3, and the weak-signal abort in isHandoverAllowed sets it to null.
     */
    private static String handoutReason;

    // Timer
    private static long hoTimerDelay = 15000;

    // Configuration
    private static String handoverNumber = null;
    /**
     * Set by startHandout and nulled by the delayed call runnable in performHandoverCall, so each
     * STN is used for at most one handover call.
     */
    public static String stnNumber = null;

    // Flags
    public static boolean handoverPending = false;
    public static boolean handoverConfirmed = false;
    /**
     * handoverDone and handoverCallMade are set to true only inside the delayed runnable of
     * performHandoverCall and are never cleared in this class.
     */
    public static boolean handoverDone = false;
    public static boolean handoverCallMade = false;
    /**
     * Changed only through setHandoverTriggered, so that clearing it also clears the provider's
     * handover call info and psHandoutActive.
     */
    public static boolean handoverTriggered = false;

    // Timer state (prefixed ho)
    private static boolean hoTimerActive = false;
    /**
     * The handler and the timeout task are created lazily by startHandoverTimer. Both are nulled
     * by cancelHoTimer and by handleHoTimeout, so the next start builds fresh ones.
     */
    private static Handler hoHandler = null;
    private static Runnable hoTimeoutTask = null;

    // Network type strings
    public static String cellType;
    public static String targetNetworkType;
    public static String handoverType;

    // Handover type constants
    public static int hoTypePs = 0;
    /**
     * hoTypePs and hoTypeNone both equal 0, so a status compared with hoTypePs also matches a
     * value sent as hoTypeNone. These values are passed to notifyHandoverType and to
     * HandoverModel.
     */
    public static int hoTypeCs = 1;
    public static int hoTypeIms = 2;
    public static int hoTypeWlan = 3;
    public static int hoTypeMobile = 4;
    public static int hoTypeNone = 0;

    /**
     * Loaded from the supported handover type when the class loads, reloaded by
     * resetHandoverState, and forced to 1 by startHandout.
     */
    public static int currentHoType = PrefsConfig.Handover.HandoverStatus.getSupportedHoType();
    /**
     * Stays at -200 until prepareHandoverCall stores the average RSSI, which it does only while
     * the registration interface is WLAN; resetHandoverState puts it back to -200.
     */
    private static int wlanRssi = -200;

    // Quality labels
    public static String packetLossLabel = "Packet Loss";
    public static String jitterLabel = "Ave Jitter";
    public static String wifiRssiLabel = "Wi-Fi RSSI";
    /**
     * Stored as the handout reason after a handover call when the supported type is 3.
     */
    public static String manualReason = "Manual";

    // Network names
    public static String operatorName = null;
    /**
     * networkName and operatorName are refreshed by every setTargetNetwork call, even when the
     * type is unrecognised. operatorName receives the value of TelephonyUtils.getWifiBssid.
     */
    public static String networkName = null;

    // PS-to-PS handout flag (prefixed ps)
    public static boolean psHandoutActive = false;

    /**
     * Begins a fresh attempt: the start time becomes now, the status time goes to -1, the labels
     * and RSSI are cleared, and the handover type is re-read. prepareHandoverCall calls it only
     * when no handout is already triggered.
     */
    public static void resetHandoverState() {
        handoverStartTime = NumberUtils.now();
        handoverStatusTime = -1;
        handoverType = null;
        cellType = null;
        targetNetworkType = null;
        wlanRssi = -200;

        currentHoType = PrefsConfig.Handover.HandoverStatus.getSupportedHoType();
    }

    /**
     * The handler is bound to the main looper, so handleHoTimeout runs there whatever thread
     * starts the timer. The handler and runnable are built only when absent, and the delay is
     * re-read from the registry on each call.
     */
    public static void startHandoverTimer() {
        AppLog.logDebug("HandoverUtil", "inside runHOTimer");

        if (hoHandler == null) {
            hoHandler = new Handler(Looper.getMainLooper());
            hoTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    AppLog.logDebug("HandoverUtil", "HO Timer fired!!!!");
                    handleHoTimeout();
                }
            };
        }

        CarrierRules registry = AppLibRegistry.getAppInstance();
        if (registry != null) {
            hoTimerDelay = registry.getHoTimerDelay();
        }

        // cancelHoTimer removes this same runnable instance, which is why the task is kept in a
        // field.
        hoHandler.postDelayed(hoTimeoutTask, hoTimerDelay);
        hoTimerActive = true;
    }

    /**
     * Joins the two timestamps with a comma. For example, a start of 12345 with no status yet
     * gives "12345,-1".
     */
    public static String getHandoverTimes() {
        return handoverStartTime + "," + handoverStatusTime;
    }

    public static int getWlanRssi() {
        return wlanRssi;
    }

    /**
     * Maps a TelephonyManager network type to a label, clearing the old value first. HSDPA, HSPA
     * and HSUPA give "HSPA", UMTS gives "3G", and LTE, EHRPD and HSPAP give "LTE". Any other type,
     * including -1, leaves the label null; for example, NETWORK_TYPE_GSM gives null.
     */
    public static void setCellType(int networkType) {
        cellType = null;
        if (networkType != -1) {
            if (networkType == TelephonyManager.NETWORK_TYPE_HSDPA ||
                networkType == TelephonyManager.NETWORK_TYPE_HSPA ||
                networkType == TelephonyManager.NETWORK_TYPE_HSUPA) {
                cellType = "HSPA";
            } else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS) {
                cellType = "3G";
            } else if (networkType == TelephonyManager.NETWORK_TYPE_LTE ||
                       networkType == TelephonyManager.NETWORK_TYPE_EHRPD ||
                       networkType == TelephonyManager.NETWORK_TYPE_HSPAP) {
                cellType = "LTE";
            }
        }
    }

    public static int getCurrentHoType() {
        AppLog.logDebug("HandoverUtil", "getCurrentHOType = " + currentHoType);
        return currentHoType;
    }

    public static String getCellType() {
        return cellType;
    }

    public static String getNetworkName() {
        return networkName;
    }

    public static String getOperatorName() {
        return operatorName;
    }

    /**
     * A TYPE_WIFI network gives "Wi-Fi" whatever its subtype, but only when the subtype is not -1.
     * Otherwise the subtype is mapped as in setCellType. For example, (TYPE_WIFI, 0) gives
     * "Wi-Fi", while (TYPE_WIFI, -1) leaves the label null.
     */
    public static void setTargetNetwork(int networkType, int subtype) {
        targetNetworkType = null;
        networkName = TelephonyUtils.getCachedInfoOrEmpty();
        operatorName = TelephonyUtils.getWifiBssid(AppContext.context);

        if (networkType != -1 && subtype != -1) {
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                targetNetworkType = "Wi-Fi";
            } else if (subtype == TelephonyManager.NETWORK_TYPE_HSDPA ||
                       subtype == TelephonyManager.NETWORK_TYPE_HSPA ||
                       subtype == TelephonyManager.NETWORK_TYPE_HSUPA) {
                targetNetworkType = "HSPA";
            } else if (subtype == TelephonyManager.NETWORK_TYPE_UMTS) {
                targetNetworkType = "3G";
            } else if (subtype == TelephonyManager.NETWORK_TYPE_LTE ||
                       subtype == TelephonyManager.NETWORK_TYPE_EHRPD ||
                       subtype == TelephonyManager.NETWORK_TYPE_HSPAP) {
                targetNetworkType = "LTE";
            }
        }

        AppLog.logDebug("HandoverUtil", "setOBTTForHO " + targetNetworkType + "subtype= " + subtype);
    }

    public static String getTargetNetworkType() {
        return targetNetworkType;
    }

    public static String getHandoverType() {
        return handoverType;
    }

    public static void setHandoverType(String type) {
        handoverType = type;
    }

    /**
     * Runs on the main looper when the timer fires. It logs the failure to analytics, clears the
     * timer and triggered state, stops the SIP alarm timers and the pending and confirmed flags,
     * then plays a tone and shows the failure toast.
     */
    public static void handleHoTimeout() {
        AppLog.logDebug("HandoverUtil", "inside handleHOTimer");

        if (RemoteTestUtil.isRemoteTestInProgress()) {
            RemoteTesterReporter.report("RO SMS Failed");
        }

        try {
            AppLog.logDebug("HandoverUtil", "Tigger HO Failed so calling wificallhandover failed");
            // Only the session at index 0 gets the failed-handover analytics event. If that
            // session is null, the step is skipped, but the CS handover event is still logged.
            NgnAVSession session = NgnAVSession.getSessionAt(0);
            if (session != null) {
                AnalyticsUtil.onCallHandOverFailed(session.wifiCallEventId);
            }
            notifyHandoverEvent(hoTypeCs);
        } catch (RegistrationException e) {
            AppLog.logDebug("HandoverUtil", "onWiFiCallEnd Analytics Exception");
            e.printStackTrace();
        }

        // The timer fields and the triggered flag are reset only when a timer was marked active.
        // setHandoverTriggered(false) also clears the provider handover info and psHandoutActive.
        if (hoTimerActive && hoHandler != null) {
            hoHandler = null;
            hoTimeoutTask = null;
            hoTimerActive = false;
            setHandoverTriggered(false);
        }

        // stopTimers runs on its own new thread rather than on the main looper that delivered the
        // timeout.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SipService.AlarmHandler.stopTimers();
            }
        }).start();

        handoverPending = false;
        handoverConfirmed = false;

        displayHandoverFailedMessage();
    }

    /**
     * Plays a prompt tone at once on the music stream at volume 100, the top of ToneGenerator's 0
     * to 100 range. The CS notification and toast are posted to the main looper, and callbacks is
     * checked for null when the runnable runs, not when it is posted.
     */
    private static void displayHandoverFailedMessage() {
        AppLog.logDebug("HandoverUtil", "inside displayHOFailedMessager");
        final Context context = AppContext.getContext();

        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (AppLibRegistry.callbacks != null) {
                    AppLibRegistry.callbacks.notifyHandoverType(hoTypeCs);
                    AppLibRegistry.callbacks.showToast(118, context);
                } else {
                    AppLog.logDebug("HandoverUtil", "AppLibIntf.mAppInstance == null, cannot display toast");
                }
            }
        });
    }

    /**
     * Handles a PS-to-PS handover status. It first notifies the UI when handout is enabled, then
     * records the status time. A status equal to hoTypePs posts a WLAN or mobile indication.
     * Supported type 3 with handover type TRANSPORT or REGISTER starts a CS handout from the
     * stored numbers. Any other case only logs an analytics event.
     */
    public static void onPsToPsHandoverStatus(int status) {
        AppLog.logDebug("HandoverUtil", "PStoPSHOStatusInd ");

        NgnPreferences prefs = Engine.initPlugins().getConfig();
        int handoutStatus = prefs.getInt2("configAcs_HANDOUT_STATUS",
                NgnConfigKeys.handoutStatus);

        int ueHoType = PrefsConfig.Handover.HandoverStatus.getSupportedHoType();

        // The condition reduces to status == 0 or ueHoType != 3. For example, status 1 with
        // supported type 3 sends no notification here.
        if (handoutStatus != CallControl.MODE_ZERO
                && (status == hoTypePs || (status != hoTypePs && ueHoType != 3))) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppLibRegistry.callbacks != null) {
                        AppLibRegistry.callbacks.notifyHandoverType(status);
                    } else {
                        AppLog.logDebug("HandoverUtil", "AppLibIntf.mAppInstance == null");
                    }
                }
            });
        }

        handoverStatusTime = NumberUtils.now();

        if (status == hoTypePs) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The handout status is read again inside the runnable because the runnable
                    // runs later, so it uses the preference as it stands then.
                    NgnPreferences prefs = Engine.initPlugins().getConfig();
                    int handoutStatus = prefs.getInt2("configAcs_HANDOUT_STATUS",
                            NgnConfigKeys.handoutStatus);

                    if (handoutStatus != CallControl.MODE_ZERO && AppLibRegistry.callbacks != null) {
                        // On the WLAN interface, the UI is told WLAN. Otherwise it is told mobile
                        // only when the Wi-Fi manager reports Wi-Fi enabled; with Wi-Fi off,
                        // nothing is sent.
                        if (RegistrationRulesUtil.getIntfType() == RegistrationRulesUtil.InterfaceType.TYPE_WLAN) {
                            AppLibRegistry.callbacks.notifyHandoverType(hoTypeWlan);
                        } else {
                            WifiManager wifiManager = (WifiManager)
                                    AppContext.getContext().getApplicationContext()
                                            .getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                                int wifiState = wifiManager.getWifiState();
                                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                                    AppLibRegistry.callbacks.notifyHandoverType(hoTypeMobile);
                                }
                            }
                        }
                    }
                }
            });
        } else if (ueHoType == 3 && ("TRANSPORT".equals(getHandoverType()) || "REGISTER".equals(getHandoverType()))) {
            // Set before prepareHandoverCall so that isHandoverAllowed, once it finds a usable
            // session, takes the branch that sets the triggered flag directly and clears this flag
            // again.
            psHandoutActive = true;

            notifyHandoverEvent(status);

            // Returns the resolved STN or null. CALL_STN_REMOTENUMBER, read next, is the remote
            // number that isHandoverAllowed saved for the session.
            final String handoverNumber = prepareHandoverCall();
            if (handoverNumber != null) {
                NgnPreferences prefs2 = Engine.initPlugins().getConfig();
                String stnNumber = prefs2.getString("CALL_STN_REMOTENUMBER", null);
                if (stnNumber != null) {
                    // Passes the saved remote number as the remote party and the STN as the
                    // handout number, then returns without logging the analytics event.
                    startHandout(stnNumber, handoverNumber);
                    return;
                }
            }

            // Reached when either number is missing. It repeats the WLAN or mobile indication,
            // here synchronously on the caller's thread, and returns without an analytics event.
            if (AppLibRegistry.callbacks != null) {
                if (RegistrationRulesUtil.getIntfType() == RegistrationRulesUtil.InterfaceType.TYPE_WLAN) {
                    AppLibRegistry.callbacks.notifyHandoverType(hoTypeWlan);
                } else {
                    WifiManager wifiManager = (WifiManager)
                            AppContext.getContext().getApplicationContext()
                                    .getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null && wifiManager.isWifiEnabled()) {
                        int wifiState = wifiManager.getWifiState();
                        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                            AppLibRegistry.callbacks.notifyHandoverType(hoTypeMobile);
                        }
                    }
                }
            }
            return;
        }
        // Reached when the status is not hoTypePs and the type-3 TRANSPORT or REGISTER case does
        // not apply.
        notifyHandoverEvent(status);
    }

    /**
     * Only acts when handout is enabled and a session is connected. A re-registration or supported
     * type 3 or 1 reports mobile; any other type reports hoTypeNone, which is 0.
     */
    public static void sendHandoverStatus(boolean isReregister) {
        NgnPreferences prefs = Engine.initPlugins().getConfig();
        int handoutStatus = prefs.getInt2("configAcs_HANDOUT_STATUS",
                NgnConfigKeys.handoutStatus);

        if (handoutStatus != CallControl.MODE_ZERO && NgnAVSession.hasConnectedSession()) {
            int ueHoType = PrefsConfig.Handover.HandoverStatus.getSupportedHoType();

            if (isReregister || ueHoType == 3 || ueHoType == 1) {
                AppLibRegistry.callbacks.notifyHandoverType(hoTypeMobile);
            } else {
                AppLibRegistry.callbacks.notifyHandoverType(hoTypeNone);
            }
        }
    }

    /**
     * Also works when no timer was started: the removal is skipped and the fields are simply
     * reset. Nulling the handler makes the next startHandoverTimer build a new handler and task.
     */
    public static void cancelHoTimer() {
        AppLog.logDebug("HandoverUtil", "inside cancelHOTimer");

        if (hoHandler != null && hoTimeoutTask != null) {
            hoHandler.removeCallbacks(hoTimeoutTask);
        }

        hoHandler = null;
        hoTimeoutTask = null;
        hoTimerActive = false;
    }

    public static boolean isHoTimerRunning() {
        return hoTimerActive;
    }

    /**
     * When not on WLAN, the mobile network info is used; if it is null, setTargetNetwork is not
     * called and the earlier labels remain. On WLAN, missing Wi-Fi info still produces "Wi-Fi"
     * through TYPE_WIFI with subtype 0.
     */
    public static void refreshNetworkInfo() {
        if (RegistrationRulesUtil.InterfaceType.TYPE_WLAN != RegistrationRulesUtil.getIntfType()) {
            NetworkInfo networkInfo = NetworkUtils.getMobileNetworkInfo();
            if (networkInfo != null) {
                setTargetNetwork(networkInfo.getType(), networkInfo.getSubtype());
            }
        } else {
            NetworkInfo networkInfo = NetworkUtils.getWifiNetworkInfo();
            if (networkInfo != null) {
                setTargetNetwork(networkInfo.getType(), networkInfo.getSubtype());
            } else {
                setTargetNetwork(ConnectivityManager.TYPE_WIFI, 0);
            }
        }
    }

    /**
     * Records the STN, forces the current handover type to 1, refreshes the target network and
     * restarts the start time before deciding whether to call now.
     */
    public static void startHandout(String remoteParty, String stnNum) {
        AppLibRegistry.getAppInstance();
        stnNumber = stnNum;
        currentHoType = 1;

        refreshNetworkInfo();

        handoverStartTime = NumberUtils.now();

        AppLog.logDebug("HandoverUtil", "Inside startHandout. setting remoteParty = " + remoteParty + " stnNumber = " + stnNum);

        // When the remote party matches the device's own number, ignoring case, a fixed number of
        // ten zeros is stored instead, which the log calls a fake number.
        if (remoteParty.equalsIgnoreCase(AppLibRegistry.callbacks.getSelfNumber())) {
            AppLog.logWarning("HandoverUtil", "Assigning Fake number as handover number for Private caller usecase ");
            handoverNumber = "0000000000";
        } else {
            handoverNumber = remoteParty;
        }

        // With pull-back enabled, no call is placed now. Location is forced to update and both
        // flags are cleared, so a later performHandoverCall will call only after both are set
        // again; the stored numbers wait for that call.
        if (RegistrationRulesUtil.isPullBackServiceEnabled()) {
            SmsSender.forceLocationUpdate();
            handoverPending = false;
            handoverConfirmed = false;
        } else {
            performHandoverCall();
        }
    }

    /**
     * Proceeds when pull-back is disabled, or when it is enabled and both pending and confirmed
     * are set. For example, pending true with confirmed false returns false and changes nothing.
     * Once it proceeds, it cancels the timer, clears the flags and returns true, even when a
     * missing number means no call is posted.
     */
    public static boolean performHandoverCall() {
        boolean handled = false;

        AppLog.logDebug("HandoverUtil", "Inside handover call");

        if ((RegistrationRulesUtil.isPullBackServiceEnabled() && (handoverConfirmed && handoverPending)) ||
            !RegistrationRulesUtil.isPullBackServiceEnabled()) {

            cancelHoTimer();
            handoverPending = false;
            handoverConfirmed = false;

            if (handoverNumber == null || stnNumber == null) {
                AppLog.logDebug("HandoverUtil", "did not call handover because handoverNumber is " + handoverNumber + "stnNumber is " + stnNumber);
                // A missing STN during a remote test reports an STN failure; a missing handover
                // number alone reports nothing.
                if (stnNumber == null && RemoteTestUtil.isRemoteTestInProgress()) {
                    RemoteTesterReporter.report("RO STN Failed");
                }
            } else {
                if (RemoteTestUtil.isRemoteTestInProgress()) {
                    RemoteTesterReporter.report("RO SMS Success");
                }

                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.logDebug("HandoverUtil", "making handoverCall after a delay of 0.1 seconds");
                        handoverDone = true;
                        handoverCallMade = true;

                        // Reads the static numbers when the runnable runs, 100 ms after posting.
                        // The result affects only the remote-test report; the timestamp, reason
                        // and event steps run either way.
                        boolean success = AppLibRegistry.callbacks.makeHandoverCall(handoverNumber, stnNumber);

                        if (success && RemoteTestUtil.isRemoteTestInProgress()) {
                            RemoteTesterReporter.report("HO Success");
                        }

                        handoverStatusTime = NumberUtils.now();
                        int hoType = PrefsConfig.Handover.HandoverStatus.getSupportedHoType();
                        if (hoType == 3) {
                            setHandoutReason(manualReason);
                        }
                        // The placed call is logged as a hoTypePs event, which has the value 0.
                        notifyHandoverEvent(hoTypePs);

                        // Both numbers are cleared, so another performHandoverCall without a new
                        // startHandout falls into the missing-number branch.
                        handoverNumber = null;
                        stnNumber = null;
                    }
                }, 100);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * The model is built on the caller's thread, capturing state at call time; only the logging
     * runs on the new thread.
     */
    private static void notifyHandoverEvent(final int eventType) {
        final HandoverModel model = HandoverModel.createHandoverModel(eventType);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AnalyticsUtil.logHandoverEvent(model);
            }
        }).start();
    }

    public static boolean isHandoverTriggered() {
        AppLog.logDebug("HandoverUtil", "HOtrigger : HandoverUtil triggerHO : " + handoverTriggered);
        return handoverTriggered;
    }

    /**
     * Clearing the flag also wipes the provider handover call info and psHandoutActive; setting it
     * to true changes only the flag.
     */
    public static void setHandoverTriggered(boolean triggered) {
        AppLog.logDebug("HandoverUtil", "setHOTrigger : " + triggered);
        if (!triggered) {
            ProviderUtil.clearHandoverCallInfo();
            psHandoutActive = false;
        }
        handoverTriggered = triggered;
    }

    public static void setHandoutReason(String reason) {
        AppLog.logDebug("HandoverUtil", "setHandoutReason = " + reason);
        handoutReason = reason;
    }

    public static String getHandoutReason() {
        return handoutReason;
    }

    /**
     * Returns the STN to hand out to, or null. It returns null when a handout is already
     * triggered, when there is no cellular service (toast 115), or when isHandoverAllowed yields
     * no STN under supported type 1. For other types, the isHandoverAllowed result is returned as
     * it is. State is reset before the cellular check, so a refused attempt still gets a new start
     * time.
     */
    public static String prepareHandoverCall() {
        AppLog.logDebug("HandoverUtil", "Inside prepHandoverCall");
        String sessionStn;

        if (isHandoverTriggered()) {
            AppLog.logWarning("HandoverUtil", " Handout is already triggered");
        } else {
            resetHandoverState();

            if (!PhoneStateMonitor.cellularServiceAvailable) {
                AppLog.logWarning("HandoverUtil", "Cant trigger handout as no cellular NW");
                AppLibRegistry.callbacks.showToast(115, AppContext.getContext());
            } else {
                sessionStn = isHandoverAllowed();

                int ueHoType = PrefsConfig.Handover.HandoverStatus.getSupportedHoType();

                if (sessionStn == null && ueHoType == 1) {
                    AppLog.logDebug("HandoverUtil", " Call can't transfer to CS as there is no STN");
                } else {
                    if (RegistrationRulesUtil.getIntfType() == RegistrationRulesUtil.InterfaceType.TYPE_WLAN) {
                        wlanRssi = RegistrationRulesUtil.computeAvgRssi();
                    }
                    return sessionStn;
                }
            }
        }

        return null;
    }

    /**
     * Uses the active session or, failing that, the held one. It refuses when a handout is already
     * triggered, when there are several sessions under type 1, when handout is disabled or there
     * is no session, when the session is missing, when its audio producer is active, or when the
     * call is on hold. Otherwise it resolves the STN, saves the call details and chooses how to
     * trigger.
     */
    public static String isHandoverAllowed() {
        AppLog.logDebug("HandoverUtil", "Inside isHOAllowed");

        String sessionStn;
        long sessionId = NgnAVSession.getSuccessSessionId();
        long holdSessionId = CallControl.getHoldCallSessionId2();
        NgnPreferences prefs = Engine.initPlugins().getConfig();
        int handoverStatus = prefs.getInt2("configAcs_HANDOUT_STATUS",
                NgnConfigKeys.handoutStatus);

        AppLog.logDebug("HandoverUtil", "triggerHandOver sessionID:  " + sessionId +
                " holdSEssion: " + holdSessionId + " triggerHO: " + handoverTriggered +
                " hoStatus: " + handoverStatus);

        if (isHandoverTriggered()) {
            AppLog.logWarning("HandoverUtil", " Handover is already triggered");
            sessionStn = null;
        } else {
            int ueHoType = PrefsConfig.Handover.HandoverStatus.getSupportedHoType();

            // With several sessions, types other than 1 carry on; the PS HO warning is only logged
            // when a last AV session id is set.
            if (NgnAVSession.getSessionCount() > 1) {
                if (ueHoType == 1) {
                    AppLog.logWarning("HandoverUtil", "More than one session is there cant trigger handout");
                    sessionStn = null;
                    return sessionStn;
                } else if (NgnSipService.getLastAvSessionId() != -1) {
                    AppLog.logWarning("HandoverUtil", "More than one session , but it is PS HO session");
                }
            }

            if (handoverStatus == CallControl.MODE_ZERO || (sessionId == 0 && holdSessionId == 0)) {
                AppLog.logDebug("HandoverUtil", " Call can't be handed out as there is no session or HANDOUT is disabled.");
                return null;
            }

            long now = new Date().getTime();
            NgnAVSession session = null;

            // The active session wins when both ids are set, but a nonzero held id still refuses
            // below. For example, active 7 with held 9 finds session 7 and, unless its audio
            // producer is active, is refused as on hold.
            if (sessionId != 0) {
                session = NgnAVSession.getSession(sessionId);
            } else if (holdSessionId != 0) {
                session = NgnAVSession.getSession(holdSessionId);
            }

            if (session == null) {
                AppLog.logWarning("HandoverUtil", "Didn't find correct session");
                sessionStn = null;
            } else if (session.isAudioProducerActive()) {
                AppLog.logWarning("HandoverUtil", "Cant trigger handover as call is on Mute");
                // The conferenceLeg flag is set after toast 119 is shown, so that toast appears
                // once per session; forceRingtone does the same for toast 120.
                if (!session.conferenceLeg) {
                    AppLibRegistry.callbacks.showToast(119, AppContext.getContext());
                    session.conferenceLeg = true;
                }
                sessionStn = null;
            } else if (holdSessionId != 0) {
                AppLog.logWarning("HandoverUtil", "Cant trigger handover as call is on hold");
                if (!session.forceRingtone) {
                    AppLibRegistry.callbacks.showToast(120, AppContext.getContext());
                    session.forceRingtone = true;
                }
                sessionStn = null;
            } else {
                // Reaching here means sessionId is nonzero, since a held-only call was refused
                // above. An empty engineering-menu STN is treated the same as a missing one.
                String remoteParty = NumberUtils.extractNumber(session.getRemotePartyUri());
                sessionStn = NgnAVSession.getSessionStnUri(sessionId);

                AppLog.logDebug("HandoverUtil", "Transfer call using stnNum: " + sessionStn + " for RemotePArty: " + remoteParty);

                if (sessionStn == null) {
                    sessionStn = prefs.getString("ENGMENU_CALL_STN_NUMBER",
                            NgnConfigKeys.engmenuCallStnNumber);
                    if (sessionStn == null || sessionStn.isEmpty()) {
                        sessionStn = null;
                    }
                }

                // The difference between now and getSessionTime, logged as the Wi-Fi duration. For
                // example, 200000 - 80000 gives 120000.
                long callDuration = now - session.getSessionTime();
                AppLog.logWarning("HandoverUtil", "saving Wifi duration for HO.duration: " + callDuration);

                // Saved and committed before any trigger decision, even when the STN is null;
                // onPsToPsHandoverStatus later reads CALL_STN_REMOTENUMBER from here.
                prefs.putString("CALL_STN_NUMBER", sessionStn);
                prefs.putLong("CALL_DURATION", callDuration);
                prefs.putBoolean("CALL_DIRECTION", session.incomingCall);
                prefs.putString("CALL_STN_REMOTENUMBER", remoteParty);
                prefs.commit();

                // Supported type 1, or a PS handout already in progress, triggers the handout
                // directly.
                if (ueHoType == 1 || psHandoutActive) {
                    if (psHandoutActive) {
                        psHandoutActive = false;
                    }
                    setHandoverTriggered(true);
                } else {
                    handoverStatusTime = -1;

                    // Without mobile data, type 3 triggers the handout. Other types report the
                    // current interface and abort: both times go to -1 and null is returned.
                    if (!NetworkUtils.isMobileDataConnected()) {
                        if (ueHoType == 3) {
                            setHandoverTriggered(true);
                        } else {
                            if (RegistrationRulesUtil.InterfaceType.TYPE_WLAN == RegistrationRulesUtil.getIntfType()) {
                                AppLibRegistry.callbacks.notifyHandoverType(hoTypeWlan);
                            } else {
                                AppLibRegistry.callbacks.notifyHandoverType(hoTypeMobile);
                            }
                            handoverStatusTime = -1;
                            handoverStartTime = -1;
                            sessionStn = null;
                        }
                    } else if (RegistrationRulesUtil.InterfaceType.TYPE_WLAN != RegistrationRulesUtil.getIntfType()) {
                        // With mobile data while off WLAN, an average RSSI at or above the rove-in
                        // threshold starts PS-to-PS preparation. For example, -70 against a
                        // threshold of -75 passes. Below the threshold, type 3 triggers the
                        // handout; other types show toast 129, report mobile and reset the reason
                        // and times.
                        int currentRssi = RegistrationRulesUtil.computeAvgRssi();
                        int rssiThreshold = Engine.initPlugins().getConfig().getInt2(
                                "configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS",
                                NgnConfigKeys.thresholdRoveinConfigSettings);
                        if (currentRssi >= rssiThreshold) {
                            NgnSipService.preparePStoPSHandout();
                        } else {
                            if (ueHoType == 3) {
                                setHandoverTriggered(true);
                            } else {
                                AppLibRegistry.callbacks.showToast(129, AppContext.getContext());
                                AppLibRegistry.callbacks.notifyHandoverType(hoTypeMobile);
                                setHandoutReason(null);
                                handoverStartTime = -1;
                                handoverStatusTime = -1;
                            }
                        }
                    } else {
                        // With mobile data while registered over WLAN, PS-to-PS preparation starts
                        // without an RSSI check.
                        NgnSipService.preparePStoPSHandout();
                    }
                }
            }
        }

        return sessionStn;
    }

    public static int getAutoHandoverThreshold() {
        NgnPreferences prefs = Engine.initPlugins().getConfig();
        int autoThreshold;

        // Auto mode defaults to the handout status equalling MODE_ONE, with an unset status read
        // as 0. Without auto mode, the engineering-menu RSSI threshold is returned as it is. With
        // auto mode, the sensitivity is added; for example, -80 + 5 gives -75.
        boolean isAutoHO = prefs.getBoolean("HO_AUTO_PREF",
                prefs.getInt2("configAcs_HANDOUT_STATUS", 0) == CallControl.MODE_ONE);

        if (!isAutoHO) {
            AppLog.logWarning("HandoverUtil", "Auto HO PREF is false. Returning autothreshold as default from EngMenu : " +
                    prefs.getInt2("configAcs_THRESHOLD_HANDOUT_WIFI_RSSI",
                            NgnConfigKeys.thresholdHandoutWifiRssi));
            autoThreshold = prefs.getInt2("configAcs_THRESHOLD_HANDOUT_WIFI_RSSI",
                    NgnConfigKeys.thresholdHandoutWifiRssi);
        } else {
            int engMenuThreshold = prefs.getInt2("configAcs_THRESHOLD_HANDOUT_WIFI_RSSI",
                    NgnConfigKeys.thresholdHandoutWifiRssi);
            int sensitivity = prefs.getInt2("HO_SENSITIVITY_LEVEL",
                    NgnConfigKeys.hoSensitivityLevel);
            autoThreshold = engMenuThreshold + sensitivity;
            AppLog.logWarning("HandoverUtil", "Auto HO threshold is " + autoThreshold);
        }

        return autoThreshold;
    }

    /** Whether the user chose automatic handout; it defaults to the handout status being AUTO. */
    public static boolean isHandoutAutoEnabled() {
        // Uses the same default expression as getAutoHandoverThreshold, so the two methods agree
        // on whether auto mode is on.
        NgnPreferences prefs = Engine.initPlugins().getConfig();
        return prefs.getBoolean("HO_AUTO_PREF", prefs.getInt2("configAcs_HANDOUT_STATUS", 0) == CallControl.MODE_ONE);
    }

    /**
     * Returns false only when the phone is roaming and the roaming preference is off; in every
     * other case, it returns true.
     */
    public static boolean isRoamingHandoverAllowed() {
        boolean isHOAllowed = true;
        NgnPreferences prefs = Engine.initPlugins().getConfig();

        boolean isPhoneRoaming = PhoneStateMonitor.getRoamingState();
        boolean isHOAllowedWhileRoaming = prefs.getBoolean("HO_ROAMING_PREF",
                NgnConfigKeys.hoRoamingPref);

        if (!isPhoneRoaming) {
            AppLog.logWarning("HandoverUtil", "isHOOk: phone is not roaming. So, HO is OK");
        } else if (isPhoneRoaming && isHOAllowedWhileRoaming) {
            AppLog.logWarning("HandoverUtil", "isHOOk: Phone is roaming, but HO while roaming OK.");
        } else {
            AppLog.logWarning("HandoverUtil", "isHOOk: Phone is roaming, and HO while roaming is not OK");
            isHOAllowed = false;
        }

        return isHOAllowed;
    }

    /**
     * Resolves the STN the same way isHandoverAllowed does, but only for the active session,
     * without writing preferences. A held-only call, a missing session or an empty
     * engineering-menu STN gives false.
     */
    public static boolean isStnNumberExists() {
        boolean isStnExist = false;
        long sessionId = NgnAVSession.getSuccessSessionId();
        String stnNum = null;
        NgnAVSession session = null;

        if (sessionId != 0) {
            session = NgnAVSession.getSession(sessionId);
        }

        if (session != null) {
            stnNum = NgnAVSession.getSessionStnUri(sessionId);
            AppLog.logDebug("HandoverUtil", "isStnNumberExists NgnAVSession.getSTNNumber: " + stnNum);

            if (stnNum == null) {
                NgnPreferences prefs = Engine.initPlugins().getConfig();
                stnNum = prefs.getString("ENGMENU_CALL_STN_NUMBER",
                        NgnConfigKeys.engmenuCallStnNumber);
                AppLog.logDebug("HandoverUtil", "isStnNumberExists. stnNum from EngMenu: " + stnNum);

                if (stnNum == null || stnNum.isEmpty()) {
                    isStnExist = false;
                } else {
                    isStnExist = true;
                }
            } else {
                isStnExist = true;
            }

            AppLog.logWarning("HandoverUtil", "Exit isStnNumberExists. isStnExist: " + isStnExist);
        } else {
            AppLog.logWarning("HandoverUtil", "isStnNumberExists. Didn't find correct session");
            isStnExist = false;
        }

        return isStnExist;
    }
}
