/*
 * Routes an outgoing message with several recipients either as one group MMS through MmsLibWrapper
 * or as separate SMS through SmsSender. sendMessage chooses the path from the group-messaging
 * config flag and from whether a bitmap is attached, then hands off to one of two private helpers.
 * The class is a lazily created singleton that holds no other state.
 */
package com.ixvolia.ello.message;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvolia.mmslib.MmsLibWrapper;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.PhoneStateMonitor;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.SmsSender;

import java.util.LinkedHashSet;

public class MessageSender {
    private static MessageSender instance = null;

    public static MessageSender getInstance() {
        if (instance == null)
            instance = new MessageSender();
        return instance;
    }

    public void sendMessage(Context context, Bitmap bitmap, String[] address, String message, String sentIntent, int slotId) {
        AppLog.logDebug("SmartChat:MessageSender", "sendMessage");
        if (address.length > 1) {
            AppLog.logDebug("SmartChat:MessageSender", "Multiple Recipients");
            // NgnConfigKeys.groupMessagingEnabled is passed as the default for the MMS_GROUP_MMS
            // lookup.
            boolean isGroupMmsEnabled = Engine.initPlugins().getConfig().getBoolean("MMS_GROUP_MMS", NgnConfigKeys.groupMessagingEnabled);
            if (isGroupMmsEnabled) {
                AppLog.logDebug("SmartChat:MessageSender", "Group Messaging Enabled");
                sendGroupMms(context, bitmap, address, message, sentIntent);
            } else {
                AppLog.logDebug("SmartChat:MessageSender", "Group Messaging not Enabled");
                // For example, three recipients with group messaging off and no bitmap become
                // three SMS sends. With a bitmap they still go out as one group MMS, since an
                // attachment cannot travel by SMS.
                if (bitmap == null) {
                    AppLog.logDebug("SmartChat:MessageSender", "The message is text only (no attachment). Send the message as separate SMS messages");
                    sendBroadcastSms(address, sentIntent, context, slotId);
                } else {
                    AppLog.logDebug("SmartChat:MessageSender", "The message has an attachment, send it as a single group MMS message.");
                    sendGroupMms(context, bitmap, address, message, sentIntent);
                }
            }
        }
    }

    private void sendBroadcastSms(String[] address, String message, Context context, int slotId) {
        // LinkedHashSet keeps the recipients in the order the caller gave them.
        LinkedHashSet<NgnPhoneNumber> memberList = new LinkedHashSet<NgnPhoneNumber>();
        for (String recipient : address) {
            AppLog.logWarning("SmartChat:MessageSender", "sendBroadCastSMS recipient : " + recipient);
            memberList.add(new NgnPhoneNumber(recipient));
        }
        AppLog.logDebug("SmartChat:MessageSender", "sendBroadCastSMS : memberList.size() : " + memberList.size());
        // Wi-Fi delivery is requested only when the Wi-Fi SMS feature is on and SipService reports
        // elloCallAvailable; otherwise it is false.
        boolean wifiOver = FeaturesUtil.isWiFiSMSEnabled(context) && SipService.elloCallAvailable ? true : false;
        SmsSender.sendBroadcastSms(context, memberList, message, wifiOver, slotId);
    }

    private void sendGroupMms(Context context, Bitmap bitmap, String[] number, String content, String subject) {
        AppLog.logDebug("SmartChat:MessageSender", "sendGroupMMS");
        // The current PhoneStateMonitor cellular flag is passed to the library together with the
        // recipients and the bitmap.
        MmsLibWrapper.getInstance().sendGroupMMSMessage(context, bitmap, number, null, subject, PhoneStateMonitor.cellularServiceAvailable);
        // Analytics record a mobile-originated MMS, with the active network type, only while
        // elloCallAvailable is set.
        if (SipService.elloCallAvailable) {
            int connectionType = NetworkUtils.getActiveNetworkType();
            AppLog.logDebug("SmartChat:MessageSender", "connNetType " + connectionType);
            AnalyticsUtil.onMmsEvent(AnalyticsUtil.CallDirection.MO, connectionType);
        }
    }
}
