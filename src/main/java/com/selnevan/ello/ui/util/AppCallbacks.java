/*
 * One static, publicly writable callbacks slot; it reads null until some caller assigns it.
 */
package com.selnevan.ello.ui.util;

/**
 * Holds the registered application for the callers that reach it as AppCallbacks.callbacks
 * (set by AppLibRegistry.registerAppInstance).
 */
public class AppCallbacks {
    public static AppLibRegistry.AppLibCallbacks callbacks = null;
}
