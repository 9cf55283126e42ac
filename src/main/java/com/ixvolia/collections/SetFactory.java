package com.ixvolia.collections;

import java.util.HashSet;

public class SetFactory {

	/**
	 * Creates a new instance.
	 * 
	 * @param <K>
	 *            key
	 * @return set
	 */
	public static <K> HashSet<K> newHashSet() {
		// Returns a new empty set each call; its element type comes from the assignment target.
		return new HashSet<K>();
	}

}
