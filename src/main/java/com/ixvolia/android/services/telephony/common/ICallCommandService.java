/*
 * Declares the call-control commands as plain methods that take call ids, flags, digits and volume
 * values, so a caller needs only this type to drive calls. Only handoutCall2, setMuted and
 * onVolumeKeyPressed2 declare RemoteException, so callers must catch it for those three alone.
 */
package com.ixvolia.android.services.telephony.common;

import android.os.RemoteException;

/**
 * The commands the in-call UI sends to the call handler (com.ixvolia.ello.incallui.CallCommandHandler).
 */
public interface ICallCommandService {
    void answerCall(int callId);
    void rejectCall2(Call call, boolean rejectWithMessage, String message);
    void disconnectCall(int callId);
    void hold2(int callId, boolean hold);
    void merge2();
    void addCall2();
    void swap2();
    void switchToVideoCall(int callId);
    void acceptVideoCall(int callId);
    void rejectVideoCall(int callId);
    void mute2(boolean mute);
    void playDtmfTone2(char digit, boolean timedShortTone);
    void stopDtmfTone2();
    void selectCall(int number);
    void handoutCall2(int callId) throws RemoteException;
    void setMuted(boolean off) throws RemoteException;
    void onVolumeKeyPressed2(Boolean isUp) throws RemoteException;
    void onVolumeChange(boolean volumeDown, int volume);
}
