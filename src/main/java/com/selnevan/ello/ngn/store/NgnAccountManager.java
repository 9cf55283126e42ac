/*
 * Declares, as an extension of MessagingBase, a contract for objects that hand out and accept
 * NetworkConnection values and keep ObservableList collections of them. It also exposes boolean
 * state queries and start, stop, connect and disconnect entry points. No bodies are given, so any
 * call order or shared state belongs to the implementing class.
 */
package com.selnevan.ello.ngn.store;

import com.selnevan.ello.ngn.call.NetworkConnection;
import com.selnevan.ello.ngn.util.ObservableList;

public interface NgnAccountManager extends MessagingBase {
        NetworkConnection getProfile(boolean showWarning);

        boolean applyProfile(NetworkConnection profile);

        boolean registerAccount(String username, String password, String domain, int expiry);

        boolean checkFlag(boolean flagEnabled);

        NetworkConnection getProfileOrDefault(boolean showWarning);

        /**
         * This method and getConnections both return an ObservableList of NetworkConnection, so
         * callers can observe changes rather than poll.
         */
        ObservableList<NetworkConnection> getProfiles();

        NetworkConnection getDefaultProfile(boolean showWarning);

        boolean isRegistered();

        boolean isConnected();

        boolean isBusy();

        void connect();

        void disconnect();

        boolean start();

        boolean isRunning();

        boolean stop();
    
        /**
         * The WLAN and mobile getters take the same boolean ipv6 parameter, and each returns a
         * single NetworkConnection.
         */
        NetworkConnection getWlanConnection(boolean ipv6);

        NetworkConnection getMobileConnection(boolean ipv6);

        void attachConnection(NetworkConnection connection);

        boolean startProxy(String transport, String ipVersion, String host, int port);

        boolean onStackStart();

        void onStackStop();

        void reset();

        void stopNetworkRequest();

        ObservableList<NetworkConnection> getConnections();

        void onConnectivityChanged();
}
