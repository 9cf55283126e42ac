/*
 * The settings object that the MMS library queries about Wi-Fi MMS. Account, security and policy
 * answers come from abstract methods a subclass implements. MMSC URL, proxy, auto-retrieve and
 * user-agent values are read from fields of the MmsLibWrapper singleton on every call, so they
 * reflect what that singleton holds at that moment. isMmsOverWifi joins the library's Wi-Fi flag,
 * support and enablement, and a live Wi-Fi connection, and cellular data is allowed exactly when
 * that answer is false.
 */
package com.ixvolia.mmslib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selnevan.ello.ngn.AppContext;

import java.io.InputStream;

/**
 * What the MMS library asks the app about MMS over Wi-Fi. The app answers the account and policy
 * questions; the addresses and retrieve settings are those given to MmsLibWrapper.initMMSLib.
 */
public abstract class WifiMmsSettings {

    public abstract boolean isWifiMmsEnabled();

    public abstract boolean isWifiMmsSupported();

    public abstract String getWifiMmsUsername();

    public abstract String getWifiMmsPassword();

    public abstract boolean isTlsEnabled();

    public abstract boolean isHostnameCheckDisabled();

    public abstract boolean isCertCheckDisabled();

    public abstract String getMsisdnHeaderName();

    public abstract boolean isPermissionRequired();

    public abstract InputStream getWifiMmsStream(Context context);

    public abstract boolean isWifiMmsAllowed(String from);

    public abstract void deliverPushData(byte[] pushData);

    public boolean isWifiMmsReady() {
        // Support and user enablement must both hold. Neither depends on the current network.
        return isWifiMmsSupported() && isWifiMmsEnabled();
    }

    public boolean isMmsOverWifi() {
        // All three must hold, in order: the library's wifiMms flag, readiness, and a connected
        // Wi-Fi active network. If Wi-Fi drops, the answer turns false at the next call.
        return MmsLibWrapper.getInstance().wifiMms && isWifiMmsReady() && isWifiNetworkAvailable();
    }

    public String getWifiMmsUrl() {
        return MmsLibWrapper.getInstance().wifiMmscUrl;
    }

    public String getWifiMmsProxy() {
        return MmsLibWrapper.getInstance().wifiProxyHost;
    }

    public boolean shouldAutoRetrieve() {
        return MmsLibWrapper.getInstance().autoRetrieve;
    }

    public boolean shouldAutoRetrieveOnRoaming() {
        return MmsLibWrapper.getInstance().autoRetrieveOnRoaming;
    }

    public boolean isCellularDataAllowed() {
        // The exact opposite of isMmsOverWifi, so cellular is refused only while Wi-Fi MMS would
        // be used.
        return !isMmsOverWifi();
    }

    public String getUserAgentProfile() {
        return MmsLibWrapper.getInstance().uaProfileUrl;
    }

    public boolean isWifiNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only the active network is checked, so a connected Wi-Fi that is not the active network
        // counts as unavailable.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
