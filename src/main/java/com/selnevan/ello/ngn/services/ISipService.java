/*
 * Contract for a SIP service that moves between networks and reports its default identities.
 */
package com.selnevan.ello.ngn.services;

/**
 * The SIP service's identities and its moves between Wi-Fi and mobile data.
 */
public interface ISipService {
    boolean handin();

    boolean handout();

    String getDefaultIdentity();

    String getDefaultSipUriIdentity();
}
