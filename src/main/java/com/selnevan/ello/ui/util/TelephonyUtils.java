/*
 * Static helpers that read the Android device through AppContext's context: SDK level, default SMS
 * role, runtime permissions, SIM checks, Wi-Fi and cellular state, SIP header values, display
 * sizes, phone-number formatting and contact lookups. Most methods ask a system service afresh on
 * each call. A few static fields carry state between calls: the remembered SMS role, the chosen
 * SIM slot and the call-route alarm flag. The conversation checks at the end read whatever
 * callbacks AppLibRegistry holds and return false when none are set. Number formatting and
 * initials are instance methods, so callers need an object for those.
 */
package com.selnevan.ello.ui.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ixvolia.ello.configuration.ScConfig;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.util.NgnConfigKeys;

import java.io.InputStream;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Device, SIM, permission, contact and number helpers shared by the whole app. Everything reads
 * the device through AppContext's context; state that several screens share (the SIM slot in use,
 * the pending call-route alarm, the open conversation) is kept here as static fields.
 */
public class TelephonyUtils {
    private static final String TAG = "SmartChat:TelephonyUtils";

    /** Which SIM rule performSimCheck applies. */
    public enum SimCheckType { ACTIVATION_SIM_CHECK, REGSITRATION_SIM_CHECK }

    /** The default SMS app state last seen; null until the first check after a reset. */
    public static Boolean defaultSmsApp = null;

    /** Runtime permissions the app needs to run its calls and messages. */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Conference size when the configuration names none. */
    private static final int MAX_CONFERENCE_USERS = 5;
    private static final String CALL_ROUTE_ALARM = "com.selnevan.ello.ALARM_CALL_ROUTE_EXPIRY_TIMER";
    /**
     * Ten seconds of wall-clock time between rescheduleAlarm and the alarm it arms.
     */
    private static final long CALL_ROUTE_TIMEOUT_MS = 10000;
    /**
     * Set true by rescheduleAlarm. Nothing in this class clears it, so it stays true until
     * setAlarmPending(false) is called.
     */
    private static boolean alarmPending = false;
    /**
     * Written by both setStoredValue and setSelectedSimSlot and read by getStoredValue; starts at
     * slot 0.
     */
    private static int selectedSimSlot = 0;

    /**
     * An optional '+' and '(', a digit, at least three digits, spaces, parentheses, dashes or
     * dots, and a final digit, so at least five characters: "555-0123" matches, "1234" does not.
     * isPhoneNumber needs the whole string to match; replaceNumbersIn finds matches anywhere in
     * the text.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\+?\\(?[0-9][0-9 ()\\-.]{3,}[0-9]");

    /** Average of the last n samples put in. */
    public static class RollingAverage {
        /**
         * Ring buffer: next is the slot the next sample goes into and wraps to 0 at the end. count
         * grows to samples.length and then stays there, so once the buffer is full every slot
         * holds one of the last n samples.
         */
        private final int[] samples;
        private int count = 0;
        private int next = 0;

        /**
         * size must be at least 1; with 0 the first addSample indexes an empty array and throws.
         */
        public RollingAverage(int size) {
            samples = new int[size];
        }

        /**
         * Example with size 3: adding 1, 2, 3, 4 leaves samples [4, 2, 3], next 1 and count 3, so
         * average() gives 9 / 3 = 3. It is synchronized with average so a reader never sees a
         * half-done update.
         */
        public synchronized void addSample(int sample) {
            samples[next] = sample;
            next = (next + 1) % samples.length;
            if (count < samples.length) {
                count++;
            }
        }

        public synchronized int average() {
            // With no samples yet the result is 0, which also keeps the division below from
            // dividing by zero.
            if (count == 0) {
                return 0;
            }
            // Summed in a long so that many large int samples cannot overflow. Until the buffer is
            // full only slots 0..count-1 have been written, which is why the loop stops at count.
            // The division truncates: samples 1 and 2 give 1.
            long sum = 0;
            for (int i = 0; i < count; i++) {
                sum += samples[i];
            }
            return (int) (sum / count);
        }

        @Override
        public synchronized String toString() {
            return average() + " (" + count + " samples)";
        }
    }

    private static Context ctx() {
        return AppContext.getContext();
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) ctx().getSystemService(Context.TELEPHONY_SERVICE);
    }

    // ---- SDK levels

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isSdkAtLeast16() {
        return getSdkInt() >= 16;
    }

    public static boolean isSdkAtLeast17() {
        return getSdkInt() >= 17;
    }

    public static boolean isSdkAtLeast18() {
        return getSdkInt() >= 18;
    }

    public static boolean isSdkAtLeast19() {
        return getSdkInt() >= 19;
    }

    public static boolean isSdkAtLeast21() {
        return getSdkInt() >= 21;
    }

    /**
     * Runtime permissions and battery-optimisation exemptions exist only from API 23; below it the
     * checks in this class report everything as granted.
     */
    public static boolean needsRuntimePermissions() {
        return getSdkInt() >= 23;
    }

    /** True when the device's subscriptions can be read: a subscription manager is picked for it (none on a single SIM). */
    public static boolean isSubscriptionInfoSupported() {
        // Needs API 22 and a non-null DeviceManager instance; isDualSim returns false early when
        // either is missing.
        return getSdkInt() >= 22 && com.selnevan.ello.device.DeviceManager.getInstance(ctx()) != null;
    }

    // ---- default SMS app

    public static boolean isDefaultSmsApp() {
        // Before API 19 there is no default-SMS role, so the app counts as the default.
        if (!isSdkAtLeast19()) {
            return true;
        }
        String pkg = Telephony.Sms.getDefaultSmsPackage(ctx());
        // getDefaultSmsPackage can give null when no app holds the role, and equals(null) is then
        // false.
        return ctx().getPackageName().equals(pkg);
    }

    /** True when the default SMS role moved since the last check; the new state is remembered. */
    public static boolean isDefaultSmsAppChanged() {
        // While defaultSmsApp is null nothing counts as changed: the state is only recorded and
        // false is returned. Later, a stored true and a current false give true and store false,
        // so a second call right after returns false.
        boolean now = isDefaultSmsApp();
        boolean changed = defaultSmsApp != null && defaultSmsApp != now;
        defaultSmsApp = now;
        return changed;
    }

    /** Asks the user to make this app the default SMS app. */
    public static void requestDefaultSmsApp(Context context) {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
        // An Activity can start the chooser in its own task; any other Context needs NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static boolean isMessagingEnabled() {
        return AppLibRegistry.getCarrierConfig().isMessagingSupported();
    }

    // ---- permissions and battery optimisation

    public static List<String> getDeniedPermissions() {
        List<String> denied = new ArrayList<String>();
        // Below API 23 permissions are granted at install time, so the list stays empty and
        // areAllPermsGranted is true.
        if (!needsRuntimePermissions()) {
            return denied;
        }
        // Walked in REQUIRED_PERMISSIONS order, so the result keeps that order.
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ctx().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /** The permission groups (e.g. "android.permission-group.CAMERA") of the denied permissions. */
    public static HashSet<String> getDeniedPermissionGroups() {
        HashSet<String> groups = new HashSet<String>();
        // A set, so the three SMS permissions yield a single SMS group; the set is empty when
        // nothing is denied.
        for (String permission : getDeniedPermissions()) {
            groups.add(permissionGroupOf(permission));
        }
        return groups;
    }

    /**
     * CAMERA, READ_CONTACTS, ACCESS_FINE_LOCATION and RECORD_AUDIO are matched by equality, and
     * the SMS and storage permissions by substring. Anything else, here READ_PHONE_STATE and
     * CALL_PHONE, falls to the PHONE group.
     */
    private static String permissionGroupOf(String permission) {
        if (permission.equals(Manifest.permission.CAMERA)) {
            return "android.permission-group.CAMERA";
        } else if (permission.equals(Manifest.permission.READ_CONTACTS)) {
            return "android.permission-group.CONTACTS";
        } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return "android.permission-group.LOCATION";
        } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
            return "android.permission-group.MICROPHONE";
        } else if (permission.contains("SMS")) {
            return "android.permission-group.SMS";
        } else if (permission.contains("STORAGE")) {
            return "android.permission-group.STORAGE";
        }
        return "android.permission-group.PHONE";
    }

    public static boolean areAllPermsGranted() {
        return getDeniedPermissions().isEmpty();
    }

    public static boolean isCameraPermGranted() {
        return !needsRuntimePermissions()
                || ctx().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when the app is exempt from battery optimisation (doze), or the OS has no doze. */
    public static boolean isAppInWhiteList() {
        if (!needsRuntimePermissions()) {
            return true;
        }
        PowerManager pm = (PowerManager) ctx().getSystemService(Context.POWER_SERVICE);
        // isIgnoringBatteryOptimizations needs API 23, which the check above guarantees.
        return pm.isIgnoringBatteryOptimizations(ctx().getPackageName());
    }

    // ---- SIM

    /**
     * Returns 0 when the SIM is missing or not ready, or (activation check) when its operator is
     * not in plmnList; -1 (registration check) when the SIM is not the one the service was
     * activated with or its operator is not in plmnList; 1 when the SIM passes.
     */
    public static int performSimCheck(SimCheckType type, String[] plmnList) {
        TelephonyManager tm = telephony();
        // A SIM that is absent, locked or not yet loaded fails with 0 for both check types, before
        // any operator or activation test.
        if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            AppLog.logWarning(TAG, "performSimCheck: SIM not ready");
            return 0;
        }
        int failed = type == SimCheckType.ACTIVATION_SIM_CHECK ? 0 : -1;
        // A null or empty plmnList skips the operator test. Example: ACTIVATION_SIM_CHECK with
        // plmnList {"310150"} and SIM operator "310260" returns 0, and REGSITRATION_SIM_CHECK
        // returns -1. List entries are trimmed but the operator is not, and null entries are
        // skipped.
        if (plmnList != null && plmnList.length > 0) {
            String operator = tm.getSimOperator();
            boolean listed = false;
            for (String plmn : plmnList) {
                if (plmn != null && plmn.trim().equals(operator)) {
                    listed = true;
                }
            }
            if (!listed) {
                AppLog.logWarning(TAG, "performSimCheck: operator " + operator + " not supported");
                return failed;
            }
        }
        // Reached only after the operator test passed; a registration check that fails either test
        // returns -1.
        if (type == SimCheckType.REGSITRATION_SIM_CHECK && !ServiceActivationUtil.isSimNotChanged(ctx())) {
            AppLog.logWarning(TAG, "performSimCheck: not the SIM the service was activated with");
            return -1;
        }
        return 1;
    }

    /** The IMSI is the user part of an IMPI such as "310150123456789@ims.mnc150.mcc310.3gppnetwork.org". */
    public static String getImsiFromImpi(String impi) {
        if (impi == null) {
            return null;
        }
        // The value is cut at the first '@' before the "sip:" prefix is removed, so
        // "sip:310150123456789@realm" gives "310150123456789". A value without '@' is kept whole,
        // minus any "sip:".
        int at = impi.indexOf('@');
        String user = at >= 0 ? impi.substring(0, at) : impi;
        return user.startsWith("sip:") ? user.substring(4) : user;
    }

    public static boolean isMultiSimSupported() {
        return telephony().getPhoneCount() > 1;
    }

    /** True when two SIMs are in use. */
    public static boolean isDualSim() {
        // When either precondition is missing the device is treated as single-SIM, and
        // SubscriptionManager is never asked.
        if (!isSubscriptionInfoSupported() || !isMultiSimSupported()) {
            return false;
        }
        try {
            SubscriptionManager sm = (SubscriptionManager) ctx().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            return sm != null && sm.getActiveSubscriptionInfoCount() > 1;
        } catch (SecurityException e) {
            return false;
        }
    }

    public static String getCountryIsoForSim(int slot) {
        // Fallback order is the SIM's country, then the registered network's country, then the
        // default locale's country. For example, no SIM and no network on an en_US device gives
        // "us".
        String iso = telephony().getSimCountryIso();
        if (TextUtils.isEmpty(iso)) {
            iso = telephony().getNetworkCountryIso();
        }
        // Lower case, as TelephonyManager gives it; callers that hand it to libphonenumber upper-case it.
        return (TextUtils.isEmpty(iso) ? Locale.getDefault().getCountry() : iso).toLowerCase(Locale.US);
    }

    public static void setStoredValue(int slot) {
        selectedSimSlot = slot;
    }

    public static void setSelectedSimSlot(int slot) {
        selectedSimSlot = slot;
    }

    public static int getStoredValue() {
        return selectedSimSlot;
    }

    // ---- network

    public static boolean isCellularConnected() {
        ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo(TYPE_MOBILE) is null on devices without mobile data, which reads as not
        // connected.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    public static boolean isIPNetworkSupported() {
        ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any connected default network counts, Wi-Fi or cellular; no active network (airplane
        // mode, for example) gives false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isVoDC() {
        return FeaturesUtil.isVoiceOverDataConnectionEnabled(ctx());
    }

    private static WifiInfo wifiInfo(Context context) {
        // WIFI_SERVICE is taken from the application context, so the manager does not hold on to
        // an Activity passed in.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    public static String getWifiBssid(Context context) {
        WifiInfo info = wifiInfo(context);
        // Never null: no manager, no connection info or no BSSID all give "", which getPANI treats
        // as no Wi-Fi.
        return info == null || info.getBSSID() == null ? "" : info.getBSSID();
    }

    /** The SSID of the Wi-Fi network in use, without quotes, or "". */
    public static String getCachedInfoOrEmpty() {
        WifiInfo info = wifiInfo(ctx());
        // The platform reports UNKNOWN_SSID when the SSID cannot be read; that case also becomes
        // "".
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return "";
        }
        return FeaturesUtil.removeDoubleQuotes(info.getSSID());
    }

    public static boolean isIpAddress(String host) {
        return host != null && host.matches("(\\d{1,3}\\.){3}\\d{1,3}|\\[?[0-9a-fA-F:]+:[0-9a-fA-F:]*\\]?");
    }

    /** The address of hostname, or null when it does not resolve. */
    public static String resolveHostAddress(String hostname) {
        try {
            // A literal address comes back as it is, but a name can block on a DNS query. Any
            // failure, UnknownHostException included, is logged and returns null.
            return InetAddress.getByName(hostname).getHostAddress();
        } catch (Exception e) {
            AppLog.logWarning(TAG, "resolveHostAddress " + hostname + ": " + e);
            return null;
        }
    }

    /** The activation server's host, which resolves only where the carrier's network reaches it. */
    public static String getCellularHostName() {
        String url = com.ixvolia.ello.ui.IxvoliaAppUtils.getServiceActivationUrlStage1();
        // Uri.getHost is null for a URL without an authority, so either branch can return null.
        return url == null ? null : Uri.parse(url).getHost();
    }

    /** P-Access-Network-Info: the Wi-Fi access point in use, or the serving cellular network. */
    public static String getPANI() {
        String bssid = getWifiBssid(ctx());
        // A BSSID "aa:bb:cc:dd:ee:ff" gives "IEEE-802.11;i-wlan-node-id=aabbccddeeff". An empty
        // BSSID (no Wi-Fi) falls back to the cellular value, which can itself be null.
        if (!TextUtils.isEmpty(bssid)) {
            return "IEEE-802.11;i-wlan-node-id=" + bssid.replace(":", "");
        }
        return getPLANI();
    }

    /** P-Last-Access-Network-Info: the cellular network last seen, or null when none. */
    public static String getPLANI() {
        // The network operator is MCC+MNC, so "310260" gives
        // "3GPP-E-UTRAN-FDD;utran-cell-id-3gpp=310260". It is empty when the phone is not on a
        // network, and the result is then null.
        String operator = telephony().getNetworkOperator();
        if (TextUtils.isEmpty(operator)) {
            return null;
        }
        return "3GPP-E-UTRAN-FDD;utran-cell-id-3gpp=" + operator;
    }

    // ---- call routing

    public static boolean getCallRouteTimerFlag() {
        return alarmPending;
    }

    public static void setAlarmPending(boolean pending) {
        alarmPending = pending;
    }

    /** Marks a cellular call as being routed and arms the alarm that clears the mark. */
    public static void rescheduleAlarm(Context context) {
        // The flag is set before the alarm is armed, so getCallRouteTimerFlag reports true at
        // once.
        alarmPending = true;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(CALL_ROUTE_ALARM).setPackage(context.getPackageName());
        // The request code (0) and an equal intent are reused, and AlarmManager.set replaces an
        // alarm with an equal PendingIntent. Calling this again therefore restarts the ten-second
        // window rather than adding a second alarm. setPackage keeps the broadcast inside this
        // app.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP fires on wall-clock time and wakes the device; set() is inexact from API 19,
        // so the alarm can arrive later than ten seconds.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CALL_ROUTE_TIMEOUT_MS, pi);
    }

    public static String getConferenceUri() {
        return CallControl.getConferenceFactUri();
    }

    public static int getMaxConferenceUsers() {
        return Engine.initPlugins().getConfig().getInt2("configAcs_IMS_CONFERENCE_MAX_USERS", MAX_CONFERENCE_USERS);
    }

    /** The +sip.instance value: the device's UUID as a URN. */
    public static String getSipInstance() {
        // For a stored UUID u this gives the text "<urn:uuid:u>" with the surrounding double
        // quotes included.
        return "\"<urn:uuid:" + getOrCreateUuid() + ">\"";
    }

    public static String getOrCreateUuid() {
        // The first call generates a random UUID and saves it under DEVICE_UUID. apply() writes in
        // the background, but the value is returned straight away, and later calls read back the
        // same UUID.
        String uuid = ScConfig.getInstance().getStringPref("DEVICE_UUID", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            ScConfig.getInstance().putStringPref("DEVICE_UUID", uuid).apply();
        }
        return uuid;
    }

    /** The USSD body sent with an INVITE for a dialed code such as "*100#". */
    public static String formUSSDXml(String dialedString) {
        // The dialed string is escaped before it is inserted, so "*100#" passes through unchanged
        // and null becomes an empty ussd-string.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ussd-data><language>en</language><ussd-string>"
                + escapeXml(dialedString) + "</ussd-string></ussd-data>";
    }

    /** A PIDF-LO body naming the user; the location is the device's country. */
    public static String buildPidfLocationXml(String identity, String realm, String number) {
        // Every caller value is escaped. The entity is "sip:" + number + "@" + realm and the tuple
        // id is identity. The only location given is the upper-cased country from
        // getCountryIsoForSim, such as "US".
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><presence xmlns=\"urn:ietf:params:xml:ns:pidf\""
                + " xmlns:gp=\"urn:ietf:params:xml:ns:pidf:geopriv10\" xmlns:ca=\"urn:ietf:params:xml:ns:pidf:geopriv10:civicAddr\""
                + " entity=\"sip:" + escapeXml(number) + "@" + escapeXml(realm) + "\"><tuple id=\"" + escapeXml(identity)
                + "\"><status><gp:geopriv><gp:location-info><ca:civicAddress><ca:country>" + getCountryIsoForSim(0).toUpperCase(Locale.US)
                + "</ca:country></ca:civicAddress></gp:location-info><gp:usage-rules/></gp:geopriv></status></tuple></presence>";
    }

    private static String escapeXml(String s) {
        // '&' is replaced first so the entities added afterwards are not escaped twice: "a<b"
        // gives "a&lt;b", not "a&amp;lt;b". Apostrophes are left alone; the attributes built here
        // are double-quoted.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- device

    public static String getDeviceManufacturerModel() {
        return Build.MANUFACTURER + "," + Build.MODEL;
    }

    public static boolean isGtI9300Device() {
        return "GT-I9300".equalsIgnoreCase(Build.MODEL);
    }

    public static boolean isEchoCancelerAvailable() {
        return AcousticEchoCanceler.isAvailable();
    }

    public static String getDeviceState() {
        // The result has the form "MANUFACTURER,MODEL,SDK"; on API 23 it ends in ",23".
        return getDeviceManufacturerModel() + "," + getSdkInt();
    }

    public static boolean isPresentationSupported() {
        return ctx().getResources().getBoolean(com.sonus.wificalling.R.bool.config_isMessagingSupported_default);
    }

    public static boolean isMissedCallActionsEnabled() {
        // True only when every REQUIRED_PERMISSIONS entry is granted, which is always the case
        // below API 23.
        return areAllPermsGranted();
    }

    public static String getAppPackage() {
        return ctx().getPackageName();
    }

    public static String getAppVersionName() {
        try {
            PackageInfo info = ctx().getPackageManager().getPackageInfo(ctx().getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found gives "" rather than null.
            return "";
        }
    }

    /** Re-reads the version validity from the configuration so that the expiry check uses it. */
    public static void updateVersionValidity() {
        ScConfig.getInstance().putLongPref("VERSION_VALIDITY_UPDATED", System.currentTimeMillis()).apply();
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getDeviceWidthPixels() {
        return metrics(ctx()).widthPixels;
    }

    public static int getDeviceScaledWidth(Context context) {
        // The width is multiplied before it is divided, so less is lost to integer rounding: 1080
        // pixels give 810.
        return metrics(context).widthPixels * 3 / 4;
    }

    public static int getDeviceScaledHeight(Context context) {
        return metrics(context).heightPixels / 2;
    }

    public static int getThumbnailWidth(Context context) {
        return metrics(context).widthPixels / 2;
    }

    public static int getThumbnailHeight(Context context) {
        return metrics(context).heightPixels / 3;
    }

    public static int getInputDrawableWidth(Context context) {
        // 200 dp at density 2.0 is 400 pixels; the cast drops any fraction.
        return (int) (200 * metrics(context).density);
    }

    public static int getMessageComposerHeight(Context context) {
        return (int) (150 * metrics(context).density);
    }

    /** The size in bytes of the content at uri (from its metadata, else by reading it), or 0. */
    public static long getFileSize2(android.content.ContentResolver resolver, Uri uri, boolean readContent) {
        Cursor c = null;
        try {
            // With readContent false the provider's SIZE column is tried first. No row or a null
            // size falls through to counting the bytes; a query that throws ends in the catch and
            // gives 0.
            if (!readContent) {
                c = resolver.query(uri, new String[]{android.provider.OpenableColumns.SIZE}, null, null, null);
                if (c != null && c.moveToFirst() && !c.isNull(0)) {
                    return c.getLong(0);
                }
            }
            InputStream in = resolver.openInputStream(uri);
            if (in == null) {
                return 0;
            }
            long size = 0;
            byte[] buffer = new byte[8192];
            // Reads the whole stream in 8 KiB chunks until read returns -1, which is far slower
            // than the metadata path for large content.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                size += n;
            }
            in.close();
            return size;
        } catch (Exception e) {
            // Any failure, such as a missing file or a denied permission, is logged and reported
            // as size 0, the same as an empty file.
            AppLog.logWarning(TAG, "getFileSize2 " + uri + ": " + e);
            return 0;
        } finally {
            // The cursor is closed here on every path, including the early return of the column
            // value.
            if (c != null) {
                c.close();
            }
        }
    }

    // ---- dates

    public static boolean isDifferentDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        // Compared by year and day of year in the default time zone: 23:59 and 00:01 the next day
        // differ, and the same date a year apart differs through the year field.
        return c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR)
                || c1.get(Calendar.DAY_OF_YEAR) != c2.get(Calendar.DAY_OF_YEAR);
    }

    public static String getDisplayDateTime(Date date) {
        // Medium date and short time in the default locale, with a new formatter on each call
        // because DateFormat instances are not thread-safe.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    // ---- numbers

    public static String stripFormatting(String number) {
        // stripSeparators keeps digits and dialable characters such as '+', '*' and '#', so "(202)
        // 555-0123" gives "2025550123".
        return number == null ? null : PhoneNumberUtils.stripSeparators(number);
    }

    public static boolean hasDigitsOrPlus(String s) {
        // At least one digit is required after an optional leading '+', so "" and "+" are false,
        // as is anything containing spaces or dashes.
        return s != null && s.matches("\\+?[0-9]+");
    }

    /** Drops a leading "+cc" or "cc" from number, e.g. ("+15551234567", "1") gives "5551234567". */
    public static String stripCountryCode(String number, String countryCode) {
        if (number == null || TextUtils.isEmpty(countryCode)) {
            return number;
        }
        // Separators go first, so "+1 555 123 4567" with "1" gives "5551234567". A number without
        // the prefix comes back separator-free, not as it was passed in; an empty countryCode
        // returns it untouched.
        String n = stripFormatting(number);
        if (n.startsWith("+" + countryCode)) {
            return n.substring(countryCode.length() + 1);
        }
        return n;
    }

    /** The number in E.164 form for the SIM's country, or the number without separators. */
    public static String getE164Number2(String number) {
        if (number == null) {
            return null;
        }
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            // The region is the SIM's country, upper-cased for libphonenumber: with "us", "(202)
            // 555-0123" gives "+12025550123". A number that cannot be parsed falls back to
            // stripFormatting.
            Phonenumber.PhoneNumber parsed = util.parse(number, getCountryIsoForSim(0).toUpperCase(Locale.US));
            return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return stripFormatting(number);
        }
    }

    /** The number in E.164 form for the given region, e.g. ("2025550123", "US") gives "+12025550123". */
    public static String getE164NumberWithRegCode(String number, String regionCode) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.format(util.parse(number, regionCode), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return stripFormatting(number);
        }
    }

    public static boolean isSameNumber(String a, String b) {
        if (a == null || b == null) {
            // Two nulls count as the same number; a single null counts as different.
            return a == b;
        }
        // Exact equality is tried first, then the platform's loose comparison, which ignores
        // separators and tolerates some prefix differences.
        return a.equals(b) || PhoneNumberUtils.compare(a, b);
    }

    public static String getSelfNumberWithoutCC() {
        String self = NumberUtils.getSelfNumber();
        if (self == null) {
            return null;
        }
        // getCountryCodeForRegion gives 1 for "US" and 0 for an unknown region; with 1, the self
        // number loses a leading "+1".
        int cc = PhoneNumberUtil.getInstance().getCountryCodeForRegion(getCountryIsoForSim(0).toUpperCase(Locale.US));
        return stripCountryCode(self, String.valueOf(cc));
    }

    /**
     * From here the formatting and display helpers are instance methods, so they need a
     * TelephonyUtils object, unlike the static members.
     */
    public boolean isPhoneNumber(String s) {
        return s != null && NUMBER_PATTERN.matcher(s.trim()).matches();
    }

    public String formatNumber(String number) {
        return formatNumber(number, getCountryIsoForSim(0).toUpperCase(Locale.US));
    }

    public String formatNumber(String number, String countryIso) {
        if (number == null) {
            return null;
        }
        // PhoneNumberUtils.formatNumber returns null when it cannot format for that country; the
        // input is then returned as it came.
        String formatted = PhoneNumberUtils.formatNumber(number, countryIso);
        return formatted == null ? number : formatted;
    }

    public String reformatNumber(String number) {
        // Separators are stripped first, so an already formatted number is formatted again for the
        // SIM's country.
        return formatNumber(stripFormatting(number));
    }

    /** Formats every phone number found inside text, e.g. a list of recipients. */
    public String replaceNumbersIn(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = NUMBER_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // quoteReplacement stops a '$' or backslash in the formatted text from being read as a
            // group reference. Text with no match comes back unchanged through appendTail.
            m.appendReplacement(sb, Matcher.quoteReplacement(formatNumber(m.group())));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** A contact name stays as it is; a number is formatted. */
    public String toDisplayText(String text) {
        // null is not a phone number, so it passes through as null.
        return isPhoneNumber(text) ? formatNumber(text) : text;
    }

    // ---- colours

    /** The palette that thread colours are picked from. */
    public static int[] getIndexTable() {
        return IxvoliaAppUtils.getMaterialDesignColors();
    }

    /** A colour of the palette picked by key, the same key always giving the same colour. */
    public static int pickTableEntry(String key) {
        int[] table = getIndexTable();
        int hash = key == null ? 0 : key.hashCode();
        // The remainder is taken before Math.abs, so it lies between -(length-1) and length-1 and
        // the index is always in range, even for a hash of Integer.MIN_VALUE. A hash of -13 with 5
        // colours gives index 3. An empty palette makes the modulo throw ArithmeticException.
        return table[Math.abs(hash % table.length)];
    }

    // ---- contacts

    private static Cursor lookup(String number, String[] projection) {
        // A null or empty number gives no cursor, so callers get their empty result without a
        // query.
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        try {
            // Uri.encode escapes '+', '#' and other reserved characters so the whole number
            // becomes one path segment of the filter URI.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            return ctx().getContentResolver().query(uri, projection, null, null, null);
        } catch (RuntimeException e) {
            AppLog.logWarning(TAG, "contact lookup failed: " + e);
            return null;
        }
    }

    public static String getContactName(String number) {
        Cursor c = lookup(number, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
        try {
            // Only the first matching contact's name is used; the result is null when nothing
            // matches or the lookup failed.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static int getContactId(String number) {
        List<Integer> ids = getContactIdsFor(number);
        // Gives -1 when no contact matches; isContactIdFromActiveCdv relies on that through its
        // contactId >= 0 test.
        return ids.isEmpty() ? -1 : ids.get(0);
    }

    private static List<Integer> getContactIdsFor(String number) {
        List<Integer> ids = new ArrayList<Integer>();
        Cursor c = lookup(number, new String[]{ContactsContract.PhoneLookup._ID});
        if (c != null) {
            // Every matching row is collected, so a number saved on two contacts yields both ids.
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
            c.close();
        }
        return ids;
    }

    public static List<Integer> getContactIds(NgnPhoneNumber number) {
        return getContactIdsFor(number == null ? null : number.getNumber());
    }

    public static Bitmap getContactPhoto(int contactId) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        // try-with-resources closes the stream. A contact without a photo gives a null stream and
        // so a null bitmap; read or close errors also give null.
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(ctx().getContentResolver(), uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (RuntimeException | java.io.IOException e) {
            return null;
        }
    }

    /** The settings screen's "sort list by": 0 is first name. */
    public static boolean isSortByFirstName() {
        // Any stored value other than 0 means sorting by last name.
        return Engine.initPlugins().getConfig().getInt2("SETTINGS_SORT_LIST", NgnConfigKeys.settingsSortList) == 0;
    }

    /**
     * The key a contact sorts by: "First Middle Last" when primary (first name first), else
     * "Last, First Middle"; the nickname, then the company, stand in when there is no name.
     */
    public static String sortingKey(com.selnevan.ello.ngn.model.ContactInfo info) {
        // The middle name is joined to the first name so the two sort together.
        String first = TextUtils.isEmpty(info.middleName) ? nonNull(info.firstName)
                : (nonNull(info.firstName) + " " + info.middleName).trim();
        String last = nonNull(info.lastName);
        String key;
        // With "Ada", "King", "Lovelace", primary gives "Ada King Lovelace" and otherwise
        // "Lovelace, Ada King". With only a last name both give "Lovelace", with no stray comma.
        if (info.primary) {
            key = (first + " " + last).trim();
        } else {
            key = last.isEmpty() ? first : (first.isEmpty() ? last : last + ", " + first);
        }
        if (key.isEmpty()) {
            // With no name parts at all the key is the nickname, else the company, else ""; info
            // itself must not be null.
            key = !TextUtils.isEmpty(info.nickname) ? info.nickname : nonNull(info.company);
        }
        return key;
    }

    private static String nonNull(String s) {
        // Also trims, so a name made only of spaces counts as empty.
        return s == null ? "" : s.trim();
    }

    /** The initials of a name, at most two, e.g. "Ada Lovelace" gives "AL"; "#" for none. */
    public String getInitials(String name) {
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            // Split on runs of whitespace; only the first two words that start with a letter or
            // digit count. "Mary Ann Smith" gives "MA" and "(Ada) Lovelace" gives "L". A null or
            // blank name gives "#".
            for (String part : name.trim().split("\\s+")) {
                if (!part.isEmpty() && Character.isLetterOrDigit(part.charAt(0)) && sb.length() < 2) {
                    sb.append(Character.toUpperCase(part.charAt(0)));
                }
            }
        }
        return sb.length() == 0 ? "#" : sb.toString();
    }

    /** The settings screen's "view contact names as": 0 is first name first. */
    public static boolean isViewContactNameAsFirstNameFirst() {
        return Engine.initPlugins().getConfig().getInt2("SETTINGS_VIEW_CONTACT_NAME_AS", NgnConfigKeys.settingsViewContactNameAs) == 0;
    }

    /** Contacts sorted by display name, case-insensitive. */
    public static List<NgnContact> sortContacts(List<NgnContact> contacts) {
        // A copy is sorted, so the caller's list keeps its order. A null display name sorts as ""
        // and comes first. Collections.sort is stable, so equal names keep their relative order. A
        // null list throws.
        List<NgnContact> sorted = new ArrayList<NgnContact>(contacts);
        Collections.sort(sorted, new Comparator<NgnContact>() {
            @Override
            public int compare(NgnContact a, NgnContact b) {
                String na = a.getDisplayName() == null ? "" : a.getDisplayName();
                String nb = b.getDisplayName() == null ? "" : b.getDisplayName();
                return na.compareToIgnoreCase(nb);
            }
        });
        return sorted;
    }

    /** A blocked number's messages make no sound. */
    public static boolean isMutedNumber(String number) {
        // A null number is never muted and the messaging service is not asked.
        return number != null && Engine.initPlugins().getMessagingService().isBlockedNumber(number);
    }

    // ---- the open conversation screens, as the registered application reports them

    private static AppLibRegistry.AppLibCallbacks app() {
        // May be null when no application has registered; every check below treats that as no open
        // conversation.
        return AppLibRegistry.callbacks;
    }

    /** True when the one-to-one conversation open (in front or behind) is with number. */
    public static boolean isNumberFromActiveCdv(String number) {
        // The value getVersion() returns is compared with isSameNumber, so differently formatted
        // forms of the same number still match. null on either side gives false.
        String open = app() == null ? null : app().getVersion();
        return open != null && number != null && isSameNumber(open, number);
    }

    /** True when that conversation is also the screen in front. */
    public static boolean isNumberFromVisibleCdv(String number) {
        // Requires isEnabled() as well as the number match.
        return app() != null && app().isEnabled() && isNumberFromActiveCdv(number);
    }

    public static boolean isActiveConversation(Collection<NgnPhoneNumber> numbers) {
        if (numbers == null) {
            return false;
        }
        for (NgnPhoneNumber n : numbers) {
            // Returns at the first matching number, so one open member of the collection is
            // enough.
            if (isNumberFromActiveCdv(n.getNumber())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isThreadFromActiveCdv(int threadId) {
        // Negative thread ids never match, whatever getIndex() returns.
        return app() != null && threadId >= 0 && threadId == app().getIndex();
    }

    public static boolean isThreadIdFromVisibleGCdv(int threadId) {
        // Requires isReady() as well as the thread match.
        return app() != null && app().isReady() && isThreadFromActiveCdv(threadId);
    }

    public static boolean isContactIdFromActiveCdv(Context context, int contactId) {
        // Runs a contacts query on each call to turn the open number into an id. With no
        // callbacks, no number or no matching contact the id is -1, which the contactId >= 0 test
        // keeps from matching.
        return contactId >= 0 && contactId == getContactId(app() == null ? null : app().getVersion());
    }

    public static boolean isGroupIdFromActiveGCdv(int groupId) {
        // Group ids must be positive, whereas thread id 0 is accepted.
        return app() != null && groupId > 0 && groupId == app().getCount();
    }

    public static boolean isGroupIdFromVisibleGCdv(int groupId) {
        return app() != null && app().isReady() && isGroupIdFromActiveGCdv(groupId);
    }
}
