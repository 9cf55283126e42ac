package com.selnevan.ello.ngn.sip;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.PhoneStateMonitor;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.EngineError;
import com.selnevan.ello.analytics.EngineException;
import com.selnevan.ello.analytics.RegistrationException;
import com.selnevan.ello.analytics.RegistrationModel;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.call.NgnSipSession;
import com.selnevan.ello.ngn.events.ToneInfo;
import com.selnevan.ello.ngn.store.NgnCredentials;
import com.selnevan.ello.ngn.util.NgnStringUtils;
import com.selnevan.ello.ngn.util.ObservableMap;
import com.selnevan.ello.provider.UriContract;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.SmsSender;
import java.util.Scanner;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;
import org.fenvavia.tinyWRAP.tsip_request_type_t;

/**
 * All state here is static, so the error counters and config pull windows are shared process-wide
 * across every SIP event.
 */
public class SipService implements NgnCredentials, tinyWRAPConstants {

    public static NgnSipSession sipSession;

    private static int error404Count = 0;
    private static int error403Count = 0;
    private static int error401Count = 0;
    private static int error4xx_6xxCount = 0;

    public static boolean elloCallAvailable = false;
    public static String activeRoute = null;
    public static boolean autoAnswerEnabled = true;

    private static long lastEventTime;
    private static int configPull401Count = 0;
    private static long configPull403StartTimeMillis;
    private static int configPull403Count = 0;
    private static int registrationRetryCount = 0;
    private static int analyticsRetryCount=0;

    /**
     * Expects text like "tone duration=500ms ... tone1 freq=440 ... atten=.../>". Frequency and
     * attenuation are searched only after the duration cut, and attenuation only after the
     * frequency cut when a frequency was found. durationStr is used below without a null check, so
     * the content must carry a duration.
     */
    public static ToneInfo parseToneInfo(String sipInfToneContentString) {
        AppLog.logWarning("SmartChat:NgnSipService", "parseCamelSetUpXML");

        int toneIndex = sipInfToneContentString.indexOf("tone duration=");

        String durationStr = null;
        ToneInfo toneInfo = new ToneInfo();

        if (toneIndex > 0) {
            sipInfToneContentString = sipInfToneContentString.substring(toneIndex + ("tone duration=").length());
            AppLog.logWarning("SmartChat:NgnSipService", "Sip info first substring: " + sipInfToneContentString);

            // Keeps text up to and including the first 's', so "500ms ..." gives "500ms" and "2s
            // ..." gives "2s".
            int durationIndex = sipInfToneContentString.indexOf("s");
            if (durationIndex > 0) {
                durationStr = sipInfToneContentString.substring(0, durationIndex + 1);
                AppLog.logWarning("SmartChat:NgnSipService", "Sip info duration: " + durationStr);
            }

            int freqIndex = sipInfToneContentString.indexOf("tone1 freq=");
            if (freqIndex > 0) {
                sipInfToneContentString = sipInfToneContentString.substring(freqIndex + ("tone1 freq=").length());
                toneInfo.frequency = (sipInfToneContentString.substring(0, sipInfToneContentString.indexOf(" ")));
                AppLog.logWarning("SmartChat:NgnSipService", "Sip info frequency: " + toneInfo.frequency);
            }

            int attenIndex = sipInfToneContentString.indexOf("atten=");
            int fwdslash = sipInfToneContentString.indexOf("/>");
            if (attenIndex > 0 && fwdslash > 0) {
                toneInfo.attenuation = (sipInfToneContentString.substring(attenIndex + ("atten").length(), fwdslash));
                AppLog.logWarning("SmartChat:NgnSipService", "Sip info atten: " + toneInfo.attenuation);
            }
        }

        if (durationStr.contains("m"))
            toneInfo.inMilliseconds = true;
        else
            toneInfo.inMilliseconds = false;

        // Reads the first run of digits: "500ms" gives 500 with inMilliseconds true, and "2s"
        // gives 2 with inMilliseconds false.
        Scanner s = new Scanner(durationStr).useDelimiter("\\D+");
        toneInfo.duration = s.nextInt();

        AppLog.logWarning("SmartChat:NgnSipService", "Sip Info duration in integer format: " + toneInfo.duration);
        return toneInfo;
    }

    /**
     * Returns true for null, the self SMS label, or a config push text. Only the config push case
     * has a side effect: it notifies ConfigPullManager.
     */
    private static boolean isReservedText(String number) {

        boolean isReserved = true;
        AppLog.logWarning("SmartChat:NgnSipService", "isReservedText = " + number);
        if (number == null) {
            AppLog.logDebug("SmartChat:NgnSipService", "Received null text. Do not process further.");
        } else if (number.equalsIgnoreCase(SmsSender.selfSmsLabel)) {
            AppLog.logDebug("SmartChat:NgnSipService", "CS Procedure SMS received over WI-FI");
        } else if (AppLibRegistry.getAppInstance().isConfigPushText(number)) {
            AppLog.logDebug("SmartChat:NgnSipService", "Received carrier specific configPush text " + number);
            ConfigPullManager.getInstance().onConfigPushSmsReceived();
        } else {
            isReserved = false;
        }
        return isReserved;
    }

    private static void processErrorCodes(int code, tsip_request_type_t methodName, String contentType, SipMessage message) {
        AppLog.logWarning("SmartChat:NgnSipService", "ProcessErrcodes Code = ; MethodName = " + code + methodName);
        AppLog.logWarning("SmartChat:NgnSipService", "ProcessErrcodes: g404_Count = " + error404Count);
        AppLog.logWarning("SmartChat:NgnSipService", "ProcessErrcodes: g401_Count = " + error401Count);
        AppLog.logWarning("SmartChat:NgnSipService", "ProcessErrcodes: g403_Count = " + error403Count);
        AppLog.logWarning("SmartChat:NgnSipService", "ProcessErrcodes: g4xx_6xxCount = " + error4xx_6xxCount);

        boolean isCallAvailable =  SipService.elloCallAvailable;
        // While a call is available, any non-200 answer to REGISTER or SUBSCRIBE returns here. The
        // counters stay as they are and no analytics event is sent.
        if (isCallAvailable && ((code != 200)) && ((methodName == tsip_request_type_t.tsip_REGISTER) || (methodName == tsip_request_type_t.tsip_SUBSCRIBE))) {
            AppLog.logDebug("SmartChat:NgnSipService", "ProcessErrcodes: Non 2xx for periodic  REGISTER or SUBSCRIBE");
            return;
        }

        // Both limits are read from app config on every call, so a config change applies to the
        // next error.
        int time_min_window_for_logic = AppLibRegistry.getAppInstance().getConfigPullWindowMinutes();
        int max_config_pull_count = AppLibRegistry.getAppInstance().getMaxConfigPullCount();

        if (code >= 400 && code < 700 && methodName == tsip_request_type_t.tsip_REGISTER) {
            // Each error code only acts after repeated failures in a row
            if (code == 404) {
                // Acts on every third 404: the counter goes 0→1→2, and the third hit resets it and
                // pulls. Each code has its own counter, so a 401 does not touch the 404 count.
                if (error404Count >= 2) {
                    error404Count = 0;
                    triggerConfigPull(code);
                } else {
                    ++error404Count;
                }
            } else if (code == 401) {
                if (error401Count >= 2) {
                    error401Count = 0;
                    // The window opens only at the first pull of a run. It is measured from that
                    // pull, not from the latest error, and this 401 window start is kept in
                    // lastEventTime.
                    if (configPull401Count == 0) {
                        AppLog.logWarning("SmartChat:NgnSipService", "Initialising startTime ConfigPull for 401");
                        lastEventTime = System.currentTimeMillis();
                    }

                    float elapsedTimeMin = elapsedMinutes(lastEventTime);
                    AppLog.logWarning("SmartChat:NgnSipService", "configPull_401_Cnt: " + configPull401Count + " elapsedTimeMin: " + elapsedTimeMin);

                    // With a max count of 3 inside the window, four pulls go out. The fifth
                    // qualifying burst then finds the count at 4 (> 3) and terminates the app.
                    if (configPull401Count > max_config_pull_count && elapsedTimeMin <= time_min_window_for_logic) {
                        AppLog.logWarning("SmartChat:NgnSipService", "ConfigPull triggered 4 times in an hour for 401 error.Terminate App and restart");
                        terminateApp();
                    } else if (elapsedTimeMin > time_min_window_for_logic) {
                        AppLog.logWarning("SmartChat:NgnSipService", "Resetting the configPull_401_Cnt since elapsed time is more than 90 minutes");
                        configPull401Count = 0;
                    } else {
                        AppLog.logWarning("SmartChat:NgnSipService", "Trigger Config pull due to register 401 error");
                        ++configPull401Count;
                        triggerConfigPull(code);
                    }
                } else {
                    ++error401Count;
                }
            } else if (code == 403) {
                if (error403Count >= 2) {
                    error403Count = 0;
                    // Same window logic as 401, with its own start time and count, so 401 and 403
                    // runs never share a window.
                    if (configPull403Count == 0) {
                        AppLog.logWarning("SmartChat:NgnSipService", "Initialising startTime ConfigPull for 403");
                        configPull403StartTimeMillis = System.currentTimeMillis();
                    }

                    float elapsedTimeMin = elapsedMinutes(configPull403StartTimeMillis);
                    AppLog.logWarning("SmartChat:NgnSipService", "configPull_403_Cnt: " + configPull403Count + " elapsedTimeMin: " + elapsedTimeMin);

                    if (configPull403Count > max_config_pull_count && elapsedTimeMin <= time_min_window_for_logic) {
                        AppLog.logWarning("SmartChat:NgnSipService", "ConfigPull triggered 4 times in an hour for 403 error.Terminate App and restart");
                        terminateApp();
                    } else if (elapsedTimeMin > time_min_window_for_logic) {
                        AppLog.logWarning("SmartChat:NgnSipService", "Resetting the configPull_403_Cnt since elapsed time is more than 90 minutes");
                        configPull403Count = 0;
                    } else {
                        AppLog.logWarning("SmartChat:NgnSipService", "Trigger Config pull due to register 403 error");
                        ++configPull403Count;
                        triggerConfigPull(code);
                    }
                } else {
                    ++error403Count;
                }
            } else if (code == 423) {
                //Do Nothing
            } else {
                // Other REGISTER errors act on every fourth hit (counter 0..3). They use
                // triggerOtherConfigPull rather than the activation version path.
                if (error4xx_6xxCount >= 3) {
                    error4xx_6xxCount = 0;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ConfigPullManager.getInstance().triggerOtherConfigPull();
                        }
                    }).start();

                } else {
                    ++error4xx_6xxCount;
                }
            }
            // Reported for every REGISTER error from 400 to 699, including 423 and the hits that
            // only bump a counter.
            try {
                AnalyticsUtil.onRegistrationFailed(RegistrationModel.RegistrationStatus.FAILURE, PhoneStateMonitor.getRoamingState(), PhoneStateMonitor.getCellularRssi(), NetworkService.getActiveNetworkType(), "REG_FAIL_" + Integer.toString(code));
            } catch (EngineException e) {
                AppLog.logVerbose("SmartChat:NgnSipService", "onRegistrationFailed exception" + e);
            }
        } else if (code == 504 && (methodName != tsip_request_type_t.tsip_REGISTER) && (methodName != tsip_request_type_t.tsip_SUBSCRIBE) && !NgnStringUtils.isEmpty(contentType)) {
            if (NgnStringUtils.equalsOptionalCase(contentType, "application/3gpp-ims+xml", true)) {
                if (message != null) {
                    final byte[] sipContent = message.getSipContent();
                    if (sipContent != null) {
                        // Decodes with the platform default charset.
                        final String content = new String(sipContent);
                        if (!NgnStringUtils.isEmpty(content)) {
                            if (isAlternativeServiceRestoration(content)) {
                                // Restoration runs on its own thread so the SIP callback returns
                                // at once.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Engine.initPlugins().getSipManager().restoreService();
                                    }
                                }).start();
                            }
                        }
                    }
                }
            }
        }
    }

    public static void handleSpecialErrorCode(int code)
    {
        // Codes 963 and 964 share one counter, and every third hit of either triggers a pull.
        if((code == 963) || (code == 964))
        {
            registrationRetryCount++;

            if(registrationRetryCount >= 3)
            {
                triggerConfigPull(code);
                registrationRetryCount = 0;
            }
        }
    }

    public static void insertRegisteredUri(String registeredSipUri,long refresh_Interval)
    {
        AppLog.logWarning("SmartChat:NgnSipService","insertRegistredCurrentUriToSCDB : uri : "+registeredSipUri);
        ContentValues values = new ContentValues();
        values.put("sip_uri",registeredSipUri);
        values.put("expiry_time",refresh_Interval);
        AppContext.getContext().getContentResolver().insert(UriContract.RegCache.contentUri, values);
    }


    public static void updateRegisteredUri(String registeredSipUri,long refresh_Interval)
    {
        AppLog.logWarning("SmartChat:NgnSipService","updateRegistredCurrentUriToSCDB : uri : "+registeredSipUri);
        ContentValues values = new ContentValues();
        values.put("expiry_time",refresh_Interval);
        // Changes only the expiry of rows that match the URI. An unknown URI updates 0 rows, and
        // no row is inserted.
        int count = AppContext.getContext().getContentResolver().update(UriContract.RegCache.contentUri, values, "sip_uri = ?",new String[]{registeredSipUri});
        AppLog.logWarning("SmartChat:NgnSipService","Updated into  DB is:" + count);
    }

    private static void deleteRegisteredUri(String registeredSipUri)
    {
        AppLog.logWarning("SmartChat:NgnSipService","deleteRegistredCurrentUrifromSC_DB : uri : "+registeredSipUri);
        int count =AppContext.getContext().getContentResolver().delete(UriContract.RegCache.contentUri, "sip_uri = ?", new String[]{registeredSipUri});
        AppLog.logWarning("SmartChat:NgnSipService","Sip Uri removed from the cache "+registeredSipUri+count);
    }

    /**
     * Each call starts its own thread so the SIP callback is not blocked. Repeated calls are not
     * merged.
     */
    private static void triggerConfigPull(final int errorCase) {
        AppLog.logWarning("SmartChat:NgnSipService", "Enter triggerConfigPullForErrorCase");

        new Thread(new Runnable() {
            @Override
            public void run() {
                ConfigPullManager.getInstance().handleActivationVersionError(errorCase);
            }
        }).start();
    }

    private static float elapsedMinutes(long startTime) {
        long endTime = System.currentTimeMillis();
        long elapsedTime = endTime - startTime;
        // Float division keeps fractions: 90,000 ms gives 1.5 minutes.
        float elapsedTimeMin = (float) elapsedTime / (60 * 1000);
        AppLog.logWarning("SmartChat:NgnSipService", "elapsedTimeMin: " + elapsedTimeMin);

        return elapsedTimeMin;
    }

    /**
     * The analytics event goes out before exit. Any exception from it is swallowed so the exit
     * still happens.
     */
    private static void terminateApp() {
        String terminateAppStatusFlag = "Y";
        try
        {
            AppLog.logWarning("SmartChat:NgnSipService", "Sending Analytics event for App terminated due to multiple Config Pull");
            AnalyticsUtil.onTerminateApp(terminateAppStatusFlag, EngineError.EngineErrorType.TOO_MANY_REG_FAILURES);
        }
        catch(Exception e)
        {
            AppLog.logVerbose("SmartChat:NgnSipService", "Exception in sending Analytics event for TerminateApp: " + e);
        }

        AppLibRegistry.AttachmentStreamReader.exitApp(AppContext.getContext(), true);

        // Clears both 401 and 403 windows so the next run starts from zero.
        lastEventTime = 0;
        configPull401Count = 0;
        configPull403StartTimeMillis = 0;
        configPull403Count = 0;
    }

    public static int getPendingCount() {
        return analyticsRetryCount;
    }

    private static void updateConferenceCall(String leftParticipant, int currentparticipantCount,int conferenceType,int convCallId)
    {
        AppLog.logWarning("SmartChat:NgnSipService", "updateConferenceCall>> numberRemovedFromConference: " + leftParticipant + " currentparticipant: "+currentparticipantCount);

        // The analytics event is sent before the participant is removed. Both steps are skipped
        // when no conference session exists.
        if(NgnAVSession.getConferenceSession()!= null)
        {
            AppLog.logWarning("SmartChat:NgnSipService", "NgnAVSession.getConferenceSession().getId(): "+NgnAVSession.getConferenceSession().getId());
            try
            {
                AnalyticsUtil.onConfCallRemoved("NORMAL",leftParticipant,conferenceType,convCallId,1);
            }
            catch(RegistrationException e)
            {
                AppLog.logDebug("SmartChat:NgnSipService","onConfCallRemoved Analytics Exception");
                e.printStackTrace();
            }

            AppLibRegistry.AttachmentStreamReader.removeConferenceParticipant(NgnAVSession.getConferenceSession().getId(), leftParticipant);
            if (AppLog.isDebugBuild()) {
                showConferenceToast(leftParticipant, false /*isJoinConf*/);
            }
        }
        else
        {
            AppLog.logTrace("SmartChat:NgnSipService", "can't update conference since NgnAVSession.getConferenceSession() is NULL");
        }
    }

    private static void showConferenceToast(final String number, final boolean joined) {
        AppLog.logWarning("SmartChat:NgnSipService", "showToastForConferenceParticipant: number: " + number + " isJoinConf: " + joined);
        // Toasts are shown only when the log level is at least debug, on top of the debug-build
        // check at the caller.
        if (AppLog.getLogLevel() < AppLog.debugLevel) {
            AppLog.logDebug("SmartChat:NgnSipService", "showToastForConferenceParticipant return");
            return;
        }

        // Toast must be shown from a Looper thread, so it is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (joined) {
                    Toast.makeText(AppContext.getContext(), number + " has joined the conference", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AppContext.getContext(), number + " has exited the conference", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static class AlarmHandler {

        private static final ObservableMap<Integer, String> phraseCache = new ObservableMap<Integer, String>(true);

        private static boolean dialogFlag = false;

        private final SipService service;

        private AlarmHandler(SipService sipService) {
            service = sipService;
        }

    }
}
