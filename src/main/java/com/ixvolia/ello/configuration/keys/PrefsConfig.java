/*
 * Reads app configuration by mapping each setting to a fixed SharedPreferences key and returning
 * the stored value, or the matching ConfigDefaults field when the key is absent. The nested static
 * classes only group the getters by area for callers, for example
 * PrefsConfig.Security.Ipsec.IpsecIke.getIkeLifeTime(). Every getter reads the shared protected
 * static preferences field, except three that go through the abstract readString of the static
 * instance field. None of these fields is assigned here, so preferences, and instance for the
 * readString getters, must be set before the first call. The getters only read, so they can be
 * called in any order.
 */
package com.ixvolia.ello.configuration.keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.Set;

/**
 * Static accessors for configuration values kept in shared preferences,
 * each falling back to its built-in default from {@link ConfigDefaults}.
 */
public abstract class PrefsConfig {
	/**
	 * Protected because the class is abstract: only a subclass can be created, and it must supply
	 * readString, which the static instance field relies on.
	 */
	protected PrefsConfig() {
	
	}

	/**
	 * General app switches and limits; each getter is one lookup, so a value can change between
	 * two calls if the preferences are rewritten in between.
	 */
	public static class AppSettings {
	
		/**
		 * Returns the stored string under this key, otherwise ConfigDefaults.activationExpiry; the
		 * value is returned as stored, with no parsing or range check.
		 */
		public static String getActivationExpiry() {
			return preferences.getString("configAcs_ACTIVATION_EXPIRY",
				ConfigDefaults.activationExpiry );
		}
	
		/**
		 * Read with getInt, so the key must hold an int; SharedPreferences throws
		 * ClassCastException if the same key was written with another type.
		 */
		public static int getElloAppVersion() {
			return preferences.getInt("ELLO_APP_VERSION",
				ConfigDefaults.elloAppVersion );
		}
	
		/**
		 * The key string, not the method name, is what links this reader to the writer: renaming
		 * either side makes this getter fall back to the default for every existing install.
		 */
		public static boolean isWifiSettingInfoBanner() {
			return preferences.getBoolean("config_isEnabledWifiSettingInfoBanner",
				ConfigDefaults.wifiSettingInfoBannerEnabled );
		}
	
		public static boolean isVodcControlMenu() {
			return preferences.getBoolean("config_isEnabledVoDCControlMenu",
				ConfigDefaults.vodcControlMenuEnabled );
		}
	
		public static boolean isWifiCallingNetworkSupported() {
			return preferences.getBoolean("config_isWiFiCallingNetworkSupported",
				ConfigDefaults.wifiCallingNetworkSupported );
		}
	
		public static boolean isMessagingSupported() {
			return preferences.getBoolean("config_isMessagingSupported",
				ConfigDefaults.messagingSupported );
		}
	
		/**
		 * Example: with 5 stored under "config_MAX_DNS_ENTRIES" this returns 5 whatever the
		 * default is; with nothing stored it returns ConfigDefaults.maxDnsEntries. No bounds are
		 * applied, so zero or negative stored values pass through.
		 */
		public static int getMaxDnsEntries() {
			return preferences.getInt("config_MAX_DNS_ENTRIES",
				ConfigDefaults.maxDnsEntries );
		}
	
		public static int getMaxAuthenticationFailure() {
			return preferences.getInt("config_MAX_AUTHENTICATION_FAILURE",
				ConfigDefaults.maxAuthenticationFailure );
		}
	
		public static int getMaxTimerSipReconfig() {
			return preferences.getInt("config_MAX_TIMER_SIP_RECONFIG",
				ConfigDefaults.maxTimerSipReconfig );
		}
	
		public static int getMaxSipFailureReconfig() {
			return preferences.getInt("config_MAX_SIP_FAILURE_RECONFIG",
				ConfigDefaults.maxSipFailureReconfig );
		}
	
		/**
		 * Groups the settings for native client detection; it is nested inside AppSettings only
		 * for naming and shares the same preferences source.
		 */
		public static class NativeClientDetection {
		
			public static boolean isNativeClientDetection() {
				return preferences.getBoolean("config_networkAssistedNativeClientDetection",
					ConfigDefaults.networkAssistedNativeClientDetection );
			}
		
			/**
			 * Returns a Set of strings from getStringSet; when the key is absent the
			 * ConfigDefaults set itself is returned, so callers see that shared default object.
			 */
			public static Set<String> getSgwPgwIpv6Ranges() {
				return preferences.getStringSet("config_sgw_pgw_ipv6_address_ranges",
					ConfigDefaults.sgwPgwIpv6AddressRanges );
			}
		
			public static Set<String> getSgwPgwIpv4Ranges() {
				return preferences.getStringSet("config_sgw_pgw_ipv4_addresses_ranges",
					ConfigDefaults.sgwPgwIpv4AddressRanges );
			}
		
			public static boolean isSip403NativeClientDetection() {
				return preferences.getBoolean("config_sip403NativeClientDetection",
					ConfigDefaults.sip403NativeClientDetection );
			}
		
			/**
			 * The phrase is returned as stored; any comparison against it happens in the caller.
			 */
			public static String getSip403Phrase() {
				return preferences.getString("config_sip403NativeClientDetectionPhrase",
					ConfigDefaults.sip403NativeClientDetectionPhrase );
			}

		}
	}

	/**
	 * Activation settings, plus three nested groups for the token, version and policy values.
	 */
	public static class Activation {
		
		/**
		 * Both this preferred mode and getCurrentActivationMode read separate keys, so the two can
		 * differ.
		 */
		public static String getPreferredActivationMode() {
			return preferences.getString("PREFERRED_ACTIVATION_MODE",
						ConfigDefaults.preferredActivationMode);
		}
		
		public static String getStage1CompleteUrl() {
			return preferences.getString("STAGE1_COMPLETE_URL",
					ConfigDefaults.activationStage1Url);
		}
		
		public static String getMtSmsFormat() {
			return preferences.getString("config_MT_SMS_FORMAT_ELLO",
					ConfigDefaults.mtSmsFormat);
		}
		
		/**
		 * Plain int read; the number is passed on unchanged to whoever uses it.
		 */
		public static int getDnsAcsQtype() {
			return preferences.getInt("config_dns_acs_qtype",
					ConfigDefaults.dnsAcsQtype);
		}
		
		public static int getMaxDnsAcsIpAddress() {
			return preferences.getInt("config_MAX_DNS_ACS_IPADDRESS",
					ConfigDefaults.maxDnsAcsIpAddress);
		}
		
		/**
		 * Boolean keys fall back to the ConfigDefaults flag only when the key is missing; a stored
		 * false overrides a default of true.
		 */
		public static boolean isActivationAllowedWithoutCellular() {
			return preferences.getBoolean("config_ALLOW_ACTIVATION_IF_NO_CELLULAR_SERVICE",
					ConfigDefaults.allowActivationWithoutCellularService);
		}
		
		public static boolean isShowOtpPopUp() {
			return preferences.getBoolean("config_isShowOtpPopUp",
					ConfigDefaults.showOtpPopUp);
		}
		
		public static boolean isShowTutorial() {
			return preferences.getBoolean("config_showTutorial",
				ConfigDefaults.showTutorial );
	}
	
		public static String getCarrierName() {
			return preferences.getString("config_CARRIER_NAME",
					ConfigDefaults.carrierName);
		}
		
		public static boolean isReactivateOnUpgrade() {
			return preferences.getBoolean("config_bReactivateOnUpgrade",
					ConfigDefaults.reactivateOnUpgrade);
		}
		
		/**
		 * This key is read separately from DISABLE_HOSTNAME_CHECK_4MMS in Mms.MmsConnection, so
		 * changing one leaves the other as it is.
		 */
		public static boolean isDisableHostnameCheck() {
			return preferences.getBoolean("DISABLE_HOSTNAME_CHECK",
					ConfigDefaults.disableHostnameCheck);
		}
		
		public static boolean isDisableCertCheck() {
			return preferences.getBoolean("DISABLE_CERT_CHECK",
					ConfigDefaults.disableCertCheck);
		}
		
		public static String getProvisioningMode() {
			return preferences.getString("PROVISIONING_MODE",
					ConfigDefaults.provisioningMode);
		}
		
		/**
		 * The key and the default field have different names; the default used is
		 * ConfigDefaults.alternateNumberRequired.
		 */
		public static boolean isAlternateNumberEnabled() {
			return preferences.getBoolean("IS_ALTERNATE_NUMBER_ENABLED",
					ConfigDefaults.alternateNumberRequired);
		}
		
		/**
		 * Returns the stored text; the getter does not check it against any current value.
		 */
		public static String getActivationImsi() {
    		return preferences.getString("ACTIVATION_IMSI",
    				ConfigDefaults.activationImsi );
		}
		
		public static String getActivationValidity() {
    		return preferences.getString("configAcs_ACTIVATION_VALIDITY",
    				ConfigDefaults.activationValidity );
		}
		
		public static String getOperatorId() {
    		return preferences.getString("OPERATOR_ID",
    				ConfigDefaults.operatorId );
		}
		
		public static String getPlmnCode() {
    		return preferences.getString("PLMN_CODE",
    				ConfigDefaults.plmnCode );
		}
		
		public static boolean isHideOtp() {
    		return preferences.getBoolean("IS_HIDE_OTP",
    				ConfigDefaults.hideOtp);
		}
		
		/**
		 * Reads CURRENT_ACTIVATION_MODE, distinct from PREFERRED_ACTIVATION_MODE above.
		 */
		public static String getCurrentActivationMode() {
    		return preferences.getString("CURRENT_ACTIVATION_MODE",
    				ConfigDefaults.currentActivationMode);
		}
		
		public static String getUserPartPai() {
    		return preferences.getString("USER_PART_PAI",
    				ConfigDefaults.userPartPai);
		}
		
		/**
		 * Single-getter group; the token is read with getString like the other plain values, not
		 * through readString.
		 */
		public static class ActivationToken {
		
			public static String getActivationToken() {
				return preferences.getString("configAcs_ACTIVATION_TOKEN",
					ConfigDefaults.activationToken);
			}
		
		}
		
		public static class ActivationVersion {
		
			public static String getActivationVersion() {
				return preferences.getString("configAcs_ACTIVATION_VERSION",
					ConfigDefaults.activationVersion);
			}
		
		}
		
		/**
		 * Policy values used during activation; both read keys that have no config prefix.
		 */
		public static class ActivationPolicy {
		
			public static boolean isDeactivateScVolte() {
				return preferences.getBoolean("DEACTIVATE_SC_VOLTE_COEXISTS",
					ConfigDefaults.deactivateScVolteCoexists);
			}
		
			/**
			 * Despite the method name this returns an int from getInt, not a boolean, so callers
			 * compare the number themselves.
			 */
			public static int getBlacklistedApp() {
				return preferences.getInt("IS_APP_BLACKLISTED",
					ConfigDefaults.appBlacklisted);
			}
		
		}
	}


	/**
	 * Holds one getter; the codec list comes back as a single string, and any splitting is left to
	 * callers.
	 */
	public static class Codecs {

		public static String getMediaCodecs() {
			return preferences.getString("MEDIA_CODECS",
				ConfigDefaults.carrierSpecificMediaCodecs );
		}

	}

	/**
	 * Security and IPsec settings; most are direct reads, while getEapPassword goes through
	 * readString.
	 */
	public static class Security {

		public static String getSrtpMode() {
			return preferences.getString("configAcs_SECURITY_SRTP_MODE",
				ConfigDefaults.securitySrtpMode );
		}

		public static boolean isUseAvpfInSdp() {
			return preferences.getBoolean("config_USE_AVPF_IN_SDP",
				ConfigDefaults.useAvpfInSdp );
		}

		/**
		 * Returned as the raw stored string; no format or length is checked here.
		 */
		public static String getImsAkaAmf() {
			return preferences.getString("SECURITY_IMSAKA_AMF",
				ConfigDefaults.securityImsakaAmf );
		}

		public static String getImsAkaOpid() {
			return preferences.getString("SECURITY_IMSAKA_OPID",
				ConfigDefaults.securityImsakaOpid );
		}

		/**
		 * Read straight from preferences with getString, unlike the password getters, which use
		 * readString.
		 */
		public static String getIpsecPskey() {
			return preferences.getString("IPSEC_PSKEY",
				ConfigDefaults.ipsecPskey );
		}
		public static boolean isUseSecurityHeaders() {
			return preferences.getBoolean("UseSecurityHeaders",
				ConfigDefaults.useSecurityHeaders );
		}

		public static boolean isEricSecurityHdrs() {
			return preferences.getBoolean("isEricSecurityHdrs",
				ConfigDefaults.ericSecurityHeaders );
		}

		public static boolean isVerifyTlsCerts() {
			return preferences.getBoolean("SECURITY_TLS_VERIFY_CERTS",
				ConfigDefaults.securityTlsVerifyCerts );
		}

		public static String getTlsPrivKeyPath() {
			return preferences.getString("SECURITY_TLS_PRIVKEY_FILE_PATH",
				ConfigDefaults.securityTlsPrivkeyFilePath );
		}

		public static String getTlsPubKeyPath() {
			return preferences.getString("SECURITY_TLS_PUBKEY_FILE_PATH",
				ConfigDefaults.securityTlsPubkeyFilePath );
		}

		/**
		 * Only file names and paths are returned here; no file is opened or checked for existence.
		 */
		public static class TlsFiles {

			public static String getTlsCaFileName() {
				return preferences.getString("SECURITY_TLS_CA_FILE_NAME",
					ConfigDefaults.securityTlsCaFileName );
			}

			public static String getIpsecCaFileName() {
				return preferences.getString("SECURITY_IPSEC_CA_FILE_NAME",
					ConfigDefaults.securityIpsecCaFileName );
			}

			public static String getIpsecTlsClientCaFileName() {
				return preferences.getString("SECURITY_IPSEC_TLS_CLIENT_CA_FILE_NAME",
					ConfigDefaults.securityIpsecTlsClientCaFileName );
			}

			public static String getIpsecTlsPvKeyFileName() {
				return preferences.getString("SECURITY_IPSEC_TLS_PV_KEY_FILE_NAME",
					ConfigDefaults.securityIpsecTlsPvKeyFileName );
			}
		}

		/**
		 * IPsec tunnel settings, with nested groups for IKE, ESP and EAP values.
		 */
		public static class Ipsec {

			public static String getIpsecFqdn() {
				return preferences.getString("configAcs_IPSEC_FQDN",
					ConfigDefaults.ipsecFqdn );
			}
			/**
			 * Int read with its own key, separate from Activation.getDnsAcsQtype and
			 * Network2.getDnsQtype, so each can be set on its own.
			 */
			public static int getDnsIpsecQtype() {
				return preferences.getInt("config_dns_ipsec_qtype",
					ConfigDefaults.dnsIpsecQtype );
			}
			public static String getPcscfDiscovery() {
				return preferences.getString("NETWORK_PCSCF_DISCOVERY",
					ConfigDefaults.networkPcscfDiscovery );
			}
			public static boolean isEapOnlyMode() {
				return preferences.getBoolean("config_EapOnlyMode",
					ConfigDefaults.eapOnlyMode );
			}

			public static String getIpsecIdr() {
				return preferences.getString("configAcs_IPSEC_IDr",
					ConfigDefaults.ipsecIdr );
			}

			/**
			 * Int read under "configAcs_IDLE_DPD"; the unit is whatever the consumer assumes,
			 * since nothing is converted here.
			 */
			public static int getIdleDpd() {
				return preferences.getInt("configAcs_IDLE_DPD",
					ConfigDefaults.idleDpd );
			}

			/**
			 * IKE algorithm names come back as stored strings and the group and lifetime as ints;
			 * none is validated against a supported list here.
			 */
			public static class IpsecIke {
				public static String getIkeEncryptionAlgorithm() {
					return preferences.getString("configAcs_IKEEncryptionAlgorithm",
						ConfigDefaults.ikeEncryptionAlgorithm );
				}
				public static String getIkeIntegrityAlgorithm() {
					return preferences.getString("configAcs_IKEIntegrityAlgorithm",
						ConfigDefaults.ikeIntegrityAlgorithm );
				}
				public static String getIkePseudorandomFunction() {
					return preferences.getString("configAcs_IKEPseudorandomFunction",
						ConfigDefaults.ikePseudorandomFunction );
				}
				public static int getIkeDiffieHellmanGroup() {
					return preferences.getInt("configAcs_IKEDiffieHellmanGroup",
						ConfigDefaults.ikeDiffieHellmanGroup );
				}
				/**
				 * Example: if no value is stored, the result is exactly
				 * ConfigDefaults.ikeLifeTime; a stored int replaces it unchanged.
				 */
				public static int getIkeLifeTime() {
					return preferences.getInt("configAcs_IKELifeTime",
						ConfigDefaults.ikeLifeTime );
				}
			}

			/**
			 * ESP settings kept apart from IKE; the two lifetimes use different keys and defaults.
			 */
			public static class IpsecEsp {
				public static String getEspEncryptionAlgorithm() {
					return preferences.getString("configAcs_ESPEncryptionAlgorithm",
						ConfigDefaults.espEncryptionAlgorithm );
				}
				public static String getEspIntegrityAlgorithm() {
					return preferences.getString("configAcs_ESPIntegrityAlgorithm",
						ConfigDefaults.espIntegrityAlgorithm );
				}
				public static int getEspLifeTime() {
					return preferences.getInt("configAcs_ESPLifeTime",
						ConfigDefaults.espLifeTime );
				}
			}

			/**
			 * EAP settings; getEapPassword is the only one in this group that goes through
			 * readString.
			 */
			public static class IpsecEap {
				public static String getEapMethod() {
					return preferences.getString("configAcs_EAPMethod",
						ConfigDefaults.eapMethod );
				}

				public static String getIpsecIdi() {
					return preferences.getString("configAcs_IPSEC_IDi",
						ConfigDefaults.ipsecIdi );
				}

				/**
				 * Goes through the static instance, so a PrefsConfig subclass must have been
				 * stored in instance first, or this call throws NullPointerException; the result
				 * is whatever that subclass's readString returns for the key and default.
				 */
				public static String getEapPassword() {
					return instance.readString("configAcs_EAPPwd",
						ConfigDefaults.eapp );
				}
				public static boolean isRemoveEapIdPrefix() {
					return preferences.getBoolean("config_remove_Eap_Id_Prefix",
						ConfigDefaults.removeEapIdPrefix );
				}
			}

		}

	}

	/**
	 * Handover settings, split into status thresholds and cellular preference flags.
	 */
	public static class Handover {

		public static class HandoverStatus {

			public static int getHandoutStatus() {
				return preferences.getInt("configAcs_HANDOUT_STATUS",
					ConfigDefaults.handoutStatus );
			}

			public static int getHandoutPacketLossThreshold() {
				return preferences.getInt("configAcs_HANDOUT_PACKET_LOSS_THRESHOLD",
					ConfigDefaults.handoutPacketLossThreshold );
			}

			/**
			 * The only float getter; the key must have been written with putFloat, since a value
			 * stored as int or string makes getFloat throw ClassCastException.
			 */
			public static float getHandoutJitterThreshold() {
				return preferences.getFloat("configAcs_HANDOUT_JITTER_THRESHOLD",
					ConfigDefaults.handoutJitterThreshold );
			}

			public static String getSti() {
				return preferences.getString("configAcs_STI",
					ConfigDefaults.sti );
			}

			/**
			 * Returned as a plain int; the meaning of each number is decided by the consumer.
			 */
			public static int getSupportedHoType() {
				return preferences.getInt("SUPPORTED_HO_TYPE",
					ConfigDefaults.supportedHoType );
			}

			public static int getAlarmTimerHo() {
				return preferences.getInt("config_ALARM_TIMER_HO",
					ConfigDefaults.alarmTimerHo );
			}
		}

		/**
		 * Two independent flags read from separate keys; neither getter consults the other.
		 */
		public static class CellularPreference {
	
			public static boolean isCellularPreferredControl() {
				return preferences.getBoolean("config_CELLULAR_PREFERRED_CONTROL",
						ConfigDefaults.cellularPreferredControl);
			}
	
			public static boolean isCellularPreferredRoaming() {
				return preferences.getBoolean("config_CELLULAR_PREFERRED_ROAMING",
						ConfigDefaults.cellularPreferredRoaming);
			}
		}
	}

	/**
	 * Single getter returning the video size preference as a string.
	 */
	public static class VideoQos {

		public static String getQosVideoSize() {
			return preferences.getString("QOS_PREF_VIDEO_SIZE",
				ConfigDefaults.qosPrefVideoSize );
		}
	}

	/**
	 * Network and SIP settings; the getters are independent single-key reads like the rest of the
	 * file.
	 */
	public static class Network2 {
	
	/**
	 * Host returned as stored; the port is read separately by getPcscfPort, and the two are not
	 * combined here.
	 */
	public static String getPcscfHost() {
		 return preferences.getString("configAcs_NETWORK_PCSCF_HOST",
						ConfigDefaults.networkPcscfHost);
	}
	
	/**
	 * Port as an int with no range check, so any stored int, including zero, is returned.
	 */
	public static int getPcscfPort() {
		 return preferences.getInt("configAcs_NETWORK_PCSCF_PORT",
						ConfigDefaults.networkPcscfPort);
	}
	
	public static String getTransport() {
		 return preferences.getString("configAcs_NETWORK_TRANSPORT",
						ConfigDefaults.networkTransport);
	}
	
	public static int getPcscfConnTimeout() {
		 return preferences.getInt("config_PCSCF_CONN_TIMEOUT",
						ConfigDefaults.pcscfConnTimeout);
	}
	
	/**
	 * Separate from the ACS and IPsec qtype keys, so changing one leaves the others in place.
	 */
	public static int getDnsQtype() {
		 return preferences.getInt("config_dns_qtype",
						ConfigDefaults.dnsQtype);
	}
	
	public static boolean isSonusSbc() {
		 return preferences.getBoolean("SONUS_SBC",
						ConfigDefaults.sonusSbc);
	}
	
	public static boolean isUseEarlyIms() {
		 return preferences.getBoolean("NETWORK_USE_EARLY_IMS",
						ConfigDefaults.networkUseEarlyIms);
	}
	
	public static String getResponseRouting() {
		 return preferences.getString("NETWORK_RESPONSE_ROUTING",
						ConfigDefaults.networkResponseRouting);
	}
	
	public static int getTlsPort() {
		 return preferences.getInt("configAcs_NETWORK_TLS_PORT",
						ConfigDefaults.networkTlsPort);
	}
	
	public static boolean isUseSigcomp() {
		 return preferences.getBoolean("NETWORK_USE_SIGCOMP",
						ConfigDefaults.networkUseSigcomp);
	}
	
	public static boolean isUseKeepalive() {
		 return preferences.getBoolean("NETWORK_USE_KEEPALIVE",
						ConfigDefaults.networkUseKeepalive);
	}
	
	public static boolean isUsePrecondition() {
		 return preferences.getBoolean("NETWORK_USE_PRECONDITION",
						ConfigDefaults.networkUsePrecondition);
	}
	
	public static boolean isUseSecagreeTls() {
		 return preferences.getBoolean("NETWORK_USE_SECAGREE_TLS",
						ConfigDefaults.networkUseSecagreeTls);
	}
	
	/**
	 * Boolean read; this getter does not look at the device's airplane mode itself.
	 */
	public static boolean isIgnoreAirplaneMode() {
		 return preferences.getBoolean("IGNORE_AIRPLANE_MODE",
						ConfigDefaults.ignoreAirplaneMode);
	}
	
		public static boolean isWlanIdPaniSupported() {
			return preferences.getBoolean("config_wlanIdPaniSupport",
				ConfigDefaults.wlanIdPaniSupport );
	}
	
		public static boolean isGeoLocationSupported() {
			return preferences.getBoolean("config_bGeoLocationSupported",
				ConfigDefaults.geoLocationSupported );
	}
	
		public static String getSipInstanceType() {
			return preferences.getString("config_SIP_INSTANCE_TYPE",
				ConfigDefaults.sipInstanceType );
	}
	
		public static boolean isSipInstanceAllowUuid() {
			return preferences.getBoolean("config_SIP_INSTANCE_ALLOW_UUID",
				ConfigDefaults.sipInstanceAllowUuid );
	}
	
		public static boolean isEricPropHdrSupported() {
			return preferences.getBoolean("config_isEricPropHdrSupported",
				ConfigDefaults.ericPropHdrSupported );
	}
	
		public static boolean isPaniRequiredOverMessaging() {
			return preferences.getBoolean("config_isPaniRequiredOverMessaging",
				ConfigDefaults.paniRequiredOverMessaging );
	}
	
		public static String getPlaniOsbName() {
			return preferences.getString("config_PLANI_OSB_NAME",
				ConfigDefaults.planiOsbName );
	}
	
		public static boolean isOfferAllCodecsOnReinvite() {
			return preferences.getBoolean("config_bOfferAllCodecsOnOfferlessReInvite",
				ConfigDefaults.offerAllCodecsOnReInvite );
	}
	
		public static boolean isAddCountryCodeToPani() {
			return preferences.getBoolean("config_ADD_COUNTRY_CODE_TO_PANI",
				ConfigDefaults.addCountryCodeToPani );
	}
}

	/**
	 * Identity values; getIdentity takes its key from ConfigDefaults rather than a literal string.
	 */
	public static class Identity {

		/**
		 * Both the key and the fallback come from ConfigDefaults, so changing
		 * identityDisplayNameKey moves where this value is read from.
		 */
		public static String getIdentity() {
			return preferences.getString(ConfigDefaults.identityDisplayNameKey,
					ConfigDefaults.identityDisplayName);
		}

		public static String getImpu() {
			return preferences.getString("configAcs_IDENTITY_IMPU",
				ConfigDefaults.identityImpu );
	}

		public static String getImpi() {
			return preferences.getString("configAcs_IDENTITY_IMPI",
				ConfigDefaults.identityImpi );
	}

		/**
		 * Read through instance.readString with an empty string as fallback, unlike most getters
		 * here, which fall back to a ConfigDefaults field.
		 */
		public static String getIdentityPassword() {
			return instance.readString("configAcs_IDENTITY_PASSWORD",
				"" );
	}

		public static String getNetworkRealm() {
			return preferences.getString("configAcs_NETWORK_REALM",
				ConfigDefaults.networkRealm );
		}

		public static String getCountryCode() {
			return preferences.getString("config_COUNTRYCODE",
				ConfigDefaults.countryCode);
		}

		/**
		 * Int version of the country code, stored under a different key from the string one that
		 * getCountryCode reads.
		 */
		public static int getConstantCountryCode() {
			return preferences.getInt("config_CONSTANT_COUNTRY_CODE",
				ConfigDefaults.constantCountryCode);
		}

	}

	/**
	 * DSCP settings in one nested group; the outer class holds nothing else.
	 */
	public static class Dscp {
		public static class DscpValues {
			/**
			 * Boolean read from a key named DSCP_VALUE; the two int DSCP values below are read
			 * independently of this flag.
			 */
			public static boolean isDscpEnabled() {
				return preferences.getBoolean("configAcs_DSCP_VALUE",
					ConfigDefaults.dscpValue );
			}

			public static int getSipSignallingDscp() {
				return preferences.getInt("configAcs_SIPSignallingDSCP",
					ConfigDefaults.sipSignallingDscp );
			}

			public static int getRtpMediaDscp() {
				return preferences.getInt("configAcs_RTPMediaDSCP",
					ConfigDefaults.rtpMediaDscp );
			}
		}
	}

	/**
	 * Logging settings; all are direct reads with no side effects on the logger.
	 */
	public static class Logging {

		/**
		 * Returns the stored int level; nothing maps it to a logging level here.
		 */
		public static int getLogLevel() {
			return preferences.getInt("LOG_LEVEL_SETTINGS",
					ConfigDefaults.logLevelSettings);
		}
		public static int getLogSize() {
			return preferences.getInt("LOGSIZE",
					ConfigDefaults.logSize);
		}
		public static int getMmfrLogLevel() {
			return preferences.getInt("MMFR_LOG_LEVEL_SETTINGS",
					ConfigDefaults.mmfrLogLevelSettings);
		}
		public static boolean isLogIpsecEncrKeys() {
			return preferences.getBoolean("Log_IPSec_Encr_Keys",
					ConfigDefaults.logIpsecEncrKeys);
		}
		/**
		 * Returns the stored address string; no email is sent from here.
		 */
		public static String getEmailLogAddress() {
			return preferences.getString("EMAIL_LOG_DEFAULT_ADDRESS",
					ConfigDefaults.sendLogEmailAddress);
		}
		public static String getSmartChatDbPullPath() {
			return preferences.getString("SMART_CHAT_DB_PULL_PATH",
					ConfigDefaults.smartChatDbPullPath);
	}
	}

	/**
	 * Call display and numbering settings, with nested groups for tones, remote number,
	 * engineering menu and camera.
	 */
	public static class CallDisplay {

		public static boolean isPaiDisplay() {
			return preferences.getBoolean("PAI_DISPLAY",
				ConfigDefaults.paiDisplaySupported);
		}

		public static boolean isPaiDisplayImpu() {
			return preferences.getBoolean("PAI_DISPLAY_IMPU",
					ConfigDefaults.paiDisplayImpuSupported);
		}

		/**
		 * Returns a string set with no order; callers should not depend on iteration order.
		 */
		public static Set<String> getEmergencyNumbers() {
			return preferences.getStringSet("config_emergencyNumber_list",
					ConfigDefaults.emergencyNumberList );
		}

		public static Set<String> getLocalServiceNumbers() {
			return preferences.getStringSet("config_localService_list",
					ConfigDefaults.localServiceList );
		}

		public static boolean isEmCallOverWifiSupported() {
			return preferences.getBoolean("config_bIsEMCallOverWiFiSupported",
					ConfigDefaults.emCallOverWifiSupported);
		}

		public static boolean isDeRegOnCsCallInScfMode() {
			return preferences.getBoolean("config_isDeRegOnCsCallInScfMode",
					ConfigDefaults.deRegOnCsCallInScfMode);
		}
	
			/**
			 * Nested inside CallDisplay only for naming; it reads the same preferences.
			 */
			public static class CallTones {
	
				public static boolean isBeepToneDisabled() {
					return preferences.getBoolean("config_isBeepToneDisabled",
							ConfigDefaults.beepToneDisabled );
				}
			}
	
			public static class RemoteNumber {
	
				public static String getRemoteNumber() {
					return preferences.getString("CALL_STN_REMOTENUMBER",
							ConfigDefaults.callStnRemoteNumber );
				}
			}
	
			public static class WifiEngMenu {
	
				public static boolean isWifiEngMenu() {
					return preferences.getBoolean("WIFI_CALLING_WIFI_ENGMENU_PREFS",
							ConfigDefaults.wifiCallingWifiEngmenuPref);
				}
			}

			public static class Camera2 {

				public static Set<String> getCameraResolutions() {
					return preferences.getStringSet("CAMERA_RESOLUTION",
							ConfigDefaults.cameraResolution);
				}
			}
	}

	/**
	 * Wi-Fi calling preferences; the outer class only holds the nested WifiCallingPrefs group.
	 */
	public static class WifiCalling {

			/**
			 * Keys here have no config prefix, and ask_to_enable is in lower case; the stored key
			 * must match exactly because lookups are case-sensitive.
			 */
			public static class WifiCallingPrefs {
	
		public static boolean isWifiCallingShowToggle() {
			return preferences.getBoolean("WIFI_CALLING_SHOW_TOGGLE_PREFS",
					ConfigDefaults.showWfcToggle);
	}
	
		public static boolean isWifiCallingSettings() {
			return preferences.getBoolean("WIFI_CALLING_SETTINGS_PREFS",
					ConfigDefaults.wifiCallingSettingsPrefs);
	}
	
		public static boolean isAskToEnable() {
			return preferences.getBoolean("ask_to_enable",
					ConfigDefaults.askBeforeEnablingWifiNetwork);
			}
	
			public static class HandoverAuto {
	
				public static boolean isHandoverAuto() {
					return preferences.getBoolean("HO_AUTO_PREF",
							ConfigDefaults.hoAutoPref);
				}
			}
		}
	}

	/**
	 * Messaging settings: one top-level flag plus groups for MMS limits, MMS connection and SMS
	 * support.
	 */
	public static class Mms {

			public static boolean isReminderToMoveMessagingIcons() {
	
				return preferences.getBoolean("config_showReminderToMoveMessagingAppIcons",
						ConfigDefaults.showReminderToMoveMessagingAppIcons);
			}
	
			/**
			 * The URL is returned as a string and the size limit as an int; nothing here compares
			 * a file against the limit.
			 */
			public static class MmsLimits {
	
				public static String getMmscUrl() {
					return preferences.getString("configAcs_MMSC_URL_CONFIG_SETTINGS",
							ConfigDefaults.mmscUrlConfigSettings);
				}
	
				/**
				 * Returned unchanged; the unit of the size is up to the caller.
				 */
				public static int getMmsMaxFileSize() {
					return preferences.getInt("configAcs_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS",
							ConfigDefaults.mmsMaxFileSizeConfigSettings);
				}
			}
	
			/**
			 * MMS connection settings, read from keys separate from the Activation-level hostname
			 * and certificate flags.
			 */
			public static class MmsConnection {
	
				public static boolean isDisableHostnameCheck4Mms() {
					return preferences.getBoolean("DISABLE_HOSTNAME_CHECK_4MMS",
							ConfigDefaults.disableHostnameCheck4Mms);
				}
	
				public static boolean isDisableCertCheck4Mms() {
					return preferences.getBoolean("DISABLE_CERT_CHECK_4MMS",
							ConfigDefaults.disableCertCheck4Mms);
				}
	
				public static boolean isWifiMmsAuth() {
					return preferences.getBoolean("configAcs_WIFI_MMS_AUTH",
							ConfigDefaults.mmsAuth);
				}
	
				public static String getWifiMmsUrl() {
					return preferences.getString("configAcs_WIFI_MMS_URL",
							ConfigDefaults.wifiMmsUrl);
				}
	
				public static String getWifiMmsProto() {
					return preferences.getString("configAcs_WIFI_MMS_PROTO",
							ConfigDefaults.wifiMmsProto);
				}
	
				public static String getMmsMsisdnHeaderName() {
					return preferences.getString("config_MmsMsisdnHeaderName",
							ConfigDefaults.mmsOwifiMsisdnHeaderName);
				}
	
				public static String getWifiMmsUsername() {
					return preferences.getString("configAcs_WIFI_MMS_USERNAME",
							ConfigDefaults.wifiMmsUsername);
				}
	
				/**
				 * Uses instance.readString like the other password getters, so instance must be
				 * set or this throws NullPointerException.
				 */
				public static String getWifiMmsPassword() {
					return instance.readString("configAcs_WIFI_MMS_PWD",
							ConfigDefaults.wifiMmsPassword);
				}
			}
	
			/**
			 * SMS-related settings that sit under Mms in this structure.
			 */
			public static class SmsSupport {
	
				public static boolean isMoUdhSupported() {
					return preferences.getBoolean("config_MoUdhSupport",
							ConfigDefaults.moUdhSupport);
				}
	
				public static String getUssdLang() {
					return preferences.getString("config_USSD_LANG",
							ConfigDefaults.ussdLang);
				}
			}
	}

	/**
	 * Implemented by the subclass stored in instance; the three password getters call it with a
	 * key and fallback, and the value they return comes only from this method.
	 */
	public abstract String readString(@NonNull String key, String defValue);

	/**
	 * Source for all direct getters; it is static, so every nested class and every caller shares
	 * the one SharedPreferences object set here.
	 */
	protected static SharedPreferences preferences;
	/**
	 * Protected static, so subclasses and other classes in this package can reach it.
	 */
	protected static SharedPreferences.Editor editor;
	protected static Context context;
	/**
	 * Must hold a concrete subclass before getEapPassword, getIdentityPassword or
	 * getWifiMmsPassword are called, since they call readString on it.
	 */
	protected static PrefsConfig instance;

}
