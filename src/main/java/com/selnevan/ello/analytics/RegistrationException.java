/*
 * Checked exception that holds only the given detail message.
 */
package com.selnevan.ello.analytics;

public class RegistrationException extends Exception
{
	public RegistrationException(String details)
	{
		super(details);
	}
}
