/*
 * Callback contract with one no-argument method signalling that activation has finished.
 */
package com.ixvolia.ello.configuration.ui;

public interface ActivationCallback {
    void onActivationDone();
}
