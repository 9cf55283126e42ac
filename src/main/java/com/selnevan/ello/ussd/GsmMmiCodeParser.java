/*
 * Classifies a dialed string as a GSM supplementary-service or USSD code. newFromDialString, the
 * only way to build an instance, cuts the string at the first comma or semicolon, matches the rest
 * against mmiPattern and fills dialCode, action, serviceCode, sia and tail from its groups.
 * Strings that do not match may still yield a dial-code-only or tail-only instance through the '#'
 * and short-code checks, or null. The query methods then read those fields: the prefix checks look
 * at action, the isServiceCode checks at the digits, and isInvalid combines them.
 */
package com.selnevan.ello.ussd;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.selnevan.ello.log.AppLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GsmMmiCodeParser {
	private String dialCode;
	private String action;
	private String serviceCode; // e.g. '03'
	private String sia, tail;
	private static String[] shortCodes;
	
	/**
	 * Group 1 is the code up to its closing '#', group 2 the prefix, group 3 the two or three
	 * service digits, group 5 the first '*'-separated field and group 12 whatever follows the '#';
	 * "*#21#" gives prefix "*#", service "21" and no tail.
	 */
	static Pattern mmiPattern = Pattern.compile("((\\*|#|\\*#|\\*\\*|##)(\\d{2,3})(\\*([^*#]*)(\\*([^*#]*)(\\*([^*#]*)(\\*([^*#]*))?)?)?)?#)(.*)");

	/**
	 * Returns null when no branch applies, including a matched two-digit short code; dialString
	 * must not be null.
	 */
	public static GsmMmiCodeParser newFromDialString(String dialString, Context context, boolean inCall) {

		GsmMmiCodeParser ret = null;
		AppLog.logDebug("SmartChat:GsmMmiCodeParser", "Enter newFromDialString inputDialString: " + dialString);
		String[] tmpString;
		tmpString = splitDialString(dialString);
		dialString = tmpString[0];
		Matcher m = mmiPattern.matcher(dialString);

		if (m.matches()) {
			AppLog.logDebug("SmartChat:GsmMmiCodeParser", "newFromDialString m.matches");
			ret = new GsmMmiCodeParser();
			ret.dialCode = nullIfEmpty(m.group(1));
			ret.action = nullIfEmpty(m.group(2));
			ret.serviceCode = nullIfEmpty(m.group(3));
			ret.sia = nullIfEmpty(m.group(5));
			ret.tail = nullIfEmpty(m.group(12));
			// For "*21#*22#", group 1 stops at the first '#' and the tail "*22#" ends with '#', so
			// a fresh instance keeps only the whole string as dialCode; with no action, isInvalid
			// reports it.
			if(ret.tail != null && ret.tail.endsWith("#") && dialString.endsWith("#")) {
				// The tail is itself a code: keep the whole string as one dial code
				ret = new GsmMmiCodeParser();
				ret.dialCode = dialString;
			}

		} else if (dialString.endsWith("#")) {
			AppLog.logDebug("SmartChat:GsmMmiCodeParser", "newFromDialString endsWith #");
			ret = new GsmMmiCodeParser();
			// A string ending in '#' that fails the pattern, such as "1234#", becomes a dial code
			// without an action, which isInvalid reports.
			ret.dialCode = dialString;
		} else if (isTwoDigitShortCode(context, dialString)) {			
			  AppLog.logDebug("SmartChat:GsmMmiCodeParser", "newFromDialString isTwoDigitShortCode");
			  // No action required
		} else if(isShortCode(dialString, context, inCall)) {
			AppLog.logDebug("SmartChat:GsmMmiCodeParser", "newFromDialString isShortCode");
			ret = new GsmMmiCodeParser();
			// Short codes keep the number in tail with no dialCode, which also makes isInvalid
			// true.
			ret.tail = dialString;
		}
		

		
		AppLog.logDebug("SmartChat:GsmMmiCodeParser", "Exit newFromDialString");
		return ret;
	}

	private GsmMmiCodeParser() {
		
	}

	public boolean isKnownService() {
		return isServiceCode75() || isServiceCode30() || isServiceCode21() || isServiceCode43()
				|| isServiceCode36() || isServiceCode59() || isServiceCode33();
	}

	/**
	 * "*#21#" passes all three tests and is valid, while "*99#" matches the pattern but its
	 * service code is in none of the lists.
	 */
	public boolean isInvalid() {

		// Is this formatted like a standard supplementary service code?
		return (dialCode != null && action == null)
				|| (tail != null && dialCode == null) || (!isKnownService());
	}

	public boolean isServiceCode75() {
		return serviceCode != null
				&& (serviceCode.equals("75") || serviceCode.equals("750")
						|| serviceCode.equals("751")
						|| serviceCode.equals("752")
						|| serviceCode.equals("753") || serviceCode
						.equals("754"));
	}

	public boolean isServiceCode30() {
		return serviceCode != null
				&& (serviceCode.equals("30") || serviceCode.equals("31")
						|| serviceCode.equals("76") || serviceCode.equals("77"));
	}

	/**
	 * Besides code 31 with a '*' or '#' prefix, text must follow the closing '#', as in
	 * "#31#5551234".
	 */
	public boolean isClirRequest() {
		return serviceCode != null && serviceCode.equals("31")
				&& (tail != null) && (isActivation() || isDeactivation());
	}

	public boolean isServiceCode21() {
		return serviceCode != null
				&& (serviceCode.equals("21") || serviceCode.equals("67")
						|| serviceCode.equals("61")
						|| serviceCode.equals("62")
						|| serviceCode.equals("002") || serviceCode
						.equals("004"));
	}

	public boolean isServiceCode43() {
		return serviceCode != null && serviceCode.equals("43");
	}

	public boolean isServiceCode36() {
		return serviceCode != null
				&& (serviceCode.equals("361") || serviceCode.equals("362")
						|| serviceCode.equals("363") || serviceCode
						.equals("360"));
	}

	public boolean isServiceCode59() {
		return serviceCode != null
				&& (serviceCode.equals("591") || serviceCode.equals("592")
						|| serviceCode.equals("593") || serviceCode
						.equals("594"));
	}

	public boolean isServiceCode33() {
		return serviceCode != null
				&& (serviceCode.equals("33") || serviceCode.equals("331")
						|| serviceCode.equals("332") || serviceCode.equals("35")
						|| serviceCode.equals("351") || serviceCode.equals("330")
				 || serviceCode.equals("333") || serviceCode.equals("353"));
	}

	public boolean isActivation() {
		return action != null && action.equals("*");
	}

	public boolean isDeactivation() {
		return action != null && action.equals("#");
	}

	public boolean isInterrogation() {
		return action != null && action.equals("*#");
	}

	/**
	 * Cuts at the first comma, or at the first semicolon only when there is no comma; the second
	 * part keeps the separator, so "*21#,5" gives "*21#" and ",5". newFromDialString uses only the
	 * first part.
	 */
	private static String[] splitDialString(String dialString) {
		int index;

		index = dialString.indexOf(",");
		if (index == -1) {
			index = dialString.indexOf(";");
		}
		String[] retString = new String[2];
		if (index != -1) {
			retString[0] = dialString.substring(0, index);
			retString[1] = dialString.substring(index, dialString.length());
		} else {
			retString[0] = dialString;
			retString[1] = null;
		}
		return retString;

	}

	/**
	 * Groups that match the empty string become null, so the field checks only need a null test.
	 */
	private static String nullIfEmpty(String s) {
		if (s != null && s.length() == 0) {
			return null;
		}

		return s;
	}

	// Checks a two-digit number against the known two-digit short codes
	private static boolean isTwoDigitShortCode(Context context,
			final String nbr) {
		AppLog.logDebug("SmartChat:GsmMmiCodeParser",
				"Enter isTwoDigitShortCode");
		// A one-slot array is created on first use; a null slot never equals nbr, so only slots
		// holding a string can match.
		if (nbr == null || nbr.length() != 2) {
			return false;
		} else {
			if (shortCodes == null) {
				shortCodes = new String[1];
			}
			for (String pattern : shortCodes) {
				AppLog.logDebug("SmartChat:GsmMmiCodeParser",
						"Two Digit Number Pattern " + pattern);

				if (nbr.equals(pattern)) {
					AppLog.logDebug("SmartChat:GsmMmiCodeParser",
							"Two Digit Number Pattern -true");
					return true;
				}
			}
			AppLog.logDebug("SmartChat:GsmMmiCodeParser",
					"Two Digit Number Pattern -false");
			return false;
		}
	}

	private static boolean isShortCode(final String nbr, final Context context,
			final boolean phoneIsInCall) {
		AppLog.logDebug("SmartChat:GsmMmiCodeParser", "Enter isShortCode");
		// Emergency numbers are excluded before the length rules, so a short emergency number is
		// not treated as a short code.
		return (nbr != null) && (nbr.length() != 0)
				&& (!PhoneNumberUtils.isEmergencyNumber(nbr))
				&& isShortCodeUssd(nbr, phoneIsInCall);
	}

	// One- or two-digit numbers are sent as USSD, except two-digit numbers starting with '1' outside a call
	private static boolean isShortCodeUssd(final String nbr,
			final boolean phoneIsInCall) {
		AppLog.logDebug("SmartChat:GsmMmiCodeParser", "Enter isShortCodeUSSD");
		// Outside a call, "5" and "23" count as USSD while "12" does not; during a call any one-
		// or two-digit number does, and longer numbers never do.
		if ((nbr == null) || (nbr.length() > 2)) {
			return false;
		}
		if (phoneIsInCall) {
			AppLog.logDebug("SmartChat:GsmMmiCodeParser",
					"isShortCodeUSSD Condition phoneIsInCall");
			return true;
		}
		if ((nbr.length() != 2) || (nbr.charAt(0) != '1')) {
			AppLog.logDebug("SmartChat:GsmMmiCodeParser",
					"isShortCodeUSSD Condition != 1");
			return true;
		}
		return false;
	}

}
