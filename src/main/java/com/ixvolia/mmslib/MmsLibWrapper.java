/*
 * Keeps one shared MmsLibWrapper that stores carrier and Wi-Fi MMSC, proxy and port values and
 * turns them into two cached c objects used for sending, downloading and logging. initMMSLib is
 * expected to run first: it stores the values, builds both c objects and passes the auto-retrieve
 * flags to the static c.a. getApnSettings then picks the Wi-Fi object only when the supplied
 * WifiMmsSettings reports MMS over Wi-Fi, and the send and download methods read the MMSC, proxy
 * and port from whichever object it returns. Most remaining methods forward to the WifiMmsSettings
 * instance and return fixed defaults when none was supplied.
 */
package com.ixvolia.mmslib;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.mms.transaction.TransactionService;
import com.android.mms.transaction.g;
import com.android.mms.transaction.i;
import com.klinker.android.send_message.c;
import com.klinker.android.send_message.e;
import com.klinker.android.send_message.f;

import java.io.InputStream;

public class MmsLibWrapper {
    /**
     * Created lazily by getInstance and kept for the life of the process, so every caller shares
     * the same stored settings.
     */
    private static MmsLibWrapper instance = null;
    private static final String TAG = "MMSLib:MMSLibWrapper";

    /**
     * These are instance fields rather than static constants, so callers read them through
     * getInstance(); the send methods also return a bare -2 when no settings object is available.
     */
    public final int RESULT_SUCCESS = 0;
    public final int RESULT_FAILURE = -1;
    public final int ERROR_SEND_FAILED = -1001;
    public final int ERROR_NO_NETWORK = -1002;
    public final int ERROR_INVALID_ARGS = -1003;

    /**
     * 300 * 1024 = 307200 bytes; this is only the starting value, replaced by the mmsMaxFileLen
     * argument of initMMSLib.
     */
    public final long DEFAULT_MAX_FILE_LENGTH = 300*1024; //300 KB

    String selfNumber;
    String mmscUrl;
    String proxyHost;
    int port;
    long mmsMaxFileLength = DEFAULT_MAX_FILE_LENGTH;
    /**
     * Cached settings objects; the getters below reuse each one only while its a() value is
     * non-null and non-empty, and otherwise rebuild it from the stored fields.
     */
    c myCarrierApnSettings = null;
    c myWifiApnSettings = null;

    //Auto receive setting
    boolean autoRetrieve;
    boolean autoRetrieveOnRoaming;

    boolean wifiMms;
    String wifiMmscUrl;
    String wifiProxyHost;
    int wifiPort;
    String wifiProtocol;
    String userAgent;
    String uaProfileUrl;

    /**
     * Source of the Wi-Fi state and policy answers that many methods here forward to; it stays
     * null until initMMSLib receives a non-null mObj.
     */
    WifiMmsSettings mmsLibInstance = null;

    public static MmsLibWrapper getInstance() {
        if (instance == null) {
            instance = new MmsLibWrapper();
        }
        return instance;
    }

    /**
     * selfNumber starts as an empty string, so getSelfNumber returns "" rather than null before
     * initMMSLib runs.
     */
    private MmsLibWrapper() {
        selfNumber = "";
    }

    /**
     * Stores every value first and then builds the settings objects; it returns RESULT_SUCCESS on
     * every path that completes.
     */
    public int initMMSLib(Context context,
                          String mmscurl,
                          String proxy,
                          int port,
                          long mmsMaxFileLen,
                          boolean autoRetrieveSettings,
                          boolean autoRetrieveOnRoamingSettings,
                          String selfNumber,
                          boolean wifiMmsEnable,
                          String wifiMmsCurl,
                          String wifiMmsProxy,
                          int wifiMmsPort,
                          String wifiMmsProto,
                          String userAgent,
                          String uaprofurl,
			  long maxFileSize,
                          WifiMmsSettings mObj) {
        Log.i(TAG, "initMMSLib : " +
                   "MMSCurl : " + mmscurl +
                   " MMSProxy : " + proxy +
                   " MMSPort : " + port +
                   " mmsMaxFileLen : " + mmsMaxFileLen +
                   " autoRetrieveSettings : " + autoRetrieveSettings +
                   " autoRetrieveOnRoamingSettings : " + autoRetrieveOnRoamingSettings +
                   " selfNumber : " + selfNumber);

        Log.i(TAG, "initMMSLib wifiMMS" +
                   " isWifiMMS : " + wifiMmsEnable +
                   " wifiMMSCUrl : " + wifiMmsCurl +
                   " wifiMMSProxy : " + wifiMmsProxy +
                   " wifiMMSPort : " + wifiMmsPort +
                   " wifiMMSProto : " + wifiMmsProto +
                   " amlInst is : " + (mObj != null));

        // The fields must be assigned before getMyCarrierApnSetting and getMyWiFiApnSetting run,
        // because when no usable cached object exists those getters build one from these fields.
        this.mmscUrl = mmscurl;
        this.proxyHost = proxy;
        this.port = port;
	this.mmsMaxFileLength = mmsMaxFileLen;
        this.selfNumber = selfNumber;

        this.wifiMms = wifiMmsEnable;
        this.wifiMmscUrl = wifiMmsCurl;
        this.wifiProxyHost = wifiMmsProxy;
        this.wifiPort = wifiMmsPort;
        this.wifiProtocol = wifiMmsProto;
        this.userAgent = userAgent;
        this.uaProfileUrl = uaprofurl;
        this.mmsLibInstance = mObj;

        // If a cached object with a non-empty a() survives from an earlier call, the getter
        // returns it unchanged, so the setter calls that follow overwrite it with the new values;
        // on a first call they re-set the same values, except that a(this.wifiMms) replaces the
        // false the getter stored.
        myCarrierApnSettings = getMyCarrierApnSetting();
        myCarrierApnSettings.a(this.wifiMms);
        myCarrierApnSettings.a(this.mmscUrl);
        myCarrierApnSettings.b(this.proxyHost);
        myCarrierApnSettings.c(Integer.toString(this.port));

        // Same pattern for Wi-Fi: a(this.wifiMms) replaces the true the getter stores, so after
        // init both objects carry the same flag.
        myWifiApnSettings = getMyWiFiApnSetting();
        Log.i(TAG, "Set myWifiApnSettings");

        myWifiApnSettings.a(this.wifiMms);
        myWifiApnSettings.a(wifiMmsCurl);
        myWifiApnSettings.b(wifiMmsProxy);
        myWifiApnSettings.c(Integer.toString(wifiMmsPort));

        //set auto retrieve settings
        this.autoRetrieve = autoRetrieveSettings;
        this.autoRetrieveOnRoaming = autoRetrieveOnRoamingSettings;

        // setAutoRetrieveSettings repeats this exact call when only the flags change, so either
        // path leaves the same state behind.
        c.a(context, this.autoRetrieve, this.autoRetrieveOnRoaming);

        return RESULT_SUCCESS;
    }

    public void setAutoRetrieveSettings(Context context, boolean autoRetrieveSettings, boolean autoRetrieveOnRoamingSettings) {
        Log.i(TAG, "setAutoRetrieveSettings : " +
                autoRetrieveSettings +
                " autoRetrieveOnRoamingSettings : " + autoRetrieveOnRoamingSettings);

        this.autoRetrieve = autoRetrieveSettings;
        this.autoRetrieveOnRoaming = autoRetrieveOnRoamingSettings;

        c.a(context, this.autoRetrieve, this.autoRetrieveOnRoaming);
    }

    /**
     * Starts TransactionService with the message uri plus the MMSC, proxy and port read from
     * getApnSettings, so a download follows the same carrier or Wi-Fi choice as sending. The uri
     * must be non-null because toString is called on it.
     */
    public void downloadMMSMessage(Context context, String uri) {
        Log.d(TAG, "downloadMMSMessage : uri : " + uri);

        c apnSetting;
        apnSetting = getApnSettings();

        Log.d(TAG, "Port : " + apnSetting.c());
        Log.d(TAG, "MMSC : " + apnSetting.a());
        Log.d(TAG, "Proxy : " + apnSetting.b());

        Intent service = new Intent(context, TransactionService.class);
        service.putExtra("uri", uri.toString());
        service.putExtra("type", 1);
        service.putExtra("mmsc-url", apnSetting.a());
        service.putExtra("proxy-address", apnSetting.b());
        service.putExtra("proxy-port", apnSetting.c());
        service.putExtra("ignoreAutodownload", "Y");
        context.startService(service);
    }

    /**
     * Returns RESULT_SUCCESS, ERROR_SEND_FAILED when manager.a throws g, or -2 when getApnSettings
     * yields null. The image is passed to the builder even when null, unlike sendGroupMMSMessage.
     */
    public int sendMMSMessage(Context context, Bitmap image, String number,
                              String subject, String text, boolean isCellServAvlb) {
        Log.i(TAG, "sendMMSMessage : toNumber : " + number +
                " subject : " + subject +
                " text : " + text +
                " isCellServAvlb : " + isCellServAvlb + " overWIfi: " + isOverWifi());
        c apnSettings = null;

        apnSettings = getApnSettings();

        if (apnSettings == null) {
            Log.i(TAG, "Returning from Lib as APN Settings is null");
            return -2;
        }
        // A new e is built on every call from the settings object just selected, so a switch
        // between Wi-Fi and carrier takes effect on the next send.
        e manager = new e(context, apnSettings);

        Log.d(TAG, "Sending MMS to MMSCUrl: " + apnSettings.a());

        // build the message
        com.klinker.android.send_message.b mMMBuilder =
                new com.klinker.android.send_message.b();
        mMMBuilder.a(image);
        mMMBuilder.b(number);
        mMMBuilder.c(subject);
        mMMBuilder.a(text);
        try {
        // Exceptions of type g are printed and reported to the caller as ERROR_SEND_FAILED.
        manager.a(mMMBuilder, android.os.Process.myTid(), isCellServAvlb);
        } catch (g me) {
            me.printStackTrace();
            return ERROR_SEND_FAILED;
        }
        return RESULT_SUCCESS;
    }

    /**
     * Same flow as sendMMSMessage, but the whole numbers array goes to the builder's a(String[])
     * and a(image) is skipped when image is null.
     */
    public int sendGroupMMSMessage(Context context, Bitmap image, String[] numbers,
                                   String subject, String text, boolean isCellServAvlb) {
        Log.i(TAG, "sendGroupMMSMessage : subject : " + subject +
                " text : " + text +
                " isCellServAvlb : " + isCellServAvlb);
        c apnSettings = null;

        apnSettings = getApnSettings();

        if (apnSettings == null) {
            Log.i(TAG, "Returning from Lib as APN Settings is null");
            return -2;
        }
        e manager = new e(context, apnSettings);

        Log.d(TAG, "Sending MMS to MMSCUrl: " + apnSettings.a());

        // build the message
        com.klinker.android.send_message.b mMMBuilder = new com.klinker.android.send_message.b();
        if (image != null)
            mMMBuilder.a(image);
        mMMBuilder.a(numbers);
        mMMBuilder.c(subject);
        mMMBuilder.a(text);
        try {
            manager.a(mMMBuilder, android.os.Process.myTid(), isCellServAvlb);
        } catch (g me) {
            me.printStackTrace();
            return ERROR_SEND_FAILED;
        }
        return RESULT_SUCCESS;
    }

    /**
     * These forwarders return false, an empty string or null when no WifiMmsSettings was supplied.
     */
    public boolean isWifiMmsReady() {
        return (mmsLibInstance != null ? mmsLibInstance.isWifiMmsReady() : false);
    }

    public String getWifiMmsUrl() {
        return (mmsLibInstance != null ? mmsLibInstance.getWifiMmsUrl() : "");
    }

    public String getWifiMmsProxy() {
        return (mmsLibInstance != null ? mmsLibInstance.getWifiMmsProxy() : "");
    }

    /**
     * With mmsLibInstance set and isMmsOverWifi() true, the Wi-Fi object is returned; if it
     * reports false, or no instance was supplied, the carrier object is returned, so a caller
     * without WifiMmsSettings always gets the carrier values.
     */
    public c getApnSettings() {
        if (mmsLibInstance != null) {
            if (mmsLibInstance.isMmsOverWifi()) {
                return getMyWiFiApnSetting();
            }
	    else {
	        Log.d(TAG, "MMS over Wifi is not OK");
	    }
        }
	else {
	     Log.d(TAG, "mms Lib Inst is null");
	}

	return getMyCarrierApnSetting();
    }

    /**
     * Rebuilds when the cached object is null or its a() is null or empty; with an empty MMSC URL
     * a fresh object is therefore created on every call. The port is stored as text, so port 8080
     * becomes "8080", and the flag is set to false.
     */
    private c getMyCarrierApnSetting() {
        Log.i(TAG, "getMyCarrierApnSetting");

        if ((myCarrierApnSettings != null) &&
            (myCarrierApnSettings.a() != null) &&
            (!myCarrierApnSettings.a().isEmpty())) {
            return myCarrierApnSettings;
        }
        // no usable cached APN settings, build them from the configured values
        myCarrierApnSettings = new c();
        myCarrierApnSettings.a(mmscUrl);
        myCarrierApnSettings.b(proxyHost);
        myCarrierApnSettings.c("" + port);
        myCarrierApnSettings.a(false);
        return myCarrierApnSettings;
    }

    /**
     * Mirror of the carrier getter using the wifi fields, with the flag set to true; it has the
     * same rebuild rule.
     */
    private c getMyWiFiApnSetting() {
        Log.i(TAG, "getMyWiFiApnSetting");

        if ((myWifiApnSettings != null) &&
            (myWifiApnSettings.a() != null) &&
            (!myWifiApnSettings.a().isEmpty())) {
            Log.i(TAG, "returning non-null myWifiApnSettings");
            return myWifiApnSettings;
        }
        // no usable cached APN settings, build them from the configured values
        myWifiApnSettings = new c();
        myWifiApnSettings.a(wifiMmscUrl);
        myWifiApnSettings.b(wifiProxyHost);
        myWifiApnSettings.c("" + wifiPort);
        myWifiApnSettings.a(true);
        Log.i(TAG, "returning just created myWifiApnSettings");

        return myWifiApnSettings;
    }

    public String getSelfNumber() { return selfNumber; }

    /**
     * On SDK 19 or later it always proceeds. Below 19 it proceeds only when "receive_with_stock"
     * is false and "override" is true, which are also the defaults when neither preference is
     * stored; for example, SDK 18 with receive_with_stock set to true does nothing.
     */
    public void processSmsForWifiMms(Context context, byte[] pdu, boolean calling) {
        Log.v(TAG, "processSMSForWifiMMSReceived : pushData : " + pdu);
        Log.v(TAG, "isWiFiCallActive : " + calling);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // determine whether to use this or the stock receiver
        boolean useStock = sharedPreferences.getBoolean("receive_with_stock", false);
        boolean useNa = Build.VERSION.SDK_INT >= 19;
        boolean override = sharedPreferences.getBoolean("override", true);

        if ((!useStock && !useNa && override) || useNa) {

            // add WakeLock
            PowerManager.WakeLock wakeLock = null;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "MMS Receiver");
            // The partial wake lock is acquired with a 5000 ms timeout and is not released in this
            // method, so it lapses on its own after five seconds.
            wakeLock.acquire(5000);

            // The pdu and the Wi-Fi call flag travel as extras on this intent, which is passed to
            // i.execute rather than sent to the system.
            Intent service = new Intent("com.ixvolia.mmslib.INTENT_SMS_FOR_WIFI_MMS_DELIVER");
            service.putExtra("data", pdu);
            service.putExtra("isWiFiCallActive", calling);
            Log.v(TAG, "Start MMS Receiver Task");
            new i(context).execute(service);
        }
    }

    public boolean isOverWifi() {
        return (mmsLibInstance != null ? mmsLibInstance.isMmsOverWifi() : false);
    }

    public InputStream getWifiMmsStream(Context context) {
        return (mmsLibInstance != null ? mmsLibInstance.getWifiMmsStream(context) : null);
    }

    /**
     * Unlike the forwarders above, the auto-retrieve and cellular-data checks default to true when
     * no WifiMmsSettings is present.
     */
    public boolean shouldAutoRetrieve() {
        return (mmsLibInstance != null ? mmsLibInstance.shouldAutoRetrieve() : true);
    }

    public boolean shouldAutoRetrieveOnRoaming() {
        return (mmsLibInstance != null ? mmsLibInstance.shouldAutoRetrieveOnRoaming() : true);
    }

    public boolean isCellularDataAllowed() {
        return (mmsLibInstance != null ? mmsLibInstance.isCellularDataAllowed() : true);
    }

    public String getUserAgentProfile() {
        return (mmsLibInstance != null ? mmsLibInstance.getUserAgentProfile() : null);
    }

    /**
     * Static, so it can be called before getInstance or initMMSLib; the result comes directly from
     * f.b.
     */
    public static boolean isDefaultSmsApp(Context context) {
        return f.b(context);
    }

    public static boolean isKitKatOrLater(Context context) {
        Log.d(TAG, "SDK VERSION : " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= 19) {
            return true;
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean isWifiNetworkAvailable() {
        return (mmsLibInstance != null ? mmsLibInstance.isWifiNetworkAvailable() : false);
    }

    public boolean isWifiMmsAllowed(String address) {
        return (mmsLibInstance != null ? mmsLibInstance.isWifiMmsAllowed(address) : false);
    }

    /**
     * When no WifiMmsSettings was supplied, the pdu is dropped without any log or error.
     */
    public void deliverPushData(byte[] pdu) {
        if (mmsLibInstance != null) {
            mmsLibInstance.deliverPushData(pdu);
        }
    }
}
