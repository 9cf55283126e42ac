package com.ixvolia.ello.carrier;

import android.content.Context;

import com.sonus.wificalling.R;
import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.selnevan.ello.analytics.AnalyticsRecord;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.RegistrationException;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.CallControl;

/**
 * App-side implementation of the library's rules. Each getter forwards to a PrefsConfig
 * preference, a packaged resource or a fixed value. Nothing is cached, so values backed by
 * preferences follow changes made at runtime.
 */
@Deprecated
public class CarrierRules extends com.selnevan.ello.CarrierRules {

    /**
     * This will be used to return instance of CarrierRules.
     */
    private static CarrierRules instance = null;

    /**
     * Creates the shared instance lazily, on the first call.
     */
    public static CarrierRules getInstance() {
        if (instance == null) {
            instance = new CarrierRules();
        }
        return instance;
    }

    /**
     * This will be used to initialize app lib.
     */
    @Override
    public void reset() {
        // Registers InCallUI on every call. InCallUI is a singleton, so repeated resets install
        // the same object.
        AppLog.logDebug("SmartChat:CarrierRules", "initializeCarrier");
        InCallUI.registerAppInterface();
    }

    @Override
    public void registerListener(String phoneNumber, int regType, AnalyticsRecord.EventType eventType) {
        // Forwards the arguments unchanged to analytics failure reporting. No listener is stored
        // here.
        AnalyticsUtil.onCallFailed(phoneNumber, regType, eventType);
    }

    @Override
    public void scheduleEvent(long timeStamp, String eventType, int eventId, int eventDuration, AnalyticsUtil.CallDirection callDirection,
                              int callRegType) throws RegistrationException {

         // Not caught here; whatever onCallEnd throws reaches the caller.
         AnalyticsUtil.onCallEnd(timeStamp, eventType, eventId, eventDuration, callDirection, callRegType);

    }

    /*
    * This function returns the different String type rule.
    * To get any string rule from CarrietRules class.
    * @param none
    * @return String.
    */
    @Override
    public String getStringValue() {
            // Despite the generic name, this returns only the MT SMS format preference.
            return PrefsConfig.Activation.getMtSmsFormat();
    }

    /*
        * This function returns the different interger rule.
        * To get any integer rule from CarrietRules class.
        * @param none
        * @return integer.
        */
    @Override
    public int getIntValue() {
        // Always 0, whatever the configuration.
        return 0;
    }

    /*
        * This function checks the different flag status rule.
        * To get any flag rule from CarrietRules class.
        * @param none
        * @return Bollean.
        */
    @Override
    public boolean isEnabledE() {
        return PrefsConfig.Network2.isSonusSbc();
    }


    @Override
    public boolean isMatchingA(String str) {
        return IxvoliaAppUtils.isEmergencyNumber(str);
    }

    @Override
    public boolean isMatchingB(String str) {
        return IxvoliaAppUtils.isLocalNumber(str);
    }

    /*
     * This function checks the different always return true status
     * @param none
     * @return Bollean.
     */
    public boolean isAlwaysEnabled() {
        // Constant true; it does not depend on any preference or resource.
        return true;
    }

    /**
     * This will provide the list of default PLMN of carrier.
     * @return
     */
    public String[] getDefaultPlmnList(Context context) {
        // The context parameter is unused; the list comes from the application resources.
        return SmartChatApplication.getStringArrayRes(R.array.config_plmn_list_default);
    }

    // This will provide the Dual sim configuration
    public boolean isDualImsiMode() {
        // Read from resources on every call, unlike the static flags in CarrierCustomizeUIHelper.
        boolean isDualImsiMode = SmartChatApplication.getContext().getResources().getBoolean(R.bool.isDualIMSIMode);
        return isDualImsiMode;
    }

    /**
     * This will query the sim info.
     * @return
     */
    public boolean isSimRestricted() {
        return IxvoliaAppUtils.isValidSim();
    }

    public boolean isDisabledByDefault() {
        return false;
    }

    /*DNS Q_TYPE parameter controlled from prefs*/
    @Override
    public int getIntO() {
        return PrefsConfig.Network2.getDnsQtype();
    }

    /*DNS ACS Q_TYPE parameter controlled from prefs*/
    @Override
    public int getIntP() {
        return PrefsConfig.Activation.getDnsAcsQtype();
    }

    /* DNS IPsec Q_TYPE parameter controlled from prefs */
    @Override
    public int getIntQ() {
        return PrefsConfig.Security.Ipsec.getDnsIpsecQtype();
    }

    /* DNS Max IP Adress Entries from prefs */
    @Override
    public int getIntR() {
        return PrefsConfig.AppSettings.getMaxDnsEntries();
    }

    /**
     * EAP only mode for both AKA and SIM will be enabled if isEAPOnlyMode is 1 else
     * only AKA mode can be possible
     * @return True if both AKA and SIM modes are to be enabled
     */
    @Override
    public boolean isEnabledS() {

        return PrefsConfig.Security.Ipsec.isEapOnlyMode();
    }

    /*This function returns value of Percscf connection timeout param*/
    @Override
    public int getIntT2() {
        return PrefsConfig.Network2.getPcscfConnTimeout();
    }

    /**
     * This will provide the message sequence flag from resources.
     * @return true if message sequence is enabled.
     */
    @Override
    public boolean isEnabledU() {
        return SmartChatApplication.getContext().getResources().getBoolean(R.bool.isMessageSequence);
    }

    @Override
    public boolean isEnabledV() {
        return PrefsConfig.AppSettings.isMessagingSupported();
    }

    /**
     * This will provide whether MO UDH is supported for SMS.
     */
    @Override
    public boolean isEnabledW2() {
        return PrefsConfig.Mms.SmsSupport.isMoUdhSupported();
    }

    /**
     * This will query the app regarding the handling to activate the application on every switch ON
     * or only on the switch ON when status is not activated.
     * @return
     */
    @Override
    public boolean isEnabledX2() {
        return PrefsConfig.Activation.isReactivateOnUpgrade();
    }

    /**
     * This will provide whether WLAN id in PANI is supported.
     * @return true if WLAN id PANI is supported
     */
    @Override
    public boolean isEnabledY2() {
        return PrefsConfig.Network2.isWlanIdPaniSupported();
    }

    /**
     * This returns time period that will be used for the setting the handover alarm timer.
     * @return the time period
     */
    @Override
    public long getLongZ() {
        // Returned exactly as stored in the preference. No unit conversion happens here.
        return PrefsConfig.Handover.HandoverStatus.getAlarmTimerHo();
    }

    /**
     * This will explicitly removes silencesupp header from the SDP.
     * @return
     */
    @Override
    public boolean isEnabledA() {
        boolean removeSilenceSuppFromSDP= SmartChatApplication.getContext().getResources().
                getBoolean(R.bool.rmSilenceSuppFromSDP);
        return removeSilenceSuppFromSDP;
    }

    /**
     * This will provide the list of canned message send from the SmartChat.
     * @return
     */
    @Override
    public String[] getArrayB() {
        String[] cannedMsgList= SmartChatApplication.getContext().getResources().getStringArray(R.array.cannedMessagesList);
        return cannedMsgList;
    }

    @Override
    public boolean isEnabledC() {
        return PrefsConfig.Network2.isSipInstanceAllowUuid();
    }

    @Override
    public String getStringD() {

        return PrefsConfig.Network2.getSipInstanceType();
    }

    @Override
    public int getIntE() {
        // Fixed value. It cannot be changed through preferences or resources.
        return 33;
    }

    /*Provides the activation server value*/
    @Override
    public String getStringF() {

        // Comes from string resources, so it changes only with the packaged resources, not with
        // runtime preferences.
        return SmartChatApplication.getContext().getString(R.string.ACTIVATION_SRV);
    }

    @Override
    public int getIntG() {

        return PrefsConfig.Activation.getMaxDnsAcsIpAddress();
    }

    @Override
    public String getStringH() {

        // Returned exactly as the resource string. No numeric parsing or range check happens here;
        // the same applies to getStringI.
        return SmartChatApplication.getContext().getString(R.string.PORT_HTTP);
    }

    @Override
    public String getStringI() {
        return SmartChatApplication.getContext().getString(R.string.PORT_HTTPS);
    }

    @Override
    public int getIntJ() {

        // Integer resource, so it is fixed for the build rather than controlled by preferences.
        return SmartChatApplication.getContext().getResources().getInteger(R.integer.RESTART_TIMER_CONFIGPULL);
    }

    /**
     * This will provide the status of Event header type.
     * @return EricPropHdrSupported that indicates Event Header type
     */
    @Override
    public boolean isEnabledK() {
        return PrefsConfig.Network2.isEricPropHdrSupported();
    }

    @Override
    public boolean isEnabledL() {
        return PrefsConfig.Network2.isPaniRequiredOverMessaging();
    }

    /*
     * This function returns Boolean indicating if DeReg on CS call in SCF mode is enabled.
     * @return True if DeReg On CS call in SCF is enabled.
     */
    @Override
    public boolean isEnabledM() {
        return PrefsConfig.CallDisplay.isDeRegOnCsCallInScfMode();
    }

    /* This is used for SDP over AVPF support */
    @Override
    public boolean isEnabledN() {
        return PrefsConfig.Security.isUseAvpfInSdp();
    }


    /*This function returns Boolean indicating VODC need to be controlled from Control menu settings */
    @Override
    public boolean isEnabledO() {
        return PrefsConfig.AppSettings.isVodcControlMenu();
    }

    /*This function returns String of the OSB name*/
    @Override
    public String getStringP() {
        return PrefsConfig.Network2.getPlaniOsbName();
    }

    /*This function returns Boolean indicating country code to be added to Mobile PANI*/
    @Override
    public boolean isEnabledQ() {
        return PrefsConfig.Network2.isAddCountryCodeToPani();
    }

    public boolean isWifiCallingNetworkSupported() {
        return PrefsConfig.AppSettings.isWifiCallingNetworkSupported();
    }

    /**
     * This will provide the value of max timer sip reconfig.
     * @return maxTimerSipReconfig value of max timer sipreconfiguration.
     */
    @Override
    public int getIntS() {
        return PrefsConfig.AppSettings.getMaxTimerSipReconfig();
    }

    /**
     * This will provide the value of maximum sip failure reconfig.
     * @return maxSipFailureReconfig value of maximum sip failure reconfiguration.
     */
    @Override
    public int getIntT() {
        return PrefsConfig.AppSettings.getMaxSipFailureReconfig();
    }

    /**
     * This will provide the value maximum authentication failure
     * @return maxAuthFailure value of maximum authentication failure
     */
    @Override
    public int getIntU() {
        return PrefsConfig.AppSettings.getMaxAuthenticationFailure();
    }

    public boolean isConfigFlagV2() {
        return PrefsConfig.CallDisplay.isEmCallOverWifiSupported();
    }

    /**
     * This will provides the value, where wifi info banner will be displayed.
     * @return wifiSettingInfoBanner value of wifi settings info banner
     */
    @Override
    public boolean isEnabledW() {
        return PrefsConfig.AppSettings.isWifiSettingInfoBanner();
    }

    @Override
    public boolean isEnabledX() {
        return PrefsConfig.CallDisplay.isPaiDisplay();
    }

    /*This function returns Boolean indicating PAI information to be sent to UI layer across InCallUI*/
    @Override
    public boolean isEnabledY() {
        return PrefsConfig.CallDisplay.isPaiDisplayImpu();
    }

    @Override
    public boolean isEnabledH() {
        return SmartChatApplication.getContext().getResources().getBoolean(R.bool.isSendLogEnabled);
    }

    @Override
    public String getStringI2() {
        return PrefsConfig.Mms.SmsSupport.getUssdLang();
    }

    @Override
    public boolean isEnabledKk() {
        return PrefsConfig.Network2.isGeoLocationSupported();
    }


    @Override
    public boolean isEnabledLl() {
        // Resource flag, not a preference, so it cannot be changed at runtime.
        return SmartChatApplication.getContext().getResources().getBoolean(R.bool.isUmobileSpecificCheckForAsusDevice);
    }


    @Override
    public boolean isEnabledMm() {
        return PrefsConfig.Network2.isOfferAllCodecsOnReinvite();
    }

    /* The library's general rules, answered from the configuration. */
    @Override public boolean isVolteEnabled() { return !PrefsConfig.Activation.ActivationPolicy.isDeactivateScVolte(); }
    @Override public boolean isVideoCallEnabled() { return ConfigDefaults.videoEcallEnabled; }
    @Override public boolean isEmergencyCallEnabled() { return isConfigFlagV2(); }
    @Override public boolean isHandoverEnabled() { return PrefsConfig.Handover.HandoverStatus.getHandoutStatus() != 0; }
    @Override public boolean isRcsEnabled() { return ConfigDefaults.rcsUseMwi || ConfigDefaults.rcsUsePresence; }
    @Override public boolean isSmsOverImsEnabled() { return isEnabledV(); }
    @Override public boolean isLocationRequired() { return isEnabledKk(); }
    @Override public boolean isLteOnlyEnabled() { return false; }
    @Override public boolean isMultiDeviceEnabled() { return isDualImsiMode(); }
    @Override public boolean isMessagingEnabled() { return PrefsConfig.AppSettings.isMessagingSupported(); }
    @Override public boolean isNativeDialerEnabled() { return isEnabledW(); }
    @Override public boolean isOtaProvisioningEnabled() { return "OTA".equalsIgnoreCase(PrefsConfig.Activation.getProvisioningMode()); }
    @Override public boolean isPaniCountryEnabled() { return isEnabledQ(); }
    @Override public boolean isSessionTimerEnabled() { return ConfigDefaults.qosUseSessionTimers; }
    @Override public boolean isUssdEnabled() { return ConfigDefaults.ussdCommandRouting != 0; }
    @Override public boolean isVoicemailEnabled() { return ConfigDefaults.rcsUseMwi; }
    @Override public boolean isWifiCallingEnabled() { return PrefsConfig.WifiCalling.WifiCallingPrefs.isWifiCallingSettings(); }
    @Override public boolean isWifiPreferred() { return !PrefsConfig.Handover.CellularPreference.isCellularPreferredControl(); }
    @Override public boolean isXcapEnabled() { return ConfigDefaults.xcapEnabled; }
    @Override public boolean isCellularFallbackEnabled() { return PrefsConfig.Handover.HandoverStatus.getHandoutStatus() != 0; }
    @Override public boolean isRoamingEnabled() { return PrefsConfig.Handover.CellularPreference.isCellularPreferredRoaming(); }
    @Override public boolean isPresenceEnabled() { return ConfigDefaults.rcsUsePresence; }
    @Override public String getSipDomain() { return PrefsConfig.Identity.getNetworkRealm(); }
    @Override public String getProxyAddress() { return PrefsConfig.Network2.getPcscfHost(); }
    @Override public String getUserAgent() { return PrefsConfig.Activation.getCarrierName(); }
    @Override public String getImsApn() { return null; }
    @Override public String getRealm() { return PrefsConfig.Identity.getNetworkRealm(); }
    @Override public String getEmergencyNumber() { return PrefsConfig.CallDisplay.getEmergencyNumbers().isEmpty() ? null : PrefsConfig.CallDisplay.getEmergencyNumbers().iterator().next(); }
    @Override public int getRegistrationExpiry() { return ConfigDefaults.registrationExpire; }
    @Override public int getSipPort() { return PrefsConfig.Network2.getPcscfPort(); }
    @Override public int getRetryInterval() { return getIntS(); }
    @Override public int getWifiSignalThreshold() { return 0; }
    @Override public int getLteSignalThreshold() { return 0; }
    @Override public int getHandoverDelay() { return (int) getLongZ(); }
    @Override public int getMaxRetries() { return getIntT(); }
    @Override public int getKeepAliveInterval() { return 0; }
    @Override public int getSessionExpiry() { return ConfigDefaults.registrationExpire; }
    @Override public int getCallSetupTimeout() { return getIntT2(); }
    @Override public int getSmsRetryCount() { return 0; }
    @Override public long getRegistrationTimeout() { return getIntT2(); }
    @Override public String[] getPcscfAddresses() { return new String[] { PrefsConfig.Network2.getPcscfHost() }; }
    @Override public boolean matchesAllowedPattern(String pattern) { return isMatchingB(pattern); }
    @Override public boolean matchesBlockedPattern(String pattern) { return isMatchingA(pattern); }

    /* Rules of the running application. */
    @Override
    public boolean hasPendingAddCall() {
        // A USSD or conference leg queued for dialing once the current call is held or ends.
        return CallControl.ussdCall;
    }

    @Override
    public boolean isAppRunning() {
        return AppLibRegistry.callbacks != null;
    }

    @Override
    public boolean isForeground() {
        return AppLibRegistry.callbacks != null && AppLibRegistry.callbacks.isAppInForeground();
    }

    @Override
    public int[] getSizes() {
        return AppLibRegistry.callbacks != null ? AppLibRegistry.callbacks.getSizes() : null;
    }

    /* Messaging without Wi-Fi calling. */
    @Override
    public boolean isMessagingMode() {
        return PrefsConfig.AppSettings.isMessagingSupported() && !PrefsConfig.AppSettings.isWifiCallingNetworkSupported();
    }

    @Override
    public boolean isVoiceCapable() {
        return PrefsConfig.AppSettings.isWifiCallingNetworkSupported();
    }

    @Override
    public boolean isWifiCallingCapable() {
        return PrefsConfig.AppSettings.isWifiCallingNetworkSupported();
    }

    /* No carrier step before registration: 0 lets it go on. */
    @Override
    public int onPreRegistration() {
        return 0;
    }

    /* 0 when DSCP marking is off. */
    @Override
    public int getSipSignallingDscpValue() {
        return PrefsConfig.Dscp.DscpValues.isDscpEnabled() ? PrefsConfig.Dscp.DscpValues.getSipSignallingDscp() : 0;
    }

    @Override
    public boolean isAutoResumeEnabled() {
        return SmartChatApplication.getContext().getResources().getBoolean(R.bool.isAutoResumeEnabled);
    }

    @Override
    public boolean isHoldOnSwapEnabled() {
        return SmartChatApplication.getContext().getResources().getBoolean(R.bool.isHoldOnSwapEnabled);
    }

    @Override
    public boolean isResumeAfterHoldEnabled() {
        return SmartChatApplication.getContext().getResources().getBoolean(R.bool.isResumeAfterHoldEnabled);
    }

    @Override
    public boolean supportsHoldAndCall() {
        return SmartChatApplication.getContext().getResources().getBoolean(R.bool.isHoldAndCallSupported);
    }

    @Override
    public boolean isPsToPsHandoverEnabled() {
        return SmartChatApplication.getContext().getResources().getBoolean(R.bool.isPsToPsHandoverEnabled);
    }

    @Override
    public boolean isMessageDbFormatCheckEnabled() {
        return SmartChatApplication.getContext().getResources().getBoolean(R.bool.isMessageDbFormatCheckEnabled);
    }

    /* Without Wi-Fi calling only the handover settings are shown. */
    @Override
    public boolean isHandoverSettingsOnly() {
        return !PrefsConfig.AppSettings.isWifiCallingNetworkSupported();
    }

    @Override
    public boolean isWiFiCallingSettingsEnabled() {
        return PrefsConfig.AppSettings.isWifiCallingNetworkSupported();
    }
}
