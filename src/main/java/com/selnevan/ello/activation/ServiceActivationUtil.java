/*
 * Static helpers for the activation flow. One group reads the activation IMSI values stored in the
 * engine's NgnPreferences and compares them with the slot-0 IMSI from TelephonyWrapper to decide
 * whether service is active, complete or tied to the inserted SIM, alongside airplane-mode and
 * network checks. A second group turns a manually entered number into digits, an MSISDN tail or an
 * E.164 string, using CountryCodeFinder and CountryCodeTable to pick the region and TelephonyUtils
 * to format it for display. Other helpers download a file into app storage, pull a one-time
 * password from a message, detect a blacklist JSON reply and store a blacklist code in ScConfig.
 * The static fields countryCodeIndex and activationInProgress hold state shared by every caller in
 * the process.
 */
package com.selnevan.ello.activation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;

import com.ixvolia.ello.configuration.ScConfig;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceActivationUtil {

    /**
     * A value of -1 means no lookup has stored an index yet; getIndexFromCountryCode fills it and
     * returns the cached value from then on.
     */
    private static int countryCodeIndex = -1;

    public static String message = "";

    /**
     * Each constant carries the integer that setBlackListErrorCode writes under
     * IS_APP_BLACKLISTED.
     */
    public static enum BlacklistErrorCode {
        BLACKLIST_ACTIVATION_SERVER(101),
        BLACKLIST_PROVISIONING_GW(102),
        BLACKLIST_NETSTAT(201),
        BLACKLIST_SIP_403(202);

        private final int code;

        BlacklistErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    };
    
	/**
	 * Any nonzero stored value counts as on. Below API 17 the flag is read from Settings.System,
	 * and from API 17 on it is read from Settings.Global, where the platform keeps it. If the
	 * setting is absent, SettingNotFoundException is thrown to the caller rather than a default
	 * being returned.
	 */
	public static boolean isAirplaneModeOn(Context context) throws SettingNotFoundException {
		AppLog.logDebug("SmartChat:ServiceActivationUtil", "Enter isAirplaneModeOn");
        if (!TelephonyUtils.isSdkAtLeast17()) {
            int state = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
            return state != 0;
        } else {
            int state = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON);
            return state != 0;
        }
    }

    public enum InternetConnectivityState {
        ICT_CONNECTED, ICT_FAILED
    }


    /**
     * Falls back to the application context when none is passed. The result is ICT_CONNECTED only
     * when there is an active network and that network reports isConnected. Having no active
     * network, or one that is still connecting or disconnected, gives ICT_FAILED. This reflects
     * link state only, not whether any remote host answers.
     */
    public static InternetConnectivityState getInternetConnectivity(Context context) {
    	AppLog.logDebug("SmartChat:ServiceActivationUtil", "Enter isInternetConnectivity");
        if (context == null) {
        	context = AppContext.getContext();
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        
        if (netInfo != null) {
        	AppLog.logDebug("SmartChat:ServiceActivationUtil", "isInternetConnectivity details: " + netInfo.toString());
        }

        if (netInfo == null) {
        	AppLog.logDebug("SmartChat:ServiceActivationUtil", "InternetConnectivity FAILED : No Active Network");
            return InternetConnectivityState.ICT_FAILED;
        } else if (netInfo.isConnected()) {
            AppLog.logDebug("SmartChat:ServiceActivationUtil", "isInternetConnectivity details: " + netInfo.toString());
            if (netInfo.toString() != null) {
            }
            AppLog.logDebug("SmartChat:ServiceActivationUtil", "isInternetConnectivity return connected");
            return InternetConnectivityState.ICT_CONNECTED;
        }
        return InternetConnectivityState.ICT_FAILED;
    }

	/**
	 * Service counts as active when a stored IMSI has been changed from its default and the SIM's
	 * IMSI equals the primary or the secondary stored value. Example: stored primary "A",
	 * secondary at default, SIM reads "A" gives true; SIM reads "B" gives false.
	 */
	public static boolean isServiceActive(Context context) {

		AppLog.logDebug("SmartChat:ServiceActivationUtil", "isServiceActive");
		String storedImsi = Engine.initPlugins().getConfig()
				.getString("ACTIVATION_IMSI",
						NgnConfigKeys.activationImsi);
		String storedSecondaryImsi = Engine.initPlugins().getConfig()
                .getString("configAcs_ACTIVATION_SECONDARY_IMSI",
                        NgnConfigKeys.activationSecondaryImsi);
		AppLog.logDebug("SmartChat:ServiceActivationUtil","storedImsi : " + storedImsi
				+ " storedSecondaryImsi : " + storedSecondaryImsi);
		// The branch is taken if either stored IMSI differs from its NgnConfigKeys default,
		// compared ignoring case. The later match against the SIM uses equals, so that comparison
		// is case-sensitive.
		if (!storedImsi.equalsIgnoreCase(NgnConfigKeys.activationImsi)
				|| !storedSecondaryImsi
						.equalsIgnoreCase(NgnConfigKeys.activationSecondaryImsi)) {

			if (context != null) {
				String imsi = TelephonyWrapper.getInstance(context)
						.getSubscriberId2(0);
				// When the SIM IMSI cannot be read, the method reports active instead of failing.
				if (imsi == null) {
					AppLog.logWarning("SmartChat:ServiceActivationUtil", "SIM is not readable. return true ");
					return true;
				} else {
					AppLog.logWarning("SmartChat:ServiceActivationUtil", "imsi is : " + imsi);
					// When isValidSim is false, or context is null, control falls through to the
					// final false.
					if (AppLibRegistry.AttachmentStreamReader.isValidSim()) {
						boolean isActive = storedImsi.equals(imsi)
								|| storedSecondaryImsi.equals(imsi);
						AppLog.logWarning("SmartChat:ServiceActivationUtil", "Service activation isActive : " + isActive);
						return isActive;
					}
				}
			}
		} else {
			AppLog.logDebug("SmartChat:ServiceActivationUtil",
					"No activated IMSI. Service is not activated.");
		}
		return false;
	}

	/**
	 * The method fails fast when the stored activation version equals incompleteActivationVersion
	 * or a config-pull access error was recorded. Otherwise activation is complete as soon as
	 * either stored IMSI is non-empty. Unlike isServiceActive, it never reads the SIM.
	 */
	public static boolean isServiceActivationComplete(Context context) {
		AppLog.logDebug("SmartChat:ServiceActivationUtil", "Enter isServiceActivationComplete");
		
		NgnPreferences pref = Engine.initPlugins().getConfig();
        String activationVer = pref.getString("configAcs_ACTIVATION_VERSION", NgnConfigKeys.activationVersion);
        boolean isConfigPullAccessError = pref.getBoolean("CONFIG_PULL_ACCESS_ERROR", NgnConfigKeys.configPullAccessError);
        AppLog.logWarning("SmartChat:ServiceActivationUtil", "activationVer : " + activationVer + " isConfigPullAccessError : "
                + isConfigPullAccessError);
        // incompleteActivationVersion is compared through String.valueOf, so the stored version
        // string must match its text form exactly, with no trimming or case folding.
        if(activationVer.equals(String.valueOf(NgnConfigKeys.incompleteActivationVersion)) || isConfigPullAccessError){
        	return false;
        }
		
		String storedImsi = Engine.initPlugins().getConfig()
				.getString("ACTIVATION_IMSI",
						NgnConfigKeys.activationImsi);
		String storedSecondaryImsi = Engine.initPlugins().getConfig()
				.getString("configAcs_ACTIVATION_SECONDARY_IMSI",
						NgnConfigKeys.activationSecondaryImsi);

		// False needs both stored values empty; a single non-empty IMSI is enough for true.
		if (storedImsi.equalsIgnoreCase("")
				&& storedSecondaryImsi.equalsIgnoreCase("")) {
			AppLog.logDebug("SmartChat:ServiceActivationUtil", "Exit return value  false isServiceActivationComplete");
			return false;
		} else {
			AppLog.logWarning("SmartChat:ServiceActivationUtil", "Service isServiceActivationComplete isActive : "+ true + " complete");
			return true;
		}

	}

	/**
	 * CDMA phones skip the IMSI check, so they are never reported as absent here. On other phone
	 * types the SIM is absent when slot 0 yields no IMSI or isValidSim returns false.
	 */
	public static boolean isSimAbsent(Context context) {

		TelephonyWrapper telWrapper = TelephonyWrapper.getInstance(context);
		boolean isSimAbsent = false;
		if (telWrapper.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
			AppLog.logDebug("SmartChat:ServiceActivationUtil","checkSimAbsent  phone sim mode is CDMA");
		} else {
			// Put the active sim check
			if (telWrapper.getSubscriberId2(0) == null || !AppLibRegistry.AttachmentStreamReader.isValidSim()) {
				AppLog.logDebug("SmartChat:ServiceActivationUtil", "SIM IMSI null/invalid SIM");
				isSimAbsent = true;
			}
		}
		return isSimAbsent;
	}

    /**
     * The result is true on CDMA and when the SIM IMSI cannot be read. It is false when both
     * stored IMSIs still hold their defaults. Otherwise it is true only if the slot-0 IMSI equals
     * the primary or secondary stored IMSI. This default test needs both values at default, the
     * mirror of the either-changed test in isServiceActive.
     */
    public static boolean isSimNotChanged(Context context) {
        AppLog.logDebug("SmartChat:ServiceActivationUtil", "Enter checkSimNotChanged");
        boolean result = true;
        TelephonyWrapper telWrapper = TelephonyWrapper.getInstance(context);
        if (telWrapper.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            AppLog.logDebug("SmartChat:ServiceActivationUtil", "checkOnSimChange  phone sim mode is CDMA");
        } else {
            String sim_imsi = telWrapper.getSubscriberId2(0);

            if (sim_imsi == null) {
                AppLog.logDebug("SmartChat:ServiceActivationUtil", "SIM imsi null in checkOnSimChange so always true ,go to stand alone mode");
                // If sim imsi null always return true and get to standalone mode.
                result = true;
            } else {
                String storedImsi = Engine.initPlugins().getConfig().getString("ACTIVATION_IMSI", NgnConfigKeys.activationImsi);
                String storedSecondaryImsi = Engine.initPlugins().getConfig().getString("configAcs_ACTIVATION_SECONDARY_IMSI", NgnConfigKeys.activationSecondaryImsi);
                AppLog.logDebug("SmartChat:ServiceActivationUtil", "imsi : " + sim_imsi + " stored IMSI : " + storedImsi
                        + " storedSecondaryImsi : " + storedSecondaryImsi);
                if (storedImsi.equalsIgnoreCase(NgnConfigKeys.activationImsi)
                        && storedSecondaryImsi.equalsIgnoreCase(NgnConfigKeys.activationSecondaryImsi)) {
                    AppLog.logTrace("SmartChat:ServiceActivationUtil", "checkOnSimChange stored IMSI from CONFIG is empty");
                    result = false;
                } else {
                    result = sim_imsi != null && (storedImsi.equals(sim_imsi) || storedSecondaryImsi.equals(sim_imsi));
                    AppLog.logDebug("SmartChat:ServiceActivationUtil", "Exit checkSimNotChanged");
                }
            }
        }
        return result;
    }

    /**
     * Only the primary ACTIVATION_IMSI is put back to its default. The secondary stored IMSI is
     * left as it is, so a SIM matching it still counts in isServiceActive and isSimNotChanged.
     */
    public static void deactivateService() {
    	AppLog.logDebug("SmartChat:ServiceActivationUtil", "Enter deactivateService");
        // Reset the stored activation IMSI to its default
        Engine.initPlugins().getConfig()
                .putStringFlag("ACTIVATION_IMSI", NgnConfigKeys.activationImsi, true);
    }


	/**
	 * Accepts codes of at most four characters that Integer.parseInt accepts. Null, longer or
	 * non-numeric input gives false. Since parseInt takes a leading sign, "-12" passes, while ""
	 * fails through NumberFormatException.
	 */
	public static boolean isAccessCodeValid(String accessCode) {
		AppLog.logDebug("SmartChat:ServiceActivationUtil", "Enter isAccessCodeValid ");
		boolean returnValue = false;
		if (accessCode != null) {
			try {
				if (accessCode.length() > 4) {
					returnValue = false;
					AppLog.logWarning("SmartChat:ServiceActivationUtil","OTP too long");
					return returnValue;
				} else {
					Integer.parseInt(accessCode);
					returnValue = true;
				}
			} catch (NumberFormatException numberFormatException) {
				returnValue = false;
			}
		}
		return returnValue;
	}


	/**
	 * Numbers starting with "+" are returned untouched. For other numbers, every non-digit is
	 * stripped, and then the last 9 digits are kept when a PIN on registration is needed, or the
	 * last 10 otherwise. Shorter digit strings come back whole. Example: "(0)6 1234-5678" becomes
	 * "0612345678", which is returned as is with the flag off and as "612345678" with it on.
	 */
	public static String getMsisdn(String number,
			boolean isPinOnRegistrationNeeded) {

		AppLog.logWarning("SmartChat:ServiceActivationUtil","Enter getMsisdn completeNumber: " + number);
		String msisdnToReturn = null;
		if (number == null) {
			return null;
		} else if (number.startsWith("+")) {
			msisdnToReturn = number;
		} else {

			int msisdnLength = 0;

			if (isPinOnRegistrationNeeded) {
				msisdnLength = 9;
			} else {
				msisdnLength = 10;
			}

			// Remove number formatting
			number = number.replaceAll("\\D+", "");

			AppLog.logWarning("SmartChat:ServiceActivationUtil", "Digits only from MSISDN : " + number);

			if (number.length() >= msisdnLength) {
				// Extract last msisdnLength digits from MSISDN
				msisdnToReturn = number.substring(number.length() - msisdnLength);
				AppLog.logWarning("SmartChat:ServiceActivationUtil","Extracted MSISDN portion : " + msisdnToReturn);
			} else {
				// Return the digits-only MSISDN as it is
				msisdnToReturn = number;
				AppLog.logWarning("SmartChat:ServiceActivationUtil","MSISDN length <10 : " + msisdnToReturn);
			}
		}
		return msisdnToReturn;
	}

	/**
	 * Prefixes the country code to the number as plain text, and the region code appears only in
	 * the log. Example: "31" and "612345678" give "31612345678".
	 */
	private static String getE164NumberForRegionCode(String number,
			String coutryCode, String coutryRegionCode) {

		AppLog.logWarning("SmartChat:ServiceActivationUtil","getE164NumberForRegionCode : number : "
						+ number + " countryCode : " + coutryCode
						+ " regionCode : " + coutryRegionCode);
		String numberToReturn = coutryCode + number;
		AppLog.logWarning("SmartChat:ServiceActivationUtil", "e164Number : " + numberToReturn);
		return numberToReturn;
	}

	/**
	 * Returns false for the nine listed codes, compared ignoring case, and true for every other
	 * value. A null code throws NullPointerException at the first equalsIgnoreCase call.
	 */
	private static boolean isRegionCodeForCountry(String countryRegionCode) {

		AppLog.logWarning("SmartChat:ServiceActivationUtil", "isRegionCodeForCountry : regionCode : "
						+ countryRegionCode);
		boolean isRegionForCountry = true;

		if (countryRegionCode.equalsIgnoreCase("XG")
				|| countryRegionCode.equalsIgnoreCase("AQ")
				|| countryRegionCode.equalsIgnoreCase("XV")
				|| countryRegionCode.equalsIgnoreCase("XT")
				|| countryRegionCode.equalsIgnoreCase("XS")
				|| countryRegionCode.equalsIgnoreCase("MI")
				|| countryRegionCode.equalsIgnoreCase("GS")
				|| countryRegionCode.equalsIgnoreCase("XP")
				|| countryRegionCode.equalsIgnoreCase("XN")) {
			isRegionForCountry = false;
		}
		return isRegionForCountry;
	}

	/**
	 * Returns null when the number or the country code is null. After removeFormatting, a value
	 * that is not all digits is returned stripped but otherwise unchanged; a leading "+" fails the
	 * digit test, so such numbers take this path. Digit-only values go to TelephonyUtils for
	 * ordinary regions, or have the country code prefixed for the codes that
	 * isRegionCodeForCountry excludes.
	 */
	public static String getNumberInE164Format(String completeNumber,
			String coutryCode, String coutryRegionCode,
			boolean isPinOnRegistrationNeeded) {
		AppLog.logWarning("SmartChat:ServiceActivationUtil", "Enter getNumberInE164Format completeNumber : "
				+ completeNumber + " coutryCode : " + coutryCode
				+ " coutryRegionCode : " + coutryRegionCode);
		if (completeNumber == null || coutryCode == null) {
			return null;
		}

		String numberToReturn = removeFormatting(completeNumber);

		boolean isNumeric = numberToReturn.matches("[0-9]+");

		if (!isNumeric) {

			// Cannot parse numberToBeFormatted
			AppLog.logWarning("SmartChat:ServiceActivationUtil","1.1 Cannot parse numberToFormat returning.., "
				+ numberToReturn );
		} else if (!numberToReturn.startsWith("+")) {

			boolean isRegionCodeForSelectedCountry = isRegionCodeForCountry(coutryRegionCode);


			if (isRegionCodeForSelectedCountry) {
				// The original completeNumber, not the stripped copy, is what TelephonyUtils
				// receives.
				numberToReturn = TelephonyUtils
						.getE164NumberWithRegCode(completeNumber,
								coutryRegionCode);
			} else {
				numberToReturn = getE164NumberForRegionCode(numberToReturn,
						coutryCode, coutryRegionCode);
			}
		}

		return numberToReturn;
	}
	
	/**
	 * Deletes every '-' in place. The index advances only when nothing was deleted, because a
	 * deletion shifts the next character into position i. Example: "1--2" becomes "12".
	 */
	private static void removeDashes(Editable e) {
		AppLog.logDebug("SmartChat:ServiceActivationUtil", "Enter removeDashes");
        for (int i = 0 ; i < e.length() ; ) {
            if (e.charAt(i) == '-') e.delete(i, i + 1);
            else i++;
        }
    }
	
	/**
	 * The length test uses the input as given, while the inserts act on the dash-free copy. Inputs
	 * shorter than 12 characters come back unchanged. Each insert index counts the dashes already
	 * added, which yields groups of 3, 3, 2 and 2 characters followed by the rest. Example:
	 * "+32412345678" becomes "+32-412-34-56-78".
	 */
	public static String formatWithDashes(String numberToFormatWithDashes) {
        if (numberToFormatWithDashes == null) {
            return null;
        }
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.clear();
        spannable.append(numberToFormatWithDashes);
        removeDashes(spannable);
        String stringToReturn = numberToFormatWithDashes;
        if (stringToReturn.length() >= 12) {
            spannable.insert(3, "-");
            spannable.insert(7, "-");
            spannable.insert(10, "-");
            spannable.insert(13, "-");
            stringToReturn = spannable.toString();
        }
        return stringToReturn;
    }
	
	/**
	 * Builds the key from IMEI characters 0–1 and 8–9 around a fixed middle part, and uses a
	 * built-in IMEI when the device returns none. Example: "123456789012345" gives "12BLu:90". An
	 * IMEI shorter than 10 characters makes substring throw StringIndexOutOfBoundsException.
	 */
	public static String getImeiKey(Context context) {
		String imei = TelephonyWrapper.getInstance(context).getDeviceId(0);
		AppLog.logWarning("SmartChat:ServiceActivationUtil", "imei = " + imei);
		if (imei == null) {
			imei = "352762050050532";
		}
		// Key is built from fixed positions of the IMEI
		String key = imei.substring(0,2) + "BLu" + ":" + imei.substring(8,10);
		AppLog.logWarning("SmartChat:ServiceActivationUtil", "key generated");
		return key;
	}
	
	public static String getManufacturer(Context context) {
		String manufacturer = Build.MANUFACTURER;
		AppLog.logWarning("SmartChat:ServiceActivationUtil", "Manufature Name = " + manufacturer);
		return manufacturer;	
	}	

	
	/**
	 * Keeps at most the first four characters of the manufacturer name, so "abcdefg" becomes
	 * "abcd" and shorter names are returned whole.
	 */
	public static String getTerminalVendor(Context context) {
		String terminalVendor = ServiceActivationUtil.getManufacturer(context);
		if (terminalVendor.length() > 4) {
			terminalVendor = terminalVendor.substring(0, 4);
		}
		AppLog.logWarning("SmartChat:ServiceActivationUtil", "terminal_vendor = " + terminalVendor);
		return terminalVendor;	
	}
	
	/**
	 * Removes spaces, dashes and parentheses, and keeps every other character, including "+", dots
	 * and letters. Null or empty input returns an empty string. Example: "+1 (23) 45-6" becomes
	 * "+123456".
	 */
	public static String removeFormatting(String numberToBeFormatted) {
		String formattedNumber = "";

		if (numberToBeFormatted == null || numberToBeFormatted.equals("")) {
			return formattedNumber;
		} else {
			for (int i = 0; i < numberToBeFormatted.length(); i++) {
				if (numberToBeFormatted.charAt(i) == ' '
						|| numberToBeFormatted.charAt(i) == '-'
						|| numberToBeFormatted.charAt(i) == '('
						|| numberToBeFormatted.charAt(i) == ')') {
					continue;
				} else {
					formattedNumber = formattedNumber
							+ numberToBeFormatted.charAt(i);
				}
			}
		}
		return formattedNumber;
	}

	/**
	 * Fetches strURL with 2-second connect and read timeouts and copies the body to strFileName
	 * under the app's files directory, returning that path. An empty URL returns null without any
	 * request, and a null URL throws NullPointerException. On a caught exception the result is
	 * filepath as far as it was set: null if the failure came before the path was built, otherwise
	 * the path of whatever had been written.
	 */
	public static String downloadFile(Context context, String strURL,
			String strFileName) {
		String returnUri = null;
		{
		URL urlObject = null;
		String filepath = null;
		try {
			{
			AppLog.logWarning("SmartChat:ServiceActivationUtil",
					"Enter DownloadFile Certurl: " + strURL + " filename: "
							+ strFileName);
			try {
				if (strURL.isEmpty() == false) {
					urlObject = new URL(strURL);
					URLConnection ucon = urlObject.openConnection();
					int timeout = 2000;
					ucon.setConnectTimeout(timeout);
					ucon.setReadTimeout(timeout);
					ucon.setAllowUserInteraction(false);
					ucon.setDoOutput(false);
					InputStream is = ucon.getInputStream();
					DataInputStream dataInStream = new DataInputStream(is);
					// Each read fills up to 100000 bytes, and the loop ends only when read returns
					// -1 at the end of the stream.
					int MAX_BUFFER_SIZE = 1 * 100000;
					OutputStream outstream;
					filepath = context.getFilesDir().getPath() + "/"
							+ strFileName;
					outstream = new BufferedOutputStream(
							new FileOutputStream(filepath));
					byte[] bbuf = new byte[MAX_BUFFER_SIZE];
					do {
						int numread = dataInStream.read(bbuf);
						if (numread == -1) {
							break;
						}
						outstream.write(bbuf, 0, numread);
						AppLog.logWarning("SmartChat:ServiceActivationUtil",
								"DownloadFile output written to path :"
										+ filepath);
					} while (true);
					outstream.flush();
					outstream.close();
					dataInStream.close();
					// The path is assigned only after the output has been flushed and both streams
					// closed without error.
					returnUri = filepath;
				}

			} catch (MalformedURLException e) {
				AppLog.logVerbose("SmartChat:ServiceActivationUtil",
						"MalformedURLException " + e.getMessage());
				e.printStackTrace();
				returnUri = filepath;
			} catch (FileNotFoundException e) {
				AppLog.logVerbose("SmartChat:ServiceActivationUtil",
						"FileNotFoundException " + e.getMessage());
				e.printStackTrace();
				returnUri = filepath;
			} catch (IOException e) {
				AppLog.logVerbose("SmartChat:ServiceActivationUtil",
						"IOException " + e.getMessage());
				e.printStackTrace();
				returnUri = filepath;
			}
			}
		} finally {
			AppLog.logWarning("SmartChat:ServiceActivationUtil",
					"DownloadFile Certurl: Finally");
		}
		}
		return returnUri;
	}

	/**
	 * The message must start with msgFormatInput, compared ignoring case. Everything after that
	 * prefix is returned with all whitespace removed and with no digit or length check. Example:
	 * format "Code:" and message "code: 12 34" give "1234".
	 */
	public static String extractOneTimePassword(String message,
			String msgFormatInput) {
		AppLog.logWarning("SmartChat:ServiceActivationUtil", "Enter Extract Code");
		String oneTimePassword = null;
		if (message == null || msgFormatInput == null) {
			AppLog.logWarning("SmartChat:ServiceActivationUtil",
					"returning null because either message is null or msgFormatInput is null");
			return oneTimePassword;
		}

		if (!message.toLowerCase().startsWith(msgFormatInput.toLowerCase())) {
			AppLog.logWarning("SmartChat:ServiceActivationUtil","returning null because either message " + message
							+ " does not contain either standard format " + msgFormatInput);
			return null;
		}

		int messageFormatLength = msgFormatInput.length();
		AppLog.logWarning("SmartChat:ServiceActivationUtil",
				"Checking for OTP PWD in message at : " + messageFormatLength);

		oneTimePassword = message.substring(messageFormatLength)
				.replaceAll("\\s", "");

		AppLog.logWarning("SmartChat:ServiceActivationUtil", "oneTimePassword extracted");
		return oneTimePassword;
	}
	
	/**
	 * A country recognised from the number's own prefix by CountryCodeFinder takes priority.
	 * Failing that, selectedIndex is treated as 1-based: values above 0 map to table row
	 * selectedIndex - 1, and 0 or below gives null. Any code found is upper-cased.
	 */
	public static String getCountryRegionCode(String trimmedManualNumber,
			int selectedIndex) {

		String countryRegionCode = null;
		int result = CountryCodeFinder
				.getCountryIndex(trimmedManualNumber);
		if (result > -1) {
			countryRegionCode = CountryCodeTable.getRegionCodeAt(result);
		} else {
			if (selectedIndex > 0) {
				countryRegionCode = CountryCodeTable
						.getRegionCodeAt(selectedIndex - 1);
			}
		}

		if (countryRegionCode != null) {
			countryRegionCode = countryRegionCode.toUpperCase();
		}
		return countryRegionCode;
	}
	
	/**
	 * Null or empty numbers return "" before TelephonyUtils is created. A null country code with a
	 * non-empty number throws NullPointerException at toUpperCase.
	 */
	public static String formatNumber(String numberToFormat,
			String countryCodeToFormat) {
		if (numberToFormat == null || numberToFormat.equals("")) {
			return "";
		}
		TelephonyUtils t = new TelephonyUtils();

		return t.formatNumber(numberToFormat, countryCodeToFormat.toUpperCase());
	}
	
	/**
	 * Builds the number shown to the user. The country code comes from table row selectedIndex -
	 * 1, the region comes from getCountryRegionCode, and the region "be" selects the PIN path. On
	 * that path the E.164 result is grouped by formatWithDashes. Otherwise TelephonyUtils formats
	 * the E.164 number, or the raw input when getNumberInE164Format returned null. A null region
	 * throws at equalsIgnoreCase.
	 */
	public static String getMsisdnForAlert(String trimmedManualNumber,
			int selectedIndex) {
		AppLog.logDebug("SmartChat:ServiceActivationUtil", "Enter getMsisdnForAlert");
		AppLog.logWarning("SmartChat:ServiceActivationUtil", " selectedIndex: " + selectedIndex);
		
		String countryCode = CountryCodeTable
				.getCountryCodeAt(selectedIndex - 1);
		AppLog.logWarning("SmartChat:ServiceActivationUtil", " countryCode: " + countryCode);
		String countryRegionCode = getCountryRegionCode(trimmedManualNumber, selectedIndex);
		AppLog.logWarning("SmartChat:ServiceActivationUtil", " countryRegionCode: " + countryRegionCode);
		
		boolean pinOnRegistration = countryRegionCode
				.equalsIgnoreCase("be");
		
		String numberInE164Format = getNumberInE164Format(trimmedManualNumber, countryCode,
				countryRegionCode, pinOnRegistration);
		String mobileNumber = null;
		if (pinOnRegistration == true) {
			mobileNumber = formatWithDashes(numberInE164Format);
		}
		else {
			if (numberInE164Format != null) {
				AppLog.logWarning("SmartChat:ServiceActivationUtil", "numberInE164Format is Not null");
				mobileNumber = formatNumber(numberInE164Format, countryRegionCode);
			}
			else {
				AppLog.logWarning("SmartChat:ServiceActivationUtil", "numberInE164Format is null");
				mobileNumber = formatNumber(trimmedManualNumber, countryRegionCode);			
				}
		}
		
		return mobileNumber;
	}


    /**
     * Returns true only for a JSON object whose errorCode is "101" and whose message equals
     * "Device is not supported", ignoring case. Null or empty input is false without parsing.
     * Invalid JSON or a missing key makes parsing or getString throw JSONException, which is
     * logged and yields false.
     */
    public static boolean isBlacklistedJson(String message) {
        AppLog.logWarning("SmartChat:ServiceActivationUtil", "Enter isJSONContainingBlackListMsg jsonString: " + message);
        String errorCode = null;
        String msg = null;
        boolean isDeviceBlacklisted = false;

        if (message != null && !message.isEmpty()) {
            try {
                JSONObject jsonObj = new JSONObject(message);
                errorCode = jsonObj.getString("errorCode");
                AppLog.logWarning("SmartChat:ServiceActivationUtil", "errorCode: " + errorCode);
                msg = jsonObj.getString("message");
                AppLog.logWarning("SmartChat:ServiceActivationUtil", "message: " + msg);
                if (errorCode != null && errorCode.equals("101") && msg != null
                        && msg.equalsIgnoreCase("Device is not supported")) {
                    isDeviceBlacklisted = true;
                }
            }
            catch (JSONException e) {
            	AppLog.logVerbose("SmartChat:ServiceActivationUtil", "JSONException error: " + e.getMessage());
            }
        }
        AppLog.logWarning("SmartChat:ServiceActivationUtil", "isJSONContainingBlackListMsg isDeviceBlacklisted: " + isDeviceBlacklisted);
        return isDeviceBlacklisted;
    }
    
    /**
     * The lookup runs only while countryCodeIndex is -1. Once findIndexOfCountry returns any other
     * value, that index is returned on every later call, whatever countryCode is passed, for the
     * life of the process.
     */
    public static int getIndexFromCountryCode(String countryCode) {
    	
    	AppLog.logWarning("SmartChat:ServiceActivationUtil", "Enter getIndexFromCountryCode countryCode: " + countryCode 
				+ " countryCodeIndex: " + countryCodeIndex);
		if(countryCodeIndex == -1) {
			countryCodeIndex = CountryCodeTable.findIndexOfCountry(countryCode);
		}
		AppLog.logWarning("SmartChat:ServiceActivationUtil", "Exit getIndexFromCountryCode countryCodeIndex: " + countryCodeIndex);
		return countryCodeIndex;
	}

    /** True while an activation waits for the permission screen to return. */
    public static boolean activationInProgress = false;

    /**
     * The result depends only on the static activationInProgress field, not on the context passed
     * in.
     */
    public static boolean isActivationInProgress(Context context) {
        return activationInProgress;
    }

    /**
     * Writes the enum's integer code under IS_APP_BLACKLISTED and calls commit on the value
     * returned by putIntPref. A null errorCode throws at getCode.
     */
    public static void setBlackListErrorCode(BlacklistErrorCode errorCode) {
        AppLog.logWarning("SmartChat:ServiceActivationUtil", "setBlackListErrorCode " + errorCode);
        ScConfig.getInstance()
                .putIntPref("IS_APP_BLACKLISTED", errorCode.getCode()).commit();
    }
}
