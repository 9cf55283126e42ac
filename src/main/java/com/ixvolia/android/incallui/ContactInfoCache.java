/*
 * Builds one caller entry per call id the first time findInfo sees that call, from the contacts
 * provider and the call's CNAP name. It keeps each entry in a map for later reads. getInfo and
 * lookupEntry only read that map and never query, so they return null for a call findInfo has not
 * seen. The singleton keeps the application context for its content resolver.
 */
package com.ixvolia.android.incallui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.ixvolia.android.services.telephony.common.Call;

import java.util.HashMap;

/**
 * Caller details per call id, looked up once in the contacts provider by the call's number.
 */
public class ContactInfoCache {

    private static final String TAG = "InCallUI:ContactInfoCache";
    private static ContactInfoCache instance;

    private final Context context;
    private final HashMap<String, ProximitySensor.ContactEntry> entries =
            new HashMap<String, ProximitySensor.ContactEntry>();

    private ContactInfoCache(Context context) {
        this.context = context;
    }

    public static synchronized ContactInfoCache getInstance(Context context) {
        if (instance == null) {
            instance = new ContactInfoCache(context.getApplicationContext());
        }
        return instance;
    }

    /** The cached entry for a call id, or null before the call was looked up. */
    public ContactEntry getInfo(String callId) {
        return entries.get(callId);
    }

    public ProximitySensor.ContactEntry lookupEntry(String callId) {
        return entries.get(callId);
    }

    /** Looks the call's number up (once per call id) and returns its entry. */
    public ProximitySensor.ContactEntry findInfo(Call call) {
        // Keys are String.valueOf(call id). Once stored, an entry is returned as is, even if the
        // call's number later changes; nothing in this class removes entries.
        String key = String.valueOf(call.getCallId());
        ProximitySensor.ContactEntry entry = entries.get(key);
        if (entry == null) {
            entry = new ProximitySensor.ContactEntry();
            entry.number = call.getNumber();
            // The provider is queried only when the presentation is PRESENTATION_ALLOWED;
            // otherwise the entry keeps the raw number and possibly the CNAP name.
            if (call.getNumberPresentation() == Call.PRESENTATION_ALLOWED) {
                queryContact(call.getNumber(), entry);
            }
            // The CNAP name fills in only when the contacts lookup gave no name, so a saved
            // contact name wins.
            if (TextUtils.isEmpty(entry.name) && !TextUtils.isEmpty(call.getCnapName())) {
                entry.name = call.getCnapName();
            }
            // The entry is stored even when the lookup found nothing, so the provider is not asked
            // again for this id.
            entries.put(key, entry);
        }
        return entry;
    }

    private void queryContact(String number, ContactEntry entry) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        // Uri.encode keeps characters such as # or + in the number from breaking the path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[] {ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.LABEL},
                    null, null, null);
            // Only the first matching contact is used; column indexes 0, 1 and 2 follow the
            // projection order _ID, DISPLAY_NAME, LABEL.
            if (cursor != null && cursor.moveToFirst()) {
                entry.uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
                entry.name = cursor.getString(1);
                entry.label = cursor.getString(2);
            }
        } catch (RuntimeException e) {
            InCallLogger.getInstance().warn(TAG, "contact lookup failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * What is known of a caller.
     */
    public static class ContactEntry {
        public String name;
        public String number;
        public String label;
        public Drawable photo;
        public boolean photoIsPicture;
        public Uri uri;
    }
}
