/*
 * Checked exception that carries a message when a badge count cannot be delivered.
 */
package com.ixvolia.ello.badge;

public class BadgeException extends Exception {
    public BadgeException(String message) {
        super(message);
    }
}
