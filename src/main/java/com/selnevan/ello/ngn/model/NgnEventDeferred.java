/*
 * Parcelable record of a deferred event with an id, title, address, retry count, number, file path
 * and size. All seven fields are written by writeToParcel and read back by readFromParcel in the
 * same order, so a change to one must be mirrored in the other.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NgnEventDeferred implements Parcelable
{
	
	public int eventId;
	public String title;
	public String address;
	public int retryCount;
	public String number;
	public String filePath;
	public long size;

	
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(eventId);
		dest.writeString(title);
		dest.writeString(address);
		dest.writeInt(retryCount);
		dest.writeString(number);
		dest.writeString(filePath);
		dest.writeLong(size);
	}

	public NgnEventDeferred(Parcel in) {
		readFromParcel(in);
	}

	public void readFromParcel(Parcel in) {

		eventId        = in.readInt();
		title          = in.readString();
		address        = in.readString();
		retryCount     = in.readInt();
		number         = in.readString();
		filePath       = in.readString();
		size           = in.readLong();
	}

	/**
	 * Leaves every field at its default for callers that fill the public fields directly.
	 */
	public NgnEventDeferred() {
	}

	@Override
	public int describeContents() {
	return 0;
	}
	
	public static final Parcelable.Creator<NgnEventDeferred> CREATOR = new Parcelable.Creator<NgnEventDeferred>() {
		public NgnEventDeferred createFromParcel(Parcel in) {
			return new NgnEventDeferred(in);
		}

		public NgnEventDeferred[] newArray(int size) {
			return new NgnEventDeferred[size];
		}
	};


}
