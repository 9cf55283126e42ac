/*
 * Builds and sends an IMS SIP REGISTER through one wrapped tinyWRAP RegistrationSession. The
 * constructor fixes the settings that stay the same for the session: expiry, AVPF and codec flags,
 * feature-tag capabilities and security-agreement headers, taken from carrier rules, stored
 * preferences and the FeatureCaps argument. Each register call then adds the per-attempt
 * access-network and geolocation data and hands off to the native session. Both register overloads
 * refresh the static lastPaniHeader and return false without sending when NgnSipService reports
 * that the stack is not started. unRegister, hangup, rejectCall and releaseSession forward to the
 * same wrapped session, which getSipSession also exposes to NgnSessionBase.
 */
package com.selnevan.ello.ngn.call;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.sip.NgnSipService;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.RegistrationRulesUtil.FeatureCaps;
import com.selnevan.ello.ui.util.RegistrationRulesUtil.RegReqFeatureTags;
import com.selnevan.ello.ui.util.TelephonyUtils;
import com.ixvolia.ello.configuration.keys.PrefsConfig;

import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.RegistrationSession;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.tmedia_srtp_mode_t;

public class NgnRegistrationSession extends NgnSessionBase {
    private static final String TAG = "SmartChat:NgnRegistrationSession";
    /**
     * Static, so it is shared by every instance; each register call overwrites it with the current
     * PANI, even when the stack is not started, and it may be null.
     */
    public static String lastPaniHeader;
    /**
     * Created once in the constructor; every register, unregister, reject and release call goes
     * through this one session.
     */
    private final RegistrationSession sipSession;
    /**
     * Last PIDF location document built by register; null until the geolocation path runs, or when
     * the builder returns null.
     */
    public String geolocationData;

    public NgnRegistrationSession(NgnSipStack sipService, FeatureCaps featCapsSupp) {
        super(sipService);
        NgnPreferences sharedPreferences = Engine.initPlugins().getConfig();
        sipSession = new RegistrationSession(sipService);
        
        super.setConfig(sipService);
        
        // Expiry comes from the NETWORK_REGISTRATION_TIMEOUT preference, with
        // NgnConfigKeys.registrationExpire as the default.
        sipSession.setExpires(Engine.initPlugins().getConfig().getInt2(
                "NETWORK_REGISTRATION_TIMEOUT", NgnConfigKeys.registrationExpire));
        sipSession.setSilentHangup(true);
        
        CarrierRules appInstance = AppLibRegistry.getAppInstance();
        if (appInstance.isAvpfEnabled()) {
            AppLog.logDebug(TAG, "AVPF is set");
            sipSession.setUseOfAVPFInSDP(true);
        } else {
            AppLog.logDebug(TAG, "AVPF is not set");
            sipSession.setUseOfAVPFInSDP(false);
        }
        if (appInstance.isAllCodecsEnabled()) {
            AppLog.logDebug(TAG, "All Codecs is set");
            sipSession.setCodecSettings(true);
        } else {
            AppLog.logDebug(TAG, "All Codecs is not set");
            sipSession.setCodecSettings(false);
        }
        // The ICSI tags build up into one quoted, comma-separated value: chat plus WiFi calling
        // gives a leading quote, the three cpm entries, ",...mmtel" and a closing quote; WiFi
        // calling alone gives a quoted mmtel entry only.
        String icsiRegistratrationTags = "";
        if (featCapsSupp != null) {
            AppLog.logWarning(TAG, "featCapsSupp.isChatFeatureEnabled : "
                    + featCapsSupp.isChatFeatureEnabled);
            if (featCapsSupp.isChatFeatureEnabled) {
                super.addCaps("+g.3gpp.iari-ref=\"urn%3Aurn-7%3A3gpp-application.ims.iari.rcse.im\"");
                icsiRegistratrationTags = icsiRegistratrationTags
                        + "\"urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.session,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.msg,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.deferred";
                // The static RegReqFeatureTags flags record which tags this request carries; they
                // are only written when featCapsSupp is non-null, so a null argument leaves
                // earlier values in place.
                RegReqFeatureTags.chat = true;
            } else {
                RegReqFeatureTags.chat = false;
            }
            AppLog.logWarning(TAG, "featCapsSupp.isWiFiCallingFeatureEnabled : "
                    + featCapsSupp.isWiFiCallingFeatureEnabled);
            if (featCapsSupp.isWiFiCallingFeatureEnabled) {
                // An empty list means mmtel is the first entry and opens the quote; otherwise it
                // is joined to the chat entries with a comma.
                if (icsiRegistratrationTags.equalsIgnoreCase("")) {
                    icsiRegistratrationTags = icsiRegistratrationTags
                            + "\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel";
                } else {
                    icsiRegistratrationTags = icsiRegistratrationTags
                            + ",urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel";
                }
                RegReqFeatureTags.mmtel = true;
            } else {
                RegReqFeatureTags.mmtel = false;
            }
            // The closing quote is added only when some entry opened one, so an empty list stays
            // empty and the icsi-ref cap is skipped.
            if (!icsiRegistratrationTags.equalsIgnoreCase("")) {
                icsiRegistratrationTags = icsiRegistratrationTags + '\"';
            }
            AppLog.logWarning(TAG, "icsiRegistratrationTags : "
                    + icsiRegistratrationTags);
            if (!icsiRegistratrationTags.isEmpty()) {
                super.addCaps("+g.3gpp.icsi-ref="
                        + icsiRegistratrationTags);
                // q=0.1 is added only together with an icsi-ref cap.
                super.addCaps("q=0.1");
            }
            AppLog.logWarning(TAG, "featCapsSupp.isElloCallingFeatureEnabled : "
                    + featCapsSupp.isElloCallingFeatureEnabled);
            if (featCapsSupp.isElloCallingFeatureEnabled) {
                AppLog.logWarning(TAG,
                        "isElloCallingFeatureEnabled : send the ipcall tag in registration request");
                super.addCaps("+g.gsma.rcs.ipcall");
                RegReqFeatureTags.ipcall = true;
            } else {
                RegReqFeatureTags.ipcall = false;
            }
            AppLog.logWarning(TAG, "featCapsSupp.isWiFiSMSEnabled : "
                    + featCapsSupp.isWiFiSMSEnabled);
            if (featCapsSupp.isWiFiSMSEnabled) {
                AppLog.logWarning(TAG,
                        "isWiFiSMSEnabled : send the sms tag in registration request");
                super.addCaps("+g.3gpp.smsip");
                RegReqFeatureTags.wifiSms = true;
            } else {
                RegReqFeatureTags.wifiSms = false;
            }
        }
        if (sharedPreferences.getBoolean(
                "ISVIDEOECALLNABLED",
                NgnConfigKeys.videoEcallEnabled)) {
            super.addCaps("video");
        }
        // Any handout status other than CallControl.MODE_ZERO counts as enabled.
        if (sharedPreferences.getInt2(
                "configAcs_HANDOUT_STATUS",
                NgnConfigKeys.handoutStatus) != CallControl.MODE_ZERO) {
            AppLog.logWarning(TAG,"Handout enabled; so including HO Feature Cap");
            super.addCaps("+g.3gpp.accesstype=\"wlan\"");
        } else {
            AppLog.logWarning(TAG,"Handout disabled --not including HO Feature Cap");
        }
        // reg-id=1 and +sip.instance are added in every case, including when featCapsSupp is null.
        super.addCaps("reg-id=1");
        super.addCapsWithValue("+sip.instance", TelephonyUtils.getSipInstance());
        /*
         * Add the security headers into the register request, checking for mediasec
         */
        String secAgreeSRTP = PrefsConfig.Security.getSrtpMode();
        boolean secAgreeTLS = Engine.initPlugins().getConfig().getBoolean("NETWORK_USE_SECAGREE_TLS",NgnConfigKeys.networkUseSecagreeTls);
        AppLog.logWarning("SmartChat/NgnSipStack","secAgreeTLS Status: " + secAgreeTLS);
        AppLog.logWarning("SmartChat/NgnSipStack","secAgreeSRTP Status: " + secAgreeSRTP);
        boolean sec_hdr_status = PrefsConfig.Security.isUseSecurityHeaders();
        boolean ericSecurityHdrStatus = PrefsConfig.Security.isEricSecurityHdrs();
        // The branches are checked in order and only the first match adds headers. For example,
        // with security headers on, TLS on, SRTP mandatory and the vendor flag off, the second
        // branch sends "tls,sdes-srtp;mediasec" with sec-agree. When security headers are off,
        // none are added.
        if (ericSecurityHdrStatus && sec_hdr_status && secAgreeSRTP.equalsIgnoreCase(tmedia_srtp_mode_t.tmedia_srtp_mode_mandatory.toString())) {
            super.addHeader("Security-Client", "sdes-srtp;mediasec");
            super.addHeader("Require", "mediasec");
            super.addHeader("Proxy-Require", "mediasec");
        } else if (sec_hdr_status && secAgreeTLS && secAgreeSRTP.equalsIgnoreCase(tmedia_srtp_mode_t.tmedia_srtp_mode_mandatory.toString())) {
            super.addHeader("Security-Client", "tls,sdes-srtp;mediasec");
            super.addHeader("Require", "sec-agree");
            super.addHeader("Proxy-Require", "sec-agree");
        } else if (sec_hdr_status && secAgreeSRTP.equalsIgnoreCase(tmedia_srtp_mode_t.tmedia_srtp_mode_mandatory.toString())) {
            super.addHeader("Security-Client", "sdes-srtp;mediasec");
            super.addHeader("Require", "mediasec");
            super.addHeader("Proxy-Require", "mediasec");
        } else if (sec_hdr_status && secAgreeTLS) {
            super.addHeader("Require", "sec-agree");
            super.addHeader("Security-Client", "tls");
            super.addHeader("Proxy-Require", "sec-agree");
        }
    }

    /**
     * Returns false without sending when the stack is not started; otherwise it returns the result
     * of the native register_.
     */
    public boolean register() {
        NgnPreferences sharedPreferences = Engine.initPlugins().getConfig();
        CarrierRules appInstance = AppLibRegistry.getAppInstance();
        lastPaniHeader = TelephonyUtils.getPANI();
        String headerValue = lastPaniHeader;
        boolean retVal =false;
        if (!NgnSipService.isStackStarted()) {
            AppLog.logWarning(TAG, "register returning false as sip stack state is invalid ");
        }  else {
            if (headerValue != null) {
                AppLog.logWarning(TAG, "PANI headerValue : " + headerValue);
                super.addHeader("P-Access-Network-Info", headerValue);
                String pLANIValue = null;
                // PLANI is fetched only for a WLAN PANI, one containing i-wlan-node-id. The header
                // name comes from the carrier rules.
                if (headerValue.contains("i-wlan-node-id")) {
                    pLANIValue = TelephonyUtils.getPLANI();
                    if(pLANIValue != null) {
                        super.addHeader(appInstance.getPlaniHeaderName(), pLANIValue);
                        AppLog.logWarning(TAG,"Added PLANI value is "+ pLANIValue);
                    } else {
                        AppLog.logWarning(TAG,"Not able to read the PLANI value");
                    }
                }
                // pLANIValue is null here when the PANI is not WLAN or when PLANI could not be
                // read.
                sipSession.setPaniPlani(headerValue, pLANIValue);
            }
            // Geolocation Info
            if (appInstance.isGeolocationSupported()) {
                AppLog.logDebug(TAG, "Geolocation supported");
                sipSession.setGeoLocationSupport(true);
                String identity = NumberUtils.getSelfNumber();
                String realm = sharedPreferences.getString("configAcs_NETWORK_REALM", NgnConfigKeys.networkRealm);
                String number = TelephonyUtils.getE164Number2(identity);
                geolocationData = TelephonyUtils.buildPidfLocationXml(identity, realm, number);
                // A null PIDF document turns geolocation support off and adds no geolocation
                // headers or body.
                if (geolocationData != null) {
                    sipSession.setGeolocationData(geolocationData);
                    sipSession.addHeader("Geolocation-Routing", "yes");
                    // For E.164 number N and realm R, this header reads "<cid:N@R>".
                    sipSession.addHeader("Geolocation", "<cid:" + number + "@" + realm + ">");
                    sipSession.addHeader("Content-Type", "application/pidf+xml");
                } else {
                    AppLog.logDebug(TAG, "Geolocation  not supported");
                    sipSession.setGeoLocationSupport(false);
                }
            } else {
                AppLog.logDebug(TAG, "Geolocation  not supported");
                sipSession.setGeoLocationSupport(false);
            }
            retVal = sipSession.register_();
        }
        return retVal;
    }

    /**
     * Follows the same stack check, PANI/PLANI and geolocation steps as register(), but passes
     * actionConfig to the native register_.
     */
    public boolean register(ActionConfig actionConfig) {
        boolean retVal = false;
        NgnPreferences sharedPreferences = Engine.initPlugins().getConfig();
        CarrierRules appInstance = AppLibRegistry.getAppInstance();
        lastPaniHeader = TelephonyUtils.getPANI();
        String headerValue = lastPaniHeader;
        if (!NgnSipService.isStackStarted()) {
            AppLog.logWarning(TAG, "register returning false as sip stack state is invalid ");
        } else {
            if (headerValue != null) {
                AppLog.logWarning(TAG, "PANI headerValue : " + headerValue);
                super.addHeader("P-Access-Network-Info", headerValue);
                if (headerValue.contains("i-wlan-node-id")) {
                    String pLANIValue = TelephonyUtils.getPLANI();
                    if(pLANIValue != null) {
                        super.addHeader(appInstance.getPlaniHeaderName(), pLANIValue);
                        AppLog.logWarning(TAG,"Added PLANI value is "+ pLANIValue);
                    } else {
                        AppLog.logWarning(TAG,"Not able to read the PLANI value");
                    }
                }
            }
            if (appInstance.isGeolocationSupported()) {
                AppLog.logDebug(TAG, "Geolocation supported");
                sipSession.setGeoLocationSupport(true);
                String identity = NumberUtils.getSelfNumber();
                String realm = sharedPreferences.getString("configAcs_NETWORK_REALM", NgnConfigKeys.networkRealm);
                String number = TelephonyUtils.getE164Number2(identity);
                geolocationData = TelephonyUtils.buildPidfLocationXml(identity, realm, number);
                if (geolocationData != null) {
                    sipSession.setGeolocationData(geolocationData);
                    sipSession.addHeader("Geolocation-Routing", "yes");
                    sipSession.addHeader("Geolocation", "<cid:" + number + "@" + realm + ">");
                    sipSession.addHeader("Content-Type", "application/pidf+xml");
                } else {
                    AppLog.logDebug(TAG, "Geolocation  not supported");
                    sipSession.setGeoLocationSupport(false);
                }
            } else {
                AppLog.logDebug(TAG, "Geolocation  not supported");
                sipSession.setGeoLocationSupport(false);
            }

            retVal = sipSession.register_(actionConfig);
        }
        return retVal;
    }

    /**
     * Returns the native session's result as it stands.
     */
    public boolean unRegister() {
        return this.sipSession.unRegister();
    }

    public boolean rejectCall() {
        return this.sipSession.reject();
    }

    @Override
    protected SipSession getSipSession() {
        return this.sipSession;
    }

    /**
     * REGISTER addresses one identity, so the same IMPU is set as both the From and the To URI.
     */
    public void setImpu(String impu) {
        setFromUri(impu);
        setToUri(impu);
    }

    /**
     * Hanging up a registration session means unregistering it.
     */
    public boolean hangup() {
        return unRegister();
    }

    /**
     * Deletes the native session object; nothing else should be called through this instance
     * afterwards.
     */
    public void releaseSession() {
        sipSession.delete();
    }
}
