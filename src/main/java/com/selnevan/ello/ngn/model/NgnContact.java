/*
 * Holds one address-book contact: its id and name, name parts, starred flag, a list of phone
 * numbers and a photo that is loaded on first request. addPhoneNumber and its E.164 variant build
 * NgnPhoneNumber entries, keep mobile numbers at the front and recompute phoneKeyCode from the
 * number just added, so getMainPhoneNumber tends to return a mobile number. The display-name
 * methods assemble the name parts in one of two orders, chosen by getDisplayNameByOrder from a
 * setting in TelephonyUtils, and fall back to name. Contacts travel between components as Parcels
 * whose write and read order must match.
 */
package com.selnevan.ello.ngn.model;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.util.Filter;
import com.selnevan.ello.ngn.util.NgnCollectionUtils;
import com.selnevan.ello.ngn.util.NgnStringUtils;
import com.selnevan.ello.ngn.util.NotifyingObservable;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NgnContact extends NotifyingObservable implements Parcelable
{
	private int contactId;
	private String name;
	private int phoneKey;
	/**
	 * Set from the most recently added number through TelephonyUtils.pickTableEntry; getPhoneKey
	 * returns this value.
	 */
	private int phoneKeyCode;
	private List<NgnPhoneNumber> phoneNumbers;

	private int photoId;
	private Bitmap photo;
	/**
	 * prefix has a setter only and is not written to the parcel.
	 */
	private String prefix;
	
	public int getPhoneKey() {
		return phoneKeyCode;
	}

	private int    starred;
	private String firstName;
	private String lastName;
	private String middleName;
	private String nickname;
	private String suffix;

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Field order here is the wire format: readFromParcel reads the same fields in the same
		// order, so a new field must be added at the same place in both.
		dest.writeInt(contactId);
		dest.writeString(name);
		dest.writeTypedList(phoneNumbers);
		dest.writeInt(photoId);

		// The bitmap travels inside a Bundle under the key "photo", so a null photo is written and
		// read back as null without a separate flag.
		Bundle photoBundle = new Bundle();
		photoBundle.putParcelable("photo", photo);
		dest.writeBundle(photoBundle);
		
		dest.writeInt(starred);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(middleName);
		dest.writeString(nickname);
		dest.writeString(suffix);
		dest.writeInt(phoneKey);
		dest.writeInt(phoneKeyCode);
	}

	public NgnContact(Parcel in) {
		// readTypedList fills an existing list, so the list must be created before readFromParcel
		// runs.
		this.phoneNumbers = new ArrayList<NgnPhoneNumber>();
		readFromParcel(in);
	}

	public void readFromParcel(Parcel in) {

		contactId      = in.readInt();
		name           = in.readString();
		// Each entry is rebuilt by PHONE_NUMBER_CREATOR, which calls NgnPhoneNumber(Parcel).
		in.readTypedList(phoneNumbers, PHONE_NUMBER_CREATOR);
		photoId        = in.readInt();

		photo          = (Bitmap) (in.readBundle().get("photo"));
		
		starred        = in.readInt();
		firstName      = in.readString(); 
		lastName       = in.readString();
		middleName     = in.readString();
		nickname       = in.readString();
		suffix         = in.readString();
		phoneKey       = in.readInt();
		phoneKeyCode   = in.readInt();
	}

	@Override
	public int describeContents() {
	return 0;
	}
	
	
	/**
	 * Creator for the phone number entries read in readFromParcel; it builds them the same way as
	 * NgnPhoneNumber.CREATOR.
	 */
	public static final Parcelable.Creator<NgnPhoneNumber> PHONE_NUMBER_CREATOR = new Parcelable.Creator<NgnPhoneNumber>() {
		public NgnPhoneNumber createFromParcel(Parcel in) {
			return new NgnPhoneNumber(in);
		}

		public NgnPhoneNumber[] newArray(int size) {
			return new NgnPhoneNumber[size];
		}
	};

	public static final Parcelable.Creator<NgnContact> CREATOR = new Parcelable.Creator<NgnContact>() {
		public NgnContact createFromParcel(Parcel in) {
			return new NgnContact(in);
		}

		public NgnContact[] newArray(int size) {
			return new NgnContact[size];
		}
	};
	
	public NgnContact(int contactId, String name) {
		this.contactId = contactId;
		this.name = name;
		this.phoneNumbers = new ArrayList<NgnPhoneNumber>();
	}

	public int getContactId() {
		return this.contactId;
	}

	public List<NgnPhoneNumber> getPhoneNumbers() {
		// Returns the contact's own list, not a copy, so callers that add or remove entries change
		// this contact.
		return this.phoneNumbers;
	}

	public String getMainPhoneNumber() {
		// Picks the first entry that is non-null with a non-empty number; because mobile numbers
		// are inserted at index 0, a contact given a HOME number and then a MOBILE one returns the
		// mobile number. Returns null when the list is empty or no entry qualifies.
		final NgnPhoneNumber phoneNumber = NgnCollectionUtils.find(this.phoneNumbers, new NgnPhoneNumber.ValidNumberFilter());
		return phoneNumber != null ? phoneNumber.getNumber() : null;
	}

	public void addPhoneNumber(NgnPhoneNumber.PhoneType type, String number, String label) {
		NgnPhoneNumber phoneNum = new NgnPhoneNumber(type, number, label);
		
		AppLog.logWarning("SmartChat:NgnContact","addPhoneNumber==> number==>"+number+" Type==>"+type);
		
		// Mobile numbers go to the front so getMainPhoneNumber finds them first, and the latest
		// mobile added ends up at index 0; other types keep insertion order at the end.
		if (type == com.selnevan.ello.ngn.model.NgnPhoneNumber.PhoneType.MOBILE) {
			this.phoneNumbers.add(0, phoneNum);
		}else{
			this.phoneNumbers.add(phoneNum);
		}
		// Recomputed on every add, so phoneKeyCode reflects the number added last, whatever its
		// position in the list.
		phoneKeyCode = TelephonyUtils.pickTableEntry(phoneNum.getNumber());
	}

	/**
	 * Same as addPhoneNumber, but stores a precomputed E.164 form, so NgnPhoneNumber.getE164Number
	 * can return it without converting.
	 */
	public void addPhoneNumberWithE164Number(NgnPhoneNumber.PhoneType type, String number, String e164Number, String label) {
		NgnPhoneNumber phoneNum = new NgnPhoneNumber(type, number, e164Number, label);
		
		AppLog.logWarning("SmartChat:NgnContact","addPhoneNumberWithE164Number==> number==>"+number+" Type==>"+type);
		
		if (type == com.selnevan.ello.ngn.model.NgnPhoneNumber.PhoneType.MOBILE) {
			this.phoneNumbers.add(0, phoneNum);
		} else {
			this.phoneNumbers.add(phoneNum);
		}
		phoneKeyCode = TelephonyUtils.pickTableEntry(phoneNum.getNumber());
	}

	public String getDisplayName() {
		// A name that NgnStringUtils.isEmpty rejects is replaced by NgnStringUtils.nullString()
		// rather than returned as is.
		return NgnStringUtils.isEmpty(name) ? NgnStringUtils.nullString() : name;
	}
	
	public String getDisplayNameByFirstName() {

		AppLog.logDebug("SmartChat:NgnContact","Enter getDisplayByFirstName");
		String displayName    = "";

		String ff_firstName   = getFirstName();
		String ff_lastName    = getLastName();
		String ff_middleName  = getMiddleName();
		String ff_nickname    = getNickname();
		String ff_suffix      = getSuffix();

		StringBuffer sb = new StringBuffer();
		// Each part is skipped when it is null, empty or the literal text "null" in any case; the
		// parts that remain are joined with spaces in the order first, last, middle, nickname.
		if (ff_firstName  != null && !ff_firstName.equalsIgnoreCase("null") && !ff_firstName.isEmpty())  sb.append(ff_firstName);
		if (ff_lastName   != null && !ff_lastName.equalsIgnoreCase("null") && !ff_lastName.isEmpty())   {
			if (sb.length() > 0)  sb.append(" ");
			sb.append(ff_lastName);
		}
		if (ff_middleName != null && !ff_middleName.equalsIgnoreCase("null") && !ff_middleName.isEmpty()) {
			if (sb.length() > 0)  sb.append(" ");
			sb.append(ff_middleName);
		}
		if (ff_nickname   != null && !ff_nickname.equalsIgnoreCase("null") && !ff_nickname.isEmpty())   {
			if (sb.length() > 0)  sb.append(" ");
			sb.append(ff_nickname);
		}
		if (ff_suffix     != null && !ff_suffix.equalsIgnoreCase("null") && !ff_suffix.isEmpty())     {
			// Only the suffix is set off with a comma, so first "Ann", last "Lee" and suffix "Jr"
			// give "Ann Lee, Jr"; a separator is added only when something precedes the part.
			if(sb.length() > 0) sb.append(",").append(" ");
			sb.append(ff_suffix);
		}
		// When every part was skipped, this falls back to the stored name, giving the same result
		// as getDisplayName.
		if (sb.length() > 0) {
			displayName = sb.toString();
		} else {
			displayName = NgnStringUtils.isEmpty(name) ? NgnStringUtils.nullString() : name;
		}

		AppLog.logWarning("SmartChat:NgnContact","displayName : "+displayName);

		return  displayName;
	}
	
	public String getDisplayNameByLastName() {

		AppLog.logDebug("SmartChat:NgnContact","Enter getDisplayByLastName");
		String displayName    = "";

		String ff_firstName   = getFirstName();
		String ff_lastName    = getLastName();
		String ff_middleName  = getMiddleName();
		String ff_nickname    = getNickname();
		String ff_suffix      = getSuffix();

		StringBuffer sb = new StringBuffer();
		// Order here is first, nickname, then last name after a comma, then middle and suffix;
		// first "Ann", nickname "Bo" and last "Lee" give "Ann Bo, Lee".
		if (ff_firstName  != null && !ff_firstName.equalsIgnoreCase("null") && !ff_firstName.isEmpty())  sb.append(ff_firstName);
		if (ff_nickname   != null && !ff_nickname.equalsIgnoreCase("null") && !ff_nickname.isEmpty())   {
			if (sb.length() > 0)  sb.append(" ");
			sb.append(ff_nickname);
		}
		if (ff_lastName   != null && !ff_lastName.equalsIgnoreCase("null") && !ff_lastName.isEmpty())   {
			if (sb.length() > 0)  
				sb.append(",").append(" ");
			sb.append(ff_lastName);
		}
		if (ff_middleName != null && !ff_middleName.equalsIgnoreCase("null") && !ff_middleName.isEmpty()) {
			if (sb.length() > 0)  sb.append(" ");
			sb.append(ff_middleName);
		}
		if (ff_suffix     != null && !ff_suffix.equalsIgnoreCase("null") && !ff_suffix.isEmpty())     {
			if(sb.length() > 0) sb.append(",").append(" ");
			sb.append(ff_suffix);
		}
		if (sb.length() > 0) {
			displayName = sb.toString();
		} else {
			displayName = NgnStringUtils.isEmpty(name) ? NgnStringUtils.nullString() : name;
		}

		AppLog.logWarning("SmartChat:NgnContact","displayName : "+displayName);

		return  displayName;
	}
	
	public String getDisplayNameByOrder() {
		
		AppLog.logDebug("SmartChat:NgnContact", "Enter getDisplayNameByOrder");
		String displayName = "";

		// The order setting is read from TelephonyUtils on each call, so a change takes effect on
		// the next name built.
		if (TelephonyUtils.isViewContactNameAsFirstNameFirst()) {
			displayName = getDisplayNameByFirstName();
		} else {
			displayName = getDisplayNameByLastName();
		}
		return displayName;
	}

	
	
	public String getFirstName() {
		return this.firstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public String getMiddleName() {
		return this.middleName;
	}

	public String getNickname() {
		return this.nickname;
	}

	public String getSuffix() {
		return this.suffix;
	}
	
	public void setPhotoId(int photoId) {
		this.photoId = photoId;
	}
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public void setLastName(String lastName) {
		this.lastName = lastName;
	} 
	
	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	} 
	
	public void setNickname(String nickname) {
		this.nickname = nickname;
	} 
	
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	} 
	
	// Loads the contact photo lazily when a photo id is set
	public Bitmap getPhoto() {
		// Loads only when a photo id is set and no bitmap is cached; the stream is opened through
		// the contacts provider for the contact id, not the photo id. A null stream or any
		// exception leaves photo null, so the next call tries again.
		if (photoId != 0 && photo == null) {
			InputStream is = null;
			try {
				Uri contactPhotoUri = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI, contactId);

				AppLog.logWarning("SmartChat:NgnContact", "contactPhotoUri : " + contactPhotoUri);

				is = ContactsContract.Contacts.openContactPhotoInputStream(
						AppContext.getContext().getContentResolver(), contactPhotoUri);
				if (is != null) {
					// The decoded bitmap is cached in photo and is also carried by the parcel, so
					// later calls skip the provider.
					photo = BitmapFactory.decodeStream(is);
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return photo;

	}

	public void setStarred(int starred) {
		this.starred = starred;
	}

	public int getStarred() {
		return starred;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/*
	 * The names the screens read a contact under, each the same as the getter it returns.
	 */
	public int getId() {
		return getContactId();
	}

	public String getFullName() {
		// Always the first-name-first form, regardless of the order setting that
		// getDisplayNameByOrder reads.
		return getDisplayNameByFirstName();
	}

	public void addPhoneNumber(NgnPhoneNumber.PhoneType type, String number, String e164Number, String label) {
		addPhoneNumberWithE164Number(type, number, e164Number, label);
	}

	public String getPrimaryNumber() {
		return getMainPhoneNumber();
	}

	public Bitmap getContactPhoto() {
		return getPhoto();
	}

	// Matches contacts that have a number equal to the given phone number
	public static class PhoneMatchFilter implements Filter<NgnContact> {

		private final String phoneNumber;

		public PhoneMatchFilter(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}

		@Override
		public boolean matches(NgnContact contact) {
			// Tests each number of the contact and stops at the first match; a null filter number
			// never matches, because NgnPhoneNumber.isSameNumber returns false for null.
			for (NgnPhoneNumber num : contact.getPhoneNumbers()) {
				if (NgnPhoneNumber.isSameNumber(phoneNumber, num.getNumber())) {
					return true;
				}
			}
			return false;
		}
	}
}
