/*
 * Describes a vCard contact attachment by URI and content type, created from a URI, from an MMS
 * part id, or from a Parcel. Only uri and contentType are parceled, and name is always the fixed
 * "Contact".
 */
package com.selnevan.ello.ui.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ContactAttachmentModel implements IAttachmentModel{
	
	private Uri uri=null;	
	private String name="Contact";
	private String contentType;
	
	public static final Parcelable.Creator<ContactAttachmentModel> CREATOR = new Parcelable.Creator<ContactAttachmentModel>() {
		public ContactAttachmentModel createFromParcel(Parcel in) {
			return new ContactAttachmentModel(in);
		}

		public ContactAttachmentModel[] newArray(int size) {
			return new ContactAttachmentModel[size];
		}
	};
	
	public ContactAttachmentModel(Parcel in) {
		readFromParcel(in);
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeParcelable(uri, 0);
		dest.writeString(contentType);	
	}

	public void readFromParcel(Parcel in) {		
		// We just need to read back each field in the order that it was
		// written to the parcel
		uri = in.readParcelable(getClass().getClassLoader());
		contentType = in.readString();	
		
	}
	
	/**
	 * Unlike the Context constructor, this one leaves contentType null.
	 */
	public ContactAttachmentModel(Uri _uri) {		
		uri=_uri;
	}
	
	/**
	 * Sets contentType to "text/x-vcard", the value isContactType accepts.
	 */
	public ContactAttachmentModel(Context context,Uri _uri) {	
		uri=_uri;
		contentType="text/x-vcard";
	}
	
	public ContactAttachmentModel(Context context,String partId){
		this(context,Uri.parse("content://mms/part/"+partId));		
	}
	
	@Override
	public Uri getUri() {
		return uri;
	}

	public String getName() {
		return name;
	}

	@Override
	public Bitmap getThumbnail() {		
		return null;
	}

	@Override
	public String getContentType() {		
		return contentType;
	}
	
    /**
     * The comparison ignores case, so "TEXT/X-VCARD" also matches.
     */
    public static boolean isContactType(final String contentType) {
        return contentType != null && contentType.equalsIgnoreCase("text/x-vcard");
    }
}
