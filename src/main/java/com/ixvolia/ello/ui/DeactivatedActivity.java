/*
 * Shows the deactivated layout, then initializes AppLibRegistry.callbacks with the app context and
 * releases them.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.os.Bundle;

import com.sonus.wificalling.R;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ui.util.AppLibRegistry;

public class DeactivatedActivity extends Activity {

    @Override
    public void onCreate(Bundle icicle) {
        AppLog.logDebug("SmartChat:DeactivatedActivity", "onCreate");
        super.onCreate(icicle);
        setContentView(R.layout.activity_deactivated);
        // Initialize runs first, then release, in that order, while this screen stays open.
        AppLibRegistry.callbacks.initialize(AppContext.getContext());
        AppLibRegistry.callbacks.release();
    }
}
