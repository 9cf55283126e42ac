package com.selnevan.ello.ui.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.model.ContactSummary;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Registry for application library callbacks and instance access.
 */
public class AppLibRegistry {

    /**
     * Callback interface implemented by the application and registered with the library.
     */
    public interface AppLibCallbacks {
        /**
         * The library reaches the application only through these methods, so every registered
         * implementation must provide all of them. Adding or changing a method here changes every
         * implementation.
         */
        void refreshUi();

        void resetState();

        void clearNotifications();

        boolean isAppInForeground();

        void startServices();

        void stopServices();

        int processEntries(Context context, String[] values, String key);

        String formatNumbers(LinkedHashSet<NgnPhoneNumber> numbers);

        ArrayList<Integer> getIdsForNumber(String number);

        void onStatusCode(int code);

        void showNotification(int id, Context context);

        void onThreadUpdated(long threadId);

        void onMessageSent(long id, String number);

        void startServiceInForeground(Service service, int id);

        void initialize(Context context);

        void handleExtras(Context context, Bundle extras);

        void onCallEvent(Context context, NgnAVSession session, long id);

        void setEnabled(Context context, boolean enabled);

        void updateSettings(Context context, boolean first, boolean second);

        void storeData(Context context, byte[] data);

        void handleIntent(Intent intent);

        void onContactChanged(ContactSummary contact);

        void saveLongValue(String key, long value);

        void saveBooleanValue(String key, boolean value);

        void setDebugMode(boolean enabled);

        boolean matches(String value, String pattern);

        void onMessageReceived(long id, String number);

        void refresh(Context context);

        void setVisible(Context context, boolean visible);

        void onAccountChanged(String account);

        boolean isRegistered();

        boolean isSupported(int feature);

        boolean isEnabled();

        void release();

        void cancelNotification(Context context);

        InputStream openResourceStream(Context context);

        boolean hasLicense();

        boolean isSimReady();

        String getVersion();

        int getCount();

        int getLimit();

        void pause();

        void resume();

        void flushCache();

        boolean isWifiConnected();

        int getNotificationId();

        boolean isDefaultSmsApp();

        void startSync();

        void stopSync();

        boolean isRoaming();

        boolean isDataEnabled();

        int[] getSizes();

        String getAccountName();

        String getSelfNumber();

        boolean isMuted();

        boolean isLoggedIn();
    }

    /** Global callback reference, assigned at registration */
    public static AppLibCallbacks callbacks = null;

    /**
     * Registers a callback implementation to receive app-level event notifications.
     *
     * @param callback the callback handler
     */
    public static void registerCallbacks(AppLibCallbacks callback) {
        // Each call replaces any earlier registration, and passing null clears it. The field stays
        // null until the first call, so readers of callbacks see null before registration.
        AppLog.logDebug("SmartChat:AppLibIntf",
                "registerWithAppInstance");
        callbacks = callback;
    }

    /**
     * Returns the current app instance.
     *
     * @return the application instance
     */
    public static CarrierRules getAppInstance() {
        // Delegates to com.ixvolia.ello.core.AppInstanceProvider instead of keeping a reference
        // here, so each call returns whatever that provider holds at the time.
        return com.ixvolia.ello.core.AppInstanceProvider.getInstance();
    }
}
