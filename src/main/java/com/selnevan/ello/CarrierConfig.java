/*
 * Lets a carrier's configuration say whether it offers messaging.
 */
package com.selnevan.ello;

/**
 * What a carrier's configuration answers about the features it offers.
 */
public interface CarrierConfig {
    boolean isMessagingSupported();
}
