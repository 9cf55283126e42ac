/*
 * Plain mutable holder of one conversation's notification data, with ids, flags and counts filled
 * in by callers. members keeps insertion order and drops entries that NgnPhoneNumber.equals treats
 * as equal.
 */
package com.selnevan.ello.ngn.model;

import java.util.LinkedHashSet;

/**
 * An unread conversation as the notifications show it: its last message and how many are unread.
 */
public class Contact2 {
	public int eventType;
	public int threadId;
	public int groupId;
	public int groupFlag;
	public int isGroupMessage;
	public int contactId;
	public int unreadCount;
	public String number;
	/**
	 * The members' numbers of a group conversation.
	 */
	public LinkedHashSet<NgnPhoneNumber> members;
	public String snippet;
	public long timestamp;
}
