package com.selnevan.ello.ui.util;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.Toast;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.R;
import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.activation.PhoneStateMonitor;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.SmsSession;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.sip.NgnSipService;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.remotetester.RemoteTesterReporter;
import com.selnevan.ello.services.messaging.conversation.MessagingServiceImpl;
import com.selnevan.ello.services.messaging.intents.MessagingUtil;
import com.selnevan.ello.ui.model.AttachmentData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class SmsSender {

    /**
     * Pending state of a multi-chunk WiFi SMS, reusing the AttachmentData fields: count is the
     * message id, label the receiver, subtypeByte the total chunk count, typeByte the last
     * sequence number sent, statusByte the reference number, enabled the emoji flag and entries
     * the chunks not yet sent; null when no chunks are waiting.
     */
    public static AttachmentData chunkMessages = null;
    /**
     * State of the WiFi broadcast in progress; null when no broadcast is being sent one member at
     * a time.
     */
    public static GroupSendState groupSendState = null;
    /**
     * Set by divideMessageInChunks, read by getChunkSize and sendSmsRequestToNetwork, and cleared
     * to false once the first chunk has gone to a session.
     */
    public static boolean hasEmoji = false;
    /**
     * Body of the self SMS; sendSmsDirect also compares against it to decide whether the text may
     * bypass the default SMS app.
     */
    public static String selfSmsLabel = "Self SMS for CS Procedure";

    /**
     * Takes the WiFi path only when the caller asks for it, the SIP service flag reports
     * availability, WiFi SMS is enabled and the slot is 0; any failed check falls through to the
     * cellular path for the same slot.
     */
    public static void sendSms(Context context, String number,
                               String message, boolean tryWifiFirst, int simSlot) {
        if (tryWifiFirst && SipService.elloCallAvailable) {
            if (FeaturesUtil.isWiFiSMSEnabled(context)) {
                if (simSlot == 0) {
                    // If true that means send wifi sms
                    AppLog.info("SmartChat:SendSMSMessage", "Sending Segment");
                    sendWifiSms(context, number, message);
                    return;
                }
            }
        }
        sendCellularSms(context, number, message, simSlot);
    }

    /*
     * This generates the messages and sends it over Cellular path
     */
    public static void sendCellularSms(Context context, String number, String message, int simSlot) {
        // Writes one outbox row for the whole text, then hands all parts to the radio with one
        // sent and one delivery PendingIntent per part, each carrying the row's URI as data so
        // MessageStatusReceiver can find the row. Only slots 0 and 1 are handled; any other slot
        // value writes no row and sends nothing.
        AppLog.debug("SmartChat:SendSMSMessage", "Enter sendSms : number : " + number + " message : " + message + " simSlot : " + simSlot);
        final SmsManager smsManager = SmsManager.getDefault();
        final ArrayList<String> messages;
        int messageCount = 0;
        // The part count from divideMessage sizes the intent lists; for example a text split into
        // 3 parts yields 3 delivery intents and 3 sent intents, the last sent intent using the
        // last-segment action.
        messages = smsManager.divideMessage(message);
        messageCount = messages.size();
        // Empty input produces no parts, so the method returns before any row is written.
        if (messageCount == 0) {
            AppLog.info("SmartChat:SendSMSMessage", "SmsMessageSender.sendMessage: divideMessage"
                    + " returned empty messages. Original message is \"" + message + "\"");
            return;
        }
        final long now = System.currentTimeMillis();
        int attempt = 0;

        // Add Uri to Database
        AppLog.debug("SmartChat:SendSMSMessage", "messageCount : " + messageCount);
        // Slot 0 and slot 1 build the same row and intents; they differ only in the slot value
        // stored and in how the send is routed.
        if (simSlot == 0) {
            ContentValues values = new ContentValues();
            values.put("address", number);
            values.put("date", now + "");
            values.put("read", "1");
            values.put("type", Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX);
            // Cellular rows start as an outbox entry with status 64, the same value the WiFi paths
            // use while a message waits.
            values.put("status", "64");
            //Set the subscription id based on the slot number
            if (TelephonyUtils.isMultiSimSupported()) {
                int subscriptionId = DeviceManager.getInstance(context).getSubscriptionId(simSlot);
                String smsSubscriptionColumn = DeviceManager.getInstance(context).getSmsSubscriptionColumn();
                AppLog.debug("SmartChat:SendSMSMessage", "subscriptionId : " + subscriptionId + " smsSubscriptionColumn : " + smsSubscriptionColumn);
                // A subscription id of -1 or an empty column name leaves the row without a
                // subscription column.
                if (-1 != subscriptionId && !smsSubscriptionColumn.equals("")) {
                    // For these column names the row stores the slot index (0 here) rather than
                    // the subscription id; any other column name gets the subscription id itself,
                    // for example 3 if that is what DeviceManager reports for the slot.
                    if (smsSubscriptionColumn.equals("sim_slot")
                            || smsSubscriptionColumn.equals("phone_id")
                            || smsSubscriptionColumn.equals("sim_id")
                            || smsSubscriptionColumn.equals("sub_id")) {
                        values.put(smsSubscriptionColumn, 0);
                    } else {
                        values.put(smsSubscriptionColumn, subscriptionId);
                    }
                }
                // When the table has a phone_id column and the subscription column is a different
                // one, phone_id is filled as well so both columns agree on slot 0.
                if (DeviceManager.getInstance(context).isPhoneIdInMessageTable()
                        && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")) {
                    AppLog.debug("SmartChat:SendSMSMessage", "Phone ID and Subscription columns are different so insert phone_id");
                    values.put("phone_id", 0);
                }
            }
            values.put("body", message);
            Uri uri = Uri.parse("content://sms/");
            // The row must exist before the intents are built, because every intent carries its
            // URI.
            Uri smsUri = AppContext.getContext().getContentResolver().insert(uri, values);

            MessagingUtil.sendDBUpdateBroadcast(number, "sending", "SMS");
            final ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messageCount);
            final ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);

            // The parts list and both intent lists must have the same size, one entry per part,
            // for sendMultipartTextMessage to match callbacks to parts.
            for (int i = 0; i < messageCount; i++) {
                // Make pending intents for delivery reports.
                // Use an explicit intent here since we need no other app to handle it.
                deliveryIntents.add(PendingIntent.getBroadcast(context, attempt,
                        new Intent("com.selnevan.ello.SMS_DELIVERY",
                                smsUri, context, MessageStatusReceiver.class),
                        0));

                // Only the final part gets the last-segment action, so the receiver can tell when
                // the whole message has gone out.
                if (i == messageCount - 1) {
                    // last part gets a last-segment pending intent
                    final Intent intent = new Intent("com.selnevan.ello.SMS_SENT_LAST_SEG",
                            smsUri, context, MessageStatusReceiver.class);
                    // The no-service toast sits in the last-part branch, so it is shown once per
                    // message, not once per part.
                    if (!PhoneStateMonitor.cellularServiceAvailable) {
                        RegistrationRulesUtil.showToastForRegFeat(115, AppContext.getContext());
                    }
                    AppLog.debug("SmartChat:SendSMSMessage", "Send SMS_SENT_ACTION_LAST_SEG smsUri:" + smsUri);
                    sentIntents.add(PendingIntent.getBroadcast(context, attempt, intent, 0));
                } else {
                    Intent intent = new Intent("com.selnevan.ello.SMS_SENT",
                            smsUri, context, MessageStatusReceiver.class);
                    AppLog.debug("SmartChat:SendSMSMessage", "Send SMS_SENT_ACTION smsUri:" + smsUri);
                    sentIntents.add(PendingIntent.getBroadcast(context, attempt, intent, 0));
                }
            }
            // Multi-SIM devices route the send through DeviceManager with the slot; otherwise the
            // default SmsManager sends directly.
            try {
                if (TelephonyUtils.isMultiSimSupported()) {
                    DeviceManager.getInstance(context).sendMultipartTextMessage(number, null, messages, sentIntents,
                            deliveryIntents, 0);
                } else {
                   smsManager.sendMultipartTextMessage(number, null, messages, sentIntents,
                           deliveryIntents);
                }
                // Any exception from the send is only logged; the row stays as an outbox entry and
                // no failure broadcast is sent.
                AnalyticsEvents.logSmsMo();
            } catch (Exception e) {
                AppLog.error("SmartChat:SendSMSMessage", "SmsMessageSender.sendMessage: caught " + e
                        + " from SmsManager.sendTextMessage()");
            }

        } else if (simSlot == 1) {
            // Same row layout as slot 0, but named slot columns store 1 and phone_id, when needed,
            // is also set to 1.
            ContentValues values = new ContentValues();
            values.put("address", number);
            values.put("date", now + "");
            values.put("read", "1");
            values.put("type", Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX);
            values.put("status", "64");
            //Set the subscription id based on the slot number
            if (TelephonyUtils.isMultiSimSupported()) {
                int subscriptionId = DeviceManager.getInstance(context).getSubscriptionId(simSlot);
                String smsSubscriptionColumn = DeviceManager.getInstance(context).getSmsSubscriptionColumn();
                AppLog.debug("SmartChat:SendSMSMessage", "subscriptionId : " + subscriptionId + " smsSubscriptionColumn : " + smsSubscriptionColumn);
                if (-1 != subscriptionId && !smsSubscriptionColumn.equals("")) {
                    if (smsSubscriptionColumn.equals("sim_slot")
                            || smsSubscriptionColumn.equals("phone_id")
                            || smsSubscriptionColumn.equals("sim_id")
                            || smsSubscriptionColumn.equals("sub_id")) {
                        values.put(smsSubscriptionColumn, 1);
                    } else {
                        values.put(smsSubscriptionColumn, subscriptionId);
                    }
                    // Here the phone_id step is inside the subscription check, so it runs only
                    // when a subscription id and column name were found.
                    if (DeviceManager.getInstance(context).isPhoneIdInMessageTable()
                            && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")) {
                        AppLog.debug("SmartChat:SendSMSMessage", "Phone ID and Subscription columns are different so insert phone_id");
                        values.put("phone_id", 1);
                    }
                }
            }
            values.put("body", message);
            Uri uri = Uri.parse("content://sms/");
            Uri smsUri = AppContext.getContext().getContentResolver().insert(uri, values);

            MessagingUtil.sendDBUpdateBroadcast(number, "sending", "SMS");
            final ArrayList<PendingIntent> deliveryIntents1 = new ArrayList<PendingIntent>(messageCount);
            final ArrayList<PendingIntent> sentIntents1 = new ArrayList<PendingIntent>(messageCount);

            for (int i = 0; i < messageCount; i++) {
                // Make pending intents for delivery reports.
                // Use an explicit intent here since we need no other app to handle it.
                deliveryIntents1.add(PendingIntent.getBroadcast(context, attempt, new Intent("com.selnevan.ello.SMS_DELIVERY",
                        smsUri, context, MessageStatusReceiver.class), 0));

                if (i == messageCount - 1) {
                    // last part gets a last-segment pending intent
                    final Intent intent = new Intent("com.selnevan.ello.SMS_SENT_LAST_SEG",
                            smsUri, context, MessageStatusReceiver.class);
                    if (!PhoneStateMonitor.cellularServiceAvailable) {
                        RegistrationRulesUtil.showToastForRegFeat(115, AppContext.getContext());
                    }
                    AppLog.debug("SmartChat:SendSMSMessage", "Send SMS_SENT_ACTION_LAST_SEG smsUri1 : " + smsUri);
                    sentIntents1.add(PendingIntent.getBroadcast(context,
                            attempt, intent, 0));
                } else {
                    Intent intent = new Intent("com.selnevan.ello.SMS_SENT",
                            smsUri, context, MessageStatusReceiver.class);
                    AppLog.debug("SmartChat:SendSMSMessage", "Send SMS_SENT_ACTION smsUri1 : " + smsUri);
                    sentIntents1.add(PendingIntent.getBroadcast(context,
                            attempt, intent, 0));
                }
            }
            try {
                // Slot 1 always goes through DeviceManager, whether or not multi-SIM support is
                // reported.
                DeviceManager.getInstance(context).sendMultipartTextMessage(number, null, messages, sentIntents1, deliveryIntents1, 1);
                // A second "sending" broadcast follows only when the hand-off to DeviceManager did
                // not throw.
                MessagingUtil.sendDBUpdateBroadcast(number, "sending", "SMS");
                AnalyticsEvents.logSmsMo();
            } catch (Exception e) {
                AppLog.error("SmartChat:SendSMSMessage", "SmsMessageSender.sendMessage: caught " + e
                        + " from SmsManager.sendTextMessage()");
            }
        }
    }

    /**
     * Writes a provider row and, unless another WiFi SMS is already in flight, sends it over the
     * SIP stack at once; a row written while one is in flight is stored as queued and is picked up
     * later by resendAllPendingWiFiSms.
     */
    static void sendWifiSms(Context context, String number, String message) {
        AppLog.debug("SmartChat:SendSMSMessage", " Enter sendWiFiSms number : " + number + " message : " + message);
        int smsType = Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX;
        int smsStatus = Telephony.TextBasedSmsColumns.STATUS_PENDING;
        // Spaces and hyphens are stripped so the stored address matches the form used for the SIP
        // URI, for example "555 123-4567" becomes "5551234567".
        String uri = number.replace(" ", "");
        uri = uri.trim();
        uri = uri.replace("-", "");
        uri = uri.trim();
        // The body is trimmed, so a text of only whitespace counts as empty and writes no row.
        message = message.trim();
        //Check for empty message
        if (message.length() <= 0) {
            AppLog.debug("SmartChat:SendSMSMessage", "SendWifiSMS msg is empty");
        } else {
            //Checking if a wifi sms is in sending state
            boolean wifiSmsSending = MessagingServiceImpl.isWifiSmsSending();
            // While another WiFi SMS is sending, this message becomes a queued row with status 64
            // and is not sent now.
            if (wifiSmsSending) {
                smsType = Telephony.TextBasedSmsColumns.MESSAGE_TYPE_QUEUED;
                smsStatus = 64;
            }
            final long now = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("address", uri);
            values.put("date", now + "");
            values.put("read", "1");
            values.put("status", smsStatus);
            values.put("body", message);
            if (TelephonyUtils.isMultiSimSupported()) {
                int subscriptionId = DeviceManager.getInstance(context).getSubscriptionId(0);
                String smsSubscriptionColumn = DeviceManager.getInstance(context).getSmsSubscriptionColumn();
                AppLog.debug("SmartChat:SendSMSMessage", "subscriptionId : " + subscriptionId + " smsSubscriptionColumn : " + smsSubscriptionColumn);
                if (-1 != subscriptionId && !smsSubscriptionColumn.equals("")) {
                    if (smsSubscriptionColumn.equals("sim_slot")
                            || smsSubscriptionColumn.equals("phone_id")
                            || smsSubscriptionColumn.equals("sim_id")
                            || smsSubscriptionColumn.equals("sub_id")) {
                        values.put(smsSubscriptionColumn, 0);
                    } else {
                        values.put(smsSubscriptionColumn, subscriptionId);
                    }
                    if (DeviceManager.getInstance(context).isPhoneIdInMessageTable()
                            && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")) {
                        AppLog.debug("SmartChat:SendSMSMessage", "Phone ID and Subscription columns are different so insert phone_id");
                        values.put("phone_id", 0);
                    }
                }
            }
            Uri uri1 = Uri.parse("content://sms/");

            // The type is set last because it depends on whether another WiFi send is in progress.
            values.put("type", smsType);
            // The provider's new row id doubles as the message id for the messaging service and
            // the SIP send.
            final int id;
            // The phone-store watcher reads SmsSession.sql under its lock: the new row's id is in
            // it before the watcher can take the row for a cellular SMS.
            synchronized (SmsSession.sql) {
                Uri uri2 = AppContext.getContext().getContentResolver().insert(uri1, values);
                id = Integer.parseInt(uri2.getLastPathSegment());
                SmsSession.sql.add(id);
            }

            // The messaging service gets the same status the row was written with.
            Engine.initPlugins().getMessagingService().setMessageStatus(id, 0, smsStatus);

            MessagingUtil.sendDBUpdateBroadcast(uri, "sending", "SMS");
            // A null session makes sendSmsRequestToNetwork open its own session for the receiver.
            if (!wifiSmsSending) {
                //Sending the request to stack
                sendSmsRequestToNetwork(null, message, id, false, uri);
            }
        }
    }

    /**
     * Sending a broadcast requires being the default SMS app from API 19 on, since the rows are
     * written to the system provider; otherwise a toast is shown and nothing is written or sent.
     */
    public static void sendBroadcastSms(Context context, LinkedHashSet<NgnPhoneNumber> pNumberList,
                                        String message, boolean tryWifiFirst, int simSlot) {
        AppLog.info("SmartChat:SendSMSMessage", " SendBroadcastSMS called");
        if (TelephonyUtils.isSdkAtLeast19() && !TelephonyUtils.isDefaultSmsApp()) {
            AppLog.info("SmartChat:SendSMSMessage", "not default app");
            Toast.makeText(context, R.string.wifi_sms_not_default_app, Toast.LENGTH_SHORT).show();
            return;
        }
        // WiFi is used only for slot 0, unlike sendSms there is no further check of SIP or WiFi
        // SMS availability here.
        if (tryWifiFirst && simSlot == 0) {
            AppLog.info("SmartChat:SendSMSMessage", " Sending broadcast Segment :");
            sendBroadcastSmsOverWifi(context, pNumberList, message);
        } else {
            sendBroadcastSmsOverCellular(context, pNumberList, message, simSlot);
        }
    }

    /**
     * Writes one outbox row per recipient, all in one thread, and sends each recipient the full
     * text as its own multipart SMS. The first row's id keys the group's record list handed to the
     * messaging service for later retries.
     */
    public static void sendBroadcastSmsOverCellular(Context context, LinkedHashSet<NgnPhoneNumber> pNumberList,
                                        String message, int simSlot) {
        AppLog.debug("SmartChat:SendSMSMessage", " Enter SendBroadcastSMSOverCellular using simSlot" + simSlot);
        SmsManager smsManager = null;
        int messageCount = 0;
        final ArrayList<String> messages;
        //To Get multiple message ids from map
        final ArrayList<SmsRecord> mCellularCast = new ArrayList<SmsRecord>();
        //To store all list of messageIds in a map
        HashMap<Integer, ArrayList<SmsRecord>> messageIdMapList = new HashMap<Integer, ArrayList<SmsRecord>>();
        //Initialized with zero
        int retrybroadcastMessageId = 0;
        int member = 0;

        // On multi-SIM devices from API 22 on, the part count comes from the SmsManager of the SIM
        // in slot 0; otherwise from the default manager.
        SubscriptionInfo firstSim = TelephonyUtils.isMultiSimSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                ? SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(0) : null;
        if (firstSim != null) {
            smsManager = SmsManager.getSmsManagerForSubscriptionId(firstSim.getSubscriptionId());
        } else {
            smsManager = SmsManager.getDefault();
        }
        messages = smsManager.divideMessage(message);
        messageCount = messages.size();
        // Empty input yields no parts and returns before any row or thread is created.
        if (messageCount == 0) {
            AppLog.info("SmartChat:SendSMSMessage", "SmsBroadcastMessageSender.sendMessage: divideMessage"
                    + " returned empty messages. Original message is \"" + message + "\"");
            return;
        }
        // The set must hold at least one number; next() on an empty set throws
        // NoSuchElementException.
        NgnPhoneNumber phoneNumber = pNumberList.iterator().next(); //retrieve the first contact number
        String first = phoneNumber.getNumber();
        AppLog.info("SmartChat:SendSMSMessage", "SendBroadcastSMSOverCellular first number: " + first);
        // Copying into a list and back gives a new LinkedHashSet with the caller's order, which is
        // what getOrCreateThreadId is handed.
        ArrayList<NgnPhoneNumber> pRecipientNumberList = new ArrayList<NgnPhoneNumber>(pNumberList);
        LinkedHashSet<NgnPhoneNumber> recipientList = new LinkedHashSet<NgnPhoneNumber>(pRecipientNumberList);

        final int threadId = MessagingUtil.getOrCreateThreadId(AppContext.getContext(), recipientList);
        //Multiple message Uris
        // Add Uri to Database
        final long now = System.currentTimeMillis();
        AppLog.debug("SmartChat:SendSMSMessage", " messageCount : " + messageCount);

        // One ContentValues is reused for every recipient; only the address changes between
        // inserts.
        ContentValues values = new ContentValues();
        values.put("date", now + "");
        values.put("read", "1");
        values.put("type", Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX);
        values.put("status", 64);
        values.put("body", message);
        values.put("thread_id", threadId);
        if (TelephonyUtils.isMultiSimSupported()) {
            int subscriptionId = DeviceManager.getInstance(context).getSubscriptionId(simSlot);
            String smsSubscriptionColumn = DeviceManager.getInstance(context).getSmsSubscriptionColumn();
            AppLog.debug("SmartChat:SendSMSMessage", "subscriptionId : " + subscriptionId + " smsSubscriptionColumn : " + smsSubscriptionColumn);
            if (-1 != subscriptionId && !smsSubscriptionColumn.equals("")) {
                if (smsSubscriptionColumn.equals("sim_slot")
                        || smsSubscriptionColumn.equals("phone_id")
                        || smsSubscriptionColumn.equals("sim_id")
                        || smsSubscriptionColumn.equals("sub_id")) {
                    // Named slot columns store the slot index passed in, unlike sendCellularSms
                    // which writes the literal 0 or 1 per branch.
                    values.put(smsSubscriptionColumn, simSlot);
                } else {
                    values.put(smsSubscriptionColumn, subscriptionId);
                }
                if (DeviceManager.getInstance(context).isPhoneIdInMessageTable()
                        && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")) {
                    AppLog.debug("SmartChat:SendSMSMessage", "Phone ID and Subscription columns are different so insert phone_id");
                    values.put("phone_id", 0);
                }
            }
        }
        Uri uri = Uri.parse("content://sms/");

        // Rows are inserted in the set's iteration order, so the first recipient owns the first
        // row id.
        for (NgnPhoneNumber phoneNumber1 : pNumberList) {
            SmsRecord record = new SmsRecord();
            member++;
            values.put("address", phoneNumber1.getNumber());
            Uri smsUri = AppContext.getContext().getContentResolver().insert(uri, values);
            // The new row id is parsed from the last path segment of the URI the provider returns.
            record.messageId = Integer.parseInt(smsUri.getLastPathSegment());
            // The first row's id becomes the key for the whole broadcast's records.
            if (member == 1) {
                retrybroadcastMessageId = record.messageId; //To get the first message id if the user want to retry
            }
            record.number = phoneNumber1.getNumber();
            record.type = 2;
            record.threadId = threadId;
            mCellularCast.add(record);
            // Each recipient is sent right after its row is inserted, with that row's URI in the
            // callbacks.
            sendCellularToGroupMember(message, phoneNumber1.getNumber(), smsUri, simSlot); //Passing each message uri
        }
        AppLog.debug("SmartChat:SendSMSMessage", "Adding into messageIdMapList");
        // The map holds a single entry: first row id to the records of every recipient.
        messageIdMapList.put(retrybroadcastMessageId, mCellularCast);
        // The recipient count is passed alongside so the messaging service knows how many records
        // belong to the group.
        Engine.initPlugins().getMessagingService().putMessageIdMap(messageIdMapList, pNumberList.size());
        MessagingUtil.sendDBUpdateBroadcast(first, "sending", "SMS");
    }

    /**
     * Sends the full text to one recipient with callbacks bound to that recipient's row URI; slot
     * 0 and slot 1 are sent, any other slot builds the intents but sends nothing.
     */
    public static void sendCellularToGroupMember(String message, String number, Uri smsUri, int simSlot) {
        AppLog.debug("SmartChat:SendSMSMessage", "sendCellularToGroupMember count: ");
        Context context = AppContext.getContext();
        AppLog.debug("SmartChat:SendSMSMessage", "sent number is : " + number + " msg_id: " + smsUri.getLastPathSegment());
        final ArrayList<String> messages;
        int messageCount = 0;
        // The text is split again here with the default SmsManager, independently of the manager
        // used for the part count in sendBroadcastSmsOverCellular.
        final SmsManager smsManager = SmsManager.getDefault();
        messages = smsManager.divideMessage(message);
        messageCount = messages.size();
        final ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);
        final ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messageCount);

        // One delivery intent and one sent intent per part, with the last-segment action on the
        // final part, as in sendCellularSms.
        for (int i = 0; i < messageCount; i++) {
            // Make pending intents for delivery reports.
            // Use an explicit intent here since we need no other app to handle it.
            deliveryIntents.add(PendingIntent.getBroadcast(context, 0,
                    new Intent("com.selnevan.ello.SMS_DELIVERY",
                            smsUri, context, MessageStatusReceiver.class), 0));

            if (i == messageCount - 1) {
                // last part gets a last-segment pending intent
                final Intent intent = new Intent("com.selnevan.ello.SMS_SENT_LAST_SEG",
                        smsUri, context, MessageStatusReceiver.class);

                if (!PhoneStateMonitor.cellularServiceAvailable) {
                    RegistrationRulesUtil.showToastForRegFeat(115, AppContext.getContext());
                }
                AppLog.debug("SmartChat:SendSMSMessage", "Send SMS_SENT_ACTION_LAST_SEG smsUri:" + smsUri);
                sentIntents.add(PendingIntent.getBroadcast(context, 0, intent, 0));
            } else {
                final Intent intent = new Intent("com.selnevan.ello.SMS_SENT",
                        smsUri, context, MessageStatusReceiver.class);
                AppLog.debug("SmartChat:SendSMSMessage", "Send SMS_SENT_ACTION smsUri:" + smsUri);
                sentIntents.add(PendingIntent.getBroadcast(context, 0, intent, 0));
            }
        }
        // Slot 0 goes through DeviceManager only on multi-SIM devices; send exceptions are logged
        // and not reported further.
        if (simSlot == 0) {
            try {
                if (TelephonyUtils.isMultiSimSupported()) {
                    DeviceManager.getInstance(context).sendMultipartTextMessage(number, null, messages,
                            sentIntents, deliveryIntents, 0);
                } else {
                    smsManager.sendMultipartTextMessage(number, null, messages,
                            sentIntents, deliveryIntents);
                }

                AnalyticsEvents.logSmsMo();
            } catch (Exception e) {
                AppLog.error("SmartChat:SendSMSMessage", "SmsMessageSender.sendMessage: caught " + e
                        + " from SmsManager.sendTextMessage()");
            }
        } else if (simSlot == 1) {
            // Slot 1 always goes through DeviceManager with the slot index.
            try {
                DeviceManager.getInstance(context).sendMultipartTextMessage(number, null, messages,
                        sentIntents, deliveryIntents, simSlot);
                AnalyticsEvents.logSmsMo();
            } catch (Exception e) {
                AppLog.error("SmartChat:SendSMSMessage", "SmsMessageSender.sendMessage: caught " + e
                        + " from SmsManager.sendTextMessage()");
            }
        }
    }

    /**
     * Send Broadcast Sms Over Wifi
     *
     * @param context       application context
     * @param pNumberList   list of phone numbers
     * @param pMsg          actual text
     */
    public static void sendBroadcastSmsOverWifi(Context context, LinkedHashSet<NgnPhoneNumber> pNumberList, String pMsg) {
        // Writes one row per member, all sharing a thread id and the same type and status, then
        // sends only to the first member; the other members' rows wait for
        // sendSmsToNextGroupMember, which reads groupSendState.
        AppLog.debug("SmartChat:SendSMSMessage", " Enter SendBroadcastSMSOverWifi");
        final ArrayList<SmsRecord> wifiCast = new ArrayList<SmsRecord>();
        int member = 0;
        int initMsgId = 0;
        //Initialized with zero
        int retrybroadcastMessageId = 0;
        HashMap<Integer, ArrayList<SmsRecord>> messageIdMapList = new HashMap<Integer, ArrayList<SmsRecord>>();
        // The first member's number, with spaces and hyphens removed, is the receiver of the first
        // send and the initial sentNumber; an empty set throws NoSuchElementException here.
        NgnPhoneNumber phoneNumber1 = pNumberList.iterator().next(); //retrieve the first contact person number
        String uri = phoneNumber1.getNumber();
        uri = uri.replace(" ", "");
        uri = uri.trim();
        uri = uri.replace("-", "");
        uri = uri.trim();

        AppLog.debug("SmartChat:SendSMSMessage", "SendBroadcastSMSOverWifi number: " + uri);
        //Check the state of wifi messaging message already in SMS_SENDING state or not
        //If in sending state queue message otherwise send immediate

        ArrayList<NgnPhoneNumber> pRecipientNumberList = new ArrayList<NgnPhoneNumber>(pNumberList);
        // The thread id groups all member rows into one conversation and is also stored as the
        // group id.
        LinkedHashSet<NgnPhoneNumber> recipientList = new LinkedHashSet<NgnPhoneNumber>(pRecipientNumberList);
        final int threadId = MessagingUtil.getOrCreateThreadId(AppContext.getContext(), recipientList);
        long now = System.currentTimeMillis();
        int smsState;
        int smsType;

        // If another WiFi SMS is in flight, every row is written as queued with status 64 and
        // nothing is sent now; otherwise rows start as outbox entries with status pending.
        boolean wifiSmsSending = MessagingServiceImpl.isWifiSmsSending();
        if (wifiSmsSending) {
            smsState = 64;
            smsType = Telephony.TextBasedSmsColumns.MESSAGE_TYPE_QUEUED;
        } else {
            smsState = Telephony.TextBasedSmsColumns.STATUS_PENDING;
            smsType = Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX;
        }

        //Add Uri to Database
        ContentValues values = new ContentValues();
        // One ContentValues serves every member; only the address is replaced per insert.
        values.put("date", now + "");
        values.put("read", "1");
        values.put("type", smsType);
        values.put("status", smsState);
        values.put("body", pMsg);
        values.put("thread_id", threadId);
        Uri uri1 = Uri.parse("content://sms/");
        // Subscription handling for WiFi always uses slot 0.
        if (TelephonyUtils.isMultiSimSupported()) {
            int subscriptionId = DeviceManager.getInstance(context).getSubscriptionId(0);
            String smsSubscriptionColumn = DeviceManager.getInstance(context).getSmsSubscriptionColumn();
            AppLog.debug("SmartChat:SendSMSMessage", "subscriptionId : " + subscriptionId + " smsSubscriptionColumn : " + smsSubscriptionColumn);
            if (-1 != subscriptionId && !smsSubscriptionColumn.equals("")) {
                if (smsSubscriptionColumn.equals("sim_slot")
                        || smsSubscriptionColumn.equals("phone_id")
                        || smsSubscriptionColumn.equals("sim_id")
                        || smsSubscriptionColumn.equals("sub_id")) {
                    values.put(smsSubscriptionColumn, 0);
                } else {
                    values.put(smsSubscriptionColumn, subscriptionId);
                }
            }
            // Unlike sendWifiSms, the phone_id step here runs even when no subscription id or
            // column was found.
            if (DeviceManager.getInstance(context).isPhoneIdInMessageTable()
                    && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")) {
                AppLog.debug("SmartChat:SendSMSMessage", "Phone ID and Subscription columns are different so insert phone_id");
                values.put("phone_id", 0);
            }
        }
        // Members are inserted in iteration order, so consecutive inserts give the members their
        // row ids in that order.
        for (NgnPhoneNumber phoneNumber : pNumberList) {
            member++;
            // The address is the member's number as given, not the stripped form used for the
            // first receiver.
            values.put("address", phoneNumber.getNumber());
            // As in sendWifiSms: the row's id is in SmsSession.sql before the watcher can see it.
            synchronized (SmsSession.sql) {
                Uri uri2 = AppContext.getContext().getContentResolver().insert(uri1, values);
                initMsgId =  Integer.parseInt(uri2.getLastPathSegment());
                SmsSession.sql.add(initMsgId);
            }
            //To get the first message id if the user want to retry
            if (member == 1) {
                retrybroadcastMessageId = initMsgId;
            }
            // The status given to the messaging service follows the log text: 32 for sending when
            // nothing else is in flight, 64 for pending otherwise.
            if (!wifiSmsSending) {
                AppLog.debug("SmartChat:SendSMSMessage", "Dana - Event not in SENDING state, setting SMS_MESSAGE_STATUS_SENDING, 32");
                Engine.initPlugins().getMessagingService().setMessageStatus(initMsgId, 0, 32);
            } else {
                AppLog.debug("SmartChat:SendSMSMessage", "Dana - Event in SENDING state, setting SMS_MESSAGE_STATUS_PENDING, 64");
                Engine.initPlugins().getMessagingService().setMessageStatus(initMsgId, 0, 64);
            }
            // Type 2 marks the record as part of a broadcast list, as in the cellular path.
            SmsRecord record = new SmsRecord();
            record.messageId = initMsgId;
            record.number = phoneNumber.getNumber();
            record.type = 2; //Broadcast list
            record.threadId = threadId;
            wifiCast.add(record);
        }
        AppLog.debug("SmartChat:SendSMSMessage", "Adding into messageIdMapList");
        // As in the cellular path, the first row id keys the list of all members' records.
        messageIdMapList.put(retrybroadcastMessageId, wifiCast);
        Engine.initPlugins().getMessagingService().putMessageIdMap(messageIdMapList, pNumberList.size());
        MessagingUtil.sendDBUpdateBroadcast(uri, "sending", "SMS");
        //Checking if a wifi sms is in sending state
        if (!wifiSmsSending) {
            //Initializing the wifi sms group data like SenderNumber,Message and GroupId
            groupSendState = new GroupSendState();
            // members is the caller's own set, not a copy, so removals made later in
            // markSendingSmsAsFailed change the caller's set too.
            groupSendState.members = pNumberList;
            groupSendState.message = pMsg;
            groupSendState.smsType = smsType;
            groupSendState.retryCount = 1;
            groupSendState.messageId = retrybroadcastMessageId;
            groupSendState.groupId = threadId;
            groupSendState.sentNumber = uri;
            //Sending the request to stack
            sendSmsRequestToNetwork(null, pMsg, groupSendState.messageId, false, uri);
        } else {
            AppLog.debug("SmartChat:SendSMSMessage", "Already message is in sending state");
        }
    }

    /**
     * Resends one stored WiFi SMS over a fresh SIP session. When the SIP service is not registered
     * no session is created and the method returns without sending or changing any row.
     */
    public static void retryWifiSms(NgnEventSMS p_MsgSMS) {
        // Retry WiFi SMS
        AppLog.debug("SmartChat:SendSMSMessage", " Enter retryWiFiSms: msgId : " + p_MsgSMS.messageId);
        boolean isRetry = false;
        SmsSession session2Send = null;
        String uri = p_MsgSMS.number;
        // The stored number is turned into a SIP URI for the session, while the raw number is what
        // goes to sendSmsRequestToNetwork.
        uri = NumberUtils.toSipUri(uri);

        if (NgnSipService.isRegistered()) {
            session2Send = SmsSession.createOutgoingSession(NgnSipService.sipStack, uri);
            if (session2Send == null) {
                AppLog.warn("SmartChat:SendSMSMessage", "Failed to create outgoing session");
                return;
            }
        }

        // A null text returns after a session may already have been created; the session is not
        // used.
        if (p_MsgSMS.text == null) {
            AppLog.warn("SmartChat:SendSMSMessage", "empty message");
            return;
        }

        if (session2Send != null) {
            // A message with status 6 was queued, so its row is moved back to outbox before
            // sending; such a send is never flagged as a retry.
            if (p_MsgSMS.status == 6) {
                //Messages are queued & needs to be updated in DB
                Uri uri1 = Uri.parse("content://sms/");
                ContentValues values = new ContentValues();
                values.put("type", Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX);
                AppContext.getContext().getContentResolver().update(
                        uri1, values, "_id = ? ", new String[]{"" + p_MsgSMS.messageId});
            } else if (p_MsgSMS.retryCount != 0) {
                //If the retry count is non zero it is retry
                isRetry = true;
            }
            // The status is set to 32 before the send so the message counts as in flight while the
            // stack works on it.
            Engine.initPlugins().getMessagingService().updateMessageStatus(p_MsgSMS.messageId, 32);
            sendSmsRequestToNetwork(session2Send, p_MsgSMS.text, p_MsgSMS.messageId, isRetry, p_MsgSMS.number);
        }
    }

    /**
     * Resends a group WiFi SMS by rebuilding groupSendState from the conversation's addresses and
     * sending to the first of them. Not being registered with the SIP service returns without
     * sending or touching state.
     */
    private static void retryBroadcastSmsOverWifi(NgnEventSMS pMsgSMS) {
        // Retry WiFi SMS
        AppLog.debug("SmartChat:SendSMSMessage", " Enter retryBroadcastSMSOverWifi: msgId : " + pMsgSMS.messageId + " groupId: " + pMsgSMS.groupId);
        boolean isRetry = false;
        Engine.initPlugins().getStackSettings();
        SmsSession session2Send = null;
        String uri = null;
        // Members come from the conversation's thread, so the group is rebuilt from the provider
        // rather than from any earlier groupSendState.
        ArrayList<NgnPhoneNumber> pGroupNumberList = MessagingUtil.getAddressesFromThreadId(pMsgSMS.conversationId);
        LinkedHashSet<NgnPhoneNumber> pGroupNumbers = new LinkedHashSet<NgnPhoneNumber>(pGroupNumberList);
        AppLog.debug("SmartChat:SendSMSMessage", " group member list: " + pGroupNumbers);
        // The thread must have at least one address; next() on an empty set throws
        // NoSuchElementException.
        Iterator<NgnPhoneNumber> first = pGroupNumbers.iterator();
        uri = first.next().getNumber();
        uri = uri.replace(" ", "");
        uri = uri.trim();
        uri = uri.replace("-", "");
        uri = uri.trim();
        uri = NumberUtils.toSipUri(uri);
        AppLog.debug("SmartChat:SendSMSMessage", " Sip URI for first member: " + uri);

        if (NgnSipService.isRegistered()) {
            session2Send = SmsSession.createOutgoingSession(NgnSipService.sipStack, uri);
            if (session2Send == null) {
                AppLog.warn("SmartChat:SendSMSMessage", "Failed to create outgoing session");
                return;
            }
        }

        if (pMsgSMS.text == null) {
            AppLog.warn("SmartChat:SendSMSMessage", "empty message");
            return;
        }

        if (session2Send != null) {
            // For a queued message the row returns to outbox and its event is reset to status 2
            // with a retry count of 1.
            if (pMsgSMS.status == 6) {
                //Messages are queued & needs to be updated in DB
                Uri uri1 = Uri.parse("content://sms/");
                ContentValues values = new ContentValues();
                values.put("type", Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX);
                AppContext.getContext().getContentResolver().update(
                        uri1, values, "_id = ? ", new String[]{"" + pMsgSMS.messageId});
                //Special Case if the message is in queued state
                NgnEventSMS sms = new NgnEventSMS();
                sms.messageId = pMsgSMS.messageId;
                sms.status = 2;
                sms.groupId = pMsgSMS.groupId;
                AppLog.info("SmartChat:SendSMSMessage", "queued to sending");
                sms.retryCount = 1;
                ProviderUtil.updateSmsEvent(AppContext.getContext(), sms, true);  //Update database entry for retry count
            } else {
                //Update database entry for retry count
                ProviderUtil.updateWiFiSmsRetryCount(pMsgSMS.number, pMsgSMS.messageId, pMsgSMS.retryCount + 1);
                if (pMsgSMS.retryCount != 0) {
                    //If the retry count is non zero it is retry
                    isRetry = true;
                }
            }
            Engine.initPlugins().getMessagingService().updateMessageStatus(pMsgSMS.messageId, 32);
            // The new state replaces any previous one; its retryCount is one more than the stored
            // count, for example 2 when the message had been tried once.
            groupSendState = new GroupSendState();
            groupSendState.members = pGroupNumbers;
            groupSendState.message = pMsgSMS.text;
            groupSendState.smsType = Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX;
            groupSendState.sentNumber = pGroupNumbers.iterator().next().getNumber();
            groupSendState.groupId = pMsgSMS.groupId;
            groupSendState.retryCount = pMsgSMS.retryCount + 1;
            groupSendState.messageId = pMsgSMS.messageId;
            // The SIP URI of the first member, not its plain number, is passed as the receiver.
            sendSmsRequestToNetwork(session2Send, pMsgSMS.text, pMsgSMS.messageId, isRetry, uri);
        }
    }

    /*
     Divide the messages into segments
      */
    public static ArrayList<String> divideMessageInChunks(String message) {

        // Splits a text into chunks no longer than getChunkSize allows, setting hasEmoji first
        // because the size depends on it. Empty input returns an empty list.
        ArrayList<String> msgList = new ArrayList<String>();
        int msgLen = message.length();
        // Emoji positions are taken for the whole text here and again for the remainder after each
        // cut, since positions shift once a chunk is removed.
        ArrayList<Integer> emojiWithLocation = AppLibRegistry.AttachmentStreamReader.getEmojiLocations(message);
        AppLog.debug("SmartChat:SendSMSMessage", "divideMessageInChunks: emojiWithLocation " + emojiWithLocation);
        boolean isEmoji = false;
        // Any emoji or any code point above 127 switches the whole text to the emoji sizing, even
        // if later chunks hold none.
        if (emojiWithLocation.size() != 0 || isExtendedAsciiExists(message)) {
            isEmoji = true;
        }
        AppLog.info("SmartChat:SendSMSMessage", "divideMessageInChunks: isEmoji: " + isEmoji);
        if (isEmoji) {
            hasEmoji = true;
        } else {
            hasEmoji = false;
        }
        // The size is computed once from the full text length and used for every chunk.
        int segSize = getChunkSize(message.length());

        AppLog.info("SmartChat:SendSMSMessage", "divideMessageInChunks: SegmentSize: " + segSize);
        //Subtracting segsize with 1 byte in case last byte is emoji
        AppLog.info("SmartChat:SendSMSMessage", "length" + msgLen);
        for (int indexint = 0; msgLen > 0; indexint++) {
            int segLen;
            //If there is no emoji or special character
            if (!hasEmoji) {
                // Plain text is cut into fixed-size pieces; for example 400 characters with a size
                // of 153 give chunks of 153, 153 and 94.
                segLen = Math.min(segSize, msgLen);
            }
            //Iterate in the list of emojis to fetch the index value
            else if (segSize < msgLen) {
                // With emoji, a cut is shortened by one when an emoji position falls on the
                // chunk's last index; for example with a size of 67 and an emoji at 66, the chunk
                // holds 66 characters and the emoji starts the next chunk.
                segLen = segSize;
                for (int j = 0; j < emojiWithLocation.size(); j++) {
                    int emojiLoc = emojiWithLocation.get(j).intValue();
                    if (emojiLoc == segSize - 1) {
                        AppLog.debug("SmartChat:SendSMSMessage", "divideMessageInChunks: segSizeReduced by 1");
                        segLen = segSize - 1;
                        break;
                    }
                }
            } else {
                // A remainder no longer than the size is taken whole as the last chunk.
                segLen = msgLen;
            }
            // The chunk is taken from the front of the remaining text, and the loop ends when
            // nothing remains.
            String tempMsg = message.substring(0, segLen);
            AppLog.debug("SmartChat:SendSMSMessage", "divideMessageInChunks: INDEX " + indexint);
            AppLog.debug("SmartChat:SendSMSMessage", "divideMessageInChunks: segSize " + segLen);
            AppLog.debug("SmartChat:SendSMSMessage", "divideMessageInChunks: tempMsg " + tempMsg);
            //Add the set of message to the list
            msgList.add(tempMsg);
            //Move to the next position
            message = message.substring(segLen);
            //Reduce the length by sentbytes
            msgLen = message.length();
            AppLog.debug("SmartChat:SendSMSMessage", "divideMessageInChunks: message " + message);
            AppLog.info("SmartChat:SendSMSMessage", "length" + msgLen);
            //get the emoji list
            emojiWithLocation = AppLibRegistry.AttachmentStreamReader.getEmojiLocations(message);
            AppLog.debug("SmartChat:SendSMSMessage", "divideMessageInChunks: emojiWithLocation " + emojiWithLocation);
        }
        return msgList;
    }

    /**
     * Returns the characters allowed per chunk, based on the configured segment size and the
     * current hasEmoji value, so hasEmoji must be set before calling.
     */
    public static int getChunkSize(int msgLen) {
        //Get the chunk size from configuration
        int maxChunkSize = Engine.initPlugins().getConfig().getInt2(
                "configAcs_SMS_SEGMENT_SIZE",
                NgnConfigKeys.smsSegmentSize);
        // A configured value of -1 falls back to the default size.
        if (maxChunkSize == -1) {
            maxChunkSize = NgnConfigKeys.smsSegmentSize;
        }
        // assume 7-bit encoding
       int segLenForNonEmoji = maxChunkSize * 8 / 7;
        // For plain text the byte size is turned into a character count at 7 bits each; for
        // example a size of 140 gives 140 * 8 / 7 = 160 characters.
        if (!hasEmoji) {
            // 8 characters fit in 7 bytes with 7 bit encoding
           maxChunkSize = segLenForNonEmoji;
        }
        AppLog.debug("SmartChat:SendSMSMessage", "getChunkSize :hasEmoji" + hasEmoji);
        //hasEmoji is false in case of normal text and true in case of unicode messages
        final CarrierRules carrierRules = AppLibRegistry.getAppInstance();
        // By operator precedence this reads as (rules present and segment header enabled and
        // msgLen above the size and no emoji) or (emoji and msgLen above half the size), so the
        // emoji branch does not depend on the carrier rules.
        if (carrierRules != null && carrierRules.useSegmentHeader() && msgLen > maxChunkSize && !hasEmoji || (hasEmoji && msgLen > maxChunkSize / 2)) {
            // Plain text loses 7 characters for the header, for example 160 becomes 153.
            if (!hasEmoji) {
                //Non Emoji character
                //Get the 7 bit message and calculate the header
                //Subtracting the maxchunksize with 7(1+3+3)
                maxChunkSize = maxChunkSize - 7;
            } else { //UCS-2 encoding
                // Emoji text loses 6 bytes, for example 140 becomes 134, giving 67 characters
                // after the halving below.
                maxChunkSize = maxChunkSize - 6;
            }
        }
        int segVal;
        // Emoji text uses two bytes per character, so the byte size is halved; for example 140
        // becomes 70 when no header is needed.
        if (hasEmoji) {
            segVal = maxChunkSize / 2;
        } else {
            segVal = maxChunkSize;
        }
        return segVal;
    }

    /**
     * Sends the next stored chunk of the current multi-chunk WiFi SMS, one chunk per call, and
     * clears chunkMessages after the last; chunkMessages must be non-null on entry.
     */
    public static void sendNextChunkSms() {
        AppLog.debug("SmartChat:SendSMSMessage", " Enter sendNextChunkSms ");
        // The receiver is the number stored when the first chunk was sent, turned into a SIP URI.
        String pReceiverNumber  = chunkMessages.label;
        pReceiverNumber = NumberUtils.extractNumber(pReceiverNumber);
        AppLog.debug("SmartChat:SendSMSMessage", " number: " + pReceiverNumber);
        pReceiverNumber = NumberUtils.toSipUri(pReceiverNumber);
        AppLog.debug("SmartChat:SendSMSMessage", " SipUri number: " + pReceiverNumber);
        SmsSession session2Send = null;
        // Without SIP registration no session is created and the stored chunks stay untouched.
        if (NgnSipService.isRegistered()) {
            session2Send = SmsSession.createOutgoingSession(NgnSipService.sipStack, pReceiverNumber);
            if (session2Send == null) {
                AppLog.warn("SmartChat:SendSMSMessage", "Failed to create outgoing session");
                return;
            }
        }

        if (session2Send != null) {
            String smscNumber = Engine.initPlugins().getConfig().getString(
                    "configAcs_SMS_SC_URI_CONFIG_PREFS",
                    NgnConfigKeys.smsScUriConfigPrefs);

           // Both sends of the message use the same message id, reference number and total count;
           // only the sequence number advances.
           if (chunkMessages.entries != null && chunkMessages.entries.size() > 0) {
                //Advance the stored segment sequence number; as a byte it may wrap to a negative value
                byte segment_seqno = (byte)(chunkMessages.typeByte + 1);
                // For example a 3-chunk message sends sequence 1 in sendSmsRequestToNetwork, then
                // 2 and 3 here, after which entries is empty.
                chunkMessages.typeByte = segment_seqno;
                byte total_segments = chunkMessages.subtypeByte;
                byte appicationPortNum = chunkMessages.statusByte;
                AppLog.debug("SmartChat:SendSMSMessage", "mChunkMessages.hasEmoj" + chunkMessages.enabled);
                //if there is no emoji in the total message then we can send the next segments as Non-UCS-2 data coding  scheme
                if (chunkMessages.enabled || isExtendedAsciiExists(chunkMessages.entries.get(0))) {
                    // The UCS-2 flag follows the emoji flag stored for the whole message, or a
                    // code point above 127 in this chunk.
                    session2Send.sendSms(chunkMessages.entries.get(0), smscNumber, chunkMessages.count, true, false, appicationPortNum, segment_seqno, total_segments);
                } else {
                    session2Send.sendSms(chunkMessages.entries.get(0), smscNumber, chunkMessages.count, false, false, appicationPortNum, segment_seqno, total_segments);
                }
                // The sent chunk is removed from the front, so the next call sends the following
                // one.
                chunkMessages.entries.remove(0);
            }
            //Set to null if last chunk is also already sent to the network
            if (chunkMessages.entries.size() == 0) {
                // Clearing chunkMessages marks that no chunks remain for this message.
                chunkMessages = null;
            }
        }
    }

    /**
     * Sends the current broadcast text to the first member left in groupSendState;
     * markSendingSmsAsFailed removes members from the front, so repeated calls walk through the
     * set. groupSendState must be non-null on entry.
     */
    public static void sendSmsToNextGroupMember(boolean retry) {
        AppLog.debug("SmartChat:SendSMSMessage", " Enter sendSmstoNextGroupMember retry: " + retry);
        Iterator<NgnPhoneNumber> first = groupSendState.members.iterator();
        String pReceiverNumber = first.next().getNumber();
        // The receiver number is stripped of spaces and hyphens before building the SIP URI and
        // before the comparison with sentNumber.
        pReceiverNumber = pReceiverNumber.replace(" ", "");
        pReceiverNumber = pReceiverNumber.trim();
        pReceiverNumber = pReceiverNumber.replace("-", "");
        pReceiverNumber = pReceiverNumber.trim();
        AppLog.debug("SmartChat:SendSMSMessage",
                "sendSmstoNextGroupMember number: " + pReceiverNumber + " msgId: " + groupSendState.messageId);
        String pReceiverSipNumber = NumberUtils.toSipUri(pReceiverNumber);
        SmsSession session2Send = null;
        // Without SIP registration nothing is sent and the retry count and message id stay
        // unchanged.
        if (NgnSipService.isRegistered()) {
            session2Send = SmsSession.createOutgoingSession(NgnSipService.sipStack, pReceiverSipNumber);
            if (session2Send == null) {
                AppLog.warn("SmartChat:SendSMSMessage", "Failed to create outgoing session");
                return;
            }
        }

        // A retry raises the count, a new member starts it again at 1.
        if (retry) {
            groupSendState.retryCount++;
        } else {
            groupSendState.retryCount = 1;
        }

        AppLog.debug("SmartChat:SendSMSMessage", "sendSmstoNextGroupMember sentNum: " + groupSendState.sentNumber);
        //Increase the messageID in case if broadcast is send for > 1 contacts and retry of all
        // messages should be handled
        if (!groupSendState.sentNumber.equalsIgnoreCase(pReceiverNumber)) {
            // A new member's row is assumed to be the next id after the previous one, which holds
            // for rows inserted one after another in sendBroadcastSmsOverWifi; a retry keeps the
            // same id.
            if (!retry) {
                groupSendState.messageId++;
            }
        }
        //Sending the request to stack
        if (session2Send != null) {
            // The retry flag is always false here, even when called as a retry.
            sendSmsRequestToNetwork(session2Send, groupSendState.message,
                    groupSendState.messageId, false, pReceiverNumber);
            // sentNumber is set to the member's raw number, which the next call compares against
            // its stripped receiver number.
            groupSendState.sentNumber = groupSendState.members.iterator().next().getNumber();
        }
    }

    private static void sendSmsRequestToNetwork(SmsSession p_Msg,
                                                String pMsg, int pMsgId, boolean pRetry, String pReceiverNumber) {
        // Splits the text, sends the first chunk on the given session or a new one for the
        // receiver, and leaves any further chunks in chunkMessages for sendNextChunkSms.
        pReceiverNumber = pReceiverNumber.trim();
        AppLog.info("SmartChat:SendSMSMessage", "sendSmsRequestToNetwork number : " + pReceiverNumber);
        AppLog.info("SmartChat:SendSMSMessage", "sendSmsRequestToNetwork number : hasEmoticons " + hasEmoji);
        AppLog.debug("SmartChat:SendSMSMessage", "sendSmsRequestToNetwork message Value :  " + pMsg);
        // divideMessageInChunks also sets hasEmoji, which the UCS-2 decision below reads.
        ArrayList<String> chunks = divideMessageInChunks(pMsg);
        // An empty chunk list, for example from an empty text, returns without opening a session.
        if (chunks.size() >= 1) {
            String smscNumber = Engine.initPlugins().getConfig().getString(
                    "configAcs_SMS_SC_URI_CONFIG_PREFS",
                    NgnConfigKeys.smsScUriConfigPrefs);
            final SmsSession msg;
            // With no session passed in, a new one is opened for the receiver; not being
            // registered or failing to create one returns without sending.
            if (p_Msg == null) {
                String pReceiverSipNumber;
                pReceiverSipNumber = NumberUtils.toSipUri(pReceiverNumber);
                //Starting new session for each message
                SmsSession msg2Send = null;
                if (NgnSipService.isRegistered()) {
                    msg2Send = SmsSession.createOutgoingSession(NgnSipService.sipStack, pReceiverSipNumber);
                }
                if (msg2Send == null) {
                    AppLog.warn("SmartChat:SendSMSMessage", "Failed to create messaging session");
                    return;
                }
                msg = msg2Send;
                AppLog.debug("SmartChat:SendSMSMessage", "Messaging session is created for URI: " + pReceiverSipNumber);
            } else {
                msg = p_Msg;
            }

            // The value -1 for sequence, total and reference is what a single-chunk message is
            // sent with.
            byte Total_No_Chunks  = -1;
            byte segment_seqno = -1;
            byte appicationPortNum = -1;
            // Only messages with more than one chunk get concatenation data; the first chunk
            // carries sequence 1 of the total.
            if (chunks.size() > 1) {
                //Create a new object
                chunkMessages = new AttachmentData();
                // The message id and receiver are kept so later chunks go to the same message and
                // number.
                chunkMessages.count = pMsgId;
                chunkMessages.label = pReceiverNumber;
                chunkMessages.subtypeByte = (byte) chunks.size();
                chunkMessages.typeByte = 1;
                chunkMessages.statusByte = (byte) SmsSession.referenceNumber;
                chunkMessages.enabled = hasEmoji;
                AppLog.debug("SmartChat:SendSMSMessage", "Add number in chunk cache: " + pReceiverNumber);
                segment_seqno = chunkMessages.typeByte;
                Total_No_Chunks = chunkMessages.subtypeByte;
                appicationPortNum = chunkMessages.statusByte;
                // The reference number is shared across messages and cycles 1 to 255; after 255 it
                // goes back to 1, while the cast stores 255 as the byte -1.
                if (SmsSession.referenceNumber == 0xFF) {
                    SmsSession.referenceNumber = 1;  //Keep the range between 1 to 255
                } else {
                    SmsSession.referenceNumber++;
                }

            }
            //If there is no emoji we can send the segments as Non-UCS-2 data coding scheme
            if (!hasEmoji && !isExtendedAsciiExists(chunks.get(0))) {
                // Plain text in the first chunk is sent without UCS-2; an emoji anywhere in the
                // text or a code point above 127 in the first chunk switches it on.
                msg.sendSms(chunks.get(0), smscNumber, pMsgId, false, pRetry, appicationPortNum, segment_seqno, Total_No_Chunks);
            } else {
                msg.sendSms(chunks.get(0), smscNumber, pMsgId, true, pRetry, appicationPortNum, segment_seqno, Total_No_Chunks);
            }
            // The first chunk is removed so the stored list holds only the chunks still to send.
            chunks.remove(0);
            // The stored list is the same object as chunks, so sendNextChunkSms consumes it.
            if (chunkMessages != null) {
                chunkMessages.entries = chunks;  //Add all the chunks to the list
            }
            //Reset the emoji flag for the next message
            hasEmoji = false;
        } else {
            AppLog.warn("SmartChat:SendSMSMessage", "Empty message ignoring crash");
            return;
        }
    }

    /**
     * Marks one WiFi SMS row as failed in the provider and in the messaging service, then
     * broadcasts an error update with the row's address, or null if the row is not found.
     */
    public static void markWiFiSmsAsFailed(int pMessageId) {
        AppLog.info("SmartChat:SendSMSMessage", " Enter updateWiFiSmsAsFailed: msgId : " + pMessageId);
        ContentValues values = new ContentValues();
        // The row keeps its id but becomes a failed message with status 128.
        values.put("type", Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED);
        values.put("status", 128);
        Uri uri = Uri.parse("content://sms/");
        AppContext.getContext().getContentResolver().update(
                uri, values, "_id = ? ", new String[]{"" + pMessageId});
        Engine.initPlugins().getMessagingService().setMessageStatus(pMessageId, 0, 128);

        String number = null;
        Cursor cursor = null;
        try {
            // The address is read back after the update, and a query error only leaves it null.
            cursor = AppContext.getContext().getContentResolver().query(uri,
                    null, "_id = ? ", new String[]{"" + pMessageId}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                number = cursor.getString(cursor.getColumnIndex("address"));
            }
        } catch (Exception e) {
            AppLog.error("SmartChat:SendSMSMessage", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        AppLog.info("SmartChat:SendSMSMessage", " Exit updateWiFiSmsAsFailed: msgId : " + pMessageId);
        MessagingUtil.sendDBUpdateBroadcast(number, "error", "SMS");
    }

    /**
     * Marks one WiFi SMS as sent: the provider row gets the sent type with status -1, the
     * messaging service gets status -1, and a "sent" update is broadcast with the row's address.
     */
    public static void updateWiFiSmsStateSent(int pMsgId) {
        AppLog.debug("SmartChat:SendSMSMessage", " Enter updateWiFiSmsStateSent: " + pMsgId);

        // updateBroadcastSmsStatus skips the row when its body is an error acknowledgement.
        updateBroadcastSmsStatus(pMsgId, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT, -1);
        Engine.initPlugins().getMessagingService().setMessageStatus(pMsgId, 0, -1);

        String uri = null;
        Uri uri1 = Uri.parse("content://sms/");
        Cursor cursor = null;
        try {
            cursor = AppContext.getContext().getContentResolver().query(uri1,
                    null, "_id = ? ", new String[]{"" + pMsgId}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                uri = cursor.getString(cursor.getColumnIndex("address"));
            }
        } catch (Exception e) {
            AppLog.error("SmartChat:SendSMSMessage", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The address is null when the row could not be read.
        MessagingUtil.sendDBUpdateBroadcast(uri, "sent", "SMS");
    }

    /**
     * Reports a broadcast message as sent to the messaging service with status 1 and broadcasts a
     * "sent" update without a number.
     */
    public static void updateBroadcastWiFiSmsStateSent(int pGroupId, int pMsgId) {
        AppLog.debug("SmartChat:SendSMSMessage", " Enter updateBroadcastWiFiSmsStateSent:");
        NgnEventSMS pSubIdentityMsg = new NgnEventSMS();
        pSubIdentityMsg.groupId = pGroupId;
        pSubIdentityMsg.messageId = pMsgId;
        pSubIdentityMsg.status = 1;
        Engine.initPlugins().getMessagingService().updateMessageStatus(pMsgId, pSubIdentityMsg.status);
        MessagingUtil.sendDBUpdateBroadcast(null, "sent", "SMS");
    }

    /**
     * Writes a type and status to one provider row by id, unless the row's body starts with the
     * error-acknowledgement text.
     */
    public static void updateBroadcastSmsStatus(int msgId, int status, int state) {
        AppLog.debug("SmartChat:SendSMSMessage", " Enter updateBroadcastWifiSmsStateSentInNative: " + msgId);
        String[] param = new String[1];
        String groupMsgId = "" + msgId;
        param[0] = groupMsgId;
        Uri uri1 = Uri.parse("content://sms/");

        Cursor cursor = null;
        try {
            boolean iSErrorAck = false;
            // A missing row leaves the flag false, so the update still runs and changes no rows.
            cursor = AppContext.getContext().getContentResolver().query(uri1, null, "_id = ? ", param, null);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String msgBody = cursor.getString(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.BODY));
                AppLog.debug("SmartChat:SendSMSMessage", "Dana - body content : " + msgBody);
                // Rows whose body begins with this text are left as they are.
                if (msgBody.startsWith("Error sending SMS to")) {
                    iSErrorAck = true;
                }
                AppLog.debug("SmartChat:SendSMSMessage", "Dana - iSErrorAck  : " + iSErrorAck);
            }
            if (!iSErrorAck) {
                ContentValues values = new ContentValues();
                values.put("type", status);
                values.put("status", state);

                int rowsupdated = AppContext.getContext().getContentResolver().update(
                        uri1, values, "_id = ? ", param);
                AppLog.debug("SmartChat:SendSMSMessage", "Dana - updated " + rowsupdated + " rows, "
                        + "type " + status + " status " + state);
            }
        } catch (Exception e) {
            // Query and update errors are only logged, and the cursor is closed in every case.
            AppLog.debug("SmartChat:SendSMSMessage", "Exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        AppLog.debug("SmartChat:SendSMSMessage", " Exit updateBroadcastWifiSmsStateSentInNative: ");
    }

    /**
     * Marks a WiFi SMS as failed in the messaging service with status 3 and, when the message id
     * is known there, adds an inbox entry for the number and may raise a notification; an "error"
     * update is always broadcast.
     */
    public static void updateWiFiSmsAsFailed(int pMessageId, int pGroupId, String pNumber, String pMessage) {
        AppLog.info("SmartChat:SendSMSMessage", " Enter updateWiFiSmsAsFailed: msgId : " + pMessageId + " groupId: " + pGroupId);
        Engine.initPlugins().getMessagingService().updateMessageStatus(pMessageId, 3);
        boolean pInboxInsert = MessagingUtil.isMessageIdExists(pMessageId);
        if (pInboxInsert) {
            Engine.initPlugins().getMessagingService().insertInboxMessage(pNumber, pMessageId);
            NgnPreferences pNgnPreference = Engine.initPlugins().getConfig();
            // Muted numbers get the inbox entry but no notification.
            if (!TelephonyUtils.isMutedNumber(pNumber)) {
                // The first notification flag follows the play-tone-or-vibrate setting; the other
                // two are always true.
                if (pNgnPreference.getBoolean(
                        "NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", NgnConfigKeys.notificationPlaytoneVibrateSmsMms) == true) {
                    MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
                } else {
                    MessagingUtil.sendNotificationUpdateBroadcast(false, true, true);
                }
            }
        }
        MessagingUtil.sendDBUpdateBroadcast(null, "error", "SMS");
    }

    /**
     * Fails the WiFi SMS that is currently sending, if any: it drops pending chunks and marks the
     * message failed, then either advances the broadcast or fails the single message.
     */
    public static void markSendingSmsAsFailed() {
        AppLog.info("SmartChat:SendSMSMessage", " Enter markSendingSMSAsFailed:");
        // An id of -1 means nothing is sending, and the method does nothing.
        int messageId = MessagingServiceImpl.getSendingMessageId(AppContext.getContext());
        if (messageId != -1) {
            // Pending chunks belong to the failed message, so they are discarded and
            // sendNextChunkSms has nothing left to send.
            if (chunkMessages != null) {
                AppLog.info("SmartChat:SendSMSMessage", "Resetting mChunkmessages if it is not null ,since failed");
                chunkMessages = null;
            }
            Engine.initPlugins().getMessagingService().updateMessageStatus(messageId, 128);
            // For a broadcast, the failed row is marked failed in both the messaging service and
            // the provider.
            if (groupSendState != null) {
                updateWiFiSmsAsFailed(messageId, groupSendState.groupId,
                        groupSendState.sentNumber, groupSendState.message);
                updateBroadcastSmsStatus(messageId, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED,
                        128);
                // With one member left the broadcast is reported done and its state cleared;
                // otherwise the head member is removed so the next member becomes first.
                if (groupSendState.members.size() <= 1) {
                    updateBroadcastWiFiSmsStateSent(groupSendState.groupId, messageId);
                    groupSendState = null;
                    AppLog.debug("SmartChat:SendSMSMessage", "Clear the Wifi group cache");
                } else {
                    groupSendState.members.remove(groupSendState.members.iterator().next());
                }
                AppLog.debug("SmartChat:SendSMSMessage", "RP ACK Timeout for Broadcast message");
            } else if (groupSendState != null) {
                updateWiFiSmsAsFailed(groupSendState.messageId, groupSendState.groupId,
                        groupSendState.sentNumber, groupSendState.message);
                if (groupSendState.members.size() <= 1) {
                    groupSendState = null;
                    AppLog.debug("SmartChat:SendSMSMessage", "Clear the Wifi group cache");
                } else {
                    groupSendState.members.remove(groupSendState.members.iterator().next());
                }
                AppLog.debug("SmartChat:SendSMSMessage", "RP ACK Timeout or other errors for Broadcast message");
            } else {
                // A single message is failed by id, and a remote test in progress gets a non-2xx
                // report.
                markWiFiSmsAsFailed(messageId);
                if (RemoteTestUtil.isRemoteTestInProgress()) {
                    RemoteTesterReporter.report("non-2xx");
                }
            }
        }
    }

    /**
     * Fails the message in flight, then sends the next one: the next broadcast member if a
     * broadcast is active, otherwise the next pending WiFi SMS. Returns false only when neither
     * exists.
     */
    public static boolean resendAllPendingWiFiSms() {
        boolean retry = true;
        AppLog.info("SmartChat:SendSMSMessage", " Enter resendAllPendingWiFiSms:");
        // This must run first, since it removes the failed member or clears the broadcast state
        // that the next step reads.
        markSendingSmsAsFailed();
        if (groupSendState != null) {
            AppLog.debug("SmartChat:SendSMSMessage", "Need to resend Broadcast message");
            // The next member is sent as a fresh send, resetting its retry count to 1.
            sendSmsToNextGroupMember(false);
        } else {
            NgnEventSMS mMsg = MessagingServiceImpl.getNextPendingWifiSms();
            if (mMsg != null) {
                // A pending message in a group thread is retried as a broadcast, otherwise as a
                // single message.
                boolean isGroup = MessagingUtil.isThreadIdForGroup(mMsg.conversationId, AppContext.getContext());
                AppLog.info("SmartChat:SendSMSMessage", " Enter resendAllPendingWiFiSms, isGroup: " + isGroup);
                AppLog.info("SmartChat:SendSMSMessage", " Enter resendAllPendingWiFiSms:"
                        + mMsg.text + "retryCnt =" + mMsg.retryCount + " groupId: " + mMsg.groupId);
                if (isGroup) {
                    retryBroadcastSmsOverWifi(mMsg);
                } else {
                    retryWifiSms(mMsg);
                }
            } else {
                AppLog.info("SmartChat:SendSMSMessage", " No more messages to resend");
                retry = false;
            }
        }
        return retry;
    }

    /**
     * Returns true at the first code point above 127; an empty text returns false.
     */
    public static boolean isExtendedAsciiExists(String message) {
        boolean flag = false;
        //Checking any special character in give input message
        AppLog.debug("SmartChat:SendSMSMessage", " Enter isExtendedAsciiExists:");
        for (int i = 0; i < message.length(); i++) {
            // Stepping one char at a time, a surrogate pair's first index yields the full code
            // point, which is above 127, so emoji are caught.
            int ascii = message.codePointAt(i);
            if (ascii > 127) {
                flag = true;
                AppLog.debug("SmartChat:SendSMSMessage", " isExtendedAsciiExists message contains special char " + message);
                break;
            }
        }
        return flag;
    }

    /**
     * Sends the self SMS label text over the cellular radio to the configured address, or when
     * none is set to the number taken from the user's own identity. Always returns true, whether
     * or not the send succeeds.
     */
    public static boolean forceLocationUpdate() {
        AppLog.info("SmartChat:SendSMSMessage", "forceLocationUpdate enter");
        String spSMS = selfSmsLabel;
        String number = null;

        NgnPreferences pNgnPreference = Engine.initPlugins().getConfig();
        String selfSMSAddress = pNgnPreference.getString(NgnConfigKeys.roveoutSmsAddressKey, NgnConfigKeys.roveoutSmsAddress);

        AppLog.info("SmartChat:SendSMSMessage", "forceLocationUpdate enter" + selfSMSAddress);
        //SelfSMSAddress is checked to not to make any null pointer exception and  not to start with a leading empty string
        if ((selfSMSAddress != null) && !selfSMSAddress.isEmpty()) {
            AppLog.info("SmartChat:SendSMSMessage", "forceLocationUpdate received selfSMSAddress");
            number = selfSMSAddress;
            AppLog.debug("SmartChat:SendSMSMessage", "RoveOut SMS Number is " + number + " : " + selfSMSAddress);
            sendSmsDirect(number, spSMS);
        } else {
            AppLog.info("SmartChat:SendSMSMessage", "forceLocationUpdate no selfSMSAddress");
            AppLog.debug("SmartChat:SendSMSMessage", "Didn't receive ConfigurationEntryCode");
            // Without a configured address the number is extracted from the identity setting and
            // the SMS goes to that number.
            number = pNgnPreference.getString("configAcs_IDENTITY_IMPU", NgnConfigKeys.identityImpu);
            number = NumberUtils.extractNumber(number);
            sendSmsDirect(number, spSMS);
        }

        return true;
    }

    /**
     * Texts other than the self SMS label are passed to the default SMS app when this app is not
     * the default; the label itself is always sent directly.
     */
    private static void sendSmsDirect(String number, String message) {
        AppLog.info("SmartChat:SendSMSMessage", "Enter sendSMS message: " + message);
        if (!TelephonyUtils.isDefaultSmsApp() && !message.equalsIgnoreCase(selfSmsLabel)) {
            sendSmsViaOtherDefaultApp(number, message);
        } else {
            try {
                SmsManager sms = SmsManager.getDefault();
                Context context = AppContext.getContext();
                // Only a sent callback is attached, with no data URI and no delivery report; send
                // errors are logged and swallowed.
                sms.sendTextMessage(number, null, message, PendingIntent.getBroadcast(
                        context, 0, new Intent(
                                "com.selnevan.ello.RO_SMS_SENT", null,  context, MessageStatusReceiver.class), 0), null);
                AppLog.debug("SmartChat:SendSMSMessage", "Message sent succesfully");
            } catch (Exception e) {
                AppLog.warn("SmartChat:SendSMSMessage", "Failed to send SMS");
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the default SMS app's compose screen with the number and text filled in; the user
     * sends it, not this code.
     */
    private static void sendSmsViaOtherDefaultApp(String number, String message) {
        AppLog.info("SmartChat:SendSMSMessage", "Enter sendSMSViaOtherDefaultApp");
        Context context = AppContext.getContext();
        String uriStr = "smsto:" + number;
        String appName = Telephony.Sms.getDefaultSmsPackage(context);
        Uri smsURI = Uri.parse(uriStr);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsURI);
        intent.putExtra("sms_body", message);
        // The context is the application context, not an activity, so starting an activity needs
        // the new-task flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without a known default package any app handling SENDTO for smsto: may open.
        if (appName != null) {
            intent.setPackage(appName);
        }
        context.startActivity(intent);
        AppLog.info("SmartChat:SendSMSMessage", "Exit sendMsgAsIntent");
    }

    /**
     * One recipient's row in a broadcast, collected per member and handed to the messaging service
     * keyed by the first row id.
     */
    public static class SmsRecord {
        /**
         * Provider row id parsed from the inserted row's URI.
         */
        public int messageId;
        public String number;
        /**
         * Set to 2 for both broadcast paths.
         */
        public int type;
        public int threadId;
        public int status;
    }

    /**
     * State of a WiFi broadcast sent member by member; created when the first member is sent and
     * cleared when the last member fails or finishes in markSendingSmsAsFailed.
     */
    public static class GroupSendState {
        /**
         * Members still to be sent, in order; the first entry is the member currently being sent.
         */
        public LinkedHashSet<NgnPhoneNumber> members;
        public String message;
        /**
         * Number of the member last sent to, compared with the next receiver to decide whether the
         * message id advances.
         */
        public String sentNumber;
        public int smsType;
        /**
         * Thread id of the conversation, used as the group id.
         */
        public int groupId;
        /**
         * Provider row id of the member currently being sent; it advances by one for each new
         * member.
         */
        public int messageId;
        /**
         * Attempt count for the current member: 1 on a first send, raised on each retry.
         */
        public int retryCount;
    }
}
