package com.selnevan.ello.ngn.util;

import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.configuration.keys.NgnConfigDefaults;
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
     * This is a default value copied from NgnConfigDefaults, not a key name, although it sits
     * among the key names.
     */
    public static long activationTokenValidityTimer  	= NgnConfigDefaults.activationTokenValidityTimer ;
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
     * From here on, each field copies its NgnConfigDefaults counterpart once, when this class is
     * initialized. For the final fields, a later change to the NgnConfigDefaults field does not
     * show up here.
     */
    public static final boolean hasUserRespondedForDefaultMessagingAppPrefs		 = NgnConfigDefaults.hasUserRespondedForDefaultMessagingAppPrefs;
    public static final boolean launchedFromWfcForPromoScreen		 = NgnConfigDefaults.launchedFromWfcForPromoScreen;
	public static final boolean generalFullScreenVideo			 		=NgnConfigDefaults.generalFullScreenVideo;
	public static final String  generalEnumDomain						=NgnConfigDefaults.generalEnumDomain ;
    public static final boolean generalAec 								= NgnConfigDefaults.generalAec;
    public static final boolean generalUseEchoTailAdaptive 				= NgnConfigDefaults.generalUseEchoTailAdaptive;
    public static final boolean generalVad 								= NgnConfigDefaults.generalVad;
    public static final boolean generalVadAlt							= NgnConfigDefaults.generalVadAlt;
    public static final int generalEchoTail            					= NgnConfigDefaults.generalEchoTail;
    public static final boolean generalApplicationInitDone 				= NgnConfigDefaults.generalApplicationInitDone;
    public static final boolean generalEventUpdated  				= NgnConfigDefaults.generalEventUpdated;
    public static final int elloAppVersion                 			= NgnConfigDefaults.elloAppVersion;
    public static final String discoverAddedContacts        		= NgnConfigDefaults.discoverAddedContacts ;
    public static final String discoverDeletedContacts        		= NgnConfigDefaults.discoverDeletedContacts;
    public static final String identityImpu                 		= NgnConfigDefaults.identityImpu ;
    public static final String  identityImpi                 		= NgnConfigDefaults.identityImpi;
    public static final int registrationExpire                		= NgnConfigDefaults.registrationExpire;
    public static final String networkRealm                			= NgnConfigDefaults.networkRealm ;
    public static final String networkPcscfHost              		= NgnConfigDefaults.networkPcscfHost ;
    public static final int networkPcscfPort              			= NgnConfigDefaults.networkPcscfPort;
    public static final int networkTlsPort                		 	= NgnConfigDefaults.networkTlsPort;
    public static final boolean networkUseKeepalive             	= NgnConfigDefaults.networkUseKeepalive;
    public static final boolean networkUsePrecondition          	= NgnConfigDefaults.networkUsePrecondition;
    public static final String networkTransport              		= NgnConfigDefaults.networkTransport ;
    public static final String ipTypeForIpsec                		= NgnConfigDefaults.ipTypeForIpsec ;
    public static final String networkCellId                 		= NgnConfigDefaults.networkCellId;
    public static final boolean networkUseSecagreeTls           	= NgnConfigDefaults.networkUseSecagreeTls;
    public static final int networkQosUpdateTimeout				= NgnConfigDefaults.networkQosUpdateTimeout;
    public static final String  ipsecFqdn                    		= NgnConfigDefaults.ipsecFqdn ;
    public static final String ipsecIdr                      		= NgnConfigDefaults.ipsecIdr ;
    public static final String ipsecIdi                      		= NgnConfigDefaults.ipsecIdi ;
    public static final String expiryPopupDisplayDate          = NgnConfigDefaults.expiryPopupDisplayDate;
    public static final String accessType                    	= NgnConfigDefaults.accessType;
    public static final boolean pullBackService              	= NgnConfigDefaults.pullBackService;
    public static final int networkHysteresisTimer             = NgnConfigDefaults.networkHysteresisTimer;
    public static final int networkSocTimer             		= NgnConfigDefaults.networkSocTimer;
    public static final int networkPingTimer             		= NgnConfigDefaults.networkPingTimer;
    public static final int networkPongTimer             		= NgnConfigDefaults.networkPongTimer;
    public static final long activationVersionValidityTimer   = NgnConfigDefaults.activationVersionValidityTimer;
    public static final String activationExpiry 					= NgnConfigDefaults.activationExpiry;
    public static final String engmenuCallStnNumber           = NgnConfigDefaults.engmenuCallStnNumber;
    public static final long callDuration              =  NgnConfigDefaults.callDuration;
    public static final String callStnRemoteNumber     = NgnConfigDefaults.callStnRemoteNumber;
    public static final int handoutStatus  			   = NgnConfigDefaults.handoutStatus;
    public static final int thresholdHandoutWifiRssi   = NgnConfigDefaults.thresholdHandoutWifiRssi;
    public static final float handoutJitterThreshold   = NgnConfigDefaults.handoutJitterThreshold;
    public static final int handoutPacketLossThreshold = NgnConfigDefaults.handoutPacketLossThreshold;
    public static final int handoutNumOfSamples        = NgnConfigDefaults.handoutNumOfSamples;
    /**
     * Not final, unlike its neighbours. Code anywhere in the process can overwrite it, and readers
     * then see the new value instead of the default.
     */
    public static boolean callDirection = NgnConfigDefaults.callDirection;
    public static final int paniValidityTimer 	   = NgnConfigDefaults.paniValidityTimer;
    public static final int activationMaxGroupRecipients     = NgnConfigDefaults.activationMaxGroupRecipients;
    public static final int mmiCommandRouting             = NgnConfigDefaults.mmiCommandRouting;
    public static final int ussdCommandRouting 			   = NgnConfigDefaults.ussdCommandRouting;
    public static final int suppServCommandRouting 			   = NgnConfigDefaults.suppServCommandRouting;
    public static final boolean csFallback                 	= NgnConfigDefaults.csFallback;
    public static final String voiceMailNumber             	= NgnConfigDefaults.voiceMailNumber;
    public static final String imsNetworkMwiCommand        	= NgnConfigDefaults.imsNetworkMwiCommand;
    public static final boolean registrationStatus           = NgnConfigDefaults.registrationStatus;
    public static final boolean aocInitialActivationConfigPullStatus        = NgnConfigDefaults.aocInitialActivationConfigPullStatus;
    public static final int mmiCommandRoveoutTime          		= NgnConfigDefaults.mmiCommandRoveoutTime;
    public static final int nattHackAorTimeout 				= NgnConfigDefaults.nattHackAorTimeout;
    public static final boolean nattHackAor 					= NgnConfigDefaults.nattHackAor;
    public static final boolean nattUseStun 					= NgnConfigDefaults.nattUseStun;
    public static final boolean nattUseIce 					= NgnConfigDefaults.nattUseIce;
    public static final boolean nattStunDisco 				= NgnConfigDefaults.nattStunDisco;
    public static final String nattStunServer   				= NgnConfigDefaults.nattStunServer;
    public static final int nattStunPort            			= NgnConfigDefaults.nattStunPort;
    public static final int qosPrecondBandwidthLevel   	    = NgnConfigDefaults.qosPrecondBandwidthLevel;
    public static final String qosPrecondStrength    			= NgnConfigDefaults.qosPrecondStrength;
    public static final String qosPrecondType      			= NgnConfigDefaults.qosPrecondType;
    public static final String qosRefresher          		= NgnConfigDefaults.qosRefresher;
    public static final int qosSipCallsTimeout         	    = NgnConfigDefaults.qosSipCallsTimeout;
    public static final boolean qosUseSessionTimers         	= NgnConfigDefaults.qosUseSessionTimers;
    public static final String qosPrefVideoSize      	  		= NgnConfigDefaults.qosPrefVideoSize;
    public static final boolean cameraPermissionReqFirstTime    = NgnConfigDefaults.cameraPermissionReqFirstTime;
    public static final int maxBlockedMessagesSize  	    	= NgnConfigDefaults.maxBlockedMessagesSize;
    public static final String mediaProfile        			= NgnConfigDefaults.mediaProfile;
    /**
     * This value comes from ScConfig rather than NgnConfigDefaults. It is taken at class
     * initialization, so it reflects ScConfig at the moment this class is first loaded.
     */
    public static final int mediaCodecsBitmap             	= ScConfig.getMediaCodecsBitmap() ;
    public static final int mediaAudioConsumerGain 	  		= NgnConfigDefaults.mediaAudioConsumerGain;
    public static final String securitySrtpMode 				= NgnConfigDefaults.securitySrtpMode;
    public static final String securityTlsCaFileName   	    = NgnConfigDefaults.securityTlsCaFileName;
    public static final String securityIpsecCaFileName  	    = NgnConfigDefaults.securityIpsecCaFileName;
    public static final boolean xcapEnabled              		= NgnConfigDefaults.xcapEnabled;
    public static final String rcsConfFact               		= NgnConfigDefaults.rcsConfFact;
    public static final boolean rcsUseMwi               	    = NgnConfigDefaults.rcsUseMwi;
    public static final boolean rcsUsePresence               	= NgnConfigDefaults.rcsUsePresence;
    public static final String rcsSmsc               			= NgnConfigDefaults.rcsSmsc;
    public static final int notificationTotalEvents        	= NgnConfigDefaults.notificationTotalEvents;
    public static final String notificationDisplayName    	    = NgnConfigDefaults.notificationDisplayName;
    public static final long notificationTimeStamp    	    	= NgnConfigDefaults.notificationTimeStamp;
    public static final String notificationNumber    	    	= NgnConfigDefaults.notificationNumber;
    public static final String notificationSnippet    	    	= NgnConfigDefaults.notificationSnippet;
    public static final boolean notificationMultipleContact    = NgnConfigDefaults.notificationMultipleContact;
    public static final boolean notificationSettingState    	 = NgnConfigDefaults.notificationSettingState;
    public static final String notificationSettingsRingtone    = NgnConfigDefaults.notificationSettingsRingtone;
    public static final boolean notificationPlaytoneVibrateSmsMms    = NgnConfigDefaults.notificationPlaytoneVibrateSmsMms;
    public static final int settingsSortList    		    = NgnConfigDefaults.settingsSortList;
    public static final int settingsViewContactNameAs    	= NgnConfigDefaults.settingsViewContactNameAs;
    public static final int notificationSettingsVibrate    	= NgnConfigDefaults.notificationSettingsVibrate;
    public static final boolean mmsAutoRetrieveSettingState  = NgnConfigDefaults.mmsAutoRetrieveSettingState;
    public static final boolean mmsRoamingAutoRetrieveSettingState   = NgnConfigDefaults.mmsRoamingAutoRetrieveSettingState;
    public static final boolean groupMessagingEnabled    = NgnConfigDefaults.groupMessagingEnabled;
    public static final int hoSensitivityLevel        = NgnConfigDefaults.hoSensitivityLevel;
    public static final boolean hoRoamingPref            = NgnConfigDefaults.hoRoamingPref;
    public static final boolean hoAutoPref            = NgnConfigDefaults.hoAutoPref;
    public static final int hoRoamingAuthVal           = NgnConfigDefaults.hoRoamingAuthVal;
    public static final String prefSelectedWallpaper	= NgnConfigDefaults.prefSelectedWallpaper ;
    public static final boolean locationInfoAuth			= NgnConfigDefaults.locationInfoAuth;
    public static final String discoverMsisdn          = NgnConfigDefaults.discoverMsisdn;
    public static final String discoveryUrl            = NgnConfigDefaults.discoveryUrl;
    public static final String discoverPassword            = NgnConfigDefaults.discoverPassword;
    public static final String activationImsi            = NgnConfigDefaults.activationImsi;
    public static final String activationSecondaryImsi            = NgnConfigDefaults.activationSecondaryImsi;
    public static final String imsAuthType                = NgnConfigDefaults.imsAuthType ;
    public static final long ttlTimer                     = NgnConfigDefaults.ttlTimer ;
    public static final String activationVersion              = NgnConfigDefaults.activationVersion;
    public static final String activationToken              = NgnConfigDefaults.activationToken ;
    public static final boolean registerOverCellular              = NgnConfigDefaults.registerOverCellular;
    public static final boolean videoEcallEnabled               = NgnConfigDefaults.videoEcallEnabled;
    public static final int logLevelSettings                 = NgnConfigDefaults.logLevelSettings;
    public static final int callWaitingTime                = NgnConfigDefaults.callWaitingTime;
    public static final boolean chatServiceEngmenuPrefs                  = NgnConfigDefaults.chatServiceEngmenuPrefs;
    public static final boolean groupChatServiceEngmenuPrefs 			 = NgnConfigDefaults.groupChatServiceEngmenuPrefs;
    public static final boolean chatServiceSettingsPrefs                 = NgnConfigDefaults.chatServiceSettingsPrefs;
    public static final boolean groupChatServiceSettingsPrefs                 = NgnConfigDefaults.groupChatServiceSettingsPrefs;
    public static final boolean wifiSmsEngmenuPrefs                      = NgnConfigDefaults.wifiSmsEngmenuPrefs;
    public static final boolean wifiSmsSettingsPrefs                     = NgnConfigDefaults.wifiSmsSettingsPrefs;
    public static final boolean smsOverDc			= NgnConfigDefaults.smsOverDc;
    public static final boolean voiceOverDc      =NgnConfigDefaults.voiceOverDc;
    public static final boolean voiceOverDcRoaming      =NgnConfigDefaults.voiceOverDcRoaming;
    public static final boolean deactivateScVolteCoexists      =NgnConfigDefaults.deactivateScVolteCoexists;

    /**
     * Rove-in and rove-out thresholds are kept as separate values. Changing one does not affect
     * the other.
     */
    public static final int thresholdRoveinConfigSettings 	= NgnConfigDefaults.thresholdRoveinConfigSettings ;
    public static final int thresholdRoveoutConfigSettings 	= NgnConfigDefaults.thresholdRoveoutConfigSettings;
    public static final int thresholdRoveinCellularEngmenu		= NgnConfigDefaults.thresholdRoveinCellularEngmenu ;

    /**
     * Engineering-menu, config and settings flags are separate fields for the same service. Each
     * one is taken from its own default.
     */
    public static final boolean elloCallingEngmenuPrefs	= NgnConfigDefaults.elloCallingEngmenuPrefs;
    public static final boolean elloCallingConfigPrefs	= NgnConfigDefaults.elloCallingConfigPrefs;
    public static final boolean elloCallingSettingsPrefs = NgnConfigDefaults.elloCallingSettingsPrefs ;
    public static final boolean elloCallingWifiEngmenuPrefs	= NgnConfigDefaults.elloCallingWifiEngmenuPrefs;
    public static final boolean elloCallingLteEngmenuPrefs	= NgnConfigDefaults.elloCallingLteEngmenuPrefs;
    public static final boolean elloCallingHspaEngmenuPrefs	= NgnConfigDefaults.elloCallingHspaEngmenuPrefs;
    public static final boolean elloCalling3gEngmenuPrefs	= NgnConfigDefaults.elloCalling3gEngmenuPrefs;

    /**
     * The wifi calling flags mirror the ello calling group above, with separate defaults per radio
     * type and per source.
     */
    public static final boolean wifiCallingEngmenuPrefs     	= NgnConfigDefaults.wifiCallingEngmenuPrefs;
    public static final boolean wifiCallingConfigPrefs     		= NgnConfigDefaults.wifiCallingConfigPrefs;
    public static final boolean wifiCallingSettingsPrefs 		= NgnConfigDefaults.wifiCallingSettingsPrefs;
    public static final boolean wifiCallingWifiEngmenuPref     	= NgnConfigDefaults.wifiCallingWifiEngmenuPref;
    public static final boolean wifiCallingLteEngmenuPrefs     	= NgnConfigDefaults.wifiCallingLteEngmenuPrefs;
    public static final boolean wifiCallingHspaEngmenuPref     	= NgnConfigDefaults.wifiCallingHspaEngmenuPref;
    public static final boolean wifiCalling3gEngmenuPrefs     	= NgnConfigDefaults.wifiCalling3gEngmenuPrefs;
    public static final boolean wifiCallingLteConfigPrefs     	= NgnConfigDefaults.wifiCallingLteConfigPrefs;
    public static final boolean wifiCallingHspaConfigPrefs     	= NgnConfigDefaults.wifiCallingHspaConfigPrefs;
    public static final boolean wifiCalling3gConfigPrefs     		= NgnConfigDefaults.wifiCalling3gConfigPrefs;
    public static final String wifiCallingConferenceFactUri     = NgnConfigDefaults.wifiCallingConferenceFactUri;
    public static final int imsConferenceMaxUsers             	= NgnConfigDefaults.imsConferenceMaxUsers;

    public static final String elloAppVersionName 		   = NgnConfigDefaults.elloAppVersionName;
    public static final boolean serviceDiscoveryEngmenuPrefs	= NgnConfigDefaults.serviceDiscoveryEngmenuPrefs;
    public static final boolean discoveryAuthConfirmation	= NgnConfigDefaults.discoveryAuthConfirmation;
    public static final boolean userConfDefaultSmsSettingPrefs	= NgnConfigDefaults.userConfDefaultSmsSettingPrefs;
    public static final String  smsScUriConfigPrefs     	= NgnConfigDefaults.smsScUriConfigPrefs;
    public static final int rpAckTimerConfigPrefs     	= NgnConfigDefaults.rpAckTimerConfigPrefs;
    public static final String  elloCallingService		   = NgnConfigDefaults.elloCallingService;
    public static final String  wifiCallingService		   = NgnConfigDefaults.wifiCallingService;
    public static final int smsSegmentSize = NgnConfigDefaults.smsSegmentSize;
    public static final String mmscUrlConfigSettings = NgnConfigDefaults.mmscUrlConfigSettings ;
    public static final String mmsProxyConfigSettings = NgnConfigDefaults.mmsProxyConfigSettings ;
    public static final int mmsPortConfigSettings = NgnConfigDefaults.mmsPortConfigSettings;


    /**
     * The fields from here on are mostly not final. They start at the NgnConfigDefaults value and
     * may be overwritten at runtime, and every reader in the process sees the current value.
     */
    public static String roveoutSmsAddress 				= NgnConfigDefaults.roveoutSmsAddress ;
    public static String sbcCertPath 					= NgnConfigDefaults.sbcCertPath ;
    public static String segwCertPath 					= NgnConfigDefaults.segwCertPath;
    public static String ikeEncryptionAlgorithm 		= NgnConfigDefaults.ikeEncryptionAlgorithm ;
    public static String ikeIntegrityAlgorithm 		= NgnConfigDefaults.ikeIntegrityAlgorithm;
    public static String  ikePseudorandomFunction 	= NgnConfigDefaults.ikePseudorandomFunction;
    public static int ikeDiffieHellmanGroup 			= NgnConfigDefaults.ikeDiffieHellmanGroup;
    public static String  espEncryptionAlgorithm 		= NgnConfigDefaults.espEncryptionAlgorithm ;
    public static String espIntegrityAlgorithm 		= NgnConfigDefaults.espIntegrityAlgorithm;
    public static boolean  useSecurityHeaders 		= NgnConfigDefaults.useSecurityHeaders;
    public static int ikeLifeTime 						= NgnConfigDefaults.ikeLifeTime ;
    public static int espLifeTime 						= NgnConfigDefaults.espLifeTime;
    public static int eapMethod 						= NgnConfigDefaults.eapMethod ;
    public static int sipSignallingDscp              = NgnConfigDefaults.sipSignallingDscp;
    public static int rtpMediaDscp             		= NgnConfigDefaults.rtpMediaDscp;
    public static int versionCode 						= NgnConfigDefaults.versionCode ;
    /**
     * Key name for the remoteTestInProgress value on the next line.
     */
    public static String  remoteTestInProgressKey = "RemoteTestInProgress" ;
    public static boolean remoteTestInProgress = NgnConfigDefaults.remoteTestInProgress ;

    /**
     * Boxed Boolean, so it can hold null. Unboxing it into a boolean while it is null throws
     * NullPointerException.
     */
    public static Boolean flagVersionValidity			= NgnConfigDefaults.flagVersionValidity ;
    /**
     * Final, unlike the surrounding gain and upload fields, so it always equals the default.
     */
    public static final boolean  dscpValue 			= NgnConfigDefaults.dscpValue;
    public static final String  audioMode     			= NgnConfigDefaults.audioMode;
    /**
     * Uplink and downlink gains are separate mutable values. Changing one does not affect the
     * other.
     */
    public static int  ulAudioGain    					= NgnConfigDefaults.ulAudioGain;
    public static int dlAudioGain    					= NgnConfigDefaults.dlAudioGain;
    public static final boolean configPullAccessError 	= NgnConfigDefaults.configPullAccessError;
    /**
     * One flag per upload target. Each starts at its own default and can be set independently.
     */
    public static boolean uploadedDeviceInfoBif			= NgnConfigDefaults.uploadedDeviceInfoBif;
    public static boolean uploadedDeviceInfoMsdb		    	= NgnConfigDefaults.uploadedDeviceInfoMsdb;
    public static boolean uploadedDeviceInfoRm		   	= NgnConfigDefaults.uploadedDeviceInfoRm;
    public static boolean uploadedDeviceInfoDsoc		    = NgnConfigDefaults.uploadedDeviceInfoDsoc;
    public static boolean uploadedDeviceInfoNs		    	= NgnConfigDefaults.uploadedDeviceInfoNs;
    /**
     * Starts from a literal false rather than from NgnConfigDefaults.
     */
    public static boolean disabledFlag 					= false;
    public static final boolean mmsAuth					= NgnConfigDefaults.mmsAuth;
    public static final String wifiMmsUrl					= NgnConfigDefaults.wifiMmsUrl;
    public static final String wifiMmsProxy				= NgnConfigDefaults.wifiMmsProxy;
    public static final String wifiMmsProto				= NgnConfigDefaults.wifiMmsProto;
    public static final int wifiMmsPort					= NgnConfigDefaults.wifiMmsPort;
    public static final String wifiMmsUsername		    = NgnConfigDefaults.wifiMmsUsername;
    public static final String wifiMmsPassword		    = NgnConfigDefaults.wifiMmsPassword;

}
