/*
 * Maps between positions in CountryList.CountryCode and the region codes and calling codes of its
 * constants. A lazily built map picks one representative row for each region code. Lookups by
 * index read the constant array directly. findIndexOfCountry accepts a calling code with or
 * without "+", or a region code, and uses the map to choose among rows that share a code.
 */
package com.selnevan.ello.activation;

import java.util.HashMap;
import java.util.Map;

import com.selnevan.ello.activation.CountryList.CountryCode;
import com.selnevan.ello.log.AppLog;

/**
 * The country table behind the activation country spinner. Index i is the i-th constant of
 * CountryList.CountryCode (spinner position i + 1).
 */
public class CountryCodeTable {

	private static final String TAG = "SmartChat:CountryCodeTable";

	/** Lower-case region code to table index; null until loadCountryTable() runs. */
	public static Map<String, Integer> countryIndexMap;

	/**
	 * Captured once; values() returns a new array each call, so all lookups share this one.
	 */
	private static final CountryCode[] COUNTRIES = CountryCode.values();

	public static void init() {
		// Built on first use. loadCountryTable builds the map locally and assigns the field only
		// when it is complete.
		if (countryIndexMap == null) {
			loadCountryTable();
		}
	}

	/**
	 * Where several rows share a region (Georgia and Abkhazia, Cuba and Guantanamo Bay), the row
	 * with the shortest calling code stands for the region.
	 */
	public static synchronized void loadCountryTable() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (int i = 0; i < COUNTRIES.length; i++) {
			String region = COUNTRIES[i].getRegionCode();
			Integer old = map.get(region);
			// A row replaces the region's current one only with a strictly shorter calling code.
			// On equal lengths the earlier row stays.
			if (old == null || COUNTRIES[old].getCallingCode().length() > COUNTRIES[i].getCallingCode().length()) {
				map.put(region, i);
			}
		}
		countryIndexMap = map;
		AppLog.logDebug(TAG, "loadCountryTable: " + COUNTRIES.length + " countries");
	}

	/** The lower-case region code at a table index, or null when the index is outside the table. */
	public static String getRegionCode(int index) {
		if (index < 0 || index >= COUNTRIES.length) {
			return null;
		}
		return COUNTRIES[index].getRegionCode();
	}

	public static String getRegionCodeAt(int index) {
		return getRegionCode(index);
	}

	/** The calling code ("+32") at a table index, or null when the index is outside the table. */
	public static String getCountryCodeAt(int index) {
		if (index < 0 || index >= COUNTRIES.length) {
			return null;
		}
		return COUNTRIES[index].getCallingCode();
	}

	/** The region code for a configured country code, given as a calling code or a region code. */
	public static String getRegionCode(String countryCode) {
		// An unknown code gives -1, which the range check in getRegionCode(int) turns into null.
		return getRegionCode(findIndexOfCountry(countryCode));
	}

	/**
	 * The table index of a country given as a calling code ("32", "+32") or a region code ("be"),
	 * or -1 when none matches.
	 */
	public static int findIndexOfCountry(String countryCode) {
		if (countryCode == null || countryCode.trim().isEmpty()) {
			return -1;
		}
		String code = countryCode.trim();
		if (code.matches("\\+?[0-9]+")) {
			// "32" and "+32" both become "+32" before comparison with the stored calling codes.
			String calling = code.startsWith("+") ? code : "+" + code;
			int found = -1;
			for (int i = 0; i < COUNTRIES.length; i++) {
				// The first row with the calling code is taken. A later row replaces it only when
				// that later row represents its own region in the map. So the result is the last
				// matching representative row, or the first match when none represents its region.
				if (COUNTRIES[i].getCallingCode().equals(calling)
						&& (found == -1 || i == indexOfRegion(COUNTRIES[i].getRegionCode()))) {
					found = i;
				}
			}
			return found;
		}
		// Region codes are matched lower-cased, so "BE" and "be" find the same row.
		return indexOfRegion(code.toLowerCase());
	}

	private static int indexOfRegion(String region) {
		// Builds the map if needed, so lookups work even before init is called.
		init();
		Integer index = countryIndexMap.get(region);
		return index == null ? -1 : index;
	}
}
