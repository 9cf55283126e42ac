/*
 * Mutable fields describing one message; status starts at -1 until set.
 */
package com.selnevan.ello.services.messaging.model;

public class MessageRecord {
	public String address;
	public String body;
	public String subject;
	public long timestamp;
	public int threadId;
	public int status = -1;
	public int messageType;
}
