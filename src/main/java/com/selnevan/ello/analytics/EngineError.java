/*
 * Stores one engine error as a detail text, a timestamp and an error kind, which the constructor
 * converts from its name string into the nested enum.
 */
package com.selnevan.ello.analytics;

public class EngineError
{
	public enum EngineErrorType
	{
		TOO_MANY_REG_FAILURES, UNKNOWN_SIM, NOT_DEFAULT_APP_IN_VLR, AUDIO_PREP_ISSUE, STACK_HUNG, BLACK_LISTED, APP_EXPIRY,
		ENGINE_TIMEOUT
	}

	public EngineError(String detail, String err, long ts)
	{
		EngineErrorType error = null;
		this.timestamp = ts;
		this.detail = detail;
		// A name must equal an enum constant exactly, case included; an unmatched name leaves
		// error null, and a null err throws NullPointerException at this first comparison.
		if (err.equals("TOO_MANY_REG_FAILURES"))
		{
			error = EngineErrorType.TOO_MANY_REG_FAILURES;
		} else if (err.equals("UNKNOWN_SIM"))
		{
			error = EngineErrorType.UNKNOWN_SIM;
		} else if (err.equals("NOT_DEFAULT_APP_IN_VLR"))
		{
			error = EngineErrorType.NOT_DEFAULT_APP_IN_VLR;
		} else if (err.equals("AUDIO_PREP_ISSUE"))
		{
			error = EngineErrorType.AUDIO_PREP_ISSUE;
		} else if (err.equals("STACK_HUNG"))
		{
			error = EngineErrorType.STACK_HUNG;
		} else if (err.equals("BLACK_LISTED"))
		{
			error = EngineErrorType.BLACK_LISTED;
		} else if (err.equals("APP_EXPIRY"))
		{
			error = EngineErrorType.APP_EXPIRY;
		} else if (err.equals("ENGINE_TIMEOUT"))
		{
			error = EngineErrorType.ENGINE_TIMEOUT;
		}
		// Assigned once after the chain, so every path, matched or not, sets the field.
		this.error = error;

	}

	public String detail;
	public EngineErrorType error;
	public long timestamp;

}
