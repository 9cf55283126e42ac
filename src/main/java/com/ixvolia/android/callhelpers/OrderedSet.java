/*
 * A LinkedHashSet under another name: iteration follows first insertion, and adding an element
 * again keeps its original place.
 */
package com.ixvolia.android.callhelpers;

import java.util.LinkedHashSet;

/**
 * A set that keeps its elements in the order they were first added.
 */
public class OrderedSet<E> extends LinkedHashSet<E> {

    public OrderedSet() {
        super();
    }

    public OrderedSet(int initialCapacity) {
        super(initialCapacity);
    }
}
