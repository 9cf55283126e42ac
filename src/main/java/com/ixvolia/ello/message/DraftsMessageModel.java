/*
 * Parcelable holder for one draft: recipients, text, attachment URI and type, contact id, a single
 * phone number and a thread id. It is passed to the draft service inside intent extras. contactId
 * and groupId start at -1, which DraftsMessageHelper checks for before using them. writeToParcel
 * and the Parcel constructor must write and read the fields in the same order, or every field
 * after a mismatch is read wrongly.
 */
package com.ixvolia.ello.message;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import java.util.ArrayList;

public class DraftsMessageModel implements Parcelable {
	
	
	private ArrayList<NgnPhoneNumber> recipients;
	private String message;
	private Uri attachmentUri;
	public String attachmentType;
	/**
	 * This class has no setter for this field, so a model built with the public constructor keeps
	 * -1 unless it comes from a parcel.
	 */
	private int contactId = -1;
	private NgnPhoneNumber phoneNumber;
	private int groupId = -1;
	
	
	
	public DraftsMessageModel() {
		
	}
	
	public ArrayList<NgnPhoneNumber> getRecipients() {
		return recipients;
	}
	
	public void setRecipients(ArrayList<NgnPhoneNumber> recipients) {
		this.recipients = recipients;
	}
	
	
	public Uri getAttachmentUri() {
		return attachmentUri;
	}
	
	public void setAttachmentUri(Uri attachmentUri) {
		this.attachmentUri = attachmentUri;
	}
	
	
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public int getContactId() {
		return contactId;
	}
	
	public NgnPhoneNumber getPhoneNumber() {
		return phoneNumber;
	}
	
	public void setPhoneNumber(NgnPhoneNumber number) {
		phoneNumber = number;
	}
	
	public int getGroupId() {
		return this.groupId;
	}
	
	public void setGroupId(int threadID)
	{
		groupId = threadID;
	}
	
	public void setAttachmentType(String attachmentType) {
		this.attachmentType = attachmentType;
	}
	
	public String getAttachmentType() {
		return attachmentType;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// The marker byte keeps a null list distinct from an empty one; the reader rebuilds a list
		// only when it sees 0x01.
		if (recipients == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(recipients);
		}
		// writeValue also writes a type tag, so null values for the URI and the phone number
		// survive the round trip.
		dest.writeValue(attachmentUri);
		dest.writeString(attachmentType);
		dest.writeString(message);
		dest.writeInt(contactId);
		dest.writeValue(phoneNumber);
		dest.writeInt(groupId);
		
		
	}
	
	public static final Parcelable.Creator<DraftsMessageModel> CREATOR=new Creator<DraftsMessageModel>() {
		
		@Override
		public DraftsMessageModel createFromParcel(Parcel source) {
			return new DraftsMessageModel(source);
		}
		
		@Override
		public DraftsMessageModel[] newArray(int size) {
			return new DraftsMessageModel[size];
		}
		
	};
	
	/**
	 * Reads in exactly the write order: marker and list, URI, type, message, contactId, phone
	 * number, groupId.
	 */
	protected DraftsMessageModel(Parcel in) {
		if (in.readByte() == 0x01) {
			recipients = new ArrayList<NgnPhoneNumber>();
			// NgnPhoneNumber's class loader is needed so the list elements can be unmarshalled.
			in.readList(recipients, NgnPhoneNumber.class.getClassLoader());
		} else {
			recipients = null;
		}
		attachmentUri = (Uri) in.readValue(Uri.class.getClassLoader());
		attachmentType = in.readString();
		message = in.readString();
		contactId = in.readInt();
		phoneNumber = (NgnPhoneNumber) in.readValue(NgnPhoneNumber.class.getClassLoader());
		groupId = in.readInt();
	}
	
	
}
