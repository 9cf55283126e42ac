/*
 * Listens to telephony callbacks to keep process-wide static snapshots of cellular availability,
 * roaming, smoothed signal strength and network type. It also starts IMSI polling or service
 * activation when service comes back. One instance, created lazily by getInstance, registers with
 * ScConfig as a SharedPreferences listener. When the wifi calling preference turns on, it
 * subscribes to TelephonyManager events through listenForPhoneStateEvents, and when it turns off
 * it unsubscribes with LISTEN_NONE. onServiceStateChanged updates the availability, roaming and
 * last-state fields, notifies CellularServiceListener objects and sends broadcasts.
 * onSignalStrengthsChanged merges the legacy SignalStrength reading with getCurrentDbm and feeds a
 * five-sample RollingAverage, with -200 meaning no usable signal throughout.
 */
package com.selnevan.ello.activation;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;
import com.selnevan.ello.ui.util.TelephonyUtils.RollingAverage;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the cellular service state, roaming state and signal strength.
 */
public class PhoneStateMonitor extends PhoneStateListener implements
                SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Assigned only in getInstance and never cleared, so the preference listener registered in
         * the constructor stays registered for the life of the process.
         */
        private static PhoneStateMonitor instance;

        /**
         * Starts true so callers treat service as available until the first service state callback
         * says otherwise; rewritten on every onServiceStateChanged.
         */
        public static boolean cellularServiceAvailable = true;

        // Averages the reported RSSI samples
        private static final RollingAverage rssiAverager = new RollingAverage(5);

        /**
         * -1 matches no ServiceState constant, so the first in-service callback always counts as a
         * transition into service.
         */
        public static int lastServiceState = -1;

        /**
         * -200 is the unknown-signal value used throughout; it is restored whenever a signal
         * callback yields no valid reading.
         */
        private static int savedSignalStrength = -200;

        /**
         * 0 equals TelephonyManager.NETWORK_TYPE_UNKNOWN until the first signal callback stores
         * the real type.
         */
        private static int savedNetworkType = 0;

        /**
         * Set first by initRoaming from the active network, then overwritten by each service state
         * callback.
         */
        public static boolean roaming = false;

        /**
         * addCellularServiceListener rejects duplicates, so each listener is told once per service
         * state change.
         */
        private ArrayList<CellularServiceListener> cellularServiceListeners = new ArrayList<>();

        /**
         * Registers this instance with the configuration
         */
        private PhoneStateMonitor() {
                // Registering here makes onSharedPreferenceChanged the switch that starts or stops
                // telephony listening; nothing subscribes to TelephonyManager until that callback
                // or startListeningIfWfcOn runs.
                ScConfig.registerListener(this);
        }

        /**
         * Provides the singleton instance. This
         * ensures that a transient state is always consistent
         * 
         * @return the singleton instance
         */
        public static PhoneStateMonitor getInstance() {
                AppLog.logWarning("SmartChat:PhoneStateListener",
                                "Check if instance already created for KinetoPhoneStateListener");
                // Double-checked creation: the outer check skips the lock once the instance
                // exists, and the inner check under the lock stops two threads from each building
                // an instance and registering twice.
                if (instance == null) {
                        AppLog.logWarning("SmartChat:PhoneStateListener",
                                        "Instance not created for KinetoPhoneStateListener ");
                        synchronized (PhoneStateMonitor.class) {
                                if (instance == null) {
                                        AppLog.logWarning("SmartChat:PhoneStateListener",
                                                        "Instance not created for KinetoPhoneStateListener . Creating instance ..");
                                        instance = new PhoneStateMonitor();
                                }
                        }
                }

                return instance;
        }

        /**
         * Set the default status of ROAMING by using ConnectivityManager.
         */
        public void initRoaming() {
                AppLog.logWarning("SmartChat:PhoneStateListener", "EnterinitRoaming()");
                Context context = AppContext.getContext();
                ConnectivityManager conman = (ConnectivityManager) context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                // Null when no network is active; roaming then keeps its previous value.
                NetworkInfo netinfo = conman.getActiveNetworkInfo();
                if (netinfo != null) {
                        roaming = netinfo.isRoaming();
                }
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.telephony.PhoneStateListener#onServiceStateChanged(android.telephony
         * .ServiceState)
         */
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
                // If the current state is in service , set the cellularServiceAvailable to true.
                if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
                        // Every state other than in service, including emergency-only, counts as
                        // unavailable.
                        cellularServiceAvailable = true;
                } else {
                        cellularServiceAvailable = false;
                }

                // update our listeners
                updateCellularServiceListeners();
                // Get the current state of the Roaming
                roaming = serviceState.getRoaming();
                // Listeners were called before roaming was refreshed, so a listener that reads
                // getRoamingState inside its callback sees the previous value.
                Context context = AppContext.getContext();
                // Broadcast the state of the cellularServiceAvailable.
                AppLog.logWarning("SmartChat:PhoneStateListener",
                                "Broadcast isCellularServiceAvailable "
                                                + cellularServiceAvailable);
                // This broadcast goes out on every callback, even when availability did not
                // change; receivers read the boolean extra.
                Intent cellStatus = new Intent("CELLULAR_SERVICE_STATUS");
                cellStatus.putExtra("isCellularServiceAvailable",
                                cellularServiceAvailable);
                AppContext.getContext().sendBroadcast(cellStatus);

                if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
                        AppLog.logDebug("SmartChat:PhoneStateListener",
                                        "STATE_IN_SERVICE ");
                } else if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE) {
                        AppLog.logDebug("SmartChat:PhoneStateListener",
                                        "STATE_OUT_OF_SERVICE ");
                } else if (serviceState.getState() == ServiceState.STATE_POWER_OFF) {
                        AppLog.logDebug("SmartChat:PhoneStateListener",
                                        "STATE_POWER_OFF ");
                } else if (serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY) {
                        AppLog.logDebug("SmartChat:PhoneStateListener",
                                        "STATE_EMERGENCY_ONLY ");
                }

                // Check if the previous state of the service was not IN_SERVICE
                // and current state is IN_SERVICE
                if ((lastServiceState != ServiceState.STATE_IN_SERVICE)
                                && (serviceState.getState() == ServiceState.STATE_IN_SERVICE)) {
                        // Recorded before the activation checks, so a second in-service callback
                        // falls into the else branch and does not try activation again.
                        lastServiceState = serviceState.getState();
                        AppLog.logDebug("SmartChat:PhoneStateListener",
                                "Last state was not in service ");
                        AppLog.logDebug("SmartChat:PhoneStateListener",
                                "!ServiceActivationUtil.isServiceActive(mContext):  "
                                + !ServiceActivationUtil.isServiceActive(context));
                        // Service is not active till point then get started.
                        if (!ServiceActivationUtil.isServiceActive(context)) {

                                AppLog.logDebug("SmartChat:PhoneStateListener",
                                ("Previous state was not in service and new state is in service "));
                                // read the IMSI
                                String IMSINo = TelephonyWrapper.getInstance(context)
                                                                .getSubscriberId2(0);
                                // A null or empty IMSI means the subscriber id is not available
                                // yet, so the else branch polls for it every 2 seconds with
                                // startAlarmForImsi.
                                if (IMSINo != null && !IMSINo.equals("")) {
                                        // This sits inside the not-active check, so unless
                                        // isServiceActive changed since then, launching depends on
                                        // SipService.elloCallAvailable alone.
                                        if ((ServiceActivationUtil.isServiceActive(context))
                                                                || (SipService.elloCallAvailable)) {
                                                AppLog.logDebug("SmartChat:PhoneStateListener",
                                                        "Starting ServiceActivationStart");
                                                // Start the service activation.
                                                if (AppLibRegistry.callbacks != null) {
                                                        AppLibRegistry.callbacks
                                                                        .launchApp(
                                                                        context,
                                                                                        true);
                                                } else {
                                                        // With no callbacks registered nothing is launched;
                                                        // the case is only traced.
                                                        AppLog.logTrace(
                                                                        "SmartChat:PhoneStateListener",
                                                                        "AppLibIntf.mAppInstance == null");
                                                }

                                        }
                                } else {
                                        // No IMSI yet: start the imsi alarm
                                        startAlarmForImsi(context);
                                }
                        }
                } else {
                        // Store the current state of the service which is got refreshed
                        // right now.
                        // And what was the previous state.
                        AppLog.logWarning("SmartChat:PhoneStateListener",
                                "Last state was : " + lastServiceState + " and new state is "
                                + serviceState.getState());
                        // Every other transition, including in service to in service, only records
                        // the new state.
                        lastServiceState = serviceState.getState();
                        // Losing service stops IMSI polling; it restarts only on a later
                        // transition into service with no IMSI.
                        if ((lastServiceState == ServiceState.STATE_OUT_OF_SERVICE)
                                || (lastServiceState == ServiceState.STATE_POWER_OFF)
                                || (lastServiceState == ServiceState.STATE_EMERGENCY_ONLY)) {

                                // Stop the imsi alarm.
                                stopAlarmForImsi(context);
                        }

                }
                // Sent on every callback whatever branch ran, after the cellular status broadcast.
                context.sendBroadcast(new Intent(
                                "SmartChat:PhoneStateListener.network_service_state"));
                super.onServiceStateChanged(serviceState);

        }

        /**
         * Inform all listeners that the cellular service availability has changed
         */
        private void updateCellularServiceListeners() {
                AppLog.logDebug("SmartChat:PhoneStateListener",
                                "Enter updateCellularServiceListeners");
                for (CellularServiceListener listener : cellularServiceListeners) {
                        AppLog.logDebug("SmartChat:PhoneStateListener",
                                        "KinetoCellularServiceListener listener");
                        // Each listener gets the value already updated above, not the previous
                        // one.
                        listener.onServiceAvailabilityChanged(cellularServiceAvailable);
                }
        }

        /**
         * Starts a repeating alarm that polls for the imsi.
         * 
         * @param context
         *                reference to the service context
         */

        public static void startAlarmForImsi(Context context) {
                AppLog.logDebug("SmartChat:PhoneStateListener",
                                "Enter startAlarmForImsi");
                String packageName = TelephonyUtils.getAppPackage();
                // A null context skips scheduling without any error.
                if (context != null) {

                        // stopAlarmForImsi builds the same action from the same package name, so
                        // its PendingIntent matches and cancels this one.
                        Intent intent = new Intent(packageName + ".IMSI_ALARM");
                        // Request code 0 and flags 0 return the existing PendingIntent for an
                        // equal intent, so repeated starts reuse one alarm.
                        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
                        AlarmManager am = (AlarmManager) context
                                        .getSystemService(Context.ALARM_SERVICE);

                        // Cancelling first drops any earlier schedule, so a repeated start begins
                        // a fresh 2 second countdown.
                        am.cancel(pi);

                        // RTC_WAKEUP can fire while the device sleeps; first fire 2000 ms from
                        // now, then every 2000 ms until stopAlarmForImsi cancels it.
                        am.setRepeating(AlarmManager.RTC_WAKEUP,
                        		System.currentTimeMillis() + 2000L,
                        		2000L, pi);
                }
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.telephony.PhoneStateListener#onSignalStrengthsChanged(android
         * .telephony.SignalStrength)
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                AppLog.logDebug("SmartChat:PhoneStateListener",
                                "onSignalStrengthsChanged " + signalStrength);
                int signalStrength1;
                if (signalStrength.isGsm()) {
                        // For gsm, signal strength is reported in ASU.
                        // Multiply by 2 and -113 to convert it to dBm
                        int asu = signalStrength.getGsmSignalStrength();
                        AppLog.logDebug("SmartChat:PhoneStateListener",
                                        "onSignalStrengthsChanged: gsmSignalStrength "
                                                        + asu);
                        // The code treats 99 as an unknown GSM reading and maps it to the -200
                        // value used for unknown signal.
                        if (asu == 99) { // Unknown dBm
                                signalStrength1 = -200;
                        } else {
                                // Example: asu 20 gives 20*2-113 = -73 dBm; asu 0 gives -113 and
                                // asu 31 gives -51.
                                signalStrength1 = (asu * 2) - 113;
                        }
                } else {
                        // Otherwise use the CDMA dBm directly
                        AppLog.logDebug("SmartChat:PhoneStateListener",
                                        "onSignalStrengthsChanged: cdmaSignalStrength "
                                                        + signalStrength.getCdmaDbm());
                        // The CDMA path takes getCdmaDbm unchanged, with no mapping to -200.
                        signalStrength1 = signalStrength.getCdmaDbm();
                }
                // Second reading from the per-cell API; -200 when no registered cell reports an
                // in-range value.
                int signalStrength2 = getCurrentDbm();
                // Network type is refreshed only here, so getSavedNetworkType lags until a signal
                // strength callback arrives.
                savedNetworkType = ((TelephonyManager) SmartChatApplication
                                .getContext().getSystemService(Context.TELEPHONY_SERVICE))
                                .getNetworkType();

                AppLog.logDebug("SmartChat:PhoneStateListener",
                                "onSignalStrengthsChanged: signalStrength1 "
                                                + signalStrength1 + " signalStrength2 "
                                                + signalStrength2);
                // On LTE the per-cell reading wins whenever it is valid; on other types it only
                // fills in for an unknown legacy value. Example: LTE with legacy -73 and cell -95
                // keeps -95; a non-LTE type with legacy -200 and cell -88 keeps -88.
                if (savedNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        signalStrength1 = (signalStrength2 != -200) ? signalStrength2
                                        : signalStrength1;
                } else if (signalStrength1 == -200) {
                        signalStrength1 = signalStrength2;
                }

                // Reset first so an unusable reading reports -200 instead of the old average, even
                // though older samples stay in rssiAverager.
                savedSignalStrength = -200;
                if (signalStrength1 != -200) {
                        // Only valid readings are added, so the -200 marker never enters the
                        // averaged window.
                        rssiAverager.addSample(signalStrength1);
                        savedSignalStrength = rssiAverager.average();
                        AppLog.logDebug("SmartChat:PhoneStateListener",
                                        "onSignalStrengthsChanged: Average RSSI " + rssiAverager);
                }
                AppLog.logDebug(
                                "SmartChat:PhoneStateListener",
                                "onSignalStrengthsChanged: savedSignalStrength "
                                                + savedSignalStrength + " savedNetworkType "
                                                + savedNetworkType);

                super.onSignalStrengthsChanged(signalStrength);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.telephony.PhoneStateListener#onMessageWaitingIndicatorChanged(boolean)
         */
        @Override
        public void onMessageWaitingIndicatorChanged(boolean mwi) {
                AppLog.logDebug("SmartChat:PhoneStateListener",
                                "Enter onMessageWaitingIndicatorChanged mwi = " + mwi);

                // Voice mail waiting was indicated on the cellular network

                AppLog.logDebug("SmartChat:PhoneStateListener",
                                "Enter onMessageWaitingIndicatorChanged reset the MWIRecv flag");
                // The mwi value itself is only logged; the only effect is stopping the SOC timer
                // when pull-back service is enabled.
                if (RegistrationRulesUtil.isPullBackServiceEnabled()) {
                        RegistrationRulesUtil.stopSOCTimer();
                }
        }

        /**
         * Checks if it's a roaming state and returns it
         * 
         * @return value of roaming state
         */
        public static boolean getRoamingState() {
                AppLog.logDebug("SmartChat:PhoneStateListener",
                                "Enter getRoamingState" + roaming);

                return roaming;
        }

        /**
         * Return the RSSI
         * 
         * @return The RSSI of the current network
         */
        public static int getCellularRssi() {
                AppLog.logDebug("SmartChat:PhoneStateListener",
                                "Enter getCellularRSSI " + savedSignalStrength);

                // The averaged value from the last signal callback, or -200 if none has arrived or
                // the last one was unusable.
                return savedSignalStrength;
        }

        /**
         * Returns the last saved network type
         * 
         * @return The type of network
         */
        public static int getSavedNetworkType() {
                return savedNetworkType;
        }

        /**
         * Stop the imsi polling alarm
         * 
         * @param context
         *                Reference to service context
         */

        public static void stopAlarmForImsi(Context context) {
                AppLog.logDebug("SmartChat:PhoneStateListener",
                                "Enter stopAlarmForImsi");
                String packageName = TelephonyUtils.getAppPackage();
                if (context != null) {
                        // Must match the intent built in startAlarmForImsi, or the PendingIntent
                        // lookup would not find the alarm and it would keep firing.
                        Intent intent = new Intent(packageName + ".IMSI_ALARM");
                        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
                        AlarmManager am = (AlarmManager) context
                                        .getSystemService(Context.ALARM_SERVICE);
                        am.cancel(pi);
                }
        }

        /**
         * Called when the cell location has changed.
         * 
         * @param location
         *                The new cell location.
         */
        @Override
        public void onCellLocationChanged(CellLocation location) {
            try {
                AppLog.logWarning("SmartChat:PhoneStateListener", "onCellLocationChanged called");
                // Both plugin refreshes run on every cell change; any exception is logged and
                // swallowed so it does not escape the telephony callback.
                Engine.initPlugins().getStackSettings().updateCellLocation();
                Engine.initPlugins().getProfileSettings().refresh();
            } catch(Exception e) {
                AppLog.logException("SmartChat:PhoneStateListener", "Exception in onCellLocationChanged ", e);
            }
        }

        /**
         * Registers a listener to be notified when cellular service availability changes
         * 
         * @param listener
         *                Listener for cellular service
         */
        public void addCellularServiceListener(CellularServiceListener listener) {
                AppLog.logWarning("SmartChat:PhoneStateListener",
                                "Enter addCellularStateListener");

                // contains uses equals, so an equal listener registered twice is kept once.
                if (!cellularServiceListeners.contains(listener)) {
                        cellularServiceListeners.add(listener);
                }
        }

        /**
         * Unregister cellular service listener
         * 
         * @param listener
         *                cellular service listener
         */
        public void removeCellularServiceListener(CellularServiceListener listener) {
                AppLog.logWarning("SmartChat:PhoneStateListener",
                                "Enter removeCellularStateListener");
                // Removing a listener that was never added does nothing.
                if (cellularServiceListeners.contains(listener)) {
                        cellularServiceListeners.remove(listener);
                }
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged
         * (android.content.SharedPreferences, java.lang.String)
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Only the wifi calling key matters here; its current setting, read from
                // PrefsConfig, decides between starting and stopping.
                if ("WIFI_CALLING_SETTINGS_PREFS".equals(key)) {
                        if (PrefsConfig.WifiCalling.WifiCallingPrefs
                                        .isWifiCallingSettings()) {
                                AppLog.logWarning("SmartChat:PhoneStateListener",
                                                "onSharedPreferenceChanged() WFC is on");
                                listenForPhoneStateEvents();
                        } else {
                                AppLog.logWarning("SmartChat:PhoneStateListener", "onSharedPreferenceChanged() WFC is off");
                                stopListeningForEvents2();
                        }
                }

        }

        /**
         * API to start listening for service state, message waiting, cell
         * location and signal strength changes
         */
        private void listenForPhoneStateEvents() {
                AppLog.logWarning("SmartChat:PhoneStateListener",
                                "listenForPhoneStateForEvents()");

                // Roaming is set from the active network first, so getRoamingState has a value
                // before any service state callback arrives.
                initRoaming();
                TelephonyManager tm = (TelephonyManager) SmartChatApplication.getContext()
                                .getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                        // Calling listen again with the same listener replaces its event mask, so
                        // repeated starts do not stack subscriptions.
                        tm.listen(this, (PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                                        | PhoneStateListener.LISTEN_SERVICE_STATE
                                        | PhoneStateListener.LISTEN_CELL_LOCATION
                                        | PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR));
                }
        }

        /**
         * API to start listening for events if WFC is ON
         */
        public void startListeningIfWfcOn() {
                // Covers the case where wifi calling is already on and no preference change will
                // fire to start listening.
                if (PrefsConfig.WifiCalling.WifiCallingPrefs.isWifiCallingSettings()) {
                        listenForPhoneStateEvents();
                }
        }

        /**
         * API to stop listening for all the phone state
         */
        public void stopListeningForEvents2() {
                AppLog.logWarning("SmartChat:PhoneStateListener",
                                "stopListeningForEvents()");
                TelephonyManager tm = (TelephonyManager) SmartChatApplication.getContext()
                                .getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                        // LISTEN_NONE unsubscribes this instance from every event; the static
                        // snapshots keep their last values and are not reset.
                        tm.listen(this, PhoneStateListener.LISTEN_NONE);
                }
        }

        /**
         * Returns the dBm of the first registered cell whose reading lies strictly between -200
         * and 0, trying cells in list order. Unregistered cells and unknown CellInfo types are
         * skipped, and -200 comes back when the list is null, empty or has no valid entry.
         */
        @SuppressLint("NewApi")
		public static int getCurrentDbm() {
                TelephonyManager tm = (TelephonyManager) SmartChatApplication.getContext()
                                .getSystemService(Context.TELEPHONY_SERVICE);
                // getAllCellInfo can return null, which the check below handles.
                List<CellInfo> allCellInfo = tm.getAllCellInfo();
                int signalStrength = -200;

                if (allCellInfo == null || allCellInfo.size() == 0) {
                        AppLog.logTrace("SmartChat:PhoneStateListener",
                                        "CellInfoList not available");
                        return signalStrength;
                }

                AppLog.logDebug("SmartChat:PhoneStateListener",
                                "CellInfoList available, num of entries: "
                                                + allCellInfo.size());

                for (CellInfo cellInfo : allCellInfo) {
                        if (!cellInfo.isRegistered()) {
                                continue;
                        }

                        /** NOTE: This functionality is present only with Android-J */
                        if (cellInfo instanceof CellInfoLte) {
                                CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                                CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte
                                                .getCellSignalStrength();
                                signalStrength = cellSignalStrengthLte.getDbm();
                                AppLog.logDebug("SmartChat:PhoneStateListener",
                                                "CellSignalStrengthLte "
                                                                + cellInfoLte.getCellSignalStrength());
                        } else if (cellInfo instanceof CellInfoGsm) {
                                CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                                CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm
                                                .getCellSignalStrength();
                                signalStrength = cellSignalStrengthGsm.getDbm();
                                AppLog.logDebug("SmartChat:PhoneStateListener",
                                                "CellSignalStrengthGsm "
                                                                + cellInfoGsm.getCellSignalStrength());
                        } else if (cellInfo instanceof CellInfoCdma) {
                                CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
                                CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma
                                                .getCellSignalStrength();
                                signalStrength = cellSignalStrengthCdma.getDbm();
                                AppLog.logDebug("SmartChat:PhoneStateListener",
                                                "CellSignalStrengthCdma "
                                                                + cellInfoCdma.getCellSignalStrength());
                        } else if (cellInfo instanceof CellInfoWcdma) {
                                CellInfoWcdma cellInfowcdma = (CellInfoWcdma) cellInfo;
                                CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfowcdma
                                                .getCellSignalStrength();
                                signalStrength = cellSignalStrengthWcdma.getDbm();
                                AppLog.logDebug("SmartChat:PhoneStateListener",
                                                "CellSignalStrengthWcdma "
                                                                + cellInfowcdma.getCellSignalStrength());
                        } else {
                                AppLog.logDebug("SmartChat:PhoneStateListener",
                                                "Unknown cellInfo " + cellInfo.getClass().getName());
                                // Reset so the range check rejects this entry instead of reusing a
                                // value from an earlier iteration.
                                signalStrength = -200;
                        }

                        // Example: -95 is returned at once, while 0 or a positive value fails the
                        // upper bound and the loop moves on.
                        if ((signalStrength > -200) && (signalStrength < 0)) {
                                AppLog.logDebug("SmartChat:PhoneStateListener",
                                                "Signal strength is valid " + signalStrength);
                                return signalStrength;
                        } else {
                                AppLog.logDebug("SmartChat:PhoneStateListener",
                                                "Signal strength is invalid " + signalStrength);
                                continue;
                        }

                }
                // Reached only when no registered cell gave an in-range value.
                return -200;
        }

        // ************************************
        // CellularServiceListener
        // ************************************

        /**
         * Listener for cellular service
         */
        public interface CellularServiceListener {

                /**
                 * Callback for status change of cellular service
                 * 
                 * @param isCellAvailable
                 *                True if cellular service is available
                 */
                public void onServiceAvailabilityChanged(boolean isCellAvailable);
        }
}
