/*
 * Decides whether the app's features are on, covering discovery, chat, Ello calling, wifi calling,
 * wifi SMS and calling over cellular data. Each check combines boolean flags read through
 * Engine.initPlugins().getConfig().getBoolean, and every call pairs a key with a default taken
 * from NgnConfigKeys. Many checks require both an engineering-menu flag and a settings flag. The
 * calling checks also match per-network preferences against the current network type or subtype
 * from NetworkUtils, and the WiFi case further requires isCurrentWifiAPStatus to find the
 * connected SSID active through ProviderUtil. All members are static and the class has no fields,
 * so every call rereads the configuration and reflects it at that moment.
 */
package com.selnevan.ello.ui.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.ixvolia.ello.configuration.keys.PrefsConfig.WifiCalling.WifiCallingPrefs;
import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.provider.ProviderUtil;

/**
 * This class is utility class to get the configuration data when needed
 *
 * <p>It reads the engineering menu and settings preferences of each feature
 * and combines them to decide whether the feature is enabled.</p>
 */
public class FeaturesUtil {
    /**
     * Determines if discovery feature is supported in the current Situation
     *
     * @return true: service is supported , false: service is NOT supported
     */
    public static boolean isDiscoveryFeatureSupported() {
        AppLog.logDebug("SmartChat:FeaturesUtil", "Enter isDiscoveryFeatureSupported");

        // The result is this single flag; the second argument to getBoolean is the NgnConfigKeys
        // default for the key, as in every configuration read in this class.
        boolean discoveryEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("configAcs_SERVICE_DISCOVERY_ENGMENU_PREFS", NgnConfigKeys.serviceDiscoveryEngmenuPrefs);
        AppLog.logDebug("SmartChat:FeaturesUtil", "discoveryEngMenuPrefs : " + discoveryEngMenuPrefs);

        return discoveryEngMenuPrefs;
    }

    /**
     * Returns true for exactly one combination: chat and Ello calling both off in the engineering
     * menu, while wifi calling is on in both the engineering menu and settings. Example:
     * chat=false, elloCalling=false, wifiEng=true, wifiSettings=true gives true. Switching chat to
     * true with everything else unchanged gives false.
     */
    public static boolean isMMTelOnlyFeatureEnabled() {
        AppLog.logDebug("SmartChat:FeaturesUtil", "Enter isMMTelOnlyFeatureEnabled");

        boolean chatEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("configAcs_CHAT_SERVICE_ENGMENU_PREFS", NgnConfigKeys.chatServiceEngmenuPrefs);
        // Chat and Ello calling must both read false for the result to be true, which is the
        // opposite sense from the wifi calling flags below.
        boolean elloCallingEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("ELLO_CALLING_ENGMENU_PREFS", NgnConfigKeys.elloCallingEngmenuPrefs);

        boolean wifiCallingEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_ENGMENU_PREFS",NgnConfigKeys.wifiCallingEngmenuPrefs);
        boolean wifiCallingSettingsPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_SETTINGS_PREFS",NgnConfigKeys.wifiCallingSettingsPrefs);

        if (!chatEngMenuPrefs && !elloCallingEngMenuPrefs && wifiCallingEngMenuPrefs
                && wifiCallingSettingsPrefs) {
            return true;
        }
        return false;
    }

    /**
     * Determines if wifi sms feature is supported in the current Situation
     *
     * @return true: service is supported , false: service is NOT supported
     */
    public static boolean isWiFiSMSEnabled(Context context) {
        AppLog.logDebug("SmartChat:FeaturesUtil", "Enter isWiFiSMSEnabled");

        // isEnable starts true and is cleared only in the else branch below, so the method returns
        // wifiSMSEngMenuPrefs && wifiFromSettingPrefs.
        boolean isEnable = true;
        boolean wifiSMSEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_SMS_ENGMENU_PREFS", NgnConfigKeys.wifiSmsEngmenuPrefs);
        boolean wifiFromSettingPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_SMS_SETTINGS_PREFS", NgnConfigKeys.wifiSmsSettingsPrefs);

        // When the pull-back service flag is on, the settings value is overridden to true, so the
        // result then depends only on the engineering-menu flag. Example: settings=false,
        // pullBack=true, engMenu=true returns true; the same case with engMenu=false returns
        // false.
        if (Engine.initPlugins().getConfig().getBoolean("configAcs_PULL_BACK_SERVICE", NgnConfigKeys.pullBackService)) {
            wifiFromSettingPrefs = true;
        }

        // The two booleans are concatenated without a separator, so the log shows text such as
        // "truefalse", with the engineering-menu value first.
        AppLog.logTrace("SmartChat:FeaturesUtil", "wifiSMSEngMenuPrefs and wifiFromSettingPrefs : " + wifiSMSEngMenuPrefs
                + wifiFromSettingPrefs);

        if (wifiSMSEngMenuPrefs && wifiFromSettingPrefs) {
            AppLog.logDebug("SmartChat:FeaturesUtil", "wifiSMSEngMenuPrefs and wifiFromSettingPrefs return TRUE");
        } else {
            isEnable = false;
            AppLog.logDebug("SmartChat:FeaturesUtil", "wifiSMSEngMenuPrefs or wifiFromSettingPrefs return FALSE");
        }
        return isEnable;
    }

    /**
     * Determines if chat feature is supported in the current Situation
     *
     * @return true: service is supported , false: service is NOT supported
     */
    public static boolean isChatFeatureEnabled(Context context) {
        AppLog.logDebug("SmartChat:FeaturesUtil", "Enter isChatFeatureEnabled");

        boolean isEnable;
        boolean chatSettingsPrefs = Engine.initPlugins().getConfig().getBoolean("CHAT_SERVICE_SETTINGS_PREFS", NgnConfigKeys.chatServiceSettingsPrefs);
        boolean chatEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("configAcs_CHAT_SERVICE_ENGMENU_PREFS",
                NgnConfigKeys.chatServiceEngmenuPrefs);

        AppLog.logTrace("SmartChat:FeaturesUtil", "chatSettingsPrefs : " + chatSettingsPrefs + " chatEngMenuPrefs : " + chatEngMenuPrefs);
        // Both flags must be true. For example, settings on and engineering menu off gives false,
        // so switching chat on in settings has no effect while the engineering-menu flag is off.
        if (chatSettingsPrefs && chatEngMenuPrefs) {
            isEnable = true;
            AppLog.logDebug("SmartChat:FeaturesUtil", "isChatFeatureEnabled return TRUE");
        } else {
            isEnable = false;
            AppLog.logDebug("SmartChat:FeaturesUtil", "isChatFeatureEnabled return FALSE");
        }
        return isEnable;
    }

    /**
     * Determines if Ello Calling is supported on the current network
     *
     * @return true: service is supported , false: service is NOT supported
     */
    public static boolean isElloCallingFeatureEnabled(Context context) {
        AppLog.logDebug("SmartChat:FeaturesUtil", "Enter isElloCallingFeatureEnabled");
        // Every branch below assigns returnValue, so this initial true never reaches the return
        // unchanged.
        boolean returnValue = true;
        boolean elloCallingEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("ELLO_CALLING_ENGMENU_PREFS", NgnConfigKeys.elloCallingEngmenuPrefs);
        AppLog.logTrace("SmartChat:FeaturesUtil", "elloCallingEngMenuPrefs : " + elloCallingEngMenuPrefs);

        // This engineering-menu flag is the master gate. When it is false, none of the per-network
        // preferences are read and the method returns false.
        if (elloCallingEngMenuPrefs) {
            boolean elloCallingWiFiEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("ELLO_CALLING_WIFI_ENGMENU_PREFS", NgnConfigKeys.elloCallingWifiEngmenuPrefs);
            boolean elloCalling3GEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("ELLO_CALLING_3G_ENGMENU_PREFS", NgnConfigKeys.elloCalling3gEngmenuPrefs);
            boolean elloCallingHSPAEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("ELLO_CALLING_HSPA_ENGMENU_PREFS", NgnConfigKeys.elloCallingHspaEngmenuPrefs);
            boolean elloCallingLTEEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("ELLO_CALLING_LTE_ENGMENU_PREFS", NgnConfigKeys.elloCallingLteEngmenuPrefs);
            AppLog.logTrace("SmartChat:FeaturesUtil", "elloCallingWiFiEngMenuPrefs : " + elloCallingWiFiEngMenuPrefs
                    + " elloCalling3GEngMenuPrefs : " + elloCalling3GEngMenuPrefs
                    + " elloCallingHSPAEngMenuPrefs : " + elloCallingHSPAEngMenuPrefs
                    + " elloCallingLTEEngMenuPrefs : " + elloCallingLTEEngMenuPrefs);

            // The int code from NetworkUtils.getNetworkType is paired with the preferences as
            // follows: 1 with WiFi, 2 with 3G, 4 with HSPA and 3 with LTE. Any other code, or a
            // code whose paired preference is off, falls to the else branch and returns false.
            int rat = NetworkUtils.getNetworkType();

            if ((elloCallingWiFiEngMenuPrefs && rat == 1)
                    || (elloCalling3GEngMenuPrefs && rat == 2)
                    || (elloCallingHSPAEngMenuPrefs && (rat == 4))
                    || (elloCallingLTEEngMenuPrefs && (rat == 3))) {
                AppLog.logDebug("SmartChat:FeaturesUtil", "isElloCallingFeatureEnabled return TRUE");

                // Only the WiFi pairing needs the extra access-point check. For example, rat 3
                // with the LTE preference on returns true directly, while rat 1 with the WiFi
                // preference on returns true only if isCurrentWifiAPStatus finds the connected
                // SSID active.
                if (elloCallingWiFiEngMenuPrefs && rat == 1) {
                    if (isCurrentWifiAPStatus(context)) {
                        AppLog.logDebug("SmartChat:FeaturesUtil", "isElloCallingFeatureEnabled return TRUE");
                        returnValue = true;
                    } else {
                        AppLog.logDebug("SmartChat:FeaturesUtil", "isElloCallingFeatureEnabled return FALSE");
                        // Reached when the network matches the WiFi preference but the connected
                        // SSID is not marked active, or wifi is off or has no connection info.
                        returnValue = false;
                    }
                } else {
                    AppLog.logDebug("SmartChat:FeaturesUtil", "isElloCallingFeatureEnabled return TRUE");
                    returnValue = true;
                }
            } else {
                returnValue = false;
                AppLog.logDebug("SmartChat:FeaturesUtil", "isElloCallingFeatureEnabled return FALSE");
            }
        } else {
            returnValue = false;
            AppLog.logDebug("SmartChat:FeaturesUtil", "isElloCallingFeatureEnabled return FALSE");
        }
        return returnValue;
    }

    /**
     * Determines if wifi calling is enabled in both the settings and the engineering menu
     *
     * @return true: service is supported , false: service is NOT supported
     */
    public static boolean isWiFiCallingEnabled(Context context) {
        AppLog.logDebug("SmartChat:FeaturesUtil", "Enter isWiFiCallingEnabled");
        boolean returnValue;
        boolean wifiCallingSettingsMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfigKeys.wifiCallingSettingsPrefs);
        boolean wifiCallingEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_ENGMENU_PREFS",
                NgnConfigKeys.wifiCallingEngmenuPrefs);

        AppLog.logTrace("SmartChat:FeaturesUtil", "wifiCallingSettingsMenuPrefs : " + wifiCallingSettingsMenuPrefs
                + " wifiCallingEngMenuPrefs : " + wifiCallingEngMenuPrefs);

        // Only the two master flags are checked. No network type and no per-network preference is
        // consulted, unlike isWiFiCallingFeatureEnabled.
        if (wifiCallingSettingsMenuPrefs && wifiCallingEngMenuPrefs) {
            AppLog.logTrace("SmartChat:FeaturesUtil", "Both from settings and engmenu, wifi calling is  true: returning true");
            returnValue = true;
        } else {
            AppLog.logTrace("SmartChat:FeaturesUtil", "Any of the wifi calling in settings and engmenu is false. returning false. ");
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Determines if calling over cellular data is enabled
     *
     * @return true: service is supported , false: service is NOT supported
     */
    public static boolean isVoiceOverDataConnectionEnabled(Context context) {
        AppLog.logDebug("SmartChat:FeaturesUtil", "Enter isVoiceOverDataConncetionEnabled");
        // The logged value and the returned value come from two separate getBoolean calls, so they
        // are independent reads of VOICE_OVER_DC.
        AppLog.logDebug("SmartChat:FeaturesUtil",
                "Calling over cellular data is "
                + Engine.initPlugins().getConfig().getBoolean("VOICE_OVER_DC", NgnConfigKeys.voiceOverDc));
        return Engine.initPlugins().getConfig().getBoolean("VOICE_OVER_DC", NgnConfigKeys.voiceOverDc);
    }

    /**
     * Determines if calling over cellular data is enabled while roaming
     *
     * @return true: service is supported , false: service is NOT supported
     */
    public static boolean isVoiceOverDataConnectionEnabledWhileRoaming(Context context) {
        AppLog.logDebug("SmartChat:FeaturesUtil", "Enter isVoiceOverDataConncetionEnabledWhileRoaming");
        // Reads its own key, VOICE_OVER_DC_ROAMING, and does not consult VOICE_OVER_DC. A caller
        // wanting both conditions must call both methods.
        AppLog.logDebug(
                "SmartChat:FeaturesUtil",
                "Calling over cellular data while roaming is "
                        + Engine.initPlugins().getConfig()
                                .getBoolean("VOICE_OVER_DC_ROAMING", NgnConfigKeys.voiceOverDcRoaming));
        // As above, the returned value is a second read, separate from the one that was logged.
        return Engine.initPlugins().getConfig().getBoolean("VOICE_OVER_DC_ROAMING", NgnConfigKeys.voiceOverDcRoaming);
    }

    /**
     * Determines if IP calling is supported: wifi calling must be on in the engineering menu
     * and allowed on at least one cellular RAT.
     *
     * @return true: service is supported , false: service is NOT supported
     */
    public static boolean isIPCallingEnabled() {
        AppLog.logDebug("SmartChat:FeaturesUtil", "Enter isIPCallingEnabled");
        // Stays false unless the engineering-menu flag is on and at least one of the LTE, HSPA or
        // 3G preferences is on. Example: eng=true, LTE=false, HSPA=true, 3G=false returns true;
        // eng=false returns false without reading any per-network preference.
        boolean returnValue = false;
        boolean wifiCallingSettingsMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfigKeys.wifiCallingSettingsPrefs);
        boolean wifiCallingEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_ENGMENU_PREFS",
                NgnConfigKeys.wifiCallingEngmenuPrefs);
        AppLog.logTrace(
                "SmartChat:FeaturesUtil",
                "wifiCallingSettingsMenuPrefs : " + wifiCallingSettingsMenuPrefs
                        + " wifiCallingEngMenuPrefs : " + wifiCallingEngMenuPrefs);
        // The per-network preferences are read only inside this branch, so an engineering-menu
        // value of false short-circuits the rest of the method.
        if (wifiCallingEngMenuPrefs) {
            boolean wifiCallingWiFiEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS",
                    NgnConfigKeys.wifiCallingWifiEngmenuPref);
            boolean wifiCalling3GEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_3G_ENGMENU_PREFS",
                    NgnConfigKeys.wifiCalling3gEngmenuPrefs);
            boolean wifiCallingHSPAEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS",
                    NgnConfigKeys.wifiCallingHspaEngmenuPref);
            boolean wifiCallingLTEEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS",
                    NgnConfigKeys.wifiCallingLteEngmenuPrefs);
            AppLog.logTrace("SmartChat:FeaturesUtil", "wifiCallingWiFiEngMenuPrefs : " + wifiCallingWiFiEngMenuPrefs
                    + " wifiCalling3GEngMenuPrefs : " + wifiCalling3GEngMenuPrefs
                    + " wifiCallingHSPAEngMenuPrefs : " + wifiCallingHSPAEngMenuPrefs
                    + " wifiCallingLTEEngMenuPrefs : " + wifiCallingLTEEngMenuPrefs);
            if (wifiCallingLTEEngMenuPrefs
                    || wifiCallingHSPAEngMenuPrefs
                    || wifiCalling3GEngMenuPrefs) {
                returnValue = true;
            }
        }
        return returnValue;
    }

    /**
     * Determines if wifi calling over cellular is allowed on the active network subtype.
     *
     * @return true: if registering over cellular is allowed, wifi calling is on in settings and
     *         engineering menu and the active subtype is enabled, else false
     */

    public static boolean isWiFiCallingEnabledOverCellular() {
        AppLog.logDebug("SmartChat:FeaturesUtil", "Enter isWiFiCallingEnabledOverCellular");
        // Stays false unless every gate below passes, in order: register over cellular, a subtype
        // other than -1, both wifi calling master flags, and finally a subtype group whose
        // preference is on.
        boolean returnValue = false;
        boolean wifiCallingSettingsMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfigKeys.wifiCallingSettingsPrefs);
        boolean wifiCallingEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_ENGMENU_PREFS",
                NgnConfigKeys.wifiCallingEngmenuPrefs);
        AppLog.logTrace(
                "SmartChat:FeaturesUtil",
                "wifiCallingSettingsMenuPrefs : " + wifiCallingSettingsMenuPrefs
                + " wifiCallingEngMenuPrefs : " + wifiCallingEngMenuPrefs);

        // This flag is the first gate. When it reads false, the network subtype and the wifi
        // calling flags are never examined and the method returns false.
        if (Engine.initPlugins().getConfig().getBoolean("REGISTER_OVER_CELLUALR", NgnConfigKeys.registerOverCellular) == false) {
            AppLog.logTrace("SmartChat:FeaturesUtil", "Enter isWiFiCallingEnabledOverCellular returning false as registerOverCellular is false");
        } else {
            // The subtype is compared against TelephonyManager.NETWORK_TYPE_* constants below. A
            // value of -1 is treated as having no subtype and leaves the result false.
            int subNetType = NetworkUtils.getActiveNetworkSubtype();
            AppLog.logDebug("SmartChat:FeaturesUtil", "subNetType is " + subNetType);
            if (subNetType != -1) {
                // Both the settings flag and the engineering-menu flag are required before any
                // per-network preference is read.
                if (wifiCallingSettingsMenuPrefs && wifiCallingEngMenuPrefs) {
                    boolean wifiCallingWiFiEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS",
                            NgnConfigKeys.wifiCallingWifiEngmenuPref);
                    boolean wifiCalling3GEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_3G_ENGMENU_PREFS",
                            NgnConfigKeys.wifiCalling3gEngmenuPrefs);
                    boolean wifiCallingHSPAEngMenuPrefs = Engine.initPlugins().getConfig()
                            .getBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS", NgnConfigKeys.wifiCallingHspaEngmenuPref);
                    boolean wifiCallingLTEEngMenuPrefs = Engine.initPlugins().getConfig()
                            .getBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS", NgnConfigKeys.wifiCallingLteEngmenuPrefs);
                    AppLog.logTrace(
                            "SmartChat:FeaturesUtil",
                            "wifiCallingWiFiEngMenuPrefs : " + wifiCallingWiFiEngMenuPrefs
                                    + " wifiCalling3GEngMenuPrefs : " + wifiCalling3GEngMenuPrefs
                                    + " wifiCallingHSPAEngMenuPrefs : " + wifiCallingHSPAEngMenuPrefs
                                    + " wifiCallingLTEEngMenuPrefs : " + wifiCallingLTEEngMenuPrefs);
                    // The subtypes fall into three groups. LTE, HSPAP and EHRPD use the LTE
                    // preference; HSDPA, HSUPA and HSPA use the HSPA preference; UMTS uses the 3G
                    // preference. Any other subtype, for example NETWORK_TYPE_EDGE, leaves false.
                    // The groups do not overlap, so the order of the branches does not change the
                    // result.
                    if (((subNetType == TelephonyManager.NETWORK_TYPE_LTE) || (subNetType == TelephonyManager.NETWORK_TYPE_HSPAP) || (subNetType == TelephonyManager.NETWORK_TYPE_EHRPD))
                            && wifiCallingLTEEngMenuPrefs) {
                        returnValue = true;
                    } else if ((subNetType == TelephonyManager.NETWORK_TYPE_HSDPA
                            || subNetType == TelephonyManager.NETWORK_TYPE_HSUPA || subNetType == TelephonyManager.NETWORK_TYPE_HSPA)
                            && wifiCallingHSPAEngMenuPrefs) {
                        AppLog.logDebug("SmartChat:FeaturesUtil", "subNetType is HSPA ");
                        returnValue = true;
                    } else if ((subNetType == TelephonyManager.NETWORK_TYPE_UMTS) && wifiCalling3GEngMenuPrefs) {
                        returnValue = true;
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Determines if wifi calling is allowed on the given packet-switched network subtype.
     *
     * @return true: if wifi calling is on in settings and engineering menu, wifi is enabled in the
     *         engineering menu and the given subtype is enabled, else false
     */

    public static boolean isPSConnectedOnSupportedRAT(int subNetType) {
        AppLog.logDebug("SmartChat:FeaturesUtil", "Enter isPSConnectedOnSupportedRAT");
        // Applies the same subtype grouping as isWiFiCallingEnabledOverCellular, but to a subtype
        // supplied by the caller instead of NetworkUtils. It does not check the
        // register-over-cellular flag, and it additionally requires the WiFi per-network
        // preference.
        boolean returnValue = false;
        boolean wifiCallingSettingsMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfigKeys.wifiCallingSettingsPrefs);
        boolean wifiCallingEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_ENGMENU_PREFS",
                NgnConfigKeys.wifiCallingEngmenuPrefs);
        AppLog.logTrace(
                "SmartChat:FeaturesUtil",
                "wifiCallingSettingsMenuPrefs : " + wifiCallingSettingsMenuPrefs
                        + " wifiCallingEngMenuPrefs : " + wifiCallingEngMenuPrefs);

        // A subtype of -1 returns false before any per-network preference is read.
        if (subNetType != -1) {
            if (wifiCallingSettingsMenuPrefs && wifiCallingEngMenuPrefs) {
                boolean wifiCallingWiFiEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS",
                        NgnConfigKeys.wifiCallingWifiEngmenuPref);
                boolean wifiCalling3GEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_3G_ENGMENU_PREFS",
                        NgnConfigKeys.wifiCalling3gEngmenuPrefs);
                boolean wifiCallingHSPAEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS",
                        NgnConfigKeys.wifiCallingHspaEngmenuPref);
                boolean wifiCallingLTEEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS",
                        NgnConfigKeys.wifiCallingLteEngmenuPrefs);
                AppLog.logTrace(
                        "SmartChat:FeaturesUtil",
                        "wifiCallingWiFiEngMenuPrefs : " + wifiCallingWiFiEngMenuPrefs
                                + " wifiCalling3GEngMenuPrefs : " + wifiCalling3GEngMenuPrefs
                                + " wifiCallingHSPAEngMenuPrefs : " + wifiCallingHSPAEngMenuPrefs
                                + " wifiCallingLTEEngMenuPrefs : " + wifiCallingLTEEngMenuPrefs);
                // The WiFi preference must be true in addition to the preference of the subtype's
                // group. Example: subNetType NETWORK_TYPE_HSPA with WiFi=true and HSPA=true
                // returns true, while WiFi=false with HSPA=true returns false.
                if (wifiCallingWiFiEngMenuPrefs
                        && ((((subNetType == TelephonyManager.NETWORK_TYPE_LTE) || (subNetType == TelephonyManager.NETWORK_TYPE_HSPAP) || (subNetType == TelephonyManager.NETWORK_TYPE_EHRPD)) && wifiCallingLTEEngMenuPrefs)
                        || ((subNetType == TelephonyManager.NETWORK_TYPE_HSDPA || subNetType == TelephonyManager.NETWORK_TYPE_HSUPA || subNetType == TelephonyManager.NETWORK_TYPE_HSPA) && wifiCallingHSPAEngMenuPrefs)
                        || ((subNetType == TelephonyManager.NETWORK_TYPE_UMTS) && wifiCalling3GEngMenuPrefs))) {
                    returnValue = true;
                }
            }
        }
        return returnValue;
    }

    /**
     * Determines if wifi calling is supported in the current Situation
     *
     * @return true: service is supported , false: service is NOT supported
     */
    public static boolean isWiFiCallingFeatureEnabled(Context context) {
        AppLog.logDebug("SmartChat:FeaturesUtil", "Enter isWiFiCallingFeatureEnabled");

        // Only the two branches that assign true can change this value, so every other path
        // returns false.
        boolean isEnable = false;
        boolean wifiCallingSettingsMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfigKeys.wifiCallingSettingsPrefs);
        boolean wifiCallingEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_ENGMENU_PREFS",
                NgnConfigKeys.wifiCallingEngmenuPrefs);

        AppLog.logTrace(
                "SmartChat:FeaturesUtil",
                "wifiCallingSettingsMenuPrefs : " + wifiCallingSettingsMenuPrefs
                        + " wifiCallingEngMenuPrefs : " + wifiCallingEngMenuPrefs);

        // When either master flag is false, the per-network preferences and the network type are
        // never read.
        if (wifiCallingSettingsMenuPrefs && wifiCallingEngMenuPrefs) {

            boolean wifiCallingWiFiEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS",
                    NgnConfigKeys.wifiCallingWifiEngmenuPref);
            boolean wifiCalling3GEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_3G_ENGMENU_PREFS",
                    NgnConfigKeys.wifiCalling3gEngmenuPrefs);
            boolean wifiCallingHSPAEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS",
                    NgnConfigKeys.wifiCallingHspaEngmenuPref);
            boolean wifiCallingLTEEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS",
                    NgnConfigKeys.wifiCallingLteEngmenuPrefs);

            AppLog.logTrace("SmartChat:FeaturesUtil", "wifiCallingWiFiEngMenuPrefs : " + wifiCallingWiFiEngMenuPrefs
                    + " wifiCalling3GEngMenuPrefs : " + wifiCalling3GEngMenuPrefs
                    + " wifiCallingHSPAEngMenuPrefs : " + wifiCallingHSPAEngMenuPrefs
                    + " wifiCallingLTEEngMenuPrefs : " + wifiCallingLTEEngMenuPrefs);

            // Codes 1 to 4 use the same pairing as isElloCallingFeatureEnabled: 1 with WiFi, 2
            // with 3G, 4 with HSPA and 3 with LTE. A code of 5 is handled separately in the
            // condition below.
            int rat = NetworkUtils.getNetworkType();
            // A code of 5 makes this condition false whatever the preferences are, so control goes
            // to the else branch. There the inner WiFi test fails because rat is not 1, so the
            // result is true. Example: both master flags on, every per-network preference off and
            // rat 5 returns true, while rat 3 with the LTE preference off returns false.
            if (rat != 5 && !((wifiCallingWiFiEngMenuPrefs && rat == 1)
                    || (wifiCalling3GEngMenuPrefs && rat == 2)
                    || (wifiCallingHSPAEngMenuPrefs && rat == 4)
                    || (wifiCallingLTEEngMenuPrefs && rat == 3))) {
                isEnable = false;
                AppLog.logDebug("SmartChat:FeaturesUtil", "isWiFiCallingFeatureEnabled return FALSE");
            } else {
                // The WiFi case also needs isCurrentWifiAPStatus. When the SSID is not active,
                // isEnable keeps its initial false.
                if (wifiCallingWiFiEngMenuPrefs && rat == 1) {
                    if (isCurrentWifiAPStatus(context)) {
                        AppLog.logDebug("SmartChat:FeaturesUtil", "isWiFiCallingFeatureEnabled return TRUE");
                        isEnable = true;
                    } else {
                        AppLog.logDebug("SmartChat:FeaturesUtil", "isWiFiCallingFeatureEnabled return FALSE");
                    }
                } else {
                    AppLog.logDebug("SmartChat:FeaturesUtil", "isWiFiCallingFeatureEnabled return TRUE");
                    isEnable = true;
                }
            }
        } else {
            AppLog.logDebug("SmartChat:FeaturesUtil", "isWiFiCallingFeatureEnabled return FALSE");
        }
        return isEnable;
    }

    /**
     * Writes wifi enables prefs data to analytics
     *
     */
    public static void writeWiFiCallingEnabledPrefsDataToAnalytics() {
        AppLog.logDebug("SmartChat:FeaturesUtil", "Enter writeWiFiCallingEnabledPrefsDataToAnalystics");
        // Reads three flags, including WIFI_CALLING_CONFIG_PREFS, which none of the enabled checks
        // above consult.
        boolean wifiCallingConfigPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_CONFIG_PREFS", NgnConfigKeys.wifiCallingConfigPrefs);
        boolean wifiCallingEngMenuPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_ENGMENU_PREFS",
                NgnConfigKeys.wifiCallingEngmenuPrefs);
        boolean wifiCallingSettingsPrefs = Engine.initPlugins().getConfig().getBoolean("WIFI_CALLING_SETTINGS_PREFS",
                NgnConfigKeys.wifiCallingSettingsPrefs);

        AppLog.logDebug("SmartChat:FeaturesUtil", "wifiCallingConfigPrefs : " + wifiCallingConfigPrefs
                + " wifiCallingEngMenuPrefs : " + wifiCallingEngMenuPrefs
                + " wifiCallingSettingsPrefs : " + wifiCallingSettingsPrefs);

        // The analytics event is logged only when all three flags are true. In every other case
        // nothing is sent, so a disabled state produces no event.
        if (wifiCallingConfigPrefs && wifiCallingEngMenuPrefs && wifiCallingSettingsPrefs) {
            AnalyticsEvents.logWifiEnabled2();
        }

        AppLog.logDebug("SmartChat:FeaturesUtil", "Exit writeWiFiCallingEnabledPrefsDataToAnalystics");

    }

    /**
     * Records the currently connected SSID through ProviderUtil.addNewApToDatabase, with a flag of
     * 1 when WifiCallingPrefs.isAskToEnable() is true and 0 otherwise. The Context comes from
     * AppContext rather than from a parameter.
     */
    public static void setDefaultValuesForWifiCalling() {
        AppLog.logDebug("SmartChat:FeaturesUtil", "Enter setDefaultValuesForWifiCalling");
        WifiManager wifiMgr = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

        // The quotes are stripped before storage, so the stored string matches the one
        // isCurrentWifiAPStatus later looks up through ProviderUtil.getStateOfSsid.
        String ssid = removeDoubleQuotes(wifiInfo.getSSID());

        // A null SSID skips the database write and only logs. A non-null SSID is written whatever
        // isAskToEnable returns, with only the flag changing.
        if (ssid != null) {
            boolean askToEnable = WifiCallingPrefs.isAskToEnable();
            if (askToEnable) {
                ProviderUtil.addNewApToDatabase(AppContext.getContext(), ssid, 1);
            } else {
                ProviderUtil.addNewApToDatabase(AppContext.getContext(), ssid, 0);
            }
            AppLog.logTrace("SmartChat:FeaturesUtil", "Added SSID to DB, SSID:" + ssid + " auto-enable:" + askToEnable);

        } else {
            AppLog.logDebug("SmartChat:FeaturesUtil", "getConnectionInfo returned null ssid");
        }

        AppLog.logDebug("SmartChat:FeaturesUtil", "Exit setDefaultValuesForWifiCalling");
    }

    /**
     * Returns true only when the wifi manager exists, wifi is enabled, connection info is
     * available and ProviderUtil.getStateOfSsid returns true for the quote-stripped SSID. Every
     * other path returns false. isElloCallingFeatureEnabled and isWiFiCallingFeatureEnabled call
     * it when the network code is 1.
     */
    public static boolean isCurrentWifiAPStatus(Context context) {
        AppLog.logDebug("SmartChat:FeaturesUtil", "Enter getCurrentWifiAPStatus");

        boolean isActive = false;
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The null check comes before isWifiEnabled, so a missing manager returns false instead of
        // dereferencing null. Disabled wifi also returns false without querying the connection.
        if (wifiMgr != null && wifiMgr.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null) {
                String currentSSID = removeDoubleQuotes(wifiInfo.getSSID());
                AppLog.logDebug("SmartChat:FeaturesUtil", "getServiceStatus : current ssid : " + currentSSID);

                // The lookup uses the SSID after removeDoubleQuotes, so it compares against the
                // same form that setDefaultValuesForWifiCalling stores.
                boolean apState = ProviderUtil.getStateOfSsid(context, currentSSID);

                AppLog.logDebug("SmartChat:FeaturesUtil", "getServiceStatus : apState : " + apState);
                if (apState != false) {
                    AppLog.logDebug("SmartChat:FeaturesUtil", "updateStatus : Active ssid : " + currentSSID);
                    isActive = true;
                } else {
                    AppLog.logDebug("SmartChat:FeaturesUtil", "updateStatus : Inactive ssid : " + currentSSID);
                }
            } else {
                AppLog.logDebug("SmartChat:FeaturesUtil", "getConnectionInfo is null");
            }
        }
        return isActive;
    }

    /**
     * Removes one pair of surrounding double quotes. On Android, WifiInfo.getSSID returns the
     * network name wrapped in quotes when it decodes as UTF-8. Example: the 6-character input
     * "Home" with its quotes gives substring(1, 5), which is Home. Input with a quote at only one
     * end, or an empty string, is returned unchanged, and null returns null.
     */
    public static String removeDoubleQuotes(String string) {
        AppLog.logDebug("SmartChat:FeaturesUtil", "removeDoubleQuotes string : " + string);
        if (string != null) {
            AppLog.logDebug("SmartChat:FeaturesUtil", "removeDoubleQuotes string : is Not NULL");
            int length = string.length();
            // The length check comes first, so an empty string never reaches charAt(0). Both the
            // first and the last character must be quotes before anything is removed.
            if ((length > 0) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
                string = string.substring(1, length - 1);
            }
        } else {
            AppLog.logDebug("SmartChat:FeaturesUtil", "removeDoubleQuotes string : is NULL");
            string = null;
        }
        return string;
    }

}
