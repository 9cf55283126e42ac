package com.selnevan.ello.ngn.events;

/**
 * What a registration NOTIFY (reginfo) or a contact element says about this device's
 * registration.
 */
public class RegistrationInfo {
    /** The contact's state ("active", "terminated"). */
    public String state;
    /** The contact's event ("registered", "shortened", "deactivated", ...). */
    public String event;
    /** The registration element's state. */
    public String registrationState;
    /** Seconds left for a shortened registration, 0 otherwise. */
    public int expires;
}
