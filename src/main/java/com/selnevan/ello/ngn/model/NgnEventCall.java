/*
 * Parcelable call-log entry with public fields. Only callType, direction, timestamp, duration,
 * contactId, number, isNew and isRead are written to the parcel, in the order readFromParcel reads
 * them; every other field arrives at its Java default, such as 0 or null.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnEventCall implements Parcelable
{

	public int accountId;
	public int callType;
	public int direction;
	public long timestamp;
	public int duration;
	public int isNew;
	public int isRead;
	public int contactId;	
	public String number;
	public int callId;
	public int nativeCallId;
	public int nativeState;
	public int status;
	public int rowId;
	public String msisdn;
	public long date;
	
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// This order is the wire format shared with readFromParcel, so the two must change
		// together.
		dest.writeInt(callType);
		dest.writeInt(direction);
		dest.writeLong(timestamp);
		dest.writeInt(duration);
		dest.writeInt(contactId);	
		dest.writeString(number);
		dest.writeInt(isNew);
		dest.writeInt(isRead);
		
	}

	public NgnEventCall(Parcel in) {
		readFromParcel(in);
	}

	public void readFromParcel(Parcel in) {

		callType       = in.readInt();
		direction      = in.readInt();
		timestamp      = in.readLong();		
		duration       = in.readInt();
		contactId      = in.readInt();	
		number         = in.readString();
		isNew          = in.readInt();
		isRead         = in.readInt();
		
	}

	/**
	 * Empty constructor for callers that fill the public fields one by one.
	 */
	public NgnEventCall() {
	}

	@Override
	public int describeContents() {
	return 0;
	}
	
	public static final Parcelable.Creator<NgnEventCall> CREATOR = new Parcelable.Creator<NgnEventCall>() {
		public NgnEventCall createFromParcel(Parcel in) {
			return new NgnEventCall(in);
		}

		public NgnEventCall[] newArray(int size) {
			return new NgnEventCall[size];
		}
	};


}
