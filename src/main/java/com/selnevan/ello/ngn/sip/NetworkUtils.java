/*
 * Tracks the network connections the SIP stack may use and answers network-state questions from
 * Android's ConnectivityManager, WifiManager and TelephonyManager. Instance methods implement
 * NgnAccountManager: getProfile picks the Wi-Fi or mobile entry by the active network's type, and
 * findOrAdd keeps at most one NetworkConnection per interface name and IP family in an observable
 * list. onConnectivityChanged refreshes each entry's usable flag and, when a Wi-Fi registration
 * loses Wi-Fi, tells the registration rules and removes the attached Wi-Fi connection from the
 * stack. Static fields hold process-wide state, such as wifiRegistered, shared without locking.
 */
package com.selnevan.ello.ngn.sip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.NetworkConnection;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.store.NgnAccountManager;
import com.selnevan.ello.ngn.util.ObservableList;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.util.List;
import java.util.Locale;

/**
 * The device's networks: the connections the SIP stack can use (Wi-Fi "wlan", mobile "rmnet"),
 * the P-CSCF they reach, and the network state questions the rest of the app asks.
 */
public class NetworkUtils implements NgnAccountManager {
    private static final String TAG = "SmartChat:NetworkUtils";

    /**
     * Public static flags that code across the app reads and writes without synchronization.
     */
    public static boolean wifiCallInProgress = false;
    public static boolean cellularInUse = false;
    /**
     * isCellularCallActive treats true as an active call even when TelephonyManager reports idle.
     */
    public static boolean cellularCallInProgress = false;
    public static boolean handoverHandled = false;
    /**
     * True only after onWifiRegistered saw Wi-Fi connected. prepareWifiRegistration,
     * resetNetworkState, and onConnectivityChanged on Wi-Fi loss clear it.
     */
    private static boolean wifiRegistered = false;
    /**
     * Last NetworkInfo stored by updateNetworkState or updateNetworkInfo, and cleared by
     * resetNetworkState.
     */
    private static NetworkInfo lastNetworkInfo;

    /**
     * Entries created on demand by findOrAdd, at most one per interface name and family. stop and
     * reset empty the list.
     */
    private final ObservableList<NetworkConnection> connections = new ObservableList<NetworkConnection>(true);
    /**
     * The connection the stack is attached to. attachConnection and applyProfile set it, stop and
     * disconnect clear it, and getDefaultProfile returns it.
     */
    private NetworkConnection attached;
    /**
     * start and connect set this flag, and only stop clears it.
     */
    private boolean running;
    /**
     * Callback of the pending mobile network request, kept so stopNetworkRequest can unregister
     * it.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /*****************************************************************************
     *  The connections of the stack
     ******************************************************************************/
    @Override
    public boolean start() {
        AppLog.logDebug(TAG, "starting...");
        // Only marks the manager running and builds no connections.
        running = true;
        return true;
    }

    @Override
    public boolean stop() {
        AppLog.logDebug(TAG, "stopping...");
        running = false;
        // Once the list and the attachment are cleared, the next getProfile builds new
        // NetworkConnection objects.
        connections.clear();
        attached = null;
        return true;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * The connection over the active network of the requested IP family, added to the profiles.
     * Null when no network is connected.
     */
    @Override
    public NetworkConnection getProfile(boolean ipv6) {
        // Only a connected active network counts, so an active network that is still connecting
        // gives null.
        final NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return null;
        }
        // Any active type other than Wi-Fi, such as ethernet, takes the mobile branch, which then
        // gives null unless mobile data itself is connected.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? getWlanConnection(ipv6) : getMobileConnection(ipv6);
    }

    @Override
    public NetworkConnection getProfileOrDefault(boolean ipv6) {
        final NetworkConnection connection = getProfile(ipv6);
        // Falls back to the attached connection, which may itself be null.
        return connection != null ? connection : getDefaultProfile(ipv6);
    }

    @Override
    public NetworkConnection getDefaultProfile(boolean ipv6) {
        // ipv6 is not consulted, so the attached connection is returned whatever its family.
        return attached;
    }

    @Override
    public ObservableList<NetworkConnection> getProfiles() {
        return connections;
    }

    /**
     * Returns the same live list as getProfiles, not a copy.
     */
    public ObservableList<NetworkConnection> getConnections() {
        return connections;
    }

    /** The Wi-Fi connection, when Wi-Fi is connected. */
    @Override
    public NetworkConnection getWlanConnection(boolean ipv6) {
        if (!isWifiConnected()) {
            return null;
        }
        // The Wi-Fi address is read on every call but stored only when a new wlan0 entry of that
        // family is created.
        return findOrAdd("wlan0", ipv6, wifiAddress());
    }

    /** The mobile data connection, when mobile data is connected. */
    @Override
    public NetworkConnection getMobileConnection(boolean ipv6) {
        if (!isMobileDataConnected()) {
            return null;
        }
        // Mobile entries take a loopback address of the requested family, for example ::1 for
        // IPv6, instead of a device address.
        return findOrAdd("rmnet0", ipv6, ipv6 ? "::1" : "127.0.0.1");
    }

    /**
     * Synchronized so two threads cannot both miss the lookup and add two entries for the same
     * interface and family.
     */
    private synchronized NetworkConnection findOrAdd(String interfaceName, boolean ipv6, String address) {
        NetworkConnection connection = connections.find(new NetworkConnection.ConnectionFilter(true, ipv6, interfaceName));
        if (connection == null) {
            connection = new NetworkConnection(interfaceName, "UDP", address, 0, ipv6);
            connections.add(connection);
        }
        return connection;
    }

    private static String wifiAddress() {
        final WifiManager wifiManager = (WifiManager) AppContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        final int ip = wifiInfo != null ? wifiInfo.getIpAddress() : 0;
        // A 0 address covers three cases: no WifiManager, no connection info, or no address
        // assigned yet. The loopback address is returned for all of them.
        if (ip == 0) {
            return "127.0.0.1";
        }
        // The int holds the first octet in its low byte, so bytes print from low to high; for
        // example, 0x0101A8C0 gives 192.168.1.1. The 0xff masks stop sign-extending shifts from
        // producing negative octets.
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    public void attachConnection(NetworkConnection connection) {
        attached = connection;
    }

    /** Points the stack at the P-CSCF over the attached connection. */
    public boolean startProxy(String transport, String ipVersion, String host, int port) {
        final NgnSipStack stack = NgnSipService.sipStack;
        // With no stack or no host, nothing changes and false is returned.
        if (stack == null || host == null) {
            return false;
        }
        // Without an attached connection the stack is still configured; only the connection's
        // record of the P-CSCF host and port is skipped.
        if (attached != null) {
            attached.setCscfAddress(host, port);
        }
        return stack.setProxyCSCF(host, port, transport, ipVersion);
    }

    @Override
    public boolean applyProfile(NetworkConnection profile) {
        // Replaces the attachment even with null, and returns false in that case.
        attached = profile;
        return profile != null;
    }

    @Override
    public boolean registerAccount(String username, String password, String domain, int expiry) {
        // Returns false when there is no stack; otherwise it returns the stack's answer to
        // setPassword.
        return NgnSipService.sipStack != null && NgnSipService.sipStack.setPassword(password);
    }

    @Override
    public boolean checkFlag(boolean flagEnabled) {
        // True only when the flag is set and some network is connected.
        return flagEnabled && isAnyNetworkConnected();
    }

    @Override
    public boolean isRegistered() {
        // Reads SipService.elloCallAvailable rather than any state kept here.
        return SipService.elloCallAvailable;
    }

    @Override
    public boolean isConnected() {
        return isAnyNetworkConnected();
    }

    @Override
    public boolean isBusy() {
        // Busy only while the stack is starting or stopping, and having no stack counts as not
        // busy.
        return NgnSipService.sipStack != null && (NgnSipService.sipStack.getState() == NgnSipStack.StackState.STARTING
                || NgnSipService.sipStack.getState() == NgnSipStack.StackState.STOPPING);
    }

    @Override
    public void connect() {
        running = true;
    }

    @Override
    public void disconnect() {
        // Drops the attachment but keeps the list of connections.
        attached = null;
    }

    /** The stack may start only while a network is connected. */
    public boolean onStackStart() {
        return isAnyNetworkConnected();
    }

    public void onStackStop() {
        AppLog.logDebug(TAG, "onStackStop");
    }

    /** The attached connection stays: the stack keeps it until it stops (stop). */
    public void reset() {
        // Later lookups then create new entries, so attached may no longer be an object in the
        // list.
        connections.clear();
    }

    public void onConnectivityChanged() {
        // Stores the current active NetworkInfo before the entries are updated.
        updateNetworkState();
        // The stack's thread adds and clears connections: the list is walked under its lock.
        final List<NetworkConnection> all = connections.getAll();
        synchronized (all) {
            for (NetworkConnection connection : all) {
                // Each entry follows its own medium rather than the active network. With Wi-Fi and
                // mobile data both connected, both entries stay usable.
                connection.setUsable(connection.isWlan() ? isWifiConnected() : isMobileDataConnected());
            }
        }
        // The flag is cleared before the callbacks, so later connectivity changes do not repeat
        // them for the same lost registration.
        if (wifiRegistered && !isWifiConnected()) {
            wifiRegistered = false;
            RegistrationRulesUtil.onWiFiLost();
            // The stack is told its Wi-Fi connection is gone: it ends the registration over it.
            final NgnSipStack stack = NgnSipService.sipStack;
            // Only a Wi-Fi attachment is removed from the stack, and attached itself keeps its
            // value here.
            if (attached != null && attached.isWlan() && stack != null) {
                stack.removeConnection(attached);
            }
        }
    }

    /** Mobile data requested for the SIP traffic (a handover to mobile). */
    public void requestNetwork(ConnectivityManager.NetworkCallback callback, android.net.NetworkRequest request) {
        // Unregisters any earlier callback first, so at most one request is held at a time.
        stopNetworkRequest();
        networkCallback = callback;
        getConnectivityManager().requestNetwork(request, callback);
    }

    public void stopNetworkRequest() {
        if (networkCallback != null) {
            try {
                getConnectivityManager().unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException e) {
                // IllegalArgumentException means the callback was not registered. It is only
                // logged, and the field is cleared either way.
                AppLog.logDebug(TAG, "network callback not registered");
            }
            networkCallback = null;
        }
    }

    /*****************************************************************************
     *  Network state
     ******************************************************************************/
    private static ConnectivityManager getConnectivityManager() {
        return AppContext.getConnectivityManager();
    }

    public static NetworkInfo getActiveNetworkInfo() {
        final ConnectivityManager cm = getConnectivityManager();
        // Null when there is no manager or no active network, so callers check for null.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static NetworkInfo[] getNetworkInfos() {
        final ConnectivityManager cm = getConnectivityManager();
        // Without a manager this returns an empty array rather than null, so loops over it need no
        // null check.
        return cm != null ? cm.getAllNetworkInfo() : new NetworkInfo[0];
    }

    private static NetworkInfo getNetworkInfo(int type) {
        // Returns the first entry of the requested type and skips null entries.
        for (NetworkInfo info : getNetworkInfos()) {
            if (info != null && info.getType() == type) {
                return info;
            }
        }
        return null;
    }

    public static NetworkInfo getWifiNetworkInfo() {
        return getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    public static NetworkInfo getMobileNetworkInfo() {
        return getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    /** ConnectivityManager type of the connected active network (1 is Wi-Fi), -1 when none. */
    public static int getActiveNetworkType() {
        final NetworkInfo info = getActiveNetworkInfo();
        // An active network that is not connected also gives -1.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public static int getActiveNetworkSubtype() {
        final NetworkInfo info = getActiveNetworkInfo();
        // -1 when there is no connected active network; otherwise the subtype that NetworkInfo
        // reports.
        return info != null && info.isConnected() ? info.getSubtype() : -1;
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
        // Only the active network is examined, so with Wi-Fi active and mobile data up too, the
        // result is 1.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        // For example, active mobile on HSPAP gives 4, EVDO_A gives 2, and EDGE or an unlisted
        // subtype gives 5.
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

    /** The generation of a telephony network type: 1 for 2G, 2 for 3G, 3 for LTE and later, 0 unknown. */
    public static int getCellMobileState(int networkType) {
        // This uses a different numbering from getNetworkType: HSPA types count as 2 here, IWLAN
        // counts as 3, and unlisted types give 0. For example, NETWORK_TYPE_HSPAP gives 2 here but
        // 4 there.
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

    public static boolean isWifiEnabled() {
        final WifiManager wifiManager = (WifiManager) AppContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // False without a WifiManager. Enabled means the radio is on, with or without a
        // connection.
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    public static boolean isWifiConnected() {
        // Looks up the Wi-Fi entry among all networks, so it can be true while Wi-Fi is not the
        // active network.
        final NetworkInfo info = getWifiNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiAvailable() {
        // Needs both the radio on and a connected Wi-Fi entry.
        return isWifiEnabled() && isWifiConnected();
    }

    public static boolean isMobileDataConnected() {
        // Looks among all networks, not only the active one.
        final NetworkInfo info = getMobileNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isDataRegistered() {
        final TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Asks TelephonyManager rather than ConnectivityManager, and is true only for
        // DATA_CONNECTED, not for connecting or suspended.
        return tm != null && tm.getDataState() == TelephonyManager.DATA_CONNECTED;
    }

    public static boolean isAnyNetworkConnected() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isRoaming() {
        final NetworkInfo info = getMobileNetworkInfo();
        // False when there is no mobile entry. Roaming comes from the mobile entry even while
        // Wi-Fi is active.
        return info != null && info.isRoaming();
    }

    public static boolean isAirplaneModeOn() {
        // A missing setting reads as 0, which means off.
        return Settings.Global.getInt(AppContext.getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** A cellular (CS) call rings or is off hook. */
    public static boolean isCellularCallActive(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The flag is checked first, so a set flag gives true even when TelephonyManager reports
        // idle or is unavailable.
        return cellularCallInProgress || (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE);
    }

    public static boolean isWifiRegistered() {
        return wifiRegistered;
    }

    public static void onWifiRegistered() {
        // Records true only if Wi-Fi is connected at the moment of the call.
        wifiRegistered = isWifiConnected();
    }

    public static void prepareWifiRegistration() {
        // Clears both flags before a new Wi-Fi registration.
        wifiRegistered = false;
        wifiCallInProgress = false;
    }

    public static void updateNetworkState() {
        lastNetworkInfo = getActiveNetworkInfo();
    }

    public static void updateNetworkInfo(NetworkInfo info) {
        lastNetworkInfo = info;
    }

    public static void resetNetworkState() {
        // wifiCallInProgress, cellularCallInProgress and handoverHandled keep their values.
        lastNetworkInfo = null;
        wifiRegistered = false;
        cellularInUse = false;
    }

    public static boolean bindProcessToNetworkMarshmallow(Network network) {
        // Binds all of this process's sockets to the given network, and a null network removes the
        // binding.
        return getConnectivityManager().bindProcessToNetwork(network);
    }

    @SuppressWarnings("deprecation")
    public static boolean bindProcessToNetworkLollipop(Network network) {
        // Deprecated form of the same binding, for API levels 21 and 22.
        return ConnectivityManager.setProcessDefaultNetwork(network);
    }
}
