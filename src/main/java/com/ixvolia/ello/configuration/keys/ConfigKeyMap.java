/*
 * Translates dotted configuration paths, each made of the section names and leaf name from a
 * provisioned settings tree, into the setting names the app uses internally. A single shared
 * instance holds one HashMap, filled once in the private constructor and not changed afterwards by
 * any code here. Callers get that instance through getInstance and then look up each path with
 * getConfigName, which returns null when a path has no entry. Most target names are fixed strings;
 * the user-name entry is read from an Android string resource through the Context passed on the
 * first call.
 */
package com.ixvolia.ello.configuration.keys;

import android.content.Context;

import com.ixvolia.ello.R;

import java.util.HashMap;

/**
 * Maps config keys to internal key names.
 */
public final class ConfigKeyMap {

    /**
     * Stays null until the first getInstance call builds the map; nothing here resets it, so every
     * later call reuses that same object.
     */
    private static ConfigKeyMap instance;

    /**
     * maps tree path + leaf name to actually used config name
     */
    private HashMap<String, String> mappings = new HashMap<String, String>(87);

    /**
     * returns an instance ( singleton ) of the config key map
     *
     * @param context used to resolve the user name config key
     * @return the config key map
     */
    public static ConfigKeyMap getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigKeyMap(context);
        }
        return instance;
    }

    /**
     * Each put stores one path and its internal name. If a path were put twice, HashMap.put would
     * keep the later value, so order matters when entries are edited.
     */
    private ConfigKeyMap(Context context) {
        // A key joins the tree levels with dots. For example, the path APPLICATION, IMS-Settings,
        // APPAUTH, Realm becomes "APPLICATION.IMS-Settings.APPAUTH.Realm", which resolves to
        // "configAcs_NETWORK_REALM".
        mappings.put("APPLICATION.IMS-Settings.APPAUTH.AuthType", "configAcs_IMS_AUTH_TYPE");
        mappings.put("APPLICATION.IMS-Settings.APPAUTH.Realm", "configAcs_NETWORK_REALM");
        // Unlike the other entries, the target name here comes from a string resource, so this
        // line needs a non-null Context. A null Context throws NullPointerException here, leaving
        // instance null, so the next getInstance call tries again. The resource is read once, and
        // its value at construction time is kept for the life of the map.
        mappings.put("APPLICATION.IMS-Settings.APPAUTH.UserName", context.getString(R.string.configAcs_IDENTITY_DISPLAY_NAME_key));
        mappings.put("APPLICATION.IMS-Settings.APPAUTH.UserPwd", "configAcs_IDENTITY_PASSWORD");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.ACCESS_NETWORK_INFO.AccessType", "configAcs_ACCESS_TYPE");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.ACCESS_NETWORK_INFO.DefaultCellIdentity", "configAcs_NETWORK_CELL_ID");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.ACCESS_TRANSFER.HandoutToCS", "configAcs_HANDOUT_STATUS");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.ACCESS_TRANSFER.HandoutToCSDlJitter", "configAcs_HANDOUT_JITTER_THRESHOLD");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.ACCESS_TRANSFER.HandoutToCSDlPktLoss", "configAcs_HANDOUT_PACKET_LOSS_THRESHOLD");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.ACCESS_TRANSFER.HandoutToCSRoamingAuth", "configAcs_HO_ROAMING_AUTH_VAL");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.ACCESS_TRANSFER.HandoutToCSWiFiRSSI", "configAcs_THRESHOLD_HANDOUT_WIFI_RSSI");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.ACCESS_TRANSFER.SessionTransferIdentifier", "configAcs_STI");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.AUDIO.AudioMode", "configAcs_AUDIO_MODE");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.AUDIO.HandsetUplinkAudioGain", "configAcs_UL_AUDIO_GAIN");
        // This target name has no configAcs_ prefix, so code that derives or filters names by that
        // prefix will not match this entry.
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.CERTIFICATE.SBCCert_URL", "SECURITY_TLS_CA_FILE_NAME");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.CERTIFICATE.SeGWCert_URL", "configAcs_SeGWCert_URL");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.CSFallbackAuth", "configAcs_CS_FALLBACK");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.DSCP.DSCPMarking", "configAcs_DSCP_VALUE");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.DSCP.RTMediaDSCP", "configAcs_RTPMediaDSCP");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.DSCP.SIPSignallingDSCP", "configAcs_SIPSignallingDSCP");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.IMS_CONFERENCING.Conference_Factory_URI", "configAcs_WIFI_CALLING_CONFERENCE_FACT_URI");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.IMS_CONFERENCING.MaxUsers", "configAcs_IMS_CONFERENCE_MAX_USERS");
        // The IPSEC subtree nests one level deeper under EAP, ESP and IKE, so those keys have six
        // dot-separated parts instead of five.
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.AccessPointName", "configAcs_IPSEC_IDr");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.DPDIdleTimer", "configAcs_IDLE_DPD");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.EAP.EAPIdentity", "configAcs_IPSEC_IDi");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.EAP.EAPMethod", "configAcs_EAPMethod");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.EAP.EAPPwd", "configAcs_EAPPwd");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.ESP.ESPEncryptionAlgorithm", "configAcs_ESPEncryptionAlgorithm");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.ESP.ESPIntegrityAlgorithm", "configAcs_ESPIntegrityAlgorithm");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.ESP.ESPKeyLifetime", "configAcs_ESPLifeTime");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.IKE.IKEDiffieHellmanGroup", "configAcs_IKEDiffieHellmanGroup");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.IKE.IKEEncryptionAlgorithm", "configAcs_IKEEncryptionAlgorithm");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.IKE.IKEIntegrityAlgorithm", "configAcs_IKEIntegrityAlgorithm");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.IKE.IKEKeyLifetime", "configAcs_IKELifeTime");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.IKE.IKEPseudorandomFunction", "configAcs_IKEPseudorandomFunction");
        // SeGW_Address sits directly under IPSEC, next to the EAP/ESP/IKE groups rather than
        // inside one, so its key has five parts.
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.SeGW_Address", "configAcs_IPSEC_FQDN");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.MMSC_URL", "configAcs_MMSC_URL_CONFIG_SETTINGS");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.MMS_MaxSize", "configAcs_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.MMS_Port", "configAcs_MMS_PORT_CONFIG_SETTINGS");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.MMS_Proxy", "configAcs_MMS_PROXY_CONFIG_SETTINGS");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.WiFiMMSAuth", "configAcs_WIFI_MMS_AUTH");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.WiFiMMSC_URL", "configAcs_WIFI_MMS_URL");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.WiFiMMS_Port", "configAcs_WIFI_MMS_PORT");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.WiFiMMS_Proxy", "configAcs_WIFI_MMS_PROXY");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.WiFiMMS_Pwd", "configAcs_WIFI_MMS_PWD");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.WiFiMMS_TransportProto", "configAcs_WIFI_MMS_PROTO");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.WiFiMMS_UserName", "configAcs_WIFI_MMS_USERNAME");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.PCSCFPort", "configAcs_NETWORK_PCSCF_PORT");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.PullbackAuth", "configAcs_PULL_BACK_SERVICE");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.ROVING.MMICommandRouting", "configAcs_MMICOMMAND_ROUTING");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.ROVING.MMICommandRoveOutTime", "configAcs_MMICOMMAND_ROVEOUT_TIME");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.ROVING.SuppServCommandRouting", "configAcs_SUPPSERVCOMMAND_ROUTING");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.ROVING.USSDCommandRouting", "configAcs_USSDCOMMAND_ROUTING");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.ROVING.roveInCellularRSSI", "configAcs_THRESHOLD_ROVEIN_CELLULAR_ENGMENU");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.ROVING.roveInTimer", "configAcs_NETWORK_HYSTERESIS_TIMER");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.ROVING.roveInWiFiRSSI", "configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.ROVING.roveOutSmsAddress", "configAcs_ROVEOUT_SMS_ADDRESS");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.ROVING.roveOutWiFiRSSI", "configAcs_THRESHOLD_ROVEOUT_CONFIG_SETTINGS");
        // Paths may contain hyphens and underscores, such as "SM-SC_Uri". They are matched
        // literally, so the spelling must follow the incoming tree exactly.
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.SM-SC_Uri", "configAcs_SMS_SC_URI_CONFIG_PREFS");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.SecondaryIMSI", "configAcs_ACTIVATION_SECONDARY_IMSI");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.TLSPort", "configAcs_NETWORK_TLS_PORT");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.Timer_CW", "configAcs_CALL_WAITING_TIME");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.Timer_TR1M", "configAcs_RP_ACK_TIMER_CONFIG_PREFS");
        mappings.put("APPLICATION.IMS-Settings.KINETOEXT.VoicemailNumber", "configAcs_VOICE_MAIL_NUMBER");
        // The element name "LBO_P-CSCF_Address" is part of the key as written, so a path that
        // splits or renames it will find no entry.
        mappings.put("APPLICATION.IMS-Settings.LBO_P-CSCF_Address.Address", "configAcs_NETWORK_PCSCF_HOST");
        mappings.put("APPLICATION.IMS-Settings.Private_User_Identity", "configAcs_IDENTITY_IMPI");
        mappings.put("APPLICATION.IMS-Settings.Public_User_Identity_List.Public_User_Identity", "configAcs_IDENTITY_IMPU");
        mappings.put("APPLICATION.IMS-Settings.SMS_Over_Data_Networks_Indication", "configAcs_SMS_OVER_DC");
        mappings.put("APPLICATION.IMS-Settings.SMS_Over_IP_Networks_Indication", "configAcs_WIFI_SMS_CONFIG_PREFS");
        mappings.put("APPLICATION.IMS-Settings.SMS_SegmentSize", "configAcs_SMS_SEGMENT_SIZE");
        // From here on, the entries fall under the RCSe-Settings section instead of IMS-Settings.
        // Leaf names in this section mix lower and upper case, and lookups keep that case.
        mappings.put("APPLICATION.RCSe-Settings.IM.conf-fcty-uri", "configAcs_RCS_CONF_FACT");
        mappings.put("APPLICATION.RCSe-Settings.KINETOEXT.DiscoveryAuth", "configAcs_SERVICE_DISCOVERY_ENGMENU_PREFS");
        mappings.put("APPLICATION.RCSe-Settings.KINETOEXT.LocationInfoAuth", "configAcs_LOCATION_INFO_AUTH");
        mappings.put("APPLICATION.RCSe-Settings.KINETOEXT.NetworkName", "configAcs_NETWORK_NAME");
        mappings.put("APPLICATION.RCSe-Settings.KINETOEXT.VoiceCallAuth", "configAcs_WIFI_CALLING_SERVICE");
        mappings.put("APPLICATION.RCSe-Settings.KINETOEXT.discoveryPwd", "configAcs_DISCOVER_PASSWORD");
        mappings.put("APPLICATION.RCSe-Settings.KINETOEXT.discoveryServer", "configAcs_DISCOVERY_URL");
        // The two transportProto leaves sit four levels under APPLICATION. Media transport maps to
        // the SRTP mode setting, and signalling maps to the network transport setting.
        mappings.put("APPLICATION.RCSe-Settings.OTHER.transportProto.wifiRTMedia", "configAcs_SECURITY_SRTP_MODE");
        mappings.put("APPLICATION.RCSe-Settings.OTHER.transportProto.wifiSignalling", "configAcs_NETWORK_TRANSPORT");
        mappings.put("APPLICATION.RCSe-Settings.SERVICES.ChatAuth", "configAcs_CHAT_SERVICE_ENGMENU_PREFS");
        mappings.put("APPLICATION.RCSe-Settings.SERVICES.GroupChatAuth", "configAcs_GROUP_CHAT_SERVICE_ENGMENU_PREFS");
        mappings.put("APPLICATION.RCSe-Settings.SERVICES.rcsIPVoiceCallAuth", "configAcs_ELLO_CALLING_SERVICE");
        // The remaining entries come from top-level sections outside APPLICATION, so their keys
        // have only two parts, for example "VERS.version" to "configAcs_ACTIVATION_VERSION".
        mappings.put("CLIENT_VERS.expiry", "configAcs_ACTIVATION_EXPIRY");
        mappings.put("TOKEN.token", "configAcs_ACTIVATION_TOKEN");
        mappings.put("TOKEN.validity", "configAcs_ACTIVATION_TOKEN_VALIDITY_TIMER");
        mappings.put("VERS.validity", "configAcs_ACTIVATION_VERSION_VALIDITY_TIMER");
        mappings.put("VERS.version", "configAcs_ACTIVATION_VERSION");
    }

    /**
     * Looks the path up directly in the map, with no trimming or case folding. "TOKEN.validity"
     * returns "configAcs_ACTIVATION_TOKEN_VALIDITY_TIMER", while an unknown path returns null. A
     * null argument also returns null, because HashMap accepts a null key in get and the map holds
     * no null key. Callers must handle null before using the result.
     */
    public String getConfigName(String paramName) {
        return mappings.get(paramName);
    }
}
