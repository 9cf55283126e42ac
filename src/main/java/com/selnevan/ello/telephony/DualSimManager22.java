/*
 * Answers dual-SIM questions on Android 5.1 (API 22) through the public SubscriptionManager API
 * and through reflective calls on TelephonyManager methods that take a subscription id or slot.
 * getInstance builds one lazily created instance and stores the caller's context in a shared field
 * that the later SubscriptionManager and TelephonyManager calls read. The constructor queries the
 * call log, MMS and SMS providers once and records which SIM column each exposes, and the column
 * getters return those names. Calls go out as an ACTION_CALL intent that carries the slot under
 * every key in slotExtraKeys, and isSecondSimCall reads the same keys back.
 */
package com.selnevan.ello.telephony;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.CallLog;
import android.support.annotation.Nullable;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.sonus.wificalling.R;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.ReflectException;
import com.selnevan.ello.device.ReflectUtils;
import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class DualSimManager22 extends DeviceManager {
    /**
     * Set on the first getInstance call and returned by every later call.
     */
    static DualSimManager22 instance = null ;
    protected DualSimManager22() {
        // Each detect step runs its own provider query, and a failed query only leaves its column
        // name as "". The order therefore changes only which queries run, not the results.
        detectCallLogColumns();

        // When messaging is off, the SMS and MMS providers are never queried and both column names
        // stay "", so getSmsSubscriptionColumn returns "".
        if(SmartChatApplication.getBoolRes(R.bool.config_isMessagingSupported_default)) {
            detectMmsColumns();
            detectSmsColumns();
        }

        detectIccidColumn();
    }

    /**
     * Synchronized, so two threads cannot both see a null instance and build two managers. The
     * elapsed milliseconds appear in each warning log.
     */
    public static synchronized DeviceManager getInstance(Context c) {
        // the shared context is refreshed on every call
        long start = System.currentTimeMillis() ;
        // Set before the null check, so an existing instance also switches to the newest caller's
        // context for later calls.
        context = c ;
        if (instance != null){
            AppLog.logWarning("SmartChat:Lollipop22TDM", "TDMBENCH  returning instance = "+ (System.currentTimeMillis() - start));
            return instance;
        }
        else {
            instance = new DualSimManager22();
            AppLog.logWarning("SmartChat:Lollipop22TDM", "TDMBENCH  returning new instance = "+ (System.currentTimeMillis() - start));
            return instance;
        }
    }

    @Override
    public boolean isSupported() {
        // dual SIM when more than one subscription is active
        AppLog.logDebug("SmartChat:Lollipop22TDM", "Enter Dual SIM");
        boolean bDualSim = true;
        // Counts only active subscriptions. Zero or one inserted SIM gives false, and two gives
        // true.
        int simCount = SubscriptionManager.from(context).getActiveSubscriptionInfoCount();
        AppLog.logDebug("SmartChat:Lollipop22TDM", "simCount : " + simCount);
        if (simCount > 1) {
            AppLog.logDebug("SmartChat:Lollipop22TDM", "Dual SIM");
        } else {
            AppLog.logDebug("SmartChat:Lollipop22TDM", "Non Dual SIM");
            bDualSim = false;
        }

        return bDualSim;
    }

    /**
     * @return the call log subscription column name for the current device
     */
    @Override
    public String getCallLogSubscriptionColumn() {
        return callLogSubscriptionColumn;
    }

    /**
     * @return the SMS subscription column name for the current device
     */
    @Override
    public String getSmsSubscriptionColumn() {
        return smsSubscriptionColumn;
    }

    /**
     * @return the ICCID column name for the current device
     */
    @Override
    public String getCallLogIccIdColumn() {
        return iccidColumn;
    }

    // SMS columns that may hold the SIM
    private String smsSubscriptionColumn = "";
    /**
     * Checked in this order: sim_slot, phone_id, sub_id, sim_id. The first name the provider
     * exposes wins.
     */
    private String smsSimSlotColumn = "sim_slot";
    private String smsPhoneIdColumn = "phone_id";
    private String smsSubIdColumn = "sub_id";
    private String smsSimIdColumn = "sim_id";

    /**
     * Detects which SIM column the SMS provider exposes
     */
    private void detectSmsColumns() {
        // Declared outside the try so the finally block can close it whether the query succeeds,
        // returns null or throws.
        Cursor c = null;
        try {
            Context context = AppContext.getContext();
            // A null projection returns every column, so getColumnIndex can test whether a name
            // exists. getColumnIndex returns -1 when it does not.
            c = context.getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);
            if (c != null) {
                // if column has valid col index
                if (c.getColumnIndex(smsSimSlotColumn) != -1) {
                    // A provider that exposes both phone_id and sub_id ends up with sim_slot if
                    // present, otherwise phone_id, because the earlier branch wins.
                    smsSubscriptionColumn = smsSimSlotColumn;
                }
                // if column has valid col index
                else if (c.getColumnIndex(smsPhoneIdColumn) != -1) {
                    smsSubscriptionColumn = smsPhoneIdColumn;
                }
                // if column has valid col index
                else if (c.getColumnIndex(smsSubIdColumn) != -1) {
                    smsSubscriptionColumn = smsSubIdColumn;
                }
                // if column has valid col index
                else if (c.getColumnIndex(smsSimIdColumn) != -1) {
                    smsSubscriptionColumn = smsSimIdColumn;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing read permission, is logged only at verbose level and
            // leaves smsSubscriptionColumn as "".
            AppLog.logVerbose("SmartChat:Lollipop22TDM",e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    // call log columns that may hold the SIM
    private String callLogSubscriptionColumn = "";
    /**
     * Checked in this order: simnum, simid, sim_id, subscription_id. If none is present,
     * callLogSubscriptionColumn stays "".
     */
    private String callLogSimNumColumn = "simnum";
    private String callLogSimIdColumn = "simid";
    private String callLogSimIdUnderscoreColumn = "sim_id";
    private String callLogSubscriptionIdColumn = "subscription_id";

    /**
     * Detects which SIM column the call log provider exposes
     */
    private void detectCallLogColumns() {
        Cursor c = null;
        try {
            Context context = AppContext.getContext();
            // Queries the whole call log without a selection, but only the column names of the
            // result are used.
            c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null,
                    null, null);
            if (c != null) {
                // if column has valid col index
                if (c.getColumnIndex(callLogSimNumColumn) != -1) {
                    callLogSubscriptionColumn = callLogSimNumColumn;
                }
                // if column has valid col index
                else if (c.getColumnIndex(callLogSimIdColumn) != -1) {
                    callLogSubscriptionColumn = callLogSimIdColumn;
                }
                // if column has valid col index
                else if (c.getColumnIndex(callLogSimIdUnderscoreColumn) != -1) {
                    callLogSubscriptionColumn = callLogSimIdUnderscoreColumn;
                }
                // if column has valid col index
                else if (c.getColumnIndex(callLogSubscriptionIdColumn) != -1) {
                    callLogSubscriptionColumn = callLogSubscriptionIdColumn;
                }
            }
        } catch (Exception e) {
            // On failure getCallLogSubscriptionColumn returns "", and initiateCall logs that empty
            // name.
            AppLog.logVerbose("SmartChat:Lollipop22TDM",e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    // MMS columns that may hold the SIM
    private String mmsSubscriptionColumn = "";
    /**
     * Same candidate names and order as the SMS probe, but checked against the MMS provider.
     */
    private String mmsSimSlotColumn = "sim_slot";
    private String mmsPhoneIdColumn = "phone_id";
    private String mmsSubIdColumn = "sub_id";
    private String mmsSimIdColumn = "sim_id";

    /**
     * Detects which SIM column the MMS provider exposes
     */
    private void detectMmsColumns() {
        Cursor c = null;
        try {
            Context context = AppContext.getContext();
            // Runs only when messaging is enabled, before the SMS probe.
            c = context.getContentResolver().query(Uri.parse("content://mms/"), null, null, null, null);
            if (c != null) {
                // if column has valid col index
                if (c.getColumnIndex(mmsSimSlotColumn) != -1) {
                    mmsSubscriptionColumn = mmsSimSlotColumn;
                }
                // if column has valid col index
                else if (c.getColumnIndex(mmsPhoneIdColumn) != -1) {
                    mmsSubscriptionColumn = mmsPhoneIdColumn;
                }
                // if column has valid col index
                else if (c.getColumnIndex(mmsSubIdColumn) != -1) {
                    mmsSubscriptionColumn = mmsSubIdColumn;
                }
                // if column has valid col index
                else if (c.getColumnIndex(mmsSimIdColumn) != -1) {
                    mmsSubscriptionColumn = mmsSimIdColumn;
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose("SmartChat:Lollipop22TDM",e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    // iccid column in the call log
    String iccidColumn = "";
    /**
     * iccidColumn becomes this name only when the call log exposes it. Otherwise
     * getCallLogIccIdColumn returns "".
     */
    String iccidColumnName = "iccid";

    /**
     * Detects whether the call log provider exposes an iccid column
     */
    private void detectIccidColumn() {
        Cursor c = null;
        try {
            Context context = AppContext.getContext();
            c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null,
                    null, null);
            if (c != null) {
                // if column has valid col index
                if (c.getColumnIndex(iccidColumnName) != -1) {
                    iccidColumn = iccidColumnName;
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose("SmartChat:Lollipop22TDM",e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public int getSubscriptionId(int slotId) {
        AppLog.logDebug("SmartChat:Lollipop22TDM", "getSubscriptionId : slotId : " + slotId);
        // Starts at -1 so that an empty slot gives a value that is not a valid subscription id.
        int subscriptionId = -1;
        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
        // Returns null when the slot has no active subscription, for example when slotId is 1 on a
        // single-SIM phone.
        SubscriptionInfo subInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotId);
        if(subInfo != null) {
            subscriptionId = subInfo.getSubscriptionId();
        }
        /* -1 when no subscription is active in the slot */
        return subscriptionId;
    }

    @Override
    public int getSlotForSubId(long val) {
        AppLog.logDebug("SmartChat:Lollipop22TDM", "getSlotId : subscriptionId : " + val);
        // Defaults to 0, so an unknown or inactive subscription id gives the same answer as the
        // first slot.
        int slotId = 0;
        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
        // The long argument is narrowed to int because SubscriptionManager takes an int
        // subscription id.
        SubscriptionInfo subInfo = subscriptionManager.getActiveSubscriptionInfo((int)val);
        if (subInfo != null) {
            slotId = subInfo.getSimSlotIndex();
        }
        return slotId;
    }

    @Override
    synchronized public boolean sendMultipartTextMessage(String deskNumber, String subject, ArrayList<String> smsBodyParts,
                                                     ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> dummyPendingIntents, int simSlot) {
        AppLog.logDebug("SmartChat:Lollipop22TDM", "sendMultipartTextMessage : " + deskNumber + "---" + subject + " simSlot : " + simSlot);
        // Maps the slot to the platform subscription id. An empty slot yields -1, which is passed
        // straight to SmsManager.
        int subscription = getSubscriptionId(simSlot);
        AppLog.logDebug("SmartChat:Lollipop22TDM", "subscription : Id : " + subscription);
        // The argument named dummyPendingIntents is passed in SmsManager's delivery-intents
        // position. Exceptions from SmsManager propagate, and the method returns true whenever
        // this call returns.
        SmsManager.getSmsManagerForSubscriptionId(subscription).sendMultipartTextMessage(deskNumber, subject, smsBodyParts, sentIntents, dummyPendingIntents);
        return true;
    }

@Override
public boolean isSecondSimCall(Intent intent) {
    boolean isDualSimIntent = false;
    // Each key is read with a default of 0, and the loop stops at the first key holding exactly 1.
    // For example, an intent with "simSlot"=1 gives true, and one whose keys all hold 0 or are
    // absent gives false.
    for (String key : slotExtraKeys) {
        int val = intent.getIntExtra(key, 0);
        if (1 == val) {
            isDualSimIntent = true;
            break;
        }
    }
    return isDualSimIntent;
}

    /**
     * Returns null when there is no TelephonyManager, when no matching declared method exists on
     * its runtime class, or when the invoked method throws RemoteException or
     * NullPointerException. Access and argument errors become ReflectException, and any other
     * failure inside the method is rethrown in a RuntimeException.
     */
    protected String callTelephonyStringMethodWithLong(String methodName, long val) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return null;
        }
        String value = null;
        Method subscriptionMethod = null;
        // Pegatron LS-4006 takes a long subscription id
        if("Pegatron".equalsIgnoreCase(Build.BRAND.trim()) &&
                "LS-4006".equalsIgnoreCase(Build.MODEL.trim())){
            subscriptionMethod = ReflectUtils.findDeclaredMethod(manager.getClass(), methodName, new Class[]{long.class});
        }else {
            subscriptionMethod = ReflectUtils.findDeclaredMethod(manager.getClass(), methodName, new Class[]{int.class});
        }

        if (subscriptionMethod == null) {
            return null;
        }
        try {
            // The same device test is repeated so the boxed argument matches the signature found
            // above. A Long passed to an int parameter would raise IllegalArgumentException.
            if("Pegatron".equalsIgnoreCase(Build.BRAND.trim()) &&
                    "LS-4006".equalsIgnoreCase(Build.MODEL.trim())){
                value = (String) subscriptionMethod.invoke(manager, val);
            }else {
                // The cast keeps only the low 32 bits, which is enough because platform
                // subscription ids are ints.
                int subsription = (int) val;
                value = (String) subscriptionMethod.invoke(manager, subsription);
            }

        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new ReflectException(e);
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps what the target method threw. For the two ignored
            // causes, value stays null.
            if (e.getCause() instanceof RemoteException) {
                // ignore
            } else if (e.getCause() instanceof NullPointerException) {
                // ignore
            } else throw new RuntimeException(e.getCause());

        }
        return value;
    }

    /**
     * Same lookup and error handling as the long variant, but the value is always passed as an
     * int, with no per-device branch.
     */
    protected String callTelephonyStringMethodWithInt(String methodName, int val) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return null;
        }
        String value = null;

        // Searches only for a one-int-parameter overload. If the platform has no such overload,
        // the result is null.
        Method subscriptionMethod = ReflectUtils.findDeclaredMethod(manager.getClass(), methodName, int.class);

        if (subscriptionMethod == null) {
            return null;
        }
        try {
            value = (String) subscriptionMethod.invoke(manager, val);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new ReflectException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RemoteException) {
                // ignore
            } else if (e.getCause() instanceof NullPointerException) {
                // ignore
            } else throw new RuntimeException(e.getCause());

        }
        return value;
    }
    /**
     * Identity mapping: slot 0 gives 0 and slot 1 gives 1. initiateCall uses this, so its extras
     * carry the slot number, not the platform subscription id from getSubscriptionId.
     */
    public int toSubscriptionId(int slot) {
        // the slot index is used as the subscription id
        return slot;
    }

/**
 * Order matters only in isSecondSimCall, which stops at the first key holding 1; initiateCall
 * writes all of them.
 */
private static final String[] slotExtraKeys = new String[]{
        "extra_asus_dial_use_dualsim",
        "com.android.phone.extra.slot",
        "slot", "simslot",
        "sim_slot",
        "subscription",
        "Subscription",
        "phone",
        "com.android.phone.DialingMode",
        "simSlot", "slot_id", "simId", "simnum", "phone_type", "slotId", "slotIdx"
};

    @Override
    public void initiateCall(Context context, String deskNumber, int simSlot) {
        AppLog.logWarning("SmartChat:Lollipop22TDM", "initiateCall : num : " + deskNumber + " simSlot : " + simSlot);
        // A null number places no call and logs nothing beyond the entry warning.
        if (deskNumber != null) {
            int subscriptionId;
            String callLogSubscriptionColumn = getCallLogSubscriptionColumn();
            subscriptionId = toSubscriptionId(simSlot);
            AppLog.logWarning("SmartChat:Lollipop22TDM", "subscriptionId : " + subscriptionId +
                    " callLogSubscriptionColumn : " + callLogSubscriptionColumn);
            try {
                String encodedNum = deskNumber;
                if (deskNumber.contains("#")) {
                    // In a tel: URI a raw '#' would start the fragment and be cut from the dialed
                    // number, so it becomes "%23". For example, "*123#" becomes "tel:*123%23".
                    encodedNum = deskNumber.replace("#", Uri.encode("#"));
                }
                String callString = "tel:" + encodedNum;

                Intent intent = new Intent(Intent.ACTION_CALL);
                // Set on every call, whether or not slot extras follow.
                intent.putExtra("com.android.phone.force.slot", true);
                intent.setData(Uri.parse(callString));

                // Because toSubscriptionId returns the slot itself, this is -1 only when the
                // caller passes -1. In that case no slot extras are written.
                if (-1 != subscriptionId) {
                    for (String extra : slotExtraKeys) {
                        // Every key gets the same int. For slot 1, each key holds 1, which
                        // isSecondSimCall reads back as true.
                        intent.putExtra(extra, subscriptionId);
                    }
                }
                // The activity is started from the application context returned by AppContext, not
                // from an activity, so FLAG_ACTIVITY_NEW_TASK is needed.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getContext().startActivity(intent);

                // Logged only after startActivity returns normally. Only ActivityNotFoundException
                // is caught here, so other exceptions reach the caller.
                AnalyticsEvents.logCsMo();

            } catch (ActivityNotFoundException activityException) {
                AppLog.logVerbose("Calling a Phone Number", "Call failed" + activityException.toString());
            }
        }
    }

    @Override
    public String getSubscriberIdBySubId(long val) {
        AppLog.logDebug("SmartChat:Lollipop22TDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + val);
        // Reflectively calls TelephonyManager.getSubscriberId with the id narrowed to int, except
        // on the one device matched in callTelephonyStringMethodWithLong. It returns null when the
        // call cannot be made.
        return callTelephonyStringMethodWithLong("getSubscriberId", val);
    }

    @Nullable
    @Override
    public String getSubscriberId(long val) {
        @Nullable
        String subscriberId = null;
        // Obtained through getSystemService. A null result is logged and gives null.
        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (subscriptionManager == null) {
            AppLog.logVerbose("SmartChat:Lollipop22TDM", "getSubscriberIdBySubscriptionId() can't get reference to SubscriptionManager");
        } else {
            SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfo((int)val);
            if (subscriptionInfo == null) {
                AppLog.logVerbose("SmartChat:Lollipop22TDM", "getSubscriberIdBySubscriptionId() can't get active SubscriptionInfo for subscriptionId=" + val);
            } else {
                // The result is the text of the active subscription's carrier name. An id with no
                // active subscription gives null.
                subscriberId = subscriptionInfo.getCarrierName().toString();
            }
        }
        return subscriberId;
    }


    @Override
    public int getSimState(int simSlot) {
        // Defaults to 0 when there is no TelephonyManager, no getSimState(int) overload, or the
        // call throws RemoteException or NullPointerException.
        int subscription = 0;
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return subscription;
        }

        Method subscriptionMethod = ReflectUtils.findDeclaredMethod(manager.getClass(), "getSimState", int.class);
        if (subscriptionMethod == null) {
            return subscription;
        }

        try {
            // The slot index is passed as the argument, and the boxed Integer result is unboxed
            // into the int return value.
            subscription = (Integer) subscriptionMethod.invoke(manager, simSlot);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new ReflectException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RemoteException) {
                // ignore
            } else if (e.getCause() instanceof NullPointerException) {
                // ignore
            } else throw new RuntimeException(e.getCause());
        }

        return subscription;
    }


    @Override
    public String getCarrierName(long val) {
        AppLog.logDebug("SmartChat:Lollipop22TDM", "getLine1NumberBySubscriberId : subscriptionId : " + val);
        // Returns the result of the reflective getLine1NumberForSubscriber call for the given id,
        // or null under the same conditions as callTelephonyStringMethodWithLong.
        return callTelephonyStringMethodWithLong("getLine1NumberForSubscriber", val);
    }

    @Override
    public String getDeviceIdBySlot(int slot) {
        AppLog.logDebug("SmartChat:Lollipop22TDM", "getDeviceIdBySlotId : simSlot : " + slot);
        // Takes a slot index, not a subscription id, and uses the int-only reflective path.
        return callTelephonyStringMethodWithInt("getDeviceId", slot);
    }

    @Override
    public String getVoiceMailNumberBySubId(long val) {
        AppLog.logDebug("SmartChat:Lollipop22TDM", "getVoiceMailNumberBySubscriptionId : subscriptionId : " + val);
        // Uses the shared long-id reflective path, so it returns null whenever the lookup or the
        // call fails.
        return callTelephonyStringMethodWithLong("getVoiceMailNumber", val);
    }

    @Override
    public String getSimOperatorBySubId(long val) {
        AppLog.logDebug("SmartChat:Lollipop22TDM", "getSimOperatorBySubscriptionId : subscriptionId : " + val);
        // Uses the shared long-id reflective path and returns null when no getSimOperator overload
        // matches.
        return callTelephonyStringMethodWithLong("getSimOperator", val);
    }

    @Override
    public String getSimCountryIsoBySubId(long val) {
        AppLog.logDebug("SmartChat:Lollipop22TDM", "getSimCountryIsoBySubscriptionId : subscriptionId : " + val);
        // Uses the shared long-id reflective path. The id is narrowed to int except on the single
        // device matched by brand and model.
        return callTelephonyStringMethodWithLong("getSimCountryIso", val);
    }

    @Override
    public String getNetworkCountryIsoBySubId(long val) {
        AppLog.logDebug("SmartChat:Lollipop22TDM", "getNetworkCountryIsoBySubscriptionId : subscriptionId : " + val);
        // Uses the shared long-id reflective path with the same null and exception rules as the
        // other getters.
        return callTelephonyStringMethodWithLong("getNetworkCountryIso", val);
    }

    @Override
    public String getNetworkOperatorBySubId(long val) {
        AppLog.logDebug("SmartChat:Lollipop22TDM", "getNetworkOperatorBySubscriptionId : subscriptionId : " + val);
        // Calls getNetworkOperatorForSubscription reflectively, not the plain getNetworkOperator
        // name used by the other getters.
        return callTelephonyStringMethodWithLong("getNetworkOperatorForSubscription", val);
    }

    @Override
    public int getSubscriptionIdFromSmsIntent(Intent intent) {
        int subscriptionId = 0;
        // Reads only the "subscription" extra. A missing extra yields 0, the same as an explicit
        // 0.
        subscriptionId = intent.getIntExtra("subscription", 0);
        return subscriptionId;
    }


    @Override
    public String getSimSerialNumberBySubId(long val) {
        AppLog.logDebug("SmartChat:Lollipop22TDM", "getSimSerialNumber : subscriptionId : " + val);
        // Uses the shared long-id reflective path and returns null when no getSimSerialNumber
        // overload matches or the call throws RemoteException or NullPointerException.
        return callTelephonyStringMethodWithLong("getSimSerialNumber", val);
    }

}
