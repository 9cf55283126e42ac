/*
 * Only a static, publicly writable callbacks slot; it holds null until some caller assigns it.
 */
package com.selnevan.ello.ui.util;

/**
 * Holds the registered application for the callers that reach it as AttachmentStreamReader.instance
 * (set by AppLibRegistry.registerAppInstance).
 */
public class AttachmentStreamReader {
    public static AppLibRegistry.AppLibCallbacks instance = null;
}
