/*
 * Hands out copy-on-write lists: each iteration walks a snapshot, so a listener that adds or
 * removes itself during a notification never causes an exception.
 */
package com.ixvolia.collections;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerRegistry {

	/**
	 * Creates a list of listeners that may be added or removed while it is being notified.
	 *
	 * @param <L>
	 *            listener type
	 * @return list
	 */
	public static <L> List<L> createListenerList() {
		return new CopyOnWriteArrayList<L>();
	}

}
