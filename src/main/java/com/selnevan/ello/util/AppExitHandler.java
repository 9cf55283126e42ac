/*
 * Hands out one lazily created shared handler, built under the class lock, whose single method
 * asks the registered app callbacks to terminate the application with the current context.
 */
package com.selnevan.ello.util;

import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ui.util.AppLibRegistry;

/**
 * Ends the whole application after a fatal activation error.
 */
public class AppExitHandler {

    private static AppExitHandler instance;

    public static synchronized AppExitHandler getInstance() {
        if (instance == null) {
            instance = new AppExitHandler();
        }
        return instance;
    }

    public void exitApplication() {
        AppLibRegistry.callbacks.terminateApp(AppContext.getContext(), false);
    }
}
