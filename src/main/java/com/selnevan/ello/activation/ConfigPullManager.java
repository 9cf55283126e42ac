package com.selnevan.ello.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.ixvolia.ello.activation.ui.CellularActivationHelper;
import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NgnStringUtils;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

@SuppressWarnings("ALL")
public class ConfigPullManager {
	/**
	 * Result codes passed from VersionRequestTask to handleConfigPullResult and
	 * handleConfigPullErrors. 403 and 503 reuse HTTP numbers, the rest are local codes, and 1006,
	 * 1009 and 1111 are used below as bare literals beside these.
	 */
	public static final Integer ERROR_RETRY_LATER = 1008;
	public final static Integer ERROR_ICT_FAILED = 1002;
	public final static Integer ACTIVATION_COMPLETED = 1001;
	public final static Integer ERROR_UNAUTHORIZED = 1004;
	public final static Integer ERROR_NOT_FOUND = 1007;
	public final static Integer ERROR_TIMEOUT = 1005;
	public final static Integer ERROR_SIM_ABSENT = 6005;
	public final static Integer ACTIVATION_IN_PROGRESS = 1201;
	public final static Integer ACTIVATION_NO_CHANGE =1200;
	public static final Integer ERROR_INVALID_CONFIG = 1010;
	public final static Integer ERROR_SERVICE_UNAVAILABLE = 503;
	public static final Integer ERROR_ACCESS_CODE = 1012;
	public final static Integer ERROR_FORBIDDEN = 403;
	public static final Integer ERROR_BAD_REQUEST = 1011;

	//Versioning
	public static VersionRequestTask versionRequestTask = null;
	/**
	 * Together with startTime this forms a counting window for handleActivationVersionError. The
	 * count rises once for each 401, 403, 963 or 964 retry, and startTime is taken when the count
	 * is 0. resetReconfigCounters sets both back to 0.
	 */
	private static int sipErrorCount = 0;
	private static long startTime = 0;
	/**
	 * Lazily created singleton; the private constructor also stores itself here, so getInstance
	 * returns the first object built.
	 */
	private static ConfigPullManager instance;
	/**
	 * The chosen cause is stored as its toString in activationCause. ERROR makes the request send
	 * version "0" and turns on auto-retry for trusted-AP. Only ONUPGRADEVERSION lets
	 * updateNewAppVersion store the installed version code.
	 */
	public enum TriggerCause{
		NONE,ONUPGRADEVERSION, ONCONFIGUPUSH, OTHER,ERROR
	}
	/**
	 * Set to true in VersionRequestTask.onPreExecute.
	 */
	public boolean inProgress;
	/**
	 * Filled by VersionRequestTask.doInBackground from ServiceActivationUtil.getImeiKey and copied
	 * into ConfigurationDetails by applyVersionConfig, so it holds the value of the latest
	 * request.
	 */
	public String deviceId;
	/**
	 * Rewritten by both doInBackground and applyVersionConfig, either from the stored IMPI or from
	 * the subscriber id, depending on usesImpiIdentity. A null value makes applyVersionConfig skip
	 * saving and return ERROR_INVALID_CONFIG.
	 */
	public String imsi;
	public String deviceImei;
	/**
	 * Cleared by onCdTimerExpiry before the timeout result is handled.
	 */
	public boolean cdTimerRunning = false;
	/**
	 * Unregistered in onCdTimerExpiry only when it is non-null and runtime permissions are not
	 * needed.
	 */
	private BroadcastReceiver timeoutReceiver = null;
    /**
     * Captured once at construction. Most other methods fetch Engine.initPlugins().getConfig()
     * again on each call.
     */
    private final NgnPreferences settings = Engine.initPlugins().getConfig();
	/**
	 * Bound to the main looper, so message handling, the AsyncTask starts and the
	 * CellularActivationHelper creation it causes all run on the UI thread. Traced through the
	 * switch: 511 runs handleAoiModeActivation and then handleAocModeActivation twice, 404 runs
	 * handleAocModeActivation twice, 408 runs it once, and every other value does nothing.
	 */
	private final Handler serviceActivationEventHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "serviceActivationEventHandler called : msg.what : " + message.what);
			// 511 and 404 fall through to the following cases
			switch (message.what) {
			case 511:
				handleAoiModeActivation();
			case 404:
				handleAocModeActivation();
			case 408:
				handleAocModeActivation();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Holds a TriggerCause name for the pull in progress. It is reset to NONE in
	 * updateNewAppVersion and read with equals in doInBackground, handleTrustedApModeActivation
	 * and updateNewAppVersion, so it must be set first.
	 */
	private String activationCause;
	private ConfigPullManager(){
		instance = this;
	};

	/**
	 * Creates the object on the first call; later calls return the same object.
	 */
	public static ConfigPullManager getInstance(){
		if(instance == null){
			instance = new ConfigPullManager();
		}
		return instance;
	}
	/**
	 * Deletes all backup secure preference files before config pull starts.
	 */
	private void deleteBackupPrefs() {
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Enter deleteBKPPreferenceFiles");
		// Looks in the app's data directory under shared_prefs, where Android keeps
		// SharedPreferences XML files.
		File sharedPrefDir = new File(AppContext.getContext().getApplicationInfo().dataDir,"shared_prefs");
		if(sharedPrefDir.exists() && sharedPrefDir.isDirectory()){
			for (File existingPrefFile : sharedPrefDir.listFiles()) {
				AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "existingPrefFile name : "+existingPrefFile.getName());
				// A file is deleted only if its name contains "BACKUP" and does not contain the
				// package name. For example, "x_BACKUP.xml" is removed and "<package>_BACKUP.xml"
				// is kept.
				if(!existingPrefFile.getName().contains(AppContext.getPackageName()) && existingPrefFile.getName().contains("BACKUP")){
					// Rebuilds the same path from the directory and the name; the result of delete
					// is not checked.
					String backupPrefFilePath = sharedPrefDir.getAbsolutePath() + "/"+existingPrefFile.getName();
					File backupPrefFile = new File(backupPrefFilePath);
					AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "backupPrefFile : "+backupPrefFile.getAbsolutePath());
					AppLog.logTrace("SmartChat:ConfigurationPullOnVersion","Deleting secure prefernce file as it will be stored back after configpull on app upgrade");
					backupPrefFile.delete();
				}
			}
		}
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Exit updatePreferenceFiles");
	}

	/**
	 * Handles the result of a config pull and restarts the version validity timer.
	 */
	public void handleConfigPullResult(int resultCode) {
		long verValTim = 0;
		// The mDNS address list survives only a timeout, so that handleConfigPullErrors can retry
		// with the addresses that remain; any other result drops it.
		if (resultCode != ERROR_TIMEOUT) {
			HttpUtil.ipAddressList = null;
		}
		// The stored timer is in seconds and is converted to milliseconds here; for example, 3600
		// becomes 3,600,000.
		verValTim = Engine.initPlugins().getConfig().getLong2("configAcs_ACTIVATION_VERSION_VALIDITY_TIMER", NgnConfigKeys.activationVersionValidityTimer) * 1000;
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "handleConfigPullResult : versionValidityTimer val :"+verValTim);
		// On success or no change, the token-expired flag is cleared so that
		// onTokenValidityTimerExpiry can act again, and the token timer restarts.
		if(resultCode == ACTIVATION_NO_CHANGE) {// 1200 means no change
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Enter ACTIVATION_NO_CHANGE");
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Starting token validity timer from activation ACTIVATION_NO_CHANGE");
			settings.putBooleanFlag(NgnConfigKeys.flagTokenExpiredKey, false, true);
			AppLibRegistry.callbacks.startTokenValidityTimer();
			Engine.initPlugins().getConfig().commit();
		} else if (resultCode == ACTIVATION_COMPLETED) {
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Starting token validity timer from activation ACTIVATION_COMPLETED");
			settings.putBooleanFlag(NgnConfigKeys.flagTokenExpiredKey, false, true);
			AppLibRegistry.callbacks.startTokenValidityTimer();
		}
		else if(PrefsConfig.Activation.getPreferredActivationMode().equals("COMBO2") && PrefsConfig.Activation.getCurrentActivationMode().equals("CELL")
				&& (resultCode==ERROR_ACCESS_CODE || resultCode==ERROR_TIMEOUT || resultCode==1111)) { //Attempt AOI Activation
			// COMBO2 fallback: a cellular attempt that ends with an access-code error, a timeout
			// or 1111 from onCdTimerExpiry switches to an internet request. The early return skips
			// the timer restart and updateNewAppVersion, so configPullRunning stays true while the
			// new request runs.
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "COMBO2: Attempt AoI Activation");
			handleAoiModeActivation();
			return;
		} else {
			// errors that are handled here return early
			if (handleConfigPullErrors(resultCode))
				return;
			// For unhandled errors the retry delay is the stored timer capped at 21600 seconds,
			// and it is written back. For example, 86400 is stored as 21600 and then used as
			// 21,600,000 ms, so the cap also applies to later pulls.
			verValTim = getRetryDelay();
			AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Enter ACTIVATION ERRORS. Retry in seconds "+ verValTim);
			Engine.initPlugins().getConfig().putLong("configAcs_ACTIVATION_VERSION_VALIDITY_TIMER",verValTim);
			Engine.initPlugins().getConfig().commit();
			verValTim = verValTim*1000;
			if(AppLog.isDebugBuild())
				ConfigurationDetails.showToastForActivationVersion(123, AppContext.getContext());
		}

		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "versionValidityTimer "+verValTim);
		// Clears the persisted flag that resumeConfigPullIfNeeded checks, before the timer is
		// restarted.
		setVersionValidityFlag(false);
		TelephonyUtils.updateVersionValidity();
		// Replaces only a zero interval with the stored timer; the values computed above pass
		// through unchanged.
		verValTim = getVersionValidityInterval(verValTim);
		//start the version validity timer
		TimerHandler.getInstance().manageActivationVersionValidityTimer(true, verValTim);
		/*
		 * Update new app version in app configuration
		 */
		updateNewAppVersion(resultCode);
		// Drops the helper from the finished cellular or trusted-AP attempt; the next attempt
		// builds a new one.
		activationFlow = null;
	}

	/**
	 * Stores the current package version code after a config pull on upgrade
	 * completed without errors.
	 */
	public void updateNewAppVersion(Integer resultCode) {
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Enter updateNewAppVersion");
		// Only a pull started for an upgrade records the new version code, and only after result
		// 1200 or 1001. Every path ends by resetting the cause and the running flag.
		if (activationCause.equals(TriggerCause.ONUPGRADEVERSION.toString())) {
			if(ACTIVATION_NO_CHANGE.equals(resultCode) || ACTIVATION_COMPLETED.equals(resultCode)){
				AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "UpdateNewAppVersion ACTIVATION_NO_CHANGE OR ACTIVATION_COMPLETED : " + resultCode);
				try {
					AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Enter try updateNewAppVersion ACTIVATION_COMPLETED");
					// Reads versionCode for this package from PackageManager; if the lookup fails,
					// nothing is stored and the pull still ends normally.
					int newPackageVersion = AppContext.getContext().getPackageManager()
							.getPackageInfo(AppContext.getContext().getPackageName(), 0).versionCode;
					NgnPreferences settings = Engine.initPlugins().getConfig();
					settings.putInt(NgnConfigKeys.versionCodeKey, newPackageVersion);
					settings.commit();
					AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "updateNewAppVersion newPackageVersion" + newPackageVersion);
					// Reads the value back only for the log.
					AppLog.logDebug("SmartChat:ConfigurationPullOnVersion","updateNewAppVersion newPackageVersion retrieved"
							+ Engine.initPlugins().getConfig().getInt2(NgnConfigKeys.versionCodeKey,NgnConfigKeys.versionCode));
				} catch (PackageManager.NameNotFoundException e) {
					AppLog.logVerbose("SmartChat:ConfigurationPullOnVersion", "Exception in extractign client version " + e);
				}
			} else {
				AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "UpdateNewAppVersion ACTIVATION ERRORS");
			}
		} else {
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "UpdateNewAppVersion ACTIVATION with purpose = others completed");
			activationCause = TriggerCause.NONE.toString();
		}
		// Runs for every cause, so the next trigger starts from NONE.
		activationCause = TriggerCause.NONE.toString();
		// This is where a pull ends: the running flag that triggerConfigPull2 checks is cleared,
		// and RegistrationRulesUtil is notified.
		RegistrationRulesUtil.configPullRunning = false;
		RegistrationRulesUtil.onConfigPullEnded();
	}

	/**
	 * Logs only the header names and hides their values, then parses the body stream as
	 * configuration XML. A null result is handled by the caller, and IO or parser exceptions
	 * propagate to doInBackground.
	 */
	public ConfigurationDetails parseResponse(HttpResponse response) throws IllegalStateException,IOException, ParserConfigurationException, SAXException {
		ConfigurationDetails configDetails = null;
		InputStream inputStream = response.getEntity().getContent();
		for (Header responseHeader : response.getAllHeaders()) {

			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "header name : "+responseHeader.getName());
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "header value : <hidden>");
		}
		configDetails = XmlParser.parseConfigurationXml(inputStream);
		return configDetails;
	}
	/**
	 * Downloads new files, fills in identity fields, validates, and saves the parameters only when
	 * validation returns 0 and an IMSI is known. The preferences are committed either way.
	 */
	public int applyVersionConfig(ConfigurationDetails configDetails,String cause){
		int config_errorCode;
		// The previous version is read only for the log and for the debug toast when it is empty.
		String prev_version = Engine.initPlugins().getConfig().getString("configAcs_ACTIVATION_VERSION", NgnConfigKeys.activationVersion);
		if(NgnStringUtils.isEmpty(prev_version)){
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Hit empty version");
			if(AppLog.isDebugBuild())
				ConfigurationDetails.showToastForActivationVersion(123, AppContext.getContext());
		}
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "versionProcessingMethod configDetails.version"+ configDetails.activationVersion+"CurrentVersion"+ prev_version);
		/**
		 * Save the new certificate path in configDetails.mSBCCert_Path
		 */
		if(configDetails.sbcCertificate != null && !configDetails.sbcCertPath.equalsIgnoreCase("DEFAULT")){
			// The downloaded file's path replaces the value, and saveReceivedParamsForConfigPull
			// stores that value.
			configDetails.sbcCertPath = ServiceActivationUtil.downloadFile(AppContext.context, configDetails.sbcCertificate, NgnConfigKeys.defaultSbcCertFileName);
		}
		AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "configDetails.mSBCCert_Path is : "+ configDetails.sbcCertPath);
		/**
		 * Save the new IPSEC IDI path in configDetails.ipsec_IDI
		 */
		if(configDetails.ipsecIdiUrl != null && !configDetails.ipsecIdi.equalsIgnoreCase("DEFAULT")){
			configDetails.ipsecIdi = ServiceActivationUtil.downloadFile(AppContext.context, configDetails.ipsecIdiUrl, NgnConfigKeys.IPSEC_IDI_KEY);
		}
		// Derives the IMSI the same way doInBackground does, so the value saved matches the one
		// sent in the request.
		if(AppLibRegistry.callbacks.usesImpiIdentity()){
			String identity_IMPI = Engine.initPlugins().getConfig().getString("configAcs_IDENTITY_IMPI", NgnConfigKeys.identityImpi);
			imsi = TelephonyUtils.getImsiFromImpi(identity_IMPI);	
		}else{
			imsi = TelephonyWrapper.getInstance(AppContext.getContext()).getSubscriberId2(0);
		}
		AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "versionProcessingMethod : imsi : "+imsi);
		/*set imsi and device id for configuration details*/
		configDetails.activationImsi = imsi;
		configDetails.deviceId = deviceId;
		// Stamps the activation with the current epoch time in milliseconds.
		configDetails.activationDate = System.currentTimeMillis();
		config_errorCode = configDetails.validateActivationParams(configDetails,false);
		AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "config_errorCode : "+config_errorCode); 
		// Both conditions gate the save. With a null IMSI, even a valid configuration keeps the
		// previous stored values.
		if(config_errorCode == 0 && imsi !=null){
			/**
			 * Save to Persistance in the storage
			 */
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "All the params received from AcS are valid. Saving into persistance...(for config pull) ");
			configDetails.saveReceivedParamsForConfigPull(Engine.initPlugins().getConfig(),configDetails);
		}else{
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "AcS parameters invalid. Previous values being taken again. Invalid value : "+ config_errorCode);
		}
		Engine.initPlugins().getConfig().commit();
		// The result is ACTIVATION_COMPLETED only when the values were saved, and
		// ERROR_INVALID_CONFIG otherwise.
		return (config_errorCode == 0 && imsi != null) ? ACTIVATION_COMPLETED : ERROR_INVALID_CONFIG;
	}
	/**
	 * Upgrade version check on app launch or after an upgrade
	 */
	public static void checkConfigPullOnUpgrade() {
		// If the package lookup fails, newAppVersion stays 0, so the comparison below is false and
		// no pull starts.
		int newAppVersion = 0;
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Enter checkConfigPullOnUpgrade");
		try {
			newAppVersion = AppContext.getContext().getPackageManager().getPackageInfo(AppContext.getContext().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A pull runs only when the stored version differs from the default and is lower than the
		// installed one. For example, stored 41 and installed 42 triggers it; stored 42, or a
		// stored value equal to ConfigDefaults.elloAppVersion, does not.
		int elloAppVersion = PrefsConfig.AppSettings.getElloAppVersion();
		/*
		 * If an older version is stored and the new version is greater than it,
		 * then call upgradeVersionCheck
		 */
		if((elloAppVersion != ConfigDefaults.elloAppVersion) && (newAppVersion > elloAppVersion)){
			/*
			 * Older version is there, update the config version to 0 and call
			 * upgradeVersionCheck on first app launch or after app upgrade
			 */
			Engine.initPlugins().getConfig().putString("configAcs_ACTIVATION_VERSION", "0");
			// The operator id is read here only for the log.
			String opid = PrefsConfig.Activation.getOperatorId();
			AppLog.logDebug("SmartChat:ConfigurationPullOnVersion","opId is "+opid);
			Engine.initPlugins().getConfig().commit();
			// The version is reset to "0" and committed first, so the request that
			// onUpgradeVersionCheck starts sends version "0". The self CS SMS step runs before it.
			initiateSelfCsSms();
			getInstance().onUpgradeVersionCheck();
		} else {
			AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "checkConfigPullOnUpgrade: Else Do not call upgradeVersionCheck");
		}
	}
	/**
	 * Starts the self CS SMS procedure when the pull back service is enabled
	 * and force reactivation is set. When TelephonyUtils.isSdkAtLeast19() holds,
	 * the procedure only runs if the app is the default messaging app.
	 */
	private static void initiateSelfCsSms() {
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Enter initiateSelfCSSMS");
		CarrierRules appInstance = AppLibRegistry.getAppInstance();
		// Both the pull-back service and force reactivation must be on. On SDK 19 and later, the
		// app must also be the default SMS app; on older SDKs the procedure starts without that
		// check.
		if(RegistrationRulesUtil.isPullBackServiceEnabled() && appInstance.isForceReactivationEnabled()){
			if(TelephonyUtils.isSdkAtLeast19()){
				/*
				 * Only start the procedure if this is the default messaging app
				 */
				if(TelephonyUtils.isDefaultSmsApp()){
					RegistrationRulesUtil.startCSProcedure();
				}else{
					AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "not default messaging app and hence self CS procedure is not required ");
				}
			}else{
				RegistrationRulesUtil.startCSProcedure();
			}
		}else{
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Not in VLR mode and force re-activation is not set and hence self CS procedure not required");
		}

	}
	
	/**
	 * Created fresh by createActivationFlow for each cellular or trusted-AP attempt, and set to
	 * null at the end of handleConfigPullResult.
	 */
	private CellularActivationHelper activationFlow;
	
	/**
	 * Single entry point for triggers. A request refused because a pull is running, airplane mode
	 * is on or a call is active is only logged; nothing in this method schedules it again.
	 */
	private void triggerConfigPull2(TriggerCause method){
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Enter triggerConfigPull");
		/**
		 * Config pull is not triggered while another one is running or while a call is present
		 */
		if(RegistrationRulesUtil.configPullRunning){
			AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "configPullRunning is already true");
		}else if (NetworkUtils.isAirplaneModeOn()) {
			// Check for Airplane mode
			AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Cannot perform Config Pull");
		} else if (CallControl.isActiveSession2()) {
			/* If call is in progress then we will perform activation once call is released */
			AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Config pull(version validity) not done since call is in progress. Will be done once the call ends");
		} else {
			String prefActMODE = PrefsConfig.Activation.getPreferredActivationMode();
			AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "triggerConfigPull prefActMODE : "+prefActMODE);
			// The cause is stored before dispatch because VersionRequestTask and
			// handleTrustedApModeActivation read it.
			activationCause = method.toString();
			handleActivationMode(prefActMODE);
			// Set after dispatch and cleared by updateNewAppVersion or restartActivation. Any
			// trigger arriving before then is dropped by the first check.
			RegistrationRulesUtil.configPullRunning = true;
		}
	}

	public void triggerOtherConfigPull(){
		triggerConfigPull2(TriggerCause.OTHER);
	}
	/**
	 * 401, 403 and 963/964 share one counter and one start time. Example with max count 3 and max
	 * timer 30 minutes: errors 1 to 4 within 30 minutes each reset the version to "0", raise the
	 * count to 1..4 and pull. Error 5 finds count 4 > 3 and forces reactivation, which resets the
	 * counters. After 30 minutes, the next error resets the count to 0 and pulls without counting.
	 * Codes other than these four do nothing.
	 */
	public void handleActivationVersionError(int errorCode){
		AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Enter ActivationVersionValidtyError errorCode : "+errorCode);
		int maxTimerSipReconfig = AppLibRegistry.getAppInstance().getMaxTimerSipReconfig();
		int maxCntSipReconfig = AppLibRegistry.getAppInstance().getMaxCountSipReconfig();
		if(errorCode ==401){
			if(sipErrorCount == 0){
				AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Initialising sipErrorReconfig_Cnt for 401");
				startTime = System.currentTimeMillis();
			}
			// Measured from the first error of the current window, because startTime is only
			// refreshed while the count is 0.
			float elapsedTimeMin = elapsedMinutes(startTime);
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "sipErrorReconfig_Cnt: "+sipErrorCount+" elapsedTimeMin: "+elapsedTimeMin);
			if(sipErrorCount > maxCntSipReconfig && elapsedTimeMin <= maxTimerSipReconfig){
				AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "ConfigPull triggered maxCntReconfig times " +
						"before within configured maxTimerSipReconfig(in minutes) for 401 error." +
						"Trigger user to perform Initial Activation");
				showMaxReconfigToast(125, AppContext.getContext());
				restartActivationForced();
			}else if(elapsedTimeMin > maxTimerSipReconfig){
				AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Resetting the sipErrorReconfig_Cnt since " +
						"elapsed time is more than configured maxTimerSipReconfig(in minutes)");
				sipErrorCount = 0;
				// Version "0" is committed before the pull. Because the cause is ERROR, the
				// request sends "0" in any case.
				Engine.initPlugins().getConfig().putString("configAcs_ACTIVATION_VERSION", "0");
				Engine.initPlugins().getConfig().commit();
				triggerConfigPull2(TriggerCause.ERROR);
			}else{
				AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Trigger Config pull due to 401 error");	
				sipErrorCount++;
				Engine.initPlugins().getConfig().putString("configAcs_ACTIVATION_VERSION", "0");
				Engine.initPlugins().getConfig().commit();
				triggerConfigPull2(TriggerCause.ERROR);
			}
		}else if(errorCode ==ERROR_FORBIDDEN){
			if(sipErrorCount == 0){
				AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Initialising startTime sipErrorReconfig_Cnt for 403");
				startTime = System.currentTimeMillis();
			}
			float elapsedTimeMin = elapsedMinutes(startTime);
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "sipErrorReconfig_Cnt: "+sipErrorCount+" elapsedTimeMin: "+elapsedTimeMin);
			if(sipErrorCount > maxCntSipReconfig && elapsedTimeMin <= maxTimerSipReconfig){
				AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "ConfigPull triggered 3 times " +
						"before within configured maxTimerSipReconfig(in minutes) for 401 error." +
						"Trigger user to perform Initial Activation");
				showMaxReconfigToast(125, AppContext.getContext());
				restartActivationForced();
			}else if(elapsedTimeMin > maxTimerSipReconfig){
				AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Resetting the sipErrorReconfig_Cnt since " +
						"elapsed time is more than configured maxTimerSipReconfig(in minutes)");
				sipErrorCount = 0;
				Engine.initPlugins().getConfig().putString("configAcs_ACTIVATION_VERSION", "0");
				Engine.initPlugins().getConfig().commit();
				triggerConfigPull2(TriggerCause.ERROR);
			}else{
				AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Trigger Config pull due to 403 error");	
				sipErrorCount++;
				Engine.initPlugins().getConfig().putString("configAcs_ACTIVATION_VERSION", "0");
				Engine.initPlugins().getConfig().commit();
				triggerConfigPull2(TriggerCause.ERROR);
			}
		}else if(errorCode ==964 || errorCode == 963){
			if(sipErrorCount == 0){
				AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Initialising startTime sipErrorReconfig_Cnt for IPSEC ERROR");
				startTime = System.currentTimeMillis();
			}
			float elapsedTimeMin = elapsedMinutes(startTime);
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "sipErrorReconfig_Cnt: "+sipErrorCount+" elapsedTimeMin: "+elapsedTimeMin);
			if(sipErrorCount > maxCntSipReconfig && elapsedTimeMin <= maxTimerSipReconfig){
				AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "ConfigPull triggered 3 times " +
						"before within configured maxTimerSipReconfig(in minutes) for 401 error." +
						"Trigger user to perform Initial Activation");
				showMaxReconfigToast(125, AppContext.getContext());
				restartActivationForced();
			}else if(elapsedTimeMin > maxTimerSipReconfig){
				AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Resetting the sipErrorReconfig_Cnt since " +
						"elapsed time is more than configured maxTimerSipReconfig(in minutes)");
				sipErrorCount = 0;
				Engine.initPlugins().getConfig().putString("configAcs_ACTIVATION_VERSION", "0");
				Engine.initPlugins().getConfig().commit();
				triggerConfigPull2(TriggerCause.ERROR);
			}else{
				AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Trigger Config pull due to IPSEC error");	
				sipErrorCount++;
				Engine.initPlugins().getConfig().putString("configAcs_ACTIVATION_VERSION", "0");
				Engine.initPlugins().getConfig().commit();
				triggerConfigPull2(TriggerCause.ERROR);
			}
		}else if(errorCode ==404){
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "errorCode == ERROR_CODE_404");
			Engine.initPlugins().getConfig().putString("configAcs_ACTIVATION_VERSION", "0");
			Engine.initPlugins().getConfig().commit();
			triggerConfigPull2(TriggerCause.ERROR);	
		}
	}
	private static float elapsedMinutes(long startTime) {
		// Converts elapsed milliseconds to minutes as a float; for example, 90,000 ms gives 1.5.
		float elapsedTimeMin = ((System.currentTimeMillis() - startTime)/(60 * 1000F));
		AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "elapsedTimeMin: "+elapsedTimeMin);
		return elapsedTimeMin;
	}

	public void onConfigPushSmsReceived(){
		// The stored version is reset so that this ONCONFIGUPUSH pull, which sends the stored
		// version, sends "0".
		Engine.initPlugins().getConfig().putString("configAcs_ACTIVATION_VERSION", "0");
		AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Triggering onConfigPushSMSReceived");
		triggerConfigPull2(TriggerCause.ONCONFIGUPUSH);
	}
	/**
	 * Clears the activation token when its validity timer expires and
	 * deregisters when no call is active and a network is available.
	 */
	public void onTokenValidityTimerExpiry(){
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Enter ActivationTokenValidityTimerExpiry");
		// The stored flag makes expiry act once per token. handleConfigPullResult clears it when a
		// pull succeeds or reports no change.
		if(!settings.getBoolean(NgnConfigKeys.flagTokenExpiredKey,false)){
			/* Flag used to prevent further config pull when
			 * onActivationTokenExpiry is invoked multiple times.
			 */
			settings.putBooleanFlag(NgnConfigKeys.flagTokenExpiredKey, true, true);
			// Empties the stored token and zeroes the absolute token timer; the string and long
			// flags are written with true as the last argument.
			settings.putStringFlag("configAcs_ACTIVATION_TOKEN", "", true);
			settings.putLongFlag("ABSOLUTE_ACTIVATION_TOKEN_VALIDITY_TIMER", 0L, true);
			// Deregistration needs all three conditions: no active call, Wi-Fi calling enabled and
			// some network connected. Otherwise the token is cleared without deregistering.
			if(!CallControl.isActiveSession2() && FeaturesUtil.isWiFiCallingEnabled(AppContext.getContext()) && NetworkUtils.isAnyNetworkConnected()){
				AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "temp : OnTokenValidityTimerExpiry : call in prog? "+CallControl.isActiveSession2());
				RegistrationRulesUtil.deregisterAppOnTokenExpiry();
			}
		}
	}
	
	public void onMmsAuthenticationError(){
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Enter onMmsAuthenticationError");
		// The ERROR cause makes the request send version "0".
		triggerConfigPull2(TriggerCause.ERROR);
	}
	public void onUpgradeVersionCheck(){
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Enter onUpgradeVersionCheck");
		CarrierRules appInstance = AppLibRegistry.getAppInstance();
		// With force reactivation set, the app is reset instead of pulling, so no version code is
		// recorded.
		if(appInstance.isForceReactivationEnabled()){
			AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "onUpgradeVersionCheck: Not calling triggerConfigPull() Forcing reactivation");
			restartActivationForced();
		}else{
			// Set before the call, so it stays ONUPGRADEVERSION even if triggerConfigPull2 refuses
			// the request.
			activationCause = TriggerCause.ONUPGRADEVERSION.toString();
			triggerConfigPull2(TriggerCause.ONUPGRADEVERSION);		
		}	
	}
	/**
	 * Returns the version validity timer interval in milliseconds.
	 * A value of 0 falls back to the stored timer value.
	 */
	public long getVersionValidityInterval(long verValTim){
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "getActivationVersionValidityTimerInterval");
		// For example, a stored timer of 86400 seconds makes 0 return 86,400,000 ms; any non-zero
		// input is returned as given.
		if(verValTim == 0){
			verValTim = Engine.initPlugins().getConfig().getLong2("configAcs_ACTIVATION_VERSION_VALIDITY_TIMER", NgnConfigKeys.activationVersionValidityTimer)*1000;
		}
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "getActivationVersionValidityTimerInterval verValTim"+verValTim);
		return verValTim;
	}
	/**
	 * Error handling part of the config pull response handling.
	 * 
	 * @return true if the error was handled here
	 */
	private boolean handleConfigPullErrors(int errorCode) {
		// Defaults to handled. The branches that fall back to the caller's delayed retry set it to
		// false.
		boolean isHandled = true;
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "handleConfigPullErrors");
		String currActMODE = PrefsConfig.Activation.getCurrentActivationMode();
			
		// Access-code errors branch by current mode: TRUSTEDAP retries over the internet, CELL
		// falls back to the delayed retry, and any other mode, like 1011, 403 and 1010, forces
		// reactivation.
		if(errorCode == ERROR_ACCESS_CODE && currActMODE.equalsIgnoreCase("TRUSTEDAP")) {
			handleAoiModeActivation(); 
		} else if(errorCode == ERROR_ACCESS_CODE && currActMODE.equalsIgnoreCase("CELL")) {
			isHandled = false;
		} else if (errorCode == ERROR_ACCESS_CODE || errorCode == ERROR_BAD_REQUEST 
				|| errorCode == ERROR_FORBIDDEN || errorCode == ERROR_INVALID_CONFIG) {
			/* When Invalid access is received restart application.*/
			restartActivationForced();
		} else if(errorCode == 1009){
			// 1009 comes from a 403 whose body is blacklisted JSON. It marks the activation server
			// as blacklisted and terminates the app with the access-error flag set.
			ServiceActivationUtil.setBlackListErrorCode(ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_ACTIVATION_SERVER);
			restartActivationWithError();
		} else if (errorCode == ERROR_TIMEOUT) {
			// The list is still present because handleConfigPullResult keeps it for timeouts, so
			// the retry can use the remaining addresses. Once it is empty, the timeout is treated
			// like any other unhandled error.
			if (HttpUtil.ipAddressList != null && HttpUtil.ipAddressList.size() > 0) {
				AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Request TimeOut.Retry with another mDnsIpAddressList. mDnsIpAddressList.size(): "+ HttpUtil.ipAddressList.size());
				//In case of TIMEOUT, retry over mDNS ipAddressList
				versionRequestTask = null;
				versionRequestTask = new VersionRequestTask();
				versionRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// In case mDNS is enabled and if list is exhausted, treat it
				// same as a Timeout error
				// without mDNS
				AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "DnsIpAddressList list is exhausted.Treating it as a timeout error");
				HttpUtil.ipAddressList = null;
				isHandled = false;
			}
		}
		else{
			isHandled = false;
		}
		return isHandled;
	}
	public void restartActivation(){
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "restartactivation");
		// Nothing happens when no callbacks are registered.
		if(AppLibRegistry.callbacks == null){
			AppLog.logTrace("SmartChat:ConfigurationPullOnVersion", "AppLibIntf.mAppInstance == null");
		} else {
			//Reset reconfiguration counters before restarting the app
			resetReconfigCounters();
			// Terminates and resets the carrier rules before clearing the running flag and
			// relaunching, so the relaunched app can start a new pull.
			AppLibRegistry.callbacks.terminateApp(AppContext.getContext(), false);
			CarrierRules appInstance = AppLibRegistry.getAppInstance();
			appInstance.reset(); 
			RegistrationRulesUtil.configPullRunning = false;
			AppLibRegistry.callbacks.launchApp(AppContext.getContext(), false);
		}
	}
	/**
	 * Like restartActivation(), but sets the CONFIG_PULL_ACCESS_ERROR
	 * flag and restarts the app without launching it again.
	 */
	public void restartActivationForced() {
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "restartactivation2");
		if (AppLibRegistry.callbacks == null) {
			AppLog.logTrace("SmartChat:ConfigurationPullOnVersion", "AppLibIntf.mAppInstance == null");
		} else {
			resetReconfigCounters();
			// The access-error flag is stored before termination; the app is terminated but not
			// relaunched here.
			Engine.initPlugins().getConfig().putBoolean("CONFIG_PULL_ACCESS_ERROR", true);
			AppLibRegistry.callbacks.terminateApp(AppContext.getContext(), true);
			AppLibRegistry.getAppInstance();
		}
	}
	/**
	 * Resets the reconfiguration counters, sets the CONFIG_PULL_ACCESS_ERROR
	 * flag and terminates the app.
	 */
	public static void restartActivationWithError(){
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "restartactivation3()");
		resetReconfigCounters();
		// Writes the flag through ScConfig rather than the Engine preferences, then terminates
		// through IxvoliaAppUtils.
		ScConfig.getInstance().putBooleanPref("CONFIG_PULL_ACCESS_ERROR", true);
		IxvoliaAppUtils.terminateApp(AppContext.getContext(), true, false);
	}
	
	/**
	 * Returns seconds. For example, 30000 gives 21600 and 900 gives 900; the caller converts to
	 * milliseconds.
	 */
	private long getRetryDelay(){
		/**
		 * Cap the retry delay to 6 hours (21600 seconds).
		 */
		long retryInterval = Engine.initPlugins().getConfig().getLong2("configAcs_ACTIVATION_VERSION_VALIDITY_TIMER", NgnConfigKeys.activationVersionValidityTimer);
		if(retryInterval > 21600)
		{
			retryInterval = 21600;
		}
		return retryInterval;
	}
	/**
	 * Uses 1111 as the result. handleConfigPullResult turns it into the COMBO2 internet fallback;
	 * in other modes it reaches the delayed retry, because handleConfigPullErrors does not handle
	 * it.
	 */
	public void onCdTimerExpiry(){
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Enter OnCDTimerExpiry");
		cdTimerRunning = false;
		if(!TelephonyUtils.needsRuntimePermissions() && timeoutReceiver != null)
			AppContext.getContext().unregisterReceiver(timeoutReceiver);
		this.handleConfigPullResult(1111);
	}
	public void setVersionValidityFlag(boolean versionTimerFlag) {
		AppLog.logWarning("SmartChat:ConfigurationPullOnVersion","Enter setVersionValidityFlag. Status : " + versionTimerFlag);
		// Persisted and committed immediately, so the flag survives a restart and
		// resumeConfigPullIfNeeded can read it.
		Engine.initPlugins().getConfig().putBoolean(NgnConfigKeys.flagVersionValidityKey,versionTimerFlag);
		Engine.initPlugins().getConfig().commit();
	}
	/**
	 * Triggers config pull if the version validity flag is set
	 */
	public void resumeConfigPullIfNeeded(){
		NgnPreferences settings = Engine.initPlugins().getConfig();
		// When the flag is set, a pull with cause OTHER is triggered; it still passes through
		// every gate in triggerConfigPull2.
		boolean changeStartedFlag = settings.getBoolean(NgnConfigKeys.flagVersionValidityKey, NgnConfigKeys.DEFAULT_VERSION_VALIDITY_FLAG);
		if(changeStartedFlag){
			triggerOtherConfigPull();
		}
	}
	/**
	 * The mode match is exact and case-sensitive. "AOI", "AOC" and "COMBO" have their own paths,
	 * and every other value, including "COMBO2", takes the cellular path. The mode must be
	 * non-null.
	 */
	public void handleActivationMode(String prefActMode){
		if (prefActMode.equals("AOI")) {
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "PREFERRED_ACTIVATION_MODE is AOI_ONLY");
			handleAoiModeActivation();
		} else if (prefActMode.equals("AOC")) {
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "PREFERRED_ACTIVATION_MODE is AOC_ONLY");
			handleAocModeActivation();
		} else if (prefActMode.equals("COMBO")) {
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "PREFERRED_ACTIVATION_MODE is COMBO");
			handleComboModeActivation();
		} else { 
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "PREFERRED_ACTIVATION_MODE is COMBO2");
			handleAocModeActivation();
		} 
	}
	public void handleComboModeActivation(){
		AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Enter handleComboModeActivationforCPull");
		// Without Wi-Fi, combo mode goes straight to cellular. With Wi-Fi, the cellular hostname
		// is resolved off the main thread, and HostLookupTask chooses trusted-AP if it resolves or
		// cellular if it does not.
		if(!NetworkUtils.isWifiConnected()) { //WiFi not connected
			AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Combo. Wifi is not connected");
			handleAocModeActivation();
		} else { //WiFi connected
			AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Combo. Wifi connected");
			//Make a DNS lookUp request
			String hostname = TelephonyUtils.getCellularHostName();
			new HostLookupTask().execute(hostname);
		}
	}
	/**
	 * Sets the current activation mode to INET and starts the version request task.
	 */
	public void handleAoiModeActivation(){
		AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Enter handleAOIModeActivationforCPull");
		// INET is stored before the task starts, so its onPostExecute sees neither CELL nor
		// TRUSTEDAP and passes the result to handleConfigPullResult.
		settings.putStringFlag("CURRENT_ACTIVATION_MODE", "INET", true);
		// Each call replaces the static reference with a new task; a task that is already running
		// is not cancelled.
		versionRequestTask = null;
		versionRequestTask = new VersionRequestTask();
		versionRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Cleared at the start of every cellular attempt.
	 */
	public static boolean cellModeActive = false;
	public void handleAocModeActivation(){
		AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Enter handleAOCModeActivationforCPull");
		cellModeActive = false;
		// The helper is built before the mode is stored. Below SDK 21 it uses
		// triggerCdConnectivity; from 21 on it uses startActivation.
		createActivationFlow();
		settings.putStringFlag("CURRENT_ACTIVATION_MODE", "CELL", true);
		if (!TelephonyUtils.isSdkAtLeast21()) {
			activationFlow.triggerCdConnectivity();
		} else {
			activationFlow.startActivation();
		}

	}
	private void createActivationFlow() {
		activationFlow = new CellularActivationHelper(AppContext.getContext());
	}
	/**
	 * Sets the current activation mode to TRUSTEDAP and starts the trusted AP activation.
	 */
	public void handleTrustedApModeActivation(){
		AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Enter handleTrustedAPModeActivationForCPull");
		createActivationFlow();
		settings.putStringFlag("CURRENT_ACTIVATION_MODE", "TRUSTEDAP", true);
		// Auto-retry is on only when the pull was triggered by an error.
		activationFlow.setAutoRetry(activationCause.equals(TriggerCause.ERROR.toString())?true:false);
		activationFlow.startActivation();
	}
	

	/**
	 * Shows a toast on the main thread once the maximum number of
	 * reconfigurations is reached
	 * @param toastCode
	 * @param context
	 */
	private static void showMaxReconfigToast(final int toastCode,final Context context) {
		AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Enter showToastForMaxReconfigurationsError");
		// Posts to the main looper so that showToast runs on the UI thread, whatever thread calls
		// this.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				if(AppLibRegistry.callbacks != null){
					AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "showToastForMaxReconfigurationsError call toast");
					AppLibRegistry.callbacks.showToast(toastCode,context);
				}else{
					AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "AppLibIntf.mAppInstance == null, cannot display toast");
				}
			}
		});

	}

	public static void resetReconfigCounters() {
		AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Enter resetReconfigurationsCounters");
		// Zeroing both starts a new window: the next counted error takes a new start time.
		sipErrorCount = 0;
		startTime = 0;
	}

	/**
	 * doInBackground resolves the name on a worker thread, and onPostExecute picks the mode on the
	 * main thread. A non-null address means the host resolved.
	 */
	private class HostLookupTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String hostname = params[0];
			AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "hostname : "+hostname);
			return TelephonyUtils.resolveHostAddress(hostname);
		}

		@Override
		protected void onPostExecute(String result) {
			//Host reachable: trusted AP mode, otherwise AOC mode
			AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "result : "+result);
			if(result!=null){
				handleTrustedApModeActivation();
			} else {
				handleAocModeActivation();
			}
		}
	}
	/**
	 * Runs one version-validity request. onPreExecute and onPostExecute run on the main thread,
	 * and the HTTP call and parsing run in doInBackground on the thread-pool executor.
	 */
	public class VersionRequestTask extends AsyncTask<Void, Void, Integer> {
		Context appContext = null;
		Integer resultCode;
		
		@Override
		protected void onPreExecute() {
			AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Enter ActivationVersionRequestTask onPreExecute");
			inProgress = true;
			// The application context is taken only when none was set before.
			if (appContext == null)
				appContext = AppContext.getContext();
			AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "ActivationVersionRequestTask : cause : " + activationCause);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Enter ActivationVersionRequestTask doInBackground");
			HttpResponse response;
			String httpGetUrl;
			Integer result;
			String terminal_sw_version = String.valueOf(AppContext.getVersionCode());
			String terminal_model = AppContext.getDeviceModel();
			String terminal_build_number = AppContext.getBuildNumber();
			String opCode = PrefsConfig.Activation.getOperatorId();
			AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "ActivationVersionRequestTask : oprCODE : "+opCode);
			
			// The device id must be set before the request, because applyVersionConfig later
			// copies it into the saved configuration.
			deviceId = ServiceActivationUtil.getImeiKey(appContext);
			TelephonyWrapper l_twrap = TelephonyWrapper.getInstance(appContext);
			String identity_IMPI;
			if(AppLibRegistry.callbacks.usesImpiIdentity()){
				identity_IMPI = Engine.initPlugins().getConfig().getString("configAcs_IDENTITY_IMPI", NgnConfigKeys.identityImpi);
				imsi = TelephonyUtils.getImsiFromImpi(identity_IMPI);
			}else{
				imsi = l_twrap.getSubscriberId2(0);
			}

			
			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "ActivationVersionRequestTask : imsi : "+imsi);

			AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "INET Reconfiguration ");
			int phoneType = l_twrap.getPhoneType();
			int simState = l_twrap.getSimState(0);
			// The SIM check applies only to phones with a radio type other than NONE or SIP. For
			// example, a GSM phone whose SIM is absent or network-locked gets ERROR_SIM_ABSENT
			// without any request being sent.
			boolean isPhoneTypeSupported = (phoneType != TelephonyManager.PHONE_TYPE_NONE && phoneType != TelephonyManager.PHONE_TYPE_SIP)? true : false;
			if(isPhoneTypeSupported && ((simState == TelephonyManager.SIM_STATE_ABSENT) || (simState == TelephonyManager.SIM_STATE_NETWORK_LOCKED))){
				AppLog.logTrace("SmartChat:ConfigurationPullOnVersion", "SIM_STATE_ABSENT | SIM_STATE_NETWORK_LOCKED");
				result = ERROR_SIM_ABSENT;
			} else if (ServiceActivationUtil.InternetConnectivityState.ICT_FAILED == ServiceActivationUtil.getInternetConnectivity(appContext)) {
				AppLog.logTrace("SmartChat:ConfigurationPullOnVersion", "ICT FAILED");
				result = ERROR_ICT_FAILED;
			} else
				
			{
				httpGetUrl = IxvoliaAppUtils.getServiceActivationUrlStage1();
				String configVer = "0";
				// An error-triggered pull always asks with version "0". Other causes send the
				// stored version, which other paths may already have set to "0".
				if(activationCause.equals(TriggerCause.ERROR.toString()))
					configVer = "0";
				else
					configVer = Engine.initPlugins().getConfig().getString("configAcs_ACTIVATION_VERSION", NgnConfigKeys.activationVersion);
				String client_sw_version = "A-temp";
				try {
					client_sw_version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
					// The version name is cut to 15 characters; an 18-character name sends its
					// first 15.
					if (client_sw_version.length() > 15) {
						client_sw_version = client_sw_version.substring(0, 15);
					}
				} catch (PackageManager.NameNotFoundException e) {
					AppLog.logVerbose("SmartChat:ConfigurationPullOnVersion", "Exception in extractign client version " + e);
				}
				if (NgnStringUtils.isEmpty(configVer)) {
					AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "Hit empty version");
					if (((AppLog.isDebugBuild()))) {
						ConfigurationDetails.showToastForActivationVersion(123, AppContext.getContext());
					}
				}
				String token = Engine.initPlugins().getConfig().getString("configAcs_ACTIVATION_TOKEN", NgnConfigKeys.activationToken);
				AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "terminal_sw_version : "+terminal_sw_version
						+ "terminal_model : "+terminal_model + "terminal_build_number :"+terminal_build_number);
				String manufacture =  Build.MANUFACTURER;
				final int manufacture_len = manufacture.length();
				// The manufacturer is cut to 4 characters: a 7-letter value sends its first 4, and
				// a 3-letter value is sent whole.
				if(manufacture_len > 4){
					manufacture = manufacture.substring(0, 4); // take max 4 char
				} else {
					manufacture = manufacture.substring(0,manufacture_len);// take complete string
				}

				String pai_uri = PrefsConfig.Activation.getUserPartPai();
				response = HttpUtil.httpConfigVersionValidityRequest(appContext,
						httpGetUrl, configVer, token,"5.1B","KWI1",client_sw_version,manufacture,
						terminal_model,terminal_sw_version, terminal_build_number,"other", imsi, deviceImei, pai_uri);
				AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "httpGetUrl : "+httpGetUrl);
				// 404 is the starting value; with no response it is replaced by the mapping below.
				int statusCode = 404;
				if (response != null) {
					statusCode = response.getStatusLine().getStatusCode();
				} else {
					// With no response, the stored exception is mapped to a status. Key, keystore,
					// algorithm and certificate exceptions give 403, and connect or socket
					// timeouts give 408. IOExceptions map by message: the keystore-integrity text
					// gives 403, the host-resolution text gives 404, and any other message gives
					// 408. Any other exception gives 404, and no stored exception gives 1006. The
					// stored exception is then cleared, so the next request starts without it.
					if (HttpUtil.lastException !=null){
						if (HttpUtil.lastException instanceof KeyManagementException
							|| HttpUtil.lastException instanceof UnrecoverableKeyException
							|| HttpUtil.lastException instanceof KeyStoreException
							|| HttpUtil.lastException instanceof NoSuchAlgorithmException
							|| HttpUtil.lastException instanceof CertificateException) {
							// authentication exception
							statusCode = 403;
						} else if (HttpUtil.lastException instanceof ConnectTimeoutException || HttpUtil.lastException instanceof SocketTimeoutException) {
							statusCode = 408; // SC_REQUEST_TIMEOUT
						} else if(HttpUtil.lastException instanceof IOException) { //In case of receving 403 status code, 
							//IOException with message - KeyStore integrity check failed thrown
							String exceptionMessage = HttpUtil.lastException.getMessage();
							if(exceptionMessage != null && exceptionMessage.contains("KeyStore integrity check failed")){
								statusCode = 403;
							} else if(exceptionMessage != null && exceptionMessage.contains("zzz to resolve host")) { //UnknownHostException
								AppLog.logVerbose("SmartChat:ConfigurationPullOnVersion", "Unable to resolve host ");
								statusCode = 404;
							} else {
								statusCode = 408; //other network error
							}
						} else {
							statusCode = 404;
						}
						/**
						 * Irrespective of what type of exception it is, set the last exception to null
						 */
						HttpUtil.lastException = null;
					} else {
						statusCode = 1006;
					}
				}
				AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "statusCode is : "+statusCode);
				switch (statusCode) {

				case HttpStatus.SC_OK:
					AppLog.logWarning("SmartChat:ConfigurationPullOnVersion", "200 OK received for configuration pull");
					// Registration status is cleared and backup preference files are deleted
					// before parsing, so both happen even if the body turns out to be invalid.
					Engine.initPlugins().getConfig().putBoolean("REGISTRATION_STATUS",false);
					Engine.initPlugins().getConfig().commit();
					deleteBackupPrefs();
					try {
						// Preset to 1006, so a null parse result or any caught exception leaves
						// 1006.
						resultCode = 1006;
						ConfigurationDetails l_configDetails = parseResponse(response);
						if (l_configDetails == null) {
					    	AppLog.logTrace("SmartChat:ConfigurationPullOnVersion", "invalid configDetails");
					    	break;
					  	}
						// Non-numeric version or validity strings throw NumberFormatException,
						// which is caught and leaves 1006. A value of -1 in either gives
						// ERROR_INVALID_CONFIG.
						Integer version = Integer.parseInt(l_configDetails.activationVersion);
						Integer revision = Integer.parseInt(l_configDetails.activationValidity);
						if(version == -1 || revision == -1)
						{
							resultCode = ERROR_INVALID_CONFIG;
						} 
						else 
						{	
							resultCode = applyVersionConfig(l_configDetails,activationCause);
						}
					} catch (IllegalStateException e) {
						AppLog.logVerbose("SmartChat:ConfigurationPullOnVersion", "ServiceActivationResponseTask IllegalStateException "+e);
					} catch (ParserConfigurationException e) {
						AppLog.logVerbose("SmartChat:ConfigurationPullOnVersion", "ServiceActivationResponseTask ParserConfigurationException "+e);
					} catch (SAXException e) {
						AppLog.logVerbose("SmartChat:ConfigurationPullOnVersion", "ServiceActivationResponseTask SAXException "+e);
					} catch (IOException e) {
						AppLog.logVerbose("SmartChat:ConfigurationPullOnVersion", "ServiceActivationResponseTask IOException "+e);
					} catch (NumberFormatException e) {
						AppLog.logVerbose("SmartChat:ConfigurationPullOnVersion", "ServiceActivationResponseTask NumberFormatException "+e);
					}
					break;
				case HttpStatus.SC_BAD_REQUEST:
					resultCode = ERROR_BAD_REQUEST;
					break;
				case HttpStatus.SC_FORBIDDEN:
					resultCode = ERROR_FORBIDDEN;
					// A 403 with a body that is blacklisted JSON becomes 1009. A 403 mapped from
					// an exception has no response, so it stays ERROR_FORBIDDEN.
					if (response!= null)
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							try {
								String strResponse = EntityUtils.toString(entity);
								if (ServiceActivationUtil.isBlacklistedJson(strResponse)) {
									resultCode = 1009;
								}
							} catch (IOException e) {
								AppLog.logException("SmartChat:ConfigurationPullOnVersion", "IOException ", e);
							}
						}
					}
					break;
				case HttpStatus.SC_UNAUTHORIZED:
					resultCode = ERROR_UNAUTHORIZED;
					break;
				case HttpStatus.SC_NOT_FOUND:
					resultCode = ERROR_NOT_FOUND;
					break;
				case HttpStatus.SC_REQUEST_TIMEOUT:
					resultCode = ERROR_TIMEOUT;
					break;
				case HttpStatus.SC_SERVICE_UNAVAILABLE:
					resultCode = ERROR_SERVICE_UNAVAILABLE;
					break;
				case 511:
					AppLog.logTrace("SmartChat:ConfigurationPullOnVersion","Received Invalid Access Code Response or SC_FORBIDDEN");
			    	// A 511 stores the access-error flag before returning ERROR_ACCESS_CODE.
			    	settings.putBoolean("CONFIG_PULL_ACCESS_ERROR", true);
					settings.commit();
					resultCode = ERROR_ACCESS_CODE;
					break;
				default:
					resultCode = 1006;
				}
				// Shuts down the connection after every request that reached the network; the
				// SIM-absent and ICT-failed results skip it.
				HttpUtil.shutdownConnection();
				result = resultCode;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer resultCode) {
			AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "Enter ActivationVersionRequestTask onPostExecute");
			String currActMODE = PrefsConfig.Activation.getCurrentActivationMode();
			AppLog.logDebug("SmartChat:ConfigurationPullOnVersion", "ActivationVersionRequestTask : currActMODE : "+currActMODE);
			// Results are handed to handleConfigPullResult only in INET mode. In CELL and
			// TRUSTEDAP modes the result is not passed on from here.
			if(currActMODE.equalsIgnoreCase("CELL") || 
					currActMODE.equalsIgnoreCase("TRUSTEDAP")) {
				super.onPostExecute(resultCode);
			} else {
				super.onPostExecute(resultCode);
				handleConfigPullResult(resultCode);
			}
		}

	}
}
