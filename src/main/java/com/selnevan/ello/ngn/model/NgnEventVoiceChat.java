/*
 * Parcelable call record of public fields. The parcel layout is four ints, duration as a long,
 * number and msisdn, then date and startTimestamp as longs. writeToParcel and readFromParcel must
 * keep this order, and CREATOR rebuilds a record through the Parcel constructor.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A voice call event (a call over Wi-Fi or the mobile line) for the conversation list.
 */
public class NgnEventVoiceChat implements Parcelable
{
	public int callType;
	public int callCategory;
	public int read;
	public int source;
	public long duration;
	public String number;
	public String msisdn;
	public long date;
	public long startTimestamp;

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// readFromParcel reads these fields in exactly this order.
		dest.writeInt(callType);
		dest.writeInt(callCategory);
		dest.writeInt(read);
		dest.writeInt(source);
		dest.writeLong(duration);
		dest.writeString(number);
		dest.writeString(msisdn);
		dest.writeLong(date);
		dest.writeLong(startTimestamp);
	}

	/**
	 * Reads the whole record at construction, from a parcel positioned at a record written by
	 * writeToParcel.
	 */
	public NgnEventVoiceChat(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Overwrites every field. A long read as an int here, such as duration, would misalign every
	 * field after it.
	 */
	public void readFromParcel(Parcel in) {
		callType = in.readInt();
		callCategory = in.readInt();
		read = in.readInt();
		source = in.readInt();
		duration = in.readLong();
		number = in.readString();
		msisdn = in.readString();
		date = in.readLong();
		startTimestamp = in.readLong();
	}

	/**
	 * Fields start at zero or null until set.
	 */
	public NgnEventVoiceChat() {
	}

	@Override
	public int describeContents() {
	// The record holds no file descriptors, so 0 is returned.
	return 0;
	}

	public static final Parcelable.Creator<NgnEventVoiceChat> CREATOR = new Parcelable.Creator<NgnEventVoiceChat>() {
		public NgnEventVoiceChat createFromParcel(Parcel in) {
			return new NgnEventVoiceChat(in);
		}

		public NgnEventVoiceChat[] newArray(int size) {
			return new NgnEventVoiceChat[size];
		}
	};
}
