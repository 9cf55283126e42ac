package com.selnevan.ello.ngn.util;

import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.selnevan.ello.ngn.AppContext;

/**
 * Ngn configuration keys container file .
 */
public class NgnConfigKeys {

    /**
     * Must stay above configEntrySuffix, which is built from it during class initialization.
     * Whatever AppContext.getPackageName() returns when this class is first loaded is kept for the
     * rest of the process.
     */
    private static String configPrefix 	= AppContext.getPackageName() ;
    /**
     * For a package name p this is "p.ngn.utils.NgnConfigurationEntry". Every key ending in this
     * suffix changes if the package name changes.
     */
    private static final String configEntrySuffix =  configPrefix + ".ngn.utils.NgnConfigurationEntry" ;

    /**
     * Resolves to "GENERAL_AUTOSTART_VIDEO.p.ngn.utils.NgnConfigurationEntry" for a package name
     * p. It is computed once, because it is static final.
     */
    public static final String autostartVideoKey		= "GENERAL_AUTOSTART_VIDEO." + configEntrySuffix ;
    /**
     * Same shape as above, with "KINETO." in front of the suffix.
     */
    public static final String kinetoKey 				= "KINETO." + configEntrySuffix ;

    /**
     * These key names are plain literals, not derived from the package name. They are not final,
     * so any reassignment changes the key that every later reader uses.
     */
    public static String flagTokenExpiredKey 			= "FLAG_TOKENEXPIRED" ;
    /**
     * This is a default value copied from ConfigDefaults, not a key name, although it sits
     * among the key names.
     */
    public static long activationTokenValidityTimer  	= ConfigDefaults.activationTokenValidityTimer ;
    /**
     * Pairs with the versionCode value field further down.
     */
    public static String  versionCodeKey 				= "VERSION_CODE" ;
    /**
     * Pairs with the roveoutSmsAddress value field further down.
     */
    public static String roveoutSmsAddressKey 			= "configAcs_ROVEOUT_SMS_ADDRESS";
    /**
     * Pairs with the flagVersionValidity value field further down.
     */
    public static String flagVersionValidityKey 		= "FLAG_VERSION_VALIDITY" ;
    public static String  absoluteTimeVersionValKey		= "ABSOLUTETIME_VERSIONVAL";
    /**
     * From here on, each field copies its ConfigDefaults counterpart once, when this class is
     * initialized. For the final fields, a later change to the ConfigDefaults field does not
     * show up here.
     */
    public static final boolean hasUserRespondedForDefaultMessagingAppPrefs		 = ConfigDefaults.hasUserRespondedForDefaultMessagingAppPrefs;
    public static final boolean launchedFromWfcForPromoScreen		 = ConfigDefaults.launchedFromWfcForPromoScreen;
	public static final boolean generalFullScreenVideo			 		=ConfigDefaults.generalFullScreenVideo;
	public static final String  generalEnumDomain						=ConfigDefaults.generalEnumDomain ;
    public static final boolean generalAec 								= ConfigDefaults.generalAec;
    public static final boolean generalUseEchoTailAdaptive 				= ConfigDefaults.generalUseEchoTailAdaptive;
    public static final boolean generalVad 								= ConfigDefaults.generalVad;
    public static final boolean generalVadAlt							= ConfigDefaults.generalVadAlt;
    public static final int generalEchoTail            					= ConfigDefaults.generalEchoTail;
    public static final boolean generalApplicationInitDone 				= ConfigDefaults.generalApplicationInitDone;
    public static final boolean generalEventUpdated  				= ConfigDefaults.generalEventUpdated;
    public static final int elloAppVersion                 			= ConfigDefaults.elloAppVersion;
    public static final String discoverAddedContacts        		= ConfigDefaults.discoverAddedContacts ;
    public static final String discoverDeletedContacts        		= ConfigDefaults.discoverDeletedContacts;
    public static final String identityImpu                 		= ConfigDefaults.identityImpu ;
    public static final String  identityImpi                 		= ConfigDefaults.identityImpi;
    public static final int registrationExpire                		= ConfigDefaults.registrationExpire;
    public static final String networkRealm                			= ConfigDefaults.networkRealm ;
    public static final String networkPcscfHost              		= ConfigDefaults.networkPcscfHost ;
    public static final int networkPcscfPort              			= ConfigDefaults.networkPcscfPort;
    public static final int networkTlsPort                		 	= ConfigDefaults.networkTlsPort;
    public static final boolean networkUseKeepalive             	= ConfigDefaults.networkUseKeepalive;
    public static final boolean networkUsePrecondition          	= ConfigDefaults.networkUsePrecondition;
    public static final String networkTransport              		= ConfigDefaults.networkTransport ;
    public static final String ipTypeForIpsec                		= ConfigDefaults.ipTypeForIpsec ;
    public static final String networkCellId                 		= ConfigDefaults.networkCellId;
    public static final boolean networkUseSecagreeTls           	= ConfigDefaults.networkUseSecagreeTls;
    public static final int networkQosUpdateTimeout				= ConfigDefaults.networkQosUpdateTimeout;
    public static final String  ipsecFqdn                    		= ConfigDefaults.ipsecFqdn ;
    public static final String ipsecIdr                      		= ConfigDefaults.ipsecIdr ;
    public static final String ipsecIdi                      		= ConfigDefaults.ipsecIdi ;
    public static final String expiryPopupDisplayDate          = ConfigDefaults.expiryPopupDisplayDate;
    public static final String accessType                    	= ConfigDefaults.accessType;
    public static final boolean pullBackService              	= ConfigDefaults.pullBackService;
    public static final int networkHysteresisTimer             = ConfigDefaults.networkHysteresisTimer;
    public static final int networkSocTimer             		= ConfigDefaults.networkSocTimer;
    public static final int networkPingTimer             		= ConfigDefaults.networkPingTimer;
    public static final int networkPongTimer             		= ConfigDefaults.networkPongTimer;
    public static final long activationVersionValidityTimer   = ConfigDefaults.activationVersionValidityTimer;
    public static final String activationExpiry 					= ConfigDefaults.activationExpiry;
    public static final String engmenuCallStnNumber           = ConfigDefaults.engmenuCallStnNumber;
    public static final long callDuration              =  ConfigDefaults.callDuration;
    public static final String callStnRemoteNumber     = ConfigDefaults.callStnRemoteNumber;
    public static final int handoutStatus  			   = ConfigDefaults.handoutStatus;
    public static final int thresholdHandoutWifiRssi   = ConfigDefaults.thresholdHandoutWifiRssi;
    public static final float handoutJitterThreshold   = ConfigDefaults.handoutJitterThreshold;
    public static final int handoutPacketLossThreshold = ConfigDefaults.handoutPacketLossThreshold;
    public static final int handoutNumOfSamples        = ConfigDefaults.handoutNumOfSamples;
    /**
     * Not final, unlike its neighbours. Code anywhere in the process can overwrite it, and readers
     * then see the new value instead of the default.
     */
    public static boolean callDirection = ConfigDefaults.callDirection;
    public static final int paniValidityTimer 	   = ConfigDefaults.paniValidityTimer;
    public static final int activationMaxGroupRecipients     = ConfigDefaults.activationMaxGroupRecipients;
    public static final int mmiCommandRouting             = ConfigDefaults.mmiCommandRouting;
    public static final int ussdCommandRouting 			   = ConfigDefaults.ussdCommandRouting;
    public static final int suppServCommandRouting 			   = ConfigDefaults.suppServCommandRouting;
    public static final boolean csFallback                 	= ConfigDefaults.csFallback;
    public static final String voiceMailNumber             	= ConfigDefaults.voiceMailNumber;
    public static final String imsNetworkMwiCommand        	= ConfigDefaults.imsNetworkMwiCommand;
    public static final boolean registrationStatus           = ConfigDefaults.registrationStatus;
    public static final boolean aocInitialActivationConfigPullStatus        = ConfigDefaults.aocInitialActivationConfigPullStatus;
    public static final int mmiCommandRoveoutTime          		= ConfigDefaults.mmiCommandRoveoutTime;
    public static final int nattHackAorTimeout 				= ConfigDefaults.nattHackAorTimeout;
    public static final boolean nattHackAor 					= ConfigDefaults.nattHackAor;
    public static final boolean nattUseStun 					= ConfigDefaults.nattUseStun;
    public static final boolean nattUseIce 					= ConfigDefaults.nattUseIce;
    public static final boolean nattStunDisco 				= ConfigDefaults.nattStunDisco;
    public static final String nattStunServer   				= ConfigDefaults.nattStunServer;
    public static final int nattStunPort            			= ConfigDefaults.nattStunPort;
    public static final int qosPrecondBandwidthLevel   	    = ConfigDefaults.qosPrecondBandwidthLevel;
    public static final String qosPrecondStrength    			= ConfigDefaults.qosPrecondStrength;
    public static final String qosPrecondType      			= ConfigDefaults.qosPrecondType;
    public static final String qosRefresher          		= ConfigDefaults.qosRefresher;
    public static final int qosSipCallsTimeout         	    = ConfigDefaults.qosSipCallsTimeout;
    public static final boolean qosUseSessionTimers         	= ConfigDefaults.qosUseSessionTimers;
    public static final String qosPrefVideoSize      	  		= ConfigDefaults.qosPrefVideoSize;
    public static final boolean cameraPermissionReqFirstTime    = ConfigDefaults.cameraPermissionReqFirstTime;
    public static final int maxBlockedMessagesSize  	    	= ConfigDefaults.maxBlockedMessagesSize;
    public static final String mediaProfile        			= ConfigDefaults.mediaProfile;
    /**
     * This value comes from ScConfig rather than ConfigDefaults. It is taken at class
     * initialization, so it reflects ScConfig at the moment this class is first loaded.
     */
    public static final int mediaCodecsBitmap             	= ScConfig.getMediaCodecsBitmap2() ;
    public static final int mediaAudioConsumerGain 	  		= ConfigDefaults.mediaAudioConsumerGain;
    public static final String securitySrtpMode 				= ConfigDefaults.securitySrtpMode;
    public static final String securityTlsCaFileName   	    = ConfigDefaults.securityTlsCaFileName;
    public static final String securityIpsecCaFileName  	    = ConfigDefaults.securityIpsecCaFileName;
    public static final boolean xcapEnabled              		= ConfigDefaults.xcapEnabled;
    public static final String rcsConfFact               		= ConfigDefaults.rcsConfFact;
    public static final boolean rcsUseMwi               	    = ConfigDefaults.rcsUseMwi;
    public static final boolean rcsUsePresence               	= ConfigDefaults.rcsUsePresence;
    public static final String rcsSmsc               			= ConfigDefaults.rcsSmsc;
    public static final int notificationTotalEvents        	= ConfigDefaults.notificationTotalEvents;
    public static final String notificationDisplayName    	    = ConfigDefaults.notificationDisplayName;
    public static final long notificationTimeStamp    	    	= ConfigDefaults.notificationTimeStamp;
    public static final String notificationNumber    	    	= ConfigDefaults.notificationNumber;
    public static final String notificationSnippet    	    	= ConfigDefaults.notificationSnippet;
    public static final boolean notificationMultipleContact    = ConfigDefaults.notificationMultipleContact;
    public static final boolean notificationSettingState    	 = ConfigDefaults.notificationSettingState;
    public static final String notificationSettingsRingtone    = ConfigDefaults.notificationSettingsRingtone;
    public static final boolean notificationPlaytoneVibrateSmsMms    = ConfigDefaults.notificationPlaytoneVibrateSmsMms;
    public static final int settingsSortList    		    = ConfigDefaults.settingsSortList;
    public static final int settingsViewContactNameAs    	= ConfigDefaults.settingsViewContactNameAs;
    public static final int notificationSettingsVibrate    	= ConfigDefaults.notificationSettingsVibrate;
    public static final boolean mmsAutoRetrieveSettingState  = ConfigDefaults.mmsAutoRetrieveSettingState;
    public static final boolean mmsRoamingAutoRetrieveSettingState   = ConfigDefaults.mmsRoamingAutoRetrieveSettingState;
    public static final boolean groupMessagingEnabled    = ConfigDefaults.groupMessagingEnabled;
    public static final int hoSensitivityLevel        = ConfigDefaults.hoSensitivityLevel;
    public static final boolean hoRoamingPref            = ConfigDefaults.hoRoamingPref;
    public static final boolean hoAutoPref            = ConfigDefaults.hoAutoPref;
    public static final int hoRoamingAuthVal           = ConfigDefaults.hoRoamingAuthVal;
    public static final String prefSelectedWallpaper	= ConfigDefaults.prefSelectedWallpaper ;
    public static final boolean locationInfoAuth			= ConfigDefaults.locationInfoAuth;
    public static final String discoverMsisdn          = ConfigDefaults.discoverMsisdn;
    public static final String discoveryUrl            = ConfigDefaults.discoveryUrl;
    public static final String discoverPassword            = ConfigDefaults.discoverPassword;
    public static final String activationImsi            = ConfigDefaults.activationImsi;
    public static final String activationSecondaryImsi            = ConfigDefaults.activationSecondaryImsi;
    public static final String imsAuthType                = ConfigDefaults.imsAuthType ;
    public static final long ttlTimer                     = ConfigDefaults.activationTokenValidityTimer ;
    public static final String activationVersion              = ConfigDefaults.activationVersion;
    public static final String activationToken              = ConfigDefaults.activationToken ;
    public static final boolean registerOverCellular              = ConfigDefaults.registerOverCellular;
    public static final boolean videoEcallEnabled               = ConfigDefaults.videoEcallEnabled;
    public static final int logLevelSettings                 = ConfigDefaults.logLevelSettings;
    public static final int callWaitingTime                = ConfigDefaults.callWaitingTime;
    public static final boolean chatServiceEngmenuPrefs                  = ConfigDefaults.chatServiceEngmenuPrefs;
    public static final boolean groupChatServiceEngmenuPrefs 			 = ConfigDefaults.groupChatServiceEngmenuPrefs;
    public static final boolean chatServiceSettingsPrefs                 = ConfigDefaults.chatServiceSettingsPrefs;
    public static final boolean groupChatServiceSettingsPrefs                 = ConfigDefaults.groupChatServiceSettingsPrefs;
    public static final boolean wifiSmsEngmenuPrefs                      = ConfigDefaults.wifiSmsEngmenuPrefs;
    public static final boolean wifiSmsSettingsPrefs                     = ConfigDefaults.wifiSmsSettingsPrefs;
    public static final boolean smsOverDc			= ConfigDefaults.smsOverDc;
    public static final boolean voiceOverDc      =ConfigDefaults.voiceOverDc;
    public static final boolean voiceOverDcRoaming      =ConfigDefaults.voiceOverDcRoaming;
    public static final boolean deactivateScVolteCoexists      =ConfigDefaults.deactivateScVolteCoexists;

    /**
     * Rove-in and rove-out thresholds are kept as separate values. Changing one does not affect
     * the other.
     */
    public static final int thresholdRoveinConfigSettings 	= ConfigDefaults.thresholdRoveinConfigSettings ;
    public static final int thresholdRoveoutConfigSettings 	= ConfigDefaults.thresholdRoveoutConfigSettings;
    public static final int thresholdRoveinCellularEngmenu		= ConfigDefaults.thresholdRoveinCellularEngmenu ;

    /**
     * Engineering-menu, config and settings flags are separate fields for the same service. Each
     * one is taken from its own default.
     */
    public static final boolean elloCallingEngmenuPrefs	= ConfigDefaults.elloCallingEngmenuPrefs;
    public static final boolean elloCallingConfigPrefs	= ConfigDefaults.elloCallingConfigPrefs;
    public static final boolean elloCallingSettingsPrefs = ConfigDefaults.elloCallingSettingsPrefs ;
    public static final boolean elloCallingWifiEngmenuPrefs	= ConfigDefaults.elloCallingWifiEngmenuPrefs;
    public static final boolean elloCallingLteEngmenuPrefs	= ConfigDefaults.elloCallingLteEngmenuPrefs;
    public static final boolean elloCallingHspaEngmenuPrefs	= ConfigDefaults.elloCallingHspaEngmenuPrefs;
    public static final boolean elloCalling3gEngmenuPrefs	= ConfigDefaults.elloCalling3gEngmenuPrefs;

    /**
     * The wifi calling flags mirror the ello calling group above, with separate defaults per radio
     * type and per source.
     */
    public static final boolean wifiCallingEngmenuPrefs     	= ConfigDefaults.wifiCallingEngmenuPrefs;
    public static final boolean wifiCallingConfigPrefs     		= ConfigDefaults.wifiCallingConfigPrefs;
    public static final boolean wifiCallingSettingsPrefs 		= ConfigDefaults.wifiCallingSettingsPrefs;
    public static final boolean wifiCallingWifiEngmenuPref     	= ConfigDefaults.wifiCallingWifiEngmenuPref;
    public static final boolean wifiCallingLteEngmenuPrefs     	= ConfigDefaults.wifiCallingLteEngmenuPrefs;
    public static final boolean wifiCallingHspaEngmenuPref     	= ConfigDefaults.wifiCallingHspaEngmenuPref;
    public static final boolean wifiCalling3gEngmenuPrefs     	= ConfigDefaults.wifiCalling3gEngmenuPrefs;
    public static final boolean wifiCallingLteConfigPrefs     	= ConfigDefaults.wifiCallingLteConfigPrefs;
    public static final boolean wifiCallingHspaConfigPrefs     	= ConfigDefaults.wifiCallingHspaConfigPrefs;
    public static final boolean wifiCalling3gConfigPrefs     		= ConfigDefaults.wifiCalling3gConfigPrefs;
    public static final String wifiCallingConferenceFactUri     = ConfigDefaults.wifiCallingConferenceFactUri;
    public static final int imsConferenceMaxUsers             	= ConfigDefaults.imsConferenceMaxUsers;

    public static final String elloAppVersionName 		   = ConfigDefaults.elloAppVersionName;
    public static final boolean serviceDiscoveryEngmenuPrefs	= ConfigDefaults.serviceDiscoveryEngmenuPrefs;
    public static final boolean discoveryAuthConfirmation	= ConfigDefaults.discoveryAuthConfirmation;
    public static final boolean userConfDefaultSmsSettingPrefs	= ConfigDefaults.userConfDefaultSmsSettingPrefs;
    public static final String  smsScUriConfigPrefs     	= ConfigDefaults.smsScUriConfigPrefs;
    public static final int rpAckTimerConfigPrefs     	= ConfigDefaults.rpAckTimerConfigPrefs;
    public static final String  elloCallingService		   = ConfigDefaults.elloCallingService;
    public static final String  wifiCallingService		   = ConfigDefaults.wifiCallingService;
    public static final int smsSegmentSize = ConfigDefaults.smsSegmentSize;
    public static final String mmscUrlConfigSettings = ConfigDefaults.mmscUrlConfigSettings ;
    public static final String mmsProxyConfigSettings = ConfigDefaults.mmsProxyConfigSettings ;
    public static final int mmsPortConfigSettings = ConfigDefaults.mmsPortConfigSettings;


    /**
     * The fields from here on are mostly not final. They start at the ConfigDefaults value and
     * may be overwritten at runtime, and every reader in the process sees the current value.
     */
    public static String roveoutSmsAddress 				= ConfigDefaults.roveoutSmsAddress ;
    public static String sbcCertPath 					= ConfigDefaults.sbcCertPath ;
    public static String segwCertPath 					= ConfigDefaults.segwCertPath;
    public static String ikeEncryptionAlgorithm 		= ConfigDefaults.ikeEncryptionAlgorithm ;
    public static String ikeIntegrityAlgorithm 		= ConfigDefaults.ikeIntegrityAlgorithm;
    public static String  ikePseudorandomFunction 	= ConfigDefaults.ikePseudorandomFunction;
    public static int ikeDiffieHellmanGroup 			= ConfigDefaults.ikeDiffieHellmanGroup;
    public static String  espEncryptionAlgorithm 		= ConfigDefaults.espEncryptionAlgorithm ;
    public static String espIntegrityAlgorithm 		= ConfigDefaults.espIntegrityAlgorithm;
    public static boolean  useSecurityHeaders 		= ConfigDefaults.useSecurityHeaders;
    public static int ikeLifeTime 						= ConfigDefaults.ikeLifeTime ;
    public static int espLifeTime 						= ConfigDefaults.espLifeTime;
    public static String eapMethod 						= ConfigDefaults.eapMethod ;
    public static int sipSignallingDscp              = ConfigDefaults.sipSignallingDscp;
    public static int rtpMediaDscp             		= ConfigDefaults.rtpMediaDscp;
    public static int versionCode 						= ConfigDefaults.versionCode ;
    /**
     * Key name for the remoteTestInProgress value on the next line.
     */
    public static String  remoteTestInProgressKey = "RemoteTestInProgress" ;
    public static boolean remoteTestInProgress = ConfigDefaults.remoteTestInProgress ;

    /**
     * Boxed Boolean, so it can hold null. Unboxing it into a boolean while it is null throws
     * NullPointerException.
     */
    public static Boolean flagVersionValidity			= ConfigDefaults.flagVersionValidity ;
    /**
     * Final, unlike the surrounding gain and upload fields, so it always equals the default.
     */
    public static final boolean  dscpValue 			= ConfigDefaults.dscpValue;
    public static final String  audioMode     			= ConfigDefaults.audioMode;
    /**
     * Uplink and downlink gains are separate mutable values. Changing one does not affect the
     * other.
     */
    public static int  ulAudioGain    					= ConfigDefaults.ulAudioGain;
    public static int dlAudioGain    					= ConfigDefaults.dlAudioGain;
    public static final boolean configPullAccessError 	= ConfigDefaults.configPullAccessError;
    /**
     * One flag per upload target. Each starts at its own default and can be set independently.
     */
    public static boolean uploadedDeviceInfoBif			= ConfigDefaults.uploadedDeviceInfoBif;
    public static boolean uploadedDeviceInfoMsdb		    	= ConfigDefaults.uploadedDeviceInfoMsdb;
    public static boolean uploadedDeviceInfoRm		   	= ConfigDefaults.uploadedDeviceInfoRm;
    public static boolean uploadedDeviceInfoDsoc		    = ConfigDefaults.uploadedDeviceInfoDsoc;
    public static boolean uploadedDeviceInfoNs		    	= ConfigDefaults.uploadedDeviceInfoNs;
    /**
     * Starts from a literal false rather than from ConfigDefaults.
     */
    public static boolean disabledFlag 					= false;
    public static final boolean mmsAuth					= ConfigDefaults.mmsAuth;
    public static final String wifiMmsUrl					= ConfigDefaults.wifiMmsUrl;
    public static final String wifiMmsProxy				= ConfigDefaults.wifiMmsProxy;
    public static final String wifiMmsProto				= ConfigDefaults.wifiMmsProto;
    public static final int wifiMmsPort					= ConfigDefaults.wifiMmsPort;
    public static final String wifiMmsUsername		    = ConfigDefaults.wifiMmsUsername;
    public static final String wifiMmsPassword		    = ConfigDefaults.wifiMmsPassword;


    /**
     * The names the other classes read these defaults under; each is the ConfigDefaults value for
     * the setting it is passed with (or the key name itself, for the *_KEY and *_FLAG names).
     */
    public static final String ACTIVATION_TOKEN_VALIDITY_FLAG = flagTokenExpiredKey;
    public static final boolean DEACTIVATE_SC_VOLTE_COEXISTS_DEFAULT = ConfigDefaults.deactivateScVolteCoexists;
    public static final String DEFAULT_ACTIVATION_EXPIRY = ConfigDefaults.activationExpiry;
    public static final int DEFAULT_ACTIVATION_MAX_GROUP_RECIPIENTS = ConfigDefaults.activationMaxGroupRecipients;
    public static final String DEFAULT_ACTIVATION_TOKEN = ConfigDefaults.activationToken;
    public static final String DEFAULT_ACTIVATION_VERSION = ConfigDefaults.activationVersion;
    public static final boolean DEFAULT_APP_INIT_DONE = ConfigDefaults.generalApplicationInitDone;
    public static final boolean DEFAULT_CALL_DIRECTION = ConfigDefaults.callDirection;
    public static final int DEFAULT_CALL_WAITING_TIME = ConfigDefaults.callWaitingTime;
    public static final boolean DEFAULT_CAMERA_PERMISSION_FIRST_TIME = ConfigDefaults.cameraPermissionReqFirstTime;
    public static final boolean DEFAULT_CAMERA_PERMISSION_REQ_FIRST_TIME = ConfigDefaults.cameraPermissionReqFirstTime;
    public static final boolean DEFAULT_CS_FALLBACK = ConfigDefaults.csFallback;
    public static final String DEFAULT_ELLO_APP_VERSION_NAME = ConfigDefaults.elloAppVersionName;
    public static final boolean DEFAULT_GENERAL_AEC = ConfigDefaults.generalAec;
    public static final int DEFAULT_GENERAL_ECHO_TAIL = ConfigDefaults.generalEchoTail;
    public static final boolean DEFAULT_GENERAL_NR = true;
    public static final boolean DEFAULT_GENERAL_USE_ECHO_TAIL_ADAPTIVE = ConfigDefaults.generalUseEchoTailAdaptive;
    public static final boolean DEFAULT_GENERAL_VAD = ConfigDefaults.generalVad;
    public static final boolean DEFAULT_GROUP_MMS = ConfigDefaults.groupMessagingEnabled;
    public static final float DEFAULT_HANDOUT_JITTER_THRESHOLD = ConfigDefaults.handoutJitterThreshold;
    public static final int DEFAULT_HANDOUT_NUM_OF_SAMPLES = ConfigDefaults.handoutNumOfSamples;
    public static final int DEFAULT_HANDOUT_PACKET_LOSS_THRESHOLD = ConfigDefaults.handoutPacketLossThreshold;
    public static final int DEFAULT_HANDOUT_STATUS = ConfigDefaults.handoutStatus;
    public static final boolean DEFAULT_HO_ROAMING = ConfigDefaults.hoRoamingPref;
    public static final int DEFAULT_HO_ROAMING_AUTH_VAL = ConfigDefaults.hoRoamingAuthVal;
    public static final int DEFAULT_HO_SENSITIVITY_LEVEL = ConfigDefaults.hoSensitivityLevel;
    public static final String DEFAULT_IDENTITY_IMPI = ConfigDefaults.identityImpi;
    public static final String DEFAULT_IDENTITY_IMPU = ConfigDefaults.identityImpu;
    public static final int DEFAULT_IDLE_DPD = ConfigDefaults.idleDpd;
    public static final String DEFAULT_IMS_NETWORK_MWI_COMMAND = ConfigDefaults.imsNetworkMwiCommand;
    public static final String DEFAULT_IP_VERSION = "ipv4";
    public static final boolean DEFAULT_LAUNCHED_FROM_WFC_FOR_PROMOSCREEN = ConfigDefaults.launchedFromWfcForPromoScreen;
    public static final int DEFAULT_LOG_LEVEL_SETTINGS = ConfigDefaults.logLevelSettings;
    public static final String DEFAULT_MEDIA_PROFILE = ConfigDefaults.mediaProfile;
    public static final int DEFAULT_MMICOMMAND_ROVEOUT_TIME = ConfigDefaults.mmiCommandRoveoutTime;
    public static final String DEFAULT_MMSC_URL_CONFIG_SETTINGS = ConfigDefaults.mmscUrlConfigSettings;
    public static final boolean DEFAULT_MMS_AUTO_RETRIEVE_SETTING_STATE = ConfigDefaults.mmsAutoRetrieveSettingState;
    public static final boolean DEFAULT_MMS_GROUP_MMS = ConfigDefaults.groupMessagingEnabled;
    public static final int DEFAULT_MMS_PORT_CONFIG_SETTINGS = ConfigDefaults.mmsPortConfigSettings;
    public static final String DEFAULT_MMS_PROXY_CONFIG_SETTINGS = ConfigDefaults.mmsProxyConfigSettings;
    public static final boolean DEFAULT_MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE = ConfigDefaults.mmsRoamingAutoRetrieveSettingState;
    public static final boolean DEFAULT_NATT_HACK_AOR = ConfigDefaults.nattHackAor;
    public static final int DEFAULT_NATT_HACK_AOR_TIMEOUT = ConfigDefaults.nattHackAorTimeout;
    public static final boolean DEFAULT_NATT_STUN_DISCO = ConfigDefaults.nattStunDisco;
    public static final int DEFAULT_NATT_STUN_PORT = ConfigDefaults.nattStunPort;
    public static final String DEFAULT_NATT_STUN_SERVER = ConfigDefaults.nattStunServer;
    public static final boolean DEFAULT_NATT_USE_ICE = ConfigDefaults.nattUseIce;
    public static final boolean DEFAULT_NATT_USE_STUN = ConfigDefaults.nattUseStun;
    public static final String DEFAULT_NETWORK_IP_VERSION = "ipv4";
    public static final int DEFAULT_NETWORK_PING_TIMER = ConfigDefaults.networkPingTimer;
    public static final int DEFAULT_NETWORK_PONG_TIMER = ConfigDefaults.networkPongTimer;
    public static final int DEFAULT_NETWORK_QOS_UPDATE_TIMEOUT = ConfigDefaults.networkQosUpdateTimeout;
    public static final int DEFAULT_NETWORK_SOC_TIMER = ConfigDefaults.networkSocTimer;
    public static final boolean DEFAULT_NETWORK_USE_KEEPALIVE = ConfigDefaults.networkUseKeepalive;
    public static final boolean DEFAULT_NETWORK_USE_PRECONDITION = ConfigDefaults.networkUsePrecondition;
    public static final String DEFAULT_NOTIFICATION_DISPLAY_NAME = ConfigDefaults.notificationDisplayName;
    public static final boolean DEFAULT_NOTIFICATION_MULTIPLE_CONTACT = ConfigDefaults.notificationMultipleContact;
    public static final String DEFAULT_NOTIFICATION_NUMBER = ConfigDefaults.notificationNumber;
    public static final boolean DEFAULT_NOTIFICATION_PLAYTONE_VIBRATE_SMSMMS = ConfigDefaults.notificationPlaytoneVibrateSmsMms;
    public static final boolean DEFAULT_NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS = ConfigDefaults.notificationPlaytoneVibrateSmsMms;
    public static final String DEFAULT_NOTIFICATION_SETTINGS_RINGTONE = ConfigDefaults.notificationSettingsRingtone;
    public static final int DEFAULT_NOTIFICATION_SETTINGS_VIBRATE = ConfigDefaults.notificationSettingsVibrate;
    public static final boolean DEFAULT_NOTIFICATION_SETTING_STATE = ConfigDefaults.notificationSettingState;
    public static final String DEFAULT_NOTIFICATION_SNIPPET = ConfigDefaults.notificationSnippet;
    public static final long DEFAULT_NOTIFICATION_TIME_STAMP = ConfigDefaults.notificationTimeStamp;
    public static final int DEFAULT_NOTIFICATION_TOTAL_EVENTS = ConfigDefaults.notificationTotalEvents;
    public static final int DEFAULT_PACKAGE_VERSION_CODE = ConfigDefaults.versionCode;
    public static final String DEFAULT_PCSCF_HOST = ConfigDefaults.networkPcscfHost;
    public static final int DEFAULT_PING_TIMER = ConfigDefaults.networkPingTimer;
    public static final boolean DEFAULT_PLAYTONE_VIBRATE_SMSMMS = ConfigDefaults.notificationPlaytoneVibrateSmsMms;
    public static final String DEFAULT_POPUP_DISPLAY_DATE = ConfigDefaults.expiryPopupDisplayDate;
    public static final boolean DEFAULT_PULL_BACK_SERVICE = ConfigDefaults.pullBackService;
    public static final String DEFAULT_QOS_REFRESHER = ConfigDefaults.qosRefresher;
    public static final int DEFAULT_QOS_SIP_CALLS_TIMEOUT = ConfigDefaults.qosSipCallsTimeout;
    public static final String DEFAULT_RCS_SMSC = ConfigDefaults.rcsSmsc;
    public static final boolean DEFAULT_RCS_USE_MWI = ConfigDefaults.rcsUseMwi;
    public static final boolean DEFAULT_RCS_USE_PRESENCE = ConfigDefaults.rcsUsePresence;
    public static final int DEFAULT_RP_ACK_TIMER = ConfigDefaults.rpAckTimerConfigPrefs;
    public static final String DEFAULT_SELF_SMS_ADDRESS = ConfigDefaults.roveoutSmsAddress;
    public static final boolean DEFAULT_SMS_OVER_DC = ConfigDefaults.smsOverDc;
    public static final String DEFAULT_SMS_SC_URI = ConfigDefaults.smsScUriConfigPrefs;
    public static final int DEFAULT_SMS_SEGMENT_SIZE = ConfigDefaults.smsSegmentSize;
    public static final String DEFAULT_STN_REMOTE_NUMBER = ConfigDefaults.callStnRemoteNumber;
    public static final int DEFAULT_THRESHOLD_ROVEIN = ConfigDefaults.thresholdRoveinConfigSettings;
    public static final int DEFAULT_THRESHOLD_ROVEIN_CELLULAR = ConfigDefaults.thresholdRoveinCellularEngmenu;
    public static final int DEFAULT_THRESHOLD_ROVEOUT = ConfigDefaults.thresholdRoveoutConfigSettings;
    public static final String DEFAULT_TRANSPORT = ConfigDefaults.networkTransport;
    public static final boolean DEFAULT_USE_KEEPALIVE = ConfigDefaults.networkUseKeepalive;
    public static final boolean DEFAULT_USE_SECURITY_HEADERS = ConfigDefaults.useSecurityHeaders;
    public static final long DEFAULT_VALIDITY_TIMER = ConfigDefaults.activationVersionValidityTimer;
    public static final boolean DEFAULT_VERSION_VALIDITY_FLAG = ConfigDefaults.flagVersionValidity;
    public static final boolean DEFAULT_VIDEO_ECALL_ENABLED = ConfigDefaults.videoEcallEnabled;
    public static final String DEFAULT_VOICE_MAIL_NUMBER = ConfigDefaults.voiceMailNumber;
    public static final boolean DEFAULT_VOICE_OVER_DC = ConfigDefaults.voiceOverDc;
    public static final boolean DEFAULT_VOICE_OVER_DC_ROAMING = ConfigDefaults.voiceOverDcRoaming;
    public static final String DEFAULT_WALLPAPER = ConfigDefaults.prefSelectedWallpaper;
    public static final boolean DEFAULT_WIFI_CALLING_3G = ConfigDefaults.wifiCalling3gEngmenuPrefs;
    public static final boolean DEFAULT_WIFI_CALLING_ENGMENU = ConfigDefaults.wifiCallingEngmenuPrefs;
    public static final boolean DEFAULT_WIFI_CALLING_ENGMENU_PREFS = ConfigDefaults.wifiCallingEngmenuPrefs;
    public static final boolean DEFAULT_WIFI_CALLING_HSPA = ConfigDefaults.wifiCallingHspaEngmenuPref;
    public static final boolean DEFAULT_WIFI_CALLING_LTE = ConfigDefaults.wifiCallingLteEngmenuPrefs;
    public static final boolean DEFAULT_WIFI_CALLING_SETTINGS = ConfigDefaults.wifiCallingSettingsPrefs;
    public static final boolean DEFAULT_WIFI_CALLING_SETTINGS_PREFS = ConfigDefaults.wifiCallingSettingsPrefs;
    public static final boolean DEFAULT_WIFI_MMS_AUTH = ConfigDefaults.mmsAuth;
    public static final int DEFAULT_WIFI_MMS_PORT = ConfigDefaults.wifiMmsPort;
    public static final String DEFAULT_WIFI_MMS_PROTO = ConfigDefaults.wifiMmsProto;
    public static final String DEFAULT_WIFI_MMS_PROXY = ConfigDefaults.wifiMmsProxy;
    public static final String DEFAULT_WIFI_MMS_PWD = ConfigDefaults.wifiMmsPassword;
    public static final String DEFAULT_WIFI_MMS_URL = ConfigDefaults.wifiMmsUrl;
    public static final String DEFAULT_WIFI_MMS_USERNAME = ConfigDefaults.wifiMmsUsername;
    public static final boolean DEFAULT_WIFI_SMS_CONFIG = ConfigDefaults.wifiSmsConfigPrefs;
    public static final boolean DEFAULT_XCAP_ENABLED = ConfigDefaults.xcapEnabled;
    public static final int HANDOUT_STATUS_DEFAULT = ConfigDefaults.handoutStatus;
    public static final String IPSEC_IDI_KEY = "IPSec_IDi";
    public static final String KEY_CALL_NOT_GRPCHAT = ConfigDefaults.callStnRemoteNumber;
    public static final String KEY_TOKEN_VALIDITY_EXPIRED = flagTokenExpiredKey;
    public static final String PACKAGE_VERSION_CODE_KEY = versionCodeKey;
    public static final String SBC_CERT_FILE = "SBCCert";
    public static final String SBC_CERT_PATH_KEY = "SBCCert";
    public static final String SECONDARY_CERT_FILE = "SeGWCert";
    public static final String SELF_SMS_ADDRESS_KEY = roveoutSmsAddressKey;
    public static final long SET_DEFAULT_TO_ZERO = ConfigDefaults.callDuration;
    public static final boolean SET_DIRECTION_FAL = ConfigDefaults.callDirection;
    public static final String TOKEN_EXPIRED = flagTokenExpiredKey;
    public static final String TOKEN_VALUE_EXPIRED = flagTokenExpiredKey;
    public static final String VERSION_VALIDITY_FLAG = flagVersionValidityKey;
    public static final String activationVersionKey = ConfigDefaults.activationVersion;
    public static final String audioModeKey = ConfigDefaults.audioMode;
    public static final boolean autoRetrieveKey = ConfigDefaults.mmsAutoRetrieveSettingState;
    public static final boolean autoRetrieveRoamingKey = ConfigDefaults.mmsRoamingAutoRetrieveSettingState;
    public static final int bandwidthLevelKey = ConfigDefaults.qosPrecondBandwidthLevel;
    public static final String certificateUrlKey = "SeGWCert";
    public static final boolean chatServiceEngMenuKey = ConfigDefaults.chatServiceEngmenuPrefs;
    public static final boolean chatSettingsKey = ConfigDefaults.chatServiceSettingsPrefs;
    public static final String conferenceFactUriKey = ConfigDefaults.wifiCallingConferenceFactUri;
    public static final boolean deactivateScVolteDefault = ConfigDefaults.deactivateScVolteCoexists;
    public static final boolean deactivateVolteCoexistsDefault = ConfigDefaults.deactivateScVolteCoexists;
    public static final String defaultAccessType = ConfigDefaults.accessType;
    public static final long defaultActivationDate = ConfigDefaults.activationDate;
    public static final String defaultActivationExpiry = ConfigDefaults.activationExpiry;
    public static final String defaultActivationImsi = ConfigDefaults.activationImsi;
    public static final String defaultActivationSecondaryImsi = ConfigDefaults.activationSecondaryImsi;
    public static final String defaultActivationVersion = ConfigDefaults.activationVersion;
    public static final String defaultAudioMode = ConfigDefaults.audioMode;
    public static final String defaultAuthType = ConfigDefaults.imsAuthType;
    public static final int defaultCallWaitingTime = ConfigDefaults.callWaitingTime;
    public static final String defaultCellId = ConfigDefaults.networkCellId;
    public static final boolean defaultChatAuth = ConfigDefaults.chatServiceEngmenuPrefs;
    public static final String defaultConfFactUri = ConfigDefaults.rcsConfFact;
    public static final String defaultConferenceFactoryUri = ConfigDefaults.wifiCallingConferenceFactUri;
    public static final boolean defaultConfigPullAccessError = ConfigDefaults.configPullAccessError;
    public static final boolean defaultCsFallbackAuth = ConfigDefaults.csFallback;
    public static final String defaultDiscoverPassword = ConfigDefaults.discoverPassword;
    public static final String defaultDiscoveryUrl = ConfigDefaults.discoveryUrl;
    public static final int defaultDlAudioGain = ConfigDefaults.dlAudioGain;
    public static final boolean defaultDscpMarking = ConfigDefaults.dscpValue;
    public static final String defaultElloCallingService = ConfigDefaults.elloCallingService;
    public static final String defaultEspEncryption = ConfigDefaults.espEncryptionAlgorithm;
    public static final String defaultEspIntegrity = ConfigDefaults.espIntegrityAlgorithm;
    public static final int defaultEspLifetime = ConfigDefaults.espLifeTime;
    public static final boolean defaultGroupChatAuth = ConfigDefaults.groupChatServiceEngmenuPrefs;
    public static final int defaultHandoutStatus = ConfigDefaults.handoutStatus;
    public static final int defaultHandoutWifiRssi = ConfigDefaults.thresholdHandoutWifiRssi;
    public static final int defaultHysteresisTimer = ConfigDefaults.networkHysteresisTimer;
    public static final int defaultIdleDpd = ConfigDefaults.idleDpd;
    public static final int defaultIkeDhGroup = ConfigDefaults.ikeDiffieHellmanGroup;
    public static final String defaultIkeEncryption = ConfigDefaults.ikeEncryptionAlgorithm;
    public static final String defaultIkeIntegrity = ConfigDefaults.ikeIntegrityAlgorithm;
    public static final int defaultIkeLifetime = ConfigDefaults.ikeLifeTime;
    public static final String defaultIkePrf = ConfigDefaults.ikePseudorandomFunction;
    public static final String defaultImpi = ConfigDefaults.identityImpi;
    public static final String defaultImpu = ConfigDefaults.identityImpu;
    public static final String defaultImsi = ConfigDefaults.activationImsi;
    public static final String defaultIpsecFqdn = ConfigDefaults.ipsecFqdn;
    public static final String defaultIpsecIdi = ConfigDefaults.ipsecIdi;
    public static final String defaultIpsecIdr = ConfigDefaults.ipsecIdr;
    public static final float defaultJitterThreshold = ConfigDefaults.handoutJitterThreshold;
    public static final boolean defaultLocationInfoAuth = ConfigDefaults.locationInfoAuth;
    public static final int defaultMaxGroupRecipients = ConfigDefaults.activationMaxGroupRecipients;
    public static final int defaultMediaCodecs = 0;
    public static final int defaultMmiRouting = ConfigDefaults.mmiCommandRouting;
    public static final int defaultMmiRoveOutTime = ConfigDefaults.mmiCommandRoveoutTime;
    public static final int defaultMmsPort = ConfigDefaults.mmsPortConfigSettings;
    public static final String defaultMmsProxy = ConfigDefaults.mmsProxyConfigSettings;
    public static final String defaultMmscUrl = ConfigDefaults.mmscUrlConfigSettings;
    public static final int defaultPacketLossThreshold = ConfigDefaults.handoutPacketLossThreshold;
    public static final int defaultPaniValidityTimer = ConfigDefaults.paniValidityTimer;
    public static final String defaultPcscfHost = ConfigDefaults.networkPcscfHost;
    public static final int defaultPcscfPort = ConfigDefaults.networkPcscfPort;
    public static final boolean defaultPullbackAuth = ConfigDefaults.pullBackService;
    public static final String defaultRealm = ConfigDefaults.networkRealm;
    public static final int defaultRoveInCellularRssi = ConfigDefaults.thresholdRoveinCellularEngmenu;
    public static final int defaultRoveInWifiRssi = ConfigDefaults.thresholdRoveinConfigSettings;
    public static final String defaultRoveOutSmsAddress = ConfigDefaults.roveoutSmsAddress;
    public static final int defaultRoveOutWifiRssi = ConfigDefaults.thresholdRoveoutConfigSettings;
    public static final int defaultRpAckTimer = ConfigDefaults.rpAckTimerConfigPrefs;
    public static final int defaultRtpDscp = ConfigDefaults.rtpMediaDscp;
    public static final String defaultSbcCertFileName = "SBCCert";
    public static final String defaultSbcCertPath = ConfigDefaults.sbcCertPath;
    public static final String defaultSecondaryImsi = ConfigDefaults.activationSecondaryImsi;
    public static final String defaultSegwCertFileName = "SeGWCert";
    public static final String defaultSegwCertPath = ConfigDefaults.segwCertPath;
    public static final boolean defaultServiceDiscovery = ConfigDefaults.serviceDiscoveryEngmenuPrefs;
    public static final int defaultSipDscp = ConfigDefaults.sipSignallingDscp;
    public static final boolean defaultSmsOverDc = ConfigDefaults.smsOverDc;
    public static final String defaultSmsScUri = ConfigDefaults.smsScUriConfigPrefs;
    public static final int defaultSmsSegmentSize = ConfigDefaults.smsSegmentSize;
    public static final int defaultSocTimer = ConfigDefaults.networkSocTimer;
    public static final String defaultSrtpMode = ConfigDefaults.securitySrtpMode;
    public static final int defaultSuppServRouting = ConfigDefaults.suppServCommandRouting;
    public static final int defaultTlsPort = ConfigDefaults.networkTlsPort;
    public static final long defaultTokenValidityTimer = ConfigDefaults.activationTokenValidityTimer;
    public static final String defaultTransport = ConfigDefaults.networkTransport;
    public static final int defaultUlAudioGain = ConfigDefaults.ulAudioGain;
    public static final int defaultUssdRouting = ConfigDefaults.ussdCommandRouting;
    public static final String defaultVersion = ConfigDefaults.activationVersion;
    public static final String defaultVersionValue = ConfigDefaults.activationVersion;
    public static final String defaultVoicemailNumber = ConfigDefaults.voiceMailNumber;
    public static final String defaultWifiCallingService = ConfigDefaults.wifiCallingService;
    public static final boolean defaultWifiMmsAuth = ConfigDefaults.mmsAuth;
    public static final int defaultWifiMmsPort = ConfigDefaults.wifiMmsPort;
    public static final String defaultWifiMmsProto = ConfigDefaults.wifiMmsProto;
    public static final String defaultWifiMmsProxy = ConfigDefaults.wifiMmsProxy;
    public static final String defaultWifiMmsPwd = ConfigDefaults.wifiMmsPassword;
    public static final String defaultWifiMmsUrl = ConfigDefaults.wifiMmsUrl;
    public static final String defaultWifiMmsUsername = ConfigDefaults.wifiMmsUsername;
    public static final boolean defaultWifiSmsEnabled = ConfigDefaults.wifiSmsEngmenuPrefs;
    public static final boolean deviceInfoUploadedDefault = ConfigDefaults.uploadedDeviceInfoDsoc;
    public static final String discoverMsisdnKey = ConfigDefaults.discoverMsisdn;
    public static final boolean discoveryEngMenuKey = ConfigDefaults.serviceDiscoveryEngmenuPrefs;
    public static final boolean echoTailAdaptiveKey = ConfigDefaults.generalUseEchoTailAdaptive;
    public static final boolean elloCalling3gEngMenuKey = ConfigDefaults.elloCalling3gEngmenuPrefs;
    public static final boolean elloCallingEngMenuKey = ConfigDefaults.elloCallingEngmenuPrefs;
    public static final boolean elloCallingHspaEngMenuKey = ConfigDefaults.elloCallingHspaEngmenuPrefs;
    public static final boolean elloCallingLteEngMenuKey = ConfigDefaults.elloCallingLteEngmenuPrefs;
    public static final boolean elloCallingWifiEngMenuKey = ConfigDefaults.elloCallingWifiEngmenuPrefs;
    public static final boolean generalAppInitDefault = ConfigDefaults.generalApplicationInitDone;
    public static final boolean generalEventFlag = ConfigDefaults.generalEventUpdated;
    public static final boolean groupMmsKey = ConfigDefaults.groupMessagingEnabled;
    public static final int handoutStatusDefault = ConfigDefaults.handoutStatus;
    public static final int handoutStatusKey = ConfigDefaults.handoutStatus;
    public static final int hysteresisTimerDefault = ConfigDefaults.networkHysteresisTimer;
    public static final String identityImpuKey = ConfigDefaults.identityImpu;
    public static final int incompleteActivationVersion = 0;
    public static final boolean initialActivationConfigPullStatusKey = ConfigDefaults.aocInitialActivationConfigPullStatus;
    public static final int ipsecIdleDpdKey = ConfigDefaults.idleDpd;
    public static final float jitterThresholdKey = ConfigDefaults.handoutJitterThreshold;
    public static final int maxBlockedMessagesKey = ConfigDefaults.maxBlockedMessagesSize;
    public static final int mmiRoveoutTimeDefault = ConfigDefaults.mmiCommandRoveoutTime;
    public static final int mmiRoveoutTimerDefault = ConfigDefaults.mmiCommandRoveoutTime;
    public static final boolean mmsAutoRetrieveKey = ConfigDefaults.mmsAutoRetrieveSettingState;
    public static final boolean mmsGroupKey = ConfigDefaults.groupMessagingEnabled;
    public static final boolean mmsRoamingAutoRetrieveKey = ConfigDefaults.mmsRoamingAutoRetrieveSettingState;
    public static final String mmscUrlConfigKey = ConfigDefaults.mmscUrlConfigSettings;
    public static final String networkRealmKey = ConfigDefaults.networkRealm;
    public static final int networkRegistrationTimeoutKey = ConfigDefaults.registrationExpire;
    public static final boolean notificationStateDefault = ConfigDefaults.notificationSettingState;
    public static final boolean notificationStateKey = ConfigDefaults.notificationSettingState;
    public static final int packetLossThresholdKey = ConfigDefaults.handoutPacketLossThreshold;
    public static final boolean playToneVibrateKey = ConfigDefaults.notificationPlaytoneVibrateSmsMms;
    public static final boolean pullBackServiceKey = ConfigDefaults.pullBackService;
    public static final String refresherKey = ConfigDefaults.qosRefresher;
    public static final boolean registerOverCellularKey = ConfigDefaults.registerOverCellular;
    public static final boolean registrationStatusKey = ConfigDefaults.registrationStatus;
    public static final boolean remoteTestDefault = ConfigDefaults.remoteTestInProgress;
    public static final String remoteTestKey = "RemoteTestInProgress";
    public static final String ringtoneKey = ConfigDefaults.notificationSettingsRingtone;
    public static final boolean roamingHandoverDefault = ConfigDefaults.hoRoamingPref;
    public static final int rovInThresholdDefault = ConfigDefaults.thresholdRoveinConfigSettings;
    public static final String roveOutSmsAddressKey = ConfigDefaults.roveoutSmsAddress;
    public static final String sbcCertificateKey = "SBCCert";
    public static final boolean secAgreeTlsKey = ConfigDefaults.networkUseSecagreeTls;
    public static final int sensitivityLevelDefault = ConfigDefaults.hoSensitivityLevel;
    public static final int sessionTimeoutKey = ConfigDefaults.qosSipCallsTimeout;
    public static final boolean sessionTimersKey = ConfigDefaults.qosUseSessionTimers;
    public static final int socTimerDefault = ConfigDefaults.networkSocTimer;
    public static final int sortListKey = ConfigDefaults.settingsSortList;
    public static final String stnNumberDefault = ConfigDefaults.engmenuCallStnNumber;
    public static final int thresholdRoveInKey = ConfigDefaults.thresholdRoveinConfigSettings;
    public static final int thresholdRoveOutKey = ConfigDefaults.thresholdRoveoutConfigSettings;
    public static final int ulAudioGainKey = ConfigDefaults.ulAudioGain;
    public static final String userNameKey = ConfigDefaults.identityDisplayNameKey;
    public static final int vibrateKey = ConfigDefaults.notificationSettingsVibrate;
    public static final boolean videoEcallEnabledKey = ConfigDefaults.videoEcallEnabled;
    public static final boolean videoEcallKey = ConfigDefaults.videoEcallEnabled;
    public static final int viewContactNameAsKey = ConfigDefaults.settingsViewContactNameAs;
    public static final boolean voiceOverDcDefault = ConfigDefaults.voiceOverDc;
    public static final boolean voiceOverDcKey = ConfigDefaults.voiceOverDc;
    public static final boolean voiceOverDcRoamingDefault = ConfigDefaults.voiceOverDcRoaming;
    public static final boolean voiceOverDcRoamingKey = ConfigDefaults.voiceOverDcRoaming;
    public static final boolean wifiCalling3gEngMenuKey = ConfigDefaults.wifiCalling3gEngmenuPrefs;
    public static final boolean wifiCallingConfigKey = ConfigDefaults.wifiCallingConfigPrefs;
    public static final boolean wifiCallingEngMenuKey = ConfigDefaults.wifiCallingEngmenuPrefs;
    public static final boolean wifiCallingHspaEngMenuKey = ConfigDefaults.wifiCallingHspaEngmenuPref;
    public static final boolean wifiCallingLteEngMenuKey = ConfigDefaults.wifiCallingLteEngmenuPrefs;
    public static final boolean wifiCallingSettingsKey = ConfigDefaults.wifiCallingSettingsPrefs;
    public static final boolean wifiCallingWifiEngMenuKey = ConfigDefaults.wifiCallingWifiEngmenuPref;
    public static final String wifiMmsUrlKey = ConfigDefaults.wifiMmsUrl;
    public static final int wifiRssiThresholdDefault = ConfigDefaults.thresholdHandoutWifiRssi;
    public static final boolean wifiSmsEngMenuKey = ConfigDefaults.wifiSmsEngmenuPrefs;
    public static final boolean wifiSmsSettingsKey = ConfigDefaults.wifiSmsSettingsPrefs;
    public static final String DEFAULT_GENERAL_ENUM_DOMAIN = ConfigDefaults.generalEnumDomain;
    public static final String DEFAULT_WIFI_CALLING_CONFERENCE_FACT_URI = ConfigDefaults.wifiCallingConferenceFactUri;
    public static final boolean DEFAULT_DEVICE_INFO_UPLOADED_BIF = ConfigDefaults.uploadedDeviceInfoBif;
}
