/*
 * Parcelable SMS record of public fields: eighteen ints, then number and text, then the timestamp.
 * The parcel carries no field names, so writeToParcel and readFromParcel must keep exactly this
 * order and these types. Fields left unset are written as zero or null.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An SMS as the engine, the message store and the sender pass it on.
 */
public class NgnEventSMS implements Parcelable
{
	public int messageId;
	public int threadId;
	public int conversationId;
	public int groupId;
	public int groupFlag;
	public int contactId;
	public int direction;
	public int status;
	public int retryCount;
	public int read;
	public int locked;
	public int path;
	public int simSlot;
	public int msgType;
	public int eventType;
	public int priority;
	public int partCount;
	public int unreadCount;
	public String number;
	public String text;
	public long timestamp;

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// readFromParcel reads these fields in exactly this order.
		dest.writeInt(messageId);
		dest.writeInt(threadId);
		dest.writeInt(conversationId);
		dest.writeInt(groupId);
		dest.writeInt(groupFlag);
		dest.writeInt(contactId);
		dest.writeInt(direction);
		dest.writeInt(status);
		dest.writeInt(retryCount);
		dest.writeInt(read);
		dest.writeInt(locked);
		dest.writeInt(path);
		dest.writeInt(simSlot);
		dest.writeInt(msgType);
		dest.writeInt(eventType);
		dest.writeInt(priority);
		dest.writeInt(partCount);
		dest.writeInt(unreadCount);
		dest.writeString(number);
		dest.writeString(text);
		dest.writeLong(timestamp);
	}

	/**
	 * Reads the whole record at construction, so the parcel must be positioned at a record written
	 * by writeToParcel.
	 */
	public NgnEventSMS(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Overwrites every field, so one instance can be refilled. Following the write order, the
	 * fifteenth int read is eventType and the eighteenth is unreadCount.
	 */
	public void readFromParcel(Parcel in) {
		messageId = in.readInt();
		threadId = in.readInt();
		conversationId = in.readInt();
		groupId = in.readInt();
		groupFlag = in.readInt();
		contactId = in.readInt();
		direction = in.readInt();
		status = in.readInt();
		retryCount = in.readInt();
		read = in.readInt();
		locked = in.readInt();
		path = in.readInt();
		simSlot = in.readInt();
		msgType = in.readInt();
		eventType = in.readInt();
		priority = in.readInt();
		partCount = in.readInt();
		unreadCount = in.readInt();
		number = in.readString();
		text = in.readString();
		timestamp = in.readLong();
	}

	/**
	 * Fields start at zero or null until set.
	 */
	public NgnEventSMS() {
	}

	@Override
	public int describeContents() {
	// The record holds no file descriptors, so 0 is returned.
	return 0;
	}

	public static final Parcelable.Creator<NgnEventSMS> CREATOR = new Parcelable.Creator<NgnEventSMS>() {
		public NgnEventSMS createFromParcel(Parcel in) {
			// CREATOR rebuilds each record through the Parcel constructor.
			return new NgnEventSMS(in);
		}

		public NgnEventSMS[] newArray(int size) {
			// Returns an array of nulls of the given length, as Parcelable.Creator requires.
			return new NgnEventSMS[size];
		}
	};
}
