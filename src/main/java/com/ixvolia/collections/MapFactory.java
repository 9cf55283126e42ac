package com.ixvolia.collections;

import java.util.HashMap;

public class MapFactory {

	/**
	 * Creates a new instance.
	 * 
	 * @param <K>
	 *            key
	 * @param <V>
	 *            value
	 * @return map
	 */
	public static <K, V> HashMap<K, V> newHashMap() {
		// Returns a new empty map each call; types come from the assignment target.
		return new HashMap<K, V>();
	}
	
	
}
