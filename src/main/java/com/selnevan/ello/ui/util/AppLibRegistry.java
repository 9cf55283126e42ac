package com.selnevan.ello.ui.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selnevan.ello.CarrierConfig;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.model.MmsMessage;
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
        void launchApp(Context context, boolean simChanged);

        void onActivationSmsReceived(Context context, Bundle extras);

        boolean isUnreadNotificationShowing();

        boolean isAppRestartRequired();

        void createNotification(Context context, boolean playSound, boolean showTicker);

        void initialize(Context context);

        void refresh(Context context);

        void release();

        boolean isEnabled();

        boolean isReady();

        String getVersion();

        int getCount();

        int getIndex();

        void reload();

        void setDebugMode(boolean enabled);

        void flush();

        void pause();

        boolean isServiceActivationPending();

        int getClearCount();

        void setNotificationCount(int count);

        ArrayList<Integer> getEmojiLocations(String message);

        void onServicesLoaded(Context context);

        boolean isAppInForeground();

        boolean makeHandoverCall(String handoverNumber, String stnNumber);

        void removeKey(String emergencyNumber);

        boolean notifyHandoverType(int hoStatus);

        void showToast(int toastId, Context context);

        InputStream openTrustStoreStream(Context context);

        void onCallTerminated(String number, long sessionId);

        void onIncomingCall(Context context, NgnAVSession session, long sessionId);

        void onConferenceCallConnected(long sessionId);

        void terminateApp(Context context, boolean appRestart);

        void handleIntent(Intent intent);

        void stopService(Service service, int startId);

        void handleMmsPush(Context context, byte[] pushData);

        void routeCallOverCellular(String number, boolean mmi);

        int sendMms(Context context, String[] numbers, String body);

        String joinPhoneNumbers(LinkedHashSet<NgnPhoneNumber> numbers);

        void onEngineStarting();

        void startTokenValidityTimer();

        /** Whether the IMSI comes from the IMPI (dual IMSI mode). */
        boolean usesImpiIdentity();

        /** Whether the SIM in the device is one the service accepts. */
        boolean isValidSim();

        int[] getSizes();

        String getToken();

        String getPrivateNumber();

        boolean isVersionValidationInProgress();

        boolean isClientVersionExpired();

        void continueVersionValidation();

        void onClientVersionExpired();

        void onClientVersionValid();

        boolean isEnabledS();

        void clearVoicemailNotification();

        void showVoicemailNotification();

        void removeConferenceParticipant(long sessionId, String number);

        void updateLabel(long threadId, String number);

        void onAccountChanged(MmsMessage mmsMessage);

        String getUnknownNumber();

        String getAnonymousCaller();

        String myself();

        String getVoicemailNumber();

        String getSelfNumber();

        boolean isCallRestoreEnabled();

        boolean isRegistrationAllowed();

        void restoreCall(String number);

        void resumePending(String number);

        void showDefaultAppPrompt(Context context);

        void showManualHandoutButton(String label);

        void onCellularCallStarted();

        void refreshState();

        void getStringValue();

        void updateCallCsFallbackCustomization(Context context);

        void updateWifiMissedCallStatus(long timestamp, NgnPhoneNumber number);

        void closeAll();

        void setDowngraded(boolean downgraded);
    }

    /** Global callback reference, assigned at registration */
    public static AppLibCallbacks callbacks = null;

    /** The same registered application, under the names its other callers use. */
    public static AppLibCallbacks AttachmentStreamReader = null;
    public static AppLibCallbacks SmartChatConfig = null;
    public static AppLibCallbacks appInstance = null;

    /** Whether the service runs beside the device's own VoLTE client. */
    public static boolean volteCoexistence = false;

    /** Registers the application under every name the library reads it by. */
    public static void registerAppInstance(AppLibCallbacks app) {
        registerCallbacks(app);
        AttachmentStreamReader = app;
        SmartChatConfig = app;
        appInstance = app;
        com.selnevan.ello.ui.util.AttachmentStreamReader.instance = app;
        AppCallbacks.callbacks = app;
    }

    public static CarrierRules getInstance() {
        return getAppInstance();
    }

    public static CarrierRules getCarrierRules() {
        return getAppInstance();
    }

    /** The carrier rules in use, seen as carrier configuration. */
    public static CarrierConfig getCarrierConfig() {
        final CarrierRules rules = getAppInstance();
        return new CarrierConfig() {
            @Override
            public boolean isMessagingSupported() {
                return rules.isMessagingEnabled();
            }
        };
    }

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
