/*
 * Decides whether two contact data rows are the same value, so that lists can merge them. Rows of
 * different mimetypes never match; equal text always matches; phone rows also match when the phone
 * number comparison says so.
 */
package com.ixvolia.android.contacts.common;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * Contact data comparisons.
 */
public final class ContactsUtils {

    private static final String PHONE_MIMETYPE = "vnd.android.cursor.item/phone_v2";

    private ContactsUtils() {
    }

    /**
     * True when two data rows of the same mimetype hold the same value: phone numbers are compared
     * as numbers, anything else as text.
     */
    public static boolean shouldCollapse(CharSequence mimetype1, CharSequence data1,
            CharSequence mimetype2, CharSequence data2) {
        if (!TextUtils.equals(mimetype1, mimetype2)) {
            return false;
        }
        if (TextUtils.equals(data1, data2)) {
            return true;
        }
        // Past this point the values differ as text, so a null on one side alone can never match
        // another value.
        if (data1 == null || data2 == null) {
            return false;
        }
        // Only phone rows get the second, number-aware chance, so "650-555-0100" and "6505550100"
        // can match as phones; other mimetypes with different text fall through to false.
        if (PHONE_MIMETYPE.equals(String.valueOf(mimetype1))) {
            return PhoneNumberUtils.compare(data1.toString(), data2.toString());
        }
        return false;
    }
}
