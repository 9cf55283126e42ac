package com.android.mms.transaction;

/**
 * Stand-in for the MMS library's exception, under the name the app calls.
 */
public class g extends Exception {
    public g(String message) {
        super(message);
    }
}
