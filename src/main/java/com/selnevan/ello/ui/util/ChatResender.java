/*
 * Lazily created singleton that reacts to a resend request by reading the account credentials from
 * the engine. When they are present and secure, it stops the RP-ack timer and resends all pending
 * Wi-Fi SMS on a new thread. Otherwise it marks the messages being sent as failed.
 */
package com.selnevan.ello.ui.util;

import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.store.NgnCredentials;
import com.selnevan.ello.ngn.sip.SipService;

public class ChatResender {
    private static ChatResender instance = null;

    private ChatResender() {
        instance = this;
    }

    /**
     * The object is created on the first call and returned afterwards; the constructor also
     * assigns instance, so both writes store the same object.
     */
    public static ChatResender getInstance() {
        if (instance == null) {
            instance = new ChatResender();
        }
        return instance;
    }

    public void resendUnacknowledged() {
        AppLog.logDebug("SmartChat:ChatResend", "rpAckWiFiMessageHandler");
        NgnCredentials creds = Engine.initPlugins().getAccountSettings();

        // Secure credentials take the resend path. Missing or any other credentials mark the pending
        // messages as failed instead.
        if (creds != null && creds.isSecure()) {
            SipService.AlarmHandler.stopWifiRpAckTimer();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    SmsSender.resendAllPendingWiFiSms();
                }
            });
            t.start();
        } else {
            AppLog.logDebug("SmartChat:ChatResend", "rpAckWiFiMessageHandler " + "Not Registered");
            SmsSender.markSendingSmsAsFailed();
        }
    }
}
