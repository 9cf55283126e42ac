/*
 * Shared static date-format patterns (time of day, ISO-8601 with millis, with zone offset or
 * local, full month name, and a ctime-like layout), plus a single-letter regex and the HTML MIME
 * type string, for use by other classes.
 */
package com.selnevan.ello;

import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class DateFormats {
	static public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	static public SimpleDateFormat isoFormatMillis = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	static public SimpleDateFormat isoFormatOffset = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ");

	static public SimpleDateFormat isoFormatLocal = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");

	static public SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");

	static public SimpleDateFormat asctimeFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy");

	static {
		// Lenient parsing lets out-of-range fields roll over instead of failing the parse.
		asctimeFormat.setLenient(true);
	}

	public static final Pattern letterPattern = Pattern.compile("[a-zA-Z]" );
	public static String htmlMimeType = "text/html";
	
}
