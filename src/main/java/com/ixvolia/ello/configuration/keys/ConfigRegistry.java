/*
 * Builds one lookup table from configuration key strings to Validator objects and hands it out as
 * a single shared instance. The first call to getInstance runs the private constructor, which
 * fills the map with one put per key and then never changes it. Callers pass a key to getEntry and
 * get back that key's validator, or null if the key is not listed. Most keys are string literals.
 * One key is read from a string resource through the Context, so that Context is needed only
 * during the first construction. Array resource ids passed to the list-style validators come from
 * the imported R class.
 */
package com.ixvolia.ello.configuration.keys;

import android.content.Context;

import com.sonus.wificalling.R;
import com.ixvolia.ello.configuration.validation.BooleanValidator;
import com.ixvolia.ello.configuration.validation.StringListValidator2;
import com.ixvolia.ello.configuration.validation.EnumValidator;
import com.ixvolia.ello.configuration.validation.FloatValidator;
import com.ixvolia.ello.configuration.validation.IntegerListValidator;
import com.ixvolia.ello.configuration.validation.IntegerValidator;
import com.ixvolia.ello.configuration.validation.LongValidator;
import com.ixvolia.ello.configuration.validation.StringSetValidator;
import com.ixvolia.ello.configuration.validation.StringListValidator;
import com.ixvolia.ello.configuration.validation.StringMultiSelectListValidator;
import com.ixvolia.ello.configuration.validation.StringValidator;
import com.ixvolia.ello.configuration.validation.Validator;
import com.ixvolia.ello.configuration.validation.matcher.DisplayNameMatcher;
import com.ixvolia.ello.configuration.validation.matcher.ExpiryValidator;
import com.ixvolia.ello.configuration.validation.matcher.ImpiValidator;
import com.ixvolia.ello.configuration.validation.matcher.PcscfAddressValidator;
import com.ixvolia.ello.configuration.validation.matcher.PcscfHostValidator;
import com.ixvolia.ello.configuration.validation.matcher.PcscfPortValidator;
import com.ixvolia.ello.configuration.validation.matcher.PostalCodeMatcher;
import com.ixvolia.ello.configuration.validation.matcher.SipUriMatcher;
import com.ixvolia.ello.configuration.validation.matcher.StiDigitsValidator;
import com.ixvolia.ello.configuration.validation.matcher.StiValidator;
import com.ixvolia.ello.configuration.validation.matcher.UrlValidator;

import java.util.HashMap;

// Maps each configuration key to the validator for its values.
public final class ConfigRegistry {


    /**
     * Initial capacity 324 is only a sizing hint: HashMap rounds it up to a table of 512 buckets,
     * giving a resize threshold of 512 × 0.75 = 384 at the default load factor. The constructor
     * makes 325 put calls, so filling the map never triggers a rehash. Keys are matched exactly
     * and case-sensitively, so "Log_IPSec_Encr_Keys" and "LOG_IPSEC_ENCR_KEYS" would be different
     * entries.
     */
    private HashMap<String, Validator> entries = new HashMap<String, Validator>(324);
    /**
     * Holds the shared registry; it stays null until the first getInstance call and is never reset
     * by the code here, so the same map serves every later caller while the class stays loaded.
     */
    private static ConfigRegistry instance;

    /**
     * Returns the existing registry if one was built, otherwise constructs it with the given
     * Context. Only the Context of the very first successful call matters; later callers may pass
     * any Context, or null, and get the same instance without that argument being touched.
     */
    public static ConfigRegistry getInstance(Context context){
        // Early return on the cached instance skips construction entirely, which also means the
        // string resource read at construction is never re-resolved, even if a later caller's
        // Context would give a different value.
        if (instance != null) {
            return instance;
        }
        // The field is assigned only after the constructor returns, so if construction throws, for
        // example because Context.getString cannot find the resource id, the field stays null and
        // the next call tries the whole build again.
        instance = new ConfigRegistry(context);
        return instance;
    }



    /**
     * Private so that getInstance is the only way to obtain a registry. Each line below adds one
     * key; because HashMap.put replaces any earlier value for the same key, a repeated key would
     * keep only the validator from its last put. The final argument of every validator constructor
     * is 9999 for most plain keys and a distinct small number for most configAcs_ keys. That value
     * is passed through unchanged here.
     */
    private ConfigRegistry(Context context) {

        // LongValidator entries pass Long.MIN_VALUE and Long.MAX_VALUE as their first two
        // arguments, the widest pair a long can hold, unlike the bounded Integer entries further
        // down.
        entries.put("ABSOLUTETIME_VERSIONVAL", new LongValidator(Long.MIN_VALUE, Long.MAX_VALUE, false, 9999));
        entries.put("ABSOLUTE_ACTIVATION_TOKEN_VALIDITY_TIMER", new LongValidator(Long.MIN_VALUE, Long.MAX_VALUE, false, 9999));
        entries.put("ABSOLUTE_TIME_CDEXPIRY", new LongValidator(Long.MIN_VALUE, Long.MAX_VALUE, false, 9999));
        entries.put("ACTIVATION_DATE", new LongValidator(Long.MIN_VALUE, Long.MAX_VALUE, false, 9999));
        // StringValidator entries in this block pass 0 and 1024 as their first two arguments. The
        // third argument is true for some keys, such as ACTIVATION_IMSI, CALL_STN_REMOTENUMBER and
        // the NOTIFICATION_ strings, and false for others, such as CALL_STN_NUMBER two lines
        // below.
        entries.put("ACTIVATION_IMSI", new StringValidator(0, 1024, true, 9999));
        // IntegerValidator entries with Integer.MIN_VALUE and Integer.MAX_VALUE as the first two
        // arguments put no narrower numbers into the validator. Compare
        // configAcs_HANDOUT_PACKET_LOSS_THRESHOLD, which passes 0 and 100.
        entries.put("ACTIVATION_MAX_GROUP_RECIPIENTS", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        // StringListValidator2 gets the same 0, 1024, false, 9999 shape as the string entries,
        // plus a matcher object. The config_ list keys further down use this validator without any
        // matcher.
        entries.put("ACTIVATION_PLMN_LIST", new StringListValidator2(0, 1024, false, 9999, new PostalCodeMatcher()));
        // BooleanValidator takes only the single trailing number, so a boolean key carries no
        // other settings in this table.
        entries.put("ACTIVATION_STATUS", new BooleanValidator(9999));
        entries.put("ACTIVE_REFRESH_TIMER", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("AOC_INITIAL_ACTIVATION_CONFIGPULL_STATUS", new BooleanValidator(9999));
        entries.put("CALL_DIRECTION", new BooleanValidator(9999));
        entries.put("CALL_DURATION", new LongValidator(Long.MIN_VALUE, Long.MAX_VALUE, false, 9999));
        entries.put("CALL_STN_NUMBER", new StringValidator(0, 1024, false, 9999));
        entries.put("CALL_STN_REMOTENUMBER", new StringValidator(0, 1024, true, 9999));
        entries.put("CAMERA_PERMISSION_REQ_FIRST_TIME", new BooleanValidator(9999));
        // StringMultiSelectListValidator receives the same array resource id twice, so both of its
        // array arguments refer to one resource.
        entries.put("CAMERA_RESOLUTION", new StringMultiSelectListValidator(R.array.CARRIER_SPECIFIC_SUPPORTED_RESOLUTION, R.array.CARRIER_SPECIFIC_SUPPORTED_RESOLUTION, false, 9999));
        entries.put("CHAT_SERVICE_CONFIG_PREFS", new BooleanValidator(9999));
        entries.put("CHAT_SERVICE_SETTINGS_PREFS", new BooleanValidator(9999));
        entries.put("CONFIG_PULL_ACCESS_ERROR", new BooleanValidator(9999));
        entries.put("CONFIG_PUSH_TEXT", new StringValidator(0, 1024, false, 9999));
        // StringListValidator takes two array resource ids. Here both are the _entries array.
        // Other keys, such as LOG_DESTINATION, pass an _entries array and a separate _entryValues
        // array, so a change to one resource affects only the argument that names it.
        entries.put("CURRENT_ACTIVATION_MODE", new StringListValidator(R.array.config_CURRENT_ACTIVATION_MODE_entries, R.array.config_CURRENT_ACTIVATION_MODE_entries, false, 9999));
        entries.put("DEACTIVATE_SC_VOLTE_COEXISTS", new BooleanValidator(9999));
        entries.put("DISABLE_CERT_CHECK", new BooleanValidator(9999));
        entries.put("DISABLE_CERT_CHECK_4MMS", new BooleanValidator(9999));
        entries.put("DISABLE_HOSTNAME_CHECK", new BooleanValidator(9999));
        entries.put("DISABLE_HOSTNAME_CHECK_4MMS", new BooleanValidator(9999));
        entries.put("DISCOVERY_AUTH_CONFIRMATION", new BooleanValidator(9999));
        entries.put("DISCOVERY_STATUS", new BooleanValidator(9999));
        entries.put("DISCOVER_ADDED_CONTACTS", new StringValidator(0, 1024, false, 9999));
        entries.put("DISCOVER_DELETED_CONTACTS", new StringValidator(0, 1024, false, 9999));
        entries.put("DISCOVER_MSISDN", new StringValidator(0, 1024, false, 9999));
        // IntegerListValidator takes a single array resource id. DL_AUDIO_GAIN and
        // configAcs_UL_AUDIO_GAIN both pass R.array.config_handset_audio_gain_entries, so editing
        // that array changes the validator input for both keys.
        entries.put("DL_AUDIO_GAIN", new IntegerListValidator(R.array.config_handset_audio_gain_entries, false, 9999));
        entries.put("ELLO_APP_VERSION", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("ELLO_APP_VERSION_NAME", new StringValidator(0, 1024, false, 9999));
        entries.put("ELLO_CALLING_3G_CONFIG_PREFS", new BooleanValidator(9999));
        entries.put("ELLO_CALLING_3G_ENGMENU_PREFS", new BooleanValidator(9999));
        entries.put("ELLO_CALLING_CONFIG_PREFS", new BooleanValidator(9999));
        entries.put("ELLO_CALLING_ENGMENU_PREFS", new BooleanValidator(9999));
        entries.put("ELLO_CALLING_HSPA_CONFIG_PREFS", new BooleanValidator(9999));
        entries.put("ELLO_CALLING_HSPA_ENGMENU_PREFS", new BooleanValidator(9999));
        entries.put("ELLO_CALLING_LTE_CONFIG_PREFS", new BooleanValidator(9999));
        entries.put("ELLO_CALLING_LTE_ENGMENU_PREFS", new BooleanValidator(9999));
        entries.put("ELLO_CALLING_SETTINGS_PREFS", new BooleanValidator(9999));
        entries.put("ELLO_CALLING_WIFI_CONFIG_PREFS", new BooleanValidator(9999));
        entries.put("ELLO_CALLING_WIFI_ENGMENU_PREFS", new BooleanValidator(9999));
        entries.put("EMAIL_LOG_DEFAULT_ADDRESS", new StringValidator(0, 1024, false, 9999));
        entries.put("ENGMENU_CALL_STN_NUMBER", new StringValidator(0, 1024, true, 9999));
        entries.put("EXPIRY_POPUP_DISPLAY_DATE", new StringValidator(0, 1024, false, 9999));
        entries.put("FLAG_TOKENEXPIRED", new BooleanValidator(9999));
        entries.put("FLAG_VERSION_VALIDITY", new BooleanValidator(9999));
        entries.put("GENERAL_AEC", new BooleanValidator(9999));
        entries.put("GENERAL_APPLICATION_INIT_DONE", new BooleanValidator(9999));
        entries.put("GENERAL_ECHO_TAIL", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("GENERAL_ENUM_DOMAIN", new StringValidator(0, 1024, false, 9999));
        entries.put("GENERAL_EVENT_UPDATED", new BooleanValidator(9999));
        entries.put("GENERAL_FULL_SCREEN_VIDEO", new BooleanValidator(9999));
        entries.put("GENERAL_NR", new BooleanValidator(9999));
        entries.put("GENERAL_USE_ECHO_TAIL_ADAPTIVE", new BooleanValidator(9999));
        entries.put("GENERAL_VAD", new BooleanValidator(9999));
        entries.put("GROUP_CHAT_SERVICE_CONFIG_PREFS", new BooleanValidator(9999));
        entries.put("GROUP_CHAT_SERVICE_SETTINGS_PREFS", new BooleanValidator(9999));
        entries.put("HANDOUT_NUM_OF_SAMPLES", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("HAS_USER_RESPONDED_FOR_DEFAULT_MESSAGING_APP_PREFS", new BooleanValidator(9999));
        entries.put("HO_AUTO_PREF", new BooleanValidator(9999));
        entries.put("HO_ROAMING_PREF", new BooleanValidator(9999));
        entries.put("HO_SENSITIVITY_LEVEL", new IntegerListValidator(R.array.user_HO_SENSITIVITY_LEVEL_entryValues, false, 9999));
        entries.put("IGNORE_AIRPLANE_MODE", new BooleanValidator(9999));
        entries.put("IMS_NETWORK_MWI_COMMAND", new StringListValidator(R.array.state_IMS_NETWORK_MWI_COMMAND_entries, R.array.state_IMS_NETWORK_MWI_COMMAND_entries, false, 9999));
        entries.put("IPSEC_PSKEY", new StringValidator(0, 1024, false, 9999));
        entries.put("ISVIDEOECALLNABLED", new BooleanValidator(9999));
        entries.put("IS_ALTERNATE_NUMBER_ENABLED", new BooleanValidator(9999));
        entries.put("IS_APP_BLACKLISTED", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("IS_HIDE_OTP", new BooleanValidator(9999));
        entries.put("LAUNCHED_FROM_WFC_FOR_PROMOSCREEN", new BooleanValidator(9999));
        entries.put("LOGSIZE", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("LOG_DESTINATION", new StringListValidator(R.array.config_LOG_DESTINATION_entries, R.array.config_LOG_DESTINATION_entryValues, false, 9999));
        entries.put("LOG_LEVEL_SETTINGS", new IntegerListValidator(R.array.config_LOG_LEVEL_SETTINGS_entryValues, false, 9999));
        entries.put("Log_IPSec_Encr_Keys", new BooleanValidator(9999));
        entries.put("MAX_BLOCKED_MESSAGES_SIZE", new IntegerListValidator(R.array.user_MAX_BLOCKED_MESSAGES_SIZE_entryValues, false, 9999));
        entries.put("MEDIA_AUDIO_CONSUMER_GAIN", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        // StringSetValidator follows the two-array shape of the list validators, with the same
        // _entries array passed in both positions.
        entries.put("MEDIA_CODECS", new StringSetValidator(R.array.config_MEDIA_CODECS_entries, R.array.config_MEDIA_CODECS_entries, false, 9999));
        // EnumValidator is given a fully qualified class name as a plain string, so the compiler
        // does not check that name here. Renaming or moving that class will not fail the build at
        // this line. The 0 in second position differs from configAcs_SECURITY_SRTP_MODE, which
        // passes an array id there.
        entries.put("MEDIA_PROFILE", new EnumValidator("org.fenvavia.tinyWRAP.tmedia_profile_t", 0, false, 9999));
        entries.put("MMFR_LOG_LEVEL_SETTINGS", new IntegerListValidator(R.array.config_MMFR_LOG_LEVEL_SETTINGS_entryValues, false, 9999));
        entries.put("MMS_AUTO_RETRIEVE_SETTING_STATE", new BooleanValidator(9999));
        entries.put("MMS_GROUP_MMS", new BooleanValidator(9999));
        entries.put("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE", new BooleanValidator(9999));
        entries.put("NATT_HACK_AOR", new BooleanValidator(9999));
        entries.put("NATT_HACK_AOR_TIMEOUT", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("NATT_STUN_DISCO", new BooleanValidator(9999));
        entries.put("NATT_STUN_PORT", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("NATT_STUN_SERVER", new StringValidator(0, 1024, false, 9999));
        entries.put("NATT_USE_ICE", new BooleanValidator(9999));
        entries.put("NATT_USE_STUN", new BooleanValidator(9999));
        entries.put("NETWORK_IP_VERSION", new StringListValidator(R.array.config_NETWORK_IP_VERSION_entries, R.array.config_NETWORK_IP_VERSION_entryValues, false, 9999));
        entries.put("NETWORK_PCSCF_DISCOVERY", new StringListValidator(R.array.config_NETWORK_PCSCF_DISCOVERY_entries, R.array.config_NETWORK_PCSCF_DISCOVERY_entries, false, 9999));
        entries.put("NETWORK_PING_TIMER", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("NETWORK_PONG_TIMER", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("NETWORK_QOS_UPDATE_TIMEOUT", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("NETWORK_REGISTRATION_TIMEOUT", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("NETWORK_RESPONSE_ROUTING", new StringListValidator(R.array.config_NETWORK_RESPONSE_ROUTING_entries, R.array.config_NETWORK_RESPONSE_ROUTING_entryValues, false, 9999));
        entries.put("NETWORK_SOC_TIMER", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("NETWORK_USE_EARLY_IMS", new BooleanValidator(9999));
        entries.put("NETWORK_USE_KEEPALIVE", new BooleanValidator(9999));
        entries.put("NETWORK_USE_PRECONDITION", new BooleanValidator(9999));
        entries.put("NETWORK_USE_SECAGREE_TLS", new BooleanValidator(9999));
        entries.put("NETWORK_USE_SIGCOMP", new BooleanValidator(9999));
        entries.put("NOTIFICATION_DISPLAY_NAME", new StringValidator(0, 1024, true, 9999));
        entries.put("NOTIFICATION_MULTIPLE_CONTACT", new BooleanValidator(9999));
        entries.put("NOTIFICATION_NUMBER", new StringValidator(0, 1024, true, 9999));
        entries.put("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", new BooleanValidator(9999));
        entries.put("NOTIFICATION_SETTINGS_RINGTONE", new StringValidator(0, 1024, true, 9999));
        entries.put("NOTIFICATION_SETTINGS_VIBRATE", new IntegerListValidator(R.array.user_NOTIFICATION_SETTINGS_VIBRATE_entryValues, false, 9999));
        entries.put("NOTIFICATION_SETTING_STATE", new BooleanValidator(9999));
        entries.put("NOTIFICATION_SNIPPET", new StringValidator(0, 1024, true, 9999));
        entries.put("NOTIFICATION_TIME_STAMP", new LongValidator(Long.MIN_VALUE, Long.MAX_VALUE, false, 9999));
        entries.put("NOTIFICATION_TOTAL_EVENTS", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("OPERATOR_ID", new StringValidator(0, 1024, false, 9999));
        entries.put("PAI_DISPLAY", new BooleanValidator(9999));
        entries.put("PAI_DISPLAY_IMPU", new BooleanValidator(9999));
        entries.put("PANI_VALIDITY_TIMER", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("PLMN_CODE", new StringValidator(0, 1024, true, 9999));
        entries.put("PREFERRED_ACTIVATION_MODE", new StringListValidator(R.array.config_PREFERRED_ACTIVATION_MODE_entries, R.array.config_PREFERRED_ACTIVATION_MODE_entryValues, false, 9999));
        entries.put("PREF_SELECTED_WALLPAPER", new StringValidator(0, 1024, false, 9999));
        entries.put("PROVISIONING_MODE", new StringListValidator(R.array.config_PROVISIONING_MODE_entries, R.array.config_PROVISIONING_MODE_entryValues, false, 9999));
        entries.put("QOS_PRECOND_BANDWIDTH_LEVEL", new IntegerListValidator(R.array.config_QOS_PRECOND_BANDWIDTH_LEVEL_entryValues, false, 9999));
        // QOS_PRECOND_STRENGTH, QOS_PRECOND_TYPE and QOS_PREF_VIDEO_SIZE each name their own class
        // string with the same trailing 0, false, 9999 arguments as MEDIA_PROFILE.
        entries.put("QOS_PRECOND_STRENGTH", new EnumValidator("org.fenvavia.tinyWRAP.tmedia_qos_strength_t", 0, false, 9999));
        entries.put("QOS_PRECOND_TYPE", new EnumValidator("org.fenvavia.tinyWRAP.tmedia_qos_stype_t", 0, false, 9999));
        entries.put("QOS_PREF_VIDEO_SIZE", new EnumValidator("org.fenvavia.tinyWRAP.tmedia_pref_video_size_t", 0, false, 9999));
        entries.put("QOS_REFRESHER", new StringValidator(0, 1024, false, 9999));
        entries.put("QOS_SIP_CALLS_TIMEOUT", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("QOS_USE_SESSION_TIMERS", new BooleanValidator(9999));
        entries.put("RCS_SMSC", new StringValidator(0, 1024, false, 9999));
        entries.put("RCS_USE_MWI", new BooleanValidator(9999));
        entries.put("RCS_USE_PRESENCE", new BooleanValidator(9999));
        entries.put("REGISTERED_CURRENT_URI", new StringValidator(0, 1024, true, 9999));
        entries.put("REGISTER_OVER_CELLUALR", new BooleanValidator(9999));
        entries.put("REGISTRATION_STATUS", new BooleanValidator(9999));
        entries.put("RemoteTestInProgress", new BooleanValidator(9999));
        entries.put("SBCCert_PATH", new StringValidator(0, 1024, false, 9999));
        entries.put("SECURITY_IMSAKA_AMF", new StringValidator(0, 1024, false, 9999));
        entries.put("SECURITY_IMSAKA_OPID", new StringValidator(0, 1024, false, 9999));
        entries.put("SECURITY_IPSEC_CA_FILE_NAME", new StringValidator(0, 1024, false, 9999));
        entries.put("SECURITY_IPSEC_TLS_CLIENT_CA_FILE_NAME", new StringValidator(0, 1024, false, 9999));
        entries.put("SECURITY_IPSEC_TLS_PV_KEY_FILE_NAME", new StringValidator(0, 1024, false, 9999));
        entries.put("SECURITY_TLS_CA_FILE_NAME", new StringValidator(0, 1024, false, 9999));
        entries.put("SECURITY_TLS_PRIVKEY_FILE_PATH", new StringValidator(0, 1024, false, 9999));
        entries.put("SECURITY_TLS_PUBKEY_FILE_PATH", new StringValidator(0, 1024, false, 9999));
        entries.put("SECURITY_TLS_VERIFY_CERTS", new BooleanValidator(9999));
        entries.put("SERVICE_DISCOVERY_CONFIG_PREFS", new BooleanValidator(9999));
        entries.put("SETTINGS_SORT_LIST", new IntegerListValidator(R.array.user_SETTINGS_SORT_LIST_entryValues, false, 9999));
        entries.put("SETTINGS_VIEW_CONTACT_NAME_AS", new IntegerListValidator(R.array.user_SETTINGS_VIEW_CONTACT_NAME_AS_entryValues, false, 9999));
        entries.put("SMART_CHAT_DB_PULL_PATH", new StringValidator(0, 1024, false, 9999));
        entries.put("SONUS_SBC", new BooleanValidator(9999));
        entries.put("STAGE1_COMPLETE_URL", new StringValidator(0, 1024, false, 9999));
        entries.put("SUPPORTED_HO_TYPE", new IntegerListValidator(R.array.config_SUPPORTED_HO_TYPE_entryValues, false, 9999));
        entries.put("SeGWCert_PATH", new StringValidator(0, 1024, false, 9999));
        entries.put("UPLOADED_DEVICEINFO_BIF", new BooleanValidator(9999));
        entries.put("UPLOADED_DEVICEINFO_DSOC", new BooleanValidator(9999));
        entries.put("UPLOADED_DEVICEINFO_MSDB", new BooleanValidator(9999));
        entries.put("UPLOADED_DEVICEINFO_NS", new BooleanValidator(9999));
        entries.put("UPLOADED_DEVICEINFO_RM", new BooleanValidator(9999));
        entries.put("USER_CONF_DEFAULT_SMS_SETTING_PREFS", new BooleanValidator(9999));
        entries.put("USER_PART_PAI", new StringValidator(0, 1024, true, 9999));
        entries.put("UseSecurityHeaders", new BooleanValidator(9999));
        entries.put("VERSION_CODE", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("VOICE_OVER_DC", new BooleanValidator(9999));
        entries.put("VOICE_OVER_DC_ROAMING", new BooleanValidator(9999));
        entries.put("WIFI_CALLING_3G_CONFIG_PREFS", new BooleanValidator(9999));
        entries.put("WIFI_CALLING_3G_ENGMENU_PREFS", new BooleanValidator(9999));
        entries.put("WIFI_CALLING_CONFIG_PREFS", new BooleanValidator(9999));
        entries.put("WIFI_CALLING_ENGMENU_PREFS", new BooleanValidator(9999));
        entries.put("WIFI_CALLING_HSPA_CONFIG_PREFS", new BooleanValidator(9999));
        entries.put("WIFI_CALLING_HSPA_ENGMENU_PREFS", new BooleanValidator(9999));
        entries.put("WIFI_CALLING_LTE_CONFIG_PREFS", new BooleanValidator(9999));
        entries.put("WIFI_CALLING_LTE_ENGMENU_PREFS", new BooleanValidator(9999));
        entries.put("WIFI_CALLING_SETTINGS_PREFS", new BooleanValidator(9999));
        entries.put("WIFI_CALLING_SHOW_TOGGLE_PREFS", new BooleanValidator(9999));
        entries.put("WIFI_CALLING_WIFI_CONFIG_PREFS", new BooleanValidator(9999));
        entries.put("WIFI_CALLING_WIFI_ENGMENU_PREFS", new BooleanValidator(9999));
        entries.put("WIFI_SMS_ENGMENU_PREFS", new BooleanValidator(9999));
        entries.put("WIFI_SMS_SETTINGS_PREFS", new BooleanValidator(9999));
        entries.put("XCAP_ENABLED", new BooleanValidator(9999));
        entries.put("_has_set_default_values", new BooleanValidator(9999));
        entries.put("ask_to_enable", new BooleanValidator(9999));
        // From here the configAcs_ keys begin. Many of them pass a trailing number other than
        // 9999, written in hex; for example 0x20 here is 32 and 0x2d on the next line is 45.
        // Several keys still keep 9999, such as configAcs_ACTIVATION_SECONDARY_IMSI and
        // configAcs_NETWORK_CELL_ID.
        entries.put("configAcs_ACCESS_TYPE", new StringValidator(0, 1024, true, 0x20));
        // Extra trailing arguments after the four usual ones attach matcher or validator objects
        // to a StringValidator. This key has one; configAcs_NETWORK_PCSCF_HOST and configAcs_STI
        // have three each.
        entries.put("configAcs_ACTIVATION_EXPIRY", new StringValidator(0, 1024, true, 0x2d, new ExpiryValidator()));
        entries.put("configAcs_ACTIVATION_SECONDARY_IMSI", new StringValidator(0, 1024, true, 9999));
        // Unlike the 0 and 1024 used by most strings, this key passes 12 and 24 as its first two
        // arguments. It is the only StringValidator in the table with that pair.
        entries.put("configAcs_ACTIVATION_TOKEN", new StringValidator(12, 24, true, 9999));
        entries.put("configAcs_ACTIVATION_TOKEN_VALIDITY_TIMER", new LongValidator(Long.MIN_VALUE, Long.MAX_VALUE, false, 9999));
        entries.put("configAcs_ACTIVATION_VALIDITY", new StringValidator(0, 1024, true, 9999));
        entries.put("configAcs_ACTIVATION_VERSION", new StringValidator(0, 1024, false, 9999));
        entries.put("configAcs_ACTIVATION_VERSION_VALIDITY_TIMER", new LongValidator(Long.MIN_VALUE, Long.MAX_VALUE, false, 9999));
        // The StringListValidator entries for audio mode, EAP method and the ESP and IKE algorithm
        // keys each pass their own configAcs_ _entries array twice, each with a distinct trailing
        // number.
        entries.put("configAcs_AUDIO_MODE", new StringListValidator(R.array.configAcs_AUDIO_MODE_entries, R.array.configAcs_AUDIO_MODE_entries, false, 0x4a));
        entries.put("configAcs_CALL_WAITING_TIME", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 0x1e));
        entries.put("configAcs_CHAT_SERVICE_ENGMENU_PREFS", new BooleanValidator(0x12));
        entries.put("configAcs_CS_FALLBACK", new BooleanValidator(0x57));
        entries.put("configAcs_DISCOVERY_URL", new StringValidator(0, 1024, true, 9999, new UrlValidator()));
        entries.put("configAcs_DISCOVER_PASSWORD", new StringValidator(0, 1024, false, 9999, new DisplayNameMatcher()));
        entries.put("configAcs_DSCP_VALUE", new BooleanValidator(9999));
        entries.put("configAcs_EAPMethod", new StringListValidator(R.array.configAcs_EAPMethod_entries, R.array.configAcs_EAPMethod_entries, false, 0x40));
        // 0x40 is 64, so this key passes 0 and 64 where most strings pass 0 and 1024. It also
        // carries the same DisplayNameMatcher type used by the DISCOVER_PASSWORD,
        // IDENTITY_PASSWORD and WIFI_MMS_PWD keys.
        entries.put("configAcs_EAPPwd", new StringValidator(0, 0x40, false, 0x41, new DisplayNameMatcher()));
        entries.put("configAcs_ELLO_CALLING_SERVICE", new StringValidator(0, 1024, false, 0x14));
        entries.put("configAcs_ESPEncryptionAlgorithm", new StringListValidator(R.array.configAcs_ESPEncryptionAlgorithm_entries, R.array.configAcs_ESPEncryptionAlgorithm_entries, false, 0x46));
        entries.put("configAcs_ESPIntegrityAlgorithm", new StringListValidator(R.array.configAcs_ESPIntegrityAlgorithm_entries, R.array.configAcs_ESPIntegrityAlgorithm_entries, false, 0x47));
        // 0x15180 is 86400 in decimal, so the first two arguments are 0 and 86400.
        // configAcs_IKELifeTime passes the same pair with a different trailing number, 0x4c (76)
        // instead of 0x4d (77).
        entries.put("configAcs_ESPLifeTime", new IntegerValidator(0x0, 0x15180, false, 0x4d));
        entries.put("configAcs_GROUP_CHAT_SERVICE_ENGMENU_PREFS", new BooleanValidator(0x13));
        // FloatValidator is the only float-based validator in the table and passes 0f and 1000f as
        // float literals.
        entries.put("configAcs_HANDOUT_JITTER_THRESHOLD", new FloatValidator(0f, 1000f, false, 0x38));
        // 0x64 is 100, so the pair passed here is 0 and 100.
        entries.put("configAcs_HANDOUT_PACKET_LOSS_THRESHOLD", new IntegerValidator(0x0, 0x64, false, 0x37));
        entries.put("configAcs_HANDOUT_STATUS", new IntegerListValidator(R.array.configAcs_HANDOUT_STATUS_entryValues, false, 0x32));
        entries.put("configAcs_HO_ROAMING_AUTH_VAL", new IntegerListValidator(R.array.configAcs_HO_ROAMING_AUTH_VAL_entryValues, false, 0x34));
        // This is the only key not written as a literal. It is read with context.getString from
        // the R class under com.ixvolia.ello, not the imported R used for the array ids. If that
        // resource held the same text as a literal key, whichever put runs last would decide the
        // validator for that key.
        entries.put(context.getString(com.ixvolia.ello.R.string.configAcs_IDENTITY_DISPLAY_NAME_key), new StringValidator(0, 1024, false, 0x09));
        // The pair 0x6 and 0x40 is 6 and 64, alongside an ImpiValidator. The next line passes 0xa
        // and 0x40, that is 10 and 64, with a SipUriMatcher.
        entries.put("configAcs_IDENTITY_IMPI", new StringValidator(0x6, 0x40, false, 9999, new ImpiValidator()));
        entries.put("configAcs_IDENTITY_IMPU", new StringValidator(0xa, 0x40, false, 9999, new SipUriMatcher()));
        entries.put("configAcs_IDENTITY_PASSWORD", new StringValidator(0, 1024, false, 0x0a, new DisplayNameMatcher()));
        // 0x12c is 300, so the first two arguments are 0 and 300.
        entries.put("configAcs_IDLE_DPD", new IntegerValidator(0x0, 0x12c, false, 0x4b));
        entries.put("configAcs_IKEDiffieHellmanGroup", new IntegerListValidator(R.array.configAcs_IKEDiffieHellmanGroup_entries, false, 0x45));
        entries.put("configAcs_IKEEncryptionAlgorithm", new StringListValidator(R.array.configAcs_IKEEncryptionAlgorithm_entries, R.array.configAcs_IKEEncryptionAlgorithm_entries, false, 0x42));
        entries.put("configAcs_IKEIntegrityAlgorithm", new StringListValidator(R.array.configAcs_IKEIntegrityAlgorithm_entries, R.array.configAcs_IKEIntegrityAlgorithm_entries, false, 0x43));
        entries.put("configAcs_IKELifeTime", new IntegerValidator(0x0, 0x15180, false, 0x4c));
        entries.put("configAcs_IKEPseudorandomFunction", new StringListValidator(R.array.configAcs_IKEPseudorandomFunction_entries, R.array.configAcs_IKEPseudorandomFunction_entries, false, 0x44));
        entries.put("configAcs_IMS_AUTH_TYPE", new StringValidator(0, 1024, true, 7));
        entries.put("configAcs_IMS_CONFERENCE_MAX_USERS", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 0x2a));
        entries.put("configAcs_IPSEC_FQDN", new StringValidator(0, 1024, false, 0x48));
        entries.put("configAcs_IPSEC_IDi", new StringValidator(0, 0x40, true, 78));
        entries.put("configAcs_IPSEC_IDr", new StringValidator(0, 0x40, true, 79));
        entries.put("configAcs_LOCATION_INFO_AUTH", new BooleanValidator(0x2c));
        entries.put("configAcs_MMICOMMAND_ROUTING", new IntegerListValidator(R.array.configAcs_MMICOMMAND_ROUTING_entryValues, false, 0x3a));
        entries.put("configAcs_MMICOMMAND_ROVEOUT_TIME", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 0x3b));
        entries.put("configAcs_MMSC_URL_CONFIG_SETTINGS", new StringValidator(0, 1024, true, 0x2e, new UrlValidator()));
        // The values 0 and 10000 are written in decimal here, while the neighbouring bounded
        // integers use hex.
        entries.put("configAcs_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS", new IntegerValidator(0, 10000, false, 0x31));
        entries.put("configAcs_MMS_PORT_CONFIG_SETTINGS", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 0x30));
        entries.put("configAcs_MMS_PROXY_CONFIG_SETTINGS", new StringValidator(0, 1024, true, 0x2f));
        entries.put("configAcs_NETWORK_CELL_ID", new StringValidator(0, 1024, false, 9999));
        entries.put("configAcs_NETWORK_HYSTERESIS_TIMER", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 0x24));
        entries.put("configAcs_NETWORK_NAME", new StringValidator(0, 0x20, true, 0x18));
        // This key passes 0x7 and 0x40 (7 and 64) and three validator objects, for host, port and
        // address. No order of use or combination can be read from this line alone.
        entries.put("configAcs_NETWORK_PCSCF_HOST", new StringValidator(0x7, 0x40, false, 9999, new PcscfHostValidator(), new PcscfPortValidator(), new PcscfAddressValidator()));
        entries.put("configAcs_NETWORK_PCSCF_PORT", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 0x0b));
        entries.put("configAcs_NETWORK_REALM", new StringValidator(0, 1024, false, 0x08));
        entries.put("configAcs_NETWORK_TLS_PORT", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 0x0e));
        entries.put("configAcs_NETWORK_TRANSPORT", new StringListValidator(R.array.configAcs_NETWORK_TRANSPORT_entries, R.array.configAcs_NETWORK_TRANSPORT_entries, false, 0x0c));
        entries.put("configAcs_PULL_BACK_SERVICE", new BooleanValidator(0x21));
        entries.put("configAcs_RCS_CONF_FACT", new StringValidator(0, 1024, false, 0x15, new SipUriMatcher()));
        entries.put("configAcs_ROVEOUT_SMS_ADDRESS", new StringValidator(0, 1024, true, 0x28));
        // 0x23 and 0x2d give 35 and 45, the only bounded integer pair here with a lower bound
        // above zero.
        entries.put("configAcs_RP_ACK_TIMER_CONFIG_PREFS", new IntegerValidator(0x23, 0x2d, false, 0x1d));
        // 0x38 is 56, so the pair is 0 and 56. configAcs_SIPSignallingDSCP passes the same pair
        // with trailing number 0x3e instead of 0x3f.
        entries.put("configAcs_RTPMediaDSCP", new IntegerValidator(0x0, 0x38, false, 0x3f));
        entries.put("configAcs_SBCCert_URL", new StringValidator(0, 0x40, true, 0x3c, new UrlValidator()));
        // Unlike the other EnumValidator entries, the second argument here is an array resource id
        // rather than 0, next to a class name given as a string.
        entries.put("configAcs_SECURITY_SRTP_MODE", new EnumValidator("org.fenvavia.tinyWRAP.tmedia_srtp_mode_t", R.array.configAcs_SECURITY_SRTP_MODE_entries, false, 0x0d));
        entries.put("configAcs_SERVICE_DISCOVERY_ENGMENU_PREFS", new BooleanValidator(0x19));
        entries.put("configAcs_SIPSignallingDSCP", new IntegerValidator(0x0, 0x38, false, 0x3e));
        entries.put("configAcs_SMS_OVER_DC", new BooleanValidator(9999));
        entries.put("configAcs_SMS_SC_URI_CONFIG_PREFS", new StringValidator(0, 1024, false, 0x1c));
        entries.put("configAcs_SMS_SEGMENT_SIZE", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        // This string key carries three objects: a SipUriMatcher plus StiValidator and
        // StiDigitsValidator. Its first two arguments are 0 and 64.
        entries.put("configAcs_STI", new StringValidator(0, 0x40, false, 0x56, new SipUriMatcher(), new StiValidator(), new StiDigitsValidator()));
        // configAcs_MMICOMMAND_ROUTING, configAcs_SUPPSERVCOMMAND_ROUTING and
        // configAcs_USSDCOMMAND_ROUTING all pass R.array.configAcs_MMICOMMAND_ROUTING_entryValues
        // and the same trailing 0x3a, so their validators are built from identical arguments.
        entries.put("configAcs_SUPPSERVCOMMAND_ROUTING", new IntegerListValidator(R.array.configAcs_MMICOMMAND_ROUTING_entryValues, false, 0x3a));
        entries.put("configAcs_SeGWCert_URL", new StringValidator(0, 0x40, true, 0x3d, new UrlValidator()));
        // The pair -200 and 0 is the only bounded integer range here with a negative lower end.
        // Apart from the full-range entries, every other bounded pair starts at zero or above.
        entries.put("configAcs_THRESHOLD_HANDOUT_WIFI_RSSI", new IntegerValidator(-200, 0x0, false, 0x33));
        entries.put("configAcs_THRESHOLD_ROVEIN_CELLULAR_ENGMENU", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 0x27));
        entries.put("configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 0x25));
        entries.put("configAcs_THRESHOLD_ROVEOUT_CONFIG_SETTINGS", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 0x26));
        entries.put("configAcs_UL_AUDIO_GAIN", new IntegerListValidator(R.array.config_handset_audio_gain_entries, false, 0x49));
        entries.put("configAcs_USSDCOMMAND_ROUTING", new IntegerListValidator(R.array.configAcs_MMICOMMAND_ROUTING_entryValues, false, 0x3a));
        entries.put("configAcs_VOICE_MAIL_NUMBER", new StringValidator(0, 1024, true, 0x58));
        entries.put("configAcs_WIFI_CALLING_CONFERENCE_FACT_URI", new StringValidator(0, 1024, false, 0x29));
        // 0x1 and 0x20 give 1 and 32, so this is one of the few string keys with a non-zero first
        // argument, along with configAcs_ACTIVATION_TOKEN, configAcs_IDENTITY_IMPI,
        // configAcs_IDENTITY_IMPU and configAcs_NETWORK_PCSCF_HOST.
        entries.put("configAcs_WIFI_CALLING_SERVICE", new StringValidator(0x1, 0x20, false, 0x16));
        entries.put("configAcs_WIFI_MMS_AUTH", new BooleanValidator(9999));
        // 0xffff is 65535, so the pair is 0 and 65535.
        entries.put("configAcs_WIFI_MMS_PORT", new IntegerValidator(0x0, 0xffff, false, 0x53));
        // This is the only StringListValidator in the table that passes true as its third
        // argument. Its trailing number, 0x52, is also used by configAcs_WIFI_MMS_PROXY on the
        // next line.
        entries.put("configAcs_WIFI_MMS_PROTO", new StringListValidator(R.array.configAcs_WIFI_MMS_PROTO_entries, R.array.configAcs_WIFI_MMS_PROTO_entries, true, 0x52));
        entries.put("configAcs_WIFI_MMS_PROXY", new StringValidator(0, 1024, true, 0x52));
        entries.put("configAcs_WIFI_MMS_PWD", new StringValidator(0, 0x40, true, 0x55, new DisplayNameMatcher()));
        entries.put("configAcs_WIFI_MMS_URL", new StringValidator(0, 1024, true, 0x51));
        entries.put("configAcs_WIFI_MMS_USERNAME", new StringValidator(0, 1024, true, 0x54));
        entries.put("configAcs_WIFI_SMS_CONFIG_PREFS", new BooleanValidator(0x1a));
        // The config_ block that begins here passes 9999 as the trailing number on every entry,
        // whatever the validator type.
        entries.put("config_ADD_COUNTRY_CODE_TO_PANI", new BooleanValidator(9999));
        entries.put("config_ALARM_TIMER_HO", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("config_ALLOW_ACTIVATION_IF_NO_CELLULAR_SERVICE", new BooleanValidator(9999));
        entries.put("config_CARRIER_NAME", new StringValidator(0, 1024, false, 9999));
        entries.put("config_CELLULAR_PREFERRED_CONTROL", new BooleanValidator(9999));
        entries.put("config_CELLULAR_PREFERRED_ROAMING", new BooleanValidator(9999));
        entries.put("config_CONSTANT_COUNTRY_CODE", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        // The pair 0 and 0x2 is 0 and 2, the smallest pair given to any StringValidator here.
        entries.put("config_COUNTRYCODE", new StringValidator(0, 0x2, false, 9999));
        entries.put("config_EapOnlyMode", new BooleanValidator(9999));
        entries.put("config_IR92_3WC", new BooleanValidator(9999));
        entries.put("config_MAX_AUTHENTICATION_FAILURE", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("config_MAX_DNS_ACS_IPADDRESS", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("config_MAX_DNS_ENTRIES", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("config_MAX_SIP_FAILURE_RECONFIG", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("config_MAX_TIMER_SIP_RECONFIG", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("config_MT_SMS_FORMAT_ELLO", new StringValidator(0, 1024, false, 9999));
        entries.put("config_MmsMsisdnHeaderName", new StringValidator(0, 1024, false, 9999));
        entries.put("config_MoUdhSupport", new BooleanValidator(9999));
        entries.put("config_PCSCF_CONN_TIMEOUT", new IntegerValidator(Integer.MIN_VALUE, Integer.MAX_VALUE, false, 9999));
        entries.put("config_PLANI_OSB_NAME", new StringValidator(0, 1024, false, 9999));
        entries.put("config_SIP_INSTANCE_ALLOW_UUID", new BooleanValidator(9999));
        // config_SIP_INSTANCE_TYPE follows the same-array-twice pattern with
        // R.array.config_SipInstanceType_entries.
        entries.put("config_SIP_INSTANCE_TYPE", new StringListValidator(R.array.config_SipInstanceType_entries, R.array.config_SipInstanceType_entries, false, 9999));
        entries.put("config_USE_AVPF_IN_SDP", new BooleanValidator(9999));
        entries.put("config_USSD_LANG", new StringValidator(0, 1024, false, 9999));
        entries.put("config_bGeoLocationSupported", new BooleanValidator(9999));
        entries.put("config_bIsEMCallOverWiFiSupported", new BooleanValidator(9999));
        entries.put("config_bOfferAllCodecsOnOfferlessReInvite", new BooleanValidator(9999));
        entries.put("config_bReactivateOnUpgrade", new BooleanValidator(9999));
        // config_dns_acs_qtype, config_dns_ipsec_qtype and config_dns_qtype all pass
        // R.array.config_dns_qtype_entries, so their validators are built from one shared array
        // resource.
        entries.put("config_dns_acs_qtype", new IntegerListValidator(R.array.config_dns_qtype_entries, false, 9999));
        entries.put("config_dns_ipsec_qtype", new IntegerListValidator(R.array.config_dns_qtype_entries, false, 9999));
        entries.put("config_dns_qtype", new IntegerListValidator(R.array.config_dns_qtype_entries, false, 9999));
        // StringListValidator2 here and for config_localService_list and the two sgw_pgw range
        // keys is built without any matcher, unlike ACTIVATION_PLMN_LIST.
        entries.put("config_emergencyNumber_list", new StringListValidator2(0, 1024, false, 9999));
        entries.put("config_isBeepToneDisabled", new BooleanValidator(9999));
        entries.put("config_isDeRegOnCsCallInScfMode", new BooleanValidator(9999));
        entries.put("config_isEnabledVoDCControlMenu", new BooleanValidator(9999));
        entries.put("config_isEnabledWifiSettingInfoBanner", new BooleanValidator(9999));
        entries.put("config_isEricPropHdrSupported", new BooleanValidator(9999));
        entries.put("config_isMessagingSupported", new BooleanValidator(9999));
        entries.put("config_isPaniRequiredOverMessaging", new BooleanValidator(9999));
        entries.put("config_isShowOtpPopUp", new BooleanValidator(9999));
        entries.put("config_isWiFiCallingNetworkSupported", new BooleanValidator(9999));
        entries.put("config_localService_list", new StringListValidator2(0, 1024, false, 9999));
        entries.put("config_nativeImsClientDetection", new BooleanValidator(9999));
        entries.put("config_networkAssistedNativeClientDetection", new BooleanValidator(9999));
        entries.put("config_remove_Eap_Id_Prefix", new BooleanValidator(9999));
        entries.put("config_sgw_pgw_ipv4_addresses_ranges", new StringListValidator2(0, 1024, false, 9999));
        entries.put("config_sgw_pgw_ipv6_address_ranges", new StringListValidator2(0, 1024, false, 9999));
        entries.put("config_showReminderToMoveMessagingAppIcons", new BooleanValidator(9999));
        entries.put("config_showTutorial", new BooleanValidator(9999));
        entries.put("config_sip403NativeClientDetection", new BooleanValidator(9999));
        entries.put("config_sip403NativeClientDetectionPhrase", new StringValidator(0, 1024, false, 9999));
        entries.put("config_wlanIdPaniSupport", new BooleanValidator(9999));
        // This is the last put. After it the map is not written again by any code here, so its
        // contents are fixed once the constructor returns.
        entries.put("isEricSecurityHdrs", new BooleanValidator(9999));
    }

    /**
     * Looks up the validator for an exact key string. It returns null for any key not put in the
     * constructor, including a null identifier, since no null key is ever stored. Callers must
     * therefore handle a null result before using it.
     */
    public Validator getEntry(String identifier) {
        // HashMap.get gives the stored object itself, so every caller asking for the same key
        // receives the same Validator instance.
        return entries.get(identifier);
    }
}
