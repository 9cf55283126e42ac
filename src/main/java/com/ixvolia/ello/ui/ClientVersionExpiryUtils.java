/*
 * Decides whether the app version is near or past its expiry, and builds the dialogs and
 * notifications that send the user to the Play Store. The expiry is read from config as a
 * timestamp string and parsed into a Calendar. An empty or unparsable value gives null, and then
 * both the warning-period check and the expired check return false. The warning popup is limited
 * to once a day by comparing a stored yyyy-MM-dd date with today's. Nothing in this file stores
 * that date, so callers must call setPopupDisplayDate with getCurrentDate after showing the popup.
 * Both notification kinds share one id and one lazily fetched NotificationManager, so posting
 * either kind replaces the other.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.store.NgnPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ClientVersionExpiryUtils {

    private static final String TAG = "SmartChat:ClientVersionExpiryUtils";

    /**
     * Every notify and cancel call here uses this id, so at most one expiry notification is posted
     * at a time.
     */
    public static int notificationId = 100;
    /**
     * Filled on first use by getNotificationManager and reused after that.
     */
    private static NotificationManager notificationManager;

    public static String getCurrentDate() {
        // Uses the default locale and time zone. The yyyy-MM-dd form must match the string given
        // to setPopupDisplayDate, because haveShownWarningPopupToday2 compares the two strings.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        return simpleDateFormat.format(calendar.getTime());
    }

    public static String getPopupDisplayDate() {
        // Falls back to NgnConfigKeys.expiryPopupDisplayDate when the key is absent.
        return Engine.initPlugins().getConfig()
                .getString("EXPIRY_POPUP_DISPLAY_DATE", NgnConfigKeys.expiryPopupDisplayDate);

    }

    public static void setPopupDisplayDate(String date) {
        NgnPreferences config = Engine.initPlugins().getConfig();
        config.putString("EXPIRY_POPUP_DISPLAY_DATE", date);
        config.commit();
    }

    /**
     * Returns true only when a stored date exists and equals today's yyyy-MM-dd string, ignoring
     * case. An empty date or a different date gives false.
     */
    public static boolean haveShownWarningPopupToday2() {
        boolean result = false;
        String popupDisplayDate = getPopupDisplayDate();
        if (TextUtils.isEmpty(popupDisplayDate)) {
            AppLog.logTrace(TAG, "haveShownWarningPopupToday()  popupDisplayDate is empty");
        } else if (! popupDisplayDate.equalsIgnoreCase(getCurrentDate())) {
            AppLog.logWarning(TAG, "haveShownWarningPopupToday()  false");
        } else {
            AppLog.logWarning(TAG, "haveShownWarningPopupToday()  true");
            result = true;
        }
        return result;
    }

    public static boolean shouldShowWarningPopup() {
        // The warning is due whenever today's date has not been recorded as the last display date.
        return ! haveShownWarningPopupToday2();
    }

    /**
     * True when the current time is within the 21 days ending at the expiry instant, and true at
     * the expiry instant itself, since after() is false there. Any time after expiry gives false,
     * as does any time before expiry minus 21 days. Example: an expiry at midnight on day 30 of a
     * month gives a window that opens at midnight on day 9.
     */
    public static boolean isInClientVersionExpiryWarningPeriod() {
        boolean result = false;
        Calendar clientExpirationDate = getClientExpirationDate2();
        if (clientExpirationDate == null) {
            AppLog.logTrace(TAG, "isClientVersionExpiryWarningPeriod()  Error, clientExpirationDate is null");
        } else {
            Calendar currentDate = Calendar.getInstance();
            if (currentDate.after(clientExpirationDate)) {
                AppLog.logWarning(TAG,
                        "isClientVersionExpiryWarningPeriod()  Current date is after the client version expiration date");
            } else {
                // Cloned so that subtracting 21 days leaves the expiry Calendar unchanged.
                Calendar warningDate = (Calendar) clientExpirationDate.clone();
                warningDate.add(Calendar.DATE, (- 21)); // 3 weeks before the client
                // expiration date
                if (currentDate.before(warningDate)) {
                    AppLog.logWarning(TAG,
                            "isClientVersionExpiryWarningPeriod()  Current date is before the client version expiration date");
                } else {
                    AppLog.logWarning(TAG,
                            "isClientVersionExpired()  Current date is within the client version warning period");
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * True from the expiry instant onward, because only a time strictly before the expiry counts
     * as not expired. A null expiry gives false.
     */
    public static boolean isClientVersionExpired2() {
        boolean result = false;
        Calendar clientExpirationDate = getClientExpirationDate2();
        if (clientExpirationDate == null) {
            AppLog.logTrace(TAG, "isClientVersionExpired()  Error, clientExpirationDate is null");
        } else {
            Calendar currentDate = Calendar.getInstance();
            if (currentDate.before(clientExpirationDate)) {
                AppLog.logWarning(TAG,
                        "isClientVersionExpired()  Current date is before the client version expiration date");
            } else {
                AppLog.logWarning(TAG,
                        "isClientVersionExpired()  Current date is after the client version expiration date");
                result = true;
            }
        }
        return result;
    }

    /**
     * Reads the expiry from config, falling back to NgnConfigKeys.activationExpiry, and returns
     * null when the value is empty or cannot be parsed. The 'Z' in the pattern is quoted, so it is
     * matched as literal text and the time is read in the device's default time zone rather than
     * as UTC.
     */
    private static Calendar getClientExpirationDate2() {
        Calendar result = null;
        String clientExpirationDateStr = Engine.initPlugins().getConfig()
                .getString("configAcs_ACTIVATION_EXPIRY", NgnConfigKeys.activationExpiry);
        AppLog.logWarning(TAG, "getClientExpirationDate()  clientExpirationDateStr = "
                + clientExpirationDateStr);
        if (TextUtils.isEmpty(clientExpirationDateStr)) {
            AppLog.logTrace(TAG, "getClientExpirationDate()  Error, NgnConfigurationEntry.ACTIVATION_EXPIRY is empty");
        } else {
            String simpleDateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            Calendar clientExpirationDate = Calendar.getInstance();
            try {
                SimpleDateFormat format = new SimpleDateFormat(simpleDateFormat);
                // parse(String) reads from the start of the string and ignores any text after the
                // pattern.
                Date clientExpirationDateAsDate = format.parse(clientExpirationDateStr);
                clientExpirationDate.setTime(clientExpirationDateAsDate);
                result = clientExpirationDate;
            } catch (ParseException pe) {
                AppLog.logException(TAG, "Error parsing NgnConfigurationEntry.ACTIVATION_EXPIRY. "
                        + "simpleDateFormat=" + simpleDateFormat + "   ACTIVATION_EXPIRY="
                        + clientExpirationDateStr, pe);
            }
        }
        return result;
    }

    /**
     * Formats the expiry as the weekday, day, abbreviated month and year in the default locale, or
     * returns null when no expiry parses.
     */
    public static String getClientExpirationDateString() {
        String result = null;
        DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy");

        Calendar clientExpirationDate = getClientExpirationDate2();
        if (clientExpirationDate != null) {
            result = dateFormat.format(clientExpirationDate.getTime());
        }
        return result;
    }

    /**
     * Builds the dialog but does not show it. It can be cancelled; Update dismisses it and opens
     * the store, and Cancel only cancels it.
     */
    public static AlertDialog createVersionExpiryWarningPopup(final Context context) {
        AppLog.logWarning(TAG, "createVersionExpiryWarningPopUp()");

        String title = context.getString(R.string.update_ello_38);
        String message = context.getString(R.string.version_update_message_38) + " "
                + getClientExpirationDateString() + " "
                + context.getString(R.string.version_update_message_39);

        // Create the alert dialog
        AlertDialog alert = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.update_button,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                openPlayStore(context);
                            }
                        })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setCancelable(true).create();

        return alert;
    }

    /**
     * Unlike the warning popup, this dialog cannot be cancelled and has only an Update button, so
     * the back button and touches outside it do not close it.
     */
    public static AlertDialog createClientVersionExpiredPopup2(final Context context) {

        AppLog.logWarning(TAG, "createClientVersionExpiredPopup()");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.update_ello_38)
                .setMessage(R.string.deadline_expire_message_38)
                .setCancelable(false)
                .setPositiveButton(R.string.update_button,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                openPlayStore(context);
                            }
                        });

        return builder.create();
    }

    /**
     * An ActivityNotFoundException from startActivity is logged here instead of being passed to
     * the button's caller.
     */
    private static void openPlayStore(final Context context) {
        try {
            context.startActivity(getPlayStoreActivityIntent2(context));
        } catch (ActivityNotFoundException e) {
            AppLog.logVerbose(TAG, "startPlayStoreActivity() Can't open Play store activity or browser for package =  "
                    + context.getPackageName());
        }

    }

    /**
     * Prefers the market: scheme, which a store app handles. If no activity matches with
     * MATCH_DEFAULT_ONLY, it falls back to the store web page for a browser, and returns null when
     * neither resolves.
     */
    private static Intent getPlayStoreActivityIntent2(final Context context) {

        // Try to find the Play store application using market scheme.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (list == null || list.isEmpty()) {
            // Can't find the Play store application. Use the Play store web
            // page with a browser instead.
            uri = Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName());
            intent = new Intent(Intent.ACTION_VIEW, uri);
            // The web fallback query passes flags 0, so activities without the default category
            // also count as a match.
            list = pm.queryIntentActivities(intent, 0);
            if (list == null || list.isEmpty()) {
                AppLog.logTrace(TAG,
                        "getPlayStoreActivityIntent() Can't find Play store activity or browser for package =  "
                                + context.getPackageName());
                intent = null;
            }
        }
        if (intent != null) {
            // NEW_TASK lets the intent start from a context that is not an activity. CLEAR_TOP
            // with SINGLE_TOP brings an existing matching activity forward instead of stacking a
            // new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    /**
     * Adds the formatted expiry date after the update message, separated by a space.
     */
    public static Notification createVersionExpiryNotification(Context context) {
        String notificationContentText = context
                .getString(R.string.notification_version_update_message) + " "
                + getClientExpirationDateString();
        return createNotification(context, notificationContentText);
    }

    public static Notification createExpiredNotification(Context context) {
        String notificationContentText = context
                .getString(R.string.notification_expire_message_38);
        return createNotification(context, notificationContentText);
    }

    private static Notification createNotification(Context context, String notificationContentText) {
        Intent notificationIntent = getPlayStoreActivityIntent2(context);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each new notification reuse the same
        // pending intent and update it, rather than create another.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String title = context.getString(R.string.update_ello_38);

        // setOngoing(true) keeps the user from dismissing the notification, so it stays until
        // cancelVersionExpiryNotification removes it.
        Notification notification = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(notificationContentText)
                .setSmallIcon(com.sonus.wificalling.R.drawable.status_notification_wificall_red)
                .setContentIntent(contentIntent).setOngoing(true).build();
        return notification;
    }

    public static void showVersionExpiryNotification() {
        // Takes its context from SmartChatApplication.getContext instead of a parameter, so
        // callers need not supply one.
        Context context = SmartChatApplication.getContext();
        getNotificationManager().notify(notificationId, createVersionExpiryNotification(context));
    }

    public static void showExpiredNotification() {
        Context context = SmartChatApplication.getContext();
        getNotificationManager().notify(notificationId, createExpiredNotification(context));
    }

    public static void cancelVersionExpiryNotification() {
        // Cancels by the shared id, which removes the expired notification as well as the warning
        // one.
        getNotificationManager().cancel(notificationId);
    }

    private static NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) SmartChatApplication.getContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }
}
