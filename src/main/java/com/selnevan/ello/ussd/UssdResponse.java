/*
 * Holds the USSD text and error code read from a USSD XML reply; each stays null when its element
 * is absent.
 */
package com.selnevan.ello.ussd;

public class UssdResponse {
	private String ussdString;
	private String errorCode;

	public String getUssdString() {
		return ussdString;
	}

	public void setUssdString(String ussdString) {
		this.ussdString = ussdString;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
