/*
 * Extends the stack's SipConnection with the interface name, the starting and current local IP, IP
 * family, transport, a usability flag and the P-CSCF address and port. The setters that change the
 * stack connection also update these cached fields as described below. The two nested filters pick
 * connections out of a list, either by these fields or by stack id.
 */
package com.selnevan.ello.ngn.call;

import com.selnevan.ello.ngn.util.Filter;

import org.fenvavia.tinyWRAP.SipConnection;

/**
 * A network interface (Wi-Fi "wlan" or mobile "rmnet") as a connection of the SIP stack, with the
 * P-CSCF it reaches.
 */
public class NetworkConnection extends SipConnection {
    private final String interfaceName;
    private final String ipAddress;
    private boolean ipv6;
    private String localIp;
    private String transport;
    private boolean usable;
    private String cscfAddress;
    private int cscfPort;

    public NetworkConnection(String interfaceName, String transport, String ipAddress, int localPort, boolean ipv6) {
        super(interfaceName, transport, ipAddress, localPort);
        this.interfaceName = interfaceName;
        this.ipAddress = ipAddress;
        this.ipv6 = ipv6;
        // The current local IP starts as the given address; getIpAddress keeps returning the
        // original while getAddress follows setLocalIp.
        this.localIp = ipAddress;
        this.transport = transport;
        // New connections count as usable; isUsable also asks the stack whether the connection is
        // valid.
        this.usable = true;
    }

    public SipConnection getConnection() {
        return this;
    }

    public int getConnectionId() {
        return getId();
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public boolean isIpv6() {
        return ipv6;
    }

    public void setIpv6(boolean ipv6) {
        this.ipv6 = ipv6;
    }

    public String getAddress() {
        return localIp;
    }

    public boolean setLocalIp(String ip) {
        // A null IP is refused without reaching the stack, and the cached IP changes only when the
        // stack accepts the new one.
        if (ip == null || !setLocalIP(ip)) {
            return false;
        }
        localIp = ip;
        return true;
    }

    public boolean bindPort(int port) {
        return setLocalPort(port);
    }

    public String getTransport() {
        return transport;
    }

    public boolean setProtocol(String transport, String ipVersion) {
        // The cached transport and family change even when the stack rejects the transport; only
        // "ipv6", in any letter case, selects IPv6, and any other value, null included, selects
        // IPv4.
        this.transport = transport;
        this.ipv6 = "ipv6".equalsIgnoreCase(ipVersion);
        return setTransport(transport, getInterfaceName());
    }

    public boolean isWlan() {
        return interfaceName != null && interfaceName.startsWith("wlan");
    }

    public boolean isUsable() {
        return usable && isValid();
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }

    public boolean setCscfAddress(String address, int port) {
        // The address and port are cached for toString whatever the stack returns.
        cscfAddress = address;
        cscfPort = port;
        return setProxyCSCF(address, port);
    }

    @Override
    public String toString() {
        // Without a P-CSCF the text is only the interface name, a slash and the starting IP.
        return interfaceName + "/" + ipAddress + (cscfAddress != null ? " -> " + cscfAddress + ":" + cscfPort : "");
    }

    /**
     * Keeps connections by usability, IP family and interface name prefix.
     */
    public static class ConnectionFilter implements Filter<NetworkConnection> {
        private final boolean usable;
        private boolean ipv6;
    private String localIp;
    private String transport;
        private final String interfacePrefix;

        public ConnectionFilter(boolean usable, boolean ipv6, String interfacePrefix) {
            this.usable = usable;
            this.ipv6 = ipv6;
            this.interfacePrefix = interfacePrefix;
        }

        @Override
        public boolean matches(NetworkConnection item) {
            // All three conditions must hold: a filter of usable, IPv4 and "rmnet" keeps a usable
            // IPv4 connection on rmnet0 but drops one on wlan0; a connection without an interface
            // name never matches.
            return item != null && item.isUsable() == usable && item.isIpv6() == ipv6
                    && item.getInterfaceName() != null && item.getInterfaceName().startsWith(interfacePrefix);
        }
    }

    /**
     * Keeps the connection with the given stack id.
     */
    public static class ConnectionId implements Filter<NetworkConnection> {
        private final int connectionId;

        public ConnectionId(int connectionId) {
            this.connectionId = connectionId;
        }

        @Override
        public boolean matches(NetworkConnection item) {
            // Null items never match.
            return item != null && item.getConnectionId() == connectionId;
        }
    }
}
