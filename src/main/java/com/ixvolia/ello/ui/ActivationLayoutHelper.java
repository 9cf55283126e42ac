/*
 * Declares the carrier-supplied ids and the terms click binding of the activation start screen;
 * getInstance returns the same carrier helper as AboutViewHelper, typed at this level.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.View;

/**
 * The carrier's views of the activation start screen. The carrier helper in use
 * (AboutViewHelper.getInstance) answers for it.
 */
public abstract class ActivationLayoutHelper extends CarrierStringResources {

    public static ActivationLayoutHelper getInstance(Context context) {
        // The object returned is always a subclass instance, since the carrier helper extends
        // AboutViewHelper, which extends this class.
        return AboutViewHelper.getInstance(context);
    }

    public abstract int getStartMessage1Id();

    public abstract int getStartMessage2Id();

    public abstract int getPrivacyPolicyMessage3Id();

    public abstract int getPrivacyPolicyMessage4Id();

    public abstract int getWifiIconId();

    public abstract int getTermsCheckboxId();

    public abstract int getNoClirMessageCheckboxId();

    public abstract int getNoClirCheckboxId();

    public abstract void bindTncClick(Context context, View tnCTextView);
}
