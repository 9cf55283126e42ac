/*
 * Observable contact record, ordered by normalizedName and collapsible by display name the same
 * way as Contact; other code sets and reads its fields directly.
 */
package com.selnevan.ello.ngn.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvolia.android.contacts.common.Collapser;
import com.ixvolia.android.contacts.common.ContactsUtils;
import com.selnevan.ello.ngn.util.NotifyingObservable;

public class ContactSummary extends NotifyingObservable implements Collapser.Collapsible<ContactSummary>, Comparable {

    public long rawId;
    public int id;
    public int order;
    public String lookupKey;
    public String normalizedName;
    public String email;
    public String phone;
    public String address;
    public String note;
    public int rating;
    public Bitmap photo;
    /**
     * Raw image bytes kept next to the photo Bitmap; nothing here keeps the two in step.
     */
    public byte[] photoData;
    public String displayName;
    public int starred;
    public int sourceFlags;
    public int visible;
    public int count;

    public boolean selected;

    /**
     * Casts to ContactSummary, so other types throw ClassCastException.
     */
    public int compareTo(final Object another) {
        return compareNormalizedName((ContactSummary)another);
    }

    public boolean hasSameName(final ContactSummary other, final Context context) {
        return ContactsUtils.shouldCollapse("vnd.android.cursor.item/phone_v2", displayName, "vnd.android.cursor.item/phone_v2", other.displayName);
    }

    /**
     * Case-sensitive String.compareTo; normalizedName must be set on both objects or a
     * NullPointerException is thrown.
     */
    public int compareNormalizedName(final ContactSummary another) {
        int retval = 0;
        retval = normalizedName.compareTo(another.normalizedName);
        return retval;
    }
}
