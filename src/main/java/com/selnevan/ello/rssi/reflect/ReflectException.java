/*
 * Unchecked exception thrown by the reflection helpers, optionally carrying a message and the
 * underlying cause.
 */
package com.selnevan.ello.rssi.reflect;

public class ReflectException extends RuntimeException {

	public ReflectException() {
		
	}

	public ReflectException (String detailMessage) {
		super(detailMessage);
	}
	
	public ReflectException (String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
