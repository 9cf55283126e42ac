/*
 * Checked exception type, created with or without a detail message.
 */
package com.selnevan.ello.ui.util;

public class AppException extends Exception {

    public AppException() {
        super();
    }

    public AppException(String message) {
        super(message);
    }
}
