/*
 * Builds the intent that announces the in-call UI is showing, with its action and the app's own
 * package as target so only this app receives it. A null context yields null instead of an intent.
 */
package com.ixvolia.android.broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * The sticky broadcast that tells the app the in-call UI is showing.
 */
public class InCallIntentFactory {

    public static final String ACTION_INCALL_UI_SHOWN = "com.android.incallui.intent.action.INCALL_UI_SHOWN";

    public static Intent create(Context context) {
        if (context == null) {
            return null;
        }
        Intent intent = new Intent(ACTION_INCALL_UI_SHOWN);
        intent.setPackage(context.getPackageName());
        return intent;
    }
}
