package com.selnevan.ello.ngn.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Observable list.
 */
public class ObservableList<T> extends NotifyingObservable implements Observer {
    /**
     * List of values
     */
    private final List<T> items;

    /**
     * Whether added observable items are observed for changes.
     */
    private boolean notifyOnChange;

    /**
     * Creates a new empty observable list.
     *
     * @param notifyOnChange set to true to observe added observable items
     *                       otherwise false
     */
    public ObservableList(boolean notifyOnChange) {
        super();
        this.items = new ArrayList<T>();
        this.notifyOnChange = notifyOnChange;
    }

    /**
     * Creates a new empty observable list.
     * With notifyOnChange state as false.
     */
    public ObservableList() {
        // Added Observable items are not observed by default.
        this(false);
    }

    /**
     * Gets the underlying list of items. Please note that the returned list is a
     * reference so changing it will impact underlying set.
     *
     * @return List<T>
     */
    public List<T> getAll() {
        // The lock only covers returning the reference. Callers that iterate or modify the
        // returned list do so outside it.
        synchronized (items) {
            return items;
        }
    }

    /**
     * Filter the values using specified filter.
     *
     * @param filter filter
     * @return List<T>
     */
    public List<T> filter(Filter<T> filter) {
        synchronized (items) {
            // Returns a new list, so later changes to this list do not alter the result.
            return NgnCollectionUtils.filter(items, filter);
        }
    }

    /**
     * Add value to the end of the list.
     *
     * @param object value added
     * @return boolean always true
     */
    public boolean add(T object) {
        synchronized (items) {
            // Goes through insert, so observing and notifying happen exactly once per add.
            insert(items.size(), object);
            return true;
        }
    }

    /**
     * Finds the first value that accepts specified filter.
     *
     * @param filter filter
     * @return T
     */
    public T find(Filter<T> filter) {
        T item = null;
        synchronized (items) {
            // The nested lock on the same monitor is reentrant. The filter runs over every item
            // before the first match is taken.
            List<T> filtered = filter(filter);
            if (filtered.size() > 0) {
                item = filtered.get(0);
            }
        }
        return item;
    }

    /**
     * Adds all values to the end of the list.
     *
     * @param objects values added
     */
    public void addAll(Collection<T> objects) {
        // The lock is taken per item, so adds from other threads can interleave. Observers are
        // notified once, after all items are added, with null data.
        for (T object : objects) {
            synchronized (items) {
                items.add(object);
            }
            if (notifyOnChange && object instanceof Observable) {
                ((Observable) object).addObserver(this);
            }
        }
        super.notifyChanged(null);
    }

    /**
     * Inserts the value at the specified index.
     *
     * @param index  index where value is to be inserted
     * @param object value inserted
     */
    public void insert(int index, T object) {
        synchronized (items) {
            // An index outside 0..size() throws IndexOutOfBoundsException before any observer is
            // attached or notified.
            items.add(index, object);
        }
        if (notifyOnChange && object instanceof Observable) {
            ((Observable) object).addObserver(this);
        }
        super.notifyChanged(null);
    }

    /**
     * Remove a value from the underlying list.
     *
     * @param object value to be removed
     * @return boolean true if value was successfully removed otherwise false
     */
    public boolean remove(T object) {
        boolean crroutemoved = false;
        // A null object returns false without notifying observers.
        if (object == null) {
            return false;
        }

        synchronized (items) {
            crroutemoved = items.remove(object);
        }
        // Detaching does not depend on notifyOnChange. deleteObserver does nothing if this list
        // was never registered.
        if (crroutemoved && object instanceof Observable) {
            ((Observable) object).deleteObserver(this);
        }
        // Observers get the Boolean result, even when nothing was removed.
        super.notifyChanged(crroutemoved);
        return crroutemoved;
    }

    public void clear() {
        synchronized (items) {
            Iterator<T> i = items.iterator();
            while (i.hasNext()) {
                T object = i.next();
                // Every Observable item is detached, even if notifyOnChange was off when it was
                // added.
                if (object instanceof Observable) {
                    ((Observable) object).deleteObserver(this);
                }
            }
        }
        items.clear();
        super.notifyChanged(null);
    }

    /**{@inheritDoc}*/
    @Override
    public void update(Observable observable, Object data) {
        super.notifyChanged(data);
    }
}
