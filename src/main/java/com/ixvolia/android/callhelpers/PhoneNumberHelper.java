package com.ixvolia.android.callhelpers;

import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * A helper to check for voicemail phone numbers
 */
public class PhoneNumberHelper {

    /**
     * Returns true if the given number is the voicemail number.
     */
    public static boolean isVoiceMailNumber(String number, TelephonyManager tm) {
        String vmNumber;

        // Without permission to read phone state this throws, and the number is then treated as
        // not being voicemail.
        try {
            vmNumber = tm.getVoiceMailNumber();
        } catch (SecurityException se) {
            return false;
        }

        String testString = normalizeNumber(number);

        // A null or empty normalized number never counts as voicemail.
        if (!TextUtils.isEmpty(testString) && PhoneNumberUtils.compare(testString, vmNumber)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Normalizes a phone number by keeping only dialable characters, up to the first
     * post dial separator.
     */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return null;
        }

        int len = number.length();
        StringBuilder ret = new StringBuilder(len);
        boolean plusSeen = false;

        // Example: "++1 (650) 555-0100;22" gives "+16505550100": the second '+', spaces,
        // parentheses and hyphen are dropped, and parsing stops at ';'.
        for (int i = 0; i < len; i++) {
            char c = number.charAt(i);
            // Only the first '+' is kept
            if (c == '+') {
                if (plusSeen) {
                    continue;
                }
                plusSeen = true;
            }

            if (isDialable(c)) {
                ret.append(c);
            } else if (isPostDialSeparator(c)) {
                // Stop parsing here
                break;
            }
        }

        return ret.toString();
    }

    /** Returns true if ch is a dialable character */
    public static final boolean isDialable(char ch) {
        return ((ch >= '0') && (ch <= '9')) || (ch == '*') ||
                (ch == '#') || (ch == '+') ||
                (ch == 'N');
    }

    /** Returns true if ch separates the number from post dial digits */
    public static final boolean isPostDialSeparator(char ch) {
        return ch == ',' || ch == ';';
    }

    /**
     * Test whether the address is a SIP address.
     *
     * @param address Destination address, may be SIP URI or not
     * @return true if it looks like a SIP address
     */
    public static boolean isSipAddress(String address) {
        if (address == null) {
            return false;
        }
        // Any string containing '@' or "%40" counts; no scheme or host is checked.
        if (address.contains("@") ||         // "user@host"
                address.contains("%40")) {     // Only if '@' is encoded as '%40'.
            return true;
        }

        return false;
    }
}
