/*
 * Formats access-network header values for Wi-Fi and for LTE, UMTS, GSM and CDMA cells, and
 * declares the carrier settings a concrete subclass must supply.
 * getCarrierSpecificCellularPaniHeader2 reads the cell list from TelephonyWrapper, takes the first
 * registered cell of a usable type and passes its identity to the matching build method. When that
 * yields no header, it falls back to getCellLocationPaniHeader, which works from the legacy
 * GsmCellLocation or CdmaCellLocation passed in. The cellular builders only format their arguments
 * and log, and a null result means no header could be made. A block of concrete methods gives
 * second names to abstract settings by delegating to them, so several names read one value.
 */
package com.selnevan.ello;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.ixvolia.android.contacts.common.location.CountryUtil;
import com.selnevan.ello.analytics.AnalyticsRecord;
import com.selnevan.ello.analytics.AnalyticsUtil.CallDirection;
import com.selnevan.ello.analytics.RegistrationException;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.store.NgnLocationInfo;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.util.List;
import java.util.Locale;

/**
 * Holds no fields, so every header call reads the app context, configuration and telephony state
 * afresh; the concrete methods are the header logic shared by every subclass, and the abstract
 * ones are the per-carrier values.
 */
public abstract class CarrierRules {

    /**
     * Returns true only when the CONFIG_PUSH_TEXT configuration value exists and equals configText
     * ignoring case; a missing value always gives false. configText must be non-null whenever that
     * value is set, because equalsIgnoreCase is called on it.
     */
    public boolean checkConfigPush(String configText) {
    	String configPush = Engine.initPlugins().getConfig().getString("CONFIG_PUSH_TEXT", null);
    	if(configPush == null) {
			AppLog.logWarning("ICarrierRules", "config push received as null");
		} else {
			AppLog.logWarning("ICarrierRules", " the config push text = " + configPush + " |received text = " + configText);
		}
    	if ((configPush != null) && (configText.equalsIgnoreCase(configPush))) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Starts from the i-wlan-node-id form and appends ";country=" only when the registry enables
     * it and CountryUtil finds a non-empty ISO code for the current locale. Example: bssid B with
     * country code C gives "IEEE-802.11;i-wlan-node-id=B;country=C". An empty country, or the flag
     * being off, gives "IEEE-802.11;i-wlan-node-id=B".
     */
    public String buildWlanPaniHeader(String bssid) {
    	String paniHeader = null;
    	String headerBuilder = "";
    	
    	if(AppLibRegistry.getAppInstance().isPaniCountryEnabled()){
            //append country code
            Context ctx = AppContext.getContext();
            Locale locale = ctx.getResources().getConfiguration().locale;
            String country = CountryUtil.getCountryIso(ctx, locale, false);
	        if(TextUtils.isEmpty(country)){
	        	AppLog.logWarning("ICarrierRules","Do not include country in PANI header");
	            paniHeader = String.format("%s%s", "IEEE-802.11;i-wlan-node-id=", bssid);
	        } else {
	        	headerBuilder+= ";country=" + country; 
	        	paniHeader = String.format("%s%s%s", "IEEE-802.11;i-wlan-node-id=", bssid, headerBuilder);
	        }
    	} else {
	        paniHeader = String.format("%s%s", "IEEE-802.11;i-wlan-node-id=", bssid);
    	}
        return paniHeader;
    }
    
    /**
     * Concatenates the MCC in decimal, the MNC in decimal padded to two or three digits, the TAC
     * as four hex digits and the cell id as seven hex digits, then adds the prefix. The padding
     * follows the decimal length of mnc, so an MNC held as the int 1 prints as "01". Widths are
     * minimums, so a larger value prints more digits and is not cut. Example: mcc 310, mnc 260,
     * tac 31, cid 123456 give "310260" + "001F" + "001E240".
     */
    public String buildLtePaniHeader(int tac, int cid, int mcc, int mnc) {
    	String sMnc = Integer.toString(mnc);
        String paniHeader = null;
    	AppLog.logDebug("ICarrierRules", "cellID: string: " + cid);
        if(sMnc.length()==3){
            AppLog.logDebug("ICarrierRules", "mnclen is 3");
            paniHeader = String.format("%d%03d%04X%07X", 
            		mcc, mnc, tac, cid);
        }else {

            paniHeader = String.format("%d%02d%04X%07X", 
            		mcc, mnc, tac, cid);
        }
        paniHeader = String.format("%s%s", "3GPP-E-UTRAN-FDD; utran-cell-id-3gpp=", paniHeader);
        AppLog.logDebug("ICarrierRules", "PaniHeader is " + paniHeader);
        return paniHeader;
    }
    
    /**
     * Same layout as the LTE builder, with the LAC in the four-digit slot; note that cid comes
     * before lac in the parameters. Example: mcc 310, mnc 26, lac 4660, cid 4660 give
     * "3GPP-UTRAN-FDD;utran-cell-id-3gpp=31026" + "1234" + "0001234".
     */
    public String buildUmtsPaniHeader(int cid, int lac, int mcc, int mnc) {
    	String sMnc = Integer.toString(mnc);
        String paniHeader = null;
        if(sMnc.length()==3){
            AppLog.logDebug("ICarrierRules", "mnclen is 3");
            paniHeader = String.format("%d%03d%04X%07X", 
            		mcc, mnc, lac, cid);
        }else {

            paniHeader = String.format("%d%02d%04X%07X", 
            		mcc, mnc, lac, cid);
        }
        paniHeader = String.format("%s%s", "3GPP-UTRAN-FDD;utran-cell-id-3gpp=", paniHeader);
        AppLog.logDebug("ICarrierRules", "UMTS paniHeader is " + paniHeader);
        return paniHeader;
    }
    
    /**
     * Uses the GERAN cgi form, with the cell id as four hex digits, while cid is below 65536, the
     * first value needing a fifth hex digit. Larger ids switch to the UTRAN prefix with a
     * seven-digit cell id. Example: mcc 310, mnc 26, lac 4660, cid 4660 give
     * "3GPP-GERAN;cgi-3gpp=3102612341234"; cid 70000 (hex 11170) instead gives
     * "3GPP-UTRAN-FDD;utran-cell-id-3gpp=31026" + "1234" + "0011170".
     */
    public String buildGsmPaniHeader(int cid, int lac, int mcc, int mnc) {
        String paniHeader = null;
        String sGid = String.valueOf(cid);
        
        AppLog.logDebug("ICarrierRules", "cellID: string: " + sGid + " Length: " + sGid.length());
        String sMnc = Integer.toString(mnc);
        // Parsing the decimal string of cid returns cid itself, so this is a plain numeric
        // comparison.
        if(Integer.parseInt(sGid) < 65536){
        	if(sMnc.length()==3){
            AppLog.logDebug("ICarrierRules", "mnclen is 3");
	            paniHeader = String.format("%d%03d%04X%04X", 
	            		mcc, mnc, lac, cid);
	        }else {
	
	            paniHeader = String.format("%d%02d%04X%04X", 
	            		mcc, mnc, lac, cid);
	        }
	        paniHeader = String.format("%s%s", "3GPP-GERAN;cgi-3gpp=", paniHeader);
	        AppLog.logDebug("ICarrierRules", "paniHeader is " + paniHeader);
        } else {
            // cell ids of 16 bits and more are reported in UTRAN form
            paniHeader = String.format("%s%s", "3GPP-UTRAN-FDD;utran-cell-id-3gpp=",
                    sMnc.length()==3
                    ? String.format("%d%03d%04X%07X", mcc, mnc, lac, cid)
                    : String.format("%d%02d%04X%07X", mcc, mnc, lac, cid));
            AppLog.logDebug("ICarrierRules", "paniHeader is " + paniHeader);
        }
        return paniHeader;
    }

    
    /**
     * Returns null when the four ids sum to zero, so an all-zero identity yields no header.
     * Otherwise sid, nid and bid are written as four hex digits and pzid as two. Example: sid 4,
     * nid 1, pzid 0, bid 300 give "3GPP2-1X;ci-3gpp2=" + "0004" + "0001" + "00" + "012C".
     */
    public String buildCdmaPaniHeader(int sid, int nid, int pzid, int bid) {
    	String paniHeader = null;
        int totalId = sid+nid+pzid+bid;
        if(totalId != 0){
            paniHeader = String.format("%s%04X%04X%02X%04X", "3GPP2-1X;ci-3gpp2=", sid, nid, pzid, bid);
        }
        return paniHeader;
    }
    
    
	/**
	 * Returns the header of the first usable registered cell, scanning the list in order. In the
	 * first pass a registered LTE cell wins at once, and a registered WCDMA cell is used only when
	 * the phone type is CDMA. If that pass returns nothing, a second pass looks at GSM cells when
	 * the phone type is GSM, or at CDMA cells when it is CDMA. Whenever no header has been
	 * returned, including below SDK 17 or with a null cell list, the legacy locations passed in
	 * are tried.
	 */
	public String getCarrierSpecificCellularPaniHeader2(
			GsmCellLocation cellLocation3,CdmaCellLocation cellLocation2) {
		Context ctx = AppContext.getContext();
		String paniHeader = null;
		boolean isInstanceOfCellInfoLte = false;
		boolean isInstanceOfCellInfoWcdma = false;
		TelephonyWrapper tw = TelephonyWrapper.getInstance(ctx);

		AppLog.logDebug("ICarrierRules",
				"Enter getCarrierSpecificCellularPaniHeader");

		if (TelephonyUtils.isSdkAtLeast17()) {
			AppLog.logWarning("ICarrierRules",
					"Device runs on JB MR1 or higher and support getAllCellInfo");

			List<CellInfo> cellInfoLst = tw.getAllCellInfo();
			if (cellInfoLst != null) {
				for (CellInfo cellInfo : cellInfoLst) {
					if (cellInfo instanceof CellInfoLte) {
						AppLog.logWarning("ICarrierRules",
								"Cell info instance of LTE");
						CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
						if (cellInfoLte != null && cellInfoLte.isRegistered()) {
							// Each id is read from the same CellIdentityLte and passed on
							// unchanged; the LTE builder does the padding and hex formatting.
							int tac = cellInfoLte.getCellIdentity().getTac();
							int cellId = cellInfoLte.getCellIdentity().getCi();
							int mcc = cellInfoLte.getCellIdentity().getMcc();
							int mnc = cellInfoLte.getCellIdentity().getMnc();
							AppLog.logWarning("ICarrierRules",
									"getCarrierSpecificCellularPaniHeader LTE--"
											+ cellInfoLte);
							paniHeader = buildLtePaniHeader(tac, cellId, mcc,
									mnc);
							return paniHeader;
						}
					}

					if (tw != null && tw.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
						if (cellInfo instanceof CellInfoWcdma) {
							AppLog
									.logWarning("ICarrierRules",
											"Cell info instance of WCDMA");
							CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;

							if (cellInfoWcdma != null
									&& cellInfoWcdma.isRegistered()) {
								int lGid1 = cellInfoWcdma.getCellIdentity()
										.getCid();
								int lGid2 = cellInfoWcdma.getCellIdentity()
										.getLac();
								int mcc = cellInfoWcdma.getCellIdentity()
										.getMcc();
								int mnc = cellInfoWcdma.getCellIdentity()
										.getMnc();

								AppLog
										.logWarning("ICarrierRules",
												"getCarrierSpecificCellularPaniHeader WCDMA--"
														+ cellInfoWcdma);
								paniHeader = buildUmtsPaniHeader(lGid1, lGid2,
										mcc, mnc);
								return paniHeader;
							}
						}
					}
					AppLog.logWarning("ICarrierRules",
							"Cell info is not an instance of LTE/WCDMA");
				}
				if (!isInstanceOfCellInfoLte && !isInstanceOfCellInfoWcdma) {
					AppLog
							.logDebug("ICarrierRules",
									"instance of CellInfoLte and CellInfoWcdma are null, checking if gsm or cdma cell info is available");
					// The second pass walks the whole list again. Only the phone type decides
					// whether GSM or CDMA cells are looked at, so a GSM phone never reaches the
					// CDMA branch.
					if (tw != null && tw.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {

						// Checking for GSM cell info
						for (CellInfo cellInfo : cellInfoLst) {
							if (cellInfo instanceof CellInfoGsm) {
								AppLog.logDebug("ICarrierRules",
										"Cell info instance of GSM");

								CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
								if (cellInfoGsm != null
										&& cellInfoGsm.isRegistered()) {
									int gid1 = cellInfoGsm.getCellIdentity()
											.getLac();
									int gid2 = cellInfoGsm.getCellIdentity()
											.getCid();
									int mcc = cellInfoGsm.getCellIdentity()
											.getMcc();
									int mnc = cellInfoGsm.getCellIdentity()
											.getMnc();
									AppLog
										.logWarning("ICarrierRules", "getCarrierSpecificCellularPaniHeader GSM--"
												+ cellInfoGsm);

									// The identity's cid goes first and its LAC second, matching
									// the GSM builder's parameter order.
									paniHeader = buildGsmPaniHeader(gid2,
											gid1, mcc, mnc);
									return paniHeader;
								}
							} else {
								AppLog.logWarning("ICarrierRules",
										"Cell info not instance of GSM");
							}
						}
					} else if (tw != null
							&& tw.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {

						// Checking for CDMA cell info
						for (CellInfo cellInfo : cellInfoLst) {
							if (cellInfo instanceof CellInfoCdma) {
								AppLog.logDebug("ICarrierRules",
										"Cell info instance of CDMA");

								CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;

								if (cellInfoCdma != null
										&& cellInfoCdma.isRegistered()) {
									int bid = cellInfoCdma.getCellIdentity()
											.getBasestationId();
									int nid = cellInfoCdma.getCellIdentity()
											.getNetworkId();
									int sid = cellInfoCdma.getCellIdentity()
											.getSystemId();
									AppLog
									.logWarning("ICarrierRules", "getCarrierSpecificCellularPaniHeader GSM--"
											+ cellInfoCdma);
									
									// All three ids must differ from -1 for a header to be built;
									// otherwise the scan moves on to later cells.
									if ((bid != -1) && (nid != -1)
											&& (sid != -1)) {
										AppLog.logDebug("ICarrierRules",
												"CDMA-- BID: " + bid + " NID: "
														+ nid + " SID: " + sid
														+ " pzid: " + 0);
										// pzid is not read from the identity and is always passed
										// as 0.
										paniHeader = buildCdmaPaniHeader(sid, nid, 0,
												bid);
										return paniHeader;
									}
								}
							} else {
								AppLog.logDebug("ICarrierRules",
										"Cell info not instance of CDMA");
							}
						}
					}
				}
			}
		}

		// Reached on any SDK whenever the scans above returned nothing.
		AppLog
				.logWarning("ICarrierRules",
						"Device  SDK version is < JB MR1, still not support getAllCellInfo, so calling try with cell location");
		paniHeader = getCellLocationPaniHeader(cellLocation3, cellLocation2);
		AppLog.logDebug("ICarrierRules", "Exit getCarrierSpecificCellularPaniHeader()");
		return paniHeader;
	}

	/**
	 * Works only from the passed legacy locations and the phone type. A GSM phone needs a cid
	 * other than -1 and a network operator string longer than four characters. A CDMA phone needs
	 * base station, network and system ids all other than -1. Any other phone type, a null
	 * location or a missing field gives null.
	 */
	public String getCellLocationPaniHeader(
			GsmCellLocation cellLocation3, CdmaCellLocation cellLocation2) {
		String paniHeader = null;

		int mcc = 0;
		int mnc = 0;
		NgnLocationInfo locationInfo = Engine.initPlugins().getProfileSettings();

		Context ctx = AppContext.getContext();
		TelephonyWrapper tw = TelephonyWrapper.getInstance(ctx);

		AppLog.logWarning("ICarrierRules", "getCellLocation");
		if (tw != null && tw.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			AppLog.logDebug("ICarrierRules", "GSM Phone Type");

			if (cellLocation3 != null) {
				if (cellLocation3.getCid() != -1) {
					int gid1 = cellLocation3.getCid();
					// The second field is the LAC of the cell location.
					int gid2 = cellLocation3.getLac();
					// The operator string is split into three MCC digits followed by the rest as
					// MNC: "310260" gives mcc 310 and mnc 260, and "31026" gives mnc 26. A null or
					// non-numeric string ends in the catch below, which returns null.
					String networkOperator = tw.getNetworkOperator(0);
					
					try{
						if (networkOperator.length() > 4) {
							mcc = Integer.parseInt(networkOperator.substring(0, 3));
							mnc = Integer.parseInt(networkOperator.substring(3));
							AppLog.logDebug("ICarrierRules", "GSM-- CellId: "
									+ gid1 + " LAC: " + gid2 + " MCC: " + mcc
									+ " MNC: " + mnc);

							paniHeader = buildGsmPaniHeader(gid1, gid2, mcc, mnc);
						}
					}catch(Exception e){
						AppLog.logWarning("ICarrierRules", "networkOperator "+networkOperator);
						return paniHeader;
					}
				}
			}
		} else if (tw != null && tw.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
			AppLog.logDebug("ICarrierRules", "CDMA Phone Type");
			if (cellLocation2 != null) {
				// Each id that reads as -1 returns null at once. As on the cell-list path, pzid is
				// passed as 0.
				if (cellLocation2.getBaseStationId() != -1) {
					int bid = cellLocation2.getBaseStationId();
					int nid = cellLocation2.getNetworkId();
					if (nid == -1) {
						return paniHeader;
					}
					int sid = cellLocation2.getSystemId();
					if (sid == -1) {
						return paniHeader;
					}
					AppLog.logDebug("ICarrierRules", "CDMA-- BID: " + bid
							+ " NID: " + nid + " SID: " + sid + " pzid: " + 0);

					paniHeader = buildCdmaPaniHeader(sid, nid, 0, bid);

				}
			}
		}
		AppLog.logWarning("ICarrierRules", "Exit getCellLocation");
		return paniHeader;
	}

    //carrier rules flags
    public abstract boolean isVolteEnabled();
    public abstract boolean isVideoCallEnabled();
    public abstract boolean isEmergencyCallEnabled();
    public abstract boolean isHandoverEnabled();
    public abstract boolean isRcsEnabled();
    public abstract boolean isSmsOverImsEnabled();
    public abstract boolean isLocationRequired();
    public abstract boolean isLteOnlyEnabled();
    public abstract boolean isMultiDeviceEnabled();
    public abstract boolean isMessagingEnabled();
    public abstract boolean isNativeDialerEnabled();
    public abstract boolean isOtaProvisioningEnabled();
    public abstract boolean isPaniCountryEnabled();
    public abstract boolean isSessionTimerEnabled();
    public abstract boolean isUssdEnabled();
    public abstract boolean isVoicemailEnabled();
    public abstract boolean isWifiCallingEnabled();
    public abstract boolean isWifiPreferred();
    public abstract boolean isXcapEnabled();
    public abstract boolean isCellularFallbackEnabled();
    public abstract boolean isRoamingEnabled();
    public abstract boolean isPresenceEnabled();

    //carrier rules String values
    public abstract String getSipDomain();
    public abstract String getProxyAddress();
    public abstract String getUserAgent();
    public abstract String getImsApn();
    public abstract String getRealm();
    public abstract String getEmergencyNumber();
    public abstract String getStringValue();
    
    //carrier rules int values
    public abstract int getRegistrationExpiry();
    public abstract int getSipPort();
    public abstract int getRetryInterval();
    public abstract int getWifiSignalThreshold();
    public abstract int getLteSignalThreshold();
    public abstract int getHandoverDelay();
    public abstract int getMaxRetries();
    public abstract int getKeepAliveInterval();
    public abstract int getSessionExpiry();
    public abstract int getCallSetupTimeout();
    public abstract int getSmsRetryCount();
    public abstract int getIntValue();
    
    //carrier rules long values
    public abstract long getRegistrationTimeout();
    
    //carrier rules String[] values
    public abstract String[] getPcscfAddresses();
    
    //carrier rules functionality
    public abstract boolean matchesAllowedPattern(String pattern);
    public abstract boolean matchesBlockedPattern(String pattern);
	public abstract void reset();
	public abstract void registerListener(String action, int dlg,
			AnalyticsRecord.EventType eventType);
	/**
	 * Implementations may report failure through the checked RegistrationException, which every
	 * caller must catch or declare.
	 */
	public abstract void scheduleEvent(long when, String action, int dialogId,
			int actionType, CallDirection dir, int delay)
			throws RegistrationException;

	/* Rules under the short names of the application's implementation. */
	public abstract boolean isEnabledE();
	public abstract boolean isMatchingA(String str);
	public abstract boolean isMatchingB(String str);
	public abstract int getIntO();
	public abstract int getIntP();
	public abstract int getIntQ();
	public abstract int getIntR();
	public abstract boolean isEnabledS();
	public abstract int getIntT2();
	public abstract boolean isEnabledU();
	public abstract boolean isEnabledV();
	public abstract boolean isEnabledW2();
	public abstract boolean isEnabledX2();
	public abstract boolean isEnabledY2();
	public abstract long getLongZ();
	public abstract boolean isEnabledA();
	public abstract String[] getArrayB();
	public abstract boolean isEnabledC();
	public abstract String getStringD();
	public abstract int getIntE();
	public abstract String getStringF();
	public abstract int getIntG();
	public abstract String getStringH();
	public abstract String getStringI();
	public abstract int getIntJ();
	public abstract boolean isEnabledK();
	public abstract boolean isEnabledL();
	public abstract boolean isEnabledM();
	public abstract boolean isEnabledN();
	public abstract boolean isEnabledO();
	public abstract String getStringP();
	public abstract boolean isEnabledQ();
	public abstract int getIntS();
	public abstract int getIntT();
	public abstract int getIntU();
	public abstract boolean isEnabledW();
	public abstract boolean isEnabledX();
	public abstract boolean isEnabledY();
	public abstract boolean isEnabledH();
	public abstract String getStringI2();
	public abstract boolean isEnabledKk();
	public abstract boolean isEnabledLl();
	public abstract boolean isEnabledMm();

	/* The same rules under the names the library and the screens read them by. */
	public String[] getCannedResponses() { return getArrayB(); }
	public int getConnectionTimeout() { return getIntT2(); }
	/**
	 * getDnsQtype, getDnsQueryMode and getPcscfDiscoveryMode all delegate to getIntO, so they
	 * always return the same value; changing that implementation changes all three.
	 */
	public int getDnsQtype() { return getIntO(); }
	public int getDnsQueryMode() { return getIntO(); }
	public int getPcscfDiscoveryMode() { return getIntO(); }
	public int getPdnDnsQtype() { return getIntQ(); }
	public int getDnsQueryType() { return getIntP(); }
	/**
	 * getServiceQueryType and getDnsSrvDiscoveryMode share getIntE and cannot differ.
	 */
	public int getServiceQueryType() { return getIntE(); }
	public int getDnsSrvDiscoveryMode() { return getIntE(); }
	public String getServicePrefix() { return getStringF(); }
	public int getMaxDnsEntries() { return getIntR(); }
	public String getHttpPort() { return getStringH(); }
	public String getHttpsPort() { return getStringI(); }
	/**
	 * getIntS backs both this and getConfigPullWindowMinutes, and getIntT backs both
	 * getMaxCountSipReconfig and getMaxConfigPullCount, so each pair always returns one value.
	 */
	public int getMaxTimerSipReconfig() { return getIntS(); }
	public int getMaxCountSipReconfig() { return getIntT(); }
	public int getConfigPullWindowMinutes() { return getIntS(); }
	public int getMaxConfigPullCount() { return getIntT(); }
	public long getHoTimerDelay() { return getLongZ(); }
	public String getPlaniHeaderName() { return getStringP(); }
	public boolean isAllCodecsEnabled() { return isEnabledMm(); }
	public boolean isAvpfEnabled() { return isEnabledN(); }
	public boolean isCallingOverCellularDataEnabled() { return isEnabledO(); }
	/**
	 * Routes to checkConfigPush, so the same configuration lookup and case-insensitive match apply
	 * under this name.
	 */
	public boolean isConfigPushText(String text) { return checkConfigPush(text); }
	public boolean isDeRegOnCsCallInScfMode() { return isEnabledM(); }
	public boolean isEmergencyNumber(String number) { return isMatchingA(number); }
	public boolean isServiceNumber(String number) { return isMatchingB(number); }
	public boolean isEquipmentInfoHeaderEnabled() { return isEnabledK(); }
	public boolean isForceReactivationEnabled() { return isEnabledX2(); }
	public boolean isGeolocationSupported() { return isEnabledKk(); }
	/**
	 * isMessagingSupported and isSmsEnabled both read isEnabledV.
	 */
	public boolean isMessagingSupported() { return isEnabledV(); }
	public boolean isSmsEnabled() { return isEnabledV(); }
	public boolean isNativeDialerBannerEnabled() { return isEnabledW(); }
	public boolean isSilenceSuppressionEnabled() { return isEnabledA(); }
	public boolean isVodcDisplay() { return isEnabledX(); }
	public boolean isVodcDisplayImpu() { return isEnabledY(); }
	public boolean useSegmentHeader() { return isEnabledW2(); }

	/* Rules the application decides. */
	public abstract boolean hasPendingAddCall();
	public abstract boolean isAppRunning();
	public abstract boolean isForeground();
	public abstract int[] getSizes();
	public abstract boolean isMessagingMode();
	public abstract boolean isVoiceCapable();
	public abstract boolean isWifiCallingCapable();
	public abstract int onPreRegistration();
	public abstract int getSipSignallingDscpValue();
	public abstract boolean isAutoResumeEnabled();
	public abstract boolean isHoldOnSwapEnabled();
	public abstract boolean isResumeAfterHoldEnabled();
	public abstract boolean supportsHoldAndCall();
	public abstract boolean isPsToPsHandoverEnabled();
	public abstract boolean isMessageDbFormatCheckEnabled();
	/**
	 * The only concrete method among the application rules; it returns whatever isEnabledH
	 * returns.
	 */
	public boolean isDebugCodeEnabled() { return isEnabledH(); }
	public abstract boolean isHandoverSettingsOnly();
	public abstract boolean isWiFiCallingSettingsEnabled();
}
