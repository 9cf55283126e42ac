/*
 * Plain mutable holder that callers fill with the last event's type, time, snippet, attachment
 * type and direction.
 */
package com.selnevan.ello.ngn.model;

/**
 * The last event of a conversation, copied into the conversation's row.
 */
public class LastEventUpdateHolder {
	public int type;
	public long timestamp;
	public String snippet;
	public int attachment_type;
	public int event_direction;
}
