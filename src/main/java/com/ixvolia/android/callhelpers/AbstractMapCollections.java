package com.ixvolia.android.callhelpers;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Helper providing a key set view over a caller-supplied map-like data structure.
 */
abstract class AbstractMapCollections<K, V> {
    /**
     * Subclasses supply storage through the abstract col* methods; offset 0 selects the key
     * column.
     */
    KeySetView keySetView;

    /**
     * Reads the size once at creation and adjusts it only through its own remove.
     */
    final class ColumnIterator<T> implements

            Iterator<T> {
        final int offset;
        int index;
        int size;
        boolean canRemove = false;

        ColumnIterator(int _offset){
            offset = _offset;
            size = size2();
        }

        @Override
        public boolean hasNext() {
            return index < size;
        }

        @Override
        public T next() {
            Object res = colGet(index, offset);
            index++;
            canRemove = true;
            return (T) res;
        }

        @Override
        public void remove() {
            if (!canRemove) {
                throw new IllegalStateException();
            }
            // Example: after next() returns index 2, index is 3; remove steps back to 2 and
            // deletes it, so the element that shifts into slot 2 comes next.
            index--;
            size--;
            canRemove = false;
            colRemoveAt(index);
        }

    }

    /**
     * Removals through this view write through to the backing storage; adding is not supported.
     */
    final class KeySetView implements Set<K> {

        @Override
        public boolean add(K object) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection<? extends K> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            colClear();
        }

        @Override
        public boolean contains(Object object) {
            return indexOf(object) >= 0;
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
            return containsAllKeys(getMap(), collection);
        }

        @Override
        public boolean isEmpty() {
            return size2() == 0;
        }

        @Override
        public Iterator<K> iterator() {
            return new ColumnIterator<K>(0);
        }

        @Override
        public boolean remove(Object object) {
            int index = indexOf(object);
            if (index >= 0) {
                colRemoveAt(index);
                return true;
            }
            return false;
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
            return removeAllKeys(getMap(), collection);
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            return retainAllKeys(getMap(), collection);
        }

        @Override
        public int size() {
            return size2();
        }

        @Override
        public Object[] toArray() {
            return toObjectArray(0);
        }

        @Override
        public <
                T >
        T[] toArray(T[] array) {
            return toArray2(array, 0);
        }

        @Override
        public boolean equals(Object object) {
            return setEquals(this, object);
        }

        @Override
        public int hashCode() {
            // The sum of element hashes, with null counting 0, so equal sets give equal hashes.
            int result = 0;
            for (int i = size2() - 1; i >= 0; i--) {
                Object obj = colGet(i, 0);
                result += ( (obj == null) ? 0 : obj.hashCode());
            }
            return result;
        }
    }

    public static <K, V> boolean containsAllKeys(Map< K, V> map, Collection<?> collection) {
        for (Object key : collection) {
            if (!map.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Remove elements of a Map which have their key contained in a Collection.
     */
    public static <K, V> boolean removeAllKeys(Map< K, V> map, Collection<?> collection) {

        int k = map.size();
        for (Object key : collection) {
            map.remove(key);
        }
        // True only if at least one key was actually removed.
        return k != map.size();
    }

    /**
     * Remove elements of a Map which don't have their key contained in a Collection.
     */
    public static <K, V> boolean retainAllKeys(Map< K, V> map, Collection<?> collection) {

        int k = map.size();
        for (Iterator<K> it = map.keySet().iterator(); it.hasNext();) {
            if (!collection.contains(it.next())) {
                // Removes through the map's own key set iterator so the map is not changed behind
                // the iteration.
                it.remove();
            }
        }
        return k != map.size();
    }

    /**
     * Return the size of the collection.
     */
    protected abstract int size2();

    /**
     * Return the Object of the given column at the given index in the collection.
     */
    protected abstract Object colGet(int index, int offset);

    /**
     * Remove the element at the given index in the collection.
     *
     * @param index The index of the element to remove.
     */
    protected abstract void colRemoveAt(int index);

    /**
     * Find the index in the array of Object mappings of the given key.
     * @param key The key
     * @return index of the key, >=0 if found, <0 if not found.
     */
    protected abstract int indexOf(Object key);

    /**
     * Remove all items from the map
     */
    protected abstract void colClear();

    /**
     * Get the underlying Map which is being used.
     */
    protected abstract Map<K, V> getMap();

    /**
     * Return an array of the values of all elements of the collection.
     * @param offset Offset of the value into each data element.
     * @return The array of values.
     */
    public Object[] toObjectArray(int offset) {
        int mSize = size2();

        final Object[] result = new Object[mSize];
        for (int i = 0; i < mSize; i++) {
            result[i] = colGet(i, offset);
        }
        return result;
    }

    public <
            T >
    T[] toArray2(T[]array, int offset) {
        int mSize = size2();
        // Example: an array of length 5 holding 3 keys is reused and slot 3 is set to null; an
        // array of length 2 is replaced by a new array of length 3 with the same component type.
        final T[] result = array.length >= mSize ? array :
                (T[]) Array.newInstance(array.getClass().getComponentType(), mSize);
        for (int i = 0; i < mSize; i++) {
            result[i] = (T) colGet(i, offset);
        }
        if (result.length > mSize) {
            result[mSize] = null;
        }
        return result;
    }

    /**
     * Compares a set with another object: equal when the other object is a Set of the same
     * size whose elements are all contained in the set.
     */
    public static <T> boolean setEquals(Set<T> set, Object collection) {
        if (set == collection) {
            return true;
        }

        if (!(collection instanceof Set)) {
            return false;
        }

        try {
            Set<?> setObj = (Set<?>) collection;
            return set.size() == setObj.size()
                    && set.containsAll(setObj);
        } catch (NullPointerException ignored) {
            return false;
        } catch (ClassCastException ignored) {
            return false;
        }
    }

    public Set<K> keySet() {
        // Created on first use, and the same view is returned afterwards.
        if (keySetView == null) {
            keySetView = new KeySetView();
        }
        return keySetView;
    }

}
