/*
 * Removes duplicates from a list in place, keeping the earliest entry of each group and the list's
 * order. Each entry decides sameness through its own hasSameName, with the caller's context passed
 * along.
 */
package com.ixvolia.android.contacts.common;

import android.content.Context;

import java.util.Iterator;
import java.util.List;

/**
 * Drops list entries that stand for the same person as an earlier entry.
 */
public final class Collapser {

    private Collapser() {
    }

    /** An entry that can tell whether another one has the same name. */
    public interface Collapsible<T> {
        boolean hasSameName(T other, Context context);
    }

    /** Keeps the first of each group of same-named entries, in list order. */
    public static <T extends Collapsible<T>> void collapseList(List<T> list, Context context) {
        for (int i = 0; i < list.size(); i++) {
            T kept = list.get(i);
            // The sublist is a view of the list, so removing through its iterator shrinks the list
            // itself, and the outer loop sees the new size; [A, B, A2, C, B2] with A2 like A and
            // B2 like B ends as [A, B, C]. The list must support removal: a fixed-size list such
            // as one from Arrays.asList throws UnsupportedOperationException on the first
            // duplicate.
            Iterator<T> rest = list.subList(i + 1, list.size()).iterator();
            while (rest.hasNext()) {
                if (kept.hasSameName(rest.next(), context)) {
                    rest.remove();
                }
            }
        }
    }
}
