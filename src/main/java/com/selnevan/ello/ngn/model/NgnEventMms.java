/*
 * Parcelable MMS record with many public fields for message metadata, parts and Uris. Only the
 * scalar metadata, subject, content type, id and one AttachmentInfo cross the parcel; text,
 * sender, the Uri fields and the Uri lists are not written and come back null after unparceling.
 * writeToParcel and readFromParcel must keep the same field order.
 */
package com.selnevan.ello.ngn.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.ui.model.AttachmentInfo;

import java.util.List;

public class NgnEventMms implements Parcelable
{
	public int priority;
	public long date;
	public int msgBox;
	public int msgType;
	public int readStatus;

	public long expiry;	
	public int attachmentCount;
	public int status;
	public int seen;
	public int errorType;
	
	public int priorityCode;
	public int readReport;
	public int deliveryReport;
	public String mmsId;
	public String ctType;
	public String subject;	
	public String partid;
	public AttachmentInfo attachment;
	public String text;
	public Uri messageUri;
	public Uri partUri;
	public List<Uri> partUris;
	public String messageId;
	public String sender;
	public int flags;
	public String contentType;
	public String transactionId;
	public String content;
	public String attachmentType;
	public Uri contentUri;
	public Uri attachmentUri;
	public Uri addressUri;
	public List<Uri> textPartUris;
	
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(msgBox);
		dest.writeInt(msgType);
		dest.writeLong(date);
		dest.writeString(subject);
		dest.writeInt(priority);
		dest.writeString(ctType);
		dest.writeString(mmsId);
		dest.writeInt(status);
		// The attachment is written as a nested Parcelable with flags 0, which also stores its
		// class name so readParcelable can rebuild it; a null attachment is allowed.
		dest.writeParcelable(this.attachment, 0);
		dest.writeInt(attachmentCount);	
		dest.writeInt(readStatus);
		dest.writeInt(seen);
		dest.writeLong(expiry);
		dest.writeInt(errorType);
		dest.writeInt(deliveryReport);
		dest.writeInt(readReport);
		dest.writeInt(priorityCode);
		
	}

	public NgnEventMms(Parcel in) {
		readFromParcel(in);
	}

	public void readFromParcel(Parcel in) {
		// readParcelable needs a class loader that can find AttachmentInfo, so this class's own
		// loader is passed in place of the framework default, which does not see app classes.
		ClassLoader loader = this.getClass().getClassLoader();
		msgBox        = in.readInt();		
		msgType        = in.readInt();
		date           = in.readLong();	
		subject        = in.readString();
		priority       = in.readInt();			
		ctType         = in.readString();
		mmsId          = in.readString();	

		status      = in.readInt();
		// Read at the same position where it was written, between status and attachmentCount.
		this.attachment = (AttachmentInfo) in.readParcelable(loader);
		
		attachmentCount = in.readInt();	
		readStatus       = in.readInt();
		seen           = in.readInt();
		expiry         = in.readLong();
		errorType      = in.readInt();
		deliveryReport = in.readInt();
		readReport     = in.readInt();
		priorityCode   = in.readInt();
		
	}

	/**
	 * No-argument constructor that leaves every field at its default.
	 */
	public NgnEventMms() {
	}

	@Override
	public int describeContents() {
	return 0;
	}
	
	public static final Parcelable.Creator<NgnEventMms> CREATOR = new Parcelable.Creator<NgnEventMms>() {
		public NgnEventMms createFromParcel(Parcel in) {
			return new NgnEventMms(in);
		}

		public NgnEventMms[] newArray(int size) {
			return new NgnEventMms[size];
		}
	};

	
}
