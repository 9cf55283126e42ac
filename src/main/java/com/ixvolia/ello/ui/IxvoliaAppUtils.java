/*
 * Static helpers shared by the app's screens, with a little process-wide state of their own.
 * terminateApp, the exit timer, resetOnRestart and restoreOnRestart share the initialized,
 * appRestarting and systemExitTimerRunning flags. A termination either restarts the engine or
 * posts a delayed process kill, which a later resetOnRestart or stopSystemExitTimer cancels. The
 * activation-token helpers keep their state in the engine config and ScConfig, and they arm an
 * AlarmManager broadcast. The other methods convert colours, bitmaps, text and numbers, look up
 * contacts in the contacts provider, and send calls and MMI codes either over Wi-Fi or to the
 * device dialer.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.incallui.TelephoneService;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.model.Contact;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.MmsMessage;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ussd.GsmMmiCodeParser;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * App-wide helpers of the screens: the app's life (start, restart, termination and the timers
 * around them), the activation token, colours and bitmaps, numbers and call routing.
 */
public class IxvoliaAppUtils {
    private static final String TAG = "SmartChat:IxvoliaAppUtils";

    /** Set once a launcher has passed its start checks; tells activation which screen follows. */
    public static boolean initialized = false;

    /** Set when a USSD code was sent over cellular, so the outgoing-call receiver lets it pass. */
    public static boolean ussdPlacedOverCellular = false;

    /**
     * Bit 0 of ContactRecord.lookupFlags, tested by containsLockedMessage.
     */
    private static final int LOCKED_FLAG = 1;
    /**
     * Time between a terminateApp without restart and the process kill; a resetOnRestart or
     * stopSystemExitTimer within these 3000 ms cancels the kill.
     */
    private static final long SYSTEM_EXIT_DELAY_MS = 3000;
    /**
     * Bound to the main looper, so systemExit always runs on the UI thread, whatever thread called
     * terminateApp. removeCallbacks looks for it on that same queue.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from a terminateApp with restart until resetOnRestart; any later terminateApp
     * overwrites it.
     */
    private static boolean appRestarting = false;
    /**
     * Tracks whether systemExit is posted; the runnable itself or stopSystemExitTimer clears it.
     */
    private static boolean systemExitTimerRunning = false;
    /**
     * A single shared instance, so handler.removeCallbacks(systemExit) cancels exactly the kill
     * that terminateApp posted.
     */
    private static final Runnable systemExit = new Runnable() {
        @Override
        public void run() {
            systemExitTimerRunning = false;
            AppLog.logWarning(TAG, "system exit timer expired: ending the process");
            // Ends this app's own process at once; no activity callbacks run after it.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

    // ---- app life

    /**
     * Stops the engine and clears the app's notifications. With restart the engine starts again
     * and the registration resumes; otherwise the process ends when the exit timer fires. With
     * finishOnly (the app may not start yet, e.g. permissions missing) nothing is stopped and only
     * an activity given as context finishes.
     */
    public static void terminateApp(Context context, boolean restart, boolean finishOnly) {
        AppLog.logWarning(TAG, "terminateApp restart: " + restart + " finishOnly: " + finishOnly);
        // Both flags are set before the finishOnly check, so even a finish-only call records the
        // restart value and marks the app as not initialized.
        appRestarting = restart;
        initialized = false;
        if (finishOnly) {
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
            return;
        }
        Notifications.clearSmartchatNotifications(context);
        // The engine is stopped on both the restart path and the exit path.
        Engine.initPlugins().stop();
        if (restart) {
            SmartChatApplication.getInstance().startInitPhase();
            com.selnevan.ello.ui.util.RegistrationRulesUtil.onAppRestart();
        } else {
            // Set before posting, so isSystemExitTimerRunning is already true when terminateApp
            // returns. A second call posts another kill without removing the first.
            systemExitTimerRunning = true;
            handler.postDelayed(systemExit, SYSTEM_EXIT_DELAY_MS);
        }
        // Only an Activity context is finished; with a service or application context the method
        // just returns.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public static boolean isAppRestarting() {
        return appRestarting;
    }

    public static boolean isSystemExitTimerRunning() {
        return systemExitTimerRunning;
    }

    /**
     * Removing works even when nothing is posted, and the flag is cleared either way.
     */
    public static void stopSystemExitTimer() {
        handler.removeCallbacks(systemExit);
        systemExitTimerRunning = false;
    }

    /** The app came back after a restart: the restart is over. */
    public static void resetOnRestart() {
        appRestarting = false;
        // This also cancels a kill that an earlier terminateApp without restart had posted.
        stopSystemExitTimer();
    }

    /** After a restart the launchers' start checks are to be passed again. */
    public static void restoreOnRestart() {
        // Unlike resetOnRestart, this leaves appRestarting and the exit timer untouched.
        initialized = false;
    }

    // ---- activation token

    /**
     * Arms the alarm that ends the activation token's validity: after seconds, or after the
     * configured validity (configAcs_ACTIVATION_TOKEN_VALIDITY_TIMER, seconds) when 0. The alarm
     * reaches ConfigPullManager.onTokenValidityTimerExpiry through GlobalBroadcastReceiver.
     */
    public static void startActivationTokenValidityTimer(long seconds) {
        NgnPreferences config = Engine.initPlugins().getConfig();
        // A non-positive argument means the configured value is used, with NgnConfigKeys.ttlTimer
        // as its default.
        if (seconds <= 0) {
            seconds = config.getLong2("configAcs_ACTIVATION_TOKEN_VALIDITY_TIMER", NgnConfigKeys.ttlTimer);
        }
        // If the configured value is also 0 or negative, nothing is stored and no alarm is armed.
        if (seconds <= 0) {
            return;
        }
        // The absolute wall-clock expiry in ms. For example, 3600 s armed at time t gives t +
        // 3,600,000.
        long expiry = System.currentTimeMillis() + seconds * 1000;
        // Stored as an absolute time rather than a duration, so it keeps its meaning across a
        // process restart.
        config.putLongFlag("ABSOLUTE_ACTIVATION_TOKEN_VALIDITY_TIMER", expiry, true);
        Context context = AppContext.getContext();
        // setPackage keeps the broadcast inside this app.
        Intent alarm = new Intent("com.selnevan.ello.ALARM_TOKEN_VALIDITY_TIMER").setPackage(context.getPackageName());
        // Action, package and request code 0 are the same on every call, so with
        // FLAG_UPDATE_CURRENT each call yields the same PendingIntent. set() then replaces the
        // earlier alarm instead of adding a second one.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, expiry, pending);
    }

    /** True once the activation token has expired (the token-expired flag): the service must re-activate. */
    public static boolean hasPendingActivationTimer() {
        return Engine.initPlugins().getConfig().getBoolean(NgnConfigKeys.flagTokenExpiredKey, false);
    }

    /** The activation server's URL (the STAGE1_COMPLETE_URL setting). */
    public static String getServiceActivationUrlStage1() {
        return com.ixvolia.ello.configuration.keys.PrefsConfig.Activation.getStage1CompleteUrl();
    }

    public static String getCurrentActivationMode() {
        return com.ixvolia.ello.configuration.keys.PrefsConfig.Activation.getPreferredActivationMode();
    }

    /** The operator trial code goes to the activation server as the otc parameter of its URL. */
    public static void appendOpTrialCode(String trialCode) {
        String url = getServiceActivationUrlStage1();
        // With no stored URL, the trial code is dropped and nothing is written.
        if (url == null) {
            return;
        }
        Uri base = Uri.parse(url);
        // The query is cleared and every parameter except otc is added back, so repeated calls
        // never pile up otc values. For example, query x=1&otc=A with code B becomes x=1&otc=B. A
        // name that appears twice keeps only its first value.
        Uri.Builder builder = base.buildUpon().clearQuery();
        for (String name : base.getQueryParameterNames()) {
            if (!"otc".equals(name)) {
                builder.appendQueryParameter(name, base.getQueryParameter(name));
            }
        }
        // apply() writes the preference asynchronously.
        ScConfig.getInstance().putStringPref("STAGE1_COMPLETE_URL",
                builder.appendQueryParameter("otc", trialCode).build().toString()).apply();
    }

    /** Records the installed version as the one activated, so the next start sees no upgrade. */
    public static void addAppVersionInPersistence(Context context) {
        try {
            // On NameNotFoundException nothing is saved and the previously stored version stays.
            AppContext.saveVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            AppLog.logWarning(TAG, "addAppVersionInPersistence: " + e);
        }
    }

    /** The activation state changed: the registration status is worked out again, and shown when asked. */
    public static void updateActivationStatus(Context context, boolean activated, boolean notify) {
        // This step runs whatever notify is; only the notification refresh depends on notify.
        com.selnevan.ello.ui.util.RegistrationRulesUtil.updateRegistrationStatus();
        if (notify) {
            refreshNotifications(context);
        }
    }

    // ---- permissions

    /** Opens the screen that asks for the missing permissions and the battery exemption. */
    public static void showPermissionRequestDozeModeScreen(Context context, String launchType) {
        Intent intent = new Intent(context, AppPermissionsDozeModeRequestScreen.class);
        intent.putExtra("LaunchType", launchType);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context. With an activity context the screen joins that activity's task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Asks for what is missing when a permission is denied or the battery exemption is off. */
    public static void checkDozeModePermissions(Context context) {
        // Applies only on devices that need runtime permissions. The isActive check keeps a second
        // copy of the screen from opening while one is already shown.
        if (TelephonyUtils.needsRuntimePermissions()
                && (!TelephonyUtils.areAllPermsGranted() || !TelephonyUtils.isAppInWhiteList())
                && !AppPermissionsDozeModeRequestScreen.isActive) {
            showPermissionRequestDozeModeScreen(context, "");
        }
    }

    public static void refreshNotifications(Context context) {
        Notifications.createNotification(context, false, false);
    }

    // ---- colours and views

    public static int[] getMaterialDesignColors() {
        // Read on every call, not cached; getUniqColorCode returns an index into this array.
        return AppContext.getContext().getResources().getIntArray(com.sonus.wificalling.R.array.material_design_colors);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // The status bar gets a colour 20% lower in HSV value than the one passed.
        window.setStatusBarColor(darkenColor(color));
    }

    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // For example, pure red 0xFFFF0000 has value 1.0, which becomes 0.8, giving 0xFFCC0000;
        // hue, saturation and alpha are kept.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static void setAndTintViewBackground(View view, Drawable background, int color) {
        // With a null background, the view just gets a plain colour fill.
        if (background == null) {
            view.setBackgroundColor(color);
            return;
        }
        // mutate gives this drawable its own state, so the tint does not spread to other views
        // that share the same drawable resource.
        Drawable tinted = background.mutate();
        // SRC_ATOP paints the colour only where the drawable is opaque, so the drawable's shape is
        // kept.
        tinted.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        view.setBackground(tinted);
    }

    /** The palette index picked by key. */
    public static int getUniqColorCode(Context context, String key) {
        // An empty palette makes the modulo below throw ArithmeticException.
        int length = getMaterialDesignColors().length;
        // The remainder is taken before abs, so the result lies in 0..length-1. For example, hash
        // -7 with 5 colours gives -2, then 2. A null key gives index 0.
        return Math.abs((key == null ? 0 : key.hashCode()) % length);
    }

    public static int getGroupProfileColorCode(Collection<NgnPhoneNumber> numbers) {
        // The entry depends on createGroupNameFromMemberList, which keeps the members' order and
        // mixes names with formatted numbers.
        return TelephonyUtils.pickTableEntry(createGroupNameFromMemberList(numbers));
    }

    /** The members' keys sorted and joined, so a group has one colour whatever its order. */
    public static String getAppendedSortedStringForColor(List<String> keys) {
        // The list is copied, so the caller's list is not reordered. Keys are joined without a
        // separator, so ab,c and a,bc both give abc.
        List<String> sorted = new ArrayList<String>(keys);
        Collections.sort(sorted);
        return TextUtils.join("", sorted);
    }

    public static void linkifyText(TextView view, Context context) {
        Linkify.addLinks(view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
    }

    /** text with each case-insensitive occurrence of query in bold. */
    public static CharSequence highlightMatch(String text, String query) {
        // Null text or an empty query returns the text unchanged, without spans.
        if (text == null || TextUtils.isEmpty(query)) {
            return text;
        }
        SpannableString span = new SpannableString(text);
        // Both strings are lowercased with the default locale so the match ignores case; the spans
        // go on the original text at the same indices.
        String lower = text.toLowerCase(Locale.getDefault());
        String q = query.toLowerCase(Locale.getDefault());
        // The search resumes after the end of each match, so matches never overlap: query aa in
        // aaa bolds only the first two letters.
        for (int i = lower.indexOf(q); i >= 0; i = lower.indexOf(q, i + q.length())) {
            span.setSpan(new StyleSpan(Typeface.BOLD), i, i + q.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /** Touch feedback of a list row: highlighted while pressed, plain again on release. */
    public static void changeItemColor(View view, android.view.MotionEvent event, Context context) {
        int action = event.getActionMasked();
        if (action == android.view.MotionEvent.ACTION_DOWN) {
            view.setBackgroundColor(context.getResources().getColor(com.sonus.wificalling.R.color.settings_list_item_message));
        } else if (action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /** The members' names sorted and joined by ", ", the same for any order of the members. */
    public static String getSortedMemberNames(Collection<NgnPhoneNumber> numbers) {
        List<String> names = new ArrayList<String>();
        for (NgnPhoneNumber n : numbers) {
            String name = TelephonyUtils.getContactName(n.getNumber());
            // Unknown numbers appear raw here, not formatted as in createGroupNameFromMemberList.
            names.add(name != null ? name : n.getNumber());
        }
        // Case-insensitive, so bob and Bob sort next to each other.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return TextUtils.join(", ", names);
    }

    // ---- bitmaps

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int width, int height, int roundX, int roundY) {
        // The output always has the requested size, whatever the source's size; ARGB_8888 keeps
        // the corners transparent.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, width, height);
        // The radii scale with the size. roundX and roundY of 1 give radii of half the width and
        // height, which turns a square into a circle; 0 keeps square corners.
        canvas.drawRoundRect(new RectF(rect), width * roundX / 2f, height * roundY / 2f, paint);
        // SRC_IN keeps bitmap pixels only where the rounded mask was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A null source rect scales the whole bitmap to fill rect.
        canvas.drawBitmap(bitmap, null, rect, paint);
        return output;
    }

    /** The image at path (a file path or a content URI), or null. */
    public static Bitmap getBitmapFromFile(Context context, String path) {
        if (path == null) {
            return null;
        }
        try {
            // Only these two schemes go through the content resolver; any other string is read as
            // a file path.
            if (path.startsWith("content:") || path.startsWith("file:")) {
                // try-with-resources closes the stream even when decoding throws.
                try (java.io.InputStream in = context.getContentResolver().openInputStream(Uri.parse(path))) {
                    return BitmapFactory.decodeStream(in);
                }
            }
            return BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            AppLog.logWarning(TAG, "getBitmapFromFile " + path + ": " + e);
            return null;
        }
    }

    // ---- messages

    /** True when a selected message is locked against deletion. */
    public static boolean containsLockedMessage(Collection<ContactRecord> items) {
        // Returns at the first locked item; an empty collection gives false.
        for (ContactRecord item : items) {
            if ((item.lookupFlags & LOCKED_FLAG) != 0) {
                return true;
            }
        }
        return false;
    }

    /** MmsMessage carries no content of its own, so there is nothing to write back yet. */
    public static void restoreMmsMessageToDb(MmsMessage mmsMessage) {
        AppLog.logWarning(TAG, "restoreMmsMessageToDb: " + mmsMessage);
    }

    public static void updateSpamMessageForMms(byte[] pushData) {
        // Only the payload size is logged; null counts as 0 bytes.
        AppLog.logWarning(TAG, "updateSpamMessageForMms: " + (pushData == null ? 0 : pushData.length) + " bytes");
    }

    public static String getExpDisplayTime(long time) {
        // time is in ms since the epoch; the result uses the default locale and time zone, with a
        // medium date and a short time.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time));
    }

    // ---- numbers and contacts

    /** The members' names (or formatted numbers) joined by ", ". */
    public static String createGroupNameFromMemberList(Collection<NgnPhoneNumber> numbers) {
        List<String> names = new ArrayList<String>();
        // formatNumber is an instance method, hence the instance.
        TelephonyUtils tu = new TelephonyUtils();
        for (NgnPhoneNumber n : numbers) {
            String name = TelephonyUtils.getContactName(n.getNumber());
            // The collection's order is kept; nothing is sorted here.
            names.add(name != null ? name : tu.formatNumber(n.getNumber()));
        }
        return TextUtils.join(", ", names);
    }

    /** The first number of the list with its contact id; null when the list is empty. */
    public static ConversationDetailFragment.IdNumberPair getDefaultNumber(List<NgnPhoneNumber> numbers,
                                                                           boolean mobileOnly, boolean preferred) {
        NgnPhoneNumber pick = null;
        for (NgnPhoneNumber n : numbers) {
            // With preferred false the first entry always wins. With true, a later preferred entry
            // replaces a non-preferred pick, so the first preferred entry wins, or else the first
            // entry.
            if (pick == null || (preferred && n.isPreferred() && !pick.isPreferred())) {
                pick = n;
            }
        }
        // The contact id is looked up from the chosen number.
        return pick == null ? null : new ConversationDetailFragment.IdNumberPair(
                TelephonyUtils.getContactId(pick.getNumber()), pick.getNumber());
    }

    /** The first contact whose number contains the digits typed: id in priority, name in sortKey, number in displayName. */
    public static Contact searchForNumber(String number) {
        // Everything but digits and + is stripped from the input, and the pattern matches that run
        // anywhere in the stored number.
        return searchContacts(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?",
                "%" + extractDigits(number) + "%");
    }

    public static Contact searchContactByName(String name) {
        // A prefix match on the display name. The value is bound through selectionArgs, so quotes
        // in the name cannot break the SQL.
        return searchContacts(android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?", name + "%");
    }

    private static Contact searchContacts(String selection, String arg) {
        android.database.Cursor c = null;
        try {
            c = AppContext.getContext().getContentResolver().query(
                    android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER},
                    selection, new String[]{arg}, null);
            // Returns null when the cursor is null or has no rows; with no sort order given, the
            // provider's default order decides which row is first.
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            Contact contact = new Contact();
            // The column indices follow the projection above, so reordering the projection changes
            // which value lands in each field.
            contact.priority = c.getInt(0);
            contact.sortKey = c.getString(1);
            contact.displayName = c.getString(2);
            return contact;
        } catch (RuntimeException e) {
            AppLog.logWarning(TAG, "contact search failed: " + e);
            return null;
        } finally {
            // The cursor is closed on every path, including the early null return.
            if (c != null) {
                c.close();
            }
        }
    }

    public static String extractDigits(String s) {
        // Keeps digits and +: "+1 (555) 123-4567" gives "+15551234567". null stays null.
        return s == null ? null : s.replaceAll("[^0-9+]", "");
    }

    public static boolean isValidNumber(String number) {
        String digits = extractDigits(number);
        // Needs at least three digits, not counting +: "4-1-1" gives 411 and passes this step,
        // while "+12" gives 12 and fails.
        return digits != null && digits.replace("+", "").length() >= 3 && PhoneNumberUtils.isGlobalPhoneNumber(digits);
    }

    public static boolean isValidRecipient(String number) {
        return number != null && isValidNumber(number);
    }

    public static boolean isEmergencyNumber(String number) {
        // A null number is never treated as an emergency number.
        return number != null && PhoneNumberUtils.isEmergencyNumber(number);
    }

    /** One of the carrier's local service numbers (config_localService_list, e.g. 411). */
    public static boolean isLocalNumber(String number) {
        // Compared after extractDigits, so "4 1 1" matches a listed 411; a + is kept and must
        // match too.
        return number != null && PrefsConfig.CallDisplay.getLocalServiceNumbers().contains(extractDigits(number));
    }

    /** A ready SIM of one of the carrier's networks (the default PLMN list). */
    public static boolean isValidSim() {
        Context context = AppContext.getContext();
        // Only the result 1 from performSimCheck counts as a valid SIM.
        return TelephonyUtils.performSimCheck(TelephonyUtils.SimCheckType.ACTIVATION_SIM_CHECK,
                com.ixvolia.ello.carrier.CarrierRules.getInstance().getDefaultPlmnList(context)) == 1;
    }

    public static String getSelfNumber2() {
        return AppContext.selfNumber;
    }

    /** The number in the registration's P-Associated-URI (e.g. "sip:+15551234567@ims.example"), else our own. */
    public static String getMsisdnFromPAssociatedUri2() {
        String uri = Engine.initPlugins().getAccountSettings().getPAssociatedUri();
        // With no P-Associated-URI, the method falls back to our own number.
        if (uri == null) {
            return getSelfNumber2();
        }
        // The first pattern strips an optional < and the sip: or tel: scheme; the second drops
        // everything from the first @, ; or >. For example, "tel:+15551234567;phone-context=x"
        // gives "+15551234567".
        return uri.replaceAll("^<?(sip:|tel:)", "").replaceAll("[@;>].*$", "");
    }

    public static String getCountryCode() {
        // The region is uppercased for libphonenumber, which returns 0 for an unknown region, so
        // the result is then "+0"; "us" gives "+1".
        int cc = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance()
                .getCountryCodeForRegion(TelephonyUtils.getCountryIsoForSim(0).toUpperCase(Locale.US));
        return "+" + cc;
    }

    public static String getActiveWifiSsid() {
        return TelephonyUtils.getCachedInfoOrEmpty();
    }

    // ---- call routing

    /** Places a call over Wi-Fi and opens the in-call screen for it. */
    public static void placeWifiCall(String number) {
        // The session id returned here links the in-call screen the service opens to the call just
        // placed.
        long sessionId = CallControl.makeCall2(number, MediaType.Audio, 0, false);
        Intent intent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_PLACE_MO_CALL");
        intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", number);
        intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
        // The explicit class makes the intent reach TelephoneService only.
        intent.setClass(AppContext.getContext(), TelephoneService.class);
        AppContext.getContext().startService(intent);
    }

    /** Hands the number to the device's own dialer for a cellular call. */
    public static void callOverCellular(String number, boolean mmi) {
        if (mmi) {
            // Set before dialing, so the outgoing-call receiver already sees it; nothing here
            // clears it.
            ussdPlacedOverCellular = true;
        }
        // Uri.encode escapes * and #; without it, everything from # would be cut off as a URI
        // fragment. ACTION_CALL dials directly and needs the CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)));
        // FLAG_ACTIVITY_NEW_TASK is needed because the application context is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getContext().startActivity(intent);
        // The alarm is rescheduled after every cellular call.
        TelephonyUtils.rescheduleAlarm(AppContext.getContext());
    }

    /**
     * An MMI code goes over Wi-Fi as a USSD session, shown on the USSD progress screen, when registered
     * there with calling, else over cellular.
     */
    public static void routeMmiCode(Context context, String number, GsmMmiCodeParser parser) {
        // Wi-Fi is used only when the MMTEL feature tag is registered and calling is available;
        // otherwise the code goes to cellular with the MMI flag set.
        if (com.selnevan.ello.ui.util.RegistrationRulesUtil.RegResFeatureTags.mmtel
                && com.selnevan.ello.ngn.sip.SipService.elloCallAvailable) {
            // Unlike placeWifiCall, the session is opened with the last argument true; its id is
            // passed on to the progress screen.
            long sessionId = CallControl.makeCall2(number, MediaType.Audio, 0, true);
            Intent progress = new Intent(context, SCTransparentActivity.class);
            progress.putExtra("is_ussd_progress_dialog", true);
            progress.putExtra("mmi_msg", number);
            progress.putExtra("com.selnevan.ello.ussd_sessionid", sessionId);
            // FLAG_ACTIVITY_NEW_TASK is set because the context may not be an activity.
            progress.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(progress);
        } else {
            callOverCellular(number, true);
        }
    }

    /** The intent's action, data and extras as text, for a failure report. */
    public static String dumpIntent(Intent intent) {
        // A null action or null data prints as "null".
        StringBuilder sb = new StringBuilder("action=").append(intent.getAction()).append(" data=").append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Each extra is added as key=value after a space, using the value's toString, e.g.
                // "action=A data=null k=v".
                sb.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return sb.toString();
    }
}
