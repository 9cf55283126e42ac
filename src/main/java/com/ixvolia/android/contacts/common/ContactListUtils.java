/*
 * A thin entry point for contact lists that hands duplicate removal to Collapser, so callers get
 * its rules: first entry kept, order kept, list changed in place.
 */
package com.ixvolia.android.contacts.common;

import android.content.Context;

import java.util.List;

/**
 * Helpers for lists of contacts.
 */
public final class ContactListUtils {

    private ContactListUtils() {
    }

    /** Removes later entries that have the same name as an earlier one. */
    public static <T extends Collapser.Collapsible<T>> void removeDuplicates(List<T> contacts, Context context) {
        Collapser.collapseList(contacts, context);
    }
}
