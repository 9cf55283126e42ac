/*
 * Plain holder of three failure strings, next to an enum listing failure kinds.
 */
package com.selnevan.ello.analytics;

public class FailureReport
{

	public FailureReport(String det, String reas, String siz)
	{
		// The first argument is stored as reason and the second as details.
		this.reason = det;
		this.details = reas;
		this.source = siz;
	}

	public enum FailureType
	{
		BROADCAST_INTENT_FAILURE, MESSAGE_DB_FORMAT, REFLECTION_METHOD, DUAL_SIM_OUTGOING_CALL_INTENT, NATIVE_SUPPORT
	}

	public String details;

	public String reason;

	public String source;
}
