/*
 * Works out an upper-case ISO country code for the device from the telephony service, trying the
 * network country first and the SIM country second, and the given locale last only when the caller
 * allows it. It returns null when every source is empty, never an empty string.
 */
package com.ixvolia.android.contacts.common.location;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The country the phone is in: the network's, else the SIM's, else the locale's (when allowed).
 */
public final class CountryUtil {

    private CountryUtil() {
    }

    public static String getCountryIso(Context context, Locale locale, boolean fallbackToLocale) {
        String country = null;
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            country = telephonyManager.getNetworkCountryIso();
            // The network country is empty when no network is registered, for example in flight
            // mode, so the SIM country steps in.
            if (TextUtils.isEmpty(country)) {
                country = telephonyManager.getSimCountryIso();
            }
        }
        if (TextUtils.isEmpty(country) && fallbackToLocale && locale != null) {
            country = locale.getCountry();
        }
        // Upper-casing with Locale.US keeps the code stable whatever the device language; for
        // example, "us" from the SIM becomes "US".
        return TextUtils.isEmpty(country) ? null : country.toUpperCase(Locale.US);
    }
}
