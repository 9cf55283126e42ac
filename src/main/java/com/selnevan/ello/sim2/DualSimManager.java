/*
 * Adapts the shared DeviceManager interface to dual-SIM telephony by calling hidden platform APIs
 * through reflection. A synchronized factory builds one instance, and its constructor probes the
 * call log, SMS and MMS providers for the column names that record a row's SIM. The getters then
 * return those names. SMS sending and mapping between slot and subscription id go through ISms and
 * ISub service interfaces. The service objects and Method handles are cached in static fields on
 * first use, and per-subscription or per-slot telephony values come from hidden TelephonyManager
 * getters whose platform failures become null or 0.
 */
package com.selnevan.ello.sim2;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.ReflectException;
import com.selnevan.ello.device.ReflectUtils;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ui.util.AppLibRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Holds the detected column names per instance, while the static reflective handles below are
 * shared by every call in the process.
 */
public class DualSimManager extends DeviceManager {

    /**
     * Empty until detectSmsSimColumn finds one of the four candidate keys below, and stays empty
     * if none exists, SMS is disabled, or the query fails.
     */
    private String smsSimColumn = "";
    /**
     * These four keys are tried in declaration order, so an earlier key wins when a provider has
     * several.
     */
    private String smsSimSlotKey = "sim_slot";
    private String smsPhoneIdKey = "phone_id";
    private String smsSubIdKey = "sub_id";
    private String smsSimIdKey = "sim_id";
    /**
     * Filled by detectCallLogSimColumn from the four call-log keys below, tried in declaration
     * order, and returned by getCallLogSubscriptionColumn.
     */
    private String callSimColumn = "";
    private String callSimNumKey = "simnum";
    private String callSubscriptionIdKey = "subscription_id";
    private String callSimIdKey = "simid";
    private String callSimIdFallbackKey = "sim_id";
    /**
     * Filled by detectMmsSimColumn only when SMS is enabled, using the same key order as the SMS
     * probe.
     */
    private String mmsSimColumn = "";
    private String mmsSimSlotKey = "sim_slot";
    private String mmsPhoneIdKey = "phone_id";
    private String mmsSubIdKey = "sub_id";
    private String mmsSimIdKey = "sim_id";
    /**
     * Set to "iccid" only when the call log exposes that column, and otherwise stays empty.
     */
    String callIccidColumn = "";
    String iccidKey = "iccid";
    /**
     * Created lazily by getDualSimInstance and never reset.
     */
    static DualSimManager instance = null;
    /**
     * Each service object and Method below is looked up on first use and reused afterwards, so
     * only the first call pays the reflection cost.
     */
    private static Object subIdService;
    /**
     * Holds the same ISub interface as subIdService but is fetched and cached separately by
     * getSlotForSubId.
     */
    private static Object slotSubService;
    private static Object smsService;
    /**
     * Resolved once per process, with the signature chosen by the SDK level seen at that first
     * call.
     */
    private static Method sendTextMethod;
    private static Method getSubIdMethod;
    private static Method getSlotIdMethod;

    /**
     * Runs provider queries synchronously on the constructing thread. The call-log and ICCID
     * probes always run, while the SMS and MMS probes depend on the app's SMS setting.
     */
    private DualSimManager() {
        this.detectCallLogSimColumn();
        if (AppLibRegistry.getAppInstance().isSmsEnabled()) {
            this.detectMmsSimColumn();
            this.detectSmsSimColumn();
        }
        this.detectIccidColumn();
    }

    /**
     * Synchronized so concurrent callers cannot build two instances. The shared context is
     * overwritten on every call, even when the existing instance is returned.
     */
    public static synchronized DeviceManager getDualSimInstance(final Context ctx) {
        DeviceManager.context = ctx;
        if (DualSimManager.instance != null) {
            return DualSimManager.instance;
        }
        DualSimManager.instance = new DualSimManager();
        return DualSimManager.instance;
    }

    @Override
    public boolean isSupported() {
        AppLog.logDebug("SmartChat:SonyTDM", "Enter Dual SIM");
        // Both the lowercased, trimmed brand and the model must match exactly, so any other device
        // reports false.
        return "sony".equals(Build.BRAND.toLowerCase().trim()) && "e2363".equals(Build.MODEL.toLowerCase().trim());
    }

    // Finds which column the SMS provider uses to store the SIM of a message.
    private void detectSmsSimColumn() {
        Cursor query = null;
        try {
            // A null projection returns every column, so getColumnIndex can test whether a column
            // exists. It returns -1 when one is absent, and no row is read.
            query = AppContext.getContext().getContentResolver().query(Uri.parse("content://sms/"), (String[])null, (String)null, (String[])null, (String)null);
            if (query != null) {
                final int slotIdx = query.getColumnIndex(this.smsSimSlotKey);
                final int phoneIdx = query.getColumnIndex(this.smsPhoneIdKey);
                final int subIdx = query.getColumnIndex(this.smsSubIdKey);
                final int simIdx = query.getColumnIndex(this.smsSimIdKey);
                // Example: a provider with both phone_id and sub_id but no sim_slot gets phone_id.
                if (slotIdx != -1) {
                    this.smsSimColumn = this.smsSimSlotKey;
                }
                else if (phoneIdx != -1) {
                    this.smsSimColumn = this.smsPhoneIdKey;
                }
                else if (subIdx != -1) {
                    this.smsSimColumn = this.smsSubIdKey;
                }
                else if (simIdx != -1) {
                    this.smsSimColumn = this.smsSimIdKey;
                }
            }
        }
        catch (Exception e) {
            AppLog.logVerbose("SmartChat:SonyTDM", e.toString());
        }
        finally {
            // Closing in finally releases the cursor on both the success and the exception path.
            if (query != null) {
                query.close();
            }
        }
    }

    // Finds which column the call log uses to store the SIM of a call.
    private void detectCallLogSimColumn() {
        Cursor query = null;
        try {
            // Probes the same way as the SMS query, but with the call log's own candidate names,
            // starting with simnum.
            query = AppContext.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, (String[])null, (String)null, (String[])null, (String)null);
            if (query != null) {
                final int slotIdx = query.getColumnIndex(this.callSimNumKey);
                final int subIdx = query.getColumnIndex(this.callSubscriptionIdKey);
                final int simIdx = query.getColumnIndex(this.callSimIdKey);
                final int simIdxFallback = query.getColumnIndex(this.callSimIdFallbackKey);
                if (slotIdx != -1) {
                    this.callSimColumn = this.callSimNumKey;
                }
                else if (subIdx != -1) {
                    this.callSimColumn = this.callSubscriptionIdKey;
                }
                else if (simIdx != -1) {
                    this.callSimColumn = this.callSimIdKey;
                }
                else if (simIdxFallback != -1) {
                    this.callSimColumn = this.callSimIdFallbackKey;
                }
            }
        }
        catch (Exception e) {
            AppLog.logVerbose("SmartChat:SonyTDM", e.toString());
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
    }

    // Finds which column the MMS provider uses to store the SIM of a message.
    private void detectMmsSimColumn() {
        Cursor query = null;
        try {
            query = AppContext.getContext().getContentResolver().query(Uri.parse("content://mms/"), (String[])null, (String)null, (String[])null, (String)null);
            if (query != null) {
                final int slotIdx = query.getColumnIndex(this.mmsSimSlotKey);
                final int phoneIdx = query.getColumnIndex(this.mmsPhoneIdKey);
                final int subIdx = query.getColumnIndex(this.mmsSubIdKey);
                final int simIdx = query.getColumnIndex(this.mmsSimIdKey);
                if (slotIdx != -1) {
                    this.mmsSimColumn = this.mmsSimSlotKey;
                }
                else if (phoneIdx != -1) {
                    this.mmsSimColumn = this.mmsPhoneIdKey;
                }
                else if (subIdx != -1) {
                    this.mmsSimColumn = this.mmsSubIdKey;
                }
                else if (simIdx != -1) {
                    this.mmsSimColumn = this.mmsSimIdKey;
                }
            }
        }
        catch (Exception e) {
            AppLog.logVerbose("SmartChat:SonyTDM", e.toString());
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
    }

    private void detectIccidColumn() {
        Cursor query = null;
        try {
            // Queries the call log a second time and checks only for the iccid column,
            // independently of the SIM column probe.
            query = AppContext.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, (String[])null, (String)null, (String[])null, (String)null);
            if (query != null) {
                final int cIccidIdx = query.getColumnIndex(this.iccidKey);
                if (cIccidIdx != -1) {
                    this.callIccidColumn = this.iccidKey;
                }
            }
        }
        catch (Exception e) {
            AppLog.logVerbose("SmartChat:SonyTDM", e.toString());
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
    }

    @Override
    public String getCallLogSubscriptionColumn() {
        // An empty string means no SIM column was found, so callers must treat it as absent rather
        // than use it in a query.
        return this.callSimColumn;
    }

    @Override
    public String getSmsSubscriptionColumn() {
        return this.smsSimColumn;
    }

    @Override
    public String getCallLogIccIdColumn() {
        return this.callIccidColumn;
    }

    /**
     * Maps the slot to a subscription id, then invokes ISms.sendTextForSubscriber. It returns true
     * whenever the invoke completes and never returns false; every failure surfaces as an
     * exception.
     */
    public boolean sendTextMessage(final String destinationAddress, final String scAddress, final String text, final PendingIntent sentIntent, final PendingIntent deliveryIntent, final int simSlot) {
        AppLog.logDebug("SmartChat:SonyTDM", "sendTextMessage : " + destinationAddress + "---" + scAddress + "---" + text + " simSlot : " + simSlot);
        // A -1 from getSubscriptionId is not checked and is passed to the service as is.
        final long simSubscriberId = this.getSubscriptionId(simSlot);
        AppLog.logDebug("SmartChat:SonyTDM", "subscriptionId : " + simSubscriberId);
        try {
            if (DualSimManager.smsService == null) {
                DualSimManager.smsService = this.getServiceInterface("isms", "com.android.internal.telephony.ISms");
            }
            // Below SDK 18 the method takes (subId, dest, sc, text, sent, delivery). From 18 on,
            // the calling package name is inserted after subId, giving seven arguments.
            if (Build.VERSION.SDK_INT < 18) {
                if (DualSimManager.sendTextMethod == null) {
                    DualSimManager.sendTextMethod = ReflectUtils.findDeclaredMethod(DualSimManager.smsService.getClass(), "sendTextForSubscriber", Long.TYPE, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class);
                }
                DualSimManager.sendTextMethod.invoke(DualSimManager.smsService, simSubscriberId, destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            }
            else {
                if (DualSimManager.sendTextMethod == null) {
                    DualSimManager.sendTextMethod = ReflectUtils.findDeclaredMethod(DualSimManager.smsService.getClass(), "sendTextForSubscriber", Long.TYPE, String.class, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class);
                }
                // The package name comes from the shared context last stored by
                // getDualSimInstance.
                DualSimManager.sendTextMethod.invoke(DualSimManager.smsService, simSubscriberId, this.context.getPackageName(), destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            }
            return true;
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            AppLog.logDebug("SmartChat:SonyTDM", "Non-Runtime Exception");
            e.getMessage();
            throw new ReflectException(e);
        }
        catch (InvocationTargetException ex) {
            AppLog.logDebug("SmartChat:SonyTDM", "Runtime Exception");
            ex.getMessage();
            throw new RuntimeException(ex.getCause());
        }
        catch (Exception e) {
            AppLog.logDebug("SmartChat:SonyTDM", "Exception");
            e.getMessage();
            // The checked exceptions the try can raise are all caught above, so only unchecked
            // ones reach this rethrow, and no throws clause is needed.
            throw e;
        }
    }

    @Override
    public int getSubscriptionId(final int slot) {
        AppLog.logDebug("SmartChat:SonyTDM", "getSubscriptionId : slotId : " + slot);
        try {
            if (DualSimManager.subIdService == null) {
                DualSimManager.subIdService = this.getServiceInterface("isub", "com.android.internal.telephony.ISub");
            }
            if (DualSimManager.getSubIdMethod == null) {
                DualSimManager.getSubIdMethod = ReflectUtils.findDeclaredMethod(DualSimManager.subIdService.getClass(), "getSubId", Integer.TYPE);
            }
            final long[] subId = (long[])DualSimManager.getSubIdMethod.invoke(DualSimManager.subIdService, slot);
            return (int)((subId != null) ? subId[0] : -1L);
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            AppLog.logDebug("SmartChat:SonyTDM", "Non-Runtime Exception");
            e.getMessage();
            throw new ReflectException(e);
        }
        catch (InvocationTargetException ex) {
            AppLog.logDebug("SmartChat:SonyTDM", "Runtime Exception");
            ex.getMessage();
            throw new RuntimeException(ex.getCause());
        }
        catch (Exception e) {
            AppLog.logDebug("SmartChat:SonyTDM", "Exception");
            e.getMessage();
            throw e;
        }
    }

    @Override
    public int getSlotForSubId(final long subId) {
        AppLog.logDebug("SmartChat:SonyTDM", "getSlotId : subscriptionId : " + subId);
        try {
            // Fetched independently of subIdService, so the ISub interface may be obtained twice
            // in one process.
            if (DualSimManager.slotSubService == null) {
                DualSimManager.slotSubService = this.getServiceInterface("isub", "com.android.internal.telephony.ISub");
            }
            if (DualSimManager.getSlotIdMethod == null) {
                // Unlike getSubId, this lookup takes a long parameter, matching the subId
                // argument.
                DualSimManager.getSlotIdMethod = ReflectUtils.findDeclaredMethod(DualSimManager.slotSubService.getClass(), "getSlotId", Long.TYPE);
            }
            // Returns the slot index for a subscription id, the reverse of getSubscriptionId; a null
            // result from the service would fail on unboxing.
            return (Integer)DualSimManager.getSlotIdMethod.invoke(DualSimManager.slotSubService, subId);
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            AppLog.logDebug("SmartChat:SonyTDM", "Non-Runtime Exception");
            e.getMessage();
            throw new ReflectException(e);
        }
        catch (InvocationTargetException ex) {
            AppLog.logDebug("SmartChat:SonyTDM", "Runtime Exception");
            ex.getMessage();
            throw new RuntimeException(ex.getCause());
        }
        catch (Exception e) {
            AppLog.logDebug("SmartChat:SonyTDM", "Exception");
            e.getMessage();
            throw e;
        }
    }

    // Sends each part as a separate text message; the result is that of the last part.
    @Override
    public boolean sendMultipartTextMessage(final String destinationAddress, final String scAddress, final ArrayList<String> parts, final ArrayList<PendingIntent> sentIntents, final ArrayList<PendingIntent> deliveryIntents, final int slot) {
        // sentIntents and deliveryIntents must hold at least as many entries as parts, or get(i)
        // throws; an empty parts list sends nothing and returns false.
        final int size = parts.size();
        // Because sendTextMessage either returns true or throws, false comes back only for an
        // empty list. A failure midway stops the loop after the earlier parts were already sent.
        boolean sendTextMessage = false;
        AppLog.logWarning("SmartChat:SonyTDM", "Send Multipart Message : " + destinationAddress + "====" + scAddress);
        int i = 0;
        while (i < size) {
            final PendingIntent sentIntent = sentIntents.get(i);
            final PendingIntent deliveryIntent = deliveryIntents.get(i);
            sendTextMessage = this.sendTextMessage(destinationAddress, scAddress, parts.get(i), sentIntent, deliveryIntent, slot);
            ++i;
        }
        return sendTextMessage;
    }

    @Override
    public boolean isSecondSimCall(final Intent intent) {
        // Slot 1 means the second SIM. A missing simSlot extra reads as 0, while an intent with no
        // extras throws NullPointerException. initiateCall is what puts this extra on outgoing
        // calls.
        return intent.getExtras().getInt("simSlot") == 1;
    }

    // Calls a hidden TelephonyManager getter that takes a subscription id.
    protected String queryTelephonyStringBySubId(final String methodName, final long simSubscriberId) {
        String value = null;
        final TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            value = null;
        }
        else {
            final Method method = ReflectUtils.findDeclaredMethod(telephonyManager.getClass(), methodName, Long.TYPE);
            if (method == null) {
                value = null;
            }
            else {
                try {
                    value = (String)method.invoke(telephonyManager, simSubscriberId);
                }
                catch (IllegalArgumentException | IllegalAccessException e) {
                    // IllegalArgumentException here means the argument did not fit the found
                    // method and is treated as a reflection failure.
                    throw new ReflectException(e);
                }
                catch (InvocationTargetException ex) {
                    // Platform-side failures become null, so callers cannot tell "no value" apart
                    // from "service error".
                    if (ex.getCause() instanceof RemoteException) {
                        value = null;
                    } else {
                        if (!(ex.getCause() instanceof NullPointerException)) {
                            throw new RuntimeException(ex.getCause());
                        }
                        value = null;
                    }
                }
            }
        }
        return value;
    }

    // Calls a hidden TelephonyManager getter that takes a SIM slot.
    protected String queryTelephonyStringBySlot(final String methodName, final int slot) {
        String value = null;
        final TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            value = null;
        }
        else {
            final Method method = ReflectUtils.findDeclaredMethod(telephonyManager.getClass(), methodName, Integer.TYPE);
            if (method == null) {
                value = null;
            }
            else {
                try {
                    value = (String)method.invoke(telephonyManager, slot);
                }
                catch (IllegalArgumentException | IllegalAccessException e) {
                    throw new ReflectException(e);
                }
                catch (InvocationTargetException ex) {
                    if (ex.getCause() instanceof RemoteException) {
                        value = null;
                    } else {
                        if (!(ex.getCause() instanceof NullPointerException)) {
                            throw new RuntimeException(ex.getCause());
                        }
                        value = null;
                    }
                }
            }
        }
        return value;
    }

    @Override
    public void initiateCall(final Context context, final String number, final int slot) {
        AppLog.logWarning("SmartChat:SonyTDM", "initiateCall : num : " + number + " simSlot : " + slot);
        if (number != null) {
            final int simSubscriberId = this.getSubscriptionId(slot);
            // The DeviceManager instance is fetched here only to log the call-log column.
            AppLog.logWarning("SmartChat:SonyTDM", "subscriptionId : " + simSubscriberId + " callLogSubscriptionColumn : " + DeviceManager.getInstance(context).getCallLogSubscriptionColumn());
            try {
                String replace = number;
                // A literal '#' would start a URI fragment and cut off the dialed number, so it is
                // percent-encoded first. Example: "*123#" becomes "*123%23".
                if (number.contains("#")) {
                    replace = number.replace("#", Uri.encode("#"));
                }
                final Intent intent = new Intent("android.intent.action.CALL");
                intent.setData(Uri.parse("tel:" + replace));
                // The slot extra is added only when the slot maps to a subscription id. Otherwise
                // the call goes out without a SIM hint.
                if (-1 != simSubscriberId) {
                    intent.putExtra("simSlot", slot);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getContext().startActivity(intent);
                // Recorded only after startActivity returns without throwing.
                AnalyticsEvents.logCsMo();
            }
            catch (ActivityNotFoundException ex) {
                AppLog.logVerbose("Calling a Phone Number", "Call failed" + ex.toString());
            }
        }
    }

    @Override
    public String getSubscriberIdBySubId(final long subId) {
        AppLog.logDebug("SmartChat:SonyTDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subId);
        // Reads the hidden getSubscriberId getter for the subscription id, with the null cases of
        // queryTelephonyStringBySubId.
        return this.queryTelephonyStringBySubId("getSubscriberId", subId);
    }

    @Override
    public String getSubscriberId(final long subId) {
        AppLog.logDebug("SmartChat:SonyTDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subId);
        // Reads the hidden getSimOperatorName getter for the subscription id, not getSubscriberId.
        return this.queryTelephonyStringBySubId("getSimOperatorName", subId);
    }

    @Override
    public int getSimState(final int slot) {
        int intValue = 0;
        final TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            intValue = 0;
        }
        else {
            final Method method = ReflectUtils.findDeclaredMethod(telephonyManager.getClass(), "getSimState", Integer.TYPE);
            if (method == null) {
                intValue = 0;
            }
            else {
                try {
                    intValue = (Integer)method.invoke(telephonyManager, slot);
                }
                catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new ReflectException(e);
                }
                catch (InvocationTargetException ex) {
                    if (ex.getCause() instanceof RemoteException) {
                        intValue = 0;
                    } else {
                        if (!(ex.getCause() instanceof NullPointerException)) {
                            throw new RuntimeException(ex.getCause());
                        }
                        intValue = 0;
                    }
                }
            }
        }
        return intValue;
    }

    @Override
    public String getCarrierName(final long subId) {
        AppLog.logDebug("SmartChat:SonyTDM", "getLine1NumberBySubscriberId : subscriptionId : " + subId);
        // Reads the hidden getLine1NumberForSubscriber getter for the subscription id.
        return this.queryTelephonyStringBySubId("getLine1NumberForSubscriber", subId);
    }

    @Override
    public String getDeviceIdBySlot(final int slot) {
        AppLog.logDebug("SmartChat:SonyTDM", "getDeviceIdBySlotId : simSlot : " + slot);
        // Looks up the device id by slot index rather than by subscription id.
        return this.queryTelephonyStringBySlot("getDeviceId", slot);
    }

    @Override
    public String getVoiceMailNumberBySubId(final long subId) {
        AppLog.logDebug("SmartChat:SonyTDM", "getVoiceMailNumberBySubscriptionId : subscriptionId : " + subId);
        // Reads the voicemail number for the subscription, or null on the failures handled by
        // queryTelephonyStringBySubId.
        return this.queryTelephonyStringBySubId("getVoiceMailNumber", subId);
    }

    @Override
    public String getSimOperatorBySubId(final long subId) {
        AppLog.logDebug("SmartChat:SonyTDM", "getSimOperatorBySubscriptionId : subscriptionId : " + subId);
        // Reads the hidden getSimOperator getter for the subscription id.
        return this.queryTelephonyStringBySubId("getSimOperator", subId);
    }

    @Override
    public String getSimCountryIsoBySubId(final long subId) {
        AppLog.logDebug("SmartChat:SonyTDM", "getSimCountryIsoBySubscriptionId : subscriptionId : " + subId);
        // Reads the hidden getSimCountryIso getter for the subscription id.
        return this.queryTelephonyStringBySubId("getSimCountryIso", subId);
    }

    @Override
    public String getNetworkCountryIsoBySubId(final long subId) {
        AppLog.logDebug("SmartChat:SonyTDM", "getNetworkCountryIsoBySubscriptionId : subscriptionId : " + subId);
        // Reads the hidden getNetworkCountryIso getter for the subscription id.
        return this.queryTelephonyStringBySubId("getNetworkCountryIso", subId);
    }

    @Override
    public String getNetworkOperatorBySubId(final long subId) {
        AppLog.logDebug("SmartChat:SonyTDM", "getNetworkOperatorBySubscriptionId : subscriptionId : " + subId);
        // Reads the hidden getNetworkOperator getter for the subscription id.
        return this.queryTelephonyStringBySubId("getNetworkOperator", subId);
    }

    @Override
    public int getSubscriptionIdFromSmsIntent(final Intent intent) {
        // The subscription extra is read as a long and narrowed to int. A missing extra yields 0,
        // and an intent without extras throws NullPointerException.
        return (int)intent.getExtras().getLong("subscription");
    }

    @Override
    public String getSimSerialNumberBySubId(final long subId) {
        AppLog.logDebug("SmartChat:SonyTDM", "getSimSerialNumber : subscriptionId : " + subId);
        // Reads the hidden getSimSerialNumber getter for the subscription id, or null on the
        // failures handled by queryTelephonyStringBySubId.
        return this.queryTelephonyStringBySubId("getSimSerialNumber", subId);
    }
}
