/*
 * Loads one fixed default for each configuration, state and user setting from the Android
 * resources of the running application, reading every value through
 * SmartChatApplication.getContext() while the class is initialized. The JVM runs the field
 * initializers and static blocks once, top to bottom, the first time any member is touched, so the
 * context must already be available at that moment, and an exception from any single read fails
 * the whole class. Scalars come from getInteger, getBoolean and getString, some strings are parsed
 * with Long.parseLong or Float.parseFloat, and string arrays are either copied into shared
 * HashSets or joined with commas into one string. No method is declared, so callers only read the
 * public static final fields, and nothing here reloads them afterwards.
 */
package com.ixvolia.ello.configuration.keys;

import android.text.TextUtils;

import com.sonus.wificalling.R;
import com.ixvolia.ello.ui.SmartChatApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Default values for configuration, state and user settings, read from the application resources.
 */

public class ConfigDefaults {

    /**
     * Because this initializer calls methods instead of holding a literal, the field is not a
     * compile-time constant. Every read from another class therefore goes through ConfigDefaults
     * and triggers its one-time initialization rather than being copied in at build time. An id
     * that cannot be resolved makes the resources call throw Resources.NotFoundException. That
     * error, like any other thrown by an initializer here, surfaces as ExceptionInInitializerError
     * on first use and NoClassDefFoundError on every later use.
     */
    public static final int logLevelSettings = SmartChatApplication.getContext().getResources()
            .getInteger(R.integer.config_LOG_LEVEL_SETTINGS_default);
    /**
     * Like every int field in this class, the value is the raw integer from the resource with no
     * range check. A zero or negative resource value passes straight through, so any bounds a
     * caller needs must be enforced where the value is used.
     */
    public static final int logSize = SmartChatApplication.getContext().getResources().getInteger(R.integer.config_LOGSIZE_default);
    /**
     * String defaults come from com.ixvolia.ello.R.Strings, while integer, boolean and array
     * defaults come from the imported R. A new string default therefore needs its id in
     * com.ixvolia.ello.R.string. String values are resolved against the configuration in effect
     * when the class loads, so a later locale or configuration change does not alter them.
     */
    public static final String logDestinationDebug = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
            .config_LOG_DESTINATION_DEBUG_default);
    /**
     * Reads its own integer id, distinct from the one behind logLevelSettings, so the two levels
     * are independent and changing one resource leaves the other default as it was.
     */
    public static final int mmfrLogLevelSettings = SmartChatApplication.getContext().getResources()
            .getInteger(R.integer.config_MMFR_LOG_LEVEL_SETTINGS_default);
    /**
     * getBoolean returns a primitive that autoboxing turns into the shared Boolean TRUE or FALSE
     * instance. So this field, like every Boolean field here, is never null and can be unboxed
     * without a null check.
     */
    public static final Boolean logIpsecEncrKeys = SmartChatApplication.getContext().getResources()
            .getBoolean(R.bool.config_log_ipsec_encr_keys_default);
    /**
     * Stored exactly as the resource text, with no trimming or format check. Code that needs a
     * well-formed address must validate it itself.
     */
    public static final String sendLogEmailAddress = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
            .config_SEND_LOG_EMAIL_ADDRESS_default);
    /**
     * Kept as raw resource text with no separator added or normalised. Code that joins it with a
     * file name has to supply any separator itself.
     */
    public static final String smartChatDbPullPath = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
            .config_SMART_CHAT_DB_PULL_PATH_default);

    /**
     * The id here carries the prefix configAsc_, so a search for configAcs_ ids will not find the
     * resource behind this field.
     */
    public static final String activationExpiry = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAsc_ACTIVATION_EXPIRY_default);

    /**
     * elloAppVersion and versionCode come from distinct integer ids, and elloAppVersionName from a
     * string id. Nothing here ties them together, so updating one resource does not update the
     * others.
     */
    public static final int elloAppVersion = SmartChatApplication.getContext().getResources().getInteger
            (R.integer.config_ELLO_APP_VERSION_default);

    /**
     * Held as text and never parsed, so any format is accepted. Comparisons against it are string
     * comparisons unless a caller parses it.
     */
    public static final String elloAppVersionName = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
            .state_ELLO_APP_VERSION_NAME_default);

    public static final int versionCode =  SmartChatApplication.getContext().getResources().getInteger
            (R.integer.state_VERSION_CODE_default);

    /**
     * Each Boolean from here to the messaging flag reads its own bool id. Android may supply a
     * different value per configuration qualifier, and the one matching the configuration when the
     * class loads is the one kept for the life of the process.
     */
    public static final Boolean wifiSettingInfoBannerEnabled = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_isEnabledWifiSettingInfoBanner_default);

    public static final Boolean vodcControlMenuEnabled = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_isEnabledVoDCControlMenu_default);

    public static final Boolean wifiCallingNetworkSupported = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_isWiFiCallingNetworkSupported_default);

    public static final Boolean messagingSupported = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_isMessagingSupported_default);

    /**
     * maxDnsEntries and the counters that follow are plain ints. The shown code imposes no
     * minimum, so a resource value of zero reaches callers as zero.
     */
    public static final int maxDnsEntries = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_MAX_DNS_ENTRIES_default);

    public static final int maxAuthenticationFailure = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_MAX_AUTHENTICATION_FAILURE_default);

    /**
     * maxTimerSipReconfig and maxSipFailureReconfig read different ids and are independent limits.
     * Neither is derived from the other.
     */
    public static final int maxTimerSipReconfig = SmartChatApplication.getContext().getResources().getInteger(R.integer
            .config_MAX_TIMER_SIP_RECONFIG_default);

    public static final int maxSipFailureReconfig = SmartChatApplication.getContext().getResources().getInteger(R.integer
            .config_MAX_SIP_FAILURE_RECONFIG_default);

    public static final Boolean networkAssistedNativeClientDetection = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_networkAssistedNativeClientDetection_default);

    public static final Boolean nativeImsClientDetection = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_nativeImsClientDetection_default);

    /**
     * The set starts empty here and is filled by the static block below. Java runs declarations
     * and static blocks in textual order, and reading a field before its declaration is an illegal
     * forward reference. This declaration must therefore stay above that block, or the class will
     * not compile.
     */
    public static final Set<String> sgwPgwIpv6AddressRanges = new HashSet<String>();
    /**
     * Filled in the same static block as the IPv6 set. Class initialization finishes that block
     * before any other class can read either field, so outside readers never see a half-filled
     * set.
     */
    public static final Set<String> sgwPgwIpv4AddressRanges = new HashSet<String>();

    static {
        // Copies each element of the resource array into the set. Duplicates collapse, so an array
        // listing one range twice yields one entry. The set does not keep the array order, and an
        // empty array leaves the set empty rather than null.
        for (String range : SmartChatApplication.getContext().getResources()
                .getStringArray(R.array.config_sgw_pgw_ipv6_address_ranges_default)) {
            // HashSet.add only returns false for an element already present, so repeated array
            // entries raise no error.
            sgwPgwIpv6AddressRanges.add(range);
        }
        // Same copy as above, for the IPv4 array. The two sets share nothing, so a string
        // appearing in both arrays is stored in both sets.
        for (String range : SmartChatApplication.getContext().getResources()
                .getStringArray(R.array.config_sgw_pgw_ipv4_addresses_ranges_default)) {
            sgwPgwIpv4AddressRanges.add(range);
        }
    }

    /**
     * The flag and the phrase on the following field are read independently. The phrase string is
     * loaded even when the flag is false, so both always hold a value after class load.
     */
    public static final Boolean sip403NativeClientDetection = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_sip403NativeClientDetection_default);

    public static final String sip403NativeClientDetectionPhrase = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
            .config_sip403NativeClientDetectionPhrase_default);

    /**
     * Fields whose ids start with state_ hold starting values for state, yet they are loaded and
     * fixed exactly like the configuration defaults. The class has no setter, so any change to
     * such a value must be kept elsewhere.
     */
    public static final Boolean generalApplicationInitDone = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_GENERAL_APPLICATION_INIT_DONE_default);

    public static final Boolean generalEventUpdated = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_GENERAL_EVENT_UPDATED_default);

    /**
     * Kept as text without date parsing, so any format in the resource passes through unchanged
     * and a malformed value raises no error here.
     */
    public static final String expiryPopupDisplayDate = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.state_EXPIRY_POPUP_DISPLAY_DATE_default);

    public static final Boolean remoteTestInProgress = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_RemoteTestInProgress_default);

    /**
     * String modes such as this one are not checked against any list of allowed values. The
     * resource text is taken as is.
     */
    public static final String preferredActivationMode = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_PREFERRED_ACTIVATION_MODE_default);

    public static final String activationStage1Url = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_ACTIVATION_STAGE1_URL_default);

    public static final String mtSmsFormat = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_MT_SMS_FORMAT_ELLO_default);

    /**
     * Query types are kept as plain numbers and not interpreted here. dnsIpsecQtype and dnsQtype
     * further down come from their own ids, so each lookup default can differ.
     */
    public static final int dnsAcsQtype = SmartChatApplication.getContext().getResources().getInteger(R.integer.config_dns_acs_qtype_default);

    public static final int maxDnsAcsIpAddress = SmartChatApplication.getContext().getResources().getInteger(R.integer.config_MAX_DNS_ACS_IPADDRESS_default);

    public static final Boolean allowActivationWithoutCellularService = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_ALLOW_ACTIVATION_IF_NO_CELLULAR_SERVICE_default);

    public static final Boolean showOtpPopUp = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_isShowOtpPopUp_default);

    public static final Boolean showTutorial = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_showTutorial_default);

    public static final String carrierName = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_CARRIER_NAME_default);

    public static final Boolean reactivateOnUpgrade = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_bReactivateOnUpgrade_default);

    /**
     * disableHostnameCheck and disableCertCheck are independent defaults read from separate ids.
     * The MMS pair further down, disableHostnameCheck4Mms and disableCertCheck4Mms, are separate
     * again, so each must be set on its own.
     */
    public static final Boolean disableHostnameCheck = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_DISABLE_HOSTNAME_CHECK_default);

    public static final Boolean disableCertCheck = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_DISABLE_CERT_CHECK_default);

    public static final String provisioningMode = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_provisioningMode_default);

    public static final Boolean alternateNumberRequired = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_isAlternateNumberRequired_default);

    /**
     * Long.parseLong accepts only an optional sign followed by decimal digits, so "0" gives 0L and
     * "1500" gives 1500L. Whitespace, a decimal point or blank text throws NumberFormatException,
     * which escapes the initializer and leaves ConfigDefaults unusable for the rest of the
     * process.
     */
    public static final long activationDate = Long.parseLong(SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_ACTIVATION_DATE_default));

    public static final String activationImsi = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_ACTIVATION_IMSI_default);

    public static final String activationSecondaryImsi = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_ACTIVATION_SECONDARY_IMSI_default);

    public static final String activationValidity = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_ACTIVATION_VALIDITY_default);

    public static final String operatorId = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_OPERATOR_ID_default);

    /**
     * Filled by the static block that follows. final fixes only the reference, not the contents of
     * this mutable HashSet, so any caller that adds or removes an entry changes the set for every
     * other reader.
     */
    public static final Set<String> plmnList = new HashSet<String>();

    static {
        // Each string is added exactly as given, with no trimming. " 123" and "123" would
        // therefore become two entries, while two identical entries collapse into one.
        for (String plmn : SmartChatApplication.getContext().getResources()
                .getStringArray(R.array.config_plmn_list_default)) {
            plmnList.add(plmn);
        }
    }

    /**
     * plmnCode is a single string read independently of plmnList. Nothing here checks that the
     * code appears in the list.
     */
    public static final String plmnCode = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_PLMN_CODE_default);

    public static final Boolean hideOtp = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_isHideOTP_default);

    public static final String currentActivationMode = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_CURRENT_ACTIVATION_MODE_default);

    public static final String pushText = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.CONFIG_PUSH_TEXT);

    public static final String userPartPai = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_USER_PART_PAI_default);

    public static final String activationVersion = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_ACTIVATION_VERSION_default);

    /**
     * Parsed with Long.parseLong like activationDate, so the resource must hold a decimal integer:
     * "3600" becomes 3600L.
     */
    public static final long activationVersionValidityTimer = Long.parseLong(SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_ACTIVATION_VERSION_VALIDITY_TIMER_default));

    /**
     * Another parsed long. A value beyond Long.MAX_VALUE, 9223372036854775807, does not wrap
     * around; parseLong throws NumberFormatException, and the class fails to load.
     */
    public static final long absoluteTimeVersionVal = Long.parseLong(SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_ABSOLUTETIME_VERSIONVAL_default));

    public static final Boolean flagVersionValidity = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_FLAG_VERSION_VALIDITY_default);

    public static final String activationToken = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_ACTIVATION_TOKEN_default);

    /**
     * This timer and the absolute timer on the following field come from different ids, and both
     * are parsed as decimal longs. A bad value in either one stops the whole class from
     * initializing.
     */
    public static final long activationTokenValidityTimer = Long.parseLong(SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_ACTIVATION_TOKEN_VALIDITY_TIMER_default));

    public static final long absoluteActivationTokenValidityTimer = Long.parseLong(SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_ABSOLUTE_ACTIVATION_TOKEN_VALIDITY_TIMER_default));

    public static final Boolean flagTokenExpired = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_FLAG_TOKENEXPIRED_default);

    public static final Boolean activationStatus = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_ACTIVATION_STATUS_default);

    public static final Boolean aocInitialActivationConfigPullStatus = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_AOC_INITIAL_ACTIVATION_CONFIGPULL_STATUS_default);

    /**
     * Each state_ flag in this group reads its own bool id. None of them is computed from another,
     * so they can start out in any combination.
     */
    public static final Boolean deactivateScVolteCoexists = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_DEACTIVATE_SC_VOLTE_COEXISTS_default);

    public static final Boolean registerOverCellular = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_REGISTER_OVER_CELLUALR_default);

    public static final Boolean configPullAccessError = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_CONFIG_PULL_ACCESS_ERROR_default);

    /**
     * Despite reading a state_ id, this is an int from getInteger, not a Boolean. Callers compare
     * it as a number, and the resource must be defined as an integer.
     */
    public static final int appBlacklisted = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.state_IS_APP_BLACKLISTED_default);

    /**
     * This id lacks the _default suffix its neighbours use. It is still parsed with
     * Long.parseLong, so the string must consist of decimal digits.
     */
    public static final long absoluteTimeMmsExpiry = Long.parseLong(SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.state_ABSOLUTE_TIME_MMSEXPIRY));

    // comma-separated list of the carrier specific media codecs
    public static final String carrierSpecificMediaCodecs = TextUtils.join(",", SmartChatApplication.getContext().getResources().getStringArray(R.array
            .config_CARRIER_SPECIFIC_MEDIA_CODECS_default));

    /**
     * The audio processing defaults that follow mix Boolean and int. The int ones, such as
     * generalEchoTail and mediaAudioConsumerGain, are taken with their sign and not clamped.
     */
    public static final Boolean generalAec = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_GENERAL_AEC_default);

    public static final Boolean generalVad = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_GENERAL_VAD_default);

    public static final Boolean generalVadAlt = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_GENERAL_VAD_default);

    public static final Boolean generalUseEchoTailAdaptive = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_GENERAL_USE_ECHO_TAIL_ADAPTIVE_default);

    /**
     * Stored as a plain int from getInteger. No conversion or scaling happens here.
     */
    public static final int generalEchoTail = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_GENERAL_ECHO_TAIL_default);

    public static final int mediaAudioConsumerGain = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_MEDIA_AUDIO_CONSUMER_GAIN_default);

    /**
     * Profiles, SRTP mode and the other string settings in this block are stored verbatim and not
     * mapped to enum values. An unexpected spelling is only noticed, if at all, where the value is
     * used.
     */
    public static final String mediaProfile = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_MEDIA_PROFILE_default);

    public static final String securitySrtpMode = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_SECURITY_SRTP_MODE_default);

    public static final Boolean useAvpfInSdp = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_USE_AVPF_IN_SDP_default);

    public static final String securityImsakaAmf = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_SECURITY_IMSAKA_AMF_default);

    public static final String securityImsakaOpid = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_SECURITY_IMSAKA_OPID_default);

    public static final String ipsecFqdn = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_IPSEC_FQDN_default);

    /**
     * The query type for IPsec has its own id, separate from dnsAcsQtype above and dnsQtype below.
     */
    public static final int dnsIpsecQtype = SmartChatApplication.getContext().getResources().getInteger(R.integer.config_dns_ipsec_qtype_default);

    public static final String ipTypeForIpsec = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_ipTypeForIPSec_default);

    public static final String networkPcscfDiscovery = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_NETWORK_PCSCF_DISCOVERY_default);

    public static final Boolean eapOnlyMode = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_isEapOnlyMode_default);

    public static final String ipsecIdr = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_IPSEC_Idr_default);

    /**
     * idleDpd, ikeLifeTime and espLifeTime are ints taken directly from configAcs_ resources, with
     * no conversion between units.
     */
    public static final int idleDpd = SmartChatApplication.getContext().getResources().getInteger(R.integer.configAcs_IDLE_DPD_default);

    public static final String eapMethod = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_EAPMethod_default);

    public static final String ipsecIdi = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_IPSEC_IDi_default);

    public static final String eapp = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_EAPP_default);

    public static final Boolean removeEapIdPrefix = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_REMOVE_EAPID_PREFIX_default);

    public static final String ikeEncryptionAlgorithm = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_IKEEncryptionAlgorithm_default);

    public static final String ikeIntegrityAlgorithm = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_IKEIntegrityAlgorithm_default);

    public static final String ikePseudorandomFunction = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_IKEPseudorandomFunction_default);

    /**
     * The group is kept as an int and is not validated here against any supported set.
     */
    public static final int ikeDiffieHellmanGroup = SmartChatApplication.getContext().getResources().getInteger
            (R.integer.configAcs_IKEDiffieHellmanGroup_default);

    public static final int ikeLifeTime = SmartChatApplication.getContext().getResources().getInteger(R.integer.configAcs_IKELifeTime_default);

    public static final String espEncryptionAlgorithm = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_ESPEncryptionAlgorithm_default);

    public static final String espIntegrityAlgorithm = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_ESPIntegrityAlgorithm_default);

    public static final int espLifeTime = SmartChatApplication.getContext().getResources().getInteger(R.integer.configAcs_ESPLifeTime_default);

    public static final String ipsecPskey = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_IPSEC_PSKEY_default);

    public static final Boolean useSecurityHeaders = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_USE_SECURITY_HEADERS_default);

    public static final Boolean ericSecurityHeaders = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_isEricSecurityHdrs_default);

    public static final Boolean securityTlsVerifyCerts = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_SECURITY_TLS_VERIFY_CERTS_default);

    /**
     * The private and public key paths are separate strings. Neither is checked at class load, so
     * a path that names no file is only noticed when a caller opens it.
     */
    public static final String securityTlsPrivkeyFilePath = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_SECURITY_TLS_PRIVKEY_FILE_PATH_default);

    public static final String securityTlsPubkeyFilePath = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_SECURITY_TLS_PUBKEY_FILE_PATH_default);

    /**
     * Each certificate URL, file name and path below is a separate string default. This class
     * never combines them, so code that needs a full path must join them itself.
     */
    public static final String sbcCertUrl = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_SBCCert_URL_default);

    public static final String securityTlsCaFileName = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.SECURITY_TLS_CA_FILE_NAME_default);

    public static final String sbcCertPath = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_SBCCert_PATH_default);

    public static final String segwCertUrl = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_SeGWCert_URL_default);

    public static final String securityIpsecCaFileName = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.SECURITY_IPSEC_CA_FILE_NAME_default);

    public static final String segwCertPath = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_SeGWCert_PATH_default);

    public static final String securityIpsecTlsClientCaFileName = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
            .config_SECURITY_IPSEC_TLS_CLIENT_CA_FILE_NAME_default);

    public static final String securityIpsecTlsPvKeyFileName = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
            .config_SECURITY_IPSEC_TLS_PV_KEY_FILE_NAME_default);

    /**
     * The host here and the port on the following field are separate defaults. The port is an int
     * from getInteger, so its resource must be an integer rather than text.
     */
    public static final String networkPcscfHost = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_NETWORK_PCSCF_HOST_default);

    public static final int networkPcscfPort = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_NETWORK_PCSCF_PORT_default);

    public static final String networkTransport = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_NETWORK_TRANSPORT_default);

    /**
     * The connection timeout is a bare int. Zero is passed through unchanged, and nothing here
     * treats it as "no timeout".
     */
    public static final int pcscfConnTimeout = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_PCSCF_CONN_TIMEOUT_default);

    /**
     * The id is split across two lines after "R.integer."; Java allows whitespace there, so the
     * reference is still R.integer.config_dns_qtype_default.
     */
    public static final int dnsQtype = SmartChatApplication.getContext().getResources().getInteger(R.integer.
            config_dns_qtype_default);

    public static final Boolean sonusSbc = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_SONUS_SBC_default);

    public static final Boolean networkUseEarlyIms = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_NETWORK_USE_EARLY_IMS_default);

    public static final String imsAuthType = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_IMS_AUTH_TYPE_default);

    public static final String networkResponseRouting = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
            .config_NETWORK_RESPONSE_ROUTING_default);

    /**
     * registrationExpire is an int and, like the other timer values in this class, is not checked
     * for sign or range.
     */
    public static final int registrationExpire = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_REGISTRATION_EXPIRE_default);

    public static final int networkTlsPort = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_NETWORK_TLS_PORT_default);

    public static final Boolean networkUseSigcomp = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_NETWORK_USE_SIGCOMP_default);

    public static final Boolean networkUseKeepalive = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_NETWORK_USE_KEEPALIVE_default);

    public static final Boolean networkUsePrecondition = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_DEFAULT_NETWORK_USE_PRECONDITION_default);

    public static final Boolean networkUseSecagreeTls = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_NETWORK_USE_SECAGREE_TLS_default);

    /**
     * Each generic Boolean from here on is loaded from its own id. None of them affects how any
     * other field in this class is read.
     */
    public static final Boolean ignoreAirplaneMode = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_GENERIC_IGNORE_AIRPLANE_MODE_default);

    public static final Boolean locationInfoAuth = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.configAcs_LOCATION_INFO_AUTH_default);

    public static final Boolean pullBackService = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.configAcs_PULL_BACK_SERVICE_default);

    public static final String roveoutSmsAddress = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_ROVEOUT_SMS_ADDRESS_default);

    public static final Boolean wlanIdPaniSupport = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_wlanIdPaniSupport_default);

    public static final Boolean geoLocationSupported = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_bGeoLocationSupported_default);

    /**
     * sipInstanceType is a string and sipInstanceAllowUuid on the following field is a separate
     * flag. Both are always loaded, whatever the other holds.
     */
    public static final String sipInstanceType = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_SIP_INSTANCE_TYPE_default);

    public static final Boolean sipInstanceAllowUuid = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_SIP_INSTANCE_ALLOW_UUID_default);

    public static final Boolean ericPropHdrSupported = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_isEricPropHdrSupported_default);

    public static final Boolean paniRequiredOverMessaging = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_isPaniRequiredOverMessaging_default);

    public static final String planiOsbName = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_PLANI_OSB_NAME_default);

    public static final Boolean offerAllCodecsOnReInvite = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_bOfferAllCodecsOnOfferlessReInvite_default);

    public static final Boolean addCountryCodeToPani = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_ADD_COUNTRY_CODE_TO_PANI_default);

    /**
     * The cell id, access type and SMS URI defaults are plain strings from configAcs_ ids, stored
     * without validation.
     */
    public static final String networkCellId = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_NETWORK_CELL_ID_default);

    public static final String accessType = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_ACCESS_TYPE_default);

    public static final String smsScUriConfigPrefs = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_SMS_SC_URI_CONFIG_PREFS_default);

    /**
     * The socket, RP ack, ping, pong, QoS update and validity timers from here on are independent
     * ints. Each is read with getInteger, so each needs an integer resource.
     */
    public static final int networkSocTimer = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_NETWORK_SOC_TIMER_default);

    public static final int rpAckTimerConfigPrefs = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_RP_ACK_TIMER_CONFIG_PREFS_default);

    public static final int networkPingTimer = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_NETWORK_PING_TIMER_default);

    public static final int networkPongTimer = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_NETWORK_PONG_TIMER_default);

    public static final int networkQosUpdateTimeout = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_NETWORK_QOS_UPDATE_TIMEOUT_default);

    public static final int paniValidityTimer = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_PANI_VALIDITY_TIMER_default);

    public static final String networkName = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_NETWORK_NAME_default);

    public static final String rcsConfFact = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_RCS_CONF_FACT_default);

    public static final String generalEnumDomain = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_GENERAL_ENUM_DOMAIN_default);

    /**
     * The last general state default. The RCS block that follows reads its ids in the same way and
     * is fixed at the same moment.
     */
    public static final Boolean registrationStatus = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_REGISTRATION_STATUS_default);

    // RCS
    public static final Boolean xcapEnabled = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_XCAP_ENABLED_default);

    /**
     * The MWI and presence flags are separate bools. Enabling one does not imply anything about
     * the other.
     */
    public static final Boolean rcsUseMwi = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_RCS_USE_MWI_default);

    public static final Boolean rcsUsePresence = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_RCS_USE_PRESENCE_default);

    public static final String rcsSmsc = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_RCS_SMSC_default);

    public static final Boolean nattHackAor = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_NATT_HACK_AOR_default);

    /**
     * The timeout is read even when nattHackAor is false, so both values always exist. Whether the
     * timeout matters depends on the code that reads them.
     */
    public static final int nattHackAorTimeout = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_NATT_HACK_AOR_TIMEOUT_default);

    public static final Boolean nattUseStun = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_NATT_USE_STUN_default);

    public static final Boolean nattUseIce = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_NATT_USE_ICE_default);

    public static final Boolean nattStunDisco = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_NATT_STUN_DISCO_default);

    /**
     * The server host is kept as text, and the port on the following field is an int. The two are
     * never joined into one address here.
     */
    public static final String nattStunServer = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_NATT_STUN_SERVER_default);

    public static final int nattStunPort = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_NATT_STUN_PORT_default);

//Roving config
    public static final int thresholdRoveinConfigSettings = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS_default);

    /**
     * thresholdRoveinConfigSettings and thresholdRoveoutConfigSettings read separate integer ids.
     * No ordering between them is enforced, so the resource values alone decide which is larger.
     */
    public static final int thresholdRoveoutConfigSettings = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_THRESHOLD_ROVEOUT_CONFIG_SETTINGS_default);

    public static final int networkHysteresisTimer = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_NETWORK_HYSTERESIS_TIMER_default);

    public static final int thresholdRoveinCellularEngmenu = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_THRESHOLD_ROVEIN_CELLULAR_ENGMENU_default);

    public static final Boolean cellularPreferredControl = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_CELLULAR_PREFERRED_CONTROL_default);

    public static final Boolean cellularPreferredRoaming = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_CELLULAR_PREFERRED_ROAMING_default);

    public static final int handoutStatus = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_HANDOUT_STATUS_default);

    public static final int hoRoamingAuthVal = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_HO_ROAMING_AUTH_VAL_default);

    /**
     * Threshold defaults like this one may be negative; getInteger keeps the sign, so -75 in the
     * resource becomes -75 here.
     */
    public static final int thresholdHandoutWifiRssi = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_THRESHOLD_HANDOUT_WIFI_RSSI_default);

    /**
     * An int threshold taken as read. No percentage or ratio conversion is applied in this class.
     */
    public static final int handoutPacketLossThreshold = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_HANDOUT_PACKET_LOSS_THRESHOLD_default);

    // HANDOUT_JITTER_THRESHOLD is stored as a string and parsed to float
    public static final float handoutJitterThreshold = Float.parseFloat(SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_HANDOUT_JITTER_THRESHOLD_default));

    public static final String sti = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_STI_default);

    public static final String engmenuCallStnNumber = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_ENGMENU_CALL_STN_NUMBER_default);

    /**
     * supportedHoType is a bare integer code. This class supplies the number and gives it no
     * meaning.
     */
    public static final int supportedHoType = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_supportedHOType_default);

    public static final int alarmTimerHo = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_ALARM_TIMER_HO_default);

    public static final int handoutNumOfSamples = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_HANDOUT_NUM_OF_SAMPLES_default);

//DSCP
    public static final Boolean dscpValue = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.configAcs_DSCP_VALUE_default);

    /**
     * The two DSCP ints are read independently of the dscpValue flag declared just above them.
     * Both are always loaded.
     */
    public static final int sipSignallingDscp = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_SIPSignallingDSCP_default);

    public static final int rtpMediaDscp = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_RTPMediaDSCP_default);

    public static final String audioMode = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_AUDIO_MODE_default);

    /**
     * ulAudioGain and dlAudioGain read ids with different prefixes, configAcs_ and config_, but
     * are otherwise handled alike as signed ints.
     */
    public static final int ulAudioGain = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_UL_AUDIO_GAIN_default);

    public static final int dlAudioGain = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_DL_AUDIO_GAIN_default);

    // config parameters required by QoS
    public static final int qosPrecondBandwidthLevel = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_QOS_PRECOND_BANDWIDTH_LEVEL_default);

    /**
     * QoS strength, type and refresher are plain strings. Their allowed values are not enforced
     * when they are loaded.
     */
    public static final String qosPrecondStrength = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_QOS_PRECOND_STRENGTH_default);

    public static final String qosPrecondType = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_QOS_PRECOND_TYPE_default);

    public static final String qosRefresher = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_QOS_REFRESHER_default);

    /**
     * The timeout int and the qosUseSessionTimers flag on the following field are separate. The
     * timeout is loaded whether or not the flag is set.
     */
    public static final int qosSipCallsTimeout = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_QOS_SIP_CALLS_TIMEOUT_default);

    public static final Boolean qosUseSessionTimers = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_QOS_USE_SESSION_TIMERS_default);

    public static final String qosPrefVideoSize = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_QOS_PREF_VIDEO_SIZE_default);

    public static final Boolean generalFullScreenVideo = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_GENERAL_FULL_SCREEN_VIDEO_default);

    /**
     * This field reads a resource whose id ends in _key rather than _default. identityDisplayName
     * on the following field reads the _default resource, so the two hold different strings.
     */
    public static final String identityDisplayNameKey = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_IDENTITY_DISPLAY_NAME_key);

    public static final String identityDisplayName = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_IDENTITY_DISPLAY_NAME_default);

    public static final String identityImpu = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_IDENTITY_IMPU_default);

    public static final String identityImpi = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_IDENTITY_IMPI_default);

    public static final String networkRealm = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_NETWORK_REALM_default);

    /**
     * countryCode is text, while constantCountryCode on the following field is an int from a
     * separate id. Neither is derived from the other.
     */
    public static final String countryCode = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_CountryCode_default);

    public static final int constantCountryCode = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_CONSTANT_COUNTRY_CODE_default);

    public static final String registeredCurrentUri = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.state_REGISTERED_CURRENT_URI_default);

    public static final Boolean paiDisplaySupported = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_paiDisplaySupported_default);

    public static final Boolean paiDisplayImpuSupported = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_paiDisplayIMPUSupported_default);

    /**
     * Created empty here and filled, together with localServiceList, in the static block below.
     * The declaration must stay above that block.
     */
    public static final Set<String> emergencyNumberList = new HashSet<String>();

    public static final Set<String> localServiceList = new HashSet<String>();

    static {
        // Adds each number string as given. Entries that differ only in spacing stay distinct, and
        // exact duplicates collapse into one.
        for (String number : SmartChatApplication.getContext().getResources()
                .getStringArray(R.array.config_emergencyNumber_list_default)) {
            emergencyNumberList.add(number);
        }
        // Runs after emergencyNumberList has been filled. If the first array read throws, this set
        // is never filled and the class fails to initialize.
        for (String service : SmartChatApplication.getContext().getResources()
                .getStringArray(R.array.config_localService_list_default)) {
            localServiceList.add(service);
        }
    }

    /**
     * callWaitingTime is an int and is not validated here.
     */
    public static final int callWaitingTime = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_CALL_WAITING_TIME_default);

    public static final String voiceMailNumber = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_VOICE_MAIL_NUMBER_default);

    public static final Boolean csFallback = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.configAcs_CS_FALLBACK_default);

    public static final Boolean emCallOverWifiSupported = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_bIsEMCallOverWiFiSupported_default);

    public static final Boolean deRegOnCsCallInScfMode = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_isDeRegOnCsCallInScfMode_default);

    public static final String wifiCallingConferenceFactUri = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
            .configAcs_WIFI_CALLING_CONFERENCE_FACT_URI_default);

    public static final int imsConferenceMaxUsers = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_IMS_CONFERENCE_MAX_USERS_default);

    public static final Boolean ir92ThreeWcSupportRequired = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_IR92_3WC_SUPPORT_REQUIRED_default);

    /**
     * wifiCallingService is a string. The wifiCalling flags that follow come in ENGMENU and CONFIG
     * variants for each network type, each read from its own id, so setting one variant does not
     * change the other.
     */
    public static final String wifiCallingService = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_WIFI_CALLING_SERVICE_default);

    /* 'wificalling' Dictionary Items */
    //generic
    public static final Boolean wifiCallingEngmenuPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_WIFI_CALLING_ENGMENU_PREFS_default);

    public static final Boolean wifiCallingWifiEngmenuPref = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_WIFI_CALLING_WIFI_ENGMENU_PREF_default);

    public static final Boolean wifiCalling3gEngmenuPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_WIFI_CALLING_3G_ENGMENU_PREFS_default);

    public static final Boolean wifiCallingHspaEngmenuPref = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_WIFI_CALLING_HSPA_ENGMENU_PREF_default);

    public static final Boolean wifiCallingLteEngmenuPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_WIFI_CALLING_LTE_ENGMENU_PREFS_default);

    public static final Boolean wifiCallingConfigPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_WIFI_CALLING_CONFIG_PREFS_default);

    public static final Boolean wifiCallingWifiConfigPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_WIFI_CALLING_WIFI_CONFIG_PREFS_default);

    public static final Boolean wifiCalling3gConfigPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_WIFI_CALLING_3G_CONFIG_PREFS_default);

    public static final Boolean wifiCallingHspaConfigPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_WIFI_CALLING_HSPA_CONFIG_PREFS_default);

    /**
     * The last of the CONFIG variants. This class never combines them with the ENGMENU flags, so
     * any precedence between the two sets is decided by the code that reads them.
     */
    public static final Boolean wifiCallingLteConfigPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_WIFI_CALLING_LTE_CONFIG_PREFS_default);

    // video settings
    public static final Boolean videoEcallEnabled = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_ISVIDEOECALLNABLED_default);

    /**
     * Because this is a set, the array order is lost. A caller that needs resolutions in a
     * preferred order cannot get that order from this field.
     */
    public static final Set<String> cameraResolution = new HashSet<String>();

    static {
        // Same copy pattern as the other sets: duplicates collapse, and an empty array leaves an
        // empty set.
        for (String resolution : SmartChatApplication.getContext().getResources()
                .getStringArray(R.array.config_CAMERA_RESOLUTION_default)) {
            cameraResolution.add(resolution);
        }
    }

    /**
     * Stored as the raw command text. It is not split or parsed here.
     */
    public static final String imsNetworkMwiCommand = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.state_IMS_NETWORK_MWI_COMMAND_default);

    // call station state
    public static final String callStnNumber = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.state_CALL_STN_NUMBER_default);

    /**
     * Parsed with Long.parseLong, so "0" gives 0L, while a non-numeric resource stops class
     * initialization.
     */
    public static final long callDuration = Long.parseLong(SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.state_CALL_DURATION_default));

    public static final String callStnRemoteNumber = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.state_CALL_STN_REMOTENUMBER_default);

    /**
     * Stored as a Boolean, so this default can represent only two directions.
     */
    public static final Boolean callDirection = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_CALL_DIRECTION_default);

    public static final Boolean beepToneDisabled = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_isBeepToneDisabled_default);

    // MMI, USSD and supplementary service command routing
    public static final int mmiCommandRouting = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_MMICOMMAND_ROUTING_default);

    /**
     * mmiCommandRoveoutTime and the routing ints around it are plain integers. They are not mapped
     * to named routing choices here.
     */
    public static final int mmiCommandRoveoutTime = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_MMICOMMAND_ROVEOUT_TIME_default);

    public static final int ussdCommandRouting = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_USSDCOMMAND_ROUTING_default);

    public static final int suppServCommandRouting = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_suppservcommand_routing_default);

    public static final Boolean showReminderToMoveMessagingAppIcons = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_showReminderToMoveMessagingAppIcons_default);

    // SMS
    public static final Boolean smsOverDc = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.configAcs_SMS_OVER_DC_default);

    /**
     * smsSegmentSize is an int used as read. A zero or negative resource value is not rejected.
     */
    public static final int smsSegmentSize = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_SMS_SEGMENT_SIZE_default);

    public static final Boolean moUdhSupport = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_moUDHSupport_default);

    // add keys for SMSOverWifi Manager
    public static final String ussdLang = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_USSD_LANG_default);

    /**
     * The engmenu and config SMS flags read ids with different prefixes, config_ and configAcs_,
     * and are independent of each other.
     */
    public static final Boolean wifiSmsEngmenuPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_WIFI_SMS_ENGMENU_PREFS_default);

    public static final Boolean wifiSmsConfigPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.configAcs_WIFI_SMS_CONFIG_PREFS_default);

// MMS
    public static final String mmscUrlConfigSettings = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_MMSC_URL_CONFIG_SETTINGS_default);

    /**
     * mmscUrlConfigSettings and mmsProxyConfigSettings are strings, and the port is an int on a
     * later field. The Wi-Fi MMS URL, proxy and port further down are separate defaults from
     * distinct ids.
     */
    public static final String mmsProxyConfigSettings = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_MMS_PROXY_CONFIG_SETTINGS_default);

    public static final int mmsPortConfigSettings = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_MMS_PORT_CONFIG_SETTINGS_default);

    /**
     * The maximum file size is an int, so the resource value must fit in the int range, which tops
     * out at 2147483647.
     */
    public static final int mmsMaxFileSizeConfigSettings = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS_default);

    /**
     * activationMaxGroupRecipients is an int limit. It is not cross-checked against any other
     * field.
     */
    public static final int activationMaxGroupRecipients = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_ACTIVATION_MAX_GROUP_RECIPIENTS_default);

    public static final Boolean disableHostnameCheck4Mms = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_DISABLE_HOSTNAME_CHECK_4MMS_default);

    public static final Boolean disableCertCheck4Mms = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_DISABLE_CERT_CHECK_4MMS_default);

    public static final Boolean mmsAuth = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.configAcs_MMS_AUTH_default);

    /**
     * The Wi-Fi MMS URL, proxy and protocol are kept as separate strings. Nothing here assembles
     * them into a single endpoint.
     */
    public static final String wifiMmsUrl = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_WIFI_MMS_URL_default);

    public static final String wifiMmsProxy = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_WIFI_MMS_PROXY_default);

    public static final String wifiMmsProto = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_WIFI_MMS_PROTO_default);

    public static final int wifiMmsPort = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.configAcs_WIFI_MMS_PORT_default);

    /**
     * The header name is stored as text. No header value is computed here.
     */
    public static final String mmsOwifiMsisdnHeaderName = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_MMSOWIFI_MSISDN_HEADER_NAME_default);

    public static final String wifiMmsUsername = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_WIFI_MMS_USERNAME_default);

    public static final String wifiMmsPassword = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_WIFI_MMS_PWD_default);

    /**
     * The state_ flags from here down are starting values only. With no setter in the class,
     * persisted changes must live elsewhere.
     */
    public static final Boolean launchedFromWfcForPromoScreen = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_launched_from_wfc_for_promoscreen_default);

    public static final Boolean notificationPlaytoneVibrateSmsMms = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS_default);

    public static final Boolean cameraPermissionReqFirstTime = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_CAMERA_PERMISSION_REQ_FIRST_TIME_default);

    public static final Boolean userConfDefaultSmsSettingPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_USER_CONF_DEFAULT_SMS_SETTING_PREFS_default);

    /**
     * The wallpaper preference default is a string. Whatever it names is not loaded or checked at
     * class load.
     */
    public static final String prefSelectedWallpaper = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_PREF_SELECTED_WALLPAPER_default);

    public static final Boolean hasUserRespondedForDefaultMessagingAppPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_HAS_USER_RESPONDED_FOR_DEFAULT_MESSAGING_APP_PREFS_default);

//Device Info Job
    public static final Boolean uploadedDeviceInfoBif = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_UPLOADED_DEVICEINFO_BIF_default);

    /**
     * Each uploaded flag in this group reads its own id. The five flags are independent, so any
     * subset can start as true.
     */
    public static final Boolean uploadedDeviceInfoMsdb = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_UPLOADED_DEVICEINFO_MSDB_default);

    public static final Boolean uploadedDeviceInfoRm = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_UPLOADED_DEVICEINFO_RM_default);

    public static final Boolean uploadedDeviceInfoDsoc = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_UPLOADED_DEVICEINFO_DSOC_default);

    public static final Boolean uploadedDeviceInfoNs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_UPLOADED_DEVICEINFO_NS_default);

//NotificationDisplay
    public static final int notificationTotalEvents = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.state_NOTIFICATION_TOTAL_EVENTS_default);

    /**
     * The notification display name, number and snippet are independent strings. None of them is
     * filled from a contact or message here.
     */
    public static final String notificationDisplayName = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
            .state_NOTIFICATION_DISPLAY_NAME_default);

    /**
     * Parsed from a string with Long.parseLong, so the resource must be decimal digits, for
     * example "0" giving 0L.
     */
    public static final long notificationTimeStamp = Long.parseLong(SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
            .state_NOTIFICATION_TIME_STAMP_default));

    public static final String notificationNumber = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.state_NOTIFICATION_NUMBER_default);

    public static final String notificationSnippet = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.state_NOTIFICATION_SNIPPET_default);

    public static final Boolean notificationMultipleContact = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_NOTIFICATION_MULTIPLE_CONTACT_default);

    /**
     * settingsViewContactNameAs and settingsSortList are ints whose meaning belongs to their
     * callers. This class only supplies the numbers.
     */
    public static final int settingsViewContactNameAs = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.user_SETTINGS_VIEW_CONTACT_NAME_AS_default);

    public static final int settingsSortList = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.user_SETTINGS_SORT_LIST_default);

    public static final Boolean notificationSettingState = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.user_NOTIFICATION_SETTING_STATE_default);

    /**
     * The ringtone default is kept as text, and no ringtone lookup happens here. An unusable value
     * is not detected at load.
     */
    public static final String notificationSettingsRingtone = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
            .user_NOTIFICATION_SETTINGS_RINGTONE_default);

    /**
     * Unlike most vibrate-style settings, this one is an int rather than a Boolean, so its
     * resource must be an integer.
     */
    public static final int notificationSettingsVibrate = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.user_NOTIFICATION_SETTINGS_VIBRATE_default);

    public static final Boolean mmsAutoRetrieveSettingState = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.user_MMS_AUTO_RETRIEVE_SETTING_STATE_default);

    public static final Boolean mmsRoamingAutoRetrieveSettingState = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.user_MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE_default);

    public static final Boolean groupMessagingEnabled = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_isGroupMessagingEnabled_default);

    /**
     * maxBlockedMessagesSize is an int limit taken as read. Zero is not treated specially.
     */
    public static final int maxBlockedMessagesSize = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.user_MAX_BLOCKED_MESSAGES_SIZE_default);

    public static final Boolean showWfcToggle = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_showWfcToggle_default);

    /**
     * The Wi-Fi calling and Wi-Fi SMS settings defaults are separate user_ flags. Each reads its
     * own id.
     */
    public static final Boolean wifiCallingSettingsPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.user_WIFI_CALLING_SETTINGS_PREFS_default);

    public static final Boolean wifiSmsSettingsPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.user_WIFI_SMS_SETTINGS_PREFS_default);

    public static final Boolean askBeforeEnablingWifiNetwork = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_AskBeforeEnablingWifiNetwork_default);

// config parameters for default Handover Manager
    public static final Boolean hoRoamingPref = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.user_HO_ROAMING_PREF_default);


    public static final Boolean hoAutoPref = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.user_HO_AUTO_PREF_default);

    /**
     * hoSensitivityLevel is an int level. Its range is not checked here.
     */
    public static final int hoSensitivityLevel = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.user_HO_SENSITIVITY_LEVEL_default);

// config parameters for default Voice over Cellular Manager
    public static final Boolean voiceOverDc = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.user_VOICE_OVER_DC_default);

    /**
     * voiceOverDc and voiceOverDcRoaming read separate ids. The roaming default does not follow
     * the plain one.
     */
    public static final Boolean voiceOverDcRoaming = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.user_VOICE_OVER_DC_ROAMING_default);

// config parameters for discovery Manager
    public static final String discoveryUrl = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_DISCOVERY_URL_default);

    /**
     * Kept as a plain string in a public static field, readable by any class in the process.
     */
    public static final String discoverPassword = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_DISCOVER_PASSWORD_default);

    public static final Boolean discoveryStatus = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.state_DISCOVERY_STATUS_default);

    public static final String discoverMsisdn = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_DISCOVER_MSISDN_default);

    /**
     * discoverAddedContacts and discoverDeletedContacts are single strings. This class does not
     * split them, so any list structure inside them is left to callers.
     */
    public static final String discoverAddedContacts = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
            .config_DISCOVER_ADDED_CONTACTS_default);

    public static final String discoverDeletedContacts = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
            .config_DISCOVER_DELETED_CONTACTS_default);

    /**
     * The engmenu and config discovery flags read ids with different prefixes and are independent.
     */
    public static final Boolean serviceDiscoveryEngmenuPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.configAcs_SERVICE_DISCOVERY_ENGMENU_PREFS_default);

    public static final Boolean serviceDiscoveryConfigPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_SERVICE_DISCOVERY_CONFIG_PREFS_default);


    public static final Boolean discoveryAuthConfirmation = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_DISCOVERY_AUTH_CONFIRMATION_default);


// config parameters for chat Service
    public static final Boolean chatServiceEngmenuPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.configAcs_CHAT_SERVICE_ENGMENU_PREFS_default);

    /**
     * The config and settings flags for the chat service read separate ids. Each can start with
     * its own value.
     */
    public static final Boolean chatServiceConfigPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_CHAT_SERVICE_CONFIG_PREFS_default);

    public static final Boolean chatServiceSettingsPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_CHAT_SERVICE_SETTINGS_PREFS_default);

// config parameters for group chat Service
    public static final Boolean groupChatServiceEngmenuPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.configAcs_GROUP_CHAT_SERVICE_ENGMENU_PREFS_default);

    public static final Boolean groupChatServiceConfigPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_GROUP_CHAT_SERVICE_CONFIG_PREFS_default);

    /**
     * The group chat flags mirror the chat service ones but read their own ids, so changing a chat
     * resource does not change a group chat default.
     */
    public static final Boolean groupChatServiceSettingsPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_GROUP_CHAT_SERVICE_SETTINGS_PREFS_default);

    /**
     * activeRefreshTimer is an int with no range check here.
     */
    public static final int activeRefreshTimer = SmartChatApplication.getContext().getResources().getInteger
         (R.integer.config_ACTIVE_REFRESH_TIMER_default);

// config parameters for Ello Calling Manager
    public static final String elloCallingService = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_ELLO_CALLING_SERVICE_default);

    /**
     * elloCallingSettingsPrefs is a user_ default and stays separate from the engmenu and config
     * flags that follow.
     */
    public static final Boolean elloCallingSettingsPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.user_ELLO_CALLING_SETTINGS_PREFS_default);

    /* 'ellocalling' Dictionary Items */
    //generic
    public static final Boolean elloCallingEngmenuPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_ELLO_CALLING_ENGMENU_PREFS_default);

    /**
     * The elloCalling flags mirror the wifiCalling ones. ENGMENU ids use the config_ prefix and
     * CONFIG ids use config_acs_, and each is read into its own Boolean.
     */
    public static final Boolean elloCallingWifiEngmenuPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_ELLO_CALLING_WIFI_ENGMENU_PREFS_default);

    public static final Boolean elloCallingLteEngmenuPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_ELLO_CALLING_LTE_ENGMENU_PREFS_default);

    public static final Boolean elloCallingHspaEngmenuPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_ELLO_CALLING_HSPA_ENGMENU_PREFS_default);

    public static final Boolean elloCalling3gEngmenuPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_ELLO_CALLING_3G_ENGMENU_PREFS_default);

    public static final Boolean elloCallingConfigPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_acs_ELLO_CALLING_CONFIG_PREFS_default);

    public static final Boolean elloCallingWifiConfigPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_acs_ELLO_CALLING_WIFI_CONFIG_PREFS_default);

    public static final Boolean elloCallingLteConfigPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_acs_ELLO_CALLING_LTE_CONFIG_PREFS_default);

    public static final Boolean elloCallingHspaConfigPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_acs_ELLO_CALLING_HSPA_CONFIG_PREFS_default);

    /**
     * The last field. Class initialization runs in order down to here, so every field above is
     * already set by the time any caller can read this one.
     */
    public static final Boolean elloCalling3gConfigPrefs = SmartChatApplication.getContext().getResources().getBoolean
         (R.bool.config_acs_ELLO_CALLING_3G_CONFIG_PREFS_default);
}
