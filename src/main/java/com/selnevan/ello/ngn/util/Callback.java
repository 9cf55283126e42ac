package com.selnevan.ello.ngn.util;

/**
 * A callback that handles the result of an operation.
 */
public interface Callback<T> {

    /**
     * Handles call back events.
     */
    void onResult(T result, Object[]... args);
}
