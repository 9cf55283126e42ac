/*
 * A started-only Android service base: onBind returns null, so no client can bind to it, and
 * subclasses add the behaviour.
 */
package com.selnevan.ello.ngn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the service that the engine starts once its services are loaded and stops with them.
 */
public class EngineService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
