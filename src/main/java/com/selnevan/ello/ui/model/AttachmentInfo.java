/*
 * Holds an attachment's content type, its model object and a source string, and carries all three
 * across Android components as a Parcel. It also maps a content type to a small integer category
 * by asking each model class's static type check in turn. writeToParcel and readFromParcel must
 * keep the same field order, since a Parcel is read back strictly in sequence.
 */
package com.selnevan.ello.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.log.AppLog;

public class AttachmentInfo implements Parcelable {

	public static final Parcelable.Creator<AttachmentInfo> CREATOR = new Parcelable.Creator<AttachmentInfo>() {
		public AttachmentInfo createFromParcel(Parcel in) {
			return new AttachmentInfo(in);
		}

		public AttachmentInfo[] newArray(int size) {
			return new AttachmentInfo[size];
		}
	};

	public AttachmentInfo(Parcel in) {
		readFromParcel(in);
	}

	public String contentType;
	public IAttachmentModel attachmentModel;
	public String source;

	public AttachmentInfo() {

	}

	 /**
	  * The checks run in a fixed order and the first match wins: null gives 8, image 1, video 2,
	  * audio 3, contact 4, location 5, text 7, and anything no check accepts gives 6.
	  */
	 public static int getAttachmentType(String _contentType) {	
AppLog.logWarning( "SmartChat:AttachmentInfo","Enter getAttachmentType: contentType : "+_contentType);
		if(_contentType==null){
			return 8;
		}
		if (ImageAttachmentModel.isImageType(_contentType)) {
			return 1;
		} else if (VideoAttachmentModel.isVideoMimeType(_contentType)) {
			return 2;
		} else if (AudioAttachmentModel.isAudioType(_contentType)) {
			return 3;
		} else if (ContactAttachmentModel.isContactType(_contentType)) {
			return 4;
		} else if (LocationAttachmentModel.isLocationType(_contentType)) {
			return 5;
		} else if (TextAttachmentModel.isTextType(_contentType)) {
			return 7;
		}else{
			return 6;	
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(contentType);
		dest.writeParcelable(attachmentModel, 0);
		dest.writeString(source);
	}

	public void readFromParcel(Parcel in) {
		
		// We just need to read back each field in the order that it was
		// written to the parcel
		ClassLoader mclassLoader = getClass().getClassLoader();		
		contentType = in.readString();
		// The model is read with this class's class loader so that the concrete IAttachmentModel
		// class recorded in the parcel can be resolved.
		attachmentModel=in.readParcelable(mclassLoader);
		source = in.readString();	
		
	}

}
