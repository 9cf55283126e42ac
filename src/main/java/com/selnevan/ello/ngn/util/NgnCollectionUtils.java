/*
 * Two static helpers walk a collection and test each item with a Filter: filter gathers every
 * match in order, and find stops at the first.
 */
package com.selnevan.ello.ngn.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Provides collection helper methods.
 */
public class NgnCollectionUtils {

	public static <T> List<T> filter(Collection<T> items, Filter<T> filter) {
		List<T> result = new ArrayList<T>();
		if (items != null) {
			for (T item : items) {
				if (filter.matches(item)) {
					result.add(item);
				}
			}
		}
		// A null collection gives an empty ArrayList, not null, so callers can add to or iterate
		// the result without a null check.
		return result;
	}

	public static <T> T find(Collection<T> items, Filter<T> filter) {
		T found = null;
		if (items != null) {
			Iterator<T> iterator = items.iterator();
			while (iterator.hasNext()) {
				T item = iterator.next();
				if (filter.matches(item)) {
					found = item;
					break;
				}
			}
		}
		// Gives null both when nothing matches and when the matching item is itself null, so those
		// two cases cannot be told apart from the result.
		return found;
	}
}
