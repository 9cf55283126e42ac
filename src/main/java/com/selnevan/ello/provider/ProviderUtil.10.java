package com.selnevan.ello.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.selnevan.ello.Engine;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.TelephonyUtils;
import java.util.List;

public class ProviderUtil {
    public static int currentState;
    // 0 = not checked yet, -1 = column missing, otherwise the column index in the call log
    static int rawcontactidexists;
    private static String unknownSsid;

    static {
        ProviderUtil.rawcontactidexists = 0;
        ProviderUtil.unknownSsid = "unknown ssid";
        ProviderUtil.currentState = 0;
    }

    /**
     * Writes the new state for every remembered AP row with this SSID. Any exception is logged and
     * swallowed, so callers get no failure signal.
     */
    public static void updateApState(final Context context, final String ssid, final int state) {
        AppLog.logWarning("SmartChat:ProviderUtil", " Enter updateAPState");
        final ContentValues values = new ContentValues(1);
        values.put("state", state);
        final String[] selectionArgs = { ssid };
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            final Uri contentUri = UriContract.RememberedAp.CONTENT_URI;
            final String selection = "ssid = ?";
            final int update = contentResolver.update(contentUri, values, selection, selectionArgs);
            AppLog.logWarning("SmartChat:ProviderUtil", "AP state of " + ssid + " updated : " + update);
            // The broadcast goes out only when at least one row changed, so an unknown SSID sends
            // nothing.
            if (update > 0) {
                AppLog.logWarning("SmartChat:ProviderUtil", "refresh AP list in WiFiCallingSettingsScreen");
                final Intent intent = new Intent("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
                intent.putExtra("ssid", ssid);
                intent.putExtra("state", state);
                context.sendBroadcast(intent);
            }
        }
        catch (Exception ex) {
            AppLog.logVerbose("SmartChat:ProviderUtil", "Exception: updateAPState " + ex.toString());
        }
        AppLog.logWarning("SmartChat:ProviderUtil", "Exit updateAPState");
    }

    /**
     * Starts from true, and returns false for a null cursor, zero matching rows, or any exception.
     */
    public static boolean isSsidSavedInDb(final Context context, final String ssid) {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter isSSIDSavedInDB ");
        Cursor query = null;
        boolean saved = true;
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            final Uri contentUri = UriContract.RememberedAp.CONTENT_URI;
            final String selection = "ssid = ?";
            query = contentResolver.query(contentUri, (String[])null, selection, new String[] { ssid }, (String)null);
            if (query == null || query.getCount() == 0) {
                saved = false;
            }
        }
        catch (Exception ex) {
            AppLog.logVerbose("SmartChat:ProviderUtil", "Exception:isSSIDSavedInDB " + ex.toString());
            saved = false;
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
        if (query != null) {
            query.close();
        }
        return saved;
    }

    public static boolean getStateOfSsid(final Context context, final String ssid) {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter getStateOfSSID ");
        Cursor query = null;
        boolean enabled = false;
        // Empty SSIDs and the literal "0x" in either case skip the query and report disabled.
        if (!TextUtils.isEmpty((CharSequence)ssid) && !ssid.equalsIgnoreCase("0x") && !ssid.equalsIgnoreCase("0X")) {
            try {
                final ContentResolver contentResolver = context.getContentResolver();
                final Uri contentUri = UriContract.RememberedAp.CONTENT_URI;
                final String selection = "ssid = ?";
                query = contentResolver.query(contentUri, (String[])null, selection, new String[] { ssid }, (String)null);
                // Only the first matching row is read. Its state must equal exactly 1 to count as
                // enabled, so any other value or an exception yields false.
                if (query != null && query.getCount() > 0) {
                    query.moveToNext();
                    final int state = query.getInt(query.getColumnIndex("state"));
                    enabled = (state == 1);
                }
            }
            catch (Exception ex) {
                AppLog.logVerbose("SmartChat:ProviderUtil", "Exception:getStateOfSSID " + ex.toString());
            }
            finally {
                if (query != null) {
                    query.close();
                }
            }
            if (query != null) {
                query.close();
            }
        }
        return enabled;
    }

    private static int getRawContactId() {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter getRawContactId : rawcontactidexists : " + ProviderUtil.rawcontactidexists);
        // The probe runs until it reaches a result, so its value is cached for the process. An
        // empty or null call log cursor leaves the value at 0, and the query is repeated on the
        // next call. A query or read exception stores -1 for good.
        if (ProviderUtil.rawcontactidexists == 0) {
            final ContentResolver contentResolver = AppContext.getContext().getContentResolver();
            final String[] projection = { "raw_contact_id" };
            try {
                final Cursor query = contentResolver.query(CallLog.Calls.CONTENT_URI, projection, (String)null, (String[])null, (String)null);
                try {
                    if (query == null || query.getCount() <= 0) {
                        AppLog.logWarning("SmartChat:ProviderUtil", "Raw Contact ID column does not exists");
                    }
                    else {
                        AppLog.logWarning("SmartChat:ProviderUtil", "Raw Contact ID column does exists");
                        query.moveToNext();
                        final int columnIndex = query.getColumnIndex("raw_contact_id");
                        AppLog.logDebug("SmartChat:ProviderUtil", "indexRawContactId : " + columnIndex);
                        if (columnIndex > 0) {
                            ProviderUtil.rawcontactidexists = columnIndex;
                            AppLog.logDebug("SmartChat:ProviderUtil", "raw contact id exists!");
                        }
                        else {
                            ProviderUtil.rawcontactidexists = -1;
                            AppLog.logDebug("SmartChat:ProviderUtil", "raw contact id does not exists :-(");
                        }
                    }
                }
                catch (Exception ex) {
                    ProviderUtil.rawcontactidexists = -1;
                    AppLog.logDebug("SmartChat:ProviderUtil", "raw contact id does not exists, Exception while get column :" + ex);
                }
                finally {
                    if (query != null) {
                        query.close();
                    }
                }
            }
            catch (Exception queryException) {
                ProviderUtil.rawcontactidexists = -1;
                final StringBuilder sb = new StringBuilder().append("raw contact id does not exists , Exception while query :");
                AppLog.logDebug("SmartChat:ProviderUtil", sb.append(queryException).toString());
            }
        }
        return ProviderUtil.rawcontactidexists;
    }

    /**
     * Unlike the AP helpers, this has no try/catch, so provider exceptions reach the caller. Zero
     * rows updated is only logged.
     */
    public static void updateWiFiSmsRetryCount(final String recipient, final int messageId, final int retryCount) {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter updateWiFiSmsRetryCount : " + messageId + " count: " + retryCount);
        final ContentValues values = new ContentValues();
        values.put("retrycnt", retryCount);
        final ContentResolver contentResolver = AppContext.getContext().getContentResolver();
        final Uri contentUri = UriContract.Sms.CONTENT_URI;
        final String selection = "message_id = ?";
        // The integer id is turned into a string because selection arguments are strings, for
        // example 42 becomes "42".
        final String[] selectionArgs = { "" + messageId };
        final int update = contentResolver.update(contentUri, values, selection, selectionArgs);
        AppLog.logWarning("SmartChat:ProviderUtil", "Exit updateWiFiSmsRetryCount : rowsUpdated : " + update);
    }

    /**
     * Writes one call log row for the event and returns its row id, or -1 when the provider
     * returns no URI. Unlike insertWiFiCallEventToNative, this leaves the event's fields and the
     * history service untouched.
     */
    public static int insertWiFiCallEventToNativeDb(final NgnEventCall eventWiFiChat) {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter insertWiFiCallEventToNativeDB : eventWiFiChat.number : " + eventWiFiChat.number + " eventWiFiChat.callType : " + eventWiFiChat.callType);
        final ContentValues values = new ContentValues();
        final ContentResolver contentResolver = AppContext.getContext().getContentResolver();
        final String[] projection = { "data2", "display_name", "raw_contact_id" };
        final String selection = "data1 = ?";
        final String[] selectionArgs = { eventWiFiChat.number };
        AppLog.logDebug("SmartChat:ProviderUtil", "whereNameData1 : " + selection);
        Cursor query = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, (String)null);
        // The contact_id fallback only runs when the first query returned a cursor with zero rows.
        // A null cursor skips it, and the row is then written without contact fields.
        if (query != null && query.getCount() <= 0) {
            // no match on the raw number, retry with the contact found by number lookup
            final List contactIdList = TelephonyUtils.getContactIds(new NgnPhoneNumber(eventWiFiChat.number));
            if (contactIdList != null && contactIdList.size() > 0) {
                AppLog.logWarning("SmartChat:ProviderUtil", "contactIdList.size()> 0");
                // Only the first id from the lookup is used, and the list elements are cast to
                // Integer. The value is passed as a string because selection arguments are
                // strings.
                final String[] contactSelectionArgs = { "" + ((Integer) contactIdList.iterator().next()).intValue() };
                final String contactSelection = "contact_id = ?";
                AppLog.logDebug("SmartChat:ProviderUtil", "whereContactId : " + contactSelection);
                // The first cursor is closed before the variable is reassigned, because the
                // finally block below only closes whichever cursor the variable holds last.
                query.close();
                query = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, contactSelection, contactSelectionArgs, (String)null);
            }
        }
        int callId;
        try {
            // With a matching contact, the row also gets name, numbertype and the raw contact id
            // from the first contact row. Without one, it carries only number, type, date,
            // duration and new.
            if (query != null && query.getCount() > 0) {
                AppLog.logDebug("SmartChat:ProviderUtil", "contactCursor.getCount() : " + query.getCount());
                final int callLogRawContactColumnIndex = query.getColumnIndex("raw_contact_id");
                final int callLogTypeColumnIndex = query.getColumnIndex("data2");
                final int memberCallLogDisplayName = query.getColumnIndex("display_name");
                query.moveToNext();
                final int rawContactId = query.getInt(callLogRawContactColumnIndex);
                AppLog.logDebug("SmartChat:ProviderUtil", "rawContactId : " + rawContactId);
                final int phoneType = query.getInt(callLogTypeColumnIndex);
                AppLog.logDebug("SmartChat:ProviderUtil", "phoneType : " + phoneType);
                final String displayName = query.getString(memberCallLogDisplayName);
                AppLog.logDebug("SmartChat:ProviderUtil", "displayName : " + displayName);
                final String manufacturer = Build.MANUFACTURER;
                AppLog.logWarning("SmartChat:ProviderUtil", "Manufacturer : " + manufacturer);
                // The unknown-number value is stored as is. The presentation column is added only
                // where the platform reports support for it.
                if (eventWiFiChat.number.equals(AppLibRegistry.AttachmentStreamReader.getUnknownNumber())) {
                    AppLog.logDebug("SmartChat:ProviderUtil", "1. Insert PRESENTATION_UNKNOWN");
                    values.put("number", AppLibRegistry.AttachmentStreamReader.getUnknownNumber());
                    if (TelephonyUtils.isPresentationSupported()) {
                        values.put("presentation", 2);
                    }
                }
                else {
                    values.put("number", eventWiFiChat.number);
                }
                // callType 5 maps to a type chosen per manufacturer. Samsung matches in any case
                // and gets 5, "HTC" must match exactly and gets 3, and any other device gets 1.
                // callType 4 becomes 2, and every other callType is stored unchanged.
                if (eventWiFiChat.callType == 5) {
                    if (manufacturer.equalsIgnoreCase("SAMSUNG")) {
                        values.put("type", 5);
                    }
                    else if (manufacturer.equals("HTC")) {
                        AppLog.logDebug("SmartChat:ProviderUtil", "HTC Device");
                        values.put("type", 3);
                    }
                    else {
                        AppLog.logDebug("SmartChat:ProviderUtil", "Other device");
                        values.put("type", 1);
                    }
                }
                else if (eventWiFiChat.callType == 4) {
                    values.put("type", 2);
                }
                else {
                    values.put("type", eventWiFiChat.callType);
                }
                values.put("date", eventWiFiChat.date);
                values.put("duration", eventWiFiChat.duration);
                values.put("name", displayName);
                values.put("numbertype", phoneType);
                AppLog.logDebug("SmartChat:ProviderUtil", "rawcontactidexists : " + ProviderUtil.rawcontactidexists);
                // raw_contact_id is always written on "HTC", and on an "unknown" manufacturer only
                // when positive. Anywhere else it depends on the cached call log probe. The value
                // written is the contact's raw id, never the probed column index.
                if (manufacturer.equals("HTC") || (manufacturer.equalsIgnoreCase("unknown") && rawContactId > 0)) {
                    values.put("raw_contact_id", rawContactId);
                }
                else if (getRawContactId() > 0) {
                    values.put("raw_contact_id", rawContactId);
                }
                values.put("new", 1);
            }
            else {
                AppLog.logDebug("SmartChat:ProviderUtil", "contactCursor is null or contactCursor.getCount() is 0");
                if (eventWiFiChat.number.equals(AppLibRegistry.AttachmentStreamReader.getUnknownNumber())) {
                    AppLog.logDebug("SmartChat:ProviderUtil", "1. Insert PRESENTATION_UNKNOWN");
                    values.put("number", AppLibRegistry.AttachmentStreamReader.getUnknownNumber());
                    if (TelephonyUtils.isPresentationSupported()) {
                        values.put("presentation", 2);
                    }
                }
                else {
                    values.put("number", eventWiFiChat.number);
                }
                // This mapping must stay the same as in the contact branch above, so a call gets
                // the same type whether or not a contact matched.
                if (eventWiFiChat.callType == 5) {
                    final String manufacturer2 = Build.MANUFACTURER;
                    AppLog.logWarning("SmartChat:ProviderUtil", "Manufacturer : " + manufacturer2);
                    if (manufacturer2.equalsIgnoreCase("SAMSUNG")) {
                        values.put("type", 5);
                    }
                    else if (manufacturer2.equals("HTC")) {
                        AppLog.logDebug("SmartChat:ProviderUtil", "HTC Device");
                        values.put("type", 3);
                    }
                    else {
                        AppLog.logDebug("SmartChat:ProviderUtil", "Other device");
                        values.put("type", 1);
                    }
                }
                else if (eventWiFiChat.callType == 4) {
                    values.put("type", 2);
                }
                else {
                    values.put("type", eventWiFiChat.callType);
                }
                values.put("date", eventWiFiChat.date);
                values.put("duration", eventWiFiChat.duration);
                values.put("new", 1);
            }
            // The subscription id from slot 0 is written only if it is not -1 and the device
            // reports a non-empty column name for it.
            if (TelephonyUtils.isSubscriptionInfoSupported()) {
                final int subscriptionId = DeviceManager.getInstance(AppContext.getContext()).getSubscriptionId(0);
                final String subscriptionInformationColumn = DeviceManager.getInstance(AppContext.getContext()).getCallLogSubscriptionColumn();
                AppLog.logWarning("SmartChat:ProviderUtil", "subscriptionId : " + subscriptionId + " callLogSubscriptionColumn : " + subscriptionInformationColumn);
                if (-1 != subscriptionId && !subscriptionInformationColumn.equals("")) {
                    values.put(subscriptionInformationColumn, subscriptionId);
                }
                if (DeviceManager.getInstance(AppContext.getContext()).isComponentNameRequired()) {
                    values.put("subscription_component_name", "com.android.phone/com.android.services.telephony.TelephonyConnectionService");
                }
                final String iccIdColumn = DeviceManager.getInstance(AppContext.getContext()).getCallLogIccIdColumn();
                AppLog.logWarning("SmartChat:ProviderUtil", " callLogIccIdColumn : " + iccIdColumn);
                // The ICC ID also depends on the subscription column name being non-empty, not
                // only on the ICC ID column name being non-blank.
                if (!subscriptionInformationColumn.equals("") && iccIdColumn.trim().length() != 0) {
                    values.put(iccIdColumn, TelephonyWrapper.getInstance(AppContext.getContext()).getIccId(0));
                }
            }
            // The last path segment of the returned URI is parsed as the row id. A non-numeric
            // segment throws NumberFormatException out of this method after the cursor is closed.
            final Uri insert = contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
            if (insert != null) {
                callId = Integer.parseInt(insert.getLastPathSegment());
            }
            else {
                callId = -1;
            }
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
        AppLog.logDebug("SmartChat:ProviderUtil", "callId : " + callId);
        return callId;
    }

    public static void insertWiFiCallEventToNative(final NgnEventCall eventWiFiChat) {
        AppLog.logWarning("SmartChat:ProviderUtil", "Enter insertWiFiCallEventToNative : eventWiFiChat.number : " + eventWiFiChat.number);
        final ContentValues values = new ContentValues();
        final ContentResolver contentResolver = AppContext.getContext().getContentResolver();
        final String[] projection = { "data2", "display_name", "raw_contact_id" };
        final String selection = "data1 = ?";
        final String[] selectionArgs = { eventWiFiChat.number };
        AppLog.logDebug("SmartChat:ProviderUtil", "whereNameData1 : " + selection);
        Cursor query = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, (String)null);
        if (query != null && query.getCount() <= 0) {
            // no match on the raw number, retry with the contact found by number lookup
            final List contactIdList = TelephonyUtils.getContactIds(new NgnPhoneNumber(eventWiFiChat.number));
            if (contactIdList != null && contactIdList.size() > 0) {
                AppLog.logWarning("SmartChat:ProviderUtil", "contactIdList.size() > 0");
                final String[] contactSelectionArgs = { "" + ((Integer) contactIdList.iterator().next()).intValue() };
                final String contactSelection = "contact_id = ?";
                AppLog.logDebug("SmartChat:ProviderUtil", "whereContactId : " + contactSelection);
                query.close();
                query = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, contactSelection, contactSelectionArgs, (String)null);
            }
        }
        try {
            if (query != null && query.getCount() > 0) {
                AppLog.logDebug("SmartChat:ProviderUtil", "contactCursor.getCount() : " + query.getCount());
                final int callLogRawContactColumnIndex = query.getColumnIndex("raw_contact_id");
                final int callLogTypeColumnIndex = query.getColumnIndex("data2");
                final int memberCallLogDisplayName = query.getColumnIndex("display_name");
                query.moveToNext();
                final int rawContactId = query.getInt(callLogRawContactColumnIndex);
                AppLog.logDebug("SmartChat:ProviderUtil", "rawContactId : " + rawContactId);
                final int phoneType = query.getInt(callLogTypeColumnIndex);
                AppLog.logDebug("SmartChat:ProviderUtil", "phoneType : " + phoneType);
                final String displayName = query.getString(memberCallLogDisplayName);
                AppLog.logDebug("SmartChat:ProviderUtil", "displayName : " + displayName);
                if (eventWiFiChat.number.equals(AppLibRegistry.AttachmentStreamReader.getUnknownNumber())) {
                    AppLog.logDebug("SmartChat:ProviderUtil", "1. Insert PRESENTATION_UNKNOWN");
                    values.put("number", AppLibRegistry.AttachmentStreamReader.getUnknownNumber());
                    if (TelephonyUtils.isPresentationSupported()) {
                        values.put("presentation", 2);
                    }
                }
                else {
                    values.put("number", eventWiFiChat.number);
                }
                // Only callType 1 stays 1. Every other callType, including 4 and 5, is stored as 2
                // here.
                if (eventWiFiChat.callType == 1) {
                    values.put("type", 1);
                }
                else {
                    values.put("type", 2);
                }
                values.put("date", eventWiFiChat.date);
                values.put("duration", eventWiFiChat.duration);
                values.put("name", displayName);
                values.put("numbertype", phoneType);
                AppLog.logDebug("SmartChat:ProviderUtil", "rawcontactidexists : " + ProviderUtil.rawcontactidexists);
                final String manufacturer = Build.MANUFACTURER;
                AppLog.logWarning("SmartChat:ProviderUtil", "Manufacturer : " + manufacturer);
                // This uses the same raw_contact_id rule as insertWiFiCallEventToNativeDb.
                if (manufacturer.equals("HTC") || (manufacturer.equalsIgnoreCase("unknown") && rawContactId > 0)) {
                    values.put("raw_contact_id", rawContactId);
                }
                else if (getRawContactId() > 0) {
                    values.put("raw_contact_id", rawContactId);
                }
                values.put("new", 1);
            }
            else {
                if (eventWiFiChat.number.equals(AppLibRegistry.AttachmentStreamReader.getUnknownNumber())) {
                    AppLog.logDebug("SmartChat:ProviderUtil", "1. Insert PRESENTATION_UNKNOWN");
                    values.put("number", AppLibRegistry.AttachmentStreamReader.getUnknownNumber());
                    if (TelephonyUtils.isPresentationSupported()) {
                        values.put("presentation", 2);
                    }
                }
                else {
                    values.put("number", eventWiFiChat.number);
                }
                if (eventWiFiChat.callType == 1) {
                    values.put("type", 1);
                }
                else {
                    values.put("type", 2);
                }
                values.put("date", eventWiFiChat.date);
                values.put("duration", eventWiFiChat.duration);
                values.put("new", 1);
            }
            // The insert result is not checked. A null URI throws here before nativeState is set,
            // and the event then never reaches the history service.
            final int callId = Integer.parseInt(contentResolver.insert(CallLog.Calls.CONTENT_URI, values).getLastPathSegment());
            AppLog.logDebug("SmartChat:ProviderUtil", "callId : " + callId);
            // The native row id is stored on the event before it is handed to the history service,
            // so history receives the linked call log id.
            eventWiFiChat.nativeState = 1;
            eventWiFiChat.nativeCallId = callId;
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
        // This is reached only after a successful insert, since any exception above skips it.
        Engine.getInstance().getHistoryService().addEvent(eventWiFiChat);
    }

    static class Flags
    {
        int value;
        boolean flagOne;
        boolean flagTwo;
        
        Flags(final boolean flagOne, final boolean flagTwo, final int value) {
            this.flagOne = flagOne;
            this.flagTwo = flagTwo;
            this.value = value;
        }
    }
    
    public static class AddressInfo
    {
        public String address;
        public int addressId;
    }
}
