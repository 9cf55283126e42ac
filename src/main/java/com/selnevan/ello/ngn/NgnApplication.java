/*
 * Gives static access to the application context by asking AppContext on every call.
 */
package com.selnevan.ello.ngn;

import android.content.Context;

/**
 * The engine's view of the application: its context, as AppContext keeps it.
 */
public class NgnApplication {
    public static Context getContext() {
        return AppContext.getContext();
    }
}
