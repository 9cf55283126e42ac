/*
 * Holds an account id that is set once and never changed; a null id is accepted and prints as
 * PhoneAccountHandle[null].
 */
package com.ixvolia.android.telecom;

/**
 * Names the account (SIM slot or Wi-Fi line) a call is answered or placed on.
 */
public class PhoneAccountHandle {
    private final String id;

    public PhoneAccountHandle(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "PhoneAccountHandle[" + id + "]";
    }
}
