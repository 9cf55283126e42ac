/*
 * Adds no fields or overrides, so all of its behaviour comes from the parent fragment; newInstance
 * just calls the no-argument constructor and attaches no arguments.
 */
package com.ixvolia.ello.activation.ui;

/**
 * The number verification step of activation. It is the number entry screen of
 * {@link ServiceActivationAltNumberFragment} under its own fragment tag, so that
 * ActivationStartActivity can tell the first number entry from the alternate number entry.
 */
public class ServiceActivationNumberVerificationFragment extends ServiceActivationAltNumberFragment {

    public static ServiceActivationNumberVerificationFragment newInstance() {
        return new ServiceActivationNumberVerificationFragment();
    }
}
