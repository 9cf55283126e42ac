/*
 * Holds one device's activation and network settings as public fields, checks them against format
 * and range rules, and writes them into the preference store. The constructor seeds every field
 * from the values already saved in NgnPreferences, falling back to NgnConfigKeys defaults, so a
 * new instance mirrors the current settings until other code assigns newly received values.
 * validateActivationParams then runs the per-field checks in a fixed order and returns the first
 * failing numeric code, or 0. saveConfigurationInEngMenu stores every field that is set, while
 * saveReceivedParamsForConfigPull stores only entries whose element names appear in
 * ConfigurationXmlHandler.parsedKeys; both end with a commit followed by an MMS re-initialisation.
 */
package com.selnevan.ello.activation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.ixvolia.ello.configuration.keys.PrefsConfig.Activation;
import com.ixvolia.ello.configuration.keys.PrefsConfig.Identity;
import com.ixvolia.ello.configuration.keys.PrefsConfig.Security.Ipsec;
import com.ixvolia.ello.configuration.keys.PrefsConfig.Mms;
import com.ixvolia.ello.configuration.keys.PrefsConfig.Network2;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NgnDateTimeUtils;
import com.selnevan.ello.ngn.util.NgnStringUtils;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.CallControl;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.fenvavia.tinyWRAP.tmedia_srtp_mode_t;

/**
 * Instances are plain mutable holders with public fields and no synchronisation. Most int fields
 * use -1 and most strings use null to mean "not provided", and most validators let those markers
 * pass, so an unset field normally does not fail validation. The exceptions are handoutRoamingAuth
 * and ulAudioGain, whose checks have no -1 escape.
 */
public class ConfigurationDetails {

	/**
	 * Tells a first activation apart from a configuration pull. In the code shown, only
	 * saveConfigurationInEngMenu branches on it: it writes the Wi-Fi calling engineering-menu and
	 * settings flags only for INITIAL_ACTIVATION. OTHER gets no special handling here.
	 */
	public enum ActivationMode {
		INITIAL_ACTIVATION, CONFIGPULL, OTHER
	}
	/**
	 * Static, so there is one value for the whole process, shared by every instance, and it starts
	 * as INITIAL_ACTIVATION. saveConfigurationInEngMenu takes a parameter with the same name.
	 * Inside that method the parameter hides this field, so the caller's argument decides the
	 * behaviour there, not this value.
	 */
	public static ActivationMode activationMode = ActivationMode.INITIAL_ACTIVATION;

	/** private user identity */
	public String impi = null;
	/** public user identity */
	public String impu = null;
	/* parsed from the configuration document and only logged */
	public String appId = null;
	public String name = null;
	public String appRef = null;
	public String pcscfAddressType = null;
	public String accessPointName = null;
	/* set by the activation flows before validation */
	public String deviceId = null;
	public String ipsecIdiUrl = null;
	/**
	 * verifyCertificate compares this marker with the certificate file's first line using
	 * String.equals. The line must match exactly, dashes included; leading spaces or a byte-order
	 * mark make the file fail.
	 */
	private String certBeginMarker = "-----BEGIN CERTIFICATE-----";

	/**
	 * This marker is compared with the last line the reader returns. A file that ends with an
	 * extra blank line has "" as its last line and is rejected, even when the marker appears on
	 * the line before it.
	 */
	private String certEndMarker= "-----END CERTIFICATE-----";
	// general parameters
	/** configuration xml version */
	public String activationVersion = null;
	/** activation validity time */
	public String activationValidity = null;
	/** token validity time */
	public long activationTokenValidity = -1;
	/** token */
	public String activationToken = null;
	public String sipPassword = null;
	public String publicIdentity = null;
	public String privateIdentity = null;
	public String sipDomain = null;
	public String sipProxy = null;
	/** user name */
	public String identityName = null;
	/** realm */
	public String realm = null;
	/** private identity password */
	public String identityPassword = null;
	/** IMSI */
	public String activationImsi = null;
	/** secondary IMSI */
	public String activationSecondaryImsi = null;
	/** ello calling service */
	public boolean elloCallingEnabled;
	/** ello calling service */
	public String elloCallingService = null;
	/** sms over ip service */
	public boolean wifiSmsEnabled;
	/** service discovery */
	public boolean serviceDiscovery;
	/** wifi calling service */
	public String wifiCallingService = null;
	/** wifi calling service */
	public boolean wifiCallingEnabled;
	/** SMS service centre uri */
	public String smsScUri = null;
	/**
	 * T.RP_Ack- If message is not delivered within this time, Network might
	 * return SMS delivery failure report to sender.
	 */
	public int rpAckTimer = -1;
	/** discovery server uri */
	public String discoveryUrl = null;
	/** discover server password */
	public String discoverPassword = null;
	/** authType */
	public String authType = null;
	/** IP address of P-CSCF server */
	public String pcscfAddress = null;
	/** PCSCF port */
	public String pcscfPort = null;
	/** TLS port */
	public String tlsPort = null;
	/** WiFi supported transports */
	public String transport = null;
	/** WiFi media security options */
	public String srtpMode = null;
	/** Conferencing factory URI */
	public String confFactUri = null;
	public String sipInstanceId = null;
	/** network name */
	public String networkName = null;
	/** max users in conferencing */
	public int maxConferenceUsers= -1;
	/** chat auth */
	public boolean chatAuth;
	/** group chat auth */
	public boolean groupChatAuth;
	/** activation date */
	public long activationDate = -1;
	/** session transfer identifier */
	public String stiValue = null;

	// Wi-Fi Calling
	/** Rove in WiFi RSSI */
	public int roveInWifiRssi = -1;
	/** Rove out WiFi RSSI */
	public int roveOutWifiRssi = -1;
	/** Rove in cellular RSSI */
	public int roveInCellularRssi = -1;
	/** Rove out sms address */
	public String roveOutSmsAddress = null;
	/** Conference factory uri */
	public String conferenceFactoryUri = null;
	/** Location information */
	public String cellId = null;
	/** Access type */
	public String accessType = null;

	/** Pullback Service */
	public boolean pullbackAuth;
	/** Hysteresis timer */
	public int hysteresisTimer = -1;
	/** Call waiting time */
	public int callWaitingTime = -1;
	/** Location info auth, "1" or "0" */
	public String locationInfoAuth = null;

	// MMS changes
	/** mms url */
	public String mmscUrl = null;
	/** mms proxy */
	public String mmsProxy = null;
	/** mms port */
	public int mmsPort = -1;
	/** mms max file size */
	public int mmsMaxFileSize = -1;

	/** wifi mms params start */
	/** wifi mms auth flag */
	public boolean wifiMmsAuth = false;
	/** wifi mms url */
	public String wifiMmsUrl = null;
	/** wifi mms proxy */
	public String wifiMmsProxy = null;
	/** wifi mms proto tcp/tls */
	public String wifiMmsProto = null;
	/** wifi mms port */
	public int wifiMmsPort = -1;
	/** wifi mms user name */
	public String wifiMmsUsername = null;
	/** wifi mms user password */
	public String wifiMmsPwd = null;
	/** wifi mms params end */
	/** Activation Expiry */
	public String activationExpiry = null;
	// HO to CS
	/** CS Handout status */
	public int handoutStatus = -1;
	/** HO to CS WiFi Rssi */
	public int handoutWifiRssi = -1;
	/** HO to CS Roaming auth */
	public int handoutRoamingAuth = 0;
	// Handover Packet Loss Threshold
	public int packetLossThreshold = -1;
	// Handover Jitter Threshold (in ms)
	public float jitterThreshold = -1;
	/** SMS */
	/** SMS segment size */
	public int smsSegmentSize = -1;
	/** PANI validity timer */
	public int paniValidityTimer = -1;
	/** Max group mms recipients */
	public int maxGroupRecipients = -1;
	/** DPD timer */
	public int idleDpd = -1;
	/* DSCP marking */
	public int sipDscp = -1;
	/* RTP marking */
	public int rtpDscp = -1;
	/** Lifetime values for SegW */
	/** IKE Lifetime */
	public int ikeLifetime = -1;
	/** ESP lifetime */
	public int espLifetime = -1;
	/** mmi commands parameter values */
	/** Time parameter for selecting ePDG route for mmi commands */
	public int mmiRoveOutTime = 60;
	/** Type of routing for MMI commands (Decided by ACS) */
	public int mmiRouting = 0;
	/** Type of routing for USSD commands (Decided by ACS) */
	public int ussdRouting = 0;
	/** Type of routing for SupplService commands (Decided by ACS) */
	public int suppServRouting = 0;
	/** CS Fallback auth */
	public boolean csFallbackAuth;
	/** Voicemail Number */
	public String voicemailNumber = null;

	/** SegW parameters */
	/** IKE Id for SegW */
	public String ipsecIdi = null;
	/** ESP Id for SegW */
	public String ipsecIdr = null;
	/** Fqdn for SegW */
	public String ipsecFqdn = null;
	/** Certificate path for SegW */
	public String segwCertPath = null;
	/** Certificate for SegW */
	public String segwCertificate = null;
	/** Eap method for SegW */
	public String eapMethod = null;
	/** Eap password for SegW */
	public String eapPassword = null;

	/** Ike Encryption for SegW */
	public String ikeEncryption = null;
	/** Ike IntegritY for SegW */
	public String ikeIntegrity = null;
	/** Ike prf for SegW */
	public String ikePrf = null;
	/** Ike Diffie group for SegW */
	public int ikeDhGroup = -1;
	/** Esp Encryption for SegW */
	public String espEncryption = null;
	/** Esp Integrity for SegW */
	public String espIntegrity = null;

	/* default SBC Cert attributes */
	/** ssl/ims security certificate path */
	public String sbcCertPath = null;
	/** ssl/ims security certificate */
	public String sbcCertificate = null;
	/** SMS over IP on Cellular */
	public boolean smsOverDc = NgnConfigKeys.smsOverDc;
	/** Sip Dscp marking */
	public boolean dscpMarking = NgnConfigKeys.dscpValue;
	/** Audio Mode */
	public String audioMode = NgnConfigKeys.audioMode;
	/** Handset Uplink Audio gain */
	public int ulAudioGain = NgnConfigKeys.ulAudioGain;
	/** Downlink audio gain */
	public int dlAudioGain = NgnConfigKeys.dlAudioGain;

	/**
	 * Constructor for ConfigurationDetails
	 * 
	 * Initialises class instance.
	 */
	public ConfigurationDetails() {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "Creator");

		// Every lookup below goes through this single preference object, and each one names an
		// NgnConfigKeys default for when nothing is stored. After construction the fields
		// therefore hold either the saved setting or its default. Only a few fields stay at their
		// declared initial values, because the constructor never loads them (for example
		// maxConferenceUsers, the lifetimes, idleDpd and the certificate strings).
		NgnPreferences config = Engine.initPlugins().getConfig();

		// Version, validity, token and the identity values are read through typed accessor classes
		// from the configuration library, not through raw key strings, so their storage keys do
		// not appear in this class. The save methods, however, write version and validity under
		// the literal keys configAcs_ACTIVATION_VERSION and configAcs_ACTIVATION_VALIDITY.
		activationVersion = Activation.ActivationVersion.getActivationVersion();
		activationValidity = Activation.getActivationValidity();
		activationToken = Activation.ActivationToken.getActivationToken();
		impi = Identity.getImpi();
		impu = Identity.getImpu();
		pcscfAddress = Network2.getPcscfHost();
		realm = Identity.getNetworkRealm();
		identityName = Identity.getIdentity();
		identityPassword = Identity.getIdentityPassword();
		// Ports are stored as ints but kept here as strings. String.valueOf turns a stored 5061
		// into "5061"; validatePcscfPort and both save methods later turn that text back into an
		// int with Integer.parseInt.
		pcscfPort = String.valueOf(config.getInt2("configAcs_NETWORK_PCSCF_PORT",
				NgnConfigKeys.networkPcscfPort));
		tlsPort = String.valueOf(config.getInt2("configAcs_NETWORK_TLS_PORT",
				NgnConfigKeys.networkTlsPort));
		confFactUri = config.getString("configAcs_RCS_CONF_FACT",
				NgnConfigKeys.rcsConfFact);
		transport = config
				.getString("configAcs_NETWORK_TRANSPORT", NgnConfigKeys.networkTransport);
		srtpMode = config.getString("configAcs_SECURITY_SRTP_MODE",
				NgnConfigKeys.securitySrtpMode);
		discoveryUrl = config.getString("configAcs_DISCOVERY_URL",
				NgnConfigKeys.discoveryUrl);
		discoverPassword = config.getString("configAcs_DISCOVER_PASSWORD",
				NgnConfigKeys.discoverPassword);

		// ACTIVATION_IMSI and ACTIVATION_DATE are read without the configAcs_ prefix. Both save
		// methods write them back under these same unprefixed keys, so a value read here and saved
		// again keeps its key.
		activationImsi = config.getString("ACTIVATION_IMSI",
				NgnConfigKeys.activationImsi);
		activationSecondaryImsi = config.getString("configAcs_ACTIVATION_SECONDARY_IMSI", NgnConfigKeys.activationSecondaryImsi);
		// activationDate is a long read with getLong2. Both save methods write it back
		// unconditionally, so whatever this field holds when a save runs replaces the stored date.
		activationDate = config.getLong2("ACTIVATION_DATE",
				NgnConfigKeys.defaultActivationDate);
		// Unlike the other lookups, the fallback here is the field's own initial value. Field
		// initialisers run before the constructor body, so that value is null. With nothing
		// stored, networkName stays null, validateNetworkName lets it pass, and
		// saveConfigurationInEngMenu skips writing it.
		networkName = config.getString("configAcs_NETWORK_NAME", networkName);
		chatAuth = config.getBoolean("configAcs_CHAT_SERVICE_ENGMENU_PREFS",
				NgnConfigKeys.chatServiceEngmenuPrefs);
		groupChatAuth = config.getBoolean("configAcs_GROUP_CHAT_SERVICE_ENGMENU_PREFS",
				NgnConfigKeys.groupChatServiceEngmenuPrefs);
		elloCallingService = config.getString("configAcs_ELLO_CALLING_SERVICE",
				NgnConfigKeys.elloCallingService);
		wifiCallingService = config.getString("configAcs_WIFI_CALLING_SERVICE",
				NgnConfigKeys.wifiCallingService);
		wifiSmsEnabled = config.getBoolean("WIFI_SMS_ENGMENU_PREFS",
				NgnConfigKeys.wifiSmsEngmenuPrefs);
		serviceDiscovery = config.getBoolean("configAcs_SERVICE_DISCOVERY_ENGMENU_PREFS",
				NgnConfigKeys.serviceDiscoveryEngmenuPrefs);
		
		smsScUri = config.getString("configAcs_SMS_SC_URI_CONFIG_PREFS",
				NgnConfigKeys.smsScUriConfigPrefs);
		rpAckTimer = config.getInt2("configAcs_RP_ACK_TIMER_CONFIG_PREFS",NgnConfigKeys.rpAckTimerConfigPrefs);
		roveInWifiRssi = config.getInt2("configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS", NgnConfigKeys.thresholdRoveinConfigSettings);
		roveOutWifiRssi = config.getInt2("configAcs_THRESHOLD_ROVEOUT_CONFIG_SETTINGS", NgnConfigKeys.thresholdRoveoutConfigSettings);
		roveInCellularRssi = config.getInt2("configAcs_THRESHOLD_ROVEIN_CELLULAR_ENGMENU", NgnConfigKeys.thresholdRoveinCellularEngmenu);
		cellId = config.getString("configAcs_NETWORK_CELL_ID", NgnConfigKeys.networkCellId);
		accessType = config.getString("configAcs_ACCESS_TYPE", NgnConfigKeys.accessType);
		pullbackAuth = config.getBoolean("configAcs_PULL_BACK_SERVICE",
				NgnConfigKeys.pullBackService);
		hysteresisTimer = config.getInt2("configAcs_NETWORK_HYSTERESIS_TIMER", NgnConfigKeys.networkHysteresisTimer);
		callWaitingTime = config.getInt2("configAcs_CALL_WAITING_TIME",NgnConfigKeys.callWaitingTime);

		// The stored boolean becomes the string "1" or "0". Both save methods turn those two
		// strings back into a boolean for configAcs_LOCATION_INFO_AUTH; any other text leaves the
		// stored flag as it was.
		locationInfoAuth = config.getBoolean("configAcs_LOCATION_INFO_AUTH",
				NgnConfigKeys.locationInfoAuth) ? "1" : "0";
		// mms
		mmscUrl = config.getString("configAcs_MMSC_URL_CONFIG_SETTINGS",
				NgnConfigKeys.mmscUrlConfigSettings);
		mmsProxy = config.getString("configAcs_MMS_PROXY_CONFIG_SETTINGS",
				NgnConfigKeys.mmsProxyConfigSettings);
		mmsPort = config.getInt2("configAcs_MMS_PORT_CONFIG_SETTINGS",NgnConfigKeys.mmsPortConfigSettings);
		// Unlike the neighbouring MMS values, the maximum file size comes from the Mms.MmsLimits
		// accessor. The save methods write it through ScConfig.putIntPref, not through the config
		// object they are given.
		mmsMaxFileSize = Mms.MmsLimits.getMmsMaxFileSize();
		activationExpiry = config.getString("configAcs_ACTIVATION_EXPIRY",
				NgnConfigKeys.activationExpiry);
		handoutStatus = config.getInt2("configAcs_HANDOUT_STATUS", NgnConfigKeys.handoutStatus);
		handoutWifiRssi = config.getInt2("configAcs_THRESHOLD_HANDOUT_WIFI_RSSI", NgnConfigKeys.thresholdHandoutWifiRssi);
		conferenceFactoryUri = config.getString("configAcs_WIFI_CALLING_CONFERENCE_FACT_URI", NgnConfigKeys.wifiCallingConferenceFactUri);
		smsSegmentSize = config.getInt2("configAcs_SMS_SEGMENT_SIZE",NgnConfigKeys.smsSegmentSize);
		paniValidityTimer = config.getInt2("PANI_VALIDITY_TIMER",NgnConfigKeys.paniValidityTimer );
		maxGroupRecipients = config.getInt2("ACTIVATION_MAX_GROUP_RECIPIENTS",NgnConfigKeys.activationMaxGroupRecipients );
		mmiRoveOutTime = config.getInt2("configAcs_MMICOMMAND_ROVEOUT_TIME",
				NgnConfigKeys.mmiCommandRoveoutTime);
		mmiRouting = config.getInt2("configAcs_MMICOMMAND_ROUTING",
				NgnConfigKeys.mmiCommandRouting);
		ussdRouting = config.getInt2("configAcs_USSDCOMMAND_ROUTING",
				NgnConfigKeys.ussdCommandRouting);
		suppServRouting = config.getInt2("configAcs_SUPPSERVCOMMAND_ROUTING",
				NgnConfigKeys.suppServCommandRouting);
		csFallbackAuth = config.getBoolean("configAcs_CS_FALLBACK", NgnConfigKeys.csFallback);
		voicemailNumber = config.getString("configAcs_VOICE_MAIL_NUMBER",
				NgnConfigKeys.voiceMailNumber);
		roveOutSmsAddress = config.getString(NgnConfigKeys.roveoutSmsAddress,
				NgnConfigKeys.roveoutSmsAddress);

		// SegW parameters
		sbcCertPath = config.getString("SBCCert_PATH",
				NgnConfigKeys.sbcCertPath);

		// The SeGW (IPsec gateway) settings that follow are checked by the IKE/ESP validators with
		// their fixed name lists. Both save methods replace a -1 DH group, DSCP value, lifetime or
		// DPD with its NgnConfigKeys default before storing it.
		ipsecFqdn = config.getString("configAcs_IPSEC_FQDN",NgnConfigKeys.ipsecFqdn);
		// fetch segw certificate path
		segwCertPath = config.getString("SeGWCert_PATH",NgnConfigKeys.segwCertPath);
		// The EAP method and password come from the Ipsec.IpsecEap accessor rather than from a raw
		// key. Both save methods store the password through storeEntry with identityName as the
		// third argument, and store the method as a plain string.
		eapMethod = Ipsec.IpsecEap.getEapMethod();  
		eapPassword = Ipsec.IpsecEap.getEapPassword();
		ikeEncryption = config.getString("configAcs_IKEEncryptionAlgorithm",
				NgnConfigKeys.ikeEncryptionAlgorithm);
		ikeIntegrity = config.getString("configAcs_IKEIntegrityAlgorithm",
				NgnConfigKeys.ikeIntegrityAlgorithm);
		ikePrf = config.getString("configAcs_IKEPseudorandomFunction", NgnConfigKeys.ikePseudorandomFunction);
		ikeDhGroup = config
				.getInt2("configAcs_IKEDiffieHellmanGroup", NgnConfigKeys.ikeDiffieHellmanGroup);
		espEncryption = config.getString("configAcs_ESPEncryptionAlgorithm",
				NgnConfigKeys.espEncryptionAlgorithm);
		espIntegrity = config.getString("configAcs_ESPIntegrityAlgorithm",
				NgnConfigKeys.espIntegrityAlgorithm);
		sipDscp = config.getInt2("configAcs_SIPSignallingDSCP",
				NgnConfigKeys.sipSignallingDscp);
		rtpDscp = config.getInt2("configAcs_RTPMediaDSCP",
				NgnConfigKeys.rtpMediaDscp);
		packetLossThreshold =  config.getInt2("configAcs_HANDOUT_PACKET_LOSS_THRESHOLD",NgnConfigKeys.handoutPacketLossThreshold);
		// jitterThreshold is a float. validateHandoverJitter compares it with -1 by exact
		// equality, so only a value of exactly -1.0 is treated as "not provided".
		jitterThreshold = config.getFloat("configAcs_HANDOUT_JITTER_THRESHOLD", NgnConfigKeys.handoutJitterThreshold);
		ipsecIdi = config.getString("configAcs_IPSEC_IDi",
				NgnConfigKeys.ipsecIdi);
		ipsecIdr = config.getString("configAcs_IPSEC_IDr",
				NgnConfigKeys.ipsecIdr);

		// wifi mms parameters
		wifiMmsAuth = config.getBoolean("configAcs_WIFI_MMS_AUTH",
				NgnConfigKeys.mmsAuth);
		// The Wi-Fi MMS fields loaded here are read by validateMmsWifi on this instance, not on
		// the param argument of validateActivationParams. Their values in the validating object
		// therefore decide codes 80 to 85, even when a different object is being validated.
		wifiMmsUrl = config.getString("configAcs_WIFI_MMS_URL",
				NgnConfigKeys.wifiMmsUrl);
		wifiMmsProxy = config.getString("configAcs_WIFI_MMS_PROXY",
				NgnConfigKeys.wifiMmsProxy);
		wifiMmsProto = config.getString("configAcs_WIFI_MMS_PROTO",
				NgnConfigKeys.wifiMmsProto);
		wifiMmsPort = config.getInt2("configAcs_WIFI_MMS_PORT",
				NgnConfigKeys.wifiMmsPort);
		wifiMmsUsername = config.getString("configAcs_WIFI_MMS_USERNAME",
				NgnConfigKeys.wifiMmsUsername);
		wifiMmsPwd = config.getString("configAcs_WIFI_MMS_PWD",
				NgnConfigKeys.wifiMmsPassword);

	}

	/**
	 * validateActivationParams
	 * 
	 * @param param
	 *            ConfigurationDetails
	 * 
	 * @return int
	 */
	public int validateActivationParams(final ConfigurationDetails param, boolean isForcedConfigPull) {
		// Each check runs in a fixed order and the method returns the code of the first one that
		// fails, so a single call reports only one problem. The codes are not contiguous. Code 58
		// is shared by the three routing checks. Codes 80 to 85 come from validateMmsWifi. 0 is
		// the only success value. A non-numeric version, validity or port string makes
		// Integer.parseInt throw NumberFormatException out of this method rather than return a
		// code.
		AppLog.logWarning("SmartChat:ConfigurationDetails", "Enter validateActivationParams");
		// check for activation parameter version format
		if (!validateVersion(param.activationVersion, isForcedConfigPull))
			return 1;
		// check for activation parameter validity format
		if (!validateValidity(param.activationValidity))
			return 2;
		// check for activation parameter token format
		if (!validateToken(param.activationToken))
			return 3;
		// check for activation parameter identity format
		if (!validatePrivateUserIdentity(param.impi))
			return 4;
		// check for activation parameter publicIdentity format
		if (!validatePublicUserIdentity(param.impu))
			return 5;
		// check for activation parameter pcscfAddress format
		if (!validatePcscfAddress(param.pcscfAddress))
			return 6;
		// check for activation parameter authType format
		if (!validateAuthType(param.authType))
			return 7;
		// check for activation parameter realm format
		if (!validateRealm(param.realm))
			return 8;
		// check for activation parameter identityName format
		if (!validateUserName(param.identityName))
			return 9;
		// check for activation parameter identityPassword format
		if (!validateUserPwd(param.identityPassword))
			return 10;

		// validate pcscf port
		if (!validatePcscfPort(param.pcscfPort))
			return 11;

		// validate wifi signalling
		if (!validateWifiSignalling(param.transport))
			return 12;

		// validate srtp_mode
		if (!validateWifiRtMedia(param.srtpMode))
			return 13;

		//validate tls port
		if (!validateTlsPort(param.tlsPort))
			return 14;

		//validate chat auth
		if(!validateChatAuth(param.chatAuth))
			return 18;

		//validate group chat auth
		if(!validateGroupChatAuth(param.groupChatAuth))
			return 19;

		//validate network name
		if(!validateNetworkName(param.networkName))
			return 24;

		//validate discovery auth
		if(!validateDiscoveryAuth(param.serviceDiscovery))
			return 25;

		//validate sms over ip
		if(!validateSmsOverIp(param.wifiSmsEnabled))
			return 26;

		//validate sms segment size
		if(!validateSmsSegmentSize(param.smsSegmentSize))
			return 27;

		//validate Smsc uri
		if(!validateSmsCUri(param.smsScUri))
			return 28;

		//validate rpAckTimer
		if(!validateTimerTr1m(param.rpAckTimer))
			return 29;

		//validate callWaitingTime
		if(!validateTimerCw(param.callWaitingTime))
			return 30;

		//validate accessType
		if(!validateAccessType(param.accessType))
			return 32;

		//validate pullbackAuth
		if(!validatePullbackAuth(param.pullbackAuth))
			return 33;

		//validate hysteresisTimer
		if(!validateRoveInTimer(param.hysteresisTimer))
			return 36;

		//validate roveInWifiRssi
		if(!validateRoveInWifiRssi(param.roveInWifiRssi))
			return 37;

		//validate roveOutWifiRssi
		if(!validateRoveOutWifiRssi(param.roveOutWifiRssi))
			return 38;

		//validate roveInCellularRssi
		if(!validateRoveInCellularRssi(param.roveInCellularRssi))
			return 39;

		//validate roveOutSmsAddress
		if(!validateRoveOutSmsAddress(param.roveOutSmsAddress))
			return 40;

		//validate conferenceFactoryUri
		if(!validateConferenceFactoryUri(param.conferenceFactoryUri))
			return 41;

		//validate maxConferenceUsers
		if(!validateMaxUsers(param.maxConferenceUsers))
			return 42;

		//validate locationInfoAuth
		if(!validateLocationInfoAuth(param.locationInfoAuth))
			return 44;

		//validate activationExpiry
		if(!validateExpiry(param.activationExpiry))
			return 45;

		//validate mmscUrl
		if(!validateMmscUrl(param.mmscUrl))
			return 46;

		//validate mmsProxy
		if(!validateMmsProxy(param.mmsProxy))
			return 47;

		//validate mmsPort
		if(!validateMmsPort(param.mmsPort))
			return 48;

		//validate mmsMaxFileSize
		if(!validateMmsMaxSize(param.mmsMaxFileSize))
			return 49;

		//validate handoutStatus
		if(!validateHandoutToCs(param.handoutStatus))
			return 50;

		//validate handoutWifiRssi
		if(!validateHandoutToCsWifiRssi(param.handoutWifiRssi))
			return 51;

		//validate handoutRoamingAuth
		if(!validateHandoutToCsRoamingAuth(param.handoutRoamingAuth))
			return 52;

		// Validate Packet Loss Threshold
		if(!validateHandoverPacketLoss(param.packetLossThreshold))
			return 55;
		// Validate Jitter Threshold
		if(!validateHandoverJitter(param.jitterThreshold))
			return 56;
		//validate mmiRouting
		if(!validateMmiCommandRouting(param.mmiRouting))
			return 58;

		//validate ussdCommandRouting
		if(!validateMmiCommandRouting(param.ussdRouting))
			return 58;

		//validate suppServCommandRouting
		if(!validateMmiCommandRouting(param.suppServRouting))
			return 58;

		//validate mmi RoveOut Time
		if(!validateMmiRoveOutTime(param.mmiRoveOutTime))
			return 59;

		//validate sbc cert path
		if(!validateCertificate(param.sbcCertificate))
			return 60;

		//validate segw cert path
		if(!validateCertificate(param.segwCertificate))
			return 61;

		//validate sipDscp
		if(!validateSignallingDscp(param.sipDscp))
			return 62;

		//validate RTP Dscp
		if(!validateVoiceDscp(param.rtpDscp))
			return 63;

		//validate eapMethod
		if(!validateEapMethod(param.eapMethod))
			return 64;

		//validate eapPassword
		if(!validateEapPassword(param.eapPassword))
			return 65;

		//validate ikeEncryption
		if(!validateIkeEncryption(param.ikeEncryption))
			return 66;

		//validate ikeIntegrity
		if(!validateIkeIntegrity(param.ikeIntegrity))
			return 67;

		//validate ikePrf
		if(!validateIkePrf(param.ikePrf))
			return 68;

		//validate ikeDhGroup
		if(!validateIkeDhGroup(param.ikeDhGroup))
			return 69;

		//validate espEncryption
		if(!validateEspEncryption(param.espEncryption))
			return 70;

		//validate espIntegrity
		if(!validateEspIntegrity(param.espIntegrity))
			return 71;

		//validate SeGW FQDN
		if(!validateSegwFqdn(param.ipsecFqdn))
			return 72;

		//validate ulAudioGain
		if(!validateAudioGain(param.ulAudioGain))
			return 73;

		//validate audio mode
		if(!validateAudioMode(param.audioMode))
			return 74;

		//validate DPD
		if(!validateDpd(param.idleDpd))
			return 75;

		//validate IKE Lifetime
		if(!validateIkeLifetime(param.ikeLifetime))
			return 76;

		//validate ESP Lifetime
		if(!validateEspLifetime(param.espLifetime))
			return 77;

		//validate idi
		if(!validateIdi(param.ipsecIdi))
			return 78;

		//validate idr
		if(!validateIdr(param.ipsecIdr))
			return 79;

		//validate Sti
		if(!validateSti(param.stiValue))
			return 86;

		//validate Mms Wifi Params
		int mmsWifiResult = validateMmsWifi();
		// validateMmsWifi returns 0 or one of 80 to 85 instead of a boolean. Any positive result
		// is passed back unchanged, so callers see the exact Wi-Fi MMS sub-check that failed; 0
		// lets the remaining checks run.
		if(mmsWifiResult > 0)
			return mmsWifiResult;

		//validate csFallbackAuth
		if(!validateCsFallbackAuth(param.csFallbackAuth))
			return 87;

		//validate voicemailNumber
		if(!validateVoicemailNumber(param.voicemailNumber))
			return 88;

		// Reached only when every preceding check returned true and validateMmsWifi returned 0.
		return 0;
	}

	/**
	 * Validates version parameter
	 * 
	 * @param Config_version
	 * 
	 * @return boolean
	 */
	private boolean validateVersion(String Config_version, boolean isForcedConfigPull) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_Version");
		// An empty or null version passes at once. Only text that parses to a negative integer
		// fails; "3" and "0" pass. Text that is not an integer, such as "1.2", makes
		// Integer.parseInt throw NumberFormatException, which this method does not catch.
		if (!NgnStringUtils.isEmpty(Config_version)) {
			// During a forced pull a negative version only fails validation. On the other path the
			// same value also sets a flag in the preferences, so the two callers differ only in
			// that side effect.
			if (isForcedConfigPull) {
				if(Integer.parseInt(Config_version) < 0) {
					return false;
				}
			} else {
				NgnPreferences config = Engine.initPlugins().getConfig();
				// Example: version "-1" outside a forced pull puts CONFIG_PULL_ACCESS_ERROR = true
				// into the preferences, logs the value, and makes validateActivationParams return
				// 1. No commit is issued here.
				if(Integer.parseInt(Config_version) < 0) {
					// A negative version marks a config pull access error
					config.putBoolean("CONFIG_PULL_ACCESS_ERROR", true);
					AppLog.logWarning("SmartChat:ConfigurationDetails", 
							"activationVer : " + Config_version + " setting it to access error");
					return false;
				} 
			}
		}
		return true;
	}

	/**
	 * validateValidity
	 * 
	 * @return boolean
	 */
	private boolean validateValidity(String Config_validity) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_Validity");
		// Empty passes, "0" passes because only values below zero are rejected, and "-5" fails, so
		// validateActivationParams returns 2. As with the version, text that is not an integer
		// throws from parseInt.
		if (!NgnStringUtils.isEmpty(Config_validity)) {
			
			if (Integer.parseInt(Config_validity) < 0)
				return false;
		}
		return true;
	}

	/**
	 * validateToken
	 * 
	 * @param Config_token
	 * 
	 * @return boolean
	 */
	private boolean validateToken(String Config_token) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_Token");
		if (!NgnStringUtils.isEmpty(Config_token)) {
			// A non-empty token passes only when it is at most 24 characters long. A 24-character
			// token passes; a 25-character one fails with code 3. The content itself is not
			// checked.
			final int mToken_len = 24;
			if(Config_token.equals("") || Config_token.length() > mToken_len)
				return false;
		}
		return true;

	}

	/**
	 * validatePrivateUserIdentity
	 * 
	 * @param Config_impi
	 * 
	 * @return boolean
	 */
	private boolean validatePrivateUserIdentity(String Config_impi) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_PrivateUserIdentity");
		if (!NgnStringUtils.isEmpty(Config_impi)) {
			// A non-empty private identity must be at most 64 characters and contain an '@'
			// somewhere. "user@realm" passes, while "user" fails with code 4. The position of '@'
			// and the text around it are not checked.
			final int impiLimit = 64;
			if( Config_impi.length() > impiLimit || !Config_impi.contains("@")) 
				return false;
		}
		return true;

	}

	/**
	 * validatePublicUserIdentity
	 * 
	 * @param Config_publicIdentity
	 * 
	 * @return boolean
	 */
	private boolean validatePublicUserIdentity(String Config_publicIdentity) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_PublicUserIdentity");
		if (!NgnStringUtils.isEmpty(Config_publicIdentity)) {
			// Besides the 64-character limit, the public identity must satisfy
			// NumberUtils.isValidSipUri, so its accepted form is whatever that helper accepts. A
			// failure of either test gives code 5.
			final int mPublicIdLimit = 64;
			if(Config_publicIdentity.length() > mPublicIdLimit || !NumberUtils.isValidSipUri(Config_publicIdentity))
				return false;

		}
		return true;

	}

	/**
	 * validatePcscfAddress
	 * 
	 * @param Config_pcscfAddress
	 * 
	 * @return boolean
	 */
	private boolean validatePcscfAddress(String Config_pcscfAddress) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_PCSCFAddress");
		if (!NgnStringUtils.isEmpty(Config_pcscfAddress)) {
			// Only the length is limited, to at most 64 characters. Hostnames, dotted addresses
			// and any other text are accepted, because no syntax check is made on the P-CSCF
			// address.
			final int address_len = 64;
			if(Config_pcscfAddress.equals("") || Config_pcscfAddress.length() > address_len)
				return false;

		}
		return true;
	}

	/**
	 * validateAuthType
	 * 
	 * @param Config_authType
	 * 
	 * @return boolean
	 */
	private boolean validateAuthType(String Config_authType) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_AuthType: "
						+ Config_authType);

		if(!NgnStringUtils.isEmpty(Config_authType)) {

			// The only accepted non-empty value is "Digest", matched regardless of letter case.
			// "digest" and "DIGEST" pass; "Basic" fails with code 7. Null or empty skips the test
			// and passes.
			if(Config_authType.equalsIgnoreCase("Digest") || Config_authType.equals(""))
			{
			    return true;
			}
			return false;

		}

		return true;

	}

	/**
	 * validateRealm
	 * 
	 * @param Config_realm
	 * 
	 * @return boolean
	 */
	private boolean validateRealm(String Config_realm) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_Realm");

		if(!NgnStringUtils.isEmpty(Config_realm)) {

			// Realm, user name and password share one rule: each non-empty value may be at most 64
			// characters. They fail with codes 8, 9 and 10 respectively.
			final int LIMIT = 64;
			if((Config_realm.equals("")) || (Config_realm.length() > LIMIT))
				return false;

		}
		return true;
	}

	/**
	 * validateUserName
	 * 
	 * @param Config_identityName
	 * 
	 * @return boolean
	 */
	private boolean validateUserName(String Config_identityName) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_UserName");

		if(!NgnStringUtils.isEmpty(Config_identityName))
		{
			final int LIMIT = 64; 
			if(Config_identityName.equals("") || Config_identityName.length() > LIMIT)
				return false;
		}
		return true;
	}

	/**
	 * validateUserPwd
	 * 
	 * @param Config_identityPassword
	 * 
	 * @return boolean
	 */
	private boolean validateUserPwd(String Config_identityPassword) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_UserPwd");

		if(!NgnStringUtils.isEmpty(Config_identityPassword))
		{
			final int LIMIT = 64;
			if(Config_identityPassword.equals("") || Config_identityPassword.length() > LIMIT)
				return false;
		}

		return true;
	}

	/**
	 * validatePcscfPort
	 * 
	 * @param Config_pcscfPort
	 * 
	 * @return boolean
	 */
	private boolean validatePcscfPort(String Config_pcscfPort) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_PCSCFPort");
		if (!NgnStringUtils.isEmpty(Config_pcscfPort)) {
			// Both ports accept 0 through 65535 inclusive. "70000" fails (code 11 here, 14 for
			// TLS) and "-1" fails as well, because the string form has no -1 escape. Non-numeric
			// text throws from Integer.parseInt.
			if(Integer.parseInt(Config_pcscfPort) < 0 || Integer.parseInt(Config_pcscfPort) > 65535)
				return false;
		}
		return true;
	}

	/**
	 * validateWifiSignalling
	 * 
	 * @param Config_sipTransport
	 * 
	 * @return boolean
	 */
	private boolean validateWifiSignalling(String Config_sipTransport) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_wifiSignalling");
		if(!NgnStringUtils.isEmpty(Config_sipTransport))
		{
			// Compared against five transport names, ignoring case: TCP, TLS, UDP, UDPoIPSec and
			// TCPoIPSec. "tls" passes; any other name fails with code 12.
			if((!Config_sipTransport.equalsIgnoreCase("TCP"))
					&& (!Config_sipTransport.equalsIgnoreCase("TLS"))
					&& (!Config_sipTransport.equalsIgnoreCase("UDP"))
					&& (!Config_sipTransport.equalsIgnoreCase("UDPoIPSec"))
					&& (!Config_sipTransport.equalsIgnoreCase("TCPoIPSec"))
			)
				return false;
		}
		return true;
	}

	/**
	 * validateWifiRtMedia
	 * 
	 * @param Config_secData
	 * 
	 * @return boolean
	 */
	private boolean validateWifiRtMedia(String Config_secData) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_wifiRTMedia" 
						+ " param  = " + Config_secData +
						" Default srtp = " + NgnConfigKeys.securitySrtpMode);

		if (!NgnStringUtils.isEmpty(Config_secData)) {
			// Accepts the plain names "RTP" and "SRTP" and also the names of two
			// tmedia_srtp_mode_t constants. The save methods store the mode in enum-name form and
			// the constructor reads it back in that form, so accepting the enum names lets a
			// reloaded value validate.
			if(!((Config_secData.equalsIgnoreCase("RTP"))
					|| (Config_secData.equalsIgnoreCase("SRTP"))
					|| (Config_secData.equalsIgnoreCase(tmedia_srtp_mode_t.tmedia_srtp_mode_mandatory.name()))
					|| (Config_secData.equalsIgnoreCase(tmedia_srtp_mode_t.tmedia_srtp_mode_none.name()))))
				return false;
		}

		return true;

	}

	/**
	 * validateTlsPort
	 * 
	 * @param Config_tlsPort
	 * 
	 * @return boolean
	 */
	private boolean validateTlsPort(String Config_tlsPort) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_TLSPort");

		if(!NgnStringUtils.isEmpty(Config_tlsPort))
		{
			if(Integer.parseInt(Config_tlsPort) < 0 || Integer.parseInt(Config_tlsPort) > 65535)
				return false;

		}
		return true;
	}

	/**
	 * validateChatAuth
	 * 
	 * @param Config_chatAuth
	 * 
	 * @return boolean
	 */
	private boolean validateChatAuth(boolean Config_chatAuth) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_ChatAuth");

		if(Config_chatAuth)
			return true;
		else if(!Config_chatAuth)
			return true;

		else
			return true;
	}

	/**
	 * validateGroupChatAuth
	 * 
	 * @param Config_groupChatAuth
	 * 
	 * @return boolean
	 */
	private boolean validateGroupChatAuth(boolean Config_groupChatAuth) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_GroupChatAuth");

		if(Config_groupChatAuth)
			return true;

		else if(!Config_groupChatAuth)
			return true;

		else
			return true;

	}

	/**
	 * validateNetworkName
	 * 
	 * @param Config_networkName
	 * 
	 * @return boolean
	 */
	private boolean validateNetworkName(String Config_networkName) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_NetworkName");
		if(!NgnStringUtils.isEmpty(Config_networkName))
		{
			// The network name limit is 32 characters, half the 64 used by most other string
			// checks. A 33-character name fails with code 24.
			final int mNetworkNameLimit = 32;
			if( Config_networkName.equals("") || (Config_networkName.length() > mNetworkNameLimit))
				return false;
		}
		return true;
	}

	/**
	 * validateDiscoveryAuth
	 * 
	 * @param Config_discoveryAuth
	 * 
	 * @return boolean
	 */
	private boolean validateDiscoveryAuth(boolean Config_discoveryAuth){

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_DiscoveryAuth");

		if(Config_discoveryAuth)
			return true;

		else if (!Config_discoveryAuth)
			return true;

		else
			return true;
	}

	/**
	 * validateSmsOverIp
	 * 
	 * @param Config_sMSOverIpNetworksIndication
	 * 
	 * @return boolean
	 */
	private boolean validateSmsOverIp(boolean Config_sMSOverIpNetworksIndication ){

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_SMSOverIPNetworksIndication");

		if(Config_sMSOverIpNetworksIndication)
			return true;
		else if(!Config_sMSOverIpNetworksIndication)
			return true;
		else
			return true;

	}

	/**
	 * validateSmsSegmentSize
	 * 
	 * @param Config_sMSSegmentSize
	 * 
	 * @return boolean
	 */
	private boolean validateSmsSegmentSize(int Config_sMSSegmentSize ) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_SMSSegmentSize");

		// -1 means "not provided" and passes. Any other size must lie between 70 and 140
		// inclusive, so 140 passes and 160 fails with code 27.
		if(!(Config_sMSSegmentSize == -1)) { 
			if(Config_sMSSegmentSize < 70 || Config_sMSSegmentSize > 140)
				return false;

		}
		return true;
	}

	/**
	 * validateSmsCUri
	 * 
	 * @param Config_sMSCUri
	 * 
	 * @return boolean
	 */
	private boolean validateSmsCUri(String Config_sMSCUri ){

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_SMSCUri");

		if(!NgnStringUtils.isEmpty(Config_sMSCUri))
		{
			final int mSMSCURI_Limit = 64;
			// The SMS service centre URI must be at most 64 characters and must also satisfy
			// NumberUtils.isValidSipUri. A failure of either test gives code 28.
			if(Config_sMSCUri.length() > mSMSCURI_Limit || !NumberUtils.isValidSipUri(Config_sMSCUri))
				return false;
		}
		return true;
	}

	/**
	 * validateTimerTr1m
	 * 
	 * @param Config_timerTr1m
	 * 
	 * @return boolean
	 */
	private boolean validateTimerTr1m(int Config_timerTr1m) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_TimerTR1M");

		if(!(Config_timerTr1m == -1)) { 
			// rpAckTimer must be 35 to 45 inclusive unless it is -1. 40 passes; 30 fails with code
			// 29.
			if(Config_timerTr1m < 35 || Config_timerTr1m > 45)
				return false;

		}
		return true;
	}

	/**
	 * validateTimerCw
	 * 
	 * @param Config_timerCw
	 * 
	 * @return boolean
	 */
	private boolean validateTimerCw(int Config_timerCw) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_TimerCW");

		if(!(Config_timerCw == -1)) { 
			// The call-waiting time must be 10 to 60 inclusive unless it is -1. 60 passes and 61
			// fails with code 30.
			if(Config_timerCw < 10 || Config_timerCw > 60)
				return false;
		}
		return true;
	}

	/**
	 * validateAccessType
	 * 
	 * @param Config_accessType
	 * 
	 * @return boolean
	 */
	private boolean validateAccessType(String Config_accessType) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_AccessType " + Config_accessType);

		if(!NgnStringUtils.isEmpty(Config_accessType))
		{
			// The access type must equal one of three exact strings, and the match is
			// case-sensitive, so "3gpp-geran" fails with code 32.
			if((!Config_accessType.equals("3GPP-GERAN"))
					&& ( !Config_accessType.equals("3GPP-UTRAN-FDD"))
					&& (!Config_accessType.equals("3GPP2-1X"))
			)
				return false;

		}

		return true;
	}

	/**
	 * validatePullbackAuth
	 * 
	 * @param Config_pullbackAuth
	 * 
	 * @return boolean
	 */
	private boolean validatePullbackAuth( boolean Config_pullbackAuth) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_PullbackAuth");

		if(Config_pullbackAuth)
			return true;

		else if(!Config_pullbackAuth)
			return true;

		else
			return true;

	}

	/**
	 * validateRoveInTimer
	 * 
	 * @param Config_roveInTimer
	 * 
	 * @return boolean
	 */
	private boolean validateRoveInTimer(int Config_roveInTimer) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_roveInTimer : " + Config_roveInTimer);

		if(!(Config_roveInTimer == -1)) { 
			final int mRoveinTimerMin = 5;
			final int mRoveinTimerMax = 60;
			// This check is applied to hysteresisTimer. Unless it is -1, the value must be 5 to 60
			// inclusive. 5 passes and 4 fails with code 36.
			if(Config_roveInTimer < mRoveinTimerMin || Config_roveInTimer > mRoveinTimerMax)
				return false;
		}
		return true;
	}

	/**
	 * validateRoveInWifiRssi
	 * 
	 * @param Config_roveInWifiRssi
	 * 
	 * @return boolean
	 */
	private boolean validateRoveInWifiRssi( int Config_roveInWifiRssi) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_roveInWiFiRSSI");

		if(!(Config_roveInWifiRssi == -1)) { 
			// The three RSSI thresholds share the range -200 to 0 inclusive. Example: -75 passes,
			// while 10 fails with codes 37, 38 or 39 depending on the field. The -1 marker would
			// also fall inside the range.
			if(Config_roveInWifiRssi < -200 || Config_roveInWifiRssi > 0)
				return false;

		}
		return true;
	}

	/**
	 * validateRoveOutWifiRssi
	 * 
	 * @param Config_roveOutWifRssi
	 * 
	 * @return boolean
	 */
	private boolean validateRoveOutWifiRssi( int Config_roveOutWifRssi) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_roveOutWiFiRSSI");

		if(!(Config_roveOutWifRssi == -1)) { 
			if(Config_roveOutWifRssi < -200 || Config_roveOutWifRssi > 0)
				return false;

		}
		return true;
	}

	/**
	 * validateRoveInCellularRssi
	 * 
	 * @param Config_roveInCellularRssi
	 * 
	 * @return boolean
	 */
	private boolean validateRoveInCellularRssi( int Config_roveInCellularRssi)
	{
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_roveInCellularRSSI");

		if(!(Config_roveInCellularRssi == -1))
		{ 
			if((Config_roveInCellularRssi < -200) || (Config_roveInCellularRssi > 0))
				return false;

		}
		return true;
	}

	/**
	 * validateRoveOutSmsAddress
	 * 
	 * @param Config_roveOutSmsAddress
	 * 
	 * @return boolean
	 */
	private boolean validateRoveOutSmsAddress( String Config_roveOutSmsAddress) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_roveOutSmsAddress");
		if(!NgnStringUtils.isEmpty(Config_roveOutSmsAddress)) {
			// A non-empty rove-out SMS address is accepted or rejected entirely by
			// TelephonyUtils.hasDigitsOrPlus; this method adds no length limit of its own. Failure
			// gives code 40.
			if(!TelephonyUtils.hasDigitsOrPlus(Config_roveOutSmsAddress))
				return false;
		}
		return true;
	}

	/**
	 * validateConferenceFactoryUri
	 * 
	 * @param Config_conferenceFactoryUri
	 * 
	 * @return boolean
	 */
	private boolean validateConferenceFactoryUri( String Config_conferenceFactoryUri) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_ConferenceFactoryURI");
		if(!NgnStringUtils.isEmpty(Config_conferenceFactoryUri))
		{
			// The only requirement for a non-empty conference factory URI is that it contains '@'.
			// There is no length or scheme check. Failure gives code 41.
			if(!(Config_conferenceFactoryUri.contains("@")))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * validateMaxUsers
	 * 
	 * @param Config_maxUsers
	 * 
	 * @return boolean
	 */
	private boolean validateMaxUsers( int Config_maxUsers) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_MaxUsers");

		if(!(Config_maxUsers == -1))
		{ 
			final int mMaxUserLimitMin = 2;
			final int mMaxUserLimitMax = 6;
			// 2 to 6 inclusive unless -1. The constructor never loads maxConferenceUsers, so it
			// stays -1 and passes here unless other code assigns it. Both save methods store it
			// only when it is above zero.
			if((Config_maxUsers < mMaxUserLimitMin) || (Config_maxUsers > mMaxUserLimitMax))
				return false;

		}
		return true;
	}

	/**
	 * validateLocationInfoAuth
	 * 
	 * @param Config_locationInfoAuth
	 * 
	 * @return boolean
	 */
	private boolean validateLocationInfoAuth( String Config_locationInfoAuth) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_LocationInfoAuth");

		// Any non-empty text passes, whatever it contains. The save methods act only on "1" and
		// "0" and ignore other values.
		if(!NgnStringUtils.isEmpty(Config_locationInfoAuth))
		{

			if(Config_locationInfoAuth != null)
			{
				if(Config_locationInfoAuth.equals(""))
				{
					return false;
				}
			}
			else
				return false;

		}
		return true;

	}

	/**
	 * validateExpiry
	 * 
	 * @param Config_expiry
	 * 
	 * @return boolean
	 */
	private boolean validateExpiry( String Config_expiry) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_Expiry");
		if(!NgnStringUtils.isEmpty(Config_expiry))
		{

			// From here on the value must be in the yyyy-MM-dd'T'HH:mm:ss'Z' layout that the same
			// formatter parses.
			if(Config_expiry != null && (!Config_expiry.equals("")))
			{
				AppLog.logWarning("SmartChat:ConfigurationDetails", "enter 045");
				// For checking expiration date start

				final String NGN_ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
				AppLog.logWarning("expiry : ", "param" + Config_expiry);
				Calendar calendar = Calendar.getInstance();
				// The current time is formatted and then parsed back with the same formatter. This
				// drops milliseconds and puts both dates through identical parsing, so they are
				// compared on the same basis.
				SimpleDateFormat formatter= new SimpleDateFormat(NGN_ISO8601_FORMAT);
				String formattedDate = formatter.format(calendar.getTime());
				AppLog.logWarning("expiry : ", "formattedDate" + formattedDate);
				Date currentDate = NgnDateTimeUtils.parseDate(formattedDate, formatter);
				Date Activation_Expiry_Date = NgnDateTimeUtils.parseDate(Config_expiry, formatter);
				// Passes only while the current time is strictly before the expiry. An expiry
				// equal to the current second fails, because compareTo then returns 0, and
				// validateActivationParams reports code 45.
				if(currentDate.compareTo(Activation_Expiry_Date) < 0)               
					return true;
				else
				{
					AppLog.logDebug("Configuration details", "AlarmExpiry" + ": expiry date crossed, Can't register");
					return false;
				}
			}
			else
				return false;

		}
		return true;

	}


	/**
	 * validateMmscUrl
	 * 
	 * @param Config_mmscUrl
	 * 
	 * @return boolean
	 */
	private boolean validateMmscUrl( String Config_mmscUrl) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_MMSCURL");

		if(!NgnStringUtils.isEmpty(Config_mmscUrl))
		{
			final int MMSC_URL_LENGTH  = 64;

			// The MMSC URL must be at most 64 characters and must pass Android's
			// URLUtil.isValidUrl, which accepts a recognised scheme prefix. Text with no scheme
			// fails with code 46.
			if((Config_mmscUrl.length() > MMSC_URL_LENGTH) || (!URLUtil.isValidUrl(Config_mmscUrl)))
				return false;
		}
		return true;
	}

	/**
	 * validateMmsProxy
	 * 
	 * @param Config_mmsProxy
	 * 
	 * @return boolean
	 */
	private boolean validateMmsProxy( String Config_mmsProxy) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_MMSProxy");

		if(!NgnStringUtils.isEmpty(Config_mmsProxy))
		{
			final int MMS_PROXY_LENGTH  = 64;

			// Only the length of the MMS proxy is limited, to 64 characters; any text up to that
			// length passes.
			if(Config_mmsProxy.length() > MMS_PROXY_LENGTH)
				return false;
		}
		return true;
	}

	/**
	 * validateMmsPort
	 * 
	 * @param Config_mmsPort
	 * 
	 * @return boolean
	 */
	private boolean validateMmsPort( int Config_mmsPort) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_MMSPort");

		if(!(Config_mmsPort == -1))
		{ 
			// The MMS port accepts 0 to 65535 unless it is -1. Unlike the P-CSCF and TLS ports it
			// is already an int, so no parsing can throw.
			if(Config_mmsPort < 0 || Config_mmsPort > 65535)
				return false;
		}
		return true;
	}

	/**
	 * validateMmsMaxSize
	 * 
	 * @param Config_mmsMaxSize
	 * 
	 * @return boolean
	 */
	private boolean validateMmsMaxSize( int Config_mmsMaxSize) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_MMSMaxsize");

		if(!(Config_mmsMaxSize == -1))
		{ 
			// The maximum MMS size must be 0 to 10000 inclusive unless it is -1. 10001 fails with
			// code 49.
			if((Config_mmsMaxSize < 0) || (Config_mmsMaxSize > 10000))
				return false;
		}
		return true;
	}

	/**
	 * validateHandoutToCs
	 * 
	 * @param Config_handoutToCs
	 * 
	 * @return boolean
	 */
	private boolean validateHandoutToCs( int Config_handoutToCs) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_HandoutToCS");

		if(!(Config_handoutToCs == -1))
		{ 
			// The handout status is not a range check: it must equal one of the three CallControl
			// mode constants. Any other value except -1 fails with code 50.
			if((Config_handoutToCs == CallControl.MODE_ONE)
					|| (Config_handoutToCs == CallControl.MODE_TWO)
					|| (Config_handoutToCs == CallControl.MODE_ZERO)
			)
				return true;
			else
				return false;
		}
		return true;
	}

	/**
	 * validateHandoutToCsRoamingAuth
	 * 
	 * @param Config_handoutToCsRoamingAuth
	 * 
	 * @return boolean
	 */
	private boolean validateHandoutToCsRoamingAuth( int Config_handoutToCsRoamingAuth) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_HandoutToCSRoamingAuth" + 
						" param = " + Config_handoutToCsRoamingAuth);

		// Accepts 0 through 3 only. There is no -1 escape, so -1 fails with code 52. The field
		// starts at 0, which matches case 0 of the HO_ROAMING_PREF switches in both save methods.
		if(!(Config_handoutToCsRoamingAuth > -1) || (!(Config_handoutToCsRoamingAuth < 4)))
		{ 
			return false;
		}
		return true;
	}

	/**
	 * validateHandoutToCsWifiRssi
	 * 
	 * @param Config_handoutToCsWifiRssi
	 * 
	 * @return boolean
	 */
	private boolean validateHandoutToCsWifiRssi( int Config_handoutToCsWifiRssi) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_HandoutToCSWiFiRSSI");

		if(!(Config_handoutToCsWifiRssi == -1))
		{
			// The handout Wi-Fi RSSI must be between -200 and 0 inclusive unless it is -1. 5 fails
			// with code 51.
			if(!(Config_handoutToCsWifiRssi <= 0 && Config_handoutToCsWifiRssi >= -200))
			{
				return false;
			}
		}
		return true;
	}

	// Handover Packet Loss Threshold
	/**
	 * validateHandoverPacketLoss
	 * 
	 * @param Config_packetLossThreshold
	 * 
	 * @return boolean
	 */
	private boolean validateHandoverPacketLoss( int Config_packetLossThreshold) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_HandoverPacketLossThreshold");

		if(!(Config_packetLossThreshold == -1))
		{			
			// The packet-loss threshold must be 0 to 100 inclusive unless it is -1. 101 fails with
			// code 55.
			if(!((Config_packetLossThreshold >= 0) && (Config_packetLossThreshold <= 100))) {
				return false;
			}
		}
		return true;
	}

	//Handover jitter threshold
	/**
	 * validateHandoverJitter
	 * 
	 * @param Config_jitterThreshold
	 * 
	 * @return boolean
	 */
	private boolean validateHandoverJitter(final float Config_jitterThreshold) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_HandoverJitterThreshold");

		if(!(Config_jitterThreshold == -1))
		{
			final int mJitterThresholdMin = 0;
			final int mJitterThresholdMax = 1000;
			// The jitter threshold is a float compared with int bounds, so the range is 0.0 to
			// 1000.0 inclusive. 999.5 passes; 1000.5 fails with code 56.
			if(!(Config_jitterThreshold >= mJitterThresholdMin && Config_jitterThreshold <= mJitterThresholdMax)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * validateVoicemailNumber
	 * 
	 * @param Config_voicemailNumber
	 * 
	 * @return boolean
	 */
	private static boolean validateVoicemailNumber( String Config_voicemailNumber) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_voiceMailNumber");

		// Null or empty passes. Otherwise the number must be shorter than 64 characters, so a
		// 63-character number passes and a 64-character one fails with code 88. The other string
		// checks here allow up to 64.
		return(TextUtils.isEmpty(Config_voicemailNumber) || 
				(!TextUtils.isEmpty(Config_voicemailNumber) && (Config_voicemailNumber.length()
						< 64 )));
	}

	/**
	 * validateCsFallbackAuth
	 * 
	 * @param Config_csFallbackAuth
	 * 
	 * @return boolean
	 */
	private boolean validateCsFallbackAuth( boolean Config_csFallbackAuth) {

		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_CSFallbackAuth");

		if(Config_csFallbackAuth)
			return true;
		else if( !Config_csFallbackAuth)
			return true;
		else
			return true;

	}

	/**
	 * validateMmiCommandRouting
	 * 
	 * @param Config_mmiCommandRouting
	 * 
	 * @return boolean
	 */
	private boolean validateMmiCommandRouting( int Config_mmiCommandRouting) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_MmiCommandRouting");

		// There is no range test; the value must equal one of ConfigurationXmlHandler's three
		// route constants or -1. The same method checks MMI, USSD and supplementary-service
		// routing, so all three report code 58 and the caller cannot tell which one failed.
		if((Config_mmiCommandRouting == ConfigurationXmlHandler.routeCellular)
				|| ( Config_mmiCommandRouting == ConfigurationXmlHandler.routeDefault)
				|| ( Config_mmiCommandRouting == ConfigurationXmlHandler.routeIp)
				|| ( Config_mmiCommandRouting == -1) 
		)
			return true;
		else
			return false;

	}

	/**
	 * validateMmiRoveOutTime
	 * 
	 * @param Config_mmiRoveOutTime
	 * 
	 * @return boolean
	 */
	private boolean validateMmiRoveOutTime(int Config_mmiRoveOutTime) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_MmiRoveOutTime");

		if (!(Config_mmiRoveOutTime == -1)) {
			// The MMI rove-out time must be 30 to 180 inclusive unless it is -1. The field's
			// declared default of 60 lies inside the range, and so does any constructor-loaded
			// value that is in range.
			final int mRoveOutTimeMin = 30;
			final int mRoveOutTimeMax = 180;
			if(!(Config_mmiRoveOutTime >= mRoveOutTimeMin && Config_mmiRoveOutTime <= mRoveOutTimeMax)) {
				return false;			
			}
		}
		return true;
	}

	/**
	 * validateCertificate
	 * 
	 * @param Config_certificate
	 * 
	 * @return boolean
	 */
	private boolean validateCertificate(String Config_certificate) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_Certificate");
		if(!NgnStringUtils.isEmpty(Config_certificate))
		{
			// The argument is treated as a label, not as a path. After the 64-character limit,
			// text containing "SBC" checks the default SBC certificate file, and text containing
			// "SeGW" checks the default SeGW file. Any other text passes without a file being
			// read. The contains tests are case-sensitive and SBC is tested first.
			final int mCertificateLimit = 64;
			if(Config_certificate.length() > mCertificateLimit) {
				return false;

			}

			if(Config_certificate.contains("SBC")) {
				return verifyCertificate(NgnConfigKeys.defaultSbcCertFileName);

			} else if(Config_certificate.contains("SeGW")) {
				return verifyCertificate(NgnConfigKeys.defaultSegwCertFileName);
			}

		}
		return true;

	}

	/**
	 * Resolves path against the app's internal files directory. The file is accepted when its
	 * first line equals certBeginMarker and its last line equals certEndMarker; only those two
	 * lines are looked at, and the body is not parsed. A missing file counts as valid. An empty
	 * file fails, because readLine returns null for the first line. An IOException is printed and
	 * yields false.
	 */
	public boolean verifyCertificate(String path)
	{
		AppLog.logDebug("SmartChat:ConfigurationDetails","verifyCertificates Filename: " + path );
		String filePath = AppContext.getContext().getFilesDir().getPath() + "/" + path;
		AppLog.logDebug("SmartChat:ConfigurationDetails","verifyCertificates Filepath: " + filePath );
		boolean returnResponse = false;
		BufferedReader reader = null;
		try {
			File file = new File(filePath);
			// When no file exists the method returns true, so validation passes when nothing has
			// been provisioned yet.
			if(!file.exists()) {
				AppLog.logDebug("SmartChat:ConfigurationDetails","File Doesn't exist: " );
				returnResponse = true;
			} else {
				 reader = new BufferedReader(new FileReader(file));
				 String line = null;
				 // The first line is read before the loop. In a one-line file the loop never runs,
				 // lastLine stays "", and the end-marker test fails even when that single line
				 // holds both markers.
				 String firstLine = reader.readLine();
				 String lastLine = "";
				 while( (line = reader.readLine()) != null) {
					 lastLine = line;
				 }
				 AppLog.logDebug("SmartChat:ConfigurationDetails","Print First Line: "+ firstLine );
				 AppLog.logDebug("SmartChat:ConfigurationDetails","Print last Line: " + lastLine);
				 if(certBeginMarker.equals(firstLine) && lastLine.equals(certEndMarker) && reader!=null) {
					 AppLog.logDebug("SmartChat:ConfigurationDetails","Certificate is Allright: " );
					 returnResponse=true;
					 reader.close();
				 } else {
					 AppLog.logDebug("SmartChat:ConfigurationDetails","Certificate is Not Allright: " );
					 returnResponse =false;
					 if(reader != null) {
						 reader.close();
					 }
				 }
			}//else ends
		} catch (IOException e) {
			e.printStackTrace();
			returnResponse=false;
		} finally {
			// The finally block closes the reader whether or not an exception occurred, so the
			// file handle is released on every path that opened it.
			try {
				if(null !=reader) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		AppLog.logDebug("SmartChat:ConfigurationDetails","Certificate Validation Finally returned respose: "+ returnResponse );
		return returnResponse;
	}

	/**
	 * validateEapMethod
	 * 
	 * @param Config_eapMethod
	 * 
	 * @return boolean
	 */
	private static boolean validateEapMethod( String Config_eapMethod) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_EAPMethod");
		if (!NgnStringUtils.isEmpty(Config_eapMethod)) {
			// EAP method names are matched exactly and case-sensitively against three values. Null
			// or empty passes. "eap-tls" fails with code 64.
			if((!Config_eapMethod.equals("EAP-MD5"))
					&& (!Config_eapMethod.equals("EAP-MSCHAPv2"))
					&& (!Config_eapMethod.equals("EAP-TLS"))
			)
				return false;
		}

		return true;
	}

	/**
	 * validateEapPassword
	 * 
	 * @param Config_eapPassword
	 * 
	 * @return boolean
	 */
	private static boolean validateEapPassword( String Config_eapPassword) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_EAPPassword");
		if (!NgnStringUtils.isEmpty(Config_eapPassword)) {
			// The EAP password may be at most 64 characters; its content is not checked.
			final int mEapPasswordLimit = 64;
			if (Config_eapPassword.length() > mEapPasswordLimit) {
				return false;
			}

		}
		return true;
	}

	/**
	 * validateIkeEncryption
	 * 
	 * @param Config_ikeEncryption
	 * 
	 * @return boolean
	 */
	private static boolean validateIkeEncryption( String Config_ikeEncryption) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_IKEEncryptionAlgorithm");
		if (!NgnStringUtils.isEmpty(Config_ikeEncryption)) {
			// IKE and ESP algorithm names are matched exactly against short fixed lists: IKE
			// encryption has two names, IKE integrity two, IKE PRF two, ESP encryption three and
			// ESP integrity three. A name outside its list fails with its own code from 66 to 71.
			// Null or empty passes each check.
			if ((!Config_ikeEncryption.equals("3DES-CBC"))
					&& (!Config_ikeEncryption.equals("AES-CBC-128"))
			) {
				return false;
			}

		}
		return true;
	}

	/**
	 * validateIkeIntegrity
	 * 
	 * @param Config_ikeIntegrity
	 * 
	 * @return boolean
	 */
	private static boolean validateIkeIntegrity(String Config_ikeIntegrity) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_IKEIntegrityAlgorithm");
		if (!NgnStringUtils.isEmpty(Config_ikeIntegrity)) {
			if ((!Config_ikeIntegrity.equals("HMAC-SHA1-96"))
					&& (!Config_ikeIntegrity.equals("AES-XCBC-MAC-96"))
			) {
				return false;
			}

		}
		return true;
	}

	/**
	 * validateIkePrf
	 * 
	 * @param Config_ikePrf
	 * 
	 * @return boolean
	 */
	private static boolean validateIkePrf( String Config_ikePrf) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_IKEPseudoRandomFunction");
		if (!NgnStringUtils.isEmpty(Config_ikePrf)) {
			if ((!Config_ikePrf.equals("HMAC-SHA1"))
					&& (!Config_ikePrf.equals("AES-XCBC-PRF-128"))
			) {
				return false;
			}

		}

		return true;
	}

	/**
	 * validateIkeDhGroup
	 * 
	 * @param Config_ikeDhGroup
	 * 
	 * @return boolean
	 */
	private static boolean validateIkeDhGroup( int Config_ikeDhGroup) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_IKEDiffiHellmanGroup");
		if(!(Config_ikeDhGroup == -1))
		{
			// The Diffie-Hellman group must be exactly 2 or 14 unless it is -1. 5 fails with code
			// 69.
			if ((Config_ikeDhGroup != 2) && (Config_ikeDhGroup != 14)) {
				return false;
			}

		}
		return true;

	}

	/**
	 * validateEspEncryption
	 * 
	 * @param Config_espEncryption
	 * 
	 * @return boolean
	 */
	private static boolean validateEspEncryption( String Config_espEncryption) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_ESPEncryptionAlgorithm");
		if (!NgnStringUtils.isEmpty(Config_espEncryption)) {
			if ((!Config_espEncryption.equals("AES-CTR"))
					&& (!Config_espEncryption.equals("3DES-CBC"))
					&& (!Config_espEncryption.equals("AES-CBC-128"))
			) {
				return false;
			}
		}
		return true;
	}

	/**
	 * validateEspIntegrity
	 * 
	 * @param Config_espIntegrity
	 * 
	 * @return boolean
	 */
	private static boolean validateEspIntegrity( String Config_espIntegrity) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_ESPIntegrityAlgorithm");
		if (!NgnStringUtils.isEmpty(Config_espIntegrity)) {
			if ((!Config_espIntegrity.equals("HMAC-SHA1-96"))
					&& (!Config_espIntegrity.equals("AES-XCBC-MAC-96"))
					&& (!Config_espIntegrity.equals("HMAC-MD5-96"))
			) {
				return false;
			}

		}
		return true;
	}

	/**
	 * validateSegwFqdn
	 * 
	 * @param Config_segwFqdn
	 * 
	 * @return boolean
	 */
	private static boolean validateSegwFqdn(String Config_segwFqdn) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_SeGWFQDN");
		if (!NgnStringUtils.isEmpty(Config_segwFqdn)) {
			final int mSeggwFQDNLimit = 64;
			// The SeGW FQDN may be at most 64 characters. No hostname syntax check is made.
			if (Config_segwFqdn.equals("")||(Config_segwFqdn.length() > mSeggwFQDNLimit)) {
				return false;
			}

		}

		return true;
	}

	/**
	 * validateSignallingDscp
	 * 
	 * @param Config_signallingDscp
	 * 
	 * @return boolean
	 */
	private boolean validateSignallingDscp( final int Config_signallingDscp) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_SignallingTrafficDCSPtag");
		if (!(Config_signallingDscp == -1)) {
			final int mSignallingDscpTagMin = 0;
			final int mSignallingDscpTagMax = 56;
			// The signalling and voice DSCP checks accept 0 to 56 inclusive unless the value is
			// -1. 46 passes; 57 fails, with code 62 for SIP and 63 for RTP.
			if(!(Config_signallingDscp >= mSignallingDscpTagMin && Config_signallingDscp <= mSignallingDscpTagMax)) {
				return false;
			}

		}
		return true;
	}

	/**
	 * validateVoiceDscp
	 * 
	 * @param Config_voiceDscp
	 * 
	 * @return boolean
	 */
	private boolean validateVoiceDscp(int Config_voiceDscp) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_VoiceTrafficDCSPtag");
		if (!(Config_voiceDscp == -1)) {
			final int mVoiceDscpTagMin = 0;
			final int mVoiceDscpTagMax = 56;
			if(!((Config_voiceDscp) >= (mVoiceDscpTagMin) && Config_voiceDscp <= mVoiceDscpTagMax)) {
				return false;
			}

		}
		return true;
	}

	/**
	 * The bounds are exclusive, so this accepts 1 through 6; 0 and 7 fail with code 73. There is
	 * no -1 escape. The field is seeded from NgnConfigKeys.ulAudioGain, not from stored
	 * preferences, so it fails only if that default, or a value assigned later, is out of range.
	 */
	private boolean validateAudioGain( final int Config_ulAudioGain) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_audioGain param: "
						+ Config_ulAudioGain);
		return ((Config_ulAudioGain > 0) && (Config_ulAudioGain < 7)) ? true
				: false;
	}

	/**
	 * Null passes, and "IN-CALL" matches in any case. "IN-COMMUNICATION" must match exactly, so
	 * "in-communication" fails with code 74.
	 */
	private boolean validateAudioMode( final String Config_audioMode) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_audioMode"
						+ " param = " + Config_audioMode);
		if (Config_audioMode == null ||
				Config_audioMode.equalsIgnoreCase("IN-CALL")) {
			return true;
		}
		return (Config_audioMode.equals("IN-COMMUNICATION")) ? true : false;
	}

	/**
	 * validateIkeLifetime
	 * 
	 * @param Config_ikeLifetime
	 * 
	 * @return boolean
	 */
	private static boolean validateIkeLifetime(int Config_ikeLifetime) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_IKELife");
		if (!(Config_ikeLifetime == -1)) {
			// Both -1 and 0 pass. Any other lifetime must be 300 to 86400 inclusive, so 100 fails
			// with code 76. The constructor never loads ikeLifetime or espLifetime, so they stay
			// -1 unless assigned elsewhere.
			if (Config_ikeLifetime == 0) {
				return true;
			} else {
				final int mIKELifetimeMin = 300;
				final int mIKELifetimeMax = 86400;
				if(!((Config_ikeLifetime) >= mIKELifetimeMin && Config_ikeLifetime <= mIKELifetimeMax)) {
					return false;
				} else {
					return true;
				}
			}
		}
		return true;
	}

	/**
	 * validateDpd
	 * 
	 * @param Config_DPD
	 * 
	 * @return boolean
	 */
	private static boolean validateDpd(int Config_DPD) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_DPD");
		if (!(Config_DPD == -1)) {
			// The DPD value follows the same pattern: -1 and 0 pass, and anything else must be 20
			// to 300 inclusive. 10 fails with code 75. idleDpd is not loaded by the constructor.
			if (Config_DPD == 0) {
				return true;
			} else {
				final int mDPDMin = 20;
				final int mDPDMax = 300;
				if(!((Config_DPD) >= mDPDMin && Config_DPD <= mDPDMax))
					return false;
				else
					return true;
			}
		}
		return true;
	}

	/**
	 * validateEspLifetime
	 * 
	 * @param Config_espLifetime
	 * 
	 * @return boolean
	 */
	private static boolean validateEspLifetime(int Config_espLifetime) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_ESPLife");
		if (!(Config_espLifetime == -1)) {

			if (Config_espLifetime == 0) {
				return true;
			} else {
				final int mESPLifetimeMin = 300;
				final int mESPLifetimeMax = 86400;
				if(!((Config_espLifetime) >= mESPLifetimeMin && Config_espLifetime <= mESPLifetimeMax)) {
					return false;
				} else {
					return true;
				}
			}
		}
		return true;
	}

	/**
	 * validateIdi
	 * 
	 * @param Config_idi
	 * 
	 * @return boolean
	 */
	private boolean validateIdi(String Config_idi) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_IDi"
						+ " param = " + Config_idi);

		// IDi, IDr and STI share one rule: a non-empty value may be at most 64 characters. They
		// fail with codes 78, 79 and 86.
		if (!NgnStringUtils.isEmpty(Config_idi)) {
			final int IDI_LEN = 64;
			if (Config_idi.length() > IDI_LEN) {
				return false;
			}

		}
		return true;

	}

	/**
	 * validateIdr
	 * 
	 * @param Config_idr
	 * 
	 * @return boolean
	 */
	private boolean validateIdr(String Config_idr) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_IDr"
						+ " param = " + Config_idr);

		if (!NgnStringUtils.isEmpty(Config_idr)) {
			final int IDR_LEN = 64;
			if (Config_idr.length() > IDR_LEN) {
				return false;
			}

		}
		return true;

	}

	/**
	 * validateSti
	 * 
	 * @param Config_sti
	 * 
	 * @return boolean
	 */
	private boolean validateSti(String Config_sti) {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_STI"
						+ " param = " + Config_sti);

		if (!NgnStringUtils.isEmpty(Config_sti)) {
			final int STI_LEN = 64;
			if (Config_sti.length() > STI_LEN) {
				return false;
			}

		}
		return true;
	}

	/**
	 * validateMmsWifi
	 *
	 * Validates this instance's wifi mms parameters.
	 *
	 * @return 0 when valid, otherwise the error code
	 */
	private int validateMmsWifi() {
		AppLog.logWarning("SmartChat:ConfigurationDetails", "enter validate_mmsWifi, mIsMMSWiFi = " + wifiMmsAuth);
		// When Wi-Fi MMS is disabled nothing else is checked and 0 is returned. When it is
		// enabled, checks run in the order port, protocol, URL, proxy, password, username, and the
		// first failure returns 83, 80, 81, 82, 85 or 84 respectively.
		if (wifiMmsAuth) {
			// The port has no -1 escape here. With Wi-Fi MMS enabled and no port provided, the -1
			// default fails with 83.
			if (wifiMmsPort < 0 || wifiMmsPort > 65535) {
				AppLog.logWarning("SmartChat:ConfigurationDetails", "validate_mmsWifi, mWifiMMSPort = " + wifiMmsPort);
				return 83;
			}

			// The protocol must be TCP or TLS, ignoring case. Null fails with 80 before the URL
			// check, which relies on the protocol being set.
			if (wifiMmsProto == null
					|| (!wifiMmsProto.equalsIgnoreCase("TCP") &&
							!wifiMmsProto.equalsIgnoreCase("TLS"))) {
				AppLog.logWarning("SmartChat:ConfigurationDetails", "validate_mmsWifi, mWifiMMSProto = " + wifiMmsProto);
				return 80;
			}

			if (wifiMmsUrl != null && wifiMmsUrl.trim().length() >= 1
					&& wifiMmsUrl.trim().length() <= 64 && wifiMmsProto != null) {
				String checkUrl = null;

				if (wifiMmsProto.equalsIgnoreCase("TCP")) {
					checkUrl = "http://" + wifiMmsUrl;
				} else if (wifiMmsProto.equalsIgnoreCase("TLS")) {
					checkUrl = "https://" + wifiMmsUrl;
				} else {
					return 81;
				}

				try {
					new URL(checkUrl);
				} catch (MalformedURLException e) {
					return 81;
				}
			} else {
				return 81;
			}

			if (wifiMmsProxy != null) {
				// The proxy is trimmed and written back to the field, so this validation changes
				// wifiMmsProxy. saveConfigurationInEngMenu later stores that trimmed value if it
				// runs on this same instance. A null proxy skips the check entirely.
				wifiMmsProxy = wifiMmsProxy.trim();
				// After trimming, the proxy must be 1 to 64 characters, so a proxy of only spaces
				// fails with 82.
				if (!(wifiMmsProxy.length() > 64) && !(wifiMmsProxy.length() < 1)) {
					String checkUrl = null;

					if (wifiMmsProto.equalsIgnoreCase("TCP")) {
						checkUrl = "http://" + wifiMmsUrl;
					} else {
						checkUrl = "https://" + wifiMmsUrl;
					}

					try {
						new URL(checkUrl);
					} catch (MalformedURLException e) {
						return 82;
					}
				} else {
					return 82;
				}
			}

			// Password and username are each trimmed and must be 1 to 64 characters. Null fails
			// too, with 85 for the password and 84 for the username. The password is checked
			// first, so when both are bad only 85 is reported.
			if (wifiMmsPwd == null || wifiMmsPwd.trim().length() < 1
					|| wifiMmsPwd.trim().length() > 64) {
				return 85;
			}

			if (wifiMmsUsername == null
					|| wifiMmsUsername.trim().length() < 1
					|| wifiMmsUsername.trim().length() > 64) {
				return 84;
			}
		}
		return 0;
	}

	/**
	 * saveReceivedParamsForConfigPull
	 * 
	 * Saves only the parameters received in the config pull response.
	 * 
	 * @param config
	 *            , configDetails
	 * 
	 * @return void
	 */
	public void saveReceivedParamsForConfigPull(NgnPreferences config, ConfigurationDetails configDetails) {
		// A preference is written only when its source element name is in
		// ConfigurationXmlHandler.parsedKeys, so settings missing from the pull response keep
		// their stored values. The certificate paths, HO_ROAMING_PREF, NETWORK_SOC_TIMER and
		// ACTIVATION_DATE are written regardless. The ello and Wi-Fi calling values are decoded
		// into per-bearer flags, and the method ends with commit and initMms.
		AppLog.logWarning("SmartChat:ConfigurationDetails", "Enter saveOnlyReceivedParamsforCPull");

		// parsedKeys is copied into a local list, so the many contains() tests below read a fixed
		// snapshot of which element names were parsed.
		List<String> configKeys = new ArrayList<String>();
		configKeys.addAll(ConfigurationXmlHandler.parsedKeys);
		
		if (configKeys.contains("Public_User_Identity")) {
			config.putString("configAcs_IDENTITY_IMPU", configDetails.impu);
		}
		// The username and password are stored only when a non-empty name arrived. The password
		// goes through storeEntry with the name as its third argument, so a response with a
		// password but an empty name stores neither.
		if (configKeys.contains("UserName") && !NgnStringUtils.isEmpty(configDetails.identityName)) {
			config.updateString(NgnConfigKeys.userNameKey, configDetails.identityName);
			ScConfig.getInstance().putStringPref(
					ConfigDefaults.identityDisplayNameKey,
					configDetails.identityName);
			if (!NgnStringUtils.isEmpty(configDetails.identityPassword)) {
				config.storeEntry("configAcs_IDENTITY_PASSWORD",
						configDetails.identityPassword,
						configDetails.identityName);
			}

		}
		if (configKeys.contains("Private_User_Identity")) {
			config.putString("configAcs_IDENTITY_IMPI", configDetails.impi);
		}
		if (configKeys.contains("Realm")) {
			config.putString("configAcs_NETWORK_REALM", configDetails.realm);
			// Realm is followed by an immediate commit, which is issued for everything put so far
			// before the remaining writes run. Later writes still wait for the final commit.
			config.commit();
		}
		if (configKeys.contains("discoveryServer")) {
			config.putString("configAcs_DISCOVERY_URL", configDetails.discoveryUrl);
		}
		if (configKeys.contains("discoveryPwd")) {
			config.putString("configAcs_DISCOVER_PASSWORD",
					configDetails.discoverPassword);
		}
		if (configKeys.contains("AuthType")) {
			config.putString("configAcs_IMS_AUTH_TYPE",
					configDetails.authType);
		}
		if (configKeys.contains("Address")) {
			config.putString("configAcs_NETWORK_PCSCF_HOST",
					configDetails.pcscfAddress);
		}
		if (configKeys.contains("PCSCFPort")) {
			// The port string is converted back to the stored int form; for example "5061" becomes
			// 5061.
			config.putInt(
					"configAcs_NETWORK_PCSCF_PORT",
					Integer.parseInt(configDetails.pcscfPort));

		}
		if (configKeys.contains("wifiSignalling")) {
			config.putString("configAcs_NETWORK_TRANSPORT",
					configDetails.transport);
		}
		if (configKeys.contains("wifiRTMedia")) {
			// Plain names are translated to tmedia_srtp_mode_t constant names before storing:
			// "SRTP" becomes the mandatory mode and "RTP" becomes none. A value already in
			// enum-name form matches neither branch and leaves the stored mode unchanged.
			if (configDetails.srtpMode.equalsIgnoreCase("SRTP")) {
				config.putString(
						"configAcs_SECURITY_SRTP_MODE",
						tmedia_srtp_mode_t.tmedia_srtp_mode_mandatory.name());
			} else if (configDetails.srtpMode.equalsIgnoreCase("RTP")) {
				config.putString(
						"configAcs_SECURITY_SRTP_MODE",
						tmedia_srtp_mode_t.tmedia_srtp_mode_none.name());
			}
		}
		if (configKeys.contains("version")) {
			config.putString("configAcs_ACTIVATION_VERSION",
					configDetails.activationVersion);
			AppLog.logDebug("SmartChat:ConfigurationDetails",
					"version on ConfigPull: " + configDetails.activationVersion);
		}
		// An empty version that was still present in the response has already been stored just
		// above; here it only triggers a debug toast on debug builds.
		if (configKeys.contains("version")  &&
				NgnStringUtils.isEmpty(configDetails.activationVersion)) {
			AppLog.logWarning("SmartChat:ConfigurationDetails", "Hit empty version");

			if (AppLog.isDebugBuild()) {
				showToastForActivationVersion(123, AppContext.getContext() );
			}
		}
		if (configKeys.contains("LocationInfoAuth")) {
			// "1" stores true and "0" stores false, ignoring case. Any other text stores nothing.
			if (configDetails.locationInfoAuth.equalsIgnoreCase("1")) {
				config.putBoolean("configAcs_LOCATION_INFO_AUTH", true);
			} else if (configDetails.locationInfoAuth.equalsIgnoreCase("0")) {
				config.putBoolean("configAcs_LOCATION_INFO_AUTH", false);

			}
		}
		if (configKeys.contains("expiry") && !TextUtils.isEmpty(configDetails.activationExpiry)) {
			config.putString("configAcs_ACTIVATION_EXPIRY",
					configDetails.activationExpiry);
			//when expiration date changes, make pop-up visible as well
			config.putString("EXPIRY_POPUP_DISPLAY_DATE", null);
		}

		// The > 0 guards on these counts keep the -1 "not provided" marker, and zero, out of
		// storage even when the element name was present.
		if(configKeys.contains("MaxUsers") &&
				configDetails.maxConferenceUsers > 0)
		{
			config.putInt("configAcs_IMS_CONFERENCE_MAX_USERS",
					configDetails.maxConferenceUsers);
		}

		if(configKeys.contains("CellIdValidity") &&
				configDetails.paniValidityTimer > 0)
		{
			config.putInt("PANI_VALIDITY_TIMER",configDetails.paniValidityTimer);
		}

		if(configKeys.contains("Maximum Group MMS Recipients") &&
				configDetails.maxGroupRecipients > 0)
		{
			config.putInt("ACTIVATION_MAX_GROUP_RECIPIENTS", configDetails.maxGroupRecipients);
		}

		if(configKeys.contains("SMS_SegmentSize") &&
				configDetails.smsSegmentSize > 0)
		{
			config.putInt("configAcs_SMS_SEGMENT_SIZE", configDetails.smsSegmentSize);
		}

		if(configKeys.contains("MMS_PROXY")) {
			config.putString("configAcs_MMS_PROXY_CONFIG_SETTINGS",
					configDetails.mmsProxy);
		}

		if(configKeys.contains("MMS_Port")) {
			config.putInt("configAcs_MMS_PORT_CONFIG_SETTINGS",
					configDetails.mmsPort);
		}

		if(configKeys.contains("MMS_MaxSize")) {
			AppLog.logDebug("SmartChat:ConfigurationDetails",
					"mmsMaxFileSize on ConfigPull: " + configDetails.mmsMaxFileSize);
			// The MMS max file size goes into ScConfig rather than into the config object passed
			// in, so the commit at the end of this method is on a different store from this write.
			ScConfig.getInstance().putIntPref("configAcs_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS",
					configDetails.mmsMaxFileSize);
		}

		if(configKeys.contains("roveOutSmsAddress") &&
				!configDetails.roveOutSmsAddress.isEmpty()) {
			config.putString(NgnConfigKeys.roveoutSmsAddress,
					configDetails.roveOutSmsAddress);
		}

		if(configKeys.contains("SeGW_Address") &&
				!configDetails.ipsecFqdn.isEmpty()) {
			config.putString("configAcs_IPSEC_FQDN", configDetails.ipsecFqdn);
		}

		if(configKeys.contains("EAPMethod") &&
				!configDetails.eapMethod.isEmpty()) {

			config.putString("configAcs_EAPMethod",
					configDetails.eapMethod);
		}

		if(configKeys.contains("EAPIdentity") &&
				!configDetails.ipsecIdi.isEmpty()) {

			config.putString("configAcs_IPSEC_IDi",
					configDetails.ipsecIdi);
		}

		if(configKeys.contains("AccessPointName") &&
				!configDetails.ipsecIdr.isEmpty()) {

			config.putString("configAcs_IPSEC_IDr",
					configDetails.ipsecIdr);
		}

		if(configKeys.contains("EAPPwd") &&
				!configDetails.eapPassword.isEmpty()) {

			config.storeEntry("configAcs_EAPPwd",
					configDetails.eapPassword, configDetails.identityName);
		}

		if(configKeys.contains("IKEEncryptionAlgorithm") &&
				!configDetails.ikeEncryption.isEmpty()) {

			config.putString("configAcs_IKEEncryptionAlgorithm",
					configDetails.ikeEncryption);
		}

		if(configKeys.contains("IKEIntegrityAlgorithm") &&
				!configDetails.ikeIntegrity.isEmpty()) {

			config.putString("configAcs_IKEIntegrityAlgorithm",
					configDetails.ikeIntegrity);
		}

		if(configKeys.contains("IKEPseudorandomFunction") &&
				!configDetails.ikePrf.isEmpty()) {

			config.putString("configAcs_IKEPseudorandomFunction", configDetails.ikePrf);
		}

		if(configKeys.contains("IKEDiffieHellmanGroup")) {

			// A -1 Diffie-Hellman group is replaced by the NgnConfigKeys default before storing.
			// The same substitution is applied below to both DSCP values, both lifetimes and DPD,
			// so the -1 marker does not reach these keys.
			if(configDetails.ikeDhGroup == -1) {

				config.putInt("configAcs_IKEDiffieHellmanGroup",
						NgnConfigKeys.ikeDiffieHellmanGroup);
			} else {

				config.putInt("configAcs_IKEDiffieHellmanGroup", configDetails.ikeDhGroup);
			}
		}

		if(configKeys.contains("ESPEncryptionAlgorithm") &&
				!configDetails.espEncryption.isEmpty()) {

			config.putString("configAcs_ESPEncryptionAlgorithm",
					configDetails.espEncryption);
		}

		if(configKeys.contains("ESPIntegrityAlgorithm") &&
				!configDetails.espIntegrity.isEmpty()) {

			config.putString("configAcs_ESPIntegrityAlgorithm",
					configDetails.espIntegrity);
		}

		if(configKeys.contains("SIPSignallingDSCP")) {

			if(configDetails.sipDscp == -1) {

				config.putInt("configAcs_SIPSignallingDSCP",
						NgnConfigKeys.sipSignallingDscp);
			} else {

				config.putInt("configAcs_SIPSignallingDSCP", configDetails.sipDscp);
			}
		}

		if(configKeys.contains("RTMediaDSCP")) {

			if(configDetails.rtpDscp == -1) {

				config.putInt("configAcs_RTPMediaDSCP",
						NgnConfigKeys.rtpMediaDscp);
			} else {

				config.putInt("configAcs_RTPMediaDSCP", configDetails.rtpDscp);
			}
		}

		if(configKeys.contains("ESPKeyLifetime")) {

			if(configDetails.espLifetime == -1) {

				config.putInt("configAcs_ESPLifeTime", NgnConfigKeys.espLifeTime);
			} else {

				config.putInt("configAcs_ESPLifeTime", configDetails.espLifetime);
			}
		}

		if(configKeys.contains("IKEKeyLifetime")) {

			if(configDetails.ikeLifetime == -1) {

				config.putInt("configAcs_IKELifeTime", NgnConfigKeys.ikeLifeTime);
			} else {

				config.putInt("configAcs_IKELifeTime", configDetails.ikeLifetime);
				// A non-default IKE lifetime also writes the DH group again. This block runs after
				// the IKEDiffieHellmanGroup block, so this write is the one that remains when both
				// element names were parsed.
				config.putInt("configAcs_IKEDiffieHellmanGroup",
						configDetails.ikeDhGroup);
			}
		}

		if(configKeys.contains("DPDIdleTimer")) {

			if(configDetails.idleDpd == -1) {

				config.putInt("configAcs_IDLE_DPD", NgnConfigKeys.defaultIdleDpd);
			} else {

				config.putInt("configAcs_IDLE_DPD",  configDetails.idleDpd);
			}
		}

		// The validity is in seconds. It is stored raw, and an absolute deadline in milliseconds
		// is computed as now plus validity × 1000. For example, "3600" stores 3600 and a deadline
		// one hour after the current time. Zero or negative values store nothing.
		if(configKeys.contains("validity") &&
				Long.parseLong(configDetails.activationValidity) > 0) {

			config.putLong("configAcs_ACTIVATION_VERSION_VALIDITY_TIMER",  Long.parseLong(configDetails.activationValidity));
			config.putLongFlag(NgnConfigKeys.absoluteTimeVersionValKey,System.currentTimeMillis()+ (Long.parseLong(configDetails.activationValidity))*1000, true);
			config.putString("configAcs_ACTIVATION_VALIDITY", configDetails.activationValidity);
		}

		if(configKeys.contains("validity")) {

			// -1 means the server sent no token validity, so NgnConfigKeys.ttlTimer is stored
			// instead. This branch depends only on the "validity" element being present.
			if(configDetails.activationTokenValidity != -1) {
				AppLog.logWarning("SmartChat:ConfigurationDetails",
						"Cpull token validity : received from server");
				config.putLong("configAcs_ACTIVATION_TOKEN_VALIDITY_TIMER",
						configDetails.activationTokenValidity);
			} else {
				AppLog.logWarning("SmartChat:ConfigurationDetails",
						"Cpull token validity : default");
				config.putLong("configAcs_ACTIVATION_TOKEN_VALIDITY_TIMER",
						NgnConfigKeys.ttlTimer);
			}
		}

		if(configKeys.contains("SMS_SegmentSize")) {

			config.putInt("configAcs_SMS_SEGMENT_SIZE", configDetails.smsSegmentSize);
		}

		if(configKeys.contains("TLSPort")) {

			// The TLS port string is converted back to an int for storage.
			// NETWORK_USE_SECAGREE_TLS can only be set to true here, never to false.
			config.putInt("configAcs_NETWORK_TLS_PORT",
					Integer.parseInt(configDetails.tlsPort));

			if(configKeys.contains(configDetails.transport)) {

				if(configDetails.transport.equalsIgnoreCase("TLS")) {
					config.putBoolean("NETWORK_USE_SECAGREE_TLS",
							true);
				}
			}
		}

		// This does not depend on parsedKeys. An empty or null SBC path stores the literal
		// "DEFAULT" and also sets SECURITY_TLS_VERIFY_CERTS to true. A non-empty path is stored as
		// given and leaves that flag untouched.
		if(configDetails.sbcCertPath != null && !configDetails.sbcCertPath.isEmpty() ) {
			AppLog.logDebug("SmartChat:ConfigurationDetails",
					"Saved Certificate Path when not null "
							+ configDetails.sbcCertPath);
			config.putString("SBCCert_PATH",
					configDetails.sbcCertPath);
		} else {
			config.putBoolean("SECURITY_TLS_VERIFY_CERTS", true);
			config.putString("SBCCert_PATH", "DEFAULT");
		}

		if(configDetails.segwCertPath != null && !configDetails.segwCertPath.isEmpty() ) {
			AppLog.logDebug("SmartChat:ConfigurationDetails",
					"Saved Certificate Path when not null "
							+ configDetails.segwCertPath);
			config.putString("SeGWCert_PATH",
					configDetails.segwCertPath);
		} else {
			// certPath is built only for the log line below; the value stored is the literal
			// "DEFAULT".
			String certPath = AppContext.getContext().getFilesDir().getPath()
					+ "/" + NgnConfigKeys.defaultSegwCertFileName;
			config.putString("SeGWCert_PATH",
					"DEFAULT");
			AppLog.logDebug("SmartChat:ConfigurationDetails",
					"Saved Certificate Path " + certPath);
		}

		if(configKeys.contains("SM-SC_Uri") &&
				!configDetails.smsScUri.isEmpty()) {

			config.putString("configAcs_SMS_SC_URI_CONFIG_PREFS",
					configDetails.smsScUri);
		}

		if(configKeys.contains("HandoutToCSRoamingAuth")) {

			config.putInt("configAcs_HO_ROAMING_AUTH_VAL",
					configDetails.handoutRoamingAuth);
		}

		// This switch runs even when HandoutToCSRoamingAuth was absent, using whatever
		// handoutRoamingAuth holds (0 unless assigned). Values 0 and 3 set HO_ROAMING_PREF true, 1
		// and 2 set it false, and any other value leaves it unchanged.
		switch (configDetails.handoutRoamingAuth) {
		case 0:
			config.putBoolean("HO_ROAMING_PREF", true);
			break;
		case 1:
		case 2:
			config.putBoolean("HO_ROAMING_PREF", false);
			break;
		case 3:
			config.putBoolean("HO_ROAMING_PREF", true);
			break;
		default:
			break;
		}

		if(configKeys.contains("rcsIPVoiceCallAuth")) {
			AppLog.logDebug("SmartChat:ConfigurationDetails",
					"configDetails.elloCallingService : "+ configDetails.elloCallingService);
			config.putString("configAcs_ELLO_CALLING_SERVICE",
					configDetails.elloCallingService);
			// The service number is decoded through its binary text. toBinaryString puts the most
			// significant bit at index 0, so bit n is at index length-1-n, and the chained length
			// tests below spell out that mapping for lengths 1 to 4. Example: "5" gives "101",
			// length 3; WIFI reads index 2 '1' (on), 3G index 1 '0' (off), HSPA index 0 '1' (on),
			// and LTE needs length 4 (off).
			String elloCallingServiceInBinary = Integer.toBinaryString(Integer
					.parseInt(configDetails.elloCallingService));
			AppLog.logDebug("SmartChat:ConfigurationDetails",
					"elloCallingService : " + elloCallingServiceInBinary);
			int elloCallingServiceLen = elloCallingServiceInBinary.length();
			AppLog.logDebug("SmartChat:ConfigurationDetails",
					"elloCallingServiceLen : "+ elloCallingServiceLen);
			// Only the exact value 0 disables the service. Any other value sets the enabled flag,
			// including values of 16 or more: their binary form is longer than four characters, so
			// every per-bearer flag below is written false while the service itself is stored as
			// enabled.
			if (elloCallingServiceLen == 1
					&& (elloCallingServiceInBinary.charAt(0) == '0')) {
				// The decoded flag is written into configDetails, so the caller's object reflects
				// it after saving, in addition to the three master preferences written below.
				configDetails.elloCallingEnabled = false;
			} else {
				configDetails.elloCallingEnabled = true;
				// ENABLE ELLO CALLING WIFI
				if (((elloCallingServiceLen == 1) && (elloCallingServiceInBinary
						.charAt(0) == '1'))
						|| ((elloCallingServiceLen == 2) && (elloCallingServiceInBinary
								.charAt(1) == '1'))
								|| ((elloCallingServiceLen == 3) && (elloCallingServiceInBinary
										.charAt(2) == '1'))
										|| ((elloCallingServiceLen == 4) && (elloCallingServiceInBinary
												.charAt(3) == '1'))) {
					/* Bit 0 set: enable ELLO calling WIFI */
					config.putBoolean("ELLO_CALLING_WIFI_ENGMENU_PREFS", true);
					config.putBoolean("ELLO_CALLING_WIFI_CONFIG_PREFS", true);
				} else {
					config.putBoolean("ELLO_CALLING_WIFI_ENGMENU_PREFS", false);
					config.putBoolean("ELLO_CALLING_WIFI_CONFIG_PREFS", false);
				}

				// ENABL ELLO CALLING 3G
				if (((elloCallingServiceLen == 2) && (elloCallingServiceInBinary
						.charAt(0) == '1'))
						|| ((elloCallingServiceLen == 3)
								&& (elloCallingServiceInBinary.charAt(1) == '1'))
								|| ((elloCallingServiceLen == 4)
										&& (elloCallingServiceInBinary.charAt(2) == '1'))) {
					/* Bit 1 set: enable ELLO calling 3G */
					config.putBoolean("ELLO_CALLING_3G_ENGMENU_PREFS", true);
					config.putBoolean("ELLO_CALLING_3G_CONFIG_PREFS", true);
				} else {
					config.putBoolean("ELLO_CALLING_3G_ENGMENU_PREFS", false);
					config.putBoolean("ELLO_CALLING_3G_CONFIG_PREFS", false);
				}

				// ENABLE ELLO CALLING HSPA
				if (((elloCallingServiceLen == 3) && (elloCallingServiceInBinary
						.charAt(0) == '1'))
						|| ((elloCallingServiceLen == 4)
								&& (elloCallingServiceInBinary.charAt(1) == '1'))) {
					/* Bit 2 set: enable ELLO calling HSPA */
					config.putBoolean("ELLO_CALLING_HSPA_ENGMENU_PREFS", true);
					config.putBoolean("ELLO_CALLING_HSPA_CONFIG_PREFS", true);
				} else {
					config.putBoolean("ELLO_CALLING_HSPA_ENGMENU_PREFS", false);
					config.putBoolean("ELLO_CALLING_HSPA_CONFIG_PREFS", false);
				}
				// ENABLE ELLO CALLING LTE
				if ((elloCallingServiceLen == 4)
						&& (elloCallingServiceInBinary.charAt(0) == '1')) {
					/* Bit 3 set: enable ELLO calling LTE */
					config.putBoolean("ELLO_CALLING_LTE_ENGMENU_PREFS", true);
					config.putBoolean("ELLO_CALLING_LTE_CONFIG_PREFS", true);
				} else {
					config.putBoolean("ELLO_CALLING_LTE_ENGMENU_PREFS", false);
					config.putBoolean("ELLO_CALLING_LTE_CONFIG_PREFS", false);
				}
			}

			config.putBoolean(
					"ELLO_CALLING_ENGMENU_PREFS",
					configDetails.elloCallingEnabled);
			config.putBoolean("ELLO_CALLING_CONFIG_PREFS",
					configDetails.elloCallingEnabled);
			config.putBoolean("ELLO_CALLING_SETTINGS_PREFS",
					configDetails.elloCallingEnabled);
		}

		if(configKeys.contains("VoiceCallAuth")) {

			config.putString("configAcs_WIFI_CALLING_SERVICE",
					configDetails.wifiCallingService);

			// The two flags record whether the Wi-Fi bit and any cellular-bearer bit were set.
			// VOICE_OVER_DC is written true only when some bearer bit is set without the Wi-Fi
			// bit, and is never written false here.
			boolean enableWifiCalling = false;
			boolean enableOtherThanWifiCalling = false;

			// Decoded the same way as the ello service. Example: "12" gives "1100", length 4; WIFI
			// index 3 '0' (off), 3G index 2 '0' (off), HSPA index 1 '1' (on), LTE index 0 '1'
			// (on). Bearer bits without Wi-Fi then set VOICE_OVER_DC true.
			String wifiCallingServiceInBinary = Integer.toBinaryString(Integer
					.parseInt(configDetails.wifiCallingService));
			AppLog.logDebug("SmartChat:ConfigurationDetails",
					"wifiCallingService : " + wifiCallingServiceInBinary);
			int wifiCallingServiceLen = wifiCallingServiceInBinary.length();

			if ((wifiCallingServiceLen == 1)
					&& (wifiCallingServiceInBinary.charAt(0) == '0')) {
				configDetails.wifiCallingEnabled = false;
			} else {
				configDetails.wifiCallingEnabled = true;
				// Enable WIFI Calling WIFI
				if (((wifiCallingServiceLen == 1) && (wifiCallingServiceInBinary
						.charAt(0) == '1'))
						|| ((wifiCallingServiceLen == 2) && (wifiCallingServiceInBinary
								.charAt(1) == '1'))
								|| ((wifiCallingServiceLen == 3) && (wifiCallingServiceInBinary
										.charAt(2) == '1'))
										|| ((wifiCallingServiceLen == 4) && (wifiCallingServiceInBinary
												.charAt(3) == '1'))) {
					/* Bit 0 set: enable WIFI calling WIFI */
					config.putBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS", true);
					config.putBoolean("WIFI_CALLING_WIFI_CONFIG_PREFS", true);
					enableWifiCalling = true;

				} else {
					config.putBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS", false);
					config.putBoolean("WIFI_CALLING_WIFI_CONFIG_PREFS", false);
				}

				// enable WIFI calling 3G
				if (((wifiCallingServiceLen == 2) && (wifiCallingServiceInBinary
						.charAt(0) == '1'))
						|| ((wifiCallingServiceLen == 3) && (wifiCallingServiceInBinary
								.charAt(1) == '1'))
								|| ((wifiCallingServiceLen == 4) && (wifiCallingServiceInBinary
										.charAt(2) == '1'))) {
					/* Bit 1 set: enable WIFI calling 3G */
					config.putBoolean("WIFI_CALLING_3G_ENGMENU_PREFS", true);
					config.putBoolean("WIFI_CALLING_3G_CONFIG_PREFS", true);
					enableOtherThanWifiCalling = true;
				} else {
					config.putBoolean("WIFI_CALLING_3G_ENGMENU_PREFS", false);
					config.putBoolean("WIFI_CALLING_3G_CONFIG_PREFS", false);

				}

				// enable WIFI calling HSPA
				if (((wifiCallingServiceLen == 3) && (wifiCallingServiceInBinary
						.charAt(0) == '1'))
						|| ((wifiCallingServiceLen == 4) && (wifiCallingServiceInBinary
								.charAt(1) == '1'))) {
					/* Bit 2 set: enable WIFI calling HSPA */
					config.putBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS", true);
					config.putBoolean("WIFI_CALLING_HSPA_CONFIG_PREFS", true);
					enableOtherThanWifiCalling = true;
				} else {
					config.putBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS", false);
					config.putBoolean("WIFI_CALLING_HSPA_CONFIG_PREFS", false);
				}
				// enable WIFI calling LTE
				if ((wifiCallingServiceLen == 4)
						&& (wifiCallingServiceInBinary.charAt(0) == '1')) {
					/* Bit 3 set: enable WIFI calling LTE */
					config.putBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS", true);
					config.putBoolean("WIFI_CALLING_LTE_CONFIG_PREFS", true);
					enableOtherThanWifiCalling = true;
				} else {
					config.putBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS", false);
					config.putBoolean("WIFI_CALLING_LTE_CONFIG_PREFS", false);
				}
			}
			// Only the config-level master flag is written here. The engineering-menu and settings
			// master flags for Wi-Fi calling are written only by saveConfigurationInEngMenu, and
			// only on initial activation.
			config.putBoolean(
					"WIFI_CALLING_CONFIG_PREFS",
					configDetails.wifiCallingEnabled);
			if (enableWifiCalling == false && enableOtherThanWifiCalling == true)
			{ 
				config.putBoolean(
						"VOICE_OVER_DC",
						enableOtherThanWifiCalling);
			}
		}

		if(configKeys.contains("NetworkName")) {

			config.putString("configAcs_NETWORK_NAME",
					configDetails.networkName);
		}

		if(configKeys.contains("conf-fcty-uri")) {

			config.putString("configAcs_RCS_CONF_FACT",
					configDetails.confFactUri);
		}

		if(configKeys.contains("Conference_Factory_URI") &&
				!NgnStringUtils.isEmpty(configDetails.conferenceFactoryUri)) {

			config.putString("configAcs_WIFI_CALLING_CONFERENCE_FACT_URI",
					configDetails.conferenceFactoryUri);
		}

		if (configKeys.contains("SecondaryIMSI")) {
			config.putString("configAcs_ACTIVATION_SECONDARY_IMSI", configDetails.activationSecondaryImsi);
		}

		if(configKeys.contains("DefaultCellIdentity")) {
			config.putString("configAcs_NETWORK_CELL_ID",configDetails.cellId);
		}

		if(configKeys.contains("AccessType")) {
			config.putString("configAcs_ACCESS_TYPE",configDetails.accessType);
		}

		if(configKeys.contains("PullbackAuth")) {
			config.putBoolean("configAcs_PULL_BACK_SERVICE", configDetails.pullbackAuth);
		}

		if(configKeys.contains("roveInTimer") &&
				configDetails.hysteresisTimer > 0) {
			config.putInt("configAcs_NETWORK_HYSTERESIS_TIMER",configDetails.hysteresisTimer);
		}

		if(configKeys.contains("Timer_CW") &&
				configDetails.callWaitingTime > 0) {
			config.putInt("configAcs_CALL_WAITING_TIME", configDetails.callWaitingTime);
		}

		if(configKeys.contains("WiFiMMSAuth")) {
			config.putBoolean("configAcs_WIFI_MMS_AUTH",configDetails.wifiMmsAuth);
		}

		if(configKeys.contains("WiFiMMS_Port")) {
			config.putInt("configAcs_WIFI_MMS_PORT",configDetails.wifiMmsPort);
		}

		if(configKeys.contains("WiFiMMS_TransportProto")) {
			config.putString("configAcs_WIFI_MMS_PROTO",configDetails.wifiMmsProto);
		}

		if(configKeys.contains("WiFiMMS_Proxy")) {
			config.putString("configAcs_WIFI_MMS_PROXY",configDetails.wifiMmsProxy);
		}

		if(configKeys.contains("WiFiMMSC_URL")) {
			config.putString("configAcs_WIFI_MMS_URL",configDetails.wifiMmsUrl);
		}

		if(configKeys.contains("WiFiMMS_UserName")) {
			config.putString("configAcs_WIFI_MMS_USERNAME",configDetails.wifiMmsUsername);
		}

		if(configKeys.contains("WiFiMMS_Pwd")) {
			config.storeEntry("configAcs_WIFI_MMS_PWD", configDetails.wifiMmsPwd, configDetails.identityName);
		}

		if(configKeys.contains("SessionTransferIdentifier")) {
			// The STI is stored in both config and ScConfig, even when it is empty. An empty value
			// also sets SUPPORTED_HO_TYPE to 0x01 in ScConfig; a non-empty value leaves that
			// preference unchanged.
			config.putString("configAcs_STI",configDetails.stiValue);
			ScConfig.getInstance().putStringPref("configAcs_STI",
					configDetails.stiValue);
			if (TextUtils.isEmpty(configDetails.stiValue)) {
				ScConfig.getInstance().putIntPref(
						"SUPPORTED_HO_TYPE",
						0x01);
			}
		}

		if(configKeys.contains("Timer_TR1M")) {
			config.putInt("configAcs_RP_ACK_TIMER_CONFIG_PREFS",
					configDetails.rpAckTimer);
		}

		if(configKeys.contains("ChatAuth")) {
			config.putBoolean("configAcs_CHAT_SERVICE_ENGMENU_PREFS", configDetails.chatAuth);
			config.putBoolean("CHAT_SERVICE_CONFIG_PREFS", configDetails.chatAuth);
			config.putBoolean("CHAT_SERVICE_SETTINGS_PREFS", configDetails.chatAuth);
		}

		if(configKeys.contains("GroupChatAuth")) {
			config.putBoolean("configAcs_GROUP_CHAT_SERVICE_ENGMENU_PREFS", configDetails.groupChatAuth);
			config.putBoolean("GROUP_CHAT_SERVICE_CONFIG_PREFS", configDetails.groupChatAuth);
			config.putBoolean("GROUP_CHAT_SERVICE_SETTINGS_PREFS", configDetails.groupChatAuth);
		}

		if(configKeys.contains("MMICommandRouting")) {
			config.putInt("configAcs_MMICOMMAND_ROUTING",
					configDetails.mmiRouting);
		}

		if(configKeys.contains("USSDCommandRouting")) {

			config.putInt("configAcs_USSDCOMMAND_ROUTING",configDetails.ussdRouting);
		}

		if(configKeys.contains("SuppServCommandRouting")) {

			config.putInt("configAcs_SUPPSERVCOMMAND_ROUTING", configDetails.suppServRouting);
		}

		if(configKeys.contains("CSFallbackAuth")) {

			config.putBoolean("configAcs_CS_FALLBACK",configDetails.csFallbackAuth);
		}

		if(configKeys.contains("VoicemailNumber")) {

			config.putString("configAcs_VOICE_MAIL_NUMBER", configDetails.voicemailNumber);
		}

		if(configKeys.contains("MMICommandRoveOutTime")) {

			config.putInt("configAcs_MMICOMMAND_ROVEOUT_TIME",
					configDetails.mmiRoveOutTime);
		}

		if(configKeys.contains("HandoutToCS")) {

			config.putInt("configAcs_HANDOUT_STATUS",
					configDetails.handoutStatus);
		}

		if(configKeys.contains("HandoutToCSWiFiRSSI")) {

			config.putInt("configAcs_THRESHOLD_HANDOUT_WIFI_RSSI", configDetails.handoutWifiRssi);
		}

		if(configKeys.contains("HandoutToCSDlPktLoss")) {

			config.putInt("configAcs_HANDOUT_PACKET_LOSS_THRESHOLD", configDetails.packetLossThreshold);
		}

		if(configKeys.contains("HandoutToCSDlJitter")) {

			config.putFloat("configAcs_HANDOUT_JITTER_THRESHOLD", configDetails.jitterThreshold);
		}

		if(configKeys.contains("roveInWiFiRSSI")) {

			config.putInt("configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS",
					configDetails.roveInWifiRssi);
		}

		if(configKeys.contains("roveOutWiFiRSSI")) {

			config.putInt("configAcs_THRESHOLD_ROVEOUT_CONFIG_SETTINGS",
					configDetails.roveOutWifiRssi);
		}

		if(configKeys.contains("roveInCellularRSSI")) {

			config.putInt("configAcs_THRESHOLD_ROVEIN_CELLULAR_ENGMENU", configDetails.roveInCellularRssi);
		}

		if(configKeys.contains("MMSC_URL")) {

			config.putString("configAcs_MMSC_URL_CONFIG_SETTINGS",
					configDetails.mmscUrl);
		}

		if(configKeys.contains("DSCPMarking")) {
			config.putBoolean("configAcs_DSCP_VALUE", configDetails.dscpMarking);
		}

		if(configKeys.contains("AudioMode")) {
			config.putString("configAcs_AUDIO_MODE", configDetails.audioMode);
		}

		if(configKeys.contains("HandsetUplinkAudioGain")) {
			config.putInt("configAcs_UL_AUDIO_GAIN", configDetails.ulAudioGain);
		}

		if(configKeys.contains("SMS_Over_Data_Networks_Indication")) {
			config.putBoolean("configAcs_SMS_OVER_DC", configDetails.smsOverDc);
		}
		// This write, and the ACTIVATION_DATE write below, happen on every pull regardless of
		// parsedKeys. The IMSI is skipped only when null.
		config.putInt("NETWORK_SOC_TIMER", NgnConfigKeys.networkSocTimer);
		if(configDetails.activationImsi!= null)
			config.putString("ACTIVATION_IMSI", configDetails.activationImsi);
		config.putLong("ACTIVATION_DATE",
				configDetails.activationDate);
		// The commit comes before initMms, so MMS is re-initialised only after every write above
		// has been issued to the store.
		config.commit();
		Engine.initPlugins().initMms();
		// The values are read back after the commit, with their defaults, for logging. The
		// username, discovery password and other secrets are logged by label only, without their
		// values.
		AppLog.logWarning("SmartChat:ConfigurationDetails", "After config pull impu : "
						+ config.getString("configAcs_IDENTITY_IMPU", NgnConfigKeys.identityImpu));
		AppLog.logWarning("SmartChat:ConfigurationDetails", "After config pull userName");
		AppLog.logWarning("SmartChat:ConfigurationDetails", "After config pull impi : "
						+ config.getString("configAcs_IDENTITY_IMPI", NgnConfigKeys.identityImpi));
		AppLog.logWarning("SmartChat:ConfigurationDetails", "After config pull realm : "
						+ config.getString("configAcs_NETWORK_REALM", NgnConfigKeys.networkRealm));
		AppLog.logWarning("SmartChat:ConfigurationDetails", "After config pull impdiscoverserveri : "
						+ config.getString("configAcs_DISCOVERY_URL", NgnConfigKeys.discoveryUrl));
		AppLog.logWarning("SmartChat:ConfigurationDetails", "After config pull discoverpwd");
		AppLog.logWarning("SmartChat:ConfigurationDetails", "After config pull authType : "
						+ config.getString("configAcs_IMS_AUTH_TYPE", NgnConfigKeys.imsAuthType));
		AppLog.logWarning("SmartChat:ConfigurationDetails", "After config pull pcscfAddress : "
						+ config.getString("configAcs_NETWORK_PCSCF_HOST", NgnConfigKeys.networkPcscfHost));
		AppLog.logWarning("SmartChat:ConfigurationDetails", "After config pull pcscfport : "
						+ config.getInt2("configAcs_NETWORK_PCSCF_PORT", NgnConfigKeys.networkPcscfPort));
		AppLog.logWarning("SmartChat:ConfigurationDetails", "After config pull wifiSignalling : "
						+ config.getString("configAcs_NETWORK_TRANSPORT", NgnConfigKeys.networkTransport));
		AppLog.logWarning("SmartChat:ConfigurationDetails", "After config pull wifiRTMedia : "
						+ config.getString("configAcs_SECURITY_SRTP_MODE", NgnConfigKeys.securitySrtpMode));
		AppLog.logWarning("SmartChat:ConfigurationDetails", "After config pull version : "
						+ config.getString("configAcs_ACTIVATION_VERSION", NgnConfigKeys.activationVersion));
		AppLog.logWarning("SmartChat:ConfigurationDetails", "After config pull mDpd : "
						+ config.getInt2("configAcs_IDLE_DPD", NgnConfigKeys.defaultIdleDpd));
		AppLog.logWarning("SmartChat:ConfigurationDetails", "After config pull CS_FALLBACK : "
						+ config.getBoolean("configAcs_CS_FALLBACK", NgnConfigKeys.csFallback));
		AppLog.logWarning("SmartChat:ConfigurationDetails", "After config pull VOICE_MAIL_NUMBER : "
						+ config.getString("configAcs_VOICE_MAIL_NUMBER",NgnConfigKeys.voiceMailNumber));
		AppLog.logWarning("SmartChat:ConfigurationDetails", "After config pull PULL_BACK_SERVICE : "
						+ config.getBoolean("configAcs_PULL_BACK_SERVICE", NgnConfigKeys.pullBackService));
	}

	/**
	 * saveConfigurationInEngMenu
	 * 
	 * @param config
	 *            , configDetails
	 * 
	 * @return void
	 */
	public void saveConfigurationInEngMenu(NgnPreferences config,
			ConfigurationDetails configDetails, ActivationMode activationMode) {
		// Unlike the pull variant, this ignores parsedKeys and writes every field that is non-null
		// or otherwise set. Several int values are stored even when they hold -1, for example SMS
		// segment size, RP-ack timer, routing values, RSSI thresholds and MMS port. The
		// activationMode parameter hides the static field of the same name.
		AppLog.logWarning("SmartChat:ConfigurationDetails", "Enter saveConfigurationInEngMenu");
		// As in the pull path, the display name and password are stored only for a non-empty
		// identityName, and the password only when it is also non-empty.
		if (!NgnStringUtils.isEmpty(configDetails.identityName)) {

			config.updateString(NgnConfigKeys.userNameKey, configDetails.identityName);
			ScConfig.getInstance().putStringPref(ConfigDefaults.identityDisplayNameKey, configDetails.identityName);
			if(!(NgnStringUtils.isEmpty(configDetails.identityPassword))) {

				config.storeEntry("configAcs_IDENTITY_PASSWORD", configDetails.identityPassword, configDetails.identityName);
			}
		}
		if (configDetails.impu != null) {
			config.putString("configAcs_IDENTITY_IMPU", configDetails.impu);
		}
		if (configDetails.impi != null) {
			config.putString("configAcs_IDENTITY_IMPI", configDetails.impi);
		}
		if (configDetails.realm != null) {
			config.putString("configAcs_NETWORK_REALM", configDetails.realm);
		}
		if (configDetails.discoveryUrl != null) {
			config.putString("configAcs_DISCOVERY_URL",
					configDetails.discoveryUrl);
		}
		if (configDetails.discoverPassword != null) {
			config.putString("configAcs_DISCOVER_PASSWORD",
					configDetails.discoverPassword);
		}
		if (configDetails.authType != null) {
			config.putString("configAcs_IMS_AUTH_TYPE",
					configDetails.authType);
		}
		if (configDetails.pcscfAddress != null) {
			config.putString("configAcs_NETWORK_PCSCF_HOST",
					configDetails.pcscfAddress);
		}
		// The activation date is written unconditionally, so an instance whose activationDate is
		// still -1 stores -1.
		config.putLong("ACTIVATION_DATE",
				configDetails.activationDate);
		if (configDetails.pcscfPort != null) {
			config.putInt(
					"configAcs_NETWORK_PCSCF_PORT",
					Integer.parseInt(configDetails.pcscfPort));

		}
		// The SMS segment size is written with no > 0 guard here, so -1 reaches storage when no
		// size was provided.
		config.putInt("configAcs_SMS_SEGMENT_SIZE", configDetails.smsSegmentSize);
		AppLog.logDebug("SmartChat:ConfigurationDetails",
				"saveConfigurationInEngMenu" + " : "
						+ "-configDetails.sipTransport : "
						+ configDetails.transport);
		if (configDetails.transport != null) {
			config.putString("configAcs_NETWORK_TRANSPORT",
					configDetails.transport);
		}
		AppLog.logDebug("SmartChat:ConfigurationDetails",
				"saveConfigurationInEngMenu" + " : "
						+ "configDetails.srtp : " + configDetails.srtpMode);
		String srtp = configDetails.srtpMode;
		// The srtp mode is translated as in the pull path: "SRTP" becomes the mandatory enum name
		// and "RTP" becomes none. Enum-form text is left unstored.
		if (srtp != null) {
			if (srtp.equalsIgnoreCase("SRTP")) {
				config.putString(
						"configAcs_SECURITY_SRTP_MODE",
						tmedia_srtp_mode_t.tmedia_srtp_mode_mandatory.name());

			} else if (srtp.equalsIgnoreCase("RTP")) {
				config.putString(
						"configAcs_SECURITY_SRTP_MODE",
						tmedia_srtp_mode_t.tmedia_srtp_mode_none.name());
			}
		}
		// The TLS port is stored whenever it is non-null. NETWORK_USE_SECAGREE_TLS is set true
		// only when the transport is TLS in any case, and it is never cleared here.
		if (configDetails.tlsPort != null) {
			config.putInt("configAcs_NETWORK_TLS_PORT",
					Integer.parseInt(configDetails.tlsPort));
			String transportValue = configDetails.transport;
			if (configDetails.transport != null) {
				if (transportValue.equalsIgnoreCase("TLS")) {
					config.putBoolean("NETWORK_USE_SECAGREE_TLS",
							true);
				}
			}
		}

		AppLog.logWarning("SmartChat:ConfigurationDetails",
				"configDetails.version : " + configDetails.activationVersion);
		if (configDetails.activationVersion != null) {
			config.putString("configAcs_ACTIVATION_VERSION",
					configDetails.activationVersion);
		}

		// An empty version has no effect on storage. On debug builds it triggers the
		// activation-version toast.
		if (NgnStringUtils.isEmpty(configDetails.activationVersion)) {
			AppLog.logWarning("SmartChat:ConfigurationDetails", "Hit empty version");

			if (AppLog.isDebugBuild()) {
				showToastForActivationVersion(123, AppContext.getContext()) ;
			}
		}

		if (configDetails.activationValidity != null) {
			config.putString("configAcs_ACTIVATION_VALIDITY",
					configDetails.activationValidity);
		}

		// The SMS-over-IP flag is mirrored into three keys, and service discovery into two, so
		// every key that holds the same setting receives the same value in one save.
		config.putBoolean("WIFI_SMS_ENGMENU_PREFS",
				configDetails.wifiSmsEnabled);
		config.putBoolean("configAcs_WIFI_SMS_CONFIG_PREFS", configDetails.wifiSmsEnabled);
		config.putBoolean("WIFI_SMS_SETTINGS_PREFS",
				configDetails.wifiSmsEnabled);

		config.putBoolean("configAcs_SERVICE_DISCOVERY_ENGMENU_PREFS", configDetails.serviceDiscovery);
		config.putBoolean("SERVICE_DISCOVERY_CONFIG_PREFS", configDetails.serviceDiscovery);

		if (configDetails.smsScUri != null &&
				!configDetails.smsScUri.isEmpty()) {
			config.putString("configAcs_SMS_SC_URI_CONFIG_PREFS", configDetails.smsScUri);
		}

		config.putInt("configAcs_RP_ACK_TIMER_CONFIG_PREFS",
				configDetails.rpAckTimer);
		AppLog.logWarning("SmartChat:ConfigurationDetails", "saveConfigurationInEngMenu"+ " : "
						+ "configDetails.mRP_Ack_timer : "
						+ configDetails.rpAckTimer);

		// The chat and group-chat flags are each mirrored into their engineering-menu, config and
		// settings keys, which overwrites all three with the value from this object.
		config.putBoolean("configAcs_CHAT_SERVICE_ENGMENU_PREFS", configDetails.chatAuth);
		config.putBoolean("CHAT_SERVICE_CONFIG_PREFS", configDetails.chatAuth);
		config.putBoolean("CHAT_SERVICE_SETTINGS_PREFS", configDetails.chatAuth);

		config.putBoolean("configAcs_GROUP_CHAT_SERVICE_ENGMENU_PREFS", configDetails.groupChatAuth);
		config.putBoolean("GROUP_CHAT_SERVICE_CONFIG_PREFS", configDetails.groupChatAuth);
		config.putBoolean("GROUP_CHAT_SERVICE_SETTINGS_PREFS", configDetails.groupChatAuth);


		// Null-safe version of the pull mapping: "1" stores true, "0" stores false, and null or
		// other text leaves the flag unchanged.
		if(configDetails.locationInfoAuth != null &&
				configDetails.locationInfoAuth.equalsIgnoreCase("1")) {
			config.putBoolean("configAcs_LOCATION_INFO_AUTH", true);
		} else if(configDetails.locationInfoAuth != null &&
				configDetails.locationInfoAuth.equalsIgnoreCase("0")) {
			config.putBoolean("configAcs_LOCATION_INFO_AUTH", false);
		}

		if(!TextUtils.isEmpty(configDetails.activationExpiry)) {
			config.putString("configAcs_ACTIVATION_EXPIRY",configDetails.activationExpiry);
			//when expiration date changes, make pop-up visible as well
			config.putString("EXPIRY_POPUP_DISPLAY_DATE", null);
		}
		if(configDetails.maxConferenceUsers > 0) {
			config.putInt("configAcs_IMS_CONFERENCE_MAX_USERS",
					configDetails.maxConferenceUsers);
		}

		config.putInt("configAcs_MMICOMMAND_ROUTING",
				configDetails.mmiRouting);
		config.putInt("configAcs_USSDCOMMAND_ROUTING",configDetails.ussdRouting);
		config.putInt("configAcs_SUPPSERVCOMMAND_ROUTING", configDetails.suppServRouting);
		config.putBoolean("configAcs_CS_FALLBACK",configDetails.csFallbackAuth);
		config.putString("configAcs_VOICE_MAIL_NUMBER", configDetails.voicemailNumber);
		config.putInt("configAcs_MMICOMMAND_ROVEOUT_TIME",
				configDetails.mmiRoveOutTime);

		// The handout values are written unconditionally. The HO_ROAMING_PREF switch below uses
		// the same mapping as the pull path: 0 and 3 true, 1 and 2 false, and anything else
		// unchanged.
		config.putInt("configAcs_HANDOUT_STATUS",
				configDetails.handoutStatus);
		config.putInt("configAcs_HO_ROAMING_AUTH_VAL",
				configDetails.handoutRoamingAuth);

		switch (configDetails.handoutRoamingAuth) {
		case 0:
			config.putBoolean("HO_ROAMING_PREF", true);
			break;
		case 1:
		case 2:
			config.putBoolean("HO_ROAMING_PREF", false);
			break;
		case 3:
			config.putBoolean("HO_ROAMING_PREF", true);
			break;
		default:
			break;
		}

		config.putInt("configAcs_THRESHOLD_HANDOUT_WIFI_RSSI", configDetails.handoutWifiRssi);

		config.putInt("configAcs_HANDOUT_PACKET_LOSS_THRESHOLD", configDetails.packetLossThreshold);

		config.putFloat("configAcs_HANDOUT_JITTER_THRESHOLD", configDetails.jitterThreshold);

		// Only positive values are stored, so -1 or 0 keeps the previously saved PANI validity
		// timer.
		if(configDetails.paniValidityTimer > 0) {

			AppLog.logDebug("SmartChat:ConfigurationDetails",
					"saveConfigurationInEngMenu configDetails.mPaniValidityTime : "
							+ configDetails.paniValidityTimer );

			config.putInt("PANI_VALIDITY_TIMER",configDetails.paniValidityTimer);
		}

		AppLog.logDebug("SmartChat:ConfigurationDetails",
				"saveConfigurationInEngMenu :"
						+ " configDetails.mMaxGroupRecipients : "
						+ configDetails.maxGroupRecipients );

		if(configDetails.maxGroupRecipients > 0) {
			config.putInt("ACTIVATION_MAX_GROUP_RECIPIENTS", configDetails.maxGroupRecipients);
		}

		// The ello service is decoded exactly as in saveReceivedParamsForConfigPull, with the same
		// bit-to-index mapping and the same effect of values of 16 or more. Here it is gated on a
		// non-null value instead of on parsedKeys.
		if (configDetails.elloCallingService != null) {
			AppLog.logDebug("SmartChat:ConfigurationDetails",
					"configDetails.elloCallingService : "
							+ configDetails.elloCallingService);
			config.putString("configAcs_ELLO_CALLING_SERVICE",
					configDetails.elloCallingService);
			String elloCallingServiceInBinary = Integer.toBinaryString(Integer
					.parseInt(configDetails.elloCallingService));
			AppLog.logDebug("SmartChat:ConfigurationDetails",
					"elloCallingService : " + elloCallingServiceInBinary);
			int elloCallingServiceLen = elloCallingServiceInBinary.length();
			AppLog.logDebug("SmartChat:ConfigurationDetails",
					"elloCallingServiceLen : "
							+ elloCallingServiceLen);
			if (elloCallingServiceLen == 1
					&& (elloCallingServiceInBinary.charAt(0) == '0')) {
				configDetails.elloCallingEnabled = false;
			} else {
				configDetails.elloCallingEnabled = true;
				// ENABLE ELLO CALLING WIFI
				if (((elloCallingServiceLen == 1) && (elloCallingServiceInBinary
						.charAt(0) == '1'))
						|| ((elloCallingServiceLen == 2) && (elloCallingServiceInBinary
								.charAt(1) == '1'))
								|| ((elloCallingServiceLen == 3) && (elloCallingServiceInBinary
										.charAt(2) == '1'))
										|| ((elloCallingServiceLen == 4) && (elloCallingServiceInBinary
												.charAt(3) == '1'))) {
					/* Bit 0 set: enable ELLO calling WIFI */
					config.putBoolean("ELLO_CALLING_WIFI_ENGMENU_PREFS", true);
					config.putBoolean("ELLO_CALLING_WIFI_CONFIG_PREFS", true);

				} else {
					config.putBoolean("ELLO_CALLING_WIFI_ENGMENU_PREFS", false);
					config.putBoolean("ELLO_CALLING_WIFI_CONFIG_PREFS", false);
				}

				// ENABL ELLO CALLING 3G
				if (((elloCallingServiceLen == 2) && (elloCallingServiceInBinary
						.charAt(0) == '1'))
						|| ((elloCallingServiceLen == 3)
								&& (elloCallingServiceInBinary.charAt(1) == '1'))
								|| ((elloCallingServiceLen == 4)
										&& (elloCallingServiceInBinary.charAt(2) == '1'))) {
					/* Bit 1 set: enable ELLO calling 3G */
					config.putBoolean("ELLO_CALLING_3G_ENGMENU_PREFS", true);
					config.putBoolean("ELLO_CALLING_3G_CONFIG_PREFS", true);
				} else {
					config.putBoolean("ELLO_CALLING_3G_ENGMENU_PREFS", false);
					config.putBoolean("ELLO_CALLING_3G_CONFIG_PREFS", false);
				}

				// ENABLE ELLO CALLING HSPA
				if (((elloCallingServiceLen == 3) && (elloCallingServiceInBinary
						.charAt(0) == '1'))
						|| ((elloCallingServiceLen == 4)
								&& (elloCallingServiceInBinary.charAt(1) == '1'))) {
					/* Bit 2 set: enable ELLO calling HSPA */
					config.putBoolean("ELLO_CALLING_HSPA_ENGMENU_PREFS", true);
					config.putBoolean("ELLO_CALLING_HSPA_CONFIG_PREFS", true);
				} else {
					config.putBoolean("ELLO_CALLING_HSPA_ENGMENU_PREFS", false);
					config.putBoolean("ELLO_CALLING_HSPA_CONFIG_PREFS", false);
				}
				// ENABLE ELLO CALLING LTE
				if ((elloCallingServiceLen == 4)
						&& (elloCallingServiceInBinary.charAt(0) == '1')) {
					/* Bit 3 set: enable ELLO calling LTE */
					config.putBoolean("ELLO_CALLING_LTE_ENGMENU_PREFS", true);
					config.putBoolean("ELLO_CALLING_LTE_CONFIG_PREFS", true);
				} else {
					config.putBoolean("ELLO_CALLING_LTE_ENGMENU_PREFS", false);
					config.putBoolean("ELLO_CALLING_LTE_CONFIG_PREFS", false);
				}
			}

			config.putBoolean(
					"ELLO_CALLING_ENGMENU_PREFS",
					configDetails.elloCallingEnabled);
			config.putBoolean("ELLO_CALLING_CONFIG_PREFS",
					configDetails.elloCallingEnabled);
			config.putBoolean("ELLO_CALLING_SETTINGS_PREFS",
					configDetails.elloCallingEnabled);
		}
		// The Wi-Fi calling service is decoded the same way. Here the VOICE_OVER_DC write sits
		// inside the enabled branch, so value 0 never touches it.
		if (configDetails.wifiCallingService != null) {
			config.putString("configAcs_WIFI_CALLING_SERVICE",
					configDetails.wifiCallingService);
			String wifiCallingServiceInBinary = Integer.toBinaryString(Integer
					.parseInt(configDetails.wifiCallingService));
			int wifiCallingServiceLen = wifiCallingServiceInBinary.length();
			boolean enableWifiCall = false;
			boolean enableOtherThanWifiCalling = false;
			if ((wifiCallingServiceLen == 1)
					&& (wifiCallingServiceInBinary.charAt(0) == '0')) {
				configDetails.wifiCallingEnabled = false;
			} else {
				configDetails.wifiCallingEnabled = true;
				// Enable WIFI Calling WIFI
				if (((wifiCallingServiceLen == 1) && (wifiCallingServiceInBinary
						.charAt(0) == '1'))
						|| ((wifiCallingServiceLen == 2) && (wifiCallingServiceInBinary
								.charAt(1) == '1'))
								|| ((wifiCallingServiceLen == 3) && (wifiCallingServiceInBinary
										.charAt(2) == '1'))
										|| ((wifiCallingServiceLen == 4) && (wifiCallingServiceInBinary
												.charAt(3) == '1'))) {
					/* Bit 0 set: enable WIFI calling WIFI */
					config.putBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS", true);
					config.putBoolean("WIFI_CALLING_WIFI_CONFIG_PREFS", true);
					enableWifiCall = true;
				} else {
					config.putBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS", false);
					config.putBoolean("WIFI_CALLING_WIFI_CONFIG_PREFS", false);
				}

				// ENABL WIFI CALLING 3G
				if (((wifiCallingServiceLen == 2) && (wifiCallingServiceInBinary
						.charAt(0) == '1'))
						|| ((wifiCallingServiceLen == 3) && (wifiCallingServiceInBinary
								.charAt(1) == '1'))
								|| ((wifiCallingServiceLen == 4) && (wifiCallingServiceInBinary
										.charAt(2) == '1'))) {
					/* Bit 1 set: enable WIFI calling 3G */
					config.putBoolean("WIFI_CALLING_3G_ENGMENU_PREFS", true);
					config.putBoolean("WIFI_CALLING_3G_CONFIG_PREFS", true);
					enableOtherThanWifiCalling = true;
				} else {
					config.putBoolean("WIFI_CALLING_3G_ENGMENU_PREFS", false);
					config.putBoolean("WIFI_CALLING_3G_CONFIG_PREFS", false);
				}

				// ENABLE WIFI CALLING HSPA
				if (((wifiCallingServiceLen == 3) && (wifiCallingServiceInBinary
						.charAt(0) == '1'))
						|| ((wifiCallingServiceLen == 4) && (wifiCallingServiceInBinary
								.charAt(1) == '1'))) {
					/* Bit 2 set: enable WIFI calling HSPA */
					config.putBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS", true);
					config.putBoolean("WIFI_CALLING_HSPA_CONFIG_PREFS", true);
					enableOtherThanWifiCalling = true;
				} else {
					config.putBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS", false);
					config.putBoolean("WIFI_CALLING_HSPA_CONFIG_PREFS", false);
				}
				// ENABLE WIFI CALLING LTE
				if ((wifiCallingServiceLen == 4)
						&& (wifiCallingServiceInBinary.charAt(0) == '1')) {
					/* Bit 3 set: enable WIFI calling LTE */
					config.putBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS", true);
					config.putBoolean("WIFI_CALLING_LTE_CONFIG_PREFS", true);
					enableOtherThanWifiCalling = true;
				} else {
					config.putBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS", false);
					config.putBoolean("WIFI_CALLING_LTE_CONFIG_PREFS", false);
				}
				if ((enableWifiCall != true) && enableOtherThanWifiCalling){ 
					config.putBoolean("VOICE_OVER_DC", enableOtherThanWifiCalling);
				}
			}
			config.putBoolean("WIFI_CALLING_CONFIG_PREFS",
					configDetails.wifiCallingEnabled);

			// Only on INITIAL_ACTIVATION are the Wi-Fi calling engineering-menu and settings keys
			// overwritten. For CONFIGPULL or OTHER those two keys keep their stored values, while
			// WIFI_CALLING_CONFIG_PREFS above is always written.
			if(activationMode == ActivationMode.INITIAL_ACTIVATION) {
				config.putBoolean("WIFI_CALLING_ENGMENU_PREFS",
						configDetails.wifiCallingEnabled);
				config.putBoolean("WIFI_CALLING_SETTINGS_PREFS",
						configDetails.wifiCallingEnabled);
			}
		}
		if (configDetails.networkName != null) {
			config.putString("configAcs_NETWORK_NAME",
					configDetails.networkName);
		}

		if (configDetails.confFactUri != null) {
			config.putString("configAcs_RCS_CONF_FACT",
					configDetails.confFactUri);
		}

		if(!NgnStringUtils.isEmpty(configDetails.conferenceFactoryUri)) {
			config.putString("configAcs_WIFI_CALLING_CONFERENCE_FACT_URI",
					configDetails.conferenceFactoryUri);
		}

		if(configDetails.activationImsi != null) {
			config.putString("ACTIVATION_IMSI", configDetails.activationImsi);
		}

		if (configDetails.activationSecondaryImsi != null) {
			config.putString("configAcs_ACTIVATION_SECONDARY_IMSI", configDetails.activationSecondaryImsi);
		}

		if(configDetails.cellId != null) {
			config.putString("configAcs_NETWORK_CELL_ID",configDetails.cellId);
		}

		if(configDetails.accessType != null) {
			config.putString("configAcs_ACCESS_TYPE",configDetails.accessType);
		}

		config.putBoolean("configAcs_PULL_BACK_SERVICE", configDetails.pullbackAuth);
		config.putBoolean("configAcs_CS_FALLBACK", configDetails.csFallbackAuth);

		if(configDetails.hysteresisTimer > 0) {
			config.putInt("configAcs_NETWORK_HYSTERESIS_TIMER",configDetails.hysteresisTimer);
		}
		if(configDetails.callWaitingTime > 0) {
			config.putInt("configAcs_CALL_WAITING_TIME", configDetails.callWaitingTime);
		}

		// NETWORK_SOC_TIMER always receives the NgnConfigKeys value, not anything held in this
		// object.
		config.putInt("NETWORK_SOC_TIMER", NgnConfigKeys.networkSocTimer);
		config.putInt("configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS",
				configDetails.roveInWifiRssi);
		config.putInt("configAcs_THRESHOLD_ROVEOUT_CONFIG_SETTINGS",
				configDetails.roveOutWifiRssi);
		config.putInt("configAcs_THRESHOLD_ROVEIN_CELLULAR_ENGMENU", configDetails.roveInCellularRssi);
		// The MMSC URL is written with no null check, unlike the proxy just below, so a null URL
		// is passed straight to putString.
		config.putString("configAcs_MMSC_URL_CONFIG_SETTINGS",
				configDetails.mmscUrl);

		if (configDetails.mmsProxy != null) {
			config.putString("configAcs_MMS_PROXY_CONFIG_SETTINGS",
					configDetails.mmsProxy);
		}
		config.putInt("configAcs_MMS_PORT_CONFIG_SETTINGS",
				configDetails.mmsPort);

		// The MMS maximum size goes to ScConfig rather than to config, the same as in the pull
		// path.
		ScConfig.getInstance().putIntPref("configAcs_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS",
				configDetails.mmsMaxFileSize);
		// The deadline is now plus validity seconds × 1000. For example, "600" sets it ten minutes
		// ahead. The raw string was already stored under configAcs_ACTIVATION_VALIDITY earlier in
		// this method.
		if (!NgnStringUtils.isEmpty(configDetails.activationValidity)
				&& Long.parseLong(configDetails.activationValidity) > 0) {
			config.putLong("configAcs_ACTIVATION_VERSION_VALIDITY_TIMER",
					Long.parseLong(configDetails.activationValidity));
			config.putLongFlag(
					NgnConfigKeys.absoluteTimeVersionValKey,
					System.currentTimeMillis()
					+ (Long.parseLong(configDetails.activationValidity)) * 1000, true);
		}

		// When no token validity was received (-1), the NgnConfigKeys.ttlTimer default is stored,
		// so the timer key always gets a value.
		if (configDetails.activationTokenValidity != -1) {
			AppLog.logWarning("SmartChat:ConfigurationDetails",
					"token validity : received from server");
			config.putLong("configAcs_ACTIVATION_TOKEN_VALIDITY_TIMER",
					configDetails.activationTokenValidity);
		} else {
			AppLog.logWarning("SmartChat:ConfigurationDetails",
					"token validity : default");
			config.putLong("configAcs_ACTIVATION_TOKEN_VALIDITY_TIMER",
					NgnConfigKeys.ttlTimer);
		}
		if(configDetails.roveOutSmsAddress != null && 
				!configDetails.roveOutSmsAddress.isEmpty()) {
			config.putString(NgnConfigKeys.roveoutSmsAddress,
					configDetails.roveOutSmsAddress);
		}

		// The SBC path rule is the same as in the pull path: an empty or null path stores
		// "DEFAULT" and turns on SECURITY_TLS_VERIFY_CERTS.
		if(configDetails.sbcCertPath != null && !configDetails.sbcCertPath.isEmpty() ) {
			AppLog.logDebug("SmartChat:ConfigurationDetails",
					"Saved Certificate Path when not null "
							+ configDetails.sbcCertPath);
			config.putString("SBCCert_PATH",
					configDetails.sbcCertPath);
		} else {
			config.putBoolean("SECURITY_TLS_VERIFY_CERTS", true);
			config.putString("SBCCert_PATH", "DEFAULT");
		}

		// save only when it is available. else don't save
		if(configDetails.ipsecFqdn != null && !configDetails.ipsecFqdn.isEmpty() ) {

			config.putString("configAcs_IPSEC_FQDN", configDetails.ipsecFqdn);
		}
		// segw certificate path 
		if(configDetails.segwCertPath != null && !configDetails.segwCertPath.isEmpty() ) {
			AppLog.logDebug("SmartChat:ConfigurationDetails",
					"Saved Certificate Path when not null "
							+ configDetails.segwCertPath);
			config.putString("SeGWCert_PATH",
					configDetails.segwCertPath);
		} else {
			// As in the pull path, certPath is used only for logging, and the stored path is
			// "DEFAULT".
			String certPath = AppContext.getContext().getFilesDir().getPath()
					+ "/" + NgnConfigKeys.defaultSegwCertFileName;
			config.putString("SeGWCert_PATH",
					"DEFAULT");
			AppLog.logDebug("SmartChat:ConfigurationDetails",
					"Saved Certificate Path " + certPath);
		}
		if(configDetails.eapMethod != null && !configDetails.eapMethod.isEmpty() ) {

			config.putString("configAcs_EAPMethod",
					configDetails.eapMethod);
		}
		if(configDetails.ipsecIdi != null && !configDetails.ipsecIdi.isEmpty() ) {

			config.putString("configAcs_IPSEC_IDi", configDetails.ipsecIdi);
		}
		if(configDetails.ipsecIdr != null && !configDetails.ipsecIdr.isEmpty() ) {

			config.putString("configAcs_IPSEC_IDr", configDetails.ipsecIdr);
		}

		// The EAP password is stored through storeEntry with identityName as the third argument,
		// as is done for the identity password and the Wi-Fi MMS password.
		if(configDetails.eapPassword != null && !configDetails.eapPassword.isEmpty() ) {
			config.storeEntry("configAcs_EAPPwd", configDetails.eapPassword, configDetails.identityName);

		}
		if(configDetails.ikeEncryption != null && !configDetails.ikeEncryption.isEmpty() ) {

			config.putString("configAcs_IKEEncryptionAlgorithm", configDetails.ikeEncryption);
		}
		if(configDetails.ikeIntegrity != null && !configDetails.ikeIntegrity.isEmpty() ) {

			config.putString("configAcs_IKEIntegrityAlgorithm",configDetails.ikeIntegrity);
		}
		if(configDetails.ikePrf != null && !configDetails.ikePrf.isEmpty() ) {

			config.putString("configAcs_IKEPseudorandomFunction",configDetails.ikePrf);
		}
		// -1 is again replaced by NgnConfigKeys defaults for the DH group, DSCP values, lifetimes
		// and DPD, so the "not provided" marker does not reach these keys.
		if(configDetails.ikeDhGroup == -1) {
			config.putInt("configAcs_IKEDiffieHellmanGroup",NgnConfigKeys.ikeDiffieHellmanGroup);
		} else {
			config.putInt("configAcs_IKEDiffieHellmanGroup", configDetails.ikeDhGroup);
		}
		if(configDetails.espEncryption != null &&  !configDetails.espEncryption.isEmpty() ) {

			config.putString("configAcs_ESPEncryptionAlgorithm", configDetails.espEncryption);
		}
		if(configDetails.espIntegrity != null && !configDetails.espIntegrity.isEmpty() ) {

			config.putString("configAcs_ESPIntegrityAlgorithm",configDetails.espIntegrity);
		}
		if(configDetails.sipDscp == -1) {

			config.putInt("configAcs_SIPSignallingDSCP", NgnConfigKeys.sipSignallingDscp);
		} else {

			config.putInt("configAcs_SIPSignallingDSCP",configDetails.sipDscp);
		}
		if(configDetails.rtpDscp == -1) {

			config.putInt("configAcs_RTPMediaDSCP", NgnConfigKeys.rtpMediaDscp);
		} else {

			config.putInt("configAcs_RTPMediaDSCP",configDetails.rtpDscp);
		}

		if(configDetails.espLifetime == -1) {

			config.putInt("configAcs_ESPLifeTime",NgnConfigKeys.espLifeTime);
		} else {

			config.putInt("configAcs_ESPLifeTime",configDetails.espLifetime);
		}
		AppLog.logDebug("SmartChat:ConfigurationDetails",
				"saveConfigurationInEngMenu "+ ": "+ "-configDetails.mESPLife : "
						+ configDetails.espLifetime );

		if(configDetails.ikeLifetime == -1) {

			config.putInt("configAcs_IKELifeTime", NgnConfigKeys.ikeLifeTime);
		} else {

			// A non-default IKE lifetime writes the DH group again after the earlier DH block, so
			// this write is the final value for that key.
			config.putInt("configAcs_IKELifeTime", configDetails.ikeLifetime);
			config.putInt("configAcs_IKEDiffieHellmanGroup", configDetails.ikeDhGroup);
		}

		AppLog.logDebug("SmartChat:ConfigurationDetails",
				"saveConfigurationInEngMenu "+ ": " + "-configDetails.mIKELife : "
						+ configDetails.ikeLifetime );

		if(configDetails.idleDpd == -1) {

			config.putInt("configAcs_IDLE_DPD", NgnConfigKeys.defaultIdleDpd);
		} else {

			config.putInt("configAcs_IDLE_DPD",  configDetails.idleDpd);
		}
		AppLog.logDebug("SmartChat:ConfigurationDetails",
				"saveConfigurationInEngMenu "+ ": " + "-configDetails.mDPD : "
						+ configDetails.idleDpd);

		AppLog.logDebug("SmartChat:ConfigurationDetails",
				"Might be overwriting values for DSCP Marking/audio_gain/audioMode " + configDetails.dscpMarking);
		// DSCP marking, audio mode and uplink gain are written unconditionally. Their fields start
		// from NgnConfigKeys constants rather than stored preferences, so unless another caller
		// has set them, these writes replace the stored values with those defaults.
		config.putBoolean("configAcs_DSCP_VALUE", configDetails.dscpMarking);
		config.putString("configAcs_AUDIO_MODE", configDetails.audioMode);
		config.putInt("configAcs_UL_AUDIO_GAIN", configDetails.ulAudioGain);
		//Saving mms wifi values
		config.putBoolean("configAcs_WIFI_MMS_AUTH", configDetails.wifiMmsAuth);
		// All Wi-Fi MMS values are stored unconditionally. If validateMmsWifi ran on this same
		// instance, the proxy stored here is the trimmed version it wrote back.
		config.putInt("configAcs_WIFI_MMS_PORT", configDetails.wifiMmsPort);
		config.putString("configAcs_WIFI_MMS_PROTO", configDetails.wifiMmsProto);
		config.putString("configAcs_WIFI_MMS_PROXY", configDetails.wifiMmsProxy);
		config.putString("configAcs_WIFI_MMS_URL", configDetails.wifiMmsUrl);
		config.putString("configAcs_WIFI_MMS_USERNAME", configDetails.wifiMmsUsername);

		// The Wi-Fi MMS password is stored only when identityName is non-empty, because it is kept
		// through storeEntry together with that name.
		if(!TextUtils.isEmpty(configDetails.identityName)) {
			config.storeEntry("configAcs_WIFI_MMS_PWD", configDetails.wifiMmsPwd, configDetails.identityName);
		}

		AppLog.logDebug("SmartChat:ConfigurationDetails",
				"saveConfigurationInEngMenu "+ ": " + "-configDetails.mSMSoDC : "
						+ configDetails.smsOverDc );
		config.putBoolean("configAcs_SMS_OVER_DC", configDetails.smsOverDc);
		// Unlike the pull path, an empty STI is not stored here and SUPPORTED_HO_TYPE is not
		// touched.
		if(!NgnStringUtils.isEmpty(configDetails.stiValue)) {

			config.putString("configAcs_STI", configDetails.stiValue);

		}

		// Commit, then re-initialise MMS, the same closing order as the pull path.
		config.commit();
		Engine.initPlugins().initMms();
	}

	/**
	 * Saves token in data base
	 * 
	 * @param config
	 *            , configDetails
	 * 
	 * @return void
	 */
	public void saveTokenInDb(NgnPreferences config, ConfigurationDetails configDetails) {
		AppLog.logDebug("SmartChat:ConfigurationDetails",
				"Save Token In Db");
		// The token is written only when it is non-null and non-empty, so an empty token keeps the
		// stored one. The commit below runs either way.
		if (configDetails.activationToken != null
				&& !configDetails.activationToken.isEmpty()) {
			config.putString("configAcs_ACTIVATION_TOKEN", configDetails.activationToken);
			AppLog.logDebug("SmartChat:ConfigurationDetails",
					"Token Saved Successfully");
		}
		config.commit();
	}

	/** 
	 * Show Toast to inform the activation version
	 * 
	 */
	public static void showToastForActivationVersion(final int toastId,
			final Context context) {
		// The toast is posted to the main thread, so this may be called from any thread. It does
		// nothing when the log level is below AppLog.debugLevel.
		AppLog.logDebug("SmartChat:ConfigurationDetails", "showToastForActivationVersion Enter " 
				+ AppLog.getLogLevel());
		if (AppLog.getLogLevel() < AppLog.debugLevel) {
			AppLog.logDebug("SmartChat:ConfigurationDetails", "showToastForActivationVersion return");
			return;
		}
		// The Handler is bound to the main Looper, so run() executes on the UI thread after this
		// method has returned, not inline.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run(){
				// AppLibRegistry.callbacks is read when the Runnable runs, not when it is posted.
				// If it is null at that moment the toast is skipped and only a debug line is
				// logged.
				if (AppLibRegistry.callbacks != null) {
					AppLog.logDebug("SmartChat:ConfigurationDetails", "showToastForActivationVersion call toast");
					AppLibRegistry.callbacks.showToast(toastId, context);
				} else {
					AppLog.logDebug("SmartChat:ConfigurationDetails", "AppLibIntf.mAppInstance == null, cannot display toast");
				}
			}
		});
	}
}
