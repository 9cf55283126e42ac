package com.selnevan.ello.ngn.sip;

import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.services.ConnectionManager;
import com.selnevan.ello.ngn.store.NgnCredentials;
import com.selnevan.ello.ngn.call.NetworkConnection;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.call.NgnSipStack.StackState;
import com.selnevan.ello.ngn.call.NgnSipStack.TunnelState;
import com.selnevan.ello.ngn.sip.SipPreferences;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NgnStringUtils;
import com.selnevan.ello.ngn.util.ObservableMap;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.services.messaging.conversation.MessagingServiceImpl;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil.InterfaceType;
import com.selnevan.ello.ui.util.RegistrationRulesUtil.RegistrationStatus;
import org.fenvavia.tinyWRAP.StackEvent;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;

/**
 * Registration and session flags are static fields, shared by every instance in the process. The
 * AlarmHandler below maps stack event codes onto those flags and onto the stack and tunnel state.
 */
public class SipService implements NgnCredentials, tinyWRAPConstants
{
    public static SipPreferences sipPreferences;
    public static boolean registrationAttempted = false;
    public static boolean conferenceSubscribed = false;
    public static String publicIdentity = null;
    public static String privateIdentity = null;
    public static boolean earlyMediaEnabled = false;
    public static boolean pushAttempted = false;
    public static boolean volteConfigured = false;
    public static boolean resumePending = false;
    public static boolean handoverInProgress = false;
    public static String lastRegistrationPhrase = "";
    public static int registrationFailCount = 0;
    private static int registrationRetryCount = 0;
    private static int analyticsRetryCount = 0;
    private final ConnectionManager connectionManager = Engine.getInstance().getConnectionManager();

    public static class AlarmHandler
    {
        private static final ObservableMap<Integer, String> phraseCache = new ObservableMap<>(true);
        private static boolean dialogFlag = false;
        private final SipService service;

        /**
         * Each byte becomes two lowercase hex digits, so the result is twice the input length. For
         * example, {0x0A, (byte)0xFF} gives "0aff", and an empty array gives "". The result is
         * also logged.
         */
        public static String toHexString(byte[] buffer) {
            StringBuilder stringBuffer = new StringBuilder();
            for (int i = 0; i < buffer.length; i++) {
                stringBuffer.append(String.format("%02x", buffer[i]));
            }
            String hexstring = stringBuffer.toString();
            AppLog.logInfo("SmartChat:NgnSipService", "hexstring = "+hexstring);
            return hexstring;

        }
        /**
         * Always returns 0, whatever the code. Codes not listed fall through to the default case
         * and do nothing beyond the logging and special error handling above.
         */
        public int onStackEvent(StackEvent e)
        {
            
            final short type = e.getCode();
			AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent: code = "+type);
            // Runs for every event code before the switch, including codes the switch ignores.
            SipService.handleSpecialErrorCode(type);
            switch (type)
            {
                case 951: // stack started
                {
                    // The state is set to STARTED before the registration thread starts, so that
                    // thread already sees the stack as started.
                    Engine.getInstance().getStackSettings().getSipStack().setState(NgnSipStack.StackState.STARTED);
                    AppLog.logDebug("SmartChat:NgnSipService", "Stack started");
                    
                    resetSessionState();
                    getPendingCount();
                    
                    // Registration runs on its own thread so this stack callback returns without
                    // waiting for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RegistrationRulesUtil.onSipStackStarted();
                        }
                    }).start();
                    break;
                }
                case 953: // stack stopped
                {
                    Engine.getInstance().getStackSettings().getSipStack().setState(NgnSipStack.StackState.STOPPED);
                    SipService.earlyMediaEnabled = false;
                    AppLog.logDebug("SmartChat:NgnSipService", "Stack stopped");
                    // Outbox messages are marked failed only while the app is in the foreground.
                    // The status label is refreshed only when no sync is running.
                    if(AppLibRegistry.getAppInstance().isForeground()) {
                        MessagingServiceImpl.markAllOutboxSmsAsFailed();
                        if (!Engine.getInstance().getMessagingService().isSyncing()) {
                            Engine.getInstance().getMessagingService().getStatusLabel(true);
                            AppLog.logDebug("SmartChat:NgnSipService", "Emptied multipart sms table");
                        }
                    }
                    if(RegistrationRulesUtil.getIntfType() == InterfaceType.TYPE_WLAN) {
                        WlanHandler.handleWlanStop();
                    }
                    // With the tunnel up, closing it is the only recovery step here. The
                    // registration retry timer is considered only when the tunnel is not up.
                    if (NgnSipService.getTunnelState() == TunnelState.TUNNEL_UP) {
                        NgnSipService.closeIpsecTunnel();
                    }else {
                        AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent SIM Status==> "+handoverInProgress);
                        AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.isRSSIHysterisisTimerRunning ==> "+RegistrationRulesUtil.hysteresisTimerRunning);
                        AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent Engine.getInstance().isStarted() ==> "+Engine.getInstance().isStarted());
                        AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.isSocTimerRunning() ==> "+RegistrationRulesUtil.isSocTimerRunning());
                        // The retry timer is armed only when all of these hold: a handover is in
                        // progress, no hysteresis timer is running, the engine is started, and no
                        // SoC timer is running. The timer call's result becomes resumePending.
                        if(handoverInProgress && 
                        		!RegistrationRulesUtil.hysteresisTimerRunning && Engine.getInstance().isStarted() &&
                        		!RegistrationRulesUtil.isSocTimerRunning()) {
                        	AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady true ");
                        	resumePending = TimerHandler.getInstance().manageRegRetryTimer(true);	
                        }else {
                        	AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady false ");
                        }
                    }
                    // Listeners are notified only after the state is STOPPED and the cleanup above
                    // has run.
                    service.notifyStackStateChanged();
                    break;
                }
                case 954: // stack failed to start
                {
                    AppLog.logDebug("SmartChat:NgnSipService",
                            String.format("Failed to start the stack. \nAdditional info:\n%s",
                                    e.getPhrase()));
                    Engine.getInstance().getStackSettings().getSipStack().setState(NgnSipStack.StackState.STOPPED);
                    resetSessionState();
                    // A failed start is treated like a stop. Unlike the stopped case, the retry
                    // timer is armed here without any condition.
                    SipService.resumePending = TimerHandler.getInstance().manageRegRetryTimer(true);
                    service.notifyStackStateChanged();
                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
                    break;
                }

                case 955: // stack failed to stop
                {
                    AppLog.logDebug("SmartChat:NgnSipService", "Failed to stop the stack");
                    // A failed stop leaves the stack marked STARTED, and a registration retry is
                    // still scheduled.
                    Engine.getInstance().getStackSettings().getSipStack().setState(NgnSipStack.StackState.STARTED);
                    SipService.resumePending = TimerHandler.getInstance().manageRegRetryTimer(true);
                    

                    break;
                }

                case 956: // stack disconnected
                {
                    AppLog.logDebug("SmartChat:NgnSipService", "Stack disconnected");
                    conferenceSubscribed = false;
                    getPassword();
                    stop();
                    getUsername();
                    // The state is read again inside the thread because it can change after this
                    // event. A stack that is already STOPPING or STOPPED is left alone, so stop is
                    // not requested twice.
                    new Thread(new Runnable() {
                    	@Override
                    	public void run() {
                    		StackState stackState = NgnSipService.getStackState();
                            AppLog.logDebug("SmartChat:NgnSipService", "Inside stack stop thread: StackState = " + stackState);
                            if (stackState == StackState.STOPPING	|| stackState == StackState.STOPPED)
                            {
                                AppLog.logDebug("SmartChat:NgnSipService", "Stack is already stopped or in the stopping state");
                            }
                            else
                            {
                                AppLog.logDebug("SmartChat:NgnSipService", "Stopping the stack");
                                Engine.getInstance().getStackSettings().stopStack();
                            }
                    	}
                    }).start();
                    break;
                }

                case 957: // stack keepalive
                {
                	AppLog.logDebug("SmartChat:NgnSipService", "Stack keepalive received");
                	stop();
                    break;
                }
               case 958: // IPsec tunnel up, phrase carries the local ip
                {
                    // Counters are reset and the local address from the phrase is stored before
                    // the registration thread starts. This way registration on the new tunnel
                    // starts from zero and uses that address.
                    NgnSipService.hangUpCall2(TunnelState.TUNNEL_UP);
                    AppLog.logDebug("SmartChat:NgnSipService", "IPSec Tunnel is uplocal ip"+e.getPhrase());
                    resetSessionState();
                    NgnSipService.sipConfig.setLocalIp(e.getPhrase());
                    registrationRetryCount = 0;
                    analyticsRetryCount = 0;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RegistrationRulesUtil.onIPSecTunnelEstablished();
                        }
                    }).start();
                    break;
                }

                case 961: // IPsec dpd
                {
                    // Fixed interval of 10000 ms, i.e. 10 s.
                    long dpdMs = 10000L;
                    TimerHandler.getInstance().manageIpsecDpdTimer(true, dpdMs);
                    break;
                }


                case 962: // IPsec dpd while idle
                {
                    int unconnectedDpd = Engine.getInstance().getConfig()
                            .getInt("configAcs_IDLE_DPD", NgnConfigKeys.ipsecIdleDpdKey);
                    // The configured value is in seconds. For example, 30 becomes 30000 ms.
                    int dpdMs = unconnectedDpd *1000;
                    TimerHandler.getInstance().manageIpsecDpdTimer(true, dpdMs);
                    break;
                }



                case 960: // IPsec destination unreachable, phrase carries the retrials left
                {
                   AppLog.logDebug("SmartChat:NgnSipService", "ipsec dst unreachable");
                    AppLog.logDebug("SmartChat:NgnSipService", "ipsec_dest_unreachableretrials left = "+e.getPhrase());
                    
                    // The phrase carries the number of retrials left. An empty phrase keeps the
                    // previous count, and a non-numeric phrase makes parseInt throw.
                    if(!NgnStringUtils.isEmpty(e.getPhrase())){
                    	analyticsRetryCount = Integer.parseInt(e.getPhrase());                    	
                    }
                    conferenceSubscribed = false;
                    getPassword();
                    stop();
                    getUsername();
                    // The tunnel is marked down before the stack state is read below.
                    NgnSipService.sipStack.setTunnelState(TunnelState.TUNNEL_DOWN);
                    resetSessionState();
                    AppLog.logDebug("SmartChat:NgnSipService", "StackState = " + NgnSipService.sipStack.getState());

                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
                    // Unlike the disconnected case, NONE also counts as already stopped here.
                    if (NgnSipService.sipStack.getState() == StackState.STOPPING || NgnSipService.sipStack.getState() == StackState.STOPPED
                            || NgnSipService.sipStack.getState() == StackState.NONE) {

                        AppLog.logDebug("SmartChat:NgnSipService", "Stack is already stopped or in the stopping state");
                        if(handoverInProgress && 
                        		!RegistrationRulesUtil.hysteresisTimerRunning && Engine.getInstance().isStarted() &&
                        		!RegistrationRulesUtil.socTimerRunning) {
                        	AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                        	// While retrials remain, the tunnel is reopened directly on a worker
                        	// thread. At zero, recovery is left to the registration retry timer.
                        	if (analyticsRetryCount > 0) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {                                	
                                    	NgnSipService.openIpsecTunnel();
                                    	
                                    }
                                }).start();
                            }else {
                                  resumePending = TimerHandler.getInstance().manageRegRetryTimer(true);	
                            }
                        }else {
                        	AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady false ");
                        }
                        
                    } else {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AppLog.logDebug("SmartChat:NgnSipService", "Inside stack stop thread: StackState = "
                                        + NgnSipService.getStackState());
                                // Stops only if the stack is still started when the thread runs.
                                if (NgnSipService.isStackStarted()) {
                                    AppLog.logDebug("SmartChat:NgnSipService", "Stopping the stack");
                                    Engine.getInstance().getStackSettings().stopStack();
                                }
                            }
                        }).start();
                    }

                    break;
                  }
                case 959: // IPsec interface down
                {
                    NgnSipService.sipStack.setTunnelState(TunnelState.TUNNEL_DOWN);
                    
                    resetSessionState();
                    // The retry decision here does not depend on the stack state. Registration is
                    // then marked as not registered.
                    if(handoverInProgress && 
                    		!RegistrationRulesUtil.hysteresisTimerRunning && Engine.getInstance().isStarted() &&
                    		!RegistrationRulesUtil.isSocTimerRunning()) {
                       AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                       resumePending = TimerHandler.getInstance().manageRegRetryTimer(true);	
                    }else{
                    	AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady fasle ");
                    }                    
                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);

                    // Stop stack in a worker thread
                    if (NgnSipService.sipStack.getState() == StackState.STOPPING || NgnSipService.sipStack.getState() == StackState.STOPPED
                            || NgnSipService.sipStack.getState() == StackState.NONE) {

                        AppLog.logDebug("SmartChat:NgnSipService", "Stack is already stopped or in the stopping state");
                        if(handoverInProgress && 
                        		!RegistrationRulesUtil.hysteresisTimerRunning && Engine.getInstance().isStarted() &&
                        		!RegistrationRulesUtil.socTimerRunning) {
                        	AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                        	resumePending = TimerHandler.getInstance().manageRegRetryTimer(true);	
                        }else {
                        	AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady false ");
                        }
                    } else {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AppLog.logDebug("SmartChat:NgnSipService", "Inside stack stop thread: StackState = "
                                        + NgnSipService.sipStack.getState());
                                // Rechecked in the worker thread because the state can change
                                // after the event. This path calls sipStack.stop() directly rather
                                // than going through the stack settings.
                                if (NgnSipService.sipStack.getState() != StackState.STOPPING
                                        && NgnSipService.sipStack.getState() != StackState.STOPPED
                                        && NgnSipService.sipStack.getState() != StackState.NONE) {
                                    AppLog.logDebug("SmartChat:NgnSipService", "Stopping the stack");
                                    NgnSipService.sipStack.stop();
                                }
                            }
                        }).start();
                    }

                    break;
                }

                // Authentication and certificate failures share one path. The stack is not stopped
                // here, and a retry is only armed under the handover conditions.
                case 963: // IPsec authentication failure
                case 964: // IPsec certificate failure
                {
                    AppLog.logDebug("SmartChat:NgnSipService", "ipsec auth or cert failure");
                    conferenceSubscribed = false;
                    getPassword();
                    stop();
                    getUsername();
                    NgnSipService.sipStack.setTunnelState(TunnelState.TUNNEL_DOWN);
                    resetSessionState();
                    AppLog.logDebug("SmartChat:NgnSipService", "StackState = " + NgnSipService.sipStack.getState());

                    RegistrationRulesUtil.setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
                    
                    if(handoverInProgress && 
                    		!RegistrationRulesUtil.hysteresisTimerRunning && Engine.getInstance().isStarted() &&
                    		!RegistrationRulesUtil.socTimerRunning) {
                       AppLog.logDebug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                       resumePending = TimerHandler.getInstance().manageRegRetryTimer(true);	
                    }
                    break;
                }
               
               case 965: { // transport disconnected
                   // The connection is looked up only for the warning. If no profile matches, the
                   // message shows "null".
                   NetworkConnection conn = (NetworkConnection) service.connectionManager.getProfiles()
                           .getConnection(new NetworkConnection.ConnectionId(e.getConnectionId()));
                   AppLog.logWarning("SmartChat:NgnSipService", "Stack transport disconnected -> " + conn);
                   break;
                }
               default:
                   break;
            }

            return 0;
        }

    }
}
