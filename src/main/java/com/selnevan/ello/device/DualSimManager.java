/*
 * A separate singleton of DualSimCallRouter with its own static instance. Its getInstance hides
 * the parent's, so both classes' instances exist independently, each holding its own last-passed
 * context.
 */
package com.selnevan.ello.device;

import android.content.Context;

/**
 * The outgoing-call side's name for DualSimCallRouter: places a call on a SIM slot.
 */
public class DualSimManager extends DualSimCallRouter {

    private static DualSimManager instance;

    public static synchronized DualSimManager getInstance(Context context) {
        if (instance == null) {
            instance = new DualSimManager();
        }
        instance.context = context;
        return instance;
    }
}
