/*
 * Brings the calling engine up and down. It loads native libraries and registers media plugins
 * once, sets the media-session defaults, and then starts a fixed set of lazily created services.
 * Startup runs either in one pass through start() or in two passes through startPhase1() and
 * startPhase2(). The started, starting and phase flags are shared state read by the isXxx
 * accessors. Every start and stop method is synchronized on the instance, so they never
 * interleave. Each start path ends with a state broadcast carrying started=true, whether or not
 * every service started.
 */
package com.selnevan.ello.ngn;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.mms.MmsSettings;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.ixvolia.mmslib.MmsLibWrapper;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.activation.CountryCodeTable;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.media.EngineInit;
import com.selnevan.ello.ngn.store.CallService;
import com.selnevan.ello.ngn.store.NgnAccountManager;
import com.selnevan.ello.ngn.store.NgnContactStore;
import com.selnevan.ello.ngn.store.NgnCredentials;
import com.selnevan.ello.ngn.store.NgnEventStore;
import com.selnevan.ello.ngn.store.NgnHistoryStore;
import com.selnevan.ello.ngn.store.NgnLocationInfo;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.store.NgnSessionManager;
import com.selnevan.ello.ngn.store.PresenceSettings;
import com.selnevan.ello.ngn.sip.CallLogService;
import com.selnevan.ello.ngn.sip.ContactService;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.ngn.sip.NgnCacheService;
import com.selnevan.ello.ngn.sip.NgnConfigurationService;
import com.selnevan.ello.ngn.sip.NgnDatabaseService;
import com.selnevan.ello.ngn.sip.NgnLocationService;
import com.selnevan.ello.ngn.sip.NgnSipService;
import com.selnevan.ello.ngn.sip.PresenceSettingsImpl;
import com.selnevan.ello.ngn.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.services.messaging.MessagingService;
import com.selnevan.ello.services.messaging.conversation.MessagingServiceImpl;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.FeaturesUtil;

import org.fenvavia.tinyWRAP.MediaSessionMgr;
import org.fenvavia.tinyWRAP.ProxyAudioConsumer;
import org.fenvavia.tinyWRAP.ProxyAudioProducer;
import org.fenvavia.tinyWRAP.ProxyVideoConsumer;
import org.fenvavia.tinyWRAP.ProxyVideoProducer;
import org.fenvavia.tinyWRAP.SipStack;
import org.fenvavia.tinyWRAP.tmedia_pref_video_size_t;
import org.fenvavia.tinyWRAP.tmedia_profile_t;
import org.fenvavia.tinyWRAP.tmedia_srtp_mode_t;
import org.fenvavia.tinyWRAP.twrap_media_type_t;

/**
 * Subclasses can override getNativeServiceClass to change which background service start and stop
 * launch and halt.
 */
public abstract class NgnEngine {
	private final String logTag = "SmartChat:NgnEngine";

	/**
	 * Every native library is loaded from libDir with System.load, which needs an absolute path.
	 * The path is built at construction, so AppContext must already know the package name by then.
	 */
	private final String dataDir = String.format("/data/data/%s", AppContext.getPackageName());
	private final String libDir = String.format("%s/lib", dataDir);
	/**
	 * start() drives every flag itself, while startPhase1() sets started to true once phase 1
	 * alone has finished. So isStarted() can be true before any phase-2 service has run.
	 */
	private boolean started=false;
	private boolean starting=false;
	private boolean phase1Started=false;
	private boolean phase1Starting=false;
	private boolean phase2Started=false;
	private boolean phase2Starting=false;
	/**
	 * This stays null when no context existed at construction, and both stop paths check for null
	 * before cancelling notifications.
	 */
	private final NotificationManager notificationManager;
	private NgnPreferences config;
	private NgnAccountManager sipSettings;
	private NgnContactStore callSettings;
	private NgnCredentials accountSettings;
	private NgnSessionManager stackSettings;
	private PresenceSettings presenceSettings;
	private CallService mediaSettings;
	private NgnEventStore serviceSettings;
	private NgnLocationInfo profileSettings;
	private NgnHistoryStore chatSettings;
	private MessagingService messagingService;
	/**
	 * initialized guards initPlugins and jniLibLoaded guards loadJniLibrary, so plugin
	 * registration and library loading happen at most once per engine instance.
	 */
	private boolean initialized;
	private boolean jniLibLoaded;

	protected NgnEngine() {
		Context context = AppContext.getContext();
		if(context != null){
			notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		}else{
			notificationManager = null;
		}
	}


	/**
	 * Runs only until initialized is set. It loads the libraries, applies the media defaults and
	 * registers either the OpenSL ES plugin file or the proxy audio producer and consumer, then
	 * the proxy video plugins. If registration throws, initialized stays false, so the next call
	 * repeats configureMediaSession and registration but skips library loading.
	 */
	private void initPlugins() {
		if(!initialized){
			loadJniLibrary();
			configureMediaSession();

			if(AppContext.useOpenSles()){
				final String OPENSLES_PLUGIN_FILENAME = "libplugin_audio_opensles_armv5te.so";
				final String openSLESPluginPath = String.format("%s/%s", libDir, OPENSLES_PLUGIN_FILENAME);
				// The exception propagates out of start() or startPhase1(), leaving starting and
				// phase1Starting set to true until resetVariables clears them.
				if(MediaSessionMgr.registerAudioPluginFromFile(openSLESPluginPath) < 2){
					throw new RuntimeException("Failed to register audio plugin with path=" + openSLESPluginPath);
				}
				AppLog.logDebug(logTag, "Using OpenSL ES audio driver");
			}else{
				AppLog.logDebug(logTag,"Audioproducer");
				ProxyAudioProducer.registerPlugin();
				AppLog.logDebug(logTag,"Audioconsumer");
				ProxyAudioConsumer.registerPlugin();
			}
			AppLog.logDebug(logTag,"videoproducer");
			ProxyVideoProducer.registerPlugin();
			AppLog.logDebug(logTag,"videoconsumer");
			ProxyVideoConsumer.registerPlugin();
			AppLog.logDebug(logTag,"sip stack initialize");
			AppLog.logDebug(logTag,"proxy  plugin initialize");
			EngineInit.init();
			AppLog.logDebug(logTag,"NgnEngine initialize2 Exit");
			initialized = true;
		}
	}
	/**
	 * Called from initPlugins before getConfig().start() has run. It reads values through a config
	 * object that is created lazily and not yet started, falling back to the NgnConfigKeys
	 * defaults.
	 */
	public void configureMediaSession(){
		final NgnPreferences config = getConfig();
		String ipVersion = config.getString("NETWORK_IP_VERSION",NgnConfigKeys.DEFAULT_IP_VERSION);
		AppLog.logDebug(logTag,"NgnEngine Enter "+ipVersion);
		SipStack.initialize( ipVersion);
		AppLog.logDebug(logTag,"MediaSesionMgr-DefaultProfile");
		// The stored profile string is looked up by name through valueOf, so it must match a
		// constant of tmedia_profile_t.
		MediaSessionMgr.defaultsSetProfile(tmedia_profile_t.valueOf(config.getString("MEDIA_PROFILE",NgnConfigKeys.mediaProfile)));
		AppLog.logDebug(logTag,"MediaSesionMgr-DefaultSetMedia");
		// The media type is fixed to audio plus video and is not read from preferences.
		MediaSessionMgr.defaultsSetMediaType(twrap_media_type_t.twrap_media_audiovideo);

		AppLog.logDebug(logTag, "MediaSesionMgr-DefaultSetPrefVidedSize");
		MediaSessionMgr.defaultsSetPrefVideoSize(tmedia_pref_video_size_t.valueOf(PrefsConfig.VideoQos.getQosVideoSize()));

		AppLog.logDebug(logTag, "MediaSesionMgr-DefaultSetRTPMode");
		MediaSessionMgr.defaultsSetSRtpMode(tmedia_srtp_mode_t.valueOf(PrefsConfig.Security.getSrtpMode()));
		AppLog.logDebug(logTag, "MediaSesionMgr-DefaultSetICEEnabled");
		MediaSessionMgr.defaultsSetIceEnabled(config.getBoolean("NATT_USE_ICE",NgnConfigKeys.nattUseIce));
		AppLog.logDebug(logTag,"NgnEngine: start reading preference");
		final boolean AEC = config.getBoolean("GENERAL_AEC",NgnConfigKeys.generalAec);
		final boolean AEC_TAIL_ADAPT = config.getBoolean("GENERAL_USE_ECHO_TAIL_ADAPTIVE",NgnConfigKeys.generalUseEchoTailAdaptive);
		final boolean VAD = config.getBoolean("GENERAL_VAD",NgnConfigKeys.generalVad);
		final boolean NoiseSuppression = config.getBoolean("GENERAL_NR",NgnConfigKeys.DEFAULT_GENERAL_NR);
		final int EchoTail = config.getInt2("GENERAL_ECHO_TAIL",NgnConfigKeys.generalEchoTail);
		// Echo skew is fixed at 0 and is applied only when AEC is on.
		final int EchoSkew = 0;
		AppLog.logWarning(logTag,"Configure AEC["+AEC+"/"+EchoTail+"] AEC_TAIL_ADAPT["+AEC_TAIL_ADAPT+"] NoiseSuppression["+NoiseSuppression+"], Voice activity detection["+VAD+"]");
		// With GENERAL_AEC true and GENERAL_ECHO_TAIL 100, suppression is enabled with tail 100
		// and skew 0. With AEC false, suppression is disabled and the tail is forced to 0,
		// ignoring the stored tail.
		if(AEC){
			AppLog.logDebug(logTag, "MediaSesionMgr-DefaultSetEchoSupp");
			MediaSessionMgr.defaultsSetEchoSuppEnabled(true);
			AppLog.logDebug(logTag,"MediaSesionMgr-DefaultSetEchoTail");
			MediaSessionMgr.defaultsSetEchoTail(EchoTail);
			AppLog.logDebug(logTag, "MediaSesionMgr-DefaultSetEchoSkew");
			MediaSessionMgr.defaultsSetEchoSkew(EchoSkew);
			AppLog.logDebug(logTag,"MediaSesionMgr-DefaultSetEchoskew done");
		}
		else {
			AppLog.logDebug(logTag, "MediaSesionMgr-DefaultSetEchoSupp");
			MediaSessionMgr.defaultsSetEchoSuppEnabled(false);
			AppLog.logDebug(logTag, "MediaSesionMgr-DefaultSetEchoTail 0");
			MediaSessionMgr.defaultsSetEchoTail(0);
		}
		AppLog.logDebug(logTag,"MediaSesionMgr-DefaultSetAgcEnabled");
		// AGC, RTCP and RTCP mux are always enabled, and the jitter-buffer margin of 100 and max
		// late rate of 1 are fixed values, not preferences.
		MediaSessionMgr.defaultsSetAgcEnabled(true);
		AppLog.logDebug(logTag,"MediaSesionMgr-defaultsSetVadEnabled");
		MediaSessionMgr.defaultsSetVadEnabled(VAD);
		AppLog.logDebug(logTag,"MediaSesionMgr-defaultsSetNoiseSuppEnabled");
		MediaSessionMgr.defaultsSetNoiseSuppEnabled(NoiseSuppression);
		AppLog.logDebug(logTag,"MediaSesionMgr-defaultsSetJbMargin");
		MediaSessionMgr.defaultsSetJbMargin(100);
		AppLog.logDebug(logTag,"MediaSesionMgr-defaultsSetJbMaxLateRate");
		MediaSessionMgr.defaultsSetJbMaxLateRate(1);
		AppLog.logDebug(logTag, "MediaSesionMgr-defaultsSetRtcpEnabled");
		MediaSessionMgr.defaultsSetRtcpEnabled(true);
		AppLog.logDebug(logTag,"MediaSesionMgr-defaultsSetRtcpMuxEnabled");
		MediaSessionMgr.defaultsSetRtcpMuxEnabled(true);
		AppLog.logDebug(logTag,"NgnEngine() MediaSesionMgr-Exit");

	}

	/**
	 * One-pass startup of both phases. Results are combined with &=, which does not short-circuit,
	 * so every service start is still attempted after one fails. Loading, configuration and the
	 * native service happen only if all starts returned true. The flags and the broadcast are set
	 * regardless, so callers must check the return value.
	 */
	public synchronized boolean start() {
		boolean ret = true;
		AppLog.logDebug(logTag,"engine start");

		if (started) {

			AppLog.logDebug(logTag,"engine already started");
		}
		else {
			AppLog.logDebug(logTag,"Engine is not yet started, start the engine");
			starting = true;
			phase1Starting = true;
			phase1Started = false;

			// Listeners hear about startup before plugins load, and InCallActivity is marked
			// inactive before any service runs.
			AppLibRegistry.callbacks.onEngineStarting();
			InCallActivity.isActive = false;
			initPlugins();

			// Enables the broadcast receiver component at runtime without killing the app. stop()
			// disables it again, so the receiver is active only between the two.
			AppContext.getContext().getPackageManager()
			.setComponentEnabledSetting(
					new ComponentName(
							AppContext.getContext(),
							GlobalBroadcastReceiver.class),
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
							PackageManager.DONT_KILL_APP);

			// Phase-1 order: configuration first, so the services started after it read started
			// preferences.
			ret &= this.getConfig().start();
			ret &= this.getSipSettings().start();
			ret&= this.getAccountSettings().start();
			ret&= this.getStackSettings().start();
			ret&= this.getPresenceSettings().start();

			// Phase 1 is marked done before the phase-2 services start, so observers see
			// phase2Starting while they run.
			phase1Starting = false;
			phase1Started = true;
			phase2Starting = true;
			phase2Started = false;

			ret&= this.getServiceSettings().start();
			ret&= this.getProfileSettings().start();
			// The same carrier rules decide both whether messaging is started here and whether it
			// is loaded below.
			final CarrierRules carrierRules = AppLibRegistry.getAppInstance();
			ret&= this.getCallSettings().start();
			ret &= this.getMediaSettings().start();
			if(carrierRules.isMessagingEnabled()){
				ret &= this.getMessagingService().start();
			}

			// The timer starts even when a service start failed.
			TimerHandler.getInstance().start();

			AppContext.init(AppContext.getContext());
			AppLibRegistry.callbacks.updateCallCsFallbackCustomization(AppContext.getContext());
			AppLibRegistry.callbacks.refreshState();
			AppLibRegistry.callbacks.refresh(AppContext.getContext());

			// load() is called only when every start above succeeded, for calls, optional
			// messaging and media, in that order.
			if(ret){
				AppLog.logDebug(logTag,"Loading services");
				this.getCallSettings().load();

				if(carrierRules.isMessagingEnabled()){
					this.getMessagingService().load();
				}

				this.getMediaSettings().load();

				AppLibRegistry.callbacks.onServicesLoaded(AppContext.getContext());
				AppLog.logDebug(logTag,"Loading finished");
				FeaturesUtil.setDefaultValuesForWifiCalling();

				NgnSipStack stack = this.getStackSettings().getConfig();
				if(stack != null){
					// If the app log level is at or below AppLog.defaultLevel the stack gets debug
					// level 2, otherwise 4. A level equal to the default therefore gives 2.
					stack.setDebuglevel(AppLog.getLogLevel()<=AppLog.defaultLevel? 2 : 4);
				}
				else{
					AppLog.logWarning(logTag,"NgnSipStack is null. Can't set SipStack log level");
				}
				// This flag and the version name below are only logged; neither changes the
				// startup path.
				final boolean isConfigurationEntriesPresent = AppContext.getContext().getSharedPreferences(
						"sc_configuration", Context.MODE_PRIVATE)
						.contains("ELLO_CALLING_ENGMENU_PREFS");

				final String currAppVerNameFromPref = this.getConfig().getString("ELLO_APP_VERSION_NAME", NgnConfigKeys.elloAppVersionName);
				AppLog.logWarning(logTag,"currAppVerNameFromPref : " + currAppVerNameFromPref + " isConfigPresent : " + isConfigurationEntriesPresent);

				AppContext.applyConfiguration(AppContext.getContext(), AppContext.getConfiguration());

				// The background service starts only after the configuration has been applied.
				AppContext.getContext().startService(new Intent(AppContext.getContext(), getNativeServiceClass()));

				CountryCodeTable.init();

				// MMS setup runs only on this one-pass path; startPhase2 does not call initMms.
				initMms();
			}else{
				AppLog.logTrace(logTag,"Failed to start services");
			}

			phase2Starting = false;
			phase2Started = true;

			// started becomes true even when ret is false, so a later start() call is a no-op
			// until stop() or resetVariables clears it.
			started = true;

			//notify service is started
			notifyServicesStarted();

			starting = false;
		}

		return ret;
	}

	/**
	 * Sent at the end of start, startPhase1 and startPhase2, including after a failed service
	 * start.
	 */
	private void notifyServicesStarted(){

		AppLog.logDebug(logTag," notifyServiesAreStarted : " );
		final Intent intent = new Intent(NativeService.ACTION_STATE_EVENT);
		intent.putExtra("started", true);
		AppContext.getContext().sendBroadcast(intent);
	}

	/**
	 * Disables the receiver, stops every service using the same non-short-circuit &= pattern,
	 * stops the background service, refreshes listeners and cancels notifications. Only started is
	 * cleared here; resetVariables clears the phase and starting flags.
	 */
	public synchronized boolean stop() {
		boolean ret = true;
		AppLog.logDebug(logTag,"engine stop");

		if (!started) {

			AppLog.logDebug(logTag,"engine not started");

		}
		else {
			AppContext.getContext().getPackageManager()
			.setComponentEnabledSetting(
					new ComponentName(
							AppContext.getContext(),
							GlobalBroadcastReceiver.class),
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);

			ret &= this.getConfig().stop();
			ret &= this.getCallSettings().stop();
			ret&= this.getAccountSettings().stop();
			ret&= this.getStackSettings().stop();
			ret&= this.getPresenceSettings().stop();
			ret&= this.getSipSettings().stop();
			ret&= this.getServiceSettings().stop();
			final CarrierRules carrierRules = AppLibRegistry.getAppInstance();

			// Messaging is stopped only when the carrier rules enable it, mirroring start().
			if(carrierRules.isMessagingEnabled()){
				ret &= this.getMessagingService().stop();
			}
			ret &= this.getMediaSettings().stop();
			ret &= this.getProfileSettings().stop();

			if(!ret){
				AppLog.logTrace(logTag,"Failed to stop services");
			}

			// stopService returns true only if a matching service was running. The result is
			// logged, not folded into ret.
			final boolean isNativeServiceStopped = AppContext.getContext().stopService(new Intent(AppContext.getContext(), getNativeServiceClass()));
			AppLog.logWarning(logTag,"isNativeserviceStopped: " + isNativeServiceStopped);
			AppLibRegistry.callbacks.updateCallCsFallbackCustomization(AppContext.getContext());
			AppLibRegistry.callbacks.refreshState();
			AppLibRegistry.callbacks.refresh(AppContext.getContext());
			//Cancel all notifications
			if(notificationManager != null){
				notificationManager.cancelAll();
			}
			started = false;
		}

		return ret;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Clears all six lifecycle flags without stopping any service. initialized and jniLibLoaded
	 * are left untouched, so a following start() does not reload libraries or re-register plugins.
	 */
	public void resetVariables() {
		AppLog.logDebug(logTag,"resetNgnEngineVariables");
		this.started = false;
		this.starting = false;
		this.phase1Started = false;
		this.phase1Starting = false;
		this.phase2Started = false;
		this.phase2Starting = false;
	}

	public boolean isStarting() {
		return starting;
	}

	/**
	 * Each getter creates its implementation on first call and returns that same instance
	 * afterwards. Field and implementation names differ: for example, configuration is backed by
	 * NgnConfigurationService.
	 */
	public NgnPreferences getConfig() {
		if (config == null){
			config = new NgnConfigurationService();
		}
		return config;
	}

	public NgnAccountManager getSipSettings() {
		if (sipSettings == null){
			sipSettings = new NetworkUtils();
		}
		return sipSettings;
	}

	public NgnContactStore getCallSettings(){
		if (callSettings == null){
			callSettings = new ContactService();
		}
		return callSettings;
	}

	public NgnCredentials getAccountSettings() {
		if (accountSettings == null){
			accountSettings  = new SipService();
		}
		return accountSettings;
	}
	public NgnSessionManager getStackSettings() {
		if (stackSettings == null){
			stackSettings = new NgnSipService();
		}
		return stackSettings;
	}

	public PresenceSettings getPresenceSettings() {
		if (presenceSettings == null){
			presenceSettings  = new PresenceSettingsImpl();
		}
		return presenceSettings;
	}
	public  CallService getMediaSettings() {
		if (mediaSettings == null){
			mediaSettings  = new CallLogService();
		}
		return mediaSettings;
	}

	public NgnEventStore getServiceSettings(){
		if(serviceSettings == null){
			serviceSettings = new NgnDatabaseService();
		}
		return serviceSettings;
	}

	public NgnLocationInfo getProfileSettings(){
		if(profileSettings == null){
			profileSettings = new NgnLocationService();
		}
		return profileSettings;
	}

	public NgnHistoryStore getChatSettings(){
		if(chatSettings == null){
			chatSettings = new NgnCacheService();
		}
		return chatSettings;
	}

	public MessagingService getMessagingService(){
		if(messagingService == null){
			messagingService = new MessagingServiceImpl();
		}
		return messagingService;
	}

	/**
	 * start, startPhase2 and both stop paths start or stop whatever class this returns.
	 */
	public Class<? extends EngineService> getNativeServiceClass() {
		AppLog.logDebug(logTag,"getNativeServiceClass");
		return EngineService.class;
	}

	/**
	 * First half of a two-pass startup. It loads plugins, enables the receiver and starts config,
	 * SIP, account, presence and profile services. The stack service is not started here.
	 * Listeners get onServicesLoaded and the broadcast goes out even when a start failed.
	 */
	public synchronized boolean startPhase1(){
		boolean ret = true;
		AppLog.logDebug(logTag,"engine startPhase1");

		if (phase1Started) {

			AppLog.logDebug(logTag,"engine phase 1 already started");
		}
		else {
			AppLog.logDebug(logTag,"Phase 1 of Engine is not yet started, start the engine");
			phase1Starting = true;
			starting = true;
			// started is cleared during this phase, so isStarted() is false until it finishes.
			started = false;
			initPlugins();

			AppContext.getContext().getPackageManager()
			.setComponentEnabledSetting(
					new ComponentName(
							AppContext.getContext(),
							GlobalBroadcastReceiver.class),
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
							PackageManager.DONT_KILL_APP);


			ret &= this.getConfig().start();

			ret &= this.getSipSettings().start();
			ret&= this.getAccountSettings().start();
			ret&= this.getPresenceSettings().start();
			ret &= this.getProfileSettings().start();
			// Called regardless of ret, unlike start(), which calls it only after a successful
			// load.
			AppLibRegistry.callbacks.onServicesLoaded(AppContext.getContext());

			TimerHandler.getInstance().start();
			if(!ret){
				AppLog.logTrace(logTag,"Failed to start first phase of engine");
			}

			notifyServicesStarted();
			phase1Started = true;
			phase1Starting = false;
			starting = false;
			started = true;
			// The analytics session begins only on this two-pass path.
			AnalyticsUtil.startFlurrySession();

		}

		return ret;
	}

	/**
	 * Second half of the two-pass startup. It starts the call, service, optional messaging and
	 * media services, then loads them and starts the background service only if every start
	 * succeeded. It does not call initPlugins itself.
	 */
	public synchronized boolean startPhase2(){
		boolean ret = true;
		AppLog.logDebug(logTag,"engine startPhase2");
		// Placed before the phase2Started check, so the receiver is re-enabled on every call, even
		// a repeated one.
		AppContext.getContext().getPackageManager()
		.setComponentEnabledSetting(
				new ComponentName(
						AppContext.getContext(),
						GlobalBroadcastReceiver.class),
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);

		if (phase2Started) {

			AppLog.logDebug(logTag,"engine phase 2 already started");
		}
		else {
			AppLog.logDebug(logTag,"Phase 2 of Engine is not yet started, start the engine");

			phase2Starting = true;
			starting = true;
			started = false;
			ret&= this.getCallSettings().start();
			ret&= this.getServiceSettings().start();
			final CarrierRules carrierRules = AppLibRegistry.getAppInstance();
			if(carrierRules.isMessagingEnabled()){
				ret &= this.getMessagingService().start();
			}
			ret &= this.getMediaSettings().start();
			AppContext.init(AppContext.getContext());

			AppLibRegistry.callbacks.updateCallCsFallbackCustomization(AppContext.getContext());
			AppLibRegistry.callbacks.refreshState();
			AppLibRegistry.callbacks.refresh(AppContext.getContext());
			if(ret){
				AppLog.logDebug(logTag,"Loading phase 2 services");
				this.getCallSettings().load();

				if(carrierRules.isMessagingEnabled()){
					this.getMessagingService().load();
				}

				this.getMediaSettings().load();

				FeaturesUtil.setDefaultValuesForWifiCalling();
				// Applies the stored LOG_LEVEL_SETTINGS to the app log, reading it through the
				// config reached via Engine.initPlugins(). start() sets only the SIP stack level
				// instead.
				AppLog.setLogLevel(Engine.initPlugins().getConfig()
						.getInt2("LOG_LEVEL_SETTINGS", NgnConfigKeys.logLevelSettings));

				final boolean isConfigurationEntriesPresent = AppContext.getContext().getSharedPreferences(
						"sc_configuration", Context.MODE_PRIVATE)
						.contains("ELLO_CALLING_ENGMENU_PREFS");

				final String currAppVerNameFromPref = this.getConfig().getString("ELLO_APP_VERSION_NAME", NgnConfigKeys.elloAppVersionName);
				AppLog.logWarning(logTag,"currAppVerNameFromPref : " + currAppVerNameFromPref + " isConfigPresent : " + isConfigurationEntriesPresent);

				AppContext.applyConfiguration(AppContext.getContext(), AppContext.getConfiguration());

				AppLog.logDebug(logTag,"Loading phase 2 finished");
				AppContext.getContext().startService(new Intent(AppContext.getContext(), getNativeServiceClass()));

			}else{
				AppLog.logTrace(logTag,"Failed to start phase 2 of services");
			}

			phase2Started = true;
			phase2Starting = false;
			starting = false;
			// started becomes true after phase 2 even when ret is false.
			started = true;
			//notify all service are started
			notifyServicesStarted();
		}

		return ret;
	}

	/**
	 * Reads the cellular and Wi-Fi MMS settings from the config and passes them, with the device's
	 * own number, to the MmsLibWrapper singleton.
	 */
	public void initMms() {
		AppLog.logDebug(logTag,"initMMSLib");
		final NgnPreferences config = getConfig();

		final String mmscUrl = config.getString("configAcs_MMSC_URL_CONFIG_SETTINGS", NgnConfigKeys.mmscUrlConfigSettings);
		final String mmsProxy = config.getString("configAcs_MMS_PROXY_CONFIG_SETTINGS", NgnConfigKeys.mmsProxyConfigSettings);
		final int mmsPort = config.getInt2("configAcs_MMS_PORT_CONFIG_SETTINGS", NgnConfigKeys.mmsPortConfigSettings);
		// The limit is stored in KB and converted to bytes: a limit of 300 gives 307200. The int
		// product overflows for limits above 2097151. The same byte value is passed twice to
		// initMMSLib.
		final int mmsLimitsSettings = PrefsConfig.Mms.MmsLimits.getMmsMaxFileSize() * 1024;
		final boolean autoRetriveSettings = config.getBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE", NgnConfigKeys.mmsAutoRetrieveSettingState);
		final boolean autoRoamingRetriveSettings = config.getBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE", NgnConfigKeys.mmsRoamingAutoRetrieveSettingState);


		final boolean useWifiMms = config.getBoolean("configAcs_WIFI_MMS_AUTH", NgnConfigKeys.mmsAuth);
		final String wifiMmscUrl = config.getString("configAcs_WIFI_MMS_URL", NgnConfigKeys.wifiMmsUrl);
		final String wifiMmsProxy = config.getString("configAcs_WIFI_MMS_PROXY", NgnConfigKeys.wifiMmsProxy);
		final String wifiMmsProto = config.getString("configAcs_WIFI_MMS_PROTO", NgnConfigKeys.wifiMmsProto);
		final int wifiMmsPort = config.getInt2("configAcs_WIFI_MMS_PORT",NgnConfigKeys.wifiMmsPort);
		final String wifiMmsUsername = config.getString("configAcs_WIFI_MMS_USERNAME", NgnConfigKeys.wifiMmsUsername);
		// Only the password is read with getStringOr; every other value uses getString or getInt2.
		final String wifiMmsPassword = config.getStringOr("configAcs_WIFI_MMS_PWD", NgnConfigKeys.wifiMmsPassword);

		// The log line omits the Wi-Fi values and the password.
		AppLog.logDebug(logTag, 
				"mmscURL: "  +mmscUrl+
				" mmsProxy: "+mmsProxy+
				" mmsPort: "+mmsPort+
				" mmsMaxFileSize: "+mmsLimitsSettings+
				" autoRetriveSettings: "+autoRetriveSettings+
				" autoRoamingRetriveSettings: "+autoRoamingRetriveSettings
				);
		final MmsLibWrapper mmsLibWrapper = MmsLibWrapper.getInstance();
		final String selfNumber = IxvoliaAppUtils.getSelfNumber2();
		mmsLibWrapper.initMMSLib(AppContext.getContext(), mmscUrl,  mmsProxy, mmsPort, mmsLimitsSettings,
				autoRetriveSettings, autoRoamingRetriveSettings,
				selfNumber, useWifiMms, wifiMmscUrl, wifiMmsProxy, wifiMmsPort,
				wifiMmsProto, wifiMmsUsername, wifiMmsPassword, mmsLimitsSettings,
				MmsSettings.getInstance());

	}

	/**
	 * Logs on every call, so polling this method fills the debug log.
	 */
	public boolean isPhase2Started(){
		AppLog.logDebug(logTag,"isPhase2Started: "+phase2Started);
		return phase2Started;
	}

	public boolean isPhase2Starting(){
		AppLog.logDebug(logTag,"isPhase2Starting: "+phase2Starting);
		return phase2Starting;
	}

	/**
	 * Stops the call, service, optional messaging and media services, then the background service.
	 * It checks started rather than phase2Started, so it also runs after startPhase1 alone. It
	 * leaves the receiver enabled and the phase-1 services running, and clears started and both
	 * phase-2 flags.
	 */
	public synchronized boolean stopPhase2(){
		boolean ret = true;
		AppLog.logDebug(logTag,"engine stopPhase2");

		if (!started) {

			AppLog.logDebug(logTag,"engine not started");

		}
		else {

			ret&= this.getCallSettings().stop();
			ret&= this.getServiceSettings().stop();

			final CarrierRules carrierRules = AppLibRegistry.getAppInstance();

			if(carrierRules.isMessagingEnabled()){
				ret &= this.getMessagingService().stop();
			}

			ret &= this.getMediaSettings().stop();

			if(!ret){
				AppLog.logTrace(logTag,"Failed to stop services");
			}

			boolean isNativeServiceStopped = AppContext.getContext().stopService(new Intent(AppContext.getContext(), getNativeServiceClass()));
			AppLog.logWarning(logTag,"isNativeserviceStopped: " + isNativeServiceStopped);

			if(notificationManager != null){
				notificationManager.cancelAll();
			}
			phase2Starting = false;
			phase2Started = false;
			started = false;
		}

		return ret;
	}

	/**
	 * Loads the utils library first, then the media library and the wrapper library chosen by the
	 * NEON check. If System.load throws because a file cannot be loaded, jniLibLoaded stays false
	 * and the next call retries from the start.
	 */
	public synchronized void loadJniLibrary() {
		AppLog.logDebug(logTag, "Enter loadJNILibrary > isJniLibLoaded: " + jniLibLoaded);
		if (!jniLibLoaded) {
			final String UTILS_LIB_FILENAME = "libutils_armv5te.so";
			System.load(String.format("%s/%s", libDir, UTILS_LIB_FILENAME));
			AppLog.logWarning(logTag,"CPU_Feature : " + org.fenvavia.utils.a_2.b());
			if (AppContext.isCpuNeon()) {
				AppLog.logDebug(logTag,"isCpuNeon() = YES");
				final String NEON_ARM7_ARIMEDIA_LIB_FILENAME = "libarimedia_32bit_cortexa8.so";
				final String NEON_ARM7_TINYWRAP_LIB_FILENAME = "libtinyWRAP_armv7-a.so";

				System.load(String.format("%s/%s", libDir, NEON_ARM7_ARIMEDIA_LIB_FILENAME));
				System.load(String.format("%s/%s", libDir, NEON_ARM7_TINYWRAP_LIB_FILENAME));
			}
			else {
				AppLog.logDebug(logTag,"isCpuNeon() = NO");
				final String ARM5_ARIMEDIA_LIB_FILENAME = "libarimedia_32bit_cortexa8.so";
				final String ARM5_TINYWRAP_LIB_FILENAME = "libtinyWRAP_armv5te.so";

				System.load(String.format("%s/%s", libDir, ARM5_ARIMEDIA_LIB_FILENAME));
				System.load(String.format("%s/%s", libDir, ARM5_TINYWRAP_LIB_FILENAME));
			}

			jniLibLoaded = true;
		}
	}

	public boolean isJniLibLoaded() {
		return jniLibLoaded;
	}

	public boolean isInitialized() {
		return initialized;
	}
}
