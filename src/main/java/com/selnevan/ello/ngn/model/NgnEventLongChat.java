/*
 * Plain, non-parcelable holder of one chat message that carries an attachment: ids, status and
 * delivery flags, number and participant, text and body, content type, dataPath with its
 * AttachmentInfo, and three timestamps.
 */
package com.selnevan.ello.ngn.model;

import com.selnevan.ello.ui.model.AttachmentInfo;

/**
 * A chat message with a file (large message mode) as the engine stores it.
 */
public class NgnEventLongChat {
	public int messageId;
	public int groupId;
	public int chatType;
	public int status;
	public int direction;
	public int read;
	public int readStatus;
	public int retryCount;
	public int deliveryRequired;
	public int deliverySent;
	public int displayedRequired;
	public int displayedSent;
	public String number;
	public String participantNumber;
	public String text;
	public String body;
	public String contentType;
	public String dataPath;
	public AttachmentInfo attachment;
	public long timestamp;
	public long timestampNetwork;
	public long originalTimestamp;
}
