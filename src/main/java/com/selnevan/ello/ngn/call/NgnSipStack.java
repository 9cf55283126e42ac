/*
 * Extends the native SIP stack with app-specific setup, state tracking and DNS handling. The
 * constructor adds the Allow, User-Agent and optional equipment-info headers, stores the
 * voice-call maximum volume as the downlink gain, and loads the codec bitmap. start, stop and the
 * IPsec tunnel calls each arm the stack stop timer with the same retry-based delay before calling
 * the native stack. DNS resolver parameters come from the carrier rules. The server list is read
 * either from the active Android network's link properties or from system properties, and is
 * pushed into the stack by updateDnsServers. The static helpers also work out which IP family to
 * use from that same DNS list.
 */
package com.selnevan.ello.ngn.call;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.store.NgnAccountManager;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.sip.NgnSipService;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NgnStringUtils;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.fenvavia.tinyWRAP.SipCallback;
import org.fenvavia.tinyWRAP.SipStack;

public class NgnSipStack extends SipStack {

    /**
     * Within this class only STARTING (in start) and STOPPING (in stop) are assigned; any other
     * value arrives through setState from callers.
     */
    public static enum StackState {
        NONE, STARTING, STARTED, STOPPING, STOPPED, DISCONNECTED
    }

    /**
     * Only TUNNEL_CLOSING is assigned here, in ipsecCloseTunnel; start reads this state to decide
     * whether to refresh the DNS server list.
     */
    public static enum TunnelState {
        INIT, TUNNEL_ONGOING, TUNNEL_UP, TUNNEL_CLOSING, TUNNEL_DOWN
    }

    private StackState mState = StackState.NONE;
    /**
     * Id of the SigComp compartment currently registered with the native stack; null means none is
     * registered.
     */
    private String mSigCompCompartment;

    private TunnelState mTunnelState = TunnelState.INIT;

    /**
     * Plugin account settings; onStackStart decides whether start proceeds at all, and onStackStop
     * is notified before every stop.
     */
    private final NgnAccountManager config;

    public NgnSipStack(SipCallback callback, String realm, String impi, String impu) {
        super(callback, realm, impi, impu);

        config = Engine.initPlugins().getSipSettings();
        CarrierRules operatorRules = AppLibRegistry.getAppInstance();
        // With an app version of "2.1.0", the User-Agent becomes "IxvoliaUA/2.1.0".
        String uastr = String.format("IxvoliaUA/%s", AppContext.getVersionName());
        AppLog.logWarning("NgnSipStack", "uastr = " + uastr);
        // Advertises the SIP methods this client accepts; the header is added once per stack
        // instance.
        super.addHeader("Allow", "INVITE, ACK, CANCEL, UPDATE, BYE, MESSAGE, OPTIONS, NOTIFY, PRACK, REFER");
        super.addHeader("User-Agent", uastr);

        // The equipment-info header is added only when the carrier rules switch it on.
        if (operatorRules.isEquipmentInfoHeaderEnabled()) {
            AppLog.logWarning("SmartChat:NgnSipStack", "Adding Eriction Proprietary header");
            super.addHeader("P-com.User-Equipment-Info", AppContext.getUserEquipmentInfo());
        }

        // The voice-call stream maximum is saved as DL_AUDIO_GAIN; a negative value is not stored,
        // and a failed commit is only logged, not retried.
        int STREAM_MUSIC_MAX_VOLUME = AppContext.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        AppLog.logWarning("SmartChat:NgnSipStack", " dl gain initialized to " + STREAM_MUSIC_MAX_VOLUME);
        if (STREAM_MUSIC_MAX_VOLUME >= 0) {
            Engine.initPlugins().getConfig().putInt("DL_AUDIO_GAIN", STREAM_MUSIC_MAX_VOLUME);
            if (Engine.initPlugins().getConfig().commit() == false) {
                AppLog.logTrace("SmartChat:NgnSipStack", "Failed to Commit() dl audio gain");
            }
        }
        // Codec set comes from the configured bitmap before the stack is started.
        setCodecs_2(ScConfig.getMediaCodecsBitmap2());
    }

    @Override
    public boolean start() {
        boolean ret = false;
        // When onStackStart returns false, neither the state nor the timer is touched and start
        // returns false.
        if(config.onStackStart()) {
            mState = StackState.STARTING;
            // With maxRetries at 3 the timer gets 3 * 1000 = 3000 ms; it is armed before the
            // native start so a stalled start can still be stopped.
            long retMills = (SipService.maxRetries  * 1000);
            TimerHandler.getInstance().manageStackStopTimer(true, retMills);
            // Resolver parameters are set with the non-PDN query type before the server list and
            // before the native start, so the stack resolves with them from the first query.
            this.configureDns(false);
            // While the tunnel is up, the servers loaded by ipsecOpenTunnel's PDN path are kept
            // rather than replaced with the current network's servers.
            if(this.getTunnelState() != TunnelState.TUNNEL_UP) {
                this.updateDnsServers();
            }
            ret = super.start();
        }

        return ret;
    }

    @Override
    public boolean stop() {
        // Order is: notify settings, mark STOPPING, arm the timer, then stop natively; the state
        // is not rolled back if the native stop returns false.
        config.onStackStop();
        mState = StackState.STOPPING;
        long retMills = (SipService.maxRetries  * 1000);
        AppLog.logWarning("SmartChat:NgnSipStack", "Requesting to stop stack in " + retMills);
        TimerHandler.getInstance().manageStackStopTimer(true, retMills);

        return super.stop();
    }

    public void setState(StackState state) {
        mState = state;
    }

    public StackState getState() {
        return mState;
    }

    public void setTunnelState(TunnelState state) {
        mTunnelState = state;
    }

    public TunnelState getTunnelState() {
        return mTunnelState;
    }

    public String getSigCompCompartment() {
        return mSigCompCompartment;
    }

    public void setSigCompCompartment(String compId) {
        // The comparison is by reference, so an equal id held in a different String object is
        // removed and then added again. Passing null removes the current compartment and leaves
        // none registered.
        if ((mSigCompCompartment != null) && (mSigCompCompartment != compId)) {
            super.removeSigCompCompartment(mSigCompCompartment);
        }
        mSigCompCompartment = compId;
        if (mSigCompCompartment != null) {
            super.addSigCompCompartment(mSigCompCompartment);
        }

    }
    // Setting P-Cscf IP address and IPSec Port
    @Override
    public boolean setXpressIPSecParametersForPh1(String localIp, String pCscfIp, String ipSecKey, int localPort, int pCscfPort) {
        return super.setXpressIPSecParametersForPh1(localIp, pCscfIp, ipSecKey, localPort, pCscfPort);
    }

    //Adding Public user identity and Private identity
    @Override
    public boolean setXpressIPSecParametersForPh2(String impi, String impu,int localSpi,int pCscfSpi){
        return super.setXpressIPSecParametersForPh2(impi, impu, localSpi, pCscfSpi);
    }

    @Override
    public boolean ipsecAddCertificate(String path) {
        return super.ipsecAddCertificate(path);
    }

    @Override
    public boolean ipsecSetTLSCertificates(String pKey, String caCert, String clntCert, String crlCert, String passPhrase) {
        return super.ipsecSetTLSCertificates(pKey, caCert, clntCert, crlCert, passPhrase);
    }

    @Override
    public  boolean ipsecOpenTunnel (String localIp, String pCscfIp, String ipSecKey, String localPort, String pCscfPort, String transportType, boolean l2eAuthEnabled, String l2eDeviceId) {
        // Arms the stop timer, and only on the first attempt (retry count 0) switches DNS to the
        // PDN query type and reloads the server list. Retries reuse the servers already loaded.
        long retMills = (SipService.maxRetries * 1000);
        AppLog.logWarning("SmartChat:NgnSipStack", "Calling IPSEC OPen Tunnel " + retMills);
        TimerHandler.getInstance().manageStackStopTimer(true, retMills);
        if(SipService.getRetryCount() == 0) {
            this.configureDns(true);
            this.updateDnsServers();
        }

        return super.ipsecOpenTunnel(localIp, pCscfIp, ipSecKey, localPort, pCscfPort, transportType, l2eAuthEnabled, l2eDeviceId);
    }

    @Override
    public boolean ipsecCloseTunnel(){
        // The state becomes TUNNEL_CLOSING before the native call, whatever that call returns.
        setTunnelState(TunnelState.TUNNEL_CLOSING);
        long retMills = (SipService.maxRetries * 1000);
        AppLog.logWarning("SmartChat:NgnSipStack", "Calling IPSEC Close Tunnel " + retMills);
        TimerHandler.getInstance().manageStackStopTimer(true, retMills);

        return super.ipsecCloseTunnel();
    }

    public static String getDnsIpVersion() {
        ArrayList<String> result = readDnsServers();
        String addrVersion = null;
        boolean ipv6 = false;

        if ((result == null) || (result.isEmpty())) {
            return null;
        }

        for (String v : result) {
            AppLog.logDebug("SmartChat:NgnSipStack", "dns ip addr value = " + v);
            if(v.contains(":")) {
                ipv6 = true;
            } else {
                return "V4";
            }
        }

        if(ipv6) {
            addrVersion = "V6";
        }

        return addrVersion;
    }

    /**
     * Returns "ipv4", "ipv6", a stored preference, or null when no DNS servers are known or the
     * P-CSCF host or transport setting is empty. The casing differs from getDnsIpVersion's
     * "V4"/"V6".
     */
    public static String selectIpVersion() {
        ArrayList<String> result = readDnsServers();
        String addrVersionToSet = null;
        NgnPreferences writer = Engine.initPlugins().getConfig();

        if ((result == null) || (result.isEmpty())) {
            return addrVersionToSet;
        }

        // Both settings are read under keys prefixed with "configAcs_", falling back to the
        // NgnConfigKeys defaults.
        String pCscfAddress = writer.getString("configAcs_" + "NETWORK_PCSCF_HOST", NgnConfigKeys.networkPcscfHost);
        String transport = writer.getString("configAcs_" + "NETWORK_TRANSPORT", NgnConfigKeys.networkTransport);

        if ((NgnStringUtils.isEmpty(pCscfAddress)) || (NgnStringUtils.isEmpty(transport))) {
            AppLog.logTrace("SmartChat:NgnSipStack", "pCSCFAddress or transport is null ");
            return addrVersionToSet;
        }

        //Transport is UDPoIPSec or TCPoIPSec: the IP version comes from the preferences
        if ((transport.equalsIgnoreCase("UDPoIPSec")) || (transport.equalsIgnoreCase("TCPoIPSec"))) {
            addrVersionToSet = writer.getString("NETWORK_IP_VERSION", NgnConfigKeys.DEFAULT_IP_VERSION);
            return addrVersionToSet;
        } else if(TelephonyUtils.isIpAddress(pCscfAddress)) {
            //pCSCF address is an IP address
            if (pCscfAddress.contains(":")) {
                addrVersionToSet = "ipv6";
            } else {
                addrVersionToSet = "ipv4";
            }
            for (String addr : result) {
                AppLog.logDebug("SmartChat:NgnSipStack", "dns ip addr value = " + addr);
                if (addr.contains(":")) {
                    if (addrVersionToSet.equals("ipv6")) {
                        return addrVersionToSet;
                    }
                } else if (addrVersionToSet.equals("ipv4")) {
                    return addrVersionToSet;
                }
            }

            if(addrVersionToSet.equals("ipv6")) {
                addrVersionToSet = "ipv4";
            } else {
                addrVersionToSet = "ipv6";
            }
        } else {
            //pCSCF address is a hostname
            addrVersionToSet = "ipv4";
        }
        return addrVersionToSet;
    }

    /**
     * Scans every connected network and stops at the first interface whose name contains "wlan"
     * (useWlan) or "rmnet" (otherwise). If none matches, prop holds the link properties of the
     * last connected network scanned. The result is null when no network is connected or that last
     * lookup returned null.
     */
    public static ArrayList<String> getNetworkDnsServers(boolean useWlan) {
        ArrayList<String> servers = new ArrayList<String>();
        LinkProperties prop = null;
        Network[] networks;

        ConnectivityManager cm = (ConnectivityManager) (AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE));

        networks = cm.getAllNetworks();
        for (Network nw : networks) {
            if(cm.getNetworkInfo(nw).isConnected()) {
                prop = cm.getLinkProperties(nw);
                if(prop != null) {
                    AppLog.logDebug("SmartChat:NgnSipStack", "iface = "+ prop.getInterfaceName());
                    if((useWlan && prop.getInterfaceName().contains("wlan")) ||
                            ((useWlan == false) && prop.getInterfaceName().contains("rmnet"))) {
                        break;
                    }
                }
            }
        }

        if(prop == null) {
            return null;
        }
        // Only the DNS servers of the chosen link are returned, as host-address strings.
        List<InetAddress> dnsServers = prop.getDnsServers();

        for (InetAddress inetAddr : dnsServers) {
            AppLog.logDebug("SmartChat:NgnSipStack", "dns server = " + inetAddr.getHostName() + " getHostAddress = " + inetAddr.getHostAddress());
            if((inetAddr != null) && (inetAddr.getHostAddress() != null)) {
                servers.add(inetAddr.getHostAddress());
            }
        }
        return servers;
    }

    /**
     * useWlan is true only when the current interface type is WLAN and either activation is
     * complete with no config pull running, or the activation mode is not CELL. On API 21 and
     * above the list comes from ConnectivityManager. Below that it is read from system properties
     * through reflection, and any reflection failure returns null.
     */
    public static ArrayList<String> readDnsServers() {
        ArrayList<String> dnsAddress = null;

        String activationStatus =  PrefsConfig.Activation.getCurrentActivationMode();
        boolean useWlan = false;
        if(((ServiceActivationUtil.isServiceActivationComplete(AppContext.getContext())) &&
                (RegistrationRulesUtil.configPullRunning == false)) ||
                (activationStatus.equalsIgnoreCase("CELL") == false)) {
            if (RegistrationRulesUtil.getIntfType() == RegistrationRulesUtil.InterfaceType.TYPE_WLAN) {
                useWlan = true;
            }
        } else {
            AppLog.logWarning("SmartChat:NgnSipStack", "readDNSServer called during service activation or config pull ");
        }
        AppLog.logWarning("SmartChat:NgnSipStack", "readDNSServer useWlan = " + useWlan);

        if(AppContext.getSdkVersion() >= 21) {
            return getNetworkDnsServers(useWlan);
        }

        // Older platforms: read the DNS servers from the system properties
        dnsAddress = new ArrayList<String>();
        Class systemProperties = null;
        try {
            systemProperties = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Method get = null;
        try {
            get = systemProperties.getMethod("get", new Class[]{String.class});
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        }

        // Cellular names try the rmnet0 entries first, while the Wi-Fi list reads net.dns1 to
        // net.dns4. Both end with the generic dns0 to dns2 names.
        final String [] props = {"net.rmnet0.dns1", "net.rmnet0.dns2", "net.dns1", "net.dns2", "dns0", "dns1", "dns2"};
        final String [] wifiProps = {"net.dns1", "net.dns2", "net.dns3", "net.dns4", "dns0", "dns1", "dns2"};

        String[] dnsProps;
        if(useWlan == true) {
            dnsProps = wifiProps.clone();
        } else {
            dnsProps = props.clone();
        }
        for (String prop : dnsProps) {
            String dnsAddr = null;
            try {
                dnsAddr = (String) get.invoke(null, new Object[]{prop});
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return null;
            }

            if (dnsAddr != null) {
                dnsAddr.trim();
            }

            if (dnsAddr != null && !"".equals(dnsAddr) && !dnsAddress.contains(dnsAddr) && !dnsAddr.equals("0.0.0.0") && !dnsAddr.isEmpty()) {
                dnsAddress.add(dnsAddr);
                AppLog.logDebug("SmartChat:NgnSipStack", "dns ip addr value = " + dnsAddr);
            }
            // At most four addresses are collected; later property names are not read.
            if(dnsAddress.size() >= 4) {
                break;
            }
        }

        return dnsAddress;
    }

    public void updateDnsServers() {
        AppLog.logWarning("SmartChat:NgnSipStack", "updateDNSServer enter");
        AppLog.logWarning("SmartChat:NgnSipStack", "updateDNSServer delete the dns entries");
        // Existing entries are deleted before the new list is read. If readDnsServers returns null
        // or empty, the native stack is left with no DNS servers.
        super.deleteDnsServers();
        ArrayList<String> result = readDnsServers();

        if ((result == null) || (result.isEmpty())) {
            return;
        }

        for (String s : result) {
            AppLog.logDebug("SmartChat:NgnSipStack", "dns ip addr value = " + s);
            super.addDnsServer(s);
        }
        AppLog.logWarning("SmartChat:NgnSipStack", "updateDNSServer leave");
    }

    /**
     * Applies the carrier's maximum DNS entry count, connection timeout and query type, with the
     * PDN query type when isPDN is true. Returns false and changes nothing when no carrier rules
     * instance exists.
     */
    public boolean configureDns(boolean isPDN) {
        boolean result = false;
        CarrierRules operatorRules = AppLibRegistry.getAppInstance();

        if (operatorRules != null) {
            int maxDnsEntries = operatorRules.getMaxDnsEntries();
            super.setMaxDnsEntries(maxDnsEntries);

            int timeout = operatorRules.getConnectionTimeout();
            super.setConnectionTimeout(timeout);

            if(isPDN)
                super.setDnsQtype(operatorRules.getPdnDnsQtype());
            else
                super.setDnsQtype(operatorRules.getDnsQtype());
            result = true;
        } else {
            AppLog.logWarning("setDNSParameters", "ICarrierRules instance is null ");
        }
        return result;
    }

    /**
     * attachSession, detachSession and handoverSession pass the wrapped native connection of the
     * NetworkConnection to the stack and return its result.
     */
    public boolean attachSession(NetworkConnection conn) {
        return addConnection(conn.getConnection());
    }

    public boolean detachSession(NetworkConnection conn) {
        return removeConnection(conn.getConnection());
    }

    public boolean handoverSession(NetworkConnection conn) {
        return handover(conn.getConnection());
    }

    /**
     * Static, so it acts only when NgnSipService holds a stack instance; otherwise the call does
     * nothing.
     */
    public static void prioritizeCodec(int codecId, int priority){

        if (NgnSipService.sipStack != null){
            //Set the codec priority
            setCodecPriority_2(codecId, priority);
        }
    }

    @Override
    public boolean setLocalIPType(String addType){
        boolean setDone = false;

        // Returns the native stack's result unchanged.
        setDone = super.setLocalIPType(addType);

        return setDone;
    }
}
