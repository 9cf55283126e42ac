/*
 * Holds, as public static fields, configuration key names and starting values that other classes
 * read directly. Apart from a few literals and one value from ScConfig, each value is copied from
 * a ConfigDefaults field when the class is initialized. Java runs these initializers top to
 * bottom, so a field can only build on fields above it, as configEntrySuffix does on configPrefix.
 * Final fields stay fixed after that. The non-final ones act as process-wide shared state that any
 * class may assign, with no locking in this class.
 */
package com.selnevan.ello.ngn.util;

import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.configuration.keys.ConfigDefaults;
import com.selnevan.ello.ngn.AppContext;

/**
 * Ngn configuration keys container file .
 */
public class NgnConfigKeys {

    /**
     * Read once from AppContext.getPackageName() during class initialization. It is not final, yet
     * assigning it later changes nothing derived from it, because configEntrySuffix and the two
     * keys below have already copied the text. A throw from that call makes initialization of this
     * class fail.
     */
    private static String configPrefix 	= AppContext.getPackageName() ;
    /**
     * Must stay below configPrefix: if it were moved above, the concatenation would see
     * configPrefix still null and produce text starting with null. With a package name of a.b, the
     * value is a.b.ngn.utils.NgnConfigurationEntry, which then ends each key built from it.
     */
    private static final String configEntrySuffix =  configPrefix + ".ngn.utils.NgnConfigurationEntry" ;

    /**
     * Puts a fixed name in front of configEntrySuffix, so with the package a.b this key reads
     * GENERAL_AUTOSTART_VIDEO.a.b.ngn.utils.NgnConfigurationEntry; the exact text depends on the
     * package name at load time.
     */
    public static final String autostartVideoKey		= "GENERAL_AUTOSTART_VIDEO." + configEntrySuffix ;
    /**
     * Built the same way, so it shares the suffix with the key above and differs only in its
     * leading name.
     */
    public static final String kinetoKey 				= "KINETO." + configEntrySuffix ;

    /**
     * A plain literal and, unlike the two keys above, not final. The same holds for the other key
     * names down to absoluteTimeVersionValKey, so the text a field holds when a caller reads it is
     * the key that caller uses.
     */
    public static String flagTokenExpiredKey 			= "FLAG_TOKENEXPIRED" ;
    /**
     * This is a default value copied from ConfigDefaults, not a key name, although it sits
     * among the key names.
     */
    public static long activationTokenValidityTimer  	= ConfigDefaults.activationTokenValidityTimer ;
    /**
     * Holds only key text. The mutable versionCode field further down starts from
     * ConfigDefaults.versionCode, and nothing here links that value to this key.
     */
    public static String  versionCodeKey 				= "VERSION_CODE" ;
    /**
     * Nothing in this class ties this key text to the roveoutSmsAddress value field further down,
     * which takes its start from ConfigDefaults.
     */
    public static String roveoutSmsAddressKey 			= "configAcs_ROVEOUT_SMS_ADDRESS";
    /**
     * Holds only key text. ConfigDefaults.flagVersionValidity is copied twice further down: into
     * the mutable boxed flagVersionValidity and into the final primitive
     * DEFAULT_VERSION_VALIDITY_FLAG.
     */
    public static String flagVersionValidityKey 		= "FLAG_VERSION_VALIDITY" ;
    public static String  absoluteTimeVersionValKey		= "ABSOLUTETIME_VERSIONVAL";
    /**
     * From here on, each field copies its ConfigDefaults counterpart once, when this class is
     * initialized. For the final fields, a later change to the ConfigDefaults field does not
     * show up here.
     */
    public static final boolean hasUserRespondedForDefaultMessagingAppPrefs		 = ConfigDefaults.hasUserRespondedForDefaultMessagingAppPrefs;
    /**
     * Reading ConfigDefaults here triggers its initialization if it has not run yet, so any
     * failure there also stops this class from loading.
     */
    public static final boolean launchedFromWfcForPromoScreen		 = ConfigDefaults.launchedFromWfcForPromoScreen;
	public static final boolean generalFullScreenVideo			 		=ConfigDefaults.generalFullScreenVideo;
	/**
	 * String fields take the reference ConfigDefaults holds at that moment. Java strings are
	 * immutable, so this text cannot change afterwards, even if ConfigDefaults later points its
	 * own field at another string.
	 */
	public static final String  generalEnumDomain						=ConfigDefaults.generalEnumDomain ;
    public static final boolean generalAec 								= ConfigDefaults.generalAec;
    public static final boolean generalUseEchoTailAdaptive 				= ConfigDefaults.generalUseEchoTailAdaptive;
    public static final boolean generalVad 								= ConfigDefaults.generalVad;
    public static final boolean generalVadAlt							= ConfigDefaults.generalVadAlt;
    /**
     * Numbers are copied as plain int, long or float with no conversion or range check here, so
     * they keep whatever units and range ConfigDefaults gives them.
     */
    public static final int generalEchoTail            					= ConfigDefaults.generalEchoTail;
    public static final boolean generalApplicationInitDone 				= ConfigDefaults.generalApplicationInitDone;
    public static final boolean generalEventUpdated  				= ConfigDefaults.generalEventUpdated;
    /**
     * elloAppVersionName further down is copied separately, so this number and that name agree
     * only as far as the two ConfigDefaults fields do.
     */
    public static final int elloAppVersion                 			= ConfigDefaults.elloAppVersion;
    public static final String discoverAddedContacts        		= ConfigDefaults.discoverAddedContacts ;
    public static final String discoverDeletedContacts        		= ConfigDefaults.discoverDeletedContacts;
    public static final String identityImpu                 		= ConfigDefaults.identityImpu ;
    public static final String  identityImpi                 		= ConfigDefaults.identityImpi;
    public static final int registrationExpire                		= ConfigDefaults.registrationExpire;
    public static final String networkRealm                			= ConfigDefaults.networkRealm ;
    public static final String networkPcscfHost              		= ConfigDefaults.networkPcscfHost ;
    /**
     * Port values such as this one and networkTlsPort are plain ints, and nothing here keeps them
     * within 0 to 65535.
     */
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
    /**
     * This and the next three timer values carry no unit in their type; readers must apply the
     * unit ConfigDefaults uses for them.
     */
    public static final int networkHysteresisTimer             = ConfigDefaults.networkHysteresisTimer;
    public static final int networkSocTimer             		= ConfigDefaults.networkSocTimer;
    public static final int networkPingTimer             		= ConfigDefaults.networkPingTimer;
    public static final int networkPongTimer             		= ConfigDefaults.networkPongTimer;
    /**
     * Held as a long, like activationTokenValidityTimer above and unlike the int timers just
     * before it, so storing it in an int needs a narrowing cast that can drop high bits.
     */
    public static final long activationVersionValidityTimer   = ConfigDefaults.activationVersionValidityTimer;
    public static final String activationExpiry 					= ConfigDefaults.activationExpiry;
    public static final String engmenuCallStnNumber           = ConfigDefaults.engmenuCallStnNumber;
    public static final long callDuration              =  ConfigDefaults.callDuration;
    public static final String callStnRemoteNumber     = ConfigDefaults.callStnRemoteNumber;
    public static final int handoutStatus  			   = ConfigDefaults.handoutStatus;
    public static final int thresholdHandoutWifiRssi   = ConfigDefaults.thresholdHandoutWifiRssi;
    /**
     * The only float field in this class, so comparisons against it run in float precision unless
     * a reader widens it first.
     */
    public static final float handoutJitterThreshold   = ConfigDefaults.handoutJitterThreshold;
    public static final int handoutPacketLossThreshold = ConfigDefaults.handoutPacketLossThreshold;
    public static final int handoutNumOfSamples        = ConfigDefaults.handoutNumOfSamples;
    /**
     * The one non-final field between hasUserRespondedForDefaultMessagingAppPrefs and
     * mmsPortConfigSettings. It is therefore the only value in that block that other classes can
     * reassign at runtime, and every reader then sees the new value.
     */
    public static boolean callDirection = ConfigDefaults.callDirection;
    public static final int paniValidityTimer 	   = ConfigDefaults.paniValidityTimer;
    public static final int activationMaxGroupRecipients     = ConfigDefaults.activationMaxGroupRecipients;
    /**
     * This and the next two routing values are separate int copies; nothing here keeps them equal
     * or limits them to a set of codes.
     */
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
    /**
     * Goes back to ConfigDefaults after the ScConfig value above. Unlike ulAudioGain and
     * dlAudioGain further down, this gain is final and cannot be reassigned.
     */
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
    /**
     * A long, unlike the other notification fields around it, which are String, int or boolean.
     */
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
    /**
     * Copies the same ConfigDefaults.activationTokenValidityTimer as activationTokenValidityTimer
     * near the top. The two start equal, but that field is not final. After a runtime assignment
     * to it this final copy keeps the load-time value; for example, if the top field is set to 0,
     * ttlTimer still holds the default.
     */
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
     * Three threshold ints, each copied on its own; none is derived from another, so the defaults
     * can differ freely.
     */
    public static final int thresholdRoveinConfigSettings 	= ConfigDefaults.thresholdRoveinConfigSettings ;
    public static final int thresholdRoveoutConfigSettings 	= ConfigDefaults.thresholdRoveoutConfigSettings;
    public static final int thresholdRoveinCellularEngmenu		= ConfigDefaults.thresholdRoveinCellularEngmenu ;

    /**
     * The seven booleans in this group and the ten in the next one are each copied on their own;
     * nothing here ties a general setting to its per-network counterparts.
     */
    public static final boolean elloCallingEngmenuPrefs	= ConfigDefaults.elloCallingEngmenuPrefs;
    public static final boolean elloCallingConfigPrefs	= ConfigDefaults.elloCallingConfigPrefs;
    public static final boolean elloCallingSettingsPrefs = ConfigDefaults.elloCallingSettingsPrefs ;
    public static final boolean elloCallingWifiEngmenuPrefs	= ConfigDefaults.elloCallingWifiEngmenuPrefs;
    public static final boolean elloCallingLteEngmenuPrefs	= ConfigDefaults.elloCallingLteEngmenuPrefs;
    public static final boolean elloCallingHspaEngmenuPrefs	= ConfigDefaults.elloCallingHspaEngmenuPrefs;
    public static final boolean elloCalling3gEngmenuPrefs	= ConfigDefaults.elloCalling3gEngmenuPrefs;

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
    /**
     * An int count copied as given, so a zero or negative default passes through unchanged.
     */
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
    /**
     * These three MMS settings come from ConfigDefaults; the wifiMms fields further down are a
     * separate set with their own sources.
     */
    public static final String mmscUrlConfigSettings = ConfigDefaults.mmscUrlConfigSettings ;
    public static final String mmsProxyConfigSettings = ConfigDefaults.mmsProxyConfigSettings ;
    public static final int mmsPortConfigSettings = ConfigDefaults.mmsPortConfigSettings;


    /**
     * The fields from here on are mostly not final. They start at the ConfigDefaults value and
     * may be overwritten at runtime, and every reader in the process sees the current value.
     */
    public static String roveoutSmsAddress 				= ConfigDefaults.roveoutSmsAddress ;
    /**
     * Starting values for two certificate paths. The literal file names SBCCert and SeGWCert at
     * the bottom are separate constants, so reassigning a path here leaves those names as they
     * are.
     */
    public static String sbcCertPath 					= ConfigDefaults.sbcCertPath ;
    public static String segwCertPath 					= ConfigDefaults.segwCertPath;
    /**
     * These IKE and ESP algorithm names, the group number and the lifetimes are each mutable on
     * their own; this class does not keep them consistent with one another when one is reassigned.
     */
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
    /**
     * Two mutable int DSCP values; nothing here limits them to the 0 to 63 range a DSCP field can
     * hold.
     */
    public static int sipSignallingDscp              = ConfigDefaults.sipSignallingDscp;
    public static int rtpMediaDscp             		= ConfigDefaults.rtpMediaDscp;
    public static int versionCode 						= ConfigDefaults.versionCode ;
    /**
     * Key and value are kept in separate fields: this literal names the key, and
     * remoteTestInProgress on the next line holds the starting value. Both are mutable.
     */
    public static String  remoteTestInProgressKey = "RemoteTestInProgress" ;
    public static boolean remoteTestInProgress = ConfigDefaults.remoteTestInProgress ;

    /**
     * A boxed Boolean rather than a primitive, so it can be set to null; a reader that unboxes it,
     * as an if condition does, then throws NullPointerException. DEFAULT_VERSION_VALIDITY_FLAG
     * below is a primitive copy of the same default.
     */
    public static Boolean flagVersionValidity			= ConfigDefaults.flagVersionValidity ;
    /**
     * Final even though it sits among mutable fields; only each field's own modifier decides, not
     * where it stands in the class.
     */
    public static final boolean  dscpValue 			= ConfigDefaults.dscpValue;
    public static final String  audioMode     			= ConfigDefaults.audioMode;
    public static int  ulAudioGain    					= ConfigDefaults.ulAudioGain;
    public static int dlAudioGain    					= ConfigDefaults.dlAudioGain;
    public static final boolean configPullAccessError 	= ConfigDefaults.configPullAccessError;
    /**
     * Five mutable flags, each starting from its own ConfigDefaults field. Assigning one leaves
     * the others unchanged, and nothing here orders writes from different threads.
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
    /**
     * From here to wifiMmsPassword the fields are final again, so these MMS values are fixed at
     * load time.
     */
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
    public static final boolean DEFAULT_GENERAL_NR = true;
    /**
     * Also a literal rather than a ConfigDefaults copy.
     */
    public static final String DEFAULT_IP_VERSION = "ipv4";
    /**
     * A primitive copy of the default that also starts the boxed flagVersionValidity above; this
     * copy can neither be reassigned nor become null.
     */
    public static final boolean DEFAULT_VERSION_VALIDITY_FLAG = ConfigDefaults.flagVersionValidity;
    public static final boolean DEFAULT_WIFI_SMS_CONFIG = ConfigDefaults.wifiSmsConfigPrefs;
    /**
     * Holds key text, while ipsecIdi further up holds a starting value copied from ConfigDefaults;
     * nothing here links the two despite the similar names.
     */
    public static final String IPSEC_IDI_KEY = "IPSec_IDi";
    public static final long defaultActivationDate = ConfigDefaults.activationDate;
    public static final int defaultIdleDpd = ConfigDefaults.idleDpd;
    /**
     * A literal 0, unlike mediaCodecsBitmap above, which reads ScConfig.getMediaCodecsBitmap2() at
     * load; the two differ whenever that call returns anything other than 0.
     */
    public static final int defaultMediaCodecs = 0;
    public static final String defaultSbcCertFileName = "SBCCert";
    public static final String defaultSegwCertFileName = "SeGWCert";
    /**
     * A literal 0, not taken from ConfigDefaults.
     */
    public static final int incompleteActivationVersion = 0;
    /**
     * Copies a key name, ConfigDefaults.identityDisplayNameKey, rather than a setting value.
     */
    public static final String userNameKey = ConfigDefaults.identityDisplayNameKey;
}
