package com.selnevan.ello.ngn.util;

/**
 * Decides whether an item is kept by NgnCollectionUtils and ObservableList.
 */
public interface Filter<T> {

    boolean matches(T item);
}
