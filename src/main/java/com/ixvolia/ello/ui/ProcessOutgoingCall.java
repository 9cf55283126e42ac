/*
 * Decides, for each dialed number, whether the platform's cellular dial goes ahead, is cancelled,
 * or is replaced by the app's own handling. The decision follows a fixed order of checks in
 * onReceive: video call up, null number, handover, a pending USSD flag, an active cellular call,
 * the codec setting, emergency numbers, debug codes, then Wi-Fi registration and SIM layout.
 * Static state from other classes steers the choice, and some of it is written here: the USSD flag
 * is cleared and the emergency fields in CallControl are set. Cancelling always goes through
 * endCellularCall. That either clears the broadcast result or starts a thread that ends the live
 * call by reflection and then deletes its call log row.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.CallLog;
import android.support.annotation.NonNull;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvolia.android.callhelpers.CallLogCursor;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.ello.R;
import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.device.DeviceProfile;
import com.ixvolia.ello.logging.AppLogger;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.RegistrationException;
import com.selnevan.ello.analytics.AnalyticsRecord.EventType;
import com.selnevan.ello.analytics.FailureReport.FailureType;
import com.selnevan.ello.activation.PhoneStateMonitor;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.DualSimManager;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ussd.GsmMmiCodeParser;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.ngn.sip.NgnSipService;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import junit.framework.Assert;

public class ProcessOutgoingCall extends BroadcastReceiver {

    /**
     * The branches are tested in order and the first match wins. Only branches that call
     * endCellularCall stop the cellular dial; every other branch leaves the broadcast as it is, so
     * the platform goes on dialing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.debug("SmartChat:ProcessOutgoingCall", "Enter onReceive : Action : " + intent.getAction());

        AppLog.debug("SmartChat:ProcessOutgoingCall","InCallActivity.sIsVideoCallConnected =>" + InCallActivity.sIsVideoCallConnected);
        // Read before the video check because both the video branch and the normal flow use it.
        String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        // While a video call is connected, any new dial is refused with a toast and the cellular
        // attempt is cancelled.
        if (InCallActivity.sIsVideoCallConnected){
            Toast.makeText(context,
                    context.getResources().getString(R.string.str_not_allowed_in_video_call),
                    Toast.LENGTH_LONG).show();
            endCellularCall(phoneNumber);

        } else {

            // Read once per broadcast and tested only in the codec branch below.
            int codecsBitmap = ScConfig.getMediaCodecsBitmap2();

            // None of the first four branches calls endCellularCall, so in each of them the
            // cellular dial proceeds untouched.
            if (phoneNumber == null) {
                // Nothing to process without a number
            } else if (HandoverUtil.isHandoverTriggered() || NgnSipService.handoverCallConnected) {
                // A dial while the handed-over call is up is left alone; one during a Wi-Fi call goes on below (add call).
                AppLog.debug("SmartChat:ProcessOutgoingCall", "Return from ProcessOutgoing Call WO doing anything");
            } else if (IxvoliaAppUtils.ussdPlacedOverCellular) {
                AppLog.debug("SmartChat:ProcessOutgoingCall",
                        "USSD code already placed over cellular and hence do not process");
                // The flag is one-shot: clearing it means only the dial that follows a cellular
                // USSD placement is skipped, and the next dial is processed normally.
                IxvoliaAppUtils.ussdPlacedOverCellular = false;
            } else if (NetworkUtils.isCellularCallActive(context)) {
                AppLog.debug("SmartChat:ProcessOutgoingCall",
                        "Call established via Cellular if a cellular call is already in progress (irrespective of registered or not");
            } else if (codecsBitmap == 0 || codecsBitmap == 1048576) {
                AppLog.debug("SmartChat:ProcessOutgoingCall", "");
                Toast.makeText(context, context.getString(R.string.no_codec_selected), Toast.LENGTH_LONG)
                        .show();
                endCellularCall(phoneNumber);
            } else {

                boolean isWifiCallingEnabled = FeaturesUtil.isWiFiCallingEnabled(context);

                // A single '*' or '#' anywhere sets this flag, but it only feeds the log line.
                // Later MMI routing depends on the parser built further down.
                boolean featureCodeDialed = phoneNumber.contains("*") || phoneNumber.contains("#");
                AppLog.debug("SmartChat:ProcessOutgoingCall", "featureCodeDialed : " + featureCodeDialed);
                // Reset on every dial so the flag describes only this number; the emergency branch
                // below sets it again.
                CallControl.emergencyCallDialed = false;

                // Rules may be null; every later use checks for that before calling into it.
                CarrierRules rules = AppLibRegistry.getCarrierRules();
                // An emergency number never reaches endCellularCall, so the platform dials it over
                // cellular. The number is stored in CallControl for other code to read.
                if ((rules != null) && rules.isEmergencyNumber(phoneNumber)) {
                    // WiFi call is rejected and will be placed over Cellular
                    // call
                    AppLog.info("SmartChat:ProcessOutgoingCall", "Dialed mumber is EmergencyNumber");
                    CallControl.emergencyCallDialed = true;
                    CallControl.emergencyNumber = phoneNumber;

                    AppLog.info("SmartChat:ProcessOutgoingCall", "EmergencyNumber : Place over Cellular");

                    // When interception is on, any pending intercept and its stored number are
                    // dropped, so this emergency dial is not treated as intercepted.
                    if (RegistrationRulesUtil.isCallInterceptEnabled()) {
                        RegistrationRulesUtil.interceptPending = false;
                        RegistrationRulesUtil.setInterceptedNumber((String) null);
                    }

                } else if (handleSpecialCode(context, phoneNumber)) {
                    // A consumed debug code has already been acted on, so the dial itself is
                    // cancelled and never reaches the network.
                    endCellularCall(phoneNumber);
                } else if (RegistrationRulesUtil.RegResFeatureTags.mmtel && SipService.registeredOverWlan
                        && phoneNumber != null && isWifiCallingEnabled) {
                    // This path needs the MMTEL feature tag, registration over WLAN and Wi-Fi
                    // calling enabled; if any is missing, control goes to the pre-registration
                    // branch further down.
                    AppLog.debug("SmartChat:ProcessOutgoingCall", "NgnAVSession.isConferenceCallRunning(): "
                            + NgnAVSession.isConferenceCallRunning());
                    // When no new call is allowed, the user gets a toast and the cellular dial is
                    // cancelled too, so neither path places the call.
                    if (!NgnAVSession.canStartNewCall()) { // Call is already in progress and
                        // cannot allow more
                        AppLog.info("SmartChat:ProcessOutgoingCall", "Can't allow more than 2 Call");
                        Toast.makeText(context, context.getString(R.string.toast_cannot_add_call),
                                Toast.LENGTH_LONG).show();
                        endCellularCall(phoneNumber);
                    } else {
                        // A pending MMS action takes priority; it runs instead of any call
                        // handling, and the dial is not cancelled on this branch.
                        if (SmartChatAppInterface.getInstance().isPendingMmsAction()) {

                            AppLog.info("SmartChat:ProcessOutgoingCall",
                                    "isRouteUSSDover cellular is true, so returning from here");

                            SmartChatAppInterface.getInstance().runPendingMmsAction();

                        } else if (CallControl.hasCallRingingSession()
                                || CallControl.isIncomingSession()
                                || CallControl.isInProgressSession()) {

                            // Another call that is ringing, incoming or in progress blocks the new
                            // one; this branch shows a toast and does not call endCellularCall.
                            AppLog.info("SmartChat:ProcessOutgoingCall",
                                    "Unable to place the call while another call is"
                                            + " ringing/incoming/inprogress state");

                            Toast.makeText(context, context.getString(R.string.toast_incorrect_state),
                                    Toast.LENGTH_LONG).show();

                        } else { // No Call in progress

                            // Parsed once and reused by both the dual-SIM and single-SIM paths. A
                            // non-null parser means the number parsed as an MMI code.
                            GsmMmiCodeParser mmiParser = GsmMmiCodeParser
                                    .newFromDialString(phoneNumber, AppContext.getContext(), false);
                            // Service numbers stay on cellular. With interception on, the number
                            // is stored for later handling; otherwise it is placed over cellular
                            // directly. This branch cancels nothing itself.
                            if (rules != null && rules.isServiceNumber(phoneNumber)) {
                                AppLog.info(
                                        "SmartChat:ProcessOutgoingCall",
                                        "The numbers dialed are emergency or local service numbers."
                                                + " Processing over cellular.");

                                if (RegistrationRulesUtil.isCallInterceptEnabled()) {
                                    RegistrationRulesUtil.setInterceptedNumber(phoneNumber);
                                } else {
                                    IxvoliaAppUtils.callOverCellular(phoneNumber, false);
                                }

                            } else if (TelephonyUtils.isDualSim()) {

                                AppLog.info("SmartChat:ProcessOutgoingCall", "DUAL SIM Flow");

                                // The manager is fetched here only to test whether the dial
                                // targets the second SIM; the placement calls below fetch it
                                // again.
                                DualSimManager deviceManager = DualSimManager.getInstance(context);

                                AppLog.debug("SmartChat:ProcessOutgoingCall",
                                        "CallRouteTimerFlag() : "
                                                + TelephonyUtils.getCallRouteTimerFlag());

                                // A second-SIM dial is rejected only when exactly one call is
                                // active. With any other count, this branch neither cancels nor
                                // places the call.
                                if (deviceManager.isSecondSimCall(intent)) {

                                    if (NgnAVSession.getActiveCallCount() == 1) {
                                        AppLog.debug("SmartChat:ProcessOutgoingCall",
                                                "Cannot place a call on SIM1 while there is a call on SIM0");
                                        Toast.makeText(context,
                                                context.getString(R.string.toast_sim2_reject),
                                                Toast.LENGTH_LONG).show();
                                        endCellularCall(phoneNumber);
                                    }

                                } else if (!TelephonyUtils.getCallRouteTimerFlag()) {

                                    // Reached only when the call-route timer flag is false. With
                                    // the flag set, the dual-SIM flow neither places nor cancels
                                    // the call, and no device info is uploaded.
                                    AppLog.debug("SmartChat:ProcessOutgoingCall",
                                            "Build.MANUFACTURER : " + Build.MANUFACTURER
                                                    + " Build.VERSION.SDK_INT : "
                                                    + Build.VERSION.SDK_INT);

                                    // The single-slot path is taken for one manufacturer on API 23
                                    // or later, or whenever either slot is not ready. Example:
                                    // slot 0 READY and slot 1 ABSENT gives true here, and the next
                                    // check picks slot 0. With both slots READY on another device,
                                    // the selection dialog is shown instead.
                                    if ((Build.MANUFACTURER.equalsIgnoreCase("Huawei")
                                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                            || TelephonyWrapper.getInstance(context)
                                                    .getSimState(0) != TelephonyManager.SIM_STATE_READY
                                            || TelephonyWrapper.getInstance(context)
                                                    .getSimState(1) != TelephonyManager.SIM_STATE_READY) {

                                        // Slot 0 is checked first, so on the manufacturer case
                                        // with both slots ready, slot 0 is used without asking.
                                        if (TelephonyWrapper.getInstance(context)
                                                .getSimState(0) == TelephonyManager.SIM_STATE_READY) {

                                            AppLog.debug("SmartChat:ProcessOutgoingCall",
                                                    "Only SIM Slot 0 is ready. "
                                                            + "Initiate call using SIM Slot 0");

                                            // MMI codes are handled before any Wi-Fi or cellular
                                            // placement in the slot-0 path.
                                            if (mmiParser != null) {
                                                if (CallControl.isActiveSession2()) {
                                                    // With a second session active, the MMI dial is
                                                    // cancelled and the method returns early, which also
                                                    // skips the device-info upload below.
                                                    endCellularCall(phoneNumber);
                                                    Toast.makeText(context,
                                                            R.string.toast_msg_during_wifi_call, Toast.LENGTH_SHORT)
                                                            .show();
                                                    return;
                                                }
                                                AppLog.debug("SmartChat:ProcessOutgoingCall",
                                                        "GsmMmiParser is NOT Null,Route MMI over IP or cellular ");
                                                // The code is routed by IxvoliaAppUtils, and then
                                                // the original cellular dial is cancelled so it is
                                                // not sent twice.
                                                IxvoliaAppUtils.routeMmiCode(context, phoneNumber, mmiParser);
                                                endCellularCall(phoneNumber);
                                            } else if (RegistrationRulesUtil.RegResFeatureTags.mmtel
                                                    && SipService.registeredOverWlan) {
                                                AppLog.debug("SmartChat:ProcessOutgoingCall",
                                                        "Device registered. Place call over Wi-Fi");

                                                // The Wi-Fi call is started first and the cellular
                                                // dial is cancelled after it.
                                                IxvoliaAppUtils.placeWifiCall(phoneNumber);
                                                endCellularCall(phoneNumber);
                                            } else {
                                                AppLog.debug("SmartChat:ProcessOutgoingCall",
                                                        "Device NOT registered. Place call over Cellular");
                                                // Not registered, so the call goes out on slot 0
                                                // through DualSimManager. The broadcast is not
                                                // cancelled on this branch.
                                                DualSimManager.getInstance(context).placeCall(context,
                                                        phoneNumber,
                                                        0);
                                            }

                                        } else if (TelephonyWrapper.getInstance(context)
                                                .getSimState(1) == TelephonyManager.SIM_STATE_READY) {

                                            AppLog.debug("SmartChat:ProcessOutgoingCall",
                                                    "Only SIM Slot 1 is ready. "
                                                            + "Initiate call using SIM Slot 1");

                                            // Only slot 1 is ready, so it is used. If neither slot
                                            // reports READY, neither inner branch runs.
                                            DualSimManager.getInstance(context).placeCall(context,
                                                    phoneNumber,
                                                    1);

                                        }

                                    } else {

                                        // Both SIMs are ready: let the user pick the slot
                                        AppLog.debug("SmartChat:ProcessOutgoingCall",
                                                "Both the SIMS are ready. Display SIM selection dialog");

                                        // The dialog receives the number, and the original dial is
                                        // cancelled right after, so the slot the user picks
                                        // decides where the call goes.
                                        showSimSelectionDialog(context, phoneNumber);

                                        endCellularCall(phoneNumber);
                                    }

                                    // While this config flag reads false, each dual-SIM dial that
                                    // gets here uploads a dump of the broadcast intent as a
                                    // failure event.
                                    if (!Engine.initPlugins().getConfig().getBoolean(
                                            "UPLOADED_DEVICEINFO_DSOC",
                                            NgnConfigKeys.uploadedDeviceInfoDsoc)) {

                                        String stringDump = IxvoliaAppUtils.dumpIntent(intent);
                                        AnalyticsUtil.uploadDeviceInfoEvent(FailureType.DUAL_SIM_OUTGOING_CALL_INTENT,
                                                stringDump);

                                    }
                                }

                            } else if (mmiParser != null) {

                                // Single-SIM MMI handling matches the slot-0 path: with a second
                                // session active the dial is cancelled with a toast, and otherwise
                                // the code is routed and then cancelled.
                                if (CallControl.isActiveSession2()) {
                                    endCellularCall(phoneNumber);
                                    Toast.makeText(context,
                                            R.string.toast_msg_during_wifi_call, Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    AppLog.debug("SmartChat:ProcessOutgoingCall",
                                            "GsmMmiParser is NOT Null,Route MMI over IP or cellular ");

                                    IxvoliaAppUtils.routeMmiCode(context, phoneNumber, mmiParser);
                                    endCellularCall(phoneNumber);
                                }

                            } else {

                                AppLog.info("SmartChat:ProcessOutgoingCall",
                                        "Process Outgoing call consumed."
                                                + " Initiate call via InCallUI");

                                // The cellular dial is cancelled first, and then the call is
                                // started as a Wi-Fi call through the app's own call UI.
                                endCellularCall(phoneNumber);

                                IxvoliaAppUtils.placeWifiCall(phoneNumber);
                            }
                        }
                    }
                } else if (!RegistrationRulesUtil.RegResFeatureTags.mmtel
                        && phoneNumber != null
                        && ServiceActivationUtil
                        .isServiceActive(AppContext.getContext())) {

                    // Used before MMTEL registration while the service is active. Only MMI codes
                    // get special handling here; any other number falls through and is dialed over
                    // cellular as usual.
                    AppLog.debug("SmartChat:ProcessOutgoingCall",
                            "App is not registered on Wifi: phoneNumber: "
                                    + phoneNumber);

                    // A fresh parser is built because the one above exists only inside the
                    // registered Wi-Fi branch.
                    if (GsmMmiCodeParser.newFromDialString(phoneNumber, AppContext.getContext(), false) != null) {
                        AppLog.debug(
                                "SmartChat:ProcessOutgoingCall",
                                "GsmMmiParser is NOT Null, MMI code is dialled."
                                        + "Start MMIRoveoutTimer and place call over cellular");

                        // Start MMIroveOut timer if MMI command is
                        // dialled during pre-Registration
                        long timerValue = Engine
                                .initPlugins().getConfig()
                                .getLong2(
                                        "configAcs_MMICOMMAND_ROVEOUT_TIME",
                                        NgnConfigKeys.mmiCommandRoveoutTime) * 1000;
                        // The configured value is multiplied by 1000 before the timer starts, so a
                        // setting of 30 gives 30000.
                        TimerHandler.getInstance()
                                .manageMmiRoveoutTimer(true, timerValue);
                        // The MMI code is placed over cellular explicitly; this branch does not
                        // cancel the broadcast.
                        IxvoliaAppUtils.callOverCellular(phoneNumber, false);

                        // The network type and roaming state are read once and passed to the
                        // analytics record.
                        int networkType = NetworkUtils.getActiveNetworkType();
                        boolean isAllowed = PhoneStateMonitor.getRoamingState();
                        // A USSD call event is opened with duration 0 and closed right away as
                        // NORMAL and mobile-originated, so each MMI dial here records one
                        // zero-length event.
                        long callEventId = AnalyticsUtil.onCallStarted(
                                EventType.USSD, isAllowed, networkType,
                                0);
                        try {
                            AnalyticsUtil.onCallEnd(
                                    callEventId,
                                    "NORMAL",
                                    0,
                                    0,
                                    AnalyticsUtil.CallDirection.MO, networkType);
                        } catch (RegistrationException e) {
                            // A RegistrationException is only printed. The call was already placed
                            // above, so nothing else changes.
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
    }

    /**
     * Returns true only when debug codes are enabled and the number equals one of the three
     * strings exactly. Any other text, including extra spaces, returns false, as does a missing
     * CarrierRules.
     */
    private boolean handleSpecialCode(Context context, String phoneNumber) {
        // Stays false unless one of the three codes matches, and becomes the return value the
        // caller uses to decide whether to cancel the dial.
        boolean temp = false;

        CarrierRules rules = AppLibRegistry.getCarrierRules();

        if (rules != null && rules.isDebugCodeEnabled()) {
            // The caller has already ruled out a null number, so equals is called directly on it.
            if (phoneNumber.equals("##7363**")) {

                // Sending the log email runs on its own thread, so onReceive returns without
                // waiting for it.
                Thread appLogThread = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        AppLogger.sendLogEmail(context, null, null);
                    }
                });

                appLogThread.start();

                temp = true;
            } else if (phoneNumber.equals("##564**")) {

                // The level is toggled first and read back afterwards. Only the debug and release
                // levels produce a toast; any other level changes silently.
                AppLog.toggleLevel();

                if (AppLog.getLevel() == AppLog.LEVEL_DEBUG) {
                    Toast.makeText(
                            context,
                            context.getString(R.string.toast_logLevelSet)
                                    + context.getString(R.string.log_level_debug),
                            Toast.LENGTH_SHORT)
                            .show();
                } else if (AppLog.getLevel() == AppLog.LEVEL_RELEASE) {
                    Toast.makeText(
                            context,
                            context.getString(R.string.toast_logLevelSet)
                                    + context.getString(R.string.log_level_release),
                            Toast.LENGTH_SHORT)
                            .show();
                }

                temp = true;

            } else if (phoneNumber.equals("##274**")) {

                // Reports only whether a remote test is running; nothing is changed.
                if (RemoteTestUtil.isRemoteTestInProgress()) {
                    Toast.makeText(context, context.getString(R.string.api_set), Toast.LENGTH_LONG)
                            .show();
                } else {
                    Toast.makeText(context, context.getString(R.string.api_not_set), Toast.LENGTH_LONG)
                            .show();
                }

                temp = true;
            }
        }

        return temp;
    }

    /**
     * explicitly launches SCTransparentActivity and passes a boolean to show
     * SIM SLOT Selection dialog in DUAL SIM devices
     */
    private void showSimSelectionDialog(Context context, String number) {
        AppLog.debug("SmartChat:ProcessOutgoingCall",
                "start showSIMSelectionDialog : phoneNumber : " + number);
        // The activity is started explicitly with a boolean and the number as extras, so it opens
        // in SIM-selection mode for this number.
        Intent i = new Intent(context, SCTransparentActivity.class);
        i.putExtra("simSelection", true);
        i.putExtra("contact_number", number);
        // A context that is not an Activity can only start an activity with
        // FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        AppLog.debug("SmartChat:ProcessOutgoingCall", "showSIMSelectionDialog exit");
    }

    /**
     * Ends the outgoing cellular call for {@code phoneNumber}, either by clearing
     * the result data or by ending it from a background thread that also removes
     * its call log entry.
     * @param phoneNumber number of the outgoing cellular call to end
     */
    private void endCellularCall(@NonNull String phoneNumber) {
        // A null or empty number makes the JUnit Assert throw AssertionFailedError, which stops
        // onReceive at this point.
        Assert.assertFalse("Illegal argument: phoneNumber cannot be empty", TextUtils.isEmpty(phoneNumber));
        // The device profile decides the method: clear the ordered broadcast's result or end the
        // live call afterwards.
        if (DeviceProfile.getInstance().isNotBuggyRelease()) {
            // A null result data tells the platform not to go on with the dialed call.
            setResultData(null);
        } else {
            // The thread runs after onReceive returns and works on the live call instead of the
            // broadcast.
            Thread t = new EndCellularCallThread(phoneNumber);
            t.start();
        }
    }

    /**
     * Ends a cellular call that has already started, then deletes its call log entry if that entry
     * matches this dial. It reaches the telephony calls it needs through reflection.
     */
    private static class EndCellularCallThread extends Thread {

        private String phoneNumber;
        /**
         * Kept as a field so the finally block can close it whichever way run exits.
         */
        private CallLogCursor cursor;

        /**
         * Same non-empty rule as endCellularCall, checked again because the number is later
         * compared with the call log entry.
         */
        public EndCellularCallThread(@NonNull String phoneNumber) {
            Assert.assertFalse("Illegal argument: phoneNumber cannot be empty", TextUtils.isEmpty(phoneNumber));
            this.phoneNumber = phoneNumber;
        }

        @SuppressWarnings("unused")
        private EndCellularCallThread() {
        }

        @Override
        public void run() {
            try {
                // Used only for the timing log below.
                long startTime = System.currentTimeMillis();
                sleep(50);
                // Counting starts at 50 to include the first sleep. The loop then polls every 10
                // ms until the state is non-zero or 2000 ms is reached, at most 195 more polls.
                int timeWaited = 50;
                TelephonyManager t = (TelephonyManager) SmartChatApplication.getContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // Looked up on the runtime class by reflection. A failed lookup lands in the
                // NoSuchMethodException catch, and the call is not ended.
                Method mtd = t.getClass().getDeclaredMethod("getCallState");
                mtd.setAccessible(true);
                Integer mCallState = (Integer) mtd.invoke(t);
                while (mCallState == 0 && timeWaited < 2000) {
                    // Wait up to 2 seconds for the call to leave the idle state
                    sleep(10);
                    timeWaited += 10;
                    mCallState = (Integer) mtd.invoke(t);
                }

                // Logs how long the call state took to leave idle, or about 2 seconds if it never
                // did.
                AppLog.debug(
                        "SmartChat:ProcessOutgoingCall",
                        "EndCellularCallThread:  Time for " +
                                "call state to transition to active = " +
                                Long.toString(System.currentTimeMillis() -
                                        startTime));

                // The hidden ITelephony object is reached through getITelephony, and endCall is
                // then found on that object's runtime class.
                Method iTelephonyMethod = t.getClass().getDeclaredMethod("getITelephony");
                iTelephonyMethod.setAccessible(true);
                Object iTelephony = iTelephonyMethod.invoke(t);
                Method endCallMethod = iTelephony.getClass().getDeclaredMethod("endCall");
                endCallMethod.setAccessible(true);
                // The Boolean result decides whether the call log cleanup runs.
                Boolean success = (Boolean) endCallMethod.invoke(iTelephony);

                if (success) {
                    AppLog.info("SmartChat:ProcessOutgoingCall", "Cellular call ended successfully");
                    // Waits 500 ms before reading the newest call log entry.
                    sleep(500);
                    // Exactly one row is expected; a null cursor or any other count logs an error
                    // and exits without deleting anything.
                    cursor = CallLogCursor.queryLatest(SmartChatApplication.getContext());
                    if (cursor == null) {
                        AppLog.error("SmartChat:ProcessOutgoingCall",
                                "EndCellularCallThread: CallLog query returned a null cursor.");
                        return;
                    }
                    cursor.moveToFirst();
                    if (cursor.getCount() != 1) {
                        AppLog.error("SmartChat:ProcessOutgoingCall",
                                "EndCellularCallThread: CallLog query returned unexpected number" +
                                        " of rows in the cursor." + " count=" + cursor.getCount());
                        cursor.close();
                        return;
                    }
                    // PhoneNumberUtils.compare matches numbers loosely, so formatting differences
                    // do not stop a match. An entry that fails any of the three tests is left in
                    // place.
                    if ((2 == cursor.getType()) &&
                            (PhoneNumberUtils.compare(phoneNumber, cursor.getNumber())) &&
                            (cursor.getDuration() == 0)) {
                        AppLog.info("SmartChat:ProcessOutgoingCall",
                                "EndCellularCallThread: found a match in call logs");
                        // Outgoing call to this number with zero duration: delete its entry
                        int id =
                                SmartChatApplication.getContext().getContentResolver()
                                        .delete(CallLog.Calls.CONTENT_URI, "_id=?",
                                                new String[] {
                                                        Long.toString(cursor.getId())
                                                });
                        // Closed before the result is checked, and the finally block skips an
                        // already-closed cursor.
                        cursor.close();
                        // delete returns the number of rows removed; with an _id match, 1 is the
                        // only success value.
                        if (id == 1) {
                            AppLog.info("SmartChat:ProcessOutgoingCall",
                                    "Cellular call CallLog entry deleted successfully");
                        } else {
                            AppLog.error("SmartChat:ProcessOutgoingCall",
                                    "Failed to delete Cellular call CallLog entry");
                        }
                    }
                } else {
                    // The call state is read again here so the log shows the state at the moment
                    // endCall failed.
                    AppLog.warn("SmartChat:ProcessOutgoingCall",
                            "Failed to end cellular Call. CallState = " + mtd.invoke(t));
                }
            } catch (NoSuchMethodException e) {
                // Each catch only logs. The thread ends without retrying, and the finally block
                // still closes the cursor.
                AppLog.logException("SmartChat:ProcessOutgoingCall", "Reflection error", e);
            } catch (InvocationTargetException e) {
                AppLog.logException("SmartChat:ProcessOutgoingCall", "Reflection error", e);
            } catch (IllegalAccessException e) {
                AppLog.logException("SmartChat:ProcessOutgoingCall", "Reflection error", e);
            } catch (InterruptedException e) {
                AppLog.logException("SmartChat:ProcessOutgoingCall", "EndCellularCallThread was interrupted", e);
            } catch (SecurityException e) {
                // Thrown when the app lacks call log permission, which happens during the query or
                // the delete.
                AppLog.logException("SmartChat:ProcessOutgoingCall", "Missing CallLog permission", e);
            } finally {
                // Covers exits through exceptions. Paths that already closed the cursor are
                // skipped by the isClosed check.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }
}
