/*
 * Checked exception that carries only the given detail message.
 */
package com.selnevan.ello.analytics;

public class EngineException extends Exception
{

	public EngineException(String details)
	{
		super(details);
	}
}
