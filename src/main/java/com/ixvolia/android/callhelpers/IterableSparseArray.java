/*
 * Adds value iteration to SparseArray: iterator returns a new SparseArrayValueIterator that walks
 * valueAt from index 0 up to size, yielding values in ascending key order.
 */
package com.ixvolia.android.callhelpers;

import android.util.SparseArray;

import java.util.Iterator;

/**
 * An extended SparseArray that is Iterable over its values.
 *
 * @param <E> Type of element in the SparseArray
 */
public class IterableSparseArray<E> extends SparseArray<E> implements Iterable<E> {

    public IterableSparseArray(int i) {
        super(i);
    }

    @Override
    public Iterator<E> iterator() {
        return new SparseArrayValueIterator<>(this);
    }

    private final class SparseArrayValueIterator<T> implements Iterator<T> {
        private SparseArray<T> array;
        private int index = 0;

        private SparseArrayValueIterator(SparseArray<T> array) {
            this.array = array;
        }

        @Override
        public boolean hasNext() {
            // size() is read on every call rather than cached, so the bound follows the array's
            // current contents.
            return index < array.size();
        }

        @Override
        public T next() {
            return array.valueAt(index++);
        }

        @Override
        public void remove() {
            // Entries must be removed through the array itself, not through this iterator.
            throw new UnsupportedOperationException();
        }
    }
}
