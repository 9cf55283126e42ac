/*
 * Wraps a HashMap and notifies its observers after each put of a non-null value and after each
 * remove, passing along the replaced or removed value. Built with notifyOnChange, it also observes
 * the Observable values it stores and relays their notifications through update. Reads go straight
 * to the map without locking, and order follows HashMap iteration, not insertion.
 */
package com.selnevan.ello.ngn.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Observable map.
 */
public class ObservableMap<K, V> extends NotifyingObservable implements
        Observer {

    private final HashMap<K, V> map = new HashMap<K, V>();
    private final boolean notifyOnChange;

    public ObservableMap(boolean notifyOnChange) {
        super();
        this.notifyOnChange = notifyOnChange;
    }

    /**
     * Inserts a value in the map. Null values are ignored.
     */
    public V put(K key, V value) {
        V old = null;
        if (value != null) {
            old = map.put(key, value);
            if (notifyOnChange && value instanceof Observable) {
                ((Observable) value).addObserver(this);
            }
            // Observers receive the previous value, or null when the key was new; a put with a
            // null value changes nothing and notifies no one.
            super.notifyChanged(old);
        }
        return old;
    }

    public V get(K key) {
        return map.get(key);
    }

    /**
     * Gets value at specified index of the underlying set.
     *
     * @param position index
     * @return V value, or null if the index is out of range
     */
    public V getValueAt(int position) {
        V value = null;
        int index = 0;
        Iterator<Map.Entry<K, V>> i = map.entrySet().iterator();
        while (i.hasNext()) {
            // Walks entries in HashMap order, which can shift as keys are added or removed. For
            // position 2 it skips two entries and returns the third entry's value; a negative or
            // too-large position returns null.
            if (index == position) {
                value = i.next().getValue();
                break;
            }
            index++;
            i.next();
        }
        return value;
    }

    public Collection<V> values() {
        return map.values();
    }

    public V remove(K key) {
        V value = map.remove(key);
        if (notifyOnChange && value != null && value instanceof Observable) {
            ((Observable) value).deleteObserver(this);
        }
        // Notifies even when the key was absent, passing null in that case.
        super.notifyChanged(value);
        return value;
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public Set<Map.Entry<K, V>> entries() {
        return map.entrySet();
    }

    public int size() {
        return map.size();
    }

    @Override
    public void update(Observable observable, Object data) {
        super.notifyChanged(data);
    }
}
