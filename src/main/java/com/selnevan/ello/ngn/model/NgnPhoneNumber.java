/*
 * Represents one phone number of a contact together with its optional E.164 form, a PhoneType, a
 * label, and preferred, verified and voicemail flags. When parceling, the type is stored as an int
 * code by getTypeCode and rebuilt by typeFromCode. Equality delegates to
 * TelephonyUtils.isSameNumber, hashCode keys on the last three digits, and ordering compares E.164
 * forms computed on each call. The class is also Serializable and is placed in hash sets such as
 * the LinkedHashSet in ContactRecord.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.util.Filter;
import com.selnevan.ello.ngn.util.NgnStringUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.io.Serializable;
import java.util.regex.Pattern;

public class NgnPhoneNumber implements Parcelable, Comparable, Serializable
{
    
	public enum PhoneType
	{
		CUSTOM,
		HOME,
		MOBILE,
		WORK,
		FAX_WORK,
		FAX_HOME,
		PAGER,
		OTHER,
		CALLBACK,
		CAR,
		COMPANY_MAIN,
		ISDN,
		MAIN,
		OTHER_FAX,
		RADIO,
		TELEX,
		TTY_TDD,
		WORK_MOBILE,
		WORK_PAGER,
		ASSISTANT,
		MMS,
	}

	/**
	 * The number as given by the caller, not normalized; conversions happen in getE164Number,
	 * hashCode and compareByNumber.
	 */
	private String number;
	/**
	 * E.164 form, either passed in or computed and cached by getE164Number; it may be null.
	 */
	private String e164Number;
	private PhoneType type;
	private String label;
	private boolean isPreferred;
	private boolean isVerified;
	private boolean isVoicemail;
        
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(number);
		dest.writeString(e164Number);
		// The enum is written as its numeric code, so the code table, not the enum order, defines
		// the format; type must be non-null here because getTypeCode switches on it.
		dest.writeInt(getTypeCode());
		dest.writeString(label);
		// Booleans are written as 1 or 0 and read back as a test for equality with 1.
		dest.writeInt(isPreferred ? 1 : 0);
		dest.writeInt(isVerified ? 1: 0);
		dest.writeInt(isVoicemail ? 1 : 0);
		
	}

	public NgnPhoneNumber(Parcel in) {
		readFromParcel(in); 
	}
	
	public void readFromParcel(Parcel in) {
		
		number         = in.readString();
		e164Number     = in.readString();
		// Unknown codes, including 0 for CUSTOM, come back as CUSTOM, so every type survives the
		// round trip.
		type           = typeFromCode(in.readInt());
		label          = in.readString();
		isPreferred    = in.readInt() == 1;
		isVerified     = in.readInt() == 1;
		isVoicemail    = in.readInt() == 1;
		
	}


	@Override
	public int describeContents() {
	return 0;
	}
	
	public static final Parcelable.Creator<NgnPhoneNumber> CREATOR = new Parcelable.Creator<NgnPhoneNumber>() {
		public NgnPhoneNumber createFromParcel(Parcel in) {
			return new NgnPhoneNumber(in);
		}

		public NgnPhoneNumber[] newArray(int size) {
			return new NgnPhoneNumber[size];
		}
	};
	
	
	static Pattern DIGITS_PATTERN = Pattern.compile("^[\\d]+$");
    static Pattern PHONE_PATTERN = Pattern.compile("^[[\\d] \\+]+$");

    public static class ValidNumberFilter implements Filter<NgnPhoneNumber> {
        /**
         * Package-private constructor, so only classes in this package create the filter.
         */
        ValidNumberFilter() {}

        @Override
        public boolean matches(final NgnPhoneNumber phoneNumber) {
            // Accepts any non-null entry whose number NgnStringUtils.isEmpty does not reject;
            // NgnContact.getMainPhoneNumber uses it to pick the first usable number.
            return phoneNumber != null && !NgnStringUtils.isEmpty(phoneNumber.getNumber());
        }
    }

    public NgnPhoneNumber(final PhoneType type, final String number, final String label) {
        this.type = type;
        this.number = number;
        this.label = label;
        this.isPreferred = false;
    }

    /**
     * Shortcut constructor that assumes a MOBILE number with the label "dummy" and no E.164 form.
     */
    public NgnPhoneNumber(final String number) {
         this.number = number;
         this.type = PhoneType.MOBILE;
         this.label = "dummy";
         this.isPreferred = false;
     }

    public NgnPhoneNumber(final PhoneType type, final String number, final String e164Number, final String label) {
        this.type = type;
        this.number = number;
        this.e164Number = e164Number;
        this.label = label;
        this.isPreferred = false;
    }

    /**
     * Same defaults as the one-argument constructor, plus a stored E.164 form.
     */
    public NgnPhoneNumber(final String number, final String e164Number) {
         this.number = number;
         this.e164Number = e164Number;
         this.type = PhoneType.MOBILE;
         this.label = "dummy";
         this.isPreferred = false;
     }
    
    public String getNumber() {
        return this.number;
    }
    
    public String getE164NumberStored(){
		// Returns only what is stored, without computing anything; the result is null when no
		// E.164 form was given or computed yet.
		AppLog.logWarning("SmartChat:NgnPhoneNumber", "getE164NumberStored : mE164Number : "+e164Number);
    	return e164Number;
    }

    public String getE164Number() {
        String val;
        // Computes the E.164 form on first use and caches it; a null result is not cached, so the
        // conversion runs again on the next call, and a null number yields null.
        if (this.e164Number != null) {
            val = this.e164Number;
        } else {
            if (this.number != null) {
                this.e164Number = TelephonyUtils.getE164Number2(this.number);
            }
            val = this.e164Number;
        }
        return val;
    }

    public PhoneType getType() {
        return this.type;
    }

    public boolean isPreferred() {
        return this.isPreferred;
    }

    public int getTypeCode() {
        // Codes 1 to 20 follow the declaration order after CUSTOM, which maps to 0 through the
        // default branch; a null type throws NullPointerException at this switch.
        switch (this.type) {
            case HOME:
                return 1;
            case MOBILE:
                return 2;
            case WORK:
                return 3;
            case FAX_WORK:
                return 4;
            case FAX_HOME:
                return 5;
            case PAGER:
                return 6;
            case OTHER:
                return 7;
            case CALLBACK:
                return 8;
            case CAR:
                return 9;
            case COMPANY_MAIN:
                return 10;
            case ISDN:
                return 11;
            case MAIN:
                return 12;
            case OTHER_FAX:
                return 13;
            case RADIO:
                return 14;
            case TELEX:
                return 15;
            case TTY_TDD:
                return 16;
            case WORK_MOBILE:
                return 17;
            case WORK_PAGER:
                return 18;
            case ASSISTANT:
                return 19;
            case MMS:
                return 20;
            default:
                return 0;
        }
    }

    /**
     * Inverse of getTypeCode: codes 1 to 20 map back to their types, and any other value,
     * including 0 and negatives, becomes CUSTOM; for example, typeFromCode(2) is MOBILE.
     */
    public static PhoneType typeFromCode(final int code) {
        PhoneType phoneType;
        switch (code) {
            case 1:
                phoneType = PhoneType.HOME;
                break;
            case 2:
                phoneType = PhoneType.MOBILE;
                break;
            case 3:
                phoneType = PhoneType.WORK;
                break;
            case 4:
                phoneType = PhoneType.FAX_WORK;
                break;
            case 5:
                phoneType = PhoneType.FAX_HOME;
                break;
            case 6:
                phoneType = PhoneType.PAGER;
                break;
            case 7:
                phoneType = PhoneType.OTHER;
                break;
            case 8:
                phoneType = PhoneType.CALLBACK;
                break;
            case 9:
                phoneType = PhoneType.CAR;
                break;
            case 10:
                phoneType = PhoneType.COMPANY_MAIN;
                break;
            case 11:
                phoneType = PhoneType.ISDN;
                break;
            case 12:
                phoneType = PhoneType.MAIN;
                break;
            case 13:
                phoneType = PhoneType.OTHER_FAX;
                break;
            case 14:
                phoneType = PhoneType.RADIO;
                break;
            case 15:
                phoneType = PhoneType.TELEX;
                break;
            case 16:
                phoneType = PhoneType.TTY_TDD;
                break;
            case 17:
                phoneType = PhoneType.WORK_MOBILE;
                break;
            case 18:
                phoneType = PhoneType.WORK_PAGER;
                break;
            case 19:
                phoneType = PhoneType.ASSISTANT;
                break;
            case 20:
                phoneType = PhoneType.MMS;
                break;
            default:
                phoneType = PhoneType.CUSTOM;
                break;
        }
        return phoneType;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object o) {
    	boolean bEquals = false;
    	// Equal only for objects of exactly this class that have non-null numbers on both sides
    	// and that TelephonyUtils.isSameNumber matches; label, type and flags are ignored.
    	if (o == null) {
    		bEquals = false; 
        } else if (getClass() != o.getClass()) {
        	bEquals = false;
        } else if (this.number != null && ((NgnPhoneNumber) o).number != null){
        	bEquals = isSameNumber(getNumber(), ((NgnPhoneNumber) o).getNumber());
        } else {
        	bEquals = false;
        }
    	return bEquals;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hashValue = 0;
        if (this.number != null) {
            // Strips non-dialable characters from the normalized number and reverses it, so the
            // first three characters are the last three digits of the number.
            final String numberHash = PhoneNumberUtils.getStrippedReversed(ProviderUtil.normalizePhoneNumber(this.number));
            // Only the last three digits count, so numbers that differ in their leading part hash
            // alike; if the normalized number is 5551234, reversing gives 4321555 and the hash is
            // 432. Numbers of three characters or fewer, or whose last three characters are not
            // all digits, hash to 0.
            if (numberHash != null && numberHash.length() > 3) {
                final String firstDigits = numberHash.substring(0, 3);
                if (DIGITS_PATTERN.matcher(firstDigits).matches()) {
                    hashValue = Integer.parseInt(firstDigits);
                }
            }
        }
        return hashValue;
    }

    public boolean isVerified() {
        return this.isVerified;
    }

    public boolean isVoicemail() {
        return this.isVoicemail;
    }

    public int compareByNumber(final NgnPhoneNumber compared) {
    	// Converts both numbers on every call rather than using the cached e164Number; a null
    	// conversion counts as the empty string, so unconvertible numbers sort first.
    	String v1 = TelephonyUtils.getE164Number2(this.number);
        String v2 = TelephonyUtils.getE164Number2(compared.number);
    	v1 = v1 == null ? "" : v1;
        v2 = v2 == null ? "" : v2;
        return v1.compareTo(v2);
    }

    public static boolean isSameNumber(String mPhoneNumber, String scPhoneNumber) {
        // A null on either side never counts as the same number; otherwise the comparison is left
        // to TelephonyUtils.
        if (mPhoneNumber == null || scPhoneNumber == null) {
        	return false;
        }else {
        	return TelephonyUtils.isSameNumber(mPhoneNumber, scPhoneNumber);
        }
    }
    
    public int compareTo(final Object another) {
        // Orders by the E.164 string; a non-NgnPhoneNumber argument fails the cast with
        // ClassCastException.
        return compareByNumber((NgnPhoneNumber) another);
    }
}
