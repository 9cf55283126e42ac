/*
 * A shared router that places a cellular call on a SIM slot. It asks DeviceManager for a
 * device-specific dual-SIM manager and hands the call to it when one exists. Otherwise it starts a
 * plain ACTION_CALL intent, which ignores the slot. Failures on the fallback path are only logged,
 * and the caller is not told.
 */
package com.selnevan.ello.device;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selnevan.ello.log.AppLog;

/**
 * Places a cellular call on a given SIM slot: through the running device's dual-SIM manager
 * (DeviceManager) when there is one, else with a plain call intent.
 */
public class DualSimCallRouter {

    private static final String TAG = "SmartChat:DualSimCallRouter";
    private static DualSimCallRouter instance;
    protected Context context;

    protected DualSimCallRouter() {
    }

    public static synchronized DualSimCallRouter getInstance(Context context) {
        if (instance == null) {
            instance = new DualSimCallRouter();
        }
        // Each getInstance call replaces the stored context, so isSecondSimCall uses whichever
        // context was passed most recently.
        instance.context = context;
        return instance;
    }

    /** True when a dialled call's intent asks for the second SIM (slot 1). */
    public boolean isSecondSimCall(Intent intent) {
        DeviceManager manager = DeviceManager.getInstance(context);
        // Without a device manager or without intent extras, the answer is false without asking
        // the manager.
        return manager != null && intent.getExtras() != null && manager.isSecondSimCall(intent);
    }

    public void placeCall(Context context, String number, int slot) {
        // Uses the context passed to this call, not the stored one.
        DeviceManager manager = DeviceManager.getInstance(context);
        AppLog.logWarning(TAG, "placeCall slot: " + slot + " manager: " + manager);
        if (manager != null) {
            manager.initiateCall(context, number, slot);
            return;
        }
        // Uri.fromParts encodes the number as the scheme-specific part, so characters such as "#"
        // are not read as a fragment.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            AppLog.logWarning(TAG, "Call failed: " + e);
        }
    }
}
