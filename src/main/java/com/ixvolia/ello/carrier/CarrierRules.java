package com.ixvolia.ello.carrier;

import android.content.Context;

import com.sonus.wificalling.R;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.selnevan.ello.analytics.AnalyticsRecord;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.RegistrationException;
import com.selnevan.ello.log.AppLog;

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

         // Not caught here; whatever onCallEnd2 throws reaches the caller.
         AnalyticsUtil.onCallEnd2(timeStamp, eventType, eventId, eventDuration, callDirection, callRegType);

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



}
