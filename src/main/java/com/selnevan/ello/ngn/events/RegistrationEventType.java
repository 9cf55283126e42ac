/*
 * Outcomes of a register or unregister request: succeeded, failed, or still in progress.
 */
package com.selnevan.ello.ngn.events;

/**
 * Registration events that the engine reports.
 */
public enum RegistrationEventType {
    REGISTRATION_OK, REGISTRATION_NOK, REGISTRATION_INPROGRESS,
    UNREGISTRATION_OK, UNREGISTRATION_NOK, UNREGISTRATION_INPROGRESS
}
