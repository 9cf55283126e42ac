/*
 * Shows a one-button recovery prompt and runs the full recovery when the user confirms it. askUser
 * stops the app's services and launches this activity in a new task. The OK button resets the two
 * static flags, finishes the activity and calls RecoveryUtilities.doAllRecovery. That call wipes
 * the databases, the preferences other than StartLogger's, and the cache, then ends the process.
 * onBackPressed sets isRecoveryUIBackPress and onResume clears it.
 */
package com.ixvolia.ello.recovery.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sonus.wificalling.R;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.selnevan.ello.log.AppLog;

public class RecoveryOptionUI extends Activity {
    protected static final String TAG = "SmartChat:RecoveryOptionUI";
    public static boolean isRecoveryPending =false;
    public static boolean isRecoveryUIBackPress =false;

    TextView alertTitle;
    TextView alertText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logDebug(TAG,"onCreate()");

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_alert_popup_single_button);

        alertTitle=(TextView) findViewById(R.id.alert_title);
        alertTitle.setText(com.ixvolia.ello.R.string.recovery_dialog_title);

        alertText=(TextView) findViewById(R.id.alert_message);
        alertText.setText(com.ixvolia.ello.R.string.recovery_dialog_alert);

        View okButton = findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.logDebug(TAG, "click approve");
                isRecoveryPending = false;
                isRecoveryUIBackPress = false;
                // finish is requested before doAllRecovery because that call ends with
                // System.exit(0) and never returns.
                finish();
                RecoveryUtilities.doAllRecovery();
            }
        });

        IxvoliaAppUtils.setStatusBarColor(this, getResources().getColor(R.color.ColorPrimary));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppLog.logDebug(TAG, "click back");
        // The flag is set after super, so it marks a dismissal without confirmation; onResume
        // clears it again if the activity comes back.
        isRecoveryUIBackPress = true;
    }

    public static boolean askUser() {

        Intent intent = new Intent (RecoveryUtilities.getContext(), RecoveryOptionUI.class);
        // The context comes from RecoveryUtilities.getContext rather than from an activity, so
        // NEW_TASK is needed to start the activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Services are stopped before the prompt appears, so they are already down while the user
        // decides.
        RecoveryUtilities.stopOurServices();
        RecoveryUtilities.getContext().startActivity(intent);
        // This always returns true.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRecoveryUIBackPress = false;
        AppLog.logDebug(TAG, "onResume()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logDebug(TAG, "onDestroy()");


    }
}
