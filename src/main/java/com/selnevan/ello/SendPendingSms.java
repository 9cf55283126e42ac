/*
 * Sends the SMS messages that sit queued in the system SMS provider. sendPendingSms queries rows
 * of queued type with no status, moves each one to the outbox marked read, splits its body into
 * parts and sends them. Each part gets one sent and one delivery PendingIntent aimed at
 * MessageStatusReceiver, with the row's URI as data. The static sending flag is true while a run
 * is in progress. isNetworkOperatorSet is a separate check on the network operator string.
 */
package com.selnevan.ello;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ui.util.MessageStatusReceiver;

import java.util.ArrayList;

public class SendPendingSms {

    /**
     * Set at the start of sendPendingSms and cleared after the cursor is closed; exceptions are
     * caught inside, so one of them does not leave the flag set.
     */
    public static boolean sending = false;

    /**
     * Returns false only when the operator string read with argument 0 is empty.
     */
    public static boolean isNetworkOperatorSet(Context ctx) {
        TelephonyWrapper telephonyManager = TelephonyWrapper.getInstance(ctx);
        String networkOperator = telephonyManager.getNetworkOperator(0);
        return (networkOperator == null || !networkOperator.equals(""));
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void sendPendingSms() {
        AppLog.logWarning("SmartChat:SendPendingSms", "INSIDE send()");
        sending = true;
        String address = "";
        String message = "";

        Uri uri = Uri.parse("content://sms/");
        Cursor cursor = null;
        try {
            // Selects rows whose status equals STATUS_NONE and whose type is MESSAGE_TYPE_QUEUED,
            // and reads only the id, address and body columns.
            cursor = AppContext.getContext().getContentResolver()
                    .query(uri, new String[]{"_id", "address", "body"},
                            Telephony.Sms.STATUS + " = '"
                                    + Telephony.Sms.STATUS_NONE
                                    + "' AND " + Telephony.Sms.TYPE
                                    + " = '" + Telephony.Sms.MESSAGE_TYPE_QUEUED
                                    + "'", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                AppLog.logWarning("SmartChat:SendPendingSms", "Total Pending SMS: " + cursor.getCount());
                // Rows are visited by position, and a failed move skips that row.
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (cursor.moveToPosition(i)) {
                        String _id = cursor.getString(cursor
                                .getColumnIndex("_id"));
                        address = cursor.getString(cursor
                                .getColumnIndex("address"));
                        message = cursor.getString(cursor
                                .getColumnIndex("body"));
                        AppLog.logWarning("SmartChat:SendPendingSms", "address,message" + address + "," + message);

                        Uri smsUri = Uri.parse((new StringBuilder()).append("content://sms/").append(_id).toString());
                        ContentValues valuesSent = new ContentValues();
                        valuesSent.put(Telephony.Sms.READ, 1);         // Mark it as read
                        valuesSent.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_OUTBOX); // Move it to the outbox
                        valuesSent.put(Telephony.Sms.STATUS, "64");
                        // The row leaves the queued type before sending, so a later run's query
                        // does not pick it up again even if the send fails.
                        AppContext.getContext().getContentResolver().update(uri, valuesSent, "_id = ? ", new String[]{"" + _id});

                        // --- send the message ---
                        SmsManager smsManager = SmsManager.getDefault();
                        // divideMessage splits the body into parts that each fit one SMS. An empty
                        // result skips this row and moves on to the next one.
                        ArrayList<String> messages = smsManager.divideMessage(message);
                        int numParts = messages.size();
                        if (numParts == 0) {
                            AppLog.logDebug("SmartChat:SendPendingSms", "SmsMessageSender.sendMessage: divideMessage returned empty "
                                    + "messages. Original message is \""
                                    + message + "\"");
                            continue;
                        }
                        // Both lists hold one intent per part, matching the parts list. Example:
                        // three parts give SMS_SENT for parts 0 and 1 and SMS_SENT_LAST_SEG for
                        // part 2, each paired with an SMS_DELIVERY intent.
                        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(numParts);
                        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(numParts);
                        for (int i1 = 0; i1 < numParts; i1++) {
                            // Every intent carries smsUri as its data, so each status report names
                            // the provider row it belongs to.
                            deliveryIntents.add(PendingIntent.getBroadcast(AppContext.getContext(), 0,
                                    new Intent("com.selnevan.ello.SMS_DELIVERY", smsUri, AppContext.getContext(), MessageStatusReceiver.class), 0));
                            Intent sentActionIntentSegment;
                            if (i1 == (numParts - 1)) {
                                // use different action for the last sms segment
                                sentActionIntentSegment = new Intent("com.selnevan.ello.SMS_SENT_LAST_SEG", smsUri, AppContext.getContext(),
                                        MessageStatusReceiver.class);
                                AppLog.logWarning("SmartChat:SendPendingSms", "Send SMS_SENT_ACTION_LAST_SEG smsUri:" + smsUri);
                            } else {
                                sentActionIntentSegment = new Intent("com.selnevan.ello.SMS_SENT", smsUri, AppContext.getContext(),
                                        MessageStatusReceiver.class);
                                AppLog.logWarning("SmartChat:SendPendingSms", "Send SMS_SENT_ACTION smsUri:" + smsUri);
                            }

                            sentIntents.add(PendingIntent.getBroadcast(AppContext.getContext(), 0, sentActionIntentSegment,
                                    0));
                        }
                        try {
                            AppLog.logWarning("SmartChat:SendPendingSms", "sendMultipartTextMessage");
                            // The analytics event is logged only after the send call returns. A
                            // failure is logged and the loop goes on to the next row, which has
                            // already been moved to the outbox.
                            smsManager.sendMultipartTextMessage(address, null, messages, sentIntents, deliveryIntents);
                            AnalyticsEvents.logSmsMo();
                        } catch (Exception e) {
                            AppLog.logVerbose("SmartChat:SendPendingSms",
                                    "SmsMessageSender.sendMessage: caught " + e
                                            + " from SmsManager.sendTextMessage()");
                        }

                    }
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose("SmartChat:SendPendingSms", e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs whether the loop finished or threw, so the cursor is released on every path.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        sending = false;
    }
}
