/*
 * Parcelable chat record of public fields: ten ints, then number and text, then two timestamps.
 * The parcel carries no field names, so writeToParcel and readFromParcel must list the fields in
 * the same order and types. A new field must be added at the same position in both methods.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chat message as the engine stores it.
 */
public class NgnEventChat implements Parcelable
{
	public int messageId;
	public int groupId;
	public int chatType;
	public int status;
	public int read;
	public int retryCount;
	public int deliveryRequired;
	public int deliverySent;
	public int displayedRequired;
	public int displayedSent;
	public String number;
	public String text;
	public long timestamp;
	public long timestampNetwork;

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// readFromParcel reads these fields in exactly this order.
		dest.writeInt(messageId);
		dest.writeInt(groupId);
		dest.writeInt(chatType);
		dest.writeInt(status);
		dest.writeInt(read);
		dest.writeInt(retryCount);
		dest.writeInt(deliveryRequired);
		dest.writeInt(deliverySent);
		dest.writeInt(displayedRequired);
		dest.writeInt(displayedSent);
		dest.writeString(number);
		dest.writeString(text);
		dest.writeLong(timestamp);
		dest.writeLong(timestampNetwork);
	}

	/**
	 * Fills every field at construction, so the parcel must be positioned at a record written by
	 * writeToParcel.
	 */
	public NgnEventChat(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Overwrites all fields, so a reused instance can be refilled. The reads mirror the writes, so
	 * the tenth int read is displayedSent.
	 */
	public void readFromParcel(Parcel in) {
		messageId = in.readInt();
		groupId = in.readInt();
		chatType = in.readInt();
		status = in.readInt();
		read = in.readInt();
		retryCount = in.readInt();
		deliveryRequired = in.readInt();
		deliverySent = in.readInt();
		displayedRequired = in.readInt();
		displayedSent = in.readInt();
		number = in.readString();
		text = in.readString();
		timestamp = in.readLong();
		timestampNetwork = in.readLong();
	}

	/**
	 * Fields start at zero or null until set.
	 */
	public NgnEventChat() {
	}

	@Override
	public int describeContents() {
	// No file descriptors are written, so no content flags are reported.
	return 0;
	}

	public static final Parcelable.Creator<NgnEventChat> CREATOR = new Parcelable.Creator<NgnEventChat>() {
		public NgnEventChat createFromParcel(Parcel in) {
			// CREATOR rebuilds a record through the Parcel constructor.
			return new NgnEventChat(in);
		}

		public NgnEventChat[] newArray(int size) {
			return new NgnEventChat[size];
		}
	};
}
