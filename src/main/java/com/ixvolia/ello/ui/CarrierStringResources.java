/*
 * Declares the carrier's message ids. getSimCheckFailureMessageId reuses getSimErrorMessage, so a
 * subclass that overrides only the latter changes both.
 */
package com.ixvolia.ello.ui;

import android.content.Context;

/**
 * The carrier's message texts. The carrier helper in use (AboutViewHelper.getInstance) answers
 * for it.
 */
public abstract class CarrierStringResources extends WifiAboutViewHelper {

    public static CarrierStringResources getInstance(Context context) {
        return AboutViewHelper.getInstance(context);
    }

    public abstract int getSimErrorMessage();

    /** The message shown when the SIM check fails before activation. */
    public int getSimCheckFailureMessageId() {
        return getSimErrorMessage();
    }
}
