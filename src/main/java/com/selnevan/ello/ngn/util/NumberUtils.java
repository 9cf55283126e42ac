package com.selnevan.ello.ngn.util;

import android.net.Uri;

import com.selnevan.ello.Engine;

import java.util.regex.Pattern;

/**
 * Phone number and SIP URI helpers, and the clock and unique ids the engine and screens share.
 */
public class NumberUtils {

    /**
     * "sip:user@host", "sips:user@host" or "tel:number", with no white space.
     */
    private static final Pattern SIP_URI_PATTERN =
            Pattern.compile("^(sips?:[^@\\s]+@[^@\\s]+|tel:\\+?[\\d\\-.()]+)$");

    /**
     * Timestamps below this are in seconds (as the MMS store keeps them), not milliseconds.
     */
    private static final long MILLIS_THRESHOLD = 100000000000L;

    private static long lastId;

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * A timestamp in seconds becomes milliseconds; one already in milliseconds stays.
     */
    public static long normalizeTimestamp(long timestamp) {
        if (timestamp > 0 && timestamp < MILLIS_THRESHOLD) {
            return timestamp * 1000;
        }
        return timestamp;
    }

    /**
     * Ids from the clock, strictly increasing within the process.
     */
    public static synchronized long nextUniqueId() {
        long id = now();
        if (id <= lastId) {
            id = lastId + 1;
        }
        lastId = id;
        return id;
    }

    /**
     * The user part of a SIP or tel URI ("sip:+15551234@realm;user=phone" gives "+15551234"), or
     * the string itself when it is a plain number.
     */
    public static String extractNumber(String uri) {
        if (uri == null) {
            return null;
        }
        String number = uri.trim();
        int lt = number.indexOf('<');
        int gt = number.indexOf('>');
        if (lt >= 0 && gt > lt) {
            number = number.substring(lt + 1, gt);
        }
        int colon = number.indexOf(':');
        if (colon >= 0 && number.substring(0, colon).matches("(?i)sips?|tel")) {
            number = number.substring(colon + 1);
        }
        int at = number.indexOf('@');
        if (at >= 0) {
            number = number.substring(0, at);
        }
        int semicolon = number.indexOf(';');
        if (semicolon >= 0) {
            number = number.substring(0, semicolon);
        }
        return number;
    }

    /**
     * The number of a URI or dialled string without separators: digits, '+', '*' and '#' stay.
     */
    public static String normalizeNumber(String uri) {
        String number = extractNumber(uri);
        if (number == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c) || c == '*' || c == '#' || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The number of a URI, or null when it holds no digit.
     */
    public static String toPhoneNumber(String uri) {
        String number = normalizeNumber(uri);
        if (number == null || !number.matches(".*\\d.*")) {
            return null;
        }
        return number;
    }

    /**
     * A number as "sip:number@realm" in the configured realm; a SIP or tel URI stays as it is.
     */
    public static String toSipUri(String number) {
        if (number == null) {
            return null;
        }
        String lower = number.toLowerCase();
        if (lower.startsWith("sip:") || lower.startsWith("sips:") || lower.startsWith("tel:")) {
            return number;
        }
        String realm = Engine.initPlugins().getConfig().getString("configAcs_NETWORK_REALM", NgnConfigKeys.networkRealm);
        return "sip:" + number + "@" + realm;
    }

    public static boolean isValidSipUri(String uri) {
        return uri != null && SIP_URI_PATTERN.matcher(uri).matches();
    }

    /**
     * A URI for the log; never null.
     */
    public static String formatUri(String uri) {
        return uri == null ? NgnStringUtils.nullString() : uri;
    }

    /**
     * A Call-ID escaped for use inside a URI header (Refer-To with Replaces).
     */
    public static String encodeCallId(String callId) {
        return callId == null ? null : Uri.encode(callId);
    }

    /**
     * The user's own number, from the configured public identity (IMPU).
     */
    public static String getSelfNumber() {
        return extractNumber(Engine.initPlugins().getConfig().getString("configAcs_IDENTITY_IMPU",
                NgnConfigKeys.identityImpu));
    }
}
