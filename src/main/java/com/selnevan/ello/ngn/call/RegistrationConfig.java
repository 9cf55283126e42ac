/*
 * Mutable holder for IMS registration parameters: identities, P-CSCF location, ports, timers,
 * security credentials and service flags. Every setter stores its value as given, with no range
 * check, except setProxyCscf, which adds a "sip:" scheme prefix. Until a setter runs, numeric
 * fields read 0, booleans false and strings null, so callers must set each field they later read.
 */
package com.selnevan.ello.ngn.call;

public class RegistrationConfig {
    private String impi;
    private String impu;
    /**
     * Kept with a scheme: after setProxyCscf it either contains a colon or is null.
     */
    private String proxyCscf;
    private String realm;
    private String displayName;
    /**
     * password, ipsecPsk and eapPassword are held as plain strings and are returned unchanged by
     * their getters.
     */
    private String password;
    private String userAgent;
    private String instanceId;
    private boolean chatCapable;
    private boolean wifiCallCapable;
    private boolean ipCallCapable;
    /**
     * In this class expires and registrationTimeout are separate values, and neither one is
     * derived from the other.
     */
    private int expires;
    private int localPort;
    private int registrationTimeout;
    /**
     * 0 until setRetryCount is called, and negative values are accepted.
     */
    private int retryCount;
    private String accessNetworkInfo;
    private String transport;
    private String serviceRoute;
    private String pathHeader;
    private boolean autoRegister;
    private String ipVersion;
    private String localIp;
    private int sigDscp;
    private int rtpDscp;
    private String ipsecFqdn;
    private String ipsecPsk;
    private String eapPassword;
    private String eapMethod;
    private String pcscfHost;
    private int pcscfPort;
    private int tlsPort;
    private String responseRouting;
    private boolean xcapEnabled;
    private boolean presenceEnabled;
    private boolean mwiEnabled;
    private boolean hackAor;

    public void setChatCapable(boolean chatCapable) {
		this.chatCapable = chatCapable;
	}
    
    public void setWifiCallCapable(boolean wifiCallCapable) {
		this.wifiCallCapable = wifiCallCapable;
	}
	
	public void setIpCallCapable(boolean ipCallCapable) {
		this.ipCallCapable = ipCallCapable;
	}

	public void setImpi(String impi){
        this.impi = impi;
    }

    public String getImpi() {
        return impi;
    }

    public void setImpu(String impu){
        this.impu = impu;
    }

    public String getImpu() {
        return impu;
    }

    public void setProxyCscf(String proxy) {
        this.proxyCscf = proxy;
        if(proxyCscf!= null) {
        	if(!proxyCscf.contains(":")) {
        		proxyCscf = "sip:"+proxyCscf;
        	}
        }
    }

    public String getProxyCscf() {
        return proxyCscf;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getRealm() {
        return realm;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public int getExpires() {
        return expires;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Stored as given with no range check, so 0 stays 0 and out-of-range numbers are kept.
     */
    public void setLocalPort(int port) {
        this.localPort = port;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setRegistrationTimeout(int registrationTimeout) {
        this.registrationTimeout = registrationTimeout;
    }

    public int getRegistrationTimeout() {
        return registrationTimeout;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
    public int getRetryCount() {
        return retryCount;
    }

    public String getPassword() {
        return password;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setAccessNetworkInfo(String accessNetworkInfo) {
        this.accessNetworkInfo = accessNetworkInfo;
    }

    public String getAccessNetworkInfo() {
        return accessNetworkInfo;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public String getTransport() {
        return transport;
    }

    public void setServiceRoute(String serviceRoute) {
        this.serviceRoute = serviceRoute;
    }

    public String getServiceRoute() {
        return serviceRoute;
    }

    public void setPathHeader(String pathHeader) {
        this.pathHeader = pathHeader;
    }

    public String getPathHeader() {
        return pathHeader;
    }

    public void setAutoRegister(boolean autoRegister) {
        this.autoRegister = autoRegister;
    }

    public boolean isAutoRegister() {
        return autoRegister;
    }

    public void setIpVersion(String ipVersion) {
        this.ipVersion = ipVersion;
    }

    public String getIpVersion() {
        return ipVersion;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setSigDscp(int sigDscp) {
        this.sigDscp = sigDscp;
    }

    public int getSigDscp() {
        return sigDscp;
    }

    public void setRtpDscp(int rtpDscp) {
        this.rtpDscp = rtpDscp;
    }

    public int getRtpDscp() {
        return rtpDscp;
    }

    public void setIpsecFqdn(String ipsecFqdn) {
        this.ipsecFqdn = ipsecFqdn;
    }

    public String getIpsecFqdn() {
        return ipsecFqdn;
    }

    public void setIpsecPsk(String ipsecPsk) {
        this.ipsecPsk = ipsecPsk;
    }

    public String getIpsecPsk() {
        return ipsecPsk;
    }

    public void setEapPassword(String eapPassword) {
        this.eapPassword = eapPassword;
    }

    public String getEapPassword() {
        return eapPassword;
    }

    public void setEapMethod(String eapMethod) {
        this.eapMethod = eapMethod;
    }

    public String getEapMethod() {
        return eapMethod;
    }

    public void setPcscfHost(String pcscfHost) {
        this.pcscfHost = pcscfHost;
    }

    public String getPcscfHost() {
        return pcscfHost;
    }

    /**
     * Separate from pcscfHost; the two are never combined into proxyCscf here.
     */
    public void setPcscfPort(int pcscfPort) {
        this.pcscfPort = pcscfPort;
    }

    public int getPcscfPort() {
        return pcscfPort;
    }

    /**
     * Independent of localPort and pcscfPort; each port is set and read on its own.
     */
    public void setTlsPort(int tlsPort) {
        this.tlsPort = tlsPort;
    }

    public int getTlsPort() {
        return tlsPort;
    }

    public void setResponseRouting(String responseRouting) {
        this.responseRouting = responseRouting;
    }

    public String getResponseRouting() {
        return responseRouting;
    }

    public void setXcapEnabled(boolean xcapEnabled) {
        this.xcapEnabled = xcapEnabled;
    }

    public void setPresenceEnabled(boolean presenceEnabled) {
        this.presenceEnabled = presenceEnabled;
    }

    public void setMwiEnabled(boolean mwiEnabled) {
        this.mwiEnabled = mwiEnabled;
    }

    /**
     * Only stored and returned; nothing in this class acts on it.
     */
    public void setHackAor(boolean hackAor) {
        this.hackAor = hackAor;
    }

    public boolean isHackAor() {
        return hackAor;
    }
}
