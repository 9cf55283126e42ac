/*
 * Outcomes of a subscribe or unsubscribe request (succeeded, failed or in progress), plus an
 * arrived NOTIFY.
 */
package com.selnevan.ello.ngn.events;

/**
 * Subscription (SUBSCRIBE/NOTIFY) events that the engine reports.
 */
public enum SubscriptionEventType {
    SUBSCRIPTION_OK, SUBSCRIPTION_NOK, SUBSCRIPTION_INPROGRESS,
    UNSUBSCRIPTION_OK, UNSUBSCRIPTION_NOK, UNSUBSCRIPTION_INPROGRESS, INCOMING_NOTIFY
}
