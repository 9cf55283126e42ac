package com.selnevan.ello.ui.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's connectivity as the registration rules see it: which network carries data
 * (getNetworkType's radio codes; getActiveNetworkType gives the ConnectivityManager type), and
 * the call and registration state the SIP layer records here.
 */
public class NetworkUtils {
    private static final String TAG = "SmartChat:NetworkUtils";

    /** Set by the SIP layer while a call runs over cellular data or Wi-Fi. */
    public static boolean cellularInUse = false;
    public static boolean wifiCallInProgress = false;
    public static boolean cellularCallInProgress = false;
    /** Set once a handover was handled, until the registration rules consume it. */
    public static boolean handoverHandled = false;

    private static boolean wifiRegistered = false;
    private static NetworkInfo lastNetworkInfo;

    /** The networks that are up at once; a handover needs two (Wi-Fi and cellular). */
    public static class Connections {
        private final List<Network> connectionList = new ArrayList<Network>();

        public List<Network> getConnectionList() {
            return connectionList;
        }
    }

    private static final NetworkUtils instance = new NetworkUtils();
    private Connections connections;

    /** The network service the engine hands out. */
    public static NetworkUtils getInstance() {
        return instance;
    }

    /** The connected networks as last counted, or null before the first count. */
    public Connections getConnections() {
        return connections;
    }

    /** Counts the connected networks again. */
    public void handleNetworkConnectedEvent() {
        Connections found = new Connections();
        for (Network network : connectivity().getAllNetworks()) {
            NetworkInfo info = connectivity().getNetworkInfo(network);
            if (info != null && info.isConnected()) {
                found.connectionList.add(network);
            }
        }
        connections = found;
    }

    public void onCellularNetworkRegistered() {
        handleNetworkConnectedEvent();
        updateNetworkState();
    }

    /** A connectivity change: the active network and the connection count are read again. */
    public static void onConnectivityChanged() {
        instance.handleNetworkConnectedEvent();
        updateNetworkState();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkInfo getActiveNetworkInfo() {
        return connectivity().getActiveNetworkInfo();
    }

    public static NetworkInfo getWifiNetworkInfo() {
        return connectivity().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    public static NetworkInfo getMobileNetworkInfo() {
        return connectivity().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    public static NetworkInfo[] getNetworkInfos() {
        return connectivity().getAllNetworkInfo();
    }

    /** The type of the connected active network, or -1. */
    public static int getActiveNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public static int getActiveNetworkSubtype() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null ? info.getSubtype() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    /**
     * The radio the data goes over, as the registration rules number it: 0 none, 1 Wi-Fi, 2 3G,
     * 3 LTE (and later), 4 HSPA, 5 any other cellular network.
     */
    public static int getNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 3;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 4;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 2;
            default:
                return 5;
        }
    }

    public static int getConnectedNetworkType() {
        return getNetworkType();
    }

    public static int getConnectionNetworkType() {
        return getNetworkType();
    }

    public static int getConnectionType() {
        return getNetworkType();
    }

    public static int getCurrentConnectionType() {
        return getNetworkType();
    }

    /** "WIFI", "MOBILE" or "NONE": the network carrying data, for the failure reports. */
    public static String getCurrentNetwork() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getTypeName() : "NONE";
    }

    public static String getNetworkName() {
        return getCurrentNetwork();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getWifiNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiEnabled() {
        WifiManager wm = (WifiManager) AppContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm != null && wm.isWifiEnabled();
    }

    /** The generation of a telephony network type: 1 for 2G, 2 for 3G, 3 for LTE and later, 0 unknown. */
    public static int getCellMobileState(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 1;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 3;
            default:
                return 0;
        }
    }

    public static boolean isConnectedToWifi() {
        return isWifiConnected();
    }

    public static boolean isWifiAvailable() {
        return isWifiConnected();
    }

    public static boolean isMobileDataConnected() {
        NetworkInfo info = getMobileNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isPsDataAvailable() {
        return isMobileDataConnected();
    }

    public static boolean isDataRegistered() {
        TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDataState() == TelephonyManager.DATA_CONNECTED;
    }

    public static boolean isAnyNetworkConnected() {
        return getActiveNetworkType() != -1;
    }

    public static boolean isRoaming() {
        TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.isNetworkRoaming();
    }

    public static boolean isAirplaneModeOn() {
        return Settings.Global.getInt(AppContext.getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isAirplaneModeEnabled() {
        return isAirplaneModeOn();
    }

    public static boolean isCellularCallActive(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public static boolean isCellularCallInProgress(Context context) {
        return cellularCallInProgress || isCellularCallActive(context);
    }

    public static void prepareWifiRegistration() {
        wifiRegistered = false;
    }

    public static void onWifiRegistered() {
        wifiRegistered = true;
    }

    public static boolean isWifiRegistered() {
        return wifiRegistered;
    }

    public static void updateNetworkInfo(NetworkInfo info) {
        lastNetworkInfo = info;
        AppLog.logDebug(TAG, "updateNetworkInfo " + info);
    }

    /** Re-reads the active network after a connectivity change. */
    public static void updateNetworkState() {
        updateNetworkInfo(getActiveNetworkInfo());
    }

    public static void resetNetworkState() {
        lastNetworkInfo = null;
        wifiRegistered = false;
        cellularInUse = false;
        wifiCallInProgress = false;
    }

    /** Sends this process's traffic over the given network (null: the default network again). */
    public static boolean bindProcessToNetworkMarshmallow(Network network) {
        return connectivity().bindProcessToNetwork(network);
    }

    @SuppressWarnings("deprecation")
    public static boolean bindProcessToNetworkLollipop(Network network) {
        return ConnectivityManager.setProcessDefaultNetwork(network);
    }
}
