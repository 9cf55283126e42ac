/*
 * The most derived of an abstract chain (CarrierStringResources, then ActivationLayoutHelper, then
 * this class), and every getInstance in the chain returns the same carrier helper. Screens ask it
 * for layout and resource ids, visibility toggles and click bindings. Its one concrete routine
 * finds supplementary characters in message text, and everything else is left to the carrier
 * subclass.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixvolia.ello.carrier.CarrierCustomizeUIHelper;
import com.selnevan.ello.ngn.AppContext;

import java.util.ArrayList;

/**
 * The carrier's customisation of the screens (about view, activation, notifications, message
 * hints). CarrierCustomizeUIHelper is the carrier's answer; the screens call it by the names below.
 */
public abstract class AboutViewHelper extends ActivationLayoutHelper {

    public static AboutViewHelper getInstance(Context context) {
        return CarrierCustomizeUIHelper.getInstance(context);
    }

    public static AboutViewHelper getInstance() {
        // Uses the app-wide context when the caller has none.
        return getInstance(AppContext.getContext());
    }

    /** Prepares the emoticon handling of message text; the counting below needs no table. */
    public static void initEmoticons(Context context) {
        // Only fetches the helper and drops the result, so any setup happens when the helper is
        // obtained.
        getInstance(context);
    }

    /**
     * The positions of the characters of message that take 4 bytes in UTF-8 (emoji and other
     * characters outside the basic plane), e.g. "a\uD83D\uDE00b" gives [1].
     */
    public ArrayList<Integer> count4byteCharWithLocation(String message) {
        ArrayList<Integer> locations = new ArrayList<Integer>();
        // A null message gives an empty list rather than an exception.
        if (message == null) {
            return locations;
        }
        for (int i = 0; i < message.length(); i++) {
            // A high surrogate starts a supplementary character, so its index is recorded and the
            // low half skipped; for example, two emoji in a row give [0, 2].
            if (Character.isHighSurrogate(message.charAt(i))) {
                locations.add(i);
                // Skips the next char as the low half; a lone high surrogate at the end is still
                // recorded, and the loop then ends.
                i++;
            }
        }
        return locations;
    }

    public abstract void setActivationNumVerVisibility(Activity activity, boolean visibility);

    public abstract boolean isActivationNumVerIconVisible(Activity activity);

    public abstract int getSpinnerItemLayoutId();

    public abstract void setActivationActivateVisibility(Activity activity, boolean visibility);

    public abstract boolean isActivationActivateIconVisible(Activity activity);

    public abstract int getUnsetIdPrimary();

    public abstract int getUnsetIdSecondary();

    /**
     * unreadStatus is passed through unchanged; the carrier subclass decides how it styles the two
     * views.
     */
    public abstract void applyUnreadStyle(Context context, TextView subTextView, TextView mainTextView, int unreadStatus);

    public abstract int getWifiSmsHintTextId();

    public abstract int getVersionViewId();

    public abstract int getLauncherIconId();

    public abstract int getTncViewId();

    public abstract int getTutorialButtonId();

    public abstract void bindTutorialClick(Context context, View tutorialButton);
}
