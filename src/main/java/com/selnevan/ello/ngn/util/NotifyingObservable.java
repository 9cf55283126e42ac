package com.selnevan.ello.ngn.util;

import java.util.Observable;

/**
 * Observable that notifies its observers on every change.
 */
public abstract class NotifyingObservable extends Observable {
    /**
     * Marks this object as changed and notifies the observers.
     *
     * @param data data passed to the observers
     */
    protected void notifyChanged(Object data) {
        // Required, because notifyObservers does nothing unless the changed flag is set.
        // notifyObservers clears the flag again.
        super.setChanged();
        super.notifyObservers(data);
    }
}
