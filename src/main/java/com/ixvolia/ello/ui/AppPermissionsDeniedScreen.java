/*
 * Lists the permission groups the app is still denied and offers two ways on: opening this app's
 * system settings page, or broadcasting a finish event and closing. onCreate wires both buttons to
 * the shared onClick and picks the message by the carrier's messaging support. onResume rebuilds
 * the list from the current denied groups on every resume and finishes once none remain, so
 * granting them in settings and coming back closes the screen.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class AppPermissionsDeniedScreen extends Activity implements View.OnClickListener {

    private static final String TAG = "SmartChat:AppPermissionsDeniedScreen";

    private TextView  messageView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug(TAG, "onCreate Enter");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_permission_denied_layout);

        Button settingsButton = (Button) findViewById(R.id.settings);
        Button privacyPolicyButton = (Button) findViewById(R.id.privacy_policy);

        settingsButton.setOnClickListener(this);
        privacyPolicyButton.setOnClickListener(this);;

        messageView = (TextView) findViewById(R.id.app_permission_message);

        // Whether messaging is supported picks between the SMS and the voice-only wording.
        boolean isSMSCapabilityEnabled = AppLibRegistry.getCarrierConfig().isMessagingSupported();
        if(isSMSCapabilityEnabled) {
            messageView.setText(com.ixvolia.ello.R.string.permission_denial_message);
        } else {
            messageView.setText(com.ixvolia.ello.R.string.permission_denial_message_voice_only);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.logDebug(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.logDebug(TAG, "onResume");

        ListView list = (ListView) findViewById(R.id.app_permission_denied_list);
        // Read again on each resume because permissions may have changed in system settings while
        // this screen was in the background.
        HashSet<String> deniedItems =
                        TelephonyUtils.getDeniedPermissionGroups();
        if (deniedItems.size() > 0) {
            // Copying the set into a list gives the adapter an indexed collection; the order
            // follows the HashSet's iteration and is not defined.
            ArrayList<String> content = new ArrayList<String>(deniedItems);
            AppPermissionsDeniedListAdapter adapter =
                                            new AppPermissionsDeniedListAdapter(
                                                        this, content);
            for (String item : content) {
                adapter.add(item);
            }
            // Handover adapter to the list view
            list.setAdapter(adapter);
        } else {
            // An empty set leaves nothing to ask for, so the screen closes instead of showing an
            // empty list.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings:
                // The package URI points the settings page at this app's own details, where its
                // permissions can be changed.
                Intent settingsIntent =
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                // NEW_TASK starts the settings page in its own task.
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);
                break;
            case R.id.privacy_policy:
                // The broadcast carries only the action with no extras; this screen finishes right
                // after sending it, and as the last case it needs no break.
                Intent displayIntent =
                        new Intent("com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_START");
                AppContext.getContext().sendBroadcast(displayIntent);
                finish();
        }
    }
}
