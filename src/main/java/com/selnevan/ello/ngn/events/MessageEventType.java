/*
 * Outcomes of a MESSAGE that the engine reports, carried inside NgnMessagingEventArgs.
 */
package com.selnevan.ello.ngn.events;

/**
 * Messaging (MESSAGE) events that the engine reports.
 */
public enum MessageEventType {
    INCOMING, OUTGOING, SUCCESS, FAILURE
}
