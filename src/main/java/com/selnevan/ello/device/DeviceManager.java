/*
 * Picks one dual-SIM telephony backend for the running device, keeps it as a process-wide
 * singleton, and declares the operations each backend provides for calls, multipart SMS, SIM state
 * and per-subscription carrier and identity data. getInstance chooses by API level first and,
 * below API 22, by lowercased brand and model strings, storing the result in a static field that
 * later calls return directly. Subclasses share the static context set on each getInstance call
 * and can reach hidden system services through getServiceInterface. The two concrete probes check
 * whether the SMS and call-log providers expose per-SIM columns.
 */
package com.selnevan.ello.device;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.CallLog;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.sim.MicromaxTdmSimManager;
import com.selnevan.ello.e.sim.LenovoSimManager;
import com.selnevan.ello.telephony.DualSimManager22;
import com.selnevan.ello.telephony.base.DefaultSubscriptionManager;
import com.selnevan.ello.telephony.samsung.SamsungSubscriptionManager;
import com.selnevan.ello.telephony.sim.MotorolaDualSimManager;
import com.selnevan.ello.telephony.sim2.ZteDualSimManager;
import com.selnevan.ello.telephony2.XiaomiDualSim;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public abstract class DeviceManager {
    /**
     * Cached backend; it stays null until a lookup succeeds, so a failed lookup is run again in
     * full on the next getInstance call.
     */
    private static DeviceManager instance = null;
    /**
     * Overwritten on every getInstance call, even when the cached instance is returned, so
     * subclasses see the most recently passed context.
     */
    protected static Context context = null;



    /**
     * Returns null when no backend fits: an unlisted brand, a listed brand whose model is not in
     * its list, or an API 22+ backend whose isSupported is false. Being synchronized keeps two
     * threads from building two instances. Model strings are lowercased and trimmed first, so
     * "XT1068 " becomes "xt1068" and matches; mixed-case constants use equalsIgnoreCase and match
     * the same way.
     */
    public static synchronized DeviceManager getInstance(Context context1){
        context = context1;
        if(instance != null)
            return instance;

        // Logged on every call that reaches detection, including repeated calls after an earlier
        // lookup returned null.
        AppLog.logWarning("SmartChat:IxvoliaDeviceManager", "Brand : " + Build.BRAND + " Model : " + Build.MODEL);

        // From API 24 one backend is tried whatever the brand; a false isSupported clears it, so
        // null is returned.
        if(Build.VERSION.SDK_INT >= 24)
        {

            instance = DefaultSubscriptionManager.getInstance5(context);
            if(!instance.isSupported())
                instance = null;

        }
        else  if(Build.VERSION.SDK_INT >= 22)
        {
            // API 22 and 23 use a separate backend with the same isSupported check; the brand
            // matching below runs only under API 22.
            instance = DualSimManager22.getInstance(context);
            if(!instance.isSupported())
                instance = null;
        }

        /* older releases: only the listed brand and model combinations are handled */
        else if("samsung".equals(Build.BRAND.toLowerCase().trim()) )
        {

            // Only these three models get a backend; other models of this brand leave instance
            // null.
            if (("sm-g530h".equals(Build.MODEL.toLowerCase().trim())
                    || "gt-i9082l".equals(Build.MODEL.toLowerCase().trim())
                    || "sm-g7102".equals(Build.MODEL.toLowerCase().trim())))
                instance = SamsungSubscriptionManager.getInstance6(context);
        }
        else if("htc".equals(Build.BRAND.toLowerCase().trim()) )
        {

        }
        else if("sony".equals(Build.BRAND.toLowerCase().trim()) )
        {
            if( "e2363".equals(Build.MODEL.toLowerCase().trim()))
                instance = com.selnevan.ello.sim2.DualSimManager.getDualSimInstance(context);

        }
        else if("motorola".equals(Build.BRAND.toLowerCase().trim())
                || "intex".equals(Build.BRAND.toLowerCase().trim()) || "Gionee".equalsIgnoreCase(Build.BRAND.toLowerCase().trim()) )
        {
            if ("xt1068".equals(Build.MODEL.toLowerCase().trim())
                    || "motoe2(4g-lte)".equals(Build.MODEL.toLowerCase().trim()) || "cloud 4g star".equals(Build.MODEL.toLowerCase().trim())
                    || "F103".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())) {
                instance = MotorolaDualSimManager.getInstance4(context);
            }

        }
        else if("lenovo".equals(Build.BRAND.toLowerCase().trim()) || "vivo".equals(Build.BRAND.toLowerCase().trim()))
        {
            if("lenovo a6000".equals(Build.MODEL.toLowerCase().trim()) || "vivo y51l".equals(Build.MODEL.toLowerCase().trim()))
                instance = LenovoSimManager.getInstance2(context);
        }

        else if("micromax".equalsIgnoreCase(Build.BRAND.toLowerCase().trim()) ||
                "sony".equalsIgnoreCase(Build.BRAND.toLowerCase().trim()) ||
                "LGE".equalsIgnoreCase(Build.BRAND.toLowerCase().trim()) || "Asus".equalsIgnoreCase(Build.BRAND.toLowerCase().trim())) {
            // Model matching here ignores which brand in the group matched, so any listed model
            // under any of these brands selects the same backend.
            if ("micromax e471".equals(Build.MODEL.toLowerCase().trim())
                    || "Redmi 2 Prime".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())
                    || "E2363".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())
                    || "E471".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())
                    || "LG-H630D".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())
                    || "YU5010A".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())
                    || "ASUS_Z00AD".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())
                    )
                instance = MicromaxTdmSimManager.getInstance3(context);

        }
        else if("Xiaomi".equalsIgnoreCase(Build.BRAND.toLowerCase().trim()))
        {

            if("2014818".equals(Build.MODEL.toLowerCase().trim()))
                instance = XiaomiDualSim.getInstance8(context);

        }
        else if("ZTE".equalsIgnoreCase(Build.BRAND.toLowerCase().trim()))
        {

            if("ZTE Blade S6 Plus".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())) {
                AppLog.logWarning("SmartChat:IxvoliaDeviceManager", "ZTE Blade S6 Plus Model");
                instance = ZteDualSimManager.getInstance10(context);
            }

        }
        else if("YU".equalsIgnoreCase(Build.BRAND.toLowerCase().trim()))
        {

            if("YU5510A".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())) {
                AppLog.logWarning("SmartChat:IxvoliaDeviceManager", "Yureka : YU5510A model");
                instance = com.selnevan.ello.telephony3.DualSimManager.getInstance9(context);
            }

        }
        else
        {
            // Only unlisted brands get this log and an early return; listed brands with unmatched
            // models fall through and return the still-null instance.
            AppLog.logWarning("SmartChat:IxvoliaDeviceManager", "Brand " + Build.BRAND + "is not supported");
            return null;
        }
        return instance;

    }

    /* looks up a system service binder and wraps it with its AIDL stub interface */
    protected Object getServiceInterface(String service, String manager) throws NoSuchMethodException, ClassNotFoundException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        // ServiceManager is a hidden platform class, so it is loaded by name and its method made
        // accessible; any reflection failure propagates as one of the declared checked exceptions.
        Class<?> clsSM = Class.forName("android.os.ServiceManager");

        Method method = clsSM.getDeclaredMethod("getService", String.class);

        method.setAccessible(true);

        // The method is static, so the receiver is null; the result is the binder registered under
        // the service name.
        Object object = method.invoke(null, service);

        // manager must be a fully qualified AIDL interface name: for "a.b.IFoo" this loads the
        // nested class "a.b.IFoo$Stub", whose static asInterface turns the binder into that
        // interface.
        method = Class.forName( manager + "$Stub").getDeclaredMethod("asInterface", IBinder.class);

        method.setAccessible(true);

        return method.invoke(null, object);
    }

    /**
     * True only when the cursor exists, holds at least one row and has a phone_id column, so an
     * empty message store gives false even if the column exists. Any exception is logged and gives
     * false.
     */
    public boolean isPhoneIdInMessageTable() {
        boolean found = false;
        Cursor cur = null;
        try {
            Uri message = Uri.parse("content://sms/");
            cur = AppContext.getContext().getContentResolver().query(
                    message, null, null, null, null);
            if (cur != null && cur.getCount() > 0 && cur.getColumnIndex("phone_id")> -1) {
                AppLog.logWarning("SmartChat:IxvoliaDeviceManager", "isPhoneIdExistsInMessageTable : true");
                return true;
            }
            AppLog.logWarning("SmartChat:IxvoliaDeviceManager", "isPhoneIdExistsInMessageTable : false");
        } catch (Exception ignored) {
            AppLog.logVerbose("SmartChat:IxvoliaDeviceManager", ignored.toString());

        } finally {
            // Also runs after the early return inside try, so the cursor is closed on every path.
            if (cur != null) {
                cur.close();
            }
        }
        return found;
    }
    /**
     * Unlike the SMS probe, no rows are needed: a non-null cursor whose columns include
     * subscription_component_name is enough. Exceptions are logged and yield false.
     */
    public boolean isSubscriptionCompNameInCallLog() {
        Cursor cur = null;
        try {
            cur = AppContext.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
            if (cur != null && cur.getColumnIndex("subscription_component_name") > -1) {
                AppLog.logWarning("SmartChat:IxvoliaDeviceManager", "isSubscriptionCompNameExistsInCallLogTable : true");
                return true;
            }
            AppLog.logWarning("SmartChat:IxvoliaDeviceManager", "isSubscriptionCompNameExistsInCallLogTable : false");
        } catch (Exception ignored) {
            AppLog.logVerbose("SmartChat:IxvoliaDeviceManager", ignored.toString());

        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return false;
    }
    /**
     * getInstance consults this on API 22 and above and discards a backend that returns false.
     */
    public abstract boolean isSupported();
    public abstract boolean isSecondSimCall(Intent intent);
    /**
     * Methods taking an int address a SIM slot, while the long-parameter ones take an id;
     * getSlotForSubId maps an id back to a slot.
     */
    public abstract int getSimState(int slot);
    public abstract int getSubscriptionId(int slot);
    public abstract void initiateCall(Context context, String mobileNumber, int slot);
    public abstract boolean sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents, int slot);
    public abstract int getSubscriptionIdFromSmsIntent(Intent intent);
    public abstract String getDeviceIdBySlot(int slot);
    public abstract String getCarrierName(long simID);
    public abstract String getSubscriberIdBySubId(long simID);
    public abstract String getCallLogSubscriptionColumn();
    public abstract String getSubscriberId(long simID);
    public abstract String getSmsSubscriptionColumn();
    public abstract String getCallLogIccIdColumn();
    public abstract String getVoiceMailNumberBySubId(long simID);

    public abstract String getSimOperatorBySubId(long simID);
    public abstract String getSimCountryIsoBySubId(long simID);
    public abstract String getNetworkCountryIsoBySubId(long simID);
    public abstract int getSlotForSubId(long subId);
    public abstract String getNetworkOperatorBySubId(long simID);
    public abstract String getSimSerialNumberBySubId(long simID);
}
