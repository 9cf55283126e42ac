/*
 * Maps the international dialling prefix at the start of a phone number to a CountryCode constant
 * and returns that constant's ordinal. getCountryIndex removes formatting characters, then tries
 * prefixes of five, four, three, two and one digits in that order and stops at the first match, so
 * a longer prefix wins over a shorter one that starts it (for example 1242 is tried before 1).
 * Each find method parses its argument with Integer.parseInt and switches on the number, returning
 * null when no case matches or the text is not a number. The only state is the log tag, and every
 * method is static.
 */
package com.selnevan.ello.activation;

import com.selnevan.ello.activation.CountryList.CountryCode;
import com.selnevan.ello.log.AppLog;

/**
 * Class to match the country code in a phone number to a country.
 *
 */
public class CountryCodeFinder {

	/**
	 * Resolves a one-digit prefix: 1 gives UNITED_STATES, 7 gives RUSSIA, anything else gives
	 * null. getCountryIndex calls it last, after every longer prefix has failed, so numbers
	 * starting with 1 or 7 only reach here when no two- to five-digit case matched.
	 */
	public static CountryCode findSingleDigitCountry(String strCode) {

		// Every lookup is logged at warning level, so one getCountryIndex call can write up to
		// five of these lines.
		AppLog.logWarning(TAG, "getSingleDigitCountryCode: " + strCode);

		try {

			// A non-digit character, an empty string or a null argument makes parseInt throw
			// NumberFormatException, which is caught below and ends in a null result rather than
			// an exception.
			int nCode = Integer.parseInt(strCode);

			switch (nCode) {

			case 1:
				return CountryCode.UNITED_STATES;

			case 7:
				return CountryCode.RUSSIA;
			}
		} catch (NumberFormatException ex) {
			AppLog.logVerbose(TAG, "NumberFormatException :" + ex.getMessage());
		}
		// Null tells getCountryIndex that this prefix length has no match, so it goes on to the
		// next shorter prefix.
		return null;
	}

	/**
	 * Resolves a two-digit prefix such as 44 to UNITED_KINGDOM. Only codes from 20 to 98 are
	 * listed, so a prefix whose first digit is 1 or 7 never matches here and the search falls
	 * through to findSingleDigitCountry.
	 */
	public static CountryCode findTwoDigitCountry(String strCode) {

		AppLog.logWarning(TAG, "getTwoDigitCountryCode: " + strCode);

		try {

			// Leading zeros are dropped by parseInt: "07" becomes 7, which has no case in this
			// switch, so the method returns null instead of matching a one-digit code.
			int nCode = Integer.parseInt(strCode);

			switch (nCode) {

			case 20:
				return CountryCode.EGYPT;

			case 27:
				return CountryCode.SOUTH_AFRICA;

			case 30:
				return CountryCode.GREECE;

			case 31:
				return CountryCode.NETHERLANDS;

			case 32:
				return CountryCode.BELGIUM;

			case 33:
				return CountryCode.FRANCE;

			case 34:
				return CountryCode.SPAIN;

			case 36:
				return CountryCode.HUNGARY;

			case 39:
				return CountryCode.ITALY;

			case 40:
				return CountryCode.ROMANIA;

			case 41:
				return CountryCode.SWITZERLAND;

			case 43:
				return CountryCode.AUSTRIA;

			case 44:
				return CountryCode.UNITED_KINGDOM;

			case 45:
				return CountryCode.DENMARK;

			case 46:
				return CountryCode.SWEDEN;

			case 47:
				return CountryCode.NORWAY;

			case 48:
				return CountryCode.POLAND;

			case 49:
				return CountryCode.GERMANY;

			case 51:
				return CountryCode.PERU;

			case 52:
				return CountryCode.MEXICO;

			case 53:
				return CountryCode.CUBA;

			case 54:
				return CountryCode.ARGENTINA;

			case 55:
				return CountryCode.BRAZIL;

			case 56:
				return CountryCode.CHILE;

			case 57:
				return CountryCode.COLOMBIA;

			case 58:
				return CountryCode.VENEZUELA;

			case 60:
				return CountryCode.MALAYSIA;

			case 61:
				return CountryCode.AUSTRALIA;

			case 62:
				return CountryCode.INDONESIA;

			case 63:
				return CountryCode.PHILIPPINES;

			case 64:
				return CountryCode.NEW_ZEALAND;

			case 65:
				return CountryCode.SINGAPORE;

			case 66:
				return CountryCode.THAILAND;

			case 76:
				return CountryCode.KAZAKHSTAN;

			case 81:
				return CountryCode.JAPAN;

			case 82:
				return CountryCode.KOREA_SOUTH;

			case 84:
				return CountryCode.VIETNAM;

			case 86:
				return CountryCode.CHINA;

			case 90:
				return CountryCode.TURKEY;

			case 91:
				return CountryCode.INDIA;

			case 92:
				return CountryCode.PAKISTAN;

			case 93:
				return CountryCode.AFGHANISTAN;

			case 94:
				return CountryCode.SRI_LANKA;

			case 95:
				return CountryCode.BURMA;

			case 98:
				return CountryCode.IRAN;

			}
		} catch (NumberFormatException ex) {
			AppLog.logVerbose(TAG, "NumberFormatException :" + ex.getMessage());
		}
		// Reached both for an unmatched number and after a parse failure has been logged.
		return null;
	}

	/**
	 * Resolves a three-digit prefix such as 353 to IRELAND. Case order inside the switch does not
	 * affect matching, so 263 is found even though it comes after 267.
	 */
	public static CountryCode findThreeDigitCountry(String strCode) {

		AppLog.logWarning(TAG, "getThreeDigitCountryCode: " + strCode);

		try {

			// As with the shorter lookups, "044" parses to 44, which is below every case here, so
			// it yields null.
			int nCode = Integer.parseInt(strCode);

			switch (nCode) {

			case 211:
				return CountryCode.SOUTH_SUDAN;

			case 212:
				return CountryCode.MOROCCO;

			case 213:
				return CountryCode.ALGERIA;

			case 216:
				return CountryCode.TUNISIA;

			case 218:
				return CountryCode.LIBYA;

			case 220:
				return CountryCode.GAMBIA;

			case 221:
				return CountryCode.SENEGAL;

			case 222:
				return CountryCode.MAURITANIA;

			case 223:
				return CountryCode.MALI;

			case 224:
				return CountryCode.GUINEA;

			case 225:
				return CountryCode.COTE_D_IVOIRE;

			case 226:
				return CountryCode.BURKINA_FASO;

			case 227:
				return CountryCode.NIGER;

			case 228:
				return CountryCode.TOGO;

			case 229:
				return CountryCode.BENIN;

			case 230:
				return CountryCode.MAURITIUS;

			case 231:
				return CountryCode.LIBERIA;

			case 232:
				return CountryCode.SIERRA_LEONE;

			case 233:
				return CountryCode.GHANA;

			case 234:
				return CountryCode.NIGERIA;

			case 235:
				return CountryCode.CHAD;

			case 236:
				return CountryCode.CENTRAL_AFRICAN_REPUBLIC;

			case 237:
				return CountryCode.CAMEROON;

			case 238:
				return CountryCode.CAPE_VERDE;

			case 239:
				return CountryCode.SAO_TOME_AND_PRINCIPE;

			case 240:
				return CountryCode.EQUATORIAL_GUINEA;

			case 241:
				return CountryCode.GABON;

			case 242:
				return CountryCode.CONGO;

			case 243:
				return CountryCode.CONGO_DEMOCRATIC_REPUBLIC_OF_THE_ZAIRE;

			case 244:
				return CountryCode.ANGOLA;

			case 245:
				return CountryCode.GUINEA_BISSAU;

			case 246:
				return CountryCode.BRITISH_INDIAN_OCEAN_TERRITORY;

			case 247:
				return CountryCode.ASCENSION;

			case 248:
				return CountryCode.SEYCHELLES;

			case 249:
				return CountryCode.SUDAN;

			case 250:
				return CountryCode.RWANDA;

			case 251:
				return CountryCode.ETHIOPIA;

			case 252:
				return CountryCode.SOMALIA;

			case 253:
				return CountryCode.DJIBOUTI;

			case 254:
				return CountryCode.KENYA;

			case 255:
				return CountryCode.TANZANIA;

			case 256:
				return CountryCode.UGANDA;

			case 257:
				return CountryCode.BURUNDI;

			case 258:
				return CountryCode.MOZAMBIQUE;

			case 260:
				return CountryCode.ZAMBIA;

			case 261:
				return CountryCode.MADAGASCAR;

			case 262:
				return CountryCode.MAYOTTE;

			case 264:
				return CountryCode.NAMIBIA;

			case 265:
				return CountryCode.MALAWI;

			case 266:
				return CountryCode.LESOTHO;

			case 267:
				return CountryCode.BOTSWANA;

			case 263:
				return CountryCode.ZIMBABWE;

			case 269:
				return CountryCode.COMOROS;

			case 290:
				return CountryCode.SAINT_HELENA;

			case 291:
				return CountryCode.ERITREA;

			case 297:
				return CountryCode.ARUBA;

			case 298:
				return CountryCode.FAROE_ISLANDS;

			case 299:
				return CountryCode.GREENLAND;

			case 350:
				return CountryCode.GIBRALTAR;

			case 351:
				return CountryCode.PORTUGAL;

			case 352:
				return CountryCode.LUXEMBOURG;

			case 353:
				return CountryCode.IRELAND;

			case 354:
				return CountryCode.ICELAND;

			case 355:
				return CountryCode.ALBANIA;

			case 356:
				return CountryCode.MALTA;

			case 357:
				return CountryCode.CYPRUS;

			case 358:
				return CountryCode.FINLAND;

			case 359:
				return CountryCode.BULGARIA;

			case 370:
				return CountryCode.LITHUANIA;

			case 371:
				return CountryCode.LATVIA;

			case 372:
				return CountryCode.ESTONIA;

			case 373:
				return CountryCode.MOLDOVA;

			case 374:
				return CountryCode.ARMENIA;

			case 375:
				return CountryCode.BELARUS;

			case 376:
				return CountryCode.ANDORRA;

			case 377:
				return CountryCode.MONACO;

			case 378:
				return CountryCode.SAN_MARINO;

			case 379:
				return CountryCode.VATICAN_CITY_STATE;

			case 380:
				return CountryCode.UKRAINE;

			case 381:
				return CountryCode.SERBIA;

			case 382:
				return CountryCode.MONTENEGRO;

			case 385:
				return CountryCode.CROATIA;

			case 386:
				return CountryCode.SLOVENIA;

			case 387:
				return CountryCode.BOSNIA_AND_HERZEGOVINA;

			case 389:
				return CountryCode.MACEDONIA;

			case 420:
				return CountryCode.CZECH_REPUBLIC;

			case 421:
				return CountryCode.SLOVAKIA;

			case 423:
				return CountryCode.LIECHTENSTEIN;

			case 500:
				return CountryCode.FALKLAND_ISLANDS;

			case 501:
				return CountryCode.BELIZE;

			case 502:
				return CountryCode.GUATEMALA;

			case 503:
				return CountryCode.EL_SALVADOR;

			case 504:
				return CountryCode.HONDURAS;

			case 505:
				return CountryCode.NICARAGUA;

			case 506:
				return CountryCode.COSTA_RICA;

			case 507:
				return CountryCode.PANAMA;

			case 508:
				return CountryCode.SAINT_PIERRE_AND_MIQUELON;

			case 509:
				return CountryCode.HAITI;

			case 590:
				return CountryCode.SAINT_MARTIN_FRANCE;

			case 591:
				return CountryCode.BOLIVIA;

			case 592:
				return CountryCode.GUYANA;

			case 593:
				return CountryCode.ECUADOR;

			case 594:
				return CountryCode.FRENCH_GUIANA;

			case 595:
				return CountryCode.PARAGUAY;

			case 596:
				return CountryCode.FRENCH_ANTILLES;

			case 597:
				return CountryCode.SURINAME;

			case 598:
				return CountryCode.URUGUAY;

			case 670:
				return CountryCode.EAST_TIMOR;

			case 672:
				return CountryCode.AUSTRALIAN_EXTERNAL_TERRITORIES;

			case 673:
				return CountryCode.BRUNEI_DARUSSALAM;

			case 674:
				return CountryCode.NAURU;

			case 675:
				return CountryCode.PAPUA_NEW_GUINEA;

			case 676:
				return CountryCode.TONGA;

			case 677:
				return CountryCode.SOLOMON_ISLANDS;

			case 678:
				return CountryCode.VANUATU;

			case 679:
				return CountryCode.FIJI;

			case 680:
				return CountryCode.PALAU;

			case 681:
				return CountryCode.WALLIS_AND_FUTUNA;

			case 682:
				return CountryCode.COOK_ISLANDS;

			case 683:
				return CountryCode.NIUE;

			case 685:
				return CountryCode.SAMOA;

			case 686:
				return CountryCode.KIRIBATI;

			case 687:
				return CountryCode.NEW_CALEDONIA;

			case 688:
				return CountryCode.TUVALU;

			case 689:
				return CountryCode.FRENCH_POLYNESIA;

			case 690:
				return CountryCode.TOKELAU;

			case 691:
				return CountryCode.MICRONESIA_FEDERATED_STATES_OF;

			case 692:
				return CountryCode.MARSHALL_ISLANDS;

			case 800:
				return CountryCode.INTERNATIONAL_FREEPHONE_SERVICE;

			case 808:
				return CountryCode.INTERNATIONAL_SHARED_COST_SERVICE_ISCS;

			case 850:
				return CountryCode.KOREA_NORTH;

			case 852:
				return CountryCode.HONG_KONG;

			case 853:
				return CountryCode.MACAU;

			case 855:
				return CountryCode.CAMBODIA;

			case 856:
				return CountryCode.LAOS;

			case 870:
				return CountryCode.INMARSAT_SNAC;

			case 878:
				return CountryCode.UNIVERSAL_PERSONAL_TELECOMMUNICATIONS_UPT;

			case 880:
				return CountryCode.BANGLADESH;

			case 881:
				return CountryCode.GLOBAL;

			case 886:
				return CountryCode.TAIWAN;

			case 960:
				return CountryCode.MALDIVES;

			case 961:
				return CountryCode.LEBANON;

			case 962:
				return CountryCode.JORDAN;

			case 963:
				return CountryCode.SYRIA;

			case 964:
				return CountryCode.IRAQ;

			case 965:
				return CountryCode.KUWAIT;

			case 966:
				return CountryCode.SAUDI_ARABIA;

			case 967:
				return CountryCode.YEMEN;

			case 968:
				return CountryCode.OMAN;

			case 970:
				return CountryCode.PALESTINIAN_TERRITORIES;

			case 971:
				return CountryCode.UNITED_ARAB_EMIRATES;

			case 972:
				return CountryCode.ISRAEL;

			case 973:
				return CountryCode.BAHRAIN;

			case 974:
				return CountryCode.QATAR;

			case 975:
				return CountryCode.BHUTAN;

			case 976:
				return CountryCode.MONGOLIA;

			case 977:
				return CountryCode.NEPAL;

			case 992:
				return CountryCode.TAJIKISTAN;

			case 993:
				return CountryCode.TURKMENISTAN;

			case 994:
				return CountryCode.AZERBAIJAN;

			case 995:
				return CountryCode.GEORGIA;

			case 996:
				return CountryCode.KYRGYZSTAN;

			case 998:
				return CountryCode.UZBEKISTAN;

			}
		} catch (NumberFormatException ex) {
			AppLog.logVerbose(TAG, "NumberFormatException :" + ex.getMessage());
		}
		// Null lets the caller fall back to a two-digit lookup on the same digits.
		return null;
	}

	/**
	 * Resolves a four-digit prefix. Most cases are 1 followed by three digits, and because
	 * getCountryIndex tries this length before the single digit, "+1 876 ..." returns JAMAICA
	 * rather than UNITED_STATES. Prefixes such as 5999 and 8816 likewise win over the shorter 599
	 * or 881 entries.
	 */
	public static CountryCode findFourDigitCountry(String strCode) {

		AppLog.logWarning(TAG, "getFourDigitCountryCode: " + strCode);

		try {

			int nCode = Integer.parseInt(strCode);

			switch (nCode) {

			case 1242:
				return CountryCode.BAHAMAS;

			case 1246:
				return CountryCode.BARBADOS;

			case 1264:
				return CountryCode.ANGUILLA;

			case 1268:
				return CountryCode.ANTIGUA_AND_BARBUDA;

			case 1284:
				return CountryCode.BRITISH_VIRGIN_ISLANDS;

			case 1340:
				return CountryCode.US_VIRGIN_ISLANDS;

			case 1345:
				return CountryCode.CAYMAN_ISLANDS;

			case 1441:
				return CountryCode.BERMUDA;

			case 1473:
				return CountryCode.GRENADA;

			case 1649:
				return CountryCode.TURKS_AND_CAICOS_ISLANDS;

			case 1664:
				return CountryCode.MONTSERRAT;

			case 1670:
				return CountryCode.NORTHERN_MARIANA_ISLANDS;

			case 1671:
				return CountryCode.GUAM;

			case 1684:
				return CountryCode.AMERICAN_SAMOA;

			case 1721:
				return CountryCode.SINT_MAARTEN_NETHERLANDS;

			case 1758:
				return CountryCode.SAINT_LUCIA;

			case 1767:
				return CountryCode.DOMINICA;

			case 1784:
				return CountryCode.SAINT_VINCENT_AND_THE_GRENADINES;

			case 1787:
				return CountryCode.PUERTO_RICO;

			case 1808:
				return CountryCode.MIDWAY_ISLAND_USA;

			case 1809:
				return CountryCode.DOMINICAN_REPUBLIC;

			case 1868:
				return CountryCode.TRINIDAD_AND_TOBAGO;

			case 1869:
				return CountryCode.NEVIS;

			case 1876:
				return CountryCode.JAMAICA;

			case 2908:
				return CountryCode.TRISTAN_DA_CUNHA;

			case 4779:
				return CountryCode.SVALBARD;

			case 5399:
				return CountryCode.GUANTANAMO_BAY_CUBA;

			case 5993:
				return CountryCode.CARIBBEAN_NETHERLANDS;

			case 5994:
				return CountryCode.SABA;

			case 5997:
				return CountryCode.BONAIRE;

			case 5999:
				return CountryCode.CURACAO;

			case 7840:
				return CountryCode.ABKHAZIA;

			case 8810:
				return CountryCode.ICO_GLOBAL;

			case 8812:
				return CountryCode.ELLIPSO;

			case 8816:
				return CountryCode.IRIDIUM;

			case 8818:
				return CountryCode.GLOBALSTAR;

			}
		} catch (NumberFormatException ex) {
			AppLog.logVerbose(TAG, "NumberFormatException :" + ex.getMessage());
		}
		// Null here leads to a three-digit lookup on the first three of the same digits.
		return null;
	}

	/**
	 * Resolves a five-digit prefix, the longest length tried. The largest possible five-digit
	 * value, 99999, fits easily in an int, so parseInt cannot overflow here.
	 */
	public static CountryCode findFiveDigitCountry(String strCode) {

		AppLog.logWarning(TAG, "getFiveDigitCountryCode: " + strCode);

		try {

			int nCode = Integer.parseInt(strCode);

			switch (nCode) {

			case 35818:
				return CountryCode.ALAND_ISLANDS;

			case 88213:
				return CountryCode.EMSAT;

			case 88216:
				return CountryCode.THURAYA;

			case 99534:
				return CountryCode.SOUTH_OSSETIA;

			}
		} catch (NumberFormatException ex) {
			AppLog.logVerbose(TAG, "NumberFormatException :" + ex.getMessage());
		}
		// Any other five-digit value returns null and the caller moves on to four digits.
		return null;
	}

	/**
	 * Removes '+', spaces, dashes and parentheses from a phone number.
	 */
	private static String stripPhoneFormatting(String strPhoneNumber) {

		// The result is built by appending one character at a time, so digits keep their original
		// order and only the removed characters are missing.
		String strFormattedPhone = "";

		// The index is advanced inside both branches instead of in the loop header, and each
		// branch moves it by exactly one, so every character is visited once.
		for (int i = 0; i < strPhoneNumber.length();) {

			// Only these five characters are removed; dots, letters or other separators stay in
			// the string, and any that land inside a prefix make that prefix fail to parse and
			// give null.
			if (strPhoneNumber.charAt(i) == '+' || strPhoneNumber.charAt(i) == ' ' || strPhoneNumber.charAt(i) == '-'
					|| strPhoneNumber.charAt(i) == '(' || strPhoneNumber.charAt(i) == ')') {
				i++;
			} else {
				strFormattedPhone = strFormattedPhone + strPhoneNumber.charAt(i);
				i++;
			}
		}

		// An input of only formatting characters, such as "+", gives an empty string, which
		// getCountryIndex then rejects through its length checks.
		return strFormattedPhone;
	}

	/**
	 * Tag passed to every AppLog call in this class.
	 */
	private static final String TAG = "SmartChat:CountryCodeFinder";

	/**
	 * Get the index for a country for a given phone number.
	 * 
	 * @param strPhone
	 *            the phone number to search.
	 * @return the ordinal of the matching country code, or -1 if a country
	 *         code was not found.
	 */
	public static int getCountryIndex(String strPhone) {

		// Stays -1 unless one of the lookups below returns a constant, and -1 is what callers
		// receive for any unmatched or unsupported number.
		int nCountryIndex = -1;

		// Numbers without a leading '+' are never looked up and always return -1; a null strPhone
		// throws NullPointerException here.
		if (strPhone.startsWith("+")) {

			// The stripped string holds the whole number, not just the country code, and each
			// lookup below takes a leading substring of it.
			String strCountryCode = stripPhoneFormatting(strPhone);

			AppLog.logWarning(TAG, "countryCodeWithoutPlus : " + strCountryCode);

			// Each k-digit lookup needs more than k+1 digits in total, so at least two digits
			// follow the prefix. For "+1 242 555 0100" the digits are "12425550100", eleven long:
			// "12425" does not match, then "1242" gives BAHAMAS and the remaining steps are
			// skipped.
			if ((nCountryIndex == -1) && (strCountryCode.length() > 6)) {

				CountryCode index = findFiveDigitCountry(strCountryCode.substring(0, 5));

				AppLog.logWarning(TAG, "5 countryIndex : " + index);

				// The returned value is the enum ordinal, so reordering or inserting constants in
				// CountryCode changes the index produced for the same number.
				if (null != index)
					nCountryIndex = index.ordinal();
			}

			// Runs only if the five-digit step was skipped or found nothing; needs at least six
			// digits.
			if ((nCountryIndex == -1) && (strCountryCode.length() > 5)) {

				CountryCode index = findFourDigitCountry(strCountryCode.substring(0, 4));

				AppLog.logWarning(TAG, "4 countryIndex : " + index);

				if (null != index)
					nCountryIndex = index.ordinal();
			}

			// Three-digit step; needs at least five digits, so "+3531234" ("3531234", seven
			// digits) reaches here after the longer steps fail and resolves to IRELAND.
			if ((nCountryIndex == -1) && (strCountryCode.length() > 4)) {

				CountryCode index = findThreeDigitCountry(strCountryCode.substring(0, 3));

				AppLog.logWarning(TAG, "3 countryIndex : " + index);

				if (null != index)
					nCountryIndex = index.ordinal();
			}

			// Two-digit step; needs at least four digits. For "+7123" the digits are "7123", so
			// only this step and the one-digit step run: "71" gives null, then "7" gives RUSSIA.
			if ((nCountryIndex == -1) && (strCountryCode.length() > 3)) {

				CountryCode index = findTwoDigitCountry(strCountryCode.substring(0, 2));

				AppLog.logWarning(TAG, "2 countryIndex : " + index);

				if (null != index)
					nCountryIndex = index.ordinal();
			}

			// Final one-digit step; needs at least three digits, so a stripped number of two or
			// fewer digits always returns -1.
			if ((nCountryIndex == -1) && (strCountryCode.length() > 2)) {

				CountryCode index = findSingleDigitCountry(strCountryCode.substring(0, 1));

				AppLog.logWarning(TAG, "1 countryIndex : " + index);

				if (null != index)
					nCountryIndex = index.ordinal();
			}
		}
		// Either the ordinal of the first constant found, longest prefix first, or -1.
		return nCountryIndex;
	}

}
