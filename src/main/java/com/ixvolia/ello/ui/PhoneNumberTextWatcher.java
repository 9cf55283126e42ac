package com.ixvolia.ello.ui;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.ixvolia.ello.configuration.keys.PrefsConfig;

/**
 * Formats a phone-number field as the user types. Every non-separator character is fed again
 * through libphonenumber's AsYouTypeFormatter, and the whole field is replaced with the result.
 */
public class PhoneNumberTextWatcher implements TextWatcher {
	private AsYouTypeFormatter formatter;
	private boolean selfChanging = false;
	private boolean deleting;

	/**
	 * Constructor. Expects a phone number entry that will be formatted towards
	 * the given country code.
	 */
	public PhoneNumberTextWatcher(String countryCode) {
		// A null region code is rejected here, so the formatter is never built without one.
		if (countryCode == null) {
			throw new java.lang.IllegalArgumentException();
		}
		formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
	}

	public PhoneNumberTextWatcher() {
		this(PrefsConfig.Identity.getCountryCode());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		if (!selfChanging && !deleting && (count > 0)) {
			// Check whether the changed text contains separators
			if (hasSeparator(s, start, count)) {
				reset();
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!selfChanging && !deleting && (count > 0)) {
			// Check whether the changed text contains separators
			if (hasSeparator(s, start, count)) {
				reset();
			}
		}
	}

	@Override
	public synchronized void afterTextChanged(Editable s) {
		// While deleting, no formatting runs. The flag clears itself once the field is empty.
		if (deleting) {
			deleting = s.length() != 0;
			return;
		}
		if (selfChanging) {
			return;
		}
		// Format the number as it is being typed
		String formatted = formatAtCursor(s, Selection.getSelectionEnd(s));
		if (formatted != null) {
			final int cursor = formatter.getRememberedPosition();

			// s.replace calls this watcher again. Without this flag, that nested call would format
			// and replace the text a second time.
			selfChanging = true;

			s.replace(0, s.length(), formatted, 0, formatted.length());

			// We have to force the cursor back to where it belongs
			if (formatted.equals(s.toString())) {
				Selection.setSelection(s, cursor);
			}

			selfChanging = false;
		}
	}

	/**
	 * Rebuilds the formatted text from scratch, and returns null if the text has no non-separator
	 * character. Each key is fed one step late, so the key left of the cursor gets
	 * inputDigitAndRememberPosition. For "123|45" the index is 2, so '3' is remembered.
	 */
	private String formatAtCursor(CharSequence s, int cursor) {
		// Scan the string looking for keystrokes
		// -1 is needed because the cursor is after the digit
		int index = cursor - 1;
		char key = 0;
		String formatted = null;
		boolean hasCursor = false;

		formatter.clear();

		for (int i = 0, len = s.length(); i < len; i++) {
			char c = s.charAt(i);

			// Detect whether this char represents an actual keystroke
			if (PhoneNumberUtils.isNonSeparator(c)) {
				if (key != 0) {
					formatted = formatDigit(key, hasCursor);
					hasCursor = false;
				}
				key = c;
			}
			// If the cursor sits just after a separator, the flag attaches to the pending key
			// before it, so the preceding digit is remembered.
			if (i == index) {
				hasCursor = true;
			}
		}

		// Return the final formatted value
		return (key != 0) ? formatDigit(key, hasCursor) : formatted;
	}

	private String formatDigit(char digit, boolean last) {
		// Remember the position when this character is at the cursor
		return last ? formatter.inputDigitAndRememberPosition(digit) : formatter.inputDigit(digit);
	}

	private void reset() {
		// No action is taken when a separator is changed
	}

	/**
	 * start + count must not exceed s.length().
	 */
	private boolean hasSeparator(CharSequence s, int start, int count) {
		// Return true if string contains formatting characters
		for (int i = start; i < start + count; i++) {
			if (!PhoneNumberUtils.isNonSeparator(s.charAt(i))) {
				return true;
			}
		}
		return false;
	}
}
