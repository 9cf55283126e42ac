/*
 * Turns call-control requests from the UI into Message objects posted to a CallModeler. Each
 * message carries a numeric code in what and a call id or other value in arg1, so the work happens
 * when the modeler handles the message, not inside these methods. Three paths act in other ways: a
 * reject with a message first sends an SMS reply, addCall2 passes the modeler to
 * PhoneUtils.startNewCall, and setMuted calls setSpeakerOn on the modeler.
 */
package com.ixvolia.ello.incallui;

import android.content.Context;
import android.os.Message;
import android.os.RemoteException;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.services.telephony.common.ICallCommandService;
import com.selnevan.ello.log.AppLog;

/**
 * Forwards call commands from the UI to the call handler as messages.
 */
class CallCommandHandler implements ICallCommandService {

    private final Context context;
    /**
     * Receives every posted message; setMuted also calls it directly, and addCall2 passes it to
     * PhoneUtils.startNewCall.
     */
    private final CallModeler handler;

    public CallCommandHandler(Context _conts, CallModeler _handler){
    	context = _conts;
    	handler = _handler;
    }

    @Override
    public void answerCall(int callid) {
    	AppLog.logDebug("SmartChat:CallCommandService","answerCall");
    	// Code 10, with the call id in arg1 and zero in arg2.
    	Message msg = handler.obtainMessage(10,callid,0);
    	handler.sendMessage(msg);
    }

    @Override
    public void rejectCall2(Call call, boolean rejectWithMessage,String message) {
    	AppLog.logDebug("SmartChat:CallCommandService","rejectCall");
    	
    	if(call != null){
    		AppLog.logWarning("SmartChat:CallCommandService","rejectCall()  callId="+call.getCallId()+"  rejectWithMessage="+rejectWithMessage+"  message="+message);
    	} else {
    		// Without a call there is no number to answer and no call id to reject.
    		return;
    	}

        // The SMS reply is sent before the reject message is queued, and only when the caller
        // asked for it and the call has a non-empty number.
        if (rejectWithMessage && !call.getNumber().isEmpty()) {
            RespondViaSmsHelper.respondViaSms(call.getNumber(), message);
        }

    	// Code 11 takes its call id from the Call object rather than from a raw id.
    	Message msg = handler.obtainMessage(11,call.getCallId(),0);
    	handler.sendMessage(msg);
    }

	@Override
    public void disconnectCall(int callid) {
    	AppLog.logDebug("SmartChat:CallCommandService","disconnectCall");
    	// Code 16, with the call id in arg1.
    	Message msg = handler.obtainMessage(16,callid,0);
    	handler.sendMessage(msg);
    }

    @Override
	public void hold2(int callid, boolean hold) {
    	AppLog.logDebug("SmartChat:CallCommandService","hold() callId : "+callid+"  hold : "+hold);
    	// Hold and unhold share one path: true maps to code 12 and false to 13, with the call id
    	// in arg1.
    	int msgId = hold?12:13;
    	Message msg = handler.obtainMessage(msgId,callid,0);
    	handler.sendMessage(msg);
	}

    @Override
	public void merge2() {
    	AppLog.logDebug("SmartChat:CallCommandService","merge()");
    	// Merge (25) and swap (24) name no call, so both args are zero.
    	Message msg = handler.obtainMessage(25,0,0);
    	handler.sendMessage(msg);
	}

    @Override
	public void addCall2() {
    	AppLog.logDebug("SmartChat:CallCommandService","addCall()");
    	// Sends no message; the modeler is handed to PhoneUtils.startNewCall instead.
    	PhoneUtils.startNewCall(handler);
	}

    @Override
	public void swap2() {
    	AppLog.logDebug("SmartChat:CallCommandService","swap()");
    	Message msg = handler.obtainMessage(24,0,0);
    	handler.sendMessage(msg);
	}

    @Override
    public void switchToVideoCall(int callid) {
    	AppLog.logDebug("SmartChat:CallCommandService", "switchToVideoCall callid : " + callid);
    	// Video requests use code 31 to switch, 32 to accept and 33 to reject, each with the call
    	// id in arg1.
    	Message msg = handler.obtainMessage(31,callid,0);
	    handler.sendMessage(msg);
    }
    
	@Override
	public void acceptVideoCall(int callid) {
	    AppLog.logDebug("SmartChat:CallCommandService", "acceptVideoCall callid : " + callid);
	    Message msg = handler.obtainMessage(32,callid,0);
	    handler.sendMessage(msg);	        
	}

	@Override
	public void rejectVideoCall(int callid) {
	    AppLog.logDebug("SmartChat:CallCommandService", "rejectVideoCall callid : " + callid);
	    Message msg = handler.obtainMessage(33,callid,0);
	    handler.sendMessage(msg);
	}
    
    @Override
	public void mute2(boolean mute) {
    	AppLog.logDebug("SmartChat:CallCommandService","mute()");
    	// True mutes with code 14 and false unmutes with code 15.
    	int msgId = (mute?14:15);
    	Message msg = handler.obtainMessage(msgId,0,0);
    	handler.sendMessage(msg);
	}

    @Override
	public void playDtmfTone2(char c, boolean flag) {
    	AppLog.logDebug("SmartChat:CallCommandService","playDtmfTone() : "+c);
    	// Digits map to 0 through 9, '*' to 10, '#' to 11, and the letters A through E in either
    	// case to 12 through 16.
    	int dtmfNumber;
    	switch (c) {
	        case '0': dtmfNumber = 0; break;
	        case '1': dtmfNumber = 1; break;
	        case '2': dtmfNumber = 2; break;
	        case '3': dtmfNumber = 3; break;
	        case '4': dtmfNumber = 4; break;
	        case '5': dtmfNumber = 5; break;
	        case '6': dtmfNumber = 6; break;
	        case '7': dtmfNumber = 7; break;
	        case '8': dtmfNumber = 8; break;
	        case '9': dtmfNumber = 9; break;
	        case 'a': case 'A': dtmfNumber = 12; break;
	        case 'b': case 'B': dtmfNumber = 13; break;
	        case 'c': case 'C': dtmfNumber = 14; break;
	        case 'd': case 'D': dtmfNumber = 15; break;
	        case 'e': case 'E': dtmfNumber = 16; break;
	        case '*': dtmfNumber = 10; break;
            case '#': dtmfNumber = 11; break;
	        default: {
		        // Any other character becomes its offset from '0' and is passed on unchecked; for
		        // example 'f' gives 102 - 48 = 54.
		        dtmfNumber = c - '0';
		        break;
	        }
        }
    	// Flag true sets a fixed duration of 300; false sends -1 in arg2.
    	int duration = (flag?300:-1);
    	// Code 22 carries the tone number in arg1 and the duration in arg2; stopDtmfTone2 sends
    	// code 23.
    	Message msg = handler.obtainMessage(22,dtmfNumber,duration);
    	handler.sendMessage(msg);
	}

    @Override
	public void stopDtmfTone2() {
    	AppLog.logDebug("SmartChat:CallCommandService","stopDtmfTone() : ");
    	Message msg = handler.obtainMessage(23,0,0);
    	handler.sendMessage(msg);
	}

    @Override
	public void selectCall(int number) {
    	// The selected number is placed in both arg1 and arg2.
    	Message msg = handler.obtainMessage(19,number,number);
    	handler.sendMessage(msg);
	}

    @Override
    public void handoutCall2(int callid) throws RemoteException {
    	AppLog.logDebug("SmartChat:CallCommandService","handoutCall() : callId : "+callid);
    	// Code 26, with the call id in arg1.
    	Message msg = handler.obtainMessage(26,callid,0);
    	handler.sendMessage(msg);
    }

    @Override
    public void setMuted(boolean off) throws RemoteException {
        // The flag goes straight to setSpeakerOn on the modeler, on the calling thread, with no
        // message and no log.
        handler.setSpeakerOn(off);
    }

    @Override
    public void onVolumeKeyPressed2(Boolean isUp) throws RemoteException {
    	AppLog.logDebug("SmartChat:CallCommandService","onVolumeKeyPressed()");
    	// The key direction becomes arg1, 1 for up and 0 for down; isUp is a Boolean, so a null
    	// value throws NullPointerException when it is unboxed.
    	Message msg = handler.obtainMessage(30,isUp?1:0,0);
    	handler.sendMessage(msg);
    }

    @Override
    public void onVolumeChange(boolean bVolumeDown, int volume) {
        AppLog.logDebug("SmartChat:CallCommandService", "onVolumeChange : bVolumeDown : " + bVolumeDown);
        // Volume down maps to code 36 and volume up to 35; the volume argument is not forwarded.
        int type = (bVolumeDown)? 36 : 35;
        Message msg = handler.obtainMessage(type, 0, 0);
        handler.sendMessage(msg);
    }
}
