/*
 * Shows a single re-activation alert as soon as the activity is created and then acts on how the
 * user leaves it. The dialog is built in onCreate and kept in alertDialog so both callbacks can
 * dismiss it. onClick, the listener this activity hands to DialogFactory with the dialog,
 * terminates the app, starts the engine if it is not already started, and opens
 * ActivationStartActivity. onCancel only dismisses the dialog and finishes, so no new screen
 * follows.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ui.ActivationStartActivity;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ui.util.AppLibRegistry;

public class HandleNotificationClick extends Activity implements DialogInterface.OnCancelListener, View.OnClickListener {
    
    /**
     * Assigned in showReconfigDialog before any callback can fire; onClick and onCancel both
     * dereference it.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logDebug("SmartChat:HandleNotificationClick", "Enter onCreate of HandleNotificationClick");
        showReconfigDialog();
    }
    
    private void showReconfigDialog(){
        // The message shown depends on whether the carrier config supports messaging.
        AppLog.logDebug("SmartChat:HandleNotificationClick", "Your token value expired. Now, instead of going to CLV/ServiceActivationStart screen, you will need to re-activate again");
        // With messaging supported reconfig_popup_msg shows, else the voice-only text.
        alertDialog = (AlertDialog) DialogFactory.createPositiveButtonDialog(this, AppLibRegistry.getCarrierConfig().isMessagingSupported()?
                R.string.reconfig_popup_msg:R.string.reconfig_popup_voice_only, this, 0, android.R.drawable.ic_dialog_alert, R.string.ok_button);
        alertDialog.show();
        // Touches outside the dialog are ignored, so only other cancel paths, such as the back key
        // if the dialog is cancelable, reach onCancel.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnCancelListener(this);
    }
    
    @Override
    public void onClick(View arg0) {
        AppLog.logDebug("SmartChat:HandleNotificationClick", "Inside onclick dialog");
        alertDialog.dismiss();
        // The app is terminated before the engine is checked and before activation is opened.
        IxvoliaAppUtils.terminateApp(HandleNotificationClick.this, false, false);
        // start() runs only when isStarted() is false; an engine that is already running is left
        // as it is and only logged.
        if(!Engine.initPlugins().isStarted()) { Engine.initPlugins().start(); }
        else {AppLog.logTrace("SmartChat:HandleNotificationClick", "Failed to start engine..");}
        Intent intent = new Intent(HandleNotificationClick.this, ActivationStartActivity.class);
        startActivity(intent);  
    }
    
    @Override
    public void onCancel(DialogInterface arg0) {
        AppLog.logDebug("SmartChat:HandleNotificationClick", "Inside cancel dialog");
        alertDialog.dismiss();
        finish();
    }

}
