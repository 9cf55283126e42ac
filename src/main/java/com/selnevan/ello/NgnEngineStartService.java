/*
 * Starts the engine when the service is created and holds back the intent that started the service
 * until a NativeService.ACTION_STATE_EVENT broadcast arrives. onStartCommand stores the latest
 * intent and start id in fields that the receiver reads later. On the event, an SMS received or
 * deliver intent is redirected to SmsReceiverService and the service is stopped through
 * SmsReceiver; any other intent goes to AppLibRegistry.callbacks, which also stops the service.
 * onDestroy unregisters the receiver and clears the stored intent and id.
 */
package com.selnevan.ello;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.provider.Telephony;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ui.util.AppLibRegistry;

public class NgnEngineStartService extends Service {
    private static boolean registered = false;
    private int mStartId = -1;
    private Intent mIntent = null;
    private static BroadcastReceiver receiver = null;

    @Override
    public  IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        AppLog.logDebug("SmartChat:NgnEngineStartService", "Enter onCreate");
        // The receiver reads mIntent and mStartId when the event fires, not when it is built, so
        // it acts on the most recent onStartCommand.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                AppLog.logDebug("SmartChat:NgnEngineStartService", "onReceive()");

                if (NativeService.ACTION_STATE_EVENT.equals(action)){
                    String startAction = mIntent != null ? mIntent.getAction() : null;
                    if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(startAction) ||
                            Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(startAction)) {
                        AppLog.logDebug("SmartChat:NgnEngineStartService", "Engine started now. Start the SmsReceiverService");
                        // Retargets the stored intent at SmsReceiverService while keeping its
                        // action and extras, so the message service receives the original SMS
                        // broadcast.
                        mIntent.setClass(context, SmsReceiverService.class);
                        AppLog.logDebug("SmartChat:NgnEngineStartService", "mIntent.getAction() : " + mIntent.getAction());
                        com.selnevan.ello.SmsReceiver.startMessageService(context, mIntent);
                        com.selnevan.ello.SmsReceiver.stopEngineService(NgnEngineStartService.this, mStartId);
                    } else {
                        AppLibRegistry.callbacks.handleIntent(mIntent);
                        AppLibRegistry.callbacks.stopService(NgnEngineStartService.this, mStartId);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();

        filter.addAction(NativeService.ACTION_STATE_EVENT);
        // From Android 13 a flag states whether other apps may send to a dynamically registered
        // receiver; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app and the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
        registered = true;

        // The engine is started only after the receiver is registered, so a state event sent
        // during start-up has a receiver waiting.
        Engine.initPlugins().start();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        AppLog.logDebug("SmartChat:NgnEngineStartService", "Enter onStartCommand");
        mIntent = intent;
        mStartId = startId;

        // If the process is killed, the system does not recreate the service to redeliver this
        // intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        AppLog.logDebug("SmartChat:NgnEngineStartService", "onDestroy");
        if (registered) {
            unregisterReceiver(receiver);
        }
        mStartId = -1;
        mIntent = null;
    }
}
