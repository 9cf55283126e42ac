package com.selnevan.ello.ngn.sip;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.text.TextUtils;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsEvents;
import com.selnevan.ello.analytics.AnalyticsRecord;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.RegistrationException;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSessionBase;
import com.selnevan.ello.ngn.call.ConferenceDialog;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.call.NgnSessionBase;
import com.selnevan.ello.ngn.call.NgnSessionBase.SessionState;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.call.PublicationManager;
import com.selnevan.ello.ngn.call.SmsSession;
import com.selnevan.ello.ngn.events.EventType;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnPublicationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventArgs;
import com.selnevan.ello.ngn.events.PublicationEventType;
import com.selnevan.ello.ngn.events.RegistrationEventType;
import com.selnevan.ello.ngn.events.SubscriptionEventType;
import com.selnevan.ello.ngn.store.NgnCredentials;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.ObservableMap;
import com.selnevan.ello.ngn.util.UssdResponse.MessageType;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.remotetester.RemoteTesterReporter;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.io.ByteArrayOutputStream;
import org.fenvavia.tinyWRAP.DialogEvent;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;

/**
 * All state here is static and shared by every instance; only the handler and the config store
 * belong to the instance. The tinyWRAP constants give the event codes used unqualified in the
 * switch.
 */
public class SipService implements NgnCredentials, tinyWRAPConstants
{
	private static int pingTimer = 0;
	private static int refreshValue = 0;
	private static int error404Count = 0;
	private static int error403Count = 0;
	private static int error401Count = 0;
	private static int activeCallCount = 0;
	/**
	 * This is true only from a connected register dialog until that dialog starts terminating or
	 * has terminated.
	 */
	public static boolean isElloCallAvailable = false;
	public static boolean isConferenceSubscribed = false;
	public static boolean isMtCallPending = false;
	// Register contact uri
	public static String myContact = null;
	public static String activeRoute = null;
	public static String defaultRoute = null;
	public static String pcscfAddress = null;
	public static int activeNetworkType = -1;
	public static boolean isRegisteredOnWifi = false;
	private static PowerManager.WakeLock registrationWakeLock;
	public static boolean isRegisteredOnCellular = false;
	public static boolean isEarlyMediaEnabled = false;
	/**
	 * This is set by a transport error during a connected call and cleared when it is consumed at
	 * register termination or during a handover.
	 */
	public static boolean transportErrorOccurred = false;
	public static boolean activeEarlyMedia = false;
	public static boolean handoverInProgress = false;
	/**
	 * Cleared when registration succeeds, and set again only when the register dialog terminates
	 * while early media was active.
	 */
	public static boolean autoAnswerEnabled = true;
	private static long lastEventTime;
	private static int lastEventCount;
	private static long configPull403StartTimeMillis;
	private static int configPull403Count;
	public static boolean resumePending = false;
	public static ConferenceDialog activeSubscription;
	public static ConnectivityManager.NetworkCallback networkCallback;
	public static String conferenceUri = "";
	public static int expectedParticipants = 5;
	private static String currentActiveNo;
	private static CarrierRules appContext = null;
	private static int analyticsRetryCount = 0;
	/**
	 * The handler keeps a back reference so it can broadcast through this service.
	 */
	private final AlarmHandler dialogHandler = new AlarmHandler(this);
	private final NgnPreferences configStore = Engine.getInstance().getConfig();

	/**
	 * Handles the SIP dialog events reported by the native stack.
	 */
	public static class AlarmHandler {
		private final static ObservableMap<Integer, String> hashMap = new ObservableMap<>(true);
		private static boolean activeDialogEventOccurred = false;
		private final SipService sipService;

		public AlarmHandler(final SipService sipService) {
			super();
			this.sipService = sipService;
		}

		/**
		 * Events without a base session are ignored, and the method returns 0 for every event.
		 */
		public int onDialogEvent(final DialogEvent e) {
			String phrase = e.getPhrase();
			final short code = e.getCode();
			NgnAVSession session;
			NgnSessionBase publicationSession;
			NgnSessionBase subscriptionSession;

			final SipSession baseSession = e.getBaseSession();
			if (baseSession != null) {
				final long id = baseSession.getId();
				final SipMessage message = e.getSipMessage();
				// The code reported by the event is used unless the stack attached a SIP response,
				// in which case the real SIP status code is logged and broadcast.
				short responseCode = code;
				if (message != null && message.isResponse()) {
					responseCode = message.getResponseCode();
				}

				AppLog.logWarning( "SmartChat:NgnSipService", String.format("OnDialogEvent (%d,%s,%d)", responseCode, phrase, id) );
				// Dispatch uses the event code, not the response code. In each case the register
				// session is checked first, then AV, publication and subscription sessions.
				switch( code )
				{
					case tsip_event_code_dialog_transport_error:
						AppLog.logDebug("SmartChat:NgnSipService", "tsip_event_code_dialog_transport_error");
						if( NgnAVSession.hasConnectedSession() )
						{
							final int connNetType = NetworkUtils.getConnectionType();
							// The carrier-rules instance is fetched lazily and then kept in the
							// static field.
							if (SipService.appContext == null)
								SipService.appContext = AppLibRegistry.getAppInstance();
							// INVITE_TIMEOUT is recorded only while a call is connected. The flag
							// set next is consumed when the register dialog terminates, or when a
							// call ends during a handover.
							SipService.appContext.registerListener("INVITE_TIMEOUT", connNetType, AnalyticsRecord.EventType.MO);
							transportErrorOccurred = true;
							AppLog.logWarning("SmartChat:NgnSipService", "Transport error jitterBuffer: " + RegistrationRulesUtil.computeAvgJitter());
							AppLog.logWarning("SmartChat:NgnSipService", "Transport error packetloss: " + RegistrationRulesUtil.computeAvgPkLoss());
						}
						if( NetworkService.registerSession != null &&
								NetworkService.registerSession.getSessionId() == id )
						{
							AppLog.logDebug( "SmartChat:NgnSipService", "Registration" );
							// The release is guarded by isHeld because releasing a wake lock that
							// is not held throws.
							if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
								AppLog.logWarning("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock released");
								registrationWakeLock.release();
							}
							isEarlyMediaEnabled = true;
							isConferenceSubscribed = false;
						}
						break;
					case tsip_event_code_dialog_terminating:
						if (NetworkService.registerSession != null && NetworkService.registerSession.getSessionId() == id) {
							AppLog.logDebug("SmartChat:NgnSipService", "tsip_event_code_dialog_terminating for register dialog received");
							NetworkService.registerSession.setSessionState(SessionState.TERMINATING);
							isElloCallAvailable = false;
							isConferenceSubscribed = false;

							getListener();
							isAuthenticated();
							sipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(id, RegistrationEventType.UNREGISTRATION_INPROGRESS,
									code, phrase));
						} else if ((session = NgnAVSession.getSession(id)) != null) {

							final int connNetType = NetworkUtils.getConnectionType();
							AppLog.logDebug("SmartChat:NgnSipService", "connNetType is " + connNetType);
							try {
								AppLog.logDebug("SmartChat:NgnSipService", "WiFiCallEnd Analytics");
								if (SipService.appContext == null)
									SipService.appContext = AppLibRegistry.getAppInstance();

								AvSessionBase.CallState state = session.getCallState();
								AppLog.logDebug("SmartChat:NgnSipService", "Session state" + state);
								if (state == AvSessionBase.CallState.INPROGRESS) {
									AppLog.logDebug("SmartChat:NgnSipService", "WiFiCallEnd due to call disconnected from Mo side when wifi call is in progress state ");
									SipService.appContext.registerListener("FAILED_" + responseCode, connNetType, AnalyticsRecord.EventType.MO);
								} else if (state == AvSessionBase.CallState.INCALL ||
										state == AvSessionBase.CallState.REMOTEHOLD ||
										state == AvSessionBase.CallState.HOLD ||
										state == AvSessionBase.CallState.HOLD_INPROGRESS ||
										state == AvSessionBase.CallState.TERMINATING) {
									final int avgJitter = RegistrationRulesUtil.computeAvgJitter();
									final int packetLoss = RegistrationRulesUtil.computeAvgPkLoss();
									AppLog.logDebug("SmartChat:NgnSipService", "WiFiCallEnd Due to Handover triggered avgJitter: " + avgJitter);
									AppLog.logDebug("SmartChat:NgnSipService", "WifiCallAnalytics UI term packetLoss: " + packetLoss);
									AppLog.logDebug("SmartChat:NgnSipService", "WiFiCallEnd due to 200 OK response for BYE sent avgJitter: " + avgJitter);
									// The call is classed HANDOVER when a handover was triggered
									// and NORMAL otherwise.
									final String callCClass = HandoverUtil.isHandoverTriggered() ? "HANDOVER" : "NORMAL";
									if (session.incomingCall)
										SipService.appContext.scheduleEvent(session.wifiCallEventId, callCClass, packetLoss, avgJitter, AnalyticsUtil.CallDirection.MT, connNetType);
									else
										SipService.appContext.scheduleEvent(session.wifiCallEventId, callCClass, packetLoss, avgJitter, AnalyticsUtil.CallDirection.MO, connNetType);
								}
							} catch (RegistrationException exception) {
								AppLog.logDebug("SmartChat:NgnSipService", "onWiFiCallEnd Analytics Exception");
								exception.printStackTrace();
							}
							session.setSessionState(SessionState.TERMINATING);
							session.onStateChanged(AvSessionBase.CallState.TERMINATING);
							sipService.broadcastInviteEventWithSipCode(new NgnInviteEventArgs(id, EventType.TERMWAIT, session.getMediaType(), phrase), responseCode);
						} else if ((publicationSession = PublicationManager.getPublication(id)) != null) {
							publicationSession.setSessionState(SessionState.TERMINATING);
							sipService.broadcastPublicationEvent(new NgnPublicationEventArgs(id,
									PublicationEventType.UNPUBLICATION_INPROGRESS, code, phrase));
						} else if ((subscriptionSession = ConferenceDialog.getSubscription(id)) != null) {
							subscriptionSession.setSessionState(SessionState.TERMINATING);
							sipService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(id,
									SubscriptionEventType.UNSUBSCRIPTION_INPROGRESS, code, phrase,
									null, null, ((ConferenceDialog) subscriptionSession).getEventType()));
						}
						break;

					case tsip_event_code_dialog_connecting:
						if (NetworkService.registerSession != null && NetworkService.registerSession.getSessionId() == id) {
							NetworkService.registerSession.setSessionState(SessionState.CONNECTING);
							sipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(id,
									RegistrationEventType.REGISTRATION_INPROGRESS, code, phrase));
						} else if ((session = NgnAVSession.getSession(id)) != null) {
							session.setSessionState(SessionState.CONNECTING);
							session.onStateChanged(AvSessionBase.CallState.INPROGRESS);

							AppLog.logWarning( "SmartChat:NgnSipService", "InviteState.INPROGRESS callCategory" + session.getCallIndex() );
							sipService.broadcastInviteEvent(new NgnInviteEventArgs(id, EventType.INPROGRESS,
									session.getMediaType(), phrase),
									responseCode, session.getRemotePartyUri(), session.getCallIndex());
						} else if ((publicationSession = PublicationManager.getPublication(id)) != null) {
							publicationSession.setSessionState(SessionState.CONNECTING);
							sipService.broadcastPublicationEvent(new NgnPublicationEventArgs(id,
									PublicationEventType.PUBLICATION_INPROGRESS, code, phrase));
						} else if ((subscriptionSession = ConferenceDialog.getSubscription(id)) != null) {
							subscriptionSession.setSessionState(SessionState.CONNECTING);
							sipService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(id,
									SubscriptionEventType.SUBSCRIPTION_INPROGRESS, code, phrase,
									null, null, ((ConferenceDialog) subscriptionSession).getEventType()));
						}
						break;

					case tsip_event_code_dialog_connected:
						Engine.getInstance();
						final boolean useKeepAlive = Engine.getInstance().getConfig().getBoolean("NETWORK_USE_KEEPALIVE", NgnConfigKeys.DEFAULT_USE_KEEPALIVE);

						// The periodic refresh is matched by phrase before the register session
						// id, so a refresh only updates the timers and the wake lock and never
						// reruns the first-registration setup below.
						if (phrase.equalsIgnoreCase("Periodic SIP Register")) /*For periodic registration*/ {
							AppLog.logDebug("SmartChat:NgnSipService", "Read the refresh value");
							// The refresh value is in seconds and the timers take milliseconds;
							// for example, 600 becomes 600000.
							refreshValue = message.getRefreshValue();
							TimerHandler.getInstance().updateRegRefreshInterval(refreshValue * 1000);

							if (useKeepAlive && !NetworkService.sipConfig.getTransport().contains("UDP")) /* keep alive below 21 sec is raised to 20 sec, none falls back to the ping timer */ {
								int keepAlive1 = message.getKeepAlive();
								AppLog.logDebug("SmartChat:NgnSipService", "message.keepalive in case of periodicReg : " + keepAlive1);
								// Keep-alive values from 1 to 20 are raised to 20, while 0,
								// negatives and exactly 21 fall back to the configured ping timer;
								// values above 21 are kept. Examples: 15 becomes 20, 21 becomes
								// the ping timer, 30 stays 30.
								if (keepAlive1 <= 21) {
									if (keepAlive1 > 0 && keepAlive1 < 21) {
										keepAlive1 = 20;
									} else {
										keepAlive1 = sipService.configStore.getInt("NETWORK_PING_TIMER", NgnConfigKeys.DEFAULT_PING_TIMER);
									}
								}

								pingTimer = keepAlive1;
								AppLog.logDebug("SmartChat:NgnSipService", "Sending keep alive after periodic reg pingTimer = " + pingTimer);

								TimerHandler.getInstance().updateKeepAliveInterval(pingTimer * 1000);
							}
							if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
								AppLog.logDebug("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
								registrationWakeLock.release();
							}
						} else if (NetworkService.registerSession != null && NetworkService.registerSession.getSessionId() == id) {
							if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
								AppLog.logDebug("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock Released wake lock");
								registrationWakeLock.release();
							}
							NetworkService.registerSession.setSessionState(SessionState.CONNECTED);
							if (RemoteTestUtil.isRemoteTestInProgress()) {
								RemoteTesterReporter.report("Registered");
							}
							isElloCallAvailable = true;
							if (RegistrationRulesUtil.getIntfType() == RegistrationRulesUtil.InterfaceType.TYPE_WLAN) {
								isRegisteredOnWifi = true;
								AppLog.logDebug("SmartChat:NgnSipService", "App is Registered On Wifi ");
								isRegisteredOnCellular = false;
								NetworkUtils.onWifiRegistered();
							} else {
								isRegisteredOnCellular = true;
								AppLog.logDebug("SmartChat:NgnSipService", "App is Registered On Cellular ");
								isRegisteredOnWifi = false;
							}
							// A successful registration clears all error counters and the 403
							// config-pull window, so later failures are counted from zero.
							autoAnswerEnabled = false;
							isConferenceSubscribed = false;
							error404Count = 0;
							error401Count = 0;
							error403Count = 0;
							activeCallCount = 0;
							lastEventTime = 0;
							lastEventCount = 0;
							configPull403StartTimeMillis = 0;
							configPull403Count = 0;
							// After a successful registration the retry interval goes back to 5000
							// ms.
							TimerHandler.getInstance().updateRegRetryInterval(5000);
							NetworkService.updatePcscfAddress();
							RegistrationRulesUtil.updateRegistrationStatus();

							sipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(id,
									RegistrationEventType.REGISTRATION_OK, responseCode, phrase));
							getPendingCount();
							refreshValue = message.getRefreshValue();
							TimerHandler.getInstance().manageRegisterRefreshTimer(true, refreshValue * 1000);

							// The contact is built as host:port followed by the active route, or
							// by ";lr" when there is none; for example "host:5060;lr".
							if (activeRoute != null) {
								myContact = NetworkService.sipConfig.getHost() + ":" + NetworkService.sipConfig.getPort() + ";" + activeRoute;
							} else {
								myContact = NetworkService.sipConfig.getHost() + ":" + NetworkService.sipConfig.getPort() + ";lr";
							}

							if (useKeepAlive && !NetworkService.sipConfig.getTransport().contains("UDP")) {
								// Same clamp as for a periodic refresh: 1 to 20 becomes 20, 0,
								// negatives or 21 use NETWORK_PING_TIMER, and anything above 21 is
								// used unchanged.
								int keepAlive1 = message.getKeepAlive();
								AppLog.logDebug("SmartChat:NgnSipService", "message.keepalive " + keepAlive1);
								if (keepAlive1 <= 21) {
									if (keepAlive1 > 0 && keepAlive1 < 21) {
										keepAlive1 = 20;
									} else {
										keepAlive1 = sipService.configStore.getInt("NETWORK_PING_TIMER", NgnConfigKeys.DEFAULT_PING_TIMER);
									}
								}
								pingTimer = keepAlive1;
								AppLog.logDebug("SmartChat:NgnSipService", "Sending keep alive = " + pingTimer);
								// The first registration starts the keep-alive timer, while
								// periodic refreshes only change its interval.
								TimerHandler.getInstance().manageKeepAlive(true, pingTimer * 1000);
							}
							onRegistered();
						} else if ((session = NgnAVSession.getSession(id)) != null) {
							// A connected event with this phrase leaves the call state as it is.
							// The break also skips AnalyticsEvents.logAppRegister below.
							if (phrase.equalsIgnoreCase("Trigger Handover")) {
								break;
							} else
							{
								session.setSessionState(SessionState.CONNECTED);
								session.onStateChanged(AvSessionBase.CallState.INCALL);
								String remoteParty = null;
								if (TextUtils.isEmpty(session.getCallerId()) && session.incomingCall && session.getCallIndex() == 2) {
									AppLog.logWarning("SmartChat:NgnSipService", " SET  PRIAVTE_NUMBER_STRING : " + session.getCallerId());
									remoteParty = AppLibRegistry.AttachmentStreamReader.getPrivateNumber();
								} else {
									remoteParty = session.getRemotePartyUri();
								}

								RegistrationRulesUtil.updateRSSIPollInterval(RegistrationRulesUtil.sampleIntervalMs);
								AppLog.logWarning("SmartChat:NgnSipService", "mySession.getRemotePartyUri() : " + remoteParty + " myAVSession.sessionID " + session.getSessionId() + " callCategory " + session.getCallIndex());
								sipService.broadcastInviteEvent(new NgnInviteEventArgs(id, EventType.CONNECTED,
										session.getMediaType(), phrase),
										responseCode, remoteParty, session.getCallIndex());
							}
						} else if ((publicationSession = PublicationManager.getPublication(id)) != null) {
							publicationSession.setSessionState(SessionState.CONNECTED);
							sipService.broadcastPublicationEvent(new NgnPublicationEventArgs(id,
									PublicationEventType.PUBLICATION_OK, responseCode, phrase));
						} else if ((subscriptionSession = ConferenceDialog.getSubscription(id)) != null) {
							subscriptionSession.setSessionState(SessionState.CONNECTED);
							sipService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(id,
									SubscriptionEventType.SUBSCRIPTION_OK, responseCode, phrase,
									null, null, ((ConferenceDialog) subscriptionSession).getEventType()));
						}
						// This runs for every connected dialog, including calls, publications and
						// subscriptions, not only registration. Only the handover break above
						// skips it.
						AnalyticsEvents.logAppRegister();
						break;

					case tsip_event_code_dialog_terminated:
						if (NetworkService.registerSession != null && NetworkService.registerSession.getSessionId() == id) // Registration/De-Registration
						{
							AppLog.logDebug("SmartChat:NgnSipService", "Registration/De-Registration");
							if (registrationWakeLock != null && registrationWakeLock.isHeld()) {
								AppLog.logWarning("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock " + " released");
								registrationWakeLock.release();
							}
							// The state must be read before it is overwritten with TERMINATED,
							// because the decision about stopping the stack further down depends
							// on it.
							final SessionState previousState = NetworkService.registerSession.getSessionState();
							NetworkService.registerSession.setSessionState(SessionState.TERMINATED);
							if (RemoteTestUtil.isRemoteTestInProgress()) {
								RemoteTesterReporter.report("Deregistered");
							}
							getListener();
							getPassword();
							stop();
							getUsername();
							isConnected();

							RegistrationRulesUtil.resetStatsIndices();

							CallControl.ussdCall = false;
							isConferenceSubscribed = false;
							isElloCallAvailable = false;
							final int connNetType = NetworkUtils.getConnectionType();
							// The transport-error flag is used only once: it is cleared here and
							// every remaining AV session gets an ABNORMAL end event with fixed
							// loss and jitter of 1. A handover in progress suppresses this.
							if (transportErrorOccurred && !HandoverUtil.isHandoverTriggered())/*Sending death analytics event on Transport Error on Register*/ {
								transportErrorOccurred = false;
								for (int i = 0; i < NgnAVSession.getSessionCount(); i++) {
									session = NgnAVSession.getSessionAt(i);
									if (session != null) {
										AppLog.logDebug("SmartChat:NgnSipService", "connNetType" + connNetType);

										try {
											AppLog.logDebug("SmartChat:NgnSipService", "WiFiCallEnd due to transport error , when wifi call is in Connected state");
											if (SipService.appContext == null)
												SipService.appContext = AppLibRegistry.getAppInstance();
											if (session.incomingCall)
												SipService.appContext.scheduleEvent(session.wifiCallEventId, "ABNORMAL", 1, 1, AnalyticsUtil.CallDirection.MT, connNetType);
											else
												SipService.appContext.scheduleEvent(session.wifiCallEventId, "ABNORMAL", 1, 1, AnalyticsUtil.CallDirection.MO, connNetType);
										} catch (RegistrationException exception) {
											AppLog.logDebug("SmartChat:NgnSipService", "onWiFiCallEnd Analytics Exception");
											exception.printStackTrace();
										}
									}
								}
							}
							RegistrationRulesUtil.updateRegistrationStatus();

							sipService.broadcastRegistrationEvent(new NgnRegistrationEventArgs(id, RegistrationEventType.UNREGISTRATION_OK,
									responseCode, phrase));
							AppLog.logDebug("SmartChat:NgnSipService", "Deregistered: call markAllOutboxSmsAsFailed ");
							if (activeSubscription != null) {
								activeSubscription.markAllOutboxSmsAsFailed();
								activeSubscription = null;
							}

							if (activeEarlyMedia) {
								autoAnswerEnabled = true;
								activeEarlyMedia = false;
							}
							RegistrationRulesUtil.resetRegResFeatureTags();
							isElloCallAvailable = false;
							// previousState was read before TERMINATED was set. If the
							// registration had been connected and calls remain, the stack is left
							// running until the calls end; otherwise it is stopped now.
							if (previousState.equals(SessionState.CONNECTED) && NgnAVSession.getSessionCount() != 0) {
								AppLog.logDebug("SmartChat:NgnSipService", "periodic registration failed, wait for idle to stop the stack");
							} else {
								// The stop runs on its own thread so this dialog callback returns
								// without waiting for it, and it only fires while the stack is
								// STARTING or STARTED.
								new Thread(new Runnable() {
									@Override
									public void run() {
										if (NetworkService.sipStack.getState() == NgnSipStack.StackState.STARTING || NetworkService.sipStack.getState() == NgnSipStack.StackState.STARTED) {
											NetworkService.sipStack.stop();
										}
									}
								}).start();
							}
						} else if (SmsSession.isPagerModeSession(id)) // PagerMode IM
						{
							AppLog.logDebug("SmartChat:NgnSipService", "PagerMode IM");
							SmsSession.endPagerSession(id);
						} else if ((session = NgnAVSession.getSession(id)) != null) {// Audio/Video/MSRP(Chat, FileTransfer)
							AppLog.logDebug("SmartChat:NgnSipService", "Audio/Video/MSRP(Chat, FileTransfer)");
							CarrierRules appContext1 = AppLibRegistry.getAppInstance();

							boolean isRowIdExist1 = NgnAVSession.isCallEventIdExist(session.wifiCallEventId);

							AppLog.logDebug("SmartChat:NgnSipService", "case Audio/Video/MSRP isRowIdExist: " + isRowIdExist1);
							// Two sessions at this point means one call of a call-waiting pair has
							// ended.
							if (NgnAVSession.getSessionCount() == 2){
								AppLog.logDebug("SmartChat:NgnSipService", "Call waiting call disconnected");
								isRoaming();
							}
							// If the call ends while a hold is still in progress, the call waiting
							// behind it would never be answered, so it is accepted here instead.
							if (session.getCallState() == AvSessionBase.CallState.HOLD_INPROGRESS) /* entered in race condition - handle here*/
							{
								AppLog.logDebug("SmartChat:NgnSipService", "Entered in race condition");
								NgnAVSession callWaitingSession = NgnAVSession.getCallWaitingSession();
								if (callWaitingSession != null) {
									AppLog.logWarning("SmartChat:NgnSipService", "Accept call waiting after hold success");
									callWaitingSession.acceptCall();
								}
							}

							try {
								AppLog.logDebug("SmartChat:NgnSipService", "WiFiCallEnd Analytics");
								final int connNetType = NetworkUtils.getConnectionType();

								AppLog.logDebug("SmartChat:NgnSipService", "connNetType" + connNetType);
								AvSessionBase.CallState state = session.getCallState();
								AppLog.logDebug("SmartChat:NgnSipService", "Session state" + state);
								if (appContext == null)
									appContext = AppLibRegistry.getAppInstance();
								// During a handover the end event is always recorded as MO with
								// network type 1, whatever the session's direction was.
								if (HandoverUtil.isHandoverTriggered()) {
									transportErrorOccurred = false;

									final int avgJitter = RegistrationRulesUtil.computeAvgJitter();
									final int packetLoss = RegistrationRulesUtil.computeAvgPkLoss();
									AppLog.logDebug("SmartChat:NgnSipService", "WiFiCallEnd Due to Handover triggered avgJitter: " + avgJitter);
									AppLog.logDebug("SmartChat:NgnSipService", "WifiCallAnalytics UI term packetLoss: " + packetLoss);
									appContext.scheduleEvent(session.wifiCallEventId, "HANDOVER", packetLoss, avgJitter, AnalyticsUtil.CallDirection.MO, 1);

									RegistrationRulesUtil.onNotifyDeactivated();
								} else if (state == AvSessionBase.CallState.RINGING ||
										state == AvSessionBase.CallState.INPROGRESS
										|| state == AvSessionBase.CallState.EARLY_MEDIA) {
									AppLog.logDebug("SmartChat:NgnSipService", "WiFiCall Failed recieved 4xx/5xx/6xx ,when wifi call is in Ringing/Progess state/EarlyMedia: Call Counts ---" + CallControl.callCount);
									// More than two calls means the failure belongs to a three-way
									// conference rather than a plain MO call.
									if (CallControl.callCount > 2) {
										AppLog.logDebug("SmartChat:NgnSipService", "Conference Call Failed");
										appContext.registerListener("FAILED_" + responseCode, connNetType, AnalyticsRecord.EventType.THREE_WC);
									} else
										appContext.registerListener("FAILED_" + responseCode, connNetType, AnalyticsRecord.EventType.MO);
								} else if (state == AvSessionBase.CallState.INCALL ||
										state == AvSessionBase.CallState.HOLD ||
										state == AvSessionBase.CallState.HOLD_INPROGRESS ||
										state == AvSessionBase.CallState.REMOTEHOLD) {
									final int avgJitter = RegistrationRulesUtil.computeAvgJitter();
									final int packetLoss = RegistrationRulesUtil.computeAvgPkLoss();
									AppLog.logDebug("SmartChat:NgnSipService", "WiFiCallEnd Due to Handover triggered avgJitter: " + avgJitter);
									AppLog.logDebug("SmartChat:NgnSipService", "WifiCallAnalytics UI term packetLoss: " + packetLoss);
									AppLog.logDebug("SmartChat:NgnSipService", "WiFiCallEnd due to 200 OK response for BYE recieved avgJitter: " + avgJitter + " isRowIdExist: " + isRowIdExist1);
									// An end event is written only when no analytics row exists
									// yet for this call event id. An incoming call that was never
									// pending is logged as FAILED.
									if (!isRowIdExist1) {
										if (session.incomingCall) {
											if (!isMtCallPending)
												appContext.registerListener("FAILED", connNetType, AnalyticsRecord.EventType.MT);
											else
												appContext.scheduleEvent(session.wifiCallEventId, "NORMAL", packetLoss, avgJitter, AnalyticsUtil.CallDirection.MT, connNetType);
										} else
											appContext.scheduleEvent(session.wifiCallEventId, "NORMAL", packetLoss, avgJitter, AnalyticsUtil.CallDirection.MO, connNetType);
									}
									isMtCallPending = false;
								}
							} catch (RegistrationException exception) {
								AppLog.logDebug("SmartChat:NgnSipService", "onWiFiCallEnd Analytics Exception");
								exception.printStackTrace();
							}
							// The session is marked TERMINATED before its direction and call time
							// are copied, and those copies feed the final broadcast.
							session.setSessionState(SessionState.TERMINATED);
							session.onStateChanged(AvSessionBase.CallState.TERMINATED);
							final boolean isMTVoiceCall = session.incomingCall;
							final long mCallTime = session.getSessionTime();
							AppLog.logWarning("SmartChat:NgnSipService", " myAVSession.getCallerId(): " + session.getCallerId());
							AppLog.logWarning("SmartChat:NgnSipService", " myAVSession.isMTVoiceCall: " + session.incomingCall);
							AppLog.logWarning("SmartChat:NgnSipService", " myAVSession.isMTVoiceCall: " + isMTVoiceCall);
							String remoteParty = null;
							// An incoming call with an empty caller id and call index 2 is shown
							// with the private-number string instead of its URI.
							if (TextUtils.isEmpty(session.getCallerId()) && isMTVoiceCall && session.getCallIndex() == 2) {
								AppLog.logWarning("SmartChat:NgnSipService", " SET  PRIAVTE_NUMBER_STRING : " + session.getCallerId());
								remoteParty = AppLibRegistry.AttachmentStreamReader.getPrivateNumber();
							} else {
								remoteParty = session.getRemotePartyUri();
							}
							AppLog.logWarning("SmartChat:NgnSipService", "myAvSession.getRemotePartyUri() : " + remoteParty + " myAvSession.getSessionId" + session.getSessionId());
							String ownNumber = TelephonyUtils.getConferenceUri();
							// A remote party that is neither the conference URI nor the own number
							// is handled as a 1-1 call; otherwise the conference legs are torn
							// down.
							if (!remoteParty.equalsIgnoreCase(conferenceUri) && !remoteParty.equalsIgnoreCase(ownNumber)) {
								AppLog.logWarning("SmartChat:NgnSipService", "Recived Bye for 1-1 normal call " + session.wifiCallEventId);
								AvSessionBase.CallState state = session.getCallState();
								int nSize = NgnAVSession.getSessionCount();
								AppLog.logDebug("SmartChat:NgnSipService", "Session state and size" + state + nSize);
								NgnAVSession holdCall = NgnAVSession.getHoldCallSession();
								// A held call is resumed automatically only when auto-resume is
								// enabled, the code is 903, and the end was not caused by an
								// incoming BYE.
								if (holdCall != null && appContext1.isAutoResumeEnabled() && responseCode == 903
										&& !phrase.equalsIgnoreCase("Incoming BYE")) {
									AppLog.logDebug("SmartChat:NgnSipService", "resuming the call");
									holdCall.resumeCall();
									holdCall.onStateChanged(AvSessionBase.CallState.RESUME_INPROGRESS);
								}
								// With other sessions still present, the end event is written with
								// MT direction.
								if (nSize > 1) {
									/* Start SessionEnd analytics event */
									final int connNetType = NetworkUtils.getConnectionType();
									final int avgJitter = RegistrationRulesUtil.computeAvgJitter();
									final int packetLoss = RegistrationRulesUtil.computeAvgPkLoss();
									AppLog.logDebug("SmartChat:NgnSipService", "  avgJitter: " + avgJitter);
									final String callClass = HandoverUtil.isHandoverTriggered() ? "HANDOVER" : "NORMAL";
									try {
										appContext.scheduleEvent(session.wifiCallEventId, callClass, packetLoss, avgJitter, AnalyticsUtil.CallDirection.MT, connNetType);
									} catch (RegistrationException exception) {
										exception.printStackTrace();
									}

								}
								if (nSize == 1) {
									NgnAVSession secondaryAVSession = NgnAVSession.getConferenceSession();
									if (secondaryAVSession != null && secondaryAVSession.getCallState() != AvSessionBase.CallState.TERMINATING) {
										AppLog.logWarning("SmartChat:NgnSipService", "Received BYE for both first and second calls");

									}
								}
							} else {
								AppLog.logDebug("SmartChat:NgnSipService", "terminate for merge call");
								final int avgJitter = RegistrationRulesUtil.computeAvgJitter();
								final int packetLoss = RegistrationRulesUtil.computeAvgPkLoss();
								AppLog.logDebug("SmartChat:NgnSipService", "avgJitter" + avgJitter);
								AppLog.logDebug("SmartChat:NgnSipService", "pkLoss" + packetLoss);
								final int connNetType = NetworkUtils.getConnectionType();
								AppLog.logDebug("SmartChat:NgnSipService", "connNetType" + connNetType);
								NgnAVSession secondaryAVSession = NgnAVSession.getConferenceSession();
								if (secondaryAVSession != null) {
									final String callId = secondaryAVSession.callId;
									try {
										AnalyticsUtil.onConfCallEnd("NORMAL", callId, packetLoss, avgJitter, connNetType);
									} catch (RegistrationException exception) {
										AppLog.logVerbose("SmartChat:NgnSipService", "onConfCallEnd Analytics Exception");
										exception.printStackTrace();
									}
								}

								AppLog.logWarning("SmartChat:NgnSipService", "NgnAVSession.connected_ConfMember.size()" + NgnAVSession.connectedConfMembers.size());
								// With more than two connected members the whole conference is
								// hung up; with fewer, the path used when a conference failed is
								// taken instead.
								if (NgnAVSession.connectedConfMembers.size() > 2)
									NgnAVSession.hangupConferenceLegs();
								else
									NgnAVSession.hangupConfCallLegsOnConfFail();
								if (null != NgnAVSession.conferenceMembers) {
									// Both collections are locked on themselves while being
									// cleared. Observers are removed before the entries, so nobody
									// is notified about the clearing.
									synchronized (NgnAVSession.conferenceMembers) {
										NgnAVSession.conferenceMembers.deleteObservers(); // removes all observers
										NgnAVSession.conferenceMembers.entries().clear(); // removes all entries
									}
								}
								if (null != NgnAVSession.connectedConfMembers)
								{
									synchronized (NgnAVSession.connectedConfMembers) {
										NgnAVSession.connectedConfMembers.clear();
									}
								}
								NgnAVSession.releaseSession(session);

							}
							int nSize = NgnAVSession.getSessionCount();
							AppLog.logWarning("SmartChat:NgnSipService", " AVSession.getSize() " + nSize);
							// Music playback is resumed only after the last session is gone and
							// only if this session had a handout pending.
							if (nSize == 0) {
								if( session.handoutPending) {
									AppLog.logWarning("SmartChat:NgnSipService", "  music resume ");
									Intent mIntentPlay = new Intent("com.android.music.musicservicecommand");
									mIntentPlay.putExtra("command", "play");
									AppContext.getContext().sendBroadcast(mIntentPlay);
								} else {
									AppLog.logWarning("SmartChat:NgnSipService", "  music no need to resume ");
								}
							}
							if (RemoteTestUtil.isRemoteTestInProgress()) {
								NgnAVSession.releaseSession(session);

							}
							// USSD sessions end here. The session is released, a USSD response is
							// broadcast, and the case breaks out, so no TERMINATED invite event is
							// sent for them.
							if (session.ussdMode) {
								AppLog.logWarning("SmartChat:NgnSipService", "Terminated came for USSD code: " + responseCode);
								NgnAVSession.releaseSession(session);

								// Any code of 299 or above counts as a failure except 903. For
								// example, 200 and 903 go on to parse the body, while 486 is
								// reported as Failure with no content.
								if (responseCode >= 299 && responseCode != 903) {
									sipService.broadcastUssdResponse(null, MessageType.Failure, responseCode);
									break;
								}

								final byte[] content = message.getSipContent();
								if (content == null || content.length == 0) {
									AppLog.logDebug("SmartChat:NgnSipService", "Invalid MESSAGE");
									sipService.broadcastUssdResponse(null, MessageType.Failure, responseCode);
									break;
								}

								// NUL bytes in the USSD body are turned into line feeds
								final byte[] contentArray = new byte[content.length];
								int j = 0;
								for (int i = 0; i < content.length; i++) {
									if (content[i] == 0x00) {
										contentArray[j] = 0x0A;
										j++;
									} else {
										contentArray[j] = content[i];
										j++;
									}
								}
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								baos.write(contentArray, 0, contentArray.length);
								// Converting the stream to a string this way decodes the bytes
								// with the platform default charset.
								String USSDResponse = new String("" + baos);
								AppLog.logWarning("SmartChat:NgnSipService", "Response XML: " + USSDResponse);
								sipService.broadcastUssdResponse(USSDResponse, MessageType.Success, responseCode);
								break;
							}
							sipService
									.broadcastInviteEventWithCallTime(new NgnInviteEventArgs(id, EventType.TERMINATED
											, session.getMediaType(), phrase),
											responseCode, remoteParty, session.getCallIndex(), isMTVoiceCall, mCallTime);

						}
						else if ((publicationSession = PublicationManager.getPublication(id)) != null)// Publication
						{
							AppLog.logDebug("SmartChat:NgnSipService", "Publication");
							NgnSessionBase.SessionState previousState = publicationSession.getSessionState();
							publicationSession.setSessionState(NgnSessionBase.SessionState.TERMINATED);

							// A publication that was TERMINATING ended as requested; any other end
							// means publishing failed.
							sipService.broadcastPublicationEvent(new NgnPublicationEventArgs(id,
									(previousState == NgnSessionBase.SessionState.TERMINATING) ? PublicationEventType.UNPUBLICATION_OK
											:
											PublicationEventType.PUBLICATION_NOK, responseCode, phrase));
						}
						else if ((subscriptionSession =
								ConferenceDialog.getSubscription(id)) !=
								null)// Subscription
						{
							AppLog.logDebug("SmartChat:NgnSipService", "Subscription");
							NgnSessionBase.SessionState previousState = subscriptionSession.getSessionState();
							subscriptionSession.setSessionState(NgnSessionBase.SessionState.TERMINATED);
							sipService.broadcastSubscriptionEvent(new NgnSubscriptionEventArgs(id,
									(previousState ==
											NgnSessionBase.SessionState.TERMINATING) ?
											SubscriptionEventType.UNSUBSCRIPTION_OK
											: SubscriptionEventType.SUBSCRIPTION_NOK, responseCode, phrase,
									null, null, ((ConferenceDialog) subscriptionSession).getEventType()));

							// A lost reg subscription restarts the stack
							ConferenceDialog subscription =
									ConferenceDialog.getSubscription(id);
							AppLog.logDebug("SmartChat:NgnSipService", "Subscription eventType = " + subscription.getEventType());
							// A lost Reg subscription restarts the stack only if it was connected
							// with no calls left, or if it was still connecting. The restart is
							// skipped when early media is active at the moment the thread runs.
							if (subscription.getEventType() == ConferenceDialog.SubscriptionType.Reg && (previousState.equals(SessionState.CONNECTED) && NgnAVSession.getSessionCount() == 0 || previousState.equals(SessionState.CONNECTING))) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										if (!activeEarlyMedia) {
											Engine.getInstance().getStackSettings().startStack();
										}
									}
								}).start();

							}
						} else if (SmsSession.findSession(id) != null) {
							AppLog.logDebug("SmartChat:NgnSipService", "NgnMessagingSession 3GPP");
							SmsSession.endPagerSession(id);
						}
						break;

					default:
						break;
				}
			}

			return 0;
		}
	}


}
