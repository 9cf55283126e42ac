/*
 * Answers yes/no questions about the phone's built-in IMS calling by reading boolean flags from
 * the active carrier configuration, plus one registration probe on TelephonyManager. Every method
 * asks the system services afresh, so results follow carrier-config and SIM changes without any
 * caching.
 */
package com.selnevan.ello.ui.util;

import android.content.Context;
import android.os.PersistableBundle;
import android.telephony.CarrierConfigManager;
import android.telephony.TelephonyManager;

import com.selnevan.ello.ngn.AppContext;

/**
 * What the device's own IMS client offers (VoLTE, Wi-Fi calling) and whether it is registered,
 * as the carrier configuration and the telephony service report it.
 */
public class NativeClientUtils {

    /**
     * Any missing piece (no CarrierConfigManager, no config bundle, or the key absent) reads as
     * false, so callers never get an exception from here.
     */
    private static boolean carrierFlag(String key) {
        CarrierConfigManager ccm = (CarrierConfigManager) AppContext.getContext()
                .getSystemService(Context.CARRIER_CONFIG_SERVICE);
        PersistableBundle config = ccm == null ? null : ccm.getConfig();
        return config != null && config.getBoolean(key, false);
    }

    public static boolean isVolteAvailable() {
        return carrierFlag(CarrierConfigManager.KEY_CARRIER_VOLTE_AVAILABLE_BOOL);
    }

    public static boolean isWifiCallingAvailable() {
        return carrierFlag(CarrierConfigManager.KEY_CARRIER_WFC_IMS_AVAILABLE_BOOL);
    }

    public static boolean isNativeWifiCallingAvailable() {
        return isWifiCallingAvailable();
    }

    public static boolean isNativeClientDetected() {
        return isVolteAvailable() || isWifiCallingAvailable();
    }

    /** The device's IMS registration, read through the telephony service where it reports one. */
    public static boolean isImsRegistered() {
        TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // The method is looked up by name at runtime. A missing method, an exception thrown
            // inside the call or a null tm all end in the catch and give false, as does any result
            // that is not Boolean.TRUE.
            Object registered = TelephonyManager.class.getMethod("isImsRegistered").invoke(tm);
            return Boolean.TRUE.equals(registered);
        } catch (Exception e) {
            return false;
        }
    }
}
