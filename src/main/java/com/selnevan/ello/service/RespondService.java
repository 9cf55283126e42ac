package com.selnevan.ello.service;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ui.util.SmsSender;
import com.selnevan.ello.ui.util.TelephonyUtils;

/**
 * Service that logs the action of each incoming intent and shows it in a toast message; a respond-via-message
 * intent's text is sent as an SMS to the number in its data.
 */
public class RespondService extends IntentService {

    private static final String LOG_TAG = "SmartChat:RespondService";

	public RespondService() {
		// The log tag also names the worker thread.
		super(LOG_TAG);
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
        AppLog.logWarning(LOG_TAG, "onHandleIntent");
        // The intent may be null; then only the entry line is logged.
        if(intent != null){
            final String action = intent.getAction();
            AppLog.logWarning(LOG_TAG, "intent Action: " + action);
            Toast.makeText(getApplicationContext(), "intent action: " + action, Toast.LENGTH_LONG).show();
            if (TelephonyUtils.isSdkAtLeast18() && "android.intent.action.RESPOND_VIA_MESSAGE".equals(action)) {
                SmsSender.sendSms(getApplicationContext(), intent.getData().getSchemeSpecificPart(),
                        intent.getStringExtra(Intent.EXTRA_TEXT), true, 0);
            }
        }
		
	}
}
