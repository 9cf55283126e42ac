/*
 * Wires the singletons together once, in the constructor, and after that only relays: each
 * CallModeler event passes unchanged to CallList, AudioRouter or InCallPresenter. The constructor
 * sets up the command client and the presenter before it registers the monitor with CallModeler,
 * so the UI side is in place before the monitor starts receiving events. Bluetooth status changes
 * are only logged.
 */
package com.ixvolia.ello.incallui;

import android.content.Context;

import com.ixvolia.android.callhelpers.HandoverCallerIdPresenter;
import com.ixvolia.android.incallui.AudioRouter;
import com.ixvolia.android.incallui.CallCommandClient;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.services.telephony.common.Call;
import com.selnevan.ello.log.AppLog;

import java.util.List;

/**
 * Joins the call model to the in-call UI: hands the UI the command handler, sets up
 * InCallPresenter, and feeds CallList and AudioRouter from CallModeler's events.
 */
class CallStateMonitor implements CallModeler.CallModelerListener {

    private static final String TAG = "SmartChat:CallStateMonitor";

    CallStateMonitor(Context context, CallModeler callModeler, CallCommandHandler commandHandler) {
        // Gives the UI's command client the handler that receives answer, hold and the other
        // commands.
        CallCommandClient.getInstance().setService(commandHandler);
        // The application context stays the same when the service is created again, so a later
        // setUp finds the presenter set up with the same objects.
        InCallPresenter.getInstance().setUp(context.getApplicationContext(), CallList.getInstance(),
                AudioRouter.getInstance());
        CallList.getInstance().addListener(HandoverCallerIdPresenter.getInstance(context));
        // Registered last, after the UI side has been set up.
        callModeler.addListener(this);
    }

    @Override
    public void onCallListChanged(List<Call> calls) {
        CallList.getInstance().onUpdate(calls);
    }

    @Override
    public void onAudioModeChanged(int audioMode, boolean muteState) {
        AudioRouter.getInstance().onAudioModeChanged(audioMode, muteState);
    }

    @Override
    public void onSupportedModesChanged(int audioModes) {
        AudioRouter.getInstance().onSupportedAudioModesChanged(audioModes);
    }

    @Override
    public void onIncomingCall(Call call) {
        // An incoming call arrives through its own path, separate from the full-list update.
        CallList.getInstance().onIncoming(call);
    }

    @Override
    public void onCallDisconnected(Call call) {
        CallList.getInstance().onDisconnect(call);
    }

    @Override
    public void onBluetoothStatusChanged(int status) {
        // Only logs; no audio route is changed here.
        AppLog.logWarning(TAG, "Bluetooth route not available, status: " + status);
    }

    @Override
    public void onHandoverStatusChanged(int status) {
        // Handover status goes to the presenter, not to CallList.
        InCallPresenter.getInstance().notifyHandoverStatus(status);
    }
}
