/*
 * Mutable data holder for one contact plus a summary of its latest conversation event, observable
 * through NotifyingObservable. Other code fills and reads its public fields directly. Its only
 * behaviour is ordering by sortKey and a display-name check that serves as its
 * Collapser.Collapsible test.
 */
package com.selnevan.ello.ngn.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvolia.android.contacts.common.Collapser;
import com.ixvolia.android.contacts.common.ContactsUtils;
import com.selnevan.ello.ngn.util.NotifyingObservable;

import java.util.HashMap;
import java.util.LinkedHashSet;

public class Contact extends NotifyingObservable implements Collapser.Collapsible<Contact>, Comparable {
    public int rawId;
    public int id;
    public int version;
    public int version2;
    public String lookupKey;
    public String sortKey;
    public int sortOrder;
    public String displayName;
    public String prefix;
    public String nickname;
    public String organization;
    public String phoneticName;
    public String note;
    public Bitmap photo;
    public int sourceFlags;
    public int missedCalls;
    public LinkedHashSet<NgnPhoneNumber> phoneNumbers;
    public int contactType;
    /**
     * Keyed by NgnPhoneNumber, so lookups depend on that class's equals and hashCode.
     */
    public HashMap<NgnPhoneNumber, ConversationEvent> conversations;
    public boolean visible;
    public boolean blocked;
    public int rating;
    public String email;
    public boolean hasPhoto;
    public String address;
    public String website;
    public boolean selected = false;
    public int threadId;
    public int groupId;
    public boolean isChecked;
    public String lastName;
    public String snippet;
    public int detailType;
    public int direction;
    public int conversationId;
    public int eventId;
    public int eventType;
    public int addressId;
    public long timestamp;
    public String extra;
    public int lastEventId;
    public String lastRemoteNumber;
    public String lastText;
    public long lastTimestamp;
    public int lastDirection;
    public int lastSimSlot;
    public int lastLocked;
    public int lastRead;
    public int lastStatus;
    public int lastSubType;

    public int groupCount;
    public int accountType;
    public int priority;
    public long lastUpdated;
    public Bitmap thumbnail;

   /**
    * Raw Comparable: the argument is cast to Contact, so comparing with any other type throws
    * ClassCastException.
    */
   public int compareTo(final Object another) {
        return compareSortKey((Contact) another);
    }

    /**
     * Both sides pass the same phone MIME string, so only the two display names vary; context is
     * not used.
     */
    public boolean hasSameName(final Contact other, final Context context) {
        return ContactsUtils.shouldCollapse("vnd.android.cursor.item/phone_v2", displayName, "vnd.android.cursor.item/phone_v2", other.displayName);
    }

    /**
     * Plain String.compareTo, so the order is case-sensitive; both sortKey values must be non-null
     * or a NullPointerException is thrown.
     */
    public int compareSortKey(final Contact another) {
        int retval = 0;
        retval = sortKey.compareTo(another.sortKey);
        return retval;
    }

    public boolean starred;
    public int favoriteRank;
    public boolean expanded = false;
}
