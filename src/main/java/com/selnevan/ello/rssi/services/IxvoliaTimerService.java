/*
 * Runs an Android service that keeps one background handler thread, drives a set of message-based
 * one-shot and repeating timers on it, and reports each expiry, and each Wi-Fi signal reading, to
 * a Messenger supplied by the caller. A start intent carrying ACTION_START_SERVICE stores that
 * Messenger and calls startWifiMonitor. That method starts the thread and the TimerHandler, finds
 * the platform Wi-Fi messenger by reflection, connects a WifiAsyncChannel to it, and hands a
 * Messenger for the handler back to the caller. It then blocks until the channel reports its
 * connection result. The caller drives every timer by sending enable, start and update codes to
 * that handler; expiries go out through sendTimerEvent. Static fields (refCount, asyncChannel,
 * channelLatch, monitorThread) are guarded by one lock and shared across service instances, and a
 * screen-state receiver re-enters the service through onStartCommand.
 */
package com.selnevan.ello.rssi.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.rssi.channel.WifiAsyncChannel;
import com.selnevan.ello.rssi.reflect.ReflectException;
import com.selnevan.ello.rssi.reflect.Reflector;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.FeaturesUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * A started and bound service whose timer state lives in instance fields that only
 * TimerHandler.handleMessage reads and writes, so all timer logic runs on the monitor thread.
 * Binding returns an empty binder; the real interface is the Messenger exchange set up in
 * startWifiMonitor.
 */
public class IxvoliaTimerService extends Service {

    /**
     * Only an intent with exactly this action makes onStartCommand store the caller's Messenger
     * and start the monitor, and only while asyncChannel is null.
     */
    public static final String ACTION_START_SERVICE
            = IxvoliaTimerService.class.getCanonicalName() + ".ACTION_START_SERVICE";

    /**
     * Static monitor shared by every instance; it serialises the refCount bookkeeping in
     * startWifiMonitor, onDestroy and finalize, and the channel disconnect that follows when the
     * count drops to zero.
     */
    private static final Object lock = new Object();

    private WifiManager wifiManager = null;

    /**
     * Set by every constructor call, so it points at the most recently constructed instance.
     * getPowerManager and startWifiMonitor read it and so require that a service object exist
     * first.
     */
    public static Context context;

    /**
     * Filled lazily by getPowerManager on first use and cached from then on.
     */
    public static PowerManager powerManager;

    /**
     * Wi-Fi service Messenger obtained by reflection on API 17 and above; it is the connect target
     * of the async channel on those levels.
     */
    private Messenger wifiServiceMessenger = null;
    /**
     * Returned from onBind; LocalBinder declares no members, so a bound client gets no methods
     * through it.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Registered in onCreate and unregistered and nulled in onDestroy; the null check there keeps
     * a second unregister from happening.
     */
    private BroadcastReceiver screenReceiver = null;

    /**
     * Static last-known screen state, set once in onCreate and then updated by ScreenStateReceiver
     * before it restarts the service with the value as an extra.
     */
    private static boolean screenOn = false;

    /**
     * Static formatter and Date that sendTimerEvent mutates in place; sendTimerEvent is called
     * only from handleMessage, so both are touched on the monitor thread.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    private static Date date = new Date();

    /**
     * Public static slot that onStartCommand sets to null each time it starts the monitor; nothing
     * shown here acquires it.
     */
    public static PowerManager.WakeLock wakeLock = null;

    /**
     * Message codes for the packet-count RSSI request and its two replies; they stay 0 until
     * initWifiMessengers reads them by reflection from the WifiManager class on API 17 and above.
     */
    private static int rssiPktCntFetch;
    private static int rssiPktCntFetchSucceeded;
    private static int rssiPktCntFetchFailed;

    /**
     * Codes for the API 16 RSSI request and replies; these start values are replaced only when
     * initWifiMessengers reads the matching static fields on API 16.
     */
    private static int rssiFetch = 135191;
    private static int rssiFetchSucceeded = 135192;
    private static int rssiFetchFailed = 135193;

    /**
     * Public static flag shared by the keep-alive tick (36) and the default-messaging check tick
     * (95). A tick sets it to 1, and a later tick that finds it above 0 raises its expiry event;
     * enabling keep alive resets it to 0.
     */
    public static int keepAliveCounter = 0;

    /**
     * Cached lazily by getDisplayManager.
     */
    private DisplayManager displayManager;

    /**
     * Holds the latest rssi, txGood and txBad values, copied by reflection from an
     * RssiPacketCountInfo object delivered in a channel reply.
     */
    private class PacketCountInfo {
        public int rssi;
        public int txGood;
        public int txBad;

        /**
         * Cached on first lookup so the reflective class search runs once per PacketCountInfo
         * object.
         */
        private Class<?> packetInfoClass;

        /**
         * Looks up the class name through Reflector on first call and returns the cached Class
         * afterwards.
         */
        private Class<?> getPacketInfoClass() {
            if (packetInfoClass == null) {
                packetInfoClass = Reflector.findClass("android.net.wifi.RssiPacketCountInfo");
            }
            return packetInfoClass;
        }

        /**
         * Passing null, as startWifiMonitor does, gives an object with all three counts at 0.
         */
        public PacketCountInfo(final Object src) {
            update(src);
        }

        /**
         * A null source zeroes all three values, which is how the handler marks a failed or
         * unavailable reading. Otherwise the three int fields rssi, txgood and txbad are read from
         * the source by reflection.
         */
        public void update(final Object src) {
            if (src == null) {
                // Chained assignment: txGood is set to 0, then txBad, then rssi.
                rssi  = txBad = txGood = 0;
            } else {
                rssi  = Integer.valueOf(Reflector.getIntField(getPacketInfoClass(), src, "rssi"));
                txGood =  Integer.valueOf(Reflector.getIntField(getPacketInfoClass(), src, "txgood"));
                txBad = Integer.valueOf(Reflector.getIntField(getPacketInfoClass(), src, "txbad"));
            }
        }
    }

    /**
     * Created in startWifiMonitor before the handler exists; polling ticks and fetch replies
     * dereference it, so they depend on startWifiMonitor having run.
     */
    private PacketCountInfo packetInfo;

    /**
     * Thread whose Looper runs TimerHandler; the channel-disconnected case quits that Looper,
     * which stops every timer on it.
     */
    private static HandlerThread monitorThread;

    /**
     * Counts startWifiMonitor calls; each onDestroy, or finalize when onDestroy did not run, takes
     * one back, and the channel is disconnected when it reaches 0.
     */
    private static int refCount;

    /**
     * Set by onDestroy so that finalize on the same object does not decrement refCount a second
     * time.
     */
    private boolean refReleased = false;

    /**
     * Static channel to the Wi-Fi messenger. It is null before setup, after a failed half-connect
     * and after a disconnect, and onStartCommand checks for null before it starts the monitor.
     */
    private static WifiAsyncChannel asyncChannel;

    /**
     * Created with count 1 just before connecting; the half-connected case counts it down, success
     * or failure, which releases the wait in startWifiMonitor.
     */
    private static CountDownLatch channelLatch;
    /**
     * Handler on monitorThread; the caller reaches it through the Messenger wrapped around it in
     * startWifiMonitor.
     */
    private TimerHandler timerHandler;
    /**
     * API 16 messenger, obtained by reflection and used as the channel target on that level only.
     */
    private Messenger wifiStateMachineMessenger;

    /**
     * Destination of every sendTimerEvent message and of the handler Messenger sent during setup.
     * When it is null, events are built but silently dropped.
     */
    private Messenger mainActivityMessenger;

    /**
     * Publishes this instance through the static context field that the static helpers use.
     */
    public IxvoliaTimerService() {
        context = this;
    }

    /**
     * Returns the member-less LocalBinder; timer control goes through Messengers instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        AppLog.logWarning("SmartChat:IxvoliaTimerService", "onBind()");
        return binder;
    }

    /**
     * Lazily fetches and caches the DisplayManager system service.
     */
    private DisplayManager getDisplayManager()
    {
        if (displayManager == null)
            displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            return displayManager;
    }

    /**
     * Static, so it resolves through the static context; it throws if no instance has been
     * constructed yet.
     */
    public static PowerManager getPowerManager() {
        if (powerManager == null)
            powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        return powerManager;
    }

    /**
     * Reports the screen as on if any display is in a state other than STATE_OFF. For example, one
     * display off and one dozing gives true, because only STATE_OFF counts as off.
     */
    @SuppressWarnings("deprecation")
    public boolean isScreenOn() {
        boolean on = false;

        // Display.getState exists from API 20; earlier levels fall back to the deprecated
        // PowerManager.isScreenOn.
        if (Build.VERSION.SDK_INT >= 20) {
            // From API level 20 use Display.getState()
            Display[] displays = getDisplayManager().getDisplays();
            // No early exit: the loop only ever sets on to true, so one non-off display is enough.
            for (Display display : displays) {
                if (display.getState() != Display.STATE_OFF) {
                    on = true;
                }
            }
        } else {
            // Before API level 20 use PowerManager.isScreenOn()
            on = getPowerManager().isScreenOn();
        }
        return on;
    }

    /**
     * One filter matching both screen-on and screen-off broadcasts, so a single receiver tracks
     * both transitions.
     */
    public IntentFilter createScreenFilter() {
        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        return theFilter;
    }

    /**
     * Registers the screen receiver and then records the current state, so screenOn is correct
     * even before the first broadcast arrives.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        AppLog.logWarning("SmartChat:IxvoliaTimerService", "onCreate()");

        screenReceiver = new ScreenStateReceiver();
        registerReceiver(screenReceiver, createScreenFilter());
        //On startup, set the screen state correctly.
        screenOn = isScreenOn();
        AppLog.logWarning("SmartChat:IxvoliaTimerService", "mScreenOn " + screenOn);
    }

    /**
     * Deliberately empty binder type; nothing can be called through it.
     */
    public class LocalBinder extends Binder
    {

    }

    /**
     * Fixed 10 000 ms.
     */
    public static long getDefaultInterval() {
        return 10 * 1000;
    }

    /**
     * Polling on/off flag; only case 32 changes it.
     */
    private boolean ipcPollingOn = false;
    /**
     * Delay between polling ticks, 3 000 ms until case 34 replaces it while polling is on.
     */
    private long ipcPollInterval = 3 * 1000;
    private boolean ipcKeepAliveOn = false;
    /**
     * Keep-alive tick delay; case 35 overwrites it from obj and case 37 from arg1.
     */
    private long ipcKeepAliveInterval = 120 * 1000;
    /**
     * Pong-missed delay, changed only by case 38; 0 means cancel.
     */
    private long ipcKeepAlivePongInterval = 120 * 1000;
    private boolean ipcHysteresisOn = false;
    /**
     * Case 41 sets this back to 15 000 ms on every start, so no message can change the effective
     * hysteresis delay.
     */
    private long hysteresisInterval = 15 * 1000;

    private boolean ipcRegRetryOn = false;
    /**
     * Backoff base. Case 44 doubles it before every schedule, so the first retry fires after 10
     * 000 ms, not 5 000.
     */
    private long regRetryInterval = 5 * 1000;

    private boolean ipcRegRefreshOn = false;
    /**
     * Register refresh delay, set from obj by case 47 and from arg1 by case 50.
     */
    private long regRefreshInterval = 300 * 1000;

    /**
     * One flag shared by the MMI, MMS and SMS SOC timers (cases 52 to 60); disabling any one of
     * them turns it off for all three.
     */
    private boolean ipcSocTimerOn = false;
    private long mmiRoveoutInterval = 60 * 1000;

    private long mmsDownloadInterval = 100 * 1000;

    private long smsSocInterval = 100 * 1000;

    /**
     * Absolute deadline of the running SOC timer on the SystemClock.elapsedRealtime clock; the
     * start cases use it to compute how much time remains.
     */
    private long socTriggerTime = 0;

    private boolean rpAckOn = false;
    /**
     * Stays 0 until case 61 sets it; with 0 the start case 62 schedules nothing.
     */
    private long rpAckInterval = 0;

    private boolean subscribeOn = false;
    private long subscribeInterval = 0;

    private boolean stackStopOn = false;
    private long stackStopInterval = 0;

    private boolean ipsecDpdOn = false;
    private long ipsecDpdInterval = 0;

    private boolean qosTimeoutOn = false;
    private long qosTimeoutInterval = 0;

    private boolean cwOn = false;
    private long cwInterval = 0;

    /**
     * True from a SOC start until that SOC expiry or a disable; it selects the remaining-time
     * comparison in cases 53, 56 and 59.
     */
    private boolean socTimerStarted = false;

    private boolean engineLaunchOn = false;
    private long engineLaunchInterval = 0;

    private boolean analyticsOn = false;
    private long analyticsInterval = 0;

    private boolean activationOn = false;
    private long activationInterval = 0;

    private boolean appRestartOn = false;
    private long appRestartInterval = 0;

    private boolean newDayOn = false;
    private long newDayInterval = 0;

    private boolean defMsgPollingOn = false;
    /**
     * Fixed 10 s period for case 95; no handler case changes it.
     */
    private long defMsgPollInterval = 10 * 1000;
    
    /**
     * Most timers follow one protocol. An enable code carries arg1 1 (on) or 0 (off) and a Number
     * interval in obj. Only the off-to-on transition queues the start code at once. The start code
     * schedules a delayed expiry code. The expiry code clears the flag and calls sendTimerEvent,
     * so the timer is one-shot until it is enabled again.
     */
    private class TimerHandler extends Handler {
        /**
         * Set only by the half-connected and disconnected cases; tick cases require it before they
         * use the channel.
         */
        private boolean channelConnected = false;

        public TimerHandler(final Looper looper) {
            super(looper);
        }

        /**
         * Runs on monitorThread. Codes below 69632 come from the caller through the Messenger,
         * 69632 to 69636 come from the async channel, and the reflected fetch reply codes are
         * handled in default.
         */
        @Override
        public void handleMessage(final Message msg) {
            AppLog.logDebug("SmartChat:IxvoliaTimerService", "handleMessage() what=" + msg.what);
            switch (msg.what) {
            // Accepted and ignored.
            case 1:
                break;

            // Queuing a tick only on the off-to-on transition keeps repeated enables from starting
            // a second, parallel tick chain.
            case 32: // enable polling
                if ((msg.arg1 == 1) && (!ipcPollingOn))
                    sendEmptyMessage(33);
                ipcPollingOn = (msg.arg1 == 1) ? true : false;
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_POLLING received mIpcPollingOn = " + ipcPollingOn);
                break;

            // The pending tick is not removed, so the new period applies from the next reschedule.
            case 34: // update polling period
                if (ipcPollingOn) {
                    ipcPollInterval = msg.arg1;
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_UPDATE_POLLING_PERIOD received mIpcPollInterval = " + ipcPollInterval);
                }
                break;

            // The tick reschedules itself first, so the chain keeps running while the channel is
            // down. Each tick sends one RSSI request suited to the API level, and the reply comes
            // back to the default case.
            case 33: // polling tick
                if (ipcPollingOn)
                    sendEmptyMessageDelayed(33, ipcPollInterval);

                if (ipcPollingOn && channelConnected && (asyncChannel != null)) {
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                        asyncChannel.sendMessage(rssiFetch);
                    } else if (Build.VERSION.SDK_INT >= 17) {
                        asyncChannel.sendMessage(rssiPktCntFetch);
                    }
                } else {
                    // No usable channel: zero the stored counts so no stale reading remains.
                    packetInfo.update(null);
                }
                break;

            // obj must be a non-null Number, since it is unboxed below even when disabling. An
            // off-to-on transition queues an immediate tick and clears the counter, so the first
            // tick only arms it.
            case 35: // enable keep alive
                if ((msg.arg1 == 1) && (!ipcKeepAliveOn)) {
                    sendEmptyMessage(36);
                    // Reset the keep alive counter
                    keepAliveCounter = 0;
                }

                ipcKeepAliveOn = (msg.arg1 == 1) ? true : false;
                ipcKeepAliveInterval = ((Number) msg.obj).longValue();

                // Disabling drops both the pending tick and any pending pong-missed check.
                if (!ipcKeepAliveOn) {
                    removeMessages(36);
                    removeMessages(39);
                }
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_KEEP_ALIVE  case mIpcKeepALiveOn , mIpcKeepAliveInterval" +
                        ipcKeepAliveOn + ipcKeepAliveInterval);
                break;

            // Trace with a connected channel: enable at t=0 makes this tick set the counter to 1.
            // At t=120 000 the next tick finds 1 and raises MSG_KEEP_ALIVE_EXPIRED, unless other
            // code has set the public counter back to 0 in between.
            case 36: // keep alive tick
                if (ipcKeepAliveOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_KEEP_ALIVE -mIpcKeepAliveInterval = " + ipcKeepAliveInterval);
                    sendEmptyMessageDelayed(36, ipcKeepAliveInterval);
                }

                // Without a connected channel the tick still reschedules but neither checks nor
                // arms the counter.
                if (ipcKeepAliveOn && channelConnected && (asyncChannel != null)) {
                    if (keepAliveCounter > 0){
                        AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_KEEP_ALIVE case");
                        sendTimerEvent("MSG_KEEP_ALIVE_EXPIRED");
                    }
                    keepAliveCounter = 1;
                }
                break;

            // arg1 becomes the new period and the pending tick is replaced. A period of 0 leaves
            // no tick queued, and the chain stays stopped until a later update with a nonzero
            // value.
            case 37: // update keep alive period
                //Reset the timer to the new interval
                if (ipcKeepAliveOn) {
                    ipcKeepAliveInterval = msg.arg1;
                    removeMessages(36);
                    if (ipcKeepAliveInterval != 0) {
                        AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_UPDATE_POLLING_PERIOD sendEmptyMessageDelayed(MSG_KEEP_ALIVE)");
                        sendEmptyMessageDelayed(36, ipcKeepAliveInterval);
                    }
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_UPDATE_KEEP_ALIVE_PERIOD case mIpcKeepAliveInterval = " + ipcKeepAliveInterval);
                }
                break;

            // A nonzero arg1 queues a pong-missed check after that delay without removing one
            // already queued; 0 removes all pending checks.
            case 38: // update keep alive pong period
                if (ipcKeepAliveOn) {
                    ipcKeepAlivePongInterval = msg.arg1;
                    if (ipcKeepAlivePongInterval == 0) {
                        //Cancel the keep alive pong timer
                        removeMessages(39);
                    } else {
                        //Start the keep alive pong timer
                        AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_UPDATE_KEEP_ALIVE_PONG_PERIOD sendEmptyMessageDelayed");
                        sendEmptyMessageDelayed(39, ipcKeepAlivePongInterval);
                    }
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_UPDATE_KEEP_ALIVE_PONG_PERIOD case mIpcKeepAlivePongInterval = " + ipcKeepAlivePongInterval);
                }
                break;

            // One-shot: it reports the miss but neither reschedules nor clears ipcKeepAliveOn.
            case 39: // keep alive pong missed
                if (ipcKeepAliveOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_KEEP_ALIVE_PONG_RECVD ");
                    sendTimerEvent("MSG_KEEP_ALIVE_PONG_MISSED");
                }
                break;

            // Same pattern as polling: the start code is queued only when hysteresis goes from off
            // to on.
            case 40: // enable hysteresis
                if ((msg.arg1 == 1) && (!ipcHysteresisOn))
                    sendEmptyMessage(41);
                    ipcHysteresisOn = (msg.arg1 == 1) ? true : false;
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_HYSTERSIS received mIpcHystersisOn = " + ipcHysteresisOn);
                    break;

                    // Schedules the expiry at the fixed 15 000 ms that this case assigns.
                    case 41: // start hysteresis timer
                if (ipcHysteresisOn) {
                    hysteresisInterval = 15 * 1000;
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_HYSTERSIS_TIMER for inerval " + hysteresisInterval);
                    sendEmptyMessageDelayed(42, hysteresisInterval);
                }
                break;

            // Clears the flag before reporting, so a late duplicate expiry finds it off and does
            // nothing.
            case 42: // hysteresis timer expired
                if (ipcHysteresisOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_HYSTERSIS_TIMER_EXPIRED calling main activity to take action");
                    ipcHysteresisOn = false;
                    sendTimerEvent("MSG_HYSTERSIS_TIMER_EXPIRED");
                }
                break;

            // Disabling removes only the pending expiry; regRetryInterval keeps its doubled value
            // until case 46 resets it.
            case 43: // enable registration retry
                if ((msg.arg1 == 1) && (!ipcRegRetryOn))
                    sendEmptyMessage(44);
                ipcRegRetryOn = (msg.arg1 == 1) ? true : false;
                if ( !ipcRegRetryOn ) {
                    removeMessages(45);
                }
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_REG_RETRY received mIpcRegRetryOn = " + ipcRegRetryOn);
                break;

            // Each start doubles the delay, capped at 300 000 ms. From 5 000 the delays run 10
            // 000, 20 000, 40 000, 80 000, 160 000, then 300 000, because 320 000 is capped. From
            // the cap on, every start also sets CallControl.holdRestorePending to false.
            case 44: // start registration retry timer, doubling the interval up to five minutes
                if (ipcRegRetryOn) {
                    regRetryInterval = Math.min( ( regRetryInterval << 1 ), 300000L );
                    if ( regRetryInterval >= 300000L ) {
                        CallControl.holdRestorePending = false;
                    }
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_REG_RETRY_TIMER received mIpcRegRetryInterval = " + regRetryInterval);
                    sendEmptyMessageDelayed(45, regRetryInterval);
                }
                break;

            // The flag is cleared here, so the next retry needs another enable with arg1 1, which
            // queues case 44 and doubles again.
            case 45: // registration retry timer expired
                if (ipcRegRetryOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_REG_RETRY_TIMER_EXPIRED calling main activity to take action");
                    ipcRegRetryOn = false;
                    sendTimerEvent("MSG_REG_RETRY_TIMER_EXPIRED");
                }
                break;

                //Resets the retry interval so the backoff starts again
            case 46:
                    {
                        AppLog.logWarning("SmartChat:IxvoliaTimerService","MSG_UPDATE_IPC_REG_RETRY,reseting the timer to 5 seconds");
                        // arg1 replaces the interval outright. Because case 44 doubles before
                        // scheduling, a reset to 5 000 makes the next retry fire after 10 000 ms.
                        regRetryInterval = msg.arg1;
                    }
                    break;

            // obj is unboxed even when disabling; a disable drops only the pending refresh expiry.
            case 47: // enable register refresh
                if ((msg.arg1 == 1) && (!ipcRegRefreshOn))
                    sendEmptyMessage(48);
                ipcRegRefreshOn = (msg.arg1 == 1) ? true : false;
                regRefreshInterval = ((Number) msg.obj).longValue();
                if ( !ipcRegRefreshOn ) {
                    removeMessages(49);
                }
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_REGISTER_REFRESH received mIpcRegsiterRefreshOn = " + ipcRegRefreshOn);
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_REGISTER_REFRESH received mIpcRegsiterRefreshInterval = " + regRefreshInterval);
                break;

            case 48: // start register refresh timer
                if (ipcRegRefreshOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_IPC_REGISTER_REFRESH -mIpcRegsiterRefreshInterval = " + regRefreshInterval);
                    sendEmptyMessageDelayed(49, regRefreshInterval);
                }
                break;

            // Fires only with a connected channel. It neither clears the flag nor reschedules, and
            // while the flag stays on a new enable queues nothing, so the next refresh comes only
            // from case 50.
            case 49: // register refresh expired
                if (ipcRegRefreshOn && ipcRegRefreshOn && channelConnected && (asyncChannel != null)) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_REGISTER_REFRESH_EXPIRED");
                    sendTimerEvent("MSG_REGISTER_REFRESH_EXPIRED");
                }
                break;

            // Replaces any pending expiry and schedules a new one after arg1 ms.
            case 50: // update register refresh period
                //Reset the timer to the new value
                if (ipcRegRefreshOn) {
                    removeMessages(49);
                    regRefreshInterval = msg.arg1;
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_UPDATE_IPC_REGISTER_REFRESH -mIpcRegsiterRefreshInterval = " + regRefreshInterval);
                    sendEmptyMessageDelayed(49, regRefreshInterval);
                }
                break;

            // Clears queued ticks and expiries but keeps every on flag. A later enable with arg1 1
            // for a timer that is still flagged on then queues no start.
            case 51: // terminate app
                AppLog.logDebug("SmartChat:IxvoliaTimerService", "Terminate app is called need to reset all pending message in the queue");
                removePendingMessages();
                break;

            // Sets the shared SOC flag; a disable removes only the MMI expiry (54) and marks no
            // SOC timer as running.
            case 52: // enable MMI rove-out timer
                if ((msg.arg1 == 1) && (!ipcSocTimerOn))
                    sendEmptyMessage(53);
                ipcSocTimerOn = (msg.arg1 == 1) ? true : false;
                mmiRoveoutInterval = ((Number) msg.obj).longValue();
                if (!ipcSocTimerOn) {
                    removeMessages(54);
                    socTimerStarted = false;
                }
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_MMI_ROVEOUT_TIMER received mIpcSocTimerOn " +
                        " and inetrval is " + ipcSocTimerOn + mmiRoveoutInterval);
                break;

            // With a timer running, a new start keeps it if this interval is shorter than the time
            // left. Otherwise it restarts, so the later deadline wins. For example, 80 000 ms left
            // with a 60 000 ms interval keeps the old timer; 30 000 ms left is replaced by a 60
            // 000 ms one. The enable cases queue a start only on the off-to-on transition, so this
            // comparison runs when a start code is sent directly through the handler Messenger.
            case 53: // start MMI rove-out timer
                if (ipcSocTimerOn) {
                    if ( socTimerStarted ) {
                        AppLog.logWarning("SmartChat:IxvoliaTimerService", "SOC Timer Already started.");
                        AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_IPC_MMI_ROVEOUT_TIMER socTotalTime: " + socTriggerTime);
                        long timeDiffInMillis = socTriggerTime - SystemClock.elapsedRealtime();
                        AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_IPC_MMI_ROVEOUT_TIMER timeDiffInMillis: " + timeDiffInMillis);
                        if (mmiRoveoutInterval < timeDiffInMillis) {
                            AppLog.logWarning("SmartChat:IxvoliaTimerService", "CONDITION: mmiTimer is smaller than remaining Soc time.Return");
                            break;
                        }
                    }
                    // Stores the new absolute deadline, which later starts compare against.
                    socTriggerTime = SystemClock.elapsedRealtime() + mmiRoveoutInterval;
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_IPC_MMI_ROVEOUT_TIMER   mIpcsocTriggerTime is" + socTriggerTime);
                    // Removing all three SOC expiries keeps at most one SOC deadline pending after
                    // this start.
                    removeMessages(54);
                    removeMessages(57);
                    removeMessages(60);
                    sendEmptyMessageDelayed(54, mmiRoveoutInterval);
                    socTimerStarted = true;
                }
                break;

            // All three SOC expiries report the same MSG_SOC_TIMER_EXPIRED event and clear both
            // SOC flags.
            case 54: // MMI rove-out timer expired
                if (ipcSocTimerOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_MMI_ROVEOUT_TIMER_EXPIRED calling main activity to take action");
                    ipcSocTimerOn = false;
                    socTimerStarted = false;
                    sendTimerEvent("MSG_SOC_TIMER_EXPIRED");
                }
                break;

            // Mirrors case 52 for the MMS interval; a disable drops only expiry 57.
            case 55: // enable MMS download timer
                if ((msg.arg1 == 1) && (!ipcSocTimerOn))
                    sendEmptyMessage(56);
                ipcSocTimerOn = (msg.arg1 == 1) ? true : false;
                mmsDownloadInterval = ((Number) msg.obj).longValue();
                if (!ipcSocTimerOn) {
                    removeMessages(57);
                    socTimerStarted = false;
                }
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_MMS_DOWNLOAD_TIMER received mIpcSocTimerOn " +
                        " and interval is " + ipcSocTimerOn + mmsDownloadInterval);
                break;

            // Same comparison as case 53 using the MMS interval; a restart also removes the MMI
            // and SMS expiries.
            case 56: // start MMS download timer
                if (ipcSocTimerOn) {
                    if (socTimerStarted) {
                        AppLog.logWarning("SmartChat:IxvoliaTimerService", "SOC Timer Already started.");
                        AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_IPC_MMS_DOWNLAOD_TIMER socTotalTime: " + socTriggerTime);
                        long timeDiffInMillis = socTriggerTime - SystemClock.elapsedRealtime();
                        AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_IPC_MMS_DOWNLAOD_TIMER timeDiffInMillis: " + timeDiffInMillis);
                        if (mmsDownloadInterval < timeDiffInMillis) {
                            AppLog.logWarning("SmartChat:IxvoliaTimerService", "CONDITION: mIpcMMSDownloadInterval is smaller than remaining Soc time" +
                                    ".Return");
                            break;
                        }
                    }
                    socTriggerTime = SystemClock.elapsedRealtime() + mmsDownloadInterval;
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_IPC_MMS_DOWNLAOD_TIMER   mIpcsocTriggerTime is" + socTriggerTime);
                    removeMessages(54);
                    removeMessages(57);
                    removeMessages(60);
                    sendEmptyMessageDelayed(57, mmsDownloadInterval);
                    socTimerStarted = true;
                }
                break;

            case 57: // MMS download timer expired
                if (ipcSocTimerOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_MMS_DOWNLOAD_TIMER_EXPIRED calling main activity to take action");
                    ipcSocTimerOn = false;
                    socTimerStarted = false;
                    sendTimerEvent("MSG_SOC_TIMER_EXPIRED");
                }
                break;

            // Mirrors case 52 for the SMS interval; a disable drops only expiry 60.
            case 58: // enable SMS SOC timer
                if ((msg.arg1 == 1) && (!ipcSocTimerOn))
                    sendEmptyMessage(59);
                ipcSocTimerOn = (msg.arg1 == 1) ? true : false;
                smsSocInterval = ((Number) msg.obj).longValue();
                if (!ipcSocTimerOn) {
                    removeMessages(60);
                    socTimerStarted = false;
                }
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "mIpcSocTimerOn received mIpcSocTimerOn  and interval is " + ipcSocTimerOn +
                        smsSocInterval);
                break;

            // Same comparison as the other SOC starts, but a restart removes only the SMS expiry,
            // so a pending MMI or MMS expiry stays queued alongside it.
            case 59: // start SMS SOC timer
                if (ipcSocTimerOn) {
                    if (socTimerStarted) {
                        AppLog.logWarning("SmartChat:IxvoliaTimerService", "SOC Timer Already started.");
                        AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_IPC_SMS_SOC_TIMER socTotalTime: " + socTriggerTime);
                        long timeDiffInMillis = socTriggerTime - SystemClock.elapsedRealtime();
                        AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_IPC_SMS_SOC_TIMER timeDiffInMillis: " + timeDiffInMillis);
                        if (smsSocInterval < timeDiffInMillis) {
                            AppLog.logWarning("SmartChat:IxvoliaTimerService", "CONDITION: mIpcSocTimerInterval is smaller than remaining Soc time" +
                                    ".Return");
                            break;
                        }
                    }
                    socTriggerTime = SystemClock.elapsedRealtime() + smsSocInterval;
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_IPC_SMS_SOC_TIMER   mIpcSocTriggerTime is" + socTriggerTime);
                    removeMessages(60);
                    sendEmptyMessageDelayed(60, smsSocInterval);
                    socTimerStarted = true;
                }
                break;

            case 60: // SMS SOC timer expired
                if (ipcSocTimerOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_SMS_SOC_TIMER_EXPIRED calling main activity to take action");
                    ipcSocTimerOn = false;
                    socTimerStarted = false;
                    sendTimerEvent("MSG_SOC_TIMER_EXPIRED");
                }
                break;

            // The interval comes from obj even when disabling; a disable drops the pending expiry.
            case 61: // enable RP ack message timer
                if ((msg.arg1 == 1) && (!rpAckOn))
                    sendEmptyMessage(62);
                rpAckOn = (msg.arg1 == 1) ? true : false;
                rpAckInterval = ((Number) msg.obj).longValue();
                if (!rpAckOn) {
                    removeMessages(63);
                }
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_RP_ACK_MESSAGE_TIMER received mIpcRpAckMessageTimerOn" +
                        " ,mIpcRpAckMessageInterval = " + rpAckOn + rpAckInterval);
                break;

            case 62: // start RP ack message timer
                if (rpAckOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_SMS_RP_ACK_MESSAGE_TIMER for inerval " + rpAckInterval);
                    // A zero or negative interval schedules nothing and leaves rpAckOn set, so no
                    // expiry arrives until the timer is disabled and enabled again.
                    if (rpAckInterval > 0) {
                        sendEmptyMessageDelayed(63, rpAckInterval);
                    }
                }
                break;

            case 63: // RP ack message timer expired
                if (rpAckOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_RP_ACK_MESSAGE_TIMER_EXPIRED calling main activity to take action");
                    rpAckOn = false;
                    sendTimerEvent("MSG_RP_ACK_MESSAGE_TIMER_EXPIRED");
                }
                break;

            // Same enable pattern; obj is unboxed even on disable.
            case 64: // enable subscribe timer
                if ((msg.arg1 == 1) && (!subscribeOn))
                    sendEmptyMessage(65);
                subscribeOn = (msg.arg1 == 1) ? true : false;
                subscribeInterval = ((Number) msg.obj).longValue();
                if (!subscribeOn) {
                    removeMessages(66);
                }
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_SUBSCRIBE_TIMER received mIpcSubscribeTimerOn and " +
                        "mIpcSubscribeInterval = " + subscribeOn + subscribeInterval);
                break;

            case 65: // start subscribe timer
                if (subscribeOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_SUBSCRIBE_TIMER for inerval " + subscribeInterval);
                    // As in the RP ack case, a non-positive interval leaves the timer armed with
                    // no expiry queued.
                    if (subscribeInterval > 0) {
                        sendEmptyMessageDelayed(66, subscribeInterval);
                    }
                }
                break;

            case 66: // subscribe timer expired
                if (subscribeOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_SUBSCRIBE_TIMER_EXPIRED calling main activity to take action");
                    subscribeOn = false;
                    sendTimerEvent("MSG_SUBSCRIBE_TIMER_EXPIRED");
                }
                break;

            // Same enable pattern; the extra log runs only on the off-to-on transition.
            case 67: // enable stack stop timer
                if ((msg.arg1 == 1) && (!stackStopOn)) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "For stack stop");
                    sendEmptyMessage(68);
                }
                stackStopOn = (msg.arg1 == 1) ? true : false;
                stackStopInterval = ((Number) msg.obj).longValue();
                if (!stackStopOn) {
                    removeMessages(69);
                }
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_STACK_STOP_TIMER received mIpcStackStopTimerOn " +
                        "and mIpcStackStopInterval = " + stackStopOn + stackStopInterval);
                break;

            case 68: // start stack stop timer
                if (stackStopOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_STACK_STOP_TIMER for inerval " + stackStopInterval);
                    // The positive check only controls the log line; the expiry is queued for any
                    // value, and Handler treats a negative delay as 0.
                    if (stackStopInterval > 0) {
                        AppLog.logWarning("SmartChat:IxvoliaTimerService", " For stack stop");
                    }
                    sendEmptyMessageDelayed(69, stackStopInterval);
                }
                break;

            case 69: // stack stop timer expired
                if (stackStopOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_STACK_STOP_TIMER_EXPIRED calling main activity to take action");
                    stackStopOn = false;
                    sendTimerEvent("MSG_STACK_STOP_TIMER_EXPIRED");
                }
                break;


            // Unlike the others, this enable can restart a DPD timer that is already running, as
            // the existing comment describes.
            case 70: // enable IPsec DPD timer
                if ((msg.arg1 == 1) && (!ipsecDpdOn)) {
                    sendEmptyMessage(71);
                }
                // Once the DPD timer is on, a repeated enable re-queues the start, so the timer is
                // scheduled again with the interval set below. An arg1 of 0 clears the flag and
                // drops the pending expiry, as for the other timers.
                if( !ipsecDpdOn ) {
                    ipsecDpdOn = (msg.arg1 == 1) ? true : false;
                }
                else if (msg.arg1 == 1) {
                    // The new interval assigned below still takes effect, because the re-queued
                    // start runs later on this same thread. An expiry queued by the earlier start
                    // is not removed, though; if it fires first it clears the flag and reports,
                    // and the newer expiry then finds the flag off and does nothing.
                    removeMessages(71);
                    sendEmptyMessage(71);
                } else {
                    ipsecDpdOn = false;
                    removeMessages(72);
                }
                ipsecDpdInterval = ((Number) msg.obj).longValue();
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_IPSEC_DPD_TIMER received mIpcIpsecDPDTimerOn and " +
                            "mIpcIpsecDPDInterval = " + ipsecDpdOn + ipsecDpdInterval);
                break;

            // Schedules the DPD expiry after ipsecDpdInterval with no positive check, so 0 fires
            // on the next loop pass.
            case 71: // start IPsec DPD timer
                if (ipsecDpdOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_IPSEC_DPD_TIMER for inerval " + ipsecDpdInterval);
                    sendEmptyMessageDelayed(72, ipsecDpdInterval);
                }
                break;

            case 72: // IPsec DPD timer expired
                if (ipsecDpdOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_IPSEC_DPD_TIMER_EXPIRED calling main activity to take action");
                    ipsecDpdOn = false;
                    sendTimerEvent("MSG_IPSEC_DPD_TIMER_EXPIRED");
                }
                break;

            // Same enable pattern as the other one-shot timers.
            case 73: // enable QoS update timeout timer
                if ((msg.arg1 == 1) && (!qosTimeoutOn)) {
                    sendEmptyMessage(74);
                }
                qosTimeoutOn = (msg.arg1 == 1) ? true : false;
                qosTimeoutInterval = ((Number) msg.obj).longValue();
                if (!qosTimeoutOn) {
                    removeMessages(75);
                }
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_QOS_UPDATE_TIMEOUT_TIMER received mIpcQosUpdateTimeoutTimerOn" +
                        " and mIpcQosUpdateTimeoutInterval = " + qosTimeoutOn + qosTimeoutInterval);
                break;

            // No check on the interval; 0 makes the expiry run almost at once.
            case 74: // start QoS update timeout timer
                if (qosTimeoutOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_QOS_UPDATE_TIMEOUT_TIMER for inerval " + qosTimeoutInterval);
                    sendEmptyMessageDelayed(75, qosTimeoutInterval);
                }
                break;

            case 75: // QoS update timeout timer expired
                if (qosTimeoutOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED calling main activity to take " +
                            "action");
                    qosTimeoutOn = false;
                    sendTimerEvent("MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED");
                }
                break;

            // Same enable pattern for the CW timer.
            case 76: // enable CW timer
                if ((msg.arg1 == 1) && (!cwOn)) {
                    sendEmptyMessage(77);
                }
                cwOn = (msg.arg1 == 1) ? true : false;
                cwInterval = ((Number) msg.obj).longValue();
                if (!cwOn) {
                    removeMessages(78);
                }
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_CW_TIMER received mIpcCWTimerOn and mIpcCWInterval = " +
                        cwOn +cwInterval);
                break;

            case 77: // start CW timer
                if (cwOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_CW_TIMER for inerval " + cwInterval);
                    sendEmptyMessageDelayed(78, cwInterval);
                }
                break;

            case 78: // CW timer expired
                if (cwOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_CW_TIMER_EXPIRED calling main activity to take action");
                    cwOn = false;
                    sendTimerEvent("MSG_CW_TIMER_EXPIRED");
                }
                break;

            // Same enable pattern for the engine launch timer.
            case 79: // enable engine timer on launch
                if ((msg.arg1 == 1) && (!engineLaunchOn)) {
                    sendEmptyMessage(80);
                }
                engineLaunchOn = (msg.arg1 == 1) ? true : false;
                engineLaunchInterval = ((Number) msg.obj).longValue();
                if (!engineLaunchOn) {
                    removeMessages(81);
                }
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_ENGINE_TIMER_ON_LAUNCH received mIpcEngineTimerLaunchOn" +
                        " and mIpcEngineTimerLaunchInterval = " + engineLaunchOn + engineLaunchInterval);
                break;

            case 80: // start engine timer on launch
                if (engineLaunchOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_ENGINE_TIMER_ON_LAUNCH for inerval " + engineLaunchInterval);
                    sendEmptyMessageDelayed(81, engineLaunchInterval);
                }
                break;

            case 81: // engine timer on launch expired
                if (engineLaunchOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED calling main activity to take action");
                    engineLaunchOn = false;
                    sendTimerEvent("MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED");
                }
                break;

            // Same enable pattern for the analytics alarm.
            case 82: // enable analytics alarm
                if ((msg.arg1 == 1) && (!analyticsOn)) {
                    sendEmptyMessage(83);
                }
                analyticsOn = (msg.arg1 == 1) ? true : false;
                analyticsInterval = ((Number) msg.obj).longValue();
                if (!analyticsOn) {
                    removeMessages(84);
                }
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_ANALYTICS_ALRAM received mIpcAnalyticsAlarmOn and" +
                        " mIpcAnalyticsAlaramInterval = " + analyticsOn + analyticsInterval);
                break;

            case 83: // start analytics alarm
                if (analyticsOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_ANALYTICS_ALRAM for inerval " + analyticsInterval);
                    sendEmptyMessageDelayed(84, analyticsInterval);
                }
                break;

            case 84: // analytics alarm expired
                if (analyticsOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ANALYTICS_ALRAM_EXPIRED calling main activity to take action");
                    analyticsOn = false;
                    sendTimerEvent("MSG_ANALYTICS_ALRAM_EXPIRED");
                }
                break;

            // Same enable pattern for the activation validity timer.
            case 85: // enable activation version validity timer
                if ((msg.arg1 == 1) && (!activationOn)) {
                    sendEmptyMessage(86);
                }
                activationOn = (msg.arg1 == 1) ? true : false;
                activationInterval = ((Number) msg.obj).longValue();
                if (!activationOn) {
                    removeMessages(87);
                }
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_ACTIVATION_VERSION_VALIDITY_TIMER received " +
                        "mIpcActivationVersionValidityTimerOn and mIpcActivationVersionValidityTimerInterval = "
                        + activationOn + activationInterval);
                break;

            case 86: // start activation version validity timer
                if (activationOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_ACTIVATION_VERSION_VALIDITY_TIMER for inerval " + activationInterval);
                    sendEmptyMessageDelayed(87, activationInterval);
                }
                break;

            case 87: // activation version validity timer expired
                if (activationOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED calling main activity to " +
                            "take action");
                    activationOn = false;
                    sendTimerEvent("MSG_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED");
                }
                break;

            // Same enable pattern for the app restart timer.
            case 88: // enable app restart timer
                if ((msg.arg1 == 1) && (!appRestartOn)) {
                    sendEmptyMessage(89);
                }
                appRestartOn = (msg.arg1 == 1) ? true : false;
                appRestartInterval = ((Number) msg.obj).longValue();
                if (!appRestartOn) {
                    removeMessages(90);
                }
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_APP_RESTART_TIMER received mIpcAppRestartTimerOn" +
                        " and mIpcAppRestartTimerInterval = " + appRestartOn + appRestartInterval);
                break;

            case 89: // start app restart timer
                if (appRestartOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_APP_RESTART_TIMER for inerval " + appRestartInterval);
                    sendEmptyMessageDelayed(90, appRestartInterval);
                }
                break;

            case 90: // app restart timer expired
                if (appRestartOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_APP_RESTART_TIMER_EXPIRED calling main activity to take action");
                    appRestartOn = false;
                    sendTimerEvent("MSG_APP_RESTART_TIMER_EXPIRED");
                }
                break;

            // Same enable pattern for the new-day alarm.
            case 91: // enable new day event alarm
                if ((msg.arg1 == 1) && (!newDayOn)) {
                    sendEmptyMessage(92);
                }
                newDayOn = (msg.arg1 == 1) ? true : false;
                newDayInterval = ((Number) msg.obj).longValue();
                if (!newDayOn) {
                    removeMessages(93);
                }
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_NEW_DAY_EVENT_ALRAM received mIpcNewDayEventTimerOn and " +
                        "mIpcNewDayEventTimerInterval = " + newDayOn + newDayInterval);
                break;

            case 92: // start new day event alarm
                if (newDayOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_START_NEW_DAY_EVENT_ALRAM for inerval " + newDayInterval);
                    sendEmptyMessageDelayed(93, newDayInterval);
                }
                break;

            case 93: // new day event alarm expired
                if (newDayOn) {
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_NEW_DAY_EVENT_ALRAM_EXPIRED calling main activity to take action");
                    newDayOn = false;
                    sendTimerEvent("MSG_NEW_DAY_EVENT_ALRAM_EXPIRED");
                }
                break;
            
            // Reads no obj; the period is the fixed defMsgPollInterval. A disable removes the
            // pending tick.
            case 94: // enable default messaging app check timer
                if ((msg.arg1 == 1) && (!defMsgPollingOn))
                    sendEmptyMessage(95);
                defMsgPollingOn = (msg.arg1 == 1) ? true : false;
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_DEF_MSG_APP_CHK_TIMER received mIpcDefMsgPollingOn = " + defMsgPollingOn);
                if (!defMsgPollingOn) {
                    removeMessages(95);
                }
                break;

            // Repeating tick that reuses keepAliveCounter. After the first armed tick, every later
            // tick with a connected channel raises the event, every 10 s, until the counter
            // returns to 0. Enabling keep alive (case 35) does that.
            case 95: // default messaging app check tick
                if (defMsgPollingOn)
                    sendEmptyMessageDelayed(95, defMsgPollInterval);

                if (defMsgPollingOn && channelConnected && (asyncChannel != null)) {
                if (keepAliveCounter > 0){
                        AppLog.logWarning("SmartChat:IxvoliaTimerService", "DEF_MSG_APP_CHK_TIMER expired");
                        sendTimerEvent("MSG_DEF_MSG_APP_CHK_TIMER_EXPIRED");
                    }
                    keepAliveCounter = 1;
                }
                break;
                
            // arg1 0 means success: the channel is usable and any queued polling tick is dropped.
            // That tick chain resumes only through an off-to-on polling enable. On failure the
            // channel is nulled so a later start intent can try again.
            case 69632: // async channel half connected
                AppLog.logDebug("SmartChat:IxvoliaTimerService", "AsyncChannel.CMD_CHANNEL_HALF_CONNECTED");
                if (msg.arg1 == 0) {
                    channelConnected = true;
                    AppLog.logDebug("SmartChat:IxvoliaTimerService", "AsyncChannel.STATUS_SUCCESSFUL");
                    removeMessages(33);
                } else {
                    channelConnected = false;
                    AppLog.logDebug("SmartChat:IxvoliaTimerService", "Failed to set up channel connection");
                    asyncChannel = null;
                }

                // Counted down on both outcomes, so the wait in startWifiMonitor always ends once
                // this message is handled.
                channelLatch.countDown();
                break;

            case 69634: // async channel fully connected
                AppLog.logDebug("SmartChat:IxvoliaTimerService", "AsyncChannel.CMD_CHANNEL_FULLY_CONNECTED");
                break;

            // Quitting the Looper ends monitorThread; no tick or expiry is processed afterwards,
            // and messages sent to the handler are refused.
            case 69636: // async channel disconnected
                AppLog.logDebug("SmartChat:IxvoliaTimerService", "AsyncChannel.CMD_CHANNEL_DISCONNECTED");
                asyncChannel = null;
                channelConnected = false;
                getLooper().quit();
                break;

            // The reply codes are read at runtime by reflection and are not compile-time
            // constants, so they cannot be case labels and are matched here with if-else.
            default:
                // Packet-count success (API 17 and above): the RSSI from the reply object is
                // stored and sent as a decimal string, which sendTimerEvent maps to what 1.
                if (rssiPktCntFetchSucceeded == msg.what) {
                    packetInfo.update(msg.obj);
                    AppLog.logDebug("SmartChat:IxvoliaTimerService", "IPC" + "\trssi = " + packetInfo.rssi
                            + "   txgood=" + packetInfo.txGood
                            + "   txbad=" + packetInfo.txBad);
                        sendTimerEvent("" + packetInfo.rssi);
                    } else if (rssiPktCntFetchFailed == msg.what){
                        packetInfo.update(null);
                        AppLog.logTrace("SmartChat:IxvoliaTimerService", "sRSSI_PKTCNT_FETCH_FAILED");
                        if (FeaturesUtil.isWiFiCallingEnabledOverCellular()) {
                            msg.arg1 = -202;
                            sendTimerEvent("" + msg.arg1);
                        }
                    } else if (rssiFetchSucceeded == msg.what) {
                        AppLog.logDebug("SmartChat:IxvoliaTimerService", "IPC" + "\trssi = " + msg.arg1);
                        sendTimerEvent("" + msg.arg1);
                    } else if (rssiFetchFailed == msg.what){
                        packetInfo.update(null);
                        AppLog.logDebug("SmartChat:IxvoliaTimerService", "sRSSI_FETCH_FAILED");
                    } else {
                    AppLog.logVerbose("SmartChat:IxvoliaTimerService", "Unexpected Message: what=" + msg.what + " arg1="
                            + msg.arg1 + " arg2=" + ((Number) msg.obj).longValue());
                }
                break;
            }
        }

        /**
         * Removes the listed tick and expiry codes from the queue; on flags, intervals and
         * socTriggerTime are left unchanged.
         */
        public void removePendingMessages() {
            AppLog.logDebug("SmartChat:IxvoliaTimerService", "removePendingMessages() ,All Pending messages are removed");
            removeMessages(33);
            removeMessages(39);
            removeMessages(36);
            removeMessages(42);
            removeMessages(45);
            removeMessages(49);
            removeMessages(54);
            removeMessages(57);
            removeMessages(60);
            removeMessages(63);
            removeMessages(66);
            removeMessages(69);
            removeMessages(75);
            removeMessages(78);
            removeMessages(72);
            removeMessages(81);
            removeMessages(84);
            removeMessages(87);
            removeMessages(93);
            removeMessages(94);
            removeMessages(95);
        }
    }

    /**
     * Updates the static screen state and passes it to the service by starting it again with a
     * screen_state extra.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "onReceive: " + intent.getAction());
            // Only a request; the runtime may ignore it.
            Runtime.getRuntime().gc(); // Request a garbage collection
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "Screen On");
                screenOn = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "Screen OFF");
            }
            // The intent has no action, so onStartCommand takes its empty-action branch and reads
            // the extra.
            final Intent screenStateIntent = new Intent(context, IxvoliaTimerService.class);
            screenStateIntent.putExtra("screen_state", screenOn);
            context.startService(screenStateIntent);
        }
    }

    /**
     * Handles the screen-state re-entry and the monitor start. A null intent yields the non-empty
     * action "null intent", so neither branch runs.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action = (intent != null) ? intent.getAction() : "null intent";
        AppLog.logWarning("SmartChat:IxvoliaTimerService", "onStartCommand() startId=" + startId + " flags=" + flags + " action=" + action);

        // A missing extra defaults to false, so an empty-action intent without it is treated as
        // screen off and calls NgnAVSession.onPowerKeyPressed.
        if (TextUtils.isEmpty(action)) {
            boolean screenOn = intent.getBooleanExtra("screen_state", false);
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "onStartCommand() screenOn == >" + screenOn);

            if (!screenOn) {
                NgnAVSession.onPowerKeyPressed();
            }
        }
        // The null check keeps a repeated start intent from setting up a second channel while one
        // exists.
        if (ACTION_START_SERVICE.equals(action) && (asyncChannel == null)) {
            mainActivityMessenger = intent.getParcelableExtra("EXTRA_MESSENGER");
            if ( mainActivityMessenger == null ) {
                AppLog.logWarning("SmartChat:IxvoliaTimerService", "received null value for mMainActivityMessenger");
            }
            wakeLock = null;
            startWifiMonitor();
        }
        // START_STICKY asks the system to restart the service after it is killed; such a restart
        // can deliver a null intent.
        return START_STICKY;
    }

    /**
     * Drops this instance's reference. Only the last one disconnects the shared channel, which
     * leads the handler to quit the monitor Looper.
     */
    @Override
    public void onDestroy() {
        AppLog.logWarning("SmartChat:IxvoliaTimerService", "onDestroy()");
        if (screenReceiver != null)
        {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        try {
            synchronized (lock) {
                refReleased = true;
                if (--refCount == 0) {
                    if (asyncChannel != null)
                        asyncChannel.disconnect();
                }
            }
        } finally {
            // In finally, so super.onDestroy runs even if the disconnect throws.
            super.onDestroy();
        }
    }

    /**
     * Fallback release for an instance collected without onDestroy; refReleased keeps this from
     * counting the same instance twice.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            synchronized (lock) {
                if (!refReleased && --refCount == 0) {
                    if (asyncChannel != null)
                        asyncChannel.disconnect();
                }
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Everything runs under lock, including the latch wait. The latch is released by the monitor
     * thread, whose handler never takes this lock, so the wait can complete. A calling thread
     * stays blocked until the half-connected message is handled.
     */
    private void startWifiMonitor() {
        synchronized (lock) {
            refCount++;

            // Setup happens only when the count becomes 1; later calls just raise the count, even
            // if the channel has been lost since.
            if (refCount == 1) {

                wifiManager = (WifiManager)context.getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);

                // A new thread whose Looper runs every timer and channel reply.
                monitorThread = new HandlerThread("WifiMonitor");
                monitorThread.start();
                // Created before the handler so the first polling tick or fetch reply finds an
                // object to update.
                packetInfo = new PacketCountInfo(null);
                timerHandler = new TimerHandler(monitorThread.getLooper());

                // When no platform messenger is found, no channel is made, no handler Messenger
                // reaches the caller, and no wait happens, though the monitor thread keeps
                // running.
                if (initWifiMessengers(wifiManager)) {
                    asyncChannel = new WifiAsyncChannel();
                    channelLatch = new CountDownLatch(1);
                    AppLog.logWarning("SmartChat:IxvoliaTimerService", "AsyncChannel connecting");
                    // API 16 connects to the state-machine messenger and API 17 and above to the
                    // service messenger, matching what initWifiMessengers filled in.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                        asyncChannel.connect(context, timerHandler, wifiStateMachineMessenger);
                    } else if (Build.VERSION.SDK_INT >= 17) {
                        asyncChannel.connect(context, timerHandler, wifiServiceMessenger);
                   }
                   AppLog.logWarning("SmartChat:IxvoliaTimerService","before sending MSG_WIFI_MONITOR_SERVCE_MESSENGER to MainActivity");
                   // what 2 carries a Messenger for the handler; this is the only way callers
                   // obtain it, and it is sent before the wait so they can use it at once.
                   if(mainActivityMessenger != null){
                       Message msg = Message.obtain();
                       msg.what =  2;
                       msg.obj =  new Messenger(timerHandler);
                       try{
                           mainActivityMessenger.send(msg);
                           AppLog.logWarning("SmartChat:IxvoliaTimerService","after sending MSG_WIFI_MONITOR_SERVCE");
                       }catch(RemoteException e){
                           AppLog.logException("SmartChat:IxvoliaTimerService", "Exception sending message to MainActivity", e);
                       }
                   }
                   // An interrupt ends the wait early and is only logged; setup carries on without
                   // knowing the result.
                   try {
                       channelLatch.await();
                   } catch (InterruptedException e) {
                     AppLog.logVerbose("SmartChat:IxvoliaTimerService", "interrupted wait at init");
                   }
                }
            }
        }
    }

    /**
     * Returns true only when the messenger for the running API level and its three message codes
     * were all obtained. Below API 16 it always returns false.
     */
    private boolean initWifiMessengers(final WifiManager manager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            // Unlike the API 17 branch, a failed method lookup here is not caught and reaches the
            // caller.
            final Method method = Reflector.findMethod(manager.getClass(), "getWifiStateMachineMessenger", new Class[0]);
            try {
                wifiStateMachineMessenger = (Messenger) method.invoke(manager);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                // Reflection failures during the call are rethrown wrapped in ReflectException,
                // not turned into false.
                throw new ReflectException("Error invoking getWifiStateMachineMessenger()", e);
            }

            if (wifiStateMachineMessenger == null) {
                AppLog.logDebug("SmartChat:IxvoliaTimerService", "mWifiStateMachineMessenger == null");
                return false;
            }

            try {
                // The three codes come from static fields of another platform class; any failure
                // while reading them returns false, and the earlier values stay in place.
                final Class<?> wifiWatchdogSMClass = Reflector.findClass("android.net.wifi.WifiWatchdogStateMachine");

                rssiFetch = Integer.valueOf(Reflector.getIntField(wifiWatchdogSMClass, "RSSI_FETCH"));
                rssiFetchSucceeded = Integer.valueOf(Reflector.getIntField(wifiWatchdogSMClass, "RSSI_FETCH_SUCCEEDED"));
                rssiFetchFailed = Integer.valueOf(Reflector.getIntField(wifiWatchdogSMClass, "RSSI_FETCH_FAILED"));
            } catch (Exception e) {
                AppLog.logException("SmartChat:IxvoliaTimerService", "Exceptioin getting WifiManager message values", e);
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= 17) {
            // Declared final outside the try so it is definitely assigned when used after the
            // lookup succeeds.
            final Method method;
            try {
                // Platforms without this method get no channel, as when the messenger is null.
                method = Reflector.findMethod(manager.getClass(), "getWifiServiceMessenger", new Class[0]);
            } catch (ReflectException e) {
                return false;
            }
            try {
                wifiServiceMessenger = (Messenger) method.invoke(manager);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                // As on API 16, invocation errors propagate wrapped in ReflectException.
                throw new ReflectException("Error invoking getWifiServiceMessenger()", e);
            }

            if (wifiServiceMessenger == null) {
                AppLog.logDebug("SmartChat:IxvoliaTimerService", "WifiServiceMessenger == null");
                return false;
            }

            try {
                // The codes are read from the runtime class of the manager instance, not from a
                // fixed class name.
                rssiPktCntFetch = Integer.valueOf(Reflector.getIntField(manager.getClass(), "RSSI_PKTCNT_FETCH"));
                rssiPktCntFetchSucceeded = Integer.valueOf(Reflector.getIntField(manager.getClass(), "RSSI_PKTCNT_FETCH_SUCCEEDED"));
                rssiPktCntFetchFailed = Integer.valueOf(Reflector.getIntField(manager.getClass(), "RSSI_PKTCNT_FETCH_FAILED"));
            } catch (Exception e) {
                AppLog.logException("SmartChat:IxvoliaTimerService", "Exceptioin getting WifiManager message values", e);
                return false;
            }
        }

        // Also reached on API 16 after its three codes were read.
        return true;
    }

    // Forwards a timer event to the main activity messenger
    private void sendTimerEvent(String timerEvent){
        // Maps event names, compared case-insensitively, to what codes 3 to 20 for the caller's
        // Messenger, with the name in obj. For example, MSG_SOC_TIMER_EXPIRED becomes what 8.
        // Anything unmatched, including RSSI readings sent as decimal strings, becomes what 1. A
        // null Messenger drops the event, and a RemoteException is swallowed.
        if ( timerEvent.equalsIgnoreCase("MSG_KEEP_ALIVE_EXPIRED")){
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "Msg  Sending to TimerHandler to send keep alive");
            Message msg = Message.obtain();
            msg.what = 3;
            msg.obj = timerEvent;
            try{
                 if ( mainActivityMessenger != null )
                        mainActivityMessenger.send(msg);
              }
            catch(RemoteException e){

            }
        }else if ( timerEvent.equalsIgnoreCase("MSG_KEEP_ALIVE_PONG_MISSED")) {
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "Msg  Sending to TimerHandler to send keep alive pong is missed");
            Message msg = Message.obtain();
            msg.what = 4;
            msg.obj = timerEvent;
            try {
                if (mainActivityMessenger != null)
                    mainActivityMessenger.send(msg);
            } catch (RemoteException e) {

            }
        } else if ( timerEvent.equalsIgnoreCase("MSG_HYSTERSIS_TIMER_EXPIRED")){
            // Hysteresis expiry goes out as what 5.
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "Msg  Sending to TimerHandler to send hystersis timer expired");
            Message msg = Message.obtain();
            msg.what = 5;
            msg.obj = timerEvent;
            try{
                 if ( mainActivityMessenger != null )
                        mainActivityMessenger.send(msg);
            }catch(RemoteException e){

            }
        } else if ( timerEvent.equalsIgnoreCase("MSG_REG_RETRY_TIMER_EXPIRED")){
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "Msg  Sending to TimerHandler to send regRetry timer expired");
            Message msg = Message.obtain();
            msg.what = 6;
            msg.obj = timerEvent;
            try{
                 if ( mainActivityMessenger != null )
                        mainActivityMessenger.send(msg);
            }catch(RemoteException e){

            }
        } else if ( timerEvent.equalsIgnoreCase("MSG_REGISTER_REFRESH_EXPIRED")){
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "Msg  Sending to TimerHandler to send Register Refresh timer expired");
            Message msg = Message.obtain();
            msg.what = 7;
            msg.obj = timerEvent;
            try{
                 if ( mainActivityMessenger != null )
                        mainActivityMessenger.send(msg);
            }catch(RemoteException e){

            }
        } else if ( timerEvent.equalsIgnoreCase("MSG_SOC_TIMER_EXPIRED")){
            // Shared by all three SOC timers; the caller cannot tell MMI, MMS or SMS apart from
            // this message.
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "Msg  Sending to TimerHandler to Rove in");
            Message msg = Message.obtain();
            msg.what = 8;
            msg.obj = timerEvent;
            try{
                 if ( mainActivityMessenger != null )
                        mainActivityMessenger.send(msg);
            }catch(RemoteException e){

            }
        }else if ( timerEvent.equalsIgnoreCase("MSG_RP_ACK_MESSAGE_TIMER_EXPIRED")){
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "Msg  Sending to TimerHandler to send pending message and retry the failed message");
            Message msg = Message.obtain();
            msg.what = 9;
            msg.obj = timerEvent;
            try{
                 if ( mainActivityMessenger != null )
                        mainActivityMessenger.send(msg);
            }catch(RemoteException e){

            }
        }else if ( timerEvent.equalsIgnoreCase("MSG_SUBSCRIBE_TIMER_EXPIRED")){
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "Msg  Sending to TimerHandler to send period subscription");
            Message msg = Message.obtain();
            msg.what = 10;
            msg.obj = timerEvent;
            try{
                 if ( mainActivityMessenger != null )
                        mainActivityMessenger.send(msg);
            }catch(RemoteException e){

            }
        }else if ( timerEvent.equalsIgnoreCase("MSG_STACK_STOP_TIMER_EXPIRED")){
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "Msg  Sending to TimerHandler to call terminate app as stack is stopped/started in time");
            Message msg = Message.obtain();
            msg.what = 11;
            msg.obj = timerEvent;
            try{
                 if ( mainActivityMessenger != null )
                        mainActivityMessenger.send(msg);
            }catch(RemoteException e){

            }

         }else if ( timerEvent.equalsIgnoreCase("MSG_IPSEC_DPD_TIMER_EXPIRED")){
            // DPD expiry goes out as what 12.
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "Msg  Sending to TimerHandler to call handleDPDAlarmExpiry");
            Message msg = Message.obtain();
            msg.what = 12;
            msg.obj = timerEvent;
            try{
                 if ( mainActivityMessenger != null )
                        mainActivityMessenger.send(msg);
            }catch(RemoteException e){

            }

         } else if (timerEvent.equalsIgnoreCase("MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED")) {
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "Msg  Sending to TimerHandler to handle qos update timeout expiry");
            Message msg = Message.obtain();
            msg.what = 13;
            msg.obj = timerEvent;
            try {
                if (mainActivityMessenger != null)
                    mainActivityMessenger.send(msg);
            } catch (RemoteException e) {

            }

       } else if (timerEvent.equalsIgnoreCase("MSG_CW_TIMER_EXPIRED")) {
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "Msg  Sending to TimerHandler to hanlde CW timer expire ");
            Message msg = Message.obtain();
            msg.what = 14;
            msg.obj = timerEvent;
            try {
                if (mainActivityMessenger != null)
                    mainActivityMessenger.send(msg);
            } catch (RemoteException e) {

            }

       } else if (timerEvent.equalsIgnoreCase("MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED")) {
            // Engine launch expiry goes out as what 15.
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "Msg  Sending to TimerHandler to hanlde Engine timer launch expire ");
            Message msg = Message.obtain();
            msg.what = 15;
            msg.obj = timerEvent;
            try {
                if (mainActivityMessenger != null)
                    mainActivityMessenger.send(msg);
            } catch (RemoteException e) {

            }

       } else if (timerEvent.equalsIgnoreCase("MSG_ANALYTICS_ALRAM_EXPIRED")) {
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "Msg  Sending to TimerHandler to hanlde Analytics Alaram expire ");
            Message msg = Message.obtain();
            msg.what = 16;
            msg.obj = timerEvent;
            try {
                if (mainActivityMessenger != null)
                    mainActivityMessenger.send(msg);
            } catch (RemoteException e) {

            }

       } else if (timerEvent.equalsIgnoreCase("MSG_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED")) {
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "Msg  Sending to TimerHandler to hanlde Activation Version Validity Timer expire ");
            Message msg = Message.obtain();
            msg.what = 17;
            msg.obj = timerEvent;
            try {
                if (mainActivityMessenger != null)
                    mainActivityMessenger.send(msg);
            } catch (RemoteException e) {

            }

       } else if (timerEvent.equalsIgnoreCase("MSG_APP_RESTART_TIMER_EXPIRED")) {
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "Msg  Sending to TimerHandler to handle App Restart Timer expire ");
            Message msg = Message.obtain();
            msg.what = 18;
            msg.obj = timerEvent;
            try {
                if (mainActivityMessenger != null)
                    mainActivityMessenger.send(msg);
            } catch (RemoteException e) {

            }

        } else if (timerEvent.equalsIgnoreCase("MSG_NEW_DAY_EVENT_ALRAM_EXPIRED")) {
            // New-day alarm expiry goes out as what 19.
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "Msg  Sending to TimerHandler to handle New Day Event Alaram expire ");
            Message msg = Message.obtain();
            msg.what = 19;
            msg.obj = timerEvent;
            try {
                if (mainActivityMessenger != null)
                    mainActivityMessenger.send(msg);
            } catch (RemoteException e) {

            }

        } else if ( timerEvent.equalsIgnoreCase("MSG_DEF_MSG_APP_CHK_TIMER_EXPIRED")){
            // Default-messaging check expiry goes out as what 20.
            AppLog.logWarning("SmartChat:IxvoliaTimerService", "Msg  Sending to TimerHandler to handle MSG_DEF_MSG_APP_CHK_TIMER_EXPIRED");
            Message msg = Message.obtain();
            msg.what = 20;
            msg.obj = timerEvent;
            try{
                 if ( mainActivityMessenger != null )
                        mainActivityMessenger.send(msg);
            }
            catch(RemoteException e){

            }
        }

        else{
            // Sets the shared Date to the current wall-clock time and formats it as mm:ss together
            // with the event; only the raw event string goes into the message.
            date.setTime(System.currentTimeMillis());
            String.format(Locale.US,  "%s   %s", timeFormat.format(date), timerEvent);
            Message msg = Message.obtain();
            // what 1 is the catch-all, used by every RSSI value the handler reports.
            msg.what = 1;
            msg.obj = timerEvent;
            try{
                if ( mainActivityMessenger != null )
                    mainActivityMessenger.send(msg);
            }
            catch(RemoteException e){

            }

        }
    }
}
